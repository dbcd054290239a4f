/*
 * Network state checks through the ConnectivityManager.
 */
package smile.android.api.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import smile.android.api.client.ClientSettings;

public final class Connectivity {
    private static final String TAG = "Connectivity";

    private Connectivity() {
    }

    /**
     * Gives the active network's info, or null when the connectivity service is missing or no
     * network is active. The public checks treat null as not connected.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True only when an active network exists and reports itself connected. A network that is
     * still connecting counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True only for a connected active network of mobile type. Wi-Fi or any other type gives false
     * even when it is connected.
     */
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Logs the active network's type, subtype and state (the application context is used). */
    public static void printConnectionQuality() {
        Context context = ClientSettings.getContext();
        // A null context from ClientSettings is logged as "no active network" instead of causing a
        // failure.
        NetworkInfo info = context == null ? null : getNetworkInfo(context);
        if (info == null) {
            Log.i(TAG, "no active network");
        } else {
            Log.i(TAG, "network " + info.getTypeName() + "/" + info.getSubtypeName() + " state=" + info.getState()
                    + " connected=" + info.isConnected() + " roaming=" + info.isRoaming());
        }
    }
}
