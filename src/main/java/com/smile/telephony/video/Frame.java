/*
 * Holds one video frame, encoded or decoded, with its timestamp, key-frame flag and image
 * geometry; FrameBuffer queues, orders and replaces these.
 */
package com.smile.telephony.video;

public class Frame {

	public boolean key;

	/**
	 * Compared modulo 2^32 by FrameBuffer and measured there in the same 90 kHz ticks as the
	 * jitter delay.
	 */
	public long timestamp;
	
	public byte[] data;
	
	public int width;
	
	public int height;
	
	public int bytesPerRow;
	
	public String pixformat;
	
	public int seqNumber;
	
	public Frame(byte[] data, long timestamp, int width, int height, int bytesPerRow)
	{
		this.data=data;
		this.timestamp=timestamp;
		this.width=width;
		this.height=height;
		this.bytesPerRow=bytesPerRow;
	}
	
	/**
	 * Leaves width, height and bytesPerRow at zero for the caller to fill in, as
	 * FrameBuffer.decodeFrame does.
	 */
	public Frame(byte[] data, long timestamp)
	{
		this.data=data;
		this.timestamp=timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setKey() {
		this.key = true;
	}

	public boolean isKey() {
		return key;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
