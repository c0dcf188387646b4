package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Selection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One entry of a library placed in a home: the file or folder at fullPath (relative to the home,
 * with / separators; stagePath when it is read from a stage) that goes into the library, exploded
 * or referenced. Two locations are equal when they name the same path the same way, so an entry
 * reached through several includes is taken once.
 */
public class LibraryEntryLocation {

  private final LibraryEntry _entry;
  private final String _fullPath;
  private final String _stagePath;

  /**
   * The target (null for the jar of a feature set library), product home and home the entry was
   * found through are already part of its paths.
   */
  public LibraryEntryLocation(LibraryEntry entry, LibraryTarget target, String fullPath,
      String stagePath, String productHome, Home home) {
    _entry = entry;
    _fullPath = fullPath;
    _stagePath = stagePath;
  }

  public LibraryEntry getEntry() {
    return _entry;
  }

  public String getFullPath() {
    return _fullPath;
  }

  public String getStagePath() {
    return _stagePath;
  }

  public boolean isExplode() {
    return _entry.isExplode();
  }

  /**
   * The names inside the entry that are taken; empty means all.
   */
  public Collection<Selection> getIncludes() {
    // When the entry has no includes this returns a new empty list, so adding to it does not reach
    // the entry.
    return _entry.getIncludes() == null ? new ArrayList<Selection>() : _entry.getIncludes();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryEntryLocation)) {
      return false;
    }
    LibraryEntryLocation l = (LibraryEntryLocation) o;
    // The stage path is not compared. Include names are compared in order, so the same includes
    // listed in another order make unequal locations.
    return _fullPath.equals(l._fullPath) && isExplode() == l.isExplode()
        && _entry.isIncludeParent() == l._entry.isIncludeParent()
        && includeNames().equals(l.includeNames());
  }

  private Collection<String> includeNames() {
    Collection<String> names = new ArrayList<String>();
    for (Selection s : getIncludes()) {
      names.add(s.getName());
    }
    return names;
  }

  @Override
  public int hashCode() {
    // Hashing only the full path stays consistent with equals, which requires equal full paths.
    return _fullPath.hashCode();
  }

  @Override
  public String toString() {
    return _fullPath;
  }
}
