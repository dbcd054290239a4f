/*
 * Runs the app's main screen, which has three parts: a ViewPager2 of tab fragments, a login frame
 * shown until registration succeeds, and a call screen (llCallLayout) that replaces the tabs while
 * a line is active. Work arrives from lifecycle callbacks, from a broadcast receiver for client
 * events, and from the AudioCallInterface callbacks of the call layer. Most of it goes through
 * makeAction, which posts a Message to a main-looper Handler; its callback switches on arg1 to
 * change tabs, show or hide the call screen, toggle search and refresh lists. resumeFrames pushes
 * into a debounced PublishSubject whose subscriber builds the pager if needed. It then acts on
 * extras left on the launch intent, such as a tel-scheme number, a dropped or answered call, or a
 * session to open. The current tab lives in mCurrentFragment: onStart loads it from local
 * settings, onStop saves it, and only a pager page selection changes it.
 */
package smile;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.core.splashscreen.SplashScreen;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.layouts.callutils.CallUtils;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.Bages.ShortcutBadger;
import smile.android.api.util.MyAction;
import smile.android.api.util.MyParsel;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.ActionsThread;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.ViewPager2Adapter;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.deletecontacts.DeleteContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionForSMS;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * Implements the session, contact-group, permission, audio-call, login and speed-dial listener
 * interfaces, so the fragments, the permission helpers in the superclass and the call layer call
 * straight back into this activity.
 */
