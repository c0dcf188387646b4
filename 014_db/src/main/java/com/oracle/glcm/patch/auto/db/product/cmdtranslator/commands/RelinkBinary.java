/*
 * Builds shell commands that, for each cloned copy of the target Oracle home, write a temporary sh
 * script, run it and then delete it. The script keeps the original home's skgxpinfo output and
 * relinks the clone's rdbms/lib with the ipc_rds and ioracle make targets only when that output is
 * rds. The clone list comes from the planner's make-clone-home object. The nested Builder creates
 * this command only for a CommandAction whose type matches RelinkBinary.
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
 * Command: RelinkBinary
 */
public class RelinkBinary extends SimpleShellCommand
{
    public RelinkBinary(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<String>();

        final OracleHome oh = context.getFirstTarget(OracleHome.class);

        // The cast throws ClassCastException if the planner holds any other make-clone-home type.
        CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome)PatchPlanner.getInstance().getMakeCloneHome();
        List<OracleHome> clones = makeCloneHome.getHomeClone(oh);

        // The script base sits under the Oracle base detected from the original home, so the
        // scripts are written on the original home's side and not inside the clones.
        String scriptFile = HelperUtility.detectOraBaseHome(oh.getPath()) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "relinkbinary";
        // The counter gives each clone its own script, relinkbinary1.sh then relinkbinary2.sh and
        // so on; with no clones the returned list is empty.
        int count = 1;
        String tmpScriptFilePath = null;
        for (OracleHome clone : clones) {
            tmpScriptFilePath = scriptFile + count + ".sh";
            cmds.add("echo '#!/bin/sh' > "+tmpScriptFilePath);
            // The backquotes are not inside single quotes, so the shell running this line calls
            // skgxpinfo at once and writes its result into the script, for example ORIG_PROTO=rds.
            cmds.add("echo ORIG_PROTO=`"+oh.getPath()+"/bin/skgxpinfo` >> " + tmpScriptFilePath);
            // When echoed at the next step, the quotes around rds close and reopen the outer
            // single quotes, so the script gets rds unquoted, which test compares as the same
            // word; $ORIG_PROTO stays literal until the script runs.
            String cmd = "if [ $ORIG_PROTO = 'rds' ]; then cd "+ clone.getPath() + "/rdbms/lib; " +
                    "ORACLE_HOME="+clone.getPath() +" make -f ins_rdbms.mk ipc_rds ioracle; fi";
            cmds.add("echo '" + cmd + "' >> "+tmpScriptFilePath);
            cmds.add("echo 'exit 0;' >> "+tmpScriptFilePath );
            cmds.add("chmod +x "+tmpScriptFilePath);
            // Runs the script by path, which needs the chmod just before it.
            cmds.add(tmpScriptFilePath);
            cmds.add("rm -rf "+tmpScriptFilePath);
            count++;
        }
        return cmds;
    }

    /**
     * {@inheritDoc}
     *
     * Command: RelinkBinary
     */
    public static class Builder implements CommandBuilder<RelinkBinary>  {
        /**
         * The strategy argument plays no part in the choice.
         */
        public RelinkBinary getCommand(final ActionType action, 
                                                 final Strategy strategy) {

            // If this is the right command type, then return a new command
            if (action instanceof CommandAction && 
                    action.getType().equals(DBCommandActionType.RelinkBinary.toString())) {
                return new RelinkBinary(action);
            }

            // This builder cannot handle this command type
            return null;
        }
    }

}
