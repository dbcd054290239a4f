/*
 * Plays an animated GIF file to a FrameListener: on its own thread it decodes the file as a
 * Movie and, every FRAME_TIME ms until stopped, draws the movie at the time elapsed (looping)
 * into a new bitmap and hands that over. checkGifFormat tells a GIF file by its header.
 */
package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class MovieFileExecutor implements Runnable {
    static final long FRAME_TIME = 100;

    private final File file;
    private final FrameListener listener;
    private volatile Thread thread;

    public MovieFileExecutor(File file, FrameListener listener) {
        this.file = file;
        this.listener = listener;
    }

    /** Whether the file starts as a GIF does ("GIF87a" or "GIF89a"). */
    public static boolean checkGifFormat(File file) {
        if (file == null || !file.isFile())
            return false;
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) != 6)
                return false;
        } catch (Exception e) {
            return false;
        }
        String s = new String(head, java.nio.charset.StandardCharsets.US_ASCII);
        return s.equals("GIF87a") || s.equals("GIF89a");
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "gif " + file.getName());
            thread.start();
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    public boolean isStarted() {
        return thread != null;
    }

    @Override
    public void run() {
        Movie movie = Movie.decodeFile(file.getPath());
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            stop();
            return;
        }
        long start = SystemClock.uptimeMillis();
        while (thread == Thread.currentThread()) {
            int duration = movie.duration();
            movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.draw(new Canvas(frame), 0, 0);
            listener.onFrameComplete(frame);
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
