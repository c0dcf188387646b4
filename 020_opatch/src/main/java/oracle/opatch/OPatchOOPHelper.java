/*
 * Stages a copy of an Oracle home's tooling under <Oracle home>/.patch_storage so OPatch can be
 * restarted from that copy, then builds the script that performs the restart. launchOOP drives the
 * flow: it removes leftover temp folders, creates an oracle-home-* folder through
 * createTempFolder, copies the OPatch home, OUI directory and Java home when they sit under the
 * Oracle home, copies the class-path files reached from OPatch's class loader and jar manifests,
 * and ends by throwing OPatchRestartException holding the three new homes. invokeOPatch turns
 * those homes and the original arguments into a sh or batch script saved as oop_temp under the log
 * directory, setting ORACLE_HOME, PATH, JAVA_HOME, OOP_TEMP_OH and OOP_RESTART_CMD. When
 * OOP_TEMP_OH names an existing path, loadExternalLibs copies further class-path entries into it
 * and updateClassPath rewrites java.class.path to point there. All state is static: the args
 * field, environment variables and system properties.
 */
package oracle.opatch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.NioDeleteOnExitHook;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Every member is static. OPatchException is unchecked, since copyOUI and the lookup helpers throw
 * it without declaring it, so callers see it even where no throws clause is shown.
 */
public class OPatchOOPHelper {
    /**
     * Base script name; invokeOPatch adds .cmd or .bat on Windows, and elsewhere tries the bare
     * name before adding .sh.
     */
    private static final String FILE_OPATCH_SCRIPT = "opatch";
    /**
     * Variable the generated script sets to the temp Oracle home; loadExternalLibs and
     * updateClassPath act only when it names an existing path.
     */
    private static final String ENV_TEMP_ORACLE_HOME = "OOP_TEMP_OH";
    /**
     * Written only into the non-Windows script, where it holds the same temp Java home as
     * JAVA_HOME.
     */
    private static final String ENV_TEMP_JAVA_HOME = "OOP_TEMP_JAVA";
    /**
     * Holds the full restart command line, quoted as one value in both script flavours.
     */
    private static final String ENV_RESTART_CMD = "OOP_RESTART_CMD";

    /**
     * Process-wide value that stays null until setArgs is called; nothing else in this class
     * writes it.
     */
    private static String[] args = null;

    public static String[] getArgs() {
        return args;
    }

    public static void setArgs(String[] args) {
        OPatchOOPHelper.args = args;
    }

    /**
     * Returns the OPatchEnv value only when it is non-empty and the path exists; otherwise throws
     * instead of returning null.
     */
    public static String getOPatchHomePath() throws IOException {
        String loc = OPatchEnv.getOPatchHome();
        if (loc == null || loc.isEmpty() || !Files.exists(WrapperFactory
                .getNioServiceWrapper().getPath(loc))) {
            throw new OPatchException("Can not find opatch home.");
        }
        return loc;
    }

    /**
     * Falls back step by step and never throws: the JDK location, then the JRE location, each used
     * only if non-empty and existing, and finally the running JVM's java.home, which is returned
     * without an existence check.
     */
    public static String getJavaHomePath() {
        String loc = OPatchEnv.getJdkLoc();
        if (loc == null || loc.isEmpty() || !Files.exists(WrapperFactory
                .getNioServiceWrapper().getPath(loc))) {
            loc = OPatchEnv.getJreLoc();
            if (loc == null || loc.isEmpty() || !Files.exists(WrapperFactory
                    .getNioServiceWrapper().getPath(loc))) {
                loc = System.getProperty("java.home");
            }
        }
        return loc;
    }

    /**
     * Joins the process PATH with the OPatch.PATH system property using the platform separator;
     * for example PATH=/usr/bin and OPatch.PATH=/opt/tools gives /usr/bin:/opt/tools on Unix. An
     * unset or empty property leaves PATH alone.
     */
    public static String getExecutablePath() {
        StringBuffer path = new StringBuffer();
        path.append(System.getenv("PATH"));
        String pathProperty = System.getProperty("OPatch.PATH");
        if (pathProperty != null && !pathProperty.isEmpty()) {
            path.append(File.pathSeparator).append(pathProperty);
        }
        return path.toString();
    }

    /**
     * Same rule as getOPatchHomePath: a missing, empty or non-existent OUI location raises
     * OPatchException.
     */
    public static String getOUIPath() {
        String loc = OPatchEnv.getOUILocation();
        if (loc == null || loc.isEmpty() || !Files.exists(WrapperFactory
                .getNioServiceWrapper().getPath(loc))) {
            throw new OPatchException("Can not find oui.");
        }
        return loc;
    }

