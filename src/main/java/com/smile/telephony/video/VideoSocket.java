/*
 * Sends and receives video as RTP over one UDP socket, with RTCP on the next port up.
 * createDatagramSocket binds both sockets. setStunAddress and setRemoteAddress decide which
 * address is advertised and where packets go. The run loop is the receive thread, started by
 * startReceive. It orders incoming packets by sequence number in queue and tracks gaps in nacks,
 * sending NACKs or picture-loss requests. checkProcess and the codec handlers turn complete runs
 * of packets into Frames for the FrameBuffer; in pipe mode packets are relayed unchanged. RTCP
 * feedback callbacks pass rate, format, key-frame and retransmission requests to the routed
 * VideoResource or to the transmitter. The receive thread and the setters share remoteAddress,
 * remotePort, first and payloadType.
 */
package com.smile.telephony.video;

import com.smile.net.StunClient;
import com.smile.telephony.rtp.RTCP;
import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;
import com.smile.telephony.rtp.SRTP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * run is the receive loop; startReceive runs it on its own thread, and close stops it.
 */
public class VideoSocket implements Runnable {

	/**
	 * Default for mtu; getMTU returns it until setMTU replaces it.
	 */
	private static final int MTU = 1250;
	/**
	 * Largest sequence gap answered with NACKs; a larger gap is treated as a lost picture. It is
	 * also how many sequence numbers before the queue head checkProcess scans for due NACKs.
	 */
	private static final int MAXSEQLOST = 15;
	/**
	 * Three-byte start code written before each H.264 NAL unit that goes into fuaBuffer.
	 */
	private static final byte[] NAL_PREFIX = new byte[]{0,0,1};

	private static final int RCVBUF = 262144;
	private static final int SNDBUF = 524288;
	private static final int RCVBUFDELAY = 3000;
	
	/**
	 * Size of each receive buffer; DatagramSocket.receive drops the excess bytes of a longer
	 * datagram.
	 */
	public static final int MAXBUFSIZE = 8192;
	
	public static Random random = new Random(System.currentTimeMillis());
	
	private int localPort;
	/**
	 * Port advertised to the peer: localPort, or the mapped port when STUN returned one.
	 */
	private int exposedLocalPort;
	/**
	 * Stays null when the socket is bound to a wildcard or loopback address.
	 */
	private String localAddress;
	/**
	 * Set by setRemoteAddress; makes run send probe packets and poll every 100 ms for up to 5
	 * seconds before it waits normally.
	 */
	private boolean dmz;

	private String cryptoParameters;
	
	private SipVideoPort media;
	private DatagramSocket socket;
	private RTCP rtcp;
	private InetAddress remoteAddress;
	private int remotePort;
	
	private VideoSocketTransmitter transmitter;
	
	private int mtu = MTU;
	// receive buffer delay in 90 kHz clock units
	private long minRcvBufferDelay = 270000;
	/**
	 * Current reorder and retransmit window, in the same 90 kHz units; receiver reports raise it
	 * to 90 times the round trip, but never below minRcvBufferDelay.
	 */
	private long rcvBufferDelay = minRcvBufferDelay;
	/**
	 * Milliseconds; used as the retry interval for repeated NACKs and as a floor on the spacing of
	 * picture-loss requests.
	 */
	private int roundTripDelay = 200;
	/**
	 * Rate control state: reductions stop at minMediaRate, increases stop at maxMediaRate (the
	 * highest rate reported), and targetRate is the last rate sent in a TMMBN.
	 */
	private double minMediaRate = 32000;
	private double maxMediaRate = 0;
	private double targetRate = Integer.MAX_VALUE;
	/**
	 * Counts loss-free receiver reports in a row, taken while targetRate is below maxMediaRate.
	 */
	private int llcount = 0;
	
	/**
	 * srtpT encrypts outgoing packets and srtpR decrypts incoming ones; null means no SRTP in that
	 * direction.
	 */
	private SRTP srtpT;
	private SRTP srtpR;
	
	private boolean running;

	/**
	 * nat is true while localAddress holds a STUN-mapped address. sym lets the first packet
	 * received redirect the remote address. first makes the next packet re-learn the source and
	 * reset receive state.
	 */
	private boolean nat;
	private boolean sym;
	private boolean first;

	/**
	 * True while the receive thread is running.
	 */
	private boolean inwork = false;
	
	private VideoCapability capability;
	private int payloadType;
	/**
	 * Feedback the remote side supports (nack, pli) and a pending FIR to send once a restarted
	 * receiver sees its first packet.
	 */
	private boolean nack = false;
	private boolean fir = false;
	
	private boolean pli = false;
	/**
	 * Time in ms of the last picture-loss request, used to rate-limit them.
	 */
	private long last_pli = 0;
	private FrameBuffer output;
	
	/**
	 * Received packets not yet assembled, sorted by sequence number with 16-bit wrap taken into
	 * account.
	 */
	private Vector<RTPPacket> queue = new Vector<RTPPacket>();
	/**
	 * Maps a missing sequence number to the time in ms when a NACK for it becomes due.
	 */
	private Hashtable nacks = new Hashtable();
	private int expectedSeqnumber;
	/**
	 * RTP timestamp of the last frame passed on or given up; packets at or before it are dropped.
	 */
	private long passedTimestamp;
	/**
	 * Collects the bitstream of the frame being assembled.
	 */
	private ByteArrayOutputStream fuaBuffer;
	/**
	 * Most recent frame that held an IDR, SPS or PPS; it is put back into output after an
	 * unrecoverable loss.
	 */
	private Frame lastKeyFrame;
	
	/**
	 * Statistics counters; each getter returns its value and resets it to zero.
	 */
	private int totalPacketsSent = 0;
    private int totalOctetsSent = 0;
    private int totalPacketsReceived = 0;
    private int totalOctetsReceived = 0;
    
	/**
	 * Socket whose received RTP and RTCP are relayed onward without decoding; null when frames are
	 * decoded locally.
	 */
	private VideoSocket pipe;
    private int currentSsrc;
    /**
     * Previous SSRC after a source switch; it is nonzero for 3 seconds, and during that time no
     * further switch is accepted.
     */
    private int oldssrc;

	public VideoSocket(SipVideoPort media) {
		this.media = media;
		this.localPort = 0;
	}

