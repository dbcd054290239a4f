/*
 * Runs a call screen that tracks up to two call lines in currentLineInfos and swaps the button
 * area between incoming, outgoing and connected-call fragments as line-state updates arrive
 * through onCall. Each onCall reads the line's integer state and decides whether the line fills or
 * keeps the first slot, goes to the second-line panels, or ends a line. When a line ends, the
 * second line is promoted to the first slot or both slots are cleared. A main-looper Handler
 * reposts a one-second runnable that formats the first line's elapsed time into tvConnectedTime
 * and an optional consumer. Avatars are built on a worker thread and posted back to the view,
 * second-line buttons are wired in initSecondLine, and onDisconnect removes their listeners.
 */
package smile.android.api.audio.call.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.audio.call.callactivity.CallDetailsActivity;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragment;
import smile.android.api.audio.call.fragments.connectedcall.RingotelCallConnectedFragment;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.removefromconference.RemoveFromConferenceActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.video.camera2.Camera2View;
import smile.cti.client.Activity;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Listens for clicks only on the back arrow, through onClick. The other buttons get their own
 * lambdas, set in the constructor, initSecondLine and initSecondLineOnHold.
 */
public class ActiveLineBase extends IActiveLineInterface implements View.OnClickListener,
        ICallControllerInterface {

    /**
     * Slot 0 is the line shown in the main area and slot 1 is the line shown in secondLineLayout
     * or the on-hold strip. onCall fills slot 0 before slot 1 can be used, because
     * gotSecondInOutCall reads slot 0 without a null check.
     */
    public LineInfo[] currentLineInfos = new LineInfo[2];

    /**
     * Static, so each new instance replaces the value set by the previous one with its own
     * mainScreen view.
     */
    @SuppressLint("StaticFieldLeak")
    private static RelativeLayout backgroundLayout;

    /**
     * Set through setCallActivity and cleared when setCallInfo adopts a new first line. It is sent
     * with updateActivity when the first line ends in onCall.
     */
    private Activity activity;
    /**
     * Index constants for currentLineInfos.
     */
    public final int FIRST_LINE = 0;
    public final int SECOND_LINE = 1;
    /**
     * Pixel edge of the square avatar, picked once in the constructor from screen density. It is
     * also the diameter used for rounding avatars.
     */
    private int avatarSize = 0;
    private String secondsString;
    private String minutesString;
    private String text;
    private IncomingCallFragment incomingCallFragment;
    private OutgoingCallFragment outgoingCallFragment;
    private CallConnectedBaseFragment callConnectedFragment;
    private ToneKeypadFragment numpad;
    /**
     * Receives every formatted timer string, so another screen can mirror the call duration.
     */
    private Consumer<String> mainScreenTimerViewAction;
    /**
     * Epoch milliseconds when the first line connected, taken from the line in resetTimers. Zero
     * stops the timer loop, because the runnable reposts itself only while this is positive.
     */
    private long startFirstConnect = 0;
    private boolean videoStarted;
    @SuppressLint("StaticFieldLeak")
    private Camera2View camera2View;

    /**
     * Fragment codes stored in currentFragment. It starts at -1, so setSpeakerphoneOn and
     * setMicrophoneMute do nothing until a fragment has been shown.
     */
    private final int INCOMING_CALL_FRAGMENT = 0;
    private final int OUTGOING_CALL_FRAGMENT = 1;
    private final int CONNECTED_CALL_FRAGMENT = 2;
    private int currentFragment = -1;

    /**
     * Lazily built default avatars, one for conference and one for single calls. getAvatarBitmap
     * reuses them until they are recycled.
     */
    private Bitmap ic_call_conf_avatar;
    private Bitmap ic_call_avatar;

    /**
     * Runs on the main looper once a second while startFirstConnect is positive. Because it
     * reposts itself at the end, it stops only when gotDisconnect zeroes the start time or
     * removeCallbacks drops the pending post.
     */
    private final Runnable firstLineTimer = new Runnable() {
        @Override
        public void run() {
            if (startFirstConnect > 0) {
                long duration = System.currentTimeMillis() - startFirstConnect;

                // Adds half a second so the integer division rounds to the nearest second: 61,600
                // ms becomes 62,100 and then 62 s, shown as 01:02.
                duration += 500;

                duration /= 1000;

                // Worked example for 3,725 s: minutes is 62, hours is 1, minutes becomes 2 and
                // seconds 5, which gives 01:02:05.
                long minutes = duration / 60;
                long hours = minutes / 60;
                minutes = minutes - hours * 60;

                // Seconds and minutes are zero-padded to two digits; hours are padded too but not
                // capped, so 100 hours prints three digits.
                secondsString = Long.toString(duration % 60);
                if (secondsString.length() < 2) {
                    secondsString = "0" + secondsString;
                }

                minutesString = Long.toString(minutes);
                if (minutesString.length() < 2) {
                    minutesString = "0" + minutesString;
                }

                text = minutesString + ":" + secondsString;

                // The hours part is prefixed only when non-zero, so calls under an hour show
                // MM:SS.
                if (hours > 0) {
                    String hoursString = Long.toString(hours);
                    if (hoursString.length() < 2) {
                        hoursString = "0" + hoursString;
                    }
                    text = hoursString + ":" + text;
                }

                try {
                    // While the first line is in state 15 the label toggles each tick. If the view
                    // already shows the transfer label, the time is shown; otherwise the transfer
                    // label replaces the time.
                    if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 15) {
                        final String transfer = ClientSingleton.getApplicationContext().getString(R.string.call_transfer_lable);
                        if (!transfer.equals(tvConnectedTime.getText().toString())) {
                            text = transfer;
                        }
                    }

                    tvConnectedTime.setText(text);

                    if (mainScreenTimerViewAction != null) {
                        mainScreenTimerViewAction.accept(text);
                    }
                } catch (Exception ignore) {
                }

                // Self-reschedule one second later, which keeps the loop running.
                firstLineHandler.postDelayed(firstLineTimer, 1000);
            }
        }
    };
    /**
     * Bound to the main looper so the timer updates views on the UI thread whichever thread called
     * resetTimers.
     */
    private final Handler firstLineHandler = new Handler(Looper.getMainLooper());
    private final View mView;
    private final TextView tvConnectedTime;
    /**
     * Panel for the second line, supplied by the caller and shown or hidden by onCall and
     * gotSecondInOutCall.
     */
    private final RelativeLayout secondLineLayout;
    private final MyImageView ivBackArrow;
    private MyImageView ivInSpeaker;

    /**
     * Inflates the call layout, loads icons and wires the back arrow, call-details,
     * remove-participant and speaker buttons.
     */
    public ActiveLineBase(RelativeLayout secondLineLayout) {
        super(ClientSingleton.getApplicationContext());

        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the inflater attaches the layout to this view and returns the root,
        // so mView is this view itself.
        mView = inflater.inflate(R.layout.call_base_line_layout, this);

        tvConnectedTime = mView.findViewById(R.id.tvConnectedTime);

        // Looked up through this view after inflation and stored in the static field.
        backgroundLayout = findViewById(R.id.mainScreen);

        this.secondLineLayout = secondLineLayout;

        // Screens below 400 dpi get the small size. Denser screens get the middle size when the
        // image cache reports a middle or small display, and the full size otherwise.
        avatarSize = ImageCache.densityInDpi < 400 ?
                ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size) :
                ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ?
                        ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_middle_avatar_size) :
                        ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);

        ivBackArrow = this.findViewById(R.id.ivBackArrow);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivBackArrow, R.raw.nav_back_night);

        ivBackArrow.setOnClickListener(this);

        final MyImageView ivCallActivity = this.findViewById(R.id.ivCallActivity);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivCallActivity, R.raw.comments_edit);

        // Reads the active line at click time rather than at construction, so the details shown
        // match the current call.
        ivCallActivity.setOnClickListener(view -> {
            LineInfo currentLineInfo = ClientSingleton.getClassSingleton().getActiveLine();

            if (currentLineInfo != null) {
                CallDetailsActivity callDetailsActivity = new CallDetailsActivity(currentLineInfo);
                callDetailsActivity.show();
            }
        });

        LineInfo activeLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        // Checked once, at construction: the remove-participant button is wired only if the active
        // line is then in state 5 and this client owns the conference.
        if (activeLineInfo != null && activeLineInfo.getState() == 5 && ClientSingleton.getClassSingleton().isConferenceOwner()) {
            final MyImageView ivRemoveParticipant = this.findViewById(R.id.ivRemoveParticipant);

            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivRemoveParticipant, R.raw.conf_remove);

            ivRemoveParticipant.setOnClickListener(view -> {
                LineInfo currentLineInfo = ClientSingleton.getClassSingleton().getActiveLine();

                ClientSingleton.toLog(getClass().getSimpleName(), "ivRemoveParticipant clicked : " + currentLineInfo);

                if (currentLineInfo != null) {
                    RemoveFromConferenceActivity removeFromConferenceActivity = new RemoveFromConferenceActivity(currentLineInfo);
                    removeFromConferenceActivity.show();
                }
            });
        }

        ivInSpeaker = findViewById(R.id.btInSpeaker);

        // Turns the speaker on through the image cache, which also updates this button's icon, and
        // stops the ringtone.
        ivInSpeaker.setOnClickListener((View v) -> {
            ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, true, true);

            ClientSingleton.getClassSingleton().stopRingtone();
        });
    }

    private void setBackgroundLayout(LineInfo lineInfo, RelativeLayout mainScreen) {

        ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
    }

    private static void setBackgroundLayout() {
        ClientSingleton.toLog("BIGLAYOUT", "finishActivity()");
    }

    /**
     * Main state handler. It updates the line slots, the speaker row, header and back arrow, then
     * picks a fragment view for the button frame and fades the main view in.
     */
    @Override
    public void onCall(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" + lineInfo_);

        // A null update is treated as the end of all calls and resets everything.
        if (lineInfo_ == null) {
            gotDisconnect();

            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" +
                lineInfo_ + " hashCode = " + lineInfo_.hashCode());

        if (currentLineInfos[FIRST_LINE] != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall currentLineInfos[FIRST_LINE]=" +
                    currentLineInfos[FIRST_LINE] + " hashCode = " + currentLineInfos[FIRST_LINE].hashCode());

            // A first slot still holding the push placeholder, recognised by its fixed hash code,
            // is swapped for the real line object.
            if (currentLineInfos[FIRST_LINE].hashCode() == PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                currentLineInfos[FIRST_LINE] = lineInfo_;
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "onCall currentLineInfos[FIRST_LINE].hashCode()=" +
                    currentLineInfos[FIRST_LINE].hashCode());

            // A first line the singleton no longer reports as active is dropped, so the step below
            // can refill the slot.
            if (!ClientSingleton.getClassSingleton().isActiveLine(currentLineInfos[FIRST_LINE])) {
                currentLineInfos[FIRST_LINE] = null;
            }
        }

        // The camera view is released for any state other than 1.
        if (lineInfo_.getState() != 1 && camera2View != null) {
            camera2View.release();

            camera2View = null;
        }

        // Only lines in states other than 1 and 2 seed an empty first slot here, and doing so
        // discards any second line. Lines in states 1 and 2 get the first slot through setCallInfo
        // below.
        if (lineInfo_.getState() != 2 && lineInfo_.getState() != 1) {
            if (currentLineInfos[FIRST_LINE] == null) {
                currentLineInfos[FIRST_LINE] = lineInfo_;

                if (currentLineInfos[SECOND_LINE] != null) {
                    currentLineInfos[SECOND_LINE] = null;
                }
            }
        }

        LinearLayout llSpeaker = this.findViewById(R.id.llInSpeaker);

        // The in-call speaker row is shown only for state 2. When the row first becomes visible,
        // the speaker is set off once.
        if (lineInfo_.getState() == 2) {
            if (llSpeaker.getVisibility() != VISIBLE) {
                ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, false, true);

                llSpeaker.setVisibility(VISIBLE);
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : " + "VISIBLE");
        } else {
            if (llSpeaker.getVisibility() != GONE) {
                llSpeaker.setVisibility(GONE);
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : " + "GONE");
        }

        ClientSingleton.toLog("BigActiveLine", "onCall lineInfo_.getName()=" + lineInfo_ + " lineInfo.getParty=" + lineInfo_.getPartyName() + " lineInfo_.getState()=" + lineInfo_.getState() +
                "\ncurrentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);

        View view = null;

        // Hidden on every update. resetTimers shows it again when a connected fragment starts its
        // timer.
        tvConnectedTime.setVisibility(View.GONE);

        ConstraintLayout buttonsFrameLayout = mView.findViewById(R.id.llButtonsFrame);
        View iFrameLayoutView = mView.findViewById(R.id.mainView);
        // Alpha is set to 0 here and animated back to 1 at the end of the method, so every update
        // fades in.
        iFrameLayoutView.setAlpha(0);

        // Header details are skipped for states 0, 8 and 18, the same states the switch treats as
        // a line ending.
        if (lineInfo_.getState() != 8 && lineInfo_.getState() != 18
            && lineInfo_.getState() != 0) {

            setCallInfo(lineInfo_);

            printLineInfoData(lineInfo_);

        }


        // The back arrow is hidden only for states 1 and 2.
        if (lineInfo_.getState() == 1 || lineInfo_.getState() == 2) {
            ivBackArrow.setVisibility(GONE);
        } else {
            ivBackArrow.setVisibility(VISIBLE);
        }

        switch (lineInfo_.getState()) {

        case 2:
            // A state-2 line that is not the first line is shown in the second-line panel instead
            // of replacing the main area.
            if (currentLineInfos[FIRST_LINE] != null && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                gotSecondInOutCall(lineInfo_);
                break;
            }

            if (incomingCallFragment == null) {
                incomingCallFragment = new IncomingCallFragment();
            }

            currentFragment = INCOMING_CALL_FRAGMENT;

            // The first slot is non-null here: either it already held this line, or setCallInfo
            // above filled it with this line.
            ClientSingleton.toLog("BigActiveLine", "onCall (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE)="
                    + (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE));

            // The notification is repainted only when the first slot no longer holds the push
            // placeholder.
            if (currentLineInfos[FIRST_LINE].hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                ClientSingleton.getClassSingleton().repaintNotification();
            }

            // The fragment returns the view that replaces the button frame's child after the
            // switch.
            view = incomingCallFragment.setLineInfo(lineInfo_);

            setLayoutParams(view);

            Log.d("BigActiveLine", "AUDIOFOCUS incomingCallFragment");

            break;
        case 1:
        case 15:
            // A state 1 or 15 line that is not the first line goes to the second panel, and the
            // first line's hold strip is shown.
            if (currentLineInfos[FIRST_LINE] != null && !lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                gotSecondInOutCall(lineInfo_);
                onHoldFirstLine(View.VISIBLE);
                break;
            }

            if (outgoingCallFragment == null) {
                outgoingCallFragment = new OutgoingCallFragment(this);
            }

            view = outgoingCallFragment.setLineInfo(lineInfo_);

            setLayoutParams(view);

            currentFragment = OUTGOING_CALL_FRAGMENT;

            break;
        // State 5 is handled only for the first line. A second line in state 5 leaves view null,
        // so the frame keeps its current content.
        case 5:
            if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                if (secondLineLayout.getVisibility() != View.GONE) {
                    secondLineLayout.post(() -> {
                        secondLineLayout.setVisibility(View.GONE);
                    });
                }

                if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.GONE) {
                    mView.findViewById(R.id.llSecondLineOnHold).post(() -> {
                        mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.GONE);
                    });
                }

                onHoldFirstLine(View.GONE);

                view = createConnectedFragment(lineInfo_);

                CallLayoutNew.sendMessage(5);

                // The call-details button is made visible only for external lines.
                if (lineInfo_.isExternal() && findViewById(R.id.ivCallActivity).getVisibility() == View.GONE) {
                    findViewById(R.id.ivCallActivity).setVisibility(View.VISIBLE);
                }
            }
            break;
        // State 10 adjusts the volume stream control, then gets the same handling as states 3 and
        // 9.
        case 10:
            ClientSingleton.getClassSingleton().setStreamVolumeControl();
            // falls through
        case 3:
        case 9:
            if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                // With a second line present, the hold strip is hidden and the connected fragment
                // is rebuilt. A conference update is sent only when the line has more than one
                // contact.
                if (currentLineInfos[SECOND_LINE] != null) {
                    onHoldFirstLine(View.GONE);

                    view = createConnectedFragment(lineInfo_);

                    if (lineInfo_.getContacts().size() > 1) {
                        CallLayoutNew.sendMessage(5);
                    }
                } else {
                    view = createConnectedFragment(lineInfo_);

                    if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != View.GONE) {
                        mView.findViewById(R.id.llFirstLineHold).setVisibility(View.GONE);
                    }

                    // callConnectedFragment is non-null here because createConnectedFragment just
                    // ran.
                    callConnectedFragment.onHold(lineInfo_);
                }
            } else {
                // A connected line that is not the first becomes the second line, and the first
                // line's hold strip is shown. If the microphone is muted, GOT_MUTING_CALL is sent
                // with the first line's hash code.
                onHoldFirstLine(View.VISIBLE);

                gotSecondInOutCall(lineInfo_);

                if (ClientSingleton.getClassSingleton().isMicrophoneMute()) {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_MUTING_CALL, currentLineInfos[FIRST_LINE].hashCode());
                }
            }

            if (lineInfo_.isExternal() && findViewById(R.id.ivCallActivity).getVisibility() == View.GONE) {
                findViewById(R.id.ivCallActivity).setVisibility(View.VISIBLE);
            }

            break;
        case 4:
        case 16:
            // For the first line in state 4 or 16 with a second line present, only the hold strip
            // is updated. Otherwise the timer restarts and the connected fragment is created, or,
            // if it is already showing, refreshed through onHold without replacing the frame.
            if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
                if (currentLineInfos[SECOND_LINE] != null) {
                    onHoldFirstLine(View.VISIBLE);
                    break;
                }

                resetTimers(lineInfo_);

                if (currentFragment != CONNECTED_CALL_FRAGMENT) {
                    view = createConnectedFragment(lineInfo_);
                } else {
                    callConnectedFragment.onHold(lineInfo_);
                    break;
                }
            } else {
                // For a second line in state 4 or 16, the full second-line panel is swapped for
                // the compact on-hold strip.
                if (secondLineLayout.getVisibility() != GONE) {
                    secondLineLayout.setVisibility(GONE);
                }

                if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.VISIBLE) {
                    mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.VISIBLE);
                }
            }
            break;
        case 0:
        case 18:
        case 8:
            // Ending states. When two lines exist, disconnectSecondLine decides which slot empties
            // and the screen stays open; with one line, the whole screen is reset.
            if (currentLineInfos[SECOND_LINE] != null) {
                disconnectSecondLine(lineInfo_);
            } else if (currentLineInfos[FIRST_LINE] != null) {
                // The first line is dropped through the connector only when its own state is 0 and
                // the singleton reports no working lines.
                if (currentLineInfos[FIRST_LINE].getState() == 0 && ClientSingleton.getClassSingleton().getWorkingLines() == 0) {
                    ClientSingleton.getClassSingleton().getClientConnector().dropCall(currentLineInfos[FIRST_LINE]);
                }
                gotDisconnect();
                if (activity != null) {
                    // The lambda reads the activity field when the executor runs it, not when it
                    // is queued. Failures are only printed.
                    EventThreadPoolManager.getInstance().execute(
                            () -> {
                                try {
                                    ClientSingleton.getClassSingleton().getClientConnector().updateActivity(activity);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                    );
                }
                // finishActivity is called only for state 8 once no active line remains, and its
                // returned reason text is not used here.
                if (lineInfo_.getState() == 8 && ClientSingleton.getClassSingleton().getActiveLine() == null) {
                    finishActivity(lineInfo_);
                    setBackgroundLayout();
                }
            }

            // Both second-line views are hidden with post, whichever branch ran above.
            if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.GONE) {
                mView.findViewById(R.id.llSecondLineOnHold).post(() -> {
                    mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.GONE);
                });
            }

            if (secondLineLayout.getVisibility() != View.GONE) {
                secondLineLayout.post(() -> {
                    secondLineLayout.setVisibility(View.GONE);
                });
            }

            ClientSingleton.toLog("BigActiveLine", "onCall DISCONNECTED lineInfo_.getName()=" + lineInfo_ + " lineInfo_.getState()=" + lineInfo_.getState() + " hash=" + lineInfo_.hashCode() +
                    "\ncurrentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " hash=" + (currentLineInfos[FIRST_LINE] != null ? currentLineInfos[FIRST_LINE].hashCode() : 0) + " currentLineInfos[SECOND_LINE]=" +
                    currentLineInfos[SECOND_LINE] + "\nsecondLineLayout.getVisibility()=" + secondLineLayout.getVisibility());

            if (findViewById(R.id.ivCallActivity).getVisibility() == View.VISIBLE) {
                findViewById(R.id.ivCallActivity).setVisibility(View.GONE);
            }
            break;
        }

        View finalView = view;

        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall currentFragment =" + currentFragment + " view=" + finalView);

        // A null view means this update keeps the frame's current child. Otherwise the frame is
        // cleared first, so it holds one child at a time.
        if (finalView != null) {
            buttonsFrameLayout.removeAllViews();
            buttonsFrameLayout.addView(finalView);
        }

        // Fades the main view from the alpha 0 set earlier to 1 over 500 ms, making it visible
        // when the animation starts.
        iFrameLayoutView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        iFrameLayoutView.setVisibility(View.VISIBLE);

                        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall mainView.getVisibility() =" + iFrameLayoutView.getVisibility());
                    }

                });
    }

    /**
     * Handles one of two lines ending. If the ending line is the first, the second is promoted to
     * slot 0 and the header is redrawn for it; otherwise slot 1 is cleared.
     */
    private void disconnectSecondLine(LineInfo lineInfo_) {
        if (lineInfo_.equals(currentLineInfos[FIRST_LINE])) {
            currentLineInfos[FIRST_LINE] = currentLineInfos[SECOND_LINE];
            currentLineInfos[SECOND_LINE] = null;

            setCallInfo(currentLineInfos[FIRST_LINE]);
        } else {
            currentLineInfos[SECOND_LINE] = null;

            if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 4) {
                // If the remaining first line is in state 4, it is made active again after 200 ms.
                // The slot is re-checked inside the action because it may have been cleared in the
                // meantime.
                TimerExecutor.getInstance().setMyAction(
                        () -> {
                            if (currentLineInfos[FIRST_LINE] != null) {
                                ClientSingleton.getClassSingleton().setActiveLine(currentLineInfos[FIRST_LINE]);
                            }
                        }).startWithDelay(200);
            }
        }

        // Re-enables the sensor listeners that gotSecondInOutCall may have turned off while two
        // lines were open.
        ClientSingleton.getClassSingleton().registerSensorsListeners(true);
    }

    /**
     * Reuses one connected-call fragment instance. Each call rebinds it to the line,
     * re-initialises its view and restarts the timer from the line's connection time.
     */
    private View createConnectedFragment(LineInfo lineInfo_) {
        if (callConnectedFragment == null) {
            callConnectedFragment = new RingotelCallConnectedFragment(ClientSingleton.getApplicationContext());
            callConnectedFragment.setActiveLineBase(this);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall" +
                " callConnectedFragment=" + callConnectedFragment);

        CallConnectedBaseFragment finalView = callConnectedFragment;
        finalView.setCurrentLineInfo(lineInfo_);
        finalView.initCallView();

        resetTimers(lineInfo_);

        // Conference mode is applied when the line is in state 5, has more than one contact, or
        // reports itself as a conference.
        if (lineInfo_.getState() == 5
                || lineInfo_.getContacts().size() > 1 || lineInfo_.isConference()) {
            finalView.setConference(lineInfo_);

            setConferenceCall(lineInfo_);
        }

        currentFragment = CONNECTED_CALL_FRAGMENT;

        // The fragment itself is the view returned and placed in the button frame.
        setLayoutParams(finalView);

        return finalView;
    }

    /**
     * Constrains all four edges to llButtonsFrame with MATCH_CONSTRAINT sizes, so the child fills
     * the frame exactly.
     */
    private void setLayoutParams(View view_) {
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);

        layoutParams.leftToLeft = R.id.llButtonsFrame;
        layoutParams.rightToRight = R.id.llButtonsFrame;
        layoutParams.topToTop = R.id.llButtonsFrame;
        layoutParams.bottomToBottom = R.id.llButtonsFrame;

        view_.setLayoutParams(layoutParams);
    }

    @Override
    public void showNumpad() {
        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);

        if (numpad == null) {
            numpad = new ToneKeypadFragment(ClientSingleton.getApplicationContext());

            llKeypad.removeAllViews();
            llKeypad.addView(numpad.create(this));

            setBackgroundLayout(currentLineInfos[FIRST_LINE], mView.findViewById(R.id.llKeypadBackground));
        } else {
            numpad.clearDialField();
        }

        if (llKeypad.getVisibility() != VISIBLE) {
            llKeypad.setVisibility(VISIBLE);
        }
    }

    @Override
    public void hideNumpad() {
        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);

        if (llKeypad.getVisibility() != GONE) {
            llKeypad.setVisibility(GONE);
        }
    }

    /**
     * Resets the screen after the last line ends. Zeroing startFirstConnect before removing
     * callbacks also stops a tick that is already running from reposting itself.
     */
    @Override
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClassSingleton().getClientConnector().stopVideo();

            videoStarted = false;
        }

        startFirstConnect = 0;

        tvConnectedTime.setText("00:00");

        firstLineHandler.removeCallbacks(firstLineTimer);

        // Both slots are cleared, so later updates start from an empty first slot.
        currentLineInfos[FIRST_LINE] = null;
        currentLineInfos[SECOND_LINE] = null;

        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText("");
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText("");

        // With the first slot now null, onHoldFirstLine only hides the hold strip and leaves
        // llPause untouched.
        onHoldFirstLine(View.GONE);

        setMicrophoneMute(false);

        // Removes second-line listeners; initSecondLine wires them again when a new second line
        // appears.
        onDisconnect();
    }


    /**
     * Maps the line's end-cause description to a localised string. A null or unrecognised
     * description gives an empty string, because each check calls equals on the literal.
     */
    public static String finishActivity(LineInfo info) {
        String description = info.getDescription();
        String reason;

        if ("UnassignedNumber".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
        } else if ("UserAbsent".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(description)) {
            reason = ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
        } else {
            reason = "";
        }
        setBackgroundLayout();

        return reason;
    }

    private static void showToast(Toast toast_) {
        toast_.show();
    }

    /**
     * Forwards the speaker flag to the outgoing or connected fragment, whichever is showing; the
     * incoming fragment is not told. The second-line speaker icon is updated whenever that view
     * exists.
     */
    @Override
    public void setSpeakerphoneOn(boolean flag_) {
        if (currentFragment == OUTGOING_CALL_FRAGMENT) {
            outgoingCallFragment.setSpeakerphoneOn(flag_);
        } else if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setSpeakerphoneOn(flag_);
        }

        MyImageView speaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);

        if (speaker != null) {
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(speaker, flag_ ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
        }
    }

    /**
     * Posted to the main looper so it can be called from any thread.
     */
    @Override
    public void setLineRecordingMode() {
        if (callConnectedFragment != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                callConnectedFragment.setLineRecordingMode();
            });
        }
    }

    /**
     * Applied only while the connected fragment is the one shown.
     */
    @Override
    public void setMicrophoneMute(boolean flag_) {
        if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setMicrophoneMute(flag_);
        }
    }

    /**
     * Restarts the duration timer from the line's connection timestamp. Removing pending callbacks
     * first keeps a single loop running, and the first tick comes one second later.
     */
    @Override
    public void resetTimers(LineInfo lineInfo_) {
        if (tvConnectedTime.getVisibility() == View.GONE) {
            tvConnectedTime.setVisibility(View.VISIBLE);
        }

        startFirstConnect = 0;

        startFirstConnect = lineInfo_.getConnectionStartTimestamp();

        firstLineHandler.removeCallbacks(firstLineTimer);
        firstLineHandler.postDelayed(firstLineTimer, 1000);
    }

    /**
     * Fills the header with the line's own text, a fixed message string and the default conference
     * avatar.
     */
    private void setConferenceCall(LineInfo lineInfo_) {
        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(lineInfo_.toString());
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(ClientSingleton.getApplicationContext().getString(R.string.line_message6));

        Bitmap contactAvatar = getAvatarBitmap(true);
        setAvatarBitmap(contactAvatar);
    }

    /**
     * Looks the line up by index through the singleton and ignores an index with no line.
     */
    @Override
    public void setCallInfo(int index_) {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(index_);

        if (lineInfo != null) {
            setCallInfo(lineInfo);
        }
    }

    /**
     * Fills the header for a line and claims the first slot if it is empty, clearing any stored
     * activity. It also hides the keypad, shows the trunk label and number, and loads the avatar
     * on a worker thread.
     */
    private void setCallInfo(LineInfo lineInfo) {

        if (lineInfo == null) {
            return;
        }

        if (currentLineInfos[FIRST_LINE] == null) {
            currentLineInfos[FIRST_LINE] = lineInfo;

            setBackgroundLayout(currentLineInfos[FIRST_LINE], backgroundLayout);

            activity = null;
        }

        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);

        LinearLayout llKeypad = mView.findViewById(R.id.llKeypad);

        if (llKeypad.getVisibility() != GONE) {
            llKeypad.setVisibility(GONE);
        }

        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(lineInfo));

        ClientSingleton.getClassSingleton().getOptionalClientConnector().ifPresent(connector -> {
            List trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks();

            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunks=" + trunks);
        });

        // The trunk label is prefixed with call_through for outbound lines and call_to for inbound
        // ones. A null or empty trunk name hides the label.
        String trunk = ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(lineInfo.getCalledName(), false);
        String trunkLabel = null;

        if (trunk != null && !trunk.isEmpty()) {
            if (!lineInfo.isInbound()) {
                trunkLabel = ClientSingleton.getApplicationContext().getString(R.string.call_through) + " " + trunk;
            } else {
                trunkLabel = ClientSingleton.getApplicationContext().getString(R.string.call_to) + " " + trunk;
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunk=" + trunkLabel);

        if (trunkLabel != null) {
            ((TextView) mView.findViewById(R.id.tvConnectedTrunk)).setText(trunkLabel);
            mView.findViewById(R.id.tvConnectedTrunk).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.tvConnectedTrunk).setVisibility(View.GONE);
        }


        // The number is shown only when it differs from the contact's user ID; INVISIBLE keeps its
        // space in the layout. With no contact, the number field shows the line_message6 text
        // instead.
        if (contactInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));

            if (lineInfo.getPartyNumber() != null && !lineInfo.getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo lineInfo.getPartyNumber()=" + lineInfo.getPartyNumber());
                ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(lineInfo.getPartyNumber());
                mView.findViewById(R.id.tvConnectedUserNumber).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.tvConnectedUserNumber).setVisibility(View.INVISIBLE);
            }

        } else {
            ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(R.string.line_message6);
        }

        // A new thread per call decodes the avatar off the UI thread, and setAvatarBitmap posts
        // the result back to the view. Errors are swallowed, so a failed load keeps the previous
        // avatar.
        Thread thread = new Thread(() -> {
            try {
                if (currentLineInfos[FIRST_LINE] != null) {
                    Bitmap contactAvatar;

                    // no contact list counts as a conference
                    boolean isConference = lineInfo.getContacts() == null || lineInfo.getContacts().size() > 1;

                    if (isConference) {
                        contactAvatar = getAvatarBitmap(true);

                        setAvatarBitmap(contactAvatar);
                    } else if (contactInfo != null) {
                        if (contactInfo.hasAvatar()) {
                            File smallImage = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);

                            // If the avatar file is missing or cannot be decoded, nothing is set
                            // and the previous avatar stays.
                            if (smallImage.exists()) {
                                Bitmap img = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(smallImage, avatarSize, avatarSize);

                                if (img != null) {
                                    try {
                                        // A radius of half the edge makes a circle; for example, a
                                        // 120 px avatar is rounded with radius 60.
                                        contactAvatar = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(
                                                avatarSize / 2, img);

                                        setAvatarBitmap(contactAvatar);

                                    } catch (Exception ee) {
                                        contactAvatar = getAvatarBitmap(false);

                                        setAvatarBitmap(contactAvatar);

                                        ee.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            contactAvatar = getAvatarBitmap(false);

                            setAvatarBitmap(contactAvatar);
                        }
                    } else // unknown contacts
                    {
                        contactAvatar = getAvatarBitmap(false);

                        setAvatarBitmap(contactAvatar);
                    }
                }
            } catch (Exception e) {
            }

        });

        thread.start();
    }

    private void printLineInfoData(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " setCallInfo currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " clazz=" + lineInfo_.getClass() +
                "\nstate=" + lineInfo_.getState() + "\nlineInfo=" + lineInfo_ + " state=" + lineInfo_.getState() +
                "\nlineInfo.getPartyNumber()=" + lineInfo_.getPartyNumber() + "\nlineInfo.getPartyName()=" + lineInfo_.getPartyName() + "\nlineInfo.getContacts()=" + lineInfo_.getContacts() + "\nlineInfo.getCalledName()=" + lineInfo_.getCalledName() + "\n" + "contactInfo=" + ClientSingleton.getClassSingleton().getContactInfo(lineInfo_) + "\nhash:" + hashCode());
    }


    private String getTrunkName(String str) {
        List<Map> itSipAccounts = ClientSingleton.getClassSingleton().getItSipAccounts();

        if (itSipAccounts != null && !itSipAccounts.isEmpty()) {
            for (Map sipAccount : itSipAccounts) {
                String name = (String) sipAccount.get("name");
                String number = (String) sipAccount.get("phone");

                if (number == null) {
                    number = (String) sipAccount.get("user");
                }

                if (str.equals(name)) {
                    if (name.equals("inter")) {
                        name = ClientSingleton.getApplicationContext().getString(R.string.trunk_group_title_it);
                    }

                    if (name.equals("ringotel")) {
                        name = ClientSingleton.getApplicationContext().getString(R.string.trunk_group_title_ring);
                    }

                    str = name + (number != null ? " (" + number + ")" : "");

                    break;
                }
            }
        }

        return str;
    }

    /**
     * A null bitmap is ignored. The view update is posted, so worker threads can call this. The
     * size is set before the image, and the image is cleared first so the new bitmap is always
     * applied.
     */
    private void setAvatarBitmap(Bitmap contactAvatar) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo setAvatarBitmap avatarSize=" + avatarSize + " contactAvatar=" + contactAvatar);

        if (contactAvatar != null) {
            MyImageView ivContactAvatar = mView.findViewById(R.id.ivRTAvatar);

            if (ivContactAvatar != null) {
                Bitmap finalContactAvatar = contactAvatar;

                ivContactAvatar.post(() -> {
                    ivContactAvatar.getLayoutParams().height = avatarSize;
                    ivContactAvatar.getLayoutParams().width = avatarSize;

                    ivContactAvatar.setImageBitmap(null);
                    ivContactAvatar.setImageBitmap(finalContactAvatar);
                });
            }
        }
    }

    /**
     * Returns the cached default avatar for the requested kind, rebuilding it when absent or
     * recycled. If rounding throws, the unrounded bitmap is cached and returned.
     */
    private Bitmap getAvatarBitmap(boolean isConference) {
        Bitmap bitmap;

        if (isConference) {
            if (ic_call_conf_avatar != null && !ic_call_conf_avatar.isRecycled()) {
                return ic_call_conf_avatar;
            }
        } else {
            if (ic_call_avatar != null && !ic_call_avatar.isRecycled()) {
                return ic_call_avatar;
            }
        }

        int resId = isConference ?
                ClientSingleton.getClassSingleton().getRawResourceId("ic_call_conf_avatar") :
                ClientSingleton.getClassSingleton().getRawResourceId("ic_call_avatar");

        // Rendered from a raw vector resource at avatarSize, then rounded to a circle of that
        // diameter.
        bitmap = ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(resId, avatarSize);

        try {
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(
                    avatarSize / 2, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isConference) {
            ic_call_conf_avatar = bitmap;
        } else {
            ic_call_avatar = bitmap;
        }

        return bitmap;
    }

    /**
     * The consumer set here receives every formatted timer string from firstLineTimer.
     */
    @Override
    public void setMainScreenTimerViewAction(Consumer<String> action) {
        mainScreenTimerViewAction = action;
    }

    @Override
    public LineInfo getActiveLineInfo() {
        return null;
    }

    @Override
    public void setTitles() {

    }

    private void hideKeyboard(View v) {
        try {
            InputMethodManager imm = (InputMethodManager) ClientSingleton.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignore) {

        }
    }

    /**
     * Sets the first line's hold strip to the given visibility. Separately, llPause is shown when
     * the first line is in state 4 and hidden otherwise, and left alone when the slot is empty.
     */
    private void onHoldFirstLine(int visibility) {
        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != visibility) {
            mView.findViewById(R.id.llFirstLineHold).setVisibility(visibility);
        }

        if (currentLineInfos[FIRST_LINE] != null) {
            if (currentLineInfos[FIRST_LINE].getState() == 4) {
                mView.findViewById(R.id.llPause).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.llPause).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the compact on-hold strip's swap, transfer, join and hang-up buttons. Each one first
     * switches video away from the first line and then acts after a short delay.
     */
    @Override
    public void initSecondLineOnHold(View view_) {
        MyImageView swap = view_.findViewById(R.id.ivLineSwap);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(swap, R.raw.ic_second_hold);

        swap.setOnClickListener(view -> {
            // The second line is captured at click time. After 100 ms it is made active, unless it
            // is in state 4 while a GSM call exists, in which case a warning toast is shown
            // instead.
            LineInfo lineInfo = currentLineInfos[SECOND_LINE];

            if (lineInfo != null) {
                ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);

                TimerExecutor.getInstance().setMyAction(() -> {
                    if (lineInfo.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()) {
                        ClientSingleton.getClassSingleton().showToast(ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                    } else if (lineInfo.getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                    } else {
                        ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                    }
                }).startWithDelay(100);
            }
        });

        MyImageView transfer = view_.findViewById(R.id.btTransferOnHold);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(transfer, R.raw.ic_second_trasfer);

        transfer.setOnClickListener(view -> {
            ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);

            // Transfer runs 500 ms after the video switch and reads both slots at that moment.
            TimerExecutor.getInstance().setMyAction(() -> {
                doTransfer();
            }).startWithDelay(500);
        });

        MyImageView confence = view_.findViewById(R.id.btJoinOnHold);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(confence, R.raw.ic_second_conf);
        // Runs on the event executor. It needs a first line with a non-null name and joins the
        // second line to the conference 100 ms later, reading slot 1 when the timer fires.
        confence.setOnClickListener(view -> EventThreadPoolManager.getInstance().execute(
                () -> {
                    if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getName() != null) {
                        ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);

                        TimerExecutor.getInstance().setMyAction(() -> {
                            ClientSingleton.getClassSingleton().getClientConnector().joinToConference(currentLineInfos[SECOND_LINE]);
                        }).startWithDelay(100);
                    }
                }
        ));

        MyImageView dropCall = view_.findViewById(R.id.btHangUpOnHold);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(dropCall, R.raw.ic_second_hangup);
        dropCall.setOnClickListener(view -> dropCallOnSecondLine());
    }

    /**
     * Wires the full second-line panel and the first line's hold button. gotSecondInOutCall calls
     * it each time slot 1 is filled, which restores listeners that onDisconnect removed.
     */
    private void initSecondLine() {
        MyImageView hold = mView.findViewById(R.id.ivPause);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(hold, R.raw.ic_first_hold);

        // For a first line in state 4 this resumes it, blocked with a toast while a GSM call
        // exists. For any other state it puts the line on hold.
        hold.setOnClickListener(view -> {
            final LineInfo lineInfo = currentLineInfos[FIRST_LINE];

            if (lineInfo != null) {
                if (lineInfo.getState() == 4 && PhoneCallManager.getInstance().hasGSMCall()) {
                    ClientSingleton.getClassSingleton().showToast(ClientSingleton.getClassSingleton().getStringResourceId("resume_gsm_call_warning"));
                } else if (lineInfo.getState() == 4) {
                    ClientSingleton.getClassSingleton().
                            setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                } else {
                    ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                }
            }
        });

        MyImageView pick = secondLineLayout.findViewById(R.id.btPickUp);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(pick, R.raw.ic_second_pick_up);
        // Answering is delayed 50 ms after the video switch, and slot 1 is read again when the
        // delayed runnable runs.
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(view -> {
            ClientSingleton.getClassSingleton().switchVideoCall(currentLineInfos[FIRST_LINE]);

            if (currentLineInfos[SECOND_LINE] != null) {
                view.postDelayed(
                        () -> ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfos[SECOND_LINE], false), 50
                );
            }
        });

        MyImageView transfer = secondLineLayout.findViewById(R.id.btTransfer);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(transfer, R.raw.ic_second_trasfer);

        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener(view -> doTransfer());

        MyImageView confence = secondLineLayout.findViewById(R.id.btJoin);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(confence, R.raw.ic_second_conf);
        // Unlike the on-hold strip, this join passes the first line to joinToConference.
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(view -> EventThreadPoolManager.getInstance().execute(
                () -> {
                    LineInfo lineInfo = currentLineInfos[FIRST_LINE];

                    if (lineInfo != null) {
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(lineInfo);
                    }
                }
        ));

        MyImageView dropCall = secondLineLayout.findViewById(R.id.btHangUp);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(dropCall, R.raw.ic_second_hangup);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(view -> dropCallOnSecondLine());

        MyImageView speaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(speaker, ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);

        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=btSecondSpeaker");

                // The speaker button only sends GOT_SPEAKER_CALL tagged with the second line's
                // hash code.
                if (currentLineInfos[SECOND_LINE] != null) {
                    ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_SPEAKER_CALL, currentLineInfos[SECOND_LINE].hashCode());
                }
            }
        });

        initSecondLineOnHold(mView.findViewById(R.id.llSecondLineOnHold));

        ClientSingleton.toLog(getClass().getSimpleName(), "initSecondLine done");
    }

    /**
     * Reads slot 1 at click time and drops that line; any exception is printed and ignored.
     */
    private void dropCallOnSecondLine() {
        final LineInfo lineInfo = currentLineInfos[SECOND_LINE];
        ClientSingleton.toLog(getClass().getSimpleName(), "dropCallOnSecondLine currentLineInfos[SECOND_LINE]: " + lineInfo);

        try {
            if (lineInfo != null && ClientSingleton.getClassSingleton() != null) {
                ClientSingleton.getClassSingleton().dropLine(lineInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a line in the second-line panel. Slot 1 is filled only when empty, so later updates
     * refresh the buttons from the stored second line. It needs a non-null first slot, because the
     * log line reads its state.
     */
    private void gotSecondInOutCall(LineInfo lineInfo_) {
        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall currentLineInfos[FIRST_LINE]=" +
                currentLineInfos[FIRST_LINE] + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE] +
                " lineInfo=" + lineInfo_ + " state=" + lineInfo_.getState() +
                " currentLineInfos[FIRST_LINE].state=" + currentLineInfos[FIRST_LINE].getState());

        if (currentLineInfos[SECOND_LINE] == null) {
            currentLineInfos[SECOND_LINE] = lineInfo_;

            initSecondLine();

            // Sensor listeners are turned off while a second line exists if the first line has its
            // own video enabled; disconnectSecondLine turns them back on.
            if (currentLineInfos[FIRST_LINE].isMyVideoEnabledFlag()) {
                ClientSingleton.getClassSingleton().registerSensorsListeners(false);
            }
        }

        // A ringing second line in state 2 shows only the pick-up button, with transfer and join
        // hidden.
        if (currentLineInfos[SECOND_LINE].getState() == 2) {
            if (secondLineLayout.findViewById(R.id.llTransfer).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.GONE);
            }

            if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.GONE);
            }

            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != View.VISIBLE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(View.VISIBLE);
            }

            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(R.string.call_incoming);
        } else {
            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(lineInfo_.getState() == 3 ?
                    R.string.call_connected : R.string.call_outgoing);

            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(View.GONE);
            }

            // Transfer is offered only while the first line is in state 4. Join is offered only
            // while the second line is in state 3 or 10.
            if (currentLineInfos[FIRST_LINE].getState() == 4) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.VISIBLE);
            } else {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.GONE);
            }

            if (currentLineInfos[SECOND_LINE].getState() == 3 || currentLineInfos[SECOND_LINE].getState() ==
                    10) {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.VISIBLE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.VISIBLE);
                }
            } else {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.GONE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.GONE);
                }
            }

            MyImageView dropCall = secondLineLayout.findViewById(R.id.btHangUp);

            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(dropCall, R.raw.ic_second_hangup);
            secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(view -> dropCallOnSecondLine());
        }

        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo_);

        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall lineInfo=" + lineInfo_ + " optional=" + contactInfo);

        // Names and avatars are filled, and the panel is made visible, only when a contact is
        // found; without one the panel keeps its current visibility.
        if (contactInfo != null) {
            ((AvatarImageView) secondLineLayout.findViewById(R.id.ivSecondAvatar)).setObjectInfo(contactInfo);
            ((AvatarImageView) mView.findViewById(R.id.ivSecondOnHoldAvatar)).setObjectInfo(contactInfo);

            ((TextView) secondLineLayout.findViewById(R.id.tvSubscriberName)).setText(contactInfo.toString());
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall contactInfo=" + contactInfo + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);
            ((TextView) mView.findViewById(R.id.tvSubscriberNameOnHold)).setText(contactInfo.toString());

            MyImageView speaker = secondLineLayout.findViewById(R.id.btSecondSpeaker);

            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(speaker, ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);

            secondLineLayout.setVisibility(View.VISIBLE);

            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall secondLineLayout=" + secondLineLayout.getVisibility());
        }
    }

    /**
     * Needs both slots filled. When the first line is in state 4, it becomes the second argument
     * and the second line the first; otherwise the first line is the first argument and the second
     * line the second.
     */
    private void doTransfer() {
        if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[FIRST_LINE] != null) {
            Log.d(getClass().getSimpleName(), "transferCall currentLineInfos[FIRST_LINE]= " +
                    currentLineInfos[FIRST_LINE].getState() + " currentLineInfos[SECOND_LINE]=" +
                    currentLineInfos[SECOND_LINE].getState());

            ClientSingleton.getClassSingleton().getClientConnector().
                    transferCall(currentLineInfos[FIRST_LINE].getState() != 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE],
                            currentLineInfos[FIRST_LINE].getState() == 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE]);
        }
    }

    /**
     * Only the back arrow triggers an action: it sends GOT_HIDE_SCREEN with the first line. The
     * log line below runs for any clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBackArrow) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfos[FIRST_LINE]);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=ivBackArrow");
    }

    /**
     * Removes second-line listeners from the hold strip and the second-line panel. initSecondLine
     * sets them again when a new second line appears.
     */
    private void onDisconnect() {
        mView.findViewById(R.id.ivPause).setOnClickListener(null);
        mView.findViewById(R.id.btTransferOnHold).setOnClickListener(null);
        mView.findViewById(R.id.btHangUpOnHold).setOnClickListener(null);
        mView.findViewById(R.id.ivLineSwap).setOnClickListener(null);

        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.btSecondSpeaker).setOnClickListener(null);
    }

    /**
     * A ringing second line takes priority and stops the connector's ring. Otherwise, a ringing
     * first line stops the local ringtone.
     */
    @Override
    public void stopPlayRing() {
        if ((currentLineInfos[SECOND_LINE] != null && currentLineInfos[SECOND_LINE].getState() == 2)) {
            ClientSingleton.getClassSingleton().getClientConnector().stopPlayRing();
        } else if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 2) {
            ClientSingleton.getClassSingleton().stopRingtone();
        }
    }

    /**
     * These audio-route and device calls forward to the connected fragment once it has been
     * created, even if another fragment is currently shown.
     */
    @Override
    public void setCallAudioRoute(int route) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCallAudioRoute(route);
        }
    }

    @Override
    public void setCallAudioImage() {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCallAudioImage();
        }
    }

    /**
     * Returns slot 0 directly; it is null between calls.
     */
    @Override
    public LineInfo getFirstLineInfo() {
        return currentLineInfos[FIRST_LINE];
    }

    @Override
    public void setCurrentCommunicatedDeviceImage(int image) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceImage(image);
        }
    }

    @Override
    public void setCurrentCommunicatedDeviceLabel(String message) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceLabel(message);
        }
    }

    /**
     * Stores the activity pushed through updateActivity when the first line ends. setCallInfo
     * clears it whenever it adopts a new first line.
     */
    public void setCallActivity(smile.cti.client.Activity activity_) {
        activity = activity_;
    }
}
