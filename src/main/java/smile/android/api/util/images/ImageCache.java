/*
 * The app's images: SVG icons from res/raw drawn to bitmaps with androidsvg (cached by resource id
 * and size), avatars of contacts and sessions cached by user or session id, and pictures of
 * messages cached by message id. Avatar files come from the client connector; thumbnails are cut
 * down to maxImageSize.
 */
package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class ImageCache {

    /** The display density (1 at mdpi) and dots per inch, set when the cache is made. */
    public static float density = 1f;
    public static int densityInDpi = DisplayMetrics.DENSITY_DEFAULT;
    /** The longest side, in pixels, of a picture kept in memory. */
    public static int maxImageSize = 1024;
    /** The radius of the small presence dot drawn over avatars. */
    public static int SMALL_RADIUS = 6;

    /** The size of an icon whose SVG gives none, in dp. */
    private static final int DEFAULT_ICON_DP = 24;

    private static Context context;
    private static final LruCache<String, Bitmap> svgCache = new LruCache<>(200);
    private final LruCache<String, Bitmap> avatars = bitmapCache();
    private final LruCache<String, Bitmap> media = bitmapCache();

    /** A cache of bitmaps by id, up to an eighth of the heap in all (sized in KB). */
    private static LruCache<String, Bitmap> bitmapCache() {
        return new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String id, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public ImageCache(Context context) {
        ImageCache.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        densityInDpi = metrics.densityDpi;
        SMALL_RADIUS = Math.round(6 * density);
        maxImageSize = Math.max(512, Math.min(2048, Math.max(metrics.widthPixels, metrics.heightPixels)));
    }

    // SVG icons

    /** The SVG image at its own size (in dp), or null when the resource is no SVG. */
    public static Bitmap getSvgImage(int rawId) {
        return renderSvg(rawId, 0);
    }

    /** The SVG image drawn as a square of the dimension's size. */
    public static Bitmap getSvgImage(int rawId, int dimenId) {
        return renderSvg(rawId, context.getResources().getDimensionPixelSize(dimenId));
    }

    private static Bitmap renderSvg(int rawId, int size) {
        if (rawId == 0 || context == null) {
            return null;
        }
        String key = rawId + ":" + size;
        Bitmap bitmap = svgCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            SVG svg = SVG.getFromInputStream(in);
            float w = svg.getDocumentWidth() > 0 ? svg.getDocumentWidth() : DEFAULT_ICON_DP;
            float h = svg.getDocumentHeight() > 0 ? svg.getDocumentHeight() : DEFAULT_ICON_DP;
            int width = size > 0 ? size : Math.max(1, Math.round(w * density));
            int height = size > 0 ? size : Math.max(1, Math.round(h * density));
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            svgCache.put(key, bitmap);
            return bitmap;
        } catch (Exception e) {
            ClientSingleton.toLog("ImageCache", "no SVG image " + rawId + ": " + e);
            return null;
        }
    }

    public Bitmap getSvgBitmap(int rawId) {
        return renderSvg(rawId, 0);
    }

    /** With scaled, the image is drawn at the size of a standard icon whatever its own size. */
    public Bitmap getSvgBitmap(int rawId, boolean scaled) {
        return renderSvg(rawId, scaled ? Math.round(DEFAULT_ICON_DP * density) : 0);
    }

    public Bitmap svgToBitmap(int rawId, boolean scaled) {
        return getSvgBitmap(rawId, scaled);
    }

    /** The SVG image as a square of that size in pixels. */
    public Bitmap svgBitmapSmallLogo(int rawId, int size) {
        return renderSvg(rawId, size);
    }

    public Bitmap getCallLogo(int rawId) {
        return renderSvg(rawId, Math.round(96 * density));
    }

    public void setSvgToMyView(ImageView view, int rawId) {
        if (view != null) {
            // the main screen sets its tab icons from a computation thread
            Bitmap bitmap = getSvgBitmap(rawId);
            smile.android.api.util.threadpool.TimerExecutor.getInstance().runOnUiThread(() -> view.setImageBitmap(bitmap));
        }
    }

    /** Shows the speaker icon on or off; with visible the view is shown too. */
    public void setSpeakerphoneOn(ImageView view, boolean on, boolean visible) {
        setSvgToMyView(view, ClientSingleton.getClassSingleton().getRawResourceId(on ? "ic_line_speaker_on" : "ic_line_speaker"));
        if (visible && view != null) {
            view.setVisibility(ImageView.VISIBLE);
        }
    }

    /** A drawable resource drawn to a bitmap at its own size. */
    public Bitmap getImage(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.round(DEFAULT_ICON_DP * density);
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.round(DEFAULT_ICON_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // Presence

    /** The raw id of the presence icon of that state: 0 offline, 2 away, 3 busy, 4 at desk, 5 online elsewhere, else online. */
    public int getResourceStateRID(int state) {
        String name;
        switch (state) {
            case -1:
            case 0:
                name = "bt_status_offline";
                break;
            case 2:
                name = "bt_status_away";
                break;
            case 3:
                name = "bt_status_busy";
                break;
            case 4:
                name = "bt_status_atdesk";
                break;
            case 5:
                name = "bt_status_online_dc";
                break;
            default:
                name = "bt_status_online";
        }
        return ClientSingleton.getClassSingleton().getRawResourceId(name);
    }

    public int getResourceStateRID(ContactInfo contactInfo) {
        return getResourceStateRID(contactInfo == null ? -1 : contactInfo.getState());
    }

    public Bitmap getResourceStateBitmap(int state) {
        return getSvgBitmap(getResourceStateRID(state));
    }

    public Bitmap getResourceStateBitmap(ContactInfo contactInfo) {
        return getSvgBitmap(getResourceStateRID(contactInfo));
    }

    /** The raw id of a channel's image (an integration named by the message's recipient), else the chat icon. */
    public int getChannelBitmapInt(String name, boolean small) {
        int id = name == null ? 0 : ClientSingleton.getClassSingleton().getRawResourceId(name.toLowerCase().replaceAll("[^a-z0-9_]", ""));
        if (id == 0) {
            id = ClientSingleton.getClassSingleton().getRawResourceId(small ? "ic_chat_white_small" : "ic_chat_white");
        }
        return id;
    }

    public Bitmap getChannelBitmap(String name, boolean small) {
        return getSvgBitmap(getChannelBitmapInt(name, small));
    }

    // Display size classes, by the height of the screen in dp

    private static int screenHeightDp() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    public boolean isMiniCallDisplay() {
        return screenHeightDp() < 520;
    }

    public boolean isSmallCallDisplay() {
        return screenHeightDp() < 640;
    }

    public boolean isMiddleOrSmallDisplay() {
        return screenHeightDp() < 740;
    }

    // Avatars

    public Bitmap getAvatarFromBitmap(String id) {
        return id == null ? null : avatars.get(id);
    }

    /** Caches the avatar and gives it back. */
    public Bitmap putAvatarBitmap(String id, Bitmap bitmap) {
        if (id != null && bitmap != null) {
            avatars.put(id, bitmap);
        }
        return bitmap;
    }

    public void removeAvatarBitmap(String id) {
        if (id != null) {
            avatars.remove(id);
        }
    }

    /** Forgets the contact's avatar, in memory and its local file, so that it is loaded again. */
    public void removeAvatar(ContactInfo contactInfo) {
        removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /** The session's avatar: cached, else read from its file and cached; null when it has none. */
    public Bitmap getSessionInfoAvatar(SessionInfo sessionInfo) {
        Bitmap bitmap = getAvatarFromBitmap(sessionInfo.getSessionId());
        if (bitmap == null && sessionInfo.hasAvatar()) {
            File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
            if (file != null && file.exists() && (bitmap = extractThumbnail(file)) != null) {
                putAvatarBitmap(sessionInfo.getSessionId(), bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap defaultImage(String name) {
        return svgBitmapSmallLogo(ClientSingleton.getClassSingleton().getRawResourceId(name), Math.round(48 * density));
    }

    public Bitmap getDefaultUserImage() {
        return defaultImage("profile_ava");
    }

    public Bitmap getDefaultGroupImage() {
        return defaultImage("ic_ava_group");
    }

    public Bitmap getDefaultCallUserImage() {
        return defaultImage("ic_call_avatar");
    }

    /** The picture of the file cut down so that neither side passes maxImageSize; null when it is no picture. */
    public static Bitmap extractThumbnail(File file) {
        return decode(file, maxImageSize, maxImageSize, true);
    }

    /** The picture of the file cut down to about the given size. */
    public Bitmap getProfileAvatar(File file, int width, int height) {
        return decode(file, width, height, false);
    }

    private static Bitmap decode(File file, int width, int height, boolean fit) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (fit ? (options.outWidth + sample - 1) / sample > width || (options.outHeight + sample - 1) / sample > height
                : options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /** The bitmap cut to a circle (or a rounded square when radius is smaller than half its side). */
    public Bitmap getRoundedBitmap(int radius, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    // Pictures of messages

    public Bitmap getBitmap(String id) {
        return id == null ? null : media.get(id);
    }

    /** Reads the message's picture into the cache; null when the file is no picture. */
    public Bitmap setMediaImage(String id, File file) {
        Bitmap bitmap = extractThumbnail(file);
        if (id != null && bitmap != null) {
            media.put(id, bitmap);
        }
        return bitmap;
    }

    public void removeBitmap(String id) {
        if (id != null) {
            media.remove(id);
        }
    }
}
