package smile.ringotel.it.fragments;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.sessionutils.CachedSessionInfo;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;

/**
 * The rows of the sessions and calls lists. updateItemsList runs the provider with the search
 * text on a pool thread and puts its sessions on the list on the UI thread: rows that come or go
 * are inserted or removed, and a kept row is told what changed since it was last drawn, as the
 * payload codes of the holders: 2 last message, 5 new messages or missed calls, 16 do not disturb,
 * 3 state, 11 search text. A kept row with no snapshot (after clearCachedValues) is drawn again
 * whole. The sessions list reads chat messages, the others call records.
 */
public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private final Function<String, List<SessionInfo>> itemsProvider;
    private final BaseFragment fragment;
    private final int mode;
    private final List<SessionInfo> items = new ArrayList<>();
    private final Map<String, CachedSessionInfo> cachedValues = new HashMap<>();
    private boolean isUpdating;
    private String pendingSearch;
    private String searchStr = "";

    public BaseRecyclerViewAdapter(Function<String, List<SessionInfo>> itemsProvider, BaseFragment fragment) {
        this.itemsProvider = itemsProvider;
        this.fragment = fragment;
        // CachedSessionInfo's mode: 1 compares the last call, any other the last chat message
        mode = fragment instanceof SessionsFragment ? 0 : 1;
        setHasStableIds(true);
    }

    /** An update asked for while one runs is run after it, with the latest text. */
    public void updateItemsList(final String searchStr) {
        synchronized (this) {
            if (isUpdating) {
                pendingSearch = searchStr == null ? "" : searchStr;
                return;
            }
            isUpdating = true;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            List<SessionInfo> list;
            try {
                list = new ArrayList<>(itemsProvider.apply(searchStr));
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
                list = new ArrayList<>();
            }
            final List<SessionInfo> newItems = list;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                String next;
                try {
                    setItems(newItems, searchStr == null ? "" : searchStr);
                } finally {
                    synchronized (BaseRecyclerViewAdapter.this) {
                        isUpdating = false;
                        next = pendingSearch;
                        pendingSearch = null;
                    }
                }
                if (next != null) {
                    updateItemsList(next);
                }
            });
        });
    }

    /** The list again, with the last search text. */
    public void firstUpdate() {
        updateItemsList(searchStr);
    }

    /** Runs on the UI thread. */
    protected void setItems(List<SessionInfo> newItems, String search) {
        final List<SessionInfo> oldItems;
        synchronized (this) {
            oldItems = new ArrayList<>(items);
        }
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return oldItems.get(oldPosition).equals(newItems.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return true;
            }
        });
        synchronized (this) {
            items.clear();
            items.addAll(newItems);
        }
        diff.dispatchUpdatesTo(this);
        searchStr = search;
        for (int i = 0; i < newItems.size(); i++) {
            SessionInfo item = newItems.get(i);
            CachedSessionInfo now = new CachedSessionInfo(item);
            now.setInputText(search);
            CachedSessionInfo was = cachedValues.put(item.getSessionId(), now);
            if (!oldItems.contains(item)) {
                continue;
            }
            if (was == null) {
                notifyItemChanged(i);
                continue;
            }
            for (int flag : changes(was, now)) {
                notifyItemChanged(i, flag);
            }
        }
        if (fragment != null) {
            fragment.hideMainProgressBar();
        }
    }

    private List<Integer> changes(CachedSessionInfo was, CachedSessionInfo now) {
        List<Integer> flags = new ArrayList<>();
        if (!Objects.equals(was.getLastMessageId(mode), now.getLastMessageId(mode))
                || was.getLastMessageStatus(mode) != now.getLastMessageStatus(mode)) {
            flags.add(2);
        }
        if (was.getMissedMessagesCount() != now.getMissedMessagesCount()
                || was.getMissedCallsCount() != now.getMissedCallsCount()) {
            flags.add(5);
        }
        if (was.isNoDisturb() != now.isNoDisturb()) {
            flags.add(16);
        }
        if (was.getPartyState() != now.getPartyState() || was.getSessionStatus() != now.getSessionStatus()) {
            flags.add(3);
        }
        if (!Objects.equals(was.getInputText(), now.getInputText())) {
            flags.add(11);
        }
        return flags;
    }

    /** A copy of the rows. */
    public synchronized List<SessionInfo> getItems() {
        return new ArrayList<>(items);
    }

    public synchronized SessionInfo getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        SessionInfo item = getItem(position);
        return item == null ? RecyclerView.NO_ID : item.hashCode();
    }

    @Override
    public synchronized int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        SessionInfo item = getItem(position);
        if (item == null) {
            return;
        }
        holder.setItem(item);
        holder.bind();
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        holder.onRecycled();
        super.onViewRecycled(holder);
    }

    public synchronized void setIsUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    public void setUpdating(boolean updating) {
        setIsUpdating(updating);
    }

    /** The next update draws every kept row again whole. */
    public void clearCachedValues() {
        TimerExecutor.getInstance().runOnUiThread(cachedValues::clear);
    }
}
