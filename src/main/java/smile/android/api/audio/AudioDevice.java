/*
 * Acts as an AudioSystem that creates at most one PlaybackDevice and one CaptureDevice at a time,
 * on demand, and passes routing, volume, capture and playback calls on to them. Each forwarded
 * call checks for null, so calls made before a device exists do nothing. startCapture needs an
 * active line unless video show mode is on; if no capture device results, it keeps the output
 * stream so a later createCaptureDevice can start capture with it. The stop methods either pause a
 * device or close and drop it, depending on the working or active lines. It also builds separate
 * playback and record SignalProcessors, sized from the static sample rates and frameTime.
 */
package smile.android.api.audio;

import com.smile.telephony.audio.SignalProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.phone.DeviceListener;
import smile.cti.phone.audio.AudioSystem;

/**
 * This class represents the Audio driver.
 */
public class AudioDevice implements AudioSystem 
{
    // PLAYER
	public static int[] samplePlayerRates = { 8000, 44100 };
	/**
	 * Device-side playback rate, 8000 by default; initPlaybackSignalProcessor resamples between
	 * this rate and 8000.
	 */
	public static int currentPlayerSampleRate =  samplePlayerRates[0];
	
	// RECORDER	
	public static int[] sampleRecorderRates = { 8000 };
	/**
	 * Device-side record rate, read by initRecordSignalProcessor and by MessageRecorder to size
	 * their buffers.
	 */
	public static int currentRecorderSampleRate =  sampleRecorderRates[0];

	/**
	 * Holds the names Recorder_0 to Recorder_2, which are only handed out through getCaptureLines.
	 */
	private final Vector<String> capltureLines = new Vector<String>();
	private final Vector<String> playbackLines = new Vector<String>();
	/**
	 * Created by openPlaybackDevice and set back to null by closeLine or stopPlayback, so the next
	 * open builds a new one.
	 */
	private PlaybackDevice playbackDevice;
	private CaptureDevice captureDevice;
	/**
	 * Keeps the stream passed to startCapture when no capture device existed yet;
	 * createCaptureDevice starts capture with it, and stopCapture closes it.
	 */
	private OutputStream outputStream;
	
	/**
	 * Frame length that sizes the signal processor arrays: frameTime * 16 gives 160 for the
	 * default of 10.
	 */
	public int frameTime = 10;
	
	/** 
	 * Constructor method.  
	 */
	public AudioDevice() {

		ClientSingleton.toLog(getClass().getSimpleName(), " start Thread: " + Thread.currentThread().getName());

		for (int i = 0; i < 3; i++) {
			capltureLines.addElement("Recorder_" + i);
		}
		
		for (int i = 0; i < 3; i++) {
			playbackLines.addElement("Player_" + i);
		}
        // Registers this instance with MediaSessionBaseHelper as soon as it is built.
        MediaSessionBaseHelper.setAudioDevice(this);
	}
	
	public CaptureDevice getCaptureDevice() {
		return captureDevice;
	}
	

	/**
	 * With no playback device the routing is reported as NORMAL.
	 */
	public PlaybackDevice.AUDIO_ROUTING getCurrentAudioRouting() {
		if (playbackDevice != null)
			return playbackDevice.getCurrentAudioRouting();
		else
			return PlaybackDevice.AUDIO_ROUTING.NORMAL;
	}
	
	public void setCurrentAudioRouting(PlaybackDevice.AUDIO_ROUTING currentAudioRouting) {
		if (playbackDevice != null)
			playbackDevice.setCurrentAudioRouting(currentAudioRouting);
	}
	
	public void setValue(float value) {
		if (playbackDevice != null)
			playbackDevice.setValue(value);
	}
	
	/**
	 * Initialize PlaybackDevice.
	 */
	public void openPlaybackDevice() {
		try {
			ClientSingleton.toLog("AudioDevice", "openPlaybackDevice");
				// Reuses an existing device, so repeated calls are harmless; if construction
				// throws, the error is logged and the field stays null.
				if (playbackDevice == null)
					playbackDevice = new PlaybackDevice(this);
		} catch (Exception e) {
			ClientApplication.errorToLog(e);

		}
	}

