/*
 * The call notifications' channels and the call notification. The quiet channel carries the app's
 * base (foreground) notification and the ongoing call, without sound or vibration; the high one
 * the ringing call, whose sound is the ringtone the app plays itself.
 */
package smile.android.api.audio.call.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import smile.android.api.R;
import smile.android.api.client.CallConstants;
import smile.android.api.client.RestartActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.LineInfo;

/**
 * Every call notification is posted under CALL_NOTIFICATION_ID, so each show replaces or removes
 * the previous one.
 */
public class CallNotification {

    public static final String CALL_NOTIFICATION_LOW_ID = "smile.android.api.callNotificationLow";

    public static void createLowCallNotificationChannel() {
        // Channels exist only from Android O; below it, the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = ClientSingleton.getApplicationContext();
        NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_LOW_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        // Ongoing-call updates on this channel make no sound and no vibration.
        channel.setSound(null, null);
        channel.enableVibration(false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    public static final String CALL_NOTIFICATION_HIGH_ID = "smile.android.api.callNotificationHigh";
    /**
     * Also the request code of the content intent, so repeated shows update one PendingIntent.
     */
    public static final int CALL_NOTIFICATION_ID = 1879048190;
    /** Answers the ringing line; the other actions are CallConstants' (hang up, mute, speaker). */
    public static final String ACTION_ANSWER = "smile.android.api.call.ANSWER";
    /** The line's hash, in the actions' intents as in the call broadcasts. */
    public static final String EXTRA_LINE = "lineName";

    public static void createHighCallNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context context = ClientSingleton.getApplicationContext();
        NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_HIGH_ID,
                context.getString(R.string.call_incoming), NotificationManager.IMPORTANCE_HIGH);
        // High importance lets the notification pop up while the channel itself stays silent.
        channel.setSound(null, null);
        // The full notification, including its buttons, shows on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Shows the line's call: ringing with answer and decline, dialing, connected with the time
     * since it connected, or on hold; hang up, mute and speaker while it is up. No line, or an
     * idle one, removes the notification.
     */
    public static void show(LineInfo line) {
        Context context = ClientSingleton.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No line counts as state 0, so past the next check line is never null.
        int state = line == null ? 0 : line.getState();
        // States 0, 8 and 18 remove the notification; every other state shows one.
        if (state == 0 || state == 8 || state == 18) {
            manager.cancel(CALL_NOTIFICATION_ID);
            return;
        }
        // Only state 2 counts as ringing and uses the high channel.
        boolean ringing = state == 2;
        if (ringing) {
            createHighCallNotificationChannel();
        } else {
            createLowCallNotificationChannel();
        }
        // setOnlyAlertOnce(!ringing) keeps updates of a non-ringing call quiet, while a ringing
        // one may alert on each update. A tap opens RestartActivity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ringing ? CALL_NOTIFICATION_HIGH_ID : CALL_NOTIFICATION_LOW_ID)
                .setSmallIcon(NotificationsUtils.getLogo())
                .setContentTitle(line.toString())
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(!ringing)
                .setPriority(ringing ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(PendingIntent.getActivity(context, CALL_NOTIFICATION_ID,
                        new Intent(context, RestartActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // For example, state 1 or 15 gives the outgoing text and state 16 the on-hold text. Any
        // other state, such as 3, counts as connected.
        int text;
        if (ringing) {
            text = R.string.call_incoming;
        } else if (state == 1 || state == 15) {
            text = R.string.call_outgoing;
        } else if (state == 4 || state == 16) {
            text = R.string.call_notification_on_hold;
        } else {
            text = R.string.call_connected;
            // The chronometer counts from the connection time only when that time is known
            // (positive); otherwise no time shows.
            if (line.getConnectionStartTimestamp() > 0) {
                builder.setWhen(line.getConnectionStartTimestamp()).setShowWhen(true).setUsesChronometer(true);
            }
        }
        builder.setContentText(context.getString(text));
        if (ringing) {
            builder.addAction(0, context.getString(R.string.call_notification_answer), action(context, ACTION_ANSWER, line));
            // Decline sends the same disconnect action as hang-up; the receiver drops the line
            // either way.
            builder.addAction(0, context.getString(R.string.call_notification_decline), action(context, CallConstants.GOT_DISCONNECT_CALL, line));
        } else {
            builder.addAction(0, context.getString(R.string.call_notification_hangup), action(context, CallConstants.GOT_DISCONNECT_CALL, line));
            // Each label names what a tap will do: unmute while muted, and earpiece while the
            // route is 8 (speaker).
            builder.addAction(0, context.getString(ClientSingleton.getClassSingleton().isMicrophoneMute()
                    ? R.string.call_notification_unmute : R.string.call_notification_mute), action(context, CallConstants.GOT_MUTING_CALL, line));
            builder.addAction(0, context.getString(ClientSingleton.getClassSingleton().getAudioRoute() == 8
                    ? R.string.call_notification_earpiece : R.string.call_notification_speaker), action(context, CallConstants.GOT_SPEAKER_CALL, line));
        }
        // The same id replaces the notification of any earlier line.
        manager.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * The request code is the action string's hash, so each action gets its own PendingIntent.
     * FLAG_UPDATE_CURRENT puts the latest line's hash into it on every show.
     */
    private static PendingIntent action(Context context, String action, LineInfo line) {
        // Explicit class, so the broadcast reaches only CallActionReceiver. The line's hashCode is
        // how the receiver finds it again.
        Intent intent = new Intent(action).setClass(context, CallActionReceiver.class).putExtra(EXTRA_LINE, line.hashCode());
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
