package com.smile.telephony;

import java.util.Hashtable;
import java.util.Map;

/**
 * Telephony port
 */
public interface Port extends Resource
{
    /**
     * Service flags use 0 for out of service and 1 for in service.
     */
    int OUT_SERVICE = 0;
    int IN_SERVICE = 1;

    /**
     * Port types run without gaps from 0 to 8, so a new type needs a value not already taken here.
     */
    int PR_FXS = 0;
    int PR_ANALOG = 1;
    int PR_R2MF = 2;
    int PR_ISDN = 3;
    int PR_H323 = 4;
    int PR_AUDIO = 5;
    int PR_SERIAL = 6;
    int PR_SIP = 7;
    int PR_IPT = 8;

    /**
     * Several texts differ from their names, such as CS_STOP being "STOPPED", CS_NORESPONDING
     * being "NO RINGBACK" and CS_NOCOMPATIBLE being "COMPATIBILITY". Some also contain spaces, so
     * compare against the constant rather than a literal spelled from the name.
     */
    String CS_REJECTED = "REJECTED";
    String CS_STOP = "STOPPED";
    String CS_ERROR = "ERROR";
    String CS_FAX = "FAX";
    String CS_BUSY = "BUSY";
    String CS_AUTOANSWER = "AUTOANSWER";
    String CS_NOANSWER = "NO ANSWER";
    String CS_NODIALTONE = "NO DIAL TONE";
    String CS_NOCOMPATIBLE = "COMPATIBILITY";
    String CS_PROGRESS = "PROGRESS";
    String CS_NORESPONDING = "NO RINGBACK";
    String CS_PROCEEDING = "PROCEEDING";
    String CS_INBAND = "INBAND";
    String CS_VOICE = "VOICE";
    String CS_DISCONNECT = "DISCONNECT";
    String CS_ANSWERED = "ANSWERED";
    String CS_ALERTED = "ALERTED";
    String CS_INBOUND_CALL = "INBOUND";

    /**
     * Get port type.
     *
     * @return type of port
     */
    int getPortType();

    /**
     * Get the name of this port.
     * @return name of this port.
     */
    String getName();

    /**
     * Get port Id.
     * @return port id
     */
    String getPortId();

    /**
     * Open a port
     */
    boolean open();

    /**
     * Close a port
     */
    void close();

    /**
     * Make a call
     * @param phoneNum the called number
     * @param timeout the timeout value
     * @param callInfo the call information
     */
    String makeCall(String phoneNum, int timeout, CallInfo callInfo);

    /**
     * Drop call with cause value
     * @param cause cause value
     */
    void dropCall(int cause);

    /**
     * Release the port
     */
    void release();

    /**
     * Hold the call
     */
    void hold();

    /**
     * Resume the call
     */
    void resume();

    /**
     * Seize
     */
    boolean seize();

    /**
     * Accept call
     * @param second time value
     * @return accept call result
     */
    int acceptCall(int second);

    /**
     * Answer call
     * @return answer result
     */
    boolean answerCall(int second);

    /**
     * Wait a call
     * @return wait call result
     */
    int waitCall(int second);

    /**
     * Proceed
     * @return proceed result
     */
    boolean proceed();

    /**
     * Get route socket.
     * @return the route socket
     */
    RouteSocket getRouteSocket();

    /**
     * Get error message.
     * @return the last error message
     */
    String getErrorMessage();

    /**
     * Get resource state.
     * @return state
     */
    int getState();

    /**
     * Get resource type.
     * @return type
     */
    int getType();
    
    /**
     * call information from caller device
     * 
     * @return call information
     */
    Hashtable getCallInfo();
    
    /**
     * port status
     * 
     * @return status
     */
    int getStatus();
    
    /**
     * caller number
     * 
     * @return number
     */
    String getCallingNumber();
    
    /**
     * called number
     * 
     * @return number
     */
    String getCalledNumber();
    
    /**
     * connected number
     * @return number
     */
    String getConnectedNumber();
    
    /**
     * progress call with cause value
     * @param cause cause value
     * @return progress result
     */
    String progressCall(int cause);
    
    /**
     * dropped cause
     * @return cause value
     */
    int getDisconnectCause();
    
    /**
     * set origin number for make call
     * @param originNumber origin number
     */
    void setOriginNumber(String originNumber);
    
    /**
     * whether the call is disconnected
     * @return true if the call is disconnected
     */
    boolean isCallDisconnected();
    
    /**
     * send call progress
     * @param cause cause value
     * @return progress result
     */
    boolean progress(int cause);
    
