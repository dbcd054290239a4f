/*
 * File helpers for the screens: the "save a copy on the external store" switch (a local setting
 * under the key the caller names), image type checks by name, copying picked content into the
 * cache, turning photos upright by their EXIF orientation, opening a file in another app and
 * clearing the app's stored files.
 */
package smile.android.api.util.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import smile.android.api.client.ClientSettings;

public final class FileUtils {
    private FileUtils() {
    }

    public static void setSaveFileOnExternalStore(boolean save, String key) {
        ClientSettings.setLocalParameter(key, save);
    }

    public static boolean isSaveFileOnExternalStore(String key) {
        return ClientSettings.getLocalBoolean(key, false);
    }

    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        String path = name;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isGif(String name) {
        return "gif".equals(extension(name));
    }

    /** The image MIME type for the name's extension, or null when it is not an image name. */
    public static String isImage(String name) {
        switch (extension(name)) {
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            default: return null;
        }
    }

    private static String mimeType(File file) {
        String image = isImage(file.getName());
        if (image != null) {
            return image;
        }
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file.getName()));
        return type != null ? type : "*/*";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** Copies the stream into a new file in the cache folder and closes it; null on failure. */
    public static File getFileFromInputStream(InputStream in) {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            File file = File.createTempFile("picked", ".jpg", FileLocation.getCacheDirectory());
            try (OutputStream out = new FileOutputStream(file)) {
                copy(input, out);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A file path for the Uri: a file Uri's path, a content Uri's DATA column, or else a copy of
     * the content in the cache folder.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column < 0 ? null : cursor.getString(column);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException ignored) {
            // providers without a DATA column: fall back to a copy
        }
        try {
            File file = getFileFromInputStream(context.getContentResolver().openInputStream(uri));
            if (file != null) {
                String type = context.getContentResolver().getType(uri);
                if (!"image/jpeg".equals(type)) {
                    String ext = type == null ? null
                            : android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    String name = file.getName();
                    File named = new File(file.getParentFile(),
                            name.substring(0, name.length() - ".jpg".length()) + "." + ext);
                    if (ext != null && file.renameTo(named)) {
                        file = named;
                    }
                }
            }
            return file == null ? null : file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * A photo whose EXIF orientation says it is turned is written upright into a new JPEG in the
     * cache folder, which is returned; otherwise the same file is returned.
     */
    public static File rotatePhoto(File photo) throws IOException {
        int orientation = new ExifInterface(photo.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            default: return photo;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not an image: " + photo);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File out = File.createTempFile("rotated", ".jpg", FileLocation.getCacheDirectory());
        try (OutputStream stream = new FileOutputStream(out)) {
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return out;
    }

    /**
     * Opens the file in an app that views its type, through the FileProvider with authority
     * "<package>.fileprovider".
     */
    public static void openFile(Context context, File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IOException("no app opens " + file.getName(), e);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }

    /** Deletes every stored record, document, profile image, received file and cached file. */
    public static void clearStoreDirectories() {
        deleteContents(FileLocation.getAudioStoreDirectory());
        deleteContents(FileLocation.getDocumentsStoreDirectory());
        deleteContents(FileLocation.getProfileImagesStoreDirectory());
        deleteContents(FileLocation.getFilesStoreDirectory());
        deleteContents(FileLocation.getCacheDirectory());
    }

    // share screen

    /** Sends the file the Uri names into the session; content is sent as a copy in the cache folder. */
    public static void sendFile(Uri uri, smile.cti.client.SessionInfo sessionInfo, int fileFlags) {
        String path = getPath(smile.android.api.mainclasses.ClientSingleton.getApplicationContext(), uri);
        if (path != null) {
            smile.android.api.client.SendRequest.sendFile(new File(path), sessionInfo, fileFlags);
        }
    }
}
