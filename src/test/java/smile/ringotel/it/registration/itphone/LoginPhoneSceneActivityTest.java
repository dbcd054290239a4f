/*
 * Runs the phone-number sign-up on a fresh install. start points the client connector at a local
 * Server, grants the phone permissions, reports a connected Wi-Fi network and stores a
 * registration_id token. It then has a newly built main screen launch LoginPhoneSceneActivity and
 * builds that screen from the recorded intent. The main test reads the code the server issued for
 * the number and delivers it inside an incoming call's number through a phone-state broadcast. It
 * then checks the screen's result, the user id and the token's move to the server, passes the
 * result to the main screen, and restarts the application to check that the account persists.
 */
package smile.ringotel.it.registration.itphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.server.Server;

/** Sign-up by phone number against the server stand-in, opened by the main screen, the code coming as an incoming call's number; the main screen then shows its tabs, signed in, and the account is kept. */
@RunWith(RobolectricTestRunner.class)
public class LoginPhoneSceneActivityTest {

    private Server server;
    private ActivityController<MainActivity> main;
    /**
     * Controls the sign-up screen; activity holds the same instance, typed as Activity.
     */
    private ActivityController<LoginPhoneSceneActivity> controller;
    private Activity activity;
    /**
     * Kept so the sign-up result can later be delivered to the main screen with receiveResult,
     * which matches it to the intent the request was started with.
     */
    private Intent signUpIntent;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes ConnectivityManager report an active, connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The proxy is the local server's WebSocket address on the port it was given.
        ClientSingleton.getClassSingleton().getClientConnector().setProperty("proxy", "ws://127.0.0.1:" + server.getPort());
        ClientSingleton.getClassSingleton().setProperty("h323.address", "127.0.0.1");
        ClientSingleton.getClassSingleton().setProperty("h323.port", 0);
        // This token is later expected as the server user's gcm token, while the local
        // registration_id is expected to be empty, showing that the token moved to the account.
        ClientSettings.setLocalParameter("registration_id", "token-1");
        // the main screen of a fresh install, given its first screen's result: it opens the sign-up
        main = MainActivityTest.build(new Intent(Intent.ACTION_MAIN));
        // A RESULT_OK with request code 10012 is what makes the main screen start the sign-up for
        // a result.
        shadowOf(main.get()).callOnActivityResult(10012, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult signUp = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(LoginPhoneSceneActivity.class.getName(), signUp.intent.getComponent().getClassName());
        signUpIntent = signUp.intent;
        // The main screen is paused and stopped but not destroyed, so the test can restart it once
        // the sign-up result arrives.
        main.pause().stop();
        controller = Robolectric.buildActivity(LoginPhoneSceneActivity.class, signUp.intent).setup();
        activity = controller.get();
        // the soft keyboard (a device) has been seen: the number typed counts
        java.lang.reflect.Field wasVisible = LoginPhoneSceneActivity.class.getDeclaredField("wasVisible");
        wasVisible.setAccessible(true);
        wasVisible.set(activity, true);
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void signUp(String number) {
        ((EditText) activity.findViewById(R.id.etPhone)).setText(number);
        activity.findViewById(R.id.btSignUp).performClick();
        // Idling runs the work that the click posted, including any warning dialog, before the
        // caller checks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signsUpByPhoneWithTheCodeOfAnIncomingCall() throws Exception {
        String number = "+380501234567";
        signUp(number);
        // Polls until the server has recorded a sign-up for this number; the value stored there is
        // the code the call must carry.
        MobileApplicationTest.awaitAdvancing(() -> server.signUps.containsKey(number));
        String code = server.signUps.get(number);
        // The code is appended to a fixed prefix, so the screen has to take it from the end of the
        // ringing call's incoming number.
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+3804455" + code));
        // The screen is expected to finish with result code 123, carrying the number and
        // registrationMode set to true.
        MobileApplicationTest.awaitAdvancing(() -> shadowOf(activity).getResultCode() == 123);
        assertEquals(number, shadowOf(activity).getResultIntent().getStringExtra("number"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("registrationMode", false));
        assertEquals(number, ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        assertEquals("token-1", server.users.get(number).tokens.get("gcm"));
        assertEquals("", ClientSettings.getLocalString("registration_id", ""));

        // the main screen gets the result: signed in, the login form gone, the tabs
        MainActivity screen = main.get();
        // The main screen was stopped in start, so it gets the result first and is then restarted
        // and resumed to handle it.
        shadowOf(screen).receiveResult(signUpIntent, 123, shadowOf(activity).getResultIntent());
        main.restart().resume();
        MobileApplicationTest.await(() -> screen.getSessionLayout() != null && screen.getMenuDraiwerLayout() != null);
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals(View.GONE, screen.findViewById(R.id.llLoginLayout).getVisibility());
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoginFragment));

        // the next start signs in with the account the sign-up made
        ((MobileApplication) RuntimeEnvironment.getApplication()).onCreate();
        MobileApplicationTest.await(ClientSingleton.getClassSingleton()::isRegisterred);
        assertEquals(number, ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    @Test
    public void aShortNumberIsRefused() throws Exception {
        signUp("12345");
        // No waiting is needed: signUp already idled the main looper, and the refusal dialog is
        // shown before any request, as the empty signUps map confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(
                activity.getString(R.string.reg5_warning1_)));
        assertTrue(server.signUps.isEmpty());
    }
}
