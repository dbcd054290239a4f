/*
 * Gives the signed-in user two custom contacts and also creates a second user, then long-presses
 * one custom contact on the Contacts tab. The test checks that the delete screen lists only the
 * two custom contacts, with the pressed one pre-checked. Confirming finishes the screen with
 * RESULT_OK. The test then polls the server's contact map until only the unchecked contact
 * remains.
 */
package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;


import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;

/** The contact long-pressed on the Contacts tab, checked on the delete screen, is deleted on the server; users are not offered. */
@RunWith(RobolectricTestRunner.class)
public class DeleteContactsActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        // The map comes from the server's user record; the end of the test reads it again from the
        // same record.
        Map<String, Map> contacts = server.users.get("alice").contacts;
        // Entries are keyed by their id; the LinkedHashMap copy is needed because Map.of yields an
        // immutable map.
        contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Plumber", "number", "+15557")));
        contacts.put("c2", new LinkedHashMap<>(Map.of("id", "c2", "kind", "custom", "name", "Dentist", "number", "+15558")));
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    @Test
    public void checkedContactDeletedOthersKept() throws Exception {
        MainActivity activity = main.get();
        // A long press on the row named Plumber, not a tap, is what starts the delete screen.
        RingoContactProfileViewerActivityTest.contactRow(activity, R.id.tvUserNameSingle, "Plumber").performLongClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeleteContactsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<DeleteContactsActivity> controller = Robolectric.buildActivity(DeleteContactsActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView contacts = (ListView) layout.getChildAt(1);
        // Two rows, not three: the other user is expected to be left off, and only custom contacts
        // are listed.
        assertEquals(2, contacts.getCount());
        assertEquals(1, contacts.getCheckedItemCount());
        // getCheckedItemPositions maps position to checked state; keyAt(0) gives the only checked
        // position, and the item's toString is expected to be its name.
        assertEquals("Plumber", contacts.getItemAtPosition(contacts.getCheckedItemPositions().keyAt(0)).toString());
        // Child 0 of the root layout serves as the confirm control.
        layout.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        // The delete screen is destroyed here because only the main screen is torn down in stop().
        controller.pause().stop().destroy();

        Map<String, Map> stored = server.users.get("alice").contacts;
        // Deletion reaches the server asynchronously, so await polls until the map shrinks from
        // two entries to one.
        await(() -> stored.size() == 1);
        assertEquals("Dentist", stored.values().iterator().next().get("name"));
    }
}
