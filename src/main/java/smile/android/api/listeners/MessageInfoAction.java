/*
 * What follows a message event that is no new message of another user (SessionListener hands on
 * the user's own messages, call records and indications such as typing): the screens hear it by
 * broadcast, call records also update the missed calls count, and a removed message's picture
 * leaves the image cache.
 */
package smile.android.api.listeners;

import android.content.Intent;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class MessageInfoAction {

    public static void messageReceived(MessageInfo message, SessionInfo session) {
        boolean call = message.getType() == 8;
        Intent intent = new Intent(call ? IntentConstants.CALL_MESSAGE_RECEIVED : IntentConstants.MESSAGE_RECEIVED)
                .putExtra("messageId", message.getId())
                .putExtra("sessionId", session.getSessionId())
                .putExtra("type", message.getType())
                .putExtra("status", message.getStatus());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
        if (call) {
            NewMessagesControl.getInstance().checkNewMessages();
        }
    }

    public static void messageRemoved(MessageInfo message, SessionInfo session) {
        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
        Intent intent = new Intent(IntentConstants.REMOVED_MESSAGE)
                .putExtra("messageId", message.getId())
                .putExtra("sessionId", session.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
        NewMessagesControl.getInstance().checkNewMessages();
    }
}
