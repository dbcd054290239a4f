package smile.android.api.audio.call.fragment_calls.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.dial;
import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.shown;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smile.telephony.sip.Sipp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivityTest;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenuView;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/**
 * The numpad screen, opened from the picker of the call screen's transfer and add-call buttons:
 * its call history follows the typed text, and a row gives the number called in an answered call,
 * else the call's party (a contact with two phones is called at the one the user picks); a row
 * without a party gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsActivityWithNumpadTest {

    private Server server;
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        for (String user : new String[]{"alice", "bob"}) {
            server.addUser(user, "secret").profile.put("name", user.substring(0, 1).toUpperCase() + user.substring(1));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
    }

    @After
    public void signOut() throws Exception {
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /** The PBX's record of a call with that party (status 6 answered, 12 missed), pushed as the server hands it on. */
    private void record(String session, List<String> parties, int status, String called) {
        Map<String, Object> call = new LinkedHashMap<>(Map.of("id", "c-" + session, "sender", "alice", "time", System.currentTimeMillis(),
                "type", 8, "status", status, "content", "{\"caller\":\"201\",\"called\":\"" + called + "\",\"duration\":42}"));
        server.push("alice", "messageReceived", new LinkedHashMap<>(Map.of("sessionid", session, "message", call,
                "session", Map.of("id", session, "status", -3, "parties", parties))), null);
    }

    /** The history row that shows that text. */
    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvCallNumber)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The call screen's button opens the picker over the main screen; the picker's numpad button opens the numpad screen over it. */
    private ActivityController<?>[] openNumpad(int button, Intent[] started) throws Exception {
        await(() -> shown(main.get(), button) != null);
        shown(main.get(), button).performClick();
        started[0] = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        ActivityController<AddToConferenceActivity> picker = Robolectric.buildActivity(AddToConferenceActivity.class, started[0]).setup();
        picker.get().findViewById(R.id.ibNumpad).performClick();
        started[1] = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        picker.pause();
        return new ActivityController<?>[]{picker, Robolectric.buildActivity(CallsActivityWithNumpad.class, started[1]).setup()};
    }

    /** The screen has finished: the one below takes its result and comes back. */
    private static void close(ActivityController<?> screen, ActivityController<?> below, Intent started) {
        Activity finished = (Activity) screen.get();
        screen.pause();
        shadowOf((Activity) below.get()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        below.resume();
        screen.stop().destroy();
    }

    @Test
    public void historyFollowsTheTypedTextAndARowGivesTheCalledNumberOrTheParty() throws Exception {
        try (Sipp first = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo");
             Sipp second = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            // alice's Dentist, no user of the server, has two phones; his mobile is the second sipp
            String mobile = "dentist@127.0.0.1:" + second.port;
            server.users.get("alice").contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist",
                    "custom", Map.of("Work phone", "dentist@127.0.0.1:" + Sipp.freePort(), "Mobile", mobile))));
            main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
            MainActivity activity = main.get();
            record("s-bob", List.of("alice", "bob"), 6, "+15550100");
            record("s-dentist", List.of("alice", "c1"), 12, "201");
            record("s-none", List.of("alice"), 6, "201");
            await(() -> ClientSingleton.getClassSingleton().getCalls().size() == 3);
            LineInfo line2 = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(1);
            LineInfo line1 = dial(activity, "first@127.0.0.1:" + first.port);
            await(() -> line1.getState() == 3 && shown(activity, R.id.tvTransfer) != null);

            // for a transfer: the list follows the typed text; bob's answered call gives the number it called, with 1005
            Intent[] started = new Intent[2];
            ActivityController<?>[] screens = openNumpad(R.id.tvTransfer, started);
            AddToConferenceActivity picker = (AddToConferenceActivity) screens[0].get();
            CallsActivityWithNumpad numpad = (CallsActivityWithNumpad) screens[1].get();
            RecyclerView list = numpad.getRecyclerView();
            MyKeyboard keyboard = numpad.findViewById(R.id.keyboard);
            await(() -> list.getAdapter().getItemCount() == 3);
            keyboard.setText("xyz");
            await(() -> list.getAdapter().getItemCount() == 0);
            keyboard.setText("Bo");
            await(() -> list.getAdapter().getItemCount() == 1);
            row(list, "Bob").performClick();
            assertTrue(numpad.isFinishing());
            assertEquals(1005, shadowOf(numpad).getResultCode());
            assertEquals("+15550100", shadowOf(numpad).getResultIntent().getStringExtra("callNumber"));
            close(screens[1], screens[0], started[1]);
            // the picker's transfer menu is left (back), and so is the picker (home): the line is handed back
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(picker).clickMenuItem(android.R.id.home);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            assertEquals(line1.hashCode(), shadowOf(picker).getResultIntent().getIntExtra(Constants.LINE_INFO_HASH, 0));
            close(screens[0], main, started[0]);

            // to add a call: a row without a party gives nothing; the Dentist's missed call gives the Dentist, who is
            // called at the number picked from his phones
            screens = openNumpad(R.id.tvAddCall, started);
            numpad = (CallsActivityWithNumpad) screens[1].get();
            RecyclerView calls = numpad.getRecyclerView();
            await(() -> calls.getAdapter().getItemCount() == 3);
            row(calls, "").performClick();
            assertFalse(numpad.isFinishing());
            row(calls, "Dentist").performClick();
            assertEquals(CallsActivityWithNumpad.PICK_CONTACT_REQUEST, shadowOf(numpad).getResultCode());
            assertEquals("Dentist", shadowOf(numpad).getResultIntent().getSerializableExtra("contactId").toString());
            assertFalse(shadowOf(numpad).getResultIntent().hasExtra("callNumber"));
            close(screens[1], screens[0], started[1]);
            assertTrue(((Activity) screens[0].get()).isFinishing());
            Dialog before = ShadowDialog.getLatestDialog();
            close(screens[0], main, started[0]);
            await(() -> ShadowDialog.getLatestDialog() != before);
            MyMenuView phones = AddToConferenceActivityTest.menu(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            // the title, then the two phones
            assertEquals(3, phones.getChildCount());
            for (int i = 1; i < phones.getChildCount(); i++) {
                if (mobile.equals(((MenuItemValue) phones.getChildAt(i).getTag()).getValue())) {
                    phones.getChildAt(i).performClick();
                }
            }
            await(() -> line2.getState() == 3);
            assertEquals(mobile, line2.getPartyNumber());

            ClientSingleton.getClassSingleton().dropLine(line2);
            ClientSingleton.getClassSingleton().dropLine(line1);
            await(() -> line1.getState() == 0 && line2.getState() == 0);
            first.assertPassed();
            second.assertPassed();
        }
    }
}
