/*
 * Turns a PrePostScript automation action into shell lines that run scripts from a patch's
 * custom/scripts directory. getShellCommands walks each automation command, resolves its source
 * name to a full path through getSource and findScript, appends the trimmed parameters, and passes
 * the line through replaceParams. findScript picks the first analyzed patch of the context's home
 * that is a singleton or composite patch located under custom/server, and remaps its location for
 * remote nodes. isCommandApplicableForPatchesInContext returns false when there are no bundle or
 * engineered system patches, whereas findScript throws in that same case.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PrePostScriptCommand extends GenericShellCommand {

    private Logger logger = Logger.getLogger(PrePostScriptCommand.class.getName());
    public PrePostScriptCommand(CommandAction automationAction) {
        super(automationAction);
    }

    
    /**
     * Returns the script path inside the first suitable patch, and throws
     * PatchPlanInternalException whenever none is found, so it never returns null.
     */
    protected String findScript(String script, CommandContext context) {
        List<PatchBundle> bps = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getBundlePatches();
        List<EngineeredSystemPatch> eps = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getEngineeredSystemPatches();
        // Having neither bundle nor engineered system patches is an internal error, not a "no script" case.
        if (bps.size() == 0 && (eps == null || eps.size() == 0)) {
            throw new PatchPlanInternalException("oplan needs at least one bundle");
        }

        OracleHome oh = context.getFirstTarget(OracleHome.class);
        List<GenericPatch> patches;
        // Outside EM mode only patches for the rac target type are searched; in EM mode, patches
        // are selected by the home's owner.
        if (!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
            patches =
                    PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
                            .getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString()); //get only RAC patches
        } else { //EM Scenario
            patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
        }

        String mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();

        List<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
        // Matching follows analyzed-patch order, so the first hit decides: a patch under
        // .../custom/server/123 with prepatch.sh gives the remapped location followed by
        // custom/scripts/prepatch.sh, joined with the home's file separator.
        for (OPatchPatchInfo patchInfo : patchList) {
            for (GenericPatch patch : patches) {

                if (patchInfo.getPatchID().equals(patch.getPatchID())) {
                    if (patch instanceof OPatchSingleton || patch instanceof CompositePatch) {
                        // The check uses a literal forward slash, so only locations that contain
                        // custom/server written that way qualify.
                        if (patch.getPatchLocation().contains("custom/server")) {
                            String patchLoc = patch.getPatchLocation();
                            patchLoc = DBCommandUtils.getTemPatchLocForRemoteNode(mainPatchLoc, patchLoc);
                            String fileSeparator = CommandUtils.getFileSeparator(oh);
                            return patchLoc + fileSeparator + "custom" + fileSeparator + "scripts" + fileSeparator + script;
                        }
                    }
                }
            }
        }

        // When nothing matches, the first CRSCluster's version only chooses the message: version
        // 12 or later gets the unsupported-step error, and older versions get the
        // missing-directory error.
        CRSCluster crs =
                (CRSCluster) PatchPlanner.getInstance().getSystemInstance().getTargetsOfType(CRSCluster.class)
                        .get(0);
        String version = crs.getVersion();
        if (DBPatchingUtil.isDBVersionTweleveOrLater(version)) {
            throw new PatchPlanInternalException("This step is not supported for 12c. " +
                    "Please remove it from the automation.xmls in the patch and try again.");
        }
        throw new PatchPlanInternalException("Can't find custom/scripts dir in patches.");
    }

    /**
     * Returns false when there are no bundle patches and the engineered system list is null or
     * empty; any bundle patch makes it true.
     */
    @Override
    public boolean isCommandApplicableForPatchesInContext() {
        PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
        List<PatchBundle> bps = bag.getBundlePatches();
        if (bps.size() == 0) {
            List<EngineeredSystemPatch> eps = bag.getEngineeredSystemPatches();
            if (eps == null || eps.size() == 0) {
                logger.fine("There are no bundle patches or engineered system patches in the context. Hence, " +
                        getClass().getName() + " will not return any steps.");
                return false;
            }
        }

        return true;
    }

    
    /** Resolves the full path of the command's script within the patches. */
    protected String getSource(Command command, CommandContext context) {
        // Trimming keeps surrounding whitespace in the source value out of the resolved path.
        return findScript(command.getSource().getValue().trim(), context);
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getShellCommands(CommandContext context) {
        // Each command gives one line: source prepatch.sh with parameters " -a " becomes the
        // resolved path followed by " -a", and then placeholders are replaced from the context.
        ArrayList<String> cmds = new ArrayList<>();
        for (Command command : this.automationCommands) {
            StringBuilder commandLine = new StringBuilder();
            commandLine.append(getSource(command, context));
            for (String arg : command.getParameter()) {
                commandLine.append(" ").append(arg.trim());
            }
            cmds.add(replaceParams(commandLine.toString(), context));
        }
        return cmds;
    }

    /**
     * Returns a command only for a CommandAction whose type equals PrePostScript, and null
     * otherwise.
     */
    public static class Builder implements CommandBuilder<PrePostScriptCommand> {

        private Logger logger = Logger.getLogger(PrePostScriptCommand.class.getName());

        @Override
        public PrePostScriptCommand getCommand(ActionType action, Strategy strategy) {
            logger.log(Level.FINEST, "In construct");
            if (action instanceof CommandAction
                    && action.getType().equals(DBCommandActionType.PrePostScript.toString())) {
                return new PrePostScriptCommand((CommandAction) action);
            }
            return null;
        }
    }
}
