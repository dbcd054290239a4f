package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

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
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.server.Server;

/** J12 view: a contact group's members with their presence, each opening its profile. */
@RunWith(RobolectricTestRunner.class)
public class ViewContactsActivityTest {

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
    }

    @After
    public void stop() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        MobileApplicationTest.stop(server);
    }

    @Test
    public void groupMembersShownAndOpened() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        connector.blockContact(connector.getContact("carol"));
        ContactInfoObject group = new ContactInfoObject("Friends");
        group.setParties(new ArrayList<>(List.of(connector.getContact("bob"), connector.getContact("carol"))));
        ClientSingleton.getClassSingleton().setObjectParsel(group);

        ActivityController<ViewContactsActivity> controller = Robolectric.buildActivity(ViewContactsActivity.class).setup();
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Friends", ((TextView) layout.getChildAt(0)).getText().toString());
        RecyclerView list = (RecyclerView) layout.getChildAt(1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
        View bob = list.getChildAt(0);
        View carol = list.getChildAt(1);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.tvUserNameSingle)).getText().toString());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.llUserNameSingle).getVisibility());
        // a blocked contact gets the second line that says so
        assertEquals(View.VISIBLE, carol.findViewById(R.id.llUserNameDouble).getVisibility());
        assertEquals(controller.get().getString(R.string.contact_blocked), ((TextView) carol.findViewById(R.id.tvUserGroup)).getText().toString());

        bob.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UserProfileViewerActivityNew.class.getName(), started.getComponent().getClassName());
        assertEquals(connector.getContact("bob"), ClientSingleton.getClassSingleton().getObjectParsel());
        carol.performClick();
        assertEquals(ContactProfileViewerActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void noGroupHandedOverClosesTheScreen() {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        ActivityController<ViewContactsActivity> controller = Robolectric.buildActivity(ViewContactsActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
