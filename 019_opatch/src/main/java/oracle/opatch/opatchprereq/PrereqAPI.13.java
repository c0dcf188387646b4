package oracle.opatch.opatchprereq;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;

public class PrereqAPI
{
    /*
     * This method will take the Oracle Home path and list of OneOff patches.
     * It will check for conflicts between the patches passed and OneOffs in
     * OH and also between the passed patches amongst them. Here, the checks
     * are processed component wise.
     */
    public static ConflictOutput checkConflictAgainstOHSkipMissingComps_backup(
            String oracleHomePath, String sessionName,
            OneOffEntry oneOffEntry[])
    {
        StringBuffer buff = new StringBuffer(
                "PrereqAPI:checkConflictAgainstOHSkipMissingComps()");
        OLogger.debug(buff);

        OneOffEntry newElement = null;
        OneOffEntry[] OHOneOffs = null;

        ConflictOutput resObj = new ConflictOutput();

        try {
            // If the installed patches cannot be read, nothing else runs: the Throwable becomes an
            // Exception carrying the same message and stack trace, and the result is NOT_EXECUTED.
            OHOneOffs = PrereqAPI.getInstalledOneOff(oracleHomePath);
        } catch (Throwable t) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            buff = new StringBuffer("Throwable Occured: " + t.getMessage());
            buff.append("\nThe throwable is converted into Exception and stored in Result Object.");
            OLogger.printlnOnLog(buff.toString());
            Exception e = new Exception(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            resObj.addDetail(e);
            return resObj;
        }

        // oneOffEntry must not be null, because its length is read here and below. An empty array
        // skips only this log and gives a result built from the installed patches alone.
        if (!(oneOffEntry.length == 0))
        {
            StringBuffer tBuf = new StringBuffer(
                    "\nList of patches on which the InterConflict " +
                    "prereq runs are :\n");
            int oLen = oneOffEntry.length;
            for (int i=0; i<oLen; i++) {
                tBuf.append(oneOffEntry[i].getID());
                if (i != (oLen - 1)) {
                    tBuf.append(", ");
                }
            }
            OLogger.debug(tBuf);
        }

        // Both sets start from the installed patches. activeSet then changes as each input patch
        // is taken in array order, so each patch is checked against the installed patches plus the
        // earlier inputs that were kept.
        PrereqSet patchesInOH = new PrereqSet(OHOneOffs);
        // Parallel to oneOffEntry: slot j holds the patches that conflict with oneOffEntry[j].
        PrereqSet[] conflictsList = new PrereqSet[oneOffEntry.length];
        PrereqSet activeSet = new PrereqSet(OHOneOffs);
        PrereqSet conflictSet = new PrereqSet();
        PrereqSet redundantSet = new PrereqSet();
        PrereqSet rollbackSet = new PrereqSet();

        int oneOffCount = oneOffEntry.length;
        String[] filesThatConflict = null;
        String[] bugsThatSuperset = null;
        String[] bugsThatConflict = null;
        String[] bugsThatSubset = null;
        OneOffEntry[] ckList = null;
        boolean newElemNotNeeded = false;
        ConflictHandler conflictHandler = new ConflictHandler(true,true,true,true);
        HashMap super_sub = new HashMap();     // Hash Map for information of relation super->sub
        HashMap indexList = new HashMap();
        for (int j = 0; j < oneOffCount; j++) {
            newElement = oneOffEntry[j];
            newElemNotNeeded = false;
            PatchAction[] patchActions = null;
            patchActions = getPatchActionsForPresentComponents(
                        oracleHomePath, sessionName, newElement);
            conflictsList[j] = new PrereqSet();
            // This is a snapshot taken before the inner loop, so deleting from activeSet inside
            // the loop does not change what is iterated.
            OneOffEntry[] old_B = activeSet.getAllElements();   // Old_Active_Set(Dj)
            for (int i = 0; i < old_B.length; i++) {
                // The handler checks one old patch at a time, and new one-element output arrays
                // are made for each pair.
                ckList = new OneOffEntry[1];
                filesThatConflict = new String[1];
                bugsThatSuperset = new String[1];
                bugsThatConflict = new String[1];
                bugsThatSubset = new String[1];

                ckList[0] = old_B[i];

                String[] bugsToFix = newElement.getBugIDsFixed();

                try {
                    // The checks run in a fixed order: bug superset, bug subset, bug conflict,
                    // then generic file conflict. Only the first match counts for a pair.
                    if (conflictHandler.isBugSuperset(ckList, bugsToFix,
                                    bugsThatSuperset))
                    {
                        // A bug superset that is not also a file superset is only logged and does
                        // not stop the replacement.
                        if (!conflictHandler.isFileSuperset(ckList[0], patchActions)) {
                            OLogger.debug(OLogger.getString("OUI-67644", new Object[]{
                                    newElement.getID(), ckList[0].getID()}));
                        }
                        // The superset relation is used only when Rules says this pair should
                        // error on conflict. Otherwise it is logged and ignored.
                        if (Rules.shouldErrorOnConflict(newElement,
                                                        old_B[i],
                                                        oracleHomePath))
                        {
                            OneOffEntry subSetElement = old_B[i];
                            activeSet.delete(subSetElement);
                            if (patchesInOH.contains(subSetElement)) {
                                rollbackSet.add(subSetElement);
                            }
                            // Conflict membership passes from the replaced subset to its superset.
                            if (conflictSet.contains(subSetElement)) {
                                conflictSet.delete(subSetElement);
                                conflictSet.add(newElement);
                            }
                            updateSuperSubRelationship(super_sub, newElement,subSetElement);
                            // An installed subset with the same triplet ID is dropped from
                            // patchesInOH instead of being reported as redundant. Any other subset
                            // goes to redundantSet.
                            if ((patchesInOH.contains(subSetElement)) &&
                                    (subSetElement.getTripletID().equals(newElement.getTripletID()))) {
                                patchesInOH.delete(subSetElement);
                            } else {
                                redundantSet.add(subSetElement);
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                    " is superset of " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Ignore the relation that patch \"" +
                                            newElement.getID() + "\" is superset of " +
                                            "\"" + old_B[i].getID() + "\"");
                        }
                    } else if (conflictHandler.isBugSubset(ckList, bugsToFix,
                                    bugsThatSubset))
                    {
                        // The new patch is covered by an old one, so it is flagged and will not
                        // enter activeSet after the loop. It is still compared with the remaining
                        // old patches.
                        redundantSet.add(newElement);
                        newElemNotNeeded = true;
                        activeSet.delete(newElement);
                        if (conflictSet.contains(newElement)) {
                            conflictSet.delete(newElement);
                            if (!conflictSet.contains(old_B[i])) {
                                conflictSet.add(old_B[i]);
                            }
                        }
                        updateSuperSubRelationship(super_sub, old_B[i], newElement);

                        // Unlike the superset branch, this compares plain IDs, not triplet IDs.
                        if ((patchesInOH.contains(newElement)) &&
                            (newElement.getID().equals(old_B[i].getID()))) {
                            patchesInOH.delete(newElement);
                        } else {
                            redundantSet.add(newElement);
                        }
                        OLogger.printlnOnLog("Patch " + newElement.getID() +
                                        " is subset of " + old_B[i].getID());
                    } else if (conflictHandler.isBugConflict(ckList,
                                bugsToFix, bugsThatConflict))
                    {
                        // A bug conflict is recorded only if Rules requires an error and the
                        // composite check cannot ignore the conflict with this one-off.
                        if ((Rules.shouldErrorOnConflict(newElement, old_B[i], oracleHomePath)) &&
                                (!CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath,
                                        newElement, oneOffEntry, old_B[i]))) {
                            conflictSet.add(old_B[i]);
                            conflictSet.add(newElement);
                            if (patchesInOH.contains(old_B[i])) {
                                rollbackSet.add(old_B[i]);
                            }
                            conflictsList[j].add(old_B[i]);
                            // reversly add the current patch to the conflict list of old onleoffs
                            if ((indexList.size() > i) && (indexList.size() != 0)) {
                                // indexList holds only input patches that were kept, so an
                                // installed patch gives null here and gets no reverse entry.
                                Integer index = ((Integer)(indexList.get(old_B[i])));
                                if (index != null) {
                                    conflictsList[index.intValue()].add(newElement);
                                }
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                        " has Bug Conflict with " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Bug Conflict ignored between Patches "+ "\"" +
                                                newElement.getID()+ "\"" + " and "+ "\"" + old_B[i].getID()+ "\"");
                        }
                    } else if (conflictHandler.isGenericConflict(oracleHomePath,
                                ckList, patchActions, filesThatConflict)) {
                        if ((Rules.shouldErrorOnConflict(newElement, old_B[i], oracleHomePath)) &&
                                (!CompositePatchObject.canIgnoreConflictWithOneOff(oracleHomePath, newElement, oneOffEntry, old_B[i]))) {
                            conflictSet.add(old_B[i]);
                            conflictSet.add(newElement);
                            if (patchesInOH.contains(old_B[i])) {
                                rollbackSet.add(old_B[i]);
                            }
                            conflictsList[j].add(old_B[i]);
                            // reversly add the current patch to the conflict list of old onleoffs
                            if ((indexList.size() > i) && (indexList.size() != 0)) {
                                Integer index = ((Integer)(indexList.get(old_B[i])));
                                if (index != null) {
                                    conflictsList[index.intValue()].add(newElement);
                                }
                            }
                            OLogger.printlnOnLog("Patch " + newElement.getID() +
                                            " has Generic Conflict with " + old_B[i].getID());
                        } else {
                            OLogger.printlnOnLog("Generic Conflict ignored between "+
                                    "Patches \"" + newElement.getID()
                                    + "\" and \"" + old_B[i].getID() + "\"");
                        }
                    }
                } catch (BugSupersetException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSupersetException occurred : " + e.getMessage());
                    return resObj;
                } catch (BugSubsetException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugSubsetException occurred : " + e.getMessage());
                    return resObj;
                } catch (BugConflictException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("BugConflictException occurred : " + e.getMessage());
                    return resObj;
                } catch (GenericConflictException e) {
                    resObj.addDetail(e);
                    resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                    OLogger.printlnOnLog("GenericConflictException occurred : " + e.getMessage());
                    return resObj;
                }
            }

            // Only kept patches get an index, which lets later inputs add themselves to this
            // patch's conflict list.
            if (!newElemNotNeeded) {
                activeSet.add(newElement);
                indexList.put(newElement, new Integer(j));
                OLogger.printlnOnLog("Patch " + newElement.getID() +
                        " is not subset of any other patch processed till now");
            }
        }

