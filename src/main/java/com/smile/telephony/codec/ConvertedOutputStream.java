/*
 * An output stream that takes audio in one codec and writes it converted to another stream (see
 * AudioConverter). Each write is converted at once; a write of a whole packet (Opus) stays one
 * packet, and an empty write asks an Opus decoder to conceal a lost packet.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ConvertedOutputStream extends OutputStream {

	private final OutputStream out;
	private final AudioConverter.Transcoder transcoder;
	private final AudioCodec decoder;
	private final List units = new ArrayList();

	public ConvertedOutputStream(OutputStream out, AudioConverter.Transcoder transcoder, AudioCodec decoder) {
		this.out = out;
		this.transcoder = transcoder;
		this.decoder = decoder;
	}

	/** The codec this stream takes. */
	public AudioCodec getDecoder() {
		return decoder;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		units.clear();
		transcoder.process(b, off, len, units);
		for (int i = 0; i < units.size(); i++) {
			byte[] u = (byte[]) units.get(i);
			out.write(u, 0, u.length);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	/** Frees the conversion and leaves the target open. */
	public void release() {
		transcoder.close();
	}

	public void close() throws IOException {
		release();
		out.close();
	}
}
