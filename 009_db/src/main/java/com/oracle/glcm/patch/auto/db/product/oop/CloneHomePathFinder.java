/*
 * Works out, for each Oracle home being patched, a clone directory path that must not yet exist on
 * any cluster host, either from a caller's mapping (silent mode) or from generated defaults
 * confirmed at the console. Generated paths come from DBPatchingUtil, which is given the local
 * home paths and a per-home list of paths already rejected. Each path found to exist, on the local
 * disk or through a serialized remote file-existence request, is added to that list so the next
 * generation avoids it. The two maps, the host list and the home owner are shared instance state,
 * and the list-based validate must run before any remote check or console prompt because it sets
 * the last two.
 */
package com.oracle.glcm.patch.auto.db.product.oop;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHelper;
import com.oracle.helper.remote.exec.model.FileOPeration;
import com.oracle.helper.remote.exec.model.OPeration;
import com.oracle.helper.remote.exec.model.Request;
import com.oracle.helper.remote.exec.model.Response;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;

public class CloneHomePathFinder {

  static final Logger logger = Logger.getLogger(CloneHomePathFinder.class.getName());

  /**
   * Maps each normalized requested home to its current clone path; both public methods return this
   * map, and its values are what the existence checks test.
   */
  private Map<String, String> originalHomeVsCloneHomeMap = new HashMap<String, String>();

  /**
   * Per requested home, the clone paths found to exist or rejected at the prompt; a non-empty list
   * makes fillCloneHomePathMap regenerate that home's path while excluding them.
   */
  private Map<String, List<String>> skipOriginalHomeVsCloneHomeMap =
      new HashMap<String, List<String>>();

  /**
   * Refreshed by the list-based validate and then read by validateUserPath and validateOnRemote.
   */
  private List<Host> hostList;

  /**
   * Owner of oraInst.loc in the planner's Oracle home; remote checks serialize files and run
   * commands as this user.
   */
  private String homeOwner;

