/*
 * Watches one CTI port for ResourceManager's polling thread, from the moment the port's call is
 * connected: it reports a disconnect once the port's driver sees the call gone, or once the call
 * has outlived the activity limit (seconds), and the manager then disconnects the port.
 */
package com.smile.telephony;

public class DisconnectListener
{
	private final CTIPort ctiport;
	private final long deadline;

	public DisconnectListener(CTIPort ctiport, int maxtime)
	{
		this.ctiport = ctiport;
		deadline = System.currentTimeMillis() + maxtime * 1000L;
	}

	public CTIPort getCTIPort()
	{
		return ctiport;
	}

	public boolean isDisconnected()
	{
		Port port = (Port)ctiport.getLowLevelDriver();
		return port.isCallDisconnected() || System.currentTimeMillis() > deadline;
	}
}
