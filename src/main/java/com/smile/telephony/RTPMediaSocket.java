/*
 * A media socket whose media runs over an RTP session (rtp/RTP) opened on its endpoint: the port
 * signalling the call (SipPort) gives it the remote address, the negotiated codecs and the SRTP
 * crypto lines, and starts and stops the two directions. Audio received is written to the
 * socket's output stream; audio to send is read from its input stream. Received digits (RFC 4733,
 * in-band or from the signalling) queue for retriveSignal, end a play or a recording whose mask
 * holds them, and pass on to the routed socket. play and record run a stream over the session
 * until its end, a mask digit, silence or a time limit (see RTPMediaSocketPlayer and
 * RTPMediaSocketRecorder), and give VoiceResource's termination codes.
 */
package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.audio.SignalProcessor;
import com.smile.telephony.rtp.RTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

public abstract class RTPMediaSocket extends MediaSocket implements VoiceResource {

	protected RTP rtp;
	/** How digits are sent: 1 by the signalling (SIP INFO), 2 as RFC 4733 events, 3 in-band. */
	protected int dtmfInfo = 2;
	private final Vector digitBuffer = new Vector();
	private volatile RTPMediaSocketPlayer player;
	private volatile RTPMediaSocketRecorder recorder;
	private boolean terminated;
	private AudioCodec receiveCodec;
	private AudioCodec transmitCodec;
	private int transmitPtime;
	private HashMap transmitParams;
	private String appliedCrypto;
	private final SignalProcessor vad = new SignalProcessor(80, 8000, 8000);

	{
		vad.setVAD(1);
	}

	/** The local RTP port, opening the session on the endpoint first; 0 when none could open. */
	public int getLocalDataPort() {
		RTP r = openSession();
		return r == null ? 0 : r.getLocalPort();
	}

	private synchronized RTP openSession() {
		if (rtp == null && endpoint != null) {
			rtp = endpoint.createRTPSession(this);
			if (rtp != null && endpoint.isStunUsable())
				rtp.setStunAddress(endpoint.getStunAddress(), endpoint.getStunPort());
		}
		return rtp;
	}

	/**
	 * The peer's media address from its SDP; origin is the SDP origin address, for the log. In
	 * signalling-only mode the address is only passed on.
	 */
	protected void setMediaAddress(String host, int port, String origin) {
		setMediaAddress(host + ":" + port, 3);
		if (signallingOnly)
			return;
		RTP r = openSession();
		if (r == null)
			return;
		try {
			r.setRemoteAddress(InetAddress.getByName(host), port);
		} catch (IOException e) {
			ResourceStore.error(getName() + " media address " + host + " origin " + origin, e);
		}
	}

	/** Our crypto line keys what we send, the peer's what we receive. */
	private void applyCrypto(RTP r) {
		try {
			if (tsmCryptoParameters != null && rcvCryptoParameters != null) {
				String key = tsmCryptoParameters + "\n" + rcvCryptoParameters;
				if (!key.equals(appliedCrypto)) {
					r.setCryptoParameters(tsmCryptoParameters, rcvCryptoParameters);
					appliedCrypto = key;
				}
			} else if (cryptokey != null && appliedCrypto == null) {
				r.setCryptoKey(cryptokey);
				appliedCrypto = "key";
			}
		} catch (Exception e) {
			ResourceStore.error(getName() + " SRTP", e);
		}
	}

	protected void startTransmit(AudioCodec codec, int ptime, HashMap params) {
		RTP r = openSession();
		if (r == null)
			return;
		applyCrypto(r);
		transmitCodec = codec;
		transmitPtime = ptime;
		transmitParams = params;
		r.startTransmitter(codec, ptime, params);
	}

	protected void stopTransmit() {
		if (rtp != null)
			rtp.stopTransmitter();
	}

	/** In-band DTMF is looked for only when digits come neither as events nor by signalling. */
	protected void startReceive(AudioCodec codec) {
		RTP r = openSession();
		if (r == null)
			return;
		applyCrypto(r);
		receiveCodec = codec;
		r.startReceiver(codec, symnat, dtmfInfo == 3);
	}

	protected void stopReceive() {
		receiveCodec = null;
		if (rtp != null)
			rtp.stopReceiver();
	}

	public int getSocketTimeout() {
		return endpoint == null ? 0 : endpoint.getSocketTimeout();
	}

	/** With no input stream there is simply nothing to send. */
	public int readBuffer(byte[] buf, int offs, int len) {
		return in == null ? -1 : super.readBuffer(buf, offs, len);
	}

