/*
 * Client helpers. checkPermissions writes to the log which of the permissions the app asks for
 * in its manifest are not granted, so a bug report shows them.
 */
package smile.android.api.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.FileInfo;

public final class ClientUtils {
    private static final String TAG = "ClientUtils";

    private ClientUtils() {
    }

    /** Returns the requested permissions that are not granted (empty when all are). */
    public static List<String> checkPermissions() {
        List<String> denied = new ArrayList<>();
        Context context = ClientSettings.getContext();
        if (context == null) {
            return denied;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkPermissions", e);
        }
        Log.i(TAG, "permissions not granted: " + denied);
        return denied;
    }

    // chats
    /** A file sent by the user reached the server: it leaves the transfer list and the screens hear FILE_TRANSFER_ENDED. */
    public static void transferComplete(FileInfo fileInfo) {
        Foreground.removeFromFilesLoadingList(fileInfo);
        Context context = ClientSettings.getContext();
        if (context != null) {
            context.sendBroadcast(new Intent(IntentConstants.FILE_TRANSFER_ENDED).putExtra("messageId", fileInfo.getId()));
        }
    }
}
