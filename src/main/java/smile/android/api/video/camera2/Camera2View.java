/*
 * A preview of the device camera on the call line: the shared capture stream's preview, which
 * release detaches.
 */
package smile.android.api.video.camera2;

import android.content.Context;

import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.CameraSurfaceTextureView;

public class Camera2View extends CameraSurfaceTextureView {

    public Camera2View(Context context) {
        super(context, AVCaptureSystem.getCaptureStream());
    }
}
