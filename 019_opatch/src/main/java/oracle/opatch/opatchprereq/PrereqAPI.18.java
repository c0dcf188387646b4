package oracle.opatch.opatchprereq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchSession;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchComponentCheckResult;
import oracle.opatch.PatchObject;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.SQLUtilities;
import oracle.opatch.SystemCall;
import oracle.opatch.UpdateComponent;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Prereq checks run before patching; each returns a PrereqResult of PASSED, FAILED or
 * NOT_EXECUTED. With continue-on-prereq-failure, failed patches are also recorded in the session
 * report.
 */
public class PrereqAPI {
    static List<String> patchesToApplyList;
    private static List<String> failedPatches = new ArrayList<String>();

    public static PrereqResult checkDBInstanceUp(String oracleHomePath,
            boolean apply) {

        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkDBInstanceUp()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        // The snowball patching model needs no running-instance check, so it passes at once
        // without loading the inventory.
        if (OPatchEnv.isSnowBall()) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, skip checkDBInstanceUp \n.";
            resObj.addDetail(msg);

            /* add the msg to debug log file */
            buff.setLength(0);
            OLogger.debug(buff.append(msg));

            return resObj;
        }

        /* detect the local and remote nodes of a RAC setup */
        IIPMReadServices readServices;
        String[] remoteNodes = new String[0];
        String localNode = "";
        try {
            readServices = null;
            // Any failure loading the inventory, including Errors, yields NOT_EXECUTED rather than
            // FAILED.
            try {
                readServices = PrereqSession
                        .getReadServices(oracleHomePath);
            } catch (Throwable t) {
                StringBuffer failBuff = new StringBuffer(
                        "Unable to load the inventory for the given Home");
                resObj
                        .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(failBuff.toString());
                return resObj;
            }

            Rac.RacType racType = null;
            Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
            try {
                racType = rac.getInstance(readServices);
            } catch (RuntimeException e) {
                resObj
                        .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                buff = new StringBuffer("Exception occurred");
                buff.append(e.getMessage());
                OLogger.printlnOnLog(buff.toString());
                return resObj;
            }

            buff = new StringBuffer(racType.getDetail());
            OLogger.debug(buff);

            String toString = rac.toString(readServices);
            OLogger.printlnOnLog(toString);

            if (racType == Rac.RacType.NO_RAC) {
                // A single-node answer with this diag code means node detection itself failed. The
                // check is then not executed rather than run against the wrong nodes.
                if (racType.getRacDiagCode() == Rac.RacDiagCode.NODE_LIST_DETECTED_PATCH_LOCAL) {
                    buff = new StringBuffer();
                    buff.append("\nOPatch found issues in detecting the local node and remote_nodes. ");
                    buff.append("This could be because of one or more of the following:");
                    buff.append("\n");
                    buff.append("   a) Problems with the clusterware detection.\n");
                    buff.append("   b) Problems getting the local node name.\n");
                    buff.append("   c) Problems getting the remote node names.\n");
                    buff.append("   d) Values passed to -local_node or -remote_nodes options are not valid.\n");
                    buff.append("Please check the setup and run 'opatch lsinventory' to get the node names.\n");
                    resObj
                            .setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
            }
            // localNode is set only for a multi-node setup. Otherwise it stays "", so only SIDs
            // given without a node are queried.
            if (racType == Rac.RacType.MULTIPLE_NODE) {
                localNode = racType.getLocalNode();
                remoteNodes = racType.getRemoteNodes();

                buff = new StringBuffer("\nLocal Node : " + localNode);

                if (remoteNodes != null) {
                    buff.append("\nRemote Nodes : ");
                    for (int i = 0; i < remoteNodes.length; i++) {
                        buff.append(remoteNodes[i]);
                        buff.append("   ");
                    }
                }
                OLogger.verbose(OPatchSession.PREREQ, buff);
            }
        } catch (RuntimeException e) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(e);
            buff = new StringBuffer("Exception occurred");
            buff.append(e.getMessage());
            OLogger.printlnOnLog(buff.toString());
            return resObj;
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswds = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();
        // Per-SID status handed to OPatchEnv.setSIDStatus: true means the instance was found down,
        // false means it was found up or was not checked because it lives on another node. A SID
        // whose check errored keeps a null entry.
        Boolean[] SIDStatus = new Boolean[dbSids.length];

        if (dbSids == null || dbSids.length < 1) {
            // With no SIDs configured, the detail is added but the result is not set by this
            // method.
            resObj.addDetail("OnlinePatch : Database SIDs are not provided.");
            return resObj;
        } else {
            String sqlFilePath = null;
            /* create the sql files under the patch directory */
            try {
                // Any failure writing the script yields NOT_EXECUTED before any SID is queried.
                sqlFilePath = createSQLFileForStatusCheck(oracleHomePath);
            } catch (Exception e) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(e);
                return resObj;
            }

            boolean allSIDsPassed = true;
            boolean someSIDsDown = false;
            String msg;
            // dbUsers, dbPasswds and dbNodes are read with the same index as dbSids, so each must
            // be at least as long as dbSids.
            for (int sidIter = 0; sidIter < dbSids.length; sidIter++) {
                /* only SIDs without a node or on the local node are checked */
                if ((dbNodes[sidIter] == null) || dbNodes[sidIter].equals("")
                        || dbNodes[sidIter].equals(localNode)) {
                    /* invoke the SqlPlus */
                    SystemCall.ExecReturn ret = SQLUtilities.runSqlScript(
                            oracleHomePath, sqlFilePath, dbUsers[sidIter],
                            dbPasswds[sidIter], dbSids[sidIter]);

                    /* analyze the return code */
                    boolean ok = ret.isOK();
                    if (ok == false) {
                        msg = ret.getErrorMessage();
                        // Some failures write only to normal output, so that is used when the
                        // error text is empty.
                        if (msg.equals("")) {
                            msg = ret.getNormalMessage();
                        }
                        resObj.addDetail("DB Instance \""
                                + dbSids[sidIter] + "\" : " + msg);
                        allSIDsPassed = false;
                    } else {
                        String normalOutput = ret.getNormalMessage();

                        // ORA-01034 in the output marks the instance as down or the SID as
                        // invalid. Only in apply mode does this fail the prereq; otherwise the SID
                        // is recorded as down and the check goes on.
                        String searchStr = "ORA-01034";
                        int ind = normalOutput.indexOf(searchStr);
                        if (ind != -1) {
                            if (apply) {
                                resObj
                                        .setResult(PrereqResult.ExecuteStatus.FAILED);
                                resObj.addDetail("DB Instance \""
                                        + dbSids[sidIter]
                                        + "\" is down or the given SID is invalid.\n");
                            } else {
                                SIDStatus[sidIter] = true;
                                someSIDsDown = true;
                            }
                            // Skips the "is up" marking, so a down SID keeps SIDStatus true and
                            // does not clear allSIDsPassed.
                            continue;
                        } else {
                            // Any other ORA- error means the SID did not pass, but the result is
                            // not set to FAILED here. Only the log gets the full output.
                            String oraStr = "ORA-";
                            ind = normalOutput.indexOf(oraStr);
                            if (ind != -1) {
                                resObj
                                        .addDetail("DB Instance \""
                                                + dbSids[sidIter]
                                                + "\" : Unknown error occurred. See log file for details.");
                                OLogger.printlnOnLog("DB Instance \"" + dbSids[sidIter]
                                                + "\" : Unknown error occurred.");
                                OLogger.printlnOnLog(normalOutput);
                                allSIDsPassed = false;
                                continue;
                            }
                        }

                        SIDStatus[sidIter] = false;

                        msg = "DB Instance \"" + dbSids[sidIter]
                                + "\" is up.\n";
                        OLogger.printlnOnLog(msg);
                    }
                } else {
                    // SIDs bound to another node are never queried and count as not down.
                    SIDStatus[sidIter] = false;
                }
            }

            // Down SIDs found in non-apply mode still lead to PASSED. A SID that errored leaves
            // the result as the loop left it instead of PASSED.
            if ((resObj.getResult() == PrereqResult.ExecuteStatus.FAILED)
                    || (allSIDsPassed == false)) {
                if (OPatchEnv.isContinueOnPrereqFailure()) {
                    // patchesToApplyList is a static field and must be filled before this check
                    // runs with continue-on-failure; every listed patch is reported as failed.
                    for (String patchId : patchesToApplyList) {
                        OUSession
                                .addPrereqResultForPatchesToReport(
                                patchId,
                                OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            } else {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }

            OPatchEnv.setSIDStatus(SIDStatus);

            return resObj;
        }
    }

    // create sql file for status check
    private static String createSQLFileForStatusCheck(
            String oracleHomePath) {

        /* fileName is [PatchStorageDir]/db_status.sql */
        StringBuffer buff = new StringBuffer(OPatchEnv
                .getPatchStorageDirectoryPath(oracleHomePath));
        buff.append(File.separator);
        buff.append("db_status.sql");

        /* prepare the commands */
        StringBuffer cmds = new StringBuffer();
        // A query on dual succeeds only against an open instance. The trailing exit makes sqlplus
        // end instead of waiting for more input.
        cmds.append("select * from dual");
        cmds.append(";\n");
        cmds.append("exit;\n");

        /* write to the sql file */
        try {
            final Path f = WrapperFactory.getNioServiceWrapper().getPath(
                    buff.toString());
            if (!Files.exists(f)) {
                Files.createFile(f);
            }

            // Guards against createFile returning without the file being visible at the path.
            if (!Files.exists(f)) {
                throw new RuntimeException("Cannot create \""
                        + buff.toString() + "\"");
            }

            // Opening with default options truncates an existing db_status.sql, so each run
            // rewrites the same file.
            final BufferedWriter bw = Files.newBufferedWriter(f,
                    Charset.forName("UTF-8"));
            bw.write(cmds.toString());
            bw.close();
        } catch (IOException e) {
            // Wrapped as unchecked so the caller's catch turns it into NOT_EXECUTED.
            RuntimeException re = new RuntimeException(e);
            throw re;
        }

        return buff.toString();
    }

    public static PrereqResult checkOPatchMinVersionRequirement(
            String oracleHomePath, PatchObject[] patchObjects) {
        PrereqResult resObj = new PrereqResult();
        // Checks against the version of the running caller.
        resObj = checkOPatchMinVersionRequirement(oracleHomePath,
                patchObjects, OPatchEnv.getCallerVersion());
        return resObj;
    }

    public static PrereqResult checkOPatchMinVersionRequirement(
            String oracleHomePath, PatchObject[] patchObjects,
            String version) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkOPatchMinVersionRequirement()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        try {
            OPatchSessionHelper
                    .checkMinOPatchVersions(patchObjects, version);
        } catch (RuntimeException e) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(e.getMessage());
        }

        // Any outcome other than FAILED, including NOT_EXECUTED, is turned into PASSED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) // is
        // NOT_EXECUTED
        // or PASSED
        {
            buff = new StringBuffer(
                    "\nAll patches can be applied using this OPatch.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger
                    .debug(new StringBuffer(
                            "Prereq checkOPatchMinVersionRequirement Passed"));
        }

        if (OPatchEnv.isContinueOnPrereqFailure()) {
            // The patches reported come from getFailedPatches, not from this call's result. They
            // are reported as failed even when the check passed.
            List<String> failedPatches = getFailedPatches();
            for (String patchId : failedPatches) {
                OUSession
                        .addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }

        }
        return resObj;
    }

    public static PrereqResult checkPatchsetUpdateComponents(
            String oracleHomePath, PatchObject[] patchObjects) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkPatchsetUpdateComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        if (patchObjects == null) {
            buff = new StringBuffer("PatchObject Array is null");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
        }

        PrereqResult isCompat = new PrereqResult();
        // Compatibility is checked first. Its NOT_EXECUTED or FAILED result is returned as is, and
        // every patch is reported against this check.
        isCompat = checkPatchsetUpdateCompatible(oracleHomePath,
                patchObjects);
        if (isCompat.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                || isCompat.getResult() == PrereqResult.ExecuteStatus.FAILED) {
            if (OPatchEnv.isContinueOnPrereqFailure()) {
                for (PatchObject pObject : patchObjects) {
                    OUSession
                            .addPrereqResultForPatchesToReport(
                            pObject.getPatchID(),
                            OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                            isCompat,
                            OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                }
            }
            return isCompat;
        }

        IIPMReadServices readServices = null;
        try {
            readServices = PrereqSession
                    .getReadServices(oracleHomePath);
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t);
            return resObj;
        }

        readServices.getInstalledComponents();

        // This local list shadows the static field; only patches failed in this call are collected
        // here.
        List<String> failedPatches = new ArrayList<String>();

        for (int i = 0; i < patchObjects.length; i++) {
            // add a check whether a patch is Patchset update and the corresponding
            // component's inventory exists.
            if (patchObjects[i].getPatchInventory().isMiniPatchSet()) {
                ArrayList updateComp = patchObjects[i].getPatchInventory()
                        .getUpdateCompsList();
                UpdateComponent[] uc = new UpdateComponent[updateComp.size()];
                for (int j = 0; j < updateComp.size(); j++) {
                    UpdateComponent upObj = (UpdateComponent) updateComp.get(j);
                    uc[j] = upObj;
                }

                try {
                    // Missing components throw. The failure is caught per patch so the remaining
                    // patches are still checked.
                    readServices.haveComponents(uc);
                } catch (RuntimeException e) {
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    OLogger.debug(new StringBuffer("Exception occurred "
                            + e.getMessage()));
                    resObj.addDetail("\nPatch Set Update "
                            + patchObjects[i].getPatchID() + ": "
                            + e.getMessage() + "\n");
                    failedPatches.add(patchObjects[i].getPatchID());
                }

                boolean isAnyUpdateComp = false;
                boolean checkZeroComp = false;

                // check whether any of the update components in the patch is included.
                for (int j = 0; j < updateComp.size(); j++) {
                    UpdateComponent upObj = (UpdateComponent) updateComp.get(j);
                    if (upObj.isIncluded()) {
                        isAnyUpdateComp = true;
                    }
                }

                if (!isAnyUpdateComp && checkZeroComp) {
                    buff = new StringBuffer(
                            new StringBuilder()
                                    .append("Patch Set Update \"")
                                    .append(patchObjects[i].getPatchID())
                                    .append(
                                    "\": There are zero components to be ")
                                    .append(
                                    "upgraded in the Oracle Home.\nPatchset Update requires component version upgrade.\n")
                                    .toString());
                    resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    failedPatches.add(patchObjects[i].getPatchID());
                }
            } // if isPatchSetUpdate
        } // for
        // Passes only if no patch set the result to FAILED.
        if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            buff = new StringBuffer(
                    "\nAll the components to be upgraded can be done successfully.");
            OLogger.verbose(OPatchSession.PREREQ, buff);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            OLogger.debug(new StringBuffer(
                    "Prereq checkPatchsetUpdateComponents Passed"));
        } else if (OPatchEnv.isContinueOnPrereqFailure()) {
            for (String patchId : failedPatches) {
                OUSession
                        .addPrereqResultForPatchesToReport(
                        patchId,
                        OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPONENTS,
                        resObj,
                        OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }

        }
        return resObj;
    }
    public static PrereqResult checkComponents(
            String oracleHomePath, PatchObject patchObject,
            Vector includedPC) throws NoOpPatchException {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        boolean failedReqComponent = false;
        boolean ngVersionMismatchFailure = false;
        boolean metadataFailure = false;
        String metadataFailureDetails = "";

        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);

