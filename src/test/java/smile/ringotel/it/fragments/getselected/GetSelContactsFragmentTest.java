package smile.ringotel.it.fragments.getselected;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** What the picker of the share and merge screens lists, and how rows are checked. */
@RunWith(RobolectricTestRunner.class)
public class GetSelContactsFragmentTest {

    private Server server;
    private ClientConnector me;
    private SessionInfo team;
    private final List<ActivityController<FragmentActivity>> hosts = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        me = ClientSingleton.getClassSingleton().getClientConnector();
        for (String name : List.of("Dave", "Erin")) {
            ContactInfo contact = ContactInfo.createContact(null);
            contact.setName(name);
            me.setContactInfo(contact, false);
        }
        team = me.createSession(new ArrayList<>(List.of(me.getContact("bob"), me.getContact("carol"))), "Team", 1);
    }

    @After
    public void stop() throws Exception {
        hosts.forEach(host -> host.pause().stop().destroy());
        MobileApplicationTest.stop(server);
    }

    private RecyclerView show(GetSelContactsFragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        hosts.add(controller);
        FragmentActivity host = controller.get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.findViewById(R.id.card_view).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    @Test
    public void shareListsChatsAndUsers() {
        GetSelContactsFragment fragment = GetSelContactsFragment.newInstance(true, null, false);
        RecyclerView list = show(fragment);
        GetSelContactsAdapter adapter = fragment.getAddToChatAdapter();
        assertEquals("[Team, Bob, Carol]", adapter.getValues().toString());
        tap(list, 0);
        tap(list, 2);
        assertEquals("[Team, Carol]", GetSelContactsFragment.checkedItems.toString());
        tap(list, 0);
        assertEquals("[Carol]", GetSelContactsFragment.checkedItems.toString());

        adapter.updateData(null, "CAR");
        assertEquals("[Carol]", adapter.getValues().toString());
        // the chat shared from is left out
        RecyclerView other = show(GetSelContactsFragment.newInstance(true, team.getSessionId(), false));
        assertEquals("[Bob, Carol]", ((GetSelContactsAdapter) other.getAdapter()).getValues().toString());
    }

    @Test
    public void mergeListsOwnContactsWithOneChoice() {
        GetSelContactsFragment fragment = GetSelContactsFragment.newInstance(false, null, true, false, true);
        RecyclerView list = show(fragment);
        assertEquals("[Dave, Erin]", fragment.getAddToChatAdapter().getValues().toString());
        tap(list, 0);
        tap(list, 1);
        assertEquals("[Erin]", GetSelContactsFragment.checkedItems.toString());
    }
}
