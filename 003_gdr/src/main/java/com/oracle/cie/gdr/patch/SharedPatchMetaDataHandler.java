package com.oracle.cie.gdr.patch;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.Patch;

/**
 * What the metadata handlers of an upgrade patch share: the patch and its handler, and the
 * sessions a patch adds to and removes from the registry entries (T) of the metadata it changes.
 */
public abstract class SharedPatchMetaDataHandler<T extends BaseInfoReference>
{
   private final InternalPatchHandler _patchHandler;
   /**
    * Not final: setPatch lets the handler be reused for another patch.
    */
   private Patch _patch;

   protected SharedPatchMetaDataHandler(InternalPatchHandler patchHandler, Patch patch)
   {
      _patchHandler = patchHandler;
      _patch = patch;
   }

   public InternalPatchHandler getPatchHandler()
   {
      return _patchHandler;
   }

   public Patch getPatch()
   {
      return _patch;
   }

   public void setPatch(Patch patch)
   {
      _patch = patch;
   }

   protected RegistryHelper getRegistryHelper()
   {
      // The helper is looked up by the class loader of the home.
      return RegistryHelper.getInstance(getPatchHandler().getHome().getClassLoader());
   }

   /**
    * Reads the metadata loaded from the patch against the home.
    */
   protected abstract void analyzeUpgradePatches() throws GdrException, IOException, DataHandlerException;

   public abstract void applyUpgradePatches() throws GdrException, IOException, DataHandlerException;

   public abstract void rollbackUpgradePatches() throws GdrException, IOException, DataHandlerException;

   /**
    * Undoes an install made by the patch being rolled back.
    */
   protected abstract void performInstallationRollback(T registryInfo) throws GdrException;

   /**
    * Undoes a deinstall made by the patch being rolled back.
    */
   protected abstract void performDeinstallationRollback(T registryInfo) throws GdrException;

   /**
    * Compares the version of the registry entry with the given one.
    */
   protected int compareVersions(T registryInfo, String versionB, String patchLevelB)
   {
      // The entry gets no patch level, so it counts as "0" when the versions are equal.
      return compareVersions(registryInfo.getVersion(), null, versionB, patchLevelB);
   }

   /**
    * Compares versions, then patch levels; a blank patch level counts as "0".
    */
   protected static int compareVersions(String versionA, String patchLevelA, String versionB, String patchLevelB)
   {
      int result = VersionHelper.compare(versionA, versionB);
      if (result == 0)
      {
         // Patch levels are compared only when versions are equal; blank or whitespace-only levels
         // become "0" and others are trimmed.
         result = VersionHelper.compare(StringUtil.isNullOrEmpty(patchLevelA, true) ? "0" : patchLevelA.trim(),
                                        StringUtil.isNullOrEmpty(patchLevelB, true) ? "0" : patchLevelB.trim());
      }
      return result;
   }

   /**
    * The installed entries of the given name whose version matches the regular expression.
    */
   protected List<T> getMatchingInstalledRegistryInfos(List<T> registryInfos, String name, String versionPattern)
   {
      List<T> matching = new ArrayList<T>();
      for (T info : registryInfos)
      {
         // Entries without a version are skipped; String.matches must match the whole version, not
         // a part of it.
         if (name.equals(info.getName()) && info.getVersion() != null && info.getVersion().matches(versionPattern)
                  && info.getStatus().isInstalled())
         {
            matching.add(info);
         }
      }
      return matching;
   }

   /**
    * Adds a session of the patch to each entry older than the given version and patch level, and
    * returns the sessions added with their entries.
    */
   protected Map<SessionInfo, T> applyPatchRegistryInfo(List<T> registryInfos, String version, String patchLevel)
            throws GdrException
   {
      // Keeps the order of registryInfos in the result.
      Map<SessionInfo, T> updated = new LinkedHashMap<SessionInfo, T>();
      for (T info : registryInfos)
      {
         // Only entries strictly older get a session; equal or newer ones are left as they are.
         if (compareVersions(info, version, patchLevel) < 0)
         {
            // Each entry gets its own session from copy(), so a change to one leaves the others
            // unchanged.
            SessionInfo sessionInfo = getPatchHandler().getRegistrySession().copy();
            // The UPI is stored twice; rollbackPatchRegistryInfo finds the sessions by it.
            sessionInfo.addPatchId(getPatch().getPatchUpi());
            sessionInfo.setOriginatingPatchId(getPatch().getPatchUpi());
            sessionInfo.setVersion(version);
            // A blank patch level leaves the session's level unset.
            if (!StringUtil.isNullOrEmpty(patchLevel, true))
            {
               sessionInfo.setPatchLevel(patchLevel);
            }
            info.addSession(sessionInfo, false);
            updated.put(sessionInfo, info);
         }
      }
      return updated;
   }

