/*
 * Hosts the SIP account screens for listing, creating, editing and requesting a number, and swaps
 * one fragment at a time into the container through displayView, which stores the shown screen in
 * currentFragment. Fragment callbacks, toolbar presses and back presses all lead into displayView,
 * and currentMode, read from the launching intent, decides where back navigation goes. Accounts
 * are loaded, saved, deleted and switched on or off through the client connector off the main
 * thread, while the progress overlay is shown. A broadcast receiver, registered in onResume and
 * removed in onPause, keeps the connection warning and the trunk list current.
 */
package smile.ringotel.it.settings.sipaccounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.R;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.settings.sipaccounts.fragments.EditSipAccountFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.CreateSipProviderFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.NumberRequestFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.CustomExpandableListAdapter;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.GroupTrunkFragment;

public class SipAccountsActivity extends AppCompatActivity implements GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener, CreateSipProviderFragment.OnProviderClickListener, NumberRequestFragment.OnNumberRequestClickListener, MenuItem.OnMenuItemClickListener {

    /**
     * Values of the "CurrentSIPEditMode" intent extra. Any other value, including the default 0,
     * means the plain list-and-edit flow.
     */
    public static final int CREATE_NEW_CONNECTION_MODE = 1;
    public static final int BY_NEW_PHONE_MODE = 2;

    /**
     * Screen ids kept in currentFragment and compared in displayView. The starting value of -1
     * matches no id, so the first displayView call is never skipped.
     */
    private final int VIEW_SIP_ACCOUNTS = 0;
    private final int EDIT_SIP_ACCOUNTS = 1;
    private final int CREATE_SIP_ACCOUNTS = 2;
    private final int NUMBER_REQUEST_ACCOUNTS = 3;
    private int currentFragment = -1;
    private final String TAG = "SipAccountsActivity";
    private final Handler mHandler = new Handler();

    private RelativeLayout rlProgressBar;
    private GroupTrunkFragment groupTrunkFragment;
    private EditSipAccountFragment editSipAccountFragment;
    private CreateSipProviderFragment createSipProviderFragment;

    private TextView tvConnectionLost;

    private MenuItem deleteItem, okItem;

    /**
     * Filled from the connector by LoadSipTrunks off the main thread. Back navigation reads it to
     * choose between the list screen and the create screen.
     */
    private List trunks = new ArrayList();

    private AlertDialog alertDialog;

    /**
     * Launch mode from the intent, set once in onCreate and read by showFab, the create title and
     * every back-navigation decision.
     */
    private int currentMode = 0;

    private FloatingActionButton fab;

