package smile.ringotel.it.fragments.fragment_dial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J24's screen part: a sip: link puts the number on the Dial tab, and its call button calls it (a SIP peer answers). */
@RunWith(RobolectricTestRunner.class)
public class DialFragmentTest {

    private Server server;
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

    @Test
    public void numberFromALinkIsCalled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            String number = "bob@127.0.0.1:" + sipp.port;
            controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_VIEW, Uri.parse("sip:" + number)));
            MainActivity activity = controller.get();
            DialFragment dial = activity.getDialViewLayout();
            try { await(() -> number.equals(dial.getKeyboard().getEditText().getText().toString())); } catch (AssertionError e) { System.out.println("DIALTEXT [" + dial.getKeyboard().getEditText().getText() + "] vs " + number); throw e; }
            LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
            dial.getView().findViewById(R.id.ibCall).performClick();
            await(() -> line.getState() == 3);
            assertEquals(number, line.getPartyNumber());
            assertEquals("", dial.getKeyboard().getEditText().getText().toString());
            ClientSingleton.getClassSingleton().dropLine(line);
            await(() -> line.getState() == 0);
            sipp.assertPassed();
        }
    }
}
