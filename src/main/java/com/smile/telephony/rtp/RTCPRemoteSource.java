package com.smile.telephony.rtp;

import java.util.Hashtable;

/**
 * Receiving side of one remote SSRC. It tracks sequence numbers, loss, out-of-order packets and
 * jitter, and builds the report block about that source.
 */
public class RTCPRemoteSource {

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

  /** Rfc2833 payload. */
  private boolean rfc2833;

  /** Packets received. */
  private int packetsReceived = 0;

  /** Octets received. */
  private int octetsReceived = 0;

  /** Time of latest SR. */
  private long lsr = 0;

  /** Delay since time of latest SR. */
  private long dlsr = 0;

  /** Received time of latest SR. */
  private long lsrrcv = 0;


  /** Last received sequence number. */
  private int sequenceNumber = 0;

  /** First received sequence number. */
  private int firstSequenceNumber = 0;

  /** Expected sequence number. */
  private int expectedSequenceNumber = 0;

  /** Cycles of sequence numbers received. */
  private int seqNumCycle = 0;

  /** Jitter level (fixed point value). */
  private int jitterLevel = 0;

  /** Max jitter level (fixed point value). */
  private int maxJitterLevel = 0;

  /** Last packet time. */
  private long lastPacketTime = 0;

  /** Last packet timestamp. */
  private long lastPacketTimestamp = 0;

  /** Packets received out of order. */
  private int outOfOrder = 0;

  /** Packets lost. */
  private int packetsLost = 0;

  /** Packets skipped. */
  private int packetsSkipped = 0;

  /** Received packets. */
  private int receivedReported = 0;

  /** Lost packets. */
  private int lostReported = 0;

  /** Out of order packets. */
  private int outOfOrderReported = 0;

  /** Max fraction of packets lost on RTP sender. */
  private int maxFractionOnNearEnd = 0;

  /** Max delay on received packets. */
  private int maxDelay = 0;


  /**
   * New receiver.
   * @param ssrc SSRC
   * @param address remote RTP address
   * @param port remote RTP port
   */
  public RTCPRemoteSource (int ssrc, String address, int port) {
    this.ssrc = ssrc;
    rtpAddress = address;
    rtpPort = port;
  }


  /**
   * Get statistic information.
   * @return list of name/value pairs
   */
  public Hashtable getInfo () {
    // Out-of-order packets were counted as lost when their gap appeared, so they are taken back
    // here. The result is floored at 0 and given as a percent of received plus lost.
    int lost = packetsLost - outOfOrder;
    if (lost < 0) {
      lost = 0;
    }
    int total = packetsReceived + lost;
    int fraction = total == 0 ? total : (lost * 100 / total);
    int maxFraction = maxFractionOnNearEnd * 100 / 256;
    Hashtable info = new Hashtable();
    info.put ("ssrc", new Integer (ssrc));
    info.put ("codec", new Integer (payloadType));
    info.put ("psize", new Integer (payloadSize));
    info.put ("packets", new Integer (packetsReceived));
    info.put ("octets", new Integer (octetsReceived));
    info.put ("lost", new Integer (lost));
    info.put ("jit", new Integer (getJitter ()));
    info.put ("mjit", new Integer (getJitterMax ()));
    info.put ("frac", new Integer (fraction));
    info.put ("mfrac", new Integer (maxFraction));
    info.put ("From", rtpAddress + ":" + rtpPort);
    info.put ("fseq", firstSequenceNumber);
    info.put ("lseq", sequenceNumber);
    info.put ("mdelay", maxDelay);
    return info;
  }

  /**
   * Get the payload type.
   * @return payload type
   */
  public int getPayloadType () {
    return payloadType;
  }


  /**
   * Get the total number of packets received.
   * @return packets received
   */
  public int getPacketsReceived () {
    return packetsReceived;
  }

  /**
   * Get the total number of octets received.
   * @return octets received
   */
  public int getOctetsReceived () {
    return octetsReceived;
  }


  /**
   * Get the total number of packets lost.
   * @return packets lost
   */
  public int getPacketsLost () {
    return packetsLost;
  }

  /**
   * Get the jitter.
   * @return jitter
   */
  public int getJitter () {
    // jitterLevel is kept scaled by 16.
    return jitterLevel >> 4;
  }

  /**
   * Get the max jitter.
   * @return max jitter
   */
  public int getJitterMax () {
    return maxJitterLevel >> 4;
  }

  /**
   * Get the max delay.
   * @return max delay
   */
  public int getMaxDelay () {
    return maxDelay;
  }

