package smile.android.api.push.firebase;

import smile.cti.client.LineInfo;

/**
 * A call announced by a push message before its line exists: it stands for the line on the call
 * screen and in Telecom, and says what the user did with it (answered or dropped) so that the
 * line, once it rings, gets the same action.
 */
public class PushLineInfo extends LineInfo {

	private static final String PUSH_LINE_NAME = "PushLineInfo";
	/** The hash of every push placeholder, the key its Telecom connection is kept under. */
	public static final int PUSH_LINE_INFO_HASHCODE = PUSH_LINE_NAME.hashCode();

	public enum LineAction {
		EMPTY_ACTION,
		ANSWERED_CALL,
		DROPPED_CALL
	}

	private final String number;
	private final String contactName;
	private final long timestamp = System.currentTimeMillis();
	private volatile LineAction lineAction = LineAction.EMPTY_ACTION;

	public PushLineInfo(String number, String contactName) {
		super(PUSH_LINE_NAME);
		this.number = number == null ? "" : number;
		this.contactName = contactName == null ? "" : contactName;
	}

	public String getNumber() {
		return number;
	}

	public String getContactName() {
		return contactName;
	}

	@Override
	public String getPartyNumber() {
		return number;
	}

	@Override
	public String getPartyName() {
		return contactName;
	}

	/** When the push arrived (ms). */
	public long getTimestamp() {
		return timestamp;
	}

	public LineAction getLineAction() {
		return lineAction;
	}

	@Override
	public String toString() {
		return !contactName.isEmpty() ? contactName : number;
	}
}
