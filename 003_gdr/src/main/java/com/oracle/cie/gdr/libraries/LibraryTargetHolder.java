package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.RegenerationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The libraries of one feature set in a home: those of its components (library targets, by key)
 * and its own feature set libraries, with the holders of the feature sets it depends on.
 */
public class LibraryTargetHolder {

  /**
   * Null is allowed here: the holder then has no feature set libraries.
   */
  private final FeatureSet _feature;
  private final Set<LibraryTargetHolder> _dependencies;
  private final Set<Component> _components;
  private final DirectoryMap _dirMap;
  private final Home _home;
  /**
   * Insertion order is kept: the order of the components, then of each component's libraries.
   */
  private final Map<LibraryKey, List<LibraryTarget>> _targets = new LinkedHashMap<LibraryKey, List<LibraryTarget>>();
  private final Map<LibraryKey, FeatureLibrary> _featureLibraries = new LinkedHashMap<LibraryKey, FeatureLibrary>();

  public LibraryTargetHolder(FeatureSet feature, Set<LibraryTargetHolder> dependencies,
      Set<Component> components, DirectoryMap dirMap, Home home) {
    _feature = feature;
    // Null dependencies or components become empty sets, so the loops below need no null checks.
    _dependencies = dependencies == null ? new LinkedHashSet<LibraryTargetHolder>() : dependencies;
    _components = components == null ? new LinkedHashSet<Component>() : components;
    _dirMap = dirMap;
    _home = home;
    // Libraries sharing a key in several components collect in one list, in component order.
    for (Component component : _components) {
      if (component.getLibraries() == null) {
        continue;
      }
      for (Library library : component.getLibraries()) {
        LibraryKey key = new LibraryKey(library.getName(), library.getVersion(), library.getType(),
            library.getVisibility(), false);
        List<LibraryTarget> targets = _targets.get(key);
        if (targets == null) {
          targets = new ArrayList<LibraryTarget>();
          _targets.put(key, targets);
        }
        targets.add(new LibraryTarget(component, library, dirMap, home));
      }
    }
    // Feature set libraries with the same key keep only the last one.
    if (feature != null && feature.getLibraries() != null) {
      for (FeatureLibrary library : feature.getLibraries()) {
        _featureLibraries.put(new LibraryKey(library.getName(), library.getVersion(), library.getType(),
            library.getVisibility(), false), library);
      }
    }
  }

  public FeatureSet getFeature() {
    return _feature;
  }

  public Set<LibraryTargetHolder> getDependencies() {
    return _dependencies;
  }

  public Home getHome() {
    return _home;
  }

  /**
   * The keys of the component libraries.
   */
  public Collection<LibraryKey> getLibraryKeys() {
    return _targets.keySet();
  }

  public List<LibraryTarget> getLibraryTargets(LibraryKey key) {
    return _targets.get(key);
  }

  /**
   * The keys of the feature set's own libraries.
   */
  public Collection<LibraryKey> getFeatureLibraryKeys() {
    return _featureLibraries.keySet();
  }

  public FeatureLibrary getFeatureLibrary(LibraryKey key) {
    return _featureLibraries.get(key);
  }

  /**
   * The folder of a feature set library relative to the home: the one mapped to its symbol, else
   * the product home of one of the feature set's components, else that of a feature set it
   * depends on; null when none can be found.
   */
  public String getProductHome(FeatureLibrary library, Mode mode) {
    return getProductHome(library == null ? null : library.getSymbol(), new LinkedHashSet<LibraryTargetHolder>());
  }

  /**
   * The seen set is shared by every branch, so dependency cycles end and a holder reached twice is
   * searched once.
   */
  private String getProductHome(String symbol, Set<LibraryTargetHolder> seen) {
    seen.add(this);
    // A non-blank symbol decides alone: its result is returned even when null, without trying the
    // components.
    if (symbol != null && !symbol.trim().isEmpty()) {
      return LibraryTarget.getProductHome(null, symbol, _dirMap);
    }
    String productHome = null;
    for (Component component : _components) {
      productHome = LibraryTarget.getProductHome(component, null, _dirMap);
      if (productHome != null) {
        return productHome;
      }
    }
    for (LibraryTargetHolder dependency : _dependencies) {
      if (!seen.contains(dependency)) {
        // Dependencies are searched without a symbol, so only their components and their own
        // dependencies count.
        productHome = dependency.getProductHome(null, seen);
        if (productHome != null) {
          return productHome;
        }
      }
    }
    return null;
  }

  /**
   * True when a patch changed the metadata of the feature set or of one of its components in
   * this run.
   */
  public boolean needsRegeneration() {
    if (RegenerationHelper.getInstance().isModified(_feature)) {
      return true;
    }
    // The first modified component ends the search.
    for (Component component : _components) {
      if (RegenerationHelper.getInstance().isModified(component)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return String.valueOf(_feature);
  }
}
