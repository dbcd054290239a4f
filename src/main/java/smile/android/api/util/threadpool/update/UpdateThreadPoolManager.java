/*
 * Runs list-update work (rebuilding adapter contents) on one background thread, in order.
 */
package smile.android.api.util.threadpool.update;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared instance owns a single-thread executor, and execute queues each task behind those
 * already waiting.
 */
public final class UpdateThreadPoolManager {
    private static final UpdateThreadPoolManager INSTANCE = new UpdateThreadPoolManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UpdateThreadPoolManager");
        // Daemon, so queued updates do not keep the process alive.
        t.setDaemon(true);
        return t;
    });

    private UpdateThreadPoolManager() {
    }

    public static UpdateThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * If a task throws, the executor replaces its thread and later tasks still run.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
