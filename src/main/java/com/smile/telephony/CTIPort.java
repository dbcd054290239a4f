/*
 * Drives one telephony channel for an application by wrapping a low-level Port and handing media,
 * signalling and routing work to a ResourceManager. Call state is held in boolean flags (onHook,
 * disconnected, accepted, answered, terminated, connecting). The blocking operations (waitForCall,
 * makeCall, connect, play, record, getDigits, fax) report their outcome as string codes such as
 * "DISCONNECT", "TERMINATION", "TIMEOUT" or "VOICE". Links to other channels are kept in
 * routed_port for a direct two-party route, in held_port as a stack of held CTIPort or Mixer
 * objects, and in the conference flag, whose Mixer is looked up on the route socket. Waiting
 * methods block on this object's monitor, and terminate, remoteDisconnect, stop and
 * removeDisconnectListener wake them with notifyAll. disconnect(int,String) tears down the routes
 * and resets every per-call field so the port is ready for the next call.
 */
package com.smile.telephony;

import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * One instance is built per Port together with the ResourceManager that carries out its
 * operations; the peer links in routed_port and held_port point at other instances of this class.
 */
public class CTIPort implements portDriver
{
   /** inbound call accepted state */
   public static final String STATUS_CALL_ACCEPTED=               "call accepted";
   /** inbound call answered state */
   public static final String STATUS_CALL_ANSWERED=               "call answered";
   /** inbound call arrived state */
   public static final String STATUS_CALL_OFFERED=                 "call arrived";
   /** sending digits state */
   public static final String STATUS_DIALING=                    "dialing";
   /** call disconnected state */
   public static final String STATUS_DISCONNECTED=                "disconnected";
   /** fax receiving state */
   public static final String STATUS_FAX_RX=                         "receiving fax";
   /** fax sending state */
   public static final String STATUS_FAX_TX=                         "sending fax";
   /** getting digits state */
   public static final String STATUS_GETTING_DIGITS=             "getting digits";
   /** maintenance state */
   public static final String STATUS_MAINTAINANCE=               "maintainance";
   /** make call state */
   public static final String STATUS_MAKING_CALL=                 "making call";
   /** on hold state */
   public static final String STATUS_ON_HOLD=                     "on hold";
   /** playback state */
   public static final String STATUS_PLAYING=                     "playing";
   /** play tone state */
   public static final String STATUS_PLAYING_TONE=                "playing tone";
   /** record state */
   public static final String STATUS_RECORDING=                    "recording";
   /** channel released state */
   public static final String STATUS_RELEASED=                    "released";
   /** resumed from hold  state */
   public static final String STATUS_RESUMED=					   "resumed";
   /** call routed state */
   public static final String STATUS_ROUTED=                      "routed";
   /** call routing state */
   public static final String STATUS_ROUTING=                     "routing call";
   /** channel seized state */
   public static final String STATUS_SEIZED=                       "seized";
   /** channel started state */
   public static final String STATUS_STARTED=                    "started";
   /** channel stopped state */
   public static final String STATUS_STOPPED=                    "stopped";
   /** operation terminated state */
   public static final String STATUS_TERMINATED=                  "terminated";
   /** waiting state */
   public static final String STATUS_WAITING=                     "waiting";
   /** waiting call state */
   public static final String STATUS_WAITING_CALL=                "waiting call";
   /** directory of the serialized per-port properties */
   private static final String PRP_DIR =System.getProperty("user.dir")+"/properties/port/";

   /**
    * Same three-character suffix that makeCall strips from the end of the calling number once a
    * call attempt finishes.
    */
   public static final String AUTOCONNECT = "***";

   public static final String SILENT = "**#";

   /**
    * Default activity limit shared by all ports: it is passed to each DisconnectListener and used
    * as the play interval for non-cycling byte playback; 32767 also equals the 0x7FFF timeout that
    * waitForCall treats specially.
    */
   public static int activity_maxtime = 32767;
   public static int noanswer_timeout = 60;
   public static int routing_timeout = 1000;
   public static int switching_timeout = 1000;

   /**
    * Call details cached by getCallInfo, set by makeCall for calls without a strand, and cleared
    * by dropCall and disconnect.
    */
   private CallInfo call_info;
   private String status="";
   private String calling_number = "";
   private String called_number = "";
   private String routing_number = "";
   private String fwd_number = "";
   /**
    * When null, getConnectedNumber falls back to the calling number for inbound calls and the
    * called number for outbound ones.
    */
   private String connected_number;
   private String applicationName = "";
   /**
    * Text after the ';' in makeCall's calling argument; setOriginationNumber passes it to the port
    * as the display name and it is null when no such part was given.
    */
   private String calling_user;
   /** currently in the running operation */
   boolean connecting;
   /**
    * Hold prompt set on this port by its routed peer's connect call; play("!") plays it, resolving
    * a relative path against user.home.
    */
   private String holdFile;
   private String lastError = "";
   /**
    * Time of the last open or disconnect; for type 6 ports waitForCall allows outbound use only
    * after icd milliseconds have passed since it.
    */
   private long timeEdge;
   private OutputStream out;
   private PrintWriter prn;
   private boolean	started;
   private boolean	incoming;
   /** inbound call is accepted */
   boolean accepted;
   /**
    * onHook means the application holds no call, disconnected means the line side is gone; the two
    * are set separately, so a line hangup leaves onHook false until the application calls
    * disconnect and the full cleanup runs.
    */
   private boolean onHook, disconnected;
   /** inbound/outbound call is answered */
   boolean answered;
   private boolean terminated;
   private boolean conference;
   private boolean recording;
   /**
    * Set by pickup and cleared on disconnect.
    */
   boolean picked;
   String faxHeader="";
   String faxLocalID="";
   String faxRemoteID="";
   /**
    * breakDigit and digitsBuffer are read-and-clear values: their getters return the content and
    * empty it.
    */
   String breakDigit;
   String digitsBuffer;
   /**
    * Cause of the last failure or hangup; zero or negative means none, and getCause and disconnect
    * only prefer it when positive.
    */
   private int lastCause;
   /**
    * Session length in seconds, computed once and kept until disconnect resets it to zero.
    */
   private int sessionTime;
   /**
    * Millisecond time of the last hold, used by needHoldRemind to space reminders.
    */
   private long lastHold;
   /**
    * Peer in a direct two-party route; route(CTIPort,int) sets the link on both sides, and a port
    * in conference keeps this null.
    */
   private CTIPort routed_port = null;
   /**
    * Only read by sendCTIAnswer, which forwards to it when it is a SipPort.
    */
   Port connecting_port=null;
   /**
    * Stack of held CTIPort or Mixer objects; lastElement is the most recent hold and the one swap,
    * resume and routeToHold act on.
    */
   private Vector held_port = new Vector();
   /**
    * Interval in milliseconds compared against timeEdge for type 6 ports; with 0 the check always
    * passes.
    */
   private int icd = 0;
   private Hashtable properties;
   /**
    * Result of the last makeCall; while set, further makeCall calls return it without dialing,
    * until disconnect clears it.
    */
   private String lastResult;
   private ResourceManager manager;
   private PortEventListener portEventListener;
   private DisconnectListener disconnectListener;
   /**
    * Millisecond timestamp of the connection; 0 means not connected, which makes getConnectionTime
    * return 0.
    */
   private long lastConnect;
   private Port port;
   /**
    * Always true after construction, which enables the serialized property file and the SIP
    * endpoint update.
    */
   private boolean visualcti;

   /**
    * Starts the port idle and on hook with all call fields empty; visualcti must be set before
    * loadPortProperties, which reads the property file only when it is true.
    */
   public CTIPort(Port port, ResourceManager rs)
   {
	  status = "";
	  incoming = false;
	  onHook = true;
	  disconnected = true;
	  terminated = false;
	  conference = false;
	  recording = false;
	  accepted = false;
	  answered = false;
	  connecting = false;
	  picked = false;
	  lastCause = 0;
	  sessionTime = 0;
	  lastConnect = 0;
	  lastHold = 0;
	  breakDigit = "";
	  digitsBuffer = "";
	  calling_number = "";
	  called_number = "";
	  connected_number = null;
	  fwd_number = "";
	  calling_user = null;
	  routing_number = "";
	  faxLocalID = "";
	  lastResult = null;
	  // The session table must exist before any call, as its accessors and disconnect use it
	  // without a null check.
	  sessionProperties = new Hashtable();
	  this.port = port;
	  manager = rs;
	  visualcti = true;
	  loadPortProperties();
   }

   ResourceManager getResourceManager()
   {
	  return manager;
   }

   /**
    * Looks up another port by routing label through the shared manager; may return null for an
    * unknown label.
    */
   public CTIPort getPort(String portId)
   {
	  return manager.getPortByLabel(portId);
   }

   public Port getPort()
   {
	  return port;
   }

   /**
    * Requires both that start succeeded and that the driver reports status 1.
    */
   public boolean isOpened()
   {
	  return (started && port.getStatus() == 1);
   }

   public boolean isDisconnected()
   {
	  return disconnected;
   }

   public boolean isIncomingCall()
   {
	  return incoming;
   }

   public String getPortName()
   {
	  return port.getName();
   }

   public String getPortStatus()
   {
	  return status;
   }

   public int getPortType()
   {
	  return port.getPortType();
   }

   public Object getLowLevelDriver()
   {
	  return port;
   }

   public String getLastError()
   {
	  return lastError;
   }

   public RouteSocket getRouteSocket()
   {
	  return port.getRouteSocket();
   }

   public boolean isRoutable()
   {
	  return port.getRouteSocket() != null;
   }

   /**
    * Routable to p only when this port has a route socket and that socket accepts p's low-level
    * port.
    */
   boolean isRoutable(CTIPort p)
   {
	  return isRoutable() && port.getRouteSocket().isRoutable(p.port);
   }

   public String getPortErrorMessage()
   {
	  return port.getErrorMessage();
   }

   private Hashtable  sessionProperties;

   /**
    * Returns the live table; disconnect clears it at the end of each call.
    */
   public Hashtable getSessionProperties()
   {
	  return sessionProperties;
   }

   public Object getSessionProperty(String key)
   {
	  return sessionProperties.get(key);
   }

   public void setSessionProperty(String key, Object value)
   {
	  sessionProperties.put(key, value);
   }

   /**
    * Only SoftPort drivers take endpoint properties; for other drivers the call does nothing.
    */
   public void setEndpointProperties(Hashtable properties)
   {
	  if (port instanceof SoftPort)
		 ((SoftPort) port).setEndpointProperties(properties);
   }

   public String getApplicationName()
   {
	  return applicationName;
   }

   /**
    * Null and names starting with "$transfer$" are ignored, so the previous application name stays
    * in place.
    */
   public void setApplicationName(String application)
   {
	  if (application != null && !application.startsWith("$transfer$"))
		 this.applicationName = application;
   }

   /**
    * The display name is the user part that the last makeCall split off, or null when there was
    * none.
    */
   public void setOriginationNumber(String origin)
   {
	  port.setOriginNumber(origin);
	  port.setDisplayName(calling_user);
   }

   /**
    * Routing label from the "Internal routing number" property, falling back to the port name; it
    * prefixes every log line, is returned by toString and is the key used with
    * manager.getPortByLabel.
    */
   public String getRoutingLabel()
   {
	  String label = (String) getProperty("Internal routing number");
	  return label == null ? getPortName() : label;
   }

   /**
    * The writer flushes on each println, so every status change set by setStatus appears on the
    * stream at once.
    */
   public void setPortStatusOutputStream(OutputStream stream)
   {
	  prn = new PrintWriter(stream, true);
   }

   public void setOutputStream(OutputStream out)
   {
	  this.out = out;
   }

   public OutputStream getOutputStream()
   {
	  return out;
   }

   /**
    * Only stored and returned here; nothing in this class polls with it.
    */
   private int pollInterval = 200;

   public int getPollInterval()
   {
	  return pollInterval;
   }

   public void setPollInterval(int interval)
   {
	  pollInterval = interval;
   }

   /**
    * Writes the text with the platform default charset; it does nothing without an output stream
    * and any write error is ignored.
    */
   public void display(String text)
   {
	  if (out == null)
		 return;
	  try
	  {
		 out.write(text.getBytes());
	  }
	  catch (Exception exp)
	  {}
   }

   /**
    * Every status change goes through here so the status stream, when set, gets one line per
    * change; the waiting methods also read status to tell HOLD and RESUME apart from TERMINATION.
    */
   void setStatus(String status)
   {
	  this.status = status;
	  if (prn != null)
		 prn.println(status);
   }

   /**
    * Registering with the manager is what makes it call processEvent on this port, so the listener
    * must be set before any event arrives; processEvent calls it without a null check.
    */
   public void setPortEventListener(PortEventListener listener)
   {
	  portEventListener = listener;
	  manager.addEventListener(this);
   }

