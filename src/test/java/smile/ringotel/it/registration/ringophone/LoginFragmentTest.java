package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;
import smile.server.Server;

/** J2 and J3: the login form signs in to the server stand-in, typed or from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private Server server;
    private ActivityController<LoginHostActivity> controller;
    private LoginHostActivity host;

    @Before
    public void start() throws Exception {
        server = new Server(0).start();
        server.addUser("alice", "secret");
        controller = Robolectric.buildActivity(LoginHostActivity.class).setup();
        host = controller.get();
        ClientSingleton.getClassSingleton().getClientConnector().setProperty("h323.address", "127.0.0.1");
        ClientSingleton.getClassSingleton().getClientConnector().setProperty("h323.port", 0);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        MobileApplicationTest.stop(server);
    }

    private void fill(String domain, String login, String password) {
        ((EditText) host.findViewById(R.id.etDomain)).setText(domain);
        ((EditText) host.findViewById(R.id.etProxy)).setText("ws://127.0.0.1:" + server.getPort());
        ((EditText) host.findViewById(R.id.etLogin)).setText(login);
        ((EditText) host.findViewById(R.id.etPassword)).setText(password);
        host.findViewById(R.id.llButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String string(String name) {
        return host.getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    @Test
    public void logsInWithDomainLoginAndPassword() throws Exception {
        fill("127.0.0.1", "alice", "secret");
        MobileApplicationTest.awaitAdvancing(() -> host.loginOk);
        assertTrue(ClientSingleton.getClassSingleton().isRegisterred());
        assertEquals("alice", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        fill("127.0.0.1", "alice", "wrong");
        MobileApplicationTest.awaitAdvancing(() -> string("connect_forbidden_warning").equals(alertText()));
        assertFalse(host.loginOk);
        assertEquals(View.VISIBLE, host.fragment.mView.getVisibility());
    }

    @Test
    public void anEmptyFieldIsCaught() throws Exception {
        fill("127.0.0.1", "", "secret");
        assertEquals(string("regLoginWarning"), ((TextInputLayout) host.findViewById(R.id.input_layout_login)).getError().toString());
        fill("127.0.0.1", "alice", " ");
        assertEquals(string("regPasswordWarning"), ((TextInputLayout) host.findViewById(R.id.input_layout_password)).getError().toString());
        fill("", "alice", "secret");
        assertEquals(string("regDomainWarning"), alertText());
        assertEquals(View.VISIBLE, host.findViewById(R.id.llDomainContent).getVisibility());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(host.loginOk);
        assertFalse(ClientSingleton.getClassSingleton().isRegisterred());
    }

    /** A QR code image made with ZXing's encoder, read back with ZXing as the app reads a chosen image. */
    private String readQRCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        RGBLuminanceSource source = new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void logsInByQRCode() throws Exception {
        String json = "{\"domain\":\"127.0.0.1\",\"username\":\"alice\",\"password\":\"secret\",\"proxy\":\"ws://127.0.0.1:" + server.getPort() + "\"}";
        host.fragment.setRegistrationData(readQRCode(json));
        MobileApplicationTest.awaitAdvancing(() -> host.loginOk);
        assertEquals("alice", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }

    @Test
    public void aCameraReadCodeGoesThroughTheHostAndABadCodeIsRefused() throws Exception {
        Barcode barcode = new Barcode();
        barcode.displayValue = readQRCode("{\"domain\":\"127.0.0.1\",\"username\":\"alice\"}");
        new BarcodeTrackerFactory(host.fragment).create(barcode).onNewItem(1, barcode);
        ShadowLooper.idleMainLooper();
        assertEquals(string("qr_code_error"), alertText());
        assertFalse(host.loginOk);
    }
}
