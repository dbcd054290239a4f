/*
 * A video encoder or decoder as the video path drives it: x264-style parameters set by name, the
 * frame geometry and rates, and process, which turns one frame (raw image for an encoder, coded
 * frame for a decoder) into the other. H.264 is coded by H264Engine (pure-Java jcodec); H.263 has
 * no engine here (jcodec has none): its open_codec reports false, which the callers report as a
 * codec that cannot be opened, and process gives nothing.
 */
package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Hashtable;

public class Codec {

	private final Hashtable params = new Hashtable();
	private VideoCapability capability;
	private boolean encoder;
	private boolean open;
	private int width, height;
	private int outWidth, outHeight;
	private String pixelFormat = "YUV420P";
	private int bitRate, frameRate, keyRate;
	private boolean key;
	private boolean error, corrupted, noReference;
	private H264Engine engine;

	/** An H.264 or H.263 encoder (encoder true) or decoder for the capability, or null. */
	public static Codec getCodec(VideoCapability cap, boolean encoder) {
		Codec c;
		switch (cap.getCodecType()) {
			case VideoCapability.TYPE_H264:
				c = new H264();
				break;
			case VideoCapability.TYPE_H263:
			case VideoCapability.TYPE_H263P:
				c = new H263(cap.getCodecType() == VideoCapability.TYPE_H263P);
				break;
			default:
				return null;
		}
		c.capability = cap;
		c.setDirection(encoder);
		return c;
	}

	public VideoCapability getVideoCapability() {
		return capability;
	}

	/** true for an encoder, false for a decoder. */
	public void setDirection(boolean encoder) {
		this.encoder = encoder;
	}

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	/** The value set under the name, or "" when none was. */
	public String getParam(String name) {
		Object v = params.get(name);
		return v == null ? "" : v.toString();
	}

	public void setGOPlength(int frames) {
		setParam("keyint", Integer.toString(frames));
	}

	public void setQmin(int q) {
		setParam("qpmin", Integer.toString(q));
	}

	public void setQmax(int q) {
		setParam("qpmax", Integer.toString(q));
	}

	public void setQdiff(int q) {
		setParam("qpstep", Integer.toString(q));
	}

	public void setQcomp(double q) {
		setParam("qcomp", Double.toString(q));
	}

	public void setFrameSize(int width, int height) {
		this.width = width;
		this.height = height;
		if (outWidth == 0) {
			outWidth = width;
			outHeight = height;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The size and pixel format a decoder gives its images in. */
	public void setImageFmt(int width, int height, String pixelFormat) {
		outWidth = width;
		outHeight = height;
		if (pixelFormat != null)
			this.pixelFormat = pixelFormat;
	}

	/** A decoder asked for no size gives its images at the decoded size. */
	public int getOutWidth() {
		return outWidth == 0 ? width : outWidth;
	}

	public int getOutHeight() {
		return outHeight == 0 ? height : outHeight;
	}

	public String getPixelFormat() {
		return pixelFormat;
	}

	public float getAspectRatio() {
		return height == 0 ? 0 : (float) width / height;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
		setParam("bitrate", Integer.toString(bitRate));
		if (engine != null && encoder)
			engine.setBitRate(bitRate, frameRate);
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setKeyRate(int keyRate) {
		this.keyRate = keyRate;
	}

	/** The next frame an encoder makes is a key frame. */
	public void setKey() {
		key = true;
	}

	/** Opens the engine: H.264 only, an encoder needing its frame size. */
	public boolean open_codec() {
		open = false;
		engine = null;
		if (!"h264".equals(getParam("codec")) || (encoder && (width <= 0 || height <= 0)))
			return false;
		engine = encoder ? H264Engine.encoder(width, height, bitRate, frameRate) : H264Engine.decoder();
		key = true;
		open = true;
		return open;
	}

	public void close_codec() {
		open = false;
		engine = null;
	}

	public byte[] process(byte[] frame) {
		return process(frame, frame == null ? 0 : frame.length);
	}

	/**
	 * The frame coded or decoded; null with isError when no engine is open or the engine failed,
	 * with isCorruptedFrame for a frame that can't be decoded, with isNoReference before the
	 * first key frame.
	 */
	public byte[] process(byte[] frame, int length) {
		error = !open;
		corrupted = noReference = false;
		if (!open || frame == null)
			return null;
		try {
			if (encoder) {
				byte[] coded = engine.encode(frame, width, height, getParam("pixel_format"), key, keyRate);
				key = false;
				return coded;
			}
			org.jcodec.common.model.Picture p = engine.decode(frame, length);
			if (p == null) {
				noReference = true;
				return null;
			}
			width = p.getCroppedWidth();
			height = p.getCroppedHeight();
			return H264Engine.convert(p, getOutWidth(), getOutHeight(), pixelFormat);
		} catch (RuntimeException e) {
			if (encoder)
				error = true;
			else
				corrupted = true;
			return null;
		}
	}

	public boolean isError() {
		return error;
	}

	public boolean isCorruptedFrame() {
		return corrupted;
	}

	/** The decoder had no reference frame for this one yet. */
	public boolean isNoReference() {
		return noReference;
	}

	public String toString() {
		return getParam("codec");
	}
}
