/*
 * Contract for objects that release their resources through dispose.
 */
package smile.android.api.util.images.zoom.utils;

public interface IDisposable {
    void dispose();
}
