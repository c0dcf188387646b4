package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.Serializable;
import java.util.Map;

/**
 * Simple Pojo container to hold the result of a patch action on an a set of
 * patch targets.
 */
public class PatchActionResultsContainer implements Serializable
{
    private Map<PatchTarget, PatchActionResult> _results;

    public PatchActionResultsContainer(Map<PatchTarget, PatchActionResult> resultsMap)
    {
        // The map is held as given, not copied, so later changes by the caller are visible here.
        this._results = resultsMap;
    }

    /**
     * Result of the patch action execution.
     * 
     * @return map of patch target to its result
     */
    public Map<PatchTarget, PatchActionResult> getResults()
    {
        return _results;
    }

    /**
     * Sets the result of the patch action execution.
     * 
     * @param resultsMap map of patch target to its result
     */
    public void setResults(Map<PatchTarget, PatchActionResult> resultsMap)
    {
        this._results = resultsMap;
    }
}