public class MainActivity extends ServicesContact implements SessionsFragment.OnListFragmentInteractionListener, IContactGroupInterface, PermissionExtRequestCallback,
          PermissionRequestCallback, PermissionCameraCallback, AudioCallInterface, LoginFragment.OnFragmentInteractionListener,
          OnSpeedDialFragmentInteractionListener {

  /**
   * Request codes given to startActivityForResult and matched by the switch in onActivityResult,
   * together with the private LOGIN_DIALOG and FIRST_SCREEN and CallLayoutNew.ADD_CONTACT_TO_CALL;
   * the switch picks its branch from this value alone, so a reused value would not compile as a
   * second case label.
   */
  public static final int QR_CODE_READER = 10018;
  public static final int VIDEOCALL_ACTIVITY = 10002;
  public static final int CALLSHISTORY_ACTIVITY = 10003;
  public static final int PROFILE_SCROLLING_ACTIVITY = 10004;
  public static final int CHAT_ACTIVITY = 10005;
  public static final int GROUP_SCROLLING_ACTIVITY = 10015;
  public static final int DELETE_CALL_ACTIVITY = 10016;
  public static final int ADD_SPEED_DIAL = 10017;
  public static final int SETTING_ACTIVITY_REQUEST = 10014;
  /**
   * Result code the login activity sends back on success; only a LOGIN_DIALOG result carrying it
   * runs the post-login steps in onActivityResult.
   */
  public static final int REGISTRATION_OK = 123;
  public static final int WAIT_REGISTRATION_OK = 146;
  public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 5959;
  public static final int PERMISSIONS_REQUEST_CALL_PRIVILEGED = 1101;
  public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
  public static final int PICK_ADD_CONTACT_REQUEST = 10009;
  public static final int PICK_CONTACT_REQUEST = 10010;
  public static final int PICK_CREATE_CONTACT_REQUEST = 10011;
  /**
   * Result codes that profile, history and chat activities send back. onActivityResult reads them
   * per request code, so the same value leads to different handling under
   * PROFILE_SCROLLING_ACTIVITY and under CHAT_ACTIVITY.
   */
  public static final int ACTION_MAKE_VIDEO_CALL = 21;
  public static final int ACTION_MAKE_AUDIO_CALL = 22;
  public static final int ACTION_MAKE_CHAT = 24;
  public static final int ACTION_MAKE_EXT_AUDIO_CALL = 25;
  public static final int ACTION_MAKE_CALLBACK = 26;
  public static final int ACTION_MAKE_CUSTOM_CALL = 27;
  public static final int ACTION_MAKE_CUSTOM_CALL_WITH_TRUNK = 28;
  public static final int ACTION_CLOSE_CHAT_AND_CREATE_EDITOR = 29;
  public static final int ACTION_UPDATE_CONTACTS_LIST = 30;
  public static final int ACTION_OPEN_PROFILE = 31;
  public static boolean needRefresh = false;
  /**
   * A color resource id, not a color: setStatusBarColor uses it as the default bar color, and
   * onCreate replaces it with the id that ClientSingleton resolves for "toolbarColor".
   */
  public static int statusBarColor = R.color.toolbarColor;
  /**
   * Pixel height of the theme's actionBarSize, filled in initOnCreate; it stays 0 when the theme
   * does not resolve that attribute.
   */
  public static int actionBarHeight;
  /**
   * Fab icons are decoded once, when the class is first initialised, so ClientSingleton must
   * already resolve raw resource ids before anything touches MainActivity; setFabActionButton
   * picks among them by tab.
   */
  private static final Bitmap ic_keypad = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad"));
  private static final Bitmap add_user_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("add_user_white"));
  private static final Bitmap ic_chat_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_chat_white"));
  private static final Bitmap ic_plus_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
  /**
   * Set to true right after the receiver is registered in initBroadcastReceiver.
   */
  public boolean isLoginBroadcastReceived = false;
  /**
   * Includes this instance's hash code, so log lines from an old instance and a recreated one can
   * be told apart.
   */
  private final String TAG = "MainActivity hc." + hashCode();
  private final int LOGIN_DIALOG = 10001;
  private final int FIRST_SCREEN = 10012;
  private final boolean isOnExit = false;
  protected PublishSubject<Boolean> resumeFrameObserver;
  private View callViewLayout;
  private String externalTitle;
  private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;
  private boolean isSearchLayoutVisibility = false;
  /**
   * The fab visibility last decided by setMainFabVisibility. The UI-thread runnable there reads
   * this field when it runs, not when it is posted, so a later call made before the post runs
   * wins.
   */
  private int mainFabVisibility = 0;
  private boolean isGotVideoCall = false;
  /**
   * Last user state seen by setConnectionLost; it starts at -1 so the first call with a connector
   * always schedules the banner check.
   */
  private int currentUserState = -1;
  /**
   * Values carried in Message.arg1 and handled by SwitchTabHandlerCallback.makeAction; codes with
   * no case there, such as ACTION_SEARCH_UPDATE, fall to the default and do nothing.
   * ACTION_UPDATE_HOLDER and ACTION_UPDATE_LIST also serve as activity result codes in
   * onActivityResult.
   */
  private final int ACTION_SWITCH_TABS = 0;
  private final int ACTION_SWITCH_TO_CURRENT = 1;
  private final int ACTION_HAS_CALL = 2;
  private final int ACTION_REFRESH_AFTER_DISCONNECT = 3;
  public static final int ACTION_UPDATE_TABS = 4;
  private final int ACTION_ON_SET_CALL_INFO = 6;
  private final int ACTION_UPDATE_FRAMES = 7;
  public static final int ACTION_SEARCH_PANE_VISIBILITY = 8;
  private final int ACTION_FILTERS = 9;
  private final int ACTION_SWITCH_TABS_AND_UPDATE = 10;
  private final int ACTION_SEARCH_UPDATE = 11;
  public static final int ACTION_UPDATE_HOLDER = 19;
  public static final int ACTION_UPDATE_LIST = 20;
  /**
   * Created lazily by getActionsThread; it receives every broadcast that the receiver does not
   * handle itself, and the RELOAD_CONTACTS action.
   */
  private ActionsThread actionsThread;
  /**
   * Set just before recreate() when settings return RESULT_OK. onSaveInstanceState carries it, but
   * only while registered, and the restored instance then reopens the settings screen and clears
   * it.
   */
  private boolean wasRecreated = false;
  private MyMenu adSpeedDial;
  /**
   * -1 means no filter has been chosen yet, so the first selectCurrentFilter call always repaints;
   * ACTION_FILTERS falls back to FILTER_ALL while it is -1.
   */
  private int currentFilterMode = -1;

  public static final int FILTER_ALL = 0;
  public static final int FILTER_IT_PHONE = 1;
  public static final int FILTER_CONTACTS = 2;
  public static final int FILTER_SPEED_DIAL = 3;


  private Menu curMenu;
  private Disposable disposable;
  private Toolbar mToolbar;
  private int currentMenu = R.menu.menu_main;
  private TextView tvConnectionLost;
  private CompositeDisposable disposables = new CompositeDisposable();
  private SearchEditViewController searchEditViewController;
  private TextView tvNewMessages;
  private TextView tvParkingCount;
  private TextView tvExNewMessages;
  /**
   * Tab ids passed straight to ViewPager2.setCurrentItem and to the adapter's getCurrentItem, so
   * for the pager they are page indexes as well; switchFragment skips only LOGIN_DIALOG.
   */
  public static final int CONTACTS_TAB = 1;
  public static final int SESSIONS_TAB = 2;
  public static final int CALLS_TAB = 3;
  public static final int MENU_TAB = 0;
  public static final int DIAL_TAB = 4;
  public static final int SPEED_DIAL_TAB = 5;
  public static final int LOGIN_TAB = 6;
  /**
   * Current tab. Only setCurrentTab writes it, called from onSwitchTabsAction when the pager
   * reports a selected page, so switchFragment changes it only indirectly, once the page change is
   * delivered.
   */
  private int mCurrentFragment = 0;
  private MyViewPager myViewPager;
  private View mainScreen;
  private LoginFragment loginBlankFragment;
  private MyImageView ivMenuTab;
  private MyImageView ivSessionsTab;
  private MyImageView ivContactsTab;
  private MyImageView ivSpeedDialTab;
  private LinearLayout llExitSearch;
  private boolean isCompactSearchViewMode = true;
  /**
   * Bound to the main looper in the constructor, so messages from makeAction run on the UI thread
   * in the order sent, even when posted from background threads or before onCreate.
   */
  private final Handler mSwitchTabHandler;
  /**
   * The chat session a call was started from; ACTION_REFRESH_AFTER_DISCONNECT reopens that chat
   * once the call ends, then clears it.
   */
  private SessionInfo callSessionInfo;
  /**
   * Set by requestFirstPermissions, or by the delayed REGISTERED_APP task that shows the Bluetooth
   * prompt; once true, that prompt is not scheduled again.
   */
  private boolean isFirstCallPermission;
  private OrientationEventListener orientationEventListener;
  /** The line a picked party is added to or transferred from, and what to do when the party's line connects. */
  private LineInfo addToCallLine;
  /**
   * Consumed by connectCall: it runs once, for the first connected line that differs from
   * addToCallLine, and is then set back to null.
   */
  private java.util.function.Consumer<LineInfo> addToCallAction;

  /**
   * The handler is built here rather than in onCreate, so makeAction can be used as soon as the
   * instance exists.
   */
  public MainActivity() {
    mSwitchTabHandler = new Handler(Looper.getMainLooper(), new SwitchTabHandlerCallback());
  }

  /**
   * Only layout, context registration and the receiver are set up synchronously. The rest is
   * deferred through onAction, so initOnCreate runs about 50 ms later on an RxJava computation
   * thread, not on the UI thread.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    MainActivity.systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("colorAccent");
    MainActivity.statusBarColor = ClientSingleton.getClassSingleton().getColorResourceId("toolbarColor");
    SplashScreen.installSplashScreen(this);
    super.onCreate(savedInstanceState);
    Log.d(getClass().getSimpleName(), Thread.currentThread().getName() + " MainActivity hashCode " + hashCode() + " onCreate() ClientSingleton.IS_DARK_THEME=" + ClientSingleton.IS_DARK_THEME);
    long lastTime = System.currentTimeMillis();
    // Dark mode is forced on each create. The call is made only when the mode differs, because
    // changing the default night mode makes AppCompat re-apply the configuration to running
    // activities.
    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
    Log.d(getClass().getSimpleName(), Thread.currentThread().getName() + " MainActivity hashCode " + hashCode() + " onCreate() AppCompatDelegate.getDefaultNightMode()=" +
            AppCompatDelegate.getDefaultNightMode());
    printIntentsSet(savedInstanceState);
    ClientApplication.applicationName = getString(R.string.app_name);
    setContentView(R.layout.main);
    // The singleton needs this activity as its context before the deferred init and the receiver
    // callbacks call into it.
    ClientSingleton.getClassSingleton().setContext(this);

    mainScreen = findViewById(R.id.mainScreen);
    // Registered synchronously, so client broadcasts sent before initOnCreate runs still reach the
    // receiver.
    initBroadcastReceiver();
    onAction(this::initOnCreate);
    Log.d(getClass().getSimpleName(), hashCode() + " onCreate() done : " + (System.currentTimeMillis() - lastTime) + " ms");
  }

  private void initViewPager() {
    getMyViewPager();
  }

  /**
   * Runs on a computation thread, started by onAction from onCreate. The parts wrapped in
   * runOnUiThread or TimerExecutor.runOnUiThread (speed-dial indicator, soft-input mode, toolbar
   * set-up in initComponents) are moved to the main thread; the rest of the listener wiring runs
   * here directly.
   */
  private void initOnCreate() {
    setPermissionExtRequestCallback(this);
    setPermissionRequestCallback(this);
    setPermissionCameraCallback(this);
    MobileApplication.setMainActivity(this);
    ClientSingleton.getClassSingleton().addAudioCallInterface(this);

    initSearchField();
    TypedValue tv = new TypedValue();
    // resolveAttribute returns false when the theme lacks actionBarSize, leaving actionBarHeight
    // unchanged.
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }
    initComponents();
    externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_calls"));
    // The listener is only built here; showVideoCallWindow enables it, and onDestroy,
    // VIDEOCALL_OFF and ACTION_REFRESH_AFTER_DISCONNECT disable it.
    orientationEventListener = new myOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
    checkSchemeData(getIntent());
    View speedDialIndicator = findViewById(R.id.tab_speed_dial_indicator);
    runOnUiThread(() -> speedDialIndicator.setVisibility(View.VISIBLE));
    setWithNotClose();
    View assistantLine = findViewById(R.id.assistantLine);
    if (assistantLine != null) {
      assistantLine.setOnClickListener((View v) -> {
        MobileApplication.pullCall();
      });
    }
    LinearLayoutWithVisibilityControl visibilityCallScreenControl =
            (LinearLayoutWithVisibilityControl) findViewById(R.id.llCallLayout);

    // Tapping the compact call bar reopens the full call screen for the active line; with no
    // active line the tap does nothing.
    View callLayoutLine = findViewById(R.id.callLayoutLine);
    callLayoutLine.setOnClickListener(view -> {
      LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
      if (lineInfo != null)
        onHasCall(lineInfo);
    });

    // Called whenever the call screen's visibility changes. Sensor listeners are registered only
    // while an active line exists and the call screen is VISIBLE.
    visibilityCallScreenControl.setVisibilityConsumer(visibility -> {
      Log.e(getClass().getSimpleName(), "visibilityCallScreenControl visibility=" + visibility);
      LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
      ClientSingleton.getClassSingleton().registerSensorsListeners(lineInfo != null && visibility == View.VISIBLE);
      // When the full call screen is hidden during a call whose line state is neither 2 nor 1, the
      // compact bar takes its place. Every other case hides the bar and, if registered, restores
      // the normal status bar color.
      if (lineInfo != null && visibility == View.GONE && lineInfo.getState() != 2 && lineInfo.getState() != 1) {
        setCallLineVisibility(lineInfo);
      }
      else {
        if (findViewById(R.id.callLayoutLine).getVisibility() != View.GONE)
          findViewById(R.id.callLayoutLine).setVisibility(View.GONE);
        if (ClientSingleton.getClassSingleton().isRegisterred())
          setStatusBarColor();
      }
    });
    runOnUiThread(() -> {
      getWindow()
              .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    });
  }

  /**
   * Lazy and not synchronized; it is reached from the broadcast receiver and from
   * checkNewMessages.
   */
  private ActionsThread getActionsThread() {
    if (actionsThread == null) {
      actionsThread = new ActionsThread(this);
    }
    return actionsThread;
  }

  /**
   * Takes a dial target from a tel, callto or sip link and stores it on getIntent(), not on the
   * intent passed in. The resume pipeline only reads getIntent(), so when onNewIntent passes a new
   * intent, the number is carried over onto the launch intent.
   */
  private void checkSchemeData(Intent intent) {
    Uri schemeUri = intent.getData();
    ClientSingleton.toLog(TAG, "checkSchemeData data=" + intent.getData());
    ClientSingleton.toLog(TAG, "checkSchemeData schemeUri=" + schemeUri);
    if (schemeUri == null) {
      return;
    }
    String scheme = schemeUri.getScheme();
    ClientSingleton.toLog(TAG, "checkSchemeData scheme=" + scheme);
    // Prefix checks, so schemes such as "sips" or "telprompt" are accepted as well.
    if (scheme != null && (scheme.startsWith("tel") || scheme.startsWith("callto")
            || scheme.startsWith("sip"))) {

      String callto = schemeUri.getSchemeSpecificPart();
      ClientSingleton.toLog(TAG, "checkSchemeData call to =" + callto);
      // If the part still begins with "%2B", every "%2B" in it becomes "+": for example "%2B4420"
      // becomes "+4420".
      if (callto.startsWith("%2B")) {
        callto = callto.replace("%2B", "+");
      }
      // The subscriber in initOnFramesResumeObserver removes this extra once the number has been
      // handed to the Dial tab.
      getIntent().putExtra(Constants.TEL_SCHEME_NUMBER, callto);
      ClientSingleton.toLog(TAG, "checkSchemeData getIntent().hasExtra()=" + getIntent().hasExtra(Constants.TEL_SCHEME_NUMBER));
    }
  }

  /**
   * mainProgressBar is removed from the layout once the main UI is ready, so a null lookup here
   * means the tabs are live and their action-button rows should close when the activity pauses.
   */
  @Override
  public void onPause() {
    final View processLayout = findViewById(R.id.mainProgressBar);
    if (processLayout == null)
      setRlButtonActionsVisibility(View.GONE);
    super.onPause();
  }

  /**
   * Removes this activity from the call layer's listeners before the receiver is unregistered in
   * doOnExit.
   */
  @Override
  public void onDestroy() {
    ClientSingleton.toLog(TAG, "onDestroy");
    if (orientationEventListener != null && orientationEventListener.canDetectOrientation())
      orientationEventListener.disable();
    ClientSingleton.getClassSingleton().removeAudioCallInterface(this);
    doOnExit();
    super.onDestroy();
  }

  /**
   * Confirmation before exit; only "yes" runs onExit, and "no" just closes the dialog.
   */
  public void onExitDialog() {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
    builder1.setTitle(ClientSingleton.APPLICATION_NAME);
    ClientSingleton clientSingleton = ClientSingleton.getClassSingleton();
    builder1.setMessage(getString(clientSingleton.getStringResourceId("onExitMessage")));
    builder1.setNegativeButton(getString((clientSingleton).getStringResourceId("no")),
            (dialog1, which) -> {
            });
    builder1.setPositiveButton(getString((clientSingleton).getStringResourceId("yes")), (dialog12, which) -> {
      onExit();
    });
    AlertDialog alert = builder1.create();
    alert.show();
  }

  /**
   * Clears the launcher badge count and unregisters the broadcast receiver.
   */
  public void doOnExit() {
    MobileApplication.toLog(TAG, "onDestroy isOnExit=" + isOnExit);
    ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);

    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // the call is wrapped and the error only printed.
    try {
      if (mainActivityBroadcastReceiver != null) {
        unregisterReceiver(mainActivityBroadcastReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With an active line it shows the call screen and stops there. Otherwise it picks between the
   * login frame and the normal tabs from the newInstall flag and the connector's registered value,
   * then resumes the frames or starts re-registration.
   */
  @Override
  public void onResume() {
    super.onResume();
    boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
    MobileApplication.toLog(TAG, "hashCode " + hashCode() + ": onResume ClientSingleton.getRegistered=" +
            ClientSingleton.getClassSingleton().getConnector().getRegistered() + " newInstall=" + newInstall +
            " currentFragment = " + getCurrentTab() + " getVolumeControlStream()=" + getVolumeControlStream() + " densityDpi=" +
            ImageCache.densityInDpi);
    // The login frame is shown when this stays true or when the current tab is LOGIN_TAB.
    boolean needInit = newInstall;
    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

    if (searchEditViewController == null) {
      searchEditViewController = new SearchEditViewController(findViewById(R.id.mainScreen),
              (EditText) findViewById(R.id.etSearch), (TextView) findViewById(R.id.tvSearch), this);
    }

    try {
      Log.e(TAG, "onResume lineInfo=" + lineInfo + " callLayoutLine lastCallViewVisibility =" +
              MobileApplication.lastCallViewVisibility);
      // A live call takes priority over everything else: the call screen is shown, the progress
      // overlay hidden, and none of the tab or login logic below runs.
      if (lineInfo != null) {
        setCallLayoutStatusBar();
        hasCall(lineInfo);
        setMainProgressBarVisible(View.GONE);
        return;
      } else {
        final View processLayout = findViewById(R.id.mainProgressBar);
        if (processLayout != null) {
          final MyImageView ivLogo = findViewById(R.id.ivLogo);
          ivLogo.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getCallLogo(
                  ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a")));
        }
      }
      int registered = ClientSingleton.getClassSingleton().getConnector().getRegistered();
      // Worked cases: registered 0 sets needInit; registered 1 with newInstall false sets
      // needInit; registered 1 with newInstall true, or any other value, moves the pager to the
      // current tab, and needInit keeps the newInstall value.
      if ((newInstall || registered != 1) && registered != 0) {
        switchFragment(getCurrentTab());
      } else {
        needInit = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The normal path shows the progress overlay and emits into the resume pipeline; the search
    // pane is closed by message, so the close runs after this method returns.
    if (needInit || getCurrentTab() == LOGIN_TAB) {
      initLoginFrame();
    } else {
      setProgressBarVisible(getCurrentTab(), View.VISIBLE);
      resumeFrames();
      makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
      // When registered, the post-notification permission check runs 7 seconds later; when not,
      // the status bar takes the call-layout color and registration is retried.
      if (ClientSingleton.getClassSingleton().isRegisterred()) {
        setStatusBarColor();
        TimerExecutor.getInstance().setMyAction(() -> {
          isPostNotificationPermissionRequested(null);
        }).startWithDelay(7000);
      } else {
        setCallLayoutStatusBar();
        ClientSingleton.getClassSingleton().doRegisterOnResume();
      }
    }
  }

  /**
   * Paints the status bar with call_layout_status_bar and keeps the keyboard hidden, panning the
   * window rather than resizing it when the keyboard does appear.
   */
  private void setCallLayoutStatusBar() {
    ClientSingleton.toLog(TAG, "setStatusBarColor setCallLayoutStatusBar");
    ClientSingleton.getClassSingleton().setStatusBarColor(this,
            ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar"), true);
    getWindow()
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  /**
   * Moves the pager without animation. The tab itself changes later, when ViewPager2 reports the
   * selected page and onSwitchTabsAction runs. LOGIN_DIALOG is not a page and is skipped.
   */
  private void switchFragment(int fragment) {
    if (fragment != LOGIN_DIALOG)
      getMyViewPager().setCurrentItem(fragment);
  }

  /**
   * The call-layout and recreation flags are saved only while registered, and getCallLayout() may
   * build the call layout as a side effect.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (ClientSingleton.getClassSingleton().isRegisterred()) {
      outState.putBoolean("isGotVideoCall", getCallLayout().isVideoScreenAvailable());
      outState.putBoolean("wasRecreated", wasRecreated);
    }
  }

  /**
   * Missing keys read as false, so a bundle saved while unregistered restores both flags as false.
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    isGotVideoCall = savedInstanceState.getBoolean("isGotVideoCall");
    wasRecreated = savedInstanceState.getBoolean("wasRecreated");
    // Reopens settings 50 ms after the restore when the previous instance recreated itself after a
    // settings change.
    if (wasRecreated) {
      wasRecreated = false;
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        Intent intentSettings = new Intent(MainActivity.this, SettingsActivity.class);
        intentSettings.putExtra("isLoginSetting", false);
        startActivityForResult(intentSettings, SETTING_ACTIVITY_REQUEST);

      }, 50);
    }
    setupTabIcons();
  }

  /**
   * setIntent is not called here, so the new data the resume pipeline needs (scheme number,
   * sessionId, contactId) is copied onto the original getIntent().
   */
  @Override
  protected void onNewIntent(Intent intent) {
    MobileApplication.toLog(TAG, "---------------------------------------" +
            System.currentTimeMillis() + ": onNewIntent ClientSingleton.isRegistered=" +
            ClientSingleton.getClassSingleton().isRegisterred() + "\nAppCompatDelegate.getDefaultNightMode()=" +
            AppCompatDelegate.getDefaultNightMode());
    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    // Extras absent from the new intent are left as they were on the launch intent.
    if (intent != null) {
      checkSchemeData(intent);
      if (intent.hasExtra("sessionId"))
        getIntent().putExtra("sessionId", intent.getStringExtra("sessionId"));
      if (intent.hasExtra("contactId"))
        getIntent().putExtra("contactId", intent.getStringExtra("contactId"));
    }
    ClientSingleton.getClassSingleton().setContext(this);
    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
    if (lineInfo != null) {
      ClientSingleton.getClassSingleton().wakeupDeviceIfBackground();
    }
    printIntentsSet(intent.getExtras());
    super.onNewIntent(intent);
  }

  /**
   * Sets the back arrow for the search bar by theme; tapping it sends
   * ACTION_SEARCH_PANE_VISIBILITY with GONE, which closes the pane.
   */
  private void initSearchField() {

    MobileApplication.setSvgToView(((MyImageView) findViewById(R.id.ibExitSearch)),
            !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") :
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back"));
    llExitSearch = findViewById(R.id.llExitSearch);
    llExitSearch.setOnClickListener(v -> makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE));
  }

  /**
   * Runs its body only on the first call, with mToolbar as the guard, so refreshSessionLayout can
   * call it on every return from the call screen. Action-bar set-up is posted to the UI thread
   * because the first call comes from the background initOnCreate.
   */
  private void initComponents() {
    if (mToolbar != null)
      return;
    mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
    TimerExecutor.getInstance().runOnUiThread(() -> {
      setSupportActionBar(mToolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      initMainFab();
      findViewById(R.id.search_line).setVisibility(View.GONE);
    });
    // Empty click listeners make the action rows consume taps, so a touch does not fall through to
    // the list underneath.
    findViewById(R.id.rlBottomActions).setOnClickListener((View v) -> {
    });
    findViewById(R.id.rlTopActions).setOnClickListener((View v) -> {
    });
    try {
      ((TextView) findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact"));
    } catch (Exception e) {
    }
    findViewById(R.id.tvAction).setOnClickListener((View v) -> {
      Intent addSpeedDialContactIntent = new Intent(this, AddSpeedDialContactActivity.class);
      startActivityForResult(addSpeedDialContactIntent, ADD_SPEED_DIAL);
    });
    MobileApplication.toLog(TAG, "------- start init --------- currentFragment=" + getCurrentTab());
    // Paints the tab bar and toolbar for the restored tab before the tab indicators are wired in
    // initTabs.
    selectBottomTab();
    selectToolbarTab();
    initTabs();
    isSearchLayoutVisibility = false;
  }

  private void onFilterAllClick(View view) {
    selectCurrentFilter(FILTER_ALL);
    ContactsFragment contactsViewLayout = getContactsLayout();
    if (contactsViewLayout != null)
      contactsViewLayout.updateContactList();
  }

  private void onFilterUsersClick(View view) {
    selectCurrentFilter(FILTER_IT_PHONE);
    ContactsFragment contactsViewLayout = getContactsLayout();
    if (contactsViewLayout != null)
      contactsViewLayout.updateContactList();
  }

  private void onFilterContactsClick(View view) {
    selectCurrentFilter(FILTER_CONTACTS);
    ContactsFragment contactsViewLayout = getContactsLayout();
    if (contactsViewLayout != null)
      contactsViewLayout.updateContactList();
  }


  /**
   * Changes the bottom bar only once the connector has user info: the check runs on a background
   * thread, and the visibility change is posted back to the UI thread. With no connector or no
   * user info, nothing changes.
   */
  private void setBottomLayoutVisibility(int visibility) {
    RelativeLayout bottomLayout = findViewById(R.id.bottomLayout);
    if (bottomLayout != null && ClientSingleton.getClassSingleton().getClientConnector() != null) {
      TimerExecutor.getInstance().start(() -> {
        if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) != null && bottomLayout.getVisibility() !=
                visibility) {
          TimerExecutor.getInstance().runOnUiThread(() -> {
            bottomLayout.setVisibility(visibility);
          });
        }
      });
    }
  }


  /**
   * The bitmap is set and then cleared, so the fab shows no icon until setFabActionButton gives it
   * the icon for the tab.
   */
  private void initMainFab() {
    FloatingActionButton fab = findViewById(R.id.fabMain);
    fab.setImageBitmap(ic_keypad);
    fab.setImageDrawable(null);
    // The tab is read at click time: Contacts runs the contacts fragment's own fab action,
    // Sessions opens the action-button row, and other tabs ignore the click.
    fab.setOnClickListener(view -> {
      int currentTab = getCurrentTab();
      switch (currentTab) {
        case MENU_TAB:
          break;
        case CONTACTS_TAB:
          ContactsFragment contactsViewLayout = getContactsLayout();
          if (contactsViewLayout != null)
            contactsViewLayout.fabOnClickAction();
          break;
        case SESSIONS_TAB:
          setRlButtonActionsVisibility(View.VISIBLE);
          break;
        default:
          break;
      }
    });
  }

  /**
   * Only the Sessions and Contacts fragments have action-button rows; on other tabs the call does
   * nothing.
   */
  private void setRlButtonActionsVisibility(int visibility) {
    BaseFragment fragment = null;
    if (getCurrentTab() == SESSIONS_TAB) {
      fragment = (BaseFragment) getSessionLayout();
    } else if (getCurrentTab() == CONTACTS_TAB) {
      fragment = (BaseFragment) getContactsLayout();
    }
    if (fragment != null) {
      fragment.setRlButtonActionsVisibility(visibility);
    }
  }

  /**
   * Binds each tab indicator to switchFragment and keeps references to the icon and badge views,
   * which selectBottomTab, checkForNewMessages and setParkingCount later update.
   */
  private void initTabs() {
    final View contactsLayout = findViewById(R.id.tab_contacts_indicator);
    ivContactsTab = contactsLayout.findViewById(R.id.ivContactsTab);
    tvParkingCount = contactsLayout.findViewById(R.id.tvParkingCount);
    contactsLayout.setOnClickListener((View v) -> {
      switchFragment(CONTACTS_TAB);
    });
    final View speedDialIndicator = findViewById(R.id.tab_speed_dial_indicator);
    ivSpeedDialTab = speedDialIndicator.findViewById(R.id.ivSpeedDialTab);
    speedDialIndicator.setOnClickListener((View v) -> {
      switchFragment(SPEED_DIAL_TAB);
    });

    final View callsLayout = findViewById(R.id.tab_calls_indicator);
    tvExNewMessages = callsLayout.findViewById(R.id.tvExNewMessages);
    // Opening Calls hides the external-messages badge at once and clears the missed-call
    // indication on a background thread; errors there are ignored.
    callsLayout.setOnClickListener((View v) -> {
      if (tvExNewMessages != null)
        tvExNewMessages.setVisibility(View.GONE);
      switchFragment(CALLS_TAB);
      TimerExecutor.getInstance().start(() -> {
        try {
          ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();
        } catch (Exception e) {
        }
      });
    });

    findViewById(R.id.tab_dial_indicator).setOnClickListener((View v) -> {
      switchFragment(DIAL_TAB);
    });

    final View sessionsLayout = findViewById(R.id.tab_session_indicator);
    tvNewMessages = sessionsLayout.findViewById(R.id.tvNewMessages);
    ivSessionsTab = sessionsLayout.findViewById(R.id.ivSessionsTab);

    sessionsLayout.setOnClickListener((View v) -> {
      switchFragment(SESSIONS_TAB);
    });
    View menuLayout = findViewById(R.id.tab_menu_indicator);
    ivMenuTab = menuLayout.findViewById(R.id.ivMenuTab);
    menuLayout.setOnClickListener((View v) -> {
      switchFragment(MENU_TAB);
    });
    MobileApplication.setSvgToView(ivMenuTab, ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_grey"));
  }

  private static void hideView(View view) {
    view.setVisibility(View.GONE);
  }

  /**
   * Builds the tab views if they do not exist yet, then repaints only when fragNumber differs from
   * the current tab. For example, ACTION_SWITCH_TO_CURRENT with the tab already current moves the
   * pager but skips the repaint.
   */
  private void setupTabIcons(int fragNumber) {

    if (ivContactsTab == null) {
      initTabs();
    }
    final int currentTab = getCurrentTab();
    if (currentTab != fragNumber)
      setupTabIcons();
  }

  /**
   * Repaints toolbar and bottom tabs for the current tab, then recomputes the fab from it.
   */
  private void setupTabIcons() {

    selectToolbarTab();
    selectBottomTab();
    mainFabVisibility();
    MobileApplication.toLog(TAG, "setupTabIcons done currentFragment=" + getCurrentTab());
  }

  private void mainFabVisibility() {
    mainFabVisibility(getCurrentTab());
  }

  /**
   * Menu, Speed Dial, Calls and Dial ask for a hidden fab; Contacts, Sessions and any other value
   * ask for a visible one, which setMainFabVisibility may still override.
   */
  private void mainFabVisibility(int fragment) {
    switch (fragment) {
      case MENU_TAB:
      case SPEED_DIAL_TAB:
      case CALLS_TAB:
      case DIAL_TAB:
        setMainFabVisibility(View.GONE);
        break;
      default:
        setMainFabVisibility(View.VISIBLE);
    }
  }

  /**
   * Works out the fab's final visibility from the request, the search pane, the current tab and
   * chat or SMS availability. It records that in mainFabVisibility and applies it on the UI
   * thread. While the progress overlay is present without a fab view, the call returns without
   * doing anything.
   */
  public void setMainFabVisibility(int visibility) {
    try {
      if (findViewById(R.id.mainProgressBar) != null && findViewById(R.id.fabMain) == null) {
        return;
      }
    } catch (Exception e) {
      return;
    }
    int setVisibility = visibility;
    // An open search pane hides the fab whatever was requested.
    if (isSearchLayoutVisibility)
      setVisibility = View.GONE;
    // These four tabs hide both the fab and the top and bottom action rows, and return before any
    // of the checks below.
    final int fragment = getCurrentTab();
    switch (fragment) {
      case MENU_TAB:
      case SPEED_DIAL_TAB:
      case CALLS_TAB:
      case DIAL_TAB:
        TimerExecutor.getInstance().runOnUiThread(() -> {
          if (findViewById(R.id.fabMain).getVisibility() != View.GONE)
            findViewById(R.id.fabMain).setVisibility(View.GONE);
          setBordersVisibility(View.GONE);
        });
        mainFabVisibility = View.GONE;
        return;
      default:
        break;
    }

    // On Sessions, the fab is hidden when the client can neither chat nor send through an SMS
    // trunk; an exception from those checks leaves the requested value in place.
    if (fragment == SESSIONS_TAB) {
      try {
        if (ClientSingleton.getClassSingleton().getClientConnector() != null &&
                !MobileApplication.canChat() && !MobileApplication.hasSMSTrunks()) {
          setVisibility = View.GONE;
        }
      } catch (Exception e) {
      }
    }

    // Short path, taken when VISIBLE was already recorded but the view is not showing, as after
    // the fab was hidden directly: it restores the tab icon and shows the fab.
    if (mainFabVisibility == setVisibility && setVisibility == View.VISIBLE && findViewById(R.id.fabMain).getVisibility() !=
            View.VISIBLE) {
      TimerExecutor.getInstance().runOnUiThread(() -> {
        setFabActionButton(fragment);
        findViewById(R.id.fabMain).setVisibility(View.VISIBLE);
      });
      return;
    }
    if (fragment == DIAL_TAB) {
      DialFragment dialFragment = getDialViewLayout();
      if (dialFragment != null && dialFragment.getKeyboard() != null && dialFragment.getKeyboard().getVisibility() == View.VISIBLE) {
        setVisibility = View.GONE;
      }
    }
    mainFabVisibility = setVisibility;
    // The runnable reads mainFabVisibility when it runs, so of several quick calls the last
    // recorded value is applied.
    TimerExecutor.getInstance().runOnUiThread(() -> {
      setFabActionButton(fragment);
      findViewById(R.id.fabMain).setVisibility(mainFabVisibility);
    });
  }


  public void setBordersVisibility(int visibility) {
    findViewById(R.id.rlBottomActions).setVisibility(visibility);
    findViewById(R.id.rlTopActions).setVisibility(visibility);
  }

  /**
   * Contacts gets the plus icon, Sessions the chat icon, and any other tab the keypad icon.
   */
  private void setFabActionButton(int fragment) {
    Bitmap bitmap;
    switch (fragment) {
      case CONTACTS_TAB:
        bitmap = ic_plus_white;
        break;
      case SESSIONS_TAB:
        bitmap = ic_chat_white;
        break;
      default:
        bitmap = ic_keypad;
        break;
    }
    FloatingActionButton fab = findViewById(R.id.fabMain);
    fab.setImageBitmap(bitmap);
  }


  /**
   * Posted to the UI thread because callers include background threads. It reads the current tab
   * when it runs, so it paints the tab in effect at that moment, and any failure is only printed.
   */
  private void selectBottomTab() {

    TimerExecutor.getInstance().runOnUiThread(() -> {
      try {
        final int fragment = getCurrentTab();
        MyImageView ivContactsTab = this.ivContactsTab;
        MobileApplication.setSvgToView(ivContactsTab,
                fragment == CONTACTS_TAB ? (!ClientSingleton.IS_DARK_THEME ?
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white") :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white_night")) :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_grey"));

        MyImageView ivSessionsTab = this.ivSessionsTab;
        MobileApplication.setSvgToView(ivSessionsTab,
                fragment == SESSIONS_TAB ? (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on") :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on_night")) :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_off"));

        if (ivSpeedDialTab != null)
          MobileApplication.setSvgToView(ivSpeedDialTab,
                  fragment == SPEED_DIAL_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("tab_speeddial_on") :
                          ClientSingleton.getClassSingleton().getRawResourceId("tab_speeddial_off"));

        int tabTextColor = R.color.tabTextColor;
        String packageName = ClientSingleton.getApplicationContext().getPackageName();
        // A package-name check selects a different resource for the selected tab's text color.
        if (packageName.contains("sipharmony")) {
          tabTextColor = R.color.tabTextColor1;
        }

        ((TextView) findViewById(R.id.tvDialTab)).setTextColor(ContextCompat.getColor(this,
                fragment == DIAL_TAB ? tabTextColor : R.color.tabTextColor50White));

        ((TextView) findViewById(R.id.tvContactsTab)).setTextColor(ContextCompat.getColor(this,
                fragment == CONTACTS_TAB ? tabTextColor : R.color.tabTextColor50White));

        ((TextView) findViewById(R.id.tvSessionsTab)).setTextColor(ContextCompat.getColor(this,
                fragment == SESSIONS_TAB ? tabTextColor : R.color.tabTextColor50White));

        ((TextView) findViewById(R.id.tvCallsTab)).setTextColor(ContextCompat.getColor(this,
                fragment == CALLS_TAB ? tabTextColor : R.color.tabTextColor50White));

        ((TextView) findViewById(R.id.tvSpeedDialTab)).setTextColor(ContextCompat.getColor(this,
                fragment == SPEED_DIAL_TAB ? tabTextColor : R.color.tabTextColor50White));

        // The first time the bottom bar is still hidden, it is revealed 100 ms later together with
        // the bottom layout and the superclass status bar color.
        if (findViewById(R.id.bottomLLLayout).getVisibility() != View.VISIBLE) {
          TimerExecutor.getInstance().setMyAction(() -> {
            setBottomLayoutVisibility(View.VISIBLE);
            findViewById(R.id.bottomLLLayout).setVisibility(View.VISIBLE);
            super.setStatusBarColor(true);
          }).startWithDelayInGUIThread(100);
        }

        setDialPadTabAndTitle();
        setCallsPadTabAndTitle();
        setMenuTabIcon();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });


  }

  /**
   * Picks the menu tab icon from the connector's user state. The "_p" variant is used while the
   * Menu tab is current, and the offline icon when there is no connector.
   */
  private void setMenuTabIcon() {
    final int fragment = getCurrentTab();
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
    if (localConnector != null) {
      // user states: 0 offline, 2 away, 3 busy, 4 at desk, 5 online from another device
      switch (localConnector.getUserState()) {
        case 0:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_offline") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_offline_p"));
          break;
        case 2:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_away") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_away_p"));
          break;
        case 3:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_busy") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_busy_p"));
          break;
        case 4:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_atdesk") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_atdesk_p"));
          break;
        case 5:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_online_dc") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_online_dc_p"));
          break;
        // Any state without its own case above, including 1 and 8, shows the online icon.
        default:
          MobileApplication.setSvgToView(ivMenuTab,
                  fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_online") :
                          ClientSingleton.getClassSingleton().getRawResourceId("bt_status_online_p"));
          break;
      }
    } else {
      MobileApplication.setSvgToView(ivMenuTab,
              fragment != MENU_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("bt_status_offline") :
                      ClientSingleton.getClassSingleton().getRawResourceId("bt_status_offline_p"));
    }
  }

  /**
   * Posted to the UI thread. It chooses the title and the menu resource for the current tab;
   * invalidateOptionsMenu then makes the framework call onCreateOptionsMenu, which inflates
   * currentMenu.
   */
  public void selectToolbarTab() {
    TimerExecutor.getInstance().runOnUiThread(() -> {
      final int fragment = getCurrentTab();
      SearchEditViewController searchEditViewController = this.searchEditViewController;
      if (searchEditViewController != null) {
        searchEditViewController.setHint();
      }
      // Menu, Dial and Speed Dial use the empty menu, so their toolbar shows no search or filter
      // items.
      if (fragment == MENU_TAB) {
        currentMenu = R.menu.empty_menu;
        ((TextView) findViewById(R.id.tvUserName))
                .setText(ClientSingleton.getClassSingleton().getStringResourceId("action_manu"));
      } else if (fragment == DIAL_TAB) {
        currentMenu = R.menu.empty_menu;
        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("tab_dial"));
      } else if (fragment == SPEED_DIAL_TAB) {
        ((TextView) findViewById(R.id.tvUserName))
                .setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_title"));
        currentMenu = R.menu.empty_menu;
      } else if (fragment == CALLS_TAB) {
        // Client set-ups with channels get the extended calls menu, which adds an email action,
        // and the title from externalTitle, which initTitle updates.
        if (ClientSingleton.getClassSingleton().isWithChannels())
          currentMenu = R.menu.menu_main_calls_ext;
        else
          currentMenu = R.menu.menu_main_calls;
        ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
        MobileApplication.toLog(TAG, "ClientSingleton.getClassSingleton().isWithChannels()=" +
                ClientSingleton.getClassSingleton().isWithChannels() + " title=" + externalTitle);
      } else {
        ((TextView) findViewById(R.id.tvUserName))
                .setText(fragment == CONTACTS_TAB ? getString(ClientSingleton.getClassSingleton().getStringResourceId(
                        "toolbar_title_contacts")) : getString(ClientSingleton.getClassSingleton().getStringResourceId
                        ("toolbar_title_history")));
        currentMenu = R.menu.menu_main;
        invalidateOptionsMenu();
      }
      if (fragment == SPEED_DIAL_TAB) {
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
      } else {
        findViewById(R.id.tvAction).setVisibility(View.GONE);
      }
      // Contacts and Sessions already invalidated above, so on those tabs the menu is invalidated
      // twice.
      invalidateOptionsMenu();
      // tvConnectionLost is bound only here, after the toolbar exists; until then
      // setConnectionLost does nothing.
      if (mToolbar != null)
        tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);
    });

  }

  /**
   * Highlights one of the three filter labels and stores the choice; calling it with the current
   * mode returns at once.
   */
  private void selectCurrentFilter(int currentSelectedFilter) {
    if (currentFilterMode == currentSelectedFilter)
      return;
    final Drawable background = ContextCompat.getDrawable(ClientSingleton.getApplicationContext(),
            R.drawable.filter_selected);
    final int selectedColor = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("white"));
    final int normalColor = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("item_subject"));
    switch (currentSelectedFilter) {
      case FILTER_ALL:
        ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(selectedColor);
        ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(normalColor);
        ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(normalColor);
        findViewById(R.id.tvFilterAll).setBackground(background);
        findViewById(R.id.tvFilterUsers).setBackground(null);
        findViewById(R.id.tvFilterContacts).setBackground(null);
        break;
      case FILTER_IT_PHONE:
        ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(normalColor);
        ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(selectedColor);
        ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(normalColor);
        findViewById(R.id.tvFilterAll).setBackground(null);
        findViewById(R.id.tvFilterUsers).setBackground(background);
        findViewById(R.id.tvFilterContacts).setBackground(null);
        break;
      case FILTER_CONTACTS:
        ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(normalColor);
        ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(normalColor);
        ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(selectedColor);
        findViewById(R.id.tvFilterAll).setBackground(null);
        findViewById(R.id.tvFilterUsers).setBackground(null);
        findViewById(R.id.tvFilterContacts).setBackground(background);
        break;
      // Other values, such as FILTER_SPEED_DIAL (3), repaint nothing but are still stored as the
      // current mode.
      default:

    }
    currentFilterMode = currentSelectedFilter;
  }

  /**
   * Sets the Calls tab icon, and with channels also its label, for the current tab, then
   * recomputes the fab, since this runs after each tab repaint.
   */
  private void setCallsPadTabAndTitle() {

    final int fragment = getCurrentTab();

    int callsIcon;
    // With channels, the tab shows the external icon and the "tab_externals" label; without them,
    // the phone icon in its on, on-night or off form.
    if (ClientSingleton.getClassSingleton().isWithChannels()) {
      callsIcon = fragment == CALLS_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("tab_external") :
              ClientSingleton.getClassSingleton().getRawResourceId("tab_external_grey");
      ((TextView) findViewById(R.id.tvCallsTab)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals")));
    } else {
      callsIcon = fragment == CALLS_TAB ? (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on") :
              ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on_night")) :
              ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_off");
    }

    MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivCallsTab), callsIcon);

    mainFabVisibility();
  }

  /**
   * The dial tab's icon switches between its on and off forms with the current tab.
   */
  private void setDialPadTabAndTitle() {
    final int fragment = getCurrentTab();
    final int dialpad = fragment == DIAL_TAB ? ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad_on") :
            ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad");
    MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivDialTab), dialpad);
  }


  /**
   * Back is consumed step by step: first the search keypad, then on Dial the typed digits, then
   * the login screen's exit prompt, and only after that the default back behaviour.
   */
  @Override
  public void onBackPressed() {
    MobileApplication.toLog(TAG, "onBackPressed isSearchLayoutVisibility=" + isSearchLayoutVisibility);
    // With the search pane open, back only hides the keypad; the pane stays open.
    if (isSearchLayoutVisibility) {
      hideSearchKeyPad();
    } else if (getCurrentTab() == DIAL_TAB) {
      DialFragment dialFragment = getDialViewLayout();
      if (dialFragment != null && dialFragment.getKeyboard() != null && dialFragment.getKeyboard().getEditText().getText().toString().length() > 0) {
        dialFragment.getKeyboard().getEditText().setText("");
      }
      super.onBackPressed();
    } else {
      // While the login fragment is shown, back asks to exit when the fragment allows it and is
      // otherwise ignored; default back runs only after login, after hiding the call view.
      if (loginBlankFragment != null && loginBlankFragment.canExit()) {
        onExitDialog();
      } else if (loginBlankFragment == null) {
        MobileApplication.toLog(TAG, "onBackPressed");
        ClientSingleton.getClassSingleton().hideCallView();
        super.onBackPressed();
      }
    }
  }

  /**
   * Back on key-down goes to onBackPressed and is reported as handled, so the framework's own back
   * dispatch is skipped.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.d(TAG, "onKeyDown keyCode=" + keyCode + " event" + event);
    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
          onBackPressed();
          return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Without the connection services, releasing volume-down while the active line is in state 2
   * stops the ringtone; the key event is still passed on afterwards.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    final boolean hasModernConnectionServices = ClientSingleton.getClassSingleton().hasConnectionServices();
    if (hasModernConnectionServices) {
      return super.dispatchKeyEvent(event);
    }
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
    if (lineInfo != null && lineInfo.getState() == 2 && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      if (action == KeyEvent.ACTION_UP) {
        getCallLayout().stopPlayRing();
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Refreshes everything that depends on the logged-in user: name, assistant line, menu icon,
   * states, connection banner and the channel titles. It does nothing until the connector has user
   * info.
   */
  private void initTitle() {
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
    if (localConnector != null && localConnector.getUserInfo(false) != null) {
      if (findViewById(R.id.tvContactName) != null) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
          ((TextView) findViewById(R.id.tvContactName)).setText(localConnector.getUserInfo(false).toString());
        });
      }
      View assistantLine = findViewById(R.id.assistantLine);
      if (assistantLine != null) {
        MobileApplication.toLog(TAG, "iniTitle getConnectedDeviceInfo =" + localConnector.getConnectedDeviceInfo() + " " +
                "isOldActivityStateInBackground = " + ClientSingleton.getClassSingleton().isOldActivityStateInBackground());
        // The assistant line shows only when the user state is 8, no line is active and a
        // connected device is known; otherwise a visible assistant line is hidden.
        if (localConnector.getUserState() == 8 &&
                ClientSingleton.getClassSingleton().getActiveLine() == null && localConnector.getConnectedDeviceInfo() != null)
        {
          if (assistantLine.getVisibility() != View.VISIBLE) {
            visibilityAssistantLine(View.VISIBLE);
            setStatusBarColor();
            // If the activity was in the background before, it is sent back there 50 ms after the
            // assistant line appears, and the frames are resumed.
            if (ClientSingleton.getClassSingleton().isOldActivityStateInBackground()) {
              ClientSingleton.getClassSingleton().setOldActivityStateInBackground(false);
              final View viewById = findViewById(R.id.llMainActivityLayout);
              viewById.postDelayed(() -> {
                moveTaskToBack(false);
                resumeFrames();
              }, 50);
            }
          }
        } else if (assistantLine.getVisibility() != View.GONE) {
          visibilityAssistantLine(View.GONE);
        }
      }
      try {
        setMenuTabIcon();
      } catch (Exception e) {
      }
      try {
        setStates();
      } catch (Exception e) {
      }
      setConnectionLost();
      // Channel set-ups also rename the calls title and rebuild the toolbar and the email
      // addresses map.
      if (ClientSingleton.getClassSingleton().isWithChannels()) {
        externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals"));
        selectToolbarTab();
        MobileApplication.setEmailAddressesMap();
      }
      setDialPadTabAndTitle();
      setCallsPadTabAndTitle();
    }

  }


  /**
   * Refreshes one contact's row on the visible Sessions or Calls list; on other tabs, or when id
   * is null, nothing happens.
   */
  public void updateAvatar(String id) {
    if (id == null) {
      return;
    }

    final int currentTab = getCurrentTab();
    if (currentTab == SESSIONS_TAB) {
      SessionsFragment sessionsFragment = getSessionLayout();
      if (sessionsFragment != null)
        sessionsFragment.updateHolder(id, 0);
    } else if (currentTab == CALLS_TAB) {
      CallsFragment callsViewLayout = getCallsViewLayout();
      if (callsViewLayout != null)
        callsViewLayout.updateHolder(id);
    }
  }

  /**
   * Handles the result of every activity started for a result here, choosing the branch by request
   * code and then by result code. Several branches return early and skip the super call at the
   * end.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.e(TAG, "onActivityResult=" + requestCode + " resultCode=" + resultCode);
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();

    switch (requestCode) {
      // A successful login copies the account into saved properties, removes the login fragment,
      // schedules the first permission prompts and repaints the tabs.
      case LOGIN_DIALOG:
        if (resultCode == REGISTRATION_OK) {
          boolean registrationMode = intent.getBooleanExtra("registrationMode", true);
          try {
            registrationMode = localConnector.getUserInfo(false).getName().isEmpty() ? true : registrationMode;
            Log.e(TAG, "registrationMode=" + registrationMode);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // the account that the sign-up made is kept for the next start, as a saved login is,
          // and the login form goes as it does after a typed login
          for (String key : new String[] {"server", "proxy", "login", "password"}) {
            ClientSingleton.getClassSingleton().setProperty(key, localConnector.getProperty(key));
          }
          // The login fragment must be removed before initiate, so the progress overlay that
          // removeLoginFragment takes away is not left over the tabs.
          if (loginBlankFragment != null) {
            removeLoginFragment();
          }
          requestFirstPermissions();
          initiate("");
          selectBottomTab();
        }
        break;
      case VIDEOCALL_ACTIVITY:
        break;
      // getPhoneContactInfo gives a ContactInfo or a String. A null result becomes the empty
      // String, so both cases show the warning with that text between the two message parts.
      case PICK_CONTACT_REQUEST:
        if (resultCode == RESULT_OK) {
          Object contactInfo = ContactBookPhones.getPhoneContactInfo(this, intent.getData());
          // A ContactInfo is called only when the Dial fragment exists; otherwise the picked
          // contact is dropped without notice.
          Object values = contactInfo != null ? contactInfo : "";
          if (values instanceof String) {
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId
                            ("contactbook_warning1")) +
                            " " + values + " " + getString(ClientSingleton.getClassSingleton().getStringResourceId
                            ("contactbook_warning2")),
                    "Warning");
          } else {
            DialFragment dialFragment = getDialViewLayout();
            if (dialFragment != null) {
              MobileApplication.makeAudioCall(this, (ContactInfo) values, false);
            }
          }
        }
        break;
      // Only the open-chat result is acted on; a null intent returns before the super call.
      case CALLSHISTORY_ACTIVITY:
        if (intent == null) {
          return;
        }
        if (resultCode == ACTION_MAKE_CHAT) {
          openChatByAction(intent.getStringExtra("contactId"));
        }
        break;
      // The contactId is kept in an AtomicReference so the permission callbacks below can read it
      // after this method has returned.
      case PROFILE_SCROLLING_ACTIVITY: {
        if (intent == null) {
          return;
        }
        AtomicReference<String> userIdReference = new AtomicReference<>(intent.getStringExtra("contactId"));
        String contactUserId = userIdReference.get();
        if (resultCode == ACTION_MAKE_CHAT) {
          if (intent.hasExtra("contactId")) {
            String userID = intent.getStringExtra("contactId");
            // A "createSession" extra sends the contact to the SMS session creator instead of an
            // existing chat.
            if (intent.hasExtra("createSession")) {
              Intent intentChat = new Intent(this, CreateSessionForSMS.class);
              intentChat.putExtra("contactId", userID);
              startActivity(intentChat);
              break;
            }
            openChatByAction(userID);
          }
        } else if (resultCode == ACTION_MAKE_EXT_AUDIO_CALL) {
          boolean isLongClick = intent.getBooleanExtra("isLongClick", false);
          showOutgoingCallPermission(() -> MobileApplication.makeAudioCall(this, userIdReference.get(), isLongClick, null));
        } else if (resultCode == ACTION_CLOSE_CHAT_AND_CREATE_EDITOR) {
          String userId = intent.getStringExtra("contactId");
          try {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
            requestEditor(contactInfo);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (resultCode == ACTION_MAKE_VIDEO_CALL) {
          // A known contact gets a video call through the contact; an unknown id is passed to the
          // caller as the raw id.
          showOutgoingVideoCallPermission(() -> {
            try {
              ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userIdReference.get());
              if (contactInfo == null) {
                AudioCaller.makeVideoCall(userIdReference.get());
              } else {
                AudioCaller.makeVideoCall(MainActivity.this, contactInfo);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
        } else if (resultCode == ACTION_MAKE_AUDIO_CALL) {
          showOutgoingCallPermission(() -> {
            try {
              ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userIdReference.get());
              MobileApplication.makeAudioCall(this, contactInfo, false);
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
        } else if (resultCode == ACTION_UPDATE_HOLDER || resultCode == ACTION_UPDATE_LIST) {
          if (resultCode == ACTION_UPDATE_HOLDER) {
            if (getCurrentTab() == CONTACTS_TAB) {
              ContactsFragment contactsFragment = getContactsLayout();
              if (contactsFragment != null) {
                try {
                  contactsFragment.updateHolder(contactUserId, 10);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            } else if (getCurrentTab() == MENU_TAB) {
              MenuFragment menuDrawerFragment = getMenuDraiwerLayout();
              if (menuDrawerFragment != null) {
                menuDrawerFragment.updateAvatar();
              }
            }
          }
          ContactsFragment contactsFragment = getContactsLayout();
          MenuFragment menuDrawerFragment = getMenuDraiwerLayout();
          // localConnector is dereferenced only when contactUserId is not null.
          if (contactUserId != null && contactUserId.equals(localConnector.getUserId()) && menuDrawerFragment != null) {
            menuDrawerFragment.updateFragment();
          } else if (contactsFragment != null) {
            try {
              contactsFragment.updateHolder(contactUserId, 10);
            } catch (Exception e) {
              e.printStackTrace();
            }
            makeAction(ACTION_UPDATE_FRAMES);
          }
          intent.getBooleanExtra("registrationMode", false);
        }
        break;
      }
      // RESULT_OK refreshes the current tab's list; other result codes stand for actions requested
      // from inside the chat.
      case CHAT_ACTIVITY:
        if (resultCode == RESULT_OK) {
          makeAction(ACTION_UPDATE_FRAMES);
        } else
          switch (resultCode) {
            case ACTION_MAKE_CALLBACK: {
              if (intent == null) {
                return;
              }
              String sessionId = intent.getStringExtra("sessionId");
              if (sessionId != null) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                if (sessionInfo == null) {
                  return;
                }
                // A callback call is made only for sessions with status 0 or above; negative
                // statuses are ignored.
                if (sessionInfo.getStatus() >= 0)
                  MobileApplication.makeAudioCall(this, sessionInfo, false);
              }
              break;
            }
            case ACTION_CLOSE_CHAT_AND_CREATE_EDITOR: {
              String userId = intent.getStringExtra("contactId");
              try {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                Intent intentProfile = new Intent(this, RingoContactProfileViewerActivity.class);
                startActivityForResult(intentProfile, PROFILE_SCROLLING_ACTIVITY);
              } catch (Exception e) {
                e.printStackTrace();
              }
              break;
            }
            case ACTION_UPDATE_LIST: {
              SessionsFragment sessionsFragment = getSessionLayout();
              String sessionId = intent.getStringExtra("sessionId");
              if (sessionsFragment != null && sessionId != null)
                sessionsFragment.updateHolder(sessionId, ACTION_UPDATE_FRAMES);
              break;
            }
            case ACTION_MAKE_VIDEO_CALL: {
              if (intent == null) {
                return;
              }
              String sessionId = intent.getStringExtra("sessionId");
              if (sessionId != null) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                if (sessionInfo == null) {
                  return;
                }
                makeVideoCallFromChat(sessionInfo);
                // Sessions with status 0 or 1 are remembered, so the chat reopens after the call
                // ends (see ACTION_REFRESH_AFTER_DISCONNECT).
                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                  callSessionInfo = sessionInfo;
                }
              }
              break;
            }
            case ACTION_MAKE_AUDIO_CALL: {
              if (intent == null) {
                return;
              }
              String sessionId = intent.getStringExtra("sessionId");
              if (sessionId != null) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                if (sessionInfo == null) {
                  return;
                }
                makeAudioCallFromChat(sessionInfo);
                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                  callSessionInfo = sessionInfo;
                }
              }
              break;
            }
            default:
              break;
          }
        break;
      // Shares the picked phone contact as a one-item list; a String warning result from the
      // lookup is ignored.
      case PICK_ADD_CONTACT_REQUEST:
        if (resultCode == RESULT_OK) {
          Object contactInfo = ContactBookPhones.getPhoneContactInfo(this, intent.getData());
          if (contactInfo instanceof ContactInfo) {
            List<ContactInfo> sharedContect = new ArrayList<>();
            sharedContect.add((ContactInfo) contactInfo);
            SendRequest.sendContacts(this, sharedContect);
          }
        }
        break;
      // Whatever the result, the login scene opens next with the newInstall flag, and its result
      // returns under LOGIN_DIALOG.
      case FIRST_SCREEN: {
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        Intent intentLoginSet = new Intent(this, LoginPhoneSceneActivity.class);
        intentLoginSet.putExtra("newInstall", newInstall);
        startActivityForResult(intentLoginSet, LOGIN_DIALOG);
        break;
      }
      // RESULT_OK recreates the activity so changed settings apply; wasRecreated makes the new
      // instance reopen settings.
      case SETTING_ACTIVITY_REQUEST:
        if (resultCode == RESULT_OK) {
          wasRecreated = true;
          recreate();
        }
        break;
      case GROUP_SCROLLING_ACTIVITY:
        if (resultCode == RESULT_OK) {
          SessionsFragment fragment = getSessionLayout();
          if (fragment != null)
            fragment.updateSessionInfoList("");
        }
        break;
      case DELETE_CALL_ACTIVITY:
        if (resultCode == RESULT_OK) {
          CallsFragment callsViewLayout = getCallsViewLayout();
          if (callsViewLayout != null)
            callsViewLayout.updateCallIsHistory();
        }
        break;
      case ADD_SPEED_DIAL:
        if (resultCode == RESULT_OK && intent != null) {
          if (intent.hasExtra("name") && intent.hasExtra("number")) {
            String name = intent.getStringExtra("name");
            String number = intent.getStringExtra("number");
            // The speed-dial entry is created on the event pool, and the Speed Dial fragment is
            // then refreshed from that pool thread.
            EventThreadPoolManager.getInstance().execute(() -> {
              try {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().setSpeedDialContact(name, number);
                ClientSingleton.toLog(getClass().getSimpleName(), "addToSpeedContact contactInfo=" + contactInfo + " isFeature=" +
                        contactInfo.isFeature() + " isBlf=" + contactInfo.isBlf() + " isSpeedDial=" + contactInfo.isSpeedDial());
                SpeedDialFragment speedDialFragment = getSpeedDialLayout();
                if (speedDialFragment != null)
                  speedDialFragment.updateFragment();
              } catch (Exception e) {
                e.printStackTrace();
              }

            });
          } else if (intent.hasExtra("parties")) {
            MyParsel parsel = (MyParsel) intent.getSerializableExtra("parties");
            if (parsel != null) {
              List ids = parsel.getList();
              for (int c = 0; c < ids.size(); c++) {
                String userId1 = (String) ids.get(c);
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().findContactByUserId(userId1);
                List<String> phones = new ArrayList<>();
                for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                  String detailString = detail.getValue().toString();
                  if (!detailString.isEmpty()) {
                    if (!phones.contains(detailString))
                      phones.add(detail.getValue().toString());
                  }
                }
                if (phones.isEmpty())
                  phones.add(contactInfo.getNumber());

              }

            }
          }
        }
        break;
      // A null intent or data means the picker was cancelled; the chosen image is decoded off the
      // UI thread.
      case QR_CODE_READER:
        if (intent == null || intent.getData() == null) {
          Log.e(TAG, "The uri is null, probably the user cancelled the image selection process using the back button.");
          return;
        }
        Uri uri = intent.getData();
        Log.d(TAG, "uri = " + uri);
        TimerExecutor.getInstance().start(() -> {
          readQRCodeImage(uri);
        });
        break;
      // The line active when the picker returns is stored in addToCallLine before the new call is
      // placed, so connectCall can tell the old line from the new one. It is stored even when the
      // branch then stops.
      case CallLayoutNew.ADD_CONTACT_TO_CALL: {
        // The picked party is called on a new line; a transfer or a join acts once that line connects.
        addToCallLine = ClientSingleton.getClassSingleton().getActiveLine();
        // No intent or no active line: nothing is called and the stored action is left as it was.
        if (intent == null || addToCallLine == null) {
          break;
        }
        LineInfo line = addToCallLine;
        // A group join takes its parties from the singleton's parcel; every other result code
        // takes the one ContactInfo in the "contactId" extra.
        List<ContactInfo> parties = resultCode == CallLayoutNew.ACTION_JOIN_GR_CALL ? ClientSingleton.getClassSingleton().getParsel()
                : java.util.Collections.singletonList((ContactInfo) intent.getSerializableExtra("contactId"));
        // Transfer keeps the original line, in the line variable, for the later transfer; join
        // needs only the new line.
        if (resultCode == CallLayoutNew.ACTION_TRANSFER_CALL) {
          addToCallAction = other -> CallUtils.transferCallTo(line, other);
        } else if (resultCode == CallLayoutNew.ACTION_JOIN_GR_CALL) {
          addToCallAction = CallUtils::joinToConference;
        } else if (resultCode != CallLayoutNew.ACTION_MAKE_CALL) {
          break;
        }
        // A "callNumber" extra wins over the picked contacts; null entries in the contact list are
        // skipped.
        if (intent.hasExtra("callNumber")) {
          MobileApplication.makeAudioCall(intent.getStringExtra("callNumber"));
        } else {
          for (ContactInfo party : parties) {
            if (party != null) {
              MobileApplication.makeAudioCall(this, party, false);
            }
          }
        }
        break;
      }
      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Decodes a QR code from the image at uri and passes its text to the login fragment when it
   * looks like account data. Failures are printed and otherwise ignored: no image, no code found,
   * or no login fragment.
   */
  private void readQRCodeImage(Uri uri) {
    try (InputStream imageStream = getContentResolver().openInputStream(uri)) {
      Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
      if (bitmap == null) throw new Exception("uri is not a bitmap," + uri);
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // One int per pixel: a 1000 × 800 image needs 800 000 entries, filled row by row with stride
      // equal to the width.
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      bitmap.recycle();
      RGBLuminanceSource rgbLuminanceSource = new RGBLuminanceSource(width, height, pixels);
      BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(rgbLuminanceSource));
      MultiFormatReader multiFormatReader = new MultiFormatReader();
      // MultiFormatReader tries all supported formats and throws when no code is found; that
      // exception ends up in the catch below.
      Result result = multiFormatReader.decode(binaryBitmap);
      String qrResult = result.toString();
      // The text must contain all of "domain", "username" and "password"; otherwise an error alert
      // is shown.
      if (qrResult.contains("domain") && qrResult.contains("username") && qrResult.contains("password")) {
        loginBlankFragment.setRegistrationData(result.toString());
      } else {
        ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")),
                "Error", false, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Runs after a successful login: the video-call permission prompt follows 2 s later on the UI
   * thread, and analytics start 1 s later.
   */
  private void requestFirstPermissions() {
    ClientSingleton.toLog(TAG, "loginBlankFragment requestFirstPermissions");
    // Setting the flag keeps the REGISTERED_APP branch of the receiver from scheduling its
    // Bluetooth prompt later.
    if (!isFirstCallPermission) {
      isFirstCallPermission = true;
    }
    TimerExecutor.getInstance().setMyAction(() -> {
      showFirstVideoCallPermission(null);
    }).startWithDelayInGUIThread(2000);
    TimerExecutor.getInstance().setMyAction(() -> {
      MobileApplication.startGoogleAnalytics(this);
    }).startWithDelay(1000);
  }


  /**
   * Shows the login frame and makes the fragment once; while loginBlankFragment exists, further
   * calls only repaint the status bar and hide the progress views.
   */
  private void initLoginFrame() throws IllegalStateException {
    ClientSingleton.toLog(TAG, "initLoginFrame loginBlankFragment=" + loginBlankFragment);
    ClientSingleton.getClassSingleton().setStatusBarColor(this, R.color.call_layout_status_bar, true);
    setProgressBarVisibility(View.GONE);
    setConnectionLost();
    setMainProgressBarVisible(View.GONE);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // The empty click listener makes the login frame consume taps aimed at the tabs underneath.
    if (loginBlankFragment == null) {
      findViewById(R.id.llLoginLayout).setOnClickListener((View v) -> {
      });
      findViewById(R.id.llLoginLayout).setVisibility(View.VISIBLE);
      ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
      loginBlankFragment = LoginFragment.newInstance();
      fragmentTransaction.replace(R.id.llLoginLayout, loginBlankFragment);
      // commitAllowingStateLoss is used because this can be reached from the receiver after the
      // state has been saved, where a plain commit would throw.
      fragmentTransaction.commitAllowingStateLoss();
    }
  }


  /**
   * Posted to the UI thread. It reveals the app bar and pager container; the bottom bar is
   * revealed only once the progress overlay has been removed.
   */
  private void setViewPagerVisibility() {
    TimerExecutor.getInstance().runOnUiThread(() -> {
      if (findViewById(R.id.mainProgressBar) == null) {
        if (findViewById(R.id.bottomLayout).getVisibility() != View.VISIBLE) {
          setBottomLayoutVisibility(View.VISIBLE);
        }
      }
      if (findViewById(R.id.llAppBar).getVisibility() != View.VISIBLE)
        findViewById(R.id.llAppBar).setVisibility(View.VISIBLE);
      if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE)
        findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
    });

  }

  /**
   * Sessions with status 0 open the first party's profile and close search first; any other status
   * opens the chat.
   */
  @Override
  public void onAvatarPressed(final SessionInfo item) {
    if (item.getStatus() == 0) {
      if (isSearchLayoutVisibility) {
        makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
      }
      MobileApplication.callViewProfile(this, item.getParties().get(0));
    } else {
      onListFragmentInteraction(item);
    }
  }

  /**
   * Opens the chat for the session; the result comes back under CHAT_ACTIVITY.
   */
  @Override
  public void onListFragmentInteraction(SessionInfo item) {
    MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item) getText = " + searchEditViewController.getText());
    Intent intent = new Intent(this, RingotelChatActivity.class);
    intent.putExtra("sessionId", item.getSessionId());
    startActivityForResult(intent, CHAT_ACTIVITY);
  }

  @Override
  public void onListFragmentInteraction(SessionInfo item, MessageInfo messageInfo) {
    MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item)");
    if (isSearchLayoutVisibility) {
      makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
    }
    Intent intent = new Intent(this, RingotelChatActivity.class);
    intent.putExtra("sessionId", item.getSessionId());
    // From API 33 the whole message object goes in the extra; earlier versions pass only its id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.putExtra("messageInfo", messageInfo);
    } else {
      intent.putExtra("messageId", messageInfo.getId());
    }
    startActivityForResult(intent, CHAT_ACTIVITY);
  }


  @Override
  public void onListLongPressed(SessionInfo item) {

  }

  /**
   * Asks before deleting a chat; sessions with status -1 get no dialog. The deletion runs on the
   * UI thread through the connector, and failures are only printed.
   */
  public void onListLongPressed(SessionInfo sessionInfo, int resDeleteChat) {

    if (sessionInfo.getStatus() == -1) {
      return;
    }

    AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
    builder1.setTitle(ClientSingleton.APPLICATION_NAME);
    builder1.setMessage(getString(resDeleteChat));
    builder1.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });

    builder1.setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener
            () {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
          clientConnector.deleteSession(sessionInfo);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    AlertDialog alert = builder1.create();
    alert.show();

  }

  /**
   * Routes a contact tap by its status: 2 opens the profile, 1 opens a chat with the user, a
   * parking slot in state 8 asks to retrieve the call, other slots do nothing, and everything else
   * opens the profile.
   */
  @Override
  public void onContactItemInteraction(ContactInfo contactInfo, boolean isChecked) {
    MobileApplication.toLog(toString(), "isSearchLayoutVisibility=" + isSearchLayoutVisibility + " vis=" +
            findViewById(R.id.search_line).getVisibility() + " onContactItemInteraction=" + contactInfo.toString() +
            " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) +
            "\ncontactInfo.isCustom()=" + contactInfo.isCustom() + " contactInfo.isUser()=" + contactInfo.isUser() + "\nid=" +
            contactInfo.getId() + " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));
    if (MobileApplication.getContactStatus(contactInfo) == 2) {
      MobileApplication.callViewProfile(this, contactInfo);
    } else if (MobileApplication.getContactStatus(contactInfo) == 1) {
      openChatByUserId(contactInfo.getUserID());
    } else if (contactInfo.isSlot()) {
      if (contactInfo.getState() == 8) {
        onRetrieveParkingDialog(contactInfo);
      }
    } else {
      MobileApplication.callViewProfile(this, contactInfo);
    }
  }

  /**
   * The "contact_phones" tag first asks for the contacts permission; any other non-null tag opens
   * the importer for that service id with its label as the title; a null tag does nothing.
   */
  @Override
  public void contactBookImportAction(ContactInfoObject contactInfoObject) {
    if ("contact_phones".equals(contactInfoObject.getTag()))
      showContactPermissionMessage(1, () -> {
        Intent intent = new Intent(this, ContactBookImportActivity.class);
        intent.putExtra("withDownLoad", true);
        startActivityForResult(intent, PROFILE_SCROLLING_ACTIVITY);
      });
    else if (contactInfoObject.getTag() != null) {
      ClientSingleton.toLog(getClass().getSimpleName(), "Call serviceid=" + contactInfoObject.getTag());
      Context context = ClientSingleton.getApplicationContext();
      Intent intent = new Intent(context, ContactBookImportActivity.class);
      intent.putExtra("withDownLoad", true);
      intent.putExtra("serviceId", contactInfoObject.getTag());
      intent.putExtra("title", contactInfoObject.toString());
      startActivityForResult(intent, PROFILE_SCROLLING_ACTIVITY);
    }
  }

  /**
   * The group is handed to the viewer through the singleton's object parcel, not through extras.
   */
  @Override
  public void callContactsGroupAction(ContactInfoObject contactInfoObject) {
    ClientSingleton.getClassSingleton().setObjectParsel(contactInfoObject);
    Intent intentGroupProfileViewer = new Intent(ClientSingleton.getApplicationContext(),
            ViewContactsActivity.class);
    startActivityForResult(intentGroupProfileViewer, PROFILE_SCROLLING_ACTIVITY);
  }

  /**
   * "Yes" places an audio call to the slot contact, which retrieves the parked call; "no" only
   * closes the dialog.
   */
  private void onRetrieveParkingDialog(ContactInfo contactInfo) {
    AlertDialog.Builder alertbox = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
    alertbox.setTitle(ClientSingleton.APPLICATION_NAME);
    alertbox.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("retrive_parking_call")));
    alertbox.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
    alertbox.setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                MobileApplication.makeAudioCall(contactInfo);
              }
            });
    alertbox.create().show();
  }

  /**
   * Opens the delete screen only for a contact that passes every guard: status neither 0 nor 3,
   * not a feature, user or phone entry, and with a non-empty name and text. Any other contact
   * makes a long press do nothing.
   */
  @Override
  public void onListLongClickFragmentInteraction(ContactInfo item) {
    if (item.getStatus() == 0) {
      return;
    }

    if (item.isFeature()) {
      return;
    }

    if (item.isUser()) {
      return;
    }

    if (item.isPhone()) {
      return;
    }

    if (item.getName() == null || item.getName().isEmpty()) {
      return;
    }

    if (item.toString() == null || item.toString().isEmpty()) {
      return;
    }
    if (item.getStatus() == 3) {
      return;
    }
    if ("".equals(item.getName())) {
      return;
    }
    // The result comes back as DELETE_CALL_ACTIVITY, whose handler refreshes the calls history
    // list.
    Intent intentDeleteContacts = new Intent(this, DeleteContactsActivity.class);
    intentDeleteContacts.putExtra("contactId", item.getId());
    startActivityForResult(intentDeleteContacts, DELETE_CALL_ACTIVITY);
  }

  /**
   * Shares the localized invite text through the application's share helper.
   */
  @Override
  public void onInviteContact() {

    MobileApplication.getInstance().shareString(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton()
            .getStringResourceId("add_invite")));

  }

  @Override
  public void onMakeCallInteraction(String phoneNum) {
    showOutgoingCallPermission(() -> {
      MobileApplication.makeAudioCall(this, phoneNum, false, null);
    });
  }

  /**
   * Emergency numbers are dialled at once, without the outgoing-call permission prompt. A null
   * number does nothing, and other calls refresh the speed-dial states 1 second after dialling.
   */
  @Override
  public void onMakeSpeedDialCall(ContactInfo contactInfo) {
    String number = contactInfo.getSpeedDialNumber();
    if (contactInfo.isEmergencyNumber()) {
      MobileApplication.makeEmergencyCall(number);
    }
    else if (number != null)
      showOutgoingCallPermission(() -> {
        MobileApplication.makeAudioCall(number);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          SpeedDialFragment speedDialFragment = getSpeedDialLayout();
          if (speedDialFragment != null)
            speedDialFragment.stateChanged();
        }, 1000);
      });
  }

  /**
   * With more than one trunk, a long press offers a trunk choice: directly for built-in entries,
   * and through a "dial as" or delete menu for custom ones. With one trunk or none, only custom
   * entries react, by asking to delete.
   */
  @Override
  public void onLongPressSpeedDial(final ContactInfo contactInfo) {
    List<String> trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(null);
    if (trunks != null && trunks.size() > 1) {
      final List<MenuItemValue> trunkItems = (trunks.stream().map(MenuItemValue::new))
              .collect(Collectors.toList());
      if (!contactInfo.isCustomSpeedDial()) {
        AudioCaller.showTrunkMenuForCall(this, trunkItems, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(), false);
      } else {
        String deleteMessage = getString(ClientSingleton.getClassSingleton().getStringResourceId("message_delete"));
        String dialAsStr = getString(ClientSingleton.getClassSingleton().getStringResourceId("action_dial_as"));
        List<MenuItemValue> itemTitles = new ArrayList<>();
        itemTitles.add(new MenuItemValue(dialAsStr));
        itemTitles.add(new MenuItemValue(deleteMessage));

        // The menu is kept in a field so its own click handler can dismiss it after choosing.
        adSpeedDial = MyMenu.getInstance(this)
                .setMenuTitleLabel(new MenuItemValue(contactInfo.toString()))
                .setItemTitles(itemTitles)
                .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                .withBottom(false)
                .setOnItemClickListener((View view) -> {
                  MenuItemValue itemValue = (MenuItemValue) view.getTag();
                  // The choice is handled on the thread pool; the delete dialog is posted back to
                  // the UI thread, since dialogs must be built there.
                  ThreadPoolManager.getInstance().execute(() -> {
                    if (itemValue.getValue().equals(dialAsStr)) {
                      AudioCaller.showTrunkMenuForCall(this, trunkItems, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(),
                              false);
                    } else {
                      TimerExecutor.getInstance().runOnUiThread(() -> {
                        deleteSpeedDial(contactInfo);
                      });
                    }
                  });
                  adSpeedDial.dismiss();
                })
                .build(true);
        try {
          adSpeedDial.show();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else if (contactInfo.isCustomSpeedDial()) {
      deleteSpeedDial(contactInfo);
    }
  }

  /**
   * The deletion runs on the event pool after "yes", and the Speed Dial list refresh is posted to
   * the main looper 200 ms after it.
   */
  private void deleteSpeedDial(ContactInfo contactInfo) {
    AlertDialog.Builder alertbox = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
    alertbox.setTitle(ClientSingleton.APPLICATION_NAME);
    alertbox.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")));
    alertbox.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
            (dialog, which) -> {
            });
    alertbox.setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
            (dialog, which) -> {
              Log.e(TAG, contactInfo.hashCode() + " contactInfo delete speeddial=" + contactInfo);
              EventThreadPoolManager.getInstance().execute(() -> {
                try {
                  ClientSingleton.getClassSingleton().getClientConnector().deleteSpeedDialContact(contactInfo);
                  SpeedDialFragment speedDialFragment = getSpeedDialLayout();
                  Log.e(TAG, "contactInfo deleted speedDialFragment=" + speedDialFragment);
                  if (speedDialFragment != null)
                    new Handler(Looper.getMainLooper()).postDelayed(speedDialFragment::updateFragment, 200);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              });
            });
    alertbox.create().show();
  }

  /**
   * Inflates the menu chosen by selectToolbarTab and stores it in curMenu, which
   * removeFilterLayout and setSearchVisibility read later. Each path ends by hiding the filter
   * item and panel.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(currentMenu, menu);
    curMenu = menu;
    // Both standard menus get the theme's search icon, and tapping it opens the search pane by
    // message; returning false lets normal menu handling continue.
    if (currentMenu == R.menu.menu_main || currentMenu == R.menu.menu_main_calls) {
      MenuItem searchItem = menu.findItem(R.id.action_search);
      Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
              ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") :
                      ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"),
              false);
      searchItem.setIcon(new BitmapDrawable(getResources(), bitmap));
      searchItem.setOnMenuItemClickListener(item -> {
        makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.VISIBLE);
        return false;
      });
      if (currentMenu == R.menu.menu_main) {
        removeFilterLayout();
      } else
        removeFilterLayout();

      // On the plain calls menu the remove-calls item is hidden.
      if (currentMenu == R.menu.menu_main_calls) {
        menu.findItem(R.id.action_remove_calls).setVisible(false);
      }
    } else {
      // The extended calls menu adds an email action that opens the email screen, and gets the
      // same search icon and handler.
      if (currentMenu == R.menu.menu_main_calls_ext) {
        MenuItem searchItem = menu.findItem(R.id.action_email);
        Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("profile_email"),
                false);
        searchItem.setIcon(new BitmapDrawable(getResources(), bitmap));

        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            Intent intent = new Intent(MainActivity.this, EmailReplyActivity.class);
            startActivity(intent);
            return false;
          }
        });
        searchItem = menu.findItem(R.id.action_search);
        bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") :
                        ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"),
                false);
        searchItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem menuItem) {
            makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.VISIBLE);
            return false;
          }
        });
      }
      removeFilterLayout();
    }
    return true;
  }

  private boolean onFilterMenuItemClick(MenuItem menuItem) {
    makeAction(ACTION_FILTERS);
    return false;
  }

  /**
   * Needs curMenu to be set already, as onCreateOptionsMenu does just before calling it; the
   * filter panel is hidden when it is not already GONE.
   */
  private void removeFilterLayout() {
    final MenuItem filterItem = curMenu.findItem(R.id.action_filter);
    if (filterItem != null) {
      filterItem.setVisible(false);
    }
    if (findViewById(R.id.llFilter).getVisibility() != View.GONE)
      findViewById(R.id.llFilter).setVisibility(View.GONE);

  }

  /**
   * Opens or closes the search pane: it stores the flag, swaps the search icon between close and
   * search, hides the fab and disables swiping while searching, and shows or hides the keyboard.
   */
  private void setSearchVisibility(int visible) {
    isSearchLayoutVisibility = visible == View.VISIBLE;
    MobileApplication.toLog(TAG, "search visible=" + isSearchLayoutVisibility);
    if (curMenu != null) {
      MenuItem searchItem = curMenu.findItem(R.id.action_search);
      if (searchItem != null) {
        int drawableId = ClientSingleton.getClassSingleton().getRawResourceId(isSearchLayoutVisibility ?
                (!ClientSingleton.IS_DARK_THEME ? "chat_close" : "chat_close_night") : !ClientSingleton.IS_DARK_THEME ?
                        "toolpad_search" : "toolpad_search_night");
        Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(drawableId, false);
        searchItem.setIcon(new BitmapDrawable(getResources(), bitmap));
      }
    }
    final int currentTab = getCurrentTab();
    // The fab is left alone on Menu and Dial; on other tabs, setMainFabVisibility applies its own
    // tab rules to this request.
    if (currentTab != MENU_TAB && currentTab != DIAL_TAB)
      setMainFabVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
    // Swiping between pages is turned off while searching, so the filtered list stays on screen.
    getMyViewPager().setPagingEnabled(!isSearchLayoutVisibility);
    if (isSearchLayoutVisibility) {
      searchEditViewController.showKeyPad();
    } else {
      searchEditViewController.hideKeyPad();
      setCompactSearchViewMode(true);
      // 50 ms after closing, the fragment's cached search state is cleared, then the text. The
      // order matters: cleareCachedValues only clears while the text is still non-empty.
      TimerExecutor.getInstance().setMyAction(() -> {
        cleareCachedValues(currentTab);
        searchEditViewController.setText("");
      }).startWithDelay(50);
    }
    // the bottom layout stays hidden while the progress bar is shown
    if (findViewById(R.id.mainProgressBar) == null)
      setBottomLayoutVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
    // The search bar view changes last, after the keyboard and fab have been set.
    findViewById(R.id.search_line).setVisibility(visible);
  }

  /**
   * Clears the current tab's cached search results, but only when the search text is non-empty;
   * tabs without a search cache are skipped.
   */
  private void cleareCachedValues(int currentTab) {
    String searchText = searchEditViewController.getText();
    if (!searchText.isEmpty()) {
      if (currentTab == SESSIONS_TAB) {
        SessionsFragment sessionsFragment = getSessionLayout();
        if (sessionsFragment != null)
          sessionsFragment.clearCachedValues();
      } else if (currentTab == CONTACTS_TAB) {
        ContactsFragment contactsFragment = getContactsLayout();
        if (contactsFragment != null)
          contactsFragment.clearCachedValues();
      } else if (currentTab == CALLS_TAB) {
        CallsFragment callsViewLayout = getCallsViewLayout();
        if (callsViewLayout != null)
          callsViewLayout.clearCachedValues();
      }
    }
  }

  /**
   * Moves the pager to the current tab. Any action other than INIT_OK or REGISTERED_APP, including
   * the "" passed after login, only updates the connection banner; those two also rebuild the menu
   * fragment, start the receiver components and refresh the title.
   */
  private void initiate(String action) {
    switchFragment(getCurrentTab());

    try {
      getDialViewLayout();
      // For the "" callers (login result and onLoginOk), the connection banner is updated when a
      // connector exists.
      if (!IntentConstants.INIT_OK.equals(action) && !IntentConstants.REGISTERED_APP.equals(
              action)) {
        final ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (connector != null) {
          setConnectionLost();
        }
      } else {

        MenuFragment menuDraiwerLayout = getMenuDraiwerLayout();
        if (menuDraiwerLayout != null) {
          menuDraiwerLayout.updateFragment();
        }

        MobileApplication.getInstance().initReceiversComponents();
        initTitle();

      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Called when the camera permission is granted; the login fragment then starts its QR reader,
   * when it exists.
   */
  @Override
  public void permissionGranted() {
    Log.e(getClass().getSimpleName(), hashCode() + " : permissionGranted loginBlankFragment=" + loginBlankFragment);
    if (loginBlankFragment != null)
      loginBlankFragment.initQRReader();
  }

  public int getCurrentFilterMode() {
    return currentFilterMode;
  }


  /**
   * False once mainProgressBar has been removed from the layout, as well as while it is hidden.
   */
  public boolean isMainProgressBarVisible() {
    return findViewById(R.id.mainProgressBar) != null && findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE;
  }

  @Override
  public void setMainProgressBarVisible(int visibility) {
    if (findViewById(R.id.mainProgressBar) != null) {
      findViewById(R.id.mainProgressBar).setVisibility(View.GONE);
    }
  }

  /**
   * Shows or removes the startup overlay on the UI thread. Removing takes the view out of
   * mainScreen, so later findViewById(R.id.mainProgressBar) calls return null; several methods
   * treat that null as "the main UI is ready".
   */
  public void setProgressBarVisible(int tab, int visibility) {
    if (findViewById(R.id.mainProgressBar) != null) {
      // A GONE request is ignored while the login fragment is shown, so the overlay stays until
      // removeLoginFragment clears the field.
      if (visibility != View.GONE || loginBlankFragment == null)
        TimerExecutor.getInstance().runOnUiThread(() -> {
          RelativeLayout mainProcessBar = (RelativeLayout) findViewById(R.id.mainProgressBar);
          if (mainProcessBar != null) {
            MyImageView ivLogo = (MyImageView) findViewById(R.id.ivLogo);
            ClientSingleton.toLog(TAG, "mainProgressBar.getVisibility()=" + mainProcessBar.getVisibility());
            ivLogo.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getCallLogo(ClientSingleton.getClassSingleton()
                    .getRawResourceId("ic_logo_a")));
            if (visibility == View.VISIBLE) {
              if (mainProcessBar.getVisibility() != View.VISIBLE)
                mainProcessBar.setVisibility(View.VISIBLE);
            } else if (mainScreen != null) {
              ((CoordinatorLayout) mainScreen).removeView(findViewById(R.id.mainProgressBar));
              // New-message counts are checked once the overlay is gone, so the tab badges fill
              // in.
              NewMessagesControl.getInstance().checkNewMessages();
            }
            // A removed view's visibility is still set; the view is detached, so this has no
            // effect on screen.
            mainProcessBar.setVisibility(visibility);
          }
          setBottomLayoutVisibility(View.VISIBLE);
          int currentTab = getCurrentTab();
          // Tabs 1 to 4 (Contacts, Sessions, Calls, Dial) ask for the fab. For example, Calls (3)
          // asks, but setMainFabVisibility still hides it on that tab.
          if (currentTab > MENU_TAB && currentTab < SPEED_DIAL_TAB)
            setMainFabVisibility(View.VISIBLE);
        });
    }

  }

  /**
   * Posts a filtered refresh only when Contacts is the current tab.
   */
  public void updateContactsTab() {
    if (getCurrentTab() == CONTACTS_TAB)
      makeAction(ACTION_UPDATE_TABS);
  }

  public void updateSessionsTab() {
    if (getCurrentTab() == SESSIONS_TAB)
      makeAction(ACTION_UPDATE_TABS);
  }

  /**
   * Uses the field directly, so it requires the pager to exist already.
   */
  public void keyBoardWasDown() {
    myViewPager.keyBoardWasDown();
  }

  public void userStateChanged() {
    try {
      initTitle();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setStates() throws Exception {
    MenuFragment menuDraiwerLayout = getMenuDraiwerLayout();
    if (menuDraiwerLayout != null)
      menuDraiwerLayout.setState();
  }

  public void initAvatar() {

    MenuFragment menuDraiwerLayout = getMenuDraiwerLayout();
    if (menuDraiwerLayout != null) {
      menuDraiwerLayout.updateFragment();
    }
  }


  /**
   * Restores the saved tab, with Sessions as the default, before any resume logic reads it. The
   * push connector is started when every activity had closed (unless this instance recreated
   * itself) or when a reconnect is pending.
   */
  @Override
  public void onStart() {
    super.onStart();
    MobileApplication.setMainActivity(this);
    mCurrentFragment = ClientSettings.getLocalInteger("currentFragment", SESSIONS_TAB);
    ClientSingleton.toLog(TAG, "onStart init wasRecreated=" + wasRecreated + " isAllActivitiesIsClosed=" +
            Foreground.isAllActivitiesIsClosed() + " isNeedReconnect=" + ClientSingleton.getClassSingleton().isNeedReconnect() +
            " mCurrentFragment=" + mCurrentFragment + " currentResumedActivity=" + Foreground.currentResumedActivity);
    if ((Foreground.isAllActivitiesIsClosed() && !wasRecreated) || ClientSingleton.getClassSingleton().isNeedReconnect()) {
      ClientSingleton.getClassSingleton().initPushMessageConnector();
    }

    try {
      setMenuTabIcon();
    } catch (Exception e) {
    }
  }


  /**
   * Ends the resume pipeline and clears the subject and container, so the next resumeFrames builds
   * a new pipeline; the current tab is saved for the next onStart.
   */
  @Override
  public void onStop() {
    ClientSingleton.toLog(TAG, "onStop mCurrentFragment=" + getCurrentTab());
    if (this.disposables != null) {
      this.disposables.dispose();
      this.disposables.clear();
      this.disposables = null;
    }
    this.resumeFrameObserver = null;
    ClientSettings.setLocalParameter("currentFragment", getCurrentTab());
    super.onStop();
  }

  /**
   * Forwards the session to the actions thread with the code 5.
   */
  public void checkNewMessages(SessionInfo sessionInfo) {
    getActionsThread().updateSessionsHolder(sessionInfo, 5);
  }

  /**
   * Updates the chat badge with the sum of session and group counts, and the calls badge with the
   * external count. For example, 3 session and 2 group messages show "5"; a sum of 0 hides the
   * badge.
   */
  private void checkForNewMessages(Intent intent) {

    long allNewMessages = intent.getLongExtra(NewMessagesControl.SESSION_NEW_MESSAGES, 0);
    long allNewGroupMessages = intent.getLongExtra(NewMessagesControl.GROUP_NEW_MESSAGES, 0);
    long externalNewMessagesCount = intent.getLongExtra(NewMessagesControl.EXTERNAL_NEW_MESSAGES, 0);
    ClientSingleton.toLog(TAG, "checkForNewMessages count=" + allNewMessages + " groupcount=" + allNewGroupMessages +
            " external=" + externalNewMessagesCount);
    if (tvNewMessages != null) {
      if (allNewMessages > 0 || allNewGroupMessages > 0) {
        tvNewMessages.setText(String.valueOf(allNewMessages + allNewGroupMessages));
        tvNewMessages.setVisibility(View.VISIBLE);
      }
      else {
        tvNewMessages.setVisibility(View.GONE);
      }
      SessionsFragment sessionsFragment = getSessionLayout();
      if (sessionsFragment != null) {
        sessionsFragment.updateCountHolder();
      }
    }
    if (tvExNewMessages != null) {
      if (externalNewMessagesCount > 0) {
        tvExNewMessages.setText(String.valueOf(externalNewMessagesCount));
        tvExNewMessages.setVisibility(View.VISIBLE);
      } else {
        tvExNewMessages.setVisibility(View.GONE);
      }
      CallsFragment callLayout = getCallsViewLayout();
      if (callLayout != null) {
        callLayout.updateCallHandlers();
      }
    }
  }


  /**
   * The parking badge shows the letter "P" whenever size is positive, not the count itself.
   */
  public void setParkingCount(final int size) {
    if (tvParkingCount != null) {
      runOnUiThread(() -> {
        if (size > 0) {
          tvParkingCount.setText("P");
          if (tvParkingCount.getVisibility() != View.VISIBLE)
            tvParkingCount.setVisibility(View.VISIBLE);
        } else {
          if (tvParkingCount.getVisibility() != View.GONE)
            tvParkingCount.setVisibility(View.GONE);
        }
      });
    }
  }


  /**
   * With search open, only the keyboard is hidden. Otherwise the fab slides down by its height
   * plus its bottom margin, for example 56 + 16 = 72 px, with an accelerating animation.
   */
  public void hideViews(FloatingActionButton fab) {
    if (isSearchLayoutVisibility) {
      hideSearchKeyPad();
      return;
    }
    if (fab != null) {
      CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
      int fabBottomMargin = lp.bottomMargin;
      fab.animate().translationY(fab.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator(2)).start();
    }
  }

  /**
   * Hides only the keyboard; the search pane and its flag stay as they are.
   */
  private void hideSearchKeyPad() {
    searchEditViewController.hideKeyPad();
  }


  public Toolbar getToolbar() {
    return mToolbar;
  }

  /**
   * Configures EmojiCompat to use a downloadable emoji font from the Google Play services font
   * provider; the certificate array identifies that provider. setReplaceAll draws every emoji with
   * the compat font, not only the ones the system lacks.
   */
  private void initEmojiFont() {
    FontRequest fontRequest = new FontRequest(
            "com.google.android.gms.fonts",
            "com.google.android.gms",
            "Noto Color Emoji Compat",
            R.array.com_google_android_gms_fonts_certs);
    EmojiCompat.Config config = new FontRequestEmojiCompatConfig(this, fontRequest)
            .setReplaceAll(true)
            .registerInitCallback(new EmojiCompat.InitCallback() {
              @Override
              public void onInitialized() {
                Log.e(getClass().getSimpleName(), "EmojiCompat initialized");
              }

              @Override
              public void onFailed(Throwable throwable) {
                Log.e(getClass().getSimpleName(), "EmojiCompat initialization failed", throwable);
              }
            });
    // Loading is asynchronous; the callbacks above only log success or failure.
    EmojiCompat.init(config);
  }

  /**
   * Opens the system contact picker; the chosen contact is shared in onActivityResult under
   * PICK_ADD_CONTACT_REQUEST.
   */
  @Override
  public void addExternalContact() {
    Uri uri = ContactsContract.Contacts.CONTENT_URI;
    startActivityForResult(new Intent(Intent.ACTION_PICK, uri), PICK_ADD_CONTACT_REQUEST);
  }

  @Override
  public void makeExternalCall() {
    Uri uri = ContactsContract.Contacts.CONTENT_URI;
    startActivityForResult(new Intent(Intent.ACTION_PICK, uri), PICK_CONTACT_REQUEST);
  }

  @Override
  public void loadContactBook() {
    Intent intent = new Intent(this, ContactBookImportActivity.class);
    intent.putExtra("withDownLoad", false);
    startActivity(intent);
  }

  /**
   * Hands the number to the system dialler with ACTION_CALL, which needs the CALL_PHONE
   * permission; without it, startActivity throws SecurityException.
   */
  @Override
  public void makeCall(String phoneNumber) {
    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
    phoneIntent.setData(Uri.parse("tel:" + phoneNumber));
    startActivity(phoneIntent);
  }

  /**
   * A Boolean calls whatever the Dial fragment holds; a ContactInfo or a String is called
   * directly, and other types are ignored.
   */
  @Override
  public void makeAudioCall(Object o) {
    if (o instanceof Boolean) {
      DialFragment dialFragment = getDialViewLayout();
      if (dialFragment != null)
        dialFragment.makeClickCall();
    } else if (o instanceof ContactInfo) {
      MobileApplication.makeAudioCall(this, (ContactInfo) o, false);
    } else if (o instanceof String) {
      MobileApplication.makeAudioCall(this, (String) o, false, null);
    }
  }

  private void makeAudioCallFromChat(SessionInfo sessionInfo) {
    showOutgoingCallPermission(() -> {
      // Negative session statuses go through MobileApplication; the others call the session
      // directly through the connector.
      if (sessionInfo.getStatus() < 0) {
        MobileApplication.makeAudioCall(this, sessionInfo, false);
      } else {
        final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
          localConnector.makeCall(sessionInfo, false);
        } else if (sessionInfo.getConferenceState() != 0) {
          // For conference sessions, the second argument is true only when the conference state is
          // 2.
          localConnector.makeCall(sessionInfo, sessionInfo.getConferenceState() == 2);
        }
        else
          localConnector.makeCall(sessionInfo, false);
      }
    });
  }

  @Override
  public void makeVideoCall(Object o) {
    if (o instanceof ContactInfo) {
      AudioCaller.makeVideoCall(this, (ContactInfo) o);
    } else {
      AudioCaller.makeVideoCall(o.toString());
    }
  }

  /**
   * Starts a video call from a chat session, choosing by session status, party count and
   * conference state.
   */
  private void makeVideoCallFromChat(SessionInfo sessionInfo) {
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
    // A negative-status session with one party is called on its first phone detail labelled "SIP".
    // If there is none, no call is made and the method returns.
    if (sessionInfo.getStatus() < 0 && sessionInfo.getParties().size() == 1) {
      ContactInfo contactInfo = sessionInfo.getParties().get(0);
      String userId = "";
      for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
        if (detail.getLabel().equals("SIP")) {
          userId = detail.getValue().toString();
          break;
        }
      }
      if (!userId.isEmpty()) {
        localConnector.makeVideoCall(userId);
      }
      return;
    }
    // Status 0 or 1 calls the first party; conference sessions pass true only for conference state
    // 2; any other session is called with true.
    if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
      AudioCaller.makeVideoCall(this, sessionInfo.getParties().get(0));
    } else if (sessionInfo.getConferenceState() != 0) {
      localConnector.makeCall(sessionInfo, sessionInfo.getConferenceState() == 2);
    }
    else localConnector.makeCall(sessionInfo, true);
  }

  /**
   * Does nothing during a call, so the call screen stays. A new install gets the login frame;
   * otherwise the debounced pipeline is rebuilt if onStop tore it down, and one pass is requested.
   */
  public void resumeFrames() {
    if (ClientSingleton.getClassSingleton().getActiveLine() != null)
      return;
    boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
    MobileApplication.toLog(TAG, "resumeFrames newInstall=" + newInstall + " loginBlankFragment=" + loginBlankFragment);
    if (newInstall) {
      initLoginFrame();
      return;
    }

    // After onStop the subject and container are null, so the first resume after a stop always
    // rebuilds them.
    if (resumeFrameObserver == null || this.disposables == null || disposables.isDisposed()) {
      initOnFramesResumeObserver();
    }
    MobileApplication.toLog(TAG, "resumeFrames onNext");
    resumeFrameObserver.onNext(true);
  }

  /**
   * Builds the resume pipeline. Bursts of resumeFrames calls collapse into one pass 200 ms after
   * the last call. debounce delivers on RxJava's computation scheduler, so both the switchMap and
   * the subscriber run off the UI thread, and view work is posted to it.
   */
  private void initOnFramesResumeObserver() {
    MobileApplication.toLog(TAG, "resumeFrames initOnFramesResumeObserver");

    disposables = new CompositeDisposable();
    resumeFrameObserver = PublishSubject.create();
    disposables.add(resumeFrameObserver
            .debounce(200, TimeUnit.MILLISECONDS)
            .switchMap(value -> {
              MobileApplication.toLog(TAG, "resumeFrames switchMap loginBlankFragment=" + loginBlankFragment + " myViewPager=" +
                      myViewPager);
              // The pager is built on the UI thread and checked again there, since another pass
              // may have built it in the meantime; the tab is restored only when no call is
              // active.
              if (myViewPager == null) {
                TimerExecutor.getInstance().runOnUiThread(() -> {
                  if (myViewPager == null) {
                    initViewPager();
                    if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
                      switchFragment(getCurrentTab());
                      mainFabVisibility();
                    }
                  }
                  if (loginBlankFragment != null) {
                    setProgressBarVisible(MENU_TAB, View.GONE);
                  }
                });

              }
              // a call that came during the debounce keeps its screen, as resumeFrames leaves it
              if (ClientSingleton.getClassSingleton().getActiveLine() == null)
                refreshSessionLayout();
              return Observable.just(1);
            })
            .subscribe(integer -> {
              ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
              Intent intent = getIntent();
              if (intent.hasExtra(Constants.TEL_SCHEME_NUMBER)) {
                String schemeNumber = getIntent().getStringExtra(Constants.TEL_SCHEME_NUMBER);
                Log.e(TAG, "schemeNumber " + schemeNumber);
                // Until the pager and the Dial fragment exist, the pass only emits again; the
                // extra stays on the intent for the next pass.
                if (schemeNumber != null && ClientSingleton.getClassSingleton().isRegisterred() && (myViewPager == null
                        || getDialViewLayout() == null)) {
                  // Kept until the pager has made the Dial tab, which it does at once: the next pass looks again.
                  resumeFrames();
                } else if (schemeNumber != null && ClientSingleton.getClassSingleton().isRegisterred()) {
                  // The extra is removed before dialling, so later passes do not dial the number
                  // again.
                  getIntent().removeExtra(Constants.TEL_SCHEME_NUMBER);
                  Log.e(TAG, "schemeNumber getCurrentTab()=" + getCurrentTab());
                  if (getCurrentTab() != DIAL_TAB)
                    makeAction(ACTION_SWITCH_TABS, DIAL_TAB, schemeNumber);
                  else {
                    DialFragment dialFragment = getDialViewLayout();
                    if (dialFragment != null) {
                      dialFragment.setSchemeNumber(schemeNumber);
                    }
                  }
                }
              } else if (ClientSingleton.getClassSingleton().getActiveLine() != null) {
                // During a call, the intent's CALL_DROPPED or CALL_ANSWERED flags are applied and
                // the pass ends without touching the tabs.
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                boolean dropCall = intent.hasExtra(Constants.CALL_DROPPED) ? intent.getBooleanExtra(Constants.CALL_DROPPED, false) : false;
                boolean answeredCall = intent.hasExtra(Constants.CALL_ANSWERED) ? intent.getBooleanExtra(Constants
                        .CALL_ANSWERED, false) : false;
                // A dropped call is disconnected at both the call and the line level, and the flag
                // is then removed.
                if (dropCall) {
                  ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                  ClientSingleton.getClassSingleton().disconnectLine(lineInfo);
                  getIntent().removeExtra(Constants.CALL_DROPPED);
                } else if (answeredCall && localConnector != null) {
                  // An answer also shows the call screen, and brings MainActivity to the front
                  // when another activity is resumed.
                  localConnector.answerCall(lineInfo, false);
                  hasCall(lineInfo);
                  if (Foreground.currentResumedActivity != null &&
                          !Foreground.currentResumedActivity.getClass().getSimpleName().equals(MainActivity.this.getClass().getSimpleName()))
                  {
                    Intent openMainActivity = new Intent(MainActivity.this, MainActivity.class);
                    openMainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(openMainActivity);
                  }
                }
                return;
              } else if (getIntent().hasExtra("sessionId") || getIntent().hasExtra("contactId")) {
                // The sessionId extra is removed before it is used, so later passes do not open
                // the chat again; a chat is not opened over a chat screen that is already resumed.
                if (getIntent().hasExtra("sessionId")) {
                  String sessionId = getIntent().getStringExtra("sessionId");
                  getIntent().removeExtra("sessionId");
                  // This marker value opens the system telecom screen for enabling phone accounts
                  // 300 ms later, instead of a chat.
                  if ("openAndroidAutoProperty".equals(sessionId))
                    TimerExecutor.getInstance().setMyAction(() -> {
                      Intent intentPhoneAccounts = new Intent();
                      intentPhoneAccounts.setComponent(new ComponentName(
                              "com.android.server.telecom",
                              "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                      intentPhoneAccounts.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(intentPhoneAccounts);

                    }).startWithDelay(300);
                  else {
                    try {
                      if (!(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
                        openChatBySessionId(sessionId);
                      }
                    } catch (Exception e) {
                    }
                  }
                } else if (getIntent() != null && getIntent().hasExtra("contactId")) {
                  // A contactId extra opens a chat with that user; the pass then ends before the
                  // tab refresh.
                  String contactId = getIntent().getStringExtra("contactId");
                  openChatByUserId(contactId);
                  getIntent().removeExtra("contactId");
                  return;
                }
              }
              // Refreshes the current tab's first load when a connector exists, otherwise posts a
              // frame update, and then reveals the pager.
              if (getCurrentTab() != MENU_TAB) {
                selectToolbarTab();
              }
              if (localConnector != null) {
                refreshTabs();
              } else {
                makeAction(ACTION_UPDATE_FRAMES);
              }
              setViewPagerVisibility();
            }, error -> error.printStackTrace(), () -> {
            }));
  }

  /**
   * Runs the current tab's first-time load; Speed Dial and Menu also remove the startup overlay
   * here.
   */
  private void refreshTabs() {
    if (getCurrentTab() == SESSIONS_TAB) {
      SessionsFragment sessionsFragment = getSessionLayout();
      if (sessionsFragment != null) {
        sessionsFragment.firstUpdateOfFragment();
      }
    } else if (getCurrentTab() == CALLS_TAB) {
      CallsFragment callsViewLayout = getCallsViewLayout();
      if (callsViewLayout != null) {
        callsViewLayout.firstUpdateOfFragment();
      }
    } else if (getCurrentTab() == CONTACTS_TAB) {
      ContactsFragment contactsFragment = getContactsLayout();
      if (contactsFragment != null) {
        contactsFragment.firstUpdateOfFragment();
      }
    } else if (getCurrentTab() == SPEED_DIAL_TAB) {
      SpeedDialFragment speedDialFragment = getSpeedDialLayout();
      if (speedDialFragment != null) {
        speedDialFragment.firstUpdateOfFragment();
        setProgressBarVisible(SPEED_DIAL_TAB, View.GONE);
      }
    } else if (getMenuDraiwerLayout() != null) {
      setProgressBarVisible(MENU_TAB, View.GONE);
    }

  }

  /**
   * Returns from the call screen to the tabs: it makes sure the toolbar and pager exist, hides the
   * call view, shows the main layout, and then refreshes the current tab.
   */
  public void refreshSessionLayout() {
    initComponents();
    if (myViewPager == null)
      initViewPager();
    // hideCallView comes before the layout swap below, which is posted to the UI thread.
    ClientSingleton.getClassSingleton().hideCallView();
    TimerExecutor.getInstance().runOnUiThread(() -> {
      findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
      setCallLayoutVisibility(View.GONE);
      setBordersVisibility(View.GONE);
    });

    if (getCurrentTab() != MENU_TAB) {
      selectToolbarTab();
    }
    refreshTabs();
    setViewPagerVisibility();
  }

  /**
   * Posts ACTION_REFRESH_AFTER_DISCONNECT with the ended line in obj; the handler uses it to
   * decide whether the call screen can close.
   */
  @Override
  public void disconnectCall(LineInfo obj) {
    Message message = mSwitchTabHandler.obtainMessage();
    if (obj != null) {
      message.obj = obj;
    }
    message.arg1 = ACTION_REFRESH_AFTER_DISCONNECT;
    mSwitchTabHandler.sendMessage(message);
  }


  /**
   * The assistant line is a LinearLayoutWithVisibilityControl; only a change of state is applied,
   * and the status bar color is recomputed after it.
   */
  private void visibilityAssistantLine(int visible) {
    LinearLayoutWithVisibilityControl visibilityCallScreenControl =
            (LinearLayoutWithVisibilityControl) findViewById(R.id.assistantLine);
    if (visible == View.VISIBLE) {
      if (visibilityCallScreenControl.getVisibility() != View.VISIBLE)
        visibilityCallScreenControl.setVisibility(View.VISIBLE);
    } else {
      if (visibilityCallScreenControl.getVisibility() != View.GONE)
        visibilityCallScreenControl.setVisibility(View.GONE);
    }
    setStatusBarColor();
  }

  /**
   * Connects the shared call layout to this screen. The ringtone stops unless the active line is
   * in state 2, the call timer text goes to tvCallDuration, and the active line view is returned.
   */
  private View visibilityCallScreenControl() {
    CallLayoutNew callLayout = ClientSingleton.getClassSingleton().getCallLayout();
    LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
    if (lineInfo == null || lineInfo.getState() != 2) {
      callLayout.stopPlayRing();
    }
    TextView tvCallTimer = findViewById(R.id.tvCallDuration);
    // The timer callback holds this activity's TextView, so after recreation it must be bound
    // again, which happens here on the next first use or in onHasCall.
    callLayout.setMainScreenTimerViewAction(tvCallTimer::setText);
    return callLayout.getActiveLineView();
  }

  /**
   * On first use, the call layout is bound to this screen through visibilityCallScreenControl
   * before the shared layout is returned.
   */
  private CallLayoutNew getCallLayout() {
    boolean isCallLayoutInitiated = ClientSingleton.getClassSingleton().isCallLayoutInitiated();
    ClientSingleton.toLog(TAG, "isCallLayoutInitiated = " + isCallLayoutInitiated);
    if (!isCallLayoutInitiated) {
      visibilityCallScreenControl();
    }
    return ClientSingleton.getClassSingleton().getCallLayout();
  }

  /**
   * Fills and shows the compact call bar once: the direction text, then the party name or the
   * conference label; while the bar is visible the call does nothing.
   */
  private void setCallLineVisibility(LineInfo lineInfo) {
    if (findViewById(R.id.callLayoutLine).getVisibility() != View.VISIBLE) {
      final String type = getString(ClientSingleton.getClassSingleton().getStringResourceId(lineInfo.isInbound() ? "line_message1"
              : "line_message2"));
      ((TextView) findViewById(R.id.tvCallType)).setText(type);
      String name = lineInfo.isConference() ? getString(ClientSingleton.getClassSingleton().getStringResourceId("line_message6")) :
              ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(lineInfo);
      ((TextView) findViewById(R.id.tvCallNumber)).setText(name);
      findViewById(R.id.callLayoutLine).setVisibility(View.VISIBLE);
      setStatusBarColor();
    }
  }

  /**
   * Records the requested call-screen visibility in MobileApplication, even when the view cannot
   * be found. Hiding also refreshes the Sessions or Contacts states 5 seconds later on the UI
   * thread.
   */
  public void setCallLayoutVisibility(int visible) {
    MobileApplication.lastCallViewVisibility = visible;
    LinearLayoutWithVisibilityControl visibilityCallScreenControl = (LinearLayoutWithVisibilityControl) findViewById(R.id.llCallLayout);
    if (visibilityCallScreenControl == null)
      return;
    if (visible == View.VISIBLE) {
      if (visibilityCallScreenControl.getVisibility() != View.VISIBLE)
        visibilityCallScreenControl.setVisibility(View.VISIBLE);
    } else {
      if (visibilityCallScreenControl.getVisibility() != View.GONE)
        visibilityCallScreenControl.setVisibility(View.GONE);

      // The tab is read when the delayed task runs, not when it is scheduled.
      TimerExecutor.getInstance().setMyAction(() -> {
        if (getCurrentTab() == SESSIONS_TAB) {
          SessionsFragment sessionsFragment = getSessionLayout();
          if (sessionsFragment != null)
            try {
              sessionsFragment.updateStates();
            } catch (Exception e) {
              e.printStackTrace();
            }
        } else if (getCurrentTab() == CONTACTS_TAB) {
          ContactsFragment contactsFragment = getContactsLayout();
          if (contactsFragment != null)
            try {
              contactsFragment.updatesStates();
            } catch (Exception e) {
              e.printStackTrace();
            }
        }
      }).startWithDelayInGUIThread(5000);
    }
  }

  /**
   * Picks the status bar color: the default resource id, the call color while the call screen
   * shows, or the switch color for user state 8 during a call.
   */
  @Override
  public void setStatusBarColor() {
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
    int backgroundColor = MainActivity.statusBarColor;

    View llCallLayout = findViewById(R.id.llCallLayout);
    // Without an active line or a call layout view, the default color is used.
    if (llCallLayout != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
      if (llCallLayout.getVisibility() == View.VISIBLE) {
        backgroundColor = ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar");
      } else if ((localConnector.getUserState() == 8) || llCallLayout.getVisibility() == View.VISIBLE) {
        backgroundColor = ClientSingleton.getClassSingleton().getColorResourceId("notification_call_switch");
      }
    }
    ClientSingleton.getClassSingleton().setStatusBarColor(this, backgroundColor, true);
  }

  @Override
  public void callOnHold(LineInfo lineInfo) {
    hasCall(lineInfo);
  }

  /**
   * Runs the pending transfer or join once, on the first connected line that differs from the one
   * stored when the party was picked, then shows the call screen. For example, transfer picked on
   * line A, line B connects: transferCallTo(A, B) runs, the action is cleared, and B is shown.
   */
  @Override
  public void connectCall(LineInfo lineInfo) {
    if (addToCallAction != null && lineInfo.hashCode() != addToCallLine.hashCode()) {
      addToCallAction.accept(lineInfo);
      addToCallAction = null;
    }
    hasCall(lineInfo);
  }

  /**
   * Shows the call view, and when the app is in the background brings this activity forward with
   * REORDER_TO_FRONT, reusing the existing instance.
   */
  @Override
  public void showCallWindow() {
    ClientSingleton.getClassSingleton().showCallView();
    if (ClientSingleton.getClassSingleton().isAppInBackground()) {
      Intent openMainActivity = new Intent(this, this.getClass());
      openMainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(openMainActivity);
    }
  }

  @Override
  public void hideCallWindow() {
    refreshSessionLayout();
  }

  /**
   * The orientation listener runs only during video calls, so the call layout can react to
   * rotation.
   */
  @Override
  public void showVideoCallWindow(LineInfo lineInfo) {
    if (orientationEventListener != null && orientationEventListener.canDetectOrientation())
      orientationEventListener.enable();
    getCallLayout().makeVideoCall(lineInfo);
  }

  /**
   * Opens the chat that belongs to the call's line, if MobileApplication finds one.
   */
  @Override
  public void createSession(LineInfo lineInfo) {
    SessionInfo sessionInfo = MobileApplication.getSessionInfo(lineInfo);
    if (sessionInfo != null) {
      openChatWithSessionInfo(sessionInfo);
    }
  }

  /**
   * A line with one contact opens that contact's profile, choosing the viewer by list membership
   * and passing the contact through the object parcel. A line with several contacts opens the
   * group session info. A line with no contacts does nothing.
   */
  @Override
  public void openProfile(LineInfo lineInfo) {
    Log.e(getClass().getSimpleName(), "openProfile lineInfo=" + lineInfo + " lineInfo.getContacts()=" + lineInfo.getContacts() +
            " sessionInfo=" + lineInfo.getSessionInfo().getSessionId());
    if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
      if (lineInfo.getContacts().size() == 1) {
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        if (contactInfo != null) {
          MobileApplication.getInstance().setObjectParsel(contactInfo);
          if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            Intent intentProfile = new Intent(this, UserProfileViewerActivityNew.class);
            startActivityForResult(intentProfile, PROFILE_SCROLLING_ACTIVITY);
          } else {
            Intent intentProfile = new Intent(this, RingoContactProfileViewerActivity.class);
            startActivityForResult(intentProfile, PROFILE_SCROLLING_ACTIVITY);
          }
        }
      } else {
        Intent intentProfile = new Intent(this, PRGroupSessionInfoActivity.class);
        intentProfile.putExtra("sessionId", lineInfo.getSessionInfo().getSessionId());
        startActivity(intentProfile);
      }
    }
  }

  /**
   * A push placeholder line is replaced by the real active line unless the active line is itself
   * the placeholder, which is recognised by its fixed hash code.
   */
  @Override
  public void hasCall(LineInfo lineInfo) {
    if (lineInfo instanceof PushLineInfo) {
      LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
      if (activeLine.hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE)
        lineInfo = activeLine;
    }
    onHasCall(lineInfo);
  }

  /**
   * Switches the screen to the call view and shows the given line, or the active line when null is
   * passed, as a video or a normal call.
   */
  private void onHasCall(LineInfo lineInfo) {
    ClientSingleton.toLog(TAG, "hasCall lineInfo=" + lineInfo +
            " findViewById(R.id.llCallLayout).getVisibility()=" + findViewById(R.id.llCallLayout).getVisibility()
            + " findViewById(R.id.llCallLayout)=" + findViewById(R.id.llCallLayout).getVisibility() + " " +
            "getChildCount=" + ((LinearLayout) findViewById(R.id.llCallLayout)).getChildCount());
    // The swap from tabs to call screen and the in-call notification repaint happen only once per
    // call screen showing.
    if (findViewById(R.id.llMainActivityLayout).getVisibility() != View.GONE) {
      findViewById(R.id.llMainActivityLayout).setVisibility(View.GONE);
      setCallLayoutVisibility(View.VISIBLE);
      ClientSingleton.getClassSingleton().repaintInCallNotification();
    }
    // The shared line view may still belong to another LinearLayout; a view can have only one
    // parent, so addView would throw without the removal below.
    View callView = getCallLayout().getActiveLineView();
    if (callView == null) {
      callView = visibilityCallScreenControl();
    }
    ClientSingleton.toLog(TAG, "hasCall getActiveLineView view=" + callView);
    if (callView.getParent() != null && callView.getParent() instanceof LinearLayout) {
      LinearLayout parentLayout = (LinearLayout) callView.getParent();
      parentLayout.removeAllViews();
    }
    ((LinearLayout) findViewById(R.id.llCallLayout)).addView(callView);
    ClientSingleton.getClassSingleton().showCallView();
    try {

      // ACTION_ON_SET_CALL_INFO sends no obj, so the line comes from the active line here.
      if (lineInfo == null)
        if (ClientSingleton.getClassSingleton().getActiveLine() != null)
          lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
      if (lineInfo != null) {
        ClientSingleton.toLog(TAG, "hasCall lineInfo.getState()=" + lineInfo.getState() + " ClientSingleton.getClassSingleton" +
                "().isVideoCall(lineInfo)=" + ClientSingleton.getClassSingleton().isVideoCall(lineInfo));
        // The video layout is used only when the line is in neither state 2 nor state 1 and the
        // singleton marks it as a video call.
        if (lineInfo.getState() != 2 && lineInfo.getState() != 1 && ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
          getCallLayout().makeVideoCall(lineInfo);
        } else {
          getCallLayout().showActiveLine(lineInfo);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    ClientSingleton.toLog(TAG, "hasCall isDeviceLockedOrSecureOrInBackground=" +
            ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground());
  }


  /**
   * These getters go through getMyViewPager, which builds the pager on the calling thread if it
   * does not exist yet; each returns null until the adapter has created that page's fragment.
   */
  public SessionsFragment getSessionLayout() {
    return getMyViewPager().getSessionLayout();
  }

  public DialFragment getDialViewLayout() {
    return getMyViewPager().getDialViewLayout();
  }

  public CallsFragment getCallsViewLayout() {
    return getMyViewPager().getCallsViewLayout();
  }

  public ContactsFragment getContactsLayout() {
    return getMyViewPager().getContactsLayout();
  }

  public SpeedDialFragment getSpeedDialLayout() {
    return getMyViewPager().getSpeedDialLayout();
  }

  public MenuFragment getMenuDraiwerLayout() {
    return getMyViewPager().getMenuDraiwerLayout();
  }

  /**
   * A scanned code with non-empty text is passed to the login fragment; without a login fragment
   * it is dropped.
   */
  @Override
  public void onQRCodeObject(Barcode barcode) {
    if (barcode == null) {
      return;
    }
    String displayValue = barcode.displayValue;
    ClientSingleton.toLog(TAG, "onActivityResult scanResult");
    if (displayValue != null && !displayValue.isEmpty()) {
      if (loginBlankFragment != null) {
        loginBlankFragment.setRegistrationData(displayValue);
      }
    }
  }

  /**
   * needResume can already be true from the caller; an empty user name also sets it. Any
   * exception, such as a missing connector, skips the resume.
   */
  private void resumeFramesIfUserNameEmpty(AtomicBoolean needResume) {
    try {
      if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getName().isEmpty()) {
        needResume.set(true);
      }
      if (needResume.get()) {
        resumeFrames();
      }
    } catch (Exception e) {
    }
  }

  /**
   * The order matters: the login fragment is removed first, then the frames resume and initiate
   * updates the title, and the permission prompts are scheduled last.
   */
  @Override
  public void onLoginOk(boolean isOk) {
    ClientSingleton.toLog(TAG, "onLoginOk loginBlankFragment=" + loginBlankFragment);
    if (loginBlankFragment != null) {
      removeLoginFragment();
    }
    resumeFrames();
    initiate("");
    requestFirstPermissions();
  }

  /**
   * Takes down the login frame: its views go, the QR reader is released when the fragment is not
   * in QR layout, and the fragment is removed allowing state loss.
   */
  private void removeLoginFragment() {
    try {
      ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
      if (!loginBlankFragment.isQRLayout()) {
        loginBlankFragment.releaseQR();
      }
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      try {
        fragmentTransaction.remove(loginBlankFragment);
        fragmentTransaction.commitAllowingStateLoss();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The field is cleared before setProgressBarVisible, because that method ignores a GONE
      // request while the login fragment exists.
      loginBlankFragment = null;
      ClientSingleton.toLog(TAG, "onLoginOk loginBlankFragment=" + loginBlankFragment + " done");
      findViewById(R.id.llLoginLayout).setVisibility(View.GONE);
      setProgressBarVisible(MENU_TAB, View.GONE);
    } catch (Exception e) {
      ClientSingleton.errorToLog(e);
    }
  }

  /**
   * Clears notifications and the badge before the singleton shuts the client down.
   */
  @Override
  public void onExit() {
    NotificationsUtils.getInstance().clearNotification();
    ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);
    ClientSingleton.getClassSingleton().onExit();
  }

  /**
   * Shows the connection-lost banner 10 seconds after the user state changes, if the state read
   * then is still 0. Repeated calls with the same state return at once.
   */
  public void setConnectionLost() {
    final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
    if (tvConnectionLost != null && localConnector != null && Foreground.currentResumedActivity != null) {
      // currentUserState is updated before the timer runs, so each state change is handled only
      // once.
      if (currentUserState == localConnector.getUserState()) {
        return;
      }
      currentUserState = localConnector.getUserState();
      // One-shot timer: the task cancels itself and its Timer, so the thread does not stay alive.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          if (loginBlankFragment == null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
              // The state is read again when the task runs: a change 1→0 that goes back to 1
              // within 10 s ends with the banner hidden.
              tvConnectionLost.setVisibility(localConnector.getUserState() == 0 ? View.VISIBLE : View.GONE);
            });
          }
          cancel();
          timer.cancel();
          timer.purge();
        }
      }, 10000);
    }
  }

  /**
   * Opens a chat with the user: an existing session first, otherwise the contact's session,
   * otherwise a new session for a custom contact whose Phone detail is the raw id. It returns true
   * once a chat was started.
   */
  private boolean openChatByUserId(String userId) {
    if (userId != null && !userId.isEmpty()) {
      SessionInfo existSessionInfo;
      try {
        existSessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(userId);
      } catch (Exception e) {
        e.printStackTrace();
        existSessionInfo = null;
      }
      // openChatWithSessionInfo returns false for null, so a missing session falls through to
      // creating one.
      if (openChatWithSessionInfo(existSessionInfo)) {
        return true;
      }
      try {
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
        SessionInfo sessionInfo;
        // An unknown id becomes a custom contact; if createSession with type -4 fails, the
        // connector's session for that contact is used instead.
        if (contactInfo == null) {
          ContactInfo customContact = ContactInfo.createContact(null);
          customContact.addCustomDetail("Phone", userId);
          try {
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector()
                    .createSession(List.of(customContact), customContact.toString(), -4);
          } catch (Exception e) {
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(customContact);
            e.printStackTrace();
          }
        } else {
          sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
        }
        MobileApplication.toLog(TAG, "openChatByAction SessionInfo=" + sessionInfo + " sessionInfo.getSessionId()=" +
                sessionInfo.getSessionId());
        openChatWithSessionInfo(sessionInfo);
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    // A null or empty id opens no chat; the Sessions tab is shown instead and false is returned.
    makeAction(ACTION_SWITCH_TO_CURRENT, SESSIONS_TAB);
    return false;
  }

  private void openChatBySessionId(String sessionId) {
    openChatWithSessionInfo(ClientSingleton.getClassSingleton().getExistSession(sessionId));
  }

  /**
   * The chat is opened after hiding the call view. A session that has no id yet travels through
   * the singleton's object parcel; otherwise only the id is passed.
   */
  public boolean openChatWithSessionInfo(SessionInfo sessionInfo) {
    if (sessionInfo == null) {
      return false;
    }
    MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession SessionInfo1=" + sessionInfo +
            " sessionInfo.getSessionId()=" + sessionInfo.getSessionId() + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic() +
            " sessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled());
    ClientSingleton.getClassSingleton().hideCallView();
    Intent intent = new Intent(this, RingotelChatActivity.class);
    if (sessionInfo.getSessionId() == null) {
      ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
      MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession =" +
              ClientSingleton.getClassSingleton().getObjectParsel());
    } else {
      intent.putExtra("sessionId", sessionInfo.getSessionId());
    }
    startActivityForResult(intent, CHAT_ACTIVITY);
    return true;
  }

  /**
   * Fallback for history and profile results: when openChatByUserId fails, it retries through the
   * contact's session; failures are printed.
   */
  private void openChatByAction(String userId) {
    try {
      MobileApplication.toLog(TAG, "openChatByAction userId=" + userId);
      boolean isOpen = openChatByUserId(userId);
      MobileApplication.toLog(TAG, "openChatByAction isOpen=" + isOpen);
      if (!isOpen) {
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
        MobileApplication.toLog(TAG, "openChatByAction SessionInfo=" + sessionInfo + " sessionInfo.getSessionId()=" +
                sessionInfo.getSessionId());
        openChatWithSessionInfo(sessionInfo);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each makeAction overload posts a Message: arg1 is the action code, arg2 an optional value such
   * as a tab id or visibility, and obj an optional String or line.
   */
  public void makeAction(int action) {
    Message message = mSwitchTabHandler.obtainMessage();
    message.arg1 = action;
    mSwitchTabHandler.sendMessage(message);
  }

  public void makeAction(int action, int value) {
    Message message = mSwitchTabHandler.obtainMessage();
    message.arg1 = action;
    message.arg2 = value;
    mSwitchTabHandler.sendMessage(message);
  }

  public void makeAction(int action, int value, String obj) {
    Message message = mSwitchTabHandler.obtainMessage();
    message.arg1 = action;
    message.arg2 = value;
    message.obj = obj;
    mSwitchTabHandler.sendMessage(message);
  }

  /**
   * Returns the stored tab; it follows the pager only after onPageSelected has been delivered.
   */
  public int getCurrentTab() {
    return mCurrentFragment;
  }

  private void setCurrentTab(int currentFragment) {
    this.mCurrentFragment = currentFragment;
  }

  private void onSwitchTabsAction(int position) {
    onSwitchTabsAction(position, null);
  }

  /**
   * Applies a tab change: it closes open action rows, stores the tab, repaints the bars, then
   * closes search or refreshes the new page, and runs tab-specific extras.
   */
  private void onSwitchTabsAction(int position, String schemeNumber) {
    // The action rows on Sessions stay open across tab changes unless they are closed here
    // together with the fragment's own row.
    if (findViewById(R.id.rlBottomActions).getVisibility() != View.GONE) {
      findViewById(R.id.rlBottomActions).setVisibility(View.GONE);
      findViewById(R.id.rlTopActions).setVisibility(View.GONE);
      SessionsFragment sessionsFragment = getSessionLayout();
      if (sessionsFragment != null) {
        sessionsFragment.hideRlButtonActions();
      }
    }
    // The tab is stored before setupTabIcons, since the repaint reads it.
    setCurrentTab(position);
    setupTabIcons();
    Log.e(getClass().getSimpleName(), "onSwitchTabsAction isSearchLayoutVisibility=" + isSearchLayoutVisibility + " getCurrentTab=" +
            getCurrentTab() + " schemeNumber=" + schemeNumber);
    // An open search is closed instead of refreshing the page; Dial is never refreshed here.
    if (isSearchLayoutVisibility) {
      setSearchVisibility(View.GONE);
    } else if (position != DIAL_TAB) {
      // Only non-Dial pages get updateFragment, and only when search was closed.
      getMyViewPager().updateFragment(position);
    }
    if (position == CALLS_TAB) {
      TimerExecutor.getInstance().start(() -> {
        try {
          ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();
        } catch (Exception e) {
        }
      });
      Log.e(getClass().getSimpleName(), "onSwitchTabsAction position=" + position + " getCurrentTab=" + getCurrentTab() +
              " (position == CALLS_TAB)=" + (position == CALLS_TAB));
    } else if (position == DIAL_TAB) {
      DialFragment dialFragment = getDialViewLayout();
      Log.e(getClass().getSimpleName(), "onSwitchTabsAction callsFragment=" + dialFragment + " schemeNumber=" + schemeNumber);
      // ACTION_SWITCH_TABS sends "" when no number was attached, and "" counts as non-null here;
      // the number is given to the Dial fragment 100 ms after the pager moves.
      if (dialFragment != null && schemeNumber != null) {
        switchFragment(DIAL_TAB);
        makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
        TimerExecutor.getInstance().setMyAction(() -> dialFragment.setSchemeNumber(schemeNumber)).startWithDelay(100);
      }
    }
  }

  /**
   * Reloads and redraws the current tab's list, but not while search text is present, so a
   * filtered list is kept.
   */
  private void actionUpdateFrames() {
    // searchEditViewController is created in onResume, so this must not run before the first
    // onResume.
    if (!searchEditViewController.getText().isEmpty()) {
      return;
    }
    final int currentTab = getCurrentTab();
    if (currentTab == CONTACTS_TAB) {
      ContactsFragment contactsFragment = getContactsLayout();
      if (contactsFragment != null) {
        contactsFragment.updateContactList();
        contactsFragment.refreshView();
      }
    } else if (currentTab == SESSIONS_TAB) {
      SessionsFragment sessionsFragment = getSessionLayout();
      if (sessionsFragment != null) {
        sessionsFragment.updateSessionInfoList("notify");
        sessionsFragment.refreshView();
      }
    } else if (currentTab == CALLS_TAB) {
      CallsFragment callsViewLayout = getCallsViewLayout();
      if (callsViewLayout != null) {
        callsViewLayout.setCallsItems();
        callsViewLayout.refreshView();
      }
    }
  }

  /**
   * Registers a single receiver for every client event this screen reacts to; unmatched actions go
   * on to the actions thread.
   */
  private void initBroadcastReceiver() {

    IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
    filter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
    filter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
    filter.addAction(IntentConstants.CONTACT_ADDED);
    filter.addAction(IntentConstants.CONTACT_REMOVED);
    filter.addAction(IntentConstants.MESSAGES_LOADED);
    filter.addAction(IntentConstants.MESSAGE_RECEIVED);
    filter.addAction(IntentConstants.REMOVED_MESSAGE);
    filter.addAction(IntentConstants.UPDATED_MESSAGE);
    filter.addAction(IntentConstants.SESSION_REMOVED);
    filter.addAction(IntentConstants.SESSION_CREATED);
    filter.addAction(IntentConstants.SESSION_UPDATED);
    filter.addAction(IntentConstants.SESSIONS_EVENT);
    filter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
    filter.addAction(IntentConstants.REGISTERED_APP);
    filter.addAction(IntentConstants.NOT_REGISTERED_APP);
    filter.addAction(IntentConstants.INIT_OK);
    filter.addAction(IntentConstants.INIT_ERROR);
    filter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);
    filter.addAction(IntentConstants.GROUP_LIST_CHANGED);
    filter.addAction(Constants.ADD_ASSISTANT_LINE);
    filter.addAction(Constants.REMOVE_ASSISTANT_LINE);
    filter.addAction(Constants.VIDEOCALL_OFF);
    filter.addAction(Constants.START_LOGIN);
    filter.addAction(Constants.PUSHSTARTED_INIT_OK);
    filter.addAction(Constants.SESSION_CLEARE);
    filter.addAction(Constants.CALL_REPORT);
    filter.addAction(Constants.RELOAD_CONTACTS);
    filter.addAction(Constants.OPEN_SESSION);
    filter.addAction(Constants.CHECK_NEW_MESSAGES);
    filter.addAction(Constants.IMAGE_LOAD);
    filter.addAction(Constants.DATA_LOADED);
    filter.addAction(Constants.SWITCH_TO_SESSIONS);
    filter.addAction(Constants.ON_BACK_PRESSED);
    filter.addAction(Constants.ON_SET_CALL_INFO);
    filter.addAction(IntentConstants.SEARCH_UPDATED);

    // One receiver per activity instance, kept in a field so doOnExit can unregister it.
    mainActivityBroadcastReceiver = new MainActivityBroadcastReceiver();
    // The receiver is registered as not exported (before API 33, behind a signature permission), so
    // only the system and this app can deliver to it. It is unregistered in doOnExit, called from onDestroy.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mainActivityBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(mainActivityBroadcastReceiver, filter, getPackageName() + ".permission.OWN_BROADCAST", null);
    }
    // Both flags are set once registration has returned without an exception.
    isLoginBroadcastReceived = true;
    ClientSingleton.isMainBroadcastRegistered = true;
    // Registration broadcasts are turned on and the emoji font loaded; a failure here is swallowed
    // and leaves the receiver registered.
    try {
      ClientSingleton.getClassSingleton().setSendRegistrationBroadcast(true);
      ClientSingleton.toLog(TAG, "initBroadcastReceiver");
      initEmojiFont();
    } catch (Exception e) {
    }
  }

  /**
   * Logs each key and value of the bundle; a null bundle logs one line and returns.
   */
  private void printIntentsSet(Bundle bundle) {
    if (bundle == null) {
      Log.e(TAG, "printIntentsSet bundle is null");
      return;
    }
    bundle.keySet().forEach((key) -> {
      Log.e(TAG, "printIntentsSet key=" + key + " value" + bundle.get(key));
    });
  }

  /**
   * Runs the action once, 50 ms later, on a computation thread; the stored subscription is
   * disposed after the action has run.
   */
  private void onAction(MyAction action) {
    disposable = Single.timer(50L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .doOnError(throwable -> {
              ClientSingleton.errorToLog(throwable);
            })
            .subscribe(value -> {
              action.execute();
              disposable.dispose();
            }, throwable -> throwable.printStackTrace());
  }

  /**
   * Synchronized because the UI thread and the resume pipeline thread can both ask for the pager
   * first; without it, two pagers could be built.
   */
  public synchronized MyViewPager getMyViewPager() {
    if (myViewPager == null) {
      myViewPager = new MyViewPager();
    }
    return myViewPager;
  }

  @Override
  public String getInputTextFromSearchEditText() {
    return searchEditViewController.getText();
  }

  @Override
  public boolean isCompactSearchViewMode() {
    return isCompactSearchViewMode;
  }

  public void setCompactSearchViewMode(boolean isCompactSearchViewMode) {
    this.isCompactSearchViewMode = isCompactSearchViewMode;
  }

  /**
   * Opens a single-image picker; the chosen image is decoded as a QR code under QR_CODE_READER.
   */
  public void showImageFileChooser() {
    try {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType("image/*");
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
      startActivityForResult(intent, QR_CODE_READER);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void getMobileCallLog() {
  }

  @Override
  public void openCamera() {
  }

  @Override
  public void openFileChooser() {
  }

  @Override
  public void openGallery() {
  }

  @Override
  public void openMessageRecorder() {
  }

  public void preventClicks(View view) {
  }

  @Override
  public void sendLocation() {
  }

  @Override
  public void sendSms(String number) {
  }

  public void showViews(FloatingActionButton fab) {
  }

  /**
   * Wraps a ViewPager2 built in code. The construction can run on any thread, while attaching to
   * ll_view_pager and setting the adapter are posted to the UI thread.
   */
  class MyViewPager {
    private final ViewPager2 viewPager2 = new ViewPager2(MainActivity.this);
    private final ViewPager2Adapter viewPager2Adapter;

    public MyViewPager() {
      viewPager2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
      // Keeps up to six pages alive on each side of the current one, so fragments for tabs 0 to 5
      // stay created once made and the getters below can return them.
      viewPager2.setOffscreenPageLimit(6);
      viewPager2Adapter = new ViewPager2Adapter(MainActivity.this);
      // Replaces whatever the container held, then moves to the current tab without animation.
      TimerExecutor.getInstance().runOnUiThread(() -> {
        ((LinearLayout) findViewById(R.id.ll_view_pager)).removeAllViews();
        ((LinearLayout) findViewById(R.id.ll_view_pager)).addView(viewPager2);
        viewPager2.setAdapter(viewPager2Adapter);
        setCurrentItem(getCurrentTab());
      });
      // Page selection is the only path that changes the current tab: onSwitchTabsAction runs for
      // each swipe or setCurrentItem that selects a page.
      viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
          ClientSingleton.toLog(TAG, "OnPageChangeCallback position=" + position + " currentFragment=" + getCurrentTab());
          super.onPageSelected(position);
          TimerExecutor.getInstance().runOnUiThread(() -> onSwitchTabsAction(position));
        }

        private void requestContactBookLoad() {
          showContactPermissionMessage(1, MainActivity.this::loadContactBook);
        }
      });
    }

    /**
     * Turns user swiping on or off; setCurrentItem calls from code still work.
     */
    public void setPagingEnabled(boolean enabled) {
      viewPager2.setUserInputEnabled(enabled);
    }

    public void setOffscreenPageLimit(int limit) {
      viewPager2.setOffscreenPageLimit(limit);
    }

    /**
     * Each getter asks the adapter for the fragment at that tab's index, and the result is cast to
     * the tab's type.
     */
    public SessionsFragment getSessionLayout() {
      return (SessionsFragment) viewPager2Adapter.getCurrentItem(SESSIONS_TAB);
    }

    public CallsFragment getCallsViewLayout() {
      return (CallsFragment) viewPager2Adapter.getCurrentItem(CALLS_TAB);
    }

    public ContactsFragment getContactsLayout() {
      return (ContactsFragment) viewPager2Adapter.getCurrentItem(CONTACTS_TAB);
    }

    public SpeedDialFragment getSpeedDialLayout() {
      return (SpeedDialFragment) viewPager2Adapter.getCurrentItem(SPEED_DIAL_TAB);
    }

    public DialFragment getDialViewLayout() {
      return (DialFragment) viewPager2Adapter.getCurrentItem(DIAL_TAB);
    }

    public MenuFragment getMenuDraiwerLayout() {
      return (MenuFragment) viewPager2Adapter.getCurrentItem(MENU_TAB);
    }

    /**
     * Jumps without animation, so pages in between are not selected along the way.
     */
    public void setCurrentItem(int position) {
      viewPager2.setCurrentItem(position, false);
    }

    public void updateFragment(int position) {
      viewPager2Adapter.updateFragment(position);
    }

    public void keyBoardWasDown() {
      viewPager2Adapter.keyBoardWasDown(getCurrentTab());
    }
  }

  /**
   * Registered without a handler, so onReceive runs on the main thread; most branches update views
   * directly or post through makeAction.
   */
  class MainActivityBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      final ClientConnector localConnector = ClientSingleton.getClassSingleton().getClientConnector();
      // A failed registration or init shows the login frame, unless this is a new install.
      if (IntentConstants.NOT_REGISTERED_APP.equals(action) || IntentConstants.INIT_ERROR.equals(action)) {
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "action=" + action + " loginBlankFragment=" + loginBlankFragment + " newInstall=" + newInstall);
        if (!newInstall) {
          if (loginBlankFragment == null) {
            initLoginFrame();
          }
          setMainProgressBarVisible(View.GONE);
        }
      } else if (IntentConstants.INIT_OK.equals(action) || IntentConstants.REGISTERED_APP.equals(action)) {
        MobileApplication.toLog(TAG, "action=" + action + " loginBlankFragment=" + loginBlankFragment + " isShimmerLayoutVisible()=" +
                isMainProgressBarVisible() + " myViewPager=" + myViewPager);
        // Success while the login or progress overlay is showing, or on any INIT_OK, resumes
        // frames and refreshes tabs. A REGISTERED_APP with the UI already up only schedules the
        // prompts and analytics.
        if (loginBlankFragment != null || isMainProgressBarVisible() || IntentConstants.INIT_OK.equals(action)) {
          resumeFrames();
          refreshTabs();
        } else {
          // From Android 12, the Bluetooth permission is requested 2 s after registration, unless
          // the first-call prompt already ran.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && IntentConstants.REGISTERED_APP.equals(action)) {
            TimerExecutor.getInstance().setMyAction(() -> {
              if (!isFirstCallPermission) {
                isFirstCallPermission = true;
                showBluetoothPermission();
              }
            }).startWithDelay(2000);
          }
          MobileApplication.startGoogleAnalytics(MainActivity.this);
        }
        setStatusBarColor();
        // initiate runs for both actions and rebuilds the menu and title once the client is ready.
        initiate(action);
      } else if (IntentConstants.SEARCH_UPDATED.equals(action) || IntentConstants.GROUP_LIST_CHANGED.equals(action)) {
        makeAction(ACTION_UPDATE_TABS);
      } else if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
        try {
          initTitle();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Frames are refreshed only for changes to other users; the user's own changes update just
        // the title above.
        String userId = intent.getStringExtra("contactId");
        if (userId != null) {
          if (!userId.equals(localConnector.getUserId())) {
            makeAction(ACTION_UPDATE_FRAMES);
          }
        }
      } else if (Constants.ADD_ASSISTANT_LINE.equals(action)) {
        // The assistant line is shown only when it exists in the layout and is not yet visible.
        View assistantLine = findViewById(R.id.assistantLine);
        if (assistantLine != null) {
          if (assistantLine.getVisibility() != View.VISIBLE) {
            visibilityAssistantLine(View.VISIBLE);
          }
        }
      } else if (Constants.REMOVE_ASSISTANT_LINE.equals(action)) {
        if (findViewById(R.id.assistantLine) != null)
          visibilityAssistantLine(View.GONE);
      } else if (Constants.VIDEOCALL_OFF.equals(action)) {
        // Ending video stops orientation tracking, without checking whether the listener can
        // detect orientation.
        if (orientationEventListener != null)
          orientationEventListener.disable();
      } else if (Constants.CHECK_NEW_MESSAGES.equals(action)) {
        checkForNewMessages(intent);
      } else if (Constants.OPEN_SESSION.equals(action)) {
        String userId = intent.getStringExtra("contactId");
        MobileApplication.toLog(TAG, "action=" + action + " userId=" + userId + " sessionId=" + intent.getStringExtra("sessionId"));
        // A contactId without a sessionId opens a chat by user; otherwise the sessionId must be
        // non-empty.
        if (userId != null && !intent.hasExtra("sessionId")) {
          openChatByUserId(userId);
        } else {
          String sessionId = intent.getStringExtra("sessionId");
          if (sessionId == null || sessionId.isEmpty()) {
            return;
          }
          // A chat already on screen for a different session is finished first, so the requested
          // chat replaces it.
          if (Foreground.currentResumedActivity != null) {
            if (Foreground.currentResumedActivity instanceof RingotelChatActivity) {
              SessionInfo sessionInfo = ((RingotelChatActivity) Foreground.currentResumedActivity).getSessionInfo();
              if (sessionInfo == null || sessionInfo.getSessionId() == null || !sessionInfo.getSessionId().equals(sessionId))
                Foreground.currentResumedActivity.finish();
            }
          }
          SessionInfo sessionInfo = localConnector.getSessionInfo(sessionId);
          MobileApplication.toLog(TAG, "action=" + action + " sessionInfo=" + sessionInfo);
          // Private sessions, and public ones whose status is not 5, open directly; otherwise a
          // chat screen opens with no session extra.
          if (sessionInfo != null && (!sessionInfo.isPublic() || (sessionInfo.isPublic() && sessionInfo.getStatus() != 5))) {
            openChatWithSessionInfo(sessionInfo);
          } else {
            Intent openChat = new Intent(MainActivity.this, RingotelChatActivity.class);
            startActivityForResult(openChat, CHAT_ACTIVITY);
          }
        }
      } else if (Constants.SWITCH_TO_SESSIONS.equals(action)) {
        String userId = intent.getStringExtra("contactId");
        openChatByUserId(userId);
      } else if (Constants.RELOAD_CONTACTS.equals(action)) {
        // The search pane is closed before contacts reload, so the reloaded list is not filtered
        // by old text.
        if (isSearchLayoutVisibility) {
          makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
        }
        getActionsThread().addAction(action, intent);
      } else if (Constants.ON_SET_CALL_INFO.equals(action)) {
        // -1 means the extra was absent, and then no message is posted.
        int value = intent.getIntExtra("lineName", -1);
        if (value != -1)
          makeAction(ACTION_ON_SET_CALL_INFO, value);
      } else if (Constants.ON_BACK_PRESSED.equals(action)) {
        hideSearchKeyPad();
      } else {
        // Actions without a branch here, such as messages, sessions and contact events, are
        // handled by the actions thread.
        getActionsThread().addAction(action, intent);
      }
    }
  }

  /**
   * Reacts only when the display orientation from ClientSingleton changes, not on each sensor
   * angle: it recomputes the screen sizes and tells the call layout.
   */
  private class myOrientationEventListener extends OrientationEventListener {
    private int currentOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();

    public myOrientationEventListener(Context context, int rate)
    {
      super(context, rate);
      ClientSingleton.toLog(TAG, "OrientationEventListener currentOrientation = " + currentOrientation + " display rotation = " +
              getWindowManager().getDefaultDisplay().getRotation() + " screen size = " + ClientApplication.SCREEN_WIDTH + "x" +
              ClientApplication.SCREEN_HEIGHT);
    }

    @Override
    public void onOrientationChanged(int orientation) {
      int newOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
      // onOrientationChanged fires for many small angle changes; the comparison limits the work to
      // real display rotations.
      if (currentOrientation != newOrientation) {
        currentOrientation = newOrientation;
        ClientApplication.initScreenSizes();
        getCallLayout().screenOrientationChanged();
        ClientSingleton.toLog(TAG, "OrientationEventListener onOrientationChanged orientation = " + orientation +
                " currentOrientation = " + currentOrientation + " display rotation = " +
                getWindowManager().getDefaultDisplay().getRotation() + " screen size = " + ClientApplication.SCREEN_WIDTH + "x" +
                ClientApplication.SCREEN_HEIGHT);
      }
    }
  }


  /**
   * Runs makeAction messages on the main looper.
   */
  class SwitchTabHandlerCallback implements Handler.Callback {
    @Override
    public boolean handleMessage(Message message) {

      getCurrentTab();
      makeAction(message);

      // Returning true marks the message as handled, so the Handler's own handleMessage is not
      // called.
      return true;
    }

    /**
     * The tab is read once at the start, so ACTION_SWITCH_TABS_AND_UPDATE refreshes the page that
     * was current before the switch.
     */
    public void makeAction(final Message action) {
      final int fragment = getCurrentTab();
      MobileApplication.toLog(getClass().getSimpleName(), "makeAction current action =" + action.arg1);
      int arg2 = action.arg2;
      switch (action.arg1) {
        case ACTION_SWITCH_TABS:
          // A missing number becomes "", which onSwitchTabsAction treats as a number to pass to
          // the Dial fragment.
          String schemeNumber = action.obj != null ? action.obj.toString() : "";
          onSwitchTabsAction(arg2, schemeNumber);
          break;
        case ACTION_SWITCH_TO_CURRENT:
          switchFragment(arg2);
          setupTabIcons(arg2);
          break;
        case ACTION_ON_SET_CALL_INFO:
          // Messages for this case carry only arg2, so obj is null below and onHasCall uses the
          // active line.
          getCallLayout().setCallInfo(arg2);
          // falls through to show the call screen
        case ACTION_HAS_CALL:
          LineInfo lineInfo = (LineInfo) action.obj;
          onHasCall(lineInfo);
          break;
        case ACTION_REFRESH_AFTER_DISCONNECT:
          // Handles the end of a call: it hides the compact bar, and restores the tabs unless
          // another real call is still active.
          isGotVideoCall = false;
          Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT isOldStateInBackground=" + ClientSingleton.getClassSingleton()
                  .isOldActivityStateInBackground() + " getCurrentTab()=" + getCurrentTab() + " assistantLine.getVisibility " +
                  findViewById(R.id.assistantLine).getVisibility());
          findViewById(R.id.callLayoutLine).setVisibility(View.GONE);
          MobileApplication.lastCallViewVisibility = View.GONE;
          try {
            LineInfo line = null;
            if (action.obj != null) {
              line = (LineInfo) action.obj;
            }
            Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT lineInfo=" + line + " ClientSingleton.getClassSingleton().getActiveLine()=" + ClientSingleton.getClassSingleton().getActiveLine());
            // Another non-placeholder line is still active, so the call screen stays and the break
            // skips the restore.
            if (ClientSingleton.getClassSingleton().getActiveLine() != null && !(line instanceof PushLineInfo) && !(ClientSingleton
                    .getClassSingleton().getActiveLine() instanceof PushLineInfo)) {
              break;
            }
            if (orientationEventListener != null && orientationEventListener.canDetectOrientation())
              orientationEventListener.disable();
            // The swap back to the tabs happens directly here, since this handler already runs on
            // the UI thread.
            findViewById(R.id.llCallLayout).setVisibility(View.GONE);
            findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
            // Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume keys
            // control the default stream again.
            MainActivity.this.setVolumeControlStream(Integer.MIN_VALUE);
            Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT findViewById(R.id.llCallLayout) = " + findViewById(R.id.llCallLayout).getVisibility());
            // If the app was in the background before the call, the task moves back there 50 ms
            // later before the frames resume.
            if (ClientSingleton.getClassSingleton().isOldActivityStateInBackground()) {
              ClientSingleton.getClassSingleton().setOldActivityStateInBackground(false);
              final View viewById = findViewById(R.id.llMainActivityLayout);
              viewById.postDelayed(() -> {
                moveTaskToBack(false);
                resumeFrames();
              }, 50);
            } else {
              resumeFrames();
              // A call started from a chat reopens that chat, unless a chat is already on screen;
              // callSessionInfo is cleared only when it reopens.
              if (callSessionInfo != null) {
                if (!(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
                  openChatWithSessionInfo(callSessionInfo);
                  callSessionInfo = null;
                }
              }
              MobileApplication.showLastCalledActivity();
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any failure during the restore still returns the screen to the tabs.
            refreshSessionLayout();
          }
          break;
        case ACTION_UPDATE_TABS:
          onUpdateTabsAction(fragment);
          break;
        case ACTION_UPDATE_FRAMES:
          actionUpdateFrames();
          break;
        case ACTION_SEARCH_PANE_VISIBILITY:
          setSearchVisibility(arg2);
          break;
        // Toggles the filter panel and highlights the stored filter, or FILTER_ALL when none was
        // chosen.
        case ACTION_FILTERS:
          Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());

          LinearLayout llFilterContainer = findViewById(R.id.llFilter);
          llFilterContainer.setVisibility(llFilterContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
          selectCurrentFilter(currentFilterMode != -1 ? currentFilterMode : FILTER_ALL);
          Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());
          break;
        // Switches first, then refreshes the tab captured before the switch.
        case ACTION_SWITCH_TABS_AND_UPDATE:
          onSwitchTabsAction(arg2);
          onUpdateTabsAction(fragment);
          break;
        default:
          break;
      }
    }

    /**
     * Passes the search text to the given tab's list so it filters; tabs other than Contacts,
     * Sessions and Calls are left alone.
     */
    private void onUpdateTabsAction(int fragment) {
      String text = searchEditViewController.getText();
      MobileApplication.toLog(getClass().getSimpleName(), "makeAction ACTION_UPDATE_TABS =" + fragment + " text=" + text + "]");
      if (fragment == CONTACTS_TAB) {
        ContactsFragment contactsFragment = getContactsLayout();
        if (contactsFragment != null) {
          contactsFragment.updateContactList(text);
        }
      } else if (fragment == SESSIONS_TAB) {
        SessionsFragment sessionsFragment = getSessionLayout();
        if (sessionsFragment != null) {
          sessionsFragment.updateSessionInfoList(text);
        }
      } else if (fragment == CALLS_TAB) {
        CallsFragment callsViewLayout = getCallsViewLayout();
        if (callsViewLayout != null) {
          callsViewLayout.setCallsItems(text);
        }
      }
    }
  }

}
