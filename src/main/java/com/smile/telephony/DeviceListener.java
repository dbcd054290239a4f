/*
 * Told about events of a telephony device's lines, and of the instant messages its SIP endpoints
 * receive.
 */
package com.smile.telephony;

public interface DeviceListener {

	/** The party connected on the line has changed, as a transfer does. */
	void lineIdentityChanged(String number, String line);

	/**
	 * A SIP MESSAGE has arrived from the party "user@host" for to. Its answer waits until the
	 * listener gives the status for msgId to SipDevice.sendMessageResponse.
	 */
	void messageReceived(String msgId, String from, String to, String contentType, byte[] content);
}
