/*
 * Robolectric test of the new-contact-group screen against an in-process server with three users.
 * It opens the screen from the Contacts tab overlay, checks the extras each picker request
 * carries, runs the picker itself, and feeds its result back with receiveResult, because
 * Robolectric does not return it on its own. It then checks a missing name, a failure the server
 * reports through an overridden command, and a successful create. A second tap is made after
 * success so the single group on the server shows no duplicate was made. build() records every
 * controller so teardown destroys them all.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.util.MyParsel;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.server.Command;
import smile.server.Server;

/**
 * A contact group made on the screen that the Contacts tab's new-group button opens, from the
 * members chosen in its picker and a name, kept by the server; without a name nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PRNewContactsGroupActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;
    /**
     * Every controller started, including main, so stop() can destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
    }

    @After
    public void stop() throws Exception {
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Lays the list out at 480 by 2000 so rows bind, then reads each bound row's name. Rows that
     * fall past that height are not bound and are not read.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString());
        }
        return names;
    }

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly, wherever in
     * the window it is attached.
     */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (!(view instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void groupOfThePickedMembersMadeOnTheServer() throws Exception {
        // the Contacts tab's button, then its overlay's new-group button
        MainActivity home = main.get();
        MainActivityTest.openTab(home, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        home.findViewById(R.id.fabMain).performClick();
        home.getContactsLayout().getView().findViewById(R.id.ivCreateGroupSession).performClick();
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(PRNewContactsGroupActivity.class.getName(), start.getComponent().getClassName());
        PRNewContactsGroupActivity activity = build(PRNewContactsGroupActivity.class, start);
        // Idles so the list's first rows are bound before they are read.
        ShadowLooper.idleMainLooper();
        // Before anything is picked, the only row is the add-members row with its label.
        assertEquals(List.of(activity.getString(R.string.group_add_members)), names(activity.getRecyclerView()));

        // the add button asks the picker for the user's own contacts, with the user preset
        activity.findViewById(R.id.ivFavorite).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), request.getComponent().getClassName());
        // The add button presets the picker's parties with just the signed-in user and sets
        // WITHOUT_USERS_KEY.
        assertEquals(List.of("alice"), ((MyParsel) request.getSerializableExtra("parties")).getList());
        assertTrue(request.getBooleanExtra(PRAddContactActivity.WITHOUT_USERS_KEY, false));

        // the members row asks for users and contacts: carol and bob are picked
        activity.getRecyclerView().getChildAt(0).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), request.getComponent().getClassName());
        // The members row sets WITHOUT_SLOT_KEY instead.
        assertTrue(request.getBooleanExtra(PRAddContactActivity.WITHOUT_SLOT_KEY, false));
        PRAddContactActivity picker = build(PRAddContactActivity.class, request);
        // The picker's list view may not exist right after setup, so the test waits for it first.
        await(() -> picker.findViewById(R.id.recyclerview) != null);
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        await(() -> {
            ShadowLooper.idleMainLooper();
            return names(list).containsAll(List.of("Bob", "Carol"));
        });
        // Picks Carol, then Bob, looking up each index again, because a selection can change which
        // rows are bound.
        for (String name : List.of("Carol", "Bob")) {
            list.getChildAt(names(list).indexOf(name)).findViewById(R.id.card_view).performClick();
        }
        picker.findViewById(R.id.tvAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passes the picker's result intent into the group screen for the same request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Row 0 is still the add-members row, so the two members sit at rows 1 and 2; their order
        // is compared as a set.
        List<String> members = names(activity.getRecyclerView()).subList(1, 3);
        assertEquals(java.util.Set.of("Carol", "Bob"), new java.util.HashSet<>(members));

        // the members row asks the picker again, with the members chosen so far
        activity.getRecyclerView().getChildAt(0).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The preset parties are the shown member names, lower-cased and in list order; for
        // example "Carol", "Bob" becomes "carol", "bob".
        assertEquals(members.stream().map(n -> n.toLowerCase()).collect(Collectors.toList()), ((MyParsel) request.getSerializableExtra("parties")).getList());

        // no name: nothing is sent
        activity.findViewById(R.id.tvAction).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.group_warning1), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // A missing name means no group reaches the server, and the screen stays open.
        assertTrue(server.groups.isEmpty());

        ((EditText) activity.findViewById(R.id.etGroupName)).setText("Friends");
        // the server fails it: its message shows and the screen stays for another try
        Command create = server.commands.put("createContactList", (connection, params) -> {
            throw new Exception("Try again later");
        });
        activity.findViewById(R.id.tvAction).performClick();
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The whole decor view is searched so the server's message is found wherever the
            // screen shows it.
            return shows(activity.getWindow().getDecorView(), "Try again later");
        });
        // A longer idle shows the screen is still open after the message, not just at the moment
        // it appears.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        // Puts the real handler back so the next tap can succeed.
        server.commands.put("createContactList", create);

        activity.findViewById(R.id.tvAction).performClick();
        await(() -> !server.groups.isEmpty());
        // a second tap, once the answer is in and while the screen closes, makes no second group
        Thread.sleep(100);
        // A second tap after the server has answered.
        activity.findViewById(R.id.tvAction).performClick();
        Map group = server.groups.get(0);
        assertEquals("Friends", group.get("name"));
        // Members are stored lower-cased in the same order the picker was preset with, and the
        // signed-in user is the owner.
        assertEquals(members.stream().map(n -> n.toLowerCase()).collect(Collectors.toList()), group.get("members"));
        assertEquals("alice", group.get("owner"));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        // Success closes the screen with RESULT_OK, and the server holds exactly one group despite
        // the second tap.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, server.groups.size());
    }
}
