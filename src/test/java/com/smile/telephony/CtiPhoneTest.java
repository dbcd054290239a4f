package com.smile.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.sip.Sipp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.PhoneLine;

public class CtiPhoneTest
{
	/** A WAV file of seconds of dial tone, 8 kHz 16-bit PCM. */
	static File prompt(int seconds) throws Exception
	{
		byte[] pcm = new byte[16000 * seconds];
		byte[] tone = ToneGenerator.get(ToneGenerator.DIAL);
		for (int i = 0; i < pcm.length; i += tone.length)
			System.arraycopy(tone, 0, pcm, i, Math.min(tone.length, pcm.length - i));
		wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
		header.setDataLength(pcm.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.toByteArray());
		out.write(pcm);
		File file = File.createTempFile("prompt", ".wav");
		file.deleteOnExit();
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	/**
	 * A call dialled on a phone line is offered to its CTI port, placed on a SIP port through
	 * ResourceManager and connected to it; the peer talks Opus and echoes the media, so the
	 * phone hears what it says. On the SIP port a prompt is played, a digit keyed on the phone is
	 * collected, and the far end (the echo of the phone's microphone) is recorded.
	 */
	@Test
	public void phoneLineReachesThePeer() throws Exception
	{
		File prompt = prompt(2), repo = File.createTempFile("telephony", ".properties"), rec = File.createTempFile("rec", ".wav");
		repo.deleteOnExit();
		rec.deleteOnExit();
		System.setProperty("smile.microphone", prompt.getPath());
		Files.writeString(repo.toPath(), "smile.cti.phone.PhoneDevice/lines=a\ncom.smile.telephony.sip.SipDevice/lines=a\n");
		ResourceManager manager = new ResourceManager(repo.getPath());
		SipDevice.setProperty(MediaEndpoint.KEY_ADDRESS, "127.0.0.1");
		SipDevice.setProperty(MediaEndpoint.KEY_PORT, 0);
		CTIPort line = null, sip = null;
		for (portDriver d : manager.getPortDrivers())
			if (((CTIPort)d).getLowLevelDriver() instanceof PhoneLine)
				line = (CTIPort)d;
			else if (((CTIPort)d).getLowLevelDriver() instanceof SipPort)
				sip = (CTIPort)d;
		line.start();
		sip.start();
		PhoneDevice phone = ((PhoneLine)line.getLowLevelDriver()).getDevice();
		try (Sipp sipp = new Sipp("opus.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo"))
		{
			phone.makeCall("bob@127.0.0.1:" + sipp.port);
			assertEquals("RINGS", line.waitForCall(1, 10, false));
			String number = line.getCalledNumber();
			assertEquals("bob@127.0.0.1:" + sipp.port, number);
			assertEquals("VOICE", sip.makeCall(number, 10, "alice"));
			assertEquals("VOICE", line.connect(sip.getRoutingLabel(), 10, "", ""));
			long end = System.currentTimeMillis() + 5000;
			while (phone.getAudioSpeechLevel() < 2000 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue("the phone hears itself", phone.getAudioSpeechLevel() >= 2000);

			assertEquals("EOF", sip.play(prompt, "", 0));
			phone.sendChar('4');
			assertEquals("DTMF", sip.getDigits(1, 5, ""));
			assertEquals("4", sip.getDigitsBuffer());
			assertEquals("TIMEOUT", sip.record(rec, "", 0, 2, WavAudioFormat.PCM_LINEAR16));
			byte[] wav = Files.readAllBytes(rec.toPath());
			assertTrue(wav.length > 24000 && MediaTestKit.level(Arrays.copyOfRange(wav, 44, wav.length), 440) > 2000);
			sip.disconnect();
			line.disconnect();
			sipp.assertPassed();
		}
		finally
		{
			System.clearProperty("smile.microphone");
		}
	}
}
