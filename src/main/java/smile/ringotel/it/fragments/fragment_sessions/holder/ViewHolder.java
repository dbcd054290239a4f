package smile.ringotel.it.fragments.fragment_sessions.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends BaseViewHolder {

    private final SessionsFragment.OnListFragmentInteractionListener mListener;

    private final AvatarImageView ivAvatar;
    public LinearLayout llSessionState;
    public LinearLayout llGroup;
    public LinearLayout llState;
    private final MyImageView ivSessionState;
    private final MyImageView ivSessionGroupState;
    public TextView tvUserName;
    public LinearLayout trLastMessage;
    public TextView tvLastMessage;
    private final LinearLayout llSearchMessage;
    private final TextView tvSearchMessage;
    public TextView tvLastMessageTime;
    public TextView tvNewMessages;
    public TextView tvDnD;
    public LinearLayout llMainPanel;
    private final MyImageView ivOpaque;
    private final MyImageView ivCallResult;
    public LinearLayout llCallResult;
    private final MyImageView ivMessageReaded;
    public LinearLayout tlSessionCall;
    public LinearLayout tlAvatarCall;

    public ViewHolder(View view, SessionsFragment.OnListFragmentInteractionListener listener) {
        super(view);
        mListener = listener;
        setView(view);

        tlSessionCall = view.findViewById(R.id.llSessionCall);
        tlAvatarCall = view.findViewById(R.id.tlAvatarCall);
        setImageView(tlAvatarCall);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        llSessionState = view.findViewById(R.id.llSessionState);
        llGroup = view.findViewById(R.id.llGroup);
        llState = view.findViewById(R.id.llState);
        ivSessionState = view.findViewById(R.id.ivSessionState);
        ivSessionGroupState = view.findViewById(R.id.ivSessionGroupState);
        tvUserName = view.findViewById(R.id.tvUserName);
        trLastMessage = view.findViewById(R.id.llLastMessage);
        tvLastMessage = view.findViewById(R.id.tvLastMessage);
        llSearchMessage = view.findViewById(R.id.llSearchMessage);
        tvSearchMessage = view.findViewById(R.id.tvSearchMessage);
        tvLastMessageTime = view.findViewById(R.id.tvLastMessageTime);
        tvNewMessages = view.findViewById(R.id.tvNewMessages);
        tvDnD = view.findViewById(R.id.tvDnD);
        llMainPanel = view.findViewById(R.id.llMainPanel);
        ivOpaque = view.findViewById(R.id.ivOpaque);
        ivCallResult = view.findViewById(R.id.ivCallResult);
        llCallResult = view.findViewById(R.id.llCallResult);
        ivMessageReaded = view.findViewById(R.id.ivMessageReaded);
    }

    @Override
    public void dispose() {

    }

    public void setLastMessage() {
        Object lastMessage = SessionInfoUtils.getLastMessage(true, getItem());
        String sCalendar = SessionInfoUtils.getLastMessageTime(true, getItem());
        int res = SessionInfoUtils.getMessageResult(getItem());

        TimerExecutor.getInstance().runOnUiThread(() -> {

            if (mListener.isCompactSearchViewMode()) {
                if (trLastMessage.getVisibility() != View.VISIBLE) trLastMessage.setVisibility(View.VISIBLE);
                if (llSearchMessage.getVisibility() != View.GONE) llSearchMessage.setVisibility(View.GONE);
                if (lastMessage != null) {
                    String sText = getMessageContent(lastMessage.toString());
                    MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvLastMessage, sText);
                }
            } else {
                if (trLastMessage.getVisibility() != View.GONE) trLastMessage.setVisibility(View.GONE);
                if (llSearchMessage.getVisibility() != View.VISIBLE) llSearchMessage.setVisibility(View.VISIBLE);
                if (lastMessage != null) {
                    String sText = getMessageContent(lastMessage.toString());
                    MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvSearchMessage, sText);
                }
            }

            tvLastMessageTime.setText(sCalendar);
            if (res != -1) {
                MobileApplication.setSvgToView(ivCallResult, res);
                if (llCallResult.getVisibility() != View.VISIBLE) llCallResult.setVisibility(View.VISIBLE);
            } else {
                if (llCallResult.getVisibility() != View.INVISIBLE) llCallResult.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void bind() {
        if (getLastMessage() != null && (getLastMessage() instanceof MessageInfoDay)) return;
        setListeners();

        MobileApplication.setSvgToView(ivMessageReaded, R.raw.message_read);
        nameChanged();
        noDisturb();
        setNewCount();
        setLastMessageStatus();
        setSessionState();
        setLastMessage();
    }

    private void setListeners() {
        if (tlAvatarCall != null) {
            tlAvatarCall.setOnClickListener(null);
            tlAvatarCall.setOnClickListener((v) -> {
                if (mListener != null) mListener.onAvatarPressed(getItem());
            });
        }

        getView().setOnClickListener(null);
        getView().setOnClickListener((v) -> {
            if (mListener != null && !MobileApplication.getInstance().ifContactWaitAuth(getItem())) {
                if (mListener.isCompactSearchViewMode()) {
                    mListener.onListFragmentInteraction(getItem());
                } else {
                    MessageInfo messageInfo = getItem().getLastChatMessage();
                    if (messageInfo != null)
                        mListener.onListFragmentInteraction(getItem(), messageInfo);
                    else mListener.onListFragmentInteraction(getItem());
                }
            }
        });

        getView().setOnLongClickListener(null);
        getView().setOnLongClickListener((v) -> {
            boolean bValue = false;
            if (mListener != null) {
                mListener.onListLongPressed(getItem());
            }
            return bValue;
        });
    }

    public void updateLastMessage() {
        setListeners();
        nameChanged();
        setLastMessage();
        setLastMessageStatus();
        setNewCount();
        setSessionState();
    }

    public void nameChanged() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvUserName, getItem().toString());

            if (mListener.isCompactSearchViewMode()) {
                if (getItem().isGroup()) {
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), MobileApplication.getTextFill()));
                } else {
                    String id = SessionInfoUtils.getContactId(getItem());
                    if (id != null && !id.isEmpty()) {
                        ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
                        if (contact != null) {
                            if (MobileApplication.getContactStatus(contact) == 4) {
                                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), !contact.isUser() ? R.color.item_not_user : MobileApplication.getTextFill()));
                            }
                        }
                    }
                }
            }
        });
    }

    private void avatarOnAttach() {
        if (getLastMessage() != null && (getLastMessage() instanceof MessageInfoDay)) return;
        updateAvatar();
    }

    private MessageInfo getLastMessage() {
        if (getItem().getLastChatMessage() != null)
            return getItem().getLastMessage();
        else return getItem().getLastMessage();
    }

    @Override
    public void updateAvatar() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {
                if (ivAvatar.getVisibility() != View.VISIBLE) ivAvatar.setVisibility(View.VISIBLE);
                if (getItem().getStatus() == -1) {
                    Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher"));
                    ivAvatar.setImageBitmap(bitmap);
                } else {
                    ivAvatar.setObjectInfo(getItem(), mListener.isCompactSearchViewMode());
                }
            } catch (Exception e) {}
        });
    }

    public void setNewCount() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {
                int nCount;
                nCount = getItem().getNewMessagesCount() - getItem().getMissedCallsCount();

                if (nCount > 0) {
                    tvNewMessages.setText(String.valueOf(nCount));
                    if (tvNewMessages.getVisibility() != View.VISIBLE) tvNewMessages.setVisibility(View.VISIBLE);
                    if (ivMessageReaded.getVisibility() != View.GONE) ivMessageReaded.setVisibility(View.GONE);
                } else {
                    if (tvNewMessages.getVisibility() != View.GONE) tvNewMessages.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setLastMessageStatus() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (tvNewMessages.getVisibility() == View.GONE) {
                if (SessionInfoUtils.isMessageReaded(getItem())) {
                    if (ivMessageReaded.getVisibility() != View.VISIBLE) ivMessageReaded.setVisibility(View.VISIBLE);
                } else {
                    if (ivMessageReaded.getVisibility() != View.GONE) ivMessageReaded.setVisibility(View.GONE);
                }
            }
        });
    }

    public void updateSessionState() {
        setSessionState();
    }

    private void setSessionState() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (!getItem().isGroup()) {
                if (!getItem().getParties().isEmpty() && getItem().getParties().get(0).getState() == 3) {
                    if (tvDnD.getVisibility() != View.VISIBLE) tvDnD.setVisibility(View.VISIBLE);
                } else {
                    if (tvDnD.getVisibility() != View.GONE) tvDnD.setVisibility(View.GONE);
                }
            } else {
                if (tvDnD.getVisibility() != View.GONE) tvDnD.setVisibility(View.GONE);
            }

            SessionInfo sessionInfo = getItem();
            if (!mListener.isCompactSearchViewMode()) {
                sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionInfo.getSessionId());
                if (sessionInfo == null) sessionInfo = getItem();
            }

            int resId = SessionInfoUtils.getIvSessionState(sessionInfo);
            int nSizePx = ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay() ? 25 : 45;
            if (resId != -1) {
                if (llState.getVisibility() != View.VISIBLE) llState.setVisibility(View.VISIBLE);
                if (llGroup.getVisibility() != View.GONE) llGroup.setVisibility(View.GONE);
                if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
                    if (sessionInfo.getParties().size() == 1) {
                        MobileApplication.setSvgToView(ivSessionState, resId);
                    } else {
                        MobileApplication.setSvgToView(ivSessionState, resId, nSizePx);
                    }
                } else {
                    MobileApplication.setSvgToView(ivSessionState, resId, nSizePx);
                }
            } else {
                if (llState.getVisibility() != View.GONE) llState.setVisibility(View.GONE);
                if (llGroup.getVisibility() != View.VISIBLE) llGroup.setVisibility(View.VISIBLE);
                if (getItem().isGroup()) {
                    MobileApplication.setSvgToView(ivSessionGroupState, ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group"), nSizePx);
                } else {
                    MobileApplication.setSvgToView(ivSessionGroupState, nSizePx);
                }
            }
        });
    }

    public void noDisturb() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (getItem().getProperty("nodisturb") != null && ((boolean) getItem().getProperty("nodisturb"))) {
                ivOpaque.setVisibility(View.VISIBLE);
                ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivOpaque, ClientSingleton.getClassSingleton().getRawResourceId("ic_volume_off"));
            } else {
                ivOpaque.setVisibility(View.GONE);
                ivOpaque.setImageBitmap(null);
                ivOpaque.setImageDrawable(null);
            }
        });
    }

    // Shortens long text to about 90 characters, keeping the search match in view.
    private String getMessageContent(String sMessage) {
        String sText = sMessage;

        if (sMessage.length() < 90) return sText;

        String sSearch = mListener.getInputTextFromSearchEditText();

        if (sMessage.length() > 90) {
            int nPos = sMessage.toLowerCase().indexOf(sSearch.toLowerCase());
            if (nPos < 90 - sSearch.length()) {
                sText = sMessage.substring(0, 90) + "...";
            } else {
                nPos -= 20;
                int nMax = nPos + 90;
                if (nMax > sMessage.length() - 1) {
                    nPos = sMessage.length() - 90;
                    nMax = sMessage.length() - 1;
                }
                sText = "..." + sMessage.substring(nPos, nMax) + "...";
            }
        }
        return sText;
    }
}