	/** A packet that is not RTP: T.38 (UDPTL) for a fax session, otherwise ignored. */
	public void onReceiveData(byte[] buf, int len) {
		AudioCodec c = receiveCodec;
		if (c != null && c.isFax())
			try {
				writeBuffer(buf, 0, len);
			} catch (Exception e) {
				toLog("write " + e);
			}
	}

	/**
	 * An RTP packet; media is true for a payload of the received codec. lost is the timestamp
	 * span of packets lost before it, for which an empty payload is written first (a decoder
	 * conceals it).
	 */
	public void onReceiveData(byte[] buf, int size, int pt, int offset, boolean media, int lost) {
		if (!media || size <= offset)
			return;
		RTPMediaSocketRecorder rec = recorder;
		if (rec != null && isVoice(buf, offset, size - offset))
			rec.setSilenceOff();
		try {
			if (lost > 0)
				writeBuffer(buf, offset, 0);
			writeBuffer(buf, offset, size - offset);
		} catch (Exception e) {
			toLog("write " + e);
		}
	}

	/** Voice activity of a payload; codecs not decoded here count as voice. */
	private boolean isVoice(byte[] buf, int off, int len) {
		AudioCodec c = receiveCodec;
		int id = c == null ? 0 : c.getId();
		byte[] pcm;
		if (id == 9 || id == 5) {
			pcm = new byte[len * 2];
			for (int i = 0; i < len; i++) {
				int s = id == 9 ? AudioConverter.ulaw2linear(buf[off + i]) : AudioConverter.alaw2linear(buf[off + i]);
				pcm[2 * i] = (byte) s;
				pcm[2 * i + 1] = (byte) (s >> 8);
			}
		} else if (id == 100 || id == 101) {
			pcm = new byte[len];
			System.arraycopy(buf, off, pcm, 0, len);
		} else
			return true;
		synchronized (vad) {
			return vad.process(pcm) != 0;
		}
	}

	/** The early-media wait for the first packet has run out; the session keeps waiting. */
	public void onReadTimeout() {
		toLog("no media received yet");
	}

	/** A digit or signal from the peer. */
	public void digitReceived(char c) {
		toLog("digitReceived " + c);
		synchronized (digitBuffer) {
			digitBuffer.addElement(new Character(c));
			digitBuffer.notifyAll();
		}
		RTPMediaSocketPlayer p = player;
		if (p != null)
			p.isMaskValid(c);
		RTPMediaSocketRecorder r = recorder;
		if (r != null)
			r.isMaskValid(c);
		transmitDigit(c);
	}

	/** A digit that the routed socket received is sent out on this one. */
	public void transmitDigit(char c, RTPMediaSocket from) {
		sendDigits(String.valueOf(c));
	}

	/** Sends digits as RFC 4733 events, or in-band tones when dtmfInfo is 3. */
	public void sendDigits(String digits) {
		if (dtmfInfo == 3) {
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			for (int i = 0; i < digits.length(); i++) {
				byte[] tone = ToneGenerator.get(String.valueOf(digits.charAt(i)));
				if (tone != null)
					pcm.write(tone, 0, tone.length);
			}
			playPcm(pcm.toByteArray());
			return;
		}
		RTP r = openSession();
		if (r != null)
			r.sendDigits(digits, 10, 100, 50);
	}

	/** Sends a tone of one or two frequencies for duration ms in the transmit codec. */
	public void sendSignal(int frequency1, int frequency2, int duration) {
		String name = "signal " + frequency1 + "+" + frequency2 + "/" + duration;
		HashMap def = new HashMap();
		def.put("tone", name);
		def.put("def", Arrays.asList(new Integer[] { frequency1, frequency2, duration }));
		ToneGenerator.setTones(Collections.singletonList(def));
		playPcm(ToneGenerator.get(name));
	}

	private int playPcm(byte[] pcm) {
		AudioCodec c = transmitCodec;
		if (c == null || pcm == null)
			return TERM_ERROR;
		InputStream in = new AudioConverter().getInputStream(new ByteArrayInputStream(pcm), AudioCodec.PCM16LINEAR,
				new AudioCodec[] { c });
		return in == null ? TERM_FORMAT : play(in, null, 0, c, transmitPtime);
	}

