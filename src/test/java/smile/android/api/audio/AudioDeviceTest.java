/*
 * Replaces the shadow microphone with a source that produces a square wave, and collects what the
 * shadow AudioTrack plays. One test records a voice message and checks the 44-byte WAV header
 * fields and the samples behind them. The other places a call from the Dial tab to a SIPp scenario
 * that echoes RTP, and waits for the wave to come back through the speaker. peak gives the largest
 * sample magnitude in 16-bit little-endian PCM.
 */
package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.sip.Sipp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_dial.DialFragmentTest;
import smile.server.Server;

/** Call audio on the device: the microphone through AudioRecord, the speaker through AudioTrack, and a voice message saved as WAV. */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {

	/** The microphone says a square wave of amplitude 1000. */
	@Before
	public void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes 16-bit little-endian samples. n keeps counting across reads, so the sign
				// flips every 20 samples. That gives a 40-sample period, which is 200 Hz at 8000
				// samples per second.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short s = (short) ((n / 20) % 2 == 0 ? 1000 : -1000);
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	@After
	public void release() {
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.resetTest();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 250 times, 20 ms apart, about 5 s in all. The final assert makes a timeout
		// fail.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static int peak(byte[] pcm, int from) {
		int peak = 0;
		for (int i = from; i + 1 < pcm.length; i += 2) {
			// The low byte is masked and the high byte keeps its sign through the shift, which
			// gives the signed sample. abs is taken as an int, so -32768 becomes 32768.
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return peak;
	}

	@Test
	public void messageRecorderWritesAWavFile() throws Exception {
		MessageRecorder recorder = new MessageRecorder("message1");
		recorder.start();
		await(() -> recorder.getAmplitude() == 1000);
		recorder.setPause(true);
		Thread.sleep(50);
		String path = recorder.stop();
		byte[] wav = Files.readAllBytes(new File(path).toPath());
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size excludes the 8 bytes of the RIFF id and the size field itself.
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		// Format 1 is PCM. 8000 Hz with 16000 bytes per second is 2 bytes per frame, which is mono
		// 16-bit.
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16000, header.getInt(28));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// The data size is everything after the 44-byte header. The next line requires at least
		// 160 bytes: 80 samples, 10 ms at 8000 Hz.
		assertEquals(wav.length - 44, header.getInt(40));
		assertTrue(wav.length - 44 >= 160);
		// The recorded peak must reach at least 900 of the source's 1000.
		assertTrue(peak(wav, 44) >= 900);
	}

	/**
	 * In a call placed from the Dial tab the phone takes the device's audio: the microphone
	 * (AudioRecord) goes to the far end, which sends it back, and the speaker (AudioTrack) plays it.
	 */
	@Test
	public void callCarriesTheMicrophoneAndPlaysTheFarEnd() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		Server server = new Server(0).start();
		server.addUser("alice", "secret");
		ActivityController<MainActivity> controller = null;
		try (Sipp pbx = new Sipp("pbx.xml", null, "-m", "2", "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			controller = DialFragmentTest.startAtPbx(server, pbx);
			DialFragment dial = controller.get().getDialViewLayout();
			DialFragmentTest.press(dial.getKeyboard(), '7');
			LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLines().get(0);
			dial.getView().findViewById(R.id.ibCall).performClick();
			// The first line must reach state 3 before played audio is checked.
			MobileApplicationTest.await(() -> line.getState() == 3);
			MobileApplicationTest.await(() -> {
				synchronized (played) {
					return peak(played.toByteArray(), 0) >= 900;
				}
			});
			// Dropping the line must bring it back to state 0.
			ClientSingleton.getClassSingleton().dropLine(line);
			MobileApplicationTest.await(() -> line.getState() == 0);
		} finally {
			if (controller != null) {
				controller.pause().stop().destroy();
			}
			MobileApplicationTest.stop(server);
		}
	}
}
