/*
 * Shows one row of the checkable contact list and toggles its check through
 * GetCheckedContactsAdapter, which holds the checked state. The adapter sets mItem, then calls
 * bind, which fills the section letter, name and avatar and ends with updateHolder. updateHolder
 * redraws only the check mark, so the row can show a changed check without a full rebind.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.GetCheckedContactsAdapter;

/**
 * A row of the checkable contact list: the section letter over the first contact of its letter,
 * the avatar, the name and the check mark. A tap checks or unchecks the contact.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set by the adapter before bind; both the tap handler and updateHolder use whatever it holds
     * at the time they run.
     */
    public Object mItem;
    private final GetCheckedContactsAdapter adapter;
    private final TextView tvSection;
    private final TextView tvUserName;
    private final AvatarImageView ivAvatar;
    private final MyImageView cbSelectItem;

    public ViewHolder(View view, GetCheckedContactsAdapter adapter) {
        super(view);
        this.adapter = adapter;
        tvSection = view.findViewById(R.id.section_title);
        tvUserName = view.findViewById(R.id.tvUserName);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
        view.findViewById(R.id.card_view).setOnClickListener(v -> {
            // While the row is being removed or a layout is pending, its position is NO_POSITION,
            // and the tap is then ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The tap flips the current state: a checked item becomes unchecked and an
                // unchecked one becomes checked.
                adapter.setChecked(mItem, position, !adapter.isChecked(mItem));
            }
        });
    }

    public void bind(String section, boolean isFirstOfSection, int position) {
        tvSection.setText(section);
        tvSection.setVisibility(isFirstOfSection ? View.VISIBLE : View.GONE);
        tvUserName.setText(String.valueOf(mItem));
        ivAvatar.setObjectInfo(mItem);
        updateHolder();
    }

    public void updateHolder() {
        // Setting null when the item is unchecked removes a check left over from the item this row
        // showed before it was recycled.
        cbSelectItem.setImageBitmap(adapter.isChecked(mItem)
                ? MobileApplication.getInstance().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check"))
                : null);
    }
}
