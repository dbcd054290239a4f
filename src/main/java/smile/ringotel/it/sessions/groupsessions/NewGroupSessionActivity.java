/*
 * Builds a new group chat: the user types a name, picks members and administrators through
 * AddContactToSession, may choose an avatar image, and sets a switch whose state is passed to
 * noDisturb. Picker results return through onActivityResult under CHAT_EDIT_PARTIES, where the
 * returned id list replaces either the parties list or the admins list. Both lists are exposed
 * live through getItems and getAdmins. Choosing an avatar runs setUserIcon on a worker thread,
 * which stores the picked file in currenticon and posts the preview back through mHandler. The
 * done icon runs createGroup, which closes the screen after a short delay while a worker thread
 * creates the session from those shared lists and currenticon, then broadcasts OPEN_SESSION.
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
import android.widget.EditText;
import android.widget.LinearLayout;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.Constants;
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
 * Routes the toolbar icons and both fabs through one onClick, and is registered in onCreate as its
 * own PermissionRequestCallback; of that interface only openGallery does anything here.
 */
public class NewGroupSessionActivity extends PermissionRequestActivity implements View.OnClickListener, PermissionRequestCallback
{
    /**
     * Its checked state is read in createGroup and passed to noDisturb for the new session.
     */
    private SwitchCompat swLabel2;
    /**
     * Avatar file picked by the user, null until an image resolves to a file; written on the
     * setUserIcon worker thread and read on the createGroup worker thread.
     */
    private File currenticon;
    private AppBarLayout appBarLayout;
    /**
     * Request code for AddContactToSession, used by both the add-member fab and
     * onListFragmentInteraction; the result branch tells members from admins by a returned extra,
     * not by the code.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;
    /**
     * FILE_SELECT_CODE tags the image chooser result so onActivityResult can hand its URI to
     * setUserIcon.
     */
    private final int ADD_CONTACT_ACTIVITY = 45001, FILE_SELECT_CODE = 45002;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; setUserIcon uses it to show the preview.
     */
    private final Handler mHandler = new Handler();
    /**
     * App bar size recorded by ogl after the first layout and used as the thumbnail target size;
     * both stay -1 until that layout happens.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    private LinearLayout llFabs;
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private FloatingActionButton fab, fabAvatar;
    private final boolean dismissPause = false;
    /**
     * Chosen members, replaced wholesale by each non-empty member result and passed to
     * createSession.
     */
    private final List<ContactInfo> parties = new ArrayList<>();
    /**
     * User ids of chosen administrators; createGroup copies this list and adds the current user's
     * id before setting it on the session.
     */
    private final List<String> admins = new ArrayList<>();

