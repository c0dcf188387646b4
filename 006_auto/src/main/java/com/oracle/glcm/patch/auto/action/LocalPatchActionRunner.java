package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The local patch action runner which runs the patch action on the local host.
 */
public class LocalPatchActionRunner implements PatchActionRunner {

    private static final Logger _logger = Logger.getLogger(LocalPatchActionRunner.class.getName());

    /**
     * The patch action to run
     */
    private PatchAction _patchAction = null;
    
    /**
     * The patch target on which to run the action
     */
    private PatchTarget _patchTarget = null;
    
    /**
     * A flag determining whether we are running an isRequired check on the action
     * or we are running the action itself.
     */
    private boolean _isRequiredCheck = false;

    /**
     * The result of running this action on the provided patch target, or null if the
     * action has not been run.
     */
    private PatchActionResult _patchActionResult = null;

    /**
     * Construct a runner for the provided patch action and the patch target on which
     * to execute.
     * 
     * Note: The caller should specify whether they want to run an isRequired check on
     * the action or the action itself.  The same runner should not be run for both.
     * 
     * @param patchAction the patch action to run - should not be null
     * @param patchTarget the patch target on which to run the provided patch action - should not be null
     * @param isRequiredCheck flag determining whether we should perform an isRequired check only
     */
    public LocalPatchActionRunner (PatchAction patchAction, PatchTarget patchTarget, boolean isRequiredCheck) {
      _patchAction = patchAction;
      _patchTarget = patchTarget;
      _isRequiredCheck = isRequiredCheck;
    }

    /**
     * {@inheritDoc}
     */
    public Map<PatchTarget, PatchActionResult> getPatchActionResults() {
      Map<PatchTarget, PatchActionResult> results = new HashMap<PatchTarget,PatchActionResult>();
      // Will be null if patch action not run
      results.put(_patchTarget, _patchActionResult);
      return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      try {
        // Each runner does one job, the isRequired check or the real run, chosen at construction.
        _logger.info("Local patch action runner executing" + (_isRequiredCheck?" is required check for":"") + " patch action " + _patchAction + " on patch target " + _patchTarget);

        // We only want to report and update tracking if we are running the action to do its work.
        // Not if we are running an isRequired check to determine if we need to run.
        if (!_isRequiredCheck) {
          // Before the run, the action's own status message is reported if it gives one, otherwise
          // the localized default built from goal, name and target; tracking then marks the action
          // incomplete.
          String statusMsg = _patchAction.getStatusMessage(_patchTarget, PatchActionStatus.incomplete);
          if (statusMsg == null) {
            Reporting.report(OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.executing.action",
                            _patchAction.getPatchSession().getCurrentGoal(),
                            _patchAction.getDisplayName(),
                            _patchTarget.toReportingString()));
          } else {
            Reporting.report(statusMsg);
          }
          
          PatchTracking.updateAction(_patchAction, _patchTarget, PatchActionStatus.incomplete);
        }

        if (_isRequiredCheck) {
          // Don't run the action, just run an is required check
          _patchActionResult = new PatchActionResult(_patchAction.isActionRequired(_patchTarget));
        } else {
          // On the real run the result comes from execute; postExecute and the final tracking
          // update follow only if execute returns, and a null result makes the tracking update
          // throw into the catch below.
          _patchActionResult = _patchAction.execute(_patchTarget);
        }

        if (!_isRequiredCheck) {
          _patchAction.postExecute(_patchTarget, _patchActionResult);

          PatchTracking.updateAction(_patchAction, _patchTarget, _patchActionResult.getResult());
        }

      } catch (Throwable t) {
        // Any Throwable, including one from postExecute or tracking, replaces the result with a
        // failure result, so callers always find a result after run.
        _patchActionResult = new PatchActionResult(t);
      }
      
      // Reporting runs in its own try so a reporting failure is only logged and cannot overwrite
      // the stored result.
      try {
        if (!_isRequiredCheck) {
          // Don't report anything if we are simply running an isRequired check
          String statusMessage = null;
          if (_patchActionResult != null) {
            statusMessage = _patchAction.getStatusMessage(_patchTarget, _patchActionResult.getResult());
          }

          if (statusMessage == null) {
            statusMessage = getDefaultMessage();
          }

          Reporting.report(statusMessage);
        }
      } catch (Throwable t) {
        _logger.log(Level.SEVERE, "Failed to report patch action execution result.", t);
      }
    }

    private String getDefaultMessage() {
      // Stays the unexpected-result text when the result is null or is none of success, failure or
      // warning.
      String result = OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.unexpected.result");
      
      if (_patchActionResult != null) {
        if (_patchActionResult.isSuccess()) {
          result = OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.successfully");
        } else if (_patchActionResult.isFailure()) {
          result = OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.with.failure");
        } else if (_patchActionResult.isWarning()) {
          result = OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.with.warning");
        } 
      }
      
      return OPatchAutoHelper.getLocalizedString("LocalPatchActionRunner.action.completed",
                      _patchAction.getPatchSession().getCurrentGoal(),
                      _patchAction.getDisplayName(),
                      _patchTarget.toReportingString(),
                      result);
    }

}
