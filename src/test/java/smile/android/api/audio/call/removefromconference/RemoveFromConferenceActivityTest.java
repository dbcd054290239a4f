package smile.android.api.audio.call.removefromconference;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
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

/** J27: the conference owner drops a party from the conference on the call screen. */
@RunWith(RobolectricTestRunner.class)
public class RemoveFromConferenceActivityTest {

    private Server server;

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    @Test
    public void partyPickedIsDroppedFromTheConference() throws Exception {
        server = new Server(0).start();
        for (String user : new String[]{"alice", "bob", "carol"}) {
            server.addUser(user, "secret");
        }
        Map conference = server.addSelector("Board", "alice", "bob", "carol");
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        await(singleton::isRegisterred);
        LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 5, "Board");
        line.getContacts().add(singleton.getContactByUserId("bob"));
        line.getContacts().add(singleton.getContactByUserId("carol"));
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();

        new RemoveFromConferenceActivity(line).show();
        MyMenuView menu = AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(3, menu.getChildCount());
        menu.getChildAt(2).performClick();
        await(() -> !((List) conference.get("members")).contains("carol"));
        assertEquals(List.of("alice", "bob"), conference.get("members"));
        TestLines.set(singleton.getClientConnector(), "line1", 0, null);
        screen.pause().stop().destroy();
    }
}
