/*
 * Timers and thread hops for the screens: start runs work on a pooled thread, runOnUiThread
 * posts it to the main Looper, and setMyAction(action) returns a one-shot task that runs the
 * action after a delay, either on a pooled thread (startWithDelay) or on the main thread
 * (startWithDelayInGUIThread). Each setMyAction call gives its own task, so several can wait at
 * once. An exception from the work is logged, not thrown.
 */
package smile.android.api.util.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import smile.android.api.util.MyAction;

public final class TimerExecutor {
    private static final String TAG = "TimerExecutor";
    private static final TimerExecutor INSTANCE = new TimerExecutor();

    private final ScheduledExecutorService scheduler;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    private TimerExecutor() {
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
    }

    public static TimerExecutor getInstance() {
        return INSTANCE;
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static void run(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "task failed", e);
        }
    }

    /** Runs the work on a background thread at once. */
    public void start(Runnable work) {
        workers.execute(() -> run(work));
    }

    /** Runs the work on the main thread: at once when called there, else posted to its Looper. */
    public void runOnUiThread(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run(work);
        } else {
            mainHandler().post(() -> run(work));
        }
    }

    public Task setMyAction(MyAction action) {
        return new Task(action);
    }

    /** One delayed run of an action. */
    public final class Task {
        private final MyAction action;

        private Task(MyAction action) {
            this.action = action;
        }

        /** Runs the action on a pooled thread after delayMillis. */
        public void startWithDelay(long delayMillis) {
            scheduler.schedule(() -> start(action::execute), delayMillis, TimeUnit.MILLISECONDS);
        }

        /** Runs the action on the main thread after delayMillis. */
        public void startWithDelayInGUIThread(long delayMillis) {
            mainHandler().postDelayed(() -> run(action::execute), delayMillis);
        }
    }
}
