package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchSession;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the contract for managing all the patch actions.
 */
public interface PatchActionManager
{
  /**
   * Gets all the patch actions for a given goal.
   * 
   * @param goal The goal.
   * @return The list of PatchActions.
   */
  public List<PatchAction> getPatchActions(Goal goal);

  /**
   * Gets all the patch actions
   * 
   * @return The patch actions by goal.
   */
  public Map<Goal, List<PatchAction>> getPatchActions();

  /**
   * Gets the patch action that matches the action name
   * 
   * @param actionName The action name.
   * @return PatchAction that matches the action name,
   *         null otherwise
   */
  public PatchAction getPatchAction(String actionName);

  /**
   * Sets the patch session on the manager.
   * 
   * @param patchSession The patch session.
   */
  public void setPatchSession(PatchSession patchSession);
}
