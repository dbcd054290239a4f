/*
 * The surface a chat video plays on: a TextureView that passes its surface texture events to the
 * VideoViewer holding it.
 */
package smile.android.api.util.viewers.video.video;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class VideoContentViewer extends TextureView implements TextureView.SurfaceTextureListener {

    private final VideoViewer videoViewer;

    public VideoContentViewer(VideoViewer videoViewer) {
        super(videoViewer.getViewContext());
        this.videoViewer = videoViewer;
        initVideoView();
    }

    /** Listens to the surface texture again (after the view came back to a window). */
    public void initVideoView() {
        setSurfaceTextureListener(this);
        if (isAvailable())
            videoViewer.onSurfaceTextureAvailable(getSurfaceTexture());
    }

    /** A TextureView draws no background: a see-through colour makes the view non-opaque. */
    @Override
    public void setBackgroundColor(int color) {
        setOpaque(android.graphics.Color.alpha(color) == 0xff);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        videoViewer.onSurfaceTextureAvailable(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        videoViewer.onSurfaceTextureSizeChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return videoViewer.onSurfaceTextureDestroyed();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
