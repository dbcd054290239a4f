/*
 * Signs alice in against a local server with microphone permission granted, then dials 112 on the
 * Dial tab. The test checks that the application started an ACTION_DIAL activity for tel:112 and
 * that every app line is still in state 0.
 */
package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.Manifest;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedBaseFragmentTest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** An emergency number dialled on the Dial tab goes to the device's dialler, not out on the app's lines. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallerTest {

	private Server server;
	private ActivityController<MainActivity> main;

	@After
	public void signOut() throws Exception {
		main.pause().stop().destroy();
		MobileApplicationTest.stop(server);
	}

	@Test
	public void emergencyNumberGoesToTheDevicesDialler() throws Exception {
		server = new Server(0).start();
		server.addUser("alice", "secret");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		main = MainActivityTest.startSignedIn(server, "alice", "secret", new Intent(Intent.ACTION_MAIN));
		CallConnectedBaseFragmentTest.dial(main.get(), "112");
		Intent[] dial = new Intent[1];
		await(() -> {
			// Takes started activities in order until one carries ACTION_DIAL, skipping the rest;
			// await repeats this while none has arrived yet.
			for (Intent next; dial[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				dial[0] = Intent.ACTION_DIAL.equals(next.getAction()) ? next : null;
			}
			return dial[0] != null;
		});
		assertEquals("tel:112", dial[0].getDataString());
		// State 0 on every line shows that none of the app's lines took the call.
		assertTrue(ClientSingleton.getClassSingleton().getClientConnector().getLines().stream().allMatch(l -> l.getState() == 0));
	}
}
