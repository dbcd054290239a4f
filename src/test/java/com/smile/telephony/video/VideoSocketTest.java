/*
 * Runs two SipVideoPort legs of one endpoint on loopback. Each leg transmits the frames put into
 * one FrameBuffer and delivers the frames it receives into another. A Relay thread sits between
 * the legs and forwards their RTP and RTCP. It keeps every RTP packet from a, drops chosen
 * sequence numbers once or always, and notes the payload-specific feedback going from b to a.
 * Frames come from a real H.264 encoder fed a random image. The tests compare the NAL units that
 * arrive, inspect how a key frame is packetised, and check retransmission and key-frame requests
 * after loss.
 */
package com.smile.telephony.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.codec.video.H264;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** H.264 over RTP between two video legs on 127.0.0.1, through a relay that watches and drops packets. */
public class VideoSocketTest
{
	static final int W = 176, H = 144;
	final InetAddress loopback = InetAddress.getLoopbackAddress();
	SipVideoPort a, b;
	/**
	 * Per legs(), sent feeds a's transmitter and received collects what b gets; sentB and
	 * receivedA carry the other direction.
	 */
	FrameBuffer sent = new FrameBuffer(), received = new FrameBuffer();
	FrameBuffer sentB = new FrameBuffer(), receivedA = new FrameBuffer();
	Relay relay;

	/**
	 * Passes RTP and (on the port above) RTCP between a and b; of a's RTP packets it keeps a copy
	 * each and drops the sequence numbers asked once.
	 */
	class Relay extends Thread
	{
		DatagramSocket socket, rtcp;
		final List<byte[]> seen = new ArrayList<>();
		/**
		 * A match in dropOnce removes the entry, so that sequence number is lost a single time. A
		 * match in dropAlways also drops every resend of that number.
		 */
		final Set<Integer> dropOnce = new HashSet<>(), dropAlways = new HashSet<>();
		/** Payload-specific feedback (RTCP type 206) on its way from b to a, by format. */
		final List<Integer> feedback = new ArrayList<>();
		final int to, from;

		Relay(int from, int to) throws Exception
		{
			this.from = from;
			this.to = to;
			// The RTCP socket must be on the RTP port plus one, because forwarding addresses RTCP
			// as port + 1. If that port is taken, the RTP socket is closed and a new ephemeral
			// port is tried.
			while (rtcp == null)
			{
				socket = new DatagramSocket(0, loopback);
				try
				{
					rtcp = new DatagramSocket(socket.getLocalPort() + 1, loopback);
				}
				catch (Exception e)
				{
					socket.close();
				}
			}
			start();
			new Thread(() -> {
				try
				{
					while (true)
					{
						DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
						rtcp.receive(p);
						// Walks a compound RTCP packet. The length field in bytes 2–3 counts
						// 32-bit words minus one, so each step is 4 × (length + 1) bytes. Byte 1
						// is the packet type. The low five bits of byte 0 are recorded as the
						// feedback format, and only for packets coming from b's RTCP port.
						for (int i = 0; i + 4 <= p.getLength(); i += 4 * (((p.getData()[i + 2] & 0xff) << 8 | (p.getData()[i + 3] & 0xff)) + 1))
							if ((p.getData()[i + 1] & 0xff) == 206 && p.getPort() == to + 1)
								synchronized (seen)
								{
									// feedback shares the seen lock, which the tests also take
									// when reading it.
									feedback.add(p.getData()[i] & 0x1f);
								}
						// RTCP from a's port goes to b's, and anything else goes to a's.
						p.setPort(p.getPort() == from + 1 ? to + 1 : from + 1);
						rtcp.send(p);
					}
				}
				catch (Exception e)
				{
				}
			}).start();
		}

