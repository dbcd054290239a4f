package smile.android.api.audio.call.layouts;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * Hosts the call screen in tests as MainActivity does: it is the singleton's current screen, and a
 * line that comes, connects or goes on hold is shown in CallLayoutNew's view.
 */
public class CallHostActivity extends PermissionRequestActivity implements AudioCallInterface {

    LinearLayout llCallLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        llCallLayout = new LinearLayout(this);
        setContentView(llCallLayout);
        ClientSingleton.getClassSingleton().setContext(this);
        ClientSingleton.getClassSingleton().addAudioCallInterface(this);
    }

    @Override
    protected void onDestroy() {
        ClientSingleton.getClassSingleton().removeAudioCallInterface(this);
        super.onDestroy();
    }

    @Override
    public void hasCall(LineInfo lineInfo) {
        View callView = ClientSingleton.getClassSingleton().getCallLayout().getActiveLineView();
        if (callView.getParent() != llCallLayout) {
            if (callView.getParent() != null) {
                ((ViewGroup) callView.getParent()).removeView(callView);
            }
            llCallLayout.addView(callView);
        }
        try {
            ClientSingleton.getClassSingleton().getCallLayout().showActiveLine(lineInfo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void connectCall(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void callOnHold(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void disconnectCall(LineInfo lineInfo) {
    }

    @Override
    public void showCallWindow() {
    }

    @Override
    public void hideCallWindow() {
    }

    @Override
    public void showVideoCallWindow(LineInfo lineInfo) {
    }

    @Override
    public void createSession(LineInfo lineInfo) {
    }

    @Override
    public void openProfile(LineInfo lineInfo) {
    }
}
