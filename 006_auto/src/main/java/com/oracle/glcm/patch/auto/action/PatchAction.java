package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

/**
 * The patch action is an abstract interface to allow non OPatchAuto experts to
 * participate in OPatchAuto.  It exposes phases and goals at which libraries can be
 * in typical OPatchAuto flows.
 */
public interface PatchAction extends Cloneable {

    /**
     * Determine whether the patch action is required for the patch target.
     * @param target the target on which to check whether the action is required
     * @return true if the patch action needs to be executed
     * @exception throws a PatchActionException if the system cannot confirm whether
     *            the patch action needs to be executed or not.
     */
    boolean isActionRequired(PatchTarget target) throws PatchActionException;

    /**
     * Determine whether the patch action is required to be executed, or just
     * run as if required.
     * @return true if the patch action needs to be checked for whether it needs to be run
     */
    boolean isActionRequiredNeeded();

    /**
     * Determine whether the patch action can be executed remotely or if it must
     * run locally.
     * @return true if the patch action can be run locally only.
     */
    boolean isActionRequiredLocalOnly();

    /**
     * Execute a patch operation on a specific PatchTarget
     */
    PatchActionResult execute(PatchTarget target);
    
    /**
     * Return a set of phases (if any) where the action should be executed.
     * Note that althouth this method allows a library to specify the set of phases,
     * OPatchAuto still controls the actual order.<br /><br />
     * 
     * If no phases are defined, then this method shall return a collection of 0
     * length.
     * @return A collection of phases.  Can be empty, but never null.
     */
    Set<Phase> getPhases();

    /**
     * Return a set of goals (if any) where the action should be executed.
     * Note that although this method allows the library to specify the set of goals,
     * OPatchAuto still controls the actual order. <br /><br />
     * If no goals are defined, then this method shall return a collection of 0
     * length.
     * @return A collection of goals. Can be empty, but never null.
     */
    Set<Goal> getGoals();

    /**
     * Return a set of product types (if any) supported by this patch action.
     * If no specific product types are provided, the action will be assume itself
     * to be a generic action that applies to all targets, and will be executed for
     * all targets in every appliable phase and goal.<br /><br />
     * Note that please do not return a null set from this method.  If the set
     * is empty, treat the action as if it runs on all patch targets.
     *
     * @return A collection of supported product types.  A zero length
     * collection means a generic action that will be excuted against all types.
     */
    Set<String> getSupportedProductTypes();

    /**
     * Return the patch session being targeted by the patch action
     * @return the patch session being targeted by the patch action
     */
    PatchSession getPatchSession();

    /**
     * Set the patch session being targeted by the patch action 
     * @param ps the patch session to set into the action
     */
    void setPatchSession(PatchSession ps);
    
    /**
     * Determine if rollback is supported
     * @return true if rollback is supported
     */
    boolean isRollbackSupported();

    /**
     * @return false if the action can not be run in parallel remotely.
     */
    boolean isRemoteParallelExecutionSupported();

    /**
     * Execute parallely.
     * @return true if the action can run in parallel locally
     */
    boolean isLocalParallelExecutionSupported();

    /**
     * @return true if the action runs on the local targets before the remote ones.
     */
    boolean isLocalTargetsToBeExecutedFirst();

    /**
     * Analyze the situation to see if the remote action has been handled.  Remote actions
     * currently are distinctly different, and cannot be retried like a normal
     * action can be retried.  If the remote action has been executed on the target,
     * then we don't need to execute it a second time, in the same session, on the same
     * patch target.
     * @param target to perform the remote action execution analysis
     * @return true if the remote action has been handled already
     * @throws OPatchAutoException if a problem occurs trying to determine if the remote
     * action has been previously executed.
     */
    boolean isRemoteExecutionHandled(PatchTarget target) throws OPatchAutoException;

    /**
     * @return false if the action can be executed in-place remotely.
     */
    boolean isRemoteOutOfPlaceRequired();

    /**
     * This will be called prior to executing a remote patch action on a remote
     * host, but after the patch target patch session has been initialized.
     * This method allows the patch action to setup any portion of the target patch
     * session that needs to be overridden from the default.  Or if needed, the
     * executor container itself can be decorated.
     * @param remoteConnectionHandler a connection handler for executing on the remote host for this action
     * @param patchActionExecutorContainer an executor container for decoration within the patch action before execution begins
     * @throws RemoteConnectionException if a remote connection cannot be established with the remote host for the patch target
     * @throws PatchActionException if the action could not be prepared for remote execution.
     */
    void prepareRemoteActionExecutionHost(RemoteConnectionHandler remoteConnectionHandler, PatchActionExecutorContainer patchActionExecutorContainer) throws RemoteConnectionException, PatchActionException;

    /**
     * Called prior to executing the action.  Allows the patch action to configure the
     * patch session and executor container used for the remote execution.
     * @param target the patch session for the remote execution of the action
     * @param patchActionExecutorContainer an executor container for decoration within the patch action
     * before execution begins
     * @throws PatchActionException if the action could not be prepared for execution
     */
    void setupRemoteActionExecutionEnvironment(MutablePatchSession target, PatchActionExecutorContainer patchActionExecutorContainer) throws PatchActionException;
    
    /**
     * Determine if the action supports end to end analysis only
     * @return true if the action supports end to end analysis only
     */
    boolean isAnalyzeSupported();

    /**
     * Get the execution progress length if available
     * @return The execution progress length, or -1 if unavailable
     */
    long getExecutionProgressLength();

    /**
     * Set the current progress
     * @param currentExecutionProgress The current execution progress length
     */
    void setCurrentExecutionProgress(long currentExecutionProgress);

    /**
     * Return a display name (or null).
     * @return A human readable display name of the action
     */
    String getDisplayName();

    /**
     * Return an optional description (or null).
     * @return A human readable description for the job
     */
    String getDescription();

    /**
     * Update the options passed to OPatchAuto when this goal is set.
     * 
     * @param options the options that OPatchAuto considers the library will need
     * @param goals the set of goals
     * @throws OPatchAutoException if an error occurs related to the options
     */
    void updateOptions (OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException;
    
    /**
     * Return the ordering weight of the patch action in comparison to other
     * patch actions sharing the same goal.
     * @param goal the goal in question
     * @return The ordering weight
     */
    int getOrderingWeight (Goal goal);

    /**
     * Clone this patch action
     * @return a clone of this patch action
     * @throws CloneNotSupportedException if the action could not be cloned
     * when called
     */
    PatchAction clone() throws CloneNotSupportedException;

    /**
     * Called after the execute operation completes.
     * @param target the target against which the action has been run
     * @param result the result from the execute
     * @throws OPatchAutoException if the action throws an exception for any reason
     */
    void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException;

    /**
     * Return a status message to report indicating the patch action result
     * of having executed.  The message must be localized.  A null value will
     * cause the system to use a default message before/after the patch action
     * is executed.
     * @param target the target against which the action has been run
     * @param status the status for which a message is required
     * @return a localized status message indicating result of executing the patch action
     */
    String getStatusMessage(PatchTarget target, PatchActionStatus status);
}
