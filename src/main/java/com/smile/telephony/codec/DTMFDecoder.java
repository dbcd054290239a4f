/*
 * Finds DTMF digits in the audio of a call (in-band, when the peer does not send RFC 4733
 * events). Each payload is decoded to 8 kHz PCM, cut into 205-sample blocks (25.6 ms) and tested
 * with the Goertzel filter at the eight DTMF frequencies. A block holds a digit when one row and
 * one column tone stand well above the other tones, the twist between them is within 8 dB and
 * they carry most of the block's energy. A digit seen in two blocks in a row is reported once to
 * the media socket; it is reported again only after a block without it.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.RTPMediaSocket;

import java.io.IOException;
import java.io.OutputStream;

public class DTMFDecoder {

	private static final int N = 205;
	private static final double[] FREQS = { 697, 770, 852, 941, 1209, 1336, 1477, 1633 };
	private static final char[][] KEYS = { { '1', '2', '3', 'A' }, { '4', '5', '6', 'B' }, { '7', '8', '9', 'C' },
		{ '*', '0', '#', 'D' } };
	private static final double[] COEFF = new double[8];

	static {
		for (int i = 0; i < 8; i++)
			COEFF[i] = 2 * Math.cos(2 * Math.PI * FREQS[i] / 8000);
	}

	private final RTPMediaSocket media;
	private final ConvertedOutputStream decoder;
	private final short[] block = new short[N];
	private int filled;
	private char last;
	private char reported;

	/** Throws when the codec cannot be decoded to PCM here. */
	public DTMFDecoder(AudioCodec codec, RTPMediaSocket media) throws IOException {
		this.media = media;
		OutputStream sink = new OutputStream() {
			public void write(int b) {
			}

			public void write(byte[] b, int off, int len) {
				pcm(b, off, len);
			}
		};
		decoder = new AudioConverter().getOutputStream(sink, new AudioCodec[] { codec });
		if (decoder == null)
			throw new IOException("no PCM decoder for " + codec);
	}

	/** Takes one payload of the call's codec. */
	public synchronized void check(byte[] buf, int off, int len) throws IOException {
		decoder.write(buf, off, len);
	}

	private void pcm(byte[] b, int off, int len) {
		for (int i = off; i + 1 < off + len; i += 2) {
			block[filled++] = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
			if (filled == N) {
				filled = 0;
				char c = detect();
				if (c != 0 && c == last && c != reported) {
					reported = c;
					media.digitReceived(c);
				} else if (c == 0 && last == 0)
					reported = 0;
				last = c;
			}
		}
	}

	/** The digit in the block, or 0. */
	private char detect() {
		double[] p = new double[8];
		double total = 0;
		for (int k = 0; k < N; k++)
			total += (double) block[k] * block[k];
		if (total < N * 400.0 * 400.0)
			return 0;
		for (int f = 0; f < 8; f++) {
			double s1 = 0, s2 = 0;
			for (int k = 0; k < N; k++) {
				double s = block[k] + COEFF[f] * s1 - s2;
				s2 = s1;
				s1 = s;
			}
			p[f] = s1 * s1 + s2 * s2 - COEFF[f] * s1 * s2;
		}
		int row = best(p, 0), col = best(p, 4);
		for (int f = 0; f < 8; f++)
			if (f != row && f != col && p[f] * 6 > (f < 4 ? p[row] : p[col]))
				return 0;
		double twist = p[row] / p[col];
		if (twist > 6.3 || twist < 1 / 6.3)
			return 0;
		// The two tones' energy as the Goertzel filter gives it is about N/2 times their part of
		// the block energy.
		if ((p[row] + p[col]) * 2 / N < total * 0.6)
			return 0;
		return KEYS[row][col - 4];
	}

	private static int best(double[] p, int from) {
		int b = from;
		for (int i = from + 1; i < from + 4; i++)
			if (p[i] > p[b])
				b = i;
		return b;
	}

	public void close() throws IOException {
		decoder.release();
	}
}
