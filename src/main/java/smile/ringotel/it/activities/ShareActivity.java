/*
 * Lets the user pick contacts or sessions to receive content shared into the app through
 * ACTION_SEND or ACTION_SEND_MULTIPLE, then sends that text or those files to each pick. onCreate
 * either relaunches the app's launch activity with the share extras and finishes, when no client
 * connector exists, or installs a GetSelContactsFragment and wires a search box to that fragment's
 * adapter. The OK menu item copies the fragment's static checkedItems into checked and dispatches
 * on action, MIME type and EXTRA_STREAM. It then clears the static selection and finishes 200 ms
 * later. A shared call record, marked by the sessionId and messageId extras, is sent from local
 * storage or first downloaded with this activity as FileTransferListener, while a progress dialog
 * shows until transferEnded sends it.
 */
package smile.ringotel.it.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.MainActivity;
import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.sendtosession.SendToSessionFragment;

/**
 * Implements the fragment, file-transfer and permission callback interfaces, but most of their
 * methods are left empty here; only transferProgress and transferEnded do work.
 */
public class ShareActivity extends PermissionRequestActivity implements MenuItem.OnMenuItemClickListener,
        SendToSessionFragment.OnAddToChatListFragmentInteractionListener, FileTransferListener, PermissionRequestCallback {

    private final RelativeLayout rlPBContainer = null;
    /**
     * Set only by setSearchVisibility; true while the search line is shown.
     */
    private boolean isSearchLayoutVisibility;
    private EditText etSearch;
    private GetSelContactsFragment getSelContactsFragment;
    private View  mainScreen;
    /**
     * Written by the global layout listener in onCreate and read, then reset, by the
     * ON_BACK_PRESSED branch of ActivityBroadcastReceiver.
     */
    private boolean showKeyBoard = false;
    private ListView lvCalls;
    /**
     * Created lazily by startReceiveFile and dismissed and set to null by closeWaitDialog, so a
     * later download builds a fresh dialog.
     */
    private ProgressDialog waitDialog;
    /**
     * Read from the "messageType" extra, default 0, and passed to SendRequest.sendFile only for
     * call-record files; URIs sent through sendFile always use 0.
     */
    private int currentMessageType;
    /**
     * Holds SessionInfo or ContactInfo entries copied from the fragment's selection when OK is
     * pressed. It must outlive that click because transferEnded iterates it after a record
     * download completes.
     */
    private List checked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callshistory);

        Toolbar toolbar = findViewById(R.id.toolbarShare);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        mainScreen = findViewById(R.id.mainScreen);

        TextView tvUserName = findViewById(R.id.tvUserName);
        tvUserName.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("share_with")));

        MobileApplication.toLog("ShareActivity", "getIntent().getAction() "+getIntent().getAction());
        MobileApplication.toLog("ShareActivity", "getIntent().getType() "+getIntent().getType());
        // Null when the extra is absent; it is handed to the fragment as is.
        String sessionIdFromShare = getIntent().getStringExtra("sessionId");
        if (getIntent().getExtras()!=null){
            MobileApplication.toLog("ShareActivity", "getIntent().getExtras() "+getIntent().getExtras());
            for (String key: getIntent().getExtras().keySet())
            {
                MobileApplication.toLog("ShareActivity", "Key: "+key+ " Value: "+getIntent().getExtras().get(key));
            }
        }

        // Registers this activity to receive the results of permission requests made through
        // PermissionRequestActivity.
        setPermissionRequestCallback(this);

        MobileApplication.toLog("ShareActivity", "ClientSingleton.getClassSingleton().getClientConnector() "+ClientSingleton.getClassSingleton().getClientConnector());
        try{
            // Without a connector nothing can be sent, so the share is passed on to a fresh app
            // launch and this screen closes.
            if (ClientSingleton.getClassSingleton().getClientConnector()==null) {
                // Not connected: relaunch the app with the share data and close this screen
                startActivity();
                // The 200 ms delay closes this screen before the alarm from startActivity fires at
                // 500 ms.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();

                    }
                }, 200);
        } else {

                try {
                    currentMessageType = getIntent().getIntExtra("messageType", 0);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The boolean arguments are passed through unchanged; the fragment owns the
                    // list and the static checkedItems selection that onMenuItemClick reads.
                    getSelContactsFragment = GetSelContactsFragment.newInstance(true, sessionIdFromShare,false);
                    fragmentTransaction.replace(R.id.container_body, getSelContactsFragment);
                    // commitAllowingStateLoss does not throw if the activity state has already
                    // been saved, which commit would.
                    fragmentTransaction.commitAllowingStateLoss();

                    etSearch = (EditText) findViewById(R.id.etSearch);
                    // The IME search key filters with the current text. An empty box is consumed
                    // without filtering, so the search action never falls through to the default
                    // handling.
                    etSearch.setOnEditorActionListener((v, actionId, event) -> {
                                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                    if (etSearch.getText().toString().isEmpty())
                                        return true;
                                    getSelContactsFragment.getAddToChatAdapter().updateData(null, etSearch.getText().toString());


                                    return true;
                                }
                                return false;
                            }


                    );

                    // Filters live as the user types; see SearchTextWatcher.
                    etSearch.addTextChangedListener(new SearchTextWatcher());
                    findViewById(R.id.search_line).setVisibility(View.VISIBLE);
                    // Infers whether the soft keyboard is open from how much of the root view is
                    // hidden. Example: root height 2000 and visible bottom 1400 gives 600 > 300,
                    // so showKeyBoard is true. A bottom of 1950 gives 50, so it is false.
                    mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                        Rect r = new Rect();
                        mainScreen.getWindowVisibleDisplayFrame(r);
                        int screenHeight = mainScreen.getRootView().getHeight();

                        int keypadHeight = screenHeight - r.bottom;

                        showKeyBoard = keypadHeight > screenHeight * 0.15;
                    });

                    etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts_or_sessions")));
                    findViewById(R.id.tvSearch).setVisibility(View.GONE);
                    // Picks the light or night variant of the search icon from the theme flag.
                    MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibExitSearch), !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"));

                    getWindow().getDecorView().setBackgroundColor(Color.BLACK);

                    ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, true);
                } catch (Exception e) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 200);
                }

            }

        } catch (Exception ex){
            // Failures outside the inner block, including in startActivity, finish the activity at
            // once.
            ex.printStackTrace();
            finish();
        }

    }

    @Override
    public void onResume (){
        super.onResume();
        // Safe to repeat on every resume because initBroadcastReceiver creates and registers the
        // receiver only once.
        initBroadcastReceiver();

        // The callback passed here is openGallery, which does nothing in this class.
        showExternalStoragePermission(this::openGallery);

    }

    /**
     * Builds the launch intent for this package and clears the existing task. It copies the share
     * action and type under "actionStare" and "typeShare" and attaches all of the original extras.
     * AlarmManager delivers it 500 ms from now, after this activity has finished.
     * FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held under the same
     * request code.
     */
    private void startActivity() {
        String pkgName = ClientSingleton.getApplicationContext().getPackageName();
        Intent intent = ClientSingleton.getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkgName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent thisIntetnt = getIntent();
        String action = thisIntetnt.getAction();
        String type = thisIntetnt.getType();
        intent.putExtra("actionStare", action);
        intent.putExtra("typeShare", type);
        intent.putExtras(getIntent().getExtras());

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1234568668, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager  mgr = (AlarmManager)ClientSingleton.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pendingIntent);
    }


    /**
     * Runs the fragment's adapter filter on each real change of the search text, lowercased.
     */
    class SearchTextWatcher implements TextWatcher {


        /**
         * Captured before every edit so afterTextChanged can tell whether the text actually
         * changed.
         */
        private String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldStr = s.toString();

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the new text is lowercased; oldStr keeps its original case. Example: old "ab",
            // new "ab" returns early, while old "Ab", new "ab" still filters.
            String str = s.toString().toLowerCase();
            if (oldStr.isEmpty() && str.isEmpty())
                return;
            if (oldStr.equals(str))
                return;
            getSelContactsFragment.getAddToChatAdapter().updateData(null, str);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen; every item, handled or not, reports true.
        if(id == android.R.id.home){
            finish();
        }

        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here so it is not left attached to a destroyed window.
        closeWaitDialog();
        // Unregistering goes through ClientSingleton by the same filter that was used to register.
        if(activityBroadcastReceiver!=null)
            ClientSingleton.getClassSingleton().unregisterMyReceiver(intentFilter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        getMenuInflater().inflate(R.menu.ok_menu, menu);
        MenuItem item = menu.findItem(R.id.action_ok);
        // Uses the light or night SVG as the OK icon, rasterised through the shared image cache.
        Bitmap bitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"), false);
        item.setIcon(new BitmapDrawable(getResources(), bitmap));
        item.setVisible(true);
        item.setOnMenuItemClickListener(this);

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_ok){
             // Copied because the static list is cleared a few lines below while sends, including
             // a pending record download, still need the selection.
             checked = new ArrayList(GetSelContactsFragment.checkedItems);
            MobileApplication.toLog(getClass().getSimpleName(), "sendMessage selected="+checked);
            if(!checked.isEmpty()) {
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();

                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if (("text/plain".equals(type) || "*/*".equals(type)) && !getIntent().hasExtra(Intent.EXTRA_STREAM) ) {
                        handleSendText(intent);
                    }  else {
                        handleSendFile(intent);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (getIntent().hasExtra(Intent.EXTRA_STREAM))
                        handleSendMultipleFiles(intent);

                    else {
                        handleSendText(intent);
                    }
                }
            }
            // Cleared even when nothing was selected, so the next share starts with an empty
            // selection. Returning false leaves the click to default handling as well.
            GetSelContactsFragment.checkedItems.clear();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 200);
        }

        return false;
    }

    /**
     * EXTRA_TEXT may be a String or an ArrayList whose elements are joined with no separator, for
     * example ["a","b"] gives "ab". Any other type, or no text, leaves an empty string and nothing
     * is sent.
     */
    private void handleSendText(Intent intent) {
        Object o = intent.getExtras().get(Intent.EXTRA_TEXT);
        String s = "";
        if (o instanceof String) {
            s = o + "";
        } else if (o instanceof ArrayList) {
            for (int i = 0; i < ((ArrayList) o).size(); i++)
                s += ((ArrayList) o).get(i);
        }
        if(s==null || s.isEmpty())
            return;
        // One message per selected entry; entries that resolve to no session are skipped in
        // sendMessage.
        for (Object sessionInfo : checked) {
            sendMessage(s, sessionInfo);
        }
    }



     /**
      * A call record identified by extras takes priority over EXTRA_STREAM; otherwise the single
      * stream URI goes to each selected entry.
      */
     void handleSendFile(Intent intent) {
        if(sendCallRecord(intent))
            return;
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            MobileApplication.toLog(getClass().getSimpleName(), "handleSendFile uri="+fileUri);
            if (fileUri != null) {
                for (Object sessionInfo : checked) {
                    sendFile(fileUri, sessionInfo);
                }
            }

    }

    /**
     * Applies only when both the sessionId and messageId extras are present and the connector
     * knows that message. The message content is parsed as JSON, and its "file" value names the
     * record. If parsing fails, fileName stays null, the method returns false and the caller falls
     * back to EXTRA_STREAM.
     */
    private boolean sendCallRecord(Intent intent) {
        if (intent.hasExtra("sessionId") && intent.hasExtra("messageId")) {
            String sessionId = intent.getStringExtra("sessionId");
            String messageId = intent.getStringExtra("messageId");
            MessageInfo messageInfo = ClientSingleton.getClassSingleton().getClientConnector().getMessageInfo(messageId, sessionId);
            if(messageInfo!=null){
                String  fileName=null;
                try {
                    JSONObject jsonBody = new JSONObject(messageInfo.getContent());
                    fileName = jsonBody.has("file") ? jsonBody.getString("file") : "";
                }catch (JSONException e){e.printStackTrace();}

                if(fileName!=null){
                    File recordFile = FileLocation.getFile(fileName, true);
                    // A missing or zero-length local copy is fetched first. transferEnded then
                    // sends it to the same checked list.
                    if (!recordFile.exists()||recordFile.length()==0L){
                        getRecord(fileName);
                    } else {
                        for (Object sessionInfo : checked) {
                            SendRequest.sendFile(recordFile, getSessionInfo(sessionInfo), currentMessageType);
                        }
                    }
                    // True both when the file was sent and when a download was started, so the
                    // caller does not also send the stream URI.
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * The dialog is shown on the UI thread before the request, and this activity is passed as
     * listener so transferProgress and transferEnded receive the outcome.
     */
    private void getRecord(String path) {
        TimerExecutor.getInstance().runOnUiThread(this::startReceiveFile);

        ClientSingleton.getClassSingleton().getClientConnector().getRecord(path, this);
    }



    /**
     * Every URI goes to every selected entry; 2 entries and 3 URIs produce 6 sends.
     */
    void handleSendMultipleFiles(Intent intent) {
        if(sendCallRecord(intent))
            return;
        ArrayList<Uri> listUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (listUri != null) {
            for (Object sessionInfo : checked) {
                for (Uri uri : listUri) {
                    sendFile(uri, sessionInfo);
                }
            }
        }
    }

    private void sendFile(Uri uri, Object sessionInfp) {
        if (isAppPrivateFile(uri))
            return;
        SessionInfo sessInf = getSessionInfo(sessionInfp);
        MobileApplication.toLog(getClass().getSimpleName(), "sendFile uri="+uri);
            if (sessInf != null)
                FileUtils.sendFile(uri, sessInf, 0);

    }

    private boolean isAppPrivateFile(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null)
            return false;
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A SessionInfo is returned as is. Anything else is cast to ContactInfo and mapped to that
     * contact's existing session, or a new one-contact session named by the contact's toString.
     * Any exception, such as a failed cast or create, is caught and leaves the result null.
     */
    private SessionInfo getSessionInfo(Object sessionInfo) {
        SessionInfo sessionInfoLocal = null;
        if(sessionInfo instanceof SessionInfo)
            sessionInfoLocal = ((SessionInfo)sessionInfo);
        else {
            try {
                sessionInfoLocal = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId((ContactInfo) sessionInfo);
                Log.e(getClass().getSimpleName(), "getSessionInfo sessionInfo=" + sessionInfoLocal + " " + (sessionInfoLocal != null && sessionInfoLocal.isGroup()));
                if (sessionInfoLocal == null) {
                    ContactInfo contactInfo = (ContactInfo) sessionInfo;
                    List<ContactInfo> lstContacts = new ArrayList<>();
                    lstContacts.add(contactInfo);
                    sessionInfoLocal = ClientSingleton.getClassSingleton().getClientConnector().createSession(lstContacts, contactInfo.toString());

                }
            }catch (Exception e){e.printStackTrace();}
        }
        return sessionInfoLocal;
    }

    /**
     * A null session, from a failed lookup or create, means nothing is sent to that entry.
     */
    private void sendMessage(String s, Object sessionInfo) {
            SessionInfo sessInf = getSessionInfo(sessionInfo);
            if (sessInf != null)
                SendRequest.sendMessage(this, s, sessInf, View.NO_ID, null);

    }

    /**
     * The call, camera, SMS, location and chooser callbacks below and elsewhere have no role in
     * sharing and are left empty.
     */
    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Showing focuses the field and asks for the keyboard 100 ms later. Hiding clears the text,
     * which runs SearchTextWatcher with an empty string, and pushes the keypad down through
     * ClientSingleton.
     */
    private void setSearchVisibility(int visibility) {
        isSearchLayoutVisibility = visibility == View.VISIBLE;
        if (isSearchLayoutVisibility) {
            etSearch.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT);
            }, 100);
            etSearch.requestFocus();
        }else {
            if (etSearch != null)
                etSearch.setText("");
            ClientSingleton.getClassSingleton().moveKeyPadDown(mainScreen);
        }

        findViewById(R.id.search_line).setVisibility(visibility);
    }

    @Override
    public void makeAudioCall(Object contactInfo) {
    }

    @Override
    public void makeVideoCall(Object contactInfo) {

    }

    @Override
    public void makeCall(String phoneNumber) {

    }

    @Override
    public void openCamera() {

    }



    /**
     * Kept so onDestroy can unregister with the same filter.
     */
    private IntentFilter intentFilter;
    private ActivityBroadcastReceiver activityBroadcastReceiver;

    /**
     * Runs once per activity instance; later onResume calls find the receiver already set and do
     * nothing.
     */
    private void initBroadcastReceiver() {
        if (activityBroadcastReceiver == null) {
            activityBroadcastReceiver = new ActivityBroadcastReceiver();
            intentFilter = new IntentFilter(IntentConstants.REGISTERED_APP);
            intentFilter.addAction(IntentConstants.NOT_REGISTERED_APP);
            intentFilter.addAction(Constants.ON_BACK_PRESSED);
                ClientSingleton.getClassSingleton().registerAppReceiver(activityBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {

    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // Shows the wait dialog on the UI thread whenever progress arrives and no dialog is
        // showing, for example after it was cancelled.
        if (waitDialog == null || !waitDialog.isShowing())
            TimerExecutor.getInstance().runOnUiThread(this::startReceiveFile);
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // The dialog is closed on the UI thread whatever the transfer outcome.
        TimerExecutor.getInstance().runOnUiThread(this::closeWaitDialog);
        // Detaching here keeps later events for this file from reaching this activity.
        fileInfo.removeTransfrerListener(this);
        Log.e(getClass().getSimpleName(), "transferEnded isShareFile="+fileInfo.getFileName()+ " "+fileInfo.getMediaDuration());
        File fileRec;
        try {

            fileRec = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
            Log.e(getClass().getSimpleName(), "transferEnded fileRec="+fileRec);
            // Only a non-empty file is sent, once per selected entry with currentMessageType.
            // Errors from the connector or sending are logged and swallowed.
            if (fileRec.exists() && fileRec.length()!=0L) {
                for (Object sessionInfo : checked) {
                    SendRequest.sendFile(fileRec, getSessionInfo(sessionInfo), currentMessageType);
                }
            }
        } catch (Exception e){e.printStackTrace();}
    }


    private void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Does nothing once the activity is finishing. Since show() runs only when the dialog is
     * hidden, repeated progress events do not stack dialogs.
     */
    public void startReceiveFile() {
        if (isFinishing())
            return;
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
            waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        }
        if (!waitDialog.isShowing()) {
                    waitDialog.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_load_record")));
                    waitDialog.show();
        }
    }


    @Override
    public void sendLocation() {

    }

    @Override
    public void sendSms(String number) {

    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contactinfo) {
    }

    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean isSms) {

    }
    @Override
    public void openGallery() {  }

    @Override
    public void getMobileCallLog() {

    }



    /**
     * Refreshes the picker's data when the app's registration state changes. On ON_BACK_PRESSED it
     * hides the soft keyboard if the layout listener had detected it.
     */
    class ActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Log.d("ShareActivity", "onReceive action="+action);
            if(action.equals(IntentConstants.REGISTERED_APP) || action.equals(IntentConstants.NOT_REGISTERED_APP)) {
                Log.d("ShareActivity", "getSelContactsFragment="+getSelContactsFragment+ " "+(getSelContactsFragment != null ? getSelContactsFragment.getAddToChatAdapter() : null));
                if(getSelContactsFragment!=null&&getSelContactsFragment.getAddToChatAdapter()!=null) {
                    Log.d("ShareActivity", "updateData()");
                    // Both checks above guard against the fragment or its adapter not being ready
                    // yet.
                    getSelContactsFragment.getAddToChatAdapter().updateData();
                }
            } if(action.equals(Constants.ON_BACK_PRESSED)){
                if(etSearch==null)
                    return;
                etSearch.postDelayed(() -> {
                    // showKeyBoard is reset before toggling, so a second back broadcast does not
                    // open the keyboard again.
                    if(showKeyBoard) {
                        showKeyBoard = false;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Toggling while the keyboard is open closes it; focus is then removed
                        // from the search field.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        etSearch.clearFocus();
                    }
                }, 100);
            }

        }
    }
}
