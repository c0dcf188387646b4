package oracle.opatch.opatchprereq;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public class PrereqAPI{

    private static List<String> failedPatches = new ArrayList<String>();

    /**
     * Checks that no other patch was installed after the oldest of the
     * selected patches, so that the selected patches can be rolled back.
     * @param oracleHomePath
     * @param patchObjects Selected patches.
     */

    public static PrereqResult checkRollbackableForFusionApps(String oracleHomePath,
                                            PatchObject[] patchObjects){
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkRollbackableForFusionApps()");
        OLogger.debug(buff);

        try {
            // model codes 1 and -1 skip this check
            int modelCode = PatchingModel.returnModelCode(oracleHomePath);

            if (modelCode == 1 || modelCode == -1){
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                return resObj;
            }

            //get Inventory service
            IIPMReadServices readServices = null;
            try {
                readServices = PrereqSession.getReadServices(oracleHomePath);
            }catch (Throwable t) {
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                OLogger.debug(new StringBuffer("Throwable occurred: "+t.getMessage()));
                resObj.addDetail(t);
                return resObj;
            }

            // A null readServices would throw here and end in NOT_EXECUTED through the outer
            // catch.
            if (!readServices.isInventoryLoaded()) {
                buff = new StringBuffer("Unable to get a Inventory Session object");
                resObj.addDetail(buff.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                if(OPatchEnv.isContinueOnPrereqFailure()) {
                    for(PatchObject patch : patchObjects) {
                        // With no inventory, every selected patch is reported as failed.
                        OUSession.addPrereqResultForPatchesToReport(patch.getPatchID(),
                                OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
                return resObj;
            }

            OneOffEntry[] selectedoneoffs = new OneOffEntry[patchObjects.length];
            for(int pObjIter = 0; pObjIter < patchObjects.length; pObjIter++)
            {
                selectedoneoffs[pObjIter] = patchObjects[pObjIter].toOneOffEntry(oracleHomePath);
            }

            // compute the oldest one AND set the patch applied date.
            OneOffEntry[] installedoneoffs = readServices.getInstalledPatches();
            // Starts at the current time, so if none of the selected patches is found in the
            // inventory, practically no installed patch counts as newer and the check passes.
            Date oldest = new Date();
            for (int i=0; i<installedoneoffs.length; i++){
                for (int j=0; j<selectedoneoffs.length; j++){
                    if (selectedoneoffs[j].equals(installedoneoffs[i])){
                        // The selected entry is replaced by the inventory's entry so that its
                        // applied date comes from the inventory; equals() still matches it in the
                        // second loop.
                        selectedoneoffs[j] = installedoneoffs[i];
                        Date appliedDate = selectedoneoffs[j].getAppliedDate();
                        // An entry without an applied date throws here, and the outer catch turns
                        // that into NOT_EXECUTED.
                        oldest = appliedDate.before(oldest)?appliedDate:oldest;
                    }
                }
            }
            StringBuffer listOfNewerPatches  = new StringBuffer("");
            List<String> newerPatches = new ArrayList<String>();
            boolean newerPatchesFound = false;

            // construct the list of Newer installed patches whose applied date
            // is later than the 'oldest'
            boolean newerInstance = false;
            for (int i=0; i<installedoneoffs.length; i++){
                // "Not before" means a patch applied at the same instant as the oldest selected
                // one also counts as newer, unless it is itself selected.
                if (!installedoneoffs[i].getAppliedDate().before(oldest)){
                    newerInstance = true;
                    for (int j=0; j<selectedoneoffs.length; j++){
                        if (selectedoneoffs[j].equals(installedoneoffs[i])){
                            newerInstance = false;
                            break;
                        }
                    }
                    if (newerInstance){
                        newerPatchesFound = true;
                        listOfNewerPatches.append(installedoneoffs[i].getID());
                        listOfNewerPatches.append(" ");
                        newerPatches.add(installedoneoffs[i].getID());
                    }
                }
            }

            if (newerPatchesFound){
                //there are patches installed later than the oldest one to be rolled back
                String msg = OLogger.getString("OUI-67641", new Object[]{listOfNewerPatches.toString()});
                resObj.addDetail(msg);
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }


            if (resObj.getResult() != PrereqResult.ExecuteStatus.FAILED) {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            } else {
                if(OPatchEnv.isContinueOnPrereqFailure()){
                    // Only the installed patches that block the rollback are reported, not the
                    // selected ones.
                    for(String patchId : newerPatches) {
                        OUSession.addPrereqResultForPatchesToReport(patchId,
                                OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }

            return resObj;
        }
        catch (Exception e){
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.debug(new StringBuffer("Throwable occurred: "+e.getMessage()));
            resObj.addDetail(e);
            return resObj;
        }
    }

    /**
     * @param path the top folder for which you want file details
     * @return it returns the size of the directory in bytes
     */
    public static long getDirSize(Path path) {
        long size = 0;
        List<Path> list = new ArrayList<>();
        // If listing fails, the error is logged and the entries read so far are still counted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path file : stream) {
                list.add(file);
            }
        }
        catch (IOException ioe) {
            OLogger.debug(ioe.getMessage());
        }

        Iterator path_iterator = list.iterator();
        while (path_iterator.hasNext()) {
            Path current_file = (Path) path_iterator.next();
            if (Files.isRegularFile(current_file)) {
                try {
                    // A file whose size cannot be read adds 0.
                    size += Files.size(current_file);
                }
                catch (IOException ioe) {
                    OLogger.debug(ioe.getMessage());
                }
            } else {
                // Any entry that is not a regular file is treated as a directory; for entries that
                // cannot be listed as directories, the listing fails and adds 0.
                size += PrereqAPI.getDirSize(current_file);
            }
        }
        return size;
    }

    /**
     *
     * This is a convenience API to view No Op patches from this patchObject
     * @param patchObjects
     */
    public static PrereqResult checkNoOpPatches(String oracleHomePath, PatchObject[] patchObjects, Vector store){
        StringBuffer buff = new StringBuffer("PrereqAPI::checkNoOpPatches()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();

        boolean noOpPatchFound = false;
        //  1. exclude this pachobject from the input array and recheck files for snowball patches without this patch
        Vector snowBallNoOpList = new Vector();
        // Stays empty when every patch is no-op, so checkFileVersions then gets an empty array.
        PatchObject[] checkSnowBallNoOpList = new PatchObject[0];

        if (patchObjects == null){
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail ("Input array of PatchObjects is null.");
            return resObj;
        }

        int modelCode = PatchingModel.returnModelCode(oracleHomePath);
        StringBuffer listOfNoOpPatches = new StringBuffer("The following no-op. patches have no components compatible with that of the Oracle Home to patch.\n");

        for (int i = 0; i< patchObjects.length; i++){

            String patchID = patchObjects[i].getPatchID();
            boolean isNoOp = isNoOpPatch(oracleHomePath, patchObjects[i]);

            if (isNoOp){
                noOpPatchFound = true;
                listOfNoOpPatches.append (" ");
                listOfNoOpPatches.append (patchID);
                // store is owned by the caller and only appended to; it must not be null.
                store.add(patchID);
            }else {
                snowBallNoOpList.add(patchObjects[i]);
            }
        }

        if (snowBallNoOpList != null){
            //collect the remaining (not no-op) patches for the snowball file version check
            if (snowBallNoOpList.size() !=0){
                checkSnowBallNoOpList = new PatchObject[snowBallNoOpList.size()];
                snowBallNoOpList.toArray(checkSnowBallNoOpList);
            }
        }

        PrereqResult sbFileVersions;

        // Outside the snowball model only the per-patch no-op test decides the result; model 2
        // also runs the file version check on the remaining patches.
        if (modelCode != 2){
            if (noOpPatchFound){
                resObj.addDetail(listOfNoOpPatches.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            }else{
                OLogger.printlnOnLogAndVerbose("None of the selected patches are no-op. patches..");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
        }else{
            StringBuffer listOfNoOpSnowball = new StringBuffer();
            // add listOfNoOpPatches which is alreay made
            if (noOpPatchFound){
                listOfNoOpSnowball.append (listOfNoOpPatches.toString());
                listOfNoOpSnowball.append ("\n");
            }

            //call checkFileVersions for the snowball patches left after excluding noOpPatches
            sbFileVersions = checkFileVersions(oracleHomePath, checkSnowBallNoOpList, store);

            if (sbFileVersions.getResult() == PrereqResult.ExecuteStatus.FAILED){
                noOpPatchFound = true;
                Vector result = sbFileVersions.getResultDetails();
                for (int k = 0; k < result.size(); k++){
                    // Each result detail is cast to String and appended as is.
                    listOfNoOpSnowball.append((String)result.get(k));
                }
            }

            //check if there any no-Op Patches Found in the input patches (snowball model only)
            if (noOpPatchFound){
                resObj.addDetail(listOfNoOpSnowball.toString());
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                // Report entries are added only for the snowball model; other models return FAILED
                // without them.
                if(OPatchEnv.isContinueOnPrereqFailure()){
                    // This local shadows the static field and iterates the caller's store, which
                    // holds the no-op IDs added above plus any IDs added by checkFileVersions.
                    List<String> failedPatches = store;
                    for(String patchId : failedPatches) {

                        OUSession.addPrereqResultForPatchesToReport(patchId,
                                OPatchPatchPrereq.CHECK_NO_OPERATION_PATCHES,
                                resObj,
                                OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
                    }
                }
            }else{
                OLogger.printlnOnLogAndVerbose("None of the selected patch(es) are no-op. patch(es)");
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            }
        }

        return resObj;
    }

    /**
     * Checks if incoming one-off patches have same patch id as any
     * of pre installed patches
     * @param exitPatches List of paches that have duplicate entries.
     */

    public static PrereqResult checkDuplicatePatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkDuplicatePatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        // In the snowball model the check always passes and the engine is not called.
        if(modelCode == 2) {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, let all incoming patches in \n.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return pr;
        }

        ICheckPatchPrereqEngine eng = new CheckPatchInterPrereqEngine();

	pr = eng.checkDuplicatePatch(oh, exitPatches, pIs);

        // Every entry the engine put in exitPatches is reported as SKIP, whatever the result; the
        // entries must be OneOffEntry.
        if(OPatchEnv.isContinueOnPrereqFailure()){
            for(int i = 0 ; i < exitPatches.size(); i++){
                OneOffEntry ooe = (OneOffEntry)exitPatches.get(i);
                // The duplicate check is reported under the identical-patches key.
                OUSession.addPrereqResultForPatchesToReport(ooe.getPatchID(),
                        OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,
                        pr,
                        OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }

        return pr;
    }


    /**
     * Checks if duplicate patches have different patch id than the one
     * installed but the content are same.
     * @param pIs
     * @param exitPatches list of patches that have same inline patch version
     */
    public static PrereqResult checkIdenticalPatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkIdenticalPatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        if(modelCode == 2) {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "For snowball patching model, let all incoming patches in \n.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return pr;
        }

        ICheckPatchPrereqEngine eng = new CheckPatchInterPrereqEngine();
	pr = eng.checkIdenticalPatch(oh, exitPatches, pIs);
        // Every entry in exitPatches is reported as SKIP regardless of pr's result.
        if(OPatchEnv.isContinueOnPrereqFailure()){
            for(int i = 0 ; i < exitPatches.size(); i++){
                OneOffEntry ooe = (OneOffEntry)exitPatches.get(i);
                OUSession.addPrereqResultForPatchesToReport(ooe.getPatchID(),
                        OPatchPatchPrereq.CHECK_FOR_IDENTICAL_PATCHES_IN_ORACLE_HOME,
                        pr,
                        OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }
        return pr;
    }


    public static PrereqResult OLD_checkIdenticalPatch(String oh,
						ArrayList exitPatches,
						OneOffEntry[] pIs) {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkIdenticalPatch()");
        OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
	int modelCode = PatchingModel.returnModelCode(oh);

        /**
         * This is true if this function is called from OUI
        */

        boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");

        // just to be sure return immediately
	if (pIs == null || pIs.length == 0) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
	    String msg = "Empty List of incoming patches.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}


        /*
         * Sometime patches come with same PSEid but different patchId. Package can
	 * encounter this situation if it is rebuild again in future.
         * Hence, grouping the incoming patch ids by PSE number.
         */

        HashMap hm = new HashMap();
        StringBuffer sb = null;

        for(int i = 0 ; i < pIs.length; i++) {
            String uidPi = norm(pIs[i].getPSENumber());

            if("".equals(uidPi)) continue;

            String idPi = norm(pIs[i].getID());
            if(hm.containsKey(uidPi)) {
                ArrayList list = (ArrayList) hm.get(uidPi);
                list.add(idPi);
            } else {
                ArrayList list = new ArrayList();
                list.add(idPi);
                hm.put(uidPi, list);
            }
        }

        Set set = hm.keySet();
        Iterator it = set.iterator();
        while(it.hasNext()) {
            ArrayList list = (ArrayList) hm.get(it.next());
            if(list.size()>1) {
                sb = (sb == null) ? (sb = new StringBuffer(list.toString())) : sb.append("\n").append(list.toString());
            }
        }


	// 1. get installed oneoffs
	// 2. construct a memory model - hashmaps
	// 3. compare each incoming patch with the installed ones
        //    by ID, UID and creation date
        oh = norm(oh);
	if ("".equals(oh)) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
	    String msg = "Invalid Oracle Home Path.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}

        OneOffEntry[] pOHs = null;
        try {
            pOHs = getInstalledOneOff(oh);
        } catch(Throwable t) {
	    pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            OLogger.printlnOnLog("Exception occurred while getting patches installed in Oracle Home \n" + t.getMessage());
            pr.addDetail(new Exception(t));
            return pr;
        }

	// With nothing installed there is nothing to compare, so the check passes.
	if (pOHs == null || pOHs.length == 0) {
	    pr.setResult(PrereqResult.ExecuteStatus.PASSED);
	    String msg = "No patch installed in Oracle Home. Skipping check.";
	    pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
	    return pr;
	}

	// Need input size in loop
	int size = pOHs.length;

	/*
	 * Maps with capacity with size as number of installed
	 * objects
	 */
	HashMap hm1 = new HashMap(size);
	HashMap hm2 = new HashMap(size);
	HashMap hm3 = new HashMap(size);
	HashMap hm4 = new HashMap(size);

	/**
	 * hm1: key - norm(ID) -> value - patchUID
	 * hm2: key - norm(ID) -> value - creationDate
	 * hm3: key - norm(patchUID) -> vlaue - ID
	 * hm4: key - norm(ID) -> value - creationZone
	 */

        /**
         * Set when an incoming patch is older than the installed one
         * with the same ID; the warnings are then always printed.
        */

        boolean shouldWarn = false;

	// Iterate once over patches installed and create a
	// memory model
	for (int i=0; i<size; i++) {
	    // Null inventory entries are skipped.
	    if (pOHs[i] == null) continue;

	    String id = norm(pOHs[i].getTripletID());
	    String uid = norm(pOHs[i].getPSENumber());
	    String cd = norm(pOHs[i].getCreationDate());
	    String zd = norm(pOHs[i].getCreationZone());

	    // Installed patches with an empty ID are not indexed by ID, so they can only be matched by
	    // UID through hm3.
	    if (!"".equals(id)){
		hm1.put(id, uid);
		hm2.put(id, cd);
		hm4.put(id, zd);
	    }

	    // If two installed patches share a UID, the later one in the array wins.
	    if (!"".equals(uid))
		hm3.put(uid, id);
	}

        // Bit 1 is set for warnings and bit 2 for exits, so status stays between 0 and 3 here.
        int status = 0;
    // Each slot is null until its first ID and then holds space-separated IDs.
    StringBuffer msgs[] = new StringBuffer[6];
        boolean silent = OPatchEnv.isSilent() || calledFromOUI;

	// Go over incoming patches
	for (int i=0; i<pIs.length; i++) {

	    OneOffEntry pi = pIs[i];
	    String idPi = norm(pi.getTripletID());
	    String uidPi = norm(pi.getPSENumber());
	    String cdPi = norm(pi.getCreationDate());
	    String zdPi = norm(pi.getCreationZone());

	    String uidPoh = (String) hm1.get(idPi);

	    if (uidPoh == null) {
		String idPr = (String) hm3.get(uidPi);

		// When only the UID matches an installed patch under another ID, nothing is recorded and
		// the incoming patch passes.
		if (idPr == null) {
		    // CASE 1. ID:MISS; UID:MISS
		    // PASS
		    // Incoming UID is absent. Hence no further checks can be performed.
		    // Relying on existing platform validations to fail on duplicate ID
		    buff.setLength(0);
		    OLogger.debug(buff.append("PREREQ_CHECK_ID_MISSING_UID_MISSING [PASS] Pi [").append(idPi).append("]"));
		}

	    } else if (uidPi.equals(uidPoh) && !"".equals(uidPi)) {
		// CASE 3. ID:HIT; UID:HIT
		// EXIT
		// this patch is already installed.
            status |= 2;
            msgs[1] = (msgs[1] == null) ? (new StringBuffer(idPi)) : (msgs[1].append(" ").append(idPi));
		buff.setLength(0);
		OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append ("]"));
		// exitPatches is owned by the caller and receives every incoming entry that causes an
		// EXIT.
		exitPatches.add(pi);
            } else {
		// ID:HIT; UID:MISS
		// figure out if the patch is
		// before or after
		String cdPoh = (String) hm2.get(idPi);
		String zdPoh = (String) hm4.get(idPi);

		// Only the sign of cmp is used: 0 for equal creation dates, positive is logged as I_GT_OH,
		// negative as I_LT_OH.
		long cmp = compareDate(cdPi, zdPi, cdPoh, zdPoh);
		if (cmp == 0) {
		    // In the snowball model every ID match with a different UID is an EXIT (bit 2); in
		    // other models it is only a warning (bit 1).
		    if(modelCode == 2) {
		        status |= 2;
                msgs[1] =  (msgs[1] == null) ? (new StringBuffer(idPi)):(msgs[1].append(" ").append(idPi));
			buff.setLength(0);
			OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [EXIT] Pi [").append(idPi).append("]"));
			exitPatches.add(pi);
		    } else {
		        status |= 1;
                msgs[5] = (msgs[5] == null) ? (new StringBuffer(idPi)) : (msgs[5].append(" ").append(idPi));
			buff.setLength(0);
			OLogger.debug(buff.append("PREREQ_CHECK_PATCH_FOUND_IN_OH [WARN] Pi [").append(idPi).append("]"));
		    }
                } else if (cmp > 0){
		    if(modelCode == 2) {
		        status |= 2;
                msgs[2] =  (msgs[2] == null) ? (new StringBuffer(idPi)):(msgs[2].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_GT_OH [EXIT] Pi [").append(idPi).append("], [cdPi,cdPoh] [");
			buff.append(cdPi).append(",").append(cdPoh).append("]");
			exitPatches.add(pi);
			OLogger.debug(buff);
		    } else {
		        status |= 1;
                msgs[3] =  (msgs[3] == null) ? (new StringBuffer(idPi)):(msgs[3].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_GT_OH_SILENT [WARN] Pi [").append(idPi);
			buff.append("], [cdPi,cdPoh] [").append(cdPi).append(",").append(cdPoh).append("]");
			OLogger.debug(buff);
		    }
		} else {
		    if(modelCode == 2) {
		        status |= 2;
                msgs[2] =  (msgs[2] == null) ? (new StringBuffer(idPi)):(msgs[2].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_LT_OH [EXIT] Pi [").append(idPi).append("], [cdPi,cdPoh] [");
			buff.append(cdPi).append(",").append(cdPoh).append("]");
			exitPatches.add(pi);
			OLogger.debug(buff);
		    } else {
		        // Only an incoming patch older than the installed one forces the warnings to be
		        // printed.
		        shouldWarn = true;
		        status |= 1;
                msgs[4] =  (msgs[4] == null) ? (new StringBuffer(idPi)):(msgs[4].append(" ").append(idPi));
			buff.setLength(0);
			buff.append("PREREQ_CHECK_UNEQUAL_UID_I_LT_OH [WARN] Pi [").append(idPi);
			buff.append("], [cdPi,cdPoh] [").append(cdPi).append(",").append(cdPoh).append("]");
			OLogger.debug(buff);
		    }
		}
	    }
        }

        /**
         * msgs[1] and msgs[2] hold the patches that cause an EXIT,
         * msgs[3] to msgs[5] the patches that cause a warning.
         * Which of them get printed depends on the session.
        */

        String retMsg = "";
        if(OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
            // prereq session: print the warnings and return warnings and errors
            retMsg = printWarningMessages(msgs, true) + getErrorMessages(msgs);
        } else {
            // get the warning messages
            boolean shouldPrint = true;
            // With more than one incoming patch, warnings stay unprinted unless every incoming
            // patch is already in the Oracle Home.
            if(exitPatches.size()!=pIs.length && pIs.length!=1)
            // print only if every incoming patch is in OH or there is a single one
            shouldPrint = false;

            /* The messages have been defined such that the first ones
             * are destined for EXIT and the later ones for WARNING.
             * Just in-case we wanted to print the warnings in one and
             * errors in another these messages are separate.
            */
            if(shouldWarn)
                shouldPrint = true;

            // This check must stay after the shouldWarn override, so OUI never prints the warnings
            // itself.
            if(calledFromOUI)
                shouldPrint = false;

            String warnMsg = printWarningMessages(msgs, shouldPrint);
            // For OUI the warnings are returned along with the errors
            if(calledFromOUI)
                retMsg = warnMsg;
            retMsg = retMsg + getErrorMessages(msgs);
        }

        buff.setLength(0);
        OLogger.debug(buff.append("Error Messages").append(retMsg));

        /**
         * status bit 1 => WARNING, status bit 2 => ERROR
         *
         * status >= 4: FAILED
         * status >= 2: FAILED for OUI and Session.PREREQ,
         *              in any other session throw exception to EXIT
         * otherwise:   PASSED
         */

        if(status >= 4) {
            pr.setResult(PrereqResult.ExecuteStatus.FAILED);
        } else if (status >= 2){
            if(calledFromOUI) {
                pr.setResult(PrereqResult.ExecuteStatus.FAILED);
            } else if(!OPatchEnv.getSessionType().equalsIgnoreCase("prereq")) {
                buff.setLength(0);
                OLogger.debug(buff.append("Error Messages[ExitOpatchException]").append(retMsg));
                // In any session other than prereq, and when not called from OUI, an ERROR status
                // ends the run by throwing ExitOPatchException carrying the error text, so pr is
                // never returned and gets no detail.
                throw new ExitOPatchException(retMsg);
            } else {
                pr.setResult(PrereqResult.ExecuteStatus.FAILED);
            }
        } else {
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

        // The detail is added for PASSED as well, possibly as an empty string.
        pr.addDetail(retMsg);

        return pr;
    }

}
