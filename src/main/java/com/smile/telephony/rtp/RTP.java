/*
 * Runs one RTP media stream over UDP, with an RTCP socket bound to the next port, between an
 * RTPMediaSocket and a remote peer. Outgoing packets pass through the RTCP statistics, then
 * optional SRTP encryption, then the socket. A single receiver thread (run) parses incoming
 * packets, reports RFC 2833 DTMF events, feeds in-band audio to a DTMF decoder and passes the
 * packets to the media socket. The usual order is: construct, optionally setStunAddress, then
 * setRemoteAddress, startReceiver/startTransmitter, and finally close. The sender, the receiver
 * thread and callers share payloadType (-1 means receiving is stopped), first (relearn the peer
 * from the next packet) and running.
 */
package com.smile.telephony.rtp;

import com.smile.net.StunClient;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.codec.DTMFDecoder;
import com.smile.telephony.codec.Opus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * The Runnable is the receiver loop; startReceive starts it on its own thread at most once at a
 * time.
 */
public class RTP implements Runnable {
    private DatagramSocket socket;
    private RTCP rtcp;
    private RTPMediaSocket media;
    private int localPort;
    /**
     * Port given to the peer; equals localPort unless STUN reported a mapped port, and reverts to
     * localPort when that mapping is dropped.
     */
    private int exposedlocalPort;
    /**
     * Stays null for wildcard or loopback binds until STUN supplies a mapped address.
     */
    private String localAddress;
    /**
     * Set only by a successful STUN lookup; cleared when setRemoteAddress or the receiver's probe
     * timeout drops the mapping.
     */
    private boolean nat;
    private InetAddress remoteAddress;
    private int remotePort;
    private boolean running;

    /**
     * Octet totals add 20 per packet for the IP header on top of the datagram length.
     */
    private int totalPacketsSent = 0;
    private int totalOctetsSent = 0;
    private int totalPacketsReceived = 0;
    private int totalOctetsReceived = 0;

    /**
     * True while a receiver thread is alive, so a second startReceive only updates the codec
     * fields.
     */
    private boolean inwork;
    private boolean sym;
    /**
     * -1 means received packets are not delivered to the media; 256 means datagrams go to the
     * media raw, without RTP parsing.
     */
    private int payloadType = -1;
    /**
     * getKhz() divided by 1000, passed to RTCP with every received packet.
     */
    private int fts;
    /**
     * While true, the next received packet is logged, may replace the remote address and gets no
     * loss estimate; setRemoteAddress and stopReceive set it.
     */
    private boolean first;
    /**
     * Set by setRemoteAddress; makes run send a probe and poll every 3 s for up to 15 s before
     * using the media timeout.
     */
    private boolean dmz;
    /**
     * True for Opus, which enables the lost-packet timestamp offset in run.
     */
    private boolean ecm;

    public static int MAXBUFSIZE = 32768;

    private RTPTransmitter transmitter;

    private SRTP srtpT;
    private SRTP srtpR;

    /**
     * Indexed by RFC 2833 event code: 0-9 are digits, 10 '*', 11 '#', 12-15 'A'-'D', and 16 '!',
     * the character sendDigits sends for '&'.
     */
    public static final char[] RFC2833CHARSET = new char[]{'0','1','2','3','4','5','6','7','8','9','*','#','A','B','C','D','!'};

    public static int VERSION = 2;


    public static int RFC2833 = 101; //telephone-event

    /**
     * The RTCP socket uses the bound RTP port plus one, e.g. RTP on 10000 gives RTCP on 10001. If
     * that bind fails, the RTP socket is closed before the exception is rethrown. A traffic-class
     * failure is ignored.
     */
    public RTP(RTPMediaSocket media, int port, InetAddress addr, int tos) throws Exception {
        this.media = media;

        socket = new DatagramSocket(port, addr);
        if (tos != 0) {
            try {
                socket.setTrafficClass(tos);
            } catch (Exception e) {
                // ignore
            }
        }
        try {
            rtcp = new RTCP(new DatagramSocket(socket.getLocalPort() + 1, addr));
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        rtcp.open();
        if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress()) {
            localAddress = addr.getHostAddress();
        }
        this.localPort = port;
        exposedlocalPort = port;
        running = true;
        ResourceStore.toLog("Create RTP socket " + addr + ":" + port + " rcvbuf=" + socket.getReceiveBufferSize() + " sndbuf=" + socket.getSendBufferSize());
    }

