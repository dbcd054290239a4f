package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;
import smile.server.User;

/** J8 and J9 (itphone screens): a contact's profile from the server, and one's own profile edited and saved to it. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileViewerActivityTest {

    private Server server;
    private ClientConnector connector;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        User user = server.addUser("bob", "hunter2");
        user.profile.put("name", "Bob");
        user.profile.put("details", Map.of("Mobile", "+15550123", "About", "On call today"));
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        connector = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvType)).getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.tvValue)).getText());
        }
        return texts;
    }

    @Test
    public void contactsProfileShowsTheServersData() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(connector.getContact("bob"));
        ActivityController<ContactProfileViewerActivity> controller = Robolectric.buildActivity(ContactProfileViewerActivity.class).setup();
        ContactProfileViewerActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(connector.getContact("bob").getNumber(), ((TextView) activity.findViewById(R.id.tvNumber)).getText().toString());
        assertEquals("On call today", ((TextView) activity.findViewById(R.id.etAbout)).getText().toString());
        List<String> rows = texts(activity.findViewById(R.id.detailList));
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).endsWith(": +15550123"));
        controller.pause().stop().destroy();
    }

    private void click(int id) throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(connector.getContact("bob"));
        ActivityController<ContactProfileViewerActivity> controller = Robolectric.buildActivity(ContactProfileViewerActivity.class).setup();
        controller.get().findViewById(id).performClick();
        if (id == R.id.cvDelete) {
            androidx.appcompat.app.AlertDialog appDialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            appDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return controller.get().isFinishing();
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void blockUnblockAndDeleteReachTheServer() throws Exception {
        Map relation = server.users.get("alice").relation("bob");
        click(R.id.cvBlock);
        await(() -> Integer.valueOf(3).equals(relation.get("status")));
        click(R.id.cvBlock);
        await(() -> Integer.valueOf(4).equals(relation.get("status")));
        click(R.id.cvDelete);
        await(() -> Integer.valueOf(0).equals(relation.get("status")));
    }

    @Test
    public void noContactHandedOverClosesTheViewer() {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        ActivityController<ContactProfileViewerActivity> controller = Robolectric.buildActivity(ContactProfileViewerActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void ownProfileEditedAndSavedToTheServer() throws Exception {
        ActivityController<ContactProfileEditorActivity> controller = Robolectric.buildActivity(ContactProfileEditorActivity.class).setup();
        ContactProfileEditorActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Alice", ((EditText) activity.findViewById(R.id.etDisplayname)).getText().toString());

        ((EditText) activity.findViewById(R.id.etDisplayname)).setText("Alice Mary Smith");
        ((EditText) activity.findViewById(R.id.etAbout)).setText("Back on Monday");
        activity.findViewById(R.id.ivProfileDone).performClick();
        Map profile = server.users.get("alice").profile;
        await(() -> profile.get("details") instanceof Map && "Back on Monday".equals(((Map) profile.get("details")).get("About")));
        Map details = (Map) profile.get("details");
        assertEquals("Alice", details.get("FirstName"));
        assertEquals("Mary Smith", details.get("LastName"));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        assertEquals(20, shadowOf(activity).getResultCode());
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("contactId"));
        controller.pause().stop().destroy();
    }
}
