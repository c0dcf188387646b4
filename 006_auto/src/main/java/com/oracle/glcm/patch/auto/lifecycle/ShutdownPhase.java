package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Two goals: prepare-shutdown is declared before shutdown.
 */
public class ShutdownPhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Prepares the product for shutting down for patching by performing any necessary operations required for
         * shutting down the product for patching.
         */
        prepare_shutdown("prepare-shutdown"),
        /**
         * Shuts down the product for patching.
         */
        shutdown("shutdown");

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
            // Stores the hyphenated name used for lookup.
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
            // For prepare_shutdown this is "prepare-shutdown".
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
            // Must agree with ShutdownPhase.getPhase so goal and phase point at each other.
            return Phase.shutdown;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // For example the second goal gives "shutdown:shutdown".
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
            // Qualified form keeps this goal distinct from goals with the same name elsewhere.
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
        // Ties this class to the shutdown constant of Phase.
        return Phase.shutdown;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // Declaration order puts prepare_shutdown first.
        return Goal.values();
    }
}
