package smile.android.api.util.sessionutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The rules of a sessions-list row (J15): last message text, sender in group chats, unread count, read mark, order. */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        bob = new ClientConnector(folder.newFolder());
        bob.setProperty("proxy", "ws://127.0.0.1:" + server.getPort());
        bob.setProperty("login", "bob");
        bob.setProperty("password", "hunter2".toCharArray());
        assertTrue(bob.signIn());
    }

    @After
    public void stop() throws Exception {
        bob.signOut();
        ClientSingleton.getClassSingleton().disconnect();
        server.close();
    }

    @Test
    public void rowsShowLastMessageSenderUnreadAndOrder() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi Alice", atBob);
        bob.sendMessage("Lunch?", atBob);
        await(() -> me.getSessionInfo(atBob.getSessionId()) != null
                && me.getSessionInfo(atBob.getSessionId()).getNewMessagesCount() == 2);
        SessionInfo chat = me.getSessionInfo(atBob.getSessionId());
        assertEquals("Lunch?", SessionInfoUtils.getLastMessage(true, chat).toString());

        // a picture is named by its kind
        File picture = folder.newFile("cat.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        bob.sendFile(picture, atBob, 2);
        await(() -> "Image".equals(SessionInfoUtils.getLastMessage(true, chat).toString()));

        // in a group chat the row starts with the sender's name, and the newest chat comes first
        SessionInfo group = bob.createSession(Arrays.asList(bob.getContact("alice"), bob.getContact("carol")), "Team", 3);
        bob.sendMessage("Hi all", group);
        await(() -> me.getSessionInfo(group.getSessionId()) != null
                && me.getSessionInfo(group.getSessionId()).getLastChatMessage() != null);
        SessionInfo team = me.getSessionInfo(group.getSessionId());
        assertEquals("Bob Hi all", SessionInfoUtils.getLastMessage(true, team).toString());
        List<SessionInfo> rows = new ArrayList<>(Arrays.asList(chat, team));
        rows.sort(new SessionsComparator(SessionsComparator.SESSIONS_MODE));
        assertEquals(team, rows.get(0));

        // alice's answer shows as read once bob has read it
        me.sendMessage("Yes", chat);
        assertFalse(SessionInfoUtils.isMessageReaded(chat));
        await(() -> atBob.getLastMessage() != null && "Yes".equals(atBob.getLastMessage().getContent()));
        bob.sendRead(atBob);
        await(() -> SessionInfoUtils.isMessageReaded(chat));
    }
}
