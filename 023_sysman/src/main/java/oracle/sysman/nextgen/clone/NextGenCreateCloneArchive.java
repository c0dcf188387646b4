package oracle.sysman.nextgen.clone;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryUtil;
import com.oracle.cie.gdr.utils.ACLPermissionUtil;
import com.oracle.cie.gdr.utils.POSIXPermissionUtil;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.impl.InstallerBase;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixInstallUtil;
import oracle.sysman.oii.oiix.OiixPlatform;
import oracle.sysman.oii.oiix.OiixResourceBundle;

/**
 * This class is responsible for creating the Cloning archive. It reads its
 * inputs through the installer and packages the Oracle home into one or more
 * jar archives.
 */
public class NextGenCreateCloneArchive extends InstallerBase {

  private static final Logger _logger = Logger.getLogger(NextGenCreateCloneArchive.class.getName());
  /**
   * This separator is joined into regular expressions as the alternation operator.
   */
  private final String REGEX_OR_SEPARATOR = "|";
  /**
   * One mebibyte. Sizes given by the user in MB are multiplied by this value.
   */
  private final long MB = 1024l * 1024l;
  private final long DEFAULT_PACKAGE_SIZE = 4096l * MB;
  private boolean _ignoreDiskWarning = false;
  private String _oracleHome;
  private String _archiveLoc;
  private String _includeDirs;
  private File _oracleHomeFile;
  private File _archiveLocFile;
  private File _clonePermissionsFile;
  /**
   * This is static so that runCreateCloneArchive can delete it in its finally block whatever step
   * failed.
   */
  private static File _tempDir;
  private Pattern _excludePattern;
  // Size of oracleHome computed.
  private long _oracleHomeSize;
  // Max archive size configurable.
  private long _maxArchiveSize;
  // Number of packages to be generated.
  private int _packages;
  /**
   * Running byte count per jar, indexed like _jarHelpers. It drives placement and the removal of
   * empty jars.
   */
  private long[] _jarSizes;
  private List<JarHelper> _jarHelpers;

  /**
   * Default constructor. Sets the installer options used for creating
   * a clone archive.
   */
  private NextGenCreateCloneArchive() {
    super("NextGen Create Clone Archive");
    // Set the enabled options for this class
    OiixInstallUtil.setOption("oracle.installer.createCloneArchive");
    OiixInstallUtil.setOption("oracle.installer.silent");
    _logger.finest("Initializing the NextGenCreateCloneArchive class");
  }

  // Singleton design pattern
  private static NextGenCreateCloneArchive _instance = null;

  /**
   * Returns the instance of the NextGenCreateCloneArchive class.
   * 
   * @return
   */
  public static NextGenCreateCloneArchive getInstance() {
    // The instance is created lazily on first call, and later calls return the same object.
    if (_instance == null) {
      _instance = new NextGenCreateCloneArchive();
    }
    return _instance;
  }

  /**
   * Calls the InstallerBase initialize to parse the command line
   * and then initializes the archive variables.
   * 
   * @param args
   * @throws NextGenInstallerException
   * @return the result of the InstallerBase initialization
   * @see oracle.sysman.nextgen.impl.InstallerBase#initialize(java.lang.String[])
   */
  @Override
  public boolean initialize(String[] args) throws NextGenInstallerException {
    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PARSING_ARGS");

    // The inputs are read even when parsing reports failure. A missing ORACLE_HOME throws here
    // before the caller can check the result.
    boolean success = super.initialize(args);
    // set the application specific variables
    Inputs in = InputHandler.getInputs();
    initialize(in);
    return success;
  }

