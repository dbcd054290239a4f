package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.server.Server;

/** The Application starts and signs in to the server stand-in with the account saved by an earlier run. */
@RunWith(RobolectricTestRunner.class)
public class MobileApplicationTest {

    private Server server;

    @Before
    public void startServer() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
    }

    @After
    public void stopServer() throws Exception {
        ClientSingleton.getClassSingleton().disconnect();
        server.close();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Saves an account as the login form does, then starts the Application again. */
    public static MobileApplication restartWithAccount(Server server, String login, String password) {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ClientConnector", Context.MODE_PRIVATE).edit()
                .putString("proxy", "ws://127.0.0.1:" + server.getPort())
                .putString("login", login).putString("password", password).commit();
        app.onCreate();
        return app;
    }

    @Test
    public void startsAndSignsInWithTheSavedAccount() throws Exception {
        MobileApplication app = restartWithAccount(server, "alice", "secret");
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        await(singleton::isRegisterred);
        assertEquals(2, singleton.getConnector().getRegistered());
        assertEquals("alice", singleton.getClientConnector().getUserId());
        assertEquals(app, MobileApplication.getInstance());
    }
}
