/*
 * Builds the startup-side steps for Grid Infrastructure patching of the CRS product type. After a
 * successful run, it can also update the instance names of policy-managed RAC databases in the
 * stored system model. generateCRSSteps appends to the parent's steps in this order: a clone
 * bootstrap update on apply, rootadd_rdbms steps when no clone is used, then rootcrs postpatch or
 * a shell patch chosen by version and rollback. postExecute passes several guards and waits one
 * minute. It then calls refreshOracleSIDForPolicyDB, which runs a Perl helper as the home owner
 * and deserializes the RACDatabase list the helper writes. refreshInstance copies changed instance
 * names into the config graph, and the system instance file is rewritten.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.crs;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.CRSShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;

public class GIStartupAction extends CRSShutDownStartupAction {

    public GIStartupAction() {
        super(StartupPhase.Goal.startup);
    }

    @Override
    public List<ExecutionStep> generateCRSSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // The parent's steps come first, so every step added below runs after them.
        List<ExecutionStep> generatedSteps = super.generateCRSSteps(patchTarget);
        List<ExecutionStep> steps = null;
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        boolean isRollback = getPatchSession().isRollback();
        boolean actsOnclone = false;
        // UP is passed to the command steps by default. With a clone it becomes DOWN, the reverse
        // of GIShutDownAction.
        ServiceStatus serviceStatus = ServiceStatus.UP;
        if (patchTarget.getHomeClone() != null) {
            actsOnclone = true;
            // Need to bring down the original home.
            serviceStatus = ServiceStatus.DOWN;

            // update bootstrapping in the clone to the target home
            if (!isRollback) {
                String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
                // Runs on apply only, the mirror image of GIShutDownAction, which updates the
                // clone's bootstrapping on rollback.
                generatedSteps.addAll(getUpdateBootStrappingInClone(patchTarget, targetHome));
            }
        }
        // rootadd_rdbms steps are only generated when not acting on a clone
        if (!actsOnclone) {
            // These steps are added before the rootcrs or patch steps, so they run first.
            steps = getRootAddRDBMSCommandExecutionSteps(configGraph, patchTarget, "crs");
            generatedSteps.addAll(steps);
        }

        ArrayList<String> readMeMsg = new ArrayList<String>();
        if (isTwelveVersion) {
            if (isRollback) {
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Title");
                readMeMsg.add("Rootcrs-Postpatch-Rollback-Reboot-Message");

                if (primarypatchVersion.startsWith("12.1.0.1")) {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), actsOnclone, DBCommandParameters.POSTPATCH.getValue());

                } else {
                    steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), actsOnclone, DBCommandParameters.POSTPATCH.getValue(),
                            DBCommandParameters.ROLLBACK.getValue());
                }

            } else {
                readMeMsg.add("Rootcrs-Postpatch-Title");
                readMeMsg.add("Rootcrs-Postpatch-Reboot-Message");
                steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, DBCommandActionType.rootcrs.toString(), actsOnclone, DBCommandParameters.POSTPATCH.getValue());

            }
            generatedSteps.addAll(steps);
        } else {
            // step to run patch command
            readMeMsg.add("Rootcrs-Patch-Title");
            readMeMsg.add("Rootcrs-Patch-Message");
            // The pre-12 path uses the shell action type with the PATCH parameter and always
            // passes false for the clone flag.
            steps = getrootCRSCommandExecutionSteps(configGraph, patchTarget, "crs", serviceStatus, readMeMsg, CommandActionType.shell.toString(), false, DBCommandParameters.PATCH.getValue());
            generatedSteps.addAll(steps);
        }

        return generatedSteps;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        final Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    @Override
    public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {

        // The parent's postExecute always runs first. Everything after it needs a successful
        // result and all three session conditions below.
        super.postExecute(patchTarget, patchActionResult);
        if (!patchActionResult.isSuccess()) {
            return;
        }

        // no need to do this without patch tracking
        if (getPatchSession().getPatchTracking() == null) {
            return;
        }

        // No need of refreshing the policy DB in an out-of-place patching session
        if (DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())) {
            return;
        }

        // only needed when both GI and RAC patching is requested
        if (!DBCommandUtils.isGIAndRACPatchingRequested()) {
            return;
        }

        // A single policy-managed RAC database in the config graph is enough to trigger the
        // refresh. The type is compared exactly against "policyManaged".
        List<RACDatabase> racDBs = PatchPlanner.getInstance().getConfigGraph().getTargets(RACDatabase.class);
        boolean isInstanceUpdateRequired = false;
        for (RACDatabase racDB : racDBs) {
            if (racDB.getType().equals("policyManaged")) {
                isInstanceUpdateRequired = true;
                break;
            }
        }

        if (isInstanceUpdateRequired) {
            // sleep for some time so that the instances are started
            try {
                // Waits 60000 ms, that is one minute. If interrupted, it logs a warning and still
                // goes on to the refresh.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                _logger.warning("InterruptedException: " + e.getMessage());
            }

            refreshOracleSIDForPolicyDB(patchTarget);
        }

    }

    /**
     * Throws OPatchAutoException when the helper returns a non-OK result, when reading the result
     * object fails, or when writing the system instance file fails. The file is written only if at
     * least one instance name changed.
     */
    private void refreshOracleSIDForPolicyDB(PatchTarget patchTarget) throws OPatchAutoException {
        // To execute command, default perl in crs home should be choosed
        String crsHome = patchTarget.getHome().getLocation();
        // The helper writes its result to this path: the CRS home location, then the cfgtoollogs
        // constant, then latestDB.obj. The same path is read back below.
        String resultObjectLocation = crsHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "latestDB.obj";
        boolean isSIRefreshed = false;
        String command = getCommandToQueryLatestDB(crsHome, resultObjectLocation);
        Credential cred = getCredentials(patchTarget);
        // The command runs as the home owner, using the credential chosen by getCredentials.
        GISystemCall.ExecReturn ret = GISystemCall.process(command, patchTarget.getHome().getOwner(), cred);
        if (ret.isOK()) {
            try {
                // The home owner writes the result, so only the topology model classes are read.
                List<RACDatabase> refreshedRACDBList = (List<RACDatabase>) FileUtility.deserializeDataObj(resultObjectLocation,
                        "dbmodel.BaseClass;dbmodel.common.*;dbmodel.db_crs.*;java.util.ArrayList;java.util.HashMap;java.lang.Object");
                // The result file is deleted as soon as it has been read. If deserialization
                // throws, the exception skips this line and the file is left in place.
                new File(resultObjectLocation).delete();
                for (RACDatabase db : refreshedRACDBList) {
                    // Each refreshed database is matched by name against the config graph. Only
                    // the first match is refreshed, because of the break below.
                    List<RACDatabase> racDBList = PatchPlanner.getInstance().getConfigGraph().getTargets(RACDatabase.class);

                    for (RACDatabase racDB : racDBList) {
                        if (racDB.getDatabaseName().equals(db.getDatabaseName())) {
                            boolean isRefresh = refreshInstance(db.getDbInstances(), racDB.getDbInstances());
                            // Once any database has had a name changed, isSIRefreshed stays true.
                            if (isRefresh && !isSIRefreshed) {
                                isSIRefreshed = true;
                            }
                            break;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                _logger.warning("ClassNotFoundException: " + e.getMessage());
                throw new OPatchAutoException(e);
            } catch (IOException e) {
                _logger.warning("IOException: " + e.getMessage());
                throw new OPatchAutoException(e);
            }

            _logger.info("isSIRefreshed: " + isSIRefreshed);
            if (isSIRefreshed) {
                try {
                    // The whole system instance is written back to its file path, so the renamed
                    // instances persist beyond this session.
                    PatchPlanner.getInstance().getSystemInstance().writeFile(new File(PatchPlanner.getInstance().getSystemInstanceFilePath()));
                } catch (FileNotFoundException e) {
                    _logger.warning("FileNotFoundException: " + e.getMessage());
                    throw new OPatchAutoException(e);
                }
            }
        } else {
            // The error message from the helper call is included in the thrown exception.
            throw new OPatchAutoException("OPatchauto failed to refresh the system configuration details due to "
                    + ret.getErrorMessage(), new Object[0]);
        }
    }

    /**
     * Looks up the home owner's credential unless the owner is null or root. If that yields
     * nothing, it falls back to the JVM's user.name. If the fallback lookup also returns null,
     * null is returned.
     */
    private Credential getCredentials(PatchTarget patchTarget) throws OPatchAutoException {
        Credential cred = null;
        String owner = patchTarget.getHome().getOwner();
        CredentialManager credentialMgr = getPatchSession().getCredentialManager();
        if (null != owner && !"root".equals(owner)) {
            cred = credentialMgr.getCredential(patchTarget.getHost().getHost(), null, owner);
        }
        if (cred == null) {
            // Fall back to the current login user.
            String currentUser = System.getProperty("user.name");
            cred = credentialMgr.getCredential(patchTarget.getHost().getHost(), null, currentUser);
        }

        return cred;
    }

    /**
     * For each refreshed instance, finds the first existing instance on the same host name. If the
     * names differ, both instanceName and name are overwritten in place. For example, refreshed
     * node1/db_2 against existing node1/db_1 renames the existing instance to db_2 and returns
     * true. Hosts with no match are ignored.
     */
    private boolean refreshInstance(List<RACDBInstance> dbInstList, List<RACDBInstance> racDBInst) {
        boolean refreshInstance = false;
        for (RACDBInstance dbInst : dbInstList) {
            String nodeName = dbInst.getHostName();
            String instName = dbInst.getInstanceName();
            _logger.finest("nodeName: " + nodeName);
            _logger.finest("instName: " + instName);
            for (RACDBInstance inst : racDBInst) {
                _logger.finest("inst node: " + inst.getHost().getHostName());
                _logger.finest("inst name: " + inst.getInstanceName());
                if (nodeName.equals(inst.getHost().getHostName())) {
                    if (!instName.equals(inst.getInstanceName())) {
                        inst.setInstanceName(instName);
                        inst.setName(instName);
                        refreshInstance = true;
                    }
                    break;
                }
            }
        }
        _logger.finest("refreshInstance: " + refreshInstance);
        return refreshInstance;
    }

    /**
     * Builds the command from the Perl path under the grid home, the OPatchAutoHelper.pl script,
     * and four arguments. ACTION selects getPolicyDB, GRID_HOME and OBJECTLOC give the home and
     * the result file, and JVM_HANDLER names a handler class.
     */
    private String getCommandToQueryLatestDB(String gridHomePath, String objLoc) {
        StringBuilder perlPath = new StringBuilder();
        perlPath.append(gridHomePath).append(File.separator).append(ProductDriverConstants.PERL_PATH);
        StringBuilder command = new StringBuilder();
        command.append(perlPath);
        command.append(gridHomePath).append(ProductDriverConstants.OPATCHAUTO_BIN).append("OPatchAutoHelper.pl ");
        command.append(" -ACTION=").append("getPolicyDB");
        command.append(" -GRID_HOME=").append(gridHomePath);
        command.append(" -OBJECTLOC=").append(objLoc);
        command.append(" -JVM_HANDLER=com/oracle/glcm/patch/auto/db/integration/controller/CrsConfigurationHelper ");
        _logger.info("command: " + command.toString());
        return command.toString();
    }
}
