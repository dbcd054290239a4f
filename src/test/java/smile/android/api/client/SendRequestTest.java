/*
 * Drives the static calls of SendRequest against a local Server, with the app signed in as alice
 * and bob signed in as a second ClientConnector, and checks each call's effect from bob's side and
 * in the app's broadcasts. Setup signs in three users and keeps the one-to-one chat as seen from
 * each side, so a message sent on one session is expected on the other. Delivery is asynchronous,
 * so each check polls with await instead of asserting at once. The tests cover messages with
 * typing and read marks, files sent both ways, and a group renamed with its members changed.
 */
package smile.android.api.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;
import static smile.ringotel.it.MobileApplicationTest.broadcasts;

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
import java.util.HashSet;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** Through SendRequest: alice is the app signed in to the stand-in, bob another client. */
@RunWith(RobolectricTestRunner.class)
public class SendRequestTest {

    /**
     * Gives bob's client its own storage folder and supplies the files to send; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private MobileApplication app;
    /**
     * The app's (alice's) session with bob; atBob below is the same chat as bob's client holds it.
     */
    private SessionInfo chat;
    private SessionInfo atBob;

    @Before
    public void signIn() throws Exception {
        // Arguments come in triples of login, password and display name; carol is signed up only
        // so the group test can add and remove her.
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        app = MobileApplication.getInstance();
        // Bob signs in from a fresh folder, so his downloaded files never share a directory with
        // the app's.
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        // The app's own connector, taken from the singleton that startSignedIn signed in.
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        chat = me.getSession(me.getContact("bob"));
        atBob = bob.getSession(bob.getContact("alice"));
    }

    @After
    public void stop() throws Exception {
        // Shuts down both the server and bob's client, so the next test's setup signs in from
        // scratch.
        MobileApplicationTest.stop(server, bob);
    }

    /**
     * True once any broadcast with this action carries an extra under key equal to value; equals
     * is called on value, so a broadcast without that extra simply fails to match, and value must
     * not be null.
     */
    private boolean heard(String action, String key, Object value) {
        return broadcasts(action).stream().anyMatch(i -> value.equals(i.getExtras().get(key)));
    }

    /**
     * False while the session has no messages yet, so await keeps polling instead of failing on
     * null.
     */
    private static boolean last(SessionInfo session, String content) {
        MessageInfo last = session.getLastMessage();
        return last != null && content.equals(last.getContent());
    }

    @Test
    public void chatBetweenTwoUsersWithTypingAndReadMarks() throws Exception {
        SendRequest.sendMessage(app, "Hi Bob", chat);
        // Both sides must show the message before mine is taken, or getLastMessage could still
        // return null or an earlier message.
        await(() -> last(atBob, "Hi Bob") && last(chat, "Hi Bob"));
        MessageInfo mine = chat.getLastMessage();
        await(() -> heard(IntentConstants.MESSAGE_RECEIVED, "messageId", mine.getId()));

        // bob types: the app hears a typing message (type 14)
        bob.sendTypingIndication(atBob, true);
        await(() -> heard(IntentConstants.MESSAGE_RECEIVED, "type", 14));

        // bob reads: the message is marked read (4) and the chat hears it updated
        bob.sendRead(atBob);
        // Polls the same MessageInfo object, so the read mark (4) must be applied to it in place.
        await(() -> mine.getStatus() == 4);
        await(() -> heard(IntentConstants.UPDATED_MESSAGE, "messageId", mine.getId()));

        // bob answers; the app reports it read and loads the history
        MessageInfo answer = bob.sendMessage("Hello Alice", atBob);
        await(() -> last(chat, "Hello Alice"));
        // The app's delivery report is what moves bob's own answer object to status 4.
        SendRequest.sendDeliveryReport(chat);
        await(() -> answer.getStatus() == 4);
        SendRequest.loadPreviousMessages(app, chat);
        await(() -> heard(IntentConstants.MESSAGES_LOADED, "sessionId", chat.getSessionId()));

        // the app's typing reaches bob as a typing message
        SendRequest.sendTypingIndication(app, chat, true);
        await(() -> {
            // Locks the list while streaming it, because bob's client may add messages from
            // another thread during the scan.
            synchronized (atBob.getMessages()) {
                return atBob.getMessages().stream().anyMatch(m -> m.getType() == 14);
            }
        });
    }

    @Test
    public void fileSentAndReceived() throws Exception {
        File picture = folder.newFile("picture.png");
        // 30000 bytes of i*7 cut to a byte give varied content; for example i = 37 gives 259,
        // stored as 3.
        byte[] bytes = new byte[30000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        Files.write(picture.toPath(), bytes);
        SendRequest.sendFile(picture, chat, 2);
        // Bob's copy is named with the sender's login in front of the file name.
        await(() -> last(atBob, "alice-picture.png"));
        FileInfo atBobFile = (FileInfo) atBob.getLastMessage();
        // The app's broadcast carries the id of bob's copy, so the test relies on both sides
        // sharing the message id.
        await(() -> heard(IntentConstants.FILE_TRANSFER_ENDED, "messageId", atBobFile.getId()));
        bob.loadFile(atBobFile);
        // Compares every byte after bob downloads the file, not just its size.
        assertArrayEquals(bytes, Files.readAllBytes(bob.getFile(atBobFile).toPath()));

        // bob's file is loaded by the app into its own files
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "meeting at ten".getBytes());
        bob.sendFile(notes, atBob, 2);
        await(() -> last(chat, "bob-notes.txt"));
        FileInfo received = (FileInfo) chat.getLastMessage();
        // The app downloads bob's file; isLoaded is polled because the download finishes
        // asynchronously.
        SendRequest.loadFile(app, received);
        await(received::isLoaded);
        assertEquals("meeting at ten", new String(Files.readAllBytes(
                smile.android.api.util.files.FileLocation.getFile(received).toPath())));
        // The file must land inside the app's private files directory.
        assertTrue(received.getFilePath().startsWith(app.getFilesDir().getPath()));
    }

    /** Through the calls of the group info screen: renamed with a member added, then one removed. */
    @Test
    public void groupRenamedAndMembersChanged() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo group = me.createSession(new ArrayList<>(List.of(me.getContact("bob"))), "Team", 1);
        // Bob must know the group before it is changed, or his later lookups would return null.
        await(() -> bob.getSessionInfo(group.getSessionId()) != null);
        // The new name is set only locally; the next updateSession call carries it to the server.
        group.setName("Crew");
        // The call with 0 and the set of bob and carol brings carol in; bob then sees both the
        // name Crew and carol.
        SendRequest.updateSession(app, group, 0, new HashSet<>(List.of(me.getContact("bob"), me.getContact("carol"))), false);
        await(() -> "Crew".equals(bob.getSessionInfo(group.getSessionId()).getName())
                && ids(bob.getSessionInfo(group.getSessionId())).contains("carol"));

        // The call with 2 and just carol takes her out again; bob's view drops her and alice's
        // view lists only bob.
        SendRequest.updateSession(app, group, 2, new HashSet<>(List.of(me.getContact("carol"))), false);
        await(() -> !ids(bob.getSessionInfo(group.getSessionId())).contains("carol"));
        assertEquals(List.of("bob"), ids(me.getSessionInfo(group.getSessionId())));
    }

    /**
     * User ids of the session's parties, in the order getParties yields them.
     */
    private static List<String> ids(SessionInfo session) {
        List<String> ids = new ArrayList<>();
        session.getParties().forEach(c -> ids.add(c.getUserID()));
        return ids;
    }
}
