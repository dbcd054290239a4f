/*
 * Drives one SIP call leg as a telephony port: it places and answers calls, turns SIP responses
 * into call results, and negotiates SDP media for the RTP sockets inherited from RTPMediaSocket.
 * Application threads call makeCall, waitCall, answerCall, dropCall and the play/record methods
 * and block on this object's monitor. The SIP endpoint's threads feed processRequest,
 * processResponse, processAck and processTimeout, which update responseCode, state and
 * mediaAccepted and call notifyAll to wake the waiting thread. selectedCapability packs the chosen
 * codec id in bits 8-15 and a count in the low byte, and it is shared by SDP building, playback,
 * recording and mid-call codec changes.
 */
package com.smile.telephony.sip;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Mixer;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.SoftPort;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AllowEventsHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.PAssertedIdentityHeader;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Besides being the SoftPort, the class is its own Runnable: run() performs the socket
 * reconnection that processUpdate starts when a mid-call offer arrives while media is flowing.
 */
public class SipPort  extends RTPMediaSocket implements SoftPort, Runnable {
	/**
	 * Default for ssig, which decides whether sendSignalInfo sends anything; clear() resets ssig
	 * to this value after each call.
	 */
	static public boolean isPhone=true;
	
	private String proxy; 
	private String proxyLogin; 
	private String proxyPassword; 
	
	private String openKey;
	private int status;
	private int state;
	private int resourceType=2055;
	private String errorMessage;
	private String targetInfo;

	private boolean inband=false;
	private String displayName;
	private String originNumber;
	/**
	 * The current call leg; it is null between calls, and dropCall sets it back to null. During a
	 * forked outgoing call it is replaced by whichever alternate leg answers first.
	 */
	protected SipCall call;
	protected SipEndpoint sip;
	private String infoResponse;
    private String notification;
	private long callTimestamp;
	private String router;
	private boolean mroute;
	/**
	 * Optional map from a received SIP status code to a cause; getDisconnectCause checks it before
	 * SipUtils.convertToCauseCode.
	 */
	private Hashtable codes; 
	/**
	 * Optional map from a masked cause (cause & 0x7f) to the SIP status that dropCall sends for an
	 * incoming call it rejects.
	 */
	private Hashtable causes; 
	/**
	 * Forked outgoing legs keyed by Call-ID. It is non-null only while more than one INVITE is
	 * outstanding, and processResponse uses it to pick the winning leg and cancel the others.
	 */
	private Hashtable altCalls;

	private boolean cancelled; 
	private boolean released; 
	private boolean disconnected;
	private boolean faxSession;
	private boolean mediaAccepted;
	/**
	 * Set from urealibleChangeReinvite when SDP changes during ringing; processAck then sends a
	 * re-INVITE once the call has been answered.
	 */
	private boolean reinviteRequired;
	/**
	 * True while hold() has sent a re-INVITE with the port's own media address; resume() uses it
	 * to tell whether there is anything to undo.
	 */
	private boolean holdsdp;
	private boolean hisinfo;
	private boolean ssig=isPhone;
	private boolean reginfo;
	private boolean autoTalk;
	private boolean talkEvent;
	private boolean holdEvent;
	private boolean divinfo;
	private boolean onhold;
	private boolean onholdByInfo;
	private boolean referred;
	private boolean updateAllowed=true;
	private boolean urealibleChangeReinvite=false;
	private boolean earlyReinviteAllowed=false;
	private boolean updatingCodec=false;
	private boolean updateSent=false;
	private boolean ansAckReceived=false;

	private int responseCode;
	private String responsePhrase; 
	private int responseCause;
	/**
	 * Packed capability of the codec in use: bits 8-15 hold the codec id and the low byte holds
	 * the buffer depth/packet count. For example 0x0502 means codec 5 and 2 packets. Zero means no
	 * codec has been chosen yet.
	 */
	private int selectedCapability;
	
	/**
	 * The request and transaction below are stored by processUpdate so that run(), on its own
	 * thread, can send the final response to that mid-call offer.
	 */
	ServerTransaction transaction;
	Request request;
	AudioCodec newcodec;
	String oldAddress; 
	int oldCapability; 
	/**
	 * Set when an UPDATE/INVITE with SDP arrives while our own UPDATE is pending;
	 * adjustMediaParameters then backs off and retries.
	 */
	private boolean updateCollision;
	
	// timeouts
	private	int T0=500;

	public SipPort(String openKey){
		this.openKey=openKey;
		blockingRead=false;
		originNumber="";
		responsePhrase="";
	}
	
	/** open the SIP channel */
	public boolean open(){
		// Status 1 means the device channel for openKey was opened; anything else is reported as
		// 0.
		status= SipDevice.openChannel(openKey)? 1:0;
		return status==1;
	}

	public void setEndpoint(MediaEndpoint sip) {
		super.setEndpoint(sip);
		this.sip=(SipEndpoint)sip;
	}

	/** returns SIP port name */
	public String toString(){
		return getName();
	}
	  
	/** close the port */
	public void close() {
		status=0;
	}

	public int getType() {
		return resourceType;
	}

	public int getState(){
		return state;
	}
	
	public int getStatus(){
		return status;
	}
	
	/**
	 * Only acts when the port is in signalling-only mode and the RTP socket may be reopened. It
	 * sends a re-INVITE advertising this port's own media host and port, then puts the old values
	 * back into the stored local SDP, so that resume() can re-send them.
	 */
	public void hold() {
		if( call==null || call.getLocalSDPInfo()==null || disconnected || !signallingOnly || !reopenRTPAllowed)
			 return;
		SdpInfo sdp=call.getLocalSDPInfo();
		String host=call.getLocalHost();
		int port=super.getLocalDataPort(); 
		String oldhost=sdp.getHost();
		int oldport=sdp.getPort();
		// No re-INVITE is needed when the advertised address already matches this port's own
		// address.
		if(oldport != port || !oldhost.equals(host)){
			sdp.setHost(host);
			sdp.setPort(port);
			if(sip.sendReInvite(call)){
				sdp.setHost(oldhost);
				sdp.setPort(oldport);			
				holdsdp=true;
				signallingOnly=false;
				changeReceiverReq=false;
			}
		}
	}
	
	/**
	 * Undoes hold(): the local SDP already holds the restored address, so a plain re-INVITE
	 * returns the media to it, and signalling-only mode is restored on success.
	 */
	public void resume(){
		if(!(holdsdp && !disconnected && !signallingOnly))
			return;
		if(sip.sendReInvite(call)){ 
			holdsdp=false;
			signallingOnly=true;
		}		
	}

	public int getPlayBufferDepth(){
		return selectedCapability & 0xff;
	}

	public int getRecBufferDepth(){
		return selectedCapability & 0xff;
	}
	
	/**
	 *  reset the SipPort
	 */
	public void release() {
		released=true;
		super.terminate(disconnected ? 8 : 256);
	}

	public void setDisplayName(String n) {
		displayName=n;
	}

	public void setOriginNumber(String n) {
		originNumber=n;
		// An origin number ending in "***" enables autoTalk, so a 180 response triggers
		// sendCTIAnswer.
		autoTalk=n.endsWith("***");
	}

	public String getCalledNumber() {
		return call!=null ? sip.getCalledParty(call) : "";
	}

	public String getCallingNumber() {
		if(call==null)
			return "";
		String party=call.getCallingPartyNumber();
		if(party==null) party="";
		return party;
	}

	public String getConnectedNumber() {
		return call.getConnectedParty();
	}
	