            /* analyze each PatchComponent of the given patchobject */
            Map<PatchComponent, PatchComponentCheckResult> analyzed = 
								readServices.analyzePatchComponents(
                    patchObject, OPatchEnv.isNRollback());
            PatchComponentCheckResult pcCheck = null;

            // includedPC is an output: it receives every component that must be processed.
            // Components needing no processing, and optional ones that cannot be processed, are
            // marked excluded.
            for (PatchComponent pc : analyzed.keySet()) {
                pcCheck = analyzed.get(pc);
                OLogger.debug(pcCheck.getDetails());
                if (pcCheck.getResult().isProcessComponent()) {
                    includedPC.add(pc);
                } else if (pcCheck.getResult()
                        .isProcessingNotRequired()) {
                    /* if we cannot process the pc as no need */
                    pc.setExcluded();
                } else {
                    /*
                     * we cannot process pc for whatever reason
                     */
                    if (pc.isRequired()) {
                        // A required component that cannot be processed fails the check. An
                        // optional one is only excluded.
                        failedReqComponent = true;
                    } else {
                        pc.setExcluded();
                    }
					//NextGen Related Actions
                    if (OPatchEnv.isCUPSupported()) {
                        if (pcCheck.getResult()
                                .isVersionMismatch()) {
                            ngVersionMismatchFailure = true;
                        }

                        if (pcCheck.getResult().isMetaDataError()) {
                            metadataFailure = true;
                            // Only the details of the last component with a metadata error are
                            // kept.
                            metadataFailureDetails = 
								pcCheck.getDetails();
                        }
                    }

                }
            }
        } catch (Throwable t) {
            // includedPC may already hold some components when this path is taken.
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t.getMessage());
            return resObj;
        }

		//NextGen Related Actions
        if (ngVersionMismatchFailure) {
            includedPC.removeAllElements();
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj
                    .addDetail("Version Mismatch of Component occurred. This Patch cannot be applied");
            return resObj;
        }
        if (metadataFailure) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(metadataFailureDetails);
            return resObj;
        }

        if (failedReqComponent) {
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj
                    .addDetail("One or many required components cannot be processed.");
            return resObj;
        }
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        resObj.addDetail("CheckComponent prereq succeeded");
        return resObj;
    }
    protected static PrereqResult checkOptionalComponents(
            String oracleHomePath, PatchObject patchObject,
            Vector includedPC) {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI::checkOptionalComponents()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        try {
            IIPMReadServices readServices = PrereqSession
                    .getReadServices(oracleHomePath);
            // Only processable optional components are added. Nothing is excluded and this check
            // never yields FAILED.
            Map<PatchComponent, PatchComponentCheckResult> analyzedPC = readServices
                    .analyzeOptionalPatchComponents(patchObject,
                    OPatchEnv.isNRollback());
            for (Map.Entry<PatchComponent, PatchComponentCheckResult> entry : analyzedPC
                    .entrySet()) {
                if (entry.getValue().getResult().isProcessComponent()) {
                    includedPC.add(entry.getKey());
                }
            }

        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "
                    + t.getMessage()));
            resObj.addDetail(t);
            return resObj;
        }
        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }
}
