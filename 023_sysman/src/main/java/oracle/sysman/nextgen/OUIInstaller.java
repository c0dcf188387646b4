/*
 * Turns a properties file, or a home directory given for cloning, into an OUIConfig and passes it
 * to the installer from NextGenOUIFactory, which runs either a clone or an install. main builds a
 * Properties object and then calls three passes in a fixed order. valueUserProperties passes
 * unrecognized keys through as user args. valueConfigDefaults derives the temp folder, inventory,
 * log path and other defaults and starts logging. valueConfig then applies the recognized keys on
 * top, so explicit values override derived ones. Relative paths are resolved against the
 * properties file through FileLocatorService, and any failure becomes a nonzero exit or an
 * IllegalStateException.
 */
package oracle.sysman.nextgen;

import com.oracle.cie.common.services.ClassLoaderService;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.services.FileLocatorService;
import com.oracle.cie.nextgen.common.logging.LoggingException;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.sysman.nextgen.config.InstallType;
import oracle.sysman.nextgen.config.OUIConfig;
import oracle.sysman.nextgen.config.impl.OUIConfigFactoryImpl;
import oracle.sysman.nextgen.impl.NextGenOUIFactory;

public class OUIInstaller {
  /**
   * When this system property equals "false" in any case, a failed run throws
   * IllegalStateException instead of calling System.exit, so the JVM that called main keeps
   * running.
   */
  public static final String SYSTEM_EXIT_PROPERTY = "OUIInstaller.system.exit";
  /**
   * Name of the standard JVM system property that holds the temporary directory.
   */
  public static final String TMP_PROPERTY = "java.io.tmpdir";

  /**
   * Each constant's name() is the exact, case-sensitive key text expected in the properties file.
   */
  private enum PropertyKey {
    INSTALL_TYPE, DEINSTALL, REINSTALL, ORAHOME, ORAHOMENAME, INSTALL_FROM, DISTRIBUTION_NAME, DISTRIBUTION_VERSION, COMPONENTS, FEATURE_SETS, FEATURE_SET_ARCHIVE_LOCATION, COMPONENTS_FILTER, INSTALLER_INFO_FILE, DIRECTORY_MAP, DIRECTORY_MAP_FILE, NGINST_LOC, CUSTOM_INVENTORY_LOC, WORK_DIR, DEBUG, LOG_LEVEL, HELP, PREREQ_CONFIG_LOCATION, PREREQ_LOG_LOCATION, PREREQ_ENTRY_POINT, USE_ORACLE_BASE, ORACLE_BASE, DISTRIBUTION_INSTALL_TYPE, INVPTR_LOC, LOG_PATH, FORCE_ALL_PLATFORMS, DISABLE_INV_LOC_UPDATES, FEDERATED_ORACLE_HOMES, PRODUCT_FAMILIES, ENABLE_BOOTSTRAP, DISABLE_MSID
  };

  /**
   * Keys treated as installer settings rather than user args; a key left out of this array would
   * be forwarded through addUserArg and never applied by valueConfig.
   */
  private final static PropertyKey[] OUIConfigurationProperties = {
    PropertyKey.INSTALL_TYPE, PropertyKey.DEINSTALL, PropertyKey.REINSTALL,
    PropertyKey.ORAHOME, PropertyKey.ORAHOMENAME, PropertyKey.INSTALL_FROM,
    PropertyKey.DISTRIBUTION_NAME, PropertyKey.DISTRIBUTION_VERSION,
    PropertyKey.COMPONENTS, PropertyKey.FEATURE_SETS,
    PropertyKey.FEATURE_SET_ARCHIVE_LOCATION, PropertyKey.COMPONENTS_FILTER,
    PropertyKey.INSTALLER_INFO_FILE, PropertyKey.DIRECTORY_MAP,
    PropertyKey.DIRECTORY_MAP_FILE, PropertyKey.PREREQ_CONFIG_LOCATION,
    PropertyKey.PREREQ_LOG_LOCATION, PropertyKey.PREREQ_ENTRY_POINT,
    PropertyKey.USE_ORACLE_BASE, PropertyKey.ORACLE_BASE,
    PropertyKey.NGINST_LOC, PropertyKey.CUSTOM_INVENTORY_LOC,
    PropertyKey.WORK_DIR, PropertyKey.DEBUG, PropertyKey.LOG_LEVEL,
    PropertyKey.HELP, PropertyKey.DISTRIBUTION_INSTALL_TYPE,
    PropertyKey.INVPTR_LOC, PropertyKey.LOG_PATH,
    PropertyKey.FORCE_ALL_PLATFORMS, PropertyKey.DISABLE_INV_LOC_UPDATES,
    PropertyKey.FEDERATED_ORACLE_HOMES, PropertyKey.ENABLE_BOOTSTRAP,
    PropertyKey.DISABLE_MSID, PropertyKey.PRODUCT_FAMILIES
  };

