/*
 * Builds, checks and tidies a cache of file-version data kept as text files in the prereq result
 * directory of an Oracle home. computeFV takes the copy and delete maps of the incoming patches,
 * prunes them against the home's current file versions and writes the merged, delta and predicted
 * next-home maps plus a hash pair. computeComps records the incoming patches' components and a
 * start time. checkCompsUntouched reads those two files later, so computeComps must run before
 * validateResult or checkMatchType can accept changed installed patches. After a successful apply,
 * updateCachedFiles rotates fv_oh.txt and cleanCachedFiles deletes the other cached text files.
 */
package oracle.opatch.opatchprereq;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.FVData;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchOverCASUtil;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.selectbetterpatch.IndexPair;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.twophase.TwoPhaseMatchType;
import oracle.opatch.wrappers.WrapperFactory;

public class ProcessFileVersions
{
    /**
     * Resolved once from the environment when the object is created. computeNoOp, computeComps and
     * checkCompsUntouched read and write the cache under this home rather than under the path
     * passed to the other methods.
     */
    private String oh = OPatchEnv.getOracleHome();

    public void computeFV(PatchObject[] patchObjects, String oracleHomePath, Map<String, String> ohVersions, boolean fvExist)
    {
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        // Converts each PatchObject against the target home so the session helper can derive copy,
        // delete and hash data from OneOffEntry values.
        OneOffEntry[] oneOffEntries = new OneOffEntry[patchObjects.length];
        for(int i=0; i< patchObjects.length; i++)
        {
            oneOffEntries[i] = patchObjects[i].toOneOffEntry(oracleHomePath);
        }
        Map<String, String> copyMap = new HashMap<String, String>();
        Map<String, List<String>> deleteMap = new HashMap<String, List<String>>();

        FVData fvData = OPatchSessionHelper.getCopyFileVerForPi(oneOffEntries);
        copyMap = fvData.getCopyMap();
        deleteMap = fvData.getDeleteMap();

        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_pi_merge.txt");
            // Stores the full merge map before any pruning, so fv_pi_merge.txt holds every copy
            // the incoming patches make, whatever the home already has.
            serializer.serializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_pi_merge.txt",
                    copyMap);
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_pi_delete.txt");
            // Both writes share one try block, so a failure on the merge file skips the delete
            // file and logs only the merge file name.
            serializer.serializeFileVersionList(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                    + File.separator + "fv_pi_delete.txt", deleteMap);
        } catch (IOException e) {
            OLogger.println("OPatch failed to store fv_pi_merge.txt");
        }

        // The home's current versions are written only when the caller reports no usable
        // fv_oh.txt. Otherwise the existing file, rotated by updateCachedFiles, is kept.
        if(fvExist == false) {
            try {
                OLogger.printlnOnLogAndVerbose("Stored cached object fv_oh.txt");
                serializer.serializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath)
                        + File.separator + "fv_oh.txt", ohVersions);
            } catch (IOException e) {
                OLogger.println("OPatch failed to store fv_oh.txt");
            }
        }

        //get hash code
        IndexPair hashCodes;
        // Unlike the cache writes, which only log on failure, a hashing failure aborts the whole
        // computation as an unchecked exception.
        try {
            hashCodes = OPatchSessionHelper.getHashCodes(oracleHomePath, oneOffEntries);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        //Store hashCodes
        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_hash.txt");
            serializer.serializeHashValue(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_hash.txt",
                    hashCodes);
        } catch (IOException e) {
            OLogger.println("OPatch failed to store fv_hash.txt");
        }
        //removed files handling in fv_delta
        Set<String> delKeys = deleteMap.keySet();
        Iterator<String> delItr = delKeys.iterator();
        while(delItr.hasNext())
        {
            String filename = delItr.next();
            List<String> verList = deleteMap.get(filename);
            if( verList == null || verList.isEmpty())
            {
                continue;
            }

            String ohVer = ohVersions.get(filename);
            Iterator<String> verIt = verList.iterator();
            while(verIt.hasNext())
            {
                String ver = verIt.next();
                // When the home has no version for the file, only entries starting with "le"
                // survive, and every plain version is dropped.
                if(ohVer == null)
                {
                    if(ver.startsWith("le") || ver.equals("lemax.version"))
                    {
                        continue;
                    }
                    verIt.remove();
                    continue;
                }
                if(ver.startsWith("le"))
                {
                    // An "le" entry carries a version after its two-character prefix. For example,
                    // "le12.1" with home version "12.2" compares "12.2" to "12.1", and the entry
                    // is removed when isGreaterDecimal returns 0 or 1.
                    String updateVer = ver.substring(2);
                    int retVal = OPatchSessionHelper.isGreaterDecimal(ohVer, updateVer);
                    if(retVal == 0 || retVal == 1)
                    {
                        verIt.remove();
                    }
                }
                else
                {
                    if("lemax.version".equals(ver))
                    {
                        continue;
                    }
                    // A plain version is kept only when isGreaterDecimal returns 0; a result of -1
                    // or 1 removes it.
                    int retVal = OPatchSessionHelper.isGreaterDecimal(ohVer, ver);
                    if(retVal == -1 || retVal == 1)
                    {
                        verIt.remove();
                    }
                }
            }      //verIt
        } //delItr
        // drop copied files whose OH version is already the same or newer
        Set copyKeys = copyMap.keySet();
        Iterator copyItr = copyKeys.iterator();  //copyItr
        while(copyItr.hasNext())
        {
            String filename =(String) copyItr.next();
            String ver = copyMap.get(filename);
            // Files with any delete-map entry, even an emptied list, are never pruned here, and a
            // file the home lacks always stays in the copy map.
            if(ohVersions.containsKey(filename) && !deleteMap.containsKey(filename))
            {
                String ohVer = (String)ohVersions.get(filename);

                int retVal = OPatchSessionHelper.isGreaterDecimal(ohVer, ver);
                if(retVal == 0 || retVal == 1)
                {
                    // Raw-typed iterator removal still deletes the key from copyMap, so
                    // fv_delta.txt holds only copies the home does not already satisfy.
                    copyItr.remove();
                }
            }
        }     //copyItr
        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_delta.txt");
            // fv_delta.txt is written before copyMap is extended below, so it holds only the
            // pruned copies, not the next-home view.
            serializer.serializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_delta.txt",
                    copyMap);  	// store delta merge file.
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_delta_delete.txt");
            serializer.serializeFileVersionList(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_delta_delete.txt",
                    deleteMap);         //store delete Map
        } catch (IOException e) {
            OLogger.println("OPatch failed to store fv_delta.txt");
        }
        //compute fv_next_oh.txt
        Set ohFileKeys = ohVersions.keySet();
        Iterator ohFileItr = ohFileKeys.iterator();  //ohFileItr
        while(ohFileItr.hasNext())
        {
            String filename =(String) ohFileItr.next();
            List<String> verList = (List<String>) deleteMap.get(filename);
            if(deleteMap.containsKey(filename) && verList != null && !verList.isEmpty()){
                ohFileItr.remove();
            }
        }
        Set ohFileKeysForAdd = ohVersions.keySet();
        Iterator ohFileItrForAdd = ohFileKeysForAdd.iterator();  //ohFileItr
        // Fills copyMap with every remaining home file not being copied, so copyMap becomes the
        // predicted full file-version set of the home after the apply.
        while(ohFileItrForAdd.hasNext()){
            String ohFileName = (String)ohFileItrForAdd.next();
            String ohFileVer = (String)ohVersions.get(ohFileName);
            if(!copyMap.containsKey(ohFileName)){
                copyMap.put(ohFileName, ohFileVer);
            }
        }
        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object fv_next_oh.txt");
            serializer.serializeFileVersion(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_next_oh.txt", copyMap);
        } catch (IOException e) {
            OLogger.println("OPatch failed to store fv_next_oh.txt");
        }
    }
    /**
     * Writes the caller's no-op results to pi_noOps.txt under the environment home. A write
     * failure is only logged.
     */
    public void computeNoOp(Vector noOps)
    {
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object pi_noOps.txt");
            serializer.serializeNoOpCheckResult(OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + "pi_noOps.txt", noOps);
        } catch (IOException e) {
            OLogger.println("OPatch failed to store pi_no_ops.txt");
        }
    }
    //Generate comps and start_time file
    public void computeComps(PatchObject[] pis)
    {
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        // The component set and the start time written here are what checkCompsUntouched compares
        // against later installed patches.
        HashSet<IndexPair> comps = getPiComponents(pis);
        try {
            OLogger.printlnOnLogAndVerbose("Stored cached object pi_comps.txt and start_time.txt");
            serializer.serializePiComponents(OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + "pi_comps.txt", comps);
            // Both files share one try block, so if pi_comps.txt fails, start_time.txt is not
            // written, and checkCompsUntouched then returns false.
            serializer.serializeTime(OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + "start_time.txt");
        } catch (IOException e) {
            OLogger.println("OPatch failed to store pi_comps.txt");
        }
    }

    /**
     * Returns true only when fv_oh.txt exists and the home's current hash equals the one stored in
     * oh_hash.txt, which updateCachedFiles writes. A missing file or a read error gives false, so
     * the caller rebuilds fv_oh.txt.
     */
    public static boolean existFvOh(String oracleHomePath)
    {
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        StringBuffer buff =new StringBuffer( OPatchEnv.getPrereqResultFileLoc(oracleHomePath));
        buff.append(File.separator);
        buff.append("fv_oh.txt");
        java.nio.file.Path fvOhFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(fvOhFile))
        {
            return false;
        }

        String curHash = "";
        String storedHash = "";
        try {
            curHash  = OPatchSessionHelper.getOhHash(oracleHomePath);
            storedHash  = serializer.deserializeOhHashValue(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "oh_hash.txt");
        } catch (IOException e) {
            OLogger.println("OPatch failed to parse oh_hash.txt");
            return false;
        }
        // When both reads succeed, the current hash is compared against the stored one by content.
        boolean hashMatches = curHash.equals(storedHash);
        return hashMatches;
    }

    //Method to check if FVs are valid or not
    public boolean validateResult(String oracleHomePath, OneOffEntry[] pohs, OneOffEntry[] pis)
    {
        OLogger.printlnOnLogAndVerbose("Verify if the cache is valid.");
        //Compare hash values
        int pohSize = 0;

        pohSize = pohs.length;

        OLogger.printlnOnLogAndVerbose("Poh number = " + pohSize + ", Pi number = " + pis.length + "\n");

        NApplyDataSerializer serializer = new NApplyDataSerializer();
        IndexPair currentHash;
        IndexPair storedHash;
        try {
            currentHash = OPatchSessionHelper.getHashCodes(oracleHomePath, pis);
            storedHash = serializer.deserializeHashValue(OPatchEnv.getPrereqResultFileLoc(oracleHomePath) + File.separator + "fv_hash.txt");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        if(storedHash == null){ //stored hash is null
            OLogger.printlnOnLogAndVerbose("Stored hash value is null, fvs are not valid.");
            return false;
        }
        // The incoming-patch hash is checked first, so a difference there returns false without
        // looking at installed patches.
        if(currentHash.getSecondKey().equals(storedHash.getSecondKey()))
        {
            if(currentHash.getFirstKey().equals(storedHash.getFirstKey()))  //Both Pohs and Pis are unchanged
            {
                OLogger.printlnOnLogAndVerbose("Both Pi and Poh are unchanged.");
                return true;
            }
            else      //Pohs are changed
            {
                if(checkCompsUntouched(pohs)) //changed Pohs touch different comps with incoming Pis
                {
                    OLogger.printlnOnLogAndVerbose("Changed Pohs touch different components with those for incoming patches, fvs are still valid.");
                    return true;
                }
                else //changed Pohs touch same comps with incoming Pis
                {
                    OLogger.printlnOnLogAndVerbose("Changed Pohs touch same components with those for incoming patches, fvs are not valid.");
                    return false;
                }
            }
        }
        else    //Incoming patches changed
        {
            OLogger.printlnOnLogAndVerbose("Incoming patches changed, fvs become invalid.");
            OLogger.printlnOnLogAndVerbose("Stored Pi hash = " + storedHash.getSecondKey());
            OLogger.printlnOnLogAndVerbose("Current Pi hash = " + currentHash.getSecondKey());
            return false;
        }
    }

    /**
     * Same decision as validateResult, mapped onto a three-way result, with the stored pair read
     * from OPatchOverCASUtil instead of fv_hash.txt. Any exception while reading or hashing yields
     * DIFFERENT rather than propagating.
     */
    public TwoPhaseMatchType checkMatchType(String oracleHomePath, OneOffEntry[] pohs, OneOffEntry[] pis)
    {
        OLogger.printlnOnLogAndVerbose("Check hash match type: same, no collision, different");
        //Compare hash values
        int pohSize = 0;

        pohSize = pohs.length;

        OLogger.printlnOnLogAndVerbose("Poh number = " + pohSize + ", Pi number = " + pis.length + "\n");

        NApplyDataSerializer serializer = new NApplyDataSerializer();
        IndexPair currentHash;
        IndexPair storedHash;
        try {
            storedHash = OPatchOverCASUtil.deserializeData(oracleHomePath);
            currentHash = OPatchSessionHelper.getHashCodes(oracleHomePath, pis);
        } catch (Exception e) {
            OLogger.printlnOnLogAndVerbose("Parse hash error.");
            return TwoPhaseMatchType.DIFFERENT;
        }
        if(storedHash == null){ //stored hash is null
            OLogger.printlnOnLogAndVerbose("Stored hash value is null, fvs are not valid.");
            return TwoPhaseMatchType.DIFFERENT;
        }
        if(currentHash.getSecondKey().equals(storedHash.getSecondKey()))
        {
            if(currentHash.getFirstKey().equals(storedHash.getFirstKey()))  //Both Pohs and Pis are unchanged
            {
                OLogger.printlnOnLogAndVerbose("Both Pi and Poh are unchanged.");
                return TwoPhaseMatchType.SAME;
            }
            else      //Pohs are changed
            {
                if(checkCompsUntouched(pohs)) //changed Pohs touch different comps with incoming Pis
                {
                    OLogger.printlnOnLogAndVerbose("Changed Pohs touch different components with those for incoming patches, fvs are still valid.");
                    return TwoPhaseMatchType.NOCOLLISION;
                }
                else //changed Pohs touch same comps with incoming Pis
                {
                    OLogger.printlnOnLogAndVerbose("Changed Pohs touch same components with those for incoming patches, fvs are not valid.");
                    return TwoPhaseMatchType.DIFFERENT;
                }
            }
        }
        else    //Incoming patches changed
        {
            OLogger.printlnOnLogAndVerbose("Incoming patches changed, fvs become invalid.");
            OLogger.printlnOnLogAndVerbose("Stored Pi hash = " + storedHash.getSecondKey());
            OLogger.printlnOnLogAndVerbose("Current Pi hash = " + currentHash.getSecondKey());
            return TwoPhaseMatchType.DIFFERENT;
        }
    }

    //Method to check if Poh changes touch Pi comps
    private boolean checkCompsUntouched(OneOffEntry[] pohs)
    {
        OLogger.printlnOnLogAndVerbose("Veirfy if Poh changed (sandwich case)");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        HashSet<IndexPair> oldComps = new HashSet<IndexPair>();
        Date startDate;

        try {
            startDate = serializer.deserializeTime(OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + "start_time.txt");
            oldComps = serializer.deserializePiComponents(OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + "pi_comps.txt");
        } catch (IOException e) {
            OLogger.println("OPatch failed to parse cached time or component files");
            return false;
        }
        // A missing start time is treated as a collision, so the cache is rejected rather than
        // trusted.
        if(startDate == null)   {  //failed to retrieve start_time file
            return false;
        }

        //Find Pohs loaded after startDate and compute comps base on new poh
        HashSet<IndexPair> newComps = new HashSet<IndexPair>();
        for(int i=0; i<pohs.length; i++){
            OneOffEntry poh = pohs[i];
            // Patches applied at or before the start time are skipped, since they were already
            // present when the cache was built.
            if(poh.getAppliedDate().after(startDate)){  //Poh applied after the cached start time
                for(PatchComponent comp : poh.getAllComponents()){
                    IndexPair nameVer = new IndexPair(comp.getName().toString(), comp.getVersion());
                    newComps.add(nameVer);
                }
            }
        }
        // Keeps only components present in both sets, so any overlap makes the check fail.
        newComps.retainAll(oldComps);
        if(newComps.size()==0){
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Collects the distinct name and version pairs over all incoming patches; a component shared
     * by several patches appears once.
     */
    private HashSet<IndexPair> getPiComponents(PatchObject[] pis)
    {
        HashSet<IndexPair> comps = new HashSet<IndexPair>();
        for(PatchObject pi : pis){
            for(PatchComponent comp : pi.getPatchComponents()) {
                IndexPair nameVer = new IndexPair(comp.getName().toString(), comp.getVersion());
                comps.add(nameVer);
            }
        }
        return comps;
    }

    //Cached files are update after NApply finished successfully
    //1. rename the old fv_oh.txt by including a timestamp
    //2. rename fv_next_oh.txt to fv_oh.txt
    public void updateCachedFiles(String oracleHomePath)
    {
        // The backup name is "fv_oh" plus the formatted current time plus ".txt". If formatting
        // throws, the name carries no timestamp.
        StringBuffer buff = new StringBuffer("fv_oh");
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        try{    //get timestamp
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa");
            buff.append(dateFormatter.format(new Date()));
        }catch(Throwable t){
            buff.append("");
            OLogger.println("Failed to get timestamp");
        }
        buff.append(".txt");

        String cacheLoc = OPatchEnv.getPrereqResultFileLoc(oracleHomePath);
        String oldOhPath = cacheLoc + File.separator + "fv_oh.txt";
        String newOhPath = cacheLoc + File.separator + buff.toString() ;
        String nextOhPath = cacheLoc + File.separator + "fv_next_oh.txt";

        // The old file is moved aside before fv_next_oh.txt takes its name, so the previous home
        // state is kept as a timestamped backup. Doing the second rename first would replace
        // fv_oh.txt before it is saved.
        serializer.renameCachedFiles(oldOhPath, newOhPath);
        serializer.renameCachedFiles(nextOhPath, oldOhPath);
        try{
            // Writing the new home hash after the rename lets existFvOh accept the rotated
            // fv_oh.txt on the next run.
            String hash = OPatchSessionHelper.getOhHash(oracleHomePath);
            serializer.serializeOhHashValue(cacheLoc + File.separator + "oh_hash.txt", hash);
            OLogger.printlnOnLogAndVerbose("Generated oh_hash.txt for current OH.");
        } catch (IOException e) {
            OLogger.println("OPatch failed to store oh_hash.txt");
        }

        OLogger.printlnOnLogAndVerbose("Updated fv_oh.txt and fv_oh<timestamp>.txt after NApply completes.");
    }

    //Deletes cached files except fv_oh* and oh_hash.txt
    public void cleanCachedFiles(String oracleHomePath)
    {
        String cacheLoc =  OPatchEnv.getPrereqResultFileLoc(oracleHomePath);
        java.nio.file.Path cacheLocFile = WrapperFactory.getNioServiceWrapper().getPath(cacheLoc);


        DirectoryStream<java.nio.file.Path> listOfFiles = null;
        try
        {
            // If the directory cannot be listed, the error is logged at debug level, nothing is
            // deleted and the completion message is still printed.
            listOfFiles = Files.newDirectoryStream(cacheLocFile);
        }catch (IOException e){
            OLogger.debug(e.getMessage());
        }

        if(listOfFiles != null){
            for(java.nio.file.Path fv:listOfFiles){
                if(shouldBeRemoved(fv)){
                    try{
                        // A failed delete is logged and the loop goes on with the remaining files.
                        Files.delete(fv);
                    }catch (IOException e){
                        OLogger.debug(e.getMessage());
                    }
                }
            }
        }
        StringBuffer buff = new StringBuffer("Removed cached files under ");
        buff.append(cacheLoc);
        buff.append(" after napply completes.");
        OLogger.printlnOnLogAndVerbose(buff.toString());
    }

    /**
     * Selects regular .txt files for deletion, apart from oh_hash.txt and any name starting with
     * "fv_oh". That keeps fv_oh.txt and its timestamped backups, while fv_next_oh.txt,
     * fv_hash.txt, pi_comps.txt and start_time.txt are removed. Directories and other extensions
     * are never touched.
     */
    private boolean shouldBeRemoved(java.nio.file.Path f)
    {
        if(!Files.isRegularFile(f)) {
            return false;
        }
        if(!f.getFileName().toString().endsWith(".txt")) {
            return false;
        }
        if(f.getFileName().toString().startsWith("fv_oh")) { //keep all fv_oh files
            return false;
        }
        if(f.getFileName().toString().equals("oh_hash.txt")) {
            return false;
        }
        return true;
    }
}
