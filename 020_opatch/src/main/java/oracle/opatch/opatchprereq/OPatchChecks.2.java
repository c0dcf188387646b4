package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import oracle.opatch.PatchObject;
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

    // Accepts only directories when listing a patch base directory.
    static class filterFiles
        implements DirectoryStream.Filter<Path>
    {
        @Override
        public boolean accept(Path file1)
        {
        	String tmpStr=file1.getFileName().toString();

            if(Files.isDirectory(file1))
		return true;
            else
		return false;
        }
    }

    /**
     * Rule entry point for the minimum OPatch version check. The rule works through each patch
     * selected by the session variables and returns one combined rule result. The refFile argument
     * is not read.
     */
    public static OipcrIResult checkOPatchMinVersionRequirement(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // The property is set before the engine is checked, so it stays set for the rest of the
        // JVM even when the rule returns early as not executed.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                // Each session variable is cast to String. A missing variable or a non-String
                // value is not caught by the handlers below, so it escapes this method instead of
                // giving a not-executed result.
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // The Oracle home is set before any PatchObject is built or any check is run, so
                // later steps see this session's home.
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // The patch sources are tried in a fixed order: OPATCH_PATCH_BASE_DIR first, then
                // OPATCH_PATCH_BASE_FILE, then OPATCH_PATCH_LOCATION. A non-empty base directory
                // wins even when a base file is also set.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        // Sort the listed paths because a DirectoryStream returns entries in no
                        // fixed order; sorting makes the check order repeatable across runs. The
                        // order is plain String order, so "/base/10" comes before "/base/9".
                        Arrays.sort(patchLocs);

                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;

                        // Each patch is checked alone in a one-element array. The first result is
                        // kept as it is, and every later result is folded into it with
                        // mergeResultObjs, so one result covers the whole set. If the directory
                        // has no subdirectories, the loop never runs and res2 is still null when
                        // parsed.
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                    try {
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The base file is read as UTF-8 whatever the platform default charset is.
                        // parseBaseFile turns its contents into the list of patch locations.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);

                        // This branch runs only when patchBaseDir is null or empty, so that is the
                        // value handed to handleCompositeCases here.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else
                {
                    PrereqResult res2=null;
                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its direct subdirectories here,
                    // without going through handleCompositeCases. Those subdirectories are then
                    // sorted and checked one by one like the base-directory entries.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);

                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	// A non-composite location is checked as a single patch, and its result is
                    	// parsed directly without merging.
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            PrereqResult resObj = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, pObj);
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
            // A null rules engine means there is no session context to read, so the rule reports
            // OUI-15042 as not executed.
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;    
    }

    /**
     * Rule entry point for the patch set update components check. It follows the same source
     * order, sorting and merging as checkOPatchMinVersionRequirement, but calls
     * PrereqAPI.checkPatchsetUpdateComponents.
     */
    public static OipcrIResult checkPatchsetUpdateComponents(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // The base directory wins over the base file and the single location, the same as
                // in the other checks.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        Arrays.sort(patchLocs);

                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;

                        // Results are merged in the sorted path order. The first result seeds
                        // res2, and an empty directory leaves it null.
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                	try {
                    	
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);

                        // patchBaseDir is null or empty in this branch.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    PrereqResult res2=null;

                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its sorted subdirectories.
                    // handleCompositeCases is not applied here.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);;
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
    
                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateComponents(oracleHomePath, pObj);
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
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;
    }

    /**
     * Rule entry point for the patch set update compatibility check. It uses the same source order
     * and per-patch merging as the other two checks, but calls
     * PrereqAPI.checkPatchsetUpdateCompatible.
     */
    public static OipcrIResult checkPatchsetUpdateCompatible(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");

        getAndSetInvPtrLoc();

        if(oRulesEngine != null) {
            try {
                OiisVariableOwner oContext = (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();

                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // The base directory takes precedence over the base file and the single location.
                if(patchBaseDir != null && (!patchBaseDir.equals(""))) {
                    try {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs=null;

                        java.util.List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs); 

                        Arrays.sort(patchLocs);

                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;

                        // Each patch is checked alone, and its result is merged into the running
                        // result in sorted order.
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else if(patchList != null && (!patchList.equals(""))) {
                	try {
                    	String[] patchLocs = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        patchLocs = parseBaseFile(br);

                        // patchBaseDir is null or empty in this branch.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        PrereqResult res2=null;
                        for(int i=0;i<patchLocs.length;i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            PatchObject []pArr = new PatchObject[1];
                            pArr[0] = pObj;
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                            if(res2 == null) {
                                res2 = resObj;
                            } else {
                            res2 = mergeResultObjs(res2, resObj);
                            }
                        }
                        oResult = parsePrereqResult(res2);
                    } catch (Exception e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                } else {
                    PrereqResult res2=null;

                    String []patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its sorted subdirectories, and each
                    // one is checked separately.
                    if(PQSession.isComposite(patchLocation)) {
                        try {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);;
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
    
                            java.util.List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs); 

                            Arrays.sort(patchLocs);

                            for(int i=0;i<patchLocs.length;i++)
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                PatchObject []pArr = new PatchObject[1];
                                pArr[0] = pObj;
                                PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pArr);
                                if(res2 == null) {
                                    res2 = resObj;
                                } else {
                                res2 = mergeResultObjs(res2, resObj);
                                }

                            }
                            oResult = parsePrereqResult(res2);
                        } catch (Exception e) {
                            // A failure in any subpatch makes the whole rule not executed.
                            OiixException oe = new OiixException(e);
                            oResult = OipcrResult.getNotExecutedResult(oe);
                        }
                    } else { 
                    	try {
                    		PatchObject []pObj = new PatchObject[1];
                    		pObj[0] = PatchObject.getInstance(patchLocs[0]);
                            PrereqResult resObj = PrereqAPI.checkPatchsetUpdateCompatible(oracleHomePath, pObj);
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
            oResult = OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042", OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }

        return oResult;
    }

}
