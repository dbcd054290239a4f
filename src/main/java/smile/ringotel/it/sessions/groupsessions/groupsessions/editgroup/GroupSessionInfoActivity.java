/*
 * Shows and edits the settings of one group session or public channel: its name, description,
 * avatar, favorite star, do-not-disturb switches, and its member and admin lists. onCreate loads
 * the session, fills the views, and snapshots the name, parties and admins so later edits can be
 * compared or rolled back. Member and admin picks come back from AddContactToSession through
 * onActivityResult, which rewrites the session's lists in place and reloads the adapter. Save runs
 * updateSession on a pool thread, which sends an update request only for data that changed. Back
 * restores the snapshots when the lists were edited, and a receiver registered while resumed
 * reloads the list on session events.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.R;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class GroupSessionInfoActivity extends BaseActivity implements View.OnClickListener, OnAddContactListener {
    /**
     * Request code for the contact picker started in onAddMember; its result is matched in
     * onActivityResult.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    /**
     * Request code for the image chooser; its URI goes to ivProfileAvatar, and updateSession later
     * reads the avatar back from that view as a file.
     */
    private final int FILE_SELECT_CODE = 46002;
    private ProfileImageView ivProfileAvatar;
    private FloatingActionButton fabAvatar;
    private RecyclerView recyclerView;
    /**
     * Edited in place by onActivityResult before anything is sent, which is why the snapshot
     * fields below exist.
     */
    private SessionInfo sessionInfo;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private EventBroadcastReceiver eventBroadcastReceiver;
    /**
     * Created with the activity on the main thread, so the delayed finish posted from the pool
     * thread in updateSession runs on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Name at creation; updateSession compares it with the edit field to decide whether a rename
     * request is needed.
     */
    private String oldName;
    /**
     * IDs from the last non-empty member pick; while non-empty, the back button restores the
     * snapshot lists.
     */
    private final List<String> newMembers = new ArrayList<>();
    /**
     * Admin IDs from the last admin pick plus the current user; when non-empty, updateSession
     * sends an update even if no avatar was chosen.
     */
    private List<String> newAdmins = new ArrayList<>();
    /**
     * Filled from the session's parties in onCreate; updateSession diffs against it, and the back
     * button hands it back to the session.
     */
    private final List<ContactInfo> oldMembers = new ArrayList<>();
    /**
     * The admin list as the session returned it in onCreate; the back button gives it back to the
     * session.
     */
    private List<String> oldAdmins = new ArrayList<>();
    /**
     * Flipped on each star tap and then written to the server as the session's "isFavorite"
     * property.
     */
    private boolean isFavorite;
    /**
     * Read once in onCreate; it picks the title, shows the description row, and lets an empty
     * member pick clear the lists.
     */
    private boolean isPublicChannel;
    Handler handler = new Handler();
    /**
     * S1FMT gives the time and S3FMT the day of month in getDateWMonthString.
     */
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    private final SimpleDateFormat S3FMT = new SimpleDateFormat("dd");
    private androidx.appcompat.app.AlertDialog menuAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_activity);
        // The session is looked up by the ID in the launching intent. If that lookup fails, the
        // object parcel held by the singleton is used, and every later line assumes one of the two
        // is non-null.
        String sessionId = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
        if(sessionInfo == null){
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        }
        isPublicChannel = sessionInfo.isPublic();
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        findViewById(R.id.tvSave).setOnClickListener(this);
        MyImageView myImageView = findViewById(R.id.ivHome);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        myImageView.setOnClickListener(this);
        ivProfileAvatar = findViewById(R.id.ivAvatar);
            ivProfileAvatar.setSessionInfo(sessionInfo);
            // The avatar opens the image chooser only when the status is 3 or 1; for any other
            // status it is display-only.
            if(sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 1){
                ivProfileAvatar.setOnClickListener(this);
            }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.group_member_info);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);
        linearLayoutManager.setAutoMeasureEnabled(false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets this activity and can read the lists and status through the public
        // getters below.
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        findViewById(R.id.tvState).setVisibility(View.VISIBLE);
        // Taken before the field is filled, so any edit to the field later shows up as a rename.
        oldName = sessionInfo.getName();

        ((EditText) findViewById(R.id.etGroupName)).setText(sessionInfo.getName());

        try {
            // Built as label8, then label9 only for status 3, then the creation date. For example,
            // status 3 created 5 March at 14:07 gives "<label8> <label9> 05 Mar <label10> 14:07".
            // Other statuses leave two spaces where label9 would be. Failures are only logged, so
            // the screen still opens.
            String title = this.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label8")) + " " +
                    (sessionInfo.getStatus() == 3 ? this.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label9")) : "") +
                    " " + this.getDateWMonthString(sessionInfo.getCreated());
            ((TextView) findViewById(R.id.tvState)).setText(title);
        } catch (Exception ex) {
            MobileApplication.errorToLog(ex);
        }

        // oldMembers is its own list holding the same contact objects; oldAdmins keeps whatever
        // list the session returned.
        oldAdmins = sessionInfo.getAdmins();
        oldMembers.addAll(sessionInfo.getParties());

        final MyImageView ivFavorite = this.findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);

        // A missing property means not a favorite; when present, it is cast to boolean.
        isFavorite = sessionInfo.getProperty("isFavorite") != null && (boolean) sessionInfo.getProperty("isFavorite");

        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(
                isFavorite ? ClientSingleton.getClassSingleton().getRawResourceId("star_send") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

        final TextView textView = this.findViewById(R.id.tvTitle);
        // Passes a string resource ID, so the title is resolved from resources.
        textView.setText(!isPublicChannel ? ClientSingleton.getClassSingleton().getStringResourceId("group_settings") : ClientSingleton.getClassSingleton().getStringResourceId("public_title"));

        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);

            Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo + " status=" + sessionInfo.getStatus() + " isPublicChannel=" + isPublicChannel +
                                    " sessionInfo.getProperty(Constants.IS_FAVORITE)=" + sessionInfo.getProperty("isFavorite"));

        if(isPublicChannel){
            ((EditText) findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());
        }

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);

        // The first switch row appears only for public sessions.
        findViewById(R.id.llSwLabel1).setVisibility(sessionInfo.isPublic() ? View.VISIBLE : View.GONE);

        // The switch is on only when "nodisturb" is present and false and the status is not 5; a
        // missing property leaves it off. The switch therefore means notifications on.
        boolean fl = sessionInfo.getProperty("nodisturb") != null && !((boolean) sessionInfo.getProperty("nodisturb")) &&
                sessionInfo.getStatus() != 5;

            SwitchCompat mSwitch = findViewById(R.id.swLabel1);
            // Tests the switch's own visibility, not its row's.
            if (mSwitch.getVisibility() == View.VISIBLE) {
                mSwitch.setChecked(fl);
                mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        // Writes the inverse of the switch as "nodisturb", on a pool thread; a
                        // failure is only printed and the switch is not reverted.
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "nodisturb", !isChecked);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
            }

            SwitchCompat mSwitch2 = findViewById(R.id.swLabel2);
            if (mSwitch2.getVisibility() == View.VISIBLE) {
                // The second switch shows "nodisturb" directly, and toggling it goes through
                // MobileApplication.noDisturb instead of the connector.
                fl = sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb");
                mSwitch2.setChecked(fl);
                mSwitch2.setOnCheckedChangeListener((buttonView, isChecked) -> MobileApplication.getInstance().noDisturb(sessionInfo, isChecked));
            }
    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume and unregistered in onPause, so at most one is
        // registered at a time.
        eventBroadcastReceiver = new GroupSessionInfoActivity.EventBroadcastReceiver();
        IntentFilter intFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        intFilter.addAction(Constants.IMAGE_LOAD);
        intFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        // API 33 added the registerReceiver overload that takes an export flag; older versions use
        // the two-argument form.
        if(Build.VERSION.SDK_INT>=33) {
            this.registerReceiver(eventBroadcastReceiver, intFilter, Context.RECEIVER_EXPORTED);
        }else{
            this.registerReceiver(eventBroadcastReceiver, intFilter);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the child activity reference held by the application when this screen is
        // destroyed.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivAvatar: {
                showFileChooser(view);
                break;
            }
            case R.id.tvSave:
                try {
                    // updateSession only queues work, so this catch sees scheduling errors, not
                    // failures inside the queued task.
                    updateSession();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case R.id.ivFavorite:
                final MyImageView ivFavorite = this.findViewById(R.id.ivFavorite);
                // The icon changes at once. The server write happens later, and a failure there is
                // only printed, with the star left as it is.
                isFavorite = !isFavorite;
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                ivFavorite.setImageBitmap(imageCache.getSvgBitmap(
                        isFavorite ? ClientSingleton.getClassSingleton().getRawResourceId("star_send") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));

                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        // The lambda reads the field when it runs, so after two quick taps it may
                        // send the later value.
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "isFavorite", isFavorite);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                break;
            case R.id.ivHome:
                // Back always reports a cancel and sends nothing. Lists changed by a pick, or
                // emptied for a public channel, are reset to the snapshots so the local session
                // matches the server again.
                setResult(RESULT_CANCELED);
                if(!newAdmins.isEmpty() || !newMembers.isEmpty()
                        || (isPublicChannel && sessionInfo.getParties().isEmpty() && sessionInfo.getAdmins().isEmpty())){
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(this.toString(), "AddContactActivity requestCode=" + requestCode +
                " resultCode=" + resultCode + " data=" + data);
        ContactInfo contactInfo1 = null;

        switch (requestCode) {
            case ADD_CONTACT_ACTIVITY:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    // "admins" tells which list the picker edited; "parties" carries the picked
                    // user IDs.
                    boolean admins = data.getBooleanExtra("admins", false);
                    MyParsel sl = (MyParsel) data.getSerializableExtra("parties");
                    List<String> list = sl.getList();
                    // An empty pick is ignored for private groups. For a public channel it goes
                    // on, either clearing both lists (member mode) or leaving only the current
                    // user as admin.
                    if(list.isEmpty() && !isPublicChannel) {
                        return;
                    }

                    MobileApplication.toLog(this.toString(), "loadItems admins=" + admins + " list=" + list);

                    if (!admins) {
                            if(list.size() > 0) {
                                // Builds the new party list in order: the picked contacts, then
                                // admins who were not picked, then old parties for which
                                // isMemberOfList is false. For example, pick [B], admins [A, B]
                                // and old parties [C] give [B, A], then C unless isMemberOfList(C)
                                // is true. Contacts that fail to load are logged and skipped.
                                List<ContactInfo> checked = new ArrayList<>();
                                List<String> oldA = sessionInfo.getAdmins();
                                newMembers.clear();
                                newMembers.addAll(list);
                                for (int i = 0; i < newMembers.size(); i++) {
                                    String userID = newMembers.get(i);
                                    try {
                                        contactInfo1 = ClientSingleton.getClassSingleton().getClientConnector().getContact(userID);
                                        checked.add(contactInfo1);
                                    } catch (Exception ex) {
                                        MobileApplication.errorToLog(ex);
                                    }
                                }

                                MobileApplication.toLog(this.toString(), "loadItems newMembers checked=" + checked);

                                // Admins left out of the pick are still kept as parties, so a
                                // member pick cannot drop an admin from the list.
                                for (int i = 0; i < oldA.size(); i++) {
                                    String id = oldA.get(i);
                                    try {
                                        contactInfo1 = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
                                        if (!newMembers.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo1))) {
                                            checked.add(contactInfo1);
                                        }
                                    } catch (Exception ex) {
                                        MobileApplication.errorToLog(ex);
                                    }
                                }

                                MobileApplication.toLog(this.toString(), "loadItems newMembers checked=" + checked);

                                List<ContactInfo> oldP = sessionInfo.getParties();
                                for (ContactInfo contactInfo : oldP) {
                                    boolean b = ClientSingleton.getClassSingleton().isMemberOfList(contactInfo);
                                    if (b) {
                                        continue;
                                    }
                                    checked.add(contactInfo);
                                }

                                MobileApplication.toLog(this.toString(), "loadItems checked=" + checked);

                                sessionInfo.setParties(checked);
                            }else{
                                if(isPublicChannel){
                                    // Clears the pending IDs and empties both lists on the
                                    // session; the back button's public-and-empty clause then
                                    // restores the snapshots.
                                    newMembers.clear();
                                    newAdmins.clear();
                                    sessionInfo.setParties(new ArrayList<>());
                                    sessionInfo.setAdmins(newAdmins);
                                }else {
                                    showAlert();
                                }
                            }
                        } else {
                        // The current user is appended so they stay an admin. The same list object
                        // becomes both newAdmins and the session's admins.
                        list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        newAdmins = list;
                        sessionInfo.setAdmins(list);
                    }
                    MobileApplication.toLog(this.toString(), "loadItems admins=" + sessionInfo.getAdmins() + " parties=" + sessionInfo.getParties());
                    // Runs after any accepted pick, so the adapter re-reads the session's lists.
                    sessionsRecyclerViewAdapter.loadItems();
                }
                break;
            case FILE_SELECT_CODE: {
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    try {
                        // The view takes the URI; a failure to load it is logged and the old
                        // avatar stays.
                        ivProfileAvatar.setUri(uri);
                    } catch (Exception ex) {
                        MobileApplication.errorToLog(ex);
                    }
                }
                break;
            }
        }
        // Called after local handling so results still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFileChooser(View view) {
        // Asks for any openable image through a system chooser. If no app can handle it, a
        // Snackbar is shown instead of crashing.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, this.getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_image_title"))), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(view, "\"Please install a File Manager.\"",
                            Snackbar.LENGTH_LONG)
                    .setAction(this.getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
        }
    }

    @Override
    public void onAddContact(int position, boolean isAdmin) {

    }

    @Override
    public void onAddContact(Object object) {

    }

    private void showAlert() {
        // The positive button has an empty handler, so tapping it only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // Styling is done in onShow because the dialog's buttons are only available after it has
        // been shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button1 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                button1.setLayoutParams(layoutParams);
                button1.setTextColor(ContextCompat.getColor(GroupSessionInfoActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    /**
     * These getters read straight from the session, so they reflect any pick applied in
     * onActivityResult.
     */
    public int getSessionStatus() {
        return sessionInfo.getStatus();
    }

    public List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }

    public List<String> getAdmins() {
        return sessionInfo.getAdmins();
    }

    public void getPublicMembers() {

        // Fetches the channel's members on a pool thread; an empty result leaves the adapter's
        // list unchanged, and errors are only printed.
        ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        List<ContactInfo> members = ClientSingleton.getClassSingleton().getClientConnector().getPublicMembers(sessionInfo);
                        if (!members.isEmpty()) {
                            sessionsRecyclerViewAdapter.updateList(members);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void onAddMember(boolean isAdmin) {
        Intent intent;
        try {
            intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", isAdmin);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            MyParsel<String> sl1 = new MyParsel<>();
            for (String id : sessionInfo.getAdmins()){
                sl1.addObject(id);
            }
            intent.putExtra("admins", sl1);
            MyParsel<String> sl2 = new MyParsel<>();
            for(ContactInfo contactInfo : sessionInfo.getParties()){
                sl2.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            }

            intent.putExtra("parties", sl2);

            this.startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception ex) {
            MobileApplication.errorToLog(ex);
        }
    }

    /**
     * Runs on a pool thread. An empty name shows an alert and returns before anything is sent.
     * Otherwise up to three update requests go out, and the screen closes with RESULT_OK unless
     * the avatar upload failed.
     */
    private void updateSession() {
        ThreadPoolManager.getInstance().execute(() -> {
                    String name = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
                    // Only a zero-length name is rejected; a name made of spaces passes.
                    if (name.length() == 0) {
                        ClientSingleton.showAlert(GroupSessionInfoActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        return;
                    }
                    // The name is set on the session only when it changed; the same comparison
                    // below decides whether a separate request is needed.
                    if (!oldName.equals(name)) {
                        sessionInfo.setName(name);
                    }
                    String description = ((EditText) findViewById(R.id.etDescription)).getText().toString();
                    // Only public channels compare descriptions. A null description counts as "",
                    // so an empty field on a channel without one is no change.
                    boolean descriptionChanged = isPublicChannel && !description.equals(sessionInfo.getDescription() == null ? "" : sessionInfo.getDescription());
                    if (descriptionChanged) {
                        sessionInfo.setProperty("description", description);
                    }

                    // Membership is sent when the party count or the parties differ from the
                    // snapshot taken in onCreate.
                    if (oldMembers.size() != sessionInfo.getParties().size()
                            || !oldMembers.containsAll(sessionInfo.getParties())) {
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, 0, new HashSet<>(sessionInfo.getParties()), false);
                    }
                    // true when an update request was already sent below, so a rename needs no separate request
                    boolean avatarChanged = false;
                    boolean avatarFailed = false;
                    File file = ivProfileAvatar.getAvatarFile();
                    if (file != null && file.exists()) {
                        avatarChanged = true;
                        try{
                            // Uploads the file first, then sends an update with the last flag
                            // true, then broadcasts event 3 for this session so listeners reload.
                            ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);
                            SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), true);
                            Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                            intent.putExtra("event", 3);
                            intent.putExtra("sessionId", sessionInfo.getSessionId());
                            sendBroadcast(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                            // After a failed upload the flag is reset so a rename request below
                            // can still go out, but the early return keeps the screen open.
                            avatarChanged = false;
                            avatarFailed = true;
                            ClientSingleton.showAlert(GroupSessionInfoActivity.this, String.valueOf(e.getLocalizedMessage()),
                                    getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        }
                    } else {
                        // A pending admin pick needs its own update request when there is no
                        // avatar request.
                        if(!newAdmins.isEmpty()){
                            avatarChanged = true;
                            SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), false);
                        }else{
                            avatarChanged = false;
                        }
                    }
                    // Rename-only case: nothing above sent an update, so the new name or
                    // description needs its own request.
                    if (!avatarChanged) {
                        if (!oldName.equals(name) || descriptionChanged) {
                            SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), false);
                        }
                    }
                    if (avatarFailed) {
                        return;
                    }
                    // Reached only when there was no failed upload; RESULT_OK tells the caller
                    // something may have changed, and finish runs on the main thread 150 ms later.
                    setResult(RESULT_OK);
                    mHandler.postDelayed(() -> finish(), 150L);
                });
    }

    /**
     * Day, first three characters of the full month name in the default locale, a label, then
     * HH:mm. For example, 5 March at 14:07 gives "05 Mar <label> 14:07". A month name shorter than
     * three characters is used whole.
     */
    public String getDateWMonthString(long milliseconds) {
        // The full month name is formatted in the default locale, then cut to at most three
        // characters.
        String v2 = new SimpleDateFormat("MMMM").format(milliseconds);
        return S3FMT.format(milliseconds) + " " + v2.substring(0, Math.min(3, v2.length())) + " " + this.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10")) + " " + S1FMT.format(milliseconds);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume; no session events are handled while paused.
        this.unregisterReceiver(eventBroadcastReceiver);
    }

    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // IMAGE_LOAD and CONTACT_IMAGE_CHANGED are also registered, but only session events
            // trigger a reload here.
            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }
}
