/*
 * Holds one outbound routing attempt for a call on a CTIPort. The constructor splits the dial
 * string into routing label, called number, extension digits and suffix, sets tone and playback
 * flags from the ring option and port type, and then adds the request to a static queue.
 * getRouteRequest hands a queued request to the first port that applyTo accepts, and process then
 * places the call on that port, follows its progress, and accepts, answers or routes the
 * originating device. While this happens, getRoute waits on the same object's monitor and plays a
 * file, ringback, noise or progress tone. It finishes when setResult clears waiting, the caller
 * disconnects or a terminating digit arrives. The two sides share the waiting, alerting, play,
 * playing, connected and routing flags, and they wake each other through notify and wait.
 */
package com.smile.telephony;

import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.PhoneLine;

public class RouteRequest
{
	/**
	 * Originating port whose call is being routed; every accept, progress, answer, play and route
	 * call goes to it.
	 */
	private CTIPort device;
	/**
	 * Outbound port chosen by process, set back to null on ERROR or INBOUND; getRoute reads null
	 * as no port having taken the request.
	 */
	private CTIPort routedPort;
	private CallInfo callInfo;
	private String calledNumber;
	private String callingNumber;
	private String routedNumber;
	private String routingLabel;
	private String progressTone;
	private String ringbackTone;
	private String termmask;
	/**
	 * Outcome returned by getRoute; written by setResult and by the exits of getRoute's wait loop.
	 */
	private String route_result;
	private String extdigits;
	private String resApp;
	private File file;
	private int timeout;
	/**
	 * Set when getRoute finishes, so getRouteRequest drops a still-queued copy with NOT AVAILABLE
	 * instead of routing it.
	 */
	private boolean expired;
	private boolean playNoise;
	private boolean alerting;
	private boolean play;
	private boolean silent;
	/**
	 * True while getRoute is inside a play call; startAlerting and stopAlerting use it to decide
	 * whether device.terminate must cut that playback short.
	 */
	private boolean playing;
	private boolean digcheck;
	/**
	 * Cleared only by setResult; getRoute loops while it stays true.
	 */
	private boolean waiting;
	private boolean progressAllowed;
	private boolean allowMediaConnect;
	private boolean acceptedRingback;
	private boolean replaced;
	private boolean connected;
	private boolean routing;
	/**
	 * Stays true only if every character of calledNumber is at or below '9' or is 'W'; applyTo
	 * uses it to accept numbers on generic port types.
	 */
	private boolean e164 = true;
	public static final String INTERNAL = "INTERNAL";
	public static final String EXTERNAL = "EXTERNAL";
	/**
	 * Pending requests shared by all instances; each access synchronizes on this vector.
	 */
	private static Vector route_request = new Vector();
	private static int ca1time = 4;
	/**
	 * When true, requests from port type 3 accept ringback.
	 */
	private static boolean genringback = false;
	private static boolean mrouteonalert = false;
	/**
	 * When above zero, an answer that arrives sooner than this many milliseconds after makeCall
	 * started is cleared as BUSY with cause 34.
	 */
	private static int ca0time = 0;
	
