/*
 * Turns a SessionInfo's message list into adapter rows: update copies the messages under the
 * list's lock, drops typing indications and adds a MessageInfoDay row whenever the day changes.
 * Holder binds either a day row or a message row and, being reused, resets every part it may have
 * shown. Link previews are created through getLinkData and kept in links by message id, and
 * reloadHolder redraws one row from any thread. update must run on the main thread because it
 * changes the rows the RecyclerView reads.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.client.SendRequest;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.EmailFormActivity;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;
import smile.ringotel.it.sessions.chat.viewers.movie.linkviewer.LinkData;

/**
 * The rows of a chat: the session's messages oldest first, without the typing indications (type
 * 14), each day's opened by a row with its date (a MessageInfoDay). The user's own messages stand on the right with a read mark once the peer read them
 * (status 4); in a group the others' messages name their sender. A text with a link shows the
 * linked page's title, description and picture once they are read. A file names itself; a tap
 * loads it, or opens it once loaded.
 */
public class ChatListViewAdapterR extends RecyclerView.Adapter<ChatListViewAdapterR.Holder> {

    private final SessionInfo sessionInfo;
    /**
     * Day rows and message rows together; when non-empty, row 0 is always a day row.
     */
    private final List<MessageInfo> mValues = new ArrayList<>();
    /**
     * Keyed by message id, so each message's preview is created once and reused on every rebind.
     */
    private final Map<String, LinkData> links = new HashMap<>();

    public ChatListViewAdapterR(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
        update();
    }

