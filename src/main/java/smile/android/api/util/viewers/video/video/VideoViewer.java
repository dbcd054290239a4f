/*
 * A full-size RelativeLayout that stacks a video surface, an indeterminate progress spinner and a
 * play button, and drives a VideoContentPlayer supplied from outside. Tapping the button either
 * resumes a player in state 4, or shows the surface and spinner and opens and starts the video 200
 * ms later. Tapping the surface pauses a player in state 3 and brings the button back. Surface
 * texture events reach this view through its public callbacks; the texture is stored and the
 * player is rebound. setVideoContentPlayer must come before setMessageInfo, because setMessageInfo
 * reaches onAttached, which uses the player without a null check.
 */
package smile.android.api.util.viewers.video.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class VideoViewer extends RelativeLayout {
    private String TAG = "VideoView";

    private Context mContext;
    private MessageInfo messageInfo;
    private ProgressBar mProgressBar;
    private MyImageView mImageButton;
    /**
     * Created with no Looper argument, so it binds to the thread that runs the constructor, and
     * the delayed play runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    private VideoContentViewer videoContentViewer;
    private VideoContentPlayer videoContentPlayer;
    private SurfaceTexture mSurfaceTexture;

    public VideoViewer(Context context) {
        super(context);
        init(context);
    }

    public VideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public Context getViewContext() {
        return mContext;
    }

    private void init(Context context) {
        this.mContext = context;

        // -1 is MATCH_PARENT, so all three children fill the layout. They are drawn in the order
        // added: the button over the spinner, over the surface.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        lp.addRule(CENTER_IN_PARENT);

        this.videoContentViewer = new VideoContentViewer(this);
        this.videoContentViewer.setLayoutParams(lp);
        this.videoContentViewer.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        this.videoContentViewer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only state 3 is paused. The button is shown even when there is no player or it
                // is in another state.
                if (videoContentPlayer != null) {
                    if (videoContentPlayer.getCurrentState() == 3) {
                        videoContentPlayer.pause();
                    }
                }
                mImageButton.setVisibility(VISIBLE);
            }
        });
        addView(videoContentViewer, lp);

        Drawable drawable;
        // The theme-aware getDrawable overload exists from API 21 on; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = mContext.getResources().getDrawable(R.drawable.progressbar_custom, mContext.getTheme());
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.progressbar_custom);
        }

        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(drawable);
        mProgressBar.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, lp);

        mImageButton = new MyImageView(mContext);
        mImageButton.setLayoutParams(lp);

        // If the image cache throws, the button is never added and gets no click listener, but
        // other methods still change its visibility.
        try {
            Bitmap bmp = ClientSingleton.getClassSingleton().getImageCache().getImage(R.drawable.play);
            mImageButton.setImageBitmap(bmp);
            mImageButton.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            mImageButton.setScaleType(ImageView.ScaleType.CENTER);
            addView(mImageButton, lp);
            mImageButton.setVisibility(VISIBLE);
            mImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mImageButton.setVisibility(GONE);
                    // Resume path: the player is only started, without reopening, after the
                    // keyboard-hide broadcast. Any other state, including no player, takes the
                    // open-and-start path below.
                    if (videoContentPlayer != null && videoContentPlayer.getCurrentState() == 4) {
                        Intent intent = new Intent(Constants.HIDE_KEYBOARD);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        videoContentPlayer.start();
                        if (videoContentViewer.getVisibility() == GONE) {
                            videoContentViewer.setVisibility(VISIBLE);
                        }
                    } else {
                        videoContentViewer.setVisibility(VISIBLE);
                        mProgressBar.setVisibility(VISIBLE);

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable requires a player to be set by the time it runs.
                                // messageInfo is cast to FileInfo, so it must be a FileInfo.
                                videoContentPlayer.setVideoContentViewer(VideoViewer.this, (FileInfo) messageInfo);
                                videoContentPlayer.openVideo();
                                videoContentPlayer.start();
                            }
                        }, 200);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startPlaying() {
        // Only hides the spinner; the play button keeps whatever visibility it has.
        mProgressBar.setVisibility(GONE);
    }

    public void stopPlaying() {
        mImageButton.setVisibility(VISIBLE);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface) {
        // Kept for getSurfaceTexture. The player is rebound so it can pick up the new texture.
        mSurfaceTexture = surface;
        if (videoContentPlayer != null) {
            videoContentPlayer.setVideoContentViewer(VideoViewer.this, (FileInfo) messageInfo);
        }
    }

    public void onSurfaceTextureSizeChanged(int width, int height) {
        if (videoContentPlayer != null) {
            videoContentPlayer.onSurfaceTextureSizeChanged(width, height);
        }
    }

    public boolean onSurfaceTextureDestroyed() {
        // Playback is stopped before the player is told the surface is gone, and the button is
        // shown again so the user can restart.
        if (videoContentPlayer != null) {
            videoContentPlayer.stopPlayback();
            videoContentPlayer.onSurfaceTextureDestroyed();
        }
        if (mImageButton.getVisibility() == GONE) {
            mImageButton.setVisibility(VISIBLE);
        }
        return false;
    }

    public void setSize(Bitmap bitmap) {
        // Changes the existing layout params in place, so the view must already have params. No
        // new layout is requested here, so the size applies at the next layout pass.
        getLayoutParams().width = bitmap.getWidth();
        getLayoutParams().height = bitmap.getHeight();
    }

    public void setMessageInfo(MessageInfo messageInfo) {
        if (videoContentPlayer != null) {
            videoContentPlayer.stopPlayback();
        }
        if (mImageButton.getVisibility() == GONE) {
            mImageButton.setVisibility(VISIBLE);
        }
        // A null argument keeps the previous message, but playback is still stopped and the video
        // reopened.
        if (messageInfo != null) {
            this.messageInfo = messageInfo;
        }
        onAttached();
    }

    public void setVideoContentPlayer(VideoContentPlayer videoContentPlayer) {
        this.videoContentPlayer = videoContentPlayer;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching rebuilds the surface and reopens the video only when both the player and a
        // message are present.
        if(videoContentPlayer != null && messageInfo != null) {
            videoContentViewer.initVideoView();
            onAttached();
        }
    }

    private void onAttached() {
        // No null checks here: callers must make sure a player is set, and messageInfo must be a
        // FileInfo or null for the cast to succeed.
        videoContentPlayer.setVideoContentViewer(this, (FileInfo) messageInfo);
        videoContentPlayer.openVideo();
    }
}
