/*
 * The app's Application class (the manifest names it). On start it makes the library's singleton
 * (through ClientApplication), and signs in with the saved account. The static helpers are the
 * app side's short ways to the singleton, the connector and the image cache, plus the screens'
 * shared small jobs: presence texts, search highlighting, sharing and links.
 */
package smile.ringotel.it;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import smile.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.loaders.AvatarsLoaderQueue;
import smile.android.api.util.loaders.ContentLoaderQueue;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

public class MobileApplication extends ClientApplication {

    private static MobileApplication instance;
    /** The visibility of the call bar when the main screen was last left. */
    public static int lastCallViewVisibility = View.GONE;
    private static Activity mainActivity;
    private static Activity childActivity;
    private AvatarsLoaderQueue avatarsLoaderQueue;
    private ContentLoaderQueue contentLoaderQueue;
    private android.content.BroadcastReceiver phoneCallReceiver;
    /** The contacts by their e-mail address (lower case), made again when the e-mail chats are shown. */
    static final Map<String, ContactInfo> emailAddresses = new java.util.concurrent.ConcurrentHashMap<>();

    public static MobileApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        ClientSingleton.getClassSingleton().signInSavedAccount();
    }

    // Logging

    public static void toLog(String tag, String message) {
        ClientSingleton.toLog(tag, message);
    }

    // The singleton, the connector and the images

    public static ImageCache getImageCache() {
        return ClientSingleton.getClassSingleton().getImageCache();
    }

    public static Resources getApplicationResources() {
        return instance.getResources();
    }

    public ClientConnector getClientConnector() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    public void setCursorColor(EditText editText, int color) {
        ClientSingleton.getClassSingleton().setCursorColor(editText, color);
    }

    public void setObjectParsel(Object object) {
        ClientSingleton.getClassSingleton().setObjectParsel(object);
    }

    public Object getObjectParsel() {
        return ClientSingleton.getClassSingleton().getObjectParsel();
    }

    public boolean ifContactWaitAuth(SessionInfo sessionInfo) {
        return ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo);
    }

    public static void setSvgToView(ImageView view, int rawId) {
        getImageCache().setSvgToMyView(view, rawId);
    }

    // Activities

    public static void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    /** The screen opened over the main one, or null. */
    public static void setChildActivity(Activity activity) {
        childActivity = activity;
    }

    /** The view and every view under it, depth first. */
    public ArrayList<View> getAllChildren(View view) {
        ArrayList<View> children = new ArrayList<>();
        children.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.addAll(getAllChildren(group.getChildAt(i)));
            }
        }
        return children;
    }

    // The account

    /**
     * Signs in with the login form's values. With save they are kept for the next start;
     * otherwise only this run uses them. A refused password throws (the message holds "Forbidden").
     */
    public boolean signInOnLogin(String domain, String userName, String password, String proxy, boolean save) throws Exception {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        ClientConnector connector = singleton.getClientConnector();
        if (save) {
            singleton.setProperty("server", domain);
            singleton.setProperty("login", userName);
            singleton.setProperty("password", password);
            singleton.setProperty("proxy", proxy == null || proxy.isEmpty() ? null : proxy);
        } else {
            connector.setProperty("server", domain);
            connector.setProperty("login", userName);
            connector.setProperty("password", password.toCharArray());
            connector.setProperty("proxy", proxy == null || proxy.isEmpty() ? null : proxy);
        }
        if (singleton.isRegisterred()) {
            singleton.disconnect();
        }
        return singleton.signInOrThrow();
    }

    public void onExit() {
        ClientSingleton.getClassSingleton().onExit();
        avatarsLoaderQueue = null;
        contentLoaderQueue = null;
    }

    /**
     * Starts the queues that load avatars and files one at a time; they keep their queue, so
     * they live as long as the app instead of being declared in the manifest.
     */
    public void initReceiversComponents() {
        if (avatarsLoaderQueue == null) {
            avatarsLoaderQueue = new AvatarsLoaderQueue();
            IntentFilter filter = new IntentFilter(Constants.ADD_AVATAR_TO_LOAD);
            filter.addAction(Constants.ADD_AVATAR_NEXT);
            ClientSingleton.getClassSingleton().registerAppReceiver(avatarsLoaderQueue, filter);
        }
        if (contentLoaderQueue == null) {
            contentLoaderQueue = new ContentLoaderQueue();
            IntentFilter filter = new IntentFilter(Constants.ADD_FILE_TO_LOAD);
            filter.addAction(Constants.ADD_FILE_NEXT);
            ClientSingleton.getClassSingleton().registerAppReceiver(contentLoaderQueue, filter);
        }
    }

    /** The user's presence state, 0 while not connected. */
    public static int getUserState() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        return connector == null ? 0 : connector.getUserState();
    }

    public static int getContactStatus(ContactInfo contactInfo) {
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo);
    }

    /** The name of a presence state: 0 offline, 1 online, 2 away, 3 busy, 4 at desk, 5 online elsewhere. */
    public static String getResourceStateString(int state) {
        String[] names = {"state_offline", "state_online", "state_away", "state_busy", "state_at_desk", "state_online_elsewhere"};
        String name = state >= 0 && state < names.length ? names[state] : (state > 5 ? "state_busy" : "state_offline");
        return instance.getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    public static boolean canChat() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        return connector != null && connector.canChat();
    }

    /** The device has a camera to send video with. */
    public static boolean canVideo() {
        return instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasSMSTrunks() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        return connector != null && !connector.getSIPTrunksForSMS().isEmpty();
    }

    /** A SIP account of the user sends MMS. */
    public static boolean hasMMSTrunks() {
        for (Map account : ClientSingleton.getClassSingleton().getItSipAccounts()) {
            if (Boolean.TRUE.equals(account.get("mms"))) {
                return true;
            }
        }
        return false;
    }

    /** Contacts that are users of the server, the user left out. */
    public static Predicate<ContactInfo> getContactInfoUserFilter() {
        String me = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
        return contact -> contact != null && contact.isUser() && !String.valueOf(contact.getUserID()).equals(me);
    }

    /**
     * The contacts to start a chat with whose name starts with the pattern (any case), by name in
     * three titled parts: favorites, the team (users of the server) and the phone contacts.
     */
    public static List<AddItemObject> getAddItemsObjectList(String pattern) {
        String prefix = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
        List<ContactInfo> contacts = new ArrayList<>();
        ClientSingleton.getClassSingleton().getContactInfosStream()
                .filter(c -> c.toString().toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted((a, b) -> a.toString().compareToIgnoreCase(b.toString()))
                .forEach(contacts::add);
        List<AddItemObject> items = new ArrayList<>();
        for (int part = 0; part < 3; part++) {
            List<AddItemObject> found = new ArrayList<>();
            for (ContactInfo contact : contacts) {
                int contactPart = contact.isFavorite() ? 0 : contact.isUser() ? 1 : 2;
                if (contactPart == part) {
                    found.add(new AddItemObject(contact));
                }
            }
            if (!found.isEmpty()) {
                items.add(new AddItemObject(part));
                items.addAll(found);
            }
        }
        return items;
    }

    /** Mutes or unmutes a session's notifications, on the server. */
    public void noDisturb(SessionInfo sessionInfo, boolean noDisturb) {
        new Thread(() -> {
            try {
                getClientConnector().setSessionProperty(sessionInfo, "nodisturb", noDisturb);
            } catch (Exception e) {
                errorToLog(e);
            }
        }).start();
    }

    /** Accepts the chat request the message brings and gives the chat with its sender. */
    public SessionInfo acceptChatRequest(EmailInfo emailInfo) {
        try {
            getClientConnector().sendContactAccept(emailInfo.getSenderId(), "");
            ContactInfo contact = getClientConnector().getContactInfo(emailInfo.getSenderId());
            return contact == null ? null : getClientConnector().getSession(contact);
        } catch (Exception e) {
            errorToLog(e);
            return null;
        }
    }

    /** The chat of a call line: the line's own session, else the session with its one party. */
    public static SessionInfo getSessionInfo(LineInfo lineInfo) {
        if (lineInfo.getSessionInfo() != null) {
            return lineInfo.getSessionInfo();
        }
        ContactInfo contact = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        return contact == null ? null : ClientSingleton.getClassSingleton().getClientConnector().getSession(contact);
    }

    // Texts, links and sharing

    /** The colour of a contact's name in lists. */
    public static int getTextFill() {
        return R.color.textColor;
    }

    public static String getApplicationString(int stringId) {
        return instance.getString(stringId);
    }

    /** Sets the text, with each place where the current search text stands in bold. */
    public static void setText(Supplier<String> search, TextView textView, String text) {
        String pattern = search.get();
        if (text == null || pattern == null || pattern.isEmpty()) {
            textView.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        String find = pattern.toLowerCase(Locale.ROOT);
        for (int i = lower.indexOf(find); i >= 0; i = lower.indexOf(find, i + find.length())) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + find.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }

    /** Opens the link in the browser; throws when no app takes it. */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    /** Offers the text to the apps that take plain text. */
    public void shareString(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** There is no analytics service in this build: the screen is written to the log. */
    public static void startGoogleAnalytics(Activity activity) {
        sendTrackerCustomEvent("screen", activity.getClass().getSimpleName());
    }

    /** The bottom logo pane is hidden when the server's branding says so. */
    public static boolean isHidePane() {
        return ClientSingleton.getClassSingleton().getBooleanProperty("hidepane");
    }

    /**
     * The sign-up code may come as the number of an incoming call: while the sign-up screen waits,
     * the number of a ringing call is handed on as SEND_REGISTRATION_CODE (the number is seen
     * only with the phone-state and call-log permissions that the screen asks for).
     */
    public static void setPhoneCallReceiverEnable(Activity activity) {
        if (instance.phoneCallReceiver != null)
            return;
        instance.phoneCallReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String number = intent.getStringExtra(android.telephony.TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (number != null && android.telephony.TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(android.telephony.TelephonyManager.EXTRA_STATE)))
                    context.sendBroadcast(new Intent(Constants.SEND_REGISTRATION_CODE).putExtra("number", number).setPackage(context.getPackageName()));
            }
        };
        instance.registerReceiver(instance.phoneCallReceiver,
                new IntentFilter(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED), android.content.Context.RECEIVER_EXPORTED);
    }

    /** Calls a contact (a video call with video); with several numbers the user picks one. */
    public static void makeAudioCall(android.content.Context context, ContactInfo contactInfo, boolean video) {
        smile.android.api.audio.AudioCaller.makeAudioCall(context, contactInfo, video);
    }

    /** Calls a number; with chooseTrunk the user picks the trunk when there are several. */
    public static void makeAudioCall(android.content.Context context, String number, boolean chooseTrunk, String title) {
        smile.android.api.audio.AudioCaller.makeAudioCall(context, number, chooseTrunk, title);
    }

    /** Calls the party of a call or chat session. */
    public static void makeAudioCall(android.content.Context context, SessionInfo sessionInfo, boolean video) {
        smile.android.api.audio.AudioCaller.makeAudioCall(sessionInfo, video);
    }

    public static void makeAudioCall(ContactInfo contactInfo) {
        makeAudioCall(mainActivity, contactInfo, false);
    }

    public static void makeAudioCall(String number) {
        smile.android.api.audio.AudioCaller.makeCall(number, null, false);
    }

    /** The Dial tab's call: the trunk is picked from all the trunks for the number. */
    public static void makeAudioCallWithAllTrunks(android.content.Context context, String number) {
        smile.android.api.audio.AudioCaller.makeAudioCallWithAllTrunks(context, number);
    }

    /** Emergency numbers go to the device's own dialler. */
    public static void makeEmergencyCall(String number) {
        instance.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An SVG image drawn as a square of that size in pixels (its own size for 0). */
    public static void setSvgToView(ImageView view, int rawId, int size) {
        if (view != null) {
            view.setImageBitmap(getImageCache().svgBitmapSmallLogo(rawId, size));
        }
    }

    /**
     * The numbers of the session's call records, newest first, that hold the search text (any
     * case), each once and joined by ", "; empty without a text or a match.
     */
    public String getCallActivityData(SessionInfo sessionInfo, String text) {
        if (sessionInfo == null || text == null || text.isEmpty()) {
            return "";
        }
        List<String> numbers = new ArrayList<>();
        List<smile.cti.client.MessageInfo> messages;
        synchronized (sessionInfo.getMessages()) {
            messages = new ArrayList<>(sessionInfo.getMessages());
        }
        for (int i = messages.size() - 1; i >= 0; i--) {
            smile.cti.client.MessageInfo message = messages.get(i);
            if (message.getType() != 8) {
                continue;
            }
            for (String number : new String[]{message.getCallPartyNumber(), message.getCallCallerNumber(), message.getCallCalledNumber()}) {
                if (number != null && number.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)) && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        return String.join(", ", numbers);
    }

    /**
     * The assistant line: the call the user has on another device is picked up here, by calling
     * the pickup code with the user's own number.
     */
    public static void pullCall() {
        ContactInfo me = instance.getClientConnector().getUserInfo(false);
        if (me != null && me.getNumber() != null) {
            makeAudioCall(smile.cti.client.PbxServiceManager.PICKUP_ + me.getNumber());
        }
    }

    /** After a call the screen that was in front before it, if still open, comes back to the front. */
    public static void showLastCalledActivity() {
        Activity child = childActivity;
        if (child != null && !child.isFinishing() && !child.isDestroyed()) {
            instance.startActivity(new Intent(instance, child.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * Opens a contact's profile (the contact goes through the object parcel): a user in the
     * list in the user profile viewer, anyone else in the contact viewer.
     */
    public static void callViewProfile(Activity activity, ContactInfo contactInfo) {
        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
        Class<?> viewer = ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)
                ? smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew.class
                : smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity.class;
        activity.startActivityForResult(new Intent(activity, viewer), smile.MainActivity.PROFILE_SCROLLING_ACTIVITY);
    }

    public static void setEmailAddressesMap() {
        emailAddresses.clear();
        ClientSingleton.getClassSingleton().getContactInfosStream().filter(c -> c.getPrimaryEmail() != null)
                .forEach(c -> emailAddresses.put(c.getPrimaryEmail().toLowerCase(Locale.ROOT), c));
    }
}
