package smile.android.api.audio.call.fragment_calls.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** What the numpad screen hands back for a call history row or a typed number. */
@RunWith(RobolectricTestRunner.class)
public class CallsActivityWithNumpadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private ContactInfo bob;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", null, "bob", "secret", null);
        bob = ClientSingleton.getClassSingleton().getContactByUserId("bob");
    }

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    /** A call history session with bob whose last call record has that status. */
    private SessionInfo calls(int callStatus) {
        SessionInfo session = new SessionInfo(Map.of("id", "calls" + callStatus, "status", -3));
        session.setParties(Collections.singletonList(bob));
        Map<String, Object> call = new HashMap<>();
        call.put("type", 8);
        call.put("status", callStatus);
        call.put("content", "{\"caller\":\"201\",\"called\":\"+15550100\",\"duration\":42}");
        session.getMessages().add(new MessageInfo(call));
        return session;
    }

    private Intent pick(boolean transfer, Object row) {
        ActivityController<CallsActivityWithNumpad> controller = Robolectric.buildActivity(CallsActivityWithNumpad.class,
                new Intent(app, CallsActivityWithNumpad.class).putExtra(Constants.IS_TRANSFER_MODE, transfer)).setup();
        CallsActivityWithNumpad screen = controller.get();
        if (row instanceof SessionInfo) {
            screen.onAudioCallClick((SessionInfo) row);
        } else {
            screen.onAudioCallClick((String) row);
        }
        boolean finishing = screen.isFinishing();
        Intent result = shadowOf(screen).getResultIntent();
        int code = shadowOf(screen).getResultCode();
        controller.pause().stop().destroy();
        return finishing ? new Intent().putExtra("code", code).putExtras(result) : null;
    }

    @Test
    public void historyRowGivesTheCalledNumberOrTheContactAndTypedNumbersTheNumber() {
        // an answered call (status 6) gives the number that was called
        Intent answered = pick(false, calls(6));
        assertEquals(CallsActivityWithNumpad.PICK_CONTACT_REQUEST, answered.getIntExtra("code", 0));
        assertEquals("+15550100", answered.getStringExtra("callNumber"));
        // any other call gives the session's party
        Intent missed = pick(false, calls(12));
        assertEquals("bob", ((ContactInfo) missed.getSerializableExtra("contactId")).getUserID());
        assertFalse(missed.hasExtra("callNumber"));
        // for a transfer the code is 1005
        Intent typed = pick(true, "200");
        assertEquals(1005, typed.getIntExtra("code", 0));
        assertEquals("200", typed.getStringExtra("callNumber"));
        // a row without a party gives nothing and the screen stays
        SessionInfo empty = new SessionInfo(Map.of("id", "e", "status", -3));
        assertNull(pick(false, empty));
    }
    @Test
    public void historyListFollowsTheTypedTextAndARowIsPicked() throws Exception {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        SessionInfo withBob = singleton.getClientConnector().getSession(bob);
        singleton.getClientConnector().sendMessage("{\"caller\":\"201\",\"called\":\"202\",\"duration\":5}", withBob, 8, null);
        await(() -> withBob.getLastCall() != null);
        ActivityController<CallsActivityWithNumpad> controller = Robolectric.buildActivity(CallsActivityWithNumpad.class,
                new Intent(app, CallsActivityWithNumpad.class)).setup();
        RecyclerView list = controller.get().getRecyclerView();
        MyKeyboard keyboard = controller.get().findViewById(R.id.keyboard);
        await(() -> list.getAdapter().getItemCount() == 1);
        keyboard.setText("xyz");
        await(() -> list.getAdapter().getItemCount() == 0);
        keyboard.setText(withBob.toString().substring(0, 2));
        await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(CallsActivityWithNumpad.PICK_CONTACT_REQUEST, shadowOf(controller.get()).getResultCode());
        assertEquals("bob", ((ContactInfo) shadowOf(controller.get()).getResultIntent().getSerializableExtra("contactId")).getUserID());
        controller.pause().stop().destroy();
    }
}
