package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.server.Server;
import smile.server.User;

/** J6 old-number registration: a number held at the provider becomes a SIP account on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationOldNumberActivityTest {

    private Server server;
    private User alice;
    private ActivityController<RegistrationOldNumberActivity> controller;

    @Before
    public void start() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", null);
        alice = server.users.get("alice");
        ProviderHeader header = new ProviderHeader(Map.of("id", "intertelecom", "name", "Provider", "domain", "sip.provider.test"));
        controller = Robolectric.buildActivity(RegistrationOldNumberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationOldNumberActivity.class).putExtra("providerHeader", header)).setup();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void connect(String number, String password) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText(number);
        ((EditText) layout.getChildAt(2)).setText(password);
        layout.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectsTheNumberAsASipAccount() throws Exception {
        connect("380441234567", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.sip_warning_3), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        connect("380441234567", "pw");
        for (int i = 0; i < 200 && alice.sipAccounts.isEmpty(); i++) {
            Thread.sleep(20);
        }
        Map account = alice.sipAccounts.values().iterator().next();
        assertEquals("sip.provider.test", account.get("domain"));
        assertEquals("380441234567", account.get("login"));
        assertEquals("pw", account.get("pass"));
        MobileApplicationTest.awaitAdvancing(controller.get()::isFinishing);
    }
}
