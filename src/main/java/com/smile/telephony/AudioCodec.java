/*
 * An audio codec as the telephony layer names it: an internal id (the codec number kept in bits
 * 8-15 of a capability word), the RTP payload type, the sample clock and the size and time of one
 * frame. The constants are templates: getAudioCodec(int) hands out a copy, since a port sets the
 * negotiated payload type and SDP parameters on the codec it works with. Two codecs are equal when
 * their ids are.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.codec.Opus;

import java.util.HashMap;

public class AudioCodec implements Cloneable {

	/** 16-bit linear PCM, 8 kHz mono, 10 ms frames: the format sockets mix and convert through. */
	public static final AudioCodec PCM16LINEAR = new AudioCodec(100, "PCM16", -1, 8000, 160, 10);
	/** The same PCM with automatic gain control applied when converted into. */
	public static final AudioCodec PCM16LINEAR_A = new AudioCodec(101, "PCM16 AGC", -1, 8000, 160, 10);
	/** G.723.1 at 6.3 and 5.3 kbit/s (TrueSpeech), 30 ms frames. */
	public static final AudioCodec TRUESPEECH63 = new AudioCodec(1, "G.723", 4, 8000, 24, 30);
	public static final AudioCodec TRUESPEECH53 = new AudioCodec(2, "G.723 5.3", 4, 8000, 20, 30);
	public static final AudioCodec ALAW = new AudioCodec(5, "G.711A", 8, 8000, 80, 10);
	public static final AudioCodec ULAW = new AudioCodec(9, "G.711U", 0, 8000, 80, 10);
	public static final AudioCodec G729A = new AudioCodec(12, "G.729", 18, 8000, 10, 10);
	/** T.38 fax over UDPTL; RTP carries it raw with the payload type 256. */
	public static final AudioCodec T38UDP = new AudioCodec(98, "T.38", 256, 8000, 160, 20);
	public static final AudioCodec T38TCP = new AudioCodec(99, "T.38 TCP", 257, 8000, 160, 20);
	/** Narrow-band Opus: 8 kHz audio on the 48 kHz RTP clock, 20 ms frames. */
	public static final AudioCodec OPUSNB = new Opus(110, "opus", 110);

	private static final AudioCodec[] CODECS = { PCM16LINEAR, PCM16LINEAR_A, TRUESPEECH63, TRUESPEECH53,
		ALAW, ULAW, G729A, T38UDP, T38TCP, OPUSNB };

	public static final WavAudioFormat WAV_ALAW = new WavAudioFormat(6, 8000, 1, 8);
	public static final WavAudioFormat WAV_ULAW = new WavAudioFormat(7, 8000, 1, 8);
	public static final WavAudioFormat WAV_G729A = new WavAudioFormat(0x83, 8000, 1, 0);
	public static final WavAudioFormat WAV_TRUESPEECH = new WavAudioFormat(0x22, 8000, 1, 1);
	/** Opus packets, passed on one a read or write. */
	public static final WavAudioFormat WAV_OPUS = new WavAudioFormat(0x704F, 8000, 1, 0);

	private int id;
	private String name;
	private int payloadType;
	private int khz;
	private int frameSize;
	private int frameTime;
	private HashMap parameters = new HashMap();

	protected AudioCodec(int id, String name, int payloadType, int khz, int frameSize, int frameTime) {
		this.id = id;
		this.name = name;
		this.payloadType = payloadType;
		this.khz = khz;
		this.frameSize = frameSize;
		this.frameTime = frameTime;
	}

	/** A copy of the codec with this id, or null for an unknown id. */
	public static AudioCodec getAudioCodec(int id) {
		for (int i = 0; i < CODECS.length; i++)
			if (CODECS[i].id == id)
				return CODECS[i].copy();
		return null;
	}

	/** The codec that a WAV file of this format holds, or null when none matches. */
	public static AudioCodec getAudioCodec(WavAudioFormat format) {
		if (format == null)
			return null;
		for (int i = 0; i < CODECS.length; i++)
			if (format.equals(getWavAudioFormat(CODECS[i])))
				return CODECS[i].copy();
		return null;
	}

	/** The WAV format that stores this codec, or null for codecs no WAV file holds. */
	public static WavAudioFormat getWavAudioFormat(AudioCodec codec) {
		if (codec == null)
			return null;
		switch (codec.id) {
			case 100:
			case 101: return WavAudioFormat.PCM_LINEAR16;
			case 5: return WAV_ALAW;
			case 9: return WAV_ULAW;
			case 12: return WAV_G729A;
			case 1: return WAV_TRUESPEECH;
			case 110: return WAV_OPUS;
		}
		return null;
	}

	public AudioCodec copy() {
		try {
			AudioCodec c = (AudioCodec) clone();
			c.parameters = new HashMap(parameters);
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	/** The RTP clock rate in Hz. */
	public int getKhz() {
		return khz;
	}

	/** Bytes of one frame. */
	public int getFrameSize() {
		return frameSize;
	}

	/** Milliseconds of one frame. */
	public int getFrameTime() {
		return frameTime;
	}

	public boolean isFax() {
		return id == 98 || id == 99;
	}

	/** SDP fmtp parameters of the codec; null leaves them as they are. */
	public void setParameters(HashMap params) {
		if (params != null)
			parameters = new HashMap(params);
	}

	public HashMap getParameters() {
		return parameters;
	}

	/** True when one of the codecs is this codec. */
	public boolean match(AudioCodec[] codecs) {
		if (codecs == null)
			return false;
		for (int i = 0; i < codecs.length; i++)
			if (equals(codecs[i]))
				return true;
		return false;
	}

	public boolean equals(Object o) {
		return (o instanceof AudioCodec) && ((AudioCodec) o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return name;
	}
}
