/*
 * Loads the user's SIP accounts from the server on a background thread and groups them by domain.
 * It shows each group, expanded, through a new CustomExpandableListAdapter. The host activity must
 * implement the listener. It receives switch flips through the adapter and taps on an account from
 * this fragment, and it can call updateTrunks to reload.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;

/**
 * The user's SIP accounts from the server, grouped by domain; a switch turns an account on or
 * off, a tap opens it for editing (both handed to the host).
 */
public class GroupTrunkFragment extends Fragment {

    private OnAccountEnabledFragmentInteractionListener mListener;
    private ExpandableListView listView;

    public static GroupTrunkFragment newInstance() {
        return new GroupTrunkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getContext());
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Map trunk = ((CustomExpandableListAdapter) parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
            if (mListener != null)
                mListener.onAccountEditFragmentInteractionListener(trunk);
            // Returning true marks the tap as handled by the list.
            return true;
        });
        // The first load starts as soon as the view exists; later loads come from the host calling
        // updateTrunks.
        updateTrunks();
        return listView;
    }

    /** Reads the accounts from the server again and shows them. */
    public void updateTrunks() {
        // The server is read off the main thread, and only the display step is posted to the UI
        // thread.
        new Thread(() -> {
            try {
                List<Map> list = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
                // LinkedHashMap keeps domains in the order they first appear. Domains a, b, a give
                // groups [a: first and third account, b: second].
                Map<String, List<Map>> groups = new LinkedHashMap<>();
                for (Map trunk : list)
                    groups.computeIfAbsent(String.valueOf(trunk.get("domain")), k -> new ArrayList<>()).add(trunk);
                TimerExecutor.getInstance().runOnUiThread(() -> show(groups));
            } catch (Exception e) {
                // On failure the list keeps whatever it showed before.
                ClientSingleton.errorToLog(e);
            }
        }).start();
    }

    private void show(Map<String, List<Map>> groups) {
        // The result may arrive after the view is gone or the fragment is detached; it is then
        // dropped.
        if (listView == null || getContext() == null)
            return;
        // A fresh adapter per load. It gets the listener held at that moment, which is null if
        // called between detach and a new attach.
        listView.setAdapter(new CustomExpandableListAdapter(getContext(), new ArrayList<>(groups.keySet()), groups, mListener));
        for (int i = 0; i < groups.size(); i++)
            listView.expandGroup(i);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAccountEnabledFragmentInteractionListener)
            mListener = (OnAccountEnabledFragmentInteractionListener) context;
        else
            throw new RuntimeException(context + " must implement OnAccountEnabledFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so taps after detaching reach no activity.
        mListener = null;
    }

    public interface OnAccountEnabledFragmentInteractionListener {
        /**
         * Also gets the row's holder, so the host can call setState with the state the server
         * accepted.
         */
        void onAccountEnabledFragmentInteractionListener(Map trunk, CustomExpandableListAdapter.ViewHolder holder);

        void onAccountEditFragmentInteractionListener(Map trunk);
    }
}
