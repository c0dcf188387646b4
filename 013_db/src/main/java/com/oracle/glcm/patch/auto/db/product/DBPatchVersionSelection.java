/*
 * Works out the version string used to pick patch automations, starting from the version of the
 * configuration graph's root target. When no Grid Infrastructure or SIHA home is active, a
 * database home or database whose version differs from the root can replace it, chosen with help
 * from the primary patch's version. getPrimaryPatchVersion drives the flow, and keeps the result
 * only if it starts with a prefix in supportedVersions. Version comparisons go through
 * formattedVersion, so a five-part version equals its first four parts.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

public class DBPatchVersionSelection
{
  private java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DBPatchVersionSelection.class.getName());

  boolean higherOplanVersion                        = false;
   /**
    * Prefixes accepted by getPrimaryPatchVersion. A version qualifies when it starts with any
    * entry, so the list order only changes how soon the loop stops, not the result.
    */
   private static ArrayList<String>    supportedVersions = new ArrayList<String>();
    static
    {
    supportedVersions.add("26.1");
      supportedVersions.add("26.0");
      supportedVersions.add("23.0");
      supportedVersions.add("23.1");
      supportedVersions.add("23.2");
      supportedVersions.add("23.3");
      supportedVersions.add("23.4");
      supportedVersions.add("23.5");
      supportedVersions.add("23.6");
      supportedVersions.add("21.0");
      supportedVersions.add("21.1");
      supportedVersions.add("21.2");
      supportedVersions.add("20.0");
      supportedVersions.add("20.1");
      supportedVersions.add("20.2");
      supportedVersions.add("20.3");
      supportedVersions.add("19.0");
      supportedVersions.add("19.1");
      supportedVersions.add("18.0");
      supportedVersions.add("18.1");

      supportedVersions.add("12.2");
      supportedVersions.add("12.1.0.2");
      supportedVersions.add("12.1.0.1");
      supportedVersions.add("11.2.0.4");
      supportedVersions.add("11.2.0.3");
      supportedVersions.add("11.2.0.2"); 
    }
    
  public String getPrimaryPatchVersion()
  {
    logger.config("Searching for automations for the patches");
    String version      = getConfigRootVersion();
    String patchVersion = getPatchVersion();
    // Non-null only when no GI or SIHA home is active and some database version differs from the
    // root. It throws PatchPlanException when several differ and no patch version is known.
    String oldDBVersion = getOldDBVersionIfPatchingOnlyDB(version, patchVersion);
    if (oldDBVersion != null) {
      version = formattedVersion(oldDBVersion);
    }
    String primaryVersion = null;
    for (String ver : supportedVersions)
    {
      if (version.startsWith(ver))
      {
        primaryVersion = version;
        break;
      }
    }

    logger.fine("Primary patch version ::" + primaryVersion);
    return primaryVersion;
  }

  public boolean isEngSysPatch()
  {
    PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
    return patch instanceof EngineeredSystemPatch;
  }

  protected String getConfigRootVersion()
  {
    AbstractBaseTarget root = PatchPlanner.getInstance().getConfigGraph().getRootVertex();
    // The assert runs only with assertions enabled. Otherwise a root with a null version simply
    // returns null here.
    assert root != null && root.getVersion() != null;
    logger.info("Found " + root + " with version: " + root.getVersion());
    return root.getVersion();
  }

  /**
   * Collects the versions of non-skipped database homes and databases whose formatted version
   * differs from the formatted root version. Any crs or siha home not marked for skip makes the
   * result null, so the root version is kept. Otherwise an empty set gives null, a single entry
   * gives that entry, and several entries give the one that matches the patch version.
   */
  private String getOldDBVersionIfPatchingOnlyDB(String rootVersion, String patchVersion)
  {
    boolean isGIOrSIHAAvailable = false;
    String  oldDBVersion        = null;
    Set<String> setOfOldDBVersion = new HashSet<String>();
    
    for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph().getSystemInstance().getEntities())
    {
      if (bc instanceof OracleHome)
      {
        OracleHome oh = (OracleHome)bc;
        if (oh.getHomeType().equals("crs")) {
          if (!DBCommandUtils.isGIMarkedForSkip()) {
            isGIOrSIHAAvailable = true;
          }
        } else if (oh.getHomeType().equals("siha")) {
          if (!DBCommandUtils.isSIHAMarkedForSkip()) {
            isGIOrSIHAAvailable = true;
          }
        } else if (oh.getHomeType().equals("rac") || oh.getHomeType().equals("sidb")) {
          // Homes carrying a SkipTargetCookie are left out. For the rest, only the version of the
          // first top-level OUI component, read through OiiiVersion, is compared.
          if(oh.getProperty(SkipTargetCookie.class)==null)
          {
            OUIComponent ouiComp = null;
            List<OUIComponent> ouiCompList = oh.getTopLevelOUI();
            if(ouiCompList != null && !ouiCompList.isEmpty()) {
              ouiComp = oh.getTopLevelOUI().get(0);
            }
            if(ouiComp != null) {
              String dbHomeVersion = new OiiiVersion(ouiComp.getVersion()).getVerString();
              if (!formattedVersion(rootVersion).equals(formattedVersion(dbHomeVersion))) {
                  setOfOldDBVersion.add(dbHomeVersion);
               }
            }
          }
        }
      }
       // Database entities are checked independently of homes. A differing version can therefore
       // come from both a home and a database, and the set merges identical strings.
       if (bc instanceof RACDatabase){
        RACDatabase racDB = (RACDatabase) bc;
        if(racDB.getVersion() != null && racDB.getProperty(SkipTargetCookie.class)==null) {
          if (!formattedVersion(rootVersion).equals(formattedVersion(racDB.getVersion()))) {
            setOfOldDBVersion.add(racDB.getVersion());
          }
        }
      }        
      if (bc instanceof SIDatabase){
        SIDatabase sidb = (SIDatabase) bc;
        if(sidb.getVersion() != null && sidb.getProperty(SkipTargetCookie.class)==null) {
          if (!formattedVersion(rootVersion).equals(formattedVersion(sidb.getVersion()))) {
            setOfOldDBVersion.add(sidb.getVersion());
          }
        }
      }
    }
    if (!isGIOrSIHAAvailable)
    {
      if(setOfOldDBVersion.size() > 1) {
        if(patchVersion == null) {
          logger.severe("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
          throw new PatchPlanException("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
        } else {
          oldDBVersion = getDBVersionMatchingPatchVersion(patchVersion, setOfOldDBVersion);
        }
      } else if(setOfOldDBVersion.size() == 1) {
          oldDBVersion = (String) setOfOldDBVersion.toArray()[0];
      }
    }
    return oldDBVersion;
  }
  
  private String getDBVersionMatchingPatchVersion(String patchVersion, Set<String> setOfDBVersion) {
    String version = null;
    String[] listOfVersion = new String[setOfDBVersion.size()];
    setOfDBVersion.toArray(listOfVersion);
    for ( String ver : listOfVersion) {
      if(formattedVersion(patchVersion).equals(formattedVersion(ver))) {
        version = ver;
      }
    }
    return version;
  }

  /**
   * For an engineered-system patch or a bundle, returns the version of the first sub-patch that
   * has one, or null if none does. For any other package, returns the package's own version.
   */
  private String getPatchVersion()
  {
    String version = null;
    PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
    if (patch instanceof EngineeredSystemPatch)
    {
      List<GenericPatch> subPatches = ((EngineeredSystemPatch)patch).getSubPatches();
      Iterator iterator = subPatches.iterator();
      GenericPatch subPatch;
      do
      {
        if (!iterator.hasNext())
          return version;
        subPatch = (GenericPatch)iterator.next();
      }
      while (subPatch.getVersion() == null);
      version = subPatch.getVersion();
    }
    else if (patch instanceof PatchBundle)
    {
      List<GenericPatch> subPatches = ((PatchBundle)patch).getSubPatches();
      Iterator iterator = subPatches.iterator();
      GenericPatch subPatch;
      do
      {
        if (!iterator.hasNext())
          return version;
        subPatch = (GenericPatch)iterator.next();
      }
      while (subPatch.getVersion() == null);
      version = subPatch.getVersion();
    }
    else
    {
      version = patch.getVersion();
    }

    return version;
  }
  
  /**
   * Drops the last component of a five-part version so it compares equal to the four-part form,
   * for example 12.2.0.1.0 becomes 12.2.0.1. Any other number of parts is returned unchanged. The
   * argument must be non-null.
   */
  private String formattedVersion(String version){
    String formattedVersion = version; 
    if (formattedVersion.split("\\.").length == 5) {
      int index = version.lastIndexOf(".");
      formattedVersion = version.substring(0, index);
    }
    return formattedVersion;
  }
}
