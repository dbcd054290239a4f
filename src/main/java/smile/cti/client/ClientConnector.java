package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import smile.cti.phone.PhoneDevice;
import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.ClientWebSocket;
import smile.web.client.HttpRequest;
import smile.web.client.Tracker;

/**
 * The client's entry point to the server: sign-in and sign-up, the user's profile and presence,
 * contacts, sessions and messages, files and avatars, SIP accounts and trunks.
 * <p>
 * The server is reached at the property "proxy" when it is set, else at "server": a ws:// or
 * wss:// URL, or a host[:port] reached over wss. The user signs in as "login" with "password" (a
 * char[]); a device keeps its "clientid". Files go over HTTP(S) to the same host and port, with
 * the same credentials: a message's file under /files/SESSIONID/NAME, avatars under
 * /avatars/ID. Local copies are kept under the directory given, in "files" and "avatars".
 * <p>
 * Calls go through the PBX service manager to the phone (PhoneDevice) and its lines on the SIP
 * stack. The phone starts at sign-in when the property "lines" (the number of lines) is set,
 * else on the first call member, with 2 lines; it stops at sign-out.
 * <p>
 * Observers hear the user's state (an Integer), contacts whose presence or status changed, and
 * groups added or removed; session listeners hear sessions and messages, file listeners the
 * files sent, line listeners the lines.
 */
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public class ClientConnector extends Observable implements SessionEventListener, LineEventListener {

	private final File dir;
	private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	final ServiceManager manager;
	private final List<SessionEventListener> sessionListeners = new CopyOnWriteArrayList<SessionEventListener>();
	private final List<FileTransferListener> fileListeners = new CopyOnWriteArrayList<FileTransferListener>();
	private final List<LineEventListener> lineListeners = new CopyOnWriteArrayList<LineEventListener>();
	private final List<LineInfo> lines = new CopyOnWriteArrayList<LineInfo>();
	private List<Map> sipAccounts = new ArrayList<Map>();

	public ClientConnector(File dir) throws Exception {
		this.dir = dir;
		manager = new PbxServiceManager(this);
	}

	File getDirectory() {
		return dir;
	}

	// Properties and listeners

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public void addSessionEventListener(SessionEventListener listener) {
		sessionListeners.add(listener);
	}

	public void addFileTransferListener(FileTransferListener listener) {
		fileListeners.add(listener);
	}

	public void addLineEventListener(LineEventListener listener) {
		lineListeners.add(listener);
	}

	private void notify(Object event) {
		setChanged();
		notifyObservers(event);
	}

	// Callbacks of the service manager

	public void contactStatusChanged(ContactInfo contact) {
		notify(contact);
	}

	public void groupAdded(ContactGroup group) {
		notify(group);
	}

	public void groupRemoved(ContactGroup group) {
		notify(group);
	}

	public void stateChanged(int state) {
		notify(Integer.valueOf(state));
	}

	/**
	 * The property "country", else the country of the default locale.
	 */
	public String getCountryCode() {
		String country = (String) getProperty("country");
		return (country != null) ? country : Locale.getDefault().getCountry();
	}

	/**
	 * A line's new state goes to the line listeners, then to the phone, which clears an idle
	 * line.
	 */
	public void stateChanged(LineInfo lineInfo) {
		for (LineEventListener listener : lineListeners) {
			listener.stateChanged(lineInfo);
		}
		try {
			manager.getPhone().stateChanged(lineInfo);
		} catch (Exception e) {
			ResourceStore.error("stateChanged " + lineInfo, e);
		}
	}

	public void identityChanged(LineInfo lineInfo) {
		for (LineEventListener listener : lineListeners) {
			listener.identityChanged(lineInfo);
		}
	}

	public void setRecording(LineInfo lineInfo, boolean on) {
		for (LineEventListener listener : lineListeners) {
			listener.setRecording(lineInfo, on);
		}
	}

	public void sessionEvent(int event, SessionInfo session) {
		for (SessionEventListener listener : sessionListeners) {
			listener.sessionEvent(event, session);
		}
	}

	public void messagesLoaded(List<MessageInfo> messages, SessionInfo session) {
		for (SessionEventListener listener : sessionListeners) {
			listener.messagesLoaded(messages, session);
		}
	}

	public void messageReceived(MessageInfo message, SessionInfo session) {
		for (SessionEventListener listener : sessionListeners) {
			listener.messageReceived(message, session);
		}
	}

	public void messageUpdated(MessageInfo message, SessionInfo session) {
		for (SessionEventListener listener : sessionListeners) {
			listener.messageUpdated(message, session);
		}
	}

	public void messageRemoved(MessageInfo message, SessionInfo session) {
		for (SessionEventListener listener : sessionListeners) {
			listener.messageRemoved(message, session);
		}
	}

	// Sign-in, sign-up and the account

	String getServerUrl() throws Exception {
		String address = (String) getProperty("proxy");
		if (address == null || address.isEmpty()) {
			address = (String) getProperty("server");
		}
		if (address == null || address.isEmpty()) {
			throw new Exception("No server address");
		}
		return address.contains("://") ? address : "wss://" + address;
	}

	private String getClientId() {
		String id = (String) getProperty("clientid");
		if (id == null) {
			id = UUID.randomUUID().toString();
			setProperty("clientid", id);
		}
		return id;
	}

	/**
	 * Signs in with the properties login and password; a refused password throws an exception
	 * whose message holds "Forbidden". The phone starts too when "lines" is set.
	 */
	public boolean signIn() throws Exception {
		char[] password = (char[]) getProperty("password");
		manager.connect(getServerUrl(), getClientId(), (String) getProperty("login"),
			(password == null) ? null : new String(password));
		if (getProperty("lines") != null) {
			manager.getPhone();
		}
		return manager.getOwner() != null;
	}

	public void signOut() {
		manager.disconnect();
		manager.server.stop();
	}

	/**
	 * Sign-up by "phone" or "email": without a "code" the server sends a code to that address;
	 * with the code it makes the account. Returns {code, message}: code 0 for success, and with
	 * a good code the account's login and password, which are kept for signIn.
	 */
	public Map signUp(Map params) throws Exception {
		ClientWebSocket socket = new ClientWebSocket(getServerUrl(), getClientId(), null, null, (method, args) -> {
		});
		try {
			Object result = socket.sendCommand("signUp", params, ServiceManager.TIMEOUT);
			if (result == null) {
				throw new Exception("No answer to signUp");
			}
			Map map = ServiceManager.toMap(ServiceManager.toJava(result));
			if (MessageInfo.intValue(map.get("code"), -1) == 0 && map.get("login") != null) {
				setProperty("login", map.get("login"));
				setProperty("password", ((String) map.get("password")).toCharArray());
			}
			return map;
		} finally {
			socket.close();
		}
	}

	private static Map map(Object... keysAndValues) {
		Map map = new HashMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private Object send(String method, Object... keysAndValues) throws Exception {
		return manager.sendCommand(method, map(keysAndValues));
	}

	/**
	 * The push token of this device's platform ("gcm"...).
	 */
	public void setDeviceToken(String platform, String token, int flags) throws Exception {
		send("setDeviceToken", "platform", platform, "token", token, "flags", Integer.valueOf(flags));
	}

	public void deleteDevice(String platform) throws Exception {
		send("deleteDevice", "platform", platform);
	}

	/**
	 * Deletes the account on the server and forgets its credentials.
	 */
	public void deleteUser() throws Exception {
		send("deleteUser");
		manager.disconnect();
		setProperty("login", null);
		setProperty("password", null);
	}

	public void changePassword(String oldPassword, String newPassword) throws Exception {
		send("changePassword", "password", oldPassword, "newpassword", newPassword);
		setProperty("password", newPassword.toCharArray());
	}

	public String getUserId() {
		return manager.getUserId();
	}

	/**
	 * The user's own contact; with reload its details are fetched from the server first.
	 */
	public ContactInfo getUserInfo(boolean reload) {
		ContactInfo owner = manager.getOwner();
		if (reload && owner != null) {
			try {
				manager.getContactInfo(owner);
			} catch (Exception e) {
				ResourceStore.error("getUserInfo", e);
			}
		}
		return owner;
	}

	/**
	 * Changes the user's profile with these values.
	 */
	public void updateUserInfo(Map values) throws Exception {
		manager.getOwner().updateProperties(values);
		manager.sendCommand("setProfile", values);
	}

	public int getUserState() {
		return manager.getUserState();
	}

	/**
	 * The user's presence, seen by the other users: 1 online, 2 away, 3 busy, 4 at desk...
	 */
	public void setState(int state, String description) throws Exception {
		send("setState", "state", Integer.valueOf(state), "description", description);
		manager.getOwner().setProperty("description", description);
		manager.stateChanged(state);
	}

	private boolean isPermitted(String permission) {
		ContactInfo owner = manager.getOwner();
		List list = (owner == null) ? null : (List) owner.getProperty("permissions");
		return list != null && list.contains(permission);
	}

	public boolean canChangeState() {
		return isPermitted("state");
	}

	public boolean canChat() {
		return isPermitted("chat");
	}

	public boolean canSeeUsers() {
		return isPermitted("users");
	}

	public boolean canSetPBXOptions() {
		return isPermitted("pbx");
	}

	/**
	 * Another device connected as this user (a map with its "device" id), or null.
	 */
	public Object getConnectedDeviceInfo() {
		List devices = manager.getDevices();
		return (devices == null || devices.isEmpty()) ? null : devices.get(0);
	}

	/**
	 * A server time in this device's clock.
	 */
	public long getLocalTime(long serverTime) {
		return serverTime - (manager.getServerTime() - System.currentTimeMillis());
	}

	private List serviceList(String key) {
		Object list = manager.getServiceProperty(key);
		return (list instanceof List) ? (List) list : new ArrayList();
	}

	/**
	 * Web pages for the menu, each {title, url}.
	 */
	public List<HashMap> getCustomPages() {
		return serviceList("pages");
	}

	/**
	 * Outside contact services, each {name, url}.
	 */
	public List<HashMap<String, ?>> getServices() {
		return serviceList("services");
	}

	public List<String> getTags() {
		return serviceList("tags");
	}

	public void setLocation(double latitude, double longitude) throws Exception {
		manager.sendIndication("setLocation", map("latitude", Double.valueOf(latitude), "longitude", Double.valueOf(longitude)));
	}

	public void clearMissedCallsIndication() {
		for (SessionInfo session : manager.getSessions()) {
			session.missedCalls = 0;
		}
	}

	// Contacts

	/**
	 * A contact by user id, record id or number; the user's own id gives the user's contact.
	 */
	public ContactInfo getContact(String id) {
		if (id != null && id.equals(getUserId())) {
			return manager.getOwner();
		}
		return manager.findContact(id);
	}

	/**
	 * The contact of a message's sender, asked of the server when it is not held yet.
	 */
	public ContactInfo getContactInfo(String userid) {
		ContactInfo contact = getContact(userid);
		if (contact == null && userid != null && manager.isConnected()) {
			try {
				contact = manager.addContactInfo(manager.getContactInfo(new ContactInfo(userid)), true);
			} catch (Exception e) {
				ResourceStore.error("getContactInfo " + userid, e);
			}
		}
		return contact;
	}

	public ContactInfo findContactByUserId(String userid) {
		for (ContactInfo contact : manager.getContacts()) {
			if (contact.getUserID() != null && contact.getUserID().equals(userid)) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * The contacts whose name, or one of whose numbers, starts with the prefix (any case), from
	 * offset on, at most max of them.
	 */
	public List<ContactInfo> findContacts(String prefix, int offset, int max) throws Exception {
		String text = prefix.toLowerCase();
		List<ContactInfo> found = new ArrayList<ContactInfo>();
		for (ContactInfo contact : manager.getContacts()) {
			boolean match = contact.toString().toLowerCase().startsWith(text);
			for (String number : contact.getPhoneNumbers()) {
				match |= number.startsWith(prefix);
			}
			if (match) {
				found.add(contact);
			}
		}
		return new ArrayList<ContactInfo>(found.subList(Math.min(offset, found.size()), Math.min(offset + max, found.size())));
	}

	/**
	 * Saves the user's own profile; with sync the avatar is sent too.
	 */
	public void setUserInfo(ContactInfo contact, boolean sync) throws ContactException {
		try {
			ContactInfo owner = manager.getOwner();
			if (contact != owner) {
				owner.updateProperties(contact.getProperties());
			}
			manager.sendCommand("setProfile", owner.getProperties());
			if (sync) {
				putAvatar(owner.getUserID());
			}
		} catch (Exception e) {
			throw new ContactException(e.getMessage());
		}
	}

	/**
	 * Saves a contact: a new one is made on the server, a known one updated; with sync the
	 * avatar is sent too.
	 */
	public void setContactInfo(ContactInfo contact, boolean sync) throws Exception {
		if (contact.getGlobalId() == null) {
			manager.createContact(contact, sync);
		} else {
			manager.updateContact(contact);
		}
		if (sync) {
			putAvatar(contact.getGlobalId());
		}
	}

	/**
	 * The contact list status (3 blocked, 4 in the list) and the favourite mark.
	 */
	public void updateContactStatus(ContactInfo contact, int status) throws Exception {
		send("setContactStatus", "id", contact.getGlobalId(), "status", Integer.valueOf(status),
			"favorite", Boolean.valueOf(contact.isFavorite()));
		contact.setStatus(status);
		contactStatusChanged(contact);
	}

	public void deleteContact(ContactInfo contact) throws Exception {
		send("deleteContact", "id", contact.getGlobalId());
		manager.removeContact(contact.getGlobalId());
	}

	public void blockContact(ContactInfo contact) throws Exception {
		updateContactStatus(contact, 3);
	}

	public void unblockContact(ContactInfo contact) throws Exception {
		updateContactStatus(contact, 4);
	}

	/**
	 * Asks a user to be a contact; returns the new status (2, waiting for the answer).
	 */
	public int inviteContact(ContactInfo contact, String message) throws Exception {
		Map result = ServiceManager.toMap(send("inviteContact", "userid", contact.getUserID(), "message", message));
		contact.setStatus(MessageInfo.intValue(result.get("status"), -1));
		return contact.getStatus();
	}

	public void sendContactAccept(String userid, String message) throws Exception {
		send("acceptContact", "userid", userid, "message", message);
		setContactStatus(userid, 4);
	}

	public void sendContactReject(String userid) throws Exception {
		send("rejectContact", "userid", userid);
		setContactStatus(userid, 0);
	}

	private void setContactStatus(String userid, int status) {
		ContactInfo contact = getContact(userid);
		if (contact != null) {
			contact.setStatus(status);
			contactStatusChanged(contact);
		}
	}

	/**
	 * Saves contacts from the phone book; with replace the user's other personal contacts go.
	 */
	public void uploadContacts(List<ContactInfo> list, boolean replace) throws Exception {
		List maps = new ArrayList();
		for (ContactInfo contact : list) {
			maps.add(contact.getProperties());
		}
		List ids = (List) send("uploadContacts", "contacts", maps, "replace", Boolean.valueOf(replace));
		if (replace) {
			for (ContactInfo contact : manager.getContacts()) {
				if (contact.isCustom() && !list.contains(contact)) {
					manager.removeContact(contact.getGlobalId());
				}
			}
		}
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setProperty("id", ids.get(i));
			manager.addContactInfo(list.get(i), true);
		}
	}

	/**
	 * Adds one of the user's own details ({label, value}) and saves the profile.
	 */
	public void addUserContact(Map detail) throws Exception {
		manager.getOwner().addUserDetail((String) detail.get("label"), (String) detail.get("value"));
		saveUserDetails();
	}

	public void updateUserContact(Map detail) throws Exception {
		manager.getOwner().setUserDetail((String) detail.get("label"), (String) detail.get("value"));
		saveUserDetails();
	}

	public void removeUserContact(Map detail) throws Exception {
		ContactInfo owner = manager.getOwner();
		for (ContactInfo.Detail old : owner.getUserDetails()) {
			if (old.getLabel().equals(detail.get("label")) && old.getText().equals(detail.get("value"))) {
				owner.removeUserDetail(old);
			}
		}
		saveUserDetails();
	}

	private void saveUserDetails() throws Exception {
		Map details = manager.getOwner().getPropertiesMap("details");
		send("setProfile", "details", (details != null) ? details : new HashMap());
	}

	/**
	 * Merges a contact into another and returns the one kept: each personal detail of "from"
	 * that "into" lacks is added to it (an unknown caller's number), the phone book link moves
	 * over, "into" is saved and "from", if the user's list holds it, deleted.
	 */
	public ContactInfo mergeContacts(ContactInfo into, ContactInfo from) throws Exception {
		for (ContactInfo.Detail detail : from.getCustomDetails()) {
			boolean held = false;
			for (ContactInfo.Detail old : into.getCustomDetails()) {
				held |= old.getLabel().equals(detail.getLabel()) && String.valueOf(old.getText()).equals(detail.getText());
			}
			if (!held) {
				into.addCustomDetail(detail.getLabel(), detail.getText());
			}
		}
		// a caller that is no contact is known by its number alone, which it brings
		boolean held = from.getGlobalId() != null && getContact(from.getGlobalId()) != null;
		if (!held && from.getPhoneNumbers().isEmpty() && from.getUserID() != null) {
			into.addCustomDetail("Phone", from.getUserID());
		}
		if (into.getLocalId() == null && from.getLocalId() != null) {
			into.setProperty("localid", from.getLocalId());
		}
		setContactInfo(into, false);
		if (held && !from.equals(into)) {
			deleteContact(from);
		}
		return into;
	}

	/**
	 * A contact of an outside service, saved once the service's page has accepted it.
	 */
	public void setServiceContact(ContactInfo contact) throws Exception {
		setContactInfo(contact, false);
	}

	public void deleteServiceContact(ContactInfo contact) throws Exception {
		deleteContact(contact);
	}

	/**
	 * The contacts that an outside service (one of getServices) holds, to import.
	 */
	public List<ContactInfo> getServiceContacts(String serviceId) throws Exception {
		List<ContactInfo> contacts = new ArrayList<ContactInfo>();
		for (Object map : (List) send("getServiceContacts", "serviceid", serviceId)) {
			contacts.add(new ContactInfo((Map) map));
		}
		return contacts;
	}

	/**
	 * A speed dial the user makes; a number starting with '*' is a feature code.
	 */
	public ContactInfo setSpeedDialContact(String name, String number) throws Exception {
		ContactInfo contact = new ContactInfo(map("kind", "speeddial", "custom", Boolean.TRUE, "name", name,
			"number", number, "type", number.startsWith("*") ? "feature" : "number"));
		manager.createContact(contact, false);
		return contact;
	}

	public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
		deleteContact(contact);
	}

	/**
	 * The contact's web links, each {title, url}, in a list the caller may change.
	 */
	public List getContactLinks(ContactInfo contact) {
		Object links = contact.getProperty("links");
		return (links instanceof List) ? new ArrayList((List) links) : new ArrayList();
	}

	/**
	 * Fills the contact's activities (its calls) from the server.
	 */
	public void getActivities(ContactInfo contact) throws Exception {
		List list = (List) send("getActivities", "userid", contact.getUserID());
		synchronized (contact.getActivities()) {
			contact.getActivities().clear();
			for (Object params : list) {
				contact.getActivities().add(new Activity((Map) params));
			}
		}
	}

	public void updateActivity(Activity activity) throws Exception {
		manager.sendCommand("updateActivity", activity.params);
	}

	/**
	 * A contact group of the user with these members (user ids).
	 */
	public void createContactList(String name, List<String> members) throws Exception {
		send("createContactList", "name", name, "members", members);
	}

	// Avatars

	private File avatarFile(String id) {
		File avatars = new File(dir, "avatars");
		avatars.mkdirs();
		return new File(avatars, id);
	}

	private HttpRequest request(String path) throws Exception {
		String url = getServerUrl().replaceFirst("^ws", "http");
		int slash = url.indexOf('/', url.indexOf("://") + 3);
		HttpRequest request = new HttpRequest(((slash == -1) ? url : url.substring(0, slash)) + path);
		char[] password = (char[]) getProperty("password");
		request.setCredentials((String) getProperty("login"), (password == null) ? null : new String(password));
		return request;
	}

	/**
	 * The local copy of an avatar, null when none was loaded.
	 */
	public File getAvatar(ContactInfo contact) {
		return existing(avatarFile(contact.getId()));
	}

	public File getAvatar(SessionInfo session) {
		return existing(avatarFile(session.getSessionId()));
	}

	private static File existing(File file) {
		return file.exists() ? file : null;
	}

	public void loadAvatar(ContactInfo contact) {
		if (contact.hasAvatar() && loadAvatar(contact.getId())) {
			contactStatusChanged(contact);
		}
	}

	public void loadAvatar(SessionInfo session) {
		if (session.hasAvatar() && loadAvatar(session.getSessionId())) {
			sessionEvent(3, session);
		}
	}

	private boolean loadAvatar(String id) {
		try {
			HttpRequest request = request("/avatars/" + id);
			try {
				return request.get(avatarFile(id)) == 200;
			} finally {
				request.close();
			}
		} catch (Exception e) {
			ResourceStore.error("loadAvatar " + id, e);
			return false;
		}
	}

	/**
	 * A new avatar for the user, a personal contact or a session; the profile, contact or
	 * session is saved after it (setUserInfo, setContactInfo or updateSession with sync).
	 */
	public void setAvatar(ContactInfo contact, File file) throws Exception {
		Utils.copyFile(file, avatarFile(contact.getId()));
		contact.setProperty("avatar", Boolean.TRUE);
	}

	public void setAvatar(SessionInfo session, File file) throws Exception {
		Utils.copyFile(file, avatarFile(session.getSessionId()));
		session.setProperty("avatar", Boolean.TRUE);
	}

	private void putAvatar(String id) throws Exception {
		File file = avatarFile(id);
		if (file.exists()) {
			put("/avatars/" + id, file, null);
		}
	}

	private void put(String path, File file, Tracker tracker) throws Exception {
		HttpRequest request = request(path);
		try {
			int code = request.put(file, tracker);
			if (code != 200 && code != 201) {
				throw new Exception("HTTP " + code + " " + path);
			}
		} finally {
			request.close();
		}
	}

	// Sessions

	/**
	 * The one-to-one session with the contact, made when there is none yet; null when it could
	 * not be made.
	 */
	public SessionInfo getSession(ContactInfo contact) {
		try {
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			parties.add(contact);
			SessionInfo session = manager.findSession(parties);
			return (session != null) ? session : createSession(parties, null);
		} catch (Exception e) {
			ResourceStore.error("getSession " + contact, e);
			return null;
		}
	}

	public SessionInfo getSessionInfo(String id) {
		return manager.getSession(id);
	}

	private static List<String> userIds(Collection<ContactInfo> contacts) {
		List<String> ids = new ArrayList<String>();
		if (contacts != null) {
			for (ContactInfo contact : contacts) {
				// one who is no user, such as a typed number of an SMS chat, goes by the number
				ids.add((contact.getUserID() != null) ? contact.getUserID() : contact.getPrimaryPhoneNumber());
			}
		}
		return ids;
	}

	/**
	 * A one-to-one session with one contact, else a group.
	 */
	public SessionInfo createSession(List<ContactInfo> parties, String name) throws Exception {
		return createSession(parties, name, (parties.size() == 1) ? 0 : 1);
	}

	/**
	 * A session of that dialog type: 0 one-to-one, 1 group, 2 public channel, 3 public group.
	 */
	public SessionInfo createSession(List<ContactInfo> parties, String name, int dialogType) throws Exception {
		return createSession(parties, name, dialogType, null);
	}

	private SessionInfo createSession(List<ContactInfo> parties, String name, int dialogType, String description) throws Exception {
		Map map = ServiceManager.toMap(send("createSession", "parties", userIds(parties), "name", name,
			"dialogtype", Integer.valueOf(dialogType), "description", description));
		SessionInfo session = manager.putSession(map);
		sessionEvent(1, session);
		return session;
	}

	public SessionInfo createPublic(String name, List<ContactInfo> parties, String description, File avatar) throws Exception {
		SessionInfo session = createSession(parties, name, 2, description);
		if (avatar != null) {
			setAvatar(session, avatar);
			updateSession(session, -1, null, true);
		}
		return session;
	}

	public List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
		List<ContactInfo> members = new ArrayList<ContactInfo>();
		for (Object userid : (List) send("getMembers", "sessionid", session.getSessionId())) {
			ContactInfo contact = getContact((String) userid);
			members.add((contact != null) ? contact : new ContactInfo((String) userid));
		}
		return members;
	}

	/**
	 * Sends the session's name, description and admins. Action 0 makes the contacts (with the
	 * user) its parties, 1 adds them and 2 removes them (the user leaves by removing himself);
	 * -1 changes no party. With sync the avatar is sent too.
	 */
	public void updateSession(SessionInfo session, int action, Set<ContactInfo> contacts, boolean sync) throws Exception {
		if (sync) {
			putAvatar(session.getSessionId());
		}
		Map map = ServiceManager.toMap(send("updateSession", "sessionid", session.getSessionId(), "action", Integer.valueOf(action),
			"name", session.getName(), "description", session.getDescription(), "admins", session.getAdmins(),
			"parties", userIds(contacts), "avatar", Boolean.valueOf(session.hasAvatar())));
		sessionEvent(sync ? 3 : 4, manager.putSession(map));
	}

	/**
	 * The user's own setting of a session, such as "nodisturb" or "isFavorite".
	 */
	public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		send("setSessionProperty", "sessionid", session.getSessionId(), "name", key, "value", value);
		session.setProperty(key, value);
	}

	/**
	 * Closes a served session for all its parties.
	 */
	public void closeSession(SessionInfo session) throws Exception {
		manager.putSession(ServiceManager.toMap(send("closeSession", "sessionid", session.getSessionId())));
		sessionEvent(4, session);
	}

	/**
	 * Removes the session from the user's list; a new message brings it back.
	 */
	public void deleteSession(SessionInfo session) throws Exception {
		send("deleteSession", "sessionid", session.getSessionId());
		manager.processCommand("sessionDeleted", map("sessionid", session.getSessionId()));
	}

	// Messages

	public MessageInfo sendMessage(String text, SessionInfo session) throws Exception {
		return sendMessage(text, session, 0, null, null);
	}

	public MessageInfo sendMessage(String text, SessionInfo session, int type, List recipients) throws Exception {
		return sendMessage(text, session, type, recipients, null);
	}

	/**
	 * Sends a message (type 0 text when below 0) to the session, or only to some of its
	 * parties; a reply names the message it answers.
	 */
	public MessageInfo sendMessage(String text, SessionInfo session, int type, List recipients, MessageInfo replyTo) throws Exception {
		Map params = map("sessionid", session.getSessionId(), "content", text, "type", Integer.valueOf(Math.max(type, 0)));
		if (recipients != null && !recipients.isEmpty()) {
			params.put("recipients", recipients);
		}
		if (replyTo != null) {
			params.put("subjectid", replyTo.getId());
		}
		return manager.putMessage(session, ServiceManager.toMap(manager.sendCommand("sendMessage", params)));
	}

	public void updateMessage(SessionInfo session, MessageInfo message) throws Exception {
		manager.putMessage(session, ServiceManager.toMap(send("updateMessage", "sessionid", session.getSessionId(),
			"id", message.getId(), "content", message.getContent())));
	}

	private static List<String> messageIds(List<MessageInfo> messages) {
		List<String> ids = new ArrayList<String>();
		for (MessageInfo message : messages) {
			ids.add(message.getId());
		}
		return ids;
	}

	/**
	 * Marks messages; 2 marks received ones read, and their senders see them read (4).
	 */
	public void markMessages(SessionInfo session, List<MessageInfo> messages, int mark) throws Exception {
		for (Object map : (List) send("markMessages", "sessionid", session.getSessionId(), "ids", messageIds(messages),
			"status", Integer.valueOf(mark))) {
			manager.putMessage(session, (Map) map);
		}
	}

	/**
	 * Marks the session's new messages read.
	 */
	public void sendRead(SessionInfo session) {
		List<MessageInfo> unread = new ArrayList<MessageInfo>();
		synchronized (session.getMessages()) {
			for (MessageInfo message : session.getMessages()) {
				if (message.getStatus() == 1) {
					unread.add(message);
				}
			}
		}
		try {
			if (!unread.isEmpty()) {
				markMessages(session, unread, 2);
			}
		} catch (Exception e) {
			ResourceStore.error("sendRead", e);
		}
	}

	/**
	 * Deletes one of the user's own messages for every party.
	 */
	public void deleteMessage(SessionInfo session, MessageInfo message) throws Exception {
		send("deleteMessage", "sessionid", session.getSessionId(), "id", message.getId());
		removeMessages(session, java.util.Collections.singletonList(message));
	}

	/**
	 * Clears the session's history for the user.
	 */
	public void deleteMessages(SessionInfo session) throws Exception {
		send("deleteMessages", "sessionid", session.getSessionId());
		synchronized (session.getMessages()) {
			removeMessages(session, new ArrayList<MessageInfo>(session.getMessages()));
		}
	}

	/**
	 * Removes messages from the session held here only.
	 */
	public void removeMessages(SessionInfo session, List<MessageInfo> messages) {
		for (MessageInfo message : messages) {
			MessageInfo removed = session.removeMessage(message.getId());
			if (removed != null) {
				messageRemoved(removed, session);
			}
		}
	}

	public void removeMessageInfo(String id) {
		for (SessionInfo session : manager.getSessions()) {
			MessageInfo message = session.removeMessage(id);
			if (message != null) {
				messageRemoved(message, session);
			}
		}
	}

	public MessageInfo getMessageInfo(String messageId, String sessionId) {
		SessionInfo session = manager.getSession(sessionId);
		if (session != null) {
			synchronized (session.getMessages()) {
				for (MessageInfo message : session.getMessages()) {
					if (message.getId().equals(messageId)) {
						return message;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the messages before the oldest one held.
	 */
	public void loadPreviousMessages(SessionInfo session) throws Exception {
		List<MessageInfo> messages = session.getMessages();
		synchronized (messages) {
			loadPreviousMessages(session, messages.isEmpty() ? manager.getServerTime() + 1 : messages.get(0).getTime());
		}
	}

	/**
	 * Loads up to 20 messages older than that server time; listeners get them together.
	 */
	public void loadPreviousMessages(SessionInfo session, long time) throws Exception {
		List<MessageInfo> loaded = new ArrayList<MessageInfo>();
		for (Object map : (List) send("getMessages", "sessionid", session.getSessionId(), "before", Long.valueOf(time),
			"count", Integer.valueOf(20))) {
			MessageInfo message = ServiceManager.createMessage((Map) map);
			session.addMessage(message);
			loaded.add(message);
		}
		messagesLoaded(loaded, session);
	}

	/**
	 * Tells the other parties that the user is typing, or stopped.
	 */
	public void sendTypingIndication(SessionInfo session, boolean typing) throws Exception {
		manager.sendIndication("typing", map("sessionid", session.getSessionId(), "typing", Boolean.valueOf(typing)));
	}

	/**
	 * Sends a contact card (type 10 unless given): its name, number and phone numbers as JSON.
	 */
	public void sendContact(ContactInfo contact, SessionInfo session, int type) throws Exception {
		JSONObject card = new JSONObject();
		card.put("name", contact.getName());
		card.put("number", contact.getNumber());
		card.put("phones", new org.json.JSONArray(contact.getPhoneNumbers()));
		sendMessage(card.toString(), session, (type < 0) ? 10 : type, null);
	}

	private List<SessionInfo> find(String text, boolean server, boolean calls) {
		String lower = text.toLowerCase();
		List<SessionInfo> found = new ArrayList<SessionInfo>();
		if (server) {
			try {
				for (Object map : (List) send("findSessions", "text", text, "calls", Boolean.valueOf(calls))) {
					found.add(manager.putSession((Map) map));
				}
			} catch (Exception e) {
				ResourceStore.error("find " + text, e);
			}
		}
		for (SessionInfo session : manager.getSessions()) {
			if (!found.contains(session) && (!calls || session.getLastCall() != null)
				&& session.toString().toLowerCase().contains(lower)) {
				found.add(session);
			}
		}
		return found;
	}

	/**
	 * The chats whose name holds the text; with server, also those with a message holding it.
	 */
	public List<SessionInfo> findInChats(String text, boolean server) {
		return find(text, server, false);
	}

	/**
	 * The sessions with calls whose name holds the text; with server, also those with a call
	 * record holding it.
	 */
	public List<SessionInfo> findInCalls(String text, boolean server) {
		return find(text, server, true);
	}

	/**
	 * Deletes a session's call records for the user.
	 */
	public void removeCallHistory(String sessionId) throws Exception {
		send("deleteMessages", "sessionid", sessionId, "type", Integer.valueOf(8));
		SessionInfo session = manager.getSession(sessionId);
		if (session != null) {
			removeCalls(session);
		}
	}

	/**
	 * Deletes the call records of one session, or of all with null.
	 */
	public void removeCalls(String sessionId) throws Exception {
		if (sessionId != null) {
			removeCallHistory(sessionId);
			return;
		}
		send("deleteMessages", "type", Integer.valueOf(8));
		for (SessionInfo session : manager.getSessions()) {
			removeCalls(session);
		}
	}

	private void removeCalls(SessionInfo session) {
		List<MessageInfo> calls = new ArrayList<MessageInfo>();
		synchronized (session.getMessages()) {
			for (MessageInfo message : session.getMessages()) {
				if (message.getType() == 8) {
					calls.add(message);
				}
			}
		}
		removeMessages(session, calls);
		session.missedCalls = 0;
	}

	// Files

	private File filesDir() {
		File files = new File(dir, "files");
		files.mkdirs();
		return files;
	}

	/**
	 * The local copy of a message's file: where it was sent from or loaded to, else where it
	 * will be loaded.
	 */
	public File getFile(FileInfo fileInfo) {
		String path = fileInfo.getFilePath();
		return (path != null) ? new File(path) : new File(filesDir(), new File(fileInfo.getContent()).getName());
	}

	private SessionInfo sessionOf(MessageInfo message) {
		for (SessionInfo session : manager.getSessions()) {
			if (getMessageInfo(message.getId(), session.getSessionId()) == message) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Tells the file and the listeners how a transfer goes.
	 */
	private class Transfer implements Tracker {
		final FileInfo fileInfo;
		final List<FileTransferListener> listeners;

		Transfer(FileInfo fileInfo, List<FileTransferListener> listeners) {
			this.fileInfo = fileInfo;
			this.listeners = listeners;
			fileInfo.transferStarted();
			for (FileTransferListener listener : listeners) {
				listener.transferStarted(fileInfo);
			}
		}

		public void setFileLength(long length) {
			fileInfo.size = length;
		}

		public void onload(int count) {
			fileInfo.transferProgress();
			for (FileTransferListener listener : listeners) {
				listener.transferProgress(fileInfo);
			}
		}

		void ended(String path) {
			fileInfo.transferEnded(path);
			for (FileTransferListener listener : listeners) {
				listener.transferEnded(fileInfo);
			}
		}
	}

	/**
	 * Sends a file into a session as a message of that type (13 voice message, else 2 file): it is
	 * put on the server as "USERID-NAME", then the message goes out. The file listeners follow
	 * the transfer; the message's id is known once it has ended.
	 */
	public void sendFile(File file, SessionInfo session, int type) throws Exception {
		type = (type == 13) ? 13 : 2; // the share screen sends plain files with 0
		String content = getUserId() + "-" + file.getName();
		FileInfo fileInfo = new FileInfo(map("sender", getUserId(), "content", content, "type", Integer.valueOf(type),
			"status", Integer.valueOf(0), "path", file.getPath(), "size", Long.valueOf(file.length())));
		Transfer transfer = new Transfer(fileInfo, fileListeners);
		try {
			put("/files/" + session.getSessionId() + "/" + content, file, transfer);
			Map params = map("sessionid", session.getSessionId(), "content", content, "type", Integer.valueOf(type),
				"size", Long.valueOf(file.length()));
			FileInfo sent = (FileInfo) ServiceManager.createMessage(ServiceManager.toMap(manager.sendCommand("sendMessage", params)));
			fileInfo.id = sent.getId();
			fileInfo.time = sent.getTime();
			fileInfo.status = sent.getStatus();
			session.addMessage(fileInfo);
			messageReceived(fileInfo, session);
			transfer.ended(file.getPath());
		} catch (Exception e) {
			transfer.ended(null);
			throw e;
		}
	}

	/**
	 * Puts a file on the server under that name, such as "bugreport/1700000000_client.txt".
	 */
	public void sendFile(String resource, File file) throws Exception {
		put("/" + resource, file, null);
	}

	/**
	 * Loads a message's file into its local copy; the file's listeners follow the transfer.
	 */
	public void loadFile(FileInfo fileInfo) throws Exception {
		SessionInfo session = sessionOf(fileInfo);
		if (session == null) {
			throw new Exception("No session for " + fileInfo.getId());
		}
		load("/files/" + session.getSessionId() + "/" + fileInfo.getContent(), getFile(fileInfo), fileInfo, null);
	}

	/**
	 * Loads the server's file of that name (under /files) into the file.
	 */
	public void loadFile(File file, FileTransferListener listener) throws Exception {
		load("/files/" + file.getName(), file, new FileInfo(map("content", file.getName(), "type", Integer.valueOf(2))), listener);
	}

	private void load(String path, File file, FileInfo fileInfo, FileTransferListener listener) throws Exception {
		List<FileTransferListener> listeners = new ArrayList<FileTransferListener>();
		if (listener != null) {
			listeners.add(listener);
		}
		Transfer transfer = new Transfer(fileInfo, listeners);
		String copy = null;
		try {
			HttpRequest request = request(path);
			try {
				int code = request.get(file, transfer);
				if (code != 200 && code != 304) {
					throw new Exception("HTTP " + code + " " + path);
				}
			} finally {
				request.close();
			}
			copy = file.getPath();
		} finally {
			transfer.ended(copy);
		}
	}

	/**
	 * Loads a call's recording (under /records) on its own thread; the listener follows it.
	 */
	public void getRecord(String path, FileTransferListener listener) {
		new Thread(() -> {
			try {
				load("/records/" + path, new File(filesDir(), new File(path).getName()),
					new FileInfo(map("content", path, "type", Integer.valueOf(2))), listener);
			} catch (Exception e) {
				ResourceStore.error("getRecord " + path, e);
			}
		}, "getRecord").start();
	}

	public void deleteFile(File file) {
		file.delete();
	}

	/**
	 * Deletes the local copies of all files.
	 */
	public void deleteFiles() {
		File[] files = filesDir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	// Calls

	private PhoneDevice phone() {
		try {
			return manager.getPhone();
		} catch (Exception e) {
			throw new IllegalStateException("No phone: " + e.getMessage(), e);
		}
	}

	/**
	 * The lines, each with its state and party: the phone's, once it has started.
	 */
	public List<LineInfo> getLines() {
		return lines;
	}

	/**
	 * Calls the session's party (the primary number of its contact), or joins the conference of
	 * a group session (CONFERENCE*ID, VIDEOCONFERENCE*ID for video).
	 */
	public void makeCall(SessionInfo session, boolean video) {
		String number;
		if (session.getConferenceState() > 0 || session.getParties().size() > 1) {
			number = (video ? PbxServiceManager.VIDEOCONFERENCE_ : PbxServiceManager.CONFERENCE_) + "*" + session.getSessionId();
		} else {
			number = session.getParties().get(0).getPrimaryPhoneNumber();
		}
		manager.makeCall(number, null, video);
	}

	/**
	 * A video call to a user.
	 */
	public void makeVideoCall(String userid) {
		ContactInfo contact = getContact(userid);
		manager.makeVideoCall((contact != null) ? contact.getPrimaryPhoneNumber() : userid);
	}

	public void answerCall(LineInfo lineInfo, boolean video) {
		lineInfo.setMyVideoEnabledFlag(video);
		manager.answerCall(lineInfo.getName(), video);
	}

	public void dropCall(LineInfo lineInfo) {
		manager.dropCall(lineInfo);
	}

	/**
	 * Holds the line's call, or takes it back from hold.
	 */
	public void holdCall(LineInfo lineInfo) {
		phone().holdCall(lineInfo.getName());
	}

	/**
	 * The line that gets the microphone and speaker; a ringing line is answered.
	 */
	public void setActiveLine(LineInfo lineInfo) {
		phone().setActiveLine(lineInfo.getName());
	}

	/**
	 * Transfers a call to the party of another line: the two calls are joined.
	 */
	public void transferCall(LineInfo lineInfo, LineInfo target) {
		phone().join(lineInfo.getName(), target.getName());
	}

	/**
	 * Joins the line's call to a conference with the active call.
	 */
	public void joinToConference(LineInfo lineInfo) {
		PhoneDevice phone = phone();
		phone.setActiveLine(lineInfo.getName());
		phone.makeConference();
	}

	public void dropFromConference(ContactInfo contact) throws Exception {
		manager.dropFromConference(contact);
	}

	/**
	 * A key pressed on the active line's call.
	 */
	public void sendDigit(char digit) {
		phone().sendChar(digit);
	}

	public void playTone(String name) {
		phone().playTone(name);
	}

	public void stopPlayRing() {
		phone().stopPlay();
	}

	public void startVideo() {
		phone().setCapturing(true);
	}

	public void stopVideo() {
		phone().setCapturing(false);
	}

	public boolean isCapturing() {
		return phone().isCapturing();
	}

	public void setCapturing(boolean capturing) {
		phone().setCapturing(capturing);
	}

	// SIP accounts and trunks

	/**
	 * The user's SIP accounts (trunks), each {oid, name, domain, user, pass, state, sms...}.
	 */
	public List<Map> getSIPAccounts() throws Exception {
		sipAccounts = (List<Map>) send("getSIPAccounts");
		return sipAccounts;
	}

	/**
	 * Saves a SIP account, new when it has no oid.
	 */
	public void setSIPAccount(Map account) throws Exception {
		Map result = ServiceManager.toMap(manager.sendCommand("setSIPAccount", account));
		account.put("oid", result.get("oid"));
	}

	/**
	 * 1 turns the account on, 0 off.
	 */
	public void setSIPAccountState(String oid, int state) throws Exception {
		send("setSIPAccountState", "oid", oid, "state", Integer.valueOf(state));
	}

	public void deleteSIPAccount(String oid) throws Exception {
		send("deleteSIPAccount", "oid", oid);
	}

	/**
	 * The SIP providers offered for new accounts, each {name, domain...}.
	 */
	public List getProviders() throws Exception {
		return (List) send("getProviders");
	}

	/**
	 * The names of the SIP accounts that send SMS.
	 */
	public List<String> getSIPTrunksForSMS() {
		List<String> names = new ArrayList<String>();
		try {
			for (Map account : getSIPAccounts()) {
				if (Boolean.TRUE.equals(account.get("sms"))) {
					names.add((String) account.get("name"));
				}
			}
		} catch (Exception e) {
			ResourceStore.error("getSIPTrunksForSMS", e);
		}
		return names;
	}

	public List getTrunks() {
		return manager.getTrunks(null);
	}

	/**
	 * The trunks to call that number through.
	 */
	public List<String> getTrunks(String number) {
		return manager.getTrunks(number);
	}

	/**
	 * The name of the SIP account a call went through: the called name is its oid, its name,
	 * its user or a number with "_OID" after it. With number, the account's user follows the
	 * name. Null when no account matches (accounts as last read by getSIPAccounts).
	 */
	public String getTrunkName(String called, boolean number) {
		if (called == null) {
			return null;
		}
		String oid = called.substring(called.lastIndexOf('_') + 1);
		for (Map account : sipAccounts) {
			if (oid.equals(account.get("oid")) || called.equals(account.get("name")) || called.equals(account.get("user"))) {
				return number ? account.get("name") + " " + account.get("user") : (String) account.get("name");
			}
		}
		return null;
	}

	/** The far end's picture of a video call is drawn into this pane (null: nowhere). */
	public void setDisplayChannel(smile.cti.phone.video.DisplayPane display) {
		phone().setDisplayChannel(display);
	}

	/**
	 * Calls a number (a video call with video), through the trunk of that name when one is given.
	 */
	public void makeCall(String number, String trunk, boolean video) {
		manager.makeCall(number, trunk, video);
	}

	/**
	 * The groups of the PBX and the user's contact groups, with their members.
	 */
	public List<ContactGroup> getGroups() {
		return ((PbxServiceManager) manager).getGroups();
	}
}
