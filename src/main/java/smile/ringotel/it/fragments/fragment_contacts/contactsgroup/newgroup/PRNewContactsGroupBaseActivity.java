/*
 * Sets up the shared screen for building a new contacts group and keeps its member list in
 * parties. onCreate fills parties from the singleton's parsel, lays out the header (Done text,
 * back icon, and an add-contact icon placed in the ivFavorite view), and attaches a
 * ContactsGroupInfoAdapter built with this activity. The add icon and onListFragmentInteraction
 * both open PRAddContactActivity under CHAT_EDIT_PARTIES, and onActivityResult replaces parties
 * with the picked list and reloads the adapter. createGroup is an empty hook that the Done text
 * triggers and subclasses fill in, and the PermissionRequestCallback methods do nothing here.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.ContactsGroupInfoAdapter;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;

public class PRNewContactsGroupBaseActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

    protected smile.android.api.util.threadpool.profiles.ProfileImageView ivProfileAvatar;
    private smile.android.api.util.images.MyImageView ivAddContacts;
    protected boolean isFavorite;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    private final int appWidth = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
    private final int appHeight = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
    private ContactsGroupInfoAdapter contactsGroupRecyclerViewAdapter;
    /**
     * The new group's member list: seeded in onCreate, replaced as a whole in onActivityResult,
     * returned by getItems and read by subclasses when they create the group.
     */
    protected List<ContactInfo> parties = new ArrayList<>();
    private final int ADD_CONTACT_ACTIVITY = 45001;
    private final int FILE_SELECT_CODE = 45002;
    private android.widget.LinearLayout llFabs;
    /**
     * Request code used by both picker launches and matched in onActivityResult.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;
    private final Handler mHandler = new Handler();
    private final boolean dismissPause = false;
    private com.google.android.material.appbar.AppBarLayout appBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rp_group_session_scrolling_activity);

        // GET PARSEL

        List<ContactInfo> parsed = ClientSingleton.getClassSingleton().getParsel();

        // A null or empty parsel leaves the group without members.
        if (parsed != null && !parsed.isEmpty()) {
            parties.addAll(parsed);
        }

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        // ACTION
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        findViewById(R.id.tvAction).setOnClickListener(this);

        // onDown runs createGroup as soon as a finger touches tvAction and returns true, so the
        // touch listener consumes the down event. Because onClick also routes tvAction to
        // createGroup, a subclass that sends a request needs its own guard against repeats.
        GestureDetector mGestureDetector = new GestureDetector(PRNewContactsGroupBaseActivity.this.getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                createGroup();

                return true;
            }

            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }
        });
        findViewById(R.id.tvAction).setOnTouchListener((view, event) -> mGestureDetector.onTouchEvent(event));

        // TVACTION
        ((android.widget.TextView) findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("done"));

        // HOME
        smile.android.api.util.images.MyImageView view = (smile.android.api.util.images.MyImageView) findViewById(R.id.ivHome);
        view.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        view.setOnClickListener(this);

        // LLFAVORITE
        findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);

        // LLSWLABEL1
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(View.GONE);

        recyclerView = (androidx.recyclerview.widget.RecyclerView) findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        contactsGroupRecyclerViewAdapter = new ContactsGroupInfoAdapter(this);
        recyclerView.setAdapter(contactsGroupRecyclerViewAdapter);

        setPermissionRequestCallback(this);

        // IVAVATAR
        ivProfileAvatar = (smile.android.api.util.threadpool.profiles.ProfileImageView) findViewById(R.id.ivAvatar);
        ivProfileAvatar.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("contacts_group_ava")));

        // ADDCONTACTS
        ivAddContacts = (smile.android.api.util.images.MyImageView) findViewById(R.id.ivFavorite);
        ivAddContacts.setOnClickListener(this);
        ivAddContacts.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_add_contact")));

        // GROUP DESCRIPTION
        findViewById(R.id.llDescription).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("new_group_chat")));

        // FOCUS
        findViewById(R.id.etGroupName).clearFocus();
        // Together with clearing the name field's focus, keeps the soft keyboard hidden when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }    // OnCreate

    /**
     * Returns the live list itself, so changes made by the caller change the group members.
     */
    public List<ContactInfo> getItems() {
        MobileApplication.toLog(toString(), "onActivityResult getItems()=" + parties);
        return parties;
    }

    /**
     * The back icon cancels, the add icon opens the picker, and tvAction, which passes through the
     * switch's default, runs createGroup.
     */
    public void onClick(View view) {

        switch (view.getId()) {

        case R.id.ivFavorite: { // ADDCONTACTS

            try {

                // CREATE LIST
                List<String> localList = new ArrayList<>();

                // MYUSERID
                localList.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                MyParsel<String> myParsel = new MyParsel<>();
                myParsel.setList(localList);

                Intent intent = new Intent(this, PRAddContactActivity.class);

                intent.putExtra("parties", myParsel);
                intent.putExtra("isWithoutUsers", true);
                intent.putExtra("isWithExternalContacts", true);
                intent.putExtra("isWithOutSlots", true);

                // START
                startActivityForResult(intent, CHAT_EDIT_PARTIES);

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
            return;

        case R.id.ivHome: {     // HOME
            // Back closes the screen with RESULT_CANCELED, so no group is created.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        default:
            break;
        }

        if (view.getId() == R.id.tvAction) {    // OK
            createGroup();
        }
    }    // OnClick

    // Overridden by subclasses to create the group
    protected void createGroup() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result for CHAT_EDIT_PARTIES is handled; a missing Intent returns at
        // once.
        if (requestCode == CHAT_EDIT_PARTIES && resultCode == RESULT_OK) {

            if (data == null) {
                return;
            }

            if (resultCode == RESULT_OK) {

                boolean addAdministrators = data.getBooleanExtra("admins", false);
                MyParsel parsel = (MyParsel) data.getSerializableExtra("parties");

                List<ContactInfo> list = parsel.getList();

                MobileApplication.toLog(toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);

                // A non-empty pick replaces parties rather than adding to it, hides the add icon
                // and shows the member section. Example: a group of three reopened through
                // onListFragmentInteraction and returned with two contacts holds exactly those
                // two. An empty pick leaves parties unchanged and shows the group_warning alert.
                if (!list.isEmpty()) {

                    ivAddContacts.setVisibility(View.GONE);
                    parties.clear();
                    parties.addAll(list);

                    if (findViewById(R.id.group_members_info).getVisibility() == View.GONE) {
                        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                    }

                    // UPDATE
                    contactsGroupRecyclerViewAdapter.loadItems();

                } else {
                    showAlert();
                }
            }
        }

        // The handled result and every other request also reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showAlert() {

        // A one-button warning; the button's listener is empty, so pressing it only closes the
        // dialog, as AlertDialog buttons do by default.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1"))).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning"))).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int offset) {
            }
        }).create();

        // The positive button is restyled in the show listener because AlertDialog.getButton
        // returns null until the dialog is shown; it gets wrap-content size, side margins from
        // alertdialog_margin and the item_title colour.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            layoutParams.setMargins(margin, 0, margin, 0);
            button.setLayoutParams(layoutParams);
            button.setTextColor(ContextCompat.getColor(PRNewContactsGroupBaseActivity.this, R.color.item_title));
        });
        dialog.show();
    }

    /**
     * This and the callback methods below are empty, so those actions do nothing on this screen.
     */
    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openGallery() {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void makeCall(String phone) {

    }

    @Override
    public void sendSms(String phone) {

    }

    @Override
    public void makeAudioCall(Object data) {

    }

    @Override
    public void makeVideoCall(Object data) {

    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Reopens the picker to edit members. The current parties go as user IDs in list order, the
     * mode flag is passed through as mode, and the picked list comes back through onActivityResult
     * under CHAT_EDIT_PARTIES. Example: with two parties the parsel carries two IDs; with none it
     * is empty.
     */
    public void onListFragmentInteraction(boolean mode) {

        try {
            Log.e(getClass().getSimpleName(), "addAdministrators mode=" + mode);

            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", mode);
            intent.putExtra("isWithExternalContacts", true);
            intent.putExtra("isWithOutSlots", true);

            MyParsel parsel = new MyParsel();
            for (ContactInfo p : parties) {
                parsel.addObject(ClientSingleton.getClassSingleton().getUserID(p));
            }

            intent.putExtra("parties", parsel);

            // START
            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }
}
