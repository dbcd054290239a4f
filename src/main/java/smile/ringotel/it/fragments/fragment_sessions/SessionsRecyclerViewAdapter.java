/*
 * Adapter for the session rows. Its items come from the provider function the fragment passes in,
 * and updateSessionInfoList reloads them through the base class with a search string. Partial
 * rebinds arrive as integer payload flags and refresh only the affected part of a row. The two
 * lookup methods turn a session or contact id into an adapter position for the fragment. Every
 * view that is attached to the window is fully rebound.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;

import smile.R;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.BaseRecyclerViewAdapter;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;

public class SessionsRecyclerViewAdapter extends BaseRecyclerViewAdapter {

    private final Handler mHandler = new Handler();
    private final String TAG = getClass().getSimpleName();

    private final SessionsFragment.OnListFragmentInteractionListener mListener;

    public SessionsRecyclerViewAdapter(Function<String, List<SessionInfo>> itemsProvider, SessionsFragment.OnListFragmentInteractionListener listener, SessionsFragment fragment) {
        super(itemsProvider, fragment);
        mListener = listener;
    }

    public void searchChatsAndMessages(String searchStr, boolean doLocalSearch){
    }

    public void updateSessionInfoList(String searchStr) {
        updateItemsList(searchStr);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sessions_item, parent, false);

        return new ViewHolder(view, mListener);
    }
    @Override
    public void onBindViewHolder(BaseViewHolder baseHolder, int position, List<Object> payloads) {
        ViewHolder holder = (ViewHolder) baseHolder;
        if (baseHolder.getItem() == null) {
            onBindViewHolder(holder, position);
        }
        else {
            holder.setItem(getItem(position));
            for (Object payload : payloads) {

                int flag = (int) payload;
                switch (flag) {
                    case 7:
                        holder.nameChanged();
                        break;
                    case 5:
                        holder.setNewCount();
                        break;
                    case 16:
                        holder.noDisturb();
                        break;
                    // Unlike SessionsFragment.updateHolder, flag 2 here refreshes only the last
                    // message rather than rebinding the row.
                    case 2:
                        holder.updateLastMessage();
                        break;
                    case 0:
                    case 4:
                        holder.updateAvatar();
                        break;
                    case 3:
                        holder.updateSessionState();
                        break;
                    case 11:
                        Log.e(getClass().getSimpleName(), "Constants.UPDATE_SEARCH_RESULT");
                        // Flag 11 marks a search result. Outside compact search mode, the last
                        // message line is also redrawn.
                        if (!mListener.isCompactSearchViewMode()) {
                            holder.nameChanged();
                            holder.setLastMessage();
                        }
                        holder.nameChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scans the whole list and keeps the last index whose session id matches, or -1 for a null id,
     * null list or no match. Errors while reading an element are swallowed so one bad item does
     * not stop the scan.
     */
    public synchronized int getPosition(String sessionId) {
        int k = -1;
        List<SessionInfo> tempList = getItems();
        if (sessionId != null && tempList != null) {
            AtomicInteger res = new AtomicInteger(k);

            IntStream
                    .range(0, tempList.size())
                    .forEach(k1 -> {
                        try {
                            if (sessionId.equals(tempList.get(k1).getSessionId())) {
                                res.set(k1);
                            }
                        } catch (Exception e2) { }
                    });

            k = res.get();
        }

        return k;
    }

    /**
     * Same scan as getPosition, but it compares the contact id from SessionInfoUtils, and an
     * exception from an element is not caught.
     */
    public synchronized int getContactPosition(String contactId) {
        int k = -1;
        List<SessionInfo> tempList = getItems();
        if (contactId != null && tempList != null) {
            AtomicInteger res = new AtomicInteger(k);

            IntStream
                    .range(0, tempList.size())
                    .forEach(k1 -> {
                                if (contactId.equals(SessionInfoUtils.getContactId(tempList.get(k1)))) {
                                    res.set(k1);
                                }
                            }
                    );

            k = res.get();
        }

        return k;
    }

    @Override
    public long getItemId(int position) {
        // Uses the session's hashCode as the stable id. With no item at that position, the current
        // time is returned, so that id differs on each call.
        SessionInfo mListItem = getItem(position);

        if (mListItem == null) {
            return System.currentTimeMillis();
        }

        return mListItem.hashCode();
    }
    @Override
    public void onViewAttachedToWindow(BaseViewHolder vh) {
        ((ViewHolder)vh).bind();
        super.onViewAttachedToWindow(vh);
    }
}