  /**
   * Caller-given mappings take precedence over generated defaults. For example, requested
   * [/u01/a/, /u01/b] with mapping {/u01/a -> /u02/a/} normalizes to {/u01/a -> /u02/a}, so only
   * /u01/b gets a default, checked with retry; then the caller's entry is laid over the map and
   * every path is checked again with no retry.
   */
  public Map<String, String> findNFillClonePath(List<String> requestedHomes,
      Map<String, String> requestedHomesCloneMap, Credential credential) throws OPatchAutoException {
    logger.info("Finding clone home path using silent mode:: " + requestedHomesCloneMap.size());
    logger.info("Requested home size:: " + requestedHomes.size());
    Map<String, String> filteredMap = updateMappingEntries(requestedHomesCloneMap);
    Set<String> localHomeSet = getLocalHomeSet();
    List<String> missingRequestedHomes = new ArrayList<String>();
    for (String requestedHome : requestedHomes) {
      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());
      // Keys are compared after the same normalization applied to the mapping, so a trailing
      // separator on either side does not make a home count as missing.
      if (!filteredMap.containsKey(requestedHome)) {
        missingRequestedHomes.add(requestedHome);
      }
    }
    if (!missingRequestedHomes.isEmpty()) {
      logger.info("Generating default path for homes whose mapping are missing:: "
          + missingRequestedHomes.toArray());
      fillCloneHomePathMap(localHomeSet, missingRequestedHomes);
      logger.info("Missing requested home size:: " + missingRequestedHomes.size());
      // Only generated defaults are in the map at this point, so this retrying check covers them
      // alone.
      validate(missingRequestedHomes, true, false, credential);
    }
    // Putting the caller's paths in only after the default check means they are never regenerated,
    // only checked.
    originalHomeVsCloneHomeMap.putAll(filteredMap);
    // Homes given only through the mapping have no skip list yet; an empty one lets a failing
    // check record its path.
    markEntryForSkipHomeMap(requestedHomes);
    logger.info("Validating home mapping");
    // No retry here: a caller-chosen path that exists throws on the first failing host instead of
    // being replaced.
    validate(requestedHomes, false, true, credential);
    return originalHomeVsCloneHomeMap;
  }

  private void markEntryForSkipHomeMap(List<String> requestedHomes) {
    for (String requestedHome : requestedHomes) {
      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());
      if (!skipOriginalHomeVsCloneHomeMap.containsKey(requestedHome)) {
        skipOriginalHomeVsCloneHomeMap.put(requestedHome, new ArrayList<String>());
      }
    }
  }

  private Map<String, String> updateMappingEntries(Map<String, String> mapping) {
    Map<String, String> newMapping = new HashMap<String, String>();
    Set<Map.Entry<String, String>> entrySet = mapping.entrySet();

    for (Map.Entry<String, String> entry : entrySet) {
      String requestedHome =
          removeTrailingFileSeperator(FileUtils.getFile(entry.getKey()).getPath());
      String cloneHome = removeTrailingFileSeperator(FileUtils.getFile(entry.getValue()).getPath());
      newMapping.put(requestedHome, cloneHome);
    }
    return newMapping;
  }

  /**
   * Drops one trailing separator: /u01/app/ becomes /u01/app, /u01// becomes /u01/, and a bare /
   * becomes an empty string.
   */
  private String removeTrailingFileSeperator(String path) {
    String modifiedPath = path;
    if (path.endsWith(File.separator)) {
      modifiedPath = path.substring(0, path.lastIndexOf(File.separator));
    }
    return modifiedPath;
  }

  /**
   * Defaults are generated and checked with retry first, so each prompt offers a default that
   * already passed the existence check; the user then keeps or replaces each one.
   */
  public Map<String, String> findNFillClonePath(List<String> requestedHomes, Credential credential)
      throws OPatchAutoException {
    fillCloneHomePathMap(getLocalHomeSet(), requestedHomes);
    validate(requestedHomes, true, false, credential);
    Scanner scanner = null;
    // One scanner on standard input serves every prompt, including the recursive re-prompts.
    scanner = new Scanner(System.in);
    for (String currentRequestedHome : requestedHomes) {
      validateUserPath(removeTrailingFileSeperator(FileUtils.getFile(currentRequestedHome)
          .getPath()), requestedHomes, scanner, credential);
    }
    return originalHomeVsCloneHomeMap;
  }

  /**
   * Paths of the Oracle homes the OUI driver reports for this machine, passed on to path
   * generation.
   */
  private Set<String> getLocalHomeSet() {
    List<OracleHome> localInfo = OUIDriver.getLocalInfo();
    Set<String> localHomeSet = new HashSet<String>();
    for (OracleHome oh : localInfo) {
      localHomeSet.add(oh.getPath());
    }
    return localHomeSet;
  }

  /**
   * Checks every clone path currently in the map, not only those of requestedHomes; it returns
   * true or throws 72126.
   */
  private boolean validate(List<String> requestedHomes, boolean retryAvailable,
      boolean failOnFirstFailure,
      Credential credential) throws OPatchAutoException {
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    // These shared fields must be set here before validateUserPath or validateOnRemote read them.
    homeOwner =
        FileUtility.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv()
            .getOracleHome(),
            "oraInst.loc"));
    hostList = (List<Host>) configGraph.getTargets(Host.class);
    List<String> cloneHomePaths = new ArrayList<String>(originalHomeVsCloneHomeMap.values());
    if (!validateClonePath(hostList, requestedHomes, cloneHomePaths, retryAvailable,
        failOnFirstFailure, credential)) {
      throw new OPatchAutoException(Integer.toString(72126),
          new Object[] {});
    }
    return true;
  }

  private void validateUserPath(String currentRequestedHome, List<String> requestedHomes,
      Scanner scanner, Credential credential) throws OPatchAutoException {
    String clonePath = readCmdLine(currentRequestedHome, scanner);
    // An empty entry keeps the default mapping unchanged and ends the prompting for this home.
    if (!StringUtil.isNullOrEmpty(clonePath, true)) {
      List<String> clonePaths = new ArrayList<String>();
      clonePaths.add(clonePath);

      // The user's path is checked on its own, with no retry and without throwing. A rejected
      // entry is recorded and the prompt is repeated recursively. While it is checked, the path is
      // mapped to its home, so the remote check knows which home it is for.
      String defaultPath = originalHomeVsCloneHomeMap.put(currentRequestedHome, clonePath);
      boolean clonePathValid =
          validateClonePath(hostList, requestedHomes, clonePaths, false, false, credential);
      // Restores the previous mapping, so the user's path is stored only after both checks pass.
      originalHomeVsCloneHomeMap.put(currentRequestedHome, defaultPath);
      if (!clonePathValid) {

        // The rejected path joins the home's skip list, so any later default generation excludes
        // it.
        if (skipOriginalHomeVsCloneHomeMap.containsKey(currentRequestedHome)) {
          skipOriginalHomeVsCloneHomeMap.get(currentRequestedHome).add(clonePath);
        }
        Reporting.report("Specified clone path " + clonePath
            + " already exists or path is not valid.");
        // Each rejection re-prompts by recursion with the same scanner until an empty or
        // acceptable entry is given.
        validateUserPath(currentRequestedHome, requestedHomes, scanner, credential);
      } else {

        String reportedHome = validate(removeTrailingFileSeperator(clonePath));
        if (null == reportedHome) {
          originalHomeVsCloneHomeMap.put(currentRequestedHome, clonePath);
        } else {
          Reporting.report("Specified clone path " + clonePath
              + " is already selected for the home "
              + reportedHome);
          validateUserPath(currentRequestedHome, requestedHomes, scanner, credential);
        }
      }
    }
  }

  /**
   * Linear search of the map; returns the first key whose value, with one trailing separator
   * removed, equals location, or null if none does.
   */
  private String validate(String location) {
    for (String home : originalHomeVsCloneHomeMap.keySet()) {
      if (removeTrailingFileSeperator(originalHomeVsCloneHomeMap.get(home)).equals(location)) {
        return home;
      }
    }
    return null;
  }

  /**
   * Shows the current mapping as the default and blocks until a full input line is read.
   */
  private String readCmdLine(String requestedHome, Scanner scanner) {
    Reporting.report("Please enter clone path [" + originalHomeVsCloneHomeMap.get(requestedHome)
        + " ] :");
    String clonePath = scanner.nextLine();
    logger.info("User entered clone path :: " + clonePath);
    return clonePath;
  }

  /**
   * Each host's check is called before the && so it still runs after an earlier failure, and every
   * check records its rejected paths in the skip lists.
   */
  private boolean validateClonePath(List<Host> hostList, List<String> requestedHomes,
      List<String> cloneHomePaths, boolean retryAvailable, boolean failImmediately,
      Credential credential)
      throws OPatchAutoException {
    boolean pathValidOnRemote = true;
    for (Host host : hostList) {
      // A host counts as local when its name matches this machine's name without domain, ignoring
      // case; only then is the file system read directly.
      if (host.getHostName().equalsIgnoreCase(
          DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost()))) {
        pathValidOnRemote = validateOnLocal(cloneHomePaths) && pathValidOnRemote;
      } else {
        pathValidOnRemote = validateOnRemote(host, cloneHomePaths, credential) && pathValidOnRemote;
      }
      // With failImmediately the first failing host aborts with its name; with a single path, as
      // at the prompt, the loop stops because that path is already rejected.
      if (failImmediately && !pathValidOnRemote) {
        throw new OPatchAutoException(
            Integer.toString(72126),
            new Object[] {host.getHostName()});
      } else if (!pathValidOnRemote && cloneHomePaths.size() == 1) {
        break;
      }
    }

    // On retry the rejected homes get new defaults that avoid their skip lists, and the whole map
    // is checked again by recursion until it passes.
    if (!pathValidOnRemote && retryAvailable) {
      Set<String> localHomeSet = getLocalHomeSet();
      fillCloneHomePathMap(localHomeSet, requestedHomes);
      cloneHomePaths = new ArrayList<String>(originalHomeVsCloneHomeMap.values());

      if (validateClonePath(hostList, requestedHomes, cloneHomePaths, true, false, credential)) {
        return true;
      }
    }
    return pathValidOnRemote;
  }

  /**
   * Any existing path makes the result false; all paths are still visited so each existing one is
   * added to its home's skip list, when there is one.
   */
  private boolean validateOnLocal(List<String> cloneHomePaths) {
    boolean retVal = true;
    for (String fileLoc : cloneHomePaths) {
      if (new File(fileLoc).exists()) {
        retVal = false;
        logger.info("Skip Home List before: "
            + skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc)));
        List<String> skipList = skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc));
        if (skipList != null) {
          skipList.add(fileLoc);
        }
        logger.info("Skip Home List after : "
            + skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc)));
      }
    }
    return retVal;
  }

  /**
   * Homes seen for the first time get an empty skip list and a default path; known homes are
   * regenerated only when their skip list is non-empty, so an accepted path stays. If /u01/b maps
   * to a path found to exist, its list holds that path and the next call asks for a new one with
   * it excluded.
   */
  private void fillCloneHomePathMap(Set<String> localHomeSet, List<String> requestedHomes)
      throws OPatchAutoException {
    String clonePath = null;
    for (String requestedHome : requestedHomes) {

      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());

      boolean ignoreSkipList = false;
      if (!skipOriginalHomeVsCloneHomeMap.containsKey(requestedHome)) {
        skipOriginalHomeVsCloneHomeMap.put(requestedHome, new ArrayList<String>());
        ignoreSkipList = true;
      }
      List<String> skipPaths = skipOriginalHomeVsCloneHomeMap.get(requestedHome);

      if (skipPaths.isEmpty() && !ignoreSkipList) {
        continue;
      }
      clonePath =
          DBPatchingUtil.getSubCloneHomeDir(requestedHome, localHomeSet, new HashSet(skipPaths));

      clonePath = removeTrailingFileSeperator(FileUtils.getFile(clonePath).getPath());
      logger.info("Clone Home Path.." + clonePath);
      logger.info("Requested Home.." + requestedHome);
      originalHomeVsCloneHomeMap.put(requestedHome, clonePath);
    }
  }

  /**
   * Builds one request of file-existence operations, writes it as a serialized file named after
   * the host, runs the remote helper command as the home owner and reads back a serialized
   * response.
   */
  private boolean validateOnRemote(Host host, List<String> cloneHomePaths, Credential credential)
      throws OPatchAutoException {

    boolean foundvalidPath = true;

    boolean checkNeeded = false;

    Request request = new Request(host.getHostName());

    String currentHome = OPatchAutoHelper.getOPatchAutoHome();

    String objLoc =
        currentHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "request_"
            + host.getHostName()
            + ".ser";

    String responseObjLoc =
        currentHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB + "response_"
            + host.getHostName()
            + ".ser";
    FileOPeration fopr = null;
    for (String clonePath : cloneHomePaths) {
      // Paths whose original home is sidb-only on this host are left out; if none remain, the host
      // passes without any remote call.
      if (!isOriginalHomeSIDBOnly(clonePath, currentHome)) {
        fopr = new FileOPeration(clonePath, OPeration.OPerationType.FILEEXIST);
        request.addOperation(fopr);
        checkNeeded = true;
      }
    }

    if (!checkNeeded) {
      return true;
    }

    OOPSessionInfoHelper.serializeFile(objLoc, request, homeOwner, credential);

    GISystemCall.ExecReturn er =
        GISystemCall.process(OOPSessionInfoHelper.getRemoteCommand(currentHome, objLoc,
            responseObjLoc),
            homeOwner, (byte[]) null);
    logger.info("Execution result for clone path existence check: " + er.isOK());
    try {
      if (er.isOK()) {
        try {

          // The home owner writes the response, so only the request/response model is read.
          Response response = (Response) FileUtility.deserializeDataObj(responseObjLoc,
              "com.oracle.helper.remote.exec.model.*;java.util.ArrayList;java.lang.Enum;java.lang.Object");
          List<OPeration> ops = response.getRequest().getOperations();
          // Any status other than NOTEXISTS rejects that path and adds it to its home's skip list;
          // the remaining operations are still read.
          for (OPeration op : ops) {
            boolean tmpContinueNextHost =
                op.getStatus().equals(OPeration.Status.NOTEXISTS);

            if (!tmpContinueNextHost) {
              String fileLoc = ((FileOPeration) op).getFileLoc();
              List<String> skipList =
                  skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc));
              if (skipList != null) {
                skipList.add(fileLoc);
              }
              foundvalidPath = false;
            }
          }
        } catch (ClassNotFoundException | IOException e) {
          throw new OPatchAutoException(e);
        }
      } else {
        // A failed remote command is an error carrying the host name, not a rejected path.
        throw new OPatchAutoException(Integer.toString(72125),
            new Object[] {host.getHostName()});
      }
    } finally {
      // Both temporary files are removed on every outcome, including thrown exceptions.
      new File(responseObjLoc).delete();
      new File(objLoc).delete();
    }
    return foundvalidPath;
  }

  /**
   * In case the clone path is user provided and invalid, we need an original home path to retry the
   * operation. This path is in congruent with the clone path. we are unable to do so directly.
   * Hence
   * trying to retrieve the original home path from clone path.
   *
   * @param clonePath user provided clone path
   * @return orig home path.
   */
  private String getOriginalHome(String clonePath) {
    // Returns the first entry whose clone path compareFilePath reports equal, or null; if two
    // homes share a path, HashMap iteration order decides.
    String originalHomePath = null;
    Set<Map.Entry<String, String>> entrySet = originalHomeVsCloneHomeMap.entrySet();
    logger.info("Clone Path Supplied.." + clonePath);
    for (Map.Entry<String, String> entry : entrySet) {
      if (DBPatchingHelper.compareFilePath(entry.getValue(), clonePath)) {
        originalHomePath = entry.getKey();
        break;
      }
    }
    logger.info("Original  Home  .." + originalHomePath);
    return originalHomePath;
  }

  /**
   * For a give clone-path, this method checks if the original home corresponding to the
   * clone-path contains only a sidb. In case, it contains only a sidb, then we don't have
   * to validate it on the remote hosts.
   *
   * @param clonePath the path where the clone will be placed.
   * @param currentHome the home of the patcher.
   * @return boolean true- if clone-path corresponds to home that has sidb only, false- otherwise.
   */
  private boolean isOriginalHomeSIDBOnly(String clonePath, String currentHome) {
    String origHome = getOriginalHome(clonePath);

    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    List<OracleHome> homeList = (List<OracleHome>) configGraph.getTargets(OracleHome.class);

    String localhost = DBPatchingHelper.getHostNameWithoutDomain(DBPatchingHelper.getLocalHost());

    // When no home maps to this clone path, its home is unknown, so the path is validated on the
    // remote hosts.
    if (StringUtil.isNullOrEmpty(origHome, true)) {
      return false;
    }

    for (OracleHome oh : homeList) {

      // Only a home whose first host is this machine and whose path string equals origHome exactly
      // is considered, and its type must be sidb.
      if (oh.getHosts().get(0).getName().equals(localhost) && oh.getPath().equals(origHome)) {

        if (oh.getHomeType().equals("sidb")) {
          logger.info("Oracle home "
              + origHome
              + " is a sidb-only home. Hence, the clone-path will not be validated on the remote hosts.");
          return true;
        }
      }
    }
    return false;
  }
}
