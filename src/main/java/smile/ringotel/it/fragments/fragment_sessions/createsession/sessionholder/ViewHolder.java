/*
 * Binds one row of the create-chat list from an AddItemObject and reports taps on it. The adapter
 * must set mItem before calling bind, because bind reads it without a null check. The tap handler
 * reads mItem only when the tap happens, so a recycled row always reports the item it shows at
 * that moment. Title rows (getEmptyMode() of zero or more) hide the avatar and section letter,
 * contacts also show a presence icon, and group chats fall back to the default group image.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

/**
 * A row of the create-chat list: a part's title (favorites, team, phones), or a contact or group
 * chat with its avatar, presence and the letter over the first of its letter. A tap on a contact
 * or chat tells the listener.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set by the adapter before each bind; it is read again on every tap, not captured when the
     * row is made.
     */
    public AddItemObject mItem;
    private final TextView tvSection;
    private final TextView tvUserName;
    private final MyImageView ivAvatar;
    private final MyImageView ivContactState;

    public ViewHolder(View view, OnSessionsListener listener) {
        super(view);
        tvSection = view.findViewById(R.id.section_title);
        tvUserName = view.findViewById(R.id.tvUserName);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        ivContactState = view.findViewById(R.id.ivContactState);
        // Any item that is neither a ContactInfo nor a SessionInfo, such as a title row or an
        // unset mItem, makes the tap do nothing.
        view.findViewById(R.id.card_view).setOnClickListener(v -> {
            Object item = mItem == null ? null : mItem.getItem();
            if (item instanceof ContactInfo) {
                listener.onCreateSessionItem((ContactInfo) item);
            } else if (item instanceof SessionInfo) {
                listener.onCreateSessionItem((SessionInfo) item);
            }
        });
    }

    public void bind(String section, boolean showSection) {
        Object item = mItem.getItem();
        // Any emptyMode of zero or more marks a title row; for example, 0 gives a title, while -1
        // gives a contact or chat row.
        boolean title = mItem.getEmptyMode() >= 0;
        tvSection.setText(section);
        // A title row never shows the section letter, even when the caller asks for it.
        tvSection.setVisibility(showSection && !title ? View.VISIBLE : View.GONE);
        tvUserName.setText(mItem.toString());
        ivAvatar.setVisibility(title ? View.GONE : View.VISIBLE);
        // Only contacts have a presence icon, so chat and title rows hide it.
        ivContactState.setVisibility(item instanceof ContactInfo ? View.VISIBLE : View.GONE);
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        // Each branch sets the avatar again because rows are reused. When the cache has no avatar,
        // the row shows the default user or group image. Title rows only hide the avatar and do
        // not reset its bitmap.
        if (item instanceof ContactInfo) {
            Bitmap avatar = imageCache.getAvatarFromBitmap(((ContactInfo) item).getUserID());
            ivAvatar.setImageBitmap(avatar != null ? avatar : imageCache.getDefaultUserImage());
            ivContactState.setImageBitmap(imageCache.getResourceStateBitmap((ContactInfo) item));
        } else if (item instanceof SessionInfo) {
            Bitmap avatar = imageCache.getSessionInfoAvatar((SessionInfo) item);
            ivAvatar.setImageBitmap(avatar != null ? avatar : imageCache.getDefaultGroupImage());
        }
    }
}
