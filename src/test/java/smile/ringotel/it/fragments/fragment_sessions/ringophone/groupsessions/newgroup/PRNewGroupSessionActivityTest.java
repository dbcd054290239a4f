package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.server.Server;

/** J17: a group chat (members picked in the contact picker) and a public channel, made on their screens, reach the members. */
@RunWith(RobolectricTestRunner.class)
public class PRNewGroupSessionActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob", "carol", "pw", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server, bob);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupChatMadeWithPickedMembers() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        ClientSingleton.getClassSingleton().setParsel(new ArrayList<>(Collections.singletonList(me.getContact("bob"))));
        ActivityController<PRNewGroupSessionActivity> controller = Robolectric.buildActivity(PRNewGroupSessionActivity.class).setup();
        PRNewGroupSessionActivity screen = controller.get();
        RecyclerView members = screen.findViewById(R.id.group_member_info);
        idle();
        assertEquals(3, members.getAdapter().getItemCount());

        // "add members" opens the picker with bob checked; carol is checked too
        members.measure(0, 0);
        members.layout(0, 0, 1000, 2000);
        members.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PRAddContactActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<PRAddContactActivity> picker = Robolectric.buildActivity(PRAddContactActivity.class, pick).setup();
        await(() -> {
            idle();
            return picker.get().getSupportFragmentManager().findFragmentByTag("addToChatFragment") != null;
        });
        RecyclerView list = picker.get().findViewById(R.id.recyclerview);
        await(() -> {
            idle();
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getAdapter().getItemCount() >= 2;
        });
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if ("Carol".equals(String.valueOf(((smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder) row).mItem))) {
                row.itemView.findViewById(R.id.card_view).performClick();
            }
        }
        picker.get().findViewById(R.id.tvAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        picker.pause().stop().destroy();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        idle();
        assertEquals(4, members.getAdapter().getItemCount());

        // named and made: the chat opens, and bob has the group with its name and admin
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Team");
        screen.findViewById(R.id.tvAction).performClick();
        MobileApplication app = MobileApplication.getInstance();
        await(() -> !MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).isEmpty());
        String id = MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).get(0).getStringExtra("sessionId");
        await(() -> bob.getSessionInfo(id) != null && "Team".equals(bob.getSessionInfo(id).getName()));
        SessionInfo atBob = bob.getSessionInfo(id);
        List<String> parties = new ArrayList<>();
        for (ContactInfo party : atBob.getParties()) {
            parties.add(party.getUserID());
        }
        assertTrue(parties.toString(), parties.contains("carol") && parties.contains("alice"));
        await(() -> bob.getSessionInfo(id).getAdmins().contains("alice"));
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void publicChannelFromTheCreateScreen() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        ClientSingleton.getClassSingleton().setParsel(new ArrayList<>(Collections.singletonList(me.getContact("bob"))));
        Intent start = new Intent().putExtra("isPublicChannel", true);
        ActivityController<PRCreateSessionActivity> create = Robolectric.buildActivity(PRCreateSessionActivity.class, start).setup();
        create.get().findViewById(R.id.llCreateSession).performClick();
        Intent next = shadowOf(create.get()).getNextStartedActivity();
        assertEquals(PRNewPublicSessionActivity.class.getName(), next.getComponent().getClassName());
        create.pause().stop().destroy();

        ActivityController<PRNewPublicSessionActivity> controller = Robolectric.buildActivity(PRNewPublicSessionActivity.class, next).setup();
        PRNewPublicSessionActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("News");
        ((EditText) screen.findViewById(R.id.etDescription)).setText("Company news");
        screen.findViewById(R.id.tvAction).performClick();
        MobileApplication app = MobileApplication.getInstance();
        await(() -> !MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).isEmpty());
        String id = MobileApplicationTest.broadcasts(Constants.OPEN_SESSION).get(0).getStringExtra("sessionId");
        await(() -> bob.getSessionInfo(id) != null);
        SessionInfo channel = bob.getSessionInfo(id);
        assertEquals("News", channel.getName());
        assertEquals("Company news", channel.getDescription());
        assertEquals(2, channel.getDialogType());
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        controller.pause().stop().destroy();
    }
}
