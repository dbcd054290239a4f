/*
 * Each test starts with a handshake. connect accepts one connection on a loopback ServerSocket in
 * a background task, reads the request headers up to the blank line, and answers 101 with a
 * Sec-WebSocket-Accept computed from the client's key. Meanwhile the WebSocket constructor
 * connects from the test thread. The overridden callbacks put text payloads and close reports into
 * received. The helpers write unmasked server frames and read masked client frames byte by byte,
 * keeping the second header byte in second so a test can check which length form was sent.
 */
package com.smile.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RFC 6455 framing of WebSocket against a raw peer on loopback that reads and writes bytes. */
public class WebSocketTest
{
	private ServerSocket listener;
	private Socket peer;
	private DataInputStream in;
	private DataOutputStream out;
	private int second;
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
	private WebSocket socket;

	@Before
	public void connect() throws Exception
	{
		listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The peer accepts on another thread because the WebSocket constructor below connects from
		// this one.
		CompletableFuture<Void> handshake = CompletableFuture.runAsync(() -> {
			try
			{
				peer = listener.accept();
				in = new DataInputStream(peer.getInputStream());
				out = new DataOutputStream(peer.getOutputStream());
				String key = null;
				for (String line = readLine(); !line.isEmpty(); line = readLine())
					if (line.startsWith("Sec-WebSocket-Key:"))
						key = line.substring(18).trim();
				// RFC 6455: the accept value is Base64 of SHA-1 over the key followed by the GUID.
				byte[] accept = MessageDigest.getInstance("SHA-1").digest((key + WebSocket.GUID).getBytes(UTF_8));
				out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(accept) + "\r\n\r\n").getBytes(UTF_8));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		socket = new WebSocket("ws://127.0.0.1:" + listener.getLocalPort() + "/", "json", "phone-1", "alice", "secret")
		{
			protected void onTextFrame(byte[] payload)
			{
				received.add(new String(payload, UTF_8));
			}

			protected void onClose(int prefix, int code)
			{
				received.add(prefix + "/" + code);
			}
		};
		// Waits up to 5 s for the peer side; a failure in it is rethrown here.
		handshake.get(5, TimeUnit.SECONDS);
	}

	@After
	public void disconnect() throws Exception
	{
		peer.close();
		listener.close();
	}

	@Test
	public void fragmentsAreJoinedAPingBetweenIsAnsweredAndClientFramesAreMasked() throws Exception
	{
		// First bytes: 0x01 opens a text message without FIN, 0x89 is a complete ping, 0x00
		// continues the message and 0x80 ends it. The ping between fragments must get a pong
		// (0x8A) with the same data, and the three fragments must join into one message.
		writeFrame(0x01, "{\"method\":".getBytes(UTF_8));
		writeFrame(0x89, "ping".getBytes(UTF_8));
		writeFrame(0x00, "\"stateChanged\",".getBytes(UTF_8));
		writeFrame(0x80, "\"params\":{}}".getBytes(UTF_8));
		assertArrayEquals("ping".getBytes(UTF_8), readFrame(0x8A));
		assertEquals("{\"method\":\"stateChanged\",\"params\":{}}", received.poll(5, TimeUnit.SECONDS));

		// each frame sent gets its own mask key; the peer unmasks the text
		socket.sendTextFrame("abcd".getBytes(UTF_8));
		socket.sendTextFrame("abcd".getBytes(UTF_8));
		byte[] one = readMaskedRaw(), two = readMaskedRaw();
		assertEquals("abcd", new String(unmask(one), UTF_8));
		assertEquals("abcd", new String(unmask(two), UTF_8));
		// Identical text gives different raw bytes, so the two frames used different mask keys.
		assertFalse(Arrays.equals(one, two));
	}

	@Test
	public void aCloseFrameIsEchoedAndReported() throws Exception
	{
		// A close frame (0x88) with status bytes 0x03 0xE9, that is 1001, followed by the reason
		// "bye".
		writeFrame(0x88, new byte[] {0x03, (byte)0xE9, 'b', 'y', 'e'});
		// Only the two-byte status is expected back in the echoed close frame.
		assertArrayEquals(new byte[] {0x03, (byte)0xE9}, readFrame(0x88));
		// onClose receives the first byte 0x88 (136), so the report reads "136/1001".
		assertEquals(0x88 + "/1001", received.poll(5, TimeUnit.SECONDS));
		// After the close exchange the client must have closed the connection, so the peer reads
		// end of stream.
		assertEquals(-1, in.read());
	}

	@Test
	public void largePayloadsTakeTheLongLengthBothWays() throws Exception
	{
		// 70000 is above 65535, so both directions need the 127 marker and an 8-byte length.
		byte[] large = new byte[70000];
		Arrays.fill(large, (byte)'x');
		large[69999] = 'y';
		socket.sendTextFrame(large);
		assertArrayEquals(large, readFrame(0x81));
		// The mask bit 0x80 combined with 127 shows the client chose the 64-bit length.
		assertEquals(0x80 | 127, second);

		writeFrame(0x81, large);
		assertEquals(new String(large, UTF_8), received.poll(5, TimeUnit.SECONDS));
	}

	private String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		// Reads up to LF; the trim below drops the CR of the CRLF line end.
		for (int c = in.read(); c != '\n'; c = in.read())
			line.append((char)c);
		return line.toString().trim();
	}

	private void writeFrame(int first, byte[] payload) throws IOException
	{
		out.write(first);
		// Server frames are unmasked. A length under 126 fits in the second byte, up to 65535
		// follows the marker 126 as 16 bits, and anything larger follows 127 as 64 bits.
		if (payload.length < 126)
			out.write(payload.length);
		else if (payload.length < 65536)
		{
			out.write(126);
			out.writeShort(payload.length);
		}
		else
		{
			out.write(127);
			out.writeLong(payload.length);
		}
		out.write(payload);
		out.flush();
	}

	/** Reads a frame with the given first byte; returns its mask key followed by its payload as sent. */
	private byte[] readMaskedRaw(int first) throws IOException
	{
		assertEquals(first, in.readUnsignedByte());
		second = in.readUnsignedByte();
		assertTrue("client frames are masked", (second & 0x80) != 0);
		long length = second & 0x7F;
		if (length == 126)
			length = in.readUnsignedShort();
		else if (length == 127)
			length = in.readLong();
		// The 4-byte mask key comes before the payload; the int cast holds for the sizes these
		// tests send.
		byte[] raw = new byte[4 + (int)length];
		in.readFully(raw);
		return raw;
	}

	private byte[] readMaskedRaw() throws IOException
	{
		return readMaskedRaw(0x81);
	}

	private byte[] readFrame(int first) throws IOException
	{
		return unmask(readMaskedRaw(first));
	}

	private static byte[] unmask(byte[] raw)
	{
		byte[] payload = new byte[raw.length - 4];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte)(raw[4 + i] ^ raw[i & 3]);
		return payload;
	}
}
