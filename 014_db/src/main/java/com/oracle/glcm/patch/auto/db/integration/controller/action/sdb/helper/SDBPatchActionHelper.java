/*
 * Builds the text that patch actions report for database targets in sharded, Data Guard and
 * GoldenGate setups, and prepares a session so a patch action can run on a remote host.
 * populateSummary copies a remote summary XML file into a local directory with
 * copySummaryFileFromTmp, renders it through createSummary (which uses createTargetSummary for
 * per-target headers) and then removes the file with deleteCopiedSummaryFile.
 * prepSummaryForReportAnalyzeFailure runs that same path only when the remote analysis is reported
 * as failed. setupRemoteActionExecutionEnvironment copies action parameters into the session's
 * options, then installs a credential manager and the resume flag. The class holds no state
 * besides its logger, so its instance methods can be called in any order.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.RemoteAnalysisStatusRetriever;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTargetList;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;

/**
 * Stateless helper shared by the shard patch actions, with no constructor arguments and no fields
 * beyond the logger.
 */
public class SDBPatchActionHelper {

  protected final Logger _logger = Logger.getLogger(getClass().getName());

  /**
   * Adds a per-host log-location line only when getLogFileFrmConsole finds a log path in the
   * console output. The home's kind decides the message key, in a fixed order: Data Guard first,
   * then a non-empty shard group name, then a non-empty shard space name. A home that is Data
   * Guard therefore never gets the shard group message.
   */
  public StringBuilder logOutput(PatchTarget target, String outputMsg) {
    StringBuilder outputBuff = new StringBuilder();
    String logFile = this.getLogFileFrmConsole(outputMsg);
    String fileMsg = "";
    if (logFile != null) {
      // The cast throws ClassCastException if the target's home is not a DBHomeImpl.
      DBHomeImpl home = (DBHomeImpl) target.getHome();
      if (home.isDg()) {
        fileMsg =
            "\n\n" + getLocalizedString("PatchAction.dg.log.summary.host",
                target.getHost().getHost(), logFile);
      } else if (!StringUtil.isNullOrEmpty(home.getShardGroupName())) {
        fileMsg =
            "\n\n" + getLocalizedString("PatchAction.shardgroup.log.summary.host",
                target.getHost().getHost(), logFile);
      } else if (!StringUtil.isNullOrEmpty(home.getShardSpaceName())) {
        fileMsg =
            "\n\n" + getLocalizedString("PatchAction.shardspace.log.summary.host",
                target.getHost().getHost(), logFile);
      }
    }
    // With no log path, or a home matching none of the three cases, fileMsg stays empty and the
    // result holds only the trailing newline.
    outputBuff.append(fileMsg);
    outputBuff.append("\n");
    return outputBuff;
  }

  /**
   * Get Log File name from Console.
   * 
   * @param outputMsg
   * @return
   */
  public String getLogFileFrmConsole(String outputMsg) {
    String logFile = null;

    // A null output, or output without the localized session-log marker, leaves logFile null, and
    // callers such as logOutput then add no log line.
    if (outputMsg != null
        && outputMsg.indexOf(getLocalizedString("PatchAction.sessionlog.summary")) != -1) {
      // The path is taken to start 19 characters after the start of the marker; for example, a
      // marker found at index 5 gives a substring starting at index 24.
      int sessionIndex =
          19 + outputMsg.indexOf(getLocalizedString("PatchAction.sessionlog.summary"));
      String modOutput = outputMsg.substring(sessionIndex);
      // Adding 4, the length of ".log", keeps the extension, so the result runs from the path
      // start through the first ".log" after it.
      logFile = modOutput.substring(0, 4 + modOutput.indexOf(".log"));
    }
    return logFile;
  }

  /**
   * Passes the message key and its format arguments straight to the shared localization helper.
   */
  private String getLocalizedString(String name, Object... messageFormatting) {
    return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
  }