	/**
	 * Binds RTP to the given port and RTCP to that port plus one on the same address. If port is
	 * 0, RTP gets an ephemeral port and RTCP takes the next one. A trafficClass of 0 keeps the
	 * default, and a failure to set it is ignored. If the RTCP bind fails, the RTP socket is
	 * closed and the error is rethrown.
	 */
	public void createDatagramSocket(int port, InetAddress address, int trafficClass, boolean allowSym) throws Exception{
		socket = new DatagramSocket(port, address);
		localPort = socket.getLocalPort();
		exposedLocalPort = localPort;
		
		if( !address.isAnyLocalAddress() && !address.isLoopbackAddress() )
			localAddress = address.getHostAddress();

		if( trafficClass != 0 ) try{socket.setTrafficClass(trafficClass);}catch(Exception e){}
		
		try{
			rtcp = new RTCP(this, new DatagramSocket( socket.getLocalPort()+1, address));
		}catch(Exception e){
			socket.close();
			throw e;
		}
		// The remote side may have been set before the sockets existed, so RTCP picks it up here.
		if( remoteAddress != null )
			rtcp.setRemoteAddress(remoteAddress, remotePort+1);
		rtcp.setReportInterval(2500);
		rtcp.open();
        sym = allowSym;
        running = true;
	}

	/**
	 * Sends the STUN request from the media socket itself, so the mapped address and port describe
	 * this RTP port. Without a reply, the advertised address stays unchanged.
	 */
	public void setStunAddress( InetAddress insideAddress, int insidePort ){
		if( insideAddress == null ) return;
		StunClient stun = new StunClient(socket);
		stun.sendRequest( insideAddress, insidePort );
		String a = stun.getReturnAddress();
		if( a != null ){
			localAddress = a;
			exposedLocalPort = stun.getReturnPort();
			nat = true;
		}
	}
	
	/**
	 * Drops the STUN mapping when it differs from the address the socket is bound to. Afterwards
	 * the bound port is advertised and no address is advertised.
	 */
	public void redefineMedia(){
		if( nat && localAddress != null ){
			String local = socket.getLocalAddress().getHostAddress();
			if( !localAddress.equals( local ) ){
				localAddress = null;
				exposedLocalPort = localPort;
				nat = false;
			}
		}
	}
	
	public void setRemoteAddress( InetAddress address, int port, boolean allowSym ){
		dmz = true;
		
		// A public peer replaced by a site-local one is reached directly, so the NAT mapping is no
		// longer advertised.
		if( nat && remoteAddress != null && !remoteAddress.isSiteLocalAddress() && address.isSiteLocalAddress() ){
			localAddress = null;
			exposedLocalPort = localPort;
			nat = false;
		}
		
		remoteAddress = address;
		remotePort = port;
		if( rtcp != null )
			rtcp.setRemoteAddress(remoteAddress, remotePort+1);

		// Makes the receive thread re-learn the source from the next packet and reset its queue.
		first = true;
		
		toLog("setRemoteVideoAddress " + remoteAddress + ":" + remotePort + " dmz=" + dmz + " localAddress=" + localAddress+ ":" + exposedLocalPort );
	}
	
	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public String getCryptoParameters() {
		return cryptoParameters;
	}

	public void setMTU( int mtu ){
		this.mtu = mtu;
	}
	
	public int getMTU(){
		return mtu;
	}

	/**
	 * Converts milliseconds to 90 kHz ticks; for example, 40 ms gives 3600. The current window is
	 * reset to the new minimum as well.
	 */
	public void setMinBuffer( int delay ){
		rcvBufferDelay = minRcvBufferDelay = delay*90;
	}

	/**
	 * Returns the current window in 90 kHz ticks, not in milliseconds.
	 */
	public long getMaxBuffer(){
		return rcvBufferDelay;
	}

	public String toString() {
		return "VideoSocket " + remoteAddress + ":" + remotePort;
	}
	
	/**
	 * The sockets are closed on a separate thread. Closing unblocks receive in run, which then
	 * ends without logging an error because running is already false.
	 */
	public void close() {
		running = false;
		if( transmitter != null)
			transmitter.close();
		
		new Thread(){
			public void run(){
				if( rtcp != null) rtcp.close();
				if( socket != null) socket.close();

			}
		}.start();
	}
	
	public void removeCryptoParameters() {
		cryptoParameters = null;
		srtpT = null;
		srtpR = null;
	}

	/**
	 * A null argument leaves that direction's SRTP context unchanged; only the transmit parameters
	 * are kept for getCryptoParameters.
	 */
	public void setCryptoParameters( String tsm, String rcv ) throws Exception {
		toLog("setCryptoParameters tsm="+tsm+" rcv="+rcv );
		this.cryptoParameters = tsm;
		if( tsm != null )
			srtpT = new SRTP( tsm );
		if( rcv != null )
			srtpR = new SRTP( rcv );
	}
	
	/**
	 * Uses the same key for both directions.
	 */
	public void setCryptoKey( byte[] key ) {
		srtpT = new SRTP( key );
		srtpR = new SRTP( key );
		toLog("setCryptoKey srtpT="+srtpT + " srtpR="+srtpR);
	}
	

	public Vector getSessionInfo(){
		return rtcp.getSessionInfo();
	}
	
	public String getReceiveCodec(){
		return rtcp.getReceiveCodec();
	}

	public String getSendCodec(){
		return rtcp.getReceiveCodec();
	}
	
	/**
	 * Read-and-reset: each call returns the count since the previous call.
	 */
	public int getPacketsSent() {
		int ps = totalPacketsSent;
		totalPacketsSent = 0;
		return ps;
	}

	public int getOctetsSent() {
		int os = totalOctetsSent;
		totalOctetsSent = 0;
		return os;
	}

	public int getPacketsReceived() {
		int ps = totalPacketsReceived;
		totalPacketsReceived = 0;
		return ps;
	}

	public int getOctetsReceived() {
		int os = totalOctetsReceived;
		totalOctetsReceived = 0;
		return os;
	}
	
	public int getPacketsLost() {
		return rtcp.getPacketsLost();
	}

	public int getJitter() {
		return rtcp.getJitter();
	}

	public int getJitterMax() {
		return rtcp.getJitterMax();
	}

	public int getPacketsSentLost() {
		return rtcp.getPacketsSentLost();
	}

	public int getJitterFarEnd() {
		return rtcp.getJitterFarEnd();
	}

	public int getDelay() {
		return rtcp.getDelay();
	}

	public int getDelayMax() {
		return rtcp.getDelayMax();
	}
	