    /**
     * Fills pathSet with absolute, normalized paths of file: URLs from this loader and every
     * ancestor loader, plus jars named in those jars' manifest Class-Path, and returns the same
     * set it was given so results accumulate across calls.
     */
    public static Set<String> getDependencies(ClassLoader classLoader,
                                              Path limitDir, Set<String> pathSet) throws IOException {
        // limitDir may be null, meaning no restriction; if given it must be an existing directory.
        // A null loader or set is rejected.
        if (classLoader == null || limitDir != null && !(Files.exists(limitDir) && Files.isDirectory(limitDir)) || pathSet == null) {
            throw new OPatchException("Parameters given are invalid.");
        }
        // Loaders that are not URLClassLoader contribute nothing, and their parents are not
        // visited either, because this return comes before the parent walk.
        if (!URLClassLoader.class.isAssignableFrom(classLoader.getClass())) {
            return pathSet;
        }

        String limitPath = limitDir == null ? null : limitDir
                .toAbsolutePath().normalize().toString();
        URL[] urls = ((URLClassLoader) classLoader).getURLs();
        if (urls != null && urls.length > 0) {
            for (URL url : urls) {
                // Entries with other protocols, such as jar: or http:, are skipped.
                if (url.getProtocol().equals("file")) {
                    String urlPath = url.getPath();
                    // On Windows a file URL path looks like /C:/app/lib/x.jar; the leading slash
                    // is dropped so the path becomes C:/app/lib/x.jar and can be parsed.
                    if (OPatchEnv.isWindows())
                    {
                        urlPath = urlPath.replace("\\", "/");
                        urlPath = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
                    }
                    Path filePath = WrapperFactory.getNioServiceWrapper()
                            .getPath(urlPath);
                    String fileLoc = filePath.toAbsolutePath().normalize()
                            .toString();
                    // A path is added before its manifest is walked, so a jar reached again
                    // through its own Class-Path chain is found in the set and not walked twice.
                    if (Files.exists(filePath) && !pathSet.contains(fileLoc)) {
                        pathSet.add(fileLoc);
                        if (fileLoc.toLowerCase().endsWith(".jar")) {
                            JarFile jarFile = new JarFile(fileLoc);
                            getDependencies(jarFile, limitDir, pathSet);
                            jarFile.close();
                        }
                        // The limit check runs only after the manifest walk, so a jar outside
                        // limitDir is dropped from the result but the entries under limitDir that
                        // its manifest names are kept.
                        if (limitPath != null && !fileLoc.startsWith(limitPath)) {
                            pathSet.remove(fileLoc);// remove path that is not under limit dir
                        }
                    }
                }
            }
        }
        // The parent chain is walked last and shares the same set, so a path already found below
        // is not added or walked again.
        ClassLoader parentClassLoader = classLoader.getParent();

        if (parentClassLoader != null) {
            getDependencies(parentClassLoader, limitDir, pathSet);
        }
        return pathSet;
    }

    /**
     * Reads the jar's manifest Class-Path and resolves each entry against the jar's own directory;
     * for /oh/OPatch/jlib/a.jar with Class-Path "b.jar ../lib/c.jar" this yields
     * /oh/OPatch/jlib/b.jar and /oh/OPatch/lib/c.jar. Results go into pathSet, which is also
     * returned.
     */
    public static Set<String> getDependencies(JarFile jarFile,
                                              Path limitDir, Set<String> pathSet) throws IOException {
        if (jarFile == null || limitDir != null && !(Files.exists(limitDir) && Files.isDirectory(limitDir)) || pathSet == null) {
            throw new OPatchException("Parameters given are invalid.");
        }
        String limitPath = limitDir == null ? null : limitDir
                .toAbsolutePath().normalize().toString();
        String parentPath = WrapperFactory.getNioServiceWrapper()
                .getPath(jarFile.getName()).getParent().toAbsolutePath()
                .normalize().toString();
        Manifest manifest = jarFile.getManifest();
        if (manifest != null) {
            Attributes attributes = manifest.getMainAttributes();
            if (attributes != null) {
                String classpath = attributes
                        .getValue(Attributes.Name.CLASS_PATH);
                if (classpath != null) {
                    // Class-Path entries are separated by runs of whitespace, so several spaces or
                    // a line break between names still split correctly.
                    String[] relativeFilePaths = classpath.split("\\s+");
                    for (String relativeFilePath : relativeFilePaths) {
                        Path file = WrapperFactory.getNioServiceWrapper()
                                .getPath(parentPath, relativeFilePath);
                        if (Files.exists(file)
                                && !pathSet.contains(file.toAbsolutePath()
                                .normalize().toString())) {
                            String filePath = file.toAbsolutePath().normalize()
                                    .toString();
                            pathSet.add(filePath);
                            if (filePath.toLowerCase().endsWith(".jar")) {
                                JarFile newJarFile = null;
                                // An unreadable jar is logged as a warning and skipped; the
                                // continue also skips the limit check below, so its path stays in
                                // pathSet.
                                try {
                                    newJarFile = new JarFile(filePath);
                                } catch (Exception ex) {
                                    OLogger.printlnOnLog(OLogger.WARNING,
                                            "invalid jar file : " + filePath);
                                    OLogger.printlnOnLog(OLogger.WARNING, ex.getMessage());
                                    continue;
                                }
                                getDependencies(newJarFile, limitDir, pathSet);
                                newJarFile.close();
                            }
                            // As in the class-loader walk, the limit is applied after recursion so
                            // nested entries under limitDir survive even if this jar does not.
                            if (limitPath != null
                                    && !filePath.startsWith(limitPath)) {
                                pathSet.remove(filePath);
                            }
                        }
                    }
                }
            }
        }
        return pathSet;
    }

