package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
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

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.CustomExpandableListAdapter;
import smile.server.Server;
import smile.server.User;

/** J35: the SIP accounts screen lists, adds, edits, switches and deletes the user's accounts on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsActivityTest {

    private Server server;
    private User alice;
    private ActivityController<SipAccountsActivity> controller;
    private SipAccountsActivity activity;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        alice = server.addUser("alice", "secret");
        server.providers.add(Map.of("id", "intertelecom", "name", "Provider", "domain", "sip.provider.test"));
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        MobileApplicationTest.await(ClientSingleton.getClassSingleton()::isRegisterred);
        controller = Robolectric.buildActivity(SipAccountsActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private View body() {
        return ((ViewGroup) activity.findViewById(R.id.container_body)).getChildAt(0);
    }

    private void field(String key, String value) {
        ((EditText) body().findViewWithTag(key)).setText(value);
    }

    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private CustomExpandableListAdapter.ViewHolder firstRow() throws InterruptedException {
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof ExpandableListView && ((ExpandableListView) body()).getChildCount() > 1);
        return (CustomExpandableListAdapter.ViewHolder) ((ExpandableListView) body()).getChildAt(1).getTag();
    }

    @Test
    public void addsEditsSwitchesAndDeletesAnAccount() throws Exception {
        // no account yet: the providers and manual entry
        MobileApplicationTest.awaitAdvancing(() -> body() instanceof ListView && ((ListView) body()).getCount() == 2);
        assertEquals("Provider", ((ListView) body()).getItemAtPosition(1).toString());
        ((ListView) body()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        field("name", "Office");
        field("login", "100");
        field("pass", "pw");
        menu(R.id.action_ok);
        ShadowLooper.idleMainLooper();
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
        assertTrue(row.swSwitch.isChecked());
        ((ExpandableListView) body()).performItemClick(row.view, 1, 0);
        ShadowLooper.idleMainLooper();
        field("name", "Office 2");
        menu(R.id.action_ok);
        MobileApplicationTest.awaitAdvancing(() -> "Office 2".equals(alice.sipAccounts.values().iterator().next().get("name")));
        assertEquals(1, alice.sipAccounts.size());

        // switched off, then deleted
        row = firstRow();
        row.swSwitch.performClick();
        MobileApplicationTest.awaitAdvancing(() -> Integer.valueOf(0).equals(alice.sipAccounts.values().iterator().next().get("state")));
        ((ExpandableListView) body()).performItemClick(row.view, 1, 0);
        ShadowLooper.idleMainLooper();
        menu(R.id.action_delete);
        MobileApplicationTest.awaitAdvancing(alice.sipAccounts::isEmpty);
    }
}
