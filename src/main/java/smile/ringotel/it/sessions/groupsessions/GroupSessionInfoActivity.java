/*
 * Shows and edits one group chat session: its name, avatar, do-not-disturb flag, members and
 * admins. onCreate looks the session up in ClientSingleton by the "sessionId" extra and fills the
 * views. It also keeps the old name, admins and members, so the back button can undo list edits.
 * Picking members or admins launches AddContactToSession, and the result rewrites sessionInfo's
 * lists in place before the adapter reloads. A picked avatar image is decoded on a worker thread
 * into currenticon. The done button runs updateSession on a worker thread, which sends the changes
 * and then finishes the activity after a short delay.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

/**
 * Receives clicks from the done, back and avatar buttons, and the AddMembers callback that opens
 * the contact picker for members or admins.
 */
public class GroupSessionInfoActivity extends PermissionRequestActivity implements View.OnClickListener, AddMembers {

    /**
     * App bar size in pixels, set by the layout listener; stays -1 until the first layout pass and
     * is used as the target size for avatar thumbnails.
     */
    private int appWidth = -1;
    private int appHeight = -1;

    private SwitchCompat swLabel2;

    private AppBarLayout appBarLayout;
    private FloatingActionButton fabAvatar;
    private FloatingActionButton fab;
    private LinearLayout llFabs;

    /**
     * The session object held by ClientSingleton; member and admin picks and the name edit change
     * it directly rather than a copy.
     */
    private SessionInfo sessionInfo;
    /**
     * User ids from the latest member pick; cleared and refilled on each pick, and a non-empty
     * list tells the back button to restore the old lists.
     */
    private final List<String> newMembers = new ArrayList<String>();
    /**
     * Replaced by the list from the latest admin pick; when non-empty it triggers the restore on
     * back and an extra update request in updateSession.
     */
    private List<String> newAdmins = new ArrayList<String>();

    /**
     * Snapshot of the parties at creation, filled with addAll, so it keeps its own list even after
     * sessionInfo.setParties swaps the session's list.
     */
    private final List<ContactInfo> oldMembers = new ArrayList<ContactInfo>();
    private List<String> oldAdmins = new ArrayList<String>();

    /**
     * Image file chosen for the new avatar; written by the setUserIcon worker thread and uploaded
     * by updateSession only if it exists.
     */
    private File currenticon;
    private String oldName;

    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;

    /**
     * Request codes that onActivityResult uses to tell a contact-picker result from an
     * image-chooser result.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int FILE_SELECT_CODE = 46002;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; the worker threads below use it to touch views.
     */
    private final Handler mHandler = new Handler();
    private final ViewTreeObserver.OnGlobalLayoutListener ogl =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs after the first layout, when the app bar has real dimensions, so
                    // getAvatar can scale the stored avatar to fit it.
                    appWidth = appBarLayout.getWidth();
                    appHeight = appBarLayout.getHeight();
                    getAvatar();
                    // removeOnGlobalLayoutListener exists from API 16 on; older releases only have
                    // the deprecated removeGlobalOnLayoutListener. Removing the listener makes the
                    // size capture and avatar load happen once.
                    if (Build.VERSION.SDK_INT > 15) {
                        appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_scrolling_activity);

        // The session must already exist in ClientSingleton; the code reads sessionInfo
        // immediately with no null check.
        String callerId = getIntent().getStringExtra("sessionId");
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(callerId);
        final ImageCache bcash = MobileApplication.getInstance().getImageCache();

        MobileApplication.toLog(toString() ,"status="+sessionInfo.getStatus());

        fabAvatar = (FloatingActionButton) findViewById(R.id.fabAvatar);

