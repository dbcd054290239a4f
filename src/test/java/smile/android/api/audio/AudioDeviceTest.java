package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;

import java.io.ByteArrayInputStream;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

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
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static int peak(byte[] pcm, int from) {
		int peak = 0;
		for (int i = from; i + 1 < pcm.length; i += 2) {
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
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16000, header.getInt(28));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(wav.length - 44, header.getInt(40));
		assertTrue(wav.length - 44 >= 160);
		assertTrue(peak(wav, 44) >= 900);
	}

	@Test
	public void capturesTheMicrophoneAndPlaysTheStream() throws Exception {
		AudioDevice device = new AudioDevice();
		PipeOutputStream out = new PipeOutputStream();
		out.setBuffer(160, 10, true, 0, 1000);
		PipeInputStream in = new PipeInputStream(out);
		device.createCaptureDevice();
		device.getCaptureDevice().startCapture(out);
		byte[] frame = new byte[160];
		int read = 0;
		while (read < frame.length) {
			read += in.read(frame, read, frame.length - read);
		}
		assertTrue(peak(frame, 0) >= 900);

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		byte[] tone = new byte[3200];
		for (int i = 0; i < tone.length; i += 2) {
			tone[i] = (byte) 0xE8;
			tone[i + 1] = 0x03;
		}
		device.startPlayback(new ByteArrayInputStream(tone));
		await(() -> {
			synchronized (played) {
				return played.size() >= 1600;
			}
		});
		device.closeLine();
	}
}
