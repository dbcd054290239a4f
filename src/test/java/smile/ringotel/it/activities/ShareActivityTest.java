/*
 * Drives ShareActivity under Robolectric against a local Server, where alice is signed in through
 * the Application and bob on a connector of his own. Setup has bob create a group "Team" with
 * alice and carol and send into it, so alice's app holds the group before any share. Each test
 * opens the screen with an ACTION_SEND intent and reads and taps its rows through helpers that lay
 * the RecyclerView out first. It presses OK on the toolbar, then waits for the shared content to
 * become the last message of bob's chat with alice.
 */
package smile.ringotel.it.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/**
 * Text and files shared from another app reach the chats picked on the share screen, which
 * lists the group chats, then the users; its field narrows them, and the chat shared from is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * Holds bob's connector data, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    /**
     * Bob's own connector; stop signs it out before the server closes.
     */
    private ClientConnector bob;
    /**
     * Bob's view of his chat with alice; shares to Bob land here, which is how the tests see
     * delivery.
     */
    private SessionInfo atBob;
    /**
     * The group as bob created it; its session id goes into intents to name the chat shared from.
     */
    private SessionInfo team;

    @Before
    public void signIn() throws Exception {
        // Users come in login, password, name triples; the first, alice, is the one signed in to
        // the Application.
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        // bob's group with alice and carol, which his greeting brings to alice
        team = bob.createSession(new ArrayList<>(List.of(bob.getContact("alice"), bob.getContact("carol"))), "Team", 1);
        bob.sendMessage("Hi", team);
        // Waits until alice's connector knows the group, so the share screen can list it.
        await(() -> ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(team.getSessionId()) != null);
    }

    @After
    public void stop() throws Exception {
        // Signs bob out, then disconnects the Application and closes the server.
        MobileApplicationTest.stop(server, bob);
    }

    /** The share screen that another app's intent opens. */
    private static ActivityController<ShareActivity> open(Intent intent) throws Exception {
        // setup runs create, start and resume; the wait then covers the list view being found.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        await(() -> controller.get().findViewById(R.id.recyclerview) != null);
        return controller;
    }

    private static RecyclerView list(ActivityController<ShareActivity> controller) {
        RecyclerView list = controller.get().findViewById(R.id.recyclerview);
        // A RecyclerView makes no child rows until it is measured and laid out; the 1000 by 2000
        // bounds give room for the few rows these tests make, so getChildCount matches the list.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The rows' names, each followed by a check mark when checked. */
    private static List<String> rows(ActivityController<ShareActivity> controller) {
        RecyclerView list = list(controller);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable check = ((ImageView) row.findViewById(R.id.cbSelectItem)).getDrawable();
            // Only a BitmapDrawable with a bitmap counts as checked; any other drawable, or none,
            // reads as unchecked.
            boolean checked = check instanceof BitmapDrawable && ((BitmapDrawable) check).getBitmap() != null;
            rows.add(((TextView) row.findViewById(R.id.tvUserName)).getText() + (checked ? " ✓" : ""));
        }
        return rows;
    }

    private static void tap(ActivityController<ShareActivity> controller, String name) {
        RecyclerView list = list(controller);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString())) {
                // The click goes to the row's card_view rather than to the row itself.
                list.getChildAt(i).findViewById(R.id.card_view).performClick();
                return;
            }
        }
        // A missing name fails with the rows as they stood, so the message shows what the list
        // held.
        throw new AssertionError(name + " not in " + rows(controller));
    }

    /** Presses OK; the screen closes. */
    private static void ok(ActivityController<ShareActivity> controller) throws Exception {
        ShareActivity screen = controller.get();
        Toolbar toolbar = screen.findViewById(R.id.toolbarShare);
        // performIdentifierAction returns true only if the menu handled the OK item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0));
        await(() -> {
            // Each check moves the main looper 100 ms on, so the screen's delayed posts run before
            // isFinishing is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        // The controller is wound down here so no share screen stays alive into the next step.
        controller.pause().stop().destroy();
    }

    /** Shares into bob's chat: picks his row and presses OK. */
    private static void shareWithBob(Intent intent) throws Exception {
        ActivityController<ShareActivity> controller = open(intent);
        tap(controller, "Bob");
        ok(controller);
    }

    private boolean last(String content) {
        MessageInfo last = atBob.getLastMessage();
        // Only bob's newest message is compared, so a wait ends just once the latest share has
        // arrived.
        return last != null && content.equals(last.getContent());
    }

    @Test
    public void textAndFileSharedIntoAChat() throws Exception {
        ActivityController<ShareActivity> controller = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at ten"));
        // Group chats come before users, and alice herself is not listed.
        assertEquals(List.of("Team", "Bob", "Carol"), rows(controller));
        tap(controller, "Team");
        tap(controller, "Carol");
        assertEquals(List.of("Team ✓", "Bob", "Carol ✓"), rows(controller));
        tap(controller, "Team");
        tap(controller, "Carol");
        tap(controller, "Bob");
        // Tapping a checked row again unchecks it, so after these three taps only Bob is checked.
        assertEquals(List.of("Team", "Bob ✓", "Carol"), rows(controller));
        EditText search = controller.get().findViewById(R.id.etSearch);
        // The filter ignores case: "CAR" matches Carol, and clearing it brings every row back with
        // Bob still checked.
        search.setText("CAR");
        assertEquals(List.of("Carol"), rows(controller));
        search.setText("");
        assertEquals(List.of("Team", "Bob ✓", "Carol"), rows(controller));
        ok(controller);
        await(() -> last("See you at ten"));
        // The group was unchecked when OK was pressed, so its last message is still bob's
        // greeting.
        assertEquals("Hi", team.getLastMessage().getContent());

        // shared from the group's chat: the group is left out
        File picture = folder.newFile("picture.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        // The sessionId extra names the chat shared from; that group drops out of the list.
        controller = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
                .putExtra("sessionId", team.getSessionId()));
        assertEquals(List.of("Bob", "Carol"), rows(controller));
        tap(controller, "Bob");
        ok(controller);
        // The shared file shows in bob's chat under the name alice-picture.png.
        await(() -> last("alice-picture.png"));
    }

    @Test
    public void aCallRecordLoadedFirstReachesTheChatPicked() throws Exception {
        // a message of the group's chat names a call's recording, kept on the server
        File record = folder.newFile("call.wav");
        Files.write(record.toPath(), new byte[]{5, 6, 7, 8});
        // Bob puts the recording on the server under records/ before sending the message that
        // names it.
        bob.sendFile("records/call.wav", record);
        MessageInfo note = bob.sendMessage("{\"file\":\"call.wav\"}", team);
        // Waits until alice's connector holds the message, as the intent refers to it by id and
        // session.
        await(() -> ClientSingleton.getClassSingleton().getClientConnector().getMessageInfo(note.getId(), team.getSessionId()) != null);
        ActivityController<ShareActivity> controller = open(new Intent(Intent.ACTION_SEND).setType("audio/wav")
                .putExtra("sessionId", team.getSessionId()).putExtra("messageId", note.getId()));
        tap(controller, "Bob");
        ShareActivity screen = controller.get();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbarShare)).getMenu().performIdentifierAction(R.id.action_ok, 0));

        // the screen closes while the record loads; its wait dialog goes with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The screen finishes within 200 ms of looper time, and the file is still awaited after
        // the screen is destroyed.
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // No ProgressDialog is left showing once the activity is gone.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        await(() -> last("alice-call.wav"));
    }

    @Test
    public void theAppsOwnFilesAreNotShared() throws Exception {
        // A file inside the app's own data directory, offered as if from another app.
        File secret = new File(ClientSingleton.getApplicationContext().getApplicationInfo().dataDir, "secret.txt");
        Files.write(secret.toPath(), "password".getBytes());
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "agenda".getBytes());
        // A file from outside the data directory, shared the same way; the wait below sees it
        // arrive.
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        await(() -> last("alice-notes.txt"));
        // Counted under the list's own lock, as messages may still arrive from other threads.
        synchronized (atBob.getMessages()) {
            // Only one type 2 message is in the chat, and the notes file accounts for it, so the
            // data-directory file was not sent.
            assertEquals(1, atBob.getMessages().stream().filter(m -> m.getType() == 2).count());
        }
    }
}