  /**
   * Initialize the class variables that will be used when generating the archive.
   * 
   * @param in
   * @throws NextGenInstallerException
   */
  private void initialize(Inputs in) throws NextGenInstallerException {
    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_INITIALIZE_VARIABLES");

    // Multiple exclude files can be specified separated by the ',' char.
    initExcludePattern(in.getStringValue("oracle.installer.excludeFilesPattern"),
                       in.getStringValue("oracle.installer.ignoreDefaultExcludes"));

    _includeDirs = in.getStringValue("oracle.installer.includeDirs");
    _logger.fine("Setting include directories to " + _includeDirs);


    String maxSizeVal = in.getStringValue("oracle.installer.maxArchiveSize");
    _maxArchiveSize = DEFAULT_PACKAGE_SIZE;
    if (!StringUtil.isNullOrEmpty(maxSizeVal)) {
      long size = 0;
      try {
        size = Long.parseLong(maxSizeVal);
      } catch (NumberFormatException e) {
        _logger.warning("Maximum archive size value could not be parsed. Setting value to default: " +
                        DEFAULT_PACKAGE_SIZE);
      }
      if (size > 0) {
        // The configured value is in megabytes, so 2048 becomes 2048 * 1024 * 1024 bytes. Zero,
        // negative or unparsable values keep the 4096 MB default.
        _maxArchiveSize = size * MB;
      }
    }
    _logger.fine("Setting maximum archive size to " + _maxArchiveSize);

    String oracleHomeVal = in.getStringValue("ORACLE_HOME");
    // The value is trimmed so that whitespace alone counts as missing.
    _oracleHome = oracleHomeVal == null ? null : oracleHomeVal.trim();
    if (StringUtil.isNullOrEmpty(_oracleHome)) {
      throw new NextGenInstallerException("ORACLE_HOME variable was not provided or is invalid");
    }
    _oracleHomeFile = new File(_oracleHome);
    _logger.fine("Setting Oracle Home to " + _oracleHome);

    _archiveLoc = in.getStringValue("oracle.installer.archiveLoc");
    _logger.fine("Setting archive location to " + _archiveLoc);

    // Flag to skip the disk space check on the archive location.
    String ignoreDiskWarningVal = in.getStringValue("oracle.installer.ignoreDiskWarning");
    _ignoreDiskWarning = Boolean.parseBoolean(ignoreDiskWarningVal);
    _logger.fine("Setting ignore disk warning to " + _ignoreDiskWarning);
  }

  /**
   * Returns the total number of jars.
   * @return
   */
  private int getPackagesRequired() {
    _oracleHomeSize = OiixFileOps.getTotalFileSize(_oracleHomeFile, true);

    // Worked example: a 10 GiB home with the default 4096 MB limit gives 2.5, and the ceiling
    // makes it 3 packages.
    double packagesDouble = (double)_oracleHomeSize / _maxArchiveSize;

    // Get the ceiling for the closes integer.
    int packages = (int)Math.ceil(packagesDouble);

    // An empty home gives 0 here, and at least one jar is still needed to hold the launcher,
    // manifest and properties.
    if (packages <= 0) {
      return 1;
    }
    return packages;
  }
  
  /**
   * Builds the pattern of files to exclude from the archive.
   */
  private void initExcludePattern(String excludeVal, String ignoreDefaultVal) {

    boolean ignoreDefaultExclude = false;
    String exclude = "";

    ignoreDefaultExclude = Boolean.parseBoolean(ignoreDefaultVal);

    // Set the default exclude to the list
    if (!ignoreDefaultExclude) {
      exclude = getDefaultExCludePatternString();;
    }


    // append custom exclude patterns if applicable.
    if (!StringUtil.isNullOrEmpty(excludeVal)) {
      exclude = exclude + REGEX_OR_SEPARATOR + getExCludePatternStringWithOr(excludeVal);
    }

    _logger.fine("Setting exclude pattern to " + exclude);

    // The combined string is one regex of alternatives. An invalid custom pattern makes compile
    // throw during initialization.
    _excludePattern = Pattern.compile(exclude);
  }

  /**
   * Returns the default patterns to exclude from the jar.
   *
   */
  private String getDefaultExCludePatternString() {

    // Default patterns depend on the platform
    List<String> defaultPatterns = new ArrayList<>();

    if (OiixPlatform.isUnix()) {
      // Execution logs.
      defaultPatterns.add("/logs/.*\\.log");
      defaultPatterns.add("/logs/.*\\.out");
      defaultPatterns.add("/logs/.*\\.error");
      // Prereq log files
      defaultPatterns.add("/inventory/Scripts/prereq/log/.*");
      // Inventory backup files
      defaultPatterns.add("/inventory/backup/.*");
      // Ouibak backup copies.
      defaultPatterns.add(".*\\.ouibak.*");
      // Pyc temp compiled files.
      defaultPatterns.add(".*py\\.class");
      // Domain location file.
      defaultPatterns.add("/oracle_common/ccr/domainlocation\\.properties");
      // Cgi sock files
      defaultPatterns.add("/network/log/cgisock.*");
    } else {
      // Same patterns as above with Windows path separators.
      defaultPatterns.add("\\\\logs\\\\.*\\.log");
      defaultPatterns.add("\\\\logs\\\\.*\\.out");
      defaultPatterns.add("\\\\logs\\\\.*\\.error");
      defaultPatterns.add("\\\\inventory\\\\Scripts\\\\prereq\\\\log\\\\.*");
      defaultPatterns.add("\\\\inventory\\\\backup\\\\.*");
      defaultPatterns.add(".*\\.ouibak.*");
      defaultPatterns.add(".*py\\.class");
      defaultPatterns.add("\\\\oracle_common\\\\ccr\\\\domainlocation\\.properties");
      defaultPatterns.add("\\\\network\\\\log\\\\cgisock.*");
    }

    StringBuilder sb = new StringBuilder();
    for (String pattern : defaultPatterns) {
      sb.append(REGEX_OR_SEPARATOR);
      sb.append(pattern);
    }
    return sb.toString().replaceFirst(REGEX_OR_SEPARATOR, "");
  }

