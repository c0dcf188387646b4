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

public class OPatchChecks
{

    /*
     * Called from OUI.
     * Packs the input for checking components into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkComponents(OipcrIRulesEngine oRulesEngine,
                                               String refFile)
    {

        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();
                // The Oracle Home is set before the patch inputs are read, so everything below
                // sees it.
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // handle different selections based on input provided from OUI
                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory

                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        String patchLocs[] = null;

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // Sorting happens before composite handling, so patches are checked, and
                        // their results merged, in path name order. For example, ".../p2" comes
                        // before ".../p10" because the order is by characters.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        // Any failure on one patch aborts the rest and reports the whole check as
                        // not executed.
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file

                    try {
                        String patchLocs[] = null;

                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        // Each location read from the list file goes through the same composite
                        // handling as a directory listing.
                        patchLocs = parseBaseFile(br);
                        // patchBaseDir is passed even though this branch runs only when it is null
                        // or empty.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else {

                    // case where OPATCH_PATCH_LOCATION is provided meaning only one patch is provided.

                    String patchLocs[] = new String[1];
                    patchLocs[0] = patchLocation;


                    // A composite patch is checked as one patch per subdirectory. A plain patch is
                    // checked alone, with no merge.
                    if (PQSession.isComposite(patchLocation)) {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // With the composite filter, only subdirectories count; plain files inside
                        // the patch are ignored.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        // For a composite patch, the array is replaced by its subdirectories, so
                        // the composite path itself is never checked.
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj = null;

                            for (int i = 0; i < patchLocs.length; i++) {
                                pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject pArr[] = new PatchObject[1];
                                pArr[0] = pObj;

                                // call the api
                                PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pArr);

                                // merge result objs
                                if (res2 == null) 
                                    res2 = resObj;
                                else
                                    res2 = mergeResultObjs(res2,resObj);
                            }

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(res2);

                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }


                    } else {
                        // A single plain patch needs no merging, and its result goes to OUI
                        // unchanged.
                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj[] = new PatchObject[1];
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkComponents(oracleHomePath,pObj);

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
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
            } catch (IOException e1) {
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            // No rules engine means no session context, so nothing can be checked. OUI gets its
            // own OUI-15042 message.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /*
     * Called from OUI.
     * Packs the input for checking applicable into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkApplicable(OipcrIRulesEngine oRulesEngine,
                                               String refFile)
    {

        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // Set the oracle home path
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // handle different selections based on input provided from OUI
                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory

                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        String patchLocs[] = null;

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        // Composite handling follows the sort, so the check order is path name
                        // order.
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file

                    try {
                        String patchLocs[] = null;

                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);
                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);

                        // this is to merge multiple results into single obj
                        PrereqResult res2 = null;

                        // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                        for (int i =0; i < patchLocs.length; i++) {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject pArr[] = new PatchObject[1];
                            pArr[0] = pObj;

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                            // merge result objs
                            if (res2 == null) 
                                res2 = resObj;
                            else
                                res2 = mergeResultObjs(res2,resObj);
                        }

                        /* prepare the result object ready for OUI */
                        // handle the results and prepare OPCR
                        oResult = parsePrereqResult(res2);

                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }

                } else {

                    // case where OPATCH_PATCH_LOCATION is provided meaning only one patch is provided.

                    String patchLocs[] = new String[1];
                    patchLocs[0] = patchLocation;

                    // As in checkComponents, a composite location expands to its sorted
                    // subdirectories, and each is checked on its own.
                    if (PQSession.isComposite(patchLocation)) {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        try {
                            // this is to merge multiple results into single obj
                            PrereqResult res2 = null;

                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            for (int i =0; i < patchLocs.length; i++) {
                                String patchLoc = patchLocs[i];
                                PatchObject pObj = PatchObject.getInstance(patchLoc);
                                PatchObject pArr[] = new PatchObject[1];
                                pArr[0] = pObj;

                                // call the api
                                PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pArr);
                                // merge result objs
                                if (res2 == null) 
                                    res2 = resObj;
                                else
                                    res2 = mergeResultObjs(res2,resObj);
                            }

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
                            oResult = parsePrereqResult(res2);

                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }


                    } else {

                        try {
                            // create a patchobj from the given patchLoc and pack it into PrereqResult and call the corresponding api
                            PatchObject pObj[] = new PatchObject[1];
                            pObj[0] = PatchObject.getInstance(patchLocs[0]);

                            // call the api
                            PrereqResult resObj = PrereqAPI.checkApplicable(oracleHomePath,pObj);

                            /* prepare the result object ready for OUI */
                            // handle the results and prepare OPCR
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
            } catch (IOException e1) {
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }

    /*
     * Called from OUI.
     * Packs the input for checking active files and executables into PrereqResult object and prepares the OIPCR result for OUI.
     */
    public static OipcrIResult checkActiveFilesAndExecutables(OipcrIRulesEngine oRulesEngine,
                                                              String refFile)
    {

        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // Mark that the call is being made from OUI context.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI","true");

        // Invoking this for setting the oraInventory pointer file location
        getAndSetInvPtrLoc();

        if (oRulesEngine != null) {
            try {
                // Filled only in the patch ID case, where it lines up index by index with
                // patchLocs.
                Vector inPatchIDs = new Vector();
                // Chooses how the loop loads each patch: false loads it from a location, true
                // loads it by ID from the Oracle Home.
                boolean inSystem = false; 

                // Creates an entry point into the knowledge sources.
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                // Get the OracleHome path
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // Set the oracle home path
                setOracleHome(oracleHomePath);

                // Get the Patch Location
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // Get the Patch Base Directory
                OiisVariable oVarBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarBaseDir.getValue();

                // Get the Patch List File
                OiisVariable oVarList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarList.getValue();

                // Get the IDs of patches to check among those installed in the Oracle Home
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID = (String)oVarPatchID.getValue();

                // handle different selections based on input provided from OUI
                String patchLocs[] = null;
                PrereqResult res1 = null;
                // Holds the running merged result. It may be seeded before the loop by the patch
                // ID case.
                PrereqResult res2 = null;

                PatchObject pObj = null;

                if ((patchBaseDir != null) && !(patchBaseDir.equals(""))) {
                    // case where OPATCH_PATCH_BASE_DIR is provided meaning multiple patches are provided in a directory
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);

                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }

                } else if ((patchList != null) && !(patchList.equals("") )){
                    // case where OPATCH_PATCH_BASE_FILE is provided meaning multiple patch locations are listed in a file
                    try {
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);

                        patchLocs = handleCompositeCases(patchLocs,patchBaseDir);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }


                } else if ( patchLocation != null && !(patchLocation.equals("")) && PQSession.isComposite(patchLocation) ) {
                    // case where OPATCH_PATCH_LOCATION points to a composite patch
                    Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                    DirectoryStream.Filter<Path> myFilter = new filterFiles();
                    DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                    List<String> list = new ArrayList<String>();
                    for (Path stream: patchStreams) {
                        list.add(stream.toString());
                    }
                    patchLocs = new String[list.size()];
                    list.toArray(patchLocs);
                    Arrays.sort(patchLocs);

                } else if ( patchLocation != null && !(patchLocation.equals("")) && !(PQSession.isComposite(patchLocation)) ) {
                    // case where OPATCH_PATCH_LOCATION points to a single patch
                    patchLocs = new String[1];
                    patchLocs[0] = patchLocation;
                } else {
                    // case where only patch IDs are given: check the patches installed in the Oracle Home
                    StringTokenizer st = new StringTokenizer(patchID,",");
                    String[] patchIDs = new String[st.countTokens()];
                    int i= 0;
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        patchIDs[i++] = token.trim();
                    }

                    Vector notInstalledPatchIDs = new Vector();
                    Vector installedPatchIDs = new Vector();

                    PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);

                    // A FAILED lookup with at least one installed ID still goes on to check the
                    // installed patches; the skipped IDs are reported as a detail on the seed
                    // result, and the checks run on top of it.
                    if (pRes.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                        // With no installed patch at all there is nothing to check, so the call
                        // ends with a not-executed result.
                        if (installedPatchIDs.size() == 0) {
                            OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                            oResult = OipcrResult.getNotExecutedResult(oe);
                            return oResult;
                        } else {
                            // This seed result becomes the first accumulator, so the loop below
                            // merges every installed patch's result into it rather than starting
                            // from the first patch.
                            res2 = new PrereqResult();
                            if (installedPatchIDs.size() == 0) {
                                res2.setResult(PrereqResult.ExecuteStatus.FAILED);
                            } else {
                                res2.setResult(PrereqResult.ExecuteStatus.PASSED);
                            }
                            StringBuffer tbuf = new StringBuffer("Following patches are not installed and are skipped:\n");
                            tbuf.append(notInstalledPatchIDs.toString());
                            res2.addDetail(tbuf.toString());
                        }
                    } else if (pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED) {
                        // NOT_EXECUTED from the installed-patch lookup is passed straight back to
                        // OUI, with no patch checks run.
                        return parsePrereqResult(pRes);
                    }

                    // Build the patch locations from the installed patch IDs
                    patchLocs = new String[installedPatchIDs.size()];
                    for (int idIter =0; idIter < installedPatchIDs.size(); idIter++) {
                        patchLocs[idIter] = OPatchEnv.getPatchFilemapInfoLoc(oracleHomePath, (String)installedPatchIDs.elementAt(idIter));
                    }

                    // Set the patchID vector
                    inPatchIDs = installedPatchIDs;
                    inSystem = true;
                }

                // One shared try covers all patches, so the first exception ends the whole loop
                // and the merged results so far are dropped in favour of a not-executed result.
                try {
                    // Iterate for checks for each of the patches
                    for (int i =0; i< patchLocs.length; i++) {

                        // Load the patch from its location, or by ID from the Oracle Home for installed patches
                        pObj = null;
                        if (inSystem == false) {
                            pObj = PatchObject.getInstance(patchLocs[i]);
                        } else {
                            pObj = PatchObject.getInstance(oracleHomePath, (String)inPatchIDs.elementAt(i));
                        }

                        res1 = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath,pObj);

                        if (res2 == null) {
                            res2 = res1;
                        } else {
                            // Unlike the other two entry points, the newest result is passed first
                            // and the running total second, so a change to mergeResultObjs
                            // argument order affects the outcome here differently than there.
                            res2 = mergeResultObjs(res1, res2);
                        }
                    }// for i ends

                    /* prepare the result object ready for OUI */
                    // handle the results and prepare OPCR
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
            } catch (IOException e1) {
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }


    // an inner static class accepting only directories in a directory listing
    static class filterFiles implements DirectoryStream.Filter<Path>  {
        @Override
        public boolean accept(Path entry) {
            // fName is not used by the test below; only the directory check decides.
            String fName = entry.getFileName().toString();

            if (Files.isDirectory(entry)) {
                return true;
            } else {
                return false;
            }
        }

    }

}
