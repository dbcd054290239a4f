/*
 * Abstract base for a network telephony endpoint that keeps configuration properties, owns a set
 * of media sockets, hands out even UDP ports for RTP sessions and chooses which local address to
 * use toward a given destination. setProperties copies the property map into cached fields and may
 * first run a STUN probe to detect NAT. The static checkNetworkInterfaces scan fills a shared map
 * of interface addresses with prefix lengths and picks a default address. The address lookups read
 * that map and cache per-destination answers in a static route map, which both setAddress and the
 * scan clear. Subclasses supply default capabilities, port naming and the registration behaviour.
 */
package com.smile.telephony;

import com.smile.net.StunClient;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.SRTP;
import com.smile.telephony.video.VideoSocket;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.util.ResourceStore;

public abstract class MediaEndpoint
{
	/**
	 * DEF_RANGE is both the width of an automatic port block and the lowest base getNextBase hands
	 * out; the first call returns 5000 and moves the shared base to 10000.
	 */
	private static final int DEF_RANGE = 5000;
	private static final int MIN_BASE = DEF_RANGE;
	private static final int MAX_BASE = 60000;
	/**
	 * Static, so every endpoint asking for an automatic base gets the next block; once past
	 * MAX_BASE it wraps back to MIN_BASE.
	 */
	private static int next_base = MIN_BASE;

	/**
	 * Counts attached sockets and also supplies the numeric suffix of each new socket name in
	 * addPort.
	 */
	protected int channels = 0;

	public static final String NOT_VOICE = "NOT VOICE";
	
	// Audio codecs
	public static final AudioCodec[] DEFAULT_CODECS = { AudioCodec.TRUESPEECH53, AudioCodec.TRUESPEECH63, AudioCodec.G729A, AudioCodec.ULAW, AudioCodec.ALAW, AudioCodec.T38UDP, AudioCodec.T38TCP };
	public static final String G729 = "G.729";
	public static final String G711A = "G.711A";
	public static final String G711U = "G.711U";
	public static final String G723 = "G.723";
	public static final String OPUS = "opus";

	public static final int JITTER = 90;
	public static final int MAXJITTER = 900;

	public static final String KEY_NAME = "h323.name";
	public static final String KEY_PONG = "wss.pong"; // Pong timer for WS
	public static final String KEY_LOG = "h323.log";

	// H323 properties
	public static final String KEY_ID = "h323.h323id";
	public static final String KEY_DISPLAY = "h323.display_name";
	public static final String KEY_GATEKEEPER = "h323.gatekeeper";
	public static final String KEY_GATEKEEPER_LOGIN = "h323.gk_login";
	public static final String KEY_GATEKEEPER_PASSWORD = "h323.gk_password";
	public static final String KEY_GATEKEEPER_TTL = "h323.gk_ttl";
	public static final String KEY_GATEKEEPER_REQUEST = "h323.gk_request";
	public static final String KEY_GK_ARQANSWER = "h323.arqanswer";
	public static final String KEY_FORWARDING = "h323.forwarding";
	public static final String KEY_ACDMODE = "acd.mode";

	public static final String KEY_CERT_ALIAS = "sip.tls.cert";

	// SIP properties
	public static final String KEY_PROTO = "sip.protocol";
	public static final String KEY_USER = "sip.user";
	public static final String KEY_PROXY = "sip.outbound_proxy";
	public static final String KEY_REG_EXPIRES = "sip.reg_expires";
	public static final String KEY_CALL_EXPIRES = "sip.call_expires";
	public static final String KEY_CERT = "sip.remote.cert"; // Remote certificate
	public static final String KEY_TRACE = "sip.trace";
	public static final String KEY_SERVICE_NAME = "sip.service_name";
	public static final String KEY_NORETRY = "sip.noretry";
	public static final String KEY_RECONNECT = "sip.reconnect";
	public static final String KEY_TCP_SOCKET_TIMEOUT = "sip.tcp.socket_timeout";

