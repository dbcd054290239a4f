/*
 * The library side of the Application class: screen sizes, error logging and resource lookup by
 * name, all static so that code without a Context can reach them. The app's Application
 * (MobileApplication) extends it; onCreate here sets up the singleton before anything else runs.
 */
package smile.android.api.mainclasses;

import android.app.Application;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Foreground;

public class ClientApplication extends Application {

    private static final String TAG = "ClientApplication";

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static String applicationName;
    /** The settings key of the "save a copy of shared files to external storage" switch. */
    public static final String SHARE_TO_EXTERNAL_STORE = "keyShareToExternalStore";
    /** Line events are handled only while this is true. */
    public static boolean IS_RINGOTEL_CALL_ACTIVITY = true;

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ClientSettings.init(this);
        Foreground.init(this);
        ClientSingleton.init(this);
        AutoConnectionDetector.register(this);
        initScreenSizes();
    }

    /** Reads the current display size in pixels (it changes with the orientation). */
    public static void initScreenSizes() {
        if (instance == null) {
            return;
        }
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        SCREEN_WIDTH = metrics.widthPixels;
        SCREEN_HEIGHT = metrics.heightPixels;
    }

    public static void errorToLog(Throwable e) {
        Log.e(TAG, errorToString(e));
    }

    public static String errorToString(Throwable e) {
        if (e == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The id of the resource of that type ("string", "raw", "color"...) and name, 0 if none. */
    public static int getResourceIdByName(String type, String name) {
        if (instance == null || name == null) {
            return 0;
        }
        return instance.getResources().getIdentifier(name, type, instance.getPackageName());
    }

    /** There is no analytics service in this build: the event is written to the log. */
    public static void sendTrackerCustomEvent(String category, String action) {
        Log.i(TAG, "event " + category + ": " + action);
    }
}
