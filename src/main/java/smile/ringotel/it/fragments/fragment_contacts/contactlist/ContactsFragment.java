/*
 * Builds the Contacts tab's rows in collect from the singleton's contacts and the connector's
 * groups and services. It hands them to a plain adapter whose setItems replaces the whole list on
 * the UI thread. The last search text is kept in searchText, so a refresh without a text reuses
 * it, and clearCachedValues resets it. Changes to one contact go through updateHolder. It
 * refreshes that row's ContactInfoObject, then rebinds the holder if it is laid out or notifies
 * the adapter if not. updatesStates only touches holders attached to the list now. Rows without a
 * ContactInfo use the label layout.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.holders.ViewContactHolder;

/**
 * The Contacts tab: the favourites, the user's contact groups, the team (users of the server) and
 * the phone contacts with the address-book and service import rows, each contact with its
 * presence, by name; the MainActivity filter keeps users or phone contacts only, and a search
 * text keeps the contacts whose name starts with it or whose number holds it. Rows report to
 * MainActivity as IContactGroupInterface.
 */
public class ContactsFragment extends BaseFragment {

    /**
     * View types from getItemViewType: titles, groups, import and service rows are labels, and
     * rows with a ContactInfo are contacts.
     */
    private static final int LABEL_ROW = 0;
    private static final int CONTACT_ROW = 1;
    private ContactsAdapter adapter;
    /**
     * The last search text; never null, since updateContactList turns null into an empty text.
     */
    private String searchText = "";

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_contacts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        setView(view);
        MainActivity ma = getMainActivity();
        ProgressBar pb = view.findViewById(R.id.progressBar);
        super.setProgressBar(pb);
        RecyclerView mRecyclerView = view.findViewById(R.id.contactsrecycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // MainActivity is the adapter's listener, so it must implement IContactGroupInterface for
        // the label rows and the contact rows alike.
        adapter = new ContactsAdapter(ma);
        mRecyclerView.setAdapter(adapter);
        try {
            setRecyclerView(mRecyclerView, ma);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initImages(view);
        // The list is filled as soon as the view exists, with the search text kept from before.
        updateContactList();
    }

    @Override
    public void firstUpdateOfFragment() {
        updateContactList();
    }

    /** The FAB of the tab opens the overlay with the new group and new contact buttons. */
    public void fabOnClickAction() {
        setRlButtonActionsVisibility(View.VISIBLE);
    }

    public void updateContactList() {
        updateContactList(searchText);
    }

    public void updateContactList(String text) {
        // Stored even while the adapter is null, so the next updateContactList() uses it; null
        // becomes empty because collect calls toLowerCase and isEmpty on it.
        searchText = text == null ? "" : text;
        if (adapter == null) {
            return;
        }
        // collected on the UI thread with the latest text, so an earlier search's rows can't come last
        TimerExecutor.getInstance().runOnUiThread(() -> adapter.setItems(collect(searchText, getMainActivity().getCurrentFilterMode())));
    }

    /**
     * The rows for that search text and filter: each part under its title, a part with no
     * contacts left out.
     */
    static List<ContactInfoObject> collect(String text, int filter) {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        ClientConnector connector = singleton.getClientConnector();
        List<ContactInfoObject> items = new ArrayList<>();
        // Without a connector there are no groups or services to read, so no rows at all are
        // shown.
        if (connector == null) {
            return items;
        }
        // FILTER_CONTACTS drops users and FILTER_IT_PHONE drops phone contacts; any other filter
        // value keeps both kinds.
        boolean users = filter != MainActivity.FILTER_CONTACTS;
        boolean phones = filter != MainActivity.FILTER_IT_PHONE;
        // Speed dials and contacts with status 0 are dropped, and the rest are sorted by their
        // text ignoring case before being wrapped.
        List<ContactInfoObject> contacts = singleton.getContactInfosStream()
                .filter(c -> !c.isSpeedDial() && c.getStatus() != 0 && (c.isUser() ? users : phones))
                .sorted((a, b) -> a.toString().compareToIgnoreCase(b.toString()))
                .map(ContactInfoObject::new)
                .collect(Collectors.toList());
        // The sorted rows are then narrowed by the search text through the singleton.
        contacts = singleton.getContactInfoObjectList(contacts, text);

        // Favourites come first and hold both users and phone contacts that passed the filter; the
        // parts below leave favourites out, so no contact appears twice.
        addPart(items, ContactInfoObject.FAVORITES_MAP, contacts.stream().filter(ContactInfoObject::isFavorite).collect(Collectors.toList()));
        if (users) {
            // Locale.ROOT keeps the match independent of the device language, which changes
            // lowercasing in some locales.
            String prefix = text.toLowerCase(Locale.ROOT);
            for (ContactGroup group : connector.getGroups()) {
                // Only groups whose "kind" property is "users" and whose name starts with the text
                // are shown, and groups with no name are skipped; the text "sa" keeps "Sales" but
                // not "Csa".
                if ("users".equals(group.getProperty("kind")) && group.getName() != null && group.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    // A group row has no ContactInfo, so it uses the label layout; its id goes in
                    // the tag and a copy of its members in the parties. Group rows have no title
                    // of their own and sit between favourites and the team.
                    ContactInfoObject row = new ContactInfoObject(group.getName());
                    row.setTag(group.getId());
                    row.setParties(new ArrayList<>(group.getMembers()));
                    items.add(row);
                }
            }
            addPart(items, ContactInfoObject.MEMBERS_MAP, contacts.stream().filter(c -> !c.isFavorite() && c.getContactInfo().isUser()).collect(Collectors.toList()));
        }
        if (phones) {
            List<ContactInfoObject> others = contacts.stream().filter(c -> !c.isFavorite() && !c.getContactInfo().isUser()).collect(Collectors.toList());
            // The address-book and service rows appear only while no search text is set.
            if (text.isEmpty()) {
                ContactInfoObject book = new ContactInfoObject();
                book.setLabel(singleton.getResources().getString(R.string.contact_phones));
                book.setTag("contact_phones");
                others.add(0, book);
                // Each service is inserted at index 1, so services end up in reverse order:
                // services A and B give the book row, then B, then A, then the phone contacts.
                for (HashMap<String, ?> service : connector.getServices()) {
                    ContactInfoObject row = new ContactInfoObject();
                    row.setLabel(String.valueOf(service.get("name")));
                    row.setTag(String.valueOf(service.get("serviceid")));
                    row.setServiceContact(true);
                    others.add(1, row);
                }
            }
            // With no search text the book row makes this part non-empty, so its title is always
            // shown then.
            addPart(items, ContactInfoObject.OTHERS_MAP, others);
        }
        return items;
    }

    private static void addPart(List<ContactInfoObject> items, int title, List<ContactInfoObject> part) {
        // An empty part adds nothing, not even its title. The title's line is hidden only when it
        // is the very first row; with no favourites, the team title comes first and hides its
        // line.
        if (!part.isEmpty()) {
            ContactInfoObject header = new ContactInfoObject(title);
            header.setHideLine(items.isEmpty());
            items.add(header);
            items.addAll(part);
        }
    }

    /** Redraws the row of that user with the contact's data now; flag is the caller's reason. */
    public void updateHolder(String userId, int flag) {
        // Before the view exists, or for a null id, nothing is redrawn.
        if (adapter == null || userId == null) {
            return;
        }
        // Every row is checked, so each row holding that user is refreshed.
        for (int position = 0; position < adapter.items.size(); position++) {
            ContactInfoObject item = adapter.items.get(position);
            if (item.getContactInfo() != null && userId.equals(item.getUserID())) {
                item.update(item.getContactInfo());
                // A laid-out holder is rebound in place; for any other position notifyItemChanged
                // makes the list redraw it when it is bound.
                RecyclerView.ViewHolder holder = recyclerView == null ? null : recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof ViewContactHolder) {
                    ((ViewContactHolder) holder).rebind();
                } else {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }

    /** Redraws the presence of the rows on screen. */
    public void updatesStates() {
        if (recyclerView == null) {
            return;
        }
        // getChildCount covers only the children attached now, so only those rows are refreshed
        // here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // Label rows have no ContactInfo and are skipped.
            if (holder instanceof ViewContactHolder && ((ViewContactHolder) holder).mItem.getContactInfo() != null) {
                ViewContactHolder h = (ViewContactHolder) holder;
                h.mItem.update(h.mItem.getContactInfo());
                h.setState();
            }
        }
    }

    @Override
    public void clearCachedValues() {
        searchText = "";
        if (adapter != null) {
            adapter.setItems(new ArrayList<>());
        }
    }

    @Override
    public boolean isItemsListEmpty() {
        // Before the view exists the list counts as empty.
        return adapter == null || adapter.items.isEmpty();
    }

    /** Title, import and group rows in the label layout, contacts in the contact layout. */
    static class ContactsAdapter extends RecyclerView.Adapter<ViewContactHolder> {
        /**
         * The adapter keeps its own list; setItems copies the given rows into it.
         */
        private final List<ContactInfoObject> items = new ArrayList<>();
        private final IContactGroupInterface listener;

        ContactsAdapter(IContactGroupInterface listener) {
            this.listener = listener;
        }

        void setItems(List<ContactInfoObject> list) {
            items.clear();
            items.addAll(list);
            // Every replacement redraws all rows; there is no per-row diff.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getContactInfo() == null ? LABEL_ROW : CONTACT_ROW;
        }

        @NonNull
        @Override
        public ViewContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == LABEL_ROW) {
                // Label rows get the full IContactGroupInterface, contact rows only its
                // OnListFragmentInteractionListener part.
                return new ViewContactHolder(inflater.inflate(R.layout.fragment_contacts_label_item, parent, false), listener);
            }
            return new ViewContactHolder(inflater.inflate(R.layout.fragment_contacts_item, parent, false), (OnListFragmentInteractionListener) listener);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewContactHolder holder, int position) {
            holder.mItem = items.get(position);
            if (holder.isEmpty) {
                holder.bind();
            } else {
                holder.bind("", false);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