	public void openCaptureDevice() {
		// Without an active line no capture device is created.
		if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
			return;
		}
		ClientSingleton.toLog("AudioDevice", "openCaptureDevice ClientSingleton.getClassSingleton().isTelephonyConnectionIsEmpty()"
				+ ClientSingleton.getClassSingleton().canCreateCapture());
		// Both branches call createCaptureDevice, so canCreateCapture only changes what is logged.
		if (!ClientSingleton.getClassSingleton().canCreateCapture()) {
				createCaptureDevice();
		} else {
				createCaptureDevice();
		}
	}

	public void createCaptureDevice() {
		try {
			if (captureDevice == null) {
				captureDevice = new CaptureDevice(this);
				// Starts capture right away if startCapture saved a stream before the device
				// existed.
				if (outputStream != null)
					captureDevice.startCapture(outputStream);
			}
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	public boolean isCaptureDeviceIdOpened() {
		if (captureDevice != null)
			return true;
		else
			return false;
	}

	/**
	 * Closes capture before playback and logs each failure separately, so a failure on one side
	 * still lets the other close; both references are cleared either way.
	 */
	public void closeLine() {
		ClientSingleton.toLog("LineListener", "closeLine playbackDevice="  + playbackDevice + "captureDevice=" + captureDevice);

		if (captureDevice != null) {
			try {
				captureDevice.closeCaptureLine();
			} catch (Exception e) {
				ClientSingleton.toLog(getClass().getSimpleName(), "Error in closeCaptureLine : " + ClientApplication.errorToString(e));
			}
			captureDevice = null;
		}

		if (playbackDevice != null) {
			try {
				playbackDevice.closePlaybackLine();
			} catch (Exception e) {
				ClientSingleton.toLog(getClass().getSimpleName(), "Error in closePlaybackLine : " + ClientApplication.errorToString(e));
			}
			playbackDevice = null;
		}
	}
    
	/**
	 * @return Enumeration<String>
	 */
    public Enumeration<String> getCaptureLines() {
    	return capltureLines.elements();
    }
    
    /**
	 * @return Enumeration<String>
	 */
    public Enumeration<String> getPlaybackLines() {
    	return playbackLines.elements();
    }    

    /**
	 * @param mute,boolean
	 */
    public void setMute(final boolean mute) {
		
	}
	
	/**
	 * Only logs; the capture device is left open.
	 */
	public void closeCaptureLine() {
		ClientSingleton.toLog("AudioDevice", "closeCaptureLine");
	}
	
	/**
	 * Closes both devices, not only playback, through closeLine.
	 */
	public void closePlaybackLine() {
		ClientSingleton.toLog("LineListener", "closePlaybackLine");
		try {
			closeLine();
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}
	
    /**
	 * Start capture.
	 */
	public void startCapture(OutputStream output) {
		try {
			ClientSingleton.toLog("AudioDevice", "startCapture lineInfo=" + ClientSingleton.getClassSingleton().getActiveLine());
			// In video show mode the active line check is skipped, so capture can start with no
			// call line.
			if (!ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
				if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
					return;
				}
			}
			ClientSingleton.toLog("AudioDevice", "startCapture captureDevice=" + captureDevice + " outputStream=" + output);
			openCaptureDevice();
			// If openCaptureDevice created nothing, the stream is saved for createCaptureDevice to
			// use later.
			if (captureDevice != null)
				captureDevice.startCapture(output);
			else
				outputStream = output;
			
			// The playback device is also created and told that capture started.
			openPlaybackDevice();
			if (playbackDevice != null)
				playbackDevice.startCapture();
				
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}		
	}

	/**
	 * Start playback.
	 */
    public void startPlayback(final InputStream inputStream) {
		try {
			ClientSingleton.toLog("AudioDevice", "startPlayback playbackDevice=" + playbackDevice);
			openPlaybackDevice();
			if (playbackDevice != null)
				playbackDevice.startPlayback(inputStream);
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	/**
	 * Stop capture.
	 */
	public void stopCapture() {

		ClientSingleton.toLog("AudioDevice", "stopCapture ClientSingleton.getClassSingleton().getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines());
		if (captureDevice != null) {
			try {
				// With more than one working line capture is only stopped and the device kept for
				// the other lines; otherwise it is closed and dropped. On any exception it still
				// attempts a close and clears the reference.
				if (ClientSingleton.getClassSingleton().getWorkingLines() > 1)
					captureDevice.stopCapture();
				else {
					captureDevice.closeCaptureLine();
					captureDevice = null;
				}
			} catch (Exception e) {
				try {
					captureDevice.closeCaptureLine();
				} catch (Exception e2) {
				}
				captureDevice = null;
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		
		// The playback side is told capture stopped, even when the capture device was absent.
		if (playbackDevice != null)
			playbackDevice.stopCapture();
		ClientSingleton.toLog("AudioDevice", "stopCapture captureDevice = " + captureDevice);
	}

	/**
	 * Stop playback.
	 */
	public void stopPlayback() {
		ClientSingleton.toLog("AudioDevice", "stopPlayback  playbackDevice=" + playbackDevice + " lines=" + ClientSingleton.getClassSingleton().getActiveLine());
		// Without an active line the PlaybackDevice is closed
		if (playbackDevice != null) {
			if (ClientSingleton.getClassSingleton().getActiveLine() != null) {
				playbackDevice.stopPlayback();
			} else {
				try {
					// The reference is cleared only if the close succeeds; if the close throws,
					// the device is kept.
					playbackDevice.closePlaybackLine();
					playbackDevice = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Set LiveTV show mode
     */
	public void setLiveTVShowMode() {
		ClientSingleton.toLog("AudioDevice", "setLiveTVShowMode");
		// Rebuilds the record and playback processors only for the devices that currently exist.
		if (captureDevice != null) {
			try {
				initRecordSignalProcessor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playbackDevice != null) {
			initPlaybackSignalProcessor();
		}
	}
	
	/**
	 * The AudioSystem members from here to openPlaybackLine have empty bodies or return fixed
	 * values: 0 for levels and false for mute.
	 */
	public void setState(final boolean state) {}

    /**
     * @param state,int
     */
	public void setAEC(final int state) {}

    /**
	 * @param state,boolean
	 */
	public void setVAD(final boolean state) {}

    /**
	 * @param state,boolean
	 */
	public void setCaptureAGC(final boolean state) {}

	/**
	 * @return float
	 */
	public float getCaptureLevel() {
		return 0;
	}

	/**
	 * @param level,float 
	 */
	public void setCaptureLevel(final float level) {}

    /**
	 * @param state,boolean
	 */
	public void setPlaybackAGC(final boolean state) {}

	/**
	 * @return float
	 */
	public float getPlaybackLevel() {
		return 0;
	}

	/**
	 * @param level,float
	 */
	public void setPlaybackLevel(final float level) {}

	/**
	 * @return int
	 */
	public int getCaptureStreamLevel() {
		return 0;
	}

	/**
	 * @return int
	 */
	public int getPlaybackStreamLevel() {
		return 0;
	}

	@Override
	public boolean getMute() {
		return false;
	}

	public void setDeviceListener(DeviceListener l) {
	}

	public void openCaptureLine(String audioProperties) {
	}

	public void openPlaybackLine(String audioProperties) {
	}

	public int getFrameTime() {
		return frameTime;
	}

    /**
     * AGC settings: level 3 with gain 9 is used on the speakerphone, level 4 with gain 15 on the
     * earpiece, and level 3 for recording.
     */
    private final int AGC_PLAYBACK_LEVEL1 = 4;
    private final int AGC_PLAYBACK_LEVEL2 = 2;
    private final int AGC_PLAYBACK_LEVEL3 = 3;

    private final int AGC_COMPRESSION_GAIN1 = 15;
    private final int AGC_COMPRESSION_GAIN2 = 30;
    private final int AGC_COMPRESSION_GAIN3 = 9;
    
    
    /**
     * Both processors are replaced by their init methods; the old instance's
     * removeGlobalReferences is called first.
     */
    private SignalProcessor spRecord;
    
    private SignalProcessor spPlayback;
    
    /**
     * Created on first use if no init method has run yet.
     */
    public SignalProcessor getSpPlayback() {
		if (spPlayback == null) {
			initPlaybackSignalProcessor();
		}
		return spPlayback;
	}

	/**
	 * If initialisation throws, the trace is printed and null may be returned.
	 */
	public SignalProcessor getSpRecord() {
    	if (spRecord == null) {
    		try {
				initRecordSignalProcessor();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
		return spRecord;
	}

	public void initPlaybackSignalProcessor() {
		if (spPlayback != null) {
			spPlayback.removeGlobalReferences();
			spPlayback = null;
		}
                
		// Works in 80-sample frames at 8000 Hz against the device rate.
		spPlayback = SignalProcessor.getInstance(80, 8000, currentPlayerSampleRate);			// Create spPlayback Signal Processor
		spPlayback.setResampler(currentPlayerSampleRate, 8000);
		spPlayback.setVAD(1);
        // In either video mode, noise suppression and echo cancellation are both set to -1.
        if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
            spPlayback.setNoiseSuppression(-1);
            spPlayback.setEchoCancellation(-1);
        }

        // Applies the AGC level and gain that match the current speakerphone state, then resets
        // the processor.
        switchSpeaker();                
		// With 44100 the ratio is 5.5125, which the cast truncates to 5, so the arrays become 160
		// and 800; with 8000 both are 160.
		double resampleRatio  = (double)currentPlayerSampleRate / 8000;
		spPlayback.initArrays(frameTime * 16, frameTime * 16 * (int)resampleRatio);
		ClientSingleton.toLog("AudioDevice", "initPlaybackSignalProcessor done");
	}
	
	public void initRecordSignalProcessor() throws Exception {
		if (spRecord != null) {
			spRecord.removeGlobalReferences();
			spRecord = null;
		}
		spRecord = SignalProcessor.getInstance(80, 8000, currentRecorderSampleRate);		// Create spRecord Signal Processor
		spRecord.setResampler(currentRecorderSampleRate, 8000);
		spRecord.setVAD(1);

        if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
            spRecord.setNoiseSuppression(-1);
            spRecord.setEchoCancellation(-1);
        } else {
        	// On ChromeOS a filter is added and echo cancellation is fixed at 180; elsewhere the
        	// configured echoRecordCancelation value is used.
        	if (ClientSingleton.getClassSingleton().isChromeOS()) {
        		ClientSingleton.toLog("AudioDevice", "initRecordSignalProcessor setFilter()");
        		spRecord.setFilter();
        		spRecord.setEchoCancellation(180);
        	} else {
        		spRecord.setEchoCancellation(ClientSingleton.echoRecordCancelation);
        	}
        }
                
		spRecord.setAGCLevel(AGC_PLAYBACK_LEVEL3);
		// Integer arithmetic: 15 * 4 / 3 = 20.
		spRecord.setAGCCompressionGain(AGC_COMPRESSION_GAIN1 * 4/3);
		spRecord.setAGC(AGC_PLAYBACK_LEVEL3);
		// Runs after the video branch, so noise suppression ends up as 2 even in video mode.
		spRecord.setNoiseSuppression(2);

		// At 8000 Hz samples is 8, so frameSizeR = 10 * 16 * 8 / 8 = 160.
		int samples = (int)(currentRecorderSampleRate / 1000.0F);
		int frameSizeR = frameTime * 16 * samples / 8;

		spRecord.initRenderer(frameTime * 16);
		spRecord.initArrays(frameTime * 16, frameSizeR);
		ClientSingleton.toLog("AudioDevice", "initRecordSignalProcessor done");
	}

    /**
     * Switch speaker.
     */
    public void switchSpeaker() {
        if (spPlayback != null) {

            // Speakerphone on gives AGC level 3 and gain 9; off gives level 4 and gain 15.
            spPlayback.setAGCLevel(ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? AGC_PLAYBACK_LEVEL3 : AGC_PLAYBACK_LEVEL1);
            spPlayback.setAGCCompressionGain(ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? AGC_COMPRESSION_GAIN3 : AGC_COMPRESSION_GAIN1);
            spPlayback.reset();
        }

    }

    /**
     * Set stream volume control
     */
	public void setStreamVolumeControl() {
		if (playbackDevice != null)
			playbackDevice.setStreamVolumeControl();
	}

	/**
	 * Restarts capture through the capture device's no-argument startCapture.
	 */
	public void resetCapture() {
		if (captureDevice != null)
			captureDevice.startCapture();
	}

	public void closeAudioRecorder() {
		if (captureDevice != null)
			captureDevice.closeAudioRecorder();
	}
}
