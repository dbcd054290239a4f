/*
 * Hosts the create-session screen: a search field above CreateSessionFragment, which shows the
 * candidate contacts and sessions. Each edit of the search text is lower-cased and passed to the
 * fragment, and when SMS trunks exist a row for the typed text itself is shown too. Choosing a
 * contact broadcasts OPEN_SESSION with its user id, while choosing a session opens
 * GroupSessionInfoActivity; both then close the screen after hiding the keyboard. While resumed, a
 * receiver forwards avatar load and change broadcasts to the fragment so it can refresh the
 * matching holder.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Optional;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionActivity extends PermissionRequestActivity implements View.OnClickListener, OnSessionsListener {

    /**
     * Search input whose text filters the fragment's list and, with SMS trunks, labels the
     * typed-number row.
     */
    private EditText etSearch;
    /**
     * Created in onCreate; both the text watcher and the avatar receiver forward to it.
     */
    private CreateSessionFragment addToChatFragment = null;
    /**
     * Created anew on each onResume and unregistered in onPause, so registration follows the
     * visible lifetime of the screen.
     */
    private AvatarBroadcastReceiver avatarBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_session_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The action icon of the header layout is hidden on this screen.
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        etSearch = (EditText) findViewById(R.id.etSearch);
        try {
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        etSearch.addTextChangedListener(new SearchTextWatcher());

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(ClientSingleton.getClassSingleton().getStringResourceId("chat_create"));
        initSvnImages();
        try {
            addToChatFragment = CreateSessionFragment.newInstance();
            // commitAllowingStateLoss lets the transaction go through even after the state has
            // been saved, at the cost of the change being lost on restore.
            fragmentTransaction.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
            fragmentTransaction.commitAllowingStateLoss();
            // systemBarBackgroundsColor is a field of the base activity; it is assigned first and
            // setStatusBarColor is called right after.
            systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("appBarColor");
            super.setStatusBarColor(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSvnImages() {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView imageView = (MyImageView) findViewById(R.id.ivHome);
        imageView.setOnClickListener(this);
        // The back arrow uses the night variant of the SVG when the dark theme is on.
        imageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back")));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivHome) {
            closeActivity();
        }
    }

    /**
     * Opens a one-to-one session by broadcasting OPEN_SESSION with the id, then closes this
     * screen; the typed-number row passes either a found contact's user id or the raw text here.
     */
    public void onCreateSessionItem(String contactId) {
        Intent intent;
        try {
            intent = new Intent(Constants.OPEN_SESSION);
            intent.putExtra("contactId", contactId);
            sendBroadcast(intent);
            closeActivity();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        // Resolves the contact to its user id and reuses the string path.
        onCreateSessionItem(ClientSingleton.getClassSingleton().getUserID(contactInfo));
    }

    @Override
    public void onCreateSessionItem(SessionInfo sessionInfo) {
        // The session object is handed over through the singleton, while the intent carries only
        // its id.
        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        Intent intent = new Intent(this, GroupSessionInfoActivity.class);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        startActivity(intent);
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so avatar updates reach the fragment only while
        // the screen is in the foreground.
        initReceivers();
        // Moving focus from the search field to the list container keeps the field from holding
        // focus when the screen returns.
        etSearch.clearFocus();
        findViewById(R.id.container_body).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {
        IntentFilter intFilt = new IntentFilter(Constants.IMAGE_LOAD);
        intFilt.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        // From Android 13 on, registering a receiver for non-system broadcasts needs an explicit
        // exported flag; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(avatarBroadcastReceiver, intFilt, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(avatarBroadcastReceiver, intFilt);
        }
    }

    private void closeActivity() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        final Handler handler = new Handler();
        // Finishing is posted 50 ms later rather than done at once, and the result is
        // RESULT_CANCELED in every case.
        handler.postDelayed(() -> {
            setResult(RESULT_CANCELED);
            finish();
        }, 50);
    }

    /**
     * Shows or hides the extra row for the typed text; visible is true when SMS trunks exist and
     * the search text is not empty.
     */
    public void setLineVisible(boolean visible) {
        if (visible) {
            // The icons and click listener are set up only when the row turns visible, so further
            // keystrokes just update its label.
            if (findViewById(R.id.enteredContact).getVisibility() != View.VISIBLE) {
                findViewById(R.id.enteredContact).setVisibility(View.VISIBLE);
                findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivContactState).setVisibility(View.INVISIBLE);
                Bitmap bitmap = MobileApplication.getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"), false);
                ((MyImageView) findViewById(R.id.cbSelectItem)).setImageBitmap(bitmap);
                bitmap = MobileApplication.getImageCache().svgToBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_user_phone"), false);
                ((MyImageView) findViewById(R.id.ivAvatar)).setImageBitmap(bitmap);
                findViewById(R.id.card_view).setOnClickListener(view -> {
                    String number = etSearch.getText().toString();
                    Optional<ContactInfo> contactInfoOptional = Optional.empty();
                    ContactInfo contactInfo = null;
                    // look the entered text up as user id or extension first, then as a contact name
                    try {
                        contactInfoOptional = ClientSingleton.getClassSingleton().getContactInfoByUserIdOrExt(number);
                        if (contactInfoOptional.isPresent()) {
                            contactInfo = contactInfoOptional.get();
                        }
                    } catch (Exception ignored) {}
                    // The name lookup runs only when the id or extension lookup found nothing,
                    // including when it threw.
                    if (!contactInfoOptional.isPresent()) {
                        try {
                            contactInfo = ClientSingleton.getClassSingleton().getContactByName(number);
                        } catch (Exception ignored) {}
                    }
                    Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo);
                    // Without a matching contact the typed text itself goes out as the contact id,
                    // for example a phone number typed by hand.
                    onCreateSessionItem(contactInfo != null ? ClientSingleton.getClassSingleton().getUserID(contactInfo) : number);
                });
            }
            String number = etSearch.getText().toString();
            ((TextView) findViewById(R.id.tvUserName)).setText(number);
        } else if (findViewById(R.id.enteredContact).getVisibility() != View.GONE) {
            findViewById(R.id.enteredContact).setVisibility(View.GONE);
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {
            String pattern = editable.toString().toLowerCase();
            pattern = editable == null ? "" : pattern;
            // Without SMS trunks the typed-number row is never touched, so it keeps the visibility
            // the layout gives it.
            if (MobileApplication.hasSMSTrunks()) {
                setLineVisible(!pattern.isEmpty());
            }
            // Each change reloads the fragment's list with the lower-cased text.
            addToChatFragment.setContacts(pattern);
        }

    }

    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(this.toString(), "action=" + action);
            // An intent may carry a contactId, a sessionId or both; each id present is passed to
            // updateHolder, so the fragment is called once per id.
            if (Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                if (intent.hasExtra("contactId")) {
                    String contactId = intent.getStringExtra("contactId");
                    addToChatFragment.updateHolder(contactId);
                }
                if (intent.hasExtra("sessionId")) {
                    String sessionId = intent.getStringExtra("sessionId");
                    addToChatFragment.updateHolder(sessionId);
                }
            }
        }
    }
}
