/*
 * Base screen for building a new session: it lays out the form, collects members and admins, and
 * leaves createGroup empty for subclasses to fill in. onCreate reads the isPublicChannel extra and
 * seeds parties with the first contact from the singleton's parcel. It also wires the Done label,
 * back arrow, avatar and add-contact icon, and sets up the member list with
 * GroupSessionInfoAdapter. The contact picker returns under CHAT_EDIT_PARTIES and replaces either
 * admins or parties. The image picker returns under FILE_SELECT_CODE and hands the chosen image to
 * the avatar view. Of the permission callbacks, only openGallery does anything.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;

public class PRNewSessionActivity extends BaseActivity implements
        View.OnClickListener, PermissionRequestCallback {

    private final int appWidth = -1;
    private final int appHeight = -1;
    /**
     * Copied into the new session's isFavorite property by the subclasses' createGroup.
     */
    protected boolean isFavorite;
    protected boolean isPublicChannel;
    /**
     * Contacts that will join the session. onCreate seeds it with at most one entry, and a
     * contact-picker result without the admins flag replaces it wholesale. Subclasses read it from
     * a worker thread.
     */
    protected List<ContactInfo> parties = new ArrayList<>();
    /**
     * Holds user ids, not contacts. A contact-picker result with the admins flag replaces it, and
     * subclasses add the current user before creating the session.
     */
    protected List<String> admins = new ArrayList<>();
    private AppBarLayout appBarLayout;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    protected ProfileImageView ivProfileAvatar;
    /**
     * The two private request codes and CHAT_EDIT_PARTIES (45003) are distinct, so
     * onActivityResult can tell which launch a result belongs to.
     */
    private final int ADD_CONTACT_ACTIVITY = 45001;
    private final int FILE_SELECT_CODE = 45002;
    private LinearLayout llFabs;
    private RecyclerView recyclerView;
    private final Handler mHandler = new Handler();
    private final boolean dismissPause = false;
    private MyImageView ivFavorite;
    /**
     * Request code shared by both contact-picker launches in this class; onActivityResult handles
     * their results the same way.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;

    public PRNewSessionActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_group_session_scrolling_activity);

        Intent intent = getIntent();
        // Without the extra, isPublicChannel keeps its default of false.
        if (intent.hasExtra("isPublicChannel")) {
            isPublicChannel = intent.getBooleanExtra("isPublicChannel", false);
        }

        // Only the first contact of the shared parcel is taken, and a null or empty parcel leaves
        // parties empty.
        List<ContactInfo> itemList = ClientSingleton.getClassSingleton().getParsel();
        if (itemList != null && !itemList.isEmpty()) {
            parties.add(itemList.get(0));
        }


        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        View v = findViewById(R.id.ivAction);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.tvAction);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);

        // createGroup runs in onDown, so every touch-down on Done triggers it, including each tap
        // of a double tap; the group subclass's isSendRequest flag turns such repeats into early
        // returns.
        GestureDetector gd = new GestureDetector(getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent ev) {
                createGroup();
                return true;
            }

            public boolean onDoubleTap(MotionEvent ev) {
                return true;
            }
        });

        // This touch listener and the click listener set above both route tvAction to createGroup.
        findViewById(R.id.tvAction).setOnTouchListener((v1, event) -> gd.onTouchEvent(event));

        TextView close = (TextView) findViewById(R.id.tvAction);
        close.setText(ClientSingleton.getClassSingleton().getStringResourceId("done"));

        MyImageView imageView = (MyImageView) findViewById(R.id.ivHome);
        imageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        imageView.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        // The first switch row stays only for public channels, and the second is hidden in every
        // case.
        if (!isPublicChannel) {
            findViewById(R.id.llSwLabel1).setVisibility(View.GONE);
        }

        recyclerView = findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        setPermissionRequestCallback(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(null);
        ivProfileAvatar.setOnClickListener(this);

        ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_add_contact")));


        // The description row is shown only for a public channel; the subclasses then adjust the
        // rows and title for their own kind.
        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvTitle)).setText(isPublicChannel ? getString(ClientSingleton.getClassSingleton().getStringResourceId("new_group_chat")) : getString(ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat")));

        // set editText cursor color
        EditText editText = findViewById(R.id.etGroupName);
        ClientSingleton.getClassSingleton().setCursorColor(editText, ContextCompat.getColor(PRNewSessionActivity.this, R.color.white));

    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.ivHome:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ivAvatar:
                // Hands showFileChooser to the storage-permission helper instead of opening the
                // chooser directly.
                showExternalStoragePermission(this::showFileChooser);
                break;
            case R.id.ivFavorite:
                try {
                    // Unlike onListFragmentInteraction, this launch sends only the current user's
                    // id as parties and no mode extra.
                    List<String> list = new ArrayList<>();
                    list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                    MyParsel<String> myParsel = new MyParsel<>();
                    myParsel.setList(list);
                    Intent intent = new Intent(this, PRAddContactActivity.class);
                    intent.putExtra("parties", myParsel);
                    startActivityForResult(intent, CHAT_EDIT_PARTIES);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                break;
            case R.id.tvAction:
                createGroup();
                break;
        }
    }

    /**
     * Empty hook run when Done is pressed; subclasses override it to validate the form and send
     * the request.
     */
    protected void createGroup() {
    }

    public List<ContactInfo> getItems() {
        return parties;
    }

    public List<String> getAdmins() {
        return admins;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // A null result returns here, before super.onActivityResult is reached.
                    if (data == null) return;
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        // With several images picked, each URI is passed in order to the same
                        // avatar view, with a 50 ms pause after each one.
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            ivProfileAvatar.setUri(uri);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (data.getData() != null) {
                        Uri uri = data.getData();
                        ivProfileAvatar.setUri(uri);
                    }
                }
                break;
            case CHAT_EDIT_PARTIES:
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    if (resultCode == RESULT_OK) {
                        // The admins extra picks the list to replace. When true, admins is cleared
                        // and refilled with user ids taken from the returned contacts. When false,
                        // parties is cleared and refilled with the contacts themselves.
                        boolean addAdministrators = data.getBooleanExtra("admins", false);
                        MyParsel myParsel = (MyParsel) data.getSerializableExtra("parties");

                        // Raw list; each element is cast to ContactInfo below, so the picker must
                        // return contacts.
                        List list = myParsel.getList();
                        MobileApplication.toLog(toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);
                        int sum = list.size();
                        // An empty selection leaves both lists untouched and shows the
                        // group_warning alert instead.
                        if (sum > 0) {
                            if (addAdministrators) {
                                admins.clear();
                            } else {
                                parties.clear();
                            }
                            for (int i = 0; i < sum; i++) {
                                ContactInfo info = (ContactInfo) list.get(i);
                                if (addAdministrators)
                                    admins.add(ClientSingleton.getClassSingleton().getUserID(info));
                                else
                                    parties.add(info);

                            }

                            // The members section appears once the first non-empty selection
                            // arrives.
                            if (findViewById(R.id.group_members_info).getVisibility() == View.GONE) {
                                findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                            }
                            // The adapter reloads after the list has been rebuilt, so it sees the
                            // new contents.
                            sessionsRecyclerViewAdapter.loadItems();
                        } else {
                            showAlert();
                        }
                    }
                }
                break;
        }
        // Every request code reaches super, except results that returned early on null data.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The starting point for the file chooser dialog.
     */
    private void showFileChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Allowing several images means the result can arrive as ClipData, which
            // onActivityResult loops over.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            MobileApplication.errorToLog(ex);
        }
    }

    @Override
    public void makeAudioCall(Object participant) {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openGallery() {
        // Opens the chooser directly, without going through the storage-permission helper used for
        // avatar taps.
        showFileChooser();
    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void makeVideoCall(Object participant) {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void sendSms(String phone) {

    }

    @Override
    public void makeCall(String phone) {

    }

    /**
     * Warns that the contact selection came back empty; the positive button does nothing beyond
     * closing the dialog.
     */
    public void showAlert() {
        AlertDialog alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                //set title and message
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }

                })
                .create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The buttons exist only once the dialog is shown, so the margins and text color
                // are applied in onShow rather than before show.
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                buttonLayoutParams.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(buttonLayoutParams);
                button.setTextColor(ContextCompat.getColor(PRNewSessionActivity.this, R.color.item_title));
            }
        });

        alert.show();

    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Opens the contact picker with the mode flag and the current admins and party user ids. Its
     * result is handled in onActivityResult, where the admins extra decides which list is
     * replaced.
     */
    public void onListFragmentInteraction(boolean addAdministrators) {
        try {
            Log.e(getClass().getSimpleName(), "addAdministrators mode=" + addAdministrators);
            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", addAdministrators);
            MyParsel<String> admins_ = new MyParsel<>();
            for (String c : admins) {
                admins_.addObject(c);
            }
            intent.putExtra("admins", admins_);
            MyParsel<String> parties_ = new MyParsel<>();
            for (ContactInfo c : parties) {
                // Parties are sent as user ids, the same form used for admins, rather than as
                // contact objects.
                parties_.addObject(ClientSingleton.getClassSingleton().getUserID(c));
            }
            intent.putExtra("parties", parties_);
            Log.e(getClass().getSimpleName(), String.valueOf(admins_.getList()));
            startActivityForResult(intent, PRNewSessionActivity.CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

}
