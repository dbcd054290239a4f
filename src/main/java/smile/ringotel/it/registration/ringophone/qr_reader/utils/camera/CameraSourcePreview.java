/*
 * Holds one SurfaceView that fills the whole view and starts a CameraSource on it once both a
 * source has been given and the surface exists, whichever comes first. The surface callbacks keep
 * surfaceAvailable up to date, and start and surfaceCreated both go through startIfReady.
 */
package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows a camera source's preview on a surface filling this view; the camera starts once the
 * surface exists.
 */
public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        // Passing null stops the source already held before it is dropped.
        if (cameraSource == null)
            stop();
        this.cameraSource = cameraSource;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        // Both are needed: a source given before the surface exists waits for surfaceCreated to
        // start it.
        if (cameraSource != null && surfaceAvailable)
            cameraSource.start(surfaceView.getHolder());
    }

    public void stop() {
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            // Dropped after release, so a later stop or release does nothing until start is given
            // a new source.
            cameraSource = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Camera unavailable", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared, so a later start waits for a new surface.
        surfaceAvailable = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child gets the full size of this view.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
}
