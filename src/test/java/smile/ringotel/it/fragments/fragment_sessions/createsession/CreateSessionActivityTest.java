/*
 * Robolectric tests that drive the create-chat screen and the SMS screen through their real views
 * while alice is signed in against a local `Server`, then check where the choice leads. A pick on
 * either screen is seen in two ways. The first is the `OPEN_SESSION` broadcasts recorded by
 * `MobileApplicationTest.broadcasts`. The second is the chat activity that the main screen, or in
 * one case the SMS screen itself, starts next. Each test builds its own screens in order: sign-in,
 * the `Sessions` tab's button, the picker, then the chat. Where a screen hands back a result, the
 * tests deliver it to the main screen by hand.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivityTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.server.Server;

/** A chat with one contact or a typed number, picked on the create-chat screen that the Sessions tab opens (the main screen opens the chat), and a first SMS to a personal contact's number. */
@RunWith(RobolectricTestRunner.class)
public class CreateSessionActivityTest {

    /**
     * A fresh server per test, holding the users alice, bob and carol; no other client signs in
     * here.
     */
    private Server server;
    /**
     * Alice's connector, taken from the `ClientSingleton` only after `startSignedIn`, so it is the
     * signed-in one.
     */
    private ClientConnector me;
    /**
     * Set only by `smsScreen`; the other tests keep a local controller of the same name, destroy
     * it themselves, and leave this field null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        // The display names set here are the text the create-chat rows show, such as "Bob" and
        // "Carol".
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        server.addUser("carol", "pw").profile.put("name", "Carol");
    }

    @After
    public void stop() throws Exception {
        // Null after the tests that never call `smsScreen`.
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Only the server is stopped here, since no second client was signed in.
        MobileApplicationTest.stop(server);
    }

    /**
     * Every `OPEN_SESSION` broadcast recorded so far; the tests read its first entry or its size,
     * for example 0 after an empty send and 1 after a real one.
     */
    private static List<Intent> opened() {
        return MobileApplicationTest.broadcasts(Constants.OPEN_SESSION);
    }

    /**
     * Each poll moves the main looper 100 ms ahead, so the screen's delayed posts run, and then
     * checks whether the screen is finishing.
     */
    private static void closes(android.app.Activity screen) throws InterruptedException {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
    }

    /**
     * The adapter's values are compared as one string through the list's `toString`, e.g. "[My
     * team, Bob, Carol]", so each item's own `toString` decides the text.
     */
    private static String rows(RecyclerView list) {
        CSRecyclerViewAdapter adapter = (CSRecyclerViewAdapter) list.getAdapter();
        return adapter.getValues().toString();
    }

    /** The create-chat screen as the Sessions tab's button and its overlay's chat button open it. */
    private static ActivityController<CreateSessionActivity> createChat(MainActivity main) {
        // The floating button must be clicked first; the chat button clicked next is looked up
        // inside the `Sessions` tab's view.
        main.findViewById(R.id.fabMain).performClick();
        main.getSessionLayout().getView().findViewById(R.id.ivCreateUserSession).performClick();
        // `getNextStartedActivity` consumes the intent, so `chatOpened` later finds only starts
        // made after this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateSessionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CreateSessionActivity.class, intent).setup();
    }

    /** The chat the main screen opens. */
    private static Intent chatOpened(MainActivity main) throws InterruptedException {
        // The main screen starts the chat only after it gets the broadcast, not during the click,
        // so the next start is polled for before it is taken.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
        return chat;
    }

