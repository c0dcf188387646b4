package oracle.opatch.ipm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import oracle.opatch.OPatchEnv;
import oracle.opatch.StringResource;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiii.OiiiInstallAreaControl;
import oracle.sysman.oii.oiix.OiixFunctionOps;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * This class provides some IPM related auxiliary functions
 *
 */


public class IPMAuxServices implements IIPMAuxServices
{

    private static IPMAuxServices instance = null;
    private static String fileSeparator = File.separator;

    private IPMAuxServices()
    {
    }


    /**
     * Return the single instance of IPMAuxServices
     *
     * @return the single instance of IPMAuxServices
     */
    protected synchronized static IPMAuxServices getInstance()
    {
        // Lazy creation is guarded by the synchronized method, so concurrent callers get the same
        // instance.
        if (instance == null) {
            instance = new IPMAuxServices();
        }

        return instance;
    }


    /**
     * Method to convert <componentName, version, symbolname> pair to library name and the symbol name.
     *
     * @param componentName The name of the component to which a symbol belongs.
     * @param componenentVersion The version/release name of the component to which a symbol belongs
     * @param symbolName The name of the symbol
     * @return always null, not implemented yet
     **/
    public String[] symbolResolve(String componentName, String componenentVersion, String symbolName)
    {
        //not implemented yet
        return null;
    }


    /**
     * @return always null, not implemented yet
     */
    public String getCentralInventoryLocation()
    {
        //not implemented yet
        return null;
    }

    /**
     * If the Oracle home path provided is listed in the inventory then reconfiguing at this Oracle home path.
     * <br>
     * If the oracle home path is not registered, then it registers the oracle home with the given oracle home path.
     *
     * @param oracleHomePath Oracle Home Path
     * @param oracleHomeName Translated Oracle Home Name
     * @param strArgs Additional arguments appended to the attach command
     */
    public void attachHome(String oracleHomePath, String oracleHomeName, String strArgs)
    {
        OiixFunctionOps.explodeString(strArgs, " ");

        int retry = OPatchEnv.getRetry();
        int delay = OPatchEnv.getDelay();
        boolean isRetry = OPatchEnv.isRetry();

        if (isRetry) {
            OLogger.debug("IPMAuxServices::attachHome() will retry " + retry + "  times with " +
                          delay + " second(s) interval.");
        }
        else {
            OLogger.debug("IPMAuxServices::attachHome() has no retry.");
        }
        int count = 0;
        long startTime = System.currentTimeMillis();
        int maxWait = OPatchEnv.getMaxLockingWait();
        while (true) {
            try {
                count++;
                OLogger.debug("IPMAuxServices::attachHome() try round # " + count);

                boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
                boolean isEnabledForAttachHome = true;
                IIPMRWServices rwServices = IPMRWServices.getInstance();
                boolean wasInvLocked = false;
                try {
                    // Console output is silenced while the external command runs. This flag is the
                    // only record of whether it has to be turned back on in the finally block.
                    if (!isConsoleOutputDisabled) {
                        // console output not disable,
                        // disable it
                        OLogger.disableConsoleOutput(false);
                        isEnabledForAttachHome = false;
                    }

                    // release lock before attach home if currently holding one
                    wasInvLocked = rwServices.isLockedAsRW();
                    // The read-write inventory lock is released before the external installer
                    // runs, because that separate process must update the same inventory. The flag
                    // records whether the lock has to be restored afterwards.
                    if (wasInvLocked) {
                        rwServices.release();
                    }

                    runAttachCmd(oracleHomePath, oracleHomeName, strArgs);
                }
                finally {
                    // Console output is turned back on only if this method turned it off, so a
                    // caller that had already disabled it keeps it disabled.
                    if (!isEnabledForAttachHome) {
                        OLogger.enableConsoleOutput(false);
                    }
                    if (wasInvLocked) {
                        // The inventory lock is taken again after the attach command, whether it
                        // succeeded or threw, so the caller holds the same read-write lock it held
                        // on entry.
                        rwServices.lock(oracleHomePath);
                    }
                }

                // if attach home succeed, break out of the retry loop
                break;
            }
            catch (Throwable t) {
                if (isRetry) {
                    // Each failure uses up one retry, so the configured retry count allows that
                    // many extra attempts after the first one. Once the count drops below zero,
                    // the last failure is rethrown as a RuntimeException carrying only its
                    // message, with the original stack trace copied over.
                    if ((--retry) < 0){
                        isRetry = false;

                        RuntimeException re = new RuntimeException(t.getMessage());
                        re.setStackTrace(t.getStackTrace());
                        throw re;
                    }
                    else{
                        long now = System.currentTimeMillis();
                        // Elapsed time is counted from the first attempt, not the latest one. For
                        // example, with a 30 second delay and a maxWait of 120, the check sees
                        // about 0, 30, 60, 90 and then 120 seconds, and gives up at 120 even if
                        // retries remain.
                        int differenceInSeconds = (int)((now-startTime) / 1000);
                        OLogger.debug("  attachHome starts at " + startTime +", now is " + now + ", " +
                                      differenceInSeconds + " second(s) has passed.");
                        //If maxLockingWait have reached, time to give up!
                        if (differenceInSeconds >= maxWait){
                            String log = "Cannot attach Oracle Home. Total retry time has exceeded " + maxWait + " second(s) allowed.";
                            RuntimeException re = new RuntimeException(log);
                            re.setStackTrace(t.getStackTrace());
                            OLogger.debug(log + " attachHome started at " + startTime +" and now is " + now +
                                          "(" + differenceInSeconds + " second(s) has passed)");
                            throw re;
                        }

                        OLogger.printlnOnLog("OPatch will sleep for some time, before re-trying to attach Oracle Home");

                        try {
                            OLogger.debug("IPMAuxServices::attachHome() failed.  Will sleep for " + delay + " second(s).");
                            // The delay is configured in seconds and converted to milliseconds
                            // here. An interrupt during the sleep is ignored, so the loop simply
                            // goes on to the next attempt.
                            Thread.sleep(delay * 1000);
                        }
                        catch (InterruptedException x) {
                        }
                    }
                }
                else {
                    // Without retry, the first failure is wrapped and rethrown with its original
                    // cause and stack trace.
                    RuntimeException re = new RuntimeException(t.getMessage(), t);
                    re.setStackTrace(t.getStackTrace());
                    throw re;
                }
            }
        }   // retry while loop
    }

