/*
 * Where the app keeps its files: folders under the application's private files folder (audio
 * records, documents, profile images, received files) and its cache folder. Folders are made on
 * first use. The application context comes from ClientSettings.
 */
package smile.android.api.util.files;

import android.content.Context;

import java.io.File;

import smile.android.api.client.ClientSettings;
import smile.cti.client.FileInfo;

public final class FileLocation {
    private FileLocation() {
    }

    private static File folder(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    private static Context context() {
        Context context = ClientSettings.getContext();
        if (context == null) {
            throw new IllegalStateException("ClientSettings.init was not called");
        }
        return context;
    }

    public static File getCacheDirectory() {
        return context().getCacheDir();
    }

    public static File getAudioStoreDirectory() {
        return folder(context().getFilesDir(), "audio");
    }

    public static File getDocumentsStoreDirectory() {
        return folder(context().getFilesDir(), "documents");
    }

    public static File getProfileImagesStoreDirectory() {
        return folder(context().getFilesDir(), "profiles");
    }

    static File getFilesStoreDirectory() {
        return folder(context().getFilesDir(), "files");
    }

    /** The file of that name among the audio records when isRecord is true, else among the received files. */
    public static File getFile(String fileName, boolean isRecord) {
        return new File(isRecord ? getAudioStoreDirectory() : getFilesStoreDirectory(), fileName);
    }

    /** A file message's local copy: where it was sent from or loaded to, else among the received files. */
    public static File getFile(FileInfo fileInfo) {
        return fileInfo.getFilePath() != null ? new File(fileInfo.getFilePath()) : getFile(fileInfo.getContent(), false);
    }
}
