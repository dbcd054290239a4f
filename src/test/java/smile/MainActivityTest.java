package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.server.Server;

/** J1: the start. A fresh install shows the login form; a saved account signs in and shows the six tabs; a tel: link opens the dial pad with its number. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Server server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret").profile.put("name", "Alice");
    }

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        MobileApplicationTest.stop(server);
    }

    @Test
    public void freshInstallShowsTheLoginForm() throws Exception {
        controller = build(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginLayout).getVisibility());
    }

    /**
     * Builds the main screen. The first one in a process sets the night mode, and AppCompat then
     * recreates it; the mode is set first, as it is in an app that has run before.
     */
    public static ActivityController<MainActivity> build(Intent intent) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the main screen with a saved account (as after an earlier login) once it has signed in, and waits for its six tabs. */
    public static ActivityController<MainActivity> startSignedIn(Server server, String login, String password, Intent intent) throws Exception {
        MobileApplicationTest.restartWithAccount(server, login, password);
        ClientSettings.setLocalParameter("newInstall", false);
        await(ClientSingleton.getClassSingleton()::isRegisterred);
        ActivityController<MainActivity> controller = build(intent);
        MainActivity activity = controller.get();
        await(() -> activity.getSessionLayout() != null && activity.getCallsViewLayout() != null
                && activity.getMenuDraiwerLayout() != null && activity.getContactsLayout() != null
                && activity.getSpeedDialLayout() != null && activity.getDialViewLayout() != null);
        return controller;
    }

    @Test
    public void savedAccountSignsInAndTelLinkOpensTheDialPad() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B15550100"));
        controller = startSignedIn(server, "alice", "secret", link);
        MainActivity activity = controller.get();
        await(() -> activity.getCurrentTab() == MainActivity.DIAL_TAB);
        await(() -> "+15550100".equals(activity.getDialViewLayout().getKeyboard().getEditText().getText().toString()));
        assertNotNull(activity.findViewById(R.id.ll_view_pager));
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
    }
}
