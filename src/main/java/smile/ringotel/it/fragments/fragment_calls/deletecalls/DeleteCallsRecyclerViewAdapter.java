/*
 * Shows call-history sessions in a RecyclerView and lets the user pick rows, kept in checkedInfo,
 * with the selection count reported through IFrameAction. mValues holds the rows on screen. The
 * first searchInList call snapshots it into mSearchValues and then filters that snapshot back into
 * mValues, and updateList() restores the snapshot. Both updateList methods end by sending an empty
 * message to mServiceHandler on the main looper, whose RefreshHandlerCallback updates list and
 * progress visibility and then notifies the adapter. Each row's holder binds text, name color,
 * avatar and a check image, and a tap toggles that session's selection.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteCallsRecyclerViewAdapter extends RecyclerView.Adapter<DeleteCallsRecyclerViewAdapter.SessionInfoViewHolder> implements ObservableRecyclerView.SectionedAdapter {
    /**
     * Rows currently shown; getItemCount, getItem and selectAll all read this list.
     */
    private final List<SessionInfo> mValues = new ArrayList<>();
    /**
     * Snapshot taken by searchInList, filled only while it is empty, so rows appended to mValues
     * afterwards are not part of it.
     */
    private final List<SessionInfo> mSearchValues = new ArrayList<>();
    /**
     * Selected sessions, kept without duplicates; getSelectedSessions hands out this list itself,
     * so callers see later changes.
     */
    private final List<SessionInfo> checkedInfo = new ArrayList<>();
    private final IFrameAction iFrameAction;
    private final Handler mServiceHandler;
    private DiffUtil.DiffResult productDiffResult;

    public DeleteCallsRecyclerViewAdapter(IFrameAction iFrameAction) {
        selectionMode = 0;
        // The handler uses the main looper, so the refresh callback runs on the UI thread.
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        this.iFrameAction = iFrameAction;
        // Stable ids let RecyclerView match rows across refreshes by getItemId.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // The id is the session's hashCode, so sessions with equal hashes share an id; when
        // getItem gives null (empty list) the current time in milliseconds is used instead.
        SessionInfo contact = getItem(position);
        if (contact == null) {
            return System.currentTimeMillis();
        }
        return contact.hashCode();
    }

    /**
     * Runs for every message sent to mServiceHandler. It reports emptiness and hides the progress
     * bar through IFrameAction, then redraws; exceptions from those IFrameAction calls are printed
     * and do not stop the redraw.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (iFrameAction != null) {
                    iFrameAction.setListViewVisibility(mValues.isEmpty());
                    iFrameAction.setProgressBarVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size());
            // While productDiffResult is null, as updateList() leaves it, the whole list is
            // rebound; otherwise the stored diff is dispatched.
            if (productDiffResult == null) {
                notifyDataSetChanged();
            } else {
                productDiffResult.dispatchUpdatesTo(DeleteCallsRecyclerViewAdapter.this);
            }
            return true;
        }
    }

    /**
     * Restores the rows from the search snapshot and clears the diff so the refresh rebinds
     * everything. The list change happens on the calling thread; only the redraw goes through the
     * main looper.
     */
    public void updateList() {
        productDiffResult = null;
        mValues.clear();
        mValues.addAll(mSearchValues);
        Message message = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(message);
    }

    /**
     * Runs on the UI thread through mServiceHandler. When a connector exists, rows are appended to mValues without
     * clearing it first. After the refresh is posted, the session whose id matches wasUpdated() is
     * pre-selected. A null or empty id leaves the selection unchanged.
     */
    public void updateList(List<SessionInfo> dataFromDB) {
        mServiceHandler.post(() -> {
            // With no connector the list is emptied and redrawn at once; the refresh message is
            // still sent so the empty state reaches IFrameAction.
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                mValues.clear();
                notifyDataSetChanged();
            } else {
                ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass updateList SessionInfos=" + dataFromDB.size());
                mValues.addAll(dataFromDB);
            }
            Message message = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(message);

            // The message was only queued, and this lambda already runs on the main looper, so the
            // selection below is set before RefreshHandlerCallback runs.
            String wasUpdatedId = iFrameAction.wasUpdated();
            if (wasUpdatedId != null && !wasUpdatedId.isEmpty()) {
                for (SessionInfo sessionInfo : mValues) {
                    if (sessionInfo.getSessionId().equals(wasUpdatedId)) {
                        if (!checkedInfo.contains(sessionInfo)) {
                            checkedInfo.add(sessionInfo);
                        }
                    }
                }
                // The count reported is the size of the whole selection, not just the matched
                // session.
                iFrameAction.setSelectedObjectsCount(checkedInfo.size());
            }
        });

    }

    public List<SessionInfo> getSelectedSessions() {
        return checkedInfo;
    }

    private final int selectionMode;

    /**
     * Selecting takes only the rows in mValues, so during a search just the filtered rows;
     * deselecting clears every selection, shown or not. One full redraw then updates every check
     * image.
     */
    public void selectAll(boolean select) {
        checkedInfo.clear();
        if (select) {
            checkedInfo.addAll(mValues);
        }
        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        notifyDataSetChanged();
    }

    /**
     * Adds or removes one session without creating duplicates, reports the new count and rebinds
     * only the row at position.
     */
    private void setChecked(SessionInfo contactInfo, int position, boolean checked) {
        if (checked) {
            if (!checkedInfo.contains(contactInfo)) {
                checkedInfo.add(contactInfo);
            }
        } else {
            checkedInfo.remove(contactInfo);
        }
        iFrameAction.setSelectedContactsCount(checkedInfo.size());

        notifyItemChanged(position);
    }

    public boolean isChecked(SessionInfo contactInfo) {
        return checkedInfo.contains(contactInfo);
    }

    private View mView;

    @Override
    public SessionInfoViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // mView keeps the most recently inflated row; every call overwrites it.
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        return new SessionInfoViewHolder(mView);
    }

    /**
     * Holds one row's views; onBindViewHolder sets mItem before calling bind.
     */
    public class SessionInfoViewHolder extends RecyclerView.ViewHolder {
        private final MyImageView ivCallResult;
        public final View mView;
        public SessionInfo mItem;
        public AvatarImageView ivAvatar;
        public TextView tvLastMessage;
        public TextView tvLastMessageTime;
        public TextView tvUserName;
        public TextView tvCallDuration;
        private final MyImageView cbSelectItem;
        /**
         * The layout's original name colors, reapplied by nameChanged so a reused holder drops the
         * previous contact's color.
         */
        private final ColorStateList defaultNameColors;

        public SessionInfoViewHolder(View view) {
            super(view);
            mView = view;
            tvLastMessageTime = view.findViewById(R.id.tvCallDate);
            tvCallDuration = view.findViewById(R.id.tvCallDuration);
            tvLastMessage = view.findViewById(R.id.tvCallType);
            tvUserName = view.findViewById(R.id.tvCallNumber);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivCallResult = view.findViewById(R.id.ivCallResult);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
            defaultNameColors = tvUserName.getTextColors();
            // The missed-call counter, end margin and type row of this shared layout are hidden
            // for every row in this list.
            view.findViewById(R.id.tvMissedCalls).setVisibility(View.GONE);
            view.findViewById(R.id.llEndMargin).setVisibility(View.GONE);
            view.findViewById(R.id.llType).setVisibility(View.GONE);
        }

        /**
         * The click listener captures position, so a tap toggles mItem and redraws the row index
         * seen at the last bind.
         */
        public void bind(int position) {
            setLastMessage();
            nameChanged();

            if (cbSelectItem.getVisibility() != View.VISIBLE) {
                cbSelectItem.setVisibility(View.VISIBLE);
            }
            boolean cbViewChecked = isChecked(mItem);
            // A selected row shows the check icon; a null bitmap clears it so a recycled row does
            // not keep an earlier check.
            cbSelectItem.setImageBitmap(cbViewChecked ? ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
            mView.setOnClickListener((view) -> {
                boolean checked = isChecked(mItem);
                setChecked(mItem, position, !checked);
            });
        }

        /**
         * Resets the name to the session text and default color first. It then recolors only when
         * the contact is found and getContactStatus returns 4, using getTextFill for users and
         * item_not_user for others.
         */
        public void nameChanged() {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                tvUserName.setText(mItem.toString());
                tvUserName.setTextColor(defaultNameColors);
                ContactInfo contact;
                String contactID = SessionInfoUtils.getContactId(mItem);
                // An empty contact id skips the contact lookup, and the name keeps the default
                // color.
                if (!contactID.isEmpty()) {
                    contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactID);
                    if (contact != null && MobileApplication.getContactStatus(contact) == 4) {
                        int color = contact.isUser() ? MobileApplication.getTextFill() : R.color.item_not_user;
                        tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), color));
                    }
                }
            });
        }

        /**
         * Called when a row attaches to the window; returns early if no session has been bound
         * yet.
         */
        public void updateAvatar() {
            if (ivAvatar == null || mItem == null) {
                return;
            }
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ivAvatar.setObjectInfo(mItem);
            });
        }

        /**
         * SpannableString and other Spanned texts are set unchanged so their styling stays. Any
         * other object becomes text with the call duration appended after a space, e.g. "Outgoing"
         * and "01:20" give "Outgoing 01:20"; a null duration leaves a trailing space.
         */
        private void setLastMessage() {
            Object lastMessage = SessionInfoUtils.getLastMessage(false, mItem);
            if (lastMessage instanceof SpannableString) {
                tvLastMessage.setText((SpannableString) lastMessage);
            } else if (lastMessage instanceof Spanned) {
                tvLastMessage.setText((Spanned) lastMessage);
            } else if (lastMessage != null) {
                String callDuration = SessionInfoUtils.getCallDuration(mItem);
                if (callDuration == null) {
                    callDuration = "";
                }
                lastMessage = lastMessage + " " + callDuration;
                tvLastMessage.setText((String) (lastMessage));
            } else {
                tvLastMessage.setText("");
            }
            int color = SessionInfoUtils.getLastMessageColor(mItem);
            tvLastMessage.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), color));

            tvLastMessageTime.setText(SessionInfoUtils.getLastMessageTime(false, mItem));
            // -1 means no result icon, and whatever image ivCallResult holds stays as it is.
            int source = SessionInfoUtils.getIvCallResult(mItem);
            if (source != -1) {
                MobileApplication.setSvgToView(ivCallResult, source);
            }
        }
    }

    @Override
    public void onBindViewHolder(final SessionInfoViewHolder holder, int position) {
        // Nothing is bound when the list is empty.
        SessionInfo contactInfo = getItem(position);
        if (contactInfo == null) {
            return;
        }
        holder.mItem = contactInfo;
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null only for an empty list; any other out-of-range position makes List.get throw.
     */
    public SessionInfo getItem(int position) {
        if (mValues.isEmpty()) {
            return null;
        }
        return mValues.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Reloads the avatar every time a row is attached, not only when it is bound.
     */
    @Override
    public void onViewAttachedToWindow(SessionInfoViewHolder holder) {
        holder.updateAvatar();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(SessionInfoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Every position returns an empty section name.
     */
    @Override
    public String getSectionName(int position) {
        return "";
    }


    /**
     * Synchronized so that concurrent calls do not interleave the snapshot fill and the list
     * rebuild.
     */
    public synchronized void searchInList(String matchText) {
        try {
            if (mSearchValues.isEmpty()) {
                mSearchValues.addAll(mValues);
            }
            List<SessionInfo> sessionInfos = new ArrayList<>();

            if (matchText != null && !matchText.isEmpty()) {
                // Whitespace and parentheses are stripped from the query, so "(555) 12 34" becomes
                // "5551234".
                matchText = matchText.replaceAll("\\s+|\\(|\\)", "");
            }

            // Matching is a case-insensitive substring test on each session's toString. A null or
            // empty query matches nothing and leaves the list empty, and sessions with empty text
            // never match.
            for (int i = 0; i < mSearchValues.size(); i++) {
                SessionInfo sessionInfo = mSearchValues.get(i);
                if (!sessionInfo.toString().isEmpty() && matchText != null && !matchText.isEmpty() && sessionInfo.toString()
                        .toLowerCase().contains(matchText.toLowerCase())) {
                    sessionInfos.add(sessionInfo);
                }
            }

            // The order comes from SessionInfo's natural ordering, which Collections.sort
            // requires.
            Collections.sort(sessionInfos);

            mValues.clear();
            mValues.addAll(sessionInfos);
            notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception is logged, and the list keeps whatever state it had reached.
            MobileApplication.errorToLog(e);
        }
    }
}