    private StateBroadcastReceiver stateBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sip_account_activity);

        final Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvConnectionLost = findViewById(R.id.tvConnectionLost);

        ContactInfo userInfo = null;

        try {
            userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read before the first displayView call, because showFab and the create title in
        // displayView already depend on the mode.
        currentMode = getIntent().getIntExtra("CurrentSIPEditMode", 0);

        // the warning is hidden only while the user info is known and the user state is not 0
        tvConnectionLost.setVisibility((userInfo != null && MobileApplication.getUserState() != 0) ? View.GONE : View.VISIBLE);

        fab = findViewById(R.id.fab);
        Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));
        fab.setImageBitmap(bitmap);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the same test as the connection warning. Creating is offered only while
                // user info is available and the user state is not 0; otherwise the click does
                // nothing.
                if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) != null && MobileApplication.getUserState() != 0) {

                    try {
                        displayView(CREATE_SIP_ACCOUNTS, null);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        });

        rlProgressBar = findViewById(R.id.progressBar);

        // Shows the list at once. LoadSipTrunks may then switch to the create or number request
        // screen; its own request for the list is ignored because that screen is already current.
        displayView(VIEW_SIP_ACCOUNTS, new HashMap());

        new LoadSipTrunks().execute();

        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
    }

    @Override
    public void onResume() {
        // Each resume registers a fresh receiver and onPause unregisters it. The two calls must
        // stay paired, or the receiver leaks or the unregister fails.
        initReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (stateBroadcastReceiver != null)
            unregisterReceiver(stateBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The menu may be built after displayView has already run. Item visibility is therefore set
     * here from currentFragment, and displayView checks okItem for null before touching the items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ImageCache ic = MobileApplication.getInstance().getImageCache();

        getMenuInflater().inflate(R.menu.sip_account_menu, menu);

        okItem = menu.findItem(R.id.action_ok);

        int icon;
        if (!ClientSingleton.IS_DARK_THEME)
            icon = ClientSingleton.getClassSingleton().getRawResourceId("nav_done");
        else
            icon = ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night");

        Bitmap bitmap = ic.getSvgBitmap(icon, false);
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
        okItem.setIcon(bd);
        okItem.setOnMenuItemClickListener(this);

        deleteItem = menu.findItem(R.id.action_delete);

        if (!ClientSingleton.IS_DARK_THEME)
            icon = ClientSingleton.getClassSingleton().getRawResourceId("delete");
        else
            icon = ClientSingleton.getClassSingleton().getRawResourceId("delete_night");

        Bitmap bitmapDelete = ic.getSvgBitmap(icon, false);
        BitmapDrawable bd2 = new BitmapDrawable(getResources(), bitmapDelete);
        deleteItem.setIcon(bd2);

        deleteItem.setOnMenuItemClickListener(this);

        // Only the edit screen shows OK and delete. If the edit is for a new, empty trunk, a later
        // displayView call hides delete again only by not making it visible there.
        if(currentFragment == EDIT_SIP_ACCOUNTS) {

            okItem.setVisible(true);
            deleteItem.setVisible(true);
        }
        else {
            okItem.setVisible(false);
            deleteItem.setVisible(false);
        }

        return true;
    }

    public void displayView(int position, Map trunk) {
        displayView(position, trunk, null);
    }

    /**
     * Replaces the container content according to position and commits with
     * commitAllowingStateLoss, so a call made after the state is saved does not throw. A request
     * for the screen already shown returns at once. For example, a second
     * displayView(EDIT_SIP_ACCOUNTS, otherTrunk) made while editing does not load otherTrunk. The
     * edit screen needs a non-null trunk because it calls isEmpty on it, and the number request
     * screen needs a non-null header for its title.
     */
    public void displayView(int position, Map trunk, ProviderHeader header) {

        ClientSingleton.toLog(TAG, "displayView position=" + position);

        if(currentFragment == position)
            return;

        currentFragment = position;

        ClientSingleton.toLog(TAG, "displayView currentFragment=" + currentFragment + " trunk=" + trunk);

        // update the main content by replacing fragments

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (currentFragment) {

            case VIEW_SIP_ACCOUNTS:
                ClientSingleton.toLog(TAG, "displayView VIEW_SIP_ACCOUNTS");

                // The list fragment is created once. On later visits the same instance is reused
                // and asked to refresh its trunks 5000 ms later, which gives a save or delete time
                // to reach the list.
                if(groupTrunkFragment == null) {
                    groupTrunkFragment = GroupTrunkFragment.newInstance();
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        groupTrunkFragment.updateTrunks();
                    }, 5000);
                }

                TextView tvUserName = findViewById(R.id.tvUserName);
                tvUserName.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("drawer_sip_accounts")));

                showFab();

                if (okItem != null) {
                    okItem.setVisible(false);
                    deleteItem.setVisible(false);
                }

                // Closes any soft keyboard left open by the edit form when leaving it.
                downKey();

                fragmentTransaction.replace(R.id.container_body, groupTrunkFragment);
                fragmentTransaction.commitAllowingStateLoss();

                // Dropping the edit fragment makes the next edit start from a new instance instead
                // of keeping the old form state.
                editSipAccountFragment = null;

                break;

            case NUMBER_REQUEST_ACCOUNTS:

                // Built anew on each call, with the header passed in, which the title below also
                // uses.
                NumberRequestFragment numberRequestFragment = NumberRequestFragment.newInstance(header);

                TextView tvUserName33 = findViewById(R.id.tvUserName);
                tvUserName33.setText(header.toString());

                // This screen hides the add button and both menu actions, the same way the create
                // and edit screens do.
                fab.hide();

                if (okItem != null) {
                    okItem.setVisible(false);
                    deleteItem.setVisible(false);
                }

                fragmentTransaction.replace(R.id.container_body, numberRequestFragment);
                fragmentTransaction.commitAllowingStateLoss();

                break;

            case CREATE_SIP_ACCOUNTS:

                if(createSipProviderFragment == null) {
                    createSipProviderFragment = CreateSipProviderFragment.newInstance();
                }

                TextView tvUserName2 = findViewById(R.id.tvUserName);
                // In create-new-connection mode the title uses a different string from the
                // ordinary create title.
                tvUserName2.setText(getString(currentMode == CREATE_NEW_CONNECTION_MODE ? ClientSingleton.getClassSingleton().getStringResourceId("create_sip_connect_b") : ClientSingleton.getClassSingleton().getStringResourceId("create_sip_accounts")));

                if (okItem != null) {
                    okItem.setVisible(false);
                    deleteItem.setVisible(false);
                }

                downKey();

                fab.hide();

                fragmentTransaction.replace(R.id.container_body, createSipProviderFragment);
                fragmentTransaction.commitAllowingStateLoss();

                // Clears the edit fragment here as well, so returning to edit from the provider
                // picker starts a fresh form.
                editSipAccountFragment = null;

                break;

            case EDIT_SIP_ACCOUNTS:

                if(editSipAccountFragment == null) {
                    editSipAccountFragment = EditSipAccountFragment.newInstance();
                }

                // The trunk is handed over before the commit. The fragment then edits that same
                // map, and onMenuItemClick later reads it back through getTrunk.
                editSipAccountFragment.setTrunk(trunk);

                TextView tvUserName3 = findViewById(R.id.tvUserName);
                // An empty map means a new account. For example, when the provider with id "-1" is
                // picked, this shows the create title, shows OK and keeps delete hidden, since
                // nothing exists to delete.
                tvUserName3.setText(getString(trunk.isEmpty() ? ClientSingleton.getClassSingleton().getStringResourceId("create_sip_accounts") : ClientSingleton.getClassSingleton().getStringResourceId("edit_sip_accounts")));

                fab.hide();

                if (okItem != null) {
                    okItem.setVisible(true);

                    if(!trunk.isEmpty())
                        deleteItem.setVisible(true);
                }

                fragmentTransaction.replace(R.id.container_body, editSipAccountFragment);
                fragmentTransaction.commitAllowingStateLoss();
                break;

        }
    }

    /**
     * In either creation mode the add button stays hidden. Otherwise whether it is shown depends
     * on its current visibility.
     */
    private void showFab() {
        if (fab.isShown() || (currentMode == CREATE_NEW_CONNECTION_MODE || currentMode == BY_NEW_PHONE_MODE)) {
            fab.hide();
        } else {
            fab.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection

        int id = item.getItemId();

        ClientSingleton.toLog(TAG, "onOptionsItemSelected id=" + id + " currentFragment=" + currentFragment + " currentMode=" + currentMode);

        // Up navigation traced by mode. In by-new-phone mode it always finishes. In
        // create-new-connection mode it returns to the create screen, or finishes if that screen
        // is already shown. In the default mode it walks back toward the list, or finishes from
        // the list.
        if (id == android.R.id.home) {

            ClientSingleton.toLog(TAG, "onOptionsItemSelected currentFragment=" + currentFragment);

            if(currentMode == BY_NEW_PHONE_MODE) {
                finish();
            } else
            if (currentMode == CREATE_NEW_CONNECTION_MODE) {

                if(currentFragment != CREATE_SIP_ACCOUNTS) {
                    displayView(CREATE_SIP_ACCOUNTS, null);
                }
                else
                    finish();
            } else {

                if(currentFragment != VIEW_SIP_ACCOUNTS) {

                    try {
                        // With no accounts loaded, going back from edit or number request leads to
                        // the create screen instead of an empty list. For example, with
                        // currentFragment 1 and trunks empty, the create screen is shown.
                        if(trunks.isEmpty()) {
                            if(currentFragment == CREATE_SIP_ACCOUNTS)
                                finish();
                            else
                            if(currentFragment == EDIT_SIP_ACCOUNTS)
                                displayView(CREATE_SIP_ACCOUNTS, null);
                            else
                            if(currentFragment == NUMBER_REQUEST_ACCOUNTS)
                                displayView(CREATE_SIP_ACCOUNTS, null);
                        } else {
                            // With accounts present, number request still steps back to the
                            // provider picker it came from; the other screens return to the list.
                            if(currentFragment == NUMBER_REQUEST_ACCOUNTS) {
                                try {
                                    displayView(CREATE_SIP_ACCOUNTS, null);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else
                                displayView(VIEW_SIP_ACCOUNTS, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                    finish();
            }
        }

        return true;
    }

    /**
     * Hardware back follows the home rules, with one difference: in the default mode, back on the
     * create screen leaves the activity even when accounts exist. For example, with mode 0, the
     * create screen and three trunks, super.onBackPressed runs.
     */
    @Override
    public void onBackPressed() {

        if (currentMode == CREATE_NEW_CONNECTION_MODE) {
            if(currentFragment != CREATE_SIP_ACCOUNTS) {
                displayView(CREATE_SIP_ACCOUNTS, null);
            }
            else
                super.onBackPressed();
        }
        else {
            if(currentFragment == CREATE_SIP_ACCOUNTS) {
                super.onBackPressed();
            }
            else
            if(currentFragment != VIEW_SIP_ACCOUNTS) {

                try {
                    // The inner create check cannot match here, because the create screen was
                    // handled above. With no accounts, every other screen leads back to create.
                    if(trunks.isEmpty()) {
                        if(currentFragment == CREATE_SIP_ACCOUNTS)
                            super.onBackPressed();
                        else
                            displayView(CREATE_SIP_ACCOUNTS, null);

                    } else {

                        displayView(VIEW_SIP_ACCOUNTS, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else

                super.onBackPressed();
        }
    }

    /**
     * Called when an account switch is toggled. It sends state 1 or 0, taken from the switch, for
     * the trunk's "oid" on a new thread, so the network call stays off the main thread.
     */
    @Override
    public void onAccountEnabledFragmentInteractionListener(final Map trunk, final CustomExpandableListAdapter.ViewHolder holder) {

        new Thread(new Runnable() {
            public void run() {

                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setSIPAccountState((String) trunk.get("oid"), holder.swSwitch.isChecked() ? 1 : 0);
                } catch (Exception e) {
                    // On failure the trunk is marked with state -2, a warning is shown that
                    // depends on whether the message equals "ServiceNotAvailable", and the account
                    // is then set to 0 on the server.
                    trunk.put("state", -2);
                    if("ServiceNotAvailable".equals(e.getMessage()))
                        ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("ServiceNotAvailable")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    else
                        ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSIPAccountState((String) trunk.get("oid"), 0);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }

                // Whether the call worked or failed, the holder is refreshed 200 ms later on the
                // main thread from the trunk's "state" entry. On success that entry keeps whatever
                // value it already had.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.setState((Integer) trunk.get("state"));
                    }
                }, 200);

            }
        }).start();
    }

    @Override
    public void onAccountEditFragmentInteractionListener(final Map trunk) {
        try {
            displayView(EDIT_SIP_ACCOUNTS, trunk);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every path returns false. While the user state is 0, both actions are ignored.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (MobileApplication.getUserState() == 0)
            return false;

        int id = item.getItemId();

        switch (id) {
            case R.id.action_ok:

                try {
                    boolean isSetSip = true;
                    Map trunk = editSipAccountFragment.getTrunk();

                    Log.d("SipAccountsActivity", "onMenuItemClick send trunk to registration=" + trunk);

                    // A trunk without a name is dropped with no message. Domain and then password
                    // are checked next, and each shows its own warning.
                    if (trunk == null || trunk.get("name") == null || trunk.get("name").toString().length() == 0)
                        return false;

                    if (trunk.get("domain") == null || trunk.get("domain").toString().isEmpty()) {

                        ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_1")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

                        return false;
                    }

                    if (trunk.get("pass") == null || trunk.get("pass").toString().isEmpty()) {

                        ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_3")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

                        return false;
                    }

                    // MyAsyncTask expects exactly this order: the trunk map first, then the
                    // boolean that picks save (true) or delete (false).
                    Object[] params = new Object[2];
                    params[0] = trunk;
                    params[1] = isSetSip;
                    new MyAsyncTask().execute(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // Delete reads the same trunk the edit form holds, and the task deletes it by its
            // "oid".
            case R.id.action_delete:

                try {
                    boolean isSetSip = false;
                    Map trunk = editSipAccountFragment.getTrunk();

                    if (trunk == null)
                        return false;

                    Object[] params = new Object[2];
                    params[0] = trunk;
                    params[1] = isSetSip;
                    new MyAsyncTask().execute(params);
                } catch (RuntimeException e) {

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }

        return false;
    }

    /**
     * Hides the soft keyboard only when some view holds focus. With no focused view there is no
     * window token to pass.
     */
    private void downKey() {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onProviderClickListener(ProviderHeader providerHeader) {

        // The id "-1" stands for entering an account by hand and opens an empty edit form. Any
        // other provider goes to the number request screen with its header.
        if(providerHeader.id.equals("-1"))
            try {
                Map trunk = new HashMap();

                displayView(EDIT_SIP_ACCOUNTS, trunk);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        else
            try {
                displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap(), providerHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Closing the provider flow returns to the list. If the list is already current, displayView
     * ignores the call.
     */
    @Override
    public void onCloseClickListener() {

        try {
            displayView(VIEW_SIP_ACCOUNTS, new HashMap());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves or deletes a trunk off the main thread. The result is 1 on success, 2 when the
     * connector call throws, and -1 when the parameters do not match the two-element contract.
     */
    class MyAsyncTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object ... params) {

            int res = 1;

            if (params != null) {

                if(params == null || params.length != 2)
                    return -1;

                boolean isSetSip = (boolean) params[1];
                Map trunk = (Map) params[0];

                if(isSetSip) {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setSIPAccount(trunk);
                        ClientSingleton.toLog(TAG, "setSIPAccount isSetSip=" + isSetSip + " trunk=" + trunk);
                        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "add_sip_trunk");
                    } catch (Exception e) {

                        // String.valueOf turns a null message into the text "null", so the
                        // contains checks below cannot throw. Such a failure ends in the generic
                        // communication error.
                        String message = String.valueOf(e.getMessage());

                        ClientSingleton.toLog(TAG, "setSIPAccount message=" + message);

                        // The alert depends on the server message: "Forbidden" reuses the password
                        // warning, "InvalidParameters" the parameter warning, and anything else
                        // the communication error.
                        if (message.contains("Forbidden")) {
                            ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_3")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        }
                        else
                        if (message.contains("InvalidParameters")) {
                            ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_warning_2")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        }
                        else {
                            ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("CommunicationError")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                        }

                        res = 2;
                    }
                }
                else {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().deleteSIPAccount((String) trunk.get("oid"));
                        ClientApplication.sendTrackerCustomEvent("it_trunkAction", "delete_sip_trunk");
                    } catch (Exception e) {
                        ClientSingleton.showAlert(SipAccountsActivity.this, getString(ClientSingleton.getClassSingleton().getStringResourceId("CommunicationError")), getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));

                        res = 2;
                    }
                }
            } else
                return -1;

            return res;
        }

        @Override
        protected void onPreExecute() {
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer result) {

            rlProgressBar.setVisibility(View.GONE);
            // Only a successful save or delete returns to the list, after a 1000 ms delay on the
            // GUI thread. On failure the edit screen stays open so the user can retry.
            if(result.intValue() == 1)
                TimerExecutor.getInstance().setMyAction(() -> displayView(VIEW_SIP_ACCOUNTS, null)).startWithDelayInGUIThread(1000);
        }
    }

    /**
     * Loads the account list into trunks off the main thread and then picks the starting screen
     * from the mode and the result.
     */
    class LoadSipTrunks extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void ... params) {

            try {
                // If the call throws, trunks keeps its earlier value, which is the initial empty
                // list on the first load.
                trunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();

                ClientSingleton.toLog(TAG, "SIPS currentMode=" + currentMode + " getSIPAccounts t = " + String.valueOf(trunks));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            rlProgressBar.setVisibility(View.GONE);

            ClientSingleton.toLog(TAG, "SIPS onPostExecute=" + rlProgressBar.getVisibility());

            // By-new-phone mode skips the account list. It scans the providers for the one whose
            // header id matches the fixed value and opens its number request screen; if none
            // matches, the list stays shown.
            if(currentMode == BY_NEW_PHONE_MODE) {

                try {
                    List providers = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
                    for (int i = 0; i < providers.size(); i++) {
                        Map provider = (Map) providers.get(i);
                        ProviderHeader header = new ProviderHeader(provider);

                        if("intertelecom".equals(header.id)) {
                            displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap(), header);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no accounts, the user goes straight to create. Otherwise the list request
                // matches the screen already shown from onCreate and is skipped.
                if(trunks == null || trunks.isEmpty())
                    displayView(CREATE_SIP_ACCOUNTS, null);
                else
                    displayView(VIEW_SIP_ACCOUNTS, new HashMap());
            }
        }
    }

    /**
     * From API 33 a runtime receiver must declare whether it is exported, so the flagged overload
     * is used there.
     */
    private void initReceiver(){
        IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();

        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stateBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stateBroadcastReceiver, filter);
        }
    }

    class StateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Repeats the onCreate visibility rule on every client state change. It refreshes the
            // list fragment only when the connection is usable and that fragment has been created.
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {

                ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);

                tvConnectionLost.setVisibility((userInfo != null && MobileApplication.getUserState() != 0) ? View.GONE : View.VISIBLE);

                if (userInfo != null && MobileApplication.getUserState() != 0) {
                    if(groupTrunkFragment != null)
                        groupTrunkFragment.updateTrunks();
                }
            }
        }
    }
}
