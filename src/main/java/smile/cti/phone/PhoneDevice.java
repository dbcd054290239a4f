/*
 * Acts as the media hub of a softphone. It picks a platform audio system, wraps it in an
 * AudioDevice next to a VideoDevice, builds one PhoneLine per channel in getResources, and
 * connects the audio device's input and output streams to whichever line is active. Per-line call
 * handling runs in PhoneApplication subclasses (Ring, Greeting, Hold, AnsweringMachine), kept in
 * the applications map keyed by line, and the call-control methods register, replace, stop or
 * terminate them. activeLine, applications and playingLine are the shared state, and most methods
 * that touch them hold the device's monitor. startBoard must set the channel count before
 * getResources builds the lines.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CTIPort;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.Recorder;
import com.smile.telephony.Resource;
import com.smile.telephony.ResourceProvider;
import com.smile.telephony.audio.MixedInputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;
import smile.util.ResourceStore;

/**
 * The PhoneDevice is responsible for logical control of media inputs and
 * outputs.  It spawns a PhoneLine object for each available channel capable
 * of producing or consuming call traffic.
 */

public class PhoneDevice implements ResourceProvider, LineEventListener {

    /** Property for connection speed */
    public static final String CONNECTION_SPEED = "Connection speed";
    /** Property for message notification prompt */
    public static final String MSG_NOTIFY_PROMPT = "Message notification prompt";
    /** Property for setting Autoanswer on/off  */
    public static final String AUTOANSWER = "Autoanswer";
    /** Property for setting Autoanswer off */
    public static final String AUTOANSWER_OFF = "Autoanswer Off";
    /** Property for setting Autoanswer on  */
    public static final String AUTOANSWER_ON = "Autoanswer On";
    /** Property prefix for Audio device setting  */
    public static final String PHONE_DEVICE = "Phone device";
    /** Property prefix for Audio device setting  */
    public static final String MICROPHONE_DEVICE = "Microphone device";
    /** Property prefix for Audio device setting  */
    public static final String SPEAKER_DEVICE = "Speaker device";
    /** Property prefix for Audio device setting  */
    public static final String RING_DEVICE = "Ring device";
    /** Property for adjusting ring tone level  */
    public static final String RING_LEVEL = "Ring level";
    /** Property for adjusting playback level  */
    public static final String PLAYBACK_LEVEL = "Playback level";
    /** Property for adjusting microphone level  */
    public static final String RECORD_LEVEL = "Record level";
    /** Property prefix for camera device settings  */
    public static final String CAMERA_DEVICE = "Camera device";
    /** Property prefix for camera format settings  */
    public static final String CAMERA_FORMAT = "Camera format";
    /** Property prefix for camera framerate settings  */
    public static final String CAMERA_FRAMERATE = "Camers framerate";
    /** Property prefix VAD settings  */
    public static final String VAD = "VAD";
    /** Property prefix AEC settings  */
    public static final String AEC = "AEC";
    /** Property prefix AEC settings  */
    public static final String AEC_TAIL = "AEC tail";
    /** Property prefix AGC settings  */
    public static final String AGC_IN = "AGC IN";
    /** Property prefix AGC settings  */
    public static final String AGC_OUT = "AGC OUT";
    /** Property prefix video capability settings  */
    public static final String VIDEO_CAPABILITIES = "Video capabilities";
    /** Property for popup phone image */
    public static final String PHONE_POPUP = "Popup phone image";
    /** Property for TOS settings  */
    public static final String TOS = "TOS value";
    /** Property for minimum audio device jitter */
    public static final String MINJITTER = "minjitter";
    /** Property for setting Video bitrate */
    public static final String VIDEO_BITRATE = "Video bitrate";
    /** Property for showing call alert */
    public static final String CALL_ALERT = "Show call alert";
    /** Property for Autologin */
    public static final String AUTOLOGIN = "Autologin";
    /** Property for keeping Softphone application always on top*/
    public static final String ALWAYS_ON_TOP = "Always on top";
    /** Property for sounds */
    static public final String SOUNDS = "Sounds";

    /**
     * ringMode is tested as bit flags in Ring.callRinging. RING_SND (1) plays the ring file,
     * RING_SPK (2) writes a terminal bell character, and RING_NO (0) matches neither branch, so
     * ringing only waits out its timeout. With the default ringMode of 1, the RING_SND branch
     * runs.
     */
    public static final int RING_NO = 0;
    public static final int RING_SND = 1;
    public static final int RING_SPK = 2;

    /** Video bitrate values  */
    public static final String[] BITRATE = {
            "128000",
            "256000",
            "512000",
            "1024000",
            "2048000",
            "4096000",
            "10000000"
    };

    /**
     * getAudioCodecs hands out this same array for every version. wav_formats holds the one target
     * format: Greeting converts other formats to it, and AnsweringMachine builds its file header
     * from wav_formats[0].
     */
    static final AudioCodec[] audio_codecs = { AudioCodec.PCM16LINEAR, AudioCodec.T38UDP };
    static final WavAudioFormat[] wav_formats = {
            WavAudioFormat.PCM_LINEAR16
    };

    /**
     * getResources names lines by appending 1, 2, … to this prefix, and getLine finds them again
     * by exact name match.
     */
    public static final String CHANNEL_NAME = "line";
    /**
     * The lines Vector only grows, and only inside getResources. makeCall(number) takes element 0
     * when no line is active, so at least one line must exist by then.
     */
    private Vector lines;

    /**
     * playBeep, playDial, playRing and playRingback join each file name below to this folder with
     * "/". It defaults to a sounds folder under the working directory.
     */
    private String soundsDir;
    private String ringback;
    private String ringtone;
    private String beeptone;
    private String dialtone;
    /**
     * This is a file path that Greeting opens directly. answerCall registers a Greeting only when
     * this path is non-null and non-empty.
     */
    private String greeting;
    private String ansmprompt;
    private String holdgreeting;
    private String holdmusic;
    /**
     * Bit flags tested against RING_SND and RING_SPK. The constructor sets RING_NO on Android and
     * iOS.
     */
    private int ringMode;
    private int ansmtime;
    private int pbufsize;

