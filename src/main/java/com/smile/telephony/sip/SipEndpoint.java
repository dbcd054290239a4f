/*
 * The SIP user agent under SipDevice's ports, on one transport: UDP, TCP (a listener and outgoing
 * connections) or TLS (outgoing connections, which carry the requests coming back too). It keeps
 * client and server transactions with the UDP retransmissions of RFC 3261 section 17, the dialogs
 * of its ports' calls by Call-ID, answers digest challenges (RFC 2617, MD5, qop=auth), registers
 * accounts and refreshes and removes their registrations, and sends and delivers SIP MESSAGEs.
 * A new INVITE waits in a queue until a port's waitCall takes it; every later request of that call
 * goes to the port's processRequest, every response to its processResponse.
 */
package com.smile.telephony.sip;

import com.smile.net.TCPSocketChannel;
import com.smile.net.TLSSocketChannel;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.HeaderList;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.Transaction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public class SipEndpoint extends MediaEndpoint
{
	public static final HeaderFactory sipHeaderFactory = new HeaderFactory();
	public static final AddressFactory sipAddressFactory = new AddressFactory();

	/** RFC 3261 timers: T1 the first resend interval, T2 its cap, 64*T1 a transaction's life. */
	static final int T1 = 500, T2 = 4000, TIMEOUT = 64 * T1;
	static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, UPDATE";

	private final String transport;
	private DatagramSocket udp;
	private ServerSocket server;
	private int listenerPort = -1;
	private volatile boolean started;
	private final Timer timer = new Timer("sip", true);
	/** TCP and TLS connections by "address:port" of the far end. */
	private final Hashtable connections = new Hashtable();
	/** The port of each call by Call-ID. */
	private final Hashtable dialogs = new Hashtable();
	/** An outbound proxy given for one call, by Call-ID. */
	private final Hashtable proxies = new Hashtable();
	/** Incoming calls that no port has taken yet. */
	private final Vector incoming = new Vector();
	private final Hashtable clients = new Hashtable();
	private final Hashtable servers = new Hashtable();
	/** Our 2xx answers to INVITEs resent until their ACK, by "Call-ID CSeq". */
	private final Hashtable unacked = new Hashtable();
	/** The ACK sent for an INVITE's 2xx (as a sent transaction), by Call-ID, sent again with a resent 2xx. */
	private final Hashtable acks = new Hashtable();
	private final Vector registrations = new Vector();
	/** Received MESSAGEs waiting for their answer, by message id. */
	private final Hashtable messages = new Hashtable();
	private int messageSeq = 1;

	public SipEndpoint(String transport)
	{
		this.transport = "TCP".equalsIgnoreCase(transport) || "TLS".equalsIgnoreCase(transport) ? transport.toUpperCase() : "UDP";
	}

	public static int getDefaultPort(String transport)
	{
		return "TLS".equalsIgnoreCase(transport) ? 5061 : 5060;
	}

	/** The RTP payload type of a codec id (9 u-law gives 0, 5 A-law 8), or -1 for none. */
	public static int convertCodecNumber(int codec)
	{
		AudioCodec ac = AudioCodec.getAudioCodec(codec);
		return ac == null || ac.isFax() || ac.getPayloadType() < 0 ? -1 : ac.getPayloadType();
	}

	/** u-law, A-law and Opus, each in packets of two frames. */
	public int[] getDefaultCapabilities()
	{
		return new int[] { 0x0902, 0x0502, 0x6e02 };
	}

	/** RFC 2833 digits, the MediaSocket timers T1, T2 and T3 in ms, no flags. */
	public int[] getDefaultParameters()
	{
		return new int[] { 0, 0, 5000, 15000, 5000, 0 };
	}

	public int getProtocolId()
	{
		return 2;
	}

	public String getDefaultPortName()
	{
		return "UDP".equals(transport) ? "sip" : "sip-" + transport.toLowerCase();
	}

	public String getTransport()
	{
		return transport;
	}

	public int getListenerPort()
	{
		return listenerPort;
	}

	public int getPortBandwidth()
	{
		Object o = getProperty(KEY_BANDWIDTH);
		return o == null ? 0 : Integer.parseInt(o.toString());
	}

	public SipPort createPort(String name)
	{
		SipPort port = new SipPort(name);
		addPort(port);
		return port;
	}

	// ---- transport

	/** Opens the transport on h323.address and h323.port (5060, 5061 for TLS; 0 any free port). */
	private synchronized void start() throws IOException
	{
		if (started)
			return;
		if (getProperty(KEY_ADDRESS) != null || getListenerAddress() == null)
			setAddress((String)getProperty(KEY_ADDRESS));
		Object p = getProperty(KEY_PORT);
		int port = p == null ? getDefaultPort(transport) : Integer.parseInt(p.toString());
		InetSocketAddress local = new InetSocketAddress(getListenerAddress(), port);
		if ("UDP".equals(transport))
		{
			udp = new DatagramSocket(local);
			listenerPort = udp.getLocalPort();
			startThread(new Runnable() { public void run() { receiveDatagrams(); } });
		}
		else if ("TCP".equals(transport))
		{
			server = new ServerSocket();
			server.bind(local);
			listenerPort = server.getLocalPort();
			startThread(new Runnable() { public void run() { acceptConnections(); } });
		}
		else
			listenerPort = port;
		started = true;
	}

	private static void startThread(Runnable r)
	{
		Thread t = new Thread(r, "sip");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the transport and every connection; the endpoint opens again on its next use. */
	public synchronized void close()
	{
		started = false;
		if (udp != null)
			udp.close();
		try
		{
			if (server != null)
				server.close();
		}
		catch (IOException e)
		{
		}
		for (Enumeration e = connections.elements(); e.hasMoreElements();)
			((Connection)e.nextElement()).close();
		connections.clear();
	}

	private void receiveDatagrams()
	{
		DatagramSocket socket = udp;
		byte[] buf = new byte[65535];
		while (!socket.isClosed())
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try
			{
				socket.receive(p);
			}
			catch (IOException e)
			{
				continue;
			}
			// CRLF keep-alives are shorter than any message.
			if (p.getLength() > 4)
				received(Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress(), p.getPort(), null);
		}
	}

	private void acceptConnections()
	{
		ServerSocket socket = server;
		while (!socket.isClosed())
		{
			try
			{
				Socket s = socket.accept();
				new Connection(s.getInetAddress().getHostAddress(), s.getPort(), s.getInputStream(), s.getOutputStream(), s);
			}
			catch (IOException e)
			{
			}
		}
	}

	/** A TCP or TLS connection: a thread reads the messages framed by Content-Length. */
	private class Connection implements Runnable
	{
		final String host;
		final int port;
		final InputStream in;
		final OutputStream out;
		final Object channel;

		Connection(String host, int port, InputStream in, OutputStream out, Object channel)
		{
			this.host = host;
			this.port = port;
			// A channel's stream buffers itself and its block reads wait for the whole block.
			this.in = channel instanceof Socket ? new BufferedInputStream(in) : in;
			this.out = out;
			this.channel = channel;
			connections.put(host + ":" + port, this);
			startThread(this);
		}

		synchronized void send(byte[] data) throws IOException
		{
			out.write(data);
			out.flush();
		}

		void close()
		{
			try
			{
				if (channel instanceof TCPSocketChannel)
					((TCPSocketChannel)channel).close();
				else
					((Closeable)channel).close();
			}
			catch (IOException e)
			{
			}
		}

		public void run()
		{
			try
			{
				byte[] message;
				while ((message = readMessage(in)) != null)
					received(message, host, port, this);
			}
			catch (IOException e)
			{
			}
			connections.remove(host + ":" + port);
			close();
		}
	}

	/** One message from a stream: the lines up to the empty one, then Content-Length bytes. */
	static byte[] readMessage(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		StringBuilder line = new StringBuilder();
		int length = 0, c;
		while ((c = in.read()) != -1)
		{
			buf.write(c);
			if (c != '\n')
			{
				line.append((char)c);
				continue;
			}
			String s = line.toString().trim();
			line.setLength(0);
			if (s.length() == 0)
			{
				// CRLFs between messages are keep-alives.
				if (buf.size() <= 2)
				{
					buf.reset();
					continue;
				}
				for (int i = 0; i < length; i++)
				{
					if ((c = in.read()) == -1)
						return null;
					buf.write(c);
				}
				return buf.toByteArray();
			}
			int colon = s.indexOf(':');
			if (colon > 0 && HeaderFactory.getHeaderName(s.substring(0, colon).trim()).equals("Content-Length"))
				length = Integer.parseInt(s.substring(colon + 1).trim());
		}
		return null;
	}

	private Connection connect(String host, int port) throws IOException
	{
		String address = InetAddress.getByName(host).getHostAddress();
		Connection c = (Connection)connections.get(address + ":" + port);
		if (c != null)
			return c;
		try
		{
			TCPSocketChannel channel;
			if ("TLS".equals(transport))
			{
				channel = new TLSSocketChannel(new InetSocketAddress(address, port), TIMEOUT);
				((TLSSocketChannel)channel).createEngine(host);
			}
			else
				channel = new TCPSocketChannel(new InetSocketAddress(address, port), TIMEOUT);
			return new Connection(address, port, channel.getInputStream(), channel.getOutputStream(), channel);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	private void send(byte[] data, String host, int port, Connection conn) throws IOException
	{
		if (conn == null && !"UDP".equals(transport))
			conn = connect(host, port);
		if (conn != null)
			conn.send(data);
		else
			udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
	}

	/** Splits the headers from the body and hands the message on. */
	private void received(byte[] data, String host, int port, Connection conn)
	{
		try
		{
			int end = indexOf(data, "\r\n\r\n"), skip = 4;
			if (end == -1)
			{
				end = indexOf(data, "\n\n");
				skip = 2;
			}
			if (end == -1)
			{
				end = data.length;
				skip = 0;
			}
			Message msg = Message.parseMessage(new String(data, 0, end, "UTF-8"));
			int length = data.length - end - skip;
			if (msg.getContentLengthHeader() != null)
				length = Math.min(length, msg.getContentLength());
			if (length > 0)
				msg.setContentBytes(Arrays.copyOfRange(data, end + skip, end + skip + length));
			if (msg instanceof Request)
			{
				Request request = (Request)msg;
				request.setReceived(host, port);
				toLog(request, false);
				handleRequest(request, conn);
			}
			else
			{
				ResourceStore.toLog("SIP received from " + host + ":" + port + "\n" + msg);
				handleResponse((Response)msg);
			}
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP message from " + host + ":" + port, e);
		}
	}

	private static int indexOf(byte[] data, String s)
	{
		outer:
		for (int i = 0; i <= data.length - s.length(); i++)
		{
			for (int j = 0; j < s.length(); j++)
				if (data[i + j] != s.charAt(j))
					continue outer;
			return i;
		}
		return -1;
	}

	public void toLog(Request request, boolean sent)
	{
		ResourceStore.toLog("SIP " + (sent ? "sent" : "received from " + request.getReceivedAddress() + ":" + request.getReceivedPort()) + "\n" + request);
	}

	// ---- transactions

	/** A request we sent: resent over UDP until a final response or the timeout ends it. */
	private class ClientTx extends Transaction
	{
		String key, host;
		int port;
		Connection conn;
		byte[] data;
		boolean done, provisional, authTried, reinvite, awaited;
		/** How long it waits for its final response (a removal, T2: an unreachable registrar holds no sign-out long). */
		int lifetime = TIMEOUT;
		SipPort owner;
		SipCall call;
		String user, password;
		TimerTask retransmit, timeout;

		ClientTx(Request request)
		{
			super(request);
		}

		boolean isInvite()
		{
			return getMethod().equals(Request.INVITE);
		}
	}

	/** A request received: its answers go back where it came from and are sent again on a resend. */
	private class ServerTx extends ServerTransaction
	{
		final String key;
		final Connection conn;
		byte[] data;
		boolean acked;
		TimerTask retransmit;

		ServerTx(Request request, String key, Connection conn)
		{
			super(request);
			this.key = key;
			this.conn = conn;
		}
	}

	private static String branchOf(Message msg)
	{
		ViaHeader via = msg.getTopmostVia();
		return via == null || via.getBranch() == null ? msg.getTransactionId() : via.getBranch();
	}

	/** Sends a request in a new client transaction to host:port. */
	private ClientTx sendRequest(ClientTx tx, String host, int port, int interval) throws IOException
	{
		start();
		tx.host = host;
		tx.port = port;
		tx.key = branchOf(tx.getRequest()) + " " + tx.getRequest().getCSeq().getMethod();
		tx.data = tx.getRequest().encodeAsBytes();
		if (!"UDP".equals(transport))
			tx.conn = connect(host, port);
		clients.put(tx.key, tx);
		final ClientTx t = tx;
		tx.timeout = new TimerTask()
		{
			public void run()
			{
				timedOut(t);
			}
		};
		timer.schedule(tx.timeout, tx.lifetime);
		toLog(tx.getRequest(), true);
		send(tx.data, host, port, tx.conn);
		if (tx.conn == null)
			resend(tx, interval);
		return tx;
	}

	/** INVITEs are resent at doubling intervals until a response; others until a final one. */
	private void resend(final ClientTx tx, final int interval)
	{
		tx.retransmit = new TimerTask()
		{
			public void run()
			{
				if (tx.done || tx.isInvite() && tx.provisional)
					return;
				try
				{
					send(tx.data, tx.host, tx.port, null);
				}
				catch (IOException e)
				{
				}
				resend(tx, tx.isInvite() ? interval * 2 : Math.min(interval * 2, T2));
			}
		};
		try
		{
			timer.schedule(tx.retransmit, interval);
		}
		catch (IllegalStateException e)
		{
		}
	}

	private void timedOut(ClientTx tx)
	{
		clients.remove(tx.key);
		if (tx.done)
			return;
		tx.done = true;
		ResourceStore.toLog("SIP timeout: " + tx.key);
		synchronized (tx)
		{
			tx.notifyAll();
		}
		if (tx.owner != null && tx.isInvite() && !tx.reinvite)
		{
			dialogs.remove(tx.getRequest().getCallId());
			tx.owner.processTimeout(tx.getRequest().getCallId());
		}
	}

	/** Waits for the final response of a sent request; null when none came. */
	private Response await(ClientTx tx)
	{
		synchronized (tx)
		{
			long end = System.currentTimeMillis() + TIMEOUT + T1;
			while (!tx.done && System.currentTimeMillis() < end)
			{
				try
				{
					tx.wait(T1);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			return tx.getResponse();
		}
	}

	private void handleResponse(Response response) throws Exception
	{
		String method = response.getCSeq().getMethod();
		int code = response.getStatusCode();
		ClientTx tx = (ClientTx)clients.get(branchOf(response) + " " + method);
		if (tx == null || tx.done)
		{
			// A final answer that comes again gets its ACK again.
			ClientTx ack = !method.equals(Request.INVITE) || code < 200 ? null : code < 300 ? (ClientTx)acks.get(response.getCallId()) : tx;
			if (ack != null && ack.data != null)
				send(ack.data, ack.host, ack.port, null);
			return;
		}
		if (code < 200)
		{
			tx.provisional = true;
			if (tx.isInvite())
				tx.timeout.cancel();
			if (tx.owner != null)
				toPort(tx, response, code);
			return;
		}
		if (tx.retransmit != null)
			tx.retransmit.cancel();
		tx.timeout.cancel();
		if (tx.isInvite() && code >= 300)
		{
			// The ACK of a failed INVITE belongs to its transaction, which stays to answer resends.
			tx.data = createAck(tx.getRequest(), response).encodeAsBytes();
			send(tx.data, tx.host, tx.port, tx.conn);
			final String key = tx.key;
			timer.schedule(new TimerTask() { public void run() { clients.remove(key); } }, TIMEOUT);
		}
		else
			clients.remove(tx.key);
		boolean retried = (code == 401 || code == 407) && authenticate(tx, response);
		synchronized (tx)
		{
			tx.done = true;
			if (!retried)
				tx.setResponse(response);
			tx.notifyAll();
		}
		if (tx.owner != null && !retried)
			toPort(tx, response, code);
	}

	/** Hands a response of a call's request to its port. */
	private void toPort(ClientTx tx, Response response, int code)
	{
		SipPort port = tx.owner;
		SipCall call = tx.call;
		String method = tx.getMethod();
		try
		{
			if (method.equals(Request.INVITE))
			{
				if (code >= 200 && code < 300 && call != null)
				{
					String tag = response.getToTag();
					if (tag != null && !tag.equals(call.getRemoteTag()))
						call.setRemoteTag(tag);
					ContactHeader contact = (ContactHeader)response.getHeader("Contact");
					if (contact != null && contact.getAddress().getURI() instanceof SipURI)
						call.setRemoteContactAddress((SipURI)contact.getAddress().getURI());
					call.setRemoteInfo(response);
				}
				port.processResponse(response, code, code >= 200 && code < 300);
				if (code >= 300 && !tx.reinvite)
					dialogs.remove(tx.getRequest().getCallId());
			}
			else if (method.equals(Request.INFO))
				port.processResponse(response);
			else if (method.equals(Request.UPDATE) || method.equals(Request.REFER))
				port.processResponse(response, code, false);
		}
		catch (Exception e)
		{
			ResourceStore.error(port.getName(), e);
		}
	}

	private void handleRequest(Request request, Connection conn) throws Exception
	{
		String method = request.getMethod();
		String callId = request.getCallId();
		String branch = branchOf(request);
		if (method.equals(Request.ACK))
		{
			ServerTx invite = (ServerTx)servers.get(branch + " " + Request.INVITE);
			if (invite != null && invite.getResponse() != null && invite.getResponse().getStatusCode() >= 300)
			{
				stopResend(invite);
				return;
			}
			ServerTx ok = (ServerTx)unacked.remove(callId + " " + request.getSequenceNumber());
			if (ok != null)
				stopResend(ok);
			SipPort port = (SipPort)dialogs.get(callId);
			if (port != null && ok != null)
				port.processRequest(request, null);
			return;
		}
		String key = branch + " " + method;
		ServerTx tx = (ServerTx)servers.get(key);
		if (tx != null)
		{
			// A resent request gets the last answer again.
			if (tx.data != null)
				send(tx.data, request.getReceivedAddress(), request.getReceivedPort(), tx.conn);
			return;
		}
		tx = new ServerTx(request, key, conn);
		servers.put(key, tx);
		final String k = key;
		if (!method.equals(Request.INVITE))
			timer.schedule(new TimerTask() { public void run() { servers.remove(k); } }, TIMEOUT);

		if (method.equals(Request.CANCEL))
		{
			ServerTx invite = (ServerTx)servers.get(branch + " " + Request.INVITE);
			SipCall queued = takeQueued(callId);
			SipPort port = (SipPort)dialogs.get(callId);
			if (invite == null || queued == null && port == null)
				respond(tx, createResponse(481, request));
			else if (queued != null)
			{
				respond(tx, createResponse(200, request));
				respond(invite, createResponse(487, invite.getRequest()));
			}
			else
				respond(tx, port.processRequest(request, tx));
			return;
		}
		if (method.equals(Request.INVITE) && request.getToTag() == null)
		{
			respond(tx, createResponse(100, request));
			SipCall call = new SipCall(request, tx, SipCall.INCOMING, null);
			call.setLocalTag(newTag());
			incoming.add(call);
			return;
		}
		if (method.equals(Request.MESSAGE))
		{
			if (SipDevice.deliverMessage(request, tx) == null)
				respond(tx, createResponse(480, request));
			return;
		}
		SipPort port = (SipPort)dialogs.get(callId);
		if (port != null)
		{
			Response response;
			try
			{
				response = port.processRequest(request, tx);
			}
			catch (Exception e)
			{
				ResourceStore.error(port.getName(), e);
				response = createResponse(500, request);
			}
			if (response != null)
				respond(tx, response);
			if (method.equals(Request.BYE))
			{
				dialogs.remove(callId);
				acks.remove(callId);
				proxies.remove(callId);
			}
			return;
		}
		if (method.equals(Request.OPTIONS))
		{
			Response response = createResponse(200, request);
			response.addHeader(HeaderFactory.createHeader("Allow", ALLOW));
			respond(tx, response);
		}
		else if (method.equals(Request.REGISTER))
			respond(tx, createResponse(405, request));
		else
			respond(tx, createResponse(481, request));
	}

	private SipCall takeQueued(String callId)
	{
		synchronized (incoming)
		{
			for (int i = 0; i < incoming.size(); i++)
			{
				SipCall call = (SipCall)incoming.get(i);
				if (call.getCallId().equals(callId))
					return (SipCall)incoming.remove(i);
			}
		}
		return null;
	}

	/** Sends an answer in its server transaction; an INVITE's final answer is resent until ACK. */
	private void respond(final ServerTx tx, Response response) throws IOException
	{
		if (response == null)
			return;
		Request request = tx.getRequest();
		tx.setResponse(response);
		tx.data = response.encodeAsBytes();
		ResourceStore.toLog("SIP sent to " + request.getReceivedAddress() + ":" + request.getReceivedPort() + "\n" + response);
		send(tx.data, request.getReceivedAddress(), request.getReceivedPort(), tx.conn);
		int code = response.getStatusCode();
		if (!request.getMethod().equals(Request.INVITE) || code < 200)
			return;
		timer.schedule(new TimerTask() { public void run() { servers.remove(tx.key); } }, TIMEOUT);
		if (code < 300)
			unacked.put(request.getCallId() + " " + request.getSequenceNumber(), tx);
		if (tx.conn == null)
			resendAnswer(tx, T1, System.currentTimeMillis() + TIMEOUT);
	}

	private void resendAnswer(final ServerTx tx, final int interval, final long end)
	{
		tx.retransmit = new TimerTask()
		{
			public void run()
			{
				if (tx.acked || System.currentTimeMillis() > end)
				{
					unacked.values().remove(tx);
					return;
				}
				try
				{
					send(tx.data, tx.getRequest().getReceivedAddress(), tx.getRequest().getReceivedPort(), null);
				}
				catch (IOException e)
				{
				}
				resendAnswer(tx, Math.min(interval * 2, T2), end);
			}
		};
		try
		{
			timer.schedule(tx.retransmit, interval);
		}
		catch (IllegalStateException e)
		{
		}
	}

	private static void stopResend(ServerTx tx)
	{
		tx.acked = true;
		if (tx.retransmit != null)
			tx.retransmit.cancel();
	}

	// ---- messages

	private static String newTag()
	{
		return Integer.toHexString(Utils.intRandom() & 0x7fffffff) + Integer.toHexString(Utils.intRandom() & 0xffff);
	}

	private static String newBranch()
	{
		return Message.BRANCH_MAGIC_COOKIE + newTag() + newTag();
	}

	private String via(String host)
	{
		return "SIP/2.0/" + transport + " " + host + ":" + listenerPort + ";branch=" + newBranch() + ";rport";
	}

	private String contact(String user, String host)
	{
		return "<sip:" + (user != null && user.length() > 0 ? user + "@" : "") + host + ":" + listenerPort
				+ ("UDP".equals(transport) ? "" : ";transport=" + transport.toLowerCase()) + ">";
	}

	/** The local address that reaches host. */
	private String localHost(String host)
	{
		try
		{
			return getLocalAddress(host, false);
		}
		catch (Exception e)
		{
			return "127.0.0.1";
		}
	}

	private String userAgent()
	{
		return (productName != null ? productName : "Smile phone") + (productVersion != null ? " " + productVersion : "");
	}

	/** A new request from its start line and header lines. */
	private static Request newRequest(String method, String uri, String[] headers) throws Exception
	{
		StringBuilder text = new StringBuilder(method).append(' ').append(uri).append(" SIP/2.0\r\n");
		for (int i = 0; i < headers.length; i++)
			if (headers[i] != null)
				text.append(headers[i]).append("\r\n");
		return (Request)Message.parseMessage(text.toString());
	}

	private static void setContent(Message msg, String type, String subType, byte[] content)
	{
		if (content == null)
			return;
		msg.setContentType(HeaderFactory.createContentTypeHeader(type, subType));
		msg.setContentBytes(content);
		msg.setContentLength(content.length);
	}

	public Response createResponse(int code, Request request) throws Exception
	{
		Response response = request.createResponse(code);
		if (code > 100 && response.getToTag() == null)
			response.getTo().setTag(newTag());
		response.addHeader(HeaderFactory.createHeader("User-Agent", userAgent()));
		return response;
	}

	public Response createResponse(int code, Request request, ContentTypeHeader contentType, byte[] content) throws Exception
	{
		Response response = createResponse(code, request);
		response.setContentType(contentType);
		response.setContentBytes(content);
		response.setContentLength(content.length);
		return response;
	}

	/** The ACK of a non-2xx final answer: the INVITE's Via, From and Call-ID, the answer's To. */
	private Request createAck(Request invite, Response response) throws Exception
	{
		return newRequest(Request.ACK, invite.getRequestURI().encode(), new String[] {
				"Via: " + invite.getTopmostVia().getValue(),
				"Max-Forwards: 70",
				"From: " + invite.getFrom().getValue(),
				"To: " + response.getTo().getValue(),
				"Call-ID: " + invite.getCallId(),
				"CSeq: " + invite.getSequenceNumber() + " ACK" });
	}

	/** A request in the call's dialog with CSeq seq: From our side, To the far end's. */
	public Request createRequest(String method, int seq, SipCall call) throws Exception
	{
		boolean out = call.getDirection() == SipCall.OUTGOING;
		String local = out ? call.getFromHeader().getValue() : call.getToHeader().getValue();
		String remote = out ? call.getToHeader().getValue() : call.getFromHeader().getValue();
		URI target = call.getRemoteURI() != null ? call.getRemoteURI() : call.getRemoteAddressURI();
		String[] hop = nextHop(call);
		String host = localHost(hop[0]);
		return newRequest(method, target.encode(), new String[] {
				"Via: " + via(host),
				"Max-Forwards: 70",
				"From: " + local,
				"To: " + remote,
				"Call-ID: " + call.getCallId(),
				"CSeq: " + seq + " " + method,
				"Contact: " + contact(call.getLocalParty(), host),
				"User-Agent: " + userAgent() });
	}

	/** Takes the request carried as redundancy info of a call as the call's request. */
	public void createRequest(SipCall call, String targetInfo) throws Exception
	{
		call.setRequest((Request)Message.parseMessage(targetInfo));
	}

	/** Sends the call's request again with a new branch and the given SDP. */
	public void sendRequest(SipCall call, byte[] content) throws Exception
	{
		Request request = call.getRequest();
		request.removeHeader("Via");
		request.addHeader(HeaderFactory.createHeader("Via", via(localHost(nextHop(call)[0]))));
		setContent(request, "application", "sdp", content);
		sendInCall(call, request, false);
	}

	/** Where the call's requests go: its outbound proxy, else its remote target. */
	private String[] nextHop(SipCall call)
	{
		String proxy = (String)proxies.get(call.getCallId());
		if (proxy == null)
			proxy = (String)getProperty(KEY_PROXY);
		if (proxy != null && proxy.length() > 0)
			return hostPort(proxy);
		URI uri = call.getRemoteURI();
		if (uri instanceof SipURI && (call.getDirection() == SipCall.OUTGOING || call.hasRemoteContactAddress()))
			return hostPort((SipURI)uri);
		return new String[] { call.getReceivedAddress(), String.valueOf(call.getReceivedPort()) };
	}

	private String[] hostPort(SipURI uri)
	{
		int port = uri.getPort();
		return new String[] { uri.getHost(), String.valueOf(port > 0 ? port : getDefaultPort(transport)) };
	}

	/** "host", "host:port" or "sip:host:port" as host and port. */
	private String[] hostPort(String address)
	{
		String s = address.startsWith("sip:") ? address.substring(4) : address;
		int colon = s.lastIndexOf(':');
		if (colon > s.lastIndexOf(']'))
			return new String[] { s.substring(0, colon), s.substring(colon + 1) };
		return new String[] { s, String.valueOf(getDefaultPort(transport)) };
	}

	/** Sends a request of a call's dialog; its answers go to the call's port. */
	private ClientTx sendInCall(SipCall call, Request request, boolean reinvite) throws IOException
	{
		ClientTx tx = new ClientTx(request);
		tx.owner = (SipPort)dialogs.get(call.getCallId());
		tx.call = call;
		tx.reinvite = reinvite;
		String[] login = credentials(call);
		tx.user = login[0];
		tx.password = login[1];
		String[] hop = nextHop(call);
		return sendRequest(tx, hop[0], Integer.parseInt(hop[1]), T1);
	}

	/** The login for challenges in a call: its proxy login, its own, else the registration's. */
	private String[] credentials(SipCall call)
	{
		if (call.getProxyLogin() != null && call.getProxyLogin().length() > 0)
			return new String[] { call.getProxyLogin(), call.getProxyPassword() };
		if (call.getUsername() != null)
			return new String[] { call.getUsername(), call.getPassword() };
		Registration reg = firstRegistration();
		return reg == null ? new String[2] : new String[] { reg.authname, reg.password };
	}

	/** Builds, sends and returns a request in the call's dialog; false when it could not go. */
	private boolean sendInDialog(SipCall call, String method, String type, String subType, byte[] content, String[] headers)
	{
		try
		{
			int seq = call.getSeqNumber() + 1;
			call.setSeqNumber(seq);
			Request request = createRequest(method, seq, call);
			for (int i = 0; headers != null && i < headers.length; i++)
				if (headers[i] != null)
					request.addHeader(HeaderFactory.createHeader(headers[i]));
			setContent(request, type, subType, content);
			sendInCall(call, request, method.equals(Request.INVITE));
			return true;
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP " + method, e);
			return false;
		}
	}

	// ---- calls

	/**
	 * Builds the INVITE of an outgoing call to a SIP or tel URI, "user@host" or a number (sent to
	 * the registrar, else to the default gateway). The caller is originNumber, or the registered
	 * user when reginfo is set or there is no origin number.
	 */
	public SipCall createOutgoingCall(String destination, String originNumber, String displayName,
			String diversionHost, String proxy, String router, boolean reginfo) throws Exception
	{
		start();
		Registration reg = firstRegistration();
		URI uri;
		if (destination.startsWith("sip:") || destination.startsWith("sips:"))
			uri = AddressFactory.parseURI(destination);
		else
		{
			String number = destination.startsWith("tel:") ? destination.substring(4) : destination;
			String host = number.indexOf('@') != -1 ? null : reg != null ? reg.server : getDefaultGateway();
			if (host != null && host.length() == 0)
				throw new Exception("No route to " + destination);
			uri = AddressFactory.parseURI("sip:" + number + (host != null ? "@" + host : ""));
		}
		SipURI target = (SipURI)uri;
		String user = (reginfo || originNumber == null || originNumber.length() == 0) && reg != null ? reg.user : originNumber;
		if (user == null || user.length() == 0)
			user = "anonymous";
		String[] hop = proxy != null && proxy.length() > 0 ? hostPort(proxy) : reg != null && reg.proxy != null ? hostPort(reg.proxy) : hostPort(target);
		String local = localHost(hop[0]);
		String domain = reg != null ? reg.domain : local;
		String callId = Utils.createCallId() + "@" + local;
		Request request = newRequest(Request.INVITE, target.encode(), new String[] {
				"Via: " + via(local),
				"Max-Forwards: 70",
				"From: " + (displayName != null && displayName.length() > 0 ? '"' + displayName + "\" " : "") + "<sip:" + user + "@" + domain + ">;tag=" + newTag(),
				"To: <" + target.encode() + ">",
				"Call-ID: " + callId,
				"CSeq: 1 INVITE",
				"Contact: " + contact(user, local),
				"User-Agent: " + userAgent(),
				"Allow: " + ALLOW });
		SipCall call = new SipCall(request, null, SipCall.OUTGOING, hop[0]);
		if (proxy != null && proxy.length() > 0)
			proxies.put(callId, proxy);
		else if (reg != null && reg.proxy != null)
			proxies.put(callId, reg.proxy);
		if (reg != null)
		{
			call.setUsername(reg.authname);
			call.setPassword(reg.password);
		}
		return call;
	}

	/** Sends the call's INVITE with its local SDP; the answers go to the port. */
	public void sendInvite(SipPort port, SipCall call, int interval) throws Exception
	{
		Request request = call.getRequest();
		if (call.getLocalSDPInfo() != null)
			setContent(request, "application", "sdp", call.getLocalSDPInfo().encode());
		dialogs.put(call.getCallId(), port);
		ClientTx tx = new ClientTx(request);
		tx.owner = port;
		tx.call = call;
		String[] login = credentials(call);
		tx.user = login[0];
		tx.password = login[1];
		String[] hop = nextHop(call);
		sendRequest(tx, hop[0], Integer.parseInt(hop[1]), interval);
	}

	/**
	 * Gives a port the oldest incoming call waiting, or null at once when none waits. A port
	 * waiting for calls opens the transport.
	 */
	public Object getIncomingCall(SipPort port)
	{
		try
		{
			start();
		}
		catch (IOException e)
		{
			ResourceStore.error(getName(), e);
			return null;
		}
		synchronized (incoming)
		{
			if (incoming.isEmpty())
				return null;
			SipCall call = (SipCall)incoming.remove(0);
			dialogs.put(call.getCallId(), port);
			return call;
		}
	}

	public String getCalledParty(SipCall call)
	{
		return call.getCalledParty();
	}

	public boolean sendResponse(int code, SipCall call)
	{
		return sendResponse(code, call, null);
	}

	/**
	 * Answers the call's INVITE: 1xx and 2xx with our Contact and, when there is one, our SDP; a
	 * final failure ends the call. router, the media relay, is not part of the signalling.
	 */
	public boolean sendResponse(int code, SipCall call, String router)
	{
		try
		{
			Request request = call.getRequest();
			Response response = createResponse(code, request);
			if (code > 100 && code < 300)
			{
				response.addHeader(HeaderFactory.createHeader("Contact", contact(call.getLocalParty(), localHost(call.getReceivedAddress()))));
				if (call.getLocalSDPInfo() != null)
					setContent(response, "application", "sdp", call.getLocalSDPInfo().encode());
			}
			respond((ServerTx)call.getTransaction(), response);
			if (code >= 300)
				dialogs.remove(call.getCallId());
			return true;
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP response " + code, e);
			return false;
		}
	}

	/** Answers a request of the call (a re-INVITE or UPDATE) in its transaction, with SDP. */
	public void sendResponse(int code, SipCall call, Request request, ServerTransaction transaction, byte[] content)
	{
		try
		{
			Response response = createResponse(code, request);
			if (content != null)
			{
				setContent(response, "application", "sdp", content);
				response.addHeader(HeaderFactory.createHeader("Contact", contact(call.getLocalParty(), localHost(request.getReceivedAddress()))));
			}
			respond((ServerTx)transaction, response);
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP response " + code, e);
		}
	}

	/** Cancels the call's INVITE: same Request-URI, Via, From, To and Call-ID, CSeq CANCEL. */
	public void sendCancel(SipCall call)
	{
		if (call == null)
			return;
		try
		{
			ClientTx invite = null;
			for (Enumeration e = clients.elements(); e.hasMoreElements();)
			{
				ClientTx tx = (ClientTx)e.nextElement();
				if (tx.isInvite() && !tx.reinvite && !tx.done && tx.getRequest().getCallId().equals(call.getCallId()))
					invite = tx;
			}
			if (invite == null || invite.done)
				return;
			Request r = invite.getRequest();
			Request cancel = newRequest(Request.CANCEL, r.getRequestURI().encode(), new String[] {
					"Via: " + r.getTopmostVia().getValue(),
					"Max-Forwards: 70",
					"From: " + r.getFrom().getValue(),
					"To: <" + r.getTo().getAddress().getURI().encode() + ">",
					"Call-ID: " + r.getCallId(),
					"CSeq: " + r.getSequenceNumber() + " CANCEL",
					"User-Agent: " + userAgent() });
			sendRequest(new ClientTx(cancel), invite.host, invite.port, T1);
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP CANCEL", e);
		}
	}

	public void sendBye(SipCall call)
	{
		sendInDialog(call, Request.BYE, null, null, null, null);
		dialogs.remove(call.getCallId());
		acks.remove(call.getCallId());
		proxies.remove(call.getCallId());
	}

	/** The ACK of an INVITE's 2xx: a request of its own in the dialog, with SDP if given. */
	public void sendAck(SipCall call, byte[] content, int seq)
	{
		try
		{
			Request ack = createRequest(Request.ACK, seq, call);
			setContent(ack, "application", "sdp", content);
			ClientTx sent = new ClientTx(ack);
			String[] hop = nextHop(call);
			sent.host = hop[0];
			sent.port = Integer.parseInt(hop[1]);
			sent.data = ack.encodeAsBytes();
			acks.put(call.getCallId(), sent);
			toLog(ack, true);
			send(sent.data, sent.host, sent.port, null);
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP ACK", e);
		}
	}

	public boolean sendReInvite(SipCall call)
	{
		SdpInfo sdp = call.getLocalSDPInfo();
		return sendInDialog(call, Request.INVITE, "application", "sdp", sdp == null ? null : sdp.encode(), null);
	}

	public boolean sendUpdate(SipCall call)
	{
		SdpInfo sdp = call.getLocalSDPInfo();
		return sendInDialog(call, Request.UPDATE, "application", "sdp", sdp == null ? null : sdp.encode(), null);
	}

	public void sendInfo(SipCall call, String type, String subType, String content)
	{
		sendInDialog(call, Request.INFO, type, subType, content == null ? null : content.getBytes(), null);
	}

	/** Asks the far end of call to call other's party, replacing other's dialog (attended). */
	public void sendRefer(SipCall call, SipCall other) throws Exception
	{
		URI target = other.getRemoteURI() != null ? other.getRemoteURI() : other.getRemoteAddressURI();
		String replaces = other.getReferReplaces().replace(";", "%3B").replace("=", "%3D").replace("@", "%40");
		String local = call.getDirection() == SipCall.OUTGOING ? call.getFromHeader().getValue() : call.getToHeader().getValue();
		if (!sendInDialog(call, Request.REFER, null, null, null, new String[] {
				"Refer-To: <" + target.encode() + "?Replaces=" + replaces + ">",
				"Referred-By: " + local.substring(0, local.indexOf('>') + 1) }))
			throw new Exception("REFER not sent");
	}

	public void sendNotify(SipCall call, String event, String state, String content, String type, String subType) throws Exception
	{
		if (!sendInDialog(call, Request.NOTIFY, type, subType, content == null ? null : content.getBytes(),
				new String[] { "Event: " + event, state == null ? null : "Subscription-State: " + state }))
			throw new Exception("NOTIFY not sent");
	}

	public void sendNotify(SipCall call, String event, String content, String type, String subType) throws Exception
	{
		sendNotify(call, event, null, content, type, subType);
	}

	/** The registered contact of a local number, or null. */
	public SipURI getContactUri(String number)
	{
		for (int i = 0; i < registrations.size(); i++)
		{
			Registration reg = (Registration)registrations.get(i);
			if (number.equals(reg.user))
				return AddressFactory.createSipURI(reg.user, reg.domain);
		}
		return null;
	}

	/** The local port whose call a Refer-To names (by its Call-ID in Replaces), or null. */
	public SipPort getReferredPort(SipURI uri)
	{
		String text = uri.encode().replace("%40", "@");
		for (Enumeration e = getPorts().elements(); e.hasMoreElements();)
		{
			Object o = e.nextElement();
			if (!(o instanceof SipPort))
				continue;
			SipCall call = ((SipPort)o).getCall();
			if (call != null && text.indexOf("Replaces=" + call.getCallId()) != -1)
				return (SipPort)o;
		}
		return null;
	}

	/** The far end answered a ringing call for us (NOTIFY talk); the port's answer follows. */
	public void onRemoteAnswer()
	{
		ResourceStore.toLog(getName() + ": remote answer");
	}

	// ---- digest authentication (RFC 2617)

	/** Sends a challenged request again with credentials, once; false when it cannot. */
	private boolean authenticate(ClientTx tx, Response response) throws Exception
	{
		if (tx.authTried || tx.user == null || tx.password == null)
			return false;
		Request request = tx.getRequest();
		String name = response.getStatusCode() == 407 ? "Proxy-Authorization" : "Authorization";
		AuthorizationHeader challenge = (AuthorizationHeader)response.getHeader(response.getStatusCode() == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
		if (challenge == null)
			return false;
		int seq = request.getSequenceNumber() + 1;
		request.setCSeqNumber(seq);
		request.removeHeader("Via");
		request.addHeader(HeaderFactory.createHeader("Via", via(localHost(tx.host))));
		request.removeHeader(name);
		request.addHeader(HeaderFactory.createHeader(name, digest(challenge, request.getMethod(), request.getRequestURI().encode(), tx.user, tx.password)));
		if (tx.call != null && tx.call.getSeqNumber() < seq)
			tx.call.setSeqNumber(seq);
		ClientTx retry = new ClientTx(request);
		retry.owner = tx.owner;
		retry.call = tx.call;
		retry.reinvite = tx.reinvite;
		retry.user = tx.user;
		retry.password = tx.password;
		retry.authTried = true;
		retry.awaited = tx.awaited;
		retry.lifetime = tx.lifetime;
		if (tx.awaited)
			retries.put(tx, retry);
		sendRequest(retry, tx.host, tx.port, T1);
		return true;
	}

	/** A challenged transaction and the one that repeats it with credentials. */
	private final Hashtable retries = new Hashtable();

	/** Waits for the final answer of a request, following its repeat after a challenge. */
	private Response awaitFinal(ClientTx tx)
	{
		Response response = null;
		while (tx != null)
		{
			response = await(tx);
			ClientTx retry = (ClientTx)retries.remove(tx);
			if (retry == null)
				break;
			tx = retry;
		}
		return response;
	}

	/** The credentials answering a digest challenge for method on uri. */
	static String digest(AuthorizationHeader challenge, String method, String uri, String user, String password) throws Exception
	{
		String realm = challenge.getParameter("realm");
		String nonce = challenge.getParameter("nonce");
		String opaque = challenge.getParameter("opaque");
		String qop = challenge.getParameter("qop");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		StringBuilder s = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
		if (qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth"))
		{
			String cnonce = newTag(), nc = "00000001";
			s.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			s.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		}
		else
			s.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		if (opaque != null)
			s.append(", opaque=\"").append(opaque).append('"');
		return s.toString();
	}

	static String md5(String s) throws Exception
	{
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < d.length; i++)
			hex.append(Character.forDigit((d[i] >> 4) & 0xf, 16)).append(Character.forDigit(d[i] & 0xf, 16));
		return hex.toString();
	}

	// ---- registration

	/** One account registered with its registrar, refreshed before it expires. */
	private class Registration
	{
		Map item;
		String key, user, authname, password, server, domain, proxy, callId, fromTag, secret;
		int expires, cseq;
		long lastTime;
		TimerTask refresh;
	}

	private Registration firstRegistration()
	{
		synchronized (registrations)
		{
			return registrations.isEmpty() ? null : (Registration)registrations.get(0);
		}
	}

	private Registration findRegistration(String key)
	{
		synchronized (registrations)
		{
			for (int i = 0; i < registrations.size(); i++)
				if (((Registration)registrations.get(i)).key.equals(key))
					return (Registration)registrations.get(i);
		}
		return null;
	}

	private static String keyOf(Map item)
	{
		Object auth = item.get(ConnectionInfo.AUTHNAME);
		return (auth != null ? auth : item.get(ConnectionInfo.USERNAME)) + "@" + item.get(ConnectionInfo.SIP_SERVER);
	}

	/**
	 * Registers the account of item (ConnectionInfo keys) when its transport is this endpoint's,
	 * and returns its extension (the user); null for another transport. A registration in force
	 * is only sent again when force is set. A refusal throws with the registrar's answer.
	 */
	public String doRegistration(Map item, boolean force) throws Exception
	{
		Object proto = item.get(ConnectionInfo.SIP_TRANSPORT);
		if (proto != null && !transport.equalsIgnoreCase(proto.toString()))
			return null;
		String key = keyOf(item);
		Registration reg = findRegistration(key);
		if (reg != null && !force && reg.lastTime > 0)
			return reg.user;
		if (reg == null)
		{
			reg = new Registration();
			reg.key = key;
			reg.callId = Utils.createCallId();
			reg.fromTag = newTag();
		}
		reg.item = item;
		reg.user = (String)item.get(ConnectionInfo.USERNAME);
		reg.authname = item.get(ConnectionInfo.AUTHNAME) != null ? (String)item.get(ConnectionInfo.AUTHNAME) : reg.user;
		reg.password = (String)item.get(ConnectionInfo.PASSWORD);
		reg.server = (String)item.get(ConnectionInfo.SIP_SERVER);
		reg.domain = reg.server;
		reg.proxy = (String)item.get(ConnectionInfo.PROXY);
		if (reg.proxy != null && reg.proxy.length() == 0)
			reg.proxy = null;
		Object expires = item.get(ConnectionInfo.EXPIRES);
		reg.expires = expires == null ? 60 : Integer.parseInt(expires.toString());
		if (item.get(ConnectionInfo.LOCAL_PORT) != null && !started)
			setProperty(KEY_PORT, item.get(ConnectionInfo.LOCAL_PORT));
		register(reg, reg.expires);
		synchronized (registrations)
		{
			if (!registrations.contains(reg))
				registrations.add(reg);
		}
		return reg.user;
	}

	/** Sends a REGISTER for expires seconds and waits for its final answer. */
	private void register(Registration reg, int expires) throws Exception
	{
		// A removal goes out only while the transport is open: it does not open a closed endpoint.
		synchronized (this)
		{
			if (expires == 0 && !started)
				return;
			start();
		}
		String[] hop = hostPort(reg.proxy != null ? reg.proxy : reg.server);
		String local = localHost(hop[0]);
		Request request;
		synchronized (reg)
		{
			reg.cseq++;
			request = newRequest(Request.REGISTER, "sip:" + reg.domain, new String[] {
					"Via: " + via(local),
					"Max-Forwards: 70",
					"From: <sip:" + reg.user + "@" + reg.domain + ">;tag=" + reg.fromTag,
					"To: <sip:" + reg.user + "@" + reg.domain + ">",
					"Call-ID: " + reg.callId,
					"CSeq: " + reg.cseq + " REGISTER",
					"Contact: " + contact(reg.user, local),
					"Expires: " + expires,
					"User-Agent: " + userAgent(),
					"Allow: " + ALLOW });
		}
		ClientTx tx = new ClientTx(request);
		tx.awaited = true;
		tx.user = reg.authname;
		tx.password = reg.password;
		if (expires == 0)
			tx.lifetime = T2;
		sendRequest(tx, hop[0], Integer.parseInt(hop[1]), T1);
		Response response = awaitFinal(tx);
		synchronized (reg)
		{
			reg.cseq = Math.max(reg.cseq, request.getSequenceNumber());
		}
		if (response == null)
			throw new Exception("408 Request Timeout");
		int code = response.getStatusCode();
		if (code < 200 || code >= 300)
			throw new Exception(code + " " + response.getReasonPhrase());
		if (expires == 0)
			return;
		reg.lastTime = System.currentTimeMillis();
		Header info = response.getHeader("Authentication-Info");
		reg.secret = info == null ? null : info.getValue();
		scheduleRefresh(reg, grantedExpires(response, expires));
	}

	/** The lifetime the registrar granted: our Contact's expires, else Expires, else ours. */
	private static int grantedExpires(Response response, int expires)
	{
		HeaderList contacts = response.getContactHeaders();
		ViaHeader via = response.getTopmostVia();
		String v = via == null ? "" : via.getValue().trim();
		String sentBy = v.substring(v.indexOf(' ') + 1).split(";")[0].trim();
		String only = null;
		int count = 0;
		if (contacts != null)
			for (Iterator it = contacts.iterator(); it.hasNext();)
			{
				ContactHeader contact = (ContactHeader)it.next();
				String value = contact.getParameter("expires");
				URI uri = contact.getAddress().getURI();
				count++;
				if (value != null && uri instanceof SipURI && sentBy.equalsIgnoreCase(((SipURI)uri).getHost() + ":" + ((SipURI)uri).getPort()))
					return Integer.parseInt(value.trim());
				only = value;
			}
		if (count == 1 && only != null)
			return Integer.parseInt(only.trim());
		ExpiresHeader header = response.getExpires();
		return header != null ? Integer.parseInt(header.getValue().trim()) : expires;
	}

	/** Registers again halfway to the expiry (at most 30 s before it), on a thread of its own. */
	private void scheduleRefresh(final Registration reg, int seconds)
	{
		if (reg.refresh != null)
			reg.refresh.cancel();
		long delay = Math.max(seconds * 1000L / 2, seconds * 1000L - 30000);
		reg.refresh = new TimerTask()
		{
			public void run()
			{
				startThread(new Runnable()
				{
					public void run()
					{
						try
						{
							register(reg, reg.expires);
						}
						catch (Exception e)
						{
							reg.lastTime = 0;
							ResourceStore.error("SIP registration of " + reg.key, e);
						}
					}
				});
			}
		};
		timer.schedule(reg.refresh, Math.max(delay, 500));
	}

	/** Removes the registration of item: a REGISTER with Expires 0. */
	public void cancelRegistration(Map item)
	{
		Registration reg = findRegistration(keyOf(item));
		if (reg != null)
			unregister(reg, true);
	}

	/** Removes every registration; with immediate set, without waiting for the answers. */
	public void cancelRegistration(boolean immediate)
	{
		Object[] all = registrations.toArray();
		for (int i = 0; i < all.length; i++)
			unregister((Registration)all[i], !immediate);
	}

	private void unregister(final Registration reg, boolean wait)
	{
		registrations.remove(reg);
		if (reg.refresh != null)
			reg.refresh.cancel();
		reg.lastTime = 0;
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					register(reg, 0);
				}
				catch (Exception e)
				{
					ResourceStore.error("SIP unregistration of " + reg.key, e);
				}
			}
		};
		if (wait)
			r.run();
		else
			startThread(r);
	}

	/** Registers every account again now. */
	public void updateRegistration()
	{
		Object[] all = registrations.toArray();
		for (int i = 0; i < all.length; i++)
			try
			{
				register((Registration)all[i], ((Registration)all[i]).expires);
			}
			catch (Exception e)
			{
				ResourceStore.error("SIP registration", e);
			}
	}

	public String getRegisteredUsername()
	{
		Registration reg = firstRegistration();
		return reg != null && reg.lastTime > 0 ? reg.user : null;
	}

	/** What the registrar proved itself with (its Authentication-Info), or null. */
	public String getRemoteSecret()
	{
		Registration reg = firstRegistration();
		return reg == null ? null : reg.secret;
	}

	public long getLastRegistrationTime()
	{
		long last = 0;
		Object[] all = registrations.toArray();
		for (int i = 0; i < all.length; i++)
			last = Math.max(last, ((Registration)all[i]).lastTime);
		return last;
	}

	/** The password of the first account, used from its next registration on. */
	public boolean setRegistrationPassword(String password)
	{
		Registration reg = firstRegistration();
		if (reg == null)
			return false;
		reg.password = password;
		reg.item.put(ConnectionInfo.PASSWORD, password);
		return true;
	}

	/** The local SIP port, as SipDevice.setStun names an endpoint. */
	public String getRegistrationId()
	{
		return String.valueOf(listenerPort);
	}

	public String getRegistrationAddress()
	{
		Registration reg = firstRegistration();
		return reg == null ? null : reg.server;
	}

	public String getFeatureServerAlias()
	{
		Registration reg = firstRegistration();
		return reg == null ? null : reg.domain;
	}

	/** Takes "host[:port]" as the STUN server of the media. */
	public void setStun(String address)
	{
		setProperty(KEY_STUN, address);
		try
		{
			discoverStun(address);
		}
		catch (Exception e)
		{
			ResourceStore.error("discoverStun", e);
		}
	}

	// ---- instant messages

	/**
	 * Sends a MESSAGE from the user from (the registered one when null) to a SIP URI, "user@host"
	 * or a user at the registrar, and waits for its answer: the message's Call-ID when accepted.
	 * Null when this endpoint has no route for it; a refusal throws with the answer.
	 */
	public String sendMessage(String sessionId, String from, String to, Object value, int len, String mimeType, String encoding) throws Exception
	{
		Registration reg = firstRegistration();
		String uri = to.startsWith("sip:") || to.startsWith("sips:") ? to : to.indexOf('@') != -1 ? "sip:" + to : reg != null ? "sip:" + to + "@" + reg.server : null;
		if (uri == null)
			return null;
		start();
		SipURI target = (SipURI)AddressFactory.parseURI(uri);
		String[] hop = reg != null && reg.proxy != null ? hostPort(reg.proxy) : hostPort(target);
		String local = localHost(hop[0]);
		if (from == null)
			from = reg != null ? reg.user : "anonymous";
		if (from.indexOf('@') == -1)
			from += "@" + (reg != null ? reg.domain : local);
		String callId = sessionId != null ? sessionId : Utils.createCallId() + "@" + local;
		byte[] body = value instanceof byte[] ? (byte[])value : value.toString().getBytes("UTF-8");
		int seq;
		synchronized (this)
		{
			seq = messageSeq++;
		}
		Request request = newRequest(Request.MESSAGE, target.encode(), new String[] {
				"Via: " + via(local),
				"Max-Forwards: 70",
				"From: <sip:" + from + ">;tag=" + newTag(),
				"To: <" + target.encode() + ">",
				"Call-ID: " + callId,
				"CSeq: " + seq + " MESSAGE",
				"User-Agent: " + userAgent() });
		setContent(request, mimeType, encoding, Arrays.copyOf(body, Math.min(len, body.length)));
		ClientTx tx = new ClientTx(request);
		tx.awaited = true;
		if (reg != null)
		{
			tx.user = reg.authname;
			tx.password = reg.password;
		}
		sendRequest(tx, hop[0], Integer.parseInt(hop[1]), T1);
		Response response = awaitFinal(tx);
		if (response == null)
			throw new Exception("408 Request Timeout");
		if (response.getStatusCode() >= 300)
			throw new Exception(response.getStatusCode() + " " + response.getReasonPhrase());
		return callId;
	}

	/**
	 * Hands a received MESSAGE to this endpoint's device listener and returns its message id;
	 * null when there is no listener. The answer waits for processMessageResponse.
	 */
	public String deliverMessage(Request request, ServerTransaction transaction)
	{
		if (listener == null)
			return null;
		final String msgId = request.getCallId() + ";" + request.getSequenceNumber();
		messages.put(msgId, transaction);
		timer.schedule(new TimerTask() { public void run() { messages.remove(msgId); } }, TIMEOUT);
		ContentTypeHeader type = request.getContentTypeHeader();
		byte[] content = request.getContentBytes();
		listener.messageReceived(msgId, request.getFrom().getUserAtHost(), request.getTo().getUserAtHost(),
				type == null ? null : type.getContentType() + "/" + type.getContentSubType(), content == null ? new byte[0] : content);
		return msgId;
	}

	/** The address a delivered MESSAGE, not yet answered, came from; null when the id is not one of this endpoint's. */
	public String getMessageSource(String msgId)
	{
		ServerTx tx = (ServerTx)messages.get(msgId);
		return tx == null ? null : tx.getRequest().getReceivedAddress();
	}

	/** Whether address is the one the first account's REGISTER goes to: its proxy's, else its registrar's. */
	public boolean isRegistrar(String address)
	{
		Registration reg = firstRegistration();
		try
		{
			return reg != null && InetAddress.getByName(hostPort(reg.proxy != null ? reg.proxy : reg.server)[0]).getHostAddress().equals(address);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Answers a delivered MESSAGE; false when the id is not one of this endpoint's. */
	public boolean processMessageResponse(String msgId, int status)
	{
		ServerTx tx = (ServerTx)messages.remove(msgId);
		if (tx == null)
			return false;
		try
		{
			respond(tx, createResponse(status, tx.getRequest()));
		}
		catch (Exception e)
		{
			ResourceStore.error("SIP MESSAGE answer", e);
		}
		return true;
	}
}
