/*
 * Shows a group chat session's settings and lets the user edit its name, avatar, description
 * (public channels only), favourite flag, notification switch, members and admins. onCreate
 * snapshots the session's admins and parties into oldAdmins and oldMembers and copies them into
 * newAdmins and newMembers. GroupSessionInfoAdapter reads the new lists through getItems and
 * getAdmins, and onActivityResult rewrites them with what PRAddContactActivity returns. Saving
 * through tvAction runs updateSession on a pool thread, which uploads the avatar, applies the name
 * and description, writes the lists into the session, sends the update and closes. Going back
 * through ivHome puts the old lists back. A receiver registered in onResume and removed in onPause
 * reloads the adapter on session events.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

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
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class PRGroupSessionInfoActivity extends BaseActivity implements View.OnClickListener, OnAddContactListener {
    private FloatingActionButton fabAvatar;

    private ProfileImageView ivProfileAvatar;

    private boolean isFavorite;

    /**
     * Working lists that the adapter shows and updateSession sends. In the old lists, oldMembers
     * is also re-filtered after each contact-picker result, and both old lists are written back
     * into the session when the user leaves through ivHome.
     */
    private final List<ContactInfo> newMembers = new ArrayList<>();
    private final List<String> newAdmins = new ArrayList<>();
    private final List<ContactInfo> oldMembers = new ArrayList<>();
    private final List<String> oldAdmins = new ArrayList<>();

    private RecyclerView recyclerView;

    private SessionInfo sessionInfo;

    private AlertDialog menuAlertDialog;

    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private EventBroadcastReceiver eventBroadcastReceiver;

    /**
     * Request codes that onActivityResult uses to tell a contact-picker result from an
     * image-chooser result.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int FILE_SELECT_CODE = 46002;

    private final Handler mHandler;

    private String oldName;

    Handler handler;
    {
        mHandler =  new Handler();
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rp_group_session_scrolling_activity);

        systemBarBackgroundsColor = R.color.tabColor;
        setStatusBarColor(true);

        // The session is looked up by the id in the intent extra. If none exists, the object last
        // stored in ClientSingleton's parcel slot is used, which is the slot makeCall fills. The
        // rest of onCreate dereferences sessionInfo, so one of the two must yield a session.
        String session = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(session);
        if(sessionInfo == null){
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        }
        findViewById(R.id.llSearch).setVisibility(View.GONE);

        // Dialog type 3 is excluded, so a public session of that type is handled like a private
        // group: no description row and the "group_settings" title.
        isPublicChannel = sessionInfo.isPublic() && sessionInfo.getDialogType() != 3;

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView myImageView = (MyImageView) findViewById(R.id.ivHome);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        myImageView.setOnClickListener(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(sessionInfo);

        // Old and new lists start from the same session data, so an untouched screen saves the
        // same admins and parties it loaded.
        oldAdmins.addAll(sessionInfo.getAdmins());
        oldMembers.addAll(sessionInfo.getParties());
        newAdmins.addAll(sessionInfo.getAdmins());
        newMembers.addAll(sessionInfo.getParties());

        if(sessionInfo.getStatus() == 3 && newAdmins.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
            newAdmins.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        }
        // The current user always heads the working member list while the screen is open.
        // updateSession removes them again before sending, and this check relies on ContactInfo
        // equality.
        if(!newMembers.contains(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false))){
            newMembers.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
        }

        // Only sessions with status 3 or 1 get a tappable avatar and the save action. Because of
        // the check below, status 1 can save but cannot rename, while status 3 can do both.
        if(sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 1){
            ivProfileAvatar.setOnClickListener(this);

            ((TextView) findViewById(R.id.tvAction)).setText(
                    ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes"));
            findViewById(R.id.tvAction).setOnClickListener(this);
            findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        }

        if(sessionInfo.getStatus() != 3){
            ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etGroupName), ContextCompat.getColor(this, R.color.white));
            findViewById(R.id.etGroupName).setEnabled(false);
        }

        // Keeps the keyboard closed when the screen opens, even though etGroupName may be
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.group_member_info);
        MyLinearLayoutManager mLayoutManager = new MyLinearLayoutManager(recyclerView);
        mLayoutManager.setAutoMeasureEnabled(false);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(mLayoutManager);
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        findViewById(R.id.tvState).setVisibility(View.VISIBLE);
        // Kept so updateSession only calls setName when the text actually differs.
        oldName = sessionInfo.toString();
        ((EditText) findViewById(R.id.etGroupName)).setText(sessionInfo.toString());

        // Builds label8, then label9 only for status 3, then the creation date. When status is not
        // 3 the empty middle part leaves two spaces, giving for example "<group_label8>  05 Mar
        // <group_label10> 14:07". Any failure is logged and the state text is left unset.
        try{
            StringBuilder sb = new StringBuilder();
            sb.append(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label8")))
                    .append(" ")
                    .append(sessionInfo.getStatus() == 3? getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label9")) : "")
                    .append(" ")
                    .append(getDateWMonthString(sessionInfo.getCreated()));
            ((TextView) findViewById(R.id.tvState)).setText(sb.toString());
        }catch (Exception e){
            MobileApplication.errorToLog(e);
        }

        MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // An absent property counts as not favourite. The cast unboxes the stored value, so it
        // must be a Boolean.
        isFavorite = sessionInfo.getProperty("isFavorite") != null && (boolean) sessionInfo.getProperty("isFavorite");
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite? ClientSingleton.getClassSingleton().getRawResourceId("star_send") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));
        ((TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId(!isPublicChannel? "group_settings" : "public_title"));

        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);

        Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo +
                " sessionInfo.getSessionId()=" + sessionInfo.getSessionId() + " status=" + sessionInfo.getStatus() +
                " isPublicChannel=" + isPublicChannel + " sessionInfo.getProperty(Constants.IS_FAVORITE)=" + sessionInfo.getProperty("isFavorite") +
                "\nsessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled() +
                "\nsessionInfo.getAdmins()=" + sessionInfo.getAdmins() + "\nsessionInfo.getParties()=" + sessionInfo.getParties() +
                "\n sessionInfo.getDialogType()=" + sessionInfo.getDialogType());

        // Only a status-3 session can edit the description, and clearing focus stops the field
        // from opening the keyboard.
        if(isPublicChannel){
            ((EditText)findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());
            findViewById(R.id.etDescription).setEnabled(sessionInfo.getStatus() == 3);
            ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etDescription), ContextCompat.getColor(this, R.color.white));
            findViewById(R.id.etDescription).clearFocus();
        }

        // swLabel2 is always hidden and swLabel1 appears only for public channels. For a private
        // group, notifications count as on only when "nodisturb" is present and false and the
        // status is not 5.
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);
        boolean notification = isPublicChannel ? sessionInfo.isNotificationEnabled() : sessionInfo.getProperty("nodisturb") != null && !(boolean) sessionInfo.getProperty("nodisturb") &&
                sessionInfo.getStatus() != 5;
        SwitchCompat swNotification = (SwitchCompat)findViewById(R.id.swLabel1);
        if(swNotification.getVisibility() == View.VISIBLE) {
            swNotification.setChecked(notification);
            // A checked switch means notifications on, so "nodisturb" is stored as the inverse.
            // The call runs on the pool thread, and a failure is only printed, leaving the switch
            // in its new position.
            swNotification.setOnCheckedChangeListener((compoundButton, isChecked) -> ThreadPoolManager.getInstance().execute(() -> {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "nodisturb", !isChecked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }

        SwitchCompat swNotification2 = (SwitchCompat)findViewById(R.id.swLabel2);
        if(swNotification2.getVisibility() == View.VISIBLE) {
            // Unlike swLabel1, a checked state here means "nodisturb" is true, and the change goes
            // through MobileApplication.noDisturb instead of a session property.
            swNotification2.setChecked(sessionInfo.getProperty("nodisturb") != null && (boolean) sessionInfo.getProperty("nodisturb"));
            swNotification2.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                MobileApplication.getInstance().noDisturb(sessionInfo, isChecked);
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the session id so a recreated activity can look the same session up again.
        savedInstanceState.putString("sessionId", sessionInfo.getSessionId());
        Log.e(getClass().getSimpleName(), "onSaveInstanceState sessionId = " + sessionInfo.getSessionId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        String sessionId = savedInstanceState.getString("sessionId");
        // If the lookup finds nothing, the session chosen in onCreate is kept.
        SessionInfo restored = ClientSingleton.getClassSingleton().getExistSession(sessionId);
        if (restored != null) {
            sessionInfo = restored;
        }
        Log.e(getClass().getSimpleName(), "onRestoreInstanceState sessionId = " + sessionId + " : " + sessionInfo);
    }

    /**
     * Set once in onCreate and exposed through isPublicChannel(). Later code uses it to choose the
     * description, notification and empty-member behaviour.
     */
    private boolean isPublicChannel;

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onResume(){
        super.onResume();

        // A fresh receiver is created on every resume and must be matched by the unregister in
        // onPause. From Android 13 the platform asks runtime receivers to state whether they are
        // exported, so the flag is passed explicitly there.
        eventBroadcastReceiver = new EventBroadcastReceiver();
        IntentFilter filter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        filter.addAction(Constants.IMAGE_LOAD);
        filter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(eventBroadcastReceiver, filter);
        }
    }

    /**
     * Only SESSIONS_EVENT triggers a reload of the member list. The other filtered actions fall
     * through without effect.
     */
    class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity that MobileApplication holds as its current child when this screen
        // goes away.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivAvatar:
                showFileChooser(v);
                break;
            case R.id.ivFavorite:
                MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);
                // The flag and icon flip at once. The server call runs on the pool thread and its
                // failure is only printed, so the icon is not reverted.
                isFavorite = !isFavorite;
                ivFavorite.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap( isFavorite? ClientSingleton.getClassSingleton().getRawResourceId("star_send") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star")));
                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "isFavorite", isFavorite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
            case R.id.ivHome:
                // newMembers holds at least the current user from onCreate, so the revert runs
                // unless the public-channel branch of onActivityResult has emptied both lists. In
                // that branch the session parties were already cleared.
                if(!newAdmins.isEmpty() || !newMembers.isEmpty()){
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                // Leaving this way sends RESULT_CANCELED and never calls updateSession, so name,
                // avatar and list edits are discarded.
                closeActivity(Activity.RESULT_CANCELED);
                break;
            case R.id.tvAction:
                try {
                    updateSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(this.toString(), "AddContactActivity requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        switch (requestCode) {
            case ADD_CONTACT_ACTIVITY:
                // Result code 1 rebuilds the lists from the members of oldMembers that
                // isMemberOfList rejects. In member mode they follow the current user; in admin
                // mode only the current user's id is kept, and only for status 3. If no such
                // member exists, the group warning is shown and nothing changes.
                if (resultCode == 1) {
                    final List<ContactInfo> list = oldMembers.stream().filter(x -> !ClientSingleton.getClassSingleton().isMemberOfList(x)).collect(Collectors.toList());
                    if(!list.isEmpty()){
                        boolean admins = data.getBooleanExtra("admins", false);
                        MobileApplication.toLog(this.toString(), "AddContactActivity admins=" + admins + " list=" + list);
                        if (!admins) {
                            newMembers.clear();
                            newMembers.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
                            newMembers.addAll(list);
                        } else {
                            newAdmins.clear();
                            if (sessionInfo.getStatus() == 3) {
                                newAdmins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                            }
                        }

                        sessionsRecyclerViewAdapter.loadItems();
                    }else{
                        showAlert();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK carries the picked contacts as a MyParsel under "parties" and the
                    // mode under "admins". An empty pick on a private group returns without any
                    // change.
                    if (data == null) {
                        return;
                    }
                    boolean admins = data.getBooleanExtra("admins", false);

                    List<ContactInfo> parties = ((MyParsel<ContactInfo>) data.getSerializableExtra("parties")).getList();

                    if(parties.isEmpty() && !isPublicChannel) {
                        return;
                    }
                    MobileApplication.toLog(getClass().getSimpleName(), "loadItems admins=" + admins + " list=" + parties);
                    if (!admins) {
                        // A non-empty pick replaces the members, sorted, with the current user put
                        // back in front. It also drops each admin whose id no longer matches a
                        // member, walking backwards so a removal never shifts an index still to be
                        // visited. Finally it appends the oldMembers that isMemberOfList rejects.
                        if (parties.size() > 0) {
                            newMembers.clear();
                            newMembers.addAll(parties);
                            Collections.sort(newMembers);

                            newMembers.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
                            List<String> ids = newMembers.stream().map(e -> ClientSingleton.getClassSingleton().getUserID(e)).collect(Collectors.toList());
                            for (int i = newAdmins.size()-1; i > -1; i--) {
                                if (!ids.contains(newAdmins.get(i))) {
                                    newAdmins.remove(i);
                                }
                            }

                            List<ContactInfo> list = oldMembers.stream().filter(x -> !ClientSingleton.getClassSingleton().isMemberOfList(x)).collect(Collectors.toList());
                            newMembers.addAll(list);
                            MobileApplication.toLog(this.toString(), "loadItems newMembers=" + newMembers);
                        } else {
                            // An empty pick only reaches this branch for a public channel. It
                            // clears both working lists and the session's parties at once, before
                            // any save.
                            if (isPublicChannel){
                                newMembers.clear();
                                newAdmins.clear();
                                sessionInfo.setParties(new ArrayList<ContactInfo>());
                            }else {
                                showAlert();
                            }
                        }
                    } else {
                        // The sort runs after the current user's id is inserted, so that id does
                        // not stay first. For example, user "u5" with status 3 and picked ids "u9"
                        // and "u2" gives "u5", "u9", "u2", which sorts to "u2", "u5", "u9".
                        newAdmins.clear();
                        if (sessionInfo.getStatus() == 3) {
                            newAdmins.add(0, ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        }
                        for (int i = 0; i < parties.size(); i++) {
                            newAdmins.add(ClientSingleton.getClassSingleton().getUserID(parties.get(i)));
                        }
                        Collections.sort(newAdmins);
                    }
                    MobileApplication.toLog(this.toString(), "loadItems admins=" + newAdmins + " parties=" + newMembers);
                    sessionsRecyclerViewAdapter.loadItems();
                }
                break;
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    try {
                        // The chosen image is only handed to the avatar view here. updateSession
                        // later uploads whatever file getAvatarFile returns.
                        ivProfileAvatar.setUri(uri);

                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                break;
        }
        // Called after the switch, so the base class still sees every result, including the early
        // returns' cases only when they do not return first.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFileChooser(View v) {
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream. When no app
        // can handle the chooser, a snackbar replaces it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Create the Intent for Activity Chooser
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_image_title"))),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(v, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
        }
    }

    /**
     * Shows the group warning with one button that only dismisses it.
     */
    private void showAlert(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        // The dialog's buttons exist only once it is shown, so their margins and text colour are
        // set in the show listener instead of on the builder.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = ((AlertDialog)arg0).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams layoutParams    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimen = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(dimen, 0, dimen, 0);
                btn.setLayoutParams(layoutParams);
                btn.setTextColor(ContextCompat.getColor(PRGroupSessionInfoActivity.this, R.color.item_title));
            }

        });
        alertDialog.show();
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns the live working list, not a copy, so changes made through it are what updateSession
     * sends. getAdmins below works the same way.
     */
    public List<ContactInfo> getItems() {
        return newMembers;
    }

    public List<String> getAdmins() {
        return newAdmins;
    }

    /**
     * Fetches the public channel's members on the pool thread. An empty result leaves the
     * adapter's list unchanged, and errors are only printed.
     */
    public void getPublicMembers(){
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                List<ContactInfo> list = ClientSingleton.getClassSingleton().getClientConnector().getPublicMembers(sessionInfo);
                Log.e(getClass().getSimpleName(), "getPublicMembers list=" + list);
                if (!list.isEmpty()) {
                    sessionsRecyclerViewAdapter.updateList(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onAddContact(Object object) {
    }

    @Override
    public void onAddMember(boolean admins) {
        // Passes the mode flag, the session id and the current admin and member ids to
        // PRAddContactActivity. Member ids come from getUserID, so the current user heads the
        // list. The picker's answer returns through onActivityResult under ADD_CONTACT_ACTIVITY.
        try {
            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", admins);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            MyParsel<String> myAdmins = new MyParsel<>();
            for (String admin : newAdmins) {
                myAdmins.addObject(admin);
            }
            intent.putExtra("admins", myAdmins);
            MyParsel<String> myMembers = new MyParsel<>();
            for (ContactInfo info : newMembers) {
                myMembers.addObject(ClientSingleton.getClassSingleton().getUserID(info));
            }
            intent.putExtra("parties", myMembers);
            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        }catch (Exception e){
            MobileApplication.errorToLog(e);
        }
    }

    private void updateSession(){
        // Everything below runs on a pool thread, so closeActivity posts its finish to the main
        // looper.
        ThreadPoolManager.getInstance().execute(() -> {
            String name = ((EditText)findViewById(R.id.etGroupName)).getText().toString();
            // An empty name shows a warning and returns before any change to the avatar, the
            // session or the lists.
            if(name.length() == 0){
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                return;
            }
            File file = ivProfileAvatar.getAvatarFile();
            // The avatar is uploaded first. On success, a SESSIONS_EVENT with event 3 is
            // broadcast, which this screen's own receiver also handles while registered. On
            // failure, the error is shown and the save stops before the name and lists are
            // touched.
            if(file != null && file.exists()){
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, file);
                    Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                    intent.putExtra("event", 3);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    sendBroadcast(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.showAlert(this, String.valueOf(e.getLocalizedMessage()),
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return;
                }
            }

            if(!oldName.equals(name)){
                sessionInfo.setName(name);
            }
            String description = ((EditText)findViewById(R.id.etDescription)).getText().toString();
            // A null description counts as empty, so clearing an unset description sends nothing.
            // Only public channels write the property.
            if(isPublicChannel && !description.equals(sessionInfo.getDescription() == null ? "" : sessionInfo.getDescription())){
                sessionInfo.setProperty("description", description);
            }
            Log.e(getClass().getSimpleName(), "updateSession 1 newAdmins=" + newAdmins + " newMembers=" + newMembers);
            // Removes the current user that onCreate and onActivityResult put into the working
            // lists, so the session gets only the other admins and parties. List.remove(Object)
            // drops just the first match.
            newAdmins.remove(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
            newMembers.remove(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
            Log.e(getClass().getSimpleName(), "updateSession 2 newAdmins=" + newAdmins + " newMembers=" + newMembers);

            sessionInfo.setAdmins(newAdmins);
            sessionInfo.setParties(newMembers);

            // The parties go out as a HashSet, so duplicate entries collapse into one before
            // sending.
            SendRequest.updateSession(this, sessionInfo,  0, new HashSet<>(sessionInfo.getParties()), false);
            closeActivity(Activity.RESULT_OK);
        });
    }

    private final SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    private final SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

    /**
     * Uses the default locale and time zone. For example, 5 March at 14:07 with an English locale
     * gives "05 Mar <group_label10> 14:07". A month name shorter than three characters is used
     * whole.
     */
    public String getDateWMonthString(long m) {
        // SimpleDateFormat.format accepts the Long as epoch milliseconds, and "MMMM" yields the
        // full month name, which the next line shortens.
        String month = new SimpleDateFormat("MMMM").format(m);
        return S3FMT.format(m) + " " + month.substring(0, Math.min(3, month.length())) + " " + getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10")) + " " + S1FMT.format(m);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so each receiver instance is registered exactly
        // once at a time.
        unregisterReceiver(eventBroadcastReceiver);
    }

    private void closeActivity(int action) {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Posting to the main looper lets updateSession call this from its pool thread. The result
        // and finish then run on the UI thread after a 50 ms delay.
        new Handler(getMainLooper()).postDelayed(() -> {
            setResult(action);
            finish();
        }, 50);
    }

    public void makeCall(ContactInfo contactInfo, boolean video) {
        showOutgoingCallPermission(() -> {
            try {
                // Stores the session in ClientSingleton's parcel slot before the call starts, the
                // same slot onCreate falls back on when the session id lookup fails.
                ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                MobileApplication.makeAudioCall(this, contactInfo, video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onAddContact(int i, boolean sip) {
    }
}
