/*
 * Row holder for contact lists that shows a small state icon and an avatar for an item that is
 * either a ContactInfo or a session. setContactState chooses the icon from the item's class and
 * fields, and updateAvatar passes the item on to the avatar view.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    private final MyImageView ivContactState;
    private final AvatarImageView ivAvatar;

    protected View mView;

    public ContactViewHolder(View view) {
        super(view);
        ivContactState = view.findViewById(R.id.ivContactState);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        this.mView = view;
    }

    public void setLayoutsInvisible() {
        // Visibility is changed only when it differs, a pattern repeated in setContactState.
        if (ivContactState.getVisibility()!=View.INVISIBLE)
            ivContactState.setVisibility(View.INVISIBLE);
    }

    /**
     * Any object that is not a ContactInfo is cast to SessionInfo, so another type throws
     * ClassCastException.
     */
    public void setContactState(Object object) {
        if (object instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo) object;
            final int state = contactInfo.getState();
            // The presence icon needs all of these: state not -1, state 0 only for a list member,
            // status neither 1 nor 2, and not an admin. Any other contact shows the email icon if
            // it has a primary email, and the call icon otherwise.
            if (state != -1 &&
                    (state != 0 ||
                            ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) &&
                    contactInfo.getStatus() != 1 &&
                    contactInfo.getStatus() != 2 &&
                    !contactInfo.isAdmin()) {
                int resource = MobileApplication.getImageCache().getResourceStateRID(contactInfo);
                // The icon is hidden when the image cache has no state resource (-1) or when the
                // contact is a slot.
                if (resource != -1 && !contactInfo.isSlot()) {
                    if (ivContactState.getVisibility() == View.INVISIBLE)
                        ivContactState.setVisibility(View.VISIBLE);
                    // The view's current height is passed as the render size, so it depends on the
                    // view having been laid out.
                    MobileApplication.setSvgToView(ivContactState, resource, ivContactState.getHeight());
                } else {
                    if (ivContactState.getVisibility() == View.VISIBLE)
                        ivContactState.setVisibility(View.INVISIBLE);
                }
            } else {
                MobileApplication.setSvgToView(ivContactState,
                        (contactInfo.getPrimaryEmail() == null) ?
                                ClientSingleton.getClassSingleton().getRawResourceId("ic_call_white") :
                                ClientSingleton.getClassSingleton().getRawResourceId("ic_email_white"));
            }
        } else {
            SessionInfo sessionInfo = (SessionInfo) object;
            // Sessions default to the group icon; public sessions get the channel icon unless
            // their dialog type is 3.
            int res = ClientSingleton.getClassSingleton().getRawResourceId("ic_ava_group");
            if (sessionInfo.isPublic() &&
                    sessionInfo.getDialogType() != 3)
                res = ClientSingleton.getClassSingleton().getRawResourceId("ic_channel");
            final Bitmap bmp = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(res);
            ivContactState.setImageBitmap(bmp);
            if (ivContactState.getVisibility()!=View.VISIBLE)
                ivContactState.setVisibility(View.VISIBLE);
        }
    }

    public void updateAvatar(Object object) {
        // The layout may have no avatar view, and then this call does nothing.
        if (ivAvatar != null)
            ivAvatar.setObjectInfo(object);
    }

}
