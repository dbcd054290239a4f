/*
 * One video payload of an SDP video line: the RTP payload type, codec name and clock rate, the
 * fmtp parameters and the rtcp-fb values. FORMATS lists the frame sizes the stack handles, from
 * small to large, as "WIDTHxHEIGHT" (FORMATS_P the same sizes upright); a format index is a place
 * in it, and the H.264 levels and bit rates bound the index (see codec.video.H264).
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.H264;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VideoCapability {

	public static final String[] FORMATS = { "128x96", "160x90", "160x120", "176x120", "176x144", "240x160", "320x180",
		"320x240", "352x240", "352x288", "480x270", "480x360", "640x360", "640x480", "704x480", "720x480", "704x576",
		"720x576", "800x600", "1024x576", "1280x720", "1280x800", "1280x1024", "1440x900", "1600x900", "1600x1200",
		"1920x1080", "1920x1200", "2560x1440", "3840x2160" };
	public static final String[] FORMATS_P = new String[FORMATS.length];

	static {
		for (int i = 0; i < FORMATS.length; i++) {
			int x = FORMATS[i].indexOf('x');
			FORMATS_P[i] = FORMATS[i].substring(x + 1) + "x" + FORMATS[i].substring(0, x);
		}
	}

	/** Codec types: H.263 in RFC 2190 packets, H.263+ (RFC 4629) and H.264. */
	public static final int TYPE_H263 = 1;
	public static final int TYPE_H263P = 2;
	public static final int TYPE_H264 = 4;

	private int rtpType;
	private String codec;
	private int clockRate = 90000;
	private Hashtable parameters = new Hashtable();
	private Vector capabilities = new Vector();

	public VideoCapability(int rtpType) {
		this.rtpType = rtpType;
	}

	public VideoCapability(int rtpType, String codec) {
		this(rtpType);
		this.codec = codec;
	}

	public int getRTPType() {
		return rtpType;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public int getClockRate() {
		return clockRate;
	}

	public void setClockRate(int clockRate) {
		this.clockRate = clockRate;
	}

	/** 1 for H263, 2 for H263-1998 and H263-2000, 4 for H264, 0 for anything else. */
	public int getCodecType() {
		if (codec == null)
			return 0;
		if (codec.equalsIgnoreCase("H264"))
			return TYPE_H264;
		if (codec.equalsIgnoreCase("H263"))
			return TYPE_H263;
		if (codec.toUpperCase().startsWith("H263-"))
			return TYPE_H263P;
		return 0;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Hashtable getParameters() {
		return parameters;
	}

	/** An rtcp-fb value such as "nack", "nack pli" or "ccm fir". */
	public void addCapability(String feedback) {
		if (!capabilities.contains(feedback))
			capabilities.addElement(feedback);
	}

	public boolean hasCapability(String feedback) {
		return capabilities.contains(feedback);
	}

	public Vector getCapabilities() {
		return capabilities;
	}

	/** Both carry the same codec in the same packetization. */
	public boolean isCompatible(VideoCapability other) {
		if (other == null || getCodecType() == 0 || getCodecType() != other.getCodecType())
			return false;
		if (getCodecType() != TYPE_H264)
			return true;
		return packetization().equals(other.packetization());
	}

	private String packetization() {
		Object p = parameters.get("packetization-mode");
		return p == null ? "0" : p.toString().trim();
	}

	/** The same payload type, codec and clock rate. */
	public boolean equals(Object o) {
		if (!(o instanceof VideoCapability))
			return false;
		VideoCapability c = (VideoCapability) o;
		return c.rtpType == rtpType && c.clockRate == clockRate && codec != null && codec.equalsIgnoreCase(c.codec)
				&& (getCodecType() != TYPE_H264 || packetization().equals(c.packetization()));
	}

	public int hashCode() {
		return rtpType * 31 + (codec == null ? 0 : codec.toUpperCase().hashCode());
	}

	/** The most bits per second the receiver takes. */
	public int getMaxBitrate() {
		if (getCodecType() == TYPE_H264)
			return H264.getMaxBitrate(this);
		Object b = parameters.get("maxbr");
		try {
			if (b != null)
				return Integer.parseInt(b.toString().trim()) * 100;
		} catch (NumberFormatException e) {
		}
		return 384000;
	}

	/** The largest format index this capability allows at the bit rate. */
	public int getMaxFormatIndex(int rate) {
		int max = H264.getMaxFormatIndex((double) rate);
		if (getCodecType() == TYPE_H264) {
			int level = 30;
			Object s = parameters.get("profile-level-id");
			try {
				if (s != null)
					level = Integer.parseInt(s.toString().trim(), 16) & 0xff;
			} catch (NumberFormatException e) {
			}
			return Math.min(max, H264.getMaxFormatIndex(level));
		}
		// H.263 goes up to CIF, or QCIF when the receiver offers nothing larger.
		int cif = "1".equals(parameters.get("QCIF")) && !"1".equals(parameters.get("CIF")) ? 4 : 9;
		return Math.min(max, cif);
	}

	/** The largest format index any of the capabilities allows; 0 for none. */
	public static int getMaxFormatIndex(Vector caps) {
		int max = 0;
		for (Enumeration e = caps == null ? new Vector().elements() : caps.elements(); e.hasMoreElements();) {
			VideoCapability c = (VideoCapability) e.nextElement();
			max = Math.max(max, c.getMaxFormatIndex(c.getMaxBitrate()));
		}
		return max;
	}

	/** The index of a format in either orientation, or -1. */
	public static int getFormatIndex(String format) {
		int i = getFormatIndex(format, true);
		return i != -1 ? i : getFormatIndex(format, false);
	}

	/** The index in FORMATS (landscape) or FORMATS_P, or -1. */
	public static int getFormatIndex(String format, boolean landscape) {
		String[] list = landscape ? FORMATS : FORMATS_P;
		for (int i = 0; format != null && i < list.length; i++)
			if (list[i].equals(format))
				return i;
		return -1;
	}

	/** About 0.1 bit per pixel at 30 frames a second, and no less than 64000. */
	public static int getSuggestedBitrate(String format) {
		int x = format == null ? -1 : format.indexOf('x');
		if (x == -1)
			return 64000;
		try {
			int pixels = Integer.parseInt(format.substring(0, x)) * Integer.parseInt(format.substring(x + 1));
			return Math.max(64000, pixels * 3);
		} catch (NumberFormatException e) {
			return 64000;
		}
	}

	/** H.264 (packetization mode 1), then H.263+ and H.263, each with NACK, PLI and FIR feedback. */
	public static Vector getDefaultCapabilities() {
		Vector v = new Vector();
		v.addElement(getDefaultCapabilities(2));
		VideoCapability h263p = new VideoCapability(115, "H263-1998");
		h263p.setParameter("CIF", "1");
		h263p.setParameter("QCIF", "1");
		feedback(h263p);
		v.addElement(h263p);
		VideoCapability h263 = new VideoCapability(34, "H263");
		h263.setParameter("CIF", "1");
		h263.setParameter("QCIF", "1");
		feedback(h263);
		v.addElement(h263);
		return v;
	}

	/** An H.264 capability whose level follows the device's complexity: 1.3, 3.0, then 3.1. */
	public static VideoCapability getDefaultCapabilities(int complexity) {
		VideoCapability c = new VideoCapability(99, "H264");
		c.setParameter("profile-level-id", complexity <= 1 ? "42800d" : complexity == 2 ? "42801e" : "42801f");
		c.setParameter("packetization-mode", "1");
		feedback(c);
		return c;
	}

	private static void feedback(VideoCapability c) {
		c.addCapability("nack");
		c.addCapability("nack pli");
		c.addCapability("ccm fir");
	}

	public String toString() {
		return rtpType + " " + codec + "/" + clockRate + " " + parameters;
	}
}
