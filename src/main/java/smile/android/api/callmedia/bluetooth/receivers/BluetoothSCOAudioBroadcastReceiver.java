package smile.android.api.callmedia.bluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Hears the SCO audio link come up or go down (below Android O, registered by
 * BluetoothConnection.connectBluetoothListeners) and has BluetoothSCOWorker redraw the call
 * screen's audio button for the new route.
 */
public class BluetoothSCOAudioBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothSCOAudio";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
        ClientSingleton.toLog(TAG, "SCO audio state=" + state);
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(BluetoothSCOWorker.class));
        }
    }
}
