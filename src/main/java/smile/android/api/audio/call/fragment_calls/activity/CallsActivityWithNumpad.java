/*
 * Hosts a number-pad fragment and returns the user's choice, either a typed number or a
 * call-history entry, to the launching activity as a result, then closes itself. onCreate reads
 * the transfer flag from the launch intent, and that flag decides the result code every call-click
 * path returns: 1005 when transferring, otherwise 1001. A contacts picker started from
 * makeExternalCall or from the fragment comes back through onActivityResult and is passed straight
 * up to the caller. While the activity is resumed, a receiver for the call-disconnected broadcast
 * closes the screen.
 */
package smile.android.api.audio.call.fragment_calls.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.R;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragment_calls.OnCallHistoryClick;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class CallsActivityWithNumpad extends PermissionRequestActivity  implements PermissionExtRequestCallback, OnCallHistoryClick {

    private CallsNumpadFragment callsNumpadFragment;
    public static final int PICK_CONTACT_REQUEST = 1001;
    /**
     * Set once in onCreate from the launch intent and read by both onAudioCallClick overloads to
     * choose between result codes 1005 and PICK_CONTACT_REQUEST.
     */
    private boolean isTransfer = false;
    /**
     * A new receiver is created and registered in each onResume and unregistered in onPause, so
     * these two calls must stay paired.
     */
    private DisconnectBroadcastReceiver disconnectBroadcastReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_numpad_activity);

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        MyImageView ivHome = findViewById(R.id.ivProfileHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.nav_back_night));
        ivHome.setOnClickListener(view -> { finish(); });

        isTransfer = this.getIntent().getBooleanExtra(Constants.IS_TRANSFER_MODE, false);
        MyImageView doneButton = findViewById(R.id.ivProfileDone);
        doneButton.setVisibility(View.GONE);
        callsNumpadFragment = CallsNumpadFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.content_body, callsNumpadFragment);
        // If the activity state has already been saved, the fragment transaction may be dropped
        // instead of throwing.
        transaction.commitAllowingStateLoss();
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.make_call));
        setStatusBarColor();
        this.setPermissionExtRequestCallback(this);
    }

    @Override
    public void onResume() {
        IntentFilter disconnectFilter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        disconnectBroadcastReceiver = new CallsActivityWithNumpad.DisconnectBroadcastReceiver();
        // From API 33 the receiver is registered with the not-exported flag so only this app's
        // broadcasts reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33){
            registerReceiver(disconnectBroadcastReceiver, disconnectFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(disconnectBroadcastReceiver, disconnectFilter);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(disconnectBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Проверка, что это результат нашего запроса
        if (requestCode == PICK_CONTACT_REQUEST) {
            // A cancelled pick or a result without data falls through without finishing, so the
            // number pad stays open.
            if (resultCode == RESULT_OK && data != null) {
                // The picker's intent is forwarded unchanged with RESULT_OK, not with the
                // 1001/1005 codes used by onAudioCallClick.
                setResult(RESULT_OK, data);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void preventClicks(View layout) {
    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void loadContactBook() {

    }

    @Override
    public void makeExternalCall() {
          Intent intent=new Intent(Intent.ACTION_PICK,
                  ContactsContract.Contacts.CONTENT_URI);
          startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onAudioCallClick(SessionInfo sessionInfo) {
        // A session without parties is ignored and the activity stays open.
        if (sessionInfo.getParties().isEmpty()) return;

        ContactInfo contactInfo = sessionInfo.getParties().get(0);

        // Status -3 with a last message of status 6 returns that message's call party number
        // through the String overload under "callNumber". Every other case returns the first party
        // under "contactId".
        if (sessionInfo.getStatus() == -3){
            if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getStatus() == 6){
                this.onAudioCallClick(sessionInfo.getLastMessage().getCallPartyNumber());
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("contactId", contactInfo);
                this.setResult(isTransfer ? 1005 : PICK_CONTACT_REQUEST, intent);
                this.finish();
            }
        }else{
            Intent intent = new Intent();
            intent.putExtra("contactId",  contactInfo);
            this.setResult(isTransfer ? 1005 : PICK_CONTACT_REQUEST , intent);
            this.finish();
        }
    }

    @Override
    public void onAudioCallClick(String number) {
        // For example, in transfer mode typing 555 finishes the activity with code 1005 and
        // "callNumber" set to "555".
        Intent intent = new Intent();
        intent.putExtra("callNumber", number);
        this.setResult(isTransfer ? 1005 : PICK_CONTACT_REQUEST, intent);
        this.finish();
    }

    @Override
    public RecyclerView getRecyclerView() {
        // Delegates to the fragment created in onCreate, so it depends on that fragment's view
        // having been built.
        return callsNumpadFragment.getRecyclerView();
    }

    /**
     * Inner, not static, so it can finish the enclosing activity; the action check ignores any
     * other intent delivered to it.
     */
    class DisconnectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.PUSH_CALL_DISCONNECTED.equals(action)) {
                CallsActivityWithNumpad.this.finish();
            }
        }
    }
}
