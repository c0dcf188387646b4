/*
 * Stages patching support files (system-instance XML, session info, wallet, patch zip) into
 * working directories beside a database home, by remote transfer when the host is remote and by
 * local copy as a given owner otherwise. Each staging method builds its destination from the
 * private path builders, moves the file, and on a transfer failure removes the partial destination
 * before raising OPatchAutoException. Every staged path is recorded in the static filesToBeDeleted
 * map, which getFilesToBeDeleted hands out for later cleanup. The remote methods write into the
 * directories that createRemoteFolder creates.
 */
package com.oracle.glcm.patch.auto.db.utils.helper;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler;
import com.oracle.glcm.patch.auto.db.integration.controller.RemoteContentTransferHandler.DeleteStatus;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.topology.HostImpl;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.SIDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Holds no instance state, so all instances share one cleanup list through the static map.
 */
public class SDBRemoteFileHandlerHelper {

  private final static Logger _log = Logger.getLogger(SDBRemoteFileHandlerHelper.class.
      getName());

  /**
   * Keyed by connection handler, then by path to the owner that cleanup should act as; re-adding a
   * path for the same handler overwrites its owner, so each path appears once per handler.
   */
  private static Map<RemoteConnectionHandler, Map<String, String>> filesToBeDeleted =
    new HashMap<RemoteConnectionHandler, Map<String, String>>();

  /** Unix permission. 775 is rwx permission. */
  private static final int MODE = 775;

  /**
   * Ships the SDB system-instance XML prepared for the current patch to the home's instance
   * directory. The local file is not created here and must already exist under the patch's config
   * subdirectory.
   */
  public void writeSDBInstanceFile(RemoteConnectionHandler handler,
      DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
      OPatchAutoOptions options, boolean isRemote, String owner, Credential credential) throws OPatchAutoException,
      RemoteConnectionException {
    String localInstanceDir = getSystemInstanceFilePath(options);
    String fileName = "opatch_sdb_config.xml";
    File instanceFile = new File(localInstanceDir + fileName);
    _log.info("SDB Instance path: " + instanceFile.getAbsolutePath());
    // Resolved through the handler, so the remote host's Oracle base config location is used when
    // remote.
    String destInstanceDir =
      getDBTmpInstancePath(dbHomeImpl.getLocation(), handler);
    String destInstanceLocation = destInstanceDir + fileName;
    _log.info("Destination SDB Instance file Location : " +
              destInstanceLocation);
    // Remote files are made group-writable only when the home owner differs from the acting owner,
    // so both users can reach them.
    if (isRemote) {
      transferFileToRemoteHost(handler, dbHomeImpl.getOwner(), contentHandler, instanceFile, destInstanceLocation);
      if (!dbHomeImpl.getOwner().equals(owner)) {
        contentHandler.chmod(destInstanceLocation, MODE, handler);
      }
    } else if (!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
      DBPatchingUtil.copyFileToDestLoc(instanceFile, destInstanceDir, owner, credential, true);
    }
    addFilesToBeDeleted(handler, destInstanceLocation, owner);
  }

  /**
   * Returns the config directory for the first patch. For example, id "123,456" yields configDir +
   * "/123/"; with no id, the last component of patch.location (or patch.base.directory) is used,
   * so "/stage/34567" yields ".../34567/".
   */
  private String getSystemInstanceFilePath(OPatchAutoOptions options) throws OPatchAutoException {
    OPatchAutoHelper.getOPatchAutoHome();

    String patchId = null;

    String patchInformation = options.getOption("id").getValue();
    if (StringUtil.isNullOrEmpty(patchInformation)) {
      patchInformation = options.getOption("patch.location").getValue();
      if (StringUtil.isNullOrEmpty(patchInformation, true)) {
        patchInformation = options.getOption("patch.base.directory").getValue();
      }
      patchId = new File(patchInformation).getName();
    } else {
      // Use the first patch id of the comma separated list
      String[] patchIDList = patchInformation.split(",");
      // Only the first entry is used and is not trimmed, so "123, 456" still gives "123".
      patchId = patchIDList[0];
    }

    String path =
      SessionData.getConfigDir() + File.separator + patchId + File.separator;

    return path;
  }