   /**
    * Handles a manager event: an offered call (1) that carries a RouteRequest goes through
    * rr.process, whose result replaces the event code. Event 2 marks the port connected as a
    * resource, 1 takes an inbound call off hook and lets it proceed, and 4 disconnects with cause
    * 16. The listener gets the final code and the status ends as released.
    */
   void processEvent(int event, RouteRequest rr)
   {
	  toLog("processEvent " + event+" request="+rr);
	  setStatus(STATUS_SEIZED);
	  if (rr != null && event == 1)
		 event = rr.process(this);
	  switch (event)
	  {
		 case 2:
			disconnected = false;
			setDisconnectListener();
			answered = accepted = true;
			lastConnect = System.currentTimeMillis();
			setStatus(STATUS_ROUTED);
			break;
		 case 1:
			setStatus(STATUS_CALL_OFFERED);
			incoming = true;
			onHook = disconnected = false;
			called_number = port.getCalledNumber();
			calling_number = port.getCallingNumber();
			port.proceed();
			break;
		 case 4:
			disconnect(16);
			break;
	  }
	  portEventListener.processEvent(event);
	  setStatus(STATUS_RELEASED);
   }

   public void toLog(String message)
   {
	  ResourceStore.toLog(getRoutingLabel() + ": " + message);
   }

   public synchronized void start() throws java.io.IOException
   {
	  openPort();
	  toLog("Started");
   }

   /**
    * Closes the port, sets the maintenance status and waits up to 30 seconds on the monitor; the
    * port is reopened only if the status is still maintenance, so a stop during the wait, which
    * sets STOPPED and calls notifyAll, makes this return false with the port closed.
    */
   public synchronized boolean remount()
   {
      if (status.equals(STATUS_STOPPED))
    		  return false;
	  try
	  {
		 toLog("maintenance state");
		 closePort();
		 setStatus(STATUS_MAINTAINANCE);
		 try
		 {
			// wait releases the monitor, which lets stop, also synchronized, run during the pause.
			wait(30000);
		 }
		 catch (InterruptedException e)
		 {}
		 if (status.equals(STATUS_MAINTAINANCE))
		 {
			openPort();
			return true;
		 }
		 return false;
	  }
	  catch (Exception e)
	  {
		 return false;
	  }
   }

   public synchronized void stop() throws java.io.IOException
   {
	  closePort();
	  setStatus(STATUS_STOPPED);
	  notifyAll();
	  toLog("Stopped");
   }

   /**
    * Does nothing if already started; a failed driver open becomes an IOException carrying the
    * driver's error text, and on success the call flags go back to idle and on hook.
    */
   private void openPort() throws java.io.IOException
   {
	  if (started)
		 return;
	  if (!port.open())
		 throw new java.io.IOException(port.getErrorMessage());
	  setStatus(STATUS_STARTED);
	  started = true;
	  disconnected = true;
	  onHook = true;
	  answered=accepted=conference=false;
	  timeEdge = System.currentTimeMillis();
	  toLog("Port opened");
   }

   /**
    * close disconnects any call in progress before the driver is closed, so routes and resources
    * are released first.
    */
   private void closePort() throws java.io.IOException
   {
	  if (!started)
		 return;
	  close();
	  port.close();
	  started = false;
	  toLog("Port closed");
   }

   /**
    * Seizes a started port for use; when the port is not started or the driver reports status 0 it
    * logs and throws, using "Out of service" if the driver gives no message.
    */
   public void open() throws java.io.IOException
   {
	  if (!started || port.getStatus() == 0)
	  {
		 String errorDescription = port.getErrorMessage();
		 if (errorDescription == null || errorDescription.length() == 0)
			errorDescription = "Out of service";
		 toLog(errorDescription);
		 throw new java.io.IOException(errorDescription);
	  }
	  setStatus(STATUS_SEIZED);
   }

   public void close() throws java.io.IOException
   {
	  disconnect();
	  setStatus(STATUS_RELEASED);
   }

   /**
    * Drops the call at driver level and forgets the call info only; the call flags are left for
    * disconnect to reset.
    */
   public void dropCall(int cause)
   {
	  toLog("dropCall. Cause=" + cause);
	  port.dropCall(cause);
	  call_info = null;
   }

   /**
    * Chooses the cause from the call state: 16 for outbound calls and for inbound calls already
    * disconnected or answered, otherwise a positive lastCause, otherwise 19 if accepted and 17 if
    * not. Example: an inbound call accepted but unanswered with lastCause 0 is dropped with cause
    * 19.
    */
   public void disconnect()
   {
	  int cause = 16;
	  if (incoming)
	  {
		 if (disconnected || answered)
			cause = 16;
		 else if ((cause = lastCause) <= 0)
			cause =accepted ?
					19 :
					17;
	  }
	  disconnect(cause);
   }

   /**
    * Clearing onHook first makes disconnect run the full cleanup even when the application never
    * took the call off hook.
    */
   public void release(int cause)
   {
	   onHook = false;
	   disconnect(cause);
   }

   public void disconnect(int cause)
   {
      disconnect(cause,"");
   }

   /**
    * The onHook test makes the cleanup run at most once per call; later calls only mark the port
    * disconnected. The routes are torn down while routed_port and held_port are still set, because
    * terminateConnections reads them, and only then are the fields cleared, the call dropped, the
    * manager told and resources released. Every per-call field is reset at the end, including
    * lastResult, so the next makeCall dials again.
    */
   public void disconnect(int cause,String rc)
   {
	  disconnected = true;
	  if (onHook)                         // disconnected by application?
		 return;
	  onHook = true;
	  answered=accepted=false;
	  removeDisconnectListener();
	  toLog("Disconnect from application. Cause=" + cause);
	  port.release();
	  try
	  {
		 // A failure while ending peer connections is logged and does not stop the rest of the
		 // cleanup.
		 terminateConnections();
	  }
	  catch (Exception e)
	  {
		 e.printStackTrace();
	  }
	  conference = false;
	  routed_port = null;
	  held_port.removeAllElements();
	  port.dropCall(cause);
	  manager.dropCall(this, cause, rc);
	  incoming = false;
	  setStatus(STATUS_DISCONNECTED);
	  toLog("Release resources");
	  manager.releaseResources(port, true);
	  breakDigit =digitsBuffer= "";
	  connecting = terminated = picked = recording = false;
	  lastCause=0;
      calling_number=called_number=routing_number=fwd_number="";
	  connected_number = null;
      sessionProperties.clear();
	  calling_user = lastResult = null;
	  applicationName = "";
	  holdFile = null;
	  faxLocalID = "";
	  call_info = null;
	  lastConnect = sessionTime = 0;
	  lastHold = 0;
	  timeEdge = System.currentTimeMillis();
	  toLog("------------------------------------------------------");
   }

   /**
    * Ends this port's links as it leaves a call. If a mixer is involved (the conference mixer, or
    * otherwise the first Mixer on the hold stack) resumeWithMixer does all the work. Without one,
    * the routed peer drops its side, and each held CTIPort drops its side and, when a routed peer
    * exists, is routed straight to that peer so the remaining parties stay connected.
    */
   private void terminateConnections()
   {
	  toLog("terminateConnections routed_port=" + routed_port + " held_port=" + held_port + " conference=" + conference);
	  Mixer mix = null;
	  if (!conference)
		 for (int i = 0; i < held_port.size(); i++)
		 {
			Object obj = held_port.elementAt(i);
			if (obj instanceof Mixer)
			{
			   mix = (Mixer) obj;
			   break;
			}
		 }
	  else
		 mix = (Mixer) port.getRouteSocket().findResource(32);
	  if (mix != null)
	  {
		 resumeWithMixer(mix);
		 return;
	  }
	  if (routed_port != null)
	  {
		 try
		 {
			routed_port.terminateConnection(this);
		 }
		 catch (Exception e)
		 {}
	  }
	  for (int i = 0; i < held_port.size(); i++)
	  {
		 Object obj = held_port.elementAt(i);
		 if (!(obj instanceof CTIPort))
			continue;
		 CTIPort strand = (CTIPort) obj;
		 strand.terminateConnection(this);
		 if (routed_port != null)
			try
			{
			   routed_port.route(strand, 3);
			}
			catch (Exception e)
			{}
	  }
   }

   /**
    * Leaves a mixer and leaves the remaining parties in a usable state. The routed peer and every
    * held CTIPort are moved into the mixer, then this port's mixer resource is released. The
    * members still in it decide the rest: with none, every hold waiting on the mixer is
    * terminated; with one in an unmanaged mixer and nothing held, that last member is released
    * from it; with two in an unmanaged mixer, both are released and routed directly to each other.
    */
   private void resumeWithMixer(Mixer mixer)
   {
		 mixer.onResume(this);
		 if (routed_port != null)					// leave strand
		 {
			routed_port.terminateConnection(this);
			// The peer's conference flag takes the result of routing its socket into the mixer.
			routed_port.conference = routed_port.port.getRouteSocket().
				route(mixer, 3);
		 }
		 for (int i = 0; i < held_port.size(); i++)
		 {
			Object obj = held_port.elementAt(i);
			if (!(obj instanceof CTIPort))
			   continue;
			CTIPort strand = (CTIPort) obj;		// remove strand's hold
			// This port is taken off the strand's hold list before the strand joins the mixer, so
			// the strand no longer counts it as held.
			strand.held_port.remove(this);
			strand.terminate();
			strand.routeToMixer(null, mixer, 3);
		 }
		 manager.releaseResource(getPort(), mixer);
		 HashSet names = mixer.getRoutedNames();
		 Vector holds = mixer.getHolds();
		 toLog("releaseResources routed_port=" + routed_port + " held_port=" + held_port + " names=" + names + " holds=" + holds);
		 if (names.size() == 0) 			// no strands
		 {
			Enumeration e = holds.elements();
			while (e.hasMoreElements())
			   ((CTIPort) e.nextElement()).terminate();
		 }
		 else if (names.size() == 1 && !mixer.isManaged()) // one strand left
		 {
			CTIPort strand = manager.getPortByLabel((String) names.iterator().next());
			if (holds.isEmpty() && !held_port.contains(strand))
			{
			   manager.releaseResource(strand.getPort(), mixer);
			   strand.conference = false;
			   strand.terminate();
			}
		 }
		 else if (names.size() == 2 && !mixer.isManaged())
		 {
			Iterator iter = names.iterator();
			CTIPort strand1 = manager.getPortByLabel((String) iter.next());
			CTIPort strand2 = manager.getPortByLabel((String) iter.next());
			manager.releaseResource(strand1.getPort(), mixer);
			strand1.conference = false;
			manager.releaseResource(strand2.getPort(), mixer);
			strand2.conference = false;
			strand1.route(strand2, 3);
		 }
   }

   /**
    * Called on the peer side when strand leaves: the route is removed and strand is forgotten as
    * routed peer or held entry. The peer's running operation is stopped only when it is not in the
    * middle of connecting, so a pending connect is not cut off.
    */
   private void terminateConnection(CTIPort strand)
   {
	  manager.unroute(port, strand.port);
	  if (routed_port == strand)
		 routed_port = null;
	  else
		 held_port.removeElement(strand);
	  if (!connecting)
		 terminate();
	  toLog("Terminate connection from " + strand + "[" + strand.getPortName() + "] routed_port=" + (routed_port == null ? "null" : routed_port.getPortName()) + " hold=" + held_port);
   }

   // stops the running operation and ends the connecting phase
   public void stopCurrentOperation()
   {
	  connecting = false;
	  try
	  {
		 terminate();
	  }
	  catch (Exception exp)
	  {}
   }

   public int getCause()
   {
	  return lastCause;
   }

   /**
    * Maps a result code to a cause number. "DISCONNECT" and "TERMINATION" are fixed, a positive
    * lastCause wins over all other codes, "BUSY" asks the driver and unknown codes give 31.
    * Example: with lastCause 0, "NO ANSWER" gives 19; with lastCause 17 it gives 17.
    */
   public int getCause(String code)
   {
	  if (code.equals("DISCONNECT"))
		 return 16;
	  if (code.equals("TERMINATION"))
		 return -1;
	  if (lastCause > 0)
		 return lastCause;
	  if (code.equals("BUSY"))
		 return port.getDisconnectCause();
	  if (code.equals("NO ANSWER"))
		 return 19;
	  if (code.equals("NO DIAL TONE"))
		 return -3;
	  if (code.equals("NOT AVAILABLE"))
		 return -4;
	  if (code.equals("NO RINGBACK"))
		 return 102;
	  if (code.equals("COMPATIBILITY"))
		 return 88;
	  if (code.equals("ERROR"))
		 return -1;
	  return 31;
   }

   public void setCause(int cause)
   {
	  lastCause = cause;
   }

   public void setConnectionTime()
   {
	  lastConnect = System.currentTimeMillis();
   }

   /**
    * Whole seconds since lastConnect, rounded to nearest: 2600 ms gives 3, 2400 ms gives 2.
    */
   public int getConnectionTime()
   {
	  return lastConnect==0 ? 0 : (int) Math.round((System.currentTimeMillis() - lastConnect) / 1000.0);
   }

