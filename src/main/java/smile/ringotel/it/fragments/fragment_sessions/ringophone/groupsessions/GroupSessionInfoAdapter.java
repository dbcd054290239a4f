package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewSessionActivity;

/**
 * The member list of a group or channel screen: an "add members" row, an "administrators" row,
 * then the host's parties with the admins marked. The first two rows ask the host for the
 * contact picker (false: members, true: admins). On a chat's info screen a member row calls the
 * member, and a public channel's members are fetched from the server.
 */
public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.Holder> {

    private static final int ACTIONS = 2;
    private final android.app.Activity host;
    private final Supplier<List<ContactInfo>> members;
    private final Supplier<List<String>> admins;
    private final Consumer<Boolean> picker;
    private final BooleanSupplier publicChannel;
    private final Runnable publicMembers;
    private final BiConsumer<ContactInfo, Boolean> call;
    private final List<ContactInfo> items = new ArrayList<>();

    public GroupSessionInfoAdapter(PRNewSessionActivity host) {
        this(host, host::getItems, host::getAdmins, host::onListFragmentInteraction, () -> false, null, null);
    }

    public GroupSessionInfoAdapter(PRGroupSessionInfoActivity host) {
        this(host, host::getItems, host::getAdmins, host::onAddMember, host::isPublicChannel, host::getPublicMembers, host::makeCall);
    }

    /**
     * The host's members and admins, its picker (true: admins), whether it shows a public
     * channel and how it fetches the channel's members, and how it calls a member (or null).
     */
    protected GroupSessionInfoAdapter(android.app.Activity host, Supplier<List<ContactInfo>> members, Supplier<List<String>> admins,
                                      Consumer<Boolean> picker, BooleanSupplier publicChannel, Runnable publicMembers,
                                      BiConsumer<ContactInfo, Boolean> call) {
        this.host = host;
        this.members = members;
        this.admins = admins;
        this.picker = picker;
        this.publicChannel = publicChannel;
        this.publicMembers = publicMembers;
        this.call = call;
        loadItems();
    }

    /** Takes the host's parties again (and a channel's members from the server). */
    public void loadItems() {
        updateList(members.get());
        if (publicMembers != null && publicChannel.getAsBoolean()) {
            publicMembers.run();
        }
    }

    /** Shows that list of members; may be called from any thread. */
    public void updateList(List<ContactInfo> list) {
        List<ContactInfo> copy = new ArrayList<>(list);
        host.runOnUiThread(() -> {
            items.clear();
            items.addAll(copy);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return ACTIONS + items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_session_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (position < ACTIONS) {
            holder.tvUserName.setText(position == 0 ? R.string.group_add_members : R.string.group_administrators);
            holder.tvState.setText("");
            holder.ivAvatar.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(v -> picker.accept(position == 1));
            return;
        }
        ContactInfo contact = items.get(position - ACTIONS);
        holder.ivAvatar.setVisibility(View.VISIBLE);
        holder.ivAvatar.setObjectInfo(contact);
        holder.tvUserName.setText(contact.toString());
        String id = ClientSingleton.getClassSingleton().getUserID(contact);
        boolean admin = admins.get().contains(id);
        holder.tvState.setText(admin ? host.getString(R.string.group_admin) : "");
        boolean other = call != null && id != null && !id.equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        holder.itemView.setOnClickListener(other ? v -> call.accept(contact, false) : null);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final AvatarImageView ivAvatar;
        final TextView tvUserName;
        final TextView tvState;

        Holder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvState = view.findViewById(R.id.tvState);
        }
    }
}
