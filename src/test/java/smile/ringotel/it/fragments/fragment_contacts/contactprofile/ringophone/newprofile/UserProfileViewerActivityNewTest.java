/*
 * One Robolectric test: a second user with a name and a Mobile detail signs in as a separate
 * client, and the first user's MainActivity taps that user's row with tapContact to open
 * UserProfileViewerActivityNew. texts() reads the screen's root layout to check the server's data.
 * The other client then changes its state, and the test idles the main looper until the new status
 * text appears.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;
import smile.server.Server;
import smile.server.User;

/** A team member's profile, opened from the Contacts tab, shows the server's data, and the member's new status once he sets it. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileViewerActivityNewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        User user = server.addUser("bob", "hunter2");
        user.profile.put("name", "Bob");
        // The one detail is expected on screen as its label and value joined, as "Mobile:
        // +15550123".
        user.profile.put("details", Map.of("Mobile", "+15550123"));
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        // main is set only inside the test, so the test has to start it before teardown runs.
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob);
    }

    /**
     * Reads only the direct TextView children of the layout; views nested deeper are not searched.
     */
    private static List<String> texts(ViewGroup layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void showsTheServersDataAndTheNewStatus() throws Exception {
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        Intent profile = RingoContactProfileViewerActivityTest.tapContact(main.get(), "Bob");
        ActivityController<UserProfileViewerActivityNew> controller = Robolectric.buildActivity(UserProfileViewerActivityNew.class, profile).setup();
        // The screen's root layout is the first child of the content view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(texts(layout).toString(), texts(layout).containsAll(List.of("Bob", "Mobile: +15550123")));

        // The change comes from the other client, so it has to travel through the server before
        // the screen can show it.
        bob.setState(2, "In a meeting");
        await(() -> {
            // Runs the tasks queued on the main looper so the status update is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            return texts(layout).contains("In a meeting");
        });
        controller.pause().stop().destroy();
    }
}
