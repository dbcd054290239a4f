package com.smile.telephony.rtp;

import com.smile.telephony.video.VideoSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Class that delivers RTCP messages to remote server.
 */
public class   RTCP 
implements Runnable 
{
	/**
	 * Index for SSRC value.
	 */
	public static final String SSRC = "ssrc";
	/**
	 * Index for packet receive counter.
	 */
	public static final String PACKETS_RECEIVED = "packets";
	/**
	 * Index for octets recived counter.
	 */
	public static final String OCTETS_RECEIVED = "octets";
	/**
	 * Index for packet send counter.
	 */
	public static final String PACKETS_SENT = "packets";
	/**
	 * Index for octets send counter.
	 */
	public static final String OCTETS_SENT = "octets";
	/**
	 * Index for receiver address and port.
	 */
	public static final String SEND_ADDRESS = "To";
	/**
	 * Index for sender address and port.
	 */
	public static final String RECEIVE_ADDRESS = "From";
	/**
	 * Index for remote last packet sequence number.
	 */
	public static final String LAST_SEQ_NUMBER = "lseq";
	/**
	 * Index for remote first packet sequence number.
	 */
	public static final String FIRST_SEQ_NUMBER = "fseq";
	/**
	 * Index for remote cumulative number of packets lost.
	 */
	public static final String REMOTE_LOST = "lost";
	/**
	 * Index for local cumulative number of packets lost.
	 */
	public static final String LOCAL_LOST = "lost";
	/**
	 * Index for remote fraction lost in last interval in %.
	 */
	public static final String REMOTE_FRACTION = "frac";
	/**
	 * Index for local fraction lost in last interval in %.
	 */
	public static final String LOCAL_FRACTION = "frac";
	/**
	 * Index for remote interarrival jitter in millis.
	 */
	public static final String REMOTE_JITTER = "jit";
	/**
	 * Index for local interarrival jitter in millis.
	 */
	public static final String LOCAL_JITTER = "jit";
	/**
	 * Index for remote interarrival max jitter in millis.
	 */
	public static final String REMOTE_MAXJITTER = "mjit";
	/**
	 * Index for local interarrival max jitter in millis.
	 */
	public static final String LOCAL_MAXJITTER = "mjit";
	/**
	 * Index for remote max fraction lost in last interval in %.
	 */
	public static final String REMOTE_MAXFRACTION = "mfrac";
	/**
	 * Index for local max fraction lost in last interval in %.
	 */
	public static final String LOCAL_MAXFRACTION = "mfrac";
	/**
	 * Index for remote mean interval time in millis.
	 */
	public static final String DELAY_AVERAGE = "delay";
	/**
	 * Index for remote max interval time in millis.
	 */
	public static final String DELAY_MAX = "mdelay";
	/**
	 * Index string for send format.
	 */
	public static final String SEND_PAYLOAD_TYPE = "codec";
	/**
	 * Index string for send payload size.
	 */
	public static final String SEND_PAYLOAD_SIZE = "psize";
	/**
	 * Index string for receive format.
	 */
	public static final String RECV_PAYLOAD_TYPE = "codec";
	/**
	 * Index string for receive payload size.
	 */
	public static final String RECV_PAYLOAD_SIZE = "psize";

	public static final int VERSION = 2;
	public static final int MAXBUFSIZE = 8192;
	public static final long NTP1900TO1970 = 2208988800L;
	public static final int NTPFRCMPL = 4294967;
	/*
	 * Packet types
	 */
	public static final int SENDER_REPORT = 200;
	public static final int RECEIVER_REPORT = 201;
	public static final int SOURCE_DESCRIPTION = 202;
	public static final int GOODBYE = 203;
	public static final int APPLICATION_DEFINED = 204;
	public static final int RTP_FEEDBACK = 205;			// RFC 4585
	public static final int PAYLOAD_FEEDBACK = 206;		// RFC 4585

	private Hashtable localSources = new Hashtable();
	private Hashtable remoteSources = new Hashtable();
	private InetAddress remoteAddress;
	private int remotePort;
	private DatagramSocket socket;
	private int reportInterval = 2500;
	private TimerTask timerTask;
	private boolean running;
	private VideoSocket video;

	public RTCP(DatagramSocket s) 
	throws Exception
	{
		this.socket = s;
	}

	public RTCP(VideoSocket v, DatagramSocket s) 
	throws Exception
	{
		this(s);
		this.video = v;
	}

	public void setRemoteAddress(InetAddress ia, int port)
	{
		this.remoteAddress = ia;
		this.remotePort = port;
	}

	public void setReportInterval(int intervalMillis)
	{
		this.reportInterval = intervalMillis;
	}

	public int getLocalPort() 
	{
		return(socket.getLocalPort());
	}

	public void open() 
	{
		running = true;
		new Thread(this, "rtcp-" + socket.getLocalPort()).start();
		timerTask = new TimerTask() {
			public void run() {
				Enumeration en = localSources.elements();
				while (en.hasMoreElements()) {
					RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
					ls.sendReport();
				}
			}
		};
		// The first reports go out after 1500 ms, then every reportInterval millis.
		// setReportInterval only takes effect if called before open.
		Utils.getTimer().schedule(timerTask, 1500, reportInterval);
	}

	public void close() 
	{
		// open must have run first, or timerTask is null here. Closing the socket makes the
		// blocked receive throw IOException, which ends the receive thread.
		running = false;
		timerTask.cancel();
		try {
			Thread.sleep(500);
		} 
		catch (InterruptedException e) {}
		socket.close();
	}

	/**
	 * Returns the live table, not a copy; the timer and receive threads read it too.
	 */
	public Hashtable getLocalSources()
	{
		return(localSources);
	}

	public Hashtable getRemoteSources()
	{
		return(remoteSources);
	}

	public Vector getSessionInfo() 
	{
		Vector vinfo = new Vector();
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			Hashtable table = ls.getInfo();
			vinfo.addElement(table);
		}
		en = remoteSources.elements();
		while (en.hasMoreElements()) {
			RTCPRemoteSource rs = (RTCPRemoteSource) en.nextElement();
			Hashtable table = rs.getInfo();
			vinfo.addElement(table);
		}
		return(vinfo);
	}

	public int getPacketsLost()
	{
		int lost = 0;
		Enumeration en = remoteSources.elements();
		while (en.hasMoreElements()) {
			RTCPRemoteSource rs = (RTCPRemoteSource) en.nextElement();
			lost += rs.getPacketsLost();
		}
		return(lost);
	}

	/**
	 * @return jitter
	 */
	public int getJitter()
	{
		int jitter = 0;
		if (remoteSources.isEmpty())
			return(0);
		Enumeration en = remoteSources.elements();
		while (en.hasMoreElements()) {
			RTCPRemoteSource rs = (RTCPRemoteSource) en.nextElement();
			jitter += rs.getJitter();
		}
		jitter /= remoteSources.size();
		return(jitter);
	}

	/**
	 * @return max jitter
	 */
	public int getJitterMax()
	{
		int max = 0;
		Enumeration en = remoteSources.elements();
		while (en.hasMoreElements()) {
			RTCPRemoteSource rs = (RTCPRemoteSource) en.nextElement();
			int jitter = rs.getJitterMax();
			if (jitter > max) {
				max = jitter;
			}
		}
		return(max);
	}

	public int getPacketsSentLost()
	{
		int cnt = 0;
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			cnt += ls.getPacketsSentLost();
		}
		return(cnt);
	}

	public int getJitterFarEnd()	
	{
		int jitter = 0;
		if (localSources.isEmpty())
			return(0);
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			jitter += ls.getJitterFarEnd();
		}
		jitter /= localSources.size();
		return(jitter);
	}


	public int getDelay()
	{
		int delay = 0;
		if (localSources.isEmpty())
			return(0);
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			delay += ls.getDelay();
		}
		delay /= localSources.size();
		return(delay);
	}

	public int getDelay(String ip, int port)
	{
		int delay = 0;
		int ssrc = findSSRC(ip, port);
		RTCPLocalSource ls = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (ls != null)
			return ls.getDelay();
		return(delay);
	}

	public int getDelayMax()
	{
		int max = 0;
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			int delay = ls.getDelayMax();
			if (delay > max) {
				max = delay;
			}
		}
		return(max);
	}

	/**
	 * Reports the payload type of the remote source with the most packets; on a tie the first one
	 * enumerated wins. With no sources the type stays -1 and the name is empty.
	 */
	public String getReceiveCodec()
	{
		int cnt = -1;
		int pt = -1;
		Enumeration en = remoteSources.elements();
		while (en.hasMoreElements()) {
			RTCPRemoteSource rs = (RTCPRemoteSource) en.nextElement();
			int p = rs.getPacketsReceived();
			if (p > cnt) {
				cnt = p;
				pt = rs.getPayloadType();
			}
		}
		return(getCodecName(pt));
	}

	public String getSendCodec()
	{
		int cnt = -1;
		int pt = -1;
		Enumeration en = localSources.elements();
		while (en.hasMoreElements()) {
			RTCPLocalSource ls = (RTCPLocalSource) en.nextElement();
			int p = ls.getPacketsSent();
			if (p > cnt) {
				cnt = p;
				pt = ls.getPayloadType();
			}
		}
		return(getCodecName(pt));
	}

	/**
	 * Number packets skipped due late arrival.
	 * @param ssrc
	 * @param skipped
	 */
	public void onPacketsSkipped(int ssrc, int skipped) 
	{
		RTCPRemoteSource rs = (RTCPRemoteSource) remoteSources.get(new Integer(ssrc));
		if (rs != null) { 
			rs.onPacketsSkipped(skipped);
		}
	}

	/**
	 * Invoked when RTP packet received. 
	 * This is called for every RTP SSRC
	 * @param pkt
	 * @param ip
	 * @param port
	 * @param pktSize
	 */
	public void onReceiveData(RTPPacket pkt, InetAddress ip, int port, int pktSize) 
	{
		int ssrc = pkt.getSyncSource(); 
		// Packets with SSRC 0 are never tracked and get no RTCP statistics.
		if (ssrc == 0) {
			// no RTCP for these guys
			return;
		}
		RTCPRemoteSource s = (RTCPRemoteSource) remoteSources.get(new Integer(ssrc));
		if (s == null) {
			// Caps tracking at 16 remote sources; packets from further new SSRCs are dropped.
			if (remoteSources.size() > 15) {
				// limit the number of remote sources
				return;
			}
			// A 16-byte packet from an SSRC not yet known is never recorded as a remote source.
			// Instead the local source sending to that address answers with a FIR for video or a
			// report otherwise.
			if (pkt.getSize() == 16) {
				int lssrc = findSSRC(ip.getHostAddress(), port);
				RTCPLocalSource ls = (RTCPLocalSource) localSources.get(new Integer(lssrc));
				if (ls != null) {
					if (video != null) {
						ls.sendFIR(ssrc);
					}
					else {
						ls.sendReport();
					}
				}
				return;
			}
			s = new RTCPRemoteSource(ssrc, ip.getHostAddress(), port);
			remoteSources.put(new Integer(ssrc), s);
		}
		s.onReceiveData(pkt, pktSize);
	}

	public void onSendData(RTPPacket pkt, String ip, int port) 
	{
		int ssrc = pkt.getSyncSource();
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		// A local source is created on the first packet sent with a given SSRC, and its
		// destination is refreshed on every later packet.
		if (s == null) {
			s = new RTCPLocalSource(this, ssrc, ip, port);
			localSources.put(new Integer(ssrc), s);
		}
		else {
			s.setAddressInfo(ip, port);
		}
		s.onSendData(pkt, ip);
	}

	/**
	 * RFC 5104;
	 * Temporary Max Media Bit Rate Request (TMMBR). 
	 * @param ssrc local ssrc
	 * @param remoteSSRC
	 * @param bitrate is bits/s
	 */
	public void sendTMMBR(int ssrc, int remoteSSRC, double bitrate) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendTMMBR(remoteSSRC, bitrate);
		}
	}

	/**
	 * RFC 5104;
	 * Temporary Max Media Bit Rate Notification (TMMBN). 
	 * @param ssrc local ssrc
	 * @param bitrate bits/s
	 */
	public void sendTMMBN(int ssrc, double bitrate) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendTMMBN(ssrc, bitrate);
		}
	}

	/**
	 * RFC 5104;
	 * Temporal-Spatial Trade-off Request (TSTR) 
	 * @param ssrc local ssrc
	 * @param remoteSSRC
	 * @param temporal
	 * @param spatial
	 */
	public void sendTSTR(int ssrc, int remoteSSRC, int temporal, int spatial) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendTSTR(remoteSSRC, temporal, spatial);
		}
	}

	/**
	 * RFC 5104;
	 * Temporal-Spatial Trade-off Notification (TSTN). 
	 * @param ssrc local ssrc
	 * @param temporal
	 * @param spatial
	 */
	public void sendTSTN(int ssrc, int temporal, int spatial) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendTSTN(ssrc, temporal, spatial);
		}
	}

	/**
	 * RFC 5104;
	 * Full Intra frame Request (FIR).
	 * @param ssrc local ssrc
	 * @param remoteSSRC is remote ssrc
	 */
	public void sendFIR(int ssrc, int remoteSSRC) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendFIR(remoteSSRC);
		}
	}

	/**
	 * RFC 4585;
	 * Generic negative acknowledgement.
	 * @param ssrc local ssrc
	 * @param remoteSSRC is remote ssrc
	 * @param pid is packet id
	 * @param blp is bitmask of following lost
	 */
	public void sendNack(int ssrc, int remoteSSRC, int pid, int blp) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendNack(remoteSSRC, pid, blp);
		}
	}

	public void sendNack(String ip, int port, int remoteSSRC, int pid, int blp) 
	{
		int ssrc = findSSRC(ip, port);
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendNack(remoteSSRC, pid, blp);
		}
	}

	/**
	 * RFC 4585;
	 * Picture lost indication.
	 * @param ssrc local ssrc
	 * @param remoteSSRC is remote ssrc
	 */
	public void sendPLI(int ssrc, int remoteSSRC) 
	{
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendPLI(remoteSSRC);
		}
	}

	public void sendPLI(String ip, int port, int remoteSSRC) 
	{
		int ssrc = findSSRC(ip, port);
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendPLI(remoteSSRC);
		}
		else {
			// no local source known, send PLI with zero sender SSRC
			sendPLI(remoteSSRC);
		}
	}

	public void sendFIR(String ip, int port, int remoteSSRC) 
	{
		int ssrc = findSSRC(ip, port);
		RTCPLocalSource s = (RTCPLocalSource) localSources.get(new Integer(ssrc));
		if (s != null) {
			s.sendFIR(remoteSSRC);
		}
	}

	/**
	 * Sending to remote address for all SSRC
	 * @param buf
	 * @param len
	 */
	public synchronized void send(byte[] buf, int len) 
	{
		try {
			DatagramPacket dp;		
			dp = new DatagramPacket(buf, len, remoteAddress, remotePort);
			socket.send(dp);
		}
		catch (Exception e) {
			ResourceStore.error("RTCP send", e);
		}
	}

	/**
	 * Returns 0 when no local source sends to this ip and port. A lookup with 0 then finds nothing
	 * unless a local source was registered with SSRC 0.
	 */
	public int findSSRC(String ip, int port) 
	{
		int ssrc = 0;
		Enumeration en = localSources.keys();
		while (en.hasMoreElements()) {
			Integer i = (Integer) en.nextElement();
			RTCPLocalSource s = (RTCPLocalSource) localSources.get(i);
			if (ip.equals(s.getAddress()) && port == s.getPort()) {
				ssrc = i.intValue();
				break;
			}
		}
		return(ssrc);
	}

	/**
	 * RFC 4585;
	 * Picture lost indication.
	*/
	public void sendPLI(int remoteSSRC) 
	{
		byte[] buf = new byte[12];
		/*
		0               1               2               3     
		0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|V=2|P| FMT=1|      PT=206 |         length                |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		|                       SSRC of packet sender             |
		+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+=+
		|                       SSRC of media source              |
		+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	    */
		buf[0] = (byte)0x81; // version=2, pad=0, count=1
		buf[1] = (byte)PAYLOAD_FEEDBACK;
		// 12 bytes is 3 words, so the length field is 2. Bytes 4 to 7, the sender SSRC, stay zero
		// from array initialisation.
		int length = (buf.length / 4) - 1;
		buf[2] = (byte)(length >> 8);
		buf[3] = (byte)length;
		// SSRC of packet sender is zero
		buf[8] = (byte)(remoteSSRC >> 24);
		buf[9] = (byte)(remoteSSRC >> 16);
		buf[10] = (byte)(remoteSSRC >> 8);
		buf[11] = (byte)remoteSSRC;
		send(buf, buf.length);
	}

	/**
	 * Receive thread. Parses incoming RTCP packets.
	 */
	public void run() 
	{
		byte[] bstream = new byte[MAXBUFSIZE];
		DatagramPacket dp;		
		String error = null;

		while (running) {
			try {
				dp = new DatagramPacket(bstream, MAXBUFSIZE);
				socket.receive(dp);
				// Replies follow the port the peer actually sends RTCP from, but only when it
				// comes from the configured remote address.
				if (dp.getAddress().equals(remoteAddress)) {
					remotePort = dp.getPort();
				}
				byte[] bf = dp.getData();
				int len = dp.getLength(); 
				int idx = 0;
				// At least the 4-byte header and the 4-byte sender SSRC must remain before a
				// packet is read.
				while (len >= (idx + 8)) {
					/*
					0               1               2               3     
					0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3
					+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
				   |V=2|P|    RC   |      PT       |         length        |
				   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
					*/
					int length = ((bf[idx+2] << 8) & 0xff00) | (bf[idx+3] & 0xff);
					// The RTCP length field counts 32-bit words minus one, so a packet occupies
					// (length+1)*4 bytes. A packet that claims more than is left in the datagram
					// stops parsing of the rest of this compound datagram; only this message is
					// logged, after the datagram.
					if (length < 0 || ((length+1) * 4) > (len - idx)) {
						error = this + " Invalid RTCP packet from " + remoteAddress + " size=" + length + " len=" + len;
						break;
					}
					int val = bf[idx] & 0xff;
					// The low 5 bits are the report count for SR/RR and the feedback message type
					// (FMT) for types 205 and 206.
					int count = val & 0x1f;
					val = bf[idx+1] & 0xff;
					int type = val;					
					int ssrc = ((bf[idx+4] << 24)  & 0xff000000)
							| ((bf[idx+5] << 16)   & 0x00ff0000)
							| ((bf[idx+6] << 8)    & 0x0000ff00)
							| (bf[idx+7]           & 0x000000ff);				
					int offset = 8;
					if (type == SENDER_REPORT || type == RECEIVER_REPORT) {
						long now = System.currentTimeMillis();
						long sec = now / 1000L + NTP1900TO1970;
						// Milliseconds are scaled to a 32-bit NTP fraction by about 2^32/1000; 500
						// ms gives 2147483500, close to 2^31 (half a second). The middle 32 bits
						// used below take the low 16 bits of the seconds and the high 16 bits of
						// the fraction, so sec=0x12345678 with frac=0x9ABCDEF0 gives 0x56789ABC,
						// in units of 1/65536 s.
						long frac = (now - 1000L * (now / 1000L)) * NTPFRCMPL;	// NTP fractional format
						// middle 32 bits of the current NTP timestamp
						long np = (sec & 0x0000ffff) << 16 | ((frac >> 16) & 0x0000ffff);
						if (type == SENDER_REPORT) {
							long s1 = ((bf[idx+8] & 0xff) << 24)   & 0xff000000
							| ((bf[idx+9] << 16)   & 0x00ff0000)
							| ((bf[idx+10] << 8) & 0x0000ff00)
							| (bf[idx+11] & 0x000000ff);
							long s2 = ((bf[idx+12] & 0xff) << 24)  & 0xff000000
							| ((bf[idx+13] << 16) & 0x00ff0000)
							| ((bf[idx+14] << 8)  & 0x0000ff00)
							| (bf[idx+15] & 0x000000ff);
							int rtp = ((bf[idx+16] & 0xff) << 24) & 0xff000000
							| ((bf[idx+17] << 16) & 0x00ff0000)
							| ((bf[idx+18] << 8)  & 0x0000ff00)
							| (bf[idx+19] & 0x000000ff);
							int c1 = ((bf[idx+20] & 0xff) << 24) & 0xff000000
							| ((bf[idx+21] << 16) & 0x00ff0000)
							| ((bf[idx+22] << 8)  & 0x0000ff00)
							| (bf[idx+23] & 0x000000ff);
							int c2 = ((bf[idx+24] & 0xff) << 24) & 0xff000000
							| ((bf[idx+25] << 16) & 0x00ff0000)
							| ((bf[idx+26] << 8)  & 0x0000ff00)
							| (bf[idx+27] & 0x000000ff);
							// Keeps the low 16 bits of the NTP seconds and the high 16 bits of the
							// fraction, the same form as np, so later report blocks can echo it
							// back for the delay calculation.
							long lsr = ((s1 & 0xffff) << 16) | ((s2 >> 16) & 0xffff);	// middle 32 bits of NTP sender report timestamp
							RTCPRemoteSource rs = (RTCPRemoteSource) remoteSources.get(new Integer(ssrc));
							if (rs != null) {
								rs.setReportTime(lsr, np);
							}
							// A sender report with no report blocks moves straight to the next
							// packet in the compound datagram.
							if (count == 0) {
								idx += (length * 4) + 4;
								continue;
							}
							// The report blocks of a sender report start after the 8-byte header
							// and 20 bytes of sender info.
							offset = 28;
						}
						for (int i = 0; i < count; i++) {
							int lssrc = ((bf[idx+offset] << 24)     & 0xff000000)
							| ((bf[idx+offset+1] << 16)  & 0x00ff0000)
							| ((bf[idx+offset+2] << 8)   & 0x0000ff00)
							| (bf[idx+offset+3]          & 0x000000ff);
							offset += 4;
							int fl = bf[idx+offset] & 0xff;
							offset++;
							int lost = ((bf[idx+offset] << 16) & 0x00ff0000)
							| ((bf[idx+offset+1] << 8)  & 0x0000ff00)
							| (bf[idx+offset+2]      & 0x000000ff);
							offset += 2;
							// The cumulative loss is a signed 24-bit field; values above 0x7fffff
							// are negative and are counted as zero.
							if (lost > 0x007fffff) {
								// negative so ignore!
								lost = 0;
							}
							// The three offset steps together skip the 24-bit loss field.
							offset++;
							long last = ((bf[idx+offset] << 24)   & 0xff000000L)
							| ((bf[idx+offset+1] << 16) & 0x00ff0000L)
							| ((bf[idx+offset+2] << 8)  & 0x0000ff00L)
							| (bf[idx+offset+3]        & 0x000000ffL);
							offset += 4;
							long jit = ((bf[idx+offset] << 24)   & 0xff000000L)
							| ((bf[idx+offset+1] << 16) & 0x00ff0000L)
							| ((bf[idx+offset+2] << 8)  & 0x0000ff00L)
							| (bf[idx+offset+3]        & 0x000000ffL);
							offset += 4;
							long lsr = ((bf[idx+offset] << 24)   & 0xff000000L)
							| ((bf[idx+offset+1] << 16) & 0x00ff0000L)
							| ((bf[idx+offset+2] << 8)  & 0x0000ff00L)
							| (bf[idx+offset+3]        & 0x000000ffL);
							offset += 4;
							long dlsr = ((bf[idx+offset] << 24)   & 0xff000000L)
							| ((bf[idx+offset+1] << 16) & 0x00ff0000L)
							| ((bf[idx+offset+2] << 8)  & 0x0000ff00L)
							| (bf[idx+offset+3]        & 0x000000ffL);
							offset += 4;

							long delay = 0;
							if (lsr > 0) {
								// Round-trip delay as current middle-NTP time minus the echoed
								// last-SR time minus the peer's hold time, all in 1/65536 s. A
								// zero LSR means the peer has no sender report from us yet, so
								// delay stays 0.
								delay = np - lsr - dlsr;
							}
							RTCPLocalSource ls = (RTCPLocalSource) localSources.get(new Integer(lssrc));
							// The fraction-lost byte can be 0 to 255; it is clamped to 100 before
							// being stored.
							if (fl > 100) {
								// don't trust it!
								fl = 100;	
							}
							if (ls != null) {
								ls.updateInfo(ssrc, fl, lost, last, jit, delay, video);
							}
						}
					}
					else if (type == SOURCE_DESCRIPTION || type == GOODBYE || type == APPLICATION_DEFINED) {
						// just ignore
					}
					else if (type == RTP_FEEDBACK) {
						// Only FMT 1 (generic NACK) and FMT 3/4 (TMMBR/TMMBN) are read; other RTP
						// feedback types are skipped by length.
						if (count == 1) {
							// Generic NACK
							int media = ((bf[idx+8] << 24)     & 0xff000000)
							| ((bf[idx+9] << 16)  & 0x00ff0000)
							| ((bf[idx+10] << 8)   & 0x0000ff00)
							| (bf[idx+11]          & 0x000000ff);
							int pid = ((bf[idx+12] << 8)   & 0x0000ff00)
							| (bf[idx+13]          & 0x000000ff);
							int blp = ((bf[idx+14] << 8)   & 0x0000ff00)
							| (bf[idx+15]          & 0x000000ff);
							if (video != null)
								video.nack(ssrc, media, pid, blp);
						}
						else if (count == 3 || count == 4) {
							// TMMBR / TMMBN
							int rssrc = ((bf[idx+12] << 24)     & 0xff000000)
							| ((bf[idx+13] << 16)  & 0x00ff0000)
							| ((bf[idx+14] << 8)   & 0x0000ff00)
							| (bf[idx+15]          & 0x000000ff);
							// TMMBR/TMMBN bitrate is a 6-bit exponent and 17-bit mantissa:
							// mant=1000, exp=10 gives 1,024,000 bits/s. FMT 3 is the request, FMT
							// 4 the notification.
							int exp = (bf[idx+16] >> 2) & 0x3f;
							int mant = ((bf[idx+16] & 0x03) << 15) 
							| ((bf[idx+17] << 7) & 0x7f80)
							| ((bf[idx+18] >> 1) & 0x7f);
							double bits = (double)mant * Math.pow(2, exp);
							if (video != null)	
								if (count == 3)
									video.rateChangeRequest(ssrc, rssrc, bits);
								else 
									video.rateChangeNotification(ssrc, bits);
						}
					}
					else if (type == PAYLOAD_FEEDBACK) {
						// Payload feedback types handled: FMT 1 PLI, 4 decoder refresh, 5/6
						// temporal-spatial request and notification. Each is passed on only when a
						// VideoSocket was given.
						if (count == 1) {
							// Picture lost indication (PLI)
							int media = ((bf[idx+8] << 24)     & 0xff000000)
							| ((bf[idx+9] << 16)  & 0x00ff0000)
							| ((bf[idx+10] << 8)   & 0x0000ff00)
							| (bf[idx+11]          & 0x000000ff);
							if (video != null)
								video.pictureLostIndication(ssrc, media);
						}
						else if (count == 4) {
							// Decoder Refresh Request
							int media = ((bf[idx+12] << 24)     & 0xff000000)
							| ((bf[idx+13] << 16)  & 0x00ff0000)
							| ((bf[idx+14] << 8)   & 0x0000ff00)
							| (bf[idx+15]          & 0x000000ff);
							if (video != null)
								video.decoderRefreshRequest(ssrc, media);
						}
						else if (count == 5 || count == 6) {
							// Temporal Spatial Trade-off
							int rssrc = ((bf[idx+12] << 24) & 0xff000000);
							rssrc |= ((bf[idx+13] << 16) & 0x00ff0000);
							rssrc |= ((bf[idx+14] << 8) & 0x0000ff00);
							rssrc |= (bf[idx+15] & 0xff);
							// Reads the first byte after the media SSRC as the temporal value and
							// the low 5 bits of the fourth byte as spatial.
							int temporal = bf[idx+16] & 0xff;
							// byte +17 is sequence counter starting by zero
							int spatial = bf[idx+19] & 0x1f;
							if (video != null)
								if (count == 5)
									video.temporalSpatialRequest(ssrc, rssrc, temporal, spatial);
								else
									video.temporalSpatialNotification(ssrc, temporal, spatial);
						}
					}
					idx += (length * 4) + 4;
				}
				if (error != null) {
					ResourceStore.toLog(error);   
					error = null;
				}
			}
			catch (IOException e) {
				// ignore
				break;
			}
			catch (Throwable e) {
				// Any other failure, including a short or malformed packet, is printed and the
				// loop goes on with the next datagram.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unmapped payload types give an empty string.
	 */
	private String getCodecName(int pt) 
	{
		String name = "";
		switch (pt) {
			case 18:
				name = "G.729";	// RFC 3551
			break;
			case 0:
				name = "G.711U";	
			break;
			case 8:
				name = "G.711A";		
			break;
			case 4:
				name = "G.723";	// RFC 3551
			break;
			case 110:
				name = "opus";	// dynamic
			break;
		}
		return(name);
	}

}
