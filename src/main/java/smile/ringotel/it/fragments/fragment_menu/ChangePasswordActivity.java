/*
 * Changes the account password from a form. The button runs change, which checks the fields on the
 * UI thread and then calls the connector on a new thread. It closes on success and shows an alert
 * on failure.
 */
package smile.ringotel.it.fragments.fragment_menu;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.BaseActivity;

/**
 * Changes the user's password on the server: the current one, then the new one twice. A refusal
 * (wrong current password) is shown as the server gives it.
 */
public class ChangePasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.change_password_title);
        setSupportActionBar(toolbar);
        findViewById(R.id.btChangePassword).setOnClickListener(v -> change());
    }

    private String text(int id) {
        // The id must name an EditText in this layout, or the cast throws.
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void change() {
        String oldPassword = text(R.id.etOldPassword);
        String newPassword = text(R.id.etNewPassword);
        String error = null;
        // The current password only has to be non-empty, but the new one needs a non-space
        // character, so "   " is refused. The new one must also equal the repeat field exactly,
        // spaces included.
        if (oldPassword.isEmpty() || newPassword.trim().isEmpty())
            error = getString(R.string.regPasswordWarning);
        else if (!newPassword.equals(text(R.id.etRepeatPassword)))
            error = getString(R.string.change_password_mismatch);
        if (error != null) {
            ClientSingleton.showAlert(this, error, getString(R.string.error_warning));
            return;
        }
        // The server call runs off the UI thread, and the toast and finish are posted back to it.
        new Thread(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().changePassword(oldPassword, newPassword);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.change_password_done, Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                // A "Forbidden" message is shown as the app's forbidden warning. Any other message
                // is shown as it is, and a null message becomes the text null.
                ClientSingleton.showAlert(this, "Forbidden".equals(e.getMessage()) ? getString(R.string.connect_forbidden_warning) : String.valueOf(e.getMessage()),
                        getString(R.string.error_warning));
            }
        }).start();
    }
}
