/*
 * Contract for a lifecycle phase: its name, its Phase value, its goals and lookup of one goal by
 * name.
 */
package com.oracle.glcm.patch.auto.lifecycle;

import com.oracle.glcm.patch.auto.OPatchAutoException;

public interface PatchPhase
{
    public String getName();

    public Phase getPhase();

    public Goal[] getGoals();

    public boolean hasGoal(String goalName);

    public Goal getGoal(String goalName) throws OPatchAutoException;
}
