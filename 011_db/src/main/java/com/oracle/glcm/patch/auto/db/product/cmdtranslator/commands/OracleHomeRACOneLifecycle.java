package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Relocates, stops or starts the RAC One databases running from an Oracle home
 */
public class OracleHomeRACOneLifecycle extends Command {

  protected String type = DBCommandActionType.relocateout.toString();
  protected Strategy strategy = Strategy.MANUAL;
  /**
   * Filled by skipStepForRACAndInActiveRACOneDB during generateExecutionSteps and read by
   * getShellCommands, so getShellCommands must only run after that check for the same context.
   */
  private List<RACDBInstance> activeRACOneDBInst = null;


  public OracleHomeRACOneLifecycle(ActionType automationAction, String type, Strategy strategy) {
    super(automationAction);
    this.type = type;
    this.strategy = strategy;
  }

    /**
     * Returns true if no running RAC One instance is found for the home and host of the context
     * @param context
     * @return boolean
     */
    private boolean skipStepForRACAndInActiveRACOneDB(CommandContext context) {
      OracleHome oh = context.getTarget(OracleHome.class);
      Host host= context.getTarget(Host.class);
      // Stores the result in the field as a side effect; the following getExecutionStep call
      // relies on it.
      activeRACOneDBInst = findRacOneInstance(oh, host);
      if (activeRACOneDBInst == null || activeRACOneDBInst.isEmpty()) {
          return true;
      }
      return false;
  }

    /**
     * Finds the running RAC One instances of the given home on the given host
     * @param oh
     * @param host
     * @return RAC one instance list
     */
    private List<RACDBInstance> findRacOneInstance(OracleHome oh, Host host) {
    List<RACDBInstance> racOneInstanceList = new ArrayList<>();
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<RACDatabase> racDBList = configGraph.getTargets(RACDatabase.class);
    for (RACDatabase racDB : racDBList) {
      for (RACDBInstance racDBInst : racDB.getDbInstances()) {
        // The break keeps at most one instance per database, since a RAC One database normally has
        // one running instance on a given host.
        if (racDBInst.getRuns_from().getPath().equals(oh.getPath()) && racDBInst.getHost().getHostName().equals(host.getHostName())
            && racDBInst.getDbRAC().getDatabaseType().equals("racone") && racDBInst.getIsRunning().equals("yes")) {
          racOneInstanceList.add(racDBInst);
          break;
        }
      }
    }
    return racOneInstanceList;
  }


  public List<String> getShellCommands(CommandContext context) {
    OracleHome oh = context.getTarget(OracleHome.class);
    Host host= context.getTarget(Host.class);
    boolean candServerFound = false;
    String dbName = "";

    List<String> cmds = new ArrayList<>();

    // Each matching database gets its own command, built from its own candidate host.
    for (RACDBInstance racOneInstance : activeRACOneDBInst) {
      dbName = racOneInstance.getDbRAC().getDatabaseName();
      candServerFound = false;
      Host candHost = host;
      List<RACDBInstance> dbInstances = racOneInstance.getDbRAC().getDbInstances();
      for (RACDBInstance inActiveRACOneDBInst : dbInstances) {
        // A stopped instance of the same database marks a candidate server to relocate to; candHost
        // holds that instance's host.
        if ("no".equals(inActiveRACOneDBInst.getIsRunning())) {
          candHost = inActiveRACOneDBInst.getHost();
          candServerFound = true;
          break;
        }
      }

      // Type is compared case-insensitively; any type other than relocateout or relocateback yields
      // an empty command list.
      if (DBCommandActionType.relocateout.toString().equalsIgnoreCase(type)) {
        if (candServerFound) {
          // With a candidate, the database moves to the candidate host; without one, it is stopped
          // instead.
          String relocateCmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate database -d " + dbName + " -n " + candHost.getHostName() + " -w 30" +  " -v";
          cmds.add(relocateCmd);
        } else {
          String stopDbCmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl stop database -db " + dbName;
          cmds.add(stopDbCmd);
        }
      } else if (DBCommandActionType.relocateback.toString().equalsIgnoreCase(type)) {
        if (candServerFound) {
          // Relocating back targets the host being patched, not the candidate host
          // found above.
          String relocateCmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl relocate database -d " + dbName + " -n " + host.getHostName() + " -w 30" + " -v";
          cmds.add(relocateCmd);
        } else {
          String startDbCmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl start database -db " + dbName;
          cmds.add(startDbCmd);
        }
      }
    }
    return cmds;
  }

  /**
   * add commands to these steps
   */
  public ExecutionStep getExecutionStep(CommandContext context) {
    ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(automationAction, context, null);
    for (String cmd : getShellCommands(context)) {
      executionStep.getCommand().add(new ExecutionStep.Command(cmd));
    }
    return executionStep;
  }

  /**
   * Common logic for generating the steps based on the segregation by stripes
   * gets the shell commands, populates the command actions and adds them to the executionStepObj List
   * returns the executionStepObj list
   * @param g
   * @param actsOnlyOnTargets
   * @return A List of ExecutionStep's
   */
  @Override
  public List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
                                                    List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
    List<ExecutionStep> steps = new ArrayList<>();

    CRSContextPopulator contextPopulator = new CRSContextPopulator();
    // Unchecked cast; the targets come from getApplicableTargets, which only returns OracleHome
    // targets.
    List<OracleHome> ohs = (List<OracleHome>)actsOnlyOnTargets;
    for (OracleHome target:ohs) {
      CommandContext context = contextPopulator.populateContext(g, target, this.getHost());

      // The short-circuit matters: skipStepForRACAndInActiveRACOneDB only runs, and only refreshes
      // activeRACOneDBInst, when the home must be shut down in this phase.
      if ( ! CommandUtils.shouldShutdownRACInstance(this.getPatchingPhase(), target.getPath()) || skipStepForRACAndInActiveRACOneDB(context)) {
        continue;
      }
      //cloneLogic
      if(automationAction.isActsOnClone()){
        contextPopulator.fixCloneContext(context);
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        //no step when the original oh of the clone is the same as the oh the step is generated for
        if(oh.getOriginalOracleHome() != null && oh.getOriginalOracleHome().getPath().equals(oh.getPath())){
          continue;
        }

      }
      ExecutionStep step = getExecutionStep(context);
      // With DCLI the step is pinned to the local host of the graph, otherwise it keeps the host
      // set by getBasicExecutionStep.
      if (strategy.equals(Strategy.DCLI)) {
        step.setHost(g.getLocalHost());
      }
      steps.add(step);
    }
    return steps;
  }

  @Override
  protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
    return g.getTargets(OracleHome.class, automationAction.getStripe());
  }

  @Override
  protected boolean includeTargetByVersion(ConfigGraph configGraph, AbstractBaseTarget abstractBaseTarget,
          ExecutionMode executionMode) {
      // Every home is included regardless of version.
      return true;
  }

  public static class Builder implements CommandBuilder<OracleHomeRACOneLifecycle> {

    @Override
    public OracleHomeRACOneLifecycle getCommand(ActionType action, Strategy s) {

      // Only lifecycle actions whose actsOn is exactly "OracleHomeRACOne" produce this command;
      // any other action returns null so another builder can claim it.
      if (!((Object) action instanceof LifecycleAction) || (action.getActsOn() == null) || !action.getActsOn().equals("OracleHomeRACOne")) {
        return null;
      }

      OracleHomeRACOneLifecycle command = new OracleHomeRACOneLifecycle(action, action.getType(), s);

      return command;
    }
  }
}
