package smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedHashMap;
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

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.server.Server;

/** J11: an unknown caller's number added to an existing contact: picked in the merge screen, merged on the server. */
@RunWith(RobolectricTestRunner.class)
public class MergeContactActivityTest {

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.users.get("alice").contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist")));
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
    }

    @After
    public void stop() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        MobileApplicationTest.stop(server);
    }

    @Test
    public void numberMergedIntoThePickedContact() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo dentist = connector.getContact("c1");
        // an unknown caller: known by its number only
        ContactInfo caller = ContactInfo.createContact(null);
        caller.setProperty("userid", "5550177");
        caller.setName("");
        caller.addCustomDetail("Mobile", "5550177");
        ClientSingleton.getClassSingleton().setObjectParsel(caller);
        ActivityController<RingoContactProfileViewerActivity> viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class).setup();
        viewer.get().requestContactsList();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
        assertEquals(MergeContactActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<MergeContactActivity> merge = Robolectric.buildActivity(MergeContactActivity.class, request).setup();
        GetSelContactsFragment.checkedItems.add(dentist);
        shadowOf(merge.get()).clickMenuItem(R.id.action_ok);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(merge.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(merge.get()).getResultCode());
        assertTrue(GetSelContactsFragment.checkedItems.isEmpty());
        merge.pause().stop().destroy();

        shadowOf(viewer.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(viewer.get().isFinishing());
        assertEquals(29, shadowOf(viewer.get()).getResultCode());
        Map saved = server.users.get("alice").contacts.get("c1");
        assertTrue(saved.toString(), saved.toString().contains("5550177"));
        assertEquals(List.of("5550177"), dentist.getPhoneNumbers());
        viewer.pause().stop().destroy();
    }
}