    /**
     * The STUN request goes out through the RTP socket itself, so the reported address and port
     * are the mapping for this stream. A null server does nothing, and a failed lookup (null
     * address) leaves the advertised values unchanged.
     */
    public void setStunAddress(InetAddress stunServer, int stunPort) {
        if (stunServer == null)
            return;
        StunClient stun = new StunClient(socket);
        stun.sendRequest(stunServer, stunPort);
        String ip = stun.getReturnAddress();
        if (ip != null) {
            localAddress = ip;
            exposedlocalPort = stun.getReturnPort();
            nat = true;
        }
    }

    public boolean isNatAddress() {
        return nat;
    }

    /**
     * Clearing running stops both send methods and ends the receiver loop. The sockets are closed
     * on a separate thread so the caller does not block; closing makes a blocked receive throw
     * SocketException, which breaks the loop.
     */
    public void close() {
        running = false;

        RTPTransmitter tr = transmitter;
        if (tr != null) {
            tr.close();
        }
        new Thread() {
            public void run() {
                rtcp.close();
                socket.close();
            }
        }.start();
    }

    /**
     * Each direction is set independently; a null argument keeps the existing context for that
     * direction.
     */
    public void setCryptoParameters(String tx, String rx) throws Exception {
        if (tx != null) {
            srtpT = new SRTP(tx);
        }
        if (rx != null) {
            srtpR = new SRTP(rx);
        }
    }

    /**
     * Uses one key for both directions, but in two separate SRTP instances.
     */
    public void setCryptoKey(byte[] key) {
        srtpT = new SRTP(key);
        srtpR = new SRTP(key);
    }

    /**
     * These getters delegate to the RTCP session, which is fed by sendRTPPacket and by the
     * receiver loop.
     */
    public Vector getSessionInfo() {
        return rtcp.getSessionInfo();
    }

    public String getReceiveCodec() {
        return rtcp.getReceiveCodec();
    }

    public String getSendCodec() {
        return rtcp.getSendCodec();
    }

    public int getPacketsSent() {
        return totalPacketsSent;
    }

    public int getOctetsSent() {
        return totalOctetsSent;
    }

    public int getPacketsReceived() {
        return totalPacketsReceived;
    }

