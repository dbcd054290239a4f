/*
 * Robolectric tests for the ringophone contact viewer and editor, run against an in-process server
 * that has two users and one custom contact stored for the first. A second client is signed in
 * through its own ClientConnector so chats and sharing have a real counterpart. Each test starts a
 * fresh signed-in MainActivity, finds a row on the Contacts tab with contactRow or tapContact, and
 * builds the next screen from the intent that was recorded. Every activity it builds is added to
 * opened so teardown can destroy it. Tests override entries in the server's commands map to make a
 * request fail.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;
import smile.server.Chats;
import smile.server.Server;

/**
 * The ringophone screens: a personal contact tapped on the Contacts tab opens the
 * contact viewer, whose menu edits it on the server, sends it into a chat with bob and deletes it; one's own profile from the Menu tab is saved as the
 * user's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RingoContactProfileViewerActivityTest {

    /**
     * Gives the second client its own storage directory, which is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ClientConnector bob;
    /**
     * Every controller built during a test; stop() destroys them in the order they were built.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        // A LinkedHashMap wraps Map.of so the entry is mutable: the server changes its name on
        // edit, and a test adds a details entry.
        server.users.get("alice").contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist", "number", "5550199")));
        // A second signed-in client, used to open a session with the first user and send messages
        // into it.
        bob = MobileApplicationTest.signInOther(server, folder.newFolder(), "bob", "hunter2");
    }

    @After
    public void stop() throws Exception {
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server, bob);
    }

    private MainActivity main() throws Exception {
        // Each call starts a new signed-in MainActivity and records its controller for teardown.
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
        return main.get();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The Contacts tab's row whose text view of that id (a contact's name, a group or import row's label) reads text. */
    public static View contactRow(MainActivity activity, int textId, String text) throws InterruptedException {
        MainActivityTest.openTab(activity, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        RecyclerView list = activity.getContactsLayout().getView().findViewById(R.id.contactsrecycler);
        // A one-element array, because the lambda passed to await cannot assign to a local
        // variable.
        View[] row = new View[1];
        await(() -> {
            // Measuring and laying out the list makes the RecyclerView bind its adapter's rows as
            // children, so they can be searched.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                // A row found on an earlier pass is kept, and when several rows match, the last
                // one wins.
                row[0] = view != null && text.equals(view.getText().toString()) ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The Contacts tab's row of that name, tapped: the screen it opens. */
    public static Intent tapContact(MainActivity activity, String name) throws InterruptedException {
        contactRow(activity, R.id.tvUserNameSingle, name).performClick();
        // Contact rows are started for a result, so the intent comes from the for-result queue.
        // Callers build the screen from it themselves.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void idle() {
        // Advances the main looper clock by 50 ms, running whatever is posted within that time.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    @Test
    public void personalContactEditedSharedAndDeleted() throws Exception {
        // The second client opens a session and sends a message so that a chat with it exists for
        // the share screen to list.
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("Hi", atBob);
        MainActivity activity = main();

        Intent request = tapContact(activity, "Dentist");
        assertEquals(RingoContactProfileViewerActivity.class.getName(), request.getComponent().getClassName());
        RingoContactProfileViewerActivity viewer = build(RingoContactProfileViewerActivity.class, request);
        assertEquals("Dentist", ((TextView) viewer.findViewById(R.id.tvUserName)).getText().toString());
        // Lets posted work, such as the toolbar's menu inflation, run before the menu items are
        // read.
        ShadowLooper.idleMainLooper();
        Menu menu = ((androidx.appcompat.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[] {R.id.action_edit, R.id.action_share, R.id.action_delete}) {
            assertTrue(menu.findItem(id).isVisible());
        }

        // edit: saved on the server
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        idle();
        // The editor is started for a result, so its intent comes from the for-result queue.
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        RingoContactProfileEditorActivity editor = build(RingoContactProfileEditorActivity.class, edit);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Dr. Smith");
        editor.findViewById(R.id.tvSave).performClick();
        // First the server's stored name changes, then the editor closes; the two waits check each
        // step on its own.
        await(() -> "Dr. Smith".equals(server.users.get("alice").contacts.get("c1").get("name")));
        await(() -> {
            idle();
            return editor.isFinishing();
        });

        // share: the contact's card goes into the chat with bob
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // Share uses a plain start, not one that waits for a result.
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SendContactActivity.class.getName(), share.getComponent().getClassName());
        SendContactActivity send = build(SendContactActivity.class, share);
        // The chat list is the first child of the content view.
        ListView chats = (ListView) ((android.view.ViewGroup) send.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        // Finds the list position whose session id matches the second client's session; position
        // stays -1 if no entry matches.
        for (int i = 0; i < chats.getCount(); i++) {
            position = ((SessionInfo) chats.getItemAtPosition(i)).getSessionId().equals(atBob.getSessionId()) ? i : position;
        }
        // Clicks the row through a view taken from the adapter, as the list would pass a real tap.
        chats.performItemClick(chats.getAdapter().getView(position, null, chats), position, position);
        // The share screen is already finishing as soon as the click returns.
        assertTrue(send.isFinishing());
        // The second client receives the message of type 10, and its content includes the
        // contact's number.
        await(() -> atBob.getLastMessage() != null && atBob.getLastMessage().getType() == 10
                && atBob.getLastMessage().getContent().contains("5550199"));
        // the server keeps it as alice's contact card
        Chats.Message card = server.chats.sessions.get(atBob.getSessionId()).messages.stream()
                .filter(m -> ((Number) m.data.get("type")).intValue() == 10).findFirst().get();
        // The content is a JSON string, and its name is the edited one, so the share sent the
        // contact as it stood after the edit.
        assertEquals("Dr. Smith", new JSONObject((String) card.data.get("content")).getString("name"));
        assertEquals("alice", card.data.get("sender"));

        // delete: gone from the server
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete is confirmed through the dialog's positive button; the contact's key then leaves
        // the server map.
        await(() -> !server.users.get("alice").contacts.containsKey("c1"));
        await(() -> {
            idle();
            return viewer.isFinishing();
        });
    }

    @Test
    public void editRefusedByTheServerLeavesTheEditorOpen() throws Exception {
        // Replaces the handler so that every setContact request throws and the save fails on the
        // server side.
        server.commands.put("setContact", (connection, params) -> {
            throw new Exception("Forbidden");
        });
        MainActivity activity = main();
        RingoContactProfileViewerActivity viewer = build(RingoContactProfileViewerActivity.class, tapContact(activity, "Dentist"));
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        idle();
        RingoContactProfileEditorActivity editor = build(RingoContactProfileEditorActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Dr. Smith");
        editor.findViewById(R.id.tvSave).performClick();
        View progress = editor.findViewById(R.id.progressBar);
        // Right after the tap the progress bar shows that the request is still pending.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // the progress bar goes, and the screen stays for another try
        await(() -> {
            idle();
            return progress.getVisibility() == View.GONE;
        });
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void addressDetailWithALowerCaseLabelKeepsItsSpaces() throws Exception {
        // The details are added before sign-in, so the client receives them when it loads
        // contacts.
        server.users.get("alice").contacts.get("c1").put("details", new LinkedHashMap<>(Map.of("address", "1 Main St")));
        MainActivity activity = main();
        RingoContactProfileViewerActivity viewer = build(RingoContactProfileViewerActivity.class, tapContact(activity, "Dentist"));
        RecyclerView details = viewer.findViewById(R.id.listUserDetail);
        // A layout pass binds the detail rows so their value views can be read.
        details.measure(0, 0);
        details.layout(0, 0, 1000, 4000);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < details.getChildCount(); i++) {
            values.add(((TextView) details.getChildAt(i).findViewById(R.id.tvValue)).getText().toString());
        }
        // The address value must show exactly as stored, spaces included; the list of values is
        // the failure message.
        assertTrue(values.toString(), values.contains("1 Main St"));
    }

    @Test
    public void ownProfileSavedAsTheUsersProfile() throws Exception {
        MainActivity activity = main();
        // The profile entry sits on the Menu tab, whose fragment view appears only after the tab
        // is opened.
        MainActivityTest.openTab(activity, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
        await(() -> activity.getMenuDraiwerLayout().getView() != null);
        activity.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuProfile).performClick();
        // The own-profile screen is started without a result, so its intent comes from the plain
        // start queue.
        RingoContactProfileViewerActivity viewer = build(RingoContactProfileViewerActivity.class, shadowOf(activity).getNextStartedActivity());
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        idle();
        RingoContactProfileEditorActivity editor = build(RingoContactProfileEditorActivity.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Alice Smith");
        editor.findViewById(R.id.tvSave).performClick();
        // Saving changes the user's own profile on the server, not a stored contact.
        await(() -> "Alice Smith".equals(server.users.get("alice").profile.get("name")));
        await(() -> {
            idle();
            return editor.isFinishing();
        });
        // Saving one's own profile must not record the user as a relation of themselves.
        assertTrue(!server.users.get("alice").relations.containsKey("alice"));
    }
}
