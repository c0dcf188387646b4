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
import oracle.opatch.OPatchACL;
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
 * Static entry points for prerequisite rules run by the rules engine. Each reads its inputs from
 * the "sessioncontext" knowledge source and turns a PrereqResult into an OipcrIResult. When there
 * is no engine or a lookup fails, it reports a not-executed result instead of throwing.
 */
public class OPatchChecks
{
    // Accepts only directory entries.
    static class filterFiles implements DirectoryStream.Filter<Path>
    {
        /**
         * Only directories pass this filter, so plain files under a patch base directory or a
         * composite patch are never treated as patch locations.
         */
        @Override
        public boolean accept(Path entry)
        {
            entry.getFileName().toString();
            if (Files.isDirectory(entry))
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Rule entry point that checks whether remote commands can be invoked against the Oracle home.
     * refFile is accepted for the rule signature but is not read here. Every path returns from
     * inside its own branch.
     */
    public static OipcrIResult checkRemoteCommandInvocable(OipcrIRulesEngine oRulesEngine, 
                                                           String refFile)
    {
        // This default is replaced on every path below, because each branch assigns oResult before
        // it returns.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        // The property and inventory pointer above are set before this null check, so they stay
        // set even when no engine is supplied and the rule reports not-executed.
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                // The Oracle home is set before the remote nodes are handed over and before
                // PrereqAPI runs, so both work against this home.
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath       = (String)oVarOracleHome.getValue();
                          
                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarRemoteNodes = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes           = (String)oVarRemoteNodes.getValue();
                
                // Pass the user supplied remote nodes to OPatchACL
                if ((remoteNodes != null) && (!(remoteNodes.equals(""))))
                {
                    // Entries are split on commas only and are not trimmed. For "n1, n2" the
                    // second node is " n2" with its leading space. Trailing empty entries are
                    // dropped by String.split.
                    String[] nodes = remoteNodes.split(",");  
                    try {
                        // A new OPatchChecks instance is passed as the caller. If OPatchACL
                        // refuses it, the rule ends as not-executed and PrereqAPI is never called.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    } catch (IllegalAccessException e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                // A null or empty OPATCH_REMOTE_NODES skips the hand-over above, and the check
                // still runs.
                PrereqResult resObj = PrereqAPI.checkRemoteCommandInvocable(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            // With no engine there is no session context to read, so the rule reports not-executed
            // with the OUI-15042 message from the runtime resource bundle.
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
            return oResult;
        }
    }

    /**
     * Same flow as checkRemoteCommandInvocable, but it checks remote copy and remove. Keep the two
     * in step when either one changes.
     */
    public static OipcrIResult checkRemoteCopyAndRemove(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                        (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath       = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarRemoteNodes = oContext.getVariable("OPATCH_REMOTE_NODES");
                String remoteNodes           = (String)oVarRemoteNodes.getValue();

                // Pass the user supplied remote nodes to OPatchACL
                if ((remoteNodes != null) && (!(remoteNodes.equals(""))))
                {
                    String[] nodes = remoteNodes.split(",");  
                    try {
                        // A refused hand-over ends the rule as not-executed before the copy/remove
                        // check runs.
                        OPatchACL.setUserSuppliedRemoteNodes(new OPatchChecks(), nodes);
                    } catch (IllegalAccessException e) {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                }
                PrereqResult resObj = PrereqAPI.checkRemoteCopyAndRemove(oracleHomePath);
                oResult = parsePrereqResult(resObj);
                return oResult;
            }
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
                return oResult;
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                    OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
            return oResult;
        }
    }    

    /**
     * @param oRulesEngine
     * @param refFile
     * The call to checkInstalledOneOffs doesn't make use of refFile
     */
    public static OipcrIResult checkInstalledOneOffs(OipcrIRulesEngine oRulesEngine,
            String refFile)
    {
        // Unlike the two methods above, this one and the ones below fall through to a single
        // return at the end. Any branch that forgets to set oResult reports NOT_EXECUTED_RESULT.
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                        (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath       = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchIDs = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID           = (String)oVarPatchIDs.getValue();
                
                // StringTokenizer skips empty tokens, so "1,,2" yields two IDs and not three. Each
                // token is then trimmed, so "1, 2" gives "1" and "2".
                StringTokenizer st = new StringTokenizer(patchID, ",");
                // countTokens is taken before iterating, so the array matches the number of
                // non-empty tokens exactly.
                String[] patchIDs = new String[st.countTokens()];
                int i=0;
                while(st.hasMoreTokens())
                {
                    String str = st.nextToken();
                    patchIDs[i++]=str.trim();
                }
                
                // These start empty and are handed to PrereqAPI together with the IDs. Their
                // contents are not read afterwards in this method.
                Vector installedPatchIDs = new Vector();
                Vector notInstalledPatchIDs = new Vector();
                PrereqResult resObj = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs
                                , notInstalledPatchIDs);
                oResult = parsePrereqResult(resObj);
                
            }                              
            catch(OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }            
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));
        }        
        return oResult;
    }

