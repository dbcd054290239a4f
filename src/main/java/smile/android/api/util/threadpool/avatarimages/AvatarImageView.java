/*
 * An image view that shows the avatar of a contact or a session. The bitmap comes from the image
 * cache (by user id, or by session id and then the one party's user id); when it is not cached,
 * the default image is shown and the avatar is read on the loader's pool (AvatarImagesPoolLoader),
 * which calls setBitmap() once it is cached, or asks the server for it.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageView extends AppCompatImageView {

    private Object objectInfo;
    private AvatarImageRunnable downloadTask;

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the avatar of a ContactInfo or a SessionInfo; null shows the default image. */
    public void setObjectInfo(Object objectInfo) {
        AvatarImagesPoolLoader.removeDownload(downloadTask);
        downloadTask = null;
        this.objectInfo = objectInfo;
        if (objectInfo == null) {
            setBitmap(null);
            return;
        }
        Bitmap bitmap = getAvatar();
        setBitmap(bitmap);
        if (bitmap == null && hasAvatar()) {
            downloadTask = AvatarImagesPoolLoader.startDownload(this);
        }
    }

    public Object getObjectInfo() {
        return objectInfo;
    }

    /** Shows the bitmap, or the default image for null; may be called off the UI thread. */
    public void setBitmap(final Bitmap bitmap) {
        final Bitmap shown = bitmap != null ? bitmap : getDefaultAvatar();
        post(() -> setImageBitmap(shown));
    }

    /** Shows the avatar now in the cache (the loader read it). */
    public void setBitmap() {
        setBitmap(getAvatar());
    }

    public void clearBitmap() {
        setBitmap(null);
        AvatarImagesPoolLoader.removeDownload(downloadTask);
        downloadTask = null;
    }

    public String getObjectId() throws Exception {
        return getObjectId(objectInfo);
    }

    public String getObjectId(Object objectInfo) throws Exception {
        if (objectInfo instanceof ContactInfo) {
            return ClientSingleton.getClassSingleton().getUserID((ContactInfo) objectInfo);
        }
        return ((SessionInfo) objectInfo).getSessionId();
    }

    /** The cached avatar, null when none is cached. */
    public Bitmap getAvatar() {
        if (objectInfo == null) {
            return null;
        }
        if (objectInfo instanceof ContactInfo) {
            return ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo) objectInfo).getUserID());
        }
        SessionInfo sessionInfo = (SessionInfo) objectInfo;
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
        if (bitmap == null && sessionInfo.getParties().size() == 1) {
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getParties().get(0).getUserID());
        }
        return bitmap;
    }

    /** A session's own avatar first, else the avatar of its one party. */
    private boolean hasAvatar() {
        if (objectInfo instanceof ContactInfo) {
            return ((ContactInfo) objectInfo).hasAvatar();
        }
        SessionInfo sessionInfo = (SessionInfo) objectInfo;
        return sessionInfo.hasAvatar() || (sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).hasAvatar());
    }

    /** The object whose avatar is shown: the contact, the session, or a session's one party. */
    Object getAvatarOwner() {
        if (objectInfo instanceof SessionInfo && !((SessionInfo) objectInfo).hasAvatar()
                && ((SessionInfo) objectInfo).getParties().size() == 1) {
            return ((SessionInfo) objectInfo).getParties().get(0);
        }
        return objectInfo;
    }

    private Bitmap getDefaultAvatar() {
        if (objectInfo instanceof SessionInfo && ((SessionInfo) objectInfo).getParties().size() != 1) {
            return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
        }
        return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
    }

    // main screen
    /**
     * Outside the compact mode a list row holds a search result's copy of a session: the avatar
     * is that of the session the connector holds with its id.
     */
    public void setObjectInfo(Object objectInfo, boolean compactMode) {
        if (!compactMode && objectInfo instanceof SessionInfo) {
            SessionInfo held = ClientSingleton.getClassSingleton().getSessionInfo(((SessionInfo) objectInfo).getSessionId());
            if (held != null) {
                objectInfo = held;
            }
        }
        setObjectInfo(objectInfo);
    }
}