    /** Takes the session's messages again; call on the main thread. */
    public void update() {
        mValues.clear();
        // -1 makes the first message always get a header.
        long day = -1;
        synchronized (sessionInfo.getMessages()) {
            for (MessageInfo message : sessionInfo.getMessages()) {
                if (message.getType() != 14) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(message.getTime());
                    // Cut to local midnight: messages at 09:00 and 23:30 on one day share a
                    // header, and one at 00:10 the next day gets a new one. Headers follow the
                    // stored order, so there is one per day only when messages are in time order.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (calendar.getTimeInMillis() != day) {
                        day = calendar.getTimeInMillis();
                        mValues.add(new MessageInfoDay(day));
                    }
                    mValues.add(message);
                }
            }
        }
        // The whole list is redrawn, since rows may be added, removed or shifted anywhere.
        notifyDataSetChanged();
    }

    /** Redraws the message's row (a link preview came in, say); from any thread. */
    public void reloadHolder(MessageInfo messageInfo) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            // The position is looked up on the UI thread, after any update that ran before it.
            int position = getPosition(messageInfo.getId());
            if (position >= 0) {
                notifyItemChanged(position);
            }
        });
    }

    /** The row of the message with that id, -1 when it is not shown. */
    public int getPosition(String messageId) {
        for (int i = 0; i < mValues.size(); i++) {
            // Rows whose id is null never match, and a null messageId gives -1.
            if (mValues.get(i).getId() != null && mValues.get(i).getId().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /** The oldest message shown, null when there is none. */
    public MessageInfo getFirstMessage() {
        // Row 1 because row 0 is the first day header: [day, m1, m2] gives m1; an empty list gives
        // null.
        return mValues.size() > 1 ? mValues.get(1) : null;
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
        final ImageView ivLinkImage;
        final TextView tvLinkTitle;
        final TextView tvLinkDescription;

        Holder(View view) {
            super(view);
            llMessage = view.findViewById(R.id.llMessage);
            tvSender = view.findViewById(R.id.tvSender);
            tvMessage = view.findViewById(R.id.tvMessage);
            tvTime = view.findViewById(R.id.tvTime);
            ivStatus = view.findViewById(R.id.ivStatus);
            ivLinkImage = view.findViewById(R.id.ivLinkImage);
            tvLinkTitle = view.findViewById(R.id.tvLinkTitle);
            tvLinkDescription = view.findViewById(R.id.tvLinkDescription);
            // The listener reads mItem when tapped, so it follows whatever row the holder was last
            // bound to.
            view.setOnClickListener(v -> {
                if (mItem instanceof FileInfo) {
                    openFile(v.getContext(), (FileInfo) mItem);
                } else if (mItem instanceof EmailInfo) {
                    v.getContext().startActivity(new Intent(v.getContext(), EmailFormActivity.class).putExtra("view", true)
                            .putExtra("emailInfo", mItem).putExtra("sessionInfo", sessionInfo));
                }
            });
        }

        void bind(MessageInfo message) {
            mItem = message;
            boolean day = message instanceof MessageInfoDay;
            // Centred for day rows; message rows overwrite the gravity below.
            llMessage.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTime.setVisibility(day ? View.GONE : View.VISIBLE);
            if (day) {
                tvMessage.setText(DateFormat.getDateFormat(itemView.getContext()).format(new Date(message.getTime())));
                // Holders are reused, so every part a message row may show is hidden here.
                for (View view : new View[]{tvSender, ivStatus, ivLinkImage, tvLinkTitle, tvLinkDescription}) {
                    view.setVisibility(View.GONE);
                }
                return;
            }
            ClientSingleton singleton = ClientSingleton.getClassSingleton();
            // A message without a sender id is never counted as the user's own.
            boolean mine = message.getSenderId() != null
                    && message.getSenderId().equals(singleton.getClientConnector().getUserId());
            llMessage.setGravity(mine ? Gravity.END : Gravity.START);
            // The sender is named only for other people's messages in a group.
            ContactInfo sender = mine || !sessionInfo.isGroup() ? null : singleton.getContactByUserId(message.getSenderId());
            tvSender.setVisibility(sender != null ? View.VISIBLE : View.GONE);
            tvSender.setText(sender != null ? sender.toString() : null);
            tvMessage.setText(message instanceof FileInfo ? NotificationsUtils.getMessage(message) + ": "
                    + ((FileInfo) message).getFileName() : NotificationsUtils.getMessage(message));
            tvTime.setText(DateFormat.getTimeFormat(itemView.getContext()).format(new Date(message.getTime())));
            // The read mark is shown only on the user's own messages with status 4, and hidden
            // otherwise so reused rows lose it.
            boolean read = mine && message.getStatus() == 4;
            ivStatus.setVisibility(read ? View.VISIBLE : View.GONE);
            if (read) {
                ivStatus.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(singleton.getRawResourceId("message_read")));
            }
            LinkData link = getLinkData(message);
            show(tvLinkTitle, link == null ? null : link.getLinkTitle());
            show(tvLinkDescription, link == null ? null : link.getLinkDescription());
            ivLinkImage.setVisibility(link != null && link.getBitmap() != null ? View.VISIBLE : View.GONE);
            ivLinkImage.setImageBitmap(link == null ? null : link.getBitmap());
        }

        private void show(TextView view, String text) {
            // Null or empty text hides the view, so a preview without a title or description
            // leaves no blank line.
            view.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
            view.setText(text);
        }
    }

    private static void openFile(Context context, FileInfo fileInfo) {
        File file = FileLocation.getFile(fileInfo);
        // The file is requested when it is not marked loaded or is missing on disk; only an
        // existing loaded file is opened.
        if (!fileInfo.isLoaded() || file == null || !file.exists()) {
            SendRequest.loadFile(context, fileInfo);
            return;
        }
        try {
            FileUtils.openFile(context, file);
        } catch (IOException e) {
            // A failure to open shows the error in an alert instead of crashing.
            ClientSingleton.showAlert(context, e.getMessage(), ClientSingleton.APPLICATION_NAME);
        }
    }

    /** The preview of a text message's link, read once per message; null without a link. */
    private LinkData getLinkData(MessageInfo message) {
        String content = message.getContent();
        if (message.getType() != 0 || content == null
                || !(content.contains("http://") || content.contains("https://") || content.contains("www."))) {
            return null;
        }
        LinkData link = links.get(message.getId());
        // Created on the first bind and cached, so later binds of the same message reuse it.
        if (link == null) {
            link = new LinkData(this, message);
            links.put(message.getId(), link);
        }
        return link;
    }
}
