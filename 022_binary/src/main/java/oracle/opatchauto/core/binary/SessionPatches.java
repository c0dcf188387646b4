/*
 * Classifies candidate patch directories and keeps a per-session registry of accepted patch
 * locations, parent directories and rollback patch IDs. getPatchType is the single classifier, and
 * the rest of the class treats its ERROR and UNKNOWN results alike as rejection. addParentLocn
 * walks the subdirectories of a parent, classifies each and hands accepted ones to addPatch, which
 * canonicalises the path, rejects duplicates and records it; each outcome is reported as a
 * per-patch result in a SessionResults. The remaining static methods ask helper objects from
 * factories about RHP, two-phase rolling, RU and OJVM traits, turning exceptions into false, empty
 * or null, or read a patch's etc/config XML files directly.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.opatchsdk.OJVMHelper;
import oracle.opatch.opatchsdk.OJVMHelperFactory;
import oracle.opatch.opatchsdk.RHPHelper;
import oracle.opatch.opatchsdk.RHPHelperFactory;
import oracle.opatch.opatchsdk.RUHelper;
import oracle.opatch.opatchsdk.RUHelperFactory;
import oracle.opatch.opatchsdk.TwoPhaseRPHelper;
import oracle.opatch.opatchsdk.TwoPhaseRPHelperFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *   The SessionPatches class manages the patch locations for the current session.
 */

public class SessionPatches {

  /**
   * Result of getPatchType: ERROR means the location is not a usable directory or a check threw,
   * and UNKNOWN means none of the three patch checks matched.
   */
  public static enum PatchType {

    ONE_OFF, COMPOSITE, SYSTEM_PATCH, ERROR, UNKNOWN

  }

  /**
   * Canonical paths accepted by addPatch, in order of registration; contains() on this list is
   * what blocks duplicates, so entries must stay in the same canonical form.
   */
  private ArrayList<String> registeredPatchLocations = new ArrayList<String>();
  /**
   * Parent directories stored exactly as passed to addParentLocn and compared as strings, so two
   * spellings of one directory count as different entries.
   */
  private ArrayList<String> registeredParentLocations = new ArrayList<String>();
  /**
   * Replaced wholesale by registerRollbackPatchIDs, which keeps the caller's list object itself.
   */
  private ArrayList<String> rollbackPatchIDs = new ArrayList<String>();

  public static PatchType getPatchType(String patchLocn) {
    /*
    * it should first check if it is an existing directory
    */
    if (!OPatchAutoBinaryUtil.checkValidLocn(patchLocn)) {
      OACLogger.info("INVALID: Either this location does not exist or it is not a Directory.");
      return PatchType.ERROR;
    } else {
      try {
        // The order matters: a directory is tested as a system patch first, then composite, then
        // one-off, so one that would pass more than one test gets the first matching type.
        if (OPatchAutoBinaryUtil.isSystemPatch(patchLocn)) {
          return PatchType.SYSTEM_PATCH;
        } else if (OPatchAutoBinaryUtil.isComposite(patchLocn)) {
          return PatchType.COMPOSITE;
        } else if (OPatchAutoBinaryUtil.isOneOff(patchLocn)) {
          return PatchType.ONE_OFF;
        }
      } catch (Exception e) {
        // Any exception from the checks is reported as ERROR rather than UNKNOWN, though callers
        // here reject both.
        return PatchType.ERROR;
      }
    }
    // Reached only when the location is a valid directory and none of the three checks matched.
    return PatchType.UNKNOWN;
  }

  /**
   * Valid means one of the three concrete types; a directory that exists but passes none of the
   * checks yields UNKNOWN and so false.
   */
  public static boolean isPatchValid(String patchLocn) {
    boolean isPatchValid = true;
    PatchType patchType = getPatchType(patchLocn);
    if (patchType==PatchType.ERROR || patchType==PatchType.UNKNOWN) {
      isPatchValid = false;
    }
    return isPatchValid;
  }

