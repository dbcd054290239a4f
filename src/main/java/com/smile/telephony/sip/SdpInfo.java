/*
 * Parses and builds Session Description Protocol bodies for SIP calls, holding one audio or T.38
 * image section and at most one video section. The byte-array constructor matches session lines
 * itself and hands each m= line to parseMedia, which dispatches to parseAudio, parseImage or
 * parseVideo. Each of those reads its own attribute lines from the shared LineNumberReader until
 * the next m= line, then recurses through parseMedia, so all sections are consumed in one chained
 * pass. encode walks the same fields the other way, writing remapped audio payload numbers back
 * through capnumbers. The other two constructors start an outgoing description whose media fields
 * are filled through the setters before encode is called.
 */
package com.smile.telephony.sip;

import com.smile.telephony.rtp.RTP;
import com.smile.telephony.video.VideoCapability;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Mutable holder of one session description. Audio and image sections share port, capabilities and
 * crypto, so a parsed m=image line overwrites the audio port; video keeps its own port, capability
 * list, profile and crypto.
 */
public class SdpInfo {
	/**
	 * fmtp parameter names that callers can pass as the key of getCodecParameter or
	 * setCodecParameter.
	 */
	public static final String KEY_MAX_BITRATE = "maxaveragebitrate";
	public static final String KEY_MIN_PTIME = "minptime";
	public static final String KEY_MAX_PTIME = "maxptime";
	/**
	 * Direction values shared by amode, dmode and vmode. dmode and vmode stay -1 when no image or
	 * video line was parsed, vmode is -1 too for an inactive video line, and encode writes no video
	 * direction for -1.
	 */
	public static final int SENDRECV = 0;
	public static final int SENDONLY = 1;
	public static final int RECVONLY = 2;

	private String originName, originAddress, sessionId, sessionVersion, sessionName, sessionInfo, phone;
	private long startTime, stopTime;
	/**
	 * capabilities holds audio payload numbers as strings (static numbers after remapping) or an
	 * image format such as t38; crypto holds whole a=crypto lines, prefix included, for audio and
	 * image; keyInfo holds the text after a=key-mgmt:; vcapabilities holds VideoCapability
	 * objects; vcrypto holds whole video a=crypto lines.
	 */
	private Vector capabilities, crypto, keyInfo, vcapabilities, vcrypto;
	/**
	 * parameters maps a payload number to its fmtp key/value map; capnumbers maps a static
	 * capability number to the payload number written on the wire, e.g. 110 to 111.
	 */
	private HashMap parameters, capnumbers;
	private String host, version;
	/**
	 * Zero in natType or ptime means encode leaves the matching attribute line out; bandwidth is
	 * parsed but encode writes no b= line.
	 */
	private int port, bandwidth, natType, amode, dmode, vport, vmode, ptime;
	private String vprof;
	/**
	 * silenceSupp applies to PCMU and PCMA (types 0 and 8); dtmfrelay is only set through
	 * setDtmfRelay and makes encode add a telephone-event payload.
	 */
	private boolean silenceSupp, faxTransferredTCF, dtmfrelay;
	/**
	 * Annex flags for G.723 (type 4) and G.729 (type 18), read from and written to the fmtp lines
	 * of those types.
	 */
	private boolean g723a, g729b;
	private int dtmfPayloadType;

	/**
	 * Starts the next version of an earlier description: session name and origin are copied and
	 * the version is raised by one, e.g. 456 becomes 457, while a non-numeric version makes
	 * parseInt throw. Media fields start empty and capabilities stays null, so setCapabilities
	 * must be called before encode.
	 */
	public SdpInfo(SdpInfo info) {
		this.version = "0";
		this.startTime = 0;
		this.stopTime = 0;
		this.port = 0;
		this.bandwidth = 0;
		this.amode = SENDRECV;
		this.dmode = -1;
		this.ptime = 0;
		this.dtmfPayloadType = RTP.RFC2833;
		this.vport = 0;
		this.vmode = -1;
		this.natType = 0;
		this.parameters = new HashMap();
		this.capnumbers = new HashMap();
		this.sessionName = info.sessionName;
		this.originName = info.originName;
		this.originAddress = info.originAddress;
		this.sessionId = info.sessionId;
		this.sessionVersion = String.valueOf(Integer.parseInt(info.sessionVersion) + 1);
	}

