/*
 * Composes a first SMS to the number passed in the contactId extra and opens the resulting chat.
 * Tapping send with a non-empty message sends it at once when there is at most one SMS trunk, then
 * broadcasts OPEN_SESSION with the new session id. With several trunks the user first picks one
 * from a menu, the message goes out on that trunk, and RingotelChatActivity is started after a
 * delay. While resumed, a receiver for OPEN_SESSION_AFTER_SMS also opens the chat screen, and each
 * path ends in closeActivity, which hides the keyboard and finishes shortly after.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.stream.Collectors;

import smile.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionForSMS extends PermissionRequestActivity implements View.OnClickListener, OnSessionsListener {
    private SendBroadcastReceiver sendBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_sms_dialog);
        // The status bar takes the chat accent color on this screen.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatColorAccent");
        super.setStatusBarColor(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The target number arrives in the contactId extra and is shown in tvUserName, from which
        // both send paths read it back.
        String contactId = getIntent().getStringExtra("contactId");
        if (contactId != null) {
            ((TextView) findViewById(R.id.tvUserName)).setText(contactId);
        }
        EditText editText = findViewById(R.id.etChatMessage);
        try {
            MobileApplication.getInstance().setCursorColor(editText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initSvnImages();
        setStatusBarColor(true);
        // Focusing the message field on start lets the user type right away.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    @Override
    public void onBackPressed() {
        Log.e(getClass().getSimpleName(), "onBackPressed");
        // closeActivity only posts the finish 50 ms later, so the default back handling below
        // still runs at once.
        closeActivity();
        super.onBackPressed();
    }

    private void initSvnImages() {
        Log.e(getClass().getSimpleName(), "initSvnImages MobileApplication.hasMMSTrunks()=" + MobileApplication.hasMMSTrunks() + " MobileApplication.hasSMSTrunks()=" + MobileApplication.hasSMSTrunks());
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView imageView = findViewById(R.id.ivSendSmsButton);
        imageView.setOnClickListener(this);
        // The send icon is chat_send_sms when there is any SMS or MMS trunk, and chat_send_mess
        // only when there is neither.
        imageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(!MobileApplication.hasMMSTrunks() && !MobileApplication.hasSMSTrunks() ? "chat_send_mess" : "chat_send_sms")));
    }


    /**
     * Every menu item is reported as handled; only the home arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSendSmsButton) {
            EditText etChatMessage = findViewById(R.id.etChatMessage);
            if (!etChatMessage.getText().toString().isEmpty()) {
                // With a null or empty trunk list, or a single trunk, the message is sent without
                // a trunk argument.
                List<String> sTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS();
                // with more than one SMS trunk the user picks the trunk first
                if (sTrunks == null || sTrunks.size() <= 1) {
                    // The session returned for the sent message is stored in the singleton before
                    // OPEN_SESSION is broadcast with its id through the application context.
                    SessionInfo sessionInfo = AudioCaller.sendShellSMS(((TextView) findViewById(R.id.tvUserName)).getText().toString(), etChatMessage.getText().toString());
                    ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                    Intent intent = new Intent(Constants.OPEN_SESSION);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    ClientSingleton.getApplicationContext().sendBroadcast(intent);
                    closeActivity();
                } else {
                    sendSms(sTrunks);
                }
            }
        }
    }

    /**
     * Shows a trunk menu with the message as its first entry and one entry per trunk; the callback
     * receives the chosen trunk and a phone number, and only the trunk is used for sending.
     */
    private void sendSms(List<String> sTrunks) {
        ClientSingleton.toLog(getClass().getSimpleName(), "sendSms sTrunks=" + sTrunks);
        EditText etChatMessage = findViewById(R.id.etChatMessage);
        AudioCaller.showTrunkMenuForSmsMms(this, new MenuItemValue(getString(R.string.send_sms_message), etChatMessage.getText().toString()),
                sTrunks.stream().map(sipTrunk -> new MenuItemValue(sipTrunk)).collect(Collectors.toList()),
                (trunk, phoneNumber) -> {
                    // The send runs as a TimerExecutor task; once the session is stored, the chat
                    // activity is started without extras through a second TimerExecutor action
                    // with a delay of 500.
                    TimerExecutor.getInstance().start(() -> {
                        ClientSingleton.toLog(getClass().getSimpleName(), "sendSms trunk=" + trunk + " phoneNumber=" + phoneNumber);
                        SessionInfo sessionInfo = AudioCaller.sendShellSMS(((TextView) findViewById(R.id.tvUserName)).getText().toString(), etChatMessage.getText().toString(), trunk);
                        ClientSingleton.toLog(getClass().getSimpleName(), "sendSms sessionInfo=" + sessionInfo + " sessionId=" + sessionInfo.getSessionId());
                        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                        TimerExecutor.getInstance().setMyAction(() -> {
                            startActivity(new Intent(this, RingotelChatActivity.class));
                            closeActivity();
                        }).startWithDelay(500);
                    });
                });
    }


    /**
     * Listens for OPEN_SESSION_AFTER_SMS while the screen is resumed; on Android 13 and later the
     * receiver is registered with an explicit exported flag.
     */
    private void initReceivers() {
        IntentFilter intFilt = new IntentFilter(Constants.OPEN_SESSION_AFTER_SMS);
        sendBroadcastReceiver = new SendBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sendBroadcastReceiver, intFilt, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(sendBroadcastReceiver, intFilt);
        }
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        Intent intent;
        try {
            intent = new Intent(Constants.OPEN_SESSION);
            // Sends OPEN_SESSION with the contact's user id and closes, the same way the
            // create-session screen does.
            intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            sendBroadcast(intent);
            closeActivity();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateSessionItem(SessionInfo sessionInfo) {
        // Stores the session in the singleton and opens its info screen, passing only the id in
        // the intent.
        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        Intent intent = new Intent(this, GroupSessionInfoActivity.class);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        startActivity(intent);
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        initReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check skips unregistering when no receiver was created.
        if (sendBroadcastReceiver != null) {
            unregisterReceiver(sendBroadcastReceiver);
        }
    }

    private void closeActivity() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Bound to the main looper so the finish runs on the UI thread whichever thread calls
        // closeActivity.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            setResult(RESULT_CANCELED);
            finish();
        }, 50);
    }

    class SendBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opens the chat screen without extras and closes this one; the logged value is
            // whatever setObjectParsel last stored.
            if (Constants.OPEN_SESSION_AFTER_SMS.equals(action)) {
                ClientSingleton.toLog(getClass().getSimpleName(), "SendBroadcastReceiver=" + ClientSingleton.getClassSingleton().getObjectParsel());
                startActivity(new Intent(CreateSessionForSMS.this, RingotelChatActivity.class));
                closeActivity();
            }
        }
    }
}
