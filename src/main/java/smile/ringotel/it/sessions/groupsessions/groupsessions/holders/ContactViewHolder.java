/*
 * Binds a list row's contact-state icon and avatar: the constructor looks up both views once,
 * setContactState picks the icon and its visibility from either a contact or a session, and
 * updateAvatar hands the row's object on to the avatar view.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.holders;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    /**
     * Root view of the row, reachable from subclasses and from this package.
     */
    protected View mView;
    private final MyImageView ivContactState;
    private final AvatarImageView ivAvatar;

    public ContactViewHolder(View view) {
        super(view);

        ivContactState = view.findViewById(R.id.ivContactState);
        ivAvatar = view.findViewById(R.id.ivAvatar);

        mView = view;
    }

    /**
     * Hides the state icon but keeps its space in the layout, since INVISIBLE is used rather than
     * GONE.
     */
    public void setLayoutsInvisible () {
        if (ivContactState.getVisibility() != View.INVISIBLE) ivContactState.setVisibility(View.INVISIBLE);
    }

    /**
     * Callers must pass a ContactInfo or a SessionInfo, because any other value reaches the
     * SessionInfo cast in the else branch and throws.
     */
    public void setContactState(Object objectInfo) {
        if (objectInfo instanceof ContactInfo) {
            ContactInfo contact = (ContactInfo) objectInfo;

            // statuses 0, 1 and 2 have no state icon
            if (contact.getState() == -1 ||
                    MobileApplication.getContactStatus(contact) == 0 ||
                    MobileApplication.getContactStatus(contact) == 1 ||
                    MobileApplication.getContactStatus(contact) == 2 ||
                    contact.isAdmin()) {
                // An unknown state (-1), the listed statuses and admin contacts all collapse the
                // icon so it takes no space.
                if (ivContactState.getVisibility() != View.GONE) ivContactState.setVisibility(View.GONE);
            } else {
                Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getResourceStateBitmap(contact);
                if (bitmap != null) {
                    if (ivContactState.getVisibility() != View.VISIBLE) ivContactState.setVisibility(View.VISIBLE);
                    ivContactState.setImageBitmap(bitmap);
                } else {
                    // There is no bitmap for this state, so the slot keeps its space but shows
                    // nothing and the row keeps the same width.
                    if (ivContactState.getVisibility() != View.INVISIBLE) ivContactState.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            SessionInfo session = (SessionInfo) objectInfo;

            ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
            // A session always shows an icon: the channel icon when the session is public, and the
            // group avatar icon otherwise.
            Bitmap bitmap = cache.getSvgBitmap(session.isPublic() ?
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_channel") :
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group"));

            ivContactState.setImageBitmap(bitmap);
            if (ivContactState.getVisibility() != View.VISIBLE) ivContactState.setVisibility(View.VISIBLE);
        }
    }

    public void updateAvatar (Object Id) {
        ivAvatar.setObjectInfo(Id);
    }
}