    /**
     * This is the line whose streams are wired to the audio device. callArrived, setActiveLine and
     * makeCall set it, and callDropped and setActiveLine(null) clear it.
     */
    private PhoneLine activeLine;
    private File faxfile;
    private File userDir;
    /**
     * Maps each PhoneLine to at most one PhoneApplication. A put for a line replaces whatever was
     * there, so a Ring, then a Greeting, AnsweringMachine or Hold, can follow each other on the
     * same key.
     */
    private HashMap applications;

    /**
     * startBoard sets this to the number of channel types, and it defaults to 1. getResources
     * reads it to decide how many lines to create.
     */
    private int channels;
    private AudioDevice audioDevice;
    private VideoDevice videoDevice;
    /**
     * Holds the input stream that startSpeakerphone displaced, so that stopSpeakerphone can put it
     * back. A second start before a stop overwrites the saved stream.
     */
    private InputStream current;
    /**
     * This is non-null while play(InputStream, PhoneLine, int) is running, which lets only one
     * line play through the device at a time.
     */
    private PhoneLine playingLine;

    /**
     * Creates a new PhoneDevice and selects the platform audio system.
     * @throws Exception if the audio system cannot be created
     */

    public PhoneDevice() throws Exception {
        this.lines = new Vector();
        soundsDir = System.getProperty("user.dir") + "/sounds";
        ringback = "ringback.wav";
        ringtone = "ringin.wav";
        beeptone = "beep.wav";
        dialtone = "ptt.wav";
	    // ansmtime and pbufsize get defaults here; ringMode starts at RING_SND and may be cleared
	    // below per platform.
	    ansmtime = 60;
        ringMode = 1;
	    pbufsize = 150;
	    applications = new HashMap();
	    channels = 1;
	    current = null;
	    playingLine = null;

        AudioSystem audioSystem = null;
	    int complexity = 4;
	    // The OS name and version are lowercased, so the "ios" and "9" checks below do not depend
	    // on case.
	    String name = System.getProperty("os.name").toLowerCase();
        String ver = System.getProperty("os.version").toLowerCase();
        String vendor = System.getProperty("java.vendor");
	    // Android is detected from java.vendor, and its audio class is loaded by name at runtime.
	    // A missing class therefore raises an exception from the constructor, not a compile error.
	    if (vendor.contains("Android")) {
		    Class<?> osclass = Class.forName("smile.android.api.audio.AudioDevice");
		    audioSystem = (AudioSystem) osclass.newInstance();
		    ringMode = RING_NO;
	    } else if (name.contains("ios")) {
            audioSystem = new net.calrora.client.ios.AudioDevice();
		    ringMode = RING_NO;
	    } else {
            // Every platform that is neither Android nor iOS uses the default desktop audio
            // implementation.
            audioSystem = new smile.cti.phone.audio.impl.AudioDevice();
	    }
        audioDevice = new AudioDevice(audioSystem);
        videoDevice = new VideoDevice();

	    // complexity feeds the default video capability. It drops from 4 to 3 on Android with two
	    // or fewer processors, and on iOS when os.version starts with "9". For example, "9.3"
	    // gives complexity 3, while "10.2" keeps 4 and switches the ringtone to silence.wav.
	    if (vendor.contains("Android")) {
		    /* Check number of CPUs */
		    if (Runtime.getRuntime().availableProcessors() <= 2) {
			    complexity = 3;
		    }
	    } else if (name.contains("ios")) {
		    // On iOS, the source line is set to the one named "Receiver".
		    audioDevice.setSourceLine("Receiver");
		    if(!ver.startsWith("9")) {
		        setRingtone("silence.wav");
		    } else {
			    complexity = 3;
		    }
	    }

        //Fill default capabilities
        Vector camera = new Vector();
        // The single default capability replaces the video device's capability list.
        camera.add(VideoCapability.getDefaultCapabilities(complexity));
        videoDevice.setVideoCapabilities(camera);
    }

    /**
     * Sets the listener for audio and video device events.
     * @param listener callback implementing interface.
     */

    public void setDeviceListener(DeviceListener listener) {
        // The same listener is handed to both the audio and the video device.
        audioDevice.setDeviceListener(listener);
        videoDevice.setDeviceListener(listener);
    }

    /**
     * Specifies where to find the system sounds.
     */

    public void setSystemSoundsDir(String dir) {
        soundsDir = dir;
    }

    /**
     * Closes all available lines (both Source and Target).
     */

    public void closeAudioLines() {
        audioDevice.closeLines();
    }

    /**
     * Close all audio lines and reallocate resources
     * @throws Exception runtime error.
     */

    public void resetAudioLines() throws Exception {
        audioDevice.resetLines();
    }

    /**
     * @return number of configured phone lines
     */

    public int getLinesCount() {
        return lines.size();
    }

    /**
     * This returns the live Vector itself, so a caller that changes it changes the device's own
     * line list.
     */
    public Vector getLineChannels() {
        return lines;
    }

    /**
     * Returns an Enumeration containing the names of the available
     * Source Lines.
     * @return a Java Enumeration
     */

    public Enumeration getAudioSourceLines() {
        return audioDevice.getSourceLines();
    }

    /**
     * Returns an Enumeration containing the names of the available
     * Target Lines.
     * @return a Java Enumeration
     */

    public Enumeration getAudioTargetLines() {
        return audioDevice.getTargetLines();
    }

    /**
     * @return name of currently selected source line
     */

    public String getAudioSourceLine() {
        return audioDevice.getSourceLineName();
    }

    /**
     * @return name of currently selected target line
     */

    public String getAudioTargetLine() {
        return audioDevice.getTargetLineName();
    }

    /**
     * Sets a String which identifies which of the available
     * Source Lines will be used.
     * @param name source line
     */

    public void setAudioSourceLine(String name) throws Exception {
        audioDevice.setSourceLine(name);
    }

    /**
     * Sets a String which identifies which of the available
     * Target Lines will be used.
     * @param name target line
     */

