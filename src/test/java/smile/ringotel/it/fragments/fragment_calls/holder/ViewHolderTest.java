package smile.ringotel.it.fragments.fragment_calls.holder;

import static org.junit.Assert.assertEquals;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.server.Server;

/** A calls-tab row (J29): who called, the missed count and its label, taps; in search mode the matching numbers. */
@RunWith(RobolectricTestRunner.class)
public class ViewHolderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    private final List<String> taps = new ArrayList<>();
    private boolean compact = true;
    private String search = "";
    private ActivityController<Activity> host;

    private final OnCallHistoryClick listener = new OnCallHistoryClick() {
        public void onAvatarClick(SessionInfo s) { taps.add("avatar " + s); }
        public void onCallLongClick(SessionInfo s) { taps.add("long " + s); }
        public void openChatWithSessionInfo(SessionInfo s) { taps.add("chat " + s); }
        public boolean isCompactSearchViewMode() { return compact; }
        public String getInputTextFromSearchEditText() { return search; }
    };

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice", "bob", "hunter2", "Bob");
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.pause().stop().destroy();
        }
        MobileApplicationTest.stop(server, bob);
    }

    /** The PBX's record of a call from bob that alice missed (the stand-in makes no call records). */
    private void missedCall(SessionInfo session, String id) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("sender", "bob");
        message.put("time", System.currentTimeMillis());
        message.put("type", 8);
        message.put("status", 12);
        message.put("content", "{\"caller\":\"201\",\"called\":\"5550100\",\"duration\":0}");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sessionid", session.getSessionId());
        params.put("message", message);
        server.push("alice", "messageReceived", params, null);
    }

    @Test
    public void rowShowsMissedCallsAndTakesTaps() throws Exception {
        ClientConnector me = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi", atBob);
        await(() -> me.getSessionInfo(atBob.getSessionId()) != null);
        SessionInfo session = me.getSessionInfo(atBob.getSessionId());
        missedCall(session, "c1");
        missedCall(session, "c2");
        await(() -> session.getMissedCallsCount() == 2);

        host = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = host.get();
        activity.setTheme(R.style.AppTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.numpad_callhistory_fragment_item, null, false);
        activity.setContentView(view);
        ViewHolder holder = new ViewHolder(view, listener, true);
        holder.setItem(session);
        holder.bind();
        holder.setNewCallsCounter();
        TextView label = view.findViewById(R.id.tvCallType);
        TextView missed = view.findViewById(R.id.tvMissedCalls);
        await(() -> "Missed call".equals(label.getText().toString()));
        assertEquals("Bob", ((TextView) view.findViewById(R.id.tvCallNumber)).getText().toString());
        assertEquals("2", missed.getText().toString());
        assertEquals(View.VISIBLE, missed.getVisibility());

        view.performClick();
        view.performLongClick();
        view.findViewById(R.id.ivAvatar).performClick();
        assertEquals(List.of("chat Bob", "long Bob", "avatar Bob"), taps);

        // the calls tab was seen: the counter goes
        me.clearMissedCallsIndication();
        holder.setNewCallsCounter();
        assertEquals(View.GONE, missed.getVisibility());

        // search mode: "caller ➔ called", then the call numbers holding the search text
        compact = false;
        search = "555";
        holder.updateLastMessage();
        TextView found = view.findViewById(R.id.tvSearchCall);
        await(() -> found.getText().toString().equals("201 ➔ 5550100\n5550100"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.llSearchCall).getVisibility());
    }
}
