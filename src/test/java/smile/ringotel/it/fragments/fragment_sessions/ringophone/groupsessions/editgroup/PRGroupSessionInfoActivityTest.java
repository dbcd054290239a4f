/*
 * UI tests for the group chat info screen, run as alice while bob runs as a second client on the
 * same local server. The helpers walk the app's own path: `chat` taps the group's row on the
 * `Sessions` tab, `info` taps the chat's title, and `pick` runs the contact picker and hands its
 * result back by hand. `save` taps the action button and waits for the screen to finish. Every
 * controller built is added to `opened`, and `stop` destroys them in that order. Changes are
 * checked on the screen, in bob's connector and in the server's stored sessions.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/** The group chat info screen, opened by the title of the group's chat on the Sessions tab, renames the group (its row on the Sessions tab too) and adds and removes members; bob sees each change. */
@RunWith(RobolectricTestRunner.class)
public class PRGroupSessionInfoActivityTest {

    /**
     * Gives bob's client a folder of its own.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ClientConnector me;
    /**
     * Each controller built in a test, starting with `main`; all of them are destroyed after each
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        // Bob signs in first, as the other client, so he can greet groups and report what he sees.
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
        // Alice's connector is read after sign-in, from the singleton the app uses.
        me = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        // Destroys every controller in the order it was built, main screen first.
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private static void idle() {
        // Runs only the tasks that are already due on the main looper; unlike `idleFor`, it does
        // not move time ahead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pending main-thread work runs first so that adapter changes land. Measure and layout then
     * create child views and holders, and the same list is returned for chaining.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Bob greets the group, which brings its row to the Sessions tab. */
    private void greet(SessionInfo group) throws Exception {
        // Bob's connector must know the group before he can post to it.
        await(() -> bob.getSessionInfo(group.getSessionId()) != null);
        bob.sendMessage("Hi", bob.getSessionInfo(group.getSessionId()));
    }

    /** The group's chat, opened by its row on the Sessions tab. */
    private RingotelChatActivity chat(SessionInfo group) {
        RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        // The rows are laid out again on each poll; the row only appears once bob's greeting has
        // brought the group to the tab.
        await(() -> row(laidOut(sessions), group.getName()) != null);
        // The row is looked up again because `row` scans only the children that exist now.
        row(sessions, group.getName()).performClick();
        Intent chat = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<RingotelChatActivity> chatController = Robolectric.buildActivity(RingotelChatActivity.class, chat).setup();
        opened.add(chatController);
        return chatController.get();
    }

    private PRGroupSessionInfoActivity open(SessionInfo group) {
        return info(chat(group));
    }

