package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat or call session, built from the server's session map (keys id, name, description,
 * status, dialogtype, admins, created, partystate, conference, channel, avatar, unread, missed,
 * nodisturb, isFavorite...). The parties are the contacts the connector found for the map's ids.
 * <p>
 * Status: below 0 private, served or external sessions (-1 served, -3/-4 calls, -5 sms, -6
 * queue), 0 member, 1 admin, 3 owner, 4 removed, 5 a public channel not joined. Dialog type: 0
 * one-to-one, 1 group, 2 public channel, 3 public group. Messages are kept in time order.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SessionInfo implements Serializable, Comparable<SessionInfo> {

	private static final long serialVersionUID = 1L;

	private final Map properties;
	private List<ContactInfo> parties = new ArrayList<ContactInfo>();
	private List<String> admins;
	private final List<MessageInfo> messages = new ArrayList<MessageInfo>();
	int newMessages;
	int missedCalls;

	public SessionInfo(Map params) {
		properties = new HashMap(params);
		List list = (List) params.get("admins");
		admins = (list != null) ? new ArrayList<String>(list) : new ArrayList<String>();
		newMessages = MessageInfo.intValue(params.get("unread"), 0);
		missedCalls = MessageInfo.intValue(params.get("missed"), 0);
	}

	private int intProperty(String key, int def) {
		return MessageInfo.intValue(properties.get(key), def);
	}

	public String getSessionId() {
		return (String) properties.get("id");
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public void setName(String name) {
		properties.put("name", name);
	}

	public String getDescription() {
		return (String) properties.get("description");
	}

	public int getStatus() {
		return intProperty("status", 0);
	}

	public int getDialogType() {
		return intProperty("dialogtype", 0);
	}

	public boolean isGroup() {
		return getDialogType() == 1;
	}

	public boolean isPublic() {
		return getDialogType() == 2 || getDialogType() == 3;
	}

	/**
	 * A queue session of a service channel.
	 */
	public boolean isChannel() {
		return properties.get("channel") != null;
	}

	/**
	 * The state of the party of a one-to-one session, -1 when unknown.
	 */
	public int getPartyState() {
		return intProperty("partystate", -1);
	}

	public long getCreated() {
		return MessageInfo.longValue(properties.get("created"), 0);
	}

	/**
	 * 0 no conference, 1 an audio and 2 a video conference to join.
	 */
	public int getConferenceState() {
		return intProperty("conference", 0);
	}

	/**
	 * The text typed but not yet sent, never null.
	 */
	public String getInputText() {
		String text = (String) properties.get("inputText");
		return (text == null) ? "" : text;
	}

	public boolean hasAvatar() {
		Object avatar = properties.get("avatar");
		return avatar != null && !Boolean.FALSE.equals(avatar);
	}

	public boolean isNotificationEnabled() {
		return !Boolean.TRUE.equals(properties.get("nodisturb"));
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public List<ContactInfo> getParties() {
		return parties;
	}

	public void setParties(List<ContactInfo> parties) {
		this.parties = new ArrayList<ContactInfo>(parties);
	}

	public List<String> getAdmins() {
		return admins;
	}

	public void setAdmins(List<String> admins) {
		this.admins = new ArrayList<String>(admins);
	}

	/**
	 * The live list, oldest first; lock it to read it while messages arrive.
	 */
	public List<MessageInfo> getMessages() {
		return messages;
	}

	/**
	 * Puts a message in time order, after those of the same time. A message whose id is already
	 * held replaces it. A new unread message (status 1) or missed call (status 12) is counted;
	 * an unread one that comes back read is counted off. Returns false for a replacement.
	 */
	boolean addMessage(MessageInfo message) {
		synchronized (messages) {
			MessageInfo old = removeMessage(message.getId());
			int i = messages.size();
			while (i > 0 && messages.get(i - 1).getTime() > message.getTime()) {
				i--;
			}
			messages.add(i, message);
			if (message.getStatus() == 1) {
				newMessages++;
			} else if (old == null && message.getType() == 8 && message.getStatus() == 12) {
				missedCalls++;
			}
			return old == null;
		}
	}

	/**
	 * Removes the message with that id, counting off an unread one; null when none is held.
	 */
	MessageInfo removeMessage(String id) {
		synchronized (messages) {
			for (int i = 0; id != null && i < messages.size(); i++) {
				if (id.equals(messages.get(i).getId())) {
					MessageInfo old = messages.remove(i);
					if (old.getStatus() == 1 && newMessages > 0) {
						newMessages--;
					}
					return old;
				}
			}
			return null;
		}
	}

	private MessageInfo last(int type, boolean same) {
		synchronized (messages) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				MessageInfo message = messages.get(i);
				if (type == -1 || (message.getType() == type) == same) {
					return message;
				}
			}
			return null;
		}
	}

	public MessageInfo getLastMessage() {
		return last(-1, true);
	}

	/**
	 * The last message that is not a call record.
	 */
	public MessageInfo getLastChatMessage() {
		return last(8, false);
	}

	public MessageInfo getLastCall() {
		return last(8, true);
	}

	public int getNewMessagesCount() {
		return newMessages;
	}

	public int getMissedCallsCount() {
		return missedCalls;
	}

	/**
	 * Sessions with an id are the same session; others only equal themselves.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return (o instanceof SessionInfo) && getSessionId() != null
			&& getSessionId().equals(((SessionInfo) o).getSessionId());
	}

	@Override
	public int hashCode() {
		return (getSessionId() != null) ? getSessionId().hashCode() : System.identityHashCode(this);
	}

	/**
	 * Newest last message first; sessions without messages last.
	 */
	@Override
	public int compareTo(SessionInfo other) {
		MessageInfo m1 = getLastMessage();
		MessageInfo m2 = other.getLastMessage();
		if (m1 == null || m2 == null) {
			return (m1 == m2) ? 0 : (m1 == null ? 1 : -1);
		}
		return Long.compare(m2.getTime(), m1.getTime());
	}

	/**
	 * The name, else the parties' names, such as "Ann, Bob".
	 */
	@Override
	public String toString() {
		if (getName() != null && !getName().isEmpty()) {
			return getName();
		}
		String list = parties.toString();
		return list.substring(1, list.length() - 1);
	}
}
