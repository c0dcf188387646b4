package oracle.sysman.nextgen.config;

/**
 * What OUIInstaller is asked to do: install a whole distribution, component archives, feature
 * sets or a feature archive, or clone an existing home.
 */
public enum InstallType {
  /**
   * fromName matches these names, so renaming a constant changes the accepted input.
   */
  Distribution, ComponentArchive, FeatureSet, FeatureArchive, Clone;

  public boolean isClone() {
    return this == Clone;
  }

  public boolean isFeatureArchive() {
    return this == FeatureArchive;
  }

  /**
   * The type of that name, in any letter case.
   */
  public static InstallType fromName(String name) {
    for (InstallType type : values()) {
      // Trimmed and compared without case, so " clone " gives Clone; null matches no name and
      // falls through to the exception.
      if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
        return type;
      }
    }
    // Keep this list in step with the constants.
    throw new IllegalArgumentException("Unknown INSTALL_TYPE " + name + "; expected one of Distribution,"
        + " ComponentArchive, FeatureSet, FeatureArchive, Clone");
  }
}
