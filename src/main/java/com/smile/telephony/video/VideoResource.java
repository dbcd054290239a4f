/*
 * A resource that sends and receives video besides its audio. Routing joins two video resources
 * with a capability both accept: the receiving side is started first, then the transmitting side,
 * both on one FrameBuffer. The requests from the far end's RTCP feedback (rate, format, key frame,
 * decoder refresh) come with the resource that passes them on.
 */
package com.smile.telephony.video;

import java.util.Vector;

public interface VideoResource {

	/** -1 when video is off; otherwise the resource's video mode. */
	int getVideoMode();

	/** The VideoCapability list the resource accepts. */
	Vector getVideoCapabilities();

	/** Starts taking frames in the capability's format from the buffer, which source fills. */
	void startReceiver(Object source, VideoCapability capability, FrameBuffer buffer);

	/** Starts putting frames in the capability's format into the buffer, for target. */
	void startTransmitter(Object target, VideoCapability capability, FrameBuffer buffer);

	void stopReceiver(Object source);

	void stopTransmitter(Object target);

	/** The far end asks for a bit rate; returns the rate taken, or -1 when nothing changed. */
	double adjustRate(Object from, int ssrc, int source, double rate);

	/** The far end asks for a format index; returns the index taken, or -1. */
	int adjustFormat(Object from, int ssrc, int source, int sequence, int index);

	void keyFrameRequest(Object from, int ssrc, int source);

	void decoderRefreshRequest(Object from, int ssrc, int source);
}
