package oracle.opatch;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * A relink: runs "make -f makeFile makeTarget" in a directory of the Oracle home after the files
 * of the patch are in place. Two make actions with the same directory, file and target are the
 * same relink, so they compare equal and run once.
 */
public class MakeAction extends PatchAction
    implements Applicable, RemoteShellRunCommand, Serializable
{
  private static final long serialVersionUID = 1L;

  private String makeFile;

  private String makeTarget;

  /** directory relative to ORACLE_HOME where make runs */
  private String changeDir;

  /**
   * Set by applicable() to the reason it returned false and read by getApplicableDesc, so
   * applicable must run first.
   */
  private String nonApplicableDesc = "";

  public MakeAction(PatchComponent pc, String makeFile, String makeTarget, String changeDir,
                    int lineNumber)
  {
    super(pc, lineNumber);
    // All three are required, because key() and the make command both concatenate them.
    if (makeFile == null || makeTarget == null || changeDir == null)
      throw new NullPointerException("The make action needs make file, target and directory");
    this.makeFile = makeFile;
    this.makeTarget = makeTarget;
    // Only the directory is filtered. The make file and target are used as given.
    this.changeDir = PatchObjectUtil.filterString(changeDir);
  }

  public String getMakeFile()
  {
    return makeFile;
  }

  public String getMakeTarget()
  {
    return makeTarget;
  }

  public String getChangeDirectory()
  {
    return changeDir;
  }

  private String getMakeDir(String oracleHomePath)
  {
    // An empty directory means make runs in the home itself. "rdbms/lib" gives home + "/rdbms/lib"
    // on Unix.
    return changeDir.equals("") ? oracleHomePath : oracleHomePath + File.separator + changeDir;
  }

  public String getChildPath()
  {
    return changeDir;
  }

  public String getParentFilePath(String oracleHomePath)
  {
    return getMakeDir(oracleHomePath) + File.separator + makeFile;
  }

  public boolean isNewFile(String oracleHomePath, String cookedPatchID, boolean isRollback)
  {
    // A relink adds no file to the home, for either apply or rollback.
    return false;
  }

  public String getActionName()
  {
    return "MakeAction";
  }

  public String getActionDesc()
  {
    return "Relink the Oracle home with make.";
  }

  public String getApplyDescription(String oracleHomePath)
  {
    return "Run make for target \"" + makeTarget + "\" in \"" + getMakeDir(oracleHomePath) + "\".";
  }

  /**
   * Make is not run on Windows, and needs the make file in the home.
   */
  public boolean applicable(String oracleHomePath, String patchLocation)
  {
    Path mk = WrapperFactory.getNioServiceWrapper().getPath(getParentFilePath(oracleHomePath));
    // Windows is checked first, so on Windows the make file is never looked at.
    if (OPatchEnv.isWindows())
      nonApplicableDesc = "Make is not run on Windows.";
    else if (!Files.isRegularFile(mk) || !Files.isReadable(mk))
      nonApplicableDesc = "Make file \"" + mk + "\" is missing or not readable.";
    else
      return true;
    OLogger.debug(new StringBuffer("MakeAction::applicable(): " + nonApplicableDesc));
    return false;
  }

  public String getApplicableDesc(String oracleHomePath, String owningComp)
  {
    return "Make action for component " + owningComp + ", target \"" + makeTarget + "\": "
        + nonApplicableDesc;
  }

  /**
   * Runs make through SystemCall; a non-zero exit fails the action.
   */
  public void apply(String oracleHomePath, String patchLocation) throws RuntimeException
  {
    String[] cmd = new String[] { "make", "-f", makeFile, makeTarget };
    String runDir = getMakeDir(oracleHomePath);
    OLogger.printlnOnLog("Running make for target " + makeTarget + " in " + runDir);
    // When Rules.SystemWrite_continue() is false, only the command is printed and make does not
    // run.
    if (!Rules.SystemWrite_continue())
    {
      OLogger.println("Report: skip running \"make -f " + makeFile + " " + makeTarget + "\" in "
                      + runDir);
      return;
    }
    SystemCall.ExecReturn ret = SystemCall.runtimeExec(cmd, null, runDir);
    OLogger.printlnOnLog(ret.getNormalMessage());
    if (!ret.isOK())
    {
      // The action is marked failed before throwing, so the failure is recorded even if the
      // exception is caught.
      setApplyFailed();
      throw new RuntimeException("Make failed to invoke \"make -f " + makeFile + " " + makeTarget
                                 + "\" in " + runDir + ", return code " + ret.getReturnCode()
                                 + ": " + ret.getErrorMessage());
    }
  }

  public String getRemoteCommand(String oracleHomePath, boolean apply)
  {
    return getRemoteCommand(oracleHomePath, apply, false);
  }

  /**
   * The command a remote node runs for this relink; with echoPostfix it also prints which relink
   * finished, for the output of the merged make file.
   */
  public String getRemoteCommand(String oracleHomePath, boolean apply, boolean echoPostfix)
  {
    // Shell form for a remote node, for example "cd dir; make -f file target". With echoPostfix,
    // "; echo ... done" is appended.
    StringBuffer cmd = new StringBuffer("cd ").append(getMakeDir(oracleHomePath));
    cmd.append("; make -f ").append(makeFile).append(" ").append(makeTarget);
    if (echoPostfix)
      cmd.append("; echo \"make -f ").append(makeFile).append(" ").append(makeTarget)
         .append(" done\"");
    return cmd.toString();
  }

  private String key()
  {
    // Directory, file and target identify the relink. equals, hashCode and compareTo all use this
    // key, which keeps them consistent.
    return changeDir + "|" + makeFile + "|" + makeTarget;
  }

  public int compareTo(Object obj)
  {
    if (obj instanceof MakeAction)
      return key().compareTo(((MakeAction) obj).key());
    // Against other kinds of action, the order of PatchAction applies.
    return super.compareTo(obj);
  }

  public boolean equals(Object o)
  {
    return (o instanceof MakeAction) && key().equals(((MakeAction) o).key());
  }

  public int hashCode()
  {
    return key().hashCode();
  }

  public String toString()
  {
    return "[MakeAction: make -f " + makeFile + " " + makeTarget + " in " + changeDir + "]";
  }
}