	// Common SIP/H323 properties
	public static final String KEY_ADDRESS = "h323.address"; // Local address
	public static final String KEY_GATEWAY = "h323.gateway"; // Default gateway address
	public static final String KEY_APPLICATION_NAME = "h323.application_name";
	public static final String KEY_APPLICATION_VERSION = "h323.application_version";
	public static final String KEY_INTERFACES = "interfaces";
	public static final String KEY_PORT = "h323.port";
	public static final String KEY_UDP_BASE = "h323.udp_base";
	public static final String KEY_UDP_LAST = "h323.udp_last";
	public static final String KEY_TCP_BASE = "h323.tcp_base";
	public static final String KEY_TCP_LAST = "h323.tcp_last";
	public static final String KEY_RTP_PORT = "h323.rtp_port";
	public static final String KEY_RAS_PORT = "h323.ras_port";
	public static final String KEY_PREFIXES = "h323.prefixes";
	public static final String KEY_ROUTER = "h323.router";
	public static final String KEY_TOS = "h323.tos";
	public static final String KEY_STUN = "stun.server";
	public static final String KEY_NAT = "h323.proxy";
	public static final String KEY_TRANSDIGITS = "h323.transdigits";
	public static final String KEY_MINJITTER = "h323.minjitter";
	public static final String KEY_MAXJITTER = "h323.maxjitter";
	public static final String KEY_BANDWIDTH = "h323.bandwidth";
	public static final String KEY_SOCKET_TIMEOUT = "rtp.socket_timeout";

	public static final String KEY_CAPABILITIES = "h323.capabilities";
	public static final String KEY_PARAMETERS = "h323.parameters";
	
	protected DeviceListener listener;
	protected Map properties = new HashMap();
	protected String gateway;
	
	/**
	 * These initialisers call the abstract getters before a subclass constructor body runs, so
	 * subclass implementations must not rely on their own instance fields.
	 */
	protected int[] capabilities = getDefaultCapabilities();
	protected int[] parameters = getDefaultParameters();

	public abstract int[] getDefaultCapabilities();
	public abstract int[] getDefaultParameters();
	
	public abstract int getProtocolId();

	/**
	 * Stays true until setAddress resolves a specific address; while true, the address lookups
	 * ignore localAddress and getLocalAddress() reports the wildcard.
	 */
	private boolean isAnyaddress = true;

	public void setDeviceListener(DeviceListener listener)
	{
		this.listener = listener;
	}

	public DeviceListener getDeviceListener() { return listener; }

	private boolean secure;
	public boolean isSecure() { return secure; }
	public void setSecure(boolean secure) { this.secure = secure; }

	/**
	 * Null when the endpoint is not secure; otherwise the capability list from SRTP.
	 */
	public Vector getCryptoCapabilities() { return !secure ? null : SRTP.getCapabilities(); }
	
	/**
	 * Bit set; a mask may hold several bits, and checkFlag is true when any of them is set.
	 */
	private int flags = 0;

	public void setFlag(int f) { flags |= f; }
	public void clearFlag(int f) { flags &= ~f; }
	public boolean checkFlag(int f) { return (flags & f) != 0; }
	
	private Vector ports = new Vector();

	/**
	 * A socket belongs to one endpoint at a time: it is detached from its previous owner first,
	 * then named from the port prefix and the new count, so the third socket added gets the prefix
	 * plus "3".
	 */
	public void addPort(MediaSocket p)
	{
		MediaEndpoint q = p.getEndpoint();
		if(q != null) q.removePort(p);
		
		p.setEndpoint(this);
		channels++;
		p.setName(getDefaultPortName() + channels);
		ports.addElement(p);
	}
	
	public abstract String getDefaultPortName();

	public void removePort(MediaSocket p)
	{
		// Counterpart of addPort; the count falls by one on each call and the remaining sockets
		// keep their names.
		ports.removeElement(p);
		channels--;
	}

	public Vector getPorts()
	{
		// Returns the internal vector itself, so callers see later additions and removals and
		// their changes affect the endpoint.
		return ports;
	}
	
	public String getName() { return getDefaultPortName(); }
	
	public int getChannels() { return channels; }
	public int[] getCapabilities() { return capabilities; }
	public int[] getParameters() { return parameters; }
	public int getMinJitter() { return min_jitter; }
	public int getMaxJitter() { return max_jitter; }
	public int getSocketTimeout() { return socket_timeout; }
	public String getDefaultGateway() { return gateway; }
	/**
	 * Silence suppression is read from bit 0x10000 of the first capabilities word; an empty array
	 * makes this throw ArrayIndexOutOfBoundsException.
	 */
	public boolean getSilenceSuppressionState() { return (capabilities[0] & 0x10000) != 0; }
	public String getProductName() { return productName; }
	public String getProductVersion() { return productVersion; }

