/*
 * Collects a number and password for the provider passed in, then builds an account map with the
 * same keys as the account editor plus "provider". It sends the map to the server on a background
 * thread. Success asks the host to close the page. Failure shows an alert chosen from the error
 * message.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * A provider's page: a number at the provider and its password become a SIP account at the
 * provider's domain, saved on the server; then the page is closed.
 */
public class NumberRequestFragment extends Fragment {

    private OnNumberRequestClickListener mListener;
    private ProviderHeader header;
    private EditText etNumber, etPassword;

    /**
     * The header travels in the arguments rather than a field, so it is there again when the
     * system recreates the fragment.
     */
    public static NumberRequestFragment newInstance(ProviderHeader header) {
        NumberRequestFragment fragment = new NumberRequestFragment();
        Bundle args = new Bundle();
        args.putSerializable("header", header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance must have been used; otherwise getArguments() is null here.
        header = (ProviderHeader) getArguments().getSerializable("header");
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getContext());
        text.setText(header.name + "\n" + header.domain);
        layout.addView(text);
        etNumber = new EditText(getContext());
        etNumber.setHint("Number");
        etNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(etNumber);
        etPassword = new EditText(getContext());
        etPassword.setHint("Password");
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etPassword);
        Button next = new Button(getContext());
        // Texts are looked up by resource name through the client singleton, as string() does.
        next.setText(string("siptvnext"));
        next.setOnClickListener(v -> connect());
        layout.addView(next);
        return layout;
    }

    /**
     * Turns a resource name into its text. It uses the fragment's getString, so it needs the
     * fragment attached.
     */
    private String string(String name) {
        return getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    private void connect() {
        Activity activity = getActivity();
        // The number is trimmed but the password is taken as typed, since spaces may belong to it.
        String number = etNumber.getText().toString().trim();
        String password = etPassword.getText().toString();
        // At least six characters: "12345" is refused, "123456" passes. No other format is
        // checked.
        if (number.length() < 6) {
            ClientSingleton.showAlert(activity, string("reg5_warning1_"), string("error_warning"));
            return;
        }
        if (password.isEmpty()) {
            ClientSingleton.showAlert(activity, string("sip_warning_3"), string("error_warning"));
            return;
        }
        Map trunk = new HashMap();
        // The account is named after the provider and number. For example, provider "P" and number
        // "5551234" give "P 5551234".
        trunk.put("name", header.name + " " + number);
        trunk.put("domain", header.domain);
        trunk.put("login", number);
        trunk.put("pass", password);
        // Links the account to the chosen provider. Manual entry's id is "-1".
        trunk.put("provider", header.id);
        // The texts are resolved on this thread, before the background work starts, because
        // string() needs the fragment attached and the thread may finish after it is detached.
        String invalid = string("sip_warning_2"), failed = string("CommunicationError"), error = string("error_warning");
        new Thread(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setSIPAccount(trunk);
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    // If the fragment was detached meanwhile, success closes nothing.
                    if (mListener != null)
                        mListener.onCloseClickListener();
                });
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the contains check cannot
                // throw. Only "InvalidParameters" gets the invalid-account text; anything else is
                // shown as a communication error.
                ClientSingleton.showAlert(activity, String.valueOf(e.getMessage()).contains("InvalidParameters") ? invalid : failed, error);
            }
        }).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNumberRequestClickListener)
            mListener = (OnNumberRequestClickListener) context;
        else
            throw new RuntimeException(context + " must implement OnNumberRequestClickListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnNumberRequestClickListener {
        void onCloseClickListener();
    }
}
