package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J10: a contact made with its name and a mobile number is kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class RingoContactCreateEditorActivityTest {

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice");
    }

    @After
    public void stop() throws Exception {
        ClientSingleton.getClassSingleton().setObjectParsel(null);
        MobileApplicationTest.stop(server);
    }

    private static List<EditText> fields(View view) {
        List<EditText> fields = new ArrayList<>();
        for (View child : MobileApplication.getInstance().getAllChildren(view)) {
            if (child instanceof EditText) fields.add((EditText) child);
        }
        return fields;
    }

    @Test
    public void contactWithANumberMadeOnTheServer() throws Exception {
        ActivityController<RingoContactCreateEditorActivity> controller = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup();
        RingoContactCreateEditorActivity activity = controller.get();
        activity.findViewById(R.id.llAddDetails).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tvMenuAddMobile).performClick();
        ViewGroup rows = activity.findViewById(R.id.llContacts);
        assertEquals(1, rows.getChildCount());
        fields(rows).get(0).setText("+15550199");
        ((EditText) activity.findViewById(R.id.etDisplayName)).setText("Dentist");
        activity.findViewById(R.id.tvSave).performClick();

        Map<String, Map> contacts = server.users.get("alice").contacts;
        await(() -> !contacts.isEmpty());
        Map saved = contacts.values().iterator().next();
        assertEquals("Dentist", saved.get("name"));
        assertTrue(saved.toString(), saved.toString().contains("+15550199"));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ContactInfo made = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        assertEquals(List.of("+15550199"), made.getPhoneNumbers());
        controller.pause().stop().destroy();
    }

    @Test
    public void noNameMakesNoContact() throws Exception {
        ActivityController<RingoContactCreateEditorActivity> controller = Robolectric.buildActivity(RingoContactCreateEditorActivity.class).setup();
        controller.get().findViewById(R.id.tvSave).performClick();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(server.users.get("alice").contacts.isEmpty());
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
