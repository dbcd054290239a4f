package smile.ringotel.it.sessions.chat.chatfragment;

import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

/**
 * The rows of a chat: the session's messages oldest first, without the typing indications (type
 * 14). The user's own messages stand on the right with a read mark once the peer read them
 * (status 4); in a group the others' messages name their sender.
 */
public class ChatListViewAdapterR extends RecyclerView.Adapter<ChatListViewAdapterR.Holder> {

    private final SessionInfo sessionInfo;
    private final List<MessageInfo> mValues = new ArrayList<>();

    public ChatListViewAdapterR(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        update();
    }

    /** Takes the session's messages again; call on the main thread. */
    public void update() {
        mValues.clear();
        synchronized (sessionInfo.getMessages()) {
            for (MessageInfo message : sessionInfo.getMessages()) {
                if (message.getType() != 14) {
                    mValues.add(message);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** Redraws the message's row (a link preview came in, say); from any thread. */
    public void reloadHolder(MessageInfo messageInfo) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            int position = getPosition(messageInfo.getId());
            if (position >= 0) {
                notifyItemChanged(position);
            }
        });
    }

    /** The row of the message with that id, -1 when it is not shown. */
    public int getPosition(String messageId) {
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).getId() != null && mValues.get(i).getId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    public MessageInfo getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        public MessageInfo mItem;
        final LinearLayout llMessage;
        final TextView tvSender;
        final TextView tvMessage;
        final TextView tvTime;
        final MyImageView ivStatus;

        Holder(View view) {
            super(view);
            llMessage = view.findViewById(R.id.llMessage);
            tvSender = view.findViewById(R.id.tvSender);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvTime = view.findViewById(R.id.tvTime);
            ivStatus = view.findViewById(R.id.ivStatus);
        }

        void bind(MessageInfo message) {
            mItem = message;
            ClientSingleton singleton = ClientSingleton.getClassSingleton();
            boolean mine = message.getSenderId() != null
                    && message.getSenderId().equals(singleton.getClientConnector().getUserId());
            llMessage.setGravity(mine ? Gravity.END : Gravity.START);
            ContactInfo sender = mine || !sessionInfo.isGroup() ? null : singleton.getContactByUserId(message.getSenderId());
            tvSender.setVisibility(sender != null ? View.VISIBLE : View.GONE);
            tvSender.setText(sender != null ? sender.toString() : null);
            tvMessage.setText(NotificationsUtils.getMessage(message));
            tvTime.setText(DateFormat.getTimeFormat(itemView.getContext()).format(new Date(message.getTime())));
            boolean read = mine && message.getStatus() == 4;
            ivStatus.setVisibility(read ? View.VISIBLE : View.GONE);
            if (read) {
                ivStatus.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(singleton.getRawResourceId("message_read")));
            }
        }
    }
}
