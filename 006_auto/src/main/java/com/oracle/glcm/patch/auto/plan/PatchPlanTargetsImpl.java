/*
 * Keeps the targets of a plan in insertion order and re-sorts them on demand through each product
 * support. It answers filtered views by type and by local or remote placement, and can collapse
 * targets that sit on shared homes. In incremental mode, each next() on the single iterator kept
 * here records the current container, which getPatchTargets(true, ...) then reads. Every query
 * builds a fresh LinkedHashSet, so consolidation never alters the stored targets.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchPlanTargetsImpl
  implements PatchPlanTargets
{
  private static final Logger _logger = Logger.getLogger(PatchPlanTargetsImpl.class.getName());
  /**
   * Holds the targets as added, in insertion order; a target equal to one already present is not
   * added again.
   */
  private Set<PatchTarget> _patchTargets = new LinkedHashSet();

  /**
   * Sorted cache, where null means stale and getPatchTargets() rebuilds it. It starts as an empty
   * set rather than null, so before the first add the getter returns it without sorting.
   */
  private Set<PatchTarget> _sortedPatchTargets = new LinkedHashSet();
  private Set<String> _types;
  private ProductSupportManager _productSupportManager;
  private boolean _incremental;
  private Boolean _parallel = null;

  private PatchPlanIncrementType _incrementType = PatchPlanIncrementSetCreatorImpl.DefaultPatchPlanIncrementType.target;
  /**
   * Created on the first iterator() call of an incremental set. It is cleared when the last
   * container is returned or when disposeIncrementalIterator runs.
   */
  private PatchPlanTargetsIterator<PatchPlanIncrementContainer> _iterator;
  /**
   * Holds the container the shared iterator returned last. Disposing the iterator does not clear
   * it, so it stays the current item after the iteration ends.
   */
  private PatchPlanIncrementContainer _currentItem;
  private boolean _consolidateSharedHomes;

  public PatchPlanTargetsImpl(Set<String> types, ProductSupportManager productSupportManager)
  {
    this._types = types;
    this._productSupportManager = productSupportManager;
  }

  public Set<String> getTypes() {
    return this._types;
  }

  public ProductSupportManager getProductSupportManager() {
    return this._productSupportManager;
  }

  public void setProductSupportManager(ProductSupportManager productSupportManager) {
    this._productSupportManager = productSupportManager;
  }

  public boolean isIncremental() {
    return this._incremental;
  }

  public void setIncremental(boolean incremental) {
    this._incremental = incremental;
  }

  public PatchPlanIncrementType getIncrementType() {
    return this._incrementType;
  }

  public void setIncrementType(PatchPlanIncrementType incrementType) {
    // A null type falls back to the default target type, so this field is never null.
    this._incrementType = (incrementType != null ? incrementType : 
      PatchPlanIncrementSetCreatorImpl.DefaultPatchPlanIncrementType.target);
  }

  public boolean isConsolidateSharedHomes()
  {
    return this._consolidateSharedHomes;
  }

  public void setConsolidateSharedHomes(boolean consolidateSharedHomes)
  {
    this._consolidateSharedHomes = consolidateSharedHomes;
  }

  public Set<PatchPlanIncrementContainer> getIncrementalSet() throws OPatchAutoException {
    // Fails with message key 68090 unless incremental mode is on. The containers are built from
    // the sorted targets of getPatchTargets().
    if (!this._incremental) throw new OPatchAutoException("68090");

    Set containers = getIncrementType().getPatchPlanIncrementSetCreator().getContainers(getPatchTargets());

    if (_logger.isLoggable(Level.FINER)) {
      _logger.finer("Created [" + getIncrementType() + "] incremental set for types " + getTypes() + " with patch plan increment containers " + containers);
    }

    // Every iteration over the returned set shares the single tracking iterator of this instance.
    return new LinkedHashSet<PatchPlanIncrementContainer>(containers) {
      public Iterator<PatchPlanIncrementContainer> iterator() {
        return PatchPlanTargetsImpl.this.getIncrementalIterator(super.iterator());
      }
    };
  }

  private Iterator<PatchPlanIncrementContainer> getIncrementalIterator(Iterator<PatchPlanIncrementContainer> wrappedIterator)
  {
    // The wrapped iterator is used only when no shared iterator exists. Otherwise the argument is
    // ignored and the iteration in progress continues, even if it came from a set returned
    // earlier.
    if (this._iterator == null) {
      this._iterator = new PatchPlanTargetsIterator(wrappedIterator);
    }

    return this._iterator;
  }

  public void disposeIncrementalIterator()
  {
    this._iterator = null;
  }

  public boolean isParallel(PatchSession patchSession)
  {
    boolean parallel;
    // Example: setParallel(false) gives false even when the session enables parallel execution.
    // With no override and a null session, the result is false.
    if (this._parallel != null)
      parallel = this._parallel.booleanValue();
    else {
      parallel = (patchSession != null) && (patchSession.isParallelExecutionEnabled());
    }
    return parallel;
  }

  public void setParallel(Boolean parallel) {
    this._parallel = parallel;
  }

  public Set<PatchTarget> getPatchTargets(boolean current)
  {
    return getPatchTargets(current, null);
  }

  public Set<PatchTarget> getPatchTargets(boolean current, Set<String> types)
  {
    Set patchTargets = new LinkedHashSet();

    // current takes effect only in incremental mode; otherwise the flag is ignored and the full
    // list is used. With no container chosen yet, the result is empty.
    if ((current) && (this._incremental)) {
      if (this._currentItem != null)
        patchTargets.addAll(this._currentItem.getPatchTargets(types));
    }
    else if ((types != null) && (!(types.isEmpty())))
    {
      for (PatchTarget patchTarget : getPatchTargets()) {
        if (types.contains(patchTarget.getType())) {
          patchTargets.add(patchTarget);
        }
      }
    } else {
      patchTargets.addAll(getPatchTargets());
    }

    // Runs on the fresh copy, so removing targets on shared homes never touches the stored sets.
    if (isConsolidateSharedHomes()) {
      consolidateSharedHome(patchTargets);
    }

    return patchTargets;
  }

  public Set<PatchTarget> getPatchTargets()
  {
    // Rebuilt only after an add has cleared the cache. Each product support gets the previous
    // result, so later supports reorder what earlier ones returned, and a null answer keeps the
    // current order.
    if (this._sortedPatchTargets == null) {
      // With no sorting support, the cache is the live target set itself.
      this._sortedPatchTargets = this._patchTargets;

      if (getProductSupportManager() != null)
      {
        for (ProductSupport productSupport : getProductSupportManager().getProductSupport()) {
          Set sorted = productSupport.getSortedPatchTargets(this._sortedPatchTargets);
          if (sorted != null) {
            // A sorted set that loses or gains targets is rejected; for example, 3 targets sorted
            // down to 2 throws IllegalStateException.
            if (sorted.size() != this._patchTargets.size()) {
              throw new IllegalStateException("The patch targets sorted set size (" + sorted.size() + ") does not match the original set's size (" + this._patchTargets.size() + ").");
            }

            this._sortedPatchTargets = sorted;
          }
        }
      }
    }

    return this._sortedPatchTargets;
  }

  public void addPatchTarget(PatchTarget patchTarget)
  {
    this._patchTargets.add(patchTarget);
    this._sortedPatchTargets = null;
  }

  public void addPatchTargets(Collection<PatchTarget> patchTargets)
  {
    if (patchTargets != null) {
      this._patchTargets.addAll(patchTargets);
      this._sortedPatchTargets = null;
    }
  }

  public Set<PatchTarget> getLocalPatchTargets(boolean current)
    throws OPatchAutoException
  {
    return getLocalPatchTargets(current, null);
  }

  public Set<PatchTarget> getLocalPatchTargets(boolean current, Set<String> types) throws OPatchAutoException
  {
    Set localPatchTargets = new LinkedHashSet();
    Set<PatchTarget> patchTargets = getPatchTargets(current, types);
    // Works on the type-filtered and consolidated view, so the local and remote results together
    // make up getPatchTargets(current, types).
    if ((patchTargets != null) && (!(patchTargets.isEmpty()))) {
      for (PatchTarget patchTarget : patchTargets) {
        if (!(patchTarget.isRemote())) {
          localPatchTargets.add(patchTarget);
        }

      }

    }

    return localPatchTargets;
  }

  public Set<PatchTarget> getRemotePatchTargets(boolean current)
    throws OPatchAutoException
  {
    return getRemotePatchTargets(current, null);
  }

  public Set<PatchTarget> getRemotePatchTargets(boolean current, Set<String> types) throws OPatchAutoException
  {
    Set remotePatchTargets = new LinkedHashSet();
    Set<PatchTarget> patchTargets = getPatchTargets(current, types);
    if ((patchTargets != null) && (!(patchTargets.isEmpty()))) {
      for (PatchTarget patchTarget : patchTargets) {
        if (patchTarget.isRemote()) {
          remotePatchTargets.add(patchTarget);
        }

      }

    }

    return remotePatchTargets;
  }

  public String toString()
  {
    return getTypes() + "->" + getPatchTargets(false);
  }

  /**
   * Wraps the iterator of the incremental set and publishes each container it returns as the
   * current item of the enclosing instance.
   */
  public class PatchPlanTargetsIterator<E extends PatchPlanIncrementContainer> implements Iterator<PatchPlanIncrementContainer>
  {
    private Iterator<E> _wrappedIterator;

    public PatchPlanTargetsIterator(Iterator<E> wrappedIterator)
    {
      this._wrappedIterator = wrappedIterator;
    }

    public boolean hasNext() {
      return this._wrappedIterator.hasNext();
    }

    public PatchPlanIncrementContainer next()
    {
      // Setting the current item before returning is what lets getPatchTargets(true, ...) follow
      // the iteration.
      PatchPlanTargetsImpl.this._currentItem = (PatchPlanIncrementContainer)this._wrappedIterator.next();

      // After the last container the shared iterator is released, so the next iteration starts
      // over. An iteration that stops early keeps the iterator until disposeIncrementalIterator is
      // called.
      if (!(this._wrappedIterator.hasNext())) {
        PatchPlanTargetsImpl.this.disposeIncrementalIterator();
      }

      return PatchPlanTargetsImpl.this._currentItem;
    }

    public void remove() {
      this._wrappedIterator.remove();
    }
  }

  /**
   * For shared homes, every target whose home is in the triggering home's shared-home list is
   * marked; that list leaves out the triggering home itself, so only the triggering target of a
   * shared group survives. Example: for targets A and B on homes sharing one location, only B ends
   * up removed. Removal happens after the loop to avoid changing the set while iterating it.
   */
  private void consolidateSharedHome(Set<PatchTarget> patchTargetList)
  {
    List sharedHomes;
    if ((patchTargetList != null) && (!(patchTargetList.isEmpty()))) {
      List patchtargetsTobeRemoved = new ArrayList();

      for (PatchTarget patchTarget : patchTargetList) {
        // getHome() must be non-null for every target while consolidation is on.
        if (patchTarget.getHome().isSharedHome()) {
          sharedHomes = patchTarget.getHome().getSharedHomeList();

          if (!(patchtargetsTobeRemoved.contains(patchTarget))) {
            markForRemoval(patchTargetList, sharedHomes, patchtargetsTobeRemoved);
          }
        }
      }

      patchTargetList.removeAll(patchtargetsTobeRemoved);
    }
  }

  /**
   * Scans the whole set on each call and adds every shared-home target whose home is in the given
   * list. The same target can be added more than once, which removeAll tolerates.
   */
  private void markForRemoval(Set<PatchTarget> list, List<Home> sharedHomes, List<PatchTarget> patchTargetsTobeRemoved)
  {
    PatchTarget patchtarget;
    Iterator itr = list.iterator();

    while (itr.hasNext()) {
      patchtarget = (PatchTarget)itr.next();

      if ((patchtarget.getHome().isSharedHome()) && (sharedHomes.contains(patchtarget.getHome())))
        patchTargetsTobeRemoved.add(patchtarget);
    }
  }
}
