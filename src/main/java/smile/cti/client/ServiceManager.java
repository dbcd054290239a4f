package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.smile.JSONObject;

import smile.cti.phone.Line;
import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.web.client.ClientWebSocket;

/**
 * The client's copy of the server's objects (the owner, contacts, sessions and their messages)
 * and the JSON-RPC connection they come over. sendCommand waits for the server's answer,
 * sendIndication does not; the server's pushes arrive in processCommand. On each connection
 * connectionSet loads the objects ("initObjects"), then the contacts ("getContacts") and the
 * sessions with their latest messages ("getSessions"), then sends the device properties.
 * Calls go through the server connector (SIPMessageConnector): its lines, its phone and the SIP
 * stack. PbxServiceManager adds the PBX's groups, its line events and its call rules.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ServiceManager {
	public static long TIMEOUT = 10000;

	protected ClientConnector client;
	protected SIPMessageConnector server;
	private volatile ClientWebSocket socket;
	private ContactInfo owner;
	private final List<ContactInfo> contacts = new CopyOnWriteArrayList<ContactInfo>();
	private final Map<String, SessionInfo> sessions = new LinkedHashMap<String, SessionInfo>();
	private Map service = new HashMap();
	private List devices = new ArrayList();
	private long timeOffset;
	private boolean trunksDisabled;
	private boolean allowAutoanswer;

	public ServiceManager(ClientConnector client) {
		this.client = client;
	}

	/**
	 * Opens the connection for that user (a refused password throws "... 403 Forbidden") and
	 * loads the server's objects.
	 */
	public void connect(String url, String id, String user, String password) throws Exception {
		disconnect();
		socket = new ClientWebSocket(url, id, user, password, (method, params) -> {
			try {
				processCommand(method, params);
			} catch (Exception e) {
				ResourceStore.error(method, e);
			}
		}) {
			protected void onClose(int prefix, int code) {
				super.onClose(prefix, code);
				connectionLost(this);
			}
		};
		connectionSet();
		if (socket == null) {
			throw new Exception("Not connected");
		}
	}

	public void disconnect() {
		ClientWebSocket old = socket;
		socket = null;
		if (old != null) {
			old.close();
		}
	}

	public boolean isConnected() {
		return socket != null;
	}

	private void connectionLost(ClientWebSocket closed) {
		if (socket == closed) {
			socket = null;
			stateChanged(0);
		}
	}

	public void connectionSet() {
		try {
			initObjects(toMap(sendCommand("initObjects", new HashMap())));
			for (Object map : (List) sendCommand("getContacts", new HashMap())) {
				setContactGroup(addContactInfo(new ContactInfo((Map) map), true));
			}
			synchronized (sessions) {
				sessions.clear();
			}
			for (Object map : (List) sendCommand("getSessions", new HashMap())) {
				putSession((Map) map);
			}
			setDeviceProperties();
		} catch (Exception e) {
			ResourceStore.error("connectionSet", e);
			disconnect();
		}
	}

	/**
	 * The owner ("user"), the service properties ("service"), the server's time, the user's other
	 * connected devices and whether the trunks are enabled.
	 */
	protected void initObjects(Map objects) throws Exception {
		owner = new ContactInfo((Map) objects.get("user"));
		contacts.clear();
		service = (objects.get("service") instanceof Map) ? (Map) objects.get("service") : new HashMap();
		devices = (objects.get("devices") instanceof List) ? (List) objects.get("devices") : new ArrayList();
		timeOffset = MessageInfo.longValue(objects.get("time"), System.currentTimeMillis()) - System.currentTimeMillis();
		Map trunks = (Map) objects.get("trunks");
		trunksDisabled = (trunks != null) && Boolean.FALSE.equals(trunks.get("enabled"));
	}

	/**
	 * Tells the server this device's properties, which it shows to the user's other devices.
	 */
	public void setDeviceProperties() throws Exception {
		Map params = new HashMap();
		params.put("mobile", Boolean.valueOf(isMobileVersion()));
		params.put("autoanswer", Boolean.valueOf(allowAutoanswer));
		sendIndication("setDevice", params);
	}

	public Object sendCommand(String method, Map params) throws Exception {
		ClientWebSocket current = socket;
		if (current == null) {
			throw new Exception("Not connected");
		}
		Object result = current.sendCommand(method, params, TIMEOUT);
		if (result == null) {
			throw new Exception("No answer to " + method);
		}
		return toJava(result);
	}

	public void sendIndication(String method, Map params) throws Exception {
		ClientWebSocket current = socket;
		if (current == null) {
			throw new Exception("Not connected");
		}
		current.sendIndication(method, params);
	}

	static Object toJava(Object value) {
		return (value instanceof JSONObject) ? ((JSONObject) value).getMap() : value;
	}

	static Map toMap(Object value) {
		return (value instanceof Map) ? (Map) value : new HashMap();
	}

	/**
	 * The server's pushes: presence ("state", and "stateChanged" as the server sends it), trunk
	 * state, conference state, sessions, messages and the user's other devices.
	 */
	public void processCommand(String command, Map params) throws Exception {
		if (command.equals("state") || command.equals("stateChanged")) {
			String userid = (String) params.get("userid");
			if (userid == null) {
				return;
			}
			if (userid.equals(getUserId())) {
				myStateChanged(params);
			} else {
				ContactInfo contact = findContact(userid);
				if (contact != null) {
					if (params.containsKey("description")) {
						contact.setProperty("description", params.get("description"));
					}
					contact.setState(MessageInfo.intValue(params.get("state"), -1));
					client.contactStatusChanged(contact);
				}
			}
		} else if (command.equals("trunkState")) {
			trunkState(params);
		} else if (command.equals("conferenceUpdate")) {
			processConferenceUpdate(params);
		} else if (command.equals("devicesChanged")) {
			devices = (List) params.get("devices");
		} else if (command.equals("sessionUpdated")) {
			SessionInfo session = putSession((Map) params.get("session"));
			client.sessionEvent(MessageInfo.intValue(params.get("event"), 4), session);
		} else if (command.equals("sessionDeleted")) {
			SessionInfo session;
			synchronized (sessions) {
				session = sessions.remove(params.get("sessionid"));
			}
			if (session != null) {
				client.sessionEvent(2, session);
			}
		} else if (command.equals("messageReceived") || command.equals("messageUpdated")) {
			SessionInfo session = getSession((String) params.get("sessionid"));
			if (session == null && params.get("session") != null) {
				session = putSession((Map) params.get("session"));
				client.sessionEvent(1, session);
			}
			if (session != null) {
				putMessage(session, (Map) params.get("message"));
			}
		} else if (command.equals("messageRemoved")) {
			SessionInfo session = getSession((String) params.get("sessionid"));
			MessageInfo message = (session == null) ? null : session.removeMessage((String) params.get("id"));
			if (message != null) {
				client.messageRemoved(message, session);
			}
		} else {
			toLog("Unknown command " + command + " " + params);
		}
	}

	// The owner and presence

	public ContactInfo getOwner() {
		return owner;
	}

	public Map getOwnerProperties() {
		return (owner == null) ? new HashMap() : owner.getProperties();
	}

	public ContactInfo getUserInfo() {
		return owner;
	}

	public String getUserId() {
		return (owner == null) ? null : owner.getUserID();
	}

	/**
	 * The owner's state, 0 while not connected.
	 */
	public int getUserState() {
		return (owner == null || socket == null) ? 0 : owner.getState();
	}

	public void stateChanged(int state) {
		if (owner != null) {
			owner.setState(state);
		}
		client.stateChanged(state);
	}

	protected void myStateChanged(Map params) {
		if (params.containsKey("description")) {
			owner.setProperty("description", params.get("description"));
		}
		stateChanged(MessageInfo.intValue(params.get("state"), 0));
	}

	protected void trunkState(Map params) {
		Object state = params.get("state");
		trunksDisabled = (state != null) ? MessageInfo.intValue(state, 1) == 0 : Boolean.FALSE.equals(params.get("enabled"));
	}

	public boolean isTrunksDisabled() {
		return trunksDisabled;
	}

	/**
	 * A session's conference: 0 none, 1 audio, 2 video.
	 */
	protected void processConferenceUpdate(Map params) {
		SessionInfo session = getSession((String) params.get("oid"));
		if (session != null && params.get("state") != null) {
			session.setProperty("conference", params.get("state"));
			client.sessionEvent(4, session);
		}
	}

	public Object getServiceProperty(String key) {
		return service.get(key);
	}

	public boolean isMobileVersion() {
		return Boolean.TRUE.equals(client.getProperty("mobile"));
	}

	public long getServerTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	/**
	 * The user's other connected devices, each a map with its id ("device").
	 */
	public List getDevices() {
		return devices;
	}

	public void setAllowAutoanswer(boolean allow) {
		allowAutoanswer = allow;
	}

	public void toLog(String message) {
		ResourceStore.toLog(message);
	}

	// Contacts

	public List<ContactInfo> getContacts() {
		return contacts;
	}

	/**
	 * A contact known by its user id, its record id or its number.
	 */
	protected ContactInfo findContact(String id) {
		if (id == null) {
			return null;
		}
		for (ContactInfo contact : contacts) {
			if (id.equals(contact.getUserID()) || id.equals(contact.getGlobalId())) {
				return contact;
			}
		}
		for (ContactInfo contact : contacts) {
			if (id.equals(contact.getNumber())) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * A contact already held is updated from the new one and returned; a new one is put last or
	 * first.
	 */
	protected ContactInfo addContactInfo(ContactInfo contact, boolean last) {
		String id = contact.getGlobalId();
		ContactInfo old = (id == null) ? null : findContact(id);
		if (old != null && old != contact) {
			old.updateProperties(contact.getProperties());
			return old;
		}
		if (old == null) {
			if (last) {
				contacts.add(contact);
			} else {
				contacts.add(0, contact);
			}
		}
		return contact;
	}

	/**
	 * Puts a loaded contact in its groups; PbxServiceManager keeps the groups.
	 */
	protected void setContactGroup(ContactInfo contact) {
	}

	protected void removeContact(String id) {
		ContactInfo contact = findContact(id);
		if (contact != null) {
			contacts.remove(contact);
			contact.setStatus(0);
			client.contactStatusChanged(contact);
		}
	}

	protected void contactDeleted(Map params) {
		String id = (String) params.get("userid");
		removeContact((id != null) ? id : (String) params.get("oid"));
	}

	/**
	 * Saves a new personal contact on the server; returns its record id.
	 */
	public String createContact(ContactInfo contact, boolean update) throws Exception {
		Map result = toMap(sendCommand("setContact", contact.getProperties()));
		contact.setProperty("id", result.get("id"));
		addContactInfo(contact, true);
		return (String) result.get("id");
	}

	public void updateContact(ContactInfo contact) throws Exception {
		sendCommand("setContact", contact.getProperties());
	}

	/**
	 * Fills the contact with the details the server keeps for it.
	 */
	public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		contact.updateProperties(toMap(sendCommand("getContactInfo", params)));
		return contact;
	}

	/**
	 * The user's extra info by language, such as {"en": {"Title": "Engineer"}}.
	 */
	public Object getUserInfo(String userid) throws Exception {
		Map params = new HashMap();
		params.put("userid", userid);
		return sendCommand("getUserInfo", params);
	}

	/**
	 * The names of the user's SIP accounts that are on.
	 */
	public List getTrunks(String number) {
		List names = new ArrayList();
		try {
			for (Map account : client.getSIPAccounts()) {
				if (MessageInfo.intValue(account.get("state"), 0) == 1) {
					names.add(account.get("name"));
				}
			}
		} catch (Exception e) {
			ResourceStore.error("getTrunks", e);
		}
		return names;
	}

	// Lines and calls

	public void setServerConnector(SIPMessageConnector server) {
		this.server = server;
	}

	/**
	 * The phone, started with its lines on first use.
	 */
	public PhoneDevice getPhone() throws Exception {
		return server.start(client.getDirectory(), MessageInfo.intValue(client.getProperty("lines"), 2));
	}

	public List<LineInfo> getLines() {
		return client.getLines();
	}

	/**
	 * Called after a line's state changed: a line that starts a call takes the session with its
	 * party.
	 */
	public void lineStateChanged(int state, String party, String desc, Line line) {
		LineInfo lineInfo = (LineInfo) line.getLinePane();
		if ((state == 1 || state == 2) && lineInfo.getSessionInfo() == null) {
			setLineSession(lineInfo, party);
		}
	}

	/**
	 * Gives the line the party's contact and its one-to-one session, when there is one.
	 */
	public void setLineSession(LineInfo lineInfo, String party) {
		ContactInfo contact = findContact(party);
		// a party that is no user of the server is external, as a session with one is
		lineInfo.external = contact == null || !contact.isUser();
		if (contact == null) {
			return;
		}
		lineInfo.getContacts().add(contact);
		lineInfo.partyName = contact.toString();
		try {
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			parties.add(contact);
			lineInfo.setSessionInfo(findSession(parties));
		} catch (Exception e) {
			ResourceStore.error("setLineSession " + party, e);
		}
	}

	public void makeCall(String number) {
		server.makeCall(number, false);
	}

	public void makeVideoCall(String number) {
		server.makeCall(number, true);
	}

	/**
	 * A call through a trunk (phoneNumber, its name) is dialled as it is here; PbxServiceManager
	 * adds the trunk.
	 */
	public void makeCall(String number, String phoneNumber, boolean video) {
		server.makeCall(number, video);
	}

	/**
	 * Answers the line that rings.
	 */
	public void answerCall(String name, boolean video) {
		try {
			PhoneDevice phone = getPhone();
			phone.setVideoMode(video ? 0 : -1);
			phone.setActiveLine(name);
			phone.answerCall();
		} catch (Exception e) {
			ResourceStore.error("answerCall " + name, e);
		}
	}

	public void dropCall(LineInfo lineInfo) {
		try {
			getPhone().dropCall(lineInfo.getName());
		} catch (Exception e) {
			ResourceStore.error("dropCall " + lineInfo, e);
		}
	}

	/**
	 * Drops one party of the line's conference.
	 */
	public void dropCall(LineInfo lineInfo, String number) {
		server.getLines().getLine(lineInfo.getName()).dropParty(number);
	}

	public void dropFromConference(ContactInfo contact) throws Exception {
		Map params = new HashMap();
		params.put("party", contact.getUserID());
		sendIndication("dropConnectedParty", params);
	}

	// Sessions and messages

	public List<SessionInfo> getSessions() {
		synchronized (sessions) {
			return new ArrayList<SessionInfo>(sessions.values());
		}
	}

	public SessionInfo getSession(String id) {
		synchronized (sessions) {
			return (id == null) ? null : sessions.get(id);
		}
	}

	/**
	 * Makes or updates the session of a server map; its "parties" are user ids, resolved to the
	 * contacts held (the owner left out), and its "messages" are added in time order.
	 */
	SessionInfo putSession(Map map) {
		SessionInfo session;
		synchronized (sessions) {
			session = sessions.get(map.get("id"));
			if (session == null) {
				session = new SessionInfo(map);
				sessions.put(session.getSessionId(), session);
			} else {
				for (Map.Entry entry : (Collection<Map.Entry>) map.entrySet()) {
					if (!entry.getKey().equals("messages")) {
						session.setProperty((String) entry.getKey(), entry.getValue());
					}
				}
				if (map.get("admins") != null) {
					session.setAdmins((List) map.get("admins"));
				}
			}
		}
		if (map.get("parties") != null) {
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			for (String userid : (List<String>) map.get("parties")) {
				if (!userid.equals(getUserId())) {
					ContactInfo contact = findContact(userid);
					if (contact == null) {
						// one the user's list lacks, such as an unknown number: no list status (0)
						contact = new ContactInfo(userid);
						contact.setStatus(0);
					}
					parties.add(contact);
				}
			}
			session.setParties(parties);
		}
		if (map.get("messages") != null) {
			for (Object message : (List) map.get("messages")) {
				session.addMessage(createMessage((Map) message));
			}
		}
		return session;
	}

	/**
	 * The session whose parties are just these contacts, or null.
	 */
	public SessionInfo findSession(List<ContactInfo> parties) throws Exception {
		for (SessionInfo session : getSessions()) {
			if (session.getStatus() != 4 && new HashSet(session.getParties()).equals(new HashSet(parties))
				&& (parties.size() > 1 || session.getDialogType() == 0)) {
				return session;
			}
		}
		return null;
	}

	static MessageInfo createMessage(Map map) {
		int type = MessageInfo.intValue(map.get("type"), 0);
		if (type == 2 || type == 13) {
			return new FileInfo(map);
		}
		return (type == 5) ? new EmailInfo(map) : new MessageInfo(map);
	}

	/**
	 * Adds a message, or updates the one held with its id in place (content, and status, which
	 * only moves on: sent 0, delivered 3, read 4; new 1, read 2), so that a file keeps its local
	 * copy and listeners; the listeners hear which it was.
	 */
	MessageInfo putMessage(SessionInfo session, Map map) {
		MessageInfo message = createMessage(map);
		MessageInfo old;
		synchronized (session.getMessages()) {
			old = session.removeMessage(message.getId());
			if (old != null) {
				old.status = Math.max(old.status, message.status);
				old.content = message.content;
				message = old;
			}
			session.addMessage(message);
		}
		if (old != null) {
			client.messageUpdated(message, session);
		} else {
			client.messageReceived(message, session);
		}
		return message;
	}
}
