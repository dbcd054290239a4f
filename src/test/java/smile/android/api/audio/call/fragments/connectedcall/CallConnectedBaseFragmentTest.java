package smile.android.api.audio.call.fragments.connectedcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.ringotel.it.MobileApplicationTest;
import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivityTest;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplication;
import smile.server.Server;

/** J27 from the call screen: the transfer button's picker gives a typed number for a blind transfer, and the call is transferred to it by REFER. */
@RunWith(RobolectricTestRunner.class)
public class CallConnectedBaseFragmentTest {

    private Server server;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void signOut() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    @Test
    public void transferButtonTransfersTheCallToATypedNumber() throws Exception {
        MainActivity activity = controller.get();
        LineInfo line1 = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
        LineInfo line2 = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(1);
        try (Sipp transferee = new Sipp("transferee.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo");
             Sipp target = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            MobileApplication.makeAudioCall("bob@127.0.0.1:" + transferee.port);
            await(() -> line1.getState() == 3 && activity.findViewById(R.id.tvTransfer) != null && activity.findViewById(R.id.tvTransfer).isShown());
            activity.findViewById(R.id.tvTransfer).performClick();
            ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AddToConferenceActivity.class.getName(), picking.intent.getComponent().getClassName());
            assertEquals(line1.hashCode(), picking.intent.getIntExtra(Constants.LINE_INFO_HASH, 0));
            assertTrue(picking.intent.getBooleanExtra(Constants.IS_TRANSFER_MODE, false));

            // the picker's numpad gives a typed number for a transfer; the menu's first item is blind
            ActivityController<AddToConferenceActivity> pickerController = Robolectric.buildActivity(AddToConferenceActivity.class, picking.intent).setup();
            AddToConferenceActivity picker = pickerController.get();
            picker.findViewById(R.id.ibNumpad).performClick();
            Intent numpad = shadowOf(picker).getNextStartedActivityForResult().intent;
            String number = "bob@127.0.0.1:" + target.port;
            shadowOf(picker).receiveResult(numpad, 1005, new Intent().putExtra("callNumber", number));
            AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(1).performClick();
            assertEquals(1005, shadowOf(picker).getResultCode());
            pickerController.pause().stop().destroy();

            shadowOf(activity).receiveResult(picking.intent, 1005, shadowOf(picker).getResultIntent());
            await(() -> line2.getState() == 3);
            assertEquals(number, line2.getPartyNumber());
            // the REFER to the transferee, its 202 and the NOTIFY, answered by our 200, go by
            await(() -> transferee.messages().contains("NOTIFY\tSIP/2.0 200"));
            ClientSingleton.getClassSingleton().dropLine(line2);
            ClientSingleton.getClassSingleton().dropLine(line1);
            await(() -> line1.getState() == 0 && line2.getState() == 0);
            transferee.assertPassed();
            target.assertPassed();
        }
    }
}
