/*
 * Turns a PatchRACDBHome automation action into shell steps that run patches' custom prepatch.sh
 * or postpatch.sh scripts against each Oracle home target. For every target,
 * generateExecutionSteps reads the action's first command source name and resolves the matching
 * script paths into preScript or postScript. It then asks the parent class to build steps for that
 * single target. Script paths come either from a per-patch copy under the home in rollback
 * sessions, or from the planned patches with their locations remapped by DBCommandUtils.
 * getShellCommands turns each path into a line of the form script -dbhome home, using the home's
 * clone path in out-of-place sessions.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.GenericShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class PatchRACDBHomeCommand extends GenericShellCommand {

    /**
     * Both lists stay null until generateExecutionSteps sets them, and getShellCommands skips a
     * null list; a given action only ever sets the one that matches its script name.
     */
    private List<String> preScript;
    private List<String> postScript;


    public PatchRACDBHomeCommand(CommandAction automationAction) {
        super(automationAction);
    }


    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph graph, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        List<ExecutionStep> steps = new ArrayList<>();

        // Each target sets the stored list and builds its own steps, so getShellCommands reads
        // that target's scripts.
        for(AbstractBaseTarget target : actsOnlyOnTargets){
            // Only the first command's source is checked, without regard to case; any name other
            // than prepatch.sh or postpatch.sh leaves both lists as they were.
            List<Command> commandList = ((CommandAction) getAutomationAction()).getCommand();
            String scriptName = commandList.get(0).getSource().getValue();

            if(scriptName.equalsIgnoreCase("prepatch.sh")){
                this.preScript = createPrePostScript(graph, target, "prepatch.sh");

            }else if(scriptName.equalsIgnoreCase("postpatch.sh")){
                this.postScript = createPrePostScript(graph, target, "postpatch.sh");

            }

            // The single-element list makes the parent build steps for this target alone, while
            // the script list just stored still belongs to it.
            steps.addAll(super.generateExecutionSteps(graph, Collections.singletonList(target)));
        }


        return steps;
    }


    /**
     * Returns the paths of fileName found in the target home's analyzed patches, in analyzed-patch
     * order, or an empty list when none exist.
     */
    private List<String> createPrePostScript(ConfigGraph graph, AbstractBaseTarget target,
            String fileName) {
        List<String> filePath = new ArrayList<String>();

        // The context is built from the graph, target and host; when the action acts on a clone it
        // is adjusted before the home is read from it.
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        CommandContext context =
                contextPopulator.populateContext(graph, target, getHost());

        if(automationAction.isActsOnClone()){
            contextPopulator.fixCloneContext(context);
        }

        OracleHome oh = context.getFirstTarget(OracleHome.class);

        boolean isRollbackPatchID = SessionData.getInstance().isRollbackPatchID();

        // Rollback sessions look in a per-patch copy under the home: home /u01/db with patch 123
        // and prepatch.sh gives /u01/db/opatchautocfg/db/dbtmp/123/custom/scripts/prepatch.sh on
        // Unix.
        if (isRollbackPatchID) {
            List<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
            for (OPatchPatchInfo patchInfo : patchList) {
            	
            	// A failed copy is only logged; the existence check below still decides whether
            	// the path is used.
            	try {
            		DBPatchingHelper.copyLatestPatchScripts(patchInfo.getPatchID(), oh.getPath());
            	} catch(Exception e) {
            		Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("Unable to copy the prepatch and postpatch scripts to tmp location");
            	}                

                String patchLocation = oh.getPath()+"/opatchautocfg/db/dbtmp"+File.separator+patchInfo.getPatchID();
                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("PatchRoot: "+patchLocation);
                String path = patchLocation+File.separator+"custom"+File.separator+"scripts"+File.separator+fileName;
                File f = new File(path);
                // Only existing regular files are added, and a missing script is skipped without
                // any log entry.
                if(f.exists() && !f.isDirectory()) {
                    Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("path: "+path);
                    filePath.add(path);
                }
            }

        }else {
            // Outside rollback, analyzed patch IDs are matched against the planned patches for
            // this home. The script's existence is checked at the patch's own location, but the
            // path that gets added uses the location remapped against the main bundle location by
            // getTemPatchLocForRemoteNode.
            List<GenericPatch> patches = getPatches(oh);
            String mainPatchLoc = PatchPlanner.getInstance().getOPlanEnv().getBundlePatchloc().getAbsolutePath();
            List<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(oh.getPath());
            for (OPatchPatchInfo patchInfo : patchList) {
                for (GenericPatch patch : patches) {

                    // A patch ID that appears more than once in the planned patches adds its path
                    // once per match.
                    if (patchInfo.getPatchID().equals(patch.getPatchID())) {
                        Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("PatchRoot: "+patch.getPatchLocation());
                        String path = patch.getPatchLocation()+File.separator+"custom"+File.separator+"scripts"+File.separator+fileName;

                        File f = new File(path);
                        if(f.exists() && !f.isDirectory()) {
                            Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("path: "+path);
                            String patchLoc = patch.getPatchLocation();
                            patchLoc = DBCommandUtils.getTemPatchLocForRemoteNode(mainPatchLoc, patchLoc);

                            path = patchLoc+File.separator+"custom"+File.separator+"scripts"+File.separator+fileName;

                            filePath.add(path);
                        }
                    }
                }
            }
        }



        return filePath;
    }

    /**
     * Outside EM mode, the patches come from the bag for the target type named by the home's type;
     * valueOf throws IllegalArgumentException for an unrecognized type. In EM mode they are chosen
     * by home owner. Either way the result is sorted by patch ID.
     */
    private List<GenericPatch> getPatches(OracleHome oh) {
        List<GenericPatch> patchList;

        if (!PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
            patchList =
                    PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
                    .getPatchesForTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.valueOf(oh.getHomeType()).toString()); //patches for this home's type
        } else { //EM Scenario
            patchList = CommandUtils.getPatchesByOHOwnerForEM(oh);
        }

        List<GenericPatch> patches = CommandUtils.sortPatchesById(patchList);
        return patches;
    }

    /**
     * Pre-script lines come before post-script lines; when neither list is set, the result is an
     * empty list.
     */
    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();

        if(preScript != null){
            for (String pre : preScript) {

                StringBuilder cmd = getPrePostScriptCommand(context, pre);

                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("cmd: "+cmd.toString());
                cmds.add(cmd.toString());

            }
        }

        if(postScript!=null){
            for (String post : postScript) {
                StringBuilder cmd = getPrePostScriptCommand(context, post);

                Logger.getLogger(PatchRACDBHomeCommand.class.getName()).info("cmd: "+cmd.toString());
                cmds.add(cmd.toString());

            }
        }
        return cmds;
    }

    /**
     * Builds a line such as /stage/123/custom/scripts/prepatch.sh -dbhome /u01/db. In out-of-place
     * sessions the home path is replaced by the clone path.
     */
    private StringBuilder getPrePostScriptCommand(CommandContext context, String scriptPath){

        OracleHome oh = context.getFirstTarget(OracleHome.class);
        List<OracleHome> clones = PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh);
        String clonePath = null;
        // With several clones the last one's path is used; with none, clonePath stays null.
        for (OracleHome clone : clones) {
            // strip trailing slashes from the clone path
            clonePath = clone.getPath();
            // The loop removes trailing slashes one by one, so /u01/clone// becomes /u01/clone.
            while (clonePath.lastIndexOf("/") == clonePath.length() - 1) {
                clonePath = clonePath.substring(0, clonePath.length() - 1);
            }
        }

        StringBuilder cmd = new StringBuilder(scriptPath);
        cmd.append(" ");

        cmd.append("-dbhome"); cmd.append(" ");

        if(SessionData.getInstance().isOOPPatchingSession()) {
            cmd.append(clonePath);
        }else {
            cmd.append(oh.getPath());
        }

        return cmd;
    }


    /**
     * Creates a command only for a CommandAction whose type equals PatchRACDBHome, and returns
     * null for anything else.
     */
    public static class Builder implements CommandBuilder<SimpleShellCommand> {

        @Override
        public PatchRACDBHomeCommand getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction
                    && action.getType().equals(DBCommandActionType.PatchRACDBHome.toString())) {
                PatchRACDBHomeCommand command =
                        new PatchRACDBHomeCommand((CommandAction) action);
                return command;
            }
            return null;
        }
    }
}
