/*
 * Applies or rolls back, in one OPatch session, every patch that the analysis step recorded in the
 * parameter bag, and then reports a result for each input. Each analyzed PatchResult is expanded
 * into OPatchPatch objects. A rollback by ID looks the patch up among the installed patches; any
 * other input is read from its patch location. All of them go to a single NApply or NRollback
 * call, whose options are built from the session options. On success every input gets a success
 * result carrying that session's log, and the system patch bookkeeping is updated; an
 * OPatchException instead marks every input failed.
 */
package oracle.opatchauto.core.binary.action;

import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchNRollbackOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.systempatch.SystemPatchInformationLoader;

public class LegacyPatchAction implements BinaryAction {
    /**
     * Fixed at construction. It chooses rollback over apply in execute, how inputs are resolved in
     * getPatchesFromPR, and what is passed to the system patch store.
     */
    private final boolean isRollback;

    public LegacyPatchAction(boolean isRollback){
        this.isRollback = isRollback;
    }

    @Override
    public ActionResult execute(PatchParamBag paramBag) {
        OPatchTarget target = paramBag.getTarget();
        target.getContext();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        List<PatchResult> analyzeResultList = paramBag.getAnalyzedResult();
        ActionResult actionResult = new ActionResult();
        
        SystemPatchInformationLoader instance = SystemPatchInformationLoader.getInstance();

        //build the list of patchObjects from the list of patch locations or patch IDs
        List<OPatchPatch> allPatches = new ArrayList<OPatchPatch>();

        try {
            // One input may yield several patches; for example, a composite location with three
            // sub-patches adds three entries. Input order is kept, so allPatches is the inputs'
            // patches concatenated.
            for(PatchResult patchResult : analyzeResultList){
				List<OPatchPatch> patches = getPatchesFromPR(patchResult, target);
				allPatches.addAll(patches);
			}
            //Now allPatches contain the list of OPatchPatch objects
            if (isRollback) {
                //rollback the patches
                OACLogger.console("Rolling back the patches ...\n");
                OPatchNRollbackOptions nRollbackOptions = new OPatchNRollbackOptions();
                nRollbackOptions.ohInstanceUp(sessionOptions.isOhInstanceRunning())
                        .noRelink(sessionOptions.isNoRelink())
                        .noPatchgen(sessionOptions.isNoPatchgen());

                // All patches go in one call, so an exception from any of them reaches the catch
                // block, which marks every input failed.
                target.NRollback(allPatches.toArray(new OPatchPatch[allPatches.size()]), nRollbackOptions);
                OACLogger.console("Patches successfully rolled back.\n");
            } else {
                //apply the patches
                OACLogger.console("Applying the patches ...\n");
                OPatchNApplyOptions nApplyOptions = new OPatchNApplyOptions();
                nApplyOptions.ohInstanceUp(sessionOptions.isOhInstanceRunning())
                        .forceConflict(sessionOptions.isForceConflict())
                        .skipConflict(sessionOptions.isSkipConflict())
                        .noRelink(sessionOptions.isNoRelink())
                        .noPatchgen(sessionOptions.isNoPatchgen());

                target.NApply(allPatches.toArray(new OPatchPatch[allPatches.size()]), nApplyOptions);
                OACLogger.console("Patches successfully applied.\n");
            }
			// Read after the call so it names the log of the session just run; that same log is
			// attached to every result.
			String log = target.getLastSessionLogFile();
            //create the patch result.
			for(PatchResult patchResult : analyzeResultList){
				// Each result mirrors how its input was given: by patch ID or by patch location.
				if(patchResult.isPatchIDbased()) {
					actionResult.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patchResult.getPatchID(), log));
				}
				else {
					actionResult.addPatchResult(OPatchAutoBinaryUtil.buildSuccessfulPR(patchResult.getPatchLocn(), log));
				}
			}
            // Checking Whether SystemPatch is used			
			String systempatchID=instance.getSystemPatchID(allPatches,isRollback);
			// When an ID is returned, the IDs of all expanded patches, not just the inputs, are
			// stored against the session target's Oracle home, with isRollback passed along.
			if(systempatchID!=null){
		    	  List<String> patchIDList = new ArrayList<String>();
		    	  for(OPatchPatch patch : allPatches)
		    	  {
		    		  patchIDList.add(patch.getPatchId());
		    	  }
		    	  instance.updateSubpatchInformationStore(sessionOptions.getTarget().getOracleHome(),systempatchID,patchIDList,isRollback);
				
			}

					
        } catch (OPatchException e) {
            OACLogger.console("Patching operation failed");
            OACLogger.printStackTrace(e);
            String log = target.getLastSessionLogFile();
            for(PatchResult patchResult : analyzeResultList){
            	 // Both the location and the ID are passed, so the same call covers inputs of
            	 // either kind.
            	 PatchResult pr = OPatchAutoBinaryUtil.buildFailedPR(patchResult.getPatchLocn(), patchResult.getPatchID(), "Failed during Patching: ", e, log);
            	 actionResult.addPatchResult(pr);
			}
        }
        return actionResult;
    }

    private List<OPatchPatch> getPatchesFromPR(PatchResult patchResult, OPatchTarget target) throws OPatchException{
        List<OPatchPatch> patches = new ArrayList<OPatchPatch>();
        // Only a rollback resolves a bare patch ID, and it looks the ID up among the patches
        // installed and active in the target's context. Every other case reads the patch location,
        // checking first whether it holds a composite patch.
        if(isRollback && patchResult.isPatchIDbased()){
            OPatchPatch patch = target.getContext().getInstalledActivePatch(patchResult.getPatchID());
            patches.add(patch);
        }
        else {
            String patchLocation = patchResult.getPatchLocn();

            boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);
            if (isRollback) {
                patches = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForRollback(target, patchLocation, isComposite);
            }
            else {
                patches = OPatchAutoBinaryUtil.getPatchListFromPatchLocnForApply(target, patchLocation, isComposite);
            }
        }
        return patches;
    }

    /**
     * Returns false without inspecting the analyzed result when the action result's list is null
     * or empty.
     */
    private boolean isPatchResultAvailable(ActionResult actionResult,
			PatchResult analyzedPatchResult) {
		boolean isAvailable = false;
		if(actionResult.getPatchResultList() != null && !actionResult.getPatchResultList().isEmpty()){
			isAvailable = actionResult.getPatchResultList().contains(analyzedPatchResult) && (analyzedPatchResult.getResult() == "FAILED" || analyzedPatchResult.getResult() == "SKIPPED");
		}
		return isAvailable;
	}
    
    /**
     * The reason names the Oracle home when no target type is given, and the target type
     * otherwise. For example, a null targetType and home oh1 give a reason ending in "oh1" in
     * quotes.
     */
    private PatchResult buildSkippedPR(String patch, String oracleHome,
			String targetType) {
		String reason = null;
 	   if(targetType == null){
 		   reason = "This patch is not applicable to the oracle home - " + "\"" + oracleHome + "\"";
 	   }
 	   else{
 		   reason = "This patch is not applicable to this specified target type - " + "\"" + targetType + "\""; 
 	   }
 	   return OPatchAutoBinaryUtil.buildSkippedPR(patch, reason); 
	}
}