  /**
   * Returns the canonical paths of the subdirectories that FilterDirectories accepts and that
   * classify as a patch, without touching the session registry; a system patch is kept only if it
   * holds at least one sub-patch.
   */
  public static ArrayList<String> readParentLocation(String parentLocn) {
    ArrayList<String> completePatchList = new ArrayList<String>();

    File parentDirectory = new File(parentLocn);
    File[] patchDirlist = parentDirectory.listFiles(new FilterDirectories());
    // listFiles gives null when the parent is not a readable directory or an I/O error occurs, so
    // the result is then an empty list rather than an exception.
    if (patchDirlist == null) {
      return completePatchList;
    }
    for (File patchDir : patchDirlist) {
      // Starts empty so the log in the catch still has a value when getCanonicalPath itself
      // throws.
      String patchLocation = "";
      try{
        patchLocation = patchDir.getCanonicalPath();
        PatchType patchType = getPatchType(patchLocation);
        if (patchType==PatchType.ERROR || patchType==PatchType.UNKNOWN) {
          OACLogger.info("Unable to detect patch type of \"" + patchLocation + "\". This directory will be ignored.");
        }
        else {
          if (PatchType.SYSTEM_PATCH == patchType) {
            List<String> innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
            if (innerPatches.size() < 1) {
              OACLogger.info("Unable to locate valid patches inside \"" + patchLocation
                + "\". This directory will be ignored.");
            }
            else {
              completePatchList.add(patchLocation);
            }
          }
          else if (PatchType.ONE_OFF == patchType || PatchType.COMPOSITE == patchType) {
            completePatchList.add(patchLocation);
          }
        }
      }catch(Exception e){
        // A failure on one subdirectory is logged and skipped so the rest of the listing is still
        // processed.
        OACLogger.info("Error handling this patch location \"" + patchLocation + "\". This directory will be ignored.");
        OACLogger.printStackTrace(e);
      }
    }
    return completePatchList;
  }

