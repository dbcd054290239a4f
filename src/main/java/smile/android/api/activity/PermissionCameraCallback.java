/*
 * Called once the camera permission is granted.
 */
package smile.android.api.activity;

public interface PermissionCameraCallback {
    void permissionGranted();
}
