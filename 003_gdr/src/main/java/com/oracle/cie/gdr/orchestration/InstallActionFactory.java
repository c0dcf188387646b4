package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.installation.Installer;

/**
 * Makes the install action managers of installations.
 */
public class InstallActionFactory
{
   /**
    * The manager of the install actions of an installer run by a patch.
    */
   public static InstallActionManager getPatchInstallActionManager(Installer installer)
   {
      // A new manager each call; nothing is shared between installs.
      return new InstallActionManager(installer);
   }
}
