/*
 * Shows one active call line as a strip view. It inflates its layout, then for each LineInfo it
 * receives it picks which call view (outgoing, incoming or connected) fills the llButtonsFrame
 * container, fills the name, number and trunk labels, and loads an avatar. setLineInfo and
 * resetLineInfo are the entry points, and both defer to BaseLineHandler.setLineInfo, whose boolean
 * result decides whether the strip is refreshed or hidden. Avatars are built on a TimerExecutor
 * background task and applied on the UI thread, with the last result cached in contactAvatar.
 * currentFragment records the last chosen call view so speaker and mute requests reach it.
 */
package smile.android.api.audio.call.layouts.activeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import smile.android.api.R;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragment;
import smile.android.api.audio.call.fragments.connectedcall.RingotelCallConnectedFragment_new;
import smile.android.api.audio.call.layouts.BaseLineHandler;
import smile.android.api.audio.call.layouts.IActiveLineInterface;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * класс обрабатывающий стрипы сбоку - активные абоненты
 */
public class ActiveLineHandler extends BaseLineHandler implements ICallControllerInterface {
    /**
     * Snapshot of the last line passed to isEqualsLine; it starts as state 0, hash 0 and an empty
     * party name.
     */
    private CurrentLineState currentLineState = new CurrentLineState();

    private final int INCOMING_CALL_FRAGMENT = 0;
    private final int OUTGOING_CALL_FRAGMENT = 1;
    private final int CONNECTED_CALL_FRAGMENT = 2;

    /**
     * Written by getOutgoingCallFragment, getIncomingCallFragment, updateConnectedCallFragment and
     * the debounced observer, and read by setSpeakerphoneOn and setMicrophoneMute. Its initial 0
     * equals INCOMING_CALL_FRAGMENT until a view is chosen.
     */
    private int currentFragment;//0-incoming fragment 1-outgoing fragment 2-connected fragment