    /** The info screen that the chat's title opens. */
    private PRGroupSessionInfoActivity info(RingotelChatActivity chat) {
        // The chat's title opens the info screen for the chat's session.
        chat.findViewById(R.id.tvUserName).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(chat.getSessionInfo().getSessionId(), intent.getStringExtra("sessionId"));
        ActivityController<PRGroupSessionInfoActivity> controller = Robolectric.buildActivity(PRGroupSessionInfoActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Matches the exact `tvUserName` text of laid-out children only, and returns null when none
     * matches.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** "Add members", then the named contacts' rows toggled in the picker, then its done button. */
    private void pick(PRGroupSessionInfoActivity screen, String... toggled) throws Exception {
        // Action 0 is the "Add members" row.
        pick(screen, 0, toggled);
    }

    /** Row 0 picks members, row 1 administrators. */
    private void pick(PRGroupSessionInfoActivity screen, int action, String... toggled) throws Exception {
        RecyclerView members = laidOut(screen.findViewById(R.id.group_member_info));
        // Positions 0 and 1 of the members list are the two action rows.
        members.findViewHolderForAdapterPosition(action).itemView.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<PRAddContactActivity> picker = Robolectric.buildActivity(PRAddContactActivity.class, pick).setup();
        opened.add(picker);
        // its list comes with a fragment added once the contacts are filtered off the main thread
        await(() -> picker.get().findViewById(R.id.recyclerview) != null);
        RecyclerView list = picker.get().findViewById(R.id.recyclerview);
        // The picker needs at least two rows. Each position is then read through
        // `findViewHolderForAdapterPosition`, which finds a holder only for rows laid out in the
        // 1000 by 2000 area.
        await(() -> list.getAdapter() != null && laidOut(list).getAdapter().getItemCount() >= 2);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ViewHolder row = (ViewHolder) list.findViewHolderForAdapterPosition(i);
            // Each row's `mItem` is compared by its string form against the given names, e.g.
            // "Carol". Tapping a contact already picked removes her, as the second pick in the
            // first test shows.
            if (List.of(toggled).contains(String.valueOf(row.mItem))) {
                row.itemView.findViewById(R.id.card_view).performClick();
            }
        }
        picker.get().findViewById(R.id.tvAction).performClick();
        // The picker's result is handed to the info screen by hand, and the looper then runs so
        // the screen applies it.
        shadowOf(screen).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        idle();
    }

    /**
     * The parties' user IDs, e.g. ["alice", "bob"].
     */
    private static List<String> ids(SessionInfo session) {
        List<String> ids = new ArrayList<>();
        session.getParties().forEach(c -> ids.add(c.getUserID()));
        return ids;
    }

    private static void save(PRGroupSessionInfoActivity screen) {
        // Saving posts its work, so the looper is moved ahead 100 ms per poll until the screen
        // finishes.
        screen.findViewById(R.id.tvAction).performClick();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }

    /**
     * Wraps `InterruptedException` in an `AssertionError`, so that helpers and lambdas without a
     * throws clause can wait.
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        try {
            MobileApplicationTest.await(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void renamedWithAMemberAddedThenOneRemoved() throws Exception {
        SessionInfo group = me.createSession(new ArrayList<>(List.of(me.getContact("bob"))), "Team", 1);
        greet(group);

        RingotelChatActivity chat = chat(group);
        PRGroupSessionInfoActivity screen = info(chat);
        assertEquals("Team", ((EditText) screen.findViewById(R.id.etGroupName)).getText().toString());
        // With alice and bob as members, the list holds 4 rows: two action rows and two members.
        // The next assertion uses the same count as `getItems().size() + 2`.
        assertEquals(4, laidOut(screen.findViewById(R.id.group_member_info)).getAdapter().getItemCount());
        pick(screen, "Carol");
        // With Carol added there are 3 members, so 3 + 2 gives 5 rows.
        assertEquals(5, screen.getItems().size() + 2);
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Crew");
        save(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Bob's copy must show both the new name and carol before the test goes on.
        await(() -> "Crew".equals(bob.getSessionInfo(group.getSessionId()).getName())
                && ids(bob.getSessionInfo(group.getSessionId())).contains("carol"));
        // the group's row on the Sessions tab shows the new name
        RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        await(() -> row(laidOut(sessions), "Crew") != null && row(sessions, "Team") == null);

        // The info screen is opened again from the same chat; tapping Carol again removes her.
        PRGroupSessionInfoActivity again = info(chat);
        pick(again, "Carol");
        save(again);
        await(() -> !ids(bob.getSessionInfo(group.getSessionId())).contains("carol"));
        // Alice, who made the change, stays a member.
        assertTrue(ids(bob.getSessionInfo(group.getSessionId())).contains("alice"));
    }

    @Test
    public void aMemberMayNotRenameAndBackDropsTheEdits() throws Exception {
        // Bob makes this group, so alice joins only as a member.
        SessionInfo atBob = bob.createSession(new ArrayList<>(List.of(bob.getContact("alice"))), "Bob's", 1);
        greet(atBob);
        await(() -> me.getSessionInfo(atBob.getSessionId()) != null);
        SessionInfo group = me.getSessionInfo(atBob.getSessionId());
        // For alice in bob's group the status reads 0; after bob is made an administrator in
        // `administratorsPicked`, his status reads 1.
        assertEquals(0, group.getStatus());

        PRGroupSessionInfoActivity screen = open(group);
        assertFalse(screen.findViewById(R.id.etGroupName).isEnabled());
        assertTrue(screen.findViewById(R.id.tvAction).getVisibility() != View.VISIBLE);

        // members picked, then back: the session keeps its parties
        pick(screen, "Carol");
        // The home button leaves without saving.
        screen.findViewById(R.id.ivHome).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(ids(group).contains("carol"));
        // No change is expected to arrive, so there is nothing to poll for; the pause gives any
        // stray update time to reach bob before the negative check.
        Thread.sleep(300);
        assertFalse(ids(bob.getSessionInfo(group.getSessionId())).contains("carol"));
    }

    @Test
    public void administratorsPicked() throws Exception {
        SessionInfo group = me.createSession(new ArrayList<>(List.of(me.getContact("bob"), me.getContact("carol"))), "Team", 1);
        greet(group);
        PRGroupSessionInfoActivity screen = open(group);
        // Action 1 opens the administrators picker, where Bob is picked.
        pick(screen, 1, "Bob");
        // Alice, the creator, is listed first.
        assertEquals(List.of("alice", "bob"), screen.getAdmins());
        save(screen);
        await(() -> bob.getSessionInfo(group.getSessionId()).getAdmins().contains("bob"));
        assertEquals(1, bob.getSessionInfo(group.getSessionId()).getStatus());
    }

    @Test
    public void channelDescriptionEdited() throws Exception {
        // A public channel with bob as a party, made with the description "Old news".
        SessionInfo channel = me.createPublic("News", new ArrayList<>(List.of(me.getContact("bob"))), "Old news", null);
        await(() -> bob.getSessionInfo(channel.getSessionId()) != null);
        // opened as the app's callers open it: the screen's intent with the session's id
        ActivityController<PRGroupSessionInfoActivity> controller = Robolectric.buildActivity(PRGroupSessionInfoActivity.class,
                new Intent(main.get(), PRGroupSessionInfoActivity.class).putExtra("sessionId", channel.getSessionId())).setup();
        opened.add(controller);
        PRGroupSessionInfoActivity screen = controller.get();
        EditText description = screen.findViewById(R.id.etDescription);
        assertEquals("Old news", description.getText().toString());
        // The description field is enabled here, for alice as the channel's creator.
        assertTrue(description.isEnabled());
        description.setText("Fresh news");
        save(screen);
        // The server's stored `description` property is checked first, then bob's copy.
        await(() -> "Fresh news".equals(server.chats.sessions.get(channel.getSessionId()).properties.get("description")));
        await(() -> "Fresh news".equals(bob.getSessionInfo(channel.getSessionId()).getDescription()));
    }
}
