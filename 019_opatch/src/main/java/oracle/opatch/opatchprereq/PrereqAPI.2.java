package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import oracle.opatch.Crs;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIVersion;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;
import oracle.opatch.RacSrvm;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqResult.ExecuteStatus;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiVersion;

public class PrereqAPI
{
    static boolean isApplicableForGIPatching = false;
    private static List<String> failedPatches = new ArrayList<String>();

    public static PrereqResult checkApplicableProduct(String oracleHomePath, final PatchObject patchObject)
    {
        PrereqResult resObj = new PrereqResult();
        resObj = new PrereqResult();
        String msg = "";

        if(patchObject == null) {
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            msg = OLogger.getString("OUI-67075");
            resObj.addDetail(msg);
            return resObj;
        }

        String patchApplicableType = patchObject.getProductType();
        StringBuffer buff = new StringBuffer("PrereqAPI::checkApplicableProduct");
        OLogger.debug(buff);

        // An empty product type passes the same way as "oui" and "saoui". Any other type fails.
        if(patchApplicableType.equals("oui") || patchApplicableType.equals("saoui") || patchApplicableType.equals("")) {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
            buff = new StringBuffer("Prereq checkApplicableProduct passed");
            OLogger.debug(buff);
        } else {
            msg = OLogger.getString("OUI-67232");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(msg);
        }

        return resObj;
    }
    

