/*
 * Plays a stream over and over: at its end it starts again from the beginning, so a prompt or a
 * tone fills the whole time a caller asks for. The whole source is read into memory on the first
 * pass; a source with no data ends at once.
 */
package com.smile.telephony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CyclePlaybackStream extends InputStream {

	private InputStream in;
	private ByteArrayOutputStream copy = new ByteArrayOutputStream();
	private byte[] data;
	private int pos;

	public CyclePlaybackStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (data == null) {
			int n = in.read(b, off, len);
			if (n > 0) {
				copy.write(b, off, n);
				return n;
			}
			if (n == 0)
				return 0;
			data = copy.toByteArray();
			copy = null;
			pos = 0;
		}
		if (data.length == 0)
			return -1;
		if (pos >= data.length)
			pos = 0;
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	/** Never runs out once anything was read: the start comes again after the end. */
	public int available() throws IOException {
		if (data == null) {
			int n = in.available();
			return n > 0 ? n : copy.size();
		}
		return data.length == 0 ? 0 : 2 * data.length - pos;
	}

	public void close() throws IOException {
		in.close();
	}
}
