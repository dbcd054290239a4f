/*
 * Exercises ClientWebSocket and HttpRequest against a local Server and against two hand-made
 * helpers. peer is a raw HTTP responder that records request heads and replays scripted answers.
 * tlsFront is a TLS listener that relays bytes to a plain port. The tests cover JSON-RPC commands,
 * errors and pushes, refused logins, file put, get, delete and post, redirects and where
 * credentials follow them, lower-case headers, path escaping, chunked bodies, 401 challenges and
 * certificate trust for wss. Each peer and front is closed by try-with-resources, which makes its
 * blocked accept throw and ends its loop.
 */
package smile.web.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smile.server.Server;

/** JSON-RPC over WebSocket and files over HTTP, against the server stand-in on loopback. */
public class WebClientTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;

	@Before
	public void startServer() throws Exception
	{
		// Two users log in over the socket. The one trunk, Office for region DE, is what getTrunks
		// returns.
		server = new Server(0).start();
		server.addUser("alice", "secret");
		server.addUser("bob", "hunter2");
		server.addTrunk("Office", "DE");
	}

	@After
	public void stopServer() throws Exception
	{
		server.close();
	}

	@Test
	public void commandsPushesAndFiles() throws Exception
	{
		String url = "ws://127.0.0.1:" + server.getPort() + "/json";
		BlockingQueue<Object[]> pushes = new LinkedBlockingQueue<>();
		// The last argument receives pushes: alice's ignores them, while bob's queues each method
		// with its params for the assertions below.
		ClientWebSocket alice = new ClientWebSocket(url, "phone-1", "alice", "secret", (method, params) -> {});
		ClientWebSocket bob = new ClientWebSocket(url, "phone-2", "bob", "hunter2", (method, params) -> pushes.add(new Object[] {method, params}));
		List trunks = (List)alice.sendCommand("getTrunks", Collections.singletonMap("number", "+4930123456"), 5000);
		assertEquals("Office", ((Map)trunks.get(0)).get("name"));
		try
		{
			// An unknown method fails the command with an exception carrying the server's error
			// text.
			alice.sendCommand("noSuchMethod", new HashMap(), 5000);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Unknown method: noSuchMethod", e.getMessage());
		}
		// An indication expects no reply. Bob learns of alice's new status through an
		// objectUpdated push, waited for up to five seconds.
		alice.sendIndication("setProfile", Collections.singletonMap("status", "away"));
		Object[] push = pushes.poll(5, TimeUnit.SECONDS);
		assertEquals("objectUpdated", push[0]);
		assertEquals("alice", ((Map)push[1]).get("userid"));
		assertEquals("away", ((Map)push[1]).get("status"));
		alice.close();
		bob.close();
		try
		{
			// A wrong password fails already in the constructor, with an IOException that mentions
			// Forbidden.
			new ClientWebSocket(url, "phone-3", "alice", "wrong", null);
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Forbidden"));
		}

		File note = folder.newFile("note.txt");
		Files.write(note.toPath(), "hello".getBytes(UTF_8));
		String base = "http://127.0.0.1:" + server.getPort();
		HttpRequest request = new HttpRequest(base + "/files/note.txt");
		request.setCredentials("alice", "secret");
		// PUT creates the file with 201 and GET copies it with 200. A second GET into the same
		// existing copy is answered 304, DELETE gives 200, and a GET afterwards gives 404.
		assertEquals(201, request.put(note));
		File copy = new File(folder.getRoot(), "copy.txt");
		assertEquals(200, request.get(copy));
		assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), UTF_8));
		assertEquals(304, request.get(copy));
		assertEquals(200, request.delete());
		assertEquals(404, request.get(new File(folder.getRoot(), "gone.txt")));

		// setResourceUri changes only the path. The multipart post under form field file is stored
		// as /uploads/note.txt.
		request.setResourceUri("/uploads");
		assertEquals(201, request.postFile(Collections.singletonMap("file", note)));
		request.setResourceUri("/uploads/note.txt");
		assertEquals(200, request.get(new File(folder.getRoot(), "posted.txt")));
		assertEquals("hello", new String(Files.readAllBytes(new File(folder.getRoot(), "posted.txt").toPath()), UTF_8));

		HttpRequest intruder = new HttpRequest(base + "/uploads/note.txt");
		intruder.setCredentials("alice", "wrong");
		// The same path with a wrong password is refused with 401.
		assertEquals(401, intruder.get(new File(folder.getRoot(), "stolen.txt")));
	}

	@Test
	public void wssRunsThroughATlsFrontWhoseCertificateIsTrusted() throws Exception
	{
		File store = new File(folder.getRoot(), "front.p12");
		// The front relays to the server's plain port, so wss reaches the same JSON endpoint
		// through TLS.
		try (ServerSocket front = tlsFront(store, server.getPort()))
		{
			String url = "wss://127.0.0.1:" + front.getLocalPort() + "/json";
			try
			{
				// With the default trust settings, the front's freshly generated certificate is
				// rejected, and the cause's message starts with Untrusted certificate.
				new ClientWebSocket(url, "phone-1", "alice", "secret", null);
				fail();
			}
			catch (IOException e)
			{
				assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().startsWith("Untrusted certificate"));
			}

			// Points the JSSE trust store properties at the front's own keystore so the second
			// connection accepts its certificate. The finally clears them, so later tests do not
			// inherit them.
			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "secret");
			try
			{
				ClientWebSocket alice = new ClientWebSocket(url, "phone-1", "alice", "secret", null);
				List trunks = (List)alice.sendCommand("getTrunks", Collections.singletonMap("number", "+4930123456"), 5000);
				assertEquals("Office", ((Map)trunks.get(0)).get("name"));
				alice.close();
			}
			finally
			{
				System.clearProperty("javax.net.ssl.trustStore");
				System.clearProperty("javax.net.ssl.trustStorePassword");
			}
		}
	}

	/**
	 * A plain HTTP peer on every loopback address: it keeps the head of each request it reads and
	 * answers with the next of the responses (%1$d: its port), closing the connection after one with "Connection: close".
	 */
	private static ServerSocket peer(List<String> requests, String... responses) throws IOException
	{
		ServerSocket peer = new ServerSocket(0);
		// One queue is shared by all connections, so answers go out in script order whichever
		// connection asks.
		Queue<String> answers = new ConcurrentLinkedQueue<>(Arrays.asList(responses));
		new Thread(() -> {
			try
			{
				for (;;)
				{
					// Blocks until a client connects. Closing the peer makes accept throw, and the
					// outer catch ends the loop.
					Socket socket = peer.accept();
					// One thread per connection lets a kept-alive connection and a new one be
					// served at the same time.
					new Thread(() -> {
						try (Socket s = socket)
						{
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
							String head = "";
							// Non-empty lines build up the request head, and a blank line ends it
							// and triggers the next answer.
							for (String line; (line = in.readLine()) != null;)
							{
								if (!line.isEmpty())
								{
									head += line + "\n";
									continue;
								}
								requests.add(head);
								head = "";
								// Formatting fills %1$d with the peer's port and turns each %% in
								// a script into a single %.
								String answer = String.format(answers.poll(), s.getLocalPort());
								s.getOutputStream().write(answer.getBytes(UTF_8));
								// Leaving the loop closes the socket through try-with-resources,
								// so the client must open a new connection for its next request.
								if (answer.contains("Connection: close"))
								{
									break;
								}
							}
						}
						catch (IOException ignored)
						{
						}
					}).start();
				}
			}
			catch (IOException closed)
			{
			}
		}).start();
		return peer;
	}

	@Test
	public void aRedirectTakesTheCredentialsOnlyToTheSameHost() throws Exception
	{
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket peer = peer(requests,
			"HTTP/1.1 302 Found\r\nLocation: /b\r\nContent-Length: 0\r\n\r\n",
			"HTTP/1.1 302 Found\r\nLocation: http://127.0.0.2:%1$d/c\r\nContent-Length: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok"))
		{
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + peer.getLocalPort() + "/a");
			request.setCredentials("alice", "secret");
			assertEquals(200, request.get(new File(folder.getRoot(), "c.txt")));
			assertTrue(requests.get(1), requests.get(1).startsWith("GET /b ") && requests.get(1).contains("Authorization: Basic"));
			assertTrue(requests.get(2), requests.get(2).startsWith("GET /c ") && !requests.get(2).contains("Authorization"));
		}
	}

	@Test
	public void headerNamesInLowerCaseAreRead() throws Exception
	{
		// Both location and content-length arrive in lower case and must still be honoured.
		try (ServerSocket peer = peer(new CopyOnWriteArrayList<>(),
			"HTTP/1.1 302 Found\r\nlocation: http://127.0.0.1:%1$d/b\r\ncontent-length: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\ncontent-length: 5\r\n\r\nhello"))
		{
			File file = new File(folder.getRoot(), "b.txt");
			assertEquals(200, new HttpRequest("http://127.0.0.1:" + peer.getLocalPort() + "/a").get(file));
			assertEquals("hello", new String(Files.readAllBytes(file.toPath()), UTF_8));
		}
	}

	@Test
	public void eachEscapeInAPathHasTwoHexDigits() throws Exception
	{
		List<String> requests = new CopyOnWriteArrayList<>();
		try (ServerSocket peer = peer(requests, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"))
		{
			// The asserted request line shows space as %20, tab as %09 and the dot before txt as
			// %2e, while non-ASCII characters stay unescaped.
			new HttpRequest("http://127.0.0.1:" + peer.getLocalPort() + "/files/5 \u20ac \u2013 tab\tcaf\u00e9.txt").get(new File(folder.getRoot(), "x.txt"));
			assertTrue(requests.get(0), requests.get(0).startsWith("GET /files/5%20\u20ac%20\u2013%20tab%09caf\u00e9%2etxt "));
		}
	}

	@Test(timeout = 20000)
	public void aRedirectToAnEscapedRelativePathAndAChunkedAnswerAreRead() throws Exception
	{
		List<String> requests = new CopyOnWriteArrayList<>();
		// After formatting, the Location is Caf%C3%A9%20menu, which resolves against /files/a to
		// /files/Caf%C3%A9%20menu. The chunked body has a chunk extension and a trailer, and must
		// read as hello world. The third answer serves the delete. The timeout fails the test
		// instead of hanging if a read never ends.
		try (ServerSocket peer = peer(requests,
			"HTTP/1.1 302 Found\r\nLocation: Caf%%C3%%A9%%20menu\r\nContent-Length: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;x=1\r\nhello\r\n6\r\n world\r\n0\r\nExpires: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"))
		{
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + peer.getLocalPort() + "/files/a");
			File file = new File(folder.getRoot(), "menu.txt");
			assertEquals(200, request.get(file));
			assertTrue(requests.get(1), requests.get(1).startsWith("GET /files/Caf%C3%A9%20menu "));
			assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), UTF_8));
			assertEquals(200, request.delete());
		}
	}

	@Test
	public void aChallengeWithABodyOrAClosedConnectionIsAnswered() throws Exception
	{
		// The first 401 carries a 13-byte body, Please log in, that must be consumed before the
		// retry on the same connection. The second 401 closes the connection, so the delete's
		// retry needs a new one.
		try (ServerSocket peer = peer(new CopyOnWriteArrayList<>(),
			"HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"files\"\r\nContent-Length: 13\r\n\r\nPlease log in",
			"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok",
			"HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"files\"\r\nConnection: close\r\nContent-Length: 0\r\n\r\n",
			"HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"))
		{
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + peer.getLocalPort() + "/a");
			request.setCredentials("alice", "secret");
			assertEquals(200, request.get(new File(folder.getRoot(), "a.txt")));
			assertEquals(200, request.delete());
		}
	}

	/**
	 * A TLS front on every loopback address that relays each connection to the given local port.
	 * Its certificate, made now into the given store, is in no trust store.
	 */
	public static ServerSocket tlsFront(File store, int port) throws Exception
	{
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "EC", "-alias", "front", "-dname", "CN=127.0.0.1",
			"-ext", "san=ip:127.0.0.1", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store, "secret".toCharArray()), "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the defaults. Only the key managers matter
		// for a server socket.
		context.init(keys.getKeyManagers(), null, null);
		ServerSocket front = context.getServerSocketFactory().createServerSocket(0);
		new Thread(() -> {
			try
			{
				for (;;)
				{
					// Each accepted TLS socket is paired with a new plain connection to port, and
					// one relay thread copies each direction.
					Socket tls = front.accept(), plain = new Socket("127.0.0.1", port);
					new Thread(() -> relay(tls, plain)).start();
					new Thread(() -> relay(plain, tls)).start();
				}
			}
			catch (IOException closed)
			{
			}
		}).start();
		return front;
	}

	/**
	 * Copies until end of stream or an error, then closes both sockets, so the end of one
	 * direction also ends the other relay.
	 */
	private static void relay(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
		}
		catch (IOException ignored)
		{
		}
		try
		{
			from.close();
			to.close();
		}
		catch (IOException ignored)
		{
		}
	}
}
