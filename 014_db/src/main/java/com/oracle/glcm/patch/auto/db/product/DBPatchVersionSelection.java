/*
 * Works out which product version the current patch plan should be automated for.
 * getPrimaryPatchVersion starts from the version of the configuration graph's root. When no GI
 * (crs) or SIHA home is patched, that version is replaced by the differing version of unskipped DB
 * homes and databases, using the primary patch's version to choose among several. The result is
 * kept only if it starts with a supported version prefix. All data comes from the PatchPlanner
 * singleton, so its config graph and patch bag must be filled before any call.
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
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.oii.oiii.OiiiVersion;

public class DBPatchVersionSelection {

  private Logger logger = Logger.getLogger(DBPatchVersionSelection.class.getName());
  boolean higherOplanVersion = false;

  /**
   * Version prefixes matched with startsWith in list order; the full version string is returned,
   * not the matched prefix.
   */
  private static ArrayList<String> supportedVersions;

  static {
    supportedVersions = new ArrayList<String>();
    supportedVersions.add("23.0");
    supportedVersions.add("23.1");
    supportedVersions.add("23.2");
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

  /**
   * Finds the primary patch version from the version of the configuration root. If no GI or SIHA
   * home is patched, the version of the patched sidb or racdb homes is used instead.
   *
   * @return the primary version if it is a supported version, else null.
   */
  public String getPrimaryPatchVersion() {
    logger.config("Searching for automations for the patches");
    String version = getConfigRootVersion();
    String patchVersion = getPatchVersion();
    String oldDBVersion = getOldDBVersionIfPatchingOnlyDB(version, patchVersion);
    if (oldDBVersion != null) {
      version = formattedVersion(oldDBVersion);
    }
    String primaryVersion = null;
    for (String ver : supportedVersions) {
      if (version.startsWith(ver)) {
        primaryVersion = version;
        break;
      }
    }
    logger.fine("Primary patch version ::" + primaryVersion);
    return primaryVersion;
  }

  /**
   * True only when the primary patch package is an EngineeredSystemPatch.
   */
  public boolean isEngSysPatch() {
    PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
    if (patch instanceof EngineeredSystemPatch) {
      return true;
    }

    return false;

  }

  protected String getConfigRootVersion() {
    AbstractBaseTarget root = PatchPlanner.getInstance().getConfigGraph()
        .getRootVertex();
    // This assertion requires the root to have a version, since the value is returned and then
    // used.
    assert (root != null && root.getVersion() != null);
    logger.info("Found " + root + " with version: " + root.getVersion());
    return root.getVersion();
  }

  /*
   * Returns the version of the DB homes and databases that differs from the root version when no
   * GI or SIHA home is patched, otherwise null. If several such versions exist, the one matching
   * the patch version is chosen.
   */
  private String getOldDBVersionIfPatchingOnlyDB(String rootVersion, String patchVersion) {


    // Any crs or siha home not marked for skip sets this flag, and the method then returns null
    // whatever DB versions were collected.
    boolean isGIOrSIHAAvailable = false;
    String oldDBVersion = null;
    Set<String> setOfOldDBVersion = new HashSet<String>();
    for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph().getSystemInstance().getEntities()) {
      if (bc instanceof OracleHome) {
        OracleHome oh = (OracleHome) bc;

        if (oh.getHomeType().equals("crs")) {
          if (!DBCommandUtils.isGIMarkedForSkip()) {
            isGIOrSIHAAvailable = true;
          }
        } else if (oh.getHomeType().equals("siha")) {
          if (!DBCommandUtils.isSIHAMarkedForSkip()) {
            isGIOrSIHAAvailable = true;
          }
        } else if ((oh.getHomeType().equals("rac") || oh.getHomeType()
            .equals("sidb"))
            && (oh.getProperty(SkipTargetCookie.class) == null)) {
          // Only rac and sidb homes without a SkipTargetCookie get here, and they contribute only
          // through the version of their first top-level OUI component, normalised by OiiiVersion.
          OUIComponent ouiComp = null;
          List<OUIComponent> ouiCompList = oh.getTopLevelOUI();
          if (ouiCompList != null && !ouiCompList.isEmpty()) {
            ouiComp = (OUIComponent) oh.getTopLevelOUI().get(0);
          }

          if (ouiComp != null) {
            String dbHomeVersion = new OiiiVersion(ouiComp.getVersion()).getVerString();
            if (!formattedVersion(rootVersion).equals(formattedVersion(dbHomeVersion))) {
              setOfOldDBVersion.add(dbHomeVersion);
            }
          }
        }
      }

      // Database instances that are not skipped and whose version differs from the root version

      if (bc instanceof RACDatabase) {
        RACDatabase racDB = (RACDatabase) bc;
        // Unskipped RAC and single-instance databases with a known version are collected by the
        // same rule as the homes.
        if (racDB.getVersion() != null && racDB.getProperty(SkipTargetCookie.class) == null) {
          if (!formattedVersion(rootVersion).equals(formattedVersion(racDB.getVersion()))) {
            setOfOldDBVersion.add(racDB.getVersion());
          }
        }
      }

      if (bc instanceof SIDatabase) {
        SIDatabase sidb = (SIDatabase) bc;
        if (sidb.getVersion() != null && sidb.getProperty(SkipTargetCookie.class) == null) {
          if (!formattedVersion(rootVersion).equals(formattedVersion(sidb.getVersion()))) {
            setOfOldDBVersion.add(sidb.getVersion());
          }
        }
      }
    }

    if (isGIOrSIHAAvailable) {
      return null;
    }
    // With several differing versions, the patch version picks one, and without a patch version a
    // PatchPlanException is thrown. If none matches, null is returned and the caller keeps the
    // root version.
    if (setOfOldDBVersion.size() > 1) {
      if (patchVersion == null) {
        logger
            .severe("Unable to determine the Patch version. Please execute individual home compatible to the patch version");
        throw new PatchPlanException(
            "Unable to determine the Patch version. Please execute individual home compatible to the patch version");
      }
      oldDBVersion = getDBVersionMatchingPatchVersion(patchVersion, setOfOldDBVersion);

    } else if (setOfOldDBVersion.size() == 1) {
      // Exactly one differing version is used as it is.
      oldDBVersion = (String) setOfOldDBVersion.toArray()[0];
    }
    return oldDBVersion;
  }

  /**
   * @param patchVersion version of the patch
   * @param setOfDBVersion DB versions to choose from
   * @return DB version that matches the patch version, or null if none matches
   */
  private String getDBVersionMatchingPatchVersion(String patchVersion,
      Set<String> setOfDBVersion) {
    // The whole array is scanned, so when several entries match, the last one in HashSet iteration
    // order is returned.
    String version = null;
    String[] listOfVersion = new String[setOfDBVersion.size()];
    setOfDBVersion.toArray(listOfVersion);
    for (String ver : listOfVersion) {
      if (formattedVersion(patchVersion).equals(formattedVersion(ver))) {
        version = ver;
      }
    }
    return version;
  }


  /**
   * For an engineered-system patch or a bundle, the first sub-patch with a non-null version gives
   * the result, and the result is null if none has one. Any other package gives its own version.
   */
  private String getPatchVersion() {
    String version = null;
    PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
    if (patch instanceof EngineeredSystemPatch) {
      List<GenericPatch> subPatches = ((EngineeredSystemPatch) patch).getSubPatches();
      for (GenericPatch subPatch : subPatches) {
        if (subPatch.getVersion() != null) {
          version = subPatch.getVersion();
          break;
        }
      }

    } else if (patch instanceof PatchBundle) {
      List<GenericPatch> subPatches = ((PatchBundle) patch).getSubPatches();
      for (GenericPatch subPatch : subPatches) {
        if (subPatch.getVersion() != null) {
          version = subPatch.getVersion();
          break;
        }
      }
    } else {
      version = patch.getVersion();
    }
    return version;
  }

  private String formattedVersion(String version) {
    String formattedVersion = version;
    if (formattedVersion.split("\\.").length == 5) {
      int index = version.lastIndexOf(".");
      formattedVersion = version.substring(0, index);
    }
    return formattedVersion;
  }

}
