/*
 * Helpers shared by the media tests. level measures one tone in PCM, PcmLeg and RtpLeg are ports
 * with fixed answers over a pipe and over RTP, and TestEndpoint is a loopback media endpoint. The
 * legs answer each resource query with constants, so routing and conversion depend only on the
 * codecs they list.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;

import java.io.InputStream;
import java.io.OutputStream;

/** Sockets and an endpoint for the media tests, and a tone meter. */
class MediaTestKit
{
	/** The amplitude of the frequency in 16-bit little-endian PCM (Goertzel). */
	static double level(byte[] pcm, double freq)
	{
		int n = pcm.length / 2;
		// Goertzel coefficient 2cos(2πf/fs) with fs fixed at 8000, so the input must be 8 kHz;
		// 1000 Hz gives 2cos(π/4), about 1.414.
		double c = 2 * Math.cos(2 * Math.PI * freq / 8000), s1 = 0, s2 = 0;
		for (int i = 0; i < n; i++)
		{
			// Little-endian sample: the low byte is masked, and the shifted high byte carries the
			// sign into the short.
			double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) + c * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// Magnitude from the last two states, scaled by 2/n so a sine of amplitude A over whole
		// cycles measures about A. The max guards against small negative rounding, and empty input
		// gives 0.
		return n == 0 ? 0 : 2 * Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - c * s1 * s2)) / n;
	}

	/** A plain pipe leg in the given codecs: the test writes what it says and reads what it hears. */
	static class PcmLeg extends PipeSocket implements Resource
	{
		final String name;
		final AudioCodec[] codecs;

		PcmLeg(String name, AudioCodec... codecs)
		{
			this.name = name;
			this.codecs = codecs;
		}

		/**
		 * The same codecs are returned for either direction.
		 */
		public AudioCodec[] getAudioCodecs(int dir) { return codecs; }
		public int getRecBufferDepth() { return 1; }
		public int getPlayBufferDepth() { return 1; }
		public boolean isCallDisconnected() { return false; }
		public boolean startRecord(AudioCodec codec) { return true; }
		public void stopRecord() { }
		public boolean startPlayback(AudioCodec codec) { return true; }
		public void stopPlayback() { }
		public RouteSocket getRouteSocket() { return this; }
		public int getType() { return PORT; }
		public String getName() { return name; }
		public boolean seize() { return true; }
		public void release() { }
		public int getState() { return STATE_IDLE; }
		public String getErrorMessage() { return ""; }
	}

	/** A call leg over RTP in u-law, connected as a call is (state 4). */
	static class RtpLeg extends RTPMediaSocket
	{
		public AudioCodec[] getAudioCodecs(int dir) { return new AudioCodec[] { AudioCodec.ULAW }; }
		public int getRecBufferDepth() { return 2; }
		public int getPlayBufferDepth() { return 2; }
		public boolean isCallDisconnected() { return false; }
		/**
		 * Record and playback map onto RTP receive and transmit in the given codec.
		 */
		public boolean startRecord(AudioCodec codec) { startReceive(codec); return true; }
		public void stopRecord() { stopReceive(); }
		public boolean startPlayback(AudioCodec codec) { startTransmit(codec, 2, null); return true; }
		public void stopPlayback() { stopTransmit(); }
		public void forceDisconnect() { }
		public RouteSocket getRouteSocket() { return this; }
		public int getType() { return PORT | VOICE | DSP; }
		public boolean seize() { return true; }
		public void release() { }
		public int getState() { return Port.STATE_CALL_CONNECTED; }
		public String getErrorMessage() { return ""; }
		public WavAudioFormat[] getAvailableCodecs(int mode) { return new WavAudioFormat[] { AudioCodec.WAV_ULAW }; }
		/**
		 * Play and record ignore the requested format and always use u-law, the only codec this
		 * leg offers.
		 */
		public int play(InputStream in, char[] term, int timeout, WavAudioFormat format) { return play(in, term, timeout, AudioCodec.ULAW, 2); }
		public int record(OutputStream out, char[] term, int timeout, int duration, WavAudioFormat format) { return record(out, term, timeout, duration, AudioCodec.ULAW); }
	}

	/** An endpoint on 127.0.0.1 offering u-law in packets of two frames. */
	static class TestEndpoint extends MediaEndpoint
	{
		TestEndpoint()
		{
			setAddress("127.0.0.1");
		}

		/**
		 * Used unless setCapabilities replaces it, as MediaBranchesTest does.
		 */
		public int[] getDefaultCapabilities() { return new int[] { 0x0902 }; }
		/**
		 * Used unless setParameters replaces it.
		 */
		public int[] getDefaultParameters() { return new int[] { 0, 0, 5000, 15000, 5000, 0 }; }
		public int getProtocolId() { return 0; }
		public String getDefaultPortName() { return "test"; }
		public void updateRegistration() { }
		public void cancelRegistration(boolean immediate) { }
		public int getListenerPort() { return 0; }
		public String getFeatureServerAlias() { return null; }
		public String getRegistrationAddress() { return null; }
		public String getRegistrationId() { return null; }
	}
}
