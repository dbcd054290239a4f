/*
 * The base of the app's screens that need runtime permissions: each show...Permission asks for
 * the permissions an action needs and runs the action once they are granted (at once when they
 * were granted before); a refusal runs the second action when one is given, else shows why the
 * permission is needed. The camera callback hears the grant asked for by checkCameraPermission.
 * It also colours the status bar (systemBarBackgroundsColor, set by each screen before onCreate).
 */
package smile.android.api.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;

public class PermissionRequestActivity extends AppCompatActivity {

    /** The status bar colour resource of the next screen made; a screen sets it before onCreate. */
    public static int systemBarBackgroundsColor = R.color.toolbarColor;

    private static final int REQUEST_BASE = 0x5100;
    private final SparseArray<MyAction[]> pending = new SparseArray<>();
    private int nextRequest = REQUEST_BASE;
    private boolean postNotificationRequested;

    protected PermissionRequestCallback permissionRequestCallback;
    protected PermissionExtRequestCallback permissionExtRequestCallback;
    protected PermissionCameraCallback permissionCameraCallback;

    public void setPermissionRequestCallback(PermissionRequestCallback callback) {
        permissionRequestCallback = callback;
    }

    public void setPermissionExtRequestCallback(PermissionExtRequestCallback callback) {
        permissionExtRequestCallback = callback;
    }

    public void setPermissionCameraCallback(PermissionCameraCallback callback) {
        permissionCameraCallback = callback;
    }

    // Status bar

    public void setStatusBarColor() {
        setStatusBarColor(ClientSingleton.IS_DARK_THEME);
    }

    public void setStatusBarColor(boolean dark) {
        ClientSingleton.getClassSingleton().setStatusBarColor(this, systemBarBackgroundsColor, dark);
    }

    // Checks

    protected boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when the camera may be used; else asks for it, and the camera callback hears the grant. */
    public boolean checkCameraPermission() {
        if (isGranted(Manifest.permission.CAMERA)) {
            return true;
        }
        request(() -> {
            if (permissionCameraCallback != null) {
                permissionCameraCallback.permissionGranted();
            }
        }, null, Manifest.permission.CAMERA);
        return false;
    }

    public boolean checkMobileCallPermission() {
        return isGranted(Manifest.permission.CALL_PHONE);
    }

    /** Writing to shared storage needs a permission only up to Android 9; asks for it when missing. */
    public boolean checkWriteExternalPermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
        request(null, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return false;
    }

    // Requests: each runs the action once its permissions are granted

    public void showOutgoingCallPermission(MyAction action) {
        request(action, null, Manifest.permission.RECORD_AUDIO);
    }

    public void showOutgoingVideoCallPermission(MyAction action) {
        request(action, null, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    public void showIncomingCallPermission(MyAction action) {
        request(action, null, phonePermissions(Manifest.permission.RECORD_AUDIO));
    }

    public void showFirstVideoCallPermission(MyAction action) {
        request(action, null, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    public void showPhotoPermission(MyAction action, MyAction refused) {
        request(action, refused, Manifest.permission.CAMERA);
    }

    public void showImageForAvatarPermission(MyAction action) {
        showReadImageMediaPermission(action);
    }

    public void showReadImageMediaPermission(MyAction action) {
        request(action, null, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void showExternalStoragePermission(MyAction action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            showReadImageMediaPermission(action);
        } else {
            request(action, null, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void showBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            request(null, null, Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    /**
     * Asks once per screen for the notification permission (Android 13 on); true when the app
     * may post notifications. The action runs once they are allowed.
     */
    public boolean isPostNotificationPermissionRequested(MyAction action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            if (action != null) {
                action.execute();
            }
            return true;
        }
        if (!postNotificationRequested) {
            postNotificationRequested = true;
            request(action, null, Manifest.permission.POST_NOTIFICATIONS);
        }
        return false;
    }

    private static String[] phonePermissions(String... more) {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            list.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        for (String permission : more) {
            list.add(permission);
        }
        return list.toArray(new String[0]);
    }

    private void request(MyAction action, MyAction refused, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.execute();
            }
            return;
        }
        int requestCode = nextRequest++;
        pending.put(requestCode, new MyAction[]{action, refused});
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyAction[] actions = pending.get(requestCode);
        if (actions == null) {
            return;
        }
        pending.remove(requestCode);
        boolean all = grantResults.length > 0;
        for (int result : grantResults) {
            all &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            if (actions[0] != null) {
                actions[0].execute();
            }
        } else if (actions[1] != null) {
            actions[1].execute();
        } else {
            ClientSingleton.showAlert(this, getString(R.string.permission_needed), ClientSingleton.APPLICATION_NAME);
        }
    }

    // calls B (numpad picker)

    /**
     * True when the phone book may be read for a picked number; else asks for it, and the
     * external-request callback's makeExternalCall opens the picker once it is granted.
     */
    public boolean checkCallExternalContactPermission() {
        if (isGranted(Manifest.permission.READ_CONTACTS)) {
            return true;
        }
        request(() -> {
            if (permissionExtRequestCallback != null) {
                permissionExtRequestCallback.makeExternalCall();
            }
        }, null, Manifest.permission.READ_CONTACTS);
        return false;
    }

    // main screen
    /**
     * Runs the action once the address book may be read (mode 1 loads it into the contacts list,
     * 2 imports from it; both need the same permission).
     */
    public void showContactPermissionMessage(int mode, MyAction action) {
        request(action, null, Manifest.permission.READ_CONTACTS);
    }

    // calls

    /** After the last call the screen's status bar takes back its own colour. */
    public void setStatusBarColor(PermissionRequestActivity activity) {
        activity.setStatusBarColor();
    }
}
