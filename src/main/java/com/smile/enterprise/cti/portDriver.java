/*
 * Extends the call-level Driver contract with what is needed to manage a port: lifecycle steps, a
 * string-keyed property table, an integer port type, a status string and two output streams. Of
 * the lifecycle calls, all but shutdown declare IOException.
 */
package com.smile.enterprise.cti;

import com.smile.enterprise.cti.port.Driver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

//-----------------------------------------------------------------------------------------------------
public interface portDriver extends Driver
{
  	/**
  	 * Port-type codes are distinct ints from 0 to 8, the same type that getPortType returns.
  	 */
  	final int FXS    = 0;
  	final int FXO    = 1;
  	final int CAS    = 2;
  	final int CCS    = 3;
  	final int H323   = 4;
  	final int AUDIO	 = 5;
  	final int SERIAL = 6;
  	final int SIP    = 7;
  	final int IPT    = 8;

  	final String DEVICE_CLASS 	= "Port Device Class";
  	final String DEVICE_NAME  	= "Port Device Name";
  	final String DEVICE_PROPERTIES  		= "Port Device Properties";
  	final String PORT_ROUTING_LABEL 		= "Internal routing number";

  	final String INBOUND_PORT_MODE   		= "Use for inbound calls";
  	final String OUTBOUND_PORT_MODE  		= "Use for outbound calls";
  	final String OUTBOUND_ROUTER_MODE 	= "Use for outbound routing";

  	/**
  	 * State values are plain texts, so matching code sees their exact spelling, including "STOPED"
  	 * in PS_STOPD. PS_ERROR has the same text as the inherited TERM_ERROR.
  	 */
  	final String PORT_STATE 	= "Port State";
  	final String PS_STOPD 		= "STOPED";
  	final String PS_IDLE 		  = "IDLE";
  	final String PS_PLAY 		  = "PLAY";
  	final String PS_WAIT 		  = "WAIT CALL";
  	final String PS_DIAL 		  = "DIAL";
  	final String PS_GTDIG 		= "GET DIGITS";
  	final String PS_RECD 		  = "RECORD";
    final String PS_RECVFAX = "FAX RECV";
    final String PS_SENDFAX = "FAX SEND";
    final String PS_TONE 		= "TONE SEND";
  	final String PS_CLOSED 		= "CLOSED";
  	final String PS_ERROR 		= "ERROR";

  	public boolean remount();

    public void setApplicationName(String app);
    public String getApplicationName();

    public boolean isOpened();

  	public void open() throws IOException ;

  	public void close() throws IOException ;

  	public void start() throws IOException ;

  	public void stop() throws IOException ;

  	public void terminate() throws IOException ;

  	public void shutdown();

  	public Object getProperty(String property);

  	/**
  	 * The table is a raw Hashtable, so values read from it need a cast; setProperties takes the
  	 * same raw type.
  	 */
  	public Hashtable getProperties();

  	public void setProperty(String property, Object value);

  	public void setProperties(Hashtable p);

  	public int getPortType();

  	public String getPortStatus();

    /**
     * Typed as Object, so a caller must cast it to the concrete type its implementation returns.
     */
    public Object getLowLevelDriver();

  	public void setOutputStream(OutputStream o);

  	public void setPortStatusOutputStream(OutputStream o);

}
//-----------------------------------------------------------------------------------------------------
