/*
 * Signs alice in as the app and bob as a second client on a local server, then has bob send
 * messages and checks the app's notification. Its two actions are fired by sending their
 * PendingIntents, and the results are checked from bob's side: the reply arrives, his message
 * reaches status 4, and the notification goes away. Setup first clears NotificationsUtils' static
 * singleton by reflection, so each test builds its own notifier.
 */
package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** A message pushed by the server raises a notification; its reply and mark-read actions reach the server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsUtilsTest {

    /**
     * Gives bob's client its own storage folder, deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;

    @Before
    public void signIn() throws Exception {
        // the notifier is one per process; an earlier test's one waits on that test's scheduler
        java.lang.reflect.Field notifier = NotificationsUtils.class.getDeclaredField("singleton");
        // The field is private and static, so it is made accessible and set with a null target.
        notifier.setAccessible(true);
        notifier.set(null, null);
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server, bob);
    }

    /**
     * Returns the first posted notification, not necessarily the one that matched; the test keeps
     * at most one posted at a time.
     */
    private Notification awaitNotification(ShadowNotificationManager notifications, String text) throws Exception {
        await(() -> notifications.getAllNotifications().stream().anyMatch(n -> messages(n).contains(text)));
        return notifications.getAllNotifications().get(0);
    }

    /**
     * Joins every message text of the MessagingStyle, one per line, so contains matches any single
     * message.
     */
    private static String messages(Notification notification) {
        StringBuilder text = new StringBuilder();
        for (NotificationCompat.MessagingStyle.Message message
                : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages()) {
            text.append(message.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void messageNotifiedThenRepliedAndMarkedRead() throws Exception {
        MobileApplication app = MobileApplication.getInstance();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        MessageInfo hello = bob.sendMessage("Hi Alice", atBob);

        Notification notification = awaitNotification(notifications, "Hi Alice");
        // Action 0 is the reply and action 1 is mark-read, as fired below.
        assertEquals(2, notification.actions.length);

        // reply from the notification: the text goes to bob, and his message is read
        Intent typed = new Intent();
        Bundle input = new Bundle();
        input.putCharSequence(Constants.ACTION_EXTRAS_REPLY, "Hello Bob");
        // Puts the typed text under the reply key the way the notification shade would, so the
        // reply action can read it.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(Constants.ACTION_EXTRAS_REPLY).build()}, typed, input);
        // The fill-in intent merges the typed results into the action's intent before it is
        // delivered.
        notification.actions[0].actionIntent.send(app, 0, typed);
        // Runs the main looper so the receiver handles the action before the test starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "Hello Bob".equals(atBob.getLastMessage().getContent()));
        await(() -> hello.getStatus() == 4);
        // After the reply the notification must be cleared, so the next one will again be at index
        // 0.
        await(() -> notifications.getAllNotifications().isEmpty());

        // mark-read from the next message's notification
        MessageInfo again = bob.sendMessage("Are you there?", atBob);
        notification = awaitNotification(notifications, "Are you there?");
        // Mark-read needs no typed input, so its intent is sent without a fill-in.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> again.getStatus() == 4);
    }
}
