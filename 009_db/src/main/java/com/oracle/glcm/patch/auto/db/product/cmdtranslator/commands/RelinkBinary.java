/*
 * For each clone of the context's first Oracle home, writes a small shell script, runs it, then
 * deletes it. The script relinks the clone with ipc_rds only when the original home's skgxpinfo
 * reports rds. Script paths are built from the home's Oracle base plus a constant and are numbered
 * by clone order. The nested Builder creates this command only for RelinkBinary actions.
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

/*
 * Relinks each clone home with the RDS protocol when the original home uses RDS.
 * The generated script runs:
 * ORIG_PROTO=`/OH/bin/skgxpinfo`
 * if [ $ORIG_PROTO = 'rds' ]; then cd /CLONE/rdbms/lib; ORACLE_HOME=/CLONE make -f ins_rdbms.mk ipc_rds ioracle; fi
 */

public class RelinkBinary extends SimpleShellCommand {
    
    public RelinkBinary(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {

        List<String> cmds = new ArrayList<String>();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // The cast requires the planner's clone-home cookie to be a CRSMakeCloneHome; any other
        // type throws ClassCastException here.
        CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome)PatchPlanner.getInstance().getMakeCloneHome();
        List<OracleHome> clones = makeCloneHome.getHomeClone(oh);
        // The counter is appended to this prefix, giving ".../relinkbinary1.sh" for the first
        // clone and ".../relinkbinary2.sh" for the second.
        String scriptFile = HelperUtility.detectOraBaseHome(oh.getPath())+ DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB+"relinkbinary";
        int count = 1;
        String tmpScriptFilePath = null;
        for (OracleHome clone : clones) {
            tmpScriptFilePath = scriptFile + count + ".sh";
            // The first echo uses > so that any leftover file of the same name is truncated; every
            // later line appends with >>.
            cmds.add("echo '#!/bin/sh' > " + tmpScriptFilePath);
            // The backticks sit in an unquoted echo argument, so the shell running this echo
            // executes skgxpinfo and writes its output into the script, for example
            // "ORIG_PROTO=rds".
            cmds.add("echo ORIG_PROTO=`" + oh.getPath() + "/bin/skgxpinfo` >> " + tmpScriptFilePath);
            String cmd = "if [ $ORIG_PROTO = 'rds' ]; then cd " + clone.getPath() +
                    "/rdbms/lib; ORACLE_HOME=" + clone.getPath() +
                    " make -f ins_rdbms.mk ipc_rds ioracle; fi";
            // Single quotes keep $ORIG_PROTO and the if statement unexpanded while writing, so
            // they are evaluated when the script runs.
            cmds.add("echo '"+cmd +"' >> " + tmpScriptFilePath);
            // The script's exit status is 0 whatever the make step returns.
            cmds.add("echo 'exit 0;' >> " + tmpScriptFilePath);
            cmds.add("chmod +x " + tmpScriptFilePath);
            // Runs the script by its path, which works only because of the chmod above; the rm
            // afterwards deletes it.
            cmds.add(tmpScriptFilePath);
            cmds.add("rm -rf " + tmpScriptFilePath);

            count++;
        }

        return cmds;
    }

    public static class Builder implements CommandBuilder<RelinkBinary> {
        @Override
        public RelinkBinary getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction
                    && action.getType()
                            .equals(DBCommandActionType.RelinkBinary.toString())) {
                RelinkBinary command = new RelinkBinary(action);
                return command;
            }
            return null;
        }
    }
}
