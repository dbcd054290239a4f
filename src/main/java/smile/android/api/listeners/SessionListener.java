package smile.android.api.listeners;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.List;

import smile.android.api.client.ClientUtils;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/** This class is used to listen to an UC server session events (session updated or removed). */
public class SessionListener implements SessionEventListener {

  String TAG = "SessionListener";

  /**
   * Notifies this listeners of a session modification event. The session info parameter is a
   * reference to the session object used to keep the updated session values.
   *
   * @param event the session event type.
   * @param session the session changed.
   * @see SessionEventListener
   */
  @Override
  public void sessionEvent(int event, SessionInfo session) {
    if (event == 2) {
      return;
    }
    if (event == 3) {
      ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(session.getSessionId());
      if (session.hasAvatar()) {
        File avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(session);
        if (avatar != null && avatar.exists()) {
          Bitmap bitmap = ImageCache.extractThumbnail(avatar);
          if (bitmap != null) {
            ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(session.getSessionId(), bitmap);
            Intent intent =
                new Intent(IntentConstants.SESSIONS_EVENT)
                    .putExtra("event", event)
                    .putExtra("sessionId", session.getSessionId());
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
          }
        }
      }
    } else if (event == 4) {
      Intent intent = new Intent(IntentConstants.SESSIONS_EVENT).putExtra("event", event).putExtra(
          "sessionId", session.getSessionId());
      ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }
  }

  /**
   * When a session is accessed, the loading of its message history starts. This method notifies
   * this listener that the loading has finished, and the list of messages is loaded and ready in
   * this call.
   *
   * @param messages a list with all loaded messages.
   * @param session the session that was accessed and its messages are loaded.
   */
  @Override
  public void messagesLoaded(final List<MessageInfo> messages, SessionInfo session) {
    final Intent messagesLoadedIntent =
        new Intent(IntentConstants.MESSAGES_LOADED)
            .putExtra("sessionId", session.getSessionId());
    ClientSingleton.getApplicationContext().sendBroadcast(messagesLoadedIntent);

    // check new messages if session have new
    if (session.getNewMessagesCount() > 0) {
      NewMessagesControl.getInstance().checkNewMessages();
    }
  }

  @Override
  public void messageReceived(final MessageInfo message, SessionInfo session) {
    if (message.getStatus() == -1
        || (message.getStatus() == 3)
        || (message.getStatus() == 5)
        || (message.getStatus() == 6)
        || (message.getStatus() == 0)) {
      MessageInfoAction.messageReceived(message, session);
    }
  }

  @Override
  public void messageUpdated(MessageInfo message, SessionInfo session) {
    if (((message.getStatus() == 3)
            || (message.getStatus() == 0))
        && (message.getType() == 2)) {
      final FileInfo fileInfo = (FileInfo) message;
      ClientUtils.transferComplete(fileInfo);
    }
    final Intent updatedMessageIntent =
        new Intent(IntentConstants.UPDATED_MESSAGE)
            .putExtra("messageId", message.getId())
            .putExtra("sessionId", session.getSessionId());
    ClientSingleton.getApplicationContext().sendBroadcast(updatedMessageIntent);

    // clear notification for this message
    NotificationsUtils.clearNotification(session, message);
  }

  @Override
  public void messageRemoved(MessageInfo message, SessionInfo session) {
    MessageInfoAction.messageRemoved(message, session);
    // clear notification for this message
    NotificationsUtils.clearNotification(session, message);
  }
}
