/*
 * Narrow-band Opus (RFC 7587): 8 kHz mono audio in 20 ms frames, timed on the 48 kHz RTP clock.
 * The coding itself is handed on to the Concentus library (io.github.jaredmdobson:concentus), a
 * Java port of libopus.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

public class Opus extends AudioCodec {

	public static final int SAMPLE_RATE = 8000;
	/** Samples in one 20 ms frame at 8 kHz. */
	public static final int FRAME_SAMPLES = 160;
	/** Bytes of 16-bit PCM in one frame. */
	public static final int FRAME_BYTES = FRAME_SAMPLES * 2;

	public Opus(int id, String name, int payloadType) {
		super(id, name, payloadType, 48000, 160, 20);
	}

	/** The SDP maxaveragebitrate parameter, or 0 when none was given. */
	int getMaxAverageBitrate() {
		Object o = getParameters().get("maxaveragebitrate");
		try {
			return o == null ? 0 : Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Encoder newEncoder() throws OpusException {
		return new Encoder(getMaxAverageBitrate());
	}

	public Decoder newDecoder() throws OpusException {
		return new Decoder();
	}

	/** Encodes one frame of little-endian PCM at a time into one Opus packet. */
	public static class Encoder {
		private final OpusEncoder enc;
		private final short[] pcm = new short[FRAME_SAMPLES];
		private final byte[] packet = new byte[1275];

		Encoder(int bitrate) throws OpusException {
			enc = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
			if (bitrate > 0)
				enc.setBitrate(bitrate);
		}

		/** Encodes FRAME_BYTES bytes of PCM starting at off. */
		public byte[] encode(byte[] b, int off) throws OpusException {
			for (int i = 0; i < FRAME_SAMPLES; i++)
				pcm[i] = (short) ((b[off + 2 * i] & 0xff) | (b[off + 2 * i + 1] << 8));
			int n = enc.encode(pcm, 0, FRAME_SAMPLES, packet, 0, packet.length);
			byte[] out = new byte[n];
			System.arraycopy(packet, 0, out, 0, n);
			return out;
		}
	}

	/** Decodes one Opus packet at a time into little-endian PCM. */
	public static class Decoder {
		private final OpusDecoder dec;
		private final short[] pcm = new short[SAMPLE_RATE * 120 / 1000];

		Decoder() throws OpusException {
			dec = new OpusDecoder(SAMPLE_RATE, 1);
		}

		/** A zero length asks for one frame of loss concealment. */
		public byte[] decode(byte[] b, int off, int len) throws OpusException {
			int n = len == 0 ? dec.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false)
					: dec.decode(b, off, len, pcm, 0, pcm.length, false);
			byte[] out = new byte[n * 2];
			for (int i = 0; i < n; i++) {
				out[2 * i] = (byte) pcm[i];
				out[2 * i + 1] = (byte) (pcm[i] >> 8);
			}
			return out;
		}
	}
}
