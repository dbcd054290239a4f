package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.smile.telephony.sip.Sipp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;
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
		server = new Server(0).start();
		server.addUser("alice", "secret");
		MobileApplicationTest.restartWithAccount(server, "alice", "secret");
		singleton = ClientSingleton.getClassSingleton();
		MobileApplicationTest.await(singleton::isRegisterred);
	}

	@After
	public void signOut() throws Exception {
		singleton.disconnect();
		server.close();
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
}
