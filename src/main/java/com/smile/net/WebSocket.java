/*
 * An RFC 6455 WebSocket client over TCPSocketChannel, or TLSSocketChannel for a wss URL. The
 * constructor connects and runs the opening handshake: resource is the ws:// or wss:// URL,
 * protocol the subprotocol asked for in Sec-WebSocket-Protocol, id the client's own id (sent as a
 * Client-Id header), key and secret the user name and password (HTTP Basic on the upgrade
 * request). A refused upgrade throws an IOException whose message is the server's status line,
 * e.g. "HTTP/1.1 403 Forbidden". A reader thread then hands each text message, its fragments
 * joined, to onTextFrame, answers each ping with a pong, and calls onClose once when the
 * connection ends: with the first byte of the close frame and its status code (1005 when it has
 * none), or with -1 and 1006 when the connection was lost without one. Every frame sent is masked
 * with a new random key.
 */
package com.smile.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import smile.util.Utils;

public class WebSocket {
	public static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	public static final int TIMEOUT = 10000;

	private TCPSocketChannel channel;
	private DataInputStream in;
	private OutputStream out;
	private SecureRandom random = new SecureRandom();
	private Thread reader;
	private boolean closeSent;

	public WebSocket(String resource, String protocol, String id, String key, String secret) throws Exception {
		URI uri = new URI(resource);
		boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
		String host = uri.getHost();
		InetSocketAddress address = new InetSocketAddress(host, uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80);
		if (secure) {
			TLSSocketChannel tls = new TLSSocketChannel(address, TIMEOUT);
			tls.createEngine(host);
			channel = tls;
		}
		else {
			channel = new TCPSocketChannel(address, TIMEOUT);
		}
		in = new DataInputStream(channel.getInputStream());
		out = channel.getOutputStream();

		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		String wsKey = Utils.encodeBase64String(nonce);
		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		String request = "GET " + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " HTTP/1.1\r\n" +
			"Host: " + host + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "\r\n" +
			"Upgrade: websocket\r\nConnection: Upgrade\r\n" +
			"Sec-WebSocket-Key: " + wsKey + "\r\nSec-WebSocket-Version: 13\r\n" +
			(protocol != null ? "Sec-WebSocket-Protocol: " + protocol + "\r\n" : "") +
			(id != null ? "Client-Id: " + id + "\r\n" : "") +
			(key != null && secret != null ? "Authorization: Basic " + Utils.encodeBase64(key + ":" + secret) + "\r\n" : "") +
			"\r\n";
		String status;
		String accept = null;
		try {
			out.write(request.getBytes("UTF-8"));

			status = readLine();
			for (String line = status; line.length() > 0; line = readLine()) {
				if (line.regionMatches(true, 0, "Sec-WebSocket-Accept:", 0, 21)) {
					accept = line.substring(21).trim();
				}
			}
		}
		catch (IOException e) {
			channel.close();
			throw e;
		}
		if (!status.matches("HTTP/\\S+ 101( .*)?")) {
			channel.close();
			throw new IOException(status);
		}
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		if (!Utils.encodeBase64String(sha1.digest((wsKey + GUID).getBytes("UTF-8"))).equals(accept)) {
			channel.close();
			throw new IOException("Wrong Sec-WebSocket-Accept: " + accept);
		}
		reader = new Thread(this::readFrames, "WebSocket " + resource);
		reader.setDaemon(true);
		reader.start();
	}

	public void sendTextFrame(byte[] payload) throws IOException {
		sendFrame(1, payload);
	}

	/**
	 * Starts the closing handshake (status 1000) and waits for the server's close frame, at most
	 * TIMEOUT ms, before the connection is closed.
	 */
	public void close() {
		try {
			sendClose(new byte[] {0x03, (byte) 0xE8});
			if (Thread.currentThread() != reader) {
				reader.join(TIMEOUT);
			}
		}
		catch (Exception ignored) {
		}
		channel.close();
	}

	protected void onTextFrame(byte[] payload) {
	}

	protected void onClose(int prefix, int code) {
	}

	protected synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
		int length = payload.length;
		ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 14);
		frame.write(0x80 | opcode);
		if (length < 126) {
			frame.write(0x80 | length);
		}
		else if (length < 65536) {
			frame.write(0x80 | 126);
			frame.write(length >> 8);
			frame.write(length);
		}
		else {
			frame.write(0x80 | 127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				frame.write((int) ((long) length >> shift));
			}
		}
		byte[] mask = new byte[4];
		random.nextBytes(mask);
		frame.write(mask, 0, 4);
		for (int i = 0; i < length; i++) {
			frame.write(payload[i] ^ mask[i & 3]);
		}
		out.write(frame.toByteArray());
	}

	private synchronized void sendClose(byte[] status) throws IOException {
		if (!closeSent) {
			closeSent = true;
			sendFrame(8, status);
		}
	}

	private void readFrames() {
		int prefix = -1;
		int code = 1006;
		boolean text = false;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		try {
			for (;;) {
				int first = in.readUnsignedByte();
				int second = in.readUnsignedByte();
				long length = second & 0x7F;
				if (length == 126) {
					length = in.readUnsignedShort();
				}
				else if (length == 127) {
					length = in.readLong();
				}
				byte[] mask = null;
				if ((second & 0x80) != 0) {
					mask = new byte[4];
					in.readFully(mask);
				}
				byte[] payload = new byte[(int) length];
				in.readFully(payload);
				for (int i = 0; mask != null && i < payload.length; i++) {
					payload[i] ^= mask[i & 3];
				}

				int opcode = first & 0x0F;
				if (opcode == 8) {
					prefix = first;
					code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
					sendClose(Arrays.copyOf(payload, Math.min(2, payload.length)));
					break;
				}
				else if (opcode == 9) {
					sendFrame(10, payload);
				}
				else if (opcode <= 2) {
					// a data frame; opcode 0 continues the message that a text or binary frame began
					if (opcode != 0) {
						text = opcode == 1;
						message.reset();
					}
					message.write(payload, 0, payload.length);
					if ((first & 0x80) != 0 && text) {
						onTextFrame(message.toByteArray());
					}
				}
			}
		}
		catch (IOException e) {
		}
		channel.close();
		onClose(prefix, code);
	}

	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c == -1) {
				throw new IOException("Connection closed");
			}
			line.append((char) c);
		}
		return line.toString().trim();
	}
}
