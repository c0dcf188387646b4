package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiis.OiisVariableOwner;
import oracle.sysman.oii.oiix.OiixException;
import oracle.sysman.oii.oiix.OiixPlatform;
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

    /* Used to filter out files that are not directories from a patchbase location */
    static class filterFiles implements DirectoryStream.Filter<Path>
    {
        @Override
        public boolean accept(Path entry)
        {
            // The file name is computed but not used; the decision rests only on whether the entry
            // is a directory.
            String filename = entry.getFileName().toString();
            if (Files.isDirectory(entry))
            {
                return true;
            }
            return false;
        }

    }


    /* Checks Conflict of a patch at patch base location or a single patch
     * against oracle home
     */

    public static OipcrIResult checkConflictAgainstOH(OipcrIRulesEngine oRulesEngine,
                                                                String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // The first two steps are the same in every check. The property marks the run as coming
        // from the installer, and the inventory pointer is resolved before the engine is tested
        // for null, so both happen even when no engine is given.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();

        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarPatchLoc;
            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchBaseDir;
            OiisVariable oVarPatchList;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                // The Oracle home must be set before any PrereqAPI call, since those calls run
                // against it. A missing ORACLE_HOME variable raises an unchecked exception that
                // this method does not catch.
                setOracleHome(oracleHomePath);

                oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();

                oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();

                boolean skipConflict = false;
                boolean skipDuplicate = false;
                boolean skipSubset = false;
                boolean forceConflict = false;

                /*Set the global vars of patch tool*/
                try
                {    
                    OiisVariable oConflict     = oContext.getVariable("OPATCH_SKIP_CONFLICT");
                    skipConflict = Boolean.valueOf((String)oConflict.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false   
                   skipConflict = false;
                }

                try
                {    
                    OiisVariable oDuplicate  = oContext.getVariable("OPATCH_SKIP_DUPLICATE");
                    skipDuplicate = Boolean.valueOf((String)oDuplicate.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false    
                   skipDuplicate = false;
                }
                
                try
                {    
                    OiisVariable oSubset  = oContext.getVariable("OPATCH_SKIP_SUBSET");
                    skipSubset = Boolean.valueOf((String)oSubset.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false   
                   skipSubset = false;
                }

                try
                {    
                    OiisVariable oForceConflict  = oContext.getVariable("OPATCH_FORCE_CONFLICT");
                    forceConflict = Boolean.valueOf((String)oForceConflict.getValue()).booleanValue();
                }
                catch(Exception e)
                {
                   //ignore exception and default to false    
                   forceConflict = false;
                }
                //Set the flag in OPatchEnv 
                OPatchEnv.setSkipSubset(skipSubset);
                OPatchEnv.setIgnoreConflict(skipConflict);
                OPatchEnv.setForceConflict(forceConflict);
                OPatchEnv.setSkipDuplicate(skipDuplicate);

                //Flags validation
                try{
                // force_conflict and skip_conflict together are rejected with a not-executed
                // result before any patch is read. The exception is thrown only to reuse the catch
                // below, which wraps it for the engine.
                if((forceConflict && skipConflict))
                {
                    throw new Exception("'force_conflict' and 'skip_conflict' are mutually exclusive options. Please do not provide both options together.");
                }
                }
                catch(Exception e)
                {    
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                    return oResult;
                }

                
                // Precedence of the inputs: the patch base directory first, then the patch base
                // file, then the single patch location. An empty string counts as absent.
                if (null != patchBaseDir && !patchBaseDir.equals(""))
                {
                    try
                    {    
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // The stream is iterated once and never closed here; only subdirectories
                        // reach the list because of filterFiles, so plain files in the base dir
                        // are ignored.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String [] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for (Path stream: patchStreams)
                        {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorting makes the directory order independent of the file system's
                        // listing order, so the composite chosen below and the order of entries
                        // passed to the conflict check are repeatable.
                        Arrays.sort(patchLocs);

                        /* Find a composite and get and apply the composite prereqs 
                         * by treating each patch separately */

                        int compositeIndex = -1;
                        // Only one composite is tracked: when several entries under the base dir
                        // are composites, the last in sorted order wins, and a base dir that is
                        // itself a composite overrides all of them with index 0.
                        String compositeLoc = "";
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            if (PQSession.isComposite(patchLocs[i]))
                            {
                                compositeIndex = i;
                                compositeLoc = patchLocs[i];
                            }
                        }
                        if (PQSession.isComposite(patchBaseDir))
                        {
                                compositeIndex = 0;
                                compositeLoc = patchBaseDir;
                        }

                        // Composite handling must run after the composite has been located. It
                        // works on the sorted list, and it is given patchBaseDir even in the
                        // base-file branch below.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                        OneOffEntry [] compositeOneOffEntries = new OneOffEntry[0];
                        if (compositeIndex != -1)
                        {
                            try
                            {    
                                compositeOneOffEntries = PQSession.getSubPatches(compositeLoc, oracleHomePath);
                            }
                            catch (Exception e)
                            {
                                OLogger.println("Error in combining composite. Check to make sure patch is valid.");
                                OLogger.println(e.getMessage());
                            }
                        }

                        ArrayList pObjsList = new ArrayList();
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            // Sub-patches of a composite are skipped here, because they already
                            // enter the array through compositeOneOffEntries. Keeping both would
                            // list them twice.
                            if (!PQSession.isCompositeSubPatch(patchLocs[i]))
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjsList.add(pObj);
                            }
                        }
                        if (compositeOneOffEntries.length > 0)
                        {
                            // Layout of the combined array: first the plain patches at indexes 0
                            // to n-1, then the composite's sub-patches from index n on. Example: 2
                            // plain patches and 3 sub-patches give a length of 5, with sub-patches
                            // at 2, 3 and 4. The loop below fills indexes 0 to n-1.
                            oneOffEntries = new OneOffEntry[pObjsList.size() + compositeOneOffEntries.length];
                            for (int i = 0; i < compositeOneOffEntries.length; i++)
                            {
                                oneOffEntries[pObjsList.size() + i] = compositeOneOffEntries[i];
                            }
                        }
                        else
                        {
                            oneOffEntries = new OneOffEntry[pObjsList.size()];
                        }
                        for (int i = 0; (pObjsList != null && i < pObjsList.size()); i++)
                        {
                            PatchObject pObj = (PatchObject) pObjsList.get(i);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        ConflictOutput resObj = null;
                        resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                else if (null != patchList && !patchList.equals(""))
                {
                    try
                    {
                        String [] patchLocs = null;            
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        // Each location read from the base file is used in the file's own order.
                        // There is no sorting here, unlike the directory branch, and the reader is
                        // not closed in this method.
                        patchLocs = parseBaseFile(br); 
                        int compositeIndex = -1;
                        String compositeLoc = "";
                        /* Find a composite and get and apply the composite prereqs 
                         * by treating each patch separately */
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            if (PQSession.isComposite(patchLocs[i]))
                            {
                                compositeIndex = i;
                                compositeLoc = patchLocs[i];
                            }
                        }

                        // This passes patchBaseDir, which is null or empty in this branch because
                        // the base-dir branch was not taken.
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);
                        OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                        OneOffEntry [] compositeOneOffEntries = new OneOffEntry[0];
                        if (compositeIndex != -1)
                        {
                            try
                            {    
                                compositeOneOffEntries = PQSession.getSubPatches(compositeLoc, oracleHomePath);
                            }
                            catch (Exception e)
                            {
                                OLogger.println("Error in combining composite. Check to make sure patch is valid.");
                                OLogger.println(e.getMessage());
                            }
                        }

                        ArrayList pObjsList = new ArrayList();
                        for (int i = 0; (patchLocs != null && i < patchLocs.length); i++)
                        {
                            if (!PQSession.isCompositeSubPatch(patchLocs[i]))
                            {
                                PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                                pObjsList.add(pObj);
                            }
                        }
                        if (compositeOneOffEntries.length > 0)
                        {
                            oneOffEntries = new OneOffEntry[pObjsList.size() + compositeOneOffEntries.length];
                            for (int i = 0; i < compositeOneOffEntries.length; i++)
                            {
                                oneOffEntries[pObjsList.size() + i] = compositeOneOffEntries[i];
                            }
                        }
                        else
                        {
                            oneOffEntries = new OneOffEntry[pObjsList.size()];
                        }
                        for (int i = 0; (pObjsList != null && i < pObjsList.size()); i++)
                        {
                            PatchObject pObj = (PatchObject) pObjsList.get(i);
                            OneOffEntry oneOff = pObj.toOneOffEntry(oracleHomePath);
                            oneOffEntries[i] = oneOff;
                        }
                        ConflictOutput resObj = null;
                        resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                else
                {
                    // This is the fallback when neither a base dir nor a base file is given. A
                    // null OPATCH_PATCH_LOCATION value is passed on, and any failure it causes
                    // inside the try is reported as a not-executed result.
                    oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");

                    String [] patchLoc = new String[1];
                    patchLoc[0] = (String)oVarPatchLoc.getValue();
                    OneOffEntry oneOffs [] = new OneOffEntry[1];
                    try{ 
                        ConflictOutput resObj = null;
                        // For a single composite, identical sub-patches are dropped and the rest
                        // are merged into one combined entry set before the check. A plain patch
                        // is checked as a single one-off.
                        if (PQSession.isComposite(patchLoc[0]))
                        {
                            OneOffEntry [] oneOffEntries = new OneOffEntry[0];
                            oneOffEntries = PQSession.getSubPatches(patchLoc[0], oracleHomePath);
                            oneOffEntries = CompositePatchObject.GetNonIdenticalPatch(oneOffEntries, oracleHomePath);
                            oneOffEntries = PQSession.createCombinedComposite(oneOffEntries);
                            resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffEntries);
                        }
                        else
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLoc[0]); 
                            oneOffs[0] = pObj.toOneOffEntry(oracleHomePath);

                            resObj = PrereqAPI.checkConflictAgainstOH(oracleHomePath, oneOffs);
                        }
                        oResult = parseConflictOutput(resObj);
                        return oResult;
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
            }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        } // End if (null != oRulesEngine)
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }    

    public static OipcrIResult checkCentralInventoryLocation(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
            OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

            System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
            getAndSetInvPtrLoc();
        
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");
            
                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                // Resolve the central inventory location through a reflective call on the property loader
                Class oiipgPropertyLoader = Class.forName("oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader");
                Method getLocationFileLocMethod = oiipgPropertyLoader.getMethod("getLocationFileLoc", new Class[] { String.class });
                // The pointer file location is passed in, and the returned location is turned into
                // a string. A null return would throw a NullPointerException, which none of these
                // catches handle.
                String centralInvLoc = getLocationFileLocMethod.invoke(oiipgPropertyLoader.newInstance(), new Object[] { OiipgPropertyLoader.getUnixPtrFileLoc() }).toString();
                PrereqResult resObj = PrereqAPI.checkCentralInventoryLocation(centralInvLoc);
                oResult = parsePrereqResult(resObj);
            }    
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                            
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (ClassNotFoundException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
                
            }
            catch (NoSuchMethodException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (InstantiationException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (IllegalAccessException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
            catch (InvocationTargetException e)
            {
                oResult = OipcrResult.getNotExecutedResult(new OiixException(e));
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    
    public static OipcrIResult checkOraInstLocation(OipcrIRulesEngine oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
            
            // The check is not run on platform id -3
            int curPlatId = OiixPlatform.getCurrentPlatform();
            if (curPlatId == -3) {
                return oResult;
            }

        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                
                // The check is given the location of the Unix pointer file itself, not the
                // inventory it points to.
                String oraInstLocation = OiipgPropertyLoader.getUnixPtrFileLoc();
                PrereqResult resObj = PrereqAPI.checkOraInstLocation(oraInstLocation);
                oResult = parsePrereqResult(resObj);
            }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);                        
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);                
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));
        }
        return oResult;
    }    
 

    public static OipcrIResult checkRACNodeList(OipcrIRulesEngine oRulesEngine,
                                                        String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
            
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchList;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath); 
            
                oVarPatchList = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes = (String) oVarPatchList.getValue();
                // Remote nodes are comma separated with no trimming. "a, b" gives "a" and " b",
                // and an empty string skips the override so the default node list applies.
                if (null != remoteNodes && !remoteNodes.equals(""))
                {    
                    String [] nodes = remoteNodes.split(",");
                    try
                    {
                        // A new OPatchChecks is passed as the caller, presumably for an access
                        // check on the caller's class; an IllegalAccessException turns into a
                        // not-executed result.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    }
                    catch (IllegalAccessException e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }    
                }    
                
                PrereqResult resObj = PrereqAPI.checkRACNodeList(oracleHomePath); 
                oResult = parsePrereqResult(resObj);
                return oResult;
            }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;        
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;        
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }

    public static OipcrIResult checkForCRSHomeIfRAC(OipcrIRulesEngine oRulesEngine, 
                                                    String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        
        if (null != oRulesEngine)
        {
            OiisVariableOwner oContext;

            OiisVariable oVarOracleHome;
            OiisVariable oVarPatchList;

            try
            {
                oContext = (OiisVariableOwner) oRulesEngine.getKnowledgeSource("sessioncontext");

                oVarOracleHome = oContext.getVariable("ORACLE_HOME");

                String oracleHomePath = (String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);

                oVarPatchList = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes = (String) oVarPatchList.getValue();
                if (null != remoteNodes && !remoteNodes.equals(""))
                {    
                    // The same remote node override as in checkRACNodeList. It must happen before
                    // the CRS check so that this check sees the nodes the user supplied.
                    String [] nodes = remoteNodes.split(",");
                    try
                    {
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    }
                    catch (IllegalAccessException e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }    
                }
                    PrereqResult resObj = PrereqAPI.checkForCRSHomeIfRAC(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
             }                
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch(OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult =    OipcrResult.getNotExecutedResult(new OipcrExecuteRuleException("OUI-15042",OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes", "OUI-15042")));

        }
        return oResult;
    }    

 }
