package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * A contact: a server object (user, phone, channel, speed dial...) or a personal contact. All its
 * data is kept in the server's object map (keys userid, number, name, kind, type, groupid, ext,
 * extension, followme, pmask, group, info, features, state, status...). Details are kept in that
 * map too: "details" holds the user's details, "custom" the personal ones, and "info" the extra
 * user info from the server by language ({"en": {...}}); each is a map of label to value, where a
 * value is a text, a map {value, primary, editable} or a list of those.
 * Observers are told when the presence state changes.
 */
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public class ContactInfo extends Observable implements Serializable, Comparable<ContactInfo> {

	private static final long serialVersionUID = 1L;

	private final Map properties;
	private final List<Activity> activities = new ArrayList<Activity>();

	public ContactInfo(Map params) {
		properties = new HashMap(params);
	}

	/**
	 * A contact known only by its user id, for example a group member not yet loaded.
	 */
	public ContactInfo(String userid) {
		properties = new HashMap();
		properties.put("userid", userid);
	}

	/**
	 * A new personal contact; localId is the phone book's id, null for one made in the app.
	 */
	public static ContactInfo createContact(String localId) {
		ContactInfo contact = new ContactInfo(new HashMap());
		contact.properties.put("kind", "custom");
		if (localId != null) {
			contact.properties.put("localid", localId);
		}
		return contact;
	}

	/**
	 * One entry of a contact's details, such as ("Mobile", "+15550100").
	 */
	public static class Detail implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String label;
		private final Object value;

		Detail(String label, Object value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * A text, or a map whose "value" entry holds the text.
		 */
		public Object getValue() {
			return value;
		}

		public boolean isPrimary() {
			return value instanceof Map && Boolean.TRUE.equals(((Map) value).get("primary"));
		}

		public boolean isChecked() {
			return isPrimary();
		}

		public boolean isEditable() {
			return !(value instanceof Map && Boolean.FALSE.equals(((Map) value).get("editable")));
		}

		String getText() {
			Object text = (value instanceof Map) ? ((Map) value).get("value") : value;
			return (text == null) ? null : text.toString();
		}

		@Override
		public String toString() {
			return label + ": " + getText();
		}
	}

	public String getUserID() {
		String userid = (String) properties.get("userid");
		// PBX objects such as channels are sent with an "oid" only.
		return (userid != null) ? userid : (String) properties.get("oid");
	}

	/**
	 * The server's id: the record id of a personal contact, otherwise the user id.
	 */
	public String getGlobalId() {
		String id = (String) properties.get("id");
		return (id != null) ? id : getUserID();
	}

	public String getLocalId() {
		return (String) properties.get("localid");
	}

	public String getId() {
		String id = getGlobalId();
		return (id != null) ? id : getLocalId();
	}

	public String getNumber() {
		return (String) properties.get("number");
	}

	public void setNumber(String number) {
		properties.put("number", number);
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public void setName(String name) {
		properties.put("name", name);
	}

	public String getUsername() {
		return (String) properties.get("username");
	}

	/**
	 * The description, or else the name of the contact's group.
	 */
	public String getDescription() {
		String description = (String) properties.get("description");
		return (description != null) ? description : (String) properties.get("group");
	}

	/**
	 * Presence: -1 unknown, 0 offline, 1 online, 2 away, 3 busy, 4 at desk, 7 alerting, 8 on a
	 * call...
	 */
	public int getState() {
		return MessageInfo.intValue(properties.get("state"), -1);
	}

	public void setState(int state) {
		boolean changed = (state != getState());
		properties.put("state", Integer.valueOf(state));
		if (changed) {
			notifyStateChanged();
		}
	}

	public void notifyStateChanged() {
		setChanged();
		notifyObservers("state");
	}

	/**
	 * The contact list status: -1 unknown, 0 none, 1 asks us, 2 waits for us, 3 blocked, 4 in the
	 * list.
	 */
	public int getStatus() {
		return MessageInfo.intValue(properties.get("status"), -1);
	}

	public void setStatus(int status) {
		properties.put("status", Integer.valueOf(status));
	}

	private String getKind() {
		return (String) properties.get("kind");
	}

	public boolean isUser() {
		return "user".equals(getKind());
	}

	public boolean isPhone() {
		return "phone".equals(getKind());
	}

	public boolean isCustom() {
		return "custom".equals(getKind());
	}

	public boolean isAdmin() {
		return Boolean.TRUE.equals(properties.get("admin"));
	}

	public boolean isSpeedDial() {
		return "speeddial".equals(getKind());
	}

	private boolean isSpeedDialType(String type) {
		return isSpeedDial() && type.equals(properties.get("type"));
	}

	public boolean isBlf() {
		return isSpeedDialType("blf");
	}

	/**
	 * A feature code; a parking slot is one too.
	 */
	public boolean isFeature() {
		return isSpeedDialType("feature") || isSlot();
	}

	public boolean isSlot() {
		return isSpeedDialType("slot");
	}

	public boolean isEmergencyNumber() {
		return isSpeedDialType("emergency");
	}

	/**
	 * A speed dial that the user made, not one set on the server.
	 */
	public boolean isCustomSpeedDial() {
		return isSpeedDial() && Boolean.TRUE.equals(properties.get("custom"));
	}

	public String getSpeedDialNumber() {
		return isSpeedDial() ? getNumber() : null;
	}

	public boolean isFavorite() {
		return Boolean.TRUE.equals(properties.get("favorite"));
	}

	public void setFavorite(boolean favorite) {
		properties.put("favorite", Boolean.valueOf(favorite));
	}

	public boolean hasAvatar() {
		Object avatar = properties.get("avatar");
		return avatar != null && !Boolean.FALSE.equals(avatar);
	}

	public boolean canReceiveCalls() {
		return getPrimaryPhoneNumber() != null;
	}

	public boolean canReceiveMessages() {
		return isUser() || "channel".equals(getKind());
	}

	public boolean canReceiveVideoCalls() {
		return isUser();
	}

	public <T> T getProperty(String key) {
		return (T) properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/**
	 * The live map, as sent to the server.
	 */
	public Map getProperties() {
		return properties;
	}

	public Map getPropertiesMap(String key) {
		Object value = properties.get(key);
		return (value instanceof Map) ? (Map) value : null;
	}

	/**
	 * Merges a server update: each key given replaces the old value, a null value removes the
	 * key, and keys not given are kept.
	 */
	public void updateProperties(Map params) {
		int state = getState();
		for (Map.Entry entry : (Iterable<Map.Entry>) params.entrySet()) {
			if (entry.getValue() == null) {
				properties.remove(entry.getKey());
			} else {
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		if (state != getState()) {
			notifyStateChanged();
		}
	}

	public List<String> getUserTags() {
		return (List<String>) properties.get("tags");
	}

	public void setUserTags(List<String> tags) {
		properties.put("tags", tags);
	}

	public List<String> getCustomTags() {
		return (List<String>) properties.get("customtags");
	}

	public void setCustomTags(List<String> tags) {
		properties.put("customtags", tags);
	}

	public List<Activity> getActivities() {
		return activities;
	}

	// Details

	private Map detailMap(String key) {
		Map map = getPropertiesMap(key);
		if (map == null) {
			map = new LinkedHashMap();
			properties.put(key, map);
		}
		return map;
	}

	private static List<Detail> details(Map map) {
		List<Detail> list = new ArrayList<Detail>();
		if (map != null) {
			for (Map.Entry entry : (Iterable<Map.Entry>) map.entrySet()) {
				String label = (String) entry.getKey();
				if (entry.getValue() instanceof List) {
					for (Object value : (List) entry.getValue()) {
						list.add(new Detail(label, value));
					}
				} else if (entry.getValue() != null) {
					list.add(new Detail(label, entry.getValue()));
				}
			}
		}
		return list;
	}

	private static Detail find(List<Detail> list, String label) {
		for (Detail detail : list) {
			if (detail.getLabel().equalsIgnoreCase(label)) {
				return detail;
			}
		}
		return null;
	}

	private static void add(Map map, String label, Object value) {
		Object old = map.get(label);
		if (old == null) {
			map.put(label, value);
		} else if (old instanceof List) {
			((List) old).add(value);
		} else {
			List list = new ArrayList();
			list.add(old);
			list.add(value);
			map.put(label, list);
		}
	}

	private static void set(Map map, String label, Object value) {
		if (value == null) {
			map.remove(label);
		} else {
			map.put(label, value);
		}
	}

	public List<Detail> getUserDetails() {
		return details(getPropertiesMap("details"));
	}

	/**
	 * The extra info in that language, null when there is none.
	 */
	public List<Detail> getUserInfoDetails(String lang) {
		Map info = getPropertiesMap("info");
		Object details = (info == null) ? null : info.get(lang);
		return (details instanceof Map) ? details((Map) details) : null;
	}

	public Detail getUserDetail(String label) {
		return find(getUserDetails(), label);
	}

	public void setUserDetail(String label, String value) {
		set(detailMap("details"), label, value);
	}

	public void addUserDetail(String label, String value) {
		add(detailMap("details"), label, value);
	}

	public List<Detail> getCustomDetails() {
		return details(getPropertiesMap("custom"));
	}

	public Detail getCustomDetail(String label) {
		return find(getCustomDetails(), label);
	}

	public void setCustomDetail(String label, String value) {
		set(detailMap("custom"), label, value);
	}

	public void addCustomDetail(String label, String value) {
		add(detailMap("custom"), label, value);
	}

	public void removeCustomDetail(Detail detail) {
		remove(getPropertiesMap("custom"), detail);
	}

	public void removeUserDetail(Detail detail) {
		remove(getPropertiesMap("details"), detail);
	}

	private static void remove(Map map, Detail detail) {
		if (detail == null || map == null) {
			return;
		}
		Object old = map.get(detail.getLabel());
		if (old instanceof List) {
			((List) old).remove(detail.getValue());
			if (((List) old).isEmpty()) {
				map.remove(detail.getLabel());
			}
		} else if (old != null && old.equals(detail.getValue())) {
			map.remove(detail.getLabel());
		}
	}

	/**
	 * Phone labels: SIP, and those ending in Phone or Mobile (Mobile, BusinessPhone...).
	 */
	private static boolean isPhoneLabel(String label) {
		String name = label.toLowerCase();
		return name.equals("sip") || name.endsWith("phone") || name.endsWith("mobile");
	}

	/**
	 * The user details, then the personal ones, that hold phone numbers.
	 */
	public List<Detail> getPhoneDetails() {
		List<Detail> list = new ArrayList<Detail>();
		List<Detail> all = getUserDetails();
		all.addAll(getCustomDetails());
		for (Detail detail : all) {
			if (isPhoneLabel(detail.getLabel()) && detail.getText() != null) {
				list.add(detail);
			}
		}
		return list;
	}

	/**
	 * The contact's number first, then each phone detail, without repeats.
	 */
	public List<String> getPhoneNumbers() {
		List<String> numbers = new ArrayList<String>();
		if (getNumber() != null && !getNumber().isEmpty()) {
			numbers.add(getNumber());
		}
		for (Detail detail : getPhoneDetails()) {
			if (!detail.getText().isEmpty() && !numbers.contains(detail.getText())) {
				numbers.add(detail.getText());
			}
		}
		return numbers;
	}

	private static String primary(List<Detail> list, String fallback) {
		for (Detail detail : list) {
			if (detail.isPrimary()) {
				return detail.getText();
			}
		}
		if (fallback != null && !fallback.isEmpty()) {
			return fallback;
		}
		return list.isEmpty() ? null : list.get(0).getText();
	}

	/**
	 * A phone detail marked primary, else the contact's number, else the first phone detail.
	 */
	public String getPrimaryPhoneNumber() {
		return primary(getPhoneDetails(), getNumber());
	}

	/**
	 * An e-mail detail marked primary, else the first one.
	 */
	public String getPrimaryEmail() {
		List<Detail> list = new ArrayList<Detail>();
		List<Detail> all = getUserDetails();
		all.addAll(getCustomDetails());
		for (Detail detail : all) {
			if (detail.getLabel().toLowerCase().contains("email") && detail.getText() != null) {
				list.add(detail);
			}
		}
		return primary(list, null);
	}

	/**
	 * Contacts with a user id are the same contact; others only equal themselves.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return (o instanceof ContactInfo) && getUserID() != null
			&& getUserID().equals(((ContactInfo) o).getUserID());
	}

	@Override
	public int hashCode() {
		return (getUserID() != null) ? getUserID().hashCode() : System.identityHashCode(this);
	}

	@Override
	public int compareTo(ContactInfo other) {
		return toString().compareToIgnoreCase(other.toString());
	}

	/**
	 * The name to show: the name, else the number, else the user id.
	 */
	@Override
	public String toString() {
		if (getName() != null && !getName().isEmpty()) {
			return getName();
		}
		if (getNumber() != null && !getNumber().isEmpty()) {
			return getNumber();
		}
		return (getUserID() != null) ? getUserID() : "";
	}
}
