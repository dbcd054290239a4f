/*
 * Wires the main screen's search box: each edit makes MainActivity update its tabs, and the search
 * key or a tap on the label runs a server search on the fragment of the current tab. A layout
 * listener on the main screen guesses from the visible window height whether the soft keyboard is
 * shown and reports only its going down. The hint follows the current tab through setHint, which
 * callers invoke again when the tab changes.
 */
package smile.ringotel.it.search;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.fragments.BaseFragment;

/**
 * The main screen's search field. Typing narrows the current tab's list (ACTION_UPDATE_TABS reads
 * the text back through getText); the keyboard's search key, or a tap on the label beside the
 * field, also asks the server (searchUpdateWithRequest). The soft keyboard going down, seen from
 * the main screen's height, is told to MainActivity.keyBoardWasDown.
 */
public class SearchEditViewController {

    private final EditText etSearch;
    private final TextView tvSearch;
    private final MainActivity activity;
    /**
     * Keyboard state seen at the previous layout pass, so only a change from shown to hidden is
     * reported.
     */
    private boolean keyboardShown;

    public SearchEditViewController(View mainScreen, EditText etSearch, TextView tvSearch, MainActivity activity) {
        this.etSearch = etSearch;
        this.tvSearch = tvSearch;
        this.activity = activity;
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setSingleLine(true);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText, so setting the text from code also
                // refreshes the tabs.
                activity.makeAction(MainActivity.ACTION_UPDATE_TABS);
            }
        });
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                // Other editor actions are left to the default handling.
                return false;
            }
            searchOnServer();
            return true;
        });
        tvSearch.setOnClickListener(v -> searchOnServer());
        mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            mainScreen.getWindowVisibleDisplayFrame(r);
            int screenHeight = mainScreen.getRootView().getHeight();
            // The keyboard counts as shown when more than 15% of the root height is hidden below
            // the visible frame: with a 2000 px root and a frame ending at 1300, 700 > 300, so it
            // is shown.
            boolean shown = screenHeight - r.bottom > screenHeight * 0.15;
            if (keyboardShown && !shown) {
                activity.keyBoardWasDown();
            }
            keyboardShown = shown;
        });
        setHint();
    }

    private void searchOnServer() {
        String text = getText();
        BaseFragment fragment = currentFragment();
        // Empty text sends no request, and tabs without a mapped fragment send nothing.
        if (!text.isEmpty() && fragment != null) {
            fragment.searchUpdateWithRequest(text, true);
        }
    }

    private BaseFragment currentFragment() {
        // Only the contacts, sessions and calls tabs have a fragment that searches on the server;
        // any other tab gives null.
        switch (activity.getCurrentTab()) {
            case MainActivity.CONTACTS_TAB:
                return activity.getContactsLayout();
            case MainActivity.SESSIONS_TAB:
                return activity.getSessionLayout();
            case MainActivity.CALLS_TAB:
                return activity.getCallsViewLayout();
            default:
                return null;
        }
    }

    /** The field says what the current tab searches. */
    public void setHint() {
        // The contacts tab gets the contacts-only hint and every other tab the
        // contacts-or-sessions one.
        String name = activity.getCurrentTab() == MainActivity.CONTACTS_TAB ? "search_contacts" : "search_contacts_or_sessions";
        etSearch.setHint(activity.getString(ClientSingleton.getClassSingleton().getStringResourceId(name)));
    }

    public String getText() {
        return etSearch.getText().toString();
    }

    public void setText(String text) {
        etSearch.setText(text);
    }

    public void showKeyPad() {
        // The box takes focus first so the keyboard has a view to attach to.
        etSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyPad() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // Focus is dropped along with the keyboard.
        etSearch.clearFocus();
    }
}