  /**
   * Maps key text to its PropertyKey and is filled once by the static block below; membership
   * alone decides whether valueUserProperties or valueConfig handles a property.
   */
  private static HashMap<String, PropertyKey> validConfigurationProperties =
      new HashMap<String, PropertyKey>();

  static {
    for (PropertyKey propKey : OUIConfigurationProperties) {
      validConfigurationProperties.put(propKey.name(), propKey);
    }
  }

  /**
   * Args should be of the following form: -props [properties_file_path] |
   * -clone [oracle_home]
   * @param args
   */
  public static void main(String[] args) {
    int retCode = 0;
    try {
      // Because && binds tighter than ||, this rejects too few arguments or a first argument that
      // is neither flag; any arguments after args[1] are ignored.
      if (args.length < 2
          || !args[0].equals("-props") && !args[0].equals("-clone")) {
        printUsageOnErrorConsole();
        System.exit(1);
      }

      File propFile = new File(args[1]);
      Properties props = null;
      if (args[0].equals("-props")) {
        propFile = new File(args[1]);
        props = getProperties(propFile);
      } else if (args[0].equals("-clone")) {
        // Clone mode reads no file: it sets only ORAHOME and INSTALL_TYPE=Clone, and points
        // propFile at inventory/oui/clone.properties under the home, only as the base for
        // resolving relative paths such as the ".." default for the from location.
        File oracleHome = new File(args[1].trim());
        propFile =
            new File(oracleHome, "inventory" + File.separator + "oui"
                + File.separator + "clone.properties");
        props = new Properties();
        props.setProperty(PropertyKey.ORAHOME.name(), oracleHome.getPath());
        props.setProperty(PropertyKey.INSTALL_TYPE.name(),
            InstallType.Clone.name());
      } else {
        printUsageOnErrorConsole();
        System.exit(1);
      }

      OUIConfig config =
          OUIConfigFactoryImpl.getInstance().getOUIConfig();
      // Order matters: defaults are derived before valueConfig runs, so explicit keys such as
      // ORAHOMENAME, WORK_DIR or DEBUG replace the derived values, and logging is already set up
      // before the install starts.
      valueUserProperties(config, props);
      valueConfigDefaults(config, propFile, props);
      valueConfig(config, propFile, props);

      // The branch depends on the install type that valueConfig set from INSTALL_TYPE.
      if (config.getInstallType().isClone()) {
        if (!NextGenOUIFactory.getNextGenOUI().doClone(config)) {
          retCode = 1;
        }
      } else {
        if (!NextGenOUIFactory.getNextGenOUI().doInstall(config)) {
          retCode = 1;
        }
      }
    } catch (Throwable th) {
      // Any Throwable, including Errors, is reported on stdout with its stack trace and becomes
      // exit code 1.
      System.out.println("OUIInstaller FAILED");
      th.printStackTrace(System.out);
      retCode = 1;
    }
    // A successful run returns normally without calling System.exit.
    if (retCode != 0) {
      if ("false".equalsIgnoreCase(System.getProperty(SYSTEM_EXIT_PROPERTY))) {
        throw new IllegalStateException(
            "OUIInstaller execution failed with retCode=" + retCode);
      } else {
        System.exit(retCode);
      }
    }
  }

  /**
   * Prints the usage of OUIInstaller to StdErr
   */
  private static void printUsageOnErrorConsole() {
    System.err
        .println("Usage : OUIInstaller [-props [installer.properties]] [-clone [oracle_home]]");
  }

