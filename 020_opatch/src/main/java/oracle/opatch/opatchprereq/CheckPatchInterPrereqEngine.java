package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.BuildRelationPatchMap;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IBuildRelationMap;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.ISelectBetterPatchEngine;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexKeyPair;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexKeyTriple;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.SelectBetterPatchOneOffEngine;
import oracle.opatch.opatchlogger.OLogger;

/**
 * This class is responsible for the orchestration of the prereq check between patches
 *
 * Design: calls conflict resolution module finding the relation for each pair of patches
 */
public class CheckPatchInterPrereqEngine implements ICheckPatchPrereqEngine{

    /**
     * checks a set of patches against a set of patches are installed in an Oracle Home,
     * matching them by language and fixed bugs.
     *
     * @param  oh  Oracle Home Path.
     * @param  exitPatches  receives the patches categorized as same or worse
     * @param  pIs  an array of patches to be applied.
     * @throws ExitOPatchException if a patch is the same as an installed one, or worse while
     *         neither called from OUI nor running a prereq session.
     *
     * @return PrereqResult
     */
    public PrereqResult checkDuplicatePatch(String oh, ArrayList exitPatches, OneOffEntry[] pIs){
    	// Matches by language and fixed bugs only; the patch ID is not part of the lookup key.
    	StringBuffer buff = new StringBuffer("checkPatchInterPrereqEngine:checkDuplicatePatch");

        PrereqResult pr = new PrereqResult();
        HashMap<Result, ArrayList<OneOffEntry>> res = new HashMap<Result, ArrayList<OneOffEntry>> ();

        // validate also loads the installed patches, so the Oracle home is read twice on the way
        // through.
        if (!validate(oh, pIs, pr)) return pr;

        // get installed patches in Oracle Home
        OneOffEntry[] pOHs = null;
        try{
             pOHs = PrereqAPI.getInstalledOneOff(oh);
        } catch(Throwable t){

            // Returns the result without setting a status; the call made in validate just
            // succeeded, so this path is not expected.
            return pr;
        }

        // build map keyed by (language, bugs) -> patch
        IBuildRelationMap build = new BuildRelationPatchMap();
        HashMap hm = build.buildDuplicatePohMap(pOHs);

        // compare patch against installed patches in ORacle Home
        initResult(res); // init the result HashMap
        for (int i = 0; i < pIs.length; i++){
        	OneOffEntry pi = pIs[i];

        	String langPi = norm(pi.getPatchLanguage());
        	// A blank language counts as "en", so unlabeled patches are matched against English
        	// installed patches.
        	if ("".equals(langPi)) 
        		langPi = "en";
        	String[] bugsPi = (pIs[i].getBugIDsFixed());
        	String pseNumber = norm(pi.getPSENumber());
        	IndexKeyPair piKeyPair = new IndexKeyPair(langPi, bugsPi);
        	// Null when no installed patch has the same key; the engine still receives that null.
        	OneOffEntry poh = (OneOffEntry) hm.get(piKeyPair);
                        
            ISelectBetterPatchEngine eng = new SelectBetterPatchOneOffEngine();
            eng.selectBetterPatchAgainstOh(poh, pi, res);
        }

        // maintain a list of patches to be installed.
        buildOutputExitPatches(exitPatches, res);
        StringBuffer retMsg = new StringBuffer();

        // create return messages from the installed patches.
        buildOutputMsg(retMsg, res, pIs);

        // Build output prereq result.
        buildOutputPrereqResult(pr, retMsg.toString(), res);
        return pr;
    }

