/*
 * The reply action of a chat's notification: the text typed into the notification is sent to the
 * chat (whose id is the intent's "sessionId"), the chat's new messages are marked read, and its
 * notification is cleared. The server is reached off the main thread.
 */
package smile.android.api.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

public class MessageReplyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results == null ? null : results.getCharSequence(Constants.ACTION_EXTRAS_REPLY);
        String sessionId = intent.getStringExtra("sessionId");
        if (text == null || text.toString().trim().isEmpty() || sessionId == null) {
            return;
        }
        PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
                SessionInfo sessionInfo = connector.getSessionInfo(sessionId);
                if (sessionInfo != null) {
                    connector.sendRead(sessionInfo);
                    connector.sendMessage(text.toString(), sessionInfo);
                    NotificationsUtils.clearNotification(sessionInfo);
                }
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            } finally {
                pendingResult.finish();
            }
        }, "MessageReply").start();
    }
}
