/*
 * Builds the in-call screen: it inflates a container holding an active-line view, a row of
 * hold-line views and an incoming-call notification view, and wires the header buttons. Line
 * updates arrive through onCall or setCallInfo and are handled by refreshLines. That method hides
 * the whole layout at once, uses the line's state and the singleton's working-line count to clear
 * the screen, show one line, or spread lines across the active, hold and notification views, then
 * asks for the layout to be shown again through a debounced subject. Audio, recording and timer
 * calls are forwarded to the ActiveLineHandler. gotDisconnect disposes that subject, so the next
 * show request builds a fresh one.
 */
package smile.android.api.audio.call.layouts.callcontroller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.audio.call.callactivity.CallDetailsActivity;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.audio.call.layouts.activeline.ActiveLineHandler;
import smile.android.api.audio.call.layouts.incomingcallnotification.IncomingCallNotificationHandler;
import smile.android.api.audio.call.layouts.lineonhold.LineOnHoldHandler;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.removefromconference.RemoveFromConferenceActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.function.Consumer;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

/**
 * Serves as the click listener for the back arrow and as the callback object handed to the keypad
 * fragment in showNumpad.
 */
public class CallController extends IActiveLineInterface implements View.OnClickListener, ICallControllerInterface {

    private final MyImageView ivRemoveParticipant;
    private final MyImageView ivProfile;
    private final MyImageView ivBackArrow;
    private final MyImageView ivInSpeaker;
    private final MyImageView ivCallActivity;
    private final IncomingCallNotificationHandler incomingCallNotificationHandler;
    private final LinearLayout llCallNotification;
    /**
     * Read and cleared only in gotDisconnect, where a true value makes it call stopVideo first.
     */
    private boolean videoStarted;
    /**
     * Created lazily by the first showNumpad call and reused after that; later calls only clear
     * its dial field.
     */
    private ToneKeypadFragment numpad;
    private ActiveLineHandler activeLineHandler;
    /**
     * Created together with publishSubject in initObserver and nulled together in gotDisconnect; a
     * null publishSubject tells makeLayoutVisibility to rebuild both.
     */
    private CompositeDisposable disposable;
    private PublishSubject<Boolean> publishSubject;

