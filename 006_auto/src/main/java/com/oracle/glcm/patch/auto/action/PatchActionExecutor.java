/*
 * Runs the patch actions registered for a lifecycle goal against the session's plan targets and
 * turns their per-target results into reports or an exception. execute filters the actions and
 * hands local and remote target sets to executePatchActionIfRequired. That method drops targets
 * already finished in a tracked earlier session, runs an is-required check pass, and then runs a
 * real pass through executePatchAction. executeSerializedPatchAction is the receiving side: it
 * reads a container from a file, runs its action with every target forced local, and writes the
 * results to the path the container names.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.plan.PatchPlanTargets;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for actual execution of patch actions.
 */
public class PatchActionExecutor
{
  private static final Logger _logger = Logger.getLogger(PatchActionExecutor.class.getName());

  /**
   * Execute all patch actions for the given goal.
   * 
   * @param patchSession The current patch session.
   * @param goal The goal for which patch actions are to be executed.
   * @throws OPatchAutoException If any action execution fails.
   */
  public static void execute(MutablePatchSession patchSession, Goal goal) throws OPatchAutoException
  {
    _logger.info("Execute called for patch actions of [" + goal + "] phase:goal.");

    // The goal is stored on the session before the early return, so it is recorded even when the
    // goal has no actions.
    patchSession.setCurrentGoal(goal);

    PatchActionManager manager = patchSession.getProductSupportManager().getPatchActionManager();
    List<PatchAction> patchActions = manager.getPatchActions(goal);

    // A null list and an empty list are treated alike: nothing runs and no exception is raised.
    if ((patchActions == null) || (patchActions.isEmpty()))
    {
      _logger.info("There are no patch actions which require execution for [" + goal + "] phase:goal.");
      return;
    }

    PatchPlanManager planManager = patchSession.getPatchPlanManager();

    PatchPlanTargets patchTargets = planManager.getCurrentPatchPlanTargets();

    // Actions cannot run without plan targets, so a missing target set fails the whole goal before
    // any action starts.
    if (patchTargets == null)
      throw new OPatchAutoException("68065");

    _logger.info("Attempting to execute patch actions " + patchActions + " for [" + goal + "] phase:goal using patch targets " + patchTargets.getPatchTargets(true) + " for types " + patchTargets.getTypes());

    for (PatchAction patchAction : patchActions)
    {
      Set<String> supportedProductTypes = patchAction.getSupportedProductTypes();

      // A null or empty set means the action applies to every target type. Only a non-empty set
      // that shares no type with the plan's types causes a skip; for example, supported {A, B}
      // against plan types {C} is skipped.
      if ((supportedProductTypes != null) && (!supportedProductTypes.isEmpty()) && (Collections.disjoint(supportedProductTypes, patchTargets.getTypes())))
      {
        _logger.log(Level.INFO, "Skipping patch action because it does not support one of the current patch target types " + patchTargets.getTypes());
        continue;
      }

      // The analyze and rollback filters are independent, so in a session that is both, an action
      // must support both to run.
      if ((patchSession.isAnalyze()) && (!patchAction.isAnalyzeSupported()))
      {
        _logger.log(Level.INFO, "Skipping patch action because it does not support analyze [" + patchAction + "].");
        continue;
      }

      if ((patchSession.isRollback()) && (!patchAction.isRollbackSupported()))
      {
        _logger.log(Level.INFO, "Skipping patch action because it does not support rollback [" + patchAction + "].");
        continue;
      }

      // Insertion order is kept, so the results, and thus the failure and warning reports, follow
      // the order in which target sets were executed.
      Map<PatchTarget, PatchActionResult> results = new LinkedHashMap<>();

      try
      {
        boolean parallelEnabled = patchTargets.isParallel(patchSession);

        // All targets are sent in one call only when the session allows parallel runs and the
        // action supports both remote and local parallel execution. Otherwise local and remote
        // sets are split so each gets its own parallel flag and position in the order.
        if ((parallelEnabled) && (patchAction.isRemoteParallelExecutionSupported()) && (patchAction.isLocalParallelExecutionSupported()))
        {
          results.putAll(executePatchActionIfRequired(patchTargets.getPatchTargets(true, supportedProductTypes), patchAction, true));
        }
        else
        {
          Set<PatchTarget> remotePatchTargets = patchTargets.getRemotePatchTargets(true, supportedProductTypes);
          Set<PatchTarget> localPatchTargets = patchTargets.getLocalPatchTargets(true, supportedProductTypes);
          // With localFirst true the order is local then remote; with false it is remote then
          // local. Each set runs only when it is non-null and non-empty.
          boolean localFirst = patchAction.isLocalTargetsToBeExecutedFirst();

          if (localFirst && (localPatchTargets != null) && (!localPatchTargets.isEmpty()))
          {
            boolean parallel = (parallelEnabled) && (patchAction.isLocalParallelExecutionSupported());
            results.putAll(executePatchActionIfRequired(localPatchTargets, patchAction, parallel));
          }

          if ((remotePatchTargets != null) && (!remotePatchTargets.isEmpty()))
          {
            boolean parallel = (parallelEnabled) && (patchAction.isRemoteParallelExecutionSupported());
            results.putAll(executePatchActionIfRequired(remotePatchTargets, patchAction, parallel));
          }

          if (!localFirst && (localPatchTargets != null) && (!localPatchTargets.isEmpty()))
          {
            boolean parallel = (parallelEnabled) && (patchAction.isLocalParallelExecutionSupported());
            results.putAll(executePatchActionIfRequired(localPatchTargets, patchAction, parallel));
          }
        }

      }
      catch (PatchActionException e)
      {
        // An exception from any target set aborts the goal, and results already gathered for this
        // action are not reported.
        throw new OPatchAutoException("68066", e, new Object[] { patchAction.getClass().getName() });
      }

      // The map is empty when every target set was empty, or when every target's check found no
      // action needed.
      if (results.isEmpty())
        continue;

      // This stays null until the first failure, so null afterwards means no target failed;
      // warnings never set it.
      String failures = null;

      for (Map.Entry<PatchTarget, PatchActionResult> entry : results.entrySet())
      {
        PatchActionResult result = entry.getValue();

        if (result.isFailure())
        {
          _logger.log(Level.SEVERE, "Failed to execute patch action [" + patchAction.getClass().getName() + "] on patch target [" + entry.getKey() + "].", result.getException());

          // The first failure starts from an empty string, and each later one is preceded by a
          // blank line. For example, failed targets X and Y give "Patch Target : X..." followed by
          // "\n\nPatch Target : Y...".
          failures = failures == null ? "" : failures + "\n\n";

          failures = failures + "Patch Target : " + entry.getKey();

          String details = result.getDetails();

          if (!StringUtil.isNullOrEmpty(details))
          {
            failures = failures + "\nDetails: " + details;
          }

          Throwable e = result.getException();

          if (e != null)
          {
            failures = failures + "\n" + StringUtil.getStackTrace(e);
          }
        }
        else if (result.isWarning())
        {
          _logger.log(Level.WARNING, "Execution completed with warnings for patch action [" + patchAction.getClass().getName() + "] on patch target [" + entry.getKey() + "] : " + result.getDetails(), result.getException());

          // Warnings are reported to the user per target but do not stop the goal.
          Reporting.report(OPatchAutoHelper.getLocalizedString("PatchActionExecutor.execution.warnings", new Object[] { patchAction.getDisplayName(), entry.getKey(), result.getDetails() }));
        }

      }

      // Every target of the action is examined before throwing, so one report lists all failed
      // targets. The exception also stops any later actions of this goal from running.
      if (failures != null)
      {
        Reporting.report(OPatchAutoHelper.getLocalizedString("PatchActionExecutor.execution.failed", new Object[] { patchAction.getDisplayName() }) + "\n" + failures);

        throw new OPatchAutoException("68067", new Object[] { patchAction.getClass().getName() + "\n" + failures });
      }

    }

  }

