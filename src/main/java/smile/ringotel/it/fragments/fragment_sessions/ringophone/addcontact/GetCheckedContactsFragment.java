/*
 * Hosts the pick-contacts list. newInstance packs members, parties and a public-only flag into
 * arguments, and onCreate unpacks them. onCreateView builds a GetCheckedContactsAdapter over the
 * parties, with the members as candidates to pre-tick. The host must implement
 * OnAddContactListener, and onAttach, which runs before onCreate, stores it so the adapter
 * receives it. An IndexLayoutManager from the layout is attached to the list, and inside
 * PRCreateSessionActivity a scroll listener toggles the create-session control.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.util.MyParsel;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;

public class GetCheckedContactsFragment extends Fragment {
    private static final String ARG_PARTIES = "arg_parties";
    private static final String ARG_MEMBERS = "arg_members";
    private static final String ARG_PUBLIC = "arg_public";
    private final int mColumnCount = 1;

    private final List<ContactInfo> mValues = new ArrayList<>();
    private final List<ContactInfo> members = new ArrayList<>();
    private final List<ContactInfo> parties = new ArrayList<>();

    private OnAddContactListener mListener;
    private RecyclerView recyclerView;
    private GetCheckedContactsAdapter addToChatAdapter;
    private IndexLayoutManager mIndexLayoutManager;
    private Activity activity;
    private boolean onlyPublic;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static GetCheckedContactsFragment newInstance(List<ContactInfo> members, List<ContactInfo> parties, boolean onlyPublic) {
        GetCheckedContactsFragment fragment = new GetCheckedContactsFragment();
        Bundle args = new Bundle();
        // Each list is wrapped in a MyParsel so it can go into the Bundle as one Serializable;
        // onCreate reads them back under the same keys.
        MyParsel<ContactInfo> pars = new MyParsel<>();
        pars.setList(members);
        MyParsel<ContactInfo> parts = new MyParsel<>();
        parts.setList(parties);
        args.putSerializable(ARG_MEMBERS, pars);
        args.putSerializable(ARG_PARTIES, parts);
        args.putBoolean(ARG_PUBLIC, onlyPublic);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetCheckedContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every list stays empty and onlyPublic stays false.
        if (getArguments() != null) {
            MyParsel<ContactInfo> memberparsel = (MyParsel<ContactInfo>)getArguments().getSerializable(ARG_MEMBERS);
            if (memberparsel != null) members.addAll(memberparsel.getList());
            MyParsel<ContactInfo> parties = (MyParsel<ContactInfo>)getArguments().getSerializable(ARG_PARTIES);
            if (parties != null) this.parties.addAll(parties.getList());
            onlyPublic = getArguments().getBoolean(ARG_PUBLIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Clearing first stops the rows from doubling when the view is recreated for the same
        // fragment instance.
        mValues.clear();
        mValues.addAll(parties);
        Log.d(getClass().getSimpleName(), "collect mValues = " + mValues);
        // activity was set in onAttach, which runs before this method.
        if (activity instanceof PRCreateSessionActivity) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // The scroll listener is added only when there were parties when the view was
                // created.
                if (!mValues.isEmpty()) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            int pos = llm.findFirstCompletelyVisibleItemPosition();
                            // While a search string is present the control is left as it is;
                            // otherwise it shows only when the first row is fully visible, and any
                            // other position hides it.
                            if (!((PRCreateSessionActivity) activity).isHasSearchString()) {
                                if (pos == 0) {
                                    ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.VISIBLE);
                                } else {
                                    ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
        // The adapter copies mValues and members into its own lists and keeps the listener given
        // here; onDetach clears only the fragment's own field.
        addToChatAdapter = new GetCheckedContactsAdapter(mValues, members, mListener, onlyPublic);
        recyclerView.setAdapter(addToChatAdapter);
        // The layout must hold an IndexLayoutManager under this id for the cast and attach to
        // succeed.
        mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        return view;
    }

    /**
     * Valid only after onCreateView has created the adapter.
     */
    public void setContacts(String s) {
        addToChatAdapter.setContacts(s);
    }

    public GetCheckedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnAddContactListener fails at once.
        if (context instanceof OnAddContactListener) {
            mListener = (OnAddContactListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