    @Test
    public void chatWithAPickedContact() throws Exception {
        // A local controller, leaving the field null; it is destroyed at the end of this test.
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        me = ClientSingleton.getClassSingleton().getClientConnector();
        ActivityController<CreateSessionActivity> controller = createChat(main.get());
        CreateSessionActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        // "My team" comes first, then the users in this order.
        await(() -> rows(list).equals("[My team, Bob, Carol]"));

        // typed text narrows the list; without SMS trunks no typed-number row shows
        ((EditText) screen.findViewById(R.id.etSearch)).setText("B");
        // With "B" typed, the "My team" row stays even though its text has no B; Carol drops out.
        await(() -> rows(list).equals("[My team, Bob]"));
        // No SIP account has `sms` set yet; the next test sets one and the row shows.
        assertEquals(View.GONE, screen.findViewById(R.id.enteredContact).getVisibility());

        // The list is measured and laid out so that view holders exist; after filtering, position
        // 1 is Bob.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The extra holds the user ID "bob", not the display name.
        assertEquals("bob", opened().get(0).getStringExtra("contactId"));
        closes(screen);
        controller.pause().stop().destroy();

        // the main screen opens the chat with bob
        assertEquals(me.getSession(me.getContact("bob")).getSessionId(), chatOpened(main.get()).getStringExtra("sessionId"));
        main.pause().stop().destroy();
    }

