/*
 * Captures microphone audio on a dedicated thread through one static Android AudioRecord, turns it
 * into 16-bit samples at 8000 Hz, and writes them to the OutputStream passed to startCapture. The
 * constructor and restart start the thread, whose run method enters capture. capture opens the
 * recorder through initAudioRecorder, which probes sample rates and channel masks and attaches
 * echo cancelling, noise suppression and gain control. The loop is steered by the volatile
 * recording flag (leaves the loop), by isCaptured and by the output stream (pause it). Recorder
 * faults go to reInitRecorder, which closes at once and reopens a second later. writeSamples is a
 * separate path that converts 8000 Hz samples up to the player rate.
 */
package smile.android.api.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.smile.telephony.PipeOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.util.Utils;

/**
 * Implements Runnable so that the same object is the body of every capture thread, both the one
 * built in the constructor and the one built in restart.
 */
public class CaptureDevice implements Runnable {
    private static final String LOG_TAG = "CaptureDevice";
    private final AudioDevice audioDevice;
    private OutputStream outputStream;
    /**
     * These counters are kept as doubles and printed at the end of capture. recordUpdatedCount is
     * raised by the position listener, the read counters by each read, and totalSendedBuffers by
     * each write. initRecorderListeners clears all of them except totalSendedBuffers.
     */
    private double recordUpdatedCount;
    private double totalReadingBuffers;
    private double zeroLengthBuffers;
    private double totalSendedBuffers;
    /**
     * Static, so every instance and the static initAudioRecorder share one recorder.
     * closeAudioRecorder releases it and sets it back to null.
     */
    private static AudioRecord audioRecorder;
    /**
     * Volatile because closeCaptureLine and restart clear it from other threads while the capture
     * thread reads it. capture sets it back to true each time it starts.
     */
    private volatile boolean recording = true;
    /**
     * Gates reading in the loop. startCapture(OutputStream) and initRecorderListeners set it, and
     * stopCapture, closeCaptureLine and closeAudioRecorder clear it.
     */
    private boolean isCaptured = false;
    private Thread thread;
    /**
     * Static and starts at 16-bit. After long runs of empty non-blocking reads the loop switches
     * it to 8-bit, and it is reset to 16-bit when capture ends. getBits, and through it
     * getBufferSize, depend on it.
     */
    private static int currentEncodingType = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * resamplerRecord is created only when capture starts at 44100 Hz. resamplerPlay is created
     * lazily by writeSamples and never cleared.
     */
    private Resampler resamplerRecord = null;
    private Resampler resamplerPlay = null;
    /**
     * Registered only on API 29 and above, in initRecorderListeners. It is unregistered either by
     * closeAudioRecorder or when the loop exits.
     */
    AudioManager.AudioRecordingCallback audioRecordingCallback = null;
    boolean hasNoSuppresion = false;
    /**
     * These effects are bound to the recorder's audio session id, are static like the recorder,
     * and are released and nulled in closeAudioRecorder.
     */
    private static AcousticEchoCanceler echoCanceler;
    private static AutomaticGainControl automaticGainControl;
    private static NoiseSuppressor noiseSuppressor;

