package smile.cti.client;

import java.util.Map;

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
	}

	public String getSubject() {
		return subject;
	}

	public String getText() {
		return text;
	}

	/**
	 * The subject, or the text when the subject is empty.
	 */
	@Override
	public String toString() {
		return (subject != null && !subject.isEmpty()) ? subject : (text == null ? "" : text);
	}
}
