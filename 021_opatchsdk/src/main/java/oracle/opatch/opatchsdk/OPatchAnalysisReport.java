/*
 * Collects the outcome of a patch analysis: which patches will be applied or rolled back,
 * prerequisite results overall and per patch, and the file deltas of each operation. A constructor
 * records the candidate patches and fetches the target's installed active patches once; the add
 * methods then find patches by ID in those arrays and append to lists or maps. Each prerequisite
 * result lives in a StatusCheck whose text grows with every added result and whose code is 1 for
 * FAILED, 2 for NOT_EXECUTED or a null status, and 0 otherwise. The remove methods rely on the
 * failed and skip maps being filled first.
 */
package oracle.opatch.opatchsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqResult;

public class OPatchAnalysisReport implements IAnalysisReport {
    /**
     * Selects which per-patch map addOPatchPatchPrereqResultForPatches writes into.
     */
    public static enum PrereqStatusForPatch {FAILED, SKIP};
    private List<OPatchPatch> napplyPatches = new ArrayList<OPatchPatch>();
    private List<OPatchPatch> nrollbackPatches = new ArrayList<OPatchPatch>();
    private HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
    /**
     * Keys are patches with at least one failed prerequisite; the remove methods use only the key
     * set.
     */
    private Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> prereqResultsForFailedPatches = new HashMap<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>>();
    private Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> prereqResultsForSkipPatches = new HashMap<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>>();
    /**
     * Only the constructor matching the operation sets one of these two; the other stays null.
     */
    private OPatchNApplyOptions options = null;
    private OPatchNRollbackOptions nrollbackOptions = null;
    private OPatchPatch[] patches;
    private OPatchTarget target;
    private OPatchPatch[] installedPatches;
    /**
     * Null until the setter runs, and the getter passes it to Collections.unmodifiableMap, which
     * rejects null, so set it before reading it.
     */
    private Map<String, Set> napplyDeltaFiles = null;
    private Map<String, Set> nrollbackDeltaFiles = null;

    /**
     * Leaves patches, target and installedPatches null, so the add methods that iterate them need
     * one of the other constructors.
     */
    public OPatchAnalysisReport() {}

    public OPatchAnalysisReport(OPatchPatch[] patches, OPatchTarget target) throws OPatchException{
	this.patches = patches;
	this.target = target;
	// Fetched once here and not re-read; auto rollback looks patch IDs up in this array.
	this.installedPatches = target.getContext().getInstalledActivePatches();
    }

    public OPatchAnalysisReport(OPatchPatch[] patches, OPatchTarget target, OPatchNApplyOptions options) throws OPatchException {
	this.patches = patches;
	this.target = target;
	this.options = options;
	this.installedPatches = target.getContext().getInstalledActivePatches();
    }

    public OPatchAnalysisReport(OPatchPatch[] patches, OPatchTarget target, OPatchNRollbackOptions options) throws OPatchException {
	this.patches = patches;
	this.target = target;
	this.nrollbackOptions = options;
	this.installedPatches = target.getContext().getInstalledActivePatches();
    }

    /**
     * The first result for a prerequisite creates a StatusCheck with code 0; later results append
     * on a new line, so results "A" then "B" give text "A\nB". The code is then set from the
     * latest result alone.
     */
    public void addOPatchPatchPrereqResult(OPatchPatchPrereq prereq, PrereqResult result){
	OPatchTarget.StatusCheck sc;
	if(prereqResults.containsKey(prereq)){
	    sc = prereqResults.get(prereq);
	    StringBuffer buff = new StringBuffer(sc.getResult());
	    buff.append("\n");
	    buff.append(result.toString());
	    sc.setResult(buff.toString());
	    buff = null;
	} else {
	    sc = new OPatchTarget.StatusCheck(0, result.toString());
	    prereqResults.put(prereq, sc);
	}
	// A result without an ExecuteStatus is treated as not executed, code 2.
	if(result.getResult() == null){
	    sc.setStatusCode(2);
	}else {
	    setOPatchPatchPrereqResult(prereq, result.getResult());
	}
    }

    public void addOPatchPatchPrereqResultForPatches(String patchId, OPatchPatchPrereq prereq, PrereqResult result, PrereqStatusForPatch psp ){
	// A null psp matches neither branch and records nothing.
	if(psp == PrereqStatusForPatch.FAILED)
	    addOPatchPatchPrereqResultForPatches(patchId, prereq, result, prereqResultsForFailedPatches);
	if(psp == PrereqStatusForPatch.SKIP)
	    addOPatchPatchPrereqResultForPatches(patchId, prereq, result, prereqResultsForSkipPatches);
    }

