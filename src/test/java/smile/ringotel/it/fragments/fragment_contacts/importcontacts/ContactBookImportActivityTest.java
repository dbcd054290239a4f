/*
 * Covers three ways into the import screen. The Contacts tab's phone-contacts row lets the user
 * pick address-book entries and save them to the server. The Dial tab's add-contact menu shows the
 * same list with no selection and no save control. A contact service's row lists entries served by
 * the server. Each test signs in, captures the intent the main screen starts, builds the import
 * activity from it and waits for two list rows. It then clicks the root layout's children by
 * index. Each test destroys its own controllers; tear-down stops only the server.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.contactbook.ContactBookPhonesTest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;

/** Contacts chosen from the phone's address book, or from a contact service, are saved as the user's contacts on the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactBookImportActivityTest {

    private Server server;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        // A single service with id crm and name CRM; the Contacts tab is expected to show a row
        // titled with that name.
        server.service.put("services", List.of(Map.of("serviceid", "crm", "name", "CRM")));
        // The two entries the CRM row should list, in this order; only the first is imported.
        server.serviceContacts.put("crm", List.of(Map.of("name", "Acme Corp", "number", "5550111"), Map.of("name", "Zed Ltd", "number", "5550122")));
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private static List<CheckedTextView> rows(Activity activity) {
        // Child 5 of the root layout is expected to be the list; measuring and laying it out makes
        // it create row views, so each call returns the rows as currently bound.
        RecyclerView list = (RecyclerView) layout(activity).getChildAt(5);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<CheckedTextView> rows = new ArrayList<>();
        // Every row is cast to CheckedTextView; a row of another type throws ClassCastException.
        for (int i = 0; i < list.getChildCount(); i++) rows.add((CheckedTextView) list.getChildAt(i));
        return rows;
    }

    private static LinearLayout layout(Activity activity) {
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void chosenAddressBookContactsSavedOnTheServer() throws Exception {
        // Registers ContactBookPhonesTest's address-book provider under the contacts authority and
        // grants READ_CONTACTS, so the screen can query the phone's contacts.
        Robolectric.setupContentProvider(ContactBookPhonesTest.AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        Intent intent = importFrom(main.get(), "Phone contacts");
        ActivityController<ContactBookImportActivity> controller = Robolectric.buildActivity(ContactBookImportActivity.class, intent).setup();
        Activity activity = controller.get();
        // The list fills asynchronously; each poll idles the main looper so posted updates run
        // before the rows are counted.
        await(() -> {
            ShadowLooper.idleMainLooper();
            return rows(activity).size() == 2;
        });
        // A short pause and another idle let any later refresh of the rows settle before their
        // text and check state are read.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        List<CheckedTextView> rows = rows(activity);
        // A row shows the name, a newline, then the entry's numbers joined by a comma and a space.
        assertEquals("Ann Lee\n5550100, 5550199", rows.get(0).getText().toString());
        assertEquals(List.of(false, false), rows.stream().map(CheckedTextView::isChecked).collect(Collectors.toList()));
        TextView title = (TextView) layout(activity).getChildAt(0);
        // The title counts the selection: clicking the second row, then the first, moves it from 1
        // selected to 2 selected.
        rows.get(1).performClick();
        assertEquals("1 selected", title.getText().toString());
        rows.get(0).performClick();
        assertEquals("2 selected", title.getText().toString());
        // With both rows checked, the checkbox at child 1 is expected to read checked too.
        assertTrue(((CheckBox) layout(activity).getChildAt(1)).isChecked());
        // Child 2 is the save control; the activity finishes only after saving, which the loop
        // below waits for while idling the looper.
        layout(activity).getChildAt(2).performClick();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Object> saved = server.users.get("alice").contacts.values().stream().map(c -> c.get("name")).collect(Collectors.toList());
        // Both address-book entries are expected on the server in list order, and the client can
        // then find the second one by name.
        assertEquals(List.of("Ann Lee", "Carl Diaz"), saved);
        assertTrue(ClientSingleton.getClassSingleton().getContactByName("Carl Diaz") != null);
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The menu row whose item has that id. */
    private static View menuRow(View view, Object id) {
        // Matches a view whose tag is a MenuItemValue with an id equal to the given one; equals is
        // called on id, so id must not be null.
        if (view.getTag() instanceof MenuItemValue && id.equals(((MenuItemValue) view.getTag()).getId())) {
            return view;
        }
        // Depth-first search of the children; the first match wins, and null means the subtree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuRow(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Dial tab's contacts button, then its menu's phone book: the address book is only shown. */
    @Test
    public void withoutDownloadTheAddressBookIsOnlyShown() throws Exception {
        Robolectric.setupContentProvider(ContactBookPhonesTest.AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity home = main.get();
        MainActivityTest.openTab(home, R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        home.getDialViewLayout().getView().findViewById(R.id.ibAddContact).performClick();
        // The latest dialog is expected to be the menu the add-contact button opened; with no
        // phone_book row, menuRow returns null and the click throws.
        menuRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "phone_book").performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ContactBookImportActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ContactBookImportActivity> controller = Robolectric.buildActivity(ContactBookImportActivity.class, intent).setup();
        Activity activity = controller.get();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return rows(activity).size() == 2;
        });
        // Opened this way, the save control is GONE and a clicked row stays unchecked, so nothing
        // can be chosen.
        assertEquals(View.GONE, layout(activity).getChildAt(2).getVisibility());
        rows(activity).get(0).performClick();
        assertFalse(rows(activity).get(0).isChecked());
        // The title keeps the source name instead of a selection count.
        assertEquals("Phone contacts", ((TextView) layout(activity).getChildAt(0)).getText().toString());
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The import screen that the Contacts tab's row with that title opens. */
    private static Intent importFrom(MainActivity home, String title) throws InterruptedException {
        // Clicks the llMenuImportContacts child of the Contacts tab row whose tvLabel equals the
        // title, then checks that the recorded intent targets the import screen.
        RingoContactProfileViewerActivityTest.contactRow(home, R.id.tvLabel, title).findViewById(R.id.llMenuImportContacts).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ContactBookImportActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The Contacts tab's row of a contact service lists the service's contacts from the server; the chosen one is imported. */
    @Test
    public void serviceContactsImportedFromTheContactsTab() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        // No address-book provider is set up here; the rows come from the server's entries for
        // crm.
        Intent intent = importFrom(main.get(), "CRM");
        ActivityController<ContactBookImportActivity> controller = Robolectric.buildActivity(ContactBookImportActivity.class, intent).setup();
        Activity activity = controller.get();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return rows(activity).size() == 2;
        });
        assertEquals("CRM", ((TextView) layout(activity).getChildAt(0)).getText().toString());
        assertEquals("Acme Corp\n5550111", rows(activity).get(0).getText().toString());
        rows(activity).get(0).performClick();
        assertEquals("1 selected", ((TextView) layout(activity).getChildAt(0)).getText().toString());
        layout(activity).getChildAt(2).performClick();
        await(() -> {
            ShadowLooper.idleMainLooper();
            return activity.isFinishing();
        });
        Map saved = server.users.get("alice").contacts.values().iterator().next();
        // The saved contact carries the service id crm along with the entry's name and number.
        assertEquals(List.of("Acme Corp", "5550111", "crm"), List.of(saved.get("name"), saved.get("number"), saved.get("serviceid")));
        // Only the clicked entry is saved; the second service entry is not.
        assertEquals(1, server.users.get("alice").contacts.size());
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