    /**
     * If the Oracle home path provided is listed in the inventory then deattach.
     * <br>
     * If the oracle home path is not registered, then it is a no op
     *
     * @param oracleHomePath Oracle Home Path
     * @param oracleHomeName Translated Oracle Home Name
     * @param strArgs Additional arguments appended to the detach command
     */
    public void detachHome(String oracleHomePath, String oracleHomeName, String strArgs)
    {
        OiixFunctionOps.explodeString(strArgs, " ");

        int retry = OPatchEnv.getRetry();
        int delay = OPatchEnv.getDelay();
        boolean isRetry = OPatchEnv.isRetry();

        if (isRetry) {
            OLogger.debug("IPMAuxServices::detachHome() will retry " + retry + "  times with " +
                          delay + " second(s) interval.");
        }
        else {
            OLogger.debug("IPMAuxServices::detachHome() has no retry.");
        }

        int count = 0;
        long startTime = System.currentTimeMillis();
        int maxWait = OPatchEnv.getMaxLockingWait();
        while (true) {
            try {
                count++;
                OLogger.debug("IPMAuxServices::detachHome() try round # " + count);

                boolean isConsoleOutputDisabled = OLogger.isConsoleOutputDisabled();
                boolean isEnabledForDetachHome = true;
                IIPMRWServices rwServices = IPMRWServices.getInstance();
                boolean wasInvLocked = false;
                try {
                    if (!isConsoleOutputDisabled) {
                        // console output not disable,
                        // disable it
                        OLogger.disableConsoleOutput(false);
                        isEnabledForDetachHome = false;
                    }

                    // release lock before detach home if currently holding one
                    wasInvLocked = rwServices.isLockedAsRW();
                    // The inventory lock is released before the detach command, so the external
                    // process can write the inventory.
                    if (wasInvLocked) {
                        rwServices.release();
                    }

                    runDetachCmd(oracleHomePath, oracleHomeName, strArgs);
                }
                finally {
                    // Output is re-enabled only if this method disabled it.
                    if (!isEnabledForDetachHome) {
                        OLogger.enableConsoleOutput(false);
                    }
                }

                // if detach home succeed, break out of the retry loop
                break;
            }
            catch (Throwable t) {
                if (isRetry) {
                    // Each failure uses up one retry. When the count falls below zero, the last
                    // error is rethrown with its message and stack trace.
                    if ((--retry) < 0){
                        isRetry = false;

                        RuntimeException re = new RuntimeException(t.getMessage());
                        re.setStackTrace(t.getStackTrace());
                        throw re;
                    }
                    else{
                        long now = System.currentTimeMillis();
                        // Elapsed seconds are measured from the first attempt, so the total wait
                        // across all retries is capped by maxWait.
                        int differenceInSeconds = (int)((now-startTime) / 1000);
                        OLogger.debug("  detachHome starts at " + startTime +", now is " + now + ", " +
                                      differenceInSeconds + " second(s) has passed.");
                        //If maxLockingWait have reached, time to give up!
                        if (differenceInSeconds >= maxWait){
                            String log = "Cannot detach Oracle Home. Total retry time has exceeded " + maxWait + " second(s) allowed.";
                            RuntimeException re = new RuntimeException(log);
                            re.setStackTrace(t.getStackTrace());
                            OLogger.debug(log + " detachHome started at " + startTime +" and now is " + now +
                                          "(" + differenceInSeconds + " second(s) has passed)");
                            throw re;
                        }

                        OLogger.printlnOnLog("OPatch will sleep for some time, before re-trying to detach Oracle Home");

                        try {
                            OLogger.debug("IPMAuxServices::detachHome() failed.  Will sleep for " + delay + " second(s).");
                            // The delay is given in seconds; an interrupted sleep just moves on to
                            // the next try.
                            Thread.sleep(delay * 1000);
                        }
                        catch (InterruptedException x) {
                        }
                    }
                }
                else {
                    // Without retry, the first failure is rethrown wrapped, with its cause and
                    // stack trace kept.
                    RuntimeException re = new RuntimeException(t.getMessage(), t);
                    re.setStackTrace(t.getStackTrace());
                    throw re;
                }
            }
        } // retry while loop
    }


