/*
 * Runs phone- or email-based sign-up and sign-in: a login fragment collects a number or email,
 * then a registration fragment collects a confirmation code, which is sent back to the server
 * before the app signs in. User actions arrive through the fragment callbacks
 * onRegistrationPressed and onReg1NextPressed. They start background threads that call the client
 * connector's signUp, and results return to the UI through mHandler or runOnUiThread. The fields
 * registration, registrationMode, currentFragment and register1Fragment are shared between those
 * threads and the lifecycle methods. A code can also arrive through a broadcast receiver
 * registered in onResume, or as a stored activation code; both feed the same onPhoneSignUp path,
 * and on success pressedOK signs in and finishes with a REGISTRATION_OK result.
 */
package smile.ringotel.it.registration.itphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.android.api.util.files.FileUtils;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.registration.itphone.fragments.LoginPhoneFragment;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

/**
 * Hosts both fragments in R.id.content_body and implements their listener interfaces, so the
 * fragments report user actions here and this activity makes every server call.
 */
public class LoginPhoneSceneActivity extends AppCompatActivity implements LoginPhoneFragment.OnFragmentInteractionListener,
        Register1Fragment.OnRegistration1Listener {

    /**
     * Values stored in currentFragment; setFragment, the layout listener and onSaveInstanceState
     * switch on them to decide which fragment is affected.
     */
    private final int LOGIN_FRAGMENT = 0;
    private final int REGISTRATION_FRAGMENT = 1;
    private FrameLayout mainScreen;
    private final Handler mHandler = new Handler();
    private LoginPhoneFragment loginPhoneFragment;
    private Register1Fragment register1Fragment;
    // Currently displayed fragment
    private int currentFragment;
    /**
     * Recomputed on every layout pass: true while the visible frame is shorter than the root view
     * by more than 15% of the root height. sftKeyDwon only tries to hide the keyboard when it is
     * true.
     */
    private boolean showKeyBoard;
    /**
     * Replaced by a new instance on each initReceiver call; onPause and onDestroy unregister
     * whichever instance the field holds at that moment.
     */
    private CodeBroadcastReceiver codeBroadcastReceiver;
    /**
     * The number or email the user entered. An '@' in it sends onPhoneSignUp down the email
     * branch, and pressedOK returns it in the result intent under "number".
     */
    private String registration = "";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts when the
     * result carries this value.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
    /**
     * Keeps the number while the permission dialog is open, so onRequestPermissionsResult can
     * continue registration with it. It stays null unless registrationDialog had to request
     * permissions.
     */
    private String phoneRequested = null;

    /**
     * -1 means no choice has been made yet; setFragment(LOGIN_FRAGMENT) resets it to -1. pressedOK
     * reports only whether it equals REGISTRATION_MODE, so both -1 and LOGIN_MODE give false.
     */
    private final int REGISTRATION_MODE = 0;
    private final int LOGIN_MODE = 1;
    private int registrationMode = -1;

    /**
     * Number of attempts onPhoneSignUp makes to submit a phone code when tryToLastSignUp throws.
     */
    private final int TRY_COUNT = 3;
    /**
     * Latches to true the first time the keyboard is detected and is never reset.
     * onRegistrationPressed discards the typed input while it is still false.
     */
    private boolean wasVisible = false;

    private final String TAG = this.getClass().getSimpleName();

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_start_blank);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor,true);
        // The login fragment is shown first. showKeyBoard is still false here, so the
        // keyboard-hiding step inside setFragment does nothing on this call.
        setFragment(LOGIN_FRAGMENT);

        mainScreen = findViewById(R.id.content_body);
        // The listener fires on every global layout pass, including each time the soft keyboard
        // opens or closes and resizes the window.
        mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainScreen.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainScreen.getRootView().getHeight();
                // Example: root height 2000 and visible bottom 1200 give 800, above the 300
                // threshold, so the keyboard counts as shown; a visible bottom of 1950 gives 50,
                // so it does not.
                int keypadHeight = screenHeight - r.bottom;
                showKeyBoard = keypadHeight > screenHeight * 0.15;
                // Only the change from false to true is recorded; a later keyboard close leaves
                // wasVisible set.
                if (wasVisible == false) {
                    if (showKeyBoard) {
                        wasVisible = true;
                    }
                }
                // The current fragment's logo image is hidden while the keyboard is shown and made
                // visible again when it closes; a null fragment is skipped.
                switch(LoginPhoneSceneActivity.this.currentFragment) {
                    case LOGIN_FRAGMENT:
                        if (loginPhoneFragment != null)
                            loginPhoneFragment.logImageVisibility(showKeyBoard ? View.GONE : View.VISIBLE);
                        break;
                    case REGISTRATION_FRAGMENT:
                        if (register1Fragment != null)
                            register1Fragment.logImageVisibility(showKeyBoard ? View.GONE : View.VISIBLE);
                    default:
                        break;
                }

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key code is logged before normal dispatch continues unchanged.
        Log.i("key pressed",""+ event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty stored activation code is removed before it is used, so a later resume does
        // not submit it again. The code receiver is registered only when no stored code is found.
        String activationCode = ClientSettings.getLocalString(ClientSingleton.ACTIVATION_CODE, "");
        if (activationCode.isEmpty()) {
            initReceiver();
        } else {
            ClientSettings.removeParameter(ClientSingleton.ACTIVATION_CODE);
            if (register1Fragment != null) {
                // The code is written into the existing fragment and then read back through
                // getCode, so the value submitted is whatever the fragment holds after setCode.
                register1Fragment.setCode(activationCode);
                String code = register1Fragment.getCode();
                onReg1NextPressed(code);
            } else {
                // With no registration fragment yet, one is created already holding the code in
                // REGISTRATION_MODE; this method does not submit the code itself.
                setFragment(REGISTRATION_FRAGMENT, "" , REGISTRATION_MODE, activationCode);
            }
        }

    }

    /**
     * Returns true below Android M or when every needed permission is already granted. Otherwise
     * it starts the system request and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean checkPhoneCallPermission() {
        int result1 = 0;
        int result2 = 0;
        //Проверка на наличие разрешения для Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result1 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE);
            result2 = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (result1 != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (result2 != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            // From Android P, READ_CALL_LOG is also requested; result1 is reused for its check
            // because the CALL_PHONE result has already been used.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                result1 = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CALL_LOG);
                if (result1 != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }
            ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);
            // Only the missing permissions are requested, all together under one request code.
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make a collection of all requested permissions results
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);
        Log.e("Permissions : ", "perms=" + perms);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_STATE: {
                boolean denied = false;
                if (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                        perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                }
                // Registration resumes only when registrationDialog stored a pending number. A
                // denial still registers, but the fragment is opened in LOGIN_MODE instead of
                // REGISTRATION_MODE.
                if (phoneRequested != null) {
                    setFragment(REGISTRATION_FRAGMENT, phoneRequested, denied ? LOGIN_MODE : REGISTRATION_MODE, null);
                    onPhoneRegistration(phoneRequested);
                }
            }
            break;

            default:
                break;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // onResume skips registering the receiver when a stored activation code exists, and
            // unregistering a receiver that is not registered throws IllegalArgumentException, so
            // any exception is ignored.
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save selected fragment
        outState.putInt("currentFragment", currentFragment);
        Log.e(TAG, "onSaveInstanceState currentFragment=" + currentFragment);
        switch(currentFragment) {
            case REGISTRATION_FRAGMENT:
                if (register1Fragment != null) {
                    outState.putString("number", register1Fragment.getNumber());
                    outState.putInt("mode", register1Fragment.getMode());
                    Log.e(TAG, "onSaveInstanceState register1Fragment.getNumber()=" + register1Fragment.getNumber() + " register1Fragment.getMode()=" + register1Fragment.getMode());
                    if (register1Fragment.getCode() != null) {
                        outState.putString("code", register1Fragment.getCode());
                    }
                }
            default:
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the screen from the saved state; a missing "currentFragment" key reads as 0,
        // the login fragment.
        int currentFragment = savedInstanceState.getInt("currentFragment");
        String code = null;
        if (savedInstanceState.containsKey("code")) {
            code = savedInstanceState.getString("code");
        }
        // A code that is missing, empty or only whitespace becomes null, so the recreated fragment
        // starts without one.
        if (code != null && !code.trim().isEmpty()) ;
        else {
            code = null;
        }
        String number = "";
        if (savedInstanceState.containsKey("number")) {
            number = savedInstanceState.getString("number");
            // registration is restored from the saved number so that a later onPhoneSignUp still
            // sends the right phone or email.
            registration = number;
        }
        int mode = REGISTRATION_MODE;
        if (savedInstanceState.containsKey("mode")) {
            mode = savedInstanceState.getInt("mode");
        }
        Log.e(TAG, "onRestoreInstanceState number=" + number + " mode=" + mode);
        // For the login fragment, setFragment ignores number, mode and code, so they matter only
        // when restoring the registration fragment.
        setFragment(currentFragment, number, mode, code);
    }

    private void setFragment(int position) {
        // Shows a fragment with no number, mode 0 and no code; the LOGIN_FRAGMENT callers do not
        // use these values.
        setFragment(position, "", 0,null);
    }

    /**
     * Each switch to the registration fragment creates a new Register1Fragment and replaces the
     * field that the background callbacks read, while the login fragment instance is created once
     * and reused. commitAllowingStateLoss lets the swap run even after onSaveInstanceState, for
     * example when it is reached from a delayed result.
     */
    private void setFragment(int position, String number, int mode, String code) {
        currentFragment = position;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        try {
            // The keyboard is hidden before the swap. Failures are only printed, since
            // getCurrentFocus returns null when no view has focus.
            sftKeyDwon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (currentFragment) {
            case REGISTRATION_FRAGMENT:
                register1Fragment = Register1Fragment.newInstance(mode, number, code);
                ft.replace(R.id.content_body, register1Fragment);
                break;
            case LOGIN_FRAGMENT:
                // Returning to login clears any earlier registration-or-login choice.
                registrationMode = -1;
                if (loginPhoneFragment == null)
                    loginPhoneFragment = LoginPhoneFragment.newInstance();
                ft.replace(R.id.content_body, loginPhoneFragment);
                break;
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onBackPressed() {
        // Back from the code screen returns to the login screen; back on the login screen asks
        // whether to exit instead of closing the activity.
        if (currentFragment == REGISTRATION_FRAGMENT) {
            setFragment(LOGIN_FRAGMENT);
        } else {
            onExitDialog(this);
        }
    }

    /**
     * The negative button only dismisses the dialog; the positive button calls the application's
     * onExit.
     */
    public void onExitDialog(Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("onExitMessage")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                MobileApplication.getInstance().onExit();
                            }
                        }).create().show();
    }

    /**
     * Sends the sign-up request for an email on a new thread. Any exception hides the progress bar
     * and shows the generic failure alert.
     */
    private void onEmailRegistration(String email) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map map = new HashMap<>();
                map.put("email", email);
                try {
                    tryEmailSignUp(map, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    register1Fragment.progressBarVisibility(View.GONE);
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                }
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and blocks on signUp. Result code 0 means success, and a missing
     * "code" is treated as -1, which is a failure.
     */
    private void tryEmailSignUp(Map map, String email) throws Exception {
        register1Fragment.progressBarVisibility(View.VISIBLE);
        MobileApplication.toLog(TAG, "onSendLoginPassword tryEmailSignUp map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this));
        Map ret = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        MobileApplication.toLog(TAG, "onSendLoginPassword map=" + map);
        // Example: a response of {"code":0} takes the success branch, while an empty map gives -1
        // and shows an error.
        int code = ret.get("code") != null ? (int) ret.get("code") : -1;
        if (code != 0) {
            // When the server sends no message, a fallback text is built from the numeric code.
            // For a non-empty email, "phone number" in the server text is replaced with "email".
            String message = ret.get("message") != null ? (String) ret.get("message") : "Код ошибки:" + code;
            if (message != null) {
                if (email.length() != 0)
                    message = message.replace("phone number", "email");
            }
            if (message != null) {
                final String msg = message;
                // The alert and the progress change are posted to the main-thread handler with a
                // 40 ms delay instead of running on this worker thread.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        register1Fragment.progressBarVisibility(View.GONE);
                        try {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, msg, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                        mHandler.removeCallbacks(this);
                    }
                }, 40);

            }
        } else {
            // On success only the progress bar is hidden; the code step continues when the
            // fragment reports the entered code.
            mHandler.post(new Runnable() {
                public void run() {
                    register1Fragment.progressBarVisibility(View.GONE);
                    mHandler.removeCallbacks(this);
                }
            });
        }
    }

    /**
     * The progress bar is shown through a 50 ms delayed post while a new thread sends the phone
     * number to signUp. The progress bar is hidden after the attempt whether it succeeded or
     * threw.
     */
    private void onPhoneRegistration(String phoneNumber) {

        mHandler.postDelayed(new Runnable() {
            public void run() {
                register1Fragment.progressBarVisibility(View.VISIBLE);
            }
        }, 50);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map map = new HashMap<>();
                map.put("phone", phoneNumber);
                try {
                    tryToFirstSignUp(map);
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                }
                register1Fragment.progressBarVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Uses the same code-0 success rule as tryEmailSignUp. On success nothing further happens
     * here; on an error code the server message, or a fallback built from the code, is shown after
     * 40 ms.
     */
    private void tryToFirstSignUp(Map map) throws Exception  {
        MobileApplication.toLog(TAG, "tryToFirstSignUp send map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this));
        Map ret = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        MobileApplication.toLog(TAG, "tryToFirstSignUp map=" + map);
        int code = ret.get("code") != null ? (int) ret.get("code") : -1;
        if (code != 0) {
            String message = ret.get("message") != null ? (String) ret.get("message") : "Код ошибки:" + code;
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    register1Fragment.progressBarVisibility(View.GONE);
                    try {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, message, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 40);
        }
    }

    /**
     * Sentinel larger than TRY_COUNT, assigned to the loop index on success, so after the loop it
     * can be told apart from the exhausted-attempts value 3.
     */
    private final int DONE = 100;
    /**
     * Submits the confirmation code on a background thread. Phone numbers get a network wait, a
     * trimmed code and up to TRY_COUNT attempts; emails get a single attempt with the full code.
     */
    private void onPhoneSignUp(String code) {
        setProgressBarVisibility(View.VISIBLE);
        new Thread(() -> {
            Map map = new HashMap<>();
            MobileApplication.toLog(TAG, "registration = " + LoginPhoneSceneActivity.this.registration);
            boolean isEmail = LoginPhoneSceneActivity.this.registration.contains("@");
             if (!isEmail) {
                int tryCount = -1;
                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + Connectivity.isConnectedMobile(this));
                // On mobile data the thread first sleeps 5 seconds before any network check.
                if (Connectivity.isConnectedMobile(this)) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + Connectivity.isConnectedMobile(this));
                MobileApplication.toLog(TAG, "tryToLastSignUp Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) = " + Connectivity.isNetworkAvailable(this) + " tryCount=" + tryCount);
                // tryCount starts at -1, so this polls at most 11 times, 500 ms apart (about 5.5
                // s), and then continues whether or not the network came up.
                while (!Connectivity.isNetworkAvailable(this) && tryCount < 10) {
                    MobileApplication.toLog(TAG, "Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) tryCount=" + tryCount);
                    ++tryCount;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The phone sign-up map carries the stored number plus the trimmed code. Example:
                // "123456" is sent as "3456", and "12" stays "12".
                map.put("phone", registration);
                // only the last four characters are sent as the code
                map.put("code", code.length() > 4 ? code.substring(code.length() - 4) : code);

                // tryToLastSignUp reports a nonzero server code with an alert and returns
                // normally, so only a thrown exception leads to another attempt. The 1.5 s sleep
                // also follows the last failed attempt.
                int i = 0;
                for (; i < TRY_COUNT; i++) {
                    try {
                        tryToLastSignUp(map, i);
                        i = DONE;
                        break;
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                MobileApplication.toLog(TAG, "tryToLastSignUp DONE=100 i=" + i);
                boolean newParameter = false;
                // Example: fail, fail, then success sets i to 100, stores newInstall as false and
                // signs in. Three failures leave i at 3 and show the generic alert.
                if (i == DONE) {
                    ClientSettings.setLocalParameter("newInstall", newParameter);
                    pressedOK();
                } else if (i>=TRY_COUNT)
                    ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                // The phone branch returns here, so the email code below never runs for a phone
                // number.
                setProgressBarVisibility(View.GONE);
                return;
            } else if (isEmail) {
                map.put("email", LoginPhoneSceneActivity.this.registration);
            }
            map.put("code", code);
            boolean done = false;
            try {
                tryToLastSignUp(map, 0);
                done = true;
            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message4")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                setProgressBarVisibility(View.GONE);
            }
            if (done) {
                boolean newParameter = false;
                ClientSettings.setLocalParameter("newInstall", newParameter);
                pressedOK();
            }
        }).start();
    }

    /**
     * Blocks on signUp. On a nonzero or missing code it hides progress and posts an alert after 40
     * ms: the server text "InvalidCode" is replaced by a localized message, and any other text is
     * shown as is. The fragment's code field is then cleared so the user can enter it again.
     */
    private void tryToLastSignUp(Map map, int trySign) throws Exception {
        MobileApplication.toLog(TAG, "tryToLastSignUp send map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) + " trySign=" + trySign);
        Map ret = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);
        MobileApplication.toLog(TAG, "tryToLastSignUp result=" + ret);
        int code = ret.get("code") != null ? (int) ret.get("code") : -1;
        if (code != 0) {
            String message = (String) ret.get("message");
            if (message == null)
                message = "Код ошибки:" + code;
            // Called from the worker thread; setProgressBarVisibility moves the change onto the UI
            // thread itself.
            setProgressBarVisibility(View.GONE);
            final String errorText = message;
            mHandler.postDelayed(new Runnable() {
                public void run() {

                    try {
                        Log.e(getClass().getSimpleName(), "registration code=" + errorText);
                        if ("InvalidCode".equals(errorText)) {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        } else {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, errorText, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        }
                        if (register1Fragment != null)
                            register1Fragment.clearCode();
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.removeCallbacks(this);

                }
            }, 40);

        }
    }

    /**
     * Shows a warning dialog that cannot be dismissed by touching outside it; its single negative
     * button only closes it.
     */
    private void messageDialog() {
        String message = getString(ClientSingleton.getClassSingleton().getStringResourceId("rec_text_warning")) ;
                 AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(message)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // Button layout and colour are set in onShow because AlertDialog.getButton returns null
        // until the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button button = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(layoutParams);
                button.setTextColor(ContextCompat.getColor(LoginPhoneSceneActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * Permission gate for phone registration. If a request had to be started, the number is parked
     * in phoneRequested and onRequestPermissionsResult resumes later; otherwise the code screen
     * opens and the number is sent at once.
     */
    private void registrationDialog(String number) {
        if (!checkPhoneCallPermission()) {
            phoneRequested = number;
        } else {
            setFragment(REGISTRATION_FRAGMENT, number, REGISTRATION_MODE, null);
            onPhoneRegistration(number);
        }
    }

    /**
     * Called on onPhoneSignUp's worker thread, so the 1.5 s sleep and signInOrThrow block that
     * thread and not the UI. Only the keyboard hide is posted to the main thread.
     */
    private void pressedOK () {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sftKeyDwon();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setProgressBarVisibility(View.VISIBLE);
        boolean reg = false;
        try {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                MobileApplication.errorToLog(e);
            }
            MobileApplication.toLog("PHONE", "pressedOK signIn()");
            // A thrown exception whose message is "InvalidCode" is shown as the localized
            // invalid-code alert. Any other exception shows its own message, and reg stays false.
            reg = ClientSingleton.getClassSingleton().signInOrThrow();
            MobileApplication.toLog("PHONE", "pressedOK reg=" + reg);
            // Below Android M, file saving is also switched to external storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                FileUtils.setSaveFileOnExternalStore(true, "com.okgconnect.softphone.documents");
            }
        } catch (Exception e) {
            if ("InvalidCode".equals(e.getMessage()))
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            else
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
            e.printStackTrace();
        }
        if (reg) {
            try {
                // A pending push token is sent once with type "gcm", then its key is removed from
                // the default shared preferences. An empty token skips both steps, and failures
                // are only printed.
                final String regId = ClientSettings.getLocalString("registration_id", "");
                Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend token=" + regId);
                if (!regId.isEmpty()) {
                    ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken("gcm", regId, 0);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("registration_id");
                    editor.commit();
                    Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                setProgressBarVisibility(View.GONE);
                // After 200 ms the result intent carries the number and whether the flow was a
                // registration, and the activity finishes with REGISTRATION_OK.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        final Intent data = new Intent();
                        data.putExtra("number", registration);
                        data.putExtra("registrationMode", registrationMode == REGISTRATION_MODE);
                        setResult(MainActivity.REGISTRATION_OK, data);
                        finish();
                    }
                }, 200);

            } catch (Exception e) {
                ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                e.printStackTrace();
            }
        } else {
            // On a failed sign-in the code is cleared, a no-network alert is added when offline,
            // and the user is sent back to the login screen.
            setProgressBarVisibility(View.GONE);
            LoginPhoneSceneActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (register1Fragment != null)
                            register1Fragment.clearCode();
                        if (!Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this))
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_message1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        setFragment(LOGIN_FRAGMENT);
                    } catch (Exception e) {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title2")));
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onRegistrationPressed(String number, boolean isRegistration) {
        if (!wasVisible) {
            loginPhoneFragment.clearInput();
            number = "";
        }
        MobileApplication.toLog(this.getClass().getSimpleName(), "onRegistrationPressed number=" + number);
        if (!number.contains("@")) {
            if (number.length() < 6) {
                ClientSingleton.showAlert(this, number + ". " + getString(ClientSingleton.getClassSingleton().getStringResourceId("reg5_warning1_")),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }
        }
        // The mode and number are stored only after validation passes. Emails open the
        // registration fragment with mode 2, and phone numbers go through the permission gate.
        registrationMode = (isRegistration ? REGISTRATION_MODE : LOGIN_MODE);
        registration = number;
        if (number.contains("@")) {
            setFragment(REGISTRATION_FRAGMENT, number, 2, null);
            onEmailRegistration(number);
        } else {
            registrationDialog(number);
        }
    }

    /**
     * Can be called from any thread; the change runs on the UI thread, and nothing happens while
     * no registration fragment exists.
     */
    private void setProgressBarVisibility(int visibility) {
        if (register1Fragment != null) {
            LoginPhoneSceneActivity.this.runOnUiThread(() -> register1Fragment.progressBarVisibility(visibility));
        }
    }

    @Override
    public void onReg1NextPressed(String code) {
        onPhoneSignUp(code);
    }

    /**
     * Listens for SEND_REGISTRATION_CODE broadcasts and also enables the application's phone call
     * receiver. Each call replaces codeBroadcastReceiver with a new instance.
     */
    private void initReceiver() {
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(Constants.SEND_REGISTRATION_CODE);
        codeBroadcastReceiver = new CodeBroadcastReceiver();
        // RECEIVER_NOT_EXPORTED, or before API 33 the app's signature permission, limits delivery to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(codeBroadcastReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(codeBroadcastReceiver, commandFilter, getPackageName() + ".permission.OWN_BROADCAST", null);
        }
        MobileApplication.setPhoneCallReceiverEnable(this);
    }

    // Receives the registration code and continues the sign-up with it
    class CodeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constants.SEND_REGISTRATION_CODE.equals(action)) {
                final String number = intent.getStringExtra("number");
                if (number != null) {
                    register1Fragment.setCode(number);
                    onPhoneSignUp(number);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view's root, but only while
     * the layout listener reports it as shown.
     */
    private void sftKeyDwon() {
        if (showKeyBoard)
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getRootView().getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (register1Fragment != null)
                    register1Fragment.keyDelPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public void preventClicks(View view) {
        return;
    }
}
