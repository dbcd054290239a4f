/*
 * Declares the call-handling operations a port offers an application: reading call properties and
 * numbers, playing, recording and sending tones, sending and receiving faxes, collecting digits,
 * and placing, answering, connecting and disconnecting calls. No method declares a checked
 * exception, and many return a String. The constants give fixed texts for call outcomes,
 * terminations, error kinds and special application names.
 */
package com.smile.enterprise.cti.port;

import com.smile.sound.WavAudioFormat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

//-----------------------------------------------------------------------------------------------------
public interface Driver
{
	// . . .  called party category
	public final static String CALLED_PARTY_CATEGORY = "CALLED PARTY CATEGORY";
	public final static String CALLING_PARTY_CATEGORY = "CALLING PARTY CATEGORY";
 	// . . .  redirection information
	public final static String REDIRECTING_NUMBER = "REDIRECTING NUMBER";
	public final static String ORIGINAL_CALLED_NUMBER = "ORIGINAL CALLED NUMBER";
	public final static String REDIRECTION_INFORMATION = "REDIRECTION INFORMATION";

	public final static String CHARGE_INDICATOR = "CHARGE INDICATOR";

	public final static String YES = "Yes";
	public final static String NO  = "No";

	// . . . application terminations
	public final static String APP_LISTEN = "$LISTEN$";
	/**
	 * Application names mix forms. Most are wrapped in $ signs and upper case, but $billing$ and
	 * $transfer$ are lower case, and HUNTING, FWD_NREG, FWD_BUSY and SPKPHONE have no $ signs, so
	 * matching code must use each exact text.
	 */
	public final static String APP_NOLISTEN = "$NOLISTEN$";
	public final static String APP_REORDER = "$REORDER$";
	public final static String APP_BILLING = "$billing$";
 	public final static String APP_STATUS  = "$STATUS$";
	public final static String APP_TARGET  = "$TARGET$";

	public final static String APP_VOICEMAIL  		= "$VOICEMAIL$";
	public final static String APP_PICKUP     		= "$PICKUP$";
	public final static String APP_HUNTING    		= "HUNTING";
	public final static String APP_CONFERENCE 		= "$CONFERENCE$";
	public final static String APP_FWD_NREG 			= "FWD_NREG";
	public final static String APP_FWD_BUSY 			= "FWD_BUSY";
	public final static String APP_FORWARD 				= "$FORWARD$";
	public final static String APP_SPKPHONE   		= "SPKPHONE";
  public final static String APP_TRANSFER   		= "$transfer$";
  public final static String APP_NOTIFY   	 		= "$NOTIFY$";
  public final static String APP_CALLWAIT   		= "$CALLWAIT$";
  public final static String APP_PLAYPHONE   		= "$PLAYPHONE$";
	public final static String APP_PLAYTIME     	= "$PLAYTIME$";

	// . . .  call status
	public final static String BUSY = "BUSY";
	/**
	 * The text of NO_RESPONDING is "NO RINGBACK", so this constant's name and its value differ.
	 */
	public final static String REJECT = "REJECT";
	public final static String SIT = "SIT";
	public final static String NO_DIAL_TONE = "NO DIAL TONE";
	public final static String NO_RESPONDING = "NO RINGBACK";
	public final static String NO_ANSWER = "NO ANSWER";
	public final static String NOT_AVAILABLE = "NOT AVAILABLE";

  // . . . port states
  public final static String PORT_OUT_SERVICE = "PORT OUT SERVICE";

