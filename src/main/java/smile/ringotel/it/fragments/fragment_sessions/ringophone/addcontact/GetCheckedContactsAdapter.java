/*
 * Backs a RecyclerView list of contacts and sessions that the user ticks. Ticked items live in
 * checked and visible rows in mValues. Except in public-phone-book mode, setContacts runs
 * AsyckTaskClass off the main thread. That task filters and dedupes the source contacts, sorts
 * members first and then by text, and builds a letter-to-first-position index. onPostExecute swaps
 * in the results, pre-ticks members and redraws the list, and onBindViewHolder uses the index to
 * tell each holder whether its row starts a letter section.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;

public class GetCheckedContactsAdapter extends RecyclerView.Adapter<ViewHolder>{

    /**
     * Rows currently shown; each background load replaces them all, and getValues hands out this
     * same list.
     */
    private final List mValues = new ArrayList();
    /**
     * Ticked items; lookups use equals, so a tick survives a reload when the reloaded item
     * compares equal.
     */
    private final List checked = new ArrayList();
    private final List<ContactInfo> members = new ArrayList<ContactInfo>();
    /**
     * Maps an uppercase first letter to the position of its first row; a row is told it starts a
     * section only when its position equals this value.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<String, Integer>();
    /**
     * True when a member list was supplied, even if the constructor later empties that list.
     */
    private boolean withMembers = false;


    private final OnAddContactListener mListener;

    public boolean isWithMembers() {
        return withMembers;
    }

    private ArrayList<String> mSectionList;
    private String[] mSections;

    public GetCheckedContactsAdapter(List<ContactInfo> contacts, List<ContactInfo> mem, OnAddContactListener listener, boolean onlyPublicPhoneBook) {
        mListener = listener;
        // contacts is declared further down, but field initializers run before the constructor
        // body, so the list already exists here.
        this.contacts.addAll(contacts);
        members.addAll(mem);
        withMembers = !members.isEmpty();

        // A lone member who is the signed-in user is dropped, so that user is neither pre-ticked
        // nor sorted first; withMembers was computed earlier and stays true.
        if (members.size() == 1 && members.get(0).getUserID().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) members.clear();

        // Public-phone-book mode shows the given contacts unfiltered and unsorted and leaves the
        // index empty, so no row is flagged as a section start.
        if (onlyPublicPhoneBook) {
            mValues.addAll(contacts);
            notifyDataSetChanged();
        } else setContacts();

    }
    public void setContacts() {
        setContacts("");
    }

    private final List contacts = new ArrayList();
    public void setContacts(String search) {

        // Without a client connector no load runs and the list keeps its current rows.
        if(ClientSingleton.getClassSingleton().getClientConnector() == null) return;
        // Each call runs a fresh task with its own index map, which onPostExecute then installs as
        // the adapter's index.
        AsyckTaskClass asyckTaskClass = new AsyckTaskClass();
        asyckTaskClass.execute(search);



    }
    public void addContact(Object data) {
        mListener.onAddContact(data);
    }
    public void unCheck() {
        checked.clear();
        // The index is rebuilt from getName before the full redraw.
        fillSections();
        notifyDataSetChanged();
    }
    /**
     * Ticks each visible row, then rebuilds the section index and redraws every row.
     */
    public void setCheckedAll() {
        for (int i = 0; i < mValues.size(); i++) {
            checked.add(mValues.get(i));
        }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds mMapIndex from row names: each uppercase first letter maps to the first row that
     * carries it, and one-character names add no key. mSections holds the letters sorted, e.g.
     * rows Zed, Anna, Amy give Z→0, A→1 and sections [A, Z].
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < mValues.size(); i++) {
            String fruit = ((ContactInfo) mValues.get(i)).getName();
            if (fruit.length() > 1) {
                String ch = fruit.substring(0, 1);
                ch = ch.toUpperCase();
                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        mSections = new String[sectionList.size()];
        mSectionList = sectionList;
        sectionList.toArray(mSections);
    }

    /**
     * Uses toString rather than getName; empty text gives an empty string, which matches no index
     * key.
     */
    private String  getSection(Object contact) {
        String name = contact.toString();
        if (name.length() == 0) return "";
        return name.substring(0, 1).toUpperCase();
    }
    public List<ContactInfo> getValues() {return mValues;}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Object item = getItem(position);
        String section = getSection(item);
        holder.mItem = item;
        // A letter missing from the index yields -1, which no position equals, so the holder gets
        // false for that row.
        int branchPos  = mMapIndex.get(section) != null ? mMapIndex.get(section) : -1;
        holder.bind(section, branchPos == position, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
    public Object getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Unticking removes the item whether or not it is a member; ticking adds it only if it is
     * absent. Only the row at pos is redrawn, so pos must be the item's current position.
     */
    public void setChecked(Object user_id, int pos, boolean value) {

        Object item = user_id;
        if (!value) {
            if (members.contains(user_id) || !value && checked.size() == 1) {
                checked.remove(item);
            } else {
                checked.remove(item);
            }
        } else if (!checked.contains(item)) {
            checked.add(item);
        }
        notifyItemChanged(pos);
    }
    public boolean isChecked(Object user_id) {
        Object item = user_id;
        return checked.contains(item);
    }
    /**
     * Returns the live list, so any change the caller makes also changes the adapter's ticks.
     */
    public List getCheckedContacts() {
        return checked;
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List> {
        private final LinkedHashMap<String, Integer> index = new LinkedHashMap<String, Integer>();

        @Override
        protected List doInBackground(String... voids) {

            // Only the first argument is read, as the search text.
            String search = voids[0];
            List users = new ArrayList();

            try {
                //check for duplicate and others
                List ids = new ArrayList();
                for (int i = 0; i < contacts.size(); i++) {
                    Object cont = contacts.get(i);
                    if (cont instanceof ContactInfo) {
                        ContactInfo contact = (ContactInfo) cont;
                        //set restrictions
                        boolean checkID = !ids.contains(ClientSingleton.getClassSingleton().getUserID(contact));
                        boolean checkName = contact.getName() != null && !contact.getName().equals("") && contact.getName().length() != 0;
                        boolean checkState = MobileApplication.getContactStatus(contact) != -1 || contact.getState() != -1;
                        boolean check2 = MobileApplication.getContactStatus(contact) != 0;
                        boolean checkFired = MobileApplication.getContactStatus(contact) != 3;
                        boolean checkDel = MobileApplication.getContactStatus(contact) != 1 && MobileApplication.getContactStatus(contact) != 2;
                        boolean checkAdmin = !contact.isAdmin();
                        // Keeps a contact only if its user ID is new, its name is non-empty, it is
                        // not an admin, and getContactStatus is none of 0, 1, 2 or 3; a status of
                        // -1 passes only when getState is not -1.
                        if (checkID && checkName && checkState && checkDel && check2 && checkFired && checkAdmin) {
                            // A null or empty search keeps every contact that passed; otherwise
                            // the search must appear in the lowercased text, name, username or
                            // number.
                            if (search != null && !search.isEmpty()) {
                                if (contact.toString() != null && contact.toString().toLowerCase().contains(search)
                                        || contact.getName() != null && contact.getName().toLowerCase().contains(search)
                                        || contact.getUsername() != null && contact.getUsername().toLowerCase().contains(search)
                                        || contact.getNumber() != null && contact.getNumber().toLowerCase().contains(search)
                                ) {
                                    // An ID is recorded only for contacts actually added, so a
                                    // filtered-out entry does not block a later one with the same
                                    // ID.
                                    ids.add(ClientSingleton.getClassSingleton().getUserID(contact));
                                    users.add(cont);
                                }
                            } else {
                                ids.add(ClientSingleton.getClassSingleton().getUserID(contact));
                                users.add(cont);
                            }
                        }
                    } else {
                        // Entries that are not ContactInfo are treated as SessionInfo and kept on
                        // a new session ID alone, skipping the other filters and the search.
                        SessionInfo session = (SessionInfo)cont;
                        if (!ids.contains(session.getSessionId())) {
                            ids.add(session.getSessionId());
                            users.add(session);
                        }
                    }
                }
                Collections.sort(users, new CustomComparator());

                // Built from toString of the sorted rows under the fillSections rules. Because
                // members sort first, a letter seen among them keeps its member position: members
                // [Zed] and others [Anna, Zoe] give Z→0, A→1, and Zoe is not flagged.
                index.clear();
                for (int i = 0; i < users.size(); i++) {
                    String fruit = users.get(i).toString();
                    if (fruit.length() > 1) {
                        String ch = fruit.substring(0, 1);
                        ch = ch.toUpperCase();
                        if (!index.containsKey(ch)) {
                            index.put(ch, i);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // Any failure yields an empty list, which onPostExecute shows in place of the old
                // rows.
                users = new ArrayList();
                e.printStackTrace();
            } catch (Exception e) {
                users = new ArrayList();
                e.printStackTrace();

            }


            return users;
        }

        ContactsDiffUtilCallback objectDiffUtilCallback;
        private DiffUtil.DiffResult productDiffResult;

        @Override
        protected void onPostExecute(List objectList) {
            super.onPostExecute(objectList);
            if (objectList == null) return;
            try {

                mValues.clear();
                mValues.addAll(objectList);
                // The adapter takes this task's map as its index.
                mMapIndex = index;

                // Each visible member is ticked and each visible non-member unticked, so a reload
                // drops ticks on non-members and restores them on members.
                if (withMembers) {
                    if (!members.isEmpty()) {
                        for (int i = 0; i < mValues.size(); i++) {
                            ContactInfo con = (ContactInfo)mValues.get(i);
                            if (members.contains(con)) {
                                if (!checked.contains(con)) checked.add(con);
                            } else {
                                checked.remove(con);
                            }
                        }
                    }
                }
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else productDiffResult.dispatchUpdatesTo(GetCheckedContactsAdapter.this);

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // Sits outside the try, so the list is redrawn even when the update above threw.
            notifyDataSetChanged();
        }
    }

    /**
     * Membership is tested with members.contains, i.e. equals. Within each group, order is by
     * toString, which is case-sensitive, so Zed sorts before anna.
     */
    class CustomComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            //сперва участники беседы, затем все по алфавиту
            if (members.contains(o1) && members.contains(o2)) {
                return o1.toString().compareTo(o2.toString());
            } else if (members.contains(o1) && !members.contains(o2)) {
                return -1;
            } else if (!members.contains(o1) && members.contains(o2)) {
                return 1;
            } else {
                return o1.toString().compareTo(o2.toString());
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
       // Lets the holder refresh its state each time its row comes on screen, before the
       // superclass hook runs.
       holder.updateHolder();
        super.onViewAttachedToWindow(holder);
    }
}
