/*
 * Runs a sign-in screen that collects domain, login, password and proxy, pre-fills them from saved
 * connector properties and settings, and signs in on a background scheduler, turning the outcome
 * into a numeric result that is handled on the main thread. The visible pane switches between
 * login, domain settings and a QR reader by posting messages to a main-looper handler, and
 * currentLayout records which pane is showing. The QR path builds a barcode detector and camera
 * source once the reader pane has been laid out, and hands the first detected barcode to the
 * hosting activity. setRegistrationData takes JSON text, fills the fields and signs in. onAttach
 * requires a MainActivity host that implements the nested listener, and onDetach clears those
 * references and releases the preview.
 */
package smile.ringotel.it.registration.ringophone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.MainActivity;
import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeGraphicTracker;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSource;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSourcePreview;

/**
 * Acts as its own click, touch, global-layout and barcode-detector listener, so onClick dispatches
 * by view id. As a global-layout listener it is registered only on the QR reader pane; the
 * keyboard detector on the login container is a separate lambda.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, BarcodeGraphicTracker.BarcodeDetectorListener {

    /**
     * Set in onAttach and cleared in onDetach; receives login success, exit and scanned QR codes,
     * and every use is null-checked.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * userName and password are copied from the fields on each submit and then read by the
     * background sign-in.
     */
    private String userName = "";
    private String password = "";

    public View mView;
    private MainActivity mActivity;

    private EditText inputLogin, inputPassword, inputDomain, inputProxy;
    private TextView tvWork;

    /**
     * Controls whether signInOnLogin is asked to keep the credentials. Defaults to true when there
     * is no connector or no "savepass" property, and is flipped by the save checkbox.
     */
    private boolean isSaveParams = false;
    /**
     * Set by the login container's layout listener while the soft keyboard takes up more than 15%
     * of the screen; losing password focus hides the button rows only while this is true.
     */
    private boolean showKeyBoard;
    private boolean showKeyBoardLogin;
    private boolean showKeyBoardPassword;
    private boolean showKeyBoardDomain;
    /**
     * Reused on each layout pass to receive the visible display frame, so no Rect is allocated per
     * callback.
     */
    private Rect rect;

    /**
     * Set to true on each submit and reset to false after a failed result.
     */
    private boolean buttonPraeesd = false;

    /**
     * Holds the subscription of the latest sign-in chain; it is disposed when that chain
     * completes.
     */
    Disposable disposable;
    private final boolean initiated;
    private final Handler handler;
    private boolean isShowPassword;
    private String domen;
    /**
     * Host taken from an "Untrusted certificate of <host>" error on the background thread, and
     * read later on the main thread when the user accepts the certificate dialog.
     */
    private String untrustedAddress;
    /**
     * QR_CODE_D_LAYOUT is reached from the domain pane's reader icon and QR_CODE_L_LAYOUT from the
     * login pane's, so closing the reader returns to the domain or login pane accordingly.
     */
    private final int LOGIN_LAYOUT = 0, DOMAIN_LAYOUT = 1, QR_CODE_D_LAYOUT = 2, QR_CODE_L_LAYOUT = 3;
    public static final String BarcodeObject = "Barcode";
    /**
     * Starts at 0, which equals LOGIN_LAYOUT. The handler sets it to LOGIN or DOMAIN, and the QR
     * menu sets it to a QR value only when the live scanner is chosen.
     */
    private int currentLayout;

    private TextInputLayout inputLayoutLogin, inputLayoutPassword, inputLayoutDomain, inputLayoutProxy;

    private CameraSourcePreview mQRPreview;
    private CameraSource mQRCameraSource;

    /**
     * Fixed camera options: because autoFocus is true, continuous-picture focus is requested, and
     * because useFlash is false, no torch mode is set.
     */
    private final boolean autoFocus = true, useFlash = false, autoCapture = true;

    private boolean isDismissDialog;
    public Activity activity;
    private BarcodeDetector barcodeDetector;
    private MultiProcessor multiProcessor;
    /**
     * Lets onObjectDetected report only the first barcode after each camera start;
     * startCameraSource resets it.
     */
    private boolean isBarCodeReceived;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private MyMenu registrationQRMethod;
    /**
     * Values carried in Message.arg1 to mSwitchTabHandler to pick the pane to show.
     */
    private final int ACTION_QR_READER = 0, ACTION_LOGIN = 1, ACTION_DOMAIN = 2;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * The public no-arg constructor lets the framework recreate the fragment. new Handler() binds
     * to the calling thread's looper, so the fragment must be constructed on a thread that has
     * one.
     */
    public LoginFragment() {
        this.initiated = false;
        handler = new Handler();
        isShowPassword = false;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; every later view lookup goes through mView.
        mView = inflater.inflate(R.layout.fragment_login_ringo, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Any Throwable thrown during setup is logged and swallowed, so the fragment still shows
        // even if part of its wiring failed.
        try {
            initOnCreated();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the logo and icons, attaches listeners, pre-fills the fields from the connector and
     * settings, installs focus and keyboard-detection listeners, and finally posts ACTION_LOGIN so
     * the first visible pane is the login pane.
     */
    private void initOnCreated() {//fragment onViewCreated
        rect = new Rect();

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView logoView = mView.findViewById(R.id.ivLogo);
        Bitmap sourceBitmap;

        // In mini call display mode the logo gets a fixed avatar size and the bottom logo and
        // preferences rows are hidden; otherwise the regular call logo bitmap is used.
        if (ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
            sourceBitmap = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a"),
                    R.dimen.avatar_sp_image_size);
            int size = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.avatar_sp_image_size);

            logoView.getLayoutParams().width = size;
            logoView.getLayoutParams().height = size;
            mView.findViewById(R.id.logoAvatarLayout).getLayoutParams().height = size;
            mView.findViewById(R.id.logoBottomLayout).setVisibility(View.GONE);

            mView.findViewById(R.id.lPreferences).setVisibility(View.GONE);
        } else {
            sourceBitmap = imageCache.getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a"));
        }
        logoView.setImageBitmap(sourceBitmap);

        MyImageView ivBottomLogo = mView.findViewById(R.id.ivBottomLogo);
        ivBottomLogo.setVisibility(View.GONE);

        MyImageView ivShare = mView.findViewById(R.id.ivDQRReader);
        ivShare.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("qr_code")));
        ivShare.setOnClickListener(this);

        MyImageView ivQRReader = mView.findViewById(R.id.ivQRReader);
        ivQRReader.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("qr_code")));
        ivQRReader.setOnClickListener(this);

        // A long press on the domain pane's QR icon skips the scanner/image menu and goes straight
        // to the image chooser behind the storage permission.
        ivShare.setOnLongClickListener(v -> {
            Log.e(getClass().getSimpleName(), "ivQRReader was pressed");
            showImageFileChooser();
            return true;
        });

        mView.findViewById(R.id.llBack).setOnClickListener(this);
        MyImageView ibPreferences = mView.findViewById(R.id.ibPreferences);
        ibPreferences.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_menu_setting")));
        ibPreferences.setOnClickListener(this);

        MyImageView ibBack = mView.findViewById(R.id.ibBack);
        String path = ClientSingleton.IS_DARK_THEME ? "nav_back_night" : "nav_back";
        ibBack.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(path)));

        MyImageView ivShowPassword = mView.findViewById(R.id.ivShowPassword);
        ivShowPassword.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("eye")));
        ivShowPassword.setOnClickListener(this);

        MyImageView ivSave = mView.findViewById(R.id.ivSave);
        MobileApplication.setSvgToView(ivSave, ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2"));
        ivSave.setOnClickListener(this);
        mView.findViewById(R.id.tvSave).setOnClickListener(this);

        inputLayoutLogin = mView.findViewById(R.id.input_layout_login);
        inputLayoutPassword = mView.findViewById(R.id.input_layout_password);

        inputLogin = mView.findViewById(R.id.etLogin);
        inputPassword = mView.findViewById(R.id.etPassword);

        {
            ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();

            // If there is no connector, or it has no "savepass" property, the save option defaults
            // to on; otherwise the stored Boolean is unboxed.
            if (clientConnector != null && clientConnector.getProperty("savepass") != null) {
                isSaveParams = (boolean) clientConnector.getProperty("savepass");
            } else {
                isSaveParams = true;
            }

            MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivSave), isSaveParams ? ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2") :
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_check_off"));

            // Saved credentials are restored only when saving is enabled. The password property is
            // held as a char array and turned into a String just before it is put into the field.
            if (isSaveParams && clientConnector != null) {
                String login = clientConnector.getProperty("login") != null ? (String) clientConnector.getProperty("login") : null;
                if (login != null)
                    TimerExecutor.getInstance().runOnUiThread(() -> {
                        inputLogin.setText(login);
                    });

                char[] pass = clientConnector.getProperty("password") != null ?
                        (char[]) clientConnector.getProperty("password") : null;
                if (pass != null)
                    TimerExecutor.getInstance().runOnUiThread(() -> {
                        String pwString = String.valueOf(pass);
                        inputPassword.setText(pwString);
                    });
            }
        }

        inputDomain = mView.findViewById(R.id.etDomain);

        // The server setting loses the cloud suffix and then any port:
        // "office.cloudpbx.example:443" becomes "office:443" and then "office". An empty setting
        // leaves the domain field untouched.
        String currentDomain = ClientSingleton.getClassSingleton().getStringProperty("server", "").replace(".cloudpbx.example", "");
        if (currentDomain.contains(":"))
            currentDomain = currentDomain.substring(0, currentDomain.indexOf(":"));

        if (!currentDomain.isEmpty()) {
            String finalCurrentDomain = currentDomain;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                inputDomain.setText(finalCurrentDomain);
            });
        }

        inputProxy = mView.findViewById(R.id.etProxy);
        String proxy = ClientSingleton.getClassSingleton().getStringProperty("proxy", "");
        // The proxy field is always set, to an empty string when no proxy is stored.
        TimerExecutor.getInstance().runOnUiThread(() -> inputProxy.setText(proxy));

        // The IME Go action on the password field validates and submits, and returns true to
        // consume the action even when validation fails.
        inputPassword.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (validateForm()) {
                    pressedOK();
                }
                return true;
            }
            return false;
        });

        inputPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                MobileApplication.toLog(this.toString(), "onFocusChange hasFocus=" + hasFocus);
                // While the password field has focus the submit and save rows are shown. On losing
                // focus its error is cleared, and the rows are hidden only if the keyboard is
                // currently flagged as visible.
                if (hasFocus) {
                    showKeyBoardPassword = true;
                    mView.findViewById(R.id.llButton).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llSave).setVisibility(View.VISIBLE);
                } else {
                    showKeyBoardPassword = false;
                    inputLayoutPassword.setErrorEnabled(false);
                    if (showKeyBoard) {
                        mView.findViewById(R.id.llButton).setVisibility(View.GONE);
                        mView.findViewById(R.id.llSave).setVisibility(View.GONE);
                    }
                }
            }
        });

        inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                MobileApplication.toLog(this.toString(), "onFocusChange hasFocus=" + hasFocus);
                // Login focus only tracks a flag; losing focus also clears any login error shown
                // by validateLogin.
                if (hasFocus) {
                    showKeyBoardLogin = true;
                } else {
                    showKeyBoardLogin = false;
                    inputLayoutLogin.setErrorEnabled(false);
                }
            }
        });

        View llLogin = mView.findViewById(R.id.lLogin);
        llLogin.setOnTouchListener(this);

        // Treats the keyboard as shown when the hidden strip below the visible frame is taller
        // than 15% of the root height. For example, with root 2000 and rect.bottom 1200, 800 >
        // 300, so the logo, button and save rows are hidden.
        llLogin.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            TimerExecutor.getInstance().runOnUiThread(() -> {

                llLogin.getWindowVisibleDisplayFrame(rect);

                int screenHeight = llLogin.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // If keypad is shown, the r.bottom is smaller than that before.
                double keypadHeight = screenHeight - rect.bottom;
                double screenPercent = screenHeight * 0.15;

                try {
                    if (keypadHeight > screenPercent) {
                        //keyboard is visible
                        mView.findViewById(R.id.logoAvatarLayout).setVisibility(View.GONE);
                        mView.findViewById(R.id.llButton).setVisibility(View.GONE);
                        mView.findViewById(R.id.llSave).setVisibility(View.GONE);

                        showKeyBoard = true;
                    } else {
                        //keyboard is invisible
                        mView.findViewById(R.id.logoAvatarLayout).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.llButton).setVisibility(View.VISIBLE);
                        mView.findViewById(R.id.llSave).setVisibility(View.VISIBLE);

                        showKeyBoard = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });

        mView.findViewById(R.id.llButton).setOnClickListener(this);

        if (MobileApplication.isHidePane())
            mView.findViewById(R.id.logoBottomLayout).setVisibility(View.INVISIBLE);

        // The newInstall flag is only logged here; the domain pane reads it again to choose its
        // button label.
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(toString(), "LoginDialogActivity registrationMode=" + newInstall);

        initLoginLayout();
    }

    /**
     * The switch is posted to the main-looper handler instead of changing views directly, so pane
     * changes run in queue order after the current callback returns.
     */
    private void initLoginLayout() {

        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = ACTION_LOGIN;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * Reads the fields, shows progress, then after a 200 ms delay runs the sign-in on
     * Schedulers.single(). It maps the outcome to a code and handles that code on the main thread,
     * either returning to the form with an alert or notifying the listener.
     */
    private void pressedOK() {

        softKeyDown();

        if (!buttonPraeesd) {
            buttonPraeesd = true;
        }

        // The values are captured at submit time. An empty domain or login returns silently,
        // because the usual callers run validateForm first and that shows the error.
        userName = ((EditText) mView.findViewById(R.id.etLogin)).getText().toString();
        password = inputPassword.getText().toString();

        domen = inputDomain.getText().toString();

        if (domen != null && domen.isEmpty())
            return;

        if (userName != null && userName.isEmpty())
            return;

        MobileApplication.toLog(this.toString(), "LoginDialogActivity pressedOK");
        // The form is hidden and the progress bar shown before the work starts; a failed result
        // reverses both.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            mView.setVisibility(View.GONE);
            mActivity.setProgressBarVisible(View.VISIBLE, 0);
        });
        // newInstall is cleared before the attempt and set back to true after any failed result.
        ClientSettings.setLocalParameter("newInstall", false);

        // Schedulers.single() uses one shared thread, so overlapping sign-in attempts run one
        // after another rather than at the same time.
        TimerExecutor.getInstance().setMyAction(() -> {
            disposable = Observable.just(true)
                    .observeOn(Schedulers.single())
                    .flatMap(aBoolean -> {

                        // Result codes: 1 for success, 0 when signInOnLogin returns false or an
                        // exception has no message, -1 for Forbidden, -2 for the registration
                        // limit, -3 for any other message, and -4 for an untrusted certificate.
                        int result = 0;

                        try {
                            String currentProxy = ((EditText) mView.findViewById(R.id.etProxy)).getText().toString();

                            // The entered proxy is stored in the client properties only after a
                            // successful sign-in.
                            if (MobileApplication.getInstance().signInOnLogin(domen.trim(), userName.trim(), password, currentProxy, isSaveParams)) {
                                ClientSingleton.getClassSingleton().setProperty("proxy", currentProxy);
                                result = 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (e.getMessage() != null) {
                                if (e.getMessage().contains("Untrusted certificate")) {
                                    result = -4;
                                    // From "Untrusted certificate of pbx.example:5061 rejected"
                                    // this keeps "pbx.example:5061". If the pattern does not
                                    // match, replaceFirst returns the whole message unchanged.
                                    untrustedAddress = e.getMessage().replaceFirst("(?s).*Untrusted certificate of (\\S+).*", "$1");
                                } else if (e.getMessage().contains("Forbidden")) {
                                    result = -1;
                                } else if (e.getMessage().contains("Registration limit reached")) {
                                    result = -2;
                                } else {
                                    result = -3;
                                }
                            }
                        }

                        return Observable.just(result);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(customLoginValue -> {
                        MobileApplication.toLog("LoginFragment", "registration " + String.valueOf(customLoginValue));
                        softKeyDown();

                        // Any result of 0 or below restores the login pane, shows the form again
                        // and hides the main progress bar.
                        if (customLoginValue <= 0) {
                            initLoginLayout();
                            mView.setVisibility(View.VISIBLE);
                            mActivity.setMainProgressBarVisible(View.GONE);

                            mView.findViewById(R.id.lLogin).setVisibility(View.VISIBLE);

                            // The dialog text is split on a newline and its first two parts are
                            // passed to showDialog, so the resource must contain a newline.
                            // Accepting stores the host as the noverifycert system property and
                            // local setting, then calls pressedOK again, which rereads the fields.
                            if (customLoginValue == -4) {
                                String question = getString(ClientSingleton.getClassSingleton().getStringResourceId("untrusted_connection_message"));
                                String[] message = question.split("\n");

                                ClientSingleton.getClassSingleton().showDialog(mActivity, message[0],
                                        -1, message[1], () -> {
                                            System.setProperty("noverifycert", untrustedAddress);
                                            ClientSettings.setLocalParameter("setnoverifycert", untrustedAddress);
                                            pressedOK();
                                        });
                            } else {
                                // -1 and -2 get dedicated messages. Every other failure, including
                                // 0 and -3, gets the generic message that quotes the entered
                                // domain.
                                String errorMessage = customLoginValue == -1 ?
                                        getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_forbidden_warning"))
                                        : customLoginValue == -2 ?
                                        getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_reg_limit_warning"))
                                        : getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_connected_warning"))
                                        + " \"" + inputDomain.getText() + "\"" + getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_connected_warning1"));

                                ClientSingleton.showAlert(mActivity, errorMessage, "Error", false, true);
                            }
                            ClientSettings.setLocalParameter("newInstall", true);
                            buttonPraeesd = false;
                        } else {
                            // A result of 1 reports a non-demo login; any other positive value
                            // would call onExit. Nothing happens if the fragment is already
                            // detached.
                            if (mListener != null) {
                                if (customLoginValue == 1)
                                    mListener.onLoginOk(false);
                                else
                                    mListener.onExit();
                            }
                        }
                    }, e -> {
                        // Errors in the chain are only logged, so the form stays hidden behind the
                        // progress bar.
                        ClientSingleton.errorToLog(e);
                    }, () -> {
                        // Observable.just emits once and completes, so the subscription is
                        // disposed after the single result has been handled.
                        disposable.dispose();
                    });

        }).startWithDelay(200);
    }

    /**
     * Touching the login container hides the keyboard. Returning false lets the touch continue to
     * the container's children.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (view.getId()) {
            case R.id.lLogin:
                softKeyDown();
                break;
        }
        return false;
    }

    /**
     * Validation stops at the first failure: domain and login are checked inside validateLogin,
     * then the password.
     */
    private boolean validateForm() {
        if (!validateLogin()) {
            return false;
        } else if (!validatePassword()) {
            return false;
        }
        return true;
    }

    private boolean validateLogin() {

        // An empty domain cannot be shown on the login pane, so an alert is raised and the domain
        // pane is posted instead of setting a field error.
        if (inputDomain.getText().toString().trim().isEmpty()) {
            ClientSingleton.showAlert(mActivity, getString(ClientSingleton.getClassSingleton().getStringResourceId("regDomainWarning")), "Error", false, true);
            initDomainLayout();
            return false;
        }

        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getString(ClientSingleton.getClassSingleton().getStringResourceId("regLoginWarning")));
            requestFocus(inputLogin);
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only whitespace counts as empty here, but pressedOK later sends the untrimmed password.
     */
    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getString(ClientSingleton.getClassSingleton().getStringResourceId("regPasswordWarning")));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void initDomainLayout() {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = ACTION_DOMAIN;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * Returns false and marks the domain field on empty or blank input. The error is skipped if
     * the domain pane has never been shown, because inputLayoutDomain is only looked up there. A
     * dotless value such as "office" becomes "office.cloudpbx.example" before being logged.
     */
    private boolean saveDomain() {
        String address = inputDomain.getText().toString().trim();

        if (address.isEmpty()) {
            if (inputLayoutDomain != null) {
                inputLayoutDomain.setError(getString(ClientSingleton.getClassSingleton().getStringResourceId("regDomainWarning")));
                requestFocus(inputDomain);
            }
            return false;
        } else {
            if (inputLayoutDomain != null)
                inputLayoutDomain.setErrorEnabled(false);
        }

        if (!address.contains("."))
            address += ".cloudpbx.example";

        Log.e(toString(), "address address=" + address);

        return true;
    }

    /**
     * If focus is gained, the window is set to always show the soft keyboard, and the keyboard is
     * also requested for that view.
     */
    private void requestFocus(View view) {
        if (view.requestFocus())
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void softKeyDown() {
        ClientSingleton.getClassSingleton().moveKeyPadDown(mView);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {

        MobileApplication.toLog("LoginDialogActivity", "onClick v=" + v.getId());

        switch (v.getId()) {

            // isShowPassword true means the text is shown plainly. A null transformation reveals
            // it, a new PasswordTransformationMethod masks it again, and the icon switches between
            // eye and eye_closed to match.
            case R.id.ivShowPassword:
            case R.id.llShowPassword:

                if (isShowPassword) {
                    inputPassword.setTransformationMethod(new PasswordTransformationMethod());
                } else {
                    inputPassword.setTransformationMethod(null);
                }

                isShowPassword = !isShowPassword;
                MyImageView ivShowPassword = mView.findViewById(R.id.ivShowPassword);
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                int id = isShowPassword ? ClientSingleton.getClassSingleton().getRawResourceId("eye_closed") :
                        ClientSingleton.getClassSingleton().getRawResourceId("eye");
                ivShowPassword.setImageBitmap(imageCache.getSvgBitmap(id));
                break;
            case R.id.ivDQRReader:
                switchToQRCodeLayout(QR_CODE_D_LAYOUT);
                break;
            case R.id.ivQRReader:
                switchToQRCodeLayout(QR_CODE_L_LAYOUT);
                break;

            // The main button's action depends on the pane: on the domain pane it returns to
            // login, in the QR reader it closes the reader, returns to the pane it was opened from
            // and releases the preview, and on the login pane it validates and submits.
            case R.id.llButton:

                if (currentLayout == DOMAIN_LAYOUT) {
                    softKeyDown();
                    initLoginLayout();
                } else if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
                    mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
                    if (currentLayout == QR_CODE_D_LAYOUT)
                        initDomainLayout();
                    else
                        initLoginLayout();

                    releaseQR();
                } else {
                    if (validateForm())
                        pressedOK();
                }
                break;

            // Back closes the QR reader or leaves the domain pane; on the login pane it does
            // nothing.
            case R.id.llBack:
            case R.id.ibBack:
                if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
                    switchFromGRCodeLayout();
                } else if (currentLayout == DOMAIN_LAYOUT) {
                    softKeyDown();
                    initLoginLayout();
                }
                break;

            // Flips the save flag and its check icon; pressedOK passes the current value to the
            // sign-in.
            case R.id.ivSave:
            case R.id.tvSave:
                isSaveParams = !isSaveParams;
                MyImageView ivSave = mView.findViewById(R.id.ivSave);
                id = isSaveParams ? ClientSingleton.getClassSingleton().getRawResourceId("ic_check_on_v2") :
                        ClientSingleton.getClassSingleton().getRawResourceId("ic_check_off");
                MobileApplication.setSvgToView(ivSave, id);
                ivSave.setOnClickListener(this);
                break;

            case R.id.ibPreferences:
                initDomainLayout();
                break;
        }
    }

    /**
     * Hides the reader, returns to the domain or login pane depending on where the reader was
     * opened, then releases the preview.
     */
    private void switchFromGRCodeLayout() {
        mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
        if (currentLayout == QR_CODE_D_LAYOUT)
            initDomainLayout();
        else
            initLoginLayout();

        releaseQR();
    }

    /**
     * The host asks this before leaving. While the QR reader is open it closes the reader and
     * returns false, so one back press only closes the reader.
     */
    public boolean canExit() {

        if (currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT) {
            switchFromGRCodeLayout();
            return false;
        } else {
            return true;
        }

    }

    /**
     * Offers live scanning or scanning from an image. Only the scanner choice sets currentLayout
     * to the given QR type and opens the reader; the image choice goes to the activity's chooser
     * behind the media permission and leaves the pane unchanged.
     */
    private void switchToQRCodeLayout(final int type) {

        List<MenuItemValue> listMenu = new ArrayList<>();

        MenuItemValue qrCodeScanner = new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_scanner")));
        qrCodeScanner.setId("qr_code_scanner");
        qrCodeScanner.setCustomItemColor(ClientSingleton.getClassSingleton().getColorResourceId("login_menu_item"));
        listMenu.add(qrCodeScanner);

        MenuItemValue scanFromImage = new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("scan_from_image")));
        scanFromImage.setId("scan_from_image");
        scanFromImage.setCustomItemColor(ClientSingleton.getClassSingleton().getColorResourceId("login_menu_item"));
        listMenu.add(scanFromImage);

        registrationQRMethod = MyMenu.getInstance(getContext())
                .setMenuTitleLabel(new MenuItemValue(getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_title"))))
                .setItemTitles(listMenu)
                .setOnItemClickListener(view -> {

                    if ("qr_code_scanner".equals(((MenuItemValue) view.getTag()).getId())) {
                        currentLayout = type;
                        initQRReader();
                    } else {
                        mActivity.showReadImageMediaPermission(mActivity::showImageFileChooser);
                    }

                    registrationQRMethod.dismiss();
                })
                .build()
                .show();
    }

    public boolean isQRLayout() {
        return currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT;
    }

    /**
     * Posts ACTION_QR_READER only when the fragment is attached and checkCameraPermission returns
     * true; otherwise it returns without switching panes.
     */
    public void initQRReader() {

        if (mActivity != null && mActivity.checkCameraPermission()) {
            softKeyDown();
            Message message = mSwitchTabHandler.obtainMessage();
            message.arg1 = ACTION_QR_READER;
            mSwitchTabHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the main looper and picks the pane from arg1. Returning true marks the message as
     * handled by this callback.
     */
    class SwitchTabHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {
                // The fragment is registered as a global-layout listener on the reader pane before
                // that pane is made visible, so the camera source is built only once the reader
                // has been laid out. currentLayout is not changed here; the QR menu has already
                // set it.
                case ACTION_QR_READER: {
                    mView.findViewById(R.id.llBack).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.GONE);
                    mView.findViewById(R.id.llDomainContent).setVisibility(View.GONE);
                    mView.findViewById(R.id.llLoginContent).setVisibility(View.GONE);

                    mQRPreview = mView.findViewById(R.id.rtCameraView);
                    mView.findViewById(R.id.llQRReader).getViewTreeObserver().addOnGlobalLayoutListener(LoginFragment.this);

                    mView.findViewById(R.id.llQRReader).setVisibility(View.VISIBLE);
                    ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no"));
                }
                break;
                // Shows the login pane, sets currentLayout, and fetches the login input views
                // again from mView.
                case ACTION_LOGIN: {
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llBack).setVisibility(View.GONE);

                    mView.findViewById(R.id.llLoginContent).setVisibility(View.VISIBLE);

                    if (mView.findViewById(R.id.llQRReader).getVisibility() != View.GONE) {
                        mView.findViewById(R.id.llQRReader).setVisibility(View.GONE);
                    }

                    if (mView.findViewById(R.id.llDomainContent).getVisibility() != View.GONE) {
                        mView.findViewById(R.id.llDomainContent).setVisibility(View.GONE);
                    }

                    ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("start_button_labe12"));

                    currentLayout = LOGIN_LAYOUT;

                    if (mView.findViewById(R.id.ibPreferences).getVisibility() != View.VISIBLE)
                        mView.findViewById(R.id.ibPreferences).setVisibility(View.VISIBLE);

                    ((MyImageView) mView.findViewById(R.id.ibPreferences)).setOnClickListener(LoginFragment.this);

                    inputLayoutLogin = mView.findViewById(R.id.input_layout_login);
                    inputLayoutPassword = mView.findViewById(R.id.input_layout_password);
                    inputLogin = mView.findViewById(R.id.etLogin);
                }
                break;
                // Shows the domain pane. The button label depends on newInstall: after a sign-in
                // attempt has cleared it, the "yes" label is used, otherwise "next".
                case ACTION_DOMAIN: {
                    mView.findViewById(R.id.ibPreferences).setVisibility(View.GONE);
                    mView.findViewById(R.id.llBack).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.llLoginContent).setVisibility(View.GONE);
                    mView.findViewById(R.id.llDomainContent).setVisibility(View.VISIBLE);

                    currentLayout = DOMAIN_LAYOUT;

                    boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);

                    if (!newInstall) {
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
                    } else {
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("siptvnext"));
                    }

                    // The proxy and domain input layouts are looked up, and the focus listener
                    // attached, only the first time this pane is shown, with inputLayoutDomain as
                    // the guard.
                    if (inputLayoutDomain == null) {
                        inputLayoutProxy = mView.findViewById(R.id.llProxy);
                        inputLayoutDomain = mView.findViewById(R.id.llDomain);
                        inputLayoutDomain.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View view, boolean hasFocus) {
                                MobileApplication.toLog(this.toString(), "onFocusChange hasFocus=" + hasFocus);
                                showKeyBoardDomain = hasFocus;
                            }
                        });
                    }

                    if (!newInstall) {
                        ((TextView) mView.findViewById(R.id.tvButton)).setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
                    }
                }
                break;
                default:
                    break;
            }
            return true;
        }
    }
    /**
     * Bound to the main looper, so pane-switch messages sent from any thread are handled on the UI
     * thread.
     */
    private final Handler mSwitchTabHandler = new Handler(Looper.getMainLooper(), new SwitchTabHandlerCallback());


    /**
     * Unregisters itself before creating the camera source, so each registration in
     * ACTION_QR_READER builds only one detector and camera, even though layout passes keep
     * happening.
     */
    @Override
    public void onGlobalLayout() {
        mView.findViewById(R.id.llQRReader).getViewTreeObserver().removeOnGlobalLayoutListener(this);

        createCameraSource();
    }

    /**
     * Chains a barcode detector to a MultiProcessor whose tracker factory gets this fragment as
     * its listener, so detections arrive in onObjectDetected. It then builds a back-facing camera
     * source at 30 fps and starts it.
     */
    private void createCameraSource() {

        barcodeDetector = new BarcodeDetector.Builder(mActivity).build();

        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);

        multiProcessor = new MultiProcessor.Builder(barcodeFactory).build();

        barcodeDetector.setProcessor(multiProcessor);

        // If the detector is not ready, a low-storage check is made: registerReceiver with a null
        // receiver returns the sticky storage-low intent only while that condition is being
        // broadcast. In that case a toast is shown and, 2 s later, the login pane is restored and
        // the preview released. The camera source is still built either way.
        if (!barcodeDetector.isOperational()) {

            Log.w(getClass().getSimpleName(), "Detector dependencies are not yet available.");

            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 and higher:
                hasLowStorage = mActivity.registerReceiver(null, lowstorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                // Android pre Android 13
                hasLowStorage = mActivity.registerReceiver(null, lowstorageFilter) != null;
            }

            if (hasLowStorage) {
                Toast.makeText(mActivity, ClientSingleton.getClassSingleton().getStringResourceId("low_storage_error"), Toast.LENGTH_LONG).show();
                Log.w(getClass().getSimpleName(), getString(ClientSingleton.getClassSingleton().getStringResourceId("low_storage_error")));

                mView.postDelayed(() -> {
                    initLoginLayout();
                    releaseQR();
                }, 2000);
            }
        }

        // The requested preview size passes the root view's height first and its width second.
        CameraSource.Builder builder = new CameraSource.Builder(mActivity, barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(mView.findViewById(R.id.llQRReader).getRootView().getHeight(), mView.findViewById(R.id.llQRReader).getRootView().getWidth())
                .setRequestedFps(30.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        mQRCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        startCameraSource();
    }

    /**
     * Clears isBarCodeReceived so the new session can report a code. When Play services is
     * unavailable it shows the error dialog but still tries to start. A start failure releases the
     * source and sets it to null, so onResume will not try again.
     */
    private void startCameraSource() throws SecurityException {
        isBarCodeReceived = false;

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(mActivity);

        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(mActivity, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mQRCameraSource != null) {
            try {

                // The preview may have been set to null by releaseQR, so it is looked up again
                // before starting.
                if (mQRPreview == null)
                    mQRPreview = mView.findViewById(R.id.rtCameraView);

                mQRPreview.start(mQRCameraSource);

            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Unable to start camera source." + e);
                mQRCameraSource.release();
                mQRCameraSource = null;
            }
        }
    }

    /**
     * Only the first barcode after a start is reported: the flag is set before calling singleTone
     * and handing the barcode to the host. Nothing is reported while the fragment is detached.
     */
    @Override
    public void onObjectDetected(Barcode barcode) {

        if (mListener != null && !isBarCodeReceived) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onObjectDetected isBarCodeReceived=" + isBarCodeReceived);
            isBarCodeReceived = true;
            ClientSingleton.getClassSingleton().singleTone();
            mListener.onQRCodeObject(barcode);
        }
    }

    /**
     * The camera preview is stopped while paused. onResume restarts it only when both the preview
     * and the camera source still exist.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mQRPreview != null) {
            mQRPreview.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mQRPreview != null && mQRCameraSource != null) {
            startCameraSource();
        }
    }

    /**
     * Checks that the text contains the substrings domain, username and password before parsing.
     * For example, {"domain":"office","username":"100","password":"pw"} fills the three fields,
     * and an optional "proxy" key fills the proxy field. It then runs saveDomain, and validateForm
     * before pressedOK.
     */
    public void setRegistrationData(String data) {

        try {

            if (!data.contains("domain") || !data.contains("username") || !data.contains("password")) {
                ClientSingleton.showAlert(mActivity, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")), "Error", false, true);
                return;
            }

            // A parse failure here is caught below and shows the same QR error alert; a failure
            // while reading keys inside the posted block is only logged.
            JSONObject json = new JSONObject(data);

            TimerExecutor.getInstance().runOnUiThread(() -> {
                try {

                    String domain = json.getString("domain");
                    String login = json.getString("username");
                    String pass = json.getString("password");

                    String proxy = null;
                    if (json.has("proxy"))
                        proxy = json.getString("proxy");

                    inputDomain.setText(domain);
                    inputLogin.setText(login);
                    inputPassword.setText(pass);

                    if (proxy != null)
                        inputProxy.setText(proxy);

                    saveDomain();

                    if (validateForm()) {
                        pressedOK();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } catch (JSONException e) {

            ClientSingleton.toLog(getClass().getSimpleName(), "Error json:" + data);

            ClientSingleton.errorToLog(e);

            ClientSingleton.showAlert(mActivity,
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")),
                    "Error", false, true);
        }
    }

    /**
     * The host is cast to MainActivity before the listener check, so a host of another type fails
     * with ClassCastException, while a MainActivity without the interface gets the
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (MainActivity) context;

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    /**
     * Releases and clears only the preview; mQRCameraSource keeps its reference, and the null
     * preview stops onResume from restarting it.
     */
    public void releaseQR() {
        if (mQRPreview != null) {
            mQRPreview.release();
            mQRPreview = null;
        }
    }

    /**
     * Clears the activity and listener first; callbacks that arrive later find mListener null and
     * skip reporting.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
        releaseQR();

    }

    /**
     * The activity's chooser runs only after the external storage permission step calls it back.
     */
    private void showImageFileChooser() {
        mActivity.showExternalStoragePermission(mActivity::showImageFileChooser);
    }

    /**
     * Implemented by the host activity: onLoginOk after a successful sign-in, onExit for other
     * positive results, and onQRCodeObject for the first scanned barcode.
     */
    public interface OnFragmentInteractionListener {
        void onLoginOk(boolean isDemo);

        void onExit();

        void onQRCodeObject(Barcode barcode);
    }
}
