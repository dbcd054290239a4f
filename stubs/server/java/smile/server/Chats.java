/*
 * Stand-in for the vendor's server (not available): its sessions and messages, in memory. A
 * session has parties (user ids, or the numbers of an SMS chat), admins and an owner, shared properties (name, description,
 * dialogtype, avatar...) and each party's own (nodisturb, isFavorite, deleted). A message is kept
 * once; each user sees it with its own status: the sender 0 sent, 3 delivered (a recipient was
 * connected), 4 read; a recipient 1 new, 2 read. Messages, read marks, typing (a type 14 message
 * that is not kept) and session changes are pushed to the parties' other connections.
 */
package smile.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Chats
{
	public static class Session
	{
		public final Map<String, Object> properties = new LinkedHashMap<>();
		public final List<String> parties = new ArrayList<>();
		public final Map<String, Map> own = new LinkedHashMap<>();
		public final List<Message> messages = new ArrayList<>();

		Map own(String user)
		{
			return own.computeIfAbsent(user, key -> new LinkedHashMap());
		}
	}

	public static class Message
	{
		public final Map<String, Object> data = new LinkedHashMap<>();
		public final Set<String> readBy = new HashSet<>();
		public final Set<String> hiddenFor = new HashSet<>();
		public boolean delivered;

		String sender()
		{
			return (String)data.get("sender");
		}

		boolean visibleTo(String user)
		{
			List recipients = (List)data.get("recipients");
			return !hiddenFor.contains(user) && (recipients == null || user.equals(sender()) || recipients.contains(user));
		}

		Map view(String user)
		{
			Map view = new LinkedHashMap(data);
			if (user.equals(sender()))
			{
				view.put("status", !readBy.isEmpty() ? 4 : delivered ? 3 : 0);
			}
			else
			{
				view.put("status", readBy.contains(user) ? 2 : 1);
			}
			return view;
		}
	}

	private final Server server;
	public final Map<String, Session> sessions = new LinkedHashMap<>();
	private long lastTime;

	Chats(Server server)
	{
		this.server = server;
	}

	/**
	 * The session as that user sees it: its status there (3 owner, 1 admin, 0 member, 4 no longer
	 * a party) and the user's own properties; with messages, the last 20 the user may see.
	 */
	Map view(Session session, String user, boolean messages)
	{
		Map view = new LinkedHashMap(session.properties);
		view.put("parties", new ArrayList<>(session.parties));
		view.putAll(session.own(user));
		view.remove("deleted");
		List admins = (List)session.properties.get("admins");
		int status = !session.parties.contains(user) ? 4 : user.equals(session.properties.get("owner")) ? 3 : admins.contains(user) ? 1 : 0;
		view.put("status", status);
		if (messages)
		{
			List list = visible(session, user, Long.MAX_VALUE);
			view.put("messages", list.subList(Math.max(0, list.size() - 20), list.size()));
		}
		return view;
	}

	private List visible(Session session, String user, long before)
	{
		List list = new ArrayList();
		for (Message message : session.messages)
		{
			if (message.visibleTo(user) && ((Number)message.data.get("time")).longValue() < before)
			{
				list.add(message.view(user));
			}
		}
		return list;
	}

	private Session session(Connection connection, Map params)
		throws Exception
	{
		Session session = sessions.get(params.get("sessionid"));
		if (session == null || !session.parties.contains(connection.user.name))
		{
			throw new Exception("Not a party of " + params.get("sessionid"));
		}
		return session;
	}

	private Message message(Session session, Object id)
		throws Exception
	{
		for (Message message : session.messages)
		{
			if (message.data.get("id").equals(id))
			{
				return message;
			}
		}
		throw new Exception("No message " + id);
	}

	/**
	 * Pushes to each user's connections but the caller's, the session or message as that user
	 * sees it.
	 */
	private void pushSession(Session session, Set<String> users, int event, Connection except)
	{
		for (String user : users)
		{
			Map params = new LinkedHashMap();
			params.put("session", view(session, user, false));
			params.put("event", event);
			server.push(user, "sessionUpdated", params, except);
		}
	}

	private void pushMessage(Session session, Message message, String method, Connection except)
	{
		for (String user : session.parties)
		{
			if (message.visibleTo(user))
			{
				Map params = new LinkedHashMap();
				params.put("sessionid", session.properties.get("id"));
				params.put("message", message.view(user));
				if (method.equals("messageReceived"))
				{
					params.put("session", view(session, user, false));
				}
				server.push(user, method, params, except);
			}
		}
	}

	void register()
	{
		server.commands.put("getSessions", (connection, params) -> {
			List list = new ArrayList();
			for (Session session : sessions.values())
			{
				String user = connection.user.name;
				if (session.parties.contains(user) && session.own(user).get("deleted") == null)
				{
					list.add(view(session, user, true));
				}
			}
			return list;
		});
		server.commands.put("findSessions", (connection, params) -> {
			String text = String.valueOf(params.get("text")).toLowerCase();
			boolean calls = Boolean.TRUE.equals(params.get("calls"));
			List list = new ArrayList();
			for (Session session : sessions.values())
			{
				boolean found = false;
				for (Message message : session.messages)
				{
					found |= message.visibleTo(connection.user.name) && (((Number)message.data.get("type")).intValue() == 8) == calls
						&& String.valueOf(message.data.get("content")).toLowerCase().contains(text);
				}
				if (found && session.parties.contains(connection.user.name))
				{
					list.add(view(session, connection.user.name, true));
				}
			}
			return list;
		});
		server.commands.put("createSession", (connection, params) -> {
			List<String> parties = new ArrayList<>();
			parties.add(connection.user.name);
			for (Object party : (List)params.get("parties"))
			{
				// a user, or a number outside the server (an SMS chat's), kept as its party
				if (party != null && !parties.contains(party))
				{
					parties.add((String)party);
				}
			}
			int type = ((Number)params.get("dialogtype")).intValue();
			if (type == 0)
			{
				for (Session session : sessions.values())
				{
					if (((Number)session.properties.get("dialogtype")).intValue() == 0 && new HashSet<>(session.parties).equals(new HashSet<>(parties)))
					{
						session.own(connection.user.name).remove("deleted");
						return view(session, connection.user.name, true);
					}
				}
			}
			Session session = new Session();
			session.properties.put("id", server.nextId("s"));
			session.properties.put("name", params.get("name"));
			session.properties.put("description", params.get("description"));
			session.properties.put("dialogtype", type);
			session.properties.put("created", System.currentTimeMillis());
			session.properties.put("owner", connection.user.name);
			session.properties.put("admins", new ArrayList<>(List.of(connection.user.name)));
			session.parties.addAll(parties);
			sessions.put((String)session.properties.get("id"), session);
			pushSession(session, new HashSet<>(parties), 1, connection);
			return view(session, connection.user.name, true);
		});
		server.commands.put("updateSession", (connection, params) -> {
			Session session = session(connection, params);
			for (String key : new String[] {"name", "description", "admins", "avatar"})
			{
				if (params.get(key) != null)
				{
					session.properties.put(key, params.get(key));
				}
			}
			Set<String> told = new HashSet<>(session.parties);
			List given = (List)params.get("parties");
			int action = ((Number)params.get("action")).intValue();
			if (action == 0)
			{
				session.parties.retainAll(given);
				session.parties.add(0, connection.user.name);
			}
			if (action == 0 || action == 1)
			{
				for (Object party : given)
				{
					if (!session.parties.contains(party) && server.users.containsKey(party))
					{
						session.parties.add((String)party);
					}
				}
			}
			else if (action == 2)
			{
				session.parties.removeAll(given);
			}
			told.addAll(session.parties);
			pushSession(session, told, Boolean.TRUE.equals(params.get("avatar")) ? 3 : 4, connection);
			return view(session, connection.user.name, false);
		});
		server.commands.put("setSessionProperty", (connection, params) -> session(connection, params).own(connection.user.name).put((String)params.get("name"), params.get("value")));
		server.commands.put("closeSession", (connection, params) -> {
			Session session = session(connection, params);
			session.properties.put("closed", true);
			pushSession(session, new HashSet<>(session.parties), 4, connection);
			return view(session, connection.user.name, false);
		});
		server.commands.put("deleteSession", (connection, params) -> session(connection, params).own(connection.user.name).put("deleted", true));
		server.commands.put("getMembers", (connection, params) -> new ArrayList<>(session(connection, params).parties));
		server.commands.put("getMessages", (connection, params) -> {
			List list = visible(session(connection, params), connection.user.name, ((Number)params.get("before")).longValue());
			int count = ((Number)params.get("count")).intValue();
			return new ArrayList(list.subList(Math.max(0, list.size() - count), list.size()));
		});
		server.commands.put("sendMessage", (connection, params) -> {
			Session session = session(connection, params);
			Message message = new Message();
			message.data.putAll(params);
			message.data.remove("sessionid");
			message.data.put("id", server.nextId("m"));
			message.data.put("sender", connection.user.name);
			lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
			message.data.put("time", lastTime);
			session.messages.add(message);
			for (String party : session.parties)
			{
				if (!party.equals(connection.user.name) && message.visibleTo(party))
				{
					session.own(party).remove("deleted");
					message.delivered |= !server.connectionsOf(party).isEmpty();
				}
			}
			pushMessage(session, message, "messageReceived", connection);
			return message.view(connection.user.name);
		});
		server.commands.put("updateMessage", (connection, params) -> {
			Message message = message(session(connection, params), params.get("id"));
			if (!connection.user.name.equals(message.sender()))
			{
				throw new Exception("Not the sender");
			}
			message.data.put("content", params.get("content"));
			pushMessage(session(connection, params), message, "messageUpdated", connection);
			return message.view(connection.user.name);
		});
		server.commands.put("markMessages", (connection, params) -> {
			Session session = session(connection, params);
			List list = new ArrayList();
			for (Object id : (List)params.get("ids"))
			{
				Message message = message(session, id);
				if (((Number)params.get("status")).intValue() == 2 && !connection.user.name.equals(message.sender())
					&& message.readBy.add(connection.user.name))
				{
					server.push(message.sender(), "messageUpdated", Map.of("sessionid", session.properties.get("id"), "message", message.view(message.sender())), null);
					server.push(connection.user.name, "messageUpdated", Map.of("sessionid", session.properties.get("id"), "message", message.view(connection.user.name)), connection);
				}
				list.add(message.view(connection.user.name));
			}
			return list;
		});
		server.commands.put("deleteMessage", (connection, params) -> {
			Session session = session(connection, params);
			Message message = message(session, params.get("id"));
			if (!connection.user.name.equals(message.sender()))
			{
				throw new Exception("Not the sender");
			}
			session.messages.remove(message);
			for (String party : session.parties)
			{
				server.push(party, "messageRemoved", Map.of("sessionid", session.properties.get("id"), "id", params.get("id")), connection);
			}
			return null;
		});
		server.commands.put("deleteMessages", (connection, params) -> {
			for (Session session : params.get("sessionid") != null ? List.of(session(connection, params)) : sessions.values())
			{
				for (Message message : session.messages)
				{
					if (params.get("type") == null || ((Number)params.get("type")).intValue() == ((Number)message.data.get("type")).intValue())
					{
						message.hiddenFor.add(connection.user.name);
					}
				}
			}
			return null;
		});
		server.commands.put("typing", (connection, params) -> {
			Session session = session(connection, params);
			String id = "typing-" + connection.user.name;
			for (String party : session.parties)
			{
				if (!party.equals(connection.user.name))
				{
					Map push = new LinkedHashMap();
					push.put("sessionid", session.properties.get("id"));
					if (Boolean.TRUE.equals(params.get("typing")))
					{
						push.put("message", Map.of("id", id, "sender", connection.user.name, "type", 14, "time", System.currentTimeMillis(), "status", -1));
						server.push(party, "messageReceived", push, null);
					}
					else
					{
						push.put("id", id);
						server.push(party, "messageRemoved", push, null);
					}
				}
			}
			return null;
		});
	}
}
