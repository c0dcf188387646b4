package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.util.IObjectStore;

import java.util.Map;

/**
 * The environment of the string substitution run by a patch: the variables it starts from and
 * the permissions of the backups it makes.
 */
public interface StringSubsEnvHandler
{
   /**
    * Stores the variables of the environment in the object store.
    */
   void initVariables(IObjectStore objectStore);

   /**
    * Gives each backup file (value) the permissions of the file it was copied from (key); both
    * are absolute paths.
    */
   void fixBackupPermissions(Map<String, String> backupFiles);
}
