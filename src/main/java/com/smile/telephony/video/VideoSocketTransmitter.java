/*
 * Packs encoded video frames taken from a FrameBuffer into RTP packets and sends them through a
 * VideoSocket on a background thread. start sets the input and codec, draws a new SSRC only when
 * the RTP payload type changes, and creates the thread only if none is running. run polls the
 * input and picks a packetizer by codec type: 1 uses the RFC 2190 mode A format, 2 the RFC 2429
 * format and 4 the H.264 format. It then fills in the SSRC, payload type, timestamp, sequence
 * number and marker of each packet. Sent packets are kept in a shared store that run trims by
 * timestamp age and nackReceived searches for retransmission.
 */
package com.smile.telephony.video;

import com.smile.telephony.rtp.RTP;
import com.smile.telephony.rtp.RTPPacket;

import java.io.IOException;
import java.util.Vector;

import smile.util.Utils;

public class VideoSocketTransmitter implements Runnable {

  private VideoSocket        videoSocket  = null;
  /**
   * True while a run thread exists, so that start never creates a second thread.
   */
  private boolean            inwork       = false;
  /**
   * Gates sending: when false, run only sleeps in 10 ms steps and leaves the input untouched.
   */
  private boolean            transmit     = false;
  /**
   * Loop condition of run; once close clears it, the thread ends at its next check.
   */
  private boolean            running      = false;
  private int                ssrc         = 0;
  private FrameBuffer        input        = null;
  /**
   * Only ever incremented; it is masked to 16 bits each time it is written into a packet.
   */
  private int                seqNumber    = 0;
  private long               timestamp    = 0;
  private int                codecType    = 0;
  private int                payloadType  = 0;
  /**
   * Sent packets in send order, trimmed only from the front, so index order follows sequence
   * order; run and nackReceived lock on it for trimming and lookup.
   */
  private Vector             store        = new Vector();

  public VideoSocketTransmitter(VideoSocket aSocket){
    videoSocket = aSocket;
    seqNumber = Utils.intRandom(32767);
    // Marks that no payload type is set yet, so the first start draws an SSRC unless the
    // capability reports -1.
    payloadType = -1;
    running = true;
  }

  public void start(VideoCapability cap, FrameBuffer frameBuffer){
    input = frameBuffer;
    codecType = cap.getCodecType();
    int ptype = cap.getRTPType();
    // A restart with the same RTP type keeps the SSRC, so the receiver sees the same stream
    // continue.
    if(payloadType != ptype){
      payloadType = ptype;
      ssrc = Utils.intRandom();
    }

    transmit = true;
    // Later calls only swap input and codec, which the running thread reads on its next loop.
    if(!inwork){
      inwork = true;
      new Thread(this).start();
    }
  }

  /**
   * Needs a prior start; while input is still null this call throws NullPointerException.
   */
  public void stop(){
    transmit = false;
    input.dispose();
  }

  public int getSyncSource(){
    return ssrc;
  }

  public int getPayloadType(){
    return payloadType;
  }

  public boolean isRunning(){
    return transmit;
  }

  public void clearStore(){
    store.clear();
  }

  public void close(){
    running = false;
  }

