package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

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

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/** J15: the Sessions tab lists the chats with their last message and unread count, keeps them up to date, finds them by the search field, and a tap opens the chat, whose reading clears the row's count. */
@RunWith(RobolectricTestRunner.class)
public class SessionsFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatsWithLastMessageAndUnreadCount() throws Exception {
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi Alice", atBob);
        bob.sendMessage("Lunch?", atBob);
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertEquals(MainActivity.SESSIONS_TAB, activity.getCurrentTab());
        RecyclerView list = activity.getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        await(() -> list.getChildCount() == 1 && "2".equals(text(list.getChildAt(0), R.id.tvNewMessages)));
        assertEquals("Bob", text(list.getChildAt(0), R.id.tvUserName));
        assertEquals("Lunch?", text(list.getChildAt(0), R.id.tvLastMessage));

        // a new message reaches the row through the main screen's broadcasts
        bob.sendMessage("Pizza?", atBob);
        await(() -> "3".equals(text(list.getChildAt(0), R.id.tvNewMessages)) && "Pizza?".equals(text(list.getChildAt(0), R.id.tvLastMessage)));

        // the search field narrows the list by name or message text
        android.widget.EditText search = activity.findViewById(R.id.etSearch);
        search.setText("nobody");
        await(() -> list.getAdapter().getItemCount() == 0);
        search.setText("pizza");
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());

        // the chat read: its read report redraws the row's count
        ActivityController<RingotelChatActivity> reading = Robolectric.buildActivity(RingotelChatActivity.class, chat).setup();
        await(() -> list.getChildAt(0).findViewById(R.id.tvNewMessages).getVisibility() == View.GONE);
        reading.pause().stop().destroy();
    }
}
