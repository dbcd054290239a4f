/*
 * A port run in software (a VoIP port) whose endpoint settings a CTI port can set per call.
 */
package com.smile.telephony;

import java.util.Hashtable;

public interface SoftPort extends Port {

	/**
	 * Sets the endpoint settings: "H323_CAPABILITIES" and "H323_PARAMETERS" (int arrays), proxy,
	 * router and code tables.
	 */
	void setEndpointProperties(Hashtable properties);
}