	/**
	 * Actual bound port, whereas getLocalPort returns the advertised one.
	 */
	public int getSocketLocalPort() {
		return socket.getLocalPort();
	}
	
	public int getLocalPort() {
		return exposedLocalPort;
	}

	public String getLocalAddress() {
		return localAddress;
	}
	
	public int getRemotePort() {
		return remotePort;
	}
	
	/**
	 * Creates the RTP session through media if no socket exists yet.
	 */
	public void startReceiver(VideoCapability capability, FrameBuffer buffer, Object next ){
		if(socket == null)
			media.createRTPSession(this);
		startReceive( capability, buffer, next );
	}

	public void stopReceiver(){
		if( inwork )
			stopReceive();
	}

	/**
	 * The transmitter is created once and reused on later starts.
	 */
	public void startTransmitter( VideoCapability capability, FrameBuffer buffer){
		if(socket == null)
			media.createRTPSession(this);
		
		if( this.transmitter == null )
			this.transmitter = new VideoSocketTransmitter(this);
		
		transmitter.start(capability, buffer);
	}

	public void stopTransmitter(){
		if( transmitter != null )
			transmitter.stop();
	}

	public boolean isTransmit(){
		return transmitter != null && transmitter.isRunning();
	}

	public int getTransmitCodecType(){
		if( transmitter == null )
			return -1;
		
		return transmitter.getPayloadType();
	}

	/**
	 * Returns -1 while the receive thread is not running.
	 */
	public int getReceiveCodecType(){
		if( !inwork )
			return -1;
		
		return getPayloadType();
	}

	/**
	 * Relays raw RTCP from the peer to the piped socket, if there is one.
	 */
	public void onRTCPPacket( byte[] data, int size ) throws Exception {
		VideoSocket pipeSocket = getPipe();
		if( pipeSocket != null )
			pipeSocket.sendRTCPPacket(data, size);
	}
	
	/**
	 * Raises the rate by 32768 on the fourth loss-free report in a row while below maxMediaRate. A
	 * loss fraction above 2 scales min(targetRate, maxMediaRate) by max((100-2*part)/100, 0.5);
	 * for example, 500000 at part 10 becomes 400000, and part 30 is clamped to a factor of 0.5. A
	 * nearend of 300 gives roundTripDelay 420 and a window of 37800 ticks, which the 270000
	 * default minimum still overrides.
	 */
	public void onReceiverReport(int source, int ssrc, double mediaRate, double part, long nearend){
    	toLog( " ssrc" + ssrc + ": fraction=" + part + " mediaRate="+mediaRate + " targetRate="+targetRate + " maxMediaRate="+maxMediaRate);
    	if( mediaRate > maxMediaRate )
    		maxMediaRate = mediaRate;
    	
    	if( part == 0 ){
    		if( targetRate < maxMediaRate && ++llcount > 3 ){
    			adjustRate( ssrc, source, targetRate + Math.pow( 2, 15 ) );
    			llcount = 0;
    		}
    	} else {
    		llcount = 0;
    		if( part > 2 && targetRate > minMediaRate )
    			adjustRate( ssrc, source, Math.min( targetRate, maxMediaRate ) * Math.max( (100-2*part)/100, 0.5 ) );
    	}
    	
    	if( nearend > 0 ){
    		roundTripDelay = (int) (nearend * 1.4);
    		rcvBufferDelay = Math.max( roundTripDelay*90, minRcvBufferDelay );
    	}
	}

	/**
	 * The routed resource decides the rate; -1 means no change, and any other value is announced
	 * by TMMBN and recorded as targetRate. A resource that is not a SipVideoPort is only consulted
	 * for the transmitter's own SSRC.
	 */
	public void adjustRate(int ssrc, int source, double targetRate){
		if( media.isCallDisconnected() )
			return;
			
		VideoResource resource = media.getRoutedVideoResource();
		if( resource != null ){
			if( !(resource instanceof SipVideoPort) && transmitter != null && transmitter.getSyncSource() != source )
				return;
			
			double new_targetRate = resource.adjustRate( media, ssrc, source, targetRate);
			if( new_targetRate != -1 )
				sendTMMBN( source, new_targetRate );
						
			toLog(" adjustRate rate=" +targetRate + " newrate=" +new_targetRate +" targetRate="+this.targetRate );
		}
	}
	
	public void rateChangeRequest(int ssrc, int source, double rate){
		toLog(" RTP_FEEDBACK: TMMBR ssrc=" + ssrc + " rsrc=" + source + " rate="+rate);
		adjustRate( ssrc, source, rate);
	}

	/**
	 * Passes the notification on only when the route leads to another SIP video port.
	 */
	public void rateChangeNotification(int ssrc, double rate){
		toLog(" RTP_FEEDBACK: TMMBN ssrc=" + ssrc + " rate="+rate );
		
		VideoResource resource = media.getRoutedVideoResource();
		if( resource instanceof SipVideoPort )
			((SipVideoPort)resource).sendRateNotification( ssrc, rate);
	}
	
	public void temporalSpatialRequest(int ssrc, int source, int n, int index ) {
		toLog(" RTP_FEEDBACK: TSTR ssrc=" + ssrc + " rsrc=" + source + " seq="+n + " index="+index );
			
		VideoResource resource = media.getRoutedVideoResource();
		if( resource != null ){
			int newindex = resource.adjustFormat( media, ssrc, source, n, index);
			if( newindex != -1 )
				sendTSTN( source, n, newindex );
						
			toLog(" temporalSpatialRequest seq=" +n + " newindex=" +newindex );
		}
	}
	
	public void temporalSpatialNotification(int ssrc, int n, int index ) {
		toLog(" RTP_FEEDBACK: TSTN ssrc=" + ssrc + " seq="+n + " index="+index );
		
		VideoResource resource = media.getRoutedVideoResource();
		if( resource instanceof SipVideoPort )
			((SipVideoPort)resource).sendFormatNotification( ssrc, n, index );
	}
	
	/**
	 * Besides asking the routed resource for a key frame, clears the transmitter's store.
	 */
	public void pictureLostIndication( int ssrc, int source ) {
		toLog(" RTP_FEEDBACK: PLI ssrc=" + ssrc + " rsrc=" + source );
		VideoResource resource = media.getRoutedVideoResource();
		if( resource != null ){
			resource.keyFrameRequest( media, ssrc, source );
		}

		if( transmitter != null )
			transmitter.clearStore();
	}
	
