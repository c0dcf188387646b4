package com.oracle.glcm.patch.auto.lifecycle;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the lifecycle phase for patching.
 *
 */
public enum Phase
{
    /**
     * The initialization phase of the patching for the product.
     */
    init(InitPhase.class),
    /**
     * Phase where products are shutdown for patching.
     */
    shutdown(ShutdownPhase.class),
    /**
     * Offline patching phase where all the product are down and are being updated.
     */
    offline(OfflinePhase.class),
    /**
     * Phase where products are started after patching.
     */
    startup(StartupPhase.class),
    /**
     * Online patching phase where all products are up and is being updated for post patching changes.
     */
    online(OnlinePhase.class),
    /**
     * Finalization phase where all the products are up for verification.
     */
    finalize(FinalizePhase.class);

    /**
     * Phase class for the phase instance to be instantiated.
     */
    private Class<? extends PatchPhase> _phaseClass;
    /**
     * Patch Phase class instance for the phase.
     */
    private PatchPhase _instance;

    /**
     * Phase private constructor which accepts class instance for the enum.
     *
     * @param phaseClass Phase class for the phase instance to be instantiated.
     */
    Phase(Class<? extends PatchPhase> phaseClass)
    {
        // Constants are declared in lifecycle order, so values() yields init through finalize in
        // sequence.
        _phaseClass = phaseClass;
    }

    /**
     * Gets class for the phase.
     *
     * @return Class for the phase instance to be instantiated.
     */
    public Class getPhaseClass()
    {
        return _phaseClass;
    }

    /**
     * Gets instance of the class for the phase.
     *
     * @return Instance of PatchPhase class instance for the phase.
     */
    public PatchPhase getPhaseInstance()
    {
        // Lazy creation with no locking: concurrent first calls may create more than one instance,
        // and the last write is the one kept.
        if (_instance == null)
        {
            try
            {
                // Needs a public no-argument constructor on the phase class; any failure is
                // wrapped below.
                _instance = _phaseClass.newInstance();
            } catch (Exception e)
            {
                // Reflection failures become unchecked, so callers of getGoals and getGoal can
                // also see this exception.
                throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68086", _phaseClass), e);
            }
        }

        return _instance;
    }

    /**
     * Indicates if the phase has goals.
     *
     * @return Flag indicating if the phase has goals.
     */
    public boolean hasGoals()
    {
        Goal[] goals = getGoals();
        return goals != null && goals.length > 0;
    }

    /**
     * Indicates if a goal exists for the phase.
     *
     * @param goal The name of the goal.
     * @return Flag indicating if a goal exists for the phase.
     */
    public boolean hasGoal(String goal)
    {
        // Unlike PatchPhase.getGoal, an unknown goal gives null here, not an exception.
        return getGoal(goal) != null;
    }

    /**
     * Gets a goal based on the goal's name.
     *
     * @param goal The name of the goal.
     * @return The goal for the goal name.
     */
    public Goal getGoal(String goal)
    {
        if (hasGoals())
        {
            // Matches by simple name ignoring case, within this phase only.
            for (Goal g : getPhaseInstance().getGoals())
            {
                if (g.getName().equalsIgnoreCase(goal))
                {
                    return g;
                }
            }
        }

        // Also reached when goal is null, since equalsIgnoreCase(null) is false.
        return null;
    }

    /**
     * Gets all goals belonging to this phase.
     *
     * @return All the goals belonging to this phase.
     */
    public Goal[] getGoals()
    {
        // Creates the phase instance on first use.
        return getPhaseInstance().getGoals();
    }

    /**
     * Gets all the registered goals from all the phases.
     *
     * @return List of all the registered goals for each phases.
     */
    public static List<Goal> getAllGoals()
    {
        // Goals are in phase order, then declaration order, so simple names such as "finalize"
        // appear more than once.
        List<Goal> goals = new ArrayList<Goal>();
        for (Phase phase : Phase.values())
        {
            goals.addAll(Arrays.asList(phase.getGoals()));
        }

        return goals;
    }

    /**
     * Indicates the phase instance.
     *
     * @return Flag indicating if the phase instance is "init" phase instance.
     */
    public boolean isInit()
    {
        return this == init;
    }

    /**
     * Indicates the phase instance.
     *
     * @return Flag indicating if the phase instance is "shutdown" phase instance.
     */
    public boolean isShutdown()
    {
        return this == shutdown;
    }

    /**
     * Indicates the phase instance
     *
     * @return Flag indicating if the phase is "offline" phase instance.
     */
    public boolean isOffline()
    {
        return this == offline;
    }

    /**
     * Indicates the phase instance.
     *
     * @return Flag indicating if the phase is "startup" phase instance.
     */
    public boolean isStartup()
    {
        return this == startup;
    }

    /**
     * Indicates the phase instance.
     *
     * @return Flag indicating if the phase instance is "online" phase instance.
     */
    public boolean isOnline()
    {
        return this == online;
    }

    /**
     * Indicates the phase instance.
     *
     * @return Flag indicating if the phase instance is "finalize" phase instance.
     */
    public boolean isFinalize()
    {
        return this == finalize;
    }
}
