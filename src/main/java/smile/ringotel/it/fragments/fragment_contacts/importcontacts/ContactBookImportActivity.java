/*
 * Shows a checkable list of contacts to import, built in code: title, select-all box, Import
 * button, progress bar, empty text, and a RecyclerView filling the rest. onCreate starts one load,
 * either from the phone's address book through ContactBookPhones or, with a serviceId extra, from
 * the server on a pool thread. Each result goes to ImportAdapter.updateList, which swaps the rows
 * on the UI thread and calls back through IFrameAction to hide the progress bar, switch the empty
 * text and report the check count. That count drives the title, the Import button and the
 * select-all box. Import uploads the checked rows and closes the screen on success.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;

/**
 * Imports contacts from the phone's address book: the contacts with numbers are listed with
 * checks (all, or the one whose local id is the extra "contactId", checked first); Import saves
 * the checked ones as the user's contacts on the server and finishes with RESULT_OK. With the
 * extra "withDownLoad" false the list is only shown, with nothing to check or import. Opened for
 * an outside service (extra "serviceId", titled by "title"), the list holds the service's
 * contacts, got from the server, imported the same way.
 */
public class ContactBookImportActivity extends BaseActivity implements IFrameAction {

    private TextView tvTitle;
    private TextView tvEmpty;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private Button btnImport;
    private CheckBox cbSelectAll;
    private ImportAdapter adapter;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serviceId = getIntent().getStringExtra("serviceId");
        // For a service screen the title is whatever the "title" extra holds, which may be null.
        title = serviceId == null ? getString(R.string.contact_phones) : getIntent().getStringExtra("title");

