package com.smile.telephony.rtp;

import com.smile.telephony.video.VideoSocket;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sending side of one local SSRC. It counts what it sends, keeps far-end statistics from receiver
 * reports, and builds sender reports and feedback packets.
 */
public class RTCPLocalSource {

  /** RTCP. */
  private RTCP rtcp;

  /** SSRC. */
  private int ssrc;

  /** Remote RTP address. */
  private String rtpAddress;

  /** Remote RTP port. */
  private int rtpPort;

  /** Payload type. */
  private int payloadType = 0;

  /** Payload size. */
  private int payloadSize = 0;

  /** Round trip delay avg. */
  private long roundTripDelayAvg = 0;

  /** Round trip delay max. */
  private long roundTripDelayMax = 0;

  /** Jitter on RTP receiver. */
  private long jitterOnFarEnd = 0;

  /** Max fraction of packets lost on RTP receiver. */
  private int maxFractionOnFarEnd = 0;

  /** Packets lost on RTP receiver. */
  private int lostOnFarEnd = 0;

  /** Packets sent. */
  private int packetsSent = 0;

  /** Octets sent. */
  private int octetsSent = 0;

  /** Timestamp. */
  private long timestamp = 0;


  /** Creation time for logging info. */
  private long infoTime = System.currentTimeMillis();

  /** Packets sent for logging info. */
  private int infoPacketsSent = 0;

  /** Octets sent for logging info. */
  private int infoOctetsSent = 0;


  /** Media bit rate. */
  private double mediaRate;

  /** Packet rate. */
  private int packetRate;


  /** First sequence number. */
  private int firstSequenceNumber = -1;

  /** Last sequence number. */
  private int sequenceNumber = 0;


  /**
   * New sender.
   * @param rtcp RTCP
   * @param ssrc SSRC
   * @param address remote RTP address
   * @param port remote RTP port
   */
  public RTCPLocalSource (RTCP rtcp, int ssrc, String address, int port) {
    this.rtcp = rtcp;
    this.ssrc = ssrc;
    rtpAddress = address;
    rtpPort = port;
  }

  /**
   * Get RTP remote address.
   * @return RTP remote address
   */
  public String getAddress () {
    return rtpAddress;
  }

  /**
   * Get RTP remote port.
   * @return RTP remote port
   */
  public int getPort () {
    return rtpPort;
  }

  /**
   * Get the payload type.
   * @return payload type
   */
  public int getPayloadType () {
    return payloadType;
  }


  /**
   * Get the total number of packets sent.
   * @return packets sent
   */
  public int getPacketsSent () {
    return packetsSent;
  }

  /**
   * Get the total number of octets sent.
   * @return octets sent
   */
  public int getOctetsSent () {
    return octetsSent;
  }


  /**
   * Get the total received number of packets lost.
   * @return packets lost
   */
  public int getPacketsSentLost () {
    return lostOnFarEnd;
  }

  /**
   * Get the jitter on reception.
   * @return jitter on reception
   * */
  public int getJitterFarEnd () {
    return (int) jitterOnFarEnd;
  }

  /**
   * Get the round trip delay.
   * @return delay in milliseconds
   */
  public int getDelay () {
    // The delay is taken as units of 1/65536 second and scaled to milliseconds, so 0x8000 gives
    // 32768000 >> 16 = 500 ms. The result is masked to at most 65535.
    return (int) ((roundTripDelayAvg * 1000 >> 16 & 0xFFFF) + (roundTripDelayAvg & 0xFFFF) / 4294967);
  }

  /**
   * Get the max round trip delay.
   * @return delay in milliseconds
   */
  public int getDelayMax () {
    // Same conversion as getDelay, applied to the largest delay seen.
    return (int) ((roundTripDelayMax * 1000 >> 16 & 0xFFFF) + (roundTripDelayMax & 0xFFFF) / 4294967);
  }


  /**
   * Set address info
   * @param address new remote RTP address
   * @param port new remote RTP port
   */
  public void setAddressInfo (String address, int port) {
    rtpAddress = address;
    rtpPort = port;
  }


