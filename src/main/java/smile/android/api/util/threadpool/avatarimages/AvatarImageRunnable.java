/*
 * One avatar read for an AvatarImageView, run on the pool of AvatarImagesPoolLoader: the avatar's
 * local file is decoded into the image cache (TASK_COMPLETE); a missing file is asked of the
 * server (TASK_LOAD_BITMAP); a file that is no picture gives BITMAP_IS_NULL. The loader reuses
 * the task after recycle.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.graphics.Bitmap;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageRunnable implements Runnable {

    /** The thread running this task, for a cancel to interrupt. */
    volatile Thread mThreadThis;
    private AvatarImageView imageView;
    private Object objectInfo;
    private AvatarImagesPoolLoader loader;

    void initializeDownloaderTask(AvatarImageView imageView, AvatarImagesPoolLoader loader) {
        this.imageView = imageView;
        this.objectInfo = imageView.getAvatarOwner();
        this.loader = loader;
    }

    public AvatarImageView getMyImageView() {
        return imageView;
    }

    /** The contact or session whose avatar is read. */
    public Object getObjectInfo() {
        return objectInfo;
    }

    public Thread getCurrentThread() {
        return mThreadThis;
    }

    public Runnable getAvatarDownloadRunnable() {
        return this;
    }

    void recycle() {
        imageView = null;
        objectInfo = null;
        mThreadThis = null;
    }

    @Override
    public void run() {
        mThreadThis = Thread.currentThread();
        AvatarImagesPoolLoader owner = loader;
        Object info = objectInfo;
        if (info == null || owner == null) {
            return;
        }
        try {
            File file;
            String id;
            if (info instanceof ContactInfo) {
                file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar((ContactInfo) info);
                id = ((ContactInfo) info).getUserID();
            } else {
                file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar((SessionInfo) info);
                id = ((SessionInfo) info).getSessionId();
            }
            if (file == null || !file.exists()) {
                owner.handleState(this, AvatarImagesPoolLoader.TASK_LOAD_BITMAP);
                return;
            }
            Bitmap bitmap = ImageCache.extractThumbnail(file);
            if (Thread.interrupted() || bitmap == null) {
                owner.handleState(this, AvatarImagesPoolLoader.BITMAP_IS_NULL);
                return;
            }
            ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(id, bitmap);
            owner.handleState(this, AvatarImagesPoolLoader.TASK_COMPLETE);
        } finally {
            mThreadThis = null;
        }
    }
}