	RouteRequest(CTIPort device, String dialstring, int timeout, String ring, String termmask, String userid, String resApp, CallInfo callInfo, Map properties)
	{
		// Waiting from the start: the request is queued at the end of this constructor, and a port
		// may take it and set its result before getRoute runs.
		waiting = true;
		expired = false;
		digcheck = false;
		playNoise = false;
		alerting = false;
		play = false;
		silent = false;
		playing = false;
		progressAllowed = true;
		allowMediaConnect = true;
		acceptedRingback = false;
		replaced = false;
		connected = false;
		routing = false;
		this.device = device;
		this.timeout = timeout;
		this.resApp = resApp;
		this.callingNumber = userid;
		this.termmask = termmask;
		// Digit checking happens only with a non-empty termination mask; getRoute then clears the
		// digit buffer first and watches for a terminating digit.
		digcheck = (termmask != null && termmask.length() > 0);
		// INTERNAL selects Ringback2 and EXTERNAL selects Ringback; any other ring value leaves
		// both tones unset.
		if("INTERNAL".equals(ring)) 
		{
			this.ringbackTone = "Ringback2";
			this.progressTone = "Progress";
		} 
		else if("EXTERNAL".equals(ring)) 
		{
			this.ringbackTone = "Ringback";
			this.progressTone = "Progress";
		}
		// A file or noise is used only when the device is already answered; a relative path is
		// resolved under user.home, and play stays false if the file does not exist.
		if(device.answered)
			if("noise".equals(ring)) 
				playNoise = true;
			else if(ring != null && ring.length() != 0) 
			{
				file = new File(ring);
				if(!file.isAbsolute()) file = new File(System.getProperty("user.home"), ring);
				play = file.exists();
			}
		acceptedRingback = device.answered && !play;
		// Bit 0x20 of the sixth H.323 parameter forbids media connect and 0x40 forbids progress;
		// on type 4, bit 0x100 also turns ringback on. The array must have at least six entries.
		if(device.getPortType() == 4 || device.getPortType() == 7) 
		{
			/* Media and progress flags are taken from the sixth parameter */
			int[] h323 = (int[])properties.get("H323_PARAMETERS");
			if(h323 == null) h323 = (int[])properties.get("h323.parameters");
			if(h323 != null) 
			{
				allowMediaConnect = (h323[5] & 0x20) == 0;
				progressAllowed = (h323[5] & 0x40) == 0;
				if(device.getPortType() == 4) 
					acceptedRingback |= (h323[5] & 0x100) != 0;
			}
		} 
		else if(device.getPortType() == 3) 
		{
			progressAllowed = false;
			if(genringback) 
				acceptedRingback = true;
		}
		this.callInfo = callInfo;
		routingLabel = "";
		/* Dial string: [label:]number[/extdigits][@host][|suffix] */
		routedNumber = dialstring.trim();
		int indx1 = routedNumber.indexOf('@');
		int indx2 = routedNumber.indexOf(':');
		// A colon counts as the label separator only when it comes before any '@'. For
		// "gw:100/22@host|x" this gives label "gw", calledNumber "100@host", extdigits "22" and
		// routedNumber "100@host|x".
		if(indx2 > 0) 
			if(indx1 == -1 || indx1 > indx2) 
			{
				routingLabel = routedNumber.substring(0, indx2);
				routedNumber = routedNumber.substring(indx2 + 1);
			}
		int indx = routedNumber.indexOf('|');
		String dial = routedNumber;
		if(indx != -1) 
			dial = dial.substring(0, indx);
		calledNumber = dial;
		extdigits = "";
		indx2 = dial.indexOf('/');
		if(indx2 != -1) 
		{
			// A slash that lies after the '@', inside the host part, is left alone and extdigits
			// stays empty.
			indx1 = calledNumber.indexOf('@');
			if(indx1 == -1) 
			{
				extdigits = calledNumber.substring(indx2 + 1);
				calledNumber = calledNumber.substring(0, indx2);
			} 
			else if(indx1 > indx2) 
			{
				extdigits = calledNumber.substring(indx2 + 1, indx1);
				calledNumber = calledNumber.substring(0, indx2) + calledNumber.substring(indx1);
			}
			routedNumber = indx != -1 ? calledNumber + routedNumber.substring(indx) : calledNumber;
		}
		int length = calledNumber.length();
		for(int i = 0; i < length; i++)
		{
			char ch = calledNumber.charAt(i);
			// '\071' is '9', so letters or '@' clear e164, while '*', '#' and '+' sort below it
			// and keep it true.
			if(ch > '\071' && ch != 'W') 
			{
				e164 = false;
				break;
			}
		}
		// Default result if nothing else sets one before getRoute returns.
		route_result = "NO ANSWER";
		setRouteRequest(this);
	}

