package smile.android.api.audio.call.phonecallnative;

import android.telephony.TelephonyManager;

/**
 * Tracks the device's own (GSM) phone call, the "G line", against this app's call, the "R line",
 * so that ringing, hold and Bluetooth buttons go to the call the user is in.
 */
public class PhoneCallManager {

	private static PhoneCallManager instance;

	/** TelephonyManager.CALL_STATE_* of the G line. */
	private int gLineState = TelephonyManager.CALL_STATE_IDLE;
	private long gLineTime;

	/** TelephonyManager.CALL_STATE_* of the R line: dialing counts as off-hook. */
	private int rLineState = TelephonyManager.CALL_STATE_IDLE;
	private long rLineTime;

	public static synchronized PhoneCallManager getInstance() {
		if (instance == null) {
			instance = new PhoneCallManager();
			PhoneCallWorker.start();
		}
		return instance;
	}

	/** Called by PhoneCallWorker when the device's call state changes. */
	synchronized void setGLineState(int state) {
		if (state != gLineState) {
			gLineTime = System.nanoTime();
		}
		gLineState = state;
	}

	/** The device has a phone call, ringing or off-hook. */
	public synchronized boolean hasPhoneCall() {
		return gLineState != TelephonyManager.CALL_STATE_IDLE;
	}

	/** The device has an off-hook phone call. */
	public synchronized boolean hasGSMCall() {
		return gLineState == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	/** The user went back to the app's line; the phone call no longer counts. */
	public synchronized void resetGLineState() {
		setGLineState(TelephonyManager.CALL_STATE_IDLE);
	}

	public synchronized void setDialingRState() {
		rLineState = TelephonyManager.CALL_STATE_OFFHOOK;
		rLineTime = System.nanoTime();
	}

	public synchronized void setOffHookRLine() {
		rLineState = TelephonyManager.CALL_STATE_OFFHOOK;
		rLineTime = System.nanoTime();
	}

	public synchronized void resetRLineState() {
		rLineState = TelephonyManager.CALL_STATE_IDLE;
	}

	/** The app's call is the one in use: it is up, and no phone call began after it. */
	public synchronized boolean isCurrentRingotelCall() {
		return rLineState != TelephonyManager.CALL_STATE_IDLE
				&& (gLineState == TelephonyManager.CALL_STATE_IDLE || rLineTime - gLineTime > 0);
	}
}
