/*
 * Displays one contact's profile screen. The ContactInfo comes from
 * MobileApplication.getObjectParsel, not from the intent. From here the user can call, chat,
 * message, block, delete, favorite, rename, share or edit the contact, and change its avatar.
 * onCreate wires the views through init, initFab and setInfo, and setInfo sorts the contact's
 * details into phone, job and address tables that setData flattens into Detail rows for
 * ProfileDataAdapter. Calls and chat set a numeric result code with the contact id and finish, so
 * the calling screen performs them, while block, delete, favorite and profile updates go out
 * through SendRequest. AsyncTasks load the avatar and share pictureImagePath and the measured
 * app-bar size, and avatarChosen stops broadcasts from replacing a picture the user picked.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.Detail;

/**
 * Also serves as the CallInterface target for ProfileDataAdapter rows and as its own click
 * listener, so one onClick switch handles every view registered with setOnClickListener(this).
 */
public class ContactProfileViewerActivity extends PermissionRequestActivity implements View.OnClickListener, CallInterface, PermissionRequestCallback {

    /**
     * Request code passed to ActivityCompat.requestPermissions by checkPhoneCallPermission, so the
     * permission answer can be told apart from other requests.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;

    /**
     * Created while the activity is constructed on the main thread, so its delayed finish()
     * runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stay -1 until the app bar is first laid out; the avatar tasks pass them as the target size
     * when scaling the picture.
     */
    private int appWidth = -1;
    private int appHeight = -1;

    private AppBarLayout appBarLayout;
    /**
     * Maps each TypeConstantsIT.CONTACT_TYPES key to the localized label at the same index in
     * R.array.contact_types; setData reads it to name phone rows. contact_ns holds the reverse
     * mapping, and the job and address pairs below follow the same scheme.
     */
    private final Hashtable<String, String> contact_names = new Hashtable<>();;
    private final Hashtable<String, String> contact_ns = new Hashtable<>();
    private final Hashtable<String, String> contact_jobs = new Hashtable<>();;
    private final Hashtable<String, String> contact_js = new Hashtable<>();
    private final Hashtable<String, String> contact_addresses = new Hashtable<>();;
    private final Hashtable<String, String> contact_as = new Hashtable<>();

    private final Hashtable<Integer, View> phoneViews = new Hashtable<>();
    private final Hashtable<Integer, View> addressViews = new Hashtable<>();
    private final Hashtable<Integer, View> jobViews = new Hashtable<>();
    /**
     * Type key to list of values collected by setPhone, setJob and setAddress during setInfo;
     * newer values are inserted at the front of each list.
     */
    public Hashtable<String, List> contacts = new Hashtable<>();
    public Hashtable<String, List> jobs = new Hashtable<>();
    public Hashtable<String, List> addresses = new Hashtable<>();
    private String[] scontact_types, scontact_addresses, scontact_jobs;

    private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Flat row list handed to ProfileDataAdapter. It is filled only by the three setData calls in
     * setInfo, and when it stays empty the list views are hidden.
     */
    private final ArrayList<Detail> details = new ArrayList<>();
    private final String TAG = this.getClass().getSimpleName();
    private final boolean takePhotoPressed =false;
    private final boolean takeFilePressed =false;
    /**
     * Name typed in the change-name dialog. It is applied to contactInfo only when update() runs
     * from the done button, so backing out discards it.
     */
    private String newName = null;

    private ProfileDataAdapter profileDataAdapter;
    private ContactInfo contactInfo;

    private MyImageView imageViewAvatar, ibMenu;
    private FloatingActionButton fab;
    private MenuItem settingsItem;
    private MyMenu myMenu;
    private StateBroadcastReceiver stateBroadcastReceiver;
    private AvatarBroadcastReceiver avatarBroadcastReceiver;
    private String contactId;
    private TextView tvConnectionLost;
    private boolean isphone;

    /**
     * Runs once after the app bar's first layout, because only then are its width and height known
     * for scaling the avatar.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();

            // init() already started an avatar load before layout, with the sizes still -1; this
            // run repeats it with the measured size.
            new SetCurrentAvatar().execute();

            // The listener removes itself so later layouts don't reload the avatar.
            // removeOnGlobalLayoutListener exists from API 16, and older releases need the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > 15) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
            	appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };
    private ImageCache imageCache;
    private AlertDialog menuAlertDialog;
    /**
     * Holds the number from onContactCall at the moment the mobile-call dialog is shown instead of
     * placing a call.
     */
    private String phoneRequested;
    /**
     * The avatar file currently behind the picture. SetCurrentAvatar, SetUriAvatar and the camera
     * result set it, removeUserIcon clears it, and update() and shareContactInfo read it.
     */
    private File pictureImagePath = null;
    /** The camera's target file; it becomes pictureImagePath only when the capture returns RESULT_OK. */
    private File photoCapturePath = null;
    /** Set once the user picks, takes or removes a picture, so avatar broadcasts no longer reload the stored one. */
    private boolean avatarChosen = false;

    /**
     * If no contact was handed over, the activity logs and finishes without registering receivers
     * or touching any view besides the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_viewer_activity);
        // Read but only the contactInfo from getObjectParsel drives this screen; the field is
        // shadowed in the receiver by a local of the same name.
        contactId = getIntent().getStringExtra("contactId");
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
        if (contactInfo != null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), contactInfo.hashCode() + " contactInfo "+contactInfo.toString()+" " +
                    "contactInfo.getUserID= "+ClientSingleton.getClassSingleton().getUserID(contactInfo)+
                    "\n" +
                    "contactInfo.getName= "+contactInfo.getName()+
                    " " +
                    "contactInfo.hashCode()="+contactInfo.hashCode()+
                    "  state="+contactInfo.getState()+
                    " status="+MobileApplication.getContactStatus(contactInfo)+
                    "\n" +
                    "contactInfo.getNumber()="+contactInfo.getNumber()+
                    "\n" +
                    "contactInfo.getPhoneNumbers()="+contactInfo.getPhoneNumbers()+
                    "\n" +
                    "contactInfo.getPrimaryPhoneNumber()="+contactInfo.getPrimaryPhoneNumber()+
                    "\n" +
                    "contactInfo.isAdmin()="+contactInfo.isAdmin()+
                    "\n" +
                    "contactInfo.getGlobalId()="+contactInfo.getGlobalId()+
                    " contactInfo.getLocalId()="+contactInfo.getLocalId()+
                    "\n" +
                    "contactId="+contactInfo.getCustomDetail("cursorId")+
                    "\n" +
                    "contactInfo.hasAvatar="+contactInfo.hasAvatar());
            ((TextView) findViewById(R.id.tvTitle)).setText(contactInfo.toString());
            // imageCache has to be set before init() and initFab(), because both draw their SVG
            // icons through it.
            setStatusBarColor(true);
            imageCache = MobileApplication.getInstance().getImageCache();
            imageViewAvatar = findViewById(R.id.ivAvatar);
            appBarLayout = findViewById(R.id.app_bar);
            // The layout listener is added before init() so the measured-size avatar load is
            // queued behind init's first one.
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
            // init() must run before setInfo(): init ends with initInfoArrays, which fills the
            // label tables that setData looks up; without it every Detail row would get a null
            // name.
            init();
            initFab();
            setInfo();
            findViewById(R.id.cvBlock).setOnClickListener(this);
            findViewById(R.id.cvDelete).setOnClickListener(this);
            findViewById(R.id.tvChangeName).setOnClickListener(this);
            // A long press copies the contact's user id to the clipboard and shows an alert.
            // Returning false leaves the event unconsumed, so a normal click handler can still
            // run.
            findViewById(R.id.tvNumber).setOnLongClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                clipboard.setPrimaryClip(clip);
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("user_id_copied")), "Warning");
                return false;
            });
            // Registers this activity for permission outcomes, and initReceivers then starts
            // listening for avatar and status broadcasts until onDestroy.
            setPermissionRequestCallback(this);
            initReceivers();
        }else{
            ClientSingleton.toLog(this.getClass().getSimpleName(),"contactInfo "+ contactInfo);
            finish();
        }
    }

    /**
     * Builds the number, block label, detail rows and About text. Custom details are preferred,
     * and user details are used only when the custom list is null or empty.
     */
    private void setInfo(){

        // setText receives an int from getStringResourceId, so TextView resolves it as a string
        // resource. Status 3 selects the chat_menu_item6_ label and any other status selects
        // chat_menu_item6.
        TimerExecutor.getInstance().runOnUiThread(()-> {
            ((TextView) findViewById(R.id.tvNumber)).setText(contactInfo.getNumber());
            ((TextView) findViewById(R.id.tvBlock)).setText(MobileApplication.getContactStatus(contactInfo) == 3 ? ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6_") : ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6"));
        });