  /**
   * Does nothing when the planner has no system instance or no database name matches. The loop
   * does not stop at the first match, so every SIDatabase whose name equals dbName ignoring case
   * gets its own file.
   */
  public void transferSysInstForSIDB(RemoteConnectionHandler handler,
      DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
      boolean isRemote, String owner, Credential credential, String dbName) throws OPatchAutoException,
      RemoteConnectionException {
    SystemInstance sysInst =
      PatchPlanner.getInstance().getSystemInstance();

    if (sysInst != null) {
      List<SIDatabase> siDatabases =
        sysInst.getTargetsOfType(SIDatabase.class);
      /*
       * Pick the database matching dbName from the list of SIDatabase in
       * the system instance.
       */
      for (SIDatabase sidb : siDatabases) {
        if (sidb.getName().equalsIgnoreCase(dbName)) {
          try {
            writeSIDBInstanceFile(handler, dbHomeImpl, contentHandler, isRemote, owner, credential, sidb);
          } catch (FileNotFoundException e) {
            // FileNotFoundException from writing the XML is logged and rethrown wrapped, so
            // callers see only OPatchAutoException or RemoteConnectionException.
            _log.throwing(OPatchAutoHelper.getLocalizedString("File.not.found.message"), e.getMessage(), e);
            throw new OPatchAutoException(e);
          }
        }
      }
    }
  }

  /**
   * Builds a reduced system instance holding just the one database, its host and its Oracle home.
   * It writes that instance to opatchauto home's instance directory as
   * opatch_sidb_<name>_config.xml and then ships it the same way writeSDBInstanceFile does.
   */
  private void writeSIDBInstanceFile(RemoteConnectionHandler handler,
      DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
      boolean isRemote, String owner, Credential credential, AbstractBaseTarget shard) throws OPatchAutoException,
      FileNotFoundException, RemoteConnectionException {
    SIDatabase sidb = new SIDatabase();

    // The only caller passes elements of a list of SIDatabase targets, so this cast holds.
    sidb = (SIDatabase)shard;
    OracleHome oracleHome = sidb.getRuns_from();

    Host host = sidb.getHost();

    SystemInstance sysInst = new SystemInstance();

    sysInst.getEntities().add(sidb);
    sysInst.getEntities().add(host);
    sysInst.getEntities().add(oracleHome);

    String localInstanceDir =
      OPatchAutoHelper.getOPatchAutoHome() +
      DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE;

    String sidbfile =
      localInstanceDir + "opatch_sidb_" + sidb.getName() + "_config.xml";

    // The file is created with the expected owner before writeFile fills it.
    File sysInstFile = createSystemInstanceXML(sidbfile);

    sysInst.writeFile(sysInstFile);

    _log.info("created sidb system instance file: " + sidbfile);

    String destInstanceDir =
      getDBTmpInstancePath(dbHomeImpl.getLocation(), handler);
    String destInstance = destInstanceDir + sysInstFile.getName();

    _log.info("Destination InstanceDir : " + destInstance);

    if (isRemote) {
      transferFileToRemoteHost(handler, dbHomeImpl.getOwner(), contentHandler, sysInstFile, destInstance);
      if (!dbHomeImpl.getOwner().equals(owner)) {
        contentHandler.chmod(destInstance, MODE, handler);
      }
    } else if (!dbHomeImpl.getLocation().equals(OPatchAutoHelper.getOPatchAutoHome())) {
      DBPatchingUtil.copyFileToDestLoc(sysInstFile, destInstanceDir, owner, credential, true);
    }
    addFilesToBeDeleted(handler, destInstance, owner);
  }


