/*
 * Supplies default behaviour for every PatchAction method except execute and
 * getSupportedProductTypes, which subclasses must provide. The goals given to the constructor are
 * kept in order, and the phases are derived from them on each call. The session must be set
 * through setPatchSession before getCurrentGoal is used, because that method reads the goal from
 * the session. clone builds a fresh instance of the runtime class and carries over only the
 * session.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A base class representing the contract between OPatchAuto and a library that
 * wishes to apply patches using OPatchAuto.
 */
public abstract class CommonPatchAction implements PatchAction {

    /**
     * Named after the runtime subclass, so log records show the concrete action class rather than
     * this base class.
     */
    protected final Logger _logger = Logger.getLogger(getClass().getName());

    /**
     * A LinkedHashSet keeps the constructor's order and drops repeated goals, so passing goal A
     * twice stores it once.
     */
    protected Set<Goal> _goals = new LinkedHashSet<Goal>();
    protected PatchSession _patchSession;

    /**
     * A null or empty argument list leaves the set empty, and then getGoals and getPhases both
     * return empty sets.
     */
    protected CommonPatchAction(Goal ...goals) {
      if (goals != null && goals.length > 0) {
        _goals.addAll(Arrays.asList(goals));
      }
    }

    @Override
    public boolean isActionRequired (PatchTarget patchTarget) throws PatchActionException {
        // By default, no optimization is done, and an action is required
        // for every patch target.
        return true;
    }

    @Override
    public boolean isActionRequiredNeeded() {
      // getMethod finds the public isActionRequired(PatchTarget), including an inherited one. Its
      // declaring class is this base class unless a subclass overrides it. So a subclass with its
      // own check yields true, and one without yields false, letting callers skip a check whose
      // default answer is always true.
      try {
        // If this action class overrides isActionRequired return true since
        // an implementation is provided
        Class<?> declaringClass = getClass().getMethod("isActionRequired", PatchTarget.class).getDeclaringClass();
        if (!CommonPatchAction.class.equals(declaringClass)) {
          return true;
        } else {
          return false;
        }
      } catch (NoSuchMethodException e) {
        // If the lookup fails it is logged, and the method falls through to true so the check is
        // still run.
        _logger.log(Level.WARNING, "Unable to locate isActionRequired method in " + getClass(), e);
      }
      return true; // default to true
    }

    @Override
    public boolean isActionRequiredLocalOnly() {
        return false; // Default is Local only - false
    }

    @Override
    public Set<Phase> getPhases() {
        // Phases are collected in goal order, and two goals that share a phase contribute a single
        // entry.
        Set<Phase> phases = new LinkedHashSet<Phase>();
        for (Goal goal : getGoals()) {
            phases.add(goal.getPhase());
        }
        return phases;
    }

    @Override
    public Set<Goal> getGoals() {
        return _goals;
    }

    @Override
    public PatchSession getPatchSession() {
        return _patchSession;
    }

    @Override
    public void setPatchSession(PatchSession session) {
        _patchSession = session;
    }

    @Override
    public boolean isRollbackSupported() {
        return false;
    }

    @Override
    public boolean isRemoteParallelExecutionSupported() {
        return true;
    }

    @Override
    public boolean isLocalParallelExecutionSupported() {
        return false;
    }

    @Override
    public boolean isLocalTargetsToBeExecutedFirst() {
        return false;
    }

    @Override
    public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
        return false;
    }

    @Override
    public boolean isRemoteOutOfPlaceRequired() {
        return false;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer executorContainer) throws RemoteConnectionException, PatchActionException {
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer executorContainer) throws PatchActionException {
    }

    @Override
    public boolean isAnalyzeSupported() {
        return false;
    }

    @Override
    public long getExecutionProgressLength() {
        // -1 is the interface's value for a progress length that is unavailable.
        return -1;
    }

    @Override
    public void setCurrentExecutionProgress(final long currentExecutionProgress) {
        // Queues an empty task on the Swing event thread, so the progress value is ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Do nothing for now
            }
        });
    }

    @Override
    public String getDisplayName() {
        return getClass().getSimpleName();
    }

    @Override	
    public String getDescription() {
        return null;
    }

    @Override
    public void updateOptions (OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
        // default action is to do nothing.
    }

    @Override
    public int getOrderingWeight (Goal goal) {
        // By default, set the weight to 100.
        return 100;
    }

    public Goal getCurrentGoal() {
      PatchSession patchSession=getPatchSession();

      // Precondition: setPatchSession must have been called with a non-null session, otherwise an
      // IllegalStateException is thrown.
      if (patchSession == null) {
    	  throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68063"));
      }

      return patchSession.getCurrentGoal();
    }

    @Override
    public String toString(){
        return getClass().getSimpleName();
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
      try {
        // Requires an accessible no-argument constructor. Goals come from whatever that
        // constructor passes, not from this instance.
        PatchAction patchAction =getClass().newInstance();
        patchAction.setPatchSession(getPatchSession());
        return patchAction;
      } catch (Exception ex) {
        // Any failure here, such as a missing constructor or an abstract class, is logged and
        // turned into a CloneNotSupportedException.
        _logger.log(Level.SEVERE, "Failed to clone patch action " + getClass(), ex);
        CloneNotSupportedException cloneNotSupportedException = new CloneNotSupportedException(
        		OPatchAutoHelper.getPublishedMessage("68064",getClass()));
        throw cloneNotSupportedException;
      }
    }

    @Override
    public void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException {
      // By default, do nothing
    }

    @Override
    public String getStatusMessage(PatchTarget target, PatchActionStatus status) {
      // Return null, meaning use the default message
      return null;
    }
}
