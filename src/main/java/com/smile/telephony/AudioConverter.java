/*
 * Converts audio between codecs through 16-bit linear PCM at 8 kHz: a source codec is decoded to
 * PCM and the PCM is encoded to the target. G.711 A-law and u-law are done here, Opus through
 * codec.Opus, gain control (PCM16LINEAR_A) and the resampling of WAV PCM at other rates or with
 * more channels through audio.SignalProcessor. G.729A, G.723.1 (TrueSpeech) and T.38 have no
 * converter in this build: a conversion into or out of them is refused (null), and only a stream
 * already in that codec passes unchanged.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.audio.SignalProcessor;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.codec.Opus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioConverter {

	/** One direction of a conversion with its state. */
	public abstract static class Transcoder {
		/** True when each output unit is a packet that must stay whole. */
		public boolean packets;

		/** Converts len bytes and adds the output units to out. */
		public abstract void process(byte[] b, int off, int len, List out) throws IOException;

		/** Input bytes to read for about outLen bytes of output. */
		public abstract int inputFor(int outLen);

		public void close() {
		}
	}

	/** The WAV formats this converter reads and writes. */
	public static WavAudioFormat[] getAvailableCodecs() {
		return new WavAudioFormat[] { WavAudioFormat.PCM_LINEAR16, AudioCodec.WAV_ULAW, AudioCodec.WAV_ALAW };
	}

	/** Converts a whole buffer, or returns null when the formats cannot be converted. */
	public static byte[] convert(byte[] data, WavAudioFormat from, WavAudioFormat to) throws IOException {
		Transcoder t = getTranscoder(from, to);
		if (t == null)
			return null;
		List units = new ArrayList();
		t.process(data, 0, data.length, units);
		t.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < units.size(); i++)
			out.write((byte[]) units.get(i));
		return out.toByteArray();
	}

	/** Encodes the PCM16LINEAR stream in into codec to, or returns null. */
	public InputStream getInputStream(InputStream in, AudioCodec to) {
		return getInputStream(in, AudioCodec.PCM16LINEAR, new AudioCodec[] { to });
	}

	/** Converts in, which is in codec from, into the first of to that can be reached. */
	public ConvertedInputStream getInputStream(InputStream in, AudioCodec from, AudioCodec[] to) {
		for (int i = 0; to != null && i < to.length; i++) {
			Transcoder t = getTranscoder(from, to[i]);
			if (t != null)
				return new ConvertedInputStream(in, t, to[i]);
		}
		return null;
	}

	public ConvertedInputStream getInputStream(InputStream in, WavAudioFormat from, WavAudioFormat[] to) {
		for (int i = 0; to != null && i < to.length; i++) {
			Transcoder t = getTranscoder(from, to[i]);
			if (t != null)
				return new ConvertedInputStream(in, t, AudioCodec.getAudioCodec(to[i]));
		}
		return null;
	}

	/** A stream taking one of the codecs from and writing PCM16LINEAR to out, or null. */
	public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec[] from) {
		return getOutputStream(out, AudioCodec.PCM16LINEAR, from);
	}

	/** A stream taking the first of from that converts to codec to, writing to out, or null. */
	public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec to, AudioCodec[] from) {
		for (int i = 0; from != null && i < from.length; i++) {
			Transcoder t = getTranscoder(from[i], to);
			if (t != null)
				return new ConvertedOutputStream(out, t, from[i]);
		}
		return null;
	}

	public ConvertedOutputStream getOutputStream(OutputStream out, WavAudioFormat to, WavAudioFormat[] from) {
		for (int i = 0; from != null && i < from.length; i++) {
			Transcoder t = getTranscoder(from[i], to);
			AudioCodec c = AudioCodec.getAudioCodec(from[i]);
			if (t != null && c != null)
				return new ConvertedOutputStream(out, t, c);
		}
		return null;
	}

	private static Transcoder getTranscoder(WavAudioFormat from, WavAudioFormat to) {
		if (from == null || to == null)
			return null;
		AudioCodec target = AudioCodec.getAudioCodec(to);
		if (target == null)
			return null;
		AudioCodec source = AudioCodec.getAudioCodec(from);
		if (source != null)
			return getTranscoder(source, target);
		// Other 16-bit PCM: resampled and mixed down to 8 kHz mono first.
		if (from.getFormatTag() != WavAudioFormat.WAVE_FORMAT_PCM || from.getBitsPerSample() != 16)
			return null;
		Transcoder enc = encoder(target);
		return enc == null ? null : new Chain(new WavPcm(from), enc);
	}

	static Transcoder getTranscoder(AudioCodec from, AudioCodec to) {
		if (from == null || to == null)
			return null;
		if (from.equals(to))
			return new Identity(from.getId() == AudioCodec.OPUSNB.getId());
		Transcoder dec = decoder(from);
		Transcoder enc = encoder(to);
		if (dec == null || enc == null)
			return null;
		return new Chain(dec, enc);
	}

	/** codec to PCM16LINEAR */
	private static Transcoder decoder(AudioCodec c) {
		switch (c.getId()) {
			case 100:
			case 101: return new Identity(false);
			case 5: return new G711(true, false);
			case 9: return new G711(false, false);
			case 110:
				try {
					return new OpusDecode(((Opus) AudioCodec.OPUSNB).newDecoder());
				} catch (Exception e) {
					return null;
				}
		}
		return null;
	}

	/** PCM16LINEAR to codec */
	private static Transcoder encoder(AudioCodec c) {
		switch (c.getId()) {
			case 100: return new Identity(false);
			case 101: return new Agc();
			case 5: return new G711(true, true);
			case 9: return new G711(false, true);
			case 110:
				try {
					Opus opus = c instanceof Opus ? (Opus) c : (Opus) AudioCodec.OPUSNB;
					return new OpusEncode(opus.newEncoder());
				} catch (Exception e) {
					return null;
				}
		}
		return null;
	}

	static class Identity extends Transcoder {
		Identity(boolean packets) {
			this.packets = packets;
		}

		public void process(byte[] b, int off, int len, List out) {
			if (len > 0 || packets) {
				byte[] u = new byte[len];
				System.arraycopy(b, off, u, 0, len);
				out.add(u);
			}
		}

		public int inputFor(int outLen) {
			return outLen;
		}
	}

	static class Chain extends Transcoder {
		private final Transcoder first, second;
		private final List mid = new ArrayList();

		Chain(Transcoder first, Transcoder second) {
			this.first = first;
			this.second = second;
			packets = second.packets;
		}

		public void process(byte[] b, int off, int len, List out) throws IOException {
			mid.clear();
			first.process(b, off, len, mid);
			for (int i = 0; i < mid.size(); i++) {
				byte[] u = (byte[]) mid.get(i);
				second.process(u, 0, u.length, out);
			}
		}

		public int inputFor(int outLen) {
			return first.inputFor(second.inputFor(outLen));
		}

		public void close() {
			first.close();
			second.close();
		}
	}

	/** Keeps an odd trailing byte until the next call, so samples never split. */
	abstract static class Samples extends Transcoder {
		private byte[] rest = new byte[0];

		byte[] join(byte[] b, int off, int len, int align) {
			byte[] all = new byte[rest.length + len];
			System.arraycopy(rest, 0, all, 0, rest.length);
			System.arraycopy(b, off, all, rest.length, len);
			int whole = all.length - all.length % align;
			rest = new byte[all.length - whole];
			System.arraycopy(all, whole, rest, 0, rest.length);
			if (whole == all.length)
				return all;
			byte[] w = new byte[whole];
			System.arraycopy(all, 0, w, 0, whole);
			return w;
		}
	}

	/** G.711 (ITU-T G.711) A-law or u-law, one byte per sample. */
	static class G711 extends Samples {
		private final boolean alaw, encode;

		G711(boolean alaw, boolean encode) {
			this.alaw = alaw;
			this.encode = encode;
		}

		public void process(byte[] b, int off, int len, List out) {
			if (encode) {
				byte[] pcm = join(b, off, len, 2);
				byte[] u = new byte[pcm.length / 2];
				for (int i = 0; i < u.length; i++) {
					short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
					u[i] = alaw ? linear2alaw(s) : linear2ulaw(s);
				}
				if (u.length > 0)
					out.add(u);
			} else if (len > 0) {
				byte[] u = new byte[len * 2];
				for (int i = 0; i < len; i++) {
					int s = alaw ? alaw2linear(b[off + i]) : ulaw2linear(b[off + i]);
					u[2 * i] = (byte) s;
					u[2 * i + 1] = (byte) (s >> 8);
				}
				out.add(u);
			}
		}

		public int inputFor(int outLen) {
			return encode ? outLen * 2 : outLen / 2;
		}
	}

	public static byte linear2ulaw(int pcm) {
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > 32635)
			pcm = 32635;
		pcm += 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	public static int ulaw2linear(byte u) {
		int v = ~u & 0xff;
		int t = ((v & 0x0f) << 3) + 0x84;
		t <<= (v & 0x70) >> 4;
		return (v & 0x80) != 0 ? 0x84 - t : t - 0x84;
	}

	public static byte linear2alaw(int pcm) {
		int mask;
		if (pcm >= 0)
			mask = 0xd5;
		else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		if (pcm > 32767)
			pcm = 32767;
		int seg = 0;
		for (int end = 0xff; seg < 8 && pcm > end; end = (end << 1) | 1)
			seg++;
		if (seg >= 8)
			return (byte) (0x7f ^ mask);
		int aval = seg << 4;
		aval |= seg < 2 ? (pcm >> 4) & 0x0f : (pcm >> (seg + 3)) & 0x0f;
		return (byte) (aval ^ mask);
	}

	public static int alaw2linear(byte a) {
		int v = (a ^ 0x55) & 0xff;
		int t = (v & 0x0f) << 4;
		int seg = (v & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else if (seg == 1)
			t += 0x108;
		else
			t = (t + 0x108) << (seg - 1);
		return (v & 0x80) != 0 ? t : -t;
	}

	/** PCM into Opus packets, one per 20 ms frame. */
	static class OpusEncode extends Samples {
		private final Opus.Encoder enc;

		OpusEncode(Opus.Encoder enc) {
			this.enc = enc;
			packets = true;
		}

		public void process(byte[] b, int off, int len, List out) throws IOException {
			byte[] pcm = join(b, off, len, Opus.FRAME_BYTES);
			try {
				for (int i = 0; i < pcm.length; i += Opus.FRAME_BYTES)
					out.add(enc.encode(pcm, i));
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		}

		public int inputFor(int outLen) {
			return Opus.FRAME_BYTES;
		}
	}

	/** Each call is one packet; an empty one conceals a lost packet. */
	static class OpusDecode extends Transcoder {
		private final Opus.Decoder dec;

		OpusDecode(Opus.Decoder dec) {
			this.dec = dec;
		}

		public void process(byte[] b, int off, int len, List out) throws IOException {
			try {
				out.add(dec.decode(b, off, len));
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
		}

		public int inputFor(int outLen) {
			return Math.max(1, outLen / 8);
		}
	}

	/** PCM through gain control. */
	static class Agc extends Samples {
		private final SignalProcessor sp = new SignalProcessor(80, 8000, 8000);

		Agc() {
			sp.setAGC(1);
		}

		public void process(byte[] b, int off, int len, List out) {
			byte[] pcm = join(b, off, len, 2);
			if (pcm.length > 0) {
				sp.process(pcm);
				out.add(pcm);
			}
		}

		public int inputFor(int outLen) {
			return outLen;
		}
	}

	/** 16-bit WAV PCM of any rate and channel count into 8 kHz mono. */
	static class WavPcm extends Samples {
		private final WavAudioFormat format;
		private final SignalProcessor sp;

		WavPcm(WavAudioFormat format) {
			this.format = format;
			sp = new SignalProcessor(80, 8000, format.getSampleRate());
			sp.setResampler(format.getSampleRate(), 8000);
		}

		public void process(byte[] b, int off, int len, List out) {
			int channels = Math.max(1, format.getChannels());
			byte[] frames = join(b, off, len, 2 * channels);
			int n = frames.length / (2 * channels);
			if (n == 0)
				return;
			byte[] mono = new byte[n * 2];
			for (int i = 0; i < n; i++) {
				int sum = 0;
				for (int c = 0; c < channels; c++) {
					int k = (i * channels + c) * 2;
					sum += (frames[k] & 0xff) | (frames[k + 1] << 8);
				}
				sum /= channels;
				mono[2 * i] = (byte) sum;
				mono[2 * i + 1] = (byte) (sum >> 8);
			}
			byte[] pcm = new byte[(int) ((long) n * 8000 / format.getSampleRate()) * 2];
			sp.resample(mono, pcm);
			if (pcm.length > 0)
				out.add(pcm);
		}

		public int inputFor(int outLen) {
			int k = (int) ((long) outLen * format.getSampleRate() / 8000) * Math.max(1, format.getChannels());
			return Math.max(2, k - k % (2 * Math.max(1, format.getChannels())));
		}
	}
}
