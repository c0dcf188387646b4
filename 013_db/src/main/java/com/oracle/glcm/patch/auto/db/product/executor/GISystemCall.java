package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.ReaderThread;
import oracle.sysman.oii.oiix.OiixFileOps;

/**
 * Utility class for system commands execution. Commands are run directly, through su, through
 * sudo or through an expect script.
 * 
 */
public class GISystemCall {

  private static final Logger _log = Logger.getLogger(DBPatchingUtil.class.getName());

  // command path
  private static String suCommandPath = null;
  static Thread mainThread = Thread.currentThread();

  /**
   * Run a command in terms of its paths.
   * 
   * @param systemCommand
   *          -- the command.
   * @return -- the return value of the execution of the command.
   */
  public static int runTimeExecution(String systemCommand) {
    int status = -1;
    try {
      Runtime runTime = Runtime.getRuntime();
      Process process = runTime.exec(systemCommand);

      return process.waitFor();
    }
    catch (InterruptedException | IOException e) {
      status = -1;
      return status;
    }

  }

  /**
   * Check whether the su command is available on the runtime environment. If su command is not
   * available, throws RuntimeException
   */
  public static void checkSuCommand() {

    if (suCommandPath != null) {
      return;
    }

    if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "su").exists()) {
      suCommandPath = DBCommonPatchingConstants.BIN_PATH + File.separator + "su";
    }
    // if command not found, check if file exists on the USR_BIN_PATH location
    else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "su").exists()) {
      suCommandPath = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "su";
    }
    else {
      // if command doesn't exist, check if it's shipped with current PATH setting up
      int ret = runTimeExecution("which su");
      // if current PATH doesn't have su, throw exception
      if (ret != 0) {
        RuntimeException re = new RuntimeException(
            "'su' command could not be found in system path environment, command execution will be failed.");
        throw re;
      }
      // Found only through PATH, so the bare name is kept and resolved again when the process
      // starts.
      suCommandPath = "su";
    }
  }

  /**
   * sudo the command using system process.
   * 
   * @param command
   *          -- the command to use.
   * @param password
   *          -- the password to given to sudo.
   * @return -- the return object.
   */
  public static ExecReturn process(String command, byte[] password) {
    return process(command, null, password);
  }

  /**
   * sudo the command using system process.
   * 
   * @param command
   *          -- the command to sudo.
   * @param credential
   *          -- the credential providing the password given to sudo.
   * @return -- the return object.
   */
  public static ExecReturn process(String command, String owner, Credential credential) {
    return process(command, owner, credential, null);
  }

  /**
   * sudo the command using system process.
   * 
   * @param command
   *          the command to sudo.
   * @param credential
   *          the credential providing the password given to sudo.
   * @return the return object.
   */
  public static ExecReturn process(String command, String owner, Credential credential,
      Map<String, String> envVarList) {
    ExecReturn er = new ExecReturn(new String[] { command });
    byte[] password = null;
    boolean useSudo = true;

    // With no credential, the call goes on with a null password and sudo enabled; it succeeds only
    // if the current user is root or is already the target user.
    if (credential == null) {
      return process(command, owner, password, envVarList);
    }
    char[] pass = null;
    try {
      // A failed password lookup is treated as having no password.
      pass = credential.getPassword();
    }
    catch (OPatchAutoException e) {
      // the command may need no password, so "password == null" is ok
      pass = null;
    }
    if (pass != null)
      password = (new String(pass)).getBytes();

    if (owner == null) {
      owner = "root";
    }
    // Sudo is skipped only when the target owner equals the credential's user name, ignoring case;
    // the owner defaults to root.
    if (owner.equalsIgnoreCase(credential.getUsername()))
      useSudo = false;
    else
      useSudo = true;

    er = process(command, owner, password, envVarList, useSudo);
    return er;
  }

  /**
   * sudo the command using system process.
   * 
   * @param command
   *          -- the command to sudo.
   * @param password
   *          -- the password to given to sudo.
   * @return -- the return object.
   */
  public static ExecReturn process(String command, String username, byte[] password) {
    return process(command, username, password, null);
  }

  /**
   * As process(command, username, byte[]), the password given as characters (a credential's).
   */
  public static ExecReturn process(String command, String username, char[] password) {
    return process(command, username, password == null ? null : new String(password).getBytes());
  }

  /**
   * sudo the command using system process
   * 
   * @param command
   *          -- the command to sudo.
   * @param password
   *          -- the password to given to sudo.
   * @param envVarList
   *          key-value pairs of environment variables to be added with 'command'
   * @return -- the return object.
   */
  public static ExecReturn process(String command, String username, byte[] password,
      Map<String, String> envVarList) {
    return process(command, username, password, envVarList, true);
  }

  /**
   * Builds an argv list for ProcessBuilder, not a shell string; the command itself is one element
   * given to -c. The target user defaults to root when null.
   */
  public static ExecReturn process(String command, String username, byte[] password,
      Map<String, String> envVarList, boolean useSudo) {
    ExecReturn ret = null;
    String ohValue = "";
    try {
      ohValue = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
    }
    catch (Exception e1) {
      // no oracle home available, leave OUIDriver unchanged
      ohValue = "";
    }
    // An empty or unavailable Oracle home leaves the OUIDriver environment unchanged.
    if (ohValue != null && !ohValue.equals(""))
      OUIDriver.setEnv("oracleHome", ohValue);
    // A null command is reported as success (code 0) without running anything.
    if (command == null) {
      String[] tmp = { "Null Command given by caller" };
      ret = new ExecReturn(tmp);
      ret.setErrorMessage("");
      ret.setNormalMessage("");
      ret.setReturnCode(0);

      return ret;
    }

    List<String> cmds = new ArrayList<>();

    String osname = DBPatchingUtil.getOsName();
    String currentUser = System.getProperty("user.name");

    if (username == null) {
      username = "root";
    }
    // option when command must be executed by root
    if (currentUser.equalsIgnoreCase("root")) {
      if (suCommandPath == null) {
        checkSuCommand();
      }
      cmds.add(suCommandPath);
      // "su -" is used for root on HP-UX, and for root scripts on versions 19 up to
      // (not including) 23
      boolean versionGreaterThan12LessThan23 = false;
      // Any failure reading the patch version counts as outside the 19–23 range, so no "-" is
      // added.
      try {
        versionGreaterThan12LessThan23 = DBPatchingUtil.isVersionEqalOrlater(
            PatchPlanner.getInstance().getPrimaryPatchVersion(), "19.0.0.0.0")
            && !DBPatchingUtil.isVersionEqalOrlater(
                PatchPlanner.getInstance().getPrimaryPatchVersion(), "23.0.0.0.0");
      }
      catch (Exception e) {
        versionGreaterThan12LessThan23 = false;
      }
      // The check is a substring match, so any command text containing one of these script names
      // counts as a root script.
      boolean isRootCmd = command.contains("roothas.pl") || command.contains("rootcrs.pl") ||
          command.contains("rootadd_rdbms.sh") || command.contains("rootremove_rdbms.sh") ||
          command.contains("root.sh");

      // "su -" gives a login shell; it is used only when the target is root and either the OS is
      // HP-UX or a root script runs on a primary patch version from 19 up to, but not including,
      // 23.
      if (username.equalsIgnoreCase("root") &&
          (osname.equalsIgnoreCase("HP-UX") || (versionGreaterThan12LessThan23 && isRootCmd))) {
        cmds.add("-");
      }
      cmds.add(username);
      // Add -m except on SunOS and HP-UX
      if (!osname.equalsIgnoreCase("SunOS") && !osname.equalsIgnoreCase("HP-UX"))
        cmds.add("-m");
      // HP-UX uses +m, removed again on retry
      else if (osname.equalsIgnoreCase("HP-UX")) {
        cmds.add("+m");
      }
      // pass the command with -c
      cmds.add("-c");
      cmds.add(command);
    }
    else if (currentUser.equalsIgnoreCase(username)) {
      // Use bash when current user is same as user
      String bashCommand = GISystemCall.getBashCmd(command);
      cmds.add(bashCommand);
      // Add -m except on SunOS and HP-UX
      if (!osname.equalsIgnoreCase("SunOS") && !osname.equalsIgnoreCase("HP-UX"))
        cmds.add("-m");
      // HP-UX uses +m, removed again on retry
      else if (osname.equalsIgnoreCase("HP-UX")) {
        cmds.add("+m");
      }
      // pass the command to bash with -c
      cmds.add("-c");
      cmds.add(command);
    }
    else {
      // Other option with sudo if provide password
      if (password == null) {
        String[] tmp = { command };
        ret = new ExecReturn(tmp);
        ret.setErrorMessage("Invalid password given by caller");
        ret.setNormalMessage("");
        ret.setReturnCode(41);

        return ret;
      }
      else {
        cmds.add(GISystemCall.getBashCmd(command));
        // Add -m except on SunOS and HP-UX
        if (!osname.equalsIgnoreCase("SunOS") && !osname.equalsIgnoreCase("HP-UX"))
          cmds.add("-m");
        // HP-UX uses +m, removed again on retry
        else if (osname.equalsIgnoreCase("HP-UX")) {
          cmds.add("+m");
        }
        cmds.add("-c");
        if (useSudo) {
          // The password reaches sudo on stdin via -S; it is handed to the shell through its
          // environment and moved into an unexported shell variable, so no argument list holds it.
          String passVar = "GISC_SUDO_PASS";
          Map<String, String> sudoEnv = new HashMap<>();
          if (envVarList != null)
            sudoEnv.putAll(envVarList);
          sudoEnv.put(passVar, new String(password));
          envVarList = sudoEnv;
          String formattedCommand = "gisc_pw=\"$" + passVar + "\"; unset " + passVar +
              "; echo \"$gisc_pw\"" +
              " | " + GISystemCall.getSudoCmd(command) + GISystemCall.getSudoPreserveEnv(osname) +
              " -S -u " + username + " " + command;
          cmds.add(formattedCommand);
        }
        else {
          // When the credential user is already the target owner, the expect script is given the
          // user, the command and the name of the environment variable that hands it the password,
          // instead of piping to sudo, so no argument list holds the password.
          String passVar = "GISC_SU_PASS";
          Map<String, String> suEnv = new HashMap<>();
          if (envVarList != null)
            suEnv.putAll(envVarList);
          suEnv.put(passVar, new String(password));
          envVarList = suEnv;
          cmds.add(PatchActionUtil.getExpectFormattedSuCmd());
          cmds.add(username);
          cmds.add(command);
          cmds.add(passVar);
        }
      }
    }
    // Mask the password before logging
    String logMsg = cmds.toString();

    if (password != null) {
      // Both the escaped form and the raw form are masked; no path puts the password in the list
      // now, the sudo and expect paths hand it through the environment.
      logMsg = logMsg.replace(new String(password).replace("'", "'\\''"), "*******");
      logMsg = logMsg.replace(new String(password), "*******");
    }
    _log.info("System Call command is: " + logMsg);

    // run process
    ret = execute(cmds, envVarList);
    // Only one retry is made, and only on HP-UX when stderr mentions "+m"; the second run uses the
    // same list without that flag.
    if (ret.getReturnCode() != 0 && isRetryRequired(osname, ret)) {
      // remove +m and retry once
      cmds.remove("+m");
      ret = execute(cmds, envVarList);
    }
    return ret;
  }

  private static boolean isRetryRequired(String osName, ExecReturn ret) {
    boolean isRetry = false;
    String errorMsg = ret.getErrorMessage();
    if (osName.equalsIgnoreCase("HP-UX") && !StringUtil.isNullOrEmpty(errorMsg, true) &&
        errorMsg.contains("+m")) {
      isRetry = true;
    }
    _log.info("Is retry required=" + isRetry);
    return isRetry;
  }

  // To preserve existing environment variables for the process
  private static String getSudoPreserveEnv(String osname) {
    String preserveEnv = "";
    // Preserve environment variables only for AIX
    if (osname.equalsIgnoreCase("AIX"))
      preserveEnv = " -E";
    return preserveEnv;
  }

  /**
   * The environment entries are added to the inherited environment and override keys of the same
   * name.
   */
  private static ExecReturn execute(List<String> cmds, Map<String, String> envVariable) {
    ExecReturn ret = new ExecReturn(cmds.toArray(new String[cmds.size()]));
    ProcessBuilder pb = new ProcessBuilder(cmds);

    // Add environment variable entries if any
    if (envVariable != null && !envVariable.isEmpty()) {
      Map<String, String> currentEnv = pb.environment();
      Set<String> envKeyList = envVariable.keySet();
      for (String key : envKeyList) {
        currentEnv.put(key, envVariable.get(key));
      }
    }

    int retValue = -1;
    try {
      Process process = pb.start();
      InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
      InputStreamReader inputStream = new InputStreamReader(process.getInputStream());
      // Both streams are drained on their own threads so a child that writes a lot cannot block on
      // a full pipe before waitFor returns.
      ReaderThread rerror = new ReaderThread(errorStream, "ErrorStream");
      ReaderThread rinput = new ReaderThread(inputStream, "InputStream");
      rinput.start();
      rerror.start();
      // Blocking
      retValue = process.waitFor();
      try {
        rerror.join();
        rinput.join();
        ret.setNormalMessage(rinput.outputString);
        ret.setErrorMessage(rerror.outputString);
      }
      catch (InterruptedException ie) {
        // do nothing
      }
      ret.setReturnCode(retValue);
    }
    catch (Throwable t) {

      ret.setErrorMessage(t.getMessage());
      ret.setNormalMessage(t.getMessage());
      ret.setReturnCode(-1);
    }

    if (!StringUtil.isNullOrEmpty(ret.getErrorMessage(), true)) {
      _log.info("Error message:" + ret.getErrorMessage());
    }
    _log.info("Output message:" + ret.getNormalMessage());
    _log.info("Return code: " + ret.getReturnCode());

    return ret;
  }

  /**
   * create a file and all the parent directories
   * 
   * @param filePath
   *          path of the new file
   * @return true if the file was created, false if it already existed
   */
  public static boolean createNewFile(String filePath) throws RuntimeException {
    File newFile = new File(filePath);
    String parentDirName = newFile.getParent();
    // getParent is null for a bare file name, which makes this File constructor throw before the
    // try block is reached.
    File parentFile = new File(parentDirName);

    if (!newFile.exists()) {
      try {
        if (!parentFile.exists()) {
          boolean ok = parentFile.mkdirs();
          if (!ok) {
            StringBuffer buff = new StringBuffer(
                "GISystemCall::createNewFile(String) cannot mkdirs on ");
            buff.append(parentFile.getPath());
            _log.log(Level.WARNING, buff.toString());

            throw new RuntimeException(buff.toString());
          }
        }
        newFile.createNewFile();
        return true;
      }
      catch (Exception e) {
        StringBuffer buff = new StringBuffer(
            "GISystemCall::createNewFile(String) failed to create file  ");
        buff.append(filePath);
        _log.log(Level.WARNING, buff.toString());
        throw new RuntimeException(buff.toString());
      }
    }

    return false;
  }

  /***
   * recursively chown a directory
   * 
   * @param dir
   *          the directory or file to chown
   * @param owner
   *          the new owner
   * @param group
   *          the new group
   * @return false if chown of the top entry failed, true otherwise
   */
  public static boolean chownRecurse(String dir, String owner, String group) {
    // On Windows, nothing is done and success is reported.
    if (ComdevHelper.isWindows()) {
      return true;
    }

    File top = new File(dir);

    try {
      OiixFileOps.chown(dir, owner, group);
    }
    catch (IOException e2) {
      // Only a failure on the top entry is reported; results from the recursive calls are ignored.
      return false;
    }

    if (top.isFile()) {
      return true;
    }

    // listFiles returns null for a directory that cannot be read, so this loop would then throw a
    // NullPointerException.
    File[] subFiles = top.listFiles();
    for (int i = 0; i < subFiles.length; i++) {
      chownRecurse(subFiles[i].getAbsolutePath(), owner, group);
    }

    return true;
  }

  /***
   * format command with necessary parameter and return it
   * 
   * @param command
   *          the command to wrap
   * @param formatCommandparams
   *          whether to escape the command's special characters
   * @return the sh command line
   */
  public static String formatSHCommand(String command, boolean formatCommandparams) {
    StringBuilder shCmd = new StringBuilder();
    // check command is avail
    shCmd.append(GISystemCall.getSHCmd(command));
    shCmd.append(" -c '");
    if (formatCommandparams) {
      shCmd.append(GISystemCall.formatCommand(command));
    }
    else {
      shCmd.append(command.replaceAll("'", "\""));
    }
    shCmd.append("'");
    return shCmd.toString();
  }

  /**
   * Commands that start with echo " keep their shell characters and only have single quotes
   * escaped as '\''. Other commands have ", `, $ and ! backslash-escaped and single quotes turned
   * into double quotes, e.g. echo $X becomes echo \$X.
   */
  private static String formatCommand(String command) {
    if (!command.startsWith("echo \"")) {
      if (command.contains("\"")) {
        command = command.replace("\"", "\\\"");
      }
      if (command.contains("`")) {
        command = command.replace("`", "\\`");
      }
      if (command.contains("$")) {
        command = command.replace("$", "\\$");
      }
      if (command.contains("!")) {
        command = command.replace("!", "\\!");
      }
      command = command.replace("'", "\"");
    }
    else {
      if (command.contains("'")) {
        command = command.replace("'", "'\\''");
      }
    }
    return command;
  }

  /**
   * check if sh is present in the BIN_PATH or USR_BIN_PATH dir or on the PATH and return the sh
   * command, otherwise it throws {@link RuntimeException} exception
   *
   * @param command
   *          the command to run, used in the error message
   * @return the sh command
   */
  public static String getSHCmd(String command) {
    String sh = "";
    if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "sh").exists()) {
      sh = DBCommonPatchingConstants.BIN_PATH + File.separator + "sh";
    }
    // if command not found, check if file exists on the USR_BIN_PATH location
    else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sh").exists()) {
      sh = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sh";
    }
    else {
      int ret = GISystemCall.runTimeExecution("which sh");
      if (ret != 0) {
        RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""
            + command + "\" because 'bash' command could not be found on the current platform.");
        throw re;
      }
      sh = "sh";
    }
    return sh;
  }

  /**
   * check if sudo is present in the BIN_PATH, USR_BIN_PATH or USR_LOCAL_BIN_PATH dir or on the
   * PATH and return the sudo command, otherwise it throws {@link RuntimeException} exception
   * 
   * @param command
   *          the command to run, used in the error message
   * @return the sudo command
   */
  public static String getSudoCmd(String command) {
    String sudo = "";
    // check command is available in the BIN_PATH location
    if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo").exists()) {
      sudo = DBCommonPatchingConstants.BIN_PATH + File.separator + "sudo";
    }
    // if command not found, check if file exists on the USR_BIN_PATH location
    else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo").exists()) {
      sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "sudo";
    }
    else if (new File(DBCommonPatchingConstants.USR_LOCAL_BIN_PATH + File.separator + "sudo")
        .exists()) {
      sudo = DBCommonPatchingConstants.USR_LOCAL_BIN_PATH + File.separator + "sudo";
    }
    else {
      // if command doesn't exist, check if it's shipped with current PATH setting
      // up
      int ret = GISystemCall.runTimeExecution("which sudo");
      // if current PATH doesn't have sudo, throw exception
      if (ret != 0) {
        RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""
            + command + "\" because 'sudo' command could not be found on the current platform.");
        throw re;
      }
      // if current PATH have sudo
      sudo = "sudo";
    }
    _log.info("Sudo path::" + sudo);
    return sudo;
  }

  /**
   * check if bash is present in the BIN_PATH or USR_BIN_PATH dir or on the PATH and return the
   * bash command, otherwise it throws {@link RuntimeException} exception
   *
   * @param command
   *          the command to run, used in the error message
   * @return the bash command
   */
  public static String getBashCmd(String command) {
    String bashCommand = "";
    if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator + "bash").exists()) {
      bashCommand = DBCommonPatchingConstants.BIN_PATH + File.separator + "bash";
    }
    // if command not found, check if file exists on the USR_BIN_PATH location
    else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "bash").exists()) {
      bashCommand = DBCommonPatchingConstants.USR_BIN_PATH + File.separator + "bash";
    }
    else {
      int ret = GISystemCall.runTimeExecution("which bash");
      if (ret != 0) {
        RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""
            + command + "\" because 'bash' command could not be found on the current platform.");
        throw re;
      }
      bashCommand = "bash";
    }
    return bashCommand;
  }

  /**
   * This class encapsulate the returning value of a sudo.
   * 
   * 
   */
  public static class ExecReturn {
    // the command
    String[] systemCommand;
    // the error message from the execution
    String errorMessage;
    // the normal message from the execution
    String normalMessage;
    // the return code from the execution
    int retCode;
    // whether the execution is ok based on its return code
    boolean ok;

    /**
     * Constructor.
     * 
     * @param cmd
     *          -- the command.
     */
    public ExecReturn(String cmd[]) {
      systemCommand = cmd;
      errorMessage = "";
      normalMessage = "";
      retCode = 0;
      ok = true;
    }

    /**
     * Get the command.
     * 
     * @return -- the command.
     */
    public String getCommand() {
      if (systemCommand != null) {
        StringBuffer cmd = new StringBuffer();
        for (int i = 0; i < systemCommand.length; i++) {
          cmd.append(systemCommand[i]);
          cmd.append("\n");
        }
        return cmd.toString();
      }

      return "Command not intialized";
    }

    /**
     * Get the error message.
     * 
     * @return -- the error message.
     */
    public String getErrorMessage() {
      return errorMessage;
    }

    /**
     * Get the normal message.
     * 
     * @return -- the normal message.
     */
    public String getNormalMessage() {
      return normalMessage;
    }

    /**
     * Get the return code.
     * 
     * @return -- the return code.
     */
    public int getReturnCode() {
      return retCode;
    }

    /**
     * Determine whether the execution is OK.
     * 
     * @return -- true if ok, false if not.
     */
    public boolean isOK() {
      return ok;
    }

    /**
     * Set the error message.
     * 
     * @param msg
     *          -- the error message.
     */
    protected void setErrorMessage(String msg) {
      errorMessage = msg;
    }

    /**
     * Set the normal message.
     * 
     * @param msg
     *          -- the normal message.
     */
    protected void setNormalMessage(String msg) {
      normalMessage = msg;
    }

    /**
     * Set the return code.
     * 
     * @param c
     *          -- the return code.
     */
    protected void setReturnCode(int c) {
      retCode = c;

      if (retCode == 0) {
        ok = true;
      }
      else {
        ok = false;
      }
    }

    /**
     * Get the string of this object.
     * 
     * @return -- the string of this object.
     */
    @Override
    public String toString() {
      StringBuffer buff = new StringBuffer("[GISystemCall.ExecReturn: ");

      buff.append("systemCommand= (");

      if (systemCommand == null) {
        buff.append("null");
      }
      else {
        for (int i = 0; i < systemCommand.length; i++) {
          String cmd = systemCommand[i];
          if (cmd != null) {
            buff.append("\"");
            buff.append(cmd);
            buff.append("\"");

            if (i != systemCommand.length - 1) {
              buff.append(", ");
            }
          }
        }
        buff.append(")");
      }
      buff.append(", errMsg= ");
      buff.append(errorMessage);

      buff.append(", normalMsg= ");
      buff.append(normalMessage);

      buff.append(", return code= ");
      buff.append(retCode);

      buff.append(", exec. ok= ");
      buff.append(ok);
      buff.append("]");

      return buff.toString();
    }
  }
}
