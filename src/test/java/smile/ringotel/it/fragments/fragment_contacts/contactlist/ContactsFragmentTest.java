/*
 * Runs the main screen under Robolectric against a local Server seeded with three users, a group,
 * a favourite relation, a custom contact with a number and a CRM service, and signs alice in
 * before each test. The test reads the Contacts tab through texts and row. Both lay the
 * RecyclerView out at a fixed large size so every row exists as a child view, and text takes a
 * row's label or, failing that, its user name. Each tap is checked against the intent Robolectric
 * recorded, and against the object ClientSingleton holds for the next screen. search works only
 * after the toolbar's search action has opened the field.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.server.Server;

/** The Contacts tab's rows from the server: favourites, groups, team, phone contacts with presence; each row's tap; the search field. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private Server server;
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        // The group must hold exactly bob and carol: the group row's tap is checked against this
        // set of members.
        server.addGroup("Sales", "bob", "carol");
        // This relation puts Carol under Favorites and makes her row's ivFavorite visible.
        server.users.get("alice").relation("carol").put("favorite", true);
        // Wrapped in a LinkedHashMap so the stored contact is mutable, unlike Map.of's result. Its
        // number is what the "0199" search matches, in the middle of the digits.
        server.users.get("alice").contacts.put("c1", new java.util.LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist", "number", "5550199")));
        // This service becomes the CRM import row, whose tap must carry the serviceId "crm".
        server.service.put("services", List.of(Map.of("serviceid", "crm", "name", "CRM")));
        // Granted before startSignedIn, so the permission is already held when the main screen
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /** The list laid out whole, as scrolled through. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Unspecified measure specs, then bounds of 1000 by 4000, tall enough that all nine
        // expected rows are laid out as children rather than left unbound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Each row's text: a title, import or group row's label, a contact's name. */
    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // laidOut runs in the loop condition, so the child count is always read after a fresh
        // layout.
        for (int i = 0; i < laidOut(list).getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)));
        }
        return texts;
    }

    private static String text(View row) {
        TextView label = row.findViewById(R.id.tvLabel);
        // Title, import and group rows carry tvLabel; contact rows fall back to tvUserNameSingle.
        // A row with neither would throw NullPointerException.
        return (label != null ? label : (TextView) row.findViewById(R.id.tvUserNameSingle)).getText().toString();
    }

    /**
     * Types the text in the search field and waits for these rows. The main screen empties the
     * field once, on a pooled thread, 50 ms after its resume closed the search: typed again then.
     */
    private void search(RecyclerView list, String text, List<String> texts) throws InterruptedException {
        EditText field = main.get().findViewById(R.id.etSearch);
        // The text is set only when the field differs, so polling does not restart the filter each
        // time, yet it is retyped if the screen has emptied the field.
        await(() -> {
            if (!text.equals(field.getText().toString())) {
                field.setText(text);
            }
            return texts(list).equals(texts);
        });
    }

    private static View row(RecyclerView list, String text) {
        // Returns the first row with that text, or null. Callers dereference the result, so a
        // missing row fails with NullPointerException.
        for (int i = 0; i < laidOut(list).getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void contactsTabRowsWithPresenceOpenTheirActions() throws Exception {
        MainActivity activity = main.get();
        // The connector the signed-in app uses, so contacts compared below are the app's own
        // objects.
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        MainActivityTest.tap(activity.findViewById(R.id.tab_contacts_indicator));
        await(() -> activity.getCurrentTab() == MainActivity.CONTACTS_TAB);
        RecyclerView list = activity.getContactsLayout().getView().findViewById(R.id.contactsrecycler);
        List<String> all = List.of("Favorites", "Carol", "Sales", "My team", "Bob", "Phones", "Phone contacts", "CRM", "Dentist");
        await(() -> texts(list).equals(all));
        assertEquals(View.VISIBLE, row(list, "Carol").findViewById(R.id.ivFavorite).getVisibility());

        // a group row opens its members, an import row its source, a contact row its profile
        row(list, "Sales").findViewById(R.id.llMenuImportContacts).performClick();
        Intent group = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewContactsActivity.class.getName(), group.getComponent().getClassName());
        // Compared as sets because the order of getParties is not part of the check.
        assertEquals(java.util.Set.of(connector.getContact("bob"), connector.getContact("carol")),
                new java.util.HashSet<>(((ContactInfoObject) ClientSingleton.getClassSingleton().getObjectParsel()).getParties()));
        row(list, "Phone contacts").findViewById(R.id.llMenuImportContacts).performClick();
        Intent book = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactBookImportActivity.class.getName(), book.getComponent().getClassName());
        // The phone-book import row sends no serviceId; only a service row sets one.
        assertEquals(null, book.getStringExtra("serviceId"));
        row(list, "CRM").findViewById(R.id.llMenuImportContacts).performClick();
        assertEquals("crm", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("serviceId"));
        row(list, "Bob").performClick();
        assertEquals(UserProfileViewerActivityNew.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The profile gets its contact through ClientSingleton's parcel object, not through an
        // intent extra.
        assertEquals(connector.getContact("bob"), ClientSingleton.getClassSingleton().getObjectParsel());

        // the search field: a name's start, any case; a number anywhere in it; no import rows while searching
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // "bo" matches Bob's name start under My team, "0199" matches the Dentist's number, and
        // "sa" matches the group name. Import rows drop out, and the empty string restores the
        // full list.
        search(list, "bo", List.of("My team", "Bob"));
        search(list, "0199", List.of("Phones", "Dentist"));
        search(list, "sa", List.of("Sales"));
        search(list, "", all);
    }
}
