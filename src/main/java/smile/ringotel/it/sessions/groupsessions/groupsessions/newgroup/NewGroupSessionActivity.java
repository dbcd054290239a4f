/*
 * Screen for creating a private group chat, built on NewSessionActivity's shared form and member
 * lists. Save calls createGroup, which checks the name on the main thread. It then moves to a pool
 * thread to create the session, add the current user as an admin, apply the name, favorite flag
 * and an optional avatar, broadcast that the session should open, and push an update. Only a full
 * success closes the screen.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

public class NewGroupSessionActivity extends NewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the base onCreate, so this title replaces the one the base picked from
        // isPublicChannel.
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("group_settings_"));
    }

    @Override
    public void createGroup() {
        String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
        // An empty name stops here with an alert and starts no background work.
        if (name.length() == 0) {
            ClientSingleton.showAlert(NewGroupSessionActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo group = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, name);
                // The check stops the user's id from being added twice; the list outlives a failed
                // attempt, so a retry does not duplicate it.
                if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                    admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                }
                group.setAdmins(admins);
                group.setName(name);
                group.setProperty("isFavorite", isFavorite);

                File file = ivProfileAvatar.getAvatarFile();
                // The avatar is uploaded only when a file was picked and it still exists on disk.
                if (file != null && file.exists()) ClientSingleton.getClassSingleton().getClientConnector().setAvatar(group, file);

                Intent intent = new Intent(Constants.OPEN_SESSION);
                intent.putExtra("sessionId", group.getSessionId());
                ClientSingleton.getApplicationContext().sendBroadcast(intent);

                // The -1 and the empty set are passed as they are; the last flag tells whether an
                // avatar file was chosen.
                SendRequest.updateSession(this, group, -1, new HashSet<>(), (file != null));
            } catch (Exception e) {
                Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG)
                        .setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                ClientSingleton.errorToLog(e);
                // Returning here skips the delayed finish and leaves the form open for another
                // try.
                return;
            }

            // This runs on the pool thread, so finish is posted to the main looper 200 ms after
            // the work ends, on success only.
            Handler mHandler = new Handler(this.getMainLooper());
            mHandler.postDelayed(() -> finish(), 200);
        });
    }
}