  /**
   * Executes the patch action container based on its persisted state and
   * writes the results to the results path of the container.
   * 
   * @param containerPath The path to the container.
   * @param productSupportManager The ProductSupportManager.
   * @param pluginClassLoader The class loader to use while deserializing the
   *          container.
   * @throws OPatchAutoException If an error is encountered with initialization.
   * @throws PatchActionException If the container cannot be read, executed or
   *           its results cannot be written.
   */
  public static void executeSerializedPatchAction(String containerPath, ProductSupportManager productSupportManager, final ClassLoader pluginClassLoader) throws PatchActionException, OPatchAutoException
  {
    // An unusable path is rejected before the file is touched, and a missing file or a directory
    // is rejected next.
    if (StringUtil.isNullOrEmpty(containerPath, true))
      throw new PatchActionException("68068");

    File containerFile = new File(containerPath);

    if (!(containerFile.exists()) || (!(containerFile.isFile())))
      throw new PatchActionException("68069", containerFile);

    PatchActionExecutorContainer container;
    try
    {
      FileInputStream fis = new FileInputStream(containerFile);
      // The anonymous subclass looks up each serialized class name through the plugin class loader
      // first. It falls back to the default resolution when that loader is null or cannot find the
      // class, so container content defined by plugin classes can be deserialized.
      ObjectInputStream ois = new ObjectInputStream(fis)
      {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          if (pluginClassLoader != null)
          {
            String name = desc.getName();
            try
            {
              return Class.forName(name, false, pluginClassLoader);
            }
            catch (ClassNotFoundException ex)
            {
              return super.resolveClass(desc);
            }
          }
          return super.resolveClass(desc);
        }
      };
      container = (PatchActionExecutorContainer) ois.readObject();
      ois.close();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new PatchActionException("68070", e, new Object[] { containerFile });
    }