	/**
	 * Scans in queue order. Expired entries are removed and given NOT AVAILABLE, which wakes their
	 * waiter, and i-- keeps the index right after a removal. The first entry that applyTo accepts
	 * is removed and returned; null means none matched.
	 */
	public static RouteRequest getRouteRequest(CTIPort p) 
	{
		synchronized(route_request)
		{
			for(int i = 0; i < route_request.size(); i++) 
			{
				RouteRequest rr = (RouteRequest)route_request.elementAt(i);
				if(rr.expired) 
				{
					rr.setResult("NOT AVAILABLE");
					route_request.removeElementAt(i--);					
				} 
				else if(rr.applyTo(p)) 
				{
					route_request.removeElementAt(i);
					return rr;
				}
			}
			return null;
		}		
	}

	private static void setRouteRequest(RouteRequest routereq) 
	{
		synchronized(route_request)
		{
			route_request.addElement(routereq);
		}		
	}
	
	private static boolean removeRouteRequest(RouteRequest routereq)
	{
		synchronized(route_request)
		{
			return route_request.removeElement(routereq);
		}
	}
	
	/**
	 * The port's label must start with the request's label. Types 4 and 7 need an exact label or a
	 * following '.' or digit, so "gw" matches "gw.1" or "gw2" but not "gwx". Type 6 needs an exact
	 * match only when the label ends in a digit. Type 5 matches on port name, and type 0 on "FXS."
	 * or the label followed by the number.
	 */
	private boolean applyTo(CTIPort p) 
	{
		int type = p.getPortType();
		String label = p.getRoutingLabel();

		if(!label.startsWith(routingLabel)) 
			return false;		/* Port label does not match the routing label of the request */

		if(type == 4 || type == 7) 
		{
			if(routingLabel.length() == 0) 
				return !calledNumber.startsWith("line");
			if(label.equals(routingLabel)) 
				return true;
			char ch = label.charAt(routingLabel.length());
			return ch == '.' || Character.isDigit(ch);
		} 
		else if(type == 6) 
		{
			if(routingLabel.length() == 0) 
				return e164;
			char ch = routingLabel.charAt(routingLabel.length() - 1);
			return !Character.isDigit(ch) || label.equals(routingLabel);
		} 
		else if(type == 5) 
			return calledNumber.equals(p.getPortName());
		else if(type == 0) 
		{
			if(calledNumber.equals(""))
				return routingLabel.length() > 0;
			return p.getRoutingLabel().equals("FXS." + calledNumber) || p.getRoutingLabel().equals(routingLabel + calledNumber);
		} 
		else
			if(type == 1 && calledNumber.length() == 0) 
				return true;
		return e164;
	}
	
	/**
	 * Records under the monitor whether any playback is still wanted, so that the alerting methods
	 * can see a playback in progress.
	 */
	private synchronized boolean startPlayback() 
	{
		playing = play || alerting || playNoise;
		return playing;
	}
	
	/**
	 * The notify wakes stopAlerting, which waits up to 100 ms for playback to stop.
	 */
	private synchronized void stopPlayback() 
	{		
		playing = false;
		notify();		
	}
	
	/**
	 * Ringback replaces noise; a playback already running is terminated so that getRoute's loop
	 * comes back round to the ringback branch.
	 */
	private synchronized void startAlerting() 
	{		
		if(!alerting) 
		{
			alerting = true;
			if(playNoise) playNoise = false;
			if(playing) device.terminate();
		}		
	}
	
	/**
	 * Clears all playback wishes and terminates any playback in progress, then gives getRoute up
	 * to 100 ms to leave the play call before returning.
	 */
	private synchronized void stopAlerting() 
	{	
		if(play || alerting || playNoise) 
			play = alerting = playNoise = false;
		if(playing) 
		{
			device.terminate();
			try
			{
				wait(100l);
			}
			catch(InterruptedException e)
			{
				
			}
		}		
	}
	
	private synchronized void notifyRoute() 
	{		
		notify();		
	}
	
	/**
	 * Bounded by CTIPort.routing_timeout; notifyRoute from process or setResult ends it early.
	 */
	private synchronized void waitForRoute() 
	{
		try
		{
			wait(CTIPort.routing_timeout);
		}
		catch(InterruptedException e)
		{
			
		}		
	}
	
