/*
 * Checks the sessions-list helpers in the app against a local Server: the app's own connector
 * (from ClientSingleton) acts as alice, and bob is a second connector signed in beside it. The
 * test runs its steps in a fixed order, and each step builds on the state left by the last. Bob's
 * messages set the unread counts, the group chat adds the second row to sort, and the badge counts
 * then add up everything sent before them. Each test signs in anew and stops the server and bob's
 * connector afterwards.
 */
package smile.android.api.util.sessionutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;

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

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The rules of a sessions-list row: last message text, sender in group chats, order, read mark; the new-message badge. */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoUtilsTest {

    /**
     * Gives bob's connector its own data folder and holds the picture file; JUnit deletes both
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;

    @Before
    public void signIn() throws Exception {
        // Users are given as login, password and display-name triples; the display names are what
        // rows and sessions show.
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        // A separate folder keeps bob's stored state apart from the app's.
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server, bob);
    }

    @Test
    public void rowsShowLastMessageSenderOrderAndBadge() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi Alice", atBob);
        bob.sendMessage("Lunch?", atBob);
        // Waiting for a count of 2 proves the second message arrived, so the row text below is
        // "Lunch?" and not "Hi Alice".
        await(() -> me.getSessionInfo(atBob.getSessionId()) != null
                && me.getSessionInfo(atBob.getSessionId()).getNewMessagesCount() == 2);
        SessionInfo chat = me.getSessionInfo(atBob.getSessionId());
        // A one-to-one row shows only the text, with no sender name in front.
        assertEquals("Lunch?", SessionInfoUtils.getLastMessage(true, chat).toString());

        // a picture is named by its kind
        File picture = folder.newFile("cat.png");
        // The bytes only need to exist; the test checks nothing but the row text.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        bob.sendFile(picture, atBob, 2);
        // Polls the SessionInfo object captured above, so it relies on alice's session being
        // updated in place.
        await(() -> "Image".equals(SessionInfoUtils.getLastMessage(true, chat).toString()));

        // in a group chat the row starts with the sender's name, and the newest chat comes first
        SessionInfo group = bob.createSession(Arrays.asList(bob.getContact("alice"), bob.getContact("carol")), "Team");
        bob.sendMessage("Hi all", group);
        await(() -> me.getSessionInfo(group.getSessionId()) != null
                && me.getSessionInfo(group.getSessionId()).getLastChatMessage() != null);
        SessionInfo team = me.getSessionInfo(group.getSessionId());
        // "Bob" is bob's display name from sign-in, joined to the text by one space.
        assertEquals("Bob Hi all", SessionInfoUtils.getLastMessage(true, team).toString());
        List<SessionInfo> rows = new ArrayList<>(Arrays.asList(chat, team));
        rows.sort(new SessionsComparator(SessionsComparator.SESSIONS_MODE));
        // Team sorts first because its message is the newest of the two rows.
        assertEquals(team, rows.get(0));

        // the new-message badge counts the unread messages of one-to-one and group chats
        await(() -> badge(NewMessagesControl.SESSION_NEW_MESSAGES) == 3 && badge(NewMessagesControl.GROUP_NEW_MESSAGES) == 1);
        // The delivery report clears only the one-to-one count, so the group count stays at 1.
        SendRequest.sendDeliveryReport(chat);
        await(() -> badge(NewMessagesControl.SESSION_NEW_MESSAGES) == 0 && badge(NewMessagesControl.GROUP_NEW_MESSAGES) == 1);

        // alice's answer shows as read once bob has read it
        me.sendMessage("Yes", chat);
        // Right after sending, the message is not yet read.
        assertFalse(SessionInfoUtils.isMessageReaded(chat));
        // Bob must hold "Yes" before he marks the session read, or his read mark would not cover
        // it.
        await(() -> atBob.getLastMessage() != null && "Yes".equals(atBob.getLastMessage().getContent()));
        bob.sendRead(atBob);
        await(() -> SessionInfoUtils.isMessageReaded(chat));
    }

    /** The count of that kind in the last badge broadcast, -1 before any. */
    private static long badge(String kind) {
        // Every broadcast sent with this action so far; the last one carries the current counts.
        List<Intent> sent = MobileApplicationTest.broadcasts(Constants.CHECK_NEW_MESSAGES);
        // -1 comes back both when nothing was broadcast and when the last broadcast lacks that
        // extra.
        return sent.isEmpty() ? -1 : sent.get(sent.size() - 1).getLongExtra(kind, -1);
    }
}
