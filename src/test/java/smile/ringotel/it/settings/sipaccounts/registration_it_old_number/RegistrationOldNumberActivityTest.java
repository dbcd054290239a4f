/*
 * Signs alice in with one provider configured, taps the Menu tab's old-number row during setup,
 * and builds the registration activity from the intent that tap recorded. The test fills in the
 * page's number and password twice. An empty password must bring up the sip_warning_3 dialog. A
 * complete entry must finish the activity and leave a server-side account with the provider's
 * domain, the number as login and the given password.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_menu.MenuFragmentTest;
import smile.server.Server;
import smile.server.User;

/** Old-number registration from the Menu tab: a number held at the provider becomes a SIP account on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationOldNumberActivityTest {

    private Server server;
    private User alice;
    private ActivityController<MainActivity> main;
    private ActivityController<RegistrationOldNumberActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        alice = server.addUser("alice", "secret");
        server.providers.add(Map.of("id", "intertelecom", "name", "Provider", "domain", "sip.provider.test"));
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MenuFragmentTest.openMenuTab(main.get()).findViewById(R.id.llMenuOldSip).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(RegistrationOldNumberActivity.class, started).setup();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void connect(String number, String password) {
        // The page is the first child of android.R.id.content. Its children 1, 2 and 3 are the
        // number field, the password field and the button, in that order.
        ViewGroup page = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) page.getChildAt(1)).setText(number);
        ((EditText) page.getChildAt(2)).setText(password);
        page.getChildAt(3).performClick();
        // Runs posted main-looper work, so a dialog raised by the click exists before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectsTheNumberAsASipAccount() throws Exception {
        // An empty password stops the registration with a warning dialog.
        connect("380441234567", "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.sip_warning_3), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        connect("380441234567", "pw");
        // Waits with awaitAdvancing until the activity finishes, and then reads the single stored
        // account.
        MobileApplicationTest.awaitAdvancing(controller.get()::isFinishing);
        Map account = alice.sipAccounts.values().iterator().next();
        assertEquals("sip.provider.test", account.get("domain"));
        assertEquals("380441234567", account.get("login"));
        assertEquals("pw", account.get("pass"));
    }
}
