package com.oracle.glcm.patch.auto.lifecycle;

/**
 * The phase with the most goals; their declaration order is the order getGoals returns them.
 */
public class OfflinePhase extends AbstractPatchPhase
{
    /**
     * Goals available within this phase.
     */
    public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal
    {
        /**
         * Used for preparing all products to be patched.
         */
        prepare("prepare"),
        /**
         * Used for applying all the binary portions of the patch.
         */
        binary_patching("binary-patching"),
        /**
         * Used for finalizing all the binary portions of the patch.
         */
        finalize_binary_patching("finalize-binary-patching"),
        /**
         * Used for applying all the post binary portions of the patch.
         */
        product_patching("product-patching"),
        /**
         * Used for finalizing all the products within the patch.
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
            // Names use hyphens while constants use underscores, e.g. binary_patching is looked up
            // as "binary-patching".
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
            // Lookups match this value ignoring case, so "BINARY-PATCHING" also finds
            // binary_patching.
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
            // Must agree with OfflinePhase.getPhase so goal and phase stay consistent.
            return Phase.offline;
        }

        /**
         * Returns the phase goal name: phase + ":" + name.
         *
         * @return Fully qualified phase goal name.
         */
        @Override
        public String getPhaseGoal()
        {
            // For example binary_patching gives "offline:binary-patching".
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
            // Qualified form, since "finalize" also names goals in other phases.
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
        // Ties this class to the offline constant of Phase.
        return Phase.offline;
    }

    /**
     * Gets all the goals associated with this phase.
     *
     * @return All the goals associated with this phase.
     */
    @Override
    public Goal[] getGoals()
    {
        // Order here is declaration order: prepare first, finalize last.
        return Goal.values();
    }
}
