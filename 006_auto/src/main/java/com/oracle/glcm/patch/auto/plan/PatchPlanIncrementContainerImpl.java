/*
 * Holds one increment of patch targets in insertion order. It serves new copies of them,
 * optionally filtered by type, plus the set of types present.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.Set;

public class PatchPlanIncrementContainerImpl implements PatchPlanIncrementContainer
{
    private Set<PatchTarget> _patchTargets = new LinkedHashSet<PatchTarget>();
    private Set<String> _types = null;

    /**
     * Copies the given targets, so later changes to the caller's set do not alter this container;
     * null yields an empty container.
     */
    public PatchPlanIncrementContainerImpl(Set<PatchTarget> patchTargets)
    {
        if (patchTargets != null)
        {
            _patchTargets.addAll(patchTargets);
        }
    }

    public Set<PatchTarget> getPatchTargets()
    {
        return getPatchTargets(null);
    }

    /**
     * A null or empty types set means no filter; otherwise only targets whose type is in the set
     * are kept. Either way the result is a new set.
     */
    public Set<PatchTarget> getPatchTargets(Set<String> types)
    {
        Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();
        if (types == null || types.isEmpty())
        {
            patchTargets.addAll(_patchTargets);
        }
        else
        {
            for (PatchTarget patchTarget : _patchTargets)
            {
                if (types.contains(patchTarget.getType()))
                {
                    patchTargets.add(patchTarget);
                }
            }
        }

        return patchTargets;
    }

    public Set<String> getTypes()
    {
        // Types are computed once and cached; this holds because the target set is changed only in
        // the constructor.
        if (_types == null)
        {
            _types = new LinkedHashSet<String>();
            for (PatchTarget patchTarget : getPatchTargets())
            {
                _types.add(patchTarget.getType());
            }
        }
        return _types;
    }

    public String toString()
    {
        return "{" + "Types: " + getTypes() + " PatchTargets: " + getPatchTargets() + "}";
    }
}
