/*
 * Walks a blind transfer across three screens, each started for a result: the call screen opens
 * the picker, and the picker opens the numpad screen. Robolectric only records those starts, so
 * the test builds each screen from its captured intent. It pauses the screen below first, then
 * passes the finished screen's result back with receiveResult and resumes it. The file also
 * provides two static helpers that other call tests use: shown finds a view that is actually on
 * screen, and dial places a call from the Dial tab and returns the line that takes it. A sipp
 * transferee, a sipp target and the server's two lines carry the call flow.
 */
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
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.audio.call.fragment_calls.activity.CallsActivityWithNumpad;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.server.Server;

/** From the call screen: the transfer button's picker gives a number typed on its numpad for a blind transfer, and the call is transferred to it by REFER. */
@RunWith(RobolectricTestRunner.class)
public class CallConnectedBaseFragmentTest {

    private Server server;
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() throws Exception {
        // Each test gets its own server and a signed-in main screen; the permissions are granted
        // before the main screen starts.
        server = new Server(0).start();
        server.addUser("alice", "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void signOut() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /** The view of the main screen (the call screen covers it in a call) with that id, while it is shown. */
    public static View shown(MainActivity main, int id) {
        // findViewById also finds views in hidden layouts, and isShown is true only when the view
        // and all its ancestors are visible and attached. A null result can therefore mean absent
        // or hidden, which lets await poll until the button really appears.
        View view = main.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }

    /** Types the number on the Dial tab and taps its call button; returns the line that takes the call (the first idle one). */
    public static LineInfo dial(MainActivity main, String number) throws Exception {
        MainActivityTest.openTab(main, smile.R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        // The tab's fragment view may not exist right after the switch, and the lookups below
        // dereference it, so the helper waits for it.
        await(() -> main.getDialViewLayout().getView() != null);
        LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().stream()
                .filter(l -> l.getState() == 0).findFirst().get();
        DialFragment dial = main.getDialViewLayout();
        dial.getKeyboard().getEditText().setText(number);
        dial.getView().findViewById(smile.R.id.ibCall).performClick();
        return line;
    }

    @Test
    public void transferButtonTransfersTheCallToANumberTypedOnThePickersNumpad() throws Exception {
        MainActivity activity = controller.get();
        // the phone started at sign-in: its two lines are there before any call
        assertEquals(2, ClientSingleton.getClassSingleton().getClientConnector().getLines().size());
        // Captured before the call: the second call, to the transfer target, is expected on this
        // line.
        LineInfo line2 = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(1);
        try (Sipp transferee = new Sipp("transferee.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo");
             Sipp target = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            LineInfo line1 = dial(activity, "bob@127.0.0.1:" + transferee.port);
            await(() -> line1.getState() == 3 && shown(activity, R.id.tvTransfer) != null);
            shown(activity, R.id.tvTransfer).performClick();
            // Consumes the recorded start so its intent can be checked and later used to build the
            // picker and route its result back.
            ShadowActivity.IntentForResult picking = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AddToConferenceActivity.class.getName(), picking.intent.getComponent().getClassName());
            // The picker identifies the call by the line's hashCode, so the extra must match
            // line1's.
            assertEquals(line1.hashCode(), picking.intent.getIntExtra(Constants.LINE_INFO_HASH, 0));
            assertTrue(picking.intent.getBooleanExtra(Constants.IS_TRANSFER_MODE, false));

            // the picker's numpad button opens the numpad screen, where the number is typed and called
            controller.pause();
            ActivityController<AddToConferenceActivity> pickerController = Robolectric.buildActivity(AddToConferenceActivity.class, picking.intent).setup();
            AddToConferenceActivity picker = pickerController.get();
            picker.findViewById(R.id.ibNumpad).performClick();
            ShadowActivity.IntentForResult typing = shadowOf(picker).getNextStartedActivityForResult();
            pickerController.pause();
            ActivityController<CallsActivityWithNumpad> numpadController = Robolectric.buildActivity(CallsActivityWithNumpad.class, typing.intent).setup();
            CallsActivityWithNumpad numpad = numpadController.get();
            String number = "bob@127.0.0.1:" + target.port;
            ((MyKeyboard) numpad.findViewById(R.id.keyboard)).setText(number);
            // In transfer mode the numpad's call button does not dial; it finishes the screen with
            // a result.
            numpad.findViewById(R.id.ibCall).performClick();
            assertTrue(numpad.isFinishing());
            // for a transfer the numpad answers 1005 with the number
            assertEquals(1005, shadowOf(numpad).getResultCode());
            assertEquals(number, shadowOf(numpad).getResultIntent().getStringExtra("callNumber"));
            numpadController.pause();
            // Passing the numpad's result to the picker and resuming it makes the picker open its
            // transfer menu dialog, used below.
            shadowOf(picker).receiveResult(typing.intent, shadowOf(numpad).getResultCode(), shadowOf(numpad).getResultIntent());
            pickerController.resume();
            numpadController.stop().destroy();

            // the transfer menu: its first item is blind
            AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(1).performClick();
            // The blind item finishes the picker with the same 1005 code, which the main screen
            // then receives.
            assertTrue(picker.isFinishing());
            assertEquals(1005, shadowOf(picker).getResultCode());
            pickerController.pause();
            // Once the main screen receives the result and resumes, it calls the typed number on
            // the second line.
            shadowOf(activity).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            controller.resume();
            pickerController.stop().destroy();
            await(() -> line2.getState() == 3);
            assertEquals(number, line2.getPartyNumber());
            // the REFER to the transferee, its 202 and the NOTIFY, answered by our 200, go by
            await(() -> transferee.messages().contains("NOTIFY\tSIP/2.0 200"));
            // Both lines are dropped and the test waits for both to go idle; assertPassed then
            // checks that each sipp scenario ran to its end.
            ClientSingleton.getClassSingleton().dropLine(line2);
            ClientSingleton.getClassSingleton().dropLine(line1);
            await(() -> line1.getState() == 0 && line2.getState() == 0);
            transferee.assertPassed();
            target.assertPassed();
        }
    }
}