    public static PrereqResult checkApplicableForGIPatching(String oracleHomePath)
    {
        // The flag is reset on every call so that a value left by an earlier call cannot satisfy
        // the check after the library loads. Something between the reset and the check must set it
        // to true, or the check ends NOT_EXECUTED.
        isApplicableForGIPatching = false;
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::isAppliableForGIPatching() called");
        OLogger.debug(buff);
        
        PrereqResult resObj = new PrereqResult();
        OiiiVersion desiredVer = new OiiiVersion("12.1.0.0.0");
        OiiiVersion curOUIVer = new OiiiVersion(OUIVersion.getOUIVersion()); 
        // laterThan compares version components, so an OUI version earlier than 12.1.0.0.0 fails
        // before any RAC or CRS libraries are loaded.
        if (desiredVer.laterThan(curOUIVer))
        {
            buff = new StringBuffer("opatchauto can't be run from current Oracle Home \"" + oracleHomePath + 
                "\" whose OUI version is prior to " + "12.1.0.0.0");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        // Every Throwable here gives NOT_EXECUTED rather than FAILED, including the
        // RuntimeException raised just below for an inapplicable home.
        try{
            OPatchSessionHelper.loadRACRelatedLibFile(oracleHomePath);
            OPatchSessionHelper.loadCRSRelatedLibFiles(oracleHomePath);

            if(isApplicableForGIPatching == false) {
                throw new RuntimeException("The following Oracle Home is invalid and not applicable for GI Patching:\n" + oracleHomePath);
            }
        }
        catch(Throwable t)
        {
            buff = new StringBuffer("Failed to load srvm jar files from Oracle Home: " + oracleHomePath);
            OLogger.debug(buff);
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            return resObj;
        }

        Crs ins = null;
        Crs.CrsType type = null;
        try {
            ins = OPatchExternalFactory.getCrs(oracleHomePath).getInstance(oracleHomePath);
            type = ins.getCrsType();
        } catch (Throwable t) {
            OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
            resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(t);
            return resObj;
        }

        // A home without grid infrastructure fails, while errors reading the CRS version give
        // NOT_EXECUTED.
        if(ins.isGridEnv()) {
            try {
               String crsVer = ins.getCrsVersion();
               OiiiVersion crsCompVer = new OiiiVersion(crsVer);
               if(desiredVer.laterThan(crsCompVer))
               {
                   buff = new StringBuffer("opatchauto support starts from version \"" + "12.1.0.0.0" + "\", while current version of detected Grid Home is \"" + crsVer + "\".");
                   OLogger.debug(buff);
                   resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                   resObj.addDetail(buff.toString());
                   return resObj;
               }
            } catch(Throwable t) {
                OLogger.printlnOnLog("Throwable occurred: " + t.getMessage());
                resObj.setResult(PrereqResult.ExecuteStatus.NOT_EXECUTED);
                resObj.addDetail(t);
                return resObj;
            }
        } else {
            buff = new StringBuffer("There is no any grid infrastructure detected on current system.");
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
        return resObj;
    }

    public static PrereqResult checkFusionAppsCompatible(String oracleHomePath)
    {

        StringBuffer buff = new StringBuffer("PrereqAPI::checkFusionAppsCompatible()");
        OLogger.debug(buff);
        
        PrereqResult resObj = new PrereqResult();
        int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
        // IPM capabilities are checked only for model code 2. Every other code passes.
        if(patchingModel == 2)
		{
            if ((IPMUtil.canGetLangsForInvEntry()) && (IPMUtil.canGetDescForInvEntry()) && (IPMUtil.canGetUniqueIDForInvEntry()) && (IPMUtil.canSetSubsetPatchesForInvEntry())) {
					resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
			}
            else {
                String msg = OLogger.getString("OUI-67645");
                resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
                resObj.addDetail(msg);
                // When failures are allowed to continue, each patch in the apply list gets its own
                // FAILED entry in the analysis report.
                if(OPatchEnv.isContinueOnPrereqFailure()) {
					for(String patchId : getPatchesToApplyList()) {
						OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_FUSION_APPS_COMPATIBLE, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
					}
                }
            }
        }
		else
		{
			resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
		}

        return resObj;
    }

    public static PrereqResult checkPatchsetUpdateCompatible(String oracleHomePath, final PatchObject[] patchObjects)
    {
        StringBuffer buff = new StringBuffer("PrereqAPI::checkPatchsetUpdateCompatible()");
        OLogger.debug(buff);

        PrereqResult resObj = new PrereqResult();
        if(patchObjects == null) {
            buff = new StringBuffer("PatchObject Array is null");
            resObj.setResult(ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        boolean isMiniPatchset = false;
        StringBuffer patches = new StringBuffer();
        // This local list is separate from the static field of the same name and holds only the
        // IDs of mini patch sets.
        List<String> failedPatches = new ArrayList<String>();
        for (int i = 0; i < patchObjects.length; i++) 
        {
            if(patchObjects[i].getPatchInventory().isMiniPatchSet()) {
                isMiniPatchset = true;
                patches.append(" ");
                patches.append(patchObjects[i].getPatchID());
                failedPatches.add(patchObjects[i].getPatchID());
            }
        }
        // When none of the patches is a mini patch set, the check passes. If even one is, it fails
        // and all of them are listed.
        if(!isMiniPatchset) {
            buff= new StringBuffer("There are no Patch Set Update(s). This prereq is not applicable");
            buff.append(" for the given patches.");
            resObj.setResult(ExecuteStatus.PASSED);
            resObj.addDetail(buff.toString());
            return resObj;
        }

        buff= new StringBuffer("\nGiven Oracle Home and the following Patch Set Update(s) are not compatible.");
        buff.append(" OPatch needs OUI support for \nPatch Set Update(s).");
        buff.append("\nThe Patch Set Update(s) are \"" + patches.toString() +"  \"."); 
        
        resObj.addDetail(buff.toString());
        resObj.setResult(ExecuteStatus.FAILED);
        if(OPatchEnv.isContinueOnPrereqFailure()) {
			for(String patchId : failedPatches) {
                OUSession.addPrereqResultForPatchesToReport(patchId, OPatchPatchPrereq.CHECK_PATCHSET_UPDATE_COMPATIBLE, resObj, OPatchAnalysisReport.PrereqStatusForPatch.FAILED);
            }
        }
        return resObj;
    }

    /**
        * This function is used to check if the SID names on which the patch is rolled back is same or not.
    */
    public static PrereqResult checkRollbackSid(String oracleHomePath, PatchObject patchObject,HashSet inputSet, boolean overrideDefault)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer("PrereqAPI::CheckRollbackSid()");
        OLogger.debug(buff);
        String msg;
        // Skip this for Snowball patching model
        if(OPatchEnv.isSnowBall()) {
            resObj.setResult(ExecuteStatus.PASSED);
            msg = "For snowball patching model, skip checkRollbackSid \n.";
            resObj.addDetail(msg);
            buff.setLength(0);
            OLogger.debug(buff.append(msg));
            return resObj;
        }
        boolean proceedFurther = true;
        if (patchObject == null)
        {
            buff= new StringBuffer("Given patch object is null");
            resObj.setResult(ExecuteStatus.NOT_EXECUTED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        boolean containSQL = (patchObject != null && patchObject.isSqlRelatedActions());

        // The SID check matters only for patches with SQL actions or for online patches. Every
        // other patch passes at once.
        proceedFurther = containSQL || patchObject.isOnlinePatch();
        
        if(!proceedFurther)
        {
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED); 
            buff = new StringBuffer("Prereq CheckRollbackSid passed");
            OLogger.debug(buff);
            return resObj;
        }else{
        
            PrereqResult prereqCheckOHResult = checkOracleHome(oracleHomePath);
            // NOT_EXECUTED and FAILED results from the Oracle home check are returned as they are.
            // Otherwise that result object is reused, so its details carry into this check's
            // result.
            if(prereqCheckOHResult.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED ||
               prereqCheckOHResult.getResult() == PrereqResult.ExecuteStatus.FAILED) {
                return prereqCheckOHResult;
            }
            resObj = prereqCheckOHResult;
            // An empty SID input fails only for offline SQL patches. Online patches take the path
            // below, which decides for itself whether empty input is allowed.
            if((inputSet == null || inputSet.size() == 0) && 
                !(patchObject.isOnlinePatch())){
                
                buff = new StringBuffer("No SIDs found. Please provide valid SIDs to connect to database.");
                resObj.setResult(ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                return resObj;
            }

            if(patchObject.isOnlinePatch()) {
                // remote is true here, so the local file is compared first and then every remote
                // node listed in the environment is checked too.
                Properties onlineProp = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHomePath); 
                String onlineFilePath = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
                boolean remote = true;
                OPatchSessionHelper.loadRACRelatedLibFile();
                resObj = checkOnlinePatchRollbackSid(patchObject, inputSet, onlineProp, onlineFilePath, oracleHomePath, remote, OPatchEnv.getLocalNode());
                return resObj;
            }else{

                String cookedPatchID = patchObject.getCookedPatchID();
                String patchID = patchObject.getPatchID(); 
                String sqlPropertyFile = OPatchEnv.getSqlPropertyFilePath(oracleHomePath, cookedPatchID);
                Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile); 
                // With no sqlproperties file, the check passes unless overrideDefault is set, and
                // then it fails.
                if(Files.exists(f)) {
                    if(!Files.isReadable(f)) { 
                        buff = new StringBuffer("The sqlproperties file \"" + sqlPropertyFile + "\" is not readable");
                        resObj.setResult(ExecuteStatus.FAILED);
                        resObj.addDetail(buff.toString());
                        return resObj;
                    }
                    Properties p = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
                    // Boolean.valueOf returns false for null or any text other than "true" in any
                    // case, so a missing RUNSQL key counts as false.
                    boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL")).booleanValue();
                    // The apply ran no SQL, so with no override the given SIDs cannot conflict and
                    // the check passes.
                    if(!sqlpropValue && (!sqlpropValue&&overrideDefault==false)) { 
                        buff = new StringBuffer("Since the apply of patch \"" + patchID + "\" has not used any SIDs,");
                        buff.append("\nthe rollback of \"" + patchID + "\" doesn't have any effect in using these SIDs.");
                        resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        resObj.addDetail(buff.toString());
                        OLogger.debug(buff);
                        return resObj;
                    }
                    String appliedSid = p.getProperty("SID");
        
                    if(appliedSid == null || appliedSid.equals("")) {
                        resObj.setResult(ExecuteStatus.FAILED);
                        buff = new StringBuffer("There are no SIDs defined to check with the input SIDs.");
                        resObj.addDetail(buff.toString());
                        OLogger.debug(buff);
                        return resObj;
                    }
                    HashSet applySet = new HashSet();
                    // StringTokenizer drops empty tokens, so "a,,b" yields {a, b}. Tokens are not
                    // trimmed, so "a, b" yields "a" and " b", and " b" does not match an input of
                    // "b".
                    StringTokenizer strTok = new StringTokenizer(appliedSid,",");
                    while(strTok.hasMoreTokens()) {
                        String temp = strTok.nextToken();
                        applySet.add(temp);
                    }

                    boolean leaveOut = false;

                    // Input that is a proper subset of the applied SIDs passes. For example,
                    // applied "orcl1,orcl2" and input {orcl1} pass. The applied list is stored as
                    // the subset value only if none was stored before, so the first patch to
                    // record it keeps it.
                    if(applySet.containsAll(inputSet) && !applySet.equals(inputSet) ){
                        if(OPatchEnv.getSIDSubsetValue().equals("")) {
                            OPatchEnv.setSIDSubsetValue(appliedSid);
                            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                        }
                        leaveOut = true;
                    }
                    // Reached when the input differs from the applied set and is not a proper
                    // subset of it, for example when it names a SID the apply never used. This
                    // rejects the rollback.
                    if(!inputSet.equals(applySet) && !leaveOut) {
                        buff = new StringBuffer(OLogger.getString("OUI-67263",new Object[]{appliedSid}));
                        OLogger.debug(buff);
                        resObj.setResult(ExecuteStatus.FAILED);
                        resObj.addDetail(buff.toString());
                        return resObj;
                    }
                } else if (overrideDefault)  {
                    buff = new StringBuffer("There is not 'sqlproperties' file at the location ");
                    buff.append("\"" + sqlPropertyFile + "\"");
                    resObj.setResult(ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
            }
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            buff = new StringBuffer("Prereq CheckRollbackSid passed");
            OLogger.debug(buff);
            return resObj;
        }
    }
    
    
    /**
     * Compares the input SIDs with the SIDs recorded for this patch in one online properties file.
     * When remote is true, it then copies each remote node's file and calls itself once per node
     * with remote false. The nested calls never recurse further.
     */
    public static PrereqResult checkOnlinePatchRollbackSid(PatchObject po, HashSet inputSet,Properties onlineProp, String filePath, String oracleHomePath, boolean remote,String nodeName)
    {
        PrereqResult resObj = new PrereqResult();
        StringBuffer buff = new StringBuffer();
        if(onlineProp == null) {
            buff = new StringBuffer("\nUnable to get property values from properties file of the Online patch.\n");        
            if(!nodeName.equals("")) {
                buff.append("The node name is \"" + nodeName + "\".\n");
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            resObj.addDetail(buff.toString());
            return resObj;
        }
        
        String patchID = po.getPatchID(); 
        // The key is the patch ID plus a suffix. For example, patch 12345 reads
        // "12345_ONLINE_SID".
        StringBuffer sidKey = new StringBuffer(patchID);
        sidKey.append("_ONLINE_SID");
        String appliedSid = onlineProp.getProperty(sidKey.toString()); 
        // A missing applied-SID entry fails only when SIDs were given. With empty input the
        // outcome is decided further down.
        if(inputSet.size() != 0) {
            if(appliedSid == null || appliedSid.equals("")) {
                resObj.setResult(ExecuteStatus.FAILED);
                buff = new StringBuffer("\nThere are no SIDs defined to check with the input SIDs.\n");
                if(!nodeName.equals("")) {
                    buff.append("The node name, where failure occurred, is \"" + nodeName + "\".\n");
                }
                resObj.addDetail(buff.toString());
                OLogger.debug(buff);
                return resObj;
            }
        }

        HashSet applySet = new HashSet();
        if(appliedSid != null) {
            StringTokenizer strTok = new StringTokenizer(appliedSid,",");
            while(strTok.hasMoreTokens()) {
                String temp = strTok.nextToken();
                applySet.add(temp);
            }
        }
        boolean leaveOut = false;

        // The subset value is overwritten unconditionally here, and the node name is added when
        // known. For example, applied "s1,s2" on node "n2" is stored as "s1,s2(n2) ".
        if(applySet.containsAll(inputSet) && !applySet.equals(inputSet) && inputSet.size() != 0 ) {
            buff = new StringBuffer(appliedSid);
            if(!nodeName.equals("")) {
                buff.append("(");
                buff.append(nodeName);
                buff.append(") ");
                appliedSid = buff.toString();
            }
            OPatchEnv.setSIDSubsetValue(appliedSid);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            leaveOut = true;
        }
        if(!inputSet.equals(applySet)) {
            // Empty input never equals a non-empty applied set. It fails when running online and
            // otherwise passes without any remote checks.
            if(inputSet.size() == 0) {
                if(OPatchEnv.isOnline()) {
                    buff = new StringBuffer("\nNo input SIDs found. Please provide valid SIDs to check for rollback condition.\n");
                    if(!nodeName.equals("")) {
                        buff.append("The node name, where failure occurred, is \"" + nodeName + "\".\n");
                    }
                    resObj.setResult(ExecuteStatus.FAILED);
                    resObj.addDetail(buff.toString());
                    return resObj;
                }
                else {
                    resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                    return resObj;
                }
            }
            if(!leaveOut)
            {
                // appliedSid may be null here, so it is replaced by "" before it goes into the
                // message text.
                if(applySet.size() == 0)
                {
                    appliedSid = "";
                }
                buff = new StringBuffer(OLogger.getString("OUI-67286", new Object[]{appliedSid}));

                if(!nodeName.equals("")) { 
                    buff.append("\nThe node name, where failure occurred, is \"" + nodeName + "\".\n");
                }
                OLogger.debug(buff);
                resObj.setResult(ExecuteStatus.FAILED);
                resObj.addDetail(buff.toString());
                return resObj;
            }
        }

        // Nested per-node calls stop here, which keeps the remote fetch from running again for
        // each node.
        if(remote == false) { 
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }
        
        Rac.RacType racType = null;
        Rac rac = OPatchExternalFactory.getRac(oracleHomePath);
        try{
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            racType = rac.getInstance(readServices);
        }
        catch(Throwable e) {
            OLogger.printStackTrace(e);
            resObj.setResult(ExecuteStatus.FAILED);
            resObj.addDetail(e.getMessage());
            resObj.addDetail("\nNot able to check prereq \"CheckRollbackSid\" for online patch in RAC.\n");
        }

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        String[] filePaths = new String[dbNodes.length];
        
        // For a multi-node RAC, each remote node's online properties file is copied into patch
        // storage as "<node>_OnlinePatch.properties" and then checked locally.
        if((racType != Rac.RacType.NO_RAC) && (racType != Rac.RacType.SINGLE_NODE)) {
            String srcOnlineFile;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                // Local and blank node entries get "" in filePaths, so the array stays aligned
                // with dbNodes when it is handed to cleanUpFiles.
                if(!dbNodes[i].equals(localNode) && !dbNodes[i].equals("")){ //Collect the properties file from the remote nodes
                        srcOnlineFile = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
                        buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
                        buff.append(File.separator);
                        buff.append(dbNodes[i]);
                        buff.append("_");
                        buff.append("OnlinePatch.properties");
                        String destOnlineFile = buff.toString();
                        filePaths[i] = destOnlineFile;
                        RacSrvm racSrvm = OPatchExternalFactory.getRacSrvm(oracleHomePath);
                        try{
                            boolean isFileExists = racSrvm.isFileExistsOnNode(dbNodes[i], srcOnlineFile);
                            // A remote node without the online properties file fails the whole
                            // check, because its applied SIDs cannot be known.
                            if(isFileExists) {
                                racSrvm.transferFileFromNode(dbNodes[i], srcOnlineFile, destOnlineFile);
                            }else {
                                resObj.setResult(ExecuteStatus.FAILED);
                                buff = new StringBuffer("\nThe file \"" + srcOnlineFile + "\" is not present in the node \"" + dbNodes[i] + "\".");
                                buff.append("\nNot able to get applied SIDs for this node.\n"); 
                                resObj.addDetail(buff.toString());
                                return resObj;
                            }
                             
                        }catch(Exception e) {
                            OLogger.printStackTrace(e);
                            buff = new StringBuffer("Failed to execute prereq \"CheckRollbackSid\" on remote node \"" + dbNodes[i] + "\"");
                            buff.append("\nPlease refer log file for details.\n");
                            resObj.setResult(ExecuteStatus.FAILED);
                            resObj.addDetail(buff.toString());
                            return resObj;
                        }
                }else{
                    filePaths[i] = ""; 
                }
            }// end dbnodes loop
            
            HashSet sidInfo = null;
            Properties prop = null;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                sidInfo = new HashSet();
                String nName = dbNodes[i]; 
                if(!nName.equals(localNode) && !nName.equals("")) {
                    // dbSids and dbNodes are read as parallel lists, where entry j names the node
                    // of SID j. Only the SIDs placed on this node are compared with that node's
                    // file, and a node listed for several SIDs is checked once per entry.
                    for(int j=0; j < dbSids.length; j++) {
                        if(dbNodes[j].equals(nName)) {
                            sidInfo.add(dbSids[j]);
                        }
                    }
                    Path f = null;
                    try {
                        f = WrapperFactory.getNioServiceWrapper().getPath(filePaths[i]);
                    } catch (NullPointerException e) {
                        OLogger.printStackTrace(e);
                        buff = new StringBuffer("Not able to get file \"" + filePaths[i] + "\" in RAC mode");
                        OLogger.printlnOnLog(OLogger.INFO, buff.toString());
                        continue;
                    }
                    prop = OPatchSessionHelper.getOnlinePropertyFromSpecifiedFileObj(f,filePaths[i]);
						// remote is false, so the nested call only compares SIDs. Its result
						// replaces resObj.
						resObj = checkOnlinePatchRollbackSid(po,sidInfo,prop,filePaths[i],oracleHomePath,false,dbNodes[i]);
									
						// The first node that fails ends the loop, and the copied files are
						// removed before returning.
						if(resObj.getResult() == PrereqResult.ExecuteStatus.FAILED) {
							cleanUpFiles(filePaths);
							return resObj;
						}

                }
            }
            cleanUpFiles(filePaths);
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
            return resObj;
        }else {
            // With no RAC or a single-node RAC, the check passes only if every listed node is the
            // local one or blank. Any remote node in the input fails it.
            boolean remoteNodeCount = false;
            for(int i=0; dbNodes!= null && i < dbNodes.length; i++) {
                if(!dbNodes[i].equals(localNode) && !dbNodes[i].equals("")) {
                    remoteNodeCount = true;
                }            
            }
            if(!remoteNodeCount) {
                resObj.setResult(PrereqResult.ExecuteStatus.PASSED);
                return resObj;
            }
            resObj.setResult(PrereqResult.ExecuteStatus.FAILED);
            buff = new StringBuffer("\nOPatch detects single node RAC (or) no RAC system.");
            buff.append("\nUser cannot give remote node list(s) as input.\n"); 
            resObj.addDetail(buff.toString());
            return resObj;
        }
    }
}
