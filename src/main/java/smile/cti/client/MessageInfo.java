package smile.cti.client;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message of a session, built from the server's message map (keys id, sender, time, type,
 * status, content, recipients, subjectid, channel, lifetime).
 * <p>
 * Types: 2 file, 3 user added, 4 user removed, 5 e-mail, 8 call record, 10 contact card, 14
 * typing, 15 comment... Statuses: 0 sent, 3 delivered, 4 read by the peer (own messages); 1 new,
 * 2 read (received); 5 incoming, 6 outgoing and 12 missed call. A call record's content is JSON
 * with caller, called, party, duration (seconds) and cause.
 */
@SuppressWarnings("rawtypes")
public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	String id;
	String senderId;
	long time;
	int type;
	int status;
	String content;
	List<String> recepients;
	String subjectId;
	String channel;
	long lifetime;

	@SuppressWarnings("unchecked")
	public MessageInfo(Map params) {
		id = (String) params.get("id");
		senderId = (String) params.get("sender");
		time = longValue(params.get("time"), 0);
		type = intValue(params.get("type"), 0);
		status = intValue(params.get("status"), -1);
		content = (String) params.get("content");
		recepients = (List<String>) params.get("recipients");
		subjectId = (String) params.get("subjectid");
		channel = (String) params.get("channel");
		lifetime = longValue(params.get("lifetime"), 0);
	}

	static int intValue(Object value, int def) {
		return (value instanceof Number) ? ((Number) value).intValue() : def;
	}

	static long longValue(Object value, long def) {
		return (value instanceof Number) ? ((Number) value).longValue() : def;
	}

	public String getId() {
		return id;
	}

	public String getSenderId() {
		return senderId;
	}

	public long getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}

	public List<String> getRecepients() {
		return recepients;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * Seconds the message lives after it is read; 0 for a lasting message.
	 */
	public long getLifetime() {
		return lifetime;
	}

	/**
	 * Only one's own messages (sent, delivered or read) are deleted on the server.
	 */
	public boolean canBeDeleted() {
		return status == 0 || status == 3 || status == 4;
	}

	private String callField(String key) {
		if (type != 8 || content == null) {
			return null;
		}
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))")
			.matcher(content);
		return !m.find() ? null : (m.group(1) != null ? m.group(1) : m.group(2));
	}

	private int callNumber(String key) {
		try {
			String value = callField(key);
			return (value == null) ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getCallDuration() {
		return callNumber("duration");
	}

	public int getCallCauseCode() {
		return callNumber("cause");
	}

	public String getCallCallerNumber() {
		return callField("caller");
	}

	public String getCallCalledNumber() {
		return callField("called");
	}

	/**
	 * The other party: "party", else the called number of an outgoing call, else the caller.
	 */
	public String getCallPartyNumber() {
		String party = callField("party");
		if (party == null) {
			party = (status == 6) ? getCallCalledNumber() : getCallCallerNumber();
		}
		return party;
	}

	@Override
	public String toString() {
		return (content == null) ? "" : content;
	}
}