	/**
	 * Stores the array and pushes it to every attached socket so endpoint and sockets stay in
	 * step; setParameters below does the same for parameters.
	 */
	public void setCapabilities(int[] capabilities)
	{
		this.capabilities = capabilities;
		for(int i = 0; i < ports.size(); i++)
		{
			MediaSocket s = (MediaSocket)ports.elementAt(i);
			s.setLocalCapabilities(capabilities);
		}
	}
	
	public void setParameters(int[] parameters)
	{
		this.parameters = parameters;
		for(int i = 0; i < ports.size(); i++)
		{
			MediaSocket s = (MediaSocket)ports.elementAt(i);
			s.setLocalParameters(parameters);
		}
	}

	public void setMinJitter(int min_jitter)
	{
		// Recorded in the property map as well as the field, so getProperties and a later
		// setProperties with that map keep the value.
		properties.put(KEY_MINJITTER, new Integer(min_jitter));
		this.min_jitter = min_jitter;
	}

	public void setMaxJitter(int max_jitter)
	{
		properties.put(KEY_MAXJITTER, new Integer(max_jitter));
		this.max_jitter = max_jitter;
	}

	protected InetAddress outboundRouter; // Explicit outbound router

	public String getRouterAddress() { return outboundRouter != null ? outboundRouter.getHostAddress() : null; }

	protected String productName;
	protected String productVersion;
	protected String name;

	public abstract void updateRegistration();
	public abstract void cancelRegistration(boolean immediate);

	public abstract int getListenerPort();
	
	public abstract String getFeatureServerAlias();
	
	public abstract String getRegistrationAddress();
	
	public abstract String getRegistrationId();
	
	/**
	 * A null value removes the key. Setting KEY_NAME also updates the cached name, falling back to
	 * the default port name on null; unlike setProperties, it does not rename attached sockets.
	 */
	public void setProperty(String name, Object value)
	{
		if(value == null) properties.remove(name);
		else properties.put(name, value);
		if(name.equals(KEY_NAME)) this.name = value != null ? (String)value : getDefaultPortName();
	}
	
	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public Map getProperties()
	{
		return properties;
	}

	private InetAddress stunAddress;
	private int stunPort;

	/**
	 * The map must hold exactly the cast types: Integer for jitter and timeout, String for STUN,
	 * name, router, gateway and product keys, int[] for parameters and capabilities; anything else
	 * raises ClassCastException. Absent jitter and timeout keys keep the earlier values.
	 */
	public void setProperties(Map properties) throws Exception
	{
		// A STUN failure is only logged so the remaining settings still apply; an absent or blank
		// server clears stunAddress, which makes isStunUsable false.
		String stunServer = properties != null ? (String)properties.get(KEY_STUN) : null;
		if(stunServer != null && stunServer.length() > 0)
		{
			try
			{
				discoverStun(stunServer);
			}
			catch(Exception ex)
			{
				ResourceStore.error("discoverStun", ex);
			}
		}
		else stunAddress = null;
		
		// The caller's map is kept, not copied, and the product defaults below are written into
		// it; a null map becomes an empty Hashtable.
		this.properties = properties;
		if(properties == null) this.properties = new Hashtable();
		
		Integer i = (Integer)this.properties.get(KEY_MINJITTER);
		if(i != null) min_jitter = i.intValue();
		
		i = (Integer)this.properties.get(KEY_MAXJITTER);
		if(i != null) max_jitter = i.intValue();

		i = (Integer)this.properties.get(KEY_SOCKET_TIMEOUT);
		if(i != null) socket_timeout = i.intValue();
		
		String old_name = name;
		name = (String)this.properties.get(KEY_NAME);
		if(name == null) name = getDefaultPortName();
		
		// Sockets are renamed only when the name changes, renumbered from 1 in vector order, so
		// name "line" gives "line1", "line2".
		if(!name.equals(old_name))
		{
			for(int j = 0;j < ports.size(); j++)
			{
				MediaSocket s = (MediaSocket)ports.elementAt(j);
				s.setName(name + (j + 1));
			}
		}
		
		// An empty router clears outboundRouter; an unresolvable one is logged and the previous
		// router stays in place.
		String routerName = (String)this.properties.get(KEY_ROUTER);
		if(routerName == null) routerName = "";
		if(routerName.length() > 0)
		{
			try
			{
				outboundRouter = InetAddress.getByName(routerName);
			}
			catch(UnknownHostException ex)
			{
				ResourceStore.error(getName(), ex);
			}
		}
		else outboundRouter = null;
		
		// Missing arrays fall back to the subclass defaults; capabilities are then pushed to the
		// sockets through setCapabilities, while parameters are only stored.
		parameters = (int[])this.properties.get(KEY_PARAMETERS);
		if(parameters == null) parameters = getDefaultParameters();
		
		capabilities = (int[])this.properties.get(KEY_CAPABILITIES);
		if(capabilities == null) capabilities = getDefaultCapabilities();
		
		setCapabilities(capabilities);

		gateway = (String)this.properties.get(KEY_GATEWAY);
		if(gateway == null) gateway = "";
		
		// Defaults for application name and version are written back into the map so other readers
		// of the map see them.
		productName = (String)this.properties.get(KEY_APPLICATION_NAME);
		if(productName == null)
		{
			productName = "Smile phone";
			this.properties.put(KEY_APPLICATION_NAME, productName);
		}
		
		productVersion = (String)this.properties.get(KEY_APPLICATION_VERSION);
		if(productVersion == null)
		{
			productVersion = "1.0";
			this.properties.put(KEY_APPLICATION_VERSION, productVersion);
		}
	}

