/*
 * Opens a camera, sets its preview size, frame rate and format, and passes each preview frame to a
 * Vision detector as a Frame. A caller configures it through Builder, then calls start with a
 * surface holder; stop closes the camera and release also releases the detector. The requested
 * size and rate are matched against what the camera supports. start and stop are synchronized on
 * the instance and share the camera field, so a second start does nothing until stop has run.
 */
package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera as a source of frames for a detector: opens the camera facing the requested side,
 * shows its preview on a surface and hands each preview frame (NV21) to the detector.
 */
public class CameraSource {

    private final Detector<?> detector;
    /**
     * Defaults used when the Builder leaves them unset: back camera, 1024x768 preview, 30 fps.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024, requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode, flashMode;
    private Camera camera;
    /**
     * Counts frames so each frame handed to the detector gets its own increasing id.
     */
    private int frameId;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // Calling start again while the camera is open keeps the running camera.
        if (camera != null)
            return this;
        camera = Camera.open(cameraId());
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        // With no supported size list the camera keeps its own preview size.
        if (size != null)
            parameters.setPreviewSize(size.width, size.height);
        int[] range = fpsRange(parameters.getSupportedPreviewFpsRange());
        // Frame-rate ranges are in thousandths of a frame per second, as fpsRange produces them.
        if (range != null)
            parameters.setPreviewFpsRange(range[0], range[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A focus or flash mode is applied only when the camera lists it, so an unsupported mode
        // is ignored rather than failing setParameters.
        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode))
            parameters.setFocusMode(focusMode);
        if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode))
            parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
        // Every preview frame goes to onFrame until stop clears the callback.
        camera.setPreviewCallback((data, cam) -> onFrame(data, cam));
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    private void onFrame(byte[] data, Camera cam) {
        if (data == null)
            return;
        // The size is read from the camera's parameters for each frame, so the frame dimensions
        // match the preview size actually in use.
        Camera.Size size = cam.getParameters().getPreviewSize();
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21)
                .setId(frameId++)
                .setTimestampMillis(System.currentTimeMillis())
                .build();
        detector.receiveFrame(frame);
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The callback is removed before release so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        // The detector is released as well, so a released source cannot be started again with the
        // same detector.
        detector.release();
    }

    private int cameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        // When no camera faces the requested side the first camera is used.
        return 0;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        if (sizes != null)
            for (Camera.Size s : sizes) {
                // Distance is the sum of width and height differences: for 1024x768, 1280x720
                // scores 304 and 960x720 scores 112, so 960x720 wins; on a tie the earlier size
                // stays.
                long diff = Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        return best;
    }

    private int[] fpsRange(List<int[]> ranges) {
        // Example: 30 fps gives 30000; range [15000, 30000] scores 15000 and [30000, 30000] scores
        // 0, so the fixed 30 fps range is chosen.
        int wanted = (int) (requestedFps * 1000);
        int[] best = null;
        if (ranges != null)
            for (int[] r : ranges)
                if (best == null || Math.abs(wanted - r[1]) + Math.abs(wanted - r[0]) < Math.abs(wanted - best[1]) + Math.abs(wanted - best[0]))
                    best = r;
        return best;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            // Each setter writes straight into this one instance, and build returns it unchanged.
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
