/*
 * Creates a public session. The screen reuses the shared new-session layout, retitles it
 * new_public_chat, hides the first switch row and the favorite and search rows, and gives the
 * description field a white cursor. createGroup checks the name and then queues a pool worker. The
 * worker passes the name, parties, description and avatar file to createPublic and adds the
 * current user to admins. It then sets admins, parties and the favorite flag on the result,
 * broadcasts OPEN_SESSION and sends the update. The screen closes 200 ms after the worker is
 * queued, whether or not the worker has finished.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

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

public class PRNewPublicSessionActivity extends PRNewSessionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat"));
        findViewById(R.id.llSwLabel1).setVisibility(View.GONE);
        findViewById(R.id.llFavorite).setVisibility(View.GONE);
        findViewById(R.id.llSearch).setVisibility(View.GONE);
        ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etDescription), ContextCompat.getColor(PRNewPublicSessionActivity.this, R.color.white));
    }

    @Override
    public void createGroup() {
        String groupName = (((EditText) findViewById(R.id.etGroupName)).getText().toString());
        // An empty name shows the same alert as the group screen and queues nothing.
        if (groupName.length() == 0) {
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }

        // No in-flight flag is checked here, so each tap with a nonempty name queues its own
        // worker.
        ThreadPoolManager.getInstance().execute(() -> {
                    try {

                        // Read inside the worker, so the request carries the field's text as it is
                        // when the worker runs, not as it was at the tap.
                        String description = ((EditText) findViewById(R.id.etDescription)).getText().toString();

                        File file = ivProfileAvatar.getAvatarFile();
                        // The avatar file goes out with the creation call itself; a null file
                        // means no image was picked, and updateSession then gets false.
                        SessionInfo info = ClientSingleton.getClassSingleton().getClientConnector().createPublic(groupName, parties, description, file);

                        // Adds the current user once, so a list that already holds the id is left
                        // unchanged.
                        if (!admins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                            admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                        info.setAdmins(admins);
                        info.setParties(parties);
                        info.setProperty("isFavorite", isFavorite);

                        Intent intent = new Intent(Constants.OPEN_SESSION);
                        intent.putExtra("sessionId", info.getSessionId());
                        ClientSingleton.getApplicationContext().sendBroadcast(intent);
                        SendRequest.updateSession(this, info, -1, new HashSet<>(), file != null);
                    } catch (Exception e) {
                        // A Toast has to be shown from the main looper, so the error is posted
                        // there while the worker only logs.
                        new Handler(getMainLooper()).post(() -> Toast.makeText(ClientSingleton.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show());
                        MobileApplication.errorToLog(e);
                    }
                }
        );
        // Posted on the UI thread right after queuing, so finish does not wait for the worker; a
        // request that takes longer than 200 ms completes after the screen has closed.
        new Handler(getMainLooper()).postDelayed(PRNewPublicSessionActivity.this::finish, 200);

    }

}
