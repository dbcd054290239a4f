/*
 * Signs alice in to a fresh server, seeds her with a custom contact and three activities, and
 * places a call through a PBX script to that contact's number. On the call screen the activity
 * button opens a menu, and the test checks both which activities it offers and that the picked one
 * is set on the line. The server is created inside the test, so teardown also covers a run that
 * fails before the main screen exists.
 */
package smile.android.api.audio.call.callactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Dialog;

import com.smile.telephony.sip.Sipp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import smile.MainActivity;
import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivityTest;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest;
import smile.android.api.util.menu.MyMenuTitle;
import smile.android.api.util.menu.MyMenuView;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragmentTest;
import smile.server.Server;
import smile.server.User;

/**
 * The call activity: in a call from the Dial tab through the PBX to an outside contact (no user
 * of the server), the call screen's activity button lists that contact's activities on the
 * server; the one picked becomes the line's.
 */
@RunWith(RobolectricTestRunner.class)
public class CallDetailsActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;

    @After
    public void signOut() throws Exception {
        // main stays null if the test fails before startAtPbx returns; without the guard teardown
        // would throw there and the server would not be stopped.
        if (main != null) {
            main.pause().stop().destroy();
        }
        MobileApplicationTest.stop(server);
    }

    /**
     * Builds one activity record; "party" ties it to a contact id, and the LinkedHashMap keeps the
     * keys in insertion order.
     */
    private static Map<String, Object> activity(String id, String type, String party) {
        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("id", id);
        activity.put("type", type);
        activity.put("party", party);
        // A fixed start time keeps every record identical from run to run.
        activity.put("timestart", 1700000000000L);
        return activity;
    }

    @Test
    public void activityPickedOnTheCallScreenBecomesTheLines() throws Exception {
        server = new Server(0).start();
        User alice = server.addUser("alice", "secret");
        // The contact's number, 2001, is the one dialed below, so the call's party resolves to c1.
        alice.contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "oid", "c1", "kind", "custom", "name", "Dentist", "number", "2001")));
        alice.activities.add(activity("a1", "Support", "c1"));
        // a2 belongs to c2, so the menu must leave it out: three children, not four.
        alice.activities.add(activity("a2", "Sales", "c2"));
        alice.activities.add(activity("a3", "Billing", "c1"));
        // sipp's -m option ends the scenario after that many calls.
        try (Sipp pbx = new Sipp("pbx.xml", null, "-m", "2", "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            main = DialFragmentTest.startAtPbx(server, pbx);
            MainActivity activity = main.get();
            LineInfo line = CallConnectedBaseFragmentTest.dial(activity, "2001");
            await(() -> line.getState() == 3 && CallConnectedBaseFragmentTest.shown(activity, R.id.ivCallActivity) != null);
            // The call must count as external, since the dialed number belongs to no server user.
            assertTrue(line.isExternal());

            // The dialog is captured before the tap so the await can tell a newly opened dialog
            // from an older one that getLatestDialog would still return.
            Dialog before = ShadowDialog.getLatestDialog();
            CallConnectedBaseFragmentTest.shown(activity, R.id.ivCallActivity).performClick();
            await(() -> ShadowDialog.getLatestDialog() != before);
            MyMenuView menu = AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // the title (the party's number), then the Dentist's two activities
            assertEquals(3, menu.getChildCount());
            assertEquals("2001", ((MyMenuTitle) menu.getChildAt(0)).getTvTitle().getText().toString());
            // Children are 0 title, 1 Support (a1), 2 Billing (a3), following the insertion order
            // of c1's activities, so index 2 must set Billing.
            menu.getChildAt(2).performClick();
            assertEquals("Billing", line.getActivity().getType());

            // Hanging up and waiting for state 0 leaves the line idle before teardown stops the
            // server.
            CallConnectedBaseFragmentTest.shown(activity, R.id.llConnectedHangUp).performClick();
            await(() -> line.getState() == 0);
        }
    }
}