	public String getRoute() 
	{
		device.toLog("getRoute : " + "routingLabel=" + routingLabel + " calledNumber=" + calledNumber + " callingNumber=" + callingNumber + " resapp=" + resApp + " callInfo=" + callInfo);
		device.connecting = true;
		device.picked = false;
		if(digcheck) 
			if(device.answered) 
				device.clearDigitsBuffer();
		int state = 0;
		// If no port has taken the request when the wait ends, removing it succeeds and the call
		// fails with cause 34. A failed removal means a port already has it.
		waitForRoute();
		if(routedPort == null && removeRouteRequest(this)) 
		{
			device.setCause(34);
			return "NOT AVAILABLE";
		}
		// Type 7 starts in state 1, so it never plays the progress tone.
		if(device.getPortType() == 7) 
			state = 1;
		boolean currentstate = false;
		// Branch priority is file, then ringback, then noise, then polling. Each playback returns
		// through stopPlayback so that stopAlerting is not left waiting.
		while(waiting) 
		{
			if(play && startPlayback()) 
			{
				String res = device.play(file, termmask, timeout);
				stopPlayback();
				if(res.equals("DISCONNECT")) 
				{
					route_result = "DISCONNECT";
					break;
				}
				if(res.equals("TERMINATION") && device.picked) 
				{
					route_result = "TERMINATION";
					break;
				}
				// EOF or TIMEOUT replays the file; any other end stops the file, and DTMF also
				// cancels ringback.
				if(!res.equals("EOF") && !res.equals("TIMEOUT")) 
				{
					play = false;
					if(res.equals("DTMF")) 
						alerting = false;
				}
				state = 1;
			} 
			else if(alerting && startPlayback()) 
			{
				playNoise = false;
				String res = device.playTone(ringbackTone, termmask, -1);
				stopPlayback();
				if(res.equals("DISCONNECT")) 
				{
					route_result = "DISCONNECT";
					break;
				}
				// TERMINATION ends the wait only while ringback is still wanted or the device was
				// picked; otherwise it came from stopAlerting and the loop goes on.
				if(res.equals("TERMINATION") && (alerting || device.picked)) 
				{
					route_result = device.isDisconnected() ? "DISCONNECT" : "TERMINATION";
					break;
				}
				state = 1;
			} 
			else if(playNoise && startPlayback()) 
			{
				String res = device.playNoise(termmask, 5);
				stopPlayback();
				if(res.equals("DISCONNECT")) 
				{
					route_result = "DISCONNECT";
					break;
				}
				if(res.equals("DTMF")) 
				{
					route_result = "TERMINATION";
					break;
				}
				// TIMEOUT repeats the noise, while any other non-digit end stops it.
				if(!res.equals("TIMEOUT")) 
					playNoise = false;
				state = 1;
			} 
			else 
			{
				if(!device.connecting) 
				{
					route_result = "TERMINATION";
					break;
				}
				if(!device.answered) 
				{
					if(device.getPort().isCallDisconnected()) 
					{
						route_result = "DISCONNECT";
						break;
					}
				} 
				else 
				{
					if(device.isDisconnected()) 
					{
						route_result = "DISCONNECT";
						break;
					}
					// While answered and nothing is connected or routing in state 0, the first
					// pass sleeps 500 ms and later passes play the progress tone. A TERMINATION of
					// that tone moves to state 1 so it is not replayed.
					if(state == 0 && !connected && !routing && !device.isRouted()) 
					{
						if(!currentstate) 
						{
							try
							{
								Thread.sleep(500l);
							}
							catch(InterruptedException e)
							{
								
							}
							currentstate = true;
						}
						else
						{
							playing = true;
							String res = device.playTone(progressTone, termmask, -1);
							playing = false;
							if(res.equals("TERMINATION")) 
								state = 1;
						}
					} 
					else if(digcheck && device.checkDigit(termmask)) 
					{
						// After a terminating digit, a short pause lets a hang-up show as
						// DISCONNECT; if setResult already cleared waiting, its result is kept.
						if(waiting)
						{
							try
							{
								Thread.sleep(100l);
							} 
							catch(InterruptedException e)
							{
								
							}
							route_result = device.isDisconnected() ? "DISCONNECT" : "TERMINATION";
						}
						break;
					}
				}
				try
				{
					Thread.sleep(20l);
				}
				catch(InterruptedException e)
				{
					
				}
			}
		}
		device.toLog("waiting=" + waiting + " route_request=" + route_request + " routedPort=" + routedPort + " route_result=" + route_result + " connected=" + connected + " pick=" + device.picked);
		// Marking the request expired makes getRouteRequest discard it if it is still queued.
		play = alerting = playNoise = false;
		expired = true;
		device.connecting = false;
		device.connecting_port = null;
		// Still waiting means the caller hung up or pressed a digit. If a port holds the request
		// and is not connected, the routed port is terminated; if connected with TERMINATION, this
		// waits until process replaces the result or the device disconnects.
		if(waiting)
			if(!removeRouteRequest(this)) 
				if(routedPort != null) 
					if(route_result.equals("DISCONNECT") || !connected) 
					{
						routedPort.terminate();
						if(device.picked) return "VOICE";
					} 
					else 
					{
						while(route_result.equals("TERMINATION"))
							if(device.isDisconnected()) 
								return route_result;
							else
								waitForRoute();
						return route_result;
					}
		return route_result;
	}	
	
