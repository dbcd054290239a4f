/*
 * Handles the Bluetooth ACL-connected broadcast when the active line is in state 2. It holds the
 * broadcast with goAsync and schedules a one-shot two-second timer task that rereads the line
 * state and shuts its timer down. It then marks an ordered broadcast as OK and finishes it. Any
 * other action, a missing active line or any other line state only produces the log entry.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class BluetoothACLBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The device extra may be null. It is only concatenated into the log text, where it prints
        // as "null".
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        ClientSingleton.toLog("BluetoothACLReceiver", "BluetoothACLBroadcastReceiver device=" + device + " action " + action);
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))  {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (lineInfo!=null) {
                if (lineInfo.getState() == 2) {
                    final PendingResult pendingResult = goAsync();
                    // One-shot timer that stops itself after 2 s
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            lineInfo.getState();
                            // Cancelling the task, then the Timer, and purging ends the Timer's
                            // background thread after its single run.
                            cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 2000);
                    // A result code only means something to later receivers of an ordered
                    // broadcast, so it is set only in that case.
                    if (isOrderedBroadcast())
                        pendingResult.setResultCode(Activity.RESULT_OK);
                    pendingResult.finish();
                }
            }
        }
    }
}