  /**
   * The new file takes the owner of the opatchauto DB script under the ORACLE_HOME system
   * property. If that property is unset, File's parent-null constructor resolves the script name
   * relative to the working directory.
   */
  private File createSystemInstanceXML(String filePath) {
    String owner =
      OUIDriver.checkFileOwner(new File(System.getProperty("ORACLE_HOME"),
                                        DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
    DBPatchingUtil.createNewFile(filePath, owner, null);
    File configXML = new File(filePath);
    return configXML;
  }

  /**
   * Copies this host's session info to sessioninfo.txt in the home's session-info directory and
   * records it for deletion. A local copy failure is only logged as a warning, not thrown.
   */
  public void persistSessionID(RemoteConnectionHandler handler,
      DBHomeImpl dbHomeImpl, RemoteContentTransferHandler contentHandler,
      boolean isRemote, String owner, Credential credential) throws OPatchAutoException,
      RemoteConnectionException {
    String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
    // The host name is cut at its first dot, so "node1.example.com" names the local file
    // localSessionInfoFile_node1.txt. A null host name stays null and becomes
    // "localSessionInfoFile_null.txt" through string concatenation.
    if (currentHostName != null && currentHostName.indexOf(".") != -1) {
      currentHostName =
          currentHostName.substring(0, currentHostName.indexOf("."));
    }
    String localFilePath =
        SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR +
        "localSessionInfoFile_" + currentHostName + ".txt";
    File localSessionInfoFile = new File(localFilePath);
    _log.info("local SessionInfo File : " +
              localSessionInfoFile.getAbsolutePath());
    String destSessionInfoLocation =
        HelperUtility.detectOraBaseConfig(dbHomeImpl.getLocation()) +
        DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR +
        "sessioninfo.txt";
    _log.info("Destination SessionInfo Location : " +
              destSessionInfoLocation);
    if (isRemote) {
      transferFileToRemoteHost(handler, dbHomeImpl.getOwner(), contentHandler, localSessionInfoFile, destSessionInfoLocation);
      if (!dbHomeImpl.getOwner().equals(owner)) {
        contentHandler.chmod(destSessionInfoLocation, MODE, handler);
      }
    } else {
      // Any existing destination is removed first; the result of delete() is not checked.
      if (new File(destSessionInfoLocation).exists()) {
        new File(destSessionInfoLocation).delete();
      }
      String copyCmd = DBPatchingUtil.getCopyCmd(localSessionInfoFile) +
                       localSessionInfoFile.getAbsolutePath() + " " + destSessionInfoLocation;

      // The copy runs as an external command under the given owner and credential, so it can write
      // where this process alone might not.
      GISystemCall.ExecReturn er =
          GISystemCall.process(copyCmd, owner, credential);
      if (!er.isOK()) {
        _log.log(Level.WARNING, er.getErrorMessage());
      }
    }
    addFilesToBeDeleted(handler, destSessionInfoLocation, owner);
  }

  /**
   * Does nothing, and records nothing, when the credential manager has no wallet. Otherwise the
   * wallet goes to a "wallet" folder under the home's SDB temp directory, which is created first.
   */
  public void writeWallet(RemoteConnectionHandler handler,
      DBHomeImpl dbHomeImpl, CredentialManager credentialManager,
      RemoteContentTransferHandler contentHandler, boolean isRemote, String owner, Credential credential) throws OPatchAutoException,
      RemoteConnectionException {

    File wallet = credentialManager.getWalletLocation();
    if (wallet != null) {
      _log.info("Wallet Path : " + wallet.getAbsolutePath());
      String walletDir =
          getDBTmpSdbPath(dbHomeImpl.getLocation(), handler) + "wallet" + File.separator;
      String destWalletLocation = walletDir + wallet.getName();
      _log.info("Destination Wallet Location : " +
                destWalletLocation);
      if (isRemote) {
        if (!dbHomeImpl.getOwner().equals(owner)) {
          try {
            // runMkdirAndChmod already wraps a mkdir failure in OPatchAutoException, so this catch
            // and its cleanup see only a failure from the chmod step.
            runMkdirAndChmod(contentHandler, walletDir, handler,
                RemoteContentTransferHandler.DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);
          } catch (RemoteConnectionException e) {
            deleteDestinationFile(handler, walletDir, dbHomeImpl.getOwner());
            throw new OPatchAutoException(e);
          }
          // The directory and the wallet file are both made group-writable because they belong to
          // the home owner, not to the acting owner.
          transferFileToRemoteHost(handler, dbHomeImpl.getOwner(), contentHandler, wallet, destWalletLocation);
          // Change the destination file permission
          contentHandler.chmod(destWalletLocation, MODE, handler);
        } else {
          try {
            contentHandler.mkDirOnRemoteHost(walletDir, handler,
                RemoteContentTransferHandler.DeleteStatus.DELETE_ON_SUCCESS);
          } catch (RemoteConnectionException e) {
            deleteDestinationFile(handler, walletDir, dbHomeImpl.getOwner());
            throw new OPatchAutoException(e);
          }

          transferFileToRemoteHost(handler, owner, contentHandler, wallet, destWalletLocation);
        }
      } else if (!dbHomeImpl.getLocation().equals(
          OPatchAutoHelper.getOPatchAutoHome())) {
        DBPatchingUtil.mkdirs(walletDir, owner, credential);
        DBPatchingUtil.copyFileToDestLoc(wallet, walletDir, owner, credential, true);
      }
      // The file is recorded before its directory, and both are recorded with the acting owner.
      addFilesToBeDeleted(handler, destWalletLocation, owner);
      addFilesToBeDeleted(handler, walletDir, owner);
    }

  }

  /**
   * Extracts the staged patch zip into a folder named after the zip. The name is cut at the first
   * dot, so "p123.zip" gives "p123", and "a.b.zip" gives "a". The remote zip is read from the
   * host's patch location, where copyPatchZip places it, so that copy has to come first on remote
   * hosts.
   */
  public void unzipPatch(RemoteConnectionHandler handler,
      RemoteContentTransferHandler contentHandler, HostImpl host, DBHomeImpl dbHomeImpl, String owner, Credential credential) throws OPatchAutoException {

    // If the patch.zip.location property is unset, File's constructor receives null and throws
    // NullPointerException.
    File patchZipLocationFile =
      new File(System.getProperty("patch.zip.location"));
    String patchName = patchZipLocationFile.getName().split("\\.")[0];
    String patchZipLocation =
        host.getPatchLocation() + patchZipLocationFile.getName();
    _log.info("Destination Patch Zip Location : " +
              patchZipLocation);
    // This remote target sits under the home location itself, while the local branch extracts into
    // the Oracle-base SDB temp path.
    String destPatchZipLocation =
      dbHomeImpl.getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB +
        patchName + File.separator;
    _log.info("Destination PatchLocation : " + destPatchZipLocation);
    if (host.isRemote()) {
      // When the home owner differs, extraction runs as that owner with the credential so the
      // extracted files belong to the home owner.
      if (!owner.equals(dbHomeImpl.getOwner())) {
        try {
          contentHandler.unzipPatchOnRemote(handler,
                                          dbHomeImpl.getLocation(),
                                          patchZipLocation,
                                          destPatchZipLocation, dbHomeImpl.getOwner(), credential, null);
        } catch (RemoteConnectionException e) {
          deleteDestinationFile(handler, destPatchZipLocation, dbHomeImpl.getOwner());
          throw new OPatchAutoException(e);
        }
      } else {
        try {
          contentHandler.unzipPatchOnRemote(handler,
                                          dbHomeImpl.getLocation(),
                                          patchZipLocation,
                                          destPatchZipLocation, null);
        } catch (RemoteConnectionException e) {
          deleteDestinationFile(handler, destPatchZipLocation, dbHomeImpl.getOwner());
          throw new OPatchAutoException(e);
        }
      }
    } else if (!dbHomeImpl.getLocation().equals(
        OPatchAutoHelper.getOPatchAutoHome())) {
      DBPatchingUtil.unzip(dbHomeImpl.getLocation(),
                           patchZipLocationFile.getAbsolutePath(),
                           getDBTmpSdbPath(dbHomeImpl.getLocation(), handler), owner, credential);
    }
    addFilesToBeDeleted(handler, destPatchZipLocation, owner);
    // The patch zip is no longer needed on the host. Adding it to the
    // filesToBeDeleted map so that it gets deleted later
    addFilesToBeDeleted(handler, patchZipLocation, owner);
    
  }

  /**
   * Sends the local zip named by patch.zip.location to the host's patch location and makes it
   * group-writable. For a local host nothing is copied, but the computed path is still recorded
   * for deletion.
   */
  public void copyPatchZip(RemoteConnectionHandler handler,
      RemoteContentTransferHandler contentHandler, HostImpl host, String owner) throws OPatchAutoException,
      RemoteConnectionException {
    String patchZipLocation =
        System.getProperty("patch.zip.location");
    File localZipLocationFile = new File(patchZipLocation);
    _log.info("Local Zip Location : " +
              localZipLocationFile.getAbsolutePath());
    String destPatchZipLocation = host.getPatchLocation() + localZipLocationFile.getName();
    _log.info("Destination PatchZipLocation : " + destPatchZipLocation);
    if (host.isRemote()) {
      transferFileToRemoteHost(handler, owner, contentHandler, localZipLocationFile, destPatchZipLocation);
      contentHandler.chmod(destPatchZipLocation, MODE, handler);
    }
    addFilesToBeDeleted(handler, destPatchZipLocation, owner);
  }

  /**
   * Returns the live static map rather than a copy, so changes made by the caller affect later
   * cleanup for every instance.
   */
  public Map<RemoteConnectionHandler, Map<String, String>> getFilesToBeDeleted() {
    return filesToBeDeleted;
  }

  /**
   * Creates the inner path-to-owner map the first time a handler is seen; afterwards it adds to or
   * overwrites that map.
   */
  private void addFilesToBeDeleted(RemoteConnectionHandler remoteHostHandler,
                                   String fileName, String owner) {
    if (filesToBeDeleted.get(remoteHostHandler) == null) {
      Map<String, String> ownerPathMap = new HashMap<String, String>();
      ownerPathMap.put(fileName, owner);
      filesToBeDeleted.put(remoteHostHandler, ownerPathMap);
    } else {
      filesToBeDeleted.get(remoteHostHandler).put(fileName, owner);
    }
  }

  /**
   * Creates the remote directory as the given owner using the credential, then sets its mode as
   * that same owner. A mkdir failure surfaces as OPatchAutoException, while a chmod failure
   * propagates as RemoteConnectionException.
   */
  private void
      runMkdirAndChmod(RemoteContentTransferHandler contentHandler,
                                                              String location,
                                                              RemoteConnectionHandler handler,
                                                              DeleteStatus deleteStatus, String owner, Credential credential) throws RemoteConnectionException, OPatchAutoException {
    try {
      contentHandler.mkDirOnRemoteHost(location, handler,
          RemoteContentTransferHandler.DeleteStatus.DELETE_ON_SUCCESS, owner, credential);
    } catch (RemoteConnectionException e) {
      throw new OPatchAutoException(e);
    }
    contentHandler.chmod(location, MODE, handler, owner, credential);
  }

  /**
   * Creates the remote working directories under the home's Oracle base config area. When the
   * acting user is not the home owner, each directory is created and group-widened as the home
   * owner; otherwise plain mkdirs run, starting with opatchautocfg and its DB subdirectory so
   * parents precede children. Only the instance directory is recorded for deletion, with the
   * acting owner.
   */
  public void
      createRemoteFolder(RemoteContentTransferHandler contentHandler,
                                                              RemoteConnectionHandler handler,
                                                              DBHomeImpl dbHomeImpl, String owner, Credential credential) throws RemoteConnectionException,
                                                                                              OPatchAutoException {
    String oracleHomeLoc = dbHomeImpl.getLocation();
    if (!dbHomeImpl.getOwner().equals(owner)) {
      runMkdirAndChmod(contentHandler, getDBTmpPath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);

      runMkdirAndChmod(contentHandler, getDBTmpSdbPath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);

      runMkdirAndChmod(contentHandler, getDBSessionInfoPath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);

      runMkdirAndChmod(contentHandler, getDBTmpInstancePath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);

      runMkdirAndChmod(contentHandler, getSDBTmpPath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);

      runMkdirAndChmod(contentHandler, getDGTmpPath(oracleHomeLoc, handler), handler,
          DeleteStatus.DELETE_ON_SUCCESS, dbHomeImpl.getOwner(), credential);
      
      // Mark the system instance directory for deletion
      addFilesToBeDeleted(handler,
                          getDBTmpInstancePath(oracleHomeLoc, handler), owner);
    } else {
      contentHandler.mkDirOnRemoteHost(HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
                                       File.separator + "opatchautocfg",
                                       handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
                                       DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR,
                                       handler, DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getDBTmpPath(oracleHomeLoc, handler), handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getDBTmpSdbPath(oracleHomeLoc, handler),
                                       handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getDBSessionInfoPath(oracleHomeLoc,
                                                            handler), handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getDBTmpInstancePath(oracleHomeLoc,
                                                            handler), handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getSDBTmpPath(oracleHomeLoc, handler),
                                       handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      contentHandler.mkDirOnRemoteHost(getDGTmpPath(oracleHomeLoc, handler),
                                       handler,
                                       DeleteStatus.DELETE_ON_SUCCESS);
      
      addFilesToBeDeleted(handler,
                          getDBTmpInstancePath(oracleHomeLoc, handler), owner);
    }
  }

  /**
   * Each path builder below resolves the Oracle base config location through the handler and
   * appends fixed constants. The SDB and DG temp folders sit inside the session-info directory.
   */
  private String getDBTmpInstancePath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException  {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE;
  }

  private String getDBTmpPath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_DBTMP_DIR;
  }
  
  private String getSDBTmpPath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "opatchauto-sdb-tmp";
  }

  private String getDGTmpPath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "opatchauto-dg-tmp";
  }

