/*
 * Plays a chat message's video file with a MediaPlayer onto the surface of a VideoViewer. Its
 * states are those getCurrentState gives: STATE_ERROR, STATE_IDLE, STATE_PREPARING,
 * STATE_PREPARED, STATE_PLAYING (3), STATE_PAUSED (4), STATE_PLAYBACK_COMPLETED. start before the
 * file is prepared plays it as soon as it is; the viewer is told when playing starts and ends.
 */
package smile.android.api.util.viewers.video.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;

public class VideoContentPlayer {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    private MediaPlayer mediaPlayer;
    private VideoViewer videoViewer;
    private FileInfo fileInfo;
    private Surface surface;
    private int currentState = STATE_IDLE;
    private boolean startWhenPrepared;

    public int getCurrentState() {
        return currentState;
    }

    /** The viewer and the file to play; the player draws on the viewer's surface when it has one. */
    public void setVideoContentViewer(VideoViewer videoViewer, FileInfo fileInfo) {
        this.videoViewer = videoViewer;
        this.fileInfo = fileInfo;
        SurfaceTexture texture = videoViewer.getSurfaceTexture();
        if (texture != null && (surface == null || !surface.isValid())) {
            surface = new Surface(texture);
            if (mediaPlayer != null)
                mediaPlayer.setSurface(surface);
        }
    }

    /** Opens the file and prepares it; nothing while the file is not there. */
    public void openVideo() {
        if (fileInfo == null || fileInfo.getFilePath() == null)
            return;
        release();
        startWhenPrepared = false;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mp -> {
                currentState = STATE_PREPARED;
                if (startWhenPrepared)
                    start();
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                currentState = STATE_PLAYBACK_COMPLETED;
                videoViewer.stopPlaying();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                currentState = STATE_ERROR;
                videoViewer.startPlaying();
                videoViewer.stopPlaying();
                return true;
            });
            mediaPlayer.setDataSource(fileInfo.getFilePath());
            if (surface != null)
                mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            ClientSingleton.toLog("VideoContentPlayer", "openVideo " + e);
            currentState = STATE_ERROR;
            videoViewer.stopPlaying();
        }
    }

    public void start() {
        if (currentState == STATE_PREPARED || currentState == STATE_PAUSED || currentState == STATE_PLAYBACK_COMPLETED) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
            videoViewer.startPlaying();
        } else if (currentState == STATE_PREPARING) {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        if (currentState == STATE_PLAYING) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null && (currentState == STATE_PLAYING || currentState == STATE_PAUSED))
            mediaPlayer.stop();
        release();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentState = STATE_IDLE;
    }

    /** The surface's new size: the picture is scaled to fit it with its own aspect ratio. */
    public void onSurfaceTextureSizeChanged(int width, int height) {
        if (mediaPlayer == null || videoViewer == null || mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0)
            return;
        float video = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
        float view = (float) width / height;
        android.graphics.Matrix m = new android.graphics.Matrix();
        if (video > view)
            m.setScale(1f, view / video, width / 2f, height / 2f);
        else
            m.setScale(video / view, 1f, width / 2f, height / 2f);
        ((VideoContentViewer) videoViewer.getChildAt(0)).setTransform(m);
    }

    /** The surface is gone: the player draws nowhere until the next one. */
    public void onSurfaceTextureDestroyed() {
        if (mediaPlayer != null)
            mediaPlayer.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
