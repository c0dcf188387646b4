package com.oracle.cie.gdr.orchestration;

import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * The install actions of an installer, run in order by its executor: start the install, then
 * complete it.
 */
public class InstallActionManager
{
   /**
    * Runs the install actions.
    */
   public interface InstallActionExecutor
   {
      void execute() throws InstallActionException;
   }

   private final Installer _installer;

   public InstallActionManager(Installer installer)
   {
      _installer = installer;
   }

   public InstallActionExecutor getInstallActionExecutor()
   {
      return new InstallActionExecutor()
      {
         public void execute() throws InstallActionException
         {
            try
            {
               // completeInstall only runs when startInstall did not throw.
               _installer.startInstall();
               _installer.completeInstall();
            }
            catch (GdrException e)
            {
               // Only GdrException is wrapped; runtime exceptions pass through.
               throw new InstallActionException("Installation into " + _installer.getHomeDir() + " failed.", e);
            }
         }
      };
   }
}
