/*
 * Edits the signed-in user's own profile (display name, about text and avatar) and sends the
 * changes to the server. onCreate gets the user's ContactInfo from the client connector and
 * finishes early if the connector or the info is missing; otherwise initComponents fills the
 * header, type maps and fields, and setInfo copies the name and about text into the editors. A
 * one-shot layout listener measures the app bar and loads the current avatar in the background. A
 * gallery pick or camera capture comes back through onActivityResult into SetUriAvatar or
 * SetPhotoAvatar, which decode a preview and set pictureImagePath; removeUserIcon clears it.
 * update writes the edited details, attaches pictureImagePath as the avatar, sends setUserInfo and
 * finishes with result code 20.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.TypeConstantsIT;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;

public class ContactProfileEditorActivity extends PermissionRequestActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * Maps each TypeConstantsIT contact type to its localized label from R.array.contact_types;
     * contact_ns holds the reverse, from label back to type constant.
     */
    private final Hashtable<String, String> contact_names = new Hashtable<String, String>();
    private final Hashtable<String, String> contact_ns = new Hashtable<String, String>();

    /**
     * Job labels keyed by TypeConstantsIT.CONTACT_JOBS; contact_js is the reverse lookup.
     * contact_addresses and contact_as do the same for address types.
     */
    private final Hashtable<String, String> contact_jobs = new Hashtable<String, String>();
    private final Hashtable<String, String> contact_js = new Hashtable<String, String>();
    private final Hashtable<String, String> contact_addresses = new Hashtable<String, String>();
    private final Hashtable<String, String> contact_as = new Hashtable<String, String>();
    private TextView tvConnectionLost;


    private final Hashtable<Integer, View> phoneViews = new Hashtable<Integer, View>();

    private LinearLayout llPhones;
    private LinearLayout llAddresses;
    private LinearLayout llJobs;
    private final Hashtable<Integer, View> addressViews = new Hashtable<Integer, View>();
    private final Hashtable<Integer, View> jobViews = new Hashtable<Integer, View>();


    public Hashtable<String, List> contacts = new Hashtable<String, List>();
    public Hashtable<String, List> jobs = new Hashtable<String, List>();
    public Hashtable<String, List> addresses = new Hashtable<String, List>();

    private final int currentPhone = 1;
    private final int currentAddress = 1;
    private final int currentJob = 1;

    private final ImageCache imageCache;

    /**
     * Read from the "registrationMode" intent extra and passed back unchanged in the result
     * intent, both when the user saves and when they press home.
     */
    private boolean isRegistrationMode;

    private AlertDialog menuAlertDialog;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to send the result to
     * SetUriAvatar or SetPhotoAvatar.
     */
    private final int FILE_SELECT_CODE = 40;
    private final int PHOTO_SELECT_CODE = 41;

    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;

    /**
     * Dialog id for onCreateDialog. It has the same value as PHOTO_SELECT_CODE, but dialog ids and
     * activity request codes are matched in separate places, so the two never meet.
     */
    private final int DIALOG_DATE = 41;
    /**
     * Day.month.year pattern, the same layout that onCreateDialog parses from, and writes back to,
     * the birthday field.
     */
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");

    private AppBarLayout appBarLayout;
    private MyImageView imageViewAvatar;

    private final boolean namePoolDown = false;

    private final Handler mHandler = new Handler();

    /**
     * Set to true in onCreate before anything reads it. It picks the user-detail calls over the
     * custom-detail calls in setInfo and update, and the avatar dialog over deletion on the fab.
     */
    private boolean isMyProfile = false;
    private ContactInfo contactInfo;
    private StateBroadcastReceiver stateBroadcastReceiver;

    /**
     * Set when the matching avatar-menu option is tapped, and cleared in onActivityResult when its
     * request code returns, whatever the result code.
     */
    private boolean takePhotoPressed = false;
    private boolean takeFilePressed = false;

    /**
     * Stay -1 until the ogl layout listener measures the app bar. They give the target size for
     * every avatar decode and the layout size for a real avatar.
     */
    private int appWidth = -1;
    private int appHeight = -1;

    /**
     * Pixel size from dimension resources, used for the placeholder avatar whenever no real avatar
     * bitmap is available.
     */
    private int profile_def_width;
    private int profile_def_height;

    /**
     * The file update sends as the avatar. SetCurrentAvatar sets it to the server's copy,
     * SetUriAvatar to the picked image, onActivityResult to the captured photo, and removeUserIcon
     * sets it to null.
     */
    private File pictureImagePath = null;
    /**
     * This is the target file of the camera capture in progress. It becomes pictureImagePath only
     * when the capture returns RESULT_OK.
     */
    private File photoCapturePath = null;
    /**
     * Updated on every layout of llBackground; softKeyDwon hides the keyboard only while this is
     * true.
     */
    private boolean showKeyBoard;


    /**
     * Fetches the shared image cache when the activity object is built, so it is ready before
     * onCreate and the background avatar tasks use it.
     */
    public ContactProfileEditorActivity() {
        imageCache = MobileApplication.getInstance().getImageCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_editor_activity);
        Intent intent = getIntent();
        // Without an intent or the extra, registration mode defaults to false.
        if (intent != null) isRegistrationMode = intent.getBooleanExtra("registrationMode", false);
        isMyProfile = true;

        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        Log.e(getClass().getSimpleName(), "isRegistrationMode=" + isRegistrationMode + " clientConnector=" + clientConnector);
        // With no connector, or with no user info below, the activity finishes without calling
        // initComponents, so no view or field past this point is set up.
        if (clientConnector == null) finish();
        else {
            contactInfo = clientConnector.getUserInfo(false);
            if (contactInfo != null) {
                Log.e(getClass().getSimpleName(), "clientConnector.getUserInfo(false).getUserDetails()=" + clientConnector.getUserInfo(false).getUserDetails());
                initComponents();
            } else finish();
        }
    }



    private void initComponents() {
        appBarLayout = findViewById(R.id.app_bar);
        profile_def_width = getResources().getDimensionPixelSize(R.dimen.profile_def_width);
        profile_def_height = getResources().getDimensionPixelSize(R.dimen.profile_def_height);
        imageViewAvatar = findViewById(R.id.ivAvatar);

        // The avatar load must wait until the app bar has a real size; ogl runs after the first
        // layout and then removes itself.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

        MobileApplication.toLog("Viewer", "isMyProfile = " + isMyProfile + " contactInfo.toString() " + contactInfo.toString() +
              " name="+ contactInfo.getName() +
              " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo) +
              " state=" + contactInfo.getState() +
              " status=" +MobileApplication.getContactStatus(contactInfo) +
                " contactInfo.hasAvatar()=" + contactInfo.hasAvatar() + " isRegistrationMode=" + isRegistrationMode);

        MyImageView ivProfileHome = findViewById(R.id.ivProfileHome);
        // Picks the night or day variant of the back and done icons from the current theme flag.
        ivProfileHome.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back")));
        ivProfileHome.setOnClickListener(this);

        MyImageView ivProfileDone = findViewById(R.id.ivProfileDone);
        ivProfileDone.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done")));
        ivProfileDone.setOnClickListener(this);

        ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("my_profile")));

        setPermissionRequestCallback(this);


        ((TextView) findViewById(R.id.tvProfileName)).setText(ClientSingleton.getClassSingleton().getUserID(contactInfo));

        // A long press copies the user id to the clipboard and shows a notice. Returning false
        // leaves the event unconsumed.
        findViewById(R.id.tvProfileName).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                clipboard.setPrimaryClip(clip);
                ClientSingleton.showAlert(ContactProfileEditorActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("user_id_copied")), "Warning");
                return false;
            }
        });

        // When the state is -1 the fab shows the delete icon and the header shows the number;
        // otherwise the fab appears only on the user's own profile, with the photo icon.
        if (contactInfo.getState() == -1) {
            if (isMyProfile) ((TextView) findViewById(R.id.tvProfileNumber)).setText(contactInfo.getNumber());
            else ((TextView) findViewById(R.id.tvProfileNumber)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("title_profile1")));

            FloatingActionButton floatingActionButton = findViewById(R.id.fab);
            floatingActionButton.setOnClickListener(this);
            floatingActionButton.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("delete"), false));
            floatingActionButton.show();

        } else {
            if (isMyProfile) {
                FloatingActionButton floatingActionButton = findViewById(R.id.fab);
                floatingActionButton.setOnClickListener(this);
                floatingActionButton.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"), false));
                floatingActionButton.show();
            }
        }

        scontact_types = getResources().getStringArray(R.array.contact_types);
        // Bounded by both arrays: the loop stops at the shorter of CONTACT_TYPES and the resource
        // array, so extra entries on either side are left unmapped.
        for (int i = 0; i < TypeConstantsIT.CONTACT_TYPES.length; i++) {
            if (i >= scontact_types.length) break;
            contact_names.put(TypeConstantsIT.CONTACT_TYPES[i], scontact_types[i]);
            contact_ns.put(scontact_types[i], TypeConstantsIT.CONTACT_TYPES[i]);
        }

        scontact_jobs = getResources().getStringArray(R.array.contact_jobs);
        // Unlike the type loop, this one and the address loop below run over the resource array's
        // length, so they rely on the matching TypeConstantsIT array having at least as many
        // entries.
        for (int i = 0; i < scontact_jobs.length; i++) {
            contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[i], scontact_jobs[i]);
            contact_js.put(scontact_jobs[i], TypeConstantsIT.CONTACT_JOBS[i]);
        }

        scontact_addresses = getResources().getStringArray(R.array.contact_addresses);
        for (int i = 0; i < scontact_addresses.length; i++) {
            contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[i], scontact_addresses[i]);
            contact_as.put(scontact_addresses[i], TypeConstantsIT.CONTACT_ADDRESSES[i]);
        }


        // The soft keyboard counts as shown when it covers more than 15% of the root view.
        findViewById(R.id.llBackground).getViewTreeObserver().addOnGlobalLayoutListener(
             new ViewTreeObserver.OnGlobalLayoutListener() {
                     @Override
                     public void onGlobalLayout() {
                             Rect r = new Rect();
                             findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                             int screenHeight = findViewById(R.id.llBackground).getRootView().getHeight();
                             // For example, a root height of 2000 px and a visible frame bottom of
                             // 1400 px give a keypad of 600 px. That is above 2000 × 0.15 = 300,
                             // so showKeyBoard becomes true.
                             int keypadHeight = screenHeight - r.bottom;
                             showKeyBoard = (keypadHeight > screenHeight * 0.15);
                     }
             });


        List<ContactInfo.Detail> details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "details=" + details);
        // Each email or phone user detail overwrites the header number, so the last matching
        // detail in the list is the one shown.
        for (ContactInfo.Detail detail : details)
        {
            String key = detail.getLabel();
            Object value = detail.getValue();
            MobileApplication.toLog(getClass().getSimpleName(), "label=" + key+ " key=" + value);
            if( "email".equalsIgnoreCase(key) ||
                "phone".equalsIgnoreCase(key))
            {
                // A detail value is either a Map whose "value" entry holds the text, or a plain
                // String; values of any other type are ignored.
                if(detail.getValue() instanceof Map)
                {
                    Map<String, Object> values = (Map<String, Object>)detail.getValue();
                    Object obValue = values.get("value");
                    MobileApplication.toLog(getClass().getSimpleName(), "values=" + values + " value="+obValue);
                    ((TextView)findViewById(R.id.tvProfileNumber)).setText(obValue.toString());
                }
                else if(detail.getValue() instanceof String)
                    ((TextView)findViewById(R.id.tvProfileNumber)).setText(value.toString());

            }
        }


        // Falls back to phone details only when no email or phone user detail filled the header.
        // Among these, only primary ones count, and again the last one wins.
        if(((TextView)findViewById(R.id.tvProfileNumber)).getText().toString().isEmpty()) {
            List<ContactInfo.Detail> details1 = contactInfo.getPhoneDetails();
            for (int i = 0; i < details1.size(); i++) {
                ContactInfo.Detail detail = details1.get(i);
                MobileApplication.toLog(getClass().getSimpleName(), "detail.getLabel().toString()=" + detail.getLabel() +
                        " detail.getValue().toString()=" + detail.getValue() + " detail.isChecked()= " + detail.isChecked());
                if (!detail.isPrimary()) continue;
                if (detail.getValue() != null) {
                    if (detail.getValue() instanceof Map) {
                        Map<String, Object> values = (Map<String, Object>) detail.getValue();
                        String value = (String) values.get("value");
                        ((TextView) findViewById(R.id.tvProfileNumber)).setText(value);
                    } else ((TextView) findViewById(R.id.tvProfileNumber)).setText(detail.getValue().toString());
                }
            }
        }

        // Keeps the soft keyboard closed when the screen opens, even though the editors can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        // The connection-lost banner shows only while the user state is 0; StateBroadcastReceiver
        // keeps it in step afterwards.
        tvConnectionLost.setVisibility(MobileApplication.getUserState() != 0 ? View.GONE : View.VISIBLE);

        setInfo();

        setStatusBarColor(true);
    }


    /**
     * Copies the profile into the edit fields on the UI thread, so it can also be called from a
     * background thread. The display name comes from contactInfo.toString().
     */
    public void setInfo() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ((EditText) findViewById(R.id.etDisplayname)).setText(contactInfo.toString());

                // The birthday detail is fetched here but only logged; no view is filled from it.
                ContactInfo.Detail fn = isMyProfile ? contactInfo.getUserDetail("Birthday") : contactInfo.getCustomDetail("Birthday");
                ClientSingleton.toLog(getClass().getSimpleName(), "BIRTHDAY fn=" + fn);
                ContactInfo.Detail about = isMyProfile ? contactInfo.getUserDetail("About") : contactInfo.getCustomDetail("About");

                // The about field is enabled only when the detail is editable. If the detail or
                // its value is missing, the field keeps its layout defaults.
                if (about != null && about.getValue() != null) {
                    findViewById(R.id.etAbout).setEnabled(about.isEditable());
                    ((EditText) findViewById(R.id.etAbout)).setText(about.getValue().toString());
                }
            }
        });
    }




    /**
     * Runs once: it records the app bar size, starts the background load of the current avatar at
     * that size, then removes itself. The older removal method is used before Jelly Bean.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();

            new SetCurrentAvatar().execute();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    };

    /**
     * Loads the server's avatar off the main thread. Storing the file in pictureImagePath means a
     * later update resends the same avatar unless the user picks, captures or removes one.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... inputs) {

            // Without an avatar, or if fetching or decoding throws, null is returned and
            // onPostExecute shows the placeholder at the default size.
            if (contactInfo.hasAvatar()) {
                try {
                    pictureImagePath = MobileApplication.getInstance().getClientConnector().getAvatar(contactInfo);
                    return MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (bitmap != null) {
                // A real avatar is laid out at the app bar's full measured size; the placeholder
                // below uses the smaller default dimensions.
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap);
            } else {

                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap avatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(avatar);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                // The pressed flag is cleared even on cancel. A cancel leaves the preview and
                // pictureImagePath unchanged.
                takeFilePressed = false;
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = intent.getData();
                    new SetUriAvatar().execute(selectedImage);
                }
                break;

            case PHOTO_SELECT_CODE:
                takePhotoPressed = false;
                if (resultCode == RESULT_OK) {
                    // The capture target becomes the avatar file only on RESULT_OK, so a cancelled
                    // capture never replaces the current avatar.
                    if (photoCapturePath != null) pictureImagePath = photoCapturePath;
                    new SetPhotoAvatar().execute();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }



    /**
     * Turns a picked image URI into a preview bitmap and a local file. For the two content
     * authorities below, the stream is copied into a file; otherwise it resolves a file-system
     * path.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Uri... uris) {
            Uri selectedImage = uris[0];
            Bitmap bitmap = null;

            if (selectedImage.toString().startsWith("content://com.google.android.apps.photos.content") ||
                    selectedImage.toString().startsWith("content://com.google.android.apps.docs.storage")) {

                // For these authorities the preview is decoded straight from the URI, and a
                // FileNotFoundException while copying leaves pictureImagePath at its previous
                // value.
                bitmap = ScalingUtilities.extractThumbnail(selectedImage, appWidth, appHeight);
                try {
                    InputStream stream = getContentResolver().openInputStream(selectedImage);
                    pictureImagePath = FileUtils.getFileFromInputStream(stream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            } else {

                String assetPath = null;
                // For content URIs, the MediaStore DATA column is asked for a path, reading only
                // the first row. Any failure is logged and leaves assetPath null for the fallback
                // below.
                if ("content".equalsIgnoreCase(selectedImage.getScheme())) {
                    try {
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
                        if (cursor != null) {
                            try {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                if (cursor.moveToFirst()) assetPath = cursor.getString(column_index);
                            } finally {
                                try {
                                    cursor.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. uri: " + selectedImage + "\nex: " + ClientApplication.errorToString(ex));
                    }
                } else if ("file".equalsIgnoreCase(selectedImage.getScheme())) assetPath = selectedImage.getPath();

                // FileUtils.getPath is the last attempt when neither the query nor a file URI
                // produced a path.
                if (assetPath == null) {
                    try {
                        assetPath = FileUtils.getPath(ContactProfileEditorActivity.this, selectedImage);
                    } catch (Exception ex) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + assetPath + "\nex: " + ClientApplication.errorToString(ex));
                    }
                }

                if (assetPath != null) {
                    try {
                        bitmap = ScalingUtilities.extractThumbnail(assetPath, appWidth, appHeight);
                        // Set only after the thumbnail decode succeeds, so a path that cannot be
                        // decoded does not become the avatar file.
                        pictureImagePath = new File(assetPath);
                    } catch (Exception ex) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + assetPath + "\nex: " + ClientApplication.errorToString(ex));
                    }
                }
            }
        try{
            // Rotation is applied to whichever file pictureImagePath now holds, and the returned
            // file replaces it; an exception keeps the unrotated file.
            if(pictureImagePath !=null) pictureImagePath  = FileUtils.rotatePhoto(pictureImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            // The loader spinner stays visible from here until onPostExecute, covering the copy,
            // decode and rotation.
            findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            findViewById(R.id.avatar_loader).setVisibility(View.GONE);
            if (bitmap != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap);
            }
            else
            {

                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap avatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(avatar);
            }
        }
    }


    /**
     * Builds the preview for a camera capture: it rotates the captured file, then decodes it at
     * the app bar size.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... pictureImagePaths) {
            Bitmap bitmap = null;
            // This depends on pictureImagePath having been set to the openFrontCamera capture file
            // when the capture returned. The file already exists from createTempFile, so exists() only guards
            // against the field being null or the file being removed.
            if (pictureImagePath != null && pictureImagePath.exists()) {
                try {
                    // The rotated file replaces pictureImagePath, so update uploads the rotated
                    // image rather than the raw capture.
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);

                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ClientApplication.errorToLog(ex);
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A null bitmap, from a missing file or a failed rotate or decode, falls back to the
            // placeholder.
            if (bitmap != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(bitmap);
            } else {


                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap avatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));

                imageViewAvatar.setImageBitmap(avatar);

            }
        }
    }


    /**
     * Listens only for CLIENT_STATE_CHANGED and re-applies the same rule as initComponents: the
     * banner is visible when the user state is 0.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                tvConnectionLost.setVisibility(MobileApplication.getUserState() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only if initReceiver ran, since finishing early in onCreate can end the
        // activity without a receiver.
        if (stateBroadcastReceiver != null) unregisterReceiver(stateBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The receiver is created once and stays registered across resumes until onDestroy; later
        // calls find it non-null and do nothing.
        initReceiver();
        super.onResume();
    }

    private void initReceiver() {
        if (stateBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            stateBroadcastReceiver = new StateBroadcastReceiver();
            // From Tiramisu on, registerReceiver needs an explicit export flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(stateBroadcastReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard, if it is detected as shown, before the default back handling
        // closes the activity.
        softKeyDwon();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // While the user state is 0, every click except home is ignored. Home calls finish() here
        // and then also runs the home case below.
        if (MobileApplication.getUserState() == 0) {
            if (view.getId() != R.id.ivProfileHome) {
                return;
           }
            finish();
        }

        switch (view.getId()) {


            case R.id.fab:
                // On the user's own profile the fab opens the avatar menu; otherwise it sends a
                // delete request for the contact and closes.
                if (isMyProfile) makeAvatarDialog();
                else {
                    SendRequest.deleteContact(this, contactInfo);
                    finish();
                }
                break;

            case R.id.ibAudioCall:
                // An empty or missing number returns without closing. Any other case finishes the
                // activity 300 ms after the action is started.
                if (contactInfo.getNumber() == null || contactInfo.getNumber().length() == 0) return;
                else if (contactInfo.getNumber().contains("@")) {
                    showOutgoingCallPermission(() -> MobileApplication.makeAudioCall(this, contactInfo, false));
                } else {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.getNumber()});
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Log file attached.");
                    startActivity(emailIntent);
                }

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;


            case R.id.ibVideoCall: {
                // The video call starts only after the permission flow grants it. The 300 ms
                // finish is scheduled regardless.
                showOutgoingVideoCallPermission(() -> AudioCaller.makeVideoCall(this, contactInfo));

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
                break;
            }

            case R.id.ivProfileDone:
                update();
                break;

            // Returns result code 20 with the user id and registration mode, without saving edits,
            // then finishes 50 ms later through TimerExecutor.
            case R.id.ivProfileHome: {
                softKeyDwon();
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                setResult(20, intent);
                TimerExecutor.getInstance().setMyAction(() -> finish()).startWithDelay(50L);
                break;
            }

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DATE:
                // Parses the birthday text as day.month.year. For example, "05.03.1990" gives day
                // 5, month 2 (DatePickerDialog months start at 0) and year 1990. Missing parts
                // become 0, and a non-numeric part throws NumberFormatException.
                String dt = ((TextView) findViewById(R.id.etBirthday)).getText().toString();
                StringTokenizer stringTokenizer = new StringTokenizer(dt, ".");
                int day = stringTokenizer.hasMoreElements() ? Integer.parseInt(stringTokenizer.nextToken()) : 0;
                int month = stringTokenizer.hasMoreElements() ? Integer.parseInt((String) stringTokenizer.nextElement()) - 1 : 0;
                int year = stringTokenizer.hasMoreElements() ? Integer.parseInt((String) stringTokenizer.nextElement()) : 0;

                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Pads month and day to two digits. Picking 5 March 1990 gives monthOfYear
                        // 2, so smonth is "03", sday is "05", and the text becomes "05.03.1990".
                        String smonth = String.valueOf(monthOfYear + 1);
                        if (smonth.length() == 1) smonth = "0" + smonth;

                        String sday = String.valueOf(dayOfMonth);
                        if (sday.length() == 1) sday = "0" + sday;
                        ((TextView) findViewById(R.id.etBirthday)).setText(sday + "." + smonth + "." + year);
                    }
                };
                return new DatePickerDialog(this, onDateSetListener, year, month, day);

            default:
                return super.onCreateDialog(id);
        }

    }




    /**
     * Opens a system chooser for openable images; the pick comes back under FILE_SELECT_CODE. With
     * no app to handle it, a toast is shown instead.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chooseafile"))), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }


    private void update() {
        Log.e(getClass().getSimpleName(), "update");
        // An empty or blank display name skips the name update, so the stored name stays as it
        // was.
        String displayName = ((EditText) findViewById(R.id.etDisplayname)).getText().toString().trim();
        if (!displayName.isEmpty()) {

            String fName;
            String lName;
            // Splits at the first space. For example, "Ann Marie Lee" gives first name "Ann" and
            // last name "Marie Lee", and "Ann" alone gives an empty last name.
            if (displayName.trim().indexOf(" ") != -1) {
                fName = displayName.substring(0, displayName.trim().indexOf(" "));
                lName = displayName.substring(displayName.trim().indexOf(" ") + 1);
            } else {
                fName = displayName;
                lName = "";
            }
            if (isMyProfile) {
                contactInfo.setUserDetail("FirstName", fName);
                contactInfo.setUserDetail("LastName", lName);
            } else {
                contactInfo.setCustomDetail("FirstName", fName);
                contactInfo.setCustomDetail("LastName", lName);
            }
            contactInfo.setName(displayName);

        }

        // The about text is always written, even when empty, so clearing the field clears the
        // detail.
        String about = ((EditText) findViewById(R.id.etAbout)).getText().toString().trim();
        if (isMyProfile) contactInfo.setUserDetail("About", about);
        else contactInfo.setCustomDetail("About", about);

        List<ContactInfo.Detail> details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "setContactInfo details=" + details);

        try {
            // The avatar file is attached before setUserInfo so that hasAvatar() reflects it
            // when passed along. After removeUserIcon the file passed here is null.
            MobileApplication.getInstance().getClientConnector().setAvatar(contactInfo, pictureImagePath);
            ClientSingleton.toLog(getClass().getSimpleName(), "updatea avatarFile =" + pictureImagePath + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends the whole ContactInfo, with the avatar flag it has after setAvatar; a setAvatar
        // failure is only printed, and the request is still sent.
        SendRequest.setUserInfo(this, contactInfo, contactInfo.hasAvatar());

        // The result intent and finish come 200 ms after the request is sent. They carry the same
        // extras and code 20 as the home button.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                setResult(20, intent);
                finish();
            }
        }, 200);
    }


    /**
     * Hides the keyboard only when the llBackground layout listener detected it as shown.
     */
    private void softKeyDwon() {
        if(showKeyBoard) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }



    /**
     * Builds the avatar menu with three actions. Take photo and choose image set their pressed
     * flag, start the permission flow 100 ms later and close the menu; remove resets the preview
     * and hides the menu.
     */
    private void makeAvatarDialog() {

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuAvatar));
        dialogView.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                takePhotoPressed = true;

                mHandler.postDelayed(() -> {
                    // The camera opens only after the photo permission flow grants it.
                    showPhotoPermission(() -> openFrontCamera(), null);
                }, 100);

                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.tvMenuChooseImage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                takeFilePressed = true;

                mHandler.postDelayed(() -> {
                    showImageForAvatarPermission(() -> showFileChooser());

                }, 100);

                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only resets the preview and the avatar file; nothing reaches the server until
                // update runs.
                removeUserIcon();
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.hide();
            }
        });


        // A new dialog is built on each fab tap and replaces the previous reference; the close
        // button dismisses it.
        menuAlertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(dialogView).
            setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("close")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (menuAlertDialog != null || menuAlertDialog.isShowing()) menuAlertDialog.dismiss();
                }
            }).create();


        menuAlertDialog.show();

    }


    /**
     * Creates an empty, uniquely named JPEG for the camera to write into. From Q it goes in the
     * app's pictures directory, and before Q in the external storage root.
     */
    public void openFrontCamera() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        // Cleared first, so a failed creation cannot leave an older capture file in place.
        photoCapturePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                photoCapturePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + photoCapturePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            try {
                photoCapturePath = File.createTempFile(
                        imageFileName,
                        ".jpg",
                        Environment.getExternalStorageDirectory()
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the first location failed, the app cache directory is tried. If that fails too, the
        // camera is not opened.
        if (photoCapturePath == null) {
            try {
                photoCapturePath = File.createTempFile(
                        imageFileName,
                        ".jpg",
                        FileLocation.getCacheDirectory()
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (photoCapturePath == null) return;

        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + photoCapturePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + photoCapturePath.exists());
        try {
            Uri imageUri = ClientSingleton.getClassSingleton().getUriFromFile(photoCapturePath);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The three extras ask the camera app for the front-facing camera.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", CameraCharacteristics.LENS_FACING_FRONT);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            // With EXTRA_OUTPUT set, the camera app writes the photo into photoCapturePath, which
            // onActivityResult copies to pictureImagePath for SetPhotoAvatar instead of result data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The result returns under PHOTO_SELECT_CODE; a failure to build the URI or start the
            // camera is only printed.
            startActivityForResult(intent, PHOTO_SELECT_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Permission-callback entry point that goes straight to the front-camera capture.
     */
    @Override
    public void openCamera() {
        openFrontCamera();
    }


    /**
     * Permission-callback entry point for the gallery; it opens the same chooser as the avatar
     * menu.
     */
    @Override
    public void openGallery() {
        showFileChooser();
    }

    @Override
    public void sendSms(String s) {

    }

    @Override
    public void makeCall(String s) {

    }

    @Override
    public void openFileChooser() {

    }


    /**
     * Ignores its argument and always calls the profile's own contactInfo, like makeVideoCall
     * below.
     */
    @Override
    public void makeAudioCall(Object o) {
        MobileApplication.makeAudioCall(this, contactInfo, false);

    }

    @Override
    public void makeVideoCall(Object o) {
        AudioCaller.makeVideoCall(this, contactInfo);
    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void getMobileCallLog() {

    }


    /**
     * Swaps in the placeholder at default size and clears pictureImagePath, all on the UI thread,
     * so the next update sends no avatar file.
     */
    private void removeUserIcon() {

        TimerExecutor.getInstance().runOnUiThread(() -> {
            imageViewAvatar.getLayoutParams().width = profile_def_width;
            imageViewAvatar.getLayoutParams().height = profile_def_height;
            Bitmap avatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(avatar);
            pictureImagePath = null;
        });
    }

}
