/*
 * Exercises ClientConnector end to end against a local Server reached over WebSocket on 127.0.0.1.
 * Each test gets a fresh server with alice and bob. connector() configures a client without
 * signing it in and records it, so the @After step can sign every client out before closing the
 * server; signedIn() adds a checked sign-in. Work that reaches the other side over the network is
 * checked with await, which polls, while calls whose effects show up before they return are
 * asserted directly. The tests cover sign-up codes, presence and chat with read marks, file
 * transfer, groups and invitations, contact merging and group session status.
 */
package smile.cti.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smile.server.Server;

/** Two users signed in to the server stand-in on loopback. */
public class ClientConnectorTest
{
	/**
	 * Each connector gets a new folder under this rule, so clients never share stored state.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	/**
	 * Every connector made, signed in or not, so each one is signed out after the test.
	 */
	private final List<ClientConnector> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server choose a free port; getPort returns the one it took.
		server = new Server(0).start();
		// The profile name is what the other user's contact returns from getName.
		server.addUser("alice", "secret").profile.put("name", "Alice");
		server.addUser("bob", "hunter2").profile.put("name", "Bob");
	}

	@After
	public void stopServer() throws Exception
	{
		// Clients are signed out while the server is still up.
		clients.forEach(ClientConnector::signOut);
		server.close();
	}

	/**
	 * Only configures the connector; the sign-in is left to the caller, so a refused sign-in can
	 * be tested.
	 */
	private ClientConnector connector(String login, String password) throws Exception
	{
		ClientConnector connector = new ClientConnector(folder.newFolder());
		connector.setProperty("proxy", "ws://127.0.0.1:" + server.getPort());
		connector.setProperty("login", login);
		connector.setProperty("password", password.toCharArray());
		clients.add(connector);
		return connector;
	}

	private ClientConnector signedIn(String login, String password) throws Exception
	{
		ClientConnector connector = connector(login, password);
		assertTrue(connector.signIn());
		return connector;
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 seconds, then checks once more so a timeout fails
	 * as an assertion; ClientCallTest uses it through a static import.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A mutable map, because callers add keys such as "code" to it later.
	 */
	private static Map<String, Object> map(String key, Object value)
	{
		Map<String, Object> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	@Test
	public void signInIsRefusedThenSignUpWithCode() throws Exception
	{
		try
		{
			// fail() is reached only if signIn returns instead of throwing.
			connector("alice", "wrong").signIn();
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Forbidden"));
		}

		// Signing up needs no login, so both values are empty.
		ClientConnector phone = connector("", "");
		// Code 0 means the request was accepted; the server keeps the code it issued in signUps
		// under the phone number.
		assertEquals(0, phone.signUp(map("phone", "+15550100")).get("code"));
		String code = server.signUps.get("+15550100");
		Map<String, Object> attempt = map("phone", "+15550100");
		// Picks a code certain to differ from the real one: "1111" if the real code is "0000",
		// otherwise "0000".
		attempt.put("code", code.equals("0000") ? "1111" : "0000");
		Map refused = phone.signUp(attempt);
		assertEquals(1, refused.get("code"));
		assertEquals("InvalidCode", refused.get("message"));
		attempt.put("code", code);
		assertEquals(0, phone.signUp(attempt).get("code"));
		// After a successful sign-up the same connector signs in, with the phone number as its
		// user id.
		assertTrue(phone.signIn());
		assertEquals("+15550100", phone.getUserId());
		assertEquals(1, phone.getUserState());
	}

	@Test
	public void presenceContactsAndChatWithReadMarks() throws Exception
	{
		ClientConnector alice = signedIn("alice", "secret");
		ClientConnector bob = signedIn("bob", "hunter2");
		List<MessageInfo> bobReceived = new ArrayList<>();
		bob.addSessionEventListener(new SessionEventAdapter()
		{
			public void messageReceived(MessageInfo message, SessionInfo session)
			{
				bobReceived.add(message);
			}
		});

		// contacts with presence, and own presence seen by the other user
		ContactInfo aliceAtBob = bob.getContact("alice");
		assertEquals("Alice", aliceAtBob.getName());
		assertEquals(1, aliceAtBob.getState());
		assertEquals(4, aliceAtBob.getStatus());
		// Searching for "al" returns alice's contact first.
		assertEquals(aliceAtBob, bob.findContacts("al", 0, 10).get(0));
		alice.setState(3, "In a meeting");
		// The new state reaches bob over the network, so the test waits for it.
		await(() -> aliceAtBob.getState() == 3);
		assertEquals("In a meeting", aliceAtBob.getDescription());
		assertEquals(3, alice.getUserState());

		// a session, a message delivered, read and seen read by its sender
		SessionInfo session = alice.getSession(alice.getContact("bob"));
		assertEquals("Bob", session.toString());
		// Asking twice for the same contact's session returns the same session.
		assertEquals(session, alice.getSession(alice.getContact("bob")));
		MessageInfo hello = alice.sendMessage("Hello Bob", session);
		// The sent message starts at status 3 and moves to 4 once bob has read it.
		assertEquals(3, hello.getStatus());
		await(() -> !bobReceived.isEmpty());
		SessionInfo atBob = bob.getSessionInfo(session.getSessionId());
		assertEquals("Alice", atBob.toString());
		assertEquals("Hello Bob", atBob.getLastMessage().getContent());
		assertEquals(1, atBob.getNewMessagesCount());
		bob.sendRead(atBob);
		// sendRead clears bob's unread count at once and sets his copy of the message to status 2.
		assertEquals(0, atBob.getNewMessagesCount());
		assertEquals(2, atBob.getLastMessage().getStatus());
		await(() -> hello.getStatus() == 4);

		// typing shows as a passing type 14 message; a reply comes after the first message
		bob.sendTypingIndication(atBob, true);
		// The typing indication becomes the last message only while typing is on; turning it off
		// makes hello the last message again.
		await(() -> session.getLastMessage().getType() == 14);
		bob.sendTypingIndication(atBob, false);
		await(() -> session.getLastMessage() == hello);
		bob.sendMessage("Hi Alice", atBob);
		await(() -> session.getMessages().size() == 2);
		assertEquals("Hi Alice", session.getLastMessage().getContent());

		// another device of the user loads the history in order, and older messages on demand
		ClientConnector aliceTablet = signedIn("alice", "secret");
		SessionInfo loaded = aliceTablet.getSessionInfo(session.getSessionId());
		assertEquals("Hello Bob", loaded.getMessages().get(0).getContent());
		assertEquals(1, loaded.getNewMessagesCount());
		// Waits until alice's first connector sees the other device before loading older messages.
		await(() -> alice.getConnectedDeviceInfo() != null);
		// Loading from the last message's time brings in the earlier one, so the history holds
		// both.
		aliceTablet.loadPreviousMessages(loaded, loaded.getLastMessage().getTime());
		assertEquals(2, loaded.getMessages().size());
	}

	@Test
	public void fileSentAndFetched() throws Exception
	{
		ClientConnector alice = signedIn("alice", "secret");
		ClientConnector bob = signedIn("bob", "hunter2");
		List<FileInfo> ended = new ArrayList<>();
		alice.addFileTransferListener(new FileTransferListener()
		{
			public void transferStarted(FileInfo fileInfo)
			{
			}

			public void transferProgress(FileInfo fileInfo)
			{
			}

			public void transferEnded(FileInfo fileInfo)
			{
				ended.add(fileInfo);
			}
		});
		File note = folder.newFile("note.txt");
		Files.write(note.toPath(), "minutes of the meeting".getBytes(UTF_8));
		SessionInfo session = alice.getSession(alice.getContact("bob"));

		alice.sendFile(note, session, 2);
		// sendFile returns only after the transfer has ended, so no waiting is needed.
		assertEquals(1, ended.size());
		assertNotNull(ended.get(0).getId());
		await(() -> bob.getSessionInfo(session.getSessionId()) != null
			&& bob.getSessionInfo(session.getSessionId()).getLastMessage() instanceof FileInfo);
		FileInfo received = (FileInfo)bob.getSessionInfo(session.getSessionId()).getLastMessage();
		assertEquals("note.txt", received.getFileName());
		// loadFile fetches the content, after which getFile points at a local copy with the sent
		// text.
		bob.loadFile(received);
		assertTrue(received.isLoaded());
		assertEquals("minutes of the meeting", new String(Files.readAllBytes(bob.getFile(received).toPath()), UTF_8));
	}

	@Test
	public void groupsAndInvitation() throws Exception
	{
		// The server's groups come back in the order Sales, Telephones, Board.
		server.addGroup("Sales", "alice", "bob");
		server.addSelector("Board", "alice", "bob");
		ClientConnector alice = signedIn("alice", "secret");
		ClientConnector bob = signedIn("bob", "hunter2");
		List<ContactGroup> groups = ((PbxServiceManager)alice.manager).getGroups();
		assertEquals("[Sales, Telephones, Board]", groups.toString());
		assertEquals(List.of(alice.getContact("bob")), groups.get(0).getMembers());
		// A member's description is the name of its group.
		assertEquals("Sales", alice.getContact("bob").getDescription());

		// a party dropped from a conference group
		alice.dropFromConference(alice.getContact("bob"));
		// The list index picks the Board group; its party status arrives asynchronously.
		await(() -> groups.get(2).getProperty("parties.status") != null);
		assertEquals(Map.of("202", "Disconnected"), groups.get(2).getProperty("parties.status"));

		// the user's own group comes back from the server as a PBX object
		List<Object> heard = new ArrayList<>();
		alice.addObserver((connector, event) -> heard.add(event));
		alice.createContactList("Friends", List.of("bob"));
		// The new group is appended as the fourth entry, and observers are told of it.
		await(() -> groups.size() == 4);
		assertEquals("Friends", groups.get(3).getName());
		assertEquals(List.of(alice.getContact("bob")), groups.get(3).getMembers());
		assertTrue(heard.contains(groups.get(3)));

		// an invitation and its answer change the status each side sees
		assertEquals(2, alice.inviteContact(alice.getContact("bob"), "Hi"));
		ContactInfo aliceAtBob = bob.getContact("alice");
		// Bob sees alice with status 1, with the invitation text in the "message" property.
		await(() -> aliceAtBob.getStatus() == 1);
		assertEquals("Hi", aliceAtBob.getProperty("message"));
		bob.sendContactAccept("alice", "Welcome");
		// Once bob accepts, alice sees him at status 4, the same status a known contact had at the
		// start.
		await(() -> alice.getContact("bob").getStatus() == 4);
	}

	@Test
	public void mergedContactAndGroupSessionStatus() throws Exception
	{
		server.addUser("carol", "pw");
		ClientConnector alice = signedIn("alice", "secret");
		ClientConnector bob = signedIn("bob", "hunter2");

		// a phone book contact merged into a user: its details join the user's, and it goes
		ContactInfo card = ContactInfo.createContact("17");
		card.setName("Bobby");
		card.addCustomDetail("Mobile", "+15550123");
		alice.setContactInfo(card, false);
		ContactInfo user = alice.getContact("bob");
		user.addCustomDetail("Mobile", "+15550123");
		// Merging returns the user; the duplicate Mobile detail is kept once, and the card's id
		// becomes the user's local id.
		assertEquals(user, alice.mergeContacts(user, card));
		assertEquals(1, user.getCustomDetails().size());
		assertEquals("17", user.getLocalId());
		// The merged card no longer exists as a contact of its own.
		assertEquals(null, alice.getContact(card.getId()));

		// a group: owner 3, member 0, and 4 once removed
		List<ContactInfo> parties = List.of(alice.getContact("bob"), alice.getContact("carol"));
		SessionInfo group = alice.createSession(parties, "Team");
		// The creator sees status 3, a member sees 0, and a member who has been removed sees 4.
		assertEquals(3, group.getStatus());
		await(() -> bob.getSessionInfo(group.getSessionId()) != null);
		assertEquals(0, bob.getSessionInfo(group.getSessionId()).getStatus());
		// With these arguments bob is removed, which the two checks after it confirm on both
		// sides.
		alice.updateSession(group, 2, java.util.Set.of(alice.getContact("bob")), false);
		await(() -> bob.getSessionInfo(group.getSessionId()).getStatus() == 4);
		assertEquals(List.of(alice.getContact("carol")), group.getParties());
	}

	/** Hears nothing unless a method is overridden. */
	static class SessionEventAdapter implements SessionEventListener
	{
		/**
		 * Every method is empty; subclasses override only the events they need.
		 */
		public void sessionEvent(int event, SessionInfo session)
		{
		}

		public void messagesLoaded(List<MessageInfo> messages, SessionInfo session)
		{
		}

		public void messageReceived(MessageInfo message, SessionInfo session)
		{
		}

		public void messageUpdated(MessageInfo message, SessionInfo session)
		{
		}

		public void messageRemoved(MessageInfo message, SessionInfo session)
		{
		}
	}
}
