/*
 * Drives one video capture device: it opens a capture stream, picks a frame size and frame rate
 * from what the device reports, and feeds captured frames to a background encoder thread that
 * compresses them into a receiver's FrameBuffer. open() creates the capture system and chooses the
 * format. startCapture() starts the stream and, once startReceiver has supplied a capability and
 * buffer, the encoder thread. The observer callbacks queue frames in a shared vector while
 * encoding is on, and the thread encodes only the newest frame at each tick. Rate and size
 * adaptation stops and restarts the capture or the encoder, and desktop mode swaps camera frames
 * for screen images.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.DefaultCaptureSystemFactory;
import com.lti.civil.VideoFormat;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.codec.video.H263;
import com.smile.telephony.codec.video.H264;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Instances are equal when their device info is equal. Open, close, capture start and stop, and
 * format and encoder changes are synchronized on the instance. The encoder thread reaches the
 * frame queue through synchronized (frames) rather than through that lock.
 */
public class CaptureChannel {

    private CaptureSystem system;
    private CaptureDeviceInfo devInfo;
    private CaptureStream stream;
    /**
     * True from a successful open until close; setFormat(String,String) uses it to decide whether
     * a change takes effect now or at the next open.
     */
    private boolean isopen = false;
    /**
     * Set only after the stream has started, and cleared before the stream is stopped, so the
     * observer drops late frames.
     */
    private boolean iscapturing = false;

    private Vector formatList;
    /**
     * Requested or current frame size as "WIDTHxHEIGHT"; open overwrites it with the size it
     * actually selected.
     */
    private String format = "640x480";
    /**
     * Filled by open: each size that both the device and VideoCapability know, mapped to the
     * highest whole-number FPS seen for it. setFormat(String) rejects any size not in this map, so
     * before the first open only the current size is accepted.
     */
    private Hashtable formats = new Hashtable();

    // encoding
    private boolean reading = false;
    private VideoCapability receiverCapability;
	private Codec encoder;
	private Thread encoderThread;
	private boolean creatingEncoder = false;
	/**
	 * Static, so it is shared by every channel; open resets it to false.
	 */
	public static boolean showDesktop = false;
    /**
     * Millisecond start time of the running encoder thread, or 0 when none runs; adjustRate and
     * getStatistics divide the counters below by the time elapsed since it.
     */
    private long stime = 0;
    private int encodedBytes;
	private int encodedFrames;
	/**
	 * Hand-off queue from the capture callbacks to the encoder thread; only its last element is
	 * ever encoded.
	 */
	private Vector frames = new Vector();
    /**
     * VideoCapability index of the size chosen at open; adjustRate may step the size back up only
     * as far as this.
     */
    private int startedFormatIndex;
    // info
    private int maxbitrate = 2048000;
    private int frameRate = 30;
    /**
     * Destination for encoded frames, set by startReceiver and reset at the start of each encoder
     * run.
     */
    private FrameBuffer outbuf;
    // local display
    private DisplayPane localPane;

    /**
     * Uses a throwaway capture system only to enumerate devices, and disposes of it before
     * returning the list.
     */
    public static List<CaptureDeviceInfo> getCaptureDeviceInfoList() throws CaptureException {
        CaptureSystem sys = DefaultCaptureSystemFactory.instance().createCaptureSystem();
        sys.init();
        List<CaptureDeviceInfo> result = (List<CaptureDeviceInfo>) sys.getCaptureDeviceInfoList();
        sys.dispose();
        return result;
    }

    public CaptureChannel(CaptureDeviceInfo devInfo) {
        this.devInfo = devInfo;
    }

    public boolean equals(Object obj) {
        return (obj instanceof CaptureChannel) && this.devInfo.equals(((CaptureChannel)obj).devInfo);
    }

    public String getName() {
        return devInfo.getDescription();
    }

    public String getDeviceID() {
    	return devInfo.getDeviceID();
    }

    public void setMaxBitrate(int bitrate) {
        this.maxbitrate = bitrate;
    }

    public int getMaxBitrate() {
        return this.maxbitrate;
    }

    public void setFramerate(int rate) {
        this.frameRate = rate;
    }

    public int getRrameRate() {
        return this.frameRate;
    }

    private String formatToString(VideoFormat f) {
        return f.getWidth() + "x" + f.getHeight();
    }

