/*
 * Records 16-bit mono PCM from an AudioRecord into a WAV file named after the constructor
 * argument, in the audio store directory. start() launches a maximum-priority thread that writes a
 * 44-byte header with zero sizes, then reads 10 ms chunks, resamples each to 8000 Hz, appends it
 * and keeps its peak sample. stop() clears the volatile recording flag, spins until the thread
 * sets stopped, closes the shared audio recorder and returns the file path. The thread writes the
 * real sizes into the header after its loop ends.
 */
package smile.android.api.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;

/**
 * class MessageRecorder
 * This class records an audio message into a WAV file.
 */
public class MessageRecorder 
{
    private volatile boolean recording = false;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    short bSamples = 16;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO; 
    private final int sampleRate = 8000; 
    short nChannels = 1;
    
    /**
     * frameTime is the length in milliseconds of each read from the recorder.
     */
    private final static int TIMER_INTERVAL = 120, frameTime = 10;
    /**
     * Largest positive sample of the most recent chunk, read by getAmplitude from other threads.
     */
    private int cAmplitude = 0;
    private final String fileName;
    private File file;
    private RandomAccessFile rFile;
    /**
     * Number of PCM bytes written after the header; used to fill in the size fields at the end.
     */
    private int payloadSize;
    /**
     * stopped starts true, so stop() returns at once if no recording thread was started.
     */
    private volatile boolean stopped = true, pause = false;   
    private AudioRecord audioRecorder;
    private Resampler resamplerRecord;

	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};
	
    /**
     * Constructor method.
     */
    public MessageRecorder(String messageFileName) {
    	
    	try {
			// If this fails the recorder is null, and run tries again to create it.
			audioRecorder = CaptureDevice.initAudioRecorder();
		} catch (Exception e) {
			e.printStackTrace();
		}

    	fileName = messageFileName;
    	
		ClientSingleton.toLog("MessageRecorder", "fileName=" + fileName);
    }
    
    /**
     * Set Pause.
     */
    public void setPause(boolean b) {
     	// While paused, the loop sleeps in 10 ms steps without reading, so nothing is written.
     	pause = b;
    }

    /**
     * Start MessageRecorder when we make new recording.
     */
    public void start() {
		// stopped is cleared before the thread starts, so a stop() called right away still waits
		// for the thread.
		recording = true;
		pause = false;
		stopped = false;
		Thread thread = new Thread(null, doBackgroundRecorder, "doBackgroundRecorder");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
    }
    
    public int getAmplitude() {
    	return cAmplitude;
    }

    /**
     * Stop this MessageRecorder when it made recording.
     */
    public String stop() {
    	recording = false;
    	
    	// Polls every 10 ms; an interrupt is logged and the wait goes on until run sets stopped.
    	while (!stopped) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				ClientApplication.errorToLog(e);
			}
    	}

    	ClientSingleton.getClassSingleton().closeAudioRecorder();

    	// The file stays null if the thread failed before creating it, and then an empty path is
    	// returned.
    	if (file == null) {
    		return "";
    	}

    	ClientSingleton.toLog("MessageRecorder", "file.getAbsolutePath()=" + file.getAbsolutePath());
    	
    	return file.getAbsolutePath();
    }

    private final Runnable doBackgroundRecorder = new Runnable() {
    	@SuppressWarnings("unused")
        public synchronized void run() {
    		try {
    	   		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    	   		ClientSingleton.toLog("MessageRecorder", "doBackgroundRecorder audioRecorder=" + audioRecorder);

        		// At 8000 Hz frameSizeP is 8, so dataSize = 16 * 10 * 8 / 8 = 160 bytes, which is
        		// 80 samples or 10 ms.
        		int frameSizeP = (int)(AudioDevice.currentRecorderSampleRate / 1000.0F);
        		int dataSize = bSamples * frameTime * frameSizeP / 8;
        		byte[] data = new byte[dataSize];
        		int datar = bSamples * frameTime;
        		byte[] datas = new byte[datar];
        		
        		// With both rates at 8000 the ratio is 1.0, so samples keep their rate.
        		double resampleRatio1  = (double)sampleRate / AudioDevice.currentRecorderSampleRate;
        		resamplerRecord = new Resampler(true, resampleRatio1, resampleRatio1);
        		resamplerRecord.setRate(resampleRatio1);
            	payloadSize = 0;
            	
        		file = new File(FileLocation.getAudioStoreDirectory(), fileName + ".wav");
	    		rFile = new RandomAccessFile(file, "rw");
	    		// Truncates any existing file of the same name before the header is written.
	    		rFile.setLength(0);
    			// RandomAccessFile writes big-endian, so every numeric field goes through
    			// reverseBytes to get the little-endian order WAV uses.
    			rFile.writeBytes("RIFF");
    			rFile.writeInt(0);
    			rFile.writeBytes("WAVE");
    			rFile.writeBytes("fmt ");													
    			// fmt chunk of 16 bytes, format 1 (PCM).
    			rFile.writeInt(Integer.reverseBytes(16));									
    			rFile.writeShort(Short.reverseBytes((short) 1));							
    			rFile.writeShort(Short.reverseBytes(nChannels));							
    			rFile.writeInt(Integer.reverseBytes(sampleRate));							
    			// Byte rate 16 * 8000 * 1 / 8 = 16000; the next field is block align, 2 bytes.
    			rFile.writeInt(Integer.reverseBytes(bSamples * sampleRate * nChannels / 8));
    			rFile.writeShort(Short.reverseBytes((short)(nChannels * bSamples / 8)));	
    			rFile.writeShort(Short.reverseBytes(bSamples));								
    			rFile.writeBytes("data");													
    			// Placeholder data size, patched after recording.
    			rFile.writeInt(0);															
            	
    			// Creates and starts the recorder here if the constructor could not.
    			if (audioRecorder == null) {
    	    		try {
    					audioRecorder = CaptureDevice.initAudioRecorder();
    					if (audioRecorder != null) {
    						audioRecorder.startRecording();
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
            	} else {
            		ClientSingleton.toLog("MessageRecorder", "Recorder run file="  + file + 
            				" audioRecorder.getState()=" + audioRecorder.getState() +
            				" frameTime=" + frameTime + " samples=" + frameSizeP + " data=" + dataSize + " datar=" + datar);
            		audioRecorder.startRecording();
            	}
            	
            	
    			// Without a recorder the loop is skipped and only a header with zero sizes is
    			// written.
    			if (audioRecorder == null) {
    				recording = false;
    			}
            	// This is also set in start(), so stop() waits even before the thread gets here.
            	// It is set true again at the end of run().
            	stopped = false;
				while (recording) {
					try {
						if (pause) {
							try {
			                	Thread.sleep(10);
			                	continue;
			                } catch (Exception ex) {
			                }
						}
						// Reads at most dataSize bytes; a zero or negative count leads to a 10 ms
						// sleep before the next try.
						int numBytes = audioRecorder.read(data, 0, dataSize);
						if (numBytes <= 0) {
			                try {
			                	Thread.sleep(10);
			                } catch (Exception ex) {
			                }
						} else {
							byte[] buffer = resamplerRecord.process16(data, numBytes);
							rFile.write(buffer);
							payloadSize += buffer.length;
							// The peak is reset for each chunk and only tracks positive values,
							// because it starts at 0.
							cAmplitude = 0;
							for(int i = 0; i < buffer.length/2; i++) {
								short curSample = getShort(buffer[i*2], buffer[i*2+1]);
								if (curSample > cAmplitude) { // Check amplitude
									cAmplitude = curSample;
								}
							}
						}
					}
					catch (Exception e) {
						// After an error the loop goes on unless the recorder is gone.
						if (audioRecorder == null) {
		    				recording = false;
		    			}
						ClientApplication.errorToLog(e);
					}
				}
				if (audioRecorder != null)
					audioRecorder.stop();
				
				try {
					// RIFF size is 36 plus the data size; one second at 16000 bytes gives 16036.
					// Offset 40 holds the data chunk size.
					rFile.seek(4); // Write size to RIFF header
					rFile.writeInt(Integer.reverseBytes(36 + payloadSize));
					rFile.seek(40); // Write size to Subchunk2Size field
					rFile.writeInt(Integer.reverseBytes(payloadSize));
					rFile.close();
				} catch (IOException e) {
					ClientSingleton.toLog(this.toString(), "MessageRecorder I/O exception occured while closing output file");
				}
				
				ClientSingleton.toLog("MessageRecorder", "Thread stop");

			} catch (Exception e) {
				ClientApplication.errorToLog(e);
			}
    		// Set outside the try, so stop() stops waiting even after an exception in the thread.
    		stopped = true;
        }
    };
    
    
    // Little-endian 16-bit sample from two bytes
    private short getShort(byte data, byte data2) {
		// Masking the low byte stops sign extension; bytes 0x34 and 0x12 give 0x1234.
		return (short)((data2 << 8) | (data & 0xFF));
	}



}
