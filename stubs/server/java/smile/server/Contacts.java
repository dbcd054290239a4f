/*
 * Stand-in for the vendor's server (not available): its contact commands. A user's contacts are
 * the other users, each with the status the user gives it (4 in the list until invited,
 * accepted, rejected, blocked or deleted) and the user's own data of it, then the user's
 * personal contacts ("custom", speed dials...) by record id; an outside service's contacts are
 * listed for import. Invitations and their answers go to the other user as objectUpdated; a
 * user's own group goes to its devices as objectCreated.
 */
package smile.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Contacts
{
	static void register(Server server)
	{
		server.commands.put("getContacts", (connection, params) -> {
			List list = new ArrayList();
			for (User other : server.users.values())
			{
				Map view = other == connection.user ? null : view(server, connection.user, other);
				if (view != null && ((Number)view.get("status")).intValue() != 0)
				{
					list.add(view);
				}
			}
			list.addAll(connection.user.contacts.values());
			return list;
		});
		server.commands.put("getContactInfo", (connection, params) -> {
			String id = String.valueOf(params.get("id"));
			User other = server.users.get(id);
			Map contact = other != null ? view(server, connection.user, other) : connection.user.contacts.get(id);
			if (contact == null)
			{
				throw new Exception("No contact " + id);
			}
			return contact;
		});
		server.commands.put("setContact", (connection, params) -> {
			String id = (String)(params.get("id") != null ? params.get("id") : params.get("userid"));
			if (id != null && server.users.containsKey(id))
			{
				Map relation = connection.user.relation(id);
				for (String key : new String[] {"custom", "favorite", "customtags"})
				{
					if (params.containsKey(key))
					{
						relation.put(key, params.get(key));
					}
				}
				return Map.of("id", id);
			}
			Map contact = new LinkedHashMap(params);
			contact.put("id", id != null ? id : server.nextId("c"));
			contact.putIfAbsent("kind", "custom");
			connection.user.contacts.put((String)contact.get("id"), contact);
			return Map.of("id", contact.get("id"));
		});
		server.commands.put("getServiceContacts", (connection, params) -> {
			List list = new ArrayList();
			for (Map contact : server.serviceContacts.getOrDefault(String.valueOf(params.get("serviceid")), List.of()))
			{
				Map copy = new LinkedHashMap(contact);
				copy.put("serviceid", params.get("serviceid"));
				list.add(copy);
			}
			return list;
		});
		server.commands.put("uploadContacts", (connection, params) -> {
			if (Boolean.TRUE.equals(params.get("replace")))
			{
				connection.user.contacts.values().removeIf(contact -> "custom".equals(contact.get("kind")));
			}
			List ids = new ArrayList();
			for (Object map : (List)params.get("contacts"))
			{
				Map contact = new LinkedHashMap((Map)map);
				contact.put("id", server.nextId("c"));
				contact.putIfAbsent("kind", "custom");
				connection.user.contacts.put((String)contact.get("id"), contact);
				ids.add(contact.get("id"));
			}
			return ids;
		});
		server.commands.put("deleteContact", (connection, params) -> {
			String id = String.valueOf(params.get("id"));
			if (server.users.containsKey(id))
			{
				connection.user.relation(id).put("status", 0);
			}
			else if (connection.user.contacts.remove(id) == null)
			{
				throw new Exception("No contact " + id);
			}
			return null;
		});
		server.commands.put("setContactStatus", (connection, params) -> {
			String id = String.valueOf(params.get("id"));
			Map contact = server.users.containsKey(id) ? connection.user.relation(id) : connection.user.contacts.get(id);
			if (contact == null)
			{
				throw new Exception("No contact " + id);
			}
			contact.put("status", params.get("status"));
			contact.put("favorite", params.get("favorite"));
			return null;
		});
		server.commands.put("inviteContact", (connection, params) -> {
			User other = user(server, params);
			connection.user.relation(other.name).put("status", 2);
			answer(server, connection, other, 1, params.get("message"));
			return Map.of("status", 2);
		});
		server.commands.put("acceptContact", (connection, params) -> {
			User other = user(server, params);
			connection.user.relation(other.name).put("status", 4);
			answer(server, connection, other, 4, params.get("message"));
			return null;
		});
		server.commands.put("rejectContact", (connection, params) -> {
			User other = user(server, params);
			connection.user.relation(other.name).put("status", 0);
			answer(server, connection, other, 0, null);
			return null;
		});
		server.commands.put("createContactList", (connection, params) -> {
			Map group = new LinkedHashMap();
			group.put("oid", server.nextId("g"));
			group.put("name", params.get("name"));
			group.put("kind", "users");
			group.put("members", new ArrayList((List)params.get("members")));
			group.put("owner", connection.user.name);
			server.groups.add(group);
			server.push(connection.user.name, "objectCreated", groupView(server, group), null);
			return groupView(server, group);
		});
	}

	private static User user(Server server, Map params)
		throws Exception
	{
		User user = server.users.get(String.valueOf(params.get("userid")));
		if (user == null)
		{
			throw new Exception("No user " + params.get("userid"));
		}
		return user;
	}

	/**
	 * Another user as this user sees it: its view, the status this user gives it, and this
	 * user's own data of it.
	 */
	static Map view(Server server, User user, User other)
	{
		Map view = server.userView(other);
		view.putAll(user.relation(other.name));
		return view;
	}

	/**
	 * Tells the other user of this user's new status to it.
	 */
	private static void answer(Server server, Connection connection, User other, int status, Object message)
	{
		other.relation(connection.user.name).put("status", status);
		Map update = view(server, other, connection.user);
		update.put("message", message);
		server.push(other.name, "objectUpdated", update, null);
	}

	/**
	 * A group with its members' numbers as "parties".
	 */
	static Map groupView(Server server, Map group)
	{
		Map view = new LinkedHashMap(group);
		List parties = new ArrayList();
		for (Object member : (List)group.get("members"))
		{
			User user = server.users.get(member);
			if (user != null)
			{
				parties.add(user.number);
			}
		}
		view.put("parties", parties);
		return view;
	}
}
