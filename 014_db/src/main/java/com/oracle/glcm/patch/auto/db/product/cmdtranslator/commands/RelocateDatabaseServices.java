/*
 * Emits srvctl relocate service commands for the services of the RAC instance being patched. A
 * service qualifies when it is running, is active on this instance alone, is configured on more
 * than one node, and its home is not shared. For a RelocateDatabaseServices action the command
 * moves the service from this instance to another configured one, records that target in a static
 * map keyed by service name, and writes the map to a file chosen by home path and host. For
 * StopRelocatedDatabaseServices it builds the command in the opposite direction and records
 * nothing. Skipped services are logged, and under the relocate action one case is also reported.
 * One Builder accepts both action types.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBService;
import dbmodel.db_crs.DBServiceNode;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Command: RelocateDatabaseServices
 */
public class RelocateDatabaseServices extends SimpleShellCommand {
    Logger logger = Logger.getLogger(RelocateDatabaseServices.class.getName());

    /**
     * Static, so every instance in the JVM shares it; entries pile up across services and calls, a
     * repeated service name replaces its earlier target, and the whole map is rewritten to disk on
     * each add.
     */
    private static Map<String, DBServiceNode> switchedNodes = new HashMap<>();

    public RelocateDatabaseServices(CommandAction automationAction) {
        super(automationAction);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        String cmd = "";
        // Stays null until a service qualifies, so a non-RAC target or a database with no
        // qualifying service returns null and not an empty list.
        ArrayList<String> cmds = null;

        final OracleHome oh = context.getFirstTarget(OracleHome.class);

        final AbstractBaseTarget primaryTarget = context.getPrimaryTarget();
        if (primaryTarget instanceof RACDBInstance) {
            RACDBInstance racDBInstance = (RACDBInstance) primaryTarget;
            RACDatabase racDatabase = racDBInstance.getDbRAC();
            // Lowercased because it is one of the inputs that picks the file the map is saved to.
            String hostname = racDBInstance.getHost().getHostName().toLowerCase();
            logger.log(Level.FINE,
                    "Generating RelocateDatabaseServices command for RAC Datababse Instance "
                            + racDBInstance.getName());

            // A null or empty service list produces no commands.
            if (null != racDatabase.getServices() && racDatabase.getServices().size() > 0) {
                for (DBService dbService : racDatabase.getServices()) {
                    // A node counts as active when its own running flag is set.
                    List<DBServiceNode> activeNodes = getActiveNodes(dbService.getConfiguredNodes());
                    logger.log(Level.FINEST,
                            "Service " + dbService.getName() + " is running : " + dbService.getIsRunning());
                    logger.log(Level.FINEST, "Service " + dbService.getName() + " has " + activeNodes.size()
                            + " active nodes and " + dbService.getConfiguredNodes().size() + " configured nodes ");

                    // Example: a service running only on instance 1, configured on nodes 1 and 2,
                    // in a non-shared home, qualifies; if it runs on both nodes it is skipped and
                    // goes to the reasons branch.
                    if (dbService.getIsRunning()
                            && activeNodes.size() == 1
                            && dbService.getConfiguredNodes().size() > 1
                            && !oh.getIsShared()) {
                        DBServiceNode activeNode = activeNodes.get(0);
                        // Only a service whose single active node is this instance, matched on
                        // both instance name and host name, is moved; a service active only on
                        // another instance falls through with no command and no message.
                        if (racDBInstance.getName().equals(activeNode.getDatabaseInstance())
                                && racDBInstance.getHost().getName().equals(activeNode.getHostName())) {
                            logger.log(Level.FINE,
                                    "Service " + dbService.getName() + " is going to be relocated");
                            
                            if (null == cmds) {
                                // The list is created before a target node is looked up, so if no
                                // other configured node is found the method can return an empty,
                                // non-null list.
                                cmds = new ArrayList<>();
                            }
                            
                            // The action type decides the direction: the stop action moves the
                            // service from the other configured node back to the active one, the
                            // relocate action moves it away from the active one.
                            if (automationAction.getType().equals(DBCommandActionType.StopRelocatedDatabaseServices.toString())) {
                                cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate service -d "
                                        + racDatabase.getDatabaseName() + " -s " + dbService.getName();

                                DBServiceNode configuredNodeForRelocation = getConfiguredNodeToRelocate(dbService,
                                        activeNode);
                                if (null != configuredNodeForRelocation) {
                                    // Admin-managed services are moved by instance name with -i
                                    // and -t, others by host with -currentnode and -n; for service
                                    // S on database D active on inst1, with inst2 configured, the
                                    // relocate form ends "-d D -s S -i inst1 -t inst2".
                                    if (dbService.getAdministrationType()
                                            .equalsIgnoreCase("adminManagedDB")) {
                                        cmd += " -i " + configuredNodeForRelocation.getDatabaseInstance() + " -t "
                                                + activeNode.getDatabaseInstance();
                                    } else {
                                        cmd += " -currentnode " + configuredNodeForRelocation.getHostName() + " -n "
                                                + activeNode.getHostName();
                                    }

                                    cmds.add(cmd);
                                }
                            } else {
                                cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate service -d "
                                        + racDatabase.getDatabaseName() + " -s " + dbService.getName();
                                
                                DBServiceNode configuredNodeForRelocation = getConfiguredNodeToRelocate(dbService,
                                        activeNode);
                                if (null != configuredNodeForRelocation) {
                                    if (dbService.getAdministrationType()
                                            .equalsIgnoreCase("adminManagedDB")) {
                                        cmd += " -i " + activeNode.getDatabaseInstance() + " -t "
                                                + configuredNodeForRelocation.getDatabaseInstance();
                                    } else {
                                        cmd += " -currentnode " + activeNode.getHostName() + " -n "
                                                + configuredNodeForRelocation.getHostName();
                                    }

                                    cmds.add(cmd);

                                    // Keeps the instance the service was moved to, under the
                                    // service name.
                                    switchedNodes.put(dbService.getName(), configuredNodeForRelocation);

                                    String location = DBCommandUtils.getSerializationLocationForRelocateServices(oh.getPath(), hostname);
                                    try {
                                        // Any IOException is turned into a PatchPlanException,
                                        // which is unchecked because this method declares no
                                        // exceptions, so command generation stops.
                                        FileUtility.persistDataObj(location, switchedNodes, true);
                                    } catch (IOException e) {
                                        throw new PatchPlanException("Exception while persisting switchedNode information to "
                                                + location + " because " + e.getMessage());
                                    }
                                }
                            }
                        }
                    } else {
                        // Skip reasons are produced only for the relocate action; the stop action
                        // skips non-qualifying services without a message.
                        if (automationAction.getType()
                                .equals(DBCommandActionType.RelocateDatabaseServices.toString())) {
                            StringBuffer message = new StringBuffer("");
                            
                            // The checks follow the order of the qualifying test and the first
                            // failing one gives the reason; a running service with no running node
                            // in a non-shared home ends as invalid.
                            if (!dbService.getIsRunning()) {
                                message.append("currently not running");
                            } else if (activeNodes.size() > 1) {
                                message.append("already running on other node(s)");
                            } else if (dbService.getConfiguredNodes().size() <= 1) {
                                message.append("not configured to run on any other node(s)");
                                // Only the case with no other configured node is reported to the
                                // user; every skipped case is still logged below.
                                Reporting.report(OPatchAutoHelper.getLocalizedString(
                                            "RelocateDatabaseServices.cannot.switch.warning",
                                            new Object[]{dbService.getName(), racDatabase.getName(), message}));
                            } else if (oh.getIsShared()) {
                                message.append("running on a shared home");
                            } else {
                                message.append("invalid");
                            }
                            
                            logger.log(Level.FINE,
                                    OPatchAutoHelper.getLocalizedString(
                                            "RelocateDatabaseServices.cannot.switch.warning",
                                            new Object[]{dbService.getName(), racDatabase.getName(), message}));
                        }
                    }
                }
            }
        }
            
        return cmds;
    }

