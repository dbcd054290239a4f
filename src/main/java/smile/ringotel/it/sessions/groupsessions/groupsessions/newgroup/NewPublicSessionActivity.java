/*
 * Screen for creating a public chat, using the same form and member lists as NewSessionActivity.
 * It also reads the description field, which the base shows only when the intent sets
 * isPublicChannel. createGroup validates the name, then on a pool thread creates the public
 * session in one call with the name, members, description and avatar file. It then adds the
 * current user to the admins, sets the members and favorite flag, broadcasts that the session
 * should open, pushes an update and closes the screen.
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

public class NewPublicSessionActivity extends NewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvTitle = findViewById(R.id.tvTitle);
        // Runs after the base onCreate, so this title replaces the one the base chose.
        tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat"));
    }

    @Override
    public void createGroup() {
        String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
        // An empty name stops here with an alert, and no background work starts.
        if (name.length() == 0) {
            ClientSingleton.showAlert(NewPublicSessionActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        // The description and avatar file are read when the pool task runs; unlike
                        // the group screen, the file goes straight into the create call rather
                        // than through a separate setAvatar.
                        String description = ((EditText) findViewById(R.id.etDescription)).getText().toString();
                        File file = ivProfileAvatar.getAvatarFile();

                        SessionInfo group = ClientSingleton.getClassSingleton().getClientConnector().createPublic(name, parties, description, file);
                        // The contains check keeps the current user's id from being added twice,
                        // even when an earlier attempt failed after adding it.
                        if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                            admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        }
                        group.setAdmins(admins);
                        group.setParties(parties);
                        group.setProperty("isFavorite", isFavorite);

                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", group.getSessionId());
                        ClientSingleton.getApplicationContext().sendBroadcast(intent);

                        // The last flag is true when an avatar file was picked, so the update
                        // knows an image came with the session.
                        SendRequest.updateSession(this, group, -1, new HashSet<>(), (file != null));
                        // finish is posted once the session has been created and updated.
                        Handler mHandler = new Handler(this.getMainLooper());
                        mHandler.post(() -> finish());
                    } catch (Exception e) {
                        // Any failure, including one in updateSession, lands here, so finish is
                        // never posted and the form stays open; the exception message becomes the
                        // Snackbar text.
                        Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG)
                                .setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                        ClientSingleton.errorToLog(e);
                    }
                });
    }
}
