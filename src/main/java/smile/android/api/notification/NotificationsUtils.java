/*
 * Builds, posts and removes the app's chat notifications on Android, one per session, using the
 * AndroidX notification library. Callers push a SessionInfo into notifyMessage. An RxJava subject
 * routes it through a debounce transformer onto the client scheduler. notify then drops sessions
 * muted by the "nodisturb" property, and notifySession gathers the messages to show, attaches
 * reply, mark-as-read and join actions, fills a cached MessagingStyle and posts it. Two static
 * maps are shared by every path: the per-session MessagingStyle objects and the set of sessions
 * currently shown, which the clearNotification overloads prune. getMessage turns a MessageInfo
 * into a short preview line, and getBaseNotification supplies a silent notification that opens
 * RestartActivity.
 */
package smile.android.api.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.android.api.R;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.Constants;
import smile.android.api.client.RestartActivity;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.receivers.JoinMeetingReceiver;
import smile.android.api.notification.receivers.MessageReadReceiver;
import smile.android.api.notification.receivers.MessageReplyReceiver;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class NotificationsUtils {

    /**
     * Holder bundling the values of one notification request; every field is public and set once
     * by the constructor.
     */
    static class NotifyData {
        public String sender;
        public String message;
        public String title;
        public SessionInfo sessionInfo;
        public smile.cti.client.ContactInfo contactInfo;
        public boolean isPushStarted;
        public boolean silent;

        public NotifyData(String sender, String message, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
            this.sender = sender;
            this.title = title;
            this.message = message;
            this.sessionInfo = sessionInfo;
            this.contactInfo = contactInfo;
            this.isPushStarted = isPushStarted;
            this.silent = silent;
        }
    }


    /**
     * Channel ID for every chat notification, built from the package name during class
     * initialization, so the application context held by ClientSingleton must already exist when
     * this class is first loaded.
     */
    public static final String STR_ONGOING_NOTIFICATION_ID = ClientSingleton.getApplicationContext().getPackageName() + ".Ringotel Shell.notificationsChannel";
    /**
     * Fixed ID cancelled by clearNotification() and used as the request code of the
     * RestartActivity PendingIntent in getBaseNotification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = -1342177281;
    private static final String TAG = "NotificationsUtils";
    /**
     * Static cache of one MessagingStyle per session ID. Entries are created in
     * getMessagingStyleForSession and are only ever emptied here, never removed, so the same style
     * object is reused for every later notification of a session.
     */
    private final static Map<String, NotificationCompat.MessagingStyle> sessionsNotificationStyle = new HashMap<>();
    /**
     * Notification ID for sendNotificationForConversation, and the request code getContentIntent
     * uses when no session is given.
     */
    public static final int CALL_FOREGROUND_NOTIFICATION_ID = 1879048191;

    private final Map<String, NotificationCompat.CarExtender> sessionsCarExtender = new HashMap<>();
    private static NotificationsUtils singleton;

    /**
     * Sessions whose notification is currently posted, keyed by session ID. notifySession adds an
     * entry only when it actually posts, and the clearNotification overloads remove entries when
     * they cancel.
     */
    private static Map<String, SessionInfo> notifiedSessions = new HashMap<>();
    /**
     * Subject fed by notifyMessage; it is created in the constructor, so it exists only on the
     * instance returned by getInstance.
     */
    private PublishSubject<SessionInfo> notificationObserver;

    protected final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Private so that getInstance is the only way to get an instance; wiring the observer here
     * lets notifyMessage work as soon as the instance exists.
     */
    private NotificationsUtils() {

        initUpdateObserver();

    }


    /**
     * Recreates the chat channel with high importance, public lock-screen visibility, red light,
     * the default notification sound and a double-buzz pattern. notifySession calls this when the
     * channel is missing or its vibration pattern has fewer than two entries.
     */
    public static void createNotificationChannel() {

        Context context = ClientSingleton.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app cannot change a channel's sound or vibration once the channel exists, so the old
        // channel is deleted first and the settings below take effect on the new one.
        manager.deleteNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
        NotificationChannel notificationChannel = new NotificationChannel(STR_ONGOING_NOTIFICATION_ID, context.getResources().getString(R.string.notify_message), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // Uses the default notification ringtone, with notification usage and speech content type
        // so the system routes and ducks it as a notification sound.
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        // Pattern values alternate off and on durations in milliseconds: start at once, buzz 200,
        // pause 200, buzz 200.
        notificationChannel.setVibrationPattern(new long[]{0, 200, 200, 200});
        notificationChannel.enableVibration(true);
        manager.createNotificationChannel(notificationChannel);

        ClientSingleton.toLog(TAG, "createNotificationChannel notificationChannel created");

    }

    /**
     * Lazily creates the single instance. It is synchronized so that two threads calling at once
     * cannot build two instances, each with its own subject and subscription.
     */
    public static synchronized NotificationsUtils getInstance() {

        if (singleton == null) {
            singleton = new NotificationsUtils();
        }
        return singleton;

    }

    /**
     * Cancels the base notification and every session notification whose session ClientSingleton
     * still knows. It empties each cached style's message list without removing the style from the
     * map, then forgets all notified sessions. Any exception is printed and swallowed, so a
     * failure partway stops the loop and leaves notifiedSessions as it was.
     */
    public void clearNotification() {

        try {
            NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            sessionsNotificationStyle.forEach((sessionId, messagingStyle) -> {
                // A session that ClientSingleton no longer knows is not cancelled, but its cached
                // style is still emptied.
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
                if (sessionInfo != null) {
                    // The ID is the session's creation time cast to int, which keeps only its low
                    // 32 bits. notifySession posts with the same cast, so the two always agree for
                    // a given session.
                    notificationManager.cancel((int)sessionInfo.getCreated());
                }
                messagingStyle.getMessages().clear();
            });
            notifiedSessions.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Cancels one session's notification, drops it from the notified set and empties its cached
     * message list. A null session is ignored, and exceptions are printed and swallowed.
     */
    public static void clearNotification(SessionInfo sessionInfo) {

        if (sessionInfo == null) {
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel((int)sessionInfo.getCreated());
            notifiedSessions.remove(sessionInfo.getSessionId());
            Log.d(TAG, "clearNotification " + sessionInfo + " created: "+ (int) sessionInfo.getCreated() + " notifiedSessions=" + notifiedSessions.size());
            NotificationCompat.MessagingStyle messagingStyle = sessionsNotificationStyle.get(sessionInfo.getSessionId());
            Log.d(TAG, "clearNotification messagingStyle " + messagingStyle);
            if (messagingStyle != null) {
                messagingStyle.getMessages().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Removes one message from a shown session notification, matching by timestamp, and cancels
     * the notification once no messages remain. Nothing happens unless the session is currently
     * recorded as notified. sessionInfo must not be null, because it is read before any check.
     */
    public static void clearNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {

        if (notifiedSessions.isEmpty() || sessionInfo.getSessionId() == null || !notifiedSessions.containsKey(sessionInfo.getSessionId())) {
            return;
        }
        NotificationCompat.MessagingStyle messagingStyle = sessionsNotificationStyle.get(sessionInfo.getSessionId());
        Log.d(TAG, "clearNotification messagingStyle " + messagingStyle);
        // A session marked as notified but without a cached style is left as it is.
        if (messagingStyle != null) {
            List<NotificationCompat.MessagingStyle.Message> list = messagingStyle.getMessages();
            // Walks backwards so that removing an item never shifts an index still to be visited.
            // Every message with an equal timestamp is removed: with timestamps [100, 200, 200]
            // and a message time of 200, indices 2 and 1 go, leaving [100], so the notification
            // stays.
            for (int currentIndex = (list.size() - 1); currentIndex >=0; currentIndex --) {
                if (list.get(currentIndex).getTimestamp() == messageInfo.getTime()) {
                    list.remove(currentIndex);
                }
            }
            // Only an empty style cancels the notification; a style that still holds messages is
            // not reposted here.
            if (list.isEmpty()) {
                NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel((int)sessionInfo.getCreated());
                notifiedSessions.remove(sessionInfo.getSessionId());
            }
        }

    }


    /**
     * Entry point for callers. It only hands the session to the subject, so notify runs later
     * through the pipeline set up in initUpdateObserver.
     */
    public void notifyMessage(SessionInfo info) {
        notificationObserver.onNext(info);
    }

    /**
     * Synchronized on the instance, so the notifications of two sessions are never built at the
     * same time. Returns without posting for a null session, a missing or empty session ID, or a
     * true "nodisturb" property; a missing property counts as false.
     */
    private synchronized void notify(SessionInfo sessionInfo) {

        ClientSingleton.toLog(TAG, " notifyMessage = " + sessionInfo);

        if (sessionInfo == null || (sessionInfo.getSessionId() == null) || sessionInfo.getSessionId().isEmpty())
            return;

        boolean noDisturb = false;

        if (sessionInfo.getProperty("nodisturb") != null) {
            noDisturb = ((boolean) sessionInfo.getProperty("nodisturb"));
        }

        ClientSingleton.toLog(TAG, sessionInfo + " notifyMessage noDisturb = " + noDisturb + " created=" + sessionInfo.getCreated());

        if (noDisturb) return;

        Log.e(getClass().getSimpleName(), "NOTIFY sessionInfoList=" + notifiedSessions.size());
        notifySession(sessionInfo);
    }

    /**
     * Builds and posts the notification for one session. Order matters: the channel is checked
     * first, then the message list and actions are chosen, then the cached style is emptied and
     * refilled. If refilling leaves the style empty, the method returns without posting or
     * recording the session.
     */
    private void notifySession(SessionInfo sessionInfo) {
        NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext());

        Bitmap bitmap = getSessionAvatar(sessionInfo);

        // The avatar is shown only when ClientSingleton reports that the device is neither locked,
        // secured nor in the background.
        if (bitmap != null && !ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground()) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        notificationBuilder.setSmallIcon(getLogo())
                .setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.tabTextColor))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        PendingIntent pendingIntent = getContentIntent(sessionInfo);

        // On ChromeOS the builder's sound is cleared; playNotificationWithMediaPlayer plays the
        // sound instead, just before posting.
        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            notificationBuilder.setSound(null);
        }

        // On Android O and later the channel controls sound and vibration, so the channel is
        // checked and repaired here. Older versions set priority and defaults directly on the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);

            if (notificationChannel == null) {
                createNotificationChannel();
            } else {
                // A channel whose vibration pattern is null or has fewer than two entries is
                // recreated with the full pattern.
                if (notificationChannel.getVibrationPattern() == null || (notificationChannel.getVibrationPattern().length < 2)) {
                   createNotificationChannel();
                }
            }


            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }

            notificationBuilder.setChannelId(STR_ONGOING_NOTIFICATION_ID);

            // notificationChannel still refers to the channel read before any recreation. When its
            // pattern is present but shorter than two entries, singleVibro buzzes the device once
            // by hand.
            if (notificationChannel != null) {
                if (notificationChannel.getVibrationPattern() != null && notificationChannel.getVibrationPattern().length < 2) {
                    Context context = ClientSingleton.getApplicationContext();
                    singleVibro(context);
                }
            }
        } else {
            // Before O, maximum priority plus the default sound and vibration make the
            // notification alert without a channel.
            notificationBuilder.setCategory(Notification.CATEGORY_CALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            if (pendingIntent != null) {
                notificationBuilder.setContentIntent(pendingIntent);
            }
        }

        List<MessageInfo> sessionInfoMessages = new ArrayList<>();

        // a missed call notification gets no reply / mark-as-read actions
        boolean canRead = true;
        MessageInfo lastMessage = sessionInfo.getLastMessage();
        // When the last message has type 8, only that message is shown, and only when its status
        // is 12 or its content holds a zero duration. Otherwise the list stays empty and nothing
        // gets posted.
        if (lastMessage != null && lastMessage.getType() == 8) {
            if (lastMessage.getStatus() == 12 || lastMessage.getContent().contains("\"duration\":0")) {
                sessionInfoMessages = Collections.singletonList(sessionInfo.getLastMessage());
                canRead = false;
            }
        } else {
            // Holds the lock of the session's message list while streaming it, so other code
            // synchronizing on that list cannot change it mid-read. Only status 1 messages are
            // kept, ordered oldest first by time.
            synchronized (sessionInfo.getMessages()) {
                sessionInfoMessages = sessionInfo.getMessages().stream()
                        .filter(messageInfo -> messageInfo.getStatus() == 1)
                        .peek(messageInfo -> Log.d(getClass().getSimpleName(), "notify messageInfo=" + messageInfo.getContent() + " type=" + messageInfo.getType()))
                        .sorted((messageInfo1, messageInfo2) -> Long.compare(messageInfo1.getTime(), messageInfo2.getTime()))
                        .collect(Collectors.toList());
            }
        }

        // Reply is offered only when the client connector can chat. Mark-as-read is always added,
        // but as an invisible action while Android Auto is connected, which keeps it off the phone
        // shade while the car can still use it.
        if (canRead) {
            if (ClientSingleton.getClassSingleton().getClientConnector().canChat()) {
                notificationBuilder.addAction(getActionReplyByRemoteInput(getRemoteInput(), getReplyPendingIntent(sessionInfo)));
            }
            if (AutoConnectionDetector.isAndroidAutoConnected) {
                notificationBuilder.addInvisibleAction(getReadActionIntent(getReadPendingIntent(sessionInfo)));
            } else {
                notificationBuilder.addAction(getReadActionIntent(getReadPendingIntent(sessionInfo)));
            }
        }

        AtomicReference<NotificationCompat.MessagingStyle> atomicMessagingStyle = getMessagingStyleForSession(sessionInfo);

        // Auto-cancel is turned off when the "showm1toolbar" property is true. An exception while
        // reading the property is ignored and leaves auto-cancel on.
        notificationBuilder.setAutoCancel(true);

        try {
            if (ClientSingleton.getClassSingleton().getBooleanProperty("showm1toolbar")) {
                notificationBuilder.setAutoCancel(false);
            }
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
       } catch (Exception ignore) {}

        // A join action is added only when the last message has type 23.
        if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
            notificationBuilder.addAction(getActionJoinMeetingRemoteInput(sessionInfo));
        }

        // The builder applies the style when build() runs, so clearing and refilling this same
        // object below still shows in the posted notification. Clearing first drops messages from
        // any earlier post, so each post lists only the current sessionInfoMessages.
        notificationBuilder.setStyle(atomicMessagingStyle.get());

        atomicMessagingStyle.get().getMessages().clear();

        // The per-sender group path needs Android O or later. Older group sessions go through
        // directNotify, where addMessageFromMessageInfo puts the sender's contact in front of each
        // line.
        if (sessionInfo.isGroup() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            groupNotify(sessionInfo, notificationBuilder, atomicMessagingStyle, sessionInfoMessages);
        } else {
            directNotify(sessionInfo, notificationBuilder, atomicMessagingStyle, sessionInfoMessages);
        }

        // An empty style means no message qualified, so nothing is posted and the session is not
        // marked as notified.
        if (atomicMessagingStyle.get().getMessages().isEmpty()) return;

        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            ClientSingleton.getClassSingleton().playNotificationWithMediaPlayer();
        }

        areNotificationsEnabled();

        // Recorded before posting so that clearNotification(SessionInfo, MessageInfo) will act on
        // this session.
        notifiedSessions.put(sessionInfo.getSessionId(), sessionInfo);

        // Uses the same ID as the previous post for this session, so the system replaces the
        // earlier notification instead of adding another.
        notificationManager.notify((int)sessionInfo.getCreated(), notificationBuilder.build());
    }

    /**
     * Splits the messages into runs of consecutive messages from the same sender, builds each run
     * through GroupNotificationData and copies the resulting messages into the session's style.
     * Senders A, A, B, A give three runs, [A, A], [B] and [A]: a sender who comes back later
     * starts a new run.
     */
    private synchronized void groupNotify(SessionInfo sessionInfo, NotificationCompat.Builder notificationBuilder, AtomicReference<NotificationCompat.MessagingStyle> atomicMessagingStyle, List<MessageInfo> messageInfos) {

        List<GroupNotificationData> messageInfoList = new ArrayList<>();
        String currentAuthorId = "";
        String sessionId = sessionInfo.getSessionId();
        for (MessageInfo messageInfo : messageInfos) {

            // The isEmpty test makes the first message always start a run, even if its sender ID
            // equals the initial empty string.
            if (!messageInfoList.isEmpty() && currentAuthorId.equals(messageInfo.getSenderId())) {
                messageInfoList.get(messageInfoList.size() - 1).addMessage(messageInfo);
                continue;
            }
            messageInfoList.add(GroupNotificationData.getInstance()
                    .setGroupId(sessionId)
                    .setChannelId(STR_ONGOING_NOTIFICATION_ID)
                    .setContentIntent(getContentIntent(sessionInfo))
                    .addMessage(messageInfo));
            currentAuthorId = messageInfo.getSenderId();

        }

        // The title is the session's toString text, set once for the whole conversation.
        notificationBuilder.setContentTitle(sessionInfo.toString());

        for (GroupNotificationData groupNotificationData : messageInfoList) {
            NotificationCompat.MessagingStyle messagingStyle = groupNotificationData.build();
            // Each run's Person is registered on the builder, and every message from the run's
            // style is appended, in order, to the shared session style.
            notificationBuilder.addPerson(groupNotificationData.getPerson());
            for (NotificationCompat.MessagingStyle.Message message : messagingStyle.getMessages()) {

                atomicMessagingStyle.get().addMessage(message);
            }
        }
    }

    /**
     * All messages are attributed to the style's own user Person, which
     * getMessagingStyleForSession built from the session name and avatar.
     */
    private synchronized void directNotify(SessionInfo sessionInfo, NotificationCompat.Builder notificationBuilder, AtomicReference<NotificationCompat.MessagingStyle> atomicMessagingStyle, List<MessageInfo> messageInfos) {
        Person person = atomicMessagingStyle.get().getUser();
        messageInfos.forEach(countMessage -> addMessageFromMessageInfo(sessionInfo, atomicMessagingStyle, person, countMessage));
    }

    /**
     * Chooses the preview text. Type 23 gets the join meeting string, status 12 or a zero duration
     * gets line_message3, and anything else goes through getMessage. A null text adds nothing.
     */
    private void addMessageFromMessageInfo(SessionInfo sessionInfo, AtomicReference<NotificationCompat.MessagingStyle> atomicMessagingStyle, Person person, MessageInfo countMessage) {
        String messageNotification;
        if (countMessage.getType() == 23) {
            messageNotification = ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting);
        } else if (countMessage.getStatus() == 12 || countMessage.getContent().contains("\"duration\":0")) {
            messageNotification = ClientSingleton.getApplicationContext().getString(R.string.line_message3);
        } else {
            messageNotification = getMessage(countMessage);

            // Before Android O a group conversation goes through this path, so the sender's
            // contact is put in front, as in "Name: text". If the contact lookup fails, the error
            // is printed and the text stays unprefixed.
            if (sessionInfo.isGroup() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ContactInfo contactInfo = null;
                try {
                    contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(countMessage.getSenderId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (contactInfo != null) {
                    messageNotification = contactInfo + ": " + messageNotification;
                }
            }
        }

        if (messageNotification != null) {
            // The message timestamp is the MessageInfo time, which is the value
            // clearNotification(SessionInfo, MessageInfo) compares when it removes a single
            // message.
            NotificationCompat.MessagingStyle.Message message1 = new NotificationCompat.MessagingStyle.Message(messageNotification, countMessage.getTime(), person);
            atomicMessagingStyle.get().addMessage(message1);
        }
    }

    /**
     * Returns the cached style for the session, or builds and caches a new one. The
     * AtomicReference only carries the style to callers; the style object itself is shared through
     * the static map. Because the cache is kept, later changes to the session's name or avatar do
     * not reach an existing style.
     */
    private AtomicReference<NotificationCompat.MessagingStyle> getMessagingStyleForSession(SessionInfo sessionInfo) {
        NotificationCompat.MessagingStyle messagingStyle;
        AtomicReference<NotificationCompat.MessagingStyle> atomicMessagingStyle = new AtomicReference<>();
        if (sessionsNotificationStyle.containsKey(sessionInfo.getSessionId())) {
            atomicMessagingStyle.set(sessionsNotificationStyle.get(sessionInfo.getSessionId()));
        } else {
            String name = sessionInfo.toString();
            // Name fallback: the session's own text, then its first party, then the literal
            // "Contact".
            if (name == null || name.isEmpty()) {
                if (sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty()) {
                    name = sessionInfo.getParties().get(0).toString();
                } else {
                    name = "Contact";
                }
            }
            IconCompat personIcon = IconCompat.createWithBitmap(getSessionAvatar(sessionInfo));
            Person person = new Person.Builder()
                    .setName(name)
                    .setIcon(personIcon)
                    .setKey(sessionInfo.getSessionId())
                    .build();
            messagingStyle = new NotificationCompat.MessagingStyle(person)
                    .setGroupConversation(sessionInfo.isGroup());
            // The conversation title is set for groups. One-to-one sessions get it only if Android
            // Auto was connected when the style was first built.
            if (sessionInfo.isGroup() || AutoConnectionDetector.isAndroidAutoConnected) {
                messagingStyle.setConversationTitle(name);
            }
            // Cached before returning, so later posts for this session reuse and refill the same
            // style.
            sessionsNotificationStyle.put(sessionInfo.getSessionId(), messagingStyle);
            atomicMessagingStyle.set(messagingStyle);
        }
        return atomicMessagingStyle;
    }


    public Bitmap getSessionAvatar(SessionInfo sessionInfo) {
        return getSessionAvatar(sessionInfo, false);
    }

    /**
     * Looks up an avatar in three steps: the image cache by session ID; then, for a one-to-one
     * session, the cache by the first party's user ID; then a default image for a group, a call or
     * a user. A null session gets the default user image at once.
     */
    public Bitmap getSessionAvatar(SessionInfo sessionInfo, boolean isCall) {

        if (sessionInfo == null) {
            return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        }

        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());

        if (bitmap == null) {
            if (!sessionInfo.isGroup()) {
                // Assumes that a non-group session has at least one party.
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                String userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(userId);
            }
        }

        if (bitmap == null) {
            if (sessionInfo.isGroup()) {
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            } else {
                if (isCall) {
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultCallUserImage();
                } else {
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
                }
            }
        }

        return bitmap;
    }


    /**
     * Turns a message into one preview line. The type-specific branch is chosen first, then a
     * positive lifetime replaces whatever was chosen with notify_message6, and finally text that
     * looks like JSON is unpacked. Returns null only when the chosen text is null.
     */
    public static String getMessage(MessageInfo messageInfo) {

        String res = messageInfo.getContent();

        Context context = ClientSingleton.getApplicationContext();

        // Emails show the subject, or the body text when the subject is null or empty.
        if (messageInfo instanceof EmailInfo) {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            if (emailInfo.getSubject() == null || emailInfo.getSubject().length() == 0) {
                res = emailInfo.getText();
            } else {
                res = emailInfo.getSubject();
            }
        }
        else if (messageInfo.getType() == 2) {
            // Type 2 messages are cast to FileInfo. Sounds and names containing "-rec1" or
            // "-rec-1" get notify_message1, images get notify_message3 and other files get
            // notify_message2.
            if (((FileInfo) messageInfo).isSound() || res.contains("-rec1") || res.contains("-rec-1")) {
                res = context.getResources().getString(R.string.notify_message1);
            }
            else if (FileUtils.isImage(messageInfo.getContent()) != null) {
                res = context.getResources().getString(R.string.notify_message3);
            } else {
                res = context.getResources().getString(R.string.notify_message2);
            }
        }
        else if (messageInfo.getType() == 10) {
            // Drops everything from the first "<", so content "Support <100>" becomes "Support". A
            // label string and ": " are then put in front.
            String fullName = res;
            if (fullName.contains("<")) {
                fullName = fullName.substring(0, fullName.indexOf("<")).trim();
            }
            if (messageInfo.getStatus() == 9) {
                fullName = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2 ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": " + fullName;
            } else {
                fullName = ClientSingleton.getApplicationContext().getString(messageInfo.getStatus() == 1 || messageInfo.getStatus() == 2 ? R.string.chat_contact_info : R.string.chat_contact_info_) + ": " + fullName;
            }
            res = fullName;
        }
        else if (messageInfo.getType() == 11 ||
                res.startsWith(ClientSingleton.LOCATION_PREFIX)) {
            res = context.getResources().getString(R.string.notify_message4);
        }
        else if (messageInfo.getType() != 20) {
            // Outside type 20, content holding both [" and "] is replaced by notify_message5.
            if (res.contains("[\"") && res.contains("\"]")) {
                res = context.getResources().getString(R.string.notify_message5);
            }
        }

        // A positive lifetime overrides every branch above, so the content itself is never shown
        // for such messages.
        if (messageInfo.getLifetime() > 0) {
            res = context.getResources().getString(R.string.notify_message6);
        }

        if (res == null) return null;
        // JSON unpacking. A caller of Conference becomes "Conference". A "phone" field, as in
        // {"phone":"100"}, becomes "100 : " followed by the callback_mess string. A parse failure
        // is printed and leaves the text unchanged.
        if (res.contains("\"caller\":\"Conference\"")) {
            res = "Conference";
        } else if (res.contains("\"phone\":")) {
            try {
                JSONObject redialResponse = new JSONObject(res);
                if (redialResponse.has("phone")) {
                    res = redialResponse.get("phone").toString() + " : " + ClientSingleton.getApplicationContext().getString(R.string.callback_mess);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (res.contains("\"subject\":") ||
                res.contains("\"number\"") ||
                res.contains("\"post\"")) { //mms or sms
            // SMS and MMS shapes: {"number":"1","text":"hi"} gives "sms: hi". Without number or
            // from, subject wins over text. If parsing fails but the raw text mentions "text",
            // JsonMessageParser extracts the text and adds the "sms: " prefix.
            try {
                JSONObject msgResponse = new JSONObject(res);
                if (msgResponse.has("number") || msgResponse.has("from")) {
                    if (msgResponse.has("text")) {
                        res = "sms: " + msgResponse.getString("text");
                    } else if (msgResponse.has("content")) {
                        res = "mms: " + ClientSingleton.getApplicationContext().getString(R.string.notify_message3);
                    }
                } else if (msgResponse.has("subject")) {
                    res = msgResponse.get("subject").toString();
                } else if (msgResponse.has("text")) {
                    res = msgResponse.get("text").toString();
                } else if (msgResponse.has("post") && msgResponse.has("subject")) {
                    res = msgResponse.getString("subject");
                }

                // A "name" field is put in front last, after the text was chosen, so adding
                // "name":"N" to the example above gives "N : sms: hi".
                if (msgResponse.has("name")) {
                    res = msgResponse.get("name").toString() + " : " + res;
                }

            } catch (JSONException e) {
                e.printStackTrace();

                if (res.contains("\"text\"")) {
                    res = "sms: " + JsonMessageParser.getJsonText(res);
                }
            }
        }

        return res;

    }

    /**
     * Builds the launch intent for the app's own package, carrying the session ID in the
     * "sessionId" extra; a null session or an empty ID sends "openAndroidAutoProperty" instead.
     * Returns null when the package manager has no launch intent, and callers then skip
     * setContentIntent.
     */
    private PendingIntent getContentIntent(SessionInfo sessionInfo) {
        Intent intent;
        intent = ClientSingleton.getClassSingleton().getPackageManager().getLaunchIntentForPackage(ClientSingleton.getApplicationContext().getPackageName());
        if (intent == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (sessionInfo != null && sessionInfo.getSessionId() != null && sessionInfo.getSessionId().length() > 0) {
            intent.putExtra("sessionId", sessionInfo.getSessionId());
        } else {
            intent.putExtra("sessionId", "openAndroidAutoProperty");
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // FLAG_ONE_SHOT lets it fire once. Android 12 and later require an explicit mutability
        // flag, hence FLAG_MUTABLE there.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The request code is the session's created time cast to int, the same value as its
        // notification ID. PendingIntent matching ignores extras, so this code is what keeps each
        // session's intent separate.
        return PendingIntent
                .getActivity(ClientSingleton.getApplicationContext(),
                        sessionInfo != null ? (int) sessionInfo.getCreated() : CALL_FOREGROUND_NOTIFICATION_ID,
                        intent,
                        flags);
    }

    /**
     * The receiver reads the session from the "sessionId" extra. FLAG_INCLUDE_STOPPED_PACKAGES
     * lets the broadcast reach the app even while it is in the stopped state.
     */
    private Intent getMessageReplyIntent(SessionInfo sessionInfo) {
        return new Intent(ClientSingleton.getApplicationContext(), MessageReplyReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.Reply")
                .putExtra("sessionId", sessionInfo.getSessionId());
    }

    private PendingIntent getReplyPendingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // The reply, read and join PendingIntents share the session's hashCode as request code,
        // but they target different receivers and actions, so the system keeps them apart.
        return PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), sessionInfo.hashCode(), getMessageReplyIntent(sessionInfo), flags);
    }

    /**
     * The typed reply comes back under the Constants.ACTION_EXTRAS_REPLY key of the RemoteInput
     * results.
     */
    private RemoteInput getRemoteInput() {
        return new RemoteInput.Builder(Constants.ACTION_EXTRAS_REPLY)
                .setLabel(ClientSingleton.getApplicationContext().getString(R.string.message_reply))
                .build();
    }

    private NotificationCompat.Action getReplyActionIntent(RemoteInput mRemoteInput, SessionInfo sessionInfo) {
        return new NotificationCompat.Action.Builder(getLogo(), ClientSingleton.getApplicationContext().getString(R.string.message_reply), getReplyPendingIntent(sessionInfo))
                .addRemoteInput(mRemoteInput)
                .build();
    }

    /**
     * Marked with the reply semantic action and no UI, so Android Auto and other surfaces treat it
     * as an inline reply that does not open the app.
     */
    private NotificationCompat.Action getActionReplyByRemoteInput(RemoteInput mRemoteInput, PendingIntent replyPendingIntent) {
        NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(getLogo(), ClientSingleton.getApplicationContext().getString(R.string.message_reply), replyPendingIntent).addRemoteInput(mRemoteInput);
        replyActionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY);
        replyActionBuilder.setShowsUserInterface(false);
        return replyActionBuilder.build();
    }


    private Intent getMessageReadIntent(SessionInfo sessionInfo) {
        return new Intent(ClientSingleton.getApplicationContext(), MessageReadReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.markAsRead")
                .putExtra("sessionId", sessionInfo.getSessionId());
    }

    private PendingIntent getJoinMeetingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        Intent intent = new Intent(ClientSingleton.getApplicationContext(), JoinMeetingReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.joinMeeting")
                .putExtra("sessionId", sessionInfo.getSessionId());
        return PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), sessionInfo.hashCode(), intent, flags);
    }

    /**
     * A plain action with no remote input that broadcasts to JoinMeetingReceiver.
     */
    private NotificationCompat.Action getActionJoinMeetingRemoteInput(SessionInfo sessionInfo) {
        PendingIntent joinMeetingPendingIntent = getJoinMeetingIntent(sessionInfo);
        NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(getLogo(), ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting), joinMeetingPendingIntent);
        return replyActionBuilder.build();
    }

    private PendingIntent getReadPendingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), sessionInfo.hashCode(), getMessageReadIntent(sessionInfo), flags);
    }

    /**
     * A mark-as-read semantic action that shows no UI, which is what conversation notifications on
     * Android Auto expect.
     */
    private NotificationCompat.Action getReadActionIntent(PendingIntent markAsReadPendingIntent) {
        NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(getLogo(), ClientSingleton.getApplicationContext().getString(R.string.message_mark_as_read), markAsReadPendingIntent);
        replyActionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ);
        replyActionBuilder.setShowsUserInterface(false);
        return replyActionBuilder.build();
    }


    /**
     * Posts a single-message notification with a CarExtender unread conversation under
     * CALL_FOREGROUND_NOTIFICATION_ID, so each call replaces the previous one. Its content intent
     * is built for a null session, which gives the "openAndroidAutoProperty" extra.
     */
    public void sendNotificationForConversation(String message) {

        getRemoteInput();
        NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder =
                new NotificationCompat.CarExtender.UnreadConversation.Builder(ClientSingleton.APPLICATION_NAME)
                .setLatestTimestamp(System.currentTimeMillis())
                .addMessage(message);

        PendingIntent pendingIntent = getContentIntent(null);

        androidx.core.app.NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ClientSingleton.getApplicationContext(), STR_ONGOING_NOTIFICATION_ID)
                        .setAutoCancel(true)
                        .setSmallIcon(getLogo())
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(ClientSingleton.APPLICATION_NAME)
                        .extend(new NotificationCompat.CarExtender()
                                .setUnreadConversation(unreadConvBuilder.build())
                                .setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.colorAccent)));

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(CALL_FOREGROUND_NOTIFICATION_ID, builder.build());

        Log.d(TAG, "Conversation message");
    }

    /**
     * Strips sound, vibration and the insistent flag from an already built notification; defaults
     * of 0 stop the system from adding its own sound or vibration.
     */
    public void removeSoundAndVibration(Notification notification) {
        notification.sound = null;
        notification.vibrate = null;
        notification.flags &= ~Notification.FLAG_INSISTENT;
        notification.defaults = 0;
    }

    /**
     * Picks the small icon by checking the package name against a fixed list of substrings, in
     * order. The first match wins, and notification_logo is the default, so a new entry placed
     * before a shorter substring it contains would take precedence over it.
     */
    public static int getLogo() {
        int logo = R.drawable.notification_logo;

        if (ClientSingleton.getApplicationContext().getPackageName().contains("buzznetworks")) {
            logo = R.drawable.buzznetworks_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("netexpress")) {
            logo = R.drawable.netexpress_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("avsadvancedvoip")) {
            logo = R.drawable.avs_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("penguin")) {
            logo = R.drawable.penguin_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("auravox")) {
            logo = R.drawable.auravox_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("milink")) {
            logo = R.drawable.milink_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("smtechsolutions")) {
            logo = R.drawable.smtech_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("telonium")) {
            logo = R.drawable.telonium_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("nemerald")) {
            logo = R.drawable.nemerald_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("qubic")) {
            logo = R.drawable.qubic_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("invoco")) {
            logo = R.drawable.invoco_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("numberone")) {
            logo = R.drawable.no1_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("audian")) {
            logo = R.drawable.audian_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("sccomms")) {
            logo = R.drawable.sccomms_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("sipharmony")) {
            logo = R.drawable.sipharmony_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("fiberdial")) {
            logo = R.drawable.fiberdial_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("bridge")) {
            logo = R.drawable.bridge_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("cuetel")) {
            logo = R.drawable.cuetel_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("logixx")) {
            logo = R.drawable.logixx_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("sidekick")) {
            logo = R.drawable.sidekick_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("giant")) {
            logo = R.drawable.giant_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("broadband")) {
            logo = R.drawable.broadband_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("boldmedia")) {
            logo = R.drawable.boldmedia_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("okgconnect")) {
            logo = R.drawable.okg_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("cloudmor")) {
            logo = R.drawable.cloudmor_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("compliantcommunicator")) {
            logo = R.drawable.compliant_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("flagmango")) {
            logo = R.drawable.flagman_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("realict")) {
            logo = R.drawable.realict_android_notification_logo;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("dataphone")) {
            logo = R.drawable.dataphone_android_notification;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("abbax")) {
            logo = R.drawable.abbax_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("transparent")) {
            logo = R.drawable.transparent_android_notification_logo;
        }  else if (ClientSingleton.getApplicationContext().getPackageName().contains("clevertel")) {
            logo = R.drawable.clever_tel_notification_icon;
        }  else if (ClientSingleton.getApplicationContext().getPackageName().contains("vonexta.")) {
            logo = R.drawable.vonexta_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("verge")) {
            logo = R.drawable.verge_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("dfyoung")) {
            logo = R.drawable.dfyoung_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("unifiedapp")) {
            logo = R.drawable.unifiedapp_login_background;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("vonex.")) {
            logo = R.drawable.vonex_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("hypercloud.im.")) {
            logo = R.drawable.hypercloud_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("ucom.")) {
            logo = R.drawable.ucom_notification_icon;
        } else if (ClientSingleton.getApplicationContext().getPackageName().contains("smartpbx.")) {
            logo = R.drawable.smartpbx_android_notification_logo;
        }
        return logo;

    }


    /**
     * Buzzes once unless the ringer is silent. On Android O and later it does so only when the
     * chat channel exists and is set to vibrate; before O it always does. notifySession uses it
     * when the channel's own pattern is too short to vibrate.
     */
    private void singleVibro(Context context) {
        AudioManager manager = (AudioManager)ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        ClientSingleton.toLog(TAG, "singleVibro audioManager.getRingerMode()=" + manager.getRingerMode());
        if (manager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        NotificationManager manager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager1.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
            if (channel != null) {
                boolean shouldVibrate = channel.shouldVibrate();
                ClientSingleton.toLog(TAG, "singleVibro shouldVibrate=" + shouldVibrate);
                if (shouldVibrate) {
                    ClientSingleton.getClassSingleton().singleVibro();
                }
            }
        } else {
            ClientSingleton.getClassSingleton().singleVibro();
        }
    }


    /**
     * Builds a silent notification with the app name and the notify text; tapping it opens
     * RestartActivity. On O and later it uses the low-importance call channel from
     * CallNotification, creating that channel first when missing. Earlier versions get service
     * category, low priority and private visibility instead.
     */
    public Notification getBaseNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ClientSingleton.getApplicationContext());
        builder.setSmallIcon(getLogo())
                .setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.tabTextColor))
                .setContentTitle(ClientSingleton.getClassSingleton().getResources().getString(R.string.app_name))
                .setContentText(ClientSingleton.getClassSingleton().getResources().getString(R.string.notify));
        // A failure to load the large icon is logged, and the notification is built without it.
        try {
            builder.setLargeIcon(ClientSingleton.getClassSingleton().getImageCache().getImage(getLogo()));
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }

        Intent intent = new Intent(ClientSingleton.getApplicationContext(), RestartActivity.class);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(ClientSingleton.getApplicationContext(),
                FOREGROUND_NOTIFICATION_ID,
                intent, flags);

        builder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(0x0);
        // Visibility is public unless "popupwindows" is true; before O the branch below sets
        // private visibility in any case.
        if (!ClientSingleton.getClassSingleton().getBooleanProperty("popupwindows")) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            builder.setContentIntent(pendingIntent);
            if (manager.getNotificationChannel(CallNotification.CALL_NOTIFICATION_LOW_ID) == null) {
                CallNotification.createLowCallNotificationChannel();
            }
            builder.setChannelId(CallNotification.CALL_NOTIFICATION_LOW_ID);
        } else {
            builder.setAutoCancel(true);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // A single zero-length entry means no vibration.
            builder.setVibrate(new long[]{0L});
        }
        // Clears any sound or vibration that remains on the built object, whatever the builder and
        // its defaults left there.
        Notification notification = builder.build();
        removeSoundAndVibration(notification);
        return notification;
    }

    /**
     * Reports false when notifications are off for the app or, on O and later, when any of its
     * channels has importance NONE. Each channel is logged along the way.
     */
    private boolean areNotificationsEnabled() {

        Context context = ClientSingleton.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            ClientSingleton.toLog(TAG, "manager.areNotificationsEnabled()=" + manager.areNotificationsEnabled());

            if (!manager.areNotificationsEnabled()) {
                return false;
            }
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                ClientSingleton.toLog(TAG, "areNotificationsEnabled channels=" + channel.getName() + " channel.getImportance()=" + channel.getImportance());
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        } else {
            boolean result = NotificationManagerCompat.from(context).areNotificationsEnabled();
            ClientSingleton.toLog(TAG, "areNotificationsEnabled=" + result);
            return result;
        }

    }


    /**
     * Wires the subject. Items pass through ClientSingleton.debounceTime with a 100 ms window, the
     * client scheduler and a callback that logs and calls notify. Each item that the composed
     * stream emits is then posted again to the same scheduler and handed to notify. Errors at
     * every stage are printed.
     */
    private void initUpdateObserver(){
        notificationObserver = PublishSubject.create();

        Scheduler scheduler = (ClientSingleton.getClassSingleton()).getMyScheduler();
        Observable<SessionInfo> updateObservable =
                notificationObserver.doOnError((error)-> {
                    error.printStackTrace();
                }).compose(ClientSingleton.getClassSingleton().debounceTime(100L, TimeUnit.MILLISECONDS, scheduler,
                        sessionInfo -> {
                            ClientSingleton.toLog(TAG, "Notification Utils: " + sessionInfo + " @ T=" + scheduler.now(TimeUnit.MILLISECONDS));
                            notify(sessionInfo);
                        }));
        updateObservable.subscribe(
                sessionInfo -> {
                    // Observable.just with observeOn moves the notify call onto the client
                    // scheduler.
                    Observable<SessionInfo> removeUpdateObservable = Observable.just(sessionInfo).observeOn(scheduler);
                    removeUpdateObservable.subscribe(this::notify,
                            error -> {
                                error.printStackTrace();
                            });
                }, error-> {
                    error.printStackTrace();
                }, ()-> {
                    ClientSingleton.toLog(TAG, "Done  @ T=" + scheduler.now(TimeUnit.MILLISECONDS));
                }
        );
    }


}
