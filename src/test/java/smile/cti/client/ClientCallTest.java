package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.cti.client.ClientConnectorTest.await;

import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.Sipp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import smile.server.Server;

/** Calls placed and answered through the connector, with sipp as the SIP peer. */
public class ClientCallTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Server server;
	private ClientConnector alice;

	@After
	public void stop() throws Exception
	{
		alice.signOut();
		server.close();
	}

	@Test
	public void callPlacedThenCallAnswered() throws Exception
	{
		server = new Server(0).start();
		server.addUser("alice", "secret");
		alice = new ClientConnector(folder.getRoot());
		alice.setProperty("proxy", "ws://127.0.0.1:" + server.getPort());
		alice.setProperty("login", "alice");
		alice.setProperty("password", "secret".toCharArray());
		int sipPort = Sipp.freePort();
		alice.setProperty(MediaEndpoint.KEY_ADDRESS, "127.0.0.1");
		alice.setProperty(MediaEndpoint.KEY_PORT, sipPort);
		alice.setProperty("lines", 2);
		assertTrue(alice.signIn());
		List<String> states = new ArrayList<>();
		alice.addLineEventListener(new LineEventListener()
		{
			public void stateChanged(LineInfo info)
			{
				states.add(info.getName() + " " + info.getState());
			}

			public void identityChanged(LineInfo info)
			{
			}

			public void setRecording(LineInfo info, boolean on)
			{
			}
		});
		List<LineInfo> lines = alice.getLines();
		assertEquals(2, lines.size());
		LineInfo line1 = lines.get(0);

		// The peer's number dialled from a call session; the peer answers and we hang up
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo"))
		{
			Map<String, Object> map = new HashMap<>();
			map.put("number", "bob@127.0.0.1:" + sipp.port);
			SessionInfo calls = new SessionInfo(Map.of("id", "calls", "status", -3));
			calls.setParties(List.of(new ContactInfo(map)));
			alice.makeCall(calls, false);
			await(() -> line1.getState() == 3);
			assertEquals("bob@127.0.0.1:" + sipp.port, line1.getPartyNumber());
			assertTrue(line1.getCallId() != null && !line1.isInbound());
			alice.dropCall(line1);
			await(() -> line1.getState() == 0);
			sipp.assertPassed();
		}
		assertEquals("[line1 1, line1 3, line1 8, line1 0]", states.toString());

		// The peer calls; a line rings and is answered here; the peer hangs up
		states.clear();
		try (Sipp sipp = new Sipp("calling.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()), "-rtp_echo"))
		{
			await(() -> line1.getState() == 2);
			assertEquals("peer", line1.getPartyNumber());
			assertTrue(line1.isInbound());
			// answered as a user does, once it rings: the line shows state 2 just before its phone line starts ringing
			Thread.sleep(500);
			alice.answerCall(line1, false);
			await(() -> line1.getState() == 3);
			await(() -> line1.getState() == 0);
			sipp.assertPassed();
		}
		assertEquals("[line1 2, line1 3, line1 8, line1 0]", states.toString());
	}
}