  /**
   * Get statistic information.
   * @return list of name/value pairs
   */
  public Hashtable getInfo () {
    // Loss is a percentage of packets sent and is 0 before anything is sent. The max fraction is
    // in 1/256 units, so 64 becomes 25.
    int fraction = packetsSent == 0 ? 0 : (lostOnFarEnd * 100 / packetsSent);
    int maxFraction = maxFractionOnFarEnd * 100 / 256;
    Hashtable info = new Hashtable();
    info.put ("ssrc", new Integer (ssrc));
    info.put ("codec", new Integer (payloadType));
    info.put ("psize", new Integer (payloadSize));
    info.put ("packets", new Integer (packetsSent));
    info.put ("octets", new Integer (octetsSent));
    info.put ("lost", new Integer (lostOnFarEnd));
    info.put ("jit", new Integer (getJitterFarEnd ()));
    info.put ("frac", new Integer (fraction));
    info.put ("mfrac", new Integer (maxFraction));
    info.put ("delay", new Integer (getDelay ()));
    info.put ("mdelay", new Integer (getDelayMax ()));
    info.put ("To", rtpAddress + ":" + rtpPort);
    // Stays -1 until the first packet is sent.
    info.put ("fseq", firstSequenceNumber);
    info.put ("lseq", sequenceNumber);
    return info;
  }

  /**
   * Update data from RTCP receiver report.
   * @param encoder encoder statistics
   * @param fraction fraction of packets lost on RTP receiver
   * @param lost packets lost on RTP receiver
   * @param lsr last SR timestamp
   * @param jitter RTP jitter
   * @param roundTripDelay round trip delay
   * @param socket socket for information
   */
  public void updateInfo (int encoder, int fraction, int lost,
                          long lsr, long jitter, long roundTripDelay, VideoSocket socket) {
    // Non-positive delays leave both values untouched. An average of 0 means none yet, so the
    // first delay is taken as is and later ones move it halfway: 100 then 200 gives 150.
    if (roundTripDelay > 0) {
      if (roundTripDelay > roundTripDelayMax) {
        roundTripDelayMax = roundTripDelay;
      }
      if (roundTripDelayAvg == 0) {
        roundTripDelayAvg = roundTripDelay;
      }
      else {
        roundTripDelayAvg = roundTripDelayAvg + (roundTripDelay - roundTripDelayAvg) / 2;
      }
    }
    // Jitter is stored as a magnitude and smoothed by 1/16 per report after the first, so 160 then
    // 320 gives 170.
    long lj = jitter;
    if (lj < 0) {
      lj = -lj;
    }
    if (jitterOnFarEnd == 0) {
      jitterOnFarEnd = lj;
    }
    else {
      jitterOnFarEnd += (lj - jitterOnFarEnd) / 16;
    }
    if (fraction > maxFractionOnFarEnd) {
      maxFractionOnFarEnd = fraction;
    }
    // The lost count in a report is cumulative, so it replaces the stored value instead of adding
    // to it.
    lostOnFarEnd = lost;
    long time = System.currentTimeMillis ();
    // Delay, jitter and loss above change on every report. Rates and the socket callback wait
    // until 3 seconds have passed since construction or the last sendTMMBN.
    if (time - infoTime < 3000) {
      return;
    }
    // Bits per second over the window: 37500 octets in 3000 ms gives 100000. The packet rate is
    // rounded up.
    mediaRate = ((octetsSent - infoOctetsSent) * 8 * 1000.0) / (time - infoTime);
    packetRate = (int) Math.ceil ((1000.0 * (packetsSent - infoPacketsSent)) / (time - infoTime));
    if (socket != null) {
      // Passes this report's delay, not the average, converted to milliseconds as in getDelay.
      socket.onReceiverReport (ssrc, encoder, mediaRate, fraction,
                               (int) ((roundTripDelay * 1000 >> 16 & 0xFFFF) +
                                      (roundTripDelay & 0xFFFF) / 4294967));
    }
  }

  /**
   * Process send data.
   * @param packet RTP packet
   * @param address remote address
   */
  public void onSendData (RTPPacket packet, String address) {
    // Every sent packet overwrites the remote address, timestamp and payload type, while
    // payloadSize keeps only the largest size seen.
    rtpAddress = address;
    timestamp = packet.getTimestamp ();
    payloadType = packet.getPayloadType ();
    int size = packet.getPayloadSize ();
    if (size > payloadSize) {
      payloadSize = size;
    }
    octetsSent += size;
    packetsSent++;
    sequenceNumber = packet.getSequenceNumber ();
    // -1 means nothing was sent yet, so only the first packet's number is kept.
    if (firstSequenceNumber == -1) {
      firstSequenceNumber = sequenceNumber;
    }
  }


