package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Single-goal phase holding the "init" goal.
 */
public class InitPhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Initializes the product for patching. The Product is pluggable to
         * the patching engine using the SPI mechanism.
         */
        init("init");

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
            // Stores the hyphen-style name that lookups match against.
            _name = name;
        }

        /**
         * Returns simple name of the goal.
         *
         * @return String representation of the goal name.
         */
        public String getName()
        {
            // Lacks @Override, unlike the other phases, but still implements the interface method.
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
            // Must agree with InitPhase.getPhase so phase and goal refer to each other.
            return Phase.init;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // Gives "init:init" for the only goal.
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
            // Qualified form keeps goals from different phases apart in output.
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
        // Ties this class to the init constant of Phase.
        return Phase.init;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // A fresh copy each call; declaration order is the order goals are listed.
        return Goal.values();
    }
}
