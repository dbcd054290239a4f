/*
 * Contract for objects that expose their image as a Bitmap.
 */
package smile.android.api.util.images.zoom.utils.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
    Bitmap getBitmap();
}
