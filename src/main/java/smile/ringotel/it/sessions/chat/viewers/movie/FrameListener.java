package smile.ringotel.it.sessions.chat.viewers.movie;

import android.graphics.Bitmap;

/** Hears each frame drawn of a moving picture (a GIF link preview). */
public interface FrameListener {

    void onFrameComplete(Bitmap bitmap);
}
