package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of contacts from the server (keys oid, name, pmask, parties, members...), or a local
 * group known by its name only, such as "Telephones".
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ContactGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	Map properties;
	boolean permanent;
	private final List<ContactInfo> members = new ArrayList<ContactInfo>();

	public ContactGroup(Map params) {
		id = (String) params.get("oid");
		properties = new HashMap(params);
	}

	public ContactGroup(String name) {
		id = name;
		properties = new HashMap();
		properties.put("name", name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return (String) properties.get("name");
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperties(Map params) {
		properties = new HashMap(params);
	}

	/**
	 * A permanent group comes from the server and is not removed by the user.
	 */
	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	public List<ContactInfo> getMembers() {
		return members;
	}

	/**
	 * A contact already in the group is not added twice.
	 */
	public void add(ContactInfo contact) {
		synchronized (members) {
			if (!members.contains(contact)) {
				members.add(contact);
			}
		}
	}

	public void remove(ContactInfo contact) {
		synchronized (members) {
			members.remove(contact);
		}
	}

	@Override
	public String toString() {
		return (getName() != null) ? getName() : String.valueOf(id);
	}
}
