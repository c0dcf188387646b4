/*
 * Holds the 'opatch util' commands as public static methods whose lowercase names checkMethod
 * matches case-insensitively through reflection. Most take the Oracle Home path, hand the work to
 * a helper class, print a completion line on success and rethrow failures as RuntimeException.
 * Option handlers such as phbasedir, phbasefile, fp and ps store their argument in static fields
 * or UtilEnv, and later commands read it from there. parseBaseDirListFile turns -phBaseDir or
 * -phBaseFile into a list of patch directories, unzipping archives and applying the -id filter,
 * and keeps that list for later calls until resetPHBaseDir clears it. Further static fields
 * collect prerequisite results, an analysis report and a delta file processor for the SDK apply
 * path, and getFileRefCount builds a shared map from CBCC file keys to the patches that own them.
 */
package oracle.opatch.opatchutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipFile;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.Crs;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.FMWHandler;
import oracle.opatch.MergedPatchObject;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEncrypt;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchException;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchFmwEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OPatchVersionSpecific;
import oracle.opatch.OneOffEntry;
import oracle.opatch.OnlinePatchException;
import oracle.opatch.OnlinePatchProcessor;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.PostScriptAction;
import oracle.opatch.SCM;
import oracle.opatch.StringResource;
import oracle.opatch.SystemCall;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.ZipUtilities;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.conflicttextualinterpreter.cbcc.FileMapping;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchext.SecurePrompter;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchutil.archive.ListArchives;
import oracle.opatch.opatchutil.archive.PatchArchiver;
import oracle.opatch.opatchutil.cleanuphome.InactivePatchesUtil;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.util.perfmonitor.MethodTracker;
import oracle.opatch.util.perfmonitor.MethodTrackerObj;
import oracle.opatch.util.perfmonitor.TrackerTags;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * OPatch util sessions.
 */
public class OUSession
{

    /**
     * True once a patch base directory is known, either from phbasedir after the path exists or
     * from setPatchBaseDirProvided. parseBaseDirListFile reads it to choose between the
     * base-directory branch and the base-file branch, and only resetPHBaseDir clears it.
     */
    private static boolean baseDir = false;

    /**
     * Path of the patch base directory. When the option names a zip file, parseBaseDirListFile
     * overwrites this with the extracted directory, so later reads through getPatchBaseDir see the
     * extracted path rather than the archive.
     */
    private static String patchBaseDir;

    /**
     * Set to true only by phbasefile, after the named file exists and is readable.
     * setPatchBaseFile changes the path without touching this flag, and resetPHBaseDir leaves it
     * as it is.
     */
    private static boolean phBaseFile = false;

    /**
     * Path of the text file that lists patch locations one per line; parseBaseDirListFile reads it
     * when no base directory was given.
     */
    private static String patchBaseFile;

    private List<String> listOfInvalidPatches = new ArrayList<String>();

    private OUSession()
    {

    }

    /**
     * Clears the base directory and its flag and also drops cachePatchLocs, because
     * parseBaseDirListFile returns the cached list whenever one exists, whatever the options now
     * say. The base-file flag and path are not reset here.
     */
    public static void resetPHBaseDir()
    {
        patchBaseDir = "";
        baseDir = false;
        cachePatchLocs = null;
    }

    /**
     * Reports the flag only; it does not check that the stored directory still exists.
     */
    public static boolean isPatchBaseDirProvided()
    {
        return baseDir;
    }

    /**
     * Sets only the flag. Callers must also call setPatchBaseDir, as checkminimumopatchversion
     * does, or parseBaseDirListFile will read an empty or stale directory.
     */
    public static void setPatchBaseDirProvided()
    {
        baseDir = true;
    }

    public static String getPatchBaseDir()
    {
        return patchBaseDir;
    }

    /**
     * Stores the path without checking it; validation happens when parseBaseDirListFile reads it.
     */
    protected static void setPatchBaseDir(String patchLocation)
    {
        patchBaseDir = patchLocation;
    }

    public static boolean isPatchBaseFileProvided()
    {
        return phBaseFile;
    }

    protected static String getPatchBaseFile()
    {
        return patchBaseFile;
    }

    /**
     * Changes only the path, so isPatchBaseFileProvided keeps its earlier value.
     */
    public static void setPatchBaseFile(String baseFile)
    {
        patchBaseFile = baseFile;
    }

    /**
     * Picks one location in order of precedence: the -ph location from OPatchEnv, then the base
     * directory, then the base file. The result is null when none of the three branches is taken.
     */
    public static String getPatchLocation()
    {
        String patchLoc = null;
        if (OPatchEnv.getPatchloc()!="")
            patchLoc = OPatchEnv.getPatchloc();
        else if (isPatchBaseDirProvided())
            patchLoc = getPatchBaseDir();
        else if (isPatchBaseFileProvided())
            patchLoc = getPatchBaseFile();
        return patchLoc;
    }

    // Report the patches that need to be auto-rolled back
    public static void getautorollback(String oracleHomePath)
    {
        // Holds the debug message; it is only logged.
        StringBuffer dBuff = null;

        // Starts as an empty array so the prerequisite call below always gets a non-null argument.
        OneOffEntry[] patchesToApply = new OneOffEntry[0];

        try {

            dBuff = new StringBuffer("N-Apply: get a list of patches.");
            OLogger.debug(dBuff);

            // Collects the patches that the 'util' caller would apply to this home; PrereqAPI then
            // decides which installed patches they would roll back.
            patchesToApply = OPatchUtilHelper.getPatchesToApply(
                    oracleHomePath, "util");

        }
        catch (Exception e) {
            // Any failure becomes a RuntimeException that keeps the original message and stack
            // trace but not the original exception as its cause.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // A PASSED result means no auto-rollback is needed. Any other status prints the result
        // text, which lists the affected patches.
        PrereqResult resObj = PrereqAPI.checkAutoRollbackPatches(
                oracleHomePath, patchesToApply);
        if (resObj.getResult() != PrereqResult.ExecuteStatus.PASSED) {
            OLogger.println(resObj.toString());
        }
        else {
            OLogger.println("There are no patches that need to be auto-rollback");
        }
    }

    /**
     * Accepts a location as a single patch when it is an esys download directory, or when it is a
     * directory holding both an entry whose name contains "etc" and one whose name contains
     * "files".
     */
    protected static boolean isValidPatchLoc(String loc)
    {
        // Check for loc is of type esys download directory or not
        if(OPatchSessionHelper.checkIsEsysPatch(loc)){
            return true;
        }
        
        boolean hasEtc = false;
        boolean hasFile = false;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);

        // An existing regular file is rejected at once. A path that does not exist falls through;
        // opening the directory stream then throws IOException, which is only logged, so the
        // method returns false.
        if (f != null){
            if (Files.exists(f)&&(!Files.isDirectory(f))) {
                return false;
            }
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(f))
        {
            for (Path stream : entries) {
                String entry = stream.getFileName().toString();
                // Matching is by substring and the two tests are exclusive per entry. For example,
                // entries "etc" and "files" give true, while a single entry "etcfiles" sets only
                // hasEtc and so gives false.
                if (entry.indexOf("etc")!=-1) {
                    hasEtc = true;
                } else if (entry.indexOf("files")!=-1) {
                    hasFile = true;
                }
            }
        } catch (IOException e) {
            // file is not a directory: ignore
            OLogger.debug(e.getMessage());
        }
        // Both markers are required; a directory with only "files" returns false.
        return (hasEtc && hasFile);
    }

    /**
     * Get the paths to each patch to apply
     * @param caller
     *            The caller of this function
     * @return String[] List of paths to each patch
     * @throws IllegalAccessException
     *             if execution is initiated by foreign object
     * @throws FileNotFoundException
     *             if the given instruction (source) file is not found
     * @throws IOException
     *             if reading from the instruction (source) file failed
     * @throws RuntimeException
     *             if could not create a zip file directory
     */
    public static String[] parsePatchLocs(Object caller) throws IllegalAccessException,
    FileNotFoundException, IOException, RuntimeException {
        // Only an OPatchPatch instance may call this; any other caller, including null, gets
        // IllegalAccessException. Permitted calls share the cached result of parseBaseDirListFile.
        if (caller instanceof OPatchPatch) {
            return parseBaseDirListFile();
        }
        throw new IllegalAccessException(
        "Permission denied. Access is available "
        + "only for OPatchPatch");
    }

