/*
 * The library's central object, made once by the Application (init) before any screen: it holds
 * the application context, the client connector (the server account, saved between runs), the
 * image cache and the current activity, and offers lookups of resources by name, of contacts and
 * sessions, and small helpers that the screens share. It is no Context itself: it hands on to the
 * application context.
 */
package smile.android.api.mainclasses;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.listeners.SessionInfoFileTransferListener;
import smile.android.api.listeners.SessionListener;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.MyAction;
import smile.android.api.util.SengLog;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

public class ClientSingleton {

    private static final String TAG = "ClientSingleton";
    /** The file that keeps the connector's account properties between runs. */
    static final String ACCOUNT_PREFERENCES = "ClientConnector";
    /** The properties of the account, the phone's SIP address and port and the settings that are saved; the password is kept as text. */
    private static final String[] SAVED_PROPERTIES = {"server", "proxy", "login", "password", "clientid", "country", "h323.address", "h323.port", "autoloadmedia"};
    /** The setting that the settings screen sets on the connector itself; it is saved as it changes. */
    private static final String CONNECTOR_SETTING = "autoloadmedia";

    public static boolean IS_DARK_THEME;
    public static String APPLICATION_NAME = "";
    public static boolean IS_VIDEO_CHANNEL_VIEW;
    public static boolean IS_VIDEO_CHANNEL_SHOW;
    public static boolean IS_PUSH_CALL;
    /** A location message is this prefix, then latitude and longitude joined by a comma. */
    public static final String LOCATION_PREFIX = "geo:";
    /** The settings key of the activation code of a sign-up. */
    public static final String ACTIVATION_CODE = "activationCode";
    /** Set when the account was signed out on exit, so that the next start asks for it again. */
    public static boolean registratioLostonExit;
    public static boolean isMainBroadcastRegistered;
    public static int echoRecordCancelation = 0;

    private static ClientSingleton classSingleton;

    private final Context context;
    private final ImageCache imageCache;
    private ClientConnector clientConnector;
    private final Connector connector = new Connector();
    private final ExecutorService signInExecutor = Executors.newSingleThreadExecutor();
    private final Scheduler myScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private final Map<IntentFilter, BroadcastReceiver> appReceivers = new ConcurrentHashMap<>();
    private Activity activity;
    private Object objectParsel;
    private List parsel;
    private boolean oldActivityStateInBackground;
    private volatile boolean signingIn;
    private boolean signedInBefore;
    private boolean haveFirstLineCall;
    private boolean conferenceOwner;
    private boolean shortDistance;
    private int audioRoute = 1;
    private PowerManager.WakeLock cpuWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    /** Telecom connections by line hash. */
    private final Map<Integer, smile.android.api.audio.call.connectionservice.MyConnection> connectionServices = new ConcurrentHashMap<>();
    private boolean headsetConnected;
    private smile.android.api.listeners.proximitysensor.ProximitySensorManager proximitySensorManager;
    private smile.android.api.push.firebase.PushLineInfo pushLineInfo;
    private smile.android.api.callmedia.ringtone.RingtoneService ringtoneService;
    private android.support.v4.media.session.MediaSessionCompat mediaSession;
    private final List<smile.android.api.audio.interfaces.AudioCallInterface> audioCallInterfaces = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The GIF animations running, one per file and view. */
    private final Map<String, smile.android.api.util.viewers.movie.MovieFileExecutor> movieFileExecutors = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The sign-in state of the account: getRegistered gives 0 with no account, 1 when the server
     * refused it, 2 signed in, 3 while signing in or when the connection was lost.
     */
    public class Connector {
        private volatile int registered;

        public int getRegistered() {
            return registered;
        }
    }

