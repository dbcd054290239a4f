/*
 * Reading side of a PipeOutputStream ring buffer: every call, close included, goes to the paired
 * output stream, so both ends share one buffer, one read position and one closed flag.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

/** Входящий поток данных - внутренней очереди. */
public class PipeInputStream extends InputStream {

	PipeOutputStream pos;

	public PipeInputStream(PipeOutputStream pos) {
		this.pos = pos;
	}

	public int available() throws IOException {
		return pos.available();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return pos.read(b, off, len);
	}

	public int read() throws IOException {
		return pos.read();
	}

	public void close() throws IOException {
		pos.close();
	}

	public int getMinBufferSize() {
		return pos.getMinBufferSize();
	}

}