    /**
     * Only the first candidate patch whose ID matches is used; an unknown ID records nothing.
     */
    public void addOPatchPatchPrereqResultForPatches(String patchId, OPatchPatchPrereq prereq, PrereqResult result, Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> patchPrereqResults){
	for(OPatchPatch patch : patches){
	    if(patch.getPatchId().equals(patchId)){
		OPatchTarget.StatusCheck sc;
		if(patchPrereqResults.containsKey(patch)){
		    Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqMap = patchPrereqResults.get(patch);
		    if(prereqMap == null){
			prereqMap = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
		    }
		    if(prereqMap.containsKey(prereq)){
			sc = prereqMap.get(prereq);
			StringBuffer buff = new StringBuffer(sc.getResult());
			buff.append("\n");
			buff.append(result.toString());
			sc.setResult(buff.toString());
		    } else {
			sc = new OPatchTarget.StatusCheck(0, result.toString());
			prereqMap.put(prereq, sc);
		    }
		} else {
		    sc = new OPatchTarget.StatusCheck(0, result.toString());
		    Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqMap = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
		    prereqMap.put(prereq, sc);
		    patchPrereqResults.put(patch, prereqMap);
		}
		// Same status rule as the global version, applied to this patch's entry in the given map.
		if(result.getResult() == null){
		    sc.setStatusCode(2);
		}else {
		    setOPatchPatchPrereqResultForAllPatches(patch,prereq, result.getResult(), patchPrereqResults);
		}
		break;
	    }
	}
    }

    /**
     * Does nothing unless the prerequisite already has an entry; sets the code first, then appends
     * the message on a new line.
     */
    public void setOPatchPatchPrereqResult(OPatchPatchPrereq prereq, PrereqResult.ExecuteStatus status, String message){
	if(prereqResults.containsKey(prereq)){
	    setOPatchPatchPrereqResult(prereq, status);
	    OPatchTarget.StatusCheck sc =  prereqResults.get(prereq);
	    StringBuffer buff = new StringBuffer(sc.getResult());
	    buff.append("\n");
	    buff.append(message);
	    sc.setResult(buff.toString());
	    buff=null;
	}
    }

    /**
     * An unknown prerequisite is ignored rather than added.
     */
    public void setOPatchPatchPrereqResult(OPatchPatchPrereq prereq, PrereqResult.ExecuteStatus status){
        if(prereqResults.containsKey(prereq)){
            if(status == PrereqResult.ExecuteStatus.FAILED){
                prereqResults.get(prereq).setStatusCode(1);
            } else if(status == PrereqResult.ExecuteStatus.NOT_EXECUTED){
                prereqResults.get(prereq).setStatusCode(2);
            } else {
                prereqResults.get(prereq).setStatusCode(0);
            }
        }
    }

    public void setOPatchPatchPrereqResultForAllPatches(OPatchPatch patch, OPatchPatchPrereq prereq, PrereqResult.ExecuteStatus status,Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> patchPrereqResults){
	Map<OPatchPatchPrereq, OPatchTarget.StatusCheck> prMap = patchPrereqResults.get(patch);
	// A patch or prerequisite with no entry leaves the map unchanged.
	if(prMap != null && prMap.containsKey(prereq)){
	    if(status == PrereqResult.ExecuteStatus.FAILED){
		prMap.get(prereq).setStatusCode(1);
	    } else if(status == PrereqResult.ExecuteStatus.NOT_EXECUTED){
		prMap.get(prereq).setStatusCode(2);
	    } else {
		prMap.get(prereq).setStatusCode(0);
	    }
	}
    }

    /**
     * An unknown ID is ignored; calling twice with the same ID adds the patch twice.
     */
    public void addNApplyPatch(String patchId){
	for(OPatchPatch patch : this.patches){
	    if(patch.getPatchId().equals(patchId)){
		this.napplyPatches.add(patch);
		break;
	    }
	}
    }

    public void addNRollbackPatch(String patchId, boolean autoRollback){
	// Manual rollback looks among the candidate patches, auto rollback among the installed ones;
	// an unknown ID adds nothing either way.
	if(autoRollback == false){ //manual rollback case
	    for(OPatchPatch patch : this.patches){
		if(patchId.equals(patch.getPatchId())){
		    this.nrollbackPatches.add(patch);
		    return;
		}
	    }
	}else{ //auto rollback: look among installed patches
	    for(OPatchPatch patch : this.installedPatches){
		if(patchId.equals(patch.getPatchId())){
		    this.nrollbackPatches.add(patch);
		    break;
		}
	    }
	}
    }

    @Override
    public List<OPatchPatch> getNApplyPatches(){
	// Returns a new list, so callers cannot change the report's list, though the patch objects are
	// shared.
	return new ArrayList(this.napplyPatches);
    }

    @Override
    public List<OPatchPatch> getNRollbackPatches(){
	return new ArrayList(this.nrollbackPatches);
    }

    @Override
    public HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> getPrereqResults() {
        // A shallow copy: the StatusCheck objects are the same ones this report updates.
        return new HashMap(this.prereqResults);
    }