    // list of video device formats
    public Vector getFormatsList() throws CaptureException
    {
        if (formatList != null && !formatList.isEmpty())
            return formatList;
        formatList = new Vector();
        // If the device was closed, it is opened just for enumeration and closed again. That open
        // still resets showDesktop and may replace format and frameRate with the device's choice.
        boolean skip = isopen;       // already open
        if (!skip) open();
        List<VideoFormat> formats = stream.enumVideoFormats();
        for (VideoFormat f : formats) {
            if (f.getHeight() != 0 && f.getWidth() != 0) {
                String format = formatToString(f);
                // Sizes that VideoCapability has no index for are dropped, and a size offered at
                // several frame rates appears once; for example, 640x480 at 30 and at 15 fps
                // yields one "640x480".
                if (VideoCapability.getFormatIndex(format) != -1)
                    if (!formatList.contains(format))
                        formatList.add(format);   // Size format
            }
        }
        if (!skip) close();
        return formatList;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The new rate and size are stored first, so on a closed channel they simply apply at the next
     * open. The rate is compared in its decimal string form, so with maxbitrate 2048000 a rate of
     * "2048000" counts as unchanged.
     */
    public synchronized void setFormat(String format, String rate) throws CaptureException
    {
        ResourceStore.toLog(this + " setFormat: " + format + " " + rate + "Kbps.  Old: " + this.format + " " + maxbitrate +
               "Kbps iscapturing=" + iscapturing + " isopen=" + isopen);
        // A non-numeric rate makes the parseInt below throw NumberFormatException after this log
        // line.
        boolean rateChanged = rate != null && !rate.equals(String.valueOf(maxbitrate));
        boolean formatChanged = format != null && !format.equals(this.format);

        if (rateChanged)
            maxbitrate = Integer.parseInt(rate);
        if (formatChanged) {
            this.format = format;
        }
        if (!isopen)
        	return;

        if (formatChanged) {
        	// Saved because close clears iscapturing; the channel is then reopened, and capture is
        	// restarted if it had been running.
        	boolean working = iscapturing;
            close();
            if (working)
                startCapture();
            else
                open();
        }
        else if (rateChanged && reading)
            changeRate(this.maxbitrate);  // recreate encoder
        ResourceStore.toLog(this + " setFormat OK");
    }

    /**
     * Returns 0 when the channel is closed, because the NullPointerException from a null stream is
     * caught and logged; the other getters behave the same way.
     */
    public int getHeight() {
        int h = 0;
        try {
            h = stream.getVideoFormat().getHeight();
        } catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }
        return h;
    }

