/*
 * Telecom calls this service to create connections for the app's phone account, and each
 * connection is tied to a line by its hash. Incoming requests take the hash from the "lineName"
 * extra. Outgoing ones parse it from the text after the last "LNH" in the address, or else from
 * the extra. Without either, the push placeholder hash is used. createConnection fills in the
 * caller details and registers the connection in ClientSingleton under that hash; MyConnection
 * removes it on disconnect.
 */
package smile.android.api.audio.call.connectionservice;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.cti.client.LineInfo;

/**
 * Makes the Telecom connections of the app's lines: an incoming call announced by
 * ConnectionServiceController ("lineName" in its extras, none for a push placeholder), an
 * outgoing one placed with the line's hash after "LNH" in its number.
 */
public class MyConnectionService extends ConnectionService {

	private final String TAG = getClass().getSimpleName();

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
		Bundle extras = request.getExtras();
		// Without extras or the key, the placeholder hash lets the call ring before its real line
		// is known.
		int lineHash = extras != null && extras.containsKey("lineName") ? extras.getInt("lineName") : PushLineInfo.PUSH_LINE_INFO_HASHCODE;
		MyConnection connection = createConnection(phoneAccount, lineHash);
		connection.setRinging();
		return connection;
	}

	@Override
	public Connection onCreateOutgoingConnection(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
		// A request without an address gives "", which has no marker and falls back to the extras.
		String number = request.getAddress() == null ? "" : request.getAddress().getSchemeSpecificPart();
		int mark = number.lastIndexOf("LNH");
		int lineHash = PushLineInfo.PUSH_LINE_INFO_HASHCODE;
		if (mark >= 0) {
			// The digits after the last marker are the hash, and the sign is kept: for
			// "200LNH-734", mark is 3 and substring(6) is "-734", giving -734. A tail that is not
			// an integer makes parseInt throw NumberFormatException.
			lineHash = Integer.parseInt(number.substring(mark + 3));
		} else if (request.getExtras() != null && request.getExtras().containsKey("lineName")) {
			lineHash = request.getExtras().getInt("lineName");
		}
		MyConnection connection = createConnection(phoneAccount, lineHash);
		connection.setDialing();
		return connection;
	}

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
		ClientSingleton.toLog(TAG, "onCreateIncomingConnectionFailed");
		// Both failure callbacks only log and call createMediaSession; no connection is registered
		// for the request.
		ClientSingleton.getClassSingleton().createMediaSession();
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle phoneAccount, ConnectionRequest request) {
		ClientSingleton.toLog(TAG, "onCreateOutgoingConnectionFailed");
		ClientSingleton.getClassSingleton().createMediaSession();
	}

	/** The connection shows the line's party and is kept under the line's hash. */
	protected MyConnection createConnection(PhoneAccountHandle phoneAccount, int lineHash) {
		MyConnection connection = new MyConnection(lineHash);
		LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
		if (lineInfo == null) {
			// A hash with no known line falls back to the push placeholder line for display.
			lineInfo = ClientSingleton.getClassSingleton().getPushLineInfo();
		}
		if (lineInfo != null) {
			// With more than one party, the address shows the line_message6 text instead of a
			// single party number.
			String number = lineInfo.getContacts().size() > 1 ? getString(R.string.line_message6) : lineInfo.getPartyNumber();
			connection.setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), TelecomManager.PRESENTATION_ALLOWED);
			connection.setCallerDisplayName(lineInfo.toString(), TelecomManager.PRESENTATION_ALLOWED);
		}
		// Registered even when no line was found, so a later lookup by hash still reaches this
		// connection.
		ClientSingleton.getClassSingleton().addConnectionService(lineHash, connection);
		ClientSingleton.toLog(TAG, "createConnection line=" + lineInfo + " hash=" + lineHash);
		return connection;
	}
}
