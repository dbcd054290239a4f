package smile.android.api.callmedia.mediasession;

/**
 * The call's media session helper; it names the wired headset's states, which the headset
 * receiver reports.
 */
public class MediaSessionHelper extends MediaSessionBaseHelper {

	public enum HAND_SET_STATES {
		HAND_SET_CONNECTED,
		HAND_SET_DISCONNECTED
	}
}
