/*
 * Builds a single perl command line that runs rootcrs.pl for a crs home or roothas.pl for a siha
 * home. The script directory, perl include paths, action parameters and an optional -nonrolling
 * flag are taken from the action and the planner environment. For a switchback acting on a clone,
 * -dstcrshome gets the original home's path. getApplicableTargets reorders the inherited targets
 * by each host's HAS node role: with more than one hub, one hub is kept for last. The nested
 * Builder creates this command for rootcrs and rootcrsswitchback actions.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.HAS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class RootCrsCommand extends SimpleShellCommand {

    private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
    private static final String dstcrshomeOption = "-dstcrshome";
    private static final String nonrollingOption = "-nonrolling";
    Logger logger = Logger.getLogger(RootCrsCommand.class.getName());
    /**
     * Holds the same action passed to super, typed as CommandAction so isActsOnClone and
     * getCommand can be called on it.
     */
    CommandAction automationAction;

    public RootCrsCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {

        logger.log(Level.INFO, "Generating rootcrs command.");

        // An action acting on the clone runs with the clone in the context's home's place.
        if (automationAction.isActsOnClone()) {
            new CRSContextPopulator().fixCloneContext(context);
        }
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String ohPath = oh.getPath();
        // Defaults to the context home, so -dstcrshome gets that path unless this is a switchback
        // acting on a clone.
        String ohOrigPath = ohPath;
        // The original home path is looked up only for switchback acting on a clone; apart from
        // -dstcrshome the command still uses the clone path ohPath.
        if (automationAction.isActsOnClone() && (automationAction.getType().
                equals(DBCommandActionType.rootcrsswitchback.toString()))) {
            OracleHome ohOrig = oh.getOriginalOracleHome();
            ohOrigPath = ohOrig.getPath();
            logger.log(Level.INFO, "OracleHome orig path = " + ohOrigPath);
        }

        logger.log(Level.INFO, "OracleHome path = " + ohPath);
        String plPath = "";
        // Only whether rootCrsPlTempLoc is set and non-blank matters. If so, the fixed
        // ROOT_CRS_PL_PATH is used; otherwise the home's crs/install directory is used.
        String rootPlPath = (String)PatchPlanner.getInstance().getOPlanEnv().getOptionalParam().get(PatchPlanAccessOptParamKeys.rootCrsPlTempLoc);
        if (rootPlPath != null && !rootPlPath.trim().equals("")) {
            rootPlPath = DBCommandParameters.ROOT_CRS_PL_PATH.getValue();
        } else {
            rootPlPath = ohPath + "/crs/install";
        }
        logger.log(Level.INFO, "rootPlPath: " + rootPlPath);
        // A null or any other home type throws, so no command is built for plain database homes.
        if ("siha".equals(oh.getHomeType())) {
            plPath = rootPlPath + "/roothas.pl";
        } else if ("crs".equals(oh.getHomeType())) {
            plPath = rootPlPath + "/rootcrs.pl";
        } else {
            throw new PatchPlanInternalException
                    ("The root crs command can only work on crs or siha oracle " +
                            "home, current oracle home type is: "
                            +oh.getHomeType());
        }

        String xagPath = null;
        // The xag include uses the graph root's version, not the primary patch version. Below
        // 19.0.0.0.0, xagPath stays null and no xag include is added.
        String version = PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion();
        if (DBPatchingUtil.isVersionEqalOrlater(version, "19.0.0.0.0")) {
            xagPath = (String)PatchPlanner.getInstance().getOPlanEnv().getOptionalParam().
                    get(PatchPlanAccessOptParamKeys.xagFileTempLoc);
            if (xagPath != null && !xagPath.trim().equals("")) {
                xagPath = DBCommandParameters.XAG_PL_PATH.getValue();
            } else {
                xagPath = ohPath + "/xag";
            }
        }


        // For example, a 19c home /u01/grid with no temp locations gives "/u01/grid/perl/bin/perl
        // -I/u01/grid/perl/lib -I/u01/grid/crs/install -I/u01/grid/xag
        // /u01/grid/crs/install/rootcrs.pl".
        String perlPath =
                ohPath + "/perl/bin/perl -I" + ohPath + "/perl/lib -I" + rootPlPath;
        if (xagPath != null) {
            perlPath = perlPath + " -I" + xagPath;
        }
        perlPath = perlPath + " ";
        StringBuilder cmd = new StringBuilder();
        cmd.append(perlPath);
        cmd.append(plPath);

        // Parameters are appended in command order, then parameter order, each trimmed and
        // preceded by a space.
        List<Command> automationCommands = automationAction.getCommand();
        for (Command c : automationCommands) {
            for (String param : c.getParameter()) {
                // -dstcrshome is always followed by the original home's path, whatever the action gave.
                // -rollback is passed through only for crs homes and dropped for siha.
                if (dstcrshomeOption.equalsIgnoreCase(param)) {
                    cmd.append(" ").append(dstcrshomeOption).append(" ").append(ohOrigPath);
                } else if ("-rollback".equalsIgnoreCase(param)) {
                    if ("crs".equals(oh.getHomeType())) {
                        cmd.append(" ").append(param.trim());
                    }
                } else {
                    cmd.append(" ").append(param.trim());
                }
            }
        }
        // command: rootcrs.pl|roothas.pl [params] [-nonrolling]
        String runtimeDeploymentSubType = PatchPlanner.getInstance().getOPlanEnv().getProperty("runtimeDeploymentSubType");
        String autoDeploymentSubType  = PatchPlanner.getInstance().getOPlanEnv().getProperty("autoDeploymentSubType");
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
        // When the runtime subtype is set, it alone decides; the auto subtype is consulted only
        // when the runtime one is null. -nonrolling is added only for NON_ROLLING_UPGRADE when
        // isDBVersionTweleveOrLater accepts the primary patch version.
        if (runtimeDeploymentSubType != null) {
            if (DeploymentSubType.NON_ROLLING_UPGRADE.toString().equalsIgnoreCase(runtimeDeploymentSubType) && isTwelveVersion) {
                cmd.append(" ").append(nonrollingOption);
            }
        } else if (DeploymentSubType.NON_ROLLING_UPGRADE.toString().equalsIgnoreCase(autoDeploymentSubType) && isTwelveVersion) {
            cmd.append(" ").append(nonrollingOption);
        }

        // Always exactly one command string.
        return Collections.singletonList(cmd.toString());
    }

    @Override
    protected List<? extends AbstractBaseTarget>
    getApplicableTargets(ConfigGraph g) {

        List<? extends AbstractBaseTarget> applicableTargets = super.getApplicableTargets(g);
        List<AbstractBaseTarget> hubApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> rimApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> sortedApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> noRoleApplicableTargets = new ArrayList<>();

        // Each target's role comes from the first HAS of its first connected host. "leaf" goes to
        // the rim list, any other role to the hub list, and no HAS to the no-role list. Targets
        // with no connected host are dropped.
        for (AbstractBaseTarget applicableTarget : applicableTargets) {
            List<Host> hostList =
                    g.getConnectedTargets(applicableTarget, Host.class);
            if (hostList != null && hostList.size() > 0) {
                Host host = hostList.get(0);
                String nodeRole = getNodeRoleByHost(g, host);
                if (nodeRole != null) {
                    if (nodeRole.equals("leaf")) {
                        rimApplicableTargets.add(applicableTarget);
                    } else {
                        hubApplicableTargets.add(applicableTarget);
                    }
                } else {
                    noRoleApplicableTargets.add(applicableTarget);
                }
            }
        }
        // For hubs H1, H2, H3, leaf L1 and no-role N1, the order becomes H1, H2, L1, N1, H3. With
        // a single hub H1, it becomes H1, L1, N1.
        if (hubApplicableTargets != null && !hubApplicableTargets.isEmpty()) {
            if (hubApplicableTargets.size() > 1) {
                sortedApplicableTargets.addAll(
                        hubApplicableTargets.subList(0, hubApplicableTargets.size() - 1));
                sortedApplicableTargets.addAll(rimApplicableTargets);
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
                sortedApplicableTargets.add(hubApplicableTargets.get(hubApplicableTargets.size() - 1));
            } else {
                sortedApplicableTargets.add(hubApplicableTargets.get(0));
                sortedApplicableTargets.addAll(rimApplicableTargets);
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
            }
        } else {
            // With no hubs, both branches give the leaf targets followed by the no-role ones.
            if (rimApplicableTargets != null && !rimApplicableTargets.isEmpty()) {
                sortedApplicableTargets.addAll(rimApplicableTargets);
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
            } else {
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
            }
        }

        return sortedApplicableTargets;
    }

    /**
     * Returns the node role of the first HAS connected to the host, or null when none is
     * connected.
     */
    private String getNodeRoleByHost(ConfigGraph configGraph, Host host) {
        String nodeRole;
        List<HAS> hasList = configGraph.getConnectedTargets(host, HAS.class);
        if (hasList != null && hasList.size() > 0) {
            nodeRole = hasList.get(0).getNodeRole();
            return nodeRole;
        }

        return null;
    }

    /**
     * Returns null unless the action is a CommandAction of type rootcrs or rootcrsswitchback.
     */
    public static class Builder implements CommandBuilder<RootCrsCommand> {
        @Override
        public RootCrsCommand getCommand(ActionType action, Strategy strategy) {
            if (action instanceof CommandAction
                    && (action.getType()
                            .equals(DBCommandActionType.rootcrs.toString()) ||
                            action.getType()
                                    .equals(DBCommandActionType.rootcrsswitchback.toString()))) {
                RootCrsCommand command = new RootCrsCommand((CommandAction)action);
                return command;
            }
            return null;
        }
    }

}
