/*
 * Turns headset SCO audio-state broadcasts into call actions on the active line. Devices go
 * through a shared BluetoothConnection, which holds the button state (CAN_ANSWER, CAN_DISCONNECT,
 * CAN_NOT_ANSWER, CAN_NOT_DISCONNECT). On API O and later with connection services, the only
 * action is putting a state-2 line on answer when a second line is working. Otherwise
 * onAudioStateChanged answers, switches lines, disconnects or reconnects SCO. The disconnect path
 * may defer its decision by two seconds through actionOnBTAudioDisconnect.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class BluetoothAudioStateBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "BluetoothState";
    /**
     * The shared connection whose button state is both read and written here, so answers and
     * disconnects follow the same state machine.
     */
    private final BluetoothConnection bluetoothConnection;

    public BluetoothAudioStateBroadcastReceiver(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing state extra counts as STATE_DISCONNECTED, so on the fallback path it follows
        // the audio-disconnected branch.
        final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Broadcasts without a device or an action are ignored entirely, not even logged.
        if (bluetoothDevice != null && action != null) {
            ClientSingleton.toLog(TAG, hashCode() + " call bluetoothAudioStateReceiver action " + action + " device name = " + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName()) + " state=" + state);
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)){
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && ClientSingleton.getClassSingleton().hasConnectionServices()){
                    // All five conditions must hold. Audio must be connected on API S or later,
                    // more than one line must be working, the device must not be a wrist watch,
                    // and an active line must exist.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
                            && state == BluetoothHeadset.STATE_AUDIO_CONNECTED
                            && ClientSingleton.getClassSingleton().getWorkingLines() > 1
                            && !bluetoothConnection.isDeviceThWearableWristWatch(bluetoothDevice.getAddress())
                            && lineInfo!=null)
                    {
                        ClientSingleton.toLog(TAG, hashCode() + " call bluetoothAudioStateReceiver lineInfo " + lineInfo + " lineInfoState = " + lineInfo.getState());
                        if (lineInfo.getState() == 2){
                            // The second argument is false here. The fallback path instead passes
                            // the line's video flag when it answers.
                            ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
                        }
                    }
                }
                else if (lineInfo!=null){
                    onAudioStateChanged(lineInfo, state);
                }
            }
        }
    }

    /**
     * CONNECTED and CONNECTING answer a state-2 line only from CAN_ANSWER, then move to
     * CAN_DISCONNECT so a repeat event does not answer twice. DISCONNECTED depends on how many
     * lines are working.
     */
    private void onAudioStateChanged(@NonNull LineInfo lineInfo, int state) {
        ClientSingleton.toLog(TAG, "call bluetoothAudioStateReceiver state " + state + " lineInfo=" + lineInfo + " BluetoothConnection.curBluetoothButtonState =" + bluetoothConnection.getCurBluetoothButtonState());
        if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED || state == BluetoothHeadset.STATE_AUDIO_CONNECTING){
            if (lineInfo.getState() == 2 && bluetoothConnection.getCurBluetoothButtonState() == BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_ANSWER){
                ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, lineInfo.isVideoEnabled());
                bluetoothConnection.setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
            }
        }
        else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {

            ClientSingleton.toLog(TAG, "call bluetoothAudioStateReceiver lineInfo=" + lineInfo + " lineInfo.getState() " + lineInfo.getState() +
                    "\nlinesCount=" + ClientSingleton.getClassSingleton().getWorkingLines() +
                    "\n hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() +
                    "getCurBluetoothButtonState=" + bluetoothConnection.getCurBluetoothButtonState());
            // With several working lines, losing audio acts on the other line. It is put on answer
            // if in state 2 and disconnected otherwise, and SCO is reconnected only when another
            // line was found.
            if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                LineInfo workFoneLineInfo = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
                if (workFoneLineInfo != null) {
                    if (workFoneLineInfo.getState() == 2) {
                        ClientSingleton.getClassSingleton().setOnAnswer(workFoneLineInfo, false);
                    } else {
                        ClientSingleton.getClassSingleton().disconnectCall(workFoneLineInfo);
                    }
                    reconnectSCO();
                }
            }
            else {
                if (lineInfo.getState() == 2) {
                    // Setting CAN_ANSWER before reconnecting SCO lets the next CONNECTED event
                    // answer this state-2 line through the branch above.
                    bluetoothConnection.setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_ANSWER);
                    reconnectSCO();
                }
                else {
                    ClientSingleton.toLog(TAG, "call bluetoothStateReceiver hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() + " lineInfo.getState() " + lineInfo.getState() + " getCurBluetoothButtonState=" + bluetoothConnection.getCurBluetoothButtonState());
                    // With a single line that is not in state 2, nothing happens unless there are
                    // no connection services and the PhoneCallManager current-call check passes.
                    if (!ClientSingleton.getClassSingleton().hasConnectionServices() && PhoneCallManager.getInstance().isCurrentRingotelCall()){
                        if (lineInfo.getState() != 4) {
                            actionOnBTAudioDisconnect(lineInfo);
                        } else {
                            // For state 4 the line is made active and SCO is reconnected rather
                            // than disconnected.
                            ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                            reconnectSCO();
                        }
                    }
                }
            }
        }
    }

    /**
     * From any button state except CAN_NOT_DISCONNECT and CAN_NOT_ANSWER, the disconnect is
     * delayed two seconds and all conditions are checked again. From those two states SCO is
     * reconnected at once and the state resets to CAN_DISCONNECT.
     */
    private void actionOnBTAudioDisconnect(@NonNull final LineInfo lineInfo){
        ClientSingleton.toLog(TAG, "call bluetoothStateReceiver 2 actionOnBTAudioDisconnect CurBluetoothButtonState " + bluetoothConnection.getCurBluetoothButtonState());
        if (bluetoothConnection.getCurBluetoothButtonState() != BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_NOT_DISCONNECT
                && bluetoothConnection.getCurBluetoothButtonState() != BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_NOT_ANSWER){
            final PendingResult pendingResult = goAsync();
            // Re-check the button state 2 s later before disconnecting or releasing SCO
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientSingleton.toLog(TAG, "call bluetoothStateReceiver 2 hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() + " isCurrentRingotelCall = " + PhoneCallManager.getInstance().isCurrentRingotelCall() + " lineInfo.getState() " + lineInfo.getState());
                    // Acts only if the button state is still CAN_DISCONNECT when the timer fires.
                    // A change made during the two seconds, such as a new CAN_ANSWER, cancels the
                    // action.
                    if (bluetoothConnection.getCurBluetoothButtonState() == BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT
                            && !ClientSingleton.getClassSingleton().hasConnectionServices()
                            && PhoneCallManager.getInstance().isCurrentRingotelCall()){
                        // If a Bluetooth device is still connected, the call is disconnected. If
                        // none is, only the SCO link is released and the call stays up.
                        if (bluetoothConnection.isBluetoothDeviceConnected()){
                            ClientSingleton.toLog(TAG, "call ClientSingleton.getClassSingleton().disconnect ");
                            ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                        }
                        else {
                            bluetoothConnection.releaseBluetoothSco();
                        }
                    }
                    cancel();
                    timer.cancel();
                    timer.purge();
                }
            }, 2000);
            if (isOrderedBroadcast())
                pendingResult.setResultCode(Activity.RESULT_OK);
            pendingResult.finish();
        }
        else {
            reconnectSCO();
            bluetoothConnection.setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
        }
    }

    /**
     * SCO is reconnected manually only without connection services. With connection services this
     * call does nothing.
     */
    private void reconnectSCO(){
        if (!ClientSingleton.getClassSingleton().hasConnectionServices()){
            ClientSingleton.getClassSingleton().reconnectSCO();
        }
    }
}