    /**
     * Runs once after the first layout: it records the app bar size and shows both fabs, then
     * unregisters itself so later layouts neither overwrite the size nor re-show fabs that the
     * offset listener has hidden.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            fab.show();
            fabAvatar.show();

            // removeOnGlobalLayoutListener exists only from API 16, the level just above
            // ICE_CREAM_SANDWICH_MR1; older devices need the deprecated name.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else
            {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_scrolling_activity);
        Intent intent = getIntent();

        llFabs = findViewById(R.id.llFabs);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        fabAvatar = findViewById(R.id.fabAvatar);
        fabAvatar.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("cam_blue"), false));
        fabAvatar.setOnClickListener(this);
        fabAvatar.show();

        fab = findViewById(R.id.fab);
        fab.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("add_user_white"), false));
        fab.setOnClickListener(this);
        fab.show();

        imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView myImageView = findViewById(R.id.ivAction);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night")));
        myImageView.setOnClickListener(this);

        myImageView = findViewById(R.id.ivHome);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        myImageView.setOnClickListener(this);

        myImageView = findViewById(R.id.ivDefaultAvattar);
        // Placeholder group avatar shown until setUserIcon has a preview, at which point it is
        // cleared.
        myImageView.setImageBitmap(imageCache.svgBitmapSmallLogo(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group") : ClientSingleton.getClassSingleton().getRawResourceId("ava_group"), 250));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        appBarLayout = findViewById(R.id.app_bar);
        // Added before the first layout pass, so ogl fires as soon as the app bar has a real size.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int scrollRange)
            {
                // Hides both fabs when the fab row sits at the top or within twice its own height
                // of it, i.e. as the app bar collapses; e.g. height 56 with top 100 hides them
                // (100 <= 112), while top 200 shows them.
                if (llFabs.getTop() == 0 || (llFabs.getTop() != 0 && llFabs.getHeight() != 0 && llFabs.getTop() <= llFabs.getHeight() * 2))
                {
                    fab.hide();
                    fabAvatar.hide();
                }
                else
                {
                    fab.show();
                    fabAvatar.show();
                }
            }
        });

        swLabel2 = findViewById(R.id.swLabel2);
        recyclerView = findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is given this activity, which exposes getItems, getAdmins and
        // getRecyclerView.
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        // Registers this activity as the permission base class's callback.
        this.setPermissionRequestCallback(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ivHome:
            {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }

            case R.id.ivAction:
            {
                createGroup();
                break;
            }

            // The chooser is not opened directly: showFileChooser is handed to the base class's
            // storage permission check as the action to run.
            case R.id.fabAvatar:
            {
                // CHECK FOR WRITE EXTERNAL STORAGE PERMISSION
                super.showExternalStoragePermission(this::showFileChooser);
                break;
            }

            case R.id.fab:
            {
                try
                {
                    // Opened with no extras, so the picker starts without a mode or the current
                    // admins and parties; onListFragmentInteraction is the launch that passes
                    // them.
                    startActivityForResult(new Intent(this, AddContactToSession.class), CHAT_EDIT_PARTIES);
                }
                catch (Exception ex)
                {
                    MobileApplication.errorToLog(ex);
                }
                break;
            }
        }
    }

    /**
     * Validates the name, then creates the session, applies admins, the switch state and the
     * avatar, and announces it, all off the UI thread.
     */
    private void createGroup()
    {
        EditText et = findViewById(R.id.etGroupName);
        String groupName = et.getText().toString();
        // Only an empty string is rejected; the text is not trimmed, so a name made of spaces
        // passes.
        if (groupName.length() == 0)
        {   // если имя группы не будет заполнено - выдаем сообщение об ошибке
            ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning1")),
                    getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
            return;
        }
        // The screen closes 200 ms later whether or not the worker below succeeds; the worker
        // keeps running after finish and still uses this activity as the context for
        // updateSession.
        new Handler().postDelayed(NewGroupSessionActivity.this::finish, 200);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The connector calls run on a worker thread, not the UI thread. The admin
                    // list set on the new session holds the picked admins and the current user's id.
                    SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(parties, groupName);
                    ClientSingleton.toLog(getClass().getSimpleName(), "Created =" + currenticon);
                    // Works on a copy so the activity's admins list is left as it was; e.g. admins
                    // [a] with user u gives [a, u], while [u] stays [u] with no duplicate.
                    List<String> admins = new ArrayList<>(NewGroupSessionActivity.this.admins);
                    String userId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
                    if (!admins.contains(userId))
                    {
                        admins.add(userId);
                    }
                    sessionInfo.setAdmins(admins);
                    sessionInfo.setName(groupName);
                    // The switch state is read here on the worker thread and applied to the newly
                    // created session.
                    MobileApplication.getInstance().noDisturb(sessionInfo, swLabel2.isChecked());
                    // The avatar is uploaded only when setUserIcon resolved a file; the same null
                    // test supplies the last argument of updateSession.
                    if (currenticon != null)
                    {
                        ClientSingleton.toLog(getClass().getSimpleName(), "file=" + currenticon);
                        MobileApplication.getInstance().getClientConnector().setAvatar(sessionInfo, currenticon);
                    }

                    // Announces the new session by its id so receivers of OPEN_SESSION can open
                    // it.
                    final Intent intent = new Intent(Constants.OPEN_SESSION);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    ClientSingleton.getApplicationContext().sendBroadcast(intent);
                    SendRequest.updateSession(NewGroupSessionActivity.this, sessionInfo, -1, new HashSet<>(), currenticon != null);
                }
                catch (Exception e)
                {
                    Snackbar.make(findViewById(R.id.container_body), e.getMessage(), Snackbar.LENGTH_LONG).setAction(getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")), null).show();
                    MobileApplication.errorToLog(e);
                }
            }
        }).start();
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes affect what createGroup
     * sends.
     */
    public List<ContactInfo> getItems()
    {
        return parties;
    }

    /**
     * Returns the live admins list, so a caller's changes affect the admins copied in createGroup.
     */
    public List<String> getAdmins()
    {
        return admins;
    }

    /**
     * Handles the image chooser and the contact picker; any other request code falls through
     * unhandled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case FILE_SELECT_CODE:
            {
                if (resultCode == RESULT_OK)
                {
                    // getData() is the picked image URI; turning it into a file and a preview
                    // happens off the UI thread in setUserIcon.
                    setUserIcon(data.getData());
                }
                break;
            }

            case CHAT_EDIT_PARTIES:
            {
                if (resultCode == RESULT_OK)
                {
                    if (data == null)
                    {
                        return;
                    }

                    if (resultCode == RESULT_OK)
                    {
                        boolean addAdministrators = data.getBooleanExtra("admins", false); // если меняем видимых алминистраторов
                        @SuppressWarnings("unchecked")
                        List<String> list = ((MyParsel) data.getSerializableExtra("parties")).getList();
                        MobileApplication.toLog(this.toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);
                        if (list.size() > 0)// Если новый список не пустой
                        {
                            if (addAdministrators)
                            {
                                // Only the list named by the admins flag is cleared and rebuilt;
                                // the other list stays as it was.
                                admins.clear();
                            }
                            else
                            {
                                parties.clear();
                            }
                            for (int i = 0; i < list.size(); i++)
                            {
                                final String party = list.get(i);
                                try
                                {
                                    // Each id is resolved through the connector; an id that throws
                                    // is logged and skipped, so the rebuilt list can be shorter
                                    // than the returned one.
                                    final ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(party);
                                    if (addAdministrators)
                                    {
                                        // Admins are stored as the user id read from the resolved
                                        // contact, not the raw returned string.
                                        admins.add(ClientSingleton.getClassSingleton().getUserID(contact));
                                    }
                                    else
                                    {
                                        parties.add(contact);
                                    }
                                }
                                catch (Exception e)
                                {
                                    MobileApplication.errorToLog(e);
                                }
                            }
                            // Panel visibility follows parties even after an admin-only change;
                            // the adapter reloads only when there are members.
                            if (parties.isEmpty())
                            {
                                if (findViewById(R.id.group_members_info).getVisibility() == View.VISIBLE)
                                {
                                    findViewById(R.id.group_members_info).setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                if (findViewById(R.id.group_members_info).getVisibility() == View.GONE)
                                {
                                    findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                                }
                                sessionsRecyclerViewAdapter.loadItems();
                            }
                        }
                        else
                        {
                            // An empty result leaves both lists unchanged and only shows a
                            // warning.
                            showAlert();
                        }
                        Log.e(getClass().getSimpleName(), "task parties.isEmpty()=" + parties.isEmpty());
                        // The add-member fab is visible only while no members are chosen; e.g.
                        // returning [101, 102] for members hides it.
                        if (!parties.isEmpty())
                        {
                            Log.e(getClass().getSimpleName(), "task 2 parties.isEmpty()=" + parties.isEmpty());
                            fab.hide();
                        }
                        else
                        {
                            fab.show();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Asks the system for any openable image through a titled chooser.
     */
    private void showFileChooser()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try
        {
            // If no app can pick images, ActivityNotFoundException is caught and nothing happens;
            // otherwise the result returns under FILE_SELECT_CODE.
            startActivityForResult(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_image_title"))), FILE_SELECT_CODE);
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }

    /**
     * Warns that the picker returned no contacts; the dialog has a single button.
     */
    private void showAlert()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_warning")))
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button")), new DialogInterface.OnClickListener()
                {
                    // Empty listener: the dialog dismisses itself when the button is pressed, so
                    // the button only closes the warning.
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).create();

        // Button styling is done on show because the dialog's buttons exist only once it has been
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margins, 0, margins, 0);
                button.setLayoutParams(params);
                button.setTextColor(ContextCompat.getColor(NewGroupSessionActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * Resolves the picked URI to a local file for the upload and builds a scaled preview, on a
     * worker thread so the query and decoding stay off the UI thread.
     */
    private void setUserIcon(final Uri uri)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bM = null;
                String file = null;
                // Google Photos and Google Drive content URIs give no file path, so the image is
                // thumbnailed from the URI and its stream copied into a file.
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content") || uri.toString().startsWith("content://com.google.android.apps.docs.storage"))
                {
                    bM = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                    try
                    {
                        InputStream is = NewGroupSessionActivity.this.getContentResolver().openInputStream(uri);
                        currenticon = FileUtils.getFileFromInputStream(is);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Other URIs are resolved to a filesystem path: content URIs through the
                    // MediaStore DATA column, file URIs directly from their path.
                    if ("content".equalsIgnoreCase(uri.getScheme()))
                    {
                        try
                        {
                            String[] projection = {MediaStore.Images.Media.DATA};
                            Cursor cursor = null;
                            // A null cursor or a missing column ends in the empty catch with file
                            // still null, so FileUtils.getPath is tried next.
                            cursor = getContentResolver().query(uri, projection, null, null, null);
                            try
                            {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                if (cursor.moveToFirst())
                                {
                                    file = cursor.getString(column_index);
                                }
                            }
                            finally
                            {
                                cursor.close();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else if ("file".equalsIgnoreCase(uri.getScheme()))
                    {
                        file = uri.getPath();
                    }
                    // Fallback for any URI the two branches above could not turn into a path; a
                    // failure here is logged and file stays null.
                    if (file == null)
                    {
                        try
                        {
                            file = FileUtils.getPath(NewGroupSessionActivity.this, uri);
                        }
                        catch (Exception ex)
                        {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\n" + "ex: " + ClientApplication.errorToString(ex));
                        }
                    }
                    if (file != null)
                    {
                        try
                        {
                            bM = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
                        }
                        catch (Exception ex)
                        {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\n" + "ex: " + ClientApplication.errorToString(ex));
                        }
                        // currenticon is set even if the thumbnail failed, so an avatar can still
                        // be uploaded without a preview being shown.
                        currenticon = new File(file);
                    }
                }
                try
                {
                    // Runs on whatever file was resolved; if none was, currenticon is null and any
                    // exception from rotatePhoto is only printed.
                    currenticon = FileUtils.rotatePhoto(currenticon);
                }
                catch (Exception ex1)
                {
                    ex1.printStackTrace();
                }
                // Without a bitmap the preview is left unchanged; the view updates are posted to
                // mHandler because this code runs off the UI thread.
                if (bM != null)
                {
                    final Bitmap bmp = bM;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final MyImageView image = findViewById(R.id.ivAvattar);
                            image.setImageBitmap(bmp);
                            ((MyImageView) findViewById(R.id.ivDefaultAvattar)).setImageBitmap(null);
                            findViewById(R.id.llShadow).setBackground(null);
                        }
                    });
                }
            }
        }).start();
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * Opens the contact picker in member or admin mode, passing the current selections as id lists
     * so they can be edited.
     */
    public void onListFragmentInteraction(final boolean addAdministrators)
    {
        try
        {
            final Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", addAdministrators);
            // Admin ids are passed as stored, while parties below are converted from contacts to
            // user ids.
            MyParsel<String> admieIds = new MyParsel();
            for (String id : admins)
            {
                admieIds.addObject(id);
            }
            intent.putExtra("admins", admieIds);

            MyParsel<String> partieIds = new MyParsel();
            for (ContactInfo contact : parties)
            {
                partieIds.addObject(ClientSingleton.getClassSingleton().getUserID(contact));
            }
            intent.putExtra("parties", partieIds);
            // The result comes back to the CHAT_EDIT_PARTIES branch, which picks the list to
            // replace from the returned admins flag.
            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        }
        catch (Exception ex)
        {
            MobileApplication.errorToLog(ex);
        }
    }

    /**
     * Goes straight to the image chooser without the storage permission check that the fabAvatar
     * click performs.
     */
    @Override
    public void openGallery()
    {
        showFileChooser();
    }

    /**
     * This and the remaining callback methods have empty bodies, so those requests are ignored on
     * this screen.
     */
    @Override
    public void makeCall(String number)
    {

    }

    @Override
    public void getMobileCallLog()
    {

    }

    @Override
    public void sendSms(String number)
    {

    }

    @Override
    public void openFileChooser()
    {

    }

    @Override
    public void openCamera()
    {

    }

    @Override
    public void sendLocation()
    {

    }

    @Override
    public void openMessageRecorder()
    {

    }

    @Override
    public void makeVideoCall(Object data)
    {

    }

    @Override
    public void makeAudioCall(Object data)
    {

    }
}
