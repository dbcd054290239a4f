/*
 * Exercises the login form that a fresh MainActivity shows, against a local Server that holds the
 * user alice. fill types the domain, proxy, login and password and presses the login button.
 * awaitTabs then waits until the login layout is hidden and the client is registered as alice. The
 * tests cover a typed login, refusals for a wrong password and for empty fields, trust of one
 * server behind an untrusted certificate, a QR code image picked from the gallery, a QR menu
 * closed unused, and a camera-read code with no password. Native graphics mode gives bitmaps real
 * pixels, so the PNG of the QR code can be written and read back.
 */
package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.MainActivity;
import smile.MainActivityTest;
import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;
import smile.server.Server;
import smile.web.client.ClientWebSocket;
import smile.web.client.WebClientTest;

/** The login form of a fresh install signs in to the server stand-in, typed or from a QR code image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set in start to the local ws address; the TLS test overwrites it before calling fill, which
     * reads it.
     */
    private String proxy;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret");
        ClientSingleton.getClassSingleton().getClientConnector().setProperty("h323.address", "127.0.0.1");
        ClientSingleton.getClassSingleton().getClientConnector().setProperty("h323.port", 0);
        controller = MainActivityTest.build(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        proxy = "ws://127.0.0.1:" + server.getPort();
        // The login form appears only after the activity is built, so the test waits until etLogin
        // exists.
        MobileApplicationTest.await(() -> activity.findViewById(R.id.etLogin) != null);
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void fill(String domain, String login, String password) {
        ((EditText) activity.findViewById(R.id.etDomain)).setText(domain);
        ((EditText) activity.findViewById(R.id.etProxy)).setText(proxy);
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.llButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, so comparisons written as
        // expected.equals(alertText()) just fail rather than throw.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String string(String name) {
        // Resolves the string resource by its name at runtime, so the expected text follows the
        // app's current strings.
        return activity.getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    private void awaitTabs() throws InterruptedException {
        // Both conditions must hold together: the form hidden and the client registered.
        MobileApplicationTest.awaitAdvancing(() -> activity.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE
                && ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals("alice", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    @Test
    public void logsInWithDomainLoginAndPassword() throws Exception {
        assertEquals("Login", ((TextInputLayout) activity.findViewById(R.id.input_layout_login)).getHint().toString());
        fill("127.0.0.1", "alice", "secret");
        awaitTabs();
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusalAndAnEmptyFieldIsCaught() throws Exception {
        fill("127.0.0.1", "alice", "wrong");
        // The server's refusal arrives as a dialog after a network round trip, so its text is
        // polled; the form stays visible afterwards.
        MobileApplicationTest.awaitAdvancing(() -> string("connect_forbidden_warning").equals(alertText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginContent).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginLayout).getVisibility());

        // An empty login is caught by the field's own error; a password of a single space counts
        // as empty too and gives regPasswordWarning.
        fill("127.0.0.1", "", "secret");
        assertEquals(string("regLoginWarning"), ((TextInputLayout) activity.findViewById(R.id.input_layout_login)).getError().toString());
        fill("127.0.0.1", "alice", " ");
        assertEquals(string("regPasswordWarning"), ((TextInputLayout) activity.findViewById(R.id.input_layout_password)).getError().toString());
        // An empty domain is reported by a dialog rather than by a field error, and the domain
        // section is shown.
        fill("", "alice", "secret");
        assertEquals(string("regDomainWarning"), alertText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDomainContent).getVisibility());
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
    }

    /** A server behind a TLS front whose certificate no store holds: the user is asked, and a yes trusts that server alone. */
    @Test
    public void anUntrustedServerIsUsedOnceTheUserSaysSoAndNoOtherIs() throws Exception {
        // tlsFront stores its key in front.p12 in the temporary folder and forwards to the
        // server's port; the socket is closed when the try ends.
        try (ServerSocket front = WebClientTest.tlsFront(new File(folder.getRoot(), "front.p12"), server.getPort())) {
            proxy = "wss://127.0.0.1:" + front.getLocalPort();
            fill("127.0.0.1", "alice", "secret");
            MobileApplicationTest.awaitAdvancing(() -> "The server's certificate is not trusted. Connect anyway?".equals(alertText()));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitTabs();
            try {
                new ClientWebSocket("wss://127.0.0.2:" + front.getLocalPort() + "/json", "phone-2", "alice", "secret", null);
                fail();
            } catch (IOException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().startsWith("Untrusted certificate"));
            }
        } finally {
            // Cleared whether or not the test passes, so a noverifycert property cannot carry over
            // into later tests in this JVM.
            System.clearProperty("noverifycert");
        }
    }

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes the text as a 300x300 matrix; each set module becomes opaque black and each
        // clear one opaque white, stored row by row at y*width+x, so x=5, y=2 lands at index 605.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    private static View menuItem(View view, String id) {
        // A depth-first search for the first view, in pre-order, whose tag is a MenuItemValue with
        // the given id; it returns null when there is none.
        if (view.getTag() instanceof MenuItemValue && id.equals(((MenuItemValue) view.getTag()).getId())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View item = menuItem(((ViewGroup) view).getChildAt(i), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The QR button, "scan from image", and an image picked in the gallery: MainActivity reads it with ZXing. */
    @Test
    public void logsInByAQRCodeImage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String json = "{\"domain\":\"127.0.0.1\",\"username\":\"alice\",\"password\":\"secret\",\"proxy\":\"ws://127.0.0.1:" + server.getPort() + "\"}";
        File image = folder.newFile("code.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the pixels.
            qrCode(json).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.ivQRReader).performClick();
        // The QR menu is shown as a dialog, and its item is found through the dialog's decor view
        // by its tag, not by view id.
        menuItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "scan_from_image").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery pick is answered with a file URI to the written PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        awaitTabs();
    }

    @Test
    public void closingTheQRMenuUnusedKeepsTheLoginButton() throws Exception {
        activity.findViewById(R.id.ivQRReader).performClick();
        // The menu is cancelled without a choice; the typed login that follows must still reach
        // the tabs.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        fill("127.0.0.1", "alice", "secret");
        awaitTabs();
    }

    @Test
    public void aCameraReadCodeWithoutAPasswordIsRefused() throws Exception {
        // The login fragment is found by its container, llLoginLayout.
        LoginFragment fragment = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.llLoginLayout);
        Barcode barcode = new Barcode();
        barcode.displayValue = "{\"domain\":\"127.0.0.1\",\"username\":\"alice\"}";
        // Bypasses the camera: a tracker from BarcodeTrackerFactory receives the barcode directly
        // through onNewItem, with id 1.
        new BarcodeTrackerFactory(fragment).create(barcode).onNewItem(1, barcode);
        ShadowLooper.idleMainLooper();
        // The code has a domain and a username but no password, so the qr_code_error alert is
        // expected and no sign-in follows.
        assertEquals(string("qr_code_error"), alertText());
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
    }
}
