/*
 * Signs a user in against a local server that holds a group of two other users, one of whom the
 * signed-in user has blocked. It then opens the group's member screen from the Contacts tab and
 * checks the rows and what tapping each row opens. All seeding happens before sign-in. The test
 * builds the member activity itself from the intent the main screen recorded. Tear-down destroys
 * the member screen, then the main screen, then stops the server.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.server.Server;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;

/** A contact group's members with their presence, opened from its row on the Contacts tab, each opening its profile. */
@RunWith(RobolectricTestRunner.class)
public class ViewContactsActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;
    /**
     * Assigned only inside the test, once the member screen is built; tear-down destroys it before
     * the main screen.
     */
    private ActivityController<ViewContactsActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        // The group lists members by user id and leaves out the signed-in user, so the member
        // screen should show exactly two rows.
        server.addGroup("Friends", "bob", "carol");
        // alice blocked carol
        server.users.get("alice").relation("carol").put("status", 3);
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    @Test
    public void groupMembersShownAndOpened() throws Exception {
        MainActivity activity = main.get();
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        // Finds the Contacts tab row whose tvLabel reads the group name and clicks its
        // llMenuImportContacts child, which is expected to start the member screen for a result.
        RingoContactProfileViewerActivityTest.contactRow(activity, R.id.tvLabel, "Friends").findViewById(R.id.llMenuImportContacts).performClick();
        Intent members = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewContactsActivity.class.getName(), members.getComponent().getClassName());

        // Robolectric only records started intents, so the test builds the activity from the
        // recorded one; setup() drives it through create, start and resume.
        controller = Robolectric.buildActivity(ViewContactsActivity.class, members).setup();
        // Child 0 of the content frame is the screen's root layout; in it, child 0 is expected to
        // be the title and child 1 the member list.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Friends", ((TextView) layout.getChildAt(0)).getText().toString());
        RecyclerView list = (RecyclerView) layout.getChildAt(1);
        // A RecyclerView makes no row views until it is measured and laid out; the 480 by 2000 box
        // fits both rows, and idling the main looper runs any posted binding.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
        View bob = null;
        View carol = null;
        // Rows are matched by name rather than position, so list order does not matter; a missing
        // name leaves its variable null and the later assertions throw.
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.tvUserNameSingle)).getText().toString();
            bob = "Bob".equals(name) ? list.getChildAt(i) : bob;
            carol = "Carol".equals(name) ? list.getChildAt(i) : carol;
        }
        assertEquals(2, list.getChildCount());
        // The member who is not blocked keeps the single-line layout.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.llUserNameSingle).getVisibility());
        // a blocked contact gets the second line that says so
        assertEquals(View.VISIBLE, carol.findViewById(R.id.llUserNameDouble).getVisibility());
        assertEquals(controller.get().getString(R.string.contact_blocked), ((TextView) carol.findViewById(R.id.tvUserGroup)).getText().toString());

        // Clicking a member who is a user opens the new profile viewer and passes the contact
        // through the singleton's getObjectParsel value rather than the intent.
        bob.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UserProfileViewerActivityNew.class.getName(), started.getComponent().getClassName());
        assertEquals(connector.getContact("bob"), ClientSingleton.getClassSingleton().getObjectParsel());
        // The blocked member opens the other profile viewer; getNextStartedActivity consumes each
        // recorded intent, so this reads the one from this click.
        carol.performClick();
        assertEquals(ContactProfileViewerActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
