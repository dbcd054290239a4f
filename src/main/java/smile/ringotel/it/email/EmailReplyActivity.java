/*
 * Writes an e-mail: a new one (to the "emailAddress" extra, or to addresses typed with the
 * contacts' addresses offered by AddressesPopup), or a reply, reply to all or forward of the
 * "emailInfo" extra (EMAIL_REPLY_MODE). It leaves as an RFC 822 message, the content of an e-mail
 * message (type 5) in the e-mail's session, or in the session with the addressed contacts.
 */
package smile.ringotel.it.email;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import smile.R;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.emailaddresses.AddressesPopup;

/**
 * The views and emailInfo are set in onCreate, before the base's onPostCreate starts reading the
 * message, so that read finds the web view, the progress bar and the message. Its setAttachments
 * hook is called from that worker thread.
 */
public class EmailReplyActivity extends EmailBaseActivity {

    private EditText etEmailTo;
    private EditText etEmailCc;
    private EditText etEmailSubject;
    private LinearLayout llAttachments;
    private AddressesPopup addressesPopup;
    /**
     * The copy passed in the intent is only used for its id; the live session comes from the
     * connector. When it stays null, send picks a session from the typed addresses.
     */
    private SessionInfo sessionInfo;
    /**
     * Stays -1 for a new e-mail, so setAttachments adds nothing and toMime writes a plain text
     * message.
     */
    private int mode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_reply);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.email_reply_title);

        etEmailTo = findViewById(R.id.etEmailTo);
        etEmailCc = findViewById(R.id.etEmailCc);
        etEmailSubject = findViewById(R.id.etEmailSubject);
        etEmailMessage = findViewById(R.id.etEmailMessage);
        llAttachments = findViewById(R.id.llAttachments);
        pbcontaner = findViewById(R.id.pbcontaner);
        wv1 = findViewById(R.id.wvHtml);
        // This has to come after etEmailMessage is found, since setViewMode skips a null field;
        // false shows the text field and leaves it editable.
        setViewMode(false);

        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo session = (SessionInfo) getIntent().getSerializableExtra("sessionInfo");
        if (session != null) {
            sessionInfo = connector.getSessionInfo(session.getSessionId());
        }
        emailInfo = (EmailInfo) getIntent().getSerializableExtra("emailInfo");
        if (emailInfo != null) {
            // With no mode extra, a plain reply is assumed.
            mode = getIntent().getIntExtra(EMAIL_REPLY_MODE, EMAIL_REPLY);
            // The user's own address is left out of reply-all recipients, though it is kept when
            // it is the sender's.
            String own = connector.getUserInfo(false).getPrimaryEmail();
            String subject = emailInfo.getSubject();
            // A forward fills only the subject; the To field is left for the user to type.
            if (mode == EMAIL_REPLY_FORWARD) {
                etEmailSubject.setText(prefixed("Fwd: ", subject));
            } else {
                etEmailSubject.setText(prefixed("Re: ", subject));
                // The LinkedHashSet keeps header order and drops repeats, but only where the
                // formatted text is identical. For example, "Ann <a@x>" and "a@x" both stay.
                Set<String> to = addresses(emailInfo.getFrom(), null);
                if (mode == EMAIL_REPLY_ALL) {
                    to.addAll(addresses(emailInfo.getTo(), own));
                    etEmailCc.setText(String.join(", ", addresses(emailInfo.getCc(), own)));
                }
                etEmailTo.setText(String.join(", ", to));
            }
        } else if (getIntent().getStringExtra("emailAddress") != null) {
            etEmailTo.setText(getIntent().getStringExtra("emailAddress"));
        }

        addressesPopup = new AddressesPopup(this);
        etEmailTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the text after the last comma is matched, so "a@x, jo" looks up "jo". Empty
                // text, or text set while the field has no focus, closes the list instead.
                String typed = lastAddress(s.toString());
                if (typed.isEmpty() || !etEmailTo.hasFocus()) {
                    addressesPopup.clear();
                    return;
                }
                // The popup is opened once, then refilled on each further keystroke.
                if (!addressesPopup.isShowing()) {
                    addressesPopup.showAsDropDown(etEmailTo);
                }
                addressesPopup.collectAddresses(typed);
            }
        });
    }

    private static String prefixed(String prefix, String subject) {
        subject = (subject == null) ? "" : subject;
        // A subject that already starts with the prefix, in any case, is kept as it is: "RE: hi"
        // stays, "hi" becomes "Re: hi", and null becomes "Re: ".
        return subject.regionMatches(true, 0, prefix, 0, prefix.length()) ? subject : prefix + subject;
    }

    /** The addresses of a header value, without the one given (one's own). */
    private static Set<String> addresses(String header, String without) {
        Set<String> set = new LinkedHashSet<>();
        try {
            // A null header counts as empty, and the parse is not strict. If parsing throws, the
            // error is logged and the addresses collected so far are returned.
            for (InternetAddress address : InternetAddress.parseHeader(header == null ? "" : header, false)) {
                // The bare address is compared without regard to case, so a display name does not
                // stop the match.
                if (without == null || !without.equalsIgnoreCase(address.getAddress())) {
                    set.add(address.toUnicodeString());
                }
            }
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        return set;
    }

    private static String lastAddress(String text) {
        // With no comma, lastIndexOf gives -1, so the whole text is taken, trimmed.
        return text.substring(text.lastIndexOf(',') + 1).trim();
    }

    /** Puts the contact's address in place of the one being typed. */
    public void setAddressesPopup(ContactInfo contactInfo) {
        String text = etEmailTo.getText().toString();
        // The text up to and including the last comma is kept. "a@x, jo" becomes "a@x, bob@y, "
        // and "jo" becomes "bob@y, ". The trailing ", " leaves nothing typed, so the watcher fired
        // by setText closes the list.
        String kept = text.substring(0, text.lastIndexOf(',') + 1);
        etEmailTo.setText((kept.isEmpty() ? "" : kept + " ") + contactInfo.getPrimaryEmail() + ", ");
        etEmailTo.setSelection(etEmailTo.getText().length());
        addressesPopup.clear();
    }

    @Override
    protected void setAttachments() {
        // only a forward sends the message's attachments on
        if (mode != EMAIL_REPLY_FORWARD) {
            return;
        }
        // The base calls this from its worker thread, so the views are added through a post to the
        // UI thread.
        llAttachments.post(() -> {
            for (File file : attachments) {
                TextView tv = new TextView(this);
                tv.setText(file.getName());
                tv.setTextColor(Color.GRAY);
                llAttachments.addView(tv);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            // The fields are read here on the UI thread; the worker thread only gets the strings.
            final String to = etEmailTo.getText().toString();
            final String cc = etEmailCc.getText().toString();
            final String subject = etEmailSubject.getText().toString();
            final String text = etEmailMessage.getText().toString();
            new Thread(() -> send(to, cc, subject, text)).start();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void send(String to, String cc, String subject, String text) {
        try {
            // A session given by the intent wins. Otherwise the To and Cc text, joined by a comma,
            // is matched against contacts.
            SessionInfo session = sessionInfo != null ? sessionInfo : sessionWith(to + "," + cc, subject);
            // Nothing is sent when no contact matched or the To field holds no address. The user
            // gets an alert and the screen stays open.
            if (session == null || addresses(to, null).isEmpty()) {
                ClientSingleton.showAlert(this, getString(R.string.email_no_address), getString(R.string.email_title));
                return;
            }
            SendRequest.sendMessage(this, toMime(to, cc, subject, text), session, 5, null);
            // The result and finish go to the UI thread because send runs on a worker thread.
            runOnUiThread(() -> {
                setResult(RESULT_OK);
                finish();
            });
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
            // Any failure, including a badly written address from InternetAddress.parse, is shown
            // as an alert and the screen stays open.
            ClientSingleton.showAlert(this, String.valueOf(e.getMessage()), getString(R.string.email_title));
        }
    }

    /** The chat with the contacts these addresses belong to; null when none is a contact's. */
    private SessionInfo sessionWith(String addresses, String subject) throws Exception {
        List<ContactInfo> parties = new ArrayList<>();
        // Each address adds at most one contact: the first whose primary e-mail equals the bare
        // address, ignoring case, and who is not already a party.
        for (String address : addresses(addresses, null)) {
            String bare = new InternetAddress(address).getAddress();
            ClientSingleton.getClassSingleton().getContactInfosStream()
                    .filter(c -> bare.equalsIgnoreCase(c.getPrimaryEmail()) && !parties.contains(c))
                    .findFirst().ifPresent(parties::add);
        }
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        // One contact gets its existing session. Several get a new session made with the typed
        // subject.
        return parties.isEmpty() ? null
                : parties.size() == 1 ? connector.getSession(parties.get(0)) : connector.createSession(parties, subject);
    }

    /** The e-mail as RFC 822 text; the original is quoted below, and a forward carries its attachments. */
    private String toMime(String to, String cc, String subject, String text) throws Exception {
        // The mail Session only serves to build and write the message; nothing is sent through it.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        ContactInfo own = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        if (own.getPrimaryEmail() != null) {
            // From is set only when the user has a primary e-mail, with the user's name as the
            // personal part, encoded in UTF-8.
            message.setFrom(new InternetAddress(own.getPrimaryEmail(), own.toString(), "UTF-8"));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (!cc.trim().isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(subject, "UTF-8");
        StringBuilder body = new StringBuilder(text);
        if (emailInfo != null) {
            String id = emailInfo.header("Message-ID");
            // The threading headers are added for a reply or reply to all when the original has a
            // Message-ID. A forward starts a new thread.
            if (!id.isEmpty() && mode != EMAIL_REPLY_FORWARD) {
                message.setHeader("In-Reply-To", id);
                message.setHeader("References", id);
            }
            // The original follows two blank lines under a "sender:" line, each of its lines
            // quoted. bodyText "Hi\nBye" gives "> Hi\n> Bye\n".
            body.append("\n\n").append(emailInfo.getFrom()).append(":\n");
            for (String line : bodyText.split("\r?\n")) {
                body.append("> ").append(line).append('\n');
            }
        }
        // Only a forward with attachments becomes multipart/mixed: the text part first, then one
        // copy of each original part with its data and file name.
        if (mode == EMAIL_REPLY_FORWARD && !attachmentParts.isEmpty()) {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body.toString(), "UTF-8");
            mixed.addBodyPart(textPart);
            for (Object part : attachmentParts) {
                MimeBodyPart copy = new MimeBodyPart();
                copy.setDataHandler(((Part) part).getDataHandler());
                copy.setFileName(((Part) part).getFileName());
                mixed.addBodyPart(copy);
            }
            message.setContent(mixed);
        } else {
            message.setText(body.toString(), "UTF-8");
        }
        // saveChanges brings headers such as Message-ID and the MIME type up to date before the
        // message is written out.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    protected void onDestroy() {
        // The popup's window is dismissed before the activity goes away so that it does not
        // outlive the activity.
        addressesPopup.dismiss();
        super.onDestroy();
    }
}
