/*
 * Runs the local camera and the video display for calls. It keeps a list of capture channels, one
 * current channel, and an ImagePainter thread that decodes a frame buffer and draws the frames
 * into a DisplayPane. Each line registers a receive session, whose capability and buffer go to the
 * current channel's startReceiver, and a transmit session, whose buffer the painter decodes. Only
 * one session of each kind is live at a time. When the live one stops or another line is made
 * active, the device switches to a session that remains. The mode value decides which side may
 * start.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import smile.cti.phone.DeviceListener;
import smile.util.ResourceStore;

public class VideoDevice
{
    /**
     * Receive sessions keyed by line; their capability and buffer are handed to the current
     * channel's startReceiver.
     */
    private Hashtable rxlines = new Hashtable();

    /**
     * Transmit sessions keyed by line; their buffer is decoded and drawn by the painter.
     */
    private Hashtable txlines = new Hashtable();

    /**
     * Live list of capture channels, kept in step with the attached cameras by findVideoDevices.
     */
    private Vector<CaptureChannel> channels;

    /**
     * Channel that captures and receives; null until a camera is found.
     */
    private CaptureChannel channel;

    /**
     * Starts at -1. Mode 2 blocks startReceiver, mode 1 blocks startTransmitter, and only modes 0
     * and 1 start capture.
     */
    private int mode = -1;

    private Vector<VideoCapability> capabilities;
    
    private ImagePainter painter;

    /**
     * Pane the painter draws decoded frames into; frames are skipped while it is null.
     */
    private DisplayPane window;

    private DeviceListener deviceListener;

    /**
     * Kept so it can be handed to whichever channel becomes current later.
     */
    private DisplayPane localView;

    /** The camera search of a device found without a camera; stopped with the phone. */
    private Timer timer;

    public VideoDevice() {
        this.findVideoDevices();
        // With no camera present, CamFinder rescans after 30 seconds and then every 10 seconds
        // until one opens.
        if (this.channels.isEmpty()) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new CamFinder(), 30000L, 10000L);
        }
        this.capabilities = new Vector<VideoCapability>();
        final Enumeration e = VideoCapability.getDefaultCapabilities().elements();
        while (e.hasMoreElements()) {
            this.capabilities.add((VideoCapability)e.nextElement());
        }
        // The first channel found becomes the current one.
        if (this.channels.size() > 0) {
            this.channel = this.channels.get(0);
        }
        this.painter = new ImagePainter();
        ResourceStore.toLog("findVideoDevices=" + this.channels);
    }

    /**
     * Syncs the channel list with the cameras now attached and returns the same live Vector, not a
     * copy. Errors are logged, and the list stays as far as it got.
     */
    public Vector findVideoDevices() {
        if (this.channels == null) {
            this.channels = new Vector<CaptureChannel>();
        }
        new Vector<CaptureChannel>();
        try {
            final List<CaptureDeviceInfo> cams = CaptureChannel.getCaptureDeviceInfoList();
            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            int i = this.channels.size() - 1;
            while (i >= 0) {
                final CaptureChannel c = this.channels.elementAt(i);
                boolean found = false;
                for (CaptureDeviceInfo info : cams) {
                    if (c.getDeviceID().equals(info.getDeviceID())) {
                        found = true;
                        break;
                    }
                }
                // A channel stays only while some camera reports its device ID.
                if (!found) {
                    this.channels.remove(i);
                }
                --i;
            }
            for (CaptureDeviceInfo info : cams) {
                boolean found2 = false;
                final Enumeration<CaptureChannel> e2 = this.channels.elements();
                while (e2.hasMoreElements()) {
                    final CaptureChannel kanal2 = e2.nextElement();
                    // A new channel is added unless one matches both ID and description, so a
                    // camera whose description changed under the same ID gets a second channel.
                    if (kanal2.getDeviceID().equals(info.getDeviceID()) && kanal2.getName().equals(info.getDescription())) {
                        found2 = true;
                        break;
                    }
                }
                if (!found2) {
                    final CaptureChannel channel = new CaptureChannel(info);
                    this.channels.add(channel);
                }
            }
        }
        catch (Throwable t) {
            ResourceStore.error("findVideoDevices", t);
        }
        return this.channels;
    }

    /**
     * Names are in the same order as the channel list.
     */
    public String[] getCaptureDeviceNames() {
        final int n = this.channels.size();
        final String[] names = new String[n];
        for (int i = 0; i < n; ++i) {
            final CaptureChannel channel = this.channels.get(i);
            names[i] = channel.getName();
        }
        return names;
    }

    public void setDisplayChannel(final DisplayPane window) {
        this.window = window;
        ResourceStore.toLog("setDisplayChannel " + this.window);
    }

    /**
     * Chooses the channel's best format and its suggested bitrate, then applies both. Returns the
     * chosen format.
     */
    public String setCaptureChannel(final String chname, final boolean landscape) throws CaptureException {
        final int maxindex = VideoCapability.getMaxFormatIndex(this.capabilities);
        final List formats = this.getAvailableFormats(chname);
        String format = null;
        int max = 0;
        for (int i = 0; i < formats.size(); ++i) {
            final String s = (String)formats.get(i);
            final int index = VideoCapability.getFormatIndex(s, landscape);
            // Keeps the highest format index that does not exceed maxindex, and the later one on
            // ties. With maxindex 3 and indices 1, 4, 3 this picks 3, because 4 is too large.
            if (index >= max && index <= maxindex) {
                max = index;
                format = s;
            }
        }
        ResourceStore.toLog("VideoDevice setCaptureChannel chname=" + chname + " format=" + format + " formats=" + formats + " maxindex=" + maxindex + " landscape=" + landscape);
        final String bandwidth = String.valueOf(VideoCapability.getSuggestedBitrate(format));
        this.setCaptureChannel(chname, format, bandwidth);
        return format;
    }

    public void setCaptureChannel(final String chname, final String format, final String bandwidth) throws CaptureException {
        ResourceStore.toLog("VideoDevice setCaptureChannel chname=" + chname + " channels=" + this.channels + " format=" + format + " bitrate=" + bandwidth);
        final Enumeration<CaptureChannel> e = this.channels.elements();
        CaptureChannel channel = null;
        while (e.hasMoreElements()) {
            channel = e.nextElement();
            // A null name takes the first channel. A name that matches nothing leaves the last
            // channel selected, since the loop ends without a break.
            if (chname == null || chname.equals(channel.getName())) {
                break;
            }
        }
        if (channel != null) {
            // On a switch while a receive session exists, the old channel is stopped and closed
            // before the new one starts receiving. Hashtable order is not defined, so which
            // session is resumed is arbitrary.
            if (this.channel != null && this.channel != channel && !this.rxlines.isEmpty()) {
                final SessionInfo info = (SessionInfo)this.rxlines.elements().nextElement();
                if (this.channel.isReading()) {
                    this.channel.stopReceiver();
                }
                this.channel.close();
                channel.setFormat(format, bandwidth);
                channel.startReceiver(info.cap, info.buffer);
            }
            else {
                channel.setFormat(format, bandwidth);
            }
            // Applied on every selection, so a later setLocalView call is not needed after a
            // switch.
            channel.setLocalView(this.localView);
            this.channel = channel;
        }
    }

    public void openChannel() throws CaptureException {
        if (this.channel != null) {
            this.channel.open();
        }
    }

    public void closeChannel() throws CaptureException {
        if (this.channel != null) {
            this.channel.close();
        }
    }

    public void setVideoMode(int mode) {
        this.mode = mode;
        // Mode 0 cannot be kept without a channel, so it becomes 2 and receiving stays blocked.
        if (this.channel == null && mode == 0) {
            this.mode = 2;
        }
    }
    
    public int getVideoMode() {
        return mode;
    }

    /**
     * Falls back to the defaults only if capabilities is null; the constructor always fills it.
     */
    public Vector getVideoCapabilities() {
        return (this.capabilities == null) ? VideoCapability.getDefaultCapabilities() : this.capabilities;
    }

    public void setVideoCapabilities(final Vector capabilities) {
        if (capabilities != null) {
    		this.capabilities = capabilities;
        }
    }

    /**
     * Uses the same name lookup as setCaptureChannel. Returns an empty list when there is no
     * channel or the format query throws.
     */
    public List getAvailableFormats(final String chname) {
        final Enumeration<CaptureChannel> e = this.channels.elements();
        CaptureChannel channel = null;
        while (e.hasMoreElements()) {
            channel = e.nextElement();
            if (chname == null || chname.equals(channel.getName())) {
                break;
            }
        }
        if (channel != null) {
            try {
                return channel.getFormatsList();
            }
            catch (CaptureException ex) {}
        }
        return new Vector();
    }

    public String getCaptureFormat() {
        return (this.channel == null) ? null : this.channel.getFormat();
    }

    public void startReceiver(final VideoResource line, final VideoCapability capability, final FrameBuffer buffer) {
        // In mode 2 the line is not even recorded, so it cannot be resumed later.
        if (this.mode == 2) {
            return;
        }
        if (this.channel != null) {
            if (this.channel.isReading()) {
                this.channel.stopReceiver();
            }
            this.channel.startReceiver(capability, buffer);
            // Capture starts only when the channel is not already open and the mode is 0 or 1.
            if (!this.channel.isOpen() && (this.mode == 0 || this.mode == 1)) {
                this.channel.startCapture();
            }
        }
        ResourceStore.toLog("VideoDevice startReceiver line=" + line + " rxlines=" + this.rxlines + " mode=" + this.mode);
        // The line is recorded even with no channel, so CamFinder can attach it once a camera
        // appears.
        this.rxlines.put(line, new SessionInfo(capability, buffer));
    }

    public void stopReceiver(final VideoResource line) {
        if (this.channel != null) {
            this.channel.stopReceiver();
        }
        this.rxlines.remove(line);
        // Another remaining line takes over receiving, chosen in Hashtable order.
        if (!this.rxlines.isEmpty()) {
            final SessionInfo info = (SessionInfo)this.rxlines.elements().nextElement();
            if (this.channel != null) {
                this.channel.startReceiver(info.cap, info.buffer);
            }
        }
        ResourceStore.toLog("VideoDevice stopReceiver line=" + line + " rxlines=" + this.rxlines);
    }

    /**
     * In mode 1 nothing is displayed and the line is not recorded.
     */
    public void startTransmitter(final VideoResource line, final VideoCapability capability, final FrameBuffer buffer) {
        if (this.mode == 1) {
            return;
        }
        this.startDisplay(capability, buffer);
        ResourceStore.toLog("VideoDevice startTransmitter line=" + line + " txlines=" + this.txlines);
        this.txlines.put(line, new SessionInfo(capability, buffer));
    }

    public void stopTransmitter(final VideoResource line) {
        ResourceStore.toLog("VideoDevice stopTransmitter line=" + line + " txlines=" + this.txlines);
        this.txlines.remove(line);
        // Display moves to a remaining transmit session, or stops when none is left.
        if (!this.txlines.isEmpty()) {
            final SessionInfo info = (SessionInfo)this.txlines.elements().nextElement();
            this.startDisplay(info.cap, info.buffer);
        }
        else {
            this.stopDisplay();
        }
        ResourceStore.toLog("VideoDevice stopTransmitter OK. line=" + line + " txlines=" + this.txlines);
    }

    public boolean isShowing() {
        return !this.txlines.isEmpty();
    }

    /**
     * Returns -1.0 when the channel throws, including when there is no channel, since the
     * NullPointerException is caught.
     */
    public double adjustRate(final VideoResource line, final double rate) {
        try {
            return this.channel.adjustRate(rate);
        }
        catch (Exception ex) {
            return -1.0;
        }
    }

    /**
     * Same fallback as adjustRate: -1 on any exception or when there is no channel.
     */
    public int adjustFormat(final VideoResource line, final int rotation, final int threshold) {
        try {
            return this.channel.adjustFormat(rotation, threshold);
        }
        catch (Exception ex) {
            return -1;
        }
    }

    public void keyFrameRequest() {
        if (this.channel != null) {
            this.channel.keyFrameRequest();
        }
    }

    public void decoderRefreshRequest() {
        if (this.channel != null) {
            this.channel.decoderRefreshRequest();
        }
    }
    
    public void setShowDesktop(boolean show) {
        if (this.channel != null) {
            this.channel.setShowDesktop(show);
        }
    }
    
    public void setShowDesktop(double often, double width, boolean show) {
        if (this.channel != null) {
            this.channel.setShowDesktop(often, width, show);
        }
    }
    
    public boolean isShowingDesktop() {
    	if (this.channel != null) {
            return this.channel.isShowDesktop();
        } else {
        	return false;
        }
    }

    /**
     * Moves receiving and display to the given line's sessions. A side the line never registered
     * is left unchanged.
     */
    public void setActiveLine(final VideoResource line) {
        final SessionInfo rx = (SessionInfo)this.rxlines.get(line);
        ResourceStore.toLog(this + " setActiveLine=" + line + " info=" + rx + " channel=" + this.channel);
        if (rx != null && this.channel != null) {
            if (this.channel.isReading()) {
                this.channel.stopReceiver();
            }
            this.channel.startReceiver(rx.cap, rx.buffer);
        }
        final SessionInfo tx = (SessionInfo)this.txlines.get(line);
        if (tx != null) {
            this.startDisplay(tx.cap, tx.buffer);
        }
    }

    public void setCapturing(final boolean on) {
        ResourceStore.toLog(this + " setCapturing on=" + on + " mode=" + this.mode + " channel=" + this.channel);
        if (this.channel == null) {
            return;
        }
        // Turning capture off works in any mode; turning it on works only in modes 0 and 1.
        if (!on) {
            this.channel.stopCapture();
            return;
        }
        if (this.mode == 0 || this.mode == 1) {
            this.channel.startCapture();
        }
    }

    public boolean isCapturing() {
        return this.channel != null && this.channel.isCapturing();
    }

    public String getCaptureStatistics() {
        return (this.channel == null) ? "" : this.channel.getStatistics();
    }

    public String getReceivedStatistics() {
        return this.painter.getStatistics();
    }

    /**
     * A decoder open failure is printed and swallowed. The painter has already stopped by then,
     * and the caller still records the line.
     */
    private void startDisplay(final VideoCapability capability, final FrameBuffer buffer) {
        try {
            this.painter.start(capability, buffer);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopDisplay() {
        this.painter.stop();
    }

    public void setOutputFormat(final int width, final int height, final String pixfmt) {
        this.painter.setOutputFormat(width, height, pixfmt);
    }

    public void setLocalView(final DisplayPane localView) {
        this.localView = localView;
        if (this.channel != null) {
            this.channel.setLocalView(localView);
        }
    }

    public void setLocalPicture(final boolean on) {
    }

    public int getInputImageWidth() {
        return this.painter.getImageWidth();
    }

    public int getInputImageHeight() {
        return this.painter.getImageHeight();
    }

    public void setDeviceListener(final DeviceListener l) {
        this.deviceListener = l;
    }

    /**
     * Timer task that retries camera discovery while no channel exists. The first channel that
     * opens becomes current and picks up a waiting receive session.
     */
    class CamFinder extends TimerTask
    {
        /**
         * Once any channel is listed, later runs do nothing.
         */
        public void run() {
            if (VideoDevice.this.channels.isEmpty()) {
                VideoDevice.this.findVideoDevices();
                final Enumeration<CaptureChannel> e = VideoDevice.this.channels.elements();
                while (e.hasMoreElements()) {
                    final CaptureChannel cap = e.nextElement();
                    try {
                        cap.open();
                        VideoDevice.this.channel = cap;
                        this.cancel();
                        if (!VideoDevice.this.rxlines.isEmpty()) {
                            final SessionInfo info = (SessionInfo)VideoDevice.this.rxlines.elements().nextElement();
                            VideoDevice.this.channel.startReceiver(info.cap, info.buffer);
                        }
                        return;
                    }
                    catch (Exception exc) {
                        ResourceStore.error("CamFinder", exc);
                        try {
                            cap.close();
                        }
                        catch (Exception exc2) {
                            ResourceStore.error("CamFinder", exc2);
                        }
                        this.cancel();
                    }
                }
            }
        }
    }

    /**
     * Thread that pulls frames from the input buffer, decodes them with a decoder built for the
     * session's capability, and draws them into the window.
     */
    class ImagePainter implements Runnable
    {
        private Thread thread;
        private volatile boolean running;
        private FrameBuffer input;
        /**
         * Time of the last statistics call, or of start; the base for rate deltas.
         */
        private long stime;
        private int outwidth;
        private int outheight;
        /**
         * Output format remembered while it is non-null and reapplied to each new input.
         */
        private String pixfmt;
        /**
         * Decoded byte and frame counts seen at the previous statistics call.
         */
        private int dbytes;
        private int dframes;

        public ImagePainter() {
            this.stime = 0L;
            this.dbytes = 0;
            this.dframes = 0;
        }

        public void start(final VideoCapability capability, final FrameBuffer input) throws IOException {
            ResourceStore.toLog("ImagePainter start " + capability + " input=" + input);
            // The previous thread must finish first: its run() ends by clearing input and
            // detaching the decoder, which would otherwise undo the new setup below.
            if (this.thread != null) {
                this.stop();
            }
            this.input = input;
            final Codec decoder = Codec.getCodec(capability, false);
            decoder.setParam("resize_method", "fast_bilinear");
            if (!decoder.open_codec()) {
                throw new IOException("Can not open " + capability.getCodec() + " decoder");
            }
            input.setJitterBuffer(200);
            input.setDecoder(decoder);
            // Applies an output format set earlier, before any frame is decoded.
            if (this.pixfmt != null) {
                input.setImageFormat(this.outwidth, this.outheight, this.pixfmt, true);
            }
            this.stime = System.currentTimeMillis();
            this.running = true;
            (this.thread = new Thread(this)).start();
        }

        public void stop() {
            ResourceStore.toLog("ImagePainter stop");
            this.running = false;
            // If no thread was ever started, join throws and the exception is swallowed, so stop
            // only clears the flag.
            try {
                this.thread.join();
            }
            catch (Exception ex) {}
            this.thread = null;
        }

        /**
         * The log line shows the old size, since it runs before the fields are updated.
         */
        public void setOutputFormat(final int width, final int height, final String pixfmt) {
            ResourceStore.toLog("ImagePainter setOutputFormat " + this.outwidth + "x" + this.outheight);
            this.outwidth = width;
            this.outheight = height;
            this.pixfmt = pixfmt;
            if (this.input != null) {
                this.input.setImageFormat(width, height, pixfmt, true);
            }
        }

        public void run() {
            ResourceStore.toLog("ImagePainter started. window=" + VideoDevice.this.window);
            while (this.running) {
                try {
                    final Frame frame = this.input.get();
                    if (frame != null && VideoDevice.this.window != null) {
                        // The decoder gives its images in the pixel format the pane takes.
                        final String pixfmt = VideoDevice.this.window.getPixelFormat();
                        if (pixfmt != null && !pixfmt.equals(frame.pixformat)) {
                            this.input.getDecoder().setImageFmt(0, 0, pixfmt);
                            continue;
                        }
                        final byte[] data = frame.getData();
                        VideoDevice.this.window.drawImage(data, frame.width, frame.height, frame.bytesPerRow, false);
                        // The size is reapplied after each frame with false as the last argument,
                        // unlike the true used by start and setOutputFormat.
                        this.input.setImageFormat(this.outwidth, this.outheight, this.pixfmt, false);
                    }
                    else {
                        // When there is no frame or no window, the loop waits 20 ms before polling
                        // again.
                        Thread.sleep(20L);
                    }
                }
                catch (Exception ex) {
                    ResourceStore.toLog("ImagePainter: " + ex);
                }
            }
            // Cleanup runs on this thread after the loop ends, so it detaches the decoder from the
            // buffer that was being drawn.
            if (this.input != null) {
                this.input.setDecoder(null);
                this.input = null;
            }
            ResourceStore.toLog("ImagePainter stopped");
        }

        /**
         * Reports rates since the previous call, then resets the baseline. Returns an empty string
         * when stopped.
         */
        public String getStatistics() {
            if (!this.running) {
                return "";
            }
            // Adding 1 ms keeps delta above zero, so the divisions below cannot be by zero.
            final long ctime = System.currentTimeMillis() + 1L;
            final long delta = ctime - this.stime;
            this.stime = ctime - 1L;
            int cbytes = this.input.getDecodedBytes();
            final int dbytes = cbytes - this.dbytes;
            this.dbytes = cbytes;
            cbytes = this.input.getDecodedFrames();
            final int dframes = cbytes - this.dframes;
            this.dframes = cbytes;
            // Bytes*8 over milliseconds gives kilobits per second: 50000 bytes in 1000 ms gives
            // 400K, and 25 frames gives 25F.
            return "Rx: " + this.input.getImageFormat() + " " + dbytes * 8 / delta + "K/" + dframes * 1000 / delta + "F";
        }

        /**
         * 0 while stopped; otherwise the width reported by the input buffer.
         */
        public int getImageWidth() {
            if (!this.running) {
                return 0;
            }
            return this.input.getImageWidth();
        }

        public int getImageHeight() {
            if (!this.running) {
                return 0;
            }
            return this.input.getImageHeight();
        }
    }

    /**
     * Pairs a line's capability with its buffer, so the channel or painter can restart on that
     * line later.
     */
    class SessionInfo
    {
        VideoCapability cap;
        FrameBuffer buffer;

        public SessionInfo(final VideoCapability cap, final FrameBuffer buffer) {
            this.cap = cap;
            this.buffer = buffer;
        }
    }

    public void stopCamFinder() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
