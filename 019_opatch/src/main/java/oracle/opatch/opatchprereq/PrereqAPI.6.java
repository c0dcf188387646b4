package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import oracle.opatch.CopyAction;
import oracle.opatch.FVData;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Static prereq checks that compare file versions in snowball patches with those recorded for an
 * Oracle Home. Version comparisons only run for homes whose patching model code is 2.
 */
public class PrereqAPI {

	/**
	 * Checks that every copy action of each snowball patch has a version of the form
	 * <digits>.<digits>.
	 */
	public static PrereqResult checkFileVersionFormat(String oracleHomePath, PatchObject[] patchObjects) {
		        
        // Function will check if all the copy action of patches are having proper format
        // of file version
        // Format is <Major version>.<Minor version>
        // Example: 12.1
        
        // Step 0: Print debug information.
        StringBuffer buff = new StringBuffer("PrereqAPI::checkFileVersionFormat()");
        OLogger.debug(buff);
        
        // Step 1: Create result object
        PrereqResult checkFormatResObj = new PrereqResult();
        // A null array gives FAILED. An empty array gives PASSED.
        if(patchObjects == null) {
          checkFormatResObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
          checkFormatResObj.setResult(PrereqResult.ExecuteStatus.FAILED);
          return checkFormatResObj;
        }
        
        // Step 2: Process all the patch object by looking at the copy version
        boolean errorFlag = false;
        StringBuffer errorVerFormat = new StringBuffer("[ ");
        for(int i=0; i<patchObjects.length; i++) {
            // Get patch type
            String patchType = patchObjects[i].getPatchType();
            // Patches of other types are skipped and do not affect the result.
            if(patchType.equals("snowball")) {
                OLogger.printlnOnLogAndVerbose("Verifying if Patch \""+ patchObjects[i].getPatchID()+
                                               "\" has proper file versions format.");
                PatchAction[] pa = getPatchActionsForPresentComponents(oracleHomePath,
                                                                       OPatchEnv.getSessionType(),
                                                                       patchObjects[i].toOneOffEntry(oracleHomePath));
                //obtain the copy actions
                for(int j=0; pa!=null && j<pa.length; j++) {
                    if(pa[j] instanceof CopyAction) {
                        CopyAction ca = (CopyAction)pa[j];
                        String fileVer = ca.getFileVersion();
                        OLogger.printlnOnLogAndVerbose("File Version of the copy action \""+ 
                                                        ca.getParentFilePath(oracleHomePath) + "\" is:" + fileVer);
                        // The whole string must match. "12.1" passes, while "12", "12.1.0" and
                        // "v12.1" fail.
                        if(!Pattern.matches("\\d+\\.\\d+",fileVer)){
                            // The ID is appended once per bad copy action, so a patch can appear
                            // more than once.
                            errorVerFormat.append(patchObjects[i].getPatchID() + " ");
                            OLogger.printlnOnLogAndVerbose("Copy action \"" + ca.getParentFilePath(oracleHomePath) + "\" has error version format.");
                            errorFlag = true;
                        }
                    }
                }
            }
        }
        errorVerFormat.append("] ");
        if(errorFlag) {
            buff = new StringBuffer("The file version format of copy actions ");
            buff.append("is not right for the following patch(es) ");
            buff.append(errorVerFormat.toString());
            buff.append(".\nPlease contact Oracle Support for further details.");
            checkFormatResObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            checkFormatResObj.addDetail(buff.toString());
        } else {
            checkFormatResObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }
        return checkFormatResObj;
    }
	
    /**
     * Returns the version recorded for each copy action in the home. For homes whose model code is
     * not 2, the map is empty. Throws if the inventory is not loaded.
     */
    public static Map<CopyAction, String> getCopyActionMap(String oracleHomePath) throws Throwable {
        Map<CopyAction, String> m = new HashMap<CopyAction, String>();

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Collect the file ver compare details
            // (CopyAction, file version) in hash map <m>.
            IIPMReadServices readServices = null;
            // Failures from getting read services reach the caller unchanged.
            try{
                readServices = PrereqSession.getReadServices(oracleHomePath);
            }catch(Throwable t){
                // Throw throwable info
                throw t;
            }
            if(!readServices.isInventoryLoaded()){
                throw new RuntimeException("Unable to get a Inventory Session object");
            }
            m = OPatchSessionHelper.getCopyActionVer(readServices);
        } else {
            m = new HashMap<CopyAction, String>();
        }