	/**
	 * Starts a fresh description at version 1 whose session id is the current time in whole
	 * seconds; capabilities must also be set here before encode.
	 */
	public SdpInfo(String sessionName, String originName, String originAddress) {
		this.version = "0";
		this.startTime = 0;
		this.stopTime = 0;
		this.port = 0;
		this.bandwidth = 0;
		this.amode = SENDRECV;
		this.dmode = -1;
		this.ptime = 0;
		this.dtmfPayloadType = RTP.RFC2833;
		this.vport = 0;
		this.vmode = -1;
		this.natType = 0;
		this.parameters = new HashMap();
		this.capnumbers = new HashMap();
		this.sessionName = sessionName;
		this.originName = originName;
		this.originAddress = originAddress;
		this.sessionId = String.valueOf(System.currentTimeMillis() / 1000);
		this.sessionVersion = "1";
	}

	/**
	 * Parses an SDP body decoded with the platform default charset. Every line is trimmed before
	 * matching, so CRLF and LF endings both work.
	 */
	public SdpInfo(byte[] data) throws java.lang.Exception {
		this.version = "0";
		this.startTime = 0;
		this.stopTime = 0;
		this.port = 0;
		this.bandwidth = 0;
		this.amode = SENDRECV;
		this.dmode = -1;
		this.ptime = 0;
		this.dtmfPayloadType = RTP.RFC2833;
		this.vport = 0;
		this.vmode = -1;
		this.natType = 0;
		this.capabilities = new Vector();
		this.capnumbers = new HashMap();
		this.parameters = new HashMap();
		LineNumberReader lnr = new LineNumberReader(new StringReader(new String(data)));

		String line;
		// Session-level lines are matched here. Once an m= line is met, the media parsers read on
		// to the end of input, except when a later m= line has a type parseMedia ignores or a
		// video line has port 0: the lines after it come back to this loop and are matched as
		// session lines.
		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			String k;
			if (line.startsWith("v=")) {
				this.version = line.substring(2);
			} else if (line.startsWith("s=")) {
				this.sessionName = line.substring(2);
			} else if (line.startsWith("b=")) {
				try {
					// Skips the five characters of b=XX:, so b=AS:64 gives 64; an unparsable value
					// leaves bandwidth unchanged.
					this.bandwidth = Integer.parseInt(line.substring(5));
				} catch (Exception e) {
				}
			} else if (line.startsWith("p=")) {
				this.phone = line.substring(2);
			} else if (line.startsWith("i=")) {
				this.sessionInfo = line.substring(2);
			} else if (line.startsWith("o=")) {
				k = line.substring(2).trim();
				int first = k.indexOf(" ");
				if (first == -1) {
					this.originName = k.substring(0);
				} else {
					this.originName = k.substring(0, first);
					first++;
					int last = k.indexOf(" ", first);
					if (last == -1) {
						this.sessionId = k.substring(first);
					} else {
						this.sessionId = k.substring(first, last);
						last++;
						first = k.indexOf(" ", last);
						if (first != -1) {
							this.sessionVersion = k.substring(last, first);
							last = first + 1;
							this.originAddress = k.substring(last);
						}
					}
				}
			} else if (line.startsWith("t=")) {
				// Expects two numbers separated by one space, e.g. t=0 0; a line without a space
				// makes substring throw and the constructor fails.
				k = line.substring(2).trim();
				int dlen = k.indexOf(" ");
				this.startTime = Long.parseLong(k.substring(0, dlen));
				this.stopTime = Long.parseLong(k.substring(dlen + 1));
			} else if (line.startsWith("c=")) {
				String host = line.trim();
				host = host.substring(host.lastIndexOf(" ") + 1);
				if (!host.equals("0.0.0.0")) {
					this.host = host;
				}
			} else if (line.startsWith("m=")) {
				parseMedia(line, lnr);
			} else if (line.startsWith("a=key-mgmt:")) {
				// Stores only the value after the prefix; encode writes it back behind the same
				// prefix.
				addKeyInfo(line.substring(11));
			} else if (line.startsWith("a=X-nat:")) {
				// Reads the leading number, e.g. a=X-nat:2 x gives 2; a bad number leaves natType
				// at 0.
				k = line.substring(8);
				int last = k.indexOf(" ");
				if (last != -1) {
					k = k.substring(0, last);
				}

				try {
					this.natType = Integer.parseInt(k);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Dispatches an m= line by media type; any other type, such as m=application, is skipped and
	 * no lines are read.
	 */
	private void parseMedia(String line, LineNumberReader lnr) throws java.lang.Exception {
		if (line.startsWith("m=audio")) {
			parseAudio(line, lnr);
		} else if (line.startsWith("m=image")) {
			parseImage(line, lnr);
		} else if (line.startsWith("m=video")) {
			parseVideo(line, lnr);
		}

	}

	/**
	 * Reads m=audio port proto fmt... and the attribute lines after it. Types 97 and 98 are left
	 * out of the format list, though an rtpmap for them naming a known codec adds its static
	 * number later, e.g. a=rtpmap:97 opus/48000/2 appends 110.
	 */
	private void parseAudio(String line, LineNumberReader lnr) throws java.lang.Exception {
		StringTokenizer st = new StringTokenizer(line, " ");
		st.nextToken();
		this.port = Integer.parseInt(st.nextToken());
		if (st.hasMoreTokens()) {
			st.nextToken();
		}

		String ptype;
		while (st.hasMoreTokens()) {
			ptype = st.nextToken();
			if (!ptype.equals("97") && !ptype.equals("98")) {
				this.capabilities.addElement(ptype);
			}
		}

		this.amode = SENDRECV;
		// Payload number to encoding name, applied only after all attribute lines are read so
		// rtpmap order relative to fmtp does not matter.
		Hashtable rtpmap = new Hashtable();

		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("a=silenceSupp:")) {
				this.silenceSupp = line.substring(14).startsWith("on");
			} else if (line.startsWith("a=sendonly")) {
				this.amode = SENDONLY;
			} else if (line.startsWith("a=recvonly")) {
				this.amode = RECVONLY;
			} else if (line.startsWith("a=ptime:")) {
				String x = line.substring(8).trim();

				try {
					this.ptime = Integer.parseInt(x);
				} catch (Exception e) {
				}
			} else if (line.startsWith("a=fmtp:4")) {
				ptype = line.substring(8);
				int pst = ptype.indexOf("annexa=");
				if (pst != -1) {
					pst += 7;
					this.g723a = ptype.charAt(pst) == 'y';
				}
			} else if (line.startsWith("a=fmtp:18")) {
				ptype = line.substring(9);
				int pst = ptype.indexOf("annexb=");
				if (pst != -1) {
					pst += 7;
					this.g729b = ptype.charAt(pst) == 'y';
				}
			} else if (line.startsWith("a=fmtp:")) {
				// Splits a=fmtp:111 minptime=10;useinbandfec=1 into a parameters entry 111 holding
				// minptime=10 and useinbandfec=1; a token without = is stored with a null value,
				// and a line with no space is ignored.
				ptype = line.substring(7);
				int pst = ptype.indexOf(" ");
				if (pst != -1) {
					HashMap cap = new HashMap();
					this.parameters.put(ptype.substring(0, pst), cap);
					StringTokenizer st1 = new StringTokenizer(ptype.substring(++pst), ";");

					while (st1.hasMoreTokens()) {
						ptype = st1.nextToken().trim();
						String kcap = null;
						int k = ptype.indexOf('=');
						if (k != -1) {
							kcap = ptype.substring(k + 1);
							ptype = ptype.substring(0, k);
						}

						cap.put(ptype, kcap);
					}
				}
			} else if (line.startsWith("a=rtpmap:")) {
				// indexOf(32) finds the first space, so a=rtpmap:111 opus/48000/2 maps 111 to
				// opus/48000/2.
				ptype = line.substring(9);
				int pst = ptype.indexOf(32);
				if (pst > 0) {
					String pt = ptype.substring(0, pst);
					String c = ptype.substring(pst + 1).trim();
					rtpmap.put(pt, c);
				}
			} else if (line.startsWith("a=crypto:")) {
				// crypto lines from the audio and image sections go into one list.
				if (this.crypto == null) {
					this.crypto = new Vector();
				}

				this.crypto.add(line);
			} else if (line.startsWith("m=")) {
				parseMedia(line, lnr);
				break;
			} else if (line.startsWith("c=") && this.host == null) {
				String host = line.substring(line.lastIndexOf(" ") + 1);
				if (!host.equals("0.0.0.0")) {
					this.host = host;
				}
			}
		}

		// Replace dynamic payload types by the static number of the mapped codec
		Enumeration ks = rtpmap.keys();
		// For m=audio 4000 RTP/AVP 0 111 with a=rtpmap:111 opus/48000/2 and an fmtp for 111,
		// capabilities becomes [0, 110], the fmtp map moves to key 110 and capnumbers maps 110 to
		// 111. Static entries such as 0 PCMU/8000 map to themselves and are skipped. Without an
		// fmtp line no capnumbers entry is made, so encode writes 110.
		while (ks.hasMoreElements()) {
			ptype = (String) ks.nextElement();
			line = getCodecPayloadType((String) rtpmap.get(ptype));
			if (line != null && !ptype.equals(line)) {
				int pt = this.capabilities.indexOf(ptype);
				if (pt != -1) {
					this.capabilities.set(pt, line);
				} else {
					this.capabilities.add(line);
				}
				Object p = this.parameters.remove(ptype);
				if (p != null) {
					this.parameters.put(line, p);
					this.capnumbers.put(line, ptype);
				}
			}
		}
	}

	/**
	 * Reads m=image port transport format, e.g. m=image 5000 udptl t38 adds t38 to capabilities;
	 * with only three tokens the transport token itself is added. The port goes into the audio
	 * port field and dmode starts at sendrecv.
	 */
	private void parseImage(String line, LineNumberReader lnr) throws java.lang.Exception {
		StringTokenizer st = new StringTokenizer(line, " ");
		st.nextToken();
		this.port = Integer.parseInt(st.nextToken());
		String ptype = st.nextToken();
		ptype = st.hasMoreTokens() ? st.nextToken() : ptype;
		this.capabilities.addElement(ptype);
		this.dmode = SENDRECV;

		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("a=T38FaxRateManagement:")) {
				this.faxTransferredTCF = line.substring(23).startsWith("transferredTCF");
			} else if (line.startsWith("a=sendonly")) {
				this.dmode = SENDONLY;
			} else if (line.startsWith("a=recvonly")) {
				this.dmode = RECVONLY;
			} else if (line.startsWith("a=rtpmap:")) {
				continue;
			} else if (line.startsWith("a=crypto:")) {
				if (this.crypto == null) {
					this.crypto = new Vector();
				}

				this.crypto.add(line);
			} else if (line.startsWith("m=")) {
				parseMedia(line, lnr);
				break;
			}
		}
	}

	/**
	 * Reads m=video port profile fmt... into a fresh VideoCapability list, replacing any earlier
	 * video section. Port 0 returns at once with an empty list and vmode still -1, leaving the
	 * following attribute lines to the caller. Each format must be numeric, or parseInt throws.
	 */
	private void parseVideo(String line, LineNumberReader lnr) throws java.lang.Exception {
		String line1 = null;
		StringTokenizer st = new StringTokenizer(line, " ");
		st.nextToken();
		this.vcapabilities = new Vector();
		this.vport = Integer.parseInt(st.nextToken());
		if (this.vport == 0) {
			return;
		}

		this.vprof = st.nextToken();

		int ptype;
		while (st.hasMoreTokens()) {
			ptype = Integer.parseInt(st.nextToken());
			VideoCapability vc = new VideoCapability(ptype);
			// Type 34 gets codec H263 up front so it survives the final pruning even without an
			// rtpmap line.
			if (ptype == 34) {
				vc.setCodec("H263");
			}
			this.vcapabilities.addElement(vc);
		}

		this.vmode = SENDRECV;

		while ((line = lnr.readLine()) != null) {
			line = line.trim();
			int pt;
			if (line.startsWith("a=inactive")) {
				this.vmode = -1;
				continue;
			}

			// a=rtpmap:96 H264/90000 sets codec H264 and clock rate 90000 on capability 96; an
			// rtpmap for a type not in the m= line is ignored, and a bad clock rate still keeps
			// the codec name.
			if (line.startsWith("a=rtpmap:")) {
				line1 = line.substring(9);
				st = new StringTokenizer(line1, " ");
				line = st.nextToken();
				pt = Integer.parseInt(line);
				Enumeration ke = this.vcapabilities.elements();

				while (ke.hasMoreElements()) {
					VideoCapability vc = (VideoCapability)ke.nextElement();
					if (pt == vc.getRTPType()) {
						line = st.nextToken();
						int pst = line.indexOf('/');
						if (pst != -1) {
							try {
								int cl = Integer.parseInt(line.substring(pst + 1));
								vc.setClockRate(cl);
							} catch (NumberFormatException e) {
							}

							line = line.substring(0, pst);
						}

						vc.setCodec(line);
						break;
					}
				}
			} else if (line.startsWith("a=fmtp:")) {
				// Without a space the whole text serves as both payload number and parameter list;
				// a token without = gets an empty value here, unlike audio fmtp which stores null.
				line1 = line.substring(7).trim();
				pt = line1.indexOf(32);
				String Parameters;
				if (pt != -1) {
					line = line1.substring(0, pt);
					Parameters = line1.substring(++pt);
				} else {
					line = line1;
					Parameters = line1;
				}

				Enumeration ke = this.vcapabilities.elements();

				while (ke.hasMoreElements()) {
					VideoCapability vc = (VideoCapability)ke.nextElement();
					if (line.equals(String.valueOf(vc.getRTPType()))) {
						StringTokenizer st1 = new StringTokenizer(Parameters, ";");

						while (st1.hasMoreTokens()) {
							line = st1.nextToken().trim();
							String kcap = "";
							int k = line.indexOf('=');
							if (k != -1) {
								kcap = line.substring(k + 1);
								line = line.substring(0, k);
							}

							vc.setParameter(line, kcap);
						}
						break;
					}
				}
			} else if (line.startsWith("a=rtcp-fb:")) {
				// The feedback value after the first space is added to every capability for *,
				// e.g. a=rtcp-fb:* nack pli, or only to the matching type; a line with no space is
				// skipped.
				String fb = line.substring(10);
				pt = fb.indexOf(32);
				if (pt == -1) {
					continue;
				}

				line = fb.substring(0, pt);
				Enumeration ke = this.vcapabilities.elements();

				while (ke.hasMoreElements()) {
					VideoCapability vc = (VideoCapability)ke.nextElement();
					if (line.equals("*") || line.equals(String.valueOf(vc.getRTPType()))) {
						line1 = fb.substring(pt).trim();
						vc.addCapability(line1);
					}
				}
			} else if (line.startsWith("a=sendonly")) {
				this.vmode = SENDONLY;
			} else if (line.startsWith("a=recvonly")) {
				this.vmode = RECVONLY;
			} else if (line.startsWith("b=")) {
				try {
					this.bandwidth = Integer.parseInt(line.substring(5));
				} catch (Exception e) {
				}
			} else if (line.startsWith("a=crypto:")) {
				if (this.vcrypto == null) {
					this.vcrypto = new Vector();
				}

				this.vcrypto.add(line);
			} else if (line.startsWith("m=")) {
				parseMedia(line, lnr);
				break;
			}
		}

		// Drop video payload types that never got a codec name
		for (int i = this.vcapabilities.size() - 1; i >= 0; --i) {
			if (((VideoCapability)this.vcapabilities.elementAt(i)).getCodec() == null) {
				this.vcapabilities.removeElementAt(i);
			}
		}
	}

	/**
	 * Writes CRLF-terminated lines in this order: session lines, key-mgmt and X-nat, the audio or
	 * image section, then the video section. The text is turned into bytes with the platform
	 * default charset, and capabilities must be non-null.
	 */
	public byte[] encode() {
		StringWriter buf = new StringWriter();
		buf.write("v=" + this.version + "\r\n");
		buf.write("o=" + this.originName + " " + this.sessionId + " " + this.sessionVersion + " " + this.originAddress + "\r\n");
		buf.write("s=" + this.sessionName + "\r\n");
		if (this.sessionInfo != null) {
			buf.write("i=" + this.sessionInfo + "\r\n");
		}

		buf.write("c=IN IP4 " + this.host + "\r\n");
		buf.write("t=" + this.startTime + " " + this.stopTime + "\r\n");
		Enumeration ks;
		if (this.keyInfo != null) {
			for (ks = this.keyInfo.elements(); ks.hasMoreElements(); buf.write("a=key-mgmt:" + (String)ks.nextElement() + "\r\n")) {
			}
		}

		if (this.natType != 0) {
			buf.write("a=X-nat:" + this.natType + "\r\n");
		}

		// The profile is RTP/SAVP whenever crypto lines exist, otherwise RTP/AVP.
		String media = "m=audio " + this.port + " RTP/" + (this.crypto == null ? "AVP" : "SAVP");
		Vector as = new Vector();
		ks = this.capabilities.elements();
		boolean silence = false;

		while (ks.hasMoreElements()) {
			String cap = (String)ks.nextElement();
			// A t38 capability writes a fixed T.38 image section and returns at once: no audio or
			// video section follows, and audio capabilities listed before it are dropped.
			if (cap.equals("t38")) {
				buf.write("m=image " + this.port + " udptl t38\r\n");
				buf.write("a=T38FaxVersion:0\r\n");
				buf.write("a=T38MaxBitRate:14400\r\n");
				buf.write("a=T38FaxRateManagement:" + (this.faxTransferredTCF ? "transferredTCF" : "localTCF") + "\r\n");
				buf.write("a=T38FaxMaxBuffer:72\r\n");
				buf.write("a=T38FaxMaxDatagram:316\r\n");
				buf.write("a=T38FaxUdpEC:t38UDPRedundancy\r\n");
				return buf.toString().getBytes();
			}

			// The codec name is looked up by the static number before capnumbers renames it, so
			// 110 mapped to 111 gives a=rtpmap:111 opus/48000/2 and an fmtp line for 111.
			String rtpmap = getCodecInfo(cap);
			HashMap params = (HashMap)this.parameters.get(cap);
			String number = (String)this.capnumbers.get(cap);
			if (number != null) {
				cap = number;
			}

			media = media + " " + cap;
			as.addElement("a=rtpmap:" + cap + " " + rtpmap);
			if (cap.equals("18") && this.g729b) {
				as.addElement("a=fmtp:18 annexb=yes");
			} else if (cap.equals("4") && this.g723a) {
				as.addElement("a=fmtp:4 annexa=yes");
			} else if (cap.equals("0") || cap.equals("8")) {
				silence = true;
			}

			// Each parameter is written as key=value; with the trailing semicolon kept, in HashMap
			// order.
			if (params != null) {
				String p = "a=fmtp:" + cap;
				for (String k : (Set<String>) params.keySet()) {
					p = p + " " + k + "=" + params.get(k) + ";";
				}

				as.addElement(p);
			}
		}

		if (this.dtmfrelay) {
			// One entry holds two lines joined by CRLF, e.g. for type 101: a=rtpmap:101
			// telephone-event/8000 and a=fmtp:101 0-15.
			media = media + " " + this.dtmfPayloadType;
			as.addElement("a=rtpmap:" + this.dtmfPayloadType + " telephone-event/8000\r\n" + "a=fmtp:" + this.dtmfPayloadType + " 0-15");
		}

		buf.write(media + "\r\n");
		ks = as.elements();

		while (ks.hasMoreElements()) {
			buf.write((String)ks.nextElement() + "\r\n");
		}

		if (silence && this.silenceSupp) {
			buf.write("a=silenceSupp:on - - - -\r\n");
		}

		if (this.ptime > 0) {
			buf.write("a=ptime:" + this.ptime + "\r\n");
		}

		// amode values other than the three constants write no direction line.
		if (this.amode == SENDRECV) {
			buf.write("a=sendrecv\r\n");
		} else if (this.amode == RECVONLY) {
			buf.write("a=recvonly\r\n");
		} else if (this.amode == SENDONLY) {
			buf.write("a=sendonly\r\n");
		}

		if (this.crypto != null) {
			ks = this.crypto.elements();

			while (ks.hasMoreElements()) {
				buf.write((String)ks.nextElement() + "\r\n");
			}
		}

		if (this.vcapabilities != null) {
			// rtcp-fb value -> payload types using it
			Hashtable feedback = new Hashtable();
			ks = this.vcapabilities.elements();
			String vattrs = "";
			String vtypes = "";

			// vattrs accumulates the rtpmap and fmtp lines of all video types; the fmtp branch
			// starts from vattrs so reassigning it loses nothing.
			while (ks.hasMoreElements()) {
				VideoCapability vc = (VideoCapability)ks.nextElement();
				String codec = vc.getCodec();
				vtypes = vtypes + " " + vc.getRTPType();
				vattrs = vattrs + "a=rtpmap:" + vc.getRTPType() + " " + codec + "/" + vc.getClockRate() + "\r\n";
				Hashtable vparams = vc.getParameters();
				if (!vparams.isEmpty()) {
					String p = vattrs + "a=fmtp:" + vc.getRTPType();
					Enumeration l = vparams.keys();

					while (l.hasMoreElements()) {
						Object k = l.nextElement();
						p = p + " " + k + "=" + vparams.get(k) + ";";
					}

					// Only the video fmtp line drops its final semicolon, so a list ending in
					// mode=1; ends in mode=1.
					if (p.endsWith(";")) {
						p = p.substring(0, p.length() - 1);
					}

					vattrs = p + "\r\n";
				}

				for (Object k : vc.getCapabilities()) {
					Vector types = (Vector)feedback.get(k);
					if (types == null) {
						types = new Vector();
						feedback.put(k, types);
					}

					types.add(vc.getRTPType());
				}
			}

			// An empty list, as after a parsed video line with port 0, yields the rejected line
			// m=video 0 RTP/AVP 100 instead.
			if (vattrs.length() > 0) {
				buf.write("m=video " + this.vport + " RTP/" + (this.vcrypto == null ? "AVP" : "SAVP") + vtypes + "\r\n");
				buf.write(vattrs);

				if (this.vmode == SENDRECV) {
					buf.write("a=sendrecv\r\n");
				} else if (this.vmode == RECVONLY) {
					buf.write("a=recvonly\r\n");
				} else if (this.vmode == SENDONLY) {
					buf.write("a=sendonly\r\n");
				}

				if (this.vcrypto != null) {
					ks = this.vcrypto.elements();

					while (ks.hasMoreElements()) {
						buf.write((String)ks.nextElement() + "\r\n");
					}
				}

				ks = feedback.keys();

				while (ks.hasMoreElements()) {
					Object fb = ks.nextElement();
					Vector v = (Vector)feedback.get(fb);
					// A feedback value used by every video type is written once with *: nack on 96
					// and 97 gives a=rtcp-fb:* nack, while ccm fir on 96 only gives a=rtcp-fb:96
					// ccm fir. Hashtable order decides line order.
					if (v.size() == this.vcapabilities.size()) {
						buf.write("a=rtcp-fb:* " + fb + "\r\n");
					} else {
						Enumeration p = v.elements();

						while (p.hasMoreElements()) {
							buf.write("a=rtcp-fb:" + p.nextElement() + " " + fb + "\r\n");
						}
					}
				}
			} else {
				buf.write("m=video 0 RTP/AVP 100\r\n");
			}
		}

		return buf.toString().getBytes();
	}

	/**
	 * Maps a static payload number to its rtpmap encoding, with 110 standing for stereo opus;
	 * unknown numbers give an empty string.
	 */
	public static String getCodecInfo(String ptype) {
		return ptype.equals("0") ? "PCMU/8000" : (ptype.equals("4") ? "G723/8000" : (ptype.equals("8") ? "PCMA/8000" : (ptype.equals("18") ? "G729/8000" : (ptype.equals("110") ? "opus/48000/2" : ""))));
	}

	/**
	 * Inverse of getCodecInfo; any opus/48000 encoding, with or without a channel count, maps to
	 * 110. Unknown encodings give null, which parseAudio treats as no remapping.
	 */
	public static String getCodecPayloadType(String ptype) {
		return ptype.equals("PCMU/8000") ? "0" : (ptype.equals("G723/8000") ? "4" : (ptype.equals("PCMA/8000") ? "8" : (ptype.equals("G729/8000") ? "18" : (ptype.startsWith("opus/48000") ? "110" : null))));
	}

	/**
	 * Records the wire payload number for a static capability; encode writes that number instead
	 * of the capability.
	 */
	public void setCapabilityPayloadType(String capability, String payloadType) {
		this.capnumbers.put(capability, payloadType);
	}

	/**
	 * Falls back to the capability itself when no number was recorded, e.g. 0 gives 0.
	 */
	public String getCapabilityPayloadType(String capability) {
		String pt = (String)this.capnumbers.get(capability);
		return pt != null ? pt : capability;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public int getBandwidth() {
		return this.bandwidth;
	}

	/**
	 * Returns the stored list itself, so changes by the caller change what encode writes.
	 */
	public Vector getCapabilities() {
		return this.capabilities;
	}

	public int getDtmfPayloadType() {
		return this.dtmfPayloadType;
	}

	/**
	 * type is the static payload number; 0 and 8 share the silenceSupp flag and any other type
	 * gives false.
	 */
	public boolean getSilenceSuppression(int type) {
		switch (type) {
			case 0:
			case 8:
				return this.silenceSupp;
			case 4:
				return this.g723a;
			case 18:
				return this.g729b;
			default:
				return false;
		}
	}

	public boolean getFaxTrasferredTCF() {
		return this.faxTransferredTCF;
	}

	public String getOriginName() {
		return this.originName;
	}

	public String getOriginAddress() {
		return this.originAddress;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getSessionVersion() {
		return this.sessionVersion;
	}

	public String getSessionInfo() {
		return this.sessionInfo;
	}

	public String getSessionName() {
		return this.sessionName;
	}

	public String getPhone() {
		return this.phone;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getStopTime() {
		return this.stopTime;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setNatType(int natType) {
		this.natType = natType;
	}

	public void setCapabilities(Vector capabilities) {
		this.capabilities = capabilities;
	}

	public void setDtmfPayloadType(int dtmfPayloadType) {
		this.dtmfPayloadType = dtmfPayloadType;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public void setOriginAddress(String originAddress) {
		this.originAddress = originAddress;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionInfo(String sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	public void setSessionVersion(String sessionVersion) {
		this.sessionVersion = sessionVersion;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setTime(long start, long stop) {
		this.startTime = start;
		this.stopTime = stop;
	}

	/**
	 * Types other than 0, 4, 8 and 18 change nothing.
	 */
	public void setSilenceSuppression(int type, boolean s) {
		switch (type) {
			case 0:
			case 8:
				this.silenceSupp = s;
				break;
			case 4:
				this.g723a = s;
				break;
			case 18:
				this.g729b = s;
		}

	}

	public int getPacketTime() {
		return this.ptime;
	}

	public void setPacketTime(int ptime) {
		this.ptime = ptime;
	}

	public int getAudioMode() {
		return this.amode;
	}

	public void setAudioMode(int mode) {
		this.amode = mode;
	}

	public void setDtmfRelay(boolean dtmfrelay) {
		this.dtmfrelay = dtmfrelay;
	}

	public void setFaxTrasferredTCF(boolean faxTransferredTCF) {
		this.faxTransferredTCF = faxTransferredTCF;
	}

	/**
	 * Null means no crypto lines and an RTP/AVP audio profile in encode.
	 */
	public Vector getCrypto() {
		return this.crypto;
	}

	public void setCrypto(Vector crypto) {
		this.crypto = crypto;
	}

	public Vector getKeyInfo() {
		return this.keyInfo;
	}

	/**
	 * The list is created on first use, so getKeyInfo returns null until a key is added.
	 */
	public void addKeyInfo(String keyInfo) {
		if (this.keyInfo == null) {
			this.keyInfo = new Vector();
		}

		this.keyInfo.add(keyInfo);
	}

	public Vector getVideoCapabilities() {
		return this.vcapabilities;
	}

	public void setVideoCapabilities(Vector vcapabilities) {
		this.vcapabilities = vcapabilities;
	}

	public Vector getVideoCrypto() {
		return this.vcrypto;
	}

	public void setVideoCrypto(Vector vcrypto) {
		this.vcrypto = vcrypto;
	}

	public int getVideoPort() {
		return this.vport;
	}

	public void setVideoPort(int vport) {
		this.vport = vport;
	}

	public int getVideoMode() {
		return this.vmode;
	}

	public void setVideoMode(int vmode) {
		this.vmode = vmode;
	}

	public String getVideoProfile() {
		return this.vprof;
	}

	public void setVideoProfile(String vprof) {
		this.vprof = vprof;
	}

	/**
	 * Keys are payload numbers as strings, e.g. 110 after opus remapping; the returned map is the
	 * stored one.
	 */
	public HashMap getCodecParameters(String codec) {
		return (HashMap)this.parameters.get(codec);
	}

	/**
	 * A null map removes the codec's entry, so encode writes no fmtp line for it.
	 */
	public void setCodecParameters(String codec, HashMap parameters) {
		if (parameters == null) {
			this.parameters.remove(codec);
		} else {
			this.parameters.put(codec, parameters);
		}

	}

	public String getCodecParameter(String codec, String key) {
		HashMap params = (HashMap)this.parameters.get(codec);
		return params == null ? null : (String)params.get(key);
	}

	/**
	 * Creates the codec's map on first use.
	 */
	public void setCodecParameter(String codec, String key, String value) {
		HashMap params = (HashMap)this.parameters.get(codec);
		if (params == null) {
			params = new HashMap();
			this.parameters.put(codec, params);
		}

		params.put(key, value);
	}

	@Override
	public String toString() {
		// One-line summary: session id/version, host:port, video port and video mode.
		return this.sessionId + "/" + this.sessionVersion + " " + this.host + ":" + this.port + " v=" + this.vport + " vm=" + this.vmode;
	}
}
