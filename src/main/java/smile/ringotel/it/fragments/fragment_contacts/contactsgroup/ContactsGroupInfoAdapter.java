/*
 * Feeds the new-group screen's member list to a RecyclerView. Position 0 is a fixed action row,
 * and every later position is a member taken from the host activity. The member list is copied
 * from the host at construction and on each loadItems or updateList call, and it is replaced only
 * on the UI thread.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup.PRNewContactsGroupBaseActivity;

/**
 * The members of a new contact group: an "add members" row that asks the host for the contact
 * picker, then the host's parties with avatar, presence and name.
 */
public class ContactsGroupInfoAdapter extends RecyclerView.Adapter<ContactsGroupInfoAdapter.Holder> {

    /**
     * Number of fixed rows before the members. Positions below it are action rows, and member
     * index is position minus this.
     */
    private static final int ACTIONS = 1;
    private final PRNewContactsGroupBaseActivity host;
    private final List<ContactInfo> items = new ArrayList<>();

    public ContactsGroupInfoAdapter(PRNewContactsGroupBaseActivity host) {
        this.host = host;
        // Reads the host's items inside the constructor, so the host must have them ready before
        // it creates the adapter.
        loadItems();
    }

    /** Takes the host's parties again. */
    public void loadItems() {
        updateList(host.getItems());
    }

    /** Shows that list of members; may be called from any thread. */
    public void updateList(List<ContactInfo> list) {
        // Copied on the calling thread, so later changes to the caller's list do not reach the
        // adapter. items itself is only touched on the UI thread.
        List<ContactInfo> copy = new ArrayList<>(list);
        host.runOnUiThread(() -> {
            items.clear();
            items.addAll(copy);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        // With 3 members this returns 4: row 0 is the add row, and rows 1 to 3 show members 0 to
        // 2.
        return ACTIONS + items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_group_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (position < ACTIONS) {
            holder.tvUserName.setText(R.string.group_add_members);
            holder.setLayoutsInvisible();
            holder.updateAvatar(null);
            // Tapping the add row asks the host for its picker, passing false.
            holder.mView.setOnClickListener(v -> host.onListFragmentInteraction(false));
            return;
        }
        ContactInfo contact = items.get(position - ACTIONS);
        holder.tvUserName.setText(contact.toString());
        holder.setContactState(contact);
        holder.updateAvatar(contact);
        // Clears any listener a recycled add-row holder still carries, so member rows do not open
        // the picker.
        holder.mView.setOnClickListener(null);
    }

    static class Holder extends ContactViewHolder {
        final TextView tvUserName;

        Holder(View view) {
            super(view);
            tvUserName = view.findViewById(R.id.tvUserName);
        }
    }
}