        tvTitle = new TextView(this);
        tvTitle.setText(title);
        cbSelectAll = new CheckBox(this);
        cbSelectAll.setText(R.string.select_all);
        // The adapter is created further down in onCreate, before any click can arrive.
        cbSelectAll.setOnClickListener(v -> adapter.selectAll(cbSelectAll.isChecked()));
        btnImport = new Button(this);
        btnImport.setText(R.string.import_contacts);
        // Stays disabled until setSelectedContactsCount reports at least one checked row.
        btnImport.setEnabled(false);
        btnImport.setOnClickListener(v -> importChecked());
        progressBar = new ProgressBar(this);
        tvEmpty = new TextView(this);
        tvEmpty.setText(R.string.no_contacts);
        tvEmpty.setVisibility(View.GONE);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ImportAdapter(this);
        recyclerView.setAdapter(adapter);
        // The extra defaults to true, so only an explicit false gives the read-only list: no
        // select-all, no Import, and rows without check marks or taps.
        if (!getIntent().getBooleanExtra("withDownLoad", true)) {
            cbSelectAll.setVisibility(View.GONE);
            btnImport.setVisibility(View.GONE);
            adapter.checkable = false;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tvTitle);
        layout.addView(cbSelectAll);
        layout.addView(btnImport);
        layout.addView(progressBar);
        layout.addView(tvEmpty);
        // Zero height with weight 1 makes the list take all the height left after the views above
        // it.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        if (serviceId == null) {
            // ContactBookPhones reads the address book and hands each list it builds to
            // updateList.
            ContactBookPhones.getContactBookPhones(this, adapter::updateList);
        } else {
            ThreadPoolManager.getInstance().execute(() -> {
                List<ContactInfo> contacts = new ArrayList<>();
                try {
                    // On failure the empty list created above is still posted, so the progress bar
                    // hides and the empty text shows under the alert.
                    contacts = ClientSingleton.getClassSingleton().getClientConnector().getServiceContacts(serviceId);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                    ClientSingleton.showAlert(this, e.getMessage(), title);
                }
                adapter.updateList(contacts);
            });
        }
    }

    private void importChecked() {
        List<ContactInfo> checked = new ArrayList<>();
        // Walks mValues rather than checkedInfo, so the upload keeps the list's order. contains
        // compares with equals.
        for (ContactInfo contact : adapter.mValues) {
            if (adapter.checkedInfo.contains(contact)) {
                checked.add(contact);
            }
        }
        // The button stays disabled while the upload runs, so a second tap cannot start another
        // upload.
        btnImport.setEnabled(false);
        setProgressBarVisibility(View.VISIBLE);
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().uploadContacts(checked, false);
                // Closing must run on the UI thread, and the result is set just before it.
                runOnUiThread(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
                // On failure the screen stays open: the progress bar is hidden, Import is enabled
                // again for another try, and the server's message is shown.
                runOnUiThread(() -> {
                    setProgressBarVisibility(View.GONE);
                    btnImport.setEnabled(true);
                    ClientSingleton.showAlert(this, e.getMessage(), title);
                });
            }
        });
    }

    @Override
    public void setListViewVisibility(boolean isEmpty) {
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public String wasUpdated() {
        // The requested row is the "contactId" extra. updateList checks the row whose local id
        // equals it on every load.
        return getIntent().getStringExtra("contactId");
    }

    @Override
    public void setSelectedObjectsCount(int count) {
        setSelectedContactsCount(count);
    }

    @Override
    public void setSelectedContactsCount(int count) {
        // With 3 rows checked the title shows the selected-count string for 3; with 0 it goes back
        // to the screen title.
        tvTitle.setText(count == 0 ? title : getString(R.string.contacts_selected, count));
        btnImport.setEnabled(count > 0);
        // The box is ticked only when at least one row exists and every row is checked. 4 of 4
        // ticks it, while 3 of 4 or 0 of 0 leaves it clear.
        cbSelectAll.setChecked(count > 0 && count == adapter.getItemCount());
    }

    /** The address book's (or the service's) contacts as checkable rows; reports to the screen through IFrameAction. */
    static class ImportAdapter extends RecyclerView.Adapter<ImportAdapter.Holder> {
        /**
         * The rows shown, replaced as a whole by updateList on the UI thread.
         */
        private final List<ContactInfo> mValues = new ArrayList<>();
        /**
         * The checked rows, held as the same objects as in mValues and changed only on the UI
         * thread.
         */
        private final List<ContactInfo> checkedInfo = new ArrayList<>();
        private final ContactBookImportActivity iFrameAction;
        /**
         * When false, rows show no check mark and ignore taps.
         */
        private boolean checkable = true;

        ImportAdapter(ContactBookImportActivity iFrameAction) {
            this.iFrameAction = iFrameAction;
        }

        /** Called from a worker thread: the address book's, once before the icons load and once after. */
        void updateList(List<ContactInfo> contacts) {
            // Copies on the calling thread. The swap itself runs on the UI thread, so the lists
            // never change while rows are being bound.
            List<ContactInfo> copy = new ArrayList<>(contacts);
            iFrameAction.runOnUiThread(() -> {
                mValues.clear();
                mValues.addAll(copy);
                // the checks are kept across the two loads, by local id
                List<ContactInfo> checked = new ArrayList<>();
                String wasUpdatedId = iFrameAction.wasUpdated();
                for (ContactInfo contact : mValues) {
                    boolean held = false;
                    for (ContactInfo old : checkedInfo) {
                        // A new row counts as held when any previously checked row's local id, as
                        // a string, equals its own. Each load brings new objects, so matching by
                        // id is what carries a check over. For example, a row with local id 42
                        // that was checked after the first load stays checked after the second.
                        held |= String.valueOf(old.getLocalId()).equals(contact.getLocalId());
                    }
                    // The requested row from wasUpdated is checked again on every load, even if
                    // the user unchecked it in between.
                    if (held || (wasUpdatedId != null && wasUpdatedId.equals(contact.getLocalId()))) {
                        checked.add(contact);
                    }
                }
                checkedInfo.clear();
                checkedInfo.addAll(checked);
                // Every load ends the loading state: it switches between empty text and list,
                // hides the progress bar, and reports the count so the title, Import and
                // select-all follow the kept checks.
                iFrameAction.setListViewVisibility(mValues.isEmpty());
                iFrameAction.setProgressBarVisibility(View.GONE);
                iFrameAction.setSelectedObjectsCount(checkedInfo.size());
                notifyDataSetChanged();
            });
        }

        /**
         * Selecting replaces the checks with every row, and unselecting clears them all; either
         * way the count then refreshes the title, Import and the box.
         */
        void selectAll(boolean select) {
            checkedInfo.clear();
            if (select) {
                checkedInfo.addAll(mValues);
            }
            iFrameAction.setSelectedContactsCount(checkedInfo.size());
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder((CheckedTextView) android.view.LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            ContactInfo contact = mValues.get(position);
            List<String> numbers = contact.getPhoneNumbers();
            // A contact with numbers 101 and 102 shows its text, a line break, then "101, 102". A
            // contact with no numbers shows only its text.
            holder.view.setText(contact + (numbers.isEmpty() ? "" : "\n" + String.join(", ", numbers)));
            holder.view.setChecked(checkedInfo.contains(contact));
            // Uses the check mark saved when the holder was created; null hides it in the
            // read-only mode.
            holder.view.setCheckMarkDrawable(checkable ? holder.checkMark : null);
            holder.view.setOnClickListener(!checkable ? null : v -> {
                // Toggles the bound contact using equality, reports the new count, then redraws
                // only this row.
                if (checkedInfo.contains(contact)) {
                    checkedInfo.remove(contact);
                } else {
                    checkedInfo.add(contact);
                }
                iFrameAction.setSelectedContactsCount(checkedInfo.size());
                // Uses the holder's current adapter position, since the position given to
                // onBindViewHolder may be out of date by the time of the click.
                notifyItemChanged(holder.getAdapterPosition());
            });
        }

        static class Holder extends RecyclerView.ViewHolder {
            final CheckedTextView view;
            final android.graphics.drawable.Drawable checkMark;

            Holder(CheckedTextView view) {
                super(view);
                this.view = view;
                // Saves the layout's own check mark, so binding can hide it and still have it to
                // show again.
                checkMark = view.getCheckMarkDrawable();
            }
        }
    }
}
