/*
 * Runs a dedicated audio output thread that reads 16-bit mono PCM, treated as 8000 Hz, from an
 * InputStream given to startPlayback, converts each frame to the rate of the AudioTrack it managed
 * to open, and writes it out. The constructor starts the thread at once. run enters playback,
 * which opens the track and then loops until closePlaybackLine clears playing, after which the
 * thread ends for good. Flags set from other threads steer the loop: isPlayback and inputStream
 * choose between reading and idling, captured and initiating route frames through the AudioDevice
 * signal processors, and isReInitAudioPlayer holds the loop back while setCurrentAudioRouting
 * rebuilds the track. Frames where nothing could be read are filled with low-level noise from a
 * static table.
 */
package smile.android.api.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.smile.telephony.PipeInputStream;

import java.io.InputStream;
import java.util.Random;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

public class PlaybackDevice implements Runnable {

    public static boolean isPresent = false;

    /**
     * Applies the gain to the current AudioTrack only. With no track the value is dropped, and a
     * track rebuilt later by initPlayer does not receive it.
     */
    public void setValue(float value) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(value);
        }
    }

    /**
     * BLUETOOTH is chosen when ClientSingleton reports a connected Bluetooth device. Before
     * Android O it also switches the track to the music stream.
     */
    public enum AUDIO_ROUTING {
        NORMAL,
        BLUETOOTH,
    }

    private final String LOG_TAG = "PlayBackDevice";
    private final AudioDevice audioDevice;
    /**
     * Keeps the playback loop running. It is set only after the track starts playing and is
     * cleared by closePlaybackLine, which ends the thread because nothing restarts it.
     */
    private boolean playing = false;
    /**
     * Set by startCapture and stopCapture, but playback clears it while starting up, so a
     * startCapture made before the thread reaches that point is lost.
     */
    private boolean captured = false;
    /**
     * Together with a non-null inputStream, this makes the loop read frames instead of idling.
     */
    private boolean isPlayback = false;
    private AUDIO_ROUTING currentAudioRouting = AUDIO_ROUTING.NORMAL;
    private AudioTrack audioPlayer;
    private final Thread thread;
    private Resampler resamplerPlayback;
    private InputStream inputStream;
    /**
     * While true, the loop sleeps one frame time instead of touching audioPlayer, which
     * setCurrentAudioRouting is releasing and rebuilding.
     */
    private boolean isReInitAudioPlayer;

    /**
     * Starts the playback thread right away. closePlaybackLine ends it and no other method
     * restarts it, so a closed instance cannot play again.
     */
    public PlaybackDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only before Android 12 (API 31) does a routing change rebuild the track here. The flag keeps
     * the loop off the track while it is stopped, flushed, released and recreated by initPlayer
     * with the new routing. On later versions only the field changes and the open track keeps
     * playing.
     */
    public void setCurrentAudioRouting(AUDIO_ROUTING audioRouting) {
        if (currentAudioRouting == audioRouting) return;
        currentAudioRouting = audioRouting;
        toLog("setCurrentAudioRouting setCurrentAudioRouting to " + currentAudioRouting);
        if (audioPlayer == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 31) {
            isReInitAudioPlayer = true;
            try {
                if (audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioPlayer.stop();
                }
                audioPlayer.flush();
            } catch (Exception err) {
                err.printStackTrace();
            }
            audioPlayer.release();
            audioPlayer = null;
            audioPlayer = initPlayer();
            isReInitAudioPlayer = false;
        }
    }

    public AUDIO_ROUTING getCurrentAudioRouting() {
        return currentAudioRouting;
    }


    /**
     * Clearing playing and isPlayback stops the loop, then the track is torn down. Always returns
     * true.
     */
    public boolean closePlaybackLine() {
        playing = false;
        isPlayback = false;
        toLog("Player close audioTrack 1=" + audioPlayer);
        if (audioPlayer != null) {
            try {
                toLog("Player close audioTrack 11=" + audioPlayer);
                if (audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioPlayer.stop();
                }
                audioPlayer.flush();
            } catch (Exception err) {
                err.printStackTrace();
            }
            if (audioPlayer != null) audioPlayer.release();
            audioPlayer = null;
        }
        // With inputStream null, reset throws and the ignored catch absorbs it, so this step needs
        // no null check.
        try {
/*
 *  Reset playback buffer
 */
            inputStream.reset();
        } catch (Exception ignored) {
        }
        inputStream = null;
        toLog("Player close audioTrack 2=" + audioPlayer);
        return true;
    }

    /**
     * Idles the loop without ending it: playing stays true, so a later startPlayback resumes on
     * the same thread and track.
     */
    public void stopPlayback() {
        toLog("stopPlayback");
        isPlayback = false;
        try {
            if (inputStream != null) {
/*
 *  Reset playback buffer
 */
                inputStream.reset();
                inputStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    public void startCapture() {
        captured = true;
    }

    public void stopCapture() {
        captured = false;
    }

    /**
     * The loop reads the inputStream field afresh on each pass, so a new stream takes effect on
     * the next frame.
     */
    public void startPlayback(InputStream inputStream) {
        toLog("startPlayback");
        isPlayback = true;
        this.inputStream = inputStream;
    }

    private void playback() {
        try {
            ClientSingleton.toLog(LOG_TAG, "playback()");
            final long startTime = System.currentTimeMillis();
            hasNoSuppresion = false;
            // If no track can be opened at any supported rate, the thread returns here and the
            // instance never plays.
            if (!initAudioPlayer()) {
                return;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int bytesReadTotal = 0;
            int bytesRead;
            captured = false;
            // Ratio of the track rate to the 8000 Hz input. For example, 16000 Hz gives 2.0 and
            // 44100 Hz gives 5.5125.
            final double qualityKoeff = AudioDevice.currentPlayerSampleRate / 8000.0;
            // Bytes per input frame at 8000 Hz, 16-bit mono: 8 samples per ms times 2 bytes, so a
            // 20 ms frame is 320 bytes.
            final int frameSize = audioDevice.getFrameTime() * 16;
            // Output buffer for the generic resampling path. It uses the integer part of the
            // ratio, so 16000 Hz gives 2 x 320 = 640 bytes. The 44100 and 8000 Hz paths replace
            // this array instead of filling it.
            byte[] sounds = new byte[((int) qualityKoeff) * frameSize];
            byte[] localSounds = new byte[frameSize];
            byte[] empty = new byte[frameSize];
            for (int i = 0; i < frameSize; i++) {
                empty[i] = 0;
            }
            boolean firstWritten = false;
            int gaussianPos = 0;

            // The track normally exists after the call above. A track already playing is stopped
            // first, so play() starts it from a stopped state.
            if (audioPlayer == null) {
                initAudioPlayer();
            } else if (audioPlayer != null && audioPlayer.getState() != AudioTrack.STATE_UNINITIALIZED
                    && audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    audioPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            audioPlayer.play();
            playing = true;
            while (playing) {
                try {
                    if (isReInitAudioPlayer) {
                        toLog("playback sleep " + isReInitAudioPlayer);
                        Thread.sleep(audioDevice.getFrameTime());
                        continue;
                    }
                    long t = System.currentTimeMillis();
                    // The shared field is read once per pass, so a concurrent stopPlayback cannot
                    // null it in the middle of a read.
                    final InputStream in = inputStream;
                    if (in != null && isPlayback) {
                        int i = 0;
                        // Fills one whole frame, looping over short reads. A return of 0 stops
                        // early with what was gathered, and -1 marks end of stream.
                        do {
                            bytesRead = in.read(localSounds, i, frameSize - i);
                            if (!firstWritten) {
                                ClientSingleton.toLog(LOG_TAG, "Playback read first buffer =" + (System.currentTimeMillis() - startTime) + " ms");
                            }
                            if (bytesRead > 0) {
                                i += bytesRead;
                            } else if (bytesRead == -1) {
                                i = -1;
                                break;
                            } else {
                                break;
                            }
                        } while (i < frameSize);
                        bytesReadTotal = i;
                        // At end of stream the stream is dropped, which makes the loop idle until
                        // startPlayback supplies another.
                        if (bytesReadTotal == -1) {
                            inputStream = null;
                            continue;
                        }
                        if (bytesReadTotal == 0) {
/*
 *  Nothing read - fill input buffer by Gaussian noise
 */
                            System.arraycopy(GAUSSIAN, gaussianPos, localSounds, 0, frameSize);
                            // The read position advances a frame each time and wraps once the next
                            // frame would run past the table. With 320-byte frames it wraps after
                            // the copy at 299520, since 299840 + 320 exceeds 300000.
                            gaussianPos += frameSize;
                            if (gaussianPos + frameSize > GAUSSIAN.length) {
                                gaussianPos = 0;
                            }
                        } else if (bytesReadTotal < frameSize) {
                            // A partial frame skips the processors and is resampled and written at
                            // its actual length by writeSamples.
                            writeSamples(localSounds, bytesReadTotal);
                            continue;
                        }
                    } else {
                        // While idle with capture on and not initiating, the record and playback
                        // processors are reset on every idle pass.
                        if (captured && !initiating) {
                            if (audioDevice.getSpRecord() != null) {
                                audioDevice.getSpRecord().reset();
                            }
                            audioDevice.getSpPlayback().reset();
                        }
                        try {
                            Thread.sleep(audioDevice.getFrameTime());
                        } catch (Exception ignored) {
                        }
                        continue;
                    }
                    if (playing) {
                        if (captured) {
                            if (initiating) {
                                // With capture on and initiating, a frame for which myProcess
                                // returns 0 is dropped when the pipe already holds more than its
                                // minimum buffer size, which shrinks the backlog.
                                if (audioDevice.getSpPlayback().myProcess(localSounds) == 0 && inputStream instanceof PipeInputStream &&
                                        inputStream.available() > ((PipeInputStream) inputStream).getMinBufferSize()) {
                                    continue;
                                }
                            }
                        }
                        // 44100 Hz is converted by the Resampler, which is created once and reused
                        // until the thread ends. An empty result skips the frame after sleeping
                        // one frame time.
                        if (AudioDevice.currentPlayerSampleRate == 44100) {
                            if (resamplerPlayback == null) {
                                resamplerPlayback = new Resampler(false, qualityKoeff, qualityKoeff);
                                resamplerPlayback.setRate(qualityKoeff);
                            }
                            sounds = resamplerPlayback.process16(localSounds, frameSize);
                            bytesRead = sounds != null ? sounds.length : 0;
                            if (bytesRead == 0) {
                                try {
                                    Thread.sleep(audioDevice.getFrameTime());
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                        } else if (AudioDevice.currentPlayerSampleRate == 8000) {
                            sounds = localSounds;
                            // Only for 8_000 Hz
                        } else {
                            // Rate conversion here runs for every frame.
                            audioDevice.getSpPlayback().myPlayerResample(localSounds, sounds);
                            bytesRead = sounds != null ? sounds.length : 0;
                            if (bytesRead == 0) {
                                try {
                                    Thread.sleep(audioDevice.getFrameTime());
                                } catch (Exception ignored) {
                                }
                                continue;
                            }
                        }
                    }
                    // In stream mode AudioTrack.write blocks until the data is queued, which paces
                    // the loop to the output rate. The same samples are also passed to the record
                    // processor's myRender.
                    if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        if (playing) {
                            audioPlayer.write(sounds, 0, sounds.length);
                            if (!firstWritten) {
                                firstWritten = true;
                                ClientSingleton.toLog(LOG_TAG, "Playback write first buffer =" + (System.currentTimeMillis() - startTime) + " ms");
                            }
                            if (audioDevice.getSpRecord() != null) {
                                audioDevice.getSpRecord().myRender(sounds);
                            }
                        }
                    } else if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_STOPPED
                            || audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                        // A stopped or paused track is restarted, and the current frame is
                        // discarded.
                        audioPlayer.play();
                        continue;
                    }
                    long tt = System.currentTimeMillis() - t;
                    // Extra sleep happens only for passes that took from 1 ms to under half a
                    // frame time. With a 20 ms frame, a 3 ms pass sleeps 3 ms more and a 12 ms
                    // pass sleeps none.
                    if (tt > 0 && tt < (audioDevice.getFrameTime() / 2)) Thread.sleep(tt);
                } catch (Exception err1) {
                    ClientApplication.errorToLog(err1);
                    // Errors are logged and the loop goes on. An error raised while inputStream is
                    // null ends the loop, and with it the thread.
                    if (inputStream == null) break;
                }
            }
            // After the loop the track is stopped but not released here.
            if (audioPlayer != null && audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioPlayer.stop();
            }
            if (resamplerPlayback != null) {
                resamplerPlayback.reset();
                resamplerPlayback = null;
            }
            // Routing is reset from the current Bluetooth state, and the activity's volume keys
            // return to the default stream.
            currentAudioRouting = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ? AUDIO_ROUTING.BLUETOOTH : AUDIO_ROUTING.NORMAL;
            if (Foreground.currentResumedActivity != null) {
                Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
            toLog("Playback Thread stop");
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds 150000 16-bit noise samples, each from -16 to 16 as Math.round(32 * nextDouble()) -
     * 16. It is filled once when the class loads, using an unseeded Random.
     */
    private static final byte[] GAUSSIAN = new byte[300000];

    static {
        int i = 0;
        Random randGen = new Random();
        do {
            short sample;
            sample = (short) (Math.round(32 * randGen.nextDouble()) - 16);
            // Low byte first, then high byte, the same little-endian order getLevel reads.
            GAUSSIAN[i++] = (byte) (sample & 0xff);
            GAUSSIAN[i++] = (byte) (sample >> 8);
        } while (i < GAUSSIAN.length);
    }

    /**
     * Resamples a partial frame of bytesRead bytes and writes it straight to the track, without
     * the play-state check or the myRender call of the main path. It shares resamplerPlayback with
     * the 44100 Hz path: whichever path runs first creates it, with true here and false there, and
     * the other reuses it.
     */
    public void writeSamples(byte[] sample, int bytesRead) {
        if (resamplerPlayback == null) {
            final double qualityKoeff = AudioDevice.currentPlayerSampleRate / 8000.0;
            resamplerPlayback = new Resampler(true, qualityKoeff, qualityKoeff);
            resamplerPlayback.setRate(qualityKoeff);
        }
        final byte[] converted = resamplerPlayback.process16(sample, bytesRead);
        audioPlayer.write(converted, 0, converted.length);
    }

    /**
     * Returns at once if a track exists. Otherwise it picks routing from the Bluetooth state,
     * using NORMAL if that check throws, opens a track through initPlayer and reports whether one
     * was opened.
     */
    public boolean initAudioPlayer() {
        if (audioPlayer != null) return true;
        AUDIO_ROUTING audioRouting = AUDIO_ROUTING.NORMAL;
        try {
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                audioRouting = AUDIO_ROUTING.BLUETOOTH;
            } else {
                audioRouting = AUDIO_ROUTING.NORMAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentAudioRouting != audioRouting) {
            currentAudioRouting = audioRouting;
            if (audioPlayer != null) {
                audioPlayer.flush();
/*
 *  If audio routing is changed
 *  clear audio player buffers
 */
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        audioPlayer = initPlayer();
        isReInitAudioPlayer = false;
        toLog("initAudioPlayer isReInitAudioPlayer" + isReInitAudioPlayer);
        return audioPlayer != null;
    }

    /**
     * Tries each rate in AudioDevice.samplePlayerRates in order, mono 16-bit only, and returns the
     * first track that reaches STATE_INITIALIZED, or null if none does. A chosen rate that differs
     * from the current one updates the static AudioDevice.currentPlayerSampleRate and rebuilds the
     * playback signal processor, which changes how the loop converts frames.
     */
    private AudioTrack initPlayer() {
        toLog("currentAudioRouting " + currentAudioRouting);
        AudioTrack tmpTrack = null;
        long tmpInit = System.currentTimeMillis();

        AudioManager am = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        try {
            // These output properties are read only for logging, and failures here are ignored.
            String property = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String buffer_size = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            boolean isBluetoothScoOn = am.isBluetoothScoOn();
            toLog("Buffer Size and sample rate Size :" + buffer_size + " & Rate: " + property + " isBluetoothScoOn=" + isBluetoothScoOn);
        } catch (Exception ignored) {
        }

        int[] channelsFormats = {
                AudioFormat.CHANNEL_OUT_MONO
        };
        for (int i = 0; i <= AudioDevice.samplePlayerRates.length - 1; i++) {
            for (int j = 0; j < channelsFormats.length; j++) {
                try {
                    toLog("initTrack Indexing " + AudioDevice.samplePlayerRates[i] + "Hz Sample Rate");
                    int tmpBufferSize = AudioTrack.getMinBufferSize(AudioDevice.samplePlayerRates[i], channelsFormats[j], AudioFormat.ENCODING_PCM_16BIT);
                    toLog("tmpBufferSize " + tmpBufferSize);
                    if (tmpBufferSize != AudioTrack.ERROR_BAD_VALUE) {
                        // Buffers below 1920 bytes are raised to 1920, which is 960 mono 16-bit
                        // samples: 20 ms at 48000 Hz or 120 ms at 8000 Hz.
                        if (tmpBufferSize < 1920) {
                            tmpBufferSize = 1920;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            tmpTrack = createAudioTrack(AudioDevice.samplePlayerRates[i], channelsFormats[j], tmpBufferSize);
                        } else {
                            // Before Android O the stream type carries the routing: voice call
                            // normally, music when Bluetooth was chosen.
                            int streamType = AudioManager.STREAM_VOICE_CALL;
                            if (currentAudioRouting == AUDIO_ROUTING.BLUETOOTH) {
                                streamType = AudioManager.STREAM_MUSIC;
                            }
                            tmpTrack = new AudioTrack(streamType, AudioDevice.samplePlayerRates[i], channelsFormats[j],
                                    AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize, AudioTrack.MODE_STREAM);
                        }
                        toLog("tmpTrack.getState()=" + tmpTrack.getState());
                        if (tmpTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                            if (AudioDevice.currentPlayerSampleRate != AudioDevice.samplePlayerRates[i]) {
                                AudioDevice.currentPlayerSampleRate = AudioDevice.samplePlayerRates[i];
                                audioDevice.initPlaybackSignalProcessor();
                            }
                            toLog("initTrackParameters(sRates) has found track settings supported by the device:\n"
                                    + "Source   = " + tmpTrack.getStreamType() + "\n"
                                    + "sRate    = " + AudioDevice.samplePlayerRates[i] + "Hz" + "\n"
                                    + "Channel  = " + (channelsFormats[j]) + "\n"
                                    + "Encoding = " + (AudioFormat.ENCODING_PCM_16BIT) + "\n"
                                    + "tmpBufferSize = " + (tmpBufferSize)
                            );
                            return tmpTrack;
                        }
                        // A track that failed to initialize is released before the next rate is
                        // tried.
                        tmpTrack.release();
                        tmpTrack = null;
                    } else {
                        toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
                    }
                } catch (Exception err) {
                    // An exception for one rate is logged and the sweep moves on to the next.
                    ClientApplication.errorToLog(err);
                    toLog("The " + AudioDevice.samplePlayerRates[i] + "Hz Sampling Rate is not supported on this device");
                }
            }
        }
        return tmpTrack;
    }

    /**
     * Used on Android O and later: voice-communication usage with speech content, a newly
     * generated audio session and streaming mode.
     */
    private AudioTrack createAudioTrack(int sampleRate, int channelFormat, int tmpBufferSize) {
        return new AudioTrack(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelFormat)
                        .build(), tmpBufferSize,
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE
        );
    }

    /**
     * Points the volume keys of the resumed activity, or of the singleton's activity when none is
     * resumed, at the voice-call stream. Before Android O with Bluetooth routing it uses the music
     * stream instead, matching the stream type initPlayer uses. Returns the stream set, or -1 when
     * no activity is available.
     */
    public int setStreamVolumeControl() {
        Activity activity = null;
        if (Foreground.currentResumedActivity == null) {
            activity = ClientSingleton.getClassSingleton().getActivity();
        } else {
            activity = Foreground.currentResumedActivity;
        }
        int currentStream = -1;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setVolumeControlStream new ");
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || currentAudioRouting != AUDIO_ROUTING.BLUETOOTH) {
                currentStream = AudioManager.STREAM_VOICE_CALL;
            } else {
                currentStream = AudioManager.STREAM_MUSIC;
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "setVolumeControlStream new currentStream=" + currentStream);
            activity.setVolumeControlStream(currentStream);
        }
        return currentStream;
    }

    /**
     * The result depends only on the SDK level: true from Android O on.
     */
    private boolean isValidDevice() {
        String manufacturer, model;
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        if (!model.startsWith(manufacturer)) {
            manufacturer = manufacturer + " " + model;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * When true with capture on, each frame goes through the playback processor's myProcess before
     * conversion.
     */
    boolean initiating = false;
    boolean hasNoSuppresion = false;

    /**
     * Sums the absolute values of little-endian 16-bit samples and divides by the byte count, so
     * the result is half the mean per sample. For example, samples 100 and -100 in 4 bytes give
     * 200 / 4 = 50. The buffer length must be even, or reading the high byte of the last sample
     * goes out of bounds.
     */
    private int getLevel(byte[] buffer) {
        int average = 0;
        for (int i = 0; i < buffer.length; i += 2) {
            final int sample = buffer[i] & 0xFF | (buffer[i + 1] << 8);
            average += Math.abs(sample);
        }
        return average / buffer.length;
    }

    /**
     * Prefixes the thread name and this instance's hash code, so messages from different instances
     * and threads can be told apart.
     */
    private void toLog(String msg) {
        ClientSingleton.toLog(LOG_TAG, Thread.currentThread().getName() + " : hash " + hashCode() + " " + msg);
    }

    /**
     * Body of the thread started in the constructor; it returns when playback ends.
     */
    @Override
    public void run() {
        ClientSingleton.toLog(LOG_TAG, "run");
        playback();
    }

}