  private String getDBSessionInfoPath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR +
           DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
  }

  private String getDBTmpSdbPath(String oracleHomeLoc, RemoteConnectionHandler handler) throws OPatchAutoException {
    return HelperUtility.detectOraBaseConfig(oracleHomeLoc, handler) +
           DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB;
  }

  /**
   * Places a root session file on the target as rootSessionInfoFile.txt. Unlike the other staging
   * methods, it records nothing for deletion. Remotely, any existing root file and sessioninfo.txt
   * are removed first, so only the root file is left in place.
   */
  public void persistRootSession(RemoteConnectionHandler handler,
                                 String homePath,
                                 RemoteContentTransferHandler contentHandler,
                                   boolean isRemote,
                                 String owner, Credential credential, File localRootSessionInfoFile) throws OPatchAutoException,
                                                               RemoteConnectionException {
    String destRootSessionInfoFilePath =
      HelperUtility.detectOraBaseConfig(homePath) +
      DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR +
      DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR +
      "rootSessionInfoFile.txt";
    _log.info("dest root SessionInfo File : " + destRootSessionInfoFilePath);
    String destSessionInfoPath =
      HelperUtility.detectOraBaseConfig(homePath) +
      DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR +
      DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "sessioninfo.txt";
    _log.info("dest SessionInfo File : " + destSessionInfoPath);
    _log.info("local SessionInfo File : " + localRootSessionInfoFile);
    if (isRemote) {
      deleteDestinationFile(handler, destRootSessionInfoFilePath, owner);
      deleteDestinationFile(handler, destSessionInfoPath, owner);
      // The comparison is against the user the connection logs in as; the file is widened only
      // when the owner differs from that user.
      if (!owner.equals(handler.getHost().getUsername())) {
        transferFileToRemoteHost(handler, owner, contentHandler, localRootSessionInfoFile, destRootSessionInfoFilePath);
        //Change the destination file permission
        contentHandler.chmod(destRootSessionInfoFilePath, MODE, handler);
      } else {
        transferFileToRemoteHost(handler, owner, contentHandler, localRootSessionInfoFile, destRootSessionInfoFilePath);
      }
    } else if (!homePath.equals(OPatchAutoHelper.getOPatchAutoHome())) {
      DBPatchingUtil.copyFileToDestLoc(localRootSessionInfoFile, destRootSessionInfoFilePath, owner, credential, true);
      if (!owner.equals(System.getProperty("user.name"))) {
        // Locally (no connection), the file is widened only when the owner is not the current user.
        IOUtils.chmodTo775(new File(destRootSessionInfoFilePath), null);
      }
    }
  }

  /**
   * Removes a remote file or directory if it exists. When the home owner is not the connection
   * user, it runs "sudo -S -u <owner> rm -rf" and feeds the connection password plus a newline on
   * stdin, because -S reads the password from there. Output is collected into a discarded buffer.
   * Remote errors are logged and not rethrown.
   */
  public void deleteDestinationFile(RemoteConnectionHandler handler, String destFilePath, String remoteHomeowner) throws OPatchAutoException {
    try {
      // delete the file if it exists
      if (handler.exists(destFilePath)) {
        if (!remoteHomeowner.equals(handler.getHost().getUsername())) {
          handler.exec("sudo -S -u " + shellQuote(remoteHomeowner) + " rm -rf " + shellQuote(destFilePath),
              new ByteArrayOutputStream(), null,
              new ByteArrayInputStream((new String(handler.getHost().getPassword()) + "\n").getBytes(StandardCharsets.UTF_8)));
        } else {
          handler.delete(destFilePath, true, false);
        }
      }
    } catch (RemoteConnectionException e) {
      _log.throwing("Exception while deleting remote file : " + destFilePath, e.getMessage(), e);
    }
  }

  // Wraps a value in single quotes so the shell takes it literally
  private static String shellQuote(String value) {
    // Each embedded quote is closed, escaped and reopened, so the input a'b becomes 'a'\''b'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * The owner is used only to delete a partial destination after a failed transfer; the transfer
   * itself runs as the connection user.
   */
  private void transferFileToRemoteHost(RemoteConnectionHandler handler, String owner, RemoteContentTransferHandler contentHandler, File fileToTransfer, String destLocation) throws OPatchAutoException {
    try {
      contentHandler.transferFileToRemoteHost(destLocation, fileToTransfer, handler,
                                              RemoteContentTransferHandler.DeleteStatus.DELETE_ON_SUCCESS);
    } catch (RemoteConnectionException e) {
          deleteDestinationFile(handler, destLocation, owner);
          throw new OPatchAutoException(e);
    }
  }

}