		public void run()
		{
			try
			{
				while (true)
				{
					DatagramPacket p = new DatagramPacket(new byte[9000], 9000);
					socket.receive(p);
					byte[] data = Arrays.copyOf(p.getData(), p.getLength());
					// The RTP sequence number is big-endian in bytes 2 and 3.
					int seq = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
					// Anything not from a is treated as b's traffic and goes to a without being
					// recorded or dropped.
					if (p.getPort() != from)
					{
						socket.send(new DatagramPacket(data, data.length, loopback, from));
						continue;
					}
					synchronized (seen)
					{
						seen.add(data);
						// A dropped packet is still added to seen, so seen also counts the losses.
						if (dropOnce.remove(seq) || dropAlways.contains(seq))
							continue;
					}
					socket.send(new DatagramPacket(data, data.length, loopback, to));
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	@Before
	public void legs() throws Exception
	{
		SipVideoEndpoint endpoint = new SipVideoEndpoint("UDP");
		endpoint.setAddress("127.0.0.1");
		a = (SipVideoPort) endpoint.createPort("a");
		b = (SipVideoPort) endpoint.createPort("b");
		VideoCapability cap = null;
		for (Object c : VideoCapability.getDefaultCapabilities())
			if (((VideoCapability) c).getCodecType() == VideoCapability.TYPE_H264)
				cap = (VideoCapability) c;
		// a two-way call: each leg sends and receives
		b.startReceiver(null, cap, received);
		a.startTransmitter(b, cap, sent);
		a.startReceiver(null, cap, receivedA);
		b.startTransmitter(a, cap, sentB);
		// The relay is built from the legs' real ports, and both legs are then pointed at the
		// relay's RTP port, so every packet passes through it.
		relay = new Relay(a.getVideoSocket().getLocalPort(), b.getVideoSocket().getLocalPort());
		a.getVideoSocket().setRemoteAddress(loopback, relay.socket.getLocalPort(), false);
		b.getVideoSocket().setRemoteAddress(loopback, relay.socket.getLocalPort(), false);
		Thread.sleep(200);
	}

	@After
	public void close()
	{
		a.getVideoSocket().close();
		b.getVideoSocket().close();
		relay.socket.close();
		relay.rtcp.close();
	}

	/** A key frame (SPS, PPS, IDR) of a noisy picture, then a predicted frame, as the encoder makes them. */
	static byte[][] frames(int seed)
	{
		Codec c = new H264();
		c.setDirection(true);
		c.setFrameSize(W, H);
		c.setParam("pixel_format", "RGB24");
		c.setBitRate(2000000);
		c.setFrameRate(15);
		assertTrue(c.open_codec());
		byte[] img = new byte[W * H * 3];
		new Random(seed).nextBytes(img);
		// Encoding the same image twice gives a key frame first and then a predicted frame.
		return new byte[][] { c.process(img), c.process(img) };
	}

	/** The NAL units of an Annex B stream, without start codes. */
	static int nals(byte[] au)
	{
		// Reduces the NAL list to its hash so that two streams compare as one int; equal lists
		// always give equal hashes.
		return nalList(au).hashCode();
	}

	static List<String> nalList(byte[] au)
	{
		List<String> list = new ArrayList<>();
		int start = -1;
		// Splits on three-byte 00 00 01 start codes, and bytes before the first one are ignored.
		// The stream must hold at least one start code, otherwise start stays -1 and copyOfRange
		// throws.
		for (int i = 0; i + 2 < au.length; i++)
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1)
			{
				if (start >= 0)
					list.add(Arrays.toString(strip(Arrays.copyOfRange(au, start, i))));
				start = i + 3;
			}
		list.add(Arrays.toString(strip(Arrays.copyOfRange(au, start, au.length))));
		return list;
	}

	static byte[] strip(byte[] nal)
	{
		int n = nal.length;
		// Trailing zeros are removed, which takes off the extra leading zero of a four-byte start
		// code that follows.
		while (n > 0 && nal[n - 1] == 0)
			n--;
		return Arrays.copyOf(nal, n);
	}

	void send(byte[] frame, long ts, boolean key) throws Exception
	{
		Frame f = new Frame(frame, ts);
		if (key)
			f.setKey();
		sent.put(f);
	}

	Frame receive() throws Exception
	{
		return receive(received);
	}

	static Frame receive(FrameBuffer received) throws Exception
	{
		// Polls up to 300 times, 10 ms apart, about 3 s in all, before failing.
		for (int i = 0; i < 300; i++)
		{
			Frame f = received.get();
			if (f != null)
				return f;
			Thread.sleep(10);
		}
		throw new AssertionError("no frame received");
	}

	@Test
	public void largeNalUnitsAreFragmentedAndJoinedAgain() throws Exception
	{
		byte[][] f = frames(7);
		// RTP video timestamps use a 90 kHz clock, so milliseconds × 90 is masked to 32 bits. A
		// step of 6000 ticks is 1/15 s, one frame at 15 fps.
		long ts = System.currentTimeMillis() * 90 & 0xffffffffL;
		send(f[0], ts, true);
		assertEquals(nals(f[0]), nals(receive().getData()));
		send(f[1], ts + 6000, false);
		assertEquals(nals(f[1]), nals(receive().getData()));

		List<byte[]> key = new ArrayList<>();
		synchronized (relay.seen)
		{
			// Keeps a's packets with a non-zero payload type (low seven bits of byte 1) whose
			// timestamp (bytes 4–7) equals the key frame's. The int cast makes the compare work on
			// the signed value.
			for (byte[] p : relay.seen)
				if ((p[1] & 0x7f) != 0 && ((p[4] & 0xff) << 24 | (p[5] & 0xff) << 16 | (p[6] & 0xff) << 8 | (p[7] & 0xff)) == (int) ts)
					key.add(p);
		}
		// SPS and PPS go whole, the IDR slice in FU-A fragments of at most the MTU
		assertEquals(7, key.get(0)[12] & 0x1f);
		assertEquals(8, key.get(1)[12] & 0x1f);
		assertTrue(key.size() > 4);
		for (int i = 2; i < key.size(); i++)
		{
			byte[] p = key.get(i);
			// Byte 12 is the first byte after the 12-byte RTP header, and 28 there means FU-A.
			// Byte 13 is the FU header: its low bits give the slice type 5, 0x80 marks the start
			// and 0x40 marks the end.
			assertEquals(28, p[12] & 0x1f);
			assertEquals(5, p[13] & 0x1f);
			assertEquals(i == 2, (p[13] & 0x80) != 0);
			assertEquals(i == key.size() - 1, (p[13] & 0x40) != 0);
			// The RTP marker bit is set only on the frame's last packet.
			assertEquals(i == key.size() - 1, (p[1] & 0x80) != 0);
			// Each packet may be at most the MTU of payload plus the 12-byte header.
			assertTrue(p.length <= 12 + a.getVideoSocket().getMTU());
		}
	}

	@Test
	public void framesGoOnWhenTheTimestampWrapsAround() throws Exception
	{
		byte[][] f = frames(7);
		// The first timestamp is 4294964295. Adding 6000 and masking wraps it to 2999, which the
		// receiver must still take as the next frame.
		long ts = 0xffffffffL - 3000;
		send(f[0], ts, true);
		assertEquals(nals(f[0]), nals(receive().getData()));
		send(f[1], (ts + 6000) & 0xffffffffL, false);
		assertEquals(nals(f[1]), nals(receive().getData()));
	}

	@Test
	public void aLostFragmentIsAskedForAgain() throws Exception
	{
		byte[][] f = frames(7);
		long ts = System.currentTimeMillis() * 90 & 0xffffffffL;
		send(f[0], ts, true);
		assertEquals(nals(f[0]), nals(receive().getData()));
		Frame back = new Frame(f[0], ts);
		back.setKey();
		sentB.put(back);
		assertEquals(nals(f[0]), nals(receive(receivedA).getData()));
		int before;
		synchronized (relay.seen)
		{
			before = relay.seen.size();
			// a's next frame continues from the last sequence number seen, so +3 is that frame's
			// third packet; & 0xffff wraps at 65536.
			byte[] last = relay.seen.get(before - 1);
			// the third packet of the next frame is lost on the way once
			relay.dropOnce.add((((last[2] & 0xff) << 8 | (last[3] & 0xff)) + 3) & 0xffff);
		}
		// frames go on coming; the gap is asked for again once the next frame arrives
		byte[][] g = frames(8);
		send(g[0], ts + 6000, true);
		Thread.sleep(100);
		send(g[1], ts + 12000, false);
		assertEquals(nals(g[0]), nals(receive().getData()));
		assertEquals(nals(g[1]), nals(receive().getData()));
		// An empty set shows the packet reached the relay and was dropped.
		assertTrue(relay.dropOnce.isEmpty());
		synchronized (relay.seen)
		{
			Set<Integer> seqs = new HashSet<>();
			int copies = 0;
			// Among the packets since the drop, exactly one sequence number must appear twice: the
			// lost packet sent again.
			for (byte[] p : relay.seen.subList(before, relay.seen.size()))
				if (!seqs.add(((p[2] & 0xff) << 8) | (p[3] & 0xff)))
					copies++;
			assertEquals(1, copies);
		}
	}

	@Test
	public void aFrameThatStaysIncompleteIsDroppedAndAKeyFrameAskedFor() throws Exception
	{
		byte[][] f = frames(7), g = frames(8);
		long ts = System.currentTimeMillis() * 90 & 0xffffffffL;
		send(f[0], ts, true);
		assertEquals(nals(f[0]), nals(receive().getData()));
		Frame back = new Frame(f[0], ts);
		back.setKey();
		sentB.put(back);
		receive(receivedA);
		Thread.sleep(1100);
		synchronized (relay.seen)
		{
			byte[] last = relay.seen.get(relay.seen.size() - 1);
			// dropAlways also drops every resend, so the frame can never be completed.
			relay.dropAlways.add((((last[2] & 0xff) << 8 | (last[3] & 0xff)) + 3) & 0xffff);
		}
		// the fragment never comes; frames go on for more than the receive buffer holds
		send(g[0], ts + 6000, true);
		// Sends 58 predicted frames, 6000 ticks and about 66 ms apart.
		for (int i = 2; i < 60; i++)
		{
			Thread.sleep(66);
			send(g[1], ts + 6000 * i, false);
		}
		Set<Integer> shown = new HashSet<>();
		// Drains every frame b has delivered so far, without waiting for more.
		for (Frame fr; (fr = received.get()) != null; )
			shown.add(nals(fr.getData()));
		assertFalse(shown.contains(nals(g[0])));
		// the frames after it go on
		assertTrue(shown.contains(nals(g[1])));
		synchronized (relay.seen)
		{
			// Format 1 of type 206 is a picture loss indication.
			assertTrue(relay.feedback.toString(), relay.feedback.contains(1));   // PLI
		}
	}
}
