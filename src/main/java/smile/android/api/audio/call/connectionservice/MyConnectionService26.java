package smile.android.api.audio.call.connectionservice;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The connection service from Android 8 (API 26): the connections of a self-managed account are
 * self-managed, the app shows their call screen and notification itself.
 */
public class MyConnectionService26 extends MyConnectionService {

	@Override
	protected MyConnection createConnection(PhoneAccountHandle phoneAccount, int lineHash) {
		MyConnection connection = super.createConnection(phoneAccount, lineHash);
		PhoneAccount account = null;
		try {
			account = ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).getPhoneAccount(phoneAccount);
		} catch (Exception ignored) {
		}
		if (account != null && account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)) {
			connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		}
		return connection;
	}
}
