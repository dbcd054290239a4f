/*
 * Renders one row of a contacts-group RecyclerView list in one of two shapes, depending on which
 * constructor builds the holder. The listener constructor finds the avatar, state icon, favourite
 * star, name lines and section title. It pairs with bind(String, boolean), which refreshes name,
 * state, status and avatar and wires tap and long-press to the listener. The
 * IContactGroupInterface constructor finds only the section title, a label and a divider, and
 * pairs with bind(), which picks the row by item mode. The public mItem must be set before any
 * bind or rebind, and most updates are posted to the UI thread through TimerExecutor, so they read
 * mItem when the task runs.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.holders;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class ViewContactHolder extends RecyclerView.ViewHolder {

    /**
     * Holds either listener type; an IContactGroupInterface can be stored here, so it is a
     * subtype, and bind() casts back to it for the mode 7 and 8 actions.
     */
    private final OnListFragmentInteractionListener mListener;
    private final android.widget.TextView mSectionName;
    /**
     * Public and never assigned in this class; the caller sets it before bind or rebind, since
     * every update method reads it.
     */
    public ContactInfoObject mItem;
    public View mView;

    /**
     * True only for holders made by the label constructor, which tells them apart from contact
     * rows.
     */
    public boolean isEmpty = false;

    private android.widget.TextView tvLabel;
    private android.widget.LinearLayout llLine;

    // AVATAR
    private AvatarImageView ivAvatar;

    // STATE
    private smile.android.api.util.images.MyImageView ivContactState;

    // STATUS
    private smile.android.api.util.images.MyImageView ivFavorite;
    private android.widget.LinearLayout llMainPanel;
    private android.widget.LinearLayout llContactState;
    private android.widget.LinearLayout llUserNameSingle;
    private android.widget.LinearLayout llUserNameDouble;
    private android.widget.TextView tvUserName;
    private android.widget.TextView tvUserNameSingle;
    private android.widget.TextView tvUserGroup;
    private boolean isShowSelection;

    // AVATAR
    public ViewContactHolder(View view, final OnListFragmentInteractionListener listener) {
        super(view);
        mView = view;

        ivAvatar = (smile.android.api.util.threadpool.avatarimages.AvatarImageView) mView.findViewById(R.id.ivAvatar);
        // STATE
        ivContactState = (smile.android.api.util.images.MyImageView) mView.findViewById(R.id.ivContactState);
        // STATUS
        ivFavorite = (smile.android.api.util.images.MyImageView) mView.findViewById(R.id.ivFavorite);

        llMainPanel = (android.widget.LinearLayout) mView.findViewById(R.id.llMainPanel);
        llContactState = (android.widget.LinearLayout) mView.findViewById(R.id.llContactState);
        llUserNameSingle = (android.widget.LinearLayout) mView.findViewById(R.id.llUserNameSingle);
        llUserNameDouble = (android.widget.LinearLayout) mView.findViewById(R.id.llUserNameDouble);
        tvUserName = (android.widget.TextView) mView.findViewById(R.id.tvUserName);
        tvUserNameSingle = (android.widget.TextView) mView.findViewById(R.id.tvUserNameSingle);
        tvUserGroup = (android.widget.TextView) mView.findViewById(R.id.tvUserGroup);

        // section_title is looked up in both constructors because mSectionName is final and each
        // path must assign it.
        mSectionName = (android.widget.TextView) view.findViewById(R.id.section_title);

        mListener = listener;
    }

    public ViewContactHolder(View view, final IContactGroupInterface listener) {
        super(view);
        this.mListener = listener;

        mView = view;

        mSectionName = (android.widget.TextView) view.findViewById(R.id.section_title);

        tvLabel = (android.widget.TextView) view.findViewById(R.id.tvLabel);
        llLine = (android.widget.LinearLayout) mView.findViewById(R.id.llLine);

        isEmpty = true;
        // Clears the will-not-draw flag so the row's own onDraw is called.
        mView.setWillNotDraw(false);
    }

    /**
     * Fills a label row. Mode 7 and mode 8 rows get a chevron icon, the item text, and a click on
     * llMenuImportContacts that calls contactBookImportAction for 7 or callContactsGroupAction for
     * 8. Any other mode shows the text and hides or shows the divider from isHideLine. Meant for
     * holders from the label constructor, where tvLabel and llLine are found.
     */
    public void bind() {
        if (mItem.getMode() == 7) {
            // IVMENU
            MobileApplication.setSvgToView(((smile.android.api.util.images.MyImageView) mView.findViewById(R.id.ivMenuImportContacts)), ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"));

            // TVLABEL
            tvLabel.setText(mItem.toString());

            // LLMENUIMPORTCONTACTS
            mView.findViewById(R.id.llMenuImportContacts).setOnClickListener(view -> ((IContactGroupInterface)mListener).contactBookImportAction(mItem));

        } else if (mItem.getMode() == 8) {

            // IVMENU
            MobileApplication.setSvgToView(((smile.android.api.util.images.MyImageView) mView.findViewById(R.id.ivMenuImportContacts)), ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right"));

            // TVLABEL
            tvLabel.setText(mItem.toString());

            // LLMENUIMPORTCONTACTS
            mView.findViewById(R.id.llMenuImportContacts).setOnClickListener(view -> ((IContactGroupInterface)mListener).callContactsGroupAction(mItem));
        } else {
            // Visibility is changed only when it differs from the wanted value; GONE also removes
            // the divider's space.
            if (mItem.isHideLine()) {
                if (llLine.getVisibility() != View.GONE) {
                    llLine.setVisibility(View.GONE);
                }
            } else {
                if (llLine.getVisibility() != View.VISIBLE) {
                    llLine.setVisibility(View.VISIBLE);
                }
            }

            tvLabel.setText(mItem.toString());
        }
    }

    // AVATAR
    public void bind(final String _sectionTitle, final boolean _isShowSelection) {
        // Fields first, then the section header, then listeners; the listeners are set again on
        // every bind, and their lambdas read mItem when triggered, so they act on whatever item
        // the holder shows at that moment.
        isShowSelection = _isShowSelection;

        setName();
        setState();
        setStatus();
        updateAvatar();

        setSectionName(_sectionTitle, _isShowSelection);

        mView.setOnClickListener(view -> {
            if (mListener != null) {
                try {
                    // Listener errors are logged and not rethrown, so a failing tap does not
                    // propagate out of the click handler.
                    mListener.onContactItemInteraction(mItem.getContactInfo(), false);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
        });

        // Slot contacts get no long-press action and return false, so their click listener also
        // runs on release; other rows consume the long press.
        mView.setOnLongClickListener(view -> {
            if (mItem.getContactInfo().isSlot()) {
                return false;
            }

            if (mListener != null) {
                mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
            }

            return true;
        });
    }

    /**
     * Refreshes the shown data for the current mItem without touching the section title or the
     * click listeners; on a label holder each step finds its views null and does nothing.
     */
    public void rebind() {
        setState();
        setName();
        setStatus();
        updateAvatar();
    }

    // USER NAME
    public void setName() {

        // Null on label holders, whose layout has no name views.
        if (tvUserName == null) {
            return;
        }

        TimerExecutor.getInstance().runOnUiThread(() -> {

            tvUserName.setText(mItem.toString());
            tvUserNameSingle.setText(mItem.toString());

            // Status 4 is the only case with a special colour: then a state of 4 turns both names
            // item_not_user, and any other state keeps the text fill. For example, status 4 with
            // state 2 gives the text fill, as does any status other than 4.
            if (mItem.getStatus() == 4) {
                int color = mItem.getState() == 4 ? R.color.item_not_user : MobileApplication.getTextFill();
                tvUserNameSingle.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), color));

                color = mItem.getState() != 4 ? MobileApplication.getTextFill() : R.color.item_not_user;
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), color));
            } else {
                tvUserNameSingle.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), MobileApplication.getTextFill()));
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), MobileApplication.getTextFill()));
            }
        });
    }

    // SETSECTIONNAME
    public void setSectionName(String _sectionName, boolean _isShow) {

        // INVISIBLE keeps the header's space in the layout when no title is shown.
        mSectionName.setText(_sectionName);
        mSectionName.setVisibility(_isShow ? View.VISIBLE : View.INVISIBLE);
    }

    // FAVORITE
    public void setStatus() {
        // The star shows only for a favourite that is not a parking slot, drawn at the view's
        // current width; it is hidden with INVISIBLE, so the row keeps its space.
        if (ivFavorite != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {

                if (!mItem.isParkingSlot() && mItem.isFavorite()) {

                    int resourceId = ClientSingleton.getClassSingleton().getRawResourceId("profile_star_blue");

                    if (ivFavorite.getVisibility() == View.INVISIBLE) {
                        ivFavorite.setVisibility(View.VISIBLE);
                    }
                    MobileApplication.setSvgToView(ivFavorite, resourceId, ivFavorite.getWidth());
                } else {
                    if (ivFavorite.getVisibility() != View.INVISIBLE) {
                        ivFavorite.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // STATUS
        if (tvUserGroup == null) {
            return;
        }

        TimerExecutor.getInstance().runOnUiThread(() -> {

            // A second text line appears only for a contact that is not a member of the list,
            // whose status is not -1 and who is not an admin. Status 1, 2 and 3 map to
            // requestAuth, requestWaitingForAuth and contact_blocked; status 0 or any other value
            // leaves the text empty, which keeps the single-line name. Example: status 3 for a
            // non-member shows contact_blocked, with llUserNameDouble visible and llUserNameSingle
            // gone.
            if (!ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()) && mItem.getStatus() != -1 && !mItem.getContactInfo().isAdmin()) {
                mItem.getContactInfo().getDescription();
                String text = "";

                if (mItem.getStatus() != 0) {

                    if (mItem.getStatus() == 1) {
                        text = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestAuth"));
                    } else if (mItem.getStatus() == 2) {
                        text = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestWaitingForAuth"));
                    } else if (mItem.getStatus() == 3) {
                        text = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_blocked"));
                    }
                }

                if (text.isEmpty()) {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                        llUserNameDouble.setVisibility(View.GONE);
                    }
                    if (llUserNameSingle.getVisibility() == View.GONE) {
                        llUserNameSingle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llUserNameDouble.getVisibility() == View.GONE) {
                        llUserNameDouble.setVisibility(View.VISIBLE);
                    }
                    if (llUserNameSingle.getVisibility() == View.VISIBLE) {
                        llUserNameSingle.setVisibility(View.GONE);
                    }
                }

                tvUserGroup.setText(text);
            } else {
                // Members, admins and status -1 always use the single-line name.
                if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                    llUserNameDouble.setVisibility(View.GONE);
                }
                if (llUserNameSingle.getVisibility() == View.GONE) {
                    llUserNameSingle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // STATE
    public void setState() {
        if (ivContactState != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {

                // mItem is read when the task runs, so the null check is made there rather than
                // before posting.
                if (mItem == null) {
                    return;
                }

                int state = mItem.getState();

                // A call or email icon replaces the presence icon when the contact info exists and
                // its state is -1, or its state is 0 and it is not a list member; also when status
                // is 1 or 2, or the contact is an admin. The email icon is chosen when
                // getPrimaryEmail is non-null. Example: a non-member with state 0 and no primary
                // email gets ic_call_white.
                if ((mItem.getContactInfo() != null && ((state == -1) || (state == 0 && !ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())))) || mItem.getStatus() == 1 || mItem.getStatus() == 2 || mItem.getContactInfo().isAdmin()) {

                    int resourceId = mItem.getContactInfo().getPrimaryEmail() == null ? ClientSingleton.getClassSingleton().getRawResourceId("ic_call_white") : ClientSingleton.getClassSingleton().getRawResourceId("ic_email_white");

                    if (llContactState.getVisibility() == View.INVISIBLE) {
                        llContactState.setVisibility(View.VISIBLE);
                    }

                    MobileApplication.setSvgToView(ivContactState, resourceId);
                } else {
                    // Otherwise the image cache maps the contact to a state drawable; -1 from the
                    // cache or a parking slot hides the icon with INVISIBLE, and any other id is
                    // drawn at the icon's height.
                    int resourceStateRID = MobileApplication.getImageCache().getResourceStateRID(mItem.getContactInfo());

                    if (resourceStateRID == -1 || mItem.isParkingSlot()) {
                        if (llContactState.getVisibility() == View.VISIBLE) {
                            llContactState.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        if (llContactState.getVisibility() == View.INVISIBLE) {
                            llContactState.setVisibility(View.VISIBLE);
                        }

                        MobileApplication.setSvgToView(ivContactState, resourceStateRID, ivContactState.getHeight());
                    }
                }
            });
        }
    }

    // AVATAR
    public void updateAvatar() {
        // Does nothing on label holders or before mItem is set; otherwise the avatar view gets the
        // contact info and the whole row is invalidated so it redraws.
        if (ivAvatar == null || mItem == null) {
            return;
        }

        TimerExecutor.getInstance().runOnUiThread(() -> {

            ivAvatar.setObjectInfo(mItem.getContactInfo());

            mView.invalidate();
        });
    }
}