  /**
   * Forwards each unrecognized property to the config as a trimmed user arg; for example "MY_VAR=
   * foo " becomes addUserArg("MY_VAR", "foo"). Matching is case-sensitive, so "orahome" is passed
   * on as a user arg.
   */
  private static void valueUserProperties(OUIConfig ouiConfig, Properties props)
      throws Exception {
    Set<String> propNames = props.stringPropertyNames();
    for (String propName : propNames) {
      if (validConfigurationProperties.containsKey(propName)) {
        continue; // skip OUI defined arguments
      }
      String propValue = props.getProperty(propName);
      if (propValue != null) {
        propValue = propValue.trim();
      }
      ouiConfig.addUserArg(propName, propValue);
    }
  }

  /**
   * Sets the default configuration values derived from the properties.
   * @throws NextGenOUIException
   */
  private static void valueConfigDefaults(OUIConfig config, File propFile,
      Properties props) throws NextGenOUIException {
    // config temp folder

    //Always create/set a new temp folder per JVM run
    File tempFolder;
    // A fresh folder is made on each call, named with the class's simple name and a ".tmp" suffix;
    // it becomes the scratch path and the last-resort log path.
    try {
      tempFolder =
          TempFileHandler.getTempFolder(OUIInstaller.class.getSimpleName(),
              ".tmp", false);
    } catch (IOException e) {
      throw new NextGenOUIException("Failed to configure temp scratch location.", e);
    }

    //Optionally set timestamp if not already set in an invoking harness.
    if (StringUtil.isNullOrEmpty(
        System.getProperty("oracle.installer.timestamp"), true)) {
      System.setProperty("oracle.installer.timestamp",
          UtilityOps.getTimeStamp());
    }

    // Both are cleared first, so their only values come from the fallback below or from INVPTR_LOC
    // and CUSTOM_INVENTORY_LOC in valueConfig.
    config.unsetCustomInventoryLocation();
    config.unsetInvPtrLoc();

    // An ORAHOME made only of whitespace is treated as unset; any other value is resolved against
    // the properties file before being used below.
    String oracleHome = props.getProperty(PropertyKey.ORAHOME.name());
    if (oracleHome != null) {
      // Expand ORACLE_HOME before storing
      oracleHome = oracleHome.trim();
      if (oracleHome.isEmpty()) {
        oracleHome = null;
      } else {
        oracleHome =
            FileLocatorService.getAbsolutePath(propFile, oracleHome);
      }
    }

    // InventoryPointer and/or CustomInventory Precedence...
    // 1. Clone install type: nothing is derived here
    // 2. Search for $oraHome/oraInst.loc and use it if found.
    // 3. Use INVPTR_LOC if specified (and found)
    // 4. Fallback: Use CustomInventory if specified.
    // 5. Finally fallback: use default $oraHome/inventory
    File centralInventory = null;
    // The comparison is exact and case-sensitive, so only "Clone" skips the inventory derivation;
    // centralInventory then stays null, and the log path falls back to the home or the temp
    // folder.
    if (!InstallType.Clone.name().equals(
        props.getProperty(PropertyKey.INSTALL_TYPE.name()))) {
      if (oracleHome != null) {
        // A home's oraInst.loc wins by rewriting the shared props. Because valueConfig reads the
        // same props, the config later receives this pointer as INVPTR_LOC and no
        // CUSTOM_INVENTORY_LOC.
        File oraInstLoc = new File(oracleHome, "oraInst.loc");
        if (oraInstLoc.exists()) {
          props.setProperty(PropertyKey.INVPTR_LOC.name(),
              oraInstLoc.getAbsolutePath());
          props.remove(PropertyKey.CUSTOM_INVENTORY_LOC.name());
        }
      }
      String invPtrProp = props.getProperty(PropertyKey.INVPTR_LOC.name());
      // A pointer file that does not exist is passed over here, leaving the home/inventory
      // fallback. CUSTOM_INVENTORY_LOC is consulted only when INVPTR_LOC is blank, not when it
      // names a missing file.
      if (!StringUtil.isNullOrEmpty(invPtrProp, true)) {
        String oraInstLoc =
            FileLocatorService.getAbsolutePath(propFile, invPtrProp);
        File oraInstLocFile = new File(oraInstLoc);
        if (oraInstLocFile.exists()) {
          try {
            FileInputStream fin = new FileInputStream(oraInstLocFile);
            Properties p = new Properties();
            p.load(fin);
            fin.close();
            // The inventory_loc value is used as written and is not resolved against the
            // properties file.
            String s = p.getProperty("inventory_loc");
            if (StringUtil.isNullOrEmpty(s, true)) {
              throw new NextGenOUIException(
                  "The INVPTR_LOC did not contain the inventory_loc property : "
                      + oraInstLoc);
            }
            centralInventory = new File(s);
          } catch (IOException e) {
            throw new NextGenOUIException(
                "Failed to access INVPTR_LOC " + oraInstLoc, e);
          }
        }
      } else if (!StringUtil.isNullOrEmpty(
          props.getProperty(PropertyKey.CUSTOM_INVENTORY_LOC.name()), true)) {
        centralInventory = new File(FileLocatorService.getAbsolutePath(propFile,
            props.getProperty(PropertyKey.CUSTOM_INVENTORY_LOC.name())));
      }
      // Only this fallback sets the custom inventory location on the config. When ORAHOME is also
      // unset, new File(null, "inventory") yields the relative path "inventory".
      if (centralInventory == null) {
        centralInventory = new File(oracleHome, "inventory");
        // Set the custom inventory location 
        config.setCustomInventoryLocation(centralInventory.getPath());
      }
    }

    // LogPath precedence...
    // 1. <explicitly set>: Use "LOG_PATH" from props file, if non-blank
    // 2. Derive: CentralInvDir/logs if available
    // 3. Derive: $oracleHome/inventory/logs
    // 4. Fallback: Use temp folder.
    String logPath = props.getProperty(PropertyKey.LOG_PATH.name());
    // For any non-Clone type centralInventory is non-null by this point, so the home and temp
    // branches are reached only for Clone; a -clone run with home /h logs to /h/inventory/logs.
    if (StringUtil.isNullOrEmpty(logPath, true)) {
      if (centralInventory != null) {
        logPath = new File(centralInventory, "logs").getAbsolutePath();
      } else if (oracleHome != null) {
        logPath = new File(oracleHome, "inventory/logs").getAbsolutePath();
      } else {
        logPath = tempFolder.getAbsolutePath();
      }
    } else {
      // Resolve against the properties file location
      logPath = FileLocatorService.getAbsolutePath(propFile, logPath);
    }
    config.setLogPath(logPath);

    // Handle a disable inventory loc update request
    String invUpdateProp =
        props.getProperty(PropertyKey.DISABLE_INV_LOC_UPDATES.name());
    // Only an explicit "false", trimmed and in any case, allows inventory location updates; a
    // missing value or anything else, such as "no", stores "true".
    if (invUpdateProp == null
        || !"false".equalsIgnoreCase(invUpdateProp.trim())) {
      invUpdateProp = "true";
    }
    System.setProperty("disable.inventory.loc.updates", invUpdateProp);

    // The default level is Level.INFO's name, "INFO". Debug "true" and help "false" are only
    // defaults that DEBUG and HELP override later, but setupLogging below runs before those
    // overrides.
    String logLevel =
        props.getProperty(PropertyKey.LOG_LEVEL.name(),
            Level.INFO.getName());
    config.setLogLevel(logLevel);
    config.setDebug("true");
    config.setHelp("false");

    try {
      OUILogManagerFactory.getInstance().setupLogging(); // Initialize
    } catch (LoggingException e) {
      throw new NextGenOUIException("Failed to setup logging.", e);
    }

    config.setScratchPath(tempFolder.getAbsolutePath());

    // When the class is loaded from a file rather than a directory, the location is taken two
    // levels up; for example /opt/inst/modules/x.jar gives /opt/inst. For a class directory
    // nothing is set here unless NGINST_LOC supplies it.
    File ouiJarLoc =
        ClassLoaderService.getInstance().locateClass(OUIInstaller.class);
    if (ouiJarLoc != null && !ouiJarLoc.isDirectory()) {
      ouiJarLoc = ouiJarLoc.getParentFile();
      if (ouiJarLoc != null) {
        ouiJarLoc = ouiJarLoc.getParentFile();
      }
      if (ouiJarLoc != null) {
        config.setOUILoc(ouiJarLoc.getPath());
        config.setOUIStratupLoc(ouiJarLoc.getPath());
      }
    }

    config.setDeInstall(false);
    config.setReInstall(false);
    // The default from location is ".." resolved against the properties file; INSTALL_FROM
    // replaces it in valueConfig.
    config.setFromLocation(FileLocatorService.getAbsolutePath(propFile, ".."));

    // A default home name comes from the resolved path, with separators, colons and tildes turned
    // into underscores. For example /u01/app/home becomes _u01_app_home, and C:\app\home becomes
    // C__app_home.
    if (StringUtil.isNullOrEmpty(
        props.getProperty(PropertyKey.ORAHOMENAME.name()), true)
        && oracleHome != null) {
      config.setOracleHomeName(oracleHome.replace("\\", "/")
          .replace(":", "_").replace("/", "_").replace("~", "_"));
    }

    // This check runs last, after logging is set up and props may have been changed. It tests only
    // that the key is present, so an empty INSTALL_TYPE passes here.
    if (!props.containsKey(PropertyKey.INSTALL_TYPE.name())) {
      throw new NextGenOUIException("Properties missing required value "
          + PropertyKey.INSTALL_TYPE.name());
    }
  }

