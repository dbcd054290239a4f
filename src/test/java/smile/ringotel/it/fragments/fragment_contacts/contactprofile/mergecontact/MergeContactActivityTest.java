/*
 * Signs alice in against a local Server that holds two of her custom contacts with no numbers,
 * injects a call from a number that matches no contact, and follows it from the Dial tab's call
 * list to its profile and then to the merge screen. Each screen is built from the intent the
 * previous one recorded, through build, which keeps every controller in opened so stop can destroy
 * them all. rows reports each merge row's name and whether its check image holds a bitmap. menuRow
 * searches a dialog's view tree for the row tagged with a given MenuItemValue. The test ends by
 * checking the merge in the server's stored contacts and in the app's connector.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.mergecontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.server.Server;

/** An unknown caller's number, from its call on the Dial tab (info, then "add to contact"), merged into the one contact picked on the merge screen, which lists the user's own contacts. */
@RunWith(RobolectricTestRunner.class)
public class MergeContactActivityTest {

    private Server server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        server.addUser("bob", "hunter2").profile.put("name", "Bob");
        // Neither contact has a number, so finding the caller's number on c1 and not on c2 shows
        // which contact received it. LinkedHashMap keeps each stored map mutable.
        server.users.get("alice").contacts.put("c1", new LinkedHashMap<>(Map.of("id", "c1", "kind", "custom", "name", "Dentist")));
        server.users.get("alice").contacts.put("c2", new LinkedHashMap<>(Map.of("id", "c2", "kind", "custom", "name", "Plumber")));
    }

    @After
    public void stop() throws Exception {
        opened.forEach(c -> c.pause().stop().destroy());
        MobileApplicationTest.stop(server);
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        // A fixed 1000 by 2000 layout, so the two contact rows exist as children.
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The rows' names, each followed by a check mark when checked. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < laidOut(list).getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable check = ((ImageView) row.findViewById(R.id.cbSelectItem)).getDrawable();
            // A row counts as checked only when its image is a BitmapDrawable with a bitmap; any
            // other drawable, or none, reads as unchecked. For example, "Plumber ✓" is the row
            // Plumber with its check shown.
            boolean checked = check instanceof BitmapDrawable && ((BitmapDrawable) check).getBitmap() != null;
            rows.add(((TextView) row.findViewById(R.id.tvUserName)).getText() + (checked ? " ✓" : ""));
        }
        return rows;
    }

    /** The row of a menu dialog whose item has that value. */
    private static View menuRow(View view, String value) {
        // Depth first, returning the first view whose tag value matches, or null when none does.
        if (view.getTag() instanceof MenuItemValue && value.equals(((MenuItemValue) view.getTag()).getValue())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuRow(((ViewGroup) view).getChildAt(i), value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void numberMergedIntoThePickedContact() throws Exception {
        ActivityController<MainActivity> main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
        opened.add(main);
        MainActivity activity = main.get();
        // the PBX's record of a call from a number that is no contact (the stand-in makes no call records)
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("id", "m1");
        call.put("sender", "5550177");
        call.put("time", System.currentTimeMillis());
        call.put("type", 8);
        call.put("status", 12);
        call.put("content", "{\"caller\":\"5550177\",\"called\":\"100\",\"duration\":0}");
        Map<String, Object> params = new LinkedHashMap<>();
        // The push carries the session itself, with its id and its two parties, so the app learns
        // of a session whose other party is only a number.
        params.put("sessionid", "s-call");
        params.put("session", new LinkedHashMap<>(Map.of("id", "s-call", "parties", List.of("alice", "5550177"))));
        params.put("message", call);
        server.push("alice", "messageReceived", params, null);

        // The Dial tab is opened before typing, so its list is live when the number is entered.
        MainActivityTest.openTab(activity, R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        // the dial pad's number finds its calls
        activity.getDialViewLayout().getKeyboard().getEditText().setText("555");
        RecyclerView calls = activity.getDialViewLayout().getView().findViewById(R.id.list);
        // laidOut runs inside each poll, so rows that arrive after the first check still get laid
        // out.
        await(() -> laidOut(calls).getChildCount() == 1);
        calls.getChildAt(0).findViewById(R.id.ivInfo).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingoContactProfileViewerActivity.class.getName(), profile.getComponent().getClassName());

        // the unknown number's profile: its button offers to add the number to a contact
        RingoContactProfileViewerActivity viewer = build(RingoContactProfileViewerActivity.class, profile);
        viewer.findViewById(R.id.fab).performClick();
        // The label comes from the app's own string resource, found by name, so the dialog row is
        // matched by the exact text the app shows.
        String add = viewer.getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_info_add"));
        menuRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add).performClick();
        // The merge screen is started by posted work, so each poll idles the main looper before
        // checking for the started activity.
        await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(viewer).peekNextStartedActivityForResult() != null;
        });
        Intent request = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(MergeContactActivity.class.getName(), request.getComponent().getClassName());

        // the merge screen lists the user's own contacts, not the users, and keeps one checked
        MergeContactActivity merge = build(MergeContactActivity.class, request);
        RecyclerView contacts = merge.findViewById(R.id.recyclerview);
        await(() -> rows(contacts).equals(List.of("Dentist", "Plumber")));
        contacts.getChildAt(0).findViewById(R.id.card_view).performClick();
        contacts.getChildAt(1).findViewById(R.id.card_view).performClick();
        assertEquals(List.of("Dentist", "Plumber ✓"), rows(contacts));
        contacts.getChildAt(0).findViewById(R.id.card_view).performClick();
        assertEquals(List.of("Dentist ✓", "Plumber"), rows(contacts));
        shadowOf(merge).clickMenuItem(R.id.action_ok);
        // Advances the main looper by 250 ms so a delayed finish after OK has run before the
        // assertion.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(merge.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());

        // Robolectric does not route results between activities by itself, so the merge screen's
        // result is handed to the viewer explicitly, with no data intent.
        shadowOf(viewer).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(viewer.isFinishing());
        assertEquals(29, shadowOf(viewer).getResultCode());
        // The whole stored map is searched as text, so the number counts wherever the merge put it
        // in c1.
        Map saved = server.users.get("alice").contacts.get("c1");
        assertTrue(saved.toString(), saved.toString().contains("5550177"));
        assertTrue(!server.users.get("alice").contacts.get("c2").toString().contains("5550177"));
        // The app's copy of c1 must hold exactly the one merged number.
        assertEquals(List.of("5550177"), ClientSingleton.getClassSingleton().getClientConnector().getContact("c1").getPhoneNumbers());
    }
}
