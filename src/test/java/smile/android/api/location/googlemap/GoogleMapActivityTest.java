package smile.android.api.location.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.R;
import smile.android.api.location.ContactLocation;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/**
 * Alice sends her location into the chat with bob from the map screen, opened by the chat's
 * location button. The fix comes from Robolectric's LocationManager; Play services (the fused
 * provider and the map) are not on the host, so the test hands the fix over through the
 * provider's callback (LocationListener) of the screen's location service. Without the permission,
 * or with location off, the server is told that there is no location.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private MobileApplication app;
    private SessionInfo atBob;
    private ActivityController<GoogleMapActivity> controller;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        // bob's greeting brings the chat to alice's Sessions tab
        bob.sendMessage("Hi", atBob);
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        app = MobileApplication.getInstance();
        ContactLocation.mLastLocation = null;
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob);
    }

    private Location gpsFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(manager).simulateLocation(fix);
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** The map screen as the location button of bob's chat, opened by its row on the Sessions tab, opens it. */
    private ActivityController<GoogleMapActivity> open() throws InterruptedException {
        RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(smile.R.id.sessionsrecycler0);
        await(() -> sessions.getChildCount() == 1);
        sessions.getChildAt(0).performClick();
        ActivityController<RingotelChatActivity> chatScreen = Robolectric.buildActivity(RingotelChatActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        chatScreen.get().findViewById(smile.R.id.ivLocation).performClick();
        Intent intent = shadowOf(chatScreen.get()).getNextStartedActivity();
        chatScreen.pause().stop().destroy();
        controller = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup();
        return controller;
    }

    private static void send(GoogleMapActivity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_ok);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void locationSentIntoTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = gpsFix(52.52, 13.405);
        GoogleMapActivity screen = open().get();
        // the provider hands the fix to the screen's location service
        ContactLocation service = ReflectionHelpers.getField(ClientSingleton.getClassSingleton(), "contactLocation");
        service.onLocationChanged(fix);

        send(screen);
        assertTrue(screen.isFinishing());
        String sent = ClientSingleton.LOCATION_PREFIX + "52.52,13.405";
        await(() -> atBob.getLastMessage() != null && sent.equals(atBob.getLastMessage().getContent()));
        assertEquals("52.52,13.405", ContactLocation.getYourLastLocation());
    }

    /** Whether the server was told that location (MAX_LOCATION twice: no location). */
    private boolean told(double latitude, double longitude) {
        Object location = server.users.get("alice").profile.get("location");
        return location instanceof Map && ((Map) location).get("latitude") instanceof Number
                && ((Number) ((Map) location).get("latitude")).doubleValue() == latitude
                && ((Number) ((Map) location).get("longitude")).doubleValue() == longitude;
    }

    /** The dialog that offers the device's location settings, if one shows (Play services, missing here, show their own). */
    private AlertDialog settingsDialog() {
        String message = app.getString(R.string.location_service_enable2);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                android.widget.TextView text = dialog.findViewById(android.R.id.message);
                if (text != null && message.contentEquals(text.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /** Without the permission there is no fix: the server is told no location, no dialog shows, and nothing is sent. */
    @Test
    public void withoutThePermissionNoLocationIsToldAndNothingSent() throws Exception {
        gpsFix(1, 2);
        GoogleMapActivity screen = open().get();
        await(() -> told(ContactLocation.MAX_LOCATION, ContactLocation.MAX_LOCATION));
        assertNull(settingsDialog());
        assertNull(ContactLocation.getLastLocation());
        send(screen);
        assertTrue(screen.isFinishing());
        Thread.sleep(300);
        assertEquals("Hi", atBob.getLastMessage().getContent());
    }

    /** With location off on the device the server is told no location, and a dialog offers the device's location settings. */
    @Test
    public void locationOffTellsNoLocationAndOffersTheSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GoogleMapActivity screen = open().get();
        await(() -> told(ContactLocation.MAX_LOCATION, ContactLocation.MAX_LOCATION));

        AlertDialog dialog = settingsDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
