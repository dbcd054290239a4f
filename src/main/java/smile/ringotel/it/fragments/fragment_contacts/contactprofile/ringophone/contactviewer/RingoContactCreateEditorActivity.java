/*
 * Screen for creating a new contact: the user types a display name, can take or pick an avatar
 * image, and can add any number of typed detail rows before saving. Detail rows are built by
 * addContactLine from the add-details menu, stored in the views table under unique keys, and
 * dropped again by removeDataView. At save time updateDetails walks that table and turns each
 * row's label tag and text into a custom detail of a fresh ContactInfo. pictureImagePath is the
 * shared avatar state: openFrontCamera, the two AsyncTasks and onActivityResult set it,
 * removeUserIcon clears it, and update sends it with the contact when it is non-null. The base
 * class reaches the same camera and picker flows through openCamera and openGallery.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import smile.R;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileConstants;

/**
 * Acts as the click listener for its own buttons and, through setPermissionRequestCallback in
 * initComponents, as the callback target the base class calls for gallery and camera actions.
 */
public class RingoContactCreateEditorActivity extends ServicesContact implements View.OnClickListener, PermissionRequestCallback {
    private AppBarLayout appBarLayout;
    /**
     * Application-wide cache that renders the SVG icons and avatars used on this screen.
     */
    private final ImageCache imageCache = MobileApplication.getInstance().getImageCache();
    /**
     * Request codes that onActivityResult uses to tell the file picker, the camera and the
     * service-contact screen apart.
     */
    private final int  FILE_SELECT_CODE = 40;
    private final int  PHOTO_SELECT_CODE = 41;
    private final int SERVICE_CONTACT_CODE = 42;
    /**
     * Dialog id that onCreateDialog handles by building the birthday date picker.
     */
    private final int  DIALOG_DATE = 41;
    private final SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    private final boolean namePoolDown=false;
    private final Handler mHandler = new Handler();
    /**
     * Written by the llBackground layout listener. softKeyDown only asks the input method to hide
     * the keyboard while this is true.
     */
    private boolean showKeyBoard;
    private AlertDialog tagsPopup;
    /**
     * Set when an avatar menu item starts the camera or the picker, and reset in onActivityResult
     * when the matching result comes back.
     */
    private boolean takePhotoPressed = false;
    private boolean takeFilePressed = false;
    private MyImageView imageViewAvatar;
    /**
     * Stay at -1 until the app bar's first layout pass. They are then passed as the target size
     * when avatar thumbnails are scaled.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    /**
     * Current avatar file. Null means no avatar, which hides the remove item in the avatar menu
     * and makes update skip setAvatar.
     */
    private File pictureImagePath = null;
    /**
     * Runs once after the app bar is first laid out. It records the bar's size and shows the
     * default avatar, then unregisters itself so later layout passes cannot overwrite an avatar
     * the user has chosen.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener ogl=new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth  = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            Bitmap bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            imageViewAvatar.setImageBitmap(bm);
            // removeOnGlobalLayoutListener exists from API 16. Older releases only offer the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > 15) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };
    /**
     * Shared by the avatar menu and the add-details menu. Each builder overwrites it, so the click
     * handlers always dismiss whichever menu was shown last.
     */
    private AlertDialog menuAlertDialog;
    private final List<String> tags = new ArrayList<String>();
    /**
     * Type key mapped to a list of values, filled by setPhone. setDatCombobox turns each value
     * into a row in llContacts.
     */
    private final Hashtable<String, List> contacts = new Hashtable<>();
    /**
     * Same structure as contacts, filled by setJob and shown in llOtherContacts.
     */
    private final Hashtable<String, List> jobs = new Hashtable<>();
    /**
     * Row key mapped to its row layout. updateDetails reads only rows listed here, so a row
     * removed from this table is not saved even if a view for it lingers.
     */
    private final Hashtable<String, View> views = new Hashtable<>();
    /**
     * Only ever increases, so every row key stays unique even after rows are removed.
     */
    private int lineSequence = 0;
    /**
     * Selectors for setDatCombobox: CONTACT_MODE uses contacts and llContacts, and any other value
     * uses jobs and llOtherContacts.
     */
    private final int CONTACT_MODE =0;
    private final int JOB_MODE    =1;
    private LinearLayout llContacts;
    private LinearLayout llOtherContacts;

