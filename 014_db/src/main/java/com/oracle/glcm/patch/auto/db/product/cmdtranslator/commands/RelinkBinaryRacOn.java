/*
 * Builds shell commands that, for each cloned copy of the target Oracle home, write a numbered
 * temporary sh script, run it and delete it. Each script relinks the clone's rdbms/lib with the
 * rac_on and ioracle make targets, run with ORACLE_HOME set to that clone, and does so with no
 * test of the original home. The clones come from the planner's make-clone-home object. The nested
 * Builder accepts only a CommandAction of type RelinkBinaryRacOn.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Command: RelinkBinaryRacOn
 */
public class RelinkBinaryRacOn extends SimpleShellCommand
{
    public RelinkBinaryRacOn(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();

        final OracleHome oh = context.getFirstTarget(OracleHome.class);

        // This cast fails with ClassCastException unless the planner's make-clone-home object is a
        // CRSMakeCloneHome.
        CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome)PatchPlanner.getInstance().getMakeCloneHome();
        List<OracleHome> clones = makeCloneHome.getHomeClone(oh);
        // The path is placed under the Oracle base of the original home, followed by the
        // cfgtoollogs constant, giving names such as relinkbinaryonrac1.sh.
        String scriptFile = HelperUtility.detectOraBaseHome(oh.getPath()) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "relinkbinaryonrac";
        // Numbering starts at 1 and rises by one per clone, so two clones use scripts 1 and 2; an
        // empty clone list yields an empty command list.
        int count = 1;
        String tmpScriptFilePath = null;
        for (OracleHome clone : clones) {
            tmpScriptFilePath = scriptFile + count + ".sh";
            cmds.add("echo '#!/bin/sh' > "+tmpScriptFilePath);
            // The single quotes write the cd and make line into the script as literal text, so
            // nothing in it runs until the script itself runs.
            cmds.add("echo '" + "cd "+ clone.getPath() + "/rdbms/lib; " +
                    "ORACLE_HOME="+clone.getPath() +" make -f ins_rdbms.mk rac_on ioracle" + "' >> "+tmpScriptFilePath );
            cmds.add("echo 'exit 0;' >> "+tmpScriptFilePath);
            cmds.add("chmod +x "+tmpScriptFilePath);
            // Runs the script by its path, relying on the chmod step before it.
            cmds.add(tmpScriptFilePath);
            // Deletes the script after it runs, so the next run rebuilds it from scratch.
            cmds.add("rm -rf "+tmpScriptFilePath);
            count++;
        }
        return cmds;
    }

    public static class Builder implements CommandBuilder<RelinkBinaryRacOn> {
        /**
         * {@inheritDoc}
         *
         * Command: RelinkBinaryRacOn
         */
        public RelinkBinaryRacOn getCommand(final ActionType action, 
                                                 final Strategy strategy) {

            // If this is the right command type, then return a new command
            if (action instanceof CommandAction && 
                    action.getType().equals(DBCommandActionType.RelinkBinaryRacOn.toString())) {
                // The type string must equal the enum name exactly; any other action gets null.
                return new RelinkBinaryRacOn(action);
            }

            // This builder cannot handle this command type
            return null;
        }
    }

}
