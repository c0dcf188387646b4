package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;

/**
 * Holds the lock on the registry of a home while a patch changes it. The registry is locked on
 * first use; unlocking either persists the changes or puts back the registry as it was when it
 * was locked.
 */
public class PatchLockedRegistryHandler
{
   private final Home _home;
   private Registry _lockedRegistry;
   private Registry _original;

   public PatchLockedRegistryHandler(Home home)
   {
      _home = home;
   }

   public Registry getLockedRegistry() throws GdrException
   {
      // Locks only once; later calls return the same registry until it is unlocked.
      if (_lockedRegistry == null)
      {
         try
         {
            _lockedRegistry = _home.lockRegistry();
            // Taken right after locking, so a later unlock without persistChanges restores the
            // state at lock time.
            _original = _lockedRegistry.copy();
         }
         catch (IOException | DataHandlerException e)
         {
            throw new GdrException("Unable to lock the registry of home " + _home, e);
         }
      }
      return _lockedRegistry;
   }

   /**
    * Releases the lock, if held. Without persistChanges the registry gets back its content from
    * the time it was locked before it is released.
    */
   public void unlockRegistry(boolean persistChanges) throws GdrException
   {
      if (_lockedRegistry != null)
      {
         if (!persistChanges)
         {
            // Only distributions and sessions are restored; anything else changed on the registry
            // stays.
            _lockedRegistry.setDistributions(_original.getDistributions());
            _lockedRegistry.setSessions(_original.getSessions());
         }
         // Cleared before unlocking, so a second call does nothing and a failed unlock is not
         // tried again by it.
         _lockedRegistry = null;
         _original = null;
         try
         {
            _home.unlockRegistry();
         }
         catch (IOException | DataHandlerException e)
         {
            throw new GdrException("Unable to unlock the registry of home " + _home, e);
         }
      }
   }
}
