/*
 * Shows the camera preview of a capture stream: while its surface exists, the stream draws its
 * preview into it. release detaches the preview from the stream.
 */
package smile.android.api.video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraSurfaceTextureView extends SurfaceView implements SurfaceHolder.Callback {

    private AVCaptureStream captureStream;

    public CameraSurfaceTextureView(Context context, AVCaptureStream captureStream) {
        super(context);
        this.captureStream = captureStream;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (captureStream != null)
            captureStream.setPreviewDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (captureStream != null)
            captureStream.setPreviewDisplay(null);
    }

    public void release() {
        getHolder().removeCallback(this);
        if (captureStream != null)
            captureStream.setPreviewDisplay(null);
        captureStream = null;
    }
}
