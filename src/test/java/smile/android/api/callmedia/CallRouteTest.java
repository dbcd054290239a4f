package smile.android.api.callmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.dial;
import static smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest.shown;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** In a call placed on the Dial tab, the audio route follows the wired headset, and the proximity sensor turns the screen off at the ear. */
@RunWith(RobolectricTestRunner.class)
public class CallRouteTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Server server;
	private ActivityController<MainActivity> main;

	@Before
	public void signIn() throws Exception {
		server = new Server(0).start();
		server.addUser("alice", "secret");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void signOut() throws Exception {
		main.pause().stop().destroy();
		MobileApplicationTest.stop(server);
	}

	/** The system's broadcast of a wired headset plugged in (1) or out (0). */
	private void plug(int state) {
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Dials the sipp peer on the Dial tab and waits for the call screen of the connected call. */
	private LineInfo call(Sipp sipp) throws Exception {
		LineInfo line = dial(main.get(), "bob@127.0.0.1:" + sipp.port);
		await(() -> line.getState() == 3 && shown(main.get(), R.id.llConnectedHangUp) != null);
		return line;
	}

	@Test
	public void wiredHeadsetMovesTheCallAudio() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		plug(1);
		assertTrue(singleton.isHeadsetConnected());
		assertEquals(1, singleton.getAudioRoute());

		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			LineInfo line = call(sipp);
			// the speaker, switched on the call screen, gives way to a headset plugged in
			shown(main.get(), R.id.llSpeaker).performClick();
			assertEquals(8, singleton.getAudioRoute());
			plug(1);
			assertEquals(1, singleton.getAudioRoute());
			assertFalse(audio.isSpeakerphoneOn());
			assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

			// plugged out in a voice call, the audio stays at the earpiece
			plug(0);
			assertFalse(singleton.isHeadsetConnected());
			assertEquals(1, singleton.getAudioRoute());
			assertFalse(audio.isSpeakerphoneOn());
			shown(main.get(), R.id.llConnectedHangUp).performClick();
			await(() -> line.getState() == 0);
			sipp.assertPassed();
		}
	}

	@Test
	public void proximitySensorTurnsTheScreenOffAndOn() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors.addSensor(proximity);
		main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			// the call screen shows: the sensors are listened to, and the screen is kept on
			LineInfo line = call(sipp);
			await(() -> !sensors.getListeners().isEmpty());
			PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
			assertTrue(screenOff.isHeld());

			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
			PowerManager.WakeLock atEar = ShadowPowerManager.getLatestWakeLock();
			assertFalse(screenOff.isHeld());
			assertTrue(atEar.isHeld());
			SensorEvent far = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build();
			sensors.sendSensorEventToListeners(far);
			PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
			assertFalse(atEar.isHeld());
			assertTrue(screenOn.isHeld());

			// the call ends: the sensors are let go, and so is the screen
			shown(main.get(), R.id.llConnectedHangUp).performClick();
			await(() -> line.getState() == 0 && sensors.getListeners().isEmpty());
			assertFalse(screenOn.isHeld());
			sipp.assertPassed();
		}
	}
}
