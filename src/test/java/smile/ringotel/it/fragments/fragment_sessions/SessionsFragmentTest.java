package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/**
 * The Sessions tab lists the chats newest first with their last message and unread count, keeps
 * them up to date, finds them by the search field (by name or message text, not by call records),
 * and a tap opens the chat, whose reading clears the row's count.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private ClientConnector carol;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        carol = MobileApplicationTest.signInOther(server, folder.newFolder(), "carol", "pw");
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server, bob, carol);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.tvUserName));
        }
        return names;
    }

    /**
     * Types the text in the search field and waits for these rows. The main screen empties the
     * field once, on a pooled thread, 50 ms after its resume closed the search: typed again then.
     */
    private void search(RecyclerView list, String text, List<String> rows) throws InterruptedException {
        EditText field = controller.get().findViewById(R.id.etSearch);
        await(() -> {
            if (!text.equals(field.getText().toString())) {
                field.setText(text);
            }
            return list.getAdapter().getItemCount() == rows.size() && names(list).equals(rows);
        });
    }

    @Test
    public void chatsWithLastMessageAndUnreadCount() throws Exception {
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi Alice", atBob);
        bob.sendMessage("Lunch?", atBob);
        carol.sendMessage("Pizza at noon?", carol.getSession(carol.getContact("alice")));
        controller = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertEquals(MainActivity.SESSIONS_TAB, activity.getCurrentTab());
        RecyclerView list = activity.getSessionLayout().getView().findViewById(R.id.sessionsrecycler0);
        await(() -> names(list).equals(List.of("Carol", "Bob")) && "2".equals(text(list.getChildAt(1), R.id.tvNewMessages)));
        assertEquals("Lunch?", text(list.getChildAt(1), R.id.tvLastMessage));

        // the PBX's record of an earlier call in bob's chat, already seen (the stand-in makes no call records)
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", "c1");
        call.put("sender", "bob");
        call.put("time", System.currentTimeMillis() - 60000);
        call.put("type", 8);
        call.put("status", 2);
        call.put("content", "{\"caller\":\"bob\",\"called\":\"alice\",\"party\":\"5550100\",\"duration\":12}");
        server.push("alice", "messageReceived", Map.of("sessionid", atBob.getSessionId(), "message", call), null);
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        await(() -> me.getMessageInfo("c1", atBob.getSessionId()) != null);

        // a new message reaches the row through the main screen's broadcasts, and its chat goes first
        bob.sendMessage("Coffee?", atBob);
        await(() -> names(list).equals(List.of("Bob", "Carol")) && "3".equals(text(list.getChildAt(0), R.id.tvNewMessages))
                && "Coffee?".equals(text(list.getChildAt(0), R.id.tvLastMessage)));

        // the search field narrows the list by name or message text; the number lives only in bob's call record
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        search(list, "nobody", List.of());
        search(list, "PIZZA", List.of("Carol"));
        search(list, "bob", List.of("Bob"));
        search(list, "5550100", List.of());
        search(list, "coffee", List.of("Bob"));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), open.getComponent().getClassName());

        // the chat read: its read report redraws the row's count
        ActivityController<RingotelChatActivity> reading = Robolectric.buildActivity(RingotelChatActivity.class, open).setup();
        await(() -> list.getChildAt(0).findViewById(R.id.tvNewMessages).getVisibility() == View.GONE);
        reading.pause().stop().destroy();
    }
}
