package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Single-goal phase; its lone goal is named "finalize", the same simple name used by goals in the
 * offline, online and startup phases.
 */
public class FinalizePhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Finalizes the products offline after the patches have been applied.
         */
        finalize("finalize");

        /**
         * The simple name of the goal.
         */
        String _name;

        /**
         * Goal private constructor accepts name for the enum.
         *
         * @param name The simple name of the goal.
         */
        Goal(String name)
        {
            // Goal names may differ from constant names, so lookups compare this value, not
            // name().
            _name = name;
        }

        /**
         * Returns simple name of the goal.
         *
         * @return String representation of the goal name.
         */
        @Override
        public String getName()
        {
            return _name;
        }

        /**
         * Returns the phase associated with this goal.
         *
         * @return The phase associated with this goal.
         */
        @Override
        public Phase getPhase()
        {
            // Fixed to the finalize phase; it must agree with FinalizePhase.getPhase so phase and
            // goal point at each other.
            return Phase.finalize;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // Phase prints through its enum name, so this gives "finalize:finalize".
            return getPhase() + ":" + getName();
        }

        /**
         * String representation of {@link Goal}.
         *
         * @return Fully qualified phase name and goal name.
         */
        @Override
        public String toString()
        {
            // Printing a goal gives the qualified form so goals sharing a simple name stay
            // distinguishable.
            return getPhaseGoal();
        }
    }

    /**
     * Returns the enum type.
     *
     * @return The enum type.
     */
    @Override
    public Phase getPhase()
    {
        return Phase.finalize;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // values() returns a new array on each call, so callers may change it without affecting
        // the enum.
        return Goal.values();
    }
}
