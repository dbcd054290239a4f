/*
 * Completes the new-group screen from PRNewContactsGroupBaseActivity: it hides the search bar,
 * retitles the screen and implements createGroup. createGroup checks the typed name, sends one
 * createContactList request with the user IDs of the chosen parties on a pool thread, and closes
 * with RESULT_OK once that succeeds. The volatile isSendRequest flag is set on the UI thread and
 * cleared by the worker on failure, so repeated Done taps send only one request at a time.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.stream.Collectors;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.MobileApplication;

public class PRNewContactsGroupActivity extends PRNewContactsGroupBaseActivity {

    volatile boolean isSendRequest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.llSearch).setVisibility(View.GONE);
        ((android.widget.TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
    }    // OnCreate

    @Override
    public void createGroup() { // Done

        // GROUPNAME
        String groupName = ((android.widget.EditText) findViewById(R.id.etGroupName)).getText().toString();

        // An empty name stops here with a warning alert, before the send flag is checked or set.
        if (groupName.length() == 0) {
            ClientSingleton.showAlert(PRNewContactsGroupActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "Create group name=" + groupName + " parties=" + parties + " isSendRequest=" + isSendRequest);

        if (isSendRequest) {
            return;
        }

        isSendRequest = true;

        ThreadPoolManager.getInstance().execute(() -> {

            try {
                // Each party becomes its user ID in list order; any exception from the mapping or
                // the request lands in the catch below.
                ClientSingleton.getClassSingleton().getClientConnector().createContactList(groupName, parties.stream().map(p -> ClientSingleton.getClassSingleton().getUserID(p)).collect(Collectors.toList()));
            } catch (Exception e) {
                // On failure the message is shown in a snackbar, the error is logged, and the flag
                // is cleared so Done can send again.
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();

                MobileApplication.errorToLog(e);
                isSendRequest = false;
                return;
            }

            // The flag stays set after a success, as the screen then closes with RESULT_OK after
            // 200 ms on the main looper; only an error clears it, for another try.

            new Handler(getMainLooper()).postDelayed(() -> {
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }, 200);

        });
    }
}