    @Test
    public void typedNumberOpensAnSmsChat() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        me = ClientSingleton.getClassSingleton().getClientConnector();
        // A `HashMap` copy rather than the `Map.of` result, which would refuse any change. With
        // `sms` true, typed text gets its own row.
        me.setSIPAccount(new java.util.HashMap<>(Map.of("name", "Office", "sms", true)));
        ActivityController<CreateSessionActivity> controller = createChat(main.get());
        CreateSessionActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.etSearch)).setText("5550100");
        View typed = screen.findViewById(R.id.enteredContact);
        assertEquals(View.VISIBLE, typed.getVisibility());
        assertEquals("5550100", ((TextView) typed.findViewById(R.id.tvUserName)).getText().toString());
        // The click goes to the row's `card_view`, not to the row itself.
        typed.findViewById(R.id.card_view).performClick();
        // For a typed number, the contact ID is the raw number.
        assertEquals("5550100", opened().get(0).getStringExtra("contactId"));
        closes(screen);
        controller.pause().stop().destroy();

        // the main screen makes the chat with the number, which the server keeps as its party
        ActivityController<RingotelChatActivity> chat = Robolectric.buildActivity(RingotelChatActivity.class, chatOpened(main.get())).setup();
        // The chat's session ID keys the server's own record of the chat.
        String id = chat.get().getSessionInfo().getSessionId();
        assertEquals(List.of("alice", "5550100"), server.chats.sessions.get(id).parties);
        ((EditText) chat.get().findViewById(R.id.etChatMessage)).setText("Call me back");
        chat.get().findViewById(R.id.ivSendButton).performClick();
        // The send reaches the server asynchronously, so the test polls until a message is stored.
        await(() -> !server.chats.sessions.get(id).messages.isEmpty());
        assertEquals("Call me back", server.chats.sessions.get(id).messages.get(0).data.get("content"));
        chat.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * The SMS screen as a personal contact's profile opens it for one of its numbers: the Contacts
     * tab's row, then the number's SMS button; the main screen takes the profile's answer.
     */
    private ActivityController<CreateSessionForSMS> smsScreen() throws Exception {
        // Dentist is a personal contact held in alice's server-side contacts with one Mobile
        // number. It is stored before sign-in so the client loads it.
        server.users.get("alice").contacts.put("c1", new java.util.LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist",
                "custom", Map.of("Mobile", "5550100"))));
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        // Kept in the field so that `stop()` destroys it.
        this.main = main;
        me = ClientSingleton.getClassSingleton().getClientConnector();
        // The SMS account is set after sign-in, on the connector the app uses.
        me.setSIPAccount(new java.util.HashMap<>(Map.of("name", "Office", "sms", true)));
        Intent profile = RingoContactProfileViewerActivityTest.tapContact(main.get(), "Dentist");
        ActivityController<RingoContactProfileViewerActivity> viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, profile).setup();
        // After layout, the first detail row is the contact's only number, 5550100; its SMS button
        // is tapped.
        RecyclerView details = viewer.get().findViewById(R.id.detailList);
        details.measure(0, 0);
        details.layout(0, 0, 1000, 1000);
        details.getChildAt(0).findViewById(R.id.ivSendSmsTo).performClick();
        // The viewer finishes at once, with a result for the main screen.
        assertTrue(viewer.get().isFinishing());
        // Robolectric does not route results between separately built activities, so the viewer's
        // code and intent are handed to the main screen by hand.
        shadowOf(main.get()).receiveResult(profile, shadowOf(viewer.get()).getResultCode(), shadowOf(viewer.get()).getResultIntent());
        viewer.pause().stop().destroy();
        Intent sms = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CreateSessionForSMS.class.getName(), sms.getComponent().getClassName());
        // The number travels as the contact ID.
        assertEquals("5550100", sms.getStringExtra("contactId"));
        // the profile's start is no longer looked for
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        // Any earlier starts have been drained by this point, so only later starts remain to be
        // found.
        return Robolectric.buildActivity(CreateSessionForSMS.class, sms).setup();
    }

    @Test
    public void firstSmsToANumber() throws Exception {
        // the SMS screen: an empty text sends nothing; a text opens its chat with the number
        ActivityController<CreateSessionForSMS> sms = smsScreen();
        // Nothing is typed yet, so no broadcast follows.
        sms.get().findViewById(R.id.ivSendSmsButton).performClick();
        assertEquals(0, opened().size());
        ((EditText) sms.get().findViewById(R.id.etChatMessage)).setText("Call me back");
        sms.get().findViewById(R.id.ivSendSmsButton).performClick();
        assertEquals(1, opened().size());
        // The session ID from the broadcast is resolved through alice's connector.
        SessionInfo chat = me.getSessionInfo(opened().get(0).getStringExtra("sessionId"));
        // The same session is also the one stored in the singleton's object parcel.
        assertEquals(chat, ClientSingleton.getClassSingleton().getObjectParsel());
        // The last message is filled in asynchronously, so the test polls for its content.
        await(() -> chat.getLastMessage() != null && "Call me back".equals(chat.getLastMessage().getContent()));
        assertTrue(chat.getLastMessage().getRecepients().contains("5550100"));
        closes(sms.get());
        sms.pause().stop().destroy();
    }

    /** The row of a menu dialog whose item has that value. */
    private static View menuRow(View view, String value) {
        // A pre-order, depth-first search: the first view tagged with a `MenuItemValue` of that
        // value wins. The result is null when none matches, and the caller then fails on the
        // click.
        if (view.getTag() instanceof MenuItemValue && value.equals(((MenuItemValue) view.getTag()).getValue())) {
            return view;
        }
        // The `instanceof` test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuRow(((ViewGroup) view).getChildAt(i), value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void smsThroughThePickedTrunkOpensItsChat() throws Exception {
        ActivityController<CreateSessionForSMS> sms = smsScreen();
        // Once the SMS screen is open, the account is replaced with one named Mobile. The send
        // then shows a menu dialog, and its Mobile row is picked.
        me.setSIPAccount(new java.util.HashMap<>(Map.of("name", "Mobile", "sms", true)));
        ((EditText) sms.get().findViewById(R.id.etChatMessage)).setText("On my way");
        sms.get().findViewById(R.id.ivSendSmsButton).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        menuRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Mobile").performClick();
        // This time the SMS screen itself starts the chat, so the test looks at its started
        // activities rather than the main screen's.
        await(() -> shadowOf(sms.get()).peekNextStartedActivity() != null);
        Intent open = shadowOf(sms.get()).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<RingotelChatActivity> chat = Robolectric.buildActivity(RingotelChatActivity.class, open).setup();
        SessionInfo session = chat.get().getSessionInfo();
        // The picked name is kept on the session as its `trunk` property.
        assertEquals("Mobile", session.getProperty("trunk"));
        await(() -> "On my way".equals(session.getLastMessage().getContent()));
        chat.pause().stop().destroy();
        // The SMS screen is checked for finishing only after the chat has been built and closed.
        closes(sms.get());
        sms.pause().stop().destroy();
    }
}
