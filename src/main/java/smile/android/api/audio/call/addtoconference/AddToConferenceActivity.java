/*
 * Shows a contact picker for a live call and reports the user's choice back to the activity that
 * started it, through result codes: 1001 to call a number or contact, 1005 to transfer, 1003 to
 * join a conference, or RESULT_CANCELED with the line hash from the home button. Fragment
 * callbacks, numpad results and the device contact picker all end in one of these results followed
 * by finish(). In transfer mode a picked contact goes first through a phone-number menu, then
 * through a transfer-type menu. A receiver that is registered only while the screen is resumed
 * closes any open menu and finishes the screen when a call-disconnected broadcast arrives.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import smile.android.api.R;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragment_calls.activity.CallsActivityWithNumpad;
import smile.android.api.client.Constants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;

public class AddToConferenceActivity extends PermissionRequestActivity
        implements PermissionExtRequestCallback, OnListFragmentInteractionListener {

    private Toolbar mToolbar;
    private DisconnectBroadcastReceiver disconnectBroadcastReceiver;
    /**
     * Phone-number menu from menuNumbers, kept in a field so the disconnect receiver can dismiss
     * it.
     */
    private MyMenu adPhones;
    /**
     * Transfer-type menu from showTransferDialog, also dismissed by the disconnect receiver.
     */
    private MyMenu adTransfer;
    /**
     * Line identifier from the launching intent (0 if absent), sent back on cancel and on a
     * transfer by number.
     */
    private int lineHash;
    private boolean isWithParkSlotsMode;
    /**
     * Decides whether onTransferCall(Intent) opens the transfer menus or joins the contact to a
     * conference.
     */
    private boolean isTransferMode;
    private AddGetSelectedFragment getSelContactsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtoconferenceactivity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Missing extras fall back to these defaults: conference and park-slot modes on, transfer
        // and video modes off.
        lineHash = getIntent().getIntExtra(Constants.LINE_INFO_HASH, 0);
        isTransferMode = getIntent().getBooleanExtra(Constants.IS_TRANSFER_MODE, false);
        isWithParkSlotsMode = getIntent().getBooleanExtra(Constants.IS_WITH_PARK_SLOTS_MODE, true);
        boolean isConferenceMode = getIntent().getBooleanExtra(Constants.IS_CONFERENCE_MODE, true);
        boolean isVideoMode = getIntent().getBooleanExtra(Constants.IS_VIDEO_MODE, false);
        setPermissionExtRequestCallback(this);
        // If the fragment cannot be created or committed, the exception is only printed and the
        // container stays empty.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            getSelContactsFragment = AddGetSelectedFragment
                    .newInstance(lineHash, isTransferMode, isConferenceMode, isVideoMode, isWithParkSlotsMode);
            transaction.replace(R.id.container_body, getSelContactsFragment);
            transaction.commitAllowingStateLoss();
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
        setStatusBarColor();
        MyImageView myImageView = (MyImageView) findViewById(R.id.ivSearchButton);
        myImageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                .getSvgBitmap(ClientSingleton.IS_DARK_THEME? R.raw.toolpad_search_night : R.raw.toolpad_search));
        Drawable upArrow = mToolbar.getNavigationIcon();
        upArrow.setColorFilter(getResources().getColor(R.color.home_arrow), PorterDuff.Mode.SRC_ATOP);
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache()
                .getSvgBitmap(R.raw.ic_numpad_blue);
        final MyImageView imageViewContacts = (MyImageView) findViewById(R.id.ibNumpad);
        imageViewContacts.setImageBitmap(bitmap);
        // The numpad result comes back through onActivityResult under PICK_EXTERNAL_CALLS_REQUEST.
        imageViewContacts.setOnClickListener( v -> {
            Intent intent = new Intent(ClientSingleton.getApplicationContext(), CallsActivityWithNumpad.class);
            intent.putExtra(Constants.IS_TRANSFER_MODE, isTransferMode);
            startActivityForResult(intent, PICK_EXTERNAL_CALLS_REQUEST);
        });
        final EditText textView = (EditText) findViewById(R.id.etSearch);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(getClass().getSimpleName(), "EditorInfo.IME_ACTION_DONE actionId=" + actionId + " event=" + event);
                // Done clears the search text, hides the keyboard and drops focus; returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    textView.clearFocus();
                }
                return false;
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        upArrow = mToolbar.getNavigationIcon();
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.item_subject), PorterDuff.Mode.SRC_ATOP);
        setStatusBarColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The line hash travels with the cancel result so the caller knows which call line the
        // screen was opened for.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra(Constants.LINE_INFO_HASH, lineHash);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // A new receiver is made on each resume and unregistered in onPause, so register and
        // unregister calls stay paired and disconnects are handled only while the screen is in
        // front.
        IntentFilter intentFilter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        disconnectBroadcastReceiver = new DisconnectBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is not exported, so broadcasts from other apps
            // do not reach it.
            registerReceiver(disconnectBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(disconnectBroadcastReceiver, intentFilter);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(disconnectBroadcastReceiver);

        // закрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText textView = (EditText) findViewById(R.id.etSearch);
        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final int PICK_CONTACT_REQUEST = 11022;
    private static final int PICK_EXTERNAL_CALLS_REQUEST = 11023;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The system contact picker result is used only on RESULT_OK; any other result is ignored.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                makeCall(intent);
            }
        } else if (requestCode == PICK_EXTERNAL_CALLS_REQUEST) {
            // A numpad result without data is dropped before any result code is checked.
            if (intent == null) {
                return;
            }
            // RESULT_OK from the numpad is handled like a picked phone-book contact, read through
            // the intent's data URI.
            if (resultCode == RESULT_OK) {
                makeCall(intent);
            } else if (resultCode == 1005) {
                // transfer chosen on the numpad
                showTransferDialog(intent);
            } else if (resultCode == 1001) {
                // call chosen on the numpad
                if (intent.hasExtra("callNumber")) {
                    onMakeCallInteraction(intent.getStringExtra("callNumber"));
                } else if (intent.hasExtra("contactId")) {
                    setResult(1001, intent);
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showTransferDialog(Intent intent) {
        List<MenuItemValue> numberList;
        ContactInfo contactInfo = (ContactInfo) intent.getSerializableExtra("contactId");
        // A slot contact gets a single menu entry; any other contact gets two entries, blind
        // transfer and attended transfer.
        boolean isAirport = (contactInfo != null && contactInfo.isSlot());
        if (isAirport) {
            numberList = Collections.singletonList(new MenuItemValue(getString(R.string.create_sip_message9)));
        } else {
            numberList = Arrays.asList(new MenuItemValue(getString(R.string.call_blind_transfer)),
                    new MenuItemValue(getString(R.string.call_att_transfer)));
        }
        String number = intent.getStringExtra("callNumber");
        // The menu subtitle shows the chosen number, or the contact's text when no number was put
        // in the intent.
        String caller = number == null && contactInfo != null ? contactInfo.toString() : number;
        String title = contactInfo != null ? contactInfo.toString() : getString(R.string.action_call_transfer);
        MenuItemValue labelItemValue = new MenuItemValue(title, caller);
         adTransfer = MyMenu.getInstance(this).setMenuTitleLabel(labelItemValue)
                .setItemTitles(numberList).setOnItemClickListener(view -> {
                    int pos = ((MenuItemValue) view.getTag()).getIndex();
                    // first item transfers, any other one calls
                    int resultCode = pos != 0 ? 1001 : 1005;
                    makeTransfer(intent, resultCode);
                    adTransfer.dismiss();
                }).build();
        adTransfer.show();
    }

    private void makeTransfer(Intent intent, int resultCode) {
        // With 1005, a number goes through onTransferCall(String), which adds the line hash, while
        // a contact alone is returned in the whole intent; if the intent holds neither extra,
        // nothing happens.
        if (resultCode == 1005) {
            if (intent.hasExtra("callNumber")) {
                onTransferCall(intent.getStringExtra("callNumber"));
            } else if (intent.hasExtra("contactId")) {
                setResult(1005, intent);
                finish();
            }
        } else if (resultCode == 1001) {
            if (intent.hasExtra("callNumber")) {
                onMakeCallInteraction(intent.getStringExtra("callNumber"));
            } else if (intent.hasExtra("contactId")) {
                setResult(1001, intent);
                finish();
            }
        }
    }

    private void makeCall(Intent intent) {
        // The lookup result is either a ContactInfo or a String to show in a warning; null becomes
        // an empty string, so it also leads to the warning.
        Object info = ContactBookPhones.getPhoneContactInfo(this, intent.getData());
        Object obj = info == null? "" : info;
        if (obj instanceof String) {
            String message = getString(R.string.contactbook_warning1) + " "
                    + obj.toString() + " " + getString(R.string.contactbook_warning2);
            ClientSingleton.showAlert(this, message, "Warning");
        } else {
            ContactInfo contactInfo = (ContactInfo) obj;
            Intent intentResult = new Intent();
            // Only the contact's primary phone number is returned, as a 1001 call request.
            intentResult.putExtra("callNumber", contactInfo.getPrimaryPhoneNumber());
            setResult(1001, intentResult);
            finish();
        }
    }

    public void preventClicks(View view) {
        // noninteractive
    }

    @Override
    public void makeExternalCall() {
        // Stops quietly if the mobile-call permission check fails; otherwise the pick result
        // returns as PICK_CONTACT_REQUEST and reaches makeCall.
        boolean flag = checkMobileCallPermission();
        if(!flag) return;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo direct) {
        // nothing
    }

    @Override
    public void onContactItemInteraction(ContactInfo contact, boolean isItemInParcel) {
        // The contact goes back as a Serializable under "contactId" with 1001; isItemInParcel is
        // not used.
        Intent intentResult = new Intent();
        intentResult.putExtra("contactId", contact);
        setResult(1001, intentResult);
        finish();
    }

    @Override
    public void addExternalContact() {
    }

    @Override
    public void loadContactBook() {
    }

    @Override
    public void onJoinToConference(List<ContactInfo> participants) {
        // Participants go through the singleton's parcel instead of the intent, so a caller that
        // receives 1003 must read them from there.
        ClientSingleton.getClassSingleton().setParsel(participants);
        Intent intentResult = new Intent();
        setResult(1003, intentResult);
        finish();
    }

    @Override
    public void onMakeCallInteraction(String calledNumber) {
        Intent intentResult = new Intent();
        intentResult.putExtra("callNumber", calledNumber);
        setResult(1001, intentResult);
        finish();
    }

    @Override
    public void onMakeCallFromContactsBook() {
        makeExternalCall();
    }

    @Override
    public void onTransferCall(Intent intent) {
        // In transfer mode the user picks a number and then a transfer type; otherwise a single
        // contact is joined to a conference, and an intent with no contact does nothing.
        if (isTransferMode) {
            menuNumbers(intent);
        } else {
            ContactInfo contactInfo = (ContactInfo) intent.getSerializableExtra("contactId");
            if (contactInfo != null) {
                onJoinToConference(Collections.singletonList(contactInfo));
            }
        }
    }

    @Override
    public void onTransferCall(ContactInfo contactInfo) {
        // Unlike the variant that takes a number, this result carries no line hash.
        Intent intentResult = new Intent();
        intentResult.putExtra("contactId", contactInfo);
        setResult(1005, intentResult);
        finish();
    }

    @Override
    public void onTransferCall(String calledNumber) {
        Intent intentResult = new Intent();
        intentResult.putExtra("callNumber", calledNumber);
        intentResult.putExtra(Constants.LINE_INFO_HASH, lineHash);
        setResult(1005, intentResult);
        finish();
    }

    private void menuNumbers(Intent intent) {
        ContactInfo contactInfo = (ContactInfo) intent.getSerializableExtra("contactId");
        if (contactInfo == null) {
            return;
        }
        List<MenuItemValue> numbers = new ArrayList<>();
        // Phone numbers come from the singleton; if it returns none, the contact's own number is
        // the only choice.
        List<MenuItemValue> phones = ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo);
        if (!phones.isEmpty()) {
            numbers.addAll(phones);
        }
        if (numbers.isEmpty()) {
            numbers.add(new MenuItemValue(contactInfo.getNumber()));
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "numbers=" + numbers + " name=" + contactInfo + " numbers=" + numbers);
        // With a single number, "callNumber" is never set, so in the next menu the transfer entry
        // (1005) returns the contact itself rather than a number.
        if (numbers.size() == 1) {
            showTransferDialog(intent);
        } else {
            // The number menu is built and shown through TimerExecutor's UI-thread runner.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                MenuItemValue menuTitle = new MenuItemValue(contactInfo.toString(),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_ch_number")));
                adPhones = MyMenu.getInstance(this).setMenuTitleLabel(menuTitle)
                        .setItemTitles(numbers).setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                        .setOnItemClickListener(view -> {
                            String selected = ((MenuItemValue) view.getTag()).getValue();
                            // The chosen number is written into the same intent, so the transfer
                            // menu and makeTransfer then act on that number instead of on the
                            // contact.
                            intent.putExtra("callNumber", selected);
                            adPhones.dismiss();
                            showTransferDialog(intent);
                        }).build();
                adPhones.show();
            });
        }
    }

    class DisconnectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No result is set here, so the caller gets the activity's default cancel result.
            if (Constants.PUSH_CALL_DISCONNECTED.equals(action)) {
                if (adPhones != null) {
                    adPhones.dismiss();
                }
                if (adTransfer != null) {
                    adTransfer.dismiss();
                }
                finish();
            }
        }
    }
}
