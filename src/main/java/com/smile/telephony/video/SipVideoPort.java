/*
 * The video half of a SIP port: a media socket with a VideoSocket for its RTP video. The media
 * layer needs only what VideoSocket calls, written here: the video session is opened on the
 * endpoint, and RTCP feedback from the far end of one video port is passed to the routed one.
 * SipVideoEndpoint builds these ports as SipPorts; until the SIP issue brings SipPort, this class
 * stands on RTPMediaSocket (SipPort's own superclass) and is abstract, its picture fast-update
 * request (a SIP INFO) left to the SIP layer.
 */
package com.smile.telephony.video;

import com.smile.telephony.RTPMediaSocket;

public abstract class SipVideoPort extends RTPMediaSocket implements VideoResource {

	protected VideoSocket videoSocket;

	public VideoSocket getVideoSocket() {
		return videoSocket;
	}

	/** Opens the video socket on a port of the endpoint's RTP range. */
	public void createRTPSession(VideoSocket socket) {
		endpoint.createRTPSession(socket, symnat);
	}

	/** The video resource routed to this port, or null. */
	public VideoResource getRoutedVideoResource() {
		if (socket instanceof VideoResource)
			return (VideoResource) socket;
		if (master instanceof VideoResource)
			return (VideoResource) master;
		if (slave instanceof VideoResource)
			return (VideoResource) slave;
		return null;
	}

	/** Asks the far end for a key frame through the signalling. */
	public abstract void sendPictureFastUpdateRequest();

	/** Passes a TMMBN on to this port's far end. */
	public void sendRateNotification(int ssrc, double rate) {
		if (videoSocket != null)
			videoSocket.sendTMMBN(ssrc, rate);
	}

	/** Passes a TSTN on to this port's far end. */
	public void sendFormatNotification(int ssrc, int n, int index) {
		if (videoSocket != null)
			videoSocket.sendTSTN(ssrc, n, index);
	}

	/** Passes a NACK on to this port's far end. */
	public void nackRequest(int ssrc, int source, int n, int bmask) {
		if (videoSocket != null)
			videoSocket.sendNack(ssrc, source, n, bmask);
	}
}
