/*
 * Lets the user pick contacts to merge. It hosts GetSelContactsFragment in container_body and adds
 * a search line, opened from the menu, that filters the fragment's adapter as text is typed. On
 * OK, it copies the contacts in the fragment's static checkedItems into a list stored with
 * ClientSingleton.setParsel, clears that selection, and finishes with RESULT_OK after 200 ms. Home
 * and back finish with RESULT_CANCELED. Search visibility and the soft keyboard are handled
 * together, and the keyboard is hidden through a delayed runnable.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

public class MergeContactActivity extends AppCompatActivity {

    private Menu currentMenu;
    private ContactInfo contactInfo;
    /**
     * True while the search line is shown. It decides what the search action does and whether the
     * search menu item is visible.
     */
    private boolean isSearchLayoutVisibility = false;

    private GetSelContactsFragment getSelContactsFragment;

    Handler mKeyHandler = new Handler();
    /**
     * Hides the soft keyboard when posted by closeSoftKey. Exceptions are printed, not thrown.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try { sftKeyDwon(); } catch (Exception e) { e.printStackTrace(); }
            // Drops any copy of this runnable that is still pending, so repeated closeSoftKey
            // calls do not queue more hides.
            mKeyHandler.removeCallbacks(mRunnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ClientSingleton.getClassSingleton().getStringResourceId("choice_contact"));

        // Reads the object held in the singleton's shared slot and casts it. Any other type there
        // throws ClassCastException.
        contactInfo = (ContactInfo)ClientSingleton.getClassSingleton().getObjectParsel();
        getSelContactsFragment = GetSelContactsFragment.newInstance(false, null, true, false, true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_body, getSelContactsFragment, "getSelContactsFragment");
        // commitAllowingStateLoss lets the transaction run even if the activity's state has
        // already been saved.
        transaction.commitAllowingStateLoss();
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, true);

        MobileApplication.setSvgToView(((MyImageView) findViewById(R.id.ibExitSearch)),
                ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

        // The close button hides the search line, which also clears the query and the keyboard.
        findViewById(R.id.llExitSearch).setOnClickListener(view -> { setSearchVisibility(View.GONE); });
        findViewById(R.id.tvSearch).setEnabled(false);

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts")));
        etSearch.addTextChangedListener(new SearchContactsWatcher());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //// Navigation bar listener
        switch (item.getItemId()){
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.action_ok:
                // near good opportunity to grab the data
                List selectedAdds = GetSelContactsFragment.checkedItems;
                // With nothing selected, no list is stored, but the result is still RESULT_OK.
                if(!selectedAdds.isEmpty()){
                    List<ContactInfo> cts = new ArrayList<ContactInfo>();
                    for (ContactInfo c : (List<ContactInfo>) selectedAdds){
                        cts.add(c);
                    }
                    ClientSingleton.getClassSingleton().setParsel(cts);
                }
                GetSelContactsFragment.checkedItems.clear();
                (new Handler()).postDelayed(() -> {
                    setResult(RESULT_OK);
                    finish();
                }, 200);

                break;

            case R.id.action_search:
                // Toggles the search line: shown becomes hidden, and hidden becomes shown.
                setSearchVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
                break;

            default:
                break;
        }
        // Every case, including those that already called finish, still passes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hiding clears the query, which makes the watcher reload the list with "", and closes the
     * keyboard. Showing focuses the field and forces the keyboard open. currentMenu is set in
     * onCreateOptionsMenu, so calling this before the menu exists throws NullPointerException.
     */
    private void setSearchVisibility(int visibility){
        isSearchLayoutVisibility = (visibility == View.VISIBLE);
        findViewById(R.id.search_line).setVisibility(visibility);
        if(!isSearchLayoutVisibility){
            ((EditText)findViewById(R.id.etSearch)).setText("");
            closeSoftKey();
        } else {
            ((EditText)findViewById(R.id.etSearch)).requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }
        currentMenu.findItem(R.id.action_search).setVisible(!isSearchLayoutVisibility);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result before the default back handling runs.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);
        currentMenu = menu;

        ImageCache iCache = ClientSingleton.getClassSingleton().getImageCache();
        MenuItem item = menu.findItem(R.id.action_ok);
        // Picks the day or night version of the done icon to match the current theme.
        Bitmap bitmap = iCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME == false
                        ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done")
                        : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"),
                false);
        item.setIcon(new BitmapDrawable(getResources(), bitmap));
        item.setVisible(true);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        Bitmap search = iCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME == false
                ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")
                : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"),
                false);
        searchMenuItem.setIcon(new BitmapDrawable(getResources(), search));

        // Returning true makes the inflated menu show.
        return true;
    }

    public void closeSoftKey(){
        mKeyHandler.postDelayed(mRunnable, 200);
    }
    public void sftKeyDwon() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etChatMessage).getWindowToken(), 0);
    }

    class SearchContactsWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // The query is lowercased before it is passed on, and updateData receives null as its
            // first argument along with the text.
            String txt = editable.toString().toLowerCase();
            if(txt == null) {
                txt = "";
            }
            getSelContactsFragment.getAddToChatAdapter().updateData(null, txt);
        }
    }
}
