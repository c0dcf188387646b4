/*
 * Turns a lifecycle action on an Oracle home into srvctl shell commands that stop or start that
 * home. It covers either the context's single host or every host having a home at the same path.
 * For each host, a state file named from the home's unique id, host name and session id is passed
 * with -s, so a stop and a later start in one session name the same file. generateExecutionSteps
 * filters the candidate homes and wraps each home's commands into an execution step.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.LifecycleAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class OracleHomeLifecycle extends Command {
	
    /**
     * The verb placed after srvctl in each command; the builder has already turned stopOnAllHost
     * and startOnAllHost into stop and start.
     */
    protected String type = DBCommandActionType.start.toString();
	protected Strategy s = Strategy.MANUAL;
	
	public OracleHomeLifecycle(ActionType automationAction, String type, Strategy strategy) {
		super(automationAction);
		this.type = type;
		this.s = strategy;
	}
	
	/**
	 * For a clone, the original home's id is used with a _clone suffix, so clone and original get
	 * distinct files. With id a:b, host h1 and session s9 this yields a_b_clone_h1_s9; a null host
	 * or session drops that part.
	 */
	private static String getUUID(OracleHome oh, Host host, String sessionid) {
		boolean clone = false;
		if (oh.getOriginalOracleHome() != null) {
			oh = oh.getOriginalOracleHome();
			clone = true;
		}

		String result = oh.getUniqueId().replace(':', '_');

		if (clone) {
			result += "_clone";
		}
		if (host !=null) {
			result = result + "_" + host.getHostName();
		}
		if(sessionid !=null) {
			result = result + "_" + sessionid;
		}

		return result;
	}
	
	public List<String> getShellCommands(CommandContext context) {
		OracleHome oh = context.getTarget(OracleHome.class);
		List<Host> hostList = new ArrayList<Host>();
		// Checks the raw action type rather than the normalized type field, since only the raw
		// type still says whether to cover all hosts.
		if(automationAction.getType().equals(DBCommandActionType.stopOnAllHost.toString()) || automationAction.getType().equals(DBCommandActionType.startOnAllHost.toString())) {
			hostList.addAll(getHostList(oh));
		}else {
			Host host = context.getTarget(Host.class);
			hostList.add(host);
		}				
		List<String> cmds = new ArrayList<String>();
		Logger.getLogger(OracleHomeLifecycle.class.getName()).info("type: "+type);	
		List<String> tempCmds = null;
		for(Host host:hostList) {
			tempCmds = getCommandForHost(oh, host);			
			if((tempCmds != null) && (!tempCmds.isEmpty())) {
				cmds.addAll(tempCmds);
			}
		}
		return cmds;
	}
	
	private List<String> getCommandForHost(OracleHome oh, Host host){
		List<String> cmds = new ArrayList<String>();
		String sessionid = SessionData.getInstance().getSessionID();
		String uuid = getUUID(oh, host, sessionid);
		// The directory is per host and uses host.getName(), while the file name inside it uses
		// host.getHostName().
		String staFileLoc = HelperUtility.detectOraBaseConfig(oh.getPath())+DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR+DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR+"statfile"+File.separator + host.getName();
		
		File statefile = new File(staFileLoc, uuid + ".stat");
		File backupFile = new File(staFileLoc, uuid + ".stat.bak");
		// Only a stop creates the state directory, since stop is what writes the state file there.
		if(type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
			cmds.add("mkdir -p " + staFileLoc);
		}
		String cmd = "ORACLE_HOME=" + oh.getPath() + " " + oh.getPath() + "/bin/srvctl " + type + " home" + " -o " + oh.getPath();
		// The -n node option is added only when the planner's graph is rooted at a CRS cluster.
		if(PatchPlanner.getInstance().getConfigGraph().getRootVertex() instanceof CRSCluster) {
			cmd = cmd + " -n " + host.getHostName();
		}
		
		if(type.equalsIgnoreCase(DBCommandActionType.stop.toString())) {
			cmd = cmd + " -f";
			if (oh.getHomeType().equals("rac")) {
				String version = DBCommandUtils
						.getRACDBVersionForCurrentHome(oh);
				if (version != null) {
					if (version.startsWith("11")) {
						cmd = cmd + " -t TRANSACTIONAL";
					} else {
						cmd = cmd + " -stopoption TRANSACTIONAL";
					}
				} else {
					Logger.getLogger(OracleHomeLifecycle.class.getName()).info(
							"Unable to get the DB version, so not performing stop DB home in transactional mode");
				}
			}		
		} 
		
		cmd = cmd + " -s " + statefile.getAbsolutePath();
		cmds.add(cmd);
		
		if (type.equalsIgnoreCase(DBCommandActionType.start.toString())) {
			// These checks run when the commands are generated, on this process's file system, so
			// the cleanup commands are included only if the files already existed at that time.
			if (statefile.exists()) {
				cmds.add("rm -rf " + statefile);
			}
			if (backupFile.exists()) {
				cmds.add("rm -rf " + backupFile);
			}
		}
		return cmds;
	} 

	public ExecutionStep getExecutionStep(CommandContext context) {
		ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(
				automationAction, context, null);
		List<String> commandList = this.getShellCommands(context);
		for (String cmd : commandList) {
			executionStep.getCommand().add(new ExecutionStep.Command(cmd));
		}
		return executionStep;
	}
	
	List<String> processed = new ArrayList<String>();
	@Override
	public List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
			List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
		List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
		CRSContextPopulator contextPopulator = new CRSContextPopulator();
		// This is an unchecked cast, so the caller must pass only OracleHome targets; otherwise
		// iteration fails with a ClassCastException.
		List<OracleHome> ohs = (List<OracleHome>) actsOnlyOnTargets;
		for (OracleHome target : ohs) {
			CommandContext context = contextPopulator.populateContext(g, target, getHost());
			if (CommandUtils.shouldShutdownRACInstance(getPatchingPhase(), target.getPath())) {						
				if ( automationAction.isActsOnClone()) {
					contextPopulator.fixCloneContext(context);
					OracleHome oh = context.getFirstTarget(OracleHome.class);
					// Skips a clone context whose home sits at the same path as its original home.
					if (oh.getOriginalOracleHome() != null && oh.getOriginalOracleHome().getPath().equals(oh.getPath())) {
						continue;
					}
				}
				ExecutionStep step =getExecutionStep(context);
				// With the DCLI strategy, the step is assigned to the graph's local host.
				if (s.equals(Strategy.DCLI)) {
					step.setHost(g.getLocalHost());
				}
				steps.add(step);
			} 			
		}
		return steps;
	}

	@Override
	protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
		return g.getTargets(OracleHome.class, automationAction.getStripe());
	} 
	
	/**
	 * Collects the hosts of every home on the action's stripe with the same path into a set, so a
	 * host shared by several such homes appears once under Host equality.
	 */
	private Set<Host> getHostList(OracleHome oh){
		Set<Host> hostList = new HashSet<Host>();
		ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
		List<OracleHome>targets = graph.getTargets(OracleHome.class, automationAction.getStripe());
		for(OracleHome home:targets) {
			if(home.getPath().equals(oh.getPath())) {
				hostList.addAll(home.getHosts());
			}
		}
		return hostList;
	}
	
	public static class Builder implements CommandBuilder<OracleHomeLifecycle> {
		@Override
		public OracleHomeLifecycle getCommand(ActionType action, Strategy strategy) {
			// Returns null unless the action is a LifecycleAction acting on OracleHome, so the
			// caller must handle a null result.
			if ((Object) action instanceof LifecycleAction
					&& action.getActsOn() != null
					&& action.getActsOn().equals("OracleHome")) {
				String type = action.getType();
				if(type.equals(DBCommandActionType.stopOnAllHost.toString())) {
					type = DBCommandActionType.stop.toString();
				} else if(type.equals(DBCommandActionType.startOnAllHost.toString())) {
					type = DBCommandActionType.start.toString();
				}
				OracleHomeLifecycle command = new OracleHomeLifecycle(action, type, strategy);
				return command;
			}
			return null;
		}
		
	}
}
