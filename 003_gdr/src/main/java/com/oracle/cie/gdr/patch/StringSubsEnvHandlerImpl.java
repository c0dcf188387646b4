package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.util.IObjectStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * String substitution environment of a home: ORACLE_HOME is the home, plus any other variables
 * given.
 */
public class StringSubsEnvHandlerImpl implements StringSubsEnvHandler
{
   private static final Logger _log = Logger.getLogger(StringSubsEnvHandlerImpl.class.getName());

   private final String _oracleHome;
   private final Map<String, String> _variables;

   /**
    * @param oracleHome the absolute path of the home
    * @param variables further variables, may be null
    */
   public StringSubsEnvHandlerImpl(String oracleHome, Map<String, String> variables)
   {
      _oracleHome = oracleHome;
      // The further variables may be null; initVariables then stores only ORACLE_HOME.
      _variables = variables;
   }

   @Override
   public void initVariables(IObjectStore objectStore)
   {
      // ORACLE_HOME is stored before the further variables, so it is always set, even when there
      // are none.
      objectStore.storeObject("ORACLE_HOME", _oracleHome);
      if (_variables != null)
      {
         objectStore.storeAll(_variables);
      }
   }

   /**
    * Copies the POSIX permissions where the file system has them; a failure is only logged.
    */
   @Override
   public void fixBackupPermissions(Map<String, String> backupFiles)
   {
      // A null map means there are no backups, so there is nothing to do.
      if (backupFiles == null)
         return;
      for (Map.Entry<String, String> entry : backupFiles.entrySet())
      {
         Path original = Paths.get(entry.getKey());
         Path backup = Paths.get(entry.getValue());
         try
         {
            // A pair whose original or backup is missing is skipped without a warning. A file
            // system without the "posix" view copies nothing.
            if (Files.exists(original) && Files.exists(backup)
                     && original.getFileSystem().supportedFileAttributeViews().contains("posix"))
            {
               Files.setPosixFilePermissions(backup, Files.getPosixFilePermissions(original));
            }
         }
         catch (IOException | UnsupportedOperationException e)
         {
            _log.log(Level.WARNING, "Failed to set the permissions of " + backup, e);
         }
      }
   }
}
