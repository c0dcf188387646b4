package com.oracle.glcm.patch.auto.lifecycle;

/**
 * Two goals; the hyphenated "product-patching" name is also used in the offline phase.
 */
public class OnlinePhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Applies all the remaining portions of the patch while all the products are online. This is generally used for
         * patching the database using the datapatch script or patching OPSS for WebLogic Server products.
         */
        product_patching("product-patching"),
        /**
         * Finalizes all the products after the patches have been applied while all the products are online.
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
            // Stored name is what lookups compare against, not the constant name.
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
            // Only unique within this phase; offline has goals with the same names.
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
            // Must agree with OnlinePhase.getPhase so goal and phase refer to each other.
            return Phase.online;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // For example product_patching gives "online:product-patching".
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
            // The qualified form tells this goal apart from the offline one with the same simple
            // name.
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
        // Ties this class to the online constant of Phase.
        return Phase.online;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // Returns product_patching before finalize, by declaration order.
        return Goal.values();
    }
}
