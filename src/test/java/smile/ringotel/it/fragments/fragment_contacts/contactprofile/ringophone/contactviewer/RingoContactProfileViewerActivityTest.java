package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;
import smile.server.User;

/** J8 and J9 (ringophone screens): a member's profile from the server, the editor it opens, and one's own profile saved. */
@RunWith(RobolectricTestRunner.class)
public class RingoContactProfileViewerActivityTest {

    private Server server;
    private ClientConnector connector;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        User user = server.addUser("bob", "hunter2");
        user.profile.put("name", "Bob");
        user.profile.put("ext", "201");
        user.profile.put("details", Map.of("Mobile", "+15550123"));
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        connector = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        MobileApplicationTest.stop(server);
    }

    private static List<String> values(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) values.add(((TextView) list.getChildAt(i).findViewById(R.id.tvValue)).getText().toString());
        return values;
    }

    @Test
    public void membersProfileShownAndItsTagsEdited() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(connector.getContact("bob"));
        ActivityController<RingoContactProfileViewerActivity> viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", ((TextView) viewer.get().findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("201", ((TextView) viewer.get().findViewById(R.id.tvExtension)).getText().toString());
        assertEquals(List.of("+15550123"), values(viewer.get().findViewById(R.id.listUserDetail)));

        viewer.get().requestEditor();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
        assertEquals(RingoContactProfileEditorActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<RingoContactProfileEditorActivity> editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class, request).setup();
        ((EditText) editor.get().findViewById(R.id.etTags)).setText("#vip #golf ");
        editor.get().findViewById(R.id.tvSave).performClick();
        await(() -> List.of("vip", "golf").equals(server.users.get("alice").relation("bob").get("customtags")));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return editor.get().isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        editor.pause().stop().destroy();
        viewer.pause().stop().destroy();
    }

    @Test
    public void ownProfileSavedAsTheUsersProfile() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(connector.getUserInfo(false));
        ActivityController<RingoContactProfileEditorActivity> editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class).setup();
        ((EditText) editor.get().findViewById(R.id.etDisplayName)).setText("Alice Smith");
        editor.get().findViewById(R.id.tvSave).performClick();
        await(() -> "Alice Smith".equals(server.users.get("alice").profile.get("name")));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return editor.get().isFinishing();
        });
        assertTrue(server.users.get("alice").relations.isEmpty() || !server.users.get("alice").relations.containsKey("alice"));
        editor.pause().stop().destroy();
    }
}
