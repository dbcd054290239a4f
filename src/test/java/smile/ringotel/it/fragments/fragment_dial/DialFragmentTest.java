/*
 * Signs in with the saved server setting pointed at a local sipp process acting as the PBX. It
 * pushes a call record into the history, types that record's number on the dial pad and places the
 * call. startAtPbx and press are public so other tests can reuse the PBX sign-in and key presses.
 * startAtPbx returns only after sipp has sent a 200 OK. The test runs inside try-with-resources,
 * so sipp is closed even when an assertion fails. Tear-down destroys the main activity the test
 * stored.
 */
package smile.ringotel.it.fragments.fragment_dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.smile.telephony.sip.Sipp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** Digits typed on the Dial tab find their calls in the history above the pad, and are called through the account's PBX (sipp: the registrar and the called party). */
@RunWith(RobolectricTestRunner.class)
public class DialFragmentTest {

    private Server server;
    /**
     * Set by the test through startAtPbx; tear-down destroys it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /** Clicks the dial pad's key of that sign. */
    public static void press(View view, char sign) {
        // Matches a Button whose whole text is that one character; the search does not stop at a
        // match, so every such key in the tree is clicked.
        if (view instanceof Button && ((Button) view).getText().toString().equals(String.valueOf(sign))) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), sign);
            }
        }
    }

    /** Signs in with the account's domain at the PBX sipp runs, as the login form saves it. */
    public static ActivityController<MainActivity> startAtPbx(Server server, Sipp pbx) throws Exception {
        // The permissions are granted up front, because a Robolectric test cannot answer a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // commit() writes synchronously, so the server value, loopback plus sipp's port, is stored
        // before sign-in starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClientConnector", Context.MODE_PRIVATE).edit()
                .putString("server", "127.0.0.1:" + pbx.port).commit();
        ActivityController<MainActivity> controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        // Waits until sipp's recorded messages include a 200 OK before handing back the
        // controller.
        await(() -> pbx.messages().contains("SIP/2.0 200 OK"));
        return controller;
    }

    /**
     * The w360dp-h740dp screen size fixes the layout that the row-above-the-pad check depends on.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void typedNumberIsCalledThroughThePbx() throws Exception {
        // Runs the pbx.xml scenario with sipp's -m 2 call limit, media on loopback at a free port,
        // and RTP echo.
        try (Sipp pbx = new Sipp("pbx.xml", null, "-m", "2", "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            controller = startAtPbx(server, pbx);
            // the PBX's record of a call that 2001 made earlier (the stand-in makes no call records)
            Map<String, Object> call = new LinkedHashMap<>(Map.of("id", "c1", "sender", "2001", "time", System.currentTimeMillis(),
                    "type", 8, "status", 12, "content", "{\"caller\":\"2001\",\"called\":\"100\",\"duration\":0}"));
            // The record is pushed to the signed-in user as a received message in session s-call,
            // whose parties include 2001; the next line waits until the client holds that session.
            server.push("alice", "messageReceived", new LinkedHashMap<>(Map.of("sessionid", "s-call", "message", call,
                    "session", Map.of("id", "s-call", "parties", List.of("alice", "2001")))), null);
            await(() -> ClientSingleton.getClassSingleton().getSessionInfo("s-call") != null);
            MainActivityTest.openTab(controller.get(), R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
            DialFragment dial = controller.get().getDialViewLayout();
            // Types 2, 0, 0, 1 by clicking each matching key on the pad.
            for (char sign : "2001".toCharArray()) {
                press(dial.getKeyboard(), sign);
            }
            // the call history finds it, in a row shown above the dial pad
            RecyclerView calls = dial.getView().findViewById(R.id.list);
            await(() -> calls.getChildCount() == 1 && dial.getKeyboard().isShown());
            // The matching history row must end at or above the top of the pad.
            assertTrue(calls.getChildAt(0).getBottom() <= dial.getKeyboard().getTop());
            LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
            dial.getView().findViewById(R.id.ibCall).performClick();
            // After the line reaches state 3, it is checked for the dialled number, sipp must have
            // received an INVITE to 2001 at its own port, and the pad must be cleared.
            await(() -> line.getState() == 3);
            assertEquals("2001", line.getPartyNumber());
            assertTrue(pbx.messages(), pbx.messages().contains("INVITE sip:2001@127.0.0.1:" + pbx.port + " SIP/2.0"));
            assertEquals("", dial.getKeyboard().getEditText().getText().toString());
            // The line is dropped and awaited back to state 0 before try-with-resources closes
            // sipp.
            ClientSingleton.getClassSingleton().dropLine(line);
            await(() -> line.getState() == 0);
        }
    }
}
