package smile.android.api.audio.call.callfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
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

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.client.TestLines;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J28: the screen of a call that failed shows why and calls the party back. */
@RunWith(RobolectricTestRunner.class)
public class CallFallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ClientSingleton singleton;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", null);
        singleton = ClientSingleton.getClassSingleton();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private ActivityController<CallFallActivity> open(LineInfo line) {
        return Robolectric.buildActivity(CallFallActivity.class,
                new Intent(app, CallFallActivity.class).putExtra("lineName", line == null ? 7 : line.hashCode())).setup();
    }

    @Test
    public void failedLineShowsItsReasonAndIsCalledBack() throws Exception {
        try (Sipp peer = new Sipp("refusing.xml", null)) {
            // the line ended in state 8: the party was busy
            LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 8, "bob@127.0.0.1:" + peer.port);
            line.setStateDescription("UserBusy");
            ActivityController<CallFallActivity> controller = open(line);
            CallFallActivity screen = controller.get();
            assertEquals("Call failed", ((TextView) screen.findViewById(R.id.tvConnectedTime)).getText().toString());
            ViewGroup buttons = screen.findViewById(R.id.llButtonsFrame);
            assertEquals("User busy", ((TextView) buttons.findViewById(R.id.tvCallType)).getText().toString());

            buttons.findViewById(R.id.ibCall).performClick();
            assertTrue(screen.isFinishing());
            await(() -> line.getState() != 8);
            peer.assertPassed();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void unknownLineClosesAtOnceAndAnUnknownCauseShowsNoReason() {
        ActivityController<CallFallActivity> controller = open(null);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 8, "200");
        line.setStateDescription("Disconnect");
        controller = open(line);
        ViewGroup buttons = controller.get().findViewById(R.id.llButtonsFrame);
        assertNull(buttons.findViewById(R.id.tvCallType));
        buttons.findViewById(R.id.ivBackArrow).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // after the screen is gone its buttons do nothing
        buttons.findViewById(R.id.ibCall).performClick();
        assertEquals(8, line.getState());
        TestLines.set(singleton.getClientConnector(), "line1", 0, null);
    }
}