    /**
     * Starting the thread here opens the recorder straight away. Until an output stream is
     * supplied, the loop stops the recorder and sleeps each frame. If the client has no active
     * line at that point, it calls closeCaptureLine, which ends the thread.
     */
    public CaptureDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        this.thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing recording makes the loop break on its next check. The recorder is released right
     * away, possibly during a read; the loop's inner catch then ends the thread because the field
     * is null. The stream is flushed and dropped but not closed, and the method returns true in
     * every case.
     */
    public boolean closeCaptureLine() {
        ClientSingleton.toLog(LOG_TAG, "closeCaptureLine ");
        recording = false;
        isCaptured = false;
        closeAudioRecorder();
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }
        return true;
    }

    /**
     * Only pauses capture. Once isCaptured is false, the loop sleeps one frame per pass, while the
     * recorder and the recording flag are left alone, so startCapture(OutputStream) resumes it.
     */
    public void stopCapture() {
        ClientSingleton.toLog(LOG_TAG, "stopCapture ");
        isCaptured = false;
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }
    }

    /**
     * Ends the old thread by clearing recording and interrupting it, which wakes any sleep, and
     * then waits for it with join. An interrupted join is ignored and the new thread is started
     * anyway. On exit the old loop does not release the recorder, so the new capture usually
     * reuses it through initAudioRecorder.
     */
    public void restart() {
        if (thread != null && thread.isAlive()) {
            recording = false;
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
        thread = new Thread(this);
        thread.start();
    }


    /**
     * The effects are released before the recorder, and each field is nulled, so a repeated call
     * finds nothing left to release.
     */
    public void closeAudioRecorder() {
        isCaptured = false;
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }

        if (automaticGainControl != null) {
            automaticGainControl.release();
            automaticGainControl = null;
        }

        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }

        // Any exception from release or from removing the listeners is swallowed, so the static
        // field is set to null in every case.
        if (audioRecorder != null) {
            try {
                audioRecorder.release();
                toLog("CaptureDevice close audioRecorder = " + audioRecorder);
                toLog("CaptureDevice close audioRecorder.getState()== AudioRecord.STATE_UNINITIALIZED : " + (audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED));
                // registerAudioRecordingCallback and unregisterAudioRecordingCallback exist only
                // from API 29 onward.
                if (Build.VERSION.SDK_INT >= 29 && audioRecordingCallback != null) {
                    audioRecorder.unregisterAudioRecordingCallback(audioRecordingCallback);
                    audioRecordingCallback = null;
                }

                audioRecorder.setRecordPositionUpdateListener(null);
            } catch (Exception ex) {

            }
            audioRecorder = null;
        }
        toLog("CaptureDevice close audioRecorder 1=" + audioRecorder);
    }

    /**
     * Does not open the recorder. The stream is stored before isCaptured is raised, so the loop
     * never passes the pause check while the stream is still missing.
     */
    public void startCapture(OutputStream outputStream) {
        this.outputStream = outputStream;
        isCaptured = true;
    }

    /**
     * Despite the name, this only closes the recorder and schedules it to reopen through
     * reInitRecorder. The two log lines show the flags before and after that call.
     */
    public void startCapture() {
        ClientSingleton.toLog(LOG_TAG, "resetCapture 1 isCaptured " + isCaptured + " +recording=" + recording);
        reInitRecorder();
        ClientSingleton.toLog(LOG_TAG, "resetCapture 2 isCaptured " + isCaptured + " +recording=" + recording);


    }

    /**
     * Runs on the capture thread until recording is cleared or an exception escapes the control
     * checks. Each pass reads one frame, converts it to 16-bit 8000 Hz, runs myProcess on it, may
     * hold it back as silence, and writes it.
     */
    private void capture() {
        try {
            // The returned value is ignored; the static field that initAudioRecorder assigns is
            // checked just below.
            initAudioRecorder();
            recording = true;
            hasNoSuppresion = false;
            long st = System.currentTimeMillis();
            // Raises this thread to Android's urgent-audio priority so that reads are scheduled
            // promptly.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // One frame in bytes. For example, 8000 Hz at 16 bits with a 20 ms frame gives 8 * 16
            // * 20 / 8 = 320 bytes.
            int data = getBufferSize();
            byte[] buffer = new byte[data];
            boolean isVad = false;

            // The VAD setting is read once per capture run. When it is true, silent frames to a
            // PipeOutputStream may be held back.
            if (ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD") != null) {
                isVad = (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD");
            }


            ClientSingleton.toLog(LOG_TAG, "Recorder init capture=" + audioRecorder);
            if (audioRecorder == null) {
                return;
            }

            ClientSingleton.toLog(LOG_TAG, "Recorder run audioRecorder.getState()=" + audioRecorder.getState() + " frameTime=" + audioDevice.getFrameTime() + " data=" + data + " isVad=" + isVad + "\noutputStream=" + outputStream + "\nrecording=" + recording
                    + " isCaptured=" + isCaptured + " permission=" + ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.RECORD_AUDIO));

            // If starting fails, the recorder is stopped and reInitRecorder is scheduled. The loop
            // then waits out the reopen in its null-recorder and state checks.
            try {
                initRecorderListeners();
                audioRecorder.startRecording();
            } catch (Exception ex) {
                try {
                    audioRecorder.stop();
                } catch (Exception exx) {
                }

                ClientSingleton.toLog(LOG_TAG, "reInit recorder :  " + ex);
                reInitRecorder();
            }

            byte[] myData = null;
            int numBytesRead;
            // vadFlagCalled starts true, so a random send delay is drawn only on a change from
            // speech to silence. Silence at the very start gets a delay of 0. frames counts silent
            // frames since the last one sent.
            boolean vadFlagCalled = true;
            int sendDelay = 0;
            int frames = 0;
            int emptyBufferCounter = 0;
            boolean firstBufferWritten = false;

            // The ratio is 8000 / 44100, about 0.181, so roughly 1764 input bytes become 320
            // output bytes.
            if (AudioDevice.currentRecorderSampleRate == 44100) {
                double rateratio = (double) (8000) / (double) AudioDevice.currentRecorderSampleRate;
                resamplerRecord = new Resampler(true, rateratio, rateratio);
                resamplerRecord.setRate(rateratio);
            }

            // Each pass has two stages: the first try block checks the flags and recorder state
            // and may continue or break, and the second reads, converts and writes one frame.
            while (true) {
                try {
                    // On exit only the resampler and the listeners are dropped here. The recorder
                    // itself stays open until closeAudioRecorder runs.
                    if (!recording) {
                        if (resamplerRecord != null) {
                            resamplerRecord.reset();
                            resamplerRecord = null;
                        }
                        if (audioRecorder != null) {
                            if (Build.VERSION.SDK_INT >= 29 && audioRecordingCallback != null) {
                                audioRecorder.unregisterAudioRecordingCallback(audioRecordingCallback);
                                audioRecordingCallback = null;
                            }

                            audioRecorder.setRecordPositionUpdateListener(null);
                        }
                        break;
                    }


                    if (!isCaptured) {
                        try {
                            Thread.sleep(this.audioDevice.getFrameTime());
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    // With no stream the recorder is stopped rather than released. If the client
                    // has no active line, closeCaptureLine clears recording and the next pass
                    // leaves the loop.
                    if (outputStream == null) {
                        if (audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecorder.stop();
                        }
                        ClientSingleton.toLog(LOG_TAG, "Recorder outputStream is null");

                        if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
                            closeCaptureLine();
                        }
                        try {
                            Thread.sleep(this.audioDevice.getFrameTime());
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    // The recorder is null, for example between reInitRecorder's immediate close
                    // and its delayed reopen.
                    if (audioRecorder == null) {
                        try {
                            Thread.sleep(this.audioDevice.getFrameTime());
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        ClientSingleton.toLog(LOG_TAG, "Recorder run (audioRecorder.getRecordingState() != AudioRecord.STATE_INITIALIZED)");
                        reInitRecorder();
                        try {
                            Thread.sleep(this.audioDevice.getFrameTime());
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    // This restarts a recorder that is open but stopped, such as after the
                    // no-stream branch above. It is also the step that starts a recorder reopened
                    // by reInitRecorder.
                    if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        try {
                            ClientSingleton.toLog(LOG_TAG, "Recorder run audioRecorder.getRecordingState()=" + audioRecorder.getRecordingState());
                            audioRecorder.startRecording();
                        } catch (Exception ex) {
                            ClientSingleton.toLog(LOG_TAG, "Error :  " + ex);
                            ClientSingleton.toLog(LOG_TAG, "Recorder run (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)");
                            reInitRecorder();
                            try {
                                Thread.sleep(this.audioDevice.getFrameTime());
                            } catch (Exception e) {
                            }
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    toLog("Capture Thread stop with ex audioRecorder=" + audioRecorder);
                    break;
                }

                try {
                    // Goes back to the top, where the recording check breaks the loop.
                    if (!recording) continue;
                    st = System.currentTimeMillis();
                    // Reads block on ChromeOS and in 8-bit mode. Otherwise they are non-blocking
                    // and can return 0, and those zero reads are what the empty-buffer counter
                    // tracks.
                    if (ClientSingleton.getClassSingleton().isChromeOS() || currentEncodingType == AudioFormat.ENCODING_PCM_8BIT) {
                        numBytesRead = audioRecorder.read(buffer, 0, buffer.length);
                    } else {
                        numBytesRead = audioRecorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
                    }
                    totalReadingBuffers++;
                    if (numBytesRead == 0) {
                        zeroLengthBuffers++;
                        if (currentEncodingType != AudioFormat.ENCODING_PCM_8BIT) {
                            // Any non-empty read resets the counter. In 16-bit mode, logging
                            // starts from the 6th zero read in a row, and the 111th zero read in a
                            // row triggers the switch.
                            if (emptyBufferCounter < 110) {
                                if (++emptyBufferCounter > 5) {
                                    ClientSingleton.toLog(LOG_TAG, "emptyBufferCounter = " + emptyBufferCounter + " currentEncodingType = " + currentEncodingType);
                                }
                            } else {
                                // the 16-bit recorder keeps delivering nothing: switch to 8-bit blocking reads
                                currentEncodingType = AudioFormat.ENCODING_PCM_8BIT;
                                // The recorder reopens a second later with 8-bit encoding. The
                                // buffer shrinks with the bit depth, for example from 320 to 160
                                // bytes.
                                reInitRecorder();
                                data = getBufferSize();
                                buffer = new byte[data];
                                ClientSingleton.toLog(LOG_TAG, "switch read mode. emptyBufferCounter = " + emptyBufferCounter + " currentEncodingType = " + currentEncodingType + " data.length=" + data);
                                try {
                                    Thread.sleep(this.audioDevice.getFrameTime());
                                } catch (Exception e) {
                                }
                                continue;
                            }
                        }
                    } else {
                        emptyBufferCounter = 0;
                    }

                    if (numBytesRead > 0) {
                        boolean widened = false;
                        if (recording) {
                            // resamplerRecord is set only for 44100 Hz capture; playback uses its
                            // own resampler in writeSamples.
                            if (AudioDevice.currentRecorderSampleRate != 44100 && resamplerRecord == null) {
                                if (AudioDevice.currentRecorderSampleRate != 8000) {
                                    // The output length is scaled to 8000 Hz, and clearing the low
                                    // bit makes it even. For example, 960 bytes read at 48000 Hz
                                    // give 960 * 8000 / 48000 = 160.
                                    myData = new byte[(numBytesRead * 8000 / AudioDevice.currentRecorderSampleRate) & ~1];
                                    audioDevice.getSpRecord().myRecorderResample(Arrays.copyOf(buffer, numBytesRead), myData);
                                    // The array cannot be null here, but it has length 0 when a
                                    // read is very short, such as 5 bytes at 48000 Hz (5 * 8000 /
                                    // 48000 = 0). That frame is skipped.
                                    if (myData == null || myData.length == 0) {
                                        ClientSingleton.toLog(LOG_TAG, "writeBuffer == null || writeBuffer.length == 0 :" + myData);
                                        try {
                                            Thread.sleep(this.audioDevice.getFrameTime());
                                        } catch (Exception e) {
                                        }
                                        continue;
                                    }
                                } else {
                                    // At 8000 Hz a copy of the bytes read is processed and written.
                                    myData = Arrays.copyOf(buffer, numBytesRead);
                                }
                            } else {
                                // An 8-bit frame is widened before process16, and the widened flag
                                // keeps it from being widened a second time below.
                                byte[] frame = Arrays.copyOf(buffer, numBytesRead);
                                if (currentEncodingType == AudioFormat.ENCODING_PCM_8BIT) {
                                    frame = convert8bitTo16bit(frame);
                                    widened = true;
                                }
                                myData = resamplerRecord.process16(frame, frame.length);
                                if (myData == null || myData.length == 0) {
                                    try {
                                        Thread.sleep(this.audioDevice.getFrameTime());
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                            }
                        }

                        // If the microphone is muted or the stream is gone, nothing is written and
                        // the loop sleeps for a full frame.
                        if (outputStream != null && !ClientSingleton.getClassSingleton().isMicrophoneMute()) {
                            if (recording) {
                                if (currentEncodingType == AudioFormat.ENCODING_PCM_8BIT && !widened) {
                                    // 8-bit capture not widened before resampling is widened here,
                                    // so myProcess and the stream always get 16-bit samples.
                                    myData = convert8bitTo16bit(myData);
                                }
                                // The value returned by myProcess drives the silence logic below,
                                // where 0 is treated as silence.
                                int vadState = audioDevice.getSpRecord().myProcess(myData);


                                // On a change from speech to silence, a random frame count with
                                // bounds 50 and 100 is drawn. Silent frames keep being sent until
                                // it counts down.
                                if (vadState == 0 && !vadFlagCalled) {
                                    sendDelay = Utils.intRandom(50, 100);
                                    vadFlagCalled = true;
                                } else if (vadState != 0 && vadFlagCalled) {
                                    vadFlagCalled = false;
                                    sendDelay = 0;
                                }

                                // on silence frames are sent only while the random delay lasts and then once per 300 skipped frames
                                boolean sendFrame = true;
                                // Suppose sendDelay is 60. The next 60 silent frames are sent, and
                                // each send resets frames to 0. After that, 300 frames are dropped
                                // as frames climbs from 1 to 300, and the 301st is sent, which
                                // resets frames. Speech frames are always sent.
                                if (isVad && outputStream instanceof PipeOutputStream && vadState == 0 && ++frames <= 300) {
                                    if (sendDelay-- <= 0) {
                                        sendFrame = false;
                                    }
                                }

                                if (sendFrame) {
                                    frames = 0;

                                    if (!firstBufferWritten) {
                                        ClientSingleton.toLog(LOG_TAG, "CaptureDevice write first buffer");
                                        firstBufferWritten = true;
                                    }

                                    outputStream.write(myData, 0, myData.length);
                                    totalSendedBuffers++;
                                }
                            }

                            // If the frame took less than a frame time, the loop sleeps for half a
                            // frame, so non-blocking reads are not repeated back to back.
                            long spentTime = System.currentTimeMillis() - st;
                            if (spentTime < this.audioDevice.getFrameTime()) {
                                try {
                                    Thread.sleep(this.audioDevice.getFrameTime() / 2);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(this.audioDevice.getFrameTime());
                            } catch (Exception e) {
                            }
                        }
                    } else if (numBytesRead == AudioRecord.ERROR_DEAD_OBJECT || numBytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        ClientSingleton.toLog(LOG_TAG, "Error : numBytesRead == " + numBytesRead);
                        reInitRecorder();
                    } else {
                        if (numBytesRead != 0) {
                            ClientSingleton.toLog(LOG_TAG, "Error : numBytesRead == " + numBytesRead);
                        }
                        try {
                            Thread.sleep(this.audioDevice.getFrameTime() / 2);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception ex) {
                    // the recorder may have been released meanwhile
                    if (audioRecorder == null) {
                        // Read errors do not end the loop unless the recorder has been released
                        // meanwhile.
                        recording = false;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            toLog("Capture Thread stop with ex audioRecorder=" + audioRecorder);
        }
        // Because the encoding is static, resetting it here makes the next capture run probe at
        // 16-bit again.
        currentEncodingType = AudioFormat.ENCODING_PCM_16BIT;
        toLog("Capture Thread stop audioRecorder=" + audioRecorder);

        toLog("Capture Thread Report recordPositionUpdatedCount =" + recordUpdatedCount + "\n" +
                "\ttotalReadingBuffers=" + totalReadingBuffers + "\n" +
                "\tzeroLengthBuffers=" + zeroLengthBuffers + "\n" +
                "\ttotalSendedBuffers=" + totalSendedBuffers);


    }


    /**
     * Closes immediately and hands the reopen to TimerExecutor with a 1000 ms delay. Meanwhile the
     * loop finds a null recorder and sleeps. The reopen does not start recording; the loop's
     * recording-state check does that. Exceptions thrown inside the task are only printed.
     */
    private void reInitRecorder() {
        closeAudioRecorder();
        TimerExecutor.getInstance().setMyAction(() -> {
            try {
                initAudioRecorder();
                initRecorderListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).startWithDelay(1000L);
    }

    /**
     * (rate / 1000) is integer division, so 44100 Hz counts as 44. With 16 bits and a 20 ms frame
     * that gives 44 * 16 * 20 / 8 = 1760 bytes, not 1764.
     */
    private int getBufferSize() {
        int bufferSize = (AudioDevice.currentRecorderSampleRate / 1000) * getBits() * audioDevice.getFrameTime() / 8;

        return bufferSize;
    }

    /**
     * Clears the read statistics, then attaches a periodic position listener and, on API 29 and
     * above, a recording-config callback that only logs. Finally it raises isCaptured, so the loop
     * goes past its pause check once a stream is set.
     */
    private void initRecorderListeners() {
        ClientSingleton.toLog(LOG_TAG, "initRecorderListeners");
        recordUpdatedCount = 0;
        zeroLengthBuffers = 0;
        totalReadingBuffers = 0;

        // The notification period is given the same value as the read buffer size.
        audioRecorder.setPositionNotificationPeriod(getBufferSize());
        audioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            // Holds the time of the last notification. Gaps longer than one second between
            // notifications are logged.
            long st = System.currentTimeMillis();

            @Override
            public void onMarkerReached(AudioRecord audioRecord) {

            }

            @Override
            public void onPeriodicNotification(AudioRecord audioRecord) {
                recordUpdatedCount++;
                if ((System.currentTimeMillis() - st) > 1000) {
                    ClientSingleton.toLog(LOG_TAG, "Last notification was: " + (System.currentTimeMillis() - st) + " recordUpdatedCount=" + recordUpdatedCount);
                }
                st = System.currentTimeMillis();
            }
        });

        if (Build.VERSION.SDK_INT >= 29) {
            audioRecordingCallback = new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    toLog("AudioRecorder: onRecordingConfigChanged AudioManager.getMode() = " + ((AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE)).getMode());
                    configs.forEach(c -> {
                        ClientSingleton.toLog(getClass().getSimpleName(), "audioRecordingConfiguration" +
                                " getAudioDevice=" + c.getAudioDevice() +
                                "\ngetClientAudioSource=" + c.getClientAudioSource() +
                                "\ngetAudioSource=" + c.getAudioSource() +
                                "\ngetFormat=" + c.getFormat() +
                                "\ngetClientFormat=" + c.getClientFormat() +
                                "\nisClientSilenced=" + c.isClientSilenced()
                        );
                    });
                    super.onRecordingConfigChanged(configs);
                }
            };
            // The callback runs on the application's main executor, not on the capture thread.
            audioRecorder.registerAudioRecordingCallback(ClientSingleton.getApplicationContext().getMainExecutor(), audioRecordingCallback);
        }
        isCaptured = true;
    }


    /**
     * This converts 8 kHz samples to the player rate, for example 48000 / 8000 = 6. The resampler
     * is created on the first call and used only for playback.
     */
    public byte[] writeSamples(byte[] data, int size) {
        // resamplerPlay is never reset, so the ratio is fixed by the player rate seen on the first
        // call. For example, at 48000 Hz each 8000 Hz input sample becomes six.
        if (resamplerPlay == null) {
            double rateratio = (double) (AudioDevice.currentPlayerSampleRate) / (double) 8000;
            resamplerPlay = new Resampler(true, rateratio, rateratio);
            resamplerPlay.setRate(rateratio);
        }

        return resamplerPlay.process16(data, size);
    }

    /**
     * Returns the existing recorder if it is initialized. Otherwise it closes it and probes every
     * entry of sampleRecorderRates in order, trying the default, mono and stereo channel masks for
     * each. The first recorder that reaches STATE_INITIALIZED is kept in the static field and
     * returned, and null is returned if none does. The audio mode is switched to
     * MODE_IN_COMMUNICATION before probing.
     */
    public static AudioRecord initAudioRecorder() throws Exception {
        if (audioRecorder != null) {
            toLog("CaptureDevice initAudioRecorder audioRecorder=" + audioRecorder + "  audioRecorder.getState()  : " + audioRecorder.getState());
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                return audioRecorder;
            }
            ClientSingleton.getClassSingleton().closeAudioRecorder();
        }

        AudioManager am = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        long devaultSampleRate = 8000;


        // This starting value is always overwritten by the switch before any use, since j runs
        // from 0 to 2.
        int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int tmpBufferSize = 0;
        for (int i = 0; i < AudioDevice.sampleRecorderRates.length; i++) { // add the rates you wish to check against
            for (int j = 0; j < 3; j++) {
                try {

                    switch (j) {
                        case 1:
                            channel = AudioFormat.CHANNEL_IN_MONO;
                            break;
                        case 2:
                            channel = AudioFormat.CHANNEL_IN_STEREO;
                            break;
                        case 0:
                            channel = AudioFormat.CHANNEL_IN_DEFAULT;
                            break;
                    }
                    toLog("AudioRecorder: test sampleRecorderRate=" + AudioDevice.sampleRecorderRates[i] + "/t channel=" + channel);
                    tmpBufferSize = AudioRecord.getMinBufferSize(
                            AudioDevice.sampleRecorderRates[i], channel,
                            currentEncodingType);


                    toLog("AudioRecorder: tmpBufferSize " + tmpBufferSize);
                    // Only ERROR_BAD_VALUE skips the combination. Any other result under 2080,
                    // including the generic error code, is raised to 2080 bytes.
                    if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE) {

                        if (tmpBufferSize < 2080) {
                            tmpBufferSize = 2080;
                        }
                        devaultSampleRate = AudioDevice.sampleRecorderRates[i];
                        // The shared rate is set before the recorder is known to open, so after
                        // failed probes it holds the last rate tried.
                        AudioDevice.currentRecorderSampleRate = AudioDevice.sampleRecorderRates[i];
                    } else {
                        toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
                        continue;
                    }

                    toLog("AudioRecorder: PROPERTY_OUTPUT_SAMPLE_RATE " + ((AudioManager) ClientSingleton.getClassSingleton().
                            getSystemService(Context.AUDIO_SERVICE)).getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) + " Hz");
                    toLog("AudioRecorder:AudioManager.getMode() = " + am.getMode());


                    int sampleRate = (int) devaultSampleRate;
                    // From API 30 onward, the builder sets VOICE_COMMUNICATION as the source and
                    // marks the capture as not privacy-sensitive, falling back to the plain
                    // constructor if the build throws. On older levels, VOICE_CALL is tried when
                    // VOICE_COMMUNICATION is rejected.
                    if (Build.VERSION.SDK_INT >= 30) {
                        AudioFormat.Builder afb = new AudioFormat.Builder()
                                .setEncoding(currentEncodingType)
                                .setSampleRate(AudioDevice.sampleRecorderRates[i])
                                .setChannelMask(channel);

                        AudioRecord.Builder arb = new AudioRecord.Builder()
                                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                                .setAudioFormat(afb.build())
                                .setBufferSizeInBytes(tmpBufferSize)
                                .setPrivacySensitive(false);
                        try {
                            audioRecorder = arb.build();
                        } catch (Exception ex) {
                            audioRecorder = new AudioRecord(
                                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                    sampleRate, channel,
                                    currentEncodingType, tmpBufferSize);
                        }
                    } else {
                        try {
                            audioRecorder = new AudioRecord(
                                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                    sampleRate, channel,
                                    currentEncodingType, tmpBufferSize);
                        } catch (IllegalArgumentException e) {
                            ClientSingleton.errorToLog(e);
                            try {
                                audioRecorder = new AudioRecord(
                                        MediaRecorder.AudioSource.VOICE_CALL,
                                        sampleRate, channel,
                                        currentEncodingType, tmpBufferSize);
                            } catch (Exception e1) {
                                ClientSingleton.errorToLog(e1);
                            }
                        }
                    }

                    toLog("AudioRecorder: try to open .... done " + audioRecorder);

                    if (audioRecorder != null) {
                        toLog("AudioRecorder: audioRecorder.getState() == AudioRecord.STATE_INITIALIZED : " + (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED));

                        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            // check if we can instantiate and have a success

                            toLog("AudioRecorder: has found recorder settings supported by the device:" +
                                    "\nSource   = " + audioRecorder.getAudioSource() +
                                    "\nsRate    = " + audioRecorder.getSampleRate() + "Hz" +
                                    "\nChannel  = " + audioRecorder.getChannelConfiguration() +
                                    "\nFormat = " + audioRecorder.getFormat() +
                                    "\ntmpBufferSize = " + audioRecorder.getBufferSizeInFrames() +
                                    "\ncurrentRecorderSampleRate = " + AudioDevice.currentRecorderSampleRate
                            );


                            // Each available effect is created on the recorder's session and
                            // enabled. If enabling does not return SUCCESS, the field is set to
                            // null. Exceptions here are ignored, and the recorder is still
                            // returned.
                            try {
                                toLog("AudioRecorder:  AcousticEchoCanceler.isAvailable(): " + AcousticEchoCanceler.isAvailable() + " audioRecorder.getAudioSessionId()=" + audioRecorder.getAudioSessionId());
                                if (AcousticEchoCanceler.isAvailable()) {
                                    echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
                                    toLog("AudioRecorder:  echoCanceler echoCanceler=" + echoCanceler);

                                    if (echoCanceler != null) {
                                        int result = echoCanceler.setEnabled(true);
                                        if (result != AudioEffect.SUCCESS) {
                                            toLog("AudioRecorder:  echoCanceler disabled");
                                            echoCanceler = null;
                                        } else {
                                            toLog("AudioRecorder:  echoCanceler echoCanceler.hasControl()=" + echoCanceler.hasControl());
                                        }
                                    }
                                }

                                if (NoiseSuppressor.isAvailable()) {
                                    noiseSuppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());
                                    toLog("AudioRecorder:  noiseSuppressor =" + noiseSuppressor);
                                    if (noiseSuppressor != null) {
                                        int result = noiseSuppressor.setEnabled(true);
                                        if (result != AudioEffect.SUCCESS) {
                                            toLog("AudioRecorder:  noiseSuppressor disabled");
                                            noiseSuppressor = null;
                                        }
                                    }
                                }

                                if (AutomaticGainControl.isAvailable()) {
                                    automaticGainControl = AutomaticGainControl.create(audioRecorder.getAudioSessionId());
                                    toLog("AudioRecorder:  automaticGainControl automaticGainControl");
                                    if (automaticGainControl != null) {
                                        int result = automaticGainControl.setEnabled(true);
                                        if (result != AudioEffect.SUCCESS) {
                                            toLog("AudioRecorder:  automaticGainControl disabled");
                                            automaticGainControl = null;
                                        }
                                    }
                                }

                            } catch (Exception e) {
                            }
                            return audioRecorder;
                        } else {
                            toLog("AudioRecorder: ERROR : " + audioRecorder.getState());
                            // An uninitialized recorder is closed and the next channel mask or
                            // rate is tried.
                            ClientSingleton.getClassSingleton().closeAudioRecorder();
                        }
                    }

                } catch (Exception e) {
                    // An exception for one combination is logged, and probing moves on to the next
                    // combination.
                    toLog("The " + AudioDevice.sampleRecorderRates[i] + "Hz Sampling Rate is not supported on this device");
                    ClientApplication.errorToLog(e);
                }
            }
        }
        return null;
    }

    private static void toLog(String msg) {
        ClientSingleton.toLog(LOG_TAG, msg);
    }

    @Override
    public void run() {
        // Each thread started by the constructor or restart runs one full capture session and then
        // ends.
        capture();
    }

    private int getBits() {
        // Any encoding other than 16-bit counts as 8 bits.
        return currentEncodingType == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
    }

    /**
     * Turns unsigned 8-bit samples into signed 16-bit little-endian samples twice as long. For
     * example, 0x80 becomes 0, giving bytes 00 00; 0xFF becomes 32512, giving 00 7F; and 0x00
     * becomes -32768, giving 00 80.
     */
    public static byte[]convert8bitTo16bit(byte[]byte8 ) {

        byte[]byte16 = new byte[byte8.length * 2];
        for (int i = 0, j = 0; i < byte8.length; i++, j += 2) {
            int int8 = (byte8[i] & 0xff) * 256;      //scale to 65535 (half 32768 for "-" since byte is signed)
            int int16 = int8 - 32768;                   //adjust so 8bit "0" = 16bit -32768

            byte16[j] = (byte) (int16 & 0xff);              //set min byte
            byte16[j + 1] = (byte) ((int16 >> 8) & 0xff);   //shift and set max byte (results are little-endian)
        }

        return byte16;
    }
}
