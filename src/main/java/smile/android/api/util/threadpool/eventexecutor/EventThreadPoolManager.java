/*
 * Runs user-event work (button actions, phone-book jobs) on one background thread, so events
 * are handled one at a time in the order they came.
 */
package smile.android.api.util.threadpool.eventexecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventThreadPoolManager {
    private static final EventThreadPoolManager INSTANCE = new EventThreadPoolManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EventThreadPoolManager");
        t.setDaemon(true);
        return t;
    });

    private EventThreadPoolManager() {
    }

    public static EventThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
