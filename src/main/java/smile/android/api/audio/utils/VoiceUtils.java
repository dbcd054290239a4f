package smile.android.api.audio.utils;

/**
 * Voice announcements of calls: the setting key that turns on announcing the caller's number.
 */
public class VoiceUtils {

    public static final String VOICE_ANNOUNCE_CALLER_NUMBER = "voiceAnnounceCallerNumber";
}
