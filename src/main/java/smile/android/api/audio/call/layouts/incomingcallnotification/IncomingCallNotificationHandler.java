/*
 * A LinearLayout banner for an incoming call, inflated from call_notification, with answer,
 * reject, swipe-to-reject and ringtone-silence controls. setLineInfo is the entry point: null
 * hides the banner and clears its text, and a line fills in the caller and call-type text and
 * shows it. Answer, hang-up and swipe act on whatever line the field holds when they fire. With no
 * line, answer only switches the video call and reject only logs.
 */
package smile.android.api.audio.call.layouts.incomingcallnotification;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.OnSwipeTouchListener;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class IncomingCallNotificationHandler extends LinearLayout {

    private LineInfo lineInfo;
    private final String TAG = getClass().getSimpleName();

    /**
     * Built on the application context, not an activity's. init must follow inflate, because every
     * findViewById in it needs the inflated children.
     */
    public IncomingCallNotificationHandler() {
        super(ClientSingleton.getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_notification, this);
        init();
    }

    private void init() {
        MyImageView btPickUpImageView = (MyImageView) findViewById(R.id.btPickUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btPickUpImageView, R.raw.ic_second_pick_up);
        // Answer first calls switchVideoCall, then posts setOnAnswer on the view 50 ms later. With
        // no line held, only the switch happens.
        findViewById(R.id.llPickUp).setOnClickListener(v -> {
            ClientSingleton.getClassSingleton().switchVideoCall();
            final LineInfo tappedLine = lineInfo;
            if (tappedLine != null) {
                // The answer is posted 50 ms after switchVideoCall. The line is taken at click
                // time, not read again when the posted task runs.
                v.postDelayed(() -> ClientSingleton.getClassSingleton().setOnAnswer(tappedLine, false), 50);
            }
        });
        MyImageView btHangUpImageView = (MyImageView) findViewById(R.id.btHangUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btHangUpImageView, R.raw.ic_second_hangup);
        findViewById(R.id.llHangUp).setOnClickListener(v -> rejectCallLine());
        MyImageView btSecondSpeaker = (MyImageView) findViewById(R.id.btSecondSpeaker);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker, R.raw.ic_line_speaker);
        // Tapping swaps the icon to its "on" form and stops the ringtone. setLineInfo puts the
        // plain icon back for each new line.
        btSecondSpeaker.setOnClickListener(v1 -> {
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker,R.raw.ic_line_speaker_on);
            ClientSingleton.getClassSingleton().stopRingtone();
        });
        // postOnAnimation runs the reject on the next animation frame, so the drop starts while
        // the slide-out is still playing rather than after it ends.
        setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSwipeRight() {
                Animation anim = AnimationUtils.loadAnimation(IncomingCallNotificationHandler.this.getContext(),
                        android.R.anim.slide_out_right);
                IncomingCallNotificationHandler.this.startAnimation(anim);
                IncomingCallNotificationHandler.this.postOnAnimation(() -> {
                    ClientSingleton.toLog(IncomingCallNotificationHandler.this.TAG, "rejectCallLine on swipe");
                    rejectCallLine();
                });
            }
        });
        ClientSingleton.toLog(TAG, "init done");
    }

    /**
     * Reads the field at call time. Exceptions from dropLine are printed instead of thrown, so a
     * failing drop does not escape the click or swipe handler.
     */
    private void rejectCallLine() {
        ClientSingleton.toLog(TAG, "dropCall : " + lineInfo);
        if (lineInfo != null) {
            try {
                if (ClientSingleton.getClassSingleton() != null) {
                    ClientSingleton.getClassSingleton().dropLine(lineInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //Incomming Call
    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * Same as setLineInfo(null): hides the banner and forgets the line.
     */
    public void onDisconnectLine() {
        setLineInfo(null);
    }

    /**
     * The field is stored before the view is updated, so the buttons act on the new line as soon
     * as this returns.
     */
    public void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        if (lineInfo == null) {
            setVisibility(GONE);
            ((TextView) findViewById(R.id.tvCaller)).setText("");
            ((TextView) findViewById(R.id.tvCallType)).setText("");
        } else {
            String optional = null;
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
            ClientSingleton.toLog(TAG, "gotIncoming lineInfo=" + lineInfo + " optional=" + contactInfo);
            // Caller text: user, phone or slot contacts show their "extension" property, falling
            // back to "ext". Any other contact shows its toString. With no contact or no extension
            // found, the line's caller name is shown instead.
            if (contactInfo != null) {
                ((AvatarImageView) findViewById(R.id.ivCallerAvatar)).setObjectInfo(contactInfo);
                if (contactInfo.isUser() || contactInfo.isPhone() || contactInfo.isSlot()) {
                    optional = (String) contactInfo.getProperty("extension");
                    if (optional == null) {
                        optional = (String) contactInfo.getProperty("ext");
                    }
                } else {
                    optional = contactInfo.toString();
                }
            }
            ((TextView) findViewById(R.id.tvCaller)).setText(optional == null ? lineInfo.getCallerName() : optional);
            ((TextView) findViewById(R.id.tvCallType)).setText(getCalledMessage(lineInfo));
            // Puts the speaker icon back to its plain form after an earlier tap switched it to
            // "on".
            MyImageView btSecondSpeaker = (MyImageView) findViewById(R.id.btSecondSpeaker);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btSecondSpeaker,R.raw.ic_line_speaker);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Second text line. For user, phone or slot contacts it is the extension, or else "ext", and
     * may be null. Otherwise it is the party number, and a number under 20 characters gets the
     * trunk name appended when that name is non-empty. Example: "5551234" with trunk "Office"
     * gives "5551234 ➔ Office". A 20-character number is returned alone.
     */
    private String getCalledMessage(LineInfo lineInfo) {
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        String result;
        if (contactInfo != null && (contactInfo.isUser() || contactInfo.isPhone() || contactInfo.isSlot())) {
            result = (String) contactInfo.getProperty("extension");
            if (result == null) {
                result = (String) contactInfo.getProperty("ext");
            }
        } else {
            String called = ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(lineInfo.getCalledName(), false);
            Log.e(this.getClass().getSimpleName(), "getCalledMessage called=" + called);
            result = lineInfo.getPartyNumber();
            if (result != null && result.length() < 20) {
                if (contactInfo == null || contactInfo.toString().equals(result)) {
                    if (called != null && called.length() > 0) {
                        result = result + " \u2794 " + called;
                    }
                } else {
                    if (called != null && called.length() > 0) {
                        result = result + " \u2794 " + called;
                    }
                }
            }
        }
        return result;
    }
}
