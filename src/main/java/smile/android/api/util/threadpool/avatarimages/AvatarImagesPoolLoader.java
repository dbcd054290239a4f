/*
 * Runs avatar-loading tasks on a fixed pool of two worker threads and hands their results back to
 * the main thread. startDownload takes a reusable AvatarImageRunnable, or creates one, initialises
 * it with the view and this loader, and submits its download runnable. Tasks report their state
 * through handleState, which posts a message to a main-looper Handler. The Handler updates the
 * view or asks the client connector to fetch the avatar, then returns the task to the reuse queue.
 * The single instance is built in the static initializer.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImagesPoolLoader {
    private String TAG = this.getClass().getSimpleName();

    /**
     * These values travel as Message.what from handleState to the main-thread Handler.
     */
    public static final int TASK_LOAD_BITMAP = 3;
    public static final int TASK_COMPLETE = 2;
    public static final int BITMAP_IS_NULL = 0;

    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 2;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int IMAGE_CACHE_SIZE = 1024 * 1024 * 4;
    private final BlockingQueue<Runnable> mDownloadWorkQueue;
    private final Queue<AvatarImageRunnable> mContentImageRunnables;
    private final ThreadPoolExecutor mDownloadThreadPool;
    private static AvatarImagesPoolLoader sInstance;

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    static {
        sInstance = null;
        // This must be assigned before the constructor runs, because the constructor passes it to
        // the ThreadPoolExecutor.
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        sInstance = new AvatarImagesPoolLoader();
    }

    private Handler mHandler;


    public static AvatarImagesPoolLoader getInstance() {
        return sInstance;
    }

    private AvatarImagesPoolLoader() {
        this.mDownloadWorkQueue = new LinkedBlockingQueue<>();
        this.mContentImageRunnables =  new LinkedBlockingQueue<>();
       // Core and maximum size are both 2 and the queue is unbounded, so at most two tasks run at
       // once and the rest wait in mDownloadWorkQueue instead of being rejected.
       this.mDownloadThreadPool = new ThreadPoolExecutor(2, 2, 1L, KEEP_ALIVE_TIME_UNIT,mDownloadWorkQueue);
        // The Handler is bound to the main looper, so all view updates and connector calls below
        // run on the UI thread.
        this.mHandler =  new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AvatarImageRunnable task = (AvatarImageRunnable) msg.obj;
                AvatarImageView view = task.getMyImageView();
                // Messages whose task no longer has a view are dropped, and those tasks are not
                // offered back to the reuse queue.
                if (view != null) {
                    switch (msg.what) {
                        case TASK_COMPLETE:
                            view.setBitmap();
                            recycleTask(task);
                            break;
                        case BITMAP_IS_NULL:
                            view.clearBitmap();
                            recycleTask(task);
                            break;
                        // No local bitmap was found for this task, so the avatar is requested from
                        // the server for a contact or a session.
                        case TASK_LOAD_BITMAP:
                            Object info = task.getObjectInfo();
                            if (info  instanceof ContactInfo) {
                                ClientSingleton.getClassSingleton().getClientConnector().loadAvatar((ContactInfo)info);
                            } else {
                                try {
                                    ClientSingleton.getClassSingleton().getClientConnector().loadAvatar((SessionInfo)info);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            recycleTask(task);
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            }
        };
    }

    /**
     * This may be called from any thread. The task travels as the message's obj and is read back
     * by handleMessage.
     */
    public void handleState(AvatarImageRunnable task, int state) {
        switch (state) {
            case BITMAP_IS_NULL:
                mHandler.obtainMessage(state, task).sendToTarget();
                break;
            default:
                mHandler.obtainMessage(state, task).sendToTarget();
                break;
        }

    }

    public static void cancelAll() {
        // Takes a snapshot of the queued work and then interrupts each task's recorded thread
        // while holding the loader's lock.
        Runnable[] taskArray = sInstance.mDownloadWorkQueue.toArray(new Runnable[0]);
        int taskArraylen = taskArray.length;
        synchronized (sInstance) {
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {
                if (!(taskArray[taskArrayIndex] instanceof AvatarImageRunnable)) {
                    continue;
                }
                Thread thread = ((AvatarImageRunnable) taskArray[taskArrayIndex]).mThreadThis;
                if (null != thread) {
                    thread.interrupt();
                }
            }
        }
    }

    public static void removeDownload(AvatarImageRunnable mDownloaderTask) {
        if (mDownloaderTask != null) {
            synchronized (sInstance) {
                Thread thread = mDownloaderTask.getCurrentThread();
                if (null != thread) {
                    thread.interrupt();
                }
            }
            // Removing the runnable from the executor queue keeps a task that has not started from
            // ever running.
            sInstance.mDownloadThreadPool.remove(mDownloaderTask.getAvatarDownloadRunnable());
        }
    }

    /**
     * The returned task can later be passed to removeDownload to cancel it.
     */
    public static AvatarImageRunnable startDownload(AvatarImageView imageView) {
        AvatarImageRunnable runnable = sInstance.mContentImageRunnables.poll();
        if (null == runnable) {
            runnable = new AvatarImageRunnable();
        }
        runnable.initializeDownloaderTask(imageView, sInstance);
        sInstance.mDownloadThreadPool.execute(runnable.getAvatarDownloadRunnable());
        return runnable;
    }

    private void recycleTask(AvatarImageRunnable task) {
        // The task is reset before it is offered back, so startDownload always polls a clean task.
        task.recycle();
        mContentImageRunnables.offer(task);
    }
}
