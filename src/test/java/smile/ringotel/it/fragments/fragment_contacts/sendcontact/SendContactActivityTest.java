package smile.ringotel.it.fragments.fragment_contacts.sendcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Chats;
import smile.server.Server;

/** J13: a contact sent into a chat from the profile's share action reaches the server as a contact card. */
@RunWith(RobolectricTestRunner.class)
public class SendContactActivityTest {

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    @Test
    public void contactCardSentIntoTheChosenChat() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo withBob = connector.getSession(connector.getContact("bob"));
        ContactInfo carol = connector.getContact("carol");
        ClientSingleton.getClassSingleton().setObjectParsel(carol);

        ActivityController<SendContactActivity> controller = Robolectric.buildActivity(SendContactActivity.class).setup();
        ListView list = (ListView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((SessionInfo) list.getItemAtPosition(i)).getSessionId().equals(withBob.getSessionId())) position = i;
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        Chats.Session session = server.chats.sessions.get(withBob.getSessionId());
        await(() -> !session.messages.isEmpty());
        Chats.Message card = session.messages.get(0);
        assertEquals(10, ((Number) card.data.get("type")).intValue());
        assertEquals("Carol", new JSONObject((String) card.data.get("content")).getString("name"));
        assertEquals("alice", card.data.get("sender"));
    }
}