    /**
     * set properties for global configuration
     * @param properties properties
     */
    void setProperties(Map properties);
    
    /**
     * get properties
     * @return properties
     */
    Map getProperties();
    
    /**
     * Display name is a name that represents the caller
     * @param displayName
     */
    void setDisplayName(String displayName);
          
    /**
     * SERVER_REJECT (149) and FAULT (-1) lie outside the 0 to 5 span of the other outcome codes,
     * so a range check on 0 to 5 would miss them.
     */
    static final int SERVER_REJECT = 149;
    static final int FAULT = -1;
    static final int STOP = 5;
    static final int DISCONNECT = 4;
    static final int CONNECT = 2;
    static final int CALL_PRESENT = 1;
    static final int CALL_NOT_PRESENT = 0;
    /**
     * These share 0, 1 and 2 with CALL_NOT_PRESENT, CALL_PRESENT and CONNECT, so a raw result can
     * only be read against the method that returned it, never on its own.
     */
    static final int RING_NOT_ACCEPTED = 0;
    static final int RING_ACCEPTED = 1;
    static final int RING_REQUIRED = 2;
    static final int SILENCE_OFF = 3;

    //GC-CAUSE VALUE
    static final int GC_CHANNEL_UNACCEPTABLE=                          6;
    static final int GC_PROTOCOL_ERROR=                              111;
    static final int GC_UNASSIGNED_NUMBER=                             1;
    static final int GC_NO_ROUTE_TO_NETWORK=                           2;
    static final int GC_NO_ROUTE_TO_DEST=							3;
    static final int GC_NORMAL_CLEARING=							   16;
    static final int GC_USER_BUSY=								   17;
    static final int GC_NO_RESPONSE=								   18;
    static final int GC_NO_ANSWER=								   19;
    static final int GC_SUBSCRIBER_ABSENT=							   20;
    static final int GC_CALL_REJECTED=								   21;
    static final int GC_NUMBER_CHANGED=								   22;
    static final int GC_CALL_REDIRECTED=                               23;
    static final int GC_NONSELECTED_CLEARING=						   26;
    static final int GC_DEST_OUT_OF_ORDER=							   27;
    static final int GC_INVALID_NUMBER=								   28;
    static final int GC_FACILITY_REJECTED=							   29;
    static final int GC_ROUTING_ERROR=								   25;
    static final int GC_NORMAL_UNSPECIFIED=							   31;
    static final int GC_NETWORK_OUT_OF_ORDER=						   38;
    static final int GC_TEMPORARY_FAILURE=							   41;
    static final int GC_NETWORK_CONGESTION=							   42;
    static final int GC_REQ_CHANNEL_NOT_AVAIL=						   44;
    static final int GC_RESOURCE_UNAVAILABLE=						   47;
    static final int GC_NO_CHANNEL_AVAILABLE=						   34;
    static final int GC_SERVICE_NOT_AVAILABLE=						   63;
    static final int GC_INCOMPATIBLE_DEST=                             88;
    static final int GC_NOT_IMPLEMENTED =                              79;
    static final int GC_INTERWORKING =                                127;
    static final int GC_TIMER_RECOVERY =                              102;

    //GC_REDIRECTION_VALUE
    static final int REDIRECTION_UNKNOWN=                               0;
    static final int REDIRECTION_BUSY=                                  1;
    static final int REDIRECTION_NOANSWER=                              2;
    static final int REDIRECTION_DEFLECTION=                            4;
    static final int REDIRECTION_OUT_OF_ORDER=                          9;
    static final int REDIRECTION_BY_CALLED_DTE=                        10;
    static final int REDIRECTION_UNCONDITIONAL=                        15;

    /**
     * Call states run from 1 to 12 with no 0, so 0 never names a call state; a new state needs 13
     * or above to stay distinct.
     */
    static final int STATE_CALL_IDLE = 1;
    static final int STATE_CALL_WAITING = 2;
    static final int STATE_CALL_OFFERED = 3;
    static final int STATE_CALL_CONNECTED = 4;
    static final int STATE_CALL_DIALING = 5;
    static final int STATE_CALL_ACCEPTED = 6;
    static final int STATE_CALL_DISCONNECTED = 7;
    static final int STATE_CALL_ALERTING = 8;
    static final int STATE_CALL_PROGRESS = 9;
    static final int STATE_CALL_HOLD = 10;
    static final int STATE_CALL_PROCEEDING = 11;
    static final int STATE_CALL_PROGRESS_SENT = 12;
}
