/*
 * One run of consecutive messages from one sender in a group chat's notification: the sender as
 * a Person (name and avatar) and the messages as a MessagingStyle, which NotificationsUtils merges
 * into the chat's notification.
 */
package smile.android.api.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

public class GroupNotificationData {

    private final List<MessageInfo> messages = new ArrayList<>();
    private String groupId;
    private String channelId;
    private PendingIntent contentIntent;
    private Person person;

    private GroupNotificationData() {
    }

    public static GroupNotificationData getInstance() {
        return new GroupNotificationData();
    }

    public GroupNotificationData setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public GroupNotificationData setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public GroupNotificationData setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public GroupNotificationData addMessage(MessageInfo messageInfo) {
        messages.add(messageInfo);
        return this;
    }

    /** The sender of these messages, named as the contact list has it, with the avatar as icon. */
    public Person getPerson() {
        if (person == null) {
            String senderId = messages.isEmpty() ? null : messages.get(0).getSenderId();
            ContactInfo contact = ClientSingleton.getClassSingleton().getContactByUserId(senderId);
            Bitmap avatar = senderId == null ? null : ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(senderId);
            if (avatar == null) {
                avatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
            }
            Person.Builder builder = new Person.Builder()
                    .setName(contact != null ? contact.toString() : String.valueOf(senderId))
                    .setKey(senderId);
            if (avatar != null) {
                builder.setIcon(IconCompat.createWithBitmap(avatar));
            }
            person = builder.build();
        }
        return person;
    }

    /** The messages as a style, each with its time and this sender. */
    public NotificationCompat.MessagingStyle build() {
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(getPerson()).setGroupConversation(true);
        for (MessageInfo messageInfo : messages) {
            String text = NotificationsUtils.getMessage(messageInfo);
            if (text != null) {
                style.addMessage(new NotificationCompat.MessagingStyle.Message(text, messageInfo.getTime(), getPerson()));
            }
        }
        return style;
    }
}
