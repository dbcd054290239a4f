/*
 * Sends STUN Binding Requests over a caller-supplied UDP socket and parses the reply into the
 * mapped address and port and an alternate server address. sendRequest clears the previous
 * results, builds the request and sends it up to four times with a 500 ms receive timeout. It
 * drops datagrams whose cookie and transaction ID differ from the request and passes matching ones
 * to onResponse, which fills the fields the getters read. Results therefore reflect only the
 * latest call, and a null return address means no usable reply arrived.
 */
package com.smile.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Random;

public class StunClient {
	public static final int DEFAULT_UDP_PORT = 3478;

	/**
	 * Written at bytes 4-7 of every request. It is also the XOR key for the XOR-MAPPED-ADDRESS
	 * octets, and its first two bytes key the port.
	 */
	public static final byte[] MAGIC_COOKIE = new byte[]{(byte) 0x21, (byte) 0x12, (byte) 0xA4, (byte) 0x42};

	/**
	 * A reply longer than this is truncated by receive, and parsing then stops at the received
	 * length.
	 */
	public static final int MAXBUFSIZE = 1024;

	/**
	 * Supplies the last 4 bytes of each transaction ID.
	 */
	public static Random random = new SecureRandom();


	/**
	 * Final mapped address: the XOR-MAPPED-ADDRESS value if one was seen, otherwise the plain
	 * MAPPED-ADDRESS copied from retAddress.
	 */
	private String returnAddress;
	/**
	 * Plain MAPPED-ADDRESS value, used only as the fallback for returnAddress.
	 */
	private String retAddress;
	private String otherAddress;

	private int returnPort;
	private int retPort;
	private int otherPort;

	private DatagramSocket socket;

	public StunClient(DatagramSocket socket) {
		this.socket = socket;
	}

	/**
	 * Stun Binding Request
	 */
	public void sendRequest(InetAddress address, int destPort) {
		sendRequest(address, destPort, 0);
	}

	/**
	 * Stun Binding Request 
	 * 
	 * @param changeRequest CHANGE-REQUEST flags, 0 to send no CHANGE-REQUEST attribute
	 */
	public void sendRequest(InetAddress address, int destPort, int changeRequest) {
		returnAddress = null;
		retAddress = null;
		otherAddress = null;
		returnPort = 0;
		retPort = 0;
		otherPort = 0;

		// The header is 20 bytes. A CHANGE-REQUEST attribute adds 4 header bytes and 4 value
		// bytes, so byte 3 then holds a message length of 28 - 20 = 8. Byte 1 set to 0x01 with
		// byte 0 left at zero gives the Binding Request type.
		int headerLength = changeRequest != 0 ? 28 : 20;
		byte[] requestBytes = new byte[headerLength];

		requestBytes[1] = 0x01;
		requestBytes[3] = (byte) (requestBytes.length - 20);
		requestBytes[4] = MAGIC_COOKIE[0];
		requestBytes[5] = MAGIC_COOKIE[1];
		requestBytes[6] = MAGIC_COOKIE[2];
		requestBytes[7] = MAGIC_COOKIE[3];

		// Transaction ID is bytes 8-19: eight bytes of the current time followed by four random
		// bytes, so two requests sent in the same millisecond still differ.
		long time = System.currentTimeMillis();
		requestBytes[8] = (byte) (time >> 56);
		requestBytes[9] = (byte) (time >> 48);
		requestBytes[10] = (byte) (time >> 40);
		requestBytes[11] = (byte) (time >> 32);
		requestBytes[12] = (byte) (time >> 24);
		requestBytes[13] = (byte) (time >> 16);
		requestBytes[14] = (byte) (time >> 8);
		requestBytes[15] = (byte) time;

		int rand = random.nextInt();
		requestBytes[16] = (byte) (rand >> 24);
		requestBytes[17] = (byte) (rand >> 16);
		requestBytes[18] = (byte) (rand >> 8);
		requestBytes[19] = (byte) rand;

		// Attribute type 0x0003 with length 4; the flags go in the last value byte, so only the
		// low 8 bits of changeRequest are sent.
		if (changeRequest != 0) {
			requestBytes[21] = 0x03;
			requestBytes[22] = 0x00;
			requestBytes[23] = 0x04;
			requestBytes[27] = (byte) changeRequest;
		}

		DatagramPacket requestPacket = new DatagramPacket(requestBytes, requestBytes.length);
		requestPacket.setAddress(address);
		requestPacket.setPort(destPort);

		byte[] responseBytes = new byte[MAXBUFSIZE];
		DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length);

		try {
			// With four attempts of 500 ms each, a call waits about 2 seconds at most. A reply
			// that does not match still uses up an attempt, because continue moves on to the next
			// send.
			socket.setSoTimeout(500);

			for (int i = 0; i < 4; ++i) {
				socket.send(requestPacket);

				try {
					// receive shrinks the packet length to the previous datagram's size, so the
					// length is reset before each wait.
					responsePacket.setLength(responseBytes.length);
					socket.receive(responsePacket);
					if (!matchesTransaction(requestBytes, responsePacket)) {
						continue;
					}
					onResponse(responsePacket);
					// Stops once a mapped address is known; a matching reply without one leads to
					// another send.
					if (returnAddress != null) {
						break;
					}
				}
				catch (SocketTimeoutException e) {
				}
			}
		}
		catch (Exception e) {
		}

