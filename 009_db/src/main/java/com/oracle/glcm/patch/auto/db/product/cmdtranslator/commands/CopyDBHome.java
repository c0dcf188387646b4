/*
 * Generates the shell commands that copy an Oracle home into every clone home the planner made for
 * it, then strip per-session leftovers from each copy. getShellCommands takes the context's first
 * OracleHome and asks the planner's clone-home cookie for its clones. For each clone it emits, in
 * order, a step that prepares the clone's parent directory, a cp or rsync copy chosen by the
 * action type, and then removals of configuration, session and scratch files. Which files are
 * removed depends on whether the config graph's root is a CRS cluster or HAS. The nested Builder
 * creates this command for CopyDBHome and RSyncDBHome actions.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/*
 * Copies (or rsyncs) the oracle home into each of its clone homes and cleans up
 * the copied session files.
 */

public class CopyDBHome extends SimpleShellCommand {

    public CopyDBHome(ActionType automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        List<String> cmds = new ArrayList<>();
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        List<OracleHome> clones =
                PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh);
        AbstractBaseTarget root =
                PatchPlanner.getInstance().getConfigGraph().getRootVertex();
        // True only when the graph root is neither a CRSCluster nor a HAS. It selects the cleanup
        // branch below: .ora removal when true, removal of the host's CRS session init file when
        // false.
        boolean isSidbPatching =
                !(root instanceof CRSCluster) && !(root instanceof HAS);

        for (OracleHome clone : clones) {

            // trim ending /, if any
            String clonePath = clone.getPath();
            // Strips every trailing slash, so "/u01/app/db//" becomes "/u01/app/db". The parent
            // taken below is then "/u01/app" and not the clone path itself.
            while (clonePath.lastIndexOf("/") == clonePath.length() - 1) {
                clonePath = clonePath.substring(0, clonePath.length() - 1);
            }

            // The plan property is read again for each clone. When it equals ENABLE in any case,
            // only the parent directory is created. Otherwise chgchown.pl is run on that parent.
            String isBackportEnabledToExcludeScript = PatchPlanner.getInstance().getOPlanEnv().getProperty("EMBackportToExcludeSpecialScripts");
            if (null != isBackportEnabledToExcludeScript && isBackportEnabledToExcludeScript.equalsIgnoreCase("ENABLE")) {
                cmds.add("mkdir -p " + clonePath.substring(0, clonePath.lastIndexOf("/")));
            } else {
                changeCloneOwnerAndGroup(cmds, clonePath.substring(0, clonePath.lastIndexOf("/")), oh.getPath());
            }
            // The rsync source ends in a separator, so the contents of the original home go into
            // the clone path. cp -pR copies the home directory recursively and keeps modes and
            // timestamps. Both commands use the untrimmed clone path.
            if (automationAction.getType().equals(DBCommandActionType.RSyncDBHome.toString())) {
                cmds.add("rsync -a " + oh.getPath() + File.separator + " " + clone.getPath());
            } else {
                cmds.add("cp -pR " + oh.getPath() + " " + clone.getPath());
            }
            if (isSidbPatching) {
                // Filenames come from listing the original home's network/admin directory at
                // generation time, because the clone is only filled when the copy command above
                // runs.
                final File cloneDir =
                        new File(clone.getPath() + File.separator + "network"
                                + File.separator + "admin" + File.separator);
                File origDir =
                        new File(oh.getPath() + File.separator + "network"
                                + File.separator + "admin" + File.separator);
                if (origDir.exists()) {
                    // list() is used only for its filter callback. Each name ending in .ora adds
                    // an rm of the same name under the clone, and the returned array is discarded.
                    // No rm is added when the original directory is absent.
                    origDir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (filename.endsWith(".ora")) {
                                //found .ora file => delete of clone as well
                                cmds.add("rm -f " + cloneDir.getAbsolutePath()
                                        + File.separator + filename);
                            }
                            // ignore the return value
                            return true;
                        }
                    });
                }
            } else {
                // remove the crs session init file of this host
                cmds.add("rm -f " + clone.getPath()
                        + ProductDriverConstants.OPATCH_AUTO_CRS_SESSION_INIT
                        + this.getHost().getHostName()
                );
            }


            // remove root.sh in the clone

            cmds.add("rm " + clone.getPath() + "/root.sh");

            // remove dbtmp* dir in clone also
            cmds.add("rm -rf " + clone.getPath()
                    + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP + "*"
                    + " || true");

            // remove dbsession info
            cmds.add("rm -rf " + clone.getPath()
                    + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "*"
                    + " || true");
        }
        // Returns an empty list when the home has no clones.
        return cmds;
    }

    /**
     * Emits one command line: the original home's perl (ohPath plus PERL_RELATIVE_PATH) runs
     * chgchown.pl from the home's OPATCH_AUTO_BIN_DIR with two arguments, the original home and
     * the clone's parent directory. Because the constants are joined straight onto the paths, they
     * must carry their own separators.
     */
    private void changeCloneOwnerAndGroup(List<String> cmds, String clonePath,
            String ohPath) {
        StringBuilder scriptFile = new StringBuilder();
        scriptFile.append(ohPath);
        scriptFile.append(DBCommonPatchingConstants.PERL_RELATIVE_PATH);
        scriptFile.append(ohPath);
        scriptFile.append(DBCommonPatchingConstants.OPATCH_AUTO_BIN_DIR);
        scriptFile.append("chgchown.pl ");
        scriptFile.append(ohPath);
        scriptFile.append(" ");
        scriptFile.append(clonePath);
        cmds.add(scriptFile.toString());

    }

    /**
     * Returns null for anything that is not a CommandAction of type CopyDBHome or RSyncDBHome.
     */
    public static class Builder implements CommandBuilder<CopyDBHome> {
        @Override
        public CopyDBHome getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction
                    && (action.getType().equals(DBCommandActionType.CopyDBHome.toString())
                    || action.getType().equals(DBCommandActionType.RSyncDBHome.toString()))) {
                CopyDBHome command = new CopyDBHome(action);
                return command;
            }
            return null;
        }
    }
}
