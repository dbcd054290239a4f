/*
 * Builds and shows a sectioned, searchable contact picker for a RecyclerView, with rows that
 * either toggle a selection or report the tapped contact to a listener. collectContacts works on
 * the update thread pool. It filters the contacts held by ClientSingleton and sorts them into four
 * buckets: parking slots, favorites, groups and others. Each bucket is preceded by a header row
 * and recorded in per-bucket first-letter maps and a user-ID position map. The new list and a
 * DiffUtil result are handed to the main thread through mServiceHandler, whose
 * RefreshHandlerCallback applies the diff or a full refresh. searchInList filters the loaded rows
 * locally and findContacts asks the client connector; both rebuild the position maps and replace
 * mValues.
 */
package smile.android.api.audio.call.addtoconference.contactlist;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.OnListFragmentInteractionListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;

/**
 * Implements SectionedAdapter so ObservableRecyclerView can ask getSectionName for the label of a
 * position; header rows and contact rows share one holder class, told apart by view type.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ContactViewHolder>
        implements ObservableRecyclerView.SectionedAdapter {
    /**
     * Rows on screen, including header rows whose ContactInfoObject has no ContactInfo;
     * collectContacts replaces the list object on the main thread, while the search methods clear
     * and refill it in place.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Snapshot of the full list taken by the first searchInList call, so each new prefix filters
     * the complete list rather than the previous result; collectContacts swaps in a fresh empty
     * list after a rebuild so the next search copies the new rows.
     */
    private List<ContactInfoObject> mSearchValues = new ArrayList<>();

    /**
     * Bound to the main looper; posted runnables swap mValues and plain messages trigger
     * RefreshHandlerCallback, and since both go through this one queue they run in the order they
     * were sent.
     */
    private final Handler mServiceHandler;
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    private final OnListFragmentInteractionListener mListener;
    /**
     * One map per bucket, indexed 0 to 3 like the header rows ContactInfoObject(0..3); each maps
     * an upper-case first letter to the adapter position of the first contact with that letter,
     * and insertion order follows the sorted order.
     */
    private final LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    /**
     * User ID to adapter position, filled by setMapIndex and the search methods; entries are only
     * added or overwritten, so getPosition reflects the latest build that contained that ID.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<>();
    /**
     * Contacts picked in conference mode; setChecked keeps each one at most once, matched through
     * ContactInfo equality.
     */
    private final List<ContactInfo> checkedContactInfo;
    private final boolean isConferenceMode;
    private final boolean isVideoMode;
    private final boolean isWithParkSlotsMode;
    private View mView;
    /**
     * User IDs that must not be offered: a non-slot contact whose user ID is in this list is
     * filtered out by collectContacts.
     */
    private List<String> lineInfoMembers = new ArrayList<>();
    private MyMenu adPhones;

    //for diffUtils
    List<ContactInfoObject> oldContacts = new ArrayList<>();
    /**
     * Written on the worker thread and read on the main thread by RefreshHandlerCallback; set to
     * null after a failed build so the refresh falls back to a full reload.
     */
    private DiffUtil.DiffResult productDiffResult;
    private ContactsDiffUtilCallback objectDiffUtilCallback;

    /**
     * The listener may be null: the click handlers check it before calling. Stable IDs make
     * RecyclerView use getItemId to track rows across updates.
     */
    public ContactsRecyclerViewAdapter(List<String> lineInfoMembers, OnListFragmentInteractionListener listener, boolean isConferenceMode, boolean isVideoMode, boolean isWithParkSlotsMode) {
        checkedContactInfo = new ArrayList<>();
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        this.isConferenceMode = isConferenceMode;
        this.isVideoMode = isVideoMode;
        this.isWithParkSlotsMode = isWithParkSlotsMode;
        mListener = listener;
        this.lineInfoMembers = lineInfoMembers;
        setHasStableIds(true);
        // new LinkedHashMap[4] only creates four null slots, so each map must be built here before
        // any clear, get or put touches it.
        for (int i = 0; i < mapIndexes.length; i++) {
            mapIndexes[i] = new LinkedHashMap<>();
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the row's hash code as its ID; when the list is empty, getItem returns null and the
        // current time is used instead.
        ContactInfoObject item = getItem(position);
        if (item == null) return System.currentTimeMillis();
        return (item.hashCode());
    }

    public void updateContactList() {
        updateContactList("");
    }

    public void updateContactList(String request) {
        // With no connector nothing is rebuilt and the rows on screen stay as they are.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) return;
        collectContacts(request);
    }

    @Override
    public int getItemViewType(int pos) {
        // Header rows carry no ContactInfo and get the empty type, which onCreateViewHolder turns
        // into the section-title layout.
        if (getItem(pos).getContactInfo() != null) {
            return VIEW_CONTACT_TYPE;
        } else {
            return VIEW_EMPTY_TYPE;
        }
    }

    /**
     * Sorts in place with the default-locale Collator, placing every name whose first character
     * passes isLatin after every name that does not; for example, a Cyrillic name sorts before
     * "Anna", while "anna" and "Bob" are compared by the collator alone.
     */
    private void sort(List<ContactInfoObject> listValues) {
        Collections.sort(listValues, new Comparator() {
            final Collator usCollator = Collator.getInstance();

            public int compare(Object a, Object b) {
                // PRIMARY strength ignores case and accent differences, so "anna" and "Anna"
                // compare as equal and keep the stable order of Collections.sort.
                usCollator.setStrength(Collator.PRIMARY);
                ContactInfoObject cnt1 = ((ContactInfoObject) a);
                ContactInfoObject cnt2 = ((ContactInfoObject) b);
                // isLatin reads charAt(0), so each name compared here must be non-empty or a
                // StringIndexOutOfBoundsException is thrown.
                if (isLatin(cnt1.toString()) && !isLatin(cnt2.toString())) {
                    return 1;
                } else if (!isLatin(cnt1.toString()) && isLatin(cnt2.toString())) {
                    return -1;
                } else {
                    return usCollator.compare(cnt1.toString(), cnt2.toString());
                }
            }
        });
    }

    private boolean isMember(ContactInfo contactInfo) {
        return ((contactInfo.getState() != -1)
                && (contactInfo.getStatus() != 3)
                && ((contactInfo.getStatus() >= 1) && (contactInfo.getStatus() <= 5))
                || (contactInfo.getStatus() == 16)
                || contactInfo.isAdmin());
    }

    //checks whether the first character is a Latin letter, a digit or an ASCII punctuation sign
    private boolean isLatin(String text) {
        char isLat = text.charAt(0);
        // For example, '@' (64) and '[' (91) fall outside all three ranges and are treated as
        // non-Latin.
        return (isLat >= 65 && isLat <= 90) || (isLat >= 97 && isLat <= 122) || (isLat >= 33 && isLat <= 57);
    }

    /**
     * The build starts only while mValues is empty, that is on the first load or after the list
     * was cleared; on a populated list this call does nothing.
     */
    private void collectContacts(String newFilter) {
        newFilter = newFilter.toLowerCase().trim();
        if (mValues.size() == 0) {
            // Reading the singleton's contacts and computing the diff run off the main thread;
            // only the list swap and the adapter notification are posted back.
            UpdateThreadPoolManager.getInstance().execute(() -> {
                if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                    // Without a connector the rows are cleared on the main thread, and the message
                    // sent at the end still triggers a refresh.
                    mServiceHandler.post(() -> {
                        mValues.clear();
                        notifyDataSetChanged();
                    });
                } else {
                    try {
                        List<ContactInfoObject> buildContactList = new ArrayList<>();
                        List<String> contactNames = new ArrayList<>();
                        // Because the build only starts when mValues was empty, this snapshot is
                        // normally empty too, which makes RefreshHandlerCallback choose
                        // notifyDataSetChanged.
                        oldContacts.clear();
                        oldContacts.addAll(mValues);
                        List<ContactInfoObject> parkingSlots = new ArrayList<>();
                        List<ContactInfoObject> favorites = new ArrayList<>();
                        List<ContactInfoObject> groups = new ArrayList<>();
                        List<ContactInfoObject> others = new ArrayList<>();
                        // A contact is kept only if it can receive calls, has a non-null,
                        // non-empty name, a non-empty toString and a non-null global ID.
                        ClientSingleton.getClassSingleton().getContactInfosStream()
                                .filter(contactInfo -> contactInfo.canReceiveCalls()
                                        && contactInfo.getName() != null
                                        && !contactInfo.getName().isEmpty()
                                        && !contactInfo.toString().isEmpty()
                                        && contactInfo.getGlobalId() != null)
                                .filter(contactInfo -> {
                                    // Slots appear only in park-slot mode, and the lineInfoMembers
                                    // exclusion applies to non-slot contacts only.
                                    if (!isWithParkSlotsMode && contactInfo.isSlot())
                                        return false;
                                    if (!contactInfo.isSlot()
                                            && !lineInfoMembers.isEmpty()
                                            && (lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))))
                                        return false;
                                    else
                                        return true;
                                })
                                .filter(contactInfo -> ClientSingleton.getClassSingleton().getContactStatus(contactInfo) != 3)
                                .map(ContactInfoObject::new)
                                .forEach(cnt -> {
                                    // The bucket chain below is first-match: a parking slot whose
                                    // state is not 8 goes to slots, then favorites, then members
                                    // of a list, and everything else goes to others, so each
                                    // contact lands in exactly one bucket.
                                    contactNames.add(ClientSingleton.getClassSingleton().getUserID(cnt.getContactInfo()));
                                    //parking slot/other slot
                                    if (cnt.isParkingSlot() && (cnt.getState() != 8)) {
                                        parkingSlots.add(cnt);
                                    }
                                    //favorites (not slot)
                                    else if (cnt.isFavorite() && !cnt.isParkingSlot()) {
                                        favorites.add(cnt);
                                    }
                                    //groups
                                    else if (cnt.isMemberOfList()) {
                                        groups.add(cnt);
                                    }//other contacts (not groups)
                                    else {
                                        others.add(cnt);
                                    }
                                });

                        // The letter maps are cleared before refilling so letters from an earlier
                        // build cannot point at stale positions.
                        for (LinkedHashMap<String, Integer> integerLinkedHashMap : mapIndexes) {
                            integerLinkedHashMap.clear();
                        }
                        if (!parkingSlots.isEmpty()) {
                            // The header goes in first, so the size passed to setMapIndex is the
                            // position of the bucket's first contact; with two slots, the header
                            // is at 0 and the slots at 1 and 2, the favorites header is at 3 and
                            // the first favorite at 4.
                            buildContactList.add(new ContactInfoObject(0));
                            setMapIndex(parkingSlots, mapIndexes[0], buildContactList.size());
                            buildContactList.addAll(parkingSlots);
                        }

                        if (!favorites.isEmpty()) {
                            buildContactList.add(new ContactInfoObject(1));
                            // setMapIndex sorts the bucket in place, which is why it must run
                            // before addAll copies the bucket into the list.
                            setMapIndex(favorites, mapIndexes[1], buildContactList.size());
                            buildContactList.addAll(favorites);
                        }
                        if (!groups.isEmpty()) {
                            buildContactList.add(new ContactInfoObject(2));
                            setMapIndex(groups, mapIndexes[2], buildContactList.size());
                            buildContactList.addAll(groups);
                        }
                        if (!others.isEmpty()) {
                            buildContactList.add(new ContactInfoObject(3));
                            setMapIndex(others, mapIndexes[3], buildContactList.size());
                            buildContactList.addAll(others);
                        }
                        // A new list object, so oldContacts and the new rows are distinct lists for
                        // DiffUtil. mValues is replaced on the main thread.
                        objectDiffUtilCallback = new ContactsDiffUtilCallback(oldContacts, buildContactList);
                        // The diff compares the snapshot with the new rows through
                        // ContactsDiffUtilCallback, still on the worker thread.
                        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                        // The swap is posted so RecyclerView only ever sees mValues change on the
                        // main thread; it is queued before the message sent below, so the refresh
                        // already finds the new list.
                        mServiceHandler.post(() -> mValues = buildContactList);
                        // Dropping the old search snapshot makes the next searchInList copy the
                        // freshly built rows.
                        if (!mSearchValues.isEmpty()) {
                            mSearchValues = new ArrayList<>();
                        }
                    } catch (Exception ex) {
                        // mValues keeps its old content; clearing the diff makes the refresh below
                        // reload the whole list instead of applying a partial result.
                        ClientSingleton.errorToLog(ex);
                        productDiffResult = null;
                    }
                }
                // Sent on every path, including no connector and a failed build, so the main
                // thread always refreshes once per build.
                Message message = mServiceHandler.obtainMessage();
                mServiceHandler.sendMessage(message);
            });
        }
    }


    /**
     * Sorts the bucket in place, then records, for each first letter, the position of its first
     * contact, and records every contact's user ID. For example, with ["Alex", "Anna", "Bob"] and
     * contactsSize 4, the map gets A→4 and B→6, and the three user IDs get 4, 5 and 6.
     */
    private void setMapIndex(List<ContactInfoObject> checkList, LinkedHashMap<String, Integer> targetMap, int contactsSize) {
        sort(checkList);
        for (int i = 0; i < checkList.size(); i++) {
            ContactInfoObject cnt = checkList.get(i);
            String name = cnt.toString();
            // Upper-casing makes "anna" and "Alex" share the key "A"; an empty or null name gets
            // no letter entry but still gets a user-ID position.
            String ch = (name != null && !name.isEmpty()) ? String.valueOf(name.charAt(0)).toUpperCase() : null;
            if ((ch != null) && !targetMap.containsKey(ch)) {
                targetMap.put(ch, contactsSize + i);
            }
            contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(cnt), contactsSize + i);
        }
    }

    public int getPosition(String contactName) {
        // Returns -1 for a user ID that no build or search has placed.
        return contactsIndexes.get(contactName) == null ? -1 : contactsIndexes.get(contactName);
    }

    public List<ContactInfoObject> getValues() {
        // Returns the adapter's current list object; collectContacts later replaces that object,
        // so a kept reference can fall behind.
        return mValues;
    }

    private String getSection(ContactInfoObject item) {
        String nm = item.toString();
        // An empty name yields an empty section, which isContainsKey will only match if some map
        // stored "" as a key.
        if (nm.length() == 0) return "";
        return nm.substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getSelectedContacts() {
        return checkedContactInfo;
    }

    /**
     * Adds or removes the contact and redraws only the given row; the position is the one captured
     * when the row was bound.
     */
    private void setChecked(ContactInfo contactInfo, int position, boolean isChecked) {
        if (contactInfo == null)
            return;
        if (isChecked) {
            if (!checkedContactInfo.contains(contactInfo))
                checkedContactInfo.add(contactInfo);
        } else {
            checkedContactInfo.remove(contactInfo);
        }
        notifyItemChanged(position);
    }

    public boolean isChecked(ContactInfo contactInfo) {
        return contactInfo != null && checkedContactInfo.contains(contactInfo);
    }



    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addcontacts_item, parent, false);
            return new ContactViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addempty_item, parent, false);
            return new ContactViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        // Header holders are skipped here, so their title is not set by this method. For contact
        // rows, the letter label is shown only when this position is the first of its letter in
        // some bucket map.
        ContactInfoObject item = getItem(position);
        if (item != null && !holder.isEmpty) {
            if (item.getContactInfo() != null) {
                holder.mItem = item;
                String section = getSection(holder.mItem);
                holder.bind(position, section, isContainsKey(section, position));
            }
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
        // With no payload a full bind runs; otherwise only the parts named by the integer payloads
        // are refreshed and click handlers stay as bound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ContactInfoObject item = getItem(position);
            if (item.getContactInfo() != null) {
                holder.mItem = item;
                String section = getSection(holder.mItem);
                holder.setSectionName(section, isContainsKey(section, position));
                for (Object payload : payloads) {
                    // Each payload is unboxed as an int, so anything other than an Integer would
                    // throw ClassCastException; 0 refreshes the avatar, 1 the status line, 9 the
                    // name and 3 the state icon, and other values are ignored.
                    switch ((int) payload) {
                        case 0:
                            holder.updateAvatar();
                            break;
                        case 1:
                            holder.setStatus();
                            break;
                        case 9:
                            holder.setName();
                            break;
                        case 3:
                            holder.setState();
                            break;
                    }
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // The count includes the header rows.
        return mValues.size();
    }

    @Override
    public String getSectionName(int position) {
        // A negative position yields an empty label.
        if (position < 0) return "";
        ContactInfoObject item = getItem(position);
        // Only header rows give a label, built from the first character of their text in lower
        // case; contact rows return an empty string.
        if (item.getContactInfo() != null) return "";
        return item.toString().substring(0, 1).toLowerCase();
    }


    @Override
    public void onViewRecycled(final ContactViewHolder holder) {
        // Clearing the listeners keeps a recycled holder from acting on its old contact; bind sets
        // them again.
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {
        // Avatar and state icon are refreshed on every attach; on header holders both views are
        // null and both calls return at once.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public ContactInfoObject getItem(int position) {
        // An empty list gives null; an index past the end throws IndexOutOfBoundsException from
        // List.get.
        if (mValues.isEmpty())
            return null;
        return mValues.get(position);
    }

    /**
     * Inner class, so its handlers use the adapter's mode flags, isChecked and setChecked
     * directly.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public boolean isEmpty = false;
        public View mView;
        public AvatarImageView ivAvatar;
        public TextView tvUserName;
        public TextView tvUserGroup;
        public TextView tvUserNameSingle;
        public TextView mSectionName;
        public LinearLayout llUserNameSingle;
        public LinearLayout llUserNameDouble;
        public ContactInfoObject mItem;
        public MyImageView ivContactState;
        private MyImageView cbSelectItem;
        private LinearLayout llContactState;
        private int position;
        private OnListFragmentInteractionListener mListener;
        public boolean isShowSelection;

        /**
         * Header holder: only the section title is looked up, so the null checks in setName,
         * setStatus, setState and updateAvatar make those calls return early.
         */
        public ContactViewHolder(View view) {
            super(view);
            mView = view;
            mSectionName = (TextView) mView.findViewById(R.id.section_title);
            isEmpty = true;
        }

        public ContactViewHolder(View view, OnListFragmentInteractionListener mListener) {
            super(view);
            mView = view;
            ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
            ivContactState = (MyImageView) view.findViewById(R.id.ivSessionState);
            llContactState = (LinearLayout) view.findViewById(R.id.llContactState);
            llUserNameSingle = (LinearLayout) view.findViewById(R.id.llUserNameSingle);
            llUserNameDouble = (LinearLayout) view.findViewById(R.id.llUserNameDouble);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvUserNameSingle = (TextView) view.findViewById(R.id.tvUserNameSingle);
            tvUserGroup = (TextView) view.findViewById(R.id.tvUserGroup);
            mSectionName = (TextView) view.findViewById(R.id.section_title);
            this.mListener = mListener;
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
        }

        /**
         * The position is captured into the click handler and passed to setChecked for
         * notifyItemChanged. In conference mode a tap toggles the checkmark; otherwise a tap
         * reports the contact through onTransferCall and a long press through
         * onListLongClickFragmentInteraction.
         */
        public void bind(final int position, String currentSection, boolean isNeedShowSection) {
            this.isShowSelection = isNeedShowSection;
            setName();
            setState();
            setStatus();
            setSectionName(currentSection, isNeedShowSection);
            if (isConferenceMode && cbSelectItem != null) {
                boolean isChecked = isChecked(mItem.getContactInfo());
                if (isChecked) {
                    cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check));
                } else {
                    cbSelectItem.setImageBitmap(null);
                }
                mView.setOnClickListener(v -> {
                    boolean _isChecked = isChecked(mItem.getContactInfo());
                    setChecked(mItem.getContactInfo(), position, !_isChecked);
                });
            } else {
                if (cbSelectItem != null) {
                    List<String> phoneNumbers = mItem.getContactInfo().getPhoneNumbers();
                    // A contact with more than one phone number shows the combined-phones icon,
                    // one or none shows the single-phone icon.
                    cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                            .getSvgBitmap(phoneNumbers.size() > 1 ? R.raw.ic_add_phone_comby : R.raw.ic_addcontact_phone));
                }
                mView.setOnClickListener(v -> {
                    if (mListener != null && mItem.getContactInfo() != null) {
                        try {
                            Intent intent = new Intent();
                            // The ContactInfo itself travels in the Intent under the key
                            // "contactId".
                            intent.putExtra("contactId", mItem.getContactInfo());
                            mListener.onTransferCall(intent);
                        } catch (Exception e) {
                            ClientSingleton.errorToLog(e);
                        }
                    }
                });
                mView.setOnLongClickListener(v -> {
                    if (mListener != null && mItem.getContactInfo() != null) {
                        mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
                    }
                    // Returning false leaves the long press unconsumed, so the view's click
                    // listener can still fire when the finger lifts.
                    return false;
                });
            }
        }

        /**
         * Refreshes every contact-dependent view except the section label and click handlers.
         */
        public void rebind() {
            setState();
            setName();
            setStatus();
            updateAvatar();
        }


        public void setName() {
            if (tvUserName == null) return;
            // Text is set through post so it runs on the view's UI thread; the single-line and
            // two-line name views always get the same text, since setStatus decides which one is
            // visible.
            tvUserName.post(new Runnable() {
                @Override
                public void run() {
                    tvUserName.setText(mItem.toString());
                }
            });
            tvUserNameSingle.post(new Runnable() {
                @Override
                public void run() {
                    tvUserNameSingle.setText(mItem.toString());
                }
            });
        }

        public void bind() {
        }

        public void setSectionName(String section, boolean isShowSection) {
            mSectionName.setText(section);
            // INVISIBLE keeps the label's space, so rows stay aligned whether or not a letter is
            // shown.
            mSectionName.setVisibility(isShowSection ? View.VISIBLE : View.INVISIBLE);
        }

        public void setStatus() {
            if (tvUserGroup == null) return;
            tvUserGroup.post(() -> {
                // Members of a list and admins always use the single-line layout and their second
                // line is not updated. For other contacts, status 0 gives an empty line, statuses
                // 1, 2, -1 and 3 give fixed strings, and any other status shows the description.
                if (!(ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())) && !mItem.getContactInfo().isAdmin()) {
                    String _text = mItem.getContactInfo().getDescription();
                    if (mItem.getStatus() == 0)
                        _text = "";
                    else if (mItem.getStatus() == 1)
                        _text = ClientSingleton.getApplicationContext().getString(R.string.requestAuth);
                    else if (mItem.getStatus() == 2)
                        _text = ClientSingleton.getApplicationContext().getString(R.string.requestWaitingForAuth);
                    else if (mItem.getStatus() == -1)
                        _text = ClientSingleton.getApplicationContext().getString(R.string.phoneBooksContacts);
                    else if (mItem.getStatus() == 3)
                        _text = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);

                    // An empty or null second line switches to the single-line layout; any text
                    // switches to the two-line layout. Visibility is changed only when it differs,
                    // to avoid needless relayouts.
                    if (_text == null || _text.isEmpty()) {
                        if (llUserNameDouble.getVisibility() == View.VISIBLE)
                            llUserNameDouble.setVisibility(View.GONE);
                        if (llUserNameSingle.getVisibility() == View.GONE)
                            llUserNameSingle.setVisibility(View.VISIBLE);
                    } else {
                        if (llUserNameDouble.getVisibility() == View.GONE)
                            llUserNameDouble.setVisibility(View.VISIBLE);
                        if (llUserNameSingle.getVisibility() == View.VISIBLE)
                            llUserNameSingle.setVisibility(View.GONE);
                    }
                    tvUserGroup.setText(_text);
                } else {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE)
                        llUserNameDouble.setVisibility(View.GONE);
                    if (llUserNameSingle.getVisibility() == View.GONE)
                        llUserNameSingle.setVisibility(View.VISIBLE);
                }
            });
        }

        public void setState() {
            if (ivContactState != null)
                ivContactState.post(() -> {
                    // A missing item is treated as state -1.
                    int state = mItem != null ? mItem.getState() : -1;
                    // The presence icon is used only when the state is not -1, the state is
                    // non-zero or the contact is a list member, the status is neither 1 nor 2, and
                    // the contact is not an admin; in every other case a call or email icon is
                    // shown instead.
                    if ((state != -1) && ((state != 0) || ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())) && (mItem.getStatus() != 1 && mItem.getStatus() != 2) && !mItem.getContactInfo().isAdmin()) {
                        int rid = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(mItem.getContactInfo());
                        // The presence area is hidden, but keeps its space, when the image cache
                        // has no icon (-1) or the contact is a parking slot.
                        if ((rid != -1) && (!mItem.isParkingSlot())) {
                            if (llContactState.getVisibility() == View.INVISIBLE) {
                                llContactState.setVisibility(View.VISIBLE);
                            }
                            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, rid);
                        } else {
                            if (llContactState.getVisibility() == View.VISIBLE) {
                                llContactState.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        if (llContactState.getVisibility() == View.INVISIBLE) {
                            llContactState.setVisibility(View.VISIBLE);
                        }
                        // A contact with a primary phone number gets the call icon; without one,
                        // it gets the email icon.
                        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState,
                                (mItem.getContactInfo().getPrimaryPhoneNumber() != null) ? R.raw.ic_call_white : R.raw.ic_email_white);
                    }
                });
        }

        public void updateAvatar() {
            // Header holders have no avatar view, so nothing is loaded for them.
            if (ivAvatar != null && mItem != null) {
                ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getContactInfo()));
            }
        }
    }

    public void searchContacts(String prefix) {
        ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass searchContacts search  prefix=" + prefix);
        // A search needs a connector and a non-empty prefix; an empty prefix leaves the list
        // unchanged.
        if (ClientSingleton.getClassSingleton().getClientConnector() != null && !prefix.isEmpty()){
            findContacts(prefix);
        }
    }

    /**
     * Synchronized on the adapter. It mutates mValues and calls notifyDataSetChanged directly, so
     * it must be called on the main thread.
     */
    public synchronized void searchInList(String prefix) {
        try {
            if (mSearchValues.isEmpty())
                mSearchValues.addAll(mValues);
            List<ContactInfoObject> contacts = new ArrayList<>();
            // Spaces and parentheses are stripped so formatted numbers match; "(495) 123 45"
            // becomes "49512345".
            prefix = (prefix != null && !prefix.isEmpty()) ? prefix.replaceAll("\\s+|\\(|\\)", "") : prefix;
            contacts = ClientSingleton.getClassSingleton().getContactInfoObjectList(mSearchValues, prefix);
            ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass Contacts doInBackground contacts=" + contacts.size());
            // Uses the natural ordering of ContactInfoObject, not the Latin-last collator that
            // collectContacts uses.
            Collections.sort(contacts);
            for (LinkedHashMap<String, Integer> integerLinkedHashMap : mapIndexes) {
                integerLinkedHashMap.clear();
            }
            // All letters of the result are stored in mapIndexes[2], and positions are indexes
            // into the filtered list.
            for (int i = 0; i < contacts.size(); i++) {
                ContactInfoObject cnt = contacts.get(i);
                // substring(0, 1) requires every matched name to be non-empty.
                String section = cnt.toString().substring(0, 1).toUpperCase();
                if (!mapIndexes[2].containsKey(section))
                    mapIndexes[2].put(section, i);
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(cnt), i);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
            mValues.clear();
            mValues.addAll(contacts);
            notifyDataSetChanged();
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }

    /**
     * Queries the connector on a new thread, removes duplicate user IDs keeping the first, sorts
     * the matches and rebuilds mapIndexes[2] and contactsIndexes. Only then does it post the list
     * swap to the main looper.
     */
    private void findContacts(String prefix) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfoObject> contacts = new ArrayList<>();
                try {
                        List<String> uidList = new ArrayList<>();
                        // Any exception from the connector is printed, and whatever was collected
                        // before it, possibly nothing, is still indexed.
                        List<ContactInfo> finded = ClientSingleton.getClassSingleton().getClientConnector().findContacts(prefix, 0, 20);
                        ClientSingleton.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + finded);
                        for (int i = 0; i < finded.size(); i++) {
                            ContactInfo contactInfo = finded.get(i);
                            // A contact whose user ID was already taken is skipped, so each user
                            // appears at most once.
                            if (uidList.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)))
                                continue;
                            contacts.add(new ContactInfoObject(contactInfo));
                            uidList.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Collections.sort(contacts);
                mapIndexes[2].clear();
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfoObject cnt = contacts.get(i);
                    String name = cnt.toString();
                    // Names of one character get no section letter, only a user-ID position.
                    if (name.length() > 1) {
                        String section = name.substring(0, 1).toUpperCase();
                        if (!isContainsKey(section, i))
                            mapIndexes[2].put(section, i);
                    }
                    contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(cnt), i);
                }

                ClientSingleton.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
                // mValues and notifyDataSetChanged may only change on the main thread, hence the
                // post to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A search with no results leaves the current rows on screen.
                        if (contacts.size() > 0) {
                            mValues.clear();
                            mValues.addAll(contacts);
                            notifyDataSetChanged();
                        }
                        ClientSingleton.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done mValues=" + mValues);
                    }
                });

            }
        }).start();

    }

    /**
     * True only when some bucket map stores exactly position i for this letter, meaning i is the
     * first row of that letter in its bucket. For example, with "B"→7 in mapIndexes[1], position 7
     * shows "B" and position 8 does not.
     */
    private boolean isContainsKey(String section, int i) {
        boolean res = false;
        for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
            int cntValue = mapIndex.get(section) != null ? mapIndex.get(section) : -1;
            res = (cntValue == i) ? true : false;
            if (res) break;
        }
        return res;
    }

    /**
     * Handles on the main thread the message collectContacts sends after each build.
     */
    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            {
                // The diff is applied only when there was an old snapshot and a diff result;
                // otherwise the whole list is reloaded.
                if (oldContacts.isEmpty() || productDiffResult == null)
                    ContactsRecyclerViewAdapter.this.notifyDataSetChanged();
                else
                    productDiffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);
            }
            // Returning true marks the message as handled, so the Handler does not pass it on to
            // handleMessage.
            return true;
        }
    }
}
