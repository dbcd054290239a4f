/*
 * Checks that ClientSingleton's resource lookups return real ids and that every literal name the
 * main sources pass to a lookup resolves to a resource, then checks an SVG's rendered size. The
 * second test stores account properties and reads them back through a new instance built by init,
 * which must see them, including a cleared value.
 */
package smile.android.api.mainclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.R;
import smile.android.api.util.images.ImageCache;

/** The rules the Application rests on: resources looked up by name, and the account kept between runs. */
@RunWith(RobolectricTestRunner.class)
public class ClientSingletonTest {

    @Test
    public void everyNameTheCodeLooksUpIsAResource() throws Exception {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        assertEquals(R.string.app_name, singleton.getStringResourceId("app_name"));
        assertEquals(R.raw.ic_logo_a, singleton.getRawResourceId("ic_logo_a"));
        // An unknown name yields 0 instead of throwing.
        assertEquals(0, singleton.getRawResourceId("no_such_image"));
        assertEquals(R.string.app_name, ClientApplication.getResourceIdByName("string", "app_name"));

        // Group 1 is the lookup kind, lower-cased into the resource type, and group 2 the literal
        // name; names built at run time are not found by this scan.
        Pattern lookup = Pattern.compile("get(String|Raw|Color|Drawable)ResourceId\\(\\s*\"([^\"]+)\"");
        List<String> missing = new ArrayList<>();
        // A relative path resolves against the JVM's working directory, so the test must run from
        // the module's folder.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = lookup.matcher(new String(Files.readAllBytes(file)));
                while (m.find()) {
                    String type = m.group(1).toLowerCase();
                    // getIdentifier returns 0 when the package has no resource of that type and
                    // name.
                    int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(m.group(2), type, "smile.ringotel.it");
                    if (id == 0) {
                        missing.add(type + "/" + m.group(2));
                    }
                }
            }
        }
        // Comparing with an empty list makes a failure print every unresolved name at once.
        assertEquals(List.of(), missing);

        // an SVG icon is drawn at its own size in dp
        Bitmap logo = ImageCache.getSvgImage(R.raw.ic_logo_a);
        // Width is 48 dp scaled by density, for example 72 px at density 1.5.
        assertEquals(Math.round(48 * ImageCache.density), logo.getWidth());
        assertNull(ImageCache.getSvgImage(0));
    }

    @Test
    public void accountPropertiesAreKeptForTheNextRun() {
        ClientSingleton singleton = ClientSingleton.getClassSingleton();
        // Each Robolectric test starts with empty stored properties, so no account exists yet.
        assertFalse(singleton.hasAccount());
        singleton.setProperty("server", "pbx.example");
        singleton.setProperty("login", "alice");
        singleton.setProperty("password", "secret");

        // init builds a new instance, which must read back the properties stored above.
        ClientSingleton next = ClientSingleton.init(RuntimeEnvironment.getApplication());
        assertNotEquals(singleton, next);
        assertTrue(next.hasAccount());
        assertEquals("alice", next.getStringProperty("login", ""));
        // The password is handed to the connector as a char array, not a String.
        assertArrayEquals("secret".toCharArray(), (char[]) next.getClientConnector().getProperty("password"));

        next.setProperty("server", null);
        // Setting null clears the stored value, so the next instance reads the default "".
        assertEquals("", ClientSingleton.init(RuntimeEnvironment.getApplication()).getStringProperty("server", ""));
    }
}
