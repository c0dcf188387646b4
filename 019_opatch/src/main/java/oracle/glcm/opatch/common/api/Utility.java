package oracle.glcm.opatch.common.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the common patching API.
 */
public class Utility {
    /**
     * Holds only static helpers and is not instantiated.
     */
    private Utility() {
    }

    /**
     * Returns the SHA-1 checksum of the file as lower case hex digits.
     */
    public static String getSha1sum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream. It never returns 0 for a non-empty buffer, so the
            // loop cannot stop early.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Two digits per byte keep leading zeros, so the 20-byte digest always gives 40
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