    public int getOctetsReceived() {
        return totalOctetsReceived;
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
     * Returns the bound socket address, unlike getLocalAddress, which returns the advertised
     * (possibly STUN-mapped or null) address.
     */
    public InetAddress getSocketLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getSocketLocalPort() {
        return socket.getLocalPort();
    }    
    
    public int getRTCPLocalPort() {
        return rtcp.getLocalPort();
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return exposedlocalPort;
    }

    /**
     * When a STUN mapping is active and the peer moves from a non-site-local to a site-local
     * address, the mapping is dropped and the bound port is advertised again. RTCP follows at port
     * + 1, and first lets the next received packet correct the peer under symmetric RTP.
     */
    public void setRemoteAddress(InetAddress addr, int port) {
        dmz = true;
        if (nat) {
            if (remoteAddress != null && !remoteAddress.isSiteLocalAddress() && addr.isSiteLocalAddress()) {
                // remove stun
                localAddress = null;
                exposedlocalPort = localPort;
                nat = false;
            }
        }
        remoteAddress = addr;
        remotePort = port;
        rtcp.setRemoteAddress(addr, port + 1);
        first = true;
        media.toLog("setRemoteAddress " + addr + ":" + port + " dmz=" + dmz);
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * The flag is passed as startReceive's second argument, which decides whether an in-band DTMF
     * decoder is rebuilt.
     */
    public void startReceiver(AudioCodec codec, boolean symmetric, boolean inband) {
        sym = symmetric;
        startReceive(codec, inband);
    }

    public void stopReceiver() {
        stopReceive();
    }

    /**
     * The transmitter is created once and then restarted with the new codec and packet time on
     * later calls.
     */
    public void startTransmitter(AudioCodec codec, int ptime, HashMap params) {
        if (transmitter == null) {
            transmitter = new RTPTransmitter(this);
        }
        transmitter.start(codec, ptime, params);
    }

    public void stopTransmitter() {
        if (transmitter != null) {
            transmitter.stop();
        }
    }

    public boolean isTransmit() {
        return transmitter != null && transmitter.isTransmit();
    }

    /**
     * Returns -1 until a transmitter exists.
     */
    public int getTransmitCodecType() {
        if (transmitter == null) {
            return -1;
        }
        return transmitter.getPayloadType();
    }

    public int getReceiveCodecType() {
        return payloadType;
    }

    public int readBuffer(byte[] buf, int offset, int len) {
        return media.readBuffer(buf, offset, len);
    }

    /**
     * ',' blocks the calling thread for 2 seconds. '&' falls through and is sent as '!'. Any other
     * character goes to the transmitter, which is created if needed. Note that sendDigit takes
     * duration before amplitude.
     */
    public void sendDigits(String digits, int amplitude, int duration, int interval) {
        if (transmitter == null) {
            transmitter = new RTPTransmitter(this);
        }
        for (int i = 0; i < digits.length(); i++) {
            char ch = digits.charAt(i);
            switch (ch) {
                case ',':
                        // pause
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    break;
                case '&':
                    ch = '!';
                        // no break!
                default:
                    transmitter.sendDigit(ch, duration, amplitude, interval);
            }
        }
    }


    /**
     * Sends bytes as-is, with no RTCP accounting and no SRTP. The packet is dropped silently when
     * closed or when no peer is known, and send errors are logged, not thrown.
     */
    public void sendDataPacket(byte[] data, int len) throws IOException {
        if (!running || remoteAddress == null)
            return;
        try {
            socket.send(new DatagramPacket(data, len, remoteAddress, remotePort));
            totalPacketsSent++;
            totalOctetsSent += len + 20; // + IP Header
        } catch (Exception e) {
            ResourceStore.error("sendDataPacket", e);
        }
    }

    /**
     * RTCP records the packet before encryption. If a send fails before any packet has been sent
     * and the media socket knows a server address, that address becomes the new peer, keeping the
     * port.
     */
    public void sendRTPPacket(byte[] data, int len) throws Exception {
        if (!running || remoteAddress == null)
            return;
        RTPPacket pack = new RTPPacket(data, len);
        rtcp.onSendData(pack, remoteAddress.getHostAddress(), remotePort);
        try {
            if (srtpT != null) {
                srtpT.encrypt(pack);
            }
            socket.send(new DatagramPacket(pack.getBuffer(), pack.getSize(), remoteAddress, remotePort));
            totalPacketsSent++;
            totalOctetsSent += pack.getSize() + 20;
        } catch (Exception e) {
            ResourceStore.error("sendRTPPacket", e);
            if (totalPacketsSent == 0 && media.getServerAddress() != null) {
                remoteAddress = media.getServerAddress();
                rtcp.setRemoteAddress(remoteAddress, remotePort + 1);
                ResourceStore.toLog("setRemoteAddress " + remoteAddress);
            }
        }
    }

    /**
     * Builds a probe packet of fixed size (92 for payload types 0 and 8, 32 otherwise), stamped
     * with wall-clock milliseconds and the caller's sequence number. It is encrypted when SRTP is
     * on. It is not counted in the totals, and failures are ignored.
     */
    protected void sendDumb(int seq) {
        try {
            int len = payloadType == 0 || payloadType == 8 ? 92 : 32;
            RTPPacket pack = new RTPPacket(len);
            pack.setVersion(VERSION);
            pack.setPayloadType(payloadType);
            pack.setTimestamp(System.currentTimeMillis());
            pack.setSequenceNumber(seq);
            if (srtpT != null) {
                srtpT.encrypt(pack);
            }
            DatagramPacket dp = new DatagramPacket(pack.getBuffer(), pack.getSize(), remoteAddress, remotePort);
            socket.send(dp);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Replaced by startReceive and closed when the receiver loop ends.
     */
    private DTMFDecoder dtmfDecoder;

    /**
     * The decoder is rebuilt only when DTMF decoding is requested, the payload type changes and
     * the stream is not raw (256). If a stream is active, payloadType is first set to -1 and the
     * thread sleeps 100 ms so the loop stops delivering old-codec packets before the swap. The
     * thread is started only when none is running.
     */
    public void startReceive(AudioCodec codec, boolean rec2833) {
        int pt = codec.getPayloadType();
        media.toLog("start Receiver payloadType=" + payloadType + " inwork=" + inwork + " dtmfInband=" + rec2833);
        if (rec2833 && pt != payloadType && pt != 256) {
            if (payloadType != -1) {
                payloadType = -1;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // ignore
                }
            }
            DTMFDecoder x = dtmfDecoder;
            if (x != null) {
                // release
                try {
                    x.close();
                } catch (Exception e) {
                    // ignore
                }
            }
            try {
                dtmfDecoder = new DTMFDecoder(codec, media);
            } catch (IOException io) {
                // ignore
            }
        }
        payloadType = pt;
        fts = codec.getKhz() / 1000;
        ecm = codec instanceof Opus;
        if (!inwork) {
            inwork = true;
            new Thread(this, "RTPReceiver-" + localPort).start();
        }
    }

    /**
     * Does not end the thread: packets are still read, counted and fed to RTCP, but not delivered
     * to the media, and the next packet may relearn the peer.
     */
    public void stopReceive() {
        media.toLog("stop Receiver ");
        payloadType = -1;
        first = true;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void run() {
        // A non-positive media timeout leaves the socket's default blocking receive in place.
        int socketTimeout = media.getSocketTimeout();
        long socketTimeoutDMZ = 0;
        int dmzz = 1;
        if (dmz) {
            sendDumb(dmzz++);
            try {
                socket.setSoTimeout(1000 * 3);
            } catch (SocketException e) {
                // ignore
            }
            socketTimeoutDMZ = System.currentTimeMillis() + 15000;
        } else if (socketTimeout > 0) {
            try {
                socket.setSoTimeout(socketTimeout);
            } catch (SocketException e) {
                // ignore
            }
        }
        media.toLog("Run Receiver-" + hashCode() + " codec=" + payloadType + " dmztimeout=" + socketTimeoutDMZ + " socketTimeout=" + socketTimeout + " localAddr=" + localAddress + ":" + getLocalPort() + " srtp=" + srtpR + " running=" + running+" p="+Thread.currentThread().getPriority());
        int lastSeq = 0;
        boolean dtmfEvent = false;
        long ts = 0;
        while (running) {
            // Datagrams longer than 1024 bytes are truncated to this buffer.
            byte[] data = new byte[1024];
            DatagramPacket dp = new DatagramPacket(data, data.length);
            try {
                socket.receive(dp);
                if (payloadType == 256) {
                    media.onReceiveData(dp.getData(), dp.getLength());
                } else {
                    RTPPacket pack = new RTPPacket(dp.getData(), dp.getLength());
                    // timestamp offset of lost packets, passed on to the media
                    int offset = 0;
                    if (ecm) {
                        int lostps;
                        if (!first) {
                            // The sequence gap is taken modulo 65536 to survive wraparound: last
                            // 65535 and new 1 give (1 - 65535 - 1) & 0xffff = 1 lost packet.
                            lostps = (pack.getSequenceNumber() - lastSeq - 1) & 0xffff;
                        } else {
                            lostps = 0;
                        } 
                        if (lostps > 0) {
                            // Splits the timestamp jump between the lost packets and the new one.
                            // For example, a jump of 45 with 2 lost gives 45 * 2 / 3 = 30, which
                            // is kept; any result outside 0..30 becomes 0.
                            offset = (int)((pack.getTimestamp() - ts) * lostps / (lostps + 1));
                            if (offset < 0 || offset > 30) {
                                offset = 0;
                            }
                        }
                    }
                    // Updated before decryption, so a packet that fails to decrypt still moves the
                    // reference for the next gap.
                    lastSeq = pack.getSequenceNumber();
                    ts = pack.getTimestamp();

                    if (srtpR != null) {
                        // SRTP Decoder
                        try {
                            srtpR.decrypt(pack);
                        } catch (Exception e) {
                            media.toLog("decryption error");
                            // A packet that fails to decrypt is dropped without counting it and
                            // without clearing first.
                            continue;
                        }
                    }

                    // Packets no longer than the 12-byte fixed RTP header go to the raw handler.
                    if (pack.getSize() < 13) {
                        media.onReceiveData(dp.getData(), dp.getLength());
                        continue;
                    }
                    pack.setVersion(VERSION);
                    int pt = pack.getPayloadType();
                    // In-band audio is assumed when the payload type matches the codec, when it is
                    // 19 while the codec is 18, or when both are above 90 and the payload is not
                    // the 4-byte event size.
                    boolean dtmfInband = pt == payloadType || ((pt == 19) && (payloadType == 18)) || payloadType > 90 && pt > 90 && pack.getPayloadSize() != 4;
                    // An RFC 2833 event carries the event code in byte 0, the end flag in the top
                    // bit of byte 1 and a 16-bit big-endian duration in bytes 2-3. A digit is
                    // reported once on the first end packet lasting at least 80 timestamp units.
                    // dtmfEvent suppresses the repeated end packets, and a non-end packet re-arms
                    // it.
                    if (pt == RFC2833 && pack.getPayloadSize() == 4) {
                        if ((pack.getByte(1) & 0x80) != 0) {
                            if (!dtmfEvent) {
                                // Detected DTMF digit over RFC2833
                                int t = pack.getByte(0) & 0x00FF;
                                int dur = ((pack.getByte(2) << 8) & 0x0000FF00) | (pack.getByte(3) & 0x000000FF);
                                if (dur >= 80) {
                                    if (t < RFC2833CHARSET.length) {
                                        media.digitReceived(RFC2833CHARSET[t]);
                                        dtmfEvent = true;
                                    }
                                }
                            }
                        } else {
                            dtmfEvent = false;
                        }
                    } else if (dtmfInband) {
                        DTMFDecoder x = dtmfDecoder;
                        if (x != null) {
                            try {
                                x.check(pack.getBuffer(), pack.getPayloadOffset(), pack.getPayloadSize());
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                    // RTCP is updated even while receiving is stopped, so statistics keep running.
                    if (payloadType != -1) {
                        media.onReceiveData(pack.getBuffer(), pack.getSize(), pt, pack.getPayloadOffset(), dtmfInband,offset);
                    }
                    rtcp.onReceiveData(pack, dp.getAddress(), dp.getPort(), fts);
                }
                totalPacketsReceived++;
                totalOctetsReceived += dp.getLength() + 20;

                // Symmetric RTP: the source of the first packet becomes the peer when none is
                // known, or when sym is set and the source differs. The first packet also ends the
                // probe window and restores the media timeout.
                if (first) {
                    InetAddress addr = dp.getAddress();
                    int port = dp.getPort();
                    media.toLog("receivedAddress=" + addr + ":" + port + " remoteAddress=" + remoteAddress + ":" + remotePort + " sym=" + sym);
                    // symmetric rtp
                    if (remoteAddress == null || sym && (port != remotePort || !addr.equals(remoteAddress))) {
                        remoteAddress = addr;
                        remotePort = port;
                        rtcp.setRemoteAddress(addr, port + 1);
                    }
                    first = false;
                    if (socketTimeoutDMZ > 0) {
                        socketTimeoutDMZ = 0;
                        socket.setSoTimeout(socketTimeout);
                    }
                }
            } catch (SocketTimeoutException timeout) {
                media.toLog("Receiver " + this + " SocketTimeoutException socketTimeout=" + socketTimeout + " dmztimeout=" + socketTimeoutDMZ + " state=" + media.getState());
                // Keeps probing while nothing has been sent, e.g. every 3 s during the probe
                // window.
                if (totalPacketsSent == 0) {
                    sendDumb(dmzz++);
                }
                if (socketTimeoutDMZ > 0) {
                    // In media state 9 the media is notified and waiting continues, even past the
                    // 15 s deadline.
                    if (media.getState() == 9) {
                        media.onReadTimeout();
                        continue;
                    }
                    if (System.currentTimeMillis() < socketTimeoutDMZ) {
                        continue;
                    }
                    // No packet arrived within 15 s, so the STUN mapping is dropped and the media
                    // is asked to redefine its session with the bound address.
                    if (nat) {
                        localAddress = null;
                        exposedlocalPort = localPort;
                        nat = false;
                        // reinvite
                        media.redefineMedia();
                    }
                    try {
                        socket.setSoTimeout(socketTimeout);
                    } catch (Exception e) {
                        // ignore
                    }
                    socketTimeoutDMZ = 0;
                } else if (socketTimeout > 0 && payloadType != -1) {
                    media.forceDisconnect();
                    break;
                }
            } catch (SocketException e) {
                // interrupted
                ResourceStore.error("RTP", e);
                break;
            } catch (Throwable e) {
                ResourceStore.error("RTP", e);
                if (payloadType == -1)
                    break;
            }
        }
        // The decoder is released and inwork cleared so a later startReceive starts a fresh
        // thread.
        DTMFDecoder x = dtmfDecoder;
        if (x != null) {
            // release
            try {
                x.close();
            } catch (Exception e) {
                // ignore
            }
        }
        inwork = false;
        media.toLog("End Receiver-" + hashCode());
    }

}
