package smile.android.api.util.secure.securedelete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GutmannTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void overwritesTheBytesInPlaceThenDeletes() throws Exception {
        File file = tmp.newFile("secret.txt");
        byte[] secret = new byte[200_000];
        Arrays.fill(secret, (byte) 'x');
        Files.write(file.toPath(), secret);
        // a second name for the same data shows what was left on disk after the delete
        File link = new File(tmp.getRoot(), "link");
        Files.createLink(link.toPath(), file.toPath());

        assertTrue(Gutmann.deleteFile(file));

        assertFalse(file.exists());
        byte[] left = Files.readAllBytes(link.toPath());
        assertEquals(secret.length, left.length);
        int same = 0;
        for (byte b : left) {
            if (b == 'x') same++;
        }
        assertTrue("the last passes are random", same < secret.length / 100);
    }

    @Test
    public void aMissingFileIsNotDeleted() {
        assertFalse(Gutmann.deleteFile(new File(tmp.getRoot(), "none")));
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }
}
