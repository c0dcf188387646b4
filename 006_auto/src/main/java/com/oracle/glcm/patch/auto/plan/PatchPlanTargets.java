/*
 * Contract for the patch targets of a plan. It stores targets, filters them by type and by local
 * or remote placement, and carries the incremental, parallel and shared-home settings that shape
 * those queries. In PatchPlanTargetsImpl, iterating the set from getIncrementalSet moves the
 * current container that the current=true queries read.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Collection;
import java.util.Set;

public interface PatchPlanTargets
{
  Set<String> getTypes();

  Set<PatchTarget> getPatchTargets(boolean current);

  Set<PatchTarget> getPatchTargets(boolean current, Set<String> types);

  void addPatchTarget(PatchTarget patchTarget);

  void addPatchTargets(Collection<PatchTarget> patchTargets);

  Set<PatchTarget> getLocalPatchTargets(boolean current)
    throws OPatchAutoException;

  Set<PatchTarget> getLocalPatchTargets(boolean current, Set<String> types)
    throws OPatchAutoException;

  Set<PatchTarget> getRemotePatchTargets(boolean current)
    throws OPatchAutoException;

  Set<PatchTarget> getRemotePatchTargets(boolean current, Set<String> types)
    throws OPatchAutoException;

  boolean isIncremental();

  void setIncremental(boolean incremental);

  PatchPlanIncrementType getIncrementType();

  void setIncrementType(PatchPlanIncrementType incrementType);

  Set<PatchPlanIncrementContainer> getIncrementalSet()
    throws OPatchAutoException;

  /**
   * Drops the shared iterator so that the next iteration of an incremental set starts again from
   * its first container.
   */
  void disposeIncrementalIterator();

  boolean isParallel(PatchSession patchSession);

  void setParallel(Boolean parallel);

  boolean isConsolidateSharedHomes();

  void setConsolidateSharedHomes(boolean consolidateSharedHomes);
}
