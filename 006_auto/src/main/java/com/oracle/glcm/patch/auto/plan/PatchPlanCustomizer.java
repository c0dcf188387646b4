/*
 * Decides, for a set of plan targets, whether parallel patching is enabled.
 */
package com.oracle.glcm.patch.auto.plan;

public interface PatchPlanCustomizer
{
    public Boolean isParallelEnabled(PatchPlanTargets targets);
}