    public void setAudioTargetLine(String name) throws Exception {
	audioDevice.setTargetLine(name);
    }

    /**
     * Sets target output device to be used for paging
     * @param line name of paging target line
     * @throws Exception if paging line failed
     */
    public void setPagingLine(String line) throws Exception {
        audioDevice.setPagingLine(line);
    }

    public String getPagingLine() {
        return audioDevice.getPagingLineName();
    }

    /**
     * The audio device's current input is saved before the new stream replaces it;
     * stopSpeakerphone restores it.
     */
    public void startSpeakerphone(InputStream in) {
	current = audioDevice.getInputStream();
	audioDevice.setInputStream(in);
    }

    public void stopSpeakerphone() {
	// Puts the saved stream back, even if it was null, then forgets it.
	audioDevice.setInputStream(current);
	current = null;
    }

    public void setAudioSessionState(boolean on)
    {
	audioDevice.setState(on);
    }

    /**
     * The null checks make these level setters do nothing when no audio device exists.
     */
    public void setAEC(int level) {
        if (audioDevice != null) {
            audioDevice.setAEC(level);
        }
    }

    public void setAGCPlayback(boolean aec) {
        if (audioDevice != null) {
            audioDevice.setAGCPlayback(aec);
        }
    }

    public void setAGCRecord(boolean aec) {
        if (audioDevice != null) {
            audioDevice.setAGCRecord(aec);
        }
    }

    public void setVAD(boolean vad) {
        audioDevice.setVAD(vad);
    }

    public void setRingMode(int ring) {
        ringMode = ring;
    }

    public void setRingtone(String ring) {
        ringtone = ring;
    }

    public void setPlayGreeting(String prompt) {
        greeting = prompt;
    }

    public void setHoldGreeting(String prompt) {
        holdgreeting = prompt;
    }

    public void setHoldMusic(String miplaylist) {
        holdmusic = miplaylist;
    }

    public void setAnsmPrompt(String prompt) {
        ansmprompt = prompt;
    }

    /**
     * The version argument is ignored, and the shared static array is returned.
     */
    public AudioCodec[] getAudioCodecs(int version) {
        return audio_codecs;
    }

    public WavAudioFormat[] getAvailableCodecs(int version) {
        return wav_formats;
    }

    /**
     * Called when a line has a new call arriving.
     * The method will set the active line so that the Source Line and
     * Target Line streams will be properly routed.  If the activeLine is
     * already set or an application is running then the request is ignored.
     * @param active line object
     */

    public synchronized void callArrived(PhoneLine active) {
	// A line becomes active here only when no line is active and no application is registered on
	// any line.
	if (activeLine == null && applications.isEmpty()) {
            activeLine = active;
        }
    }

    /**
     * Runs the Ring application on a line.
     * @param line Phone line object
     * @param ringcount ringing timeout in seconds
     * @return result code
     */

    public int callRinging(PhoneLine line, int ringcount) {
	Ring ring = new Ring(line);
	// The Ring is registered before it blocks, so cancelRinging and answerCall can find and stop
	// it from another thread. An answer that came before it found no Ring and set state 4.
	synchronized (this) {
	    applications.put(line, ring);
	    // The remove succeeds only if the map still holds this Ring. In that case the method
	    // returns 256 without ringing at all.
	    if (line.getState() == 4 && applications.remove(line) == ring)
		return 256;
	}
	// This call blocks outside the monitor, so synchronized methods such as answerCall,
	// cancelRinging and forwardCall can get the lock and stop the Ring while it rings.
	return ring.callRinging(ringcount);
    }

    public synchronized void cancelRinging(PhoneLine line) {
	// Only a Ring is stopped, with result 8, and removed. Any other application on the line stays
	// in place.
	Object obj = applications.get(line);

	if (obj instanceof Ring) {
	    ((Ring)obj).stopRinging(8);
	    applications.remove(line);
	}
    }

    /**
     * Called when a call is dropped.  The method
     * will clear the local activeLine instance variable if it has a matching
     * ID.
     * @param dropped PhoneLine instance which matches the dropped line.
     */

    public synchronized void callDropped(PhoneLine dropped) {
        // If the dropped line was the active one, audio is stopped and no line is active.
        // Otherwise the active line's input stream, if it has one, is reattached to the audio
        // device.
        if(activeLine == dropped) {
	    audioDevice.stopOperation();
            activeLine = null;
	} else if (activeLine != null && activeLine.getInputStream() != null) {
            audioDevice.setInputStream(activeLine.getInputStream());
        }
	// Whatever application was running on the dropped line is removed and terminated, whichever
	// branch ran above.
	PhoneApplication app = (PhoneApplication)applications.remove(dropped);
	if (app != null) {
	   app.terminate();
        }
    }

    public void autoAnswered(PhoneLine line) {
	// The chime file plays on the paging line, and only when the auto-answered line is the active
	// one.
	if (line == activeLine) {
	    playPagingLine(soundsDir + "/dindon.wav");
	}
    }

    public void startBoard(String brand,
                           byte[] channelTypes) {

        // Only the array length matters here; brand is ignored. An empty array gives zero
        // channels, and then getResources creates no lines.
        channels = channelTypes.length;

    }


    private int getChannelsCount() {
	return channels;
    }

    public Map getProperties() {
        // Each call returns a new empty map.
        return new HashMap();
    }

    private PhoneLine getLine(String name) {

        // This is a linear search by exact name that returns null when nothing matches. Callers
        // that dereference the result right away require the name to exist.
        for(Enumeration e=lines.elements(); e.hasMoreElements();) {
            PhoneLine className = (PhoneLine)e.nextElement();
            if(className.getName().equals(name))
                return className;
        }
        return null;
    }

    public void clearLine(String name) {

        PhoneLine line;

        // Unknown names are ignored; a matching line is set to state 1.
        if((line = getLine(name)) != null) {
            line.setState(1);
        }
    }

