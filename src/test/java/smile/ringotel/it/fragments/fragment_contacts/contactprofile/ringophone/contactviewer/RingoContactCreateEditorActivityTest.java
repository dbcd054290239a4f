/*
 * Integration tests that drive the contact-creation screen in Robolectric against an in-process
 * server, then read the server's stored contacts to check what the screen sent. Setup starts the
 * server with one user and a signed-in MainActivity. Each test calls open(), which goes through
 * the Contacts tab and builds the editor from the intent MainActivity recorded. The test then
 * fills rows and the display name, taps save and polls the server's contact map with await.
 * Teardown destroys the editor, then the main screen, then stops the server.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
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
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** A contact made on the screen that the Contacts tab's new-contact button opens, with its name and a mobile number, is kept by the server; without a name none is made. */
@RunWith(RobolectricTestRunner.class)
public class RingoContactCreateEditorActivityTest {

    /**
     * Holds each user's contact map, which the assertions read directly while the client writes to
     * it over the connection.
     */
    private Server server;
    private ActivityController<MainActivity> main;
    /**
     * Set only by open(); stop() dereferences it, so every test has to call open() before it ends.
     */
    private ActivityController<RingoContactCreateEditorActivity> controller;

    @Before
    public void signIn() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
        // The main screen stays alive for the whole test, because open() starts the editor from
        // it.
        main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() throws Exception {
        // Tears down in the reverse of start order: first the editor, then the main screen that
        // launched it, and last the server both talk to.
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    /**
     * Depth-first collection of EditText views in the order getAllChildren returns them. addRow
     * and the assertions depend on later rows coming after earlier ones in that order.
     */
    private static List<EditText> fields(View view) {
        List<EditText> fields = new ArrayList<>();
        for (View child : MobileApplication.getInstance().getAllChildren(view)) {
            if (child instanceof EditText) fields.add((EditText) child);
        }
        return fields;
    }

    /** The screen that the Contacts tab's button, then its overlay's new-contact button opens. */
    private RingoContactCreateEditorActivity open() throws InterruptedException {
        MainActivity home = main.get();
        MainActivityTest.openTab(home, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        // The new-contact button is on the overlay that fabMain shows, so it is tapped only after
        // that click.
        home.findViewById(R.id.fabMain).performClick();
        home.getContactsLayout().getView().findViewById(R.id.ivCreateContact).performClick();
        // Robolectric records the started intent instead of launching the activity. The test
        // builds the editor from that same intent so any extras it carries still reach the screen.
        Intent start = shadowOf(home).getNextStartedActivity();
        assertEquals(RingoContactCreateEditorActivity.class.getName(), start.getComponent().getClassName());
        // setup() takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(RingoContactCreateEditorActivity.class, start).setup();
        return controller.get();
    }

    /** Adds a row from the add-details menu; its field. */
    private static EditText addRow(RingoContactCreateEditorActivity activity, int item) {
        activity.findViewById(R.id.llAddDetails).performClick();
        // The add-details menu is a dialog, so the newest dialog is the one just opened.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        List<EditText> fields = fields(activity.findViewById(R.id.llContacts));
        // The last field is taken as the new row's field. For example, after two mobile rows the
        // second call returns the second field.
        return fields.get(fields.size() - 1);
    }

    @Test
    public void contactWithANumberMadeOnTheServer() throws Exception {
        RingoContactCreateEditorActivity activity = open();

        // no name: a warning, and no contact
        activity.findViewById(R.id.tvSave).performClick();
        // The expected text is resolved from the resource by name at run time, so the check
        // follows whatever that resource holds.
        String warning = activity.getString(ClientSingleton.getClassSingleton().getStringResourceId("search_label2"));
        // Each poll advances the main looper by 50 ms so the alert, which is posted to the main
        // thread, gets a chance to show.
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Dialog alert = ShadowDialog.getLatestDialog();
            return alert != null && warning.equals(((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        });
        ShadowDialog.getLatestDialog().dismiss();
        // A hidden progress bar, an empty contact map and an open screen together show that save
        // stopped before any request went out.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(server.users.get("alice").contacts.isEmpty());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.llAddDetails).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.tvMenuAddMobile).performClick();
        ViewGroup rows = activity.findViewById(R.id.llContacts);
        // One menu pick adds exactly one row.
        assertEquals(1, rows.getChildCount());
        fields(rows).get(0).setText("+15550199");
        ((EditText) activity.findViewById(R.id.etDisplayName)).setText("Dentist");
        activity.findViewById(R.id.tvSave).performClick();

        // This is the server's live map; await polls it until the server's thread inserts the
        // contact.
        Map<String, Map> contacts = server.users.get("alice").contacts;
        await(() -> !contacts.isEmpty());
        // Takes the first stored contact; the size check at the end confirms it is the only one.
        Map saved = contacts.values().iterator().next();
        assertEquals("Dentist", saved.get("name"));
        // Only checks that the number appears somewhere in the stored map, without fixing its
        // shape; the map text is the failure message.
        assertTrue(saved.toString(), saved.toString().contains("+15550199"));
        await(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return activity.isFinishing();
        });
        // The editor hands back RESULT_OK before it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The client singleton holds the created contact as a parcel object, and its phone list
        // must be exactly the one number entered.
        ContactInfo made = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        assertEquals(List.of("+15550199"), made.getPhoneNumbers());
        // Exactly one contact shows that the save path did not create a duplicate.
        assertEquals(1, contacts.size());
    }

    @Test
    public void rowsOfOneTypeKeptApart() throws Exception {
        RingoContactCreateEditorActivity activity = open();
        // Four rows result: mobile, mobile, company, company, at child indexes 0 to 3.
        addRow(activity, R.id.tvMenuAddMobile).setText("+15550101");
        addRow(activity, R.id.tvMenuAddMobile).setText("+15550102");
        addRow(activity, R.id.tvMenuAddCompany).setText("Acme");
        addRow(activity, R.id.tvMenuAddCompany).setText("Globex");
        // the second company's remove icon takes its own row away
        ViewGroup rows = activity.findViewById(R.id.llContacts);
        ((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
        // Fields are collected again after the removal. The three that remain show that the tapped
        // remove icon took out its own row and not the first company row.
        List<String> texts = new ArrayList<>();
        fields(rows).forEach(field -> texts.add(field.getText().toString()));
        assertEquals(List.of("+15550101", "+15550102", "Acme"), texts);

        ((EditText) activity.findViewById(R.id.etDisplayName)).setText("Dentist");
        activity.findViewById(R.id.tvSave).performClick();
        Map<String, Map> contacts = server.users.get("alice").contacts;
        await(() -> !contacts.isEmpty());
        String saved = contacts.values().iterator().next().toString();
        // All remaining row values reach the server, including both numbers of the same type.
        assertTrue(saved, saved.contains("Acme") && saved.contains("+15550101") && saved.contains("+15550102"));
    }
}
