/*
 * Persists NApply working data (file versions, unzip locations, unchanged-file flags, prerequisite
 * results, hashes, no-op patch IDs, component pairs, a start time, a backup flag and plain
 * strings) as properties-format text files and reads it back. Each serialize method builds
 * key=value lines in a buffer and writes them as UTF-8 to a path obtained from WrapperFactory's
 * NIO wrapper. Its matching deserialize method loads that file with java.util.Properties and
 * rebuilds the typed value, so the key names and value encodings of each pair must stay in step.
 * The class keeps no state, so calls are independent, and the only ordering need is that a reader
 * runs after its writer has produced the file. Most readers log I/O failures and return whatever
 * they had built instead of throwing, and two helpers rename or delete cached files.
 */
package oracle.opatch.napplyhelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This NApplyDataSerializer class stores and reads back cached NApply data
 * (file versions, prerequisite results, hashes, etc.) as properties files.
 */
public class NApplyDataSerializer {

    /**
     * This method appends the name of the cache file to the buffer
     */
    private void appendFileName(final String serialFilePath,
                                final StringBuffer buffer) {
        // Takes the text after the last platform separator, so with a / separator
        // "/opt/cache/fv.ser" gives "fv.ser"; when there is no separator, lastIndexOf returns -1
        // and the +1 keeps the whole path.
        final String fileName =
                serialFilePath.substring(serialFilePath.lastIndexOf(File.separator) + 1);

        // The header uses the fixed key fv_file_name, which deserializeFileVersion and
        // deserializeFileVersionList skip, so it never comes back as a file entry; a real file
        // whose escaped name equals that key would be dropped on reading too.
        buffer.append("fv_file_name");
        buffer.append("=");
        buffer.append(fileName);
        buffer.append("\n");
    }

    /**
     * This method serializes the FileVersion data collected during prereqcheck.
     *
     */
    public void serializeFileVersion(final String serialFilePath,
                                     final Map<String, String> FV) throws IOException {
        // The whole text is built in memory first and written with a single call, starting with
        // the fv_file_name header from appendFileName.
        final StringBuffer buffer = new StringBuffer();
        appendFileName(serialFilePath, buffer);

        // Line order follows the map's key order, which does not matter because the reader loads
        // every entry into Properties.
        Iterator<String> filenames = FV.keySet().iterator();
        String filename;
        String escapedFilename;

        while (filenames.hasNext()) {
            filename = filenames.next();
            // spaces in property keys must be escaped
            escapedFilename = new String(filename.replace(" ", "\\ "));

            // Values go in unescaped, so they round-trip unchanged only if they contain no
            // backslash or line break, the characters Properties.load interprets.
            buffer.append(escapedFilename);
            buffer.append("=");
            buffer.append(FV.get(filename));
            buffer.append("\n");
        }

        // Files.newBufferedWriter with no open options creates the file or truncates an existing
        // one, so each call replaces the previous cache instead of adding to it.
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();
    }


    /**
     * This method serializes the FileVersion list data collected during prereqcheck.
     *
     */
    public void serializeFileVersionList(final String serialFilePath,
                                         final Map<String,
                                                   List<String>> FV) throws IOException {
        // Uses the same layout as serializeFileVersion, except that each value is a comma-joined
        // list: for example ["12.1", "12.2"] becomes key=12.1,12.2, which
        // deserializeFileVersionList splits again on commas.
        final StringBuffer buffer = new StringBuffer();
        appendFileName(serialFilePath, buffer);

        Iterator<String> filenames = FV.keySet().iterator();
        String filename;
        String escapedFilename;

        while (filenames.hasNext()) {
            filename = filenames.next();
            // Each space in a key becomes backslash-space, the properties escape, which
            // Properties.load turns back into a plain space.
            escapedFilename = new String(filename.replace(" ", "\\ "));
            List<String> verionList = FV.get(filename);

            // A key with an empty list is left out of the file, so after a round trip that key is
            // absent instead of mapping to an empty list.
            if (verionList.isEmpty()) {
                continue;
            }
            StringBuilder verBuff = new StringBuilder();

            // Commas go only between items, so a one-item list is written without a comma; a
            // version that itself contains a comma would come back as several items.
            for (int i = 0; i < verionList.size(); i++) {
                verBuff.append(verionList.get(i));
                if (i != verionList.size() - 1) {
                    verBuff.append(",");
                }
            }
            buffer.append(escapedFilename);
            buffer.append("=");
            buffer.append(verBuff.toString());
            buffer.append("\n");
        }

        // Truncates any existing file, so only the map passed to this call is stored.
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();
    }