	/**
	 * Waits up to timeout seconds for a digit. 0x1a is the timeout, 0x1c a terminate, 0x1d a
	 * disconnected call.
	 */
	public char retriveSignal(int timeout) {
		long end = System.currentTimeMillis() + timeout * 1000L;
		synchronized (digitBuffer) {
			terminated = false;
			while (digitBuffer.isEmpty()) {
				if (isCallDisconnected())
					return '\u001d';
				if (terminated)
					return '\u001c';
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return '\u001a';
				try {
					digitBuffer.wait(Math.min(left, 500));
				} catch (InterruptedException e) {
					return '\u001c';
				}
			}
			return ((Character) digitBuffer.remove(0)).charValue();
		}
	}

	protected void clearDigitBuffer() {
		synchronized (digitBuffer) {
			digitBuffer.removeAllElements();
		}
	}

	/** Replaces the queued digits. */
	public void setDigitBuffer(String s) {
		synchronized (digitBuffer) {
			digitBuffer.removeAllElements();
			for (int i = 0; i < s.length(); i++)
				digitBuffer.addElement(new Character(s.charAt(i)));
			digitBuffer.notifyAll();
		}
	}

	/** Ends a running play or recording with the code and wakes retriveSignal. */
	public void terminate(int code) {
		RTPMediaSocketPlayer p = player;
		if (p != null)
			p.terminate(code);
		RTPMediaSocketRecorder r = recorder;
		if (r != null)
			r.terminate(code);
		synchronized (digitBuffer) {
			terminated = true;
			digitBuffer.notifyAll();
		}
	}

	/**
	 * Waits up to maxtime seconds for the call to be answered: "VOICE" when it is, "DISCONNECT"
	 * when it ends, "STOPPED" otherwise.
	 */
	public String progressCallAnalyse(int maxtime) {
		long end = System.currentTimeMillis() + maxtime * 1000L;
		synchronized (digitBuffer) {
			terminated = false;
			while (true) {
				if (isCallDisconnected())
					return Port.CS_DISCONNECT;
				if (getState() == Port.STATE_CALL_CONNECTED)
					return Port.CS_VOICE;
				long left = end - System.currentTimeMillis();
				if (terminated || left <= 0)
					return Port.CS_STOP;
				try {
					digitBuffer.wait(Math.min(left, 200));
				} catch (InterruptedException e) {
					return Port.CS_STOP;
				}
			}
		}
	}

	/** A mask digit already queued ends the operation before it starts. */
	private boolean maskWaiting(char[] mask) {
		synchronized (digitBuffer) {
			for (int i = 0; mask != null && i < digitBuffer.size(); i++)
				for (int k = 0; k < mask.length; k++)
					if (((Character) digitBuffer.elementAt(i)).charValue() == mask[k])
						return true;
		}
		return false;
	}

	/**
	 * Sends the stream, which is in codec, depth frames a packet, until it ends (TERM_EOD), a mask
	 * digit (TERM_SIGMASK), a terminate, or timeout seconds (TERM_MAXTIME). The socket's own input
	 * and transmission come back afterwards.
	 */
	public int play(InputStream stream, char[] mask, int timeout, AudioCodec codec, int depth) {
		RTP r = openSession();
		if (r == null)
			return TERM_ERROR;
		if (maskWaiting(mask))
			return TERM_SIGMASK;
		final RTPMediaSocketPlayer p = new RTPMediaSocketPlayer(mask, timeout);
		InputStream saved = in;
		AudioCodec savedCodec = transmitCodec;
		boolean wasTransmitting = r.isTransmit();
		setInputStream(new FilterInputStream(stream) {
			private boolean ended;

			public int read(byte[] b, int off, int len) throws IOException {
				int n = ended ? -1 : super.read(b, off, len);
				if (n < 0 && !ended) {
					ended = true;
					new Thread() {
						public void run() {
							p.terminate(TERM_EOD);
						}
					}.start();
				}
				return n;
			}
		});
		player = p;
		applyCrypto(r);
		r.startTransmitter(codec, depth, null);
		int result = p.getTermination();
		player = null;
		if (p.needClearDigitBuffer())
			clearDigitBuffer();
		setInputStream(saved);
		if (wasTransmitting && savedCodec != null)
			r.startTransmitter(savedCodec, transmitPtime, transmitParams);
		else
			r.stopTransmitter();
		return result;
	}

