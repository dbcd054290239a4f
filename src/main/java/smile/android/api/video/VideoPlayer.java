/*
 * Takes decoded frames through DisplayPane, passes them to a VideoPlayerView and sizes that view
 * to the screen. getVideoTexture must run first, because drawImage, stopImagePainter,
 * rotateDisplay and resize all use the view it creates. Each frame is copied into a reused buffer,
 * and its size is stored for the private resize. resize turns a frame size and orientation into
 * screen dimensions through calculateSampleSize, then lays the view out on its own thread.
 */
package smile.android.api.video;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.lti.civil.VideoFormat;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.client.LineInfo;
import smile.cti.phone.video.DisplayPane;

public class VideoPlayer implements DisplayPane {

    public static String VIDEOCALL_FIRST_FRAME_RECIEVED = "smile.uccproject.activities.VideoCall.firstFrameReceived";


    private final Context context;
    private final VideoFormat decoderVideoFormat;

    private int frameWidth;
    private int frameHeight;

    /**
     * This starts true, drawImage clears it on the first frame, stopImagePainter sets it again,
     * and resize clears it.
     */
    private boolean awaitingFirstFrame = true;

    /**
     * Holds the latest frame; the view receives this copy, not the caller's buffer.
     */
    private byte[] data;

    private LinearLayout linearLayout;

    private VideoPlayerView videoPlayerSurfaceTextureView;

    public VideoPlayer(VideoFormat decoderVideoFormat){
        ClientSingleton.toLog("VideoPlayer", "init");
        this.context = ClientSingleton.getApplicationContext();
        this.decoderVideoFormat = decoderVideoFormat;
    }

    public VideoPlayerView getVideoTexture(final VideoCallScreen videoCallScreen) {
        // A new view bound to this player is built on each call and replaces the one that frames
        // and layout go to.
        videoPlayerSurfaceTextureView = new VideoPlayerView(context, this);
        videoPlayerSurfaceTextureView.setZOrderMediaOverlay(false);
        ClientSingleton.toLog("VideoPlayer", "ImagePainter created videoPlayerSurfaceTextureView " +
                videoPlayerSurfaceTextureView.getWidth() + "x" + videoPlayerSurfaceTextureView.getHeight());
        return videoPlayerSurfaceTextureView;
    }

    public void stopImagePainter() {
        ClientSingleton.toLog("VideoPlayer", "ImagePainter stoped");
        videoPlayerSurfaceTextureView.stopImagePainter();
        awaitingFirstFrame = true;      // re-arm the first received frame notification
        this.data = null;
    }

    @Override
    public void drawImage(byte[] rgbBuf, int width, int height, int rotation, boolean flip) {
        // Null or empty buffers are dropped before the stored size, the buffer or the first-frame
        // flag change.
        if(rgbBuf == null || rgbBuf.length == 0) return;
        frameWidth = width;
        frameHeight = height;
        // The array is reallocated only when the length changes, so a run of frames of the same
        // size reuses one array.
        if(data == null || data.length != rgbBuf.length){
            data = new byte[rgbBuf.length];
        }

        // The notification fires once per arming, before the frame reaches the view.
        if (awaitingFirstFrame) {
            awaitingFirstFrame = false;
            ClientSingleton.getClassSingleton().firstFrameReceived();
        }
        // After the check above, data is always the same length as rgbBuf, so the whole frame is
        // copied.
        System.arraycopy(rgbBuf, 0, data, 0, data.length);
        // An exception from the view is logged and not rethrown, so the caller of drawImage never
        // sees it.
        try {
            videoPlayerSurfaceTextureView.onViewFrame(data, frameWidth, frameHeight);
        } catch (Exception e){
            ClientSingleton.toLog("VideoPlayer", "Error: " + ClientApplication.errorToString(e));
        }
    }

    @Override
    public String getPixelFormat() {
        ClientSingleton.toLog("VideoPlayer", "getPixelFormat=" + decoderVideoFormat.getType());
        return decoderVideoFormat.getType();
    }

    public void rotateDisplay(int orientation){
        videoPlayerSurfaceTextureView.resizePane(orientation);
    }

    private void resize(){
        // Uses the current display orientation and the size of the latest frame drawn.
        resize(ClientSingleton.getClassSingleton().getDisplayOrientation(), frameWidth, frameHeight);
    }

    public void resize(int orientation, int drawWidth, int drawHeight){
        Pair<Double, Double> imageSize = calculateSampleSize(orientation, (double) drawWidth, (double) drawHeight);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "resize orientation=" + orientation +
                " size=" + drawWidth + "x" + drawHeight + " aspect=" + imageSize);
        final int imageWidth = imageSize.first.intValue();
        final int imageHeight = imageSize.second.intValue();
        
        // After a resize, a later frame sends no first-frame notification until stopImagePainter
        // sets the flag again.
        awaitingFirstFrame = false;
        // The view's parent must be a LinearLayout, or this cast throws.
        final LinearLayout relativeLayout = (LinearLayout) videoPlayerSurfaceTextureView.getParent();
        
