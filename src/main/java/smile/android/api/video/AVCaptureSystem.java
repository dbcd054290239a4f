/*
 * The device's cameras as a com.lti.civil capture system. There is one capture stream for the
 * whole program (getCaptureStream), which the call screen starts, stops and reopens while the
 * phone's capture channel takes its frames.
 */
package smile.android.api.video;

import android.hardware.Camera;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;

import java.util.ArrayList;
import java.util.List;

public class AVCaptureSystem implements CaptureSystem {

    private static AVCaptureStream captureStream;

    public static synchronized AVCaptureStream getCaptureStream() {
        if (captureStream == null)
            captureStream = new AVCaptureStream();
        return captureStream;
    }

    @Override
    public void init() {
    }

    /** One device per camera, its id the camera number. */
    @Override
    public List getCaptureDeviceInfoList() {
        List<CaptureDeviceInfo> list = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            list.add(new CaptureDeviceInfo(String.valueOf(i),
                    info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front camera" : "back camera"));
        }
        return list;
    }

    @Override
    public CaptureStream openCaptureStream(CaptureDeviceInfo cdi) {
        AVCaptureStream stream = getCaptureStream();
        stream.setCameraId(Integer.parseInt(cdi.getDeviceID()));
        return stream;
    }

    @Override
    public void dispose() {
    }
}
