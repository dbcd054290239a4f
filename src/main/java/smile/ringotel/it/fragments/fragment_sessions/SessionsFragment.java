/*
 * Shows the list of chat sessions in a RecyclerView and forwards change notifications from
 * elsewhere in the app to the matching row holders. On view creation, create builds a
 * SessionsRecyclerViewAdapter around a lambda that supplies the items for a search string. The
 * refresh and search methods then route through that adapter. The update methods look up a
 * position, then call the matching update method on the holder only when that row currently has a
 * bound holder. Nearly every public method returns quietly while the adapter is still null, so
 * calls that arrive before onViewCreated are ignored.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;

public class SessionsFragment
        extends BaseFragment {

    private final boolean isAttach = false;
    private int currentTab;
    private SessionsRecyclerViewAdapter sessionsRecyclerViewAdapter;
    private View mView;

    public SessionsFragment() {
    }

    public static SessionsFragment newInstance() {
        return new SessionsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_tab_sessions, container, false);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstance) {
        getArguments();
        mView = view;
        create(view);
    }

    @Override
    public void firstUpdateOfFragment() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.firstUpdate();
        }
    }

    @Override
    public void updateFragment() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.updateSessionInfoList("");
        }
    }

//==============================================Работа с сессиями==========================================================

    /**
     * Метод заполнения списка сессий
     */
    public void create(View view)  {

        Log.e(getClass().getSimpleName(), "mView.findViewById(R.id.ivBottomLogo)=" + mView.findViewById(R.id.ivBottomLogo));
        if(MobileApplication.isHidePane()) {
            if (view.findViewById(R.id.ivBottomLogo) != null) {
                view.findViewById(R.id.ivBottomLogo).setVisibility(View.INVISIBLE);
            }
        }

        MainActivity ma = getMainActivity();

        ProgressBar pb = view.findViewById(R.id.progressBar);
        super.setProgressBar(pb);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.sessionsrecycler0);
        // Keeps up to 50 off-screen item views cached instead of the default, so scrolling back
        // over recent rows can skip rebinding.
        mRecyclerView.setItemViewCacheSize(50);

        // The item provider the adapter calls with a search string. In compact search mode, only
        // SessionsCollector results are used, and a failure there yields an empty list.
        sessionsRecyclerViewAdapter = new SessionsRecyclerViewAdapter((searchStr)->{
            List<SessionInfo> res = new ArrayList<>();
            Log.e(getClass().getSimpleName(), "SessionsRecyclerViewAdapter getMainActivity().isCompactSearchViewMode() = " + getMainActivity().isCompactSearchViewMode());
            if (getMainActivity().isCompactSearchViewMode()) {
                try {
                    res = SessionsCollector.collect(searchStr);
                } catch (Exception e) {
                    res = new ArrayList<>();
                }
            } else {
                // Outside compact mode, the argument is replaced by the current text of the search
                // field. Chat matches from findInChats(text, false) are merged with collector
                // matches and sorted with SessionsComparator(1). A collector failure only drops
                // the collector part.
                searchStr =  getMainActivity().getInputTextFromSearchEditText();
                res = ClientSingleton.getClassSingleton().getClientConnector().findInChats(searchStr, false);
                try {
                    List<SessionInfo> allByMessText = SessionsCollector.collect(searchStr);
                    res.addAll(allByMessText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Collections.sort(res, new SessionsComparator(1));
            }
            return res;
        }, getMainActivity(), this
                );
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(mRecyclerView));
        mRecyclerView.setAdapter(sessionsRecyclerViewAdapter);

        try {
            setRecyclerView(mRecyclerView, ma);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initImages(view);
    }

    public void hideLogo(){
        if (mView != null) {
            View iv = mView.findViewById(R.id.ivBottomLogo);
            if (iv != null && iv.getVisibility() != View.GONE) {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite the parameter name, the row is found by contact id through getContactPosition. Rows
     * that are off screen have no holder and are skipped; they pick up the new state when bound
     * again.
     */
    public void updateHolderState(String sessionId) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        int position = sessionsRecyclerViewAdapter.getContactPosition(sessionId);

        if (position != -1) {
            ViewHolder h = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position);
            if (h == null) {
                return;
            }

            h.updateSessionState();
        }
    }

    public void updateHolderStatus(String sessionId) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        int position = sessionsRecyclerViewAdapter.getContactPosition(sessionId);

        if (position != -1) {
            ViewHolder h = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position);
            if (h == null) {
                return;
            }

            h.updateLastMessage();
        }
    }

    public void updateHolder(String sessionId, int flag) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        // Here the lookup is by session id, unlike updateHolderState and updateHolderStatus.
        int position = sessionsRecyclerViewAdapter.getPosition(sessionId);

        if (position != -1) {
            ViewHolder h = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position);
            if (h == null) {
                return;
            }
            // Maps change flags to holder refreshes. 5 updates the unread count, 3 the session
            // state, 16 the do-not-disturb mark, 2 rebinds the whole row, 0 and 4 the avatar, and
            // 7 the name. Any other flag does nothing.
            switch (flag) {
                case 5:
                    h.setNewCount();
                    break;
                case 3:
                    h.updateSessionState();
                    break;
                case 16:
                    h.noDisturb();
                    break;
                case 2:
                    h.bind();
                    break;
                case 0:
                case 4:
                    h.updateAvatar();
                    break;
                case 7:
                    h.nameChanged();
                    break;
                default:
                    break;
            }
        }
    }

    public void updateCountHolder() {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        // Walks every adapter position, but only rows with a live holder are refreshed. For
        // example, with 40 items and 8 on screen, about 8 holders get setNewCount.
        for(int position = 0; position < sessionsRecyclerViewAdapter.getItemCount(); position++) {
            ViewHolder h = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position );
            if (h == null) {
                continue;
            }
            h.setNewCount();
        }
    }

    public void updateStates() throws Exception {
        if (recyclerView == null) {
            return;
        }
        LinearLayoutManager layoutManager =(LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        // Limits the refresh to the visible range reported by the layout manager, which is
        // therefore assumed to be a LinearLayoutManager.
        for (int k=layoutManager.findFirstVisibleItemPosition(); k <= layoutManager.findLastVisibleItemPosition(); k++) {
            ViewHolder h = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(k);
            if (h == null) {
                continue;
            }
            h.updateSessionState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isItemsListEmpty() {
        // Returns false before the adapter exists, so a fragment whose view was never created is
        // not reported as empty.
        if (sessionsRecyclerViewAdapter == null) {
            return false;
        }

        return sessionsRecyclerViewAdapter.getItems().isEmpty();
    }

    public void updateSessionInfoList(String searchStr) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        sessionsRecyclerViewAdapter.updateSessionInfoList(searchStr);

        // After asking the adapter to reload, hides the loading container one second later on the
        // GUI thread.
        TimerExecutor
                .getInstance()
                .setMyAction(
                        ()->setLoadingVisibility(
                                (RelativeLayout)mView.findViewById(R.id.pbcontainer), false
                        )
                )
                .startWithDelayInGUIThread(1000L);
    }

    public int getPosition(String sessionId) {
        if (sessionsRecyclerViewAdapter == null) {
            return -1;
        }
        return sessionsRecyclerViewAdapter.getPosition(sessionId);
    }

    @Override
    public void searchUpdateWithRequest(String searchString, boolean searchOnServer) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }

        // Shows the loading container after 200 ms and hides it again after 4 s on the GUI thread,
        // whether or not results have arrived. The list returned by findInChats is not used here.
        TimerExecutor
                .getInstance()
                .setMyAction(
                        ()->setLoadingVisibility((RelativeLayout)mView.findViewById(R.id.pbcontainer), true)
                )
                .startWithDelayInGUIThread(200L);

        TimerExecutor
                .getInstance()
                .setMyAction(
                        ()->setLoadingVisibility((RelativeLayout)mView.findViewById(R.id.pbcontainer), false)
                )
                .startWithDelayInGUIThread(
                        4000L
                );

        ClientSingleton.getClassSingleton().getClientConnector().findInChats(searchString, searchOnServer);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setRefreshing() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.setIsUpdating(false);
        }
    }

    public void setRefreshListView() {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        // Hiding the list and showing it again 20 ms later forces the RecyclerView to redraw and
        // lay out its rows again.
        super.recyclerView.invalidate();
        super.recyclerView.requestLayout();
        super.recyclerView.setVisibility(View.GONE);

        TimerExecutor
                .getInstance()
                .setMyAction(
                        ()->{
                            super.recyclerView.setVisibility(View.VISIBLE);
                        }
                ).startWithDelayInGUIThread(20L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUpdating(boolean flag) {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.setUpdating(flag);
        }
    }

    @Override
    public void clearCachedValues() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.clearCachedValues();
        }
    }

    /**
     * Callbacks the row holders and the adapter use to reach the hosting activity. The last two
     * methods report the search mode and search text that the item provider in create reads.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SessionInfo item, MessageInfo messageInfo);
        void onListFragmentInteraction(SessionInfo item);
        void onAvatarPressed(SessionInfo item);
        void onListLongPressed(final SessionInfo item);
        boolean isCompactSearchViewMode();
        String getInputTextFromSearchEditText();
    }
}