    /**
     * The layout must be inflated before initComponents, because every findViewById there depends
     * on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_contactinfo_activity);
        initComponents();
    }


    private void initComponents() {
        appBarLayout = findViewById(R.id.app_bar);
        imageViewAvatar = findViewById(R.id.ivProfileAvatar);
        // Starts the one-shot sizing listener ogl.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
        setProgressBar((RelativeLayout) findViewById(R.id.progressBar));
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("profile_create")));
        MyImageView ivHome = findViewById(R.id.ivProfileHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap((!ClientSingleton.IS_DARK_THEME) ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(this);
        // Registers this activity so the base class can call openGallery, openCamera and the other
        // callbacks on it.
        super.setPermissionRequestCallback(this);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        Bitmap bmap =  MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("fab_photo"), false);
        fab.setImageBitmap(bmap);
        fab.show();
        // Estimates whether the soft keyboard is open on every layout pass. For example, with a
        // root height of 2000 px and a visible bottom of 1200 px, the gap is 800 px, which is more
        // than 300 px (15%), so the keyboard counts as shown. A bottom of 1950 px gives 50 px, so
        // it counts as hidden.
        findViewById(R.id.llBackground).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(R.id.llBackground).getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    RingoContactCreateEditorActivity.this.showKeyBoard = true;
                } else {
                    RingoContactCreateEditorActivity.this.showKeyBoard = false;
                }
            }
        });

        llContacts = findViewById(R.id.llContacts);
        llOtherContacts = findViewById(R.id.llOtherContacts);
        // The tags section is hidden on the create screen.
        findViewById(R.id.llTags).setVisibility(View.GONE);
        findViewById(R.id.llAddDetails).setOnClickListener(this);
        findViewById(R.id.tvSave).setOnClickListener(this);
        findViewById(R.id.ivProfileHome).setOnClickListener(this);
        Bitmap bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"), false);
        ((MyImageView) findViewById(R.id.ivArrowDown)).setImageBitmap(bm);
        bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"), false);
        ((MyImageView) findViewById(R.id.ivPlus)).setImageBitmap(bm);
        // The inherited bar color id is set here, before the base class's setStatusBarColor runs.
        systemBarBackgroundsColor =ClientSingleton.getClassSingleton().getColorResourceId("chatAppBarColor");
        super.setStatusBarColor(true);
    }


    /**
     * Each branch first resets its pressed flag where it has one, and super.onActivityResult still
     * runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE: {
                takeFilePressed = false;
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // The content URI is resolved and decoded off the UI thread by SetUriAvatar,
                    // which also sets pictureImagePath.
                    new SetUriAvatar().execute(uri);
                }
                break;
            }
            case PHOTO_SELECT_CODE:
                takePhotoPressed = false;
                if (resultCode == RESULT_OK) {
                    // The camera has written into the file openFrontCamera created and stored in
                    // pictureImagePath. SetPhotoAvatar loads it from there, so no data from the
                    // intent is needed.
                    new SetPhotoAvatar().execute();
                } else {
                    // Clearing the path after a cancelled capture keeps update from sending the
                    // empty temp file as the avatar.
                    pictureImagePath = null;
                }
                break;
            case SERVICE_CONTACT_CODE:
                if (resultCode == RESULT_OK) {
                    // The connector call runs on the thread pool rather than the UI thread. Any
                    // exception it throws is swallowed.
                    ThreadPoolManager.getInstance().execute(() ->{
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setServiceContact(contactInfo);
                        } catch (Exception e) {
                        }
                    });
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each time the screen resumes, the display-name field takes focus and the keyboard is
        // forced open.
        findViewById(R.id.etDisplayName).requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the activity closes.
        softKeyDown();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            makeAvatarDialog();
        } else if (v.getId() == R.id.ivProfileHome) {
            softKeyDown();
            // Finish is deferred 100 ms after the keyboard hide request.
            TimerExecutor.getInstance().setMyAction(() -> finish()).startWithDelay(100);
        } else if (v.getId() == R.id.llAddDetails) {
            makeDataDialog();
        } else if (v.getId() == R.id.tvSave) {
            softKeyDown();
            // update reads the form and saves in the background. It finishes the activity only
            // when setContactInfo succeeds.
            update();
        }
    }

    /**
     * Seeds the picker from the dd.MM.yyyy text in etBirthday. For example, "07.03.1990" gives day
     * 7, month index 2 and year 1990. Any missing part stays 0, and a non-numeric part throws
     * NumberFormatException from parseInt.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DATE:
                TextView tvBirthday=findViewById(R.id.etBirthday);
                String strBirthday=tvBirthday.getText().toString();
                StringTokenizer st=new StringTokenizer(strBirthday,".");
                int day=0,month=0,year=0;
                if (st.hasMoreElements()) {
                    String strTmp = st.nextToken();
                    day=Integer.parseInt(strTmp);
                }
                if (st.hasMoreElements()) {
                    String strTmp = (String) st.nextElement();
                    // DatePicker months are zero-based, so the displayed month is reduced by one
                    // here and raised by one in onDateSet.
                    month=Integer.parseInt(strTmp) - 1;
                }
                if (st.hasMoreElements()) {
                    String strTmp = (String) st.nextElement();
                    year=Integer.parseInt(strTmp);
                }
                DatePickerDialog.OnDateSetListener myCallBack;
                myCallBack =new DatePickerDialog.OnDateSetListener() {
                    // Writes the picked date back with zero-padded day and month. For example,
                    // year 1990, monthOfYear 2 and dayOfMonth 7 become "07.03.1990", the format
                    // the parser above reads.
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
                        String str_month = String.valueOf(monthOfYear + 1);
                        if (str_month.length() == 1) {
                            str_month="0" + str_month;
                        }
                        String str_day = String.valueOf(dayOfMonth);
                        if (str_day.length() == 1) {
                            str_day="0" + str_day;
                        }
                        TextView tvBirthday=findViewById(R.id.etBirthday);
                        tvBirthday.setText(str_day + "." + str_month + "." + year);

                    }
                };

                // The DatePickerDialog constructor takes year, month and day in that order.
                return new DatePickerDialog(this, myCallBack, year, month, day);
        }
        return super.onCreateDialog(id);
    }

    /**
     * Asks for any openable image through the system chooser. The pick comes back to
     * onActivityResult under FILE_SELECT_CODE, and a toast is shown instead when no app can handle
     * the intent.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton().getStringResourceId("chooseafile"))),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress bar, then runs the save 200 ms later on the Timer's own thread. The timer
     * cancels itself in its only run, so its thread ends afterwards. An empty display name only
     * shows a warning and keeps the activity open. The activity also stays open when
     * setContactInfo returns false. Either way the progress bar is hidden again.
     */
    public void update() {
        setProgressBarVisibility(View.VISIBLE);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel(); //Terminate the timer thread
                timer.purge();
                String name = ((EditText) RingoContactCreateEditorActivity.this.findViewById(R.id.etDisplayName)).getText().toString();
                if (name.isEmpty()) {
                    runOnUiThread(() -> setProgressBarVisibility(View.GONE));
                    ClientSingleton.showAlert(RingoContactCreateEditorActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("search_label2")), "Warning");
                } else {
                    // A new ContactInfo is created on each save. updateDetails and setAvatar must
                    // run after this line because both write into contactInfo.
                    RingoContactCreateEditorActivity.this.contactInfo = ContactInfo.createContact(null);
                    updateDetails();
                    MobileApplication.toLog(getClass().getSimpleName(), "update pictureImagePath=" + pictureImagePath);
                    if (pictureImagePath!=null) {
                        try {
                            // The avatar is attached before the name is set and before
                            // setContactInfo. A failure here is only printed, and the save goes on
                            // without it.
                            ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, pictureImagePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    contactInfo.setName(name);
                    boolean setContctInfo = setContactInfo();
                    MobileApplication.toLog(getClass().getSimpleName(), "update setContctInfo=" + setContctInfo + " contactInfo.getCustomDetails()=" + contactInfo.getCustomDetails());
                    if (setContctInfo) {
                        // The saved contact is handed over through the singleton and RESULT_OK is
                        // set before the activity finishes.
                        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                        setResult(RESULT_OK);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // finish runs on the main looper, because this code is on the Timer's
                        // thread.
                        handler.postDelayed(() -> RingoContactCreateEditorActivity.this.finish(), 50);
                    } else {
                        runOnUiThread(() -> setProgressBarVisibility(View.GONE));
                    }

                }
            }
        }, 200);
    }

    /**
     * For each row in views, scans the views that getAllChildren returns for it. The text of the
     * last EditText becomes the value, and the tag of the last other TextView becomes the key.
     * Rows with an empty value or key are skipped. The label tag is the bare type key, so two rows
     * of the same type add two details with the same name. Hashtable enumeration order is
     * unspecified, so details may not follow the on-screen order.
     */
    private void updateDetails(){
        MobileApplication.toLog(getClass().getSimpleName(),"update views.size()="+views.size());
        Enumeration<View> eView = views.elements();
        while (eView.hasMoreElements()) {
            View view = eView.nextElement();
            ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(view);
            String key="";
            String value="";
            for (int i = 0; i < childs.size(); i++) {
                View v1 = childs.get(i);
                // EditText must be tested first because it extends TextView. Otherwise the field's
                // null tag would overwrite the label key.
                if (v1 instanceof EditText){
                    value=((EditText) v1).getText().toString();
                } else if (v1 instanceof TextView){
                    key=(String)v1.getTag();
                }
            }
            Log.e(getClass().getSimpleName(),"key=" + key + " value=" + value);
            if (value!= null && !value.isEmpty() && key!=null && key.length()!=0){
                addDetail(key, value);
            }
        }
    }

    /**
     * Uses the llBackground window token. It does nothing while the layout listener reports no
     * keyboard.
     */
    private void softKeyDown() {
        if (showKeyBoard) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }

    /**
     * Each action in the menu waits 100 ms before running its permission check, and closes the
     * menu right away. The remove item appears only when an avatar file is set.
     */
    private void makeAvatarDialog() {
        View view = getLayoutInflater().inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuAvatar));
        view.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoPressed = true;
                // showPhotoPermission receives openFrontCamera as the action to run, and null as
                // its second argument.
                mHandler.postDelayed(() -> RingoContactCreateEditorActivity.this.showPhotoPermission(() -> RingoContactCreateEditorActivity.this.openFrontCamera(), null), 100);
                if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                    menuAlertDialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.tvMenuChooseImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeFilePressed = true;
                // showImageForAvatarPermission receives showFileChooser as the action to run.
                mHandler.postDelayed(() -> RingoContactCreateEditorActivity.this.showImageForAvatarPermission(() -> RingoContactCreateEditorActivity.this.showFileChooser()), 100);
                if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                    menuAlertDialog.dismiss();
                }
            }
        });
        Log.e(getClass().getSimpleName(), "pictureImagePath=" + pictureImagePath);
        if (pictureImagePath == null) {
            view.findViewById(R.id.tvMenuRemoveImage).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeUserIcon();
                    if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                        menuAlertDialog.hide();
                    }
                }
            });
        }

        // The fixed width of ImageCache.maxImageSize is applied to the window attributes after
        // show().
        menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle)
                .setView(view)
                .create();
        menuAlertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(menuAlertDialog.getWindow().getAttributes());
        lp.width = ImageCache.maxImageSize;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        menuAlertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Creates an empty JPEG whose name is "IMG_" plus a timestamp, to which createTempFile adds a
     * unique suffix. It is placed in the app's Pictures folder on API 29 and up, in the external
     * storage root below that, or in the cache directory if that creation fails. If no file can be
     * made it returns without starting the camera. EXTRA_OUTPUT tells the camera app to write the
     * full image into that file. The three front-camera extras are not standard intent extras, so
     * camera apps that ignore them open their default lens.
     */
    public void openFrontCamera() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", storageDir);
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pictureImagePath == null) {
            try {
                File cacheDirectory = FileLocation.getCacheDirectory();
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", cacheDirectory);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pictureImagePath == null) {
            return;
        }
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath "+ pictureImagePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() "+pictureImagePath.exists());
        try {
            // The file is turned into a shareable URI by the singleton before it goes to the
            // camera app.
            Uri fileUri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(cameraIntent, PHOTO_SELECT_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base-class callbacks for gallery and camera lead to the same picker and camera flows as
     * the avatar menu.
     */
    @Override
    public void openGallery() {
        showFileChooser();
    }

    @Override
    public void openCamera() {
        openFrontCamera();
    }

    /**
     * The remaining base-class callbacks have no work on this screen and return at once.
     */
    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void sendSms(String phoneNumber) {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void makeCall(String phoneNumber) {

    }

    @Override
    public void makeVideoCall(Object peer) {

    }

    @Override
    public void makeAudioCall(Object peer) {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    /**
     * Background loader for a camera shot. The photo is rotated first, and the file rotatePhoto
     * returns replaces pictureImagePath, so update later sends that file. It is then scaled to the
     * app bar size. A missing file or any failure falls back to the default avatar.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            Bitmap bmp = null;
            if (pictureImagePath != null && pictureImagePath.exists()) {
                try {
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                    bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception e) {

                    try {
                        e.printStackTrace();
                    } catch (Exception ee) {
                        ClientApplication.errorToLog(ee);
                    }
                }
            }
            if (bmp == null) {
                bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            }
            return bmp;
        }

        /**
         * Runs on the UI thread with the bitmap returned by doInBackground.
         */
        protected void onPostExecute(Bitmap bm) {
            if (bm != null) {
                imageViewAvatar.setImageBitmap(bm);
            }
        }
    }

    /**
     * Turns a picked URI into a thumbnail and a file in pictureImagePath, then rotates that file.
     * URIs from the two named Google providers are read through the URI itself and copied into a
     * file from the input stream. Other content URIs are resolved through the _data column, file
     * URIs through their path, and FileUtils.getPath is the fallback when neither yields a path.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {

        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            Uri uri = params[0];
            Bitmap bm = null;
            if (uri.toString().startsWith("content://com.google.android.apps.photos.content") || uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                bm = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                InputStream photoStream = null;
                try {
                    photoStream = getContentResolver().openInputStream(uri);
                    pictureImagePath = FileUtils.getFileFromInputStream(photoStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                String file = null;
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    try {
                        String[] projection = {"_data"};
                        Cursor cursor1 = getContentResolver().query(uri, projection, null, null, null);
                        if (cursor1 != null) {
                            // getColumnIndexOrThrow throws when the provider has no _data column.
                            // The empty catch below then leaves file null, so FileUtils.getPath is
                            // tried.
                            int column_index = cursor1.getColumnIndexOrThrow("_data");
                            // An empty cursor also leaves file null.
                            if (cursor1.moveToFirst()) {
                                file = cursor1.getString(column_index);
                            }
                            cursor1.close();
                        }
                    } catch (Exception exx) {
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    file = uri.getPath();
                }
                if (file == null) {
                    try {
                        file = FileUtils.getPath(RingoContactCreateEditorActivity.this, uri);
                    } catch (Exception ee) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(ee));
                    }
                }
                if (file != null) {
                    try {
                        bm = ScalingUtilities.extractThumbnail(file, appWidth, appHeight);
                        pictureImagePath = new File(file);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error in SetUriAvatar. file: " + file + "\nex: " + ClientApplication.errorToString(e));
                    }
                }
            }
            try {
                if (pictureImagePath != null) {
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // When no thumbnail could be made, the default avatar is shown instead.
            if (bm == null) {
                bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
            }
            return bm;
        }

        protected void onPostExecute(Bitmap bm) {
            if (bm != null) {
                imageViewAvatar.setImageBitmap(bm);
            }
        }
    }

    /**
     * Puts the default avatar back on the UI thread through mHandler and clears pictureImagePath.
     * After that, update sends no avatar and the avatar menu hides its remove item.
     */
    private void removeUserIcon() {
        Thread background = new Thread(() -> {
            mHandler.post(() -> {
                Bitmap bm = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_ava"));
                imageViewAvatar.setImageBitmap(bm);
                pictureImagePath = null;
            });
            pictureImagePath = null;
        });
        background.start();
    }

    /**
     * Each menu item's tag is a type key that getPairByTag maps to its type pair. An unknown tag
     * adds no row, and the menu is dismissed either way. The new row goes into llContacts with
     * focus and keyboard, and the container is made visible on its first row.
     */
    private void makeDataDialog() {
        View view = getLayoutInflater().inflate(R.layout.menu_add_contact_data, (ViewGroup) findViewById(R.id.llMenuAvatar));
        view.findViewById(R.id.tvMenuAddPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                       llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddBusiness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddSIP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddCompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llOtherContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        view.findViewById(R.id.tvMenuAddJob).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Pair pair = getPairByTag((String)view.getTag());
                if (pair != null) {
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if (llContacts.getVisibility() == View.GONE) {
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle)
                .setView(view)
                .create();
        menuAlertDialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(menuAlertDialog.getWindow().getAttributes());
        lp.width = ImageCache.maxImageSize;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        menuAlertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Rebuilds rows from contacts or jobs. It walks ProfileConstants.CONTACT_CONTACT_TYPES, so
     * rows appear in that order rather than in Hashtable order. For each stored value it adds an
     * unfocused row with the label and value filled in. Keys that are not in CONTACT_CONTACT_TYPES
     * are never shown.
     */
    private void setDatCombobox(int mode) {
        Hashtable<String, List> dat;
        LinearLayout llParent = null;
        if (mode == CONTACT_MODE) {
            dat = contacts;
            llParent = llContacts;
        } else {
            dat = jobs;
            llParent = llOtherContacts;
        }
        if (!dat.isEmpty()) {
            for (Pair numberType : ProfileConstants.CONTACT_CONTACT_TYPES) {
                String key = (String) numberType.first;
                if (!dat.containsKey(key)) {
                    continue;
                }
                List lst = dat.get(key);
                if (lst != null) {
                    // The pair's second element is the string resource id for the row label.
                    String numberName = getString((int) numberType.second);
                    for (Object obj : lst) {
                        String value = (String) obj;
                        View lineView = addContactLine(numberType, llParent.getChildCount(), false);
                        llParent.addView(lineView);
                        ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(lineView);
                        for (int i = 0, size = childs.size(); i < size; i++) {
                            View v = childs.get(i);
                            // EditText is checked before TextView because it is a subclass, and
                            // only the field should get the value.
                            if (v instanceof EditText) {
                                ((EditText) v).setText(value);
                            } else if (v instanceof TextView) {
                                ((TextView) v).setText(numberName);
                            }
                        }
                    }
                }
            }
        }
        if (dat.size() >0 && llParent.getVisibility() == View.GONE){
            llParent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds one editable detail row: a remove icon, a label over a text field, and a divider. The
     * key is the type key plus a sequence number that is never reused, e.g. "<type>.2". It tags the
     * row and the remove icon, and it is the entry in views that removeDataView deletes.
     */
    private View addContactLine(Pair numberType, int index, boolean addFocus){
        int margin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        getResources().getDimensionPixelSize(R.dimen.horizontal_margin_end);
        int con_item_first_line = getResources().getDimensionPixelSize(R.dimen.con_item_first_line);
        int con_item_second_line = getResources().getDimensionPixelSize(R.dimen.con_item_second_line);
        // For example, when lineSequence is 4 this row gets the key "<type>.4" and the counter
        // moves to 5.
        String key = numberType.first + "." + (lineSequence++);
        LinearLayout parent = new LinearLayout(this);
        parent.setTag(key);
        // The row height is the first-line dimension plus the second-line dimension plus 3 px,
        // with margins of 5 px above and 10 px below.
        LinearLayout.LayoutParams lp1 = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, con_item_first_line+con_item_second_line+3);
        parent.setLayoutParams(lp1);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        lp1.setMargins(0, 5, 0, 10);
        MyImageView ivRemove=new MyImageView(this);
        ivRemove.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_remove_detail")));
        ivRemove.setBackgroundColor(getResources().getColor(R.color.tabColor));
        // The remove icon is as wide as the horizontal_margin dimension and fills the row's
        // height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(margin, ViewGroup.LayoutParams.MATCH_PARENT);
        ivRemove.setLayoutParams(lp);
        ivRemove.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivRemove.setPadding(10, 0, 0, 0);
        ivRemove.setTag(key);
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDataView((String)view.getTag());
            }
        });
        parent.addView(ivRemove);
        LinearLayout llDetail =new LinearLayout(this);
        llDetail.setOrientation(LinearLayout.VERTICAL);
        parent.addView(llDetail);

        LinearLayout llDetail1=new LinearLayout(this);
        LinearLayout.LayoutParams lp1_1 = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, con_item_second_line);
        lp1_1.setMargins(10, 0, 0, 0);
        llDetail1.setLayoutParams(lp1_1);
        llDetail1.setOrientation(LinearLayout.HORIZONTAL);
        // TextView Parameter

        TextView tv = new TextView(this);
        tv.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_subject, null));
        tv.setTextSize(14);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tv.setLayoutParams(lp3);
        //Adding text programmatically
        tv.setText(getString((int)numberType.second));
        // The label carries the bare type key, which updateDetails reads as the detail name.
        tv.setTag(numberType.first);
        tv.setGravity(Gravity.BOTTOM);
        llDetail1.setBackgroundColor(getResources().getColor(R.color.tabColor));
        llDetail1.addView(tv);
        //Adding textView to Layout
        llDetail.addView(llDetail1);

        LinearLayout llDetail2 =new LinearLayout(this);
        LinearLayout.LayoutParams lp11 = new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, con_item_second_line);
        lp11.setMargins(10, 0, 0, 0);
        llDetail2.setLayoutParams(lp11);
        llDetail2.setOrientation(LinearLayout.HORIZONTAL);

        EditText et = new EditText(this);
        et.setHintTextColor(getResources().getColor(R.color.hint));
        et.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_title, null));
        et.setTextSize(16);
        et.setSingleLine();
        et.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams lp31 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        et.setLayoutParams(lp31);
        et.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setBackgroundColor(getResources().getColor(R.color.tabColor));
        et.setIncludeFontPadding(false);
        llDetail2.addView(et);
        llDetail.addView(llDetail2);
        View v1 = new View(this);
        // A 2 px divider is drawn under the field.
        v1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        v1.setBackgroundColor(getResources().getColor(R.color.dividerListColor));

        llDetail.addView(v1);
        // Only rows added from the menu take focus and open the keyboard. Rows rebuilt by
        // setDatCombobox pass false.
        if (addFocus) {
            et.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, 0);
        }
        // Registering the row here is what lets updateDetails save it and removeDataView drop it.
        views.put(key, parent);
        return parent;
    }

    /**
     * Searches both containers for the first view tagged with key, removes it from that container
     * and deletes the key from views. After that, updateDetails no longer reads the row.
     */
    private void removeDataView(String key){
        for (int i=0; i<=1; i++) {
            LinearLayout parent = llContacts;
            if (i == 1) {
                parent = llOtherContacts;
            }
            ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(parent);
            for (int k = 0, size = childs.size(); k < size; k++) {
                View v = childs.get(k);
                if (key.equals(v.getTag())) {
                    parent.removeView(v);
                    views.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * A value that is already listed is ignored. New values go to the front, so adding "A" and
     * then "B" gives [B, A]. The first value for a name creates its list.
     */
    private void setPhone(String name, String value) {
        List lst = contacts.get(name);
        if (lst != null) {
            if (!lst.contains(value)) {
                lst.add(0, value);
            }
        } else {
            lst = new ArrayList<>();
            lst.add(value);
            contacts.put(name, lst);
        }
    }

    /**
     * Same insert rules as setPhone, applied to the jobs table.
     */
    private void setJob(String name, String value) {
        List lst = jobs.get(name);
        if (lst != null) {
            if (!lst.contains(value)) {
                lst.add(0, value);
            }
        } else {
            lst = new ArrayList<>();
            lst.add(value);
            jobs.put(name, lst);
        }
    }

    /**
     * Writes into the current contactInfo, so it requires update to have created one first.
     */
    private void addDetail(String name, String value){
        contactInfo.addCustomDetail(name, value);
    }

    private ContactInfo.Detail getDetail(String key){
        return contactInfo.getCustomDetail(key);
    }

    /**
     * Linear search of CONTACT_CONTACT_TYPES by key. It returns null when nothing matches, and a
     * null tag throws NullPointerException on the equals call.
     */
    private Pair getPairByTag(String tag){
        for (Pair pair : ProfileConstants.CONTACT_CONTACT_TYPES) {
            if (tag.equals((String)pair.first)) {
                return pair;
            }
        }
        return null;
    }
}
