package smile.ringotel.it.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.getselected.GetSelContactsAdapter;
import smile.server.Server;

/** J21: text and files shared from another app reach the chats picked on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private SessionInfo atBob;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server, bob);
    }

    /** Shares into bob's chat: picks his row and presses OK; the screen closes. */
    private static void shareWithBob(Intent intent) throws Exception {
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity screen = controller.get();
        await(() -> screen.findViewById(R.id.recyclerview) != null);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        GetSelContactsAdapter adapter = (GetSelContactsAdapter) list.getAdapter();
        assertEquals("[Bob]", adapter.getValues().toString());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();
        Toolbar toolbar = screen.findViewById(R.id.toolbarShare);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        controller.pause().stop().destroy();
    }

    private boolean last(String content) {
        MessageInfo last = atBob.getLastMessage();
        return last != null && content.equals(last.getContent());
    }

    @Test
    public void textAndFileSharedIntoAChat() throws Exception {
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at ten"));
        await(() -> last("See you at ten"));

        File picture = folder.newFile("picture.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3, 4});
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        await(() -> last("alice-picture.png"));
    }

    @Test
    public void theAppsOwnFilesAreNotShared() throws Exception {
        File secret = new File(ClientSingleton.getApplicationContext().getApplicationInfo().dataDir, "secret.txt");
        Files.write(secret.toPath(), "password".getBytes());
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "agenda".getBytes());
        shareWithBob(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        await(() -> last("alice-notes.txt"));
        synchronized (atBob.getMessages()) {
            assertEquals(1, atBob.getMessages().stream().filter(m -> m.getType() == 2).count());
        }
    }
}