    /**
     * Both the view and the inflater use the application context; inflating with this as root
     * attaches call_line_container's views to this view, so the findViewById calls below resolve
     * against it.
     */
    public CallController() {
        super(ClientSingleton.getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_line_container, this);

        ivBackArrow = findViewById(R.id.ivBackArrow);
        ivProfile = findViewById(R.id.ivProfile);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivProfile, R.raw.call_profile);
        // Sends the line the active-line view holds at click time, which is null after
        // gotDisconnect or a reset in refreshLines.
        ivProfile.setOnClickListener(view -> ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, activeLineHandler.getLineInfo()));
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivBackArrow, R.raw.ic_num_back_arrow);
        ivBackArrow.setOnClickListener(this);
        ivCallActivity = findViewById(R.id.ivCallActivity);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivCallActivity, R.raw.comments_edit);
        // Reads the singleton's active line at click time rather than activeLineHandler's line,
        // and does nothing when there is none.
        ivCallActivity.setOnClickListener(view -> {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (lineInfo != null) {
                new CallDetailsActivity(lineInfo).show();
            }
        });
        ivRemoveParticipant = findViewById(R.id.ivRemoveParticipant);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivRemoveParticipant, R.raw.conf_remove);
        ivRemoveParticipant.setOnClickListener(view -> {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            ClientSingleton.toLog(getClass().getSimpleName(), "ivRemoveParticipant clicked : " + lineInfo);
            if (lineInfo != null) {
                new RemoveFromConferenceActivity(lineInfo).show();
            }
        });
        ivInSpeaker = findViewById(R.id.ivInSpeaker);

        // Tapping the speaker icon both routes audio to the speakerphone through the image cache
        // and stops the ringtone.
        ivInSpeaker.setOnClickListener(view -> {
            ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, true, true);
            ClientSingleton.getClassSingleton().stopRingtone();
        });

        activeLineHandler = new ActiveLineHandler(this);
        incomingCallNotificationHandler = new IncomingCallNotificationHandler();
        // one hold-line view for every line except the active one
        List<LineInfo> lineInfoList = ClientSingleton.getClassSingleton().getClientConnector().getLines();
        // The slot count is fixed here as one less than the number of lines at construction; for
        // example, 3 lines give 2 hold views and 0 or 1 lines give none. setLineInfoToHoldLines
        // never fills more slots than were created here.
        for (int i = 0; i < lineInfoList.size() - 1; i++) {
            LineOnHoldHandler lineOnHoldHandler = new LineOnHoldHandler(this);
            LinearLayout llCallOnHoldLines = findViewById(R.id.llCallOnHoldLines);
            llCallOnHoldLines.addView(lineOnHoldHandler);
        }
        LinearLayout llActiveLineLayout = findViewById(R.id.llActiveLineLayout);
        llActiveLineLayout.addView(activeLineHandler);
        // Kept as a field because refreshLines and clearLinesLayouts toggle its visibility
        // directly.
        llCallNotification = findViewById(R.id.llCallNotification);
        llCallNotification.addView(incomingCallNotificationHandler);


    }


    /**
     * A null line is treated as a disconnect and refreshLines is skipped, so refreshLines can
     * dereference its argument without checks.
     */
    @Override
    public void onCall(final LineInfo lineInfo_) {

        ClientSingleton.toLog(getClass().getSimpleName(), "onCall lineInfo_=" + lineInfo_ + (lineInfo_ == null ? "nill" : " hashCode = " + lineInfo_.hashCode() + " state = " + lineInfo_.getState()) + " getWorkingLines=" + ClientSingleton.getClassSingleton().getWorkingLines());
        if (lineInfo_ == null) {
            gotDisconnect();
            return;
        }
        refreshLines(lineInfo_);
    }

    // shows the layout again once visibility requests have settled for 300 ms
    private void initObserver() {
        disposable = new CompositeDisposable();
        publishSubject = PublishSubject.create();
        // Each onNext restarts the 300 ms debounce timer, so a burst of refreshes shows the layout
        // only once, 300 ms after the last request. The emitted boolean is ignored. observeOn
        // moves the view calls to the main thread, because debounce emits on RxJava's computation
        // scheduler.
        disposable.add(publishSubject.debounce(300, TimeUnit.MILLISECONDS)
                .switchMap((Function<Boolean, ObservableSource<Boolean>>) Observable::just)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(visibility -> {
                    setVisibility(VISIBLE);
                    setAlpha(1f);
                }));
    }

    /**
     * The layout is hidden immediately at the start and only asked to reappear at the end. The
     * early return for states 0, 8 and 18 in single-line mode skips that request, so the layout
     * stays GONE unless a show request from a refresh within the last 300 ms is still pending.
     */
    private void refreshLines(final LineInfo lineInfo_) {
        makeLayoutVisibility(false);
        printLineStates();
        // For a state-2 line, the speaker icon is revealed only when there is an active line,
        // there is at most one working line and the icon is not already visible. The reveal is
        // delayed 300 ms on the GUI thread, the same delay the debounced show uses.
        if (lineInfo_.getState() == 2) {
            if (ClientSingleton.getClassSingleton().getActiveLine() != null
                    && ClientSingleton.getClassSingleton().getWorkingLines() <= 1
                    && ivInSpeaker.getVisibility() != VISIBLE) {
                ClientSingleton.getClassSingleton().getImageCache().setSpeakerphoneOn(ivInSpeaker, false, true);
                TimerExecutor.getInstance()
                        .setMyAction(() -> ivInSpeaker.setVisibility(VISIBLE))
                        .startWithDelayInGUIThread(300);

            }
            // Any working line during a state-2 update closes the keypad.
            if (ClientSingleton.getClassSingleton().getWorkingLines() != 0) {
                LinearLayout llKeypad = findViewById(R.id.llKeypad);
                if (llKeypad.getVisibility() != View.GONE) {
                    llKeypad.setVisibility(View.GONE);
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : " + "VISIBLE");
        } else {
            // Every state other than 2 hides the speaker icon.
            if (ivInSpeaker.getVisibility() != View.GONE) {
                ivInSpeaker.setVisibility(View.GONE);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "onCall ivInSpeaker.getVisibility() : " + "GONE");
        }

        setCallActivityButtonVisible(lineInfo_);


        // The back arrow is hidden for states 1 and 2. The profile button is shown only when two
        // or more lines are working.
        ivBackArrow.setVisibility(lineInfo_.getState() == 2 || lineInfo_.getState() == 1
                ? View.GONE : View.VISIBLE);
        ivProfile.setVisibility(ClientSingleton.getClassSingleton().getWorkingLines() <= 1 ? View.GONE : View.VISIBLE);

        // There are three modes. With no push line info and zero working lines, everything is
        // cleared and the handler is reset. With push line info or exactly one working line,
        // single-line mode runs. Otherwise, with two or more working lines and no push info,
        // multi-line mode runs. For example, zero working lines with push info present takes the
        // single-line branch.
        if (!ClientSingleton.getClassSingleton().hasPushLineInfo() && ClientSingleton.getClassSingleton().getWorkingLines() == 0) {
            clearLinesLayouts();
            // Exceptions from the handler reset are printed and swallowed, so the show request at
            // the end of refreshLines still runs.
            try {
                activeLineHandler.onDisconnect();
                activeLineHandler.setLineInfo(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ClientSingleton.getClassSingleton().hasPushLineInfo() || ClientSingleton.getClassSingleton().getWorkingLines() == 1) {

            // In single-line mode, states 0, 8 and 18 leave the active-line view untouched and
            // return before the show request.
            if (lineInfo_.getState() == 0 || lineInfo_.getState() == 8 || lineInfo_.getState() == 18) {
                return;
            }
            refreshSingleLine(lineInfo_);
        } else {
            // In multi-line mode, a state-2 line updates only the notification view, and the
            // notification container copies that handler's own visibility. The active and hold
            // views are not touched.
            if (lineInfo_.getState() == 2) {
                incomingCallNotificationHandler.setLineInfo(lineInfo_);
                llCallNotification.setVisibility(incomingCallNotificationHandler.getVisibility());
            } else {
                // The notification is removed only when the singleton reports no ringing line, so
                // a ringing line keeps it visible while other lines change.
                if (ClientSingleton.getClassSingleton().getRingingLine() == null
                        && llCallNotification.getVisibility() == View.VISIBLE) {
                    incomingCallNotificationHandler.setLineInfo(null);
                    llCallNotification.setVisibility(View.GONE);
                }
                LineInfo lineInfo = lineInfo_;
                // For states 3 and 9, the updated line becomes the active one. For other states,
                // the singleton's dialing-or-connected line is preferred, with the handler's
                // current line as fallback. For example, if line B arrives in state 4 while line A
                // is connected, A stays active and B goes into a hold slot. If both lookups return
                // null, the hold row ends up hidden.
                if (lineInfo_.getState() != 3
                        && lineInfo_.getState() != 9) {
                    lineInfo = ClientSingleton.getClassSingleton().getDialingOrConnectedLine();
                    if (lineInfo == null) {
                        lineInfo = activeLineHandler.getLineInfo();
                    }
                }
                // States 0, 18 and 8 keep the handler's current line but still recompute the hold
                // row below.
                if (lineInfo_.getState() != 0
                        && lineInfo_.getState() != 18
                        && lineInfo_.getState() != 8) {
                    activeLineHandler.setLineInfo(lineInfo);
                }
                setLineInfoToHoldLines(lineInfo);
            }
        }
        makeLayoutVisibility(true);
    }

    /**
     * Returns at once unless the line is in state 5, 9 or 3 or PhoneCallManager reports a GSM
     * call. Otherwise every other line, compared by hashCode, that is in state 3, 9 or 10 is
     * passed to holdCall on the connector.
     */
    private void checkForHoldState(LineInfo lineInfo) {
        if (lineInfo.getState() != 5
                && lineInfo.getState() != 9
                && lineInfo.getState() != 3
                && !PhoneCallManager.getInstance().hasGSMCall()) {
            return;
        }
        List<LineInfo> lines = ClientSingleton.getClassSingleton().getClientConnector().getLines();
        ClientSingleton.toLog(getClass().getSimpleName(), "checkForHoldState line : " + lineInfo + " state = " + lineInfo.getState() + " hasGSMCall() = " + PhoneCallManager.getInstance().hasGSMCall());
        for (LineInfo line : lines) {
            if (line.hashCode() != lineInfo.hashCode() && (line.getState() == 3
                    || line.getState() == 9
                    || line.getState() == 10)
                    && line.getState() != 4) {
                ClientSingleton.toLog(getClass().getSimpleName(), "checkForHoldState move to hold line : " + line);
                ClientSingleton.getClassSingleton().getClientConnector().holdCall(line);
            }
        }
    }

    /**
     * Hiding takes effect immediately; showing goes through the debounced subject. The observer is
     * created lazily on the first show and again after gotDisconnect has nulled it.
     */
    private void makeLayoutVisibility(boolean visible) {
        if (visible) {
            if (publishSubject == null) {
                initObserver();
            }
            publishSubject.onNext(true);
        } else {
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the hold row and notification and zeroes the avatar size before assigning the line, so
     * single-line mode shows only the active view.
     */
    private void refreshSingleLine(LineInfo lineInfo_) {
        clearLinesLayouts();
        activeLineHandler.setLineInfo(lineInfo_);

    }

    /**
     * Only hides the containers; the hold-line children keep their line info until
     * setLineInfoToHoldLines resets them.
     */
    private void clearLinesLayouts() {
        activeLineHandler.setAvatarSize(0);
        LinearLayout llCallOnHoldLines = findViewById(R.id.llCallOnHoldLines);
        if (llCallOnHoldLines.getVisibility() != View.GONE) {
            llCallOnHoldLines.setVisibility(View.GONE);

        }
        if (llCallNotification.getVisibility() != View.GONE) {
            llCallNotification.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitles() {
        activeLineHandler.setTitles();
    }

    /**
     * The details button is shown only for an external line in state 9 or 3. The
     * remove-participant button depends on the handler's active line being in state 5 and on the
     * user owning the conference, not on the argument.
     */
    private void setCallActivityButtonVisible(LineInfo lineInfo) {
        if (!lineInfo.isExternal()
                || (lineInfo.getState() != 9
                && lineInfo.getState() != 3
                && lineInfo.getState() != 3)) {
            if (ivCallActivity.getVisibility() != View.GONE) {
                ivCallActivity.setVisibility(View.GONE);
            }
        } else {
            if (ivCallActivity.getVisibility() != View.VISIBLE) {
                ivCallActivity.setVisibility(View.VISIBLE);
            }
        }
        Log.e(getClass().getSimpleName(), "setCallActivityButtonVisible lineState " + (getActiveLineInfo() != null ? getActiveLineInfo().getState() : "null") + "  isConferenceOwner = " + ClientSingleton.getClassSingleton().isConferenceOwner());

        if (getActiveLineInfo() != null && getActiveLineInfo().getState() == 5 && ClientSingleton.getClassSingleton().isConferenceOwner()) {
            if (ivRemoveParticipant.getVisibility() != View.VISIBLE) {
                ivRemoveParticipant.setVisibility(View.VISIBLE);
            }
        } else {
            if (ivRemoveParticipant.getVisibility() != View.GONE) {
                ivRemoveParticipant.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Every slot is cleared first. Then lines are walked in connector order, skipping the active
     * line by hashCode, and each line in state 4, 5, 3 or 9 fills the next free slot until the
     * slots run out; any further lines get no view. For example, with lines [A active, B state 4,
     * C state 0] and 2 slots, B fills slot 0, slot 1 stays empty, and avatarSize becomes 1 if B's
     * view turns visible.
     */
    private void setLineInfoToHoldLines(LineInfo activeLine) {
        LinearLayout llCallOnHoldLines = findViewById(R.id.llCallOnHoldLines);
        int llCallOnHoldLinesChildCount = llCallOnHoldLines.getChildCount();
        for (int i = 0; i < llCallOnHoldLinesChildCount; i++) {
            LineOnHoldHandler lineOnHoldHandler = (LineOnHoldHandler) llCallOnHoldLines.getChildAt(i);
            lineOnHoldHandler.setLineInfo(null);
        }

        List<LineInfo> lineInfoList = ClientSingleton.getClassSingleton().getClientConnector().getLines();
        int position = 0;
        int visibility = View.GONE;
        int avatarSize = 0;
        for (LineInfo lineInfo1 : lineInfoList) {
            if (activeLine != null && lineInfo1.hashCode() != activeLine.hashCode()) {
                // Logs at error level so the hold-slot assignment shows up in filtered logcat
                // output.
                Log.e(getClass().getSimpleName(), "setLineInfoToHoldLines lineInfo1=" + lineInfo1 + " state=" + lineInfo1.getState() + " activeLineHandler.getLineInfo().getState()=" + (activeLineHandler.getLineInfo() != null ? activeLineHandler.getLineInfo().getState() : "null"));
                if (position < llCallOnHoldLinesChildCount) {
                    if (lineInfo1.getState() == 4
                            || lineInfo1.getState() == 5
                            || lineInfo1.getState() == 3
                            || lineInfo1.getState() == 9) {
                        LineOnHoldHandler lineOnHoldHandler = (LineOnHoldHandler) llCallOnHoldLines.getChildAt(position);
                        lineOnHoldHandler.setLineInfo(lineInfo1);
                        // The hold line's buttons are hidden while the active view's line is in
                        // state 1.
                        lineOnHoldHandler.setButtonsViewVisibility(activeLineHandler.getLineInfo() != null && activeLineHandler.getLineInfo().getState() == 1 ? View.GONE : View.VISIBLE);


                        // When a non-active line is in state 3 or 9, the connector is told that
                        // the chosen activeLine is the active one.
                        if (lineInfo1.getState() == 3
                                || lineInfo1.getState() == 9) {
                            ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfoToHoldLines move to hold line : " + lineInfo1);
                            ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(activeLine);
                        }
                        // Only slots whose handler made itself visible count toward the avatar
                        // size and make the row visible.
                        if (lineOnHoldHandler.getVisibility() == View.VISIBLE) {
                            avatarSize++;
                            visibility = View.VISIBLE;
                        }
                        position++;
                    }
                }
            }
        }
        llCallOnHoldLines.setVisibility(visibility);
        activeLineHandler.setAvatarSize(avatarSize);
    }

    @Override
    public void showNumpad() {
        LinearLayout llKeypad = findViewById(R.id.llKeypad);
        if (numpad == null) {
            numpad = new ToneKeypadFragment(ClientSingleton.getApplicationContext());
            llKeypad.removeAllViews();
            llKeypad.addView(numpad.create(this));
        } else {
            numpad.clearDialField();
        }
        if (llKeypad.getVisibility() != View.VISIBLE) {
            llKeypad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNumpad() {
        LinearLayout llKeypad = findViewById(R.id.llKeypad);
        if (llKeypad.getVisibility() != View.GONE) {
            llKeypad.setVisibility(View.GONE);

        }
    }

    @Override
    public LineInfo getActiveLineInfo() {
        if (activeLineHandler != null) {
            return activeLineHandler.getActiveLineInfo();
        }
        return null;
    }

    @Override
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClassSingleton().getClientConnector().stopVideo();
            videoStarted = false;
        }
        if (activeLineHandler != null) {
            activeLineHandler.setLineInfo(null);
        }
        if (disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }
        publishSubject = null;
        setMicrophoneMute(false);
    }

    /**
     * Maps eleven known disconnect descriptions to localized strings, for example "UserBusy" to
     * R.string.UserBusy. Because the constants are on the left of equals, a null description is
     * handled, and it returns an empty string like any unknown description.
     */
    public static String finishActivity(LineInfo lineInfo) {
        String description = lineInfo.getDescription();
        if ("UnassignedNumber".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
        } else if ("UserAbsent".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(description)) {
            return ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
        }
        return "";
    }

    private static void showToast(Toast toast) {
        toast.show();
    }

    /**
     * Speaker, recording and mute calls dereference activeLineHandler directly, so they need the
     * handler to be assigned, unlike the null-guarded audio-route methods below.
     */
    @Override
    public void setSpeakerphoneOn(boolean on) {
        activeLineHandler.setSpeakerphoneOn(on);
    }

    @Override
    public void setLineRecordingMode() {
        activeLineHandler.setLineRecordingMode();
    }

    @Override
    public void setMicrophoneMute(boolean on) {
        activeLineHandler.setMicrophoneMute(on);
    }

    @Override
    protected void setCallInfo(int index) {
        onCall(ClientSingleton.getClassSingleton().getLineInfo(index));
    }

    @Override
    protected void setMainScreenTimerViewAction(Consumer<String> action) {
        activeLineHandler.setMainScreenTimerViewAction(action);
    }

    /**
     * Logs the line's party, contact and state data alongside this view's hashCode; the argument
     * must be non-null.
     */
    private void printLineInfoData(LineInfo lineInfo_) {
        final LineInfo lineInfo = lineInfo_;
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " setCallInfo lineInfo=" + lineInfo + " clazz=" + lineInfo.getClass() + "\n"
                + "state=" + lineInfo.getState() + "\n"
                + "lineInfo=" + lineInfo + " state=" + lineInfo.getState() + "\n"
                + "lineInfo.getPartyNumber()=" + lineInfo_.getPartyNumber() + "\n"
                + "lineInfo.getPartyName()=" + lineInfo_.getPartyName() + "\n"
                + "lineInfo.getContacts()=" + lineInfo_.getContacts() + "\n"
                + "lineInfo.getCalledName()=" + lineInfo_.getCalledName() + "\n"
                + "contactInfo=" + ClientSingleton.getClassSingleton().getContactInfo(lineInfo_) + "\n"
                + "hash:" + hashCode());

    }

    /**
     * Any exception from the input method service is swallowed, so hiding the keyboard is
     * best-effort.
     */
    private void hideKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) ClientSingleton.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
            // IGNORE and DONT CARE
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivBackArrow) {
            ClientSingleton.toLog("BIGLAYOUT", "onClick clicked=ivBackArrow lineInfo=" + activeLineHandler.getLineInfo());
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, activeLineHandler.getLineInfo());


        }
    }

    @Override
    public void setCallAudioRoute(int audioRoute) {
        if (activeLineHandler != null) {
            activeLineHandler.setCallAudioRoute( audioRoute);
        }
    }

    @Override
    public void setCallAudioImage() {
        if (activeLineHandler != null) {
            activeLineHandler.setCallAudioImage();
        }
    }

    @Override
    protected LineInfo getFirstLineInfo() {
        return activeLineHandler.getLineInfo();
    }

    @Override
    public void setCurrentCommunicatedDeviceImage(int currentCommunicatedDevice) {
        if (activeLineHandler != null) {
            activeLineHandler.setCurrentCommunicatedDeviceImage(currentCommunicatedDevice);
        }
    }

    @Override
    public void setCurrentCommunicatedDeviceLabel(String currentCommunicatedDevice) {
        if (activeLineHandler != null) {
            activeLineHandler.setCurrentCommunicatedDeviceLabel(currentCommunicatedDevice);
        }
    }

    /**
     * Runs at the start of every refresh, logging each connector line with its state.
     */
    private void printLineStates() {
        ClientSingleton.getClassSingleton().getClientConnector().getLines().forEach(lineInfo -> ClientSingleton.toLog(getClass().getSimpleName(), "LineState " + lineInfo + " state " + lineInfo.getState()));

    }

    private void doTransfer(){

    }
    /**
     * Has no body, so stop-ring requests routed here have no effect; the speaker button stops the
     * ringtone itself through stopRingtone.
     */
    @Override
    protected void stopPlayRing() {
    }
}