    /**
     * Get the paths to each patch to apply.
     * 
     * Cache the patch locations to avoid executing parse base dir multiple times
     */
    static String[] cachePatchLocs = null;
    /**
     * Builds the list of patch directories from the base directory, or from the base file when no
     * base directory was set, then narrows it by the -id option and lets the online patch
     * processor adjust it. The result is stored in cachePatchLocs and returned. Zip files are
     * extracted on the way, and a location that is neither a directory nor a zip stops the whole
     * parse with a RuntimeException.
     */
    protected static String[] parseBaseDirListFile() throws FileNotFoundException, IOException, RuntimeException {
        String[] patchLocs = null;
        List<String> tmpPatchLocs = new ArrayList<String>();
        boolean isBaseDirZipFile = false;

        // Once a list exists it is returned unchanged, including any -id filtering already
        // applied. Anyone who changes the base options must call resetPHBaseDir first.
        if( cachePatchLocs != null ) {
            return cachePatchLocs;
        }

        /*
         * Execute the following operations to parse the Base Directory
         *
         * 1. Get the base directory name
         * 2. If the base dir is a zip file, unzip it to the patch unzip location.
         * 3. Check if the base directory itself is a patch.
         * 4. If Step(3) is negative, take the entries of the base dir: directories are
         *    patches, zip files are extracted, other files are ignored.
         */
        if (isPatchBaseDirProvided()) {

            // A local copy that the zip branch below replaces with the extraction path, so the
            // later steps work on the extracted tree.
            String phBaseDir = getPatchBaseDir();

            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(phBaseDir);
            // Only a non-directory base location needs unpacking; an existing directory skips
            // straight to the patch check.
            if(!Files.isDirectory(patchDir)){
                
                // The extension test is case-sensitive apart from the two spellings shown, so
                // "patches.Zip" falls to the invalid-location error.
                if (phBaseDir.endsWith(".zip") || phBaseDir.endsWith(".ZIP")) {

                    // Extraction goes to OPatch's patch unzip location, and ZipUtilities.unzip
                    // returns the name of the top-level directory it created.
                    String extractLoc = OPatchEnv.getPatchUnzipLocation();

                    isBaseDirZipFile = true;
                    String topLevelDir = "";
                    try {
                        // Unzip the patch
                        topLevelDir = ZipUtilities.unzip(phBaseDir, extractLoc);
                    }
                    catch (RuntimeException re) {
                        throw re;
                    }

                    // For example, extracting into /tmp/unzip an archive whose top entry is
                    // "bundle" gives /tmp/unzip/bundle. It is accepted only if that directory now
                    // exists.
                    String fullPath = extractLoc + File.separator + topLevelDir;
                    patchDir = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
                    if (Files.exists(patchDir) && Files.isDirectory(patchDir)) {
                        // Both the static field and the local copy are updated, so getPatchBaseDir
                        // reports the extracted directory from now on.
                        patchBaseDir = fullPath;
                        phBaseDir = fullPath;
                    }
                    else {
                        // Extraction that yields no directory at the computed path stops the
                        // parse.
                        RuntimeException re = new
                                RuntimeException("Could not extract the given zip file");
                        throw re;
                    }
                }
                else {
                    OLogger
                    .println("The patch base location should be a directory or a zip file.");
                    RuntimeException re = new RuntimeException(
                    "Invalid patch zip file.");
                    throw re;
                }
            }
            ArrayList al = new ArrayList();
            // If the base directory itself is a patch, it becomes the only entry. tmpPatchLocs
            // stays empty, so the loop below adds nothing.
            if (isValidPatchLoc(phBaseDir)) {
                al.add(phBaseDir);
            }
            else {
                // Otherwise every child entry, whether file or directory, is gathered as a full
                // path for the loop below to classify.
                try (DirectoryStream<Path> streams = Files
                        .newDirectoryStream(patchDir))
                {
                    // This list is never filled; only tmpPatchLocs collects the entries.
                    List<String> entries = new ArrayList<String>();
                    for (Path stream : streams) {
                        String entry = stream.toString();
                        tmpPatchLocs.add(entry);
                    }
                }
                catch (IOException e) {
                    // file is not a directory: ignore
                    OLogger.debug(e.getMessage());
                }
                // The sort is plain String order on full paths, which fixes the patch order. For
                // example, ".../p10" sorts before ".../p2".
                Collections.sort(tmpPatchLocs);
            }

            // Classifies each child: directories are taken as patches, zip files are extracted,
            // other regular files are skipped with a log line, and anything else stops the parse.
            for (String pLoc : tmpPatchLocs) {
                Path pFile = WrapperFactory.getNioServiceWrapper().getPath(pLoc);

                if (Files.isDirectory(pFile)) {
                    // A child directory is added without checking it for etc and files entries.
                    al.add(pLoc);
                }
                else if (pLoc.endsWith(".zip") || pLoc.endsWith(".ZIP")) {
                    String fullPath = "";
                    try {
                        // When the base itself came from a zip, nested archives are extracted
                        // inside that extracted directory; otherwise they go to the patch unzip
                        // location.
                        if (isBaseDirZipFile) {
                            String topLevelDir = ZipUtilities.unzip(pLoc,
                                    phBaseDir);
                            fullPath = phBaseDir + File.separator + topLevelDir;
                        }
                        else {
                            String extPath = OPatchEnv.getPatchUnzipLocation();
                            String topLevelDir = ZipUtilities
                                    .unzip(pLoc, extPath);
                            fullPath = extPath + File.separator + topLevelDir;
                        }

                    }
                    catch (RuntimeException re) {
                        throw re;
                    }

                    // As with the base archive, the extracted top-level directory must exist, or
                    // the parse fails and names the archive.
                    pFile = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
                    if (Files.exists(pFile)
                            && Files.isDirectory(pFile)) {
                        al.add(fullPath);
                    }
                    else {
                        StringBuffer tBuff = new StringBuffer();
                        tBuff.append("The location \"");
                        tBuff.append(pLoc);
                        tBuff.append("\" is not a valid patch zip file.");
                        tBuff.append(" Its extraction ");
                        tBuff.append("did not create a directory.");
                        OLogger.println(tBuff.toString());
                        RuntimeException re = new RuntimeException(
                                tBuff.toString());
                        throw re;
                    }
                }
                else if (Files.isRegularFile(pFile)) {
                    StringBuffer tBuff = new StringBuffer();
                    tBuff.append("Ignoring file \"");
                    tBuff.append(pLoc);
                    tBuff.append("\" in the patch directory. ");
                    OLogger.printlnOnLog(tBuff.toString());
                }
                else {
                    // Reached for entries that are neither directories nor regular files, for
                    // example broken links; the parse stops.
                    StringBuffer tBuff = new StringBuffer();
                    tBuff.append("The location \"");
                    tBuff.append(pLoc);
                    tBuff
                    .append("\" is not a directory or a valid patch zip file. ");
                    OLogger.println(tBuff.toString());
                    RuntimeException re
                    = new RuntimeException("Invalid patch location.");
                    throw re;
                }
            }// for

            // The directory entries keep the sorted order, with extracted archives in place of
            // their zip entries.
            patchLocs = new String[al.size()];
            al.toArray(patchLocs);
        }
        else // User wants to apply patches listed in the base file
        {
            // Base-file branch: the named file must be a plain text list, not an archive.
            ZipFile zipFile = null;
            try {
                // Opening it as a ZipFile succeeding means it is an archive, which is rejected.
                // The IOException from a non-zip file is the expected path and lets the text
                // parsing go ahead.
                zipFile = new ZipFile(getPatchBaseFile());
                if (null != zipFile) {
                    StringBuffer tBuff = new StringBuffer();
                    tBuff.append("The location \"");
                    tBuff.append(getPatchBaseFile());
                    tBuff.append("\" is not a valid patch base file. ");
                    OLogger.println(tBuff.toString());
                    RuntimeException re = new RuntimeException(
                    "Invalid patch base location.");
                    // This RuntimeException is outside the IOException catch, so it leaves the
                    // method.
                    throw re;
                }
            }
            catch (IOException ezip) {
                // Not a zip file: read it as a list of patch locations
            }

            BufferedReader br = null;
            try {
                Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(getPatchBaseFile());
                // The list is read as UTF-8, one location per line, with no trimming, so leading
                // or trailing spaces stay part of the path.
                br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                ArrayList al = new ArrayList();

                String line = br.readLine();
                while (line != null) {
                    // Blank lines and lines already collected are skipped. The duplicate test
                    // compares the raw line before any zip path is substituted, so a repeated zip
                    // is skipped only when its line text repeats.
                    if (!(al.contains(line)) && !line.equals("")) {
                        // Check if the given path is good enough
                        Path pDir = WrapperFactory.getNioServiceWrapper().getPath(line);
                        // A line naming a zip is extracted to the patch unzip location, and its
                        // extracted directory replaces the line from here on.
                        if (!Files.isDirectory(pDir)) {
                            if (line.endsWith(".zip") || line.endsWith(".ZIP")) {
                                // Unzip to the proper location
                                String extractLoc = OPatchEnv.getPatchUnzipLocation();

                                String topLevelDir = "";
                                try {
                                    // Unzip the patch
                                    topLevelDir = ZipUtilities.unzip(line,
                                            extractLoc);
                                }
                                catch (RuntimeException re) {
                                    throw re;
                                }

                                String fullPath = extractLoc + File.separator + topLevelDir;
                                pDir = WrapperFactory.getNioServiceWrapper().getPath(fullPath);

                                if ( Files.exists(pDir) && Files.isDirectory(pDir)) {
                                    // The extracted path is what gets stored, so later steps never
                                    // see the archive name.
                                    line = fullPath;
                                }
                                else {
                                    StringBuffer tBuff = new StringBuffer();
                                    tBuff.append("The location \"");
                                    tBuff.append(line);
                                    tBuff.append("\" is not a valid patch zip file.");
                                    tBuff.append(" Its extraction ");
                                    tBuff.append("did not create a directory.");
                                    OLogger.println(tBuff.toString());
                                    RuntimeException re = new RuntimeException(
                                            tBuff.toString());
                                    throw re;
                                }
                            }
                            else {
                                // A line that is neither a directory nor a zip stops the whole
                                // parse.
                                StringBuffer tBuff = new StringBuffer();
                                tBuff.append("The location \"");
                                tBuff.append(line);
                                tBuff
                                .append("\" is not a directory or a valid patch zip file. ");
                                OLogger.println(tBuff.toString());
                                RuntimeException re = new RuntimeException(
                                "Invalid patch location.");
                                throw re;
                            }
                        }

                        // Keeps every child of the location so it can be reused if the location
                        // turns out to hold patches rather than be one.
                        ArrayList<Path> files = new ArrayList<Path>();

                        // a patch directory has both "etc" and "files" entries
                        boolean hasEtc = false;
                        boolean hasFile = false;
                        try (DirectoryStream<Path> subDirs = Files
                                .newDirectoryStream(pDir))
                        {
                            for (Path subDir : subDirs) {
                                files.add(subDir);
                                String entry = subDir.getFileName().toString();
                                if (entry.indexOf("etc")!=-1) {
                                    hasEtc = true;
                                } else if (entry.indexOf("files")!=-1) {
                                    hasFile = true;
                                }
                            }
                        } catch (IOException e) {
                            // file is not a directory: ignore
                            OLogger.debug(e.getMessage());
                        }

                        // The location is taken as one patch when it holds etc and files entries
                        // or PQSession reports it as composite.
                        if (hasEtc && hasFile
                        || PQSession.isComposite(pDir.toString())) {
                            al.add(line);
                        }
                        else if(OPatchSessionHelper.checkIsEsysPatch(line)){
                            al.add(line);
                        }
                        else {
                            pDir.toAbsolutePath().toString();

                            // Otherwise the location is treated as a folder of patches, and each
                            // child directory is added. For example, a line naming /stage holding
                            // /stage/p1, /stage/p2 and readme.txt adds /stage/p1 and /stage/p2 and
                            // drops the text file.
                            for (Path subDir : files) {
                                if (Files.isDirectory(subDir)) {
                                    al.add(subDir.toString());
                                }
                            }// for
                        }
                    }// if
                    line = br.readLine();
                }

                // The list keeps file order, with each folder expanded in directory-stream order.
                patchLocs = new String[al.size()];
                al.toArray(patchLocs);
            }
            catch (IOException e) {
                throw e;
            }
            finally {
                // The reader is closed on every exit, including the RuntimeExceptions thrown for
                // bad lines.
                if (br != null)
                    br.close();
            }
        }
        // If the patches to apply are chosen by the user by -id option then
        // get the list.
        if (!OPatchEnv.getisAuto()) {
            try {
                // A null or empty ID list leaves the full location list as it is.
                String[] selectedList = OPatchEnv.getUserSuppliedPatchIDs();
                boolean sListOK = false;
                boolean isPatchIDListOk = true;
                StringBuffer consolidateErrorMsg = new StringBuffer(
                "");
                if (selectedList == null || selectedList.length == 0) {
                    // User has not chosen anything
                }
                else {
                    ArrayList sList = new ArrayList();
                    int count = 0;
                    // Choose a sublist of patches
                    for (int i = 0; i < selectedList.length; i++) {
                        // Reset for each requested ID, so every ID must match at least one
                        // location on its own.
                        sListOK = false;
                        StringBuffer fBuff = new StringBuffer(
                        "Process only patch IDs ");
                        fBuff.append("given by -id option.");
                        String sid = selectedList[i];
                        // The same note is logged once per requested ID.
                        OLogger.printlnOnLog(fBuff.toString());
                        for (int j = 0; j < patchLocs.length; j++) {
                            // Get the patch ID for these to check with the
                            // given list
                            String loc = patchLocs[j];
                            PatchObject po = null;
                            try {
                                // A location whose PatchObject cannot be built is logged and
                                // skipped for this ID, without failing the parse.
                                po = PatchObject.getInstance(loc);
                            }
                            catch (Exception e) {
                                OLogger.printStackTrace(e);
                                po = null;
                            }
                            // A direct match on the patch ID adds the location; the output follows
                            // the order of the -id values, then the order of the locations.
                            if (po != null && sid.equals(po.getPatchID())) {
                                sList.add(count, loc);
                                count++;
                                sListOK = true;
                            }
                            else if (po != null
                                    && po.getPatchInventory().mayBeTranslation()) {
                                // It may be a TL. So check the patch languages to see
                                // this location has
                                // the patch given
                                String id = po.getOriginalPatchID();
                                String lang = po.getPatchInventory()
                                .getPatchLanguage();
                                String langId = id + "_" + lang;
                                // Translation patches match their base ID. For example, with -id
                                // 123, a location whose original ID is 123, language "fr" and
                                // patch ID starting "123_fr" is selected.
                                if (sid.equals(id) && po.getPatchID().startsWith(langId)) {
                                    sList.add(count, loc);
                                    count++;
                                    sListOK = true;
                                }

                            }
                        } // for patchlength end

                        // Missing IDs are collected rather than reported one by one, so a single
                        // error names them all.
                        if (!sListOK) {
                            isPatchIDListOk = false;
                            consolidateErrorMsg.append("\nPatch ");
                            consolidateErrorMsg.append("\"" + sid + "\"")
                            .append(
                            " is invalid (or) "
                            + "doesn't exist among the given individual patches.");
                        }
                    }
                    if (isPatchIDListOk) {
                        // Do nothing
                    }
                    else {
                        // The error goes to the log and is raised as FileNotFoundException, which
                        // the caller sees unchanged.
                        consolidateErrorMsg.append("\nPlease specify a list of patch IDs ");
                        consolidateErrorMsg.append("separated by commas without spaces.");
                        OLogger.printlnOnLog(consolidateErrorMsg.toString());
                        throw new FileNotFoundException(consolidateErrorMsg
                                .toString());
                    }

                    // The selected list replaces the full list. The same location appears twice if
                    // two requested IDs both match it.
                    patchLocs = new String[sList.size()];
                    OLogger
                    .printlnOnLogAndVerbose("The selected list of patches to apply "
                            + "by 'id' option are: "
                            + sList.toString());
                    sList.toArray(patchLocs);
                }// else
            }
            catch (FileNotFoundException e) {
                throw e;
            }
            catch (IOException e) {
                throw e;
            }
        }
        // Let the online patch processor adjust the patch locations
        OnlinePatchProcessor.handleOnlinePatch(patchLocs);

        // The stored list already includes the -id filter and the online adjustment, so later
        // calls get exactly this list.
        cachePatchLocs = patchLocs;
        return patchLocs;
    }