  /**
   * Converts the comma separated exclude patterns into a single pattern
   * joined by |.
   *
   * @param excludePattern
   * @return
   */
  private String getExCludePatternStringWithOr(String excludePattern) {
    StringBuilder sb = new StringBuilder();
    // Custom patterns are split on ",", so a pattern cannot itself contain a comma.
    for (String part : excludePattern.split(",")) {
      sb.append(REGEX_OR_SEPARATOR);
      sb.append(part);
    }
    return sb.toString().replaceFirst(REGEX_OR_SEPARATOR, "");
  }

  /**
   * Verify the ArchiveLoc is a valid location.
   * 
   * @throws CloneException
   */
  private void validate() throws CloneException {
    // verify that ARCHIVE_LOC is not null
    if (StringUtil.isNullOrEmpty(_archiveLoc)) {
      // Missing archive location
      String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_MISSING_ARCHIVELOC");
      throw new CloneException(msg);
    }
    _archiveLocFile = new File(_archiveLoc);
    /*
     * Make sure that the archive file does not already exist and the directory where they should
     * be generated exists.
     */
    if ((null != _archiveLocFile) && (!_archiveLocFile.exists())) {
      // Verify the oraclehome location exists
      if (!_oracleHomeFile.exists()) {
        _logger.severe(StringUtil.getStackTrace(new Throwable()));
        String msg =
          OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_MISSING_ORACLEHOME",
                                       new String[] { _oracleHome });
        throw new CloneException(msg);
      }
      // make sure the archive dir exists
      File archiveParent = _archiveLocFile.getParentFile();
      // A relative archive location is resolved against the Oracle home, not the current
      // directory.
      if (!_archiveLocFile.isAbsolute()) {
        _archiveLocFile = new File(_oracleHome, _archiveLoc).toPath().normalize().toFile();
        _archiveLoc = _archiveLocFile.getAbsolutePath();
        archiveParent = _archiveLocFile.getParentFile();
      }
      // validate archive is not in oraclehome
      if (_archiveLocFile.getAbsolutePath().startsWith(_oracleHomeFile.getAbsolutePath())) {
        _logger.severe(StringUtil.getStackTrace(new Throwable()));
        String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_ARCHIVELOC_IN_ORACLEHOME");
        throw new CloneException(msg);
      }
      if (!archiveParent.exists()) {
        archiveParent.mkdirs();
      }

      // run space checks to verify how much space is required
      // find amount of space required by Oracle home
      long sizeOracleHome = OiixFileOps.getTotalFileSize(_oracleHomeFile, true);
      // find out how much space is available
      long usableSpaceArchiveLoc = archiveParent.getUsableSpace();
      // A negative value is treated as unlimited space, so the check below cannot fail.
      if (usableSpaceArchiveLoc < 0) {
        // can't determine space available
        usableSpaceArchiveLoc = Long.MAX_VALUE;
      }

      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_INFO_DISK_TO_ARCHIVE",
                                     new String[] { String.valueOf(sizeOracleHome) });
      _logger.info(msg);
      OiiolTextLogger.writeMessageToConsole(msg);

      msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_INFO_DISK_USABLE",
                                     new String[] { String.valueOf(usableSpaceArchiveLoc) });
      _logger.info(msg);
      OiiolTextLogger.writeMessageToConsole(msg);

      // When the ignore flag is set the space check is skipped entirely. Otherwise the whole home
      // size is compared with the free space at the parent directory.
      if (_ignoreDiskWarning) {
        // log a warning with ignoring this check
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_IGNORE_DISK_WARNING");
      } else if (usableSpaceArchiveLoc < sizeOracleHome) {
        // archive location does not have enough space. Fail
        _logger.severe(StringUtil.getStackTrace(new Throwable()));
        throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_DISK_SPACE_INSUFFICIENT"));
      }
    } else {
      _logger.severe(StringUtil.getStackTrace(new Throwable()));
      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_INVALID_ARCHIVELOC",
                                     new String[] { _archiveLocFile.getAbsolutePath() });
      throw new CloneException(msg);
    }
  }

  /**
   * Determines the number of packages required and prepares the archives appropiately.
   */
  private void prepare() throws IOException {
    // Returns the total number of packages
    _packages = getPackagesRequired();

    // Create the required number of jars
    // Assumming that zero is first pack.
    _jarSizes = new long[_packages];
    _jarHelpers = new ArrayList<>();

    // A fresh temp directory holds the generated files, and runCreateCloneArchive deletes it at
    // the end.
    _tempDir = Files.createTempDirectory("oracleHome").toFile();

    _clonePermissionsFile = new File(_tempDir, "clone_permissions");

    String fileName = _archiveLocFile.getName();
    String parentDir = _archiveLocFile.getParent();

    // strip off the .jar to add numbers before.
    if (_archiveLocFile.getName().toLowerCase().endsWith(".jar")) {
      // With "clone.jar" and 3 packages the jars become clone.jar, clone_2.jar and clone_3.jar. A
      // name without ".jar" still gets the suffix appended.
      fileName = fileName.substring(0, fileName.length() - 4);
    }

    _archiveLoc = parentDir + File.separator + fileName;
    // One helper is created per package up front. Jars that end up with no bytes are removed after
    // closing.
    _jarSizes[0] = 0;
    _jarHelpers.add(new JarHelper(_archiveLoc + ".jar", 1));
    for (int i=1; i < _packages; i++) {
      _jarSizes[i] = 0;
      _jarHelpers.add(new JarHelper( _archiveLoc + "_" + (i + 1) + ".jar", 1));
    }
    // From here on _archiveLoc and _archiveLocFile point at the first jar.
    _archiveLoc = _archiveLoc + ".jar";
    _archiveLocFile = new File(_archiveLoc);

    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ARCHIVE_LOCATION", _archiveLocFile);
  }

  /**
   * This method creates the appropriate jar archive structure and content
   * under the specified location.
   * 
   * @throws CloneException
   */
  private void createArchive() throws CloneException {
    try {
      // Build the structures that will need to be added to the jar.
      // Any errors here should result in no clone archive been generated.
      processElements();

      // generate the properties file
      generatePropertyFile();
      // generate a manifest file
      generateManifestFile();
      // generate permissions files
      generatePermissionsFile();

      // add the CloneLauncher classes to the jar
      addExecutableClass();

    } catch (CloneException e) {
      // Something fatal happened, delete the jar.
      Delete.delete(_archiveLocFile);
      // Reset the jar sizes information
      for (int i = 0; i < _jarSizes.length;i++) {
        _jarSizes[i] = 0l;
      }
      // Rethrow the exception
      throw e;
    } finally {
      // before finishing, close all the streams of oracle home
      try {
        int index = 0;
        for (JarHelper helper : _jarHelpers) {
          // Every helper is closed even when the build failed, before any empty jar is removed.
          helper.close();
          // If the size of the jar is zero, delete it.
          if (_jarSizes[index] == 0) {
            // Make sure all jars are removed except the first one ( this must have the launcher).
            String fileName = _archiveLocFile.getName();
            // strip off the .jar to add numbers before.
            if (_archiveLocFile.getName().toLowerCase().endsWith(".jar")) {
              fileName = fileName.substring(0, fileName.length() - 4);
            }

            String filePath = _archiveLocFile.getParent() + File.separator + fileName;

            // Names are rebuilt as "_<index+1>.jar", which matches the extra jars created in
            // prepare. For index 0 this yields "_1.jar", which was never created, so the first jar
            // is never deleted here.
            filePath = filePath + "_" + (index + 1) + ".jar";
            File jar = new File(filePath);
            jar.delete();
          }
          index++;
        }
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException raised while closing is rethrown as a CloneException so
        // callers see a single exception type.
        throw new CloneException(e);
      }
    }
  }

  /**
   * This method creates the permissions file while adding the
   * Oracle home files to the archives.
   */
  private void processElements() throws CloneException {
    // Iterate over all the files under oracle home dir get their permissions.
    // Put them on a file and append it to the archive
    try (Writer wr = new OutputStreamWriter(new FileOutputStream(_clonePermissionsFile), StandardCharsets.UTF_8);
	     BufferedWriter bw = new BufferedWriter(wr);
	     PrintWriter pw = new PrintWriter(bw)) {
    	// Get all the files belonging to OUI ( reachable from Central Inventory)
    	getOUIInstalledFiles(pw);

    	// Add the included dirs
    	getIncludedDirs(pw);
    } catch (IOException e) {
      // Something went wrong trying to write the permissions file
      String msg = OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_PERMISSIONS_ACCESS_DENIED",
                                                new String[] { _clonePermissionsFile.getAbsolutePath() });
      throw new CloneException(msg);
    }
  }

  /**
   * Generates a properties file in the temp directory and
   * appends that file to the jar.
   */
  private void generatePropertyFile() throws CloneException {
    String java_version = System.getProperty("java.version");
    Properties props = new Properties();
    props.setProperty("JAVA_VERSION", java_version);
    props.setProperty("ORACLE_HOME_NAME", _oracleHomeFile.getName());
    // The home size is the value computed in getPackagesRequired, which runs in prepare before
    // this method.
    props.setProperty("ORACLE_HOME_SIZE", (_oracleHomeSize + ""));
    try (FileOutputStream fos =
      new FileOutputStream(_tempDir + File.separator + "cloning.properties")) {
      props.store(fos, "Packaging properties.");
    } catch (IOException e) {
      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_CREATION_PROPERTIES",
                                     new String[] { "cloning.properties" });
      throw new CloneException(msg);
    }

    // append the properties file to the first jar
    try {
      File propsFile = new File(_tempDir, "cloning.properties");
      // cloning.properties, the manifest, the permissions file and the launcher classes all go
      // into the first jar only.
      _jarHelpers.get(0).append("cloning.properties", propsFile);
    } catch (IOException e) {
      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_PROPERTIES",
                                     new String[] { "cloning.properties" });
      throw new CloneException(msg);
    }
  }

  /**
   * Generates the manifest file used by JAR.
   */
  private void generateManifestFile() throws CloneException {
    // Logging
    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GENERATE_MANIFEST");

    CloneManifest cm = new CloneManifest();
    try {
      // This creates the META-INF/MANIFEST.MF file
      cm.createManifestForCloneInTmpFolder(_tempDir);
    } catch (IOException e) {
      // Something went wrong trying to use the temp folder
      throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_CREATION_MANIFEST",
                                                            new String[] { _tempDir.getAbsolutePath() }));
    }
    try {
      // Get the META-INF folder in the TEMP folder
      File metaInfPath = new File(_tempDir, "META-INF");
      // Get the MANIFEST.MF file
      File manifest = new File(metaInfPath, "MANIFEST.MF");

      // Append the META-INF folder and MANIFEST.MF file to the archive.
      // Always wrap for initial jar.
      _jarHelpers.get(0).append("META-INF" + "/" + "MANIFEST.MF", manifest);
    } catch (IOException e) {
      // Something went wrong appending the manifest
      throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_MANIFEST"));
    }
  }
  
  /**
   * Appends the content of the permissions file to the jar.
   * 
   * @throws CloneException
   */
  private void generatePermissionsFile() throws CloneException {
    // Logging
    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GENERATE_PERMISSIONS_FILE");

    try {
      // Append the PERMISSIONS file to the archive.
      // This must be done always for the fist jar.
      _jarHelpers.get(0).append("clone_permissions", _clonePermissionsFile);
    } catch (IOException e) {
      // Something went wrong append permissions
      throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_PERMISSIONS"));
    }
  }

  /**
   * Extracts the classes of the CloneLauncher package from the jar this class
   * runs from into the temp folder and adds them to the first jar.
   * 
   * @throws CloneException
   */
  private void addExecutableClass() throws CloneException {
    // The classes are only extracted when this class is running from a jar.
    ClassLoader classLoader = NextGenCreateCloneArchive.class.getClassLoader();

    // The package name becomes a resource path by replacing "." with "/".
    String pack = CloneLauncher.class.getPackage().getName().replaceAll("[.]", "/");
    URL url = classLoader.getResource(pack);
    ArrayList<File> added = new ArrayList<>();
    try {
      URLConnection connection = url.openConnection();
      // Launcher classes are copied only when the package was loaded from a jar. From an exploded
      // class directory nothing is extracted, and the first jar gets no launcher classes.
      if (connection instanceof JarURLConnection) {
        JarURLConnection conn = (JarURLConnection)connection;
        JarFile jarFile = conn.getJarFile();
        Enumeration<JarEntry> e = jarFile.entries();
        while (e.hasMoreElements()) {
          JarEntry je = e.nextElement();
          // Entry names start with the package path, e.g. "a/b/c/", because dots were replaced
          // with "/" above.
          if (je.getName().startsWith(pack)) {
            File f = new File(_tempDir, je.getName());
            if (je.isDirectory()) {
              if (!f.exists()) {
                f.mkdirs();
              }
              continue;
            }
            added.add(f);
            f.getParentFile().mkdirs();
            CloneLauncher.extract(jarFile, je, f);
          }
        }
      }
    } catch (IOException e) {
      // Problems adding classes to the archive
      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_CLASSES",
                                     new String[] { _archiveLocFile.getAbsolutePath() });
      throw new CloneException(msg);
    }

    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ADD_JAR_TO_CLASS");
    try {
      // always using the first jar.
      for (File outFile : added) {
        // The entry name is the package path plus the bare file name, so files from subfolders of
        // the package land directly in the package folder.
        _jarHelpers.get(0).append(pack + '/' + outFile.getName(), outFile);
      }
    } catch (IOException ioe) {
      throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_MAIN_CLASS"));
    }

    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_ARCHIVE_CREATED_SUCCESSFULLY",
                   _archiveLocFile.getAbsolutePath());
  }

  /**
   * This method adds the include directories of the Oracle home to the archives.
   * 
   * It also puts the file metadata on the permissions file to reproduce 
   * on target environments (a.k.a POSIX info).
   * 
   * @param printWriter
   * @throws CloneException
   */
  private void getIncludedDirs(PrintWriter printWriter) throws CloneException {
    // Logging
    writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GETTING_TOPDIRS");

    if (!StringUtil.isNullOrEmpty(_includeDirs)) {
      // Include directories are comma separated, and each item is used as given, including any
      // spaces.
      String[] dirs = _includeDirs.split(",");
      for (String dir : dirs) {
        File dirPath = new File(_oracleHomeFile, dir);

        // Include directories are resolved against the Oracle home. Missing ones and symbolic
        // links are logged and skipped, not treated as failures.
        if (dirPath.exists() && !Files.isSymbolicLink(dirPath.toPath())) {
          // Logging
          writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PROCESSING_DIR", dir);

          processElementsFromPath(dirPath, "oracleHome", printWriter);
        } else {
          _logger.warning("Top level dir: " + dir + " doesn't exists");
        }
      }
    }
  }

  /**
   * Get only OUI files .
   * - Product directories of the Oracle home known to the inventory
   * - The inventory and .patch_storage folders
   * 
   *  It also puts the file metadata on the permissions file to reproduce 
   * on target environments (a.k.a POSIX info).
   * 
   * @param printWriter
   * @throws CloneException
   */
  private void getOUIInstalledFiles(PrintWriter printWriter) throws CloneException {
    // Logging
	writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_GETTING_OUI_FILES");

    Set<String> topDirs = new TreeSet<>();

    // Get all the top dirs to zip
    try {

      //  1) Adds the product directories of the Oracle home
      InventoryUtil invUtil = new InventoryUtil(_oracleHomeFile);

      // The returned set replaces the TreeSet created above. "inventory" and ".patch_storage" are
      // then added even if the inventory did not list them.
      topDirs = invUtil.getProductDirectories(true);

      // 2) Add Inventory and patch_storage too
      topDirs.add("inventory");
      topDirs.add(".patch_storage");

    } catch (InventoryException ie) {
      throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_RETRIEVE_TOP_PRODUCTS",
                                                            new String[] { _oracleHome }));
    }

    // Iterate over the top dirs and append them to the archive
    for (String dir : topDirs) {
      File dirToProcess = new File(_oracleHomeFile, dir);

      // Listed directories that are absent or are symbolic links are skipped silently.
      if (dirToProcess.exists() && !Files.isSymbolicLink(dirToProcess.toPath())) {
        writeToConsole("S_CREATE_CLONE_ARCHIVE_INFO_PROCESSING_DIR", dir);

        processElementsFromPath(dirToProcess, "oracleHome", printWriter);
      }
    }
  }

  /**
   * Processes elements from a path on disk and adds them to the jars and permissions file.
   * 
   * @param path
   * @param entryNamePrefix
   * @param printWriter
   * @throws CloneException
   */
  private void processElementsFromPath(File path, final String entryNamePrefix,
                                       PrintWriter printWriter) throws CloneException {
    try {
      String ext = getExtClasspathPattern();

      // Files that must always be in the first jar.
      String pattern =
        "oracleHome/oracle_common/modules/.*|oracleHome/oui/bin/.*|oracleHome/oui/lib/.*|oracleHome/oui/modules/.*|" +
        "oracleHome/oui/inventory/inis/.*|" + "oracleHome/inventory/inis/.*|" + "oracleHome/oui/oraparam.ini";

      if (null != ext) {
        pattern = pattern + REGEX_OR_SEPARATOR + ext;
      }

      final Pattern executableFilesPattern = Pattern.compile(pattern);

      Path p = Paths.get(path.getAbsolutePath());
      /*
       * Make sure these files go together in the first jar
       */
      FileVisitor<Path> fvRequired = new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Symbolic links are neither archived nor given a permissions entry.
          if (Files.isSymbolicLink(file)) {
            return FileVisitResult.CONTINUE;
          }
          // Get the name of the file without <ORACLE_HOME>/ prefix.
          String FS = "";
          if (!StringUtil.isNullOrEmpty(entryNamePrefix)) {
            FS = File.separator;
          }
          // Entry names here are the path relative to ORACLE_HOME with a leading separator, e.g.
          // "/logs/a.log" on Unix. The default exclude patterns start with a separator for this
          // reason. Because matches() must match the whole name, custom patterns have to cover the
          // full relative path.
          String entryName = FS + Paths.get(_oracleHome).relativize(file).toString();

          Matcher m = _excludePattern.matcher(entryName);
          if (!m.matches()) {

            // The prefix is added only after the exclude check, so exclude patterns never see
            // "oracleHome".
            entryName = entryNamePrefix + entryName;
            // normalize entry name to use "/" path separators.
            entryName = entryName.replace('\\', '/');
            // Now we have the entry.
            addFileToFirstJar(file.toFile(), entryName, executableFilesPattern);
          }
          return FileVisitResult.CONTINUE;
        }
      };
      FileVisitor<Path> fvAll = new SimpleFileVisitor<Path>() {

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          if (Files.isSymbolicLink(file)) {
            return FileVisitResult.CONTINUE;
          }
          // Get the name of the file without <ORACLE_HOME>/ prefix.
          String FS = "";
          if (!StringUtil.isNullOrEmpty(entryNamePrefix)) {
            FS = File.separator;
          }
          String entryName = FS + Paths.get(_oracleHome).relativize(file).toString();

          Matcher m = _excludePattern.matcher(entryName);
          if (!m.matches()) {
            entryName = entryNamePrefix + entryName;
            // normalize entry name to use "/" path separators.
            entryName = entryName.replace('\\', '/');

            // Now we have the entry.
            addFileToJarFilesList(file.toFile(), entryName, executableFilesPattern);

            // Add permissions for the files
            if (entryNamePrefix.equals("oracleHome")) {
              // This strips "oracleHome", so the permissions file records paths like "/bin/x"
              // relative to the home, with "/" separators.
              String fileName = entryName.substring("oracleHome".length());
              String permission = "";

              if (OiixPlatform.isUnix()) {
                permission = POSIXPermissionUtil.getPermissions(file.toFile());
                // Each line has the form "<permission>###<relative path>". On Windows a file gets
                // one line per ACL entry, so the same path can appear several times.
                printWriter.println(permission + "###" + fileName);
              } else {
                List<AclEntry> entries = ACLPermissionUtil.getPermissions(file);
                for (AclEntry entry : entries) {
                  permission = entry.toString();
                  printWriter.println(permission + "###" + fileName);
                }
              }
            }
          }
          return FileVisitResult.CONTINUE;
        }
      };
      try {
        // The first walk puts every file matching the required pattern into the first jar before
        // any other file is placed, so jar 0 already holds its size when the second walk starts
        // filling jars.
        Files.walkFileTree(p, fvRequired);
        // The second walk skips the required files that are already in jar 0 and places the rest.
        // It is also the only walk that writes permission lines, so each file gets its permissions
        // recorded once.
        Files.walkFileTree(p, fvAll);
      } catch (IOException e) {
        String msg =
          OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_DIR",
                                       new String[] { path.getAbsolutePath(), e.getMessage() });
        throw new CloneException(msg);
      }
    } catch (Exception e) {
      // Simplify the message returned
      String msg =
        OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_EXCEPTION_APPEND_ELEMENT",
                                     new String[] { path.getAbsolutePath(), e.getMessage() });
      throw new CloneException(msg);
    }
  }
  
  private void addFileToFirstJar(File file, String entryName, Pattern executableFilesPattern) throws IOException {
    Matcher m = executableFilesPattern.matcher(entryName);
    long fileSize = OiixFileOps.getTotalFileSize(file, true);

    // Files matching the pattern always go to the first jar,
    // even if this makes the jar larger than the limit.
    if (m.matches()) {
    	_jarHelpers.get(0).append(entryName, file);
    	_jarSizes[0]+=fileSize;
    }
  }

  private void addFileToJarFilesList(File file, String entryName, Pattern executableFilesPattern) throws IOException {

    Matcher m = executableFilesPattern.matcher(entryName);
    long fileSize = OiixFileOps.getTotalFileSize(file, true);

    // Files matching the pattern were already added to the first jar.
    if (!m.matches()) {

      // Check if the current file has a size larger than the maximum size allowed for a single jar.
      if (fileSize > _maxArchiveSize) {
        // find the jar with the least size
        long lowestSize = _jarSizes[0];
        int lowestJar = 0;

        for (int i=1; i< _jarSizes.length; i++) {
          if (_jarSizes[i] < lowestSize) {
            lowestJar = i;
            lowestSize = _jarSizes[i];
          }
        }

        // append the big file to the jar
        _jarHelpers.get(lowestJar).append(entryName, file);
        _jarSizes[lowestJar] += fileSize;
        return;
      }

      for (int i=0; i < _jarSizes.length; i++) {
        long currentSize = _jarSizes[i];
        // This is a first-fit placement in jar order with a strict less-than test. A file that
        // would bring a jar exactly to the limit goes to the next jar.
        if ((currentSize  + fileSize) < _maxArchiveSize) {
          _jarHelpers.get(i).append(entryName, file);
          _jarSizes[i] += fileSize;
          return;
        }
      }
      // If we reach this point the file cannot fit in the remainig free space of the packages,
      // so it goes to the jar with the least size.
      int smallestJar = 0;
      for (int i=1; i < _jarSizes.length; i++) {
        if (_jarSizes[i] < _jarSizes[smallestJar]) {
          smallestJar = i;
        }
      }
      _jarHelpers.get(smallestJar).append(entryName, file);
      _jarSizes[smallestJar] += fileSize;
    }
  }

  /**
   * Returns a pattern for the EXT_CLASSPATH entries of oui/oraparam.ini,
   * or null if there are none.
   * 
   * @return
   * @throws IOException
   */
  private String getExtClasspathPattern() throws IOException {
    // Read ext classpath from the oraparam.ini file
    File iniFile = new File(_oracleHomeFile, "oui/oraparam.ini");

    Properties prop = new Properties();
    // oui/oraparam.ini must exist. A missing file throws here, and processElementsFromPath then
    // fails for every directory.
    try (InputStream input = new FileInputStream(iniFile)) {
      prop.load(input);
    }
    String ext = prop.getProperty("EXT_CLASSPATH");
    if (StringUtil.isNullOrEmpty(ext)) {
      return null;
    }

    // Worked example: EXT_CLASSPATH "lib/a.jar,lib/b.jar" gives
    // "oracleHome/lib/a.jar|oracleHome/lib/b.jar". Each entry is used as a regex, so "." matches
    // any character.
    return "oracleHome/" +
      ext.replace(",", REGEX_OR_SEPARATOR + "oracleHome/");
  }

  /**
   * Write message to stdout and log
   * 
   * @param key
   * @param args
   */
  private void writeToConsole(String key, Object... args) {
    String msg = OiixResourceBundle.getString(key, args);

    _logger.info(msg);
    OiiolTextLogger.writeMessageToConsole(msg);
  }

  /**
   * This is the starting point.
   * 
   * @param args
   */
  public static void main(String[] args) {
    NextGenCreateCloneArchive packer = getInstance();
    int exitCode = packer.runCreateCloneArchive(args);
    System.exit(exitCode);
  }

  public int runCreateCloneArchive(String[] args) {
    // The process exits with 0 on success and -1 on any exception, including a failed argument
    // parse.
    int exitCode = 0; // all ok
    try {
      // Initialize logging
      OUILogManagerFactory.getInstance().setupLogging("NextGenCreateCloneArchive");
    } catch (Exception e) {
      // ignore
    }
    try {
      if (initialize(args)) {
        // Do some validation of parameters
        validate();
        // Determine how many packages and prepare the jar archives.
        prepare();
        // Now create the archive
        createArchive();
      } else {
        throw new CloneException(OiixResourceBundle.getString("S_CREATE_CLONE_ARCHIVE_SEVERE_FAIL_PARSING"));
      }
    } catch (Exception e) {
      _logger.severe(e.getMessage());
      OiiolTextLogger.writeMessageToConsole(e.getMessage());
      exitCode = -1;
      return exitCode;
    } finally {
      // The temp directory is removed on success and on failure alike.
      if (_tempDir != null) {
        Delete.delete(_tempDir);
      }
    }
    return exitCode;
  }
}