    /**
     * Checks for active services in the Oracle home. It needs only ORACLE_HOME from the session
     * context.
     */
    public static OipcrIResult checkActiveServices(OipcrIRulesEngine oRulesEngine, 
                                                   String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                PrereqResult res = PrereqAPI.checkActiveServices(oracleHomePath);            
                oResult = parsePrereqResult(res);            
            }
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));

        }
        return oResult;
    }

    /**
     * Builds one PatchObject per patch location and runs the applicable-product check on each,
     * merging the results into one. The locations come from the first of these that is set:
     * OPATCH_PATCH_BASE_DIR, then OPATCH_PATCH_BASE_FILE, then OPATCH_PATCH_LOCATION.
     */
    public static OipcrIResult checkApplicableProduct(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // OPATCH_PATCH_BASE_DIR
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                // Each branch below fills this array, and the loop after the branches reads it.
                PatchObject[] pObjs = null;
                // Patches have been specified under a directory
                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {             
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // Every subdirectory of the base directory counts as one patch location.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorting fixes the processing order by path name no matter what order the
                        // file system lists entries in. This keeps the merged result repeatable.
                        Arrays.sort(patchLocs);
                        pObjs = new PatchObject[patchLocs.length];

                        // if a base directory is specified, make sure that there is only one composite
                        PQSession.allowOnlyOneComposite(patchLocs);

                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;

                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }               
                }
                // Patches have been listed in a base file
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {                                        
                        String[] patchLocs = null;                
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        // The list file is read as UTF-8.
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));
                        String line;
                        ArrayList al = new ArrayList();                
                        line = br.readLine();
                        // Each line is taken as one patch location, in file order. Lines are
                        // neither trimmed nor filtered, so a blank line becomes an empty location.
                        while(line != null)
                        {
                            al.add(line);               
                            line = br.readLine();
                        }           
                        patchLocs = new String[al.size()];
                        al.toArray(patchLocs);

                        // The same single-composite rule applies to locations listed in a file as
                        // to those found in a directory.
                        PQSession.allowOnlyOneComposite(patchLocs);
                                
                        pObjs = new PatchObject[patchLocs.length];                    
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else // we have patchLocation defined here
                {
                    // A single location is the default. It is replaced below only when the
                    // location is a composite.
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // check for composite, if specified, 
                    if(PQSession.isComposite(patchLocation))
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        // This listing sits outside the inner try. An IOException from it reaches
                        // the outer IOException handler, which only logs it.
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        
                        try
                        {
                            pObjs = new PatchObject[patchLocs.length];
                            for(int i = 0; i < pObjs.length; i++)
                            {
                                pObjs[i] = PatchObject.getInstance(patchLocs[i]);
                            }
                        }
            	        catch(Exception e)
            	        {
            	            OiixException oe = new OiixException(e);
            	            oResult = OipcrResult.getNotExecutedResult(oe);
            	        }
               }
               else
               {
                   try
                   {
                       pObjs = new PatchObject[1];
                       pObjs[0] = PatchObject.getInstance(patchLocs[0]);
                   }
                   catch(Exception e)
                   {
            	           OiixException oe = new OiixException(e);
            	           oResult = OipcrResult.getNotExecutedResult(oe);
                   }
               }
             }

             try
             {
                 PrereqResult res1 = null;
                 PrereqResult res2 = null;

                 // The first result is kept as it is. Each later result is merged into the running
                 // result, so for three patches the report is merge(p3, merge(p2, p1)).
                 for(int idIter=0; idIter < pObjs.length; idIter++)
                 {
                     res1 = PrereqAPI.checkApplicableProduct(oracleHomePath, pObjs[idIter]);
                     
                     if(res2 == null)
                     {
                         res2 = res1;
                     }
                     else
                     {
                         // merge res1 with res2                    
                         res2 = mergeResultObjs(res1, res2);
                     }
                 }
                 // parse and report result                 
                 oResult = parsePrereqResult(res2);        
                 
             }
             catch(Exception e)
             {
                  // Any failure while checking or merging replaces oResult with a not-executed
                  // result, including one already set by a branch above.
                  OiixException oe = new OiixException(e);
                  oResult = OipcrResult.getNotExecutedResult(oe);
             }
            }            
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch(IOException e1){
                OLogger.debug(e1.getMessage());
            }
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));            
        }
        return oResult;
    }

    /**
     * Gathers patch locations in the same three ways as checkApplicableProduct, and composite
     * entries are passed through handleCompositeCases.
     */
    public static OipcrIResult checkPatchInventoryProductMatch(OipcrIRulesEngine oRulesEngine, String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;

        // set oracle.opatch.opatchprereq.calledFromOUI property.
        System.setProperty(
                "oracle.opatch.opatchprereq.calledFromOUI", "true");

        // set inventory pointer file location 
        getAndSetInvPtrLoc();
        if (oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext =
                    (OiisVariableOwner)oRulesEngine.getKnowledgeSource("sessioncontext");
                
                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath = (String)oVarOracleHome.getValue();

                // set oracle home
                setOracleHome(oracleHomePath);

                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String)oVarPatchLoc.getValue();

                // OPATCH_PATCH_BASE_DIR
                OiisVariable oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String)oVarPatchBaseDir.getValue();
                OiisVariable oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String)oVarPatchList.getValue();

                PatchObject[] pObjs = null;
                // Patches have been specified under a directory
                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {             
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);
                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String[] patchLocs = null;
                        List<String> list = new ArrayList<String>();
                        for(Path stream : patchStreams) { list.add(stream.toString()); }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        Arrays.sort(patchLocs);
                        
                        // support for composite patches
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        pObjs = new PatchObject[patchLocs.length];
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            String patchLoc = patchLocs[i];
                            PatchObject pObj = PatchObject.getInstance(patchLoc);
                            pObjs[i] = pObj;

                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }               
                }
                // Patches have been listed in a base file
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {                                        
                        String[] patchLocs = null;                
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        // read the patch locations from the base file
                        patchLocs = parseBaseFile(br);

                        // support for composite patches
                        patchLocs = handleCompositeCases(patchLocs, patchBaseDir);

                        pObjs = new PatchObject[patchLocs.length];                    
                        for(int i = 0; i < patchLocs.length; i++)
                        {
                            PatchObject pObj = PatchObject.getInstance(patchLocs[i]);
                            pObjs[i] = pObj;
                        }
                    }
                    catch(Exception e)
                    {
                        OiixException oe = new OiixException(e);
                        oResult = OipcrResult.getNotExecutedResult(oe);
                    }
                }
                else // we have patchLocation defined here
                {
                    String[] patchLocs = new String[1];
                    patchLocs[0] = patchLocation;

                    // check for composite, if specified, 
                    if(PQSession.isComposite(patchLocation))
                    {
                        // Here the composite listing is inside the try, so a failure to read the
                        // directory becomes a not-executed result and is not logged.
                        try
                        {
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for(Path stream : patchStreams) { list.add(stream.toString()); }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);
                            pObjs = new PatchObject[patchLocs.length];
                            for(int i = 0; i < patchLocs.length; i++) { pObjs[i] = PatchObject.getInstance(patchLocs[i]); }
                        }
            	        catch(Exception e)
            	        {
            	            OiixException oe = new OiixException(e);
            	            oResult = OipcrResult.getNotExecutedResult(oe);
            	        }
               }
               else
               {
                   try
                   {
                       pObjs = new PatchObject[1];
                       pObjs[0] = PatchObject.getInstance(patchLocs[0]);
                   }
                   catch(Exception e)
                   {
            	           OiixException oe = new OiixException(e);
            	           oResult = OipcrResult.getNotExecutedResult(oe);
                   }
               }
             }
            }         
            catch (OipckKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownKnowledgeSourceException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }
            catch (OipckUnknownBuilderException e)
            {
                oResult = OipcrResult.getNotExecutedResult(e);
            }            
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                          new OipcrExecuteRuleException("OUI-15042",
                                       OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes","OUI-15042")));            
        }
        return oResult;
    }
}
