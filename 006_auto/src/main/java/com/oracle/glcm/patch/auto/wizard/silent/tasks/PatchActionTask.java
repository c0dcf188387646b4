/*
 * Runs one patch goal against a session stored in the wizard context. execute resolves the session
 * key and requires the stored object to be a MutablePatchSession. It then parses the phase:goal
 * attribute into a phase and one of that phase's goals, and hands the session and the goal to
 * PatchActionExecutor. Each failure along the way is raised as a TaskExecutionException carrying a
 * published message.
 */
package com.oracle.glcm.patch.auto.wizard.silent.tasks;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.wizard.silent.tasks.AbstractSilentTask;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskAttributeType;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutor;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.PatchPhase;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;

/**
 * Task to execute a single patch action.
 * 
 */

@TaskDescription(name = "patch-action")
public class PatchActionTask extends AbstractSilentTask {

   /**
    * Raw attribute values: execute substitutes context variables into them before use, while the
    * error messages quote the raw, unsubstituted text.
    */
   private String _sessionKey;
   private String _phaseGoal;

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = true)
   public void setSessionKey(String sessionKey) {
      _sessionKey = sessionKey;
   }

   @TaskAttribute(type = TaskAttributeType.LITERAL, required = true)
   public void setPhaseGoal(String phaseGoal) {
      _phaseGoal = phaseGoal;
   }

   @Override
   public void execute() throws TaskExecutionException {
      String sessionKey = _context.substitute(_namespace, _sessionKey);
      if (StringUtil.isNullOrEmpty(sessionKey, true)) {
         // No such key
         throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68123",
            _sessionKey));
      }

      Object o = _context.retrieveObject(_namespace, sessionKey);
      // Nothing stored under the key, or an object of another type, ends in the 68124 error at the
      // bottom.
      if (o != null && o instanceof MutablePatchSession) {
         MutablePatchSession patchSession = (MutablePatchSession) o;
         String phaseGoal = _context.substitute(_namespace, _phaseGoal);
         if (StringUtil.isNullOrEmpty(phaseGoal, true)) {
            // Nothing do to
            throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68125",
               _phaseGoal));
         }
         
         // String.split drops trailing empty strings, so "Apply:" yields one token and fails here,
         // while ":Run" yields two tokens with an empty phase name.
         String[] phaseGoalTokens = phaseGoal.split(":");
         if (phaseGoalTokens.length != 2){
            throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68126",
               _phaseGoal));
         }
         
         // The phase name is the trimmed text before the colon, and the goal is looked up on that
         // phase's PatchPhase instance.
         Phase phase = Phase.valueOf(phaseGoalTokens[0].trim());
         PatchPhase pp = phase.getPhaseInstance();
         Goal goal = null;
         try {
            goal = pp.getGoal(phaseGoalTokens[1].trim());
         } catch (OPatchAutoException e) {
            throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68127",
               _phaseGoal, phase), e);
         }
         
         try {
            // Reached only with a session and a resolved goal; executor failures are wrapped with
            // the goal in message 68128.
            PatchActionExecutor.execute(patchSession, goal);
         } catch (OPatchAutoException e) {
            throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68128",
               goal), e);
         }

      } else {
         throw new TaskExecutionException(this, OPatchAutoHelper.getPublishedMessage("68124",
            _sessionKey));
      }
   }

   /**
    * Clears both attribute values so that nothing from a previous configuration carries over.
    */
   @Override
   public void unconfigure() {
      this._sessionKey = null;
      this._phaseGoal = null;
   }

}
