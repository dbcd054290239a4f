/*
 * Tests media parts without placing calls. It covers RTCP receiver statistics across a sequence
 * wrap and gaps, jitter measurement and a buffered pipe, and codec routing between legs and
 * between endpoints. It also covers Opus coding with concealment of a lost packet, in-band DTMF
 * detection, WAV resampling and voice activity detection. Legs, endpoint and the tone meter come
 * from MediaTestKit.
 */
package com.smile.telephony;

import static com.smile.telephony.MediaTestKit.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.MediaTestKit.PcmLeg;
import com.smile.telephony.MediaTestKit.RtpLeg;
import com.smile.telephony.MediaTestKit.TestEndpoint;
import com.smile.telephony.audio.SignalProcessor;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.codec.DTMFDecoder;
import com.smile.telephony.rtp.RTCPRemoteSource;
import com.smile.telephony.rtp.RTPPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MediaBranchesTest
{
	private static RTPPacket rtp(int seq, long timestamp)
	{
		// A 12-byte RTP header plus 160 payload bytes, one 20 ms frame at 8 kHz in one byte per
		// sample.
		RTPPacket p = new RTPPacket(12 + 160);
		p.setVersion(2);
		p.setSequenceNumber(seq);
		p.setTimestamp(timestamp);
		return p;
	}

	@Test
	public void sequenceWrapCountsCyclesAndGapsCountAsLoss()
	{
		RTCPRemoteSource s = new RTCPRemoteSource(7, "127.0.0.1", 5000);
		// Sequence numbers wrap from 65535 to 0, skip 2, and deliver 4 before 3; the test expects
		// 2 lost.
		for (int seq : new int[] { 65533, 65534, 65535, 0, 1, 4, 3 })
			s.onReceiveData(rtp(seq, seq * 160L), 8);
		assertEquals(2, s.getPacketsLost());
		byte[] report = s.createReport(1);
		// Byte 17 of the report is expected to be 1 after one wrap, here and after the jump below.
		assertEquals(1, report[17]);
		assertEquals(1, report[15]);
		RTCPRemoteSource jump = new RTCPRemoteSource(8, "127.0.0.1", 5000);
		jump.onReceiveData(rtp(65533, 0), 8);
		jump.onReceiveData(rtp(2, 800), 8);
		// Jumping from 65533 to 2 skips 65534, 65535, 0 and 1, which gives 4 lost.
		assertEquals(4, jump.getPacketsLost());
		assertEquals(1, jump.createReport(1)[17]);
	}

	@Test
	public void jitterIsMeasuredAndBufferedAway() throws Exception
	{
		RTCPRemoteSource s = new RTCPRemoteSource(9, "127.0.0.1", 5000);
		for (int i = 0; i < 40; i++)
		{
			s.onReceiveData(rtp(i, i * 160L), 8);
			// Packets carry 160 timestamp units (20 ms) each but arrive alternately 5 and 35 ms
			// apart, so jitter is expected to reach at least 8.
			Thread.sleep(i % 2 == 0 ? 5 : 35);
		}
		assertTrue(s.getJitter() >= 8);

		PipeOutputStream pipe = new PipeOutputStream();
		pipe.setBuffer(160, 10, false, 60, 3000);
		PipeInputStream in = new PipeInputStream(pipe);
		byte[] frame = new byte[160];
		for (int i = 1; i <= 5; i++)
		{
			Arrays.fill(frame, (byte) i);
			pipe.write(frame, 0, 160);
		}
		// Five buffered frames are not enough to release anything; the sixth releases all six in
		// order, and once drained a single frame again reads 0.
		assertEquals(0, in.read(frame, 0, 160));
		Arrays.fill(frame, (byte) 6);
		pipe.write(frame, 0, 160);
		for (int i = 1; i <= 6; i++)
		{
			assertEquals(160, in.read(frame, 0, 160));
			assertEquals(i, frame[0]);
		}
		assertEquals(0, in.read(frame, 0, 160));
		pipe.write(frame, 0, 160);
		assertEquals(0, in.read(frame, 0, 160));
	}

	@Test
	public void codecNegotiationFailsWithoutCommonOrConvertibleCodec() throws Exception
	{
		PcmLeg g729 = new PcmLeg("g", AudioCodec.G729A), ulaw = new PcmLeg("u", AudioCodec.ULAW), alaw = new PcmLeg("a", AudioCodec.ALAW);
		// No route from u-law to G.729A, and no converter from linear PCM to G.729A or TrueSpeech,
		// is expected.
		assertFalse(ulaw.route(g729, 1));
		assertNull(new AudioConverter().getInputStream(new ByteArrayInputStream(new byte[0]), AudioCodec.PCM16LINEAR,
				new AudioCodec[] { AudioCodec.G729A, AudioCodec.TRUESPEECH63 }));
		assertTrue(ulaw.route(alaw, 1));
		byte[] tone = AudioConverter.convert(Arrays.copyOf(ToneGenerator.get(ToneGenerator.BEEP), 1600),
				WavAudioFormat.PCM_LINEAR16, AudioCodec.WAV_ALAW);
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		byte[] frame = new byte[80];
		// 1600 bytes of PCM make 800 A-law bytes, written as ten 80-byte (10 ms) frames; only full
		// frames read on the u-law leg count.
		for (int i = 0; i < tone.length; i += 80)
		{
			alaw.writeBuffer(tone, i, 80);
			if (ulaw.readBuffer(frame) == 80)
				heard.write(frame);
		}
		byte[] pcm = AudioConverter.convert(heard.toByteArray(), AudioCodec.WAV_ULAW, WavAudioFormat.PCM_LINEAR16);
		// 1440 PCM bytes are 720 samples, that is 9 of the 10 frames heard.
		assertEquals(1440, pcm.length);
		assertTrue(level(pcm, 1000) > 10000);

		TestEndpoint e1 = new TestEndpoint(), e2 = new TestEndpoint();
		int[] noTranscoding = { 0, 0, 5000, 15000, 5000, 0x2000 };
		e1.setParameters(noTranscoding);
		e2.setParameters(noTranscoding);
		// With equal parameters, routing fails while e2 offers only 0x0502 and succeeds once
		// 0x0902, the TestEndpoint default, is added.
		e2.setCapabilities(new int[] { 0x0502 });
		RtpLeg u = new RtpLeg(), a = new RtpLeg();
		e1.addPort(u);
		e2.addPort(a);
		assertFalse(u.setRoutedSocket(a));
		e2.setCapabilities(new int[] { 0x0502, 0x0902 });
		assertTrue(u.setRoutedSocket(a));
	}

	@Test
	public void opusKeepsPacketsAndConcealsALostOne() throws Exception
	{
		AudioConverter conv = new AudioConverter();
		// 8000 bytes of beep are 4000 samples, or 0.5 s at 8 kHz.
		ConvertedInputStream enc = conv.getInputStream(new ByteArrayInputStream(Arrays.copyOf(ToneGenerator.get(ToneGenerator.BEEP), 8000)),
				AudioCodec.PCM16LINEAR, new AudioCodec[] { AudioCodec.OPUSNB });
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ConvertedOutputStream dec = conv.getOutputStream(pcm, new AudioCodec[] { AudioCodec.OPUSNB });
		byte[] packet = new byte[1500];
		int packets = 0;
		for (int n; (n = enc.read(packet, 0, packet.length)) > 0; packets++)
		{
			assertTrue(n < 320);
			dec.write(packet, 0, n);
		}
		// 25 packets of 320 PCM bytes (20 ms) each cover the 8000 input bytes.
		assertEquals(25, packets);
		// A zero-length write stands for a lost packet; the decoder is expected to fill it with
		// one more 320-byte frame, 26 × 320 = 8320 bytes in all.
		dec.write(packet, 0, 0);
		assertEquals(26 * 320, pcm.size());
		// The level is measured from byte 1600 on, past the start of the decoded audio.
		assertTrue(level(Arrays.copyOfRange(pcm.toByteArray(), 1600, 8000), 1000) > 8000);
	}

	@Test
	public void inBandDigitsAreFoundAndG729CannotBeDecoded() throws Exception
	{
		RtpLeg leg = new RtpLeg();
		DTMFDecoder decoder = new DTMFDecoder(AudioCodec.ULAW, leg);
		ByteArrayOutputStream tones = new ByteArrayOutputStream();
		tones.write(ToneGenerator.get(ToneGenerator.DTMF5));
		tones.write(ToneGenerator.get(ToneGenerator.DTMFH));
		byte[] u = AudioConverter.convert(tones.toByteArray(), WavAudioFormat.PCM_LINEAR16, AudioCodec.WAV_ULAW);
		decoder.check(u, 0, u.length);
		assertEquals('5', leg.retriveSignal(0));
		assertEquals('#', leg.retriveSignal(0));
		assertEquals('\u001a', leg.retriveSignal(0));
		try
		{
			// Building a decoder for G.729A is expected to throw IOException.
			new DTMFDecoder(AudioCodec.G729A, leg);
			fail("G.729 decoded");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void wavAudioIsResampledAndVoiceIsDetected() throws Exception
	{
		// 3200 frames of 16 kHz stereo 16-bit (4 bytes each) carrying a 1 kHz sine of amplitude
		// 12000 in both channels.
		byte[] wide = new byte[3200 * 4];
		for (int i = 0; i < 3200; i++)
		{
			short v = (short) (12000 * Math.sin(2 * Math.PI * 1000 * i / 16000));
			for (int ch = 0; ch < 2; ch++)
			{
				wide[4 * i + 2 * ch] = (byte) v;
				wide[4 * i + 2 * ch + 1] = (byte) (v >> 8);
			}
		}
		byte[] pcm = AudioConverter.convert(wide, new WavAudioFormat(1, 16000, 2, 16), WavAudioFormat.PCM_LINEAR16);
		// Converting to 8 kHz mono halves 3200 frames to 1600 samples, which is 3200 bytes.
		assertEquals(3200, pcm.length);
		assertTrue(level(pcm, 1000) > 10000 && level(pcm, 3000) < 500);

		SignalProcessor sp = new SignalProcessor(80, 8000, 8000);
		sp.setVAD(1);
		// VAD: silence gives 0 and the tone gives 1; eight more silent frames still give 1, and
		// only the ninth gives 0.
		assertEquals(0, sp.process(new byte[160]));
		assertEquals(1, sp.process(Arrays.copyOf(pcm, 160)));
		for (int i = 0; i < 8; i++)
			assertEquals(1, sp.process(new byte[160]));
		assertEquals(0, sp.process(new byte[160]));
	}
}
