/*
 * Plays incoming-call alerts: a system Ringtone, a looping MediaPlayer sound with a bundled asset
 * as fallback, a repeating ToneGenerator beep when a phone call already exists, and a repeating
 * vibration; it also offers one-shot notification sound and vibration. start() launches a worker
 * thread that picks a path from the active line, ChromeOS, existing phone calls and the ringer
 * mode. stop() clears the shared volatile flags (ringing, vibroOn, ringingTone) that the loops on
 * the worker and pool threads poll, then releases the Ringtone, MediaPlayer, Vibrator and worker
 * thread. Those flags and the thread field also act as guards, so start() starts nothing new until
 * stop() has reset them.
 */
package smile.android.api.callmedia.ringtone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import smile.android.api.audio.PlaybackDevice;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.phonecallnative.PhoneCallWorker;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class RingtoneService {
    /**
     * Vibrator taken in startVibro and kept so stop() can cancel it.
     */
    private Vibrator v = null;
    /**
     * Set when a Ringtone or MediaPlayer path begins. It makes playByRingtone return early on
     * re-entry, and the MediaPlayer completion listener keeps restarting the sound while it stays
     * true.
     */
    public volatile boolean ringing = false;
    /**
     * Set by startVibro and polled once per second by the vibration loop on a pool thread.
     * Clearing it ends that loop within about a second.
     */
    public volatile boolean vibroOn = false;
    /**
     * True while a tone loop (playToneWithToneGenerator or playTone) runs. Those loops only exit
     * once this is false, and isRingtoneStopped reports its inverse.
     */
    private volatile boolean ringingTone = false;

    /**
     * Asset names opened by playRingIn: ringin.wav for ringing and dindon.wav for the one-shot
     * notification.
     */
    private final String ringinFile = "ringin.wav";
    private final String dindonFile = "dindon.wav";
    /**
     * Worker created by start(). The worker never clears this itself, so after it finishes start()
     * does nothing until stop() has interrupted it and set it to null.
     */
    private Thread thread = null;

    private Ringtone ringtone;
    private Ringtone incomingCallRingtone;
    private MediaPlayer mediaPlayer;

    /**
     * Values for mState, which marks whether a ToneGenerator loop currently holds this object's
     * monitor.
     */
    private static final int STATE_OFF = 0;

    private static final int STATE_ON = 1;

    private static final int STATE_STOPPED = 2;

    private String TAG = getClass().getSimpleName();
    /**
     * Read and written inside playToneWithToneGenerator's synchronized block and in stopTone. It
     * is reset to STATE_OFF in that method's finally block.
     */
    private int mState = STATE_OFF;
    private static final int TIMEOUT_BUFFER_MILLIS = 20;

    /**
     * Returns at once without any new sound when a worker thread exists or any alert flag is set.
     * This makes repeated calls during one incoming call harmless.
     */
    public void start(){
        ClientSingleton.toLog(TAG, "start ringtone getActiveLine = " + ClientSingleton.getClassSingleton().getActiveLine()
                + " isSilentMode() =" + isSilentMode()+ " isVibrate()=" + isVibrate() +
                "\nringing=" + ringing + " vibroOn=" + vibroOn + " (thread != null)=" + (thread != null));
        // With no active line there is nothing to ring for, so any leftover alert is stopped
        // instead.
        if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
            stop();
            return;
        }
        if (thread == null && !ringing && !vibroOn && !ringingTone) {
            thread = new Thread(() -> {
                printStates();


                // The active line is read again on the worker thread because it may have gone away
                // between the check above and the thread actually running.
                LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                if (activeLine == null) {
                    stop();
                    return;
                }
                // On ChromeOS only the MediaPlayer path is used. That path reads the bundled
                // ringin.wav asset directly, and ringer mode and vibration are not checked.
                if (ClientSingleton.getClassSingleton().isChromeOS()) {
                    playRingtoneWithMediaPlayer();
                } else {
                    // Below API 26, any existing phone call sends the alert to the tone generator.
                    // That call blocks this worker until stop() clears ringingTone.
                    if (Build.VERSION.SDK_INT < 26 && PhoneCallManager.getInstance().hasPhoneCall()) {
                        haveIncomingCall();
                        return;
                    }
                    // The line counts as coming from the call screen when its state is 3, 4 or 5
                    // and PhoneCallWorker reports an incoming call. In that case, or whenever a
                    // phone call exists, the quiet tone loop replaces ringing.
                    boolean fromCallScreen = (activeLine.getState() == 3 || activeLine.getState() == 5 ||
                            activeLine.getState() == 4) && PhoneCallWorker.isHasIncomingCall();
                    if (fromCallScreen || PhoneCallManager.getInstance().hasPhoneCall()) {
                        playToneWithToneGenerator();
                        return;
                    }

                    // isSilentMode is true for both silent and vibrate modes, while isVibrate is
                    // true for vibrate and normal modes. NORMAL gives ring plus vibration, VIBRATE
                    // gives vibration only, and SILENT makes the check below return with nothing
                    // played.
                    boolean isVibrate = isVibrate();
                    boolean isSilentMode = isSilentMode();
                    ClientSingleton.toLog(TAG, "isSilentMode()=" + isSilentMode + " isVibrate()=" + isVibrate);
                    if (isSilentMode && !isVibrate) {
                        return;
                    }
                    // Ringtone failures are only printed, so vibration is still attempted below.
                    if (!isSilentMode) {
                        try {
                            playByRingtone();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Vibration is skipped whenever isShortDistance() reports true, even in
                    // vibrate mode.
                    if (isVibrate && !ClientSingleton.getClassSingleton().isShortDistance()) {
                        try {
                            startVibro();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                });

            thread.start();
        }
    }

    /**
     * Blocks the calling thread in the tone loop until stop() clears ringingTone.
     */
    public void haveIncomingCall() {
            playToneWithToneGenerator();
    }

    /**
     * Plays the client connector's "Confirmation" tone about every 3 seconds at reduced volume
     * until ringingTone is cleared. Under Bluetooth routing it uses the music stream instead of
     * the voice-call stream.
     */
    private void playTone() {
        if (ringingTone) return;
            int streamToPlay = AudioManager.STREAM_VOICE_CALL;
            boolean bluetoothMode = MediaSessionBaseHelper.getAudioDevice().getCurrentAudioRouting() == PlaybackDevice.AUDIO_ROUTING.BLUETOOTH;
            if (bluetoothMode) {
                streamToPlay = AudioManager.STREAM_MUSIC;
            }
            AudioManager audio = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
            int originVolume = audio.getStreamVolume(streamToPlay);
            // From API 26 the level goes through the audio device helper at 0.2. Below that the
            // stream index is scaled instead, for example an original index of 10 becomes 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MediaSessionBaseHelper.getAudioDevice().setValue(0.2f);
            } else {
                int toneVolume = (int) (originVolume * 0.2f);
                audio.setStreamVolume(streamToPlay, toneVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            ringingTone = true;
            // needPlay starts at 6 so the first pass plays at once. After that it takes six 500 ms
            // sleeps, about 3 seconds, to reach 6 again. An interrupt only cuts a sleep short, and
            // the loop ends only on the flag.
            int needPlay = 6;
            while (ringingTone) {
                if (needPlay == 6) {
                    ClientSingleton.getClassSingleton().getClientConnector().playTone("Confirmation");
                    needPlay = 0;
                    continue;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                needPlay++;
            }
            // From API 26 the helper is set to 0.8, not to a saved value, while older versions get
            // the saved stream index back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MediaSessionBaseHelper.getAudioDevice().setValue(0.8f);
            } else {
                audio.setStreamVolume(streamToPlay, originVolume, AudioManager.FLAG_PLAY_SOUND);
            }
    }

    /**
     * ringing is set before the branch is chosen, so a second call returns early even if the
     * chosen path fails. The branches are tried in order: an existing phone call gives the tone
     * loop; no connection services with Bluetooth or a wired headset gives MediaPlayer on the
     * music stream; anything else gives the system Ringtone.
     */
    private void playByRingtone() throws Exception {
        ClientSingleton.toLog(TAG, "playByRingtone ringing=" + ringing);
        if (ringing)
            return;
        ringing = true;


        if (PhoneCallManager.getInstance().hasPhoneCall()) {
            playToneWithToneGenerator();
        } else if (!ClientSingleton.getClassSingleton().hasConnectionServices() &&
                (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() || ClientSingleton.getClassSingleton().isHeadsetConnected())) {
            // With Bluetooth and a resumed activity, the hardware volume keys are pointed at the
            // music stream, which is the one the MediaPlayer path plays on.
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() && Foreground.currentResumedActivity != null) {
                Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            playRingtoneWithMediaPlayer();
        } else {
            ringtone = RingtoneManager.getRingtone(ClientSingleton.getApplicationContext(), getRingtoneUri());
            ClientSingleton.toLog(TAG, "ringtone=" + ringtone);
            if (ringtone != null) {
                // These adjustments apply only below API 31. With push line info the ringtone uses
                // alarm usage. From API 28 its volume is the ring stream ratio, for example index
                // 5 of 7 gives about 0.71.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    if (ClientSingleton.getClassSingleton().hasPushLineInfo()) {
                        AudioAttributes audioAttr = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_ALARM).build();
                        ringtone.setAudioAttributes(audioAttr);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        float volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        float maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                        ringtone.setVolume(volume / maxValue);
                        ClientSingleton.toLog(TAG, "ringtone. volume=" + volume + " maxValue=" + maxValue + " ringtone.getVolume()=" + ringtone.getVolume());
                    }
                }
                ClientSingleton.toLog(TAG, "ringtone.isPlaying()=" + ringtone.isPlaying());
                // A ringtone that is already playing is stopped and played again, so it always
                // starts from the beginning.
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                } else {
                    ringtone.stop();
                    ringtone.play();
                }
            }
        }
    }

    /**
     * On API 33 and up, the waveform {0, 500, 1000} with repeat index 1 starts at once and then
     * cycles 500 ms on and 1000 ms off. The loop re-issues it every second while vibroOn holds.
     * Older versions issue a 500 ms pulse each second instead.
     */
    private void startVibro() throws Exception {
        ClientSingleton.toLog(TAG, "startVibro vibroOn=" + vibroOn);
        if (vibroOn)
            return;
        vibroOn = true;
        v = (Vibrator) ClientSingleton.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
        ClientSingleton.toLog(TAG, "startVibro Vibrator=" + v + " v.hasVibrator()=" + (v!=null? v.hasVibrator():"not"));
        if (v != null) {
            if (v.hasVibrator()) {
                // The loop runs on a pool thread, so stop()'s interrupt of the worker does not
                // reach it. It ends through vibroOn, and stop() also cancels the Vibrator
                // directly.
                ThreadPoolManager.getInstance().execute(()->{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(new long[]{0, 500, 1000}, 1);
                        ClientSingleton.toLog(TAG, "startVibro vibrationEffect "+vibrationEffect);
                        do {
                            try {
                                    v.vibrate(vibrationEffect);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        } while (vibroOn);
                    }else
                    do {
                            try {
                                v.vibrate(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    } while (vibroOn);
                });
            }
        }
    }

    /**
     * Flags are cleared first so loops on other threads see them at their next check. Each
     * resource is then released in its own try block, so one failure does not leave the others
     * running.
     */
    public void stop() {
        ClientSingleton.toLog(TAG, "stop ringtone");
        ringingTone = false;
        ringing = false;
        vibroOn = false;
        try {
            if (ringtone!=null){
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + ClientApplication.errorToString(e));
        }
        closeMediaPlayer();
        try {
            if (v != null)
                v.cancel();
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + ClientApplication.errorToString(e));
        }
        try {
            if (incomingCallRingtone!=null) {
                incomingCallRingtone.stop();
                incomingCallRingtone = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + ClientApplication.errorToString(e));
        }
        try {
            if (thread!=null) {
                // The interrupt wakes the worker from a sleep inside a tone loop, which then exits
                // because ringingTone is already false. Setting the field to null lets the next
                // start() create a worker.
                thread.interrupt();
                thread = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + ClientApplication.errorToString(e));
        }
    }

    /**
     * The field is set to null after release, so later calls and the completion listener find no
     * player and do nothing.
     */
    private void closeMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in closeMediaPlayer : " + ClientApplication.errorToString(e));
        }
    }

    /**
     * Always false while a phone call exists. Otherwise true for vibrate and normal ringer modes
     * and false for silent.
     */
    private boolean isVibrate() {
        if (PhoneCallManager.getInstance().hasPhoneCall())
            return false;
        AudioManager audio = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                return true;
        }
        return false;
    }

    /**
     * The sound is chosen in order: the user's keyNotifyRingtone setting if it is present, then
     * the actual default ringtone, then the generic default ringtone URI.
     */
    public Uri getRingtoneUri() {
        String tonePath = ClientSettings.getLocalString("keyNotifyRingtone");
        Uri uri = null;
        if (tonePath != null) {
            uri = Uri.parse(tonePath);
            ClientSingleton.toLog(TAG, "custom ringtone =" + uri);
        }
        if (uri == null) {
            uri = RingtoneManager.getActualDefaultRingtoneUri(ClientSingleton.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            ClientSingleton.toLog(TAG, "acturi =" + uri);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ClientSingleton.toLog(TAG, "default ringtone =" + uri);
        }
        ClientSingleton.toLog(TAG, "getRingtoneUri=" + uri);
        return uri;
    }

    /**
     * Counts vibrate mode as silent as well, so here "silent" means no audible ring.
     */
    private boolean isSilentMode() {
        AudioManager audio = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        boolean isSilent = audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
        boolean isVibrate = audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
        return isSilent || isVibrate;
    }

    /**
     * After the early return, only normal ringer mode reaches the switch, which plays the default
     * notification sound once. A null Ringtone from getRingtone would throw on play(), and the
     * catch absorbs it.
     */
    public void singleTone() {
        if (isSilentMode())
            return;
        AudioManager audio = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            default:
                try {
                    Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    RingtoneManager.getRingtone(ClientSingleton.getApplicationContext(), notificationSoundUri).play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Uses its own local Vibrator, so stop() does not cancel it. The do-while runs with j = 0 and
     * then j = 1, which gives two 300 ms pulses 500 ms apart before cancel().
     */
    public void singleVibro() {
        ThreadPoolManager.getInstance().execute(()->{
            Vibrator v = (Vibrator) ClientSingleton.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                int j = 0;
                try {
                    do {
                        v.vibrate(300);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    } while (j++ < 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                v.cancel();
            }
        });
    }

    /**
     * Plays a looping ringtone on the music stream, with ringin.wav as the asset fallback.
     */
    private void playRingtoneWithMediaPlayer() {
        playRingtoneWithMediaPlayer(AudioManager.STREAM_MUSIC, ringinFile, false);
    }
    /**
     * Only runs while no line is working. It sets audio route 2 when Bluetooth is connected and 8
     * otherwise, and plays dindon.wav once. After 500 ms the route goes back to 1, but only if
     * still no line is working.
     */
    public void playNotificationWithMediaPlayer() {
        if (ClientSingleton.getClassSingleton().getWorkingLines() == 0) {
            ClientSingleton.getClassSingleton().setAudioRoute(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ? 2 : 8);
            playRingtoneWithMediaPlayer(AudioManager.STREAM_NOTIFICATION, dindonFile, true);
            TimerExecutor.getInstance().setMyAction(()->{
                if (ClientSingleton.getClassSingleton().getWorkingLines() == 0)
                    ClientSingleton.getClassSingleton().setAudioRoute(1);
            }).startWithDelay(500);
        }
    }

    /**
     * Single plays use the default notification sound and otherwise getRingtoneUri() is used. The
     * parameter hides the ringinFile field. ringing is set here as well, so this path also blocks
     * playByRingtone re-entry.
     */
    private void playRingtoneWithMediaPlayer(int stream, String ringinFile,  boolean isSingle) {
            Uri notificationSoundUri = isSingle ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : getRingtoneUri();
            ClientSingleton.toLog(TAG, "playRingtoneWithMediaPlayer stream=" + stream + " ringinFile=" + ringinFile
                            + " isSingle = " + isSingle+ " notificationSoundUri=" + notificationSoundUri);
            ringing = true;
            mediaPlayer = new MediaPlayer();
            if (ClientSingleton.getClassSingleton().isChromeOS()) {
                if (playRingIn(ringinFile))
                    return;
            }else
                try {
                    mediaPlayer.setDataSource(ClientSingleton.getApplicationContext(), notificationSoundUri);
                } catch (IOException e1) {
                    ClientSingleton.toLog(TAG, "playRingtoneWithMediaPlayer error (io) =" + e1.getMessage());
                    // After an IOException the player is reset so it can take the asset source
                    // instead. If the asset fails too, playRingIn returns true and the method
                    // stops.
                    mediaPlayer.reset();
                    if (playRingIn(ringinFile))
                        return;
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "playRingtoneWithMediaPlayer error (null) =" + e.getMessage());
                    closeMediaPlayer();
                    return;
                }
            mediaPlayer.setAudioStreamType(stream);
            // A single play clears ringing when it completes, and the player is then closed. A
            // ringing play restarts from the start until stop() clears ringing.
            mediaPlayer.setOnCompletionListener(mp -> {
                if (isSingle)
                    ringing = false;
                if (!ringing) {
                    closeMediaPlayer();
                    return;
                }
                if (mp != null) {
                    mp.start();
                }
            });

            try {
                // prepare() is synchronous. On failure the player is closed, so nothing is left
                // half set up.
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                closeMediaPlayer();
                return;
            }
            mediaPlayer.setOnSeekCompleteListener(mp -> {
                mp.stop();
                mp.start();
            });
            AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // The player gain is taken from the stream's current volume index, so with index 0 the
            // player is silent.
            float volume = audioManager.getStreamVolume(stream);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
    }

    /**
     * The return value is inverted: true means the asset could not be set and the player has
     * already been closed, so the caller must return. false means the data source is set and
     * preparation can continue.
     */
    private boolean playRingIn(String ringinFile) {
        ClientSingleton.toLog(TAG, "playRingIn playFile=" + ringinFile);
        try {
            AssetFileDescriptor descriptor = ClientSingleton.getApplicationContext().getAssets().openFd(ringinFile);
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is closed right after setDataSource has taken it.
            descriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
            closeMediaPlayer();
            return true;
        }
        return false;
    }

    /**
     * Only writes the current audio, call and line conditions to the log and changes nothing.
     */
    private void printStates() {
        ClientSingleton.toLog(RingtoneService.class.getSimpleName(), "isSilentMode() =" + isSilentMode()+ " isVibrate()=" + isVibrate() +
                "\nringing=" + ringing + " vibroOn=" + vibroOn +
                " throwBluetooth="+ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()+
                " throwHeadset="+ClientSingleton.getClassSingleton().isHeadsetConnected()+
                "\nhasPhoneCall()="+ PhoneCallManager.getInstance().hasPhoneCall()+
                "\nClientSingleton.getClassSingleton().isHaveFirstLineCall()="+ClientSingleton.getClassSingleton().isHaveFirstLineCall()+
                "\nClientSingleton.getClassSingleton().isShortDistance() ="+ClientSingleton.getClassSingleton().isShortDistance()+
                "\nClientSingleton.getClassSingleton().getWorkingLines() "+ClientSingleton.getClassSingleton().getWorkingLines());
    }

    /**
     * ringingTone is set before the generator is created, so start()'s guard already sees the tone
     * in progress. The generator uses the alarm stream at volume 50 on its 0 to 100 scale.
     */
    private void playToneWithToneGenerator() {
        ClientSingleton.toLog(TAG, "playToneWithToneGenerator");
        ringingTone = true;
        ToneGenerator toneGenerator = null;
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        } catch (RuntimeException e) {
            ClientSingleton.toLog(TAG, "Failed to create ToneGenerator." + e.getMessage());
            mState = STATE_OFF;
            ringingTone = false;
            return;
        }
        try {
            int toneType = 43;
            ClientSingleton.toLog(TAG, "playToneGeneratorTone: toneType=" + toneType);
            // The whole loop runs while holding this object's monitor, so another call waits at
            // this block. STATE_ON marks that a loop is active.
            synchronized (this) {
                if (mState != STATE_OFF) {
                    return;
                }
                mState = STATE_ON;
                // needPlay starts at 6 so the tone starts at once. After that it restarts every
                // six one-second sleeps, about 6 seconds, until ringingTone is cleared.
                int needPlay = 6;
                while (ringingTone) {
                    if (needPlay == 6) {
                        toneGenerator.startTone(toneType);
                        needPlay = 0;
                        continue;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    needPlay++;
                }
            }
        } finally {
            // The finally block runs on every exit, including the early return, so the generator
            // is always released and both flags are reset.
            mState = STATE_OFF;
            ringingTone = false;
            if (toneGenerator != null)
                toneGenerator.release();
        }
    }

    /**
     * Sets mState back to STATE_OFF under the monitor, which lets the next
     * playToneWithToneGenerator call enter its loop.
     */
    private void stopTone() {
        synchronized (this) {
            if (mState == STATE_ON) {
                // Wake up any threads waiting for the tone to stop playing.
                Log.d(TAG, "Stopping the tone ");
                notify();
            }
            mState = STATE_OFF;
        }
    }

    /**
     * From API 29, a new external audio MediaStore entry is inserted and the whole file is copied
     * into it as one byte array. Any failure, including a null insert result, returns false. On
     * older versions, rows with the same file path are deleted before inserting by path. The type
     * decides which flag is set, and any other type gets neither flag. The resulting URI becomes
     * the actual default for that type.
     */
    private boolean SetAsRingtoneOrNotification(File k, int ringtoneType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, k.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        if (RingtoneManager.TYPE_RINGTONE == ringtoneType) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == ringtoneType) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = ClientSingleton.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream os = ClientSingleton.getApplicationContext().getContentResolver().openOutputStream(uri)) {
                // The buffer is sized from the file length cast to int and filled by a single read
                // call.
                int size = (int) k.length();
                byte[] bytes = new byte[size];
                try {
                    final BufferedInputStream buf = new BufferedInputStream(new FileInputStream(k));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    os.write(bytes);
                    os.close();
                    os.flush();
                } catch (IOException e) {
                    return  false;
                }
                    } catch(Exception e){
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(ClientSingleton.getApplicationContext(), ringtoneType, uri);
            return true;
        } else {
            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
            ClientSingleton.getApplicationContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{k.getAbsolutePath()});
            Uri newUri = ClientSingleton.getApplicationContext().getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(ClientSingleton.getApplicationContext(), ringtoneType, newUri);
            ClientSingleton.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath()), values);
            return true;
        }
    }

    /**
     * On Android File.pathSeparator is ':' and File.separator is '/', so the result is
     * android.resource:/<package>/raw/<path>. The two methods below differ only in the resource
     * folder.
     */
    private Uri getRawUri(String path) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + ClientSingleton.getApplicationContext().getPackageName() + "/raw/" + path);
    }
    private Uri getDrawableUri(String path) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + ClientSingleton.getApplicationContext().getPackageName() + "/drawable/" + path);
    }
    private Uri getMipmapUri(String path) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator + File.separator + ClientSingleton.getApplicationContext().getPackageName() + "/mipmap/" + path);
    }

    /**
     * Reflects only the tone-loop flag, so it returns true even while a Ringtone, MediaPlayer or
     * vibration is still running.
     */
    public boolean isRingtoneStopped() {
        return !ringingTone;
    }
}
