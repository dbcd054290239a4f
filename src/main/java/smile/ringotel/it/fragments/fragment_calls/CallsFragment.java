/*
 * Shows the sessions that have calls in a RecyclerView whose adapter gets its rows from
 * collectCalls for a search text, sorted by SessionsComparator in calls mode. Outside events come
 * in three kinds. setCallsItems and updateFragment collect the whole list again through the
 * adapter. updateHolder and updateCallHandlers redraw only rows that are laid out now.
 * searchUpdateWithRequest also asks the client connector to search and shows a timed loading
 * indicator. Rows report taps through OnCallHistoryClick, which the fragment forwards to
 * MainActivity. The adapter is made in onViewCreated, so the update entry points check it for null
 * before the view exists.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.BaseRecyclerViewAdapter;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;

/**
 * Calls tab: the sessions with calls, newest call first, each with its last call and missed
 * count; the search text narrows them by name. A tap or the avatar opens the chat, a long press
 * opens DeleteCallsActivity, whose result MainActivity hands back through updateCallIsHistory.
 */
public class CallsFragment extends BaseFragment implements OnCallHistoryClick {

    /**
     * Null until onViewCreated runs; the methods that update the list do nothing while it is null.
     */
    private CallsRecyclerViewAdapter adapter;
    /**
     * Shown and hidden only by the two timers in searchUpdateWithRequest.
     */
    private RelativeLayout loadingLayout;

