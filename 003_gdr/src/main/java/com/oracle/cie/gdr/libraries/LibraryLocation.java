package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One step of the search for the entries of a feature set library: an include of that library,
 * looked up in one target holder. All steps of one search share the result set and the cycle
 * checks.
 */
public class LibraryLocation {

  private final LibraryType _type;
  private final FeatureLibraryInclude _include;
  private final LibraryVersion _version;
  private final LibraryTargetHolder _holder;
  /**
   * The entry set and both cycle maps are shared by every step of one search. Additions made in
   * one step are seen by all.
   */
  private final Set<LibraryEntryLocation> _entryLocations;
  private final Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> _cycleCheck;
  private final Map<FeatureLibraryInclude, Set<LibraryTargetHolder>> _globalCycleCheck;

  public LibraryLocation(LibraryType type, FeatureLibraryInclude include, LibraryVersion version,
      LibraryTargetHolder holder, Set<LibraryEntryLocation> entryLocations,
      Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> cycleCheck,
      Map<FeatureLibraryInclude, Set<LibraryTargetHolder>> globalCycleCheck) {
    _type = type;
    _include = include;
    _version = version;
    _holder = holder;
    _entryLocations = entryLocations;
    _cycleCheck = cycleCheck;
    _globalCycleCheck = globalCycleCheck;
  }

  /**
   * The type of the library being built.
   */
  public LibraryType getType() {
    return _type;
  }

  public FeatureLibraryInclude getInclude() {
    return _include;
  }

  public String getName() {
    // This is the only getter that tolerates a null include. The others would throw on one.
    return _include == null ? null : _include.getName();
  }

  public LibraryVersion getVersion() {
    return _version;
  }

  public LibraryTargetHolder getHolder() {
    return _holder;
  }

  /**
   * Whether the include names a feature set library rather than a component library.
   */
  public boolean isFeature() {
    return _include.isFeature();
  }

  /**
   * Whether the include is looked up in every feature set of the home rather than in the
   * feature sets the holder depends on.
   */
  public boolean isGlobal() {
    return _include.isGlobal();
  }

  /**
   * Whether the contents of the included library go into the library; otherwise its jar is
   * referenced. Without a value, a manifest library references and any other explodes.
   */
  public boolean getExplode() {
    // An explicit include value always wins over the default drawn from the library type.
    return _include.getExplode() == null ? !_type.isManifest() : _include.getExplode();
  }

  public boolean getIgnoreVersion() {
    return _include.getIgnoreVersion();
  }

  /**
   * A manifest library references jars of any type.
   */
  public boolean getIgnoreType() {
    // This depends on the type of the library being built, not on the include.
    return _type.isManifest();
  }

  /**
   * An include without a version takes the library of that name whatever its version.
   */
  public boolean isSingleton() {
    return StringUtil.isNullOrEmpty(_include.getVersion(), true);
  }

  public Set<LibraryEntryLocation> getEntryLocations() {
    return _entryLocations;
  }

  public void addEntryLocation(LibraryEntryLocation entryLocation) {
    _entryLocations.add(entryLocation);
  }

  /**
   * The keys of the holder's component libraries of that name.
   */
  public Collection<LibraryKey> getLibraryKeys(String name) {
    return byName(_holder.getLibraryKeys(), name);
  }

  /**
   * The keys of the holder's feature set libraries of that name.
   */
  public Collection<LibraryKey> getFeatureLibraryKeys(String name) {
    return byName(_holder.getFeatureLibraryKeys(), name);
  }

  private static Collection<LibraryKey> byName(Collection<LibraryKey> keys, String name) {
    List<LibraryKey> found = new ArrayList<LibraryKey>();
    for (LibraryKey key : keys) {
      // Names must match exactly. Version and type are not considered here.
      if (key.getName().equals(name)) {
        found.add(key);
      }
    }
    return found;
  }

  public List<LibraryTarget> getLibraryTargets(LibraryKey key) {
    List<LibraryTarget> targets = _holder.getLibraryTargets(key);
    // A key with no targets gives a new empty list rather than null.
    return targets == null ? new ArrayList<LibraryTarget>() : targets;
  }

  public FeatureLibrary getFeatureLibrary(LibraryKey key) {
    return _holder.getFeatureLibrary(key);
  }

  public String getProductHome(FeatureLibrary library, Mode mode) {
    return _holder.getProductHome(library, mode);
  }

  public Set<LibraryTargetHolder> getDependencies() {
    return _holder.getDependencies();
  }

  public Map<FeatureLibraryInclude, Set<FeatureLibraryInclude>> getCycleCheck() {
    return _cycleCheck;
  }

  public Map<FeatureLibraryInclude, Set<LibraryTargetHolder>> getGlobalCycleCheck() {
    return _globalCycleCheck;
  }

  /**
   * Records that the include was looked up in the holder; globalCheck is the set already kept
   * for the include, or null.
   */
  public void addToGlobalCycleCheck(Set<LibraryTargetHolder> globalCheck, LibraryTargetHolder holder) {
    // The holder is recorded so a global include is not searched again in the same holder. A set
    // created here is stored, so later steps find it.
    if (globalCheck == null) {
      globalCheck = _globalCycleCheck.get(_include);
    }
    if (globalCheck == null) {
      globalCheck = new HashSet<LibraryTargetHolder>();
      _globalCycleCheck.put(_include, globalCheck);
    }
    globalCheck.add(holder);
  }
}