  /**
   * Any exception ends the thread, and its stack trace is printed only if close has not been
   * called. Clearing inwork on exit lets the next start create a new thread.
   */
  public void run() {
    int i=0;
    Frame frame=null;
    videoSocket.toLog("Run VideoTransmitter-" + hashCode() + " input=" + input + " seqNumber=" + seqNumber + " timestamp=" + timestamp + " codecType=" + codecType + " payloadType=" + payloadType);
    // A dumb packet with the payload type goes out first, followed by a 100 ms pause before the
    // first frame.
    videoSocket.sendDumb(payloadType);
    try{
      Thread.sleep( 100 );
    }catch(Exception e){
    }
    while(running){
      try{
		if (transmit) {
		  frame = input.get();
		  // A null frame means nothing is ready, so the loop sleeps 10 ms and polls again.
		  if (frame != null) {
			timestamp = frame.getTimestamp();
			byte[] frameData = frame.getData();

			int payloadSize=0;
			Vector rtpPackets = new Vector();
                    	// Any other codec type leaves the vector empty, so the frame is consumed
                    	// but nothing is sent.
                    	switch (codecType) {
                    		case 1 :
				  rtpPackets = parseH263FrameRFC2190( frameData );
				  break;
                    		case 2 :
				  rtpPackets = parseH263Frame( frameData );
				  break;
                    		case 4 :
				  rtpPackets = parseH264Frame( frameData );
				  break;
			}
			long t1 = System.currentTimeMillis();
			for (i = 0; i < rtpPackets.size(); i++) {
				RTPPacket packet = (RTPPacket) rtpPackets.elementAt(i);
				packet.setSyncSource(ssrc);
				packet.setPayloadType(payloadType);
				packet.setTimestamp(timestamp);
				// Masking wraps the sequence number, so a seqNumber of 65536 goes out as 0.
				packet.setSequenceNumber(seqNumber & 0xFFFF);
				// Only the last packet of a frame carries the marker.
				packet.setMarker(i == rtpPackets.size() - 1);

				videoSocket.sendRTPPacket(packet);
				seqNumber++;
				store.add(packet);
				payloadSize += packet.getPayloadSize();
			}

                    	// Drop stored packets older than the max buffer
                        synchronized(store){
                            // Starts just below the packets added for this frame and walks back.
                            // With 10 stored and 3 new, i starts at 6. The first packet older than
                            // the max buffer is removed together with every packet before it.
                            for (i = (store.size() - rtpPackets.size() - 1); i >= 0; i--) {
                                RTPPacket rtpPacket = (RTPPacket) store.elementAt(i);
				long dt = timestamp - rtpPacket.getTimestamp();
				if (dt < 0) {
					// Handles timestamp wrap. If the frame timestamp is 10 and the stored one
					// 4294967290, dt is -4294967280, which becomes 15.
					dt += 4294967295L;
                                }
				if (dt > videoSocket.getMaxBuffer()) {
					for (; i >= 0; i--) {
						store.removeElementAt(i);
              }
					break;
				}
			}
                        }
		  }else{
		  	Thread.sleep( 10 );
		  }
		}else{
		  Thread.sleep( 10 );
		}
	} catch (Exception e) {
	  if(running){
	  	e.printStackTrace();
	  }
	  break;
	}
    }
    inwork = false;
    transmit = false;
    videoSocket.toLog("End VideoTransmitter-" + hashCode() + " seqNumber=" + seqNumber + " timestamp=" + timestamp);
  }

  /**
   * Ignored unless the SSRC matches. sqNumber is compared with stored 16-bit values, so only
   * numbers in 0..65535 can match.
   */
  public void nackReceived(int rtpssrc, int sqNumber, int mask) {
    if (rtpssrc != ssrc) {
      return;
    }
    synchronized(store){
        for (int i = 0; i < store.size(); i++) {
        	RTPPacket rtpPacket = (RTPPacket) store.elementAt(i);
        	if (rtpPacket.getSequenceNumber() == sqNumber) {
        		try {
                	videoSocket.sendRTPPacket(rtpPacket, null);
                	// Resend the following packets flagged in the bitmask
                	if (mask != 0) {
				// Bit j of the mask selects the packet at store index i+j+1. At most 16 bits are
				// checked, and never past the end of the store. A mask of 0x5 resends i+1 and i+3.
				int max = Math.min(store.size() - i - 1, 16);
                		for (int j = 0; j < max; j++) {
                			if ((mask & (1 << j)) != 0) {
				          rtpPacket = (RTPPacket) store.elementAt(i + j + 1);
			            videoSocket.sendRTPPacket(rtpPacket, null);
                			}
             	  }
                	}
				} catch (Exception e) {
					e.printStackTrace();
                }
          break;
        }
      }
        }
  }

