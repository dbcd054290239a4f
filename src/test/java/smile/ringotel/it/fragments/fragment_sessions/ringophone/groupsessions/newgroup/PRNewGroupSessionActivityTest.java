/*
 * Drives the group-chat and public-channel creation screens under Robolectric against a local
 * Server with three users. A second client, signed in as bob, checks what reaches the members.
 * Each test reaches its creation screen through the main screen's floating button and overlay
 * (overlay) and builds every screen through build, so that stop can tear all of them down. Members
 * are added by pick, which launches the contact picker, checks rows by name and feeds the picker's
 * result back by hand. After the screen is submitted, made reads the new session id from the
 * OPEN_SESSION broadcast, and the results are checked on bob's connector and in the server's
 * session map.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.client.Constants;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.server.Server;

/**
 * A group chat and a public channel, made on the screens that the Sessions tab's button and its
 * overlay's group and channel buttons open, with members picked in the contact picker, reach the members.
 */
@RunWith(RobolectricTestRunner.class)
public class PRNewGroupSessionActivityTest {

    /**
     * Supplies the fresh directory that bob's second client is given; the JUnit rule deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ActivityController<MainActivity> main;
    /**
     * Holds every controller this test builds, the main screen first, so stop can pause, stop and
     * destroy each in the order it was opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        // channels are one of the account's permissions
        server.addUser("alice", "secret").permissions.add("channels");
        server.users.get("alice").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        // bob signs in on his own connector, separate from the app's client, so the tests can read
        // sessions as bob receives them.
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
    }

    @After
    public void stop() throws Exception {
        // Runs in insertion order: the main screen is torn down first, then the creation screens
        // and pickers built after it.
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private static void idle() {
        // Runs every task queued on the main looper now, so work the screens posted takes effect
        // before the next assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; recording the
        // controller lets stop tear it down even when an assertion fails midway.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The screen that the Sessions tab's button, then that button of its overlay, opens. */
    private Intent overlay(int button) {
        MainActivity home = main.get();
        // The first click shows the overlay on the sessions fragment, and the button is looked up
        // in that fragment's view; Robolectric only records the started intent, which is returned
        // for the caller to build.
        home.findViewById(R.id.fabMain).performClick();
        home.getSessionLayout().getView().findViewById(button).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView has no child views until it is measured and laid out, so
        // findViewHolderForAdapterPosition and getChildAt would return null; idling first lets
        // pending adapter changes run before the pass.
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** "Add members" (row 0) or "Administrators" (row 1), then the named contacts' rows checked in the picker, then its done button. */
    private void pick(Activity screen, int row, String... names) throws Exception {
        RecyclerView members = laidOut(screen.findViewById(R.id.group_member_info));
        members.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The picker is started for a result; this recorded intent is used both to build the
        // picker and, at the end, to route its result back with receiveResult.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), pick.getComponent().getClassName());
        PRAddContactActivity picker = build(PRAddContactActivity.class, pick);
        // its list comes with a fragment added once the contacts are filtered off the main thread
        await(() -> {
            idle();
            return picker.getSupportFragmentManager().findFragmentByTag("addToChatFragment") != null;
        });
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        // Waits for at least one adapter row per name; only rows laid out as children of the list
        // are examined below.
        await(() -> laidOut(list).getAdapter().getItemCount() >= names.length);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row is clicked when its tvUserName text equals one of the given names exactly, so
            // "Bob" and "Carol" each check one row.
            if (List.of(names).contains(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString())) {
                list.getChildAt(i).findViewById(R.id.card_view).performClick();
            }
        }
        picker.findViewById(R.id.tvAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass results between activities built separately, so the picker's
        // RESULT_OK and result intent are handed to the creation screen by hand.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    /** The session the screen made, once the main screen is told to open it. */
    private static String made() throws InterruptedException {
        // The await polls until an OPEN_SESSION broadcast has been recorded; only the first
        // broadcast's sessionId is returned.
        await(() -> !MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).isEmpty());
        return MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).get(0).getStringExtra("sessionId");
    }

    private static void closes(Activity screen) throws InterruptedException {
        await(() -> {
            // Each poll advances the main looper's clock by 100 ms, so delayed posts such as the
            // screen's finish get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }

    @Test
    public void groupChatMadeWithPickedMembers() throws Exception {
        Intent start = overlay(R.id.ivCreateGroupSession);
        assertEquals(PRNewGroupSessionActivity.class.getName(), start.getComponent().getClassName());
        PRNewGroupSessionActivity screen = build(PRNewGroupSessionActivity.class, start);
        RecyclerView members = screen.findViewById(R.id.group_member_info);
        idle();
        // Two rows before any pick: the Add members and Administrators entries; picking Bob and
        // Carol adds one row each, giving 4.
        assertEquals(2, members.getAdapter().getItemCount());
        pick(screen, 0, "Bob", "Carol");
        assertEquals(4, members.getAdapter().getItemCount());

        // named and made: the chat opens, and bob has the group with its name and admin
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Team");
        screen.findViewById(R.id.tvAction).performClick();
        String id = made();
        // a second tap, once the answer is in and while the screen closes, makes no second chat
        Thread.sleep(100);
        screen.findViewById(R.id.tvAction).performClick();
        // Polls until bob holds the session under the name Team, not merely any session with this
        // id.
        await(() -> bob.getSessionInfo(id) != null && "Team".equals(bob.getSessionInfo(id).getName()));
        SessionInfo atBob = bob.getSessionInfo(id);
        List<String> parties = new ArrayList<>();
        for (ContactInfo party : atBob.getParties()) {
            parties.add(party.getUserID());
        }
        // bob sees the other parties
        assertTrue(parties.toString(), parties.containsAll(List.of("alice", "carol")));
        // alice is expected among the admins although she was never picked as one.
        await(() -> bob.getSessionInfo(id).getAdmins().contains("alice"));
        closes(screen);
        // Counts the server's sessions whose name property is Team across all sessions, not only
        // this id.
        assertEquals(1, server.chats.sessions.values().stream().filter(s -> "Team".equals(s.properties.get("name"))).count());
    }

    @Test
    public void publicChannelFromTheCreateScreen() throws Exception {
        // The public button opens an intermediate create screen; its llCreateSession row then
        // starts the channel form.
        Intent start = overlay(R.id.ivCreatePublicSession);
        assertEquals(PRCreateSessionActivity.class.getName(), start.getComponent().getClassName());
        PRCreateSessionActivity create = build(PRCreateSessionActivity.class, start);
        create.findViewById(R.id.llCreateSession).performClick();
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(PRNewPublicSessionActivity.class.getName(), next.getComponent().getClassName());

        PRNewPublicSessionActivity screen = build(PRNewPublicSessionActivity.class, next);
        // Row 0 adds bob as a member and row 1 then picks him as an administrator, which is why
        // the admins checked below are alice and bob.
        pick(screen, 0, "Bob");
        pick(screen, 1, "Bob");
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("News");
        ((EditText) screen.findViewById(R.id.etDescription)).setText("Company news");
        screen.findViewById(R.id.tvAction).performClick();
        String id = made();
        await(() -> bob.getSessionInfo(id) != null);
        SessionInfo channel = bob.getSessionInfo(id);
        assertEquals("News", channel.getName());
        assertEquals("Company news", channel.getDescription());
        assertEquals(2, channel.getDialogType());
        // bob, picked as an admin, is one with alice
        await(() -> bob.getSessionInfo(id).getAdmins().containsAll(List.of("alice", "bob")));
        closes(screen);
    }
}
