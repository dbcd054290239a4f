/*
 * Shows, in a RecyclerView, the contacts that have a non-empty primary email and match a typed
 * fragment. The constructor takes one sorted snapshot of all such contacts, and updateAddresses
 * rebuilds the visible subset from it. Tapping a row passes that row's contact back to the owning
 * EmailReplyActivity through setAddressesPopup. The visible list is empty until updateAddresses is
 * first called.
 */
package smile.ringotel.it.email.emailaddresses;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {
    /**
     * Visible subset, cleared and refilled on every updateAddresses call; getItemCount and getItem
     * read only this list.
     */
    private final List<ContactInfo> addresses = new ArrayList<>();
    /**
     * Filled once in the constructor, so contacts that appear later are not offered until a new
     * adapter is built.
     */
    private final List<ContactInfo> allAddresses = new ArrayList<>();

    private final EmailReplyActivity context;

    public AddressesAdapter(EmailReplyActivity context) {
        this.context = context;
        // The filter guarantees getPrimaryEmail is non-null and non-empty for every entry, which
        // updateAddresses and onBindViewHolder rely on when they call it without checks.
        allAddresses.addAll(ClientSingleton.getClassSingleton().getContactInfosStream()
                .filter(contactInfo ->
                        contactInfo.getPrimaryEmail() != null && !contactInfo.getPrimaryEmail().isEmpty())
                .sorted((contactInfo, t1) ->
                        contactInfo.toString().compareToIgnoreCase(t1.toString()))
                .collect(Collectors.toList()));
    }

    public void updateAddresses(String newMentions) {
        final String filter = newMentions == null ? "" : newMentions.toLowerCase();
        addresses.clear();
        for (ContactInfo contactInfo : allAddresses)
            if (filter.isEmpty() ||
                    contactInfo.getPrimaryEmail().toLowerCase().contains(filter) ||
                    contactInfo.toString().toLowerCase().contains(filter)) {
                addresses.add(contactInfo);
            }
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ContactInfo mItem;
        private final TextView tvMentionsItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvMentionsItem = (TextView) view.findViewById(R.id.tvMentionsItem);
            // The listener reads mItem when the tap happens, so a recycled holder reports the
            // contact it was most recently bound to.
            tvMentionsItem.setOnClickListener(view1 ->
                    context.setAddressesPopup(mItem));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.mentions_item, parent, false);
        return new AddressesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = getItem(position);
        final String tvText = "'" + holder.mItem.toString().replace("\"", "") +
                "'<" + holder.mItem.getPrimaryEmail() + ">";
        holder.tvMentionsItem.setText(tvText);
    }

    public ContactInfo getItem(int position){
        return addresses.get(position);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