    // The action runs for all targets in the container and returns results keyed by target.
    Map<PatchTarget, PatchActionResult> results = executePatchActionContainerLocally(container, productSupportManager);

    try
    {
      // The output path comes from the container itself, so whoever built it decides where results
      // are written; the map is wrapped in a results container before serialization.
      FileOutputStream fos = new FileOutputStream(container.getResults());
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(new PatchActionResultsContainer(results));
      oos.close();
    }
    catch (IOException e)
    {
      throw new PatchActionException("68071", e, new Object[] { container.getResults() });
    }

  }

  /**
   * Execute a remote patch action container locally.
   * 
   * @param container The container to execute.
   * @param productSupportManager The ProductSupportManager to use.
   * @return A Map of results for each patch target.
   * @throws OPatchAutoException If any error occurs.
   * @throws PatchActionException If any error occurs.
   */
  public static Map<PatchTarget, PatchActionResult> executePatchActionContainerLocally(PatchActionExecutorContainer container, ProductSupportManager productSupportManager) throws PatchActionException, OPatchAutoException
  {
    // The goal, a non-empty target set and an action name are each required, and any missing value
    // fails before a session is built.
    Goal goal = container.getGoal();

    if (goal == null)
      throw new PatchActionException("68072");

    Set<PatchTarget> patchTargets = container.getPatchTargets();

    if ((patchTargets == null) || (patchTargets.isEmpty()))
      throw new PatchActionException("68073");

    String actionName = container.getActionName();

    if (StringUtil.isNullOrEmpty(actionName, true))
      throw new PatchActionException("68074");

    // isRequired is passed below as isRequiredCheck, so it selects whether this run is the
    // is-required check or the real execution.
    boolean isRequired = container.isRequired();
    boolean parallel = container.isParallel();
    boolean analyze = container.isAnalyze();

    try
    {
      // A fresh session is assembled from the container's settings and the given manager, so the
      // action sees only the state carried by the container.
      MutablePatchSession patchSession = new PatchSessionImpl();

      patchSession.setOPatchAutoHome(new File(OPatchAutoHelper.getOPatchAutoHome()));

      patchSession.setPatchPlanManager(PatchPlanManager.createPatchPlanManager(productSupportManager, patchTargets.toArray(new PatchTarget[patchTargets.size()])));

      patchSession.setTopology(container.getTopology());

      patchSession.setParallelEnabled(parallel);

      patchSession.setAnalyze(analyze);

      patchSession.setCommand(container.getCommand());

      patchSession.setCurrentGoal(goal);

      patchSession.setOutOfPlaceEnabled(container.isOutOfPlacePatchingEnabled());

      patchSession.setApplyImageEnabled(container.isApplyImageEnabled());

      patchSession.setCreateImageEnabled(container.isCreateImageEnabled());

      patchSession.setProductSupportManager(productSupportManager);

      // the options of this (action) run, which the product supports' actions read
      patchSession.setOptions(productSupportManager.getOptions());

      PatchAction patchAction = productSupportManager.getPatchActionManager().getPatchAction(actionName);

      if (patchAction == null)
        throw new PatchActionException("68075", actionName);

      patchAction.setupRemoteActionExecutionEnvironment(patchSession, container);

      // forceLocalExecution is true, so targets that describe themselves as remote run here
      // instead of being dispatched to another host again.
      return executePatchAction(patchTargets, patchAction, parallel, isRequired, true);
    }
    catch (OPatchAutoException e)
    {
      // Setup errors, including a failure of setupRemoteActionExecutionEnvironment, are wrapped
      // with the action name.
      throw new PatchActionException("68076", e, new Object[] { actionName });
    }

  }

  /**
   * Runs the action on a target set in two passes: an is-required check, then real execution only
   * on targets whose check succeeded. The returned results cover targets skipped by history and
   * executed targets; targets whose check said nothing is needed get no entry.
   */
  private static Map<PatchTarget, PatchActionResult> executePatchActionIfRequired(Set<PatchTarget> patchTargets, PatchAction patchAction, boolean parallel) throws PatchActionException, OPatchAutoException
  {
    Map<PatchTarget, PatchActionResult> results = new LinkedHashMap<>();

    if ((patchTargets == null) || (patchTargets.isEmpty()))
      return results;

    // clone so we can remove targets we will skip
    Set<PatchTarget> updatedPatchTargets = new LinkedHashSet<>(patchTargets);

    PatchTracking patchTracking = patchAction.getPatchSession().getPatchTracking();

    // Previous statuses are consulted only when resuming an existing tracked session; otherwise
    // every target goes to the check.
    if ((patchTracking != null) && (patchTracking.isExistingSession()))
    {
      Goal currentGoal = patchAction.getPatchSession().getCurrentGoal();

      Iterator<PatchTarget> it = updatedPatchTargets.iterator();
      while (it.hasNext())
      {
        PatchTarget patchTarget = it.next();

        PatchActionStatus previousStatus = patchTracking.getPreviousActionExecutionStatus(patchAction, patchTarget, currentGoal);

        // these statuses prevent running again
        // other cases will run again, but may skip the apply step
        if ((previousStatus.isSuccess()) || (previousStatus.isWarning()) || (previousStatus.isSkipped()))
        {
          _logger.info("Skipping " + currentGoal + " execution of action " + patchAction + " on patch target " + patchTarget + " due to previous session status of " + previousStatus);

          // The previous status becomes this target's result, and removing the target through the
          // iterator drops it from both passes without breaking the loop.
          results.put(patchTarget, new PatchActionResult(previousStatus));

          it.remove();
        }
      }
    }

    // The check pass always uses isRequiredCheck true, with the same parallel flag as the real
    // pass.
    Map<PatchTarget, PatchActionResult> isRequiredResults = executePatchAction(updatedPatchTargets, patchAction, parallel, true);

    Set<PatchTarget> requiringExecution = new LinkedHashSet<>();

    for (PatchTarget patchTarget : updatedPatchTargets)
    {
      PatchActionResult result = isRequiredResults.get(patchTarget);

      // Every checked target must yield a result. A missing one is tracked as a failure and ends
      // the whole call, leaving the remaining targets unchecked.
      if (result == null)
      {
        PatchTracking.updateAction(patchAction, patchTarget, PatchActionStatus.failure);

        throw new PatchActionException("68077", patchAction.getClass().getName(), patchTarget);
      }

      // A successful check, with or without a warning, means the target needs the real pass.
      if (result.isSuccess())
      {
        if (result.isWarning())
        {
          _logger.warning("The is required check for patch action [" + patchAction + "] and target [" + patchTarget + "] completed with warning : " + result.getDetails());
        }

        requiringExecution.add(patchTarget);
      }
      else
      {
        // A non-success with an exception is an error in the check itself. Without an exception it
        // means nothing is needed, so the target is tracked as skipped and gets no entry in
        // results.
        if (result.hasException())
        {
          PatchTracking.updateAction(patchAction, patchTarget, PatchActionStatus.failure);

          throw new PatchActionException("68078", result.getException(), new Object[] { patchAction, patchTarget });
        }

        PatchTracking.updateAction(patchAction, patchTarget, PatchActionStatus.skipped);

        _logger.info("No action required for patch action [" + patchAction.getClass().getName() + "] and patch target [" + patchTarget + "].");
      }

    }

    // When no target needs execution, only the history-based results are returned.
    if (requiringExecution.isEmpty())
      return results;

    _logger.info("Executing patch action [" + patchAction.getClass().getName() + "] for patch targets " + requiringExecution + ".");

    results.putAll(executePatchAction(requiringExecution, patchAction, parallel, false));

    return results;
  }

  /**
   * This convenience overload never forces local execution.
   */
  private static Map<PatchTarget, PatchActionResult> executePatchAction(Set<PatchTarget> patchTargets, PatchAction patchAction, boolean parallel, boolean isRequiredCheck) throws PatchActionException, OPatchAutoException
  {
    return executePatchAction(patchTargets, patchAction, parallel, isRequiredCheck, false);
  }

  /**
   * Builds runners for the targets and runs them as threads, returning the results of every runner
   * merged in runner order.
   */
  private static Map<PatchTarget, PatchActionResult> executePatchAction(Set<PatchTarget> patchTargets, PatchAction patchAction, boolean parallel, boolean isRequiredCheck, boolean forceLocalExecution) throws PatchActionException, OPatchAutoException
  {
    Map<PatchTarget, PatchActionResult> results = new LinkedHashMap<>();

    if ((patchTargets == null) || (patchTargets.isEmpty()))
      return results;

    // When the action declares that no is-required check is needed, each target gets a
    // default-constructed result and no runner starts.
    if ((isRequiredCheck) && (!(patchAction.isActionRequiredNeeded())))
    {
      for (PatchTarget patchTarget : patchTargets)
      {
        results.put(patchTarget, new PatchActionResult());
      }

      return results;
    }

    List<PatchActionRunner> runners = new ArrayList<>();

    Map<Host, Set<PatchTarget>> remoteHostToPatchTargets = new LinkedHashMap<>();

    for (PatchTarget patchTarget : patchTargets)
    {
      // A target goes to a remote runner only if local execution is not forced, the target is
      // remote, the action does not handle its remote execution, and this is the real pass or a
      // check that may run remotely. For example, local A, remote B and C on host h1, and remote D
      // on h2 give the runners Local(A), Remote(h1: B, C) and Remote(h2: D).
      if ((!forceLocalExecution) && (patchTarget.isRemote()) && (!(patchAction.isRemoteExecutionHandled(patchTarget))) && ((!isRequiredCheck) || (!patchAction.isActionRequiredLocalOnly())))
      {
        Set<PatchTarget> remotePatchTargets = remoteHostToPatchTargets.get(patchTarget.getHost());

        if (remotePatchTargets == null)
        {
          remotePatchTargets = new LinkedHashSet<>();
          remoteHostToPatchTargets.put(patchTarget.getHost(), remotePatchTargets);
        }

        remotePatchTargets.add(patchTarget);
      }
      else
      {
        // Each runner receives a separate clone from patchAction.clone() rather than the action
        // passed in.
        runners.add(new LocalPatchActionRunner(getClonedPatchAction(patchAction), patchTarget, isRequiredCheck));
      }
    }

    for (Map.Entry<Host, Set<PatchTarget>> entry : remoteHostToPatchTargets.entrySet())
    {
      // Remote runners receive all targets of one host at once, along with the parallel flag.
      runners.add(new RemotePatchActionRunner(getClonedPatchAction(patchAction), entry.getValue(), entry.getKey(), isRequiredCheck, parallel));
    }

    Map<PatchActionRunner, Thread> threads = new LinkedHashMap<>();

    for (PatchActionRunner runner : runners)
    {
      Thread thread = new Thread(runner);
      threads.put(runner, thread);
    }

    // In parallel mode all threads start before any join, so runners overlap; results are read
    // only after every join returns.
    if (parallel)
    {
      for (Thread thread : threads.values())
      {
        thread.start();
      }

      for (Thread thread : threads.values())
      {
        try
        {
          thread.join();
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    else
    {
      // Sequential mode starts and joins each thread in turn, so runners execute one at a time in
      // list order: local targets first, then hosts in the order first seen.
      for (Thread thread : threads.values())
      {
        thread.start();
        try
        {
          thread.join();
        }
        catch (InterruptedException e)
        {
        }
      }
    }

    // Results are gathered only after all threads have been joined, in the same order the runners
    // were created.
    for (PatchActionRunner runner : runners)
    {
      results.putAll(runner.getPatchActionResults());
    }

    return results;
  }

  /**
   * A CloneNotSupportedException from the action is rethrown as a PatchActionException naming the
   * action's class.
   */
  private static PatchAction getClonedPatchAction(PatchAction patchAction) throws PatchActionException
  {
    try
    {
      return patchAction.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new PatchActionException("68079", e, new Object[] { patchAction.getClass().getName() });
    }
  }
}
