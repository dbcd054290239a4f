/*
 * Adapts a phone device to the Port, voice and video interfaces. A call offered through makeCall
 * is signalled to the PhoneDevice and then tracked in the integer state field. setState, setCall,
 * answerCall, forwardCall and dropCall change that field, while progressCall, retriveSignal and
 * isCallDisconnected read it. Commands and digits from the device are queued in digitBuffer and
 * taken one at a time by retriveSignal. Audio runs over the inherited pipe streams handed to the
 * device, with an optional PipeRecorder receiving copies of both directions, and most media and
 * video calls are passed straight to the device.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Mixer;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.PipeSocket;
import com.smile.telephony.Port;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.VoiceResource;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

public class PhoneLine extends PipeSocket implements Port, VoiceResource, VideoResource {
	private PhoneDevice device;
	private int state;
	private String origNumber;
	private RouteSocket rs;
	private boolean spkmode;
	private boolean confmode;
	private boolean released;
	private boolean answered;
	private int cause;
	private boolean faxrx;
	private boolean faxtx;
	private String incomingNumber;
	private String name;
	private PipeRecorder recorder;
	private boolean autoAnswer;
	private byte[] image;
	private String callInfo;
	private String errorMessage = "";
	private Vector digitBuffer;
	private long callTimestamp;

	/**
	 * Wraps a stream so each chunk read is also given to the recorder under the slave side;
	 * recorder failures are only logged, so the read still returns its count.
	 */
	class InputStream extends java.io.InputStream {
		java.io.InputStream input;

		InputStream(java.io.InputStream input) {
			this.input = input;
		}

		public int read() throws IOException {
			return input.read();
		}

		public int read(byte[] buf) throws IOException {
			return read(buf, 0, buf.length);
		}

		public int read(byte[] buf, int offset, int count) throws IOException {
			int size = input.read(buf, offset, count);
			// Only positive counts are recorded, so end of stream (-1) or an empty read passes
			// through untouched.
			if (size > 0 && recorder != null) {
				try {
					recorder.write(slave, buf, offset, size);
				} catch (Exception e) {
					ResourceStore.toLog(e.toString());
				}
			}
			return size;
		}

		public void close() throws IOException {
			input.close();
		}

		public int available() throws IOException {
			return input.available();
		}
	}

	/**
	 * Wraps a stream so each bulk write is forwarded and then copied to the recorder under this
	 * line.
	 */
	class OutputStream extends java.io.OutputStream {
		java.io.OutputStream output;

		OutputStream(java.io.OutputStream output) {
			this.output = output;
		}

		public void write(int b) throws IOException {
		}

		public void write(byte[] buf) throws IOException {
			write(buf, 0, buf.length);
		}

		public void write(byte[] buf, int offset, int count) throws IOException {
			// The wrapped stream is written first, so if it throws, nothing reaches the recorder.
			output.write(buf, offset, count);
			if (recorder != null) {
				try {
					recorder.write(PhoneLine.this, buf, offset, count);
				} catch (Exception e) {
					ResourceStore.toLog(e.toString());
				}
			}
		}

		public void close() throws IOException {
			output.close();
		}
	}
	
	public PhoneLine(PhoneDevice device, String name) {
		this.device = device;
		this.name = name;
		blockingRead = false;
		digitBuffer = new Vector();
		// A new line starts in state 1, the same state dropCall returns it to.
		state = 1;
	}

	public PhoneDevice getDevice() {
		return device;
	}

	public void setConferenceMode(boolean b) {
		confmode = b;
	}

	public void setSpeakerphoneMode() {
		spkmode = true;
	}

	/**
	 * Sets state 4 at once, without waiting; while in state 4, getDisconnectCause reports 16.
	 */
	public boolean answerCall(int timeout) {
		state = 4;
		return true;
	}
	
	protected boolean routeReceiver(RouteSocket r) {
		rs = r;
		return super.routeReceiver(r);
	}

	public void setRouteSocket(RouteSocket r) {
		rs = r;
	}

	public void dropCall(int cause) {
		device.callDropped(this);
		if (recorder != null) {
			recorder.release();
		}
		digitBuffer.clear();
		rs = null;
		image = null;
		state = 1;
	}

	public WavAudioFormat[] getAvailableCodecs(int id) {
		return device.getAvailableCodecs(id);
	}

	public AudioCodec[] getAudioCodecs(int id) {
		return device.getAudioCodecs(id);
	}

	/**
	 * Synchronized so notify is legal. In state 8 it marks the call answered and released and
	 * wakes a waiter on this monitor, in state 4 it leaves the state, and otherwise it moves to
	 * state 3, which waitCall then reports as 1.
	 */
	public synchronized void setCall(String number) {
		ResourceStore.toLog("setCall to " + getName() + " state=" + state);
		callInfo = number;
		switch (state) {
			case 4:
				break;

			case 8:
				answered = true;
				released = true;
				notify();
				break;

			default:
				state = 3;
		}
	}

	public String getIncomingNumber() {
		return incomingNumber;
	}

	/**
	 * Replaces any queued digits with this one command. The escape character then drops the call,
	 * which clears the buffer again, so retriveSignal never receives it.
	 */
	public void setCommand(char c) {
		digitBuffer.clear();
		digitBuffer.add(new Character(c));
		if (c == '&') {
			callInfo = String.valueOf('!');
		}

		if (c == '\u001b') {
			dropCall(0);
		}
	}

	public void setCommand(char c, String info) {
		callInfo = info;
		digitBuffer.clear();
		digitBuffer.add(new Character(c));
	}

	/**
	 * Only requests for 7 or -1 are filtered. From state 8, ringing is cancelled, cause becomes 21
	 * and the request is stored as given, so -1 stays -1. Otherwise -1 becomes 7, a 7 in state 1
	 * is ignored, and a 7 in state 11 stores 1.
	 */
	public void setState(int state) {
		ResourceStore.toLog(this + " setState: " + state + " state=" + this.state);
		if (state == 7 || state == -1) {
			if (this.state == 8) {
				device.cancelRinging(this);
				cause = 21;
			}
			else if (state == -1) {
				state = 7;
			}
			else if (this.state == 1) {
				return;
			}
			else if (this.state == 11) {
				state = 1;
			}
		}
		this.state = state;
	}

	public void setImage(byte[] buf) {
		image = buf;
	}

	public byte[] getImage() {
		return image;
	}

	/**
	 * In conference mode it reports true after queuing a socket name plus '^' on one of the two
	 * lines. If the peer is on a Mixer, this line's socket name goes to the peer; otherwise the
	 * peer's socket name goes to this line. Outside conference mode it joins two SipPorts, taking
	 * a Mixer's main target for this side.
	 */
	public boolean join(PhoneLine p) {
		ResourceStore.toLog(name + " join " + p.getName() + " rs=" + rs + " line.rs=" + p.rs + " confmode=" + confmode);
		if (confmode) {
			if (p.rs instanceof Mixer) {
				p.setDigitBuffer(rs.toString() + "^");
			}
			else {
				setDigitBuffer(p.rs.toString() + "^");
			}
			return true;
		}
		else if (p.rs instanceof SipPort) {
			SipPort p2 = (SipPort) p.rs;
			SipPort p1 = null;
			if (rs instanceof SipPort) {
				p1 = (SipPort) rs;
			}
			else if (rs instanceof Mixer) {
				p1 = (SipPort) ((Mixer) rs).getMainTarget();
			}
			ResourceStore.toLog(name + " join " + p.getName() + " p1=" + p1 + " p2=" + p2);
			return p1 != null && p1.joinCall(p2);
		}
		return false;
	}

	/**
	 * Short-circuits, so channel 2 is not reconnected when channel 1 is not connected or fails.
	 */
	public boolean reinvite() {
		ResourceStore.toLog(name + " reinvite");
		return isConnected(1) && connectSocket(1, playCodec)
		&& isConnected(2) && connectSocket(2, recCodec);
	}

	/**
	 * Starts two recordings, the slave side with recCodec and this line with playCodec, to match
	 * the two stream wrappers. Passing null only stops further copying.
	 */
	public void setRecorder(PipeRecorder recorder) {
		this.recorder = recorder;
		if (recorder != null) {
			recorder.startRecord(slave, recCodec);
			this.recorder.startRecord(this, playCodec);
		}
	}

	/**
	 * Leaves state 7 with cause 23, so isCallDisconnected is true and getDisconnectCause returns
	 * 23.
	 */
	public void forwardCall(String info) {
		ResourceStore.toLog(this + " forwardCall: " + info);
		callInfo = info;
		cause = 23;
		state = 7;
	}

	public Hashtable getCallInfo() {
		Hashtable map = new Hashtable();
		map.put("cti.Timestamp", new Long(callTimestamp));
		if (image != null) {
			map.put("cti.CalledUserIcon", image);
		}
		return map;
	}

	/**
	 * Consumes the number: if callInfo is "123", the first call returns "123" and a second call
	 * returns "".
	 */
	public String getCalledNumber() {
		origNumber = callInfo;
		callInfo = "";
		return origNumber;
	}

	public String getConnectedNumber() {
		return callInfo;
	}

	public boolean isCallDisconnected() {
		return (state == 7 || state == 1);
	}

	/**
	 * State 4 always gives 16; otherwise the stored cause is returned, or 17 when it is zero.
	 */
	public int getDisconnectCause() {
		return state == 4 ? 16 : cause != 0 ? cause : 17;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	/**
	 * Timestamp and number are stored before the state checks, so even a BUSY answer updates them.
	 * In state 7 the device is not told of the call. A line that is not answered at once is left
	 * in state 8 for progressCall to resolve.
	 */
	public String makeCall(String dest, int options, CallInfo call) {
		ResourceStore.toLog("makeCall=" + dest + " autoAnswer=" + autoAnswer + " state=" + state);
		callTimestamp = System.currentTimeMillis();
		incomingNumber = dest;
		released = false;
		if (state == 7) {
			return "BUSY";
		}
		else if (state == 4) {
			device.autoAnswered(this);
			return "VOICE";
		}
		device.callArrived(this);
		if (autoAnswer || spkmode || state == 11) {
			state = 4;
			return "VOICE";
		}
		answered = false;
		state = 8;
		return "ALERTED";
	}

	public String getPortId() {
		return name;
	}

	public String getOriginNumber() {
		return origNumber;
	}

	public Map getProperties() {
		return device.getProperties();
	}

	/**
	 * After release, it returns 256 without reaching the device; makeCall, waitCall and
	 * retriveSignal clear the flag.
	 */
	public int play(java.io.InputStream iss, char[] dest, int loops, WavAudioFormat fmt) {
		ResourceStore.toLog(name + ": play released=" + released);
		if (released) {
			return 256;
		}
		return device.play(iss, this, loops);
	}

	public int play(String wav, char[] dest, int loops) {
		return 0;
	}

	public void playHold(String wav, String driver) {}
	
	public int playTone(String tone) {
		return device.playTone(tone);
	}

	public int record(java.io.OutputStream oss, char[] stopDigits, int timeout, int silence, WavAudioFormat fmt) {
		return 0;
	}

	public int record(String wav, char[] stopDigits, int timeout, int silence, WavAudioFormat fmt) {
		return 0;
	}

	public boolean proceed() {
		return true;
	}

	/**
	 * State is checked again after the device returns, because the unsynchronized setState can
	 * move it to 7 meanwhile. A device result of 256 answers the call, 8 gives STOPPED, and any
	 * other value gives NO ANSWER.
	 */
	public synchronized String progressCall(int timeout) {
		if (state == 7) {
			return "BUSY";
		}
		else if (state == 4) {
			return "VOICE";
		}
		int r;
		r = device.callRinging(this, timeout);
		ResourceStore.toLog(name + " progressCall result=" + r + " state=" + state);
		if (state == 7) {
			return "BUSY";
		}
		if (r == 256) {
			state = 4;
			return "VOICE";
		}
		if (r == 8) {
			return "STOPPED";
		}
		return "NO ANSWER";
	}

	public boolean progress(int timeout) {
		return true;
	}

	public String progressCallAnalyse(int timeout) {
		return "VOICE";
	}

	/**
	 * The flag is set first so that play and retriveSignal see it. Ringing is cancelled only in
	 * state 8, but the device's operation is stopped in every state.
	 */
	public void release() {
		released = true;
		if (state == 8) {
			device.cancelRinging(this);
		}
		device.stopOperation(this);
		ResourceStore.toLog(name + " release");
	}

	/**
	 * Only the first character is examined, so an empty string throws
	 * StringIndexOutOfBoundsException; any other leading character is ignored.
	 */
	public void sendDigits(String s) {
		if (s.charAt(0) == '\u001e') {
			faxrx = true;
		}
		else if (s.charAt(0) == '\u001f') {
			faxtx = true;
		}
	}

	public void transferCall(String s) {
		transmitDigits(s + "!");
	}

	/**
	 * Hold and swap both send '!', and like makeConference, they send nothing in conference mode.
	 */
	public void holdCall() {
		if (!confmode) {
			transmitDigit('!');
		}
	}

	public void hold() {}

	public void swapCall() {
		if (!confmode) {
			transmitDigit('!');
		}
	}

	public void makeConference() {
		if (!confmode) {
			transmitDigit('^');
		}
	}

	public int getStatus() {
		return 1;
	}

	public boolean seize() {
		return false;
	}

	/**
	 * Does not block: it returns 1 and stamps the time only if setCall has already moved the line
	 * to state 3.
	 */
	public int waitCall(int timeout) {
		int result = 0;
		released = false;
		if (state == 3) {
			callTimestamp = System.currentTimeMillis();
			result = 1;
		}
		return result;
	}

	public int acceptCall(int timeout) {
		return 1;
	}

	public void close() {}

	public String getCallingNumber() {
		return "";
	}

	public int getPlayBufferDepth() {
		return 1;
	}

	public int getPortType() {
		return 5;
	}

	public int getType() {
		return 2055;
	}

	public int getRecBufferDepth() {
		return 1;
	}

	public RouteSocket getRouteSocket() {
		return this;
	}

	public boolean open() {
		return true;
	}

	public void resume() {}

	public void sendSignal(int signal, int source, int destination) {}

	public void setDisplayName(String name) {}

	public void setOriginNumber(String number) {
		origNumber = number;
		// a trailing "***" asks for the call to be answered automatically
		autoAnswer = number.endsWith("***");
	}

	public void setProperties(Map map) {}

	public void setRedirectingNumber(String number) {}

	/**
	 * Speakerphone mode plays the inherited input stream on the device speaker; a T.38 UDP codec
	 * starts nothing. The result is true in every case.
	 */
	public boolean startPlayback(AudioCodec codec) {
		if (spkmode) {
			device.startSpeakerphone(in);
		}
		else if (!codec.equals(AudioCodec.T38UDP)) {
			device.startPlayback(in, this);
		}
		return true;
	}

	public boolean startRecord(AudioCodec codec) {
		if (codec.equals(AudioCodec.T38UDP) || spkmode) {
			return true;
		}
		device.startRecord(out, this);
		return true;
	}

	/**
	 * Cancels the slave-side recording, matching the one setRecorder started with recCodec.
	 */
	public void stopPlayback() {
		if (spkmode) {
			device.stopSpeakerphone();
		}
		else {
			device.stopPlayback(this);
			if (recorder != null) {
				recorder.cancelRecord(slave);
			}
		}
	}

	/**
	 * Cancels this line's recording; in speakerphone mode neither the device nor the recorder is
	 * touched.
	 */
	public void stopRecord() {
		if (!spkmode) {
			device.stopRecord(this);
			if (recorder != null) {
				recorder.cancelRecord(this);
			}
		}
	}

	protected void clearDigitBuffer() {
		digitBuffer.removeAllElements();
	}

	/**
	 * Synchronized for notify; retriveSignal polls the buffer instead of waiting, so it sees the
	 * new digits within 100 ms.
	 */
	public synchronized void setDigitBuffer(String s) {
		int i = 0;
		digitBuffer.removeAllElements();
		while (i < s.length()) {
			digitBuffer.addElement(new Character(s.charAt(i)));
			i++;
		}
		notify();
	}

	public char retriveSignal(int timeout) {
		released = false;
		long t = System.currentTimeMillis() + timeout * 1000;
		do {
			if (!digitBuffer.isEmpty()) {
				Character c = (Character) digitBuffer.remove(0);
				return c.charValue();
			}
			if (state == 7) {
				return '\u001d';
			}
			if (released) {
				return '\u001c';
			}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {}
		} while (t > System.currentTimeMillis());
		return '\u001a';
	}

	public Vector getVideoCapabilities() {
		return device.getVideoCapabilities();
	}

	public void setVideoCapabilities(Vector caps) {
		device.setVideoCapabilities(caps);
	}

	/**
	 * The device is given this line in place of the object argument, as in the other video
	 * methods.
	 */
	public void startReceiver(Object object, VideoCapability cap, FrameBuffer buf) {
		device.startReceiver(this, cap, buf);
	}

	public void startTransmitter(Object object, VideoCapability cap, FrameBuffer buf) {
		device.startTransmitter(this, cap, buf);
	}

	public void stopReceiver(Object object) {
		device.stopReceiver(this);
	}

	public void stopTransmitter(Object object) {
		device.stopTransmitter(this);
	}

	public double adjustRate(Object object, int type, int quality, double rate) {
		return device.adjustRate(this, rate);
	}

	public int adjustFormat(Object object, int type, int quality, int width, int height) {
		return device.adjustFormat(this, width, height);
	}

	public void keyFrameRequest(Object object, int type, int refresh) {
		device.keyFrameRequest();
	}

	public void decoderRefreshRequest(Object object, int count, int inteval) {
		device.decoderRefreshRequest();
	}
	
	public int getVideoMode() {
		return device.getVideoMode();
	}

	/**
	 * Returns the line name, which the log messages above print in place of this.
	 */
	public String toString() {
		return name;
	}
}
