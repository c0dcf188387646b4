/*
 * Runs the prerequisite analysis for a patching session and turns its report into one PatchResult
 * per requested patch location and per patch ID. All patch objects in the PatchBag are analyzed in
 * a single call with continueOnPrereqFailure set, so a failing prerequisite is recorded rather
 * than ending the report. When CAS is enabled and the session asks to prepare the home, the
 * prepare variant runs instead. analyzePrereqResult then places each input in the report's failed,
 * skipped or applicable lists, checked in that order. If the analysis throws, every input is
 * marked failed instead.
 */
package oracle.opatchauto.core.binary.action;

import com.oracle.cie.common.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchNRollbackOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;
import oracle.opatch.opatchsdk.OPatchTarget.StatusCheck;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinaryUtil;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;

public class OnlineAnalyzeAction implements BinaryAction {
    /**
     * Selects the rollback or apply variant of the analysis call, which applicable list is read,
     * and the wording of skip reasons.
     */
    private final boolean isRollback;

    public OnlineAnalyzeAction(boolean isRollback) {
        this.isRollback = isRollback;
    }

    @Override
    public ActionResult execute(PatchParamBag paramBag) {
        OPatchTarget target = paramBag.getTarget();
        PatchingSessionOptions sessionOptions = paramBag.getSessionOptions();
        PatchBag patchbag = paramBag.getPatchbag();
        ActionResult actionResult = new ActionResult();
        IAnalysisReport report = null;
        
        List<OPatchPatch> patchObjList = patchbag.getPatchObjList();
        List<String> patchLocationList = patchbag.getPatchLocationList();
        List<String> patchIDList = patchbag.getPatchIDList();
        
        try {
            if (isRollback) {
                OPatchNRollbackOptions rollbackOptions = new OPatchNRollbackOptions();
                rollbackOptions.ohInstanceUp(sessionOptions.isOhInstanceRunning())
                        .noRelink(sessionOptions.isNoRelink())
                        .noPatchgen(sessionOptions.isNoPatchgen())
                        .continueOnPrereqFailure(true);
                // The prepare variant needs both CAS and the session's prepare-home flag; if
                // either is off, the report-only call runs.
                if(OPatchAutoBinaryUtil.isCASEnabled() && sessionOptions.isPrepareHome()) {
                    OACLogger.info("Analysing patches and preparing home to rollback.") ;
                    report = target.nrollbackPrepare(patchObjList.toArray(new OPatchPatch[patchObjList.size()]), rollbackOptions);
                }
                else {
                    OACLogger.info("Analysing patches to rollback.");
                    report = target.NRollbackReportForAllPrereqs(patchObjList.toArray(new OPatchPatch[patchObjList.size()]), rollbackOptions);
                }
            } else {
                OPatchNApplyOptions options = new OPatchNApplyOptions();
                options.ohInstanceUp(sessionOptions.isOhInstanceRunning())
                        .forceConflict(sessionOptions.isForceConflict())
                        .skipConflict(sessionOptions.isSkipConflict())
                        .noRelink(sessionOptions.isNoRelink())
                        .noPatchgen(sessionOptions.isNoPatchgen())
                        .continueOnPrereqFailure(true);

                if(OPatchAutoBinaryUtil.isCASEnabled() && sessionOptions.isPrepareHome()) {
                    OACLogger.info("Analysing patches and preparing home to apply.") ;
                    report = target.napplyPrepare(patchObjList.toArray(new OPatchPatch[patchObjList.size()]), options);
                }
                else {
                    OACLogger.info("Analysing patches to apply.");
                    OACLogger.info("Collecting auto-rollback IDs from OnlineAnalyzeAction\n");
                    report = target.NApplyReportForAllPrereqs(patchObjList.toArray(new OPatchPatch[patchObjList.size()]), options);
                    // Reads the auto-rollback patch IDs out of the report just produced, so it
                    // must come after NApplyReportForAllPrereqs. It runs only on the apply path
                    // without home preparation.
                    OPatchAutoBinaryUtil.getAutoRollbackPatchIDs(report);
                    OACLogger.info("Finished reading auto-rollback list.");
                }
            }

            if(sessionOptions.isPrepareHome()) {
                OACLogger.console("Analysis completed and prepared the home for patching.");
            }
            else {
                OACLogger.console("Analysis completed.");
            }
            PatchResult result = null;
            // Location inputs pass an empty ID and ID inputs pass an empty location;
            // analyzePrereqResult uses the empty location to tell the two kinds apart. Every
            // result shares the log of the analysis session.
            for(String patchLocn : patchLocationList) {
                result = analyzePrereqResult(patchLocn, "", target.getLastSessionLogFile(), report, isRollback, target.getOracleHome());
                actionResult.addPatchResult(result);
            }
            for(String patchId : patchIDList) {
                result = analyzePrereqResult("", patchId, target.getLastSessionLogFile(), report, isRollback, target.getOracleHome());
                actionResult.addPatchResult(result);
            }
            // Saving the analyze result on actionResult.
            actionResult.setAnalysisReport(report);
            
        } catch (OPatchException | FailedPrereqException e) {
            OACLogger.console("Patch Analysis FAILED.");
            OACLogger.printStackTrace(e);
            String logFile = target.getLastSessionLogFile();
            for(String patchLoc : patchLocationList) {
            	// No report exists at this point, so every location and every ID is marked failed
            	// with the same cause and the same log.
            	actionResult.addPatchResult(OPatchAutoBinaryUtil.buildFailedPR(patchLoc, "Failed during Analysis: ", new Exception(e),logFile));            	
            }
            for(String patchId : patchIDList) {
            	actionResult.addPatchResult(OPatchAutoBinaryUtil.buildFailedPRwithID(patchId, "Failed during Analysis: ", new Exception(e),logFile));
            }
        }        
        return actionResult;
    }
    