    public int getWidth() {
        int w = 0;
        try {
            w = stream.getVideoFormat().getWidth();
        } catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }
        return w;
    }

    public float getFPS() {
        float f = 0f;
        try {
            f = stream.getVideoFormat().getFPS();
        } catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }
        return f;
    }

    /**
     * Returns null rather than 0 on failure; openCodec passes this value to the codec unchanged.
     */
    public String getPixelFormat() {
    	try {
            return stream.getVideoFormat().getType();
        } catch (Exception e) {
            ResourceStore.toLog(e.toString());
            return null;
        }
    }

    public String toString() {
        return devInfo.getDescription();
    }

    public boolean isOpen() {
        return isopen;
    }

    public boolean isCapturing() {
        return iscapturing;
    }

    public boolean isReading() {
        return reading;
    }

    // hardware settings, each device has own callback handler
    public synchronized void open() throws CaptureException
    {
        // Calling open again while the channel is open changes nothing.
        if (isopen)
            return;
		system = DefaultCaptureSystemFactory.instance().createCaptureSystem();
		try {
		system.init();
        stream = system.openCaptureStream(devInfo);

        // The observer is attached before the stream is started, so the first delivered image
        // already reaches these callbacks.
        VideoObserver obs = new VideoObserver();
        stream.setObserver((CaptureObserver) obs);
        // prepare device formats
		VideoFormat current = null;
		List<VideoFormat> fmts = stream.enumVideoFormats();
		// set the default format the highest fps for current size if not yet
		formats.clear();
		// For each size, the highest FPS wins. current moves to a format only when it matches the
		// requested size and raises that size's FPS; otherwise it stays on the first valid format.
		// With [320x240@30, 640x480@15, 640x480@30] and format "640x480", the result is
		// 640x480@30. If the requested size is absent, the result is 320x240@30.
		for (VideoFormat f : fmts) {
			if (f.getHeight() == 0 || f.getWidth() == 0) { // Empty formats
				continue;
			}
			String format = formatToString(f);
			int idx =  VideoCapability.getFormatIndex(format);
			if (idx == -1)
				continue;
			int fps = (int)f.getFPS();
			Integer cfps = (Integer)formats.get(format);
			if (cfps == null || cfps < fps) {
				formats.put(format, fps);
				if (format.equals(this.format))
					current = f;
			}
			if (current == null)
				current =  f;
		}
        // No usable size was listed, so the stream keeps whatever format it already has.
        if (current == null)
            current = stream.getVideoFormat();
        stream.setVideoFormat(current);
        // The requested size is replaced by the one actually set, so an unsupported request
        // quietly becomes a different size.
        this.format = formatToString(current);
        frameRate = (int)current.getFPS();
		} catch (CaptureException e) {
			// Releases the system and stream created above before rethrowing; isopen stays false.
			close();
			throw e;
		}
        // A device reporting 0 FPS would make the encoder pacing divide by zero, so 30 is used
        // instead.
        if (frameRate == 0)
        	frameRate = 30;
        isopen = true;
        showDesktop = false;
        startedFormatIndex = VideoCapability.getFormatIndex(format);
        ResourceStore.toLog(this + " opened. Format=" + getFormat() + " index=" + startedFormatIndex + " formats=" + formats);
    }

    // hardware
    public synchronized void close() throws CaptureException
    {
        // Encoding is stopped first, and stopEncoder joins the thread so it has closed its codec
        // before the stream is stopped and disposed.
        ResourceStore.toLog(this + " close iscapturing=" + iscapturing);
        if (iscapturing) {
            stopEncoder();
            iscapturing = false;
            if (stream != null)
                stream.stop();
        }
        try { Thread.sleep(100); }
        catch (Exception e) {}
		if (stream != null)
	        stream.dispose();
	    stream = null;
	    if (system != null)
	        system.dispose();
	    system = null;
	    isopen = false;
        ResourceStore.toLog(this + " closed");
    }

    // codec
    public void startReceiver(VideoCapability c, FrameBuffer buf)
    {
    	// Stores the buffer and capability. If capture is already running without an encoder,
    	// encoding starts here; otherwise startCapture starts it later.
    	ResourceStore.toLog(this + " startReceiver codec=" + c.getCodecType() + " iscapturing=" + iscapturing);
    	outbuf = buf;
        receiverCapability = c;
        if (iscapturing && encoderThread == null)  // waiting open encoder
            startEncoder(receiverCapability, this.maxbitrate);
    }

    public void stopReceiver()
    {
    	ResourceStore.toLog(this + " stopReceiver encoderThread=" + encoderThread);
        // Clearing the capability means later startCapture calls will not start an encoder.
        stopEncoder();
        receiverCapability = null;
    }

    /**
     * The EncoderThread constructor opens the codec on the calling thread, and openCodec may call
     * setFormat, which restarts capture.
     */
    private synchronized void startEncoder(VideoCapability cap, int rate) {
    	ResourceStore.toLog(this + " startEncoder encoderThread=" + encoderThread);
    	if (encoderThread != null)
    		stopEncoder();
		// While this is true, a startCapture reached from inside openCodec does not start a second
		// encoder; encoderThread is still null at that point.
		creatingEncoder = true;
		try {
			encoderThread = new EncoderThread(cap, rate);
		} finally {
			creatingEncoder = false;
		}
		// Set before start so the run loop does not exit at once and the observer begins queueing
		// frames. If the constructor threw, neither happens and the exception reaches the caller.
		reading = true;
		encoderThread.start();
    }

    /**
     * Desktop-mode encoder: always H264 fed with RGB24 images of the given size, bypassing
     * openCodec.
     */
    private synchronized void startEncoder(int w, int h, int rate, int fps) {
    	ResourceStore.toLog(this + " startEncoder encoderThread=" + encoderThread + " size = " + w + "x" + h);
    	if (encoderThread != null)
    		stopEncoder();
		encoderThread = new EncoderThread(w, h, rate, fps);
		reading = true;
		encoderThread.start();
    }

    private synchronized void stopEncoder() {
        // The run loop checks this flag each tick. The join then waits until the thread has closed
        // the codec and cleared encoder.
        reading = false;            // stop encoding
        if (encoderThread != null) {
        	try {
            	encoderThread.join();
            }
            catch (Exception e) {}
            encoderThread = null;
        }
        ResourceStore.toLog(this + " stopEncoder encoderThread=" + encoderThread);
    }

	// Called when creating an EncoderThread
	  private Codec openCodec(VideoCapability cap, int rate) {
		// Configures and opens an encoder for the current capture size. It may first switch the
		// capture to a size the receiver can decode, which is why the width and height are read
		// again after each switch.
		Codec c = null;
        int maxBitRate = rate;
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0)
        	throw new IllegalStateException("Invalid frame size");
		// open codec and encoder
		c = Codec.getCodec(cap, true);
		if (c instanceof H264) {
			String str;
            // Defaults used when the receiver gives no usable profile-level-id.
            int profile_idc = 66;
            int profile_iop = 1 << 7;
            int level_idc = 30;
	        str = (String)cap.getParameter("profile-level-id");
	        if (str != null) {
	        	try {
	        		// Parsed as hex; "42e01f" gives profile_idc 0x42 = 66, profile_iop 0xe0 = 224
	        		// and level_idc 0x1f = 31. A malformed value keeps the defaults.
	        		int profile_level_id = Integer.parseInt(str, 16);
	        		profile_idc = (profile_level_id >> 16) & 0xFF;
	        		profile_iop = (profile_level_id >> 8) & 0xFF;
	        		level_idc = profile_level_id & 0xFF;
                } catch (NumberFormatException e) {}
	        }
	        str = (String)cap.getParameter("max-recv-level");
	        if (str != null) {
	        	try {
	        		// max-recv-level, when present and hex, overrides both the level and the
	        		// constraint byte taken from profile-level-id.
	        		int vlevel = Integer.parseInt(str, 16);
	        		level_idc = vlevel & 0xFF;
	        		profile_iop = (vlevel >> 8) & 0xFF;
                } catch (NumberFormatException e) {}
	        }
	        // Level 11 with bit 4 of profile_iop set, and level 9 with it clear, are both treated
	        // as level 27 for the lookups below.
	        if (((profile_iop &  (1<<4) ) != 0 && level_idc == 11 ) || ( !((profile_iop &  (1<<4) ) != 0) && level_idc == 9 ))
	        	level_idc = 27;
            // Normalised so the larger side comes first for the index lookup; a portrait 480x640
            // capture looks up "640x480".
            String format = (w > h) ? w +	"x" + h : h + "x" + w;
            // The size is too large for the level, so the level's supported sizes are tried in
            // enumeration order. Each is flipped back to portrait if the capture is portrait, and
            // the first one setFormat accepts is kept.
            if (VideoCapability.getFormatIndex(format) > H264.getMaxFormatIndex(level_idc)) {
            	Enumeration<String> fvect = H264.getSupportedFormats(level_idc).elements();
            	while (fvect.hasMoreElements()) {
            		format = fvect.nextElement( );
	            	if (w < h) {
	            		int ind = format.indexOf("x");
	            		format = format.substring(ind + 1) + "x" + format.substring(0, ind);
	            	}
	            	if (setFormat(format)) {
			            w = getWidth();
			            h = getHeight();
		                break;
	            	}
	            }
	            // Recomputed from the possibly new size so getMaxFr below sees the size actually
	            // captured.
	            format = (w > h) ? w + "x" + h : h + "x" + w;
            }
            else if (!format.equals(this.format)) {   // current is ok, change if possible
            	if (setFormat(this.format)) {
		            w = getWidth();
		            h = getHeight();
	            }
            }
			// The bitrate is the smaller of the level's limit and the requested rate.
			int maxBitRate_base = H264.getMaxBr(level_idc);
            maxBitRate = maxBitRate_base < rate ? maxBitRate_base : rate;
            // Profile and level are set only when the level allows a nonzero frame rate at this
            // size; otherwise the codec keeps its own settings.
            if (H264.getMaxFr(format, level_idc) != 0) {
                ((H264)c).setProfile(profile_idc, profile_iop);
                ((H264)c).setLevel(level_idc);
            }
			ResourceStore.toLog(this + " openCodec. profile_idc=" + profile_idc + " profile_iop=" + profile_iop + " level_idc=" +
			level_idc + " maxRecvLevel=" + str + " format=" + w + "x" + h + " rate=" + maxBitRate);
		}
		else if (c instanceof H263) {
			// The receiver gets 176x144 only when it sets QCIF to "1" and does not set CIF to "1";
			// otherwise it gets 352x288.
			String qcif = (String)cap.getParameter("QCIF");
			String cif = (String)cap.getParameter("CIF");
			if ("1".equals(qcif) && !"1".equals(cif)) {   // receiver supports QCIF only
	            w = 352/2;
    	        h = 288/2;
			}
            else {
            	w = 352;
                h = 288;
	        }
	        setFormat(w + "x" + h);
		}
        ResourceStore.toLog(this + " openCodec. " + w + "x" + h + " bitrate=" + maxBitRate + " frameRate=" + frameRate);
		c.setFrameSize(w, h);
		c.setParam("pixel_format", getPixelFormat());
		c.setBitRate(maxBitRate);
		c.setFrameRate(frameRate);
		// The key interval is twice the frame rate, for example 60 at 30 fps.
		c.setKeyRate(frameRate * 2);
		// The failure propagates out of the EncoderThread constructor and startEncoder to whoever
		// asked for encoding.
		if (!c.open_codec())
			throw new IllegalStateException("Can not open " + cap.getCodec() + " encoder");
		return c;
	}

    /**
     * Returns true when already at that size or after switching to it, and false for sizes open
     * did not record. While capturing, it restarts capture and, through startCapture, the encoder.
     * On failure it restores the old size, closes, restarts capture and returns false. When not
     * capturing, it only records the size for the next open.
     */
    public synchronized boolean setFormat(String format) {
    	ResourceStore.toLog(this + " setFormat " + format + " format=" + this.format + " exists=" + formats.containsKey(format) +
    	" capt=" + iscapturing);
    	if (format.equals(this.format))
    		return true;
		if (!formats.containsKey(format))
			return false;
		if (iscapturing) {
			String oldformat = this.format;
			try {
				stopCapture();
				this.format = format;
				startCapture();
				// startCapture logs and swallows its own exceptions, leaving iscapturing false;
				// this turns that outcome into the rollback below.
				if (!iscapturing)
					throw new IllegalStateException("Can not start capture");
				ResourceStore.toLog(this + " setFormat oldformat=" + oldformat + " newformat=" + format + " fps=" + getFPS());
			}
			catch (Exception e) {
				this.format = oldformat;
				try { close(); } catch (CaptureException ce) {}
				startCapture();
				return false;
			}
		}
		else {
	    	this.format = format;
		}
		return true;
	}

    /**
     * Switches the capture size. The encoder is rebuilt here only when encoding runs without
     * capture, because a running capture is restarted by setFormat.
     */
    private synchronized boolean changeFormat(String format) {
        ResourceStore.toLog(this + " changeFormat newformat=" + format);
		// A running capture is restarted by setFormat, and with it the encoder at the new size.
		boolean restarted = iscapturing;
		if (!setFormat(format))
			return false;
		// The replacement codec is opened before the swap, so if it fails the old encoder keeps
		// running. Capture is then cycled with withEncoder false, so the encoder thread continues
		// and only the encoder object is swapped.
		if (reading && !restarted) {			// recreate encoder, keep rate
			Codec codec = Codec.getCodec(encoder.getVideoCapability(), true);
			int ind = format.indexOf("x");
			codec.setFrameSize(Integer.parseInt(format.substring(0, ind)), Integer.parseInt(format.substring(ind+1)));
			codec.setBitRate(maxbitrate);
			codec.setParam("pixel_format", getPixelFormat());
			// The frame rate comes from the highest FPS open recorded for that size.
			frameRate = (Integer)formats.get(format);
			if (this.frameRate == 0)
				this.frameRate = 30;
			codec.setFrameRate(this.frameRate);
			codec.setKeyRate(this.frameRate * 2);

			if (!codec.open_codec())
				return false;
			// Keep the encoder thread running and swap in the new encoder, the old one closed
			stopCapture(false);
			encoder.close_codec();
			encoder = codec;
    		startCapture(false);
		}
		return true;
	}

    /**
     * Indexes the landscape table when width exceeds height, and the portrait table otherwise,
     * including when the size reads 0. It calls setFormat directly, so the encoder swap in
     * changeFormat(String) is not done.
     */
    private synchronized boolean changeFormat(int index) {
    	return setFormat(getWidth() > getHeight() ? VideoCapability.FORMATS[index] : VideoCapability.FORMATS_P[index] );
    }

    /**
     * Restarts the encoder thread with the same capability at the requested rate, capped by the
     * capability's maximum; encoder must exist.
     */
    private synchronized void changeRate(int rate) {
    	ResourceStore.toLog(this + " changeRate newrate=" + rate + " fps=" + getFPS());
        VideoCapability cap = encoder.getVideoCapability();
        stopEncoder();
        startEncoder(cap, Math.min(rate, cap.getMaxBitrate()));
    }

    /**
     * Returns -1 when not capturing, below 8000, within the first second of encoding, or before
     * any frame is encoded. Otherwise the target is scaled by configured FPS over real FPS. The
     * return value is the encoder's bitrate scaled back by real FPS over configured FPS.
     */
    public synchronized double adjustRate(double rate) {
    	if (!iscapturing || rate < 8000)
    		return -1.;
    	// The +1 keeps the divisor nonzero.
    	long ttime = System.currentTimeMillis() - stime + 1;
    	if (ttime < 1000) {
    		return -1.;   // too early
    	}
    	double frate = encodedFrames * 1000. / ttime; // Real fps
    	if (frate == 0)
    		return -1.;

    	// For example, with frameRate 30, a real rate of 15 fps and a rate of 256000, newrate is
    	// 512000, because each encoded frame must carry twice the bits.
    	int newrate = (int)(frameRate * rate / frate);
        double cRate = encodedBytes  * 8000. / ttime;
        int fi = VideoCapability.getFormatIndex(this.format );
        int mi = this.encoder.getVideoCapability().getMaxFormatIndex(newrate);  // max acceptable format for phone
        ResourceStore.toLog(this + " adjustRate=" + rate + " newrate=" + newrate + " fps=" + getFPS() + " format=" + this.format +
        " frameRate=" + frameRate + " realFPS=" + frate + " realRate=" + cRate + " formatIndex=" + fi + " max=" + mi +
        " startIndex=" + startedFormatIndex);

        if (showDesktop)
        	encoder.setBitRate(newrate);
        else {
        	// Walks from the largest size the capability allows at newrate down toward the current
        	// one. A size is tried when it is not above the current size or not above the size
        	// chosen at open, and success returns the rate unchanged. If none succeeds, the
        	// bitrate is changed instead.
        	while (mi >= 0 && mi != fi) { // change Format
        		if ((mi <= fi || mi <= startedFormatIndex) && changeFormat(mi))
		            return rate;
			    mi--;
			}
		    changeRate(newrate);  // try change rate
        }

    	// For example, an encoder bitrate of 512000 at 15 real fps against 30 configured gives
    	// 256000.
    	double newbr  = encoder.getBitRate() * frate / frameRate;
        ResourceStore.toLog(this + " adjustRate=" + rate + " newrate=" + newbr);
        return newbr;
	}

    /**
     * Codes are 31 minus a format index, so code 28 means index 3. When not capturing or in
     * desktop mode, it only reports the current code.
     */
    public int adjustFormat(int newrate, int code) {
        String format = getWidth() + "x" + getHeight();
        int fi = VideoCapability.getFormatIndex(format);
        if (!iscapturing || showDesktop)
            return 31 - fi;
        // For example, with current index 5 and code 24, index 7 is tried, then 6; success at 6
        // returns 25.
        int newcode = 31 - code;
        ResourceStore.toLog(this + " adjustFormat index=" + code + " newindex=" + newcode + " oldformat=" + format);
		if (newcode == fi || changeFormat(newcode)) // Do not change, return current value
			return code;
		// Growing tries only sizes between the requested and the current one. Shrinking tries
		// sizes below the requested one first, then those above it up to the current one. If all
		// fail, the current code is returned.
		if (newcode > fi) {
			for (int i = newcode - 1; i > fi; i--)
				if (changeFormat(i))
					return 31 - i;
		}
		else {
			for (int i = newcode - 1; i >= 0; i--)
				if (changeFormat(i))
					return 31 - i;
			for (int i = newcode + 1; i < fi; i++)
				if (changeFormat(i))
					return 31 - i;
		}
		return 31 - fi;  // return current format index
    }

    public void shrinkCapture() {
        ResourceStore.toLog(this + " shrinkCapture");
        int fi = VideoCapability.getFormatIndex(getWidth() + "x" + getHeight());
        // Starts two indices below the current size and stops at the first size that can be set;
        // for example, index 5 tries 3, 2, 1 and 0, and below index 2 nothing is tried.
        for (int formatIndex = fi - 1 - 1; formatIndex >= 0; formatIndex--)
			if (changeFormat(formatIndex))
				return;
    }

    /**
     * Only acts while encoding, since encoder exists only then; keyFrameRequest below does the
     * same.
     */
    public void decoderRefreshRequest() {
        ResourceStore.toLog(this + " decoderRefreshRequest");
		if (reading)
			encoder.setKey();  // set I-frame
    }

    public void keyFrameRequest() {
        ResourceStore.toLog(this + " keyFrameRequest");
		if (reading)
			encoder.setKey();  // set I-frame
	}

	public String getStatistics() {
		if (!reading)
			return "";
        // Bytes times 8 over milliseconds gives kilobits per second; for example, 250000 bytes in
        // 10000 ms shows "200K".
        long ttime = System.currentTimeMillis() - stime + 1;
    	int fps = (int)(encodedFrames * 1000 / ttime); // Real fps
		return "Tx: " + getWidth() + "x" + getHeight() + " " +  encodedBytes * 8L/ ttime +
			"K/" + fps + "F";
	}

    public void startCapture() {
        startCapture(true);
    }

    /**
     * Failures are logged rather than thrown, including a codec that cannot be opened, and they
     * leave iscapturing false. Calling it while already capturing does nothing.
     */
    private synchronized void startCapture(boolean withEncoder) {
        ResourceStore.toLog(System.currentTimeMillis() + ": Capturing start. isopen=" + isopen + " iscapturing=" + iscapturing +
        " stream=" + stream);
        try {
            if (iscapturing)
                return;
            open();
            stream.start();
            // frameRate follows the stream's actual FPS, with 0 again replaced by 30.
            frameRate = (int)getFPS();
            if (frameRate == 0)
                frameRate = 30;
            // The encoder starts only if a receiver is set, none is running, the caller asked for
            // it, and openCodec is not already in progress.
            if (receiverCapability != null && encoderThread == null && withEncoder && !creatingEncoder)
                startEncoder(receiverCapability, maxbitrate);
            ResourceStore.toLog(System.currentTimeMillis() + ": Capturing start " + stream.getVideoFormat() + " OK");
            iscapturing = true;
        } catch (Exception e) {
            e.printStackTrace();
            ResourceStore.toLog(e.toString());
        }
    }

    public synchronized void stopCapture() {
        stopCapture(true);
    }

    /**
     * With withEncoder false, the encoder thread keeps running; changeFormat relies on this to
     * swap encoders under it.
     */
    private synchronized void stopCapture(boolean withEncoder) {
        ResourceStore.toLog("Capturing stop. isopen=" + isopen + " iscapturing=" + iscapturing + " stream=" + stream);
        try {
            if (!iscapturing)
                return;
            if (withEncoder)
                stopEncoder();
            // Cleared before close, so close does not stop the encoder a second time; the device
            // is closed too, so the next start reopens it and re-runs format selection.
            iscapturing = false;
            if (stream != null)
                stream.stop();
            if (isopen)
                close();
        } catch (CaptureException e) {
            ResourceStore.toLog(e.toString());
        }
        ResourceStore.toLog("Capturing stop OK");
    }

    /**
     * Receives images from the capture library. It queues them only while encoding and draws the
     * preview itself only when no encoder exists; otherwise the encoder thread draws it.
     */
    class VideoObserver implements CaptureObserver {

        public void onError(CaptureStream stream, CaptureException e) {
            ResourceStore.toLog("onError " + stream);
            e.printStackTrace();
        }

        public void onNewImage(byte[] data, int width, int height, int bytesPerRow) {
            if (!iscapturing)
                return;
            try {
                // Milliseconds times 90, a 90 kHz tick count, kept to its low 32 bits.
                long timestamp = (System.currentTimeMillis() * 90) & 0xFFFFFFFFL;
                if (reading)                  // start encoding
                    frames.add(new Frame(data, timestamp, width, height, bytesPerRow));
                if (localPane != null && encoder == null)
                    drawLocalImage(data, width, height, bytesPerRow);
            } catch (Throwable e) {
                ResourceStore.toLog("VObserver :" + e);
            }
        }

        // RGB channels
        public void onNewImage(CaptureStream stream, byte[] data) {
            // Frames arriving without dimensions are assumed to be the stream's current size with
            // 3 bytes per pixel.
            if (!iscapturing)
                return;
            try {
                // Copy data
                byte[] newdata = new byte[data.length];
                // The queued frame gets its own copy of the buffer, while the preview draws
                // straight from the delivered array.
                System.arraycopy(data, 0, newdata, 0, data.length);
                long timestamp = (System.currentTimeMillis() * 90) & 0xFFFFFFFFL;
                int w = getWidth();
                int h = getHeight();
                int br = w * 3;
                if (reading)                  // start encoding
                    frames.add(new Frame(newdata, timestamp, w, h, br));
                if (localPane != null && encoder == null)
                    drawLocalImage(data, w, h, br);
            } catch (Throwable e) {
                System.out.println("VObserver :" + e);
            }
        }
    }

	/**
	 * The constructor runs on the caller's thread, resetting the shared counters and installing
	 * encoder. run then encodes at about fps ticks per second until reading is cleared.
	 */
	class EncoderThread extends Thread  {
		int frameWidth;
		int frameHeight;
		int fps;

		/**
		 * Size is read back from the encoder because openCodec may have switched the capture size.
		 */
		EncoderThread(VideoCapability cap, int rate) {
			encodedBytes = 0;
			encodedFrames = 0;
			encoder = openCodec(cap, rate);
			frameWidth = encoder.getWidth();
			frameHeight = encoder.getHeight();
			fps = frameRate;
	        ResourceStore.toLog(this + " created");
		}

		EncoderThread(int w, int h, int rate, int fps) {
			encodedBytes = 0;
			encodedFrames = 0;
			encoder = new H264();
			encoder.setDirection(true);
			encoder.setFrameSize(w, h);
			encoder.setParam("pixel_format", "RGB24");
			encoder.setBitRate(rate);
			encoder.setFrameRate(fps);
			if (!encoder.open_codec())
				throw new IllegalStateException("Can not open encoder");
			frameWidth = encoder.getWidth();
			frameHeight = encoder.getHeight();
			this.fps = fps;
	        ResourceStore.toLog(this + " created");
		}

	    public void run() {
			// Requires outbuf to have been set through startReceiver.
			outbuf.reset();
	        ResourceStore.toLog(this + " start codec thread. frameRate=" + fps +
	        " encoder=" + encoder + " size= " + frameWidth + "x" + frameHeight);
 	        long ttime = stime = System.currentTimeMillis();
	        long time = ttime;
	        while (reading && encoder != null) {
	        	try {
		        	// The deadline advances by 1000/fps ms in integer division, 33 ms at 30 fps. A
		        	// late tick does not sleep, and a skipped frame leaves the deadline advanced
		        	// without sleeping.
		        	time += 1000/fps;
		        	Frame f = null;
		        	// Only the newest frame is encoded and older queued ones are dropped, so
		        	// encoding never lags behind capture.
		        	synchronized (frames) {
			        	if (!frames.isEmpty()) {
			        		f = (Frame)frames.lastElement();
			        		frames.clear();
			        	}
		        	}
		        	if (f != null) {
						// Frames still at the old size just after a format change are skipped
						// until one matches the encoder.
						if (!showDesktop && (f.width != frameWidth || f.height != frameHeight)) {
				        	ResourceStore.toLog(this + "Captured frame " + f.width + "x" + f.height +
				        		" different from " + frameWidth + "x" + frameHeight);
							 continue; // Bad Frame after format change, wait new one
						}
		        		byte[] data = f.getData();
		        		if (localPane != null)
							try { drawLocalImage(data, f.width, f.height, f.bytesPerRow); }
							catch (Exception e) {}
						if (showDesktop) {
							try {
								// In desktop mode, a camera frame only triggers the tick; the
								// encoded image is a screen grab at the encoder's size with 3
								// bytes per pixel.
								byte[] imagem  = ShowDesktop.getImageMulti(frameWidth, frameHeight);
								byte[] framem  = encoder.process(imagem);
								if (framem != null) {
			        				long timestamp = (System.currentTimeMillis() * 90) & 0xFFFFFFFFL;
		    	    				Frame fm = new Frame(imagem, timestamp, frameWidth, frameHeight, frameWidth * 3);
									fm.setData(framem);
									outbuf.put(fm);
									encodedBytes += framem.length;
									encodedFrames++;
								}
			        		}
							catch (Throwable e) {
								ResourceStore.toLog(this + " - " + e);
							}
		        		}
		        		else {
				        	// Padded NV12 rows are packed. With width 640 and bytesPerRow 1024,
				        	// pbr is 960, addPixels 64 and the source step 682; 640-byte chunks
				        	// are copied into a height*960 buffer, and bytesPerRow becomes 960.
				        	if ("NV12".equals(getPixelFormat())) {
								int pbr = (int)(f.width * 1.5); // correct bytesPerRow
								int addPixels = (f.bytesPerRow - pbr)/8 * 8;
								if (addPixels > 0) {
									int sb = f.width + (int)(addPixels/1.5); // skip bytes
									int npixsize = f.height * pbr;
									byte newdata[] = new byte[npixsize];
									int k = 0;
									int tbr = f.width;     // data == tbr * height bytes
									for (int i = 0; i <= data.length - sb && k <= (npixsize - tbr); i += sb, k += tbr)
										System.arraycopy(data, i, newdata, k, tbr);
									data = newdata;
									f.bytesPerRow = pbr;
								}
							}
							// process may return null for a frame, and only non-null output is
							// queued and counted. The raw Frame object is reused to carry the
							// encoded data.
							byte fdata[] = encoder.process(data);
							if (fdata != null) {
								f.setData(fdata);
								outbuf.put(f);
								encodedBytes += fdata.length;
								encodedFrames++;
			        		}
		        		}
			        }
	        		long ctime = System.currentTimeMillis();   //  correct time
	        		long sleep = time - ctime;
	        		if (sleep > 1)
	                    Thread.sleep(sleep);
	        	} catch (Exception e) {
	        		ResourceStore.toLog("CaptureChannel: " + e);
	        		e.printStackTrace();
	        		reading = false;
	        		break;
	        	}
	        }
	        // stopEncoder's join waits for this cleanup, so after it returns the codec is closed
	        // and encoder is null.
	        stime = 0;
	        frames.clear();
			encoder.close_codec();
			encoder = null;
	        ResourceStore.toLog(this + " stop codec thread. encodedFrames=" + encodedFrames);
	    }
	}

   /**
    * Uses the default toolkit's screen size.
    */
   public void setShowDesktop(boolean on) {
    	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    	setShowDesktop(d.getWidth(), d.getHeight(), on);
    }

	/**
	 * Turning desktop mode on starts an H264 encoder at screen size and 10 fps. The height is
	 * capped at 1920 with the aspect ratio kept only when no output buffer is set; for example,
	 * 2560x3840 becomes 1280x1920.
	 */
	public void setShowDesktop(double screenwidth, double screenheight, boolean on) {
    	final int fps = 10;
        ResourceStore.toLog("setShowDesktop on =" + on + " showDesktop=" + showDesktop + " screen = " + screenwidth + "x" + screenheight);
        if (on && !showDesktop) {
        	ShowDesktop.setCurrentScreenForShowDesktop();
        	if (this.outbuf != null)
				this.outbuf.reset();
			else if (screenheight > 1920) {
				screenwidth = 1920 * screenwidth/screenheight;
				screenheight = 1920;
			}
        	startEncoder((int)screenwidth, (int)screenheight, this.maxbitrate, fps);
        }
        else if (!on && showDesktop) {
        	// Turning it off rebuilds the receiver's encoder through openCodec at the current
        	// bitrate.
        	startEncoder(receiverCapability, this.maxbitrate);
        }
       // The flag is static, so the change applies to every channel and is set only after the new
       // encoder has started.
       showDesktop = on;
    }

    public boolean isShowDesktop() {
        return showDesktop;
    }

    public void setLocalView(DisplayPane localPane) {
        this.localPane = localPane;
    }

    /**
     * localPane must have been set through setLocalView before frames arrive.
     */
    public void drawLocalImage(byte[] data, int w, int h, int br) {
        localPane.drawImage(data, w, h, br, true);
    }
}