  /***************************************************************************
   * RTP Framing of different Video-Codecs
   **************************************************************************/
  /**
   * Parse the frame data of encoded video and return a vector of RTP
   * packets (h264)
   * rfc3984: A Payload Format for H.264 Video
   *
   * @param frameData the framedata
   * @return the vector
   */
  private Vector parseH264Frame(byte[] frameData) throws IOException {
    int startPos = 0;
    int endPos = 0;
    int fullLength = frameData.length;

    // Skip the leading start code
    for (startPos=0; startPos<fullLength-3; startPos++) {
      if (frameData[startPos  ] == 0 &&
          frameData[startPos+1] == 0 &&
          frameData[startPos+2] == 1) {
        startPos += 3;
        break;
      }
    }

    // Parse nal-units
    int maxSize = videoSocket.getMTU();

    Vector rtpPackets = new Vector();
    while (startPos < fullLength) {
      endPos = startPos;
      // get NALU
      int zeroCount = 0;
      // Stops on a 01 byte preceded by at least two zeros. zeroCount then holds the zeros of the
      // next start code, which nalLength excludes. With bytes 65 88 84 00 00 00 01, nalLength is
      // 3. Trailing zeros at the end of the data are dropped the same way.
      while (endPos < fullLength) {
        if (frameData[endPos] == 0) {
          zeroCount++;
        } else if (zeroCount >= 2 && frameData[endPos] == 1) {
          break;
        } else {
          zeroCount = 0;
        }
        endPos++;
      }
      int nalLength = endPos - zeroCount - startPos;
      // A unit that fits the MTU becomes one packet; the first 12 bytes are left for the RTP
      // header, which run fills in.
      if (nalLength <= maxSize) { 
         // One NAL-Unit in a RTP Packet
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         // | RTP Header (fixed size)       |
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         // |F|NRI| Type    | NAL Data      |
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         RTPPacket rtpPacket = new RTPPacket(nalLength + 12);
         rtpPacket.setVersion(RTP.VERSION);
         byte[] data = rtpPacket.getBuffer();
         System.arraycopy(frameData, startPos, data, 12, nalLength);
         rtpPackets.add(rtpPacket);
      } else {
         // Fragmentation-Units (FU-A)
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         // | RTP Header (fixed size)       |F|NRI| Type  |S|E|R| Type    |
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         // |   Payload                                                    |
         // +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
         byte nalHeader = frameData[startPos];
         // The FU indicator keeps the F and NRI bits of the NAL header with type 28 (FU-A). The FU
         // header carries the start bit and the original type.
         byte fuIndicator = (byte) (((nalHeader & 0x80) | (nalHeader & 0x60) | 28) & 0xff); 
         byte fuHeader = (byte) (((nalHeader & 0x1F) | (1 << 7)) & 0xff);

         // Each fragment carries two bytes of FU headers. The NAL header byte itself is dropped
         // because its fields travel in those bytes. With an MTU of 1400 and a 3000-byte unit, the
         // 2999 bytes left are split into 1398, 1398 and 203.
         int partMaxSize = maxSize-2;
         startPos++;
         nalLength--;
         while (nalLength > 0) {
           int partLength = nalLength;
           if (partLength > partMaxSize) {
             partLength = partMaxSize;
         } else {
           // The end bit is set only on the last fragment.
           fuHeader |= (1 << 6);
         }
         RTPPacket rtpPacket = new RTPPacket(partLength + 12 + 2);
         rtpPacket.setVersion(RTP.VERSION);
         byte[] data = rtpPacket.getBuffer();
         data[12] = fuIndicator;
         data[12+1] = fuHeader;
         System.arraycopy(frameData, startPos, data, 12+2, partLength);
         rtpPackets.add(rtpPacket);
         startPos += partLength;
         nalLength -= partLength;
         // The start bit stays only on the first fragment.
         fuHeader &= ~(1 << 7);
       }
      }
      // Steps past the 01 byte of the start code that ended this unit.
      startPos = endPos + 1;
    }

    return rtpPackets;
  }


