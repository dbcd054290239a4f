package smile.cti.client;

import java.util.HashMap;
import java.util.Map;

/**
 * A conference group (selector) of the PBX. Its state and the status of each party, by number,
 * are kept in its properties "state" and "parties.status".
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ConferenceGroup extends ContactGroup {

	private static final long serialVersionUID = 1L;

	public ConferenceGroup(Map params) {
		super(params);
	}

	public void setState(Integer state) {
		properties.put("state", state);
	}

	public void setPartyStatus(String number, String status) {
		Map statuses = (Map) properties.get("parties.status");
		if (statuses == null) {
			statuses = new HashMap();
			properties.put("parties.status", statuses);
		}
		statuses.put(number, status);
	}
}