    /**
     * This method serializes the unzip location data for PrereqCheck.
     *
     */

    public void serializeUnzipActionLoc(final String serialFilePath,
                                        final Map<String, String> fileMap) throws IOException {
        // Unlike the file-version writers, this one adds no fv_file_name header. Its reader keeps
        // every key, so a header here would come back as an ordinary entry.
        final StringBuffer buffer = new StringBuffer();

        Iterator<String> unzipActions = fileMap.keySet().iterator();
        String fileName = "";
        String escapedFilename;

        String unzipAction;
        while (unzipActions.hasNext()) {
            unzipAction = unzipActions.next();
            escapedFilename = new String(unzipAction.replace(" ", "\\ "));
            fileName = fileMap.get(unzipAction);
            // On Windows the separator is a backslash, which Properties.load treats as an escape
            // character. Doubling each one makes the loaded value come back with single
            // backslashes: C:\a\b is written as C:\\a\\b and read back as C:\a\b.
            if (OPatchEnv.isWindows()) {
                fileName = fileName.replace(File.separator, "\\\\");
            }
            buffer.append(escapedFilename);
            buffer.append("=");
            buffer.append(fileName);


            buffer.append("\n");
        }
        // CREATE plus APPEND adds lines to an existing file, so successive calls build up one
        // file. When it is loaded, a key written again later overrides its earlier value.
        BufferedWriter writer = Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),Charset.forName("UTF-8"),
        StandardOpenOption.CREATE,
        StandardOpenOption.APPEND);
        writer.write(buffer.toString());
        writer.close();
    }

    /**
     * This method serializes the Unchanged file data.
     *
     */
    public void serializeUnchangedFile(final String serialFilePath,
                                       final Map<String, Boolean> fileMap) throws IOException {
        // Keys are file paths, and each Boolean is written by its toString as true or false, which
        // deserializeUnchangedFile turns back with Boolean.parseBoolean.
        final StringBuffer buffer = new StringBuffer();

        Set<Map.Entry<String, Boolean>> entrySet = fileMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entrySet) {

            String fileName = entry.getKey();
            // Backslashes in Windows paths are doubled for the same reason as in
            // serializeUnzipActionLoc, because Properties.load unescapes keys as well as values.
            if (OPatchEnv.isWindows()) {
                fileName = fileName.replace(File.separator, "\\\\");
            }
            buffer.append(fileName);

            buffer.append("=");
            // Looks the value up with the original key, since the Windows-edited fileName is no
            // longer a key of the map.
            buffer.append(fileMap.get(entry.getKey()));
            buffer.append("\n");
        }

        // Truncates any existing file, so the map given here becomes the whole cache content.
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.flush();
        writer.close();
    }


    /**
     * This method returns the De-serialized Data from the File
     *
     * @return HashMap
     */
    public Map<String, String> deserializeFileVersion(String serialFilePath) throws IOException {
        // Each failure path below still returns FV, so a missing or unreadable file yields an
        // empty map instead of an exception.
        final Map<String, String> FV =
            new HashMap<String, String>();

        InputStream fis = null;
        Properties prop = new Properties();
        try {

            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);

            // Properties keys are typed as Object, hence the casts to String; the loaded keys
            // already have the writer's backslash-space escapes undone.
            for (Object filename : prop.keySet()) {
                if ("fv_file_name".equals(filename)) {
                    continue;
                }
                String version = (String) prop.getProperty((String) filename);
                FV.put((String) filename, version);
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            // Failures while closing are only printed, so they never replace the result being
            // returned.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return FV;
    }

    /**
     * This method returns the De-serialized Data from the File
     *
     * @return HashMap
     */
    public Map<String, List<String>> deserializeFileVersionList(String serialFilePath) throws IOException {
        // Works like deserializeFileVersion, but turns each comma-joined value back into a list.
        final Map<String,
                  List<String>> FV =
            new HashMap<String,
                        List<String>>();

        InputStream fis = null;
        Properties prop = new Properties();
        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);

            for (Object filename : prop.keySet()) {
                if ("fv_file_name".equals(filename)) {
                    continue;
                }
                String versionStr = (String) prop.getProperty((String) filename);
                // split drops trailing empty strings, so 12.1,12.2, gives two items, while an
                // empty value gives a one-item list holding the empty string.
                String[] versions = versionStr.split(",");
                // Arrays.asList returns a fixed-size list backed by the array, so callers that add
                // or remove items get UnsupportedOperationException.
                List<String> versionList = Arrays.asList(versions);
                FV.put((String) filename, versionList);
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return FV;
    }

    /**
     * This method returns the De-serialized Data for action unzip from the File
     *
     * @return HashMap
     */

    public Map<String, String> deserializeUnzipActionLoc(String serialFilePath) throws IOException {
        // No key is skipped here, because serializeUnzipActionLoc writes no fv_file_name header.
        final Map<String, String> fileMap =
            new HashMap<String, String>();

        InputStream fis = null;
        Properties prop = new Properties();
        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);

            for (Object filename : prop.keySet()) {

                String version = (String) prop.getProperty((String) filename);
                fileMap.put((String) filename, version);
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileMap;
    }

    /**
     * This method returns the De-serialized Data for Unchanged files from the File
     *
     * @return HashMap
     */
    public Map<String, Boolean> deserializeUnchangedFile(String serialFilePath) throws IOException {
        // Returns an empty map when the path is empty, the file is absent or reading fails.
        final Map<String, Boolean> fileMap = new HashMap<String, Boolean>();
        InputStream fis = null;
        Properties prop = new Properties();
        try {
            Path serialPath =
                WrapperFactory.getNioServiceWrapper().getPath(serialFilePath);
            // An empty path or a file that does not exist is logged, and no stream is opened for
            // it.
            if (!serialFilePath.equals("") && Files.exists(serialPath)) {

                fis = Files.newInputStream(serialPath);
                prop.load(fis);

                for (Object filename : prop.keySet()) {

                    // parseBoolean gives true only for the text true in any letter case, so any
                    // other text, including a blank value, maps to false.
                    Boolean flag =
                        Boolean.parseBoolean(prop.getProperty((String) filename));
                    fileMap.put((String) filename, flag);
                }
            } else {
                OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                          serialFilePath));
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return fileMap;
    }

    /**
     * This method serializes the prerequisite check results
     *
     */
    public void serializePrereqResult(final String serialFilePath,
                                      final HashMap PR) throws IOException {
        // Single-line results collect in this buffer, and each multi-line result first writes out
        // what is buffered, so entries reach the file in the map's iteration order.
        final StringBuilder buffer = new StringBuilder(512);

        // The writer is opened before the loop and truncates any existing file.
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        for (Object prereqname : PR.keySet()) {

            // Keys of PR must be OPatchPatchPrereq and values OPatchTarget.StatusCheck; any other
            // type fails with ClassCastException at these casts.
            final OPatchPatchPrereq pr = (OPatchPatchPrereq) prereqname;
            // The prerequisite's numeric value becomes the property key, which
            // deserializePrereqResult parses back with Integer.parseInt and maps through
            // OPatchPatchPrereq.getInstance.
            final String pValue = String.valueOf(pr.getValue());
            final OPatchTarget.StatusCheck sc =
                (OPatchTarget.StatusCheck) PR.get(pr);
            final String rStatus = String.valueOf(sc.getStatusCode());
            String rResult = sc.getResult();
            String sep = System.getProperty("line.separator");

            // Only results containing the platform line separator or a "\n" take this path; a
            // result holding only "\r" is written raw and ends the property early.
            if (rResult.contains(sep) || rResult.contains("\n")) {
                // multi-line results are written with escaped line breaks
                StringBuilder rResultBuilder = new StringBuilder();
                // Splitting on an optional carriage return before each newline handles both LF and
                // CRLF line ends. Trailing empty pieces are dropped, so a result that ends in a
                // newline loses it.
                String[] rResultLines = rResult.split("\\r?\\n");
                // Joins the lines with the two characters backslash and n, which Properties.load
                // turns back into a real newline: "ok\r\ndone" is written as ok\ndone and read
                // back as ok, a newline, then done.
                for (int i = 0; i < rResultLines.length - 1; i++) {
                    rResultBuilder.append(rResultLines[i]);
                    rResultBuilder.append("\\n");
                }
                rResultBuilder.append(rResultLines[rResultLines.length - 1]);
                rResult = rResultBuilder.toString();
                if (buffer.length() > 0) {
                    writer.write(buffer.toString());
                    buffer.setLength(0); // Clear the buffer
                }
                // Each entry has the form value=status;result, so prerequisite value 3 with status
                // 0 and result passed is written as 3=0;passed.
                writer.write(pValue + "=" + rStatus + ";" + rResult + "\n");
            } else {
                buffer.append(pValue);
                buffer.append("=");

                buffer.append(rStatus);
                buffer.append(";");
                buffer.append(rResult);
                buffer.append("\n");
            }
        }
        // Writes the single-line entries left after the last multi-line one; without this step
        // they would never reach the file.
        if (buffer.length() > 0 ) {
          writer.write(buffer.toString());
          writer.flush();
        }
        writer.close();
    }

    /**
     * De-serialize the prerequisite check results
     *
     * @return HashMap, or null if an unknown prerequisite value is found
     */

    public HashMap deserializePrereqResult(String serialFilePath) throws IOException {
        // A raw HashMap from OPatchPatchPrereq to OPatchTarget.StatusCheck, the same shape that
        // serializePrereqResult takes.
        final HashMap PR = new HashMap();
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);
            for (Object prereqname : prop.keySet()) {

                // Keys must be decimal integers; Integer.parseInt throws NumberFormatException for
                // anything else, and that exception is not caught in this method.
                final int pValue = Integer.parseInt((String) prereqname);
                // Only values from 0 to 42 are accepted. The first key outside that range discards
                // the entries already read and returns null, so null means an out-of-range key,
                // while an empty map means a missing or unreadable file.
                if (pValue >= 0 && pValue <= 42) {
                    final OPatchPatchPrereq prereq =
                        OPatchPatchPrereq.getInstance(pValue);
                    // The limit -1 keeps empty trailing pieces, so 5=0; gives status 0 and an
                    // empty result instead of a one-element array that would fail at results[1].
                    final String[] results =
                        ((String) prop.getProperty((String) prereqname)).split(";", -1);
                    // results[1] is the text between the first and second semicolon, so a result
                    // comes back whole only if it contains no semicolon.
                    final int rStatus = Integer.parseInt(results[0]);
                    final String rResult = results[1];

                    final OPatchTarget.StatusCheck sc =
                        new OPatchTarget.StatusCheck(rStatus, rResult);

                    PR.put(prereq, sc);
                } else {
                    return null;
                }
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));

            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // A missing or unreadable file reaches this line with an empty map.
        return PR;
    }

    /**
     * This method serializes the hash value.
     *
     */
    public void serializeHashValue(String serialFilePath,
                                   IndexPair hash) throws IOException {
        final StringBuffer buffer = new StringBuffer();

        // Poh_hash holds the IndexPair's first key and Pi_hash its second key, and
        // deserializeHashValue reads them back in that order.
        buffer.append("Poh_hash");
        buffer.append("=");
        buffer.append(hash.getFirstKey());
        buffer.append("\n");

        buffer.append("Pi_hash");
        buffer.append("=");
        buffer.append(hash.getSecondKey());
        buffer.append("\n");

        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();
    }

    /**
     * This method deserializes the hash value.
     *
     */
    public IndexPair deserializeHashValue(String serialFilePath) throws IOException {
        Path p =
            WrapperFactory.getNioServiceWrapper().getPath(serialFilePath);
        // A missing file returns null before any stream is opened, so no log line is written for
        // it.
        if (Files.exists(p) == false) {
            return null;
        }
        IndexPair hash = null;
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = Files.newInputStream(p);
            prop.load(fis);
            // getProperty returns null for an absent key, so a file that lacks one of the two
            // entries yields an IndexPair with a null half.
            hash =
                    new IndexPair(prop.getProperty("Poh_hash"),
                                  prop.getProperty("Pi_hash"));
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hash;
    }

    /**
     * Writes only the Poh_hash entry, under the same key that serializeHashValue uses for its
     * first hash, so deserializeOhHashValue can read a file from either writer.
     */
    public void serializeOhHashValue(String serialFilePath,
                                     String hash) throws IOException {

        final StringBuffer buffer = new StringBuffer();

        buffer.append("Poh_hash");
        buffer.append("=");
        buffer.append(hash);
        buffer.append("\n");

        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();

    }

    public String deserializeOhHashValue(String serialFilePath) throws IOException {

        Path p =
            WrapperFactory.getNioServiceWrapper().getPath(serialFilePath);
        // Null means there is no file; a file without a Poh_hash entry also gives null through
        // getProperty.
        if (Files.exists(p) == false) {
            return null;
        }
        String hash = null;
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = Files.newInputStream(p);
            prop.load(fis);
            hash = prop.getProperty("Poh_hash");
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return hash;

    }

    /**
     * Writes a single noOp_oneoffs entry holding all the patch IDs, which
     * deserializeNoOpCheckResult reads back as an array.
     */
    public void serializeNoOpCheckResult(String serialFilePath,
                                         Vector noOps) throws IOException {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("noOp_oneoffs");
        buffer.append("=");
        // Each ID is followed by a semicolon, including the last, for example [a, b] gives a;b;
        // and the reader's split drops the trailing empty string. An empty vector gives an empty
        // value, which the reader returns as an empty array.
        for (int i = 0; i < noOps.size(); i++) {
            // Elements of the raw Vector must be Strings; anything else fails this cast with
            // ClassCastException.
            String noopPatchID = (String) noOps.get(i);
            buffer.append(noopPatchID);
            buffer.append(";");
        }
        buffer.append("\n");
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();

    }

    public String[] deserializeNoOpCheckResult(String serialFilePath) throws IOException {
        Properties prop = new Properties();
        InputStream fis = null;
        // Starts as an empty array, so a missing or unreadable file returns no IDs instead of
        // null.
        String[] noopPatchIDs = new String[0];

        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);
            // If the key is absent, getProperty returns null and isEmpty throws
            // NullPointerException, which is not caught here.
            String noOpValue = prop.getProperty("noOp_oneoffs");
            noopPatchIDs =
                    noOpValue.isEmpty() ? new String[0] : noOpValue.split(";");

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return noopPatchIDs;

    }

    /**
     * Writes one line per pair, with the first key as the name and the second key as the version,
     * then a blank line that Properties.load ignores.
     */
    public void serializePiComponents(String serialFilePath,
                                      HashSet<IndexPair> comps) throws IOException {
        final StringBuffer buffer = new StringBuffer();
        for (IndexPair comp : comps) {
            // Pairs with equal first keys become duplicate property keys, and only the last one
            // survives loading, so such pairs come back as one.
            buffer.append(comp.getFirstKey());
            buffer.append("=");
            buffer.append(comp.getSecondKey());
            buffer.append("\n");
        }
        buffer.append("\n");
        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();
    }

    public HashSet<IndexPair> deserializePiComponents(String serialFilePath) throws IOException {
        Properties prop = new Properties();
        InputStream fis = null;
        final HashSet<IndexPair> comps = new HashSet<IndexPair>();

        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);

            for (Object compName : prop.keySet()) {
                String compVer = (String) prop.getProperty((String) compName);
                // Rebuilds each pair as name then version, in the same order that
                // serializePiComponents wrote them.
                IndexPair nameVer = new IndexPair((String) compName, compVer);

                comps.add(nameVer);
            }

        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));

            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return comps;
    }

    // serializeTime / deserializeTime will serialize / deserialize the current time as start time
    public void serializeTime(String serialFilePath) throws IOException {

        // Writes the current time under start_time, which deserializeTime parses back with the
        // same pattern.
        final StringBuffer buffer = new StringBuffer();

        buffer.append("start_time");
        buffer.append("=");
        // HH is the 24-hour hour and a adds the locale's AM/PM marker, with hyphens between time
        // fields and an underscore between date and time. The writer and reader must use the same
        // pattern and default locale for parsing to work.
        SimpleDateFormat dateFormatter =
            new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa");
        String formattedDate = dateFormatter.format(new Date());
        buffer.append(formattedDate);
        buffer.append("\n");

        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();

    }

    /**
     * Returns the stored start time as a Date, or null when the file cannot be read or its text
     * does not parse.
     */
    public Date deserializeTime(String serialFilePath) throws IOException {
        Properties prop = new Properties();
        InputStream fis = null;
        Date date = null;
        try {
            fis = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath));
            prop.load(fis);
            String s = prop.getProperty("start_time");
            SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa");
            try {
                // The stored text carries no time zone, so parsing uses the JVM default zone; a
                // file written under a different default parses to a different instant.
                date = dateFormatter.parse(s);
            } catch (ParseException ex) {
                ex.printStackTrace();
                // A return inside the try block still runs the finally block, so the stream is
                // closed on this path too.
                return null;
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return date;
    }

    /**
     * Stores the string unchanged under do_backup; deserializeBackUpStatus treats only the exact
     * text true as a yes.
     */
    public void serializeBackUpStatus(String serialFilePath,
                                      String s) throws IOException {
        final StringBuffer buffer = new StringBuffer();

        buffer.append("do_backup");
        buffer.append("=");
        buffer.append(s);
        buffer.append("\n");


        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();

    }

    /**
     * Returns false when the file is absent, before any stream is opened.
     */
    public boolean deserializeBackUpStatus(String serialFilePath) throws IOException {

        boolean result = false;

        Path p =
            WrapperFactory.getNioServiceWrapper().getPath(serialFilePath);
        if (Files.exists(p) == false) {
            return false;
        }
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = Files.newInputStream(p);
            prop.load(fis);
            String s = prop.getProperty("do_backup");
            // The comparison is case-sensitive, so True or TRUE counts as false.
            if (s.equals("true")) {
                result = true;
            } else {
                result = false;
            }
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Files.move with no options fails if the target already exists or the source is missing. The
     * IOException is only logged at debug level, so the caller gets no sign that the rename did
     * not happen.
     */
    public void renameCachedFiles(String oldFilePath,
                                  String newFilePath) {
        Path nf =
            WrapperFactory.getNioServiceWrapper().getPath(newFilePath);
        Path of =
            WrapperFactory.getNioServiceWrapper().getPath(oldFilePath);
        try {
            Files.move(of, nf);
        } catch (IOException e) {
            OLogger.debug(e.getMessage());
        }
    }

    /**
     * Deletes the file only if it exists; a failed delete is logged at debug level and otherwise
     * ignored.
     */
    public void removeCachedFiles(String FilePath) {

        Path p =
            WrapperFactory.getNioServiceWrapper().getPath(FilePath);
        if (Files.exists(p)) {
            try {
                Files.delete(p);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
    }

    // serializeStringValue / deserializeStringValue
    // generic methods to serialize / deserialize simple string values
    public void serializeStringValue(String serialFilePath,
                                     String s) throws IOException {

        // Stores one string under the key value, for small single-value caches that
        // deserializeStringValue reads back.
        final StringBuffer buffer = new StringBuffer();

        buffer.append("value");
        buffer.append("=");
        buffer.append(s);
        buffer.append("\n");

        BufferedWriter writer =
            Files.newBufferedWriter(WrapperFactory.getNioServiceWrapper().getPath(serialFilePath),
                                    Charset.forName("UTF-8"));
        writer.write(buffer.toString());
        writer.close();

    }

    public String deserializeStringValue(String serialFilePath) throws IOException {
        Path p =
            WrapperFactory.getNioServiceWrapper().getPath(serialFilePath);
        // A null result means either there is no file or the file has no value entry, since
        // getProperty also returns null for an absent key.
        if (Files.exists(p) == false) {
            return null;
        }
        String s = null;
        Properties prop = new Properties();
        InputStream fis = null;
        try {
            fis = Files.newInputStream(p);
            prop.load(fis);
            s = prop.getProperty("value");
        } catch (FileNotFoundException e) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch cannot find cached file under {0}:",
                                                      serialFilePath));
        } catch (IOException ex) {
            OLogger.printlnOnLog(MessageFormat.format("OPatch fails to open cached file under {0}:",
                                                      serialFilePath));
            OLogger.printStackTrace(ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return s;
    }


}
