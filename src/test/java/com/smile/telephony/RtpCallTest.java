/*
 * Drives two RTP legs of one test endpoint over loopback. Each leg sends the other a tone, then
 * digits, and then b gets a hand-made packet that skips sequence numbers, so loss counts must show
 * up on both sides. The helpers ulaw and pcm carry test audio into and out of u-law, and SrtpTest
 * reuses them.
 */
package com.smile.telephony;

import static com.smile.telephony.MediaTestKit.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.MediaTestKit.RtpLeg;
import com.smile.telephony.MediaTestKit.TestEndpoint;
import com.smile.telephony.rtp.RTPPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class RtpCallTest
{
	/**
	 * Wraps 16-bit PCM in a stream that yields it coded as u-law, for a leg to play.
	 */
	static InputStream ulaw(byte[] pcm)
	{
		return new AudioConverter().getInputStream(new ByteArrayInputStream(pcm), AudioCodec.ULAW);
	}

	static byte[] pcm(ByteArrayOutputStream ulaw) throws Exception
	{
		byte[] u = ulaw.toByteArray();
		// The bytes heard are u-law; decoding them to 16-bit PCM doubles their length and lets
		// level measure the tones.
		return AudioConverter.convert(u, AudioCodec.WAV_ULAW, com.smile.sound.WavAudioFormat.PCM_LINEAR16);
	}

	/** The media half of a call: two RTP legs on loopback exchange u-law audio, RFC 4733 digits and RTCP reports. */
	@Test
	public void legsExchangeAudioDigitsAndReports() throws Exception
	{
		TestEndpoint endpoint = new TestEndpoint();
		RtpLeg a = new RtpLeg(), b = new RtpLeg();
		endpoint.addPort(a);
		endpoint.addPort(b);
		try
		{
			a.setMediaAddress("127.0.0.1", b.getLocalDataPort(), "127.0.0.1");
			b.setMediaAddress("127.0.0.1", a.getLocalDataPort(), "127.0.0.1");
			ByteArrayOutputStream heardA = new ByteArrayOutputStream(), heardB = new ByteArrayOutputStream();
			a.setOutputStream(heardA);
			b.setOutputStream(heardB);
			// a plays dial tone and b busy tone, and the checks tell them apart by frequency, 440
			// Hz for a and 620 Hz for b, so each side proves it hears the other and not itself.
			a.setInputStream(ulaw(Arrays.copyOf(ToneGenerator.get(ToneGenerator.DIAL), 16000)));
			b.setInputStream(ulaw(Arrays.copyOf(ToneGenerator.get(ToneGenerator.BUSY), 8000)));
			for (RtpLeg leg : new RtpLeg[] { a, b })
				assertTrue(leg.startRecord(AudioCodec.ULAW) && leg.startPlayback(AudioCodec.ULAW));
			Thread.sleep(600);
			a.sendDigits("12#");
			b.sendDigits("9");
			assertEquals('1', b.retriveSignal(3));
			assertEquals('2', b.retriveSignal(3));
			assertEquals('#', b.retriveSignal(3));
			assertEquals('9', a.retriveSignal(3));
			assertEquals('\u001a', a.retriveSignal(0));
			Thread.sleep(700);
			a.stopPlayback();

			byte[] atB = pcm(heardB), atA = pcm(heardA);
			// Of the 16000 and 8000 PCM bytes sent, at least 75% must come back.
			assertTrue(atB.length > 12000 && atA.length > 6000);
			assertTrue(level(atB, 440) > 2000 && level(atB, 620) * 10 < level(atB, 440));
			assertTrue(level(atA, 620) > 2000 && level(atA, 440) * 10 < level(atA, 620));
			assertTrue(a.getPacketsSent() > 40 && b.getPacketsReceived() > 40);

			// A packet of a's stream arriving 4 numbers ahead: b's next report tells a of 4 lost.
			Thread.sleep(100);
			Hashtable sent = null;
			for (Object o : a.rtp.getSessionInfo())
				if (((Hashtable) o).containsKey("To"))
					sent = (Hashtable) o;
			// Sequence number lseq + 5 skips lseq + 1 to lseq + 4, so four packets count as lost;
			// the mask wraps the number, so lseq 65533 gives 2.
			RTPPacket p = new RTPPacket(12 + 160);
			p.setVersion(2);
			p.setSyncSource((Integer) sent.get("ssrc"));
			p.setSequenceNumber(((Integer) sent.get("lseq") + 5) & 0xffff);
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
			{
				s.send(new DatagramPacket(p.getBuffer(), p.getSize(), InetAddress.getLoopbackAddress(), b.getLocalDataPort()));
			}
			// Polls for up to six seconds until b's report reaches a.
			for (int i = 0; i < 60 && a.getPacketsSentLost() != 4; i++)
				Thread.sleep(100);
			assertEquals(4, a.getPacketsSentLost());
			assertEquals(4, b.getPacketsLost());
		}
		finally
		{
			a.clear();
			b.clear();
		}
	}
}
