/*
 * Stand-in for the vendor's server (not available): a small in-memory server on 127.0.0.1 for the
 * client's two transports. HTTP GET with Upgrade: websocket opens a JSON-RPC connection
 * (Connection) for the user named by HTTP Basic or Digest credentials, refused with 403
 * Forbidden, or without credentials for a sign-up; the client's Client-Id header names the
 * device. Accounts, Contacts and Chats add their commands: users and presence, contacts and
 * groups, sessions and messages relayed between the logged-in users. Other requests go to the file store
 * (Files), refused with a 401 Digest challenge. Commands are looked up by method name in
 * commands; each connection knows its user, and connections lists the open ones, so commands can
 * relay between logged-in users.
 *
 * Start: java smile.server.Server PORT [USER:PASSWORD ...]
 */
package smile.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server implements Closeable
{
	public static final String REALM = "files";
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final Map<String, Command> commands = new ConcurrentHashMap<>();
	public final List<Connection> connections = new CopyOnWriteArrayList<>();
	public final List<Map> trunks = new CopyOnWriteArrayList<>();
	public final Files files = new Files();
	/** Sign-up codes by phone number or e-mail address, as if sent there. */
	public final Map<String, String> signUps = new ConcurrentHashMap<>();
	/** Groups of users: admin's ones and the users' own lists ("owner"). */
	public final List<Map> groups = new CopyOnWriteArrayList<>();
	/** Service properties for the clients: "pages", "services", "tags", "mod"... */
	public final Map<String, Object> service = new ConcurrentHashMap<>();
	/** The contacts that each outside contact service holds, by its "serviceid". */
	public final Map<String, List<Map>> serviceContacts = new ConcurrentHashMap<>();
	public final List<Map> providers = new CopyOnWriteArrayList<>();
	public final Chats chats = new Chats(this);
	private int ids;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket serverSocket;

	public Server(int port)
		throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		commands.put("getTrunks", (connection, params) -> new ArrayList<>(trunks));
		Accounts.register(this);
		Contacts.register(this);
		chats.register();
	}

	public static void main(String[] args)
		throws IOException
	{
		Server server = new Server(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080")));
		for (int i = 1; i < args.length; i++)
		{
			String[] account = args[i].split(":", 2);
			server.addUser(account[0], account[1]);
		}
		System.out.println("Listening on 127.0.0.1:" + server.getPort());
		server.run();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public User addUser(String name, String password)
	{
		User user = new User(name, password);
		user.number = String.valueOf(200 + users.size() + 1);
		users.put(name, user);
		return user;
	}

	/**
	 * A group of the PBX; its members' profiles name it.
	 */
	public Map addGroup(String name, String... members)
	{
		Map group = new LinkedHashMap();
		group.put("oid", nextId("g"));
		group.put("name", name);
		group.put("kind", "users");
		group.put("members", new ArrayList<>(List.of(members)));
		groups.add(group);
		for (String member : members)
		{
			users.get(member).profile.put("groupid", group.get("oid"));
		}
		return group;
	}

	/**
	 * A conference group of the PBX (a selector) with these members, all connected to it.
	 */
	public Map addSelector(String name, String... members)
	{
		Map selector = new LinkedHashMap();
		selector.put("oid", nextId("g"));
		selector.put("name", name);
		selector.put("kind", "selector");
		selector.put("members", new ArrayList<>(List.of(members)));
		groups.add(selector);
		return selector;
	}

	public synchronized String nextId(String prefix)
	{
		return prefix + (++ids);
	}

	/**
	 * A user as the clients see it: its profile with userid, kind, number and state (0 offline).
	 */
	public Map userView(User user)
	{
		Map view = new LinkedHashMap(user.profile);
		view.put("userid", user.name);
		view.put("oid", user.name);
		view.put("kind", "user");
		view.put("number", user.number);
		view.putIfAbsent("name", user.name);
		view.putIfAbsent("state", 0);
		return view;
	}

	public List<Connection> connectionsOf(String user)
	{
		List<Connection> list = new ArrayList<>();
		for (Connection connection : connections)
		{
			if (connection.user != null && connection.user.name.equals(user))
			{
				list.add(connection);
			}
		}
		return list;
	}

	/**
	 * Pushes to the user's connections (all users' with null) but the one left out.
	 */
	public void push(String user, String method, Map params, Connection except)
	{
		for (Connection connection : connections)
		{
			if (connection != except && connection.user != null && (user == null || connection.user.name.equals(user)))
			{
				try
				{
					connection.push(method, params);
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public Map addTrunk(String name, String country)
	{
		Map trunk = new LinkedHashMap();
		trunk.put("name", name);
		trunk.put("country", country);
		trunk.put("oid", "trunk" + (trunks.size() + 1));
		trunks.add(trunk);
		return trunk;
	}

	/**
	 * Accepts on a new daemon thread, for a caller that goes on (a test).
	 */
	public Server start()
	{
		Thread thread = new Thread(this::run, "server " + getPort());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "server connection " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
			}
		}
	}

	public void close()
		throws IOException
	{
		serverSocket.close();
		for (Connection connection : connections)
		{
			connection.close();
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			for (Request request; (request = Request.read(in)) != null;)
			{
				User user = authenticate(request);
				if ("websocket".equalsIgnoreCase(request.headers.get("Upgrade")))
				{
					if (user == null && request.headers.get("Authorization") != null)
					{
						respond(out, "403 Forbidden", null, null);
						return;
					}
					upgrade(request, user, socket, in, out);
					return;
				}
				if (user == null)
				{
					String nonce = Long.toHexString(random.nextLong());
					nonces.add(nonce);
					Map<String, String> headers = new LinkedHashMap<>();
					headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
					respond(out, "401 Unauthorized", headers, new byte[0]);
				}
				else
				{
					files.handle(request, user, out);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private void upgrade(Request request, User user, Socket socket, DataInputStream in, OutputStream out)
		throws Exception
	{
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Upgrade", "websocket");
		headers.put("Connection", "Upgrade");
		byte[] accept = MessageDigest.getInstance("SHA-1").digest((request.headers.get("Sec-WebSocket-Key") + GUID).getBytes(StandardCharsets.UTF_8));
		headers.put("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(accept));
		String protocol = request.headers.get("Sec-WebSocket-Protocol");
		if (protocol != null)
		{
			headers.put("Sec-WebSocket-Protocol", protocol.split(",")[0].trim());
		}
		Connection connection = new Connection(this, user, request.headers.get("Client-Id"), socket, in, out);
		try
		{
			// listed before the 101 goes out, and nothing pushed to it ahead of the 101
			synchronized (connection)
			{
				connections.add(connection);
				respond(out, "101 Switching Protocols", headers, null);
			}
			synchronized (this)
			{
				Accounts.connected(this, connection, true);
			}
			connection.run();
		}
		finally
		{
			connections.remove(connection);
			synchronized (this)
			{
				Accounts.connected(this, connection, false);
			}
		}
	}

	/**
	 * The user of a request's Basic or Digest (RFC 2069, as HttpRequest answers a challenge)
	 * credentials, or null.
	 */
	private User authenticate(Request request)
		throws Exception
	{
		String authorization = request.headers.get("Authorization");
		if (authorization == null)
		{
			return null;
		}
		if (authorization.startsWith("Basic "))
		{
			String[] account = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			User user = users.get(account[0]);
			return user != null && account.length == 2 && user.password.equals(account[1]) ? user : null;
		}
		Map<String, String> digest = new HashMap<>();
		for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization); m.find();)
		{
			digest.put(m.group(1), m.group(2));
		}
		User user = users.get(String.valueOf(digest.get("username")));
		if (!authorization.startsWith("Digest ") || user == null || !nonces.contains(digest.get("nonce"))
			|| !request.target.equals(digest.get("uri")) || !REALM.equals(digest.get("realm")))
		{
			return null;
		}
		String ha1 = md5(user.name + ":" + REALM + ":" + user.password);
		String ha2 = md5(request.method + ":" + request.target);
		return md5(ha1 + ":" + digest.get("nonce") + ":" + ha2).equals(digest.get("response")) ? user : null;
	}

	private static String md5(String s)
		throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Writes a response; a body, even empty, goes with its Content-Length.
	 */
	static void respond(OutputStream out, String status, Map<String, String> headers, byte[] body)
		throws IOException
	{
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + "\r\n");
		if (headers != null)
		{
			headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		}
		if (body != null)
		{
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null)
		{
			out.write(body);
		}
		out.flush();
	}

	/**
	 * An HTTP request: method, target as sent, path without the query and %xx escapes, headers
	 * by any case of their names, and the body of Content-Length bytes.
	 */
	public static class Request
	{
		public String method;
		public String target;
		public String path;
		public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public byte[] body;

		static Request read(InputStream in)
			throws IOException
		{
			String line;
			// empty lines before a request line are skipped (HttpRequest.post ends its body with one)
			while ((line = readLine(in)) != null && line.isEmpty())
			{
			}
			if (line == null)
			{
				return null;
			}
			Request request = new Request();
			String[] parts = line.split(" ");
			request.method = parts[0];
			request.target = parts[1];
			String path = request.target.replaceFirst("^\\w+://[^/]*", "").replaceFirst("\\?.*", "");
			ByteArrayOutputStream decoded = new ByteArrayOutputStream();
			for (int i = 0; i < path.length(); i++)
			{
				if (path.charAt(i) == '%' && i + 2 < path.length() && path.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}"))
				{
					decoded.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
					i += 2;
				}
				else
				{
					decoded.write(path.charAt(i));
				}
			}
			request.path = new String(decoded.toByteArray(), StandardCharsets.ISO_8859_1);
			while ((line = readLine(in)) != null && !line.isEmpty())
			{
				int colon = line.indexOf(':');
				request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			String length = request.headers.get("Content-Length");
			request.body = new byte[length != null ? Integer.parseInt(length) : 0];
			new DataInputStream(in).readFully(request.body);
			return request;
		}

		private static String readLine(InputStream in)
			throws IOException
		{
			StringBuilder line = new StringBuilder();
			for (int c; (c = in.read()) != '\n';)
			{
				if (c == -1)
				{
					return line.length() > 0 ? line.toString() : null;
				}
				line.append((char)c);
			}
			return line.toString().trim();
		}
	}
}
