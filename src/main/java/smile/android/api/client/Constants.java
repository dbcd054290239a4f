/*
 * Names shared by the app's broadcasts, intent extras and stored settings. Broadcast actions are
 * "smile.android.api." followed by the constant's name, so each is unique; extra and setting keys
 * are short camel-case names.
 */
package smile.android.api.client;

/**
 * A holder of string constants only; it is final and its constructor is private, so it is never
 * made or extended. Every field is a compile-time constant: a literal, or the private prefix
 * joined to a literal. Java inlines such values into the classes that use them, so a changed value
 * only takes effect in callers once they are compiled again. Broadcast senders and receivers, and
 * writers and readers of extras and settings, match only when they use the same field.
 */
public final class Constants {
    /**
     * The prefix of every broadcast action below. Changing it renames each action at once;
     * receivers stay in step only if they use these fields.
     */
    private static final String ACTION = "smile.android.api.";

    // Broadcast actions
    public static final String ALERT_MESSAGE = ACTION + "ALERT_MESSAGE";
    /**
     * Each action is the prefix followed by the field's own name. For example, ADDRESS_LOCATOR
     * becomes "smile.android.api.ADDRESS_LOCATOR".
     */
    public static final String ADDRESS_LOCATOR = ACTION + "ADDRESS_LOCATOR";
    public static final String SET_LOCATION = ACTION + "SET_LOCATION";
    public static final String FIND_CONTACT_BY = ACTION + "FIND_CONTACT_BY";
    public static final String ADD_ASSISTANT_LINE = ACTION + "ADD_ASSISTANT_LINE";
    public static final String REMOVE_ASSISTANT_LINE = ACTION + "REMOVE_ASSISTANT_LINE";
    public static final String ADD_AVATAR_TO_LOAD = ACTION + "ADD_AVATAR_TO_LOAD";
    public static final String ADD_AVATAR_NEXT = ACTION + "ADD_AVATAR_NEXT";
    public static final String ADD_FILE_TO_LOAD = ACTION + "ADD_FILE_TO_LOAD";
    public static final String ADD_FILE_NEXT = ACTION + "ADD_FILE_NEXT";
    public static final String IMAGE_LOAD = ACTION + "IMAGE_LOAD";
    public static final String REPAINT_CHAT_MESSAGE = ACTION + "REPAINT_CHAT_MESSAGE";
    public static final String CHECK_NEW_MESSAGES = ACTION + "CHECK_NEW_MESSAGES";
    public static final String OPEN_SESSION = ACTION + "OPEN_SESSION";
    public static final String OPEN_SESSION_AFTER_SMS = ACTION + "OPEN_SESSION_AFTER_SMS";
    public static final String SWITCH_TO_SESSIONS = ACTION + "SWITCH_TO_SESSIONS";
    /**
     * The value follows the field name letter for letter, so renaming the field without keeping
     * its literal changes the action that receivers match.
     */
    public static final String SESSION_CLEARE = ACTION + "SESSION_CLEARE";
    public static final String RELOAD_CONTACTS = ACTION + "RELOAD_CONTACTS";
    public static final String DATA_LOADED = ACTION + "DATA_LOADED";
    public static final String HIDE_KEYBOARD = ACTION + "HIDE_KEYBOARD";
    public static final String ON_BACK_PRESSED = ACTION + "ON_BACK_PRESSED";
    public static final String ON_SET_CALL_INFO = ACTION + "ON_SET_CALL_INFO";
    public static final String CALL_REPORT = ACTION + "CALL_REPORT";
    public static final String VIDEOCALL_OFF = ACTION + "VIDEOCALL_OFF";
    public static final String START_LOGIN = ACTION + "START_LOGIN";
    public static final String PUSHSTARTED_INIT_OK = ACTION + "PUSHSTARTED_INIT_OK";
    public static final String PUSH_CALL_CONNECTED = ACTION + "PUSH_CALL_CONNECTED";
    public static final String PUSH_CALL_DISCONNECTED = ACTION + "PUSH_CALL_DISCONNECTED";
    public static final String LIVE_TV_CONNECTED = ACTION + "LIVE_TV_CONNECTED";
    public static final String LIVE_TV_DISCONNECTED = ACTION + "LIVE_TV_DISCONNECTED";
    public static final String SEND_REGISTRATION_CODE = ACTION + "SEND_REGISTRATION_CODE";

    // Intent extras and the notification's remote-input key
    public static final String TEL_SCHEME_NUMBER = "telSchemeNumber";
    /**
     * Extra keys carry no prefix; they only need to be unique within one Intent's extras. For
     * example, CALL_DROPPED is "callDropped".
     */
    public static final String CALL_DROPPED = "callDropped";
    public static final String CALL_ANSWERED = "callAnswered";
    public static final String LINE_INFO_HASH = "lineInfoHash";
    public static final String IS_TRANSFER_MODE = "isTransferMode";
    public static final String IS_WITH_PARK_SLOTS_MODE = "isWithParkSlotsMode";
    public static final String IS_CONFERENCE_MODE = "isConferenceMode";
    public static final String IS_VIDEO_MODE = "isVideoMode";
    /**
     * A notification reply is read back under the same key it was put with, so the key must match
     * on both sides.
     */
    public static final String ACTION_EXTRAS_REPLY = "extraReplyText";

    // Stored setting and connector property keys
    public static final String IS_DARK_THEME = "isDarkTheme";
    public static final String CONTACTS_EXPORTED = "contactsExported";

    private Constants() {
    }
}
