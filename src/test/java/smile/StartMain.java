package smile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/**
 * The program's start under Robolectric (README "Start"): runs the server stand-in on 127.0.0.1
 * with the users of -Dstart.users (name:password,...), launches MainActivity (signed in as the
 * first user with -Dstart.signin=true, else as a fresh install showing the login form; with
 * -Dstart.uri=tel:... as that link), lets it run -Dstart.seconds and saves the screen as the PNG
 * -Dstart.png. Run: mvn -q test -Dtest=StartMain -Dstart.png=target/start.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        String[] users = System.getProperty("start.users", "alice:secret").split(",");
        // as on a device, so that the phone takes the device's audio
        System.setProperty("java.vendor", MobileApplicationTest.ANDROID_VENDOR);
        try (Server server = new Server(0).start()) {
            for (String user : users) {
                String[] pair = user.split(":", 2);
                server.addUser(pair[0], pair[1]).profile.put("name", pair[0]);
            }
            if (Boolean.getBoolean("start.signin")) {
                String[] first = users[0].split(":", 2);
                MobileApplication app = MobileApplication.getInstance();
                app.getSharedPreferences("ClientConnector", Context.MODE_PRIVATE).edit()
                        .putString("proxy", "ws://127.0.0.1:" + server.getPort())
                        .putString("login", first[0]).putString("password", first[1]).commit();
                ClientSettings.setLocalParameter("newInstall", false);
                app.onCreate();
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (System.getProperty("start.uri") != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.uri")));
            }
            MainActivity activity = MainActivityTest.build(intent).get();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String png = System.getProperty("start.png");
            if (png != null) {
                View screen = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen saved to " + png);
            }
        } finally {
            System.setProperty("java.vendor", MobileApplicationTest.JVM_VENDOR);
        }
    }
}
