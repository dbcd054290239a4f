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
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.client.TestLines;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.server.Server;

/** J31: the call notification follows the line's state and works its buttons; the line gets its Telecom connection. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Server server;
	private ClientSingleton singleton;

	@Before
	public void signIn() throws Exception {
		server = MobileApplicationTest.startSignedIn("alice", "secret", null);
		singleton = ClientSingleton.getClassSingleton();
	}

	@After
	public void signOut() throws Exception {
		TestLines.set(singleton.getClientConnector(), "line1", 0, null);
		MobileApplicationTest.stop(server);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(CallNotification.CALL_NOTIFICATION_ID);
	}

	private String[] buttons() {
		Notification.Action[] actions = notification().actions;
		String[] titles = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			titles[i] = actions[i].title.toString();
		}
		return titles;
	}

	private void press(int button) throws Exception {
		notification().actions[button].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void followsTheLineAndWorksItsButtons() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 2, "200");
		singleton.repaintNotification();
		assertEquals("200", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Incoming call", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(CallNotification.CALL_NOTIFICATION_HIGH_ID, notification().getChannelId());
		assertEquals("[Answer, Decline]", java.util.Arrays.toString(buttons()));

		TestLines.set(singleton.getClientConnector(), "line1", 3, "200");
		singleton.notificationOnConnectLine(line.hashCode());
		assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(CallNotification.CALL_NOTIFICATION_LOW_ID, notification().getChannelId());
		assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		assertEquals("[Hang up, Mute, Speaker]", java.util.Arrays.toString(buttons()));
		press(1);
		assertTrue(audio.isMicrophoneMute());
		assertEquals("Unmute", buttons()[1]);
		press(1);
		assertFalse(audio.isMicrophoneMute());
		press(2);
		assertEquals(8, singleton.getAudioRoute());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals("Earpiece", buttons()[2]);
		press(2);
		assertEquals(1, singleton.getAudioRoute());

		TestLines.set(singleton.getClientConnector(), "line1", 4, "200");
		singleton.notificationOnHold(line.hashCode());
		assertEquals("On hold", notification().extras.getString(Notification.EXTRA_TEXT));

		TestLines.set(singleton.getClientConnector(), "line1", 0, null);
		singleton.repaintNotification();
		assertNull(notification());
	}

	private boolean vibrating() {
		return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/** J25: a ringing line rings (the ringer is on, so it vibrates) until it is answered from the notification. */
	@Test
	public void ringingLineRingsUntilAnswered() throws Exception {
		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 2, "200");
		singleton.initMediaContentOnPutLine(line);
		MobileApplicationTest.await(this::vibrating);
		press(0);
		MobileApplicationTest.await(() -> !vibrating());
	}

	@Test
	public void lineGetsItsTelecomConnection() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);

		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 2, "200");
		singleton.initMediaConnect(line);
		shadowOf(Looper.getMainLooper()).idle();
		MyConnection incoming = singleton.getConnectionServiceById(line.hashCode());
		assertNotNull(incoming);
		assertEquals(Connection.STATE_RINGING, incoming.getState());
		assertEquals("tel:200", incoming.getAddress().toString());
		assertEquals(Connection.PROPERTY_SELF_MANAGED, incoming.getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED);
		assertFalse(singleton.canCreateCapture());
		TestLines.set(singleton.getClientConnector(), "line1", 0, null);
		incoming.onDisconnectCall(android.telecom.DisconnectCause.REMOTE);
		assertEquals(Connection.STATE_DISCONNECTED, incoming.getState());
		assertNull(singleton.getConnectionServiceById(line.hashCode()));
		assertTrue(singleton.canCreateCapture());
	}

	/** Places a call from MainActivity's Dial tab to the sipp peer that answers it, and waits until it is connected on the call screen. */
	private void callFromTheDialTab(ActivityController<MainActivity> main, Sipp sipp, LineInfo line) throws Exception {
		DialFragment dial = main.get().getDialViewLayout();
		dial.getKeyboard().getEditText().setText("bob@127.0.0.1:" + sipp.port);
		dial.getView().findViewById(smile.R.id.ibCall).performClick();
		MobileApplicationTest.await(() -> line.getState() == 3 && main.get().findViewById(smile.android.api.R.id.llConnectedHangUp) != null
				&& main.get().findViewById(smile.android.api.R.id.llConnectedHangUp).isShown());
	}

	/**
	 * A call placed from the Dial tab has its Telecom connection, active once the far end answers;
	 * where the system refuses the app the call, the call screen and notification show it all the
	 * same (a media session takes the headset's buttons).
	 */
	@Test
	public void placedCallIsActiveOnceAnswered() throws Exception {
		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
		// the system binds the app's connection service
		telecom.setConnectionService(Robolectric.setupService(MyConnectionService26.class));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ClientSettings.setLocalParameter("newInstall", false);
		ActivityController<MainActivity> main = MainActivityTest.build(new Intent(Intent.ACTION_MAIN));
		MobileApplicationTest.await(() -> main.get().getDialViewLayout() != null);
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			callFromTheDialTab(main, sipp, line);
			MyConnection connection = singleton.getConnectionServiceById(line.hashCode());
			MobileApplicationTest.await(() -> connection.getState() == Connection.STATE_ACTIVE);
			main.get().findViewById(smile.android.api.R.id.llConnectedHangUp).performClick();
			MobileApplicationTest.await(() -> line.getState() == 0 && connection.getState() == Connection.STATE_DISCONNECTED);
			sipp.assertPassed();
		}

		telecom.setCallPhonePermission(false);
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			callFromTheDialTab(main, sipp, line);
			MobileApplicationTest.await(() -> notification() != null && "Connected".equals(notification().extras.getString(Notification.EXTRA_TEXT)));
			main.get().findViewById(smile.android.api.R.id.llConnectedHangUp).performClick();
			MobileApplicationTest.await(() -> line.getState() == 0 && notification() == null);
			sipp.assertPassed();
		}
		main.pause().stop().destroy();
	}
}
