/*
 * Told about the events of a CTI port: 1 call offered, 2 connected, 4 disconnected.
 */
package com.smile.telephony;

public interface PortEventListener {

	void processEvent(int event);
}
