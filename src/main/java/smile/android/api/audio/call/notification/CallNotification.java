/*
 * The call notifications' channels. Only the quiet channel is here: the app's base (foreground)
 * notification is posted on it without sound or vibration.
 */
package smile.android.api.audio.call.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class CallNotification {

    public static final String CALL_NOTIFICATION_LOW_ID = "smile.android.api.callNotificationLow";

    public static void createLowCallNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = ClientSingleton.getApplicationContext();
        NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_LOW_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