    /**
     * Chosen once: the small dimension below 400 dpi, otherwise the middle dimension on middle or
     * small displays, otherwise the full size. Avatar bitmaps are rendered at this size, and
     * setAvatarSize shrinks from it.
     */
    private final int fixedAvatarSize = (ImageCache.densityInDpi < 400 ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size) : ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_middle_avatar_size) : ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size));

    /**
     * The size resizeAvatarView applies to the avatar views. It starts equal to fixedAvatarSize
     * and changes through setAvatarSize or when the outgoing or incoming view is chosen.
     */
    private int avatarSize = (ImageCache.densityInDpi < 400 ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_small_avatar_size) : ClientSingleton.getClassSingleton().getImageCache().isMiddleOrSmallDisplay() ? ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_middle_avatar_size) : ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size));

    private CallConnectedBaseFragment callConnectedFragment;
    /**
     * The key is the contact user ID and the bitmap is the avatar built for it. It is written from
     * the background task in setBitmap and cleared by setLineInfo(null) or when setCallInfo sees a
     * different key.
     */
    private Pair<String, Bitmap> contactAvatar;
    private OutgoingCallFragment outgoingCallFragment;
    private IncomingCallFragment incomingCallFragment;

    /**
     * Created together with publishSubject in initObserver, where it holds the debounced
     * subscription.
     */
    private CompositeDisposable disposable;
    private PublishSubject<Boolean> publishSubject;

    /**
     * Lazily built default avatars, one for multi-contact lines and one for single lines;
     * getAvatarBitmap rebuilds either one once it is recycled.
     */
    private Bitmap ic_call_conf_avatar;
    private Bitmap ic_call_avatar;

    private IActiveLineInterface iActiveLineInterface;

    public ActiveLineHandler(IActiveLineInterface iActiveLineInterface) {
        // The strip inflates its layout into itself and fills its parent.
        super(ClientSingleton.getApplicationContext());


        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_active_line_layout, this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(lp);

        this.iActiveLineInterface = iActiveLineInterface;

        // Created eagerly, so methods such as resetLineInfo and updateConnectedCallFragment use it
        // without a null check.
        callConnectedFragment = new RingotelCallConnectedFragment_new(ClientSingleton.getApplicationContext());
        callConnectedFragment.setActiveLineBase(iActiveLineInterface);


        // Binds the base class timer display to tvConnectedTime.
        super.setTimeLabel(R.id.tvConnectedTime);
    }

    /**
     * With level 0 and a line in state 1 or 2, the fixed size is restored. Otherwise size = fixed
     * − 95·level − 40·(children of calInfoTitle − 1); for example fixed 300, level 1 and 3
     * children gives 300 − 95 − 80 = 125. The views are resized only when the value changes.
     */
    public void setAvatarSize(int level) {

        if (level == 0 && avatarSize != fixedAvatarSize && getLineInfo() != null && (getLineInfo().getState() == 2 || getLineInfo().getState() == 1)) {
            avatarSize = fixedAvatarSize;
            resizeAvatarView();
            return;
        }

        LinearLayout llButtonsLine = findViewById(R.id.calInfoTitle);
        int childrenCount = llButtonsLine.getChildCount();
        int calculatedAvatarSize = (fixedAvatarSize - 95 * level - 40 * (childrenCount - 1));
        if (avatarSize != calculatedAvatarSize) {
            avatarSize = calculatedAvatarSize;
            resizeAvatarView();
        }
    }

    public void resetLineInfo(LineInfo lineInfo) {
        // Computed before the base setLineInfo call, because isNeedToRefreshCallInfo compares
        // against the line still held. Unlike setLineInfo, this path never switches the container
        // view or the strip's visibility.
        boolean isRefreshCallInfo = isNeedToRefreshCallInfo(lineInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "resetLineInfo lineInfo=" + lineInfo + " isNeedToRefreshCallInfo=" + isRefreshCallInfo);
        if (super.setLineInfo(lineInfo)) {
            if (isRefreshCallInfo) {
                // Labels are refreshed only when the check found a real change; the connected view
                // is updated for every accepted line.
                setCallInfo();
            }

            callConnectedFragment.setCurrentLineInfo(lineInfo);

            updateConnectedCallFragment();
        }
    }

    @Override
    public boolean setLineInfo(LineInfo lineInfo) {
        // Dropping the cached avatar on a null line makes the next line load its own avatar.
        if (lineInfo == null) {
            contactAvatar = null;
        }

        // An accepted line redraws the strip and shows it, and a rejected one hides it. The return
        // value reports whether a line is held afterwards.
        if (super.setLineInfo(lineInfo)) {
            setView();

            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        } else {
            ClientSingleton.toLog(getClass().getSimpleName(), "setLineInfo lineInfo=" + lineInfo + " GONE");
            if (getVisibility() != GONE) {
                setVisibility(GONE);
                // The posted task checks again for a line, because one may have been set before it
                // runs; clearing then would remove the view just added.
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    if (getLineInfo() != null) {
                        return;
                    }
                    ConstraintLayout llButtonsFrame = ((ConstraintLayout) findViewById(R.id.llButtonsFrame));
                    llButtonsFrame.removeAllViews();
                });
            }
        }

        return getLineInfo() != null;
    }

    /**
     * Returns true when no line is held yet. It returns false for a null line, for states 8, 18
     * and 0, or when the hash equals the current line's. Example: current hash 5 and a new line in
     * state 3 with hash 7 gives true.
     */
    private boolean isNeedToRefreshCallInfo(LineInfo lineInfo) {
        if (getLineInfo() == null) {
            return true;
        }
        if (lineInfo == null || lineInfo.getState() == 8 || lineInfo.getState() == 18 || lineInfo.getState() == 0 || (lineInfo.hashCode() == getLineInfo().hashCode())) {
            return false;
        }
        return true;
    }

    private void setView() {

        // Labels are filled first, then the time label and the container view follow the line
        // state.
        setCallInfo();

        // Below state 3 the time label becomes INVISIBLE rather than GONE, so it keeps its space
        // in the layout.
        if (getLineInfo().getState() < 3) {
            if (findViewById(R.id.tvConnectedTime).getVisibility() != INVISIBLE) {
                findViewById(R.id.tvConnectedTime).setVisibility(INVISIBLE);
            }
        } else {
            if (findViewById(R.id.tvConnectedTime).getVisibility() != VISIBLE) {
                findViewById(R.id.tvConnectedTime).setVisibility(VISIBLE);
            }
        }

        View view = null;
        // States 1 and 15 show the outgoing view and state 2 the incoming view. States 3, 9 and 10
        // set stream volume control first, then update the connected view, and 4, 5 and 16 update
        // it directly. Any other state leaves view null, so the container keeps what it holds.
        switch (getLineInfo().getState()) {
            case 1:
                view = getOutgoingCallFragment();
                break;
            case 2:
                view = getIncomingCallFragment();
                break;
            case 3:
                ClientSingleton.getClassSingleton().setStreamVolumeControl();
                updateConnectedCallFragment();
                view = callConnectedFragment;
                break;
            case 4:
            case 5:
                updateConnectedCallFragment();
                view = callConnectedFragment;
                break;

            case 9:
            case 10:
                ClientSingleton.getClassSingleton().setStreamVolumeControl();
                updateConnectedCallFragment();
                view = callConnectedFragment;
                break;

            case 15:
                view = getOutgoingCallFragment();
                break;

            case 16:
                updateConnectedCallFragment();
                view = callConnectedFragment;
                break;

        }

        // Checked again after the switch, since the calls above may have run while the line was
        // cleared.
        if(getLineInfo() == null){
            return;
        }
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall currentFragment =" + currentFragment + " view=" + view + " " + getLineInfo() + " " + getLineInfo().getState());
        if (view == null) {
            return;
        }

        ConstraintLayout constraintLayout = findViewById(R.id.llButtonsFrame);
        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall llButtonsFrame.getChildCount() =" + constraintLayout.getChildCount());
        // The container is rebuilt unless both its first child and the new view are connected-call
        // views. Moving between connected states therefore updates the shown view in place without
        // removing and re-adding it.
        if (constraintLayout.getChildCount() == 0 || !(constraintLayout.getChildAt(0) instanceof CallConnectedBaseFragment) || !(view instanceof CallConnectedBaseFragment)) {
            constraintLayout.removeAllViews();
            constraintLayout.addView(view);
            setLayoutParams(view);
        }

    }

    /**
     * Creates the outgoing view lazily with this handler as its controller. It sets avatarSize
     * back to fixed without resizing the views, and the view returned from setLineInfo is the one
     * placed.
     */
    private View getOutgoingCallFragment() {
        if (outgoingCallFragment == null) {
            outgoingCallFragment = new OutgoingCallFragment(this);
        }
        avatarSize = fixedAvatarSize;
        View view = outgoingCallFragment.setLineInfo(getLineInfo());
        currentFragment = OUTGOING_CALL_FRAGMENT;
        return view;
    }

    /**
     * Creates the incoming view lazily and resets avatarSize to fixed without resizing the views.
     */
    private View getIncomingCallFragment() {
        if (incomingCallFragment == null) {
            incomingCallFragment = new IncomingCallFragment();
        }
        avatarSize = fixedAvatarSize;
        currentFragment = INCOMING_CALL_FRAGMENT;
        // The notification is repainted unless new-call notifications are enabled while the app is
        // in the background, and never for a line whose hash equals
        // PushLineInfo.PUSH_LINE_INFO_HASHCODE.
        if (!ClientSingleton.getClassSingleton().isNewCallNotification() || !ClientSingleton.getClassSingleton().isAppInBackground()) {
            if (getLineInfo().hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
                ClientSingleton.getClassSingleton().repaintNotification();
            }
        }
        return incomingCallFragment.setLineInfo(getLineInfo());
    }

    /**
     * Emissions closer than 100 ms apart collapse into one run after the last of them. flatMap
     * replaces each value with 1, so the payload is ignored, and observeOn moves the body to the
     * main thread because it touches views. The body matches updateConnectedCallFragment.
     */
    private void initObserver() {
        disposable = new CompositeDisposable();
        publishSubject = PublishSubject.create();

        disposable.add(publishSubject
                .debounce(100, TimeUnit.MILLISECONDS)
                .flatMap((model) -> Observable.just(1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((integer) -> {

                    currentFragment = CONNECTED_CALL_FRAGMENT;

                    ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall getLineInfo()=" + getLineInfo() + " callConnectedFragment=" + callConnectedFragment);
                    resetTimers();

                    callConnectedFragment.setCurrentLineInfo(getLineInfo());

                    if(getLineInfo() != null) {
                        if (getLineInfo().getState() == 5 || getLineInfo().getContacts().size() > 1 || getLineInfo().isConference()) {
                            setTitles();
                            callConnectedFragment.initCallView();
                        } else {
                            callConnectedFragment.onHold(getLineInfo());
                            callConnectedFragment.initCallView();
                        }
                    }
                }));
    }

    /**
     * Runs on the caller's thread: it resets the base timers and passes the line, even null, to
     * the connected view. State 5, more than one contact, or a conference calls setTitles before
     * initCallView; any other line calls onHold with the line first.
     */
    public void updateConnectedCallFragment(){
        currentFragment = CONNECTED_CALL_FRAGMENT;

        ClientSingleton.toLog(getClass().getSimpleName(), hashCode() + " onCall getLineInfo()=" + getLineInfo() + " callConnectedFragment=" + callConnectedFragment);
        resetTimers();

        callConnectedFragment.setCurrentLineInfo(getLineInfo());

        if(getLineInfo() != null) {
            if (getLineInfo().getState() == 5 || getLineInfo().getContacts().size() > 1 || getLineInfo().isConference()) {
                setTitles();
                callConnectedFragment.initCallView();
            } else {
                callConnectedFragment.onHold(getLineInfo());
                callConnectedFragment.initCallView();
            }
        }

    }

    /**
     * Single-party lines show the party name, plus the party number unless a known contact's user
     * ID equals it, in which case the number label is blank. Other lines show the line_message6
     * string and the line's toString. A line must be held.
     */
    public void setTitles() {
        if (getLineInfo().getState() != 5 && getLineInfo().getContacts().size() <= 1 && !getLineInfo().isConference()) {
            ((TextView) findViewById(R.id.tvConnectedUserName)).setText(getLineInfo().getPartyName());
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(getLineInfo());
            if (contactInfo != null) {
                if (getLineInfo().getPartyNumber() != null && !getLineInfo().getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
                } else {
                    ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText("");
                }
            } else {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
            }
        } else {
            ((TextView) findViewById(R.id.tvConnectedUserName)).setText(ClientSingleton.getApplicationContext().getString(R.string.line_message6));
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().toString());
        }
    }

    // **************************************************************************
    //  void onHold
    // **************************************************************************
    public void onHold() {
        // Guards the connected view before forwarding the hold state of the current line.
        if (callConnectedFragment != null) {
            callConnectedFragment.onHold(getLineInfo());
        }
    }

    /**
     * Fills the name, number, trunk and avatar for the held line, which must be non-null. A known
     * contact hides a number equal to its user ID. Without a contact, multi-party lines show
     * line_message6 and single lines show the party number.
     */
    private void setCallInfo() {
        ((TextView) findViewById(R.id.tvConnectedUserName)).setText(getLineInfo().getPartyName());
        ClientSingleton.getClassSingleton().getOptionalClientConnector()
                .ifPresent(clientConnector -> {
                    // The trunk list is only logged.
                    List<?> trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks();
                    ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunks=" + trunks);
                });
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(getLineInfo());
        if (contactInfo != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));
            if (getLineInfo().getPartyNumber() != null && !getLineInfo().getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
            } else {
                ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText("");
            }
        } else if (getLineInfo().getState() == 5 || getLineInfo().getContacts().size() > 1 || getLineInfo().isConference()) {
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(R.string.line_message6);
        } else {
            ((TextView) findViewById(R.id.tvConnectedUserNumber)).setText(getLineInfo().getPartyNumber());
        }


        String trunk = ClientSingleton.getClassSingleton().getClientConnector().getTrunkName(getLineInfo().getCalledName(), false);
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo trunk=" + trunk + " getLineInfo()=" + getLineInfo() + " getState()=" + getLineInfo().getState() + " getContacts=" + getLineInfo().getContacts());
        // The trunk label appears only when the trunk name is non-empty and differs from the
        // number label's text. It is prefixed with call_through for outbound lines and call_to for
        // inbound ones.
        if (trunk != null && !trunk.isEmpty() && !trunk.contentEquals(((TextView) findViewById(R.id.tvConnectedUserNumber)).getText())) {
            String text = !getLineInfo().isInbound() ? ClientSingleton.getApplicationContext().getString(R.string.call_through) + " " + trunk : ClientSingleton.getApplicationContext().getString(R.string.call_to) + " " + trunk;
            ((TextView) findViewById(R.id.tvConnectedTrunk)).setText(text);
            findViewById(R.id.tvConnectedTrunk).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.tvConnectedTrunk).setVisibility(GONE);
        }


        String hashKey = ClientSingleton.getClassSingleton().getUserID(contactInfo);
        // A matching cached key reuses the bitmap on the UI thread and returns before the
        // display-size check. Objects.equals lets two null keys match.
        if (contactAvatar != null && Objects.equals(contactAvatar.first, hashKey)) {
            Bitmap cachedBitmap = contactAvatar.second;
            TimerExecutor.getInstance().runOnUiThread(() -> setAvatarBitmap(cachedBitmap));
            return;
        } else {
            contactAvatar = null;
        }

        // Small and mini call displays hide the avatar area instead of loading an image.
        if (ClientSingleton.getClassSingleton().getImageCache().isSmallCallDisplay() || ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
            if (findViewById(R.id.llAvatarLayout).getVisibility() != GONE) {
                findViewById(R.id.llAvatarLayout).setVisibility(GONE);
            }
        } else {
            setBitmap(contactInfo, hashKey);
        }

    }

    /**
     * Runs on a TimerExecutor task. A null or multi-entry contact list uses the conference default
     * avatar. A single contact with an avatar file is scaled to fixedAvatarSize and rounded with
     * radius half that size. Any remaining null falls back to the single default, and exceptions
     * are only printed, leaving the shown avatar unchanged.
     */
    private void setBitmap(ContactInfo contactInfo, String hashKey) {

        TimerExecutor.getInstance().start(() -> {
            try {
                Bitmap bitmap = null;
                boolean isMultipleContacts = getLineInfo().getContacts() == null || getLineInfo().getContacts().size() > 1;
                if (isMultipleContacts) {
                    bitmap = getAvatarBitmap(true);
                } else if (contactInfo != null && contactInfo.hasAvatar()) {
                    File f = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    if (f.exists()) {
                        ImageCache ic = ClientSingleton.getClassSingleton().getImageCache();
                        bitmap = ic.getProfileAvatar(f, fixedAvatarSize, fixedAvatarSize);
                        if (bitmap != null) {
                            try {
                                // If rounding throws, the unrounded scaled bitmap is kept.
                                bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(fixedAvatarSize / 2, bitmap);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                if (bitmap == null) {
                    bitmap = getAvatarBitmap(false);
                }

                // Stored before posting, so the UI task reads the newest pair. If
                // setLineInfo(null) clears it first, the UI task sets nothing.
                contactAvatar = new Pair<>(hashKey, bitmap);

                TimerExecutor.getInstance().runOnUiThread(() -> {
                    if (contactAvatar != null) {
                        setAvatarBitmap(contactAvatar.second);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Routed by currentFragment; while the incoming view is current, the request is ignored.
     */
    public void setSpeakerphoneOn(boolean isOn) {
        if (currentFragment == OUTGOING_CALL_FRAGMENT) {
            outgoingCallFragment.setSpeakerphoneOn(isOn);
        } else if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setSpeakerphoneOn(isOn);
        }
    }

    public void setLineRecordingMode() {
        if (callConnectedFragment != null) {
            // Posted to the main looper, so callers may run on any thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                callConnectedFragment.setLineRecordingMode();
            });
        }
    }

    public void setCallAudioImage() {
        // заглушка
    }

    public void setCurrentCommunicatedDeviceImage(int drawableId) {
        // заглушка
    }

    public void setCallAudioRoute(int deviceType) {
        // заглушка
    }

    public void setMicrophoneMute(boolean isMuted) {
        // Only the connected view takes mute changes.
        if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setMicrophoneMute(isMuted);
        }
    }

    @Override
    public void showNumpad() {
        // Forwarded to the interface given at construction.
        iActiveLineInterface.showNumpad();
    }

    @Override
    public void hideNumpad() {

    }

    @Override
    public LineInfo getActiveLineInfo() {
        // Exposes the held line to callers through ICallControllerInterface.
        return getLineInfo();
    }

    private void setAvatarBitmap(Bitmap bitmap) {
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo setAvatarBitmap contactAvatar=" + bitmap);
        ImageView ivAvatar = findViewById(R.id.ivRTAvatar);
        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo ivAvatar=" + ivAvatar);
        if (ivAvatar != null) {
            ivAvatar.setImageBitmap(bitmap);
        }
        // Resizing after setting the image applies the current avatarSize, which may differ from
        // the fixed size the bitmap was rendered at.
        resizeAvatarView();
    }

    /**
     * Writes the height, and the image view's width, straight into the existing layout params of
     * the avatar views that exist.
     */
    private void resizeAvatarView() {
        ImageView ivAvatar = findViewById(R.id.ivRTAvatar);
        ClientSingleton.toLog(getClass().getSimpleName(), "resizeAvatarView  avatarSize=" + avatarSize + " ivAvatar=" + ivAvatar);
        LinearLayout llAvatarLayout = findViewById(R.id.llAvatarLayout);
        if (llAvatarLayout != null && llAvatarLayout.getLayoutParams() != null) {
            llAvatarLayout.getLayoutParams().height = avatarSize;
        }

        if (ivAvatar != null && ivAvatar.getLayoutParams() != null) {
            ivAvatar.getLayoutParams().height = avatarSize;
            ivAvatar.getLayoutParams().width = avatarSize;
        }
    }

    /**
     * Returns the cached default avatar for the requested kind while it is not recycled. Otherwise
     * it renders the ic_call_conf_avatar or ic_call_avatar raw SVG at fixedAvatarSize and rounds
     * it with radius half that size (240 gives 120). If rounding throws, the square bitmap is kept
     * and cached.
     */
    private Bitmap getAvatarBitmap(boolean isMultipleContacts) {

        if (isMultipleContacts) {
            if (ic_call_conf_avatar != null && !ic_call_conf_avatar.isRecycled()) {
                return ic_call_conf_avatar;
            }
        }else{
            if (ic_call_avatar != null && !ic_call_avatar.isRecycled()) {
                return ic_call_avatar;
            }
        }

        int padding = fixedAvatarSize / 2;
        Bitmap b = ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(isMultipleContacts ? ClientSingleton.getClassSingleton().getRawResourceId("ic_call_conf_avatar") : ClientSingleton.getClassSingleton().getRawResourceId("ic_call_avatar"), fixedAvatarSize);
        try {
            b = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(padding, b);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isMultipleContacts) {
            ic_call_conf_avatar = b;
        }else{
            ic_call_avatar = b;
        }
        return b;
    }

    /**
     * MATCH_CONSTRAINT on both axes with all four sides pinned to llButtonsFrame stretches the
     * view to fill the container.
     */
    private void setLayoutParams(View view) {
        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        constraintLayoutParams.leftToLeft = R.id.llButtonsFrame;
        constraintLayoutParams.rightToRight = R.id.llButtonsFrame;
        constraintLayoutParams.topToTop = R.id.llButtonsFrame;
        constraintLayoutParams.bottomToBottom = R.id.llButtonsFrame;
        view.setLayoutParams(constraintLayoutParams);
    }

    public void setCurrentCommunicatedDeviceLabel(final String label) {
        if (callConnectedFragment != null) {
            callConnectedFragment.setCurrentCommunicatedDeviceLabel(label);
        }
    }

    /**
     * True when hash and party name match the snapshot and no button refresh is needed. The
     * snapshot is overwritten on every call. Example: snapshot state 2, then the same line in
     * state 3 returns false; a second call in state 3 returns true.
     */
    public boolean isEqualsLine(LineInfo lineInfo) {
        boolean isEquals = currentLineState.equals(lineInfo);
        if (isEquals) {
            isEquals = !currentLineState.isNeedToRefreshCallButtons(lineInfo);
        }

        currentLineState.setCurrentLineState(lineInfo);

        return isEquals;
    }

    /**
     * Holds the state, hash and party name of the last line seen by isEqualsLine.
     */
    class CurrentLineState {
        private int state = 0;
        private int lineHashCode = 0;
        private String partyName = "";

        public CurrentLineState() {
        }

        public boolean equals(LineInfo lineInfo) {
            // A null party name counts as "", matching setCurrentLineState, so two null names
            // compare equal. lineInfo must be non-null.
            return (this.lineHashCode == lineInfo.hashCode() && ((lineInfo.getPartyName() == null ? "" : lineInfo.getPartyName()).equals(partyName)));
        }

        private boolean isNeedToRefreshCallButtons(LineInfo lineInfo) {
            // True only when the snapshot state is 1 or 2 and the new state is neither of those
            // nor 8, 18 or 0.
            if (lineInfo.getState() == 8 || lineInfo.getState() == 18 || lineInfo.getState() == 0) {
                return false;
            }
            return ((this.state == 2 || this.state == 1) && (lineInfo.getState() != 2 && lineInfo.getState() != 1));
        }

        public void setCurrentLineState(LineInfo lineInfo) {
            this.state = lineInfo.getState();
            this.lineHashCode = lineInfo.hashCode();
            this.partyName = lineInfo.getPartyName() == null ? "" : lineInfo.getPartyName();
        }

        public int getState() {
            return state;
        }

    }

    public void onDisconnect() throws Exception {
        // If the connected view throws, the exception propagates and clearTimer is skipped.
        if (callConnectedFragment != null) {
            callConnectedFragment.onDisconnect();
        }
        clearTimer();
    }
}
