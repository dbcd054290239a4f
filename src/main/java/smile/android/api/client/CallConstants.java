/*
 * Call-screen events. They travel as broadcast and notification actions (GOT_SHOW_END_CALL is
 * broadcast as is) and as the event names handed to the AudioCallInterface listeners, so each is
 * a distinct action string.
 */
package smile.android.api.client;

public final class CallConstants {
    private static final String ACTION = "smile.android.api.call.";

    public static final String GOT_VIDEO_CALL = ACTION + "GOT_VIDEO_CALL";
    public static final String GOT_ON_CONFERENCE = ACTION + "GOT_ON_CONFERENCE";
    public static final String GOT_MUTING_CALL = ACTION + "GOT_MUTING_CALL";
    public static final String GOT_SPEAKER_CALL = ACTION + "GOT_SPEAKER_CALL";
    public static final String GOT_DISCONNECT_CALL = ACTION + "GOT_DISCONNECT_CALL";
    public static final String GOT_HIDE_SCREEN = ACTION + "GOT_HIDE_SCREEN";
    public static final String GOT_OPEN_PROFILE = ACTION + "GOT_OPEN_PROFILE";
    public static final String GOT_SHOW_END_CALL = ACTION + "GOT_SHOW_END_CALL";

    private CallConstants() {
    }
}
