/*
 * Registers and finds this app's telecom phone accounts and hands incoming and outgoing calls to
 * TelecomManager. There are two kinds of account. One is self-managed and served by
 * MyConnectionService26. The other is a connection manager and call provider, served by
 * CallProviderConnectionService, or by MyConnectionService below API 26. Which kind is used
 * depends on the API level and on AutoConnectionDetector.isAndroidAutoConnected. Both call paths
 * go through getPhoneAccountHandleForCalls, which finds an existing account or registers one. No
 * state is kept between calls, and lookups return null without phone-state permission.
 */
package smile.android.api.audio.call.connectionservice;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.cti.client.LineInfo;

public class ConnectionServiceController {

    private final String TAG = getClass().getSimpleName();

    private ConnectionServiceController() {
    }

    /**
     * Returns a new object on every call; this works because the class holds no state beyond its
     * log tag.
     */
    public static ConnectionServiceController getInstance() {
        return new ConnectionServiceController();
    }

    /**
     * Self-managed is the default; the call-provider account is chosen only while Android Auto is
     * reported as connected.
     */
    public CALL_HANDLERS getCurrentCallHandlerId() {
        if (!AutoConnectionDetector.isAndroidAutoConnected) {
            return CALL_HANDLERS.SELF_MANAGED_HANDLER_ID;
        } else {
            return CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID;
        }
    }

    /**
     * Reuses the self-managed account if one is already listed for this package. Otherwise it
     * registers a self-managed account for MyConnectionService26 and returns the new handle.
     */
    private PhoneAccountHandle registerCustomPhoneAccount() throws Exception {
        final PhoneAccount phoneAccount = getSelfManagedPhoneAccount();
        if (phoneAccount != null) return phoneAccount.getAccountHandle();

        final CALL_HANDLERS currentCallHandlerId = CALL_HANDLERS.SELF_MANAGED_HANDLER_ID;

        final PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                new ComponentName(ClientSingleton.getApplicationContext(), MyConnectionService26.class),
                currentCallHandlerId.suffix);

