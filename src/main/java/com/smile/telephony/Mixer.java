/*
 * A conference bridge in software (resource type 32). A socket routed to it in mode 3 becomes a
 * member: the socket's audio comes in through startPlayback and the mixer writes the socket's mix
 * out through startRecord, both as 16-bit linear PCM at 8 kHz (the sockets convert their codecs).
 * A thread takes one 20 ms frame from every member each tick. Every member hears the sum of the
 * other members it has not muted, plus the prompts being played; a recording started with
 * startRecord(port, stream) gets the sum of everything. The thread ends when the mixer has no
 * streams left and starts again with the next one. The CTI members take the port driver (a
 * CTIPort) that asks.
 */
package com.smile.telephony;

import com.smile.enterprise.cti.portDriver;
import com.smile.sound.WavAudioFormat;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import com.smile.sound.wavFormatHeader;
import com.smile.sound.WaveParser;

import smile.util.ResourceStore;

public class Mixer extends PipeSocket implements Resource, Runnable {

	static final int TICK = 20;
	static final int FRAME = 320;

	private final Object lock = new Object();
	/** Member sockets in the order they joined. */
	private final Vector members = new Vector();
	private final Hashtable inputs = new Hashtable();
	private final Hashtable outputs = new Hashtable();
	/** Listener socket to the talker sockets it does not hear. */
	private final Hashtable mutes = new Hashtable();
	/** Prompts (PCM streams) keyed by who plays them. */
	private final Hashtable prompts = new Hashtable();
	/** Recordings of the whole mix keyed by the port that asked. */
	private final Hashtable recorders = new Hashtable();
	/** Ports that hold this conference. */
	private final Vector holds = new Vector();
	private Thread thread;
	private int state = STATE_IDLE;

	public String getName() {
		return "Mixer";
	}

