package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;
import oracle.sysman.oii.oiix.OiixException;
import oracle.sysman.oii.oiix.OiixResourceBundle;
import oracle.sysman.oip.oipc.oipck.OipckKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownBuilderException;
import oracle.sysman.oip.oipc.oipck.OipckUnknownKnowledgeSourceException;
import oracle.sysman.oip.oipc.oipcr.OipcrExecuteRuleException;
import oracle.sysman.oip.oipc.oipcr.OipcrIResult;
import oracle.sysman.oip.oipc.oipcr.OipcrIRulesEngine;
import oracle.sysman.oip.oipc.oipcr.OipcrResult;

/**
 * Entry points for rules-engine prerequisite checks. Each method takes the engine and a reference
 * file, reads the patch context from the "sessioncontext" knowledge source, and returns an
 * OipcrIResult. Failures are reported as a not-executed result rather than thrown, so the caller
 * never sees an exception escape.
 */
public class OPatchChecks {
   
    /**
     * Checks whether the patches in the session apply on the current platform. Patch sources are
     * tried in this order: OPATCH_PATCH_BASE_DIR, then OPATCH_PATCH_BASE_FILE, then
     * OPATCH_PATCH_LOCATION. The first non-empty one wins, and the later ones are ignored.
     */
    public static OipcrIResult checkPatchApplicableOnCurrentPlatform(OipcrIRulesEngine oRulesEngine , String refFile )
    {

        // This default is returned unchanged only if no branch assigns a result.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        
        // Set before any prerequisite code runs, so downstream code can tell the call came through
        // this entry point. The value stays set in the JVM after the method returns.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        // A null engine cannot supply the session context, so the method falls through to the
        // OUI-15042 not-executed result below.
        if (oRulesEngine != null) {
            try {
                // Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                // The cast assumes the variable holds a String. A value of another type throws
                // ClassCastException, and none of the catch clauses below handle it.
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // Must run before the patch objects are built, because they are resolved against
                // this home.
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();
                
                PrereqResult resObj = null;
                
                // A null or empty base dir means this source is absent, and the next one in the
                // order is tried.
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    // Multiple one-off case
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Only subdirectories pass the filter, so each entry is one patch
                        // directory. Plain files in the base dir are skipped.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorting gives a stable, name-ordered patch list. Directory streams
                        // return entries in no guaranteed order. For example, entries "/p/300" and
                        // "/p/100" become "/p/100", "/p/300".
                        Arrays.sort(patchLocs);
                        // Called with the non-empty base dir here, so composite patches under it
                        // can be resolved against that directory.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                        PatchObject[] pObjs = new PatchObject[patchLocs.length];
                        PatchObject pObj;
                        for (int i = 0; i < patchLocs.length; i++){
                            String patchLoc = patchLocs[i];
                            pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;
                        }
                        
                        resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                        
                        // Translate this result object into a valid OipcrIResult object
                        oResult = parsePrereqResult(resObj);

                    } catch (Exception e) {
                        // Any failure in this branch, including I/O, parsing or patch loading,
                        // becomes a not-executed result. This keeps one bad patch from aborting
                        // the whole rules session.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);                        
                    }
                    
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The file is always read as UTF-8, whatever the platform default encoding
                        // is.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        // In this branch patchBaseDir is null or empty, because the first branch
                        // did not match.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PatchObject[] pObjs = new PatchObject[patchLocs.length];
                        PatchObject pObj;
                        for (int i = 0; i < patchLocs.length; i++){
                            pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                        
                        resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                        
                        oResult = parsePrereqResult(resObj);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe); 
                    }
                } else {
                    // Single-patch case. patchLocation is used even if null or empty, since this
                    // branch does not check it.
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite patch is a directory of sub-patches. Its subdirectories are
                    // checked as separate patches instead of the top-level location.
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream<Path> patchStreams = null;
                            
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            // This replaces the single-entry array built above, so the top-level
                            // composite directory is not itself checked.
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);
                            