    /**
     * Drops the single instance.
     */
    public static void destroyObject()
    {
        // After this call, the next getInstance call creates a new instance.
        if (instance != null) {
            instance = null;
        }
    }


    /**
     * Builds and runs the attach command for the given home, logging every output line. Throws
     * RuntimeException when both the command and any fallback fail.
     */
    private void runAttachCmd(String oracleHomePath, String oracleHomeName,
                              String strArgs) throws IOException, InterruptedException
    {

        OLogger.printlnOnLog("Run attach command:");
        StringBuilder command = new StringBuilder();

        String invPtrPath =  OPatchEnv.getOracleHome()+ fileSeparator +"oraInst.loc" ;
        String javaHome= System.getProperty("java.home");
        String javaPath= javaHome + fileSeparator + "bin" + fileSeparator +"java";
        // NextGen homes start the launcher jar on the current JVM. Other homes start the platform
        // installer script (setup.exe on Windows, runInstaller elsewhere) and pass the current JRE
        // location through -jreLoc.
        if(OPatchEnv.isNextGen()){
            command.append(javaPath)   ;
            command.append("  -jar "+ OPatchEnv.getOUILocation()+ fileSeparator + "modules" + fileSeparator + "ora-launcher.jar -noconsole -attachHome");
        }
        else if (OPatchEnv.isWindows()) {
            String attachCmdLoc =  OPatchEnv.getOUILocation() + fileSeparator + "bin" + fileSeparator + "setup.exe -noconsole -attachhome ";
            command.append(attachCmdLoc);
            command.append(" -jreLoc "+ javaHome);
        }
        else{
            String attachCmdLoc =  OPatchEnv.getOUILocation() + fileSeparator + "bin" + fileSeparator + "runInstaller -attachhome";
            command.append(attachCmdLoc);
            command.append(" -jreLoc "+ javaHome);
        }
        command.append(" ORACLE_HOME="+oracleHomePath);
        command.append(" ORACLE_HOME_NAME="+oracleHomeName);
        command.append(" -invPtrLoc "+invPtrPath);
        // The extra arguments are appended last and unchanged, and the whole string is split on
        // whitespace before it runs. A path containing spaces would therefore become several
        // arguments.
        command.append(" "+ strArgs);

        OLogger.printlnOnLog(command.toString());

        // The command runs with the installer's bin directory as its working directory, and with
        // the environment inherited from this JVM. Its error output is merged into its standard
        // output, so one read drains both and a full pipe cannot stall it.
        Process process = new ProcessBuilder(command.toString().split("\\s+")).directory(WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOUILocation()+fileSeparator + "bin").toFile()).redirectErrorStream(true).start();

            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = "";
            while ((line = error.readLine()) != null) {
                OLogger.printlnOnLog(line);
            }
        error.close();

        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = input.readLine()) != null) {
            OLogger.printlnOnLog(line);
        }
        // A nonzero exit code is only a failure if no fallback applies. When CAS is supported and
        // the launcher exists under the parent of the OPatch home, the attach is retried with that
        // launcher. Otherwise the error is thrown, which drives the caller's retry loop.
        if (process.waitFor() != 0) {

            // The parent directory of the OPatch home is where the alternative launcher and its
            // parameter file are looked up.
            Path glcmHome = Paths.get(OPatchEnv.getOPatchHome()).getParent();

            if (OPS.INSTANCE.getSupportServices()
                    .isSupport(Feature.CAS)
                  && Files.exists(glcmHome.resolve(StringResource.nextgenOraLauncherPath))) {

                OLogger.printlnOnLog(OLogger.WARNING, "attach command failed ... trying nextgen attach command ");
                runAttachWithNextGenCommand(javaPath, glcmHome, oracleHomePath, oracleHomeName, invPtrPath);

            } else {
                throw new RuntimeException("OPatch failed to attach shadow home.");
            }
            
        }

        // For NextGen, the open inventory session is ended and the install area control is reset
        // after the attach. This step runs whether the attach went through the first command or
        // the fallback. Errors here are printed and do not fail the attach.
        if(OPatchEnv.isNextGen()){
            OUIInventorySession iSession = OUISessionManager.getInventorySession();

            try {
                if (iSession != null) {
                    iSession.endSession();
                }

                    // reset the install area control
                    OiiiInstallAreaControl.reset();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fallback attach, run through the launcher found under the parent of the OPatch home after
     * the usual command has failed.
     */
    private void runAttachWithNextGenCommand(String javaPath, Path glcmHome, String oracleHomePath,
                                             String oracleHomeName, String invPtrPath) {

        OLogger.printlnOnLog(OLogger.WARNING, " Trying to run attach command with nextGen command as original command has failed");

        StringBuilder command = new StringBuilder();

        command.append(javaPath);
        command.append("  -jar " + glcmHome.resolve(StringResource.nextgenOraLauncherPath)
                + " -noconsole -attachHome ");
        command.append(" ORACLE_HOME=" + oracleHomePath);
        command.append(" ORACLE_HOME_NAME=" + oracleHomeName);
        command.append(" -invPtrLoc " + invPtrPath);
        // The fallback attach adds -force and -nogenerateGUID, and reads its parameters from the
        // parameter file next to the launcher.
        command.append(" -force -nogenerateGUID ");
        command.append(" -paramFile " + glcmHome.toString() + File.separator + StringResource.nextgenOraparamIni );

        OLogger.printlnOnLog("Running Command:");
        OLogger.printlnOnLog(command.toString());

        // SystemCall is used here instead of Runtime.exec with a working directory, and its result
        // object decides success.
        SystemCall.ExecReturn ret = SystemCall.runtimeExec(command.toString());
        OLogger.printlnOnLog(ret.toString());

        // A failed fallback ends this attempt with an exception, which the caller's retry loop may
        // catch and retry.
        if (!ret.isOK()) {
            OLogger.printlnOnLog(OLogger.SEVERE, "Attach command was not successful");
            throw new RuntimeException(
                    "ERROR : runAttachWithNextGenCommand() : OPatch failed to attach shadow home.");
        }
    }

    /**
     * Builds and runs the detach command. It is chosen the same way as the attach command, with a
     * fallback to the launcher when CAS is supported.
     */
    private void runDetachCmd(String oracleHomePath, String oracleHomeName,
                              String strArgs) throws IOException, InterruptedException
    {

        OLogger.printlnOnLog("Run detach command:");
        StringBuilder command = new StringBuilder();

        String invPtrPath =  OPatchEnv.getOracleHome()+ fileSeparator + "oraInst.loc" ;
        String javaHome= System.getProperty("java.home");
        String javaPath= javaHome + fileSeparator+ "bin" +fileSeparator+"java";
        if( OPatchEnv.isNextGen()){
            command.append(javaPath);
            command.append("  -jar "+ OPatchEnv.getOUILocation()+ fileSeparator + "modules" + fileSeparator + "ora-launcher.jar -noconsole -detachHome");
        }
        else if (OPatchEnv.isWindows()) {
            String detachCmdLoc =  OPatchEnv.getOUILocation() + fileSeparator + "bin" + fileSeparator + "setup.exe -noconsole -detachhome ";
            command.append(detachCmdLoc);
            command.append(" -jreLoc "+ javaHome);
        }
        else {
            String attachCmdLoc =  OPatchEnv.getOUILocation() + fileSeparator + "bin" + fileSeparator + "runInstaller -detachhome";
            command.append(attachCmdLoc);
            command.append(" -jreLoc "+ javaHome);
        }
        command.append(" ORACLE_HOME="+oracleHomePath);
        command.append(" ORACLE_HOME_NAME="+oracleHomeName);

        // For NextGen homes, the detach command is sent without the inventory pointer and the
        // extra arguments. Only the home path and name are given.
        if(!OPatchEnv.isNextGen()) {
            command.append(" -invPtrLoc "+invPtrPath);
            command.append(" "+ strArgs);
        }
        OLogger.printlnOnLog(command.toString());

        // The command runs from the installer's bin directory and inherits this JVM's environment.
        // Its error output is merged into its standard output, so one read drains both.
        Process process = new ProcessBuilder(command.toString().split("\\s+")).directory(WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getOUILocation()+fileSeparator + "bin").toFile()).redirectErrorStream(true).start();

            BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = "";
            while ((line = error.readLine()) != null) {
                OLogger.printlnOnLog(line);
            }
        error.close();

        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = input.readLine()) != null) {
            OLogger.printlnOnLog(line);
        }
        // On a nonzero exit code, the launcher under the parent of the OPatch home is tried as a
        // fallback, but only when CAS is supported and that file exists. Otherwise the failure is
        // thrown to the retry loop.
        if (process.waitFor() != 0) {

            Path glcmHome = Paths.get(OPatchEnv.getOPatchHome()).getParent();

            if (OPS.INSTANCE.getSupportServices()
                    .isSupport(Feature.CAS)
                    && Files.exists(glcmHome.resolve(StringResource.nextgenOraLauncherPath))) {

                OLogger.printlnOnLog(OLogger.WARNING, "detach command failed ... trying nextgen detach command ");
                runDetachWithNextGenCommand(javaPath, glcmHome, oracleHomePath, oracleHomeName, invPtrPath);

            } else {
                throw new RuntimeException("OPatch failed to detach shadow home.");
            }

        }
    }

    /**
     * Fallback detach, run through the launcher found under the parent of the OPatch home.
     */
    private void runDetachWithNextGenCommand(String javaPath, Path glcmHome, String oracleHomePath,
                                             String oracleHomeName,  String invPtrPath) {

        OLogger.printlnOnLog(OLogger.WARNING, " Trying to run Detach command with nextGen command as original command has failed");

        StringBuilder command = new StringBuilder();

        command.append(javaPath);
        command.append("  -jar " + glcmHome.resolve(StringResource.nextgenOraLauncherPath)
                + " -noconsole -detachHome ");
        command.append(" ORACLE_HOME=" + oracleHomePath);
        command.append(" ORACLE_HOME_NAME=" + oracleHomeName);
        // The fallback detach takes only the home path, the home name and the parameter file. The
        // inventory pointer path it receives is not put on the command line.
        command.append(" -paramFile " + glcmHome.toString() + File.separator + StringResource.nextgenOraparamIni );

        OLogger.printlnOnLog("Running Command:");
        OLogger.printlnOnLog(command.toString());

        SystemCall.ExecReturn ret = SystemCall.runtimeExec(command.toString());
        OLogger.printlnOnLog(ret.toString());

        // A failed fallback detach throws, so the caller's retry loop can try again.
        if (!ret.isOK()) {
            OLogger.printlnOnLog(OLogger.SEVERE, "Detach command was not successful");
            throw new RuntimeException(
                    "ERROR : runAttachWithNextGenCommand() : OPatch failed to attach shadow home.");
        }
    }

    /**
     * Converting the patch language to OUI format
     *
     * @param patchLanguage patch language in OCM Patch xml
     * @returns patch language in OUI Patch xml
     */

    public String convertToOUIPatchLanguage(String patchLanguage){
        //Comma separated strings (ex en,ja,fr,es,us) to valid OUI languages.
        Vector langs =  OiixLanguage.strToVect(patchLanguage);
        // A null or empty result means the input could not be converted, so the original string is
        // returned unchanged. This includes a null input.
        if(langs != null && ! langs.isEmpty()) {
            patchLanguage = OiixLanguage.vectToStr(langs);
        }
        return patchLanguage;

    }

}
