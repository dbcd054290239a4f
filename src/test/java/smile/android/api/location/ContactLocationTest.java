package smile.android.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;
import smile.server.User;

/** The location service's rules: what the server is told when location is off, refused or switched. */
@RunWith(RobolectricTestRunner.class)
public class ContactLocationTest {

    private Server server;
    private User alice;
    private MobileApplication app;
    private ActivityController<Activity> controller;
    private Activity activity;
    private LocationManager manager;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", null);
        alice = server.users.get("alice");
        app = MobileApplication.getInstance();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ContactLocation.mLastLocation = null;
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private boolean told(double latitude, double longitude) {
        Object location = alice.profile.get("location");
        return location instanceof Map && ((Map) location).get("latitude") instanceof Number
                && ((Number) ((Map) location).get("latitude")).doubleValue() == latitude
                && ((Number) ((Map) location).get("longitude")).doubleValue() == longitude;
    }

    @Test
    public void locationOffTellsNoLocationAndOffersTheSettings() throws Exception {
        shadowOf(manager).setLocationEnabled(false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new ContactLocation(activity);
        await(() -> told(ContactLocation.MAX_LOCATION, ContactLocation.MAX_LOCATION));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionTellsNoLocationWithoutTheDialog() throws Exception {
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ClientSettings.setLocalParameter("keyGeoEnable", false);
        new ContactLocation(activity);
        await(() -> told(ContactLocation.MAX_LOCATION, ContactLocation.MAX_LOCATION));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ClientSettings.getLocalBoolean("keyGeoEnable", true));
    }

    @Test
    public void sendingSwitchedOffAndOnAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(manager).setLocationEnabled(true);
        ContactLocation location = new ContactLocation(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        location.onLocationChanged(fix);
        assertEquals(ClientSingleton.LOCATION_PREFIX + "48.85,2.35", ContactLocation.getLastLocation());

        location.setModeOfSendLocation(activity, false);
        await(() -> told(ContactLocation.MAX_LOCATION, ContactLocation.MAX_LOCATION));
        assertFalse(ClientSettings.getLocalBoolean("keyGeoEnable", true));

        location.setModeOfSendLocation(activity, true);
        await(() -> told(48.85, 2.35));
        assertTrue(ClientSettings.getLocalBoolean("keyGeoEnable", false));
        location.stopLocationService();
    }
}