  /**
   * Send RTCP sender report.
   */
  public void sendReport () {
    // NTP time: seconds since 1970 shifted by 2208988800 to count from 1900, and milliseconds
    // times 4294967 as the 32-bit fraction. For example, 500 ms gives 2147483500, about half of
    // 2^32.
    long t = System.currentTimeMillis ();
    long s = t / 1000;
    long f = ((t - s * 1000) * 4294967) & 0xFFFFFFFFL;
    s += 2208988800L;
    byte[] buffer = new byte[512];
    // Version 2 with no report blocks yet and packet type 200. The length counts 32-bit words
    // minus one, so the 28-byte header gives 6.
    buffer[0] = (byte) 0x80;
    buffer[1] = (byte) 0xC8;
    buffer[2] = 0;
    buffer[3] = (byte) 6;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = (byte) (s >> 24);
    buffer[9] = (byte) (s >> 16);
    buffer[10] = (byte) (s >> 8);
    buffer[11] = (byte) s;
    buffer[12] = (byte) (f >> 24);
    buffer[13] = (byte) (f >> 16);
    buffer[14] = (byte) (f >> 8);
    buffer[15] = (byte) f;
    // RTP timestamp of the last packet sent, not advanced to the time of this report.
    buffer[16] = (byte) (timestamp >> 24);
    buffer[17] = (byte) (timestamp >> 16);
    buffer[18] = (byte) (timestamp >> 8);
    buffer[19] = (byte) timestamp;
    buffer[20] = (byte) (packetsSent >> 24);
    buffer[21] = (byte) (packetsSent >> 16);
    buffer[22] = (byte) (packetsSent >> 8);
    buffer[23] = (byte) packetsSent;
    buffer[24] = (byte) (octetsSent >> 24);
    buffer[25] = (byte) (octetsSent >> 16);
    buffer[26] = (byte) (octetsSent >> 8);
    buffer[27] = (byte) octetsSent;
    int offset = 28;
    // Each remote source adds bytes 8 to 31 of its block, leaving out that block's header and
    // sender SSRC. The count in byte 0 grows by one and the length by 6 words per block. The
    // 512-byte buffer holds the header and at most 20 blocks.
    Enumeration sources = rtcp.getRemoteSources ().elements ();
    while (sources.hasMoreElements ()) {
      RTCPRemoteSource source = (RTCPRemoteSource) sources.nextElement ();
      byte[] block = source.createReport (ssrc);
      for (int i = 8; i < 32; i++) {
        buffer[offset++] = block[i];
      }
      buffer[0]++;
      buffer[3] += 6;
    }
    rtcp.send (buffer, offset);
  }

  /**
   * Send RTCP TMMBR (temporary maximum media stream bit rate request).
   * @param video video channel SSRC
   * @param bitRate bit rate
   */
  public void sendTMMBR (int video, double bitRate) {
    sendTMMB (video, bitRate, true);
  }

  /**
   * Send RTCP TMMBN (temporary maximum media stream bit rate notification).
   * @param video video channel SSRC
   * @param bitRate bit rate
   */
  public void sendTMMBN (int video, double bitRate) {
    // A notification opens a new window for the rates computed in updateInfo.
    sendTMMB (video, bitRate, false);
    infoTime = System.currentTimeMillis ();
    infoOctetsSent = octetsSent;
    infoPacketsSent = packetsSent;
  }

  /**
   * Send RTCP TMMB (temporary maximum media stream bit rate).
   * @param video video channel SSRC
   * @param bitRate bit rate
   * @param request true for request and false for notification
   */
  private void sendTMMB (int video, double bitRate, boolean request) {
    byte[] buffer = new byte[20];
    // Transport feedback (type 205) with FMT 3 for a request and 4 for a notification. The media
    // source field stays 0 and the target SSRC goes in the FCI.
    buffer[0] = (byte) (request ? 0x83 : 0x84);
    buffer[1] = (byte) 0xCD;
    buffer[2] = 0;
    buffer[3] = (byte) 4;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = 0;
    buffer[9] = 0;
    buffer[10] = 0;
    buffer[11] = 0;
    buffer[12] = (byte) (video >> 24);
    buffer[13] = (byte) (video >> 16);
    buffer[14] = (byte) (video >> 8);
    buffer[15] = (byte) video;
    // Bit rate as a 17-bit mantissa with exponent 10 (0x28 in the top six bits), plus 40 bytes of
    // overhead in the last byte. A rate of 1024000 gives mantissa 1000. Rates are rounded down to
    // a multiple of 1024, and mantissa bits above 17 are dropped.
    int b = (int) (bitRate / Math.pow (2, 10));
    buffer[16] = (byte) (0x28 | b >> 15 & 3);
    buffer[17] = (byte) (b >> 7 & 0xFF);
    buffer[18] = (byte) ((b << 1) & 0xFE);
    buffer[19] = 0x28;
    rtcp.send (buffer, 20);
  }

