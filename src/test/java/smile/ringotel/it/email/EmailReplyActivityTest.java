package smile.ringotel.it.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/** J23: an e-mail reaches alice as a message of type 5 holding the RFC 822 text; her answer goes back the same way. */
@RunWith(RobolectricTestRunner.class)
public class EmailReplyActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();
    private Server server;
    private ClientConnector bob;
    private SessionInfo chat;
    private SessionInfo atBob;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.putAll(Map.of("name", "Alice", "details", Map.of("Email", "alice@example.com")));
        server.addUser("bob", "hunter2").profile.putAll(Map.of("name", "Bob", "details", Map.of("Email", "bob@example.com")));
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        if (!"viewedFromTheChatThenAnsweredToAll".equals(name.getMethodName())) {
            MobileApplicationTest.restartWithAccount(server, "alice", "secret");
            await(ClientSingleton.getClassSingleton()::isRegisterred);
            chatWithBob();
        }
    }

    private void chatWithBob() {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        chat = me.getSession(me.getContact("bob"));
    }

    private final java.util.List<ActivityController<EmailReplyActivity>> opened = new java.util.ArrayList<>();

    @After
    public void stop() throws Exception {
        opened.forEach(screen -> screen.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private static String mail(String subject, String to, String cc, String text, boolean attach) throws Exception {
        return mail(subject, to, cc, text, attach ? "plan.csv" : null);
    }

    /** A mail from bob; with a file name, the text is its first part and a file its second. */
    private static String mail(String subject, String to, String cc, String text, String fileName) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("bob@example.com", "Bob"));
        m.setRecipients(Message.RecipientType.TO, to);
        if (cc != null) {
            m.setRecipients(Message.RecipientType.CC, cc);
        }
        m.setSubject(subject);
        if (fileName != null) {
            MimeMultipart mixed = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText(text);
            MimeBodyPart file = new MimeBodyPart();
            file.setText("1,2,3");
            file.setFileName(fileName);
            file.setDisposition("attachment");
            mixed.addBodyPart(body);
            mixed.addBodyPart(file);
            m.setContent(mixed);
        } else {
            m.setText(text);
        }
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toString("UTF-8");
    }

    /** Bob's e-mail as alice's app holds it. */
    private EmailInfo received(String mime) throws Exception {
        bob.sendMessage(mime, atBob, 5, null);
        await(() -> chat.getLastMessage() instanceof EmailInfo);
        return (EmailInfo) chat.getLastMessage();
    }

    private static MimeMessage lastMail(SessionInfo session) {
        MessageInfo last = session.getLastMessage();
        return last instanceof EmailInfo ? ((EmailInfo) last).getMimeMessage() : null;
    }

    private static boolean lastSubject(SessionInfo session, String subject) {
        try {
            return lastMail(session) != null && subject.equals(lastMail(session).getSubject());
        } catch (Exception e) {
            return false;
        }
    }

    private ActivityController<EmailReplyActivity> open(EmailInfo email, int mode) {
        Intent intent = new Intent(ClientSingleton.getApplicationContext(), EmailReplyActivity.class);
        if (email != null) {
            intent.putExtra("sessionInfo", chat).putExtra("emailInfo", email).putExtra(EmailBaseActivity.EMAIL_REPLY_MODE, mode);
        }
        ActivityController<EmailReplyActivity> screen = Robolectric.buildActivity(EmailReplyActivity.class, intent).setup();
        opened.add(screen);
        return screen;
    }

    private void send(EmailReplyActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.etEmailMessage)).setText(text);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
    }

    @Test
    public void replyToAnEmail() throws Exception {
        EmailInfo email = received(mail("Lunch", "alice@example.com", null, "Pizza at noon?", false));
        assertEquals("Lunch", email.getSubject());
        assertEquals("Lunch", email.toString());
        assertTrue(email.getFrom().contains("bob@example.com"));

        EmailReplyActivity screen = open(email, EmailBaseActivity.EMAIL_REPLY).get();
        assertEquals("Bob <bob@example.com>", ((EditText) screen.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Re: Lunch", ((EditText) screen.findViewById(R.id.etEmailSubject)).getText().toString());
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.wvHtml));
        await(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("Pizza at noon?"));

        send(screen, "Yes, see you");
        await(() -> lastSubject(atBob, "Re: Lunch") && screen.isFinishing());
        MimeMessage answer = lastMail(atBob);
        assertEquals("Re: Lunch", answer.getSubject());
        assertEquals("bob@example.com", ((InternetAddress) answer.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("alice@example.com", ((InternetAddress) answer.getFrom()[0]).getAddress());
        assertEquals(email.header("Message-ID"), answer.getHeader("In-Reply-To", null));
        String text = (String) answer.getContent();
        assertTrue(text, text.startsWith("Yes, see you") && text.contains("> Pizza at noon?"));
    }

    @Test
    public void replyToAllLeavesOneselfOutAndForwardCarriesTheAttachment() throws Exception {
        EmailInfo email = received(mail("Plan", "alice@example.com, carol@example.com", "Dan <dan@example.com>", "See the plan", true));
        EmailReplyActivity all = open(email, EmailBaseActivity.EMAIL_REPLY_ALL).get();
        assertEquals("Bob <bob@example.com>, carol@example.com", ((EditText) all.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Dan <dan@example.com>", ((EditText) all.findViewById(R.id.etEmailCc)).getText().toString());

        ActivityController<EmailReplyActivity> forward = open(email, EmailBaseActivity.EMAIL_REPLY_FORWARD);
        EmailReplyActivity screen = forward.get();
        assertEquals("", ((EditText) screen.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Fwd: Plan", ((EditText) screen.findViewById(R.id.etEmailSubject)).getText().toString());
        await(() -> ((LinearLayout) screen.findViewById(R.id.llAttachments)).getChildCount() == 1);

        // an empty "To" sends nothing
        send(screen, "FYI");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.etEmailTo)).setText("bob@example.com");
        send(screen, "FYI");
        await(() -> lastSubject(atBob, "Fwd: Plan"));
        MimeMultipart parts = (MimeMultipart) lastMail(atBob).getContent();
        assertEquals(2, parts.getCount());
        assertEquals("plan.csv", parts.getBodyPart(1).getFileName());
        assertEquals("1,2,3", parts.getBodyPart(1).getContent());
    }

    @Test
    public void newEmailToAContactPickedFromTheAddresses() throws Exception {
        EmailReplyActivity screen = open(null, 0).get();
        EditText to = screen.findViewById(R.id.etEmailTo);
        to.requestFocus();
        to.setText("bo");
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof smile.ringotel.it.email.emailaddresses.AddressesPopup && popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.mentionsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMentionsItem).performClick();
        assertEquals("bob@example.com, ", to.getText().toString());
        assertTrue(!popup.isShowing());

        // no contact has this address: nothing is sent
        to.setText("nobody@example.com");
        send(screen, "Hello?");
        shadowOf(Looper.getMainLooper()).idle();
        to.setText("bob@example.com");
        ((EditText) screen.findViewById(R.id.etEmailSubject)).setText("Hello");
        send(screen, "Hi Bob");
        await(() -> lastSubject(atBob, "Hello"));
        synchronized (atBob.getMessages()) {
            assertEquals(1, atBob.getMessages().stream().filter(m -> m.getType() == 5).count());
        }
    }

    /** J23 from the chat: bob's e-mail row opens the viewer with its header, body and attachment (its encoded name read), then "reply to all". */
    @Test
    public void viewedFromTheChatThenAnsweredToAll() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        chatWithBob();
        String encoded = MimeUtility.encodeText("plän.csv", "UTF-8", "B");
        received(mail("Plan", "alice@example.com", "Dan <dan@example.com>", "See the plan", encoded));
        RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        await(() -> sessions.getChildCount() == 1);
        sessions.getChildAt(0).performClick();
        ActivityController<RingotelChatActivity> chatScreen = Robolectric.buildActivity(RingotelChatActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        RecyclerView messages = chatScreen.get().findViewById(R.id.rvChat);
        messages.measure(0, 0);
        messages.layout(0, 0, 1000, 2000);
        messages.getChildAt(messages.getChildCount() - 1).performClick();
        Intent intent = shadowOf(chatScreen.get()).getNextStartedActivity();
        assertEquals(EmailFormActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EmailFormActivity> c = Robolectric.buildActivity(EmailFormActivity.class, intent).setup();
        EmailFormActivity screen = c.get();
        assertEquals("Plan", ((android.widget.TextView) screen.findViewById(R.id.tvEmailSubject)).getText().toString());
        assertEquals("Dan <dan@example.com>", ((android.widget.TextView) screen.findViewById(R.id.tvCc)).getText().toString());
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.wvHtml));
        await(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("See the plan"));
        await(() -> ((LinearLayout) screen.findViewById(R.id.llAttachments)).getChildCount() == 1);
        LinearLayout row = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.llAttachments)).getChildAt(0);
        row.getChildAt(1).performClick();
        java.io.File file = new java.io.File(String.valueOf(row.getTag()));
        assertEquals("plän.csv", file.getName());
        await(() -> file.length() == 5);
        assertEquals("1,2,3", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        screen.findViewById(R.id.ivReplyAll).performClick();
        Intent[] reply = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
                reply[0] = i.getComponent() != null ? i : reply[0];
            }
            return reply[0] != null;
        });
        assertEquals(EmailReplyActivity.class.getName(), reply[0].getComponent().getClassName());
        assertEquals(EmailBaseActivity.EMAIL_REPLY_ALL, reply[0].getIntExtra(EmailBaseActivity.EMAIL_REPLY_MODE, -1));
        assertTrue(screen.isFinishing());
        c.pause().stop().destroy();
        chatScreen.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
