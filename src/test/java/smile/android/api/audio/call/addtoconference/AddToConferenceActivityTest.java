package smile.android.api.audio.call.addtoconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.Sipp;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.contactlist.ContactsRecyclerViewAdapter;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MyMenuView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragmentTest;
import smile.server.Server;

import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.dial;
import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.shown;

/**
 * From the call screen of a call placed on the Dial tab: the picker of the transfer and
 * add-call buttons; a contact picked for an attended transfer is called and the held call is
 * transferred to it from its row, contacts picked for a conference are called and joined, and
 * the conference's owner drops one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToConferenceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        for (String user : new String[]{"alice", "bob", "carol", "dave"}) {
            server.addUser(user, "secret");
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
    }

    @After
    public void signOut() throws Exception {
        main.pause().stop().destroy();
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

    private static RecyclerView list(AddToConferenceActivity picker) throws Exception {
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static void tap(RecyclerView list, String userId) {
        int position = ((ContactsRecyclerViewAdapter) list.getAdapter()).getPosition(userId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the call screen's button (transfer or add call) and opens the picker it starts over the main screen. */
    private ActivityController<AddToConferenceActivity> openPicker(int button, Intent[] started) {
        shown(main.get(), button).performClick();
        started[0] = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        return Robolectric.buildActivity(AddToConferenceActivity.class, started[0]).setup();
    }

    /** The picker has finished: the main screen takes its result and comes back. */
    private void close(ActivityController<AddToConferenceActivity> picker, Intent started) {
        picker.pause();
        shadowOf(main.get()).receiveResult(started, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        main.resume();
        picker.stop().destroy();
    }

    @Test
    public void contactPickedForAnAttendedTransferIsCalledAndTheHeldCallTransferredToIt() throws Exception {
        try (Sipp first = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo");
             Sipp second = new Sipp("transferee.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            // bob's phone is the second sipp
            server.users.get("bob").number = "bob@127.0.0.1:" + second.port;
            main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
            MainActivity activity = main.get();
            LineInfo line2 = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(1);
            LineInfo line1 = dial(activity, "first@127.0.0.1:" + first.port);
            await(() -> line1.getState() == 3 && shown(activity, R.id.tvTransfer) != null);

            // a contact tapped for a transfer: the menu's second item calls it (1001), for an attended transfer
            Intent[] started = new Intent[1];
            ActivityController<AddToConferenceActivity> picker = openPicker(R.id.tvTransfer, started);
            tap(list(picker.get()), "bob");
            menu(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getChildAt(2).performClick();
            assertTrue(picker.get().isFinishing());
            assertEquals(1001, shadowOf(picker.get()).getResultCode());
            assertEquals("bob", ((ContactInfo) shadowOf(picker.get()).getResultIntent().getSerializableExtra("contactId")).getUserID());

            // the call screen calls bob and holds the first call; its row transfers it to bob by REFER
            close(picker, started[0]);
            await(() -> line2.getState() == 3 && shown(activity, R.id.llTransferOnHold) != null);
            assertEquals(server.users.get("bob").number, line2.getPartyNumber());
            shown(activity, R.id.llTransferOnHold).performClick();
            await(() -> second.messages().contains("NOTIFY\tSIP/2.0 200"));
            ClientSingleton.getClassSingleton().dropLine(line2);
            ClientSingleton.getClassSingleton().dropLine(line1);
            await(() -> line1.getState() == 0 && line2.getState() == 0);
            first.assertPassed();
            second.assertPassed();
        }
    }

    @Test
    public void contactsPickedForAConferenceAreCalledAndJoinedAndItsOwnerDropsOne() throws Exception {
        String bob = server.users.get("bob").number, carol = server.users.get("carol").number;
        Map conference = server.addSelector("Board", "alice", "bob", "carol");
        // the PBX that, asked to join, reports alice's first line connected to bob, then to bob and carol
        try (Sipp pbx = new Sipp("pbx.xml", null, "-m", "3", "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo",
                "-set", "ext", server.users.get("alice").number, "-set", "joined", "[{\"line\":\"1\",\"party\":\"" + bob + "\"}]",
                "-set", "conference", "[{\"line\":\"1\",\"party\":\"" + bob + "," + carol + "\"}]")) {
            main = DialFragmentTest.startAtPbx(server, pbx);
            MainActivity activity = main.get();
            ClientSingleton singleton = ClientSingleton.getClassSingleton();
            LineInfo line2 = singleton.getClientConnector().getLines().get(1);
            // the same kind of MESSAGE from another host (127.0.0.2) to alice's phone (the SIP endpoint her
            // sign-in made last) is refused, and its command not run
            Field endpoints = SipDevice.class.getDeclaredField("endpoints");
            endpoints.setAccessible(true);
            int phone = ((SipEndpoint) ((Vector<?>) endpoints.get(null)).lastElement()).getListenerPort();
            try (Sipp forger = new Sipp("forged.xml", "127.0.0.1:" + phone, "-i", "127.0.0.2")) {
                forger.assertPassed();
            }
            assertNull(singleton.getSessionInfo("s-forged"));
            LineInfo line1 = dial(activity, bob);
            await(() -> line1.getState() == 3 && shown(activity, R.id.tvAddCall) != null);

            // the add-call picker leaves the line's party out; a second tap takes a contact back
            Intent[] started = new Intent[1];
            ActivityController<AddToConferenceActivity> picker = openPicker(R.id.tvAddCall, started);
            RecyclerView list = list(picker.get());
            assertEquals(-1, ((ContactsRecyclerViewAdapter) list.getAdapter()).getPosition("bob"));
            tap(list, "carol");
            tap(list, "dave");
            tap(list, "dave");
            shadowOf(picker.get()).clickMenuItem(R.id.action_ok);
            assertEquals(1003, shadowOf(picker.get()).getResultCode());
            assertEquals(List.of(singleton.getContactByUserId("carol")), singleton.getParsel());

            // carol is called; once she answers, the call screen asks the PBX to join her (a hook flash):
            // the PBX brings her into bob's call, the conference, and releases her own
            close(picker, started[0]);
            await(() -> line1.getState() == 5 && line2.getState() == 0 && shown(activity, R.id.ivRemoveParticipant) != null);
            assertEquals(carol, line2.getPartyNumber());

            // its owner drops carol: the menu has the title, then the two parties
            shown(activity, R.id.ivRemoveParticipant).performClick();
            MyMenuView parties = menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertEquals(3, parties.getChildCount());
            parties.getChildAt(2).performClick();
            await(() -> !((List) conference.get("members")).contains("carol"));
            assertEquals(List.of("alice", "bob"), conference.get("members"));

            shown(activity, R.id.llConnectedHangUp).performClick();
            await(() -> line1.getState() == 0);
        }
    }
}