    /**
     * checks a set of patches against a set of patches are installed in an Oracle Home,
     * matching them by id, language and fixed bugs.
     *
     * @param  oh  Oracle Home Path.
     * @param  exitPatches  receives the patches categorized as same or worse
     * @param  pIs  an array of patches to be applied.
     * @throws ExitOPatchException if a patch is the same as an installed one, or worse while
     *         neither called from OUI nor running a prereq session.
     *
     * @return PrereqResult
     */
    public PrereqResult checkIdenticalPatch(String oh, ArrayList exitPatches, OneOffEntry[] pIs){
    	// Same flow as checkDuplicatePatch, but the key adds the patch ID, so only identical
    	// patches can match.
    	StringBuffer buff = new StringBuffer("checkPatchInterPrereqEngine:checkIdenticalPatch");
    	OLogger.debug(buff);

        PrereqResult pr = new PrereqResult();
        HashMap<Result, ArrayList<OneOffEntry>> res = new HashMap<Result, ArrayList<OneOffEntry>> ();

        if (!validate(oh, pIs, pr)) return pr;

        // get installed patches in Oracle Home
        OneOffEntry[] pOHs = null;
        try{
        	pOHs = PrereqAPI.getInstalledOneOff(oh);
        } catch(Throwable t){

            return pr;
        }

        // build map keyed by (id, language, bugs) -> patch
        IBuildRelationMap build = new BuildRelationPatchMap();
        HashMap hm = build.buildIdenticalPohMap(pOHs);


        // compare patch against installed patches in ORacle Home
        initResult(res); // init the result HashMap
        ISelectBetterPatchEngine eng = new SelectBetterPatchOneOffEngine();
        for (int i = 0; i < pIs.length; i++){
        	OneOffEntry pi = pIs[i];

            String idPi = pi.getID();
        	String langPi = norm(pi.getPatchLanguage());
        	if ("".equals(langPi)) 
        		langPi = "en";
        	String[] bugsPi = (pIs[i].getBugIDsFixed());
        	String pseNumber = norm(pi.getPSENumber());
        	IndexKeyTriple piKeyPair = new IndexKeyTriple(idPi, langPi, bugsPi);
        	OneOffEntry poh = (OneOffEntry) hm.get(piKeyPair);
                
            // Only the active constituent of a composite patch is classified, so inactive
            // constituents never reach the result.
            if (pi.getIsComposite()){
                // only the active constituent of a composite patch is compared
                if (pi.getPatchID().equals(pi.getConstituentActiveField())){
                    eng.selectBetterPatchAgainstOh(poh, pi, res);
                }         
            }else{
                eng.selectBetterPatchAgainstOh(poh, pi, res);
            }

        }

        // maintain a list of patches to be installed.
        buildOutputExitPatches(exitPatches, res);

        StringBuffer retMsg = new StringBuffer();

        // create return messages from the installed patches.
        buildOutputMsg(retMsg, res, pIs);

        // Build output prereq result.
        buildOutputPrereqResult(pr, retMsg.toString(), res);

        return pr;
    }


    /**
     * Create prereq result
     * @param pr - the return prereq result
     * @param retMsg Mesages generated in the prereq
     */
    private void buildOutputPrereqResult(PrereqResult pr, String retMsg, HashMap<Result, ArrayList<OneOffEntry>> res){
        pr.addDetail(retMsg);

        // Any same or worse patch marks the check FAILED, even when the exception below is not
        // thrown.
        if (res.get(Result.WORSE).size() > 0 ||
            res.get(Result.SAME).size() > 0){
            pr.setResult(PrereqResult.ExecuteStatus.FAILED);
        }else { // no same or worse patches
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
        }

    	// A same patch always aborts; a worse one aborts only outside OUI and outside a prereq
    	// session.
    	boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
        if (res.get(Result.SAME).size() > 0 ||
                (res.get(Result.WORSE).size() > 0 &&
                !calledFromOUI &&
                !OPatchEnv.getSessionType().equalsIgnoreCase("prereq")
                )
               ) {
                throw new ExitOPatchException(retMsg);
        }
    }

    /**
     * putting all the logic for "warning" into this method.
     * @param msgs - the message array, each element is for one group. checkidenticalPatch is div to five group
     * @param shouldPrint - whether warnings are also printed
     * @return the message that aggregated into one string
     */
    private String printWarningMessages(StringBuffer[] msgs, boolean shouldPrint){
        String s = "";
        // The guard allows length 4, but index 4 is read below; buildOutputMsg always passes five
        // buffers.
        if (msgs != null && msgs.length >= 4){
            // warn same patches
            if (msgs[1].length() != 0){

            	if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq") && shouldPrint)                       
                   OLogger.warn("OUI-67652", new Object[]{msgs[1]});
                s += OLogger.getString("OUI-67655", new Object[]{msgs[1]});
            }

            if (msgs[2].length() != 0){

            	if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq") && shouldPrint)                        
                    OLogger.warn("OUI-67633", new Object[]{msgs[2]});
                s += OLogger.getString("OUI-67633", new Object[]{msgs[2]});
            }

            // warn better patches
            if (msgs[3].length() != 0){

            	if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq") && shouldPrint)                        
                   OLogger.warn("OUI-67650", new Object[]{msgs[3]});
                s += OLogger.getString("OUI-67653", new Object[]{msgs[3]});
            }

            // warn worse patches
            if (msgs[4].length() != 0){

            	if (!OPatchEnv.getSessionType().equalsIgnoreCase("prereq") && shouldPrint)                        
                   OLogger.warn("OUI-67651", new Object[]{msgs[4]});
                s += OLogger.getString("OUI-67654", new Object[]{msgs[4]});
            }
        }
        return s;
    }

    /**
     * Select the exit patches
     * @param exitPatches exitPathces
     * @param res categorized patches
     */
    private void buildOutputExitPatches(ArrayList exitPatches, HashMap<Result, ArrayList<OneOffEntry>> res){
        // initResult must run first; otherwise these lookups return null and the loops throw.
        ArrayList<OneOffEntry> same = res.get(Result.SAME);
        ArrayList<OneOffEntry> worse = res.get(Result.WORSE);

        // construct exit patches
        for (OneOffEntry entry : same){
            exitPatches.add(entry);
        }

        for (OneOffEntry entry : worse){
            exitPatches.add(entry);
        }

    }

