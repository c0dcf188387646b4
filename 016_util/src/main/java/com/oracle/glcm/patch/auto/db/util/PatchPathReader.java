/*
 * Prepares a per-host bootstrap directory with a patchwork subdirectory under the base location,
 * then works out the patch location from the command-line arguments and writes it to a file in the
 * patchwork directory. invokePatchPathReader creates the directories and adjusts their permissions
 * and owner when needed. It then publishes the patchwork path and the grid version as system
 * properties, which readPatchPath and its helpers read back, so they must be set first. Arguments
 * for the action command are resolved from a serialized container file, which also produces a
 * bootstrap properties file; other commands are parsed from the plain argument list. When the
 * location is an existing directory, a single bundle.xml under it makes its parent directory the
 * recorded location.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 *
 * This program is called as part of bootstrapping phase to read the path of PATCH_HOME/ patch information.
 */
public class PatchPathReader {
  /**
   * search compares this with the lowercased file name, so BUNDLE.XML or Bundle.xml match as well.
   */
  private static final String bundlexml = "bundle.xml";
  /**
   * Options that take a value: getPatchInformation removes each one together with the argument
   * that follows it, so that value can never be mistaken for the patch location.
   */
  private static ArrayList<String> optionsList =
      new ArrayList<String>(Arrays.asList("-oh", "-invPtrLoc", "-database", "-jre", "-ocmrf", "-help", "-h",
          "-systemsnapshotfilepath", "-phases", "-wallet", "-walletPassword", "-log", "-logLevel", "-parentid",
          "-port", "-host", "-sid", "-service", "-topology", "-family"));
  /**
   * Flags without a value: getPatchInformation removes only the flag itself, so the next argument
   * is still examined on the following loop pass.
   */
  private static ArrayList<String> switchList =
      new ArrayList<String>(Arrays.asList("-generatesteps", "-norestart", "-nonrolling", "-version", "-remote",
          "-analyze", "-sdb", "-dg", "-rolling", "-inplace", "-outofplace", "-prepare-clone", "-switch-clone",
          "-silent", "-sidb", "-force_conflict"));

  /**
   * true only when patchauto is invoked with -h/-help command
   */
  private static boolean isHelp = false;

  private static Logger _logger = Logger.getLogger(PatchPathReader.class.getName());

  static {
    // Runs once at class load and registers two message bundles under the opatchauto key with the
    // OPATCHAUTO prefix.
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
    ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
  }

  /**
   * Static, so it is shared by every instance and keeps entries from earlier calls;
   * getPatchInfoFromContainerPath fills it and stores it as the bootstrap properties file.
   */
  private static Properties prop = new Properties();

  /**
   * Returns 0 on success, 251 if a directory could not be deleted, created or re-owned, and 232 if
   * the patch location could not be resolved; OPatchAutoException is logged and turned into these
   * codes rather than thrown.
   */
  public int invokePatchPathReader(List<String> mainArgList, String currentUser, String baseLoc, String version,
      Credential credential) {
    String[] argArray = mainArgList.toArray(new String[0]);

    // The directory name ends in bootstrap_ followed by the local host name, as returned by
    // DBPatchingHelper without its domain part, so each host gets its own directory under the DB
    // temp area.
    String bootStrapPath =
        baseLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "bootstrap_"
            + DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
    // patchwork is a child of the bootstrap directory, so it can only be created after that
    // directory, as the order below does.
    String patchWorkPath = bootStrapPath + File.separator + "patchwork";

    // create the bootstrap and patchwork dirs
    try {
      File boostrapDir = new File(bootStrapPath);
      _logger.info("Creating boostrap dir: " + boostrapDir.getAbsolutePath());
      // if dir already exists then delete and re-create
      mkdir(boostrapDir, true);

      File patchWorkDir = new File(patchWorkPath);
      _logger.info("Creating patchwork dir: " + patchWorkDir.getAbsolutePath());
      // if dir already exists then don't delete
      mkdir(patchWorkDir, false);

      String homeOwner = DBPatchingHelper.getHomeOwner(baseLoc);

      // running as root, or as a user who is not the home owner
      if ("root".equalsIgnoreCase(currentUser) || !currentUser.equals(homeOwner)) {
        _logger.info("Changing permission of bootstrap dir and sub-dir");

        // as root no password is needed, otherwise the user's password is passed
        if ("root".equalsIgnoreCase(currentUser)) {
          IOUtils.chmodTo775(boostrapDir, null);
          IOUtils.chmodTo775(patchWorkDir, null);
        } else {
          IOUtils.chmodTo775(boostrapDir, OPatchAutoHelper.toBytes(credential.getPassword()));
          IOUtils.chmodTo775(patchWorkDir, OPatchAutoHelper.toBytes(credential.getPassword()));
        }

        _logger.info("Changing owner of bootstrap dir and sub-dir");
        // changeowner throws when DBPatchingHelper reports failure, and the catch below turns that
        // into status 251 before any patch path is read.
        changeowner(baseLoc, boostrapDir, credential);
        changeowner(baseLoc, patchWorkDir, credential);
      }
    } catch (OPatchAutoException e) {
      _logger.warning("Exception in PatchPathReader : " + e.getMessage());
      return 251;
    }

    // readPatchPath and getPatchInfoFromContainerPath build their output file paths from this
    // property, so it must be set before readPatchPath is called.
    System.setProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue(), patchWorkPath);

