package oracle.sysman.nextgen.utils;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.sysman.nextgen.NextGenInstallerException;

import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiii.OiiiInventoryException;
import oracle.sysman.oii.oiii.OiiiOracleHomeInfo;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * Finds the central inventory and the homes registered in it. The central inventory of a home is
 * named by the home's own pointer file (&lt;home&gt;/oraInst.loc); without one, by the pointer
 * given with -invPtrLoc, else by the system pointer file (see OiipgPropertyLoader). A folder is
 * a central inventory when it holds ContentsXML/inventory.xml.
 */
public class NextGenInventoryUtil {

  public NextGenInventoryUtil() {
  }

  /**
   * The central inventory named by -invPtrLoc or the system pointer file; null when none.
   */
  public static String getInventoryLocation() {
    String ptr = InputHandler.getInputs().getStringValue("oracle.installer.invPtrLoc");
    OiipgPropertyLoader loader = new OiipgPropertyLoader();
    // Without -invPtrLoc, the system pointer file decides.
    return ptr != null ? loader.getLocationFileLoc(ptr) : loader.getLocationFileLoc();
  }

  public static String getInventoryLocation(String oracleHome) {
    return getInventoryLocationForOracleHome(new File(oracleHome));
  }

  /**
   * The home's own oraInst.loc names its inventory unless a pointer file is given with -invPtrLoc
   * (the installer's input, or the system property OPatch sets), which wins.
   */
  public static String getInventoryLocationForOracleHome(File oracleHome) {
    File ptr = new File(oracleHome, "oraInst.loc");
    // The pointer counts as given when the installer input is set or the system property is
    // non-empty. Either one overrides the home's own oraInst.loc.
    boolean given = InputHandler.getInputs().getStringValue("oracle.installer.invPtrLoc") != null
        || !System.getProperty("oracle.installer.invPtrLoc", "").isEmpty();
    if (ptr.isFile() && !given) {
      return new OiipgPropertyLoader().getLocationFileLoc(ptr.getAbsolutePath());
    }
    String propPtr = System.getProperty("oracle.installer.invPtrLoc", "");
    // The property is used only when the input is absent. When both are set, the input wins
    // through getInventoryLocation.
    if (InputHandler.getInputs().getStringValue("oracle.installer.invPtrLoc") == null && !propPtr.isEmpty()) {
      return new OiipgPropertyLoader().getLocationFileLoc(propPtr);
    }
    // Reached when the input is given, or when neither the home nor the property names a pointer
    // file.
    return getInventoryLocation();
  }

  /**
   * The location when it is a central inventory (the default one for null); else null.
   */
  public static String checkInventoryLocation(String invLoc) {
    if (invLoc == null) {
      invLoc = getInventoryLocation();
    }
    // Only a folder already holding ContentsXML/inventory.xml counts. An empty or new folder gives
    // null.
    if (invLoc == null || !new File(invLoc, "ContentsXML" + File.separator + "inventory.xml").isFile()) {
      return null;
    }
    return invLoc;
  }

  /**
   * Where a central inventory goes when none is named: oraInventory in the user's home folder.
   */
  public static String getDefaultInventoryLocation() {
    // Only names the location. Nothing is created here.
    return new File(System.getProperty("user.home"), "oraInventory").getPath();
  }

  /**
   * Checks that a central inventory can be used or set up at the location: it is one already,
   * or a folder (existing or to be made) that can be written.
   */
  public static void validateInvLocForSetup(String invLoc) throws OiiiInventoryException {
    if (invLoc == null || invLoc.trim().isEmpty()) {
      throw new OiiiInventoryException("No central inventory location was given.");
    }
    File dir = new File(invLoc).getAbsoluteFile();
    // Walks up to the nearest existing ancestor. For example, /u01/app/oraInventory with only /u01
    // present checks /u01, which must be a writable folder.
    File existing = dir;
    while (existing != null && !existing.exists()) {
      existing = existing.getParentFile();
    }
    // An existing path that is a file fails here, because the walk stops at the file itself.
    if (existing == null || !existing.isDirectory() || !existing.canWrite()) {
      throw new OiiiInventoryException("The central inventory cannot be set up at " + invLoc + ".");
    }
  }

  /**
   * The locations of the homes registered in the central inventory; none when it is not one.
   */
  public static List<String> getOracleHomes(String invLoc) throws IOException {
    List<String> homes = new ArrayList<String>();
    // A null location means the default inventory.
    String loc = checkInventoryLocation(invLoc);
    if (loc != null) {
      for (Object home : OiiiInstallAreaControl.getInstance(loc).getInstallInventory().getHomes()) {
        homes.add(((OiiiOracleHomeInfo) home).getLocation());
      }
    }
    return homes;
  }

  /**
   * A home registered in the central inventory can take a next-gen installation only when it is a
   * home of this installer (it has a distribution installed).
   */
  public static void checkCompatibility(String oracleHome, String invLoc) throws NextGenInstallerException {
    // A home that is not registered passes whatever it holds. Only registered homes must have a
    // distribution installed.
    if (isOracleHomeAttached(oracleHome, invLoc) && !OiixNextGenUtil.isNextGenOracleHome(new File(oracleHome))) {
      throw new NextGenInstallerException("The Oracle home " + oracleHome
          + " is registered in the central inventory but was not installed by this installer.");
    }
  }

  public static boolean isOracleHomeAttached(String oracleHome, String invLoc) {
    return getHome(invLoc, oracleHome, null) != null;
  }

  /**
   * The index of the home at that location in its central inventory; -1 when it is not there.
   */
  public static int getHomeIndexWithLocation(String oracleHome) {
    OiiiOracleHomeInfo home = getHomeWithLocation(oracleHome);
    // Returns the index as the central inventory stores it.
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
    // Looks in the home's own central inventory (its oraInst.loc or the given pointer), which need
    // not be the default one.
    return getHome(getInventoryLocation(oracleHome), oracleHome, null);
  }

  public static OiiiOracleHomeInfo getHomeWithName(String name) {
    // Names are looked up only in the default central inventory.
    return getHome(getInventoryLocation(), null, name);
  }

  private static OiiiOracleHomeInfo getHome(String invLoc, String location, String name) {
    invLoc = checkInventoryLocation(invLoc);
    if (invLoc == null) {
      return null;
    }
    try {
      if (location != null) {
        // The location wins when both are given, and the name is then ignored.
        return OiiiInstallAreaControl.getInstance(invLoc).getInstallInventory().getHomeWithLocation(location);
      }
      Vector<?> homes = OiiiInstallAreaControl.getInstance(invLoc).getInstallInventory().getHomes();
      for (Object home : homes) {
        // Names match case-insensitively. The first match in the inventory's order wins.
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
