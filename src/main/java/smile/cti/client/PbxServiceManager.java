/*
 * Extends the generic service manager with PBX behaviour: it turns server commands into contact
 * and group updates, tracks which server line keys belong to which local phone lines, and places
 * calls through feature codes, follow-me forwarding or trunks. Server state messages enter through
 * myStateChanged, which feeds processLineState to bind or unbind entries in serverLines and to
 * relay states to the server's lines; lineStateChanged then reacts to local line states, attaching
 * sessions and timestamps and dropping the binding when a line returns to state 0. The groups list
 * is filled by initObjects (groups first, then selectors) and later changed by object commands,
 * with the client notified of each group added or removed at runtime. connectionSet resets the
 * line bindings and the remembered forwarded extension for each new connection.
 */
package smile.cti.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.util.ResourceStore;
import smile.util.Utils;

public class PbxServiceManager extends ServiceManager {
	/**
	 * Dial prefixes and markers: the feature codes are prepended to a contact number by
	 * callPickup, callBargein and callMonitor, and CONFERENCE_ is stripped from ids in findContact
	 * and from parties in processLineState.
	 */
	public static final String OPERATOR_ = "9";
	public static final String STATUS_   = "0";
	public static final String PARK_     = "PARK*";
	public static final String PICKUP_   = "PICKUP*";
	public static final String OVERRIDE_ = "OVERRIDE*";
	public static final String MONITOR_  = "MONITOR*";
	public static final String CONFERENCE_  = "CONFERENCE";
	public static final String VIDEOCONFERENCE_  = "VIDEOCONFERENCE";
	
	public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";
	
	public static final String LEADING = "Leading";
	public static final String CALLED  = "Call in progress";
	public static final String REQUEST = "Requested";
	public static final String CONNECTED = "Connected";
	public static final String SPEAKING = "Speaking";
	public static final String MUTED = "Muted";
	public static final String DISCONNECT = "Disconnected";
	
    /**
     * Bit flags read from a group's pmask; within this class only the GROUP_ flags, RECORDING and
     * VOICEMAIL are tested, in updateContactProperties.
     */
    public static final int PICKUP      = 0x0004;
    public static final int PICKUPDENY  = 0x0040;
    public static final int DNDOVER     = 0x0008;
    public static final int BUSYOVER    = 0x0010;
    public static final int MONITOR     = 0x0020;
    public static final int MONITORDENY = 0x0200;
    public static final int BUSYOVERDENY = 0x0080;
    public static final int VOICEMAIL   = 0x8000;	
    public static final int RECORDING   = 0x4000;

    public static final int GROUP_PICKUPDENY   = 0x100;
    public static final int GROUP_BUSYOVERDENY = 0x400;
    public static final int GROUP_MONITORDENY  = 0x800;

    public static final String METHOD_EXTENSION_CREATED = "extensionCreated";
    public static final String METHOD_EXTENSION_DELETED = "extensionDeleted";
    
    public static final String METHOD_OBJECT_CREATED = "objectCreated";
    public static final String METHOD_OBJECT_UPDATED = "objectUpdated";
    public static final String METHOD_OBJECT_DELETED = "objectDeleted";

    public static final String METHOD_CONFERENCE_UPDATE = "conferenceUpdate";
    
	/**
	 * Holds permanent groups from initObjects and object commands, the synthetic Telephones group,
	 * and conference groups built from selectors.
	 */
	private List<ContactGroup> groups;
	/**
	 * Maps the server's "line" key from state messages to the local Line bound to it; filled in
	 * processLineState and emptied in connectionSet or when a line goes idle.
	 */
	private Map serverLines;
	/**
	 * Full trunk maps from the last getTrunks query; while empty, the three-argument makeCall
	 * falls back to the superclass.
	 */
	private List trunks;
	/**
	 * Extension from the last state message that carried an alerted list; answerCall picks that
	 * extension up when the line has no call id.
	 */
	private String forwardedExtension;
	
