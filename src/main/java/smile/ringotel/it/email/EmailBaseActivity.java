/*
 * The base of the e-mail screens: the message in hand (emailInfo) is read with MimeMessageParser
 * on a worker thread once the screen is made; its body goes to the web view and its attachments
 * are listed as files under the documents store (written there when first opened).
 */
package smile.ringotel.it.email;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.smile.mail.MimeMessageParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;

import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.EmailInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;

public abstract class EmailBaseActivity extends BaseActivity {

    public static final String EMAIL_REPLY_MODE = "emailReplyMode";
    public static final int EMAIL_REPLY = 0;
    public static final int EMAIL_REPLY_ALL = 1;
    public static final int EMAIL_REPLY_FORWARD = 2;

    protected EditText etEmailMessage;
    protected LinearLayout pbcontaner;
    protected EmailInfo emailInfo;
    protected WebView wv1;
    protected final List<File> attachments = new ArrayList<>();
    /** The parts behind the attachment files, by file. */
    protected final List<MimePart> attachmentParts = new ArrayList<>();
    /** The message's text: the plain parts, or the HTML read as text. */
    protected String bodyText = "";
    private boolean viewMode;

    /** In view mode the message is only read: the text field is hidden. */
    protected void setViewMode(boolean view) {
        viewMode = view;
        if (etEmailMessage != null) {
            etEmailMessage.setVisibility(view ? View.GONE : View.VISIBLE);
            etEmailMessage.setEnabled(!view);
        }
    }

    /** Called on the worker thread once the attachments are known. */
    protected abstract void setAttachments();

    public Context getContext() {
        return this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (emailInfo != null) {
            if (pbcontaner != null) {
                pbcontaner.setVisibility(View.VISIBLE);
            }
            new Thread(this::readMessage).start();
        }
    }

    private void readMessage() {
        try {
            MimeMessage message = emailInfo.getMimeMessage();
            String html;
            if (message == null) {
                bodyText = emailInfo.getText() == null ? "" : emailInfo.getText();
                html = android.text.TextUtils.htmlEncode(bodyText).replace("\n", "<br>");
            } else {
                MimeMessageParser parser = new MimeMessageParser(message);
                String body = parser.getBodyText();
                boolean isHtml = parser.isHtml() && body.length() > 0;
                bodyText = isHtml ? smile.util.Utils.htmlToText(body) : body;
                html = isHtml ? body : android.text.TextUtils.htmlEncode(body).replace("\n", "<br>");
                File dir = new File(FileLocation.getDocumentsStoreDirectory(), "email_" + emailInfo.getId());
                for (MimePart part : parser.getAttachments()) {
                    String name = ((javax.mail.Part) part).getFileName();
                    name = name == null ? null : javax.mail.internet.MimeUtility.decodeText(name);
                    File target = new File(dir, name == null ? "attachment" + attachments.size() : new File(name).getName());
                    if (attachments.contains(target)) {
                        target = new File(dir, attachments.size() + "_" + target.getName());
                    }
                    attachments.add(target);
                    attachmentParts.add(part);
                }
            }
            if (wv1 != null) {
                final String page = html;
                wv1.post(() -> wv1.loadDataWithBaseURL(null, page, "text/html", "utf-8", null));
            }
            setAttachments();
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        if (pbcontaner != null) {
            pbcontaner.post(() -> pbcontaner.setVisibility(View.GONE));
        }
    }

    /** Writes an attachment's content to its file (made once) and gives the file. */
    protected File saveAttachment(File file) throws Exception {
        int index = attachments.indexOf(file);
        if (index < 0) {
            throw new java.io.FileNotFoundException(file.getPath());
        }
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = ((javax.mail.Part) attachmentParts.get(index)).getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                file.delete();
                throw e;
            }
        }
        return file;
    }

    /** Writes an attachment that is not on the device yet, then opens it. */
    class MyFileLoadAsyncTask extends AsyncTask<File, Void, File> {
        @Override
        protected File doInBackground(File... files) {
            try {
                return saveAttachment(files[0]);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                return;
            }
            try {
                FileUtils.openFile(getContext(), file);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }
}
