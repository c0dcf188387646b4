package oracle.opatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper
{

    /* Returns true if s1 >= s2 and false otherwise
     * Assuming X.Y.Z format
     */
    private static boolean compareVersion(String s1, String s2) throws Exception
    {
        if(s1 == null || s1.trim().length() == 0)
            throw new Exception("Current OPatch version is invalid.");
        // No required version means the requirement is met.
        if(s2 == null || s2.trim().length() == 0)
            return true;
        String[] va1 = s1.split("\\.");
        String[] va2 = s2.split("\\.");
        int min = (va1.length < va2.length) ? va1.length : va2.length;
        for(int i=0;i<min;i++){
            int x = Integer.parseInt(va1[i]);
            int y = Integer.parseInt(va2[i]);
            if(x>y){
                return true;
            }else if(x<y){
                return false;
            }
        }
        return  (va1.length >= va2.length)?true:false;
    }

    public static void checkMinOPatchVersions(PatchObject[] patchObjects)
        throws RuntimeException
    {
        checkMinOPatchVersions(patchObjects, OPatchEnv.getCallerVersion());
    }

    public static void checkMinOPatchVersions(PatchObject[] patchObjects,
                                              String rawCurVersion)
        throws RuntimeException
    {

        StringBuffer buff = new StringBuffer
            ("OPatchSessionHelper::checkMinOPatchVersions()");
        OLogger.debug(buff);

        if(patchObjects == null){
            throw new RuntimeException("Got null array of Patch Objects"+
                                       " as input");
        }

        String [] patchIDs = new String[patchObjects.length];
        String [] minVersions = new String [patchObjects.length];
        long [] longVal = new long[patchObjects.length];
        StringBuffer sb = null;
        String [] versionList = new String[patchObjects.length];


        StringBuffer requiredVersions = new StringBuffer();
        for(int i=0;i < patchObjects.length; i++){
            if(null == patchObjects[i]){
                throw new RuntimeException("\nGot a null patch object");
            }
            patchIDs[i] = patchObjects[i].getPatchID();
            String minOPatchVersion = patchObjects[i].getPatchInventory().
                getMinOPatchVersion();
            versionList[i] = minOPatchVersion;
            // A patch without a minimum version is kept as "" and later passes compareVersion, so
            // it never fails this check.
            if(minOPatchVersion == null || minOPatchVersion.equals("")){
                minVersions[i] = "";
                continue;
            }
            minVersions[i] = minOPatchVersion.replaceAll("\\.","");

            try{
                long x = Long.parseLong(minVersions[i]);
                longVal[i] = x;
            }catch (NumberFormatException e){
                OLogger.printStackTrace(e);
                RuntimeException rt =  new RuntimeException("\nPatch ID " +
                                             patchIDs[i] +
                                             " has an invalid" +
                                             " minimum OPatch version.", e);
                // Replaces the wrapper's stack trace with the cause's, so the logged trace points
                // at the parse failure rather than this rethrow.
                rt.setStackTrace(e.getStackTrace());
                throw rt;
            }

            requiredVersions.append("Patch ").append(patchIDs[i]);
            requiredVersions.append(" requires OPatch version ");
            requiredVersions.append(minOPatchVersion).append(".\n");
        }

        /* Get current Version */

        String curVersion = rawCurVersion.replaceAll("\\.", "");

        try{
            // Only validates that the current version is digits and dots; the parsed value is
            // discarded.
            Long.parseLong(curVersion);
        }catch(NumberFormatException e){
            OLogger.printStackTrace(e);
            RuntimeException rt =  new  RuntimeException("\nCurrent OPatch" +
                                                  " version is invalid.", e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }

        boolean errFlag = false;

        // Failing IDs are added to the shared prereq list before the exception below is thrown, so
        // callers can still read which patches failed.
        List<String> failedPatches = PrereqAPI.getFailedPatches();
        // Every patch is checked before throwing, so the message lists all failing patches, not
        // just the first.
        for (int i = 0; i < minVersions.length; i++){
            try{
                if(!compareVersion(rawCurVersion,versionList[i])){
                    if(sb == null){
                        sb = new StringBuffer("\n");
                    }else{
                        sb.append("\n");
                    }
                    sb.append("Patch ").append(patchIDs[i]);
                    sb.append(" requires OPatch version ");
                    sb.append(versionList[i]);
                    sb.append(" or later.");

                    failedPatches.add(patchIDs[i]);
                    errFlag = true;
                }
            }catch(Exception e){
                OLogger.printStackTrace(e);
                RuntimeException rt =  new  RuntimeException("\nError while" +
                                                  " comparing the versions.", e);
                rt.setStackTrace(e.getStackTrace());
                throw rt;
            }
        }

        if (errFlag) {
            StringBuffer err = new StringBuffer("\n\n");
            err.append("The OPatch being used is version ");
            err.append(rawCurVersion).append(" while ");
            err.append("the following patch(es) require higher versions: ").
                append(sb.toString()).append("\n");
            err.append("Please download the latest OPatch from My Oracle " +
                       "Support.\n");
            throw new RuntimeException(err.toString());
        }
    }

    /**
     *  This method calls BSU to see which WLS patches are installed, for
     *  patches that list WLS patches as prerequisites.
     */
    public static void getWlsPatchProfile(PatchObject[] patchObjects)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getWlsPatchProfile()");
        OLogger.debug(buff);

        if(patchObjects == null){
            throw new RuntimeException("Got null array of Patch Objects as input.");
        }

        boolean errFlag = false;

        boolean isWLS = false;
        buff = new StringBuffer(" ");
        StringBuffer errBuff = new StringBuffer();

        //get patches which list weblogic prereq patches
        for (int i=0; i < patchObjects.length; i++){
            if(null == patchObjects[i]){
                throw new RuntimeException("\nGot a null patch object");
            }
            if (patchObjects[i].hasWlsPrereqOneOffs()) {
                isWLS = true;
                buff.append((patchObjects[i].getPatchID() + " "));
            }
        }

        //If there are no patches which list WLS patches
        //as prereqs, no further action required.
        if (!isWLS) {
            return;
        }

        String bsuCommand = OPatchEnv.getBsuCommandPath();
        Path bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);

        // The command must exist and be a regular file; a missing or directory path falls through
        // to the error or prompt path.
        if (bsuFile == null || !Files.exists(bsuFile) || Files.isDirectory(bsuFile)) {

            errBuff.append("\nThe following patch(es) lists WLS patch(es) as prerequisites. ").append("\n");
            errBuff.append("\""+buff.toString() +"\"");

            // Silent mode cannot prompt, so a missing bsu command is fatal here.
            if (OPatchEnv.isSilent()) {
                errBuff.append(OLogger.getString("OUI-67611"));
                throw new RuntimeException(errBuff.toString());
            } else {
                //ask for a home with a usable bsu command until one is given or the user gives up
                OLogger.printlnOnLog(OLogger.INFO, errBuff.toString());
                errBuff = new StringBuffer(OLogger.getString("OUI-67610"));

                while (true) {
                    OLogger.println(errBuff.toString());
                    BufferedReader stdin = new BufferedReader(
                            new InputStreamReader(System.in));
                    try {
                        String input = "";
                        input = stdin.readLine();
                        input = input.trim();
                        // The user types a home directory; the bsu command path is derived from it
                        // and rechecked on every pass.
                        bsuCommand = OPatchEnv.getBsuCommandPath(input);

                        bsuFile = WrapperFactory.getNioServiceWrapper().getPath(bsuCommand);
                        if (bsuFile == null || !Files.exists(bsuFile) || Files.isDirectory(bsuFile)) {
                            OLogger.println(OLogger.getString("OUI-67609", new Object[]
                                            {input, "(y|n)"}));
                            String yesNo = stdin.readLine();
                            yesNo = yesNo.trim();
                            // Only "y" or "Y" asks again; any other answer aborts the session.
                            if (!yesNo.equals("y") && !yesNo.equals("Y")) {
                                throw new RuntimeException(OLogger.getString("OUI-67611"));
                            }
                        } else {
                            // The accepted home is stored so the later OUI-67608 message and any
                            // other caller see the user's choice.
                            OPatchEnv.setBeaHome(true);
                            OPatchEnv.setBeaHomePath(input);
                            break;
                        }
                    } catch(IOException e){
                        OLogger.printStackTrace(e);
                        RuntimeException rt =  new RuntimeException(e.getMessage(), e);
                        rt.setStackTrace(e.getStackTrace());
                        throw rt;
                    }
                }
            }
        }

        StringBuffer completeCmd = new StringBuffer(bsuCommand);
        completeCmd.append(" ").append("-report");
        String profileMask = OPatchEnv.getProfileMask();
        if (profileMask != null && !profileMask.equals("")) {
            completeCmd.append(" ").append("-profile_mask=").append(profileMask);
        }
        String[] cmd = new String[1];
        String runDir = OPatchEnv.getBsuCommandDirectoryPath();

        if(OPatchEnv.isWindows()) {
            // On Windows the whole command line is handed to cmd /C in one quoted string;
            // elsewhere it is passed as a single element unchanged.
            cmd[0] = "cmd /C \"" + completeCmd.toString() + "\"";
        }else{
            cmd[0] = completeCmd.toString();
        }

        SystemCall.ExecReturn ret = null;
        // Report mode only prints the command and returns without running bsu, so the WLS one-off
        // list is not set.
        if (OPatchEnv.isReport()) {
            OLogger.println("[Report: Skip calling \"" + cmd[0] + "\" under \"" + runDir + "\"]");
            return;
        } else {
            OLogger.printlnOnLogAndVerbose("Invoking \"" + cmd[0] + "\" under \"" + runDir + "\"");
        }
        OLogger.println(OLogger.getString("OUI-67608", new Object[]
                        {OPatchEnv.getBeaHomePath()}));

        ret = SystemCall.runtimeExec (cmd, runDir);

        try{
            String bsuOutput = ret.getNormalMessage();
            String delimiter = "\n";
            String[] tokens = bsuOutput.split(delimiter);
            String patchIDStr = "Patch ID";
            String patchsetIDStr = "Patch Set ID";
            ArrayList wlsOneoffs = new ArrayList();

            OLogger.justlog(OLogger.INFO, bsuOutput);

            if (tokens != null) {
                for (int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    if (token != null) {
                        // Matches report lines such as "Patch ID.......X" where a run of dots
                        // separates label from value. The trailing \s* also absorbs a '\r' left by
                        // splitting CRLF output on '\n'.
                        Pattern p1 = Pattern.compile("\\s*" + patchIDStr+"\\.+\\s*\\S+\\s*");
                        Pattern p2 = Pattern.compile("\\s*" + patchsetIDStr+"\\.+\\s*\\S+\\s*");
                        Matcher m1 = p1.matcher(token);
                        Matcher m2 = p2.matcher(token);
                        if(m1.matches() || m2.matches()){
                            // Splitting on dot runs turns "  Patch ID......X" into ["  Patch ID",
                            // "X"]. The label piece is skipped by the trimmed comparison, so only
                            // the value becomes a WLSPatch.
                            String[] partStr = token.split("\\.+");
                            for(int j=0; partStr != null && j < partStr.length; j++){
                                if (partStr[j]!= null && !(partStr[j].trim().equals(patchIDStr)) &&
                                    !(partStr[j].trim().equals(patchsetIDStr))) {
                                    if(m1.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patch found in WLS home is : " +
                                                                 partStr[j].trim());
                                    } else if(m2.matches()) {
                                        OLogger.printlnOnLogAndVerbose("Patchset found in WLS home is : " +
                                                                 partStr[j].trim());
                                    }
                                    WLSPatch wp = new WLSPatch(partStr[j].trim(), true);
                                    wlsOneoffs.add(wp);
                                }
                            }
                        }
                    }
                }
            }
            // Replaces the recorded list even when no matching line was found, so it holds an
            // empty list rather than a previous result.
            OPatchEnv.setWlsPrereqOneOffsList (wlsOneoffs);

        }catch(Exception e){
            OLogger.printStackTrace(e);
            RuntimeException rt =  new RuntimeException(e.getMessage(), e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        }
    }

    public static void writeRecordedEntries(Path interimInvObj,
                                           String session,
                                           IIPMReadServices readServices)
    {
        // A null target path makes this a no-op.
        if(null == interimInvObj){
            return;
        }

        // Entries are written only when the inventory is loaded or locked; otherwise nothing is
        // written.
        if(!readServices.isInventoryLoaded()){
            if(!readServices.isLocked()){
                return;
            }
        }

        BufferedWriter fw = null;
        BufferedWriter interimWrite =null;
        try{
             // Opened with default options, so an existing file is truncated and rewritten.
             fw = Files.newBufferedWriter(interimInvObj, Charset.forName("UTF-8"));
             interimWrite = new BufferedWriter(fw);

            // write comment
             String comment = "# "+ session + ": list of patches installed in Oracle Home.\n";
             interimWrite.write(comment);

            OneOffEntry[]  installedOneOffs = readServices.getInstalledPatches();

            for(int i =0; i < installedOneOffs.length;i++){
                StringBuffer line = new StringBuffer();
                OneOffEntry po  = installedOneOffs[i];

                String id = po.getID();
                // Each line has the form "<id>:recorded:<bug>,<bug>", e.g. "123:recorded:45,67". A
                // patch with no bugs gives "123:recorded:".
                line.append(id).append(":recorded:");
                String [] bugs = po.getBugIDsFixed();
                for(int j=0;j < bugs.length;j++){
                    String bID = bugs[j];
                    line.append(bID);
                    if(j < bugs.length - 1){
                        line.append(",");
                    }
                }
                line.append("\n");
                interimWrite.write(line.toString());
                interimWrite.flush();
            }
            interimWrite.close();
            fw.close();
        }catch(Exception e){
            OLogger.printStackTrace(e);
        }
     }


    public static void validateOCMOption(String oracleHomePath,
                                         IIPMReadServices readServices) 
                                         throws OCMException
    {
        StringBuffer buff = new StringBuffer("OPatchSesionHelper::validateOCMOption()");
        OLogger.debug(buff);
        if (OPatchEnv.isOPatchSDKMode()) {
            OLogger.justlog(OLogger.INFO, "OCM validation is skipped for SDK mode.");
            return;
        }
        // we skip ocm validation for snowball patching model.
        int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
        if(homePatchingModel == 2) {
            OLogger.justlog(OLogger.INFO, "OCM validation is skipped for 'snowball' OH model.");
            return;
        }

        // First-level validation applies only in silent mode without an OCM response file, outside
        // report mode and when EM OCM skip is off. EBS homes are excluded as decided below.
        boolean shouldValidateFirstLevel = OPatchEnv.isSilent() && !OPatchEnv.isOCMResponseFile() &&
            !OPatchEnv.isReport() && !OPatchEnv.isEmOcmSkip();
        if (!Rules.shouldDoMiddlewareHomeOCM()) {
            shouldValidateFirstLevel = shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);
        } else {
            if (SCM.needToConfigureOHInMiddleware(readServices)) {
                shouldValidateFirstLevel = shouldValidateFirstLevel && !SCM.isEBSHome(oracleHomePath);
            }
        }
        if (shouldValidateFirstLevel) {
            String runningDir = System.getProperty("OPatch.RUNNING_DIR");
            boolean shouldValidateSecondLevel = true;
            if (!Rules.shouldDoMiddlewareHomeOCM()) {
                shouldValidateSecondLevel = shouldValidateSecondLevel &&
                !(SCM.isInstalled(oracleHomePath)) || !SCM.isConfigured(oracleHomePath);
            } else {
                String parentCCR = OPatchEnv.getMiddlewareHome() + File.separator + "utils";
                shouldValidateSecondLevel = shouldValidateSecondLevel &&
                !(SCM.isInstalled(parentCCR)) || !SCM.isConfigured(parentCCR);
                // The middleware-level OCM is already set up, so the decision falls back to this
                // Oracle home when it must be configured inside the middleware.
                if (!shouldValidateSecondLevel) {
                    //The parent configure has done, should do the OH configure
                    if (SCM.needToConfigureOHInMiddleware(readServices)) {
                        shouldValidateSecondLevel = !(SCM.isInstalled(oracleHomePath)) ||
                            !SCM.isConfigured(oracleHomePath);
                    }
                }
            }
            // Fails only when configuration is still needed and OPatch bundles OCM; the message
            // names the response-file utility to run.
            if (shouldValidateSecondLevel && SCM.isOCMBundledOPatch(runningDir, oracleHomePath)) {
                String utilityPath = SCM.getRespUtilityPath(runningDir);
                buff = new StringBuffer(OLogger.getString("OUI-67300", new Object[]{utilityPath}));
                OCMException re = new OCMException(buff.toString());
                throw re;
            }
        }
    }

    // Begin - initScriptAction,rollbackInitScriptAction
    public static String getInitScriptActionArgument(String patchID)
    {
        // Produces "-apply <patchID> <init options>"; the siblings below differ only in action
        // word and option source.
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    public static String getInitScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getInitopt());
        return tmpSb.toString();
    }

    /**
     * to get the argument passed to the prescript
     * @return the prescript's argument
     */

    public static String getPreScriptActionArgument(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    public static String getPreScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPreopt());
        return tmpSb.toString();
    }

    /**
     * to get the argument passed to the postscript
     * @return the postscript's argument
     */
    public static String getPostScriptActionArgument(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-apply");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForRollBack(String patchID)
    {
        StringBuffer tmpSb = new StringBuffer("-rollback");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }

    public static String getPostScriptActionArgumentForDeploy(String patchID) {
        StringBuffer tmpSb = new StringBuffer("-deploy");
        tmpSb.append(" ").append(patchID).append(" ").append(OPatchEnv.getPostopt());
        return tmpSb.toString();
    }
    // End - initScriptAction,rollbackInitScriptAction


    //Begin, print RAC Node patching information
    //The onlinePatch properties file of each remote node is transferred
    // from that node here, by calling this function recursively per node.
    protected static String getInstancesPatched(String oracleHomePath,
                                                String patchID, boolean install, String nodeName)
    {

      StringBuffer buff = new StringBuffer();
      Properties p = null;
      boolean continueForRAC = true;
      Rac rac  = OPatchExternalFactory.getRac(oracleHomePath);

      //Get Object of Properties
      if(!nodeName.equals("")){
          continueForRAC = false;
          String srcOnlineFile = OPatchEnv.getOnlinePropertyFilePath(oracleHomePath);
          String destOnlineFile="";
          buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath));
          buff.append(File.separator).append(nodeName).append("_")
              .append("OnlinePatch.properties");
          destOnlineFile = buff.toString();
          RacSrvm racSrvm = OPatchExternalFactory.getRacSrvm(oracleHomePath);
          try{
              boolean isFileExists = racSrvm.isFileExistsOnNode( nodeName , srcOnlineFile);
              if(!isFileExists) {
                  // A remote node without the file returns "", which the caller drops from the
                  // combined output.
                  return "";
              } else {
                  racSrvm.transferFileFromNode( nodeName , srcOnlineFile, destOnlineFile);
                  Path f = WrapperFactory.getNioServiceWrapper().getPath(destOnlineFile);
                  p = getOnlinePropertyFromSpecifiedFileObj(f, destOnlineFile);
                  /* delete this file as it is no more needed */
                  boolean ok = Files.deleteIfExists(f);
                  if(!ok){
                      OLogger.printlnOnLog(OLogger.INFO, "Not able to delete file \""
                                             + destOnlineFile + "\"");
                  }
              }
          }catch(Exception e){
              OLogger.printStackTrace(e);
              return "Not able to get Instances patched for this online patch";
          }
      }else{
          p = getOnlinePropertyFromFile(oracleHomePath);
      }

      if(p == null){
          // When installing, a missing properties file is reported as a message; on rollback it
          // yields "".
          if (install){
              return "Not able to get Instances patched for this online patch";
          }else{
              return "";
          }
      }
      StringBuffer sidKey = new StringBuffer(patchID);
      sidKey.append("_ONLINE_SID");

      // SIDs are stored as a comma-separated list under "<patchID>_ONLINE_SID".
      String sids =  p.getProperty(sidKey.toString());
      if(sids == null || sids.equals("")) {
          if(install){
              return "There are no Instances patched for this online patch";
          }else{
              return "";
          }
      }


      ArrayList sidList = new ArrayList();
      ArrayList cleanList = new ArrayList();
      ArrayList finalList = new ArrayList();

      String[] sidStr = sids.split(",");


      for (int i=0; i< sidStr.length; i++){
          sidList.add(sidStr[i]);
      }

      // Line-width budget of 74 columns, seeded with the node name plus ": ". Each new SID adds
      // its length plus 3 for the separator. When the budget is exceeded, that SID starts a new
      // indented line and the count restarts at 0.
      int tempLength = ((nodeName != null)? (nodeName.length() + 2) :0);
      int maxScreenLength = 74;


      for (int j=0; j < sidList.size(); j++){
          String sid = (String)sidList.get(j);
          // Duplicate SIDs are dropped, keeping the first occurrence and its order.
          if (!cleanList.contains(sid)){
              cleanList.add(sid);
              tempLength = tempLength + sid.length();
              if (j != sidList.size()){
                  tempLength = tempLength + 3;
              }

              if (tempLength > maxScreenLength) {
                  buff = new StringBuffer("\n     ");
                  buff.append(sid);
                  sid = buff.toString();
                  tempLength = 0;
              }
              finalList.add(sid);
          }
      }

      // ArrayList.toString yields "[a, b]". Swapping the brackets for spaces and trimming leaves
      // "a, b", and any line breaks inserted above are kept.
      String returnList = finalList.toString();

      returnList = returnList.replace('[', ' ');
      returnList = returnList.replace(']', ' ');
      returnList = returnList.trim();

      if(!nodeName.equals("")){
          buff = new StringBuffer(nodeName);
          buff.append(": ").append(returnList);
          returnList = buff.toString();
      }

      if (!continueForRAC){
          return returnList;
      }

      Rac.RacType racType = null;
      IIPMReadServices readServices = null;
      try{
          readServices = PrereqSession.getReadServices(oracleHomePath);
          racType = rac.getInstance(readServices);
      }catch(RuntimeException e){
          OLogger.printStackTrace(e);
          return returnList;
      }catch(Throwable t){
          OLogger.printStackTrace(t);
          return returnList;
      }

      // Without multi-node RAC the local list is returned without a node prefix.
      if ((racType == Rac.RacType.NO_RAC) ||(racType == Rac.RacType.SINGLE_NODE)) {
          return returnList;
      }else{
          // Multi-node output has the form "<local>: sids", followed by one indented line per
          // remote node that reported instances.
          String [] remoteNodes = racType.getRemoteNodes();
          buff = new StringBuffer(racType.getLocalNode());
          buff.append(": ").append(returnList);

          for (int i = 0; (remoteNodes!=null) && i < remoteNodes.length;i++){
              String rNodesOnlineInfo = getInstancesPatched(oracleHomePath, patchID,
                                                            install, remoteNodes[i]);
              if((rNodesOnlineInfo != null) && !rNodesOnlineInfo.equals("") ) {
                  buff.append("\n     ").append(rNodesOnlineInfo);
              }
          }
          returnList = buff.toString();
      }
      return returnList;
    }
  //End, print RAC Node patching information
}
