/*
 * Told about events of a telephony device's lines.
 */
package com.smile.telephony;

public interface DeviceListener {

	/** The party connected on the line has changed, as a transfer does. */
	void lineIdentityChanged(String number, String line);
}