        // Layout changes run in a posted task on the view's thread, using values captured from the
        // call.
        videoPlayerSurfaceTextureView.post(() -> {
            int height = imageHeight;
            int topMargin = 0;
            if(orientation == Configuration.ORIENTATION_PORTRAIT){
                // height becomes the bottom edge. With SCREEN_HEIGHT 1920 and an image height of
                // 1080, topMargin is 420 and the view spans 420 to 1500.
                if(height < ClientApplication.SCREEN_HEIGHT) {
                    topMargin = (ClientApplication.SCREEN_HEIGHT - height) / 2;
                    height = height + topMargin;
                }
                // This centres the image across the screen width. With an image width of 1440 and
                // SCREEN_WIDTH 1080, leftMargin is 180 and the view runs from -180 to 1260,
                // cropping both sides equally.
                int leftMargin = (imageWidth - ClientApplication.SCREEN_WIDTH) / 2;
                videoPlayerSurfaceTextureView.layout(-leftMargin, topMargin, ClientApplication.SCREEN_WIDTH + leftMargin, height);
                ViewGroup.LayoutParams layoutParams = videoPlayerSurfaceTextureView.getLayoutParams();
                // The laid-out size is copied into the layout params so that the next layout pass
                // keeps it.
                layoutParams.width = videoPlayerSurfaceTextureView.getWidth();
                layoutParams.height = videoPlayerSurfaceTextureView.getHeight();
                videoPlayerSurfaceTextureView.setLayoutParams(layoutParams);
            } else {
                // Outside portrait, the parent is first forced to full screen and the image is
                // then centred on both axes. With a 1920x1080 screen and a 1440x1080 image, the
                // view spans 240 to 1680 across and 0 to 1080 down.
                int leftMargin = (ClientApplication.SCREEN_WIDTH - imageWidth) / 2;
                topMargin = (ClientApplication.SCREEN_HEIGHT - height) / 2;
                relativeLayout.layout(0,0,ClientApplication.SCREEN_WIDTH, ClientApplication.SCREEN_HEIGHT);
                relativeLayout.getLayoutParams().width = ClientApplication.SCREEN_WIDTH;
                relativeLayout.getLayoutParams().height = ClientApplication.SCREEN_HEIGHT;

                videoPlayerSurfaceTextureView.layout(leftMargin, topMargin, imageWidth + leftMargin, height + topMargin);
                ViewGroup.LayoutParams layoutParams = videoPlayerSurfaceTextureView.getLayoutParams();
                layoutParams.width = videoPlayerSurfaceTextureView.getWidth();
                layoutParams.height = videoPlayerSurfaceTextureView.getHeight();
                videoPlayerSurfaceTextureView.setLayoutParams(layoutParams);
            }

            ClientSingleton.toLog(this.getClass().getSimpleName(), "resize relativeLayout " + relativeLayout.getWidth() + "x" +
                    relativeLayout.getHeight() + " x=" + relativeLayout.getX() + " y=" + relativeLayout.getY());
            ClientSingleton.toLog(this.getClass().getSimpleName(), "resize videoPlayerSurfaceTextureView " + videoPlayerSurfaceTextureView.getWidth() +
                    "x" + videoPlayerSurfaceTextureView.getHeight() + " x=" + videoPlayerSurfaceTextureView.getX() +
                    " y=" + videoPlayerSurfaceTextureView.getY());
        });
    }

    // Calculate image width and height in the screen
    private Pair<Double, Double> calculateSampleSize(int orientation, double width, double height) {
        double resultWidth;
        double resultHeight;
        // A wide frame outside landscape is fitted to the screen width. For 640x480 and
        // SCREEN_WIDTH 1080, the result is 1080x810. In landscape it fills the screen height, so
        // with SCREEN_HEIGHT 1080 the width becomes 1440.
        if(width > height){
            if(orientation != Configuration.ORIENTATION_LANDSCAPE){
                resultHeight = height / (width / ClientApplication.SCREEN_WIDTH);
                resultWidth = ClientApplication.SCREEN_WIDTH;
            } else {
                resultHeight = ClientApplication.SCREEN_HEIGHT;
                resultWidth = width / (height / (double) ClientApplication.SCREEN_HEIGHT);
            }
        } else if (height > width){
            // A tall frame outside portrait fills the screen height, and its width scales by the
            // same ratio.
            if(orientation != Configuration.ORIENTATION_PORTRAIT){
                resultWidth = width / (height / ClientApplication.SCREEN_HEIGHT);
                resultHeight = ClientApplication.SCREEN_HEIGHT;
            } else {
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                // In portrait, if the active line has state 5 or more than one contact, the frame
                // is fitted to the screen width. Otherwise it fills the screen height, and its
                // width may exceed the screen, which resize then centres.
                if(lineInfo != null && (lineInfo.getState() == 5 || lineInfo.getContacts().size() > 1)){
                    resultHeight = height / (width / ClientApplication.SCREEN_WIDTH);
                    resultWidth = ClientApplication.SCREEN_WIDTH;
                } else {
                    resultHeight = ClientApplication.SCREEN_HEIGHT;
                    resultWidth = width / (height / (double) ClientApplication.SCREEN_HEIGHT);
                }
            }
        } else {
            // A square frame is given the full screen size on both axes, whatever its aspect
            // ratio.
            resultHeight = ClientApplication.SCREEN_HEIGHT;
            resultWidth = ClientApplication.SCREEN_WIDTH;
        }

        // first is the width and second is the height, as resize reads them.
        return new Pair<>(resultWidth, resultHeight);
    }
}
