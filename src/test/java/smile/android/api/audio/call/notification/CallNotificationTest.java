/*
 * Runs real SIP calls between the app, signed in to a local server, and a sipp peer, then reads
 * the call notification back from the shadow NotificationManager by its fixed id to check its
 * text, channel and action buttons. Buttons are pressed by sending their PendingIntents and
 * draining the main looper, so each check sees the handled result. The tests wait on three line
 * states: 2 while a call rings, 3 once it is connected, and 0 once it is gone. Where Telecom is
 * involved, the shadow TelecomManager is set up before sign-in so that the connection service is
 * bound before any call arrives.
 */
package smile.android.api.audio.call.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.connectionservice.MyConnectionService26;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest;
import smile.android.api.audio.call.layouts.IncomingCallTest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The call notification follows the line of a call with sipp and works its buttons; the line gets its Telecom connection. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Server server;
	private ActivityController<MainActivity> main;

	/**
	 * Adds the alice/secret account that each test's sign-in uses; the activity itself is started
	 * inside each test.
	 */
	@Before
	public void start() throws Exception {
		server = new Server(0).start();
		server.addUser("alice", "secret");
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * main is assigned by each test, not in start, so every test must set it; teardown ends the
	 * activity before it stops the server.
	 */
	@After
	public void signOut() throws Exception {
		main.pause().stop().destroy();
		MobileApplicationTest.stop(server);
	}

	/**
	 * Returns null while no call notification is posted, which shows() and the awaits read as "no
	 * notification".
	 */
	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(CallNotification.CALL_NOTIFICATION_ID);
	}

	/**
	 * Titles come back in action order, so an index here is the index press() takes; this is only
	 * called once a notification is known to exist.
	 */
	private String[] buttons() {
		Notification.Action[] actions = notification().actions;
		String[] titles = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			titles[i] = actions[i].title.toString();
		}
		return titles;
	}

	/**
	 * The null check comes first so that polling before the notification is posted yields false
	 * instead of throwing.
	 */
	private boolean shows(String text) {
		return notification() != null && text.equals(notification().extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * Idling the main looper lets the app handle the sent intent before the caller asserts, so the
	 * check after press(1) sees the new mute state.
	 */
	private void press(int button) throws Exception {
		notification().actions[button].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean vibrating() {
		return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/** A call from sipp rings (the ringer is on, so it vibrates) until it is answered from the notification; the notification goes with the call. */
	@Test
	public void incomingCallRingsUntilAnsweredFromTheNotification() throws Exception {
		// A free port for the app's own SIP side, so that sipp can address the call to it.
		int sipPort = Sipp.freePort();
		main = IncomingCallTest.startSignedIn(server, sipPort);
		LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("calling.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			// Ringing state, notification text and vibration arrive at different times, so all
			// three are awaited together.
			MobileApplicationTest.await(() -> line.getState() == 2 && shows("Incoming call") && vibrating());
			assertEquals("peer", notification().extras.getString(Notification.EXTRA_TITLE));
			// Ringing uses the high channel; the connected call in the last test is checked
			// against the low one.
			assertEquals(CallNotification.CALL_NOTIFICATION_HIGH_ID, notification().getChannelId());
			assertEquals("[Answer, Decline]", java.util.Arrays.toString(buttons()));
			// Index 0 is Answer, by the button order just asserted.
			press(0);
			MobileApplicationTest.await(() -> line.getState() == 3 && !vibrating() && shows("Connected"));
			// the peer hangs up after three seconds
			MobileApplicationTest.await(() -> line.getState() == 0 && notification() == null);
			sipp.assertPassed();
		}
	}

	/** A call from sipp gets its self-managed Telecom connection, ringing; declined from the notification, the connection ends and gives the microphone back. */
	@Test
	public void incomingLineGetsItsTelecomConnection() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		// ALLOW_ALL makes the shadow accept the app's call requests; the last test later withdraws
		// call permission instead.
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		// the system binds the app's connection service
		telecom.setConnectionService(Robolectric.setupService(MyConnectionService26.class));
		int sipPort = Sipp.freePort();
		main = IncomingCallTest.startSignedIn(server, sipPort);
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("declined.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()))) {
			// Connections are looked up by the line's hashCode, so the same key is used again to
			// fetch and release it.
			MobileApplicationTest.await(() -> line.getState() == 2 && singleton.getConnectionServiceById(line.hashCode()) != null
					&& shows("Incoming call"));
			MyConnection incoming = singleton.getConnectionServiceById(line.hashCode());
			assertEquals(Connection.STATE_RINGING, incoming.getState());
			// The Telecom address is the party number "peer" as a tel: URI.
			assertEquals("tel:peer", incoming.getAddress().toString());
			// Masking isolates the self-managed bit, so the values are equal only when that bit is
			// set.
			assertEquals(Connection.PROPERTY_SELF_MANAGED, incoming.getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED);
			// Capture is not allowed while the ringing connection exists; the assertion after the
			// decline checks that it comes back.
			assertFalse(singleton.canCreateCapture());
			// Index 1 is Decline.
			press(1);
			MobileApplicationTest.await(() -> line.getState() == 0 && incoming.getState() == Connection.STATE_DISCONNECTED);
			// Once disconnected, the connection is removed from the singleton's lookup.
			assertNull(singleton.getConnectionServiceById(line.hashCode()));
			assertTrue(singleton.canCreateCapture());
			sipp.assertPassed();
		}
	}

	/**
	 * A call placed from the Dial tab has its Telecom connection, active once the far end answers;
	 * where the system refuses the app the call, the call screen and notification show it all the
	 * same (a media session takes the headset's buttons), and the notification's buttons mute,
	 * switch the speaker and hang up.
	 */
	@Test
	public void placedCallIsActiveOnceAnsweredAndWorkedFromTheNotification() throws Exception {
		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		// the system binds the app's connection service
		telecom.setConnectionService(Robolectric.setupService(MyConnectionService26.class));
		// This sign-in opens no inbound SIP port, since here sipp only answers a call that the app
		// places.
		main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		// With no remote address, sipp waits to be called; its port is where the Dial tab sends
		// the call.
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			callFromTheDialTab(sipp, line);
			MyConnection connection = singleton.getConnectionServiceById(line.hashCode());
			// The connection can reach ACTIVE after the line shows connected, so it is awaited
			// separately.
			MobileApplicationTest.await(() -> connection.getState() == Connection.STATE_ACTIVE);
			main.get().findViewById(smile.android.api.R.id.llConnectedHangUp).performClick();
			MobileApplicationTest.await(() -> line.getState() == 0 && connection.getState() == Connection.STATE_DISCONNECTED);
			sipp.assertPassed();
		}

		// The same line object serves the second call, now placed with call permission refused.
		telecom.setCallPhonePermission(false);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			callFromTheDialTab(sipp, line);
			MobileApplicationTest.await(() -> shows("Connected"));
			// A connected call sits on the low channel with a running chronometer, unlike the high
			// channel used while ringing.
			assertEquals(CallNotification.CALL_NOTIFICATION_LOW_ID, notification().getChannelId());
			assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
			assertEquals("[Hang up, Mute, Speaker]", java.util.Arrays.toString(buttons()));
			// Index 1 is Mute; the title turning to "Unmute" shows that the notification was
			// reposted with the new state.
			press(1);
			assertTrue(audio.isMicrophoneMute());
			assertEquals("Unmute", buttons()[1]);
			press(1);
			assertFalse(audio.isMicrophoneMute());
			// Speaker switches the route to 8 and the title to "Earpiece"; pressing it again
			// brings the route back to 1.
			press(2);
			assertEquals(8, singleton.getAudioRoute());
			assertTrue(audio.isSpeakerphoneOn());
			assertEquals("Earpiece", buttons()[2]);
			press(2);
			assertEquals(1, singleton.getAudioRoute());
			// Index 0 is Hang up, after which the notification is removed along with the call.
			press(0);
			MobileApplicationTest.await(() -> line.getState() == 0 && notification() == null);
			sipp.assertPassed();
		}
	}

	/** Places a call from MainActivity's Dial tab to the sipp peer that answers it, and waits until it is connected on the call screen. */
	private void callFromTheDialTab(Sipp sipp, LineInfo line) throws Exception {
		// dial also returns the line, but the line passed in is the one the caller already holds.
		CallConnectedBaseFragmentTest.dial(main.get(), "bob@127.0.0.1:" + sipp.port);
		MobileApplicationTest.await(() -> line.getState() == 3
				&& CallConnectedBaseFragmentTest.shown(main.get(), smile.android.api.R.id.llConnectedHangUp) != null);
	}
}