  /**
   * Set the time info when last RTCP packet was received.
   * @param time last SR message time
   * @param myTime last SR message received time
   */
  public void setReportTime (long time, long myTime) {
    // createReport subtracts myTime from its own compact NTP time, so myTime must be in that 16.16
    // form.
    lsr = time;
    lsrrcv = myTime;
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
   * Get last sequence number.
   * @return last sequence number
   */
  public int getSequenceNumber () {
    return sequenceNumber;
  }

  /**
   * Get first sequence number.
   * @return first sequence number in packet
   */
  public int getFirstSequenceNumber () {
    return firstSequenceNumber;
  }

  /**
   * Process skipped packets.
   * @param total number of newly skipped packets
   */
  public void onPacketsSkipped (int total) {
    packetsSkipped += total;
  }

  /**
   * Process new packet.
   * @param packet RTP packet
   * @param clockRate clock rate
   */
  public void onReceiveData (RTPPacket packet, int clockRate) {
    // The first packet only seeds the expected sequence number, arrival time and timestamp. Loss
    // and jitter tracking start with the second.
    sequenceNumber = packet.getSequenceNumber ();
    payloadType = packet.getPayloadType ();
    int size = packet.getPayloadSize ();
    if (size > payloadSize) {
      payloadSize = size;
    }
    octetsReceived += size;
    packetsReceived++;
    if (packetsReceived == 1) {
      firstSequenceNumber = sequenceNumber;
      expectedSequenceNumber = (firstSequenceNumber + 1) & 0xFFFF;
      lastPacketTime = System.currentTimeMillis ();
      lastPacketTimestamp = packet.getTimestamp ();
      return;
    }
    boolean inOrder = sequenceNumber == expectedSequenceNumber;
    boolean marker = packet.getMarker ();
    // Zero here comes only from masking after packet 65535, so an in-order 0 completes a cycle.
    if (expectedSequenceNumber == 0) {
      // Only after a wrap around
      if (inOrder) {
        // Had wrap around in-order
        ++seqNumCycle;
        ++expectedSequenceNumber;
      }
      else if (marker) {
        // Skip packets out of order which have arrived
        // after a marker packet
        expectedSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
      }
      else {
        // A number above 0x8000 is taken as a late packet from before the wrap. A lower one means
        // packets from 0 up to it were lost, so 5 counts 5 lost and a new cycle.
        if (sequenceNumber > 0x8000) {
          // Out of order packet with big sequence number.
          outOfOrder++;
        }
        else {
          // Base for finding the next.
          packetsLost += sequenceNumber;
          expectedSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
          ++seqNumCycle;
        }
      }
    }
    else {
      // 0 != expectedSequenceNumber
      if (inOrder) {  // in order
        // Not masked: after 65535 this gives 65536. Packet 0 then takes the wrap branch below,
        // with 0x10000 - 65536 = 0 lost and one more cycle.
        ++expectedSequenceNumber;
      }
      else if (marker) {
        // Skip packets out of order which have arrived after
        // a marker packet.
        expectedSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
      }
      else {  // error
        if (sequenceNumber < expectedSequenceNumber) {
          // Out of order, sequence number arrived later
          long diff = expectedSequenceNumber - sequenceNumber;
          // A gap over half the range means the sequence wrapped ahead. Expected 65534 and
          // received 2 gives diff 65532 and 4 lost.
          if (diff > 0x8000) {
            // Packet wrapped!
            packetsLost += 0x10000 - diff;
            expectedSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
            ++seqNumCycle;
          }
          else {
            // Out of order.
            ++outOfOrder;
          }
        }
        else if (sequenceNumber - expectedSequenceNumber > 0x8000) {
          // A gap over half the range means a late packet from before the wrap.
          ++outOfOrder;
        }
        else {  // sequenceNumber > expected: packets lost
          // Forward gap: expected 10 and received 13 counts 3 lost.
          packetsLost += sequenceNumber - expectedSequenceNumber;
          expectedSequenceNumber = (sequenceNumber + 1) & 0xFFFF;
        }
      }
    }
    long time = System.currentTimeMillis ();
    long timestamp = packet.getTimestamp ();
    // Jitter uses only in-order packets without a marker, after the first three.
    if (inOrder && !marker && packetsReceived > 3) {
      long diff = timestamp - lastPacketTimestamp;
      // Calc delay
      if (diff >= 0) {
        if (diff == 0) {
          // Equal timestamps with the RFC 2833 payload set a flag. The next timestamp change is
          // then left out of jitter once.
          if (packet.getPayloadType () == RTP.RFC2833) {
            rfc2833 = true;
          }
        }
        else {
          if (rfc2833) {
            rfc2833 = false;
          }
          else {
            // clockRate must not be 0, or the division throws ArithmeticException.
            int delay = (int) ((time - lastPacketTime) - (diff / clockRate));
            if (delay > maxDelay) {
              maxDelay = delay;
            }
            // Running jitter average kept in fixed point (scaled by 16)
            jitterLevel += Math.abs (delay) - ((jitterLevel + 8) >> 4);
            // With jitterLevel 160 (jitter 10) and delay 26, the update gives 160 + 26 - 10 = 176,
            // read as 11.
            if (jitterLevel > maxJitterLevel) {
              maxJitterLevel = jitterLevel;
            }
          }
        }
      }
    }
    // Updated for every packet, in order or not, so the next delay is measured from this one.
    lastPacketTime = time;
    lastPacketTimestamp = timestamp;
  }


  /**
   * Create receiver report block.
   * @param video to whom you send SR
   * @return report block
   */
  public byte[] createReport (int video) {
    // The fraction covers only packets since the last report, out of 256, with skipped packets
    // counted as lost. For example, 90 received and 10 lost gives 10 * 256 / 100 = 25. With
    // nothing new received it stays 0.
    int lost = packetsLost + packetsSkipped;
    int fraction = 0;
    if (packetsReceived > receivedReported) {
      fraction = ((lost - lostReported) - (outOfOrder - outOfOrderReported)) * 256 /
                 ((packetsReceived - receivedReported) + (lost - lostReported));
      if (fraction < 0) {
        fraction = 0;
      }
      if (fraction > maxFractionOnNearEnd) {
        maxFractionOnNearEnd = fraction;
      }
    }
    // Baselines move on every call, even when nothing new arrived.
    receivedReported = packetsReceived;
    lostReported = lost;
    outOfOrderReported = outOfOrder;
    // Unlike the fraction, the cumulative count leaves skipped packets out, and only its low 24
    // bits are sent.
    long cumulativeLost = packetsLost - outOfOrder;
    // Compact NTP: low 16 bits of seconds since 1900 over the high 16 bits of the fraction. For
    // example, 500 ms gives 2147483500 >> 16 = 32767.
    long n = System.currentTimeMillis ();
    long a = n / 1000;
    n = (n - a * 1000) * 4294967;
    n = (a + 2208988800L & 0xFFFF) << 16 | (n >> 16) & 0xFFFF;
    // dlsr changes only once an SR time has been set, and stays 0 until then.
    if (lsr != 0) {
      dlsr = n - lsrrcv;
    }
    long jitter = jitterLevel >> 4;
    byte[] buffer = new byte[32];
    // Version 2, one block, packet type 201, and 7 words after the first. sendReport copies only
    // bytes 8 to 31.
    buffer[0] = (byte) 0x41;
    buffer[1] = (byte) 0xC9;
    buffer[2] = 0;
    buffer[3] = (byte) 7;
    buffer[4] = (byte) (video >> 24);
    buffer[5] = (byte) (video >> 16);
    buffer[6] = (byte) (video >> 8);
    buffer[7] = (byte) video;
    buffer[8] = (byte) (ssrc >> 24);
    buffer[9] = (byte) (ssrc >> 16);
    buffer[10] = (byte) (ssrc >> 8);
    buffer[11] = (byte) ssrc;
    buffer[12] = (byte) fraction;
    buffer[13] = (byte) (cumulativeLost >> 16);
    buffer[14] = (byte) (cumulativeLost >> 8);
    buffer[15] = (byte) cumulativeLost;
    // Extended highest sequence number: the low 16 bits of the cycle count over the last sequence
    // number.
    buffer[16] = (byte) (seqNumCycle >> 8);
    buffer[17] = (byte) seqNumCycle;
    buffer[18] = (byte) (sequenceNumber >> 8);
    buffer[19] = (byte) sequenceNumber;
    buffer[20] = (byte) (jitter >> 24);
    buffer[21] = (byte) (jitter >> 16);
    buffer[22] = (byte) (jitter >> 8);
    buffer[23] = (byte) jitter;
    buffer[24] = (byte) (lsr >> 24);
    buffer[25] = (byte) (lsr >> 16);
    buffer[26] = (byte) (lsr >> 8);
    buffer[27] = (byte) lsr;
    buffer[28] = (byte) (dlsr >> 24);
    buffer[29] = (byte) (dlsr >> 16);
    buffer[30] = (byte) (dlsr >> 8);
    buffer[31] = (byte) dlsr;
    return buffer;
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