	private String sslCertAlias;

	public String getCertAlias() { return sslCertAlias; }

	/**
	 * Default range is 5000 to 10000; since getNextUDP advances before returning, the first port
	 * handed out is 5002.
	 */
	private int firstUdpPort = DEF_RANGE;
	private int lastUdpPort = firstUdpPort * 2;
	private int nextUdpPort = firstUdpPort;

	/**
	 * Normalises the range: a first port of 0 takes an automatic block from getNextBase, below
	 * 1024 is raised to 1024, above MAX_BASE is lowered to it. A last port not above the first
	 * becomes first plus 5000, otherwise it is capped at 65535; setPortRange(1500, 1000) yields
	 * 1500 to 6500.
	 */
	public void setPortRange(int firstPort, int lastPort)
	{
		firstUdpPort = firstPort;
		lastUdpPort = lastPort;

		if(firstUdpPort == 0) firstUdpPort = getNextBase();
		else if(firstUdpPort < 1024) firstUdpPort = 1024;
		else if(firstUdpPort > MAX_BASE) firstUdpPort = MAX_BASE;
		
		if(lastUdpPort <= firstUdpPort) lastUdpPort = firstUdpPort + DEF_RANGE;
		else if(lastUdpPort > 65535) lastUdpPort = 65535;
		
		// nextUdpPort is reset only when it lies outside the new range, and is then made even: a
		// first port of 1501 gives 1502.
		if(nextUdpPort < firstUdpPort || nextUdpPort > lastUdpPort) nextUdpPort = firstUdpPort + firstUdpPort % 2;
	}

	/**
	 * Successive calls return 5000, 10000 and so on up to 60000, then 5000 again, because 65000
	 * exceeds MAX_BASE.
	 */
	private static int getNextBase()
	{
		int nbase = next_base;
		next_base += DEF_RANGE;
		if(next_base > MAX_BASE) next_base = MIN_BASE;
		return nbase;
	}

	private InetAddress localAddress;
	private static String DEF_ADDRESS = "0.0.0.0";

	/**
	 * Null or empty means the wildcard address; a name that cannot be resolved becomes
	 * IllegalArgumentException. The route cache is cleared because cached answers depend on the
	 * local address.
	 */
	public void setAddress(String address)
	{
		if(address == null || address.length() == 0) address = DEF_ADDRESS;
		try
		{
			localAddress = InetAddress.getByName(address);
			isAnyaddress = localAddress.isAnyLocalAddress();
		}
		catch(UnknownHostException ex)
		{
			throw new IllegalArgumentException(ex.getMessage());
		}
		defaultRoutes.clear();
	}

	protected InetAddress serverAddress;

	public void setServerAddress(String address) throws Exception
	{
		serverAddress = InetAddress.getByName(address);
	}

	private int tos = 0;

	public void setTOS(int tos)
	{
		this.tos = tos;
	}

	public InetAddress getListenerAddress()
	{
		return localAddress;
	}
	
	public String getLocalAddress()
	{
		// Returns the wildcard text while no specific address is set, which also holds before
		// setAddress is ever called.
		return !isAnyaddress ? localAddress.getHostAddress() : "0.0.0.0";
	}

