package smile.ringotel.it.registration.ringophone;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.vision.barcode.Barcode;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;

/** Hosts the login form in tests as MainActivity does: it takes the form's results and hands a read QR code back to it. */
public class LoginHostActivity extends PermissionRequestActivity implements LoginFragment.OnFragmentInteractionListener {

    LoginFragment fragment;
    volatile boolean loginOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(View.generateViewId());
        setContentView(layout);
        fragment = LoginFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(layout.getId(), fragment).commitNow();
    }

    @Override
    public void onLoginOk(boolean isDemo) {
        loginOk = true;
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onQRCodeObject(Barcode barcode) {
        fragment.setRegistrationData(barcode.displayValue);
    }

    @Override
    public void setProgressBarVisible(int tab, int visibility) {
    }

    @Override
    public void setMainProgressBarVisible(int visibility) {
    }

    @Override
    public void showImageFileChooser() {
    }
}
