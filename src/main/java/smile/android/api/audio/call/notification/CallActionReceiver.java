/*
 * Handles the call notification's action broadcasts. It finds the line from the hash in the intent
 * and runs answer, hang-up, a mute toggle or a speaker toggle on it through ClientSingleton. It
 * then repaints the notification so the labels show the new state.
 */
package smile.android.api.audio.call.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * The call notification's buttons: answer, hang up (or decline), mute and speaker on the line the
 * notification shows.
 */
public class CallActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		// If the extra is missing, 0 is looked up instead.
		LineInfo line = singleton.getLineInfo(intent.getIntExtra(CallNotification.EXTRA_LINE, 0));
		String action = intent.getAction();
		ClientSingleton.toLog("CallActionReceiver", action + " line=" + line);
		// With no line or no action, nothing runs, but the notification is still repainted.
		if (line != null && action != null) {
			if (action.equals(CallNotification.ACTION_ANSWER)) {
				singleton.stopRingtone();
				singleton.setOnAnswer(line, false);
			} else if (action.equals(CallConstants.GOT_DISCONNECT_CALL)) {
				singleton.dropLine(line);
			} else if (action.equals(CallConstants.GOT_MUTING_CALL)) {
				singleton.setMicrophoneMute(!singleton.isMicrophoneMute());
			} else if (action.equals(CallConstants.GOT_SPEAKER_CALL)) {
				// Route 8 is the speaker. Any other route switches to 8. From 8, it goes to 2 when
				// Bluetooth is connected, else 4 with a headset, else 1.
				singleton.setAudioRoute(singleton.getAudioRoute() != 8 ? 8
						: singleton.isBluetoothDeviceConnected() ? 2 : singleton.isHeadsetConnected() ? 4 : 1);
			}
		}
		singleton.repaintNotification();
	}
}
