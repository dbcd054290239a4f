/*
 * Runs the e-mail screens under Robolectric against a local Server, with alice signed in on the
 * main screen and bob on a connector of his own. Bob's mails are built as MIME text with
 * javax.mail and sent into his chat with alice as type 5 messages. Alice reaches them through
 * view, which opens the chat from the Sessions tab and clicks the e-mail's row to start
 * EmailFormActivity. answer presses a viewer button and opens the EmailReplyActivity it started,
 * and send fills in the text and presses OK. Results are read back as bob's last message parsed
 * into a MimeMessage, and every controller started is wound down in stop before the server closes.
 */
package smile.ringotel.it.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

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

/**
 * An e-mail reaches alice as a message of type 5 holding the RFC 822 text; she opens it from
 * the Sessions tab (bob's chat, the e-mail's row) and answers, to him or to all, or forwards it;
 * her answer goes back the same way. A new e-mail starts from the Calls tab's e-mail action.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailReplyActivityTest {

    /**
     * Holds bob's connector data, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    /**
     * Alice's chat with bob; received waits on its last message.
     */
    private SessionInfo chat;
    /**
     * Bob's side of that chat, where alice's answers and forwards are checked.
     */
    private SessionInfo atBob;
    /**
     * Alice's main screen, the start of view and of the Calls tab test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Bob's chat screen, opened on the first call to view and reused on later calls.
     */
    private RingotelChatActivity chatScreen;
    /**
     * Every controller started, so stop can pause, stop and destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        // e-mail is one of the account's channels
        server.addUser("alice", "secret").permissions.add("channels");
        // The Email detail gives each user an address; the tests' To, Cc and From values are
        // matched against these.
        server.users.get("alice").profile.putAll(Map.of("name", "Alice", "details", Map.of("Email", "alice@example.com")));
        server.addUser("bob", "hunter2").profile.putAll(Map.of("name", "Bob", "details", Map.of("Email", "bob@example.com")));
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        // Alice's session with bob as her own connector holds it.
        chat = me.getSession(me.getContact("bob"));
    }

    @After
    public void stop() throws Exception {
        // Screens are wound down first, then bob and the Application sign off and the server
        // closes.
        opened.forEach(screen -> screen.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The e-mail's viewer: bob's chat opened by its row on the Sessions tab, then the e-mail's row in it. */
    private EmailFormActivity view() {
        if (chatScreen == null) {
            // The sessions list is expected to show only bob's chat, and its single row is clicked
            // to open it.
            RecyclerView sessions = main.get().getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
            await(() -> sessions.getChildCount() == 1);
            sessions.getChildAt(0).performClick();
            // Robolectric records the started intent rather than launching it, so the chat screen
            // is built from that intent here.
            chatScreen = open(RingotelChatActivity.class, shadowOf(main.get()).getNextStartedActivity());
        }
        RecyclerView messages = chatScreen.findViewById(R.id.rvChat);
        // Layout makes the chat's rows exist; the e-mail is the newest message, so the last row is
        // clicked.
        messages.measure(0, 0);
        messages.layout(0, 0, 1000, 2000);
        messages.getChildAt(messages.getChildCount() - 1).performClick();
        Intent intent = shadowOf(chatScreen).getNextStartedActivity();
        // Checks that the row opened the viewer and not another screen.
        assertEquals(EmailFormActivity.class.getName(), intent.getComponent().getClassName());
        return open(EmailFormActivity.class, intent);
    }

    /** The viewer's reply, reply-all or forward button, and the answer's screen that it opens in that mode. */
    private EmailReplyActivity answer(EmailFormActivity viewer, int button, int mode) {
        viewer.findViewById(button).performClick();
        // A one-slot array, so the lambda can keep the intent it finds.
        Intent[] reply = new Intent[1];
        await(() -> {
            // Drains every started intent, keeping the last one that has a component and skipping
            // those without.
            for (Intent i; (i = shadowOf(viewer).getNextStartedActivity()) != null; ) {
                reply[0] = i.getComponent() != null ? i : reply[0];
            }
            return reply[0] != null;
        });
        assertEquals(EmailReplyActivity.class.getName(), reply[0].getComponent().getClassName());
        // -1 as the default makes a missing mode fail the check.
        assertEquals(mode, reply[0].getIntExtra(EmailBaseActivity.EMAIL_REPLY_MODE, -1));
        // The viewer finishes once it hands over to the answer screen, which is why view must be
        // called again for a second answer.
        assertTrue(viewer.isFinishing());
        return open(EmailReplyActivity.class, reply[0]);
    }

    /**
     * Wraps MobileApplicationTest.await so that view and answer, which declare no checked
     * exceptions, can call it.
     */
    private static void await(BooleanSupplier condition) {
        try {
            MobileApplicationTest.await(condition);
        } catch (InterruptedException e) {
            // An interruption becomes a test failure.
            throw new AssertionError(e);
        }
    }

    private static String mail(String subject, String to, String cc, String text, boolean attach) throws Exception {
        // true adds a plan.csv attachment; false builds a plain text mail.
        return mail(subject, to, cc, text, attach ? "plan.csv" : null);
    }

    /** A mail from bob; with a file name, the text is its first part and a file its second. */
    private static String mail(String subject, String to, String cc, String text, String fileName) throws Exception {
        // A session from empty properties is enough, as the mail is only written out, never sent.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("bob@example.com", "Bob"));
        // to may hold several comma-separated addresses; setRecipients with a String parses them.
        m.setRecipients(Message.RecipientType.TO, to);
        if (cc != null) {
            m.setRecipients(Message.RecipientType.CC, cc);
        }
        m.setSubject(subject);
        // With a file name the mail is multipart: the text first, then an attachment of "1,2,3",
        // which is five bytes.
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
        // saveChanges fills headers such as Message-ID, which the reply test matches against
        // In-Reply-To.
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        // The RFC 822 text as UTF-8, which bob sends as the message content.
        return out.toString("UTF-8");
    }

    /** Bob's e-mail as alice's app holds it. */
    private EmailInfo received(String mime) throws Exception {
        // Sent into bob's chat with alice as type 5.
        bob.sendMessage(mime, atBob, 5, null);
        // Waits until alice's chat holds an EmailInfo as its last message.
        await(() -> chat.getLastMessage() instanceof EmailInfo);
        return (EmailInfo) chat.getLastMessage();
    }

    private static MimeMessage lastMail(SessionInfo session) {
        MessageInfo last = session.getLastMessage();
        // Anything that is not an e-mail gives null, which lastSubject treats as no match.
        return last instanceof EmailInfo ? ((EmailInfo) last).getMimeMessage() : null;
    }

    private static boolean lastSubject(SessionInfo session, String subject) {
        // Any exception while reading the subject counts as no match, so the wait calling it
        // simply tries again.
        try {
            return lastMail(session) != null && subject.equals(lastMail(session).getSubject());
        } catch (Exception e) {
            return false;
        }
    }

    private void send(EmailReplyActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.etEmailMessage)).setText(text);
        // OK goes straight to onOptionsItemSelected through a RoboMenuItem with the OK id, without
        // the toolbar menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
    }

    @Test
    public void replyToAnEmail() throws Exception {
        EmailInfo email = received(mail("Lunch", "alice@example.com", null, "Pizza at noon?", false));
        assertEquals("Lunch", email.getSubject());
        // toString gives the subject.
        assertEquals("Lunch", email.toString());
        assertTrue(email.getFrom().contains("bob@example.com"));

        EmailReplyActivity screen = answer(view(), R.id.ivReply, EmailBaseActivity.EMAIL_REPLY);
        // A reply addresses the sender with his display name.
        assertEquals("Bob <bob@example.com>", ((EditText) screen.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Re: Lunch", ((EditText) screen.findViewById(R.id.etEmailSubject)).getText().toString());
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.wvHtml));
        // The quoted mail loads into the WebView; the wait checks that the body text is in the
        // page data.
        await(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("Pizza at noon?"));

        send(screen, "Yes, see you");
        // Both the answer reaching bob and the screen finishing are awaited.
        await(() -> lastSubject(atBob, "Re: Lunch") && screen.isFinishing());
        MimeMessage answer = lastMail(atBob);
        assertEquals("Re: Lunch", answer.getSubject());
        assertEquals("bob@example.com", ((InternetAddress) answer.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals("alice@example.com", ((InternetAddress) answer.getFrom()[0]).getAddress());
        // In-Reply-To carries the received mail's Message-ID, as read through EmailInfo.header.
        assertEquals(email.header("Message-ID"), answer.getHeader("In-Reply-To", null));
        String text = (String) answer.getContent();
        // The typed text leads, and the original follows, quoted with "> ".
        assertTrue(text, text.startsWith("Yes, see you") && text.contains("> Pizza at noon?"));
    }

    /** The viewer shows the header, body and attachment (its encoded name read); reply to all leaves alice out; forward carries the attachment. */
    @Test
    public void viewedThenAnsweredToAllAndForwardedWithTheAttachment() throws Exception {
        // The attachment name is B-encoded UTF-8, so the viewer has to decode it to show plän.csv.
        String encoded = MimeUtility.encodeText("plän.csv", "UTF-8", "B");
        received(mail("Plan", "alice@example.com, carol@example.com", "Dan <dan@example.com>", "See the plan", encoded));
        EmailFormActivity viewer = view();
        assertEquals("Plan", ((TextView) viewer.findViewById(R.id.tvEmailSubject)).getText().toString());
        assertEquals("Dan <dan@example.com>", ((TextView) viewer.findViewById(R.id.tvCc)).getText().toString());
        ShadowWebView page = shadowOf((WebView) viewer.findViewById(R.id.wvHtml));
        await(() -> page.getLastLoadDataWithBaseURL() != null && page.getLastLoadDataWithBaseURL().data.contains("See the plan"));
        await(() -> ((LinearLayout) viewer.findViewById(R.id.llAttachments)).getChildCount() == 1);
        LinearLayout row = (LinearLayout) ((LinearLayout) viewer.findViewById(R.id.llAttachments)).getChildAt(0);
        // The row's second child starts the save; the row's tag holds the file's path.
        row.getChildAt(1).performClick();
        java.io.File file = new java.io.File(String.valueOf(row.getTag()));
        assertEquals("plän.csv", file.getName());
        // Five bytes is the length of "1,2,3", so the wait ends once the file is written in full.
        await(() -> file.length() == 5);
        assertEquals("1,2,3", new String(java.nio.file.Files.readAllBytes(file.toPath())));

        EmailReplyActivity all = answer(viewer, R.id.ivReplyAll, EmailBaseActivity.EMAIL_REPLY_ALL);
        // Reply-all keeps bob and carol in To but drops alice's own address; Dan stays in Cc.
        assertEquals("Bob <bob@example.com>, carol@example.com", ((EditText) all.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Dan <dan@example.com>", ((EditText) all.findViewById(R.id.etEmailCc)).getText().toString());

        // view runs again because the viewer finished, and it reuses the open chat screen.
        EmailReplyActivity screen = answer(view(), R.id.ivForward, EmailBaseActivity.EMAIL_REPLY_FORWARD);
        // A forward starts with no recipient and a "Fwd:" subject.
        assertEquals("", ((EditText) screen.findViewById(R.id.etEmailTo)).getText().toString());
        assertEquals("Fwd: Plan", ((EditText) screen.findViewById(R.id.etEmailSubject)).getText().toString());
        await(() -> ((LinearLayout) screen.findViewById(R.id.llAttachments)).getChildCount() == 1);

        // an empty "To" sends nothing
        send(screen, "FYI");
        // Lets the first send attempt run out before To is filled, so the wait that follows finds
        // only the second send.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.etEmailTo)).setText("bob@example.com");
        send(screen, "FYI");
        await(() -> lastSubject(atBob, "Fwd: Plan"));
        // The forward has two parts, alice's text and the attachment, with its name and content
        // intact.
        MimeMultipart parts = (MimeMultipart) lastMail(atBob).getContent();
        assertEquals(2, parts.getCount());
        assertEquals("plän.csv", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
        assertEquals("1,2,3", parts.getBodyPart(1).getContent());
    }

    /** Two attachments of one name: each row opens its own content. */
    @Test
    public void sameNamedAttachmentsOpenTheirOwnContent() throws Exception {
        // Built by hand, as the mail helper takes a single file.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("bob@example.com", "Bob"));
        m.setRecipients(Message.RecipientType.TO, "alice@example.com");
        m.setSubject("Plans");
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Two plans");
        mixed.addBodyPart(body);
        for (String content : new String[] {"1,2,3", "4,5,6"}) {
            MimeBodyPart file = new MimeBodyPart();
            file.setText(content);
            file.setFileName("plan.csv");
            file.setDisposition("attachment");
            mixed.addBodyPart(file);
        }
        m.setContent(mixed);
        m.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        received(out.toString("UTF-8"));
        EmailFormActivity viewer = view();
        LinearLayout rows = viewer.findViewById(R.id.llAttachments);
        // Two rows, though both files have one name.
        await(() -> rows.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            row.getChildAt(1).performClick();
            // Each row's tag points to its own file; the content checks show the second row did
            // not reuse the first's.
            java.io.File file = new java.io.File(String.valueOf(row.getTag()));
            await(() -> file.length() == 5);
            assertEquals(i == 0 ? "1,2,3" : "4,5,6", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void newEmailToAContactPickedFromTheAddresses() throws Exception {
        // the Calls tab's e-mail action opens a new e-mail
        MainActivityTest.tap(main.get().findViewById(R.id.tab_calls_indicator));
        Toolbar toolbar = main.get().findViewById(R.id.main_toolbar);
        // The wait covers the e-mail action being added to the toolbar after the tab switch.
        await(() -> toolbar.getMenu().findItem(R.id.action_email) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_email, 0);
        // The new e-mail screen is built from the intent the main screen started.
        EmailReplyActivity screen = open(EmailReplyActivity.class, shadowOf(main.get()).getNextStartedActivity());
        EditText to = screen.findViewById(R.id.etEmailTo);
        to.requestFocus();
        // Typing "bo" into the focused field brings up the address popup, with bob's entry as its
        // one item.
        to.setText("bo");
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof smile.ringotel.it.email.emailaddresses.AddressesPopup && popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.mentionsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMentionsItem).performClick();
        // Picking the entry puts bob's address and a trailing ", " into To and closes the popup.
        assertEquals("bob@example.com, ", to.getText().toString());
        assertTrue(!popup.isShowing());

        // no contact has this address: nothing is sent
        to.setText("nobody@example.com");
        send(screen, "Hello?");
        // The looper is drained so any send to the unknown address would have run before To
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        to.setText("bob@example.com");
        ((EditText) screen.findViewById(R.id.etEmailSubject)).setText("Hello");
        send(screen, "Hi Bob");
        await(() -> lastSubject(atBob, "Hello"));
        synchronized (atBob.getMessages()) {
            // Only one type 5 message reached bob, the one to his address, so the unknown address
            // sent nothing.
            assertEquals(1, atBob.getMessages().stream().filter(m -> m.getType() == 5).count());
        }
    }
}
