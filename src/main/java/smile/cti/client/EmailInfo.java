package smile.cti.client;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * An e-mail message (type 5) in a session; the map adds subject and text.
 */
@SuppressWarnings("rawtypes")
public class EmailInfo extends MessageInfo {

	private static final long serialVersionUID = 1L;

	private final String subject;
	private final String text;

	public EmailInfo(Map params) {
		super(params);
		subject = (String) params.get("subject");
		String body = (String) params.get("text");
		text = (body != null) ? body : content;
		code = intValue(params.get("code"), 0);
	}

	public String getSubject() {
		return subject != null ? subject : header("Subject");
	}

	public String getText() {
		return text;
	}

	/**
	 * The subject, or the text when the subject is empty.
	 */
	@Override
	public String toString() {
		String title = getSubject();
		return (title != null && !title.isEmpty()) ? title : (text == null ? "" : text);
	}

	// e-mail screens
	private final int code;
	private transient MimeMessage message;

	/**
	 * The message's code from the server; 32: an e-mail from someone not yet a contact (a chat
	 * request).
	 */
	public int getCode() {
		return code;
	}

	/**
	 * The content read as an RFC 822 message (headers, then the MIME body); null when it is none.
	 */
	public synchronized MimeMessage getMimeMessage() {
		if (message == null && content != null && content.indexOf(':') > 0) {
			try {
				message = new MimeMessage(Session.getInstance(new Properties()),
					new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
			} catch (Exception e) {
				return null;
			}
		}
		return message;
	}

	/** A header's values joined with ", " and decoded (RFC 2047); "" when absent. */
	public String header(String name) {
		try {
			MimeMessage mime = getMimeMessage();
			String value = (mime == null) ? null : mime.getHeader(name, ", ");
			return (value == null) ? "" : MimeUtility.decodeText(MimeUtility.unfold(value));
		} catch (Exception e) {
			return "";
		}
	}

	public String getFrom() {
		return header("From");
	}

	public String getTo() {
		return header("To");
	}

	public String getCc() {
		return header("Cc");
	}
}
