/*
 * Tests the Speed dial tab end to end with alice signed in and RECORD_AUDIO granted. An entry
 * typed into AddSpeedDialContactActivity is handed back to the main screen as its result, and the
 * test then waits for the list and alice's server-side contacts to hold it. Tapping the row dials
 * a Sipp peer that answers on a free local port, and the connector's first line is followed until
 * dropLine ends the call. A long press and the dialog's positive button then delete the entry from
 * both the list and the server.
 */
package smile.ringotel.it.fragments.fragment_speed_dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.smile.telephony.sip.Sipp;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;
import smile.server.Server;

/** On the Speed dial tab, a speed dial added on its screen is made on the server and shown (the list changed on the UI thread), dialled by a tap (a SIP peer answers) and deleted by a long press. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialFragmentTest {

    private Server server;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    @Test
    public void addedShownCalledAndDeleted() throws Exception {
        // The permission is granted before the main screen starts, so it is already held when the
        // call is placed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        MainActivityTest.openTab(activity, R.id.tab_speed_dial_indicator, MainActivity.SPEED_DIAL_TAB);
        ListView list = (ListView) activity.getSpeedDialLayout().getView();
        // try-with-resources closes the Sipp peer once the call steps finish, before the delete
        // steps; -mi and -mp set its media address and a free media port, and -rtp_echo echoes
        // media back.
        try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
            // The number addresses the peer directly: user bob at the loopback host on Sipp's
            // signalling port.
            String number = "bob@127.0.0.1:" + sipp.port;
            activity.findViewById(R.id.tvAction).performClick();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(AddSpeedDialContactActivity.class.getName(), request.getComponent().getClassName());
            ActivityController<AddSpeedDialContactActivity> add = Robolectric.buildActivity(AddSpeedDialContactActivity.class, request).setup();
            // The form's controls are taken by position under the content root: children 0 and 1
            // are the name and number fields, child 2 the control that saves.
            ViewGroup form = (ViewGroup) ((ViewGroup) add.get().findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText("Pizza");
            ((EditText) form.getChildAt(1)).setText(number);
            form.getChildAt(2).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
            // The add screen's RESULT_OK and result intent reach the main screen only through this
            // call, since Robolectric does not deliver them itself.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(add.get()).getResultIntent());
            add.pause().stop().destroy();

            // made on the server from a worker thread, then shown
            await(() -> list.getCount() == 1);
            // Expects exactly one stored contact and reads the first one as a raw Map.
            Map stored = server.users.get("alice").contacts.values().iterator().next();
            assertEquals("speeddial", stored.get("kind"));
            assertEquals(number, stored.get("number"));

            LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // Polls until the line reports state 3 after the tap, then state 0 after dropLine;
            // assertPassed then checks Sipp's scenario result.
            await(() -> line.getState() == 3);
            assertEquals(number, line.getPartyNumber());
            ClientSingleton.getClassSingleton().dropLine(line);
            await(() -> line.getState() == 0);
            sipp.assertPassed();
        }

        // The listener is called directly for position 0 with a null view, which is enough to
        // bring up the delete dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            // Each poll advances the main looper's clock by 50 ms, so the deletion's posted work
            // and the list refresh run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return list.getCount() == 0;
        });
        assertTrue(server.users.get("alice").contacts.isEmpty());
    }
}
