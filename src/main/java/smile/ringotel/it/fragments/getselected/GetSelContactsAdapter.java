/*
 * Builds and shows the list of contacts and chats to pick from, keeping the check state in the
 * static GetSelContactsFragment.checkedItems list. updateData fills mValues either from a given
 * list or from the connector's chats and contacts, then keeps only the entries whose text contains
 * the lowercased pattern. Holders bind from mValues and read checkedItems to draw the check mark.
 * Every check change redraws the whole list.
 */
package smile.ringotel.it.fragments.getselected;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

/**
 * The rows of GetSelContactsFragment: group chats first (when asked for), then the contacts, each
 * part by name; the user himself is never listed. A tap checks or unchecks a row in
 * GetSelContactsFragment.checkedItems.
 */
public class GetSelContactsAdapter extends RecyclerView.Adapter<GetSelContactsAdapter.Holder> {

    private final boolean withSessions;
    private final String sessionId;
    private final boolean withPhoneContacts;
    private final boolean withUsers;
    private final boolean singleChoice;
    private final List<Object> mValues = new ArrayList<>();
    /**
     * When null, the data comes from the connector; it is kept so that updateData() with no
     * arguments reuses the same source.
     */
    private List<?> items;
    /**
     * Always stored in lowercase, and never null.
     */
    private String pattern = "";

    GetSelContactsAdapter(boolean withSessions, String sessionId, boolean withPhoneContacts, boolean withUsers, boolean singleChoice) {
        this.withSessions = withSessions;
        this.sessionId = sessionId;
        this.withPhoneContacts = withPhoneContacts;
        this.withUsers = withUsers;
        this.singleChoice = singleChoice;
        // At creation, items is null and the pattern is "", so everything the connector holds is
        // listed.
        updateData();
    }

    /** Lists the server's contacts and chats again (after a sign-in, say). */
    public void updateData() {
        updateData(items, pattern);
    }

    /**
     * Shows the given items (null: the contacts and chats the connector holds) whose name holds
     * the pattern, in any case.
     */
    public void updateData(List<?> items, String pattern) {
        this.items = items;
        // A null pattern becomes "", which every text contains, so nothing is filtered out. For
        // example, "Ann" becomes "ann", which keeps "Joanna".
        this.pattern = pattern == null ? "" : pattern.toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        // A given list is used in its own order, without sorting and without removing the user
        // himself or speed dials.
        if (items != null) {
            found.addAll(items);
        } else if (singleton.getClientConnector() != null) {
            String me = singleton.getClientConnector().getUserId();
            if (withSessions) {
                // Only group chats are taken, without the chat sessionId. If sessionId is null, no
                // chat is left out.
                singleton.getSessiontInfosStream().filter(s -> s.isGroup() && !s.getSessionId().equals(sessionId))
                        .sorted((a, b) -> a.toString().compareToIgnoreCase(b.toString())).forEach(found::add);
            }
            // String.valueOf turns a null user id into "null", so it is compared instead of
            // throwing. Users are kept only when withUsers is set, and other contacts only when
            // withPhoneContacts is set.
            singleton.getContactInfosStream().filter(c -> !String.valueOf(c.getUserID()).equals(me) && !c.isSpeedDial()
                            && (c.isUser() ? withUsers : withPhoneContacts))
                    .sorted((a, b) -> a.toString().compareToIgnoreCase(b.toString())).forEach(found::add);
        }
        // The pattern filter also applies to a given list of items.
        found.removeIf(o -> !String.valueOf(o).toLowerCase(Locale.ROOT).contains(this.pattern));
        mValues.clear();
        mValues.addAll(found);
        notifyDataSetChanged();
    }

    /** Checks or unchecks the item; with single choice a check leaves only this item checked. */
    public void setChecked(Object item, boolean checked) {
        List<Object> checkedItems = GetSelContactsFragment.checkedItems;
        if (!checked) {
            checkedItems.remove(item);
        } else if (!checkedItems.contains(item)) {
            // With single choice, if A is checked and the user checks B, the list becomes [B].
            if (singleChoice) {
                checkedItems.clear();
            }
            checkedItems.add(item);
        }
        // A full redraw also clears the marks on rows that the single-choice clear unchecked.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.bind(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        public Object mItem;
        private final TextView tvUserName;
        private final AvatarImageView ivAvatar;
        private final MyImageView cbSelectItem;

        Holder(View view) {
            super(view);
            // This list shows no section letters.
            view.findViewById(R.id.section_title).setVisibility(View.GONE);
            tvUserName = view.findViewById(R.id.tvUserName);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
            view.findViewById(R.id.card_view).setOnClickListener(v ->
                    setChecked(mItem, !GetSelContactsFragment.checkedItems.contains(mItem)));
        }

        void bind(Object item) {
            mItem = item;
            tvUserName.setText(String.valueOf(item));
            // An object of any other type is given null, so the avatar has nothing to draw.
            ivAvatar.setObjectInfo(item instanceof ContactInfo || item instanceof SessionInfo ? item : null);
            cbSelectItem.setImageBitmap(GetSelContactsFragment.checkedItems.contains(item)
                    ? MobileApplication.getInstance().getImageCache().getSvgBitmap(
                            ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check"))
                    : null);
        }
    }
}
