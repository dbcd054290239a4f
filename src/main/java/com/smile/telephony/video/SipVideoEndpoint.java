/*
 * SIP endpoint whose createPort builds SipVideoPort instances and registers each with addPort, and
 * which advertises the default video capabilities.
 */
package com.smile.telephony.video;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.util.Vector;

public class SipVideoEndpoint  extends SipEndpoint {

	
	public SipVideoEndpoint(String name)
	{
		super(name);
	 }

	public SipPort createPort(String name){
		final SipVideoPort port=new SipVideoPort(name);
		addPort(port);
		return port;
	}
	
	
	public Vector  getVideoCapabilities() {
		return VideoCapability.getDefaultCapabilities();
	}


}
