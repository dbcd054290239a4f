/*
 * An input stream that reads another stream in one codec and returns it converted to another
 * (see AudioConverter). Reads follow the source: a source that has nothing ready yet (a pipe
 * returns 0) gives 0, and its end gives -1. When the target codec is packet based (Opus), each
 * read returns one whole packet.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class ConvertedInputStream extends InputStream {

	private final InputStream in;
	private final AudioConverter.Transcoder transcoder;
	private final AudioCodec encoder;
	private final LinkedList units = new LinkedList();
	private int unitPos;

	public ConvertedInputStream(InputStream in, AudioConverter.Transcoder transcoder, AudioCodec encoder) {
		this.in = in;
		this.transcoder = transcoder;
		this.encoder = encoder;
	}

	/** The codec this stream returns. */
	public AudioCodec getEncoder() {
		return encoder;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n;
		while ((n = read(b, 0, 1)) == 0)
			Thread.yield();
		return n < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (units.isEmpty()) {
			int need = transcoder.inputFor(len);
			byte[] raw = new byte[need > 0 ? need : len];
			int n = in.read(raw, 0, raw.length);
			if (n <= 0)
				return n;
			List out = new LinkedList();
			transcoder.process(raw, 0, n, out);
			units.addAll(out);
			unitPos = 0;
			if (units.isEmpty())
				return 0;
		}
		int done = 0;
		while (!units.isEmpty() && done < len) {
			byte[] u = (byte[]) units.getFirst();
			int k = Math.min(len - done, u.length - unitPos);
			System.arraycopy(u, unitPos, b, off + done, k);
			done += k;
			unitPos += k;
			if (unitPos >= u.length) {
				units.removeFirst();
				unitPos = 0;
				if (transcoder.packets)
					break;
			}
		}
		return done;
	}

	/** Converted bytes waiting, and about what the source's waiting bytes convert to. */
	public int available() throws IOException {
		int n = -unitPos;
		for (int i = 0; i < units.size(); i++)
			n += ((byte[]) units.get(i)).length;
		int raw = in.available();
		int step = transcoder.inputFor(320);
		return n + (raw > 0 && step > 0 ? (int) ((long) raw * 320 / step) : raw);
	}

	/** Frees the conversion and leaves the source open. */
	public void release() {
		transcoder.close();
		units.clear();
	}

	public void close() throws IOException {
		release();
		in.close();
	}
}