  /**
   * Applies each recognized key to the config, with the value trimmed. Path-valued keys are
   * resolved against the properties file. The Set's iteration order is unspecified, so each case
   * must stay independent of the others.
   */
  private static void valueConfig(OUIConfig config, File propFile,
      Properties props) throws Exception, NextGenOUIException {
    Set<String> propNames = props.stringPropertyNames();
    for (String propName : propNames) {
      if (!validConfigurationProperties.containsKey(propName)) {
        continue;
      }
      PropertyKey propKey = validConfigurationProperties.get(propName);
      String propValue = props.getProperty(propName);
      if (propValue != null) {
        propValue = propValue.trim();
      }
      // LOG_LEVEL, LOG_PATH, DISABLE_INV_LOC_UPDATES, DIRECTORY_MAP, DIRECTORY_MAP_FILE,
      // INSTALLER_INFO_FILE and COMPONENTS_FILTER have no case; they are consumed by
      // valueConfigDefaults or by the blocks after this loop.
      switch (propKey) {
      case INSTALL_TYPE:
        config.setInstallType(propValue);
        break;
      case DEINSTALL:
        // Boolean.parseBoolean yields true only for "true" in any case; "yes" or "1" give false.
        config.setDeInstall(Boolean.parseBoolean(propValue));
        break;
      case REINSTALL:
        config.setReInstall(Boolean.parseBoolean(propValue));
        break;
      case ORAHOME:
        config.setOracleHome(FileLocatorService.getAbsolutePath(propFile,
            propValue));
        break;
      case ORAHOMENAME:
        config.setOracleHomeName(propValue);
        break;
      case INSTALL_FROM:
        config.setFromLocation(FileLocatorService.getAbsolutePath(propFile,
            propValue));
        break;
      case DISTRIBUTION_NAME:
        config.setDistributionName(propValue);
        break;
      case DISTRIBUTION_VERSION:
        config.setDistributionVersion(propValue);
        break;
      case COMPONENTS:
        // For example "a:1.0,b:2.0" becomes two ComponentReferences, while an empty value throws
        // IllegalArgumentException.
        config.setComponentArchivesToInstall(parseSelections(propKey, propValue));
        break;
      case FEATURE_SETS:
        config.setFeatureSetsToInstall(parseSelections(propKey, propValue));
        break;
      case FEATURE_SET_ARCHIVE_LOCATION:
        config.setFeatureArchiveLocation(FileLocatorService.getAbsolutePath(
            propFile, propValue));
        break;
       case NGINST_LOC:
            config.setOUILoc(FileLocatorService.getAbsolutePath(
                  propFile, propValue));
            config.setOUIStratupLoc(FileLocatorService.getAbsolutePath(
                  propFile, propValue));
            break;
      // When the home has its own oraInst.loc, this key was already removed from props, so this
      // case is not reached.
      case CUSTOM_INVENTORY_LOC:
        config.setCustomInventoryLocation(FileLocatorService.getAbsolutePath(
            propFile, propValue));
        break;
      // This replaces the per-run temp folder as the scratch path, but a log path that fell back
      // to the temp folder keeps it.
      case WORK_DIR:
        config.setScratchPath(FileLocatorService.getAbsolutePath(propFile,
            propValue));
        break;
      case DEBUG:
        config.setDebug(propValue);
        break;
      case HELP:
        config.setHelp(propValue);
        break;
      case PREREQ_CONFIG_LOCATION:
        config.setPrereqConfigLocation(propValue);
        break;
      case PREREQ_LOG_LOCATION:
        config.setPrereqLogLocation(propValue);
        break;
      case PREREQ_ENTRY_POINT:
        config.setPrereqEntryPoint(propValue);
        break;
      case USE_ORACLE_BASE:
        config.setUseOracleBase(Boolean.parseBoolean(propValue));
        break;
      case ORACLE_BASE:
        config.setOracleBase(propValue);
        break;
      case DISTRIBUTION_INSTALL_TYPE:
        config.setDistributionInstallType(propValue);
        break;
      // The value may be the home's oraInst.loc that valueConfigDefaults wrote into props.
      case INVPTR_LOC:
        config.setInvPtrLoc(FileLocatorService.getAbsolutePath(propFile,
            propValue));
        break;
      case FORCE_ALL_PLATFORMS:
        config.setForceAllPlatforms(Boolean.parseBoolean(propValue));
        break;
      case FEDERATED_ORACLE_HOMES:
        config.setFederatedOracleHomes(propValue);
        break;
      case PRODUCT_FAMILIES:
        config.setProductFamilies(propValue);
        break;
      case ENABLE_BOOTSTRAP:
        config.setBootstrapEnabled(Boolean.parseBoolean(propValue));
        break;
      case DISABLE_MSID:
        config.setDisableMSID(Boolean.parseBoolean(propValue));
        break;
      default:
        // Remaining properties are handled elsewhere.
      }
    }

    String directoryMapFile =
        props.getProperty(PropertyKey.DIRECTORY_MAP_FILE.name());
    // DIRECTORY_MAP_FILE takes precedence whenever the key is present, even if empty; the file is
    // read as a Distribution, and a null result leaves the directory map unset.
    if (directoryMapFile == null) {
      String directoryMap =
          props.getProperty(PropertyKey.DIRECTORY_MAP.name());
      if (!StringUtil.isNullOrEmpty(directoryMap, true)) {
        directoryMap = directoryMap.trim();
        config.setDirectoryMap(parseDirectoryMap(PropertyKey.DIRECTORY_MAP,
            directoryMap));
      }
    } else {
      directoryMapFile = directoryMapFile.trim();
      Distribution dist =
          (Distribution) DistributionHelper.getInstance().getRootWrapper(
              new File(FileLocatorService.getAbsolutePath(propFile,
                  directoryMapFile)));
      if (dist != null) {
        config.setDirectoryMap(dist.getDirectoryMap());
      }
    }

    String installerInfoFile =
        props.getProperty(PropertyKey.INSTALLER_INFO_FILE.name());
    // A non-blank INSTALLER_INFO_FILE takes precedence; COMPONENTS_FILTER is used only without it.
    if (StringUtil.isNullOrEmpty(installerInfoFile, true)) {
      String componentFilter =
          props.getProperty(PropertyKey.COMPONENTS_FILTER.name());
      if (!StringUtil.isNullOrEmpty(componentFilter, true)) {
        componentFilter = componentFilter.trim();
        config.setInstallerInfo(parseInstallerInfo(
            PropertyKey.COMPONENTS_FILTER, componentFilter));
      }
    } else {
      installerInfoFile = installerInfoFile.trim();
      InstallerInfo installerInfo =
          (InstallerInfo) InstallerInfoHelper.getInstance().getRootWrapper(
              new File(FileLocatorService.getAbsolutePath(propFile,
                  installerInfoFile)));
      if (installerInfo != null) {
        config.setInstallerInfo(installerInfo);
      }
    }
  }

