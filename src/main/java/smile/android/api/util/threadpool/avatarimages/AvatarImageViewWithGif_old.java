/*
 * An image view that shows the avatar of a contact or a session, falls back to a default user or
 * group image, and animates GIF avatars. setObjectInfo decides whether an avatar exists and finds
 * its file. It then uses a cached bitmap, builds one in createBitmap from disk or requests it, or
 * shows the default; every route ends in setBitmap. setBitmap posts the image to the UI thread
 * and, for a GIF file, starts a movie executor keyed by file and view. Each frame comes back
 * through onFrameComplete, is masked in getRoundedBitmap and passed to setBitmap again. Scroll and
 * layout listeners, added on attach and removed on detach, start or stop that executor by the
 * view's position on screen.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageViewWithGif_old extends AppCompatImageView implements FrameListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener {

    /**
     * Set from the hideShowSibling attribute of the ImageDownloaderView styleable; it stays -1
     * when the attribute is missing or the view is built in code with no AttributeSet.
     */
    private int mHideShowResId = -1;

    /**
     * Must be a ContactInfo or a SessionInfo: every helper casts anything that is not a
     * ContactInfo to SessionInfo. setObjectInfo(null) returns before assigning, so the last object
     * survives detach and onAttached can show it again.
     */
    private Object objectInfo;
    /**
     * Written as a side effect by hasAvatar, getAvatarFile and createBitmap; for a session with
     * exactly one party it holds that party.
     */
    private ContactInfo contactInfo = null;
    private SessionInfo sessionInfo = null;

    /**
     * Avatar file currently shown. It keys the movie executor in start, stop and isStarted calls,
     * and setObjectInfo compares it with the new file to skip a reload.
     */
    private File file;

    /**
     * Drawing state reused across frames by getRoundedBitmap; output is replaced and the rest
     * reset whenever the requested size changes.
     */
    private Bitmap output;
    private Canvas canvas;
    private Rect rect;
    private RectF rectF;
    private PorterDuffXfermode porterDuff;
    private Paint paint;
    private Bitmap bm;

    /**
     * True once setBitmap received a non-null bitmap, false after clearImage; while false,
     * setObjectInfo reloads even when the file is the same.
     */
    private boolean hasBitmap;


    public AvatarImageViewWithGif_old(Context context) {
        super(context);
        getAttributes(null);
    }

    public AvatarImageViewWithGif_old(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(attrs);
    }

    public AvatarImageViewWithGif_old(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttributes(attrs);
    }

    /**
     * With a null AttributeSet only the scale type is set. recycle releases the TypedArray once
     * the single resource id has been read.
     */
    private void getAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
            mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
            a.recycle();
        }
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Clearing hasBitmap as well as the image makes the next setObjectInfo rebuild the avatar
     * instead of treating the same file as already shown.
     */
    public void clearImage() {
        hasBitmap = false;
        setImageBitmap(null);
        setImageDrawable(null);
    }

    /**
     * The listeners are registered before the saved object is replayed, so later scroll and layout
     * events can start or stop a GIF for the reloaded file.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        onAttached();
    }

    /**
     * Replays the object kept in objectInfo, e.g. when a row is attached again. Exceptions from
     * the lookup are printed, not thrown, so attaching never fails here.
     */
    public void onAttached() {
        try {
            if (objectInfo != null) {
                setObjectInfo(objectInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super and before listener removal, so the executor for the current file is
        // stopped while the view still holds that file.
        onDetached();
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }


    /**
     * Stops the executor registered for this file and this view, then clears the image.
     * setObjectInfo(null) here only sets a null bitmap; objectInfo and file keep their values.
     */
    public void onDetached() {
        if (file != null)
            ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
        clearImage();
        setObjectInfo(null);
        Drawable bitmapDrawable = getDrawable();
        if (bitmapDrawable != null)
            bitmapDrawable.setCallback(null);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    /**
     * The image is set through post because frames arrive from the movie executor. The executor
     * starts only for a GIF file not already running for this view, so frames fed back here never
     * restart it. A null bitmap shows the default avatar.
     */
    public void setBitmap(Bitmap bitmap) {
        hasBitmap = bitmap != null;
        if (bitmap != null) {
            post(() -> setImageBitmap(bitmap));
            // GIF avatars are animated frame by frame
            if (MovieFileExecutor.checkGifFormat(this.file)
                    && !ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(this.file, this)) {
                ClientSingleton.getClassSingleton().startMovieFileExecutor(this.file, this);
            }
        } else {
            post(() -> setImageBitmap(getDefaultAvatar()));
        }
    }

    /**
     * Null clears the image and returns, keeping the previous object. A reload is skipped only
     * when a bitmap is shown and both files are non-null with the same absolute path. Otherwise: a
     * missing file shows the default, a cached bitmap is used directly, and anything else goes to
     * createBitmap. With no avatar the old file's executor is stopped and the default is shown.
     */
    public void setObjectInfo(Object object) {
        if (object == null) {
            setImageBitmap(null);
            return;
        }
        this.objectInfo = object;
        if (hasAvatar()) {
            File avatar = getAvatarFile();
            // nothing to do when the same avatar file is already shown
            if (!hasBitmap || this.file == null || avatar == null || !this.file.getAbsoluteFile().equals(avatar.getAbsoluteFile())) {
                this.file = avatar;
                if (avatar == null || !avatar.exists()) {
                    setBitmap(getDefaultAvatar());
                } else {
                    if (getAvatar() != null) {
                        this.setBitmap(getAvatar());
                    } else {
                        createBitmap();
                    }
                }
            }
        } else {
            if (this.file != null)
                ClientSingleton.getClassSingleton().stopMovieFileExecutor(this.file, this);
            this.file = null;
            setBitmap(getDefaultAvatar());
        }
    }

    /**
     * Any object that is not a ContactInfo is cast to SessionInfo, so other types throw
     * ClassCastException.
     */
    public String getObjectId(Object object) {
        if (object instanceof ContactInfo) {
            return ((ContactInfo) object).getUserID();
        } else {
            return ((SessionInfo) object).getSessionId();
        }
    }

    /**
     * A session with exactly one party gets the user image; any other party count, including zero
     * or three, gets the group image.
     */
    private Bitmap getDefaultAvatar() {
        if (objectInfo instanceof ContactInfo) {
            return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        } else {
            if (((SessionInfo) objectInfo).getParties().size() == 1) {
                return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
            } else {
                return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            }
        }
    }

    /**
     * A session's own avatar wins. Without one, only a single-party session falls back to that
     * party's avatar. A session with several parties and no own avatar returns false.
     */
    private boolean hasAvatar() {
        if (objectInfo instanceof ContactInfo) {
            contactInfo = (ContactInfo) objectInfo;
            return contactInfo.hasAvatar();
        } else {
            sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                return true;
            } else {
                if (sessionInfo.getParties().size() == 1) {
                    contactInfo = sessionInfo.getParties().get(0);
                    return contactInfo.hasAvatar();
                }
            }
        }
        return false;
    }

    /**
     * Follows the same priority as hasAvatar and returns null for a session with several parties
     * and no own avatar. The file may not exist yet; callers check exists().
     */
    private File getAvatarFile() {
        File avatar;
        if (objectInfo instanceof ContactInfo) {
            contactInfo = (ContactInfo) objectInfo;
            avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
        } else {
            sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
            } else {
                if (sessionInfo.getParties().size() == 1) {
                    contactInfo = sessionInfo.getParties().get(0);
                    avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                } else {
                    avatar = null;
                }
            }
        }
        return avatar;
    }

    /**
     * Looks only in the image cache and never reads disk. For a session it tries the session id
     * first, then the sole party's key from ClientSingleton.getUserID.
     */
    private Bitmap getAvatar() {
        Bitmap avatarFromBitmap;
        if (objectInfo instanceof ContactInfo) {
            avatarFromBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            avatarFromBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (avatarFromBitmap == null) {
                if (sessionInfo.getParties().size() == 1) {
                    ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    avatarFromBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                }

            }
        }
        return avatarFromBitmap;
    }

    /**
     * Evicts the cached bitmap under the same key the lookup path would use, and only when the
     * matching object reports an avatar.
     */
    private void removeAvatar() throws Exception {
        if (objectInfo instanceof ContactInfo) {
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(sessionInfo.getSessionId());
            } else {
                if (sessionInfo.getParties().size() == 1) {
                    ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    if (contactInfo.hasAvatar()) {
                        ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    }
                }
            }
        }
    }


    /**
     * For each case: try the cache, then make a thumbnail from the file on disk and store it. The
     * value returned by putAvatarBitmap becomes the bitmap shown. If nothing was produced,
     * loadAvatar asks for the file. The result, or null for the default, always goes to setBitmap.
     * Only the session branch catches exceptions.
     */
    private void createBitmap() {
        if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (this.bm == null) {
                try {
                    if (sessionInfo.hasAvatar()) {
                        this.file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(sessionInfo);
                        if (this.file != null && this.file.exists()) {
                            if ((bm = ImageCache.extractThumbnail(file)) != null) {
                                bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), bm);
                            }
                        }
                        // not on disk yet: request it from the server
                        if (bm == null) {
                            ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(sessionInfo);
                        }
                    } else {
                        // A session with several parties and no own avatar skips every lookup, so
                        // bm stays null and the default group image is shown.
                        if (sessionInfo.getParties().size() == 1) {
                            contactInfo = sessionInfo.getParties().get(0);
                            if (contactInfo.hasAvatar()) {
                                this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                this.file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                                if (this.file != null && this.file.exists()) {
                                    if ((bm = ImageCache.extractThumbnail(file)) != null) {
                                        bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
                                    }
                                }
                                if (bm == null) {
                                    ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bm != null) {
                setBitmap(bm);
            } else {
                setBitmap(null);
            }
        } else {
            // Keyed by ClientSingleton.getUserID(contactInfo), the same key putAvatarBitmap uses
            // below. Unlike the session branch, failures here are not caught.
            contactInfo = (ContactInfo) objectInfo;
            this.bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            if (this.bm == null) {
                File avatar = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                if (avatar != null && avatar.exists()) {
                    if ((bm = ImageCache.extractThumbnail(avatar)) != null) {
                        bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), bm);
                    }
                }
                // No cached bitmap and no usable file: the avatar is requested, and the default is
                // shown meanwhile.
                if (bm == null) {
                    ClientSingleton.getClassSingleton().getClientConnector().loadAvatar(contactInfo);
                }
            }
            if (bm != null) {
                setBitmap(bm);
            } else {
                setBitmap(null);
            }
        }
    }


    @Override
    public void onFrameComplete(Bitmap bm) {
        // Width and height are divided by ImageCache.density before rounding. For example, a 144
        // px view at density 3 gives a 48x48 frame. The result goes back through setBitmap, which
        // starts the executor only if it is not already running. A view not yet laid out gets none.
        if ((int) ((float) getWidth() / ImageCache.density) <= 0 || (int) ((float) getHeight() / ImageCache.density) <= 0)
            return;
        setBitmap(getRoundedBitmap((int) ((float) getWidth() / ImageCache.density), (int) ((float) getHeight() / ImageCache.density), bm));
    }

    /**
     * Scales the input so its shorter side matches the shorter side of w x h, keeps the aspect
     * ratio, and draws it into a reused w x h buffer masked by a rounded rectangle. A copy of that
     * buffer is returned, so the bitmap being shown is not written by the next call.
     */
    public Bitmap getRoundedBitmap(int w, int h, Bitmap input) {
        // Fits the shorter side and keeps the aspect ratio. E.g. 200x100 into 48x48: minDim 100,
        // outDim 48, ratio about 2.083, giving a 96x48 bitmap.
        if (input.getWidth() != w || input.getHeight() != h) {
            int inW = input.getWidth();
            int inH = input.getHeight();
            int minDim = Math.min(inW, inH);
            int outDim = Math.min(w, h);
            float ratio = (float) minDim / outDim;
            int outW = (int) (inW / ratio), outH = (int) (inH / ratio);
            input = Bitmap.createScaledBitmap(input, outW, outH, false);
        }

        // Rebuilding the buffer also resets canvas, rect and paint, so the rounded mask is redrawn
        // at the new size. porterDuff does not depend on size and is kept.
        if (output == null || output.getWidth() != w || output.getHeight() != h) {
            output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = null;
            rect = null;
            paint = null;
        }

        if (canvas == null)
            canvas = new Canvas(output);

        if (rect == null) {
            rect = new Rect(0, 0, w, h);
            rectF = new RectF(rect);
        }

        if (porterDuff == null)
            porterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        // the rounded mask is drawn once; later frames are clipped to it via SRC_IN
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            // The buffer is cleared to transparent before the rounded rectangle is drawn, so the
            // corners have zero alpha and SRC_IN leaves them empty in every frame.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, ImageCache.SMALL_RADIUS, ImageCache.SMALL_RADIUS, paint);
            paint.setXfermode(porterDuff);
        }
        // Source and destination are both the w x h rect, so only the top-left w x h region of the
        // scaled input is drawn. In the 96x48 example the right half is cut off.
        canvas.drawBitmap(input, rect, rect, paint);
        // This recycles either the scaled copy or, when no scaling was needed, the caller's own
        // frame, which must not be used afterwards.
        input.recycle();
        return output.copy(Bitmap.Config.ARGB_8888, false);
    }


    /**
     * Layout changes and scrolling both re-run the on-screen check, so the animation follows the
     * view's position in a scrolling list.
     */
    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }


    @Override
    public void onScrollChanged() {
        checkVisibility();
    }


    // runs the GIF animation only while the view is on screen
    private void checkVisibility() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        // Only the top-left corner is tested. x must lie strictly between 5 and SCREEN_WIDTH - 50,
        // and y strictly between 50 and SCREEN_HEIGHT - 50. E.g. with a 1080 px wide screen, x =
        // 1040 counts as off screen.
        boolean visiblehertically = loc[0] > 5 && loc[0] < ClientApplication.SCREEN_WIDTH - 50;
        boolean visivleVertically = loc[1] > 50 && loc[1] < ClientApplication.SCREEN_HEIGHT - 50;
        // Without a file there is nothing to animate. Otherwise the executor is stopped only if
        // running, and started only for a GIF file that is not yet running for this view.
        if (file != null) {
            if (!visiblehertically || !visivleVertically) {
                if (ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(this.file, this)) {
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(this.file, this);
                }
            } else {
                if (MovieFileExecutor.checkGifFormat(this.file)
                        && !ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(this.file, this)) {
                    ClientSingleton.getClassSingleton().startMovieFileExecutor(this.file, this);
                }
            }
        }
    }
}
