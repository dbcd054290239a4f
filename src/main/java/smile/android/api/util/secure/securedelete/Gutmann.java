/*
 * Secure file removal: the file's bytes are overwritten in place with the 35 passes of Gutmann's
 * method (4 random passes, 27 fixed patterns, 4 random passes), each pass flushed to the device,
 * and then the file is deleted.
 */
package smile.android.api.util.secure.securedelete;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

public final class Gutmann {
    private static final int BUFFER = 64 * 1024;

    // Passes 5 to 31; null marks a random pass.
    private static final int[][] PATTERNS = {
            null, null, null, null,
            {0x55}, {0xAA},
            {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x00}, {0x11}, {0x22}, {0x33}, {0x44}, {0x55}, {0x66}, {0x77},
            {0x88}, {0x99}, {0xAA}, {0xBB}, {0xCC}, {0xDD}, {0xEE}, {0xFF},
            {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x6D, 0xB6, 0xDB}, {0xB6, 0xDB, 0x6D}, {0xDB, 0x6D, 0xB6},
            null, null, null, null
    };

    private Gutmann() {
    }

    /** Returns true when the file was overwritten and deleted, false on any failure. */
    public static boolean deleteFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
            long length = raf.length();
            SecureRandom random = new SecureRandom();
            byte[] buffer = new byte[BUFFER - BUFFER % 3];
            for (int[] pattern : PATTERNS) {
                if (pattern != null) {
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = (byte) pattern[i % pattern.length];
                    }
                }
                raf.seek(0);
                for (long done = 0; done < length; ) {
                    if (pattern == null) {
                        random.nextBytes(buffer);
                    }
                    int n = (int) Math.min(buffer.length, length - done);
                    raf.write(buffer, 0, n);
                    done += n;
                }
                raf.getFD().sync();
            }
        } catch (IOException e) {
            return false;
        }
        return file.delete();
    }
}