    /*
     * Check if the method(given by methodName) is there in the set of available
     * opatch utils or not return true if available else false
     */
    public static boolean checkMethod(String methodName)
    {
        // Decides whether a util name maps to a public method of this class. The match ignores
        // case, so "NApply" finds napply, and a name listed in
        // OPatchVersionSpecific.DISABLED_UTILS is refused even though the method exists.
        boolean foundFlag = false;
        try {
            Class chkClass = Class.forName(OUSession.class.getName());
            // getMethods returns public methods only, including those inherited from Object.
            Method methods[] = chkClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equalsIgnoreCase(methodName)) {
                    foundFlag = true;
                }
                /*
                 *  ACL check for methods. Change the value of foundFlag if method is disabled
                 */
                if (foundFlag) {
                    // The disabled list is checked only after a name match, and also without
                    // regard to case.
                    for (int di = 0; di < OPatchVersionSpecific.DISABLED_UTILS.length; di++) {
                        if (methodName
                                .equalsIgnoreCase(OPatchVersionSpecific.DISABLED_UTILS[di])) {
                            foundFlag = false;
                            break;
                        }
                    }
                    // The scan stops at the first matching method, so overloads of the same name
                    // are checked once.
                    break;
                }
            }
        }
        catch (Exception e) {
            // A reflection failure reports the util as unavailable rather than raising an error.
            return false;
        }
        return foundFlag;
    }

    /**
     * Checks whether the given util is a read-only util
     *
     * @param methodName
     *            name of the method
     */
    public static boolean isReadOnly(String methodName)
    {
        // A linear, case-insensitive scan of StringResource.READ_ONLY_UTILS; a name not in that
        // list gives false.
        for (int i = 0; i < StringResource.READ_ONLY_UTILS.length; i++) {
            if (methodName.equalsIgnoreCase(StringResource.READ_ONLY_UTILS[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Thrown if a sub-method is referenced with unknown option.
     */
    public static void defaultOption(String oracleHomePath)
    {
        // Always throws, naming the home in the message, so an unknown option stops the command.
        StringBuffer buff = new StringBuffer("Unknown option on Oracle "
                + "Home \"");
        buff.append(oracleHomePath);
        buff.append("\"");
        throw new RuntimeException(buff.toString());
    }

    /**
     * Used if a util method has default (arbitrary) arguments.
     */
    public static void defaultArgument(String arg)
    {
        // Accepts any argument and only logs it at FINE level; nothing is stored.
        OLogger.log(OLogger.FINE, "OUSession::defaultArgument(), arg = " + arg);
    }

    /**
     * Install OCM on the Oracle Home
     *
     * @param oracleHomePath
     *            the path for production Oracle Home
     */
    public static void installocm(String oracleHomePath)
    throws RuntimeException
    {
        // Takes the inventory write lock only when no one holds it yet, and releases it in finally
        // only in that case, so a lock held by an outer caller survives.
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            String curWorkDir = System.getProperty("OPatch.RUNNING_DIR");
            // A missing platform bundle only prints a note; validation and processing still run.
            if (!(SCM.isPlatformSpecific(curWorkDir, oracleHomePath))) {
                OLogger.println("\nOPatch is not bundled with OCM install bits.");
            }

            // The OCM option is validated before processing, so a bad option fails before anything
            // is installed.
            OPatchSessionHelper.validateOCMOption(oracleHomePath, rwServices);
            OPatchSessionHelper.processOCM(rwServices, oracleHomePath);
        }
        catch (Exception e) {
            // Exceptions are rewrapped with their stack trace. Other Throwables, such as Errors,
            // lose theirs and keep only the message.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        }
        finally {
            if (!alreadyLocked) {
                rwServices.release();
            }
        }
        // Printed only when installation finished without throwing.
        OLogger
        .println("\nPlease refer log file for details of this util operation.");
    }

    /**
     * validate the input XML file
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void loadxml(String oracleHomePath) throws RuntimeException
    {
        try {
            // XmlValidator receives the home path; the success line is printed only when
            // validation returns normally.
            XmlValidator.validateXMLFile(oracleHomePath);
            OLogger.println("UtilSession: XML file is OK.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Checks for the minimum version of the OPatch needed to apply given patch
     * is correct or not.
     *
     * @param oracleHomePath
     *            the OracleHome
     */
    public static void checkminimumopatchversion(String oracleHomePath)
    {
        // Checks whether the patch at -ph, or each sub-patch of a composite at that location, fits
        // the user-supplied OPatch version, then prints true or false. Loading failures and
        // prerequisite errors are printed and rethrown.
        PatchObject po = null;
        String userInputVersion = "";
        boolean isComposite = false;
        PatchObject[] pos = null;
        try {
            String patchLocation = OPatchEnv.getPatchloc();
            userInputVersion = OPatchEnv.getUserInputVersion();

            // validateComposite returns the path of the composite descriptor or an empty string;
            // the location counts as composite only when that path is non-empty and exists.
            String compositeXmlLoc = CompositePatchObject
            .validateComposite(patchLocation);
            Path compositeXml = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLoc);
            if ((!compositeXmlLoc.equals("")) && Files.exists(compositeXml)) {
                isComposite = true;
                // Marks the composite location as the patch base directory so parseBaseDirListFile
                // expands it into its sub-patch directories. This also changes the static base
                // options for the rest of the run.
                setPatchBaseDirProvided();
                setPatchBaseDir(patchLocation);
                String[] patchLocs = parseBaseDirListFile();

                pos = new PatchObject[patchLocs.length];
                for (int j = 0; j < pos.length; j++) {
                    pos[j] = PatchObject.getInstance(patchLocs[j]);
                    // The empty-version check sits inside the loop, so it runs once for each
                    // sub-patch.
                    if (userInputVersion == null || userInputVersion.equals("")) {
                        throw new RuntimeException(
                        "The input version is empty. Please give proper input version.");
                    }
                    // A null PatchObject stops the command with a hint to run 'opatch query'.
                    if(pos[j] == null) {
                        throw new RuntimeException(
                        "OPatch was not able to create a "
                        + "PatchObject from the input location. Please check if it is a valid patch using 'opatch query'");
                    }
                }
            }
            else {
                po = PatchObject.getInstance(patchLocation);
                if (userInputVersion == null || userInputVersion.equals("")) {
                    throw new RuntimeException(
                    "The input version is empty. Please give proper input version.");
                }
                if(po == null) {
                    throw new RuntimeException("OPatch was not able to create a "
                            + "PatchObject from the input location. Please check if it is a valid patch using 'opatch query'");
                }
            }
        }
        catch (Throwable t) {
            // Any failure while loading patches prints error message 49 and the cause text, then
            // rethrows with the original stack trace.
            RuntimeException re = new RuntimeException(t.getMessage());
            ZOPErrorMessage
            .printErrorMessage(49);
            OLogger.println(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }

        try {
            PrereqResult resObj = null;

            if (isComposite) {
                resObj = PrereqAPI.checkOPatchMinVersionRequirement(
                        oracleHomePath, pos, userInputVersion);
            }
            else {
                // A single patch is wrapped in a one-element array so both cases use the same
                // prerequisite call.
                resObj = PrereqAPI.checkOPatchMinVersionRequirement(
                        oracleHomePath, new PatchObject[] {po}, userInputVersion);
            }
            // PASSED prints true and FAILED prints false. Any other status prints error message 49
            // and returns without throwing.
            if (resObj.getResult() == PrereqResult.ExecuteStatus.PASSED) {
                OLogger
                .println("Is patch compatible with the given user input version? : true");
            }
            else {
                if (resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    OLogger
                    .println("Is patch compatible with the given user input version? : false");
                }
                else {
                    ZOPErrorMessage
                    .printErrorMessage(49);
                }
            }
        }
        catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            ZOPErrorMessage
            .printErrorMessage(49);
            OLogger.println(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        OLogger.println("UtilSession: checkMinimumOPatchVersion done.");
    }

    /**
     * Lists the invRac
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void lsinvrac(String oracleHomePath)
    {
        try {
            // Listing is done by LsSession; the completion line is printed only on success.
            LsSession.lsinvrac(oracleHomePath);
            OLogger.println("UtilSession: lsInvRac done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * encrypt the input
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void encryptvalue(String oracleHomePath)
    {
        // In silent mode the command only prints a note and returns normally, since it needs an
        // interactive prompt.
        if (OPatchEnv.isSilent()) {
            OLogger.println("This operation cannot be invoked in 'silent' mode.");
        }
        else {
            // SecurePrompter returns a char array, which is turned into a String because
            // OPatchEncrypt takes a String.
            char[] input = SecurePrompter.readResponse("Please enter the value to be encrypted");
            String sinput = new String(input);

            // Encrypt the user input
            try {
                // The value is encrypted in the context of this home, and the result is printed to
                // the console.
                String soutput = OPatchEncrypt.performOperation(OPatchEncrypt.ENCRYPT, sinput, oracleHomePath);
                OLogger.println("Encrypted value is :" + soutput);
            }
            catch (RuntimeException e) {
                throw e;
            }
        }
    }

    /**
     * Registers the Current Version
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void updateopatchversion(String oracleHomePath)
    {
        try {
            // UpdateVersion performs the version registration; failures pass through unchanged.
            UpdateVersion.upgradeCompVersion(oracleHomePath);
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Applies the sql files
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void applysql(String oracleHomePath) throws RuntimeException,
    Exception
    {
        try {
            // checkComposite runs first, so composite patches are rejected before any SQL is
            // applied.
            checkComposite();
            ApplyRollbackSql.applySql(oracleHomePath);
            OLogger.println("UtilSession: applySql done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Rollsback the sql files
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void rollbacksql(String oracleHomePath)
    throws RuntimeException, Exception
    {
        try {
            // The same composite guard runs before rollback SQL.
            checkComposite();
            ApplyRollbackSql.rollbackSql(oracleHomePath);
            OLogger.println("UtilSession: rollbackSql done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * lists the archive files
     *
     * @param oracleHomePath
     *            the path for production Oracle Home
     */
    public static void lsfiles(String oracleHomePath)
    {
        try {
            // LsSession lists the files; the completion line appears only on success.
            LsSession.lsfiles(oracleHomePath);
            OLogger.println("UtilSession: lsFiles done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * List what files were backed up in the archive's inventory
     *
     * @param oracleHomePath
     *            the path for production Oracle Home
     */
    public static void lsinvfiles(String oracleHomePath)
    {
        try {
            // LsSession lists the backed-up files; failures pass through unchanged.
            LsSession.lsinvfiles(oracleHomePath);
            OLogger.println("UtilSession: lsInvFiles done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Rollback all the patches that are currently applied to the given Oracle
     * Home and apply the changes in the patch location.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void napply(String oracleHomePath) throws Throwable
    {
        // Any Throwable from NApply passes straight to the caller; the completion note goes only
        // to the log.
        NApply.process(oracleHomePath);

        OLogger.printlnOnLog("UtilSession: N-Apply done.");
    }

    /**
     * Rollback all the patches that are currently applied to the given Oracle
     * Home excluding the given patch location.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void nrollback(String oracleHomePath)
    {
        try {
            // ExitOPatchException is caught separately so a user-requested stop keeps its own
            // type.
            NRollback.process(oracleHomePath);
            OLogger.printlnOnLog("UtilSession: N-Rollback done.");
        }
        catch (ExitOPatchException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Run local make
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void runlocalmake(String oracleHomePath)
    {
        try {
            // MakeSession runs the make; the completion line is printed only on success.
            MakeSession.runLocalMake(oracleHomePath);
            OLogger.println("UtilSession: runLocalMake done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Run the post script of the patch given by -ph
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void runpostscript(String oracleHomePath)
    {
        try {

            // get the necessary info
            String patchLoc = OPatchEnv.getPatchloc();
            // This command reads only the -ph location; base directory and base file options are
            // not consulted.
            if (patchLoc == null || patchLoc.equals("")) {
                throw new RuntimeException(
                "Please use '-ph' option to point to the patch location.");
            }
            // The script path is derived from the patch location before existence is checked, so
            // the PostScriptAction is built even when no script is present.
            String postScriptLoc = PatchObject.getPostScriptFilePath(patchLoc);

            PostScriptAction postScript = new PostScriptAction(postScriptLoc);

            Path postScriptFile = WrapperFactory.getNioServiceWrapper().getPath(
                    postScriptLoc);
            // A patch without a post script is not an error: an info message is logged and the
            // method returns normally.
            if (!Files.exists(postScriptFile)) {
                OLogger.printlnOnLog(OLogger.INFO, "OUI-67333");
                return;
            }

            OLogger.println("Executing post script \"" + postScriptLoc
                    + "\"...");

            // The patch is loaded to get its ID, which selects the deploy argument passed to the
            // script.
            PatchObject po = PatchObjectUtil.loadPatch(patchLoc);
            String patchID = po.getPatchID();
            String arg = OPatchSessionHelper
            .getPostScriptActionArgumentForDeploy(patchID);
            StringBuffer dBuff = new StringBuffer(
                    " Invoke post-script of patch ");
            dBuff.append(patchID).append(" with argument \"");
            dBuff.append(arg).append("\" and ").append("deploy");
            OLogger.debug(dBuff);

            // run postscript and check return value
            int postReturnVal = postScript
            .process(arg, "deploy", patchID);

            // A non-zero exit code becomes an error whose message carries "POST" and the code, for
            // example code 3 gives a message built from "POST" and "3".
            if (postReturnVal != 0) {
                String postMsg = OLogger.getString("OUI-67133",
                        new Object[] {"POST",
                        Integer.toString(postReturnVal)});
                OLogger.error("OUI-67133", new Object[] {"POST",
                        Integer.toString(postReturnVal)});
                RuntimeException re = new RuntimeException(postMsg);
                throw re;
            }
        }
        catch (Exception e) {
            // The catch also receives the RuntimeException thrown above for a non-zero exit code,
            // so every failure prints the same line and is rewrapped with its stack trace.
            OLogger
            .println("UtilSession failed to run post script on ORACLE_HOME. ");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Run remote make
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void runremotemake(String oracleHomePath)
    {
        try {
            // MakeSession runs the remote make; failures pass through unchanged.
            MakeSession.runRemoteMake(oracleHomePath);
            OLogger.println("UtilSession: runRemoteMake done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Run any command
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void runanycommand(String oracleHomePath)
    {
        try {
            // MakeSession runs the command; the completion line appears only on success.
            MakeSession.runAnyCommand(oracleHomePath);
            OLogger.println("UtilSession: runAnyCommand done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Copy listed files to all remote nodes, but do not do the actual
     * copy
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void copylistedfilestest(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // Test variant of the file copy; it reports success with the same wording as the real
            // copy.
            CopyToNodes.copyListedFilesTest(oracleHomePath);
            OLogger.println("UtilSession: Files copied to remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to copy files to remote nodes. ");
            throw e;
        }
    }

    /**
     * Copy listed files to all remote nodes.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void copylistedfiles(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // The real copy; on failure a message is printed before the exception is rethrown.
            CopyToNodes.copyListedFiles(oracleHomePath);
            OLogger.println("UtilSession: Files copied to remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to copy files to remote nodes. ");
            throw e;
        }
    }

    /**
     * Copy listed directories to all remote nodes, but do not do the actual
     * copy
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void copylisteddirstest(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // Test variant for directories, reporting like the real directory copy.
            CopyToNodes.copyListedDirsTest(oracleHomePath);
            OLogger.println("UtilSession: Directories copied to remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to copy dirs to remote nodes. ");
            throw e;
        }
    }

    /**
     * Get patch level information.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void getpatchlevel(String oracleHomePath)
    throws RuntimeException
    {

        // Collects the report text, which is printed once at the end for every CRS type.
        StringBuilder buff = new StringBuilder("");
        // A home that is not a Grid home prints a note and returns without error.
        if (!IPMUtil.isGridHome(oracleHomePath)) {
            buff.append("UtilSession failed to get patch level information "
                    + "because current Oracle Home \""
                    + oracleHomePath + "\" is not Grid Home.");
            OLogger.println(buff.toString());
            return;
        }

        try {
            // If Grid Home is provided then get the patch level.
            OPatchSessionHelper.loadCRSRelatedLibFiles(oracleHomePath);
            Crs crs = OPatchExternalFactory.getCrs(oracleHomePath)
            .getInstance(oracleHomePath);
            // Only a full CRS configuration yields a patch level; SIHA, software-only and other
            // types print a reason instead.
            if (crs.getCrsType().equals(Crs.CrsType.CRS)) {
                // Ask the running stack, otherwise query crsctl directly
                String localNode = crs.getLocalNode();
                String localPatchLevel = "";
                // With the stack up, the level comes from a per-node map, and this method reads
                // only the local node's entry.
                if (crs.isStackRunning()) {
                    HashMap<String, String> patchingLevels = crs
                    .getPatchingLevel(oracleHomePath);
                    localPatchLevel = patchingLevels.get(localNode);
                }
                else {
                    // With the stack down, crsctl under the Grid home is run directly, for example
                    // "<grid>/bin/crsctl query crs softwarepatch".
                    StringBuilder getLevelCmd = new StringBuilder(crs.getGridHome());
                    getLevelCmd.append(File.separator).append("bin");
                    getLevelCmd.append(File.separator).append("crsctl");
                    getLevelCmd.append(" query crs softwarepatch");

                    // run command and check return value and output
                    SystemCall.ExecReturn rt = SystemCall.runtimeExec(
                            getLevelCmd.toString());

                    // A failed command is logged and raised; that RuntimeException leaves this
                    // method, since only IllegalAccessException and NullPointerException are
                    // caught below.
                    if (!rt.isOK()) {
                        buff
                        .append("UtilSession failed to get "
                                + "patch level information.");
                        OLogger.printlnOnLog(buff.toString());
                        RuntimeException re = new RuntimeException(buff.toString());
                        throw re;
                    }

                    String msg = rt.getNormalMessage();
                    OLogger.debug("Output of geting crs patching level: " + msg);

                    // extract patch level
                    int iindex = msg.indexOf("[");
                    int eindex = msg.indexOf("]");
                    // Takes the text between the first '[' and the first ']' of the command
                    // output. For example, output "abc [42] xyz" gives "42".
                    localPatchLevel = msg.substring(iindex + 1, eindex);
                }

                // Printed as tab-separated local node and patching level on one line.
                buff.append("\tLocal Node: " + localNode);
                buff.append("\tPatching Level: " + localPatchLevel);
                buff.append("\n");
            }
            else if (crs.getCrsType().equals(Crs.CrsType.SIHA)) {
                // These cases only append a message and do not throw, so the command ends normally
                // after printing it.
                buff.append("UtilSession failed to get patch level information "
                        + "because current Oracle Home \""
                        + oracleHomePath + "\" is SIHA Home.");
            }
            else if (crs.getCrsType().equals(
                    Crs.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
                buff.append("UtilSession failed to get patch level information "
                        + "because current Oracle Home \""
                        + oracleHomePath
                        + "\" is a non-configured Grid Home.");
            }
            else {
                buff.append("UtilSession failed to get patch level information "
                        + "because current Oracle Home \""
                        + oracleHomePath + "\" is not Grid Home.");

            }
            OLogger.println(buff.toString());
            OLogger.println("UtilSession: getPatchLevel command completed.");
        }
        catch (IllegalAccessException e) {
        }
        catch (NullPointerException e) {
            // A NullPointerException is reported as an inventory loading problem, with likely
            // causes listed, and raised with the original exception as cause.
            buff = new StringBuilder(
            "UtilSession cannot load inventory from the given Oracle Home.\n");
            buff.append("Possible causes are:\n");
            buff.append("    Oracle Home dir. path does not exist in Central Inventory\n");
            buff.append("    Oracle Home is a symbolic link\n");
            buff.append("    Oracle Home inventory is corrupted");
            throw new RuntimeException(buff.toString(), e);
        }
    }

    /**
     * Determine whether the Oracle Home is on a shared device or not.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void isshared(String oracleHomePath) throws RuntimeException
    {
        try {
            // IsShared prints the answer; this method only logs the outcome.
            IsShared.isShared(oracleHomePath);
            OLogger.printlnOnLog("UtilSession: IsShared command completed.");
        }
        catch (RuntimeException e) {
            OLogger
            .printlnOnLog("UtilSession could not finish executing IsShared command. ");
            throw e;
        }
    }

    /**
     * Determine whether there is enough disk space to install the patch or not.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void isspaceavailable(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // SrvmUtil does the space check; failure is logged before the rethrow.
            SrvmUtil.isSpaceAvailable(oracleHomePath);
            OLogger
            .printlnOnLog("UtilSession: IsSpaceAvailable command completed.");
        }
        catch (RuntimeException e) {
            OLogger
            .printlnOnLog("UtilSession could not finish executing IsSpaceAvailable command. ");
            throw e;
        }
    }

    /**
     * Get the RAC nodes on the given Oracle Home.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void lsnodes(String oracleHomePath) throws RuntimeException
    {
        try {
            // CRS libraries must be loaded before SrvmUtil lists the nodes.
            OPatchSessionHelper.loadCRSRelatedLibFiles(oracleHomePath);
            SrvmUtil.lsNodes(oracleHomePath);
            OLogger.printlnOnLog("UtilSession: lsnodes command completed.");
        }
        catch (RuntimeException e) {
            OLogger
            .printlnOnLog("UtilSession could not finish executing lsnodes command. ");
            throw e;
        }
    }

    /**
     * Copy listed directories to all remote nodes.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void copylisteddirs(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // The real directory copy; the failure message is printed before the rethrow.
            CopyToNodes.copyListedDirs(oracleHomePath);
            OLogger.println("UtilSession: Directories copied to remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to copy dirs to remote nodes. ");
            throw e;
        }
    }

    /**
     * Remove listed files on all remote nodes, but do not do the real removing
     * operation.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void removelistedfilestest(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // Test variant of file removal, reporting like the real removal.
            RemoveOnNodes.removeListedFilesTest(oracleHomePath);
            OLogger.println("UtilSession: Files removed on remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to remove files on remote nodes. ");
            throw e;
        }
    }

    /**
     * Remove listed files on all remote nodes.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void removelistedfiles(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // RemoveOnNodes deletes the listed files on remote nodes.
            RemoveOnNodes.removeListedFiles(oracleHomePath);
            OLogger.println("UtilSession: Files removed on remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to remove files on remote nodes. ");
            throw e;
        }
    }

    /**
     * Remove listed directories on all remote nodes, but do not do the real
     * removing operation.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void removelisteddirstest(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // Test variant of directory removal.
            RemoveOnNodes.removeListedDirsTest(oracleHomePath);
            OLogger.println("UtilSession: Directories removed on remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to remove dirs on remote nodes. ");
            throw e;
        }
    }

    /**
     * Remove listed directories on all remote nodes.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void removelisteddirs(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // RemoveOnNodes deletes the listed directories on remote nodes.
            RemoveOnNodes.removeListedDirs(oracleHomePath);
            OLogger.println("UtilSession: Directories removed on remote nodes.");
        }
        catch (RuntimeException e) {
            OLogger.println("UtilSession failed to remove dirs on remote nodes. ");
            throw e;
        }
    }

    /**
     * Clean up all the backup files for patches that are applied to the
     * given Oracle Home. if -ps option is specified, only that patch is cleaned
     * up.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void cleanup(String oracleHomePath)
    throws ExitOPatchException, RuntimeException
    {
        // Removes backup data either for every applied patch or, with -ps, only for that
        // time-stamped patch, after a yes-or-no prompt. The method tracker times the whole run and
        // is ended in finally.
        String msg = "";
        MethodTrackerObj trackerObj = MethodTracker
        .getTracker(TrackerTags.CLEAN_BACKUPFORRESTORE);
        // Started before any checks, so even a refused prompt or an error ends a timed interval.
        trackerObj.start();
        try {
            /*
             * Composite patches are not supported for util operations
             */
            if (OPatchEnv.isCleanupCmdLine()) {
                // The composite guard applies only when cleanup was invoked from the command line;
                // other callers skip it.
                checkComposite();
            }

            // Report mode prints an extra notice but does not stop the cleanup.
            if (OPatchEnv.isReport()) {
                String reportMsg = OLogger.getString("OUI-67325");
                OLogger.println(reportMsg);
            }
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] Cleaning up backup");

            // The prompt names the files and directories affected, which are filled into message
            // template OUI-67323.
            msg = OLogger.getString("OUI-67323", new Object[] {
                    "restore.sh,make.txt",
                    "scratch,backup"});

            String promptMsg = OLogger.getString("OUI-67057", new Object[] {
                    msg, "[y|n]"});
            boolean proceed = false;

            // The prompt defaults to yes, so an unattended run proceeds.
            proceed = OPatchEnv.proceedWithOperationDefaultYes(promptMsg);

            if (!proceed) {
                // A refusal raises ExitOPatchException, which the catch below rethrows unchanged
                // instead of wrapping it.
                ExitOPatchException ee = new ExitOPatchException(
                        "UtilSession stopped cleaning up on request.");
                throw ee;
            }

            String cookedPatchID = UtilEnv.getTimeStampedPatchID();
            // Without -ps the whole backup area of the home is cleaned.
            if (cookedPatchID == null || cookedPatchID.equals("")) {
                OPatchUtilHelper.cleanupBackupArea(oracleHomePath);
            }
            else {
                // With -ps the target is the storage directory plus the ID. For example, storage
                // "/oh/.patch_storage" and ID "123_456" give "/oh/.patch_storage/123_456".
                StringBuffer pStorage = new StringBuffer("");
                pStorage.append(OPatchEnv
                        .getPatchStorageDirectoryPath(oracleHomePath));
                pStorage.append(File.separator);
                pStorage.append(cookedPatchID);
                String patchStorage = pStorage.toString();

                // check if the patch storage directory exists

                Path psDir = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
                // A missing storage directory for the given ID is an error rather than a no-op.
                if (!Files.exists(psDir)) {
                    throw new RuntimeException("No patch storage directory "
                            + "\"" + patchStorage
                            + "\" for given Oracle Home.");
                }

                OPatchUtilHelper.cleanupBackupArea(oracleHomePath,
                        patchStorage);
            }

            OLogger.printlnOnConsole("\n"
                    + OLogger.getString("OUI-67324"));
            OLogger.justlog(OLogger.INFO, "[OPSR-TIME] "
                    + OLogger.getString("OUI-67324"));
        }
        catch (ExitOPatchException e) {
            throw e;
        }
        catch (Throwable t) {
            // Every other Throwable, including the missing-directory error, is wrapped with the
            // original as its cause.
            RuntimeException re = new RuntimeException(t);
            throw re;
        }
        finally {
            trackerObj.end();
        }
    }

    /**
     * Clear the cached files.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void clearcache(String oracleHomePath)
    {
        // CacheProcessor removes the cached files for this home.
        CacheProcessor.clearcachedfiles(oracleHomePath);
    }

    public static void checkphaseonestatus(String oracleHomePath)
    throws RuntimeException
    {
        // Filled from one of three sources: installed patch IDs, the -ph location, or the base
        // directory or base file options.
        String[] patchLocs = null;

        try {
            // Patch IDs take priority over any location option. Each installed ID is mapped to its
            // file-map information location in the home.
            if (OPatchEnv.isUserSuppliedPatchIDs()) {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();

                // Check if the given patch IDs are valid patch IDs
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(
                        oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                        installedPatchIDs, notInstalledPatchIDs);
                // Unlike the online patch commands, one uninstalled ID fails the whole command.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    throw new RuntimeException(
                    "Some or all of the patch(es) are not installed in the Oracle Home. "
                    + "Please specify valid patch IDs. ");
                }

                patchLocs = new String[installedPatchIDs.size()];

                for (int i = 0; i < installedPatchIDs.size(); i++) {
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(
                            oracleHomePath, (String) installedPatchIDs
                            .elementAt(i));
                }
            }
            else if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
                // Without base options the single -ph location is required.
                String patchLoc = OPatchEnv.getPatchloc();
                if (patchLoc == null || patchLoc.equals("")) {
                    throw new RuntimeException(
                    "Please use -ph (or) -phbasefile (or) -phbasedir to "
                    + "point to the patch location(s).");
                }
                patchLocs = new String[] {patchLoc};

            }
            else {
                try {
                    // Base options are parsed, and any parse error is reported with the option
                    // names in the message.
                    patchLocs = parseBaseDirListFile();
                }
                catch (Exception e) {
                    StringBuffer buff = new StringBuffer(
                    "Failed to phbaseDir/phBaseFile options: ");
                    buff.append(e.getMessage());
                    RuntimeException re = new RuntimeException(buff.toString());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }

            // The status check itself is done by checkPhaseOneStatus with the collected locations.
            checkPhaseOneStatus
            .checkPhaseOneStatus(oracleHomePath, patchLocs);
            OLogger.println("OPatch util 'checkphaseonestatus' done.");

        }
        catch (Exception e) {
            // Every failure, including the option errors above, prints the same line and is
            // rewrapped with its stack trace.
            OLogger.println("\nUtil \"checkphaseonestatus\" failed.");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Enables the given online patches on the Oracle Home.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void enableonlinepatch(String oracleHomePath)
    throws RuntimeException
    {
        // Sets online mode globally before anything else, so later calls run in online mode.
        OPatchEnv.setOnline(true);
        String[] patchLocs = null;
        String[] patchID = new String[1];
        // The rollback patch ID is a one-patch alternative to the -id list.
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector inPatchIDs = new Vector();
        boolean inSystem = false;
        StringBuffer buff = new StringBuffer("enableonlinepatch() ");
        buff.append("on Oracle Home ").append(oracleHomePath);
        OLogger.debug(buff);

        // Without base options the source is, in order of priority: the -id list, then the single
        // rollback ID, then the -ph location.
        if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
            if (OPatchEnv.isUserSuppliedPatchIDs()) {
                buff = new StringBuffer(" use supplied patch IDs");
                OLogger.debug(buff);

                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();

                // Check if the given patch IDs are valid patch IDs
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(
                        oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                        installedPatchIDs, notInstalledPatchIDs);
                // Partly installed ID lists go ahead with the installed ones and print the skipped
                // ones. If none is installed, a note is printed and the method returns without
                // error.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    if (installedPatchIDs.size() == 0) {
                        // there are no valid patches give by the user
                        OLogger.println("None of the given patches are " +
                                "present in the Oracle Home.");
                        return;
                    }
                    else {
                        // Skip the patches that are not installed
                        StringBuffer tbuf = new StringBuffer("Following patches are not installed "
                                + "and are skipped:\n");
                        tbuf.append(notInstalledPatchIDs.toString());
                        OLogger.println(tbuf.toString());
                    }
                }

                patchLocs = new String[installedPatchIDs.size()];
                for (int i = 0; i < installedPatchIDs.size(); i++) {
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(
                            oracleHomePath, (String) installedPatchIDs
                            .elementAt(i));
                }
                // inSystem makes the enable loop rebuild each PatchObject from the home inventory
                // by ID instead of from the location.
                inPatchIDs = installedPatchIDs;
                inSystem = true;
            }
            else if (patchID[0] != null && !patchID[0].equals("")) {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(
                        oracleHomePath, patchID, installedPatchIDs,
                        notInstalledPatchIDs);
                // An uninstalled single ID prints a note and returns without error.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    OLogger
                    .println("Patch "
                            + notInstalledPatchIDs.elementAt(0)
                            + " is not present in the Oracle Home.");
                    return;
                }

                patchLocs = new String[1];
                // the patch location of an installed patch is taken from
                // getPatchFilemapInfoLoc
                patchLocs[0] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                        (String) installedPatchIDs.elementAt(0));
                inPatchIDs = installedPatchIDs;
                inSystem = true;
            }
            else {
                buff = new StringBuffer("  get patchLoc from OPatchEnv.getPatchLoc()");
                OLogger.debug(buff);
                patchLocs = new String[1];
                // With no IDs the -ph location is used; the online processor may replace it before
                // it is checked.
                patchLocs[0] = OPatchEnv.getPatchloc();

                // Let the online patch processor adjust the patch locations
                OnlinePatchProcessor.handleOnlinePatch(patchLocs);

                // An empty location skips this check and reaches the failure branch at the end.
                if (patchLocs[0] != null && !patchLocs[0].equals("")) {
                    PatchObject po1 = null;
                    try {
                        po1 = PatchObject.getInstance(patchLocs[0]);
                    }
                    catch (Exception e) {
                        OLogger.println("Unable to create Patch Object. Check if the given patch location is correct.");
                        OLogger.debug(e.getMessage());
                        RuntimeException re = new RuntimeException("Util \"enableOnlinePatch\" failed.");
                        throw re;

                    }
                    // A location that loads but is not an online patch is refused.
                    if (!po1.isOnlinePatch()) {
                        OLogger.println("Given patch location is invalid. Please provide a valid online patch location.");
                        RuntimeException re = new RuntimeException("Util \"enableOnlinePatch\" failed.");
                        throw re;
                    }
                }
            }
        }
        else {
            buff = new StringBuffer(" baseDir or baseFile " + "provided");
            OLogger.debug(buff);
            try {
                // Base options are parsed and then adjusted by the online processor in the same
                // way as the -ph location.
                patchLocs = parseBaseDirListFile();

                // Let the online patch processor adjust the patch locations
                OnlinePatchProcessor.handleOnlinePatch(patchLocs);
            }
            catch (Exception e) {
                buff = new StringBuffer("Failed to parseBaseDir(): ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        // Only the first location decides whether there is anything to enable.
        if (patchLocs[0] != null && !patchLocs[0].equals("")) {
            // check the state of the DB instances
            PrereqResult resObj = PrereqAPI.checkDBInstanceUp(oracleHomePath, true);

            // The database instance check must pass before any patch is enabled; its result text
            // becomes the exception message.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.PASSED) {
                buff = new StringBuffer(resObj.toString());
                throw new RuntimeException(buff.toString());
            }

            /*
             * Enable each patch through UpdateRemoteNodes
             */
            for (int i = 0; i < patchLocs.length; i++) {
                ArrayList filteredSet = new ArrayList();
                try {
                    PatchObject pObj = null;
                    if (!inSystem) {
                        // Locations from -ph or base options are loaded from disk; inventory IDs
                        // are loaded from the home.
                        pObj = PatchObject.getInstance(patchLocs[i]);
                    }
                    else {
                        pObj = PatchObject
                        .getInstance(oracleHomePath, (String) inPatchIDs
                                .elementAt(i));

                    }
                    String pID = pObj.getPatchID();
                    if (!filteredSet.contains(pID)) {
                        buff = new StringBuffer("Calling UpdateRemoteNodes.enableOnlinePatch() "
                                + "on patch " + pID);
                        OLogger.debug(buff);
                        filteredSet.add(pObj.getPatchID());

                        // Each patch is enabled through UpdateRemoteNodes, one patch per loop
                        // pass.
                        UpdateRemoteNodes.enableOnlinePatch(oracleHomePath,
                                pObj);
                    }
                }
                catch (Exception e) {
                    // Any failure for one patch stops the loop; patches enabled before it stay
                    // enabled.
                    OLogger.println("\nUtil \"enableOnlinePatch\" failed.");
                    OLogger.println("Unable to create Patch Object. Check if the given patch location is correct.");
                    RuntimeException re = new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }
        }
        else {
            // Reached when no usable location was found, for example -ph not given; this is raised
            // as a failure.
            buff = new StringBuffer("  patchLocs[0] is null or empty");
            OLogger.debug(buff);
            OLogger
            .println(" No online patches are provided. Please "
                    + "provide valid online patches.");
            RuntimeException re = new RuntimeException(
            "Util \"enableOnlinePatch\" failed.");
            throw re;
        }
    }

    /**
     * Disables the given online patches on the Oracle Home after checking
     * that they can be rolled back for the local DB instances.
     */
    public static void disableonlinepatch(String oracleHomePath)
    throws RuntimeException
    {
        // Online mode is set before anything else, as in enableonlinepatch.
        OPatchEnv.setOnline(true);
        String[] patchLocs = null;
        String[] patchID = new String[1];
        patchID[0] = OPatchEnv.getRollbackPatchid();
        Vector inPatchIDs = new Vector();
        boolean inSystem = false;
        StringBuffer buff = new StringBuffer("disableonlinepatch on Oracle "
                + "Home ");
        buff.append(oracleHomePath);
        OLogger.debug(buff);

        if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
            // Patch selection follows the same order as enableonlinepatch: -id list, then the
            // rollback ID, then -ph or the base options.
            if (OPatchEnv.isUserSuppliedPatchIDs()) {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();

                // Check if the given patch IDs are valid patch IDs
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(
                        oracleHomePath, OPatchEnv.getUserSuppliedPatchIDs(),
                        installedPatchIDs, notInstalledPatchIDs);
                // Uninstalled IDs are skipped with a message; if none remain, the method returns
                // without error.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    if (installedPatchIDs.size() == 0) {
                        // there are no valid patches give by the user
                        OLogger.println("None of the given patches are " +
                                "present in the Oracle Home.");
                        return;
                    }
                    else {
                        // Skip the patches that are not installed
                        StringBuffer tbuf = new StringBuffer("Following patches are not installed "
                                + "and are skipped:\n");
                        tbuf.append(notInstalledPatchIDs.toString());
                        OLogger.println(tbuf.toString());
                    }
                }

                patchLocs = new String[installedPatchIDs.size()];
                for (int i = 0; i < installedPatchIDs.size(); i++) {
                    patchLocs[i] = OPatchEnv.getPatchFilemapInfoLoc(
                            oracleHomePath, (String) installedPatchIDs
                            .elementAt(i));
                }
                inPatchIDs = installedPatchIDs;
                inSystem = true;
            }
            else if (patchID[0] != null && !patchID[0].equals("")) {
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();
                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(
                        oracleHomePath, patchID, installedPatchIDs,
                        notInstalledPatchIDs);
                // An uninstalled single ID prints a note and returns.
                if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    OLogger
                    .println("Patch "
                            + notInstalledPatchIDs.elementAt(0)
                            + " is not present in the Oracle Home.");
                    return;
                }

                patchLocs = new String[1];
                // the patch location of an installed patch is taken from
                // getPatchFilemapInfoLoc
                patchLocs[0] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath,
                        (String) installedPatchIDs.elementAt(0));
                inPatchIDs = installedPatchIDs;
                inSystem = true;
            }
            else {
                patchLocs = new String[1];
                patchLocs[0] = OPatchEnv.getPatchloc();

                // Let the online patch processor adjust the patch locations
                OnlinePatchProcessor.handleOnlinePatch(patchLocs);

                if (patchLocs[0] != null && !patchLocs[0].equals("")) {
                    PatchObject po1 = null;
                    try {
                        po1 = PatchObject.getInstance(patchLocs[0]);
                    }
                    catch (Exception e) {
                        OLogger.println("Unable to create Patch object. Check if the given patch location is correct.");
                        OLogger.debug(e.getMessage());
                        throw new RuntimeException(
                        "Util \"disableOnlinePatch\" failed.");
                    }
                    // Only online patches can be disabled this way.
                    if (!po1.isOnlinePatch()) {
                        OLogger.println("Given patch location is invalid. Please provide a valid online patch location.");
                        RuntimeException re = new RuntimeException("Util \"disableOnlinePatch\" failed.");
                        throw re;
                    }
                }
            }
        }
        else {
            buff = new StringBuffer(" baseDir or baseFile " + "provided.");
            OLogger.debug(buff);
            try {
                // Base options are parsed and adjusted by the online processor.
                patchLocs = parseBaseDirListFile();

                // Let the online patch processor adjust the patch locations
                OnlinePatchProcessor.handleOnlinePatch(patchLocs);
            }
            catch (Exception e) {
                buff = new StringBuffer("Fail to parseBaseDir(): ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        if (patchLocs[0] != null && !patchLocs[0].equals("")) {
            // check the state of the DB instances
            PrereqResult resObj = PrereqAPI.checkDBInstanceUp(oracleHomePath, false);
            // The database instance check uses the disable mode flag and must pass before any
            // rollback check runs.
            if (resObj.getResult() != PrereqResult.ExecuteStatus.PASSED) {
                buff = new StringBuffer(resObj.toString());
                throw new RuntimeException(buff.toString());
            }

            // Collect the SIDs on the local node (or without a node)
            HashSet sidInfo = new HashSet();
            // SIDs and nodes are parallel arrays, and a SID counts as local when its node is this
            // node or empty. For example, SIDs [a, b] with nodes [n1, ""] on local node n1 select
            // both.
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            for (int i = 0; i < dbSids.length; i++) {
                if (dbNodes[i].equals(localNode) || dbNodes[i].equals("")) {
                    sidInfo.add(dbSids[i]);
                }
            }
            // The online property file and its path are passed to each rollback check.
            Properties onlineProp = OPatchSessionHelper
            .getOnlinePropertyFromFile(oracleHomePath);
            String onlineFilePath = OPatchEnv
            .getOnlinePropertyFilePath(oracleHomePath);

            // With no local SIDs, an empty property set and an empty path are passed instead of
            // the file contents.
            if (sidInfo == null || sidInfo.size() == 0) {
                onlineProp = new Properties();
                onlineFilePath = "";
            }

            StringBuffer prereqBuff = new StringBuffer("");
            resObj = null;
            // Every patch is checked before any is disabled, and all failing patches are collected
            // so one error lists them all.
            for (int i = 0; i < patchLocs.length; i++) {
                PatchObject pObj = null;
                try {
                    if (!inSystem) {
                        pObj = PatchObject.getInstance(patchLocs[i]);
                    }
                    else {
                        pObj = PatchObject
                        .getInstance(oracleHomePath, (String) inPatchIDs
                                .elementAt(i));
                    }
                }
                catch (Exception e) {
                    buff = new StringBuffer("Unable to create Patch Object. "
                            + "Check if the given patch location is correct.");
                    RuntimeException re = new RuntimeException(buff.toString());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }

                resObj = PrereqAPI.checkOnlinePatchRollbackSid(pObj, sidInfo,
                        onlineProp, onlineFilePath, oracleHomePath, true, localNode);

                if (resObj.getResult() != PrereqResult.ExecuteStatus.PASSED) {
                    prereqBuff.append("\nPatch ID: " + pObj.getPatchID() + "\n");
                    prereqBuff.append(resObj.toString());
                }
            }

            // Any collected failure stops the command before a single patch is disabled.
            if (!prereqBuff.toString().equals("")) {
                throw new RuntimeException(prereqBuff.toString());
            }

            /*
             * Disable each patch through UpdateRemoteNodes
             */
            for (int i = 0; i < patchLocs.length; i++) {
                ArrayList filteredSet = new ArrayList();
                try {
                    PatchObject pObj = null;
                    if (!inSystem) {
                        pObj = PatchObject.getInstance(patchLocs[i]);
                    }
                    else {
                        pObj = PatchObject
                        .getInstance(oracleHomePath, (String) inPatchIDs
                                .elementAt(i));
                    }
                    if (!filteredSet.contains(pObj.getPatchID())) {
                        filteredSet.add(pObj.getPatchID());
                        // Each patch is disabled through UpdateRemoteNodes in list order.
                        UpdateRemoteNodes.disableOnlinePatch(oracleHomePath,
                                pObj);
                    }
                }
                catch (Exception e) {
                    // A failure on one patch stops the loop; earlier patches stay disabled.
                    buff = new StringBuffer("\n Util \"disableOnlinePatch\" failed.");
                    buff.append("Unable to create Patch Object. Check if the given patch location is correct.");
                    RuntimeException re = new RuntimeException(buff.toString());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }
        }
        else {
            // Reached when no usable location was found.
            buff = new StringBuffer("Util \"disableOnlinePatch\" failed: ");
            buff.append("patchLoc is either null or empty");
            RuntimeException re = new RuntimeException(buff.toString());
            throw re;
        }
    }

    /**
     * Restores the Oracle Home from the patching session recorded in the
     * session properties.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void restoreoh(String oracleHomePath) throws RuntimeException
    {
        // Restores the home from the session recorded in the session properties file. Apply and
        // napply sessions need the patch locations again, while rollback and nrollback sessions
        // rebuild patches from the inventory, and each path restores files and inventory, then
        // static actions, make, then dynamic actions.
        StringBuffer buff = new StringBuffer("OUSession::restoreOH()");
        OLogger.debug(buff);

        // The properties file path is derived from the home, and it must hold SessionName,
        // SessionID and PatchID.
        String propertiesPath = OPatchEnv.getSessionProperties(oracleHomePath);
        Properties prop = new Properties();
        try {
            // The composite guard runs inside this try, so its failure is wrapped like a load
            // error.
            checkComposite();
            /*
             * Get and validate session properties
             */
            InputStream fs = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(
                    propertiesPath));
            prop.load(fs);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // TriggeredPatchID is optional; the other three keys are used without a null check.
        String sessionName = prop.getProperty("SessionName");
        String sessionID = prop.getProperty("SessionID");
        String patchID = prop.getProperty("PatchID");
        String triggeredPatchID = prop.getProperty("TriggeredPatchID");

        // Session is either -apply or -napply
        if (sessionName.equals(OPatchSession.APPLY.getSessionName())
                || sessionName.equals(OPatchEnv.getNApplySessionName())) {
            String[] patchLocs = null;
            PatchObject[] pObj = null;

            // Get the patch locations given in the command line
            if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
                // Without base options the single -ph location is required.
                patchLocs = new String[1];
                patchLocs[0] = OPatchEnv.getPatchloc();
                if (patchLocs[0] == null || patchLocs[0].equals("")) {
                    RuntimeException re = new RuntimeException("No patch location specified. Restore cannot proceed.");
                    throw re;
                }
            }
            else {
                try {
                    // Base options are parsed, and any failure is wrapped with its cause.
                    patchLocs = parseBaseDirListFile();
                }
                catch (Exception e) {
                    RuntimeException re = new RuntimeException(e);
                    throw re;
                }
            }

            // Create patchobjects
            ArrayList pObjsList = new ArrayList();
            // Duplicate patch IDs are dropped, so the first location given for an ID wins.
            ArrayList filteredSet = new ArrayList();
            for (int i = 0; i < patchLocs.length; i++) {
                try {
                    PatchObject tmpPObj = PatchObject
                    .getInstance(patchLocs[i]);
                    if (!filteredSet.contains(tmpPObj.getPatchID())) {
                        filteredSet.add(tmpPObj.getPatchID());
                        pObjsList.add(tmpPObj);
                    }
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            pObj = new PatchObject[pObjsList.size()];
            pObjsList.toArray(pObj);

            // A plain apply session must have exactly one patch, whose time-stamped ID equals
            // SessionID and whose ID equals PatchID.
            if (sessionName.equals(OPatchSession.APPLY.getSessionName())) {
                if (pObj.length > 1) {
                    RuntimeException re = new RuntimeException("Session is apply, but there are more than one session patches.");
                    throw re;
                }
                else {
                    if (!sessionID.equals(pObj[0].getCookedPatchID())) {
                        RuntimeException re = new RuntimeException("SessionID does not match patchID with timestamp.");
                        throw re;
                    }
                    if (!patchID.equals(pObj[0].getPatchID())) {
                        RuntimeException re = new RuntimeException("PatchID does not match patch in the given location.");
                        throw re;
                    }
                    // Files and inventory are restored from the session before any plugin actions
                    // run.
                    OPatchSession.restoreSystemAndInventory(oracleHomePath,
                            sessionID, true);
                }
            }
            else {
                // For napply, PatchID holds a comma-separated list and every listed ID needs a
                // location. For example, PatchID "1,2,3" with locations for 1 and 3 reports "2 "
                // as missing. Extra locations are not rejected.
                String[] patchIDs = patchID.split(",");
                MergedPatchObject mPo = new MergedPatchObject(
                        sessionName, sessionID);
                StringBuffer pBuff = new StringBuffer();
                for (int i = 0; i < patchIDs.length; i++) {
                    // check if there is a patch location given for this
                    // patch
                    boolean found = false;

                    for (int j = 0; j < pObj.length; j++) {
                        if (patchIDs[i].equals(pObj[j].getPatchID())) {
                            found = true;
                        }
                    }

                    if (!found) {
                        pBuff.append(patchIDs[i]);
                        pBuff.append(" ");
                    }
                }
                if (pBuff.length() > 0) {
                    buff = new StringBuffer(
                    "Patch location is not specified for the following patches : ");
                    buff.append(pBuff);
                    OLogger.println(buff.toString());
                    RuntimeException re = new RuntimeException(
                    "Patch location specified is not complete.");
                    throw re;
                }
                else {
                    // The merged object restores files and inventory for all session patches
                    // together.
                    mPo.restoreSystemAndInventory(oracleHomePath,
                            sessionID);
                }
            }
            // Restore static operations of session patch
            for (int i = 0; i < pObj.length; i++) {
                // Static actions are restored for each session patch first, with the triggered
                // flag off.
                OPatchSession.restorePluginActions(oracleHomePath, sessionID,
                        pObj[i], true, false, false);
            }

            boolean triggered = false;
            String[] tPatchIDs = null;
            PatchObject[] tPobjs = null;
            // Triggered patches are rebuilt from the home inventory by ID; any that cannot be
            // built stop the restore.
            if (triggeredPatchID != null && !triggeredPatchID.equals("")) {
                tPatchIDs = triggeredPatchID.split(",");
                tPobjs = new PatchObject[tPatchIDs.length];
                for (int i = 0; i < tPatchIDs.length; i++) {
                    try {
                        tPobjs[i] = PatchObject.getInstance(oracleHomePath,
                                tPatchIDs[i]);
                        triggered = true;
                    }
                    catch (Exception e) {
                        RuntimeException re = new RuntimeException(
                        "Unable to create the patchobject for patch "
                        + tPatchIDs[i]);
                        re.setStackTrace(e.getStackTrace());
                        throw re;
                    }
                }
            }

            // Restore inventory for static actions of triggered patch
            if (triggered) {
                for (int i = 0; i < tPobjs.length; i++) {
                    // Static actions of triggered patches come after those of the session patches.
                    OPatchSession.restorePluginActions(oracleHomePath,
                            sessionID, tPobjs[i], true, true, false);
                }
            }

            // Restore makefile
            if (!OPatchEnv.isWindows()) {
                // On non-Windows systems the make restore step is logged; with the no-link option
                // it is skipped and noted.
                OLogger.info("OUI-67111");
                if (OPatchEnv.isNolink()) {
                    OLogger.info("OUI-67217");
                }
                else {
                    OPatchSession.restoreMake(oracleHomePath, sessionID);
                }
            }

            // Restore dynamic operations of session patch
            for (int i = 0; i < pObj.length; i++) {
                // Dynamic actions run only after make has been restored, first for session patches
                // and then for triggered ones.
                OPatchSession.restorePluginActions(oracleHomePath, sessionID,
                        pObj[i], true, false, true);
            }

            // Restore dynamic operations of triggered patch
            if (triggered) {
                for (int i = 0; i < tPobjs.length; i++) {
                    OPatchSession.restorePluginActions(oracleHomePath,
                            sessionID, tPobjs[i], true, true, true);
                }
            }
        }
        else if (sessionName.equals(OPatchSession.ROLLBACK.getSessionName())
                || sessionName
                .equals(OPatchEnv.getNRollbackSessionName())) {
            // Rollback sessions restore files and inventory first, using the single or merged form
            // to match the session name.
            if (sessionName.equals(OPatchSession.ROLLBACK.getSessionName())) {
                OPatchSession.restoreSystemAndInventory(oracleHomePath,
                        sessionID, true);
            }
            else {
                MergedPatchObject mPo = new MergedPatchObject(
                        sessionName, sessionID);
                mPo.restoreSystemAndInventory(oracleHomePath, sessionID);
            }

            String[] patchIDs = patchID.split(",");
            PatchObject[] pObjs = new PatchObject[patchIDs.length];
            for (int i = 0; i < patchIDs.length; i++) {
                try {
                    // Patches are rebuilt from the home inventory, since no locations are given
                    // for a rollback.
                    pObjs[i] = PatchObject.getInstance(oracleHomePath,
                            patchIDs[i]);
                }
                catch (Exception e) {
                    RuntimeException re = new RuntimeException(
                    "Unable to create the patchobject for patch "
                    + patchIDs[i]);
                    throw re;
                }
            }
            for (int i = 0; i < pObjs.length; i++) {
                // Static actions first, make next, then dynamic actions, in the same order as the
                // apply branch.
                OPatchSession.restorePluginActions(oracleHomePath,
                        sessionID, pObjs[i], false, true, false);
            }

            if (!OPatchEnv.isWindows()) {
                OLogger.info("OUI-67111");
                if (OPatchEnv.isNolink()) {
                    OLogger.info("OUI-67217");
                }
                else {
                    OPatchSession.restoreMake(oracleHomePath, sessionID);
                }
            }

            for (int i = 0; i < pObjs.length; i++) {
                OPatchSession.restorePluginActions(oracleHomePath,
                        sessionID, pObjs[i], false, true, true);
            }
        }
        else {
            // Any other session name stops the restore.
            buff = new StringBuffer("Unknown session name in the properties file.");
            OLogger.debug(buff);
            RuntimeException re = new RuntimeException(buff.toString());
            throw re;
        }
    }

    /**
     * Propogates the patches that are applied to this node to other nodes
     * on a RAC Oracle Home.
     *
     * @param oracleHomePath
     *            The given Oracle Home location
     */
    public static void updateremotenodes(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // UpdateRemoteNodes propagates the patches; failure prints a message before the
            // rethrow.
            UpdateRemoteNodes.process(oracleHomePath);
            OLogger.println("UtilSession: updateRemoteNodes done.");
        }
        catch (RuntimeException e) {
            OLogger
            .println("UtilSession failed to propagate all RAC files to remote nodes. ");
            throw e;
        }
    }

    /**
     * Verifies whether the patch is applied or not.
     * @param oracleHomePath
     *            The given Oracle Home location
     * @throws RuntimeException
     */
    public static void verify(String oracleHomePath) throws RuntimeException
    {
        try {
            OLogger.println("Verifying that patch has been applied to Oracle Home.");
            // Composite patches are refused before -ph is checked.
            checkComposite();

            String patchLoc = OPatchEnv.getPatchloc();
            if (patchLoc == null || patchLoc.equals("")) {
                throw new RuntimeException("Please use -ph to point " +
                                            "to the patch location.");
            }
            // Only success prints a message; a false result ends the command quietly.
            boolean ok = VerifyPatch.verify(oracleHomePath, patchLoc);
            if (ok) {
                OLogger.println("Patch has been verified successfully.");
            }
        }
        catch (Exception e) {
            // All failures, including a missing -ph, print the same line and are rewrapped with
            // their stack trace.
            OLogger.println("UtilSession failed to verify patch on ORACLE_HOME. ");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Set the XML input path
     *
     * @param arg
     *            the path.
     */
    public static void xmlinput(String arg)
    {
        // Stores the XML path in UtilEnv for commands that read it later; it is not validated
        // here.
        UtilEnv.setXML(arg);
    }

    /**
     * Set the interactive command.
     *
     * @param arg
     *            the command to be run.
     */
    public static void cmd(String arg)
    {
        String command = arg;
        // Stores the command in UtilEnv for later use.
        UtilEnv.setCommand(command);
    }

    /** set interactive flow - "cmd_end" */
    public static void cmd_end(String arg)
    {
    }

    /**
     * Set the time stamped patch ID to be cleaned up (when used with command
     * "cleanUp").
     *
     * @param arg
     *            the time stamped patch ID.
     */
    public static void ps(String arg)
    {
        // Stores the time-stamped patch ID that cleanup reads to limit its work to one patch.
        UtilEnv.setTimeStampedPatchID(arg);
    }

    /**
     * Sets files to be propagated.
     *
     * @param arg
     *            the filename.
     */
    public static void fp(String arg)
    {
        // Stores the file that lists files to propagate, after checking it exists and is readable.
        OLogger.debug(new StringBuffer("OUSession::fp()"));
        Path fpFile = WrapperFactory.getNioServiceWrapper().getPath(arg);
        if (Files.exists(fpFile) && Files.isReadable(fpFile)) {
            UtilEnv.setFilesToPropagate(arg);
        }
        else {
            OLogger.println("The file \"" + arg
                    + "\" does not exists or is not readable.\n");
            try {
                // A bad path is reported through OPatchACL, passing an instance made with the
                // private constructor. An IllegalAccessException from that call is only logged.
                OPatchACL.setArgumentError(new OUSession(),
                "fp file is not valid.");
            }
            catch (IllegalAccessException iae) {
                OLogger.debug(new StringBuffer("OUSession::fp()-  \"IllegalAccessException\" was "
                        + "thrown when calling OPatchACL.setArgumentError()."));
            }

        }
    }

    /**
     * Sets directories to be propagated.
     *
     * @param arg
     *            the filename.
     */
    public static void dp(String arg)
    {
        // Same checks as fp, for the file that lists directories to propagate.
        OLogger.debug(new StringBuffer("OUSession::dp()"));
        Path dpFile = WrapperFactory.getNioServiceWrapper().getPath(arg);
        if (Files.exists(dpFile) && Files.isReadable(dpFile)) {
            UtilEnv.setDirectoriesToPropagate(arg);
        }
        else {
            OLogger.println("The file \"" + arg
                    + "\" does not exists or is not readable.\n");
            try {
                OPatchACL.setArgumentError(new OUSession(),
                "dp file is not valid.");
            }
            catch (IllegalAccessException iae) {
                OLogger.debug(new StringBuffer("OUSession::dp()-  \"IllegalAccessException\" was "
                        + "thrown when calling OPatchACL.setArgumentError()."));
            }
        }
    }

    /**
     * Sets files to be removed.
     *
     * @param arg
     *            the filename.
     */
    public static void fr(String arg)
    {
        OLogger.debug(new StringBuffer("OUSession::fr()"));
        // Only null and empty are rejected; the argument is not checked on disk.
        if (arg != null
                && !arg.equals("")) {
            UtilEnv.setFilesToRemove(arg);
        }
        else {
            OLogger.println("The argument for -fr \"" + arg
                    + "\" is invalid.\n");
            try {
                OPatchACL.setArgumentError(new OUSession(),
                "fr argument is not valid.");
            }
            catch (IllegalAccessException iae) {
                OLogger.debug(new StringBuffer("OUSession::fr()-  \"IllegalAccessException\" was "
                        + "thrown when calling OPatchACL.setArgumentError()."));
            }
        }
    }

    /**
     * Sets directories to be removed.
     *
     * @param arg
     *            the filename.
     */
    public static void dr(String arg)
    {
        OLogger.debug(new StringBuffer("OUSession::dr()"));
        // Same rule as fr, for directories to remove.
        if (arg != null
                && !arg.equals("")) {
            UtilEnv.setDirectoriesToRemove(arg);
        }
        else {
            OLogger.println("The argument for -dr \"" + arg
                    + "\" is invalid.\n");
            try {
                OPatchACL.setArgumentError(new OUSession(),
                "-dr argument is not valid.");
            }
            catch (IllegalAccessException iae) {
                OLogger.debug(new StringBuffer("OUSession::dr()-  \"IllegalAccessException\" was "
                        + "thrown when calling OPatchACL.setArgumentError()."));
            }
        }
    }

    /**
     * Prints the given argument
     *
     * @param arg
     *            the argument
     */
    public static void mp(String arg)
    {
        // Only prints the argument; nothing is stored.
        OLogger.println("OUSession::mp(): " + arg);
    }

    /**
     * Set the location of patch base dir
     *
     * @param arg
     *            Location of patch base dir
     */
    public static void phbasedir(String arg)
    {
        // Only existence is checked here, so a file path is accepted. parseBaseDirListFile later
        // requires a directory or a zip.
        OLogger.debug(new StringBuffer("OUSession::phBaseDir()"));
        Path fDir = WrapperFactory.getNioServiceWrapper().getPath(arg);
        if (Files.exists(fDir)) {
            patchBaseDir = arg;
            baseDir = true;
        }
        else {
            OLogger.println("The argument \"" + arg
                    + "\" does not exists.\n");
            try {
                // A missing path is reported as an argument error, and baseDir stays unchanged.
                OPatchACL.setArgumentError(new OUSession(),
                "Patch base location is not valid.");
            }
            catch (IllegalAccessException iae) {
            }
        }
    }

    /**
     * Set the location of patch base file
     *
     * @param arg
     *            Location of patch base file
     */
    public static void phbasefile(String arg)
    {
        // Both existence and readability are required before the path and flag are set.
        OLogger.debug(new StringBuffer("OUSession::phBaseFile()"));
        Path fFile = WrapperFactory.getNioServiceWrapper().getPath(arg);
        if (Files.exists(fFile) && Files.isReadable(fFile)) {
            patchBaseFile = arg;
            phBaseFile = true;
        }
        else {
            OLogger.println("The argument \"" + arg
                    + "\" does not exists or is not readable.\n");
            try {
                OPatchACL.setArgumentError(new OUSession(),
                "Patch base file is not valid.");
            }
            catch (IllegalAccessException iae) {
            }
        }
    }

    /**
     * Runs the FMW 'deploy' operation
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void deploy(String oracleHomePath) throws RuntimeException
    {
        // Outside a BEA home this and the other FMW commands throw UnsupportedOperationException
        // with message OUI-67332 and never reach FMWHandler.
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        try {
            // FMWHandler does the deploy; the completion line appears only on success.
            FMWHandler.deploy();
            OLogger.println("OPatch command 'deploy' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Runs the FMW 'undeploy' operation
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void undeploy(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        try {
            // FMWHandler does the undeploy after the same home check.
            FMWHandler.undeploy();
            OLogger.println("OPatch command 'undeploy' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * List the WebLogic Server domains of the Oracle Home
     *
     * @param oracleHomePath
     *            the Oracle Home
     */
    public static void lsdomains(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        try {
            // OPatchFmwPointer lists the domains.
            OPatchFmwPointer.lsdomains();
            OLogger.println("OPatch command 'lsdomains' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * List the WebLogic Server homes of the Oracle Home
     *
     * @param oracleHomePath the Oracle Home for current work
     *
     */
    public static void lshomes(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }
        try {
            // OPatchFmwPointer lists the homes.
            OPatchFmwPointer.lshomes();
            OLogger.println("OPatch command 'lshomes' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Check whether the patch provided in the location specified by "-ph" is
     * applicable to Oracle Home.
     *
     * @param oracleHomePath the Oracle Home for current work
     *
     */
    public static void checkapplicable(String oracleHomePath)
    throws RuntimeException
    {
        try {
            // throw error if the given patches are composite patches
            checkComposite();
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }

        // The -ph location is required even though OPatchFmwPointer receives only the home path.
        String patchLoc = OPatchEnv.getPatchloc();
        if (patchLoc == null || patchLoc.equals("")) {
            throw new RuntimeException("Please use -ph to point "
                    + "to the patch location.");
        }
        try {
            OPatchFmwPointer.checkApplicable(oracleHomePath);
            OLogger.println("OPatch command 'checkApplicable' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Check the components of the given patches against the Oracle Home.
     * '-ph', '-phBaseDir' and '-phBaseFile' parameters are supported.
     *
     * @param oracleHomePath the Oracle Home for current work
     *
     */
    public static void checkcomponents(String oracleHomePath)
    throws RuntimeException
    {
        String[] patchLocs = null;

        // Uses -ph unless base options are set, in which case the parsed list is checked instead.
        if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
            String patchLoc = OPatchEnv.getPatchloc();
            if (patchLoc == null || patchLoc.equals("")) {
                throw new RuntimeException(
                "Please use -ph (or) -phbasefile (or) -phbasedir to "
                + "point to the patch location(s).");
            }
            patchLocs = new String[] {patchLoc};
        }
        else {
            StringBuffer buff = new StringBuffer(" -phBaseDir or -phBaseFile provided");
            OLogger.debug(buff);
            try {
                // Parse errors are reported with the option names and the original stack trace.
                patchLocs = parseBaseDirListFile();
            }
            catch (Exception e) {
                buff = new StringBuffer("Failed to phbaseDir/phBaseFile options: ");
                buff.append(e.getMessage());
                RuntimeException re = new RuntimeException(buff.toString());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        try {
            // checkComponents compares every location in the list with the home.
            checkComponents.checkComponents(oracleHomePath, patchLocs);
            OLogger.println("OPatch command 'checkComponents' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }

    }

    /**
     * Check whether the patches have been applied to this Oracle Home.
     *
     * @param oracleHomePath the Oracle Home for current work
     *
     */
    public static void checkinstalledoneoffs(String oracleHomePath)
    {
        try {
            // Unlike the FMW commands above, this one has no BEA home check.
            OPatchFmwPointer.checkInstalledOneOffs(oracleHomePath);
            OLogger.println("OPatch command 'checkInstalledOneOffs' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Runs the FMW 'start' operation on the given targets.
     *
     * @param oracleHomePath - Oracle Home
     */
    public static void start(String oracleHomePath) throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Targets and target type must both be set. Only null is refused, so an empty target set
        // passes this check.
        HashSet targetList = OPatchFmwEnv.getFmwTargetList();
        String cmdTargetType = OPatchFmwEnv.getCmdTargetType();
        if (targetList == null) {
            throw new RuntimeException("Please use -targets "
                    + "to provide the list of targets of the domain for the 'start' operation.");
        }
        else if ((cmdTargetType == null)) {
            throw new RuntimeException("Please use -target_type "
                    + "to provide the target type for the 'start' operation.");
        }

        try {
            FMWHandler.start();
            OLogger.println("OPatch command 'start' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Runs the FMW 'stop' operation on the given targets.
     *
     * @param oracleHomePath - Oracle Home
     */
    public static void stop(String oracleHomePath) throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Same target checks as start, before FMWHandler.stop.
        HashSet targetList = OPatchFmwEnv.getFmwTargetList();
        String cmdTargetType = OPatchFmwEnv.getCmdTargetType();
        if (targetList == null) {
            throw new RuntimeException("Please use -targets "
                    + "to provide the list of targets of the domain for the 'stop' operation.");
        }
        else if ((cmdTargetType == null)) {
            throw new RuntimeException("Please use -target_type "
                    + "to provide the target type for the 'stop' operation.");
        }

        try {
            FMWHandler.stop();
            OLogger.println("OPatch command 'stop' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Start the given composite.
     *
     * @param oracleHomePath - Oracle Home
     */
    public static void startcomposite(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        // The composite name and revision are both required; a missing name is reported before a
        // missing revision.
        String cmdCompName = OPatchFmwEnv.getCmdCompositeName();
        String cmdCompRev = OPatchFmwEnv.getCmdCompositeRevision();
        if (cmdCompName == null) {
            throw new RuntimeException("Please use 'name' option "
                    + "to provide the composite name for the 'startComposite' operation.");
        }
        else if (cmdCompRev == null) {
            throw new RuntimeException("Please use 'revision' option "
                    + "to provide the composite revision for the 'startComposite' operation.");
        }

        try {
            FMWHandler.startComposite();
            OLogger.println("OPatch command 'startComposite' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Stop the given composite.
     *
     * @param oracleHomePath - Oracle Home
     */
    public static void stopcomposite(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Same checks as startcomposite.
        String cmdCompName = OPatchFmwEnv.getCmdCompositeName();
        String cmdCompRev = OPatchFmwEnv.getCmdCompositeRevision();
        if (cmdCompName == null) {
            throw new RuntimeException("Please use -name "
                    + "to provide the composite name for the 'stopComposite' operation.");
        }
        else if (cmdCompRev == null) {
            throw new RuntimeException("Please use -revision "
                    + "to provide the composite revision for the 'stopComposite' operation.");
        }

        try {
            FMWHandler.stopComposite();
            OLogger.println("OPatch command 'stopComposite' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * List the composites.
     *
     * @param oracleHomePath - Oracle Home
     */
    public static void listcomposites(String oracleHomePath)
    throws RuntimeException
    {
        if (!OPatchEnv.isBeaHome()) {
            String msg = OLogger.getString("OUI-67332");
            OLogger.printlnOnLog(msg);
            throw new UnsupportedOperationException(msg);
        }

        try {
            // Lists composites after the BEA home check.
            FMWHandler.listComposites();
            OLogger.println("OPatch command 'listComposites' done.");
        }
        catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Returns list of all patches from the given list that are composite
     *
     * @param patchLocs
     * @return null - if there is no composite patch details if multiple
     *         composites each patch is preceded with '\n'
     */
    public static String findCompositePatchLocations(String patchLocs[])
    {
        // Keeps each location whose composite descriptor exists, and joins them with a leading
        // newline each. For example, composites /a and /b give "\n/a\n/b".
        ArrayList compositeLocs = new ArrayList();

        for (int i = 0; i < patchLocs.length; i++) {
            String compositeXmlLoc = CompositePatchObject
            .validateComposite(patchLocs[i]);
            Path compositeXml = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLoc);
            // An empty descriptor path means the location is not composite, and the file must also
            // exist.
            if ((!compositeXmlLoc.equals(""))
                    && Files.exists(compositeXml)) {
                compositeLocs.add(patchLocs[i]);
            }
        }
        // no composites
        if (compositeLocs.size() == 0) {
            // Null, not an empty string, signals that no composites were found.
            return null;
        }

        // formatting the patch list
        String patchList = "";
        for (int i = 0; i < compositeLocs.size(); i++) {
            patchList += "\n" + (String) compositeLocs.get(i);
        }

        return patchList;
    }

    /**
     * Checks if the supplied patch is a composite patch
     *
     * @param patchLocation
     * @return true if supplied patch is a composite
     */
    public static boolean isComposite(String patchLocation)
    {
        // Same test as findCompositePatchLocations, for one location.
        String compositeXmlLoc = CompositePatchObject
        .validateComposite(patchLocation);
        Path compositeXml = WrapperFactory.getNioServiceWrapper().getPath(compositeXmlLoc);
        if ((!compositeXmlLoc.equals("")) && Files.exists(compositeXml)) {
            return true;
        }
        return false;
    }

    /**
     * Errors out if any of the given patches is a composite patch
     *
     * @throws FileNotFoundException
     * @throws IOException
     * @throws RuntimeException
     *             if -phbasedir/phbasefile contain composites
     */
    public static void checkComposite() throws FileNotFoundException,
    IOException, RuntimeException
    {
        // Checks the -ph location alone, or every parsed location when base options are set. The
        // second path fills the parse cache as a side effect.
        if (!isPatchBaseDirProvided() && !isPatchBaseFileProvided()) {
            String[] patchLocs = new String[1];
            patchLocs[0] = OPatchEnv.getPatchloc();
            findCompositeAndErrorOut(patchLocs);
        }
        else {
            String[] patchLocs = parseBaseDirListFile();
            findCompositeAndErrorOut(patchLocs);
        }

    }

    /**
     * Finds if there are any composites in the given patch list and error out
     * If one or more composites are there and error out
     *
     * @param patchLocs
     */
    public static void findCompositeAndErrorOut(String[] patchLocs)
    {
        String compositeLocs = findCompositePatchLocations(patchLocs);
        if (compositeLocs != null) {
            // One OPatchException names every composite location, using the message template.
            throw new OPatchException(OLogger.getString(
                    "S_OPATCH_UTIL_COMPOSITE_ERROR", new Object[] {compositeLocs}));
        }
    }

    /**
     * Created on demand by getDeltaFileProcessor, or replaced with one tied to the SDK report.
     */
    static private DeltaFileProcessor deltaProcessor = null;
    /**
     * Set only by setIAnalysisReport; the report helpers below do nothing while it is null or SDK
     * mode is off.
     */
    private static OPatchAnalysisReport report = null;
    /**
     * One entry per prerequisite; adding a result for the same prerequisite again replaces the
     * earlier one.
     */
    private static HashMap<OPatchPatchPrereq,OPatchTarget.StatusCheck> applyPrereqResults = new HashMap<OPatchPatchPrereq,OPatchTarget.StatusCheck>();
    /**
     * When true, a failed prerequisite throws FailedPrereqException instead of being recorded.
     */
    private static boolean needThrowThrowableOnFirstFail = false;
    private static boolean phaseOneReport = false;

    /**
     * This methods is used by API mode of Apply to set the Analysis Report api so as
     * the Report is available to all modules
     * @param report
     */
    static public void setIAnalysisReport(IAnalysisReport report) {
        // The report must be an OPatchAnalysisReport, or the cast throws ClassCastException.
        OUSession.report = (OPatchAnalysisReport)report;
        // Each new report also replaces the delta file processor with one bound to it.
        setDeltaFileProcessor(new DeltaFileProcessor(report));
    }

    /**
     * Adds Prerequite PrereqResult to the analysis report
     * @param prereq
     *            - (OPatchPatchPrereq)Prerequisite check
     * @param result
     *            - (PrereqResult)Prerequisite Result
     */
    static public void addPrereqResultToReport(OPatchPatchPrereq prereq, PrereqResult result) {
        // Records only in SDK mode with a report set; otherwise the result is dropped.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.addOPatchPatchPrereqResult(prereq, result);
        }
    }

    /**
     * Adds Prerequite PrereqStatusForPatch to the analysis report
     * @param patchId
     *                  - patchId
     * @param prereq
     *            - (OPatchPatchPrereq)Prerequisite check
     * @param result
     *            - (PrereqResult)Prerequisite result
     * @param psp
     *            - (PrereqStatusForPatch)Prerequisite result based on patch status
     */
    static public void addPrereqResultForPatchesToReport(String patchId, OPatchPatchPrereq prereq, PrereqResult result, OPatchAnalysisReport.PrereqStatusForPatch psp) {
        // Per-patch variant, under the same SDK-mode and report conditions.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.addOPatchPatchPrereqResultForPatches(patchId, prereq, result, psp);
        }
    }

    /**
     * Sets Prerequisite PrereqResult to the analysis report with custom message
     * @param prereq
     *            - (OPatchPatchPrereq)Prerequisite check
     * @param status
     *            - (ExecuteStatus)Prerequisite PrereqResult
     * @param message
     *            - (String)Prerequisite result message
     */
    static public void setPrereqResult(OPatchPatchPrereq prereq, PrereqResult.ExecuteStatus status, String message) {
        // Overrides the recorded status and message for the prerequisite.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.setOPatchPatchPrereqResult(prereq, status, message);
        }
    }

    /**
     * Sets Prerequisite PrereqResult to the analysis report
     * @param prereq
     *        - (OPatchPatchPrereq)Prerequisite check
     * @param status
     *        - (ExecuteStatus)Prerequisite PrereqResult
     */
    static public void setPrereqResult(OPatchPatchPrereq prereq, PrereqResult.ExecuteStatus status) {
        // Same as above without a custom message.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.setOPatchPatchPrereqResult(prereq, status);
        }
    }

    /**
     * Add patches to NApply to the analysis report
     * @param patches - the patches list
     */
    static public void addNApplyPatchesToReport(PatchObject[] patches) {
        // Adds every patch ID of the array to the napply list of the report.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            for(PatchObject patch: patches){
                report.addNApplyPatch(patch.getPatchID());
            }
        }
    }

    /**
     * Add patches to NApply to the analysis report
     * @param patchId - patchid
     */
    static public void addNApplyPatchesToReport(String patchId) {
        // Single-ID form of the napply recorder.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.addNApplyPatch(patchId);
        }
    }

    /**
     * Add patches to NRollback to the analysis report
     * @param patches - the patches list
     * @param autoRollback - whether this rollback is for auto rollback
     */
    static public void addNRollbackPatchesToReport(PatchObject[] patches, boolean autoRollback) {
        // Each patch is added with the same auto-rollback flag.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            for(PatchObject patch: patches){
                report.addNRollbackPatch(patch.getPatchID(), autoRollback);
            }
        }
    }

    /**
     * Add patches to NRollback to the analysis report
     * @param patchId - patchid
     * @param autoRollback - whether this rollback is for auto rollback
     */
    static public void addNRollbackPatchesToReport(String patchId, boolean autoRollback) {
        // Single-ID form of the nrollback recorder.
        if(OPatchEnv.isOPatchSDKMode() && report != null) {
            report.addNRollbackPatch(patchId, autoRollback);
        }
    }

    /**
     * Check Memory utility
     * @param oracleHomePath
     */
    public static void checkmemory(String oracleHomePath) throws RuntimeException
    {
        // Runs the memory check of every hot patch action of the single -ph online patch; base
        // options are not used.
        OPatchEnv.setOnline(true);

        String patchLoc = null;
        StringBuffer buff = new StringBuffer("checkMemory() ");
        buff.append("on Oracle Home ").append(oracleHomePath);
        OLogger.debug(buff);

            buff = new StringBuffer("  get patchLoc from OPatchEnv.getPatchLoc()");
            OLogger.debug(buff);
            // The -ph value is the only source; an empty value leads to the error branch.
            patchLoc = OPatchEnv.getPatchloc();
            String[] patchlocArray = new String[1];
            patchlocArray[0] = patchLoc;

            if (patchLoc != null && !patchLoc.equals("")) {

                // Let the online patch processor adjust the patch location
                OnlinePatchProcessor.handleOnlinePatch(patchlocArray);

                // The online processor may replace the location, so the adjusted value is read
                // back before loading.
                patchLoc = patchlocArray[0];
                PatchObject po1 = null;

                // Check if the patch given is online patch
                if (patchLoc != null && !patchLoc.equals("")) {

                    try {
                        po1 = PatchObject.getInstance(patchLoc);
                    }
                    catch (Exception e) {
                        OLogger.println("Unable to create Patch Object. Check if the given patch location is correct.");
                        OLogger.debug(e.getMessage());
                        RuntimeException re = new RuntimeException("Util \"checkMemory\" failed.");
                        throw re;

                    }
                    // A location that loads but is not an online patch is refused.
                    if (!po1.isOnlinePatch()) {
                        OLogger.println("Given patch location is invalid. Please provide a valid online patch location.");
                        RuntimeException re = new RuntimeException("Util \"checkMemory\" failed.");
                        throw re;
                    }
                }

                try {
                    // Only actions of type hotpatchAction run a memory check; other actions are
                    // ignored.
                    PatchAction[] actions = po1.getAllActions();
                    for (int i = 0; i < actions.length; i++) {
                        if (actions[i] instanceof hotpatchAction) {
                            ((hotpatchAction)actions[i]).checkMemory(oracleHomePath, patchLoc);
                        }
                    }

                }
                catch (Exception e) {
                    // Any failure during the checks prints a line and is rewrapped with its stack
                    // trace.
                    OLogger.println("\nUtil \"checkMemory\" failed.");
                    RuntimeException re = new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }
            else {
                buff = new StringBuffer("  patchLoc is null or empty");
                OLogger.debug(buff);
                OLogger
                .println(" No online patches are provided. Please "
                        + "use \" opatch util checkMemory -ph \" to specify the patch location and "
                        + "provide one single patch at one time.");
                // A missing location raises OnlinePatchException rather than a plain
                // RuntimeException.
                OnlinePatchException re = new OnlinePatchException(
                "Util \"checkMemory\" failed.");
                throw re;

            }


        }

    /**
     * Returns default DeltaFileProcessor with no report set.
     * @return
     */
    public static DeltaFileProcessor getDeltaFileProcessor() {
        // Without a report the processor is created with null and reused on later calls.
        if(deltaProcessor == null) {
            deltaProcessor = new DeltaFileProcessor(null);
        }
        return deltaProcessor;
    }

    /**
     * Set delta file processor in case apply api is in delta file mode
     */
    public static void setDeltaFileProcessor(DeltaFileProcessor processor) {
        // Replaces the processor for every later call of getDeltaFileProcessor.
        deltaProcessor = processor;
    }

    /**
     * Returns apply prerequisite results
     */
    public static HashMap getApplyPrereqResults() {
        // Returns the shared map itself, so results added later are visible to the holder.
        return applyPrereqResults;
    }

    /**
     * Adds Prereqresult to Apply Prereq map
     * @param prereq - (OPatchPatchPrereq) Prereqisite
     * @param pRes - (PrereqResult) Prereqisite summary
     */
    public static synchronized void addApplyPrereqResult(OPatchPatchPrereq prereq, PrereqResult pRes) throws FailedPrereqException {
        // Maps a result to a status code: FAILED gives 1, or throws when throw-on-first-fail is
        // set; NOT_EXECUTED or a null status gives 2; anything else stays 0.
        int i = 0;
        if(pRes != null &&  pRes.getResult() != null) {
            if(pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                if(isNeedThrowThrowableOnFirstFail()){
                    throw new FailedPrereqException("Prerequisite "+pRes.toString() +" failed.");
                } else {
                    i=1;
                }
            } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                i=2;
            }
        } else {
            i=2;
        }

        // The result text becomes the message of the stored check.
        OPatchTarget.StatusCheck checkResult = new OPatchTarget.StatusCheck(i,pRes.toString());
        addApplyPrereqResultStatus(prereq, checkResult);
    }

    public static synchronized void addApplyPrereqResultStatus(OPatchPatchPrereq prereq, OPatchTarget.StatusCheck checkResult){
        // Synchronized with the other adders so concurrent prerequisite runs do not mix their
        // updates.
        applyPrereqResults.put(prereq,checkResult);
    }

    /**
     * Consolidates multiple prereq result and adds to the prereq result
     * @param prereqObject
     * @param resultsArray
     * @throws FailedPrereqException
     */
    public static synchronized void addPrereqResultArray(OPatchPatchPrereq prereqObject, List resultsArray) throws FailedPrereqException {
        // Folds several results into one status for the prerequisite. A failure outweighs
        // not-executed: [PASSED, NOT_EXECUTED] gives 2, while [NOT_EXECUTED, FAILED] gives 1, or
        // throws when throw-on-first-fail is set.
        PrereqResult pRes;
        boolean isNotExecuted = false;
        Iterator itr = resultsArray.iterator();

        int neCount =0;
        int fCount = 0;
        int combinedStatus = 0;
        StringBuffer buff = new StringBuffer("");

        boolean failStatus = false;
        boolean notExecutedStatus = false;

        // An empty list counts as not executed, status 2.
        if(resultsArray.size() == 0) {
            notExecutedStatus = true;
        }
        while(itr.hasNext()){
            pRes = (PrereqResult)itr.next();
            if(pRes != null &&  pRes.getResult() != null) {
                if(pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                    // A null result or null status is also treated as a failure.
                    failStatus  = true;
                } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                    notExecutedStatus  = true;
                }
            } else {
                // not expecting null
                failStatus = true;
            }
            // Result texts are joined with no separator.
            buff.append(pRes.toString());
        }

        if(failStatus) {
            if(isNeedThrowThrowableOnFirstFail()){
                throw new FailedPrereqException("Prerequisite "+prereqObject.toString() +" failed.");
            } else {
                combinedStatus = 1;
            }
        } else if (notExecutedStatus) {
            combinedStatus = 2;
        }
        OPatchTarget.StatusCheck sc = new  OPatchTarget.StatusCheck(combinedStatus, buff.toString());

        addApplyPrereqResultStatus(prereqObject, sc);
    }

    /**
     * Read by both prerequisite adders to decide between throwing and recording.
     */
    public static boolean isNeedThrowThrowableOnFirstFail() {
        return needThrowThrowableOnFirstFail;
    }

    /**
     *
     * @param needThrowThrowableOnFirstFail
     */
    public static void setNeedThrowThrowableOnFirstFail(boolean needThrowThrowableOnFirstFail) {
        // Governs all later calls to addApplyPrereqResult and addPrereqResultArray.
        OUSession.needThrowThrowableOnFirstFail = needThrowThrowableOnFirstFail;
    }

    public static boolean isPhaseOneReport() {
        return phaseOneReport;
    }

    /**
     * Stored for other code to read; nothing in this class reads it.
     */
    public static void setPhaseOneReport(boolean phaseOneReport) {
        OUSession.phaseOneReport = phaseOneReport;
    }

    /**
     * Store mapping of file and patches it belongs to.
     * This map is used for CBCC to check if a specific file belongs to more than 1 patch
     */
    private static Map<String, Set<String>> fileToPatchRefCount;

    /**
     * Initialize the file to patch reference map if its not already done.
     *
     * @return the file to patch reference map
     */
    public static Map<String, Set<String>> getFileRefCount(String oracleHomePath) {
        // Built once per process; later calls return the same map whatever home path they pass.
        if (fileToPatchRefCount != null) {
            return fileToPatchRefCount;
        }
        OLogger.justlog(OLogger.INFO, "Building File to Patches reference count map.");
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
        // A read lock on the home inventory is taken before the installed and inactive patches are
        // read.
        readServices.lock(oracleHomePath);

        fileToPatchRefCount = new HashMap<String, Set<String>>();
        // Only CBCC patches are counted. Each file key is the absolute path plus "_" plus the
        // checksum, so "/oh/lib/x.so_abc" mapped to {p1, p2} means two patches ship that same file
        // content.
        for (OneOffEntry oneOff : readServices.getInstalledPatches()) {
            if (oneOff.getPatchObject().isCbccPatch()) {
                FileMapping fileMapping = oneOff.getPatchObject().getFileMappingList();
                List<FileMapping.FileInfo> files = fileMapping.getFiles();
                for (FileMapping.FileInfo fileInfo : files) {
                    String mapKey = fileMapping.getAbsPathFile(fileInfo) + "_" + fileInfo.getCheckSum();
                    if (fileToPatchRefCount.containsKey(mapKey)) {
                        fileToPatchRefCount.get(mapKey).add(oneOff.getPatchID());
                    } else {
                        Set<String> patchIds = new HashSet<String>();
                        patchIds.add(oneOff.getPatchID());
                        fileToPatchRefCount.put(mapKey, patchIds);
                    }
                }
            }
        }

        // The IDs about to be rolled back, with the superset map that lists the patches each one
        // replaces.
        Set<String> rollbackPatchIds = OPatchUtilHelper.getNRollbackPatchIds();
        OracleHomeConflictMap conflictMap = OracleHomeConflictMap.getInstance();
        Map<String, Set<String>> supersetMap = conflictMap.getSupersetMap();

        // Inactive CBCC patches that are subsets of the patches being rolled back
        // become active again, so their files are counted too
        for (OneOffEntry oneOff : readServices.getInactivePatches()) {
            // An inactive patch counts when any rolled-back patch lists it as a subset, since it
            // becomes active again after the rollback.
            boolean tobe_active = false;
            for (String patchid : rollbackPatchIds) {
                if (supersetMap.containsKey(patchid)) {
                    Set<String> subsets = supersetMap.get(patchid);
                    if (subsets.contains(oneOff.getPatchID())) {
                        tobe_active = true;
                    }
                }
            }
            // Such patches add their files to the map in the same key form as installed patches.
            if (tobe_active && oneOff.getPatchObject().isCbccPatch()) {
                FileMapping fileMapping = oneOff.getPatchObject().getFileMappingList();

                List<FileMapping.FileInfo> files = fileMapping.getFiles();
                for (FileMapping.FileInfo fileInfo : files) {
                    String mapKey = fileMapping.getAbsPathFile(fileInfo) + "_" + fileInfo.getCheckSum();
                    if (fileToPatchRefCount.containsKey(mapKey)) {
                        fileToPatchRefCount.get(mapKey).add(oneOff.getPatchID());
                    } else {
                        Set<String> patchIds = new HashSet<String>();
                        patchIds.add(oneOff.getPatchID());
                        fileToPatchRefCount.put(mapKey, patchIds);
                    }
                }
            }
        }
        // In debug mode the whole map is logged, one line per file key.
        if (OLogger.isDebug()) {
            StringBuilder sb = new StringBuilder();
            sb.append("CBCC: File to Patch mapping...\n");
            for (Map.Entry<String, Set<String>> entry : fileToPatchRefCount.entrySet()) {
                sb.append("File ");
                sb.append(entry.getKey());
                sb.append(" belongs to patches ");
                sb.append(entry.getValue());
                sb.append("\n");
            }

            OLogger.debug(sb.toString());
        }
        return fileToPatchRefCount;
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void cleanuparchives(String oracleHomePath) {
        try {
            // The start message goes straight to standard output, not through OLogger.
            System.out.println("Started : Util cleauparchives session");
            PatchArchiver patchArchiverObj = new PatchArchiver();
            boolean ok = patchArchiverObj.cleanuparchives(oracleHomePath);
            // A false result prints a warning and returns normally; only exceptions fail the
            // command.
            if (ok) {
                OLogger.println("Cleanuparchives from secondary storage is successful.");
            } else {
                OLogger.println("Util cleanuparchives session failed with warnings. "
                        + "Please check log for more details");
            }
        } catch (Exception e) {
            OLogger.println("UtilSession failed cleanuparchives");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void lsarchives(String oracleHomePath) {
        try {
            // Same pattern as cleanuparchives: false gives a warning, and exceptions are
            // rewrapped.
            System.out.println("Started : Util lsarchives session");
            ListArchives lsArchiverObj = new ListArchives();
            boolean ok = lsArchiverObj.lsArchives(oracleHomePath);
            if (ok) {
                OLogger.println("lsarchives is successful.");
            } else {
                OLogger.println("Util lsarchives session failed with warnings. Please check log for more details");
            }
        } catch (Exception e) {
            OLogger.println("UtilSession failed lsarchives");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void unarchive(String oracleHomePath) throws RuntimeException {
        // The write lock is taken only if no one holds it yet.
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            ArrayList<String> patchesList = OPatchEnv.getPatchesForUtilArchive();

            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("Unarchive given patches for given OH");

            // An empty patch list raises an error, which the catch below rewraps like any other
            // failure.
            if (patchesList.size() == 0) {
                throw new RuntimeException("Please provide valid patches."
                        + "Eg: unarchive -patches P1,..,Pn");
            }

            PatchArchiver patchArchiverObj = new PatchArchiver();
            boolean ok = patchArchiverObj.unarchive(oracleHomePath, patchesList);
            if (ok) {
                // Builds the hint path, for example home /u01/oh gives /u01/oh/OPatch/opatch.
                String opatchPath = oracleHomePath + File.separator + "OPatch" + File.separator + "opatch";
                OLogger.println("Unarchive  session is complete");
                OLogger.println("To clean up archives from custom storage "
                        + "path,Run the following command :'" + opatchPath
                        + " util cleanuparchives'");
            } else {
                // A false result prints a warning and does not throw.
                OLogger.println("Util unarchive session failed with warnings. Please check log for more details");
            }
        } catch (Exception e) {
            OLogger.println("UtilSession failed to unarchive the patches ");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void archive(String oracleHomePath) throws RuntimeException {
        OLogger.printlnOnLog("OUSession::archive()");
        // The write lock is taken only if not already held, and released in finally only in that
        // case.
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            ArrayList<String> patchesList = OPatchEnv.getPatchesForUtilArchive();

            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            if (patchesList.size() == 0) {
                throw new RuntimeException("Please provide valid patches");
            }
            // Storage is the .patch_storage directory under the home; the result holds the names
            // of its subdirectories that match the requested IDs.
            ArrayList<String> listOfPatchDirs = getPatchDirsFromGivenPatchList(
                    WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR), patchesList);

            String archive_dir = OPatchEnv.getPatchArchiveDir();

            // The -archive_dir option is required.
            if (archive_dir == null || archive_dir.equals("") || archive_dir.isEmpty()) {
                throw new RuntimeException("Please use '-archive_dir' option to point to the archive location.");
            }

            Path f = WrapperFactory.getNioServiceWrapper().getPath(archive_dir);

            // The archive directory must already exist, be a directory and be writable.
            if (!Files.exists(f) || !Files.isDirectory(f)) {
                OLogger.justlog(OLogger.SEVERE, "Provide valid archive directory ");
                throw new RuntimeException("Provide valid archive directory ");
            }
            if (!Files.isWritable(f)) {
                OLogger.justlog(OLogger.SEVERE, "Provide archive directory which has write permission ");
                throw new RuntimeException("Provide archive directory which has write permission ");
            }
            // Path.startsWith compares whole name elements, so /u01/oh/arch is refused for home
            // /u01/oh while /u01/oh2 is accepted.
            if ((Paths.get(archive_dir)).startsWith(WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath))) {
                OLogger.justlog(OLogger.SEVERE, "Archive directory should not be inside oracle_home");
                throw new RuntimeException("Archive directory should not be inside oracle_home");
            }

            PatchArchiver patchArchiverObj = new PatchArchiver();
            int result = patchArchiverObj.archive(oracleHomePath, patchesList, archive_dir, listOfPatchDirs);
            // A zero result means success, a positive one means finished with warnings, and a
            // negative one fails the command.
            if (result == 0) {
                OLogger.println("Patch archive operation completed successfully.");
                OLogger.justlog(OLogger.INFO, "Patch archive operation completed successfully.");
            } else if (result > 0) {
                OLogger.justlog(OLogger.WARNING, "Patch archive operation completed with warnings. Check logs for details.");
                OLogger.println("Patch archive operation completed with warnings. Check logs for details.");
            } else {
                OLogger.println("Patch archive operation failed.");
                OLogger.justlog(OLogger.SEVERE, "Patch archive operation failed.");
                throw new RuntimeException("Patch archive operation failed.");
            }
        } catch (Exception e) {
            OLogger.println("UtilSession failed to Archive the patches ");
            OLogger.justlog(OLogger.SEVERE, "UtilSession failed to Archive the patches ");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        } catch (Throwable t) {
            RuntimeException re = new RuntimeException(t.getMessage());
            throw re;
        } finally {
            if (!alreadyLocked) {
                rwServices.release();
            }
        }
    }

    /**
     * @param oracleHomePath
     */
    public static void deleteinactivepatches(String oracleHomePath) {
        OLogger.printlnOnConsole("Inactive Patches Cleanup option provided");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();
        // Tracks whether this method took the lock, so finally releases only a lock it owns.
        boolean lockedHere = false;
        try {
          if(!alreadyLocked) {
            rwServices.lock(oracleHomePath);
            lockedHere = true;
          }

          OLogger.println("Delete Inactive Patches .......");
          InactivePatchesUtil inactivePatchesUtil = new InactivePatchesUtil();
          // Report mode passes true to deletePatches; otherwise false.
          if(OPatchEnv.isReport()) {
            inactivePatchesUtil.deletePatches(true);
          } else {
            inactivePatchesUtil.deletePatches(false);
          }
        } catch(Exception e) {
          OLogger.println("Delete Inactive Patches failed");
          RuntimeException re = new RuntimeException(e.getMessage());
          re.setStackTrace(e.getStackTrace());
          throw re;
        } finally {
          if(lockedHere) {
            rwServices.release();
          }
        }
      }
      /**
       * @param oracleHomePath
       */
    
      public static void listorderedinactivepatches(String oracleHomePath) {
          OLogger.printlnOnConsole("List Inactive patches option provided");
          // Prints the ordered inactive patch list without taking the inventory lock.
          InactivePatchesUtil inactivePatchesUtil = new InactivePatchesUtil();
          inactivePatchesUtil.print();
      }
      /**
       * Name of the patch storage directory under the home, used by archive.
       */
      private static String  PATCH_STORAGE_DIR = ".patch_storage";

    /**
     *
     * @param patchStoragePath
     * @param patchesList
     * @return
     */
    private static ArrayList<String> getPatchDirsFromGivenPatchList(Path patchStoragePath, ArrayList<String> patchesList) {
        // Lists the storage subdirectories accepted by the ID filter and logs a warning for any
        // requested ID without a matching directory. An IO error is logged and whatever was
        // collected is returned.
        DirectoryStream.Filter<Path> dirFilter = getDirectoriesFilter(patchesList);

        ArrayList<String> listOfPatchDirs = new ArrayList<String>();
        List<String> invalidPatchesList = new ArrayList<String>();
        try {
            DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter);
            Iterator<Path> dirStreamItr = dirStream.iterator();
            // An empty match is only logged at FINE level; the empty list is still returned.
            if (null == dirStreamItr || false == dirStreamItr.hasNext()) {
                OLogger.log(OLogger.FINE,
                        "There is no patchID under patchStorageDir " + patchStoragePath.toAbsolutePath().toString());
            }
            while (dirStreamItr.hasNext()) {
                Path dir = dirStreamItr.next();
                listOfPatchDirs.add(dir.getFileName().toString());
            }
            // An ID is valid when some collected directory name starts with it, for example "123"
            // with "123_456".
            for (String patch : patchesList) {
                boolean validPatch = false;
                for (String patchDir : listOfPatchDirs) {
                    if (patchDir.startsWith(patch)) {
                        validPatch = true;
                    }
                }
                if (!validPatch) {
                    invalidPatchesList.add(patch);
                }
            }
            // Invalid IDs only produce a warning; archiving goes ahead with the valid ones.
            if (invalidPatchesList.size() > 0) {
                OLogger.justlog(OLogger.WARNING, "Following patches are invalid/not available in the .patch_storage dir : "
                        + invalidPatchesList.toString());
            }
        } catch (IOException e1) {
            OLogger.log(OLogger.SEVERE, e1.getMessage());
        }
        return listOfPatchDirs;
    }

    /**
     *
     * @param patchIds
     * @return
     */
    private static DirectoryStream.Filter<Path> getDirectoriesFilter(final ArrayList<String> patchIds) {

        // Accepts a directory whose name starts with a requested ID followed by "_". For example,
        // ID "123" accepts "123_9" but not "1234_9".
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                for (String patchId : patchIds) {
                    if ((Files.isDirectory(entry) && (entry.getFileName().toString().startsWith(patchId + "_")))) {
                        return true;
                    }
                }
                return false;
            }
        };
        return filter;
    }

/**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void obfuscate(String oracleHomePath) throws RuntimeException {
        OLogger.println("PS Obfuscate OPtion provided");
        // The write lock is taken only when not already held.
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            ArrayList<String> patchesList = OPatchEnv.getPatchesForUtilObfuscation();

            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("Obfuscate patch storage .......");

            // An empty patch list processes the whole patch storage; otherwise only the listed
            // patches are processed.
            if (patchesList.size() == 0) {
                ObfuscationUtil.obfuscatePatchStorage();
            } else {
                ObfuscationUtil.obfuscatePatchStorage(patchesList);
            }
        }
        catch (Exception e) {
            OLogger.println("Obfuscate failed");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void deobfuscate(String oracleHomePath) throws RuntimeException {
        OLogger.println("PS De-Obfuscate OPtion provided");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            ArrayList<String> patchesList = OPatchEnv.getPatchesForUtilObfuscation();

            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("De-Obfuscate patch storage .......");

            // Same rule as the forward operation: an empty list covers the whole patch storage.
            if (patchesList.size() == 0) {
                ObfuscationUtil.deobfuscatePatchStorage();
            } else {
                ObfuscationUtil.deobfuscatePatchStorage(patchesList);
            }
        }
        catch (Exception e) {
            OLogger.println("De-Obfuscate failed");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void obfuscateverify(String oracleHomePath) throws RuntimeException {
        OLogger.println("PS ObfuscateVerify OPtion provided");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            ArrayList<String> patchesList = OPatchEnv.getPatchesForUtilObfuscation();

            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("ObfuscateVerify patches in patch storage .......");

            // With no patches given, only a note is printed; there is no default of checking
            // everything.
            if (patchesList.size() == 0) {
                OLogger.println("No patches provided. Please provide a list of patches to verify");
            } else {
                ObfuscationUtil.obfuscateVerify(patchesList);
            }
        }
        catch (Exception e) {
            OLogger.println("ObfuscateVerify failed");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void obfuscatefile(String oracleHomePath) throws RuntimeException {
        OLogger.println("ObfuscateFile OPtion provided");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            // The file location comes from OPatchEnv; a null or empty value prints a note instead
            // of failing.
            String fileLoc = OPatchEnv.getFileLoc();
            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("obfuscate a file .......");

            if ((null != fileLoc) && (fileLoc.length() > 0)) {
                ObfuscationUtil.obfuscateFile(fileLoc);
            } else {
                OLogger.println("File location is not specified. Please provide file location.");
            }
        }
        catch (Exception e) {
            OLogger.println("ObfuscateFile failed");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     *
     * @param oracleHomePath
     * @throws RuntimeException
     */
    public static void deobfuscatefile(String oracleHomePath) throws RuntimeException {
        OLogger.println("deobfuscateFile OPtion provided");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();
        boolean alreadyLocked = rwServices.isLocked();

        try {
            String fileLoc = OPatchEnv.getFileLoc();
            if (!alreadyLocked) {
                rwServices.lock(oracleHomePath);
            }

            OLogger.println("debfuscate a file .......");

            if ((null != fileLoc) && (fileLoc.length() > 0)) {
                ObfuscationUtil.deobfuscateFile(fileLoc);
            } else {
                OLogger.println("File location is not specified. Please provide file location.");
            }
        }
        catch (Exception e) {
            OLogger.println("deobfuscateFile failed");
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }
}
