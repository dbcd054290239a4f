/*
 * Signs alice in against a local Server and opens the settings screen through the Menu tab's
 * settings row. It turns on media autoload and picks a ringtone, then checks that both values are
 * read back after the application restarts. It then flips the theme switch and checks that the
 * screen's result becomes RESULT_OK only in that case. openSettings reads main, so main must be
 * started before it is called, and stop tears down main and the server.
 */
package smile.ringotel.it.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_menu.MenuFragmentTest;
import smile.server.Server;

/** The settings screen, opened from the Menu tab, stores what is chosen for the next start and tells the main screen when the theme changed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;

    @After
    public void stop() throws Exception {
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /**
     * Settings is started for a result, and Robolectric only records it. The recorded intent is
     * used to build the activity through setup.
     */
    private ActivityController<SettingsActivity> openSettings() throws InterruptedException {
        MenuFragmentTest.openMenuTab(main.get()).findViewById(R.id.llMenuSettings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
    }

    @Test
    public void choicesAreKeptForTheNextStartAndAThemeChangeIsReported() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret");
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity activity = controller.get();

        ((SwitchCompat) activity.findViewById(R.id.swLoadMedia)).setChecked(true);
        // The picker's answer carries the chosen URI as EXTRA_RINGTONE_PICKED_URI, the extra the
        // ringtone picker returns.
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
        activity.findViewById(R.id.tvRingtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        activity.finish();
        // Changing only media and ringtone must not report RESULT_OK to the main screen.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();

        // the next start: the Application reads what was kept
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        assertTrue(ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
        assertEquals("content://media/internal/audio/media/7", ClientSettings.getLocalString("keyNotifyRingtone"));

        controller = openSettings();
        activity = controller.get();
        SwitchCompat theme = activity.findViewById(R.id.swChangeTheme);
        // Toggles from whatever state the switch has, so the test works with either starting
        // theme.
        theme.setChecked(!theme.isChecked());
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
    }
}
