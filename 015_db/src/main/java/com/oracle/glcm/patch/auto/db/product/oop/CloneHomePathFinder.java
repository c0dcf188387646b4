/*
 * Works out a clone directory path for each Oracle home to be patched, and checks that none of the
 * chosen paths already exists on any host in the planner's configuration graph. One entry point
 * takes a caller-supplied mapping and generates defaults only for homes it lacks. The other
 * generates defaults and then prompts on standard input for each home. Both share the
 * original-to-clone map and a per-home list of rejected paths, which accumulate over calls on the
 * same instance; validate must run before any prompt because it sets the host list and home owner
 * that later checks read.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;

public class CloneHomePathFinder {
  final static Logger logger = Logger.getLogger(CloneHomePathFinder.class.getName());
  /**
   * Keyed by normalized original home; both entry points return this same live map, not a copy.
   */
  private Map<String,String> originalHomeVsCloneHomeMap = new HashMap<String, String> ();
  /**
   * Per home, the clone paths found to exist or rejected at the prompt; fillCloneHomePathMap
   * passes them to getSubCloneHomeDir as paths to avoid.
   */
  private Map<String, List<String>> skipOriginalHomeVsCloneHomeMap = new HashMap<String, List<String>> ();
  /**
   * Set by validate and reused by validateUserPath, so prompting before a validate call would pass
   * null here.
   */
  private List<Host> hostList;
  private String homeOwner;

  /**
   * Silent mode: caller entries override generated defaults for the same home, and the final check
   * throws at the first host where any mapped clone path already exists.
   */
  public Map<String, String>  findNFillClonePath (List<String> requestedHomes,
                                                 Map<String,String> requestedHomesCloneMap,
                                                 Credential credential) throws OPatchAutoException {
    logger.finest("Finding clone home path using silent mode:: " + requestedHomesCloneMap.size());
    logger.finest("Requested home size:: " + requestedHomes.size());

    Map<String, String> filteredMap = updateMappingEntries(requestedHomesCloneMap);
    Set<String> localHomeSet = getLocalHomeSet();
    List<String> missingRequestedHomes = new ArrayList<String> ();
    for (String requestedHome:requestedHomes) {
      // Normalizing makes "/u01/db/" match a mapping key stored as "/u01/db".
      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());
      if (!filteredMap.containsKey (requestedHome))
        missingRequestedHomes.add(requestedHome);
    }
    if (!missingRequestedHomes.isEmpty()) {
      logger.finest("Generating default path for homes whose mapping are missing:: " + missingRequestedHomes.toArray());
      // These homes have no skip-list entry yet, so fillCloneHomePathMap generates a path for each
      // of them.
      fillCloneHomePathMap (localHomeSet, missingRequestedHomes);
      logger.finest("Missing requested home size:: " + missingRequestedHomes.size());
      // With retry on, a clash makes the clashing homes get regenerated paths that avoid the
      // recorded paths, instead of failing at once.
      validate(missingRequestedHomes, true, false, credential);
    }
    // Done after the defaults are generated so a caller's mapping wins over a generated one for
    // the same home.
    originalHomeVsCloneHomeMap.putAll(filteredMap);
    // Gives every requested home a skip list, so paths found to exist in the final check are
    // recorded against their home.
    markEntryForSkipHomeMap (requestedHomes);
    logger.finest("Validating home mapping");
    validate(requestedHomes, false, true, credential);
    return originalHomeVsCloneHomeMap;
  }

  private void markEntryForSkipHomeMap(List<String> requestedHomes) {
    for (String requestedHome : requestedHomes) {
      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());
      if (!skipOriginalHomeVsCloneHomeMap.containsKey(requestedHome)) {
        skipOriginalHomeVsCloneHomeMap.put(requestedHome, new ArrayList<String> ());
      }
    }
  }

  /**
   * If two keys normalize to the same path, the one iterated last wins, and HashMap iteration
   * order is unspecified.
   */
  private Map<String, String> updateMappingEntries(Map<String,String> mapping)
  {
    Map<String, String> newMapping = new HashMap<String, String> ();
    Set<Map.Entry<String, String>> entrySet = mapping.entrySet();
    Iterator iterator = entrySet.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = (Map.Entry)iterator.next();
      String requestedHome = removeTrailingFileSeperator(FileUtils.getFile(entry.getKey()).getPath());
      String cloneHome = removeTrailingFileSeperator(FileUtils.getFile(entry.getValue()).getPath());
      newMapping.put(requestedHome, cloneHome);
    }
    return newMapping;
  }

  /**
   * Strips only one separator: with "/" as separator, "/a/b//" becomes "/a/b/" and "/" becomes an
   * empty string.
   */
  private String removeTrailingFileSeperator(String path) {
    String modifiedPath = path;
    if (path.endsWith(File.separator)) {
      modifiedPath = path.substring(0, path.lastIndexOf(File.separator));
    }
    return modifiedPath;
  }

  /**
   * Empty or blank input at a prompt keeps the generated default shown in brackets. Closing the
   * Scanner also closes System.in, so standard input cannot be read again afterwards.
   */
  public Map<String, String>  findNFillClonePath (List<String> requestedHomes,
                                                 Credential credential) throws OPatchAutoException {
    fillCloneHomePathMap(getLocalHomeSet(), requestedHomes);
    validate(requestedHomes,true, false, credential);
    Scanner scanner= null;
    try {
      scanner = new Scanner(System.in);
      for (String currentRequestedHome:requestedHomes) {
        validateUserPath (currentRequestedHome, requestedHomes,scanner, credential);
      }
    } finally {
      if (scanner!=null) {
        scanner.close();
      }
    }

    return originalHomeVsCloneHomeMap;
  }

  private Set<String> getLocalHomeSet() {
    List<? extends OracleHome> localInfo = OUIDriver.getLocalInfo();
    Set<String> localHomeSet = new HashSet<String> ();
    Iterator<? extends OracleHome> iterator = localInfo.iterator();
    while (iterator.hasNext()) {
      OracleHome oh = iterator.next();
      // Passed to getSubCloneHomeDir as the set of homes registered on this machine.
      localHomeSet.add(oh.getPath());
    }
    return localHomeSet;
  }


  /**
   * The owner of oraInst.loc under the planner's Oracle home runs the remote checks. Every value
   * in the map is checked, not only those of the given homes. This method either returns true or
   * throws 72126.
   */
  private boolean validate(List<String> requestedHomes, boolean retryAvailable, boolean failOnFirstFailure, Credential credential) throws OPatchAutoException {
    ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
    homeOwner = FileUtility.checkFileOwner(new File(PatchPlanner.getInstance().getOPlanEnv().getOracleHome(), "oraInst.loc"));
    hostList = configGraph.getTargets(Host.class);
    List<String> cloneHomePaths = new ArrayList<String> (originalHomeVsCloneHomeMap.values());
    if (!validateClonePath(hostList, requestedHomes, cloneHomePaths, retryAvailable,failOnFirstFailure,credential)) {
      throw new OPatchAutoException(Integer.toString(72126), new Object[0]);
    }
      return true;
  }
  /**
   * Recurses until a path passes on every host or the input is blank; each rejected path is added
   * to the home's skip list.
   */
  private void validateUserPath(String currentRequestedHome, List<String> requestedHomes, Scanner scanner, Credential credential) throws OPatchAutoException{
    currentRequestedHome = removeTrailingFileSeperator(FileUtils.getFile(currentRequestedHome).getPath());
    String clonePath = readCmdLine (currentRequestedHome, scanner);
    if (!StringUtil.isNullOrEmpty(clonePath, true)) {
      List<String> clonePaths = new ArrayList<String> ();
      clonePaths.add(clonePath);
      // A single path with retry off makes validateClonePath return false at the first host where
      // the path exists.
      if (validateClonePath(hostList, requestedHomes, clonePaths, false, false, credential))
        originalHomeVsCloneHomeMap.put(currentRequestedHome,clonePath);
      else {
        // Needed here because a newly typed path is not yet a map value, so the reverse lookup in
        // the existence checks cannot record it.
        if (skipOriginalHomeVsCloneHomeMap.containsKey(currentRequestedHome))
          skipOriginalHomeVsCloneHomeMap.get(currentRequestedHome).add(clonePath);
        Reporting.report("Specified clone path"+ clonePath +" already exists or path is not valid.");
        validateUserPath(currentRequestedHome,requestedHomes,scanner,credential);
      }
    }
  }

  private String readCmdLine(String requestedHome, Scanner scanner) {
    // Shows the current mapping as the default; it prints null if the home has no mapping.
    Reporting.report ("Please enter clone path ["+originalHomeVsCloneHomeMap.get (requestedHome)+" ] :");
    String clonePath = scanner.nextLine();
    logger.finest ("User entered clone path :: " + clonePath);
    return clonePath;
  }

  /**
   * The result stays false once any host fails. The call comes before the && so that every host is
   * still checked and every clashing path recorded.
   */
  private boolean validateClonePath(List<Host> hostList, List<String> requestedHomes, List<String> cloneHomePaths, boolean retryAvailable, boolean failImmediately, Credential credential) throws OPatchAutoException {
    boolean pathValidOnRemote = true;
    for (Host host : hostList) {
      // The host matching the OPatchAuto host name without its domain is checked through the local
      // file system; all others through a serialized request.
      if (host.getHostName().equals(DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost())))
        pathValidOnRemote = validateOnLocal(cloneHomePaths) && pathValidOnRemote;
      else
        pathValidOnRemote = validateOnRemote(host, cloneHomePaths,credential) && pathValidOnRemote;
      if (failImmediately && !pathValidOnRemote) {
        throw new OPatchAutoException(Integer.toString(72126), new Object[]{host.getHostName()});
      }
      // With several paths the loop goes on to later hosts, so each clashing path on each host is
      // recorded before any retry.
      if (!pathValidOnRemote && cloneHomePaths.size() == 1 && !retryAvailable)
        return false;
    }
    if (!pathValidOnRemote && retryAvailable) {
      Set<String> localHomeSet = getLocalHomeSet();
      // Only homes with recorded rejected paths get new paths; a home with an empty skip list
      // keeps its mapping. The recursion repeats until a round passes.
      fillCloneHomePathMap(localHomeSet,requestedHomes);
       cloneHomePaths = new ArrayList<String>(originalHomeVsCloneHomeMap.values());
      if (validateClonePath(hostList,requestedHomes,cloneHomePaths,true,false, credential))
        return true;
    }
    return pathValidOnRemote;
  }

  /**
   * Returns false if any path exists. An existing path is recorded only when it is a current map
   * value; otherwise the lookup yields null and nothing is stored.
   */
  private boolean validateOnLocal(List<String> cloneHomePaths) {
    boolean retVal = true;
    for(String fileLoc : cloneHomePaths) {
       if (new File(fileLoc).exists()) {
         retVal = false;
         List<String> skipList = skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc));
         if (skipList != null)
            skipList.add(fileLoc);
       }
    }
    return retVal;
  }

  /*
   * Fills clone home path map. It is required to know what are the clone home paths that we
   * have already used, so that a repetition can be avoided
   *
   * automatically. Also the originalHomevsClonehomepath should be populated, due to which we need
   * to pass in the requestedHomes list
   */
  private void fillCloneHomePathMap(Set<String> localHomeSet, List<String> requestedHomes) throws OPatchAutoException {
    for (String requestedHome : requestedHomes) {
      requestedHome = removeTrailingFileSeperator(FileUtils.getFile(requestedHome).getPath());
      // A home seen for the first time gets an empty skip list and a generated path. A known home
      // with an empty list is left as mapped. A known home with rejected paths gets a new path
      // that avoids them.
      boolean ignoreSkipList = false;
            if (!skipOriginalHomeVsCloneHomeMap.containsKey(requestedHome)) {
        skipOriginalHomeVsCloneHomeMap.put(requestedHome, new ArrayList<String>());
        ignoreSkipList = true;
      }
      List<String> skipPaths = skipOriginalHomeVsCloneHomeMap.get(requestedHome);
      if (skipPaths.isEmpty() && !ignoreSkipList)
        continue;
      String clonePath = DBPatchingUtil.getSubCloneHomeDir(requestedHome, localHomeSet, new HashSet<String>(skipPaths));
      clonePath = removeTrailingFileSeperator(FileUtils.getFile(clonePath).getPath());
      logger.finest("Clone Home Path.." + clonePath);
      logger.finest("Requested Home.." + requestedHome);
      originalHomeVsCloneHomeMap.put(requestedHome, clonePath);
    }
  }

  /**
   * One FILEEXIST operation is built per path. The request is serialized to a per-host file, run
   * as the home owner, and the response read back; any existing path makes the result false. A
   * failed command throws 72125.
   */
  private boolean validateOnRemote(Host host, List<String> cloneHomePaths,Credential credential) throws OPatchAutoException {
    boolean continueNextHost;
    boolean foundvalidPath = true;;
    Request request = new Request(host.getHostName());
    String currentHome = OPatchAutoHelper.getOPatchAutoHome();
    String objLoc = currentHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB
                   + "request_" + host.getHostName() + ".ser";
    String responseObjLoc = currentHome + DBCommonPatchingConstants.CFGTOOLLOGS_OPATCHAUTODB
                           + "response_" + host.getHostName() + ".ser";
    FileOPeration fopr = null;
    for (String clonePath: cloneHomePaths) {
      fopr = new FileOPeration(clonePath, OPeration.OPerationType.FILEEXIST);
      request.addOperation(fopr);
    }
    OOPSessionInfoHelper.serializeFile(objLoc, request, homeOwner, credential);

    GISystemCall.ExecReturn er = 
      GISystemCall.process(OOPSessionInfoHelper.getRemoteCommand(currentHome, objLoc, responseObjLoc), 
                           homeOwner, (byte[]) null);
    logger.finest("Execution result for clone path existence check: " + er.isOK());
    try {
    if (!er.isOK()){
      
        // The finally block below still deletes both exchange files when this throws.
        throw new OPatchAutoException(Integer.toString(72125), new Object[]{host.getHostName()});
       
    } else {
      try {
        // The home owner writes the response, so only the request/response model is read.
        Response response = (Response)FileUtility.deserializeDataObj(responseObjLoc,
            "com.oracle.helper.remote.exec.model.*;java.util.ArrayList;java.lang.Enum;java.lang.Object");
        List<OPeration> ops = response.getRequest().getOperations();
        for (OPeration op : ops) {
          // Any status other than NOTEXISTS counts as the path being taken.
          continueNextHost = op.getStatus().equals(OPeration.Status.NOTEXISTS);
          if (!continueNextHost) {
            // The cast holds because the request built above contains only FileOPeration entries.
            String fileLoc = ((FileOPeration)op).getFileLoc();
            List<String> skipList = skipOriginalHomeVsCloneHomeMap.get(getOriginalHome(fileLoc));
            if (skipList != null)
              skipList.add(fileLoc);
            foundvalidPath = false;
          }
        }
      } catch (ClassNotFoundException | IOException e) {
       throw new OPatchAutoException(e);
      }
    }
    } finally {
      // Deleting in finally keeps stale request or response files from being read in the next
      // check for the same host.
      new File(responseObjLoc).delete();
      new File(objLoc).delete();
    }
    return foundvalidPath;
  }

  /**
   * Returns the first map key whose clone path matches the given path, or null when nothing matches.
   */
  private String getOriginalHome(String clonePath) {
    Set<Map.Entry<String, String>> entrySet = originalHomeVsCloneHomeMap.entrySet();
    Iterator iterator = entrySet.iterator();
    String originalHomePath = null;
    logger.finest("Clone Path Supplied.."+clonePath);
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = (Map.Entry)iterator.next();
      // The first matching entry wins; if two homes share a clone path, HashMap order decides
      // which one is returned.
      if (DBPatchingHelper.compareFilePath(entry.getValue(),clonePath)) {
        originalHomePath = entry.getKey();
        break;
      }
    }
    logger.finest("Original  Home  .."+originalHomePath);
    return originalHomePath;
  }
}