  /**
   * Send RTCP TSTR (temporal-spatial trade-off request).
   * @param video video channel SSRC
   * @param request request ID
   * @param state current state
   */
  public void sendTSTR (int video, int request, int state) {
    sendTST (video, request, state, true);
  }

  /**
   * Send RTCP TSTN (temporal-spatial trade-off notification).
   * @param video video channel SSRC
   * @param id notification ID
   * @param state current state
   */
  public void sendTSTN (int video, int id, int state) {
    sendTST (video, id, state, false);
  }

  /**
   * Send RTCP TST (temporal-spatial trade-off).
   * @param video video channel SSRC
   * @param id ID
   * @param state current state
   * @param request true for request and false for notification
   */
  private void sendTST (int video, int id, int state, boolean request) {
    byte[] buffer = new byte[20];
    // Payload-specific feedback (type 206) with FMT 5 for a request and 6 for a notification. Byte
    // 16 carries the ID and byte 19 the state.
    buffer[0] = (byte) (request ? 0x85 : 0x86);
    buffer[1] = (byte) 0xCE;
    buffer[2] = 0;
    buffer[3] = (byte) 4;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = 0;
    buffer[9] = 0;
    buffer[10] = 0;
    buffer[11] = 0;
    buffer[12] = (byte) (video >> 24);
    buffer[13] = (byte) (video >> 16);
    buffer[14] = (byte) (video >> 8);
    buffer[15] = (byte) video;
    buffer[16] = (byte) id;
    buffer[17] = 0;
    buffer[18] = 0;
    buffer[19] = (byte) state;
    rtcp.send (buffer, 20);
  }

  /**
   * Send RTCP NACK (negative acknowledgments) packet.
   * @param video video channel SSRC
   * @param seqNum sequence number
   * @param mask mask
   */
  public void sendNack (int video, int seqNum, int mask) {
    byte[] buffer = new byte[16];
    // Generic NACK: FMT 1 of type 205, 16 bytes. The first lost sequence number follows the media
    // SSRC, then a 16-bit mask of further lost packets.
    buffer[0] = (byte) 0x81;
    buffer[1] = (byte) 0xCD;
    buffer[2] = 0;
    buffer[3] = (byte) 3;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = (byte) (video >> 24);
    buffer[9] = (byte) (video >> 16);
    buffer[10] = (byte) (video >> 8);
    buffer[11] = (byte) video;
    buffer[12] = (byte) (seqNum >> 8);
    buffer[13] = (byte) seqNum;
    buffer[14] = (byte) (mask >> 8);
    buffer[15] = (byte) mask;
    rtcp.send (buffer, 16);
  }

  /**
   * Send RTCP PLI (picture loss indication).
   * @param video video channel SSRC
   */
  public void sendPLI (int video) {
    byte[] buffer = new byte[12];
    // PLI: FMT 1 of type 206 carrying only the two SSRCs, so the length is 2.
    buffer[0] = (byte) 0x81;
    buffer[1] = (byte) 0xCE;
    buffer[2] = 0;
    buffer[3] = (byte) 2;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = (byte) (video >> 24);
    buffer[9] = (byte) (video >> 16);
    buffer[10] = (byte) (video >> 8);
    buffer[11] = (byte) video;
    rtcp.send (buffer, 12);
  }

  /**
   * Send RTCP FIR (full intra request) (PT=PSFB, FMT=4) packet.
   * @param video video channel SSRC
   */
  public void sendFIR (int video) {
    byte[] buffer = new byte[20];
    // FIR: FMT 4 of type 206. The media source field is 0, and the target SSRC sits in the FCI
    // with a zero command number.
    buffer[0] = (byte) 0x84;
    buffer[1] = (byte) 0xCE;
    buffer[2] = 0;
    buffer[3] = (byte) 4;
    buffer[4] = (byte) (ssrc >> 24);
    buffer[5] = (byte) (ssrc >> 16);
    buffer[6] = (byte) (ssrc >> 8);
    buffer[7] = (byte) ssrc;
    buffer[8] = 0;
    buffer[9] = 0;
    buffer[10] = 0;
    buffer[11] = 0;
    buffer[12] = (byte) (video >> 24);
    buffer[13] = (byte) (video >> 16);
    buffer[14] = (byte) (video >> 8);
    buffer[15] = (byte) video;
    buffer[16] = 0;
    buffer[17] = 0;
    buffer[18] = 0;
    buffer[19] = 0;
    rtcp.send (buffer, 20);
  }


  /**
   * Get remote address string.
   * @return address string
   */
  @Override
  public String toString () {
    return rtpAddress + ":" + rtpPort;
  }

}
