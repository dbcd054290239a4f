/*
 * Builds its whole screen in code: a bar with the selected count, Select all and Delete, then a
 * search field, a progress bar, an empty label and the list. A DeleteCallsRecyclerViewAdapter is
 * filled with the sessions taken from the singleton's object parcel. The activity serves that
 * adapter as IFrameAction for selection counts, list emptiness and progress. Delete copies the
 * selection and removes each session's call history on a pool thread. Then, on the UI thread, it
 * either enables the button again after any failure or returns RESULT_OK.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

/**
 * Deletes call history: the list handed over through the singleton's object parcel is shown with
 * checks, the session named by the extra "sessionId" checked first; the field narrows it by name;
 * Delete removes the checked sessions' call records on the server and finishes with RESULT_OK.
 */
public class DeleteCallsActivity extends BaseActivity implements IFrameAction {

    private DeleteCallsRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private TextView tvCount;
    private Button btnDelete;
    private ProgressBar progressBar;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is created, as Android
        // requires for it to apply.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        Object parsel = ClientSingleton.getClassSingleton().getObjectParsel();
        // A parcel that is not a List, null included, gives an empty list; the elements are taken
        // to be SessionInfo without a check.
        List<SessionInfo> calls = parsel instanceof List ? (List<SessionInfo>) parsel : new ArrayList<>();

        tvCount = new TextView(this);
        CheckBox cbAll = new CheckBox(this);
        cbAll.setText(R.string.select_all);
        btnDelete = new Button(this);
        btnDelete.setText(R.string.message_delete);
        LinearLayout bar = new LinearLayout(this);
        bar.addView(tvCount);
        bar.addView(cbAll);
        bar.addView(btnDelete);
        EditText etSearch = new EditText(this);
        etSearch.setSingleLine(true);
        progressBar = new ProgressBar(this);
        tvEmpty = new TextView(this);
        tvEmpty.setText(R.string.no_calls);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bar);
        layout.addView(etSearch);
        layout.addView(progressBar);
        layout.addView(tvEmpty);
        layout.addView(recyclerView);
        setContentView(layout);

        adapter = new DeleteCallsRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);
        // Starting at zero shows the count label and leaves Delete disabled until something is
        // checked.
        setSelectedObjectsCount(0);
        adapter.updateList(calls);

        // Checking or unchecking Select all passes the new state straight to the adapter.
        cbAll.setOnCheckedChangeListener((button, checked) -> adapter.selectAll(checked));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field restores the full list; any other text narrows it with
                // searchInList.
                if (s.length() == 0) {
                    adapter.updateList();
                } else {
                    adapter.searchInList(s.toString());
                }
            }
        });
        btnDelete.setOnClickListener(v -> delete());
    }

    private void delete() {
        // The selection is copied so checks changed while the delete runs don't alter the loop.
        List<SessionInfo> selected = new ArrayList<>(adapter.getSelectedSessions());
        // The button is disabled and the progress bar shown so the same delete can't be started
        // twice while it runs.
        btnDelete.setEnabled(false);
        setProgressBarVisibility(View.VISIBLE);
        ThreadPoolManager.getInstance().execute(() -> {
            // A one-element array lets the lambda record a failure; one failure does not stop the
            // loop, so every selected session is still tried.
            boolean[] failed = {false};
            for (SessionInfo sessionInfo : selected) {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(sessionInfo.getSessionId());
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                    failed[0] = true;
                }
            }
            // The views are touched only on the UI thread. With three sessions selected and the
            // second failing, the first and third stay removed, but the activity stays open with
            // no result set.
            runOnUiThread(() -> {
                if (failed[0]) {
                    setProgressBarVisibility(View.GONE);
                    btnDelete.setEnabled(true);
                    return;
                }
                // RESULT_OK is set only when no removal threw.
                setResult(RESULT_OK);
                finish();
            });
        });
    }

    @Override
    public void setListViewVisibility(boolean isEmpty) {
        // Exactly one of the empty label and the list is visible.
        tvEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /** The session to check first. */
    @Override
    public String wasUpdated() {
        return getIntent().getStringExtra("sessionId");
    }

    @Override
    public void setSelectedObjectsCount(int count) {
        // Posted to the UI thread so a count may be reported from any thread; a count of 0
        // disables Delete.
        runOnUiThread(() -> {
            tvCount.setText(getString(R.string.calls_selected, count));
            btnDelete.setEnabled(count > 0);
        });
    }

    @Override
    public void setSelectedContactsCount(int count) {
        // Contacts and calls counts are handled the same way here.
        setSelectedObjectsCount(count);
    }
}