    @Override
    public OPatchNApplyOptions getOptions(){
	return this.options;
    }

    @Override
    public OPatchNRollbackOptions getNRollbackOptions(){
	return this.nrollbackOptions;
    }

    @Override
    public Map<String, Set> getNApplyDeltaFiles(){
	return Collections.unmodifiableMap(this.napplyDeltaFiles);
    }

    @Override
    public Map<String, Set> getNRollbackDeltaFiles(){
	return Collections.unmodifiableMap(this.nrollbackDeltaFiles);
    }

    public void setNApplyDeltaFiles(Map<String, Set> napplyDeltaFiles) {
	this.napplyDeltaFiles = napplyDeltaFiles;
    }

    public void setNRollbackDeltaFiles(Map<String, Set> nrollbackDeltaFiles) {
	this.nrollbackDeltaFiles = nrollbackDeltaFiles;
    }

    @Override
    public Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getSkipPatches() {
	// Returns the live map, so caller changes affect what the remove methods drop.
	return this.prereqResultsForSkipPatches;
    }

    @Override
    public Map<OPatchPatch, Map<OPatchPatchPrereq, OPatchTarget.StatusCheck>> getFailedPatches() {
	return this.prereqResultsForFailedPatches;
    }

    @Override
    public void removeFailedAndSkipedPatchesFromNApplyPatches() {
	// List.removeAll matches by equals, removing every occurrence of each failed or skipped patch.
	napplyPatches.removeAll(prereqResultsForFailedPatches.keySet());
	napplyPatches.removeAll(prereqResultsForSkipPatches.keySet());
    }

    @Override
    public void removeFailedAndSkipedPatchesFromNRollbackPatches() {
	nrollbackPatches.removeAll(prereqResultsForFailedPatches.keySet());
	nrollbackPatches.removeAll(prereqResultsForSkipPatches.keySet());

        // Set when any failed or skipped patch is composite.
        boolean compositePatchFailedOrSkipped = false;
        String[] constituentsToRollback = null;
        String oh = OPatchEnv.getOracleHome();
        for (OPatchPatch failedPatch : prereqResultsForFailedPatches.keySet()) {
          if (failedPatch.isComposite()) {
            compositePatchFailedOrSkipped = true;
          }
        }
        for (OPatchPatch skipPatch : prereqResultsForSkipPatches.keySet()) {
          if (skipPatch.isComposite()) {
            compositePatchFailedOrSkipped = true;
          }
        }

        if (compositePatchFailedOrSkipped) {
          // Asks for the constituents of the active composite under the Oracle home and drops each
          // rollback patch whose ID is among them; the iterator's remove avoids modifying the list
          // while looping.
          constituentsToRollback = CompositePatchObject.getConstituentsToRollback(oh, OPatchEnv.getCompositeActiveID());
          List<String> constituentsToRollbackList = Arrays.asList(constituentsToRollback);
	  ListIterator<OPatchPatch> it = nrollbackPatches.listIterator();
          while (it.hasNext()) {
            OPatchPatch patch = it.next();
            if (constituentsToRollbackList.contains(patch.getPatchId())) {
	      it.remove();
            }
          }
        }
    }

    @Override
    public void addCompositeSubPatchesForNRollbackPatches(OPatchContext context) {
      // j counts the non-composite patches before the first composite, so its constituents are
      // inserted just before it. For [P1, P2, C, P3], j is 2 and the result is [P1, P2, s1, s2, C,
      // P3].
      ListIterator<OPatchPatch> it = nrollbackPatches.listIterator();
      int j = 0;
      while (it.hasNext()) {
        OPatchPatch patch = it.next();
        if(!patch.isComposite() ){
          j++;
        } else {
          // With user IDs [a, b, c], only a and b are fetched as installed active patches.
          String[] contituentPatchIDs = OPatchEnv.getUserSuppliedPatchIDs();
          int len = contituentPatchIDs.length;
          List<OPatchPatch> contituentPatches = new ArrayList<OPatchPatch>();
          // the last supplied ID is skipped
          for (int i = 0;i < len; i++) {
            if (i < len-1) {
              try {
                OPatchPatch subPatch = context.getInstalledActivePatch(contituentPatchIDs[i]);
                contituentPatches.add(subPatch);
              } catch (OPatchException e) {
			StringBuffer buff = new StringBuffer( " Fail To add Composite Subpatches for NRollbackPatches.");
			buff.append(e.getMessage());
			OLogger.log(null, new Object[]{buff});
			throw new RuntimeException(buff.toString());
              }
            }
          }
          // The break right after this ends the loop, so only the first composite is expanded and
          // the iterator is not used after the list changes.
          nrollbackPatches.addAll(j, contituentPatches);
          break;
        }
      }
    }
}
