package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.ToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

public class SipCallTest
{
	/** Three seconds of dial tone in u-law. */
	static byte[] tone() throws Exception
	{
		byte[] t = AudioConverter.convert(ToneGenerator.get(ToneGenerator.DIAL), WavAudioFormat.PCM_LINEAR16, AudioCodec.WAV_ULAW);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (out.size() < 24000)
			out.write(t, 0, t.length);
		return out.toByteArray();
	}

	/** Whether the 160 bytes heard from offset are a piece of what was sent. */
	static boolean echoes(byte[] sent, byte[] heard, int offset)
	{
		byte[] piece = Arrays.copyOfRange(heard, offset, offset + 160);
		for (int i = 0; i + 160 <= sent.length; i++)
			if (Arrays.equals(piece, Arrays.copyOfRange(sent, i, i + 160)))
				return true;
		return false;
	}

	/** Plays sent on an answered call and records for two seconds; returns what was heard. */
	static byte[] talk(final SipPort port, final byte[] sent)
	{
		assertEquals(AudioCodec.ULAW.getId(), port.getAudioCodecs(0)[0].getId());
		new Thread()
		{
			public void run()
			{
				port.play(new ByteArrayInputStream(sent), null, 10, AudioCodec.WAV_ULAW);
			}
		}.start();
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		port.record(heard, null, 0, 2, AudioCodec.WAV_ULAW);
		return heard.toByteArray();
	}

	/**
	 * A call out to the peer, which echoes the RTP: the audio sent comes back, digits go as
	 * RFC 2833 events (and come back) and as INFO; the peer holds and resumes the call with
	 * re-INVITEs and transfers it with REFER, whose outcome goes back by NOTIFY; then a hang-up.
	 */
	@Test
	public void callsOutTalksHoldsAndTransfers() throws Exception
	{
		SipPort port = Sipp.device()[0];
		try (Sipp sipp = new Sipp("called.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo"))
		{
			String result = port.makeCall("sip:bob@127.0.0.1:" + sipp.port, 0, new CallInfo("test"));
			while (result.equals("ALERTED") || result.equals("PROGRESS"))
				result = port.progressCall(5);
			assertEquals("VOICE", result);
			byte[] sent = tone(), heard = talk(port, sent);
			assertTrue(heard.length > 8000 && echoes(sent, heard, 4000));
			assertTrue(port.getPacketsReceived() > 50);
			port.sendDigits("12");
			assertEquals('1', port.retriveSignal(3));
			assertEquals('2', port.retriveSignal(3));

			Hashtable props = new Hashtable();
			props.put("H323_PARAMETERS", new int[] { 1, 0, 5000, 15000, 5000, 0 });
			port.setEndpointProperties(props);
			port.sendDigits("5");
			assertEquals('!', port.retriveSignal(5));
			for (char c : "!200!".toCharArray())
				assertEquals(c, port.retriveSignal(5));
			Thread.sleep(200); // the time to reach the transfer target
			port.sendDigits("$");
			port.dropCall(16);
			sipp.assertPassed();
		}
	}

	/** A call from the peer is offered, rings, is answered, carries audio both ways and ends with the peer's BYE. */
	@Test
	public void answersACallFromThePeer() throws Exception
	{
		SipPort port = Sipp.device()[1];
		assertEquals(0, port.waitCall(0));
		try (Sipp sipp = new Sipp("calling.xml", "127.0.0.1:" + Sipp.endpoint.getListenerPort(), "-s", "alice",
				"-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo"))
		{
			long end = System.currentTimeMillis() + 10000;
			while (port.waitCall(0) == 0 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("alice", port.getCalledNumber());
			assertEquals("peer", port.getCallingNumber());
			assertTrue(port.proceed());
			assertEquals(1, port.acceptCall(0));
			assertTrue(port.answerCall(0));
			byte[] sent = tone(), heard = talk(port, sent);
			assertTrue(heard.length > 8000 && echoes(sent, heard, 4000));
			assertEquals('\u001d', port.retriveSignal(5));
			port.dropCall(16);
			sipp.assertPassed();
		}
	}
}