  /**
   * Splits a comma-separated list of name:version items into References. For "a:1,b:2", the comma
   * at index 3 yields "a:1", startidx becomes 4, and the tail yields "b:2". Items are not trimmed,
   * so "a:1, b:2" gives the name " b". An empty item such as in "a:1,,b:2" throws for its missing
   * colon, and a repeated item throws by Reference equality.
   */
  private static Set<Reference> parseSelections(PropertyKey propKey,
      String propValue) throws IllegalArgumentException {
    int startidx = 0;
    int curidx = 0;
    Set<Reference> selections = new HashSet<Reference>();
    if (propValue.length() == 0) {
      throw new IllegalArgumentException(propKey
          + " is an empty list! Please add valid selection list");
    } else {
      while ((curidx = propValue.indexOf(",", startidx)) != -1) {
        Reference ref = createReference(
            propValue.substring(startidx, curidx), propKey);
        if (selections.contains(ref)) {
          throw new IllegalArgumentException(
              "Duplicate Entry in " + propKey.name()
                  + " list!  Duplicate Entry is " + ref.getName() + ":"
                  + ref.getVersion());
        }
        selections.add(ref);
        // The increment steps past the comma; after a trailing comma, startidx equals the length
        // and the last-item step is skipped.
        startidx = ++curidx;
      }

      // Now for the last item
      if (startidx < propValue.length()) {
        Reference ref = createReference(propValue.substring(startidx), propKey);
        if (selections.contains(ref)) {
          throw new IllegalArgumentException(
              "Duplicate Entry in " + propKey.name()
                  + " list!  Duplicate Entry is " + ref.getName() + ":"
                  + ref.getVersion());
        }
        selections.add(ref);
      }

    }
    return selections;
  }

