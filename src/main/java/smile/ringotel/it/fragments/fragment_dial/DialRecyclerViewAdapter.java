package smile.ringotel.it.fragments.fragment_dial;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_dial.holder.ViewHolder;

/**
 * The Dial tab's call history: the calls tab's rows, collected by the dial pad's provider (called
 * with no session: it reads the typed number itself).
 */
public class DialRecyclerViewAdapter extends CallsFragment.CallsRecyclerViewAdapter {

    private final OnCallHistoryClick listener;
    private final boolean compactMode;

    public DialRecyclerViewAdapter(Function<SessionInfo, List<SessionInfo>> itemsProvider, OnCallHistoryClick listener, boolean compactMode) {
        super(search -> itemsProvider.apply(null), listener, listener instanceof BaseFragment ? (BaseFragment) listener : null, compactMode);
        this.listener = listener;
        this.compactMode = compactMode;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(parent);
        return new ViewHolder(view, listener, compactMode);
    }

    public void updateItemsList() {
        updateItemsList("");
    }

    /** A call of that session came or went: the list is collected again. */
    public void updateCallIsHistory(SessionInfo callInfo) {
        updateItemsList();
    }

    public List<SessionInfo> getValues() {
        return getItems();
    }

    public void clearItems() {
        clearCachedValues();
        setItems(new ArrayList<>(), "");
    }
}
