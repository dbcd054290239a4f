/*
 * Shows the single settings page and applies a light or dark theme when asked. It also takes the
 * results of two screens it starts, a phone-account check and a ringtone pick, and on leaving
 * saves the page. The saved flag and the theme flag together decide what the caller is told.
 */
package smile.ringotel.it.settings;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.settings.settings.SettingsFragment;

/**
 * Hosts the settings screen. Leaving it saves the settings; a changed theme is answered with
 * RESULT_OK, on which MainActivity recreates itself. The PBX and e-mail settings pages
 * (setFragment 2 and 3) are not in this program.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Set only by setFragment(1); onActivityResult and finish call it without a null check, so
     * page 1 must be shown first.
     */
    private SettingsFragment settingsFragment;
    private boolean themeChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Page 1 is the only page built here.
        setFragment(1);
    }

    public void setFragment(int page) {
        if (page == 1) {
            settingsFragment = SettingsFragment.newInstance();
            // commitNow attaches the fragment before this method returns, so settingsFragment is
            // usable right after the call.
            getSupportFragmentManager().beginTransaction().replace(R.id.flSettings, settingsFragment).commitNow();
        } else {
            ClientSingleton.toLog("SettingsActivity", "no settings page " + page);
        }
    }

    public void switchTheme() {
        // Remembered so finish reports RESULT_OK even when save() finds nothing else changed.
        themeChanged = true;
        // AppCompat recreates its started activities when the default night mode changes, so the
        // screen redraws in the new theme.
        AppCompatDelegate.setDefaultNightMode(ClientSingleton.IS_DARK_THEME ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1101) {
            // Runs for any result code, so the page rechecks the phone account even when that
            // screen was cancelled.
            settingsFragment.checkedPhoneAccount();
        } else if (requestCode == 1102 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The ringtone picker returns a null URI for silent; that case leaves the stored
            // ringtone as it was.
            if (uri != null) {
                ClientSettings.setLocalParameter("keyNotifyRingtone", uri.toString());
            }
        }
    }

    @Override
    public void finish() {
        try {
            // save() is evaluated first, so the settings are saved even when the theme changed.
            if (settingsFragment.save() || themeChanged) {
                setResult(RESULT_OK);
            }
        } catch (Exception e) {
            // If save throws, no result is set and the caller gets RESULT_CANCELED even after a
            // theme change; the activity still closes.
            ClientSingleton.errorToLog(e);
        }
        super.finish();
    }
}