	/**
	 * The routing flag keeps getRoute from playing the progress tone while media is being
	 * connected; an exception from device.route counts as failure.
	 */
	private boolean route(CTIPort rport) 
	{
		routing = true;
		if(replaced) {
			device.terminate();
		} else {
			stopAlerting();
		}
		boolean res = false;
		try
		{
			res = device.route(rport, resApp);
		}
		catch(Exception e)
		{
		}
		routing = false;
		return res;
	}
	
	/**
	 * Clearing waiting ends getRoute's loop, and notifyRoute wakes it if it is blocked in
	 * waitForRoute.
	 */
	void setResult(String res) 
	{
		device.toLog("setResult=" + res);
		route_result = res;
		waiting = false;
		if(replaced) {
			device.unrouteFromHold(routedPort);
		} else {
			stopAlerting();
		}
		notifyRoute();
	}
	
	CTIPort getRoutedPort() 
	{
		return routedPort;
	}
	
	/**
	 * Result and cause go to the device only while it is still connected, including the forwarded
	 * number for BUSY with cause 22 or 23 and the SIP status or busy cause as session properties.
	 * The routed port is disconnected with the cause in every case, and 4 is returned.
	 */
	private int clearCall(String res, int cause) 
	{
		if(!device.isDisconnected()) 
		{
			device.setCause(cause);
			if(res.equals("BUSY")) 
			{
				if(cause == 23 || cause == 22) 
					device.setForwardedNumber(routedPort.getConnectedPartyNumber());
			}
			Port port = routedPort.getPort();
			if(port instanceof SipPort)
			{
				SipPort sipPort = (SipPort)port;
				device.setSessionProperty("call-disconnect-code", sipPort.getStatusCode());
				device.setSessionProperty("call-disconnect-description", sipPort.getReasonPhrase());
			}
			else
			{
				if(res.equals("BUSY"))
					device.setSessionProperty("call-disconnect-code", cause);
			}
			setResult(res);
		}
		routedPort.disconnect(cause);
		return 4;	
	}
	
