/*
 * Reads several 16-bit little-endian PCM streams as one: each read takes the same number of bytes
 * from every source and adds the samples, clipped to 16 bits. A source that has nothing ready adds
 * silence, and one that ends is dropped. The first source added leads: the mix ends with it, so a
 * prompt mixed with a running conversation plays for as long as the prompt.
 */
package com.smile.telephony.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MixedInputStream extends InputStream {

	private final Vector sources = new Vector();

	private int pending = -1;

	public void addInputStream(InputStream in) {
		if (in != null)
			sources.addElement(in);
	}

	public int read() throws IOException {
		if (pending >= 0) {
			int p = pending;
			pending = -1;
			return p;
		}
		byte[] b = new byte[2];
		if (read(b, 0, 2) <= 0)
			return -1;
		pending = b[1] & 0xff;
		return b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (pending >= 0 && len > 0) {
			b[off] = (byte) pending;
			pending = -1;
			return 1;
		}
		len -= len % 2;
		if (sources.isEmpty())
			return -1;
		int[] sum = new int[len / 2];
		byte[] buf = new byte[len];
		int got = 0;
		for (int i = sources.size() - 1; i >= 0; i--) {
			InputStream in = (InputStream) sources.elementAt(i);
			int n = in.read(buf, 0, len);
			if (n < 0) {
				if (i == 0)
					return -1;
				sources.removeElementAt(i);
				continue;
			}
			got = Math.max(got, n - n % 2);
			for (int k = 0; k + 1 < n; k += 2)
				sum[k / 2] += (buf[k] & 0xff) | (buf[k + 1] << 8);
		}
		for (int k = 0; k < got / 2; k++) {
			int v = Math.max(-32768, Math.min(32767, sum[k]));
			b[off + 2 * k] = (byte) v;
			b[off + 2 * k + 1] = (byte) (v >> 8);
		}
		return got;
	}

	/** What the leading source has left. */
	public int available() throws IOException {
		return sources.isEmpty() ? 0 : ((InputStream) sources.firstElement()).available();
	}

	/** Closes the leading source; the others are only borrowed and stay open. */
	public void close() throws IOException {
		if (!sources.isEmpty())
			((InputStream) sources.firstElement()).close();
		sources.removeAllElements();
	}
}