    /**
     * Decides one input's verdict by precedence: failed prerequisites first, then skipped patches,
     * then the list of applicable patches. A match in the failed or skipped map ends the search. A
     * location matches a report patch when the IDs read from it, including every sub-patch if it
     * is composite, contain that patch's ID. An ID input must equal the patch's ID exactly. Every
     * failed result and every location-based result carries the log; ID-based skipped results do
     * not.
     */
    private PatchResult analyzePrereqResult(String patchLocation, String patchID, String log, IAnalysisReport report, boolean isRollback, String oracleHome) {
    	PatchResult patchResult = null;
    	boolean found = false;
    	StringBuffer reason = new StringBuffer();
    	StringBuffer prereqSummary = new StringBuffer();
    	prereqSummary.append("Analyzing prereq results of " + (patchLocation.length() < 1 ? patchID : patchLocation) + " :\n");
    	// Either map may be null or empty, and both cases are checked before iterating.
    	Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>  failedPatches = report.getFailedPatches();
    	Map<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>  skipPatches = report.getSkipPatches();
    	List<OPatchPatch> successfulPatches = null;
    		
    	if(failedPatches != null && failedPatches.size() > 0){
    		Set<Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>>  failedList = failedPatches.entrySet();
    		for(Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>tmpPatchPrereqInfo : failedList){
    			OPatchPatch failedPatch = tmpPatchPrereqInfo.getKey();
    			   			   			
    			OACLogger.info("Failed patch ID::" + failedPatch.getPatchId());
    			// An empty location means the input was given by patch ID.
    			if(StringUtil.isNullOrEmpty(patchLocation, true)) {
    				if(failedPatch.getPatchId().equals(patchID)) {
    					// Replaces the reason buffer rather than appending to it, so the failed
    					// verdict carries only this patch's prerequisite details.
    					reason = fillFailedPrereqDetails(tmpPatchPrereqInfo);
    					patchResult = OPatchAutoBinaryUtil.buildFailedPR("", patchID, reason.toString(), log);						
    					found = true;
    					break;
    				}
    			}    			
    			else {
    				boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);
    				// If the IDs in the location cannot be read, the exception is swallowed and
    				// this report entry simply counts as no match.
    				try {
    					List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, isComposite);
    					if(patchIDList.contains(failedPatch.getPatchId())) {
    						reason = fillFailedPrereqDetails(tmpPatchPrereqInfo);
    						patchResult = OPatchAutoBinaryUtil.buildFailedPR(patchLocation, "", reason.toString(), log);												
    						found = true;
    						break;
    					}
    				}
    				catch (OPatchException e) {
    				}    			
    			}
    		}
    	}
    		
    	if(!found && skipPatches != null && skipPatches.size() > 0) {
    		Set<Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>>  skippedList = skipPatches.entrySet();
    		for(Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>>tmpPatchPrereqInfo : skippedList){
    			OPatchPatch skippedpatch = tmpPatchPrereqInfo.getKey();
    			
    			OACLogger.info("Skipped patch ID::" + skippedpatch.getPatchId());
    			if(StringUtil.isNullOrEmpty(patchLocation, true)) {
    				if(skippedpatch.getPatchId().equals(patchID)) {
    					reason.append(getSkippedReason(oracleHome, patchLocation));
    					prereqSummary.append(reason.toString());
    					OACLogger.info(prereqSummary.toString());

    					patchResult = OPatchAutoBinaryUtil.buildSkippedPRwithID(patchID, reason.toString());
    					found = true;
    					break;
    				}
    			}    			
    			else {
    				boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);
    				try {
    					List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, isComposite);
    					if(patchIDList.contains(skippedpatch.getPatchId())) {
    						reason.append(getSkippedReason(oracleHome, patchLocation));
    						prereqSummary.append(reason.toString());
    						OACLogger.info(prereqSummary.toString());
    										
    						patchResult = OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason.toString(), log);						
    						found = true;
    						break;
    					}
    				}
    				catch (OPatchException e) {
    					OACLogger.info("Exception while getting patch IDs" + e.getLocalizedMessage());
    				}    			
    			}
    		}
    	}    			
    			
    	// Reached only when the input appears in neither the failed map nor the skipped map.
    	if(!found) {
    		if(isRollback) {
    			successfulPatches = report.getNRollbackPatches();
    		}
    		else {
    			successfulPatches = report.getNApplyPatches();
    		}
    				
    		// An empty applicable list means the report found nothing to apply or roll back, so
    		// the input is reported as failed rather than skipped.
    		if(successfulPatches.size() == 0) {
    			reason.append("Failed during Analysis: ").append(patchLocation + " is not applicable to the oracle home " + oracleHome);
    			prereqSummary.append(reason.toString());
    					
    			if(StringUtil.isNullOrEmpty(patchLocation, true)) {
    				patchResult = OPatchAutoBinaryUtil.buildFailedPR("", patchID, reason.toString(), log);
    			}
    			else {
    				patchResult = OPatchAutoBinaryUtil.buildFailedPR(patchLocation, "", reason.toString(), log);
    			}
    		}
    		else {
    			// The loop does not stop at a match; a later match rebuilds the same successful
    			// result.
    			for(OPatchPatch patch : successfulPatches) {
    				if(StringUtil.isNullOrEmpty(patchLocation, true)) {
    					if(patch.getPatchId().equals(patchID)) {	
    						patchResult = OPatchAutoBinaryUtil.buildSuccessfulPRwithID(patchID, log);
    						prereqSummary.append("Patch analysis completed successfully for " + patchID);
    						found = true;
    					}
    				}    			
    				else {
    					boolean isComposite = OPatchAutoBinaryUtil.isComposite(patchLocation);
    					try {
    						List<String> patchIDList = OPatchAutoBinaryUtil.getAllPatchIds(patchLocation, isComposite);
							if(patchIDList.contains(patch.getPatchId())) {
    							patchResult = OPatchAutoBinaryUtil.buildSuccessfulPR(patchLocation, log);
    							prereqSummary.append("Patch analysis completed successfully for " + patchLocation);
    							found = true;
    						}
						}
    					catch (OPatchException e) {
						}
    				}    							
    			}
    			//there are some patches which are not applicable to the OH and hence should be reported as "skipped"
    			if(!found) {
    				// Example: the report lists patches A and B as applicable, but the location
    				// contains only C. No successful match is found, so the input becomes skipped
    				// with this reason.
    				reason.append((StringUtil.isNullOrEmpty(patchLocation, true) ? patchID : patchLocation) + " is not applicable to the oracle home " + oracleHome);
    				prereqSummary.append(reason.toString());
    				patchResult = StringUtil.isNullOrEmpty(patchLocation, true) ? OPatchAutoBinaryUtil.buildSkippedPRwithID(patchID, reason.toString()) : OPatchAutoBinaryUtil.buildSkippedPR(patchLocation, reason.toString(), log);
    			}
    		}
    		OACLogger.info(prereqSummary.toString());
    	}    		
    	return patchResult;
    }
    
    /**
     * The wording follows isRollback. On apply, for example, it reads "<location> is not required
     * to be applied to oracle home <home>".
     */
    private String getSkippedReason(String oracleHome, String patchLocation) {
    	String reason = null;
    	
    	if(isRollback) {
    		reason = patchLocation + " is not required to be rolled back from oracle home " + oracleHome;
    	}
    	else {
    		reason = patchLocation + " is not required to be applied to oracle home " + oracleHome;
    	}
    	
    	return reason;
    }
    
    /**
     * Builds the verdict text. It starts with "Failed during Analysis: " and appends, for each
     * prerequisite whose status code is 1, its name, " Failed, " and its status. Every
     * prerequisite, whatever its code, goes only into the logged summary. If an entry has no
     * prerequisite with code 1, the verdict is just the prefix.
     */
    private StringBuffer fillFailedPrereqDetails(Entry<OPatchPatch, Map<OPatchPatchPrereq, StatusCheck>> tmpPatchPrereqInfo) {
    	StringBuffer reason = new StringBuffer();
    	StringBuffer prereqSummary = new StringBuffer();
    
    	reason.append("Failed during Analysis: ");
    	prereqSummary.append(reason);
    	Map<OPatchPatchPrereq, StatusCheck> prereqs = tmpPatchPrereqInfo.getValue();
    	Set<Entry<OPatchPatchPrereq, StatusCheck>> prereqList = prereqs.entrySet();
    	
		for(Entry<OPatchPatchPrereq, StatusCheck> prereq : prereqList) {
			prereqSummary.append(prereq.getKey().toString() + " :- " + prereq.getValue().toString());
			if(prereq.getValue().getStatusCode() == 1) {
				reason.append(prereq.getKey().toString()).append(" Failed, ").append(prereq.getValue().toString());
			}
		}
    	OACLogger.info(prereqSummary.toString());
    	return reason;
    }
}
