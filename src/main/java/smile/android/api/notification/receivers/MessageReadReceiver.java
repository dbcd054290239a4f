/*
 * The mark-as-read action of a chat's notification: the chat's (intent's "sessionId") new
 * messages are marked read on the server, so their senders see them read, and the notification
 * is cleared.
 */
package smile.android.api.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class MessageReadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String sessionId = intent.getStringExtra("sessionId");
        if (sessionId == null) {
            return;
        }
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
                SessionInfo sessionInfo = connector.getSessionInfo(sessionId);
                if (sessionInfo != null) {
                    connector.sendRead(sessionInfo);
                    NotificationsUtils.clearNotification(sessionInfo);
                }
            } finally {
                pendingResult.finish();
            }
        }, "MessageRead").start();
    }
}
