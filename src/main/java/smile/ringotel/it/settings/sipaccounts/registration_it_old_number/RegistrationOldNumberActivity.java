package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * Connects a number the user already has at a provider: the number and its password become a
 * SIP account at the provider's domain, saved on the server.
 */
public class RegistrationOldNumberActivity extends BaseActivity {

    private ProviderHeader providerHeader;
    private EditText etNumber, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providerHeader = (ProviderHeader) getIntent().getSerializableExtra("providerHeader");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(providerHeader.name);
        layout.addView(title);
        etNumber = new EditText(this);
        etNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(etNumber);
        etPassword = new EditText(this);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etPassword);
        Button button = new Button(this);
        button.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("siptvnext")));
        button.setOnClickListener(v -> connect());
        layout.addView(button);
        setContentView(layout);
    }

    private String string(String name) {
        return getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    private void connect() {
        String number = etNumber.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (number.length() < 6) {
            ClientSingleton.showAlert(this, string("reg5_warning1_"), string("error_warning"));
            return;
        }
        if (password.isEmpty()) {
            ClientSingleton.showAlert(this, string("sip_warning_3"), string("error_warning"));
            return;
        }
        Map trunk = new HashMap();
        trunk.put("name", providerHeader.name + " " + number);
        trunk.put("domain", providerHeader.domain);
        trunk.put("login", number);
        trunk.put("pass", password);
        trunk.put("provider", providerHeader.id);
        new Thread(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setSIPAccount(trunk);
                runOnUiThread(this::finish);
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                ClientSingleton.showAlert(this, string(message.contains("InvalidParameters") ? "sip_warning_2" : "CommunicationError"), string("error_warning"));
            }
        }).start();
    }
}
