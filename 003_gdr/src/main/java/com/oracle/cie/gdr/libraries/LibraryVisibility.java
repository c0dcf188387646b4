package com.oracle.cie.gdr.libraries;

/**
 * Whether a library is a jar of its own (visible) or only material for other libraries that
 * explode it (none).
 */
public enum LibraryVisibility {

  none,
  visible;

  /**
   * none for "none"; any other visibility (public, missing) is visible.
   */
  public static LibraryVisibility getLibraryVisibility(String visibility) {
    // Case matters: "None" or "NONE" is visible.
    return "none".equals(visibility == null ? null : visibility.trim()) ? none : visible;
  }

  public boolean isNone() {
    return this == none;
  }
}