    /**
     * Build the messages for each category
     * @param outputMsg
     * @param res
     * @param pIs
     */
    private void buildOutputMsg(StringBuffer outputMsg, HashMap<Result, ArrayList<OneOffEntry>> res, OneOffEntry[] pIs){
    	StringBuffer buff = new StringBuffer("CheckPatchInterPrereqEngine::buildOutputMsg()");

        // Slots 1, 3 and 4 hold same, better and worse IDs; slots 0 and 2 stay empty, so the slot
        // 2 warning never fires from here.
        StringBuffer[] msgs = new StringBuffer[5];
        for(int i=0; i<5; i++){
            msgs[i] = new StringBuffer();
        }
        // categorized msgs

        ArrayList<OneOffEntry> list = res.get(Result.SAME);
        buff.append("Build same patches group: ");
        for (OneOffEntry entry : list){
            String id = entry.getID();
            buff.append("[").append(id).append("] ");
            // Every slot was already set above, so the null branch is never taken; an ID is
            // appended after a space even on the first entry.
            msgs[1] = msgs[1] == null ? new StringBuffer(id) : msgs[1].append(" ").append(id);
        }
        OLogger.debug(buff);buff.setLength(0);

        list = res.get(Result.BETTER);
        buff.append("Build better patches group: ");
        for (OneOffEntry entry : list){
            String id = entry.getID();
            buff.append("[").append(id).append("] ");
            msgs[3] = msgs[3] == null ? new StringBuffer(id) : msgs[3].append(" ").append(id);
        }
        OLogger.debug(buff);buff.setLength(0);

        list = res.get(Result.WORSE);
        buff.append("Build worse patches group: ");
        for (OneOffEntry entry : list){
            String id = entry.getID();
            buff.append("[").append(id).append("] ");
            msgs[4] = msgs[4] == null ? new StringBuffer(id) : msgs[4].append(" ").append(id);
        }
        OLogger.debug(buff);

        // messages aggregated

        String retMsg = "";
        // In a prereq session the message is both built and returned; printWarningMessages skips
        // printing there in any case.
        if (OPatchEnv.getSessionType().equalsIgnoreCase("prereq")){
        	retMsg = printWarningMessages(msgs,true);
        }else{
        	boolean shouldPrint=true;
        	// print only if all the patches are same, or there is a single patch
        	boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
        	// Printing is kept only when every incoming patch is same or there is exactly one
        	// patch, e.g. 3 patches with 2 same prints nothing.
        	if (res.get(Result.SAME).size() != pIs.length && pIs.length != 1) {
        			shouldPrint =false;
        	}

        	//if called from OUI remove all messages
        	if (calledFromOUI){ shouldPrint = false; }

         
        	String warnMsg = printWarningMessages(msgs,shouldPrint);

        	//if called from OUI capture msgs
        	if (calledFromOUI){ retMsg = warnMsg; }

        }

        outputMsg.append(retMsg);
    }


    /**
     * Set exit prereq result and return msg for trivial cases.
     *
     *
     * @param oh - Oracle Home Path
     * @param pIs patches to be applied
     * @param pr set prereq status, if any
     * @return true if validate pass, false if trivial cases occur.
     */
    private boolean validate(String oh, OneOffEntry[] pIs, PrereqResult pr){
    	StringBuffer buff = new StringBuffer("CheckPatchInterPrereqEngine:validate");

        // An empty or null list, or a blank home, leaves the status at NOT_EXECUTED and returns
        // false before any lookup.
        if (pIs == null || pIs.length == 0){
            pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            String msg = "Empty List of incoming patches.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return false;
        }

        // make sure input is correct
        oh = norm(oh);
       if ("".equals(oh)){
            pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            String msg = "Invalid Oracle Home Path.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return false;
        }

        // get installed patches in Oracle Home
        OneOffEntry[] pOHs = null;
        try{
             pOHs = PrereqAPI.getInstalledOneOff(oh);
        } catch(Throwable t){
             pr.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
             OLogger.printlnOnLog("Exception occured while getting patches installed in Oracle Home " + "\n" + t.getMessage());
             pr.addDetail(new Exception(t));
             return false;
        }

        // With no installed patches there is nothing to conflict with, so the check PASSES and
        // returns false to skip the comparison.
        if (pOHs == null || pOHs.length == 0){
            pr.setResult(PrereqResult.ExecuteStatus.PASSED);
            String msg = "No patch installed in Oracle Home. Skipping check.";
            pr.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return false;
        }

        return true;
        
    }

    /**
     * Must run before any classification so every category has a list; DIFF is filled but never
     * reported.
     */
    private void initResult(HashMap<Result, ArrayList<OneOffEntry>> res){
          res.put(Result.SAME, new ArrayList<OneOffEntry>());
          res.put(Result.WORSE, new ArrayList<OneOffEntry>());
          res.put(Result.BETTER, new ArrayList<OneOffEntry>());
          res.put(Result.DIFF, new ArrayList<OneOffEntry>());
    }

    /**
     * Null-safe call of trim()
     */
    private String norm(String s){
        return s == null ? "" : s.trim();
    }
}
