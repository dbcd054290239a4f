/*
 * Binds one call-history session to a list row and forwards avatar taps, long presses and taps to
 * OnCallHistoryClick. bind fills the row from getItem(): last-call text, name color, avatar, and a
 * session-state icon only when channels are enabled. The listener's isCompactSearchViewMode
 * chooses between a compact call label with its color and a search layout showing party numbers
 * and activity text. setLastMessage builds that text on a ThreadPoolManager thread and posts it
 * back to the views, while the other updates run through TimerExecutor.runOnUiThread.
 * updateLastMessage, nameChanged, updateAvatar and setNewCallsCounter let callers refresh single
 * parts without a full bind.
 */
package smile.ringotel.it.fragments.fragment_calls.holder;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends BaseViewHolder {

    public TextView tvLastMessageTime;
    private final TextView tvLastMessage;
    private final TextView tvUserName;
    private final AvatarImageView ivAvatar;
    private final MyImageView ivCallResult;
    private final MyImageView ivType;
    private final LinearLayout llType;
    private final LinearLayout llCallType;


    private final LinearLayout llSearchCall;
    private final TextView tvSearchCall;
    private final OnCallHistoryClick mListener;
    private final TextView tvMissedCalls;
    private final TextView tvCallDuration;
    /**
     * The layout's own name colors, restored before each recolor so a reused row drops the
     * previous contact's color.
     */
    private final ColorStateList userNameColors;


    public ViewHolder(View view, OnCallHistoryClick listener, boolean compactMode) {
        super(view);
        setView(view);
        mListener = listener;

        llCallType = view.findViewById(R.id.llCallType);
        tvLastMessage = view.findViewById(R.id.tvCallType);

        llSearchCall = view.findViewById(R.id.llSearchCall);
        tvSearchCall = view.findViewById(R.id.tvSearchCall);

        tvLastMessageTime = view.findViewById(R.id.tvCallDate);
        tvCallDuration = view.findViewById(R.id.tvCallDuration);
        tvUserName = view.findViewById(R.id.tvCallNumber);
        userNameColors = tvUserName.getTextColors();

        tvMissedCalls = view.findViewById(R.id.tvMissedCalls);

        ivAvatar = view.findViewById(R.id.ivAvatar);
        // Registers the avatar view with BaseViewHolder.
        setImageView(ivAvatar);

        ivCallResult = view.findViewById(R.id.ivCallResult);
        ivType = view.findViewById(R.id.ivType);
        llType = view.findViewById(R.id.llType);
    }

    /**
     * The listeners are set again on each bind and read getItem() when fired, so they act on the
     * session bound at that moment. With channels off the type row is GONE, while setSessionState
     * uses INVISIBLE, which keeps its space.
     */
    @Override
    public void bind() {
        setLastMessage();

        nameChanged();
        avatarOnAttach();
        if (!ClientSingleton.getClassSingleton().isWithChannels()) {
            llType.setVisibility(View.GONE);
        } else {
            setSessionState();
        }

        ivAvatar.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onAvatarClick(getItem());
            }
        });

        getView().setOnLongClickListener(v -> {
            if (mListener != null) {
                mListener.onCallLongClick(getItem());
            }
            return true;
        });

        getView().setOnClickListener((view) -> {
            if (mListener != null) {
                mListener.openChatWithSessionInfo(getItem());
            }
        });
    }

    @Override
    public String toString() {
        return super.toString();
    }


    /**
     * Rows whose last message is a MessageInfoDay get no avatar update. Statuses -3 to -6 with a
     * type 8 last message use setObjectInfo without the compact flag, and status -1 shows the
     * ic_launcher image. Every other session uses setObjectInfo with the current compact mode.
     */
    private void avatarOnAttach() {
        if (getItem().getLastMessage() != null && getItem().getLastMessage() instanceof MessageInfoDay) {
            return;
        }
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (getItem().getStatus() == -3 ||
                    getItem().getStatus() == -4 ||
                    getItem().getStatus() == -5 ||
                    getItem().getStatus() == -6) {
                MessageInfo lastMessage = getItem().getLastMessage();
                if (lastMessage != null && lastMessage.getType() == 8) {
                    ivAvatar.setObjectInfo(getItem());
                    return;
                }
            }
            if (getItem().getStatus() == -1) {
                if (ivAvatar.getVisibility() == View.GONE) {
                    ivAvatar.setVisibility(View.VISIBLE);
                }
                Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher"));
                ivAvatar.setImageBitmap(svgBitmap);
            } else {
                ivAvatar.setObjectInfo(getItem(), mListener.isCompactSearchViewMode());
            }
        });
    }

    /**
     * The search input supplier is passed to setText together with the name. A null or empty
     * contact id keeps the default color; otherwise a status 4 contact is colored with getTextFill
     * for users and item_not_user for others.
     */
    public void nameChanged() {
        TimerExecutor.getInstance().runOnUiThread(() -> {

            MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvUserName, getItem().toString());
            tvUserName.setTextColor(userNameColors);

            String contactID = SessionInfoUtils.getContactId(getItem());
            if (contactID == null || contactID.isEmpty()) {
                return;
            }
            ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactID);
            if (contact != null && MobileApplication.getContactStatus(contact) == 4) {
                int color = contact.isUser() ? MobileApplication.getTextFill() : R.color.item_not_user;
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), color));
            }

        });
    }

    @Override
    public void updateAvatar() {
        if (ivAvatar == null || getItem() == null) {
            return;
        }
        TimerExecutor.getInstance().runOnUiThread(() -> ivAvatar.setObjectInfo(getItem(), mListener.isCompactSearchViewMode()));
    }

    /**
     * Refreshes only the text and, when channels are enabled, the state icon.
     */
    public void updateLastMessage() {
        setLastMessage();
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            setSessionState();
        }
    }

    private void setLastMessage() {
        // Compact mode shows llCallType and hides llSearchCall, and the search mode does the
        // opposite; visibility is set only when it differs.
        if (mListener.isCompactSearchViewMode()) {
            if (llCallType.getVisibility() != View.VISIBLE) {
                llCallType.setVisibility(View.VISIBLE);
            }
            if (llSearchCall.getVisibility() != View.GONE) {
                llSearchCall.setVisibility(View.GONE);
            }
        } else {
            if (llCallType.getVisibility() != View.GONE) {
                llCallType.setVisibility(View.GONE);
            }
            if (llSearchCall.getVisibility() != View.VISIBLE) {
                llSearchCall.setVisibility(View.VISIBLE);
            }
        }

        // Text, color, icon id, time and duration are computed off the UI thread, and only the
        // view updates are posted back.
        ThreadPoolManager.getInstance().execute(() -> {
            String string;
            boolean compactMode = mListener.isCompactSearchViewMode();
            if (!compactMode) {
                String title = getTitle();
                String lastCallInfoText = MobileApplication.getInstance().getCallActivityData(getItem(), mListener.getInputTextFromSearchEditText());
                // Title and activity text are joined by a newline only when both are non-empty:
                // "100 ➔ 200" and "Answered" give "100 ➔ 200\nAnswered", and an empty title gives
                // just "Answered".
                string = !title.isEmpty() && !lastCallInfoText.isEmpty() ? (title + "\n") : title;
                string = string + lastCallInfoText;
            } else {
                string = SessionInfoUtils.getCallLabel(getItem());
            }

            int color = SessionInfoUtils.getLastMessageColor(getItem());

            color = ContextCompat.getColor(ClientSingleton.getApplicationContext(), color);

            int sourceId = SessionInfoUtils.getIvCallResult(getItem());
            if (sourceId != -1) {
                // The icon is posted to ivCallResult; -1 leaves the current icon in place.
                ivCallResult.post(() -> MobileApplication.setSvgToView(ivCallResult, sourceId));
            }
            String timeBetween = SessionInfoUtils.getLastMessageTime(false, getItem());
            String callDuration = SessionInfoUtils.getCallDuration(getItem());

            int finalColor = color;
            String finalString = string;
            tvLastMessage.post(() -> {
                // The mode read when the text was built picks the target view.
                if (!compactMode) {
                    MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvSearchCall, finalString);
                } else {
                    tvLastMessage.setText(finalString);
                    tvLastMessage.setTextColor(finalColor);
                }
                tvLastMessageTime.setText(timeBetween);
                tvCallDuration.setText(callDuration);
            });
        });


    }

    /**
     * Compares the number shown in tvMissedCalls with the session's missed-call count and updates
     * the view only when they differ, e.g. "2" against 3 shows "3". A count of zero hides the view
     * and clears its text, which the next call reads as 0; with no item the count is 0. The
     * AtomicInteger carries the value into the lambda.
     */
    public void setNewCallsCounter() {
        if (tvMissedCalls == null) {
            return;
        }
        int newCallsCount = 0;
        AtomicInteger count = new AtomicInteger(0);
        if (getItem() != null) {
            count.set(getItem().getMissedCallsCount());
        }
        if (!tvMissedCalls.getText().toString().isEmpty()) {
            newCallsCount = Integer.parseInt(tvMissedCalls.getText().toString());
        }

        if (newCallsCount != count.get()) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (count.get() > 0) {
                    tvMissedCalls.setText(String.valueOf(count.get()));
                    tvMissedCalls.setVisibility(View.VISIBLE);
                } else {
                    tvMissedCalls.setVisibility(View.GONE);
                    tvMissedCalls.setText("");
                }
            });
        }
    }

    /**
     * When getIvSessionState returns -1, the type row is made INVISIBLE and keeps its space; any
     * other id is drawn into ivType and the row is shown.
     */
    private void setSessionState() {
        if (ivType == null) {
            return;
        }
        TimerExecutor.getInstance().runOnUiThread(() -> {
            int stateRes = SessionInfoUtils.getIvSessionState(getItem());
            if (stateRes != -1) {
                MobileApplication.setSvgToView(ivType, stateRes, 40);
                if (llType.getVisibility() != View.VISIBLE) {
                    llType.setVisibility(View.VISIBLE);
                }
            } else {
                if (llType.getVisibility() != View.INVISIBLE) {
                    llType.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Uses the last call and falls back to the last message, so one of them must be non-null. Both
     * numbers give "caller ➔ called". With status 5 a caller number alone is used, and with status
     * 6 a called number alone. Otherwise the party number is used, and null becomes "".
     */
    private String getTitle() {
        MessageInfo messageInfo = getItem().getLastCall();
        if (messageInfo == null) {
            messageInfo = getItem().getLastMessage();
        }
        String callerNumber = messageInfo.getCallCallerNumber();
        String calledNumber = messageInfo.getCallCalledNumber();
        String partyNumber;
        if (callerNumber != null && calledNumber != null) {
            partyNumber = callerNumber + " ➔ " + calledNumber;
        } else if (callerNumber != null && messageInfo.getStatus() == 5) {
            partyNumber = callerNumber;
        } else if (calledNumber != null && messageInfo.getStatus() == 6) {
            partyNumber = calledNumber;
        } else {
            partyNumber = messageInfo.getCallPartyNumber();
        }
        return partyNumber == null ? "" : partyNumber;
    }

    /**
     * This holder has nothing to release.
     */
    @Override
    public void dispose() {
    }
}
