package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Represents Goal tied to a phase.
 *
 */
public interface Goal
{
    /**
     * Simple name, unique only within its phase.
     */
    public String getName();

    public Phase getPhase();

    /**
     * Qualified "phase:name" form.
     */
    public String getPhaseGoal();
}
