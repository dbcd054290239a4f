/*
 * Signs alice in against a local Server in which bob has profile details and both bob and carol
 * already have relation statuses, then drives the contact profile screen reached from the Contacts
 * tab. open taps the Sales group row, builds the group screen from the recorded intent, clicks the
 * holder whose user ID matches, and builds the profile from the intent that started. build keeps
 * every controller in opened so stop can destroy them all. click presses a profile button and
 * confirms the dialog when deleting. It then waits for the screen to finish, for the server's
 * relation to hold the expected status, and for the app's contact to show it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.holders.ViewContactHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.server.Server;
import smile.server.User;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;

/**
 * The itphone screens: the profile of a contact outside the user's list (bob, whom alice
 * blocked; carol, whom she invited), opened from the Contacts tab through their group's members,
 * with the server's data, and block, unblock and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileViewerActivityTest {

    private Server server;
    private ClientConnector connector;
    private ActivityController<MainActivity> main;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        User user = server.addUser("bob", "hunter2");
        user.profile.put("name", "Bob");
        // The test expects About to fill etAbout and Mobile to be the only detail row.
        user.profile.put("details", Map.of("Mobile", "+15550123", "About", "On call today"));
        server.addUser("carol", "pw").profile.put("name", "Carol");
        server.addGroup("Sales", "bob", "carol");
        // Statuses set straight on alice's relations before sign-in, so the app receives them with
        // her contact data.
        server.users.get("alice").relation("bob").put("status", 3);
        server.users.get("alice").relation("carol").put("status", 2);
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
        // Read after sign-in, so this is the connector the running app uses.
        connector = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume; keeping the controller lets
        // stop destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** A member's profile: the Contacts tab's Sales row, then the member's row. */
    private ContactProfileViewerActivity open(String member) throws Exception {
        MainActivity activity = main.get();
        RingoContactProfileViewerActivityTest.contactRow(activity, R.id.tvLabel, "Sales").findViewById(R.id.llMenuImportContacts).performClick();
        ViewContactsActivity group = build(ViewContactsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        // The members list is taken as the second child of the content view's first child; a
        // layout change there breaks this cast.
        RecyclerView members = (RecyclerView) ((ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        members.measure(0, 0);
        members.layout(0, 0, 480, 2000);
        // Layout at a fixed size creates the holders, and idling the main looper runs any posted
        // binding before they are queried.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            ViewContactHolder holder = (ViewContactHolder) members.findViewHolderForAdapterPosition(i);
            // Every holder whose user ID matches is clicked. With no match nothing starts and the
            // assertion below fails on a null intent.
            if (member.equals(holder.mItem.getContactInfo().getUserID())) {
                holder.itemView.performClick();
            }
        }
        // The group screen starts the profile with startActivity, not for a result, so it is read
        // with getNextStartedActivity.
        Intent intent = shadowOf(group).getNextStartedActivity();
        assertEquals(ContactProfileViewerActivity.class.getName(), intent.getComponent().getClassName());
        return build(ContactProfileViewerActivity.class, intent);
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each detail row becomes "type: value", so an assertion can check the value without
            // depending on the type label.
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvType)).getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.tvValue)).getText());
        }
        return texts;
    }

    @Test
    public void contactsProfileShowsTheServersData() throws Exception {
        ContactProfileViewerActivity activity = open("bob");
        // Runs the UI updates posted while the contact loads, before the fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(connector.getContact("bob").getNumber(), ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString());
        assertEquals("On call today", ((TextView) activity.findViewById(R.id.etAbout)).getText().toString());
        List<String> rows = texts(activity.findViewById(R.id.detailList));
        // The row list is the failure message, and only the value is checked.
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).endsWith(": +15550123"));
    }

    /** That button of the member's profile; the profile closes, and the server and then the app hold the new status. */
    private void click(String member, int id, int status) throws Exception {
        ContactProfileViewerActivity viewer = open(member);
        viewer.findViewById(id).performClick();
        if (id == R.id.cvDelete) {
            // Delete first asks for confirmation; its positive button carries out the deletion.
            androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            appDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await(() -> {
            // Each poll advances the main looper by 50 ms, so delayed tasks that finish the screen
            // get to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return viewer.isFinishing();
        });
        // The relation map is fetched once and polled, so the check sees the status only if the
        // server updates this same map.
        Map relation = server.users.get("alice").relation(member);
        await(() -> Integer.valueOf(status).equals(relation.get("status")));
        // An expected status of 0 skips the app-side check, leaving only the server's relation to
        // prove the deletion.
        await(() -> status == 0 || connector.getContact(member).getStatus() == status);
    }

    @Test
    public void blockUnblockAndDeleteReachTheServer() throws Exception {
        // The same block button, pressed twice on carol, must leave two different statuses in
        // turn; bob is then deleted.
        click("carol", R.id.cvBlock, 3);
        click("carol", R.id.cvBlock, 4);
        click("bob", R.id.cvDelete, 0);
    }
}