	/**
	 * An explicit cause chosen by waitForResponse wins. Otherwise the last SIP status is looked up
	 * in the RX_CODE_TABLE and finally converted generically. For example, a 486 while alerting
	 * has already set responseCause to 21, which is returned as is.
	 */
	public int getDisconnectCause() {
		if(responseCause>0)
			return responseCause;
		Integer stat=null;
		if(codes!=null){
			stat=(Integer)codes.get(responseCode);
			if(stat!=null)
				return stat.intValue();
		}
		return SipUtils.convertToCauseCode(responseCode);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isCallDisconnected() {
		return disconnected;
	}

	public void forceDisconnect() {
		disconnected=true;
	}
	
	public SipCall getCall() {
		return call;
	}
	
	/** returns the call object with specified callID */
	public SipCall getCall(String callId){
		if(altCalls!=null){
			SipCall c=(SipCall)altCalls.get(callId);
			if(c!=null)
				return c;
			if(call==null || !callId.equals(call.getCallId()))
				return null;
		}
		return call;
	}

	/**
	 * The list starts with the selected codec. Remote SDP codecs follow for calls with direction 1
	 * or when the remote side offered more than one, duplicates are skipped, and T.38 is appended
	 * if it is a local capability. The result is null until a capability has been selected.
	 */
	public AudioCodec[] getAudioCodecs(int count){
		Vector codecs = new Vector();
		if(call==null || selectedCapability==0)
			return null;
		int c= ((selectedCapability>>8) &0xff);
		codecs.addElement(c);
		if(call.getDirection()==1 || remoteCapabilitiesInfo.size()>1){
			Enumeration e=remoteCapabilitiesInfo.keys();
			while(e.hasMoreElements() ){
				int v=(((Integer)e.nextElement()).intValue() >>8) &0xff;
				if(!codecs.contains(v))
					codecs.addElement(v);		
			}
		}
		int v=AudioCodec.T38UDP.getId();
		if(!codecs.contains(v) && getCapability(v)!=0)
			codecs.addElement(v);
		
		toLog("getAudioCodecs: "+codecs);
		AudioCodec[] result=new AudioCodec[codecs.size()];
		for(int i=0; i<result.length; i++)
			result[i]=getAudioCodec((Integer)codecs.get(i));
		return result;
	}
	
	/**
	 * Attaches the fmtp-style parameters that the remote SDP gave for this codec id, when remote
	 * SDP exists.
	 */
	private AudioCodec getAudioCodec(int i){
		AudioCodec ac=AudioCodec.getAudioCodec(i);
		SdpInfo sdp=call.getRemoteSDPInfo();
		if(sdp!=null){
			HashMap params=sdp.getCodecParameters(String.valueOf(i));
			ac.setParameters(params);
		}				
		return ac;
	}

	public Hashtable getCallInfo() {
		Hashtable ht=super.getCallInfo();
		ht.put("cti.Timestamp", callTimestamp);
		if(call!=null)
			call.setCallInfo(ht);
        return ht;
	}
	
	/**
	 * Loads per-port settings. parameters[0] selects the dtmfInfo mode, and bits of parameters[5]
	 * switch diversion headers (0x1000 clear), registration info (0x10000) and proxy use (0x80).
	 * When no RTP_PROXY_ADDRESS is given, the router defaults to the endpoint's router address.
	 */
	public void setEndpointProperties(Hashtable props){
		setLocalCapabilities((int[])props.get("H323_CAPABILITIES"));
		setLocalParameters((int[])props.get("H323_PARAMETERS"));
		switch(parameters[0]){
		case 0:
			dtmfInfo=2;
			break;
		case 1:
			dtmfInfo=1;
			break;
		default:
			dtmfInfo=3;
		}
		divinfo=(parameters[5] & 0x1000)==0;
		reginfo=(parameters[5] & 0x10000)!=0;

		if( (parameters[5] & 0x80)!=0){
			proxy=(String)props.get("SIP_PROXY");
			proxyLogin=(String)props.get("SIP_PROXY_LOGIN");
			proxyPassword=(String)props.get("SIP_PROXY_PASSWORD");
			// A call that already exists gets the new proxy credentials at once; makeCall sets
			// them for calls created later.
			if(proxy!=null && proxy.length()>0 && call!=null){
				call.setProxyLogin(proxyLogin);
				call.setProxyPassword(proxyPassword);
			}
		}else
			proxy=null;

		router=(String)props.get("RTP_PROXY_ADDRESS");	
		if(router==null)
			router=sip.getRouterAddress();
		codes=(Hashtable)props.get("RX_CODE_TABLE");
		causes=(Hashtable)props.get("TX_CODE_TABLE");
		mroute=props.get("MASTER_ROUTE")!=null;
	}

	/**
	 * Prepares the port for a new incoming call by resetting per-call flags. It returns 1 with
	 * state 3 when the endpoint hands over a call, and 0 with state 1 otherwise.
	 */
	public int waitCall(int t){
		state=1;
		call = (SipCall)sip.getIncomingCall(this);
		if(call==null)
			return 0;
		state=3;
		callTimestamp=System.currentTimeMillis();
		released=false;
		disconnected=false;
		cancelled=false;
		mediaAccepted=false;
		reinviteRequired=false;
		selectedCapability=0;
		return 1;
	}

	/**
	 * Accepts the incoming INVITE only if it carries SDP that setRemoteMediaParameters can use.
	 * Otherwise it answers 415, sets state 7 and clears the call. Exceptions are swallowed, and
	 * the method then returns false.
	 */
	public boolean proceed() {
		try {
			setLocalCryptoCapabilities();
			byte[] content=call.getRequest().getContentBytes();
			if(content!=null && setRemoteMediaParameters(content))
					return true;
			state=7;
			responseCode=415;
			sip.sendResponse(415, call);
			call.clear();
		}catch(Exception e){
		}
		return false;
	}

	public boolean progress(int pindicator) {
		if(disconnected)
			return false;
		// Progress indicator 8 attaches an SDP answer to the 183 so that early media can flow;
		// otherwise the 183 has no new local SDP.
		if(pindicator==8){
			SdpInfo localInfo=getResponseContent(true);
			call.setLocalSDPInfo(localInfo);
		}
		boolean progress=sip.sendResponse(183, call, router);
		if(progress)
			state=12;
		return progress;
	}

	/**
	 * w>0 prepares media before ringing. With w>1 the method then keeps ringing for (w-1)*6
	 * seconds, so w=3 waits 12 one-second steps, and it returns 0 as soon as the caller hangs up.
	 */
	public int acceptCall(int w) {
		if(disconnected)
			return 0;

		if(w>0)
			super.onAcceptCall();
			
		if(!sip.sendResponse(180, call, router))
			return 0;

		if(w>1){
			int n=(w-1)*6; 
			for(int i=0; i<n; i++){
				try{
					Thread.sleep(1000);
				}catch(InterruptedException e){
				}
				if(disconnected)
					return 0;
			}
		}
		state=6;
		return 1;
	}

	/**
	 * Sends 200 with an SDP answer, or with an offer when the INVITE had none. If media was
	 * already agreed it returns at once; otherwise it waits up to T1 for processAck to bring the
	 * ACK's SDP and notify.
	 */
	public synchronized boolean answerCall(int w) {
		if(disconnected)
			return false;
		super.onAcceptCall();
		SdpInfo sdp=getResponseContent(false);
		call.setLocalSDPInfo(sdp);
		ansAckReceived=false;
		if(!sip.sendResponse(200, call, router))
			return false;
		state=4;
		ssig|= call.isSmileClient();

		if(mediaAccepted)
			return true;

		try {
			wait(T1);
		} catch (InterruptedException e) {
		}
		return ansAckReceived;
	}

	/** 
	 * Places an outgoing call and waits for the first response.
	 * @return the call result, such as "VOICE", "ALERTED", "PROGRESS", "INBAND",
	 * "BUSY", "NO ANSWER", "NO RINGBACK", "COMPATIBILITY" or "NO DIAL TONE"
	 */
	public String makeCall(String destination, int w, CallInfo ci) {
		String result="NO DIAL TONE";
		callTimestamp=System.currentTimeMillis();
		released=false;
		disconnected=false;
		mediaAccepted=false;
		reinviteRequired=false;
		selectedCapability=0;
		Request request=null;
		errorMessage=null;
        super.onAcceptCall();      
		setLocalCryptoCapabilities();
		try {
			// Diversion entries have the form "number:reason"; the first one supplies the user
			// part of the diversion host passed to createOutgoingCall.
			Vector divInfo= divinfo ? ci.getDiversionInfo(): new Vector();
			String diversionHost=null;
			String calledHost;
			if( !divInfo.isEmpty() && (calledHost=(String)ci.getAttribute("cti.CalledHost"))!=null){
				String s=(String)divInfo.firstElement();
				diversionHost= s.substring(0, s.indexOf(':'))+'@'+calledHost;
			}
			call=sip.createOutgoingCall(destination, originNumber, displayName, diversionHost, proxy, router, reginfo);
			request=call.getRequest();
			if(!divInfo.isEmpty()){
				divInfo=ci.getDiversionInfo();
				calledHost=(String)ci.getAttribute("cti.CalledHost");
				hisinfo&=calledHost!=null;
				for(int i=0; i<divInfo.size(); i++){
					StringBuilder hdr=new StringBuilder();
					try {
						String s=(String)divInfo.elementAt(i);
						int pos=s.indexOf(':');
						s=s.substring(0, pos);
						// Example: entry "1000:1" with called host h gives
						// "<sip:1000@h>;reason=user-busy;counter=1" for the first entry, or with
						// hisinfo a History-Info value ending ";index=1.1".
						int capb=Integer.parseInt(divInfo.elementAt(i).toString().substring(pos+1));
						if(calledHost!=null)
							hdr.append("<sip:").append(s).append('@').append(calledHost);
						else
							hdr.append("<tel:").append(s);
						switch(capb){
						case 0:
							hdr.append(hisinfo?"?Reason=SIP;cause=404;text=\"Not available\">;index=1.":">;reason=unknown;counter=").append(1+i);
							break;
						case 1:
							hdr.append(hisinfo?"?Reason=SIP;cause=486;text=\"User busy\">;index=1.":">;reason=user-busy;counter=").append(1+i);
							break;
						case 2:
							hdr.append(hisinfo?"?Reason=SIP;cause=480;text=\"No reply\">;index=1.":">;reason=no-answer;counter=").append(1+i);
							break;
						case 4:
							hdr.append(hisinfo?"?Reason=SIP;cause=302;text=\"Call deflection\">;index=1.":">;reason=follow-me;counter=").append(1+i);
							break;
						case 9:
							hdr.append(hisinfo?"?Reason=SIP;cause=302;text=\"Not available\">;index=1.":">;reason=unavailable;counter=").append(1+i);
							break;
						case 15:
							hdr.append(hisinfo?"?Reason=SIP;cause=302;text=\"Unconditional forwarding\">;index=1.":">;reason=unconditional;counter=").append(1+i);
							break;
						case 10:
							hdr.append(hisinfo?"?Reason=SIP;cause=302;text=\"Forwarding by called equipment\">;index=1.":">;reason=deflection;counter=").append(1+i);
							break;
						default:
							break;
						}
						request.addHeader(sip.sipHeaderFactory.createHeader(hisinfo?"History-Info":"Diversion", hdr.toString()));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			if(proxy!=null){
				if(proxyLogin==null)
					proxyLogin="";
				if(proxyPassword==null)
					proxyPassword="";
				call.setProxyLogin(proxyLogin);
				call.setProxyPassword(proxyPassword);
			}
			SdpInfo localInfo=getRequestContent(true);
			// No offerable capability means no INVITE is sent.
			if(localInfo==null)
				return "NO DIAL TONE";
			call.setLocalSDPInfo(localInfo);
			// When the call forks, every alternate leg gets its own INVITE with a fresh offer, and
			// legs whose send throws are cleared and removed.
			altCalls=call.getAlternateCalls();
			if(altCalls!=null){
				try {
					sip.sendInvite(this, call, T0);
				}catch(Throwable t){
					errorMessage=t.getMessage();
				}

				Vector fails=new Vector();
				for(Enumeration e=altCalls.elements(); e.hasMoreElements(); ){
					SipCall c=(SipCall)e.nextElement();
					try {
						c.setLocalSDPInfo(getRequestContent(true));
						sip.sendInvite(this, c, T0);
					}catch(Throwable t){
						c.clear();
						fails.add(c);
					}
				}
				for(Enumeration e=fails.elements(); e.hasMoreElements(); ){
					SipCall c=(SipCall)e.nextElement();
					altCalls.remove(c.getCallId());
				}
				// If the primary INVITE failed, the first surviving alternate becomes the main
				// call, and the map is dropped when only that leg is left. Otherwise the primary
				// joins the map so its responses are found by Call-ID.
				if(errorMessage!=null){
					call.clear();
					if(altCalls.isEmpty())
						return call.getLocalSDPInfo()==null ? "COMPATIBILITY" : result;
					call=(SipCall)altCalls.values().iterator().next();
					altCalls=(altCalls.size()==1) ? null : altCalls;
				}else
					if(altCalls.isEmpty())
						altCalls=null;
					else
						altCalls.put(call.getCallId(), call);
			}else
				sip.sendInvite(this, call, T0);	
		} catch (Throwable t) { 
			t.printStackTrace();
			errorMessage=t.getMessage();
			if(call==null && request!=null)
				sip.toLog(request, false);
			return result;
		}

		state=5;
		// State 5 marks an INVITE that has been sent; waitForResponse maps the first meaningful
		// response to a call result.
		return waitForResponse(T1);
	}

	/**
	 * Lets the caller wait w more seconds for the next call result after makeCall has returned a
	 * provisional one.
	 */
	public String progressCall(int w) {
		return waitForResponse(w*1000);
	}
	
	/** waits for a response to the outgoing call and maps it to a call result */
	private synchronized String waitForResponse(long t) {
		// Once a 100/101 has been seen (state 11), the wait is cut to T2, which is raised to at
		// least 3000 ms.
		if(state==11 && T2<3000)
				T2=3000; 
		long n=System.currentTimeMillis()+(t=state==11 ? Math.min(t, T2) : t);
		boolean b=true;
		String result;
		// The loop runs until the deadline or until release() sets the flag. It is woken by
		// notifyAll from the response, timeout and BYE handlers and then rereads responseCode.
		while(t>0 && !released){
			switch (responseCode) {
			case 0: // waiting response
				break;
			case 101:
			case 100:
				state=11;
				break;
			case 200:
				result="VOICE";
				state=4;
				return result;
			case 404:
				state=7;
				// A 404 that arrives more than 30 s after the call started is reported as NO
				// ANSWER rather than BUSY.
				if (System.currentTimeMillis()-callTimestamp > 30000)
					return "NO ANSWER";
				return "BUSY";
			case 480:
				// The cause set here is returned first by getDisconnectCause: 31 before alerting,
				// while 486 and 503 give 21 and 18 only after 180/183.
				if(state==5 || state==11)
					responseCause=31;
				state=7;
				return "BUSY";
			case 486:
				if(state==8 || state==9)
					responseCause=21;
				state=7;
				return "BUSY";
			case 503:
				if(state==8 || state==9)
					responseCause=18;
				state=7;
				return "BUSY";
			case 181:
			case 182:
				break;
			case 180:
			case 202:
				// On the first pass b is true, so a 180 already reported by an earlier call (state
				// 8) is not reported again; after any wake-up it is returned.
				if( state!=8 || !b ){
					state=8;
					return "ALERTED";
				}
				break;
			case 183:
				if( state!=9 || !b){
					state=9;
					return mediaAccepted ? "INBAND" : "PROGRESS";
				}
				break;
			default:
				state=7;
				return "BUSY";
			}
			b=false;
			try {
				wait(t);
			} catch (InterruptedException e) {
			}
			t=n-System.currentTimeMillis();
		}
		// On timeout or release the result depends on how far the call got: no response at all,
		// only a 100/101, or further. A release turns the last case into STOPPED.
		switch(state){
		case 5: result="NO DIAL TONE";
			break;
		case 11: result="NO RINGBACK";
			break;
		default:
			result= released ? "STOPPED" : "NO ANSWER";
		}
		return result;
	}

	/**
	 * Ends the call in whatever phase it is in. Outgoing calls that are not yet answered get
	 * CANCEL on every leg, answered calls get BYE, and unanswered incoming calls get a final error
	 * response. The port is then cleared and returns to state 1.
	 */
	public synchronized void dropCall(int cause) {
		toLog("dropCall state="+state);
		disconnected=true;
		Integer code;
		switch (state){
		case 11:
		case 9:
		case 8:
		case 5:
			Hashtable respTable=this.altCalls;
			if(respTable==null){
				sip.sendCancel(call);
				break;
			}
			for(Enumeration e=respTable.elements(); e.hasMoreElements(); ){
				SipCall c=(SipCall)e.nextElement();
				sip.sendCancel(c);
				if(c!=call)
					c.clear();
			}
			respTable.clear();
			break;
		case 4:
			sip.sendBye(call);
			break;
		case 6:
		case 3:
		case 12:
			// For causes 22 and 23 the origin number becomes the local party of the rejection. For
			// example, "1000@h" gives party 1000 on host h, while a bare number is first looked up
			// as a registered contact.
			if( (cause==22 || cause==23) && originNumber.length()>0){
				int i=originNumber.indexOf('@');
				if(i== -1){
					SipURI relocatedUri=sip.getContactUri(originNumber);
					if(relocatedUri!=null){
						call.setLocalParty(relocatedUri.getUser());
						call.setLocalHost(relocatedUri.getHost());
					}else
						call.setLocalParty(originNumber);
				}else{
					call.setLocalParty(originNumber.substring(0, i));
					call.setLocalHost(originNumber.substring(i+1));
				}
			}
			// Cause 149 maps to status 0. A remote CANCEL forces 487. Otherwise the TX_CODE_TABLE
			// or the generic conversion is used, and cause 21 outside state 3 is turned from 403
			// into 603.
			if(cause==149)
				code=0;
			else
			if(cancelled)
				code= 487;
			else{
				int c=cause & 0x7f;
				if(causes!=null)
					code=(Integer)causes.get(c);
				else
					code=null;
				if (code==null)
					code=SipUtils.convertToStatusCode(c);
				if(c==21 && state!=3 && code.intValue()==403)
					code=603;
			}
			sip.sendResponse(code.intValue(), call);
			break;
		}

		// clear() runs before the call is released so that the session info logged below still
		// belongs to this call.
		clear();
		
		if(call!=null){
			toLog(getSessionInfo());
			call.clear();
			call=null;
		}
		state=1;
	}

	/**
	 * Resets every per-call flag, including originNumber, so setOriginNumber must be called again
	 * before the next outgoing call.
	 */
	protected void clear(){
		super.clear();
		clearDigitBuffer();
		altCalls=null;
		responseCode=0;
		responseCause=0;
		responsePhrase="";
		originNumber="";
		infoResponse=null; 
		notification=null; 
		mediaAccepted=false;
		faxSession=false;
		onhold=false;
		onholdByInfo=false;
		referred=false;
		holdsdp=false;
		autoTalk=false;
		talkEvent=false;
		holdEvent=false;
		ssig=isPhone;
		updateCollision=false;
		inband=false;
		targetInfo=null;
	}

	public byte[] getSdpContent(){
		return call.getLocalSDPInfo().encode();
	}
	
	public String getRemoteParty(){
		return call!=null ? call.getRemoteParty() : "";
	}

	public String getRemoteHostAddress() {
		return call!=null ? call.getRemoteAddress() : "";
	}

	/**
	 * Transfers this call to the other port's call with REFER. The method waits T1 for a 202 and
	 * then T1 more for a NOTIFY whose sipfrag contains "OK".
	 */
	public synchronized boolean joinCall(SipPort other) {
		try {
			sip.sendRefer(call, other.getCall());
			responseCode=0;
			wait(T1);
			if(responseCode==202){
				wait(T1);
				if(notification!=null && notification.indexOf("OK")!=-1){
					notification=null;
					return true;
				}
			}
			toLog(this+" joinCall "+other+" responseCode="+responseCode+" notification="+notification);
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public synchronized void notifyReceived(byte[] content){
		if(content!=null)
			notification=new String(content);
		notifyAll();
	}

	/**
	 * Puts the transfer target into the digit buffer for the application. A local port gives
	 * "name!" (prefixed with '!' when on hold); an external URI gives "!user!", or "!host:port!"
	 * when it has no user part.
	 */
	public void processRefer(ReferToHeader refer) {
		SipURI sipURI=(SipURI)refer.getAddress().getURI(); 
		SipPort port=sip.getReferredPort(sipURI);
		String numbr;
		if(port!=null){
			numbr=port.getName()+'!';
			if(onhold)
				numbr='!'+numbr;
		}else{
			numbr=sipURI.getUser();
			if(numbr==null){ 
				numbr=sipURI.getHost(); 
				int p=sipURI.getPort();
				if(p!=-1)
					numbr+=":"+p;
			}
			numbr='!'+numbr+'!';
		}
		referred=true;
		setDigitBuffer(numbr);
		toLog(" processRefer uri="+sipURI+" port="+port+" numbr="+numbr);
	}
	
	public synchronized void doNotify(){
		notifyAll();
	}
	
	/**
	 * Answers in-dialog requests for the current call; a null return means no response is sent
	 * here, either because none is due (ACK, PRACK) or because run() sends it later.
	 */
	public Response processRequest(Request request, ServerTransaction transaction) throws Exception {
		if(call==null)
			return null;
		String method=request.getMethod();
		if(method.equals("UPDATE") || method.equals("INVITE")){
			int code=processUpdate(request, transaction);
			if(code==0)
				return null; 
			Response response=sip.createResponse(code, request);
			if(code==200)
				if(request.getContentBytes()!=null){
					byte[] content=getSdpContent();
					response.setContent(content);
					response.setContentLength(content.length);
					response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp"));
					SipURI sipURI=SipEndpoint.sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
					if(sip.getListenerPort()!= -1)
						sipURI.setPort(sip.getListenerPort());
					if(!"UDP".equals(sip.getTransport()))
						sipURI.setTransportParam(sip.getTransport());
					Address calledAddress=SipEndpoint.sipAddressFactory.createAddress(sipURI);
					response.addHeader(SipEndpoint.sipHeaderFactory.createContactHeader(calledAddress));
				}else if(method.equals("UPDATE")){
					// A 200 to an UPDATE without SDP echoes Session-Expires and adds Require:
					// timer.
					Header sessionExpires =  request.getHeader("Session-Expires");
					if(sessionExpires!=null){
						String val=sessionExpires.toString();
						response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Require","timer"));
						response.addHeader(SipEndpoint.sipHeaderFactory.createHeader("Session-Expires",val));
					}
				}
			return response;
		}
		
		if(method.equals("OPTIONS")){
			Response response;
			SdpInfo sdp=call.getLocalSDPInfo();
			if(sdp==null)
				sdp=getResponseContent(true);
			
			// OPTIONS is answered with an SDP listing every local capability whose codec number
			// converts, using the current or a freshly built answer's address.
			if(sdp!=null){
				SdpInfo r=new SdpInfo("-", "-", "c=IN IP4 "+sdp.getOriginAddress());
				r.setHost(sdp.getHost());
				r.setPort(sdp.getPort());
				Vector codecs=new Vector();
				for(int i=0; i<capabilities.length; i++){
					int c=(capabilities[i] >> 8) &0xff;
					c=SipEndpoint.convertCodecNumber(c);
					if(c!=-1)
						codecs.addElement(String.valueOf(c));
				}
				r.setCapabilities(codecs);
				ContentTypeHeader contentType=SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp");
				response=sip.createResponse(200, request, contentType, r.encode());
			}else
				response=sip.createResponse(200, request);
			return response;
		}		
		
		if(method.equals("INFO")){
			Response response=sip.createResponse(200, request);
			ContentTypeHeader ct=(ContentTypeHeader)request.getHeader("Content-Type");
			if(ct!=null){
				if(ct.getContentSubType().equals("dtmf-relay")){
					String payload=new String(request.getContentBytes());
					processDtmfInfo(payload);
				}else if(ct.getContentSubType().equals("media_control+xml")){
					String payload=new String(request.getContentBytes());
					payload=processMediaControl(payload);
					if(payload!=null){
						byte[] b=payload.getBytes();
						response.setContent(b);
						response.setContentLength(b.length);
						response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "media_control+xml"));
					}
				}else if(ct.getContentSubType().equals("smile-redundancy-info")){
					targetInfo=new String(request.getContentBytes());
				}
			}
			return response;
		}
	
		if(method.equals("PRACK")){
			return null;
		}
	
		if(method.equals("ACK")){
			processAck(request.getContentBytes());
			return null;
		}
		if(method.equals("REFER")){
			ReferToHeader referTo = (ReferToHeader)request.getHeader("Refer-To");
			if(referTo==null){
				return sip.createResponse(400, request);
			}else{
				processRefer(referTo);
				return sip.createResponse(202, request);
			}
		}
		
		// A CANCEL after the answer does not change the call state; before it, it marks the call
		// cancelled so dropCall answers 487.
		if(method.equals("CANCEL")){
			if(state!=4){
				cancelled=true;
				disconnected=true;
			}
			return sip.createResponse(200, request);
		}
			
		if(method.equals("NOTIFY")){
			EventHeader eh=(EventHeader)request.getHeader("Event");
			// A talk event while ringing is reported as a remote answer.
			if(eh!=null && "talk".equals(eh.getEventType()) && (state==6 || state==12))
				sip.onRemoteAnswer();	
			notifyReceived(request.getContentBytes());
			return sip.createResponse(200, request);
		}
		
		if(method.equals("BYE")){
			// A BYE before the answer makes a waiting makeCall/progressCall return BUSY through
			// responseCode 603.
			if(state!=4){
				responseCode=603;
				doNotify();
			}
			disconnected=true;
			state=7;
			return sip.createResponse(200, request);
		}

		return sip.createResponse(501, request);
	}

	/**
	 * Returns the status for an incoming UPDATE or re-INVITE, or 0 when run() will answer. An
	 * offer that arrives before our own media is agreed gets 491, and it is flagged as a collision
	 * if our UPDATE is pending.
	 */
	public int processUpdate(Request request, ServerTransaction transaction){
		if(disconnected)
			return 481;
		byte[] content=request.getContentBytes();

		if(!mediaAccepted && content!=null){
			if(updateSent)
				updateCollision=true;			
			return 491;
		}
		
		// A changed asserted identity updates the remote URI and is signalled to the application
		// as the digit '/'.
		PAssertedIdentityHeader ph=(PAssertedIdentityHeader)request.getHeader("P-Asserted-Identity");
		if(ph!=null){
			call.setRemoteURI(ph.getAddress().getURI());
			digitReceived('/');
			if(state!=4)
				sip.getDeviceListener().lineIdentityChanged(call.getConnectedParty(), getName());
		}
		
		if(content!=null){
			if(!setRemoteMediaParameters(content))
				return 415;
    		oldCapability = selectedCapability;
    		selectedCapability= preferredCapability; 
    		// When either RTP socket is connected, the new codec must be applied to live sockets,
    		// so the old address and capability are saved for rollback and the work goes to run().
    		if(isConnected(1) || isConnected(2)){
                this.request  = request;
                this.transaction=transaction;
                newcodec = getSelectedCodec();
                oldAddress = remoteOpen;
                // the media sockets are reconnected in a separate thread, which sends the response
                new Thread(this).start();
                return 0;
    		}
    		SdpInfo response=getResponseContent(true);
			call.setLocalSDPInfo(response);
			return 200;
		}		
		return 200;
	}
	
    /**
     * Reconnects socket 1 and then socket 2 to the newly negotiated codec and answers the pending
     * offer: 481 if the call ended, 488 with the old address and capability restored if a
     * reconnect failed, otherwise 200 with the new SDP. After answering, a failed socket is
     * reconnected with its previous codec.
     */
    public void run(){
       	// While this flag is set, adjustMediaParameters only records the capability and checkCodec
       	// does not wait for media acceptance.
       	updatingCodec=true;
        boolean  receiveSck1 = true;
        boolean  transmitSck1 = true;
        boolean  responded = false;
        try{
           AudioCodec rCodec = playCodec;  
           mediaAccepted=false;

           if(isConnected(1))
                receiveSck1 = connectSocket(1, newcodec );
           if( receiveSck1 && isConnected(2)){
                rCodec = recCodec;
                transmitSck1 = connectSocket(2, newcodec );
           }
        	int iRet = 200;
           	SdpInfo response=null;
           	byte[] resContent=null;
           	if( disconnected)
        		iRet= 481;
        	else if( !receiveSck1 || !transmitSck1 ){
        		remoteOpen=oldAddress;
        		selectedCapability=preferredCapability=oldCapability;
        		iRet = 488;
        	}else{            
        		response=getResponseContent(true);
        		call.setLocalSDPInfo(response);
        		resContent=getSdpContent();
        	}
        	sip.sendResponse(iRet, call, request, transaction, resContent );
        	responded=true;
	           
        	if( !receiveSck1 )
	        	mediaAccepted=connectSocket(1, rCodec);
	        else
                if( ! transmitSck1 )
	        	    mediaAccepted=connectSocket(2,rCodec);
            
        }catch(Exception e){
        	// An exception before the response was sent still answers the transaction with 500.
        	ResourceStore.error(getName(), e);
        	if(!responded){
        		try{
        			sip.sendResponse(500, call, request, transaction, null);
        		}catch(Exception e2){
        			ResourceStore.error(getName(), e2);
        		}
        	}
        }
        updatingCodec=false;
    }
    
    /**
     * Forwards a media_control INFO to a master SipPort, or lets a master Mixer answer it. Only
     * the Mixer path returns a body for the 200.
     */
    public String processMediaControl(String info){
        if(master instanceof SipPort)
        	((SipPort)master).sendMediaControl(info);
        else if(master instanceof Mixer)
        	return ((Mixer)master).processMediaControl(info);
        return null; 
    }

    /**
     * Matches "Signal=" in either case. For "Signal=11\r\nDuration=100" the value is cut at the
     * line end and trimmed to "11", which is delivered as '#'; "10" becomes '*', and anything else
     * gives its first character.
     */
    public void processDtmfInfo(String payload){
	    int i=payload.indexOf("ignal=");
	    if(i!=-1){
	    	payload=payload.substring(i+6).trim();
			int eol=payload.indexOf('\n');
			if(eol!=-1)
				payload=payload.substring(0, eol).trim();
			if(payload.equals("10"))
				digitReceived('*');
			else if(payload.equals("11"))
				digitReceived('#');
			else if(payload.length()>0)
				digitReceived(payload.charAt(0));
	    }
    }
	
	/**
	 * Only ACKs to our 200 (state 4) count. A delayed offer in the ACK sets the media; otherwise a
	 * pending change triggers a re-INVITE. answerCall is woken in both cases.
	 */
	public synchronized void processAck(byte[] content){
		if(state==4){
			if( !mediaAccepted && content!=null){
				mediaAccepted=setRemoteMediaParameters(content);
	    		selectedCapability= preferredCapability;
			}else if(reinviteRequired){
				mediaAccepted=false;
				sip.sendReInvite(call);
			}
			ansAckReceived=true;
			notifyAll();
		}
	}
	
	/**
	 * A timed-out fork is cancelled and dropped, and the waiting thread is woken only when no
	 * forks remain or the call never forked.
	 */
	public synchronized void processTimeout(String callid){
		Hashtable at=altCalls;
		if(at!=null){
			SipCall c=(SipCall)altCalls.remove(callid);
			sip.sendCancel(c);
			if(!altCalls.isEmpty())
				return;
		}
		notifyAll();
	}

	public void sendMediaControl(String info){
		sip.sendInfo(call, "application", "media_control+xml", info);		
	}

	/**
	 * The method waits without a timeout for the next notifyAll on this port, normally from
	 * processResponse for the INFO, and returns infoResponse, which may still be null.
	 */
	public synchronized String sendMediaControl(String info, boolean infoResponseRequired){
		sendMediaControl(info);
		if(!infoResponseRequired)
				return null;
		try {
			wait();
		} catch (InterruptedException e) {
		}
		String s=infoResponse;
		infoResponse=null;
		return s;
	}

	public synchronized void processResponse(Response response){
 		CSeqHeader cseqHdr=(CSeqHeader)response.getHeader("CSeq");
 		if( cseqHdr.getMethod().equals("INFO")){
			byte[] content=response.getContentBytes();
			if(content!=null)
		        infoResponse=  new String(content);
			notifyAll();
 		}
	}
	
	/**
	 * Handles responses to our INVITE, REFER, UPDATE and re-INVITE. It settles forks, records the
	 * status for waitForResponse, applies answer SDP and sends the ACK when isUpdate is set.
	 */
	public synchronized void processResponse(Response response, int code, boolean isUpdate) {
		toLog(getName()+" processResponse code="+code+" ack="+isUpdate+" updateSent="+updateSent+" method="+((CSeqHeader)response.getHeader("CSeq")).getMethod()+" callid="+((CallIdHeader)response.getHeader("Call-ID")).getCallId());
		if(disconnected){
			notifyAll();
			return;
		}
		if(altCalls!=null){
			// The first 200 among forks wins: its leg becomes the call and every other leg is
			// cancelled and cleared.
			if(code==200){
				call=(SipCall)altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
				for(Enumeration e=altCalls.elements(); e.hasMoreElements(); ){
					SipCall c=(SipCall)e.nextElement();
					sip.sendCancel(c);
					c.clear();
				}
				altCalls.clear();
				altCalls=null;
			}else{
				if(code<200){
					// Once a 180 has been recorded, provisional responses from other forks no
					// longer overwrite it.
					if(code!=responseCode && responseCode!=180){
						responseCode=code;
						notifyAll();
					}
					return;
				}else
				if(code>=300){
					// A failed fork is dropped, and its status is reported only when it was the
					// last one left.
					altCalls.remove(((CallIdHeader)response.getHeader("Call-ID")).getCallId());
					if(altCalls.isEmpty()){
						responseCode=code;
						notifyAll();
					}
					return;
				}
			}
		}

		byte[] content=null;
		String method=response.getCSeq().getMethod();
		// Responses to an UPDATE we sent do not change responseCode, so waitForResponse is not
		// affected by mid-call renegotiation.
		if(!updateSent && ( method.equals("INVITE") || method.equals("REFER"))){
			responseCode=code;
			if(code>=300)
				responsePhrase=response.getReasonPhrase();
			if(isUpdate && responseCode==200){
				state=4;
				ssig|= call.isSmileClient();
			}else if(responseCode>=300 && responseCode<400){
		        ContactHeader c=(ContactHeader)response.getHeader("Contact");
				call.setRemoteURI(c.getAddress().getURI());
			}
		}else{
			if(code==100 || code==101)
				return;
			if(updateSent && code==491)
				mediaAccepted=false;
		}

		byte[] rContent=response.getContentBytes();
		// SDP in a response is applied unless it belongs to an UPDATE that was not accepted with
		// 200.
		if(rContent!=null && (!updateSent || code==200)){
			mediaAccepted=setRemoteMediaParameters(rContent);
    		Vector aCapabilities= getAcceptedCapabilities();
    		// When the answer still lists several codecs, or a subclass requires it, the first one
    		// is chosen and sent back as SDP in the ACK.
    		if(isUpdate && (aCapabilities.size()>1  || needAckSDP())){
    			int[] ia= new int[]{ (Integer)aCapabilities.elementAt(0)};
    			SdpInfo sdpInfo = buildSDPContent(ia, true, true);
    			content=sdpInfo.encode();
	    		selectedCapability= ia[0];
				call.setLocalSDPInfo(sdpInfo);
    		}else
    			selectedCapability= preferredCapability;
		}

		if(isUpdate)
			sip.sendAck(call, content, response.getSequenceNumber());
		else if(code==180){
			ListIterator list = response.getHeaders("Allow-Events");
			while(list.hasNext()){
				AllowEventsHeader aeh=(AllowEventsHeader)list.next();
				if(aeh.getEventType().equals("talk"))
					talkEvent=true;
			}
			// With autoTalk, the remote phone is told to answer as soon as it rings.
			if(autoTalk)
				sendCTIAnswer();
		}
		notifyAll();		
	}

	/**
	 * Parses remote SDP into accepted capabilities and the media address. It returns false when no
	 * codec is usable or parsing throws, and a non-numeric payload name also ends up here.
	 */
	private boolean setRemoteMediaParameters(byte[] content){
		try{
    		SdpInfo sdp=new SdpInfo(content);
	    	String host=sdp.getHost();
			int port =sdp.getPort();
			clearAcceptedCapabilities();
			for(Enumeration e=sdp.getCapabilities().elements(); e.hasMoreElements(); ){
				String capability=(String)e.nextElement();
				// T.38 is accepted only if local capability key 25088 exists. A T.38-only offer
				// starts a fax session and is signalled as character code 30.
				if (capability.equals("t38")){
					if(localCapabilitiesInfo.containsKey(25088)){
						setMediaParameters(AudioCodec.T38UDP.getId(), !sdp.getFaxTrasferredTCF(), 0);
						if(sdp.getCapabilities().size()==1){
							faxSession=true;
							digitReceived((char)30);
						}
					}
				}else{							
					int i= convertCodecIndex(capability);
					if(i!=0){
						// ptime is turned into a packet count, for example 20 ms over 10 gives 2
						// for index 9, and the divisor is 30 for index 1.
						int p=sdp.getPacketTime();
						p/=i>1 ?  10:30;
						setMediaParameters(i, sdp.getSilenceSuppression(SipEndpoint.convertCodecNumber(i)), p, selectedCapability);
					}
					faxSession=false;
				}
			}
    		if(preferredCapability==0)
    			return false;
    		
    		call.setRemoteSDPInfo(sdp);
	        // SDP without a host is treated as a hold: '!' is signalled unless this side is on
	        // hold. When the host reappears after such a hold, '!' is signalled again if this side
	        // is on hold.
	        if(host==null){
    			if(!onhold)
    				digitReceived('!'); 
    			onholdByInfo= true;
	        }else{
    			setMediaAddress(host, port, sdp.getOriginAddress());
    			if(onholdByInfo){
    				if(onhold)
    					digitReceived('!'); 
    				onholdByInfo=false;
    			}
	        }
	        setRemoteCryptoCapabilities(sdp.getCrypto());
    	}catch(Exception e){
    		ResourceStore.error(getName(),e);
    		return false;
    	}
    	return true;
	}

	public SdpInfo getRemoteSDPInfo(){
		return call.getRemoteSDPInfo();
	}

	public SdpInfo getLocalSDPInfo(){
		return call.getLocalSDPInfo();
	}

	/**
	 * Builds an offer from every offered capability, or returns null when there is none.
	 */
	private SdpInfo getRequestContent(boolean doFix){
		int[] ia=getOfferedCapabilities();
		if(ia == null || ia.length == 0)
			return null;
		return  buildSDPContent(ia, doFix, true);
	}

	/**
	 * Without remote SDP, an early answer (pco) is impossible, so null is returned; a 200 then
	 * carries an offer instead. Otherwise the first accepted capability is answered and becomes
	 * the selected one.
	 */
	private SdpInfo getResponseContent(boolean pco){
		if(call.getRemoteSDPInfo()==null)
			if(pco)
				return null;
			else
				return getRequestContent(false);
					
		if(pco && !isMediaAddressReady(false))
			return null; 

		Vector aCapabilities= getAcceptedCapabilities();
		if (aCapabilities.isEmpty())
			return null; 

		int[] ia= new int[] {  (Integer)aCapabilities.elementAt(0)};
		SdpInfo resSdp = buildSDPContent(ia, false, false);
		if( resSdp!=null ) {
    		selectedCapability= ia[0];
		    mediaAccepted=true;
		}
		return resSdp;
	}
	
	/**
	 *  builds the local SdpInfo from the given capability list
	 **/
	protected SdpInfo buildSDPContent(int[] capabilityList, boolean getMediaAddress, boolean hideAddress) {
		if(call==null)
			return null;
		final String NET_TYPE = "IN";
		final String ADDR_TYPE = "IP4";
		int port =super.getLocalDataPort();
		SdpInfo sdp = null;
		SdpInfo ltmp=call.getLocalSDPInfo();
		if(ltmp!=null){
			sdp=new SdpInfo(ltmp);
			if(hideAddress)
				sdp.setOriginAddress("127.0.0.1");
		}else
			sdp=new SdpInfo("SIP Call", call.getLocalParty(), NET_TYPE+' '+ADDR_TYPE+' '+"127.0.0.1");

		sdp.setHost("127.0.0.1");
		sdp.setPort(port);
		Vector capabilities = new Vector();
		boolean vad=false;
		for (int i = 0; i < capabilityList.length; i++){
			int cap = (capabilityList[i] >> 8) & 0xff;
			vad=(capabilityList[i] & 0x10000)!=0;
			// T.38 is used only as the first entry and ends the list, with TCF transfer tied to
			// the inverse of the suppression bit.
			if(cap ==AudioCodec.T38UDP.getId()){
				if(i>0)
					continue;
				capabilities.addElement("t38");
				sdp.setFaxTrasferredTCF(!vad);
				faxSession=true;
				break;
			}
			if(cap==-1)
				continue;
			String capib;
			// For Opus the remote payload type is reused and minptime, maxptime and
			// maxaveragebitrate come from endpoint properties.
			if(cap==AudioCodec.OPUSNB.getId()){
				capib=String.valueOf(cap);
				String payloadType=capib;
				SdpInfo remSdp=getRemoteSDPInfo();
				if(remSdp!=null)
					payloadType=remSdp.getCapabilityPayloadType(capib);
				Object o=sip.getProperty("minptime");
				if(o!=null)
					sdp.setCodecParameter(capib, "minptime", o.toString());
				o=sip.getProperty("maxptime");
				if(o!=null)
					sdp.setCodecParameter(capib, "maxptime", o.toString());
				o=sip.getProperty("maxaveragebitrate");
				if(o!=null)
					sdp.setCodecParameter(capib, "maxaveragebitrate", o.toString());
				sdp.setCapabilityPayloadType(capib, payloadType);
			}else{
				cap=SipEndpoint.convertCodecNumber(cap);
				sdp.setSilenceSuppression(cap, vad);
				capib=String.valueOf(cap);
			}
			capabilities.addElement(capib);
			if(i==0)				
				sdp.setPacketTime((capabilityList[i] & 0xff) * (cap==4 ? 30 : 10) );
			faxSession=false;
		}
		sdp.setCapabilities(capabilities);
		sdp.setBandwidth(sip.getPortBandwidth());
		sdp.setPhone(call.getLocalParty());
		sdp.setDtmfRelay(dtmfInfo!=3);
		sdp.setCrypto(getLocalCryptoCapabilities());
		return sdp;
	}
	
	/**
	 * Offers the full capability set again with re-INVITE when allowed, otherwise with UPDATE, and
	 * leaves signalling-only mode.
	 */
	public boolean redefineMedia() {
		if(canReinvite()){
			signallingOnly=false;
			call.setLocalSDPInfo(getRequestContent(true));
			return sip.sendReInvite(call);	
		}else if(updateAllowed){
			signallingOnly=false;
			call.setLocalSDPInfo(getRequestContent(true));
			return sip.sendUpdate(call);	
		}
		return false;
	}
	
	/**
	 * With redundancy info from the peer, the call is re-established toward that target with the
	 * current capability; without it the port is marked disconnected.
	 */
	public void onTargetLost(){
		if(targetInfo!=null){
			try {
				if(signallingOnly && socket instanceof SipPort){
					signallingOnly=false;
					((SipPort)socket).redefineMedia();
				}
				sip.createRequest(call, targetInfo);
				int[] ia=new int[]{selectedCapability};
				SdpInfo sdp=buildSDPContent(ia, true, false);
				sip.sendRequest(call, sdp.encode());
				call.setLocalSDPInfo(sdp);
			}catch(Exception e){
				e.printStackTrace();
			}

		}else		
			forceDisconnect();
	}

	/**
	 * Maps static RTP payload numbers to codec indexes ("0" gives 9, "4" gives 1, "8" gives 5,
	 * "18" gives 12); other names are parsed as numbers.
	 */
	private int convertCodecIndex(String capability){
		if(capability.equals("0"))
			return 9;
		if(capability.equals("4"))
			return 1;
		if(capability.equals("8"))
			return 5;
		if(capability.equals("18"))
			return 12;
		return Integer.parseInt(capability);
	}
	
	private boolean canReinvite() {
			return state==4 || earlyReinviteAllowed;
	}
	
	/**
	 * Switches the call to codec cc. Before the answer it re-sends 180 or 183 with new SDP. After
	 * it, it sends a re-INVITE or UPDATE and waits T3 for processResponse to accept, retrying
	 * after a collision. On failure the old SDP is restored.
	 */
	private synchronized boolean adjustMediaParameters(AudioCodec cc, boolean typeChange) {
		if(selectedCapability==0)
			return false;

		int[] ia=new int[]{getCapability(cc.getId())};
		// T.38 may be used even without a configured local capability, with a bare id<<8 and no
		// packet count.
		if(ia[0]==0){
			if(!cc.equals(AudioCodec.T38UDP)) 
				return false;
			ia[0]=cc.getId()<<8;
		}

		if(updatingCodec){
			selectedCapability=ia[0];
			return true;
		}
		
		SdpInfo newSdp = buildSDPContent(ia, false, false);
		if(newSdp==null)
			return false;
		
    	SdpInfo oldSdp=call.getLocalSDPInfo();
    	// Same codec, port, host and video mode means no renegotiation.
    	if( oldSdp!= null && cc.getId()==((selectedCapability>>8)&0xff) && newSdp.getPort()==oldSdp.getPort()
        		&& newSdp.getHost().equals(oldSdp.getHost()) && (newSdp.getVideoMode()==-1 || newSdp.getVideoMode()==oldSdp.getVideoMode()) )  
    		return true;
    	
    	toLog(" adjustMediaParameters="+cc+" cc="+selectedCapability+" selectedCapability="+selectedCapability+" state="+state+" newSdp="+newSdp+" oldSdp="+oldSdp);
 	    
    	call.setLocalSDPInfo(newSdp);
    	
    	if(state==6){
    		sip.sendResponse(180, call, router );
            reinviteRequired= urealibleChangeReinvite;
    		selectedCapability = ia[0];
            return mediaAccepted;
    	}

    	if(state==3 || state==12){
    		sip.sendResponse(183, call, router );
            reinviteRequired= urealibleChangeReinvite;
    		selectedCapability = ia[0];
            return mediaAccepted;
    	}
    	
    	boolean b;
    	do{
			if(updateCollision){
				// random back-off after a request collision
				long t=(Utils.intRandom(9)+1)*50;
				try{
					wait(t);
				}catch(InterruptedException e){
				}
				if(mediaAccepted)
					break;
			}
    		
           	updateCollision=false;
			
			if (canReinvite()) {
		    	if(!sip.sendReInvite(call))
		    		return false;
				changeReceiverReq=false;
			}else if(updateAllowed){
		    	if(!sip.sendUpdate(call))
		    		return false;
				changeReceiverReq=false;
			}else
				return false;

			mediaAccepted=false;
	    	updateSent=true;
			try {
				wait(T3);
			} catch (InterruptedException e) {
			}
			updateSent=false;

    	}while(!mediaAccepted && updateCollision);
    	
		if(b=mediaAccepted)
			selectedCapability=ia[0];
		else if( selectedCapability>0){
			mediaAccepted=true;
			call.setLocalSDPInfo(oldSdp);
		}
		
		toLog(" adjustMediaParameters cc="+cc+" result"+b+" mediaAccepted="+mediaAccepted+" selectedCapability="+selectedCapability);
		return b && !disconnected;
	}

	private AudioCodec getSelectedCodec(){
		return selectedCapability>0 ? getAudioCodec((selectedCapability >>8) & 0xff) : null;
	}

	/**
	 * Waits up to 2 s for initial media agreement, then switches to the codec and removes it from
	 * the media parameters if that fails.
	 */
	private synchronized boolean checkCodec(AudioCodec codec, boolean forRecord){
		if(disconnected)
			return false;

		if( !mediaAccepted && !updatingCodec){
			try {
				wait(2000);
			} catch (InterruptedException e) {
			}
			if(!mediaAccepted)
				return false;
		}
		
		if(!adjustMediaParameters(codec, forRecord)){
			removeMediaParameters(codec.getId());
			return false;
		}
		
		return true;
	}

	/** Default starting the play back */
	public boolean startPlayback(AudioCodec codec) {
		toLog("starting Playback with codec "+codec.getId()+" crr="+changeReceiverReq
				+" ma="+mediaAccepted+" cap="+selectedCapability);
		if( !checkCodec(codec, false) )
			return false; 

		// A connected socket 2 is reconnected when the codec differs from the current recCodec.
		if(this.isConnected(2) && !codec.equals(recCodec))
			if(!connectSocket(2, codec))
				return false; 
		HashMap parameters=call.getRemoteSDPInfo().getCodecParameters(String.valueOf(codec.getId()));

		String t=call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
		codec.setPayloadType(Integer.parseInt(t));
		
		// Depending on the SDP audio modes of the two sides, only the preferred capability is
		// recorded instead of starting transmission.
		if((getRemoteSDPInfo().getAudioMode()==1) || (getLocalSDPInfo().getAudioMode()==2))
			setPreferredCapability(codec.getId());
		else
			startTransmit(codec, selectedCapability & 0xff, parameters);

		toLog("startPlayback OK. cap="+preferredCapability+" prms="+parameters);
		released=false;
		return true;
	}

	/** Default starting the recording */
	public boolean startRecord(AudioCodec codec){
		toLog("starting Record with codec "+codec.getId()+" crr="+changeReceiverReq
				+" ma="+mediaAccepted+" cap="+selectedCapability);		
		if(!checkCodec(codec, changeReceiverReq))
			return false; 
		
		String t=call.getRemoteSDPInfo().getCapabilityPayloadType(String.valueOf(codec.getPayloadType()));
		codec.setPayloadType(Integer.parseInt(t));

		if((getRemoteSDPInfo().getAudioMode()==2) || (getLocalSDPInfo().getAudioMode()==1))
			setPreferredCapability(codec.getId());
		else
			startReceive(codec);

		toLog("startRecord OK. cap="+preferredCapability);
		released=false;
		return true;
	}

	/** stops the transmission */
	public void stopPlayback(){
		toLog("stopPlayback");
		stopTransmit();
	}

	/** default stoping the record */
	public void stopRecord(){
		toLog("stopRecord");
		stopReceive();
	}

	public void setDigitMask(char[] mask){
		super.setDigitMask(mask);
		released=false;
	}
		
	public char retriveSignal(int timeOut){
		char c=super.retriveSignal(timeOut); 
		if(state==7)
			return '\u001d';
		if(released){
			released=false;
			c='\u001c';
		}
		return c;
	}

	/** 
	 * sends DTMF tones or signalling characters in sequence as a string
	 */
	public void sendDigits(String digits){
		char c=digits.charAt(0);
		switch(c){
		case 'h':
			onhold^=true;
			if(referred)
				sendReferNotify(100);
			else
				sendSignalInfo(digits.charAt(0));
			break;
		case '~':
			if(referred)
				sendReferNotify(503);
			else
				sendSignalInfo(digits.charAt(0));
			referred=false;
			break;
		case '$':
		case '%':
			if(referred)
				sendReferNotify(200);
			else
				sendSignalInfo(digits.charAt(0));
			referred=false;
			break;
		case '!':
		case '^':
			sendSignalInfo(digits.charAt(0));
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			break;			
		default:
			// In INFO DTMF mode a trailing '!' sends the whole string as one INFO. Otherwise each
			// digit is sent as its own INFO 150 ms apart, ',' pauses 2 s, and '&' is sent as '!'.
			if(dtmfInfo==1){ 
				if(digits.length()>1 && digits.charAt(digits.length()-1)=='!')
					sip.sendInfo(call, "application", "smile-dtmf-info", digits);
				else
					for(int i=0; i<digits.length(); i++){
						c=digits.charAt(i);
						if( c==',' ){
							try {
								Thread.sleep(2000);
							} catch (Exception e) {
							}
						}else{
							if(c=='&')
								c='!';
							sip.sendInfo(call, "application", "dtmf-relay", "Signal="+c+"\r\nDuration=100");
							if(i<digits.length()-1)
								try {
									Thread.sleep(150);
								} catch (Exception e) {
								}
						}
					}
			}else
				super.sendDigits(digits);
		}
	}

	private void sendSignalInfo(char digit){
		if(ssig)
			sip.sendInfo(call, "application", "dtmf-relay", "Signal="+digit);		
	}
	
	/**
	 * 100 keeps the refer subscription active for 60 s; 200 and 503 terminate it.
	 */
	private void sendReferNotify(int status) {
		String code="SIP/2.0 "+status;
		String subsState="terminated;reason=noresource"; 
		switch(status){
		case 200:	
			code+=" OK";
			break;
		case 503:	
			code+=" Service unavailable";
			break;
		case 100:	
			code+=" Trying";
			subsState="active;expires=60";
			break;
		}
		try {
			sip.sendNotify(call, "refer" , subsState, code, "message", "sipfrag;version=2.0");
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the talk event if the remote side advertised it; otherwise the x-spa-cti NOTIFY is sent
	 * only when the remote user agent contains "SPA".
	 */
	public void sendCTIAnswer(){
		if(call==null)
			return;
		if(talkEvent){
			try {
				sip.sendNotify(call, "talk", "active", null, null, null);
			}catch(Exception e){			
			}
		}else{
			if(call.getRemoteUserAgent().indexOf("SPA")==-1)
				return;
			try {
				sip.sendNotify(call, "x-spa-cti", "<spa-control>\r\n  <answer call=\"1\" />\r\n</spa-control>", "application", "x-spa-control");
			}catch(Exception e){			
			}
		}
	}


	public void sendApplicationData(String subtype, String content){
		sip.sendInfo(call, "application", subtype, content);		
	}
	
	/**
	 * With a master route, sends this port's peer call as an INVITE (sequence +100) in
	 * smile-redundancy-info, the body that processRequest stores as targetInfo.
	 */
	public void onRoute(){
		String type;
		if(mroute && socket instanceof SipPort){
			try {
				SipCall call=((SipPort)socket).getCall();
				Request req=sip.createRequest("INVITE", call.getSeqNumber()+100, call);
				type="smile-redundancy-info";
				sendApplicationData(type ,req.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public WavAudioFormat[] getAvailableCodecs(int sampleRate){
		AudioCodec ac=getSelectedCodec();
		if(ac==null)
			return null;
		WavAudioFormat[] afs= new WavAudioFormat[] { AudioCodec.getWavAudioFormat(ac) };
		return afs[0]!=null? afs : null;
	}

	/**
	 * Plays directly when the stream's format matches the selected codec; otherwise it converts,
	 * except in a fax session. It returns 8 if the call ends.
	 */
	public int play(InputStream is, char[] digitMask, int playMode, WavAudioFormat waf){
		if(disconnected)
			return 8;
		
		AudioCodec pac=AudioCodec.getAudioCodec(waf);
		AudioCodec ac=getSelectedCodec();
		if(pac==null || ac==null)
			return faxSession ? 8192 : 16384;
		
		int result;
		if(pac.equals(ac)){ 
			result=super.play(is, digitMask, playMode, ac, selectedCapability & 0xff);
		}else{
			if(faxSession) 
				return 8192;
		
			AudioConverter codecConverter=new AudioConverter();
			ConvertedInputStream cis=codecConverter.getInputStream(is, pac, new AudioCodec[]{ac});
            if(cis==null)
            	return 16384;
			result=super.play(cis, digitMask, playMode, ac, selectedCapability & 0xff);
            cis.release();
		}
		return disconnected ? 8 :result;
	}

	/**
	 * Recording requires the requested format to equal the selected codec; there is no conversion.
	 */
	public int record(OutputStream os, char[] digitMask, int rec_mode, int maxSilencePeriod, WavAudioFormat waf){
		if(disconnected)
			return 8;
		
		AudioCodec cc=AudioCodec.getAudioCodec(waf);
		AudioCodec ac=getSelectedCodec();
		if(cc==null || !cc.equals(ac))
			return faxSession ? 8192 : 16384;
		int result=super.record(os, digitMask, rec_mode, maxSilencePeriod, cc );
		return disconnected ? 8 : result;
	}

	public int getStatusCode(){
		return responseCode;
	}
	
	public String getReasonPhrase(){
		return responsePhrase;
	}

	public int getSocketTimeout() {
		return super.getSocketTimeout();
	}
	
	public int getPortType() {
		return 7;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	protected boolean needAckSDP() {
		return false;
	}

	public boolean seize() {
		return false;
	}
}