    /**
     * Splits a class-path string on the platform separator and keeps each non-empty entry that
     * exists, normalized to an absolute path; unlike getDependencies it does not follow jar
     * manifests. With a limit, only entries whose path begins with the limit path are kept.
     */
    public static Set<String> getClassFiles(String classpath, Path limitDir) throws IOException {
        if (classpath == null || classpath.isEmpty() || limitDir != null && !(Files.exists(limitDir) && Files.isDirectory(limitDir))) {
            throw new OPatchException("Parameters given are invalid.");
        }
        Set<String> pathSet = new HashSet<>();
        String limitPath = limitDir == null ? null : limitDir
                .toAbsolutePath().normalize().toString();
        String[] classFilePaths = classpath.split(File.pathSeparator);
        for (String classFilePath : classFilePaths) {
            Path classFile = WrapperFactory.getNioServiceWrapper().getPath(classFilePath);
            if (classFilePath != null && !classFilePath.isEmpty() &&
                    Files.exists(classFile)) {
                String classFileAbsolutePath = classFile.toAbsolutePath().normalize().toString();
                if (limitPath == null || classFileAbsolutePath.startsWith(limitPath))
                    pathSet.add(classFileAbsolutePath);
            }
        }
        return pathSet;
    }

    /**
     * Both source and destination are chosen automatically: the OPatch home from OPatchEnv and a
     * fresh opatch-home-* temp folder.
     */
    public static Path copyOPatchHome()
            throws IOException {
        return copyOPatchHome(null);
    }

    public static Path copyOPatchHome(Path dstHome)
            throws IOException {
        return copyOPatchHome(null, dstHome);
    }

