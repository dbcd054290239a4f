/*
 * The join action of a meeting invitation's notification: the link in the chat's last message
 * (a type 23 message) is opened, and the notification is cleared.
 */
package smile.android.api.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class JoinMeetingReceiver extends BroadcastReceiver {

    /**
     * Takes "http" or "https" and then characters up to the first whitespace, quote, angle bracket
     * or backslash, so a link inside escaped or marked-up text stops at its delimiter. Only the
     * first match in the content is opened.
     */
    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>\\\\]+");

    @Override
    public void onReceive(Context context, Intent intent) {
        // The session comes from the intent's "sessionId" extra. A missing or unknown id gives no
        // session, and the receiver then does nothing.
        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(intent.getStringExtra("sessionId"));
        MessageInfo invitation = sessionInfo == null ? null : sessionInfo.getLastMessage();
        if (invitation == null || invitation.getContent() == null) {
            return;
        }
        // The notification is cleared before the link is searched for, so it goes away even when
        // the invitation holds no link.
        NotificationsUtils.clearNotification(sessionInfo);
        Matcher link = LINK.matcher(invitation.getContent());
        if (link.find()) {
            // FLAG_ACTIVITY_NEW_TASK is needed because a broadcast receiver's context is not an
            // activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
