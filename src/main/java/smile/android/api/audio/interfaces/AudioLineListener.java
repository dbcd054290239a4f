package smile.android.api.audio.interfaces;

/**
 * A call screen that shows the call's audio state: ClientSingleton tells the listeners it holds
 * when the speaker, the microphone or the line's recording changes.
 */
public interface AudioLineListener {

    void setSpeakerphoneOn(boolean isOn);

    void setLineRecordingMode();

    void setMicrophoneMute(boolean mute);
}
