package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** J24: a number dialled as the Dial tab dials it goes out on the signed-in phone's line to a SIP peer. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallerTest {

	private Server server;
	private ClientSingleton singleton;

	@Before
	public void signIn() throws Exception {
		server = MobileApplicationTest.startSignedIn("alice", "secret", null);
		singleton = ClientSingleton.getClassSingleton();
	}

	@After
	public void signOut() throws Exception {
		MobileApplicationTest.stop(server);
	}

	@Test
	public void dialledNumberIsCalledAndHungUp() throws Exception {
		// the phone started at sign-in: its lines are there before any call
		assertEquals(2, singleton.getClientConnector().getLines().size());
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			String number = "bob@127.0.0.1:" + sipp.port;
			MobileApplication.makeAudioCallWithAllTrunks(RuntimeEnvironment.getApplication(), number);
			MobileApplicationTest.await(() -> line.getState() == 3);
			assertEquals(number, line.getPartyNumber());
			assertFalse(line.isInbound());
			singleton.dropLine(line);
			MobileApplicationTest.await(() -> line.getState() == 0);
			sipp.assertPassed();
		}
	}

	/** The menu row (a MyMenuView child) whose item has that value. */
	private static View row(View view, String value) {
		if (view.getTag() instanceof MenuItemValue && value.equals(((MenuItemValue) view.getTag()).getValue())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = row(((ViewGroup) view).getChildAt(i), value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void contactWithTwoNumbersIsCalledAtTheNumberPicked() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("answering.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			String number = "bob@127.0.0.1:" + sipp.port;
			ContactInfo contact = ContactInfo.createContact(null);
			contact.addCustomDetail("Work phone", "carol@127.0.0.1:" + Sipp.freePort());
			contact.addCustomDetail("Mobile", number);
			MobileApplication.makeAudioCall(controller.get(), contact, false);
			MobileApplicationTest.await(() -> ShadowDialog.getLatestDialog() != null);
			row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), number).performClick();
			MobileApplicationTest.await(() -> line.getState() == 3);
			assertEquals(number, line.getPartyNumber());
			singleton.dropLine(line);
			MobileApplicationTest.await(() -> line.getState() == 0);
			sipp.assertPassed();
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void emergencyNumberGoesToTheDevicesDialler() {
		MobileApplication.makeEmergencyCall("112");
		Intent dial = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
		assertTrue(singleton.getClientConnector().getLines().stream().allMatch(l -> l.getState() == 0));
	}
}
