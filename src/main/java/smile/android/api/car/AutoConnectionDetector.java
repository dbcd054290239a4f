/*
 * Follows whether the phone is connected to a car (Android Auto), through the car connection
 * provider of the car app library: its state column is 0 when not connected. The state is read
 * on register and again on each connection update broadcast.
 */
package smile.android.api.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class AutoConnectionDetector extends BroadcastReceiver {

    static final Uri CAR_CONNECTION = Uri.parse("content://androidx.car.app.connection");
    static final String ACTION_CAR_CONNECTION_UPDATED = "androidx.car.app.connection.action.CAR_CONNECTION_UPDATED";
    static final String CAR_CONNECTION_STATE = "CarConnectionState";

    public static volatile boolean isAndroidAutoConnected;

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_CAR_CONNECTION_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(new AutoConnectionDetector(), filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(new AutoConnectionDetector(), filter);
        }
        update(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update(context);
    }

    static void update(Context context) {
        try (Cursor cursor = context.getContentResolver().query(CAR_CONNECTION, new String[]{CAR_CONNECTION_STATE}, null, null, null)) {
            isAndroidAutoConnected = cursor != null && cursor.moveToNext() && cursor.getInt(0) != 0;
        } catch (Exception e) {
            isAndroidAutoConnected = false;
        }
    }
}