        registerPhoneAccount(phoneAccountHandle, currentCallHandlerId.suffix,
                PhoneAccount.CAPABILITY_SELF_MANAGED);
        return phoneAccountHandle;
    }

    /**
     * Returns the existing call-capable account of this package if there is one. Otherwise it
     * registers a connection-manager and call-provider account for CallProviderConnectionService,
     * with the app name as id and label.
     */
    public PhoneAccountHandle registerDefaultPhoneAccount() throws Exception {
        final CALL_HANDLERS currentCallHandlerId = CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID;
        ClientSingleton.toLog(TAG,
                "setIsAndroidAutoConnected registerDefaultPhoneAccount currentCallHandlerId = "
                        + currentCallHandlerId.suffix);
        final PhoneAccount phoneAccount = getDefaultPhoneAccount();
        ClientSingleton.toLog(TAG,
                "setIsAndroidAutoConnected registerDefaultPhoneAccount phoneAccount = "
                        + phoneAccount);
        if (phoneAccount != null) return phoneAccount.getAccountHandle();

        final PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                new ComponentName(ClientSingleton.getApplicationContext(), CallProviderConnectionService.class),
                currentCallHandlerId.suffix);

        registerPhoneAccount(phoneAccountHandle, currentCallHandlerId.suffix,
                PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER);

        ClientSingleton.toLog(TAG,
                "setIsAndroidAutoConnected registerDefaultPhoneAccount phoneAccountHandle = "
                        + phoneAccountHandle);

        return phoneAccountHandle;
    }

    /**
     * Same as registerDefaultPhoneAccount but for devices below API 26, where the account points
     * at MyConnectionService.
     */
    private PhoneAccountHandle registerDefaultPhoneAccountLow() throws Exception {
        final PhoneAccount phoneAccount = getDefaultPhoneAccount();

        if (phoneAccount != null) return phoneAccount.getAccountHandle();
        final PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                new ComponentName(ClientSingleton.getApplicationContext(), MyConnectionService.class),
                CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID.suffix);

        registerPhoneAccount(phoneAccountHandle, CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID.suffix,
                PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER);

        return phoneAccountHandle;
    }

    /**
     * Builds and registers an account with the given handle, label and capabilities, using the
     * notification logo as icon when it can be loaded. It returns the built account object, not a
     * copy read back from Telecom.
     */
    private PhoneAccount registerPhoneAccount(PhoneAccountHandle phoneAccountHandle, String label,
            int capabilities) {
        Drawable drawable = ContextCompat.getDrawable(ClientSingleton.getApplicationContext(),
                NotificationsUtils.getLogo());

        Bitmap bitmap = null;
        // The cast needs the logo resource to load as a BitmapDrawable; any other drawable type
        // throws here.
        if (drawable != null) bitmap = ((BitmapDrawable) drawable).getBitmap();

        final PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, label);

        if (bitmap != null) {
            IconCompat iconCompat = IconCompat.createWithBitmap(bitmap);
            builder.setIcon(iconCompat.toIcon(ClientSingleton.getApplicationContext()));
        }
        builder.setCapabilities(capabilities);

        // Both tel and sip URIs are accepted, so calls placed with either scheme can be routed to
        // this account.
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_SIP);

        final PhoneAccount account = builder.build();
        final TelecomManager telecomManager =
                (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(
                        Context.TELECOM_SERVICE);

        telecomManager.registerPhoneAccount(account);
        // The read-back is only for logging; a failure here is logged and does not affect the
        // registration or the return value.
        try {
            ClientSingleton.toLog(TAG,
                    "registerPhoneAccount handlerId=" + label +
                            " phoneAccountHandle=" + phoneAccountHandle +
                            " getPhoneAccount = " + telecomManager.getPhoneAccount(phoneAccountHandle));
        } catch (Exception e) {
            ClientSingleton.toLog(TAG,
                    "registerPhoneAccount error: " + ClientApplication.errorToString(e));
        }
        return account;
    }

    /**
     * Removes the call-provider account if it is present, then makes sure a self-managed account
     * exists, so calls still have an account to use afterwards.
     */
    public void unregisterDefaultPhoneAccount() throws Exception {

        CALL_HANDLERS currentCallHandlerId = CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID;
        final PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandle(currentCallHandlerId);

        if (phoneAccountHandle != null) {
            TelecomManager telecomManager =
                    (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(
                            Context.TELECOM_SERVICE);
            telecomManager.unregisterPhoneAccount(phoneAccountHandle);
        }
        registerCustomPhoneAccount();
    }

    /**
     * для входящего звонка
     */
    public void gotIncomingCallWithConnection(LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "gotIncomingCallWithConnection lineInfo=" + lineInfo);
        final TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        final Bundle bundle = new Bundle();

        // Picks the caller text shown by the system. More than one contact gives the line_message6
        // string. A push line with a contact name uses that name, and a name with exactly one
        // comma uses the part after it: "Smith,John" becomes "John", while "a,b,c" and "Smith,"
        // are kept whole.
        String partyName = lineInfo.toString();

        if (lineInfo.getContacts().size() > 1) {
            partyName = ClientSingleton.getApplicationContext().getString(R.string.line_message6);
        } else if (lineInfo instanceof PushLineInfo) {
            PushLineInfo pushLineInfo = (PushLineInfo) lineInfo;
            if (!pushLineInfo.getContactName().isEmpty()) {
                partyName = pushLineInfo.getContactName();
                if (partyName.contains(",")) {
                    String[] str = partyName.split(",");
                    if (str.length == 2 && !str[1].isEmpty()) {
                        partyName = str[1];
                    }
                }
            }
        }
        // Push lines get no "lineName" hash in these extras; other lines carry their hashCode so
        // the line can be found again.
        bundle.putCharSequence("incoming_number", partyName);

        // apending line Info
        if (!(lineInfo instanceof PushLineInfo))
            bundle.putInt("lineName", lineInfo.hashCode());

        try {
            // Any failure in choosing the account or adding the call, including a null handle
            // being rejected, ends in the catch, which creates a media session instead.
            final PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandleForCalls();
            ClientSingleton.toLog(TAG, Thread.currentThread().getName() +
                    " telecomManager.addNewIncomingCall phoneAccountHandle=" + phoneAccountHandle + " bundle=" + bundle);
            telecomManager.addNewIncomingCall(phoneAccountHandle, bundle);
        } catch (Exception e) {
            e.printStackTrace();
            ClientSingleton.getClassSingleton().createMediaSession();
        }
    }

    /**
     * Places a call through Telecom with the chosen account handle and the line's hashCode in the
     * extras.
     */
    public void makeOutgoingCallWithConnection(LineInfo lineInfo) {
        PhoneAccountHandle phoneAccountHandle = getPhoneAccountHandleForCalls();
        ClientSingleton.toLog(TAG, "telecomManager.makeOutgoingCallWithConnection phoneAccountHandle=" + phoneAccountHandle);

        final TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        final Bundle callBundle = new Bundle();
        callBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
        callBundle.putInt("lineName", lineInfo.hashCode());

        String phoneNumber;

        if (lineInfo.getContacts().size() > 1) {
            phoneNumber = ClientSingleton.getApplicationContext().getString(R.string.line_message6);
        } else {
            // The hash is also appended to the dialled text after "LNH"; for example, party
            // "Alice" with hash 1234 gives "AliceLNH1234". A line with several contacts uses the
            // line_message6 string and carries no hash in the number.
            phoneNumber = lineInfo.getPartyName().concat("LNH").concat(String.valueOf(lineInfo.hashCode()));
        }
        ClientSingleton.toLog(TAG, "makeOutgoingCall number =" + phoneNumber);
        telecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, phoneNumber, null), callBundle);
    }

    /**
     * On API 26 and above, the self-managed account is used unless Android Auto is connected and
     * this app's call-provider account exists and is enabled; in that case getPhoneAccountHandler
     * resolves it. Below API 26 getPhoneAccountHandler is always used. Any exception makes this
     * method return null.
     */
    private PhoneAccountHandle getPhoneAccountHandleForCalls() {
        PhoneAccountHandle phoneAccountHandle = null;

        try {
            ClientSingleton.toLog(TAG, "getPhoneAccountHandleForCalls isAndroidAutoConnected=" + AutoConnectionDetector.isAndroidAutoConnected);
            PhoneAccount callProviderPhoneAccount;
            boolean isAutoEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(AutoConnectionDetector.isAndroidAutoConnected) {
                    callProviderPhoneAccount = getDefaultPhoneAccount();
                    isAutoEnabled = callProviderPhoneAccount != null && callProviderPhoneAccount.isEnabled();
                }
            }
            if (!isAutoEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneAccountHandle = registerCustomPhoneAccount();
            } else {
                phoneAccountHandle = getPhoneAccountHandler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneAccountHandle;
    }

    /**
     * Finds the account for the current handler, or registers the matching one when it is missing:
     * the call-provider account under Android Auto, the self-managed one otherwise, and the
     * low-API account below API 26.
     */
    private PhoneAccountHandle getPhoneAccountHandler() {
        PhoneAccountHandle phoneAccountHandle;
        try {
            CALL_HANDLERS currentCallHandlerId = getCurrentCallHandlerId();

            phoneAccountHandle = getPhoneAccountHandle(currentCallHandlerId);
            if (phoneAccountHandle == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (AutoConnectionDetector.isAndroidAutoConnected) {
                        phoneAccountHandle = registerDefaultPhoneAccount();
                    } else {
                        phoneAccountHandle = registerCustomPhoneAccount();
                    }
                } else {
                    phoneAccountHandle = registerDefaultPhoneAccountLow();
                }
            }
        } catch (Exception e) {
            // If lookup or registration throws, a self-managed handle is built directly. It is
            // registered only on API 26 and above; below that the handle is returned without being
            // registered.
            CALL_HANDLERS currentCallHandlerId = CALL_HANDLERS.SELF_MANAGED_HANDLER_ID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneAccountHandle = new PhoneAccountHandle(new ComponentName(ClientSingleton.getApplicationContext(),
                        MyConnectionService26.class), currentCallHandlerId.suffix);
                registerPhoneAccount(phoneAccountHandle, currentCallHandlerId.suffix, PhoneAccount.CAPABILITY_SELF_MANAGED);
            } else {
                phoneAccountHandle = new PhoneAccountHandle(new ComponentName(ClientSingleton.getApplicationContext(),
                        MyConnectionService.class), currentCallHandlerId.suffix);
            }
            ClientSingleton.errorToLog(e);
        }
        ClientSingleton.toLog(TAG, "tHagetPhoneAccounndler id = " + phoneAccountHandle.getId()
                + " phoneAccountHandle =" + phoneAccountHandle);
        return phoneAccountHandle;
    }

    /**
     * Maps the handler kind to its account lookup and returns that account's handle, or null if
     * none is listed for this package.
     */
    private PhoneAccountHandle getPhoneAccountHandle(CALL_HANDLERS currentCallHandlerId)
            throws Exception {
        PhoneAccount phoneAccount;

        if (currentCallHandlerId == CALL_HANDLERS.SELF_MANAGED_HANDLER_ID) {
            phoneAccount = getSelfManagedPhoneAccount();
        } else {
            phoneAccount = getDefaultPhoneAccount();
        }

        if (phoneAccount != null) return phoneAccount.getAccountHandle();
        return null;
    }

    public boolean isCurrentConnectionSelfManaged() {
        return getCurrentCallHandlerId() == CALL_HANDLERS.SELF_MANAGED_HANDLER_ID;
    }

    public PhoneAccount getDefaultPhoneAccount() throws Exception {
        return getTelecomPhoneAccount(CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID);
    }

    public PhoneAccount getSelfManagedPhoneAccount() throws Exception {
        return getTelecomPhoneAccount(CALL_HANDLERS.SELF_MANAGED_HANDLER_ID);
    }

    /**
     * Lookups need READ_PHONE_NUMBERS on API 31 and above and READ_PHONE_STATE below that; without
     * permission the result is always null.
     */
    private PhoneAccount getTelecomPhoneAccount(CALL_HANDLERS handlerName) {
        boolean checkPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (checkPermissions) {
            TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
            List<PhoneAccountHandle> accountsList = new ArrayList<>();
            ClientSingleton.toLog(getClass().getSimpleName(), "getPhoneAccount label " + handlerName);
            // Self-managed accounts can only be listed on API 26 and above, so below that the list
            // stays empty and null is returned.
            if (handlerName == CALL_HANDLERS.SELF_MANAGED_HANDLER_ID) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        accountsList.addAll(telecomManager.getSelfManagedPhoneAccounts());
                    }
                } catch (SecurityException | NullPointerException e) {
                    ClientSingleton.toLog(TAG, "Error:" + e.getMessage());
                }
            } else {
                try {
                    accountsList.addAll(telecomManager.getCallCapablePhoneAccounts());
                } catch (SecurityException | NullPointerException e) {
                    ClientSingleton.toLog(TAG, "Error:" + e.getMessage());
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "getPhoneAccount accountHandle: " + accountsList.size());
            // Returns the first listed account whose component belongs to this app's package; the
            // handle id is not compared.
            for (PhoneAccountHandle accountHandle : accountsList) {
                try {
                    PhoneAccount phoneAccount = telecomManager.getPhoneAccount(accountHandle);
                    if (phoneAccount != null && phoneAccount.getAccountHandle() != null) {
                        if (phoneAccount.getAccountHandle().getComponentName().getPackageName().equals(ClientSingleton.getApplicationContext().getPackageName())) {
                            return phoneAccount;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Makes the call-provider account's state match isEnable, opening the system settings screen
     * when the user has to change it. When disabling, the account is unregistered and then looked
     * up again. When enabling and no account exists, one is registered on API 26 and above.
     */
    public void setPhoneAccountEnabled(Context context, boolean isEnable) throws Exception {
        final String suffix = CALL_HANDLERS.CALL_PROVIDER_HANDLER_ID.suffix;
        PhoneAccount phoneAccount = getDefaultPhoneAccount();
        ClientSingleton.toLog(getClass().getSimpleName(), "setPhoneAccountEnabled phoneAccountHandle 1 = " + phoneAccount);
        if (phoneAccount != null) {
            if (!isEnable) {
                TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
                telecomManager.unregisterPhoneAccount(phoneAccount.getAccountHandle());
                phoneAccount = getDefaultPhoneAccount();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
                    new ComponentName(ClientSingleton.getApplicationContext(), CallProviderConnectionService.class),
                    suffix);

            phoneAccount = registerPhoneAccount(phoneAccountHandle, suffix,
                    PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "setPhoneAccountEnabled phoneAccountHandle 2 =" + phoneAccount);

        if (phoneAccount != null) {

            // settings are opened only when the account state differs from the requested one
            boolean isOpenSettings = !((isEnable || !phoneAccount.isEnabled()) && (!isEnable || phoneAccount.isEnabled()));

            ClientSingleton.toLog(getClass().getSimpleName(), "setPhoneAccountEnabled phoneAccountHandle 3" +
                    " phoneAccount.isEnabled()=" + phoneAccount.isEnabled() + " isEnable=" + isEnable);

            if (isOpenSettings) {
                // Opens the platform telecom app's enable-account screen by its explicit component
                // name, since the account can only be switched on or off there.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.server.telecom",
                        "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Handle ids and labels for the two account kinds. The strings come from app_name, and the
     * self-managed one adds " Self Managed Account". They are read once, when the enum is first
     * used, so the application context must already be available then.
     */
    enum CALL_HANDLERS {
        SELF_MANAGED_HANDLER_ID(ClientSingleton.getApplicationContext().getString(R.string.app_name)
                + " Self Managed Account"), CALL_PROVIDER_HANDLER_ID(
                ClientSingleton.getApplicationContext().getString(R.string.app_name));

        final public String suffix;
        CALL_HANDLERS(final String suffix) {
            this.suffix = suffix;
        }
    }
}
