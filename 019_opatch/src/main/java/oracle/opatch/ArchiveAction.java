/*
 * Patches one static library under the Oracle home by running the system ar command to replace,
 * delete or extract member object files. apply() inserts the patch's object files with ar -rc.
 * Before that, backupForRollback() extracts the members about to be replaced into a scratch
 * directory and copies them into the rollback area. rollback() later puts those copies back, or
 * deletes members the patch added. applicable(), rollbackable(), restorable() and verify() are the
 * checks around these steps, and the reason text they store is read back by the matching
 * get...Desc methods. Actions on the same archive can be merged with club(), after which the
 * absorbed action turns most operations into no-ops.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Holds one archive, given by archivePath relative to the home plus archiveFilename, and a list of
 * object paths relative to the patch's files directory. Index 0 is the object given at
 * construction; later entries come only from club().
 */
public class ArchiveAction extends OrderedPatchAction
  implements Applicable,
             Restorable,
             Rollbackable,
             RemoteShellPropagate,
             ConflictDetectable,
             Verifiable
{
  private String archiveFilename;
  private String archivePath; 
  /**
   * Object paths in platform form, such as sub/foo.o; methods that address archive members use
   * only the basename of each entry.
   */
  private ArrayList objectNames;  
  /**
   * Reason text set by applicable() when it returns false, read by getApplicableDesc(); it stays
   * null when applicable() fails on Windows or succeeds.
   */
  private String nonApplicableDesc;
  /**
   * Reason text set by rollbackable() on each false return, read by getRollbackableDesc().
   */
  private String nonRollbackableDesc;
  /**
   * Set by backupForRollback() when an extraction, copy or delete fails, and returned by
   * getBackupForRollbackDesc(); null if nothing failed.
   */
  private String backupForRollbackFailureDesc;
  
  /**
   * Absolute size difference stored by handleMismatch(), only when it is exactly 4 bytes;
   * otherwise it keeps its previous value, initially 0.
   */
  private long sizeDiff = 0;
  /**
   * When true, rollbackable() checks backups under the names built by get101BackupRootPath()
   * instead of getRollbackObjectPath(); no other method here reads it.
   */
  private boolean builtFrom101 = false;
  
  /**
   * if true, this action whose object basename is already been processed by 
   * other archive action. Basically, we shall discard the the action after 
   * club itself
   */
  private boolean wasClubbed = false;
    
  /**
   * Creates an archive action.
   */
  public ArchiveAction (PatchComponent pc, String archiveFilename,
                        String archiveDir, String objectName, int lineNumber)
    throws Exception
  {
    // The parent stores the component and the line number used by getLineNumber(), toString() and
    // rollback logging.
    super(pc, lineNumber);

    // All three arguments are required. The message lists each null one, appended without
    // separators, and the exception is thrown before any field is set.
    if (archiveFilename == null || archiveDir == null || objectName == null)
    {
      String errMsg = "The archive actions is null";
      if (archiveFilename == null)
      {
        errMsg += "The archive name is null";
      }
      if (archiveDir == null)
      {
        errMsg += "The file path is null";
      }
      if(objectName == null)
      {
        errMsg += "The file name is null";
      }
      NullPointerException ne = new NullPointerException(errMsg); 
      throw ne;
      
    }

    try
    {
      this.archiveFilename = archiveFilename;
      // The directory goes through PatchObjectUtil.filterString and the object name is converted
      // to the platform's path form before storing, so later path joins use File.separator
      // consistently.
      this.archivePath = PatchObjectUtil.filterString(archiveDir);
      objectNames = new ArrayList();
      objectNames.add(PatchObjectUtil.getPlatformDependentPath(objectName));

      return;
    }
    catch (Exception e) 
    {
      throw e;
    }
  }

  /**
   * Clubs another archive action into this one: the objects of the other
   * action whose basenames are not yet present are added to this action,
   * and the other action is marked as clubbed.
   * @param aa another archive action
   */
  public void club(ArchiveAction aa)
  {
    // Duplicates are decided by basename only: an object of aa such as other/foo.o is dropped if
    // this action already has any foo.o, whatever its directory. The set holds only this action's
    // own basenames and is not extended while aa's objects are added.
    HashSet basenames = new HashSet();
    // generate all basename of this archive action
    for(int i=0; i<objectNames.size();i++)
      basenames.add(getObjectBasename(i));
    
    // loop all objects of aa, add the ones into basename list if it does not 
    // exist previously
    for (int i=0; i<aa.objectNames.size();i++)
    {
      if(!basenames.contains(aa.getObjectBasename(i)))
        objectNames.add(aa.objectNames.get(i));
    }

    // Marking aa makes its apply, rollback, backupForRollback, rollbackable, applicable, verify
    // and file-listing methods return early, because this action now processes aa's objects. aa's
    // own object list is left unchanged.
    aa.wasClubbed = true;
    return;
  }

  public String printAction(String oracleHomePath)
  {
    // Builds one line such as '   Update /oh/lib/libx.a with /foo.o'. Only the first object is
    // named, even after other actions were clubbed in.
    StringBuffer buff = new StringBuffer();
    buff.append("   Update ");
    buff.append(getParentFilePath(oracleHomePath));
    buff.append(" with ");
    buff.append(getChildPath());

    buff.append("\n");

    return buff.toString();
  }

  /**
   * Returns the path of the file's source (i.e. patch) location. For Archive actions this
   * will the full path of the new object file inside the patch bundle.
   * @param patchPath The patch's path.
   * @return The source file path.
   */
  public String getSourceFile (String patchPath)
  {
    // A null patch path is replaced by the separator, so the result keeps the form
    // <patchPath>/files/<object>; for example '/p' and 'sub/foo.o' give '/p/files/sub/foo.o'. Only
    // object 0 is used.
    if (patchPath == null)
    {
      patchPath = File.separator;
    }

    StringBuffer buff = new StringBuffer(patchPath);
    buff.append(File.separator);
    buff.append("files");
    buff.append(File.separator);
    buff.append(objectNames.get(0));

    return buff.toString();
  }

  /**
   * Returns the same field as getArchiveFilename(); equals() compares through this name.
   */
  public String getArchiveName()
  {
    return archiveFilename;
  }
  
  public String getArchiveFilename()
  {
    return archiveFilename;
  }
  
  public void setArchiveFilename(String archiveFilename)
  {
    this.archiveFilename = archiveFilename;
  }
  
  public String getArchivePath()
  {
    return archivePath;
  }
  
  /**
   * Archive location relative to the home; for example 'lib' and 'libx.a' give 'lib/libx.a'.
   * getRollbackObjectPath() uses this as a directory inside the rollback area.
   */
  public String getRelativeArchivePath()
  {
    return archivePath + File.separator + archiveFilename;
  }
  
  public String getObjectName()
  {
    return (String) objectNames.get(0);
  }

  protected boolean isBuiltFrom101Home()
  {
    return builtFrom101;
  }

  public void setBuiltFrom101Home(boolean value)
  {
    builtFrom101 = value;
  }

  /**
   * Child path is the separator plus the first object's basename, e.g. '/foo.o'. printAction,
   * conflict checks and the desc methods use it.
   */
  public String getChildPath()
  {
    return File.separator + getObjectBasename(0);
  }

  /**
   * The archive member name is the last path component of the stored object path, parsed through
   * the NIO wrapper on every call; 'sub/foo.o' gives 'foo.o'.
   */
  public String getObjectBasename(int index)
  {
    return WrapperFactory.getNioServiceWrapper().getPath(
              objectNames.get(index).toString()).getFileName().toString();
  }

  public String getObjectPath(int index)
  {
    return (String)objectNames.get(index);
  }

  /**
   * Same layout as getSourceFile() but for any object index, with the same null fallback for the
   * patch path.
   */
  public String getPatchObjectPath(int index, String patchPath)
  {
    if (patchPath == null)
    {
      patchPath = File.separator;
    }

    StringBuffer buff = new StringBuffer(patchPath);
    buff.append(File.separator);
    buff.append("files");
    buff.append(File.separator);
    buff.append(getObjectPath(index));

    return buff.toString();
  }

  /**
   * Returns the path of this object path in the specified patch backup path
   */
  public String getRollbackObjectPath(int index, String oracleHomePath, String cookedPatchID)
  {
    // Resolves the index to its basename and delegates to the overload that takes a member name.
    return getRollbackObjectPath(getObjectBasename(index), oracleHomePath, cookedPatchID);
  }

  public String getRollbackObjectPath(String objectBasename, String oracleHomePath, String cookedPatchID)
  {
    // Builds <rollback dir>/<archivePath>/<archiveFilename>/<basename>, so each archive gets its
    // own backup directory named after the archive file. For example lib, libx.a and foo.o give
    // <rollback dir>/lib/libx.a/foo.o. backupForRollback writes extracted members here; rollback
    // and getRollbackScriptEntry read them.
    StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                                                                       cookedPatchID));
    path.append(File.separator);
    path.append(getRelativeArchivePath());
    path.append(File.separator);
    path.append(objectBasename);

    return path.toString();
  }

  /**
   * Name of the file with the new patch appended to the end.
   */
  public String getRollbackNewObjectPath(String rollbackObjectPath, String cookedPatchID)
  {
    // Marker name for an object the patch added rather than replaced: the rollback path plus
    // '_opatch_' plus the patch id, e.g. '.../foo.o_opatch_P1'. getRollbackScriptEntry chooses ar
    // -d when this file exists.
    StringBuffer newName = new StringBuffer(rollbackObjectPath);
    newName.append("_opatch_");
    newName.append(cookedPatchID);

    return newName.toString();
  }

  public String getScratchObjectPath(String runDir, String objectBasename)
  {
    // ar -x run with runDir as working directory leaves each extracted member at
    // runDir/<basename>, which is where backupForRollback copies it from.
    StringBuffer tmpArchivePath = new StringBuffer(runDir);
    tmpArchivePath.append(File.separator);
    tmpArchivePath.append(objectBasename);

    return tmpArchivePath.toString();
  }

  /**
   * Gives the same string as getParentFilePath(): <home>/<archivePath>/<archiveFilename>.
   */
  public String getOHArchivePath(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer(getParentDirPath(oracleHomePath));
    buff.append(File.separator);
    buff.append(archiveFilename);

    return buff.toString();
  }

  public String getBackupArchivePath(String oracleHomePath, String cookedPatchID)
  {
    // Backup location of the whole archive file, used by restore-style callers; restorable(),
    // backupForRestore() and restore() build the same path inline.
    StringBuffer path = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                                                                       cookedPatchID));
    path.append(File.separator);
    path.append(archivePath);
    path.append(File.separator);
    path.append(archiveFilename);

    return path.toString();
  }
  
  private String getVerifyArchivePath(String oracleHomePath)
  {
    // Verification location <verify dir>/<archivePath>/<archiveFilename>. verify() creates it as a
    // directory and runs the extraction inside it.
    StringBuffer buff =
      new StringBuffer(OPatchEnv.getPatchStorageVerifyDirectoryPath(
        oracleHomePath, this));

    buff.append(File.separator);
    buff.append(archivePath);
    buff.append(File.separator);
    buff.append(archiveFilename);
    return buff.toString();
  }
  
  private String getVerifyObjectPath(
    String verifyArchivePath, int index)
  {
    // Location where an extracted member lands inside that verification directory.
    StringBuffer buff = new StringBuffer(verifyArchivePath);
    buff.append(File.separator);
    buff.append(getObjectBasename(index));
    
    return buff.toString();
  }
  
  /**
   * get the ".a" or ".so" file extract options
   * @param oracleHomePath
   * @return String of the options as used for extraction.
   */
  public String getArchiveExtractOption(String oracleHomePath)
  {
    try
    {
      // The option depends on the platform ID read through PrereqSession's read services. Every ID
      // except 293 gets ' -xc ' and 293 gets ' -x '. Any failure while reading the ID is logged
      // and falls back to ' -xc '.
      IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
      int platformID = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
      // only platform 293 extracts without the "c" option
      if (platformID != 293)
      {
        return " -xc ";
      }
      else
      {
        return " -x ";
      }
    }
    catch (Throwable t)
    {
      OLogger.printStackTrace(new RuntimeException(t));
      return " -xc ";
    }
  }

  /**
   * Runs the archive command on <code>libPath</code> in <code>runDir</code>,
   * splitting the object list over several calls so that no command line
   * gets longer than the limit.
   * @return the output of the last command run.
   */
  public String runArCommand(String runDir, String ar, String options, String libPath, ArrayList objectPaths)
    throws RuntimeException
  {
    // On AIX, when OBJECT_MODE is unset or empty, ' -X 32_64 ' is added so ar accepts both 32-bit
    // and 64-bit objects. The option is appended to the caller's options before the base command
    // is formed.
    if (OPatchEnv.isAIXPlatform())
    {
      String objectMode = System.getenv("OBJECT_MODE");
      if (objectMode == null || objectMode.equals(""))
      {
        options += " -X 32_64 ";
      }
    }
    
    // Every chunk repeats the ar program, its options and the library path; only the trailing
    // object list differs.
    String baseCommand = ar + " " + options + " " + libPath;
    
    // maximum length of a single command line
    int ARG_MAX = 4096;
    
    // With no object list the base command runs once; the -t member listing in backupForRollback
    // relies on this to get its whole output back.
    if (objectPaths == null || objectPaths.size() == 0)
    {
      return runOneCommand(runDir, baseCommand);
    }
    else
    {
      StringBuffer arCommand = new StringBuffer(baseCommand);
      arCommand.append(" "+(String)objectPaths.get(0));
      for (int i = 1; i < objectPaths.size(); i++)
      {
        String objP = (String) objectPaths.get(i);
        // Before appending an object, the line is sent when adding the object and a space would
        // pass 4096 characters, and a new line starts from the base. Example: a 4000-character
        // base plus ' a.o…' of 51 reaches 4051; a second 51-character object would reach 4102, so
        // the first line runs and the second object starts a fresh line of 4051. The first object
        // is added without this check.
        if (arCommand.length() + objP.length() + 1 > ARG_MAX)
        {
          // Shedding what we have if it would get too long
          runOneCommand(runDir, arCommand.toString());
          // Restart new sequence for this object
          arCommand = new StringBuffer(baseCommand);
        }
        // Add this object to the array
        arCommand.append(" " + objP);
      }
      // Final shedding if there are objects
      return runOneCommand(runDir, arCommand.toString());
    }
  }
    
  public String runOneCommand(String runDir, String command)
    throws RuntimeException
  {
    // The whole command line is passed as a single array element to SystemCall.runtimeExec with
    // the working directory. A result that is not OK becomes a RuntimeException carrying its error
    // message; otherwise the normal output text is returned.
    String[] systemCommand = new String[1];
    systemCommand[0] = command;
    OLogger.log(OLogger.FINE, "Executing '" + systemCommand[0] + "'");
    SystemCall.ExecReturn ret = SystemCall.runtimeExec(systemCommand, runDir);
    OLogger.debug(new StringBuffer(ret.toString()));
    if (!(ret.isOK()))
    {
      throw new RuntimeException(ret.getErrorMessage());
    }

    return ret.getNormalMessage();
  }
  
  public boolean isNewFile(String oracleHomePath, String cookedPatchID, boolean beforeApply)
  {
    // An archive member is never reported as a new file here, whatever the arguments.
    return false;
  }
  
  public String getParentFilePath(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer(getParentDirPath(oracleHomePath));
    buff.append(File.separator);
    buff.append(archiveFilename);
    
    return buff.toString();
  }
  
  public String getParentDirPath(String oracleHomePath)
  {
    // A null home becomes the separator. Home '/oh' and archivePath 'lib' give '/oh/lib', which is
    // also the directory the rollback script changes to.
    if (oracleHomePath == null)
    {
      oracleHomePath = File.separator;
    }
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append(archivePath);
    
    return buff.toString();
  }
  
  /**
   * @see oracle.opatch.Applicable#getFilesTouched()
   */
  public ArrayList getFilesTouched(String oracleHomePath)
  {
    // One entry per object, each a two-element array of '/<basename>' and the full archive path.
    ArrayList a = new ArrayList();
    
    /**
     * An archive action will not touch any file if it has been clubbed 
     */
    if(wasClubbed)
      return a;
    
    for(int i=0; i<objectNames.size();i++)
    {
      String [] s = {File.separator + getObjectBasename(i), 
                     getParentFilePath(oracleHomePath)};
      a.add(s);
    }

    return a;
  }
  
  public long getSpaceNeeded(String patchLocation)
  {
    /**
     * An archive action will not touch any file if it has been clubbed 
     */
    if(wasClubbed)
      return 0;

    // Sums the sizes of the patch object files that exist. Missing files add nothing, and a size
    // that cannot be read is logged and skipped, so the total can be lower than actual but the
    // method never throws for these cases.
    long space = 0;

    for(int i=0; i<objectNames.size();i++)
    { 
      Path f =  WrapperFactory.getNioServiceWrapper().getPath(getPatchObjectPath(i, patchLocation));
      if(Files.exists(f))
      {
        try 
        {
          space += Files.size(f);
        } 
        catch (IOException e)
        {
          OLogger.debug(e.getMessage());
        }
      }
    }

    return space;
  }
  
  public String toString()
  {
    // Uses the literal placeholders %ORACLE_HOME% and %patch_path% instead of real paths, and
    // describes only the first object.
    StringBuffer buff = new StringBuffer();
    buff.append("[ArchiveAction: archiveName=\"");
    buff.append(archiveFilename);
    buff.append("\", path=\"");
    buff.append(archivePath);
    buff.append("\", objectName=\"");
    buff.append((String) objectNames.get(0));
    buff.append("\", lineNumber=\"");
    buff.append(lineNumber);
    buff.append("\", childPath=\"");
    buff.append(getChildPath());
    buff.append("\", parentPath=\"");
    buff.append(getParentFilePath("%ORACLE_HOME%"));
    buff.append("\", sourcePath=\"");
    buff.append(getPatchObjectPath(0,"%patch_path%"));
    buff.append("\" rawArchiveAction=\"");
    buff.append(getRawActionEntry());
    buff.append("\"]");

    return buff.toString();
  }
  
  public boolean restorable(String oracleHomePath, String cookedPatchID)
  {
    // Tells whether backupForRestore could succeed. The archive in the home must exist and be
    // readable, and the backup directory must exist or be creatable and be writable.
    StringBuffer buff = new StringBuffer("ArchiveAction::restorable()");
    OLogger.debug(buff);

    String src = getParentFilePath(oracleHomePath);
    StringBuffer path = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                                                                       cookedPatchID));
    path.append(File.separator);
    path.append(archivePath);
    path.append(File.separator);
    path.append(archiveFilename);

    String dst = path.toString();
    
    buff = new StringBuffer("  Action details: src = \"");
    buff.append(src);
    buff.append("\", dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    
    /*---------------------------------------------------------------------+
     | Check 1. original source is there and readable                       |
     +---------------------------------------------------------------------*/
    if(Files.exists(srcFile) && Files.isReadable(srcFile))
    {
      /*-------------------------------------------------------------------+
       | Check 2. backup dir is there and writeable, o.w. write.           |
       +-------------------------------------------------------------------*/
      Path parentFile = dstFile.getParent();

      if(!Files.exists(parentFile))
      {
        try 
        {
          // A creation failure is only logged; the writability check that follows still rejects it
          // because the directory then does not exist.
          Files.createDirectories(parentFile);
        }
        catch (IOException e) 
        {
          OLogger.debug(e.getMessage());
        }
      }
            
      if(Files.exists(parentFile) && Files.isWritable(parentFile))
      {
        return true;
      }
    }
    else
    {
      return false;
    }

    return false;
  }

  /**
   * Copies the whole archive, not single members, into the backup area.
   */
  public void backupForRestore(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("ArchiveAction::backupForRestore()");
    OLogger.debug(buff);

    String src = getParentFilePath(oracleHomePath);
    StringBuffer path = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
                                                                       cookedPatchID));
    path.append(File.separator);
    path.append(archivePath);
    path.append(File.separator);
    path.append(archiveFilename);

    String dst = path.toString();
    
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    
    /*---------------------------------------------------------------------+
     | Check 1. original source is there and readable                       |
     +---------------------------------------------------------------------*/
    if (Files.exists(srcFile) && Files.isReadable(srcFile))
    {
      /*-------------------------------------------------------------------+
       | Do the back up..., would throw Runtime Exception if fail           |
       +-------------------------------------------------------------------*/
      try 
      {
        buff = new StringBuffer("ArchiveAction::backupForRestore(): copy ");
        buff.append("file from \"");
        buff.append(src);
        buff.append("\" to \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        
        SystemCall.backupFile(srcFile, dstFile);
      }
      catch (RuntimeException e)
      {
        throw e;
      }
    }
    else
    {
      buff = new StringBuffer("ArchiveAction::backupForRestore(): source file \"");
      buff.append(src);
      buff.append("\" not exist, do not back up");
      
      OLogger.debug(buff);
    }
  }

  public void restore(String oracleHomePath, String sessionID,
    boolean apply, boolean rollback, String cookedPatchID)
    throws RuntimeException
  {
    // The backup is looked up under the id passed as sessionID, so callers must pass the same id
    // backupForRestore received as cookedPatchID. The apply, rollback and cookedPatchID parameters
    // are not read.
    StringBuffer buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, sessionID)); 
    buff.append(File.separator);
    buff.append(archivePath);
    buff.append(File.separator);
    buff.append(archiveFilename);

    String src = buff.toString();

    buff = new StringBuffer(getParentFilePath(oracleHomePath));
    String dst = buff.toString();
    
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    try
    {
      // restore only if the backup is there and readable
      if (Files.exists(srcFile) && Files.isReadable(srcFile))
      {
        SystemCall.backupFile(srcFile, dstFile);
      }
    }
    catch(RuntimeException e)
    {
      OLogger.warn("OUI-67004", new Object[]{srcFile.toString(), dstFile.toString(), e.getMessage()});
    }
  }

  public String getBackupForRestoreDesc(String oracleHomePath, String patchID)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(getParentFilePath(oracleHomePath));

    return buff.toString();
  }

  public String get101BackupRootPath(int index, String oracleHomePath, String cookedPatchID)
  {
    String justObjectName = getObjectBasename(index);

    // Path in the older backup layout, <home>/.patch_storage/<patch
    // id>/<archivePath>/<basename>_<archiveFilename>; foo.o and libx.a give .../lib/foo.o_libx.a.
    // rollbackable() appends '_pre_' or '_opatch_new_' plus the id.
    StringBuffer path =
      new StringBuffer(oracleHomePath);

    path.append(File.separator);
    path.append(".patch_storage");
    path.append(File.separator);
    path.append(cookedPatchID);
    path.append(File.separator);
    path.append(archivePath);
    path.append(File.separator);
    path.append(justObjectName);
    path.append("_");
    path.append(archiveFilename);

    return path.toString();
  }

  public boolean rollbackable(String oracleHomePath, String cookedPatchID)
  {
    // A clubbed action passes at once; its objects are checked by the action that absorbed it.
    if (wasClubbed)
      return true;

    StringBuffer buff = new StringBuffer("ArchiveAction::rollbackable()");
    OLogger.debug(buff);

    String dst = getOHArchivePath(oracleHomePath);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    buff = new StringBuffer("ArchiveAction::rollbackable() : dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);

    
    /*---------------------------------------------------------------------+
     | Check 1: destination file/dir is there and is current-user writable  |
     +---------------------------------------------------------------------*/
    if  (Files.exists(dstFile) && Files.isReadable(dstFile) &&  
         OPatchSessionHelper.CanWrite(oracleHomePath, dstFile))
    {
      /*-------------------------------------------------------------------+
       | Check the destination file is not a folder.                        |
       +-------------------------------------------------------------------*/
      if (Files.exists(dstFile) && Files.isDirectory(dstFile))
      {
        buff = new StringBuffer("Achive Action: ");
        buff.append("Destination file \"");
        buff.append(dstFile.toAbsolutePath().toString());
        buff.append("\" is a directory.");
        nonRollbackableDesc = buff.toString();

        return false;
      }


      // check for patch_storage
      String psCookedPatchIDPath = OPatchEnv.getPatchStorageDirectoryPath(
                                              oracleHomePath, cookedPatchID);
      boolean isPSExist = checkPatchStorageExist(psCookedPatchIDPath);
      
      if(!isPSExist)
      {
        buff = new StringBuffer("Achive Action: ");
        buff.append("Directory \"");
        buff.append(WrapperFactory.getNioServiceWrapper().getPath(psCookedPatchIDPath).
                                 toAbsolutePath().toString());
        buff.append("\" does not exists or is not readable. ");
        nonRollbackableDesc = buff.toString();

        return false;
      }

      /*-------------------------------------------------------------------+
       | check backup directory path and source file                        |
       +-------------------------------------------------------------------*/
      for(int i=0; i<objectNames.size();i++)
      {
        // A missing pre-patch backup is not a failure here, since the object may be new to the
        // archive. Only a backup that exists but is unreadable or a directory stops rollback.
        String preFileName =  getRollbackObjectPath(i, oracleHomePath, cookedPatchID);
        String newFileName =  getRollbackNewObjectPath(preFileName, cookedPatchID);

        // Homes flagged with setBuiltFrom101Home use the older naming: fileRoot plus '_pre_' or
        // '_opatch_new_' plus the patch id.
        if (isBuiltFrom101Home())
        {
          String fileRoot = get101BackupRootPath(i, oracleHomePath, cookedPatchID);
          preFileName = fileRoot + "_pre_" + cookedPatchID;
          newFileName = fileRoot + "_opatch_new_" + cookedPatchID;
        }

        buff = new StringBuffer("ArchiveAction::rollbackable() : src = \"");
        buff.append(preFileName);
        buff.append("\"");
        OLogger.debug(buff);
        
        Path preF = WrapperFactory.getNioServiceWrapper().getPath(preFileName);

        // is there pre-patch file to restore
        if (Files.exists(preF)) 
        {
          // readable?
          if (!Files.isReadable(preF))
          {
            buff = new StringBuffer("Archive Action: ");
            buff.append("Source file \"");
            buff.append(preF.toAbsolutePath().toString());
            buff.append("\" is not readable.");
            nonRollbackableDesc = buff.toString();

            return false;
          }
          // file or directory?
          else if (Files.isDirectory(preF))
          {
            buff = new StringBuffer("Archive Action: ");
            buff.append("Source file \"");
            buff.append(preF.toAbsolutePath().toString());
            buff.append("\" is a directory.");
            nonRollbackableDesc = buff.toString();

            return false;
          }
        }
      }
    }
    else
    {
      buff = new StringBuffer("Achive Action: ");
      buff.append("Destination file \"");
      buff.append(dstFile.toAbsolutePath().toString());
      buff.append("\" does not exists or is not writable.");
      nonRollbackableDesc = buff.toString();

      return false;
    }

    buff = new StringBuffer("ArchiveAction::rollbackable() return true");
    OLogger.debug(buff);
    
    // return true since all conditions are met
    return true;
  }
  
  /**
   * <pre>
   * for each object
   *    if the pre-patch backup exists
   *       append command to replace the object from the backup
   *    else if the new-object marker exists
   *       append command to delete the object from the archive
   *    else
   *       return the archive and object name only
   * </pre>
   */
  public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
  {
    // A clubbed action contributes nothing to the script.
    if(wasClubbed)
      return "";
    
    OLogger.debug(new StringBuffer("ArchiveAction::getRollbackScriptEntry() begins"));
  
    // On Windows only a newline is returned; applicable() never accepts archive actions there.
    if (OPatchEnv.isWindows())
    {
      return "\n";
    }
    
    String ohArchivePath = getOHArchivePath(oracleHomePath);
    String runDir = getParentDirPath(oracleHomePath);
    String ar = getLocalArchiveCommand(oracleHomePath);
    
    // The script starts by changing to <home>/<archivePath>; ar lines for each object follow, each
    // using the absolute archive path.
    StringBuffer rollbackStr = new StringBuffer("\ncd " + runDir);

    /*-------------------------------------------------------------------+
     | Check the existence of backups to whether update or just           |
     | delete from the archive.                                           |
     +-------------------------------------------------------------------*/
    for(int i=0; i<objectNames.size();i++)
    {
      String preFileName =  getRollbackObjectPath(i, oracleHomePath, cookedPatchID);
      String newFileName =  getRollbackNewObjectPath(preFileName, cookedPatchID);
      
      StringBuffer tmp = 
        new StringBuffer("ArchiveAction::getRollbackScriptEntry() update file \"");
      tmp.append(preFileName);
      tmp.append("\" to archive file \"");
      tmp.append(ohArchivePath);
      tmp.append("\"");
      OLogger.debug(tmp);
      
      Path preFile = WrapperFactory.getNioServiceWrapper().getPath(preFileName);
      // update or create
      if(Files.exists(preFile))
      {
        // A saved pre-patch copy exists, so the line replaces the member with that file. ar names
        // a member after the file's last path component, so the backup path maps to the right
        // member.
        rollbackStr.append("\n" + ar + " -rc " + ohArchivePath + " " + preFileName);
        continue;
      }

      Path newFile = WrapperFactory.getNioServiceWrapper().getPath(newFileName);
      // delete only
      if(Files.exists(newFile))
      {
        rollbackStr.append("\n" + ar + " -d " + ohArchivePath + " " + getObjectBasename(i));
      }
      // no backup found: roll-back is not possible, leave that message
      else
      {
        // With neither file present, the commands built so far are dropped and only
        // '\n<archiveFilename> <basename>' is returned, naming the first object that cannot be
        // rolled back.
        return "\n" + archiveFilename + " " + getObjectBasename(i);
      }
    }

    StringBuffer tmp = new StringBuffer("getRollBackScriptEntry() = ");
    tmp.append(rollbackStr.toString());
    OLogger.debug(rollbackStr);
    OLogger.debug(new StringBuffer("ArchiveAction::getRollbackScriptEntry() done"));

    return rollbackStr.toString();
  }

  public void backupForRollback(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {
    // Nothing is saved when the patch is marked not rollbackable, or below when this action was
    // clubbed.
    if(getPatchObject().isNotRollBackable())
    {
      StringBuffer buff = new StringBuffer(
        "ArchiveAction::backupForRollback() not done because the patch is not rollbackable");
      OLogger.debug(buff);
      return;
    }
    
    /*
     * No need to do anything if this action has been clubbed
     */
    if(wasClubbed)
      return;
    
    StringBuffer buff = new StringBuffer("ArchiveAction::backupForRollback()");
    OLogger.debug(buff);
    
    String ohArchivePath = getOHArchivePath(oracleHomePath);
    // Archive backups are refused on Windows with message key OUI-67001, matching applicable().
    if (OPatchEnv.isWindows())
    {
      throw new RuntimeException("OUI-67001");
    }

    String ar = getLocalArchiveCommand(oracleHomePath);
    String runDir = null;
    // The ar working directory depends on the patching flow: the archive run path under CAS_REPO,
    // otherwise the patch scratch directory. Both use OPatchEnv's current cooked patch id; the
    // cookedPatchID argument is used only for the rollback area.
    if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
    {
      runDir = OPatchEnv.getArchiveRunPath(oracleHomePath, OPatchEnv.getCookedPatchID());
    }
    else
    {
      runDir = OPatchEnv.getPatchScratchDirectoryPath(oracleHomePath, OPatchEnv.getCookedPatchID());
    }
    // Lists the members with ar -t. Each output line is taken as one member name and matched as an
    // exact string against the basenames.
    List arContents = Arrays.asList(runArCommand(runDir, ar, "-t", ohArchivePath, null).split("\n"));
    HashSet allObjects = new HashSet();

    for(int i=0; i<objectNames.size(); i++)
    {
      allObjects.add(getObjectBasename(i)); 
    }

    // newObjects ends as the objects not yet in the archive. removeAll returns true when at least
    // one object was already a member, and updateObjects is then exactly those members. Example:
    // objects {a.o, b.o} and members {a.o, c.o} give updateObjects {a.o} and newObjects {b.o}.
    HashSet newObjects = (HashSet)allObjects.clone();
    boolean hasUpdates = newObjects.removeAll(arContents);

    if (hasUpdates)
    {
      HashSet updateObjects = (HashSet)allObjects.clone();
      updateObjects.retainAll(arContents);

      try 
      {
        String extractOption = getArchiveExtractOption(oracleHomePath);
        // All members to save are extracted by one ar call, split only by the length limit, into
        // runDir, where getScratchObjectPath finds them.
        runArCommand(runDir, ar, extractOption, ohArchivePath, new ArrayList(updateObjects));
      }
      catch (RuntimeException e)
      {
        // The failure message names the first element of the set, which has no defined order, not
        // necessarily the member that failed.
        String blameMe = (String)updateObjects.iterator().next();
        String target = getRollbackObjectPath(blameMe, oracleHomePath, cookedPatchID);
        backupForRollbackFailureDesc = OLogger.getString("OUI-67003", 
          new Object[]{blameMe, target, e.getMessage()});
        OLogger.println(backupForRollbackFailureDesc);
        throw e;
      }

      Iterator i = updateObjects.iterator();
      while (i.hasNext())
      {
        String objName = (String)i.next();
        String rbObj = getRollbackObjectPath(objName, oracleHomePath, cookedPatchID);
        String scratchObj = getScratchObjectPath(runDir, objName);

        try
        {
          if(OPatchEnv.isObfuscatePsEnable())
          {
            String rbObjObf = ObfuscationUtil.ObfFileName(rbObj);
            if (rbObjObf != rbObj)
            {
              ObfuscationUtil.obfuscateFileContent(Paths.get(scratchObj), 
                WrapperFactory.getNioServiceWrapper().getPath(rbObjObf), false);
            }
            else
            {
              SystemCall.backupFile(Paths.get(scratchObj), 
                WrapperFactory.getNioServiceWrapper().getPath(rbObj));
            }
          }
          else
          {
            SystemCall.backupFile(Paths.get(scratchObj), 
              WrapperFactory.getNioServiceWrapper().getPath(rbObj));
          }
        }
        catch (RuntimeException e)
        {
          backupForRollbackFailureDesc = OLogger.getString("OUI-67003",
            new Object[]{objName, rbObj, e.getMessage()});
          OLogger.println(backupForRollbackFailureDesc);
          throw e;
        }
      }
    }
    
    // For objects the patch adds, any old file at the rollback path is deleted, so rollback()
    // later finds no backup and removes the member instead of restoring it. A RuntimeException is
    // rethrown, but an IOException only records the failure text and the loop continues.
    Iterator i = newObjects.iterator();
    while (i.hasNext())
    {
      String objName = (String) i.next();
      String objRBPath = getRollbackObjectPath(objName, oracleHomePath, cookedPatchID);
      
      try 
      {
        Path objRBFile = WrapperFactory.getNioServiceWrapper().getPath(objRBPath);
        Files.deleteIfExists(objRBFile);
      }
      catch (RuntimeException e)
      {
        backupForRollbackFailureDesc = OLogger.getString("OUI-67003", 
          new Object[]{"(new file)", objRBPath, e.getMessage()});

        throw e;
      }
      catch (IOException e)
      {
        backupForRollbackFailureDesc = OLogger.getString("OUI-67003", 
          new Object[]{"(new file)", objRBPath, e.getMessage()});
      }
    }
  }
  
  public void rollback(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {    
    // A clubbed action has no members of its own to restore or delete.
    if(wasClubbed)
      return;

    StringBuilder tmpB = new StringBuilder("ArchiveAction::rollback()");
    tmpB.append(" rollbacks Archive line ");
    tmpB.append(getLineNumber());
    OLogger.debug(tmpB.toString());
    
    String ar = getLocalArchiveCommand(oracleHomePath);
    // Here we should rollback in the <OHOME>/lib directory, not the real .a in 
    // whatever weird project is.
    String ohArchivePath = getOHArchivePath(oracleHomePath);
    // Under CAS_REPO the path is normalized through Path.toFile().toString(); otherwise the built
    // string is used as is.
    if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
    {
      ohArchivePath = WrapperFactory.getNioServiceWrapper().getPath(ohArchivePath).toFile().toString();
    }

    StringBuffer buff = new StringBuffer(" ArchiveAction:rollback() on \"");
    buff.append(ohArchivePath);
    buff.append("\"");
    OLogger.verbose(this,buff);

    // objects without backup are deleted from the archive, the others are
    // replaced from the backup
    ArrayList newObjectNames = new ArrayList();
    ArrayList updateObjects = new ArrayList();
    ArrayList updateObjectPaths = new ArrayList();
    // Sorts objects into those with a saved copy, replaced later with ar -rc from the rollback
    // path, and those without, deleted later by basename with ar -d.
    for (int i=0; i<objectNames.size(); i++)
    {
      String rbObjectString = getRollbackObjectPath(i, oracleHomePath, cookedPatchID);
      Path rbObjectPath = WrapperFactory.getNioServiceWrapper().getPath(rbObjectString);

      boolean foundFile = false;

      if (Files.exists(rbObjectPath))
      {
        foundFile = true;
        // If we cannot read the file, bail out
        if (!Files.isReadable(rbObjectPath))
        {
          buff = new StringBuffer("ArchiveAction::rollback() failed: File " + rbObjectPath.toString() + " is present in backup area, but not readable");
          buff.append(" so ");
          buff.append(rbObjectPath.getFileName().toString());
          buff.append("is not modified");
          OLogger.log(OLogger.INFO, buff.toString());
          String warnMsg = OLogger.getString("OUI-67009", new Object[]{rbObjectPath, ohArchivePath,""});
          throw new RuntimeException(warnMsg);
        }
        updateObjects.add(objectNames.get(i));
        updateObjectPaths.add(rbObjectString);
      }
      else
      {
        // If the plain backup is missing, the name from ObfFileName is tried when it returns a
        // different String object, then the name from ObfFileName_old.
        String rbObjectStringObf = ObfuscationUtil.ObfFileName(rbObjectString);
        Path rbObjectPathObf = null;
        if (rbObjectStringObf != rbObjectString)
        {
          rbObjectPathObf = WrapperFactory.getNioServiceWrapper().getPath(rbObjectStringObf);
          if (Files.exists(rbObjectPathObf))
          {
            foundFile = true;
          } 
        }
        
        if (!foundFile)
        {
          // fall back to the old obfuscated backup name
          rbObjectStringObf = ObfuscationUtil.ObfFileName_old(rbObjectString);
          rbObjectPathObf = WrapperFactory.getNioServiceWrapper().getPath(rbObjectStringObf);
          if (Files.exists(rbObjectPathObf))
          {
            foundFile = true;
          } 
        }

        if (foundFile)
        {
          // If we cannot read the file, bail out
          if (!Files.isReadable(rbObjectPathObf))
          {
            buff = new StringBuffer("ArchiveAction::rollback() failed: File " + rbObjectPathObf.toString() + " is present in backup area, but not readable");
            buff.append(" so ");
            buff.append(rbObjectPath.getFileName().toString());
            buff.append("is not modified");
            OLogger.log(OLogger.INFO, buff.toString());
            String warnMsg = OLogger.getString("OUI-67009", new Object[]{rbObjectPath, ohArchivePath,""});
            throw new RuntimeException(warnMsg);
          }
         
          // handle obfuscation on version by copying deobfuscate backup back
          ObfuscationUtil.obfuscateFileContent(rbObjectPathObf, 
            rbObjectPath, false);
           
          // The copy found under the alternate name has been written back to the plain rollback
          // path, so it is queued by that plain path like the first case.
          updateObjects.add(objectNames.get(i));
          updateObjectPaths.add(rbObjectString);
        }
        else
        {
          // No backup under any name means the patch added this member, so only its basename is
          // queued for deletion.
          newObjectNames.add(getObjectBasename(i));
        }
      }
    }

    // Rules.SystemWrite_continue decides whether the archive is really changed. When it is false,
    // deletions and updates are only logged, but the delta files are still registered at the end.
    boolean modify = Rules.SystemWrite_continue();

    for(int i=0; i<newObjectNames.size(); i++)
    {
      String objName = (String)newObjectNames.get(i);

      buff = new StringBuffer("Deleting \"");
      buff.append(objName);
      buff.append("\" from archive \"");
      buff.append(ohArchivePath);
      buff.append("\"");
      OLogger.justlog(OLogger.INFO, buff.toString());
    }

    // Deletions run before replacements, both with a null working directory because the archive
    // and backup paths are absolute. On failure the message names the first queued member.
    if (modify && newObjectNames.size() > 0)
    {
      try
      {
        runArCommand(null, ar, "-d", ohArchivePath, newObjectNames);
      }
      catch (Exception e)
      {
        OLogger.printStackTrace(e);
        buff = new StringBuffer("ArchiveAction::rollback() failed: \"");
        buff.append(e.getMessage());
        buff.append("\"");
        OLogger.debug(buff);

        String blameMe = (String)newObjectNames.get(0);
        String warnMsg = OLogger.getString("OUI-67009",
          new Object[]{blameMe, ohArchivePath,""});
        RuntimeException re = new RuntimeException(warnMsg);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }

    // updateObjects and updateObjectPaths are filled together, so the same index gives an object's
    // name and its backup path.
    for(int i=0; i<updateObjectPaths.size(); i++)
    {
      String objPath = (String)updateObjects.get(i); 
      OLogger.onlyLogInfo("OUI-67049", new Object[]{ohArchivePath, objPath});
    }

    if (modify && updateObjectPaths.size() > 0)
    {
      try
      {
        // ar stores a member under the file's last path component, so the rollback path foo.o
        // replaces the member foo.o.
        runArCommand(null, ar, "-rc", ohArchivePath, updateObjectPaths);
      }
      // SystemCall.runtimeExec throws RuntimeException
      catch (Exception e)
      {
        OLogger.printStackTrace(e);
        buff = new StringBuffer("ArchiveAction::rollback() failed: \"");
        buff.append(e.getMessage());
        buff.append("\"");
        OLogger.debug(buff);

        String blameMe = (String)updateObjectPaths.get(0);
        String warnMsg = OLogger.getString("OUI-67009",
          new Object[]{blameMe, ohArchivePath,""});
        RuntimeException re = new RuntimeException(warnMsg);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }

    // Registers the rolled-back archive with the session's delta file processor, whether or not
    // the archive was modified.
    DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
    deltaFileProcessor.addNRollbackDeltaFiles(ohArchivePath, this);

    buff = new StringBuffer(" Archive Action done");
    OLogger.verbose(this, buff);
  }

  //
  // ************* Applicable
  //
  public boolean applicable(String oracleHomePath, String patchLocation)
  {
    // A clubbed action is always applicable; the absorbing action checks its objects.
    if(wasClubbed)
      return true; 
    
    OLogger.debug(new StringBuffer("ArchiveAction::applicable()"));

    String ohArchivePath = getOHArchivePath(oracleHomePath);
    String osName = OPatchEnv.getOSName();

    // Verify that we are on UNIX
    if (OPatchEnv.isWindows())
    {
      String blameMe = getPatchObjectPath(0, patchLocation); 
      OLogger.error("OUI-67001",
        new Object[]{"Archive", blameMe, ohArchivePath, " ", osName});
      OLogger.debug(new StringBuffer("ArchiveAction::applicable() returns false, as action is not applicable"));

      return false;
    }

    try
    {
      // Only checks that OPatchProperty can supply an archive command; a NoSuchMethodException is
      // the one failure treated as ar being unavailable.
      OPatchProperty opp = new OPatchProperty();
      StringBuffer tmp = new StringBuffer("ArchiveAction check on ar cmd. is OK, will be invoked using \"");
      tmp.append(opp.getArchiveCommand());
      tmp.append("\"");
      OLogger.debug(tmp);
    }
    catch(NoSuchMethodException e)
    {
      nonApplicableDesc = "Cannot locate executable 'ar', so archive actions cannot be performed.";
      OLogger.debug(new StringBuffer(nonApplicableDesc));
      return false;
    }

    // Every patch object file must exist and be readable; the first one that is not ends the
    // check.
    for(int i=0; i<objectNames.size(); i++)
    {
      // check the source file. it should be reachable and readable
      Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(getPatchObjectPath(i,patchLocation));
      if(!Files.exists(srcFile) || !Files.isReadable(srcFile))
      {
        StringBuffer buff = new StringBuffer("ArchiveAction: Source File \"");
        buff.append(srcFile);
        buff.append("\" does not exists or is not readable");
        nonApplicableDesc = buff.toString();
        return false;
      }
    }

    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(ohArchivePath);
    // The archive must exist in the home and pass OPatchSessionHelper.CanWrite, since apply()
    // rewrites it in place.
    if (!Files.exists(dstFile) || !OPatchSessionHelper.CanWrite(oracleHomePath, dstFile))
    {
      StringBuffer buff = new StringBuffer("ArchiveAction: Destination File \"");
      buff.append(ohArchivePath);
      buff.append("\" does not exists or is not writeable");
      nonApplicableDesc = buff.toString();
      return false;
    }
    
    return  true;
  }

  void handleMismatch(String src, String dst)
  {
    // Logs the names and sizes of a mismatched patch file and its extracted copy. Only an absolute
    // size difference of exactly 4 bytes is stored: sizes 1000 and 1004 give 4 and are stored,
    // while 1000 and 1010 are not. Any failure, such as an unreadable size, is logged and
    // swallowed, and the destination line is then not printed.
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    OLogger.printlnOnLog(OLogger.INFO,
      new String("Failed file pair information (archive)::"));
    try {
      StringBuffer srcBuffer = new StringBuffer(
        "Source file name is : " + src);
      srcBuffer.append(",  size is : ");
      srcBuffer.append(new Long(Files.size(srcFile)).toString());
      OLogger.printlnOnLog(OLogger.INFO, srcBuffer.toString());
      StringBuffer destBuffer = new StringBuffer(
        "Destination file name (extracted from Oracle Home) is : " + dst);
      destBuffer.append(",  size is : ");
      destBuffer.append(new Long(Files.size(dstFile)).toString());

      long x = new Long(Files.size(srcFile));
      long y = new Long(Files.size(dstFile));
      long z = Math.abs(y-x);
      if(z == 4){
        setSizeDiff(z);
     }

      OLogger.printlnOnLog(OLogger.INFO, destBuffer.toString());
    } catch (Exception e) {
      OLogger.printlnOnLog(OLogger.INFO,
        new String("Some error in recording this file size pair"));
    }
  }

  public boolean verify(String oracleHomePath, String patchLocation)
    throws IOException
  {
    // A clubbed action reports success because its objects are verified by the absorbing action.
    if(wasClubbed)
      return true; // this action is basically done by other archive action
    
    OLogger.debug(new StringBuffer("ArchiveAction::verify()"));

    // On Windows verification is skipped with a warning and reports false.
    if (OPatchEnv.isWindows())
    {
      StringBuffer buff = new StringBuffer("This is Windows platform: OPatch will skip ");
      buff.append("Archive verification.");
      OLogger.log(OLogger.WARNING, buff.toString());
      return false;
    }

    // The home's archive must exist, since every object is extracted from it for comparison.
    String ohArchivePath = getParentFilePath(oracleHomePath);
    Path ohArchivePathObject = WrapperFactory.getNioServiceWrapper().getPath(ohArchivePath);

    if (!Files.exists(ohArchivePathObject))
    {
      StringBuffer buff = new StringBuffer("Destination .a file \"");
      buff.append(ohArchivePath);
      buff.append("\" does not exist.  Can't verify.");
      OLogger.log(OLogger.WARNING, buff.toString());

      return false;
    }
    
    // Every patch object must exist before anything is extracted; the first missing one ends
    // verification with false.
    for(int i=0; i<objectNames.size(); i++)
    {
      // check the existence of the source file
      String poPath = getPatchObjectPath(i, patchLocation);
      Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(poPath);

      StringBuffer buff = new StringBuffer("\n(A) Comparing object file \"");
      buff.append(poPath);
      buff.append("\" to the object entry \"");
      buff.append(getObjectBasename(i));
      buff.append("\" inside the .a file \"");
      buff.append(ohArchivePath);
      buff.append("\"");

      OLogger.log(OLogger.FINE, buff.toString());

      if (!Files.exists(srcFile))
      {
        StringBuffer tmp = new StringBuffer("Source object file \"");
        tmp.append(poPath);
        tmp.append("\" does not exist.  Can't verify.");
        OLogger.log(OLogger.WARNING, tmp.toString());
        
        return false;
      }
    }

    // specific verify lib directory
    String vDir = OPatchEnv.getPatchStorageVerifyDirectoryPath(oracleHomePath, this);
    Path vFile = WrapperFactory.getNioServiceWrapper().getPath(vDir);
    
    // Failing to create the verify root throws an IOException, while failing to create the
    // per-archive directory below only returns false.
    if (!Files.exists(vFile))
    {
      boolean ok = true;
      try
      {
        Files.createDirectories(vFile);
      }
      catch (Exception e)
      {
        ok = false;
      }
      
      if (!ok)
      {
        StringBuffer buff = new StringBuffer("Not able to create directory \"");
        buff.append(vDir);
        buff.append("\".  Can't verify.");

        throw new IOException(buff.toString());
      }
    }

    /**
     * Extract archive
     */
    String verifyArchivePath = getVerifyArchivePath(oracleHomePath);
    // verifyArchivePath is a directory named after the archive file, holding the members extracted
    // for comparison.
    Path verifyArchiveFile = WrapperFactory.getNioServiceWrapper().getPath(verifyArchivePath);
    
    if (!Files.exists(verifyArchiveFile))
    {
      boolean ok = true;
      try
      {
        Files.createDirectories(verifyArchiveFile);
      }
      catch(Exception e)
      {
        ok = false;
      }
      
      if (!ok)
      {
        StringBuffer buff = new StringBuffer("Unable to create temporary directory \"");
        buff.append(verifyArchivePath);
        buff.append("\".  Can't verify.");

        OLogger.log(OLogger.WARNING, buff.toString());
        
        return false;
      }
    }
    else
    {
      /**
       *  There might be left-over files from previous verification.
       *  These should be deleted.
       */ 

      for (int i=0; i<objectNames.size(); i++)
      {
        // Earlier extracted members are removed so a failed extraction cannot leave an old copy to
        // compare. A file that exists but cannot be deleted ends verification with false.
        String verifyObjectPath = getVerifyObjectPath(verifyArchivePath, i);
        Path verifyObjectFile = WrapperFactory.getNioServiceWrapper().getPath(verifyObjectPath);

        if (Files.exists(verifyObjectFile))
        {
          if (!Files.deleteIfExists(verifyObjectFile))
          {
            StringBuffer buff = new StringBuffer("Unable to delete left-over file \"");
            buff.append(verifyObjectPath);
            buff.append("\".  Can't verify.");
        
            OLogger.log(OLogger.WARNING, buff.toString());
            return false;
          }
        }
      }
    }
    
    try
    {
      ArrayList basenames = new ArrayList();

      // collect the basenames of all objects to extract
      for (int i=0; i<objectNames.size();i++)
      {
        basenames.add(getObjectBasename(i));
      }

      String ar = getLocalArchiveCommand(oracleHomePath);
      // Extraction runs with verifyArchivePath as working directory, so each member lands where
      // getVerifyObjectPath() points. Any failure is rethrown as an IOException with the original
      // stack trace.
      runArCommand(verifyArchivePath, ar, getArchiveExtractOption(oracleHomePath), ohArchivePath, basenames);
    }
    catch (Exception e)
    {
      StringBuffer buff = new StringBuffer("Error verification failed: ");
      buff.append(e.getMessage());

      IOException ie = new IOException(buff.toString());
      ie.setStackTrace(e.getStackTrace());
      throw ie;
    }
    
    for (int i=0; i<objectNames.size(); i++)
    {
      // To reduce the disk I/O, the verification can return after the first
      // failure is encountered
      String patchObjectPath = getPatchObjectPath(i, patchLocation);
      // Compares each patch object byte for byte with its extracted copy through fileCompare. The
      // first mismatch is printed and logged with sizes, and false is returned.
      String verifyObjectPath = getVerifyObjectPath(verifyArchivePath, i);
      
      try
      {
        InputStream patchS = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(patchObjectPath));
        InputStream verifyS = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(verifyObjectPath));

        boolean identical = fileCompare(patchS, verifyS);
        
        patchS.close();
        verifyS.close();
        
        if (!identical)
        {
          printVerificationFailure(this, patchObjectPath, ohArchivePath);
          handleMismatch(patchObjectPath, verifyObjectPath);
          
          return false;
        }        
      }
      catch (IOException e)
      {
        // A read error while comparing is rethrown as an IOException naming both files, keeping
        // the original stack trace.
        StringBuffer buff = new StringBuffer("Error reading files to verify \"");
        buff.append(patchObjectPath);
        buff.append("\" == \"");
        buff.append(verifyObjectPath);
        buff.append("\".  Can't verify.");

        IOException ioe = new IOException(buff.toString());
        ioe.setStackTrace(e.getStackTrace());
        throw ioe;
      }
    }
    
    /*-----------------------------------------------------------------+
     | Better to keep all relatated files here to let user make sense  |
     | of they are doing                                               |
     +-----------------------------------------------------------------*/
    return true;
  }
  
  public void apply(String oracleHomePath, String patchLocation)
    throws RuntimeException
  {
    // A clubbed action does nothing; its objects are inserted by the absorbing action's ar call.
    if (wasClubbed)
      return;

    StringBuilder buff1 = new StringBuilder("ArchiveAction::apply()");
    buff1.append("   Process ArchiveAction ");
    buff1.append(toString());
    OLogger.debug(buff1.toString());

    // Here we should replace in the <OHOME>/lib directory, not the real .a in 
    // whatever weird project is.
    String ohArchivePath = getParentFilePath(oracleHomePath);
    if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
    {
      ohArchivePath = WrapperFactory.getNioServiceWrapper().getPath(ohArchivePath).toFile().toString();
    }
    // Rules.SystemWrite_continue decides whether the archive is actually changed; when false, the
    // source checks and the ar call are skipped.
    boolean modify = Rules.SystemWrite_continue();

    ArrayList patchObjects = new ArrayList();
    // Collects the full patch path of every object, including clubbed ones, for a single ar -rc
    // call.
    for (int i=0; i<objectNames.size(); i++)
    {
      OLogger.onlyLogInfo("OUI-67049", new Object[]{ohArchivePath, getObjectPath(i)});
      String patchObject = getPatchObjectPath(i, patchLocation);
      patchObjects.add(patchObject);
      Path patchObjectFile = WrapperFactory.getNioServiceWrapper().getPath(patchObject);

      if(modify && (!Files.exists(patchObjectFile) || !Files.isReadable(patchObjectFile)))
      {
        throw new RuntimeException("MultiPatchAction::apply() failed: " +
          "Couldn't read source file \"" + patchObjectFile + "\"");
      }

      StringBuffer buff = new StringBuffer(" ArchiveAction: src = \"");
      buff.append(patchObject);
      buff.append("\", dst = \"");
      buff.append(ohArchivePath);
      buff.append("\"");
      OLogger.verbose(this,buff);
    }

    if (modify)
    {
      try
      {
        String ar = getLocalArchiveCommand(oracleHomePath);
        // ar -rc replaces members named after each file's last path component, or adds them when
        // missing, creating the archive if absent. The call runs with a null working directory
        // because all paths are absolute, and it is split only when the line limit is reached.
        runArCommand(null, ar, "-rc", ohArchivePath, patchObjects);
      }
      catch (Exception e)
      {
        OLogger.printStackTrace(e);
        StringBuffer buff = new StringBuffer("ArchiveAction::apply() failed: \"");
        buff.append(e.getMessage());
        buff.append("\"");
        OLogger.debug(buff);

        // The failure message OUI-67010 always names the first object, whichever chunk failed.
        String blamedObject = getPatchObjectPath(0, patchLocation);
        String warnMsg = OLogger.getString("OUI-67010",
          new Object[]{blamedObject, ohArchivePath,""});
        RuntimeException re = new RuntimeException(warnMsg);
        re.setStackTrace(e.getStackTrace());
        throw re;
      }
    }
    else
    {
      StringBuffer buff = new StringBuffer("ArchiveAction::apply() skips running command ");
      buff.append(" on dst ");
      buff.append(ohArchivePath);
      OLogger.debug(buff);
    }

    // Registers the archive with the session's delta file processor even when modify was false.
    DeltaFileProcessor dfp = OUSession.getDeltaFileProcessor();
    dfp.addNApplyDeltaFiles(ohArchivePath, this);
    
    OLogger.verbose(this, new StringBuffer(" Archive Action done"));
  }

  // abstract methods from Applicable
  //
  public String getApplicableDesc(String oracleHomePath, String owningComp)
  {
    // Joins the reason left by applicable() with message OUI-67154. The path shown is
    // <home>/<archiveFilename>, without archivePath, unlike getRollbackableDesc.
    StringBuffer dst = new StringBuffer(oracleHomePath);
    dst.append(File.separator);
    dst.append(getArchiveFilename());
    String src = getChildPath();
    String desc = nonApplicableDesc + "\n" +
      OLogger.getString("OUI-67154", new Object[]{owningComp, dst, src});

    return desc;
  }

  // abstract methods from Rollbackable
  //
  public String getRollbackableDesc(String oracleHomePath, String owningComp)
  {
    // Joins nonRollbackableDesc with OUI-67154, showing <home>/<archivePath>/<archiveFilename> and
    // the child path '/<basename>'.
    StringBuffer dst = new StringBuffer(oracleHomePath);
    dst.append(File.separator);
    dst.append(getArchivePath());
    dst.append(File.separator);
    dst.append(getArchiveFilename());
    String src = getChildPath();
    String desc = nonRollbackableDesc+ "\n" +
      OLogger.getString("OUI-67154", new Object[]{owningComp, dst, src});

    return desc;
  }

  public String getBackupForRollbackDesc(String oracleHomePath)
  {
    // Returns null unless backupForRollback recorded a failure.
    return backupForRollbackFailureDesc;
  }

  public String getFilePathToPropagate(String oracleHomePath) throws RuntimeException
  {
    // Remote propagation copies the whole archive file, not the single members.
    return getParentFilePath(oracleHomePath);
  }

  /*** Conflict-Detectable methods ****/

  public boolean conflictDetectable(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer("ArchiveAction::conflictDetectable()  ");

    StringBuffer fbuff = new StringBuffer(getParentFilePath(oracleHomePath));
    String src = fbuff.toString();
    String dst = getChildPath();

    // getParentFilePath and getChildPath each contain at least a separator, so whenever this
    // returns, it returns true.
    boolean tmpB = ((src != null && !src.equals("")) &&
                    (dst != null && !dst.equals("")));
    buff.append(tmpB);
    OLogger.debug(buff);

    return tmpB;
  }

  public String[] filesTouched(String oracleHomePath) throws RuntimeException
  {
    // Lists the archive and only the first object's member, unlike getFilesTouched which covers
    // every object.
    String[] filesList = new String[2];
    filesList[0] = getOHArchivePath(oracleHomePath);
    filesList[1] = File.separator + getObjectBasename(0);

    return filesList;
  }

  public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs)
    throws RuntimeException
  {
    // Conflict detection is delegated to ConflictHandler.checkCommonConflict with this action.
    return ConflictHandler.checkCommonConflict(oracleHomePath, oneoffs, this);
  }

  public void setArchivePath(String archivePath)
  {
    this.archivePath = archivePath;
  }

  public void setObjectName(String objectName)
  {
    // Replaces only entry 0; objects added by club() are kept.
    objectNames.set(0,objectName);
  }

  public int getLineNumber()
  {
    return lineNumber;
  }

  public void setLineNumber(int lineNumber)
  {
    this.lineNumber = lineNumber;
  }

  /**
   * Two actions are equal when archive name, archive path and first object path all match; objects
   * added by club() are ignored.
   */
  public boolean equals(Object o)
  {
    boolean flag = false;

    if(o instanceof ArchiveAction)
    {
      String myName = getArchiveName();
      String myPath = getArchivePath();
      String myObj = getObjectName();
      
      ArchiveAction aa = (ArchiveAction) o;

      String itName = aa.getArchiveName();
      String itPath = aa.getArchivePath();
      String itObj = aa.getObjectName();

      if( myName.equals(itName) && myPath.equals(itPath) && 
          myObj.equals(itObj))
        flag = true;
    }

    return flag;
  }

  public int hashCode()
  {
    /* Use numbers 17 and 37 to generate the hash code. */
    int result = 17;
    // Hashes only the lengths of the three strings equals() compares, so equal actions always get
    // equal codes. Example: lengths 9, 6 and 3 give ((17*37+9)*37+6)*37+3 = 873647.
    result = 37*result + ((String)objectNames.get(0)).length();
    result = 37*result + archiveFilename.length();
    result = 37*result + archivePath.length();

    return result;
  }

  public String getActionName()
  {
    return "ArchiveAction";
  }

  public String getActionDesc()
  {
    return "Archive an object file into a library.";
  }
  public String getApplyDescription(String oracleHomePath)
  {
    return "Replace the object file with patch file.";
  }
  public String getRollbackDescription(String oracleHomePath)
  {
    return "Replace the object file from the backup.";
  }
  
  protected String getLocalArchiveCommand(String oracleHomePath)
  {
    // Falls back to 'ar ' only when OPatchProperty throws NoSuchMethodException; any other result
    // is used as returned.
    OPatchProperty opp = new OPatchProperty();
    String AR="";
    try
    {
      AR = opp.getArchiveCommand();
    }
    catch(NoSuchMethodException e)
    {
      AR="ar ";
    }
    return AR;
  }
  
  protected void setSizeDiff(long size){
    sizeDiff = size;
  }
  protected long getSizeDiff(){
    return sizeDiff;
  }

  /**
   * Repeats backupForRollback's member listing to count how many files it would save, with the
   * same Windows refusal and working directory choice.
   */
  public int getBackupForRollbackFileNumber(String oracleHomePath, String cookedPatchID)
  throws RuntimeException
  {
    /*
     * No need to do anything if this action has been clubbed
     */
    int fileNumber = 0;
    if (!wasClubbed)
    {
      String ohArchivePath = getOHArchivePath(oracleHomePath);
      if (OPatchEnv.isWindows())
      {
        throw new RuntimeException("OUI-67001");
      }
      String ar = getLocalArchiveCommand(oracleHomePath);
      String runDir = null;
      if (PatchingFlow.CAS_REPO.equals(OPatchEnv.getPatchingFlow()))
      {
        runDir = OPatchEnv.getArchiveRunPath(oracleHomePath, OPatchEnv.getCookedPatchID());
      }
      else
      {
        runDir = OPatchEnv.getPatchScratchDirectoryPath(oracleHomePath, OPatchEnv.getCookedPatchID());
      }
      List arContents = Arrays.asList(runArCommand(runDir, ar, "-t", ohArchivePath, null).split("\n"));
      HashSet allObjects = new HashSet();
      for(int i=0; i<objectNames.size(); i++)
      {
        allObjects.add(getObjectBasename(i)); 
      }
      HashSet newObjects = (HashSet)allObjects.clone();
      boolean hasUpdates = newObjects.removeAll(arContents);
      if (hasUpdates)
      {
        HashSet updateObjects = (HashSet)allObjects.clone();
        // The count is the size of the full object set whenever at least one object is already a
        // member, otherwise zero. Objects {a.o, b.o} with only a.o in the archive give 2.
        fileNumber += updateObjects.size();
      }
    }
    return fileNumber;
   }

}
