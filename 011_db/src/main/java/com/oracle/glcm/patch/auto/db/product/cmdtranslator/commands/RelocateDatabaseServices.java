/*
 * Builds srvctl commands that move a RAC database's singleton services away from one instance, or
 * back onto it. getShellCommands walks the database's services. It uses getActiveNodes to find
 * where each service runs and getConfiguredNodeToRelocate to pick a target on a running instance.
 * For the relocate action, each move is recorded in the static switchedNodes map and the whole map
 * is persisted to a file derived from the home and host. The stop-relocated action instead asks
 * the clusterware API where the service currently runs and builds the reverse command.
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

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.Service;
import oracle.cluster.server.Server;
import oracle.cluster.server.ServerException;
import oracle.cluster.server.ServerGroupException;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;
import oracle.ops.mgmt.nodeapps.NodeException;

public class RelocateDatabaseServices extends SimpleShellCommand {

  Logger logger = Logger.getLogger(RelocateDatabaseServices.class.getName());
  /**
   * Keyed by service name, with the node the service was moved to as the value. The map is static,
   * so entries accumulate across calls and across every instance of the class. A later move of the
   * same service name overwrites the earlier entry.
   */
  private static Map<String, DBServiceNode> switchedNodes = new HashMap<String, DBServiceNode>();

  public RelocateDatabaseServices(CommandAction automationAction) {
    super(automationAction);
  }


  /**
   * Returns null when the primary target is not a RACDBInstance or when no service has this
   * instance as its single active node. Returns an empty list for a RAC One database. Otherwise it
   * returns the commands built, because cmds is only created once a qualifying service is found.
   */
  @Override
  public List<String> getShellCommands(CommandContext context) {
    String cmd = "";
    ArrayList<String> cmds = null;

    OracleHome oh = context.getFirstTarget(OracleHome.class);
    AbstractBaseTarget primaryTarget = context.getPrimaryTarget();

    if(primaryTarget instanceof RACDBInstance){
      RACDBInstance racDBInstance = (RACDBInstance)primaryTarget;
      RACDatabase racDatabase = racDBInstance.getDbRAC();
      if (racDatabase.getDatabaseType().equals("racone")) {
        cmds = new ArrayList<>();
        return cmds;
      }
      // The lowercased host name is used only to derive the persistence file location.
      String hostname = racDBInstance.getHost().getHostName().toLowerCase();
      logger.log(Level.INFO, "Generating RelocateDatabaseServices command for RAC Datababse Instance " + racDBInstance.getName());

      if(null != racDatabase.getServices() && racDatabase.getServices().size() > 0){

        for(DBService dbService:racDatabase.getServices()){
          // Active nodes are the configured nodes whose running flag is set; for example, 3
          // configured nodes with 1 running give one active node.
          List<DBServiceNode> activeNodes = getActiveNodes(dbService.getConfiguredNodes());
          logger.log(Level.INFO, "Service " + dbService.getName() + " is running : " + dbService.getIsRunning());
          logger.log(Level.INFO, "Service " + dbService.getName() + " has " + activeNodes.size()  + " active nodes and " +
                  dbService.getConfiguredNodes().size() + " configured nodes ");

          // Relocation needs a running service with exactly one active node, more than one
          // configured node and a non-shared home. For example, 1 active of 3 configured on a
          // local home qualifies, while 2 active does not.
          if((dbService.getIsRunning() && activeNodes.size() == 1 && dbService.getConfiguredNodes().size() > 1) && !oh.getIsShared()){
            DBServiceNode activeNode = activeNodes.get(0);
                      logger.info("DatabaseInstance of active node "+activeNode.getDatabaseInstance());
            logger.info("rac db Instance Name "+racDBInstance.getName());

            logger.info("rac DB Instance Host Name "+racDBInstance.getHost().getName());
            logger.info("active node HostName "+activeNode.getHostName());
            // Only the instance that matches the active node by name and host acts; for any other
            // instance nothing is added for this service.
            if(racDBInstance.getName().equals(activeNode.getDatabaseInstance()) && racDBInstance.getHost().getName().equals(activeNode.getHostName())){
              logger.log(Level.INFO, "Service " + dbService.getName() + " is going to be relocated");

              if(null == cmds){
                cmds = new ArrayList<>();
              }
              // The stop-relocated path builds the reverse move. It queries the cluster for the
              // service's current servers instead of reading switchedNodes.
              if(automationAction.getType().equals(DBCommandActionType.StopRelocatedDatabaseServices.toString())){
                List<Service> clusterDbServices=new ArrayList<Service>();
                try{

                  DatabaseFactory fact = DatabaseFactory.getInstance();

                  try {
                    logger.info("rac Database DatabaseName: "+racDatabase.getDatabaseName());
                    Database sdb = fact.getDatabase(racDatabase.getDatabaseName());
                    logger.info("hostlist as per srvctl  API is:"+ sdb.nodes());
                    try {
                      clusterDbServices=sdb.services();

                      for(Service service:sdb.services()){
                        logger.info("Service name "+dbService.getName());
                        logger.info("service User Assigned Name "+service.getUserAssignedName());
                        if(dbService.getName().equals(service.getUserAssignedName())){
                          for(Server server:service.getServerGroup().servers()){
                            logger.info("server node name "+server.node().getName());
                            logger.info("HostName of activeNode "+activeNode.getHostName());
                            logger.info("service isrunning on remote node "+service.isRunning(server.node()));
                            // A command is added for each server in the service's group that is
                            // not the active node's host and on which the service is running.
                            if(!server.node().getName().equalsIgnoreCase( activeNode.getHostName()) && service.isRunning(server.node())){
                              cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate service -d " + racDatabase.getDatabaseName() + " -s " + dbService.getName();
                              DBServiceNode configuredNodeForRelocation = getConfiguredNodeToRelocate(racDatabase, dbService, activeNode);
                              if(null != configuredNodeForRelocation){
                                // Here -i names the configured node's instance and -t the active
                                // node's, the reverse of the relocate path.
                                if(dbService.getAdministrationType().equalsIgnoreCase("adminManagedDB")){
                                  cmd += " -i " + configuredNodeForRelocation.getDatabaseInstance() + " -t " + activeNode.getDatabaseInstance();
                                }
                                else {
                                  cmd += " -currentnode " + configuredNodeForRelocation.getHostName() + " -n " + activeNode.getHostName();
                                }
                                cmds.add(cmd);
                              }

                            }
                          }
                        }
                      }
                    } catch (SoftwareModuleException e) {
                      // These ProductDriverExceptions are caught by the surrounding catch
                      // (Exception) blocks. A cluster API failure is therefore only logged, and
                      // the method returns whatever commands were added before it.
                      throw new ProductDriverException(e.getMessage());
                    }
                    catch (ServerGroupException e) {
                      throw new ProductDriverException(e.getMessage());
                    } catch (NodeException e) {
                      throw new ProductDriverException(e.getMessage());
                    } catch (ServerException e) {
                      throw new ProductDriverException(e.getMessage());
                    }


                  } catch (Exception e) {
                    logger.info("exception in sdb");
                  }


                }catch(Exception e){
                  logger.info("exception in gettingg db fact");
                }




              }
              else {
                cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate service -d " + racDatabase.getDatabaseName() + " -s " + dbService.getName();
                // If no configured node sits on a running instance other than the active one, no
                // command is added and nothing is recorded.
                DBServiceNode configuredNodeForRelocation = getConfiguredNodeToRelocate(racDatabase, dbService, activeNode);
                if(null != configuredNodeForRelocation){
                  // Admin-managed services are moved by instance name (-i from, -t to); other
                  // services are moved by host (-currentnode from, -n to).
                  if(dbService.getAdministrationType().equalsIgnoreCase("adminManagedDB")){
                    cmd += " -i " + activeNode.getDatabaseInstance() + " -t " + configuredNodeForRelocation.getDatabaseInstance();
                  }
                  else {
                    cmd += " -currentnode " + activeNode.getHostName() + " -n " + configuredNodeForRelocation.getHostName();
                  }
                  cmds.add(cmd);
                  // The move is recorded before persisting, so the file always holds the whole
                  // shared map, including earlier services. A write failure aborts with
                  // PatchPlanException.
                  switchedNodes.put(dbService.getName(), configuredNodeForRelocation);
                  String location = DBCommandUtils.getSerializationLocationForRelocateServices(oh.getPath(),hostname);
                  try {
                    FileUtility.persistDataObj(location, switchedNodes, true);
                  } catch (IOException e) {
                    throw new PatchPlanException("Exception while persisting switchedNode information to " + location + " because " + e.getMessage());
                  }
                }
              }


            }

          }else{
            // Reasons are reported only for the relocate action; the stop-relocated action stays
            // silent for services that did not qualify.
            if(automationAction.getType().equals(DBCommandActionType.RelocateDatabaseServices.toString())){
              StringBuffer message = new StringBuffer("");

              // The first matching reason wins. For example, a running service with no active
              // node, three configured nodes and a local home falls through to "invalid". Only the
              // single-configured-node case also goes to Reporting, while every case is logged.
              if(!dbService.getIsRunning()){
                message.append("currently not running");
              }
              else if(activeNodes.size() > 1){
                message.append("already running on other node(s)");
              }
              else if(dbService.getConfiguredNodes().size() <= 1){
                message.append("not configured to run on any other node(s)");
                Reporting.report(OPatchAutoHelper.getLocalizedString("RelocateDatabaseServices.cannot.switch.warning",
                        new Object[]{dbService.getName(), racDatabase.getName(), message}));
              }
              else if(oh.getIsShared()){
                message.append("running on a shared home");
              }
              else{
                message.append("invalid");
              }

              logger.log(Level.INFO, OPatchAutoHelper.getLocalizedString("RelocateDatabaseServices.cannot.switch.warning",
                      new Object[]{dbService.getName(), racDatabase.getName(), message}));
            }
          }
        }
      }
    }
    logger.info("cmds :" +cmds);
    return cmds;
  }

  /**
   * Keeps configured nodes whose running flag is set, in their original order; empty input gives
   * an empty list.
   */
  private List<DBServiceNode> getActiveNodes(List<DBServiceNode> configuredNodes){
    List<DBServiceNode> activeNodes = new ArrayList<>();
    for(DBServiceNode node: configuredNodes){
      if(node.getIsRunning()){
        activeNodes.add(node);
      }
    }
    return activeNodes;
  }

  /**
   * Returns the first configured node, in configured order, whose host name matches the host of a
   * running instance and whose instance differs from the active node's, or null if there is none.
   * The not-running message is logged once per configured node for each stopped instance.
   */
  private DBServiceNode getConfiguredNodeToRelocate(RACDatabase racDB, DBService service, DBServiceNode activeNode){
    for(DBServiceNode node : service.getConfiguredNodes()){
      for(RACDBInstance racDBInstance : racDB.getDbInstances()){
        if(racDBInstance.getIsRunning().equals("yes")){
          if ((node.getHostName().equals(racDBInstance.getHost().getName())) && (!node.getDatabaseInstance().equals(activeNode.getDatabaseInstance()))){
            return node;
          }
        }
        else{
          logger.info(racDBInstance.getName() + " cannot be used for relocating the service since the instance is not running.\n");
        }
      }
    }
    return null;
  }

  public static class Builder implements CommandBuilder<RelocateDatabaseServices> {

    @Override
    public RelocateDatabaseServices getCommand(ActionType a, Strategy s) {
      // Both action types map to this class, and getShellCommands tells them apart by type. Any
      // other action, or an action that is not a CommandAction, yields null.
      if(a instanceof CommandAction && (a.getType().equals(DBCommandActionType.RelocateDatabaseServices.toString()) || a.getType().equals(DBCommandActionType.StopRelocatedDatabaseServices.toString()))) {
        return new RelocateDatabaseServices((CommandAction)a);
      }
      return null;
    }
  }
}
