package smile.ringotel.it.fragments.fragment_speed_dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.server.Server;

/** J14: a speed dial chosen on its screen is made on the server, shown on the tab, dialled by a tap and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialFragmentTest {

    public static class Host extends FragmentActivity implements OnSpeedDialFragmentInteractionListener {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new android.widget.FrameLayout(this), new ViewGroup.LayoutParams(-1, -1));
            ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setId(1);
            getSupportFragmentManager().beginTransaction().add(1, new SpeedDialFragment(), "speed").commitNow();
        }

        public void onMakeSpeedDialCall(ContactInfo contactInfo) {
            events.add("call " + contactInfo.getSpeedDialNumber());
        }

        public void onLongPressSpeedDial(ContactInfo contactInfo) {
            events.add("menu " + contactInfo);
        }
    }

    private Server server;

    @Before
    public void signIn() throws Exception {
        server = MobileApplicationTest.startSignedIn("alice", "secret", "Alice");
    }

    @After
    public void stop() throws Exception {
        MobileApplicationTest.stop(server);
    }

    @Test
    public void addedShownCalledAndDeleted() throws Exception {
        ActivityController<AddSpeedDialContactActivity> add = Robolectric.buildActivity(AddSpeedDialContactActivity.class).setup();
        ViewGroup form = (ViewGroup) ((ViewGroup) add.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Pizza");
        ((EditText) form.getChildAt(1)).setText("+15550123");
        form.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        Intent result = shadowOf(add.get()).getResultIntent();
        add.pause().stop().destroy();

        // the host's part (MainActivity's ADD_SPEED_DIAL result)
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo pizza = connector.setSpeedDialContact(result.getStringExtra("name"), result.getStringExtra("number"));
        Map stored = server.users.get("alice").contacts.values().iterator().next();
        assertEquals("speeddial", stored.get("kind"));
        assertEquals("+15550123", stored.get("number"));

        ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
        SpeedDialFragment fragment = (SpeedDialFragment) host.get().getSupportFragmentManager().findFragmentByTag("speed");
        ListView list = (ListView) fragment.getView();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("call +15550123", host.get().events.get(0));

        connector.deleteSpeedDialContact(pizza);
        assertTrue(server.users.get("alice").contacts.isEmpty());
        fragment.updateFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        host.pause().stop().destroy();
    }
}