    /**
     * A null or non-existent srcHome falls back to the configured OPatch home. dstHome is handled
     * in three ways: null makes a temp folder, a missing path is created, and an existing
     * non-directory is rejected. The boolean from copyRecurse is treated as a failure flag: true
     * raises OPatchException.
     */
    public static Path copyOPatchHome(Path srcHome, Path dstHome)
            throws IOException {
        if (srcHome == null || !Files.exists(srcHome)) {
            srcHome = WrapperFactory.getNioServiceWrapper().getPath(getOPatchHomePath());
        }
        if (dstHome == null) {
            try {
                dstHome = createTempFolder("opatch-home");
            } catch (IOException e) {
                throw new OPatchException("Can not find destination opatch home.");
            }
        } else if (!Files.exists(dstHome)) {
            Files.createDirectories(dstHome);
        } else if (!Files.isDirectory(dstHome)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        boolean copyFailed = SystemCall.copyRecurse(srcHome, dstHome, false, false);
        if (!copyFailed) {
            OLogger.printlnOnLog("OOP: copy opatch home from " + srcHome + " to " + dstHome + " succeed");
        } else {
            throw new OPatchException("Errors occurred while copying files. Check log file for more details");
        }
        return dstHome;
    }

    /**
     * Copies every file reached from the class's loader chain into a fresh opatch-dependencies-*
     * temp folder, with no limit.
     */
    public static Path copyDependencies(Class<?> clazz)
            throws IOException {
        return copyDependencies(clazz, null);
    }

    public static Path copyDependencies(Class<?> clazz, Path dstDir)
            throws IOException {
        return copyDependencies(clazz, null, dstDir);
    }

    /**
     * Collects dependencies into a fresh set for each call, so nothing carries over between calls,
     * then copies them with the same limit used for collection.
     */
    public static Path copyDependencies(Class<?> clazz, Path limitDir, Path dstDir)
            throws IOException {
        if (limitDir != null && !(Files.exists(limitDir) && Files.isDirectory(limitDir))) {
            throw new OPatchException("Parameters given are invalid.");
        }
        if (dstDir == null) {
            try {
                dstDir = createTempFolder("opatch-dependencies");
            } catch (IOException e) {
                throw new OPatchException("Can not find destination folder.");
            }
        } else if (!Files.exists(dstDir)) {
            Files.createDirectories(dstDir);
        } else if (!Files.isDirectory(dstDir)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        Set<String> pathSet = new HashSet<>();
        getDependencies(clazz.getClassLoader(), limitDir, pathSet);
        copyClassFiles(pathSet, limitDir, dstDir);
        return dstDir;
    }

    public static Path copyClassFiles(String classpath)
            throws IOException {
        return copyClassFiles(classpath, null);
    }

    public static Path copyClassFiles(String classpath, Path dstDir)
            throws IOException {
        return copyClassFiles(classpath, null, dstDir);
    }

    /**
     * A null class path is an error, but an empty one returns dstDir as given, possibly null,
     * without creating any folder. The empty check comes first, so an invalid limitDir is not
     * reported for an empty class path.
     */
    public static Path copyClassFiles(String classpath, Path limitDir, Path dstDir)
            throws IOException {
        if (classpath == null) {
            throw new OPatchException("Parameters given are invalid.");
        }
        if (classpath.isEmpty()) {
            return dstDir;
        }
        if (limitDir != null && !(Files.exists(limitDir) && Files.isDirectory(limitDir))) {
            throw new OPatchException("Parameters given are invalid.");
        }
        if (dstDir == null) {
            try {
                dstDir = createTempFolder("opatch-dependencies");
            } catch (IOException e) {
                throw new OPatchException("Can not find destination folder.");
            }
        } else if (!Files.exists(dstDir)) {
            Files.createDirectories(dstDir);
        } else if (!Files.isDirectory(dstDir)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        Set<String> pathSet = getClassFiles(classpath, limitDir);
        copyClassFiles(pathSet, limitDir, dstDir);
        return dstDir;
    }

    /**
     * Maps each source path to a destination under dstDir and copies it. With a limit, the limit
     * prefix is swapped for dstDir so the layout is mirrored: limit /u01/oh, dstDir
     * /u01/oh/.patch_storage/oracle-home-X and source /u01/oh/jlib/x.jar give
     * /u01/oh/.patch_storage/oracle-home-X/jlib/x.jar. An empty set returns dstDir untouched.
     */
    private static Path copyClassFiles(Set<String> pathSet, Path limitDir, Path dstDir)
            throws IOException {
        if (pathSet == null) {
            throw new OPatchException("Parameters given are invalid.");
        }

        if (pathSet.isEmpty()) {
            return dstDir;
        }
        String replacePath = dstDir.toAbsolutePath().normalize().toString();
        String limitPath = limitDir == null ? null : limitDir.toAbsolutePath().normalize().toString();
        // replaceFirst treats its first argument as a regex, so dots, backslashes and other
        // metacharacters in the limit path are escaped to match literally.
        String limitPathRegex = limitPath == null ? null : limitPath.replace("\\", "\\\\").replace(".", "\\.").replace("*", "\\*").replace("$", "\\$").replace("+", "\\+").replace("?", "\\?")
                .replace("|", "\\|").replace("(", "\\(").replace(")", "\\)");
        // The replacement is escaped as well, because in a replacement string a backslash quotes
        // the next character and $ starts a group reference; quoted characters come out as
        // themselves.
        replacePath = replacePath == null ? null :
                replacePath.replace("\\", "\\\\").
                        replace(".", "\\.").
                        replace("*", "\\*").
                        replace("$", "\\$").
                        replace("+", "\\+").
                        replace("?", "\\?").
                        replace("|", "\\|").
                        replace("(", "\\(").
                        replace(")", "\\)");
        for (Iterator<String> iterator = pathSet.iterator(); iterator.hasNext(); ) {
            String srcPath = iterator.next();
            // Entries outside the limit are skipped here as well as during collection, since
            // callers may pass any set.
            if (limitPath == null || srcPath.startsWith(limitPath)) {
                String dstPath;
                if (limitPathRegex == null) {
                    dstPath = replacePath + File.separator + srcPath.replaceFirst(":", "");
                } else {
                    dstPath = srcPath.replaceFirst(limitPathRegex, replacePath);
                }
                Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dstPath);
                // Existing destinations are left as they are, so files already copied, for example
                // with the OPatch home, are not copied again.
                if (!Files.exists(dstFile)) {
                    boolean copyFailed = SystemCall.copyRecurse(WrapperFactory.getNioServiceWrapper().getPath(srcPath), dstFile, false, false);
                    if (!copyFailed) {
                        OLogger.printlnOnLog(OLogger.INFO, "OOP: copy class file from " + srcPath + " to" + dstPath + " succeed");
                    } else {
                        // The first failed copy aborts the loop; files copied before it stay in
                        // place.
                        throw new OPatchException("Errors occurred while copying files. Check log file for more details");
                    }
                }
            }
        }
        return dstDir;
    }

    /**
     * Copies the Java home chosen by getJavaHomePath into a fresh java-home-* temp folder.
     */
    public static Path copyJavaHome()
            throws IOException {
        return copyJavaHome(null);
    }

    public static Path copyJavaHome(Path dstHome)
            throws IOException {
        return copyJavaHome(null, dstHome);
    }

    /**
     * Same source fallback and destination rules as copyOPatchHome, with getJavaHomePath supplying
     * the default source; a true result from copyRecurse raises OPatchException.
     */
    public static Path copyJavaHome(Path srcHome, Path dstHome)
            throws IOException {
        if (srcHome == null || !Files.exists(srcHome)) {
            srcHome = WrapperFactory.getNioServiceWrapper().getPath(getJavaHomePath());
        }
        if (dstHome == null) {
            try {
                dstHome = createTempFolder("java-home");
            } catch (IOException e) {
                throw new OPatchException("Can not find destination Java home.");
            }
        } else if (!Files.exists(dstHome)) {
            Files.createDirectories(dstHome);
        } else if (!Files.isDirectory(dstHome)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        boolean copyFailed = SystemCall.copyRecurse(srcHome, dstHome, false, false);
        if (!copyFailed) {
            OLogger.printlnOnLog("OOP: copy java home from " + srcHome + " to " + dstHome + " succeed");
        } else {
            throw new OPatchException("Errors occurred while copying files. Check log file for more details");
        }
        return dstHome;
    }

    /*
     * copy OUI to destination directory
     * @param dst destination directory holder
     * @return destination directory
     */
    public static Path copyOUI() {
        return copyOUI(null);
    }

    public static Path copyOUI(Path dst) {
        return copyOUI(null, dst);
    }

    /**
     * Unlike the other copy methods, a failure to create a missing destination is only logged at
     * debug level and the copy still runs, so any error surfaces through copyRecurse's failure
     * flag.
     */
    public static Path copyOUI(Path src, Path dst) {
        if (src == null || !Files.exists(src)) {
            src = WrapperFactory.getNioServiceWrapper().getPath(getOUIPath());
        }
        if (dst == null) {
            try {
                dst = createTempFolder("oui");
            } catch (IOException e) {
                throw new OPatchException("Can not find destination oui.");
            }
        } else if (!Files.exists(dst)) {
            try {
                Files.createDirectories(dst);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        } else if (!Files.isDirectory(dst)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        boolean copyFailed = SystemCall.copyRecurse(src, dst, false, false);
        if (!copyFailed) {
            OLogger.printlnOnLog("OOP: copy oui directory from " + src + " to " + dst + " succeed");
        } else {
            throw new OPatchException("Errors occurred while copying files. Check log file for more details");
        }
        return dst;
    }

    /**
     * Always places the folder under the default parent, <Oracle home>/.patch_storage.
     */
    public static Path createTempFolder(String foldername)
            throws IOException {
        return createTempFolder(foldername, null);
    }

    /**
     * Builds a folder named <name>-<millis><random 0..399> under parentDir; for name "a/b:c",
     * millis 1234567890123 and random 37 the name is a_bc-123456789012337. A null or empty name
     * becomes opatch-temp.
     */
    private static Path createTempFolder(String foldername, Path parentDir)
            throws IOException {
        Path oracleHome = null;
        String oracleHomePath = null;
        try {
            oracleHome = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOracleHome());
            oracleHomePath = oracleHome.toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            oracleHomePath = null;
        }

        if (foldername == null || foldername.isEmpty()) {
            foldername = "opatch-temp";
        } else {
            // Slashes and backslashes become underscores and colons are dropped, so the name
            // cannot add path levels or a drive.
            foldername = foldername.replace("/", "_").replace("\\", "_").replace(":", "");
        }
        // Any missing or non-directory parent is replaced by the Oracle home's .patch_storage,
        // created if needed; deleteOOPStaleEntries later scans that same directory.
        if (parentDir == null || !Files.exists(parentDir) || !Files.isDirectory(parentDir)) {
            parentDir = oracleHome.resolve(".patch_storage");
            Files.createDirectories(parentDir);
        }
        // The folder is refused only when the parent is neither writable nor executable.
        if (!Files.isWritable(parentDir) && !Files.isExecutable(parentDir)) {
            throw new IOException("Cannot create temp folder within "
                    + parentDir.toAbsolutePath().toString()
                    + " which is not writable/executable.");
        }
        StringBuffer folderName = new StringBuffer();
        OLogger.printlnOnLog(OLogger.INFO, "OOP: temporary stage directory :" + parentDir);

        folderName.append(foldername)
                .append("-")
                .append(System.currentTimeMillis())
                .append((new Random()).nextInt(400));
        Path tempFolder = WrapperFactory.getNioServiceWrapper().getPath(parentDir.toString(),
                folderName.toString());
        // A name collision with an existing directory reuses it silently; a collision with a plain
        // file is an error.
        if (!Files.exists(tempFolder)) {
            try {
                Files.createDirectories(tempFolder);
                OLogger.printlnOnLog(OLogger.INFO, "OOP: temporary folder "
                        + tempFolder + " created successfully");
            } catch (Exception e) {
                throw new IOException(
                        "Cannot create temp folder at "
                                + tempFolder.toAbsolutePath().toString());
            }
        } else {
            if (!Files.isDirectory(tempFolder)) {
                throw new IOException("Cannot create temp folder at " + tempFolder.toAbsolutePath().toString()
                        + " because existing location is not a directory.");
            }
        }
        // Every folder returned, new or reused, is handed to NioDeleteOnExitHook.
        NioDeleteOnExitHook.add(tempFolder);
        return tempFolder;
    }

    /*
     * loading external required classes into temp working oracle home
     * @param classpath classpath whose entries under oracle home are copied
     */
    public static void loadExternalLibs(String classpath) {
        // Does nothing unless OOP_TEMP_OH names an existing path and the Oracle home resolves;
        // then entries of the given class path under the Oracle home are copied into the temp home
        // at the same relative locations. Copy failures are rethrown as OPatchException.
        String tempOracleHomePath = System.getenv(ENV_TEMP_ORACLE_HOME);
        Path oracleHome = null;
        String oracleHomePath = null;
        try {
            oracleHome = WrapperFactory.getNioServiceWrapper()
                    .getPath(OPatchEnv.getOracleHome());
            oracleHomePath = oracleHome.toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            oracleHomePath = null;
        }
        if (tempOracleHomePath != null && !tempOracleHomePath.isEmpty()
                && Files.exists(WrapperFactory.getNioServiceWrapper()
                .getPath(tempOracleHomePath))
                && oracleHomePath != null && !oracleHomePath.isEmpty()) {
            try {
                copyClassFiles(classpath, oracleHome,
                        WrapperFactory.getNioServiceWrapper().getPath(tempOracleHomePath));
            } catch (IOException e) {
                throw new OPatchException("Errors occurred while copying class files during OOP.");
            }
        }
    }

    /*
     * update classpath replace original oracle home with that of under temp oracle home dir
     */
    public static String updateClassPath() {
        // With the same guard as loadExternalLibs, escapes the Oracle home path for regex use and
        // rewrites the class path; otherwise it returns java.class.path unchanged and sets
        // nothing.
        String tempOracleHomePath = System.getenv(ENV_TEMP_ORACLE_HOME);
        String oracleHomePath = null;
        try {
            Path oracleHome = WrapperFactory.getNioServiceWrapper()
                    .getPath(OPatchEnv.getOracleHome());
            oracleHomePath = oracleHome.toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            oracleHomePath = null;
        }
        if (tempOracleHomePath != null && !tempOracleHomePath.isEmpty()
                && Files.exists(WrapperFactory.getNioServiceWrapper()
                .getPath(tempOracleHomePath))
                && oracleHomePath != null && !oracleHomePath.isEmpty()) {
            String oracleHomePathRegex = oracleHomePath.replace("\\", "\\\\").replace(".", "\\.").replace("*", "\\*").replace("$", "\\$").replace("+", "\\+").replace("?", "\\?")
                    .replace("|", "\\|").replace("(", "\\(").replace(")", "\\)");
            return updateClassPath(oracleHomePathRegex, tempOracleHomePath);
        }
        return System.getProperty("java.class.path");
    }

    /*
     * updating classpath according to the prefix reg inputted
     * @param regex regex that needs to be replaced
     * @param replacement replacement for the first match in each entry
     */
    public static String updateClassPath(String regex, String replacement) {
        // Normalizes every class-path entry to an absolute path and replaces the first match of
        // regex in it. For Oracle home /u01/oh and temp home /t/oh, /u01/oh/OPatch/x.jar becomes
        // /t/oh/OPatch/x.jar, while entries that do not match stay as they are. The result ends
        // with a trailing separator and is stored back into java.class.path.
        String classpath = System.getProperty("java.class.path");
        StringBuffer newClassPath = new StringBuffer();
        String[] classFilePaths = classpath.split(File.pathSeparator);
        for (String classFilePath : classFilePaths) {
            String classFileAbsolutePath = WrapperFactory.getNioServiceWrapper().getPath(classFilePath).toAbsolutePath().normalize().toString();
            newClassPath.append(classFileAbsolutePath.replaceFirst(regex, replacement))
                    .append(File.pathSeparator);
        }
        String newclasspath = newClassPath.toString();
        System.setProperty("java.class.path", newclasspath);
        return newclasspath;
    }

    /**
     * Locates the launcher script in the temp OPatch home, rebuilds the command line for it, and
     * writes a script that sets the environment and the restart command. It does not start any
     * process itself.
     */
    public static void invokeOPatch(Path tempOracleHome, Path tempOpatchHome, Path tempJavaHome, Collection<String> args)
            throws IOException {
        if (tempOpatchHome == null || !Files.exists(tempOpatchHome) || tempJavaHome == null || !Files.exists(tempJavaHome)) {
            throw new OPatchException("Parameters given are invalid.");
        }
        Path opatchScriptFile;
        String opatchHomePath = tempOpatchHome.toAbsolutePath().normalize().toString();
        // Lookup order is opatch.cmd then opatch.bat on Windows, and opatch then opatch.sh
        // elsewhere; the assignments inside the conditions leave opatchScriptFile at the last name
        // tried, which is the one that exists when no exception is thrown.
        if (OPatchEnv.isWindows()) {
            if (!Files.exists(opatchScriptFile = WrapperFactory.getNioServiceWrapper().getPath
                    (opatchHomePath, FILE_OPATCH_SCRIPT + ".cmd")) &&
                    !Files.exists(opatchScriptFile = WrapperFactory.getNioServiceWrapper().getPath(opatchHomePath, FILE_OPATCH_SCRIPT + ".bat"))) {
                throw new OPatchException("Can not find opatch executable script.");
            }
        } else {
            if (!Files.exists(opatchScriptFile = WrapperFactory.getNioServiceWrapper().getPath(
                    opatchHomePath, FILE_OPATCH_SCRIPT)) &&
                    !Files.exists(opatchScriptFile = WrapperFactory.getNioServiceWrapper().getPath(opatchHomePath, FILE_OPATCH_SCRIPT + ".sh"))) {
                throw new OPatchException("Can not find opatch executable script.");
            }
        }

        StringBuffer command = new StringBuffer();
        command.append(opatchScriptFile.toAbsolutePath().normalize().toString());
        String commandName = null;
        // The first argument is kept as the command name without filtering. Later, -oop is
        // dropped, -oh and its value are dropped, and the value after -jre is replaced by the temp
        // Java home; for example [apply, -oop, -oh, /u01/oh, -jre, /usr/java, -silent] becomes
        // "<script> apply -jre <temp java> -silent".
        if (args != null && !args.isEmpty()) {
            Iterator<String> iterator = args.iterator();
            commandName = iterator.next();
            command.append(" ").append(commandName);
            while (iterator.hasNext()) {
                String arg = iterator.next();
                if (arg.equals("-oop")) {
                    continue;
                } else if (arg.equals("-oh")) {
                    iterator.next();
                    continue;
                }
                command.append(" ").append(arg);
                if (arg.equals("-jre")) {
                    command.append(" ").append
                            (tempJavaHome.toAbsolutePath().normalize().toString());
                    iterator.next();
                }
            }
        }
        // The Oracle home passed on is the one from OPatchEnv, not the temp copy, so the restarted
        // run still targets the original home.
        command.append(" -oh ").append(OPatchEnv.getOracleHome());
        // If command is apply rollback napply nrollback
        // log that user confirmation should be asked for
        if (commandName != null && (commandName.equals("apply") || commandName.equals("rollback") ||
                commandName.equals("napply") || commandName.equals("nrollback"))) {
            OLogger.printlnOnLog("OOP : Should ask for user confirmation to proceed ");
        }
        // -restart is always appended, after -oh.
        command.append(" -").append("restart");

        // Need to append logging related arguments to existing command line arguments
        String logSessionId = System.getProperty("CommonLog.LOG_SESSION_ID");
        // The current log session id is passed on so the restarted run can keep logging to the
        // same session.
        if (logSessionId != null && !logSessionId.isEmpty()) {
            command.append(" -log_session_id ").append(logSessionId);
        }

        String lineSeparator = System.getProperty("line.separator");
        StringBuffer envs = new StringBuffer();
        // The batch flavour uses set lines and wraps the whole OOP_RESTART_CMD assignment in
        // quotes; the sh flavour assigns each variable, quotes only the restart command's value,
        // adds OOP_TEMP_JAVA, and exports every variable.
        if (OPatchEnv.isWindows()) {
            envs.append("@echo off").append(lineSeparator)
                    .append("set ").append("ORACLE_HOME").append("=").append(OPatchEnv.getOracleHome()).append(lineSeparator)
                    .append("set ").append("PATH").append("=").append(getExecutablePath()).append(lineSeparator)
                    .append("set ").append("JAVA_HOME").append("=").append(tempJavaHome.toAbsolutePath().normalize().toString()).append(lineSeparator)
                    .append("set ").append(ENV_TEMP_ORACLE_HOME).append("=").append(tempOracleHome.toAbsolutePath().normalize().toString()).append(lineSeparator)
                    .append("set \"").append(ENV_RESTART_CMD).append("=").append(command.toString()).append("\"");
            OLogger.printlnOnLog("OOP: envionment variables configured");
            OLogger.printlnOnLog(envs.toString());
        } else {
            envs.append("#!/bin/sh").append(lineSeparator).append(lineSeparator)
                    .append("ORACLE_HOME").append("=").append(OPatchEnv.getOracleHome()).append(lineSeparator)
                    .append("PATH").append("=").append(getExecutablePath()).append(lineSeparator)
                    .append("JAVA_HOME").append("=").append(tempJavaHome.toAbsolutePath().normalize().toString()).append(lineSeparator)
                    .append(ENV_TEMP_ORACLE_HOME).append("=").append(tempOracleHome.toAbsolutePath().normalize().toString()).append(lineSeparator)
                    .append(ENV_TEMP_JAVA_HOME).append("=").append(tempJavaHome.toAbsolutePath().normalize().toString()).append(lineSeparator)
                    .append(ENV_RESTART_CMD).append("=\"").append(command.toString()).append("\"").append(lineSeparator).append(lineSeparator)
                    .append("export ").append("ORACLE_HOME").append(lineSeparator)
                    .append("export ").append("PATH").append(lineSeparator)
                    .append("export ").append("JAVA_HOME").append(lineSeparator)
                    .append("export ").append(ENV_TEMP_ORACLE_HOME).append(lineSeparator)
                    .append("export ").append(ENV_TEMP_JAVA_HOME).append(lineSeparator)
                    .append("export ").append(ENV_RESTART_CMD).append(lineSeparator);
            OLogger.printlnOnLog("OOP: envionment variables configured");
            OLogger.printlnOnLog(envs.toString());
        }
        // Errors while writing are reported on the console only, so invokeOPatch still returns
        // normally when the script could not be saved.
        writeIntoTempFile(envs.toString());
    }

    /*
     * write envs into temp file under the log directory
     */
    private static String writeIntoTempFile(String content) {
        String filePath = null;
        Path file = null;
        try {
            filePath =
                    OPatchEnv.getLogFileLocation(OPatchEnv.getOracleHome()) + File.separator + "oop_temp" +
                            (OPatchEnv.isWindows() ? ".bat" : ".out");
            file = WrapperFactory.getNioServiceWrapper().getPath(filePath);
            // An oop_temp left from an earlier run is removed first so createFile makes a fresh
            // one. On any failure the catch deletes the file and only reports to the console.
            Files.deleteIfExists(file);
            Files.createFile(file);
            OutputStream fos = Files.newOutputStream(file);
            // getBytes uses the platform default charset.
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            if (file != null && Files.exists(file)) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException e1) {
                    OLogger.debug(e1.getMessage());
                }
            }
            OLogger.printlnOnConsole("Errors occurred while operating oop temp file.");
        }
        return filePath;
    }

    /*
     * get OPatchRestartException from it cause chain
     * @param t throwable whose causes are searched
     */
    public static OPatchRestartException getOPatchRestartExceptionFromCauseChain(Throwable t) {
        OPatchRestartException e = null;
        if (t != null) {
            while ((t = t.getCause()) != null) {
                if (t instanceof OPatchRestartException) {
                    e = (OPatchRestartException) t;
                    break;
                }
            }
        }
        return e;
    }

    /**
     * Removes folders in <oracleHomePath>/.patch_storage whose lower-cased names start with
     * opatch-temp, java-home or oracle-home, the prefixes createTempFolder gets by default and
     * from copyJavaHome and launchOOP. Folders named opatch-home, opatch-dependencies or oui are
     * not matched.
     */
    public static void deleteOOPStaleEntries(String oracleHomePath) {
        OLogger.printlnOnLog("Delete the stale entries from home");

        String tempAppend = "/";
        if (OPatchEnv.isWindows())
            tempAppend = "\\";
        File path = new File(oracleHomePath + tempAppend + ".patch_storage");
        File[] dirNames = path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dirpath, String requiredName) {
                if (requiredName.toLowerCase().startsWith("opatch-temp") ||
                        requiredName.toLowerCase().startsWith("java-home") ||
                        requiredName.toLowerCase().startsWith("oracle-home")) {
                    return true;
                }
                return false;
            }
        });
        // If .patch_storage does not exist, listFiles returns null and this loop throws; launchOOP
        // catches that and only logs it.
        for (File f : dirNames) {
            OLogger.printlnOnLog("Delete stale entry:" + f.getName());
            SystemCall.deleteRecurse(WrapperFactory.getNioServiceWrapper().getPath(f.getAbsolutePath()), true);

        }
    }


    /*
     * launch opatch out of process
     */
    public static void launchOOP() throws IOException {
        // get source home
        Path srcJavaHome = WrapperFactory.getNioServiceWrapper().getPath(getJavaHomePath());
        // The source locations are resolved first; getOPatchHomePath and getOUIPath throw when
        // theirs is missing, so in that case nothing is deleted or copied.
        Path srcOPatchHome = WrapperFactory.getNioServiceWrapper().getPath(getOPatchHomePath());
        Path srcOracleHome = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOracleHome());
        Path srcOUI = WrapperFactory.getNioServiceWrapper().getPath(getOUIPath());

        String srcJavaHomePath = srcJavaHome.toAbsolutePath().normalize().toString();
        String srcOPatchHomePath = srcOPatchHome.toAbsolutePath().normalize().toString();
        String srcOracleHomePath = srcOracleHome.toAbsolutePath().normalize().toString();
        String srcOUIPath = srcOUI.toAbsolutePath().normalize().toString();

        // Cleanup runs before the new oracle-home folder is made, so it cannot remove the folder
        // this run creates, and any failure is only logged.
        try {
            deleteOOPStaleEntries(srcOracleHomePath);
        } catch (Exception e) {
            OLogger.printlnOnLog("Deletion of OOP related stale entries is failed" + e.getMessage());
        }

        // create destination temp oracle home under oracleHome/.patch_storage
        Path dstOracleHome = createTempFolder("oracle-home");

        // 1.copy opatch home
        // 2.copy oui
        // 3.copy java home
        // 4.copy required class files
        Path dstOPatchHome = null;
        // if opatch home is under oracle home
        if (srcOPatchHomePath.startsWith(srcOracleHomePath)) {
            // The OPatch home is copied into <temp>/OPatch only when it lies under the Oracle
            // home; otherwise the restart reuses the original OPatch home.
            dstOPatchHome = copyOPatchHome(dstOracleHome.resolve("OPatch"));
        } else {
            dstOPatchHome = srcOPatchHome;
        }
        // OUI is copied to <temp>/oui only when it lies under the Oracle home; its destination is
        // not kept because the restart exception does not carry it.
        if (srcOUIPath.startsWith(srcOracleHomePath)) {
            copyOUI(dstOracleHome.resolve("oui"));
        }
        Path dstJavaHome = null;
        // if jdk is under opatch home
        if (srcJavaHomePath.startsWith(srcOPatchHomePath)) {
            // A Java home inside the OPatch home is not copied on its own; its path is remapped
            // into the OPatch home copy, e.g. /u01/oh/OPatch/jre with copy /t/oh/OPatch becomes
            // /t/oh/OPatch/jre. If the OPatch home was not copied, the mapping leaves the path
            // unchanged.
            dstJavaHome = WrapperFactory.getNioServiceWrapper()
                    .getPath(srcJavaHomePath.replace(srcOPatchHomePath,
                            dstOPatchHome.toAbsolutePath().normalize().toString()));
            // if jdk is under oracle home
        } else if (srcJavaHomePath.startsWith(srcOracleHomePath)) {

            // A Java home elsewhere under the Oracle home is copied to the same relative place in
            // the temp home, e.g. /u01/oh/jdk becomes /t/oh/jdk.
            dstJavaHome = copyJavaHome(srcJavaHome,
                    WrapperFactory.getNioServiceWrapper().getPath(srcJavaHomePath.replace(srcOracleHomePath,
                            dstOracleHome.toAbsolutePath().normalize().toString())));
        } else {
            // A Java home outside the Oracle home gets its own java-home-* folder under
            // .patch_storage.
            dstJavaHome = copyJavaHome(srcJavaHome, null);
        }
        // Class-path files under the Oracle home reached from OPatch's class loader are mirrored
        // into the temp home; files already copied with the OPatch home exist there and are
        // skipped.
        copyDependencies(OPatch.class, srcOracleHome, dstOracleHome);
        // launchOOP never returns normally: success is signalled by this exception carrying the
        // temp Oracle, OPatch and Java homes, which getOPatchRestartExceptionFromCauseChain can
        // find when it arrives wrapped.
        throw new OPatchRestartException(dstOracleHome, dstOPatchHome, dstJavaHome);
    }
}