   /**
    * The first call with a non-zero connection time fixes the value for the rest of the call;
    * remoteDisconnect sets it at hangup so it stops growing.
    */
   public int getSessionTime()
   {
	  if (sessionTime == 0)
		  sessionTime = getConnectionTime();
	  return sessionTime;
   }

   /**
    * Line-side hangup: marks the port disconnected but leaves onHook false, so the application's
    * later disconnect still performs cleanup. The cause is 16 for an answered call and the
    * driver's cause otherwise; notifyAll wakes a waitForTermination that watches for
    * disconnection.
    */
   synchronized void remoteDisconnect()
   {
	  disconnected = true;
	  lastCause = answered?16:port.getDisconnectCause();
	  sessionTime = getConnectionTime();
	  toLog("Disconnect from line. cause=" + lastCause);
	  port.release();
	  notifyAll();
	  setStatus(STATUS_DISCONNECTED);
   }

   public void setDisconnected()
   {
	  disconnected = true;
	  terminate();
   }

   /**
    * Asks the manager to stop the current operation and sets terminated, which the next waiting or
    * media method consumes as "TERMINATION", "HOLD" or "RESUME" depending on status.
    */
   public void terminate()
   {
	  setStatus(STATUS_TERMINATED);
	  stopOperation(false);
	  toLog("Stop operation");
   }

   /**
    * notifyAll after setting the flag wakes any thread blocked in waitForTermination.
    */
   private synchronized void stopOperation(boolean state)
   {
	  terminated = true;
	  manager.stopOperation(port, state);
	  notifyAll();
   }

   /**
    * Waits for or handles a call according to the port state. On hook with inbound use allowed and
    * rings > 0 it waits for an inbound call or for use as a resource. On hook with only outbound
    * use it waits to be taken as a resource and rejects inbound calls. When answered or still on
    * hook it reports or waits for termination. Otherwise, with an offered call, it accepts and
    * answers as asked. Returns "RINGS", "CONNECT", "TERMINATION", "TIMEOUT" or "DISCONNECT".
    */
   public String waitForCall(int rings, int timeout, boolean answerCall)
   {
      String status="";
	  lastError = "";
	  if (!started)
		 return "DISCONNECT";
      setStatus(onHook ? STATUS_WAITING_CALL : STATUS_WAITING);
	  int type = port.getPortType();
	  // The property values are unboxed directly, so both use properties must hold Booleans;
	  // loadPortProperties sets them to true by default.
	  boolean inbound = (Boolean) getProperty("Use for inbound calls");
	  boolean outbound = isRoutable() && (Boolean) getProperty("Use for outbound calls");
	  // For type 6 ports outbound use is held back until icd milliseconds have passed since the
	  // last open or disconnect.
	  if (type == 6 && outbound)
		 outbound = System.currentTimeMillis() - timeEdge >= icd;
	  if (inbound && onHook && rings > 0)
	  {
		 int state = 0;
		 terminated = false;
		 state = manager.waitCall(this, timeout, true, outbound);
	  // Manager states: 1 inbound call, 2 connected as a resource, 4 disconnect, 5 termination, -1
	  // disconnect without cleanup; any other value is a timeout.
	  switch (state)
		 {
	  case 1:     // incoming call
		 setStatus(STATUS_CALL_OFFERED);
		 incoming = true;
		 onHook = disconnected = false;
		 if (visualcti)
		 {
			if ((type == 4 || type == 7) && !port.proceed())
			{
			   disconnect(lastCause = port.getDisconnectCause());
			   return "DISCONNECT";
			}
			// Ports of type 0 and 1 report no called number.
			called_number = type == 1 ||
				 type == 0 ?
				 "" :
				 port.getCalledNumber();
			calling_number = port.getCallingNumber();
		 }
		 // The call is accepted when it is to be answered, when more than one ring is asked for,
		 // or on type 1 ports; otherwise, if not yet accepted, it only gets call progress.
		 if (answerCall || rings > 1 || type == 1)
		 {
			if (!acceptCall(rings))
			{
			   disconnect(42);
			   return "DISCONNECT";
			}
		 }
		 else if (!accepted)
			progressIncomingCall(1);
		 toLog("Incoming call. Called Number = " + called_number + " Calling Number = " + calling_number);
		 if (answerCall)
		 {
			if (!answerCall())
			{
			   disconnect(42);
			   return "DISCONNECT";
			}
			try
			{
			   // Short pause after answering before the result is returned.
			   Thread.sleep(200);
			}
			catch (InterruptedException e)
			{}
		 }
		 status = "RINGS";
		 break;
	  case 2:     // connected as resource
		 if (onHook)
			return "DISCONNECT";
		 disconnected = false;
		 setDisconnectListener();
		 answered = accepted = true;
		 lastConnect = System.currentTimeMillis();
		 setStatus(STATUS_ROUTED);
		 toLog("Connected as resource");
		 status = "CONNECT";
		 break;
	  case 4:
		 disconnect(16);
		 return "DISCONNECT";
	  case 5:
		 status = "TERMINATION";
		 break;
	  case -1:
		 return "DISCONNECT";
		default:
		 status = "TIMEOUT";
		 break;
		 }
	  }
	  else if (outbound && onHook)
	  {
		 int state = manager.waitCall(this, timeout, false, true);
		 switch (state)
		 {
	  case 4:
		 disconnect(31);
		 return "DISCONNECT";
	  case 2:     // connected as resource
		 if (onHook)
			return "DISCONNECT";
		 disconnected = false;
		 setDisconnectListener();
		 answered = accepted = true;
		 lastConnect=System.currentTimeMillis();
		 toLog("Connected as resource");
		 setStatus(STATUS_ROUTED);
		 // With answerCall false and the timeout 0x7FFF (32767), the port stays blocked as a
		 // resource until termination or disconnect; any other timeout returns "CONNECT" at once.
		 if (answerCall || (timeout != 0x7FFF))
			status = "CONNECT";
		 else
			status = waitForTermination(Integer.MAX_VALUE,true);
		 break;
	  case 1:     // incoming call
		 called_number = port.getCalledNumber();
		 calling_number = port.getCallingNumber();
		 // On type 1 ports the offered call is answered before it is disconnected with cause 44.
		 if (type == 1)
			port.answerCall(0);
		 disconnect(44);
		 return "DISCONNECT";
		default:
		 status = "TIMEOUT";
			}
	  }
	  else if (onHook || answered)
	  {
		 // Already answered and asked for rings: reports "RINGS" again without waiting.
		 if (answered && rings > 0)
			status = "RINGS";
		 else if (inbound && rings > 0 && disconnected)
		 {
			disconnect();
			status = "DISCONNECT";
		 }
		 else if (onHook)
			status = waitForTermination(timeout * 1000,false);
		 else
			status = waitForDisconnect(timeout);
	  }
	  else
	  {
		 if (!accepted && (answerCall || rings > 1 || type == 1))
		 {
			if (!acceptCall(rings))
			   return "DISCONNECT";
		 }
		 // With rings < 1 and a positive timeout the method waits for termination or disconnect
		 // before answering.
		 if (rings < 1 && timeout > 0)
			waitForTermination(timeout * 1000,true);
		 if (answerCall)
		 {
			if (!answerCall())
			{
			   disconnect(42);
			   return "DISCONNECT";
			}
		 }
		  // "CONNECT" only when no rings were asked for and the call is answered.
		  status = (rings < 1 && answered) ? "CONNECT" : "RINGS";
	  }
	  return status;
   }