	/**
	 * Writes the received audio, in codec, to os until a mask digit (TERM_SIGMASK), maxSilence
	 * seconds without voice (TERM_SILENCE), a terminate, or maxTime seconds (TERM_MAXTIME).
	 */
	public int record(OutputStream os, char[] mask, int maxSilence, int maxTime, AudioCodec codec) {
		RTP r = openSession();
		if (r == null)
			return TERM_ERROR;
		if (maskWaiting(mask))
			return TERM_SIGMASK;
		RTPMediaSocketRecorder rec = new RTPMediaSocketRecorder(mask, maxSilence, maxTime);
		OutputStream saved = out;
		AudioCodec savedCodec = receiveCodec;
		setOutputStream(os);
		recorder = rec;
		if (!codec.equals(savedCodec))
			startReceive(codec);
		int result = rec.getTermination();
		recorder = null;
		setOutputStream(saved);
		if (savedCodec == null)
			stopReceive();
		else if (!savedCodec.equals(codec))
			startReceive(savedCodec);
		return result;
	}

	public int play(String wavfile, char[] term, int timeout) {
		try {
			InputStream fin = new FileInputStream(wavfile);
			try {
				wavFormatHeader header = new wavFormatHeader();
				InputStream in = new WaveParser().parseWavHeader(fin, header);
				return play(in, term, timeout, header.getAudioFormat());
			} finally {
				fin.close();
			}
		} catch (IOException e) {
			ResourceStore.error(getName() + " play " + wavfile, e);
			return TERM_ERROR;
		}
	}

	/** Records into a WAV file of the format; repeat and size are passed on as the stream variant's timeout and duration. */
	public int record(String wavfile, char[] term, int repeat, int size, WavAudioFormat format) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int result = record(data, term, repeat, size, format);
		try {
			wavFormatHeader header = new wavFormatHeader(format);
			header.setDataLength(data.size());
			FileOutputStream fout = new FileOutputStream(wavfile);
			try {
				fout.write(header.toByteArray());
				data.writeTo(fout);
			} finally {
				fout.close();
			}
		} catch (IOException e) {
			ResourceStore.error(getName() + " record " + wavfile, e);
			return TERM_ERROR;
		}
		return result;
	}

	/** Closes the RTP session with the rest of the call's state. */
	protected void clear() {
		super.clear();
		RTP r;
		synchronized (this) {
			r = rtp;
			rtp = null;
		}
		if (r != null)
			r.close();
		appliedCrypto = null;
		receiveCodec = transmitCodec = null;
	}

	/** One line with the session's codecs and counters, and each RTCP source. */
	public String getSessionInfo() {
		RTP r = rtp;
		if (r == null)
			return "no RTP session";
		StringBuffer s = new StringBuffer("RTP rx=" + r.getReceiveCodec() + " tx=" + r.getSendCodec() + " sent="
				+ r.getPacketsSent() + " received=" + r.getPacketsReceived() + " lost=" + r.getPacketsLost() + " jitter="
				+ r.getJitter() + " delay=" + r.getDelay());
		Vector info = r.getSessionInfo();
		for (Enumeration e = info.elements(); e.hasMoreElements();)
			s.append(' ').append((Hashtable) e.nextElement());
		return s.toString();
	}

	public String getCodec() {
		RTP r = rtp;
		return r == null ? "" : r.getReceiveCodec();
	}

	public int getJitter() {
		RTP r = rtp;
		return r == null ? 0 : r.getJitter();
	}

	public int getJitterFarEnd() {
		RTP r = rtp;
		return r == null ? 0 : r.getJitterFarEnd();
	}

	public int getDelay() {
		RTP r = rtp;
		return r == null ? 0 : r.getDelay();
	}

	public int getDelayMax() {
		RTP r = rtp;
		return r == null ? 0 : r.getDelayMax();
	}

	public int getJitterMax() {
		RTP r = rtp;
		return r == null ? 0 : r.getJitterMax();
	}

	public int getOctetsSent() {
		RTP r = rtp;
		return r == null ? 0 : r.getOctetsSent();
	}

	public int getPacketsSent() {
		RTP r = rtp;
		return r == null ? 0 : r.getPacketsSent();
	}

	public int getPacketsSentLost() {
		RTP r = rtp;
		return r == null ? 0 : r.getPacketsSentLost();
	}

	public int getOctetsReceived() {
		RTP r = rtp;
		return r == null ? 0 : r.getOctetsReceived();
	}

	public int getPacketsReceived() {
		RTP r = rtp;
		return r == null ? 0 : r.getPacketsReceived();
	}

	public int getPacketsLost() {
		RTP r = rtp;
		return r == null ? 0 : r.getPacketsLost();
	}
}
