/*
 * Drives the chat screen end to end under Robolectric, with bob signed in as a second client
 * against a local Server and alice as the app's user. Each test starts the main screen signed in
 * as alice, taps the Sessions row whose visible name matches, and builds the chat activity itself
 * from the intent that tap recorded. The RecyclerView has no real window, so the helpers measure
 * and lay it out by hand to get bound rows, and await polls until traffic from the server shows up
 * in the views or in bob's session. Every controller started goes into opened, and stop tears
 * those down before stopping the server and bob.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** Alice (the app) opens her chat with bob (another client) from the Sessions tab, reads its history, and they talk. */
@RunWith(RobolectricTestRunner.class)
public class RingotelChatActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    /**
     * Bob's one-to-one session with alice: setup posts into it, and the tests read message status
     * and typing messages from it.
     */
    private SessionInfo atBob;
    /**
     * Built lazily by openChat, so a second openChat in the same test reuses the signed-in main
     * screen.
     */
    private ActivityController<MainActivity> main;
    /**
     * Records every controller started so that stop can pause, stop and destroy each one. The main
     * screen is added first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        // Twenty numbered messages plus the question make 21. With the last 20 shown, m1 is left
        // out at first: position 0 is the day row and position 1 holds m2 until the list is
        // scrolled to the top.
        for (int i = 1; i <= 20; i++) {
            bob.sendMessage("m" + i, atBob);
        }
        bob.sendMessage("Are you there?", atBob);
    }

    @After
    public void stop() throws Exception {
        // Runs in insertion order, so the main screen is torn down before the chat opened from it.
        // Only after that are the server and bob stopped.
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    /** The chat that its row on the main screen's Sessions tab opens. */
    private RingotelChatActivity openChat(String name) throws Exception {
        if (main == null) {
            main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
            opened.add(main);
        }
        RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        // A one-element array, because the await lambda can capture only effectively final locals,
        // and the row it finds must be read after the loop.
        View[] row = new View[1];
        await(() -> {
            // Measuring and laying out on every poll makes the RecyclerView bind rows that arrived
            // since the last try. Without it, getChildCount stays at what was bound before.
            sessions.measure(0, 0);
            sessions.layout(0, 0, 1000, 2000);
            for (int i = 0; i < sessions.getChildCount(); i++) {
                // Keeps the last child whose visible tvUserName equals name. text returns null for
                // a hidden name, so such a row never matches.
                row[0] = name.equals(text(sessions.getChildAt(i), R.id.tvUserName)) ? sessions.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        row[0].performClick();
        // Robolectric only records the started intent. The test checks its target class and then
        // creates the chat through setup.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<RingotelChatActivity> controller = Robolectric.buildActivity(RingotelChatActivity.class, open).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The shown text of the row at that position, the list laid out whole. */
    private static String shown(RecyclerView list, int position) {
        // A 4000-pixel-high layout binds every row of these short chats, so
        // findViewHolderForAdapterPosition finds holders by position. Rows that are not laid out
        // give null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null both when no holder is bound and when its tvMessage is hidden, as in a day
        // row.
        return holder == null ? null : text(holder.itemView, R.id.tvMessage);
    }

    /** The row that shows that text. */
    private static View row(RecyclerView list, String shown) {
        // Walks adapter positions in order and returns the first row whose message text equals
        // shown. Each shown call lays the list out again.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (shown.equals(shown(list, i))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    /**
     * Scans while holding the message list's monitor, so code that updates the list under the same
     * lock cannot change it mid-stream. Any message of type 14 makes this true.
     */
    private static boolean typing(SessionInfo session) {
        synchronized (session.getMessages()) {
            return session.getMessages().stream().anyMatch(m -> m.getType() == 14);
        }
    }

    @Test
    public void historyMessagesTypingAndReadMarks() throws Exception {
        // the chat opens from its row on the main screen's Sessions tab
        RingotelChatActivity screen = openChat("Bob");
        // Alice's own connector comes from the application singleton. Her chat is looked up
        // through her contact for bob, for the final comparison with the screen's session.
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo chat = me.getSession(me.getContact("bob"));
        RecyclerView list = screen.findViewById(R.id.rvChat);

        // the last 20 messages show under their day, and bob sees them read; older ones load at the top
        await(() -> row(list, "Are you there?") != null);
        // Captured once, so the next await polls the status of that same message object until it
        // reaches 4.
        MessageInfo asked = atBob.getLastMessage();
        await(() -> asked.getStatus() == 4);
        // the first row, the day's, shows a date and no time
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTime).getVisibility());
        assertEquals("m2", shown(list, 1));
        // Scrolls to the end, then lays the list out in a 200-pixel viewport with exact specs so
        // that it can actually scroll. A large negative scrollBy then pulls it to the top, where
        // older history loads and m1 takes position 1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        list.scrollBy(0, -100000);
        await(() -> "m1".equals(shown(list, 1)));

        // alice types (bob sees it), sends, and her typing stops
        EditText field = screen.findViewById(R.id.etChatMessage);
        // Only setting the text, without sending, must already produce a typing message on bob's
        // side.
        field.setText("Yes");
        await(() -> typing(atBob));
        screen.findViewById(R.id.ivSendButton).performClick();
        // Sending must both deliver Yes to bob and remove the typing message there, so both
        // conditions are polled together.
        await(() -> "Yes".equals(atBob.getLastChatMessage().getContent()) && !typing(atBob));
        // The input field is emptied after the send.
        assertEquals("", field.getText().toString());
        await(() -> row(list, "Yes") != null);

        // bob types, reads and answers: alice sees the typing line, the read mark and the answer
        bob.sendTypingIndication(atBob, true);
        // Bob's typing indication shows the tvTyping line on alice's screen. Bob's later
        // typing-off plus his answer must hide it again.
        await(() -> screen.findViewById(R.id.tvTyping).getVisibility() == View.VISIBLE);
        bob.sendRead(atBob);
        // Bob's read mark makes the status icon on alice's Yes row visible.
        await(() -> row(list, "Yes").findViewById(R.id.ivStatus).getVisibility() == View.VISIBLE);
        bob.sendTypingIndication(atBob, false);
        MessageInfo answer = bob.sendMessage("Good", atBob);
        await(() -> row(list, "Good") != null && screen.findViewById(R.id.tvTyping).getVisibility() == View.GONE);
        // The answer, tracked on bob's side, reaches status 4 while alice's chat is open.
        await(() -> answer.getStatus() == 4);
        // The screen holds the same session that alice's connector returns for bob.
        assertEquals(chat, screen.getSessionInfo());
    }

    /**
     * Gives null for any visibility other than VISIBLE, so callers test presence and content in
     * one comparison. The id must belong to a TextView.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void groupChatNamesTheSenderAndPreviewsALink() throws Exception {
        // Port 0 lets the JDK pick a free port on loopback, and backlog 0 means the system
        // default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page carries a title and an og:description meta tag. The test expects these as the
        // link preview's title and description.
        byte[] page = "<html><head><title>Agenda</title><meta property=\"og:description\" content=\"Monday at ten\"></head></html>"
                .getBytes(StandardCharsets.UTF_8);
        web.createContext("/agenda", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The exact length is sent before the body is written, and close ends the exchange.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            // bob's group with alice and carol, where he posts a link; alice opens it from the Sessions tab
            SessionInfo team = bob.createSession(new ArrayList<>(List.of(bob.getContact("alice"), bob.getContact("carol"))), "Team", 1);
            // The link uses the port the web server actually bound, so the preview fetch reaches
            // it.
            String link = "agenda: http://127.0.0.1:" + web.getAddress().getPort() + "/agenda";
            bob.sendMessage(link, team);
            RingotelChatActivity screen = openChat("Team");
            RecyclerView list = screen.findViewById(R.id.rvChat);
            // The message row appears before its preview, so the wait also requires a visible
            // tvLinkTitle.
            await(() -> row(list, link) != null && text(row(list, link), R.id.tvLinkTitle) != null);
            View row = row(list, link);
            assertEquals("Bob", text(row, R.id.tvSender));
            assertEquals("Agenda", text(row, R.id.tvLinkTitle));
            assertEquals("Monday at ten", text(row, R.id.tvLinkDescription));
            // a group's name opens no profile; its call button asks the starter for a call
            screen.findViewById(R.id.tvUserName).performClick();
            // Tapping a group's name leaves the chat open.
            assertFalse(screen.isFinishing());
            // The call button sets result ACTION_MAKE_AUDIO_CALL with the group's sessionId and
            // finishes the activity.
            screen.findViewById(R.id.ivAudioCall).performClick();
            assertEquals(RingotelChatActivity.ACTION_MAKE_AUDIO_CALL, shadowOf(screen).getResultCode());
            assertEquals(team.getSessionId(), shadowOf(screen).getResultIntent().getStringExtra("sessionId"));
            assertTrue(screen.isFinishing());
        } finally {
            // Inside finally, so a failed assertion still stops the web server. stop(0) does not
            // wait for exchanges.
            web.stop(0);
        }
    }

    @Test
    public void fileAttachedAndAFileReceived() throws Exception {
        RingotelChatActivity screen = openChat("Bob");
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo chat = me.getSession(me.getContact("bob"));
        RecyclerView list = screen.findViewById(R.id.rvChat);

        // the picked file goes to bob
        File notes = folder.newFile("notes.txt");
        // The attach button starts ACTION_GET_CONTENT for a result, and receiveResult returns this
        // file's URI as if it had been picked.
        Files.write(notes.toPath(), "agenda".getBytes());
        screen.findViewById(R.id.ivAttach).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // Bob's session sees the upload with alice's id in front of the file name:
        // alice-notes.txt.
        await(() -> "alice-notes.txt".equals(atBob.getLastMessage().getContent()));

        // bob's file: its row names it, a tap loads it, the next tap opens it
        File plan = folder.newFile("plan.txt");
        // Bob sends plan.txt, and alice's chat lists it as a row reading File: plan.txt.
        Files.write(plan.toPath(), "step one".getBytes());
        bob.sendFile(plan, atBob, 2);
        await(() -> row(list, "File: plan.txt") != null);
        // Looks up alice's copy of bob's last message by its id in her chat, and casts it to
        // FileInfo to follow its loading.
        FileInfo received = (FileInfo) me.getMessageInfo(atBob.getLastMessage().getId(), chat.getSessionId());
        assertEquals("bob-plan.txt", received.getContent());
        // The first tap loads the file, and the test waits for isLoaded before reading the local
        // copy at FileLocation.
        row(list, "File: plan.txt").performClick();
        await(received::isLoaded);
        assertEquals("step one", new String(Files.readAllBytes(FileLocation.getFile(received).toPath())));
        // Once loaded, a second tap starts an ACTION_VIEW activity instead of loading again.
        row(list, "File: plan.txt").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        // the name of a one-to-one chat asks for the contact's profile
        screen.findViewById(R.id.tvUserName).performClick();
        // In a one-to-one chat the name sets result ACTION_CLOSE_CHAT_AND_CREATE_EDITOR with the
        // contact's id, bob.
        assertEquals(RingotelChatActivity.ACTION_CLOSE_CHAT_AND_CREATE_EDITOR, shadowOf(screen).getResultCode());
        assertEquals("bob", shadowOf(screen).getResultIntent().getStringExtra("contactId"));
    }
}
