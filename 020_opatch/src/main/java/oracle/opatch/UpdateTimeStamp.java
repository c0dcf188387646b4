/*
 * Copies a zip file from sourcePath to destPath, giving every entry the same modification time.
 * Entries named like archives (.jar, .war, .rar, .zip or .ear, in any case) are descended into, so
 * entries nested inside them get that time too. updateTime opens both streams and hands them to
 * updateDate, which walks the entries and either copies their bytes or recurses through
 * processSubArchive. Failures are rethrown as RuntimeException.
 */
package oracle.opatch;

import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class UpdateTimeStamp {
    private static int BUF_LENGTH = 1024;
    /**
     * One buffer is shared by every copy, nested ones included; copyData finishes with it before
     * it returns.
     */
    private static byte[] buf = new byte[BUF_LENGTH];

    protected static void updateTime(String sourcePath, String destPath, long time) throws RuntimeException {
        ZipOutputStream zout = null;
        ZipInputStream zin = null;
        try {
            OLogger.printlnOnLogAndVerbose("Destination Path to update timestamps : " + destPath);
            zout = UserZipOutputStream(destPath);
            OLogger.printlnOnLogAndVerbose("Source Path to pick up for updating timestamps : " + sourcePath);
            zin = UserZipInputStream(sourcePath, zout);
            updateDate(zin, zout, time);
        } catch (RuntimeException e) {
            OLogger.printStackTrace(e);
            throw e;
        } finally {
            try {
                zout.close();
                zin.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
    }

    private static ZipInputStream UserZipInputStream(String sourcePath, ZipOutputStream zos) {
        ZipInputStream zis = null;
        try {
            zis =
                    new ZipInputStream(
                            Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(sourcePath)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return zis;
    }

    private static ZipOutputStream UserZipOutputStream(String destPath) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(Files.newOutputStream(WrapperFactory.getNioServiceWrapper().getPath(destPath)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return zos;
    }

    private static ZipEntry newZipEntry(ZipEntry ze) {
        // Only the name, comment and time carry over. Sizes, CRC and method are left unset so the
        // output stream computes them for the rewritten data.
        ZipEntry e = new ZipEntry(ze.getName());
        e.setComment(ze.getComment());
        e.setTime(ze.getTime());
        return e;
    }

    private static void updateDate(ZipInputStream zis, ZipOutputStream zos, long time) {
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // The time set on the source entry is carried over; newZipEntry copies the name,
                // comment and time to the output entry.
                ze.setTime(time);
                zos.putNextEntry(newZipEntry(ze));
                if (isArchive(ze)) {
                    processSubArchive(zis, zos, time);
                } else {
                    copyData(zis, zos);
                }
                zos.closeEntry();
                zis.closeEntry();
            }
            // finish, not close: for a nested archive, zos wraps the outer output stream, which
            // must stay open for the outer entries that follow.
            zos.finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void copyData(ZipInputStream zis, ZipOutputStream zos) {
        try {
            while (zis.available() == 1) {
                int readCount = zis.read(buf, 0, buf.length);
                if (readCount > 0) {
                    zos.write(buf, 0, readCount);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void processSubArchive(ZipInputStream zis, ZipOutputStream zos, long time) {
        try {
            // The nested archive is read from the outer entry's data and written as the data of
            // the outer entry just opened. It is re-zipped with deflate compression under the same
            // timestamp rule, to any depth of nesting.
            ZipOutputStream archZos = new ZipOutputStream(zos);
            archZos.setMethod(ZipOutputStream.DEFLATED);
            updateDate(new ZipInputStream(zis), archZos, time);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isArchive(ZipEntry ze) {
        String zName = ze.getName().toUpperCase();
        return zName.endsWith(".JAR")
                || zName.endsWith(".WAR")
                || zName.endsWith(".RAR")
                || zName.endsWith(".ZIP")
                || zName.endsWith(".EAR");
    }
    
    /**
     * Same suffix test as for entries, for callers that have only a file name. Example:
     * "lib/App.War" upper-cases to "LIB/APP.WAR" and matches.
     */
    protected static boolean isArchive(String fileName) {
        String zName = fileName.toUpperCase();
        return zName.endsWith(".JAR")
                || zName.endsWith(".WAR")
                || zName.endsWith(".RAR")
                || zName.endsWith(".ZIP")
                || zName.endsWith(".EAR");
    }
}
