/*
 * Checks the Menu tab from two sides. A presence choice made in its popup reaches a second
 * signed-in client, and the menu's server pages, own-profile row and exit behave as set up.
 * menuTab signs in, opens the tab and stores the controller that tear-down destroys. openMenuTab
 * is public and waits until the tab's page exists. The second test reuses
 * DialFragmentTest.startAtPbx against a sipp registrar and checks that registrar's scenario before
 * try-with-resources closes it.
 */
package smile.ringotel.it.fragments.fragment_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_dial.DialFragmentTest;
import smile.server.Server;

/** Own presence from the Menu tab, seen by another user; the Menu tab's pages, own profile and exit (its password row: ChangePasswordActivityTest), which removes the phone's registration at the PBX. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        // One page entry with a title and URL; the second test expects it as the first row of the
        // menu content.
        server.service.put("pages", List.of(Map.of("title", "Help desk", "url", "https://help.example/")));
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private MainActivity menuTab() throws Exception {
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        openMenuTab(activity);
        return activity;
    }

    /** Taps the Menu tab of the main screen, and gives its page once shown. */
    public static View openMenuTab(MainActivity activity) throws InterruptedException {
        MainActivityTest.openTab(activity, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
        // The tab's page is created asynchronously, so this waits until getMenuDraiwerLayout has a
        // view.
        await(() -> activity.getMenuDraiwerLayout().getView() != null);
        return activity.getMenuDraiwerLayout().getView();
    }

    @Test
    public void presenceChosenInTheMenuIsSeenByAnotherUser() throws Exception {
        // The second user signs in first, with its own folder, so it is connected when the
        // presence change is made.
        ClientConnector bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        MainActivity activity = menuTab();
        View menu = activity.getMenuDraiwerLayout().getView();
        // Waits until the menu shows the user's name and the state row has a click listener, since
        // clicking before then would open nothing.
        await(() -> "Alice".equals(((TextView) menu.findViewById(R.id.tvContactName)).getText().toString())
                && menu.findViewById(R.id.llMenuState).hasOnClickListeners());
        menu.findViewById(R.id.llMenuState).performClick();
        // The state list is shown in a PopupWindow, so it is found through the application's
        // latest popup window rather than a dialog.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView states = listIn(popup.getContentView());
        // online, busy, away: busy
        states.performItemClick(states.getChildAt(1), 1, states.getItemIdAtPosition(1));
        // The choice at index 1 should reach the other client as state 3 for this user; that
        // client is then signed out.
        await(() -> bob.getContact("alice").getState() == 3);
        bob.signOut();
    }

    @Test
    public void pagesProfileAndExit() throws Exception {
        // signed in at the account's PBX, a registrar (sipp) that challenges each REGISTER
        try (Sipp registrar = new Sipp("registrar.xml", null)) {
            controller = DialFragmentTest.startAtPbx(server, registrar);
            MainActivity activity = controller.get();
            openMenuTab(activity);
            View menu = activity.getMenuDraiwerLayout().getView();
            // the server's pages come at the top of the menu after 3 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            LinearLayout content = menu.findViewById(R.id.llContentLayout);
            // The first page row sits inside the first child of llContentLayout, and its tag holds
            // the page URL.
            LinearLayout page = (LinearLayout) ((LinearLayout) content.getChildAt(0)).getChildAt(0);
            assertEquals("https://help.example/", page.getTag());
            page.performClick();
            // The page's browser intent is recorded on the application's shadow, not the
            // activity's.
            Intent web = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals("https://help.example/", web.getDataString());

            menu.findViewById(R.id.llMenuProfile).performClick();
            Intent profile = shadowOf(activity).getNextStartedActivity();
            assertEquals(RingoContactProfileViewerActivity.class.getName(), profile.getComponent().getClassName());
            // The own-profile row passes the user's own contact through getObjectParsel, like the
            // member rows on the Contacts tab.
            assertEquals("alice", ((ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel()).getUserID());

            menu.findViewById(R.id.llMenuExit).performClick();
            AlertDialog exit = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Confirming exit with the positive button finishes the activity, ends the PBX
            // registration and closes every server connection for this user.
            exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(activity::isFinishing);
            assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
            assertTrue(server.connectionsOf("alice").isEmpty());
            // the registration is removed, its challenge answered, before the phone's transport closes
            registrar.assertPassed();
        }
    }
}
