package smile.android.api.audio.call.callactivity;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.audio.call.addtoconference.AddToConferenceActivityTest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MyMenuView;
import smile.cti.client.LineInfo;
import smile.cti.client.TestLines;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The call's activity is picked among the party's activities on the server. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailsActivityTest {

    private Server server;

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private static Map<String, Object> activity(String id, String type, String party) {
        Map<String, Object> activity = new HashMap<>();
        activity.put("id", id);
        activity.put("type", type);
        activity.put("party", party);
        activity.put("timestart", 1700000000000L);
        return activity;
    }

    @Test
    public void activityPickedBecomesTheLines() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").activities.add(activity("a1", "Support", "bob"));
        server.users.get("alice").activities.add(activity("a2", "Sales", "carol"));
        server.users.get("alice").activities.add(activity("a3", "Billing", "bob"));
        server.addUser("bob", "secret");
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        await(singleton::isRegisterred);
        LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 3, "bob");
        line.getContacts().add(singleton.getContactByUserId("bob"));
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();

        Dialog before = ShadowDialog.getLatestDialog();
        new CallDetailsActivity(line).show();
        await(() -> ShadowDialog.getLatestDialog() != before);
        MyMenuView menu = AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // the title, then bob's two activities
        assertEquals(3, menu.getChildCount());
        menu.getChildAt(2).performClick();
        assertEquals("Billing", line.getActivity().getType());
        TestLines.set(singleton.getClientConnector(), "line1", 0, null);
        screen.pause().stop().destroy();
    }
}
