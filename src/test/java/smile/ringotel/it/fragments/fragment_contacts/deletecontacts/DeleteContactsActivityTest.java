package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J13: the long-pressed contact, checked on the delete screen, is deleted on the server; users are not offered. */
@RunWith(RobolectricTestRunner.class)
public class DeleteContactsActivityTest {

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private static ContactInfo card(ClientConnector connector, String name) throws Exception {
        ContactInfo card = ContactInfo.createContact(null);
        card.setName(name);
        card.addCustomDetail("Mobile", "+1555" + name.length());
        connector.setContactInfo(card, false);
        return card;
    }

    @Test
    public void checkedContactDeletedOthersKept() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo plumber = card(connector, "Plumber");
        card(connector, "Dentist");
        Map<String, Map> stored = server.users.get("alice").contacts;
        assertEquals(2, stored.size());

        Intent intent = new Intent().putExtra("contactId", plumber.getId());
        ActivityController<DeleteContactsActivity> controller = Robolectric.buildActivity(DeleteContactsActivity.class, intent).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        assertEquals(2, list.getCount());
        assertEquals(1, list.getCheckedItemCount());
        assertEquals("Plumber", list.getItemAtPosition(list.getCheckedItemPositions().keyAt(0)).toString());
        layout.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        await(() -> stored.size() == 1);
        assertEquals("Dentist", stored.values().iterator().next().get("name"));
    }
}
