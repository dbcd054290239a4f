/*
 * Signs alice in with one provider registered on a local Server, opens the SIP accounts screen
 * from a Menu tab row, and works it through the first child of container_body. That child changes
 * between a provider ListView, a form with tagged EditText fields, a provider number page and an
 * ExpandableListView of accounts. Each step drives the UI and then polls alice.sipAccounts with
 * awaitAdvancing, so the checks read what the server stored. open must run before body, field,
 * menu or firstRow, because they all read activity.
 */
package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_menu.MenuFragmentTest;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.CustomExpandableListAdapter;
import smile.server.Server;
import smile.server.User;

/** The SIP accounts screen, opened from the Menu tab, lists, adds (by hand or at a provider), edits, switches and deletes the user's accounts on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsActivityTest {

    private Server server;
    private User alice;
    private ActivityController<MainActivity> main;
    private ActivityController<SipAccountsActivity> controller;
    private SipAccountsActivity activity;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        alice = server.addUser("alice", "secret");
        // The single provider appears as item 1 of the picker. Its name and domain become the
        // account's name prefix and domain.
        server.providers.add(Map.of("id", "intertelecom", "name", "Provider", "domain", "sip.provider.test"));
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    /** Taps a row of the Menu tab and opens the screen it starts. */
    private void open(int row) throws InterruptedException {
        // The row's click must start SipAccountsActivity, which is then built from the recorded
        // intent.
        MenuFragmentTest.openMenuTab(main.get()).findViewById(row).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SipAccountsActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(SipAccountsActivity.class, started).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /**
     * Looked up again on each call, since every step replaces the fragment view inside
     * container_body.
     */
    private View body() {
        return ((ViewGroup) activity.findViewById(R.id.container_body)).getChildAt(0);
    }

    /**
     * Fields are found by the tag equal to key, such as name, login, pass or domain.
     */
    private void field(String key, String value) {
        ((EditText) body().findViewWithTag(key)).setText(value);
    }

    /** The provider's page: its name, then the number, the password and the button. */
    private void numberPage(String number, String password) {
        // Relies on the page's child order: 0 the provider name, 1 the number, 2 the password, 3
        // the button. Another order would break these casts.
        ViewGroup page = (ViewGroup) body();
        ((EditText) page.getChildAt(1)).setText(number);
        ((EditText) page.getChildAt(2)).setText(password);
        page.getChildAt(3).performClick();
    }

    /**
     * performIdentifierAction runs the toolbar menu item as if it had been tapped.
     */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private CustomExpandableListAdapter.ViewHolder firstRow() throws InterruptedException {
        // Child 0 is the domain header and child 1 the first account, so at least two children are
        // needed. The row's ViewHolder is kept as its tag.
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof ExpandableListView && ((ExpandableListView) body()).getChildCount() > 1);
        return (CustomExpandableListAdapter.ViewHolder) ((ExpandableListView) body()).getChildAt(1).getTag();
    }

    @Test
    public void addsEditsSwitchesAndDeletesAnAccount() throws Exception {
        open(R.id.llMenuSip);
        // no account yet: the providers and manual entry
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof ListView && ((ListView) body()).getCount() == 2);
        assertEquals("Provider", ((ListView) body()).getItemAtPosition(1).toString());
        ((ListView) body()).performItemClick(null, 0, 0);
        // Idling the main looper runs the pending switch to the manual form before its fields are
        // looked up.
        ShadowLooper.idleMainLooper();
        field("name", "Office");
        field("login", "100");
        field("pass", "pw");
        menu(R.id.action_ok);
        ShadowLooper.idleMainLooper();
        // OK without a domain stores nothing and shows the sip_warning_1 dialog. Filling in the
        // domain and pressing OK again saves the account.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.sip_warning_1), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        field("domain", "pbx.test");
        menu(R.id.action_ok);
        MobileApplicationTest.awaitAdvancing(() -> alice.sipAccounts.size() == 1);
        Map account = alice.sipAccounts.values().iterator().next();
        assertEquals("pbx.test", account.get("domain"));
        assertEquals("pw", account.get("pass"));

        // listed under its domain; edited
        CustomExpandableListAdapter.ViewHolder row = firstRow();
        assertEquals("Office", row.tvName.getText().toString());
        // A newly added account starts switched on.
        assertTrue(row.swSwitch.isChecked());
        ((ExpandableListView) body()).performItemClick(row.view, 1, 0);
        // Clicking position 1, the account under its header, opens the edit form.
        ShadowLooper.idleMainLooper();
        field("name", "Office 2");
        menu(R.id.action_ok);
        MobileApplicationTest.awaitAdvancing(() -> "Office 2".equals(alice.sipAccounts.values().iterator().next().get("name")));
        // Editing renames the existing account rather than adding a second one.
        assertEquals(1, alice.sipAccounts.size());

        // switched off, then deleted
        row = firstRow();
        row.swSwitch.performClick();
        // Switching off is stored as state 0. Comparing from Integer.valueOf(0) stays false, with
        // no exception, while state is absent.
        MobileApplicationTest.awaitAdvancing(() -> Integer.valueOf(0).equals(alice.sipAccounts.values().iterator().next().get("state")));
        ((ExpandableListView) body()).performItemClick(row.view, 1, 0);
        ShadowLooper.idleMainLooper();
        // Delete is taken from the edit form's toolbar menu.
        menu(R.id.action_delete);
        MobileApplicationTest.awaitAdvancing(alice.sipAccounts::isEmpty);

        // a provider picked from the list: its number and password make the account
        MobileApplicationTest.awaitAdvancing(() -> activity.findViewById(R.id.fab).isShown());
        activity.findViewById(R.id.fab).performClick();
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof ListView && ((ListView) body()).getCount() == 2);
        ((ListView) body()).performItemClick(null, 1, 1);
        // Position 1 opens the provider's number page, and numberPage fills it and presses its
        // button.
        ShadowLooper.idleMainLooper();
        numberPage("380441234567", "pw");
        MobileApplicationTest.awaitAdvancing(() -> alice.sipAccounts.size() == 1);
        account = alice.sipAccounts.values().iterator().next();
        assertEquals("sip.provider.test", account.get("domain"));
        assertEquals("380441234567", account.get("login"));
        // The account is named as provider name, a space and the number: Provider 380441234567.
        assertEquals("Provider 380441234567", firstRow().tvName.getText().toString());
    }

    @Test
    public void aNewConnectionOpensTheProvidersNumberPage() throws Exception {
        // The new-connection row opens directly on the single provider's number page, whose header
        // shows the provider's name.
        open(R.id.llMenuNewSip);
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof LinearLayout && ((ViewGroup) body()).getChildAt(1) instanceof EditText);
        assertEquals("Provider", ((TextView) activity.findViewById(R.id.tvUserName)).getText().toString());
    }
}