	public void decoderRefreshRequest( int ssrc, int source ) {
		toLog(" RTP_FEEDBACK: FIR ssrc=" + ssrc + " rsrc=" + source );
		VideoResource resource = media.getRoutedVideoResource();
		if( resource != null ){
			resource.decoderRefreshRequest( media, ssrc, source );
		}
	}
	
	/**
	 * Forwards the NACK to a routed SIP video port; otherwise the local transmitter handles it.
	 */
	public void nack( int ssrc, int source, int n, int bmask ) {
		VideoResource resource = media.getRoutedVideoResource();
		if( resource instanceof SipVideoPort )
			((SipVideoPort)resource).nackRequest( ssrc, source, n, bmask );
		else if( transmitter != null ){
				transmitter.nackReceived( source, n, bmask );
		}
	}
	
	public void sendNack( int ssrc, int source, int n, int bmask ) {
		rtcp.sendNack(ssrc, source, n, bmask);
	}
	
	public void sendFIR( int ssrc, int source ) {
		rtcp.sendFIR(ssrc, source);
		toLog(" sendFIR: ssrc=" + ssrc + " mssrc=" + source );
	}
	
	public void sendPLI( int ssrc, int source ) {
		rtcp.sendPLI(ssrc, source);
		toLog(" sendPLI: ssrc=" + ssrc + " mssrc=" + source + " ls="+rtcp.getLocalSources().keySet() );
	}
	
	public void sendTMMBR( int ssrc, int source, double rate) {
		rtcp.sendTMMBR(ssrc, source, rate);
		toLog(" sendTMMBR: ssrc=" + ssrc + " rsrc=" + source + " rate="+rate );
	}
	
	/**
	 * Records the announced rate as the new targetRate for later receiver reports.
	 */
	public void sendTMMBN( int source, double rate) {
		rtcp.sendTMMBN(source, rate);
		this.targetRate = rate;
		toLog(" sendTMMBN: rsrc=" + source + " rate="+rate );
	}
	
	/**
	 * An ssrc of 0 is looked up from the current remote address and port.
	 */
	public void sendTSTR( int ssrc, int source, int n, int index ) {
		if( ssrc == 0 )
			ssrc = rtcp.findSSRC(remoteAddress.getHostAddress(), remotePort);
		
		rtcp.sendTSTR(ssrc, source, n, index);
		toLog(" sendTSTR: ssrc=" + ssrc + " rsrc=" + source + " seq="+n + " index="+index );
	}
	
	public void sendTSTN( int source, int n, int index ) {
		rtcp.sendTSTN(source, n, index);
		toLog(" sendTSTN: rsrc=" + source + " seq="+n + " index="+index );
	}
	
	public void sendRTCPPacket( byte[] data, int size ) throws Exception {
		rtcp.send(data, size);
	}
	
	public void sendRTPPacket( byte[] data, int size ) throws Exception {
		sendRTPPacket( new RTPPacket(data, size), srtpT );
	}

	public void sendRTPPacket( RTPPacket packet ) throws Exception {
		sendRTPPacket( packet, srtpT );
	}

	/**
	 * Does nothing until the socket is running and a remote address is known. Encryption works on
	 * the packet passed in. The send is synchronized so that concurrent senders take turns on the
	 * socket. The octet count adds a fixed 20 per packet.
	 */
	public void sendRTPPacket( RTPPacket packet, SRTP srtp ) throws Exception {
		if( !running || remoteAddress == null )
			return;
		
		if( srtp != null )
			srtp.encrypt(packet);
		
		try{
			synchronized( this ){
				socket.send( new DatagramPacket(packet.getBuffer(), packet.getSize(), remoteAddress, remotePort) );
			}

			rtcp.onSendData(packet, remoteAddress.getHostAddress(), remotePort);
			
			totalPacketsSent++;
			totalOctetsSent+=(packet.getSize()+20);
		}catch( Exception e ){
			// If even the first send fails, sending switches to the server address from media;
			// later failures are dropped without notice.
			if( totalPacketsSent == 0 && media.getServerAddress() != null ){
				remoteAddress = media.getServerAddress();
				rtcp.setRemoteAddress(remoteAddress, remotePort+1);
				ResourceStore.toLog( "setRemoteAddress " + remoteAddress );
			}
		}
	}
	
	/**
	 * Sends a 16-byte RTP packet with payload type 0 to the RTCP port unencrypted, then to the RTP
	 * port, encrypted when srtpT is set. This lets the peer see traffic from both ports. Errors
	 * are printed and swallowed.
	 */
	public void sendDumb( int pt ){
		try {
			RTPPacket udppacket = new RTPPacket(16);
            udppacket.setPayloadType(0);
            udppacket.setTimestamp( System.currentTimeMillis() );
            udppacket.setSequenceNumber( 1 );
            
            rtcp.send(udppacket.getBuffer(), udppacket.getSize());

            if( srtpT != null )
            	srtpT.encrypt(udppacket);
            
            DatagramPacket packet = new DatagramPacket(udppacket.getBuffer(), udppacket.getSize(), remoteAddress, remotePort);
			socket.send(packet);
			toLog("VideoReceiver-" + hashCode() + " send " + packet.getLength() +" byte packet to " + remoteAddress + ":"+ remotePort );
		} catch ( Exception e ) {
			System.out.println( "Sending initial packet: " + e.toString() );
		}
	}
	
	/**
	 * Calling this again while the thread is running only swaps the settings and sets fir, so a
	 * FIR goes out on the next first packet. Only a SipVideoPort next hop enables pipe mode.
	 */
	public void startReceive(VideoCapability capability, FrameBuffer output, Object next) {
		this.capability = capability;
		this.output = output;
		this.pipe = next instanceof SipVideoPort? ((SipVideoPort)next).getVideoSocket() : null;
		this.payloadType = capability.getRTPType();
		this.fuaBuffer = new ByteArrayOutputStream(1024);
		this.pli = this.capability.hasCapability("nack pli");
		this.nack = this.capability.hasCapability("nack");
		
		toLog( "start VideoReceiver inwork="+inwork+ " buffer=" + this.output + " payloadType="+this.payloadType + " fb="+capability.getCapabilities() + " pli="+this.pli + " nack="+this.nack );
		if( !inwork ){
			inwork = true;
			new Thread(this, "VideoReceiver-"+localPort).start();
		} else {
			fir = true;
		}

	}
	
