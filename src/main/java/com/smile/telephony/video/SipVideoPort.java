/*
 * A SIP port with video: a VideoSocket carries its RTP video to the address of the far end's
 * video line. The video session is opened on the endpoint, RTCP feedback from the far end of one
 * video port is passed to the routed one, and a picture fast-update request goes as a SIP INFO
 * (RFC 5168 media control).
 */
package com.smile.telephony.video;

import com.smile.telephony.RouteSocket;
import com.smile.telephony.sip.SdpInfo;
import com.smile.telephony.sip.SipPort;

import java.net.InetAddress;
import java.util.Vector;

public class SipVideoPort extends SipPort implements VideoResource {

	protected VideoSocket videoSocket;
	/** The line this port calls for (ResourceManager.preRoute), before the call connects them. */
	private VideoResource line;

	public SipVideoPort(String name) {
		super(name);
	}

	public boolean setRoutedSocket(RouteSocket socket) {
		line = socket instanceof VideoResource ? (VideoResource) socket : null;
		return super.setRoutedSocket(socket);
	}

	/**
	 * The offer, or the answer to an offer with video, carries video (the video socket's port, the
	 * capabilities and the direction) while the line routed to this port has its video on.
	 */
	protected SdpInfo buildSDPContent(int[] capabilityList, boolean getMediaAddress, boolean hideAddress) {
		SdpInfo sdp = super.buildSDPContent(capabilityList, getMediaAddress, hideAddress);
		VideoResource routed = getRoutedVideoResource() != null ? getRoutedVideoResource() : line;
		SdpInfo remote = getCall() == null ? null : getCall().getRemoteSDPInfo();
		if (sdp != null && routed != null && routed.getVideoMode() != -1 && (remote == null || remote.getVideoPort() > 0)) {
			VideoSocket video = video();
			if (video.getLocalPort() == 0)
				createRTPSession(video);
			sdp.setVideoPort(video.getLocalPort());
			sdp.setVideoCapabilities(getVideoCapabilities());
			sdp.setVideoMode(routed.getVideoMode());
		}
		return sdp;
	}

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

	/** Asks the far end for a key frame through the signalling. */
	public void sendPictureFastUpdateRequest() {
		sendMediaControl("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<media_control><vc_primitive><to_encoder>"
				+ "<picture_fast_update/></to_encoder></vc_primitive></media_control>");
	}

	/** The far end's video direction, -1 without video. */
	public int getVideoMode() {
		SdpInfo sdp = getCall() == null ? null : getCall().getRemoteSDPInfo();
		return sdp == null || sdp.getVideoPort() == 0 ? -1 : sdp.getVideoMode();
	}

	/** The far end's video capabilities once it has sent them, else the endpoint's. */
	public Vector getVideoCapabilities() {
		SdpInfo sdp = getCall() == null ? null : getCall().getRemoteSDPInfo();
		if (sdp != null && sdp.getVideoCapabilities() != null && !sdp.getVideoCapabilities().isEmpty())
			return sdp.getVideoCapabilities();
		return sip instanceof SipVideoEndpoint ? ((SipVideoEndpoint) sip).getVideoCapabilities() : VideoCapability.getDefaultCapabilities();
	}

	/** The video socket, aimed at the far end's video line. */
	private synchronized VideoSocket video() {
		if (videoSocket == null)
			videoSocket = new VideoSocket(this);
		SdpInfo sdp = getCall() == null ? null : getCall().getRemoteSDPInfo();
		if (sdp != null && sdp.getHost() != null && sdp.getVideoPort() > 0)
			try {
				videoSocket.setRemoteAddress(InetAddress.getByName(sdp.getHost()), sdp.getVideoPort(), symnat);
			} catch (Exception e) {
				toLog("video address " + e);
			}
		return videoSocket;
	}

	public void startReceiver(Object source, VideoCapability capability, FrameBuffer buffer) {
		video().startReceiver(capability, buffer, source);
	}

	public void startTransmitter(Object target, VideoCapability capability, FrameBuffer buffer) {
		video().startTransmitter(capability, buffer);
	}

	public void stopReceiver(Object source) {
		if (videoSocket != null)
			videoSocket.stopReceiver();
	}

	public void stopTransmitter(Object target) {
		if (videoSocket != null)
			videoSocket.stopTransmitter();
	}

	/** Passes the rate request on to this port's far end (TMMBR). */
	public double adjustRate(Object from, int ssrc, int source, double rate) {
		if (videoSocket == null)
			return -1;
		videoSocket.sendTMMBR(ssrc, source, rate);
		return rate;
	}

	/** The format is the far end's to choose: nothing changes here. */
	public int adjustFormat(Object from, int ssrc, int source, int sequence, int index) {
		return -1;
	}

	public void keyFrameRequest(Object from, int ssrc, int source) {
		if (videoSocket != null)
			videoSocket.sendFIR(ssrc, source);
		else
			sendPictureFastUpdateRequest();
	}

	public void decoderRefreshRequest(Object from, int ssrc, int source) {
		if (videoSocket != null)
			videoSocket.sendPLI(ssrc, source);
	}
}
