package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J7: the Contacts tab's rows from the server: favourites, groups, team, phone contacts with presence; filter and search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private Server server;
    private ClientConnector connector;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        server.addGroup("Sales", "bob", "carol");
        server.users.get("alice").relation("carol").put("favorite", true);
        server.users.get("alice").contacts.put("c1", new java.util.LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist", "number", "5550199")));
        server.service.put("services", List.of(Map.of("serviceid", "crm", "name", "CRM")));
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        connector = ClientSingleton.getClassSingleton().getClientConnector();
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    private static List<String> labels(List<ContactInfoObject> rows) {
        return rows.stream().map(r -> r.getMode() + ":" + r).collect(Collectors.toList());
    }

    @Test
    public void contactsTabRowsWithPresenceOpenTheirActions() throws Exception {
        List<ContactInfoObject> rows = ContactsFragment.collect("", MainActivity.FILTER_ALL);
        assertEquals(List.of("2:Favorites", "2:Carol", "8:Sales", "2:My team", "2:Bob", "2:Phones", "7:Phone contacts", "7:CRM", "2:Dentist"), labels(rows));
        assertEquals(java.util.Set.of(connector.getContact("bob"), connector.getContact("carol")), new java.util.HashSet<>(rows.get(2).getParties()));

        List<Object> heard = new ArrayList<>();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        RecyclerView list = new RecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get()));
        ContactsFragment.ContactsAdapter adapter = new ContactsFragment.ContactsAdapter(new IContactGroupInterface() {
            public void contactBookImportAction(ContactInfoObject o) { heard.add("import " + o.getTag()); }
            public void callContactsGroupAction(ContactInfoObject o) { heard.add("group " + o); }
            public void onContactItemInteraction(ContactInfo c, boolean checked) { heard.add(c); }
            public void onListLongClickFragmentInteraction(ContactInfo c) { }
            public void onInviteContact() { }
            public void onMakeCallInteraction(String number) { }
        });
        list.setAdapter(adapter);
        controller.get().setContentView(list);
        adapter.setItems(rows);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", ((TextView) list.getChildAt(4).findViewById(R.id.tvUserNameSingle)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ivFavorite).getVisibility());
        list.getChildAt(2).findViewById(R.id.llMenuImportContacts).performClick();
        list.getChildAt(6).findViewById(R.id.llMenuImportContacts).performClick();
        list.getChildAt(7).findViewById(R.id.llMenuImportContacts).performClick();
        list.getChildAt(4).performClick();
        assertEquals(List.of("group Sales", "import contact_phones", "import crm", connector.getContact("bob")), heard);
        controller.pause().stop().destroy();
    }

    @Test
    public void filterAndSearchKeepTheirContacts() {
        assertEquals(List.of("2:Favorites", "2:Carol", "8:Sales", "2:My team", "2:Bob"), labels(ContactsFragment.collect("", MainActivity.FILTER_IT_PHONE)));
        assertEquals(List.of("2:Phones", "7:Phone contacts", "7:CRM", "2:Dentist"), labels(ContactsFragment.collect("", MainActivity.FILTER_CONTACTS)));
        // a name's start, any case; a number anywhere in it; no import rows while searching
        assertEquals(List.of("2:My team", "2:Bob"), labels(ContactsFragment.collect("bo", MainActivity.FILTER_ALL)));
        assertEquals(List.of("2:Phones", "2:Dentist"), labels(ContactsFragment.collect("0199", MainActivity.FILTER_ALL)));
        assertEquals(List.of("8:Sales"), labels(ContactsFragment.collect("sa", MainActivity.FILTER_ALL)));
    }
}
