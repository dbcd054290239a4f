package smile.android.api.audio.call.phonecallnative;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Listens to the device's phone call state and hands it to PhoneCallManager.
 */
@SuppressWarnings("deprecation")
public class PhoneCallWorker extends PhoneStateListener {

	private static volatile boolean hasIncomingCall;
	private static PhoneCallWorker worker;

	/** A phone call is ringing on the device. */
	public static boolean isHasIncomingCall() {
		return hasIncomingCall;
	}

	static void start() {
		try {
			worker = new PhoneCallWorker();
			TelephonyManager telephony = (TelephonyManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(worker, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			// without READ_PHONE_STATE the phone's calls stay unknown (idle)
			ClientSingleton.toLog("PhoneCallWorker", "listen " + e);
		}
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		hasIncomingCall = state == TelephonyManager.CALL_STATE_RINGING;
		PhoneCallManager.getInstance().setGLineState(state);
	}
}
