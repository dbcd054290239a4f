/*
 * Checks ToneGenerator's tones by frequency, then routes three PCM legs into a Mixer and leg a
 * also into a PipeRecorder. Legs a and b are fed in 160-byte slices, and what a and c hear is
 * collected. Each leg must hear the others' tones but not its own, and the WAV file written on
 * release must hold a's tone. Last, DTMF1 is coded to u-law and A-law and decoded again within a
 * noise bound.
 */
package com.smile.telephony;

import static com.smile.telephony.MediaTestKit.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.MediaTestKit.PcmLeg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ToneMixRecordTest
{
	/** Tones, a three-party mix, one leg recorded to a WAV file, and G.711 both ways. */
	@Test
	public void tonesAreMixedRecordedAndConverted() throws Exception
	{
		byte[] one = ToneGenerator.get(ToneGenerator.DTMF1);
		// 2400 bytes of 16-bit PCM are 1200 samples; the G.711 codes below take one byte each.
		assertEquals(2400, one.length);
		byte[] tone = Arrays.copyOf(one, 1600);
		// DTMF 1 pairs 697 Hz with 1209 Hz; 1336 Hz belongs to other keys and must stay low.
		assertTrue(level(tone, 697) > 8000 && level(tone, 1209) > 8000 && level(tone, 1336) < 800);
		byte[] busy = ToneGenerator.get(ToneGenerator.BUSY);
		assertEquals(1000, ToneGenerator.getTime(ToneGenerator.BUSY));
		assertTrue(level(Arrays.copyOf(busy, 8000), 620) > 8000);

		Mixer mixer = new Mixer();
		PcmLeg a = new PcmLeg("a", AudioCodec.PCM16LINEAR), b = new PcmLeg("b", AudioCodec.PCM16LINEAR),
				c = new PcmLeg("c", AudioCodec.PCM16LINEAR);
		for (PcmLeg leg : new PcmLeg[] { a, b, c })
			assertTrue(leg.route(mixer, 3));
		assertEquals(3, mixer.getRoutedNames().size());
		final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		final File wav = File.createTempFile("leg", ".wav");
		wav.deleteOnExit();
		PipeRecorder recorder = new PipeRecorder();
		// The callback writes the bytes gathered in recorded to the WAV file, which the checks
		// below read after release.
		recorder.setRecorder(recid -> writeWav(wav, recorded.toByteArray()), recorded, "leg a");
		assertTrue(a.route(recorder, 2));

		ByteArrayOutputStream heardA = new ByteArrayOutputStream(), heardC = new ByteArrayOutputStream();
		byte[] frame = new byte[320];
		for (int i = 0; i < 60; i++)
		{
			// i % 10 steps through the 1600 tone bytes and i % 25 through the first 4000 busy
			// bytes, 160 at a time, wrapping around.
			a.writeBuffer(tone, (i % 10) * 160, 160);
			b.writeBuffer(busy, (i % 25) * 160, 160);
			Thread.sleep(10);
			// Drains every full 320-byte frame that is ready before the next slices are written.
			while (a.readBuffer(frame) == 320)
				keepSound(heardA, frame);
			while (c.readBuffer(frame) == 320)
				keepSound(heardC, frame);
		}
		a.unroute(recorder, 2);
		recorder.release();
		for (PcmLeg leg : new PcmLeg[] { a, b, c })
			leg.unroute(mixer, 3);

		byte[] mixC = heardC.toByteArray(), mixA = heardA.toByteArray();
		assertTrue(mixC.length > 6400);
		assertTrue(level(mixC, 1209) > 2000 && level(mixC, 620) > 2000);
		// a hears b's busy tone, and its own 1209 Hz must stay under a tenth of it.
		assertTrue(level(mixA, 620) > 2000 && level(mixA, 1209) * 10 < level(mixA, 620));

		wavFormatHeader header = new wavFormatHeader();
		try (InputStream in = new WaveParser().parseWavHeader(new FileInputStream(wav), header))
		{
			byte[] data = in.readAllBytes();
			assertEquals(WavAudioFormat.PCM_LINEAR16, header.getAudioFormat());
			assertTrue(data.length >= 4800);
			// The recording carries a's own voice: its 1209 Hz outweighs b's 620 Hz at least
			// tenfold.
			assertTrue(level(data, 1209) > 2000 && level(data, 620) * 10 < level(data, 1209));
		}

		Vector formats = new Vector();
		formats.add(AudioCodec.WAV_ULAW);
		formats.add(AudioCodec.WAV_ALAW);
		ToneGenerator.init(formats);
		for (int k = 0; k < 2; k++)
		{
			WavAudioFormat law = (WavAudioFormat) formats.get(k);
			byte[] coded = ToneGenerator.get(ToneGenerator.DTMF1, law);
			assertEquals(1200, coded.length);
			byte[] back = AudioConverter.convert(coded, law, WavAudioFormat.PCM_LINEAR16);
			double signal = 0, noise = 0;
			for (int i = 0; i < one.length; i += 2)
			{
				// Samples are little-endian: the low byte is masked and the high byte keeps its
				// sign, so bytes 0x00, 0x80 give -32768.
				int s = (short) ((one[i] & 0xff) | (one[i + 1] << 8));
				int d = s - (short) ((back[i] & 0xff) | (back[i + 1] << 8));
				signal += (double) s * s;
				noise += (double) d * d;
			}
			// A ratio above 1000 means more than 30 dB of signal over the coding noise.
			assertTrue("G.711 SNR", signal / noise > 1000);
		}
	}

	/** Only the frames with sound: the mixer sends silence while the test is late with its next words. */
	private static void keepSound(ByteArrayOutputStream heard, byte[] frame)
	{
		for (byte b : frame)
			if (b != 0)
			{
				heard.write(frame, 0, frame.length);
				return;
			}
	}

	private static void writeWav(File file, byte[] data)
	{
		wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
		header.setDataLength(data.length);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(header.toByteArray());
			out.write(data);
		}
		catch (Exception e)
		{
			// Any write failure surfaces as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
