/*
 * Bitmap scaling: createScaledBitmap fits or crops a bitmap to a size, and extractThumbnail
 * decodes an image file or content Uri, sampled down as far as the size allows, and crops it to
 * the size from the centre. Link previews are scaled to MAX_WIDTH x MAX_HEIGHT.
 */
package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import smile.android.api.client.ClientSettings;

public final class ScalingUtilities {
    public static final int MAX_WIDTH = 640;
    public static final int MAX_HEIGHT = 480;

    /** CROP fills the whole target and cuts the overflow; FIT shows the whole source inside it. */
    public enum ScalingLogic {
        CROP, FIT
    }

    private ScalingUtilities() {
    }

    public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic logic) {
        int w = source.getWidth();
        int h = source.getHeight();
        Rect src;
        Rect dst;
        if (logic == ScalingLogic.CROP) {
            dst = new Rect(0, 0, dstWidth, dstHeight);
            if ((float) w / h > (float) dstWidth / dstHeight) {
                int cropW = Math.round(h * (float) dstWidth / dstHeight);
                src = new Rect((w - cropW) / 2, 0, (w + cropW) / 2, h);
            } else {
                int cropH = Math.round(w * (float) dstHeight / dstWidth);
                src = new Rect(0, (h - cropH) / 2, w, (h + cropH) / 2);
            }
        } else {
            src = new Rect(0, 0, w, h);
            if ((float) w / h > (float) dstWidth / dstHeight) {
                dst = new Rect(0, 0, dstWidth, Math.max(1, Math.round(dstWidth * (float) h / w)));
            } else {
                dst = new Rect(0, 0, Math.max(1, Math.round(dstHeight * (float) w / h)), dstHeight);
            }
        }
        Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(source, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap crop(Bitmap bitmap, int width, int height) {
        return bitmap == null ? null : createScaledBitmap(bitmap, width, height, ScalingLogic.CROP);
    }

    /** The image file's thumbnail of that size, or null when it can't be decoded. */
    public static Bitmap extractThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return crop(BitmapFactory.decodeFile(path, options), width, height);
    }

    /** The content's thumbnail of that size, or null when it can't be read or decoded. */
    public static Bitmap extractThumbnail(Uri uri, int width, int height) {
        Context context = ClientSettings.getContext();
        if (context == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return crop(BitmapFactory.decodeStream(in, null, options), width, height);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
