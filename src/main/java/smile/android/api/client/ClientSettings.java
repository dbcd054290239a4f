/*
 * The app's local settings, kept in the default SharedPreferences of the application. Callers
 * pass no Context: the application context is set once by whoever starts first (the Application's
 * onCreate) through init.
 */
package smile.android.api.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class ClientSettings {
    private static volatile Context context;

    private ClientSettings() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        ClientSettings.context = app != null ? app : context;
    }

    /** The application context given to init, or null before it. */
    public static Context getContext() {
        return context;
    }

    private static SharedPreferences preferences() {
        if (context == null) {
            throw new IllegalStateException("ClientSettings.init was not called");
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getLocalBoolean(String key) {
        return getLocalBoolean(key, false);
    }

    public static boolean getLocalBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static int getLocalInteger(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static String getLocalString(String key) {
        return getLocalString(key, null);
    }

    public static String getLocalString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setLocalParameter(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static void setLocalParameter(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void setLocalParameter(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void removeParameter(String key) {
        preferences().edit().remove(key).apply();
    }
}