    // skipPatchInfo reads this property back to decide whether a rollback needs patch information
    // at all.
    System.setProperty("OPatchauto.GRID_VERSION", version);
    try {
      // The returned value is only logged; the real result is the file written into the patchwork
      // directory.
      String patchPath = readPatchPath(argArray);
      _logger.info("Patch path :: " + patchPath);
    } catch (OPatchAutoException e) {
      _logger.warning("Exception while reading patch path " + e.getMessage());
      return 232;
    }
    return 0;

  }

  /**
   * Creates one directory level with File.mkdir, so the parent must already exist. With
   * deleteIfExists an existing directory is removed recursively first; otherwise an existing
   * directory is left as it is. Each failure throws with the directory path in the published
   * message.
   */
  private void mkdir(File dir, boolean deleteIfExists) throws OPatchAutoException {
    boolean isOk = true;
    if (dir.exists() && deleteIfExists) {
      isOk = BootstrapUtil.deleteDirRecursively(dir.getAbsolutePath());
      if (!isOk) {
        _logger.warning("Exception while deleting directory : " + dir.getAbsolutePath());
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            String.valueOf(72144), new Object[] { dir
                .getAbsolutePath() }), new Object[0]);
      }
    }
    if (!dir.exists()) {
      isOk = dir.mkdir();
      if (!isOk) {
        _logger.warning("Exception while creating directory : " + dir.getAbsolutePath());
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            String.valueOf(72143), new Object[] { dir.getAbsolutePath() }),
            new Object[0]);
      }
    }
  }

  /**
   * Wraps DBPatchingHelper.changeOwner and converts a false result into an exception naming the
   * file.
   */
  private void changeowner(String baseLoc, File file, Credential cred) throws OPatchAutoException {
    boolean isOk = DBPatchingHelper.changeOwner(baseLoc, cred, file);
    if (!isOk) {
      _logger.warning("Exception while changing owner of : " + file);
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          String.valueOf(72142), new Object[] { file
              .getAbsoluteFile() }), new Object[0]);
    }
  }

  /**
   * Method which reads patchPath.
   *
   * @param args
   *          program arguments
   */
  private String readPatchPath(String[] args) throws OPatchAutoException {
    String patchInformation = "";
    if (args != null && args.length >= 1) {
      String operation = args[0];

      // For the action command all details come from the serialized container named by -container;
      // any other first argument is treated as a command name followed by ordinary options.
      if (operation != null && operation.equals(OPatchAutoCommand.action.name())) {
        patchInformation = getPatchInfoFromContainerPath(args);
      } else {
        patchInformation = getPatchInformation(args);
      }

      // With -h or -help nothing is written and the value is only returned.
      if (!isHelp) {
        // Every branch below either writes a single value to this file or throws; the value
        // written can differ from the one returned, as in the bundle.xml case.
        String outputPath =
            System.getProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue()) + File.separator
                + BootstrapConstants.PATCHLOC_FILE.getValue();
        if ("PATCH_INFO_NOT_REQ_ROLLBACK".equals(patchInformation) || skipPatchInfo(operation, args)) {
          // patch info not needed: rollback that requires OOP bootstrapping, or rollback on
          // version 12.2 or later without -inplace
          BootstrapUtil.writeToFile("PATCH_INFO_NOT_REQ_ROLLBACK", outputPath);
        } else if (StringUtil.isNullOrEmpty(patchInformation, true)) {
          // no patch information found
          _logger.info("ERROR: Patch Location not found");
          throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
              String.valueOf(72080), new Object[0]), new Object[0]);
        } else if (!new File(patchInformation).exists()) {
          // case when command : invalid patch location/patch home/ patch id
          if (patchInformation.equals("PATCH_ID_ROLLBACK")) {
            // id based rollback: the id marker is stored as patch information
            BootstrapUtil.writeToFile(patchInformation, outputPath);
          } else {
            _logger.info("ERROR: Patch Location not found");
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                String.valueOf(72080), new Object[0]), new Object[0]);
          }
        } else {
          // existing patch location or patch base directory
          String bundleXMLPath = searchBundleXML(new File(patchInformation));
          if (StringUtil.isNullOrEmpty(bundleXMLPath, true)) {
            // no bundle.xml found: write the patch location as given
            BootstrapUtil.writeToFile(patchInformation, outputPath);
          } else {
            // write the directory containing bundle.xml
            BootstrapUtil.writeToFile(new File(bundleXMLPath).getParent(), outputPath);
          }
        }
      }
      // Returned as found, even when the file holds the parent directory of bundle.xml or a
      // rollback marker.
      return patchInformation;
    } else {
      _logger.info("ERROR: No command line arguments provided.");
      throw new OPatchAutoException("ERROR: No command line arguments provided.", new Object[0]);
    }
  }

  /**
   * Collects the command, bootstrap path and grid home from the container into the shared
   * properties, stores them as the bootstrap properties file in the patchwork directory, and
   * returns a patch location or one of the two rollback markers.
   */
  private String getPatchInfoFromContainerPath(String[] arguments) throws OPatchAutoException {
    String patchInfo = "";
    String pathWithFilesFromLoc = "";
    String gridHomeLoc = "";
    String command = "";
    String containerPath = "";
    // A later -container replaces an earlier one. Without any -container the path stays empty, and
    // deserializePath then throws because an empty path does not exist.
    for (int i = 0; i <= arguments.length - 1; i++) {
      if (arguments[i].equals("-container")) {
        i++;
        containerPath = arguments[i];
      }
    }

    if (containerPath != null) {
      PatchActionExecutorContainer container = deserializePath(containerPath.trim());
      if (container != null) {
        command = container.getCommand().name();
        // For rollback, a container flagged for out-of-place bootstrapping needs no patch
        // information, and otherwise a non-empty id selects id-based rollback; every other case
        // falls through to the location parameters below.
        if (command.equals(OPatchAutoCommand.rollback.name())) {
          if (container.getPatchActionParameterValue(DBProductParameterConstants.REQUIRE_OOP_BOOTSTRAPPING.getValue()) != null) {
            patchInfo = "PATCH_INFO_NOT_REQ_ROLLBACK";
          } else {
            String patchID = (String) container.getPatchActionParameterValue("id");
            if (!StringUtil.isNullOrEmpty(patchID)) {
              patchInfo = "PATCH_ID_ROLLBACK";
            }
          }
        }
        if (StringUtil.isNullOrEmpty(patchInfo, true)) {
          // patch.location is preferred, and patch.base.directory is used only when it is null or
          // empty.
          patchInfo = (String) container.getPatchActionParameterValue("patch.location");
          if (StringUtil.isNullOrEmpty(patchInfo)) {
            patchInfo = (String) container.getPatchActionParameterValue("patch.base.directory");
          }
        }
        pathWithFilesFromLoc =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC
                .getValue());
        gridHomeLoc = (String) container.getPatchActionParameterValue(DBProductParameterConstants.GRID_HOME.getValue());
      }
    }
    // The command and bootstrap path are always stored, while the grid home is stored only when it
    // is not blank, so a value from an earlier call on the static properties can remain.
    prop.setProperty(BootstrapConstants.COMMAND.getValue(), command);
    prop.setProperty(BootstrapConstants.BOOTSTRAP_PATH.getValue(), pathWithFilesFromLoc);
    if (!StringUtil.isNullOrEmpty(gridHomeLoc, true)) {
      prop.setProperty(BootstrapConstants.GRID_HOME_PATH.getValue(), gridHomeLoc);
    }
    BootstrapUtil.storePropertiesFile(prop, System.getProperty(BootstrapConstants.OPATCHAUTO_PATCHWORK_PATH.getValue())
        + File.separator + BootstrapConstants.BOOTSTRAP_PROPERTIES.getValue());
    return patchInfo;
  }

  /**
   * Reads a single serialized PatchActionExecutorContainer from the file. A path that is missing
   * or not a regular file throws with code 231, and a read or class-loading failure throws with
   * code 233.
   */
  private PatchActionExecutorContainer deserializePath(String containerPath) throws OPatchAutoException {
    File containerFile = new File(containerPath);
    if (containerFile.exists() && containerFile.isFile()) {
      PatchActionExecutorContainer container = new PatchActionExecutorContainer();
      try {
        FileInputStream fis = new FileInputStream(containerFile);
        ObjectInputStream ois = new ObjectInputStream(fis);
        container = (PatchActionExecutorContainer) ois.readObject();
        ois.close();
        return container;
      } catch (IOException | ClassNotFoundException e) {
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            String.valueOf(72081), new Object[0]),
            233);
      }

    } else {
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          String.valueOf(72081), new Object[0]),
          231);
    }
  }

  /**
   * Works on a copy of the arguments without the command name, removing recognised options through
   * the iterator so the first unrecognised argument ends up at index 0. Example: for apply -oh
   * /home1 /stage/p1, apply is dropped, -oh and /home1 are removed, and /stage/p1 reaches the
   * final else branch and is returned.
   */
  private String getPatchInformation(String[] arguments) throws OPatchAutoException {
    ArrayList<String> args = new ArrayList<>(Arrays.asList(arguments));
    args.remove(0);

    String patchInfo = null;
    ListIterator<String> litr = args.listIterator();
    boolean isPatchIDbased = false;
    while (litr.hasNext()) {
      String param = litr.next();
      // Help ends parsing at once; the fallback after the loop then takes whatever is left at
      // index 0.
      if (param.equals("-help") || param.equals("-h")) {
        isHelp = true;
        break;
      } else if (optionsList.contains(param)) {
        // Removes both the option and its value; an option given last with no value makes next()
        // throw NoSuchElementException.
        litr.remove();
        param = litr.next();
        litr.remove();
      }

      else if (switchList.contains(param)) {
        if (param.equals("-help") || param.equals("-h")) {
          isHelp = true;
          break;
        } else {
          litr.remove();
          continue;
        }
      }

      else if (param.equals("-phBaseDir")) {
        // The -phBaseDir flag is removed but its value stays in the list; if an unknown argument
        // follows, the else branch returns index 0, which is then this value.
        litr.remove();
        patchInfo = litr.next();
      } else if (param.equals("-id")) {
        // For rollback based on patch ID, patchInfo will be PATCH_ID_ROLLBACK
        isPatchIDbased = true;
        // The id value itself is skipped over but left in the list; only the PATCH_ID_ROLLBACK
        // marker is kept.
        litr.remove();
        patchInfo = "PATCH_ID_ROLLBACK";
        litr.next();
        continue;
      } else {
        // any other argument: the first remaining argument is the patch information
        patchInfo = args.get(0);
        return patchInfo;
      }

    }

    // Reached when the loop ends without meeting an unknown argument, for example after help or
    // -phBaseDir; the first remaining argument, if any, becomes the patch information.
    if (args != null && args.size() > 0 && patchInfo == null) {
      patchInfo = args.get(0);
    }

    // if patchInfo is empty then check env PATCH_HOME, else use the current dir
    if (!isPatchIDbased && StringUtil.isNullOrEmpty(patchInfo)) {
      patchInfo = System.getenv("PATCH_HOME");
      if (StringUtil.isNullOrEmpty(patchInfo)) {
        // Falls back to the current directory, preferring its canonical path and using the
        // absolute path if resolving fails.
        File directory = new File(".");
        try {
          patchInfo = directory.getCanonicalPath();
        } catch (Exception e) {
          patchInfo = directory.getAbsolutePath();
        }
      } else {
        // A PATCH_HOME pointing at a missing path is rejected here, but the current-directory
        // fallback is not checked.
        if (!new File(patchInfo).exists()) {
          throw new OPatchAutoException(Integer.toString(72084),
              new Object[0]);

        }
      }

    }
    _logger.info("Patch information ::" + patchInfo);
    return patchInfo;
  }

  private boolean skipPatchInfo(String operation, String[] args) {
    String crsVer = System.getProperty("OPatchauto.GRID_VERSION");
    List<String> argList = Arrays.asList(args);

    if ((DBPatchingUtil.isVersionEqalOrlater(crsVer, "12.2.0.0")
        && operation.equalsIgnoreCase("rollback") && !argList.contains("-inplace"))) {
      return true;
    }
    return false;
  }

  /**
   * Collects every bundle.xml below the directory: more than one throws with code 236, exactly one
   * is returned as an absolute path, and none gives null.
   */
  private String searchBundleXML(File patchDir) throws OPatchAutoException {
    String bundleXMLpath = null;
    ArrayList<String> bundlexmlList = new ArrayList<String>();
    search(patchDir, bundlexmlList);
    if (bundlexmlList.size() > 1) {
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
          String.valueOf(72082), new Object[0]),
          236);
    } else {
      if (bundlexmlList.size() == 1) {
        bundleXMLpath = bundlexmlList.get(0);
      }
    }
    _logger.info("Bundle xml file location::" + bundleXMLpath);
    return bundleXMLpath;
  }

  /**
   * Depth-first recursive walk; a non-directory argument adds nothing, and an unreadable directory
   * at any depth aborts the whole search with code 234.
   */
  private void search(File patchDir, ArrayList<String> bundleXMLList) throws OPatchAutoException {
    if (patchDir.isDirectory()) {
      if (!patchDir.canRead()) {
        throw new OPatchAutoException("No permission to read directory content", 234);
      }
      for (File tempFile : patchDir.listFiles()) {
        if (tempFile.isDirectory()) {
          search(tempFile, bundleXMLList);
        } else {
          // collect every bundle.xml found
          if (bundlexml.equals(tempFile.getName().toLowerCase())) {
            bundleXMLList.add(tempFile.getAbsoluteFile().toString());
          }
        }
      }
    }
  }
}
