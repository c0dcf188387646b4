package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchingModel;
import oracle.opatch.Rules;
import oracle.opatch.ZOPErrorMessage;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class PrereqAPI
{
  /**
   * Must be filled before checkIfOHLockedForPatching runs with continueOnPrereqFailure on, because
   * that method loops over it and a null list throws NullPointerException.
   */
  static List<String> patchesToApplyList;
  /**
   *  Returns the detailed result of conflicts among the given patches:
   *  every pair of patches in the input list is compared and the kind
   *  of relationship (identical, superset, subset, bug conflict or
   *  generic conflict) is recorded in a matrix. The lists of
   *  non-conflicting and conflicting patches are taken from
   *  checkConflictAmongPatches_backup.
   *
   *  Relationships among the patches can be of following types :
   *
   *  1. Super-Set super-Set is determined based on the bug numbers
   *     fixed. If all the bugs fixed by one patch are available in
   *     other patch, later is superset of the former.
   *     e.g. 1232121 is superset of 1232120 if bug-list of 1232121
   *     contains bug-list of 1232120
   *
   *  2. Subset Subset is determined based on the bug numbers fixed
   *     (same as above).
   *     e.g. 1232120 is subset of 1232121 if bug-list of 1232120 is
   *     contained in bug-list of 1232121
   *
   *  3. Conflict - bug conflict or generic (file) conflict between
   *     the two patches.
   *
   *  Overlay patches are not compared with the patches they overlay.
   */
  public static ConflictMatrixOutput checkConflictAmongPatchesWithDetail_backup(String
    oracleHomePath, OneOffEntry[] oneOffEntry)
  {
    // The square matrix has one row and one column per input patch, in input order.
    ConflictMatrixOutput resObj = new ConflictMatrixOutput(
      oneOffEntry.length, oneOffEntry.length);

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkConflictAmongPatchesWithDetail()");
    OLogger.debug(buff);

    /* call the simplified api */
    ConflictOutput simpleResult = checkConflictAmongPatches_backup(
      oracleHomePath, oneOffEntry);

    /* copy data from simple result to detailed result */
    resObj.setListOfPatchesToBeMerged(
      simpleResult.getListOfPatchesToBeMerged());
    // The lists come from the simple check unchanged; the matrix adds only the per-pair detail.
    resObj.setListOfPatchesThatCanGoNow(
      simpleResult.getListOfPatchesThatCanGoNow());
    resObj.setListOfPatchesNotNeeded(
      simpleResult.getListOfPatchesNotNeeded());
    resObj.setListOfPatchesThatNeedToBeRollback(
      simpleResult.getListOfPatchesThatNeedToBeRollback());

    OneOffEntry newElement = null;

    String[] filesThatConflict = null;
    String[] bugsThatSuperset = null;
    String[] bugsThatConflict = null;
    String[] bugsThatSubset = null;

    OneOffEntry[] ckList = null;

    ConflictHandler conflictHandler = new ConflictHandler(true, true,
      true, true);

    boolean superset = false;
    boolean conflict = false;

    // Holds every row patch that is a subset of at least one other patch. In a prereq session, if
    // every input patch lands here the result is FAILED even with nothing to merge.
    ArrayList subsetPatches = new ArrayList();

     //  iterator over the list to check for conflicts
      for(int i =0; i<oneOffEntry.length; i++) {
        newElement = oneOffEntry[i];
        buff = new StringBuffer("Checking conflicts for patch : ");
        buff.append(newElement.getID());
        OLogger.printlnOnLog(buff.toString());

        for (int j=0; j<oneOffEntry.length; j++) {
          // This array will hold the elements that can be compared
          // with the given list at a time (i.e. 1 at a time).
          ckList = new OneOffEntry[1];
          filesThatConflict = new String[1];
          bugsThatSuperset = new String[1];
          bugsThatConflict = new String[1];
          bugsThatSubset = new String[1];

          ckList[0] = oneOffEntry[j];
          String[] bugsToFix  = newElement.getBugIDsFixed();

          resObj.setColumnPatchID(i, j, oneOffEntry[j].getID());
          resObj.setRowPatchID(i, j, newElement.getID());

          // This also matches the diagonal i == j, so every diagonal cell is IDENTICAL_PATCH, as
          // is any duplicate entry in the input.
          if(oneOffEntry[i].equals(oneOffEntry[j])) {
            // identical patch
            resObj.setConflictType(i, j,
              ConflictMatrixOutput.ConflictType.IDENTICAL_PATCH);
            continue;
          }
          // Overlay is checked in both directions. For such a pair the cell keeps only the row and
          // column IDs and gets no conflict type.
          if (isOverLayOneOffs(oracleHomePath, newElement, oneOffEntry[j])
            || isOverLayOneOffs(oracleHomePath, oneOffEntry[j], newElement)){
            // one is overlay patch of other, do not add superset, conflict
            // or subset entry in result array
            continue;
          }

          try {

            // The order of the tests matters: superset, then subset, then bug conflict, and
            // generic conflict only when there is no bug conflict. A bug conflict that Rules says
            // to ignore is therefore never checked for a file conflict.
            if (!conflictHandler.isBugSuperset(ckList, bugsToFix,
              bugsThatSuperset)) {
              if (!conflictHandler.isBugSubset(ckList, bugsToFix,
                bugsThatSubset)) {
                if (conflictHandler.isBugConflict(ckList, bugsToFix,
                  bugsThatConflict)){
                  if(Rules.shouldErrorOnConflictAmongPatches(newElement,
                    oneOffEntry[j], oracleHomePath)) {
                    // The handler leaves a trailing ", ", which is removed before splitting. For
                    // example, "101, 102, " becomes "101, 102", then ["101", " 102"]; items after
                    // the first keep a leading space.
                    if (bugsThatConflict[0].endsWith(", ")) {
                       bugsThatConflict[0] =  bugsThatConflict[0].substring(0,
                         bugsThatConflict[0].length() - 2); //length of ", "
                    }
                    String[] bugsThatConflictList =
                      bugsThatConflict[0].split(",");
                    resObj.add(i, j, bugsThatConflictList,
                      ConflictMatrixOutput.ConflictType.BUG_CONFLICT);
                    buff = new StringBuffer("Patch ");
                    buff.append(newElement.getID());
                    buff.append(" has Bug Conflict with ");
                    buff.append(oneOffEntry[j].getID());
                    buff.append(". Conflicting bugs are :\n");
                    for(int k=0; k<bugsThatConflictList.length; k++) {
                      buff.append(bugsThatConflictList[k]).append(" ");
                    }
                    OLogger.printlnOnLog(buff.toString());
                    conflict = true;
                  }
                } else {
                  if (conflictHandler.isGenericConflict(oracleHomePath,
                    ckList, newElement.getPatchActions(), filesThatConflict)){
                    if (Rules.shouldErrorOnConflictAmongPatches(newElement,
                      oneOffEntry[j], oracleHomePath)) {
                      String[] filesThatConflictList = filesThatConflict[0].split(",");
                      resObj.add(i, j, filesThatConflictList,
                        ConflictMatrixOutput.ConflictType.GENERIC_CONFLICT);
                      buff = new StringBuffer("Patch ");
                      buff.append(newElement.getID());
                      buff.append(" has Generic Conflict with ");
                      buff.append(oneOffEntry[j].getID());
                      buff.append(". Conflicting files are :\n");
                      for(int k=0; k<filesThatConflictList.length; k++) {
                        buff.append(filesThatConflictList[k]).append("\n");
                      }
                      OLogger.printlnOnLog(buff.toString());
                      conflict = true;
                    }
                  }
                }
              } else {
                if (bugsThatSubset[0].endsWith(", ")) {
                  bugsThatSubset[0] = bugsThatSubset[0].substring(
                    0, bugsThatSubset[0].length() -2); // length of ', '
                }
                bugsThatSubset[0].split(",");

                resObj.add(i, j, bugsThatSubset,
                  ConflictMatrixOutput.ConflictType.BUG_SUBSET);
                buff = new StringBuffer("Patch ");
                buff.append(newElement.getID());
                buff.append(" is Subset of ");
                buff.append(oneOffEntry[j].getID());
                OLogger.printlnOnLog(buff.toString());
                if(!subsetPatches.contains(oneOffEntry[i])) {
                  subsetPatches.add(oneOffEntry[i]);
                }
                continue;
              }
            } else {
              if(Rules.shouldErrorOnConflictAmongPatches(newElement,
                oneOffEntry[j], oracleHomePath)) {
                if (bugsThatSuperset[0].endsWith(", ")) {
                  bugsThatSuperset[0] = bugsThatSuperset[0].substring(
                    0, bugsThatSuperset[0].length() -2); // length of ', '
                }
                bugsThatSuperset[0].split(",");
                resObj.add(i, j, bugsThatSuperset,
                  ConflictMatrixOutput.ConflictType.BUG_SUPERSET);
                buff = new StringBuffer("Patch ");
                buff.append(newElement.getID());
                buff.append(" is Superset of ");
                buff.append(oneOffEntry[j].getID());
                OLogger.printlnOnLog(buff.toString());
                superset = true;
              }
            }
          } catch (BugSupersetException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugSupersetException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (BugSubsetException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugSubsetException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (BugConflictException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("BugConflictException occurred : "
              + e.getMessage());
            return(resObj);
          } catch (GenericConflictException e) {
            resObj.addDetail(e);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("GenericConflictException occurred : "
              + e.getMessage());
            return(resObj);
          }
        }
      }
    // set the result object
    if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
      OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();

      if(conflictList== null || conflictList.length == 0) {
        if (subsetPatches.size() == oneOffEntry.length) {
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        } else {
          if (resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
          }
        }
      }
      else {
        resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
      }
    }
    // Any result other than FAILED becomes PASSED here, including a NOT_EXECUTED one. Outside a
    // prereq session this method never sets FAILED itself.
    if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
      buff = new StringBuffer("\nThere are no conflicts/supersets.");
      OLogger.verbose(OPatchSession.PREREQ, buff);
      resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
      OLogger.debug((new StringBuffer(
        "Prereq checkConflictAmongPatchesWithDetail Passed")));
    } else if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
      // Messages are printed only for pairs where Rules asked for an error, because only those set
      // the superset and conflict flags.
      if (superset) {
        ZOPErrorMessage.printErrorMessage(47);
      }
      if (conflict) {
        ZOPErrorMessage.printErrorMessage(40);
      }
    }
    return(resObj);
  }


  /**
   * The test is directional: it is true only when oldElem's ID is among newElem's overlay IDs, so
   * callers test both orders.
   */
  public static boolean isOverLayOneOffs(String oracleHomePath,
                                         OneOffEntry newElem,
                                         OneOffEntry oldElem)
  {
    // This uses the total overlay IDs resolved against the home with an empty extra list. The
    // overload below uses only the entry's own overlay IDs.
    String[] overLayIds = newElem.getTotalOverLayPatchIDs(oracleHomePath,
      new OneOffEntry[0]);
    for (int i=0; i<overLayIds.length; i++) {
      if (overLayIds[i].equals(oldElem.getID())) {
        return true;
      }
    }
    return false;
  }


  public static boolean isOverLayOneOffs(OneOffEntry newElem,
                                         OneOffEntry oldElem)
  {
    String[] overLayIds = newElem.getOverLayPatchIDs();
    for (int i=0; i<overLayIds.length; i++) {
      if (overLayIds[i].equals(oldElem.getID())) {
        return true;
      }
    }
    return false;
  }


  public static PrereqResult checkIfOHLockedForPatching(String oracleHomePath)
  {
    PrereqResult resObj = new PrereqResult();

    OLogger.debug(new StringBuffer(
      "PrereqAPI::checkIfOHLockedForPatching()"));

    // The lock file path is the home plus ".patch_storage/patch_locked", e.g. "/u01/home" gives
    // "/u01/home/.patch_storage/patch_locked" on Unix.
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append(".patch_storage");
    buff.append(File.separator);
    buff.append("patch_locked");

    Path lockFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

    if(Files.exists(lockFile))
    {
      buff = new StringBuffer("Lock file exists, with contents:\n");
      // FAILED is set before the file is read, so a read error still leaves the check failed.
      resObj.setResult(PrereqResult.ExecuteStatus.FAILED);

      if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
      {
        ZOPErrorMessage.printErrorMessage(41);
      }

      // open the file and read the contents of the file and put in the resultobj.
      try
      {
        BufferedReader br = Files.newBufferedReader(lockFile, Charset.forName("UTF-8"));
        // readLine strips line ends, so "\n" is added back to each detail line and to the log
        // text.
        for(String line = br.readLine(); line != null; line =
          br.readLine())
        {
          resObj.addDetail(line + "\n");
          buff.append(line + "\n");
        }
        OLogger.printlnOnLog(buff.toString());
      }
      catch(IOException e)
      {
        resObj.addDetail(e);
        buff = new StringBuffer("Exception occurred: ");
        buff.append(e.getMessage());
        OLogger.printlnOnLog(buff.toString());
      }
      //  add record to result map if continueOnPrereqFailure is on
      if (OPatchEnv.isContinueOnPrereqFailure())
      {
         // Every patch to be applied gets the same FAILED record, since a lock blocks them all.
         for (String patchId : patchesToApplyList) {
           OUSession.addPrereqResultForPatchesToReport(patchId,
             OPatchPatchPrereq.CHECK_IF_ORACLE_HOME_ALREADY_LOCKED_FOR_PATCHING,
             resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
         }
      }

      return resObj;
    }
    buff = new StringBuffer("\nOracle Home is free and can be used for patching.");
    OLogger.verbose(OPatchSession.PREREQ, buff);
    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
    OLogger.debug((new StringBuffer("Prereq checkIfOHLockedForPatching Passed")));
    return resObj;
  }

  /*
   *   check conflict among patches; for the snowball model the check is
   *   skipped and PASSED is returned, otherwise the check is delegated to
   *   CheckConflictAdapter. With continueOnPrereqFailure the per-patch
   *   results are added to the analysis report.
   */
  public static ConflictOutput checkConflictAmongPatches(String oracleHomePath,
                                                         OneOffEntry[] piOneOffs) {
    ConflictOutput resObj = new ConflictOutput();
    int modelCode = PatchingModel.returnModelCode(oracleHomePath);
    // Model code 2 is treated as snowball: PASSED comes back at once, with no check and no report
    // entries.
    if (modelCode == 2) {
      resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
      String msg = "For snowball patching model, skip checkConflictAmongPatches \n.";
      resObj.addDetail(msg);
      StringBuffer buff = new StringBuffer();
      OLogger.debug(buff.append(msg));
      return resObj;
    }

    CheckConflictAdapter adapter = new CheckConflictAdapter();
    resObj = adapter.checkConflictAmongPatches(oracleHomePath, piOneOffs);

    if (OPatchEnv.isContinueOnPrereqFailure()) {
      // Patches that must be merged are reported as FAILED. Patches not needed get their own
      // PASSED result and are reported as SKIP. Both lists are looped over directly, so a null
      // list would throw.
      for (OneOffEntry ooe: resObj.getListOfPatchesToBeMerged()) {
        OUSession.addPrereqResultForPatchesToReport(ooe.getID(), OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,
          resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
      }
      for (OneOffEntry ooe: resObj.getListOfPatchesNotNeeded()) {
        PrereqResult pr = new PrereqResult();
        StringBuilder buff = new StringBuilder();
        buff.append("\nFollowing patches are not required, ");
        buff.append("as they are subset of the patches in Oracle Home or subset of the patches in the given list : \n");
        buff.append(ooe.getID()).append("\n");
        pr.addDetail(buff.toString());
        pr.setResult(PrereqResult.ExecuteStatus.PASSED);
        OUSession.addPrereqResultForPatchesToReport(ooe.getID(), OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES,
          pr, OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
      }
    }

    return resObj;
  }

  /*
   *  This API checks the conflict among the list OneOffEntries
   *  provided as the input.
   *
   *  The patches in conflict and usable patches from the list, is returned.
   *
   *  Conflict among the patches in the input list can be of following types :
   *
   *  1. Super-Set
   *     super-Set is determined based on the bug numbers fixed. If all the bugs fixed by
   *     one patch are available in other patch, later is superset of the former.
   *     e.g. 1232121 is superset of 1232120 if bug-list of 1232121 contains bug-list of 1232120
   *
   *  2. Subset
   *     Subset is determined based on the bug numbers fixed (same as above).
   *     e.g. 1232120 is subset of 1232121 if bug-list of 1232120 is contained in bug-list of 1232121
   *
   *  3. Conflict - bug conflict or generic (file) conflict between two patches.
   *
   *  While checking for the conflict among the list, list is filtered in three classes -
   *  non-conflicting patches (retainedSet), superseded or subsets patches (supersededSet)
   *  and conflicting patches (conflictSet).
   *
   *  Subset patches need not be applied to the Oracle Home after the patches that they are
   *  subset of are applied to Oracle Home.
   */
  public static ConflictOutput checkConflictAmongPatches_backup(String oracleHomePath,
    OneOffEntry[] oneOffEntry)
  {
    ConflictOutput resObj = new ConflictOutput();

    StringBuffer buff = new StringBuffer(
      "PrereqAPI::checkConflictAmongPatches()");
    OLogger.debug(buff);

    // Indexed like the input array; entry j holds the patches that patch j conflicts with.
    PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];

    PrereqSet retainedSet = new PrereqSet();
    PrereqSet conflictSet = new PrereqSet();
    PrereqSet supersededSet = new PrereqSet();

    OneOffEntry newElement = null;
    int oneOffCount = oneOffEntry.length;

    String[] filesThatConflict = null;
    String[] bugsThatSuperset = null;
    String[] bugsThatConflict = null;
    String[] bugsThatSubset = null;

  OneOffEntry[] ckList = null;
  boolean newElemNotNeeded = false;

  ConflictHandler conflictHandler = new ConflictHandler(true, true,
    true, true);

  // super_sub keeps superset-to-subset links for updateConflictRelationships; indexList holds the
  // input index of each retained patch.
  HashMap super_sub = new HashMap();
  HashMap indexList = new HashMap();


  for(int j =0; j<oneOffCount; j++) {
  newElement = oneOffEntry[j];
  buff = new StringBuffer("Checking conflicts for patch : ");
  buff.append(newElement.getID());
  OLogger.debug(buff);
  // Reset for each new patch, because it decides whether the patch joins the retained set.
  newElemNotNeeded = false; // initialize for every newElement
  conflictsList[j] = new PrereqSet(); // initialize for every newElement


  // check with every element in retainedSet, with only
  // those elements that are'nt superseded yet.
  OneOffEntry[] oldRetained = retainedSet.getAllElements();
  // A new patch is compared only with patches retained so far, so input order decides which of two
  // related patches is met first.
  for (int i=0; i<oldRetained.length; i++) {
    // this will hold the elements that can be compared with the
    // given list at a time (i.e. 1 at a time)
    ckList = new OneOffEntry[1];

    filesThatConflict = new String[1];
    bugsThatSuperset = new String[1];
    bugsThatConflict = new String[1];
    bugsThatSubset = new String[1];

    ckList[0] = oldRetained[i];
    String[] bugsToFix  = newElement.getBugIDsFixed();
    try {
      if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                        bugsThatSuperset)) {
        // When Rules says not to error, the superset is only logged and the older patch stays in
        // the retained set.
        if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {

          // A missing file superset is only logged at debug level and does not change the outcome.
          if (!conflictHandler.isFileSuperset(ckList[0],
                                             newElement.getPatchActions()))
          {
            OLogger.debug(OLogger.getString("OUI-67644", new Object[]{newElement.getID(),
                                                               ckList[0].getID()}));
          }
          // SUPERSET: remove the subset patch from the retained
          // set and put in the superseded set
          OneOffEntry subSetElement = oldRetained[i];
          supersededSet.add(subSetElement);
          retainedSet.delete(subSetElement);

          // When the superseded patch had conflicts, the conflict is moved to the patch that
          // supersedes it, so the conflict is still reported.
          if (conflictSet.contains(subSetElement)) {
            conflictSet.delete(subSetElement);
            if(!conflictSet.contains(newElement)) {
              conflictSet.add(newElement);
            }
          }

          updateSuperSubRelationship(super_sub, newElement, subSetElement);
          OLogger.printlnOnLog("Patch "+ newElement.getID() +" is superset of "+
                               oldRetained[i].getID());
        }
        else {
          // will ignore the bug supserset
          OLogger.printlnOnLog("Bug Superset ignored between Patches \""+
                               newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                               " because patching model is "+"snowball");
        }
      } else if (conflictHandler.isBugSubset(ckList, bugsToFix,
                                             bugsThatSubset))
      {
        // Subsets are recorded without asking Rules. The loop still goes on, so later retained
        // patches can still put this patch into the conflict set.
        supersededSet.add(newElement);
        newElemNotNeeded = true;
        retainedSet.delete(newElement);
        if (conflictSet.contains(newElement)) {
          conflictSet.delete(newElement);
          if(!conflictSet.contains(oldRetained[i]))
            conflictSet.add(oldRetained[i]);
        }

        updateSuperSubRelationship(super_sub, oldRetained[i], newElement);
        OLogger.printlnOnLog( "Patch "+ newElement.getID() +" is subset of "+
                             oldRetained[i].getID());
      }
      else if (conflictHandler.isBugConflict(ckList, bugsToFix,
                                             bugsThatConflict)) {
        if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {
          conflictSet.add(oldRetained[i]);
          conflictSet.add(newElement);
          conflictsList[j].add(oldRetained[i]);

          //put the newElement to the conflictsList of oldRetained[i]
          if (indexList.size() > i && indexList.size() != 0) {
            // indexList maps a retained patch to its input index, so the conflict is also recorded
            // in the older patch's conflictsList entry.
            Integer index = (Integer)indexList.get(oldRetained[i]);
            if (index != null) {
              conflictsList[index.intValue()].add(newElement);
            }
          }
          OLogger.printlnOnLog( "Patch "+ newElement.getID() +
                               " has Bug conflict with "+ oldRetained[i].getID());
            }
          else {
            // will ignore the conflict
            OLogger.printlnOnLog("Bug Conflict ignored between Patches \""+
                                 newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                                 " because patching model is "+"snowball");
          }
        }
      else
        if (conflictHandler.isGenericConflict(oracleHomePath, ckList,
          newElement.getPatchActions(),filesThatConflict)) {
          if (Rules.shouldErrorOnConflictAmongPatches(newElement, oldRetained[i], oracleHomePath)) {
            conflictSet.add(oldRetained[i]);
            conflictSet.add(newElement);

            conflictsList[j].add(oldRetained[i]);

            //put the newElement to the conflictsList of oldRetained[i]
            if (indexList.size() > i && indexList.size() != 0) {
              Integer index = (Integer)indexList.get(oldRetained[i]);
              if (index != null) {
                conflictsList[index.intValue()].add(newElement);
              }
            }
            OLogger.printlnOnLog( "Patch "+ newElement.getID() +
                                 " has Generic conflict with "+ oldRetained[i].getID());
          } else {
            // will ignore the generic conflict
            OLogger.printlnOnLog("Generic Conflict ignored between Patches \""+
                                 newElement.getID()+"\" and \""+oldRetained[i].getID()+"\""+
                                 " because patching model is "+"snowball");
          }
        }
    } catch (BugSupersetException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugSupersetException occurred : "+e.getMessage());
      return(resObj);
    } catch (BugSubsetException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugSubsetException occurred : "+e.getMessage());
      return(resObj);
    } catch (BugConflictException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("BugConflictException occurred : "+
                           e.getMessage());
      return(resObj);
    } catch (GenericConflictException e) {
      resObj.addDetail(e);
      resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
      OLogger.printlnOnLog("GenericConflictException occurred : "+
                           e.getMessage());
      return(resObj);
    }
        }
        // Only a patch that is not a subset of any retained patch is retained, with its input
        // index stored for later conflict bookkeeping.
        if (!newElemNotNeeded) {
      retainedSet.add(newElement);
      indexList.put(newElement, new Integer(j));
      OLogger.debug((new StringBuffer("Patch "+ newElement.getID() +
                                      " is not subset of any other patch processed till now")));
        }
      }

      // a single patch cannot conflict with itself
      if (conflictSet.size() == 1) {
        // The lone entry goes back to the retained set so it is not reported as needing a merge.
        retainedSet.add(conflictSet.getElement(0));
        conflictSet.delete(0);
      }
      updateConflictRelationships(super_sub, oneOffEntry,
                                  new OneOffEntry[0], conflictsList,
                                  conflictSet);
      // Conflicting patches are taken out of the retained set first, so the "can go now" list
      // never repeats a patch that must be merged.
      resObj.update(
                    retainedSet.delete(conflictSet),
                    conflictSet,
                    supersededSet);

      // This may replace the result object, so the session-based result below is set on what it
      // returns.
      resObj = processOverLay(oneOffEntry, resObj, conflictsList,
                              oracleHomePath);

      // set the result object
      if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq"))
      {
        OneOffEntry[] conflictList = resObj.getListOfPatchesToBeMerged();


        // An empty or null merge list means PASSED, except that NOT_EXECUTED is kept. Outside a
        // prereq session no result is set here.
        if(conflictList== null || conflictList.length == 0)
        {
          // keep a NOT_EXECUTED result as it is
          if(resObj.getResult() != PrereqResult.ExecuteStatus.NOT_EXECUTED)
          {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
          }
        }
        else
        {
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
        }
      }

      return(resObj);
    }

}
