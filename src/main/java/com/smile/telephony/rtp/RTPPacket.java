/*
 * An RTP packet (RFC 3550) in a byte buffer: the 12-byte fixed header, CSRC list and header
 * extension, payload, and padding. The buffer may be longer than the packet, so that SRTP can add
 * its tag in place.
 */
package com.smile.telephony.rtp;

public class RTPPacket {

	public static final int HEADER_SIZE = 12;
	/** Room kept after a new packet for an SRTP tag. */
	static final int TRAILER = 16;

	private byte[] buffer;
	private int size;

	/** A zeroed packet of size bytes, header included. */
	public RTPPacket(int size) {
		buffer = new byte[size + TRAILER];
		this.size = size;
	}

	/** The packet held in the first size bytes of data; the array is used, not copied. */
	public RTPPacket(byte[] data, int size) {
		buffer = data;
		this.size = size;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getSize() {
		return size;
	}

	/** Sets the packet length, growing the buffer when it is too short. */
	void setSize(int size) {
		if (size > buffer.length) {
			byte[] b = new byte[size + TRAILER];
			System.arraycopy(buffer, 0, b, 0, this.size);
			buffer = b;
		}
		this.size = size;
	}

	public void setVersion(int version) {
		buffer[0] = (byte) ((buffer[0] & 0x3f) | ((version & 0x03) << 6));
	}

	public boolean getPadding() {
		return (buffer[0] & 0x20) != 0;
	}

	public boolean getExtension() {
		return (buffer[0] & 0x10) != 0;
	}

	public int getCsrcCount() {
		return buffer[0] & 0x0f;
	}

	public boolean getMarker() {
		return (buffer[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		buffer[1] = (byte) (marker ? buffer[1] | 0x80 : buffer[1] & 0x7f);
	}

	public int getPayloadType() {
		return buffer[1] & 0x7f;
	}

	public void setPayloadType(int pt) {
		buffer[1] = (byte) ((buffer[1] & 0x80) | (pt & 0x7f));
	}

	public int getSequenceNumber() {
		return ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
	}

	public void setSequenceNumber(int seq) {
		buffer[2] = (byte) (seq >> 8);
		buffer[3] = (byte) seq;
	}

	/** The 32-bit timestamp, unsigned. */
	public long getTimestamp() {
		return getInt(4) & 0xffffffffL;
	}

	public void setTimestamp(long ts) {
		setInt(4, (int) ts);
	}

	public int getSyncSource() {
		return getInt(8);
	}

	public void setSyncSource(int ssrc) {
		setInt(8, ssrc);
	}

	/** Where the payload starts: after the header, the CSRC list and any header extension. */
	public int getPayloadOffset() {
		int off = HEADER_SIZE + 4 * getCsrcCount();
		if (getExtension() && off + 4 <= size)
			off += 4 + 4 * (((buffer[off + 2] & 0xff) << 8) | (buffer[off + 3] & 0xff));
		return off;
	}

	/** Payload bytes, padding left out. */
	public int getPayloadSize() {
		int n = size - getPayloadOffset();
		if (getPadding() && size > 0)
			n -= buffer[size - 1] & 0xff;
		return Math.max(0, n);
	}

	/** Byte i of the payload. */
	public byte getByte(int i) {
		return buffer[getPayloadOffset() + i];
	}

	int getInt(int off) {
		return ((buffer[off] & 0xff) << 24) | ((buffer[off + 1] & 0xff) << 16) | ((buffer[off + 2] & 0xff) << 8)
				| (buffer[off + 3] & 0xff);
	}

	void setInt(int off, int v) {
		buffer[off] = (byte) (v >> 24);
		buffer[off + 1] = (byte) (v >> 16);
		buffer[off + 2] = (byte) (v >> 8);
		buffer[off + 3] = (byte) v;
	}
}
