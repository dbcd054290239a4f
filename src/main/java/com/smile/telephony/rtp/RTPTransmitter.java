/*
 * The sending half of an RTP session. Once started with a codec, a thread reads one packet of
 * audio from the media socket every packet time (ptime frames of the codec, or one 20 ms packet
 * for Opus) and sends it with its own SSRC, sequence number and timestamp. Nothing is sent while
 * the socket has no audio ready; the timestamp goes on, and the next packet after such a gap
 * carries the marker bit. DTMF digits go out as RFC 4733 telephone events, during which audio
 * waits.
 */
package com.smile.telephony.rtp;

import com.smile.telephony.AudioCodec;
import com.smile.telephony.codec.Opus;

import java.security.SecureRandom;
import java.util.HashMap;

import smile.util.ResourceStore;

public class RTPTransmitter implements Runnable {

	private static final SecureRandom random = new SecureRandom();
	/** An event packet is sent every 50 ms while a digit lasts. */
	private static final int EVENT_STEP = 50;

	private final RTP rtp;
	private final int ssrc = random.nextInt();
	private int sequence = random.nextInt(0x10000);
	private long timestamp = random.nextInt() & 0xffffffffL;
	private volatile AudioCodec codec;
	private volatile int payloadType = -1;
	private volatile boolean transmit;
	private volatile boolean closed;
	private volatile boolean event;
	private int packetTime;
	private int packetBytes;
	private Thread thread;

	public RTPTransmitter(RTP rtp) {
		this.rtp = rtp;
	}

	/**
	 * Starts sending in the codec, ptime frames a packet (0 takes 20 ms). params are the SDP
	 * parameters of the codec.
	 */
	public synchronized void start(AudioCodec codec, int ptime, HashMap params) {
		if (params != null)
			codec.setParameters(params);
		this.codec = codec;
		payloadType = codec.getPayloadType();
		int frames = ptime > 0 ? ptime : Math.max(1, 20 / Math.max(1, codec.getFrameTime()));
		packetTime = codec instanceof Opus ? 20 : frames * codec.getFrameTime();
		packetBytes = codec instanceof Opus ? 1500 : frames * codec.getFrameSize();
		transmit = true;
		closed = false;
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, "RTPTransmitter-" + rtp.getSocketLocalPort());
			thread.start();
		}
	}

	public void stop() {
		transmit = false;
	}

	public void close() {
		transmit = false;
		closed = true;
	}

	public boolean isTransmit() {
		return transmit;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void run() {
		long t = System.currentTimeMillis();
		boolean gap = true;
		byte[] buf = new byte[RTPPacket.HEADER_SIZE + 1500 + RTPPacket.TRAILER];
		while (!closed) {
			AudioCodec c = codec;
			int step = packetTime;
			if (transmit && !event && c != null) {
				int n = rtp.readBuffer(buf, RTPPacket.HEADER_SIZE, packetBytes);
				if (n > 0) {
					synchronized (this) {
						RTPPacket p = new RTPPacket(buf, RTPPacket.HEADER_SIZE + n);
						p.setVersion(2);
						p.setPayloadType(payloadType);
						p.setMarker(gap);
						p.setSequenceNumber(sequence);
						p.setTimestamp(timestamp);
						p.setSyncSource(ssrc);
						sequence = (sequence + 1) & 0xffff;
						try {
							rtp.sendRTPPacket(p.getBuffer(), p.getSize());
						} catch (Exception e) {
							ResourceStore.error("RTPTransmitter", e);
						}
					}
					gap = false;
				} else
					gap = true;
			} else
				gap = true;
			synchronized (this) {
				if (c != null)
					timestamp = (timestamp + (long) step * c.getKhz() / 1000) & 0xffffffffL;
			}
			t += Math.max(step, 10);
			long delay = t - System.currentTimeMillis();
			if (delay > 0)
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
			else if (delay < -1000)
				t = System.currentTimeMillis();
		}
	}

	/**
	 * Sends one digit as a telephone event lasting duration ms at the volume (0 to 63, in -dBm0),
	 * then keeps quiet for interval ms. Characters outside RTP.RFC2833CHARSET are left out.
	 */
	public void sendDigit(char digit, int duration, int amplitude, int interval) {
		int code = -1;
		for (int i = 0; i < RTP.RFC2833CHARSET.length; i++)
			if (RTP.RFC2833CHARSET[i] == digit)
				code = i;
		if (code == -1)
			return;
		if (duration <= 0)
			duration = 100;
		event = true;
		try {
			long start;
			synchronized (this) {
				start = timestamp;
			}
			int clock = 8;
			for (int ms = EVENT_STEP;; ms += EVENT_STEP) {
				boolean end = ms >= duration;
				int units = Math.min(ms, duration) * clock;
				for (int k = 0; k < (end ? 3 : 1); k++)
					sendEvent(code, end, amplitude, units, start, ms == EVENT_STEP && k == 0);
				if (end)
					break;
				sleep(EVENT_STEP);
			}
			synchronized (this) {
				timestamp = (start + (long) duration * clock) & 0xffffffffL;
			}
		} finally {
			event = false;
		}
		if (interval > 0)
			sleep(interval);
	}

	private synchronized void sendEvent(int code, boolean end, int volume, int duration, long start, boolean marker) {
		RTPPacket p = new RTPPacket(RTPPacket.HEADER_SIZE + 4);
		p.setVersion(2);
		p.setPayloadType(RTP.RFC2833);
		p.setMarker(marker);
		p.setSequenceNumber(sequence);
		p.setTimestamp(start);
		p.setSyncSource(ssrc);
		sequence = (sequence + 1) & 0xffff;
		byte[] b = p.getBuffer();
		b[12] = (byte) code;
		b[13] = (byte) ((end ? 0x80 : 0) | (volume & 0x3f));
		b[14] = (byte) (duration >> 8);
		b[15] = (byte) duration;
		try {
			rtp.sendRTPPacket(b, p.getSize());
		} catch (Exception e) {
			ResourceStore.error("RTPTransmitter event", e);
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
