/*
 * The far end's picture: each RGB24 frame from its VideoPlayer becomes the view's bitmap, which
 * is drawn scaled onto the surface. A frame of a new size lays the view out again through the
 * player; stopImagePainter drops the picture.
 */
package smile.android.api.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;

import smile.android.api.mainclasses.ClientSingleton;

public class VideoPlayerView extends SurfaceView {

    private final VideoPlayer videoPlayer;
    private volatile Bitmap bitmap;
    private int[] pixels;

    public VideoPlayerView(Context context, VideoPlayer videoPlayer) {
        super(context);
        this.videoPlayer = videoPlayer;
    }

    /** Takes one frame of width x height RGB24 pixels. */
    public synchronized void onViewFrame(byte[] rgb, int width, int height) {
        boolean newSize = bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height;
        Bitmap frame = newSize ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : bitmap;
        if (newSize)
            pixels = new int[width * height];
        for (int i = 0, j = 0; i < pixels.length; i++, j += 3)
            pixels[i] = Color.rgb(rgb[j] & 0xff, rgb[j + 1] & 0xff, rgb[j + 2] & 0xff);
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
        if (newSize && getParent() != null)
            videoPlayer.resize(ClientSingleton.getClassSingleton().getDisplayOrientation(), width, height);
        bitmap = frame;
        Surface surface = getHolder().getSurface();
        Canvas canvas = surface != null && surface.isValid() ? getHolder().lockCanvas() : null;
        if (canvas != null) {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /** Lays the view out again for the orientation and the last frame's size. */
    public synchronized void resizePane(int orientation) {
        if (bitmap != null)
            videoPlayer.resize(orientation, bitmap.getWidth(), bitmap.getHeight());
    }

    public synchronized void stopImagePainter() {
        bitmap = null;
        pixels = null;
    }
}
