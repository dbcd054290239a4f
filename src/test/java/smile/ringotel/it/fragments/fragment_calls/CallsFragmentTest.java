package smile.ringotel.it.fragments.fragment_calls;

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
import android.widget.ImageView;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/**
 * The Calls tab lists the calls with the missed count, its label and the call's arrow; opening
 * the tab clears the count; a tap or the avatar opens the chat; a long press opens the deletion with
 * that session checked, whose field narrows the list and whose Delete removes the checked call
 * records on the server, and its result redraws the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ClientConnector carol;
    private ActivityController<MainActivity> controller;
    private ActivityController<DeleteCallsActivity> deletion;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        carol = MobileApplicationTest.signInOther(server, folder.newFolder(), "carol", "pw");
    }

    @After
    public void stop() throws Exception {
        if (deletion != null) {
            deletion.pause().stop().destroy();
        }
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob, carol);
    }

    /** The PBX's record of a call from bob that alice missed (the stand-in makes no call records). */
    private void missedCall(SessionInfo session, String id) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", id);
        call.put("sender", "bob");
        call.put("time", System.currentTimeMillis());
        call.put("type", 8);
        call.put("status", 12);
        call.put("content", "{\"caller\":\"201\",\"called\":\"100\",\"duration\":0}");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sessionid", session.getSessionId());
        params.put("message", call);
        server.push("alice", "messageReceived", params, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void callHistoryMissedCountAndDeletion() throws Exception {
        String record = "{\"caller\":\"201\",\"called\":\"100\",\"duration\":30}";
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage(record, atBob, 8, null);
        SessionInfo atCarol = carol.getSession(carol.getContact("alice"));
        carol.sendMessage(record, atCarol, 8, null);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        missedCall(atBob, "c1");
        missedCall(atBob, "c2");

        // the rows are read before the tab is opened: opening it clears the missed counts
        RecyclerView list = activity.getCallsViewLayout().getView().findViewById(R.id.callsrecycler);
        await(() -> list.getChildCount() == 2 && "2".equals(text(list.getChildAt(0), R.id.tvMissedCalls)));
        View row = list.getChildAt(0);
        assertEquals("Bob", text(row, R.id.tvCallNumber));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvMissedCalls).getVisibility());
        await(() -> "Missed call".equals(text(row, R.id.tvCallType)));
        assertEquals("Carol", text(list.getChildAt(1), R.id.tvCallNumber));
        // the missed call's arrow, read on a pool thread and set on the UI thread, is laid out
        ImageView arrow = row.findViewById(R.id.ivCallResult);
        await(() -> arrow.getDrawable() != null && arrow.getWidth() > 0);
        MainActivityTest.openTab(activity, R.id.tab_calls_indicator, MainActivity.CALLS_TAB);
        await(() -> list.getChildAt(0).findViewById(R.id.tvMissedCalls).getVisibility() == View.GONE);

        // the row and its avatar open the chat
        for (View tapped : new View[] {list.getChildAt(0), list.getChildAt(0).findViewById(R.id.ivAvatar)}) {
            tapped.performClick();
            Intent chat = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals(atBob.getSessionId(), chat.getStringExtra("sessionId"));
        }

        // a long press: the deletion with bob's calls checked
        list.getChildAt(0).performLongClick();
        Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeleteCallsActivity.class.getName(), delete.getComponent().getClassName());
        deletion = Robolectric.buildActivity(DeleteCallsActivity.class, delete).setup();
        DeleteCallsActivity screen = deletion.get();
        View root = screen.findViewById(android.R.id.content);
        RecyclerView rows = views(root, RecyclerView.class, new ArrayList<>()).get(0);
        // the first Button is the select-all check box
        Button button = views(root, Button.class, new ArrayList<>()).get(1);
        await(() -> rows.getAdapter().getItemCount() == 2);
        TextView count = views(root, TextView.class, new ArrayList<>()).get(0);
        await(() -> "1 selected".equals(count.getText().toString()));
        assertTrue(button.isEnabled());

        // the field narrows the rows by name; emptied, all come back
        EditText field = views(root, EditText.class, new ArrayList<>()).get(0);
        field.setText("car");
        assertEquals(1, rows.getAdapter().getItemCount());
        field.setText("");
        await(() -> rows.getAdapter().getItemCount() == 2);

        button.performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(delete, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1 && "Carol".equals(text(list.getChildAt(0), R.id.tvCallNumber)));
        // on the server too: a new sign-in sees only carol's calls
        ClientConnector again = MobileApplicationTest.signInOther(server, folder.newFolder(), "alice", "secret");
        await(() -> again.findInCalls("", true).size() == 1);
        assertFalse(again.findInCalls("", true).contains(atBob));
        again.signOut();
    }
}
