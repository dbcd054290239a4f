/*
 * Callbacks through which a host receives choices from the contact list: transfer to a contact, a
 * number or an intent, call a number, open the phone book, or join participants to a conference.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Intent;

import java.util.List;

import smile.cti.client.ContactInfo;

public interface OnListFragmentInteractionListener {
    void onTransferCall(ContactInfo item);
    void onListLongClickFragmentInteraction(ContactInfo item);
    void onContactItemInteraction(ContactInfo contact, boolean isItemInParcel);
    void onTransferCall(String calledNumber);
    void onTransferCall(Intent data);
    void onMakeCallInteraction(String calledNumber);
    void onMakeCallFromContactsBook();
    void onJoinToConference(List<ContactInfo> participants);
}
