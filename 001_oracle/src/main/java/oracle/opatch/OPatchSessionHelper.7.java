package oracle.opatch;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper
{
    /**
     * Runs the rollback prerequisites in a fixed order. The first failure sets the state manager
     * error code, prints the check result and throws PrereqFailedException, so later checks do not
     * run. Which checks run depends on Rules.SystemWrite_continue and Rules.OUIRead_continue.
     */
    public static void runRollbackPrereqs(String oracleHomePath, PatchObject[] rbPatchObjects)
        throws PrereqFailedException
    {
        StringBuffer buff = new StringBuffer();
        // Built once in the same order as rbPatchObjects. Reused by the input-value check, the hot
        // patch test and the superset check.
        OneOffEntry[] rbOneOffs = new OneOffEntry[rbPatchObjects.length];

        for (int i =0; i < rbPatchObjects.length; i++)
            rbOneOffs[i] = rbPatchObjects[i].toOneOffEntry(oracleHomePath);

        OLogger.printlnOnLog("\nRunning prerequisite checks...");

        // some prereqs for SystemWrite Mode
        if (Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckForInputValues\" ...");
            PrereqResult chkRes = PrereqAPI.checkForInputValues(oracleHomePath, rbOneOffs);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_FOR_INPUT_VALUES,
                                              chkRes);
            // NOT_EXECUTED is treated the same as FAILED, so a check that could not run blocks the
            // rollback.
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(35);
                buff = new StringBuffer("Prerequisite check \"CheckForInputValues\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckForInputValues\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "Input values is present for the all the actions of the given patches.");
        }

        // hot patch check, only in online mode
        if (Rules.SystemWrite_continue() && hasHotPatch(new PrereqSet(rbOneOffs)) && OPatchEnv.isOnline())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckDBInstanceUp\" ...");
            PrereqResult chkRes = PrereqAPI.checkDBInstanceUp(oracleHomePath, false);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_DB_INSTANCE_UP,
                                              chkRes);
            if(chkRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || chkRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(36);
                buff = new StringBuffer("Prerequisite check \"CheckDBInstanceUp\" failed.");
                buff.append(chkRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckDBInstanceUp\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "The specified DB Instances are up and running.");
        }

        if (Rules.SystemWrite_continue()) {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckSystemCommandAvailable\" ...");
            for(int i=0; i < rbPatchObjects.length; i++)
            {
                // Checked patch by patch. The first failing patch stops the loop, leaving later
                // patches unchecked.
                PrereqResult sysCmdRes = PrereqAPI.checkSystemCommandAvailable(oracleHomePath, rbPatchObjects[i].toOneOffEntry(oracleHomePath), rbPatchObjects[i].getExecutables(oracleHomePath));
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_SYSTEM_COMMANDS_AVAILABLE,
                                                  sysCmdRes);
                if(sysCmdRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || sysCmdRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(37);
                    buff = new StringBuffer("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                    buff.append(sysCmdRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckSystemCommandAvailable\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "All the required system commands are present.");
            }
        }

        // The active-files check is left out in CAS flow, when OPATCH_NO_FUSER is set, or when the
        // home's instance is up.
        if (Rules.SystemWrite_continue() &&
            !OPatchEnv.isCASFlow() &&
            !OPatchEnv.isOPATCH_NO_FUSER() &&
            !OPatchEnv.isOhInstanceUp() &&
            (!(OPatchEnv.isDBHome(oracleHomePath)) || !(OPatchEnv.isCASFlow()) || !OPatchEnv.isCASPhase1()))
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckActiveFilesAndExecutables\" ...");
            for(int i=0; i < rbPatchObjects.length; i++)
            {

                // Patches flagged to skip the check are only logged at debug level and get no
                // report entry.
                if(rbPatchObjects[i].isSkipActiveFilesCheck()){
                    buff = new StringBuffer(rbPatchObjects[i].getPatchID());
                    buff.append(" : Prerequisite 'checkActiveFilesAndExecutables' is skipped for this patch.");
                    OLogger.debug(buff);
                    continue;
                }

                PrereqResult activeFilesRes = PrereqAPI.checkActiveFilesAndExecutables(oracleHomePath, rbPatchObjects[i]);
                OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES,
                                                  activeFilesRes);
                if(activeFilesRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || activeFilesRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(41);
                    buff = new StringBuffer("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    buff.append(activeFilesRes.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckActiveFilesAndExecutables\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "None of the executables are active.");
            }
        }        


        // CheckRollbackSid need to be run when both OUIRead_continue and SystemWrite_continue are true
        if (Rules.OUIRead_continue() && Rules.SystemWrite_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackSid\"...");

            // Outside local mode the local node name is taken from the RAC inventory, so the SID
            // filter below compares against that node.
            if (!OPatchEnv.isLocal()) {
                IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
                Rac.RacType tempRacType = OPatchExternalFactory.getRac(oracleHomePath).getInstance(readServices);
                OPatchEnv.setLocalNode(tempRacType.getLocalNode());
            }

            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();

                // Collects SIDs whose node is the local node or is empty. dbNodes is read at the
                // same index as dbSids, so it must be at least as long. If either array is null,
                // the set stays empty. Example: SIDs {S1, S2} with nodes {n1, ""} and local node
                // n1 keeps both; with nodes {n2, n1} only S2 is kept.
                HashSet sidInfo = new HashSet();
                for(int i =0; dbSids != null && dbNodes != null && i < dbSids.length; i++) {
                    if(dbNodes[i].equals(localNode) ) {
                        sidInfo.add(dbSids[i]);
                    } else if(dbNodes[i].equals("")){
                        sidInfo.add(dbSids[i]);
                    }
                }

            boolean isWarn = false;

             for(int i=0; i < rbPatchObjects.length; i++)
             {
                 // Run CheckRollbackSid when SQL is to be run or the patch is an online patch
                 if( OPatchEnv.isRunSql() || rbPatchObjects[i].isOnlinePatch() )
                 {
                    // Reset before each patch so a SID subset value left from an earlier patch is
                    // not read back and reported for this one.
                    OPatchEnv.setSIDSubsetValue("");
                    PrereqResult sidCheck = PrereqAPI.checkRollbackSid(oracleHomePath, rbPatchObjects[i], sidInfo, false);
                    OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACK_SID,
                                                      sidCheck);
                    if(sidCheck.getResult() == PrereqResult.ExecuteStatus.FAILED
                       || sidCheck.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
                    {
                        buff = new StringBuffer("Prerequisite check \"CheckRollbackSid\" failed.\n");
                        buff.append("\nPatch ID: " + rbPatchObjects[i].getPatchID() + "\n");
                        buff.append(sidCheck.toString());
                        OLogger.println(buff.toString());
                        PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed.");
                        throw pe;
                    }
                    // A non-empty value after the check marks a SID mismatch. It is only warned
                    // here; all patches are processed before the single prompt below.
                    String getSid = OPatchEnv.getSIDSubsetValue();
                    if( !getSid.equals("")){
                        OLogger.println("");
                        OLogger.println("PatchID: "+rbPatchObjects[i].getPatchID());
                        if( rbPatchObjects[i].isOnlinePatch() ) {
                            OLogger.warn("OUI-67287", new Object[]{getSid});
                            isWarn = true;
                        } else {
                            OLogger.warn("OUI-67264", new Object[]{getSid});
                            isWarn = true;
                        }
                    }
                }

            }
            // after processing for the whole patches, provide user either force operation 'yes' OR no ?
            if (isWarn) {
                boolean yesNo = false;
                    if (OPatchEnv.isForce())
                    {
                        yesNo = OPatchEnv.proceedWithOperationDefaultYes( new StringBuffer(""));
                    } else {
                        yesNo = OPatchEnv.proceedWithOperationDefaultNo( new StringBuffer(""));
                    }
                    if (!yesNo)
                    {
                        PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackSid\" failed as per user request");
                        throw pe;
                    }
                    // reset warning message value
                    OPatchEnv.setSIDSubsetValue("");
            }


        }
        //do checkRollbackable and checkPatchRollbackDependents if only when OUIRead_continue is true
        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckRollbackable\" ...");
            PrereqResult fAppsResObj = null;
            // Runs on the whole input list. Its result is not added to the report; a failure
            // shares error code 43 with the other rollback checks.
            fAppsResObj =  PrereqAPI.checkRollbackableForFusionApps(oracleHomePath, rbPatchObjects);
            if (fAppsResObj.getResult() == PrereqResult.ExecuteStatus.FAILED
                || fAppsResObj.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED)
            {
                 OPatchStateManagerFactory.getInstance().setErrorCode(43);
                 buff = new StringBuffer("Prerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
                 buff.append(fAppsResObj.toString());
                 OLogger.println(buff.toString());
                 PrereqFailedException pe = new PrereqFailedException("\nPrerequisite check \"CheckRollbackable\" failed on input rollback patch list.");
                 throw pe;
            }
            OLogger.log(OLogger.FINE, "All the input rollback patches can be rolled back together.");
            
            // Jar action trees are built on each patch object before checkRollbackable receives
            // those same objects.
            for (PatchObject po : rbPatchObjects)
            {
                constructJarActionTree(po, oracleHomePath);
            }
            PrereqResult applicableRes = PrereqAPI.checkRollbackable(oracleHomePath, rbPatchObjects);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_ROLLBACKABLE,
                                              applicableRes);
            if(applicableRes.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || applicableRes.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(43);
                buff = new StringBuffer("Prerequisite check \"CheckRollbackable\" failed.\n");
                buff.append("Possible causes are:\n");
                buff.append(" The patch can not be rolled back \n");
                buff.append(" No read or write permission to ORACLE_HOME/.patch _storage \n");
                buff.append(" The ORACLE_HOME/.patch_storage file may have been removed.");

                buff.append(applicableRes.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckRollbackable\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "All the actions of the given patches are rollbackable.");
        }

        if (Rules.OUIRead_continue())
        {
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckPatchRollbackDependents\" ...");
            String oneOffIDs[];
            // IDs are kept in the same order as rbPatchObjects.
            oneOffIDs = new String[rbPatchObjects.length];
            for(int i=0; i < rbPatchObjects.length; i++)
                oneOffIDs[i] =  rbPatchObjects[i].getPatchID();
            PrereqResult result = PrereqAPI.checkPatchRollbackDependents(oracleHomePath, oneOffIDs);
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_PATCH_ROLLBACK_DEPENDENTS,
                                              result);
            if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
               || result.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                OPatchStateManagerFactory.getInstance().setErrorCode(43);
                buff = new StringBuffer("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
                buff.append(result.toString());
                OLogger.println(buff.toString());
                PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchRollbackDependents\" failed.");
                throw pe;
            }
            OLogger.log(OLogger.FINE, "All the required patch(es) are present in the Oracle Home.");

            // superset-subset check only for patching model 2
            int patchingModel = PatchingModel.returnModelCode(oracleHomePath);
            // The superset check runs only for model code 2. Its result is not added to the
            // report.
            if(patchingModel == 2){
                result = PrereqAPI.checkSupersetRollbacks(oracleHomePath, rbOneOffs);
                if(result.getResult() == PrereqResult.ExecuteStatus.NOT_EXECUTED
                   || result.getResult() == PrereqResult.ExecuteStatus.FAILED)
                {
                    OPatchStateManagerFactory.getInstance().setErrorCode(43);
                    buff = new StringBuffer("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
                    buff.append(result.toString());
                    OLogger.println(buff.toString());
                    PrereqFailedException pe = new PrereqFailedException("Prerequisite check \"CheckPatchSupersetRollbacks\" failed.");
                    throw pe;
                }
                OLogger.log(OLogger.FINE, "There are no superset - subset combinations to be rolled back.");
            }
        }

        // check if OPatch version is above minimum version
        // required by the patch in all rollback sessions

        OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");

        PrereqResult pr = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, rbPatchObjects);
        OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION,
                                          pr);
        // Only FAILED stops here. NOT_EXECUTED falls into the else branch and is logged as passed,
        // unlike the checks above.
        if (pr.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
             OPatchStateManagerFactory.getInstance().setErrorCode(31);
             buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
             buff.append(pr.toString());
             OLogger.println(buff.toString());
             throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
        } else{
            OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
        }

        // launch out of place OPatch when requested, outside SDK mode and only in OPatch cmd line mode
        if( !OPatchEnv.isOPatchSDKMode() &&
            OLogger.isOPatchCmdLineMode() &&
            OPatchEnv.getOOPStatus() &&
            !OPatchEnv.isRestarted() &&
            ! PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow())
            ){

            try {
                // Console output is switched on so the banner and start messages are shown.
                OLogger.enableConsoleOutput();
                OLogger.printlnOnConsole(
                            "\n--------------------------------------------------------------------------------"
                );

                // Only "OOP_cmd" and "OOP_prereq" print a start message; any other mode goes
                // straight to the launch.
                if( OPatchEnv.getOOPStartMode().equals("OOP_cmd")){
                    OLogger.printlnOnLog(OLogger.INFO, "Rollback:Lanching oop by -oop option");

                    OLogger.printlnOnConsole("Start OOP by -oop cmd.");
                } else if( OPatchEnv.getOOPStartMode().equals("OOP_prereq") ){
                    OLogger.printlnOnConsole( "Start OOP by Prereq process." );
                }

                OLogger.printlnOnConsole("Launch OOP...\n");

                //launch OOP
                OPatchOOPHelper.launchOOP();
            } catch (IOException e) {
                throw new PrereqFailedException("Errors occured while launching OOP.",e);
            }catch (OPatchRestartException e){
                try {
                    OPatchOOPHelper.invokeOPatch(
                            e.getTempOracleHome(),
                            e.getTempOpatchHome(),
                            e.getTempJavaHome(),
                            Arrays.asList(OPatchOOPHelper.getArgs() ));
                    // This process exits with 0 after handing over, so it never goes on with the
                    // rollback itself.
                    OPatch.exit(0);
                } catch (IOException e1) {
                    throw new PrereqFailedException("Errors occured while launching OOP.",e1);
                }
            }
        }
    }


    /**
     * Checks the online patches against the SIDs they were applied on and
     * returns a message for each patch whose given SIDs differ from the applied ones.
     */
    private static String checkIfSidAdditionForOnlinePatches(PatchObject[] apPatchObjects,HashSet sidInfo, OneOffEntry[] oneoffs,String oracleHomePath){

        StringBuffer consMessage = new StringBuffer("");
        StringBuffer buff = new StringBuffer();
        String invokeUtil = "enableOnlinePatch";

        // get online property of just applied patches.
        Properties onlineProp = getOnlinePropertyFromFile(oracleHomePath);

        // Without an online property file there is nothing to compare against, so the result is an
        // empty string.
        if(onlineProp == null ){
            return consMessage.toString();
        }

        // check if given set of sid for rollback are added on top of already existing set of sid present on disk for online patches
        for(int i=0; i < apPatchObjects.length; i++)
        {
            //Logic - check if ONLINE flag is set
            // if yes check, -sid is passed or not -> if yes then check if properties match with set of sids passed
            if( apPatchObjects[i].isOnlinePatch() ){
                for(int j=0;oneoffs!=null && j < oneoffs.length; j++){
                    // Only online patches that also appear in oneoffs, matched by cooked patch ID,
                    // are compared.
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String patchID = apPatchObjects[i].getPatchID();
                        StringBuffer sidKey = new StringBuffer(patchID);
                        sidKey.append("_ONLINE_SID");

                        // get target SID for online patches and get actual applied SID.
                        String appliedSid = onlineProp.getProperty(sidKey.toString());
                        // A missing property counts as no applied SIDs, which produces no message
                        // below.
                        if(appliedSid == null){
                            appliedSid = "";
                        }

                        // set to store all applied sid information
                        HashSet applySet = new HashSet();

                        if( appliedSid != null){
                            // Applied SIDs are comma-separated. StringTokenizer drops empty
                            // tokens, so "S1,,S2" gives {S1, S2}. Blanks are not trimmed, so "S1,
                            // S2" gives " S2".
                            StringTokenizer strTok = new StringTokenizer(appliedSid, ",");
                            while (strTok.hasMoreTokens())
                            {
                                String temp = strTok.nextToken();
                                applySet.add(temp);
                            }
                        }
                        // if all valid sid are same as applied sid then no error
                        if( sidInfo.size() == 0 || sidInfo.equals(applySet) || applySet.size() == 0){
                        } else {
                            buff = new StringBuffer(OLogger.getString( "OUI-67288", new Object[]{apPatchObjects[i].getPatchID(),appliedSid,invokeUtil}));
                            consMessage.append(buff);
                            consMessage.append("\n");
                        }
                    }
                }
            }
        }
        // Returns one message per mismatching patch, each ending in a newline, or an empty string
        // if none.
        return consMessage.toString();
    }


    /**
     * Checks the SQL patches against the SIDs they were applied on and
     * returns a message for each patch whose given SIDs differ from the applied ones.
     */
    private static String checkIfSidAddtionForSqlPatches(PatchObject[] apPatchObjects,HashSet sidInfo, OneOffEntry[] oneoffs,String oracleHomePath){

        StringBuffer consMessage = new StringBuffer("");
        StringBuffer buff = new StringBuffer();
        String invokeUtil = "applySql";
        // check if given set of sid for rollback are already present as part of existing set , do not allow extra set of sid.
        if( !OPatchEnv.isRunSql()){
            return consMessage.toString();
        }

        for(int i=0; i < apPatchObjects.length; i++)
        {
            //Logic - check if SQLs are related to actions
            if( apPatchObjects[i].isSqlRelatedActions() ){
                for(int j=0;oneoffs!=null && j < oneoffs.length; j++)
                {
                    if(oneoffs[j].getCookedPatchID().equals(apPatchObjects[i].getCookedPatchID()))
                    {
                        String sqlPropertyFile = OPatchEnv.getSqlPropertyFilePath(oracleHomePath,apPatchObjects[i].getCookedPatchID());
                        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFile);
                        // A missing or unreadable SQL property file means this patch produces no
                        // message.
                        if(Files.exists(f) &&
                           Files.isReadable(f)){
                            // get property details of the patch from OH
                            Properties p = getSqlPropertyFromFile(oracleHomePath,apPatchObjects[i].getCookedPatchID());
                            if( p == null ){
                                // Leaves only the oneoff loop for this patch; the remaining
                                // patches are still checked.
                                break;
                            }

                            // Boolean.valueOf yields true only for "true" in any case; a missing
                            // RUNSQL key counts as false.
                            boolean sqlpropValue = Boolean.valueOf(p.getProperty("RUNSQL"));
                            if( sqlpropValue ){
                                // check if user has passed sid and it differs from the sid passed in install time
                                String appliedSid = p.getProperty("SID");
                                if(appliedSid == null){
                                    appliedSid = "";
                                }

                                // set to store all applied sid information
                                HashSet applySet = new HashSet();

                                StringTokenizer strTok = new StringTokenizer(appliedSid, ",");
                                while (strTok.hasMoreTokens())
                                {
                                    String temp = strTok.nextToken();
                                    applySet.add(temp);
                                }
                                // Unlike the online-patch variant, an empty applied set is not
                                // exempt. If the SID property is missing and sidInfo is {S1}, a
                                // message is produced.
                                if( sidInfo.size() == 0 ||
                                    sidInfo.equals(applySet) ){
                                } else {
                                    buff = new StringBuffer(OLogger.getString( "OUI-67288", new Object[]{apPatchObjects[i].getPatchID(),appliedSid,invokeUtil}));
                                    consMessage.append(buff);
                                    consMessage.append("\n");
                                }
                            }
                        }
                    }
                }
            }
        }
                    return consMessage.toString();
                    }

}
