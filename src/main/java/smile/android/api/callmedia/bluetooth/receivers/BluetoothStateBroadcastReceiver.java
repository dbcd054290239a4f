/*
 * Tracks a Bluetooth profile's connection state and switches the active call's audio routing to
 * match. Every broadcast updates the device record; one that is acted on also sets the static
 * newState. A single delayed timer task reads newState two seconds later and applies it. So a burst
 * of connect and disconnect events ends in one routing change based on the last state acted on.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.PlaybackDevice;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "BluetoothStateBroadcastReceiver";
    /**
     * Static so the pending task and its Timer outlive the receiver instance that created them.
     */
    private static TimerTask timerTask;
    private static Timer timer;
    /**
     * Starts at -1, which matches neither connected nor disconnected. The task reads it only when
     * it runs, not when it is scheduled.
     */
    private static int newState = -1;
    /**
     * Per-instance flag, set true by the task after it has run. It lets the next broadcast seen by
     * this instance create a new Timer.
     */
    private boolean taskIsDone;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        ClientSingleton.toLog(TAG,hashCode() + " call bluetoothStateReceiver action " + action + " bluetoothDevice = " + bluetoothDevice);
        if (bluetoothDevice != null && action != null) {
            ClientSingleton.toLog(TAG,hashCode() + " call bluetoothStateReceiver action " + action + " device name = " + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName()) + " state=" + state);
            // Records the device's new state and returns whether it is a wearable. Wearable
            // devices never change routing.
            boolean isWearable = ClientSingleton.getClassSingleton().setBluetoothDeviceState(bluetoothDevice, state);
            ClientSingleton.toLog(TAG,hashCode() + " call bluetoothStateReceiver action " + action + " device getConnectedBluetoothDevice = " + ClientSingleton.getClassSingleton().getConnectedBluetoothDevice() + " ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())= " + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() + " isWearable=" + isWearable);
            // A disconnect is acted on only when no Bluetooth device remains connected. For
            // example, one headset dropping while another stays connected leaves the routing
            // unchanged.
            if ((!isWearable) && (state != BluetoothProfile.STATE_DISCONNECTED || !ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())){
                final PendingResult pendingResult = goAsync();
                // Written only here, so an ignored broadcast leaves the state that the pending task
                // will apply.
                newState = state;
                // Only one pending routing task at a time; it applies the latest state after 2 s
                if (timer==null || taskIsDone){
                    taskIsDone = false;
                    timer = new Timer();
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            LineInfo li = ClientSingleton.getClassSingleton().getActiveLine();
                            ClientSingleton.toLog(TAG,hashCode() + " call bluetoothStateReceiver lineInfo " + li + " state=" + newState);
                            if (li != null) {
                                // Sets CAN_DISCONNECT on connect only when the line is not in
                                // state 2 and connection services exist. SCO is started by hand
                                // only below API O.
                                if (newState == BluetoothProfile.STATE_CONNECTED && li.getState() != 2 && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                                    ClientSingleton.getClassSingleton().setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                                        ClientSingleton.getClassSingleton().setBluetoothSco();
                                    }
                                }
                                MediaSessionBaseHelper.getAudioDevice().setCurrentAudioRouting(newState == BluetoothProfile.STATE_CONNECTED
                                        ? PlaybackDevice.AUDIO_ROUTING.BLUETOOTH
                                        : PlaybackDevice.AUDIO_ROUTING.NORMAL);
                                // The call layout receives 2 for a connected Bluetooth route and 1
                                // for the normal route, matching the routing set just above.
                                ClientSingleton.getClassSingleton().getCallLayout().setCallAudioRoute(newState == BluetoothProfile.STATE_CONNECTED
                                        ? 2
                                        : 1);
                            }
                            cancel();
                            timer.cancel();
                            timer.purge();
                            // Set last, after the Timer is cancelled, so a new Timer is created
                            // only after this one has finished.
                            taskIsDone = true;
                        }
                    };
                    timer.schedule(timerTask, 2000);
                }
                if (isOrderedBroadcast())
                    pendingResult.setResultCode(Activity.RESULT_OK);
                pendingResult.finish();
            }
        }
    }
}
