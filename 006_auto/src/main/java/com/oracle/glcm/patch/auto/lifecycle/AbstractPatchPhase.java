/*
 * Supplies the shared name and goal lookup for lifecycle phases; subclasses provide only getPhase
 * and getGoals. Matching compares each goal's simple name ignoring case, so "Finalize" finds the
 * goal named "finalize".
 */
package com.oracle.glcm.patch.auto.lifecycle;

import com.oracle.glcm.patch.auto.OPatchAutoException;

public abstract class AbstractPatchPhase implements PatchPhase
{
    public String getName()
    {
        return getPhase().name();
    }

    public boolean hasGoals()
    {
        Goal[] goals = getGoals();
        return goals != null && goals.length > 0;
    }

    public boolean hasGoal(String goal)
    {
        if (hasGoals())
        {
            for (Goal g : getGoals())
            {
                if (g.getName().equalsIgnoreCase(goal))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public Goal getGoal(String goal) throws OPatchAutoException
    {
        if (hasGoals())
        {
            for (Goal g : getGoals())
            {
                if (g.getName().equalsIgnoreCase(goal))
                {
                    return g;
                }
            }
        }

        // A name that matches no goal, including when the phase has no goals, ends in an exception
        // rather than null.
        throw new OPatchAutoException("68085", goal, getPhase());
    }
}