    /**
     * Keeps the running nodes in their configured order; an empty input gives an empty list.
     */
    private List<DBServiceNode> getActiveNodes(List<DBServiceNode> configuredNodes) {
        List<DBServiceNode> activeNodes = new ArrayList<>();
        for (DBServiceNode node : configuredNodes) {
            if (node.getIsRunning()) {
                activeNodes.add(node);
            }

        }
        return activeNodes;
    }

    /**
     * Returns the first configured node whose instance name differs from the active node's, so the
     * configured order picks the target; it returns null when every configured node has that same
     * instance name.
     */
    private DBServiceNode getConfiguredNodeToRelocate(DBService service, DBServiceNode activeNode) {
        for (DBServiceNode node : service.getConfiguredNodes()) {
            if (!node.getDatabaseInstance().equals(activeNode.getDatabaseInstance())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Builder for command: RelocateDatabaseServices
     */
    public static class Builder implements CommandBuilder<RelocateDatabaseServices> {
        /**
         * Both relocate and stop action types map to this one command class, and the command reads
         * the type later to choose the direction.
         */
        public RelocateDatabaseServices getCommand(final ActionType action, final Strategy strategy) {
            // If this is the right command type, then return a new command
            if (action instanceof CommandAction && 
                    (action.getType().equals(DBCommandActionType.RelocateDatabaseServices.toString())
                    || action.getType().equals(DBCommandActionType.StopRelocatedDatabaseServices.toString())))
            {
                // The cast comes after the instanceof check, so it cannot fail here.
                return new RelocateDatabaseServices((CommandAction) action);
            }
            // This builder cannot handle this command type
            return null;
        }
    }
}
