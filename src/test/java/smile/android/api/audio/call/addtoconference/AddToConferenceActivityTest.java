package smile.android.api.audio.call.addtoconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.smile.telephony.sip.Sipp;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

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

import smile.android.api.R;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.addtoconference.contactlist.ContactsRecyclerViewAdapter;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.audio.call.fragment_calls.activity.CallsActivityWithNumpad;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MyMenuView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.TestLines;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J27: the second line's party is picked on the numpad of the conference picker, and the connector transfers. */
@RunWith(RobolectricTestRunner.class)
public class AddToConferenceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ClientSingleton singleton;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        for (String user : new String[]{"alice", "bob", "carol", "dave"}) {
            server.addUser(user, "secret");
        }
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        singleton = ClientSingleton.getClassSingleton();
        await(singleton::isRegisterred);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
    }

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    public static MyMenuView menu(View view) {
        if (view instanceof MyMenuView) return (MyMenuView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MyMenuView found = menu(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void numberPickedOnTheNumpadIsCalledAndTheCallTransferred() throws Exception {
        ClientConnector connector = singleton.getClientConnector();
        try (Sipp first = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo");
             Sipp second = new Sipp("transferee.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            AudioCaller.makeCall("bob@127.0.0.1:" + first.port, null, false);
            LineInfo line1 = connector.getLines().get(0);
            await(() -> line1.getState() == 3);

            // the picker for the call's transfer; its numpad button opens the numpad screen
            Intent intent = new Intent(app, AddToConferenceActivity.class).putExtra(Constants.LINE_INFO_HASH, line1.hashCode())
                    .putExtra(Constants.IS_TRANSFER_MODE, true).putExtra(Constants.IS_CONFERENCE_MODE, false);
            ActivityController<AddToConferenceActivity> pickerController = Robolectric.buildActivity(AddToConferenceActivity.class, intent).setup();
            AddToConferenceActivity picker = pickerController.get();
            picker.findViewById(R.id.ibNumpad).performClick();
            ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
            ActivityController<CallsActivityWithNumpad> numpadController = Robolectric.buildActivity(CallsActivityWithNumpad.class, started.intent).setup();
            CallsActivityWithNumpad numpad = numpadController.get();
            String number = "bob@127.0.0.1:" + second.port;
            ((MyKeyboard) numpad.findViewById(R.id.keyboard)).setText(number);
            numpad.findViewById(R.id.ibCall).performClick();
            assertEquals(1005, shadowOf(numpad).getResultCode());
            numpadController.pause().stop().destroy();

            // the transfer menu: blind or attended; attended asks the call screen to call the number
            shadowOf(picker).receiveResult(started.intent, 1005, shadowOf(numpad).getResultIntent());
            MyMenuView menu = menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            menu.getChildAt(2).performClick();
            assertTrue(picker.isFinishing());
            assertEquals(1001, shadowOf(picker).getResultCode());
            assertEquals(number, shadowOf(picker).getResultIntent().getStringExtra("callNumber"));
            pickerController.pause().stop().destroy();

            AudioCaller.makeCall(shadowOf(picker).getResultIntent().getStringExtra("callNumber"), null, false);
            LineInfo line2 = connector.getLines().get(1);
            await(() -> line2.getState() == 3);
            connector.transferCall(line2, line1);
            connector.dropCall(line2);
            connector.dropCall(line1);
            await(() -> line1.getState() == 0 && line2.getState() == 0);
            first.assertPassed();
            second.assertPassed();
        }
    }
    private static RecyclerView list(AddToConferenceActivity picker) throws Exception {
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        await(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static void tap(RecyclerView list, String userId) {
        int position = ((ContactsRecyclerViewAdapter) list.getAdapter()).getPosition(userId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void conferenceJoinsTheSelectedContactsAndTheLinesPartyIsLeftOut() throws Exception {
        LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 3, "bob");
        line.getContacts().add(singleton.getContactByUserId("bob"));
        Intent intent = new Intent(app, AddToConferenceActivity.class).putExtra(Constants.LINE_INFO_HASH, line.hashCode());
        ActivityController<AddToConferenceActivity> controller = Robolectric.buildActivity(AddToConferenceActivity.class, intent).setup();
        RecyclerView list = list(controller.get());
        ContactsRecyclerViewAdapter adapter = (ContactsRecyclerViewAdapter) list.getAdapter();
        assertEquals(-1, adapter.getPosition("bob"));
        tap(list, "carol");
        tap(list, "dave");
        tap(list, "dave");
        shadowOf(controller.get()).clickMenuItem(R.id.action_ok);
        assertEquals(1003, shadowOf(controller.get()).getResultCode());
        assertEquals(List.of(singleton.getContactByUserId("carol")), singleton.getParsel());
        controller.pause().stop().destroy();
        TestLines.set(singleton.getClientConnector(), "line1", 0, null);
    }

    @Test
    public void contactTappedForTransferIsTransferredBlindOrCalledAttended() throws Exception {
        for (int item = 1; item <= 2; item++) {
            Intent intent = new Intent(app, AddToConferenceActivity.class).putExtra(Constants.IS_TRANSFER_MODE, true)
                    .putExtra(Constants.IS_CONFERENCE_MODE, false);
            ActivityController<AddToConferenceActivity> controller = Robolectric.buildActivity(AddToConferenceActivity.class, intent).setup();
            tap(list(controller.get()), "bob");
            menu(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(item).performClick();
            assertEquals(item == 1 ? 1005 : 1001, shadowOf(controller.get()).getResultCode());
            assertEquals("bob", ((ContactInfo) shadowOf(controller.get()).getResultIntent().getSerializableExtra("contactId")).getUserID());
            controller.pause().stop().destroy();
        }
    }
}
