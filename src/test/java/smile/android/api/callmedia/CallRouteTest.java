package smile.android.api.callmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import smile.android.api.callmedia.handset.HandsetConnectionReceiver;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.client.TestLines;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** The call's audio route follows the wired headset, and the proximity sensor turns the screen off at the ear. */
@RunWith(RobolectricTestRunner.class)
public class CallRouteTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private Server server;
	private ClientSingleton singleton;

	@Before
	public void signIn() throws Exception {
		server = MobileApplicationTest.startSignedIn("alice", "secret", null);
		singleton = ClientSingleton.getClassSingleton();
	}

	@After
	public void endCalls() throws Exception {
		TestLines.set(singleton.getClientConnector(), "line1", 0, null);
		MobileApplicationTest.stop(server);
	}

	private void plug(int state) {
		new HandsetConnectionReceiver().onReceive(context, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	@Test
	public void wiredHeadsetMovesTheCallAudio() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		plug(1);
		assertTrue(singleton.isHeadsetConnected());
		assertEquals(1, singleton.getAudioRoute());

		LineInfo line = TestLines.set(singleton.getClientConnector(), "line1", 3, "200");
		singleton.setAudioRoute(8);
		plug(1);
		assertEquals(1, singleton.getAudioRoute());
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

		plug(0);
		assertFalse(singleton.isHeadsetConnected());
		assertEquals(1, singleton.getAudioRoute());
		line.setMyVideoEnabledFlag(true);
		plug(1);
		plug(0);
		assertEquals(8, singleton.getAudioRoute());
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void proximitySensorTurnsTheScreenOffAndOn() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowSensors.addSensor(proximity);
		TestLines.set(singleton.getClientConnector(), "line1", 3, "200");

		singleton.registerSensorsListeners(true);
		PowerManager.WakeLock screenOff = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOff.isHeld());

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
		PowerManager.WakeLock atEar = ShadowPowerManager.getLatestWakeLock();
		assertFalse(screenOff.isHeld());
		assertTrue(atEar.isHeld());
		SensorEvent far = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build();
		shadowSensors.sendSensorEventToListeners(far);
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertFalse(atEar.isHeld());
		assertTrue(screenOn.isHeld());

		singleton.registerSensorsListeners(false);
		assertTrue(shadowSensors.getListeners().isEmpty());
		assertFalse(screenOn.isHeld());
	}
}
