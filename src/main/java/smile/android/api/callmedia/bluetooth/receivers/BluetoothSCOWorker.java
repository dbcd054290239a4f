/*
 * Runs as a WorkManager job that refreshes the call screen's audio icon. It calls
 * setCallAudioImage only when an activity, an active line and a call layout all exist.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.mainclasses.ClientSingleton;

public class BluetoothSCOWorker extends Worker {
    private static final String TAG = "BluetoothSCOWorker";
    public BluetoothSCOWorker(@NonNull Context context, @NonNull WorkerParameters params) {
       super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (ClientSingleton.getClassSingleton().getActivity()!=null) {
            if (ClientSingleton.getClassSingleton().getActiveLine() != null) {
                CallLayoutNew callLayoutNew = ClientSingleton.getClassSingleton().getCallLayout();
                if (callLayoutNew != null) {
                    callLayoutNew.setCallAudioImage();
                    ClientSingleton.toLog(TAG, " doWork done");
                }
            }
        }
        // Returns success even when nothing was refreshed, so WorkManager never retries this work.
        return Result.success();
    }
}
