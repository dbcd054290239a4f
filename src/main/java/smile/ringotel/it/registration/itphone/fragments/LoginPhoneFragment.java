/*
 * Shows the sign-up start screen with its logo and a field for a phone number or e-mail address.
 * The sign-up and sign-in buttons both call pressed, which hands the trimmed text of the field and
 * the choice to the host's listener. The listener is taken in onAttach and dropped in onDetach.
 * mView is kept so that logImageVisibility and clearInput can reach the views; before the view is
 * made, both do nothing.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * First screen of the sign-up by phone or e-mail: the number (or address) and the choice between
 * signing up and signing in, handed to the host.
 */
public class LoginPhoneFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private View mView;

    public static LoginPhoneFragment newInstance() {
        return new LoginPhoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login_phone, container, false);
        ((ImageView) mView.findViewById(R.id.ivLogo)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                .getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a")));
        // Sign-up passes true and sign-in passes false as isRegistration.
        mView.findViewById(R.id.btSignUp).setOnClickListener(v -> pressed(true));
        mView.findViewById(R.id.btSignIn).setOnClickListener(v -> pressed(false));
        return mView;
    }

    private void pressed(boolean isRegistration) {
        // The text is trimmed, so " 100 " is passed as "100". Taps after detach are ignored
        // because the listener is null then.
        if (mListener != null)
            mListener.onRegistrationPressed(((EditText) mView.findViewById(R.id.etPhone)).getText().toString().trim(), isRegistration);
    }

    /**
     * Lets the host hide or show the logo, for example to make room for the field.
     */
    public void logImageVisibility(int visibility) {
        if (mView != null)
            mView.findViewById(R.id.ivLogo).setVisibility(visibility);
    }

    public void clearInput() {
        if (mView != null)
            ((EditText) mView.findViewById(R.id.etPhone)).setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at once, with its own toString in the
        // message.
        if (context instanceof OnFragmentInteractionListener)
            mListener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRegistrationPressed(String number, boolean isRegistration);
    }
}
