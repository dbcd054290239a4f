package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;

import com.smile.telephony.DeviceListener;
import com.smile.telephony.Resource;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import smile.util.ConnectionInfo;

/**
 * The SIP peer of the tests: Debian's sipp on 127.0.0.1 running a scenario of stubs/sip for one
 * call, and the one SipDevice (two ports on UDP, 127.0.0.1, a free port) the tests share.
 */
public class Sipp implements AutoCloseable
{
	static SipPort[] ports;
	static SipEndpoint endpoint;
	/** MESSAGEs the device listener received: msgId, from, content. */
	static final LinkedBlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

	/** Puts the MESSAGEs the device receives on messages. */
	private static final DeviceListener LISTENER = new DeviceListener()
	{
		public void lineIdentityChanged(String number, String line)
		{
		}

		public void messageReceived(String msgId, String from, String to, String type, byte[] content)
		{
			messages.add(new String[] { msgId, from, new String(content) });
		}
	};

	private static int slot = ThreadLocalRandom.current().nextInt(750);

	public final int port;
	final Process process;
	final File log, out, trace;

	static synchronized SipPort[] device()
	{
		if (ports == null)
		{
			SipDevice device = new SipDevice();
			device.startBoard("sip", new byte[2]);
			Resource[] res = device.getResources();
			SipDevice.setProperty(SipEndpoint.KEY_ADDRESS, "127.0.0.1");
			SipDevice.setProperty(SipEndpoint.KEY_PORT, 0);
			ports = new SipPort[] { (SipPort)res[0], (SipPort)res[1] };
			endpoint = (SipEndpoint)ports[0].getEndpoint();
		}
		// set each time: a phone started by another test (SIPMessageConnector) takes the device's listener
		SipDevice.setDeviceListener(LISTENER);
		return ports;
	}

	/**
	 * An even UDP port, free with the three after it (sipp's echo takes port and port + 2), above the
	 * kernel's range for ports bound on demand (32768-60999), so that no socket bound to port 0 takes
	 * it before sipp does. The ports are handed out in turn from a random start.
	 */
	public static synchronized int freePort() throws Exception
	{
		InetAddress local = InetAddress.getByName("127.0.0.1");
		while (true)
		{
			int port = 62000 + 4 * (slot = (slot + 1) % 750);
			List<DatagramSocket> bound = new ArrayList<>();
			try
			{
				for (int i = 0; i < 4; i++)
					bound.add(new DatagramSocket(port + i, local));
				return port;
			}
			catch (java.net.BindException e)
			{
			}
			finally
			{
				for (DatagramSocket s : bound)
					s.close();
			}
		}
	}

	/** Account keys for alice at the sipp registrar on port. */
	static Map account(int port, String password)
	{
		Map item = new HashMap();
		item.put(ConnectionInfo.USERNAME, "alice");
		item.put(ConnectionInfo.PASSWORD, password);
		item.put(ConnectionInfo.SIP_SERVER, "127.0.0.1:" + port);
		item.put(ConnectionInfo.SIP_TRANSPORT, "UDP");
		item.put(ConnectionInfo.EXPIRES, 60);
		return item;
	}

	/** Runs scenario for one call; remote ("host:port") makes sipp the caller. */
	public Sipp(String scenario, String remote, String... args) throws Exception
	{
		port = freePort();
		log = File.createTempFile("sipp", ".log");
		List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/sip/" + scenario, "-i", "127.0.0.1",
				"-p", String.valueOf(port), "-m", "1", "-nostdin", "-timeout", "40s", "-timeout_error",
				"-trace_err", "-error_file", log.getPath()));
		trace = File.createTempFile("sipp", ".csv");
		cmd.addAll(Arrays.asList("-trace_shortmsg", "-shortmessage_file", trace.getPath()));
		cmd.addAll(Arrays.asList(args));
		if (remote != null)
			cmd.add(remote);
		out = File.createTempFile("sipp", ".out");
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		String local = String.format("0100007F:%04X", port);
		for (int i = 0; i < 200 && process.isAlive() && !listens(local, "udp") && !listens(local, "tcp"); i++)
			Thread.sleep(50);
	}

	/** Whether a socket of the kernel's table (/proc/net/udp or tcp) is bound to local. */
	private static boolean listens(String local, String protocol) throws Exception
	{
		for (String line : Files.readAllLines(new File("/proc/net/" + protocol).toPath()))
			if (line.trim().split("\\s+")[1].equals(local))
				return true;
		return false;
	}

	/** Waits for sipp to end and checks that its call went through the whole scenario. */
	public void assertPassed() throws Exception
	{
		if (!process.waitFor(40, TimeUnit.SECONDS))
			process.destroy();
		String text = new String(Files.readAllBytes(log.toPath())) + new String(Files.readAllBytes(out.toPath()));
		assertEquals("sipp: " + text.substring(0, Math.min(text.length(), 3000)), 0, process.exitValue());
	}

	/** The messages sipp has sent (S) and received (R) so far, a tab-separated line each ending in the first line of the message. */
	public String messages()
	{
		try
		{
			return new String(Files.readAllBytes(trace.toPath()));
		}
		catch (java.io.IOException e)
		{
			throw new java.io.UncheckedIOException(e);
		}
	}

	public void close()
	{
		trace.delete();
		process.destroy();
		log.delete();
		out.delete();
	}
}
