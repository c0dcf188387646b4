package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Map;

/**
 * An interface that encapsulates the execution of a patch action.
 */
public interface PatchActionRunner extends Runnable
{
    /**
     * Gets the patch action results produced by this runner.
     * 
     * @return map of patch target to its result
     */
    public Map<PatchTarget, PatchActionResult> getPatchActionResults();

    /**
     * Results are read through getPatchActionResults() after run() returns.
     */
    public void run();
}