		// The timeout is restored to infinite even when sending failed, so later receives on this
		// socket block as usual.
		try {
			socket.setSoTimeout(0);
		}
		catch (Exception e) {
		}
	}

	public String getReturnAddress() {
		return returnAddress;
	}

	public int getReturnPort() {
		return returnPort;
	}

	public String getOtherAddress() {
		return otherAddress;
	}

	public int getOtherPort() {
		return otherPort;
	}

	/**
	 * Compares bytes 4-19 (cookie plus transaction ID); a datagram shorter than the 20-byte header
	 * never matches.
	 */
	private static boolean matchesTransaction(byte[] request, DatagramPacket packet) {
		if (packet.getLength() < 20) {
			return false;
		}
		byte[] b = packet.getData();
		int off = packet.getOffset();
		for (int k = 4; k < 20; ++k) {
			if (b[off + k] != request[k]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses only when the data starts at offset 0. Each attribute is a 2-byte type, a 2-byte
	 * length and a value; address values are read as reserved, family, port and four IPv4 octets,
	 * and the family byte is not checked. notify wakes any thread waiting on this instance,
	 * whether or not parsing happened.
	 */
	private synchronized void onResponse(DatagramPacket packet) {
		InetAddress fromip = packet.getAddress();
		int fromprt = packet.getPort();

		byte[] b = packet.getData();
		if (packet.getOffset() != 0 || packet.getLength() < 20) {
			notify();
			return;
		}
		byte b0 = b[0];
		byte b1 = b[1];
		int msglen = (b[2] & 0xff) << 8 | b[3] & 0xff;
		byte b4 = b[4];
		byte b5 = b[5];
		byte b6 = b[6];
		byte b7 = b[7];

		int i = 20;
		// Caps parsing at both the header's message length and the bytes received; for example,
		// msglen 12 with 40 bytes received gives a limit of 32, room for one 4-byte attribute
		// header and an 8-byte value.
		int limit = Math.min(msglen + 20, packet.getLength());

		while (i + 4 <= limit) {
			int type = (b[i++] & 0xff) << 8 | b[i++] & 0xff;
			byte b2x = b[i++];
			byte b3x = b[i++];

			// An address attribute needs 8 value bytes inside the limit; if they are not there,
			// parsing ends. Known address types always advance exactly 8 bytes, whatever their
			// length field says.
			if ((type == 1 || type == 0x0020 || type == 0x802c) && i + 8 > limit) {
				break;
			}

			if (type == 1) { // MAPPED-ADDRESS
				byte b1x = b[i++];
				byte b0x = b[i++];
				int port = (b[i++] & 0xff) << 8 | b[i++] & 0xff;
				int addr1 = b[i++] & 0xff;
				int addr2 = b[i++] & 0xff;
				int addr3 = b[i++] & 0xff;
				int addr4 = b[i++] & 0xff;
				retAddress = addr1 + "." + addr2 + "." + addr3 + "." + addr4;
				retPort = port;
			}
			else if (type == 0x0020) { // XOR-MAPPED-ADDRESS
				byte b1x = b[i++];
				byte b0x = b[i++];
				// Wire bytes 0x33 0x26 become port (0x33^0x21)<<8 | (0x26^0x12) = 0x1234.
				int port = (((b[i++] ^ 0x21) & 0xff) << 8) | ((b[i++] ^ 0x12) & 0xff);
				int addr1 = (b[i++] ^ MAGIC_COOKIE[0]) & 0xff;
				int addr2 = (b[i++] ^ MAGIC_COOKIE[1]) & 0xff;
				int addr3 = (b[i++] ^ MAGIC_COOKIE[2]) & 0xff;
				int addr4 = (b[i++] ^ MAGIC_COOKIE[3]) & 0xff;
				returnAddress = addr1 + "." + addr2 + "." + addr3 + "." + addr4;
				returnPort = port;
			}
			else if (type == 0x802c) { // OTHER-ADDRESS
				byte b1x = b[i++];
				byte b0x = b[i++];
				int port = (b[i++] & 0xff) << 8 | b[i++] & 0xff;
				int addr1 = b[i++] & 0xff;
				int addr2 = b[i++] & 0xff;
				int addr3 = b[i++] & 0xff;
				int addr4 = b[i++] & 0xff;
				otherAddress = addr1 + "." + addr2 + "." + addr3 + "." + addr4;
				otherPort = port;
			}
			else {
				// skip unknown attribute, value padded to a multiple of 4 bytes
				int length = (b2x & 0xff) << 8 | b3x & 0xff;
				// Rounds the length up to a multiple of 4; for example, length 5 skips 8 bytes.
				i += (length + 3) & ~3;
			}
		}

		// Falls back to the plain MAPPED-ADDRESS only when no XOR-MAPPED-ADDRESS has been seen.
		if ((returnAddress == null) && (retAddress != null)) {
			returnAddress = retAddress;
			returnPort = retPort;
		}

		notify();
	}
}
