package smile.android.api.audio.call.fragments.connectedcall;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

/**
 * The buttons of a connected call: mute, the DTMF keypad, the speaker, hold and resume, hang-up,
 * add a call and transfer;
 * above them the audio device in use and the recording mark. The buttons act on the current line
 * through ClientSingleton; their states follow what ClientSingleton tells the call screen.
 */
public abstract class CallConnectedBaseFragment extends LinearLayout {

    private IActiveLineInterface activeLineBase;
    private LineInfo currentLineInfo;

    public CallConnectedBaseFragment(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.call_connected_fragment, this);
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        singleton.getImageCache().setSvgToMyView((MyImageView) findViewById(R.id.btMute), R.raw.ic_volume_off);
        singleton.getImageCache().setSvgToMyView((MyImageView) findViewById(R.id.btConnectedKeypad), R.raw.ic_keypad);
        singleton.getImageCache().setSvgToMyView((MyImageView) findViewById(R.id.btHold), R.raw.ic_first_hold);
        singleton.getImageCache().setSvgToMyView((MyImageView) findViewById(R.id.btConnectedHangUp), R.raw.ic_second_hangup);
        findViewById(R.id.llMute).setOnClickListener(v -> singleton.setMicrophoneMute(!singleton.isMicrophoneMute()));
        findViewById(R.id.llSpeaker).setOnClickListener(v -> OutgoingCallFragment.switchSpeaker());
        findViewById(R.id.llConnectedKeypad).setOnClickListener(v -> {
            if (activeLineBase != null) {
                activeLineBase.showNumpad();
            }
        });
        findViewById(R.id.llHold).setOnClickListener(v -> {
            if (currentLineInfo != null) {
                singleton.setHoldCall(currentLineInfo);
            }
        });
        findViewById(R.id.llConnectedHangUp).setOnClickListener(v -> {
            if (currentLineInfo != null) {
                singleton.dropLine(currentLineInfo);
            }
        });
        findViewById(R.id.tvAddCall).setOnClickListener(v -> addToCall(false));
        findViewById(R.id.tvTransfer).setOnClickListener(v -> addToCall(true));
    }

    /** The picker of a party to add to the line's call or to transfer it to; the call screen's activity takes its result. */
    private void addToCall(boolean transfer) {
        if (currentLineInfo != null) {
            ClientSingleton.getClassSingleton().getActivity().startActivityForResult(new Intent(getContext(), AddToConferenceActivity.class)
                    .putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode()).putExtra(Constants.IS_TRANSFER_MODE, transfer)
                    .putExtra(Constants.IS_CONFERENCE_MODE, !transfer), CallLayoutNew.ADD_CONTACT_TO_CALL);
        }
    }

    /** The call screen that opens the keypad. */
    public void setActiveLineBase(IActiveLineInterface activeLineBase) {
        this.activeLineBase = activeLineBase;
    }

    public void setCurrentLineInfo(LineInfo lineInfo) {
        currentLineInfo = lineInfo;
    }

    /** The buttons show the line's hold state, the microphone and the audio route as they are now. */
    public void initCallView() {
        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        setCallAudioImage();
        onHold(currentLineInfo);
    }

    /** A conference line (its parties held together) takes the same buttons. */
    public void setConference(LineInfo lineInfo) {
        setCurrentLineInfo(lineInfo);
        onHold(lineInfo);
    }

    /** The hold button resumes a held line (states 4 and 16) and holds any other. */
    public void onHold(LineInfo lineInfo) {
        boolean held = lineInfo != null && (lineInfo.getState() == 4 || lineInfo.getState() == 16);
        ((TextView) findViewById(R.id.tvHold)).setText(held ? R.string.call_resume : R.string.call_hold);
        findViewById(R.id.btHold).setSelected(held);
    }

    public void setSpeakerphoneOn(boolean isOn) {
        ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn((ImageView) findViewById(R.id.btSpeaker), isOn, false);
        findViewById(R.id.btSpeaker).setSelected(isOn);
    }

    public void setMicrophoneMute(boolean mute) {
        ((TextView) findViewById(R.id.tvMute)).setText(mute ? R.string.call_notification_unmute : R.string.call_notification_mute);
        findViewById(R.id.btMute).setSelected(mute);
    }

    /** The line's recording started or stopped: the recording mark shows or hides. */
    public void setLineRecordingMode() {
        TextView tvRecording = findViewById(R.id.tvRecording);
        tvRecording.setVisibility(tvRecording.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** The route, as CallAudioState numbers it; 8 is the speaker. */
    public void setCallAudioRoute(int route) {
        setSpeakerphoneOn(route == 8);
    }

    public void setCallAudioImage() {
        setCallAudioRoute(ClientSingleton.getClassSingleton().getAudioRoute());
    }

    public void setCurrentCommunicatedDeviceImage(int rawId) {
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((ImageView) findViewById(R.id.btSpeaker), rawId);
    }

    public void setCurrentCommunicatedDeviceLabel(String label) {
        ((TextView) findViewById(R.id.tvCommunicatedDevice)).setText(label);
    }

    /** The call ended: the buttons act on no line and the recording mark goes. */
    public void onDisconnect() throws Exception {
        currentLineInfo = null;
        findViewById(R.id.tvRecording).setVisibility(GONE);
    }
}
