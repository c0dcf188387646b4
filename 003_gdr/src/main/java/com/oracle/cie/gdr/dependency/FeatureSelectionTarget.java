package com.oracle.cie.gdr.dependency;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A selection among feature sets that keeps their dependencies: a feature set is selected with
 * the feature sets it depends on, each found among the selectable feature sets or those already
 * installed (installed ones need no selecting).
 */
public class FeatureSelectionTarget
{
    private final Set<FeatureSet> _features;
    private final Set<FeatureSet> _installed;
    private final Set<FeatureSet> _selected = new LinkedHashSet<FeatureSet>();
    private final Map<FeatureSet, List<FeatureSet>> _dependencies = new HashMap<FeatureSet, List<FeatureSet>>();
    private final Map<FeatureSet, String> _unresolved = new HashMap<FeatureSet, String>();

    /**
     * A null set of either kind becomes an empty set.
     */
    FeatureSelectionTarget(Set<FeatureSet> features, Set<FeatureSet> installed)
    {
        _features = features != null ? features : new LinkedHashSet<FeatureSet>();
        _installed = installed != null ? installed : new LinkedHashSet<FeatureSet>();
    }

    /**
     * The dependency graph worked out so far: each feature set with those it depends on directly.
     */
    public Map<FeatureSet, List<FeatureSet>> getGraph()
    {
        // Holds only the feature sets whose dependencies were already looked up.
        return Collections.unmodifiableMap(_dependencies);
    }

    public Set<FeatureSet> getFeatures()
    {
        return _features;
    }

    public Set<FeatureSet> getInstalledFeatures()
    {
        return _installed;
    }

    public void unselectAll()
    {
        _selected.clear();
    }

    public boolean isSelected(FeatureSet feature)
    {
        return _selected.contains(feature);
    }

    public boolean isInstalled(FeatureSet feature)
    {
        return _installed.contains(feature);
    }

    /**
     * Selects the feature set and, with prerequisites, the feature sets it depends on that are
     * not installed; a dependency found nowhere is an error.
     */
    public void selectWithPrerequisites(FeatureSet feature, boolean prerequisites) throws DependencyException
    {
        // A feature set already selected returns at once, which also stops recursion on cycles. If
        // it was first selected without prerequisites, a later call adds none.
        if (!_selected.add(feature) || !prerequisites)
        {
            return;
        }
        // The feature set stays selected even when this strict lookup throws.
        for (FeatureSet dependency : getDependencies(feature, true))
        {
            if (!_installed.contains(dependency))
            {
                selectWithPrerequisites(dependency, true);
            }
        }
    }

    /**
     * The selected feature sets, each before the feature sets it depends on.
     */
    public List<FeatureSet> getOrderedSelection()
    {
        List<FeatureSet> ordered = new ArrayList<FeatureSet>();
        // order puts dependencies first and includes unselected ones, such as installed sets, so
        // they are filtered out. Reversing puts dependents first. Example: A depends on B and both
        // are selected: [B, A] becomes [A, B].
        for (FeatureSet feature : order(_selected))
        {
            if (_selected.contains(feature))
            {
                ordered.add(feature);
            }
        }
        Collections.reverse(ordered);
        return ordered;
    }

    /**
     * All the selectable feature sets, each after the feature sets it depends on.
     */
    public List<FeatureSet> getOrderedItems()
    {
        List<FeatureSet> ordered = new ArrayList<FeatureSet>();
        for (FeatureSet feature : order(_features))
        {
            // Dependencies outside _features, such as installed sets, are dropped here.
            if (_features.contains(feature))
            {
                ordered.add(feature);
            }
        }
        return ordered;
    }

    /**
     * The selected feature sets the feature set depends on directly.
     */
    public List<FeatureSet> getSelectedDirectDependencies(FeatureSet feature)
    {
        List<FeatureSet> selected = new ArrayList<FeatureSet>();
        try
        {
            for (FeatureSet dependency : getDependencies(feature, false))
            {
                if (_selected.contains(dependency))
                {
                    selected.add(dependency);
                }
            }
        }
        catch (DependencyException e)
        {
            // A non-strict lookup throws only what reading the declared dependencies throws; that
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return selected;
    }

    /**
     * The feature sets and their dependencies, dependencies first.
     */
    private Set<FeatureSet> order(Set<FeatureSet> features)
    {
        Set<FeatureSet> ordered = new LinkedHashSet<FeatureSet>();
        for (FeatureSet feature : features)
        {
            // Each root gets a fresh path. A feature set met again on the current path is skipped,
            // which cuts a cycle at the edge that closes it.
            visit(feature, ordered, new LinkedHashSet<FeatureSet>());
        }
        return ordered;
    }

    private void visit(FeatureSet feature, Set<FeatureSet> ordered, Set<FeatureSet> path)
    {
        // Already ordered means its whole subtree was visited.
        if (ordered.contains(feature) || !path.add(feature))
        {
            return;
        }
        try
        {
            for (FeatureSet dependency : getDependencies(feature, false))
            {
                visit(dependency, ordered, path);
            }
        }
        catch (DependencyException e)
        {
            throw new IllegalStateException(e);
        }
        path.remove(feature);
        // Added after all its dependencies, so dependencies always come earlier in the order.
        ordered.add(feature);
    }

    /**
     * The feature sets the feature set depends on directly; with strict, a dependency found
     * nowhere is an error, else it is left out.
     */
    private List<FeatureSet> getDependencies(FeatureSet feature, boolean strict) throws DependencyException
    {
        if (!_dependencies.containsKey(feature))
        {
            List<FeatureSet> dependencies = new ArrayList<FeatureSet>();
            // Dependencies are sought among the selectable and installed feature sets together.
            Set<FeatureSet> candidates = new LinkedHashSet<FeatureSet>(_features);
            candidates.addAll(_installed);
            FeatureSetHelper helper = FeatureSetHelper.getInstance();
            for (DependencyRef ref : helper.getFeatureDependencies(feature))
            {
                FeatureSet dependency = null;
                try
                {
                    dependency = helper.getFeatureDependency(ref, candidates);
                }
                catch (GdrException | IOException | DataHandlerException e)
                {
                    _unresolved.put(feature, ref + " (" + e.getMessage() + ")");
                }
                if (dependency == null)
                {
                    // Only the first unresolved reference per feature set is kept. putIfAbsent
                    // keeps the message from the exception recorded just above.
                    _unresolved.putIfAbsent(feature, ref.toString());
                }
                else if (!dependency.equals(feature))
                {
                    dependencies.add(dependency);
                }
            }
            // Cached with any unresolved record, so a later strict call throws even when the first
            // lookup was not strict.
            _dependencies.put(feature, dependencies);
        }
        if (strict && _unresolved.containsKey(feature))
        {
            throw new DependencyException("The feature set " + feature + " requires " + _unresolved.get(feature)
                                          + ", which is neither available nor installed.");
        }
        // A copy, so callers cannot change the cached list.
        return new ArrayList<FeatureSet>(_dependencies.get(feature));
    }
}
