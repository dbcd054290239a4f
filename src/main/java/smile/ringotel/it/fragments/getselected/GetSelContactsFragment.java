package smile.ringotel.it.fragments.getselected;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;

/**
 * A list to pick contacts (and chats) from, for sharing into chats or for merging a contact. What
 * the user checked stays in checkedItems until the host reads and clears it.
 */
public class GetSelContactsFragment extends Fragment {

    /** The checked contacts and chats, in the order they were checked. */
    public static final List<Object> checkedItems = new ArrayList<>();

    private GetSelContactsAdapter addToChatAdapter;

    /** For sharing: team members, and the chats too when withSessions; the chat sessionId is left out. */
    public static GetSelContactsFragment newInstance(boolean withSessions, String sessionId, boolean withPhoneContacts) {
        return newInstance(withSessions, sessionId, withPhoneContacts, true, false);
    }

    /**
     * @param withPhoneContacts contacts that are no users of the server are listed
     * @param withUsers the users of the server are listed
     * @param singleChoice checking one unchecks the others
     */
    public static GetSelContactsFragment newInstance(boolean withSessions, String sessionId, boolean withPhoneContacts,
                                                     boolean withUsers, boolean singleChoice) {
        GetSelContactsFragment fragment = new GetSelContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("withSessions", withSessions);
        args.putString("sessionId", sessionId);
        args.putBoolean("withPhoneContacts", withPhoneContacts);
        args.putBoolean("withUsers", withUsers);
        args.putBoolean("singleChoice", singleChoice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        Bundle args = requireArguments();
        checkedItems.clear();
        addToChatAdapter = new GetSelContactsAdapter(args.getBoolean("withSessions"), args.getString("sessionId"),
                args.getBoolean("withPhoneContacts"), args.getBoolean("withUsers"), args.getBoolean("singleChoice"));
        recyclerView.setAdapter(addToChatAdapter);
        return view;
    }

    /** Null until the view is made. */
    public GetSelContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }
}