  /**
   * Builds a DirectoryMap from comma-separated key:value pairs, grouping values by key; for
   * example "root:/u01, root:/u02,lib:/x" gives root {/u01, /u02} and lib {/x}. Blank entries are
   * skipped, and a null value returns null.
   */
  public static DirectoryMap parseDirectoryMap(PropertyKey propKey,
      String propValue) throws IllegalArgumentException {
    DirectoryMap dirMap = null;
    if (propValue != null) {
      Map<String, Set<String>> stringDirMap =
          new HashMap<String, Set<String>>();
      String[] mappings = propValue.split(",");
      for (String mapping : mappings) {
        mapping = mapping.trim();
        if (mapping.length() <= 0) {
          continue;
        }
        String[] split = mapping.split(":");
        // The trims happen in place inside the condition, and short-circuiting reads split[1] only
        // when there are exactly two parts; a value holding a second colon, such as "root:C:\x",
        // throws.
        if (split.length != 2 || (split[0] = split[0].trim()).length() <= 0
            || (split[1] = split[1].trim()).length() <= 0) {
          throw new IllegalArgumentException(
              "Encountered improperly formatted " + propKey + " value "
                  + propValue);
        }
        Set<String> symbols = stringDirMap.get(split[0]);
        if (symbols == null) {
          symbols = new HashSet<String>();
          stringDirMap.put(split[0], symbols);
        }
        symbols.add(split[1]);
      }
      dirMap = DistributionHelper.getInstance().createDirectoryMap(stringDirMap);
    }
    return dirMap;
  }