	public PbxServiceManager(ClientConnector connector) throws Exception {
		super(connector);
		groups = new ArrayList<ContactGroup>();
		serverLines = new HashMap();
		trunks = new ArrayList();
		
		setServerConnector(new SIPMessageConnector(this, "SERVER"));
		setAllowAutoanswer(true);
		
		toLog("PbxServiceManager created");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void processCommand(String command, Map params) throws Exception {
		// A userid marks a user's own state, handed to the superclass as the "state" command;
		// without it the message is a group state keyed by oid, and only conference groups react
		// to it.
		if (command.equals("stateChanged")) {
			String userid = (String) params.get("userid");
			if (userid != null) {
				
				if (userid.equals(getUserId())) {
					Boolean fwdall = (Boolean) getOwnerProperties().get("fwdall");
					if (fwdall != null && fwdall) {
						Integer value = (Integer) params.get("state");
						if (value.intValue() == 7
								|| value.intValue() == 8) {
							String branch = (value.intValue() == 7) ? "alerted" : "connected";
							List lines = (List) params.get(branch);
							if (lines != null) {
								Map line = (Map) lines.get(0);
								if (line != null) {
									String extension = (String) line.get("party");
								}
							}
						}
					}
				}
				super.processCommand("state", params);
				
			} else {
				String oid = (String) params.get("oid");
				Integer state = (Integer) params.get("state");
				ContactGroup group = getGroup(oid);
				// A null oid yields a null group from getGroup, so the instanceof test also
				// filters out unknown or missing groups.
				if (group instanceof ConferenceGroup) {
					((ConferenceGroup) group).setState(state);
				}
			}
			
		} else if (command.equals(METHOD_CONFERENCE_UPDATE)) {
			String oid = (String) params.get("oid");
			ContactGroup group = getGroup(oid);
			
			// Conference groups take the new state and per-party status directly; updates for any
			// other group are left to the superclass.
			if (group instanceof ConferenceGroup) {
				String number = (String) params.get("number");
				String status = (String) params.get("status");
				Integer state = (Integer) params.get("state");
				if (state != null) {
					((ConferenceGroup) group).setState(state);
				}
				if (status != null) {
					((ConferenceGroup) group).setPartyStatus(number, status);
				}
				
			} else {
				super.processConferenceUpdate(params);
			}
			
		} else if (command.equals(METHOD_EXTENSION_CREATED)) {
			String kind = (String) params.get("kind");
			// Only these extension kinds become contacts; any other kind is ignored.
			if ("channel".equals(kind) || "hunting".equals(kind) || "unit".equals(kind)
					 || "selector".equals(kind))
			{
				addContactInfo(params);
			}
			
		} else if (command.equals(METHOD_OBJECT_CREATED)) {
			String kind = (String) params.get("kind");
			if ("user".equals(kind) || "phone".equals(kind)) {
				addContactInfo(params);
				
			} else if ("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind)
					 || "hunting".equals(kind) || "chatchannel".equals(kind) || "selector".equals(kind) )
			{
				// Group kinds become permanent groups whose member ids are resolved to contacts
				// before the client is told about the group.
				ContactGroup group = new ContactGroup(params);
				group.setPermanent(true);
				List members = (List) params.get("members");
				if (members != null) {
					updateGroupMembers(group, members);
					params.put("members", members);
				}
				addGroup(group);
			}
			
		} else if (command.equals(METHOD_OBJECT_UPDATED)) {
			String kind = (String) params.get("kind");
			if ("user".equals(kind) || "phone".equals(kind)) {
				String userid = (String) params.get("userid");
				// An unknown user or phone is added as a new contact; a known one may move between
				// groups and then takes the new properties.
				ContactInfo contactInfo = findContact(userid);
				if (contactInfo == null) {
					addContactInfo(params);
					
				} else {
					if (!userid.equals(getUserId())) {
						String groupid = (String) params.get("groupid");
						// The contact's current groupid is read before updateProperties runs on
						// the new params, so it still names the group the contact sits in now.
						String contactGroupid = (String) contactInfo.getProperty("groupid");
						
						// Example: a contact in group A updated with groupid B is added to B and
						// then removed from A; the owner is never moved.
						if (groupid != null && !groupid.equals(contactGroupid)) {
							ContactGroup group = getGroup(groupid);
							if (group != null) {
								group.add(contactInfo);
							}
							if (contactGroupid != null) {
								group = getGroup(contactGroupid);
								if (group != null) {
									group.remove(contactInfo);
								}
							}
						}
					}
					contactInfo.updateProperties(params);
					client.contactStatusChanged(contactInfo);
				}
			
			} else if ("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind)
					 || "hunting".equals(kind) || "chatchannel".equals(kind) || "selector".equals(kind)) 
			{
				// Updates for an unknown group id create the group; for a known group the
				// properties are replaced, and if it is the owner's group the owner's pmask and
				// features are recalculated.
				ContactGroup group = getGroup((String) params.get("oid"));
				boolean newGroup = (group == null);
				if (newGroup) {
					group = new ContactGroup(params);
					group.setPermanent(true);
				} else {
					group.setProperties(params);
					if (group.getId().equals(getOwner().getProperty("groupid"))) {
						updateContactProperties(getOwner(), group);
					}
				}
				// A members list in the update replaces the whole membership rather than merging
				// into it.
				List members = (List) params.get("members");
				if (members != null) {
					group.getMembers().clear();
					updateGroupMembers(group, members);
					params.put("members", members);
				}
				// A new group is registered only after its members are filled in, so groupAdded
				// sees the complete group.
				if (newGroup) {
					addGroup(group);
				}
				
			} else if ("channel".equals(kind)) {
				String oid = (String) params.get("oid");
				// An unknown channel becomes a contact; a known channel is removed once its
				// members list no longer contains this user's id.
				ContactInfo contactInfo = findContact(oid);
				if (contactInfo == null) {
					addContactInfo(params);
				} else {
					List members = (List) params.get("members");
					if (members != null) {
						if (!members.contains(getUserId())) {
							removeContact(oid);
						}
					}
				}
			}
			
		} else if (command.equals(METHOD_OBJECT_DELETED)) {
			String kind = (String) params.get("kind");
			if ("user".equals(kind) || "phone".equals(kind)) {
				contactDeleted(params);
				
			} else if ("users".equals(kind) || "unit".equals(kind) || "equipment".equals(kind) 
					|| "selector".equals(kind) || "hunting".equals(kind) || "chatchannel".equals(kind)) {
				removeGroup((String) params.get("oid"));
				
			} else if ("channel".equals(kind)) {
				removeContact((String) params.get("oid"));
			}
			
		} else if (command.equals(METHOD_EXTENSION_DELETED)) {
			// Extension deletions remove the contact by oid whatever its kind.
			String oid = (String) params.get("oid");
			removeContact(oid);
			
		} else {
			super.processCommand(command, params);
		}
	}
	
	/**
	 * Copies the group's pmask onto the contact and removes each feature whose group bit is clear;
	 * features are never added here. Example: pmask 0x8100 keeps pickupdeny and voicemail but
	 * removes busyoverdeny, monitordeny and recording. A null pmask leaves the contact untouched.
	 */
	private void updateContactProperties(ContactInfo contact, ContactGroup group) {
		Integer pmask = (Integer) group.getProperty("pmask");
		if (pmask == null) {
			return;
		}
		contact.setProperty("pmask", pmask);
		Map features = contact.getPropertiesMap("features");
		
		if (features != null) {
			if ((pmask.intValue() & GROUP_PICKUPDENY) == 0) {
				features.remove("pickupdeny");
			}
			
			if ((pmask.intValue() & GROUP_BUSYOVERDENY) == 0) {
				features.remove("busyoverdeny");
			}
			
			if ((pmask.intValue() & GROUP_MONITORDENY) == 0) {
				features.remove("monitordeny");
			}
			
			if ((pmask.intValue() & RECORDING) == 0) {
				features.remove("recording");
			}
			
			if ((pmask.intValue() & VOICEMAIL) == 0) {
				features.remove("voicemail");
			}
		}
	}
	
	/**
	 * Contacts without a groupid but with a kind go into the Telephones group. With a groupid, the
	 * matching group names the contact's "group" property, and any other group whose "parties"
	 * list holds the contact's number also gets the contact, so one contact can sit in several
	 * groups.
	 */
	protected void setContactGroup(ContactInfo contact) {
		String groupid = (String) contact.getProperty("groupid");
		if (groupid == null) {
			if (contact.getProperty("kind") != null) {
				ContactGroup group = getGroup("Telephones");
				if (group != null) {
					group.add(contact);
				}
			}
		} else {
			// Should we try to add contact to more than on group?
			ContactGroup group;
			String descriptor;
			for (int i = 0; i < groups.size(); i++) {
				group = groups.get(i);
				if (group.getId().equals(groupid)) {
					descriptor = group.getName();
					contact.setProperty("group", descriptor);
					group.add(contact);
				} else {
					List list = (List) group.getProperty("parties");
					if (list != null && list.contains(contact.getNumber())) {
						group.add(contact);
					}
				}
			}
		}
	}
		
	/**
	 * Builds a contact from raw params with status 4 and assigns its groups before handing it to
	 * the superclass as the last of a batch.
	 */
	private void addContactInfo(Map params) {
		ContactInfo contact = new ContactInfo(params);
		contact.setStatus(4);
		setContactGroup(contact);
		super.addContactInfo(contact, true);
	}
	
	protected void initObjects(Map objects) throws Exception {
		// initGroups clears the list, so it has to run before initSelectors, which only appends.
		super.initObjects(objects);
		
		List list = (List) objects.get("groups");
		if (list != null) {
			initGroups(list);
		}
		
		list = (List) objects.get("selectors");
		if (list != null) {
			initSelectors(list);
		}
		
		// Example: user state 1 with trunks disabled is reported as 5; any state other than 1 or 4
		// leaves the client unnotified here.
		int state = super.getUserState();
		if (state == 1 || state == 4) {
			state = (isTrunksDisabled() ? 5 : state); 
			client.stateChanged(state);
		}
	}
	
	protected ContactInfo addContactInfo(ContactInfo contact, boolean last) {
		// User and phone contacts with status -1 get status 4
		contact = super.addContactInfo(contact, last);
		if (contact.getStatus() == -1 
				&& (contact.isUser() || contact.isPhone())) {
			contact.setStatus(4);
		}
		return contact;
	}
	
	@SuppressWarnings("unchecked")
	protected void initGroups(List list) {
		// Rebuilding drops every earlier group, including conference groups from selectors, and
		// does not notify the client.
		groups.clear();
		Map params;
		ContactGroup group;
		
		for (int i = 0; i < list.size(); i++) {
			params = (Map) list.get(i);
			group = new ContactGroup(params);
			groups.add(group);
			if (group.getId().equals(getOwner().getProperty("groupid"))) {
				updateContactProperties(getOwner(), group);
			}
		}
		// Appended after the server's groups; setContactGroup looks up a group with the id
		// Telephones for contacts without a groupid.
		group = new ContactGroup("Telephones");
		group.setPermanent(true);
		groups.add(group);
	}
	
	@SuppressWarnings("unchecked")
	private void initSelectors(List list) {
		for (int i = 0; i < list.size(); i++) {
			Map params = (Map) list.get(i);
			ConferenceGroup group = new ConferenceGroup(params);
			group.setPermanent(true);
			List members = (List) params.get("members");
			if (members != null) {
				updateGroupMembers(group, members);
				params.put("members", members);
			}
			groups.add(group);
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this manager's groups.
	 */
	public List<ContactGroup> getGroups() {
		return groups;
	}
	
	/**
	 * Linear scan returning the first group with an equal id, or null for a null or unknown id.
	 */
	protected ContactGroup getGroup(String id) {
		if (id == null) {
			return null;
		}
		ContactGroup group;
		for (int i = 0; i < groups.size(); i++) {
			group = groups.get(i);
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}
	
	protected void addGroup(ContactGroup group) {
		groups.add(group);
		client.groupAdded(group);
	}
	
	/**
	 * Removes only the first group with the id and notifies the client; an unknown id changes
	 * nothing.
	 */
	protected void removeGroup(String id) {
		for (int i = 0; i < groups.size(); i++) {
			ContactGroup group = groups.get(i);
			if (group.getId().equals(id)) {
				groups.remove(i);
				client.groupRemoved(group);
				break;
			}
		}
	}
	
	/**
	 * Member ids arrive without the branch prefix, so it is prepended before lookup; the owner is
	 * skipped, and ids with no known contact get a bare ContactInfo. Example: prefix "x" and
	 * member "101" give "x101".
	 */
	private void updateGroupMembers(ContactGroup group, List members) {
		group.getMembers().clear();
		String prefix = getBranchPrefix();
		
		for (int n = 0; n < members.size(); n++) {
			String userid = prefix + (String) members.get(n);
			if (userid.equals(getUserId())) {
				continue;
			}
			ContactInfo member = findContact(userid);
			if (member != null) {
				group.add(member);
			} else {
				group.add(new ContactInfo(userid));
			}
		}
	}
	
	/**
	 * Takes the part of the owner's user id in front of the owner's number. Example: user id
	 * "x101" and number "101" give index 1 and prefix "x"; an index of 0 or -1 gives an empty
	 * prefix.
	 */
	public String getBranchPrefix() {
		String prefix;
		ContactInfo owner = getOwner();
		int index = owner.getUserID().indexOf(owner.getNumber());
		
		if (index > 0) {
			prefix = owner.getUserID().substring(0, index);
		} else {
			prefix = "";
		}
		return prefix;
	}
	
	public String createContact(ContactInfo contact, boolean update) 
		throws Exception
	{
		// Status -1 is replaced by 4 before the contact is created.
		if (contact.getStatus() == -1) {
			contact.setStatus(4);
		}
		return super.createContact(contact, update);
	}
	
	public void updateContact(ContactInfo contact) throws Exception {
		// Status 3 is replaced by 4 before the update goes to the superclass.
		if (contact.getStatus() == 3) {
			contact.setStatus(4);
		}
		super.updateContact(contact);
	}
	
	public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
		// Contacts with an "ext" property get their "info" filled from getUserInfo and are
		// returned as the same object; others are resolved by the superclass.
		if (contact.getProperty("ext") == null) {
			return super.getContactInfo(contact);
		
		} else {
			contact.setProperty("info", getUserInfo(contact.getUserID()));
			return contact;
		}
	}
	
	protected ContactInfo findContact(String userid) {
		// Ids holding the conference marker are cut after the marker and one further character.
		// Example: "CONFERENCE*205" gives n = 10, then substring(11) returns "205".
		int n = userid.indexOf(CONFERENCE_);
		if (n != -1) {
			n += CONFERENCE_.length();
			userid = userid.substring(n + 1);
		}
		return super.findContact(userid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void dropFromConference(ContactInfo contact) throws Exception {
		Map params = new HashMap();
		params.put("party", contact.getUserID());
		String confId;
		// The confid comes from the first line with a conference id that contains the contact; if
		// none matches, the indication is sent with the party only.
		for (LineInfo line : getLines()) {
			confId = line.getConferenceId();
			if (confId != null && line.containsParty(contact)) {
				params.put("confid", confId);
				break;
			}
		}
		sendIndication("dropConnectedParty", params);
	}
	
	public void transferCall(String extension, LineInfo line) {
		server.transferCall(extension, line.getName());
	}
	
	public void callPickup(ContactInfo contact) {
		// Example: number 201 dials "PICKUP*201"; barge-in and monitor add a further "*", giving
		// "OVERRIDE**201" and "MONITOR**201".
		super.makeCall(PICKUP_ + contact.getNumber());
	}
	
	public void callBargein(ContactInfo contact) {
		super.makeCall(OVERRIDE_ + "*" + contact.getNumber());
	}
	
	public void callMonitor(ContactInfo contact) {
		super.makeCall(MONITOR_ + "*" + contact.getNumber());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setDeviceProperties() throws Exception {
		super.setDeviceProperties();
		
		if (getOwner() != null) {
			// The owner's full property map is sent as the profile after the superclass has set
			// the device properties.
			sendIndication("setProfile", getOwner().getProperties());
		}
	}
	
	public void connectionSet() {
		// Bindings and the forwarded extension belong to one connection, so they are cleared
		// before the superclass handles the new one.
		serverLines.clear();
		forwardedExtension = null;
		super.connectionSet();
	}

	public void lineStateChanged(int state, String party, String desc, Line line) {
		LineInfo lineInfo = (LineInfo) line.getLinePane();
		toLog("lineStateChanged state=" + state + " number=" + party + " description=" + desc 
				+ " line=" + lineInfo.getName() + " activity=" + lineInfo.getActivity()
				+ " session=" + lineInfo.getSessionInfo() 
				+ " serverLines=" + serverLines);
				
		// On a pickup line that starts dialing, the activity is copied from a bound line in
		// alerting state 2; if several are alerting, the last one iterated wins.
		if (party.startsWith(PICKUP_)) {
			if (state == 1) {
				for (Line dialedLine : (Collection<Line>) serverLines.values()) {
					if (dialedLine.getState() == 2) {
						LineInfo info = (LineInfo) dialedLine.getLinePane();
						lineInfo.setActivity(info.getActivity());
					}
				}
			}
			
		} else if (state == 1 || state == 2) {
			// Dialing or alerting lines without a session get one built from the party number.
			SessionInfo si = lineInfo.getSessionInfo();
			if (si == null) {
				setLineSession(lineInfo, party);
			}
			
		} else if (state == 3) {
			// A comma-separated party means a multi-party call: each number is looked up, a shared
			// session is searched when there are at least two, and the description becomes the
			// session text or the contact list. Example: "[A, B]" from the list's toString is
			// trimmed to "A, B".
			if (party.indexOf(',') != -1) {
				List<ContactInfo> contacts = new ArrayList<ContactInfo>();
				String[] numbers = party.split(",");
				
				for (int i = 0; i < numbers.length; i++) {
					contacts.add(super.findContact(numbers[i]));
				}
				
				SessionInfo session = null;
				if (contacts.size() > 1) {
					try {
						session = super.findSession(contacts);
						if (session != null) {
							lineInfo.setSessionInfo(session);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (session != null) {
					desc = session.toString();
				} else {
					desc = contacts.toString();
					desc = desc.substring(1, desc.length() - 1);
				}
				lineInfo.setStateDescription(desc);
			}
			
		    // The connect time is taken from server time; state 8 below sets the stop time the
		    // same way.
		    Activity activity = lineInfo.getActivity();
		    if (activity != null) {
		    	activity.setTimeAssign(getServerTime());
		    }
		    
		} else if (state == 18) {
			lineInfo.setStateDescription(desc);
			
		} else if (state == 8) {
		    Activity activity = lineInfo.getActivity();
		    if (activity != null) {
		    	activity.setTimestop(getServerTime());
		    }
			
		} else if (state == 0) {
			// Removes the binding whose line name matches; the loop stops right after the removal,
			// so the iterator is not advanced over the changed map, and exceptions while scanning
			// are discarded.
			Iterator iterator = serverLines.keySet().iterator();
			while (iterator.hasNext()) {
				try {
					String entry = (String) iterator.next();
					Line serverLine = (Line) serverLines.get(entry);
					
					if (serverLine.getName().equals(lineInfo.getName())) {
						serverLines.remove(entry);
						break;
					}
				} catch (Exception e) {
				}
			}				
			return;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void myStateChanged(Map params) {
		// Lists are processed in a fixed order, disconnected, alerted, dialed, connected, so a
		// line key found in both disconnected and connected is first unbound and then bound again.
		super.myStateChanged(params);
		String extension = (String) params.get("ext");
		List lines;
		
        lines = (List) params.get("disconnected");
        if (lines != null) {
        	processLineState(lines, 8, params);
        }
        
        lines = (List) params.get("alerted");
        if (lines != null) {
        	processLineState(lines, 2, params);
        	forwardedExtension = extension;
        }
        
        lines = (List) params.get("dialed");
        if (lines != null) {
        	processLineState(lines, 1, params);
        }

        lines = (List) params.get("connected");
        if (lines != null) {
        	processLineState(lines, 3, params);
        }
	}
	
	@SuppressWarnings("unchecked")
	private void processLineState(List lines, int state, Map params) {
		Line serverLine;
		String party;
		String desc;
		String key;
		String extension = (String) params.get("ext");
		boolean assisted = !getOwner().getNumber().equals(extension);
		
		for (int i = 0; i < lines.size(); i++) {
			Map line = (Map) lines.get(i);
			key = (String) line.get("line");
			serverLine = (Line) serverLines.get(key);
			party  = (String) line.get("party");
			
			ResourceStore.toLog("processLineState line=" + serverLine + " party=" + party 
					+ " state=" + state + " assisted=" + assisted 
					+ " serverLines=" + serverLines);			
			
			// For alerting (2) the binding is always renewed: assisted messages take a free line
			// from the server and set its number, while own messages reuse an existing binding or
			// find a line by party. No free line ends the whole call, skipping the remaining
			// entries.
			if (state == 2 || state == 1) {
				desc = party;
				
				if (serverLine == null || (state == 2)) {
					if (assisted) {
						serverLine = server.getLine();
						serverLine.setConnectedNumber(party);
					} else if (serverLine == null) {
						serverLine = server.findLine(party);
					}
					if (serverLine == null) {
						ResourceStore.toLog("processLineState No line available params=" + params);
						return;
					}
					serverLines.put(key, serverLine);
				}
				
			} else if (state == 3) {
				desc = CONNECTED;
				
				// Without a binding, the server's lines are scanned in order: a line still showing
				// a feature code takes over the real party, a conference party takes the first
				// line scanned, and otherwise the line whose number equals the party is used.
				if (serverLine == null) {
					for (Line sline : (Vector<Line>) server.getLines().getLines()) {
						String number = sline.getConnectedNumber();
						
						if (number.startsWith(PICKUP_) || number.startsWith(OVERRIDE_) 
							|| number.startsWith(MONITOR_))
						{
							sline.setConnectedNumber(party);
							setConnectedLine(sline, party);
							if (!assisted) {
								server.lineStateChanged(state, party, desc, sline);
							}
							serverLine = sline;
							break;
							
						} else if (party.startsWith(CONFERENCE_)) {
							// Example: party "CONFERENCE*300" becomes "300" before it is stored on
							// the line.
							party = party.substring(party.indexOf('*') + 1);
							sline.setConnectedNumber(party);
							serverLines.put(key, sline);
							serverLine = sline;
							break;
							
						} else if (number.equals(party)) {
							setConnectedLine(sline, party);
							serverLines.put(key, sline);
							serverLine = sline;
							break;
						}
					}
					// No suitable line ends processing of this list, skipping any later entries.
					if (serverLine == null) {
						return;
					}
					
				} else if (!party.equals(serverLine.getConnectedNumber()) && !party.startsWith(CONFERENCE_)) {
					LineInfo lineInfo = (LineInfo) serverLine.getLinePane();
					ResourceStore.toLog("processLineState line=" + serverLine 
							+ " party=" + party + " number=" + serverLine.getConnectedNumber()
							+ " session=" + lineInfo.getSessionInfo() 
							+ " time=" + lineInfo.getConnectionTime());
					
					serverLine.setConnectedNumber(party);
					if (party.contains(",")) {
						Set<ContactInfo> chatlist = lineInfo.getContacts();
						chatlist.clear();
						String[] numbers = party.split(",");
						for (int n = 0; n < numbers.length; n++) {
							chatlist.add(findContact(numbers[n].trim()));
						}
						
					} else if (lineInfo.getConnectionTime() > 0) {
						SessionInfo session = lineInfo.getSessionInfo();
						if (session == null || session.getStatus() <= 0) {
							setLineSession(lineInfo, party);
						}
					}
					
					// Own calls are relayed only when the line is already in state 3 or 5; a
					// comma-separated party is reported as state 5. Example: "201,202" with state
					// 3 is sent as 5.
					if (!assisted && (serverLine.getState() == 3 
										  || serverLine.getState() == 5)) {
						int lineState = state;
						if (state == 3 && party.indexOf(",") != -1) {
							lineState = 5;
						}
						server.lineStateChanged(lineState, party, desc, serverLine);
					}
				}
				
			} else if (state == 8) {
				// The binding is removed, but serverLine still holds the earlier lookup, so an
				// assisted line can be told about the disconnect below.
				serverLines.remove(key);
				desc = "Disconnect";
				
			} else {
				desc = party;
			}
			
			if (serverLine == null) {
				return;
			}
			
			// Assisted lines get a state only when it differs from the current one, and a
			// disconnect is followed by state 0 to free the line.
			if (assisted) {
				if (state != serverLine.getState()) {
					server.lineStateChanged(state, party, desc, serverLine);
				}
				if (state == 8) {
					server.lineStateChanged(0, "", "", serverLine);
				}
			}
		}
	}

	/**
	 * Starts a session for the number, then copies call info from the first bound line whose info
	 * the new line accepts.
	 */
	private void setConnectedLine(Line serverLine, String number) {
		LineInfo lineInfo = (LineInfo) serverLine.getLinePane();
		setLineSession(lineInfo, number);
		
		for (Line line : (Collection<Line>) serverLines.values()) {
			Map info = ((LineInfo) line.getLinePane()).getCallInfo();
			if (info != null) {
				if (lineInfo.setCallInfo(info)) {
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initPhoneCall(String number) throws Exception {
		Map params = new HashMap();
		params.put("number", number);
	    sendIndication("initCall", params);
		
		Line line = server.getLine();
		line.setConnectedNumber(number);
		int state = 1;
	    server.lineStateChanged(state, number, number, line);
	}
	
	/**
	 * Follow-me applies when the owner's followme property is non-empty and differs from the
	 * owner's number; if starting the call fails, false is returned so the caller dials normally.
	 */
	private boolean checkFollowMe(String number) {
		String followme = (String) getOwner().getProperty("followme");
		boolean followed = (followme != null && followme.length() > 0 
			&& !followme.equals(getOwner().getNumber()));
		
		if (followed) {
			try {
				initPhoneCall(number);
			} catch (Exception e) {
				ResourceStore.error("initCall", e);
				followed = false;
			}
		}
		return followed;
	}

    public void makeCall(String number) {
    	if (!checkFollowMe(number)) {
    		super.makeCall(number);
    	}
    }
	
    public void makeVideoCall(String number) {
    	if (!checkFollowMe(number)) {
    		super.makeVideoCall(number);
    	}
    }
    
	/**
	 * Lines that are not bound, or that already carry a call id, are answered normally; a bound
	 * line without a call id is answered by picking up the forwarded extension, for example
	 * "PICKUP*204".
	 */
	public void answerCall(String name, boolean video) {
		Line line = findLine(name);
		if (line == null || line.getCallId() != null) {
			super.answerCall(name, video);
		} else {
			if (video) {
				super.makeVideoCall(PICKUP_ + forwardedExtension);
			} else {
				super.makeCall(PICKUP_ + forwardedExtension);
			}
		}
	}
    
	public void dropCall(LineInfo lineInfo) {
		// Lines without a call id are first dropped through the server-side path; the superclass
		// drop then runs in every case.
		if (lineInfo.getCallId() == null) {
			dropCall(lineInfo, null);
		}
		super.dropCall(lineInfo);
	}
	
	public void dropCall(LineInfo lineInfo, String removedNumber) {
		// Unbound lines, or the mobile version, either drop a single party via the superclass or
		// drive the local line through 8 and then 0; bound lines send a dropCall indication with
		// the line key, and a given party is also removed from the bound line.
		String key = findServerPort(lineInfo.getName());
		
		if (key == null || isMobileVersion()) {
			if (removedNumber != null) {
				super.dropCall(lineInfo, removedNumber);
			} else {
				Line line = server.getLines().getLine(lineInfo.getName());
				server.lineStateChanged(8, "", "", line);
				server.lineStateChanged(0, "", "", line);
			}
			
		} else {
			Map params = new HashMap();
			params.put("line", key);
			params.put("party", removedNumber);
			try {
				server.sendIndication("dropCall", params);
				Line line = (Line) serverLines.get(key);
				if (removedNumber != null) {
					line.dropParty(removedNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public List getTrunks(String number) {
		// With the "mod" service property, trunks are queried from the server and cached in full,
		// and only their names are returned; a failed query caches and returns an empty list.
		// Without it the superclass answers and the cache is left unchanged.
		if (getServiceProperty("mod") != null) {
			List list = new ArrayList();
			
			try {
				Map params = new HashMap();
				params.put("number", Utils.normalizePhoneNumber(number));
				trunks = (List) sendCommand("getTrunks", params);
				
			} catch (Exception e) {
				trunks = new ArrayList();
			}
			
			for (int i = 0; i < trunks.size(); i++) {
				Map trunk = (Map) trunks.get(i);
				list.add(trunk.get("name"));
			}
			return list;
		
		}  else {
			return super.getTrunks(number);
		}
	}
	
	public void makeCall(String number, String phoneNumber, boolean video) {
		// An empty trunk cache uses the superclass; no chosen trunk dials normally with follow-me;
		// otherwise the number is rewritten for the trunk whose name matches.
		if (trunks.isEmpty()) {
			super.makeCall(number, phoneNumber, video);
			
		} else if (phoneNumber == null) {
			if (video) {
				makeVideoCall(number);
			} else {
				makeCall(number);
			}
			
		} else {
			for (int i = 0; i < trunks.size(); i++) {
				Map trunk = (Map) trunks.get(i);
				if (phoneNumber.equals(trunk.get("name"))) {
					String country = (String) trunk.get("country");
					
					if (country == null) {
						country = client.getCountryCode(); 
					}
					// Example: normalized number N on a trunk with oid T becomes "N_T"; the
					// trunk's country wins over the client's country code. If no trunk name
					// matches, the number stays unchanged.
					number = Utils.normalizePhoneNumber(number, country) 
							+ "_" + trunk.get("oid");
					break;
				}
			}
			
			// Same follow-me test as checkFollowMe; if initPhoneCall fails, the call goes to the
			// server directly.
			String forward = (String) getOwner().getProperty("followme");
			boolean followed = (forward != null 
					&& forward.length() > 0 && !forward.equals(getOwner().getNumber()));
			if (followed) {
				try {
					initPhoneCall(number);
					return;
				} catch (Exception e) {
					ResourceStore.error("initCall", e);
				}
			}
			server.makeCall(number, video);
		}
	}
	
	/**
	 * Returns the first bound line with the given port name, or null.
	 */
	private Line findLine(String portName) {
		Line line;
		for (Iterator it = serverLines.values().iterator(); it.hasNext();) {
			line = (Line) it.next();
			if (line.getName().equals(portName)) {
				return line;
			}
		}
		return null;
	}
	
	/**
	 * Reverse lookup from a local port name to its server line key, or null when unbound.
	 */
	private String findServerPort(String portName) {
		for (Iterator it = serverLines.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (((Line) serverLines.get(key)).getName().equals(portName)) {
				return key;
			}
		}
		return null;
	}
	
	@Override
	protected void trunkState(Map params) {
		super.trunkState(params);
		
		// Without a "state" entry the "enabled" flag is read instead: true becomes 1 and false
		// becomes 0.
		Integer value = (Integer) params.get("state");
		value = (value == null) 
				? Integer.valueOf(((Boolean) params.get("enabled")).booleanValue() ? 1 : 0) 
				: value;
		
		int state = super.getUserState();
		// Example: enabled false gives value 0; with user state 1 this turns value to 1 and
		// reports state 5. Any enabled trunk reports the user state unchanged.
		value = (value.intValue() == 0 && (state == 1 
				|| state == 4)) ? 1 : 0;
				
		state = (value != 0) ? 5 : state;
		client.stateChanged(state);
		
		ContactInfo info = getUserInfo();
		if (info != null) {
			info.notifyStateChanged();
		}
	}
	
	/**
	 * Available or idle (1 or 4) is reported as 5 while trunks are disabled; other states pass
	 * through.
	 */
	public int getUserState() {
		int state = super.getUserState();
		state = (state == 1 || state == 4) 
				&& isTrunksDisabled() ? 5 : state;
		return state;
	}
	
	public void stateChanged(int state) {
		// While trunks are disabled, state 1 or 4 is stored on the user info but shown to the
		// client as 5, and the superclass is bypassed.
		if (! ((state == 1 || state == 4) 
				&& isTrunksDisabled()) )
		{
			super.stateChanged(state);
			return;
		}
		
		ContactInfo info = getUserInfo();
		if (info != null) {
			info.setState(state);
		}
		client.stateChanged(5);
	}

}
