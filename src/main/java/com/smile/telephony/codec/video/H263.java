/*
 * H.263 (RFC 2190 packets) or H.263+ (H263-1998, RFC 4629) video, at CIF or QCIF.
 */
package com.smile.telephony.codec.video;

public class H263 extends Codec {

	public H263() {
		this(false);
	}

	public H263(boolean plus) {
		setParam("codec", plus ? "h263p" : "h263");
		setGOPlength(30);
	}
}