	/**
	 * The thread keeps running: payloadType -1 makes run discard every packet, and first makes a
	 * later start re-learn the source.
	 */
	public void stopReceive() {
		toLog( "STOP VideoReceiver. buffer=" + this.output );
		payloadType = -1;
		this.output.dispose();
		pipe = null;
		first = true;
	}
	
	public int getPayloadType() {
		return payloadType;
	}
	
	public boolean isPipeMode(){
		return pipe != null;
	}
	
	public VideoSocket getPipe() {
		return this.pipe;
	}
	
	/**
	 * Receives until close. Each packet is validated and decrypted, the source is learned on the
	 * first packet, and the packet is then relayed to pipe or inserted into queue. queue drives
	 * NACKs and frame assembly.
	 */
	public void run() {
		long dmzDeadline = 0;
		int socketTimeout = media.getEndpoint().getSocketTimeout();

		// In dmz mode a probe is sent and the 100 ms timeout lets the timeout handler resend it
		// until the 5-second deadline.
		if( dmz ){
			sendDumb( payloadType );
			dmzDeadline = System.currentTimeMillis() + 5000;
			try{socket.setSoTimeout( 100 );}catch( SocketException e ){}
		} else if( socketTimeout > 0 ){
			try{socket.setSoTimeout( socketTimeout );}catch( SocketException e ){}
		}

		long lastTimestamp = 0;
		
		toLog( "Run VideoReceiver-"+hashCode() + " codec=" + capability.getCodec()+ " dmztimeout="+dmzDeadline+ " socketTimeout="+socketTimeout + " socket="+socket+ " srtp="+srtpR+" running="+running+ " pipe="+pipe);
		while( running ){
			try {
				// A fresh buffer for each datagram means packets held in queue never share storage
				// with later receives.
				byte[] buffer = new byte[MAXBUFSIZE];
				DatagramPacket packet = new DatagramPacket(buffer, MAXBUFSIZE);
				socket.receive( packet );
				// A stopped receiver still drains the socket but drops everything.
				if( payloadType == -1 )
					continue;

				RTPPacket rtppacket = new RTPPacket( packet.getData(), packet.getLength() );
				
				// 13 bytes is the 12-byte RTP fixed header plus at least one payload byte.
				if( rtppacket.getSize() < 13 || rtppacket.getPayloadType() != payloadType ){
					toLog("VideoReceiver: invalid packet: ssrc="+rtppacket.getSyncSource() + " sn="+rtppacket.getSequenceNumber() + " ts="+rtppacket.getTimestamp() + " type="+rtppacket.getPayloadType()+ " psize="+rtppacket.getPayloadSize() + " size="+rtppacket.getSize());
					continue;
				}
				
				int n = rtppacket.getSequenceNumber();
				long timestamp = rtppacket.getTimestamp();
				int ssrc = rtppacket.getSyncSource();

				if( srtpR != null ) try{
					srtpR.decrypt(rtppacket, !nack);
				}catch( Exception e ){
					toLog("VideoReceiver decrypt - " + e );
					continue;
				}
				
				rtppacket.setVersion(RTP.VERSION);
				
				// The source of the first packet after a (re)start or a new remote address becomes
				// the remote when none is known, or when sym is set and it differs.
				if( first ){
					InetAddress a = packet.getAddress();
					int p = packet.getPort();
					
					toLog("VideoReceiver: receivedAddress="+a+":"+p + " remoteAddress="+remoteAddress+":"+remotePort + " sym="+sym);

					if( remoteAddress == null || sym && (p != remotePort || !a.equals( remoteAddress)) ){
						remoteAddress = a;
						remotePort = p;
						rtcp.setRemoteAddress(remoteAddress, remotePort+1);
					}
					first = false;

					// Leaves probing mode as soon as media arrives.
					if( dmzDeadline > 0 ){
						dmzDeadline=0;
						socket.setSoTimeout( socketTimeout );
					}
					
					// A restart asks for a full refresh; otherwise, joining mid-stream without an
					// SPS asks for a new picture, subject to the rate limit in pictureLost.
					if( fir ){
						rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc );
						fir = false;
					} else {
						if( !isStartSequence( rtppacket ) )
							pictureLost( ssrc, System.currentTimeMillis() );
					}					
					
					// Resynchronises sequence tracking on this packet and discards state from any
					// earlier stream.
					expectedSeqnumber = n;
					currentSsrc = ssrc;
					queue.clear();
					nacks.clear();
					lastTimestamp = timestamp;
				}

				// Pause mode drops packets, but they still reach the RTCP statistics below.
				if( pipe != null ){
					pipe.sendRTPPacket(rtppacket.getBuffer(), rtppacket.getSize());
				} else if( !output.isPauseMode() ){
					if( rtppacket.getPayloadOffset() >= rtppacket.getSize() ){
						toLog("VideoReceiver: invalid packet payload: ssrc="+ssrc + " sn="+n + " ts="+timestamp + " type="+rtppacket.getPayloadType()+ " psize="+rtppacket.getPayloadSize() + " size="+rtppacket.getSize() + " offset="+rtppacket.getPayloadOffset());
						continue;
					}

					// A new SSRC is accepted only if it is nonzero and no switch happened in the
					// last 3 seconds; other foreign packets are dropped. Acceptance clears the
					// queue, the NACKs and the output buffer.
					if( ssrc != currentSsrc ){
						if( oldssrc != 0 || ssrc == 0 )
							continue;
						
						toLog("New SSRC packet sn="+n+" ts="+timestamp + " passedTimestamp="+passedTimestamp + " oldssrc="+oldssrc + " ssrc="+ssrc);
						oldssrc = currentSsrc;
						currentSsrc = ssrc;
						
						expectedSeqnumber = (n+1) & 0xFFFF;
						passedTimestamp = 0;
						queue.clear();
						nacks.clear();
						output.reset();
							
						Utils.getTimer().schedule(new TimerTask(){ public void run(){oldssrc = 0;}}, 3000);
						
						lastTimestamp = timestamp;
					}

					// Handles 32-bit timestamp wrap: if passedTimestamp is 0xFFFFFF00 and the
					// timestamp is 0x100, the raw delta of -0xFFFFFE00 becomes 0x200, so the
					// packet is kept.
					long tsDelta = timestamp - passedTimestamp;
					if( tsDelta < -0x80000000l )
						tsDelta += 0x100000000l;
					// Belongs to a frame already passed on or given up.
					if( tsDelta <= 0 )
						continue;

					// find the insertion point ordered by sequence number, dropping duplicates
					int index = queue.size()-1;
					boolean restore = false;
					
					// Scans from the tail for the first packet this one follows. delta < -0x8000
					// means n has wrapped past it; for example, n = 3 after 65534 gives -65531, so
					// 3 goes after 65534.
					for( ; index >= 0; index-- ){
						int delta = n-queue.elementAt( index ).getSequenceNumber();
						if( delta > 0 || delta < -0x8000 )
							break;
						if( delta == 0 ){
							restore = true;
							break;
						}
					}
						
					if( restore )
						continue;

					queue.insertElementAt( rtppacket, index+1);
					
					long now = System.currentTimeMillis();

					// Distance from the expected number, corrected for wrap; expected 100 and n
					// 103 give diff 3.
					int diff = n-expectedSeqnumber;
					if( diff < -0x8000 )
						diff += 0x10000;

					if( diff > 0 ){
						// A small gap schedules NACKs for each missing number 25 ms from now,
						// which leaves time for reordered packets. With the example above, that is
						// 100, 101 and 102.
						if( diff <= MAXSEQLOST && nack ){
							long time = now + 25;
							nacks.put( expectedSeqnumber, time);
							for( int i = 1; i < diff; i++ )
								nacks.put( (expectedSeqnumber+i), time);
						} else if( diff > MAXSEQLOST || isIFrame( rtppacket ) ){
							if( !isStartSequence( rtppacket ) ){
								pictureLost( ssrc, now );
								expectedSeqnumber = (n+1) & 0xFFFF;
								lastTimestamp = timestamp;
								continue;
							}
						}
					}

					// A late packet (diff < 0) fills a hole, so its pending NACK is removed.
					if( diff >= 0 ){
						expectedSeqnumber = (n+1) & 0xFFFF;
						lastTimestamp = timestamp;
					} else if( nack ){
						nacks.remove( n );
					}
					
					// Assembly is tried only when something may have completed: a gap, a marker
					// bit or a new timestamp.
					if( diff != 0 || rtppacket.getMarker() || timestamp != lastTimestamp ){
						try{
							int pn = checkProcess( ssrc, timestamp, now);
							if( pn > 0 )
								rtcp.onPacketsSkipped( ssrc, pn);
						} catch ( Exception e ){
							ResourceStore.error( VideoSocket.class.getSimpleName(), e);
						}
					}
				}
				
				// Every accepted packet, whether relayed, paused or queued, counts in the RTCP
				// statistics.
				rtcp.onReceiveData(rtppacket, packet.getAddress(), packet.getPort(), 90);
				totalPacketsReceived++;
				totalOctetsReceived+=(packet.getLength()+20);
			}catch( SocketTimeoutException se ){
				toLog("VideoReceiver-"+hashCode() + " SocketTimeoutException socketTimeout="+socketTimeout+" dmztimeout="+dmzDeadline);
				
				// In probing mode each timeout resends the probe until the deadline; after that
				// the normal timeout is restored.
				if( dmzDeadline > 0 ){
					if( System.currentTimeMillis() < dmzDeadline )
						sendDumb( payloadType );
					else{
						try{socket.setSoTimeout( socketTimeout );}catch( Exception e ){}
						dmzDeadline = 0;
					}
				}
			} catch ( final Throwable e ) {
				// Any other error ends the thread; it is logged only while running, since close
				// causes one on purpose.
				if( running )
					ResourceStore.error( VideoSocket.class.getSimpleName(), e);
				
				break;
			}
		}
		// Allows the next startReceive to start a new thread.
		inwork = false;
		
