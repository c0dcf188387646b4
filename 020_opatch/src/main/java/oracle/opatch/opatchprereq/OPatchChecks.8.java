package oracle.opatch.opatchprereq;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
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
 * Rule-engine entry points for patch apply and rollback prerequisite checks. Each reads its inputs
 * from the engine's "sessioncontext" knowledge source and turns every failure into a not-executed
 * result rather than throwing.
 */
public class OPatchChecks {

    /**
     * Patch locations come from the first non-empty source in this order: OPATCH_PATCH_BASE_DIR
     * (each subdirectory is a patch), OPATCH_PATCH_BASE_FILE (one location per line), then
     * OPATCH_PATCH_LOCATION alone. refFile is not read.
     */
    public static OipcrIResult  checkPatchApplyDependents(final OipcrIRulesEngine  oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        // Set before any prereq call so downstream code can tell it was launched from OUI and not
        // from the command line.
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if(oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext = (OiisVariableOwner)
                oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath =(String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchLoc = oContext.getVariable("OPATCH_PATCH_LOCATION");
                String patchLocation = (String) oVarPatchLoc.getValue();
                OiisVariable  oVarPatchBaseDir = oContext.getVariable("OPATCH_PATCH_BASE_DIR");
                String patchBaseDir = (String) oVarPatchBaseDir.getValue();
                OiisVariable  oVarPatchList = oContext.getVariable("OPATCH_PATCH_BASE_FILE");
                String patchList = (String) oVarPatchList.getValue();
                String patchIDs = "";
                OiisVariable oPatchIDs = null;
                // OPATCH_PATCH_ID is optional, so a lookup failure is swallowed and treated as no
                // IDs. The other variables are mandatory, and a missing one escapes to the outer
                // catch blocks.
                try
                {
                    oPatchIDs = oContext.getVariable("OPATCH_PATCH_ID");
                }
                catch(Exception e)
                {
                    oPatchIDs = null;
                }
                if(oPatchIDs != null)
                {
                    patchIDs = (String)oPatchIDs.getValue();
                    if(patchIDs == null)
                    {
                        patchIDs = "";
                    }
                }
                else
                {
                    patchIDs = "";
                }
                PatchObject pObjs[] = null;

                // If a location branch fails, its catch only records oResult and leaves pObjs
                // null. The later pObjs.length then throws inside the next try, and that result
                // overwrites the recorded one with a not-executed result wrapping the
                // NullPointerException.
                if(patchBaseDir != null && !patchBaseDir.equals(""))
                {
                    try
                    {
                        Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchBaseDir);

                        DirectoryStream.Filter<Path> myFilter = new filterFiles();
                        DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                        String patchLocs[] = null;
                        List<String> list = new ArrayList<String>();
                        for (Path stream : patchStreams) {
                            list.add(stream.toString());
                        }
                        patchLocs = new String[list.size()];
                        list.toArray(patchLocs);
                        // Sorting gives a stable patch order regardless of the directory listing
                        // order of the file system.
                        Arrays.sort(patchLocs);

                        // The patchBaseDir passed here is never blank, because this branch only
                        // runs when it is non-empty.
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
                else if(patchList != null && !patchList.equals(""))
                {
                    try
                    {
                        String patchLocs[] = null;
                        Path patchFile = WrapperFactory.getNioServiceWrapper().getPath(patchList);
                        BufferedReader br = Files.newBufferedReader(patchFile, Charset.forName("UTF-8"));

                        patchLocs = parseBaseFile(br);

                        // In this branch patchBaseDir is null or empty, so handleCompositeCases is
                        // called with that value.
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
                else
                {
                    String patchLocs[] = new String[1];
                    patchLocs[0] = patchLocation;

                    // A composite location is expanded into its immediate subdirectories. Unlike
                    // the other branches, there is no handleCompositeCases pass here, so a
                    // composite nested inside is not expanded again.
                    if(PQSession.isComposite(patchLocation))
                    {
                        try{
                            //get all the patch locations that are under the composite location
                            Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);

                            DirectoryStream.Filter<Path> myFilter = new filterFiles();
                            DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                            List<String> list = new ArrayList<String>();
                            for (Path stream : patchStreams) {
                                list.add(stream.toString());
                            }
                            patchLocs = new String[list.size()];
                            list.toArray(patchLocs);
                            Arrays.sort(patchLocs);

                            pObjs = new PatchObject[patchLocs.length];
                            for(int i = 0; i < patchLocs.length; i++)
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
                String[] patchIDList = new String[0];
                if(!patchIDs.equals(""))
                {
                    // The character class splits on any single whitespace, '|' or ','. For
                    // example, "123, 456" becomes ["123", "", "456"], because adjacent separators
                    // produce empty entries.
                    patchIDList = patchIDs.split("[\\s|,]");
                }
                try
                {
                    OneOffEntry[] oneOffs = new OneOffEntry[pObjs.length];
		    for(int idIter=0;idIter < pObjs.length;idIter ++)
		    {
                         oneOffs[idIter] = pObjs[idIter].toOneOffEntry(oracleHomePath);
                    }

                    PrereqResult resObj = null;
                    // The overload that takes IDs is used only when at least one token was given.
                    // Otherwise every loaded patch is checked.
                    if(patchIDList != null && patchIDList.length != 0)
                    {
                        resObj = PrereqAPI.checkPatchApplyDependents(oracleHomePath, oneOffs, patchIDList);
                    }
                    else
                    {
                        resObj = PrereqAPI.checkPatchApplyDependents(oracleHomePath, oneOffs);
                    }
                    // The result of the prereq call replaces any earlier not-executed result.
                    oResult = parsePrereqResult(resObj);
                }
                catch(Exception e)
                {
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                }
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
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes",
                                    "OUI-15042")));
        }

        return oResult;
    }

    /**
     * Rollback check: OPATCH_PATCH_ID holds comma-separated IDs, and only the ones installed in
     * the home are passed on to the dependent check. refFile is not read.
     */
    public static OipcrIResult  checkPatchRollbackDependents(final OipcrIRulesEngine  oRulesEngine,
                                                          String refFile)
    {
        OipcrIResult oResult = OipcrResult.NOT_EXECUTED_RESULT;
        System.setProperty("oracle.opatch.opatchprereq.calledFromOUI", "true");
        getAndSetInvPtrLoc();
        if(oRulesEngine != null)
        {
            try
            {
                OiisVariableOwner oContext = (OiisVariableOwner)
                oRulesEngine.getKnowledgeSource("sessioncontext");

                OiisVariable oVarOracleHome = oContext.getVariable("ORACLE_HOME");
                String oracleHomePath =(String) oVarOracleHome.getValue();
                setOracleHome(oracleHomePath);
                OiisVariable oVarPatchID = oContext.getVariable("OPATCH_PATCH_ID");
                String patchID    = (String)oVarPatchID.getValue();

                // StringTokenizer skips empty tokens. For example, "1,,2" yields two IDs, and each
                // is trimmed.
                StringTokenizer st = new StringTokenizer(patchID, ",");
                String patchIDs[] = new String[st.countTokens()];
                int i = 0;
                while(st.hasMoreTokens()){
                    String str = st.nextToken();
                    patchIDs[i++] = str.trim();
                }
                Vector notInstalledPatchIDs = new Vector();
                Vector installedPatchIDs = new Vector();

                PrereqResult pRes = PrereqAPI.checkInstalledOneOffs(oracleHomePath, patchIDs, installedPatchIDs, notInstalledPatchIDs);
                // A FAILED result here means some IDs are missing. It is reported as not executed
                // only when none are installed; otherwise the check proceeds with the installed
                // subset.
                if(pRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    if(installedPatchIDs.size() == 0)
                    {
                        OiixException oe = new OiixException("None of the given patches are present in the Oracle Home.");
                        oResult = OipcrResult.getNotExecutedResult(oe);
                        return oResult;
                    }
                    else if(installedPatchIDs.size() == 0)
                    {
                        pRes.setResult(PrereqResult.ExecuteStatus.FAILED);
                    }
                    else
                    {
                        pRes.setResult(PrereqResult.ExecuteStatus.PASSED);
                    }
                }
                else if(pRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                {
                    return parsePrereqResult(pRes);
                }
                try
                {
                    String oneOffIDs[] =  new String[installedPatchIDs.size()];
                    for(int idIter=0; idIter < installedPatchIDs.size();idIter++)
                    {
                        oneOffIDs[idIter] = (String)installedPatchIDs.get(idIter);
                    }

                    PrereqResult resObj = PrereqAPI.checkPatchRollbackDependents(oracleHomePath,oneOffIDs);
                    oResult = parsePrereqResult(resObj);
                }
                catch(Exception e)
                {
                    OiixException oe = new OiixException(e);
                    oResult = OipcrResult.getNotExecutedResult(oe);
                    return oResult;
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
        }
        else
        {
            oResult = OipcrResult.getNotExecutedResult(
                    new OipcrExecuteRuleException("OUI-15042",
                            OiixResourceBundle.getString("oracle.sysman.oip.oipc.oipcr.resources.OipcrRuntimeRes",
                                    "OUI-15042")));
        }
        return oResult;
    }

    /**
     * Returns the single composite location among patchLocs, or an empty string when phBaseDir is
     * itself composite or when no composite is found. The result of allowOnlyOneComposite decides
     * which.
     */
    public static String getCompositeLocation(String[] patchLocs, String phBaseDir)
    	throws FileNotFoundException, IOException
    {
        String output = "";
        if (!PQSession.isComposite(phBaseDir)) {
            String compositeLoc = PQSession.allowOnlyOneComposite(patchLocs);
            if (compositeLoc != null) {
                output = compositeLoc;
            }
        }
    	return output;
    }


    /**
     * if not running with composite location then verify that there can only be one composite location in all patches
     * also if composite location exists then get all the individual patches that the composite location points to
     */
    public static String[] handleCompositeCases(String [] patchLocs, String phBaseDir) throws FileNotFoundException, IOException
    {
        // When phBaseDir is itself composite, its children are already the patches, so the array
        // is returned unchanged.
        if(!PQSession.isComposite(phBaseDir))
        {
            String compositeLoc = PQSession.allowOnlyOneComposite(patchLocs);
            if (compositeLoc != null)
            {
                //get all the patch locations that are under the composite location
                String compPatchLocs[] = new String[0];
                ArrayList newPatchLocs = new ArrayList();

                Path patchDir = WrapperFactory.getNioServiceWrapper().getPath(compositeLoc);
                DirectoryStream.Filter<Path> myFilter = new filterFiles();
                DirectoryStream<Path> patchStreams = Files.newDirectoryStream(patchDir, myFilter);
                List<String> list = new ArrayList<String>();
                for (Path stream : patchStreams) {
                    list.add(stream.toString());
                }
                compPatchLocs = new String[list.size()];
                list.toArray(compPatchLocs);
                Arrays.sort(compPatchLocs);

                //for all those patch locations that are not the composite location, retain them
                for(int i=0;patchLocs != null && i < patchLocs.length; i++)
                {
                    // Every entry equal to the composite location is dropped, so duplicates of it
                    // are removed too.
                    if(!patchLocs[i].equals(compositeLoc))
                    {
                        newPatchLocs.add(patchLocs[i]);
                    }
                }

                //add all the patch locations that the composite location points
                for(int i=0;compPatchLocs != null && i < compPatchLocs.length; i++)
                {
                    newPatchLocs.add(compPatchLocs[i]);
                }

                patchLocs = new String[newPatchLocs.size()];
                newPatchLocs.toArray(patchLocs);
            }
        }
        return patchLocs;
    }

    /**
     * Reads one location per line until end of stream. A line that is neither a valid patch nor a
     * composite but names an existing directory is replaced by its subdirectories, in listing
     * order and unsorted. Other lines are dropped silently. The reader is not closed here.
     */
    public static String[] parseBaseFile(BufferedReader br)
        throws IOException{

        String patchLocs[] = new String[0];
        ArrayList al = new ArrayList();

        String line = br.readLine();
        while(line != null)
        {
            String loc = line;

            boolean isValidPatchLoc = PQSession.isValidPatchLoc(loc);
            boolean isComposite = PQSession.isComposite(loc);

            if(!isValidPatchLoc && !isComposite)
            {
                //might be a line with a directory containing different patches
                Path pDir = WrapperFactory.getNioServiceWrapper().getPath(line);
                if (pDir != null && Files.exists(pDir) && Files.isDirectory(pDir))
                {
                    DirectoryStream<Path> subDirs = null;
                    try
                    {
                        subDirs = Files.newDirectoryStream(pDir);
                    }
                    catch (IOException e)
                    {
                        OLogger.debug(e.getMessage());
                    }
                    if (subDirs != null)
                    {
                        for (Path subDir : subDirs)
                        {
                            if(Files.isDirectory(subDir))
                            {
                                al.add(subDir.toString());
                            }
                        }
                    }
                }
            }
            else
            {
                al.add(line);
            }
            line = br.readLine();
        }
        patchLocs = new String[al.size()];
        al.toArray(patchLocs);

        return patchLocs;

    }

    /**
     * Accepts only directories, so plain files inside a patch area are never treated as patches.
     */
    static class filterFiles implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry)
        {
            // The return value is discarded. The call still throws NullPointerException for an
            // entry with no file name.
            entry.getFileName().toString();
            if (Files.isDirectory(entry))
            {
                return true;
            }
            return false;
        }
    }
}