        List<ContactInfo.Detail> detailList = contactInfo.getCustomDetails();
        if(detailList==null || detailList.isEmpty()){
            detailList = contactInfo.getUserDetails();
            ClientSingleton.toLog(this.getClass().getSimpleName(),"contactInfo.getUserDetailList()="+detailList);
        }
        // An About entry found in the list is kept here and skipped from the rows; if none is
        // found, getCustomDetail("About") is tried below.
        ContactInfo.Detail about = null;
        if(detailList!=null && !detailList.isEmpty()) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo.getNumber()=" + contactInfo.getNumber());
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo.getCustomDetails()=" + contactInfo.getCustomDetails());
            List<Object> vals = new ArrayList<>();
            // Duplicate values are dropped before sorting. Strings are compared with all
            // whitespace removed, so "+1 555 0100" and "+15550100" count as the same value and
            // only the first one is kept.
            for (ContactInfo.Detail detail : detailList) {
                String label = detail.getLabel();
                Object val = detail.getValue();
                // The label matches "About" or "about" exactly; other capitalisations fall through
                // as ordinary details.
                if(label.equals("About") || label.equals("About".toLowerCase())){
                    about = detail;
                    continue;
                }

                // Non-string values such as maps are compared with List.contains, which uses their
                // equals method.
                if(val instanceof String){
                    String sVal = val.toString().replaceAll("\\s+","");
                    if(!vals.contains(sVal)) {
                        vals.add(sVal);
                    }else{
                        continue;
                    }
                }else if(!vals.contains(val)){
                    vals.add(val);
                }else{
                    continue;
                }

                // The label is tried against phone types first, then addresses, then jobs. A
                // detail whose label matches none of them is dropped without a row.
                String type = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
                if (type != null) {
                    Object v = detail.getValue();
                    // A map value holds the text under "value"; anything else is shown through
                    // toString.
                    if (v instanceof Map) {
                        v = ((Map) v).get("value");
                    }
                    setPhone(type, detail.getValue() instanceof Map ? (String) v : detail.getValue().toString());
                } else {
                    type = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_ADDRESSES);
                    if (type != null) {
                        setAddress(type, detail.getValue().toString());
                    } else {
                        type = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_JOBS);
                        if (type != null) {
                            setJob(type, detail.getValue().toString());
                        }
                    }
                }
            }
        }else{
            // With no details at all, the whole detail block is hidden.
            findViewById(R.id.llDetailList).setVisibility(View.GONE);
        }
        // When info details exist for the device language, initLabels adds one row per entry to
        // the container.
        boolean hasInfoDetails=contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")))!=null;
        if(hasInfoDetails){
            initLabels();
        }

        // setData order fixes row order: all phone rows come first, then jobs, then addresses.
        setData(0);
        setData(1);
        setData(2);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "devs about=" + about);
        // Falls back to a direct lookup when the loop found no About label.
        if (about == null) {
            about = contactInfo.getCustomDetail("About");
        }
        if (about != null && about.getValue() != null) {
            ((TextView) findViewById(R.id.etAbout)).setText(about.getValue().toString());
        } else {
            // runOnUiThread matches the other view updates; onCreate already runs on the UI
            // thread, so this runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.llAbout).setVisibility(View.GONE);
                }
            });
        }
        RecyclerView recyclerView = findViewById(R.id.detailList);
        // If no row was produced, both the RecyclerView and its section header are hidden and no
        // adapter is created. onResume checks profileDataAdapter for null for this reason.
        if (details.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.llProfileNumbers).setVisibility(View.GONE);
        } else {
            // The adapter calls back into this activity through CallInterface for call, SMS and
            // email taps on a row.
            profileDataAdapter = new ProfileDataAdapter(this, contactInfo, details);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(profileDataAdapter);
        }
    }

    /**
     * Handles a call tap on a phone row. The tap is ignored while the user state is 0, the same
     * state that shows the connection-lost banner.
     */
    @Override
    public void onContactCall(String number) {
        if(MobileApplication.getUserState()== 0)return;
        // A contact with status and state both -1 is dialled through its own trunks when
        // AudioCaller lists any. With no trunk, the mobile-call dialog is shown and the number is
        // stored in phoneRequested.
        if(MobileApplication.getContactStatus(contactInfo)==-1 && contactInfo.getState()==-1){
            if(AudioCaller.getTrunksForIT(contactInfo).isEmpty()) {
                phoneRequested = number;
                makeMobileCall();
            }else {
                makeCall(number, false);
            }
        }else {
            // Returns result 25 with the number as "contactId" and finishes; the caller places the
            // call.
            makeCall(number, false);
        }
    }

    /**
     * Ignored while the user state is 0; otherwise makeVideoCall returns result 21 with the number
     * as "contactId".
     */
    @Override
    public void onContactVideoCall(String number) {
        if(MobileApplication.getUserState()== 0)return;
        makeVideoCall(number);
    }

    /**
     * With no trunks, the mobile-call dialog appears even while the connection is lost. The
     * user-state check applies only on the path that opens the SMS dialog.
     */
    @Override
    public void onSendSms(String phone) {
        if (AudioCaller.getTrunksForIT(contactInfo).isEmpty()) {
            makeMobileCall();
        } else {
            if(MobileApplication.getUserState() == 0)return;
            sendSmsTo(phone);
        }
    }

    @Override
    public void onSendEmail(String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Uri.encode escapes characters such as '+' or spaces in the address, so the mailto URI
        // stays valid.
        intent.setData(Uri.parse("mailto:" + Uri.encode(email)));

        startActivity(Intent.createChooser(
                intent,
                getString(ClientSingleton.getClassSingleton().getStringResourceId("send_email_via"))
        ));
    }

    /**
     * Returns result 25 with the id, the long-click flag as "isLongClick" and the title, then
     * finishes.
     */
    @Override
    public void makeAudioCall(String contactId, boolean isCheck, String title) {
        Intent intent = new Intent();
        intent.putExtra("contactId", contactId);
        intent.putExtra("isLongClick", isCheck);
        intent.putExtra("title", title);
        // Result code 25 is shared with makeCall for a plain number string.
        setResult(25, intent);
        finish();
    }

    /**
     * Asks whether to open the online-connection web view. The positive button starts
     * WebviewActivity with "onlineconnection" true, and the negative one only closes the dialog.
     */
    private void makeMobileCall() {
        String alertMessage = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));
        AlertDialog alertBuilder=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
        .setMessage(alertMessage)
        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel
            }
        })
        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
            // This activity stays open underneath, so the user returns to the profile after the
            // web view.
            public void onClick(DialogInterface dialog, int which) {
                Intent intent1 = new Intent(ContactProfileViewerActivity.this, WebviewActivity.class);
                intent1.putExtra("onlineconnection", true);
                startActivity(intent1);
            }
        }).create();

        // Only the buttons close the dialog; a tap outside it does nothing.
        alertBuilder.setCanceledOnTouchOutside(false);

        // The negative button is restyled in the show listener because AlertDialog.getButton
        // returns its buttons only once the dialog is shown.
        alertBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = (( AlertDialog )dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                neutralButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0, MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                negativeButton.setLayoutParams(neutralButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        alertBuilder.show();
    }

    @Override
    public void getMobileCallLog() {
    }

    /**
     * Returns true only when both CALL_PHONE and READ_PHONE_STATE are held, and always on API
     * levels below 23.
     */
    public boolean checkPhoneCallPermission() {
        List<String> requestedPermissions = new ArrayList<>();
        // Each missing permission is added, so one request asks for one or both together.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkCallsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int checkStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (checkCallsPermission != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(Manifest.permission.CALL_PHONE);
            }
            if (checkStatePermission != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // On false the request has been sent; the answer arrives asynchronously under
            // PERMISSIONS_REQUEST_CALL_STATE.
            if (!requestedPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[requestedPermissions.size()]), PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses one of four layouts for the action area, in order: admin, unconfirmed contact, list
     * member, everyone else. The first matching branch wins.
     */
    private void initFab() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Admin contacts get neither the avatar fab nor the action row, only the audio-call button
        // fabCall1.
        if (contactInfo.isAdmin()) {
            fab.hide();
            fabVisibility(View.GONE);
            FloatingActionButton fabAudioCall = findViewById(R.id.fabCall1);
            Bitmap b = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_audio_call"));
            findViewById(R.id.fabCall1).setVisibility(View.VISIBLE);
            fabAudioCall.setImageBitmap(b);
            fabAudioCall.setOnClickListener(this);
        } else if ((MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState()==-1) || (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() == -1)) {
                // Reached when status and state are both -1, or when a list member has state -1.
                // Here the fab opens the avatar menu and the chat/call row stays hidden.
                Bitmap b = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"));
                fab.setImageBitmap(b);
                fab.setOnClickListener(this);
                fab.show();
                fabVisibility(View.GONE);
        } else if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            // A list member whose state is not -1 gets the chat/audio/video row. Each button gets
            // a click listener only when the contact can receive that kind of contact; otherwise
            // it shows an "off" icon and ignores taps.
            fabVisibility(View.VISIBLE);
            fab.hide();
            MyImageView myImageView=findViewById(R.id.ivChat);
            Bitmap chat_bitmap = imageCache.getSvgBitmap(contactInfo.canReceiveMessages() ? ClientSingleton.getClassSingleton().getRawResourceId("profile_caht") : ClientSingleton.getClassSingleton().getRawResourceId("profile_chat_off"));
            myImageView.setImageBitmap(chat_bitmap);
            if(contactInfo.canReceiveMessages()) {
                findViewById(R.id.llChat).setOnClickListener(this);
            }
            // State 0 disables video even when the contact can receive video calls, but audio and
            // chat are unaffected.
            boolean isOffline = contactInfo.getState() == 0;
            MyImageView myAudioImageView=findViewById(R.id.ivAudioCall);
            Bitmap audio_bitmap = imageCache.getSvgBitmap(contactInfo.canReceiveCalls() ? ClientSingleton.getClassSingleton().getRawResourceId("profile_custom_call") : ClientSingleton.getClassSingleton().getRawResourceId("profile_call_off"));
            myAudioImageView.setImageBitmap(audio_bitmap);
            if(contactInfo.canReceiveCalls())findViewById(R.id.llAudioCall).setOnClickListener(this);

            MyImageView myVideoImageView=findViewById(R.id.ivVideoCall);
            // When the app cannot do video, the video icon is hidden entirely rather than shown as
            // off.
            if(MobileApplication.canVideo()) {
                Bitmap video_bitmap = imageCache.getSvgBitmap(contactInfo.canReceiveVideoCalls()&& !isOffline ? ClientSingleton.getClassSingleton().getRawResourceId("profile_video_call") : ClientSingleton.getClassSingleton().getRawResourceId("profile_video_off"));
                myVideoImageView.setImageBitmap(video_bitmap);
                if(contactInfo.canReceiveVideoCalls()&& !isOffline) findViewById(R.id.llVideoCall).setOnClickListener(this);
                if(myVideoImageView.getVisibility()!=View.VISIBLE){
                    myVideoImageView.setVisibility(View.VISIBLE);
                }
            }else{
                if(myVideoImageView.getVisibility()!=View.GONE){
                    myVideoImageView.setVisibility(View.GONE);
                }
            }
        } else {
            // Everyone else: no action row, and status 0 also hides the fab; any other status
            // shows the avatar fab.
            fabVisibility(View.GONE);
            if (MobileApplication.getContactStatus(contactInfo) == 0) {
                fab.hide();
            } else {
                Bitmap b = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"));
                fab.setImageBitmap(b);
                fab.setOnClickListener(this);
                fab.show();
            }
        }
    }

    /**
     * Filled star for a favorite; otherwise the outline star in its dark-theme or light-theme
     * version.
     */
    private void setFavoriteBitmap(){
        MyImageView imageViewAction = findViewById(R.id.ivFavorite);
        Bitmap b=imageCache.getSvgBitmap(contactInfo.isFavorite()?ClientSingleton.getClassSingleton().getRawResourceId("star_send"): ClientSingleton.IS_DARK_THEME? ClientSingleton.getClassSingleton().getRawResourceId("filter_star_dark_night") :ClientSingleton.getClassSingleton().getRawResourceId("filter_star_dark"));
        imageViewAction.setImageBitmap(b);
    }

    /**
     * Shows or hides the row holding the chat, audio and video buttons.
     */
    private void fabVisibility(int visibility){
        findViewById(R.id.llAction).setVisibility(visibility);
    }

    /**
     * Turns one collected table into Detail rows. profileType 0 reads contacts with CONTACT_TYPES,
     * 1 reads jobs with CONTACT_JOBS, and any other value reads addresses with CONTACT_ADDRESSES.
     */
    private void setData(int profileType){
        Hashtable<String, List> names;
        Hashtable<String, String> keys;
        String[] types;
        if(profileType==0){
            names =contacts;
            keys=contact_names;
            types=TypeConstantsIT.CONTACT_TYPES;
        } else if (profileType==1){
            names =jobs;
            keys=contact_jobs;
            types=TypeConstantsIT.CONTACT_JOBS;
        }else {
            names =addresses;
            keys=contact_addresses;
            types=TypeConstantsIT.CONTACT_ADDRESSES;
        }
        // Rows are produced in the order of the type constants array, not the order of the
        // details. Example: a mobile number listed after a work number still comes first if mobile
        // comes first in CONTACT_TYPES.
        if(!names.isEmpty()) {
            for (int i = 0; i < types.length; i++) {
                String key = types[i];
                List data = names.get(key);
                String name = keys.get(key);
                // Each value becomes its own row carrying the type's localized label, and every
                // row records whether the contact is an admin.
                if (data != null) {
                    for (String phone : (List<String>) data) {
                        Detail detail=new Detail(profileType,name,phone);
                        detail.isAdmin=contactInfo.isAdmin();
                        details.add(detail);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds a phone value under its type key and skips exact repeats. The first value creates the
     * list; later ones go to the front. Example: A, B, C under one key end up as [C, B, A].
     */
    private void setPhone(String key, String value) {
        List<String> a = contacts.get(key);
        if (a != null) {
            if (!a.contains(value)) {
                a.add(0, value);
            }
        } else {
            a = new ArrayList<>();
            a.add(value);
            contacts.put(key, a);
        }
    }

    /**
     * Same scheme as setPhone, for the addresses table.
     */
    private void setAddress(String key, String value) {
        List<String> a = addresses.get(key);
        if (a != null) {
            if (!a.contains(value)) {
                a.add(0, value);
            }
        } else {
            a = new ArrayList<>();
            a.add(value);
            addresses.put(key, a);
        }
    }

    /**
     * Same scheme as setPhone, for the jobs table.
     */
    private void setJob(String key, String value) {
        List<String> a = jobs.get(key);
        if (a != null) {
            if (!a.contains(value)) {
                a.add(0, value);
            }
        } else {
            a = new ArrayList<>();
            a.add(value);
            jobs.put(key, a);
        }
    }

    /**
     * Sets up the header icons and the visibility of the name, block, delete and number sections,
     * then starts the first avatar load and fills the label tables.
     */
    private void init() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        // The connection-lost banner follows user state 0 here and later in
        // StateBroadcastReceiver.
        tvConnectionLost.setVisibility(MobileApplication.getUserState()== 0? View.VISIBLE:View.GONE);
        MyImageView ibHome = findViewById(R.id.ivProfileHome);
        ibHome.setImageBitmap(imageCache.getSvgBitmap( !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ibHome.setOnClickListener(this);
        // Edit profile appears only for contacts carrying a "cursorId" custom detail; profileEdit
        // is reachable only then.
        if(contactInfo.getCustomDetail("cursorId")==null){
            findViewById(R.id.tvEditProfile).setVisibility(View.GONE);
        }else {
            findViewById(R.id.tvEditProfile).setOnClickListener(this);
        }
        // A negative status hides the favorite star, so the star's click listener is only set for
        // non-negative statuses.
        if(contactInfo.getStatus()<0){
            findViewById(R.id.ivFavorite).setVisibility(View.GONE);
        }else {
            findViewById(R.id.ivFavorite).setOnClickListener(this);
            setFavoriteBitmap();
        }
        MyImageView ibShare = findViewById(R.id.ivProfileFavorite);
        MobileApplication.setSvgToView(ibShare, ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_profile_share") : ClientSingleton.getClassSingleton().getRawResourceId("menu_share"));
        ibShare.setOnClickListener(this);
        // ivProfileDone is hidden and then given its final visibility a few lines below: visible
        // unless the contact is an admin.
        findViewById(R.id.ivProfileDone).setVisibility(View.GONE);
        ibMenu = findViewById(R.id.ivProfileDone);
        Bitmap b = imageCache.getSvgBitmap( !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        ibMenu.setImageBitmap(b);
        ibMenu.setOnClickListener(this);
        // The done button saves a new name and avatar through update(), so admin profiles cannot
        // be changed from here.
        ibMenu.setVisibility(contactInfo.isAdmin()?View.GONE:View.VISIBLE);
        if(contactInfo.isAdmin()){
            findViewById(R.id.tvChangeName).setVisibility(View.GONE);
            findViewById(R.id.cvBlock).setVisibility(View.GONE);
            findViewById(R.id.cvDelete).setVisibility(View.GONE);
            findViewById(R.id.llNumber).setVisibility(View.GONE);
        }else if(contactInfo.getName().isEmpty() || MobileApplication.getContactStatus(contactInfo)==-1){
            findViewById(R.id.tvChangeName).setVisibility(View.VISIBLE);
            findViewById(R.id.llNumber).setVisibility(View.GONE);
        }
        // The send-request card is always hidden here, whatever the contact.
        findViewById(R.id.cvSendRequest).setVisibility(View.GONE);
        // Runs before the app bar is measured, so appWidth and appHeight are still -1 for this
        // load; the layout listener reloads at real size.
        new SetCurrentAvatar().execute();
        initInfoArrays();
    }

    /**
     * Pairs each resource array with its TypeConstantsIT array by index. Each resource array must
     * be no longer than its constants array, or the index lookup throws.
     */
    private void initInfoArrays(){
        scontact_types = getResources().getStringArray(R.array.contact_types);
        for (int i=0;i<scontact_types.length;i++){
            contact_names.put(TypeConstantsIT.CONTACT_TYPES[i],scontact_types[i]);
            contact_ns.put(scontact_types[i],TypeConstantsIT.CONTACT_TYPES[i]);
        }
        scontact_jobs = getResources().getStringArray(R.array.contact_jobs);
        for (int i=0;i<scontact_jobs.length;i++){
            contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[i],scontact_jobs[i]);
            contact_js.put(scontact_jobs[i],TypeConstantsIT.CONTACT_JOBS[i]);
        }
        scontact_addresses = getResources().getStringArray(R.array.contact_addresses);
        for (int i=0;i<scontact_addresses.length;i++){
            contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[i],scontact_addresses[i]);
            contact_as.put(scontact_addresses[i],TypeConstantsIT.CONTACT_ADDRESSES[i]);
        }
    }

    /**
     * Finishes on the toolbar home item and still hands the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the avatar receiver. The catch covers the case where onCreate finished early and
     * never registered one.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(avatarBroadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * A fresh state receiver is registered on each resume and removed in onPause, so the banner
     * only updates while the screen is in front.
     */
    @Override
    public void onResume() {
        initReceiver();
        // Redraws the rows in case contact data changed while another screen was in front.
        if(profileDataAdapter!=null){
            ClientSingleton.toLog(this.getClass().getSimpleName(),"profileDataAdapter.notifyDataSetChanged()");
            profileDataAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver(stateBroadcastReceiver);
        super.onPause();
    }

    /**
     * Both CallInterface hooks map onto this screen's avatar pickers: camera capture (request 44)
     * and image chooser (request 41).
     */
    @Override
    public void openCamera() {
        openFrontCamera();
    }

    @Override
    public void openGallery() {
        showFileChooser();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every click registered in this activity. Results set here with setResult reach
     * the caller after finish.
     */
    @Override
    public void onClick(View v) {
        // While the user state is 0, every button but ivProfileHome is ignored; home continues
        // into the switch below.
        if(MobileApplication.getUserState()== 0) {
            if (v.getId() != R.id.ivProfileHome) {
                return;
            }
            finish();
        }
        // Result codes: 20 back/updated, 21 video call, 22 audio call to the contact, 24 open
        // chat. The number-only call path in makeCall uses 25.
        switch (v.getId()) {
            case R.id.ivProfileHome: {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(20, intent);
                finish();
                break;
            }
            // Saves a pending name and the current avatar file, then returns result 20.
            case R.id.ivProfileDone: {
                update();
                break;
            }
            case R.id.tvChangeName: {
                changeName();
                break;
            }
            case R.id.tvEditProfile: {
                profileEdit();
                break;
            }
            case R.id.ivProfileFavorite: {
                shareContactInfo();
                break;
            }
            // Result 24 asks the caller to open the chat; finish waits 50 ms after setting it.
            case R.id.llChat: {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(24, intent);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 50);
                break;
            }
            case R.id.fabCall1:
            // Both the admin fab and the row button return result 22 with the contact's user id.
            case R.id.llAudioCall: {
                makeCall(contactInfo, false);
                break;
            }
            // The video call only proceeds after the outgoing-video permission check calls back;
            // it then returns result 21.
            case R.id.llVideoCall: {
                showOutgoingVideoCallPermission(()->makeCall(contactInfo, true));
                break;
            }
            case R.id.cvSendRequest: {
                sendRequest(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
            }
            // Status 3 means the contact is blocked, so the tap unblocks; any other status blocks.
            // The 500 ms delay gives the request time to go out before the screen closes.
            case R.id.cvBlock: {
                try {
                    if (MobileApplication.getContactStatus(contactInfo)==3){
                        SendRequest.unblockContact(this, contactInfo);
                    }else {
                        SendRequest.blockContact(this, contactInfo);
                    }
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            }
            // Deletion waits for confirmation; only "yes" sends the delete and closes the screen
            // after 200 ms.
            case R.id.cvDelete: {
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                        .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    SendRequest.deleteContact(ContactProfileViewerActivity.this, contactInfo);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 200);
                            }
                        }).create().show();
                break;
            }
            // Toggling the star changes contactInfo locally and redraws the icon before anything
            // is sent.
            case R.id.ivFavorite: {
                contactInfo.setFavorite(!contactInfo.isFavorite());
                setFavoriteBitmap();
                // makeAction(19) sets result 19 and schedules finish 50 ms later; the status
                // update below still runs first, since the finish is only queued.
                makeAction(19);
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                break;
            }
            // The fab opens the avatar menu, except for a list member whose state is not -1, where
            // it is just hidden.
            case R.id.fab: {
                // Matches any status at or below -1 together with state -1.
                if (MobileApplication.getContactStatus(contactInfo) <= -1 && contactInfo.getState() == -1) {
                    makeAvatarMenu();
                    break;
                }
                if (contactInfo != null && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() != -1) {
                    fab.hide();
                    break;
                }
                makeAvatarMenu();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes the contact as a vCard file on a pool thread and offers it through a share intent.
     * The avatar bitmap is included only while pictureImagePath is set.
     */
    private void shareContactInfo() {

        EventThreadPoolManager.getInstance().execute(() -> {
            // Casts the avatar drawable to BitmapDrawable, so this path expects the view to hold a
            // bitmap set through setImageBitmap, as every avatar update here does.
            String vCardString = ClientSingleton.getClassSingleton().profileToVCard2_1(contactInfo, pictureImagePath != null ? ((BitmapDrawable) imageViewAvatar.getDrawable()).getBitmap() : null);
            // Slashes and backslashes in the display name become underscores so the name is one
            // file name. Example: "Sales/EU" gives "Sales_EU.vcf" in the documents directory.
            File vCardFile = new File(FileLocation.getDocumentsStoreDirectory(), contactInfo.toString().replaceAll("[\\\\/]", "_") + ".vcf");
            try (FileOutputStream fileOutputStream = new FileOutputStream(vCardFile); OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream);) {
                writer.append(vCardString);
            } catch (java.io.FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
            // Sharing is skipped when writing failed or produced an empty file.
            if (vCardFile.exists() && vCardFile.length() > 0) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/x-vcard");
                try {
                    // The file is shared as a content URI from getUriFromFile rather than a raw
                    // path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, ClientSingleton.getClassSingleton().getUriFromFile(vCardFile));
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the given result code with the contact's user id and finishes after 50 ms.
     */
    private void makeAction(int result){
        Intent intent = new Intent();
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        setResult(result, intent);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 50);
    }

    /**
     * Sends a contact invitation. A delayed finish with RESULT_OK is scheduled before anything is
     * sent, so the screen closes 200 ms later whatever the outcome.
     */
    public void sendRequest(boolean inviteFlag) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                setResult(RESULT_OK);
                mHandler.removeCallbacks(this);
                finish();
            }
        }, 200);
        // Default message for the invite; it is replaced by the accept message when the reply
        // status is 1.
        String myStatus = getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_request"));
        try {
            MobileApplication.toLog(getClass().getSimpleName(),"ContactProfileActivity sendRequest :" + contactInfo.hashCode() + " contactInfo="+contactInfo+contactInfo.getCustomDetail("lookupKey"));
            // Status 0 shows the blocked warning, and status 1 sends an accept as well. Either way
            // a RELOAD_CONTACTS broadcast with the contact id follows unless an exception was
            // thrown.
            int status = SendRequest.sendInviteContact(this, contactInfo, myStatus);
            MobileApplication.toLog(getClass().getSimpleName(),"ContactProfileActivity sendInviteContact status :" + status);
            if (status == 0) {
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("user_blocked")), getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
            } else if (status == 1) {
                myStatus = getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_accept"));
                SendRequest.sendContactAccept(this, contactInfo, myStatus);
            }
            Intent broadcastIntent = new Intent(Constants.RELOAD_CONTACTS);
            broadcastIntent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            sendBroadcast(broadcastIntent);
        } catch (Exception ex) {
            MobileApplication.errorToLog(ex);
        }
    }

    /**
     * Request 41 is the image chooser and 44 is the camera. Only RESULT_OK is acted on; cancelled
     * picks leave the current avatar in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 41: {
                if (resultCode == RESULT_OK) {
                    // Set before loading so an avatar broadcast arriving meanwhile does not put
                    // the stored picture back.
                    avatarChosen = true;
                    Uri uri = data.getData();
                    new SetUriAvatar().execute(uri);
                }
                break;
            }
            case 44: {
                if (resultCode == RESULT_OK) {
                    avatarChosen = true;
                    // The capture file becomes the avatar file only now that the camera reported
                    // success; a cancelled capture leaves pictureImagePath unchanged.
                    if (photoCapturePath != null) pictureImagePath = photoCapturePath;
                    new SetPhotoAvatar().execute();
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads a gallery-picked image into the avatar view and sets pictureImagePath to a local file
     * holding it, so update() can upload it.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {

        /**
         * Runs on the UI thread before the background work and shows the progress indicator over
         * the avatar.
         */
        @Override
        protected void onPreExecute() {
            findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {

            Bitmap bitmap = null;
            Uri selectedImageUri = params[0];
            String selectedImagePath = null;

            // URIs from these two providers are read as a stream and copied to a local file,
            // because they may have no file path behind them. The thumbnail comes straight from
            // the URI.
            if (selectedImageUri.toString().startsWith("content://com.google.android.apps.photos.content") || selectedImageUri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                bitmap = ScalingUtilities.extractThumbnail(selectedImageUri, appWidth, appHeight);
                try {
                    InputStream inputStream = getContentResolver().openInputStream(selectedImageUri);
                    pictureImagePath = FileUtils.getFileFromInputStream(inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {

                // Other content URIs are first resolved to a path through the media DATA column.
                if ("content".equalsIgnoreCase(selectedImageUri.getScheme())) {
                    Cursor cursor = null;
                    try {
                        String[] projection = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                        if (cursor != null) {
                            // getColumnIndexOrThrow throws if the provider lacks the DATA column;
                            // the empty catch then leaves the path null for the fallback below.
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                selectedImagePath = cursor.getString(columnIndex);
                            }
                        }
                    } catch (Exception e) {
                    }finally {
                        // The cursor may still be null here, so close() sits in its own try.
                        try {
                            cursor.close();
                        }catch (Exception ex){}
                    }
                } else if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
                    // A file URI already carries the path.
                    selectedImagePath = selectedImageUri.getPath();
                }
                // Last resort: FileUtils.getPath resolves the URI when neither the query nor the
                // scheme gave a path.
                if (selectedImagePath == null) {
                    try {
                        selectedImagePath = FileUtils.getPath(ContactProfileViewerActivity.this, selectedImageUri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (selectedImagePath != null) {
                    try {
                        // The picture is scaled to the app-bar size, and pictureImagePath then
                        // points at the rotated copy that FileUtils.rotatePhoto returns.
                        bitmap = ScalingUtilities.extractThumbnail(selectedImagePath, appWidth, appHeight);
                        pictureImagePath = new File(selectedImagePath);
                        pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    } catch (Exception ex) {
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Error in SetUriAvatar. file: " + selectedImagePath + "\nex: " + ClientApplication.errorToString(ex));
                    }
                }
            }
            return bitmap;
        }

        /**
         * Hides the loader and shows the picture, or the default profile_ava placeholder when no
         * bitmap could be made.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            findViewById(R.id.avatar_loader).setVisibility(View.GONE);
            imageViewAvatar.setImageBitmap(null);
            if(bitmap!=null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }else {
                Bitmap profile_ava =MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(profile_ava);
            }
            imageViewAvatar.invalidate();
        }

    }

    /**
     * Shows the camera capture from pictureImagePath in the avatar view after correcting its
     * rotation.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            // pictureImagePath is the openFrontCamera capture file, set when the capture returned.
            // The camera writes into that file, and it may be missing if the capture saved nothing.
            if (pictureImagePath != null && pictureImagePath.exists()) {

                try {
                    // pictureImagePath is replaced by the rotated file, so a later update()
                    // uploads the corrected picture.
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    // Scaled to the measured app-bar size.
                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);

                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }

            }
            return bitmap;
        }

        /**
         * Same display rule as the other avatar tasks: the bitmap if there is one, otherwise the
         * placeholder.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageViewAvatar.setImageBitmap(null);
            if(bitmap!=null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }else {
                Bitmap profile_ava =MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(profile_ava);
            }
            imageViewAvatar.invalidate();
        }
    }

    /**
     * Loads the contact's stored avatar. The work is done only when contactInfo.hasAvatar();
     * otherwise the placeholder is shown.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            // Without a stored avatar, pictureImagePath is left as it was.
            if (contactInfo.hasAvatar()) {
                try {
                    // The fetched file becomes pictureImagePath, so share and update act on the
                    // stored picture until the user picks another.
                    pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            imageViewAvatar.setImageBitmap(null);
            if(bitmap!=null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }else {
                Bitmap profile_ava =MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(profile_ava);
            }
            imageViewAvatar.invalidate();
        }
    }

    /**
     * One receiver covers image-load, image-changed and status-changed broadcasts for the whole
     * life of the activity.
     */
    private void initReceivers() {
        IntentFilter intFilt = new IntentFilter(Constants.IMAGE_LOAD);
        intFilt.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        intFilt.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        // From API 33 the receiver is registered with an explicit export flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(avatarBroadcastReceiver, intFilt, RECEIVER_EXPORTED);
        }else{
            registerReceiver(avatarBroadcastReceiver, intFilt);
        }
    }

    /**
     * Reacts to avatar and status broadcasts while this profile is open.
     */
    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished avatar download or a changed image hides the loader, and reloads the
            // avatar unless the user has chosen one.
            if (Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                findViewById(R.id.avatar_loader).setVisibility(View.GONE);
                if (!avatarChosen) new SetCurrentAvatar().execute();
            }else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)){
                String contactId = intent.getStringExtra("contactId");
                // The label rule matches setInfo: status 3 gives the unblock text.
                if (contactId != null && ClientSingleton.getClassSingleton().getUserID(contactInfo)!=null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(contactId)) {
                    ((TextView) findViewById(R.id.tvBlock)).setText(MobileApplication.getContactStatus(contactInfo) == 3 ? ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6_") : ClientSingleton.getClassSingleton().getStringResourceId("chat_menu_item6"));
                }
            }
        }
    }

    /**
     * Offers three avatar actions by menu index: 0 take a photo, 1 choose an image, 2 remove the
     * picture.
     */
    private void makeAvatarMenu() {
        List<MenuItemValue> itemList = Arrays.asList(
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_takephoto"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_chooseimage"))),
                new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_removeimage")))
        );
        myMenu = MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_setavatar")))).setItemTitles(itemList).setOnItemClickListener(item -> {
            // The index comes from the MenuItemValue stored in the tapped item's tag.
            int id = ((MenuItemValue) item.getTag()).getIndex();
            // The camera and the chooser open only after their permission checks call back;
            // removal needs no permission.
            if(id==0)showPhotoPermission(this::openFrontCamera,null);
            else if(id==1)showImageForAvatarPermission(this::showFileChooser);
            else removeUserIcon();
            // The menu is dismissed after the action was dispatched.
            myMenu.dismiss();
        }).build().show();
    }

    /**
     * Opens a chooser over apps that can return an openable image of any type; the result arrives
     * in onActivityResult under 41.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser title comes from the chooseafile string.
        startActivityForResult(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chooseafile"))), 41);
    }

    /**
     * Creates a target file and asks a camera app to write a photo into it, with extras requesting
     * the front camera. The result arrives under request 44.
     */
    public void openFrontCamera() {
        // The file name starts with "IMG_" and a yyyyMMdd_HHmmss time stamp; createTempFile adds a
        // unique suffix before ".jpg".
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "IMG_" + timeStamp;
        File photoFile = null;
        // From API 29 the file goes in the app's own pictures directory; earlier releases use the
        // external storage root.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                photoFile = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + photoFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                photoFile = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If neither directory yielded a file, the app cache directory is tried.
        if (photoFile == null) {
            try {
                photoFile = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // The camera app gets a content URI for the file from getUriFromFile. If it throws,
            // photoCapturePath keeps its old value and no camera is opened.
            Uri fileUri = ClientSingleton.getClassSingleton().getUriFromFile(photoFile);
            // Remembered here but only promoted to pictureImagePath when the capture returns
            // RESULT_OK.
            photoCapturePath = photoFile;
            Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            callCameraApplicationIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            callCameraApplicationIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            callCameraApplicationIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            // The full-size photo is written to photoCapturePath, and request 44 picks it up in
            // onActivityResult.
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(callCameraApplicationIntent, 44);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the placeholder and forgets the avatar file, so a following update() passes null to
     * setAvatar and sharing leaves out the photo.
     */
    private void removeUserIcon() {
        TimerExecutor.getInstance().runOnUiThread(()->{
            Bitmap profile_ava = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(profile_ava);
        });
        // Keeps broadcasts from bringing the stored avatar back before the user saves.
        avatarChosen = true;
        pictureImagePath = null;
    }
    /**
     * Saves edits: applies any pending name, hands the current avatar file (possibly null) to the
     * connector, then sends the contact info and returns result 20 after 200 ms.
     */
    private void update() {
        Log.e(getClass().getSimpleName(),"update newName"+newName);
        // A null newName means the name dialog was never confirmed, so the name is left unchanged.
        if(newName!=null){
            contactInfo.setName(newName);
        }
        try {
            // A failure in setAvatar is printed and the contact info is still sent.
            ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, pictureImagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The hasAvatar flag is read after setAvatar, so it reflects what setAvatar did with the
        // file.
        SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());
        // The 200 ms delay lets the request go out before the screen closes.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                setResult(20, intent);
                finish();
            }
        }, 200);
    }

    /**
     * Shows a dialog with an edit field prefilled from the current title. Confirming only updates
     * newName and the title; nothing is sent until update().
     */
    private void changeName() {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(lp);
        AppCompatEditText input = new AppCompatEditText(this);
        try {
            MobileApplication.getInstance().setCursorColor(input, getResources().getColor(R.color.cursorColor));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        container.addView(input);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, 30, 0, 30);
        input.setPadding(30, 20, 30, 20);
        input.setLayoutParams(lp1);
        input.setMinHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_dbline_height_dp));
        // Prefills from the title view, so a second rename starts from the last confirmed name.
        input.setText(((TextView)findViewById(R.id.tvTitle)).getText());
        input.setTextColor(getResources().getColor(R.color.textColor));
        // The padding and margins above are plain pixels, not density-scaled units.
        AlertDialog dialog=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_title"))).setView(container)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String cName = input.getText().toString();
                        // An empty entry is ignored and the previous name stays.
                        if (cName.length() > 0) {
                            newName = cName;
                            ((TextView)findViewById(R.id.tvTitle)).setText(newName);
                        }
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null).create();
                // Negative-button styling must wait for the show listener, as in makeMobileCall.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button negativeButton = (( AlertDialog )dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        neutralButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0, MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                        negativeButton.setLayoutParams(neutralButtonLL);
                        negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
                    }
                });
                dialog.show();
    }

    /**
     * Asks for a message text and passes it to sendsms for the given number. Cancelling sends
     * nothing.
     */
    private void sendSmsTo(String phone) {
        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(lp);
        AppCompatEditText input = new AppCompatEditText(this);
        try {
            MobileApplication.getInstance().setCursorColor(input, getResources().getColor(R.color.cursorColor));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        container.addView(input);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, 30, 0, 30);
        input.setPadding(30, 20, 30, 20);
        input.setLayoutParams(lp1);
        input.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_update_message_hint")));
        input.setTextColor(getResources().getColor(R.color.textColor));
        // Replaces the hint set a few lines above, so typeinYourMessage is the text shown.
        input.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("typeinYourMessage")));
        AlertDialog dialog=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message"))).setView(container)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String cName = input.getText().toString();
                        // The text is passed as typed; sendsms drops it if empty.
                        sendsms(cName,phone);
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = (( AlertDialog )dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                neutralButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0, MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                negativeButton.setLayoutParams(neutralButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * Shows an informational dialog with the mobile_sms_ message and only a cancel button. Nothing
     * is sent from here.
     */
    private void sendSMS(String phone) {
        String alertMessage = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_sms_"));
        AlertDialog alertBuilder=new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(alertMessage)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                }).create();

        // Only the cancel button closes it; tapping outside does nothing.
        alertBuilder.setCanceledOnTouchOutside(false);

        alertBuilder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = (( AlertDialog )dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams neutralButtonLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                neutralButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0, MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                negativeButton.setLayoutParams(neutralButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
            }
        });
        alertBuilder.show();
    }
    /**
     * Sends a non-empty message through the contact's existing session. Without a session for the
     * user id, nothing is sent and nothing is reported.
     */
    private void sendsms(String msg,String phone){
        if(msg.length()>0){
            try {
                // A session is looked up, never created, so SMS only works once a session with
                // this user exists.
                SessionInfo sessionInfo=ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactInfo.getUserID());
                if (sessionInfo != null) {
                    AudioCaller.sendSMS(this, sessionInfo,phone, msg);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the device contacts app for this contact: the editor when one of its phone numbers
     * matches a device contact, otherwise the insert screen prefilled from the details.
     */
    private void profileEdit(){
        List<ContactInfo.Detail> detailList =contactInfo.getCustomDetails();
        List phones = new ArrayList();
        // Collects the values of every detail whose label is a phone-type constant, in list order.
        for (ContactInfo.Detail detail : detailList) {
            String label = detail.getLabel();
            ClientSingleton.toLog(this.getClass().getSimpleName(),"label="+label+" detail.getValue()="+detail.getValue());
            String type = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
            if(type!=null) {
                phones.add(detail.getValue().toString());
            }
        }
        //0- key,1- id
        String[] keys = null;
        // The first phone that resolves to a device contact wins; later phones are not tried.
        if(!phones.isEmpty()) {
            for (Object phone : phones) {
                keys = ContactBookPhones.getContactKeys((String) phone);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"phone="+phone+" keys="+keys);
                if (keys != null) break;
            }
            if (keys!=null) {
                // keys[0] is the lookup key and keys[1] the numeric contact id; both are needed to
                // build the lookup URI.
                String mCurrentLookupKey = keys[0];
                long mCurrentId= Long.parseLong(keys[1]);
                Uri mSelectedContactUri = ContactsContract.Contacts.getLookupUri(mCurrentId, mCurrentLookupKey);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"mCurrentLookupKey="+mCurrentLookupKey+" mCurrentId="+mCurrentId);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"mSelectedContactUri="+mSelectedContactUri);
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(mSelectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                startActivity(intent);
                // Closes this screen 100 ms after the editor was started.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 100);
            }
        }
        // Also reached when there are no phone details, so the insert screen opens then too.
        if(keys==null){
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo.toString());
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            ContentValues userValues = new ContentValues();
            // Adds a data row carrying the contact's user id alongside the name.
            userValues.put(ContactsContract.Data._ID, ClientSingleton.getClassSingleton().getUserID(contactInfo));
            values.add(userValues);
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, values);
            if(!detailList.isEmpty()) {
                for (ContactInfo.Detail detail : detailList) {
                    String label = detail.getLabel();
                    ClientSingleton.toLog(this.getClass().getSimpleName(),"label="+label+" detail.getValue()="+detail.getValue());
                    String type = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
                    if(type!=null) {
                        // The device phone type code is derived from the detail's label.
                        int code = ContactBookPhones.getType(label);
                        // Values containing "@" are sent as email, others as phone. Intent extras
                        // are keyed, so a later phone detail replaces an earlier one under the
                        // same key, and likewise for email.
                        if(detail.toString().contains("@")){
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL,detail.toString()).putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, code);
                        }else {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, detail.toString()).putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, code);
                        }
                    }
                }
            }
            startActivity(intent);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 100);
        }
    }

    /**
     * Adds one row per user-info detail for the device language to R.id.container: a fixed-width
     * label cell and a value cell that may be a link.
     */
    private void initLabels(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The number row is hidden whenever info rows are shown.
                findViewById(R.id.llNumber).setVisibility(View.GONE);
                // titleRowHeight sets the label cell's width, and rowHeight is the minimum row
                // height.
                int titleRowHeight=getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                int rowHeight=getResources().getDimensionPixelSize(R.dimen.reg1_black_line);

                boolean hasInfoDetails=contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")))!=null;
                if(hasInfoDetails) {
                    List<ContactInfo.Detail> detailList = contactInfo.getUserInfoDetails(getString(ClientSingleton.getClassSingleton().getStringResourceId("device_lang")));
                    if (detailList != null) {
                        for (ContactInfo.Detail detail : detailList) {
                            String label = detail.getLabel();
                            String value = detail.getValue().toString();
                            ClientSingleton.toLog(this.getClass().getSimpleName(),"devs label="+label+" detail.getValue()="+value);
                            // Each row is a horizontal LinearLayout with a right margin of 15 and
                            // a bottom margin of 5 pixels.
                            LinearLayout tableLayout = new LinearLayout(ContactProfileViewerActivity.this);
                            tableLayout.setMinimumHeight(rowHeight);
                            TableRow.LayoutParams lp3 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                            lp3.setMargins(0, 0, 15, 5);
                            tableLayout.setLayoutParams(lp3);
                            tableLayout.setOrientation(LinearLayout.HORIZONTAL);

                            try{
                                EmojiTextView tv = new EmojiTextView(ContactProfileViewerActivity.this);
                                // The label cell spans the row height and centers its text, so a
                                // single symbol sits in the middle.
                                TableRow.LayoutParams tvParams = new TableRow.LayoutParams(titleRowHeight, TableRow.LayoutParams.MATCH_PARENT);
                                tv.setLayoutParams(tvParams);
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                                tv.setGravity(Gravity.CENTER);
                                if(label.startsWith("U+")) {
                                    label=label.replace("U+","");
                                    // A four-digit code is a single UTF-16 unit; any other length
                                    // is assumed to lie above U+FFFF.
                                    if (label.length() == 4) {
                                        label=StringEscapeUtils.unescapeJava("\\u" + label);
                                    } else {
                                        label=getSurrogatePair(label);
                                    }
                                }
                                tv.setText(label);
                                tableLayout.addView(tv);
                            }catch (Exception e){}
                            // Weight 1 lets the value cell take the remaining width, and the text
                            // wraps over several lines.
                            TableRow.LayoutParams tvParams1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT,1);
                            TextView tv1 = new TextView(ContactProfileViewerActivity.this);
                            tv1.setPadding(0, 0, 30, 0);
                            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                            tv1.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                            tv1.setLayoutParams(tvParams1);
                            tv1.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            tv1.setSingleLine(false);

                            // Values that look like web addresses become tappable links;
                            // everything else is plain text.
                            if(isLink(value)){
                                setTextViewHTML(tv1,value);
                            }else {
                                tv1.setText(value);
                            }
                            tableLayout.addView(tv1);
                            tableLayout.setClickable(true);
                            tableLayout.setFocusable(true);
                            // The tag holds the raw value for whoever reads the row later.
                            tableLayout.setTag(value);
                            ((LinearLayout)findViewById(R.id.container)).addView(tableLayout);
                        }
                    }
                }else {
                    findViewById(R.id.container).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Converts a hex code point above U+FFFF into its UTF-16 surrogate pair. Example: "1F600"
     * minus 0x10000 is 0xF600; 0xF600 / 0x400 = 0x3D, plus 0xD800 gives 0xD83D, and 0xF600 % 0x400
     * = 0x200, plus 0xDC00 gives 0xDE00. On a parse error it returns "".
     */
    private String getSurrogatePair(String pString) {

        String result="";
        String startword = pString.trim();

        try {
            result = "";
            // The high unit carries the upper ten bits of the offset from 0x10000.
            int inthighsurrogate = (int) Math.floor((Long.parseLong(startword, 16) - 0x10000L) / 0x400) + 0xD800;
            // The low unit carries the lower ten bits.
            int intlowsurrogate = (int) ((Long.parseLong(startword, 16) - 0x10000L) % 0x400) + 0xDC00;
            result=StringEscapeUtils.unescapeJava("\\u"+Long.toHexString(inthighsurrogate).toUpperCase())
                    +StringEscapeUtils.unescapeJava("\\u"+Long.toHexString(intlowsurrogate).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isLink(String pString) {
        return !pString.startsWith(ClientSingleton.LOCATION_PREFIX) && (pString.indexOf("http://")!=-1?true:(pString.indexOf("https://")!=-1?true:(pString.indexOf("www.")!=-1)));
    }

    /**
     * Renders the whole string as one underlined anchor and makes the text view handle link taps.
     */
    protected void setTextViewHTML(TextView text, String html) {
        String link = html.contains("://") ? html : html.replace("www.","http://www.");
        // The shown text stays as given; only the href gets the scheme.
        CharSequence sequence = Html.fromHtml("<a href='"+link+"'><u>"+html +"</u></a>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Every URLSpan made by Html.fromHtml is handed to makeLinkClickable.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            MobileApplication.toLog(this.toString(), "span=" + span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Places a ClickableSpan over the same range and with the same flags as the given URLSpan. It
     * only logs the tap and leaves the URLSpan in place.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                MobileApplication.toLog(this.toString(), "cklick");
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Returns result 21 through makeCall.
     */
    @Override
    public void makeVideoCall(Object contact) {
        makeCall(contact,true);
    }

    /**
     * Returns a call request to the caller and finishes. Video always sets 21, with the user id of
     * a ContactInfo or the toString of anything else. Audio sets 25 for a number string and 22 for
     * a ContactInfo, and any other type finishes without setting a result.
     */
    private void makeCall(Object contact,boolean video) {
        Intent intent = new Intent();
        if(video) {
            if(contact instanceof ContactInfo) {
                intent.putExtra("contactId", ((ContactInfo)contact).getUserID());
            }else{
                intent.putExtra("contactId", contact.toString());
            }
            setResult(21, intent);
        }else {
            if(contact instanceof String){
                intent.putExtra("contactId", (String) contact);
                setResult(25, intent);
            }else if (contact instanceof ContactInfo){
                intent.putExtra("contactId", ((ContactInfo)contact).getUserID());
                setResult(22, intent);
            }
        }
        // Finishes on every path, so the caller acts on the result.
        finish();
    }

    @Override
    public void makeCall(String phone) {
    }

    /**
     * Opens the informational SMS dialog.
     */
    @Override
    public void sendSms(String phone) {
        sendSMS(phone);
    }

    @Override
    public void sendLocation() {

    }

    /**
     * Returns result 25 for a number string or 22 for a ContactInfo, through makeCall.
     */
    @Override
    public void makeAudioCall(Object contact) {
        makeCall(contact,false);
    }

    /**
     * Registers a new StateBroadcastReceiver for client-state changes; a failure to register is
     * swallowed.
     */
    private void initReceiver() {
        IntentFilter intFilt = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        try {
            // From API 33 the export flag is passed explicitly, as in initReceivers.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(stateBroadcastReceiver, intFilt, RECEIVER_EXPORTED);
            }else{
                registerReceiver(stateBroadcastReceiver, intFilt);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {
    }

    /**
     * Keeps the connection-lost banner in step with the client state while the screen is resumed.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The banner shows exactly when the user state is 0, the same check onClick uses to
            // block actions.
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                tvConnectionLost.setVisibility(MobileApplication.getUserState()== 0? View.VISIBLE:View.GONE);
            }
        }
    }
}