		toLog("End VideoReceiver-"+hashCode() );
		
	}

	/**
	 * At most one request per max(1000 ms, round trip). PLI is preferred, then FIR when "ccm fir"
	 * was negotiated, and otherwise media's picture fast update. Buffered packets are discarded,
	 * because a new key frame will replace them.
	 */
	private void pictureLost( int ssrc, long timestamp ) {
		if( timestamp - last_pli < Math.max( 1000, roundTripDelay ))
			return;
		
		last_pli = timestamp;
		
		if( pli )
			rtcp.sendPLI(remoteAddress.getHostAddress(), remotePort, ssrc );
		else if( capability.hasCapability("ccm fir") )
			rtcp.sendFIR(remoteAddress.getHostAddress(), remotePort, ssrc );
		else
			media.sendPictureFastUpdateRequest();
		
		nacks.clear();
		queue.clear();
		
		toLog( " pictureLost");
	}
	
	public void sendNack( int ssrc, int n, int bmask ) {
		rtcp.sendNack(remoteAddress.getHostAddress(), remotePort, ssrc, n, bmask);
	}
	
	/**
	 * Returns how many packets were dropped. While NACKs are outstanding, it first jumps to a
	 * complete I-frame at the tail, if there is one. Then it sends NACKs that are due and waits
	 * for them. Finally it passes each contiguous frame ending in a marker bit to
	 * processQueuePackets, giving up on a gap once it outlives rcvBufferDelay.
	 */
	private int checkProcess( int ssrc, long receivedTimestamp, long timestamp) throws IOException  {
		int ppn;
		
		if( !nacks.isEmpty() ){
			int index = queue.size() - 1;
			int start = -1;
			// Walking back from the tail, finds an I-frame packet with the marker bit. It keeps
			// going while sequence numbers stay contiguous, and stops at the packet before that
			// I-frame's first fragment. start is reset when contiguity breaks or a new timestamp
			// is not an I-frame start.
			for( ; index >= 0; index-- ){
				RTPPacket rp =  queue.elementAt( index );
				
				if( start != -1){
					rp =  queue.elementAt( index );
					RTPPacket next = queue.elementAt( index+1 );
					if( rp.getTimestamp() != next.getTimestamp() ){
						if( isIFrameStart( next ))
							break;
						start = -1;
					}

					if( next.getSequenceNumber() != ((rp.getSequenceNumber() + 1) & 0xFFFF)  )
						start = -1;
				} else if( rp.getMarker() )
					if( isIFrame( rp ))
						start = index;
			}

			// Emits that I-frame, cancels NACKs for gaps in front of it, and drops every packet up
			// to and including it.
			if( start != -1 ){
				int from = index+1;
				processQueuePackets( from, start );
				
				for( int k = 0; k < from;  ){
					int n = (queue.elementAt( k ).getSequenceNumber() + 1) & 0xFFF;
					int diff = queue.elementAt( ++k ).getSequenceNumber() - n;
					if( diff != 0 ){
						if( diff < -0x8000 )
							diff += 0x10000;
						
						for( int i = 0; i < diff; i++ )
							nacks.remove( (n+i) );
					}
				}

				for( ; start >= 0; start-- )
					queue.removeElementAt( start );

				ppn = index;
				if( queue.isEmpty() )
					return ppn;
			} else
				ppn = 0;
			
			// Checks the 15 sequence numbers before the queue head. If the head is older than the
			// window relative to this packet, their NACKs are abandoned.
			int sn = queue.elementAt( 0 ).getSequenceNumber();
			long maxPts = receivedTimestamp - queue.elementAt( 0 ).getTimestamp();
			if( maxPts < -0x80000000l )
				maxPts += 0x100000000l;
			
			boolean reset = maxPts > rcvBufferDelay;
			boolean pending = false;
			int bmask = 0;
			int nn = 0;
			int m = 15;
			for( index = MAXSEQLOST; index > 0; index-- ){
				int frameSN = sn - index;
				if( frameSN < -0x8000 )
					frameSN += 0x10000;
				
				if( reset )
					nacks.remove( frameSN );
				else {
					// The first due number becomes the NACK base and later ones set mask bits.
					// With head 200, and 190 and 193 due, 190 is found at index 10 (m = 9), and
					// 193 at index 7 sets bit 2, which means base + 3. Each one sent is retried
					// after a round trip.
					Long time = (Long)nacks.get( frameSN );
					if( time != null ){
						if( timestamp > time.longValue() ){
							if( nn == 0 ){
								m = index-1;
								nn = frameSN;
							} else
								bmask |= 1 << (m-index);
							
							nacks.put( frameSN, timestamp+roundTripDelay );
						}
						pending = true;
					}
				}
			}
			
			// retransmissions still awaited
			if( pending && !reset ){
				if( nn != 0 )
					sendNack( ssrc, nn, bmask );
				return ppn;
			}
		} else
			ppn = 0;
		
		boolean sequential = true;
		int end = -1;
		boolean lost = false;
		int start = 0;

		for( int index = 0; index < queue.size(); index++ ){
			if( index > 0 ){
				int n = (queue.elementAt( index-1 ).getSequenceNumber()+1) & 0xFFFF;
				int diff = (queue.elementAt( index ).getSequenceNumber() & 0xFFFF) - n;
				if( diff != 0 ){
					if( diff < -0x8000 )
						diff += 0x10000;

					long currentTimestamp = queue.elementAt( index-1 ).getTimestamp();
					
					long maxPts = receivedTimestamp - currentTimestamp;
					if( maxPts < -0x80000000l )
						maxPts += 0x100000000l;

					// The gap is given up when the frame before it has outlived the window, or
					// when no NACKs are pending for it.
					boolean reset = maxPts >= rcvBufferDelay || nacks.isEmpty();
					
					if( reset ){
						for( int i = 0; i < diff; i++ )
							nacks.remove(  (n+i) & 0xFFFF );
						
						// skip the remaining packets of the incomplete frame
						while( queue.elementAt( index ).getTimestamp() == currentTimestamp ){
							if( ++index == queue.size()) break;
							n = (queue.elementAt( index-1 ).getSequenceNumber() + 1) & 0xFFFF;
							diff = queue.elementAt( index ).getSequenceNumber() - n;
							if( diff != 0 ){
								if( diff < -0x8000 )
									diff += 0x10000;
								
								for( int i = 0; i < diff; i++ )
									nacks.remove( (n+i) & 0xFFFF );
							}
						}

						// Counts as a loss without NACK support, when the skip reached the end of
						// the queue, or when the skipped frame was an I-frame.
						if( !nack || index == queue.size() || isIFrame( queue.elementAt( index-1 )) )
							lost = true;
						ppn += index - start;
						end = index-1;
						this.passedTimestamp = currentTimestamp;
						start = index;
					} else {
						// Re-sends a due NACK for the gap; for a base of 50 and diff 3, the
						// retries cover 51 and 52 as mask bits 0 and 1, so the mask is 3.
						Long time = (Long)nacks.get( n );
						if( time != null && timestamp > time.longValue() ){
							long retry = timestamp + roundTripDelay;
							nacks.put( n, retry );
				
							int nn = 0;
							for( int i = 1; i < diff; i++ ){
								nacks.put( (n+i) & 0xFFFF, retry );
								nn += 1 << (i-1);
							}
				
							sendNack( ssrc, n, nn );
						}						
					}
					
					// After any gap, no later frame is assembled in this pass, so frames leave in
					// order.
					sequential = false;					
				}
			}
			
			// A marker bit closes a frame; it is emitted only if its first packet is a whole NAL
			// unit or a fragment with the start bit set.
			if( sequential && queue.elementAt( index ).getMarker() &&  isCompleteOrFirst( queue.elementAt( start )) ){
				if( !processQueuePackets( start, index ) )
					lost = true;

				start = index+1;
				end = index;
			}
		}
		
		if( end != -1 )
			for( ; end >= 0; end-- )
				queue.removeElementAt( end );

		
		// After a loss, or when more than 60 packets are waiting, a queued SPS is awaited. If none
		// is queued, a new picture is requested and the last key frame is replayed.
		if( lost || queue.size() > 60 ){
			if( lost )
				for( int i = 0; i < queue.size(); i++)
					if( isStartSequence( queue.elementAt( i ) ))
						return ppn;

			pictureLost( ssrc, timestamp );
			if( lastKeyFrame != null ){
				output.reset();
				output.put( lastKeyFrame );
			}
		}
		
		return ppn;
	}
	
	/**
	 * Feeds start..end through the codec handler, then wraps the collected bytes as one Frame with
	 * the last packet's timestamp. Byte 3 is the first NAL header after the start code. For an
	 * access unit delimiter (9), byte 8 is the next NAL header. Types 5, 7 and 8 mark a key frame.
	 * Returns false when output refuses the frame.
	 */
	private boolean processQueuePackets( int start, int end ) throws IOException {
		for( ; start <= end; start++ )
			processPacket( queue.elementAt( start ) );

		this.passedTimestamp = queue.elementAt( end ).getTimestamp();
		
		if( fuaBuffer.size() > 3 ){
			byte[] buffer = fuaBuffer.toByteArray();
			Frame frame = new Frame( buffer, this.passedTimestamp );

			int nalType = (buffer[3] & 0x1F);
			if( nalType == 9 && buffer.length > 8)
				nalType = buffer[8] & 0x1F;

			if( nalType == 5 || nalType == 7 || nalType == 8 ){
				frame.setKey();
				lastKeyFrame = frame;
			}
			
			fuaBuffer.reset();
			
			if( !output.put( frame ))
				return false;
		}
		return true;
	}
	
	/**
	 * Codec types 1, 2 and 4 have handlers; other types add nothing to the frame.
	 */
	private void processPacket( RTPPacket packet ) throws IOException {
		switch( capability.getCodecType() ){
			case 1: processH263_RFC2190( packet );
				break;
			case 2: processH263( packet );
				break;
			case 4: processH264( packet );
		}
	}
	
	/**
	 * True only for an H.264 packet whose first payload byte is an SPS header (type 7).
	 */
	private boolean isStartSequence( RTPPacket packet ){
		switch( capability.getCodecType() ){
			case 4:
				byte[] buffer = packet.getBuffer();
			
				int i = packet.getPayloadOffset();
				if( i >= packet.getSize() )
					return false;
				int nalType = (buffer[i] & 0x1F);
			
				return nalType == 7;
			default: return false;
		}
	}
	
	/**
	 * An IDR slice (type 5) sent whole or as an FU-A/FU-B fragment (28/29).
	 */
	private boolean isIFrame( RTPPacket packet ){
		switch( capability.getCodecType() ){
			case 4:
				byte[] buffer = packet.getBuffer();
			
				int i = packet.getPayloadOffset();
				int nalType = (buffer[i] & 0x1F);
			
				return nalType == 5 || ((nalType == 28 || nalType == 29) && (buffer[i+1] & 0x1F) == 5);
			default: return false;
		}
	}

	/**
	 * Like isIFrame, but for fragments the 0x9F mask keeps the start bit and the type, so 0x85
	 * means the first fragment of an IDR slice.
	 */
	private boolean isIFrameStart( RTPPacket packet ){
		switch( capability.getCodecType() ){
			case 4:
				byte[] buffer = packet.getBuffer();
			
				int i = packet.getPayloadOffset();
				int nalType = (buffer[i] & 0x1F);
			
				return nalType == 5 || ((nalType == 28 || nalType == 29) && (buffer[i+1] & 0x9F) == 0x85);
			default: return false;
		}
	}

	/**
	 * True when the H.264 NRI field is 3, its highest value.
	 */
	private boolean isValuedFrame( RTPPacket packet ){
		switch( capability.getCodecType() ){
			case 4:
				byte[] buffer = packet.getBuffer();
			
				int i = packet.getPayloadOffset();
				int nri = (buffer[i] & 0xE0) >> 5;
			
				return nri == 0x03;
			default: return false;
		}
	}

	/**
	 * False only for an H.264 fragment without the start bit, which cannot begin a frame.
	 */
	private boolean isCompleteOrFirst( RTPPacket packet ){
		switch( capability.getCodecType() ){
			case 4:
				byte[] buffer = packet.getBuffer();
			
				int i = packet.getPayloadOffset();
				int type = (buffer[i] & 0x1F);
			
				return (type != 28 && type != 29) || (buffer[i+1] & 0x80) != 0;
			default: return true;
		}
	}
	
	/**
	 * A single NAL unit (types 1–23) is copied after a start code. An FU-A start rebuilds the NAL
	 * header from the indicator's F/NRI bits and the fragment header's type; indicator 0x7C with
	 * header 0x85 gives 0x65. Later fragments are appended only once a frame has begun. Other
	 * types are ignored.
	 */
	private boolean processH264( RTPPacket packet ) throws IOException {
		byte[] buffer = packet.getBuffer();

		int size = packet.getPayloadSize();
		int i = packet.getPayloadOffset();
		int nalType = buffer[i] & 0x1F;

		if( nalType >= 1 && nalType <= 23 ){
			fuaBuffer.write( NAL_PREFIX );
			fuaBuffer.write( buffer, i, size );
			return true;
		} else if( nalType == 0x1C ){
			if( size < 2 )
				return false;
			i += 1;
			size -= 1;

			int h = buffer[i++] & 0xFF;
			size--;
			
			boolean start = (h & 0x80) != 0;
			boolean complete = (h & 0x40) != 0;
				
			if( start ){
				fuaBuffer.write( NAL_PREFIX );
				fuaBuffer.write( (buffer[packet.getPayloadOffset()] & 0xE0) | (h & 0x1F) );
				fuaBuffer.write( buffer, i, size );
				return false;
			} else if( fuaBuffer.size() == 0 )
				return false;
				
			fuaBuffer.write( buffer, i, size );
				
			return complete;
		}

		return false;
	}
	
	/**
	 * Parses a two-byte header: 0x04 of byte 0 is v, 0x02 is p, and plen is 6 bits from byte 0's
	 * low bit and byte 1's top five. Bytes 0x05 0x08 give v and plen 33. It skips the header, one
	 * more byte when p is set, and plen bytes; v adds two zero bytes first.
	 */
	private void processH263( RTPPacket packet ) throws IOException {
		byte[] buffer = packet.getBuffer();

		int payloadSize = packet.getPayloadSize();
		int offset = packet.getPayloadOffset();
		if( payloadSize < 2 )
			return;

		boolean v = (buffer[offset] & 0x04) != 0;
		boolean p = (buffer[offset] & 0x02) != 0;
		
		int plen = ((buffer[offset] & 0x01) << 5) + ((buffer[offset+1] & 0xF8) >> 3);
		payloadSize -= 2;
		
		int elen = payloadSize - plen - (p? 1 : 0);
		if( elen < 0 )
			return;
		if( v ){
			fuaBuffer.write(0);
			fuaBuffer.write(0);
		}
		
		fuaBuffer.write( buffer, offset+2+(p? 1 : 0)+plen, elen );
	}

	/**
	 * Skips a fixed four-byte payload header; payloads shorter than that add nothing.
	 */
	private void processH263_RFC2190( RTPPacket packet ) throws IOException {
		byte[] buffer = packet.getBuffer();
		int payloadSize = packet.getPayloadSize();
		int offset = packet.getPayloadOffset();
		if( payloadSize < 4 )
			return;
		
		fuaBuffer.write( buffer, offset+4, payloadSize-4 );
	}
	
	/**
	 * All logging goes through the owning media port.
	 */
	public void toLog(String mess){
		media.toLog(mess);
	}	
}