  /**
   * Parse the frame data of encoded video and return a vector of RTP
   * packets rfc2429: A Real-Time Transport Protocol (RTP) Payload
   * Format for the 1998 Version of ITU-T Rec. H.263 Video (H.263+)
   *
   * @param frameData the framedata
   * @return the vector
   * @throws IOException Signals that an I/O exception has occurred.
   */
  private Vector parseH263Frame(byte[] frameData) throws IOException {
    // Picture header fields of the source frame
    int ts = (frameData[2] & 3) << 6 | (frameData[3] & ~3) >> 2 & 0x3f;
    int splitScreen = (frameData[4] & ~0x7f) != 0 ? 1 : 0;
    int documentCamera = (frameData[4] & 0x40) != 0 ? 1 : 0;
    int freezeRelease = (frameData[4] & 0x20) != 0 ? 1 : 0;
    int sourceFormat = (frameData[5] & 0x70) >> 4;
    int customPcf = (frameData[5] & 8) != 0 ? 1 : 0;
    int umv = (frameData[5] & 4) != 0 ? 1 : 0;
    int sac = (frameData[5] & 2) != 0 ? 1 : 0;
    int ap = (frameData[5] & 1) != 0 ? 1 : 0;
    int sliceStructured = (frameData[6] & 0x20) != 0 ? 1 : 0;
    int interPicture = (frameData[7] & 0x1c) != 0 ? 1 : 0;
    int cpm = (frameData[8] & 8) != 0 ? 1 : 0;

    // Optional header bits in front of PQUANT
    int extraBits = customPcf != 0 ? 10 : 0;
    if (umv != 0) {
      extraBits += 2;
    }
    if (sliceStructured != 0) {
      extraBits += 2;
    }

    int quant;
    switch (extraBits) {
      case 0:
        quant = ((frameData[8] & 7) << 2 | (frameData[9] & ~0x3f) >> 6) & 0xff;
        break;
      case 2:
        quant = ((frameData[8] & 1) << 4 | (frameData[9] & ~0xf) >> 4) & 0xff;
        break;
      case 4:
        quant = (frameData[9] & 0x7c) >> 2 & 0xff;
        break;
      case 10:
        quant = ((frameData[9] & 1) << 4 | (frameData[10] & ~0xf) >>> 4 & 0xf) & 0xff;
        break;
      case 12:
        quant = (frameData[10] & 0x7c) >> 2 & 0xff;
        break;
      case 14:
        quant = frameData[10] & 0x1f & 0xff;
        break;
      default:
        quant = 0;
        break;
    }

    // Rebuild a short picture header
    int sliceLength = frameData.length - (int) Math.floor((extraBits + 25) / 8) + 1;
    byte[] sliceData = new byte[sliceLength];
    sliceData[0] = 0;
    sliceData[1] = 0;
    sliceData[2] = (byte) (ts >> 6 & 3 | 0x80);
    sliceData[3] = (byte) (ts << 2 & 0xfc | 2);
    sliceData[4] = (byte) ((splitScreen != 0 ? 128 : 0) | (documentCamera != 0 ? 64 : 0) |
                           (freezeRelease != 0 ? 32 : 0) | sourceFormat << 2 & 0x1c |
                           (interPicture != 0 ? 2 : 0) | umv);
    sliceData[5] = (byte) ((sac != 0 ? 128 : 0) | (ap != 0 ? 64 : 0) | quant & 0x1f);
    int sliceDataPos = 6;
    sliceData[6] = (byte) (cpm != 0 ? 128 : 0);

    // Shift the bitstream behind the source header bit by bit onto the new header
    int srcBit = extraBits + 75;
    int srcPos = (int) Math.floor(srcBit / 8);
    byte srcMask = (byte) (128 >> srcBit - srcPos * 8);
    byte destMask = 32;
    while (true) {
      sliceData[sliceDataPos] |= (frameData[srcPos] & srcMask) != 0 ? destMask : (byte) 0;
      // After a zero word or at the last byte the rest is copied bytewise
      if ((frameData[srcPos] == 0 && frameData[srcPos - 1] == 0 || srcPos == frameData.length - 1) && srcMask == 1) {
        break;
      }
      srcMask = (byte) ((srcMask & 0xff) >> 1);
      if (srcMask == 0) {
        srcPos++;
        // -128 is the byte 0x80, the top bit of the next byte.
        srcMask = -128;
      }
      destMask = (byte) ((destMask & 0xff) >> 1);
      if (destMask == 0) {
        sliceDataPos++;
        destMask = -128;
      }
    }
    if (srcPos < frameData.length - 1) {
      System.arraycopy(frameData, srcPos + 1, sliceData, sliceDataPos + 1, frameData.length - srcPos - 1);
    }
    // Drops one trailing zero byte.
    if (sliceData[sliceLength - 1] == 0) {
      sliceLength--;
    }

    // Split at zero words into RTP packets
    Vector rtpPackets = new Vector();
    int partLength;
    for (int partStart = 0; partStart < sliceLength; partStart += partLength) {
      int skip;
      int pictureStart;
      // The two zero bytes of a start code are dropped and flagged by the P bit
      if (sliceData[partStart] == 0 && sliceData[partStart + 1] == 0 &&
          (sliceData[partStart + 2] & ~0x7f) == -128 && sliceLength - partStart > 3) {
        skip = 2;
        pictureStart = 1;
      } else {
        skip = 0;
        pictureStart = 0;
      }
      int copyStart = partStart + skip;
      int pos = copyStart;
      // Steps by two, so any run of two zeros is caught by one of the two tests. A split found at
      // partStart gives length 0 and, like reaching the last two bytes, puts the rest into one
      // packet.
      while (true) {
        if (pos >= sliceLength - 2) {
          partLength = 0;
          break;
        }
        if (sliceData[pos] == 0) {
          if (sliceData[pos + 1] == 0 && sliceData[pos + 2] != 0) {
            partLength = pos - partStart;
            break;
          }
          if (sliceData[pos - 1] == 0 && sliceData[pos + 1] != 0) {
            partLength = pos - partStart - 1;
            break;
          }
        }
        pos += 2;
      }
      if (partLength == 0) {
        partLength = sliceLength - partStart;
      }
      int payloadLength = partLength - skip;
      RTPPacket rtpPacket = new RTPPacket(payloadLength + 14);
      rtpPacket.setVersion(RTP.VERSION);
      byte[] data = rtpPacket.getBuffer();
      // 4 is the P bit of the RFC 2429 header. The remaining header fields stay zero, so no extra
      // picture header follows.
      data[12] = (byte) (pictureStart != 0 ? 4 : 0);
      data[13] = 0;
      System.arraycopy(sliceData, copyStart, data, 14, payloadLength);
      rtpPackets.add(rtpPacket);
    }
    return rtpPackets;
  }