        Bitmap bitmap = bcash.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("cam_blue"), false);
        fabAvatar.setImageBitmap(bitmap);
        fabAvatar.setOnClickListener(this);
        fabAvatar.show();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();

        MyImageView icon = (MyImageView) findViewById(R.id.ivAction);
        Bitmap bitmap10;
        if (!ClientSingleton.IS_DARK_THEME) {
            bitmap10 = bcash.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_done"));
        }else{
            bitmap10 = bcash.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        }
        icon.setImageBitmap(bitmap10);
        icon.setOnClickListener(this);
        icon.setVisibility(View.VISIBLE);

        MyImageView icon2 = (MyImageView) findViewById(R.id.ivHome);
        Bitmap bitmap2;
        if (!ClientSingleton.IS_DARK_THEME) {
            bitmap2 = bcash.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back"));
        }else{
            bitmap2 = bcash.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night"));
        }
        icon2.setImageBitmap(bitmap2);
        icon2.setOnClickListener(this);

        MyImageView avatar = (MyImageView) findViewById(R.id.ivDefaultAvattar);
        int resid;
        if (ClientSingleton.IS_DARK_THEME) {       
            resid = ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group");
        }else{
            resid = ClientSingleton.getClassSingleton().getRawResourceId("ava_group");
        }

        Bitmap bitmapavat = bcash.svgBitmapSmallLogo(resid, 250);
        avatar.setImageBitmap(bitmapavat);

        // Keeps the keyboard closed on entry even though the group name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        llFabs = (LinearLayout) findViewById(R.id.llFabs);

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        // Registered before layout so the listener fires once the app bar has been measured.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Shows the avatar button only while llFabs has a non-zero top and either has no
                // height yet or sits more than twice its height from the top. For example, top 300
                // and height 100 shows it, while top 150 with the same height hides it as the bar
                // collapses.
                if (llFabs.getTop() != 0
                        && (llFabs.getTop() == 0 || llFabs.getHeight() == 0 || llFabs.getTop() > llFabs.getHeight() * 2)
                ) {
                    fabAvatar.show();
                } else {
                    fabAvatar.hide();
                }
            }
        });

        View sessionsView = findViewById(R.id.group_members_info);
        sessionsView.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        TextView tvState = (TextView) findViewById(R.id.tvState);
        tvState.setVisibility(View.VISIBLE);

        // Kept so updateSession can tell whether the typed name differs and needs its own request.
        oldName = sessionInfo.getName();

        EditText etGroupName = (EditText) findViewById(R.id.etGroupName);
        etGroupName.setText(sessionInfo.getName());

        try {
            // Builds label8, then label9 only when the status is 3, then the creation date. Any
            // other status leaves an empty middle part, so two spaces separate the label from the
            // date. A missing resource or formatting error is logged and leaves the text unset.
            String status = getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label8"))
                    + " "
                    + (sessionInfo.getStatus() == 3 ? getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label9")) : "")
                    + " "
                    + getDateWMonthString(sessionInfo.getCreated());
            tvState.setText(status);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        swLabel2 = (SwitchCompat) findViewById(R.id.swLabel2);

        boolean isnoDisturb = false;

        // A missing "nodisturb" property counts as off.
        if (sessionInfo.getProperty("nodisturb") != null)
            isnoDisturb = (Boolean) sessionInfo.getProperty("nodisturb");
        swLabel2.setChecked(isnoDisturb);
        swLabel2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is applied at once through noDisturb and does not wait for the done
                // button.
                MobileApplication.getInstance().noDisturb(sessionInfo, isChecked);
            }
        });

        boolean back = false;
        if (ClientSingleton.getClassSingleton().getBooleanProperty("Autoanswer") != null)
            back = ClientSingleton.getClassSingleton().getBooleanProperty("Autoanswer");

        super.setStatusBarColor(true);

        // oldAdmins keeps the list that getAdmins returns, while oldMembers gets its own copy of
        // the parties.
        oldAdmins = sessionInfo.getAdmins();
        oldMembers.addAll(sessionInfo.getParties());

        Log.e(getClass().getSimpleName(), "GROUP name=" + sessionInfo);
        Log.e(getClass().getSimpleName(), "GROUP sessionInfo.hasAvatar()=" + sessionInfo.hasAvatar());
        Log.e(getClass().getSimpleName(), "GROUP oldAdmins=" + oldAdmins);
        Log.e(getClass().getSimpleName(), "GROUP oldMembers=" + oldMembers);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the application's child-activity reference when this screen goes away.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivAction) {
            try {
                // Errors from starting the save are only printed; the screen stays open.
                updateSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ivHome) {
            // Back discards the work: the result is CANCELED, and member or admin picks already
            // written into sessionInfo are reverted. The name needs no revert because it is only
            // applied in updateSession.
            setResult(RESULT_CANCELED);
            if (!newAdmins.isEmpty() || !newMembers.isEmpty()) {
                sessionInfo.setAdmins(oldAdmins);
                sessionInfo.setParties(oldMembers);
            }
            finish();
        } else if (id == R.id.fabAvatar) {
            // The clicked view doubles as the anchor for the Snackbar if no chooser app exists.
            showFileChooser(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(toString(), "AddContact requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    // The picked content or file URI; decoding happens off the main thread in
                    // setUserIcon.
                    final Uri uri = data.getData();
                    try {
                        setUserIcon(uri);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                break;
            case ADD_CONTACT_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    if (data == null)
                        return;
                    // The "admins" flag decides whether the returned ids replace the admin list or
                    // rebuild the member list.
                    boolean admins = data.getBooleanExtra("admins", false);
                    List<String> list = ((MyParsel) data.getSerializableExtra("parties")).getList();
                    MobileApplication.toLog(toString(), "GROUP list=" + list);
                    // An empty pick returns early, which also skips the adapter reload and the
                    // super call at the end.
                    if (list.isEmpty()) {
                        return;
                    }
                    MobileApplication.toLog(toString(), "GROUP admins=" + admins + " list=" + list);
                    if (!admins) {
                        if (list.size() > 0) {
                            newMembers.clear();
                            newMembers.addAll(list);

                            // Rebuilds the party list in three passes. First come contacts for the
                            // picked ids, in pick order. Next come the current admins not among
                            // the picked ids, so they stay parties. Last come existing parties for
                            // which isMemberOfList returns false. For example, picks [a, b] with
                            // admins [c, a] give A, B, C, then the kept parties. Lookups that
                            // throw are logged and left out.
                            List<String> saveOldAdmins = sessionInfo.getAdmins();
                            List<ContactInfo> checked = new ArrayList<ContactInfo>();
                            ContactInfo contactInfo;
                            for (int i = 0; i < newMembers.size(); i++) {
                                String sipUid = newMembers.get(i);

                                try {
                                    //Check if exist add to list
                                    contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(sipUid);
                                    checked.add(contactInfo);
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }

                            for (int i = 0; i < saveOldAdmins.size(); i++) {
                                String sipUid = saveOldAdmins.get(i);

                                try {
                                    //Check if exist add to list
                                    contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(sipUid);
                                    String currentUserId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                                    if (!newMembers.contains(currentUserId)) {
                                        checked.add(contactInfo);
                                    }
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }

                            for (ContactInfo info : sessionInfo.getParties()) {
                                if (ClientSingleton.getClassSingleton().isMemberOfList(info)) {
                                    continue;
                                }

                                checked.add(info);
                            }

                            MobileApplication.toLog(toString(), "GROUP checked=" + checked);

                            sessionInfo.setParties(checked);

                        } else {
                            showAlert();
                        }
                    } else {
                        // Adds the local user's id to the picked admins before storing them, so
                        // the list sent to the server includes the current user.
                        list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        newAdmins = list;
                        sessionInfo.setAdmins(list);
                    }
                    MobileApplication.toLog(toString(), "GROUP admins=" + sessionInfo.getAdmins() + " parties=" + sessionInfo.getParties());
                    // The adapter rereads parties and admins from sessionInfo through the getters
                    // below.
                    sessionsRecyclerViewAdapter.loadItems();
                }
                break;
            default: {

            }
        }
        // Not reached when the result data is null or the pick is empty, because those branches
        // return early.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFileChooser(View view) {
        // Asks for any openable image; the chooser lets the user pick the app, and the result
        // returns under FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_image_title"))),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(view, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
        }
    }

    /**
     * Shows the group warning with one button that only dismisses the dialog.
     */
    private void showAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create();
        // The button is styled in onShow because AlertDialog creates its buttons only when the
        // dialog is shown, so getButton cannot be used earlier.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface arg0) {
                Button b = ((AlertDialog)arg0).getButton(DialogInterface.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                int margi = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margi, 0, margi, 0);
                b.setLayoutParams(params);
                b.setTextColor(ContextCompat.getColor(GroupSessionInfoActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    /**
     * Decodes the picked image on a new thread, sets currenticon, and posts the thumbnail to the
     * UI thread.
     */
    private void setUserIcon(final Uri uri) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String file = null;
                Bitmap bmp = null;
                // Google Photos and Google Drive URIs are read as streams: the thumbnail comes
                // straight from the URI and the bytes are copied to a file via FileUtils, without
                // looking up a file path.
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content")
                        || uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                    bmp = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                    try {
                        InputStream is = getContentResolver().openInputStream(uri);
                        currenticon = FileUtils.getFileFromInputStream(is);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Other URIs are first resolved to a file path: content URIs through the
                        // MediaStore DATA column of the first row, file URIs through their path.
                        if ("content".equalsIgnoreCase(uri.getScheme())) {
                            String[] projection = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                            if (cursor != null) {
                                try {
                                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    if (cursor.moveToFirst()) {
                                        file = cursor.getString(column_index);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                        } else {
                            if ("file".equalsIgnoreCase(uri.getScheme())) {
                                file = uri.getPath();
                            }
                        }
                    } catch (Exception e) {
                        // the path is resolved through FileUtils below
                    }
                    // Falls back to FileUtils.getPath when neither lookup produced a path,
                    // including when the lookup threw.
                    if (file == null) {
                        try {
                            file = FileUtils.getPath(GroupSessionInfoActivity.this, uri);
                        } catch (Exception e) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: "
                                    + file
                                    + "\nex: " + ClientApplication.errorToString(e));
                        }
                    }
                    if (file != null) {
                        try {
                            // The thumbnail is scaled to the app bar size captured by the layout
                            // listener.
                            bmp = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
                            currenticon = new File(file);
                        } catch (Exception e) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: "
                                    + file
                                    + "\nex: " + ClientApplication.errorToString(e));
                        }
                    }
                }

                try {
                    // Applies rotatePhoto to whatever file currenticon holds at this point, and
                    // stores the result back; failures are only printed.
                    currenticon = FileUtils.rotatePhoto(currenticon);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Views are changed only through mHandler, on the UI thread. The picked image
                // replaces the default group icon and the shadow background is removed. If
                // decoding failed, the default icon stays.
                if (bmp != null) {
                    final Bitmap bmp2 = bmp;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MyImageView) findViewById(R.id.ivAvattar)).setImageBitmap(bmp2);
                            ((MyImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Loads the session's stored avatar on a worker thread when the session reports one. It is
     * sized to the app bar and swapped in on the UI thread the same way as a picked image.
     */
    private void getAvatar() {

        Runnable runnable = new Runnable() {
            public void run() {
                Bitmap bitmap2 = null;
                if (sessionInfo.hasAvatar()) {
                    try {
                        File file = MobileApplication.getInstance().getClientConnector().getAvatar(sessionInfo);
                        bitmap2 = MobileApplication.getInstance().getImageCache().getProfileAvatar(file, appWidth, appHeight);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                if (bitmap2 != null) {
                    final Bitmap bitmap = bitmap2;
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MyImageView) findViewById(R.id.ivAvattar)).setImageBitmap(bitmap);
                            ((MyImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }
        };
        Thread my = new Thread(runnable);
        my.start();
    }

    public int getSessionStatus() {
        return sessionInfo.getStatus();
    }

    public List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }

    public List<String> getAdmins() {
        return sessionInfo.getAdmins();
    }

    @Override
    public void onListFragmentInteraction(boolean admins) {

        try {
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", admins);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            MyParsel myParsel = new MyParsel();
            for (String admin : sessionInfo.getAdmins()) {
                myParsel.addObject(admin);
            }
            intent.putExtra("admins", myParsel);
            final MyParsel myParsel2 = new MyParsel();
            for (final ContactInfo info : sessionInfo.getParties()) {
                myParsel2.addObject(ClientSingleton.getClassSingleton().getUserID(info));
            }
            intent.putExtra("parties", myParsel2);
            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    /**
     * Sends the edits from a worker thread and closes the screen unless the name is empty or the
     * avatar upload fails.
     */
    private void updateSession() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                EditText editText = (EditText) findViewById(R.id.etGroupName);
                String name = editText.getText().toString();
                // An empty name shows a warning and stops before any request, so the screen stays
                // open.
                if (name.length() == 0) {
                    ClientSingleton.showAlert(GroupSessionInfoActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return;
                }

                if (!oldName.equals(name)) {
                    sessionInfo.setName(name);
                }
                // The first request always carries the current parties, whether or not they
                // changed.
                SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, 0, new HashSet<>(sessionInfo.getParties()), false);

                Log.e(toString(), "file=" + String.valueOf(currenticon));
                boolean update = false;
                boolean avatarFailed = false;
                // With an existing avatar file, the file is uploaded, a second update is sent with
                // the last flag true, and a SESSIONS_EVENT broadcast with event 3 and this session
                // id is sent.
                if (currenticon != null && currenticon.exists()) {
                    try {
                        MobileApplication.getInstance().getClientConnector().setAvatar(sessionInfo, currenticon);
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), true);
                        final Intent updateContacts = new Intent(IntentConstants.SESSIONS_EVENT);
                        updateContacts.putExtra("event", 3);
                        updateContacts.putExtra("sessionId", sessionInfo.getSessionId());
                        sendBroadcast(updateContacts);
                        update = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ClientSingleton.showAlert(GroupSessionInfoActivity.this, e.toString(),
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        avatarFailed = true;
                    }
                } else {
                    // With no avatar but an admin pick, a separate update is sent for the new
                    // admin list.
                    if (!newAdmins.isEmpty()) {
                        SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), false);
                        update = true;
                    }
                }
                // A changed name gets its own request only when neither branch above sent one. For
                // example, a rename with no avatar and no admin pick sends two requests: the
                // parties update and this one.
                if (!update && !oldName.equals(name)) {
                    SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, -1, new HashSet<>(), false);
                }
                // A failed avatar upload keeps the screen open after its alert; every other path
                // closes it.
                if (avatarFailed) {
                    return;
                }

                // Finishing is posted to the UI thread with a 150 ms delay instead of being called
                // from the worker thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 150);

            }
        });
        thread.start();
    }

    /**
     * S1FMT gives hours and minutes and S3FMT the two-digit day; both use the default locale.
     */
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    private final SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

    Handler handler = new Handler();

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Yields day, the first three letters of the month name, label10, then the time, e.g. "05 Mar
     * <label10> 14:30". A month name shorter than three characters is used whole.
     */
    public String getDateWMonthString(long value) {
        SimpleDateFormat month = new SimpleDateFormat("MMMM");
        // SimpleDateFormat.format accepts a Long as epoch milliseconds, so the creation time
        // passes straight in. The month name comes from the default locale before it is cut to
        // three characters.
        String smonth = month.format(value);
        return S3FMT.format(value) + " " + smonth.substring(0, Math.min(3, smonth.length())) + " " + getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label10")) + " " + S1FMT.format(value);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
