/*
 * The Android capture system factory that DefaultCaptureSystemFactory loads by name on Linux. It
 * asks the camera service for its cameras when made, so outside Android it fails and the native
 * factory is used instead.
 */
package smile.android.api.video;

import android.hardware.Camera;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureSystem;
import com.lti.civil.CaptureSystemFactory;

public class AVCaptureSystemFactory implements CaptureSystemFactory {

    public AVCaptureSystemFactory() {
        Camera.getNumberOfCameras();
    }

    @Override
    public CaptureSystem createCaptureSystem() throws CaptureException {
        return new AVCaptureSystem();
    }
}
