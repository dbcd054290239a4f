package smile.android.api.location.googlemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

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
 * J22: alice sends her location into the chat with bob from the map screen. The fix comes from
 * Robolectric's LocationManager; Play services (the fused provider and the map) are not on the
 * host, so the test hands the fix over through the provider's callback (LocationListener).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private MobileApplication app;
    private SessionInfo chat;
    private SessionInfo atBob;
    private ActivityController<GoogleMapActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob");
        app = MobileApplication.getInstance();
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        chat = me.getSession(me.getContact("bob"));
        atBob = bob.getSession(bob.getContact("alice"));
        ContactLocation.mLastLocation = null;
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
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

    /** The map screen as the chat's location button opens it. */
    private ActivityController<GoogleMapActivity> open() {
        ActivityController<RingotelChatActivity> chatScreen = Robolectric.buildActivity(RingotelChatActivity.class,
                new Intent(app, RingotelChatActivity.class).putExtra("sessionId", chat.getSessionId())).setup();
        chatScreen.get().findViewById(smile.R.id.ivLocation).performClick();
        Intent intent = shadowOf(chatScreen.get()).getNextStartedActivity();
        chatScreen.pause().stop().destroy();
        controller = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup();
        return controller;
    }

    private static void send(GoogleMapActivity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void locationSentIntoTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = gpsFix(52.52, 13.405);
        GoogleMapActivity screen = open().get();
        new ContactLocation(screen).onLocationChanged(fix);

        send(screen);
        assertTrue(screen.isFinishing());
        String sent = ClientSingleton.LOCATION_PREFIX + "52.52,13.405";
        await(() -> atBob.getLastMessage() != null && sent.equals(atBob.getLastMessage().getContent()));
        assertEquals("52.52,13.405", ContactLocation.getYourLastLocation());
    }

    @Test
    public void withoutAFixNothingIsSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsFix(1, 2);
        GoogleMapActivity screen = open().get();
        assertNull(ContactLocation.getLastLocation());
        send(screen);
        assertTrue(screen.isFinishing());
        Thread.sleep(300);
        assertNull(atBob.getLastMessage());
    }
}
