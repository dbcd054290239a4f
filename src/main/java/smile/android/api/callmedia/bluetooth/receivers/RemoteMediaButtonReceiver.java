/*
 * Passes headset media-button key events to the client's mediaButtonEventAction while holding the
 * broadcast through goAsync.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import smile.android.api.mainclasses.ClientSingleton;

public class RemoteMediaButtonReceiver extends MediaButtonReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "AUDIOFOCUS RemoteMediaButtonReceiver " + intent.getAction() + " EXTRA_KEY_EVENT=" + event);
        // Intents without a KeyEvent extra are only logged and never reach the client handler.
        if (event != null){
            final PendingResult pendingResult = goAsync();
            // Called synchronously, so the event is handled before the pending result is finished.
            ClientSingleton.getClassSingleton().mediaButtonEventAction(event);
            if (isOrderedBroadcast())
                pendingResult.setResultCode(Activity.RESULT_OK);
            pendingResult.finish();
        }
    }
}