        return m;
    }

    /**
     * True means the copy is worth applying. Homes whose model code is not 2 always give true, so
     * this check never filters them. Only a comparison result of 1 gives true.
     */
    public static boolean checkFileVersion(String oracleHomePath, CopyAction copy, Map<CopyAction, String> m)
        throws Throwable {
        boolean ret = true;

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Get the file version of src file
            String srcVer = copy.getFileVersion();
            // Step 2: Get the file version of dest file
            String destVer = m.get(copy);
            // Step 3: Compare source version with dest version
            int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
            if (retVal == 1) {
                // Higher file version in patch than OH.
                ret = true;
            } else {
                // Same or lower version present. So it is not useful.
                ret = false;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    // Same as above, with the versions keyed by file name.
    public static boolean checkFileVersion(String oracleHomePath, CopyAction copy, HashMap<String,String> m)
        throws Throwable {
        boolean ret = true;

        // Step 0: Check if the OH support the model
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        if (modelCode == 2) {
            // Step 1: Get the file version of src file
            String srcVer = copy.getFileVersion();
            // Step 2: Get the file version of dest file
            String destVer = m.get(copy.getFilename());
            // Step 3: Compare source version with dest version
            int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
            if (retVal == 1) {
                // Higher file version in patch than OH.
                ret = true;
            } else {
                // Same or lower version present. So it is not useful.
                ret = false;
            }
        } else {
            ret = true;
        }

        return ret;
    }

    /**
     * Flags snowball patches whose copy and delete actions are all no-ops against the OH versions
     * and the other selected patches. No-op patch IDs are added to store.
     */
    public static PrereqResult checkFileVersions(String oracleHomePath, PatchObject[] patchObjects, Vector store) {
    	        
        // Function will check if all the copy action of patches are having greater
        // version than what is available in the Oracle Home

        // Note: Function will work only for Snowball based patches and Oracle Homes with model code 2.
        // For other Oracle homes, the test will be NOT_EXECUTED. 
        
        // Step 0: Print debug information.
        StringBuffer buff = new StringBuffer("PrereqAPI::checkFileVersions()");
        OLogger.debug(buff);
        
        // Step 1: Create result object
        PrereqResult resObj = new PrereqResult();
        // PI processor
        ProcessFileVersions processor = new ProcessFileVersions();

        // Step 2: Check if Oracle Home supports the model.
        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        // The check is not applicable here, but in two-phase mode the components are still
        // computed.
        if(modelCode != 2){
            buff = new StringBuffer("The Oracle Home \"" + oracleHomePath + "\" does not ");
            buff.append("support \"" + PatchingModel.getModelType(2) + "\"");
            buff.append("\nThis prereq is not applicable for this home.");
            resObj.addDetail(buff.toString());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            if(OPatchEnv.isFATwoPhase()) {
              processor.computeComps(patchObjects);
            }
            return resObj;
        }
        

        // Step 3: Check if the Oracle Home has proper patching model.
        PrereqResult patchModelResObj = checkPatchingModel(oracleHomePath,patchObjects);
        if(patchModelResObj.getResult() == PrereqResult.ExecuteStatus.FAILED || 
           patchModelResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED){
            return patchModelResObj;
        }

        if(patchObjects == null) {
          resObj.addDetail("Could not create OPatch based Patch Objects based on the input.");
          resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
          return resObj;
        }
        
        // Step 4: Create a hashmap to store file names with version. <(String, String) = (File Name, version)>
        Map<String,String> m = new HashMap<String,String>();
        // Step 5: Check for fv_oh serialized file
        boolean fv_exist = false;
    	// The cached fv_oh file is only read in FA two-phase mode.
    	if(OPatchEnv.isFATwoPhase()){
    		fv_exist = ProcessFileVersions.existFvOh(oracleHomePath);
    	}
    	if(fv_exist){
             OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Parse cached fv_oh to get HashTable of all installed Snowball Copy Actions Filenames with their versions...");
    		 try{
    			NApplyDataSerializer serializer = new NApplyDataSerializer();
    			// Get File version from fv_oh file
    			m = serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)+File.separator+"fv_oh.txt");
    		 }catch(Exception e){
    			 // Fall back to regenerate fv_oh
    			 e.printStackTrace();
    			 OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
    			 // Clearing the flag makes the versions be regenerated from the inventory below.
    			 // It also tells computeFV that the cache was not used.
    			 fv_exist = false;
    		 }
    	}
        // Step 6: Get the Copy File version details.
        IIPMReadServices readServices = null;
        // Read services are fetched even when the cache was read. A failure gives NOT_EXECUTED
        // rather than FAILED.
        try{
            readServices = PrereqSession.getReadServices(oracleHomePath);
        }catch(Throwable t){
          // If we are not been able to retrieve read services for inventory
          // We will return this the whole prereq as not be executed.
          resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
          OLogger.debug(new StringBuffer("Throwable occurred: "+t.getMessage()));
          resObj.addDetail(t);
          return resObj;
        }

        if(!fv_exist){
            OLogger.printlnOnLogAndVerbose("\nCheckFileVersions: Cached fv_oh does not exist or is invalid, re-generate it.");
            if(!readServices.isInventoryLoaded()){
              buff = new StringBuffer("Unable to get Inventory Session object");
          	  resObj.addDetail(buff.toString());	
              resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
              return resObj;
            }
        	m = OPatchSessionHelper.getCopyFileVer(readServices);
        }

        // Step 6.1: Sort patchObjects by its patch location
        Arrays.sort(patchObjects, new Comparator<PatchObject>() {
              @Override
              public int compare(PatchObject o1, PatchObject o2) {
                  return o1.getPatchLocation().compareTo(o2.getPatchLocation());
              }
            });

        // Copy of the Oracle Home file versions before they are updated below.
        Map<String,String> m_bk = new HashMap<String,String>(m);

        // Get intra-patch file and its version.
        OneOffEntry[] pi = new OneOffEntry[patchObjects.length];
        for(int i=0; i< patchObjects.length; i++) {
          pi[i]= patchObjects[i].toOneOffEntry(oracleHomePath); 
        }
        // mpi holds the version each file gets from the selected patches. mpi_delete lists the
        // delete values per file; "le"-prefixed values are read as ranges.
        FVData fvData = OPatchSessionHelper.getCopyFileVerForPi(pi);
        Map<String,String> mpi = fvData.getCopyMap();
        Map<String,List<String>> mpi_delete = fvData.getDeleteMap();
        // Maps a file name to the delete value made active by an earlier patch for a file absent
        // from m. An identical delete in a later patch then counts as a no-op.
        Map<String,String> activeDelete = new HashMap<String,String>();
        boolean errorFlag = false;
        StringBuffer errorBuff = new StringBuffer();
        
        // Step 7: Process all the patch object by looking at the copy version
        // This Prereq will check only for copy actions (file version) of present components (mentioned by patches) in Oracle Home.
        // A patch whose actions are all no-op. (based on file version checks) is reported as prereq failure.
        OLogger.printlnOnLogAndVerbose("\nThis Prereq will check only for copy actions (file version) of present components (mentioned by patches) in Oracle Home.");
        OLogger.printlnOnLogAndVerbose("For component & file related checks, Please use 'opatch prereq checkApplicable'.\n");
        for(int i=0; i<patchObjects.length; i++) {
            // Get patch type
            String patchType = patchObjects[i].getPatchType();

            if(patchType.equals("snowball")) {
                // aiCount counts every ordered action, but only copy and delete actions can add to
                // noOpCount. Any other kind of action therefore keeps the patch from being
                // reported as a no-op.
                long aiCount = 0;
                long noOpCount = 0;
                OLogger.printlnOnLogAndVerbose("Verifying if Patch \"" + patchObjects[i].getPatchID()+
                        "\" has some file versions greater than the one " +
                        "installed in Oracle Home and among patch(es)...");
                for(PatchComponent pc : patchObjects[i].getIncludedPatchComponents()){
                    for(OrderedPatchAction ai: pc.getSnowballOrderedActions()) {
                        aiCount++;
                        if(ai instanceof CopyAction) {
                            CopyAction act = (CopyAction)ai;
                            String file = act.getFilename();
                            String value = act.getFileVersion();
                            String ohVer = m.get(file);
                            String intraVer = mpi.get(file);
                            List<String> intraDelete = mpi_delete.get(file);
                            
                            OLogger.log(OLogger.FINE,"File for the copy action is : "
                                    + act.getParentFilePath(oracleHomePath));
                            OLogger.log(OLogger.FINE,"Source Version of the copy action is : " + value);
                            OLogger.log(OLogger.FINE,"Destination Version of the copy action is : " +
                                    (ohVer == null ? "No version available" : ohVer ));
                            // Reset deleteFlag at comparison
                            boolean deleteFlag = (null == intraVer);
                            int retVal = OPatchSessionHelper.isGreaterDecimal(value, ohVer);
                            int intraVal = (null == intraVer? -1 : OPatchSessionHelper.isGreaterDecimal(value, intraVer));

                            // Files deleted in one phase and touched in another phase
                            // are marked for delete.
                            if(retVal == 1 && intraVal > -1 && null != intraDelete){
                                // A delete without version deletes any version
                                if(!intraDelete.contains("lemax.version")){
                                    for(String ver : intraDelete){
                                        // An "le" entry matches when its version ranks above the
                                        // copy version, e.g. "le12.5" against a copy of "12.3".
                                        // The first matching entry ends the loop, whether or not
                                        // isBeingIntraDeleted confirms it.
                                        if(ver.startsWith("le")){
                                            String deleteVer = ver.substring(2);
                                            int val = OPatchSessionHelper.isGreaterDecimal(deleteVer, value);
                                            if(val == 1){
                                                // Phase one delete filename ought to be the same as add filename
                                                if(OPatchSessionHelper.isBeingIntraDeleted(patchObjects, i, file, value)){
                                                	deleteFlag = true;
                                                }
                                                break;
                                            }
                                        }
                                        else{
                                            // An entry without the "le" prefix matches only an
                                            // equal version.
                                            int val = OPatchSessionHelper.isGreaterDecimal(ver, value);
                                            if(val == 0){
                                            	if(OPatchSessionHelper.isBeingIntraDeleted(patchObjects, i, file, value)){
                                            		deleteFlag = true;
                                            	}
                                            	break;
                                            }
                                        }
                                    }
                                }
                                else{
                                    deleteFlag = true;
                                }
                            }
                            
                            // A copy counts only when all three conditions hold. Its version is
                            // then written into m, so later patches compare against it. Example:
                            // OH has 12.1 and patch A copies 12.3, so m becomes 12.3. Patch B then
                            // copies 12.2 and is counted as a no-op.
                            if(retVal == 1 && intraVal != -1 && !deleteFlag) {
                                // Higher file version in patch than OH.
                                // Set new version to OH hash map. To compare with other future patches
                                // processed in the same inventory call to this function.
                                m.put(file, value);
                                OLogger.printlnOnLogAndVerbose(
                                        "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                        "\" from patch \"" + patchObjects[i].getPatchID()+
                                        "\" has version \"" + value + "\" set in map as it is now the higher version.");
                            } else {
                                // Same file or lesser file present. As this file version is not higher,
                                // this set of files in this patch are no-op.
                                noOpCount++;
                                // The reasons are tested in this order, and only the first one
                                // that applies is logged.
                                if(retVal != 1) {
                                    OLogger.printlnOnLogAndVerbose(
                                            "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                            "\" has version \"" + value + "\" lesser or equal to version \"" + ohVer +
                                            "\" of the same file in Oracle Home.");
                                } else if(intraVal == -1) {
                                  OLogger.printlnOnLogAndVerbose(
                                      "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                      "\" has version \"" + value + "\" lesser or equal to version \"" + intraVer +
                                      "\" of the same file touched by patch in Oracle Home.");
                                } else if (deleteFlag) {
                                  OLogger.printlnOnLogAndVerbose(
                                      "Copy action \"" + act.getParentFilePath(oracleHomePath) +
                                      "\" is marked for delete.");
                                }
                            }
                        } else if (ai instanceof DeleteAction) {
                            DeleteAction act = (DeleteAction)ai;
                            String file = act.getFileName();
                            String value = act.getFileVersion();
                            String ohVer = m.get(file);
                            // Actual destination of the delete target
                            Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(act.getParentFilePath(oracleHomePath));
                            List<String>intraDelete = mpi_delete.get(file);
                            if(ohVer != null) {
                                // Delete
                                if(act.isHasFileVersion()){//Check for Delete version against the version in OH
                                    // The "le" version must rank above the OH version. Example:
                                    // "le12.5" with OH 12.3 removes the entry. Later copies of the
                                    // same file are then compared against no OH version.
                                    if (value.startsWith("le")) {
                                        String deleteVer = value.substring(2);
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(deleteVer, ohVer);
                                        if(retVal == 1) {
                                            //Remove the entry from HashMap to make this patch as an candidate for patching.
                                            buff = new StringBuffer("Delete Action "+ act.getParentFilePath(oracleHomePath)+" version is higher than --> " + ohVer + ".");
                                            buff.append("\nWe will remove the version " + ohVer + " in the oh.");
                                            OLogger.debug(buff);

                                            m.remove(file);
                                        } else {
                                            // Same file or lesser file present. As this file version is not higher,
                                            // this set of files in this patch are no-op.
                                            noOpCount++;
                                            OLogger.printlnOnLogAndVerbose(
                                                    "Delete action \"" + act.getParentFilePath(oracleHomePath) +
                                                    "\" has version \"" + value + "\" lesser than version \"" + ohVer +
                                                    "\" of the same file touched by patch in Oracle Home.");
                                        }
                                    }
                                    else {
                                      // Check if the intra phase delete has same value
                                      // Consider intra no-op when the file version is deleted in this phase
                                      if(null == intraDelete || intraDelete.contains(value)){
                                        int retVal = OPatchSessionHelper.isGreaterDecimal(value, ohVer);
                                        if(retVal == 0) {
                                          //Remove the entry from HashMap to make this patch as an candidate for patching.
                                          buff = new StringBuffer("Delete Action "+ act.getParentFilePath(oracleHomePath)+" version is higher than --> " + ohVer + ".");
                                          buff.append("\nWe will remove the version " + ohVer + " in the oh.");
                                          OLogger.debug(buff);

                                          m.remove(file);
                                        } else {
                                          noOpCount++;
                                          // Delete action version is not the same as $ORACLE_HOME version for this file, leave it as an existing version
                                        }
                                      }
                                      else{
                                        noOpCount++;
                                      }
                                    }
                                }
                                else {
                                    // Delete action without version always deletes the file
                                    // from Oracle Home, so remove the file from map
                                    m.remove(file);
                                    OLogger.printlnOnLogAndVerbose(
                                            "Delete action \"" + act.getParentFilePath(oracleHomePath) +
                                            "\" has version \"" + value + "\" match with version \"" + ohVer +
                                            "\" of the same file touched by patch in Oracle Home.");
                                }
                            } else {
                                // The file is not in m, either because it was never recorded or
                                // because an earlier delete removed it.
                                if(!act.isHasFileVersion()) {
                                    // If file version is not available, use highest possible version "lemax.version"
                                    value = "lemax.version";
                                }
                                boolean actDel = false;
                                List<String> key = mpi_delete.get(file);
                                // The delete is active only when the intra-patch delete map lists
                                // the same value.
                                if(null != key && key.contains(value)){
                                  actDel = true;
                                }
                                String activeKey = activeDelete.get(file);
                                // The delete is cancelled when an earlier patch already made the
                                // same delete active. It is also cancelled when the target is
                                // missing on disk and the action is not required.
                                if((null != activeKey && activeKey.equals(value)) ||
                                   ( !Files.exists(dstFile) && !act.getIsReq())){
                                       // Test on delete file, if file is not delete, be noOp.
                                       actDel = false;
                                }
                                // Only an active delete of a "le" version or without version is not a no-op.
                                if (!actDel || (act.isHasFileVersion() && !value.startsWith("le"))){
                                  noOpCount++;
                                }
                                else{
                                    // Add active delete to trace if other patch match delete action.
                                    // Latter patches with different action need be checked.
                                    activeDelete.put(file, value);
                                }
                            }
                        }
                    } // for OrderedPatchAction's
                } // for patch component's
                // A patch is flagged only when every action is a no-op. A patch with no actions is
                // never flagged. Flagged IDs go to both errorBuff and the caller's store.
                if(aiCount == noOpCount && aiCount != 0) {
                    // Set error flag as the file version is less than one in OH for all copy actions.
                    OLogger.printlnOnLogAndVerbose("Patch \"" + patchObjects[i].getPatchID() + "\" is a no-op. patch." +
                            " based on file versions.");
                    errorFlag = true;
                    errorBuff.append(patchObjects[i].getPatchID() + " ");
                    store.add(patchObjects[i].getPatchID());
                }
            }
        }
        if(errorFlag) {
            buff = new StringBuffer("The following no-op. \"Fusion Applications\" patch(es) have all copy version(s) less or equal to version(s) installed in\nOracle Home (or) among selected patch(es).");
            buff.append("\n " + errorBuff.toString());
            buff.append("\nPlease refer log file for more details.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            
        }
        // resObj has no result set before this point, so every run that did not fail ends as
        // PASSED.
        if(resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

        // Serialization runs whether the check passed or failed. computeFV receives m_bk, the OH
        // versions before this call's updates. computeNoOp sees every ID in store, including any
        // the caller added before the call.
        if(OPatchEnv.isFATwoPhase()) {
          OLogger.printlnOnLog("\nCheckFileVersions: OPatch is called with two-phase patching for snowball. Serialize file/version information into disk.");
          // Serialize file versions
          processor.computeFV(patchObjects, oracleHomePath, m_bk, fv_exist);
          // Process no-op patches
          processor.computeNoOp(store);
          // Present Components
          processor.computeComps(patchObjects);
        }

        // Return the prereq object 
        return resObj;
    }
}
