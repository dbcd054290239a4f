/*
 * Declares one callback that signals that a surface has been created.
 */
package smile.android.api.video;

public interface SurfaceInterface {
    void surfaceCreated();
}
