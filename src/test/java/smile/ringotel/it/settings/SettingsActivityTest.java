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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;

/** J34: the settings screen stores what is chosen and tells its caller when the theme changed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void choicesAreStoredAndAThemeChangeIsReported() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();

        ((SwitchCompat) activity.findViewById(R.id.swLoadMedia)).setChecked(true);
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7"));
        activity.findViewById(R.id.tvRingtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        activity.finish();

        assertTrue(ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
        assertEquals("content://media/internal/audio/media/7", ClientSettings.getLocalString("keyNotifyRingtone"));
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        SwitchCompat theme = activity.findViewById(R.id.swChangeTheme);
        theme.setChecked(!theme.isChecked());
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
    }
}
