package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The sessions tab's rows (J15): every chat newest first; a search by name or by message text, not by call records. */
@RunWith(RobolectricTestRunner.class)
public class SessionsCollectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ClientConnector carol;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        carol = MobileApplicationTest.signInOther(server, folder.newFolder(), "carol", "pw");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server, bob, carol);
    }

    @Test
    public void chatsNewestFirstAndFoundByNameOrMessage() throws Exception {
        SessionInfo withBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi Alice", withBob);
        bob.sendMessage("{\"caller\":\"bob\",\"called\":\"alice\",\"party\":\"5550100\",\"duration\":12}", withBob, 8, null);
        SessionInfo withCarol = carol.getSession(carol.getContact("alice"));
        carol.sendMessage("Pizza at noon?", withCarol);
        await(() -> SessionsCollector.collect("").size() == 2
                && SessionsCollector.collect("").get(1).getMessages().size() == 2);

        List<SessionInfo> all = SessionsCollector.collect("");
        assertEquals(Arrays.asList(withCarol, withBob), all);
        assertEquals(Arrays.asList(withCarol), SessionsCollector.collect("PIZZA"));
        assertEquals(Arrays.asList(withBob), SessionsCollector.collect("bob"));
        // the number lives only in bob's call record
        assertEquals(0, SessionsCollector.collect("5550100").size());
    }
}
