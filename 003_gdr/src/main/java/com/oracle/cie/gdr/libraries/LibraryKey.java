package com.oracle.cie.gdr.libraries;

/**
 * Identifies a library by name, version and type. Two components (or feature sets) may define
 * the same key; the library targets of a key are all the definitions found for it.
 */
public class LibraryKey {

  private final String _name;
  private final LibraryVersion _version;
  private final LibraryType _type;
  private final LibraryVisibility _visibility;
  private final boolean _ignoreVersion;
  private final boolean _ignoreType;

  /**
   * A library without a version matches an include of any version.
   */
  public LibraryKey(String name, String version, String type, String visibility, boolean ignoreType) {
    _name = name;
    _version = new LibraryVersion(version);
    _type = LibraryType.getLibraryType(type);
    _visibility = LibraryVisibility.getLibraryVisibility(visibility);
    // A blank version is treated as no version.
    _ignoreVersion = _version.isEmpty();
    _ignoreType = ignoreType;
  }

  public String getName() {
    return _name;
  }

  public LibraryVersion getLibraryVersion() {
    return _version;
  }

  public LibraryType getType() {
    return _type;
  }

  public LibraryVisibility getVisibility() {
    return _visibility;
  }

  public boolean getIgnoreVersion() {
    return _ignoreVersion;
  }

  public boolean getIgnoreType() {
    return _ignoreType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LibraryKey)) {
      return false;
    }
    LibraryKey k = (LibraryKey) o;
    // Visibility and the ignore flags are not part of equality, so keys differing only in those
    // are the same key.
    return _name.equals(k._name) && _version.equals(k._version) && _type == k._type;
  }

  @Override
  public int hashCode() {
    // The version is left out of the hash, so keys differing only in version share a bucket. This
    // remains consistent with equals.
    return _name.hashCode() * 31 + _type.hashCode();
  }

  @Override
  public String toString() {
    return _name + (_version.isEmpty() ? "" : ":" + _version) + " (" + _type + ")";
  }
}
