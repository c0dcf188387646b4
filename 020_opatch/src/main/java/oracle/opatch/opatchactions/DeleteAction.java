/*
 * Removes one file or directory from a home path as a patch step. It also keeps enough state to
 * put the file back on rollback or restore. The check methods (verify, applicable, rollbackable,
 * restorable) run before the matching actions, and each failing check stores a reason in a
 * description field that the getter methods read later. backupForRollback copies or zips the
 * target into the rollback directory, apply deletes the target, and rollback copies or unzips it
 * back. backupForRestore and restore do the same with the backup directory. For version-tagged
 * snowball deletes, apply first consults four static version maps that every instance shares and
 * that callers fill through the static setters.
 */
package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.Restorable;
import oracle.opatch.Rules;
import oracle.opatch.SystemCall;
import oracle.opatch.Verifiable;
import oracle.opatch.ZipUtilities;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.wrappers.WrapperFactory;

public class DeleteAction extends OrderedPatchAction
                          implements  Restorable,
                                      RemoteShellPropagate,
                                      ConflictDetectable,
                                      Verifiable {
  /**
   * Entry name under path. getParentFilePath appends it after path and a separator to form the
   * target.
   */
  private String deleteName ;
  /**
   * Directory of the target, relative to the home. The constructor filters it and draws it from
   * the shared string pool.
   */
  private String path  ;
  /**
   * When true the target must already exist. verify, applicable, backupForRollback and rollback
   * fail or throw if it is missing.
   */
  private boolean isReq = true;
  /**
   * Platform-dependent relative name. It locates this action's copy under the rollback and backup
   * directories.
   */
  private String fileName;
  private boolean isDir = false;
  /**
   * When true, rollbackable always answers true, and rollback and backupForRollback return at
   * once, so the delete is never undone.
   */
  private boolean isOneway = false;
  /**
   * Version string compared against copyFileVer in apply. A value starting with "le" is compared
   * by its text after those two letters, and "lemax.version" is handled as its own case.
   */
  private String fileVersion = "";
  /**
   * When true, backupForRollback zips the target to the backup path plus ".zip" instead of copying
   * it, and rollback unzips it.
   */
  private boolean backupZip = false;
  /**
   * Set by setRawIsDirectory. backupForRollback reads it to choose between zipping and only
   * logging.
   */
  private boolean rawIsDirectory = false;
  /**
   * When true, the home path argument is replaced by OPatchEnv.getOracleHome() in applicable,
   * apply, rollbackable, rollback and backupForRollback.
   */
  private boolean opatchBinary = false;
  private boolean hasFileVersion= false ;
  private boolean snowBallDeleteAction = false;
  /**
   * Static map from fileName to a version string that apply reads as destVer. It is raw-typed, so
   * values are cast to String when read.
   */
  private static HashMap copyFileVer = new HashMap() ;
  /**
   * Static map from fileName to versions. In FA two-phase mode, apply consults it when this
   * action's version is missing from envDeleteActVer, to tell the intra case apart.
   */
  private static HashMap<String,List<String>> iDeleteActVer = new HashMap<String,List<String>>();
  /**
   * Static map from fileName to versions, checked in FA two-phase mode. apply removes a file's
   * entry after attempting its delete.
   */
  private static HashMap<String,List<String>> envDeleteActVer = new HashMap<String,List<String>>() ;
  /**
   * Static map that apply fills outside two-phase mode, keyed by fileName. It holds the versions
   * of snowball deletes that went ahead and is exposed through getDoneDeleteActVer.
   */
  private static HashMap<String,List<String>> doneDeleteFileVer = new HashMap<String,List<String>>();
  /**
   * Reason set by the last failing check in applicable. getApplicableDesc reads it.
   */
  private String nonApplicableDesc;
  /**
   * Reason set by the last failing check in rollbackable. getRollbackableDesc reads it.
   */
  private String nonRollbackableDesc ;
  /**
   * Set only when backupForRollback fails to copy or zip. getBackupForRollbackDesc returns it.
   */
  private String backupForRollbackFailureDesc ;

  public DeleteAction(PatchComponent pc,
                      String deleteName,
                      String path,
                      boolean isReq,
                      String fileName,
                      boolean isDir,
                      String fileVersion,
                      boolean hasFileVersion,
                      boolean isOneway,
                      boolean backupZip,
                      int lineNumber)
    throws NullPointerException, Exception {

    // The base class keeps the component and the source line number; toString prints that line
    // number.
    super(pc, lineNumber);
    // A null path is rejected with a NullPointerException before any field is set.
    if (path == null) {
      String errMsg = "The delete action is null";
      if (path == null) {
        errMsg += "The delete path is null";
      }
      NullPointerException ne = new NullPointerException(errMsg);
      throw ne;
    }
    try {
      this.deleteName = deleteName;
      // filterString cleans the raw path, then the pool returns a shared instance, so equal paths
      // across many actions hold one String.
      String tmp = PatchObjectUtil.filterString(path);
      this.path = OPatchEnv.stringPool.getValue(tmp);
      this.isReq = isReq;
      // Only fileName is made platform dependent. path keeps the form filterString produced.
      tmp = PatchObjectUtil.getPlatformDependentPath(fileName);
      this.fileName = tmp;
      this.isDir = isDir;
      this.isOneway = isOneway;
      this.fileVersion=fileVersion ;
      this.hasFileVersion=hasFileVersion ;
      this.backupZip = backupZip;
    }
    catch (Exception e) {
      throw e;
    }
  }

  public String getDeleteName() {
    return this.deleteName;
  }

  /**
   * @return the path in custom oracle home  of the delete action
   */
  public String getPath() {
    return this.path;
  }

  /**
   * @return false if the delete action needn't to be found in OH
   */
  public boolean getIsReq() {
    return this.isReq;
  }

  public boolean getIsDir() {
    return this.isDir;
  }

  public boolean getRawIsDirectory(){
    return this.rawIsDirectory;
  }

  /**
   * @return true if the delete wouldn't be rollbacked
   */
  public boolean getIsOneway() {
    return this.isOneway;
  }

  public String getFileName(){
	return this.fileName;
  }

  public String getFileVersion() {
    return this.fileVersion;
  }

  public boolean isHasFileVersion() {
    return this.hasFileVersion ;
  }

  public boolean isSnowBallDeleteAction() {
    return this.snowBallDeleteAction ;
  }

  public boolean needBackupZip() {
    return this.backupZip;
  }

  public void setSnowBallDeleteAction(boolean snowBallDeleteAction) {
    this.snowBallDeleteAction = snowBallDeleteAction ;
  }

  public static void setCopyFileVer(HashMap copyFileVer) {
    DeleteAction.copyFileVer = copyFileVer ;
  }

  /**
   * This method is used to set if the delete filename is directory.
   */
  public void setRawIsDirectory(boolean isDir)
  {
    this.rawIsDirectory = isDir;
  }

  public static HashMap getCopyFileVer() {
    return DeleteAction.copyFileVer ;
  }

  public static void setiDeleteActVer(HashMap<String,List<String>> iDeleteActVer) {
    DeleteAction.iDeleteActVer = iDeleteActVer ;
  }

  public static void setEnvDeleteActVer(HashMap<String,List<String>> envDeleteActVer) {
    DeleteAction.envDeleteActVer = envDeleteActVer ;
  }

  public static HashMap<String,List<String>> getDoneDeleteActVer() {
    return DeleteAction.doneDeleteFileVer ;
  }

  /**
   * backup directory for rollback = rollbackDir + fileName
   */
  public String getBackupRollbackPath(String oracleHomePath,
                                       String cookedPatchID){
    // Builds rollback directory + separator + fileName, the same backup location that
    // rollbackable, rollback, getRollbackScriptEntry and backupForRollback build inline.
    StringBuffer path = new StringBuffer (OPatchEnv.
                                          getRollbackDirectoryPath(oracleHomePath,
        cookedPatchID));
    path.append(File.separator);
    path.append(this.fileName);
    return path.toString();
  }

  /**
   * Set the value for the opatchBinary.
   * If a opatch binary delete action is being processed, set this to true so
   * that a different set of paths are used.
   * @param value
   */
  public void setOPatchBinary(boolean value) {
    this.opatchBinary = value;
  }

  /**
   * Find out if this action is being used for opatch binary files.
   */
  public boolean isOPatchBinary() {
    return this.opatchBinary;
  }

  /**
   * verify if the file need to be deleted exist and writable
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @param patchLocation - the path of area where the path is unzipped
   * @return true if file need to be deleted exists and writable
   */
  @Override
  public boolean verify(String oracleHomePath, String patchLocation) throws IOException
  {
    StringBuffer buff = new StringBuffer("DeleteAction::verify()");
    OLogger.debug(buff);
    // The target is home + path + deleteName, built by getParentFilePath.
    String dst = this.getParentFilePath(oracleHomePath);

    // An optional action (isReq false) skips both checks and always verifies as true, even when
    // the target is missing.
    if (isReq) {
      Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
      buff = new StringBuffer("\n Check if file exists in OH");
      buff.append("\n file path = " + dst);
      OLogger.log(OLogger.FINE, buff.toString());

      if (!Files.exists(dstFile)) {
        buff = new StringBuffer("Destination file \"");
        buff.append(dst);
        buff.append("\" does not exist.  Can\'t verify.");
        OLogger.log(OLogger.WARNING, buff.toString());
        return false;                 //not appliable
      }

      // The file must be writable as well as present. A read-only required file makes verify fail,
      // which marks the action not applicable.
      if (!Files.isWritable(dstFile)){
        buff = new StringBuffer("Destination file \"");
        buff.append(dst);
        buff.append("\" does not have write permission.  Can\'t delete.");
        OLogger.log(OLogger.WARNING, buff.toString());
        return false;                 //not appliable
      }
    }
    return true;
  }


  /**
   * detect if the action can be handled by runConflictCheck()
   *
   * In order to handle the situation deletefile contradicts with
   * copyfile. This method is implemented.
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return true if the object can be handled by runConflictCheck()
   */
  @Override
  public boolean conflictDetectable(String oracleHomePath){

	StringBuffer buff = new StringBuffer("DeleteAction::conflictDetectable()  ");

	// The action takes part in conflict checks only if a non-empty target path can be built for
	// this home.
	String dst = this.getParentFilePath(oracleHomePath);

	boolean tmpB = !(dst==null || dst.equals (""));
	buff.append(tmpB);
	OLogger.debug(buff);

	return tmpB;
  }


  /**
   * check if conflict exists between copyFile and deleteFile action
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @param oneoffs - installed on-offs to be checked against
   * @return the result of the common conflict check
   */

  @Override
  public String checkConflict(String oracleHomePath,
                              OneOffEntry[] oneoffs)
    throws RuntimeException {

    // Delegates the whole check to ConflictHandler, passing this action so the common routine can
    // read its touched files.
    return ConflictHandler.checkCommonConflict(oracleHomePath, oneoffs, this);
  }

  /**
   * Returns array of String with files touched for this action
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path)
   * @return array of String with files touched for this action
   */
  @Override
  public String[] filesTouched(String oracleHomePath)
    throws RuntimeException {

    // A delete touches exactly one path, the target in the home.
    String[] filesList = new String[1];
    String dst = null;

    dst = this.getParentFilePath(oracleHomePath);
    filesList[0] = dst;

    return filesList;
  }

  /**
   * @param oracleHomePath - the path of the parent directory
   * @return the file path which needed to be transferred with
   *
   * @throws RuntimeException
   */
  @Override
  public String getFilePathToPropagate(String oracleHomePath) throws
    RuntimeException {

    // The propagated path is the same target that apply removes.
    return getParentFilePath(oracleHomePath);
  }



  /**
   * check if the delete action can be applied
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @param patchLocation - the path of area where the path is unzipped
   * @return true if the delete action can be applied
   */
  @Override
  public boolean applicable(String oracleHomePath, String patchLocation){

      // OPatch binary actions always act on the tool's own home, whatever home the caller passed.
      if (this.isOPatchBinary())
        oracleHomePath = OPatchEnv.getOracleHome();

    StringBuffer buff = new StringBuffer("DeleteAction::appliacable()");
    OLogger.debug(buff);
    String dst = this.getParentFilePath(oracleHomePath);

    buff = new StringBuffer( "   Action details: dst = \"");
    buff.append(dst);
    buff.append( "\"");
    OLogger.debug(buff);

    // The parent directory is checked first because it must be readable, and on Windows writable,
    // for the file inside it to be removed.
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    Path parentFile = dstFile.getParent();

    // The checks run in a fixed order and the first failure wins, storing its reason in
    // nonApplicableDesc. For example, with isReq false and a missing parent, the code passes all
    // five checks and returns true.
    if (Files.exists(parentFile) &&
        !Files.isReadable(parentFile)) {
      buff = new StringBuffer("DeleteAction : Directory is not readable: \"");
      buff.append(parentFile);
      buff.append( "\"" );
      nonApplicableDesc = buff.toString();
      return false;
    }

    // A missing parent is fatal only for required actions. An optional delete of a file whose
    // directory is gone is still applicable.
    if (!Files.exists(parentFile) && this.isReq) {
      buff = new StringBuffer( "DeleteAction : Directory does not exist: \"" );
      buff.append(parentFile);
      buff.append( "\"" );
      nonApplicableDesc = buff.toString();
      return false;
    }

    // The parent's write permission is tested only on Windows. Elsewhere only the target file's
    // own writability, checked next, is required.
    if (OPatchEnv.isWindows() && Files.exists(parentFile) &&
        !Files.isWritable(parentFile)) {
      buff = new StringBuffer( "DeleteAction : Directory is not writeable: \"" );
      buff.append(parentFile);
      buff.append( "\"" );
      buff.append( "\nIt can not execute in windows." );
      nonApplicableDesc = buff.toString();
      return false;
    }

    if (Files.exists(dstFile)) {
      // Writability of an existing target is decided by OPatchSessionHelper.CanWrite with the home
      // path, not by Files.isWritable.
      boolean b_writable = OPatchSessionHelper.CanWrite(oracleHomePath, dstFile);
      if( !b_writable) {
        buff = new StringBuffer("DeleteAction : Destination File \"");
        buff.append(dst);
        buff.append("\" is not writeable.");
        nonApplicableDesc = buff.toString();
        return false;
      }
    }

    // Last check: a required target must exist.
    if (this.isReq && !Files.exists(dstFile)) {
      buff = new StringBuffer( "DeleteAction : Destination File \"" );
      buff.append(dst);
      buff.append( "\" does not exists.");
      nonApplicableDesc = buff.toString();
      return false;
    }
    return true;
  }

  /**
   * apply the delete file action
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @param patchLocation - the path of area where the path is unzipped
   */
  @Override
  public void apply(String oracleHomePath, String patchLocation)
    throws RuntimeException {

      if (this.isOPatchBinary())
        oracleHomePath = OPatchEnv.getOracleHome();

    StringBuffer buff = new StringBuffer( "DeleteAction:: apply()" );
    OLogger.debug(buff);
    String dst = this.getParentFilePath(oracleHomePath);

    buff = new StringBuffer(" DeleteAction: dst=\"");
    buff.append(dst);
    buff.append( "\"");
    OLogger.verbose(this, buff);

    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    Path parentFile = dstFile.getParent();

    // When SystemWrite_continue is false, the version decisions and bookkeeping still run, but no
    // file is deleted and no delta is recorded.
    boolean cont = Rules.SystemWrite_continue();
    // Set to false later when an optional target is absent, so the result logs a skip instead of
    // recording a delta.
    boolean optionFileExist = true ;
    String srcVer = "";
    String destVer = "";
    try {
        // doCopy decides whether the delete goes ahead. Every branch that sets it false also calls
        // setApplyFailed.
        boolean doCopy = true ;
        boolean intra = false ;
        DirectoryStream<Path> subFiles = null;
        // The stream is opened only for the emptiness check of snowball directories further down.
        // For a plain file or a missing path the open throws, the exception is logged, and
        // subFiles stays null.
        try {
          subFiles = Files.newDirectoryStream(dstFile);
        } catch (IOException e) {
         OLogger.debug(e.getMessage());
        }
        // Actions without a file version, or that are not snowball deletes, skip every version
        // comparison and are deleted.
        if (!this.isHasFileVersion()) {
          doCopy = true ;
        } else if (!this.isSnowBallDeleteAction()) {
          OLogger.debug("This delete action is not part of snowball patch");
          doCopy = true ;
        } else {

          OLogger.debug("This delete has file version & is a snowball delete");
          // In FA two-phase mode, a delete is compared against copyFileVer only if its version
          // appears in envDeleteActVer for this fileName. Otherwise it is blocked below.
          if (OPatchEnv.isFATwoPhase()) {
            List<String> verList = this.envDeleteActVer.get(this.getFileName()) ;
            if (verList != null && verList.contains(this.getFileVersion())) {
              srcVer = this.getFileVersion() ;
              destVer = (String)this.getCopyFileVer().get(this.getFileName()) ;
              // destVer could be null
              if (destVer != null) {

              // If copyFileVer has no entry, destVer is null, no comparison runs and doCopy stays
              // true.
              int retVal = -2 ;
              // For an "le" version such as "le5", only "5" is compared, as
              // isGreaterDecimal(destVer, "5"). A result of 0 or 1 blocks the delete.
              // "lemax.version" skips comparison and lets it proceed.
              if (srcVer.startsWith("le")) {

                if (srcVer.equals("lemax.version")) {
                  //do nothing
                } else {
                  String updateVer = srcVer.substring(2) ;
                  retVal = OPatchSessionHelper.isGreaterDecimal(destVer, updateVer) ;
                  if (retVal==0 || retVal==1) {
                    doCopy = false ;
                    this.setApplyFailed() ;
                  }
                }
              } else {
                // For an exact version, isGreaterDecimal(destVer, srcVer) returning -1 or 1 blocks
                // the delete, so it goes ahead only on any other result.
                retVal = OPatchSessionHelper.isGreaterDecimal(destVer,srcVer) ;
                if(retVal == -1 || retVal == 1) {
                  doCopy = false ;
                  this.setApplyFailed() ;
                }
              }
              }
              /* Check for intra oneoff */
            } else {
              // Version not listed in envDeleteActVer: the delete is always blocked. If
              // iDeleteActVer has a list for the file that lacks this version, intra is set, and
              // destVer becomes the list's text for the message.
              srcVer = this.getFileVersion() ;
              List<String> iVerList = this.iDeleteActVer.get(this.getFileName()) ;
              if (iVerList!=null && !iVerList.contains(srcVer)) {
                intra = true ;
                destVer = iVerList.toString() ;
              }
              // When the intra case did not apply, destVer comes from copyFileVer instead and can
              // be null; it only feeds the message printed after the block.
              if (!intra) {
                destVer = (String)this.getCopyFileVer().get(this.getFileName()) ;
              }
              doCopy = false ;
              this.setApplyFailed() ;
            }
          } else {
          //not FA two-phase mode
          if (getCopyFileVer().containsKey(this.getFileName())) {
            // Outside two-phase mode, the comparison runs only when copyFileVer knows this file.
            // Both versions are printed to the log and to verbose output first.
            srcVer = this.getFileVersion() ;
            destVer = (String)this.getCopyFileVer().get(this.getFileName()) ;
            OLogger.printlnOnLogAndVerbose("To be Applied Version : " + srcVer);
            OLogger.printlnOnLogAndVerbose("Present Highest Version in OH : " + destVer);
            int retVal = -2 ;
            // The argument order is the reverse of the two-phase branch. "le" versions call
            // isGreaterDecimal(suffix, destVer) and proceed only on 1, and "lemax.version" always
            // proceeds.
            if (srcVer.startsWith("le")) {
              if (srcVer.equals("lemax.version")) {
                doCopy = true ;
              } else {
                String updateSrcValue = srcVer.substring(2) ;
                retVal = OPatchSessionHelper.isGreaterDecimal(updateSrcValue, destVer) ;
                if (retVal==1) {
                  doCopy = true ;
                } else {
                  doCopy = false ;
                  this.setApplyFailed() ;
                }
              }
            } else {
              // An exact version proceeds only when isGreaterDecimal(srcVer, destVer) returns 0.
              // Any other result blocks it.
              retVal = OPatchSessionHelper.isGreaterDecimal(srcVer,destVer) ;
              if (retVal==0) {
                doCopy = true ;
              } else {
                doCopy = false ;
                this.setApplyFailed() ;
              }
            }
          } else {
            // No recorded version for this file: destVer is set to "0.0" for messages and the
            // delete proceeds.
            destVer = "0.0" ;
            srcVer = this.getFileVersion() ;
            doCopy = true ;
          }
        }
        }
        
        // check if the directory is empty when attempting to delete it
        if ((isSnowBallDeleteAction()) && Files.isDirectory(dstFile) ) {
            if (subFiles.iterator().hasNext()) {
                OLogger.debug(
                        "The directory " + dstFile + " is not empty, so skip deleting this directory");
                // this delete action is abandoned
                doCopy = false;
                setApplyFailed();
            }
        }

        try {
            // The stream is closed before any deletion, so no open handle on the directory remains
            // while it is removed.
            if(subFiles != null) subFiles.close() ;
        } catch (IOException e) {
            OLogger.debug(e.getMessage());
        }

	if(doCopy) {

	  // if copy to be done, add to doneFileVerLis
          if (this.isHasFileVersion() && this.isSnowBallDeleteAction()) {
            // Snowball versioned deletes log OUI-67662. Outside two-phase mode their version is
            // appended to doneDeleteFileVer, creating the list on first use; for example, versions
            // "1" then "2" for one file give ["1", "2"].
            OLogger.info("OUI-67662", new Object[] {getParentFilePath(oracleHomePath)});
            if (!OPatchEnv.isFATwoPhase()) {
              List<String> verList = this.getDoneDeleteActVer().get(this.getFileName()) ;
              if (verList == null) {
                verList = new ArrayList<>() ;
                verList.add(this.fileVersion) ;
                this.getDoneDeleteActVer().put(this.fileName, verList) ;
              } else {
                verList.add(this.fileVersion) ;
              }
            }
          }
          else if (!this.isReq && !Files.exists(dstFile)) {
            // An optional target that is already absent is remembered so the outcome below is
            // logged as a skip rather than a recorded delete.
            optionFileExist = false ;
          } else {
            // Every other delete that goes ahead logs OUI-67007 with the target path.
            OLogger.onlyLogInfo("OUI-67007", new Object[] {getParentFilePath(oracleHomePath)});
          }

          if (cont) {
            // Files.exists follows symbolic links, so a dangling link reports false here.
            // Files.delete still removes the link itself, and any failure of that attempt is only
            // logged.
            if( !Files.exists(dstFile) && !Files.isDirectory(dstFile)){
                try {
                	Files.delete(dstFile);
                } catch (Exception e) {
                	buff = new StringBuffer("This exception will be ignore for special symlink case");
                	OLogger.justlog(OLogger.INFO, buff.toString());
                }
              }else{
            // Existing files and directories, and a path that is a directory, are removed through
            // deleteRecurse.
            SystemCall.deleteRecurse(dstFile, true);
              }
        	// isDelete holds whether the target still exists after deletion, so false means the
        	// path is gone.
        	boolean isDelete = Files.exists(dstFile);
        	DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
                // Outcomes: gone and never present means a skip warning; gone after existing
                // records the delta; still present marks the apply as failed and logs a warning.
                if (!isDelete  && !optionFileExist) {
                  buff = new StringBuffer("DeleteAction:skip deleting file: \"");
                  buff.append(dst);
                  OLogger.justlog(OLogger.WARNING, buff.toString());
               }
                else if (!isDelete && optionFileExist){
                  // The delta processor records this removal, and rollback later records the
                  // matching addNRollbackDeltaFiles.
                  deltaFileProcessor.addNApplyDeltaFiles (dst, this);
	          buff = new StringBuffer("DeleteAction: delete file: \"");
	          buff.append(dst);
	          buff.append( "\" successful." );
	          OLogger.justlog(OLogger.INFO, buff.toString());
        	}  else {
   	          buff = new StringBuffer("DeleteAction: delete file: \"");
	          buff.append(dst);
	          buff.append( "\" failed." );
                  setApplyFailed() ;
	          OLogger.justlog(OLogger.WARNING, buff.toString());
      		}

              // After a two-phase attempt, the file's envDeleteActVer entry is removed. A later
              // action for the same fileName then finds no list and falls into the blocked branch.
              if(OPatchEnv.isFATwoPhase()) {
                this.envDeleteActVer.remove(this.getFileName()) ;
              }

    	  }else{
            // Reached when a version check or the non-empty-directory check blocked the delete,
            // and also when cont is false… no: reached only when doCopy was false; nothing in the
            // home changes.
            buff = new StringBuffer("DeleteAction::apply() skips deleting the file ");
            buff.append(dst);
            buff.append(" in the Oracle home");
            OLogger.debug(buff);
          }
      } else if (intra) {
        // Blocked intra case: OUI-67664 is printed with the target, this version and the text of
        // the iDeleteActVer list.
        OLogger.println(OLogger.getString("OUI-67664",
                                        new Object[] {getParentFilePath(oracleHomePath),
                                                      srcVer, destVer }));
      } else if (!Files.isDirectory(dstFile)) {
        // Other blocked deletes print OUI-67663 with both versions, unless the target is a
        // directory; blocked directories are only logged at debug level above.
        OLogger.println(OLogger.getString("OUI-67663",
                                        new Object[] {getParentFilePath(oracleHomePath),
                                                      srcVer, destVer }));
      }
    } catch (RuntimeException e) {
      // Any runtime failure has its stack printed, then a new exception is thrown whose message
      // names the target file; the original is not attached as its cause.
      OLogger.printStackTrace(e);
      StringBuffer buffer2 = new StringBuffer("Delete Action: file \"");
      buffer2.append(dst);
      buffer2.append( "\"");
      buffer2.append(" delete failed" );
      throw new RuntimeException( buffer2.toString() );
    }

    buff = new StringBuffer("  DeleteAction done.");
    OLogger.verbose(this, buff);
  }

  @Override
  public String getApplicableDesc(String oracleHomePath,
                                   String owningComponent) {
    // Combines the reason stored by the last failing applicable call with the OUI-67006 text
    // naming the owning component and the target path.
    String dst = this.getParentFilePath(oracleHomePath);
    String source = this.getSourceFile();
    String desc = nonApplicableDesc + "\n" +
                  OLogger.getString("OUI-67006",
                                    new Object[] {owningComponent, dst});
    return desc;
  }

  @Override
  public String getApplyDescription(String oracleHomePath) {
    return "Delete the file from OH corresponding to  the patch.";
  }

  /**
   * check if the delete action can be rolled back
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return true if the delete action can be rolled back
   */
  @Override
  public boolean rollbackable(String oracleHomePath, String cookedPatchID){

    if (this.isOPatchBinary())
        oracleHomePath = OPatchEnv.getOracleHome();

    StringBuffer buff = new StringBuffer("DeleteAction::rollbackable()");
    OLogger.debug(buff);

    // One-way deletes need no backup, so they always count as rollbackable.
    if (this.isOneway) {
      buff = new StringBuffer("IsOneway=true,return");
      OLogger.debug(buff);
      return true;
    }
    // src is the backup in the rollback directory, and dst is the home target that rollback will
    // write to.
    StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(
        oracleHomePath,cookedPatchID));
    path.append(File.separator);
    path.append(this.fileName);
    String src = path.toString();
    String dst = this.getParentFilePath(oracleHomePath);
    buff = new StringBuffer("src = \"");
    buff.append(src);
    buff.append("\", dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    // A missing backup does not fail this check; only an existing but unreadable one does.
    // rollback itself decides later whether a missing backup is an error.
    if (Files.exists(srcFile) && !Files.isReadable(srcFile)) {
      buff = new StringBuffer("Delete Action: Source file \"");
      buff.append( srcFile.toAbsolutePath().toString() );
      buff.append( "\" is not readable." );
      nonRollbackableDesc = buff.toString();
      return false;
    }
    // The patch storage directory for this patch must exist and be readable, whether or not this
    // action has a backup.
    String psCookedPatchIDPath = OPatchEnv.getPatchStorageDirectoryPath(
     oracleHomePath, cookedPatchID);
    boolean isPSExist = checkPatchStorageExist(psCookedPatchIDPath
        );
    if(!isPSExist){
      buff = new StringBuffer("Delete Action: Directory \"");
      buff.append(WrapperFactory.getNioServiceWrapper().getPath(psCookedPatchIDPath).toAbsolutePath().toString());
      buff.append("\" does not exists or is not readable. " );
      nonRollbackableDesc = buff.toString();
      return false;
    }

    Path parentFile = dstFile.getParent();
    // This check has a side effect: when a backup exists but the target's parent is gone, the
    // parent directories are created now so rollback can copy into them.
    if( !Files.exists(parentFile) && Files.exists(srcFile)){
      try{
        Files.createDirectories(parentFile);
      }catch(IOException e){
      }
    }
    // If directory creation failed silently above, the action is not rollbackable. toRealPath can
    // throw for a path that does not exist, and then the message omits the path.
    if(!Files.exists(parentFile) && Files.exists(srcFile)){
      buff = new StringBuffer("Delete Action: ");
      buff.append("Cannot mkdirs on \"");
      try{
        buff.append( parentFile.toRealPath().toString());
      }catch(Exception e){
      }
      buff.append( "\"." );
      nonRollbackableDesc = buff.toString();
      return false;
    }
    // An existing parent must be readable for the restore to succeed.
    if(Files.exists(parentFile) && ! Files.isReadable(parentFile)){
      buff = new StringBuffer("Delete Action: parent dir \"");
      try{
        buff.append( parentFile.toRealPath().toString());
      }catch(Exception e){
      }
      buff.append( "\" does not have read permission." );
      nonRollbackableDesc = buff.toString();
      return false;
    }


    buff = new StringBuffer("DeleteAction::rollbackable() return true");
    OLogger.debug(buff);
    return true;
  }




  /**
   * rollback the delete file action
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   */
  @Override
  public void rollback(String oracleHomePath, String cookedPatchID)
      throws RuntimeException {

      if (this.isOPatchBinary())
        oracleHomePath = OPatchEnv.getOracleHome();

    // One-way deletes are not restored; rollback returns before touching the filesystem.
    if (this.isOneway) {
      StringBuffer buff = new StringBuffer("IsOneway=true,return");
      OLogger.debug(buff);
      return;
    }
    StringBuffer buff = new StringBuffer( "DeleteAction::rollback()" );
    OLogger.debug(buff);

    buff = new StringBuffer( OPatchEnv.getRollbackDirectoryPath(oracleHomePath,cookedPatchID) );
    buff.append(File.separator);
    buff.append(this.fileName);
    String src = buff.toString();
    String dst = this.getParentFilePath(oracleHomePath);

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    boolean cont = Rules.SystemWrite_continue();

    buff = new StringBuffer( " DeleteAction: src=\"" );
    buff.append(src);
    buff.append( "\"" );
    buff.append( ", dst=\"" );
    buff.append(dst);
    buff.append( "\"" );
    OLogger.verbose(this, buff);

    try{

      // A readable plain-file backup is copied back. When cont is true, a directory sitting at the
      // target is removed first so the copy can create the file, and the rollback delta is
      // recorded.
      if(Files.exists(srcFile) && Files.isReadable(srcFile)
                && !Files.isDirectory(srcFile)){
        buff = new StringBuffer();
        buff.append(dst);
        OLogger.onlyLogInfo("OUI-67047", new Object[] {buff.toString()});

        DeltaFileProcessor deltaFileProcessor =  OUSession.getDeltaFileProcessor();
        if (cont) {
          if (Files.exists(dstFile) && Files.isDirectory(dstFile)) {
            SystemCall.deleteRecurse(dstFile, true);
          }
          SystemCall.copyFile(srcFile, dstFile);
          deltaFileProcessor.addNRollbackDeltaFiles (dst, this);
        }
      }else {
        // A directory found in the plain backup location is skipped unless backupZip is set, since
        // backupForRollback never copies directories there.
        if(Files.isDirectory(srcFile) && !this.backupZip){
          OLogger.justlog(OLogger.INFO, "Skip rollbacking directory \"" + dst + "\" ");
          return;
        }
        // A required action with no backup and no zip option is an error. An optional one without
        // a backup simply stays deleted.
        if (!Files.exists(srcFile) && this.isReq && ! this.backupZip) {
          buff = new StringBuffer();
          buff.append("This action is required. But \"");
          buff.append( src + "\"");
          buff.append(" does not exist in .ps");
          OLogger.printlnOnLog(buff.toString());
          throw new RuntimeException(buff.toString());
        }
        // An existing but unreadable backup always fails the rollback.
        if (Files.exists(srcFile) && !Files.isReadable(srcFile)) {
          buff = new StringBuffer("Delete Action: Source File \"");
          buff.append(src);
          buff.append( "\" exists but not readable" );
          OLogger.printlnOnLog(buff.toString());
          throw new RuntimeException(buff.toString());
        }


          // Taken together, the two conditions reduce to: backupZip is set, and the plain backup
          // is either missing or a directory. The zip path is then the backup path plus ".zip".
          if ((Files.exists(srcFile) || this.isReq || this.backupZip) &&
            (!Files.exists(srcFile) && this.backupZip || Files.isDirectory(srcFile) && this.backupZip)) {
            // restore from the zipped backup
            Path srcJar = WrapperFactory.getNioServiceWrapper().getPath(src+".zip");
            // The zip is expanded into the target's parent directory, which recreates the target
            // under it when cont allows writes.
            if(Files.exists(srcJar)){
              if (cont) {
            ZipUtilities.unzip(srcJar.toString(),dstFile.getParent().toString());
              }
            }else if(!this.isDir){
              // Without a zip, a file action (isDir false) only records the rollback delta and
              // logs that it will be restored together with its directory.
              if (cont) {
            DeltaFileProcessor deltaFileProcessor =  OUSession.getDeltaFileProcessor();
                deltaFileProcessor.addNRollbackDeltaFiles (dst, this);
              }
                buff = new StringBuffer( "Delete Action: Source File \"" );
                buff.append(src);
                buff.append("\" was in a jar, will rollback with directory." );
                OLogger.printlnOnLog(buff.toString());
            }else{
              // A directory action whose zip is missing is only logged; nothing is restored.
              buff = new StringBuffer( "Delete Action: Source File \"" );
              buff.append(srcJar.toString());
              buff.append( "\" does not exist.");
              OLogger.printlnOnLog(buff.toString());
          }
          }

      }


    }
    catch (RuntimeException e){
      OLogger.printStackTrace(e);
      // Any failure is rethrown as OUI-67204 naming backup and target, keeping the original stack
      // trace so the failing call stays visible.
      String warnMsg = OLogger.getString("OUI-67204",
                                         new Object[] {src, dst, ""});
      buff = new StringBuffer("DeleteAction::rollback() failed: \"");
      buff.append(e.getMessage());
      buff.append( "\"");
      OLogger.debug(buff);
      RuntimeException re = new RuntimeException(warnMsg);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
    buff = new StringBuffer(" DeleteAction done");
    OLogger.verbose(this, buff);

  }

  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return the String which should be inserted into the rollback script
   */
  @Override
  public String getRollbackScriptEntry(String oracleHomePath,
                                        String cookedPatchID )
    throws RuntimeException {

    StringBuffer buff = new StringBuffer("DeleteAction::getRollbackScriptEntry()");
    OLogger.debug(buff);

    // The names are swapped here: source is the target in the home and dst is the backup, the
    // reverse of backupForRollback.
    String source = this.getParentFilePath(oracleHomePath);
    StringBuffer path = new StringBuffer( OPatchEnv.getRollbackDirectoryPath(oracleHomePath,cookedPatchID));
    path.append(File.separator);
    path.append(this.fileName);
    String dst = path.toString();

    boolean isWindow = OPatchEnv.isWindows();

    StringBuffer rollbackStr = new StringBuffer("\n");

    //if the backup exists, copy it from the rollback directory
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // With a backup present, the entry copies it back, for example on Unix "\n\cp -f /rb/lib/a.so
    // /oh/lib/a.so". The leading backslash makes a POSIX shell bypass any alias named cp.
    if (Files.exists(dstFile)) {
    	if (isWindow) {
    	    rollbackStr.append("copy /Y ");
    	  }
      else {
        rollbackStr.append( "\\cp -f " );
      }
      rollbackStr.append(dst);
      rollbackStr.append( " " );
      rollbackStr.append(source);
      return rollbackStr.toString();
      }
      else
      {
      // Without a backup, the entry is only the target path after a newline.
      rollbackStr.append(source);
      return rollbackStr.toString();
    }
  }


  /**
   * backup the file that will be rollbedk at the subsequent rollback stage
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   */
  @Override
  public void backupForRollback(String oracleHomePath,
                                 String cookedPatchID) throws RuntimeException {

    // No backup is made when the patch object is marked not rollbackable, so a later rollback of
    // this action would find nothing.
    if (getPatchObject().isNotRollBackable()) {
      StringBuffer buff = new StringBuffer("DeleteAction::backupForRollback() not done because the patch is not rollbackable");
      OLogger.debug(buff);
      return;
    }

    if (this.isOPatchBinary())
        oracleHomePath = OPatchEnv.getOracleHome();

    // One-way deletes need no backup because rollback returns early for them.
    if (this.isOneway) {
      StringBuffer buff = new StringBuffer("IsOneway=true,return");
      OLogger.debug(buff);
      return;
    }

    StringBuffer buff = new StringBuffer("DeleteAction::backupForRollback()" );
    OLogger.debug(buff);

    // Direction is the reverse of rollback: src is the home target and dst its location under the
    // rollback directory, for example /oh/lib/x.so to rollbackDir/lib/x.so.
    String src = this.getParentFilePath(oracleHomePath);
	  StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
	  path.append(File.separator);
    path.append(this.fileName);
    String dst = path.toString();
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    buff = new StringBuffer("DeleteAction::backupForRollback() : ");
    buff.append(", src = \"");
    buff.append(src);
    buff.append("\", dst = \"");
    buff.append( dst);
    buff.append( "\"");
    OLogger.debug(buff);

    // A required target that is missing cannot be backed up. Any stale backup is removed first, so
    // a later rollback cannot restore old content, and then the call throws.
    if ( !Files.exists(srcFile)  && this.isReq  ) {
      buff = new StringBuffer("DeleteAction::backupForRollback() : source " );
      buff.append(", src = \"");
      buff.append(src);
      buff.append("\" does not exist, will not back it up.");
      buff.append(dst);
      buff.append("\"");
      OLogger.debug(buff);
	    buff = new StringBuffer("DeleteAction::backupForRollback(): source file \"");
      buff.append(src);
      buff.append( "\" not exist, so not creating ");
      buff.append(src);
      buff.append( " in the backup area. ");
      OLogger.debug(buff);
      if( Files.exists(dstFile)){
        try {
          Files.delete(dstFile);
        } catch (Exception e)
        {
          OLogger.debug(e.getMessage());
        }
      }
      throw new RuntimeException("DeleteAction: file need to backup for rollback does not exist.");
    }
    else if ( Files.exists(srcFile) && !this.backupZip ) {
	    // Plain backup mode: any old backup is deleted first, and the parent directories are
	    // created, throwing if that fails.
	    if( Files.exists(dstFile)) {
            try {
	            Files.delete(dstFile);
	        } catch (Exception e)
	        {
	            OLogger.debug(e.getMessage());
	        }
      }
      Path parentFile = dstFile.getParent();
      boolean ok = true;
      if (!Files.exists(parentFile)) {
        try{
          Files.createDirectories(parentFile);
        }catch (Exception e){ok = false;}
        if (!ok) {
          buff = new StringBuffer("DeleteAction::backupForRollback(): cannot mkdirs on ");
          buff.append(parentFile.toString());
          OLogger.debug(buff);
          throw new RuntimeException(buff.toString());
        }
      }
      try {
          buff = new StringBuffer("DeleteAction::backupForRollback(): back up ");
        buff.append(src);
        buff.append( " to ");
        buff.append(dst);
        OLogger.debug(buff);

        // Only plain files are copied. A directory target leaves no backup in this mode.
        if(!Files.isDirectory(srcFile)){
          SystemCall.backupFile(srcFile, dstFile);
        }
      }
      catch (RuntimeException e) {
        // The failure text is kept in backupForRollbackFailureDesc for getBackupForRollbackDesc
        // and printed before rethrowing.
        this.backupForRollbackFailureDesc =
            OLogger.getString("OUI-67003",
                              new Object[] {src, dst, e.getMessage()});
        OLogger.println(this.backupForRollbackFailureDesc);
        throw e;
      }
    } else if (Files.exists(srcFile) && ((Files.isDirectory(srcFile) && this.isDir) || (!this.getRawIsDirectory()))){
        // Zip mode (backupZip set) for a directory action whose target is a directory, or whenever
        // rawIsDirectory is false. The target is compressed to the backup path plus ".zip".
        Path jarParentPath = dstFile.getParent();
      boolean ok = true;
        if (!Files.exists(jarParentPath)) {
        try{
          Files.createDirectories(jarParentPath);
        }catch (Exception e) {ok = false;}
            if (!ok) {
          buff = new StringBuffer("DeleteAction::backupForRollback(): cannot mkdirs on ");
        buff.append(jarParentPath.toString());
        OLogger.debug(buff);
        throw new RuntimeException(buff.toString());
          }
        }
        try{
          if ((this.getRawIsDirectory() && Files.isDirectory(srcFile)) || !this.getRawIsDirectory()) {
            ZipUtilities.
                compressZip(dst + ".zip", src);
           }
        }catch(Exception ee){
      ee.printStackTrace();
      // A zip failure is recorded with the ".zip" name, printed, and rethrown with the original
      // exception as its cause.
      this.backupForRollbackFailureDesc =
          OLogger.getString("OUI-67003",
                            new Object[] {src, dst + ".zip", ee.getMessage()});
      OLogger.println(this.backupForRollbackFailureDesc);
      throw new RuntimeException(this.backupForRollbackFailureDesc, ee);

    }
  } else if (Files.exists(srcFile)) {
      // Remaining case: zip mode with rawIsDirectory set and the target not treated as a
      // directory. Nothing is written, only a log line that its parent directory carries the
      // backup.
      buff = new StringBuffer("DeleteAction:: backupForRollback():");
      buff.append(", src = \"");
      buff.append(src);
      buff.append("\"");
      buff.append(" need to be backed up as a jar file with it's parent dir.");
      OLogger.debug(buff);
      OLogger.justlog(OLogger.INFO, buff.toString());
    }
  }


  public String getSourceFile() {
   // Returns path when deleteName is the very "" literal object, otherwise deleteName.
   // Descriptions and getFilesTouched use this as the source.
   if (deleteName == "") {
   return path;
 }
   else
 {
   return deleteName;
 }
 }

  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return the description in case of this object is not rollbackable
   */
  @Override
  public String getRollbackableDesc(String oracleHomePath,
                                     String owningComponent) {
	  String src = this.getSourceFile();
    String dst = this.getParentFilePath(oracleHomePath);

    // Joins the reason from the last failing rollbackable call with OUI-67152 naming the
    // component, source and target.
    String desc = nonRollbackableDesc + "\n" +
                  OLogger.getString("OUI-67152",
                                    new Object[] {owningComponent, src, dst});
    return desc;
  }

  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return the description in case of backup failure
   */
  @Override
  public String getBackupForRollbackDesc(String oracleHomePath) {
    // Non-null only after a backupForRollback copy or zip failed.
    return this.backupForRollbackFailureDesc;
  }

  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return the description in case of rollback failure
   */
  @Override
  public String getRollbackDescription(String oracleHomePath) {
    return "Copy the delete file from backup to ORACLE_HOME.";
  }


//Restorable interface
  /**
   * check if the delete action can be restored
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return true if the delete action can be restored
   */
  @Override
  public boolean restorable(String oracleHomePath, String cookedPatchID){
          StringBuffer buff = new StringBuffer("DeleteAction::restorable()");
    OLogger.debug(buff);

    // Restore uses the backup directory keyed by cookedPatchID, not the rollback directory: source
    // is the home target and dst its backup copy.
    String source = this.getParentFilePath(oracleHomePath);

    String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID);
    StringBuffer path = new StringBuffer(backupDir);
    path.append(File.separator);
    path.append(this.fileName);
    String dst = path.toString();

    buff = new StringBuffer("  Action details: src = \"");
    buff.append(source);
    buff.append("\", dst = \"");
    buff.append( dst);
    buff.append( "\"");
    OLogger.debug(buff);

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source );
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    // An existing but unreadable target cannot be copied, so the action is not restorable. A
    // missing target is allowed.
    if ( (Files.exists(srcFile ) && !Files.isReadable(srcFile)) )
      return false;
    Path parentFile = dstFile.getParent();
    // Creates the backup's parent directories as a side effect. Restorability then depends on that
    // directory existing and being writable.
    if (!Files.exists(parentFile)) {
      try {
    	  Files.createDirectories(parentFile);
      } catch (Exception e)
      {
    	  OLogger.debug(e.getMessage());
      }
      }
    if (!Files.exists(parentFile) || !Files.isWritable(parentFile))
      return false;
    else return true;
  }



    /**
       * backup the file that will be restore at the subsequent
       * restore stage
       *
       * @param oracleHomePath - the path of the parent directory
       *       (Oracle Home path or patch directory path)
       */
      @Override
      public void backupForRestore(String oracleHomePath,
                                     String cookedPatchID) throws
          RuntimeException {

        StringBuffer buff = new StringBuffer("DeleteAction::backupForRestore()" );
    OLogger.debug(buff);

    String source = getParentFilePath(oracleHomePath);

         buff = new StringBuffer( OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
                  buff.append(File.separator);
                  buff.append(this.fileName);
                          String dst = buff.toString();
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);

    // A missing target means there is nothing to save. The method returns quietly and restore
    // later has no file to copy.
    if (!Files.exists(srcFile)) {
      buff = new StringBuffer( "DeleteAction::backupForRestore(): source file \"" );
      buff.append(source);
      buff.append( "\"");
      buff.append(" does not exist." );
      OLogger.debug(buff);
      return;
    }
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    try {
    	// When checkCreateSimlink accepts this action against the auto-rollback list, the backup
    	// location becomes a link to the rollback-directory copy instead of a second copy of the
    	// file.
    	if (PatchObjectUtil.checkCreateSimlink(this, OPatchEnv.getAutoRollbackList()))
    	{
    		StringBuffer temp = new StringBuffer (OPatchEnv.getRollbackDirectoryPath(oracleHomePath,cookedPatchID));
    		temp.append(File.separator);
    		temp.append(this.fileName);
    		String target = temp.toString();
    		String simlinkLoc = dst;

    		buff = new StringBuffer( "DeleteAction::backForRestore(): create simlink \"");
    		buff.append(simlinkLoc);
    		buff.append("\" to \"");
    		buff.append(target);
    		buff.append("\"");
    		OLogger.debug(buff);

    		OLogger.printlnOnLog("Creating simlink at \""+simlinkLoc+"\"" + " to " + "\"" + target + "\"");
    		OUIReplacer.createSimlink(target, simlinkLoc);
    		return;
    	}
    }
    catch(Throwable t) {
    	// Any failure while linking, including an Error, falls through to the ordinary copy below.
    	OLogger.printlnOnLog("Exception occured while trying to create simlink, so reverting back to previous way of copying the file");
    	OLogger.printlnOnLog("Details are : "+t.getMessage());
    }

    try {
      buff = new StringBuffer( "DeleteAction::backupForRestore(): back up \"" );
             buff.append(source);
             buff.append( "\" to \"");
                     buff.append(dst);
                         buff.append( "\"" );
                         OLogger.debug(buff);

            // Only plain files are copied. A directory target leaves no backup entry.
            if(!Files.isDirectory(srcFile)){
              SystemCall.backupFile(srcFile, dstFile);
            }
    }
        catch ( Throwable t) {
                // Failures are rethrown as RuntimeException with the same message and stack trace.
                RuntimeException e = new RuntimeException(t.getMessage());
                    e.setStackTrace(t.getStackTrace());
                  throw e;
            }
      }


  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @param sessionID - the id under which the restore area exists
   */
  @Override
  public void restore (String oracleHomePath,
                       String sessionID,
                       boolean apply,
                       boolean rollback,
                       String cookedPatchID)
      throws RuntimeException {
    StringBuffer buff = new StringBuffer("DeleteAction::restore()");
    OLogger.debug(buff);

       // Reads from the backup directory keyed by sessionID and copies the saved file over the
       // home target.
       buff = new StringBuffer( OPatchEnv.getBackupDirectoryPath(oracleHomePath,sessionID) );
              buff.append(File.separator);
              buff.append(this.fileName);

                      String src = buff.toString();
    String dst = this.getParentFilePath(oracleHomePath);


    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);

    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    try {
                buff = new StringBuffer( "DeleteAction::restore(): restore file from \"" );
                buff.append(src);
                buff.append( "\" to \"");
                buff.append(dst);
                buff.append( "\"");
                OLogger.debug(buff);
      SystemCall.copyFile(srcFile, dstFile);

      return;
    }
    catch ( RuntimeException e) {
               throw e;
    }
  }


  /**
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   * @return the path of the file to be deleted
   */
  @Override
  public String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID) {
    StringBuffer buff = new StringBuffer();
    // The restore description is just the target path in the home.
    buff.append(getParentFilePath(oracleHomePath));
    return buff.toString();
  }

  @Override
  public String getChildPath() {
    return "";
}

  /**
   * to decide if this action is only defored for new file
   *
   * @param oracleHomePath - the path of the parent directory
   *       (Oracle Home path or patch directory path)
   */
   @Override
   public boolean isNewFile(String oracleHomePath, String cookedPatchID,
       boolean beforeApply)
   {
       StringBuffer buff = null;

       // Before apply, a target that does not exist yet counts as new, which the log notes is
       // wrong for a delete.
       if(beforeApply)
       {
           Path deleteFile = WrapperFactory.getNioServiceWrapper().getPath(getParentFilePath(oracleHomePath));

           if (Files.exists(deleteFile))
           {
               buff = new StringBuffer("File \""+deleteFile.toString()+"\" is not a new file.\n");
               OLogger.debug(buff);
               return false;
           }
           else
           {
               buff = new StringBuffer("File \""+deleteFile.toString()+"\" is a new file, it's not correct for delete action.\n");
               OLogger.debug(buff);
               return true;
           }
       }
       else
       {
           // After apply, the action counts as new when no backup exists in the rollback
           // directory.
           StringBuffer tmpFile= new StringBuffer( OPatchEnv.getRollbackDirectoryPath(oracleHomePath,cookedPatchID));
           tmpFile.append(File.separator);
           tmpFile.append(fileName);
           Path deleteFile = WrapperFactory.getNioServiceWrapper().getPath(tmpFile.toString());

           if (!Files.exists(deleteFile))
           {
               buff = new StringBuffer("File \""+deleteFile.toString()+"\" is not present, so its a new file.\n");
               OLogger.debug(buff);
               return true;
           }
           else
           {
               buff = new StringBuffer("File \""+deleteFile.toString()+"\" is present, so its not a new file.\n");
               OLogger.debug(buff);
               return false;
           }
       }
   }

  @Override
  public String getParentFilePath(String oracleHomePath) { //the parent directory means the Oracle Home or patch directory according to when it is invoked
    // Joins home, path and deleteName; for example home "/u01/oh", path "lib" and deleteName
    // "x.so" give "/u01/oh/lib/x.so" on Unix. deleteName is skipped when it is the very "" literal
    // object.
    StringBuffer buff = new StringBuffer (this.getParentDirPath(oracleHomePath));
    if (this.deleteName != "") {
      buff.append(File.separator);
      buff.append(this.deleteName);
    }
    return buff.toString();
  }

  public String getParentDirPath (String oracleHomePath) {
      // A null home becomes the root separator, so home null and path "lib" give "//lib" on Unix.
      if (oracleHomePath == null)
              oracleHomePath = File.separator;

      StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append(this.path);
    return buff.toString();
  }

  @Override
  public String getActionName() {
      return "DeleteAction";
  }

  @Override
  public String getActionDesc() {
      return "Delete a file from OH. ";
  }


  public String getRelativePath() {
    // Unlike getParentFilePath, this always inserts the separator and deleteName.
    return this.path + File.separator + this.deleteName;
  }

 @Override
 public ArrayList getFilesTouched(String oracleHomePath) {
    // One pair [source, target]: getSourceFile first, then the full home path.
    String[] touched = new String[2];
    touched[0] = getSourceFile();
    touched[1] = getParentFilePath(oracleHomePath);

    ArrayList result = new ArrayList();
    result.add(touched);

    return result;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("[DeleteAction: deleteName=\"");
    buff.append(this.deleteName);
    buff.append("\", path=\"");
    buff.append(this.path);
    buff.append("\", fileName=\"");
    buff.append(this.fileName);
    buff.append("\", isReq=\"");
    buff.append(this.isReq);
    buff.append("\", lineNumber=\"");
    buff.append(lineNumber);
    buff.append("\", parentPath=\"");
    // parentPath is built with the literal text %ORACLE_HOME% as home, so the string does not
    // depend on any real home.
    buff.append(getParentFilePath("%ORACLE_HOME%"));
    buff.append("\", opatchBinary=\"");
    buff.append(this.opatchBinary);
    buff.append("\", rawDeleteAction=\"");
    buff.append(getRawActionEntry());
    buff.append("\"]");
    return buff.toString();
  }

  @Override
  public int hashCode() {
    // Mixes only the lengths of fileName, deleteName and path. For example lengths 1, 1 and 3 give
    // ((17*37+1)*37+1)*37+3 = 862510. Equal strings have equal lengths, so this agrees with
    // equals.
    int result = 17;
    result = 37 * result + this.fileName.length();
    result = 37 * result + this.deleteName.length();
    result = 37 * result + this.path.length();
    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Two actions are equal when fileName, path and deleteName match by String.equals. Flags such
    // as isReq and isOneway are not compared.
    if (o instanceof DeleteAction) {
		String myFileName = this.getFileName();
		String myPath = this.getPath();
		String myDeleteName = this.getDeleteName();

		DeleteAction it = (DeleteAction)o;
		String itFileName = it.getFileName();
		String itPath = it.getPath();
		String itDeleteName = it.getDeleteName();

		if (myFileName.equals(itFileName) && myPath.equals(itPath)
		&& myDeleteName.equals(itDeleteName))

        return true;
    }
    return false;

  }
}
