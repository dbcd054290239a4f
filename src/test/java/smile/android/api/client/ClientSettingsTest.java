package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientSettingsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ClientSettings.init(app);
    }

    @Test
    public void valuesPersistInTheDefaultPreferencesUntilRemoved() {
        assertTrue(ClientSettings.getLocalBoolean("newInstall", true));
        assertEquals(2, ClientSettings.getLocalInteger("currentFragment", 2));
        assertNull(ClientSettings.getLocalString("keyNotifyRingtone"));

        ClientSettings.setLocalParameter("newInstall", false);
        ClientSettings.setLocalParameter("currentFragment", 4);
        ClientSettings.setLocalParameter("setnoverifycert", "true");

        assertFalse(ClientSettings.getLocalBoolean("newInstall", true));
        assertEquals(4, ClientSettings.getLocalInteger("currentFragment", 2));
        assertEquals("true", ClientSettings.getLocalString("setnoverifycert", ""));
        // the same store the app reads through PreferenceManager
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentFragment", 0));

        ClientSettings.removeParameter("setnoverifycert");
        assertEquals("", ClientSettings.getLocalString("setnoverifycert", ""));
    }
}