                            PatchObject[] pObjs = new PatchObject[patchLocs.length];
                            PatchObject pObj;
                            for (int i = 0; i < patchLocs.length; i++){
                                pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjs[i] = pObj;
                            }
                            
                            resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObjs);
                            
                            // Translate this result object into a valid OipcrIResult object
                            oResult = parsePrereqResult(resObj);

                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe); 
                        }
                        
                    } else {
                        // One-off case (extracted)
                        try {
                            PatchObject[] pObj = new PatchObject[1];
                            // Extracted single patch: the location itself is the patch.
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            resObj = PrereqAPI.checkPatchApplicableOnCurrentPlatform(oracleHomePath, pObj);

                            // Translate this result object into a valid OipcrIResult object
                            oResult = parsePrereqResult(resObj);

                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);                        
                        }
                    }
                }
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);

            }		
        } else {
            // OUI-15042 is looked up in the OUI runtime resource bundle for the message text.
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }

        return oResult;	
    }
    
    /**
     * Checks the patch ship home, meaning the patch locations themselves, without reading
     * ORACLE_HOME. Patch sources are chosen in the same order as the platform check.
     */
    public static OipcrIResult checkPatchShipHome(OipcrIRulesEngine oRulesEngine , String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");	

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                //Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();
                
                String[] patchLocs = null;
                
                if (patchBaseDir != null && !patchBaseDir.equals("")) {
                    // Multiple one-off case
                    
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        // Returns early here, so the ship-home check is not run on a partial list.
                        return oResult;
                    }
                    
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                } else {
                    
                    patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    
                    // Unlike the platform check, this composite scan has no local try. Its
                    // IOException is caught by the outer handler below.
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream<Path> patchStreams = null;
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        
                    }
                    
                }
                // One call covers every resolved location. Plain locations and composite
                // sub-patches are passed as paths, not as patch objects.
                PrereqResult resObj = PrereqAPI.checkPatchShipHome(patchLocs);

                // Translate this result object into a valid OipcrIResult object
                oResult = parsePrereqResult(resObj);
                
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e) {
                // An IOException here is only logged. oResult then keeps its NOT_EXECUTED_RESULT
                // default instead of carrying the exception.
                OLogger.debug(e.getMessage());
            }		
        } else {
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }

        return oResult;
    }

    /**
     * Directory filter shared by all checks: it accepts only directories. The name variable is
     * read but does not affect the decision.
     */
    static class filterFiles implements DirectoryStream.Filter<Path> {
        public boolean accept( Path entry ) {
            String name = entry.getFileName().toString();
            if(Files.isDirectory(entry))
                return true;
            return false;        
        }
    }
    
    /**
     * Checks that the system commands each patch needs are available in ORACLE_HOME. This check
     * adds a fourth source: when no location is given, OPATCH_PATCH_ID names patches already
     * installed in the home.
     */
    public static OipcrIResult checkSystemCommandAvailable(OipcrIRulesEngine oRulesEngine , String refFile )
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        //Configure the OPatch Inventory location in Prereq session
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Set to true only in the patch-ID branch. It switches patch-object lookup from a
                // location to the installed home plus an ID.
                boolean inSystem = false;
                Vector inPatchIDs = new Vector();
                
                //Get the KnowledgeSource needed by this check
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();
                
                OiisVariable oVarBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarBaseDir.getValue();
                
                OiisVariable oVarList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarList.getValue();
                
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String)oVarPatchID.getValue();
                
                String[] patchLocs = null;
                
                // res1 holds the result for the current patch. res2 accumulates the merged result
                // across all patches.
                PrereqResult res1 = null;
                PrereqResult res2 = null;
                
                if (patchBaseDir != null && !patchBaseDir.equals("")){
                    // Multiple one-off case
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                } else if (patchList != null && !patchList.equals("")) {
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        
                        patchLocs = parseBaseFile(br);
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                } else if (patchLocation != null && !patchLocation.equals("")) {
                    
                    patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                    
                    if (PQSession.isComposite(patchLocation)){
                        // One-off case (composite)
                        // Read patch location directory
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream<Path> patchStreams = null;
                        
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                    }
                } else { 
                    // Patch ID Case
                    inSystem = true;

                    // The IDs are comma separated and trimmed. For example, "123, 456" gives
                    // {"123", "456"}. Empty tokens are dropped by StringTokenizer, so ",," gives
                    // no IDs.
                    StringTokenizer st = new StringTokenizer(patchID, ",");
                    String[] patchIDs = new String[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String str = st.nextToken();
                        patchIDs[i++] = str.trim();
                    }
                    PrereqResult pRes = null;
                    Vector notInstalledPatchIDs = new Vector();
                    Vector installedPatchIDs = new Vector();
                    // Fills installedPatchIDs and notInstalledPatchIDs as a side effect. Only the
                    // installed ones are checked below.
                    pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);

                    // FAILED here means at least one ID was not installed. It becomes a hard error
                    // only when none are installed.
                    if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        if (installedPatchIDs.size() == 0) {
                            OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                            oResult = OipcrResult.getNotExecutedResult(oe);
                            return oResult;
                        } else {
                            // This branch is reached only when installedPatchIDs is non-empty, so
                            // res2 is always PASSED. Its detail lists the skipped IDs, and it is
                            // used as the seed for merging below.
                            res2 = new PrereqResult();
                            if (installedPatchIDs.size() == 0)
                                res2.setResult(PrereqResult.ExecuteStatus.FAILED);
                            else
                                res2.setResult(PrereqResult.ExecuteStatus.PASSED);
                            StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                            tbuf.append(notInstalledPatchIDs.toString());
                            res2.addDetail(tbuf.toString());
                        }
                    } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        // A not-executed status from the lookup is passed straight through, and no
                        // command check runs.
                        return parsePrereqResult(pRes);
                    }

                    patchLocs = new String[installedPatchIDs.size()];
                    for (int idIter = 0; idIter < installedPatchIDs.size(); idIter++) {
                        // Each location is the filemap info path of an installed patch. The array
                        // index matches the one used for inPatchIDs, so both are read with the
                        // same i below.
                        patchLocs[idIter] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, (String) installedPatchIDs.elementAt(idIter));
                    }

                    inPatchIDs = installedPatchIDs;
                }

                try {
                    // A null patchLocs would throw here. That exception is caught below and
                    // becomes a not-executed result.
                    for (int i = 0; i < patchLocs.length; i++) {
                        PatchObject pObj = null;
                        if (!inSystem) {
                            pObj = PatchObject.getInstance(patchLocs[i]);
                        } else {
                            // Installed patches are rebuilt from the home and ID, not from a
                            // location path.
                            pObj = PatchObject.getInstance(oracleHomePath, (String)inPatchIDs.elementAt(i));
                        }

                        OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                        String[] executables = pObj.getExecutables(oracleHomePath);

                        res1 = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, oneOff, executables);

                        // The first result seeds res2 unless the skipped-patch note already did.
                        // Every later result is merged in.
                        if (res2 == null)
                            res2 = res1;
                        else
                            res2 = mergeResultObjs(res1, res2);
                    } 

                    // If no patches were found, res2 is still null when it reaches
                    // parsePrereqResult.
                    oResult = parsePrereqResult(res2);
                    
                } catch (Exception e) {
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);                        
                }
                
            } catch (OipckKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownKnowledgeSourceException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (OipckUnknownBuilderException e) {
                oResult = OipcrResult.getNotExecutedResult(e);
            } catch (IOException e) {
                // An IOException here is only logged, and the default NOT_EXECUTED_RESULT is
                // returned.
                OLogger.debug(e.getMessage());
            }
        } else {
            OipcrExecuteRuleException oe = new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042"));
            oResult = OipcrResult.getNotExecutedResult(oe);
        }
        
        return oResult;
    }
}
