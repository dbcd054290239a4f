/*
 * The video pane of a call: the far end's picture (a VideoPlayer the phone draws into), the own
 * camera's preview in a corner, and mute, camera and hang-up buttons that hide a few seconds after
 * the last touch. closeLayout takes the picture back from the phone and drops the views.
 */
package smile.android.api.video.videoscreen;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lti.civil.VideoFormat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.VideoChannel;
import smile.android.api.video.VideoPlayer;
import smile.cti.client.LineInfo;

public class VideoCallScreen {
    /** The buttons hide this long after they were shown or touched. */
    static final long BUTTONS_TIME = 5000;

    private final View videopane;
    private final LineInfo lineInfo;
    private final LinearLayout llVideoRemote;
    private final ViewGroup flVideoCamera;
    private final View llVideoButtons;
    private final View ivVideoMute;
    private VideoPlayer videoPlayer;
    private boolean mute;
    private final Runnable hideButtons = this::hideButtons;

    public VideoCallScreen(View videopane, LineInfo lineInfo) {
        this.videopane = videopane;
        this.lineInfo = lineInfo;
        llVideoRemote = videopane.findViewById(R.id.llVideoRemote);
        flVideoCamera = videopane.findViewById(R.id.flVideoCamera);
        llVideoButtons = videopane.findViewById(R.id.llVideoButtons);
        ivVideoMute = videopane.findViewById(R.id.ivVideoMute);
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        singleton.getImageCache().setSvgToMyView(videopane.findViewById(R.id.ivVideoHangUp), R.raw.ic_second_hangup);
        singleton.getImageCache().setSvgToMyView(videopane.findViewById(R.id.ivVideoCamera), R.raw.profile_video_off);
        ivVideoMute.setOnClickListener(v -> {
            // read once: the call screen hears the change at once, on this thread, and sets mute first
            boolean on = !mute;
            singleton.setMicrophoneMute(on);
            setMicrophoneMute(on);
        });
        videopane.findViewById(R.id.ivVideoCamera).setOnClickListener(v -> {
            boolean on = !singleton.getClientConnector().isCapturing();
            singleton.getClientConnector().setCapturing(on);
            flVideoCamera.setVisibility(on ? View.VISIBLE : View.GONE);
        });
        videopane.findViewById(R.id.ivVideoHangUp).setOnClickListener(v -> singleton.dropCall(lineInfo));

        videoPlayer = new VideoPlayer(new VideoFormat(VideoFormat.RGB24, 0, 0, 0));
        llVideoRemote.addView(videoPlayer.getVideoTexture(this),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        singleton.getClientConnector().setDisplayChannel(videoPlayer);
        flVideoCamera.addView(VideoChannel.createCameraView(videopane.getContext()));
        resetOntouchListener();
    }

    /** The far end's picture and the camera preview stop showing. */
    public void closeViewers() {
        if (videoPlayer != null) {
            ClientSingleton.getClassSingleton().getClientConnector().setDisplayChannel(null);
            videoPlayer.stopImagePainter();
            videoPlayer = null;
        }
        VideoChannel.releaseCameraView();
        llVideoRemote.removeAllViews();
        flVideoCamera.removeAllViews();
    }

    public void hideCameraLayout() {
        flVideoCamera.post(() -> flVideoCamera.setVisibility(View.GONE));
    }

    /** Shows the buttons and hides them again after BUTTONS_TIME. */
    public void initViewTimer() {
        videopane.post(() -> {
            llVideoButtons.setVisibility(View.VISIBLE);
            videopane.removeCallbacks(hideButtons);
            videopane.postDelayed(hideButtons, BUTTONS_TIME);
        });
    }

    public void hideButtons() {
        videopane.post(() -> llVideoButtons.setVisibility(View.GONE));
    }

    /** Closes the viewers; with stopCamera the capture stops too. */
    public void closeLayout(boolean stopCamera) {
        videopane.removeCallbacks(hideButtons);
        closeViewers();
        if (stopCamera)
            VideoChannel.stopCamera();
    }

    /** A touch on the pane brings the buttons back. */
    public void resetOntouchListener() {
        videopane.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                initViewTimer();
            return false;
        });
    }

    public void setLayoutsVisible() {
        llVideoRemote.setVisibility(View.VISIBLE);
        flVideoCamera.setVisibility(View.VISIBLE);
        llVideoButtons.setVisibility(View.VISIBLE);
    }

    public void setMicrophoneMute(boolean mute) {
        this.mute = mute;
        ivVideoMute.post(() -> ivVideoMute.setAlpha(mute ? 0.5f : 1f));
    }
}
