/*
 * Opens the password screen from the Menu tab of a signed-in session and submits three forms in
 * turn: a mismatched repeat, a wrong old password and a correct change. Each submit fills the
 * three fields, clicks the button and idles the main looper. alertText reads the message of the
 * latest dialog. The server's user record is kept in a field so its password can be checked
 * directly after each step.
 */
package smile.ringotel.it.fragments.fragment_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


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
import smile.server.Server;
import smile.server.User;

/** Change password: the password screen that the Menu tab opens changes it on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private Server server;
    /**
     * The server's record for the signed-in user; its password field shows whether a change took
     * effect.
     */
    private User alice;
    private ActivityController<MainActivity> main;
    private ActivityController<ChangePasswordActivity> controller;
    private ChangePasswordActivity activity;

    /** The screen that the Menu tab's password row opens. */
    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        alice = server.addUser("alice", "secret");
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MenuFragmentTest.openMenuTab(main.get()).findViewById(R.id.llChangePassword).performClick();
        // The password row starts a plain activity, not one for a result, so
        // getNextStartedActivity is read.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(ChangePasswordActivity.class, started).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void submit(String oldPassword, String newPassword, String repeat) {
        ((EditText) activity.findViewById(R.id.etOldPassword)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.etNewPassword)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.etRepeatPassword)).setText(repeat);
        activity.findViewById(R.id.btChangePassword).performClick();
        // Idling runs the click's posted work, so any alert it raises is shown before the caller
        // reads it.
        ShadowLooper.idleMainLooper();
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown, otherwise the text of its android.R.id.message
        // view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changesThePasswordOnTheServer() throws Exception {
        // A mismatched repeat is expected to be caught at once, with no wait for the server.
        submit("secret", "new1", "new2");
        assertEquals(activity.getString(R.string.change_password_mismatch), alertText());
        submit("wrong", "new1", "new1");
        // The refusal of a wrong old password comes from the server, so the test waits for the
        // forbidden-warning alert; the stored password must stay secret and the screen stay open.
        MobileApplicationTest.awaitAdvancing(() -> activity.getString(R.string.connect_forbidden_warning).equals(alertText()));
        assertEquals("secret", alice.password);
        assertFalse(activity.isFinishing());
        // With matching fields and the right old password, the screen finishes and the server
        // stores new1.
        submit("secret", "new1", "new1");
        MobileApplicationTest.awaitAdvancing(activity::isFinishing);
        assertEquals("new1", alice.password);
    }
}
