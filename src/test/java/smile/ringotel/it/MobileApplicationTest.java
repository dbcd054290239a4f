package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.server.Server;

/** The Application started with a saved account on the main screen, a refused and an unreachable server (the signed-in start: MainActivityTest); the helpers that start the screens' tests signed in. */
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
        stop(server);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** As await, moving the main looper's clock on 50 ms a step, for screens that wait on delayed posts. */
    public static void awaitAdvancing(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Signs another user in to the stand-in with a connector of its own, as a second device does. */
    public static smile.cti.client.ClientConnector signInOther(Server server, java.io.File dir, String login, String password) throws Exception {
        smile.cti.client.ClientConnector other = new smile.cti.client.ClientConnector(dir);
        other.setProperty("proxy", "ws://127.0.0.1:" + server.getPort());
        other.setProperty("login", login);
        other.setProperty("password", password.toCharArray());
        assertTrue(other.signIn());
        return other;
    }

    /** Starts the stand-in with these users (login, password, name or null, in turn) and signs the first in with the Application. */
    public static Server startSignedIn(String... users) throws Exception {
        Server server = new Server(0).start();
        for (int i = 0; i < users.length; i += 3) {
            smile.server.User user = server.addUser(users[i], users[i + 1]);
            if (users[i + 2] != null) {
                user.profile.put("name", users[i + 2]);
            }
        }
        restartWithAccount(server, users[0], users[1]);
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        return server;
    }

    /** Signs the other devices out and the Application off, then closes the stand-in and gives java.vendor back to the JVM. */
    public static void stop(Server server, smile.cti.client.ClientConnector... others) throws Exception {
        for (smile.cti.client.ClientConnector other : others) {
            other.signOut();
        }
        ClientSingleton.getClassSingleton().disconnect();
        server.close();
        System.setProperty("java.vendor", JVM_VENDOR);
    }

    /** The JVM's java.vendor; the Application runs with Android's, as on a device, so that its phone takes the device's audio. */
    public static final String JVM_VENDOR = System.getProperty("java.vendor");
    public static final String ANDROID_VENDOR = "The Android Project";

    /**
     * Saves an account as the login form does, then starts the Application again. FileProvider keeps
     * the paths of the first data directory it saw for the process, and Robolectric gives each test
     * its own: they are dropped, as a new process would have none. So is the badge counter, whose
     * debounced count of an earlier test may have come after that test's Android was gone (which ends
     * its subscription).
     */
    public static MobileApplication restartWithAccount(Server server, String login, String password) throws ReflectiveOperationException {
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        java.lang.reflect.Field badges = smile.android.api.listeners.NewMessagesControl.class.getDeclaredField("singleton");
        badges.setAccessible(true);
        badges.set(null, null);
        System.setProperty("java.vendor", ANDROID_VENDOR);
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ClientConnector", Context.MODE_PRIVATE).edit()
                .putString("proxy", "ws://127.0.0.1:" + server.getPort())
                .putString("login", login).putString("password", password)
                .putString("h323.address", "127.0.0.1").putString("h323.port", "0").commit();
        app.onCreate();
        return app;
    }

    /** The Application's broadcasts with this action so far, from a copy: other threads go on broadcasting. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        return sent.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** The main screen once its login form shows. */
    private static MainActivity loginForm(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.etLogin) != null && activity.findViewById(R.id.llLoginLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * A saved account that the server refuses brings the login form back; a login typed while the
     * server cannot be reached keeps the account, and the main screen's next resume signs in once
     * the server is back.
     */
    @Test
    public void refusedPasswordAndUnreachableServer() throws Exception {
        restartWithAccount(server, "alice", "wrong");
        ClientSettings.setLocalParameter("newInstall", false);
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        await(() -> !broadcasts(IntentConstants.NOT_REGISTERED_APP).isEmpty());
        assertEquals(1, singleton.getConnector().getRegistered());
        ActivityController<MainActivity> controller = MainActivityTest.build(new Intent(Intent.ACTION_MAIN));
        try {
            MainActivity activity = loginForm(controller);

            // no server: the typed account stays
            int port = server.getPort();
            server.close();
            ((EditText) activity.findViewById(R.id.etDomain)).setText("127.0.0.1");
            ((EditText) activity.findViewById(R.id.etProxy)).setText("ws://127.0.0.1:" + port);
            ((EditText) activity.findViewById(R.id.etLogin)).setText("alice");
            ((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
            activity.findViewById(R.id.llButton).performClick();
            awaitAdvancing(() -> !broadcasts(IntentConstants.INIT_ERROR).isEmpty() && singleton.getConnector().getRegistered() == 3);
            assertTrue(singleton.hasAccount());
            assertFalse(singleton.isRegisterred());

            // the server back, the main screen resumed: signed in with that account
            server = new Server(port).start();
            server.addUser("alice", "secret");
            controller.pause().resume();
            await(singleton::isRegisterred);
            assertEquals(2, singleton.getConnector().getRegistered());
            assertEquals("alice", singleton.getClientConnector().getUserId());
            assertTrue(!broadcasts(IntentConstants.INIT_OK).isEmpty());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
