/*
 * validatePatch reads the platform id of the home named by the OPatch home system property, walks
 * the location depth-first to collect patch inventory files, and parses each one into its list of
 * supported platforms. The first inventory whose list is non-empty, lacks the home's id and names
 * none of the generic ids makes the location fail. A location that is not a directory, or an
 * inventory that cannot be read or parsed, also fails. An unknown home platform lets any directory
 * pass without reading its inventories.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.glcm.patch.auto.db.framework.core.patch.PatchInventory;

import dbmodel.common.OracleHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Checks that the patches at a location (the location itself, or the patches under it, such as the
 * sub-patches of a system patch) are built for the platform of the home opatchauto runs from
 * (OPatch.ORACLE_HOME, its ARU id in the central inventory).
 */
public class PatchPlatformValidator {

  private static final Logger _logger = Logger.getLogger(PatchPlatformValidator.class.getName());

  /**
   * Relative path of a patch's inventory; the folder that holds etc/config is taken to be the
   * patch.
   */
  private static final String PATCH_INVENTORY = "etc" + File.separator + "config" + File.separator + "inventory.xml";

  /** Platform ids of patches that apply on any platform. */
  private static final List<String> GENERIC_PLATFORMS = Arrays.asList("0", "289", "2000");

  public boolean validatePatch(String patchLocation) {
    File location = new File(patchLocation);
    if (!location.isDirectory()) {
      _logger.info("The patch location " + patchLocation + " is not a directory");
      return false;
    }
    // A missing property gives a null home, which getHomePlatform maps to null, so the check is
    // skipped rather than failed.
    String homePlatform = getHomePlatform(System.getProperty(BootstrapConstants.OPATCH_ORACLE_HOME.getValue()));
    if (homePlatform == null) {
      _logger.info("The platform of the home is not known; the patch platforms are not checked");
      return true;
    }
    List<File> inventories = new ArrayList<File>();
    findPatchInventories(location, inventories);
    for (File inventory : inventories) {
      try {
        List<String> platforms = new PatchInventory(new String(Files.readAllBytes(inventory.toPath()), "UTF-8"))
            .getSupportedPlatforms();
        // Example: with home platform 226, a list of [226, 46] passes, [46] fails, [46, 0] passes
        // through the generic id, and an empty list passes.
        if (!platforms.isEmpty() && !platforms.contains(homePlatform)
            && Collections.disjoint(platforms, GENERIC_PLATFORMS)) {
          // The inventory sits at patch/etc/config/inventory.xml, so going up three levels gives
          // the patch folder for the message.
          _logger.info("The patch " + inventory.getParentFile().getParentFile().getParent()
              + " is for the platforms " + platforms + ", not for " + homePlatform);
          return false;
        }
      } catch (Exception e) {
        _logger.info("The patch inventory " + inventory + " cannot be read: " + e.getMessage());
        return false;
      }
    }
    return true;
  }

  private static String getHomePlatform(String home) {
    if (home == null) {
      return null;
    }
    // Only the first home that getLocalInfo returns is used; an empty result leaves the platform
    // unknown.
    for (OracleHome oh : OUIDriver.getLocalInfo(Collections.singletonList(home))) {
      return oh.getARUId();
    }
    return null;
  }

  private static void findPatchInventories(File dir, List<File> inventories) {
    File inventory = new File(dir, PATCH_INVENTORY);
    // A folder with its own inventory counts as one patch, and its sub-folders are not searched.
    if (inventory.isFile()) {
      inventories.add(inventory);
      return;
    }
    // listFiles returns null for a folder that cannot be listed, which is then skipped.
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          findPatchInventories(child, inventories);
        }
      }
    }
  }
}
