/*
 * One device camera as a com.lti.civil capture stream: the camera is opened on first use, its
 * preview sizes are the formats (NV21), and each preview frame goes with its size to the observer
 * that started the capture (another channel that only opens the shared stream takes none).
 * The call screen shows the preview through setPreviewDisplay and reopens the camera with
 * reInitCamera after a rotation; closeCamera gives the camera back to the system.
 */
package smile.android.api.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.VideoFormat;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;

public class AVCaptureStream implements CaptureStream, Camera.PreviewCallback {

    private int cameraId;
    private Camera camera;
    private VideoFormat format;
    private CaptureObserver observer;
    private volatile CaptureObserver capturingObserver;
    private SurfaceHolder previewHolder;
    private boolean started;

    /** Another camera is used from the next opening on. */
    public synchronized void setCameraId(int cameraId) {
        if (cameraId != this.cameraId && camera != null)
            closeCamera();
        this.cameraId = cameraId;
    }

    private Camera open() throws CaptureException {
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new CaptureException("camera " + cameraId + ": " + e.getMessage(), 0);
            }
            if (camera == null)
                throw new CaptureException("no camera " + cameraId, 0);
        }
        return camera;
    }

    @Override
    public synchronized List<VideoFormat> enumVideoFormats() throws CaptureException {
        Camera.Parameters p = open().getParameters();
        List<VideoFormat> list = new ArrayList<>();
        for (Camera.Size s : p.getSupportedPreviewSizes())
            list.add(new VideoFormat("NV21", s.width, s.height, fps(p)));
        return list;
    }

    private static float fps(Camera.Parameters p) {
        int fps = 0;
        List<Integer> rates = p.getSupportedPreviewFrameRates();
        if (rates != null)
            for (int r : rates)
                fps = Math.max(fps, r);
        return fps == 0 ? 30 : fps;
    }

    @Override
    public synchronized void setVideoFormat(VideoFormat videoFormat) throws CaptureException {
        format = videoFormat;
        Camera.Parameters p = open().getParameters();
        p.setPreviewSize(format.getWidth(), format.getHeight());
        camera.setParameters(p);
    }

    @Override
    public synchronized VideoFormat getVideoFormat() throws CaptureException {
        if (format == null) {
            Camera.Parameters p = open().getParameters();
            Camera.Size s = p.getPreviewSize();
            format = new VideoFormat("NV21", s.width, s.height, fps(p));
        }
        return format;
    }

    @Override
    public void setObserver(CaptureObserver observer) {
        this.observer = observer;
    }

    /** The camera preview is shown in this holder (null: none). */
    public synchronized void setPreviewDisplay(SurfaceHolder holder) {
        previewHolder = holder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                ClientSingleton.toLog("AVCaptureStream", "setPreviewDisplay " + e);
            }
        }
    }

    @Override
    public synchronized void start() throws CaptureException {
        capturingObserver = observer;
        if (started)
            return;
        VideoFormat f = getVideoFormat();
        Camera c = open();
        Camera.Parameters p = c.getParameters();
        p.setPreviewSize(f.getWidth(), f.getHeight());
        c.setParameters(p);
        setPreviewDisplay(previewHolder);
        c.setPreviewCallback(this);
        c.startPreview();
        started = true;
    }

    @Override
    public synchronized void stop() throws CaptureException {
        started = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void dispose() throws CaptureException {
        closeCamera();
    }

    /** Closes the camera and, if it was capturing, opens it again and goes on. */
    public synchronized void reInitCamera() {
        boolean wasStarted = started;
        closeCamera();
        if (wasStarted) {
            try {
                start();
            } catch (CaptureException e) {
                ClientSingleton.toLog("AVCaptureStream", "reInitCamera " + e);
            }
        }
    }

    public synchronized void closeCamera() {
        started = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        CaptureObserver o = capturingObserver;
        VideoFormat f = format;
        if (o != null && f != null && started && data != null)
            o.onNewImage(data, f.getWidth(), f.getHeight(), f.getWidth() * 3 / 2);
    }
}