	/**
	 * Return values: -1 when makeCall fails, 1 for INBOUND, 2 when connected and routed, and 4
	 * whenever the call was cleared.
	 */
	public int process(CTIPort rport) 
	{
		routedPort = rport;
		Port port = rport.getPort();
		boolean fxo = port instanceof PhoneLine;
		int dialstring = fxo ? 1 : 3;
		String res;
		long t = System.currentTimeMillis();
		res = rport.makeCall(routedNumber, dialstring, callingNumber, callInfo, device);
		device.toLog("routeCall : device=" + rport.getPortName() + " res=" + res);
		if(res.equals("ERROR")) 
		{
			routedPort = null;
			return -1;
		}
		if(res.equals("INBOUND"))
		{
			routedPort = null;
			return 1;
		}
		if(res.equals("NO DIAL TONE")) 
		{
			return clearCall(res, 2);
		}
		if(res.equals("COMPATIBILITY")) 
		{
			return clearCall(res, 88);
		}
		if(res.equals("BUSY")) 
		{			
			return clearCall(res, rport.getCause(res));
		}
		
		if(device.isDisconnected()) 
		{
			return clearCall("DISCONNECT", 16);
		}
		
		// Setting connecting_port and notifying wakes getRoute's first wait, so it goes on waiting
		// instead of returning NOT AVAILABLE.
		device.connecting_port = port;
		notifyRoute();
		
		boolean routed = false;
		if(fxo) 
			((PhoneLine)port).setRouteSocket(device.getRouteSocket());
		else
			if(device.getPort() instanceof PhoneLine) 
				((PhoneLine)device.getPort()).setRouteSocket((RouteSocket)port);
		if(res.equals("ALERTED") || res.equals("PROGRESS") || res.equals("INBAND") || res.equals("NO ANSWER") || res.equals("NO RINGBACK")) 
		{
			// Media may connect if the parameters allow it or the device is already answered, and
			// a MediaSocket port must also permit it.
			allowMediaConnect = (allowMediaConnect || device.answered) && (!(port instanceof MediaSocket) || ((MediaSocket)port).isMediaConnectAllowed());
			if(res.equals("NO RINGBACK") || res.equals("PROGRESS")) 
			{
				if(progressAllowed && !device.accepted) 
				{
					if(!device.progressIncomingCall(1)) 
					{
						return clearCall("ERROR", 111);
					}
				}
			}
			else if(res.equals("NO ANSWER") || res.equals("INBAND")) 
			{
				// Without progress, the device is accepted and media routed when allowed; with
				// progress but no media, only progress is indicated; otherwise progress is
				// indicated and media routed.
				if(!progressAllowed)
				{
					if(!device.accepted && !device.acceptCall(0))
					{
						return clearCall("ERROR", 111);
					}
					if(allowMediaConnect) 
					{
						routed = route(rport);
					}
				} 
				else if(!allowMediaConnect) 
				{
					if(!device.accepted && !device.progressIncomingCall(1)) 
						return clearCall("ERROR", 111);
				} 
				else 
				{
					if(!device.accepted && !device.progressIncomingCall(8)) 
						return clearCall("ERROR", 111);
					routed = route(rport);
				}
			}
			else if(res.equals("ALERTED")) 
			{
				// An FXO outbound port gives ringback only when accepted, a PhoneLine device
				// always gets ringback, and other ports try media first and fall back to ringback
				// unless silent.
				if(!device.accepted) 
				{
					if(!device.acceptCall(0)) {
						return clearCall("ERROR", 111);
					}
				}
				if(fxo)
				{
					if(acceptedRingback) 
						startAlerting();
				}
				else if(device.getPort() instanceof PhoneLine)
				{
					startAlerting();
				}
				else 
				{
					if(allowMediaConnect) {
						routed = route(rport);
					}
					if(!routed && !silent && acceptedRingback) {
						startAlerting();
					}
				}
			}
			do
			{
				// Remaining whole seconds; with a 30 s timeout and 12.5 s elapsed, 30 - 12 = 18
				// goes to progressCall. Zero or less clears the call with NO ANSWER cause 19.
				int tt = timeout - (int)((System.currentTimeMillis() - t) / 1000);
				if(tt <= 0) 
				{
					return clearCall("NO ANSWER", 19);
				}
				res = rport.progressCall(tt);
				if(res.equals("PROGRESS"))
				{
					if(progressAllowed)
					{
						if(!device.accepted && !device.progressIncomingCall(1))
						{
							return clearCall("ERROR", 111);
						}
					} 
					else 
					{
						if(!device.accepted && !device.acceptCall(0))
						{
							return clearCall("ERROR", 111);
						}
					}
				}
				else if(res.equals("INBAND"))
				{
					if(!routed)
					{
						if(progressAllowed)
						{
							if(allowMediaConnect) 
							{
								if(!device.answered && !device.progressIncomingCall(8))
								{
									return clearCall("ERROR", 111);
								}	
								routed = route(rport);
							} 
							else 
							{
								if(!device.accepted && !device.progressIncomingCall(1))
								{
									return clearCall("ERROR", 111);
								}
							}
						} 
						else 
						{
							if(!device.accepted && !device.acceptCall(0))
							{
								return clearCall("ERROR", 111);
							}
							if(allowMediaConnect)
							{
								routed = route(rport);
							}
						}
					}
				}
				else if(res.equals("ALERTED"))
				{
					if(!device.answered && !device.acceptCall(0))
					{
						return clearCall("ERROR", 111);
					}
					if(device.getPort() instanceof PhoneLine)
					{
						if(!alerting && !routed)
						{
							startAlerting();
						}
					}
					else
					{
						if(!routed && allowMediaConnect) 
						{
							routed = route(rport);
						}
						if(!routed && !silent && acceptedRingback)
						{
							startAlerting();				
						}
					}
				}
			}
			while(res.equals("PROGRESS") || res.equals("INBAND") || res.equals("ALERTED"));
		}
		// Answer results. The answered state is captured before answerCall, so extension digits
		// are dialled before routing for an already answered device and after it otherwise.
		if(res.equals("ANSWERED") || res.equals("VOICE") || res.equals("FAX") || res.equals("AUTOANSWER"))
		{
			rport.setConnectionTime();
			if(ca0time > 0) 
			{
				t = System.currentTimeMillis() - t;
				if(t < ca0time) 
				{
					return clearCall("BUSY", 34);
				}
			}
			if(!progressAllowed && !device.accepted)
			{
				if(!device.acceptCall(0))
					return clearCall("ERROR", 111);
			}
			boolean answered = device.answered;
			if(!answered && !device.answerCall())
				return clearCall("ERROR", 111);
				
			if(res.equals("ANSWERED") || res.equals("FAX"))
				res = "VOICE";
			
			// Set before routing so that getRoute, on TERMINATION, waits for this result instead
			// of terminating the routed port.
			connected = true;
			// A failed first attempt pauses 1 s; route is called again below either way, and only
			// that second call decides.
			if(!route(rport))
			{
				try
				{
					Thread.sleep(1000l);
				}
				catch(Exception ie)
				{
					
				}
			}
				
			if(extdigits.length() > 0 && answered)
			{
				rport.dial(extdigits);
			}

			// Success reports the answer result to getRoute. Failure clears with COMPATIBILITY,
			// using the routed port's disconnect cause if it has dropped and 88 if not.
			if(route(rport)) 
			{
				setResult(res);
				if(extdigits.length() > 0 && !answered) 
				{
					rport.dial(extdigits);
				}
				rport.setApplicationName(resApp);
				return 2;
			}
			else 
			{
				boolean dis = port.isCallDisconnected();
				res = "COMPATIBILITY";
				if(dis)
				{
					return clearCall(res, port.getDisconnectCause());
				}
				else
				{
					return clearCall(res, 88);
				}
			}
		}
		else if(res.equals("DISCONNECT"))
		{
			// The routed port is dropped with cause 16, and no result is passed to the device
			// here.
			rport.disconnect(16);
			return 4;
		}
		else if(res.equals("NO ANSWER") || res.equals("ALERTED"))
		{
			rport.disconnect(16);
			return clearCall("NO ANSWER", 19);
		}
		else
		{
			// STOPPED clears with cause 16, BUSY with the port's disconnect cause, and any other
			// result with cause 18.
			if(res.equals("STOPPED")) 
				return clearCall(res, 16);
			if(res.equals("BUSY"))
				return clearCall("BUSY", port.getDisconnectCause());
			else
				return clearCall(res.equals("PROGRESS") || res.equals("INBAND") ? "NO RINGBACK" : res , 18);		
		}
	}
}
