/*
 * Abstract LinearLayout for the view that shows an active call; CallLayoutNew creates one, places
 * it in its content area and forwards call, title, audio route, speaker, mute, recording and timer
 * events to it. resetTimers and initSecondLineOnHold are no-op defaults that a subclass may
 * override; every other method must be implemented.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.util.function.Consumer;
import smile.cti.client.LineInfo;

abstract public class IActiveLineInterface extends LinearLayout {

    public abstract void setTitles();
    public abstract void setCallAudioRoute(int deviceType);
    public abstract void setCallAudioImage();
    protected abstract void stopPlayRing();
    public void resetTimers(LineInfo lineInfo) {}
    protected abstract void onCall(LineInfo lineInfo);
    protected abstract void gotDisconnect();
    protected abstract void setLineRecordingMode();
    protected abstract void setCallInfo(int state);
    protected abstract void setMainScreenTimerViewAction(Consumer<String> func);
    protected abstract void setCurrentCommunicatedDeviceImage(int resId);
    public abstract void setCurrentCommunicatedDeviceLabel(String label);

    public IActiveLineInterface(Context context) {
        super(context);
    }
    protected abstract void setSpeakerphoneOn(boolean isOn);
    protected abstract LineInfo getFirstLineInfo();
    public abstract void showNumpad();
    public void initSecondLineOnHold(View secondLineOnHold) {}
    public abstract void setMicrophoneMute(boolean mute);
}
