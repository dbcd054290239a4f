package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * The host of the create-chat list: hears which contact (a chat with one person) or group chat
 * was picked.
 */
public interface OnSessionsListener {

    void onCreateSessionItem(ContactInfo contactInfo);

    void onCreateSessionItem(SessionInfo sessionInfo);
}
