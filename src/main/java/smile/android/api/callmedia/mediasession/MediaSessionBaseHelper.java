package smile.android.api.callmedia.mediasession;

import smile.android.api.audio.AudioDevice;

/**
 * Holds the call's audio device, which the ringtone, the Bluetooth receivers and the line
 * listener reach to change routing and volume or to close the line.
 */
public class MediaSessionBaseHelper {

	private static AudioDevice audioDevice;

	public static void setAudioDevice(AudioDevice device) {
		audioDevice = device;
	}

	/** The last audio device made; one is made when none exists yet. */
	public static synchronized AudioDevice getAudioDevice() {
		if (audioDevice == null) {
			new AudioDevice();
		}
		return audioDevice;
	}
}
