package smile.android.api.callmedia.utils;

import android.os.Build;

/** Which audio-device API the platform has for call routing. */
public class ConnectionDeviceUtil {

    /** From Android 12 (S) a call's audio goes to a communication device chosen among AudioDeviceInfo outputs. */
    public static boolean isNewApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
