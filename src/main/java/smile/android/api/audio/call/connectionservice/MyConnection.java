package smile.android.api.audio.call.connectionservice;

import android.os.Build;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * A line's call in Android Telecom: the system (car, watch, headset, the call log of a managed
 * account) answers, rejects, holds and ends the line through it.
 */
public class MyConnection extends Connection {

	private final String TAG = "MyConnection";
	/** The line's hash, the key the connection is kept under in ClientSingleton. */
	private final int lineHash;

	public MyConnection(int lineHash) {
		this.lineHash = lineHash;
		setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
		setAudioModeIsVoip(true);
	}

	/** The line, or the active line when it is not (yet) known, as for a push placeholder. */
	private LineInfo getLine() {
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
		return lineInfo != null ? lineInfo : ClientSingleton.getClassSingleton().getActiveLine();
	}

	@Override
	public void onShowIncomingCallUi() {
		CallNotification.show(getLine());
	}

	@Override
	public void onAnswer() {
		LineInfo lineInfo = getLine();
		ClientSingleton.toLog(TAG, "onAnswer " + lineInfo);
		if (lineInfo == null) {
			onDisconnectCall(DisconnectCause.CANCELED);
			return;
		}
		ClientSingleton.getClassSingleton().stopRingtone();
		ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
		setActive();
	}

	@Override
	public void onReject() {
		onDisconnectCall(DisconnectCause.REJECTED);
	}

	@Override
	public void onDisconnect() {
		onDisconnectCall(DisconnectCause.LOCAL);
	}

	@Override
	public void onAbort() {
		onDisconnectCall(DisconnectCause.CANCELED);
	}

	@Override
	public void onHold() {
		LineInfo lineInfo = getLine();
		if (lineInfo != null) {
			ClientSingleton.getClassSingleton().setHoldCall(lineInfo);
			setOnHold();
		}
	}

	@Override
	public void onUnhold() {
		LineInfo lineInfo = getLine();
		if (lineInfo != null) {
			ClientSingleton.getClassSingleton().setActiveLine(lineInfo);
			setActive();
		}
	}

	@Override
	public void onPlayDtmfTone(char c) {
		ClientSingleton.getClassSingleton().getClientConnector().sendDigit(c);
	}

	/** Route as CallAudioState numbers it (2 Bluetooth, 4 wired headset...). */
	public void setRouteForAudio(int route) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setAudioRoute(route);
		}
	}

	/**
	 * Ends the connection with the DisconnectCause code; a line still up is dropped first, one
	 * that has ended (the remote party hung up) only closes its connection.
	 */
	public void onDisconnectCall(int disconnectCause) {
		ClientSingleton.getClassSingleton().removeConnectionService(lineHash);
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
		ClientSingleton.toLog(TAG, "onDisconnectCall " + disconnectCause + " line=" + lineInfo);
		if (lineInfo != null && ClientSingleton.getClassSingleton().isActiveLine(lineInfo)) {
			ClientSingleton.getClassSingleton().dropCall(lineInfo);
		}
		setDisconnected(new DisconnectCause(disconnectCause));
		destroy();
	}
}
