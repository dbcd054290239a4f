/*
 * Receives each frame an animation draws (MovieFileExecutor): a new bitmap the receiver owns.
 */
package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;

public interface FrameListener {
    void onFrameComplete(Bitmap frame);
}
