/*
 * Creates a private group session from the name, members and admins gathered by the shared
 * new-session screen, which is retitled with group_settings_ and has its search row hidden. On
 * Done, createGroup checks the name on the UI thread and then queues a pool worker. The worker
 * asks the client connector for a new session and adds the current user to admins. It then sets
 * the admins, the name, the favorite flag and any chosen avatar, broadcasts OPEN_SESSION with the
 * new id and pushes the update through SendRequest. isSendRequest holds back further workers while
 * one request is pending.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.HashSet;

import smile.R;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

public class PRNewGroupSessionActivity extends PRNewSessionActivity {
    /**
     * Set on the UI thread before the worker is queued and cleared by the worker when it fails, so
     * a repeat Done tap during a request, or while the screen closes after one, returns early.
     */
    volatile boolean isSendRequest = false;

    public PRNewGroupSessionActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.llSearch).setVisibility(View.GONE);
        TextView textView = (TextView) findViewById(R.id.tvTitle);
        textView.setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
    }

    @Override
    public void createGroup() {

        // Read on the UI thread before the worker is queued, and the lambda captures this value,
        // so editing the field after the tap does not change the request.
        String groupName = (((EditText) findViewById(R.id.etGroupName)).getText().toString());

        // An empty name shows an alert and sends nothing, but a name made only of spaces has a
        // nonzero length and passes.
        if (groupName.length() == 0) {
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "Create group name="+groupName+" parties="+parties+" isSendRequest="+isSendRequest);

        // Checked after the log line, so repeated taps still show up in the log with the flag's
        // current value.
        if (isSendRequest) return;

        isSendRequest = true;

        ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        // Runs on the worker thread; parties is the list that onActivityResult in
                        // the base screen fills from the contact picker.
                        SessionInfo info = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, groupName, 3);
                        // The admins list outlives a failed attempt, so the contains check keeps a
                        // retry from adding the current user twice.
                        if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                            admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                        info.setAdmins(admins);
                        info.setName(groupName);
                        info.setProperty("isFavorite", isFavorite);
                        // Null when no image was picked; then setAvatar is skipped and
                        // updateSession receives false as its last argument.
                        File file = ivProfileAvatar.getAvatarFile();

                        if (file != null && file.exists()) {
                            MobileApplication.toLog(toString(), "file=" + file);
                            ClientSingleton.getClassSingleton().getClientConnector().setAvatar(info, file);
                        }

                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", info.getSessionId());
                        ClientSingleton.getApplicationContext().sendBroadcast(intent);
                        SendRequest.updateSession(this, info, -1, new HashSet<>(), file != null);
                    } catch (Exception e) {
                        // Any exception from the steps above ends here with its message shown, and
                        // the flag is cleared so Done can send again.
                        Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                        MobileApplication.errorToLog(e);
                        isSendRequest = false;
                        return;
                    }
                    // Cleared on the exception path only, for another try. On success it stays set
                    // while the screen closes 200 ms later.
                    new Handler(getMainLooper()).postDelayed(PRNewGroupSessionActivity.this::finish, 200);
                }
        );

    }

}
