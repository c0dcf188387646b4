package oracle.sysman.nextgen.utils;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;

/**
 * Finds the central inventory and the homes registered in it. The central inventory of a home is
 * named by the home's own pointer file (&lt;home&gt;/oraInst.loc); without one, by the pointer
 * given with -invPtrLoc, else by the system pointer file (see OiipgPropertyLoader). A folder is
 * a central inventory when it holds ContentsXML/inventory.xml.
 */
public class NextGenInventoryUtil {

  private NextGenInventoryUtil() {
  }

  /**
   * The central inventory named by -invPtrLoc or the system pointer file; null when none.
   */
  public static String getInventoryLocation() {
    String ptr = InputHandler.getInputs().getStringValue("oracle.installer.invPtrLoc");
    OiipgPropertyLoader loader = new OiipgPropertyLoader();
    return ptr != null ? loader.getLocationFileLoc(ptr) : loader.getLocationFileLoc();
  }

  public static String getInventoryLocation(String oracleHome) {
    return getInventoryLocationForOracleHome(new File(oracleHome));
  }

  public static String getInventoryLocationForOracleHome(File oracleHome) {
    File ptr = new File(oracleHome, "oraInst.loc");
    if (ptr.isFile()) {
      return new OiipgPropertyLoader().getLocationFileLoc(ptr.getAbsolutePath());
    }
    return getInventoryLocation();
  }

  /**
   * The location when it is a central inventory (the default one for null); else null.
   */
  public static String checkInventoryLocation(String invLoc) {
    if (invLoc == null) {
      invLoc = getInventoryLocation();
    }
    if (invLoc == null || !new File(invLoc, "ContentsXML" + File.separator + "inventory.xml").isFile()) {
      return null;
    }
    return invLoc;
  }

  public static boolean isOracleHomeAttached(String oracleHome, String invLoc) {
    return getHome(invLoc, oracleHome, null) != null;
  }

  /**
   * The index of the home at that location in its central inventory; -1 when it is not there.
   */
  public static int getHomeIndexWithLocation(String oracleHome) {
    OiiiOracleHomeInfo home = getHomeWithLocation(oracleHome);
    return home == null ? -1 : home.getIndex().intValue();
  }

  /**
   * The index of the home of that name in the central inventory; -1 when it is not there.
   */
  public static int getHomeIndexWithName(String name) {
    OiiiOracleHomeInfo home = getHomeWithName(name);
    return home == null ? -1 : home.getIndex().intValue();
  }

  public static OiiiOracleHomeInfo getHomeWithLocation(String oracleHome) {
    return getHome(getInventoryLocation(oracleHome), oracleHome, null);
  }

  public static OiiiOracleHomeInfo getHomeWithName(String name) {
    return getHome(getInventoryLocation(), null, name);
  }

  private static OiiiOracleHomeInfo getHome(String invLoc, String location, String name) {
    if (checkInventoryLocation(invLoc) == null) {
      return null;
    }
    try {
      if (location != null) {
        return OiiiInstallAreaControl.getInstance(invLoc).getInstallInventory().getHomeWithLocation(location);
      }
      Vector<?> homes = OiiiInstallAreaControl.getInstance(invLoc).getInstallInventory().getHomes();
      for (Object home : homes) {
        if (((OiiiOracleHomeInfo) home).getName().equalsIgnoreCase(name)) {
          return (OiiiOracleHomeInfo) home;
        }
      }
      return null;
    } catch (IOException e) {
      return null;
    }
  }
}
