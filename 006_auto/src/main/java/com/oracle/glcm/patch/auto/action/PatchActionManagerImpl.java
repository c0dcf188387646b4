/*
 * Builds, once at construction, a map from each lifecycle goal to the patch actions that declare
 * it, sorted by each action's ordering weight for that goal, and serves lookups from that map. The
 * constructor creates one instance per given class, so the same PatchAction object is shared by
 * every goal it lists. setPatchSession reaches the actions through the map, and getPatchAction
 * searches it by fully qualified class name. Goals are visited phase by phase in Phase.values()
 * order, and the map keeps that insertion order.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.PatchPhase;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.session.PatchSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link PatchActionManager} used during the patch session runtime. This implementation handles
 * construction of patch actions as well as ordering them.
 */
public class PatchActionManagerImpl implements PatchActionManager
{
    /**
     * Set only by the constructor. When no classes are given it is an empty map rather than null.
     */
    private Map<Goal, List<PatchAction>> _patchActions;

    /**
     * Delegates to loadPatchActions, so a subclass overriding that method changes what is loaded;
     * an instantiation failure propagates and no manager is built.
     */
    public PatchActionManagerImpl(Set<Class<? extends PatchAction>> patchActionClasses) throws OPatchAutoException
    {
        _patchActions = loadPatchActions(patchActionClasses);
    }

    /**
     * Instantiates the patch actions and orders them by weight for each goal of every phase.
     * 
     * @param patchActionClasses the patch action classes to instantiate
     * 
     * @return map of goal to its ordered list of patch actions
     * @throws OPatchAutoException if a patch action class cannot be instantiated
     */
    protected Map<Goal, List<PatchAction>> loadPatchActions(Set<Class<? extends PatchAction>> patchActionClasses) throws OPatchAutoException
    {
        // A LinkedHashMap keeps goals in the order first visited; if the same goal turned up again
        // in a later phase, its list would be replaced but keep its original position.
        Map<Goal, List<PatchAction>> patchActions = new LinkedHashMap<Goal, List<PatchAction>>();

        // Despite its name, this holds action instances, one per class, in the Set's iteration
        // order.
        List<PatchAction> actionClasses = new ArrayList<PatchAction>();
        if (patchActionClasses != null)
        {
            for (Class<? extends PatchAction> patchActionClass : patchActionClasses)
            {
                try
                {
                    // Needs an accessible no-argument constructor; anything that constructor
                    // throws as an Exception is caught below and wrapped with the failing class.
                    PatchAction patchAction = patchActionClass.newInstance();
                    actionClasses.add(patchAction);
                }
                catch (Exception e)
                {
                    // something went wrong instantiating the class
                    throw new OPatchAutoException("68080", e, new Object[] { patchActionClass });
                }
            }
        }

        // With no actions, no goal gets an entry at all, rather than an empty list.
        if (!actionClasses.isEmpty())
        {

            for (Phase phase : Phase.values())
            {
                PatchPhase patchPhase = phase.getPhaseInstance();
                // The goal is final so the anonymous comparator below can read it.
                for (final Goal goal : patchPhase.getGoals())
                {
                    List<PatchAction> goalActions = new ArrayList<PatchAction>();

                    for (PatchAction patchAction : actionClasses)
                    {
                        // An action listing the same goal twice is added twice to that goal's
                        // list.
                        for (Goal actionGoal : patchAction.getGoals())
                        {
                            if (goal == actionGoal)
                            {
                                goalActions.add(patchAction);
                            }
                        }
                    }

                    // Sorts ascending by getOrderingWeight(goal): for weights 5 and 3 the
                    // comparator returns 1, which puts the weight-3 action first.
                    Collections.sort(goalActions, new Comparator<PatchAction>()
                    {
                        public int compare(PatchAction action1, PatchAction action2)
                        {
                            int weight1 = action1.getOrderingWeight(goal);
                            int weight2 = action2.getOrderingWeight(goal);

                            if (weight1 >= weight2)
                            {
                                return 1;
                            }
                            else
                            {
                                return -1;
                            }
                        }
                    });

                    // Every goal of every phase gets an entry, which is an empty list when no
                    // action declares it.
                    patchActions.put(goal, goalActions);
                }
            }
        }

        return patchActions;
    }

    /**
     * @see com.oracle.glcm.patch.auto.action.PatchActionManager#setPatchSession(com.oracle.glcm.patch.auto.session.PatchSession)
     */
    public void setPatchSession(PatchSession patchSession)
    {
        // An action registered under several goals receives the session once per goal; an action
        // whose goals match no phase goal is not in the map and receives nothing.
        for (List<PatchAction> patchActions : getPatchActions().values())
        {
            for (PatchAction patchAction : patchActions)
            {
                patchAction.setPatchSession(patchSession);
            }
        }
    }

    /**
     * @see com.oracle.glcm.patch.auto.action.PatchActionManager#getPatchActions(com.oracle.glcm.patch.auto.lifecycle.Goal)
     */
    public List<PatchAction> getPatchActions(Goal goal)
    {
        // Null for a goal without an entry, which is every goal when no classes were loaded;
        // otherwise the list may be empty.
        return _patchActions.get(goal);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oracle.glcm.patch.auto.action.PatchActionManager#getPatchActions()
     */
    public Map<Goal, List<PatchAction>> getPatchActions()
    {
        return _patchActions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oracle.glcm.patch.auto.action.PatchActionManager#getPatchAction(
     * java.lang.String)
     */
    public PatchAction getPatchAction(String name)
    {
        // Null or blank names return null without searching. The match uses getClass().getName(),
        // the same string RemotePatchActionRunner stores as the container's action name, and the
        // first hit in goal order wins.
        if (!StringUtil.isNullOrEmpty(name, true))
        {
            for (List<PatchAction> patchActions : getPatchActions().values())
            {
                for (PatchAction patchAction : patchActions)
                {
                    if (patchAction.getClass().getName().equals(name))
                    {
                        return patchAction;
                    }
                }
            }
        }
        return null;
    }
}