    public synchronized void setActiveLine(String lineName){
        ResourceStore.toLog("Device setActiveLine " + lineName + " activeLine=" + activeLine);
        // A null name releases the current line: the device's streams are detached, the old line
        // is set to state 7, and no line stays active.
        if(lineName == null) {
	    if (activeLine != null) {
		audioDevice.setInputStream(null);
                audioDevice.setOutputStream(null);
		activeLine.setState(7);
	    }
            activeLine = null;
            return;
        } 

	PhoneLine old = activeLine;
        // activeLine is replaced before the switch, so answerCall in case 8 works on the new line.
        // The name must match an existing line, because getState is called on the result.
        PhoneLine line = activeLine = getLine(lineName);
	// What happens depends on the line's state. State 1 moves to 11. State 4 ends any application
	// and wires the line's streams to the device. State 8 answers the call. Any other state only
	// changes which line is active.
	switch(line.getState()) {
	case 1:
	    line.setState(11);
	    break;
	case 4:
            PhoneApplication app = (PhoneApplication)applications.remove(line);
            if (app != null) {
                app.terminate();
            }
	    audioDevice.setInputStream(line.getInputStream());
            audioDevice.setOutputStream(line.getOutputStream());
	    // Video is moved only when a different line was active before; switching from no active
	    // line leaves video untouched.
	    if (old != null && old != line) {
		videoDevice.setActiveLine(line);
	    }
	    break;
	case 8:
	    answerCall();
	    break;
        default:
	    break;
        }
    }

    public void makeCall(String number) {
        // With no active line, the first line created by getResources is used and becomes active.
        if(activeLine == null)
            activeLine = (PhoneLine)lines.elementAt(0);

        activeLine.setCall(number);
    }

    public void makeCall(String number, String name) {
        PhoneLine line = getLine(name);

        // The named line dials even when another line is active; it becomes the active line only
        // if none was.
        if(activeLine == null)
            activeLine = line;

        line.setCall(number);
    }

    public synchronized void answerCall() {
	// The active line's application is taken out of the map. A Ring is stopped with 256 and, if a
	// greeting is configured, a Greeting takes its place. With no Ring, the line is set to state
	// 4, which is the case callRinging checks for.
	PhoneApplication application = (PhoneApplication)applications.remove(activeLine);
	if (application instanceof Ring) {
            ((Ring)application).stopRinging(256);
	    String prompt = greeting;
	    if (prompt != null && prompt.length() > 0) {
		applications.put(activeLine, new Greeting(activeLine));
	    }
	} else if (activeLine != null) {
	    activeLine.setState(4);
	}
    }


    public synchronized void answerMachine(String name, boolean screen, int tmo) {
        PhoneLine line = getLine(name);
	// The cast needs the line's current application to be a Ring or absent. The machine is put in
	// the map before the Ring is stopped, so it is already registered when callRinging returns.
	Ring ring = (Ring)applications.remove(line);
	AnsweringMachine machine = new AnsweringMachine(line, screen, tmo);
	applications.put(line, machine);
	if (ring != null) {
            ring.stopRinging(256);
	}
    }

    public synchronized void answerOnHold(String name) {
        // This follows the same order as answerMachine: remove the Ring, register the Hold, then
        // stop the Ring with 256.
        PhoneLine line = getLine(name);
        Ring ring = (Ring)applications.remove(line);
	applications.put(line, new Hold(line));
	if (ring != null) {
            ring.stopRinging(256);
	}
    }

    public void dropCall(String num, String type) {
        PhoneLine line;
        if((line = getLine(num)) != null) {
	    // The type argument is ignored. The line is dropped by sending the digit string "|!", and
	    // an unknown number does nothing.
	    line.transmitDigits("|!");
        }
    }

    public void dropCall() {

        if(activeLine != null) {
            // This acts on the active line and does nothing when no line is active.
            activeLine.setState(7);
        }
    }

    public void dropCall(String name) {

        // The name must exist, because the result of getLine is dereferenced directly.
        getLine(name).setState(7);
    }

    public void rejectCall(String name) {
        PhoneLine line;

        if((line = getLine(name)) != null) {
            // Rejection sets state -1 on the named line; unknown names are ignored.
            line.setState(-1);
        }
    }

    public synchronized void forwardCall(String name, String number) {
        PhoneLine line;

        line = getLine(name);
        // The line is forwarded first, and then a Ring on that line, if any, is removed and
        // stopped with 8.
        line.forwardCall(number);
        Object obj = applications.remove(line);
        if (obj instanceof Ring) {
            ((Ring)obj).stopRinging(8);
        }
    }

    public void transferCall(String name, String number) {
        transferCall(getLine(name), number);
    }

    public void transferCall(String number) {
        // This transfers the active line, so a line must be active.
        transferCall(activeLine, number);
    }

    private void transferCall(PhoneLine line, String number) {
        line.transferCall(number);
    }

    public void holdCall(String name) {
        PhoneLine line;

        line = getLine(name);
        line.holdCall();
    }

    public void swapCall(String name) {
        PhoneLine line;

        line = getLine(name);
        line.swapCall();
    }

    public void makeConference() {
        if(activeLine != null) {
            activeLine.makeConference();
        }
    }

    public boolean join(String first, String second) {

        // Both names must match existing lines. The result is whatever the first line's join
        // returns.
        return getLine(first).join(getLine(second));
    }

    public boolean reinvite(String num) {
	PhoneLine line = getLine(num);
	// An unknown name gives false instead of an exception.
	return line != null && line.reinvite();
    }

    public void sendChar(char d) {
        if(activeLine != null) {
            // The digit is sent on the line. A local key tone named by the character plays only if
            // the device is not already playing; for example, '5' plays the tone "5".
            activeLine.transmitDigit(d);
	    if (!audioDevice.isPlaying()) {
		String key = String.valueOf(d);
		playTone(key);
	    }
        }
    }

    public void transmitDigits(String dg, String num) {
        PhoneLine line = getLine(num);
        // Digits are sent one by one in string order on the named line, which must exist.
        for(int i=0; i < dg.length(); i++) {
            line.transmitDigit(dg.charAt(i));
        }
    }

    public void stopFax(String name) {
        getLine(name);
    }