        // process L=L and Superset_List resulting in Ln(Update Conflict
        // Relationships
        if (conflictSet.size() == 1) {
            // A conflict needs two patches. If only one is left, for example after a superset took
            // a subset's place, it goes back to the active set.
            activeSet.add(conflictSet.getElement(0));
            conflictSet.delete(0);
        }

        updateConflictRelationships(super_sub, oneOffEntry, OHOneOffs,
                conflictsList,conflictSet);

        // Patches to apply are the active ones minus installed ones minus conflicting ones.
        // Example: installed {A}, inputs B and C, with C conflicting with A: activeSet {A,B,C}
        // minus {A} gives {B,C}, minus conflictSet {A,C} gives {B}.
        PrereqSet tmp = activeSet.delete(patchesInOH);
        resObj.update(tmp.delete(conflictSet), conflictSet,
                        redundantSet, rollbackSet);

        // resObj is filled with information and conflict matrix for the input
        // list of One-offs
        resObj = PrereqAPI.processOverLay(oneOffEntry, resObj,
                conflictsList, oracleHomePath);

        return resObj;
    }


    /**
     * Rewrites the conflict lists and the merge list so that every recorded subset is replaced by
     * the superset that took its place.
     */
    private static void updateConflictRelationships(HashMap super_sub,
                            OneOffEntry[] oneOffEntry,
                            OneOffEntry[] OHOneOffs,
                            PrereqSet[] conflictsList,
                            PrereqSet mergeList)
    {
        int oneOffCount = oneOffEntry.length;  // newly added oneoffs

        // A null installed-patch array is rejected with a RuntimeException.
        if ((oneOffEntry == null) || (OHOneOffs == null)) {
            throw new RuntimeException("API updateConflictRelationShips() does not allow " +
                    "null OneOffEntry objects.");
        }
        // Input patches come first, so index j < oneOffCount lines up with conflictsList[j].
        // Installed patches follow and have no conflict list.
        OneOffEntry[] mergedOneOffList = new OneOffEntry[(oneOffEntry.length
                + OHOneOffs.length)];

        int mIter = 0;
        for (int oIter = 0; oIter < oneOffEntry.length; oIter++) {
            mergedOneOffList[mIter++] = oneOffEntry[oIter];
        }
        for (int oIter = 0; oIter < OHOneOffs.length; oIter++) {
            mergedOneOffList[mIter++] = OHOneOffs[oIter];
        }

        if ((super_sub != null) && (super_sub.size() != 0)) {
            for (int j = 0; j < mergedOneOffList.length; j++) {
                Set myKeys = super_sub.keySet();
                Iterator itr = myKeys.iterator();
                while (itr.hasNext()) {
                    OneOffEntry curKey = (OneOffEntry) itr.next();
                    HashSet curValues = (HashSet) super_sub.get(curKey);
                    Iterator itr1 = curValues.iterator();
                    while (itr1.hasNext()) {
                        OneOffEntry subsetVal = (OneOffEntry) itr1.next();

                        // A subset in the merge list is replaced by its superset, and the superset
                        // is added only once.
                        if (mergeList.contains(subsetVal)) {
                            mergeList.delete(subsetVal);
                            if (!mergeList.contains(curKey)) {
                                mergeList.add(curKey);
                            }
                        }

                        // Only input patches have conflict lists. A conflict with a subset becomes
                        // a conflict with its superset.
                        if (j < oneOffCount) {
                            if (conflictsList[j].contains(subsetVal)) {
                                OLogger.printlnOnLog("Delete this subset patch " + "\"" +
                                        subsetVal.getID() + "\" from the " +
                                        "Conflict list of " + "\"" +
                                        mergedOneOffList[j].getID() + "\"");
                                conflictsList[j].delete(subsetVal);
                                if (!conflictsList[j].contains(curKey)) {
                                    OLogger.printlnOnLog("Add this superset patch " + "\"" +
                                            curKey.getID() + "\" to the " +
                                            "Conflict list of " + "\"" +
                                            mergedOneOffList[j].getID() + "\"");
                                    conflictsList[j].add(curKey);
                                }
                            }
                        }
                        // if we need to delete the current oneoffs which are
                        // subset then we need to find out those oneoffs in the
                        // name of current one
                        for (int k = 0; k < mergedOneOffList.length; k++) {
                            // This clears an input patch that is itself a recorded subset out of
                            // its own conflict list.
                            if (mergedOneOffList[k].equals(subsetVal) && (k < oneOffCount)) {
                                if (conflictsList[k].contains(mergedOneOffList[k])) {
                                    OLogger.printlnOnLog("Delete patch " + "\"" +
                                            mergedOneOffList[k].getID() + "\"" + " from the " +
                                            "conflicts list of subset patch " + "\"" +
                                            mergedOneOffList[k].getID() + "\"");
                                    conflictsList[k].delete(mergedOneOffList[k]);
                                }
                            }
                        }
                    }
                }
            }
        }

        for (int i = 0; i < oneOffEntry.length; i++) {
            OLogger.printlnOnLog("Patch ID  " + oneOffEntry[i].getID());
            OLogger.printlnOnLog("Patches that conflict: " +
                                     conflictsList[i].toString());
        }
    }



    /**
     * Records that supersetElement replaces subsetElement. The superset also takes over everything
     * the subset had already replaced. Example: {B:{A}} followed by C over B gives {C:{A,B}}, and
     * key B is removed.
     */
    private static void updateSuperSubRelationship(HashMap super_sub,
                    OneOffEntry supersetElement, OneOffEntry subsetElement)
    {

        Set myKeys = super_sub.keySet();
        Iterator itr = myKeys.iterator();
        HashSet value = new HashSet();

        while (itr.hasNext()) {
            OneOffEntry curKey = (OneOffEntry) itr.next();
            // Keys are unique, so the search stops at the first match.
            if (curKey.equals(subsetElement)) {
                value = (HashSet) super_sub.get(curKey);
                super_sub.remove(curKey);
                break;
            }
        }

        HashSet newValue = new HashSet();
        OneOffEntry newKey = supersetElement;
        if ((value != null) && (value.size() != 0)) {
            newValue.addAll(value);
        }
        newValue.add(subsetElement);
        super_sub.put(newKey, newValue);
    }



    /**
     * Drops every entry whose ID appears in the overlay patch IDs of any entry in the same array,
     * so only patches that are not overlaid remain.
     */
    protected static OneOffEntry[] filterOverLaidOneOffs(OneOffEntry[] oneOffs)
    {
        PrereqSet filterList = new PrereqSet(oneOffs);
        for (int i=0; i<oneOffs.length; i++) {
            String[] overLaidPatchIDs = oneOffs[i].getOverLayPatchIDs();
            filterList.delete(overLaidPatchIDs);
        }
       return filterList.getAllElements();
    }


    //This function provides the list of composites which are getting rollbacked
    public static ArrayList CompositesBeingRollbacked(OneOffEntry oneoffs[]) {
	
   ArrayList list_of_composites = new ArrayList();

   // A null input gives null. An input with no composites gives an empty list.
   if(oneoffs == null) { return null; }

   for(int i =0;i<oneoffs.length;i++) {
       // The result holds patch IDs, not OneOffEntry objects.
       if(oneoffs[i].getIsComposite())
	   list_of_composites.add(oneoffs[i].getID());
      }

     return list_of_composites;
   }

    /**
     * Debug output only. A null array throws when the loop starts.
     */
    protected static void printList(OneOffEntry[] oneOffEntry)
    {
        OLogger.debug("Print the list of OneOffEntry(Pi)");
        for (OneOffEntry entry: oneOffEntry)
        {
            OLogger.debug("PID=" + entry.getID());
        }
        OLogger.debug("end print\n");
    }
}
