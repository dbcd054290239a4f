package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.server.Server;

/** J29: the Calls tab lists the calls with the missed count and the call's arrow; a long press opens the deletion, whose result empties the list. */
@RunWith(RobolectricTestRunner.class)
public class CallsFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob);
    }

    @Test
    public void callHistoryMissedCountAndDeletion() throws Exception {
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi", atBob);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // the PBX's record of a call from bob that alice missed (the stand-in makes no call records)
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", "c1");
        call.put("sender", "bob");
        call.put("time", System.currentTimeMillis());
        call.put("type", 8);
        call.put("status", 12);
        call.put("content", "{\"caller\":\"201\",\"called\":\"100\",\"duration\":0}");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sessionid", atBob.getSessionId());
        params.put("message", call);
        server.push("alice", "messageReceived", params, null);

        // the row is read before the tab is opened: opening it clears the missed counts
        RecyclerView list = activity.getCallsViewLayout().getView().findViewById(R.id.callsrecycler);
        await(() -> list.getChildCount() == 1 && "1".equals(((TextView) list.getChildAt(0).findViewById(R.id.tvMissedCalls)).getText().toString()));
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.tvCallNumber)).getText().toString());
        // the missed call's arrow, read on a pool thread and set on the UI thread, is laid out
        ImageView arrow = list.getChildAt(0).findViewById(R.id.ivCallResult);
        await(() -> arrow.getDrawable() != null && arrow.getWidth() > 0);
        activity.findViewById(R.id.tab_calls_indicator).performClick();
        await(() -> activity.getCurrentTab() == MainActivity.CALLS_TAB);

        list.getChildAt(0).performLongClick();
        Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeleteCallsActivity.class.getName(), delete.getComponent().getClassName());
        assertEquals(atBob.getSessionId(), delete.getStringExtra("sessionId"));
        ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(atBob.getSessionId());
        shadowOf(activity).receiveResult(delete, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getItemCount() == 0);
    }
}
