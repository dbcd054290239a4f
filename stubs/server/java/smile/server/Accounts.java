/*
 * Stand-in for the vendor's server (not available): its account commands. Sign-up by phone or
 * e-mail with a code (the code that would be sent is kept in Server.signUps and printed); the
 * objects a client loads on connecting (its user, groups, service properties, time, other
 * devices); presence (a user is online while connected, and setState pushes stateChanged); the
 * profile (objectUpdated to the others); password, device tokens, SIP accounts (trunkState to the
 * user's devices), call activities, and a party dropped from the PBX's conference groups
 * (selectors), which their members hear as conferenceUpdate.
 */
package smile.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Accounts
{
	/** Profile keys that only the server sets. */
	private static final Set<String> RESERVED = Set.of("userid", "oid", "kind", "number", "state", "permissions");
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Server server)
	{
		server.commands.put("signUp", (connection, params) -> signUp(server, params));
		server.commands.put("initObjects", (connection, params) -> {
			User user = connection.user;
			Map self = server.userView(user);
			self.put("permissions", user.permissions);
			List groups = new ArrayList(), selectors = new ArrayList();
			for (Map group : server.groups)
			{
				if ("selector".equals(group.get("kind")))
				{
					selectors.add(Contacts.groupView(server, group));
				}
				else if (group.get("owner") == null || user.name.equals(group.get("owner")))
				{
					groups.add(Contacts.groupView(server, group));
				}
			}
			Map objects = new LinkedHashMap();
			objects.put("user", self);
			objects.put("groups", groups);
			objects.put("selectors", selectors);
			objects.put("service", server.service);
			objects.put("time", System.currentTimeMillis());
			objects.put("devices", devices(server, connection));
			objects.put("trunks", Map.of("enabled", trunksEnabled(user)));
			return objects;
		});
		server.commands.put("setState", (connection, params) -> {
			connection.user.profile.put("state", params.get("state"));
			connection.user.profile.put("description", params.get("description"));
			pushState(server, connection.user, connection);
			return null;
		});
		server.commands.put("setProfile", (connection, params) -> {
			for (Object key : params.keySet())
			{
				if (!RESERVED.contains(key))
				{
					connection.user.profile.put((String)key, params.get(key));
				}
			}
			server.push(null, "objectUpdated", server.userView(connection.user), connection);
			return null;
		});
		server.commands.put("setLocation", (connection, params) -> {
			connection.user.profile.put("location", params);
			server.push(null, "objectUpdated", server.userView(connection.user), connection);
			return null;
		});
		server.commands.put("getUserInfo", (connection, params) -> {
			User user = server.users.get(String.valueOf(params.get("userid")));
			Object info = user != null ? user.profile.get("info") : null;
			return info != null ? info : new LinkedHashMap();
		});
		server.commands.put("changePassword", (connection, params) -> {
			if (!connection.user.password.equals(params.get("password")))
			{
				throw new Exception("Forbidden");
			}
			connection.user.password = (String)params.get("newpassword");
			return null;
		});
		server.commands.put("deleteUser", (connection, params) -> {
			server.users.remove(connection.user.name);
			Map deleted = new LinkedHashMap();
			deleted.put("kind", "user");
			deleted.put("oid", connection.user.name);
			deleted.put("userid", connection.user.name);
			server.push(null, "objectDeleted", deleted, connection);
			for (Connection other : server.connectionsOf(connection.user.name))
			{
				if (other != connection)
				{
					other.close();
				}
			}
			return null;
		});
		server.commands.put("setDeviceToken", (connection, params) -> connection.user.tokens.put((String)params.get("platform"), params.get("token")));
		server.commands.put("deleteDevice", (connection, params) -> connection.user.tokens.remove(params.get("platform")));
		server.commands.put("setDevice", (connection, params) -> {
			connection.device = new LinkedHashMap(params);
			connection.device.put("device", connection.clientId);
			pushDevices(server, connection.user.name, connection);
			return null;
		});
		server.commands.put("dropConnectedParty", (connection, params) -> {
			User party = server.users.get(String.valueOf(params.get("party")));
			for (Map selector : server.groups)
			{
				List members = (List)selector.get("members");
				boolean chosen = params.get("confid") != null ? selector.get("oid").equals(params.get("confid")) : "selector".equals(selector.get("kind"));
				if (party != null && chosen && members.remove(party.name))
				{
					Map update = new LinkedHashMap();
					update.put("oid", selector.get("oid"));
					update.put("number", party.number);
					update.put("status", "Disconnected");
					server.push(connection.user.name, "conferenceUpdate", update, null);
					for (Object member : members)
					{
						server.push((String)member, "conferenceUpdate", update, null);
					}
				}
			}
			return null;
		});
		server.commands.put("getSIPAccounts", (connection, params) -> new ArrayList<>(connection.user.sipAccounts.values()));
		server.commands.put("setSIPAccount", (connection, params) -> {
			Map account = new LinkedHashMap(params);
			account.putIfAbsent("oid", server.nextId("t"));
			account.putIfAbsent("state", 1);
			connection.user.sipAccounts.put((String)account.get("oid"), account);
			pushTrunks(server, connection.user);
			return Map.of("oid", account.get("oid"));
		});
		server.commands.put("setSIPAccountState", (connection, params) -> {
			Map account = connection.user.sipAccounts.get(params.get("oid"));
			if (account == null)
			{
				throw new Exception("No account " + params.get("oid"));
			}
			account.put("state", params.get("state"));
			pushTrunks(server, connection.user);
			return null;
		});
		server.commands.put("deleteSIPAccount", (connection, params) -> {
			connection.user.sipAccounts.remove(params.get("oid"));
			pushTrunks(server, connection.user);
			return null;
		});
		server.commands.put("getProviders", (connection, params) -> new ArrayList<>(server.providers));
		server.commands.put("getActivities", (connection, params) -> {
			List list = new ArrayList();
			for (Map activity : connection.user.activities)
			{
				if (params.get("userid") == null || params.get("userid").equals(activity.get("party")))
				{
					list.add(activity);
				}
			}
			return list;
		});
		server.commands.put("updateActivity", (connection, params) -> {
			Map activity = new LinkedHashMap(params);
			activity.putIfAbsent("id", server.nextId("a"));
			connection.user.activities.removeIf(old -> old.get("id").equals(activity.get("id")));
			connection.user.activities.add(activity);
			return Map.of("id", activity.get("id"));
		});
	}

	/**
	 * Without a code, one is made for the phone or e-mail; with the right code, the account of
	 * that address is made (or gets a new password) and its login and password are returned.
	 */
	private static Map signUp(Server server, Map params)
	{
		String address = (String)(params.get("phone") != null ? params.get("phone") : params.get("email"));
		Map result = new LinkedHashMap();
		if (address == null)
		{
			result.put("code", 2);
			result.put("message", "No phone number");
			return result;
		}
		Object code = params.get("code");
		if (code == null)
		{
			String sent = String.format("%04d", RANDOM.nextInt(10000));
			server.signUps.put(address, sent);
			System.out.println("Sign-up code for " + address + ": " + sent);
			result.put("code", 0);
			return result;
		}
		if (!String.valueOf(code).equals(server.signUps.get(address)))
		{
			result.put("code", 1);
			result.put("message", "InvalidCode");
			return result;
		}
		server.signUps.remove(address);
		String password = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
		User user = server.users.get(address);
		if (user != null)
		{
			user.password = password;
		}
		else
		{
			user = server.addUser(address, password);
			user.profile.put("details", Map.of(params.get("phone") != null ? "Mobile" : "Email", address));
			server.push(null, "objectCreated", server.userView(user), null);
		}
		result.put("code", 0);
		result.put("login", address);
		result.put("password", password);
		return result;
	}

	/**
	 * A user's first connection puts it online (1), its last one offline (0); its devices hear
	 * of each other.
	 */
	static void connected(Server server, Connection connection, boolean open)
	{
		if (connection.user == null || server.users.get(connection.user.name) != connection.user)
		{
			return;
		}
		int count = server.connectionsOf(connection.user.name).size();
		Object state = connection.user.profile.get("state");
		if (open && count == 1 && (state == null || ((Number)state).intValue() == 0))
		{
			connection.user.profile.put("state", 1);
			pushState(server, connection.user, connection);
		}
		else if (!open && count == 0)
		{
			connection.user.profile.put("state", 0);
			pushState(server, connection.user, null);
		}
		pushDevices(server, connection.user.name, connection);
	}

	private static void pushState(Server server, User user, Connection except)
	{
		Map params = new LinkedHashMap();
		params.put("userid", user.name);
		params.put("state", user.profile.get("state"));
		params.put("description", user.profile.get("description"));
		server.push(null, "stateChanged", params, except);
	}

	/**
	 * The user's other connected devices, as that connection sees them.
	 */
	private static List devices(Server server, Connection connection)
	{
		List list = new ArrayList();
		for (Connection other : server.connectionsOf(connection.user.name))
		{
			if (other != connection)
			{
				list.add(other.device != null ? other.device : Map.of("device", String.valueOf(other.clientId)));
			}
		}
		return list;
	}

	private static void pushDevices(Server server, String user, Connection except)
	{
		for (Connection connection : server.connectionsOf(user))
		{
			if (connection == except)
			{
				continue;
			}
			try
			{
				connection.push("devicesChanged", Map.of("devices", devices(server, connection)));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Trunks are on while the user has no SIP account or one that is on.
	 */
	private static boolean trunksEnabled(User user)
	{
		boolean enabled = user.sipAccounts.isEmpty();
		for (Map account : user.sipAccounts.values())
		{
			enabled |= ((Number)account.get("state")).intValue() == 1;
		}
		return enabled;
	}

	private static void pushTrunks(Server server, User user)
	{
		server.push(user.name, "trunkState", Map.of("enabled", trunksEnabled(user)), null);
	}
}