	/**
	 * Takes ports from getNextUDP until the RTP constructor succeeds. It gives up, logs and
	 * returns null once the port handed out equals the value nextUdpPort had on entry, that is
	 * after one lap of the range.
	 */
	public RTP createRTPSession(RTPMediaSocket socket)
	{
		int n = nextUdpPort;
		while(true)
		{
			int udpPort = getNextUDP();
			try
			{
				return new RTP(socket, udpPort, localAddress, tos);
			}
			catch(Exception e)
			{
				if(udpPort == n)
				{
					ResourceStore.error("Could not open port on " + localAddress + " for RTP session: udpPort=" + udpPort + " lastPort=" + n);
					break;
				}
			}
		}
		return null;
	}

	/**
	 * Same one-lap search as the RTP variant, but opening the datagram socket on the VideoSocket;
	 * on exhaustion it only logs and returns normally.
	 */
	public void createRTPSession(VideoSocket socket, boolean brtcp)
	{
		int n = nextUdpPort;
		while(true)
		{
			int udpPort = getNextUDP();
			try
			{
				socket.createDatagramSocket(udpPort, localAddress, tos, brtcp);
				return;
			}
			catch (Exception e)
			{
				if(udpPort == n)
				{
					ResourceStore.error("Could not open port for RTP session: udpPort=" + udpPort + " nextPort=" + nextUdpPort);
					break;
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent sessions get distinct ports. Steps by 2, wraps to the first port
	 * when reaching the last (exclusive) and rounds odd values up: in 5000 to 10000, after 9998
	 * comes 10000, which wraps to 5000.
	 */
	private synchronized int getNextUDP()
	{
		nextUdpPort += 2;
		if(nextUdpPort >= lastUdpPort) nextUdpPort = firstUdpPort;
		if(nextUdpPort % 2 != 0) nextUdpPort++; // RTP uses even ports
		return nextUdpPort;
	}

	public InetAddress getStunAddress() { return stunAddress; }
	public int getStunPort() { return stunPort; }

	// 0 - not detected, 1 - full-cone, 2 - restricted-cone, 3 - port-restricted-cone
	private int natType = 0;
	/**
	 * natFType is the filtering class from the later probes: 1 any source, 2 same IP, 3 same IP
	 * and port, 0 when not probed.
	 */
	private int natFType = 0;

	/**
	 * Parses host or host:port, defaulting to port 3478, and sends a binding request from a
	 * temporary socket. No reply, or a reply naming a local interface address with the same port,
	 * means no NAT and stunAddress is left untouched. Otherwise the server is recorded; if it
	 * reports an alternate server, that server is probed to set natType, then a fresh socket runs
	 * two more requests to set natFType. Resolution and parse errors propagate.
	 */
	public void discoverStun(String address) throws Exception
	{
		String addr = address;
		int port = 3478;
		// Splits at the first colon, so "host:3479" uses port 3479 and a bare host keeps 3478.
		int ix = address.indexOf(':');
		String addr2 = null;
		if(ix != -1)
		{
			port = Integer.parseInt(address.substring(ix + 1));
			addr = address.substring(0, ix);
		}

		InetAddress stunServer = InetAddress.getByName(addr);

		DatagramSocket socket = new DatagramSocket(); // system-chosen port
		try
		{
		int localPort = socket.getLocalPort();

		StunClient client = new StunClient(socket);
		client.sendRequest(stunServer, port);

		address = client.getReturnAddress();
		int rport = client.getReturnPort();
		addr2 = client.getOtherAddress();
		int port2 = client.getOtherPort();

		ResourceStore.syslog("discoverStun: Server " + addr + ":" + port + " returnAddress=" + address + ":" + rport);
		if(address == null)
		{
			socket.close();
			return;
		}

		// Relies on interfaceAddresses from checkNetworkInterfaces; if no scan has run the map is
		// empty and every reply counts as NAT.
		if(interfaceAddresses.containsKey(InetAddress.getByName(address)) && localPort == rport) // no NAT
		{
			socket.close();
			return;
		}
		stunAddress = stunServer; // NAT detected
		stunPort = port;
		if(addr2 == null)
		{
			socket.close();
			return;
		}

		// Test mapped address against second server
		InetAddress stunServer2 = InetAddress.getByName(addr2);
		// The alternate server is asked on the same port; an identical mapped address and port
		// sets natType to 1.
		client.sendRequest(stunServer2, port);

		String address2 = client.getReturnAddress();
		int rport2 = client.getReturnPort();
		ResourceStore.syslog("discoverStun: Server " + addr2 + ":" + port + " returnAddress=" + address2 + ":" + rport2);

		if(address.equals(address2) && rport2 == rport)
		{
			natType = 1; // same map port - full-cone/restricted-cone NAT
		}
		// Test mapped address against second server's other port
		client.sendRequest(stunServer2, port2);
		address2 = client.getReturnAddress();
		rport2 = client.getReturnPort();
		ResourceStore.syslog("discoverStun: Server " + addr2 + ":" + port2 + " returnAddress=" + address2 + ":" + rport2);

		if(address.equals(address2) && rport2 == rport) natType = 2; // same map port - full-cone/restricted-cone NAT
		else natType = 3; // port-restricted-cone NAT
		
		// The new socket is opened before the old one closes, so the filtering probes run from a
		// different local port than the mapping probes.
		DatagramSocket socket2 = new DatagramSocket();
		socket.close();
		socket = socket2;
		// Test changed address/port
		client = new StunClient(socket);
		client.sendRequest(stunServer, port, 6);
		address = client.getReturnAddress();
		ResourceStore.syslog("discoverStun: Server " + addr + ":" + port + " returnAddress=" + address + ":" + client.getReturnPort());

		if(address != null) natFType = 1; // NAT return packets from any source
		else // no return from any external server
		{
			// Test changed address/port
			client.sendRequest(stunServer, port, 2);
			address = client.getReturnAddress();
			ResourceStore.syslog("discoverStun: Server " + addr + ":" + port + " returnAddress=" + address + ":" + client.getReturnPort());

			if(address != null) natFType = 2; // NAT return packets from the same IP
			else natFType = 3; // NAT return packets only from the same IP and port
		}
		socket.close();
		ResourceStore.syslog("discoverStun: natType=" + natType + " natFType=" + natFType);
		}
		finally
		{
			socket.close();
		}
	}

	public boolean isStunUsable()
	{
		return stunAddress != null;
	}

	/**
	 * False when natFType is 3; true when it is 0, which happens when NAT was found but no
	 * alternate server was reported, so filtering was never probed.
	 */
	public boolean isNatUsable()
	{
		return stunAddress != null && natFType != 3; // Any return route to NAT
	}

	/**
	 * Defaults apply until setMinJitter, setMaxJitter or setProperties override them; the socket
	 * timeout stays 0 until configured.
	 */
	private int min_jitter = 120;
	private int max_jitter = 960;
	private int socket_timeout = 0;
	
	/**
	 * Shared by all endpoints and set by checkNetworkInterfaces; before any scan
	 * getLocalDefaultAddress falls back to the host's local address.
	 */
	private static InetAddress defaultAddress;

	public static InetAddress getLocalDefaultAddress() throws UnknownHostException
	{
		return defaultAddress != null ? defaultAddress : InetAddress.getLocalHost();
	}

	/**
	 * Maps each interface InetAddress to an Integer prefix length; the scan replaces the whole map
	 * rather than changing it, so readers holding a reference keep a consistent snapshot.
	 * defaultRoutes caches "destination/local" keys to a chosen address or ANY_ADDRESS.
	 */
	private static Map interfaceAddresses = new HashMap();
	private static Map defaultRoutes = new HashMap();

	public static InetAddress ANY_ADDRESS;

	static
	{
		try { ANY_ADDRESS = InetAddress.getByName("0.0.0.0"); }
		catch (Exception e) { System.err.println(e); }
	}

	/**
	 * Clears the route cache on every call. Up, non-loopback, non-multicast addresses are first
	 * entered with an assumed prefix of 24, then overwritten with real prefix lengths from
	 * getInterfaceAddresses; entries reporting -1 keep 24.
	 */
	public static void checkNetworkInterfaces()
	{
		defaultRoutes.clear();
		Map addrs = new HashMap();
		try
		{
			Enumeration en = NetworkInterface.getNetworkInterfaces();
			while(en.hasMoreElements())
			{
				NetworkInterface nif = (NetworkInterface)en.nextElement();
				// If isUp throws, the interface is still scanned.
				try { if(!nif.isUp()) continue; } catch(Exception ignore) { }
				Enumeration en2 = nif.getInetAddresses();

				while(en2.hasMoreElements())
				{
					InetAddress addr = (InetAddress)en2.nextElement();
					if(addr.isLoopbackAddress() || addr.isMulticastAddress()) continue;
					addrs.put(addr, new Integer(24)); // default subnet mask
				}

				try
				{
					List addrList = nif.getInterfaceAddresses();
					for(int i = 0; i < addrList.size(); i++)
					{
						InterfaceAddress addr = (InterfaceAddress)addrList.get(i);
						if(addr == null) continue;
						InetAddress iaddr = addr.getAddress();
						if(iaddr.isLoopbackAddress() || iaddr.isMulticastAddress()) continue;
						int prefixLen = addr.getNetworkPrefixLength();
						if(prefixLen == -1) continue;
						addrs.put(iaddr, new Integer(prefixLen));
					}
				}
				catch(Exception e)
				{
					ResourceStore.error("NetworkInterfaces " + nif + " - " + e);
				}
			}
		}
		catch(Throwable e)
		{
			ResourceStore.error("NetworkInterfaces", e);
		}
		// Pick a default address, preferring a non-link-local IPv4 one
		if(!addrs.equals(interfaceAddresses))
		{
			boolean found = false;
			defaultAddress = null;
			Iterator it = addrs.keySet().iterator();
			while(it.hasNext())
			{
				InetAddress addr = (InetAddress)it.next();
				if(!found)
				{
					found = !addr.isLinkLocalAddress() && (addr instanceof Inet4Address);
					if(defaultAddress == null || found || !(defaultAddress instanceof Inet4Address) && addr instanceof Inet4Address)
						defaultAddress = addr;
				}
			}
			interfaceAddresses = addrs;
		}

		// Falls back to the host's address when no interface qualified; a failure there is logged
		// and leaves the default null.
		if(defaultAddress == null)
		{
			try
			{
				defaultAddress = InetAddress.getLocalHost();
			}
			catch(Throwable e)
			{
				ResourceStore.error("getLocalHost", e);
			}
		}

		ResourceStore.syslog("Running network interfaces: " + interfaceAddresses + " defaultAddress=" + defaultAddress);
	}

	/**
	 * Strips a ":port" suffix before the lookup, so "host:5060" is looked up as "host".
	 */
	public String getLocalAddress(String address, boolean useRouter) throws UnknownHostException
	{
		int ix = address.indexOf(':');
		if(ix != -1) address = address.substring(0, ix);
		InetAddress faddr = getLocalInetAddress(address, useRouter);
		return faddr.getHostAddress();
	}

	public String getLocalAddress(String address, String router) throws UnknownHostException
	{
		return getLocalAddress(address, router, null);
	}

	/**
	 * Router and listener strings replace the configured values only if they resolve, and
	 * resolution errors are ignored. A loopback or link-local listener is dropped, so the lookup
	 * falls back to scanning interfaces without a fixed local address.
	 */
	public String getLocalAddress(String address, String router, String listener) throws UnknownHostException
	{
		InetAddress routerAddr = outboundRouter;
		if(router != null)
		{
			try { routerAddr = InetAddress.getByName(router); } catch(Exception ignore) { }
		}

		InetAddress localAddr = null;

		if(!isAnyaddress) localAddr = localAddress;
		if(listener != null)
		{
			try { localAddr = InetAddress.getByName(listener); } catch(Exception ignore) { }
			if(localAddr != null && (localAddr.isLoopbackAddress() || localAddr.isLinkLocalAddress())) localAddr = null;
		}
		InetAddress faddr = getLocalInetAddress(address, localAddr, routerAddr);
		return faddr.getHostAddress();
	}

	public InetAddress getLocalInetAddress(String address, boolean useRouter) throws UnknownHostException
	{
		return getLocalInetAddress(address, useRouter ? outboundRouter : null);
	}

	public InetAddress getLocalInetAddress(String address, InetAddress routerAddr) throws UnknownHostException
	{
		InetAddress localAddr = null;
		if(!isAnyaddress) localAddr = localAddress;

		return getLocalInetAddress(address, localAddr, routerAddr);
	}

	public InetAddress getLocalInetAddress(String address, InetAddress localAddr, InetAddress routerAddr) throws UnknownHostException
	{
		if(localAddr != null && routerAddr == null) return localAddr;

		Map addrs = interfaceAddresses;

		if(addrs.isEmpty())
		{
			InetAddress localHost;
			try { localHost = InetAddress.getLocalHost(); } catch(Exception e) { localHost = InetAddress.getByName("127.0.0.1");}
			if(!(localHost instanceof Inet4Address)) localHost = InetAddress.getByName("127.0.0.1");
			return localHost;
		}

		if(routerAddr == null && defaultAddress != null) return defaultAddress;

		// The cache is keyed by the destination string and the local address. ANY_ADDRESS marks a
		// destination with no matching subnet and is compared by identity.
		String routeKey = address + "/" + localAddr;
		InetAddress localRoute = (InetAddress)defaultRoutes.get(routeKey);
		if(localRoute == null)
		{
			// An unresolvable destination throws UnknownHostException to the caller. When
			// interfaces with prefixes 16 and 8 both match, the one with 16 wins because only a
			// longer prefix replaces the current pick.
			InetAddress addr = InetAddress.getByName(address);
			byte[] b = addr.getAddress();
			int maxBits = -1;
			Iterator it = addrs.keySet().iterator();
			while(it.hasNext())
			{
				addr = (InetAddress)it.next();
				// With a fixed local address only that interface may match.
				if(localAddr != null && !addr.equals(localAddr)) continue;
				int index = ((Integer)addrs.get(addr)).intValue();
				if(index > maxBits && isSameNetwork(b, addr.getAddress(), index))
				{
					maxBits = index;
					localRoute = addr;
				}
			}
			if(localRoute != null)
			{ 
				defaultRoutes.put(routeKey, localRoute);
				return localRoute;
			}
			try
			{
				localRoute = InetAddress.getLocalHost();
			}
			catch(Exception e)
			{
				localRoute = InetAddress.getByName("127.0.0.1");
			}
			// ANY_ADDRESS is cached for a miss so later calls skip the scan and go straight to the
			// fallback chain below.
			defaultRoutes.put(routeKey, ANY_ADDRESS);
		}
		else if(localRoute != ANY_ADDRESS) return localRoute;

		// Fallback chain for a destination outside every known subnet: the router, then the
		// default address, then the host address if IPv4, else 127.0.0.1.
		localRoute = routerAddr;
		if(localRoute == null)
		{
			localRoute = defaultAddress;
			if(localRoute == null)
			{
				try
				{
					localRoute = InetAddress.getLocalHost();
				}
				catch(Exception e)
				{
					localRoute = InetAddress.getByName("127.0.0.1");
				}
				if(!(localRoute instanceof Inet4Address)) localRoute = InetAddress.getByName("127.0.0.1");
			}
		}
		return localRoute;
	}

	public boolean hasDirectNetworkRoute(String address)
	{
		try
		{
			return hasDirectNetworkRoute(InetAddress.getByName(address));
		}
		catch(UnknownHostException ex)
		{
			return false;
		}
	}

	/**
	 * A destination outside the site-local ranges counts as direct when a specific non-site-local
	 * local address is set, or, with a wildcard or site-local local address, when the default
	 * address is not site-local. Everything else is checked against interface subnets, only the
	 * configured interface unless bound to the wildcard.
	 */
	public boolean hasDirectNetworkRoute(InetAddress addr)
	{
		if(addr == null) return false;
		if(!addr.isSiteLocalAddress())
			if(isAnyaddress || localAddress.isSiteLocalAddress())
			{
				if(defaultAddress != null && !defaultAddress.isSiteLocalAddress()) return true;
			}
			else return true;
		byte[] b = addr.getAddress();
		Map addrs = interfaceAddresses;
		Iterator it = addrs.keySet().iterator();
		while(it.hasNext())
		{
			InetAddress laddr = (InetAddress)it.next();
			if(isAnyaddress || laddr.equals(localAddress))
				if(isSameNetwork(b, laddr.getAddress(), ((Integer)addrs.get(laddr)).intValue())) return true;
		}
		return false;
	}

	// Compares the first 'index' bits of both addresses
	private boolean isSameNetwork(byte b1[], byte b2[], int index)
	{
		// Addresses of different lengths, such as IPv4 against IPv6, never match. Each equal byte
		// uses up 8 prefix bits and the result is true once none remain; at the first differing
		// byte with fewer than 8 bits left, only the top bits are compared. With 20 bits, two
		// equal bytes leave 4 and the third byte is masked with 0xf0.
		if(b1.length != b2.length) return false;
		for(int i = 0; i < b2.length; i++)
		{
			if(b2[i] == b1[i])
			{
				if((index -= 8) > 0) continue;
				return true;
			}
			if(index >= 8) break;
			// The shift binds tighter than the AND, so this keeps the top index bits of a byte: 4
			// gives 0xf0, 6 gives 0xfc.
			int amask = 0xff & 0xff00 >> index;
			if(((b2[i] & amask) == (b1[i] & amask))) return true;
			break;
		}
		return false;
	}
}