    private ClientSingleton(Context context) {
        this.context = context;
        imageCache = new ImageCache(context);
        try {
            clientConnector = new ClientConnector(new File(context.getFilesDir(), "client")) {
                @Override
                public void setProperty(String key, Object value) {
                    super.setProperty(key, value);
                    if (CONNECTOR_SETTING.equals(key)) {
                        saveProperty(key, value);
                    }
                }
            };
            SharedPreferences saved = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE);
            for (String key : SAVED_PROPERTIES) {
                String value = saved.getString(key, null);
                if (value != null) {
                    clientConnector.setProperty(key, key.equals("password") ? value.toCharArray() : value);
                }
            }
            clientConnector.setProperty("mobile", Boolean.TRUE);
            clientConnector.setProperty("lines", 2);
            clientConnector.addObserver(new ClientListener());
            clientConnector.addSessionEventListener(new MessageNotifier());
            clientConnector.addSessionEventListener(new SessionListener());
            clientConnector.addFileTransferListener(new SessionInfoFileTransferListener());
            clientConnector.addLineEventListener(deviceLine);
        } catch (Exception e) {
            errorToLog(e);
        }
    }

    /** Made by the Application's onCreate, with the account saved by the last run; an earlier one is signed out. */
    public static synchronized ClientSingleton init(Context context) {
        if (classSingleton != null) {
            classSingleton.disconnect();
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IS_DARK_THEME = ClientSettings.getLocalBoolean(Constants.IS_DARK_THEME, false);
        classSingleton = new ClientSingleton(app);
        APPLICATION_NAME = String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
        return classSingleton;
    }

    public static ClientSingleton getClassSingleton() {
        return classSingleton;
    }

    public static Context getApplicationContext() {
        return classSingleton == null ? null : classSingleton.context;
    }

    // Logging and alerts

    public static void toLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void errorToLog(Throwable e) {
        ClientApplication.errorToLog(e);
    }

    /** Sends a bug report (the device, the app and its log, with the user's note) to the server. */
    public static void sendLogFile(boolean silent, String description) {
        new SengLog().execute(silent, description);
    }

    public static void showAlert(Context context, String message, String title) {
        showAlert(context, message, title, true, false);
    }

    /** An alert with an OK button; with cancelable it also closes on back, with finish the activity closes with it. */
    public static void showAlert(Context context, String message, String title, boolean cancelable, boolean finish) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (finish && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    })
                    .show();
        });
    }

    /** A question with OK and Cancel; OK runs the action. An icon id of -1 shows no icon. */
    public void showDialog(Activity activity, String title, int iconId, String message, MyAction onOk) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.execute())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            if (iconId != -1) {
                builder.setIcon(iconId);
            }
            builder.show();
        });
    }

    public void showToast(int stringId) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, stringId, Toast.LENGTH_LONG).show());
    }

    // Resources by name

    private int getResourceId(String name, String type) {
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public int getStringResourceId(String name) {
        return getResourceId(name, "string");
    }

    public int getRawResourceId(String name) {
        return getResourceId(name, "raw");
    }

    public int getColorResourceId(String name) {
        return getResourceId(name, "color");
    }

    public int getDrawableResourceId(String name) {
        return getResourceId(name, "drawable");
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    // The application context and the current activity

    public Resources getResources() {
        return context.getResources();
    }

    public Object getSystemService(String name) {
        return context.getSystemService(name);
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public Looper getMainLooper() {
        return context.getMainLooper();
    }

    public Activity getActivity() {
        return activity;
    }

    public void setContext(Activity activity) {
        this.activity = activity;
    }

    /** Registers an app-wide receiver (not exported) under its filter. */
    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        unregisterMyReceiver(filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        appReceivers.put(filter, receiver);
    }

    public void unregisterMyReceiver(IntentFilter filter) {
        BroadcastReceiver receiver = appReceivers.remove(filter);
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    /** The content Uri of a file under the app's FileProvider. */
    public Uri getUriFromFile(File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    // The connector and the account

    public ClientConnector getClientConnector() {
        return clientConnector;
    }

    public Optional<ClientConnector> getOptionalClientConnector() {
        return Optional.ofNullable(clientConnector);
    }

    public Connector getConnector() {
        return connector;
    }

    public boolean isRegisterred() {
        return connector.registered == 2;
    }

    /** Signed in once, but the connection to the server is gone. */
    public boolean isNeedReconnect() {
        return connector.registered == 2 && clientConnector != null && clientConnector.getUserState() == 0;
    }

    /** An account is saved: a login and a server or proxy. */
    public boolean hasAccount() {
        return clientConnector != null && !getStringProperty("login", "").isEmpty()
                && !(getStringProperty("server", "") + getStringProperty("proxy", "")).isEmpty();
    }

    public String getStringProperty(String key, String defaultValue) {
        Object value = clientConnector == null ? null : clientConnector.getProperty(key);
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value == null ? defaultValue : String.valueOf(value);
    }

    /** A flag of the connector: a Boolean, or a text "true"; false when not set. */
    public Boolean getBooleanProperty(String key) {
        Object value = clientConnector == null ? null : clientConnector.getProperty(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /** Sets a property of the connector; the account's properties are also saved for the next run. */
    public void setProperty(String key, Object value) {
        if (clientConnector == null) {
            return;
        }
        if (key.equals("password") && value instanceof String) {
            value = ((String) value).toCharArray();
        }
        clientConnector.setProperty(key, value);
        saveProperty(key, value);
    }

    private void saveProperty(String key, Object value) {
        for (String saved : SAVED_PROPERTIES) {
            if (saved.equals(key)) {
                SharedPreferences.Editor editor = context.getSharedPreferences(ACCOUNT_PREFERENCES, Context.MODE_PRIVATE).edit();
                if (value == null) {
                    editor.remove(key);
                } else {
                    editor.putString(key, value instanceof char[] ? new String((char[]) value) : String.valueOf(value));
                }
                editor.apply();
            }
        }
    }

    /** Signs in with the saved account, on the sign-in thread; true when it was started. */
    public synchronized boolean signInSavedAccount() {
        if (!hasAccount() || signingIn) {
            return false;
        }
        signingIn = true;
        connector.registered = 3;
        signInExecutor.execute(this::signIn);
        return true;
    }

    /** Signs in now (not on the main thread); false when it failed. */
    public boolean signIn() {
        try {
            return signInOrThrow();
        } catch (Exception e) {
            toLog(TAG, "signIn " + e.getMessage());
            return false;
        }
    }

    /**
     * Signs in now, throwing what the connector throws. A refused password leaves the state at
     * 1, other failures (no server) at 3 with an account saved, so that a later resume tries again.
     */
    public boolean signInOrThrow() throws Exception {
        signingIn = true;
        try {
            connector.registered = 3;
            connector.registered = clientConnector.signIn() ? 2 : 1;
            return connector.registered == 2;
        } catch (Exception e) {
            connector.registered = String.valueOf(e.getMessage()).contains("Forbidden") ? 1 : (hasAccount() ? 3 : 0);
            throw e;
        } finally {
            signingIn = false;
            registrationChanged();
        }
    }

    /**
     * Tells the screens how a sign-in ended: INIT_OK after the first sign-in of this run,
     * REGISTERED_APP after a later one; NOT_REGISTERED_APP when the server refused the account,
     * INIT_ERROR when it could not be reached.
     */
    protected void registrationChanged() {
        ClientListener.isInitiatedOk = isRegisterred();
        String action;
        if (isRegisterred()) {
            action = signedInBefore ? IntentConstants.REGISTERED_APP : IntentConstants.INIT_OK;
            signedInBefore = true;
        } else {
            action = connector.registered == 1 ? IntentConstants.NOT_REGISTERED_APP : IntentConstants.INIT_ERROR;
        }
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    /** Set when the main screen listens; the state of a sign-in that ended before is told again. */
    public void setSendRegistrationBroadcast(boolean send) {
        if (send && !signingIn && (connector.registered == 1 || connector.registered == 2)) {
            registrationChanged();
        }
    }

    /** On resume without a sign-in: signs in again with the saved account. */
    public void doRegisterOnResume() {
        if (!isRegisterred()) {
            signInSavedAccount();
        }
    }

    /** Connects again when the app comes back and the connection is gone or was never made. */
    public void initPushMessageConnector() {
        if (!isRegisterred() || isNeedReconnect()) {
            connector.registered = 0;
            signInSavedAccount();
        }
    }

    public void disconnect() {
        if (clientConnector != null) {
            clientConnector.signOut();
        }
        connector.registered = hasAccount() ? 3 : 0;
    }

    /** Leaves the app: signs out, frees the locks and receivers; the account stays saved. */
    public void onExit() {
        registratioLostonExit = isRegisterred();
        disconnect();
        releaseWakelocks();
        for (IntentFilter filter : new ArrayList<>(appReceivers.keySet())) {
            unregisterMyReceiver(filter);
        }
        if (activity != null) {
            activity.finishAffinity();
            activity = null;
        }
    }

    /** Whether the user may use public channels (the permission "channels"). */
    public boolean isWithChannels() {
        ContactInfo user = clientConnector == null ? null : clientConnector.getUserInfo(false);
        Object permissions = user == null ? null : user.getProperty("permissions");
        return permissions instanceof List && ((List) permissions).contains("channels");
    }

    public boolean hasTrunksForCalls() {
        List trunks = clientConnector == null ? null : clientConnector.getTrunks();
        return trunks != null && !trunks.isEmpty();
    }

    /** More than one way out: the user chooses a trunk for a call. */
    public boolean isShowWithTrunks() {
        List trunks = clientConnector == null ? null : clientConnector.getTrunks();
        return trunks != null && trunks.size() > 1;
    }

    /** A trunk goes through the phone's own (GSM) line. */
    public boolean hasTrunkForGSM() {
        List trunks = clientConnector == null ? null : clientConnector.getTrunks();
        if (trunks != null) {
            for (Object trunk : trunks) {
                String text = String.valueOf(trunk instanceof Map ? ((Map) trunk).get("type") : trunk).toLowerCase(Locale.ROOT);
                if (text.contains("gsm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user's SIP accounts, empty when they cannot be read. */
    public List<Map> getItSipAccounts() {
        try {
            return clientConnector.getSIPAccounts();
        } catch (Exception e) {
            toLog(TAG, "getItSipAccounts " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /** The contact as a vCard 2.1 text, with the photo when one is given. */
    public String profileToVCard2_1(ContactInfo contactInfo, Bitmap photo) {
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        String name = contactInfo.toString();
        card.append("N:").append(name).append("\r\nFN:").append(name).append("\r\n");
        for (String number : contactInfo.getPhoneNumbers()) {
            card.append("TEL;VOICE:").append(number).append("\r\n");
        }
        if (contactInfo.getPrimaryEmail() != null) {
            card.append("EMAIL;INTERNET:").append(contactInfo.getPrimaryEmail()).append("\r\n");
        }
        if (photo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            card.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:").append(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).append("\r\n\r\n");
        }
        return card.append("END:VCARD\r\n").toString();
    }

    // Contacts and sessions

    /** The user's id; a personal contact, which has none, goes by its own id. */
    public String getUserID(ContactInfo contactInfo) {
        return contactInfo == null ? null : contactInfo.getUserID() != null ? contactInfo.getUserID() : contactInfo.getId();
    }

    public String getUserID(ContactInfoObject contactInfoObject) {
        return contactInfoObject == null ? null : contactInfoObject.getUserID();
    }

    /** The entries whose name starts with the prefix (any case) or one of whose numbers holds it; all for no prefix. */
    public List<ContactInfoObject> getContactInfoObjectList(List<ContactInfoObject> values, String prefix) {
        List<ContactInfoObject> found = new ArrayList<>();
        String lower = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (ContactInfoObject value : values) {
            ContactInfo contact = value.getContactInfo();
            boolean match = lower.isEmpty() || value.toString().toLowerCase(Locale.ROOT).startsWith(lower);
            if (!match && contact != null) {
                for (String number : contact.getPhoneNumbers()) {
                    match |= number.replaceAll("\\s+|\\(|\\)", "").contains(lower);
                }
            }
            if (match) {
                found.add(value);
            }
        }
        return found;
    }

    public ContactInfo getContactByUserId(String userId) {
        return clientConnector == null || userId == null ? null : clientConnector.getContact(userId);
    }

    /** The contact whose name is that text (any case), else null. */
    public ContactInfo getContactByName(String name) {
        return getContactInfosStream().filter(c -> name != null && name.equalsIgnoreCase(c.toString())).findFirst().orElse(null);
    }

    /** The contact with that user id or extension number. */
    public Optional<ContactInfo> getContactInfoByUserIdOrExt(String text) {
        if (text == null || text.isEmpty()) {
            return Optional.empty();
        }
        ContactInfo contact = getContactByUserId(text);
        if (contact != null) {
            return Optional.of(contact);
        }
        return getContactInfosStream().filter(c -> text.equals(c.getNumber()) || text.equals(c.getProperty("ext"))).findFirst();
    }

    /** The contact of a call line: its one party as the connector holds it, else by the party's number. */
    public ContactInfo getContactInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return null;
        }
        if (lineInfo.getContacts() != null && lineInfo.getContacts().size() == 1) {
            ContactInfo party = lineInfo.getContacts().iterator().next();
            ContactInfo held = getContactByUserId(party.getUserID());
            return held != null ? held : party;
        }
        String number = lineInfo.getPartyNumber();
        return number == null ? null : getContactInfoByUserIdOrExt(number).orElse(null);
    }

    public Stream<ContactInfo> getContactInfosStream() {
        try {
            return clientConnector == null ? Stream.empty() : clientConnector.findContacts("", 0, Integer.MAX_VALUE).stream();
        } catch (Exception e) {
            return Stream.empty();
        }
    }

    public Stream<SessionInfo> getSessiontInfosStream() {
        return clientConnector == null ? Stream.empty() : clientConnector.findInChats("", false).stream();
    }

    public SessionInfo getSessionInfo(String sessionId) {
        return clientConnector == null || sessionId == null ? null : clientConnector.getSessionInfo(sessionId);
    }

    /** A session the connector holds already (none is made). */
    public SessionInfo getExistSession(String sessionId) {
        return getSessionInfo(sessionId);
    }

    /** The one-to-one session held with that user, without making one. */
    public SessionInfo getExistSessionInfoByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        return getSessiontInfosStream().filter(s -> !s.isGroup() && s.getParties().size() == 1
                && userId.equals(s.getParties().get(0).getUserID())).findFirst().orElse(null);
    }

    public SessionInfo getExistSessionInfoByUserId(ContactInfo contactInfo) {
        return getExistSessionInfoByUserId(getUserID(contactInfo));
    }

    /** The session that holds the message with that id. */
    public SessionInfo getSessionInfoByMessageId(String messageId) {
        return getSessiontInfosStream().filter(s -> {
            synchronized (s.getMessages()) {
                for (MessageInfo message : s.getMessages()) {
                    if (message.getId() != null && message.getId().equals(messageId)) {
                        return true;
                    }
                }
            }
            return false;
        }).findFirst().orElse(null);
    }

    /** The sessions with calls. */
    public List<SessionInfo> getCalls() {
        return clientConnector == null ? Collections.emptyList() : clientConnector.findInCalls("", false);
    }

    /** The sessions with calls whose name holds the text. */
    public List<SessionInfo> getCalls(String text) {
        return clientConnector == null ? Collections.emptyList() : clientConnector.findInCalls(text, false);
    }

    public long getNewMessagesCount(SessionInfo sessionInfo) {
        return sessionInfo.getNewMessagesCount();
    }

    public long getMissedCallsCount(SessionInfo sessionInfo) {
        return sessionInfo.getMissedCallsCount();
    }

    /** The contact list status, as the connector's copy of the contact has it. */
    public int getContactStatus(ContactInfo contactInfo) {
        ContactInfo held = getContactByUserId(getUserID(contactInfo));
        return held != null ? held.getStatus() : contactInfo.getStatus();
    }

    /** A server's contact (no personal one) in the user's contact list (status 4). */
    public boolean isMemberOfList(ContactInfo contactInfo) {
        return contactInfo != null && !contactInfo.isCustom() && getContactStatus(contactInfo) == 4;
    }

    private int partyStatus(SessionInfo sessionInfo) {
        if (sessionInfo == null || sessionInfo.isGroup() || sessionInfo.getParties().size() != 1) {
            return -1;
        }
        return getContactStatus(sessionInfo.getParties().get(0));
    }

    /** We asked the contact and wait for an answer (status 2). */
    public boolean ifContactWaitAuth(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == 2;
    }

    /** The contact asks us (status 1). */
    public boolean ifContactRequested(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == 1;
    }

    public boolean ifContactBlocked(SessionInfo sessionInfo) {
        return partyStatus(sessionInfo) == 3;
    }

    /** A group the user was removed from. */
    public boolean ifGroupSessionRemoved(SessionInfo sessionInfo) {
        return sessionInfo.isGroup() && sessionInfo.getStatus() == 4;
    }

    /** A session with someone outside the server: an SMS chat, or one party that is no user. */
    public boolean ifExternalSession(SessionInfo sessionInfo) {
        return sessionInfo.getStatus() == -5 || (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1
                && !sessionInfo.getParties().get(0).isUser());
    }

    /** The contact's numbers as menu items, each titled with its label. */
    public List<MenuItemValue> getPhonesListForMenu(ContactInfo contactInfo) {
        List<MenuItemValue> items = new ArrayList<>();
        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            String number = String.valueOf(detail.getValue());
            items.add(new MenuItemValue(detail.getLabel() + ": " + number, number));
        }
        return items;
    }

    public boolean isEmergencyNumber(String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        try {
            return PhoneNumberUtils.isEmergencyNumber(number);
        } catch (Exception e) {
            return false;
        }
    }

    // Objects handed from one screen to the next

    public void setObjectParsel(Object object) {
        objectParsel = object;
    }

    public Object getObjectParsel() {
        return objectParsel;
    }

    public void setParsel(List list) {
        parsel = list;
    }

    public <T> List<T> getParsel() {
        return parsel;
    }

    // Screens

    /** Colours the status bar with that colour resource; dark selects light icons. */
    public void setStatusBarColor(Activity activity, int colorId, boolean dark) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = dark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        });
    }

    /** Tints the text cursor of the field with that colour. */
    public void setCursorColor(EditText editText, int color) {
        if (editText == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && editText.getTextCursorDrawable() != null) {
            editText.getTextCursorDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        editText.setHighlightColor(color);
    }

    /** Hides the soft keyboard shown for that view's window. */
    public void moveKeyPadDown(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Today's times as a time only, older ones as a date and time. */
    public String getDateTimeString(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        if (DateUtils.isToday(time)) {
            return timeFormat.format(then.getTime());
        }
        return android.text.format.DateFormat.getDateFormat(context).format(then.getTime()) + " " + timeFormat.format(then.getTime());
    }

    /** A duration in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public String getDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    public int getDisplayOrientation() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isChromeOS() {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    // Threads

    /** The single thread on which notifications and other ordered work run. */
    public Scheduler getMyScheduler() {
        return myScheduler;
    }

    /**
     * Passes on the last item of each burst once no item came for that time. The first item
     * after a quiet time goes to first at once; it is not passed on again unless others follow.
     */
    public <T> ObservableTransformer<T, T> debounceTime(long time, TimeUnit unit, Scheduler scheduler, Consumer<T> first) {
        return upstream -> Observable.defer(() -> {
            final long[] last = {Long.MIN_VALUE / 2};
            final Object[] leading = {null};
            return upstream.doOnNext(item -> {
                long now = scheduler.now(unit);
                if (now - last[0] >= time) {
                    leading[0] = item;
                    first.accept(item);
                } else {
                    leading[0] = null;
                }
                last[0] = now;
            }).debounce(time, unit, scheduler).filter(item -> item != leading[0]);
        });
    }

    // The app and the device

    /** No activity of the app is in front. */
    public boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public boolean isDeviceLockedOrSecureOrInBackground() {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return isAppInBackground() || (keyguard != null && (keyguard.isKeyguardLocked() || keyguard.isDeviceLocked()));
    }

    public boolean isOldActivityStateInBackground() {
        return oldActivityStateInBackground;
    }

    public void setOldActivityStateInBackground(boolean inBackground) {
        oldActivityStateInBackground = inBackground;
    }

    /** Turns the screen on for a while when the app is behind the lock screen or in the background. */
    @SuppressWarnings("deprecation")
    public void wakeupDeviceIfBackground() {
        if (!isDeviceLockedOrSecureOrInBackground()) {
            return;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (screenWakeLock == null) {
            screenWakeLock = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":screen");
        }
        screenWakeLock.acquire(10000);
    }

    /** Keeps the CPU running during a call; with connected the lock is held until unlockCPU. */
    public void lockCPUAwake(boolean connected) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (cpuWakeLock == null) {
            cpuWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":cpu");
            cpuWakeLock.setReferenceCounted(false);
        }
        if (connected) {
            cpuWakeLock.acquire();
        } else {
            cpuWakeLock.acquire(60000);
        }
    }

    public void unlockCPU() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }

    public void releaseWakelocks() {
        unlockCPU();
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    /** Lets the Wi-Fi go to sleep again after a call (drops the call's Wi-Fi lock if any). */
    public void makeWifiOff() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        toLog(TAG, "makeWifiOff wifi enabled=" + (wifi != null && wifi.isWifiEnabled()));
    }

    // Call state held for the call screens

    public boolean isHaveFirstLineCall() {
        return haveFirstLineCall;
    }

    public void setHaveFirstLineCall(boolean haveFirstLineCall) {
        this.haveFirstLineCall = haveFirstLineCall;
    }

    /** The user started the conference on the active line. */
    public boolean isConferenceOwner() {
        return conferenceOwner;
    }

    public void setConferenceOwner(boolean conferenceOwner) {
        this.conferenceOwner = conferenceOwner;
    }

    /** The proximity sensor reports the phone at the ear. */
    public boolean isShortDistance() {
        return shortDistance;
    }

    public void setShortDistance(boolean shortDistance) {
        this.shortDistance = shortDistance;
    }

    // Sounds

    /** The call audio route, as CallAudioState numbers it: 1 earpiece, 2 Bluetooth, 4 wired headset, 8 speaker. */
    public int getAudioRoute() {
        return audioRoute;
    }

    @SuppressWarnings("deprecation")
    public void setAudioRoute(int route) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(route == 8);
        if (route == 2) {
            audio.startBluetoothSco();
            audio.setBluetoothScoOn(true);
        } else if (audioRoute == 2) {
            audio.setBluetoothScoOn(false);
            audio.stopBluetoothSco();
        }
        audioRoute = route;
        smile.android.api.util.threadpool.TimerExecutor.getInstance().runOnUiThread(() -> {
            for (smile.android.api.audio.interfaces.AudioLineListener listener : audioListeners) {
                listener.setSpeakerphoneOn(route == 8);
            }
        });
    }

    public boolean isSpeakerphoneOn() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    public boolean isMicrophoneMute() {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute();
    }

    public void setMicrophoneMute(boolean mute) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
        smile.android.api.util.threadpool.TimerExecutor.getInstance().runOnUiThread(() -> {
            for (smile.android.api.audio.interfaces.AudioLineListener listener : audioListeners) {
                listener.setMicrophoneMute(mute);
            }
        });
    }

    /** Plays the notification sound once through a media player (where the channel sound is not heard). */
    public void playNotificationWithMediaPlayer() {
        try {
            MediaPlayer player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (Exception e) {
            toLog(TAG, "playNotificationWithMediaPlayer " + e);
        }
    }

    /** One short vibration, unless the ringer is silent. */
    public void singleVibro() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }

    /** One short beep on the notification stream, in normal ringer mode. */
    public void singleTone() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, 300);
    }

    /**
     * Hears new messages of other users (status 1) and missed calls (status 12): the unread
     * counts are counted again, the screens are told, and the chat's notification is raised.
     */
    private class MessageNotifier implements SessionEventListener {

        @Override
        public void sessionEvent(int event, SessionInfo session) {
        }

        @Override
        public void messagesLoaded(List<MessageInfo> messages, SessionInfo session) {
        }

        @Override
        public void messageReceived(MessageInfo message, SessionInfo session) {
            if (message.getStatus() != 1 && message.getStatus() != 12) {
                return;
            }
            NewMessagesControl.getInstance().checkNewMessages();
            context.sendBroadcast(new Intent(message.getType() == 8 ? IntentConstants.CALL_MESSAGE_RECEIVED : IntentConstants.MESSAGE_RECEIVED)
                    .setPackage(context.getPackageName())
                    .putExtra("messageId", message.getId())
                    .putExtra("sessionId", session.getSessionId()));
            NotificationsUtils.getInstance().notifyMessage(session);
        }

        @Override
        public void messageUpdated(MessageInfo message, SessionInfo session) {
        }

        @Override
        public void messageRemoved(MessageInfo message, SessionInfo session) {
        }
    }

    /** A connected line first (states 9, 3, 5), else the first line not idle (0, 8, 18). */
    public LineInfo getActiveLine() {
        return deviceLine.getActiveLine();
    }

    /** Lines not idle (states 0, 8 and 18 are idle). */
    public int getWorkingLines() {
        return deviceLine.getWorkingLines();
    }

    /** The microphone is free: no Telecom connection holds a line. */
    public boolean canCreateCapture() {
        return connectionServices.isEmpty();
    }

    public void closeAudioRecorder() {
        smile.android.api.callmedia.mediasession.MediaSessionBaseHelper.getAudioDevice().closeAudioRecorder();
    }

    /** A Bluetooth headset can take the call audio. */
    public boolean isBluetoothDeviceConnected() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (android.media.AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public void setHeadsetConnected(smile.android.api.callmedia.mediasession.MediaSessionHelper.HAND_SET_STATES state) {
        headsetConnected = state == smile.android.api.callmedia.mediasession.MediaSessionHelper.HAND_SET_STATES.HAND_SET_CONNECTED;
    }

    /** Decided by the line's own video flag. */
    public boolean isVideoCall(LineInfo lineInfo) {
        return lineInfo != null && lineInfo.isMyVideoEnabledFlag();
    }

    public boolean hasConnectionServices() {
        return !connectionServices.isEmpty();
    }

    /** Proximity and position sensors turn the screen off at the ear during a call. */
    public void registerSensorsListeners(boolean mode) {
        if (proximitySensorManager == null) {
            proximitySensorManager = new smile.android.api.listeners.proximitysensor.ProximitySensorManager();
        }
        proximitySensorManager.sensorsListenerRegistration(mode);
    }

    /** The line with that hash (LineInfo.hashCode), or null. */
    public LineInfo getLineInfo(int lineHash) {
        if (clientConnector != null) {
            for (LineInfo line : clientConnector.getLines()) {
                if (line.hashCode() == lineHash) {
                    return line;
                }
            }
        }
        return null;
    }

    public boolean isActiveLine(LineInfo lineInfo) {
        return deviceLine.isActiveLine(lineInfo);
    }

    /** The first working line other than that one, or null. */
    public LineInfo getAnotherLine(LineInfo active) {
        return deviceLine.getAnotherLine(active);
    }

    public void setOnAnswer(LineInfo lineInfo, boolean video) {
        clientConnector.answerCall(lineInfo, video);
    }

    public void dropCall(LineInfo lineInfo) {
        clientConnector.dropCall(lineInfo);
    }

    /** Hangs up or declines the line; a ringing line stops ringing. */
    public void dropLine(LineInfo lineInfo) {
        if (lineInfo.getState() == 2) {
            stopRingtone();
        }
        clientConnector.dropCall(lineInfo);
    }

    public void disconnectCall(LineInfo lineInfo) {
        clientConnector.dropCall(lineInfo);
    }

    public void setHoldCall(LineInfo lineInfo) {
        clientConnector.holdCall(lineInfo);
    }

    public void setActiveLine(LineInfo lineInfo) {
        clientConnector.setActiveLine(lineInfo);
    }

    public smile.android.api.push.firebase.PushLineInfo getPushLineInfo() {
        return pushLineInfo;
    }

    public void setPushLineInfo(smile.android.api.push.firebase.PushLineInfo pushLineInfo) {
        this.pushLineInfo = pushLineInfo;
    }

    public boolean hasPushLineInfo() {
        return pushLineInfo != null;
    }

    public void addConnectionService(int lineHash, smile.android.api.audio.call.connectionservice.MyConnection connection) {
        connectionServices.put(lineHash, connection);
    }

    public void removeConnectionService(int lineHash) {
        connectionServices.remove(lineHash);
    }

    public smile.android.api.audio.call.connectionservice.MyConnection getConnectionServiceById(int lineHash) {
        return connectionServices.get(lineHash);
    }

    /** Ends every Telecom connection left. */
    public void releaseConnectorService() {
        for (smile.android.api.audio.call.connectionservice.MyConnection connection : connectionServices.values()) {
            connection.onDisconnectCall(android.telecom.DisconnectCause.LOCAL);
        }
        connectionServices.clear();
    }

    public android.telecom.PhoneAccount getDefaultPhoneAccount() throws Exception {
        return smile.android.api.audio.call.connectionservice.ConnectionServiceController.getInstance().getDefaultPhoneAccount();
    }

    public void setPhoneAccountEnabled(Context context, boolean enable) {
        try {
            smile.android.api.audio.call.connectionservice.ConnectionServiceController.getInstance().setPhoneAccountEnabled(context, enable);
        } catch (Exception e) {
            errorToLog(e);
        }
    }

    /** The app's call-provider account is registered and the user enabled it. */
    public boolean checkDefaultCallAccountConnection() {
        try {
            android.telecom.PhoneAccount account = getDefaultPhoneAccount();
            return account != null && account.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the line to Android Telecom from Android 8 (incoming or outgoing connection), below
     * it to a media session for the headset buttons; then shows it.
     */
    public void initMediaConnect(LineInfo lineInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (lineInfo.getState() == 2) {
                smile.android.api.audio.call.connectionservice.ConnectionServiceController.getInstance().gotIncomingCallWithConnection(lineInfo);
            } else {
                try {
                    smile.android.api.audio.call.connectionservice.ConnectionServiceController.getInstance().makeOutgoingCallWithConnection(lineInfo);
                } catch (Exception e) {
                    errorToLog(e);
                    createMediaSession();
                }
            }
        } else {
            createMediaSession();
        }
        initMediaContentOnPutLine(lineInfo);
    }

    /** Shows a new line: the screens hear of it, a ringing line rings, the notification shows it. */
    public void initMediaContentOnPutLine(LineInfo lineInfo) {
        notifyAudioCallInterface("hasCall", lineInfo);
        if (lineInfo.getState() == 2) {
            startRingtone();
        }
        repaintNotification();
    }

    private smile.android.api.callmedia.ringtone.RingtoneService getRingtoneService() {
        if (ringtoneService == null) {
            ringtoneService = new smile.android.api.callmedia.ringtone.RingtoneService();
        }
        return ringtoneService;
    }

    public void startRingtone() {
        getRingtoneService().start();
    }

    public void stopRingtone() {
        getRingtoneService().stop();
    }

    /** A media session takes the headset's buttons during a call that Telecom does not hold. */
    public void createMediaSession() {
        if (mediaSession != null) {
            return;
        }
        mediaSession = new android.support.v4.media.session.MediaSessionCompat(context, "CallMediaSession");
        mediaSession.setCallback(new android.support.v4.media.session.MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                android.view.KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    mediaButtonEventAction(event);
                }
                return event != null;
            }
        }, new Handler(Looper.getMainLooper()));
        mediaSession.setActive(true);
    }

    public void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /** The headset button answers a ringing line, else hangs up the active one. */
    public void mediaButtonEventAction(android.view.KeyEvent event) {
        if (event.getAction() != android.view.KeyEvent.ACTION_UP || clientConnector == null) {
            return;
        }
        int code = event.getKeyCode();
        if (code != android.view.KeyEvent.KEYCODE_HEADSETHOOK && code != android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && code != android.view.KeyEvent.KEYCODE_MEDIA_PLAY && code != android.view.KeyEvent.KEYCODE_MEDIA_PAUSE) {
            return;
        }
        for (LineInfo line : clientConnector.getLines()) {
            if (line.getState() == 2) {
                stopRingtone();
                setOnAnswer(line, false);
                return;
            }
        }
        LineInfo active = getActiveLine();
        if (active != null) {
            dropLine(active);
        }
    }

    public void addAudioCallInterface(smile.android.api.audio.interfaces.AudioCallInterface callInterface) {
        if (!audioCallInterfaces.contains(callInterface)) {
            audioCallInterfaces.add(callInterface);
        }
    }

    public void removeAudioCallInterface(smile.android.api.audio.interfaces.AudioCallInterface callInterface) {
        audioCallInterfaces.remove(callInterface);
    }

    /** Hands a call event (CallConstants, or the name of the AudioCallInterface member) to the screens that follow the calls, on the main thread. */
    public void notifyAudioCallInterface(String action, LineInfo lineInfo) {
        smile.android.api.util.threadpool.TimerExecutor.getInstance().runOnUiThread(() -> {
            for (smile.android.api.audio.interfaces.AudioCallInterface callInterface : audioCallInterfaces) {
                if (action.equals(smile.android.api.client.CallConstants.GOT_DISCONNECT_CALL)) {
                    callInterface.disconnectCall(lineInfo);
                } else if (action.equals(smile.android.api.client.CallConstants.GOT_HIDE_SCREEN)) {
                    callInterface.hideCallWindow();
                } else if (action.equals(smile.android.api.client.CallConstants.GOT_OPEN_PROFILE)) {
                    callInterface.openProfile(lineInfo);
                } else if (action.equals(smile.android.api.client.CallConstants.GOT_VIDEO_CALL)) {
                    callInterface.showVideoCallWindow(lineInfo);
                } else if (action.equals("hasCall") || action.equals(smile.android.api.client.CallConstants.GOT_ON_CONFERENCE)) {
                    callInterface.hasCall(lineInfo);
                } else if (action.equals("callOnHold")) {
                    callInterface.callOnHold(lineInfo);
                } else if (action.equals("connectCall")) {
                    callInterface.connectCall(lineInfo);
                }
            }
        });
    }

    /**
     * A call event of a line: broadcast (with the line's hash as "lineName") to the call screens,
     * handed to the screens that follow the calls, and shown in the call notification. A line that
     * ended while another works leaves the screens to show that one.
     */
    public void sendCallNotificationAction(String action, int lineHash) {
        LineInfo lineInfo = getLineInfo(lineHash);
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("lineName", lineHash));
        if (lineInfo != null && !action.equals(smile.android.api.client.CallConstants.GOT_DISCONNECT_CALL)) {
            notifyAudioCallInterface(action, lineInfo);
        } else if (action.equals(smile.android.api.client.CallConstants.GOT_DISCONNECT_CALL) && getActiveLine() != null) {
            notifyAudioCallInterface("hasCall", getActiveLine());
        }
        repaintNotification();
    }

    /** A line went on hold: the screens and the notification show it. */
    public void notificationOnHold(int lineHash) {
        LineInfo lineInfo = getLineInfo(lineHash);
        if (lineInfo != null) {
            notifyAudioCallInterface("callOnHold", lineInfo);
        }
        repaintNotification();
    }

    /** A line connected: it stops ringing, its Telecom connection is active, the screens and the notification show it. */
    public void notificationOnConnectLine(int lineHash) {
        stopRingtone();
        smile.android.api.audio.call.connectionservice.MyConnection connection = getConnectionServiceById(lineHash);
        if (connection != null) {
            connection.setActive();
        }
        LineInfo lineInfo = getLineInfo(lineHash);
        if (lineInfo != null) {
            notifyAudioCallInterface("connectCall", lineInfo);
        }
        repaintNotification();
    }

    /** The call notification shows the ringing line first, else the active one; none removes it. */
    public void repaintNotification() {
        LineInfo line = null;
        if (clientConnector != null) {
            for (LineInfo l : clientConnector.getLines()) {
                if (l.getState() == 2) {
                    line = l;
                    break;
                }
            }
        }
        smile.android.api.audio.call.notification.CallNotification.show(line != null ? line : getActiveLine());
    }

    public void repaintInCallNotification() {
        repaintNotification();
    }

    /** The first picture of a video call arrived: the screens are told by a local broadcast. */
    public void firstFrameReceived() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(smile.android.api.video.VideoPlayer.VIDEOCALL_FIRST_FRAME_RECIEVED));
    }

    private static String movieKey(File file, smile.android.api.util.viewers.movie.FrameListener listener) {
        return file.getPath() + "@" + System.identityHashCode(listener);
    }

    /** Plays the GIF file to the view, frame by frame. */
    public void startMovieFileExecutor(File file, smile.android.api.util.viewers.movie.FrameListener listener) {
        smile.android.api.util.viewers.movie.MovieFileExecutor executor = new smile.android.api.util.viewers.movie.MovieFileExecutor(file, listener);
        smile.android.api.util.viewers.movie.MovieFileExecutor old = movieFileExecutors.put(movieKey(file, listener), executor);
        if (old != null) {
            old.stop();
        }
        executor.start();
    }

    public void stopMovieFileExecutor(File file, smile.android.api.util.viewers.movie.FrameListener listener) {
        smile.android.api.util.viewers.movie.MovieFileExecutor executor = movieFileExecutors.remove(movieKey(file, listener));
        if (executor != null) {
            executor.stop();
        }
    }

    public boolean isMovieFileExecutorStarted(File file, smile.android.api.util.viewers.movie.FrameListener listener) {
        smile.android.api.util.viewers.movie.MovieFileExecutor executor = movieFileExecutors.get(movieKey(file, listener));
        return executor != null && executor.isStarted();
    }

    // call screens

    private final List<smile.android.api.audio.interfaces.AudioLineListener> audioListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A call screen that shows the speaker, the microphone and the recording of the call. */
    public void addAudioListener(smile.android.api.audio.interfaces.AudioLineListener listener) {
        if (!audioListeners.contains(listener)) {
            audioListeners.add(listener);
        }
    }

    public void removeAudioListener(smile.android.api.audio.interfaces.AudioLineListener listener) {
        audioListeners.remove(listener);
    }

    /** A line's recording started or stopped. */
    public void setLineRecordingMode() {
        smile.android.api.util.threadpool.TimerExecutor.getInstance().runOnUiThread(() -> {
            for (smile.android.api.audio.interfaces.AudioLineListener listener : audioListeners) {
                listener.setLineRecordingMode();
            }
        });
    }

    /** The volume keys turn the call's playback stream. */
    public void setStreamVolumeControl() {
        smile.android.api.callmedia.mediasession.MediaSessionBaseHelper.getAudioDevice().setStreamVolumeControl();
    }

    /** A call that rings while the app is in the background is shown by its notification (no activity may start then, from Android 10). */
    public boolean isNewCallNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Before another line takes the call screen, the active line's camera stops sending. */
    public void switchVideoCall() {
        switchVideoCall(getActiveLine());
    }

    public void switchVideoCall(LineInfo lineInfo) {
        if (lineInfo != null && isVideoCall(lineInfo) && clientConnector.isCapturing()) {
            clientConnector.setCapturing(false);
        }
    }

    /**
     * The line becomes the active one (a held line is taken back); while the device has its own
     * (GSM) call, the line's Telecom connection is made active again too.
     */
    public void setActiveLineAndResetIncomingConnectionWhenHasGSMCall(LineInfo lineInfo) {
        setActiveLine(lineInfo);
        smile.android.api.audio.call.connectionservice.MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        if (connection != null && smile.android.api.audio.call.phonecallnative.PhoneCallManager.getInstance().hasGSMCall()) {
            connection.setActive();
        }
    }

    /** Holds the line; without video its camera stops first. */
    public void setOnHold(LineInfo lineInfo, boolean video) {
        if (!video) {
            switchVideoCall(lineInfo);
        }
        setHoldCall(lineInfo);
    }

    public void setOnHold(LineInfo lineInfo) {
        setOnHold(lineInfo, false);
    }

    public LineInfo getRingingLine() {
        return deviceLine.getRingingLine();
    }

    public LineInfo getOnHoldLine() {
        return deviceLine.getOnHoldLine();
    }

    /** A dialing line first (state 1), else a connected one (9, 3, 5). */
    public LineInfo getDialingOrConnectedLine() {
        return deviceLine.getDialingOrConnectedLine();
    }

    /** The name to show for the line's party: its contact, else the party's name, else its number. */
    public String getPartyNameFromConnectingLine(LineInfo lineInfo) {
        ContactInfo contact = getContactInfo(lineInfo);
        if (contact != null) {
            return contact.toString();
        }
        String name = lineInfo.getPartyName();
        return name != null && !name.isEmpty() ? name : lineInfo.getPartyNumber();
    }

    /** The connected line's party is what the headset and car displays show (the media session's title). */
    public void setCurrentDisplayName(LineInfo lineInfo) {
        if (mediaSession != null) {
            mediaSession.setMetadata(new android.support.v4.media.MediaMetadataCompat.Builder()
                    .putString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getPartyNameFromConnectingLine(lineInfo))
                    .build());
        }
    }

    /** A call that connected without ringing or dialing here shows this device's camera (the video channel). */
    public void startVideoChannelTransmit() {
        clientConnector.startVideo();
    }

    public void stopVideoChannelTransmit() {
        clientConnector.stopVideo();
    }

    // location (map screen)
    private smile.android.api.location.ContactLocation contactLocation;

    /** A new location service for the screen; an earlier one is stopped first. */
    public void createLocationService(Activity activity) {
        if (contactLocation != null) {
            contactLocation.stopLocationService();
        }
        contactLocation = new smile.android.api.location.ContactLocation(activity);
    }

    public void startLocationService() {
        if (contactLocation != null) {
            contactLocation.startLocationService();
        }
    }

    public void stopLocationService() {
        if (contactLocation != null) {
            contactLocation.stopLocationService();
        }
    }

    private final smile.android.api.audio.DeviceLine deviceLine = new smile.android.api.audio.DeviceLine();
    private smile.android.api.audio.call.layouts.CallLayoutNew callLayout;

    /**
     * The call screen, made on first use (while a PermissionRequestActivity is the current screen);
     * its views are made on the main thread, which a line event's thread waits for.
     */
    public smile.android.api.audio.call.layouts.CallLayoutNew getCallLayout() {
        if (callLayout == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                java.util.concurrent.FutureTask<smile.android.api.audio.call.layouts.CallLayoutNew> made = new java.util.concurrent.FutureTask<>(this::getCallLayout);
                new Handler(Looper.getMainLooper()).post(made);
                try {
                    return made.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            callLayout = new smile.android.api.audio.call.layouts.CallLayoutNew();
        }
        return callLayout;
    }

    public boolean isCallLayoutInitiated() {
        return callLayout != null;
    }

    /** The call screen is in front: it shows over the lock screen and turns the screen on. */
    public void showCallView() {
        setShowWhenLocked(true);
    }

    public void hideCallView() {
        setShowWhenLocked(false);
    }

    private void setShowWhenLocked(boolean show) {
        Activity current = activity;
        if (current != null) {
            current.runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    current.setShowWhenLocked(show);
                    current.setTurnScreenOn(show);
                } else if (show) {
                    current.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    current.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            });
        }
    }

    /** A video pane shows: the proximity sensor no longer turns the screen off. */
    public void addVideoCallLayout(boolean videoChannel) {
        registerSensorsListeners(false);
    }

    public void removeVideoCallLayout(int lineHash) {
        registerSensorsListeners(getActiveLine() != null);
    }

    /** After a call the Bluetooth watches may take calls again. */
    public void setEnableWearableWatch() {
        getBluetoothConnection().setEnableWearableWatch();
    }

    // calls B: Bluetooth

    private smile.android.api.callmedia.bluetooth.BluetoothConnection bluetoothConnection;

    /** The paired Bluetooth devices and the SCO route; made with the bonded devices on first use. */
    public synchronized smile.android.api.callmedia.bluetooth.BluetoothConnection getBluetoothConnection() {
        if (bluetoothConnection == null) {
            bluetoothConnection = new smile.android.api.callmedia.bluetooth.BluetoothConnection();
            bluetoothConnection.collectBoundedDevices();
            bluetoothConnection.initBluetoothProfiles();
            bluetoothConnection.connectBluetoothListeners();
        }
        return bluetoothConnection;
    }

    public boolean setBluetoothDeviceState(android.bluetooth.BluetoothDevice device, int state) {
        return getBluetoothConnection().setBluetoothDeviceState(device, state);
    }

    public android.bluetooth.BluetoothDevice getConnectedBluetoothDevice() {
        return getBluetoothConnection().getConnectedBluetoothDevice();
    }

    public void setCurBluetoothButtonState(smile.android.api.callmedia.bluetooth.BluetoothConnection.BLUETOOTH_BUTTON_STATE state) {
        getBluetoothConnection().setCurBluetoothButtonState(state);
    }

    public void setBluetoothSco() {
        getBluetoothConnection().setBluetoothSco();
    }

    /** Takes the call audio back to the headset: the SCO link is asked for again. */
    public void reconnectSCO() {
        getBluetoothConnection().setIsSendRequestSCO();
        getBluetoothConnection().setBluetoothSco();
    }

    // main screen
    /** A line dropped from the call notification (MainActivity has already closed its screen). */
    public void disconnectLine(LineInfo lineInfo) {
        dropLine(lineInfo);
    }
}
