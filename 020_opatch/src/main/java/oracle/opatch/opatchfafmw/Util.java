package oracle.opatch.opatchfafmw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Collection of utility methods for the processors
 *
 */
class Util {

    // private constructor
    private Util() {
    }

    /**
     * Null-safe call of trim()
     */
    static String norm(String s) {
        // Maps null to the empty string, so callers can test emptiness with equals("") without a
        // null check.
        return s == null ? "" : s.trim();
    }

    /**
     * Returns true if the given file exists
     */
    static boolean existFile(String s) {
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(s);
        return Files.exists(f);
    }

    /**
     * Deletes the given file
     */
    static void deleteFile(String s) {
        // Checks existence first, so a missing file is a no-op; an IOException on delete is logged
        // at debug level and swallowed.
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(s);

        if (Files.exists(f)) {
            try {
                Files.delete(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
    }

    /**
     * Copies a local file
     *
     * @return true if the copy was successful
     */
    static boolean copyFile(String in, String out) {
        // Both streams start null so the finally block can tell which ones were actually opened.
        InputStream input = null;
        OutputStream output = null;
        try {
            input = Files
                    .newInputStream(WrapperFactory.getNioServiceWrapper().getPath(in));
            // Files.newOutputStream truncates an existing target, so an earlier file at the out
            // path is replaced.
            output = Files.newOutputStream(WrapperFactory.getNioServiceWrapper()
                    .getPath(out));

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; the test on greater than zero also ends the loop
            // on that value.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            Logger.loge("File " + in
                    + " could not be copied to the temporary location " + out);
            Logger.loge(e);
            return false;
        } finally {
            // Close failures are ignored, and an exception closing input skips closing output.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Utility method for getting the temp location. The temp location is a path
     * like:
     * /u01/
     * ora/Domains/ESSDomain/compositeScratchArea/<warname>
     * <timeStamp> Typically this is corresponds to the location under
     * AS_DOMAIN
     */
    static String getTempLocation(String loc, String compName) {
        // The "a" pattern adds an AM/PM marker to a 24-hour HH field, e.g. 2-30 pm gives
        // "14-30-00PM".
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy-MM-dd'_'HH-mm-ssa");
        String formattedDate = dateFormatter.format(new Date());
        StringBuffer sb = new StringBuffer();
        String mainDir = "compositeScratchArea";
        // build the full path
        sb.append(loc).append(System.getProperty("file.separator" ///$NON-NLS-1$
                ))
                .append(mainDir).append(
                        System.getProperty("file.separator" ///$NON-NLS-1$
                        ))
                .append(compName).append(formattedDate);
        // create the directory if it does not exist yet
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(
                sb.toString());

        // Creation failures are only logged at debug level; the path is returned whether or not
        // the directory exists.
        if (!Files.exists(f)) {
            try {
                Files.createDirectories(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
        // The timestamp is appended straight after compName with no separator, e.g. "app" becomes
        // "app2024-...".
        return sb.toString();
    }
}