  /**
   * Expands a location into the patches to act on: a system patch gives its sub-patches, a one-off
   * or composite gives a one-element list holding the location itself, and anything else or any
   * exception gives an empty list.
   */
  public static List<String> getAllSubpatches(String  patchLocn){
    List<String> innerPatches = new ArrayList<String>();
    try {
      PatchType pt = SessionPatches.getPatchType(patchLocn);
      if (pt==PatchType.ERROR || pt==PatchType.UNKNOWN) {
        OACLogger.info("INVALID: Unable to detect patch type of this location: " + patchLocn);
        return new ArrayList<String>();
      }
      if (PatchType.SYSTEM_PATCH == pt) {
      innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocn);
      if (innerPatches.size() < 1) {
        OACLogger.info("INVALID: Unable to locate valid patches inside this SystemPatch: "
          + patchLocn);
        return new ArrayList<String>();
      }
      else{
        return innerPatches;
      }
    }
    else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt) {
      innerPatches.add(patchLocn);
      return innerPatches;
    }
    else{
      // Reachable by no current PatchType value, since ERROR and UNKNOWN already returned above.
      return innerPatches;
    }
    }catch(Exception e){
      OACLogger.info("ERROR handling this patch location: " + patchLocn);
      OACLogger.printStackTrace(e);
      innerPatches = new ArrayList<String>();
      return innerPatches;
    }
  }

  /**
   * Delegates to the RHP helper from its factory; an exception is logged with its message and
   * treated as false, so a failed check looks the same as a negative answer.
   */
  public static boolean isRHPPatchForApply(String patchLocation){
      RHPHelper rhphelper = RHPHelperFactory.getInstance();
      boolean isRHPPatchForApply;
    try{
      isRHPPatchForApply = rhphelper.isRHPPatchForPatchApply(patchLocation);
      OACLogger.info("isRHPPatchForApply patchLocation " + patchLocation
        + " isRHPPatchForApply " + isRHPPatchForApply);
      }
      catch (Exception e)
      {
        isRHPPatchForApply = false;
        OACLogger.info("Unable to determine RHP Patch for apply " + e.getMessage());
    }
    return isRHPPatchForApply;
  }

  /**
   * Same pattern as isRHPPatchForApply, using the two-phase rolling patch helper; exceptions give
   * false.
   */
  public static boolean isTwoStageRPForApply(String patchLocation)
  {
    boolean isTwoStageRPForApply = false;
    TwoPhaseRPHelper rphelper = TwoPhaseRPHelperFactory.getInstance();
    try
    {
      isTwoStageRPForApply = rphelper.isTwoPhaseRollingPatchForPatchApply(patchLocation);
      OACLogger.info("isTwoStageRPForApply patchLocation " + patchLocation
        + " isTwoStageRollingPatchForPatchApply " + isTwoStageRPForApply);
    }
    catch (Exception e)
    {
      isTwoStageRPForApply = false;
      OACLogger.info("Unable to determine Two Stage Rolling Patch for apply " + e.getMessage());
    }
    return isTwoStageRPForApply;
  }

  /**
   * Rollback variant asks by patch ID against the given home instead of by patch location;
   * exceptions give false.
   */
  public static boolean isRHPPatchForRollback(String oracleHome, String patchID){
    RHPHelper rhphelper = RHPHelperFactory.getInstance();
    boolean isRHPPatchForRollback;
    try{
      isRHPPatchForRollback = rhphelper.isRHPPatchForPatchRollback(oracleHome, patchID);
      OACLogger.info("isRHPPatchForRollback patchID " + patchID
        + " isRHPPatchForRollback " + isRHPPatchForRollback);
    }
    catch (Exception e)
    {
      isRHPPatchForRollback = false;
      OACLogger.info("Unable to determine RHP Patch for rollback "+e.getMessage());
    }
    return isRHPPatchForRollback;
  }

  /**
   * Two-phase rolling check by home and patch ID; exceptions give false.
   */
  public static boolean isTwoStageRPForRollback(String oracleHome, String patchID)
  {
    boolean isTwoStageRPForRollback = false;
    TwoPhaseRPHelper twostagerphelper = TwoPhaseRPHelperFactory.getInstance();
    try
    {
      isTwoStageRPForRollback = twostagerphelper.isTwoPhaseRollingPatchForPatchRollback(oracleHome, patchID);

      OACLogger.info("isTwoStageRPForRollback patchID " + patchID
        + " isTwoStageRPForRollback " + isTwoStageRPForRollback);
    }
    catch (Exception e)
    {
      isTwoStageRPForRollback = false;
      OACLogger.info("Unable to determine two stage rolling Patch for rollback "+e.getMessage());
    }
    return isTwoStageRPForRollback;
  }

  /**
   * An exception yields the empty string, so callers should read empty as no RU version known.
   */
  public static String getRUVersionForRollback(String oracleHome, String patchID)
  {
    RUHelper ruverhelper = RUHelperFactory.getInstance();
    String strRUVersion = "";
    try
    {
      strRUVersion = ruverhelper.getRUVersionForPatchRollback(oracleHome, patchID);
      OACLogger.info("RU Version for " + patchID + " is " + strRUVersion);
    }
    catch (Exception e)
    {
      strRUVersion = "";
      OACLogger.info("Unable to determine RU Version for rollback " + e.getMessage());
    }
    return strRUVersion;
  }

  /**
   * Apply variant of the RU lookup, by patch location; exceptions also give the empty string.
   */
  public static String getRUVersionForApply(String patchLocation)
  {
    RUHelper ruverhelper = RUHelperFactory.getInstance();
    String strRUVersion = "";
    try
    {
      strRUVersion = ruverhelper.getRUVersionForPatchApply(patchLocation);
      OACLogger.info("RU Version for " + patchLocation + " is " + strRUVersion);
    }
    catch (Exception e)
    {
      strRUVersion = "";
      OACLogger.info("Unable to determine RU Version for apply " + e.getMessage());
    }
    return strRUVersion;
  }

  /**
   * Reduces getOJVMPatchPathOrID to a yes/no answer: a null or empty result means no OJVM patch.
   */
  public static boolean isOJVMPatching(String home,
                                boolean rollbackUsingID,
                                boolean rollback,
                                String patchID,
                                String patchLoc,
                                String phBaseDir){
    String patchPath = getOJVMPatchPathOrID(home, rollbackUsingID, rollback, patchID, patchLoc, phBaseDir, null);
    if(patchPath != null && patchPath.length() > 0){
      return true;
    }
    return false;
  }

  /**
   * Scans patchList in order and returns the location of the first entry the OJVM helper
   * recognises, or null; for rollback it asks by patch ID against the home, for apply by the
   * entry's location.
   */
  public static String getOJVMPatchPathOrID(String home,
                                     boolean rollbackUsingID,
                                     boolean rollback,
                                     String patchID,
                                     String patchLoc,
                                     String phBaseDir,
                                     ArrayList<OPatchPatchInfo> patchList){
    OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
    String patchLocation = patchLoc;
    // With a null or empty list nothing is checked and the result is null.
    if(patchList != null && !patchList.isEmpty()){
      for(OPatchPatchInfo individualPatchInfo : patchList){
        String individualPatch = individualPatchInfo.getPatchLocation();
        if(rollback){
          OACLogger.info("Identifying OJVM for rollback");
          String pid = individualPatchInfo.getPatchID();
          // When an entry has no ID, the last path component of its location is used, e.g. a
          // location ending in /12345 is checked as ID 12345; with neither, the whole search stops
          // with null instead of moving to the next entry.
          if(null == pid){
            OACLogger.info("PID is null");
            if(null == individualPatch){
              OACLogger.info("PID not found");
              return null;
            }else{
              File patch = new File(individualPatch);
              pid= patch.getName();
              OACLogger.info("PID from path is " + pid);
            }
          }
          OACLogger.info("PID being checked : "+pid);
          // An exception from the rollback check skips only this entry.
          try {
            if(ojvmHelper.isOJVMPatchForPatchRollback(home, pid))
              return individualPatch;
          } catch (Exception e){
            // treated as not an OJVM patch; continue with the next one
          }
        }else{
          // On apply nothing is caught here, so an exception from the check ends the scan and
          // propagates to the caller.
          if(ojvmHelper.isOJVMPatchForPatchApply(individualPatch))
            return individualPatch;
        }
      }
    }
    return null;
  }

  /**
   * Only the first location the helper reports is returned; null when it reports none or returns
   * null.
   */
  public static String getFileLocationForPatchApply(String patch, String libName){
    OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
    List<String> locations = ojvmHelper.getFileLocationForPatchApply(patch,libName);
    if(locations != null && locations.size()>0){
      return locations.get(0);
    }
    return null;
  }

  /**
   * Rollback variant, looked up by home and patch ID; again only the first reported location is
   * used.
   */
  public static String getFileLocationForPatchRollback(String home, String libName, String patchID){
    OJVMHelper ojvmHelper = OJVMHelperFactory.getInstance();
    List<String> locations = ojvmHelper.getFileLocationForPatchRollback(home, libName, patchID);
    if(locations != null && locations.size()>0){
      return locations.get(0);
    }
    return null;
  }

  /**
   * Returns one result per subdirectory: skipped for unclassifiable ones, failed for an empty
   * system patch or an error, and whatever addPatch reports for the rest.
   */
  public SessionResults addParentLocn( String parentLocn ) {
    SessionResults results = new SessionResults();

    // A repeat parent returns an empty SessionResults without rescanning.
    if (registeredParentLocations.contains(parentLocn)) {
      OACLogger.info("WARNING : This parent location has already been registered: " + parentLocn);
      return results;
    }

    File parentDirectory = new File( parentLocn );
    File[] patchDirList = parentDirectory.listFiles( new FilterDirectories() );
    // A missing or unreadable parent is treated as having no subdirectories, so it is still
    // registered and only the no-valid-patches warning is logged.
    if (patchDirList == null) {
      patchDirList = new File[0];
    }
    for (File patchDir : patchDirList) {
      String patchLocation = "";
      String reason= "";
      try{
        patchLocation = patchDir.getCanonicalPath();
        PatchType pt = SessionPatches.getPatchType(patchLocation);
        if (pt==PatchType.ERROR || pt==PatchType.UNKNOWN) {
          reason = "Unable to detect patch type of \"" + patchLocation + "\". This directory will be ignored.";
          OACLogger.info(reason);
          results.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason));
        }
        else {
          if (PatchType.SYSTEM_PATCH == pt) {
            List<String> innerPatches = OPatchAutoBinaryUtil.getSubPatchesInSystemPatch(patchLocation);
            // An empty system patch is reported as failed, unlike an unclassifiable directory,
            // which is only skipped.
            if (innerPatches.size() < 1) {
              reason = "Unable to locate valid patches inside \"" + patchLocation + "\". This directory will be ignored.";
              OACLogger.info(reason);
              results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation, reason));
            }
            else {
              // addPatch canonicalises again and checks for duplicates, so a patch already
              // registered directly comes back here as skipped.
              SessionResults single = this.addPatch(patchLocation);
              results.addPatchResults(single.getAllResults());
            }
          }
          else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt) {
            SessionResults single = this.addPatch(patchLocation);
            results.addPatchResults(single.getAllResults());
          }
        }
      }catch(Exception e){
        reason = "Error handling this patch location \"" + patchLocation + "\". This directory will be ignored";
        OACLogger.info(reason);
        OACLogger.printStackTrace(e);
        results.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLocation,
          reason + ":\n" + e.toString() ));
      }
    }
    OACLogger.info("Registered this parent location: " + parentLocn);
    // Recorded after the scan even when every subdirectory failed, so a later call with the same
    // parent is refused.
    registeredParentLocations.add(parentLocn);

    // The warning is only logged; the results are returned unchanged.
    if (results.getSuccessfulPatches().size() < 1) {
      OACLogger.info("WARNING: No VALID patches found inside this parent location: " + parentLocn );
    }
    return results;
  }

  /**
   * Gives exactly one result: skipped for a duplicate or an unclassifiable location, otherwise
   * successful after the canonical path is recorded.
   */
  public SessionResults addPatch (String location) {
    String patchLocn = getAbsolutepath(location);
    SessionResults result = new SessionResults();
    String reason = "";

    // The duplicate check runs on the canonical form, so p and ./p given from the same working
    // directory name the same entry.
    if (registeredPatchLocations.contains(patchLocn)) {
      reason = "This patch location has already been registered: " + patchLocn;
      OACLogger.info("WARNING : " + reason);
      result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason) );
      return result;
    }

    PatchType pt = SessionPatches.getPatchType(patchLocn);
    if (pt==PatchType.ERROR || pt==PatchType.UNKNOWN) {
      reason = "Unable to detect patch type at this location: " + patchLocn;
      OACLogger.info(reason);
      result.addPatchResult(OPatchAutoBinaryUtil.buildSkippedPR(patchLocn, reason) );
      return result;
    }

    // Only classified locations are recorded, so a rejected directory can be offered again later
    // without being refused as a duplicate.
    registeredPatchLocations.add(patchLocn);
    OACLogger.console("Patch selected: " + patchLocn + "\n");
    result.addPatchResult( OPatchAutoBinaryUtil.buildSuccessfulPR(patchLocn));
    return result;
  }

  /**
   * Prefers the canonical path, which resolves . and .. and, where the platform allows, symbolic
   * links; on IOException it falls back to the absolute path, which only prefixes the working
   * directory.
   */
  private String getAbsolutepath(String patchLocn) {
    String patchLocation = patchLocn;
    try {
      patchLocation = new File(patchLocation).getCanonicalPath();
    } catch (IOException e) {
      patchLocation = new File(patchLocation).getAbsolutePath();
    }
    return patchLocation;
  }

  /**
   * Replaces rather than appends; the returned list is the same object that was passed in.
   */
  public List<String> registerRollbackPatchIDs(ArrayList<String> patchIDs) {
    rollbackPatchIDs = patchIDs;
    return rollbackPatchIDs;
  }

  public List<String> getRegisteredRollbackPatchIDs() {
    return rollbackPatchIDs;
  }

  /**
   * Returns the internal list itself, so changes made by the caller alter the session registry.
   */
  public List<String> getAllRegisteredPatches() {
    return registeredPatchLocations;
  }

  public List<String> getAllRegisteredParentLocns() {
    return registeredParentLocations;
  }
  /**
   * A Tomcat / Micronaut patch of a grid home is one that can be installed while the stack runs:
   * its inventory says online_gi_installable. For a system patch every sub-patch must say so.
   */
  public static boolean isTomcatPatchForApply(String patchLocation) throws Exception {
    // getAllSubpatches gives an empty list for an invalid location or an error, and the final
    // isEmpty test makes that false rather than vacuously true.
    List<String> patches = getAllSubpatches(patchLocation);
    for (String patch : patches) {
      // A missing or malformed inventory.xml throws out of the method instead of counting as
      // false.
      if (!isTrue(readConfig(new File(patch), "inventory.xml"), "online_gi_installable")) {
        return false;
      }
    }
    return !patches.isEmpty();
  }

  /** As isTomcatPatchForApply, for the patch installed in the home (its inventory copy). */
  public static boolean isTomcatPatchForRollback(String oracleHome, String patchID) throws Exception {
    // Reads the copy kept under the home's inventory/oneoffs/<patchID>; a missing tag or any text
    // other than true yields false.
    return isTrue(readConfig(installedPatch(oracleHome, patchID), "inventory.xml"), "online_gi_installable");
  }

  /**
   * A JDK patch changes only the home's JDK: every file it copies goes under %ORACLE_HOME%/jdk.
   * For a system patch every sub-patch must be one.
   */
  public static boolean isJDKPatchForApply(String patchLocation) throws Exception {
    // Same expansion as for the inventory check, so a system patch is a JDK patch only if it has
    // sub-patches and each passes.
    List<String> patches = getAllSubpatches(patchLocation);
    for (String patch : patches) {
      if (!onlyJDKFiles(readConfig(new File(patch), "actions.xml"))) {
        return false;
      }
    }
    return !patches.isEmpty();
  }

  /**
   * As isJDKPatchForApply, for the patch installed in the home; where the home holds no copy of
   * it, the patch location given is read.
   */
  public static boolean isJDKPatchForRollback(String oracleHome, String patchID, String patchLocation)
      throws Exception {
    File installed = installedPatch(oracleHome, patchID);
    // Falls back to the given location only when the installed copy lacks actions.xml; with a null
    // location the installed copy is still read, so a missing file throws.
    if (!new File(installed, "etc/config/actions.xml").isFile() && patchLocation != null) {
      return isJDKPatchForApply(patchLocation);
    }
    return onlyJDKFiles(readConfig(installed, "actions.xml"));
  }

  private static File installedPatch(String oracleHome, String patchID) {
    // For example, home /u01/h and ID 123 give /u01/h/inventory/oneoffs/123.
    return new File(oracleHome, "inventory" + File.separator + "oneoffs" + File.separator + patchID);
  }

  private static Document readConfig(File patch, String name) throws Exception {
    File file = new File(patch, "etc" + File.separator + "config" + File.separator + name);
    // A fresh factory with default settings is built per call; parse throws for a missing file or
    // malformed XML.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  private static boolean isTrue(Document inventory, String tag) {
    NodeList nodes = inventory.getElementsByTagName(tag);
    // Only the first element with the tag counts; its trimmed text must parse as true ignoring
    // case, so TRUE passes and yes does not.
    return nodes.getLength() > 0 && Boolean.parseBoolean(nodes.item(0).getTextContent().trim());
  }

  private static boolean onlyJDKFiles(Document actions) {
    NodeList copies = actions.getElementsByTagName("copy");
    for (int i = 0; i < copies.getLength(); i++) {
      // Backslashes are turned into slashes so a path such as %ORACLE_HOME%\jdk\bin compares the
      // same as its slash form.
      String path = ((Element) copies.item(i)).getAttribute("path").replace('\\', '/');
      // Requiring the trailing slash keeps a sibling such as %ORACLE_HOME%/jdk2 from matching.
      if (!(path.equals("%ORACLE_HOME%/jdk") || path.startsWith("%ORACLE_HOME%/jdk/"))) {
        return false;
      }
    }
    // No copy actions at all gives false, so an actions file that copies nothing is not a JDK
    // patch.
    return copies.getLength() > 0;
  }
}
