/*
 * Shared form for creating a group or public chat: it loads the layout and sets the title, name
 * hint and description field from the isPublicChannel intent extra. It keeps the chosen members
 * (parties) and admin ids (admins), which subclasses turn into a session in createGroup. Both
 * lists are edited in AddContactToSession, opened either from the favorite icon while there are no
 * members or from onListFragmentInteraction, and each result replaces one of the two lists in
 * onActivityResult. The avatar image comes through a storage-permission check and the system
 * content chooser. The adapter is built with this activity and reloaded after each member change.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;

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
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;

public class NewSessionActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * Request code shared by both ways of opening the contact picker, so a single onActivityResult
     * branch handles either result.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;
    private final int appWidth = -1;
    private final int appHeight = -1;

    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;

    private AppBarLayout appBarLayout;

    /**
     * Holds the picked avatar; subclasses read its file when they create the session.
     */
    protected ProfileImageView ivProfileAvatar;
    private MyImageView ivFavorite;

    private LinearLayout llFabs;

    /**
     * Sent with the new session as the isFavorite property; the star icon toggles it once members
     * exist.
     */
    protected boolean isFavorite = false;
    /**
     * Set once from the intent in onCreate; it decides the title, the name hint and whether the
     * description field shows.
     */
    protected boolean isPublicChannel = false;

    /**
     * Contacts chosen as members; each member-mode picker result replaces the whole list.
     */
    protected List<ContactInfo> parties  = new ArrayList<>();
    /**
     * User ids of admins; an admin-mode picker result replaces the list, and subclasses add the
     * current user before creating the session.
     */
    protected List<String> admins  = new ArrayList<>();

    private final int ADD_CONTACT_ACTIVITY = 45001;
    private final int FILE_SELECT_CODE = 45002;

    private final Handler mHandler;

    private final boolean dismissPause = false;

    public NewSessionActivity() {
        mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_activity);

        // The extra must be read before the views below, because the title, hint and description
        // visibility all depend on it.
        Intent intent = getIntent();
        if (intent.hasExtra("isPublicChannel")) isPublicChannel = intent.getBooleanExtra("isPublicChannel", false);

        ImageCache cache = MobileApplication.getInstance().getImageCache();

        findViewById(R.id.tvSave).setOnClickListener (this);

        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener (this);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        // Registers this activity as the PermissionRequestCallback held by the base activity.
        setPermissionRequestCallback(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        // Starts with no session, since none exists until createGroup runs.
        ivProfileAvatar.setSessionInfo(null);
        ivProfileAvatar.setOnClickListener(this);

        ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // Starts with the add-user icon: until there are members, tapping it opens the contact
        // picker instead of toggling favorite.
        ivFavorite.setImageBitmap(cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("add_user_dark_night")));

        findViewById(R.id.llDescription).setVisibility(!isPublicChannel ? View.GONE :  View.VISIBLE);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(!isPublicChannel ? ClientSingleton.getClassSingleton().getStringResourceId("new_group_chat") : ClientSingleton.getClassSingleton().getStringResourceId("new_public_chat")));

        TextInputEditText etGroupName = findViewById(R.id.etGroupName);
        etGroupName.setHint(getString(!isPublicChannel ? ClientSingleton.getClassSingleton().getStringResourceId("group_label0") : ClientSingleton.getClassSingleton().getStringResourceId("public_label0")));
    }

    public boolean isPublicChannel() {
        return  isPublicChannel;
    }

    @Override
    public void onClick(View view) {

        Intent intent;
        switch (view.getId()) {
            case R.id.tvSave:
                // The base version does nothing; each subclass supplies the real creation.
                createGroup();
                break;
            case R.id.ivHome:
                // Cancel reports RESULT_CANCELED to the caller and closes without creating
                // anything.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.ivAvatar:
                // The file chooser opens only after the storage permission check passes.
                showExternalStoragePermission(this::showFileChooser);
                break;
            case R.id.ivFavorite:
                // With no members yet, the icon works as an add-members button: it opens the
                // picker seeded with the current user's id and leaves favorite unchanged.
                if (parties.isEmpty()) {
                    try {
                        List<String> list = new ArrayList<>();
                        list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                        MyParsel<String> parcelable = new MyParsel<>();
                        parcelable.setList(list);

                        intent = new Intent(this, AddContactToSession.class);
                        intent.putExtra("parties", parcelable);
                        // Unlike onListFragmentInteraction, no mode or admins extras are sent.
                        startActivityForResult(intent, CHAT_EDIT_PARTIES);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    return;
                }
                // Example: with members present and isFavorite false, a tap sets it true and shows
                // star_send; the next tap sets it false and shows mess_menu_star again.
                isFavorite = !isFavorite;

                ivFavorite.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isFavorite ?
                        ClientSingleton.getClassSingleton().getRawResourceId("star_send") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));
                break;
        }
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the activity's members.
     */
    public List<ContactInfo> getItems() {
        return parties;
    }

    public List<String> getAdmins() {
        return admins;
    }

    /**
     * Empty here, so Save on this class alone creates no session.
     */
    protected void createGroup (){}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // The picked image's URI goes to the avatar view; a cancelled pick leaves the
                    // current avatar in place.
                    Uri uri = data.getData();
                    ivProfileAvatar.setUri(uri);
                }
                break;

            case CHAT_EDIT_PARTIES:
                // A cancelled picker breaks out and still reaches super; a missing result Intent
                // returns without calling super.
                if (resultCode != RESULT_OK) break;
                if (data == null) return;

                if (resultCode == RESULT_OK) {
                    // The admins flag picks which list the returned ids replace, and it defaults
                    // to members.
                    boolean addAdministrators = data.getBooleanExtra("admins", false);
                    List<String> list = ((MyParsel<String>) data.getSerializableExtra("parties")).getList();
                    MobileApplication.toLog(this.toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);

                    // An empty selection leaves both lists untouched and shows the warning dialog
                    // instead.
                    if (list.size() > 0) {
                        // Example: with the flag false and ids [a, b], parties is cleared and
                        // refilled with the contacts for a and b, while admins stays as it was.
                        if (addAdministrators) admins.clear();
                        else parties.clear();

                        for (int i = 0; i < list.size(); i++) {
                            String object = list.get(i);
                            try {
                                // A failed lookup is logged and skipped, so the list can end up
                                // shorter than the ids that came back.
                                ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(object);

                                if (addAdministrators) admins.add(ClientSingleton.getClassSingleton().getUserID(contact));
                                else parties.add(contact);

                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        }
                        // Members can be empty here after an admin-mode result or when every
                        // lookup failed; the members panel then hides and the adapter is not
                        // reloaded.
                        if (parties.isEmpty()) {
                            if (findViewById(R.id.group_members_info).getVisibility() == View.VISIBLE)
                                findViewById(R.id.group_members_info).setVisibility(View.GONE);
                            break;
                        }
                        if (findViewById(R.id.group_members_info).getVisibility() == View.GONE)
                            findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

                        // Switches the icon from add-user to the unselected star, so later taps
                        // toggle favorite.
                        ivFavorite.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

                        // Reloads the adapter after the lists change.
                        sessionsRecyclerViewAdapter.loadItems();
                    } else showAlert();
                }
        }

        // Reached for every request code except the early return on a null picker result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void showFileChooser() {
        // Asks for any openable image; the result comes back under FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // If no app can handle the chooser, the exception is caught and nothing is shown.
            startActivityForResult(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_image_title"))), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Warns that the selection came back empty; the single button only dismisses the dialog.
     */
    public void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1"))).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        // The dialog's button exists only once it is shown, so its margins and text color are set
        // in the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // The margin comes from the alertdialog_margin dimension and is applied to the
                // left and right only.
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);

                btnNegative.setLayoutParams(layoutParams);
                btnNegative.setTextColor(ContextCompat.getColor(NewSessionActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Opens the picker in admin or member mode, sending the current admin ids and the member user
     * ids built from parties; the result returns under CHAT_EDIT_PARTIES.
     */
    public void onListFragmentInteraction(boolean addAdministrators) {
        try {
            Log.e(this.getClass().getSimpleName(), "addAdministrators mode=" + addAdministrators);
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", addAdministrators);
            MyParsel<String> list = new MyParsel<>();
            for (String admin : admins) {
                list.addObject(admin);
            }
            intent.putExtra("admins", list);

            MyParsel<String> parcelable = new MyParsel<>();
            for (ContactInfo contact : parties) {
                parcelable.addObject(ClientSingleton.getClassSingleton().getUserID(contact));
            }
            intent.putExtra("parties", parcelable);
            Log.e(this.getClass().getSimpleName(), String.valueOf(list.getList()));

            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    /**
     * Of these PermissionRequestCallback methods, only openGallery does anything; the rest have
     * empty bodies.
     */
    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openGallery() {
        // Goes straight to the chooser, with no permission check of its own.
        showFileChooser();
    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void makeAudioCall(Object id) {

    }

    @Override
    public void makeVideoCall(Object id) {

    }

    @Override
    public void makeCall(String username) {

    }

    @Override
    public void sendSms(String number) {
    }
}
