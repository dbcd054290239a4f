package smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

/** The start. A fresh install shows the login form; a saved account signs in and shows the six tabs; a tel: link opens the dial pad with its number. */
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

    /** Taps a tab's indicator, again while another tab shows, as a user would: the main screen wires its tabs on a computation thread after it starts. */
    public static void openTab(MainActivity main, int indicatorId, int tab) throws InterruptedException {
        await(() -> {
            if (main.getCurrentTab() != tab) {
                main.findViewById(indicatorId).performClick();
            }
            return main.getCurrentTab() == tab;
        });
    }

    /** A tap where the user sees it, through the window as a finger's. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshInstallShowsTheLoginFormOverTheWholeScreen() throws Exception {
        controller = build(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        await(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LoginFragment));
        View form = activity.findViewById(R.id.llLoginLayout);
        assertEquals(View.VISIBLE, form.getVisibility());
        int tab = activity.getCurrentTab();
        tap(activity.findViewById(R.id.tab_dial_indicator));
        assertEquals(tab, activity.getCurrentTab());
        assertEquals(activity.findViewById(R.id.mainScreen).getHeight(), form.getHeight());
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
        assertEquals(2, ClientSingleton.getClassSingleton().getConnector().getRegistered());
        assertEquals("alice", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        assertEquals(activity.getApplication(), smile.ringotel.it.MobileApplication.getInstance());
    }
}
