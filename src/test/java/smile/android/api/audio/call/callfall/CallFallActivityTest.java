/*
 * Checks what a call from the Dial tab shows when the peer refuses it, and what its call-back
 * button does. The peer answers busy both times, so the failed-call screen must open twice. Each
 * time, failedCallScreen picks that screen's intent out of the activities the application has
 * started, and the screen is then built by hand from that intent. After the first screen, the test
 * checks its texts and taps its call button. The second screen only has to appear.
 */
package smile.android.api.audio.call.callfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.server.Server;

/** A call from the Dial tab that the far end refuses opens the failed-call screen, which shows why and calls the party back. */
@RunWith(RobolectricTestRunner.class)
public class CallFallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        // The server starts and the permission is granted before sign-in, because startSignedIn
        // needs both in place.
        server = new Server(0).start();
        server.addUser("alice", "secret");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void signOut() throws Exception {
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /** The next failed-call screen the app starts. */
    private Intent failedCallScreen() throws Exception {
        // A one-element array, because the lambda passed to await cannot assign a local variable.
        Intent[] started = new Intent[1];
        await(() -> {
            // Each poll takes started activities off the queue until one matches; the started[0]
            // == null test stops the loop after a match, so later starts stay queued. Any other
            // activity started before it is thrown away.
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // A non-matching intent leaves the slot null, so the loop moves on to the next
                // queued start.
                started[0] = new ComponentName(app, CallFallActivity.class).equals(next.getComponent()) ? next : null;
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void refusedCallShowsWhyAndIsCalledBack() throws Exception {
        // the peer is busy (486) for the call and for its call-back
        try (Sipp peer = new Sipp("refusing.xml", null, "-m", "2")) {
            DialFragment dial = main.get().getDialViewLayout();
            dial.getKeyboard().getEditText().setText("bob@127.0.0.1:" + peer.port);
            dial.getView().findViewById(smile.R.id.ibCall).performClick();
            Intent intent = failedCallScreen();
            // the screen comes up after the line has gone idle, as it does on a device
            LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
            // The line's state must reach 0 before the screen is built.
            await(() -> line.getState() == 0);
            // Robolectric only records the start, so the screen is built from the captured intent;
            // setup drives it through create, start and resume.
            ActivityController<CallFallActivity> controller = Robolectric.buildActivity(CallFallActivity.class, intent).setup();
            CallFallActivity screen = controller.get();
            assertEquals("Call failed", ((TextView) screen.findViewById(R.id.tvConnectedTime)).getText().toString());
            assertEquals("User busy", ((TextView) screen.findViewById(R.id.tvCallType)).getText().toString());

            // Calling back finishes the screen and dials the party again. The peer refuses that
            // call too, so another failed-call screen has to be started.
            screen.findViewById(R.id.ibCall).performClick();
            assertTrue(screen.isFinishing());
            controller.pause().stop().destroy();
            // The return value is ignored; the call only has to return, which it does once that
            // screen has been started.
            failedCallScreen();
            peer.assertPassed();
        }
    }
}
