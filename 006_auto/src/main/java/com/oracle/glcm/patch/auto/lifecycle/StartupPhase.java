package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Two goals, startup then finalize; "finalize" is also used by other phases.
 */
public class StartupPhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Starts up a product after patching has completed for that product.
         */
        startup("startup"),
        /**
         * Finalizes a product after startup has been completed for that product.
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
            // Stores the simple name used for lookup.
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
            // Unique only within this phase.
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
            // Must agree with StartupPhase.getPhase so goal and phase refer to each other.
            return Phase.startup;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // For example finalize gives "startup:finalize".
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
            // Qualified form separates this finalize goal from the others.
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
        // Ties this class to the startup constant of Phase.
        return Phase.startup;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // Fresh array in declaration order.
        return Goal.values();
    }
}
