package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.R;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** A call from a SIP peer rings the signed-in app and shows on MainActivity's call screen, where it is answered. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	private Server server;
	private ClientSingleton singleton;
	private ActivityController<MainActivity> host;
	private int sipPort;

	@Before
	public void signIn() throws Exception {
		server = new Server(0).start();
		server.addUser("alice", "secret");
		sipPort = Sipp.freePort();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		host = startSignedIn(server, sipPort);
		singleton = ClientSingleton.getClassSingleton();
	}

	/**
	 * Starts the main screen signed in with alice's saved account, as MainActivityTest.startSignedIn
	 * does, with her phone on that SIP port so that sipp can call it.
	 */
	public static ActivityController<MainActivity> startSignedIn(Server server, int sipPort) throws Exception {
		System.setProperty("java.vendor", MobileApplicationTest.ANDROID_VENDOR);
		MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("ClientConnector", Context.MODE_PRIVATE).edit()
				.putString("proxy", "ws://127.0.0.1:" + server.getPort()).putString("login", "alice").putString("password", "secret")
				.putString("h323.address", "127.0.0.1").putString("h323.port", String.valueOf(sipPort)).commit();
		app.onCreate();
		ClientSettings.setLocalParameter("newInstall", false);
		MobileApplicationTest.await(ClientSingleton.getClassSingleton()::isRegisterred);
		ActivityController<MainActivity> main = MainActivityTest.build(new Intent(Intent.ACTION_MAIN));
		MobileApplicationTest.await(() -> main.get().getDialViewLayout() != null && main.get().getCallsViewLayout() != null);
		return main;
	}

	@After
	public void signOut() throws Exception {
		host.pause().stop().destroy();
		MobileApplicationTest.stop(server);
	}

	private View shown(int id) {
		View view = host.get().findViewById(id);
		return view != null && view.isShown() ? view : null;
	}

	private boolean vibrating() {
		return shadowOf((android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	@Test
	public void ringsAndIsAnsweredOnTheCallScreen() throws Exception {
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("calling.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			MobileApplicationTest.await(() -> line.getState() == 2 && shown(R.id.llAnswerCall) != null);
			assertTrue(vibrating());
			assertEquals("peer", line.getPartyNumber());
			shown(R.id.llAnswerCall).performClick();
			MobileApplicationTest.await(() -> line.getState() == 3 && shown(R.id.llConnectedHangUp) != null);
			assertTrue(!vibrating());
			// the peer hangs up after three seconds: the call screen empties
			MobileApplicationTest.await(() -> line.getState() == 0 && shown(R.id.llConnectedHangUp) == null);
			sipp.assertPassed();
		}
	}

	private void click(int id) throws Exception {
		MobileApplicationTest.await(() -> shown(id) != null);
		shown(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** In a call placed on the Dial tab to a SIP peer, on the call screen that covers the main one: mute, speaker, the DTMF keypad, hold and resume, hang-up. */
	@Test
	@Config(qualifiers = "w360dp-h740dp")
	public void connectedCallButtonsWork() throws Exception {
		android.media.AudioManager audio = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("flashed.xml", null, "-mi", "127.0.0.1", "-mp", String.valueOf(Sipp.freePort()), "-rtp_echo")) {
			CallConnectedBaseFragmentTest.dial(host.get(), "bob@127.0.0.1:" + sipp.port);
			MobileApplicationTest.await(() -> line.getState() == 3 && shown(R.id.llConnectedHangUp) != null);
			// the call screen covers the main screen, its round button too
			View callScreen = host.get().findViewById(R.id.llCallLayout);
			assertEquals(callScreen.getHeight(), shown(R.id.content_body).getHeight());
			assertTrue(callScreen.getZ() > host.get().findViewById(R.id.fabMain).getZ());

			click(R.id.llMute);
			assertTrue(audio.isMicrophoneMute());
			assertEquals("Unmute", ((android.widget.TextView) shown(R.id.tvMute)).getText().toString());
			click(R.id.llMute);
			assertTrue(!audio.isMicrophoneMute());

			click(R.id.llSpeaker);
			assertEquals(8, singleton.getAudioRoute());
			assertTrue(audio.isSpeakerphoneOn() && shown(R.id.btSpeaker).isSelected());

			click(R.id.llConnectedKeypad);
			((android.view.ViewGroup) ((android.view.ViewGroup) shown(R.id.llToneKeys)).getChildAt(1)).getChildAt(1).performClick();
			assertEquals("5", ((android.widget.TextView) shown(R.id.tvDialField)).getText().toString());
			click(R.id.tvHideKeypad);
			assertTrue(shown(R.id.tvDialField) == null);

			// hold and resume go to the PBX as hook flashes; the peer takes both
			click(R.id.llHold);
			click(R.id.llHold);
			// the two flashes go out and are answered before the hang-up
			MobileApplicationTest.await(() -> sipp.messages().split("INFO\tSIP/2.0 200", -1).length == 3);

			click(R.id.llConnectedHangUp);
			MobileApplicationTest.await(() -> line.getState() == 0 && shown(R.id.llConnectedHangUp) == null);
			sipp.assertPassed();
		}
	}

	/** The caller cancels while the line rings (after 180 Ringing): the ringing and the call screen stop at once, and the caller gets 487. */
	@Test
	public void cancelledByTheCaller() throws Exception {
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("cancelling.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()))) {
			MobileApplicationTest.await(() -> line.getState() == 2);
			// well within the 60 s a call may ring
			MobileApplicationTest.await(() -> line.getState() == 0 && shown(R.id.llAnswerCall) == null && !vibrating());
			sipp.assertPassed();
		}
	}

	@Test
	public void declinedOnTheCallScreen() throws Exception {
		LineInfo line = singleton.getClientConnector().getLines().get(0);
		try (Sipp sipp = new Sipp("declined.xml", "127.0.0.1:" + sipPort, "-s", "alice", "-mi", "127.0.0.1", "-mp",
				String.valueOf(Sipp.freePort()))) {
			MobileApplicationTest.await(() -> line.getState() == 2 && shown(R.id.llDeclineCall) != null);
			shown(R.id.llDeclineCall).performClick();
			MobileApplicationTest.await(() -> line.getState() == 0 && shown(R.id.llDeclineCall) == null && !vibrating());
			sipp.assertPassed();
		}
	}
}
