package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import dbmodel.common.AbstractBaseTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets a command is made for: the primary target the action acts on, and the targets
 * around it (the home it runs from, the host ...), which the command's text refers to.
 */
public class CommandContext {
    private AbstractBaseTarget primaryTarget;
    /**
     * Insertion order, no nulls and no repeats; getFirstTarget depends on that order.
     */
    private final List<AbstractBaseTarget> targets = new ArrayList<AbstractBaseTarget>();

    public CommandContext() {
    }

    public CommandContext(AbstractBaseTarget primaryTarget) {
        setPrimaryTarget(primaryTarget);
    }

    public AbstractBaseTarget getPrimaryTarget() {
        return primaryTarget;
    }

    /** Sets the primary target, which is also a target of the context. */
    public void setPrimaryTarget(AbstractBaseTarget primaryTarget) {
        this.primaryTarget = primaryTarget;
        // Setting the same primary twice adds it once, and a replaced primary stays in the list.
        addTarget(primaryTarget);
    }

    /** Adds a target (once). */
    public void addTarget(AbstractBaseTarget target) {
        if (target != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    /** Takes a target out, for example to put a home's clone in its place. */
    public void removeTarget(AbstractBaseTarget target) {
        targets.remove(target);
        // The primary is compared by identity, so removing an equal but different object leaves
        // the primary set.
        if (primaryTarget == target) {
            primaryTarget = null;
        }
    }

    public List<AbstractBaseTarget> getTargets() {
        // The live list, not a copy; changes made through it skip the null and repeat checks.
        return targets;
    }

    /** The primary target when it is of the type, else the first target of the type, else null. */
    public <T> T getTarget(Class<T> type) {
        // A null primary is never an instance, so the search falls through to the list.
        if (type.isInstance(primaryTarget)) {
            return type.cast(primaryTarget);
        }
        return getFirstTarget(type);
    }

    /** The first target of the type, in the order they were added, or null. */
    public <T> T getFirstTarget(Class<T> type) {
        for (AbstractBaseTarget t : targets) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }
}