  /**
   * Parse the frame data of encoded video and return a vector of RTP
   * packets with a RFC 2190 mode A payload header
   *
   * @param frameData the framedata
   * @return the vector
   */
  private Vector parseH263FrameRFC2190(byte[] frameData) {
    Vector rtpPackets = new Vector();
    byte[] header = {0, 0, 0, 0};
    int fullLength = frameData.length;
    header[1] |= (frameData[4] & 0x1e) << 3;
    int partLength;
    for (int startPos = 0; startPos < fullLength; startPos += partLength) {
      // Parts hold at most 1024 bytes. A full part is cut before its last zero word, scanning back
      // in steps of two. With a zero word at 700 followed by a non-zero byte, partLength is 700
      // and the next packet begins with 00 00. If none is found, the cut stays at 1024.
      partLength = Math.min(fullLength - startPos, 1024);
      if (partLength == 1024) {
        // Split in front of the last zero word of a full part
        int splitPos = -1;
        for (int pos = startPos + partLength - 1; pos > startPos + 1; pos -= 2) {
          if (frameData[pos] == 0) {
            if (frameData[pos + 1] == 0 && frameData[pos + 2] != 0) {
              splitPos = pos;
              break;
            }
            if (frameData[pos - 1] == 0 && frameData[pos + 1] != 0) {
              splitPos = pos - 1;
              break;
            }
          }
        }
        if (splitPos > 0) {
          partLength = splitPos - startPos;
        }
      }
      RTPPacket rtpPacket = new RTPPacket(partLength + 16);
      rtpPacket.setVersion(RTP.VERSION);
      byte[] data = rtpPacket.getBuffer();
      System.arraycopy(header, 0, data, 12, 4);
      System.arraycopy(frameData, startPos, data, 16, partLength);
      rtpPackets.add(rtpPacket);
    }
    return rtpPackets;
  }
}