    public void startFax(String name) {
        // Do nothing
    }

    public void setFaxFile(File fin) {
        faxfile = fin;
    }

    public File getFaxFile() {
        return faxfile;
    }

    public boolean playFile(File prompt, int cycles, int count, String stopdigits)
	throws Exception
    {
	// The return value is passed straight through from the audio device.
	return audioDevice.playFile(prompt, cycles, count, stopdigits);
    }

    public void playFile(File prompt) throws Exception {
	// This plays the file with zero cycles, zero count and no stop digits.
	audioDevice.playFile(prompt, 0, 0, "");
    }

    public void stopPlay(String name) {

        // The name is ignored, and whatever the device is playing is stopped.
        audioDevice.stopPlay();
    }

    public void stopPlay() {
	audioDevice.stopPlay();
    }

    public int play(String prompt) {
	// A timeout of -1 is passed for the no-timeout form; the paging variants below follow the same
	// pattern.
	return audioDevice.playSourceLine(prompt, -1);
    }

    public int play(String prompt, int timeout) {
	return audioDevice.playSourceLine(prompt, timeout);
    }

    public int playPagingLine(String prompt) {
	return audioDevice.playPagingLine(prompt, -1);
    }

    public int playPagingLine(String prompt, int timeout) {
	return audioDevice.playPagingLine(prompt, timeout);
    }