  /**
   * Create Target Summary .
   * 
   * @param target
   * @param host
   * @return
   */
  public StringBuilder createTargetSummary(PatchTarget target, String host) {
    // Produces a block such as "\n\ndatabase name : db1\nhost : h1\nhome : /u01/home". The leading
    // newline here plus the one prefixed to the product line give a blank line above each block.
    StringBuilder outputBuff = new StringBuilder();
    DBHomeImpl homeImpl = (DBHomeImpl) target.getHome();
    String type = target.getProductType().getType();
    outputBuff.append("\n");
    // The shard-specific CRS and SIHA types are printed under their non-shard product names. Plain
    // and GoldenGate shard databases both print just "database", and any other type prints its own
    // type text followed by " database".
    if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
      outputBuff.append("\n" + DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    } else if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())) {
      outputBuff.append("\n" + DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    } else if (type
        .equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_DATABASE.getValue())
        || type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_OGG_DATABASE.getValue())) {
      outputBuff.append("\ndatabase");
    } else {
      outputBuff.append("\n" + type.toString() + " database");
    }

    outputBuff.append(" name : " + homeImpl.getTargetName());
    // A host passed in, for example one read from a summary entry, takes precedence over the
    // target's own host name.
    if (host != null) {
      outputBuff.append("\nhost : " + host);
    } else {
      outputBuff.append("\nhost : " + target.getHost().getHost());
    }
    outputBuff.append("\nhome : " + homeImpl.getLocation());
    return outputBuff;
  }

  public String copySummaryFileFromTmp(String summaryFileName, RemoteConnectionHandler handler,
      String remoteLoc, HostImpl host) throws OPatchAutoException {
    // The local copy lives under the tool home returned by getOPatchAutoHome, in the
    // shard-instance temp directory, and is named after the summary and the host. For example,
    // "patchingsummary" on host "h1" gives "patchingsummary_h1.xml".
    String localXmlPath =
        OPatchAutoHelper.getOPatchAutoHome()
            + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_SDB_INSTANCE;
    String localXmlFile = localXmlPath + summaryFileName + "_" + host.getHost() + ".xml";
    _logger.fine("remoteLoc : " + remoteLoc);
    _logger.fine("localXmlFile : " + localXmlFile);
    try {
      // The owner of the database script under the tool home becomes the owner of the directory
      // and the file created next.
      String owner =
          (FileUtility.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome(),
              DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT)));
      // Create Directories.
      boolean ok = DBPatchingUtil.mkdirs(localXmlPath, owner, null);
      // A failed mkdirs is thrown here and then caught by the block below, which rethrows it with
      // the "localhome" message wrapped around the original text.
      if (!ok) {
        throw new OPatchAutoException("Unable to create the dir : " + localXmlPath);
      }
      // changing the ownership of created files to gi owner
      DBPatchingUtil.createNewFile(localXmlFile, owner, null);
    } catch (OPatchAutoException e) {
      _logger.throwing("Detailed Exception while trying to get the localhome : ", e.getMessage(), e);
      throw new OPatchAutoException("Exception while trying to get the localhome : "
          + e.getMessage());
    }
    // The remote file is fetched only if it exists, and remote errors are only logged. In either
    // case the caller gets the local path and may then read an empty file.
    try {
      // Check if summary file exists.
      if (handler.exists(remoteLoc)) {
        handler.get(remoteLoc, new File(localXmlFile));
      }
    } catch (RemoteConnectionException e) {
      _logger.throwing("Detailed Exception while getting remote xml path : ", e.getMessage(), e);
    }
    String summaryFile = localXmlFile;
    // The local copy is scheduled for removal when the JVM exits. deleteCopiedSummaryFile does not
    // touch it, because it removes the remote file or a file in the session-info directory.
    new File(localXmlFile).deleteOnExit();
    return summaryFile;
  }

  public void deleteCopiedSummaryFile(PatchTarget target, String summaryFileName,
      RemoteConnectionHandler handler, String remoteLoc) throws OPatchAutoException {
    // Remote targets have the summary removed on their own host through the handler. Local targets
    // have it removed from the session-info directory under the tool home.
    if (target.isRemote()) {
      _logger.info("Deleting remote summary file : " + remoteLoc + " on host "
          + target.getHost().getHost());
      String command = "rm -rf " + remoteLoc;
      try {
        // The remove command runs only when the remote path exists, and remote failures are logged
        // rather than thrown, so a failed cleanup does not fail the action.
        if (handler.exists(remoteLoc)) {
          handler.exec(command);
        }
      } catch (RemoteConnectionException e) {
        _logger.throwing("Detailed Exception while deleting remote xml path : ", e.getMessage(), e);
      }

    } else {
      String localXmlFile =
          OPatchAutoHelper.getOPatchAutoHome()
              + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + summaryFileName + ".xml";
      _logger.info("Deleting local summary file : " + localXmlFile + " on host "
          + target.getHost().getHost());
      // A missing local file is skipped, and the boolean result of delete is ignored.
      if (new File(localXmlFile).exists()) {
        new File(localXmlFile).delete();
      }
    }
  }

  /**
   * Reads per-target summaries and then general summaries from the XML file. isFailure or
   * isSdbPass prints only each entry's details; otherwise each entry gets a header block from
   * createTargetSummary and a "status :" line. Any exception is logged, and whatever text was
   * built so far is returned.
   */
  public StringBuilder createSummary(DBPatchingSummaryCreator summaryCreator, PatchTarget target,
      String summaryFile, boolean isFailure, boolean isSdbPass) {

    StringBuilder buff = new StringBuilder();
    try {
      Set<SummaryID> summaryIDSet = summaryCreator.getSummaryIDList(summaryFile);
      // A null ID set from the summary creator is treated as "no entries" and skips this part.
      if (summaryIDSet != null) {
        for (SummaryID id : summaryIDSet) {
          SummaryTargetList targetList = summaryCreator.getSummary(summaryFile, id);
          if (targetList != null) {
            for (Map.Entry<SummaryTarget, Summary> summaryEntry : targetList.getSummaryList()
                .entrySet()) {
              if (isSdbPass || isFailure)
                buff.append("\n" + summaryEntry.getValue().getSummaryDetails());
              else {
                // The host printed comes from the summary entry's key, not from the target, so one
                // target can yield blocks for several hosts.
                buff.append(createTargetSummary(target, summaryEntry.getKey().getHost()));
                buff.append("\nstatus : " + summaryEntry.getValue().getSummaryDetails());
              }
            }
          }
        }
      }
      Set<SummaryID> genSummaryIDSet = summaryCreator.getGeneralSummaryIDList(summaryFile);
      if (genSummaryIDSet != null) {
        for (SummaryID id : genSummaryIDSet) {
          List<String> genSummaryLst = summaryCreator.getGeneralSummary(summaryFile, id);
          if (genSummaryLst != null) {
            // Each general summary list starts after a blank line, and its strings are joined with
            // no separator between them.
            buff.append("\n\n");
            for (String summary : genSummaryLst) {
              buff.append(summary);
            }
          }
        }
      }
    } catch (Exception e) {
      _logger.throwing("Detailed Exception while reading summary : ", e.getMessage(), e);
    }
    return buff;
  }

  /**
   * Get Summary Sub Header
   * 
   * @param target
   * @param issdb
   * @param patchSession
   * @return
   */
  public StringBuilder getSummarySubHeader(PatchTarget target, boolean issdb,
      PatchSession patchSession) {
    // Returns an empty builder unless issdb is true. Otherwise it chooses one header line and adds
    // a dashed underline below it. All three options are read before anything is appended, so a
    // failed option lookup logs a warning and returns an empty header.
    StringBuilder buff = new StringBuilder();
    DBHomeImpl homeImpl = (DBHomeImpl) target.getHome();
    String type = target.getProductType().getType();
    try {
      String shardGroupOption =
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
      String shardSpaceOption =
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();

      String dgOption =
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.DG.getValue()).getValue();

      if (issdb) {
        // Shard CRS and SIHA targets are titled by target name, ahead of any option checks.
        if (type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())
            || type.equalsIgnoreCase(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())) {
          buff.append(getLocalizedString("PatchAction.patch.summary.message",
              homeImpl.getTargetName()));
        } else {
          // The Data Guard option takes precedence over the shard group and shard space options,
          // and titles the header with the DR set number.
          if (!StringUtil.isNullOrEmpty(dgOption)) {
            buff.append(getLocalizedString("PatchAction.patch.summary.drset.message",
                homeImpl.getDrsetNumber()));
          } else {
            if (!StringUtil.isNullOrEmpty(shardGroupOption)) {
              buff.append(getLocalizedString("PatchAction.patch.summary.shardgroup.message",
                  homeImpl.getShardGroupName()));
            } else if (!StringUtil.isNullOrEmpty(shardSpaceOption)) {
              // With only the shard space option set, GoldenGate homes show the shard space name
              // and other homes fall back to the DR set number.
              if (homeImpl.isOgg()) {
                buff.append(getLocalizedString("PatchAction.patch.summary.shardspace.message",
                    homeImpl.getShardSpaceName()));
              } else {
                buff.append(getLocalizedString("PatchAction.patch.summary.drset.message",
                    homeImpl.getDrsetNumber()));
              }
            } else {
              // With none of the three options set, a GoldenGate home picks shard space for
              // "user-defined" sharding (compared ignoring case) and shard group otherwise.
              // Non-GoldenGate homes use the DR set number.
              if (homeImpl.isOgg()) {
                if (homeImpl.getShardingType().equalsIgnoreCase("user-defined")) {
                  buff.append(getLocalizedString("PatchAction.patch.summary.shardspace.message",
                      homeImpl.getShardSpaceName()));
                } else {
                  buff.append(getLocalizedString("PatchAction.patch.summary.shardgroup.message",
                      homeImpl.getShardGroupName()));

                }
              } else {
                buff.append(getLocalizedString("PatchAction.patch.summary.drset.message",
                    homeImpl.getDrsetNumber()));
              }
            }
          }
        }
        buff.append("\n------------------------------------------------------");
      }
    } catch (OPatchAutoException e) {
      _logger.warning("Unable to display the correct sub header \n" + e);
    }
    return buff;
  }

  /**
   * True for any non-null, non-empty string; it does not check that the directory exists.
   */
  public boolean isPatchBaseDir(String patchBaseDir) {
    boolean isPatchbaseDir = false;
    if (!StringUtil.isNullOrEmpty(patchBaseDir)) {
      isPatchbaseDir = true;

    }
    return isPatchbaseDir;

  }

  /**
   * Returns only the first line of sessioninfo.txt in the session-info config directory. dbname
   * and hostName are used only to format the error message.
   */
  public String readParentSessionId(String dbname, String hostName) throws OPatchAutoException {
    String rootId = null;
    try {
      BufferedReader inputFile =
          new BufferedReader(new FileReader(SessionData.getConfigDir()
              + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "sessioninfo.txt"));

      String line = inputFile.readLine();
      // An empty or missing first line raises published message 72091. The catch below wraps that
      // exception, like any other failure, so callers see its text inside the "reading parent
      // session id" message.
      if (StringUtil.isNullOrEmpty(line)) {
        inputFile.close();
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            Integer.toString(72091),
            new Object[] {dbname, hostName}));
      }
      rootId = line.toString();
      inputFile.close();
      return rootId;
    } catch (Exception ex) {
      _logger.throwing("Detailed Execption while reading parent session id file : ",
          ex.getMessage(), ex);
      throw new OPatchAutoException("Exception in reading parent session id file : \n"
          + ex.getMessage());

    }

  }

  public void populateSummary(DBPatchingSummaryCreator summaryCreator, PatchTarget target,
      StringBuilder outputBuff, String summaryFileName) throws OPatchAutoException {
    // Local targets read the summary straight from /tmp. Remote targets first copy it from the
    // session-info directory under the remote home into the local temp directory, and that copy is
    // read instead.
    String summaryFile = "/tmp/" + summaryFileName + ".xml";
    RemoteConnectionHandler handler = null;
    String remoteLoc = "";
    if (target.isRemote()) {
      HostImpl host = (HostImpl) target.getHome().getHost();
      handler = PatchActionUtil.getHandler(host);
      remoteLoc =
          target.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO
              + summaryFileName + ".xml";

      summaryFile = copySummaryFileFromTmp(summaryFileName, handler, remoteLoc, host);
    }
    // Both flags are false, so every summary entry is rendered with a target header and a status
    // line.
    outputBuff.append(createSummary(summaryCreator, target, summaryFile, false, false));

    // Runs after rendering, because the file must still be readable while createSummary parses it.
    deleteCopiedSummaryFile(target, summaryFileName, handler, remoteLoc);
  }

  /**
   * The status line is chosen in a fixed order: analyze mode first, then rollback, and apply
   * otherwise. The error text is trimmed of surrounding whitespace after "reason :".
   */
  public StringBuilder makeFailureOutput(PatchTarget target, String errorOutput,
      PatchSession patchSession) {
    StringBuilder outputBuff = new StringBuilder();
    outputBuff.append(createTargetSummary(target, target.getHost().getHost()));
    if (patchSession.isAnalyze()) {
      outputBuff
          .append("\nstatus : " + getLocalizedString("PatchAction.log.failure.analyze.summary"));
    } else if (patchSession.isRollback()) {
      outputBuff
          .append("\nstatus : " + getLocalizedString("PatchAction.log.failure.rollback.summary"));
    } else {
      outputBuff.append("\nstatus : " + getLocalizedString("PatchAction.log.failure.apply.summary"));
    }

    outputBuff.append("\nreason : " + errorOutput.trim());
    outputBuff.append("\n");
    return outputBuff;
  }

  /**
   * Rebuilds session settings from the action container on the executing side. A rollback with a
   * patch ID sets only that ID and skips the patch location and every option. Any other case sets
   * the location and base directory and copies the options across. After either case the wallet
   * and the resume flag are applied.
   */
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
      PatchActionExecutorContainer container) throws PatchActionException {
    String patchId = null;
    if (patchSession.isRollback()) {
      patchId =
          (String) container.getPatchActionParameterValue("id");
    }
    try {
      // A rollback whose id parameter is blank falls through to the location-based setup, the same
      // as an apply.
      if (!StringUtil.isNullOrEmpty(patchId, true)) {
        patchSession.setPatchInfo(null, null, patchId);
      } else {
        String zipLocation =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.PATCH_ZIP_FILE_LOC
                .getValue());
        // The zip location, when given, is also published as a JVM system property under the same key.
        if (zipLocation != null) {
          System.setProperty(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue(), zipLocation);
        }
        patchSession.setPatchInfo(
            (String) container.getPatchActionParameterValue("patch.location"),
            (String) container.getPatchActionParameterValue("patch.base.directory"),
            null);

        String family =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.FAMILY
                .getValue());
        String shardGroupOption =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.SHARD_GROUP
                .getValue());
        String shardSpaceOption =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.SHARD_SPACE
                .getValue());
        String dgOption =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.DG
                .getValue());
        String sessionId = (String) container.getPatchActionParameterValue("session");

        String inPlaceOption =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.IN_PLACE_KEY
                .getValue());
        String deployOnlyOption =
            (String) container.getPatchActionParameterValue(DBProductParameterConstants.DEPLOY_ONLY
                .getValue());
        String reportAnalyzeFailOption =
            (String) container
                .getPatchActionParameterValue(DBProductParameterConstants.REPORT_ANALYZE_FAILURE
                    .getValue());
        // Each option is copied only when its value is non-empty, so the session's existing value
        // is kept otherwise.
        if (!StringUtil.isNullOrEmpty(family)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.FAMILY.getValue()).setValue(family);
        }
        if (!StringUtil.isNullOrEmpty(shardGroupOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.SHARD_GROUP.getValue())
              .setValue(shardGroupOption);
        }
        if (!StringUtil.isNullOrEmpty(shardSpaceOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.SHARD_SPACE.getValue())
              .setValue(shardSpaceOption);
        }
        if (!StringUtil.isNullOrEmpty(dgOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.DG.getValue()).setValue(dgOption);
        }
        // Unlike the other options, the session ID is copied whenever it is non-null, even if
        // empty.
        if (null != sessionId) {
          patchSession.getProductSupportManager().getOptions().getOption("session")
              .setValue(sessionId);
        }
        if (!StringUtil.isNullOrEmpty(inPlaceOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.IN_PLACE_KEY.getValue())
              .setValue(inPlaceOption);
        }
        if (!StringUtil.isNullOrEmpty(deployOnlyOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue())
              .setValue(deployOnlyOption);
        }
        if (!StringUtil.isNullOrEmpty(reportAnalyzeFailOption)) {
          patchSession.getProductSupportManager().getOptions()
              .getOption(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue())
              .setValue(reportAnalyzeFailOption);
        }
      }
    } catch (OPatchAutoException e) {
      // OPatchAutoException from the session or option calls is rethrown as PatchActionException,
      // the type this method declares.
      throw new PatchActionException(e);
    }

    readWalletFromContainer(patchSession, container);

    // The resume parameter is cast to Boolean and unboxed; when true, the session's command is
    // marked as resumed.
    if ((Boolean) container.getPatchActionParameterValue(OPatchAutoCommand.resume.toString())) {
      patchSession.getCommand().setResumed(true);
    }
  }

  private void readWalletFromContainer(MutablePatchSession patchSession,
      PatchActionExecutorContainer container) throws PatchActionException {
    // A new credential manager is always installed on the session, with a wallet only when a
    // non-blank wallet path was passed.
    CredentialManager credentialManager = new CredentialManager();
    String wallet =
        (String) container.getPatchActionParameterValue("wallet");

    if (!StringUtil.isNullOrEmpty(wallet, true)) {

      try {
        ValueHolder valueHolder =
            (ValueHolder) container
                .getPatchActionParameterValue("value.holder");
        // The value holder is optional; without it the wallet is set with a null value.
        credentialManager.setWallet(new File(wallet), valueHolder != null ? valueHolder.getValue()
            : null);
      } catch (OPatchAutoException e) {
        throw new PatchActionException("Unable to configure wallet in credential manager.", e);
      }
    }

    patchSession.setCredentialManager(credentialManager);
  }

  /**
   * Scans rootSessionInfoFile.txt for a line starting with "ANALYZE:<id>:" during the init goal,
   * or "DEPLOY:<id>:" for any other goal. For example, session "abc" under a non-init goal matches
   * a line "DEPLOY:abc:host1". During init, a session that is neither Data Guard nor GoldenGate
   * returns false without reading the file.
   */
  public static boolean isChildSessionPresent(String oh, String sessionId, boolean isDGOGGSession,
      Goal goal) throws IOException {

    boolean isPresent = false;
    File rootSessionFile =
        new File(SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR
            + "rootSessionInfoFile.txt");
    String searchText;
    if (goal.equals(InitPhase.Goal.init)) {
      if (!isDGOGGSession) {
        return false;
      } else {
        searchText = "ANALYZE:" + sessionId + ":";
      }
    } else {
      searchText = "DEPLOY:" + sessionId + ":";
    }

    // A missing root session file gives false rather than an error.
    if (rootSessionFile.exists() && (!StringUtil.isNullOrEmpty(searchText))) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(rootSessionFile.getAbsolutePath()));
        String currentLine;
        // Every line is read even after a match is found; the result is true if any line matches.
        while ((currentLine = br.readLine()) != null) {
          if (currentLine.startsWith(searchText)) {
            isPresent = true;
          }
        }
      } finally {
        if (null != br)
          br.close();
      }
    }
    return isPresent;
  }

  public void prepSummaryForReportAnalyzeFailure(PatchTarget patchTarget,
      PatchActionResult patchActionResult, DBPatchingSummaryCreator summaryCreator,
      StringBuilder summary, CredentialManager credentialManager) throws OPatchAutoException {

    // Asks the shared status retriever, using the given credentials, whether the analysis on this
    // target failed. The summary is touched only when it did.
    boolean hasAnalyzeFailed =
        RemoteAnalysisStatusRetriever.getInstance().retrieveRemoteAnalyzeStatus(patchTarget,
            credentialManager);
    if (hasAnalyzeFailed) {
      String summaryFileName = "patchingsummary";
      StringBuilder outputBuff = new StringBuilder();
      // Uses the fixed summary name "patchingsummary", so the file read locally is
      // /tmp/patchingsummary.xml, and for remote targets it is copied from the home's session-info
      // directory.
      populateSummary(summaryCreator, patchTarget, outputBuff, summaryFileName);
      summary.append(outputBuff);
      // The action's detail strings are appended, with no separators, only when the summary has
      // some text. The check covers the whole builder, including text the caller put in before
      // this call.
      if (!StringUtil.isNullOrEmpty(summary.toString())) {
        for (String tmp : patchActionResult.getDetailsList())
          summary.append(tmp);
      }
    }

  }
}