	// . . .  terminations
	public final static String TERM_OK      = "OK";
	/**
	 * TERM_TERMINATED's value is "TERMINATION". TERM_ERROR's "ERROR" equals PS_ERROR in
	 * portDriver, so an equality test cannot tell those two apart.
	 */
	public final static String TERM_DTMF    = "DTMF";
	public final static String TERM_POLLING = "POLLING";
	public final static String TERM_RINGS   = "RINGS";
	public final static String TERM_CONNECT = "CONNECT";
	public final static String TERM_DISCONNECT = "DISCONNECT";
	public final static String TERM_SILENCE = "SILENCE";
	public final static String TERM_HOLD    = "HOLD";
	public final static String TERM_RESUME  = "RESUME";
	public final static String TERM_EOF     = "EOF";
	public final static String TERM_COMPATIBILITY     = "COMPATIBILITY";
	public final static String TERM_FORMAT     			  = "FORMAT";
	public final static String TERM_MESSAGE         = "MESSAGE";
	public final static String TERM_TRANSFER        = "TRANSFER";
	public final static String TERM_NOPOLL       		  = "NO POLL";
	public final static String TERM_ERROR    		  	  = "ERROR";
	public final static String TERM_TIMEOUT    		    = "TIMEOUT";
	public final static String TERM_USER_STOP    		  = "USER STOP";
	public final static String TERM_TERMINATED        = "TERMINATION";
	public final static String TERM_COMMUNICATION_ERROR = "COMMUNICATION ERROR";

	// . . .  error codes
	public final static String SYSTEM_ERROR = "SYSTEM ERROR";
	public final static String DEVICE_ERROR = "DEVICE ERROR";
	public final static String NETWORK_ERROR = "NETWORK ERROR";
	public final static String PORT_ERROR = "PORT ERROR";

	public final static String AUTOANSWER = "AUTOANSWER";
	public final static String FAX = "FAX";
	public final static String VOICE = "VOICE";
	/**
	 * The only int constant here is -1, the same type as the int timeout arguments that the
	 * methods below take.
	 */
	public final static int NOTIMEOUT = -1;

	public Hashtable getCallProperties();

	public String getCallProperty(String propertyName);

	/**
	 * getCause has one form that takes a termination text and one with no argument; both return an
	 * int.
	 */
	public int getCause(String termination);

	public int getCause();

	public String getRemoteID();

	public String getConnectedNumber();

	public String getCalledNumber();

	public String getCallingNumber();

	/**
	 * The five play overloads differ in source: a path String, a File, a stream with a
	 * WavAudioFormat, or raw bytes. Only the stream and byte forms take a dataOnly flag, and the
	 * byte form takes no format; all return a String.
	 */
	public String play(String file, String termDigits, int timeout);

	public String play(InputStream stream, String termDigits, int timeout, WavAudioFormat fmt);

	public String play(InputStream stream, String termDigits, int timeout, WavAudioFormat fmt, boolean dataOnly);

	public String play(byte[] data, String termDigits, int timeout, boolean dataOnly);

	public String play(File file, String termDigits, int timeout);

	/**
	 * Both record forms take a silence int besides the timeout and a WavAudioFormat, and write to
	 * either a stream or a File.
	 */
	public String record(OutputStream out, String termDigits, int timeout, int silence, WavAudioFormat fmt);

	public String record(File file, String termDigits, int timeout, int silence, WavAudioFormat fmt);

	/**
	 * The one-argument playTone returns nothing; the three-argument form adds terminating digits
	 * and a timeout and returns a String.
	 */
	public void playTone(String tone);

	public String playTone(String tone, String termDigits, int timeout);

	public String sendFax(File file, int resolution, boolean ecm, boolean recoverable);

	public String receiveFax(File file, boolean ecm, boolean recoverable);

	public boolean isDisconnected();

	public void disconnect(int cause, String message);

	public void setFaxLocalID(String fax);

	public void setFaxHeader(String fax);

	public int getTransferredPages();

	public String getDigits(int termMask, int timeout, String validDigits);

	public String getDigitsBuffer();

	public String getBreakDigit();

	/**
	 * connect takes three caller-ID Strings and an origin port name besides the destination and
	 * timeout, while makeCall takes only one caller ID.
	 */
	public String connect(String destination, int timeout, String cli, String gCli, String rCli, String origPort);

	public boolean answerCall();

	public String makeCall(String destination, int timeout, String cli);

	public String waitForCall(int timeout, int rings, boolean answer);

	public boolean acceptCall(int timeout);

	public void dial(String num);

	public String getPortName();

	public boolean isRoutable();

	public String getRoutedPortName();
}
//-----------------------------------------------------------------------------------------------------
