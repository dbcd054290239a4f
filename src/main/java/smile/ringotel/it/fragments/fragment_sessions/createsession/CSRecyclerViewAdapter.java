/*
 * Feeds the create-session RecyclerView with AddItemObject rows and marks the first row of each
 * starting letter so that row shows a section header. setContacts starts a background task that
 * fetches the filtered list from MobileApplication and builds a letter-to-first-position index off
 * the main thread. onPostExecute then swaps in both the rows and the index on the UI thread and
 * redraws. onBindViewHolder compares each position with that index to decide whether its holder
 * shows the letter, and nothing is loaded while the client connector is null.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.R;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CSRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Rows currently shown; the list object itself is kept and only its contents are replaced, on
     * the UI thread.
     */
    private final List<AddItemObject> mValues = new ArrayList<>();
    /**
     * Maps each upper-cased first letter to the position of its first row; after each load it is
     * replaced whole by the task's index.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private String[] mSections;
    private ArrayList<String> mSectionList;
    private final OnSessionsListener mListener;
    private DiffUtil.DiffResult productDiffResult;

    public CSRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    /**
     * Each call starts a fresh background load for the given pattern.
     */
    public void setContacts(String pattern) {
        if (MobileApplication.getInstance().getClientConnector() == null) return;
        new AsyckTaskClass().execute(pattern);
    }

    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            String sName = mValues.get(i).toString();
            if (sName.length() > 1) {
                String sA = sName.substring(0, 1).toUpperCase();
                if (!mMapIndex.containsKey(sA)) {
                    mMapIndex.put(sA, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * Returns the upper-cased first character of the item's text, or an empty string for empty
     * text, which never has an index entry.
     */
    private String getSection(AddItemObject item) {
        String section;
        String title = item.toString();
        if (title.length() == 0) return "";
        section = title.substring(0, 1).toUpperCase();
        return section;
    }

    public List<AddItemObject> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AddItemObject item = getItem(position);
        String section = getSection(item);
        holder.mItem = item;
        // the section header is shown only on the first item of its letter
        boolean showSection = section != null && (mMapIndex.get(section) != null && mMapIndex.get(section) == position);
        holder.bind(section, showSection);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Loads the rows in doInBackground and applies them in onPostExecute; mNewIndex is built off
     * the UI thread and only then handed to the adapter.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List<AddItemObject>> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        private final LinkedHashMap<String, Integer> mNewIndex = new LinkedHashMap<>();

        @Override
        protected List<AddItemObject> doInBackground(String... strings) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");
            String pattern =  strings[0];
            List<AddItemObject> newList;
            try {
                // Any exception while fetching or indexing yields an empty list, which clears the
                // adapter instead of keeping the old rows.
                newList = MobileApplication.getAddItemsObjectList(pattern);
                mNewIndex.clear();
                for (int i = 0; i < newList.size(); i++) {
                    String sName = newList.get(i).toString();
                    // Names of one character or less get no index entry, so they never show a
                    // header; for example a row named "Anna" at position 4 maps "A" to 4 when no
                    // earlier row starts with A.
                    if (sName.length() > 1) {
                        String sA = sName.substring(0, 1).toUpperCase();
                        if (!mNewIndex.containsKey(sA)) {
                            mNewIndex.put(sA, i);
                        }
                    }
                }
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + newList.size());
           } catch (IndexOutOfBoundsException e) {
                newList = new ArrayList<>();
                e.printStackTrace();
           } catch (Exception e) {
               newList = new ArrayList<>();
               e.printStackTrace();
           }
            return newList;
        }

        private boolean isMember(ContactInfo contactInfo) {
           return (MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5) || MobileApplication.getContactStatus(contactInfo) == 16;
        }

        @Override
        protected void onPostExecute(List<AddItemObject> searchObjectList) {
            super.onPostExecute(searchObjectList);
            if (searchObjectList == null) return;
            try {
                mValues.clear();
                mValues.addAll(searchObjectList);
                // The adapter takes over the task's map object itself, so later reads in
                // onBindViewHolder see exactly the index built for these rows.
                mMapIndex = mNewIndex;
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else {
                    productDiffResult.dispatchUpdatesTo(CSRecyclerViewAdapter.this);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // Runs after the try block as well, so the list is redrawn even if applying the new
            // rows threw.
            notifyDataSetChanged();
        }
    }
}
