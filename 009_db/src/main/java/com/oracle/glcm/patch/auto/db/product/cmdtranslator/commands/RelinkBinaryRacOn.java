/*
 * For each clone of the context's first Oracle home, writes a one-line shell script that relinks
 * the clone with rac_on, runs the script, and deletes it. The make target list is chosen once,
 * before the loop. The primary patch version must be 19.0.0.0.0 or later and the session must be
 * in extreme-performance mode for the longer list, which adds ipc_rds, edition_extremeperf,
 * opc_on, cloud_on and uniaud_on. Scripts are numbered by clone order under a path derived from
 * the home's Oracle base. The nested Builder creates this command only for RelinkBinaryRacOn
 * actions.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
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
 * Relinks each clone home with RAC enabled.
 * Following is the relink binary command for rac home
 *           cd <clone_ORACLE_HOME>/rdbms/lib; make -f ins_rdbms.mk rac_on ioracle
 * (19c and later with extreme performance adds further options)
 */

public class RelinkBinaryRacOn  extends SimpleShellCommand {

    public RelinkBinaryRacOn(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {

        List<String> cmds = new ArrayList<String>();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // The cast requires the planner's clone-home cookie to be a CRSMakeCloneHome; otherwise it
        // throws ClassCastException.
        CRSMakeCloneHome makeCloneHome = (CRSMakeCloneHome)PatchPlanner.getInstance().getMakeCloneHome();
        List<OracleHome> clones = makeCloneHome.getHomeClone(oh);
        String scriptFile = HelperUtility.detectOraBaseHome(oh.getPath()) + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB
                               + "relinkbinaryonrac";
        // Numbers the scripts per clone: ".../relinkbinaryonrac1.sh", then
        // ".../relinkbinaryonrac2.sh".
        int count = 1;
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        String strMake = "";
        // Both conditions must hold. A 19.0.0.0.0 or later patch without the extreme-performance
        // flag, or any earlier version, gets the plain rac_on ioracle relink.
        if(DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "19.0.0.0.0") && SessionData.getInstance().isExtremePerf()){
        	strMake = " make -f ins_rdbms.mk rac_on ipc_rds edition_extremeperf opc_on cloud_on uniaud_on ioracle";
        }else{
        	strMake = " make -f ins_rdbms.mk rac_on ioracle";
        }
        String tmpScriptFilePath = null;
        for (OracleHome clone : clones) {
            tmpScriptFilePath = scriptFile + count + ".sh";
            // The > truncates any leftover script; the later echo lines append.
            cmds.add("echo '#!/bin/sh' > " + tmpScriptFilePath);
            // strMake starts with a space, so the written line reads "cd /clone/rdbms/lib;
            // ORACLE_HOME=/clone make -f ins_rdbms.mk rac_on ioracle". The ORACLE_HOME assignment
            // applies only to make, and the single quotes stop the outer shell from running the
            // line.
            cmds.add("echo 'cd " + clone.getPath() + "/rdbms/lib; ORACLE_HOME=" + clone.getPath() + strMake + "' >> "
                      + tmpScriptFilePath);
            // The script's exit status is 0 whatever make returns.
            cmds.add("echo 'exit 0;' >> " + tmpScriptFilePath);
            cmds.add("chmod +x " + tmpScriptFilePath);
            // Executes the script, which the chmod above made runnable; it is deleted right after.
            cmds.add(tmpScriptFilePath);
            cmds.add("rm -rf " + tmpScriptFilePath);
            count++;
        }

        return cmds;
    }

    public static class Builder implements CommandBuilder<RelinkBinaryRacOn> {
        @Override
        public RelinkBinaryRacOn getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction
                    && action.getType().equals(DBCommandActionType.RelinkBinaryRacOn.toString())) {
                RelinkBinaryRacOn command = new RelinkBinaryRacOn(action);
                return command;
            }
            return null;
        }
    }
}
