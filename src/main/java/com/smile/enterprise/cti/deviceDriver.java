/*
 * Declares how a device reports its own name and a list of device names, and hands out its ports
 * as portDriver arrays, with an overload that takes an application name.
 */
package com.smile.enterprise.cti;

import java.io.IOException;

//-----------------------------------------------------------------------------------------------------
public interface deviceDriver
{
	public String getDeviceName();

	public portDriver[] getPortDrivers() throws IOException ;

	public portDriver[] getPortDrivers(String application) throws IOException ;

	public String[] getDeviceNames();
}
//-----------------------------------------------------------------------------------------------------
