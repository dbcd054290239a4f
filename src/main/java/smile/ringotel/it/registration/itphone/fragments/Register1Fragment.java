/*
 * Shows the number or address the code went to and lets the user type the code, or receive it
 * through setCode, then passes a non-empty code to the host activity when Next is tapped. The host
 * must implement OnRegistration1Listener, or attaching fails. The code is kept both in the code
 * field and in the edit box: getCode copies the box into the field while a view exists, so either
 * source can be set before or after the view is made.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Second screen of the sign-up: shows the number or e-mail the code was sent to, takes the code
 * (typed, or put in by the host when it arrives) and hands it to the host.
 */
public class Register1Fragment extends Fragment {

    private OnRegistration1Listener mListener;
    private View mView;
    private int mode;
    private String number = "";
    private String code;

    /**
     * Packs the mode, number and code into the arguments so they are restored with the fragment;
     * onCreate reads them back.
     */
    public static Register1Fragment newInstance(int mode, String number, String code) {
        Register1Fragment fragment = new Register1Fragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("number", number);
        args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            number = getArguments().getString("number", "");
            // A code set through setCode before onCreate is kept, and the argument code only fills
            // in when none was set.
            if (code == null)
                code = getArguments().getString("code");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_register1, container, false);
        ((ImageView) mView.findViewById(R.id.ivLogo)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                .getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a")));
        ((TextView) mView.findViewById(R.id.tvNumber)).setText(number);
        // Shows the stored code, so a code set before the view existed appears once the view is
        // made.
        codeView().setText(code == null ? "" : code);
        mView.findViewById(R.id.btNext).setOnClickListener(v -> {
            // Next does nothing until the box holds a non-blank code, because getCode returns null
            // for an empty or blank box.
            if (mListener != null && getCode() != null)
                mListener.onReg1NextPressed(getCode());
        });
        return mView;
    }

    private EditText codeView() {
        return mView.findViewById(R.id.etCode);
    }

    /** The code typed or set, null while there is none. */
    public String getCode() {
        // While the view exists the box is the source of truth: the trimmed text replaces the
        // stored code, so "  1234 " yields "1234".
        if (mView != null)
            code = codeView().getText().toString().trim();
        return code == null || code.isEmpty() ? null : code;
    }

    public void setCode(String code) {
        this.code = code;
        // Before the view exists only the field is set, and onCreateView copies it into the box
        // later.
        if (mView != null)
            codeView().setText(code);
    }

    public void clearCode() {
        setCode("");
    }

    public void keyDelPressed() {
        // Drops the last character of the trimmed code, so "123" becomes "12" and "1" becomes "",
        // while an empty box is left alone.
        String current = getCode();
        if (current != null)
            setCode(current.substring(0, current.length() - 1));
    }

    public String getNumber() {
        return number;
    }

    public int getMode() {
        return mode;
    }

    public void progressBarVisibility(int visibility) {
        // The visibility change goes through post, so it runs on the UI thread whichever thread
        // calls this.
        if (mView != null)
            mView.post(() -> mView.findViewById(R.id.pbRegistration).setVisibility(visibility));
    }

    public void logImageVisibility(int visibility) {
        // Unlike progressBarVisibility this sets the view directly, so it must be called on the UI
        // thread.
        if (mView != null)
            mView.findViewById(R.id.ivLogo).setVisibility(visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive the code.
        if (context instanceof OnRegistration1Listener)
            mListener = (OnRegistration1Listener) context;
        else
            throw new RuntimeException(context + " must implement OnRegistration1Listener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so Next sends nothing once the fragment is detached.
        mListener = null;
    }

    public interface OnRegistration1Listener {
        void onReg1NextPressed(String code);
    }
}