    /* Plays a stream on the audio device, mixed with the current input when the line is not active */
    public int play(InputStream in, PhoneLine line, int timeout) {
	ResourceStore.toLog("PhoneDevice play line=" + line + " active=" + activeLine + " playingLine=" + playingLine);
	// The playing slot is claimed under the lock. A second caller that arrives while a play is
	// running gets -1 immediately and plays nothing.
	synchronized (this) {
	    if (playingLine != null) {
		return -1;
	    }
	    playingLine = line;
	}
	int cc = -1;
	try {
	    InputStream ci = audioDevice.getInputStream();
	    // When another line is active and the device already has an input, the new stream is mixed
	    // with that input, so the active call's audio keeps flowing. A play on the active line
	    // itself replaces nothing and plays the stream directly.
	    if (ci != null && line != activeLine) {
		MixedInputStream si = new MixedInputStream();
		si.addInputStream(in);
		si.addInputStream(ci);
		cc = audioDevice.play(si, timeout);
	    } else {
		cc = audioDevice.play(in, timeout);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	// Freeing the slot under the lock lets the next play claim it.
	synchronized (this) { playingLine = null; }
	ResourceStore.toLog("PhoneDevice play line=" + line + " result=" + cc + " active=" + activeLine);
	return cc;
    }

    public void stopOperation(PhoneLine line) {
	ResourceStore.toLog("PhoneDevice stopOperation line=" + line + " active=" + activeLine + " playingLine=" + playingLine);
	// The device is stopped only when this line owns the current play or nothing is playing, so
	// one line cannot cut off another line's playback.
	if (line == playingLine || playingLine == null) {
	    audioDevice.stopOperation();
	}
    }

    public synchronized void startPlayback(InputStream in, PhoneLine line) {
        // A registered application takes the stream first. Without one, the stream goes to the
        // device only when the line is active; otherwise it is dropped.
        PhoneApplication app = (PhoneApplication)applications.get(line);
	ResourceStore.toLog("startPlayback line=" + line + " activeLine=" + activeLine + " stream=" + in + " application=" + app);
	if (app != null) {
	    app.setInputStream(in);
        } else if (line == activeLine && audioDevice != null) {
	    audioDevice.setInputStream(in);
	}
    }

    public synchronized void startRecord(OutputStream out, PhoneLine line) {
        // This mirrors startPlayback for the output stream: the application first, then the device
        // for the active line.
        PhoneApplication app = (PhoneApplication)applications.get(line);
	ResourceStore.toLog("startRecord line=" + line + " activeLine=" + activeLine + " stream=" + out + " application=" + app);
	if (app != null) {
	    app.setOutputStream(out);
        } else if (line == activeLine && audioDevice != null) {
	    audioDevice.setOutputStream(out);
	}
    }

    public void stopPlayback(PhoneLine line) {
	ResourceStore.toLog("stopPlayback line=" + line + " activeLine=" + activeLine);
	// Only the device's input is cleared, and only for the active line. Any stream held by an
	// application stays in place.
	if (line == activeLine && audioDevice != null) {
	    audioDevice.setInputStream(null);
	}
    }

    public void stopRecord(PhoneLine line) {
	ResourceStore.toLog("stopRecord line=" + line + " activeLine=" + activeLine);
        if (line == activeLine && audioDevice != null) {
	    // Only the device's output is cleared, and only for the active line.
	    audioDevice.setOutputStream(null);
	}
    }

    public synchronized void startScreening() {
	if (activeLine != null) {
	    PhoneApplication app = (PhoneApplication)applications.get(activeLine);
	    // Screening is switched on only when the active line is running an AnsweringMachine.
	    if (app instanceof AnsweringMachine) {
		((AnsweringMachine)app).setScreening(true);
	    }
	}
    }

    public synchronized void stopScreening() {
	Collection apps = applications.values();
	// Screening is switched off on every AnsweringMachine, whichever line it runs on.
	for (Object o : apps) {
	    if (o instanceof AnsweringMachine) {
		((AnsweringMachine)o).setScreening(false);
	    }
	}
    }

    public void startRecording(String name, String filename)
	throws IOException
    {
        PhoneLine line = getLine(name);
        // The recorder is not kept here; its constructor attaches it to the named line, which must
        // exist.
        new VoiceRecorder(line, filename);
    }

    public void stateChanged(LineInfo info) {
	// Only state 0 is acted on, by setting the named line back to state 1 through clearLine.
	if (info.getState() == 0) {
	    clearLine(info.getName());
	}
    }

    public void identityChanged(LineInfo info) {
    }

    @Override
    public void setRecording(LineInfo info, boolean on) {

    }

    /* VIDEO */

    public VideoDevice getVideoDevice() {
        // Most of the video methods below pass their arguments to this device without further
        // logic.
        return videoDevice;
    }

    public Vector getVideoChannels() {
        return videoDevice.findVideoDevices();
    }

    public String[] getCaptureDeviceNames() {
        return videoDevice.getCaptureDeviceNames();
    }

    public String setCaptureChannel(String name, boolean preview)
	throws Exception {
	return videoDevice.setCaptureChannel(name, preview);
    }

    public void setCaptureChannel(String name, String descriptor, String cfg)
	throws Exception {
	videoDevice.setCaptureChannel(name, descriptor, cfg);
    }

    public int getVideoMode() {
	return videoDevice.getVideoMode();
    }

    public Vector getVideoCapabilities() {
	return videoDevice.getVideoCapabilities();
    }

    public void setVideoCapabilities(Vector caps) {
	videoDevice.setVideoCapabilities(caps);
    }

    public void startReceiver(PhoneLine line, VideoCapability vc,
			      FrameBuffer buffer) {
	videoDevice.startReceiver(line, vc, buffer);
    }

    public void startTransmitter(PhoneLine line, VideoCapability vc,
				 FrameBuffer buffer) {
	videoDevice.startTransmitter(line, vc, buffer);
    }

    public void stopReceiver(PhoneLine line) {
	videoDevice.stopReceiver(line);
    }

    public void stopTransmitter(PhoneLine line) {
	videoDevice.stopTransmitter(line);
    }

    public double adjustRate(VideoResource line, double rate) {
	return videoDevice.adjustRate(line, rate);
    }

    public int adjustFormat(VideoResource line, int width, int height) {
	return videoDevice.adjustFormat(line, width, height);
    }

    public void keyFrameRequest() {
	videoDevice.keyFrameRequest();
    }

    public void decoderRefreshRequest() {
        videoDevice.decoderRefreshRequest();
    }

    public void setDisplayChannel(DisplayPane display) {
	videoDevice.setDisplayChannel(display);
    }

    public void setLocalPicture(boolean on) {
	videoDevice.setLocalPicture(on);
    }

    public void setShowDesktop(boolean on) {
	videoDevice.setShowDesktop(on);
    }

    public boolean isShowing() {
	return videoDevice.isShowing();
    }

    public boolean isCapturing() {
	return videoDevice.isCapturing();
    }

    public void setCapturing(boolean on) {
	videoDevice.setCapturing(on);
    }

    public void setVideoMode(int capture) {
	videoDevice.setVideoMode(capture);
    }

    public List getCameraFormats(String cn) {
	return videoDevice.getAvailableFormats(cn);
    }

    public String getCaptureFormat() {
	return videoDevice.getCaptureFormat();
    }

    public void setMessagesDir(File dir) {
        // AnsweringMachine saves messages in this folder. If it was never set, the file is built
        // with a null parent and so resolves against the working directory.
        userDir = dir;
    }

    public Resource[] getResources() {

        ResourceStore.toLog(getChannelsCount() + " PhoneDevice");

        // One line per channel, named line1, line2 and so on. Example: startBoard with two channel
        // types gives line1 and line2. They are made on the first call; later calls return them.
        for(int i = lines.size(); i < getChannelsCount(); i++)
            lines.addElement(new PhoneLine(this, CHANNEL_NAME + (i+1))) ;

        // This local array shadows the channels field. It is a snapshot of the lines at this
        // moment.
        Resource[] channels = new Resource[lines.size()];
        lines.copyInto(channels);

        return channels;
    }

    public void setPlaybackLevel(float db) {
        audioDevice.setPlaybackLevel(db);
    }

    public void setRecordLevel(float db) {
        audioDevice.setRecordLevel(db);
    }

    public float getPlaybackLevel() {
        return audioDevice.getPlaybackLevel();
    }

    public float getRecordLevel() {
         return audioDevice.getRecordLevel();
    }

    public boolean getMute() {
        return audioDevice.getMute();
    }

    public void setMute(boolean on) {
	audioDevice.setMute(on);
    }

    public float getRingLevel() {
        return audioDevice.getRingLevel();
    }

    public void setRingLevel(float db) {
        audioDevice.setRingLevel(db);
    }

    public void setAudioCaptureTest(boolean on) {
	audioDevice.setCaptureTest(on);
    }

    public int getAudioCaptureLevel() {
	return audioDevice.getCaptureStreamLevel();
    }

    public int getAudioSpeechLevel() {
	return audioDevice.getPlaybackStreamLevel();
    }

    public void setLocalView(DisplayPane display) {
	videoDevice.setLocalView(display);
    }

    public String getDeviceName() {
        return "SmilePhone";
    }

    public int playTone(String tone){
	// Mode 0 plays the tone on the normal output, and playPagingTone passes 1 instead.
	return audioDevice.playTone(tone, 0);
    }

    public int playPagingTone(String tone){
	return audioDevice.playTone(tone, 1);
    }

    public int playBeep(int secs){
	// The beep, dial and ring files are played on the paging line for secs seconds.
	String name = soundsDir + "/" + beeptone;
	return audioDevice.playPagingLine(name, secs);
    }

    public int playDial(int secs){
	String name = soundsDir + "/" + dialtone;
	return audioDevice.playPagingLine(name, secs);
    }

    public int playRing(int secs){
	String name = soundsDir + "/" + ringtone;
	return audioDevice.playPagingLine(name, secs);
    }

    public int playRingback(int secs){
	String name = soundsDir + "/" + ringback;
	// Unlike the other tones, ringback is played through playFile, not on the paging line.
	return audioDevice.playFile(name, 0, secs);
    }

    public synchronized void stopPlayRing() {
	// The loop walks a copy of the keys. Each Ring only stops making sound and keeps waiting for
	// its timeout or a stop.
	Object[] keys = applications.keySet().toArray();
        for (int i = 0; i < keys.length; ++i) {
	    Object key = keys[i];
	    Object obj = applications.get(key);
	    if (obj instanceof Ring) {
		((Ring)obj).stopPlayRing();
	    }
        }
    }

    public void setPagingMode(boolean on) {
	/* Not supported */
    }

    public boolean hasSoundDevices() {
	// This is true when at least one audio source line is listed.
	return  getAudioSourceLines().hasMoreElements();
    }

    public int getFileDuration(File fin) {
        return 0;
    }

    /**
     * Plays the hold greeting to the caller through the application's output, then swaps the call
     * back if the application is still running. If the greeting fails, it waits 2 seconds before
     * swapping.
     */
    class Hold extends PhoneApplication {
        
        Hold(PhoneLine line) {
            super(line);
        }
	
	public void run() {
            try {
        	playFile(holdgreeting, output);
            }
            catch (Exception e) {
        	ResourceStore.toLog("HOLD:  " + e.toString());
        	try {sleep(2000);}catch(Exception x){};
            }
	    if (running)
        	line.swapCall();
	}
    }

    class Greeting extends PhoneApplication {
	Greeting(PhoneLine line) {
	    super(line);
	}

	public void run() {
	    // The greeting is copied in 160-byte chunks.
	    byte[] buffer = new byte[160];
	    FileInputStream fis = null;
	    try {
		fis = new FileInputStream(greeting);
		wavFormatHeader format = new wavFormatHeader();
                WaveParser parser = new WaveParser();
                // The parser fills format from the WAV header and returns the stream to read the
                // audio data from.
                InputStream in = parser.parseWavHeader(fis, format);
		WavAudioFormat fmt = format.getAudioFormat();
		// Non-PCM16 greetings are converted on the fly to the format in wav_formats.
		if (!fmt.equals(WavAudioFormat.PCM_LINEAR16)) {
		    AudioConverter converter = new AudioConverter();
		    in = converter.getInputStream(in, fmt, wav_formats);
		}
		// The device's streams are detached so the greeting goes out only through the writes
		// below; they are reattached after the loop.
		audioDevice.setInputStream(null);
                audioDevice.setOutputStream(null);
		audioDevice.startSourceLine();
		int n;
		while (running && (n = in.read(buffer)) != -1) {
		    // A short last read is copied so that both writes get exactly n bytes; for example, a
		    // 100-byte read gives a 100-byte array. A full read passes the shared buffer, which
		    // the next read overwrites.
		    byte[] chunk = n == buffer.length ? buffer : Arrays.copyOf(buffer, n);
		    // Each chunk goes to the caller through the line output and to the local speaker
		    // through the source line.
		    output.write(chunk);
		    audioDevice.writeToLine(chunk);
		}
		in.close();
		audioDevice.stopSourceLine();
            } catch (Exception e) {
                ResourceStore.toLog("GREETING: " + e.toString());
                // The file stream is closed here only on failure. On success, closing the parsed
                // stream ends the read.
                try { if (fis != null) fis.close(); } catch (IOException x) {}
            }
	    // The application's own streams are reattached whether or not the greeting played.
	    audioDevice.setInputStream(input);
            audioDevice.setOutputStream(output);
	}
    }

    class Ring extends PhoneApplication {
	/**
	 * result starts at 32, so that value is returned when ringing simply times out. playring set
	 * to false keeps the Ring waiting without sound.
	 */
	private int result;
	private boolean playring;

	Ring(PhoneLine line) {
	    super(line);
	    result = 32;
	    playring = true;
	}

	/**
	 * This blocks for up to ringcount seconds and returns result. stopRinging from another thread
	 * clears running and sets result, which ends whichever loop is running.
	 */
	public int callRinging(int ringcount) {
	    running = true;
	    ResourceStore.toLog("callRinging line=" + line + " activeLine=" + activeLine + " playring=" + playring + " timeout=" + ringcount);
	    // A ring on a line that is not active gets a call-waiting tone instead of the ringtone.
	    if (line != activeLine) {
		// Call waiting tone every 9 seconds while another line is active
		int tcnt = 7;
		long end = System.currentTimeMillis() + (ringcount * 1000);
		while (running && System.currentTimeMillis() < end) {
		    if (!playring || tcnt != 9) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                        tcnt += 1;
		    } else {
			int rr = PhoneDevice.this.playTone("Call Waiting");
			// Tone results 512, 256 and 32 keep the call waiting. Any other value becomes the ring
			// result and ends the loop.
			if (rr == 512
			    || rr == 256
			    || rr == 32)
			{
			    tcnt = 0;
			} else {
			    result = rr;
			    break;
			}
		    }
		}
	    } else if ((ringMode & RING_SND) != 0) {
		long end = System.currentTimeMillis() + (ringcount * 1000);
		mainloop: while (running) {
		    if (playring) {
			// The ring file plays for the seconds left. 512 plays it again, 256 ends the loop with
			// result unchanged, and any other value is stored and ends the loop.
			int rr = PhoneDevice.this.playRing(ringcount);
			switch (rr) {
			case 512:
			    break;
			case 256:
			    break mainloop;
			default:
			    result = rr;
			    break mainloop;
			}
		    } else {
			try {
			    Thread.sleep(200);
			} catch (InterruptedException e) {}
		    }
		    // The seconds left are recomputed from the deadline. For example, a 30-second ring
		    // after 12 seconds of play leaves 18, and the loop ends once fewer than 1 remain.
		    ringcount = (int)((end - System.currentTimeMillis())/1000);
		    if (ringcount < 1)
			break;
		}
		// After a result of -1 or 16384, the Ring keeps waiting silently for ringcount more
		// seconds while still running, instead of returning at once.
		if (result == -1
		    || result == 16384)
		{
		    long exp = System.currentTimeMillis() + (ringcount * 1000);
		    do {
			try {
			    Thread.sleep(200);
			} catch (InterruptedException e) {}
		    } while (running && System.currentTimeMillis() < exp);
		}
	    } else if ((ringMode & RING_SPK) != 0) {
		// The bell byte 7 is written to standard output once a second until the deadline. The
		// running check at the top ends the loop early after a stop.
		long end = System.currentTimeMillis() + (ringcount * 1000);
		do {
		    if (!running)
			break;
		    System.out.write(7);
		    System.out.flush();
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {}
		} while (System.currentTimeMillis() <= end);
	    } else {
		// With no ring mode bit set, the loop only waits, checking every 200 ms until stopped or
		// timed out.
		long end = System.currentTimeMillis() + (ringcount * 1000);
		do {
		    try {
			Thread.sleep(200);
		    } catch (InterruptedException e) {}
		} while (running && System.currentTimeMillis() < end);
	    }
	    return result;
	}
	
	public void stopPlayRing() {
	    playring = false;
	}

	public void stopRinging(int r) {
	    // result is set before running is cleared, so the loop returns this code once it sees the
	    // stop.
	    result = r;
	    running = false;
	    // For the active line, the device operation is stopped so that a blocking playRing can
	    // return.
	    if (line == activeLine) {
		audioDevice.stopOperation();
	    }
	}
    }

    class AnsweringMachine extends PhoneApplication {
	/**
	 * screening tracks whether caller audio is also written to the local source line. maxtime
	 * limits recording and is compared with millisecond clock values.
	 */
	boolean screening;
	int maxtime;

	AnsweringMachine(PhoneLine line, boolean screen, int maxtime) {
	    super(line);
	    this.screening = screen;
	    this.maxtime = maxtime;
	}

	public void setScreening(boolean screen) {
	    // Turning screening off waits 20 ms before stopping the source line. Turning it on sets
	    // screening to whether the source line actually started.
	    if (!screen && screening) {
		screening = false;
		try {
		    Thread.sleep(20);
		} catch (InterruptedException e) {}
		audioDevice.stopSourceLine();
	    } else if (screen && !screening) {
		screening = audioDevice.startSourceLine();
	    }
	}

	public void run() {
	    // For the active line, the device's streams are detached so the prompt and the recording
	    // use only the application's streams.
	    if (line == activeLine) {
		audioDevice.setInputStream(null);
		audioDevice.setOutputStream(null);
	    }
	    try {
		playFile(ansmprompt, output);
	    } catch (Exception e) {
		ResourceStore.toLog("ANSM:  " + e.toString());
	    }
	    // If the machine was stopped during the prompt, nothing is recorded.
	    if (!running) return;
	    if (screening) {
		// stopScreening runs first, and screening is then set from whether the source line started
		// again.
		stopScreening();
		screening = audioDevice.startSourceLine();
	    }
	    try {
		// A PCM16 header goes at the front of the buffer. updateHeader is applied to the whole
		// byte array once the audio has been appended.
		wavFormatHeader format = new wavFormatHeader(wav_formats[0]);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(format.toByteArray());
		byte[] buffer = new byte[160];
		// maxtime is added to a millisecond clock, so 60000 gives one minute of recording.
		long end = System.currentTimeMillis() + maxtime;
		while (running && end > System.currentTimeMillis()) {
		    // Reads of up to 160 bytes are made. A read of 0 waits 10 ms and tries again, and -1
		    // ends recording early.
		    int count = input.read(buffer);
		    if (count == -1) break;
		    if (count == 0) {
			Thread.sleep(10);
			continue;
		    }
		    if (screening) {
			// While screening, each chunk is also played locally, with a short read copied to its
			// exact length.
			audioDevice.writeToLine(count == buffer.length ? buffer : Arrays.copyOf(buffer, count));
		    }
		    os.write(buffer, 0, count);
		}
		os.close();
		buffer = os.toByteArray();
		wavFormatHeader.updateHeader(buffer);
		// File.getName keeps only the last path part of the origin number; for example, "a/b"
		// becomes "b". The file is then named from the current milliseconds, an underscore and
		// that part, such as <millis>_100.wav.
		String origin = new File(String.valueOf(line.getOriginNumber())).getName();
		String fileName = System.currentTimeMillis()
		    + "_" + origin + ".wav";
		File file = new File(userDir, fileName);
		FileOutputStream fos = new FileOutputStream(file);
		try {
		    fos.write(buffer);
		} finally {
		    fos.close();
		}
		// The saved message is marked read-only once written.
		file.setReadOnly();
            } catch (Exception e) {
		e.printStackTrace();
                e.toString();
            }
	    if (screening) {
		audioDevice.stopSourceLine();
	    }
	    // The active line gets the application's streams back on the device.
	    if (line == activeLine) {
		audioDevice.setInputStream(input);
		audioDevice.setOutputStream(output);
	    }
	    // If the machine ran to the end without being stopped, the line is set to state 7.
	    if (running) {
		PhoneLine line = getLine();
		line.setState(7);
	    }
	}
    }


    /**
     * Collects the line's audio in memory and writes it to a WAV file when recording stops. The
     * constructor attaches a PipeRecorder to the line, with this object as the callback and buffer
     * as the sink.
     */
    class VoiceRecorder implements Recorder {
        PhoneLine line;
        String filename;
        ByteArrayOutputStream buffer;

        VoiceRecorder(PhoneLine line, String filename) throws IOException {
            this.line = line;
            this.filename = filename;
            // The buffer starts at 128000 bytes and grows as needed.
            buffer = new ByteArrayOutputStream(128000);
	    PipeRecorder recorder = new PipeRecorder();
            recorder.setRecorder(this, buffer, "");
            line.setRecorder(recorder);
        }

        public void startRecording(CTIPort port,
                                   String callingNumber,
                                   Hashtable parms) {
        }

        public void stopRecording(String fname) {
	    // The file name given at construction is used, and the fname argument is ignored.
	    byte[] b = buffer.toByteArray();

            wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
	    // The header's data length is the exact number of recorded bytes, and the header is
	    // written ahead of them.
	    header.setDataLength(b.length);
	    byte[] h = header.toByteArray();

          try {
	    FileOutputStream os = new FileOutputStream(filename);
	    try {
		os.write(h);
		os.write(b);
	    } finally {
		os.close();
	    }
	  }catch(Exception e){
	     ResourceStore.toLog(e.toString());
	  }
            // The recorder is detached from the line even if writing the file failed.
            line.setRecorder(null);
        }
    }
}
