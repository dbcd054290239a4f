package smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.server.Server;

/** The older group info screen (opened by the create-chat screens): renamed with carol added through its picker. */
@RunWith(RobolectricTestRunner.class)
public class GroupSessionInfoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static boolean hasCarol(SessionInfo session) {
        return session.getParties().stream().anyMatch(c -> "carol".equals(c.getUserID()));
    }

    @Test
    public void renamedWithAMemberAddedThroughItsPicker() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo group = me.createSession(new ArrayList<>(List.of(me.getContact("bob"))), "Team", 1);
        await(() -> bob.getSessionInfo(group.getSessionId()) != null);
        ActivityController<GroupSessionInfoActivity> controller = Robolectric.buildActivity(GroupSessionInfoActivity.class,
                new Intent().putExtra("sessionId", group.getSessionId())).setup();
        opened.add(controller);
        GroupSessionInfoActivity screen = controller.get();

        laidOut(screen.findViewById(R.id.group_member_info)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddContactToSession.class.getName(), pick.getComponent().getClassName());
        ActivityController<AddContactToSession> picker = Robolectric.buildActivity(AddContactToSession.class, pick).setup();
        opened.add(picker);
        // its list comes with a fragment added once the contacts are filtered off the main thread
        await(() -> picker.get().findViewById(R.id.recyclerview) != null);
        RecyclerView list = picker.get().findViewById(R.id.recyclerview);
        await(() -> list.getAdapter() != null && laidOut(list).getAdapter().getItemCount() >= 2);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ViewHolder row = (ViewHolder) list.findViewHolderForAdapterPosition(i);
            if ("Carol".equals(String.valueOf(row.mItem))) {
                row.itemView.findViewById(R.id.card_view).performClick();
            }
        }
        picker.get().findViewById(R.id.tvAction).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Crew");
        screen.findViewById(R.id.tvSave).performClick();
        await(() -> "Crew".equals(bob.getSessionInfo(group.getSessionId()).getName()) && hasCarol(bob.getSessionInfo(group.getSessionId())));
    }
}
