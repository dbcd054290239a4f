/*
 * Follows the app's activities through the Application's lifecycle callbacks (the Application
 * calls init once): which activity is resumed now, and whether every activity had been closed
 * before the current one came up. Also keeps the ids whose avatar upload is under way.
 */
package smile.android.api.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import smile.cti.client.FileInfo;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    /** The activity between onResume and onPause, or null. */
    public static volatile Activity currentResumedActivity;

    private static final Set<String> imagesUploadingList = Collections.synchronizedSet(new HashSet<>());
    private static int createdActivities;
    // True from the start and after the last activity is destroyed, until one is resumed again;
    // so an activity's onCreate and onStart still see true when the app was closed.
    private static volatile boolean allActivitiesClosed = true;

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Foreground());
    }

    public static boolean isAllActivitiesIsClosed() {
        return allActivitiesClosed;
    }

    /** Returns false when the id was already in the list. */
    public static boolean addToImagesUploadingList(String id) {
        return imagesUploadingList.add(id);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (Foreground.class) {
            createdActivities++;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentResumedActivity = activity;
        allActivitiesClosed = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentResumedActivity == activity) {
            currentResumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (Foreground.class) {
            if (createdActivities > 0 && --createdActivities == 0) {
                allActivitiesClosed = true;
            }
        }
    }

    // chats
    private static final Set<FileInfo> filesLoadingList = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    /** Returns false when the file was already being transferred. */
    public static boolean addToFilesLoadingList(FileInfo fileInfo) {
        return filesLoadingList.add(fileInfo);
    }

    public static void removeFromFilesLoadingList(FileInfo fileInfo) {
        filesLoadingList.remove(fileInfo);
    }
}