   /**
    * As above; with updatePatchLevel the component entries also take the patch level, and the
    * sessions keep the level they had before.
    */
   protected Map<SessionInfo, T> applyPatchRegistryInfo(List<T> registryInfos, String version, String patchLevel,
                                                        boolean updatePatchLevel) throws GdrException
   {
      Map<SessionInfo, T> updated = applyPatchRegistryInfo(registryInfos, version, patchLevel);
      if (updatePatchLevel)
      {
         for (Map.Entry<SessionInfo, T> entry : updated.entrySet())
         {
            if (entry.getValue() instanceof ComponentInfo)
            {
               ComponentInfo componentInfo = (ComponentInfo) entry.getValue();
               // The previous level is kept only when the entry had one; rollback otherwise has
               // none to restore.
               if (!StringUtil.isNullOrEmpty(componentInfo.getPatchLevel(), true))
               {
                  entry.getKey().setPreviousPatchLevel(componentInfo.getPatchLevel());
               }
               // Set even when patchLevel is blank, which clears the entry's level.
               componentInfo.setPatchLevel(patchLevel);
            }
         }
      }
      return updated;
   }

   /**
    * Removes the sessions of the patch from the entries. An install of the patch is undone and
    * the entry marked not installed, a deinstall undone and the entry marked installed; entries
    * that lost an upgrade or patch session are returned for the caller to restore.
    */
   protected List<RolledBackRegistryInfo> rollbackPatchRegistryInfo(List<T> registryInfos) throws GdrException
   {
      String upi = getPatch().getPatchUpi();
      List<RolledBackRegistryInfo> rolledBack = new ArrayList<RolledBackRegistryInfo>();
      for (T info : registryInfos)
      {
         // Works on a copy of the list and writes it back only when a session of the patch was
         // removed; other entries are untouched.
         List<SessionInfo> sessions = new ArrayList<SessionInfo>(info.getSessions());
         List<SessionInfo> removed = new ArrayList<SessionInfo>();
         for (Iterator<SessionInfo> it = sessions.iterator(); it.hasNext();)
         {
            SessionInfo sessionInfo = it.next();
            if (sessionInfo.getPatchIdsSet().contains(upi))
            {
               it.remove();
               removed.add(sessionInfo);
            }
         }
         if (removed.isEmpty())
            continue;
         info.setSessions(sessions);
         for (SessionInfo sessionInfo : removed)
         {
            if (sessionInfo.getAction() == SessionAction.install)
            {
               // The install is undone first, then the entry marked not installed.
               performInstallationRollback(info);
               info.setStatus(Status.notinstalled);
            }
            else if (sessionInfo.getAction() == SessionAction.deinstall)
            {
               performDeinstallationRollback(info);
               info.setStatus(Status.installed);
            }
            else
            {
               // Other actions, such as upgrade or patch, are left to the caller; an entry appears
               // once for each such session removed.
               rolledBack.add(new RolledBackRegistryInfo(info, sessionInfo));
            }
         }
      }
      return rolledBack;
   }

   /**
    * A registry entry that lost an upgrade or patch session in a rollback, with that session.
    */
   public class RolledBackRegistryInfo
   {
      private final T _registryInfo;
      private final SessionInfo _sessionInfo;

      public RolledBackRegistryInfo(T registryInfo, SessionInfo sessionInfo)
      {
         _registryInfo = registryInfo;
         _sessionInfo = sessionInfo;
      }

      public T getRegistryInfo()
      {
         return _registryInfo;
      }

      public SessionInfo getSessionInfo()
      {
         return _sessionInfo;
      }
   }
}
