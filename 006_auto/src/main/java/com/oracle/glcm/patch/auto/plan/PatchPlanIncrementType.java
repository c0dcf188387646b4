/*
 * An increment type supplies the creator that groups targets accordingly.
 */
package com.oracle.glcm.patch.auto.plan;

public interface PatchPlanIncrementType
{
    public PatchPlanIncrementSetCreator getPatchPlanIncrementSetCreator();
}
