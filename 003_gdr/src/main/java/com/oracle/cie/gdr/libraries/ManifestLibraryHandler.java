package com.oracle.cie.gdr.libraries;

/**
 * Builds manifest libraries: jars holding only a manifest whose Class-Path references every
 * entry.
 */
public class ManifestLibraryHandler extends JarLibraryHandler {

  @Override
  public LibraryType getLibraryType() {
    return LibraryType.manifest;
  }

  /**
   * Reuses the jar handler's build; only this switch differs.
   */
  @Override
  protected boolean isManifestOnly() {
    return true;
  }
}
