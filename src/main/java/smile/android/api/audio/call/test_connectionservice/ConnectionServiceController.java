/*
 * Registers a phone account with the Android telecom service when constructed, then asks telecom
 * to deliver each incoming call through that account's connection service. The handle built in the
 * constructor is the state that every later call relies on. Each incoming call carries the line's
 * hash code in its extras under "lineName", so the service can look the line up again. Closing a
 * call screen and the empty check both go to static state held by the service class.
 */
package smile.android.api.audio.call.test_connectionservice;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.graphics.drawable.IconCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class ConnectionServiceController {
    private final PhoneAccountHandle phoneAccountHandle;

    public ConnectionServiceController() {
        // The cast requires the logo resource to be bitmap-backed; any other drawable type throws
        // ClassCastException here.
        Drawable drawable = ClientSingleton.getClassSingleton().getResources().getDrawable(R.drawable.ic_ringo_logo_new);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        String id = ClientSingleton.getApplicationContext().getPackageName() + ".Ringotel.ConnectionServiceId";

        ComponentName componentName = new ComponentName(ClientSingleton.getApplicationContext(), MyConnectionService.class);

        // The handle pairs the service component with a package-derived id, so telecom binds to
        // that service for calls placed on this account.
        phoneAccountHandle = new PhoneAccountHandle(componentName, id);
        PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, "Ringotel");
        if (bitmap != null) {
            Icon icon = IconCompat.createWithBitmap(bitmap).toIcon();
            builder.setIcon(icon);
        }

        builder.setCapabilities(PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER);

        PhoneAccount phoneAccount = builder.build();
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        telecomManager.registerPhoneAccount(phoneAccount);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Create phoneAccountHandle=" +
                phoneAccountHandle + " \nphoneAccount=" + phoneAccount);
    }

    /**
     * The line's hash code is the only link to the call, and the service keys its connection map
     * with the same int. A LineInfo whose hash changes during the call can't be found again.
     */
    public void gotIncomingCall(LineInfo lineInfo) {
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle extras = new Bundle();
        int lineHash = lineInfo.hashCode();
        extras.putInt("lineName", lineHash);

        try {
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
        } catch (Exception e) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "IncomingCall Exception: " + e.getMessage());
            ClientSingleton.getClassSingleton().createMediaSession();
        }
    }

    public void closeCallScreen(LineInfo lineInfo){
        MyConnectionService.closeCallScreen(lineInfo);
    }

    public boolean isTelephonyConnectionIsEmpty(){
        return MyConnectionService.isTelephonyConnectionIsEmpty();
    }
}