   /**
    * Blocks on the monitor until terminate or a disconnect wakes it, or the timeout in
    * milliseconds runs out. The remaining time is reduced by the time each wait took, so early
    * wake-ups without a reason go back to waiting: with 5000 ms and a wake-up after 1200 ms it
    * waits 3800 ms more. A timeout of 0 waits until a notify and then returns "TIMEOUT" when
    * nothing was set.
    */
   protected synchronized String waitForTermination(long timeout, boolean waitForDisconnect)
   {
	  long wait_time, t1;
	  // A pending termination is consumed and reported before any waiting.
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
      }
      if (waitForDisconnect && disconnected)
    	  return "DISCONNECT";
	  wait_time = timeout;
	  do
	  {
		 t1 = System.currentTimeMillis();
		 try
		 {
			wait(wait_time);
		 }
		 catch (InterruptedException e)
		 {}
		 if (waitForDisconnect && disconnected)
			return "DISCONNECT";
		 if (terminated)
		 {
			terminated = false;
			// The status set by remoteHold or remoteResume turns the termination into "HOLD" or
			// "RESUME".
			if (status.equals(STATUS_ON_HOLD))
			   return "HOLD";
			if (status.equals(STATUS_RESUMED))
			   return "RESUME";
			return "TERMINATION";
		 }
		 wait_time -= System.currentTimeMillis() - t1;
	  }
	  while (wait_time > 0);
	  return "TIMEOUT";
   }

   /**
    * Takes seconds and also returns when the line is disconnected.
    */
   protected String waitForDisconnect(int timeout)
   {
	  return waitForTermination(timeout * 1000,true);
   }

   /**
    * Plays dial tone that any digit breaks within 10 seconds, then collects up to 20 digits with a
    * 10-second timeout ended by '#'; any other tone result gives an empty string.
    */
   public String collectDigits()
   {
	  if (playTone("Dial Tone", "1,2,3,4,5,6,7,8,9,0,*,#", 10).equals("DTMF"))
	  {
		 getDigits(20, 10, "#");
		 return getDigitsBuffer();
	  }
	  return "";
   }

   /**
    * If the call is not yet answered it accepts and answers it here and gives dial tone first; an
    * empty string means the answer failed or no digit broke the tone.
    */
   public String collectDigits(int count, int timeout, String mask)
   {
	  if (!answered)
	  {
		 port.acceptCall(0);
		 if (!port.answerCall(0))
			return "";
		 accepted = answered = true;
		 lastConnect = System.currentTimeMillis();
		 setStatus(STATUS_CALL_ANSWERED);
		 setDisconnectListener();
		 if (!playTone("Dial Tone", "1,2,3,4,5,6,7,8,9,0,*,#", timeout).equals("DTMF"))
			return "";
	  }
	  getDigits(count, timeout, mask);
	  return getDigitsBuffer();
   }

   /**
    * Lets an offered call proceed and takes the port off hook on success.
    */
   public boolean proceedCall()
   {
	  if (!port.proceed())
		 return false;
	  onHook = false;
	  disconnected = false;
	  return true;
   }

   /**
    * An onHook port has no call to accept, and an answered call counts as accepted. onHook is
    * checked again after the manager call because a disconnect during it puts the port back on
    * hook. Type 1 ports do not start the disconnect listener at this stage.
    */
   public boolean acceptCall(int rings)
   {
	  if (onHook)
		 return false;
	  if (answered)
		 return true;
	  if ((accepted=manager.acceptCall(this, rings))==false)
		 toLog("Inbound call not accepted");
	  else
      {
		 if (onHook)
         {
			accepted = false;
			return false;
		 }
		 onHook = false;
		 toLog("Inbound call accepted");
		 setStatus(STATUS_CALL_ACCEPTED);
		 if (port.getPortType()!=1)
			setDisconnectListener();
      }
      return accepted;
   }

   /**
    * Same pattern as acceptCall: onHook is checked again after the manager answers, and success
    * also marks the call accepted and starts the connection time.
    */
   public boolean answerCall()
   {
	  if (onHook)
		 return false;
	  if (answered)
		 return true;
	  if ((answered=manager.answerCall(this))==false)
		 toLog("Error while answering inbound call");
	  else
	  {
		 if (onHook)
         {
			accepted = answered = false;
			return false;
		 }
		 toLog("Inbound call answered");
		 onHook = false;
		 lastConnect = System.currentTimeMillis();
		 accepted = true;
		 setStatus(STATUS_CALL_ANSWERED);
		 setDisconnectListener();
      }
      return answered;
   }

   public boolean isAccepted()
   {
      return accepted;
   }

   public boolean isAnswered()
   {
	   return answered;
   }

   public String getCallingNumber()
   {
	   return calling_number;
   }

   public String getCalledNumber()
   {
	   return called_number;
   }

   /**
    * An explicitly set connected number wins; otherwise the far party is the caller for inbound
    * calls and the callee for outbound ones.
    */
   public String getConnectedNumber()
   {
	   return connected_number != null ? connected_number : (incoming ? calling_number : called_number);
   }

   public String getConnectedPartyNumber()
   {
	   return port.getConnectedNumber();
   }

   public String getForwardedNumber()
   {
	   return fwd_number;
   }

   /**
    * Builds the call info once per call and caches it. For type 4 ports an empty driver number is
    * replaced by the "cti.CalledName" or "cti.CallingName" attribute, or by an empty string. If
    * the driver has no call info the bare object is cached without numbers.
    */
   public CallInfo getCallInfo()
   {
	  if (call_info != null)
		 return call_info;
	  call_info = new CallInfo(getRoutingLabel());
	  Hashtable info = port.getCallInfo();
	  if (info == null)
		 return call_info;
	  call_info.setAttributes(info);
	  String value = port.getCalledNumber();
	  if (value.length() == 0 && getPortType() == 4)
	  {
		 value = (String) call_info.getAttribute("cti.CalledName");
		 if (value == null)
			value = "";
	  }
	  call_info.setCalledNumber(value);
	  value = port.getCallingNumber();
	  if (value.length() == 0 && getPortType() == 4)
	  {
		 value = (String) call_info.getAttribute("cti.CallingName");
		 if (value == null)
			value = "";
	  }
	  call_info.setCallingNumber(value);
	  toLog("CallInfo: " + call_info);
	  return call_info;
   }

   /**
    * Merges the driver's call info into the cached call info: without a routed peer driver values
    * replace existing keys, with one the existing keys are kept. The routed peer's numbers and
    * call info are added under keys ending in "2", and off-hook state and connect time are added
    * last.
    */
   public Hashtable getCallProperties()
   {
	  Hashtable info1 = port.getCallInfo();
	  if (info1 == null)
		 return new Hashtable();
	  if (call_info != null)
	  {
		 Hashtable info2 = call_info.getAttributes();
		 for (Enumeration e = info1.keys(); e.hasMoreElements(); )
		 {
			Object key = e.nextElement();
			if (routed_port == null || !info2.containsKey(key))
			   info2.put(key, info1.get(key));
		 }
		 info1 = info2;
	  }
	  if (routed_port != null)
	  {
		 info1.put("cti.CalledNumber2", routed_port.getCalledNumber());
		 info1.put("cti.CallingNumber2", routed_port.getCallingNumber());
		 Hashtable info2 = routed_port.getPort().getCallInfo();
		 if (info2 != null)
		 for (Enumeration e = info2.keys(); e.hasMoreElements(); )
		 {
			String key = (String) e.nextElement();
			info1.put(key + "2", info2.get(key));
		 }
	  }
	  info1.put("cti.OffHook", answered);
	  info1.put("cti.ConnectTimestamp", lastConnect);
	  return info1;
   }

   public String getRoutingNumber()
   {
	   return routing_number;
   }

   public void setRoutingNumber(String number)
   {
	   routing_number = number;
   }

   public void setCallingNumber(String number)
   {
	   calling_number = number;
   }

   public void setCalledNumber(String number)
   {
	   called_number = number;
   }

   public void setConnectedNumber(String number)
   {
	   connected_number = number;
   }

   public void setForwardedNumber(String number)
   {
	   fwd_number = number;
   }

   public String makeCall(String number, int timeout, String calling)
   {
	  return makeCall(number, timeout, calling, new CallInfo(getRoutingLabel()));
   }

   public String makeCall(String number, int timeout, String calling, CallInfo ci)
   {
	  return makeCall(number, timeout, calling, ci, null);
   }

   /**
    * Places an outbound call. It returns "VOICE" at once when a call is up, repeats lastResult
    * when a call was already tried since the last disconnect, and returns "NOT AVAILABLE" when
    * outbound use is disabled. A strand argument makes this an onward leg for another port.
    */
   public String makeCall(String called, int timeout, String calling, CallInfo ci, CTIPort strand)
   {
	  if (!disconnected)
		 return "VOICE";
	  if (lastResult != null)
		 return lastResult;
	  if (!(Boolean) getProperty("Use for outbound calls"))
		 return "NOT AVAILABLE";
	  terminated = false;
	  onHook = false;
	  setStatus(STATUS_MAKING_CALL);
	  // "100;desk" splits into number "100" and user "desk"; "100;" has the ';' as its last
	  // character, so the whole text stays the number and no user is set.
	  int index = calling.indexOf(';');
	  if (index != -1 && index < calling.length() - 1)
	  {
		 calling_number = calling.substring(0, index);
		 calling_user = calling.substring(index + 1);
	  }
	  else
	  {
		 calling_number = calling;
		 calling_user = null;
	  }
	  port.setOriginNumber(calling_number);
	  // The called number is cut at '|' for logging and state, while the manager gets the full
	  // text: "200|x" is stored as "200".
	  index = called.indexOf('|');
	  called_number = index == -1 ? called : called.substring(0, index);
	  toLog("makeCall: called=" + called_number + ", calling=" + calling);
	  if (strand == null)
		 call_info = ci;
	  String result = manager.makeCall(this, called, timeout, ci, strand);
	  setStatus(result);
	  // These results mean the far end is up, so the port takes the call off hook and starts the
	  // disconnect listener; lastConnect keeps an earlier value if one was set.
	  if (result.equals("VOICE") || result.equals("FAX") ||
		  result.equals("ANSWERED"))
	  {
		 disconnected = false;
		 setDisconnectListener();
		 accepted = answered = true;
		 if (lastConnect == 0)
			lastConnect = System.currentTimeMillis();
		 // A bare "ANSWERED" is turned into a concrete result by call progress analysis, which
		 // gets the timeout as its argument, except on strand legs, where it becomes "VOICE".
		 if (result.equals("ANSWERED"))
		 {
		    if (strand == null)
		    {
			   toLog("ProgressCallAnalyse start.");
			   result = progressCallAnalyse(timeout);
			   toLog("ProgressCallAnalyse result=" + result);
		    }
		    else
			   result = "VOICE";
		 }
	  }
	  else if (port instanceof SipPort)
	  {
		 SipPort sp = (SipPort) port;
		 setSessionProperty("call-disconnect-code", sp.getStatusCode());
		 setSessionProperty("call-disconnect-description", sp.getReasonPhrase());
	  }
      else if (result.equals("BUSY"))
         setSessionProperty("call-disconnect-code",port.getDisconnectCause());
	  toLog("Outbound call to " + called_number + ". Result: " + result);
	  // A stopped strand leg is reported as "NO ANSWER".
	  if (result.equals("STOPPED") && strand != null)
		 result = "NO ANSWER";
	  if (calling_number.endsWith("***"))
		 calling_number = calling_number.substring(0, calling_number.length() - 3);
	  // Any domain part is cut from the stored called number: "300@host" becomes "300".
	  index = called_number.indexOf('@');
	  if (index != -1)
		 called_number = called_number.substring(0, index);
	  lastResult = result;
	  // After the attempt the driver's call info is copied into the call info, only for calls
	  // without a strand.
	  if (strand == null && call_info != null)
      {
		 Hashtable info = port.getCallInfo();
		 if (info != null)
			for (Enumeration e = info.keys(); e.hasMoreElements(); )
			{
			   String key = (String) e.nextElement();
			   call_info.setAttribute(key, info.get(key));
			}
      }
      toLog("makeCall result="+result+" calling_number="+calling_number+" called_number="+called_number);
      return result;
   }

   /**
    * Label of the routed peer, or in a conference the space-separated names of the other mixer
    * members; members are compared with the port name rather than the routing label.
    */
   public synchronized String getRoutedPortName()
   {
	  if (routed_port != null)
		 return routed_port.getRoutingLabel();
	  if (conference)
	  {
		 Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (mixer != null)
		 {
			Iterator it = mixer.getRoutedNames().iterator();
			String ports = "";
			try
			{
			   while (it.hasNext())
			   {
				  String next = (String) it.next();
				  if (!next.equals(getPortName()))
					 ports += next + " ";
			   }
			}
			catch (NoSuchElementException e)
			{}
			return ports.trim();
		 }
	  }
	  return "";
   }

   public Mixer getMixer()
   {
	  return conference ? (Mixer) port.getRouteSocket().findResource(32) : null;
   }

   /**
    * True only for an answered call with a routed peer or a conference.
    */
   public boolean isRouted()
   {
	  if (!answered)
		 return false;
	  if (routed_port != null)
		 return true;
	  if (conference)
		 return true;
	  return false;
   }

   public boolean hasHold()
   {
	  return !held_port.isEmpty();
   }

   /**
    * True at most once per interval seconds while calls are on hold and this call is routed, and
    * each true result restarts the interval. Example: with interval 30 and the last hold 40 s ago
    * it returns true and resets lastHold.
    */
   protected boolean needHoldRemind(int interval)
   {
	  if (held_port.isEmpty() || !isRouted())
		 return false;
	  long curr = System.currentTimeMillis();
	  if ((curr - lastHold) / 1000 < interval)
		 return false;
	  lastHold = curr;
	  return true;
   }

   /**
    * Returns the live hold stack.
    */
   public Vector getHoldingPorts()
   {
	  return held_port;
   }

   /**
    * Searches the routed peer, then the conference mixer members, then held ports and held mixers'
    * members, returning the first port whose label or name matches; null when nothing matches.
    */
   public CTIPort findRoutedPort(String portName)
   {
	  if (routed_port != null && portName.equals(routed_port.getRoutingLabel()))
		 return routed_port;

	  if (conference)
	  {
		 Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (mixer != null)
			for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			{
			   String next = (String) it.next();
			   if (next.equals(portName))
				  return manager.getPortByLabel(next);
			}
	  }
	  for (Enumeration e = held_port.elements(); e.hasMoreElements(); )
	  {
		 Object obj = e.nextElement();
		 if (obj instanceof CTIPort)
		 {
			CTIPort strand = (CTIPort) obj;
			if (portName.equals(strand.getRoutingLabel()))
			   return strand;
		 }
		 else if (obj instanceof Mixer)
		 {
			Mixer mixer = (Mixer) obj;
			for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			{
			   String next = (String) it.next();
			   if (next.equals(portName))
				  return manager.getPortByLabel(next);
			}
		 }
	  }
	  return null;
   }

   /**
    * Ports currently in this port's conference mixer, excluding this port and names with no known
    * port.
    */
   public Vector getConferencePorts()
   {
	  Vector ports = new Vector();
	  if (conference)
	  {
		 Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (mixer != null)
			for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			{
			   String next = (String) it.next();
			   CTIPort p = manager.getPortByLabel(next);
			   if (p != null && p != this)
				  ports.add(p);
			}
	  }
	  return ports;
   }

   /**
    * Disconnects the routed peer, or else the first other conference member, whose connected
    * number equals number; true if one was dropped.
    */
   public boolean dropConnectedParty(String number)
   {
	  if (routed_port != null)
	  {
		 if (number.equals(routed_port.getConnectedNumber()))
		 {
			routed_port.disconnect();
			return true;
		 }
	  }
	  else if (conference)
	  {
		 Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (mixer != null)
			for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			{
			   String next = (String) it.next();
			   CTIPort p = manager.getPortByLabel(next);
			   if (p != null && p != this && number.equals(p.getConnectedNumber()))
			   {
				  p.disconnect();
				  return true;
			   }
			}
	  }
	  return false;
   }

   public CTIPort getRoutedPort()
   {
	  return routed_port;
   }

   public CTIPort getRoutingPort()
   {
	  return routed_port;
   }

   /**
    * Returns the routed peer's connected party number, or every conference member's number each
    * followed by a space, or else the called number.
    */
   public String getRoutedPartyNumber()
   {
	  if (routed_port != null)
		 return routed_port.getConnectedPartyNumber();

	  if (conference)
	  {
		 Enumeration e = getConferencePorts().elements();
		 String ret = "";
		 while (e.hasMoreElements())
		 {
			CTIPort p = (CTIPort) e.nextElement();
			if (p != this)
			   ret += p.getConnectedPartyNumber() + " ";
		 }
		 return ret;
	  }
	  return called_number;
   }

   public Vector getRoutedPorts()
   {
	  Vector ports = new Vector();
	  if (conference)
	  {
		 Enumeration e = getConferencePorts().elements();
		 while (e.hasMoreElements())
		 {
			CTIPort p = (CTIPort) e.nextElement();
			if (p != this)
			   ports.add(p);
		 }
	  }
	  else if (routed_port != null)
		 ports.add(routed_port);
	  return ports;
   }

   public boolean inRoute()
   {
	  return routed_port != null || conference;
   }

   public boolean inConference()
   {
	  return conference;
   }

   public boolean inStandalone()
   {
	  return !inRoute() && held_port.isEmpty();
   }

   /**
    * A "VOICE" result marks the line connected; other results leave the flags as they are.
    */
   public String progressCall(int type)
   {
	  String result = manager.progressCall(this, type, false);
	  if (result.equals("VOICE"))
		 disconnected = false;
	  toLog("progressCall result=" + result + " (t=" + type + ")");
	  return result;
   }

   public String progressCallAnalyse(int type)
   {
	  return manager.progressCallAnalyse(port, type);
   }

   /**
    * Only an off-hook call gets progress; success also starts disconnect supervision.
    */
   public boolean progressIncomingCall(int type)
   {
	  if (onHook || !port.progress(type))
		 return false;
	  setDisconnectListener();
	  return true;
   }

   /**
    * Creates at most one listener per call; disconnect removes it so the next call makes a new
    * one.
    */
   void setDisconnectListener()
   {
	  if (disconnectListener == null)
	  {
		 disconnectListener = new DisconnectListener(this, activity_maxtime);
		 manager.addDisconnectListener(disconnectListener);
	  }
   }

   /**
    * notifyAll lets any thread waiting on the monitor look at the new state.
    */
   private synchronized void removeDisconnectListener()
   {
	  if (disconnectListener != null)
	  {
		 manager.removeDisconnectListener(disconnectListener);
		 disconnectListener = null;
	  }
	  notifyAll();
   }

   public String connect(String portState, int timeout, String holdFile, String mask)
   {
	  return connect(portState, timeout, holdFile, mask, "");
   }

   public String connect(String portState, int timeout, String holdFile, String mask, String callingNumber)
   {
	  return connect(portState, timeout, holdFile, mask, callingNumber, "");
   }

   /**
    * portState is a small command: empty or null ends every link, "|" drops only the routed peer,
    * a leading '!' puts the current party on hold first ("!" alone swaps with the last hold), and
    * a trailing '^' resumes the last hold ("^" alone only resumes). Any other text is a target
    * label: a live internal port is routed directly, anything else goes to the manager's
    * routeCall. Example: "!205" holds the current party, with holdFile as its hold prompt, and
    * connects to 205.
    */
   public String connect(String portState, int timeout, String holdFile, String mask, String callingNumber, String res_action)
   {
	  CTIPort strand;
	  String result;
	  // An off-hook port whose line is gone cannot connect.
	  if (!onHook && disconnected)
		 return "DISCONNECT";
	  onHook = disconnected = false;
	  toLog("connecting to " + portState + " calling=" + callingNumber + " timeout=" + timeout + " ra=" + res_action + " file=" + holdFile + " mask=" + mask+" routed_port="+routed_port);
	  if (portState == null || portState.length() == 0)
	  {
		 try
		 {
			terminateConnections();
		 }
		 catch (Exception e)
		 {
		 }
		 terminated = false;
		 routed_port = null;
		 conference = false;
		 held_port.removeAllElements();
		 return "TERMINATION";
	  }
	  if (portState.equals(String.valueOf('|')))
	  {
		 if (routed_port == null)
			terminate();
		 else
		 {
			routed_port.terminateConnection(this);
			routed_port = null;
		 }
		 terminated = false;
		 return "TERMINATION";
	  }
	  String hold_file = "";
	  if (portState.startsWith(String.valueOf('!')))
	  {
		 if (routed_port != null)
			routed_port.holdFile = holdFile;
		 else
			hold_file = holdFile;
		 if (portState.length() == 1)
			return swapConnection(hold_file) ? "VOICE" : "TERMINATION";
		 else if (!holdConnection(hold_file))
			return "ERROR";
		 portState = portState.substring(1);
	  }
      else if (routed_port != null && hasHold() && !portState.startsWith(String.valueOf('^')))
   	 {
		 routed_port.holdFile = holdFile;
		 if (!holdConnection(""))
		 {
			return "ERROR";
		 }
   	  }
	  else
      {
		 hold_file = holdFile;
   	 }
	  boolean ra = portState.endsWith(String.valueOf('^'));
	  if (ra)
	  {
		 if (portState.length() == 1)
			return resumeConnection() ? "VOICE" : "TERMINATION";
		 portState = portState.substring(0, portState.length() - 1);
        }
   	 setStatus(STATUS_ROUTING);
	  strand = manager.getPortByLabel(portState);
	  toLog("connecting to " + portState + " internal=" + strand + " dis=" + (strand != null ? strand.isDisconnected() : null) + " res=" + res_action);
	  if (strand != null && !strand.isDisconnected())
	  {
		 // Route mode from the action: "$NOLISTEN$" gives 2, "$LISTEN$" gives 1, any other action
		 // 3.
		 int mode = 1;
		 if ("$NOLISTEN$".equals(res_action))
			mode = 2;
		 else if (!"$LISTEN$".equals(res_action))
			mode = 3;
		 result = routeTo(strand, mode);
		 // For "$TARGET$", after a successful route each other mixer member is muted towards this
		 // port with setMute.
		 if (result.equals("VOICE") && "$TARGET$".equals(res_action))
		 {
			Mixer mixer = (Mixer) getRouteSocket().findResource(32);
			if (mixer != null)
			{
			   for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			   {
				  String pname = (String) it.next();
				  CTIPort sp = manager.getPortByLabel(pname);
				  if (sp != strand && sp != this)
				  {
					 mixer.setMute(getRouteSocket(), sp.getRouteSocket());
				  }
			   }
			}
		 }
	  }
	  else
	  {
		 result = manager.routeCall(this, portState, timeout, hold_file, mask, callingNumber, res_action
			 , getCallInfo(), port.getProperties());
		 toLog("Connection result=" + result + " cause=" + lastCause + " dis=" + disconnected);
		 setStatus(result);
		 // Status follows the routing result; "OK" returns at once, a line disconnect during
		 // routing overrides the result, and with a trailing '^' a "VOICE" result resumes the last
		 // held party.
		 if (result.equals("OK"))
			return result;
		 else if (disconnected)
			return "DISCONNECT";
		 else if (result.equals("DISCONNECT"))
			disconnected = true;
		 else if (ra && result.equals("VOICE"))
			resumeConnection();
		 else
			terminated = false;
	  }
	  return result;
   }

   /**
    * Puts the current party on hold: a routed peer must first hold its side, then a conference
    * mixer may handle the hold itself (a result of 2 ends here with success), otherwise this
    * port's socket is held with mode 3.
    */
   public boolean holdConnection(String holdFile)
   {
	  toLog("HOLD Connection: " + (routed_port == null ? "null" : routed_port.getPortName()) + " conference=" + conference + " file=" + holdFile);
	  if (routed_port != null && !routed_port.remoteHold())
		 return false;
	  if (conference)
	  {
		 try
		 {
			Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
			int res = mixer.onHold(this, holdFile);
			if (res == 2)
			   return true;
		 }
		 catch (Exception e)
		 {}
	  }
	  return holdSocket(3);
   }

   /**
    * Runs on the peer: it holds its own socket, which puts this port on its hold stack, and sets
    * ON_HOLD and stops its operation so its waiting method returns "HOLD".
    */
   private boolean remoteHold()
   {
	  if (holdSocket(3) == false)
		 return false;
	  setStatus(STATUS_ON_HOLD);
	  stopOperation(false);
	  port.hold();
	  toLog("Set on hold");
	  return true;
   }

   /**
    * With no route, conference or socket there is nothing to hold and it returns true. On success
    * the routed peer or the conference mixer is pushed onto held_port and the route and conference
    * flag are cleared.
    */
   private boolean holdSocket(int route_mode)
   {
	  if (routed_port == null && !conference)
		 return true;
	  RouteSocket socket = port.getRouteSocket();
	  if (socket == null)
		 return true;
	  toLog("HOLD " + (routed_port == null ? "null" : routed_port.getPortName()) + " conference=" + conference + "...");
	  Object hold = conference ? socket.findResource(32) : (Object)routed_port;
	  if (socket.holdConnection(route_mode))
	  {
		 held_port.addElement(hold);
		 lastHold = System.currentTimeMillis();
		 conference = false;
		 routed_port = null;
		 return true;
	  }
	  return false;
   }

   /**
    * Swaps the current party with the most recent hold. The last held object is taken before
    * holding, because holding the current party pushes it onto the same stack. During a connect
    * the running operation is stopped instead of holding. A held port that refuses to resume is
    * removed from the stack.
    */
   public synchronized boolean swapConnection(String hold_file)
   {
	  toLog("swapConnection held_port=" + held_port);
	  Object holdObj = null;
	  try
	  {
		 holdObj = held_port.lastElement();
	  }
	  catch (NoSuchElementException e)
	  {}
	  if (connecting)
		 stopCurrentOperation();
	  else if (!holdConnection(hold_file))
		 return false;
	  if (holdObj == null)
		 return true;
	  if (holdObj instanceof CTIPort)
	  {
		 CTIPort hold = (CTIPort) holdObj;
		 if (!hold.remoteResume(this))
		 {
			held_port.removeElement(holdObj);
			return false;
		 }
	  }
	  else if (holdObj instanceof Mixer)
	  {
		 Mixer mixer = (Mixer) holdObj;
		 mixer.onResume(this);
	  }
	  return resumeSocket(holdObj);
   }

   /**
    * Resumes the most recent hold: a held port must first accept with remoteResume, a held mixer
    * is told of the resume, then the socket is reconnected; true when nothing is held.
    */
   public synchronized boolean resumeConnection()
   {
	  toLog("RESUME Connection: " + held_port);
	  if (disconnected)
		 return false;
	  if (held_port.isEmpty())
		 return true;
	  Object holdObj = held_port.lastElement();
	  if (holdObj instanceof CTIPort)
	  {
		 CTIPort hold = (CTIPort) holdObj;
		 if (!hold.remoteResume(this))
		 {
			held_port.removeElement(holdObj);
			return false;
		 }
	  }
	  else if (holdObj instanceof Mixer)
	  {
		 Mixer mixer = (Mixer) holdObj;
		 mixer.onResume(this);
	  }
	  return resumeSocket(holdObj);
   }

   /**
    * Resumes a named port, looked up by name rather than routing label; a port that is unknown or
    * not on the hold stack gives true without change.
    */
   public synchronized boolean resumeConnection(String portName)
   {
	  toLog("RESUME Connection: portName=" + portName);
	  if (disconnected)
		 return false;
	  CTIPort hold = manager.getPortByName(portName);
	  if (hold == null || !held_port.contains(hold))
		 return true;
	  if (!hold.remoteResume(this))
	  {
		 held_port.removeElement(hold);
		 return false;
	  }
	  return resumeSocket(hold);
   }

   /**
    * Runs on the held side: it sets RESUMED and stops its operation so its waiting method returns
    * "RESUME". If strand is already routed elsewhere strand is only removed from this port's hold
    * stack; otherwise this port's own socket is reconnected to strand.
    */
   private boolean remoteResume(CTIPort strand)
   {
	  toLog("Remote Resume port=" + strand);
	  if (disconnected)
		 return false;
	  setStatus(STATUS_RESUMED);
	  stopOperation(false);
	  if (strand.inRoute())
		 held_port.removeElement(strand);
	  else if (!resumeSocket(strand))
	  {
		 setStatus(STATUS_TERMINATED);
		 return false;
	  }
	  port.resume();
	  toLog("Resume connection " + strand.getRoutingLabel());
	  return true;
   }

   /**
    * Reconnects a held object. A held port joins a mixer if a route or conference is already
    * active, or is routed directly and becomes routed_port. A held mixer is reconnected directly,
    * or through routeToMixer when a peer is routed, and sets conference. A failed resume of a port
    * or mixer pushes it back on top of the stack.
    */
   private boolean resumeSocket(Object hold)
   {
	  toLog("RESUME " + hold + " conference=" + conference + " routed_port=" + routed_port);
	  boolean res = true;
	  held_port.removeElement(hold);
	  if (hold instanceof CTIPort)
	  {
		 CTIPort strand = (CTIPort) hold;
		 if (routed_port != null || conference)
			res = routeToMixer(strand, null, 3);
		 else
		 {
			res = port.getRouteSocket().resumeConnection(strand.port);
			if (res)
			   routed_port = strand;
		 }
	  }
	  else if (hold instanceof Mixer)
	  {
		 if (conference)
			return false;
		 Mixer mixer = (Mixer) hold;
		 res = routed_port != null ?
			 routeToMixer(null, mixer, 3) :
			 port.getRouteSocket().resumeConnection(mixer);
		 conference = res;
	  }
	  if (!res)
		 held_port.addElement(hold);
	  toLog("RESUME result=" + res + " routed_port=" + routed_port + " conference=" + conference);
	  return res;
   }

   /**
    * Resumes the most recent hold after a temporary hold, only when nothing is routed now.
    */
   private synchronized void resumeSocket()
   {
	  if (held_port.isEmpty() || inRoute())
		 return;
	  resumeSocket(held_port.lastElement());
   }

   /**
    * Called on the target port by routeTo: polls every 500 ms while both ports are connected until
    * this port is routed or no longer connecting. If it is idle with nothing held, its running
    * operation is stopped so it can be routed. Returns false once either side disconnects.
    */
   private boolean canRoute(CTIPort strand)
   {
	  while (!disconnected && !strand.disconnected)
	  {
		 if (routed_port != null || conference)
			return true;
		 if (!connecting)
		 {
			if (held_port.isEmpty())
			   terminate();
			return true;
		 }
		 try
		 {
			Thread.sleep(500);
		 }
		 catch (InterruptedException e)
		 {}
	  }
	  return false;
   }

   /**
    * Routes this port to strand and waits for strand to finish connecting. Both calls are answered
    * first, with cause 111 on failure; a failed route sets cause 88. Returns "VOICE" or "ERROR",
    * and routing to itself is "VOICE" at once.
    */
   public String routeTo(CTIPort strand, int route_mode)
   {
	  if (!answered && !answerCall())
	  {
		 setCause(111);
		 return "ERROR";
	  }
	  if (strand == this)
		 return "VOICE";
	  if (!strand.canRoute(this))
		 return "ERROR";
	  if (!strand.answered && !strand.answerCall())
	  {
		 setCause(111);
		 return "ERROR";
	  }
	  if (strand.route(this, route_mode))
	  {
		 while (!strand.isDisconnected())
		 {
			if (!strand.connecting)
			   return "VOICE";
			try
			{
			   Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
			}
		 }
		 return "ERROR";
	  }
	  else
		 setCause(88);
	  return "ERROR";
   }

   /**
    * Takes over an offered call on port: that call is accepted and answered, this port answers
    * too, the operations of this port and its routed peer are stopped, and the two are routed with
    * mode 3.
    */
   public boolean pickup(CTIPort port)
   {
	  toLog("pickup port " + port.getRoutingLabel() + "connecting=" + connecting);
	  if (!port.accepted && !port.acceptCall(0))
		 return false;
	  if (!port.answered && !port.answerCall())
		 return false;
	  if (!answered && !answerCall())
		 return false;
	  picked = true;
	  if (routed_port != null)
		 routed_port.terminate();
	  terminate();
	  if (!route(port, 3))
		 return false;
	  connecting = false;
	  return true;
   }

   /**
    * Reconnects a held object: a port is stopped and routed with mode 3, anything else is treated
    * as a Mixer and routed on this socket.
    */
   public boolean retrieve(Object hold)
   {
	  if (hold instanceof CTIPort)
	  {
		 CTIPort strand = (CTIPort) hold;
		 strand.terminate();
		 return route(strand, 3);
	  }
	  Mixer mixer = (Mixer) hold;
	  return getRouteSocket().route(mixer, 3);
   }

   /**
    * Rebuilds the routes after a switch: in a conference each member socket not routed to the
    * mixer is routed again, and without switchedMix it is muted towards this port; with
    * switchedMix the mixer re-routes itself. Otherwise the direct route to the peer is restored.
    */
   public boolean reRoute(boolean switchedMix)
   {
	  toLog("reRoute routed_port=" + routed_port + " conference=" + conference + " held=" + held_port);
	  if (conference)
	  {
		 Mixer mixer = (Mixer) getRouteSocket().findResource(32);
		 for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
		 {
			String pname = (String) it.next();
			CTIPort sp = manager.getPortByLabel(pname);
			RouteSocket socket = sp.getRouteSocket();
			if (!socket.isRouted(mixer, 3))
			{
			   socket.route(mixer, 3);
			   if (!switchedMix)
				  mixer.setMute(socket, getRouteSocket());
			}
		 }
		 if (switchedMix)
			mixer.reRoute();
		 return true;
	  }
	  if (routed_port != null)
		 return manager.route(routed_port.port, port, 3);
	  return false;
   }

   /**
    * Routes to strand with a mode chosen by action. "SPKPHONE" holds the current route with mode 1
    * first and resumes it if the new route fails. "$TARGET$" also puts strand's socket on this
    * port's mixer with mode 2 and mutes it towards this port. The manager is told of each
    * successful routing.
    */
   public boolean route(CTIPort strand, String res_action)
   {
	  toLog("route cti=" + strand + " mode=" + res_action);
	  if ("SPKPHONE".equals(res_action))
	  {
		 if (!holdSocket(1))
			return false;
		 if (!route(strand, 1))
		 {
			resumeSocket();
			return false;
		 }
	  }
	  else if ("$TARGET$".equals(res_action))
	  {
		 if (!route(strand, 1))
			return false;
		 Mixer mixer = (Mixer) getRouteSocket().findResource(32);
		 if (mixer != null)
		 {
			strand.getRouteSocket().route(mixer, 2);
			mixer.setMute(strand.getRouteSocket(), getRouteSocket());
		 }
	  }
	  else if ("$LISTEN$".equals(res_action))
	  {
		 if (!route(strand, 1))
			return false;
	  }
	  else if ("$NOLISTEN$".equals(res_action))
	  {
		 if (!route(strand, 2))
			return false;
	  }
	  else
		 if (!route(strand, 3))
			return false;
	  manager.onRouting(this, strand);
	  return true;
   }

   /**
    * Decides how to join cti. It is a no-op if cti already points here. If cti's peer is still
    * connected, cti first pulls that peer and this port's mixer into a conference. A party in
    * conference, or an existing different peer, makes the join go through a mixer. Otherwise a
    * direct route is made and both routed_port fields point at each other.
    */
   private synchronized boolean route(CTIPort cti, int route_mode)
   {
	  toLog("route disconnected=" + disconnected + " cti.disconnected=" + cti.disconnected + " routed_port=" + routed_port + " conference=" + conference);
	  if (disconnected)
		 return false;
	  CTIPort crp = cti.routed_port;
	  if (crp == this)
		 return true;
	  terminated = false;
	  cti.terminated = false;
	  cti.disconnected = false;
	  if (crp != null && !crp.isDisconnected())
		 if (!cti.routeToMixer(null, getMixer(), route_mode))
			return false;
	  if (cti.conference)
		 return routeToMixer(cti, (Mixer)
							 cti.getRouteSocket().findResource(32), route_mode);
	  if (conference)
		 return routeToMixer(cti, (Mixer)
							 getRouteSocket().findResource(32), route_mode);
	  if (routed_port != null && !routed_port.isDisconnected())
	  {
		 if (routed_port != cti)
			return routeToMixer(cti, null, route_mode);
	  }
	  // Routing a port to itself only records itself as its peer.
	  if (cti == this)
	  {
		 routed_port = cti;
		 return true;
	  }
	  if (!manager.route(cti.port, port, route_mode))
	  {
		 toLog("Error routing to port " + cti.getRoutingLabel());
		 return false;
	  }
	  routed_port = cti;
	  cti.routed_port = this;
	  toLog("Routed to port " + cti.getRoutingLabel());
	  cti.toLog("Routed to port " + getRoutingLabel());
	  setStatus(STATUS_ROUTED);
	  return true;
   }

   /**
    * Turns a direct route into a conference: the direct route is removed, both ports join the
    * mixer through the manager and the peer link is cleared; if that fails the direct route with
    * mode 3 is restored. Without a peer the socket joins argMixer directly.
    */
   public boolean routeToMixer(Mixer argMixer, int route_mode)
   {
	  toLog("routeToMixer conference=" + conference + " mixer=" + argMixer + " mode=" + route_mode + " routed_port=" + routed_port);
	  if (routed_port != null)
	  {
		 manager.unroute(port, routed_port.port);
		 if (manager.routeMix(this, routed_port, argMixer, route_mode))
		 {
			conference = true;
			if (routed_port != null)
			{
			   routed_port.conference = true;
			   routed_port.routed_port = null;
			   routed_port = null;
			}
			return true;
		 }
		 else
		 {
			manager.route(port, routed_port.port, 3);
		 }
	  }
	  else if (argMixer != null && getRouteSocket().route(argMixer, route_mode))
	  {
		 conference = true;
		 return true;
	  }
	  return false;
   }

   /**
    * Joins cti, or this port alone when cti is null, to a mixer. Without a mixer argument the
    * mixer of whichever side records is used. An existing direct peer is converted into the
    * conference first; if that fails with the peer still connected, the direct route is restored,
    * or the peer link dropped when that fails too. cti is then mixed in, taken off its routed and
    * hold links to this port, and the mixer is told of the join.
    */
   private boolean routeToMixer(CTIPort cti, Mixer argMixer, int route_mode)
   {
	  boolean res = true;
	  toLog("routeToMixer cti=" + cti + " conf=" + conference + " mix=" + argMixer + " mode=" + route_mode + " routed_port=" + routed_port);
	  if (cti != null && cti.disconnected)
		 return false;
	  Mixer mixer = argMixer;
	  if (mixer == null)
	  {
		 if (recording)
			mixer = (Mixer) getRouteSocket().findResource(32);
		 else if (routed_port != null && routed_port.recording)
			mixer = (Mixer) routed_port.getRouteSocket().findResource(32);
	  }
	  if (!conference)
	  {
		 if (routed_port != null)
		 {
			manager.unroute(port, routed_port.port);
			int route_mode_tmp = 3;
			if (manager.routeMix(this, routed_port, mixer, route_mode_tmp))
			{
			   toLog("Created conference with " + routed_port.getRoutingLabel());
			   conference = true;
			   routed_port.conference = true;
			}
			else if (routed_port != null && !routed_port.port.isCallDisconnected())
			{
			   toLog("Error route to mixer " + mixer + " ports " + this + " & " + routed_port);
			   try
			   {
				  // If even the direct route cannot be restored both peer links are dropped, so
				  // the ports do not point at a route that does not exist.
				  if (!manager.route(port, routed_port.port, 3))
				  {
					 routed_port.routed_port = null;
					 routed_port = null;
				  }
			   }
			   catch (Exception e)
			   {}
			   return false;
			}
			if (routed_port != null)
			{
			   if (mixer != null)
				  mixer.conferenceJoined(routed_port);
			   routed_port.routed_port = null;
			   routed_port = null;
			}
		 }
	  }
	  if (cti != null)
	  {
		 if (!manager.routeMix(this, cti, mixer, route_mode))
		 {
			toLog("Error route to mixer " + mixer + " ports " + this + " & " + cti + " conf=" + conference);
			return false;
		 }
		 toLog("Created conference with " + cti.getRoutingLabel());
		 conference = true;
		 cti.conference = true;
		 if (cti.routed_port == this)
			cti.routed_port = null;
		 for (int i = 0; i < cti.held_port.size(); i++)
			if (cti.held_port.elementAt(i) == this)
			   cti.held_port.removeElementAt(i);
		 if (mixer != null)
			mixer.conferenceJoined(cti);
		 Mixer sp_mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (sp_mixer != null)
			sp_mixer.onConnect(this, route_mode);
	  }
	  else if (!conference)
	  {
		 if (mixer == null)
			return false;
		 if (!getRouteSocket().route(mixer, 3))
		 {
			toLog("Error route to mixer " + mixer + " port " + this);
			return false;
		 }
		 mixer.conferenceJoined(this);
		 toLog("Routed to conference");
		 conference = true;
	  }
	  return res;
   }

   /**
    * Joins this socket to the mixer with mode 3; false without a socket or when routing fails.
    */
   public boolean attachToConference(Mixer mixer)
   {
	  RouteSocket socket = port.getRouteSocket();
	  if (socket == null)
		 return false;
	  if (!socket.route(mixer, 3))
		 return false;
	  conference = true;
	  return true;
   }

   /**
    * With a routed peer the direct route is handed to the multicast socket and the peer link is
    * dropped; otherwise this socket is routed to it with mode 1.
    */
   public boolean attachToMulticast(MulticastSocket mcsocket)
   {
	  RouteSocket socket = port.getRouteSocket();
	  if (routed_port != null)
	  {
		 Port p = routed_port.port;
		 manager.unroute(port, p);
		 routed_port = null;
		 mcsocket.setConnection(port, p);
	  }
	  else if (!socket.route(mcsocket,1))
		 return false;
	  return true;
   }

   public void detachFromMulticast(MulticastSocket mcsocket)
   {
	  port.getRouteSocket().unroute(mcsocket, 3);
	  mcsocket.removeConnection(port);
   }

   /**
    * Hands the most recent hold over to from: a held port is taken directly, for a held mixer its
    * first member (or its first hold when it has no members) replaces this port in the mixer. If
    * this port is routed, that peer is connected to the held party instead; otherwise the held
    * party's peer is set to from. The manager then pre-routes the held party to from.
    */
   public synchronized CTIPort routeToHold(CTIPort from)
   {
	  if (held_port.isEmpty())
		 return null;
	  Object holdObj = held_port.lastElement();
	  CTIPort strand = null;
	  toLog("routeToHold obj=" + holdObj + " routed_port=" + routed_port);
	  if (holdObj instanceof CTIPort)
	  {
		 strand = (CTIPort) holdObj;
		 strand.held_port.removeElement(this);
	  }
	  else if (holdObj instanceof Mixer)
	  {
		 Mixer mixer = (Mixer) holdObj;
		 HashSet names = mixer.getRoutedNames();
		 if (names.size() == 0)
		 {
			Vector holds = mixer.getHolds();
			if (holds.size() == 0)
			   return null;
			strand = (CTIPort) holds.elementAt(0);
		 }
		 else
		 {
			String name = (String) names.iterator().next();
			strand = manager.getPortByLabel(name);
		 }
		 mixer.replaceHold(this, strand);
	  }
	  if (strand == null)
		 return null;
	  if (routed_port != null)
	  {
		 manager.unroute(port, routed_port.port);
		 strand.terminate();
		 if (routed_port != null)
		 {
			routed_port.route(strand, 3);
			routed_port = null;
		 }
	  }
	  else
		 strand.routed_port = from;
	  held_port.removeElement(holdObj);
	  manager.preRoute(strand.port, from.port);
	  return strand;
   }

   /**
    * If p does not point back at this port it is forgotten as peer and hold; the running operation
    * is stopped and the termination flag cleared so nothing reports it.
    */
   public void unrouteFromHold(CTIPort p)
   {
	  toLog("unrouteFromHold routedPort=" + p + " routed=" + (p != null ? p.routed_port : "") + " held_port=" + held_port);
	  if (p != null)
		 if (p.routed_port != this)
		 {
			routed_port = null;
		  	held_port.remove(p);
		 }
	  terminate();
	  terminated = false;
   }

   /**
    * Sends digits only on a connected line and clears any pending termination first.
    */
   public void dial(String number)
   {
	  toLog("dial number=" + number + " disconnected=" + disconnected + " answered=" + answered);
	  if (disconnected)
		 return;
	  terminated = false;
	  setStatus(STATUS_DIALING);
	  manager.sendDigits(this, number);
	  toLog("Sending DTMF: " + number);
   }

   public void playTone(String name, int timeout)
   {
	  playTone(name, "", timeout);
   }

   public void playTone(String name)
   {
	  playTone(name, "", -1);
   }

   /**
    * Plays a named tone that a digit from mask can break. Pending digits are cleared first and an
    * unaccepted inbound call gets progress or fails. The "Conference" tone is skipped on video
    * ports in video mode. A routed call is held with mode 1 during the tone and resumed after it
    * unless the line dropped.
    */
   public String playTone(String name, String mask, int timeout)
   {
	  String result;
	  if (disconnected)
		 return "DISCONNECT";
	  toLog("playing tone " + name + " t=" + timeout);
	  clearDigitsBuffer();
	  if (incoming && !accepted && !progressIncomingCall(8))
		 return "DISCONNECT";
	  if (port instanceof VideoResource &&
		  ((VideoResource) port).getVideoMode() != -1 &&
		  name.equals("Conference"))
		 return "OK";
	  setStatus(STATUS_PLAYING_TONE);
	  boolean retain = inRoute() && holdSocket(1);
	  result = manager.playTone(this, name, translateMask(mask), timeout);
	  if (retain && !result.equals("DISCONNECT"))
		 resumeSocket();
	  toLog("playTone " + name + " result=" + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  return result;
   }

   /**
    * Comfort noise is played as a tone; str is used as the break mask.
    */
   public String playNoise(String str, int timeout)
   {
	  return playTone("Comfort Noise", str, timeout);
   }

   public String getBreakDigit()
   {
	  String ret = breakDigit;
	  breakDigit = "";
	  return ret;
   }

   public String getDigitsBuffer()
   {
	  String ret = digitsBuffer;
	  if (ret.length() > 0)
		 toLog("Getting digits: " + digitsBuffer);
	  digitsBuffer = "";
	  return ret;
   }

   /**
    * Asks the manager only for the digits still missing: with "12" buffered and 4 wanted it asks
    * for 2. If the buffer already holds enough it returns "DTMF" at once. A "TIMEOUT" with
    * buffered digits becomes "DTMF", and on disconnect the buffers are cleared.
    */
   public String getDigits(int digits_num, int timeout, String mask)
   {
	  if (disconnected)
	  {
		 breakDigit = digitsBuffer = "";
		 return "DISCONNECT";
	  }
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  setStatus(STATUS_GETTING_DIGITS);
	  digits_num -= digitsBuffer.length();
	  if (digits_num <= 0)
		  return digitsBuffer.length() <= 0 ? "TIMEOUT" : "DTMF";
	  String result = manager.getDigits(this, digits_num, timeout, translateMask(mask), false, false);
	  if (result.equals("TERMINATION"))
	  {
		 terminated = false;
		 if (status.equals(STATUS_ON_HOLD))
			result = "HOLD";
		 if (status.equals(STATUS_RESUMED))
			result = "RESUME";
	  }
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  if (disconnected)
	  {
		 breakDigit = digitsBuffer = "";
		 return "DISCONNECT";
	  }
	  if (result.equals("TIMEOUT") && digitsBuffer.length() > 0)
		 result = "DTMF";
	  return result;
   }

   /**
    * Drains queued digits by asking for one at a time with timeout 0 until the answer is not
    * "DTMF", then empties both buffers.
    */
   public void clearDigitsBuffer()
   {
	  while (manager.getDigits(this, 1, 0, new char[] {}, false, false).equals("DTMF"));
	  breakDigit = digitsBuffer = "";
   }

   /**
    * True when the line is gone, when digits are buffered or when a mask digit is available now;
    * an empty or null mask is always false.
    */
   public boolean checkDigit(String mask)
   {
	  if (disconnected)
		 return true;
	  if (mask == null || mask.length() == 0)
		 return false;
	  if (digitsBuffer.length() > 0)
		 return true;
	  if (manager.getDigits(this, 1, 0, translateMask(mask), false, true).equals("TIMEOUT"))
		 return false;
	  return true;
   }

   /**
    * Records fully into memory (512000-byte initial buffer) and then writes a WAV header with the
    * final data length followed by the data; any IOException is logged and gives "FORMAT".
    */
   public String record(File file, String mask, int interval, int timeout, WavAudioFormat format)
   {
	  try
	  {
		 if (disconnected)
			return "DISCONNECT";
		 ByteArrayOutputStream out = new ByteArrayOutputStream(512000);
		 String result = record(out, mask, interval, timeout, format);
		 FileOutputStream fos = new FileOutputStream(file);
		 try
		 {
			byte[] data = out.toByteArray();
			wavFormatHeader header = new wavFormatHeader(format);
			header.setDataLength(data.length);
			fos.write(header.toByteArray());
			fos.write(data);
		 }
		 finally
		 {
			fos.close();
		 }
		 return result;
      }
	  catch (IOException e)
	  {
		 toLog(e.getMessage());
		 return "FORMAT";
      }
   }

   /**
    * A routed or conferenced call is recorded from its mixer, so both sides are heard: the mixer
    * feeds a converted output stream while digit collection with up to 100 digits times the
    * recording. Other calls are recorded directly by the manager.
    */
   public String record(OutputStream stream, String mask, int interval, int timeout, WavAudioFormat format)
   {
	  Mixer mixer;
	  String result = "ERROR";
	  if (disconnected)
		 return "DISCONNECT";
	  toLog("Record stream " + format.toString() + "  terminated=" + terminated);
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  digitsBuffer = "";
	  setStatus(STATUS_RECORDING);
	  try
	  {
		 if ((routed_port != null || conference) && routeToMixer(null, null, 3))
		 {
			mixer = (Mixer)
				port.getRouteSocket().findResource(32);
			int codec = 1;
			AudioConverter cntrec = new AudioConverter();
			ConvertedOutputStream os =
				cntrec.getOutputStream(stream, format,
									   mixer.getAvailableCodecs(codec));
			clearDigitsBuffer();
			mixer.startRecord(this, os);
			toLog("startRecord mixer=" + mixer);
			result = manager.getDigits(this, 100, timeout, translateMask(mask), true, false);
			mixer.cancelRecord(this);
			mixer.release();
			toLog("cancelRecord mixer=" + mixer);
		 }
		 else
		 {
			result = manager.record(this, stream, translateMask(mask), interval, timeout, format);
		 }
		 if (result.equals("TERMINATION"))
		 {
			terminated = false;
			if (status.equals(STATUS_ON_HOLD))
			   result = "HOLD";
			if (status.equals(STATUS_RESUMED))
			   result = "RESUME";
		 }
	  }
	  catch (Exception exp)
	  {
		 ResourceStore.error(getRoutingLabel(), exp);
		 toLog(exp.toString());
	  }
	  toLog("Recording result = " + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  return disconnected ? "DISCONNECT" : result;
   }

   /**
    * Routes a recorder onto a pipe socket with mode 2, reusing a peer's recorder when attach
    * succeeds and creating one with AGC set from working otherwise. With attach and a routed peer,
    * the peer's socket is also routed to it. Returns null when the socket is not a PipeSocket or
    * routing fails.
    */
   public PipeRecorder setRecorder(boolean attach, boolean working)
   {
	  RouteSocket rs = getRouteSocket();
	  if (!(rs instanceof PipeSocket))
		 return null;
	  PipeRecorder d = null;
	  if (attach && attachToRecorder())
		 d = (PipeRecorder) rs.findResource(8192,
											2);
	  if (d == null)
	  {
		 d = new PipeRecorder();
		 d.setAGC(working);
	  }
	  boolean res = rs.route(d, 2);
	  if (!res)
	  {
		 toLog("setRecorder FAILED");
		 d = null;
	  }
	  else
	  {
         toLog("setRecorder " + d + " mix="+attach+" rec=" + recording + " routed_port=" + routed_port);
		 recording = true;
		 if (attach && routed_port != null)
		 {
			rs = routed_port.getRouteSocket();
			routed_port.recording = rs.route(d, 2);
            toLog("setRecorder routed_port.recording=" + routed_port.recording);
		 }
	  }
	  return d;
   }

   /**
    * Shares one recorder between connected parties: joins the routed peer's recorder, or adds the
    * peer to this port's own, or in a conference joins the first recording member's recorder.
    * Returns whether this port records.
    */
   public boolean attachToRecorder()
   {
	  toLog("attachToRecorder routed_port=" + routed_port + " conf=" + conference + " rec=" + recording);
	  Resource d = null;
	  if (routed_port != null)
	  {
		 if (!recording && routed_port.recording)
		 {  // add to strand recorder
			RouteSocket rs = routed_port.getRouteSocket();
			d = rs.findResource(8192,
										2);
			recording = d != null && getRouteSocket().route(d, 2);
		 }
		 else if (recording && !routed_port.recording)
		 { // add to own recorder
			RouteSocket rs = getRouteSocket();
			d = rs.findResource(8192,
										2);
			routed_port.recording = d != null && routed_port.getRouteSocket().route(d, 2);
		 }
		 toLog("attachToRecorder " + d + " rec=" + recording + " routed_port=" + routed_port);
	  }
	  else if (conference && !recording)
	  {
		 Mixer mixer = (Mixer) port.getRouteSocket().findResource(32);
		 if (mixer != null)
		 {
			for (Iterator it = mixer.getRoutedNames().iterator(); it.hasNext(); )
			{
			   CTIPort strand = manager.getPortByLabel((String) it.next());
			   if (strand != null && strand.recording)
			   {
				  RouteSocket rs = strand.getRouteSocket();
				  d = rs.findResource(8192,
											  2);
				  recording = d != null && getRouteSocket().route(d, 2);
				  break;
			   }
			}
		 }
		 toLog("attachToRecorder " + d + " rec" + recording);
	  }
	  return recording;
   }

   /**
    * With mixer set and a route or conference, the stream is played through the mixer so all
    * parties hear it; otherwise it is plain playback. Digit collection times the prompt, and
    * "TERMINATION" becomes "EOF". If the mixer was only needed for a two-party call, both ports
    * leave it and are routed directly again.
    */
   public String play(InputStream stream, String mask, int interval, WavAudioFormat format, boolean mixer)
   {
	  if (!mixer || (routed_port == null && !conference))
		 return play(stream, mask, interval, format);
	  if (disconnected)
		 return "DISCONNECT";
	  toLog("playMix " + format.toString() + "  terminated=" + terminated);
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  setStatus(STATUS_PLAYING);
	  RouteSocket rs = port.getRouteSocket();
	  if (!(rs instanceof PipeSocket))
		 return "ERROR";
	  CTIPort strand = routed_port;
	  Mixer mix = (Mixer) rs.findResource(32);
	  if (!routeToMixer(null, mix == null ? new Mixer() : mix, 3))
		 return "ERROR";
	  mix = (Mixer) rs.findResource(32);
	  if (mix == null)
		 return "ERROR";
	  if (!mix.startPlayPrompt(this, stream, format))
		 return "FORMAT";
	  String result = manager.getDigits(this, 100, interval,
										translateMask(mask), true, false);
	  mix.stopPlayPrompt(this);
	  toLog("playMix result = " + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  else if (result.equals("TERMINATION"))
		 result = "EOF";
	  if (!disconnected && strand != null && mix.getRoutedNames().size() == 2)
	  {
		 manager.releaseResource(port, mix);
		 conference = false;
		 manager.releaseResource(strand.port, mix);
		 strand.conference = false;
		 route(strand, 3);
	  }
	  return disconnected ? "DISCONNECT" : result;
   }

   /**
    * A routed call is held with mode 1 during playback and resumed afterwards unless the line
    * dropped; a "FORMAT" result is retried once.
    */
   public String play(File file, String mask, int interval)
   {
	  String result = "ERROR";
	  if (disconnected)
		 return "DISCONNECT";
	  toLog("Playback file " + file.getAbsolutePath() + " exists=" + file.exists() + " terminated=" + terminated + " routed=" + inRoute());
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  digitsBuffer = "";
	  if (!accepted && !progressIncomingCall(8))
		 return "DISCONNECT";
	  setStatus(STATUS_PLAYING);
	  boolean hold = inRoute() && holdSocket(1);
	  try
	  {
		 result = manager.play(this, file, translateMask(mask), interval);
		 if (result.equals("FORMAT"))
			result = manager.play(this, file, translateMask(mask), interval);
	  }
	  catch (Exception exp)
	  {
		 toLog(exp.toString());
		 ResourceStore.error(getRoutingLabel(), exp);
	  }
	  if (hold && !result.equals("DISCONNECT"))
		 resumeSocket();
	  if (result.equals("TERMINATION"))
	  {
		 terminated = false;
		 if (status.equals(STATUS_ON_HOLD))
			result = "HOLD";
		 if (status.equals(STATUS_RESUMED))
			result = "RESUME";
	  }
	  toLog("Playback result = " + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  return disconnected ? "DISCONNECT" : result;
   }

   /**
    * Parses the WAV header from the bytes; a positive interval wraps the audio in a cycling
    * stream, otherwise the activity limit is used as the interval. Any failure is logged and gives
    * "ERROR".
    */
   public String play(byte[] data, String mask, int interval, boolean mixer)
   {
	  String result = "ERROR";
	  try
	  {
		 wavFormatHeader header = new wavFormatHeader();
		 InputStream is = new WaveParser().parseWavHeader
			 (new ByteArrayInputStream(data), header);
		 if (interval > 0)
			is = new CyclePlaybackStream(is);
		 else
			interval = CTIPort.activity_maxtime;
		 result = play(is, "", interval, header.getAudioFormat(), mixer);
		 is.close();
	  }
	  catch (Exception exp)
	  {
		 ResourceStore.error(getRoutingLabel(), exp);
		 toLog(exp.toString());
	  }
	  return result;
   }

   /**
    * Same flow as file playback without the retry: the call is held during playback and resumed
    * unless the line dropped, and HOLD or RESUME is reported from the status.
    */
   public String play(InputStream stream, String mask, int interval, WavAudioFormat format)
   {
	  String result = "ERROR";
	  if (disconnected)
		 return "DISCONNECT";
	  toLog("Playback stream " + format.toString() + "  terminated=" + terminated);
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  digitsBuffer = "";
	  if (!accepted && !progressIncomingCall(8))
		 return "DISCONNECT";
	  setStatus(STATUS_PLAYING);
	  try
	  {
		 boolean hold = inRoute() && holdSocket(1);
		 result = manager.play(this, stream, translateMask(mask), interval, format);
		 if (hold && !result.equals("DISCONNECT"))
			resumeSocket();
	  }
	  catch (Exception exp)
	  {
		 ResourceStore.error(getRoutingLabel(), exp);
		 toLog(exp.toString());
	  }
	  if (result.equals("TERMINATION"))
	  {
		 terminated = false;
		 if (status.equals(STATUS_ON_HOLD))
			result = "HOLD";
		 if (status.equals(STATUS_RESUMED))
			result = "RESUME";
	  }
	  toLog("Playback result = " + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  return disconnected ? "DISCONNECT" : result;
   }

   /**
    * "!" plays this port's hold prompt, resolving a relative path against user.home, and gives
    * "FORMAT" when none is set; any other code goes to the manager with one retry on "FORMAT".
    */
   public String play(String playCode, String mask, int interval)
   {
	  String result = "ERROR";
	  if (disconnected)
		 return "DISCONNECT";
	  if (terminated)
	  {
		 terminated = false;
		 return "TERMINATION";
	  }
	  if (playCode.equals(String.valueOf('!')))
	  {
		 if (holdFile == null || holdFile.length() == 0)
			return "FORMAT";
		 File file = new File(holdFile);
		 if (!file.isAbsolute())
			file = new File(System.getProperty("user.home"), holdFile);
		 return play(file, mask, interval);
	  }
	  digitsBuffer = "";
	  toLog("Play: " + playCode);
	  if (!accepted && !progressIncomingCall(8))
		 return "DISCONNECT";
	  setStatus(STATUS_PLAYING);
	  try
	  {
		 boolean hold = inRoute() && holdSocket(1);
		 result = manager.play(this, playCode, translateMask(mask), interval);
		 if (result.equals("FORMAT"))
			result = manager.play(this, playCode, translateMask(mask), interval);
		 if (hold && !result.equals("DISCONNECT"))
			resumeSocket();
	  }
	  catch (Exception e)
	  {
		 ResourceStore.error(getRoutingLabel(), e);
		 toLog(e.toString());
	  }
	  if (result.equals("TERMINATION"))
	  {
		 terminated = false;
		 if (status.equals(STATUS_ON_HOLD))
			result = "HOLD";
		 if (status.equals(STATUS_RESUMED))
			result = "RESUME";
	  }
	  toLog("Playback result = " + result);
	  if (result.equals("DISCONNECT"))
		 disconnected = true;
	  return disconnected ? "DISCONNECT" : result;
   }

   /**
    * Keeps the first character of each token split on commas and spaces: "1, 2,#" gives
    * '1','2','#'; null or an empty mask gives an empty array.
    */
   private char[] translateMask(String mask)
   {
	  if (mask == null)
		 return new char[] {};
	  StringTokenizer st = new StringTokenizer(mask, ", ");
	  char[] ret = new char[st.countTokens()];
	  for (int i = 0; st.hasMoreTokens(); i++)
		 ret[i] = st.nextToken().charAt(0);
	  return ret;
   }

   public void setFaxLocalID(String label)
   {
	  faxLocalID = label;
   }

   public void setFaxHeader(String header)
   {
	  faxHeader = header;
   }

   int	transferredPages=0;

   public int getTransferredPages()
   {
	  return transferredPages;
   }

   public String getRemoteID()
   {
	  return faxRemoteID;
   }

   /**
    * Sends a fax on an answered call; with TSI_status the CNG tone must first end in "FAX" or
    * "FORMAT". A routed call is held during transfer and resumed after. The local id defaults to
    * this port's own number, and a termination after hangup is reported as "DISCONNECT".
    */
   public String sendFax(File function, int tseconds, boolean TSI_status,
						 boolean keepAlive)
   {
	  boolean resumed = false;
	  if (disconnected || !answered)
		 return "DISCONNECT";
	  terminated = false;
	  setStatus(STATUS_FAX_TX);
	  if (TSI_status)
	  {
		 String RC = playTone("Fax CNG", "", 30);
		 if (!RC.equals("FAX") && !RC.equals("FORMAT"))
		 {
			toLog("SendFaxTone result = " + RC);
			return RC;
		 }
	  }
	  if (inRoute())
		 resumed = holdSocket(3);
	  if (faxLocalID.length() == 0)
		 faxLocalID = incoming ? called_number : calling_number;
	  String result = manager.sendFax(this, function, tseconds, false, keepAlive);
	  if (result.equals("TERMINATION") && disconnected)
		 result = "DISCONNECT";
	  toLog("SendFax result = " + result);
	  if (resumed && !result.equals("DISCONNECT"))
		 resumeSocket();
	  return result;
   }

   /**
    * Receives a fax the same way, using the CED tone with a 40-second timeout.
    */
   public String receiveFax(File function, boolean TSI_status, boolean keepAlive)
   {
	  if (disconnected || !answered)
		 return "DISCONNECT";
	  terminated = false;
	  setStatus(STATUS_FAX_RX);
	  boolean resumed = false;
	  if (TSI_status)
	  {
		 String RC = playTone("Fax CED", "", 40);
		 if (!RC.equals("FAX") && !RC.equals("FORMAT"))
		 {
			toLog("SendFaxTone result = " + RC);
			return RC;
		 }
	  }
	  if (inRoute())
		 resumed = holdSocket(3);
	  if (faxLocalID.length() == 0)
		 faxLocalID = incoming ? called_number : calling_number;
	  String result = manager.receiveFax(this, function, true, keepAlive);
	  if (result.equals("TERMINATION") && disconnected)
		 result = "DISCONNECT";
	  toLog("ReceiveFax result = " + result + " resumed=" + resumed);
	  if (resumed && !result.equals("DISCONNECT"))
		 resumeSocket();
	  return result;
   }

   public void sendCTIAnswer()
   {
	  if (connecting_port instanceof SipPort)
		 ((SipPort) connecting_port).
			 sendCTIAnswer();
   }

   public void onRoute()
   {
	  if (port instanceof SipPort)
		 ((SipPort) port).onRoute();
   }

   public String toString()
   {
	  return getRoutingLabel();
   }

   /**
    * Reads the Hashtable serialized under PRP_DIR with the port name and ".ser" and pushes its
    * device properties back to the driver. Any failure, including a missing file, falls back to
    * defaults: all use flags true, the routing number equal to the port name, and the driver's
    * device identity and properties.
    */
   void loadPortProperties()
   {
	  if(visualcti)
      try
	   {
		  FileInputStream fis = new FileInputStream(PRP_DIR+port.getName()+".ser");
		  Object obj;
		  try
		  {
			 ObjectInputStream ois = new ObjectInputStream(fis);
			 obj = ois.readObject();
			 ois.close();
		  }
		  finally
		  {
			 fis.close();
		  }
		  properties = (Hashtable)obj;
		  setProperty("Port Device Properties", properties.get("Port Device Properties"));
		  return;
	   }catch(Exception e){}
	  properties=new Hashtable();
	  properties.put("Use for inbound calls",new Boolean(true));
	  properties.put("Use for outbound calls",new Boolean(true));
	  properties.put("Use for outbound routing",new Boolean(true));
	  properties.put("Internal routing number",port.getName());
	  properties.put("Port Device Name",port.getPortId());
	  properties.put("Port Device Class",port.getClass().getName());
	  properties.put("Port Device Properties",port.getProperties());
   }

   /**
    * The device properties are refreshed from the driver on each call, so the returned table and a
    * later save hold current values.
    */
   public Hashtable getProperties()
   {
	  properties.put("Port Device Properties",port.getProperties());
      return properties;
   }

   /**
    * Device properties go to the driver (the SIP path for type 7 ports) and are also stored; the
    * routing number and device name keep their current values.
    */
   public void setProperties(Hashtable ht)
   {
	  for (Enumeration enu = ht.keys(); enu.hasMoreElements(); )
	  {
		 String key = (String) enu.nextElement();
		 if (key.equals("Port Device Properties"))
			if (port.getPortType() == 7)
			   setSipPortProperties((Hashtable) ht.get("Port Device Properties"));
			else
			   port.setProperties((Hashtable) ht.get("Port Device Properties"));
		 if (key.equals("Internal routing number") ||
			 key.equals("Port Device Name"))
			continue;
		 properties.put(key, ht.get(key));
	  }
   }

   public Hashtable getPortProperties()
   {
	  return (Hashtable) properties.get("Port Device Properties");
   }

   /**
    * "ORIGINAL CALLED NUMBER" only replaces the called number of the current call and is not
    * stored; device properties are also applied to the driver.
    */
   public void setProperty(String key, Object value)
   {
	  if (key.equals("ORIGINAL CALLED NUMBER"))
	  {
		 called_number = (String) value;
		 return;
	  }
	  if (key.equals("Port Device Properties"))
		 if (port.getPortType() == 7)
			setSipPortProperties((Hashtable) value);
		 else
			port.setProperties((Hashtable) value);
	  properties.put(key, value);
   }

   public Object getProperty(String key)
   {
	  if (key.equals("Port Device Properties"))
		 return port.getProperties();
	  return properties.get(key);
   }

   /**
    * Creates the directory if needed and serializes the whole properties table; errors are
    * reported through ResourceStore.
    */
   public void savePortProperties()
   {
	  File dir = new File(PRP_DIR);
	  if(!dir.isDirectory()) dir.mkdirs();
	  String fileName=PRP_DIR+port.getName()+".ser";
	  try
	  {
		 FileOutputStream fos = new FileOutputStream(fileName);
		 try
		 {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(properties);
			oos.flush();
			oos.close();
		 }
		 finally
		 {
			fos.close();
		 }
	  }
	  catch (Exception e)
	  {
		 ResourceStore.error(getRoutingLabel(), e);
	  }
   }

   /**
    * The port is treated as a SipPort: its endpoint gets the table first, and if that throws, the
    * port update is skipped and the exception ignored.
    */
   private void setSipPortProperties(Hashtable ht)
   {
	  if (visualcti)
		 try
		 {
			((SipPort) port).getEndpoint().setProperties(ht);
			port.setProperties(ht);
		 }
		 catch (Exception exp)
		 {}
	  else
		 port.setProperties(ht);
   }

   public void shutdown()
   {}

   public String getCallProperty(String propName)
   {
	  return null;
   }
}
