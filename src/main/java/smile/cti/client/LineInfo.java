package smile.cti.client;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the client shows of a phone line "line1".."lineN": its state, the parties and the call.
 * States: 0 idle, 1 dialing, 2 alerting, 3 connected, 4 held, 5 conference, 8 disconnected, 9
 * and 10 connected, 15 dialing, 16 held, 18 failed (the description says why). The hash code
 * is the name's, so it stays the same for the line's whole life.
 */
@SuppressWarnings("rawtypes")
public class LineInfo {

	private final String name;
	private int state;
	private String description;
	String partyName = "";
	String partyNumber = "";
	String calledName;
	String callerName;
	String connectedNumber;
	String callId;
	String conferenceId;
	boolean inbound;
	boolean external;
	boolean autoanswer;
	boolean videoEnabled;
	private boolean myVideoEnabled;
	private Map callInfo;
	private long connectionStart;
	private final Set<ContactInfo> contacts = new LinkedHashSet<ContactInfo>();
	private SessionInfo sessionInfo;
	private Activity activity;

	public LineInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	/**
	 * A call that leaves idle by alerting is inbound; a connected state starts the connection
	 * time once; idle clears the call but for its party and description, which the failed-call
	 * screen shows after the line has ended, until the next call.
	 */
	void setState(int state, String party) {
		if (state == 0) {
			calledName = callerName = connectedNumber = callId = conferenceId = null;
			inbound = external = autoanswer = videoEnabled = myVideoEnabled = false;
			callInfo = null;
			connectionStart = 0;
			contacts.clear();
			sessionInfo = null;
			activity = null;
		} else {
			if (this.state == 0) {
				inbound = (state == 2);
				partyName = partyNumber = "";
				description = null;
			}
			if (party != null) {
				partyNumber = party;
			}
			if ((state == 3 || state == 5 || state == 9 || state == 10) && connectionStart == 0) {
				connectionStart = System.currentTimeMillis();
			}
		}
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setStateDescription(String description) {
		this.description = description;
	}

	public String getPartyName() {
		return partyName;
	}

	public String getPartyNumber() {
		return partyNumber;
	}

	public String getCalledName() {
		return calledName;
	}

	public String getCallerName() {
		return callerName;
	}

	public String getConnectedNumber() {
		return connectedNumber;
	}

	/**
	 * Null for a line that only mirrors a call of the server.
	 */
	public String getCallId() {
		return callId;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public boolean isConference() {
		return state == 5 || conferenceId != null;
	}

	public boolean isInbound() {
		return inbound;
	}

	public boolean isExternal() {
		return external;
	}

	public boolean isAutoanswer() {
		return autoanswer;
	}

	/**
	 * The call offers video.
	 */
	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	/**
	 * This side sends video.
	 */
	public boolean isMyVideoEnabledFlag() {
		return myVideoEnabled;
	}

	public void setMyVideoEnabledFlag(boolean enabled) {
		myVideoEnabled = enabled;
	}

	public Set<ContactInfo> getContacts() {
		return contacts;
	}

	public boolean containsParty(ContactInfo contact) {
		return contacts.contains(contact)
			|| (contact.getNumber() != null && (contact.getNumber().equals(partyNumber)
				|| contact.getNumber().equals(connectedNumber)));
	}

	public Map getCallInfo() {
		return callInfo;
	}

	/**
	 * A line takes call info only while it has none; returns whether it took it.
	 */
	public boolean setCallInfo(Map info) {
		if (callInfo != null) {
			return false;
		}
		callInfo = info;
		return true;
	}

	/**
	 * Ms since the line was first connected, 0 before that.
	 */
	public long getConnectionTime() {
		return (connectionStart == 0) ? 0 : System.currentTimeMillis() - connectionStart;
	}

	public long getConnectionStartTimestamp() {
		return connectionStart;
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof LineInfo) && name.equals(((LineInfo) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * The parties' names for several parties, else the party's name or number, else the line name.
	 */
	@Override
	public String toString() {
		if (contacts.size() > 1) {
			String list = contacts.toString();
			return list.substring(1, list.length() - 1);
		}
		if (partyName != null && !partyName.isEmpty()) {
			return partyName;
		}
		return (partyNumber != null && !partyNumber.isEmpty()) ? partyNumber : name;
	}
}
