package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;

/**
 * The list of the create-chat screen: the contacts in their parts, narrowed by the typed text.
 * The host activity must implement OnSessionsListener.
 */
public class CreateSessionFragment extends Fragment {

    private OnSessionsListener mListener;
    private CSRecyclerViewAdapter adapter;

    public static CreateSessionFragment newInstance() {
        return new CreateSessionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnSessionsListener)) {
            throw new RuntimeException(context + " must implement OnSessionsListener");
        }
        mListener = (OnSessionsListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new CSRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /** Lists the contacts whose name starts with the pattern; nothing before the view is made. */
    public void setContacts(String pattern) {
        if (adapter != null) {
            adapter.setContacts(pattern);
        }
    }

    /** Redraws the row of the contact or chat with that id (its avatar came in). */
    public void updateHolder(String id) {
        if (adapter == null || id == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i).getItem();
            if (item instanceof ContactInfo && id.equals(((ContactInfo) item).getUserID())
                    || item instanceof SessionInfo && id.equals(((SessionInfo) item).getSessionId())) {
                adapter.notifyItemChanged(i);
            }
        }
    }
}
