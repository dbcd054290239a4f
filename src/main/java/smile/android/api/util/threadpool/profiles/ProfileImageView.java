/*
 * The avatar of a group chat being made or edited: it shows the session's avatar (or the group
 * image), and an image the user picks (setUri) is copied to a file of the app that getAvatarFile
 * hands to the connector to upload.
 */
package smile.android.api.util.threadpool.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.SessionInfo;

public class ProfileImageView extends AppCompatImageView {

    private File avatarFile;

    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the session's avatar; null (a chat not made yet) or no avatar shows the group image. */
    public void setSessionInfo(SessionInfo sessionInfo) {
        ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap bitmap = sessionInfo == null ? null : cache.getSessionInfoAvatar(sessionInfo);
        setImageBitmap(bitmap != null ? cache.getRoundedBitmap(bitmap.getWidth() / 2, bitmap) : cache.getDefaultGroupImage());
    }

    /** Copies the picked image to the app's files and shows it; an unreadable one is logged and left out. */
    public void setUri(Uri uri) {
        try {
            copy(uri);
        } catch (IOException e) {
            ClientSingleton.errorToLog(e);
        }
    }

    private void copy(Uri uri) throws IOException {
        File file = new File(getContext().getCacheDir(), "group_avatar_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        Bitmap bitmap = ImageCache.extractThumbnail(file);
        if (bitmap == null) {
            file.delete();
            throw new IOException("Not an image: " + uri);
        }
        avatarFile = file;
        setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(bitmap.getWidth() / 2, bitmap));
    }

    /** The picked image's file, null when none was picked. */
    public File getAvatarFile() {
        return avatarFile;
    }
}
