/*
 * Hears the client connector (an Observable): the user's state (an Integer), a contact whose
 * presence or status changed, and a group added or removed; each becomes a broadcast for the
 * screens. isInitiatedOk is true once the account is signed in, so that queued avatar and file
 * loads may start.
 */
package smile.android.api.listeners;

import android.content.Intent;

import java.util.Observable;
import java.util.Observer;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;

@SuppressWarnings("deprecation")
public class ClientListener implements Observer {

    public static volatile boolean isInitiatedOk;

    @Override
    public void update(Observable observable, Object event) {
        Intent intent = null;
        if (event instanceof Integer) {
            intent = new Intent(IntentConstants.CLIENT_STATE_CHANGED).putExtra("state", (Integer) event);
        } else if (event instanceof ContactInfo) {
            ContactInfo contact = (ContactInfo) event;
            intent = new Intent(IntentConstants.CONTACT_STATE_CHANGED)
                    .putExtra("userId", contact.getUserID())
                    .putExtra("state", contact.getState())
                    .putExtra("status", contact.getStatus());
        } else if (event instanceof ContactGroup) {
            intent = new Intent(IntentConstants.GROUP_LIST_CHANGED);
        }
        if (intent != null && ClientSingleton.getApplicationContext() != null) {
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        }
    }
}
