package smile.cti.client;

import com.smile.enterprise.cti.portDriver;
import com.smile.telephony.CTIPort;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.cti.phone.Line;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.PhoneLine;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * The connector to the PBX over SIP: the phone (PhoneDevice) and its lines, placed on the SIP
 * ports of the SIP stack, and the PBX's commands carried as JSON in SIP MESSAGEs with the server's
 * SIP user.
 * <p>
 * The phone's lines and the SIP ports are CTI ports of one ResourceManager, made from a telephony
 * repository file; the SIP ports listen on the client's properties "h323.address" and
 * "h323.port" when set, and register the account's login at its PBX (the property "server"), where
 * numbers without a host go. A number dialled on a line is routed to a free SIP port, which calls it; a
 * call arriving on a SIP port is accepted (180 Ringing), rings a free line until it is answered or
 * the caller cancels, and is connected to the line once answered. Each line's state goes to its
 * LineInfo: 1 dialing, 2 alerting, 3 connected, 8 disconnected (a dialled call that failed names
 * its cause as the failed-call screen knows it: UserBusy...), 18 failed (an arriving call that was
 * not answered; the description says why), then 0 idle. The same lines show the calls of the
 * user's other phones that the PBX reports (PbxServiceManager); those carry no call id.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SIPMessageConnector implements DeviceListener {
	/** Seconds a call may ring. */
	public static int TIMEOUT = 60;
	/** Seconds a connected call may last. */
	private static final int DAY = 86400;

	private final ServiceManager manager;
	private final String serverName;
	private final Lines lines = new Lines();
	private PhoneDevice phone;
	/** The CTI ports started, which stop stops: each getPortDrivers makes new ones. */
	private final Vector ports = new Vector();
	private SipEndpoint sip;

	public SIPMessageConnector(ServiceManager manager, String serverName) {
		this.manager = manager;
		this.serverName = serverName;
	}

	/**
	 * The phone's lines, by name.
	 */
	public static class Lines {
		private final Vector lines = new Vector();

		public Vector getLines() {
			return lines;
		}

		public Line getLine(String name) {
			for (Object line : lines) {
				if (((Line) line).getName().equals(name)) {
					return (Line) line;
				}
			}
			return null;
		}
	}

	/**
	 * A line of the phone, or of the PBX's report; its pane is its LineInfo.
	 */
	class CallLine implements Line {
		final CTIPort port;
		final LineInfo info;
		int state;
		String connectedNumber;
		String callId;

		CallLine(CTIPort port) {
			this.port = port;
			info = new LineInfo(port.getPortName());
		}

		public Object getLinePane() {
			return info;
		}

		public int getState() {
			return state;
		}

		public String getName() {
			return info.getName();
		}

		public String getConnectedNumber() {
			return connectedNumber;
		}

		public void setConnectedNumber(String number) {
			connectedNumber = number;
		}

		public String getCallId() {
			return callId;
		}

		public void dropParty(String number) {
			phone.dropCall(getName(), number);
		}

		@Override
		public String toString() {
			return getName() + "[" + state + " " + connectedNumber + "]";
		}
	}

	/**
	 * Starts the phone with that many lines and SIP ports, once; the repository file is written
	 * in dir.
	 */
	public synchronized PhoneDevice start(File dir, int count) throws Exception {
		if (phone != null) {
			return phone;
		}
		dir.mkdirs();
		File repository = new File(dir, "telephony.properties");
		String boards = "a".repeat(count);
		try (FileOutputStream out = new FileOutputStream(repository)) {
			out.write(("smile.cti.phone.PhoneDevice/lines=" + boards + "\ncom.smile.telephony.sip.SipDevice/lines=" + boards + "\n").getBytes("ISO-8859-1"));
		}
		ResourceManager resources = new ResourceManager(repository.getPath());
		for (String device : resources.getDeviceNames()) {
			for (portDriver driver : resources.getPortDrivers(device)) {
				CTIPort port = (CTIPort) driver;
				ports.add(port);
				if (port.getLowLevelDriver() instanceof SipPort) {
					MediaEndpoint endpoint = sip = (SipEndpoint) ((SipPort) port.getLowLevelDriver()).getEndpoint();
					for (String key : new String[] {MediaEndpoint.KEY_ADDRESS, MediaEndpoint.KEY_PORT}) {
						if (manager.client.getProperty(key) != null) {
							endpoint.setProperty(key, manager.client.getProperty(key));
						}
					}
				}
				port.start();
				if (port.getLowLevelDriver() instanceof PhoneLine) {
					phone = ((PhoneLine) port.getLowLevelDriver()).getDevice();
					CallLine line = new CallLine(port);
					lines.getLines().add(line);
					manager.client.getLines().add(line.info);
					port.setPortEventListener(event -> lineEvent(line, event));
				} else {
					port.setPortEventListener(event -> sipEvent(port, event));
				}
			}
		}
		// The app rings (its line listeners hear state 2); the phone only waits for the answer.
		phone.setRingMode(PhoneDevice.RING_NO);
		SipDevice.setDeviceListener(this);
		register();
		return phone;
	}

	/**
	 * Registers the account's login at its PBX (the property "server"), in the background; the
	 * numbers dialled then go there.
	 */
	private void register() {
		String server = (String) manager.client.getProperty("server");
		if (server == null || server.isEmpty()) {
			return;
		}
		Map item = new HashMap();
		item.put(ConnectionInfo.SIP_SERVER, server);
		item.put(ConnectionInfo.USERNAME, manager.client.getProperty("login"));
		char[] password = (char[]) manager.client.getProperty("password");
		item.put(ConnectionInfo.PASSWORD, (password == null) ? null : new String(password));
		SipEndpoint endpoint = sip;
		new Thread(() -> {
			try {
				endpoint.doRegistration(item, true);
			} catch (Exception e) {
				ResourceStore.error("SIP registration at " + server, e);
			}
		}, "register").start();
	}

	public Lines getLines() {
		return lines;
	}

	/**
	 * A line without a call, or null.
	 */
	public synchronized Line getLine() {
		for (Object line : lines.getLines()) {
			if (((CallLine) line).state == 0) {
				return (Line) line;
			}
		}
		return null;
	}

	/**
	 * The line whose call has that party, or null.
	 */
	public Line findLine(String party) {
		for (Object line : lines.getLines()) {
			if (party != null && party.equals(((Line) line).getConnectedNumber())) {
				return (Line) line;
			}
		}
		return null;
	}

	/**
	 * Dials on a free line; the call goes out on a SIP port.
	 */
	public void makeCall(String number, boolean video) {
		Line line = getLine();
		if (line == null) {
			ResourceStore.error("makeCall " + number + ": no free line");
			return;
		}
		((LineInfo) line.getLinePane()).videoEnabled = video;
		((LineInfo) line.getLinePane()).setMyVideoEnabledFlag(video);
		// the line's video mode: the SIP port offers video and connects it in a video call
		phone.setVideoMode(video ? 0 : -1);
		phone.makeCall(number, line.getName());
	}

	/**
	 * Transfers the line's call to the number.
	 */
	public void transferCall(String number, String name) {
		phone.transferCall(name, number);
	}

	/**
	 * Shows the line's new state: its LineInfo, the service manager and the line listeners hear
	 * it; idle clears the call.
	 */
	public void lineStateChanged(int state, String party, String desc, Line line) {
		CallLine callLine = (CallLine) line;
		LineInfo lineInfo = callLine.info;
		synchronized (this) {
			callLine.state = state;
			if (state == 0) {
				callLine.callId = null;
				callLine.connectedNumber = null;
			} else if (party != null && party.length() > 0) {
				callLine.connectedNumber = party;
			}
		}
		lineInfo.setState(state, party);
		if (state != 0) {
			lineInfo.callId = callLine.callId;
			lineInfo.setStateDescription(desc);
		}
		manager.lineStateChanged(state, party, desc, line);
		manager.client.stateChanged(lineInfo);
	}

	/**
	 * A number dialled on the phone's line: routed to a SIP port, connected until either side
	 * hangs up.
	 */
	private void lineEvent(CallLine line, int event) {
		if (event != 1) {
			return;
		}
		String number = line.port.getCalledNumber();
		line.callId = Utils.createCallId();
		lineStateChanged(1, number, number, line);
		String result = line.port.connect(number, TIMEOUT, "EXTERNAL", "");
		if (result.equals("VOICE")) {
			lineStateChanged(3, number, "Connected", line);
			line.port.waitForCall(0, DAY, false);
			lineStateChanged(8, number, "Disconnect", line);
		} else {
			lineStateChanged(8, number, result.equals("DISCONNECT") ? "Disconnect" : reason(line.port.getCause(), result), line);
		}
		line.port.disconnect();
		lineStateChanged(0, "", "", line);
	}

	/**
	 * A SIP port's call: one routed to it from a line ends with that line; an arriving one rings a
	 * free line and is connected to it once answered, until either side hangs up.
	 */
	private void sipEvent(CTIPort port, int event) {
		if (event == 2) {
			port.waitForCall(0, DAY, false);
			port.disconnect();
			return;
		}
		if (event != 1) {
			return;
		}
		CallLine line;
		synchronized (this) {
			line = (CallLine) getLine();
			if (line != null) {
				line.state = 2;
			}
		}
		// 180 Ringing: from here on the caller's CANCEL disconnects the port
		if (line == null || !port.acceptCall(0)) {
			if (line != null) {
				synchronized (this) {
					line.state = 0;
				}
			}
			port.disconnect(17);
			return;
		}
		String caller = port.getCallingNumber();
		line.callId = Utils.createCallId();
		lineStateChanged(2, caller, caller, line);
		stopRingingOnCancel(port, line);
		String result = line.port.makeCall(caller, TIMEOUT, caller);
		if (result.equals("VOICE")) {
			result = port.connect(line.port.getRoutingLabel(), TIMEOUT, "", "");
		}
		if (result.equals("VOICE")) {
			lineStateChanged(3, caller, "Connected", line);
			port.waitForCall(0, DAY, false);
			lineStateChanged(8, caller, "Disconnect", line);
		} else {
			lineStateChanged(18, caller, result, line);
			// declined or not answered: busy here, as before the call was accepted (a CANCEL has its 487)
			port.disconnect(17);
		}
		port.disconnect();
		line.port.disconnect();
		lineStateChanged(0, "", "", line);
	}

	/**
	 * Stops the line's ringing at once when the caller cancels (its SIP port disconnects) before
	 * the line is answered.
	 */
	private void stopRingingOnCancel(CTIPort port, CallLine line) {
		String callId = line.callId;
		new Thread(() -> {
			while (line.callId == callId && line.state == 2 && !port.isDisconnected()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			if (line.callId == callId && line.state == 2 && phone != null) {
				phone.rejectCall(line.getName());
			}
		}, "cancel " + line.getName()).start();
	}

	/**
	 * The name the failed-call screen (ActiveLineBase.finishActivity) knows for a call's Q.850
	 * cause, which a refusal's SIP status gives (SipUtils); else the call's result.
	 */
	private static String reason(int cause, String result) {
		switch (cause) {
			case 1:
				return "UnassignedNumber";
			case 3:
				return "NoRouteToDestination";
			case 16:
				return "NormalClearing";
			case 17:
				return "UserBusy";
			case 18:
			case 19:
				return "UserAbsent";
			case 20:
				return "SubscriberAbsent";
			case 21:
				return "CallRejected";
			case 22:
				return "NumberChanged";
			case 27:
				return "DestinationOutOfOrder";
			case 28:
				return "InvalidNumberFormat";
			case 63:
				return "ServiceNotAvailable";
			default:
				return result;
		}
	}

	/**
	 * Sends a command to the PBX without waiting: in a SIP MESSAGE to its user once SIP is
	 * registered, else over the service manager's connection.
	 */
	public void sendIndication(String method, Map params) throws Exception {
		if (SipDevice.getRegisteredUsername() == null) {
			manager.sendIndication(method, params);
			return;
		}
		JSONObject message = new JSONObject();
		message.put("method", method);
		message.put("params", params);
		SipDevice.sendMessage(null, serverName, message.toString());
	}

	/**
	 * A line's party changed, as a transfer does.
	 */
	public void lineIdentityChanged(String number, String name) {
		Line line = lines.getLine(name);
		if (line != null) {
			line.setConnectedNumber(number);
			LineInfo lineInfo = (LineInfo) line.getLinePane();
			lineInfo.partyNumber = number;
			manager.client.identityChanged(lineInfo);
		}
	}

	/**
	 * A MESSAGE from the PBX's user, sent by the PBX itself (the host the account registers at),
	 * is one of its commands, run as a server push; others are refused.
	 */
	public void messageReceived(String msgId, String from, String to, String contentType, byte[] content) {
		if (!from.startsWith(serverName + "@") || !sip.isRegistrar(SipDevice.getMessageSource(msgId))) {
			SipDevice.sendMessageResponse(msgId, 403);
			return;
		}
		SipDevice.sendMessageResponse(msgId, 200);
		try {
			JSONObject message = Utility.parseJson(new String(content, "UTF-8"));
			manager.processCommand((String) message.get("method"), ((JSONObject) message.get("params")).getMap());
		} catch (Exception e) {
			ResourceStore.error("SIP MESSAGE from " + from, e);
		}
	}

	// calls

	/**
	 * Stops the phone (at sign-out): its registration is removed (the registrar's answer, a digest
	 * challenge too, is awaited, a short while at most), its ports stop, the SIP transport closes so
	 * that its port is free again, and its lines leave the connector; the next start makes a new phone.
	 */
	public synchronized void stop() {
		if (phone == null) {
			return;
		}
		try {
			sip.cancelRegistration(false);
			for (Object driver : ports) {
				CTIPort port = (CTIPort) driver;
				port.stop();
				if (port.getLowLevelDriver() instanceof SipPort) {
					((com.smile.telephony.sip.SipEndpoint) ((SipPort) port.getLowLevelDriver()).getEndpoint()).close();
				}
			}
		} catch (Exception e) {
			ResourceStore.error("stop", e);
		}
		for (Object line : lines.getLines()) {
			manager.client.getLines().remove(((CallLine) line).info);
		}
		lines.getLines().clear();
		ports.clear();
		phone.getVideoDevice().stopCamFinder();
		phone = null;
	}
}
