package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.view.View;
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

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.server.Server;

/** J16: alice (the app) opens her chat with bob (another client), reads its history, and they talk. */
@RunWith(RobolectricTestRunner.class)
public class RingotelChatActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private SessionInfo atBob;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
        atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Are you there?", atBob);
        MobileApplicationTest.restartWithAccount(server, "alice", "secret");
        await(ClientSingleton.getClassSingleton()::isRegisterred);
    }

    @After
    public void stop() throws Exception {
        bob.signOut();
        ClientSingleton.getClassSingleton().disconnect();
        server.close();
    }

    private static View row(RecyclerView list, String content) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        ChatListViewAdapterR adapter = (ChatListViewAdapterR) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (content.equals(adapter.getItem(i).getContent())) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    private static boolean typing(SessionInfo session) {
        synchronized (session.getMessages()) {
            return session.getMessages().stream().anyMatch(m -> m.getType() == 14);
        }
    }

    @Test
    public void historyMessagesTypingAndReadMarks() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo chat = me.getSession(me.getContact("bob"));
        ActivityController<RingotelChatActivity> controller = Robolectric.buildActivity(RingotelChatActivity.class,
                new Intent().putExtra("sessionId", chat.getSessionId())).setup();
        RingotelChatActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.rvChat);

        // the history shows, and bob sees his message read
        await(() -> row(list, "Are you there?") != null);
        MessageInfo asked = atBob.getLastMessage();
        await(() -> asked.getStatus() == 4);

        // alice types (bob sees it), sends, and her typing stops
        EditText field = screen.findViewById(R.id.etChatMessage);
        field.setText("Yes");
        await(() -> typing(atBob));
        screen.findViewById(R.id.ivSendButton).performClick();
        await(() -> "Yes".equals(atBob.getLastChatMessage().getContent()) && !typing(atBob));
        assertEquals("", field.getText().toString());
        await(() -> row(list, "Yes") != null);

        // bob types, reads and answers: alice sees the typing line, the read mark and the answer
        bob.sendTypingIndication(atBob, true);
        await(() -> screen.findViewById(R.id.tvTyping).getVisibility() == View.VISIBLE);
        bob.sendRead(atBob);
        await(() -> row(list, "Yes").findViewById(R.id.ivStatus).getVisibility() == View.VISIBLE);
        bob.sendTypingIndication(atBob, false);
        MessageInfo answer = bob.sendMessage("Good", atBob);
        await(() -> row(list, "Good") != null && screen.findViewById(R.id.tvTyping).getVisibility() == View.GONE);
        await(() -> answer.getStatus() == 4);
        assertEquals(chat, screen.getSessionInfo());
        controller.pause().stop().destroy();
    }
}
