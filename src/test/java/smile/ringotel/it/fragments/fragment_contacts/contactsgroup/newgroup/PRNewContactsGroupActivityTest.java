package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.server.Server;

/** J12: a contact group made from the chosen members and a name, kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class PRNewContactsGroupActivityTest {

    private Server server;
    private ClientConnector connector;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        connector = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        ClientSingleton.getClassSingleton().setParsel(null);
        MobileApplicationTest.stop(server);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvUserName)).getText().toString());
        }
        return names;
    }

    @Test
    public void groupOfTheChosenMembersMadeOnTheServer() throws Exception {
        ClientSingleton.getClassSingleton().setParsel(new ArrayList<>(List.of(connector.getContact("bob"))));
        ActivityController<PRNewContactsGroupActivity> controller = Robolectric.buildActivity(PRNewContactsGroupActivity.class).setup();
        PRNewContactsGroupActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(activity.getString(R.string.group_add_members), "Bob"), names(activity.getRecyclerView()));

        ((EditText) activity.findViewById(R.id.etGroupName)).setText("Friends");
        activity.findViewById(R.id.tvAction).performClick();
        await(() -> !server.groups.isEmpty());
        Map group = server.groups.get(0);
        assertEquals("Friends", group.get("name"));
        assertEquals(List.of("bob"), group.get("members"));
        assertEquals("alice", group.get("owner"));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, server.groups.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void pickerResultReplacesTheMembersAndAnEmptyOneIsRefused() throws Exception {
        ActivityController<PRNewContactsGroupActivity> controller = Robolectric.buildActivity(PRNewContactsGroupActivity.class).setup();
        PRNewContactsGroupActivity activity = controller.get();

        activity.findViewById(R.id.ivFavorite).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(List.of("alice"), ((MyParsel) request.getSerializableExtra("parties")).getList());

        MyParsel<ContactInfo> picked = new MyParsel<>();
        picked.setList(new ArrayList<>(List.of(connector.getContact("carol"), connector.getContact("bob"))));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("parties", picked));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(activity.getString(R.string.group_add_members), "Carol", "Bob"), names(activity.getRecyclerView()));

        // the members row asks the picker again, with the members chosen so far
        activity.getRecyclerView().getChildAt(0).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("carol", "bob"), ((MyParsel) request.getSerializableExtra("parties")).getList());
        assertTrue(request.getBooleanExtra(PRAddContactActivity.WITHOUT_SLOT_KEY, false));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("parties", new MyParsel<ContactInfo>()));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(List.of(activity.getString(R.string.group_add_members), "Carol", "Bob"), names(activity.getRecyclerView()));

        // no name: nothing is sent
        activity.findViewById(R.id.tvAction).performClick();
        Thread.sleep(300);
        assertTrue(server.groups.isEmpty());
        controller.pause().stop().destroy();
    }
}