	public int getType() {
		return CONF;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	public int getState() {
		return state;
	}

	public String getErrorMessage() {
		return "";
	}

	public synchronized boolean seize() {
		if (state != STATE_IDLE)
			return false;
		state = STATE_BUSY;
		return true;
	}

	public synchronized void release() {
		state = STATE_IDLE;
	}

	/** A mixer seized by an application, rather than one made for two parties. */
	public boolean isManaged() {
		return state == STATE_BUSY;
	}

	public AudioCodec[] getAudioCodecs(int dir) {
		return new AudioCodec[] { AudioCodec.PCM16LINEAR };
	}

	public WavAudioFormat[] getAvailableCodecs(int mode) {
		return new WavAudioFormat[] { WavAudioFormat.PCM_LINEAR16 };
	}

	public int getRecBufferDepth() {
		return 1;
	}

	public int getPlayBufferDepth() {
		return 1;
	}

	public boolean isCallDisconnected() {
		return false;
	}

	/** Streams come through the per-socket overloads below. */
	public boolean startRecord(AudioCodec codec) {
		return true;
	}

	public void stopRecord() {
	}

	public boolean startPlayback(AudioCodec codec) {
		return true;
	}

	public void stopPlayback() {
	}

	/** The mix for the socket is written to out. */
	protected boolean startRecord(Object handle, OutputStream out, AudioCodec c) {
		synchronized (lock) {
			outputs.put(handle, out);
			join(handle);
		}
		return true;
	}

	/** The socket's audio is read from in. */
	protected boolean startPlayback(Object handle, InputStream in, AudioCodec c) {
		synchronized (lock) {
			inputs.put(handle, in);
			join(handle);
		}
		return true;
	}

	private void join(Object handle) {
		if (!members.contains(handle))
			members.addElement(handle);
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, "Mixer-" + hashCode());
			thread.start();
		}
	}

	protected void cancelRecord(Object handle) {
		OutputStream os;
		synchronized (lock) {
			os = (OutputStream) outputs.remove(handle);
			if (os == null)
				os = (OutputStream) recorders.remove(handle);
			leave(handle);
		}
		close(os);
	}

	protected void cancelPlayback(Object handle) {
		InputStream is;
		synchronized (lock) {
			is = (InputStream) inputs.remove(handle);
			leave(handle);
		}
		close(is);
	}

	private void leave(Object handle) {
		if (!inputs.containsKey(handle) && !outputs.containsKey(handle)) {
			members.removeElement(handle);
			mutes.remove(handle);
			for (Enumeration e = mutes.elements(); e.hasMoreElements();)
				((Vector) e.nextElement()).removeElement(handle);
		}
	}

	private static void close(Object stream) {
		try {
			if (stream instanceof InputStream)
				((InputStream) stream).close();
			else if (stream instanceof OutputStream)
				((OutputStream) stream).close();
		} catch (Exception e) {
		}
	}

	/** The input streams keyed by member socket. */
	public Hashtable getInputStreams() {
		return inputs;
	}

	/** The names of the member sockets. */
	public HashSet getRoutedNames() {
		HashSet names = new HashSet();
		synchronized (lock) {
			for (int i = 0; i < members.size(); i++)
				if (members.elementAt(i) instanceof Resource)
					names.add(((Resource) members.elementAt(i)).getName());
		}
		return names;
	}

	/** The first member that carries a call's media, else the first member, else null. */
	public PipeSocket getMainTarget() {
		synchronized (lock) {
			for (int i = 0; i < members.size(); i++)
				if (members.elementAt(i) instanceof MediaSocket)
					return (PipeSocket) members.elementAt(i);
			return members.isEmpty() ? null : (PipeSocket) members.firstElement();
		}
	}

	/** listener no longer hears talker. */
	public void setMute(RouteSocket listener, RouteSocket talker) {
		synchronized (lock) {
			Vector v = (Vector) mutes.get(listener);
			if (v == null)
				mutes.put(listener, v = new Vector());
			if (!v.contains(talker))
				v.addElement(talker);
		}
	}

	/** Every member hears every other again. */
	public void reRoute() {
		synchronized (lock) {
			mutes.clear();
		}
	}

	/** A digit from one member is sent on to every other member. */
	public void transmitDigit(char c, PipeSocket from) {
		Vector list;
		synchronized (lock) {
			list = (Vector) members.clone();
		}
		for (int i = 0; i < list.size(); i++) {
			Object s = list.elementAt(i);
			if (s == from)
				continue;
			if (s instanceof RTPMediaSocket)
				((RTPMediaSocket) s).transmitDigit(c, from instanceof RTPMediaSocket ? (RTPMediaSocket) from : null);
			else if (s instanceof DspResource)
				((DspResource) s).sendDigits(String.valueOf(c));
		}
	}

	/** A media-control request from a member; an audio bridge has no picture to refresh. */
	public String processMediaControl(String info) {
		return null;
	}

	/** The port's recording takes the whole mix as PCM16 from now on. */
	public boolean startRecord(portDriver port, OutputStream os) {
		synchronized (lock) {
			recorders.put(port, os);
			join(port);
			members.removeElement(port);
		}
		return true;
	}

	/**
	 * Plays a prompt into the conference. A WAV format other than PCM16 is converted; false when it
	 * cannot be.
	 */
	public boolean startPlayPrompt(portDriver port, InputStream in, WavAudioFormat format) {
		if (format != null && !format.equals(WavAudioFormat.PCM_LINEAR16)) {
			in = new AudioConverter().getInputStream(in, format, new WavAudioFormat[] { WavAudioFormat.PCM_LINEAR16 });
			if (in == null)
				return false;
		}
		Object old;
		synchronized (lock) {
			old = prompts.put(port, in);
			join(port);
			members.removeElement(port);
		}
		if (old != in)
			close(old);
		return true;
	}

	public void stopPlayPrompt(portDriver port) {
		InputStream is;
		synchronized (lock) {
			is = (InputStream) prompts.remove(port);
		}
		close(is);
	}

	/** A port joined the conference: it no longer holds it. */
	public void conferenceJoined(portDriver port) {
		holds.removeElement(port);
	}

	/** A port was routed to the conference: everyone hears the conference tone. */
	public void onConnect(portDriver port, int mode) {
		byte[] tone = ToneGenerator.get(ToneGenerator.CONFERENCE);
		if (tone != null)
			synchronized (lock) {
				Object key = "join " + port;
				prompts.put(key, new ByteArrayInputStream(tone));
				join(key);
				members.removeElement(key);
			}
	}

	/**
	 * A port puts the conference on hold. Returns 2 when nobody else is in it, so there is nothing
	 * to hold; otherwise 1, the port is kept among the holds and the others hear holdFile (a WAV
	 * file) over and over while it can be read.
	 */
	public int onHold(portDriver port, String holdFile) {
		HashSet names = getRoutedNames();
		names.remove(port.getPortName());
		Object lld = port.getLowLevelDriver();
		if (lld instanceof Resource)
			names.remove(((Resource) lld).getName());
		if (names.isEmpty())
			return 2;
		if (!holds.contains(port))
			holds.addElement(port);
		if (holdFile != null) {
			FileInputStream fin = null;
			try {
				wavFormatHeader header = new wavFormatHeader();
				fin = new FileInputStream(holdFile);
				InputStream in = new WaveParser().parseWavHeader(fin, header);
				if (!startPlayPrompt(port, new CyclePlaybackStream(in), header.getAudioFormat()))
					close(fin);
			} catch (Exception e) {
				close(fin);
				ResourceStore.toLog("Mixer hold file " + holdFile + ": " + e);
			}
		}
		return 1;
	}

	/** The port takes the conference back. */
	public void onResume(portDriver port) {
		holds.removeElement(port);
		stopPlayPrompt(port);
	}

	/** The hold of one port passes to another. */
	public void replaceHold(portDriver from, portDriver to) {
		int i = holds.indexOf(from);
		if (i == -1)
			holds.addElement(to);
		else if (holds.contains(to))
			holds.removeElementAt(i);
		else
			holds.setElementAt(to, i);
	}

	public Vector getHolds() {
		return holds;
	}

	public void run() {
		long t = System.currentTimeMillis();
		byte[] buf = new byte[FRAME];
		while (true) {
			Vector ins = new Vector(), outs = new Vector(), ps = new Vector(), recs = new Vector();
			Hashtable mute;
			synchronized (lock) {
				if (inputs.isEmpty() && outputs.isEmpty() && prompts.isEmpty() && recorders.isEmpty()) {
					thread = null;
					return;
				}
				for (Enumeration e = inputs.keys(); e.hasMoreElements();)
					ins.addElement(e.nextElement());
				for (Enumeration e = outputs.keys(); e.hasMoreElements();)
					outs.addElement(e.nextElement());
				for (Enumeration e = prompts.keys(); e.hasMoreElements();)
					ps.addElement(e.nextElement());
				recs.addAll(recorders.values());
				mute = new Hashtable();
				for (Enumeration e = mutes.keys(); e.hasMoreElements();) {
					Object k = e.nextElement();
					mute.put(k, ((Vector) mutes.get(k)).clone());
				}
			}
			int[] total = new int[FRAME / 2];
			Hashtable frames = new Hashtable();
			for (int i = 0; i < ins.size(); i++) {
				InputStream in = (InputStream) inputs.get(ins.elementAt(i));
				int[] f = in == null ? null : readFrame(in, buf, false);
				if (f != null) {
					frames.put(ins.elementAt(i), f);
					add(total, f, 1);
				}
			}
			for (int i = 0; i < ps.size(); i++) {
				InputStream in = (InputStream) prompts.get(ps.elementAt(i));
				int[] f = in == null ? null : readFrame(in, buf, true);
				if (f == null)
					synchronized (lock) {
						if (prompts.get(ps.elementAt(i)) == in)
							prompts.remove(ps.elementAt(i));
					}
				else
					add(total, f, 1);
			}
			for (int i = 0; i < outs.size(); i++) {
				Object m = outs.elementAt(i);
				OutputStream os = (OutputStream) outputs.get(m);
				if (os == null)
					continue;
				int[] mix = total.clone();
				int[] own = (int[]) frames.get(m);
				if (own != null)
					add(mix, own, -1);
				Vector muted = (Vector) mute.get(m);
				for (int k = 0; muted != null && k < muted.size(); k++) {
					int[] f = (int[]) frames.get(muted.elementAt(k));
					if (f != null)
						add(mix, f, -1);
				}
				write(os, mix);
			}
			for (int i = 0; i < recs.size(); i++)
				write((OutputStream) recs.elementAt(i), total);
			t += TICK;
			long delay = t - System.currentTimeMillis();
			if (delay > 0)
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
		}
	}

	/**
	 * One frame of samples, or null when none is ready. A prompt is read until the frame is full
	 * or its stream has nothing more; the short end of a prompt is padded with silence.
	 */
	private static int[] readFrame(InputStream in, byte[] buf, boolean prompt) {
		int n = 0;
		try {
			do {
				int k = in.read(buf, n, FRAME - n);
				if (k <= 0)
					break;
				n += k;
			} while (n < FRAME && prompt);
		} catch (Exception e) {
			return null;
		}
		if (n == 0 || (!prompt && n < FRAME))
			return null;
		int[] f = new int[FRAME / 2];
		for (int i = 0; i < n / 2; i++)
			f[i] = (buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8);
		return f;
	}

	private static void add(int[] to, int[] f, int sign) {
		for (int i = 0; i < to.length; i++)
			to[i] += sign * f[i];
	}

	private static void write(OutputStream os, int[] mix) {
		byte[] b = new byte[mix.length * 2];
		for (int i = 0; i < mix.length; i++) {
			int v = Math.max(-32768, Math.min(32767, mix[i]));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		try {
			os.write(b, 0, b.length);
		} catch (Exception e) {
		}
	}
}
