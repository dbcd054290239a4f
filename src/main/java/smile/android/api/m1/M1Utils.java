/*
 * Keeps whether the nearby (location sharing) mode runs in the foreground; ContactLocation
 * switches it together with the sending of the location.
 */
package smile.android.api.m1;

import android.util.Log;

public final class M1Utils {
    private static volatile boolean nearByForegroundMode;

    private M1Utils() {
    }

    public static void switchNearByForegroundMode(boolean on) {
        if (nearByForegroundMode != on) {
            nearByForegroundMode = on;
            Log.i("M1Utils", "nearby foreground mode " + (on ? "on" : "off"));
        }
    }
}