    public static CallsFragment newInstance() {
        return new CallsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tab_calls, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setView(view);
        setProgressBar(view.findViewById(R.id.progressBar));
        loadingLayout = view.findViewById(R.id.pbcontainer);
        RecyclerView recyclerView = view.findViewById(R.id.callsrecycler);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        // The adapter turns a search text into rows with collectCalls; this fragment is both the
        // row listener and the owning fragment, and true is passed to every ViewHolder as compact
        // mode.
        adapter = new CallsRecyclerViewAdapter(CallsFragment::collectCalls, this, this, true);
        recyclerView.setAdapter(adapter);
        // A failure here is only logged, so the list still shows even if BaseFragment could not
        // register it.
        try {
            setRecyclerView(recyclerView, getMainActivity());
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }

    static List<SessionInfo> collectCalls(String text) {
        // A null text becomes an empty one before getCalls sees it, and the result goes into a
        // fresh list so the sort below leaves the collection returned by getCalls untouched.
        List<SessionInfo> calls = new ArrayList<>(ClientSingleton.getClassSingleton().getCalls(text == null ? "" : text));
        Collections.sort(calls, new SessionsComparator(SessionsComparator.CALLS_MODE));
        return calls;
    }

    public void setCallsItems() {
        setCallsItems("");
    }

    /**
     * Before onViewCreated the adapter is null and the call is dropped; nothing is queued for
     * later.
     */
    public void setCallsItems(String searchValue) {
        if (adapter != null) {
            adapter.updateItemsList(searchValue);
        }
    }

    /** The history changed (calls deleted): the list is collected again. */
    public void updateCallIsHistory() {
        setCallsItems();
    }

    @Override
    public void firstUpdateOfFragment() {
        if (adapter != null) {
            adapter.firstUpdate();
        }
    }

    @Override
    public void updateFragment() {
        setCallsItems();
    }

    /** Only rows on screen are drawn again; the others when they are bound. */
    public void updateHolder(String sessionId) {
        // Each holder here has a non-null item; a null sessionId matches no row, so nothing is
        // redrawn.
        for (ViewHolder holder : visibleHolders()) {
            if (sessionId != null && sessionId.equals(holder.getItem().getSessionId())) {
                holder.updateAvatar();
                holder.updateLastMessage();
            }
        }
    }

    public void updateCallHandlers() {
        // Every laid-out row redraws its counter, not only the rows whose count changed.
        for (ViewHolder holder : visibleHolders()) {
            holder.setNewCallsCounter();
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so only
     * those rows are kept; rows with no item yet are skipped so callers can use getItem without a
     * check.
     */
    private List<ViewHolder> visibleHolders() {
        List<ViewHolder> holders = new ArrayList<>();
        if (adapter == null || getRecyclerView() == null) {
            return holders;
        }
        // Every adapter position is tried, so the cost grows with the whole list, not with the
        // rows on screen.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder instanceof ViewHolder && ((ViewHolder) holder).getItem() != null) {
                holders.add((ViewHolder) holder);
            }
        }
        return holders;
    }

    @Override
    public void searchUpdateWithRequest(String searchValue, boolean searchOnServer) {
        if (adapter == null) {
            return;
        }
        // The loading view is scheduled to appear after 200 ms and to hide after 4000 ms, whether
        // or not the server search has answered by then.
        TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(loadingLayout, true)).startWithDelayInGUIThread(200L);
        TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(loadingLayout, false)).startWithDelayInGUIThread(4000L);
        // The server search is started first, then the local list is narrowed at once with the
        // same text.
        ClientSingleton.getClassSingleton().getClientConnector().findInCalls(searchValue, searchOnServer);
        setCallsItems(searchValue);
    }

    @Override
    public void setUpdating(boolean updating) {
        if (adapter != null) {
            adapter.setUpdating(updating);
        }
    }

    @Override
    public void clearCachedValues() {
        if (adapter != null) {
            adapter.clearCachedValues();
        }
    }

    @Override
    public boolean isItemsListEmpty() {
        // Before the view exists this returns false, so a fragment with no adapter yet does not
        // count as empty.
        return adapter != null && adapter.getItems().isEmpty();
    }

    @Override
    public void onAvatarClick(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    /** The rows go to DeleteCallsActivity through the singleton, the pressed one by its id. */
    @Override
    public void onCallLongClick(SessionInfo sessionInfo) {
        // The whole current row list goes through the singleton, because DeleteCallsActivity reads
        // it back from getObjectParsel; only the pressed row's id travels in the intent.
        ClientSingleton.getClassSingleton().setObjectParsel(adapter.getItems());
        Intent intent = new Intent(getMainActivity(), DeleteCallsActivity.class);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        // Started from MainActivity with DELETE_CALL_ACTIVITY, so the result arrives there and not
        // in this fragment.
        getMainActivity().startActivityForResult(intent, MainActivity.DELETE_CALL_ACTIVITY);
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public boolean isCompactSearchViewMode() {
        return getMainActivity().isCompactSearchViewMode();
    }

    @Override
    public String getInputTextFromSearchEditText() {
        return getMainActivity().getInputTextFromSearchEditText();
    }

    /**
     * Call history rows: a changed last call (2), state (3) or search text (11) redraws the row's
     * call line, a changed missed count (5) its counter.
     */
    public static class CallsRecyclerViewAdapter extends BaseRecyclerViewAdapter {

        private final OnCallHistoryClick listener;
        private final boolean compactMode;

        public CallsRecyclerViewAdapter(Function<String, List<SessionInfo>> itemsProvider, OnCallHistoryClick listener,
                                        BaseFragment fragment, boolean compactMode) {
            // The base adapter keeps the provider and the fragment; only the listener and compact
            // flag are kept here.
            super(itemsProvider, fragment);
            this.listener = listener;
            this.compactMode = compactMode;
        }

        protected View inflate(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflate(parent), listener, compactMode);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder baseHolder, int position, List<Object> payloads) {
            // A full bind is needed when there are no payloads or when the holder was never bound,
            // because a partial redraw only touches parts of a row that is already filled.
            if (payloads.isEmpty() || baseHolder.getItem() == null) {
                onBindViewHolder(baseHolder, position);
                return;
            }
            ViewHolder holder = (ViewHolder) baseHolder;
            // The row's session is replaced before the partial redraw, so the counter and call
            // line read the new data.
            holder.setItem(getItem(position));
            for (Object payload : payloads) {
                // Each payload is an Integer flag, and several can arrive together: for payloads 5
                // and 2, both the counter and the call line are redrawn. Flags other than 2, 3, 5
                // and 11 are ignored.
                int flag = (int) payload;
                if (flag == 5) {
                    holder.setNewCallsCounter();
                } else if (flag == 2 || flag == 3 || flag == 11) {
                    holder.updateLastMessage();
                }
            }
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // After the base bind, the missed-call counter is drawn too, so a fully bound row
            // always shows its current count.
            super.onBindViewHolder(holder, position);
            ((ViewHolder) holder).setNewCallsCounter();
        }
    }
}
