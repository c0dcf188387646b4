/*
 * Builds and gates a single root-run step that calls rootrhp.pl with -pre -stop_rhp on the source
 * home of a CRS target during the shutdown goal. isActionRequired runs first. It requires the base
 * check to pass, a primary patch version of 21.0.0.0.0 or later, and a session that is neither
 * out-of-place nor analyze. It also requires a non-empty analyzed patch list for the home that
 * DBPatchingHelper judges an RHP patching session. generateSteps then returns one ExecutionStep
 * bound to the target host, and getStatusMessage maps each status to a localized message.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * The action is responsible to add the steps to execute rhp prepatch.
 * 
 */
public class RHPPrePatchAction extends DBCommonPatchAction {
   
    private static final String ROOT_RHP_COMMAND        = "%OracleHome.path%/rhp/patch/rootrhp.pl";
   
    Logger logger                                       = Logger.getLogger(RHPPrePatchAction.class.getName());
            
    public RHPPrePatchAction() {
        // Binds the action to the shutdown goal; getOrderingWeight then places it at weight 55
        // within that goal.
        super(ShutdownPhase.Goal.shutdown);
    }

    /**
     * A fresh set holding only the CRS product type is built on each call, so callers may change
     * it without affecting later calls.
     */
    public Set<String> getSupportedProductTypes() {   
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        
        String sourceHome = patchTarget.getHome(true).getLocation();
        // Strips any trailing slashes so the paths joined below get single separators:
        // "/u01/grid//" becomes "/u01/grid", giving "/u01/grid/perl/bin/perl".
        sourceHome = sourceHome.replaceAll("/+$", "");

        StringBuilder prePatchRHPcmd = new StringBuilder();

        PatchSession patchSession = getPatchSession();

        // The helper derives the path from the session's patch location and base directory; a null
        // or empty result drops the patchHome argument below.
        String patchPath =  DBPatchingHelper.getPatchPath(patchSession.getPatchLocation(), patchSession.getPatchBaseDirectory());
        
        // With home /u01/grid and patch path /stage/p1 the finished command reads
        // "/u01/grid/perl/bin/perl /u01/grid/rhp/patch/rootrhp.pl home=/u01/grid
        // patchHome=/stage/p1 -pre -stop_rhp " including the trailing space.
        prePatchRHPcmd.append(sourceHome+"/perl/bin/perl "+sourceHome+"/rhp/patch/rootrhp.pl");
        prePatchRHPcmd.append(" home=" + sourceHome);
        if(!StringUtil.isNullOrEmpty(patchPath)){   
            prePatchRHPcmd.append(" patchHome=" + patchPath);
        }
        prePatchRHPcmd.append(" -pre -stop_rhp ");

        /* Steps for Apply Start */
        String cmd = prePatchRHPcmd.toString();

        // When the check treats the command as empty, the method logs and returns null instead of
        // a list.
        if (!StringUtil.isNullOrEmpty(cmd, true)) {
            logger.info("Command generated ::" + cmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));

            String ohOwner = null;

            // Without a static configuration, the home owner is read as the owner of oraInst.loc
            // inside the home; with one, it is the JVM's user.name.
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(),
                        "oraInst.loc"));
            } else {
                ohOwner = System.getProperty("user.name");
            }

            User user = new User();
            // The prepatch step is set to run as root whatever the home owner is.
            user.setValue("root");
            executionStep.setUser(user);

            // Name and display name both take the target's host name, so the step is dispatched to
            // that node.
            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);

            executionList.add(executionStep);

            return executionList;
        }else{
            logger.info("Skipping action to run RHP Prepatch command since no step got generated");
        }
        /* Steps for Apply End */

        return null;
        
    }
    

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The base class decides first; a false there returns at once and skips the lookups below.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if(!isActionRequired){
            return isActionRequired;
        }
        
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // Primary patches older than 21.0.0.0.0 never need RHP prepatch, so a primary version
        // below that returns false.
        if(!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "21.0.0.0.0")) {
            return false;
        }
        
        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();
        // Out-of-place and analyze sessions always yield false. Otherwise the result depends on
        // the analyzed patch list for this home: a null or empty list gives false, and any other
        // list is handed to the RHP session check.
        if (!DBPatchingHelper.isOOPPatchingSession(options) && !getPatchSession().isAnalyze()) {
            if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null
                    && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
                isActionRequired = DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(),
                        SessionData.getInstance().getAnalyzedPatchList(home_loc));
                logger.info("RHP Patching session RHP Pre :" + " " + isActionRequired);
            } else {
                isActionRequired = false;
            }
        } else {
            isActionRequired = false;
        }

        /* On a shared home only the first node patched runs the action */
        if (patchTarget.getHome().isSharedHome()) {
            isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
        }

        return isActionRequired;

       
    }


    /**
     * Analyze runs are reported as unsupported, matching the analyze exclusion in
     * isActionRequired.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    public  int getOrderingWeight(Goal goal) {
        // Weight 55 applies only to the shutdown goal; every other goal gets the inherited weight.
        if(goal.equals(ShutdownPhase.Goal.shutdown))
            return 55;
        return super.getOrderingWeight(goal);
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {

        String statusMsg = null;
        String formatStr = "\n********************\n";

        // Start and success log a banner-wrapped begin or end line beside the localized message;
        // warning and failure only pick a message, and other statuses defer to the base class.
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("RHPPrePatchAction.start.message", patchTarget.toReportingString());
            _logger.info(formatStr + "Begin RHP prepatch on " + patchTarget.toReportingString() + formatStr);
            break;
        case success:
            statusMsg = getLocalizedString("RHPPrePatchAction.success.message", patchTarget.toReportingString());
            _logger.info(formatStr + "End RHP prepatch on " + patchTarget.toReportingString() + formatStr);
            break;
        case warning:
            statusMsg = getLocalizedString("RHPPrePatchAction.warning.message", patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("RHPPrePatchAction.failure.message", patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }

        return statusMsg;
    }

    public boolean isRollbackSupported() {
        return true;
    }
    
    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    /**
     * Delegates unchanged to the base class, with no RHP-specific host preparation.
     */
    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,PatchActionExecutorContainer container)
            throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(handler, container);
    }
    
    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }
    
    @Override
    public PatchAction clone() throws CloneNotSupportedException 
    {
       // Relies on the superclass clone, so fields are copied as that implementation copies them.
       PatchAction patchAction = (PatchAction)super.clone();
       return patchAction;
    }
    
}