  /**
   * Builds a component-filter InstallerInfo from the same name:version list format that
   * parseSelections accepts; a null or empty selection leaves the result null.
   */
  private static InstallerInfo parseInstallerInfo(PropertyKey propKey,
      String propValue) throws IllegalArgumentException {
    InstallerInfo installerInfo = null;
    Set<Reference> components = parseSelections(propKey, propValue);
    if (components != null && !components.isEmpty()) {
      installerInfo =
          InstallerInfoHelper.getInstance().createComponentFilterInstallerInfo(
              components);
    }
    return installerInfo;
  }

  /**
   * The string is split at the first colon, so "a:b:c" gives name "a" and version "b:c", and
   * ++token skips the colon. A string with no colon throws, and keys other than the three listed
   * return null.
   */
  private static Reference createReference(String reference, PropertyKey propKey) {
    Reference o = null;
    int token = reference.indexOf(':');
    if (token == -1) {
      throw new IllegalArgumentException(
          "Invalid Component Entry! " + reference
              + ".  Must be in format componentName:componentVersion");
    }

    switch (propKey) {
    case COMPONENTS:
    case COMPONENTS_FILTER:
      o =
          new ComponentReference(reference.substring(0, token),
              reference.substring(++token));
      break;
    case FEATURE_SETS:
      o =
          new FeatureSetReference(reference.substring(0, token),
              reference.substring(++token));
      break;
    default:
      break;
    }

    return o;
  }

  /**
   * Prints the path, the full contents and the key count to stdout. A missing file raises
   * FileNotFoundException, which main turns into exit code 1.
   */
  private static Properties getProperties(File proFile)
      throws IOException {
    System.out.println("DEBUG reading properties file:  " + proFile);
    if (proFile.exists()) {
      System.out.println("Path: " + proFile.getAbsolutePath());
      Properties prop = new Properties();
      prop.load(new FileInputStream(proFile));
      System.out.println(prop.toString());
      System.out.println("DEBUG SIZE " + prop.keySet().size());
      return prop;
    } else {
      throw new FileNotFoundException("Properties file " + proFile
          + " not found");
    }
  }
}
