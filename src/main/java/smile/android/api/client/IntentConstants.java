/*
 * Actions of the broadcasts that tell the screens about client events: registration, contacts,
 * sessions, messages and file transfers. Each is "smile.android.api.client." and its name.
 */
package smile.android.api.client;

/**
 * Each action starts with "smile.android.api.client.", unlike CallConstants and Constants, so a
 * suffix shared with them cannot clash. The connector's listeners and ClientSingleton send these
 * to the screens.
 */
public final class IntentConstants {
    private static final String ACTION = "smile.android.api.client.";

    /**
     * ClientSingleton.registrationChanged sends INIT_OK after the first sign-in of a run and
     * REGISTERED_APP after later ones, only to this package.
     */
    public static final String INIT_OK = ACTION + "INIT_OK";
    /**
     * Sent when a sign-in fails and the state is not 1. State 1, a refused account, gives
     * NOT_REGISTERED_APP instead.
     */
    public static final String INIT_ERROR = ACTION + "INIT_ERROR";
    public static final String REGISTERED_APP = ACTION + "REGISTERED_APP";
    public static final String NOT_REGISTERED_APP = ACTION + "NOT_REGISTERED_APP";
    /**
     * ClientListener sends this with the user's state as the Integer extra "state".
     */
    public static final String CLIENT_STATE_CHANGED = ACTION + "CLIENT_STATE_CHANGED";
    public static final String CONTACT_ADDED = ACTION + "CONTACT_ADDED";
    public static final String CONTACT_REMOVED = ACTION + "CONTACT_REMOVED";
    public static final String CONTACT_STATE_CHANGED = ACTION + "CONTACT_STATE_CHANGED";
    public static final String CONTACT_STATUS_CHANGED = ACTION + "CONTACT_STATUS_CHANGED";
    public static final String CONTACT_IMAGE_CHANGED = ACTION + "CONTACT_IMAGE_CHANGED";
    public static final String CONTACT_IMAGE_LOAD = ACTION + "CONTACT_IMAGE_LOAD";
    public static final String GROUP_LIST_CHANGED = ACTION + "GROUP_LIST_CHANGED";
    public static final String SEARCH_UPDATED = ACTION + "SEARCH_UPDATED";
    public static final String SESSIONS_EVENT = ACTION + "SESSIONS_EVENT";
    public static final String SESSION_CREATED = ACTION + "SESSION_CREATED";
    public static final String SESSION_UPDATED = ACTION + "SESSION_UPDATED";
    public static final String SESSION_REMOVED = ACTION + "SESSION_REMOVED";
    public static final String MESSAGES_LOADED = ACTION + "MESSAGES_LOADED";
    /**
     * MessageInfoAction and MessageNotifier choose CALL_MESSAGE_RECEIVED for message type 8 and
     * MESSAGE_RECEIVED for any other type.
     */
    public static final String MESSAGE_RECEIVED = ACTION + "MESSAGE_RECEIVED";
    public static final String CALL_MESSAGE_RECEIVED = ACTION + "CALL_MESSAGE_RECEIVED";
    public static final String UPDATED_MESSAGE = ACTION + "UPDATED_MESSAGE";
    public static final String REMOVED_MESSAGE = ACTION + "REMOVED_MESSAGE";
    public static final String FILE_TRANSFER_STARTED = ACTION + "FILE_TRANSFER_STARTED";
    /**
     * ClientUtils.transferComplete sends this with "messageId" once the file has left the transfer
     * list.
     */
    public static final String FILE_TRANSFER_ENDED = ACTION + "FILE_TRANSFER_ENDED";

    private IntentConstants() {
    }
}
