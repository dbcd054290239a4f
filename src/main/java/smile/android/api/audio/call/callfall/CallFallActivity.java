/*
 * Shows the screen for a call that failed. It finds the line by the integer passed in the
 * "lineName" extra and closes at once if there is no match. Otherwise it paints the failed-call
 * background, puts the view built by FallCallFragment into the button frame, and fills in the
 * party's name, number and avatar. The number and avatar are worked out in a TimerExecutor task,
 * and are then set on the main thread. When the screen is destroyed, the fragment is told to
 * disconnect.
 */
package smile.android.api.audio.call.callfall;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.File;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragments.FallCallFragment;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallFallActivity extends PermissionRequestActivity {

    /**
     * Assigned only once a line has been found, so it stays null when the activity finishes early;
     * onDestroy checks for that.
     */
    private FallCallFragment fallCallFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_base_line_layout);
        // The extra holds the line's hashCode (callers put lineInfo.hashCode() under this key),
        // and -1 is used when the extra is absent; the lookup below decides whether the screen
        // stays open.
        final int lineHash = getIntent().getIntExtra("lineName", -1);
        ClientSingleton.toLog(getClass().getSimpleName(), "CallFallActivity lineHash=" + lineHash);
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar");
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        ClientSingleton.toLog(getClass().getSimpleName(), "CallFallActivity lineInfo=" + lineInfo);
        // No matching line means there is nothing to show, so the activity closes before any view
        // or fragment is set up.
        if (lineInfo == null) {
            finish();
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "CallFallActivity lineInfo=" + lineInfo.getContacts() +
                    " getPartyName = " + lineInfo.getPartyName() + " getPartyNumber = " + lineInfo.getPartyNumber());
            View layout = findViewById(R.id.callBackground);
            layout.setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(),
                    ClientSingleton.getClassSingleton().getDrawableResourceId("background_failed_grdn")));

            fallCallFragment = new FallCallFragment(this);
            // The fragment builds its view from the party number only; the name and avatar are
            // filled in separately by setCallInfo.
            View fallCallView = fallCallFragment.create(this, lineInfo.getPartyNumber());
            ConstraintLayout layoutButtons = findViewById(R.id.llButtonsFrame);
            layoutButtons.addView(fallCallView);
            ((TextView) findViewById(R.id.tvConnectedTime)).setText(ClientSingleton.getClassSingleton().getStringResourceId("call_fall_title"));
            setCallInfo(lineInfo);
            // Keeps the soft keyboard from opening on its own while this screen is shown.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Fills in the party name at once, then resolves the number and avatar in a background task
     * unless the image cache is in mini display mode.
     */
    private void setCallInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }
        LinearLayout llKeypad = findViewById(R.id.llKeypad);
        // The shared call layout includes a keypad that this screen never uses, so it is hidden.
        if (llKeypad.getVisibility() != View.GONE) llKeypad.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.tvConnectedUserName)).setText(lineInfo.getPartyName());
        // In mini display mode the avatar view is removed and the whole background task is
        // skipped, so the number field keeps whatever the layout already holds.
        if (ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
            findViewById(R.id.ivRTAvatar).setVisibility(View.GONE);
        } else {
            TimerExecutor.getInstance().start(() -> {
                final ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
                if (contactInfo != null){
                    // The number is shown only when it differs from the contact's user id; if they
                    // match, the number field is left as it is.
                    if (lineInfo.getPartyNumber() != null && !lineInfo.getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo)))
                        runOnUiThread(() -> setConnectedUserNumber(lineInfo.getPartyNumber()));
                }else {
                    // With no contact found, the number field shows the line_message6 string
                    // instead of a number.
                    TextView textView = findViewById(R.id.tvConnectedUserNumber);
                    runOnUiThread(() -> textView.setText(R.string.line_message6));

                }
                if (contactInfo != null) {
                    if (contactInfo.hasAvatar()) {
                        File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                        // If the contact reports an avatar but the file is missing, no bitmap is
                        // set and the view keeps its current image.
                        if (file.exists()) {
                            int avatarSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);
                            try {
                                Bitmap passBitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, avatarSize, avatarSize);
                                if (passBitmap != null) {
                                    // The radius is half the side length, which gives a full
                                    // circle; for example, a 96 px size gives a radius of 48.
                                    setAvatarBitmap(ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(avatarSize / 2, passBitmap));
                                }
                            } catch (Exception ex) {
                                // If the avatar cannot be decoded or rounded, the built-in default
                                // avatar is shown instead.
                                setAvatarBitmap(getAvatarBitmap());
                                ClientSingleton.toLog(getClass().getSimpleName(), "Error in setCallInfo. file : " + file + "\nex:" + ClientApplication.errorToString(ex));
                            }
                        }
                    } else {
                        setAvatarBitmap(getAvatarBitmap());
                    }
                } else
                    setAvatarBitmap(getAvatarBitmap());
            });
        }
    }

    /**
     * Null bitmaps are ignored. Posting to the view puts the setImageBitmap call on the view's
     * message queue, which lets callers running in the background task use this method.
     */
    private void setAvatarBitmap(Bitmap avatarBitmap) {
        if (avatarBitmap != null) {
            final MyImageView myImageView = findViewById(R.id.ivRTAvatar);
            myImageView.post(() -> myImageView.setImageBitmap(avatarBitmap));
        }
    }

    /**
     * Renders the ic_call_avatar raw resource at the avatar size and rounds it. If rounding
     * throws, the square bitmap is returned unrounded.
     */
    private Bitmap getAvatarBitmap() {
        int avatarSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);
        int avatarRadius = avatarSize / 2;
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(R.raw.ic_call_avatar,ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size));
        try {
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(avatarRadius, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void setConnectedUserNumber(String userID) {
        // Ids of 20 characters or more are blanked. Ids of 13 to 19 characters are looked up as
        // sessions: a 15-character id with a matching session shows that session's text, while a
        // 10-character number is shown unchanged.
        String userPhone = (userID.length() < 20) ? userID : "";
        if (userPhone.length() > 12) {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(userPhone);
            if (sessionInfo != null) userPhone = sessionInfo.toString();
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setConnectedUserNumber number=" + userPhone);
        ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(userPhone);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Lets the fragment disconnect before the base class tears down the activity; this is
        // skipped when the screen closed without creating a fragment.
        if (fallCallFragment != null) fallCallFragment.onDisconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * переносим выбранную запись в ответ
     */
    private void makeCall(Intent intent) {
        Uri uri = intent.getData();
        Object object = ContactBookPhones.getPhoneContactInfo(this, uri);
        object = (object == null) ? "" : object;
        if (object instanceof String) {//ошибка
            ClientSingleton.showAlert(this, getString(R.string.contactbook_warning1) + " " + object.toString() + " " + getString(R.string.contactbook_warning2), "Warning");
        } else {
            ContactInfo contact = (ContactInfo) object;
            Intent replyIntent = new Intent();
            replyIntent.putExtra("callNumber", contact.getPrimaryPhoneNumber());
            setResult(1001, replyIntent);
            finish();
        }
    }

    public void preventClicks(View view) {

    }
}
