package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J29 delete calls: the pressed session comes checked, the field narrows the list, Delete removes the checked call records on the server. */
@RunWith(RobolectricTestRunner.class)
public class DeleteCallsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ClientConnector carol;
    private ActivityController<DeleteCallsActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        carol = MobileApplicationTest.signInOther(server, folder.newFolder(), "carol", "pw");
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        MobileApplicationTest.stop(server, bob, carol);
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void deletesTheCheckedCallHistory() throws Exception {
        String call = "{\"caller\":\"201\",\"called\":\"100\",\"duration\":30}";
        SessionInfo withBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage(call, withBob, 8, null);
        SessionInfo withCarol = carol.getSession(carol.getContact("alice"));
        carol.sendMessage(call, withCarol, 8, null);
        await(() -> ClientSingleton.getClassSingleton().getCalls().size() == 2);

        ClientSingleton.getClassSingleton().setObjectParsel(ClientSingleton.getClassSingleton().getCalls());
        Intent intent = new Intent().putExtra("sessionId", withBob.getSessionId());
        controller = Robolectric.buildActivity(DeleteCallsActivity.class, intent).setup();
        DeleteCallsActivity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);
        RecyclerView list = views(root, RecyclerView.class, new ArrayList<>()).get(0);
        // the first Button is the select-all check box
        Button delete = views(root, Button.class, new ArrayList<>()).get(1);
        await(() -> list.getAdapter().getItemCount() == 2);
        TextView count = views(root, TextView.class, new ArrayList<>()).get(0);
        await(() -> "1 selected".equals(count.getText().toString()));
        assertTrue(delete.isEnabled());

        // the field narrows the rows by name; emptied, all come back
        EditText field = views(root, EditText.class, new ArrayList<>()).get(0);
        field.setText("car");
        assertEquals(1, list.getAdapter().getItemCount());
        field.setText("");
        await(() -> list.getAdapter().getItemCount() == 2);

        delete.performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        await(() -> ClientSingleton.getClassSingleton().getCalls().size() == 1);
        assertEquals(withCarol, ClientSingleton.getClassSingleton().getCalls().get(0));
        // on the server too: a new sign-in sees only carol's calls
        ClientConnector again = MobileApplicationTest.signInOther(server, folder.newFolder(), "alice", "secret");
        await(() -> again.findInCalls("", true).size() == 1);
        assertFalse(again.findInCalls("", true).contains(withBob));
        again.signOut();
    }
}
