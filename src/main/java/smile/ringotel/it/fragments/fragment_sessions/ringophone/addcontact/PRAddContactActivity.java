/*
 * Lets the user pick contacts to add to a session, or, when the "mode" extra is set, pick among
 * the session's current participants, and returns the checked contacts to the caller. onCreate
 * reads the launch extras into the mode flags, the admins ID list, and either members or parties.
 * It then starts MyAsyncTask, which builds the candidate list on a background thread.
 * onPostExecute creates GetCheckedContactsFragment from members and that list, and only after that
 * can the search box and the done button reach it. The done button packs the checked contacts into
 * a MyParsel result, and onAddContact redraws a row's check mark when the listener is called.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;

public class PRAddContactActivity extends BaseActivity implements OnAddContactListener, View.OnClickListener {

    /**
     * Intent extra keys. Each flag defaults to false when absent, and together they choose which
     * filter MyAsyncTask applies to the full contact stream.
     */
    public static final String WITHOUT_SLOT_KEY = "isWithOutSlots";
    public static final String WITHOUT_USERS_KEY = "isWithoutUsers";
    public static final String WITH_EXTERNAL_CONTACTS_KEY = "isWithExternalContacts";
    /**
     * Read from the "mode" extra. When true, the candidates come from parties instead of the whole
     * contact stream, and the result intent echoes the flag under "admins".
     */
    private boolean addAdministrators = false;
    private final Handler mHandler = new Handler();
    /**
     * Set only in onPostExecute. onAddContact dereferences it, so it relies on the task having
     * finished; the done button and the search watcher do nothing while it is null.
     */
    private GetCheckedContactsFragment addToChatFragment;
    /**
     * Contacts resolved from the "parties" extra or from the session; they fill this list only in
     * the "mode" variant, where they become the candidate list.
     */
    private final List<ContactInfo> parties = new ArrayList<>();
    private SessionInfo sessionInfo;
    /**
     * Handed to the fragment together with the candidate list. Normally it holds the passed or
     * session parties. In the "mode" variant it holds the parties whose user ID is in admins, or
     * the current user if there are none.
     */
    private final List<ContactInfo> members = new ArrayList<>();
    /**
     * User IDs. When no "admins" extra is given, this list is replaced outright by the list
     * returned from sessionInfo.getAdmins().
     */
    private List<String> admins = new ArrayList<String>();

    private boolean isWithOutUsers;

    private boolean isWithExternalContacts;

    private boolean isWithOutSlots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rp_add_contact_to_session_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle extras = getIntent().getExtras();
        addAdministrators = extras.getBoolean("mode", false);
        isWithOutUsers = extras.getBoolean(WITHOUT_USERS_KEY, false);
        isWithExternalContacts = extras.getBoolean(WITH_EXTERNAL_CONTACTS_KEY, false);
        isWithOutSlots = extras.getBoolean(WITHOUT_SLOT_KEY, false);

        // With a session ID, any list missing from the extras falls back to the stored admins and
        // participants of the looked-up session.
        if(getIntent().hasExtra("sessionId")){
            String sessionId = extras.getString("sessionId");
            sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
            MyParsel parsel = (MyParsel) extras.getSerializable("admins");
            if(parsel != null){
                List list = parsel.getList();
                admins.addAll(list);
            }
            else admins = sessionInfo.getAdmins();
            MyParsel partiesParsel = (MyParsel) extras.getSerializable("parties");
            if(partiesParsel != null){
                List list = partiesParsel.getList();
                List<ContactInfo> parties = new ArrayList<>();
                // Each entry is a string key resolved through the client connector. An entry whose
                // lookup throws is logged and skipped, so the result can be shorter than the
                // extra.
                for (int i = 0; i < list.size(); i++){
                    String pm = (String) list.get(i);
                    ContactInfo contactInfo;
                    try {
                        contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(pm);
                        parties.add(contactInfo);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                // The local list shadows the field, hence this.parties.
                if (! addAdministrators) members.addAll(parties);
                else this.parties.addAll(parties);
            }
            else if (! addAdministrators) members.addAll(sessionInfo.getParties());
            else parties.addAll(sessionInfo.getParties());

        }
        else if(extras != null){
            MyParsel parsel = (MyParsel) extras.getSerializable("admins");
            if(parsel != null){
                List list = parsel.getList();
                admins.addAll(list);
            }

            MyParsel partiesParsel = (MyParsel) extras.getSerializable("parties");
            Log.e(getClass().getSimpleName(), "addAdministrators=" + addAdministrators + " parsel=" + (partiesParsel != null ? partiesParsel.getList() : null));
            if(partiesParsel != null){
                List list = partiesParsel.getList();
                List<ContactInfo> parties = new ArrayList<>();
                for(int i=0; i < list.size();i++) {
                    String pm = (String) list.get(i);
                    ContactInfo contactInfo;
                    try {
                        contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(pm);
                        parties.add(contactInfo);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                if (! addAdministrators) members.addAll(parties);
                else this.parties.addAll(parties);
            }
        }

        Log.e(getClass().getSimpleName(), "addAdministrators addAdministrators=" + addAdministrators + " members=" + members + " parties=" + parties + " admins=" + admins);

        // The task reads the fields filled above, so they must be set before this call.
        new MyAsyncTask().execute();
        initSvnImages();

        EditText searchEditText = findViewById(R.id.etSearch);
        searchEditText.addTextChangedListener(new SearchTextWatcher());

        try {
            MobileApplication.getInstance().setCursorColor(searchEditText,getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The create-session row of this layout is hidden on this screen.
        findViewById(R.id.llCreateSession).setVisibility(View.GONE);
    }

    /**
     * Replaces the toolbar's image action with a text "done" action and sets the back icon. Both
     * send their clicks to onClick.
     */
    private void initSvnImages(){
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        findViewById(R.id.tvAction).setOnClickListener(this);

        ((TextView) findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("done"));

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView imageView = findViewById(R.id.ivHome);
        imageView.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivHome:
                // Back cancels and returns no data.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.tvAction:
                if (addToChatFragment == null) break;
                List<ContactInfo> checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
                // With nothing checked the screen still finishes, but with RESULT_FIRST_USER and
                // no "parties" extra, so this result differs from the back button's
                // RESULT_CANCELED.
                if(checkedContacts.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("admins", addAdministrators);
                    setResult(Activity.RESULT_FIRST_USER, intent);
                    finish();
                    return;
                }

                // Checked contacts are packed as ContactInfo objects, not as the string keys the
                // "parties" extra carried in.
                MyParsel parsel = new MyParsel();
                for(ContactInfo contactInfo:checkedContacts){
                    parsel.addObject(contactInfo);
                }
                Intent intent = new Intent();
                intent.putExtra("parties", parsel);
                intent.putExtra("admins", addAdministrators);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onAddContact(int position, boolean addedFlag) {
        // position is used as an index among the RecyclerView's currently attached child views.
        // That row's whole view tree is scanned for the cbSelectItem image, which gets the check
        // bitmap when addedFlag is true and is cleared with null otherwise.
        View view = addToChatFragment.getRecyclerView().getChildAt(position);
        ArrayList<View> viewsList = MobileApplication.getInstance().getAllChildren(view);
        if (viewsList != null) {
            for (View v: viewsList) {
                if (v instanceof MyImageView) {
                    MyImageView myImageView = (MyImageView) v;
                    if(myImageView.getId() == R.id.cbSelectItem){
                        try {
                            myImageView.setImageBitmap(addedFlag?MobileApplication.getInstance().getImageCache().getSvgBitmap(
                                    ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")):null);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAddContact(Object object) {

    }

    @Override
    public void onAddMember(boolean isAdded) {

    }

    class SearchTextWatcher implements TextWatcher {
        String before = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the raw text before the edit, used to skip edits that leave the filter
            // unchanged.
            before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString().toLowerCase();
            // The new text is lowercased but the snapshot is not. For example, "ab" replaced by
            // "AB" gives value "ab", which equals the snapshot, so the filter is not rerun.
            if (before.equals(value)) return;

            if (s == null) value = "";
            // Text typed before the fragment exists is not passed on.
            if (addToChatFragment != null) addToChatFragment.setContacts(value);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class MyAsyncTask extends AsyncTask<Void, Void, List<ContactInfo>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ContactInfo> doInBackground(Void... params) {
            List<ContactInfo> contacts;
            Log.e(getClass().getSimpleName(), "addAdministrators 1 addAdministrators=" + addAdministrators + " members=" + members + " parties=" + parties + " admins=" + admins + " isWithExternalContacts=" + isWithExternalContacts
                    + " withOutSlots=" + isWithOutSlots + " isWithOutUsers =" +PRAddContactActivity.this.isWithOutUsers);
            Predicate<ContactInfo> userFilter = MobileApplication.getContactInfoUserFilter();
            // members gains the parties whose user ID is in admins. The candidates are the parties
            // that pass the shared user filter. This runs on a background thread and reads fields
            // written in onCreate.
            if (addAdministrators) {
                List<ContactInfo> collect = parties.stream().filter(contact -> admins.contains(ClientSingleton.getClassSingleton().getUserID(contact))).collect(Collectors.toList());
                members.addAll(collect);
                contacts = parties.stream().filter(userFilter).collect(Collectors.toList());
            } else {
                // Other modes filter the whole contact stream in parallel. The flag checks are
                // ordered: all three flags together take the first branch, and the slot-free
                // branch is reached only with external contacts on and not all three flags set.
                Stream<ContactInfo> stream = ClientSingleton.getClassSingleton().getContactInfosStream().parallel();
                if (isWithOutUsers && isWithOutSlots && isWithExternalContacts) {
                    // All three flags: keep contacts with a non-empty name and toString and a
                    // status other than 0 or 3, excluding features, users and phones.
                    contacts = stream.filter(contactInfo -> contactInfo.getStatus() != 0 && !contactInfo.isFeature() && !contactInfo.isUser() && !contactInfo.isPhone() && contactInfo.getName() != null && !contactInfo.getName().isEmpty() && contactInfo.toString() != null && !contactInfo.toString().isEmpty() && contactInfo.getStatus() != 3 && !"".equals(contactInfo.getName())).collect(Collectors.toList());
                } else if (!isWithExternalContacts) {
                    // No external contacts: users only. When the session exists with status 1,
                    // users whose ID is already in admins are left out. A null session, any other
                    // status or null admins keeps every user.
                    contacts = stream.filter(ContactInfo::isUser).filter(contact -> sessionInfo == null || sessionInfo.getStatus() != 1 || admins == null || !admins.contains(ClientSingleton.getClassSingleton().getUserID(contact))).collect(Collectors.toList());
                } else if (isWithOutSlots) {
                    // Excludes the current user, speed dials, features, slots, contacts with an
                    // empty name and those without a global ID. It then drops anything with status
                    // 0, status 3 with state -1, or a MobileApplication contact status of 3.
                    contacts = stream.filter(contact -> {
                        boolean value1 = ClientSingleton.getClassSingleton().getUserID(contact).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()) ? false : true;
                        value1 = contact.isSpeedDial() ? false : value1;
                        value1 = contact.isFeature() ? false : value1;
                        value1 = contact.isSlot() ? false : value1;
                        value1 = "".equals(contact.getName()) ? false : value1;
                        value1 = contact.getGlobalId() == null ? false : value1;
                        return value1;
                    }).filter(contact -> {
                        boolean value1 = contact.getStatus() ==0  ? false : true;
                        value1 = (contact.getStatus() == 3 && contact.getState()==-1) ? false : value1;
                        value1 = MobileApplication.getContactStatus(contact) == 3 ? false : value1;
                        return value1;
                    }).collect(Collectors.toList());
                } else {
                    // Like the slot-free branch, but a contact is dropped as a speed dial only
                    // when it is also a feature and not a slot. Slots are kept only when their
                    // state is 8.
                    contacts = stream.filter(contact -> {
                        boolean value = ClientSingleton.getClassSingleton().getUserID(contact).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()) ? false : true;
                        value = (contact.isSpeedDial() && contact.isFeature() && ! contact.isSlot()) ? false : value;
                        value = "".equals(contact.getName()) ? false : value;
                        value = contact.getGlobalId() == null ? false : value;
                        return value;
                    }).filter(contact -> {
                        boolean value = contact.getStatus() ==0  ? false : true;
                        value = (contact.getStatus() == 3 && contact.getState()==-1) ? false : value;
                        value = (contact.isSlot() && contact.getState() != 8) ? false : value;
                        value = MobileApplication.getContactStatus(contact) == 3 ? false : value;
                        return value;
                    }).collect(Collectors.toList());
                }
                // Only logs each contact; the collected list is discarded and contacts is left as
                // it was.
                contacts
                        .stream()
                        .peek(contactInfo -> Log.d(getClass().getSimpleName(), "collect contactInfo " + contactInfo + " getState=" + contactInfo.getState() + " getStatus=" + contactInfo.getStatus()))
                        .collect(Collectors.toList());
            }

            return contacts;
        }

        @Override
        protected void onPostExecute(List<ContactInfo> ownerList) {
            Log.d(getClass().getSimpleName(), "collect contacts = " + ownerList);

            // In the "mode" variant, an empty members list gets the current user's own info before
            // the fragment is built.
            if(addAdministrators && members.isEmpty())
                members.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));

            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            addToChatFragment = GetCheckedContactsFragment.newInstance(members, ownerList, false);
            fTrans.replace(R.id.add_contact_container, addToChatFragment, "addToChatFragment");
            // commitAllowingStateLoss lets the transaction go through even if the activity has
            // saved its state by the time the background work finishes. The cost is that the
            // change is not kept in the saved state.
            fTrans.commitAllowingStateLoss();
        }
    }
}
