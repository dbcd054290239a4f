package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

/**
 * The buttons of a line that dials (state 1) or transfers (15): the speaker, the keypad and
 * hang-up.
 */
public class OutgoingCallFragment {

    private final View view;
    private LineInfo lineInfo;

    public OutgoingCallFragment(ICallControllerInterface callController) {
        Context context = ClientSingleton.getApplicationContext();
        view = LayoutInflater.from(context).inflate(R.layout.call_outgoing_fragment, null, false);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) view.findViewById(R.id.btOutKeypad), R.raw.ic_keypad);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) view.findViewById(R.id.btOutHangUp), R.raw.ic_second_hangup);
        view.findViewById(R.id.llOutSpeaker).setOnClickListener(v -> switchSpeaker());
        view.findViewById(R.id.llOutKeypad).setOnClickListener(v -> callController.showNumpad());
        view.findViewById(R.id.llOutHangUp).setOnClickListener(v -> {
            if (lineInfo != null) {
                ClientSingleton.getClassSingleton().dropLine(lineInfo);
            }
        });
    }

    /** The speaker on, or off back to the Bluetooth or wired headset when there is one, else the earpiece. */
    public static void switchSpeaker() {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        singleton.setAudioRoute(singleton.getAudioRoute() != 8 ? 8
                : singleton.isBluetoothDeviceConnected() ? 2 : singleton.isHeadsetConnected() ? 4 : 1);
    }

    /** The view for that line, its speaker button showing the current route. */
    public View setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        setSpeakerphoneOn(ClientSingleton.getClassSingleton().getAudioRoute() == 8);
        return view;
    }

    public void setSpeakerphoneOn(boolean isOn) {
        ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn((ImageView) view.findViewById(R.id.btOutSpeaker), isOn, false);
    }
}
