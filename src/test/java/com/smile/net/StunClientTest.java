package com.smile.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Binding requests against Debian's coturn, started on loopback with two addresses (RFC 5780). */
public class StunClientTest
{
	private static final int PORT = 34780;
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Server output and errors both go to target/turnserver.log.
		server = new ProcessBuilder("turnserver", "-n", "--no-cli", "--no-tls", "--no-dtls", "-z",
				"-L", "127.0.0.1", "-L", "127.0.0.2", "-p", String.valueOf(PORT), "--alt-listening-port", String.valueOf(PORT + 1),
				"--log-file", "stdout").redirectErrorStream(true).redirectOutput(new File("target/turnserver.log")).start();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			StunClient client = new StunClient(socket);
			// Sends up to 20 requests and stops at the first answer, so the tests begin once the
			// server responds; the setup does not fail if none comes.
			for (int i = 0; i < 20 && client.getReturnAddress() == null; i++)
				client.sendRequest(InetAddress.getLoopbackAddress(), PORT);
		}
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@Test
	public void bindingGivesMappedAndOtherAddress() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			StunClient client = new StunClient(socket);
			client.sendRequest(InetAddress.getByName("127.0.0.1"), PORT);
			assertEquals("127.0.0.1", client.getReturnAddress());
			// On loopback nothing translates the address, so the mapped port is the socket's own
			// port.
			assertEquals(socket.getLocalPort(), client.getReturnPort());
			assertEquals("127.0.0.2", client.getOtherAddress());
			assertEquals(PORT + 1, client.getOtherPort());

			// change IP and port: the answer comes from the other address, the mapping is the same
			client.sendRequest(InetAddress.getByName("127.0.0.1"), PORT, 0x06);
			// Only the mapping is checked after the change request.
			assertEquals(socket.getLocalPort(), client.getReturnPort());
		}
	}

	@Test
	public void noServerTimesOut() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			StunClient client = new StunClient(socket);
			long start = System.currentTimeMillis();
			// Nothing listens on PORT + 7, so the request goes unanswered.
			client.sendRequest(InetAddress.getByName("127.0.0.1"), PORT + 7);
			long elapsed = System.currentTimeMillis() - start;
			assertNull(client.getReturnAddress());
			assertEquals(0, client.getReturnPort());
			// The client's retries are expected to take at least 1.5 s but under 5 s.
			assertTrue("waited " + elapsed, elapsed >= 1500 && elapsed < 5000);
			// After waiting, the client must leave the socket timeout at 0 (no timeout).
			assertEquals(0, socket.getSoTimeout());
		}
	}
}
