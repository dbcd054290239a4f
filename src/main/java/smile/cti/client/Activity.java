package smile.cti.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A call activity of a contact (keys type, timestart, timeassign, timestop, in ms); the line that
 * carries the call stamps the time it was connected and the time it ended.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Activity implements Serializable {

	private static final long serialVersionUID = 1L;

	final Map params;

	public Activity(Map params) {
		this.params = new HashMap(params);
	}

	public String getType() {
		return (String) params.get("type");
	}

	public long getTimestart() {
		return MessageInfo.longValue(params.get("timestart"), 0);
	}

	public void setTimeAssign(long time) {
		params.put("timeassign", Long.valueOf(time));
	}

	public void setTimestop(long time) {
		params.put("timestop", Long.valueOf(time));
	}
}
