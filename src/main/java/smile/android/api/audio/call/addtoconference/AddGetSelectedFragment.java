/*
 * Builds a contact picker for a call line. newInstance packs the line hash and four mode flags
 * into the arguments, and onCreateView reads them back. It collects the user IDs of the line's
 * current parties and hands them, with the flags, to the contacts adapter, then hooks the host
 * activity's search field so that each edit re-filters the adapter. The watcher is kept in fields
 * so that onDestroyView can detach it. In conference mode an options menu is enabled, and its OK
 * item sends the adapter's selection to the host.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.contactlist.ContactsRecyclerViewAdapter;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * The contact list of the conference and transfer picker. The line's own parties are left out;
 * the host's search field filters the list. In conference mode taps select contacts and the OK
 * action joins the selected ones.
 */
public class AddGetSelectedFragment extends Fragment {

    /**
     * Argument keys; they only have to match between newInstance and onCreateView.
     */
    private static final String TRANSFER = "transfer", CONFERENCE = "conference", VIDEO = "video", PARK_SLOTS = "parkSlots";
    private OnListFragmentInteractionListener mListener;
    private ContactsRecyclerViewAdapter adapter;
    private EditText searchField;
    private TextWatcher searchWatcher;

    /**
     * The values go into the fragment arguments rather than fields, so they are still there when
     * the framework re-creates the fragment; lineHash is the key that ClientSingleton.getLineInfo
     * looks the line up by.
     */
    public static AddGetSelectedFragment newInstance(int lineHash, boolean isTransferMode, boolean isConferenceMode,
                                                     boolean isVideoMode, boolean isWithParkSlotsMode) {
        AddGetSelectedFragment fragment = new AddGetSelectedFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.LINE_INFO_HASH, lineHash);
        args.putBoolean(TRANSFER, isTransferMode);
        args.putBoolean(CONFERENCE, isConferenceMode);
        args.putBoolean(VIDEO, isVideoMode);
        args.putBoolean(PARK_SLOTS, isWithParkSlotsMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach if the host does not implement the
        // listener; both the adapter and the OK action rely on mListener.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        boolean isConferenceMode = args.getBoolean(CONFERENCE);
        // The options menu, and with it the OK action, exists only in conference mode.
        setHasOptionsMenu(isConferenceMode);
        List<String> members = new ArrayList<>();
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(args.getInt(Constants.LINE_INFO_HASH));
        // An unknown line, or one without contacts, leaves members empty.
        if (lineInfo != null && lineInfo.getContacts() != null) {
            for (ContactInfo party : lineInfo.getContacts()) {
                members.add(ClientSingleton.getClassSingleton().getUserID(party));
            }
        }
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        adapter = new ContactsRecyclerViewAdapter(members, mListener, isConferenceMode, args.getBoolean(VIDEO), args.getBoolean(PARK_SLOTS));
        recyclerView.setAdapter(adapter);
        adapter.updateContactList();
        // The search field belongs to the activity's layout, not this view; a host without
        // etSearch gets a list with no filtering.
        EditText search = requireActivity().findViewById(R.id.etSearch);
        if (search != null) {
            searchField = search;
            // The watcher reference is kept because the activity's field outlives this view:
            // without removal in onDestroyView, each re-created view would add another watcher,
            // and old ones would keep filtering a discarded adapter.
            search.addTextChangedListener(searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The whole current text is passed on every edit, not just the changed part.
                    adapter.searchInList(s.toString());
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (searchField != null && searchWatcher != null) {
            searchField.removeTextChangedListener(searchWatcher);
        }
        searchField = null;
        searchWatcher = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.ok_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // An empty selection falls through to the default handling, so OK does nothing until a
        // contact is picked.
        if (item.getItemId() == R.id.action_ok && !adapter.getSelectedContacts().isEmpty()) {
            // A new list is handed over, so the listener's copy does not change with later taps in
            // the adapter.
            mListener.onJoinToConference(new ArrayList<>(adapter.getSelectedContacts()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
