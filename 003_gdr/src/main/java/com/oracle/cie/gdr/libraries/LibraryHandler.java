package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * Builds the libraries of one type for the feature sets and components of a target holder.
 */
public interface LibraryHandler {

  LibraryType getLibraryType();

  void setHome(Home home);

  void setInstallerWrapper(InstallerWrapper installerWrapper);

  void setMode(Mode mode);

  /**
   * LibraryProcessor sets the home, installer wrapper and mode before calling this.
   */
  void handle(LibraryTargetHolder holder) throws GdrException;
}
