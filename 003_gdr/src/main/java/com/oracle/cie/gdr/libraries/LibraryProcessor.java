package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.installation.InstallerWrapper;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * Builds the libraries of one feature set and its components with the handler of each library
 * type (only the types of the regeneration run, when it names some).
 */
public class LibraryProcessor {

  private LibraryProcessor() {
  }

  public static void process(LibraryTargetHolder holder, Home home, InstallerWrapper installerWrapper, Mode mode)
      throws GdrException {
    for (LibraryType type : LibraryType.values()) {
      // The none type is never built, and neither are types the regeneration run does not target.
      if (type.isNone() || !RegenerationHelper.getInstance().isTargetLibraryType(type)) {
        continue;
      }
      LibraryHandler handler;
      try {
        handler = type.getHandler();
      } catch (ReflectiveOperationException e) {
        throw new LibraryHandlerException("No handler for libraries of type " + type, e);
      }
      // The home, installer wrapper and mode must be set before handle.
      handler.setHome(home);
      handler.setInstallerWrapper(installerWrapper);
      handler.setMode(mode);
      handler.handle(holder);
    }
  }
}
