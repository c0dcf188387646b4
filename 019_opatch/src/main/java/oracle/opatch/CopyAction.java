/*
 * Models one file-copy entry of a patch: it derives the file's source under the patch area and its
 * destination under the home directory, then runs the apply, back-up, restore, rollback and verify
 * steps on that pair. applicable and rollbackable check the file system first and keep a reason
 * string, which getApplicableDesc and getRollbackableDesc later return. backupForRollback saves
 * the current home file into the rollback directory before apply overwrites it; rollback later
 * copies that file back, or deletes a file that had no backup. A hash comparison lets
 * backupForRollback and apply skip files whose content would not change, and the skipped names go
 * into the static sameFileMap, which is loaded per cooked patch ID (tracked in initilizedCID) and
 * written back by cleanSameFileCache. Static version maps shared by every instance decide whether
 * apply copies a versioned file and whether verify checks it, and destroyObject clears them.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.cbcc.CbccEngine;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccResult;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.OrderedPatchAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchutil.DeltaFileProcessor;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.opatchutil.OUSession;
import oracle.opatch.opatchutil.obfuscation.ObfuscationUtil;
import oracle.opatch.patchlevel.FileVersion;
import oracle.opatch.wrappers.WrapperFactory;

/**
 This class handles section copy in the inventory. There are several action
 defined in this class:
 <br>apply - copy the file from the patch to the ORACLE_HOME.
 <br> backupForRestore - back up file before applying the patch.
 <br> restore - restore the file after applying the patch.
 <br>    getBackupForRestoreDesc - a description of the file to be backed up.
 <br> backupForRollback - back up the file before applying the patch.
 <br> rollback - copy the file to the oracleHome during rollback.
 <br> getRollbackScriptEntry - return the script entry for the rollback script.
 <br> verify - verify the copy.
 <br> rollbackable - is the copy rollbackable.
 <br> applicable - is the copy applicable.
 */


public class CopyAction extends OrderedPatchAction
implements Restorable, RemoteShellPropagate, ConflictDetectable, Verifiable
{

    /**
     * Platform separator used to join every path this class builds, so the results follow the
     * host's convention.
     */
    private static String fileSeparator = File.separator;

    /**
     The name of the file to be copied. If file is mentioned relative to the
     <Discriptions /> tag, the file name carries the relative directory.
     */
    private String copyName;

    /**
     The relative path to the file from <Description /> tag.
     */
    private String path;

    /**
     The filename of the file being copied. Filename is relative to the path.
     */
    private String fileName;

    /**
     Whether this copy action is copying binary files from OPatch area or not.
     */
    private boolean opatchBinary = false;

	/**
     Whether the copy action is to update timestamp
     */
    private boolean updateTimeStamp = false;
	
    /**
     * File version
     */
    private String fileVersion = "";
	
    /**
     * File version related object
     */   
    private FileVersion fileVersionObj = null;

    /**
     * Defaults to true. For a non-snowball action that has a file version and whose fileVersionObj
     * has a non-null getPl(), apply uses this flag directly as its copy decision.
     */
    private boolean copyFlagBasedOnFileVersion = true;	
    /**
     * File diagnostic string
     */
    private String diagStr = "";

    /**
     * Copy the permission or not
     */
    private boolean retainPermission = true;    

    /**
     * File permission
     */
    private String permission = "";    

    /**
     * File existing in oracle_home and find it is the same with this
     * source file.
     */
    private boolean isSame = false;
    
    /**
     * Shared by all instances and replaced wholesale by setHashMap. verify reads it keyed by this
     * action, while apply in two-phase mode reads it keyed by file name; destroyObject clears it.
     */
    private static HashMap copyActVer = new HashMap();
    
    /**
     * Read by apply only in two-phase mode, and only when copyActVer has no entry for the file
     * name; that case sets intra, which selects a different refusal message.
     */
    private static HashMap iCopyActVer = new HashMap();
    
    /**
     * Holds the stored copy made by setHashMapEnv. apply adds this action with its version after a
     * snowball copy, and in two-phase mode removes the entry for the file name. Lookups use this
     * action as key in the non-two-phase path and the file name in the two-phase path.
     */
    private static HashMap envCopyActVer = new HashMap();

    /**
     * Maps each action to the patch ID passed to addCopyActToPatchID. Keys match through equals
     * and hashCode, so a later call for an equal action replaces the earlier ID.
     */
    private static HashMap copyActionPatchIds = new HashMap();

    /**
     * Stays null until applicable returns false; at that point it holds the reason that
     * getApplicableDesc prepends to its message.
     */
    private String nonApplicableDesc;

    /**
     * Filled by rollbackable on each false return and read by getRollbackableDesc.
     */
    private String nonRollbackableDesc;

    /**
     * Set only by doTheCopy when the backup copy throws; getBackupForRollbackDesc returns it.
     */
    private String backupForRollbackFailureDesc;

    /**
     * When combined with hasFileVersion, this switches apply and verify to comparing file versions
     * against the shared static maps.
     */
    private boolean snowBallCopyAction = false;

    private boolean hasFileVersion = false;
	
    /**
     * When true, rollbackable only looks for the _pre_ or _opatch_new_ files under .patch_storage
     * and skips every other check.
     */
    private boolean builtFrom101 = false;

    /**
     * Base directory that getSourceFile uses in place of the patch location when isUnzip is set.
     */
    private String parentLoc      = "";
	
	/**
	 * Target directory handed to ZipUtilities.depressFiles when applicable finds the source file
	 * absent.
	 */
	private String unzipDstDir    = "";
	
	/**
	 * Archive location handed to ZipUtilities.depressFiles together with unzipDstDir.
	 */
	private String unzipSrcLoc    = "";

	/**
	 * Chooses between the parentLoc-based source path and the patchLocation/files path, and
	 * enables the expansion step in applicable.
	 */
	private boolean isUnzip		  = false;
	
	/**
	 * When true, backupForRollback writes a zip named dst plus "+" instead of a plain copy.
	 * rollback looks for that name or dst plus ".zip". Both methods force it to false for copy
	 * names longer than 254 characters.
	 */
	private boolean backupZip     = false;

    /**
     * Static set of file names (getFilename values) whose backup was skipped because the content
     * was unchanged. Only its keys are consulted in this class. apply removes a name when that
     * file is about to change, and rollback and rollbackable use membership to tell unchanged
     * files from new ones.
     */
    private static Map<String, Boolean> sameFileMap = new HashMap<String, Boolean>();

    /**
     * The cooked patch ID that sameFileMap was loaded for. rollbackable and rollback reload the
     * map when they are called with a different ID, and cleanSameFilesMap resets this value so the
     * next call reloads.
     */
    private static String initilizedCID = "";   //ci of the unchanged file map
    
    /**
     * Delegates the null checks and path normalisation to the five-argument constructor, then
     * stores the timestamp, version, diagnostic and permission attributes. The unzip fields keep
     * their defaults, so getSourceFile uses the patch-location form.
     */
    protected CopyAction(PatchComponent pc, String copyName, String path,
            String fileName, int lineNumber,
            boolean updateTimeStamp, String fileVersion, String diagStr,
            boolean retainPermission, String permission, boolean hasFileVersion)
            throws NullPointerException, Exception
    {
        // Must run first, so a null copyName, path or fileName throws before any extra attribute
        // is stored.
        this(pc,copyName,path,fileName,lineNumber);
        this.updateTimeStamp = updateTimeStamp;
        this.fileVersion = fileVersion;
        this.diagStr = diagStr;
        this.hasFileVersion = hasFileVersion;
        this.retainPermission = retainPermission;
        this.permission = permission;
    }

    /**
     * Constructor for entries whose source comes from an expanded archive. diagStr and permission
     * keep their empty defaults, so the permission-fixing steps in backupForRestore, restore and
     * doTheCopy do not run for these actions.
     */
    protected CopyAction(PatchComponent pc, String copyName, String path,
            String fileName, int lineNumber, String fileVersion,
			boolean retainPermission, boolean hasFileVersion,
			boolean updateTimeStamp,
			String parentLoc, String unzipSrcLoc, String unzipDstDir,
			boolean isUnzip)
            throws NullPointerException, Exception
    {
        this(pc,copyName,path,fileName,lineNumber);
        this.fileVersion = fileVersion;
		this.hasFileVersion = hasFileVersion;
        this.retainPermission = retainPermission;
		this.updateTimeStamp = updateTimeStamp;
		this.parentLoc = parentLoc;
		this.unzipSrcLoc = unzipSrcLoc;
		this.unzipDstDir = unzipDstDir;
		this.isUnzip = isUnzip;
	}

    /**
     This method creates a CopyAction object associated with a pathComponent.
    @param pc The pathComponent that will hold this copy action object.
    @param copyName The file name of the patch for the copy action.
    @param path  The path for the copy action.
    @param fileName The file name for the copy action.
    @param lineNumber The line number in the inventory.xml for the copy action.
     @exception java.lang.Exception
     @exception java.lang.NullPointerException
     */
    public CopyAction(PatchComponent pc, String copyName, String path,
            String fileName, int lineNumber)
            throws NullPointerException, Exception
    {
        // The superclass records the owning component and inventory line before validation, as a
        // constructor call must come first.
        super(pc, lineNumber);

        // All null arguments are reported together in one message; for example, a null path and a
        // null fileName produce "The copy action is nullThe file path is nullThe file name is
        // null".
        if (copyName == null || path == null || fileName == null) {
          String errMsg = "The copy action is null";

          if (copyName == null) {
            errMsg += "The copy name is null";
          }

          if (path == null) {
            errMsg += "The file path is null";
          }

          if (fileName == null) {
            errMsg += "The file name is null";
          }

          NullPointerException ne;
          ne = new NullPointerException(errMsg);
          throw ne;
        }

        try {
            // path is first passed through PatchObjectUtil.filterString and fileName through
            // getPlatformDependentPath, so the stored values may differ from the arguments; every
            // value then goes through OPatchEnv.stringPool.getValue.
            this.copyName = OPatchEnv.stringPool.getValue(copyName);
            String tmp = PatchObjectUtil.filterString(path);
            this.path = OPatchEnv.stringPool.getValue(tmp);
            tmp = PatchObjectUtil.getPlatformDependentPath(fileName);
            this.fileName = OPatchEnv.stringPool.getValue(tmp);
        } catch (Exception e) {
            // Rethrown unchanged so callers see the original exception type from the pool or path
            // helpers.
            throw e;
        }
    }

	public boolean isUpdateTimeStamp() {
		return this.updateTimeStamp;
	}

    public boolean isRetainPermission() {
        return this.retainPermission;
    }

	public String getPermission() {
        return this.permission;
    }

    /**
     * isSame is written by apply (hash equality with the home file), backupForRollback (unchanged
     * or cbcc-resolved skip) and rollback (membership in sameFileMap), so it reflects whichever of
     * these ran last.
     */
    public boolean getIsSame() {
      return this.isSame;
    }
	
	public boolean getIsUnzip() {
		return this.isUnzip;
	}
	
	public String getParentLoc() {
		return this.parentLoc;
	}

    /**
     * gets and stores the cache of unchanged files for the given patch
     * @param oracleHomePath
     */
    public static void getSameFileCache(String oracleHomePath, String cookedPatchID) {
        // Replaces sameFileMap outright with the map loaded for cookedPatchID; the loader also
        // records that ID in initilizedCID.
        sameFileMap = getSrcFileInUnchangedFileList(oracleHomePath, cookedPatchID);
    }

    /**
     * determines if the copy action is a new file, either with respect to
     * oracle_home (before apply) or to the rollback directory (after apply)
     * @param oracleHomePath
     * @param beforeApply if the check is done before applying patch
     * @return boolean
     */
    public boolean isNewFile(String oracleHomePath, String cookedPatchID,
            boolean beforeApply) {
        // Before apply, the file counts as new when nothing exists at its home destination. After
        // apply, it counts as new when no backup exists at rollbackDir/fileName. Each branch logs
        // its decision at debug level.
        StringBuffer buff = null;
        if (beforeApply) {
            // check with respect to oracle_home
            Path copyFile = WrapperFactory.getNioServiceWrapper().getPath(
                    getParentFilePath(oracleHomePath));
            if (Files.exists(copyFile)) {
                buff = new StringBuffer("File \"");
                buff.append(copyFile.toString());
                buff.append("\" is not a new file.\n");
                OLogger.debug(buff);
                return false;
            }
            buff = new StringBuffer("File \"");
            buff.append(copyFile.toString());
            buff.append("\" is a new file.\n");
            OLogger.debug(buff);
            return true;
        } else { // check with respect to rollback dir
            // After apply, a plain backup exists only where backupForRollback copied one, so its
            // absence is reported as a new file.
            StringBuffer tmpFile = new StringBuffer(
                    OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                            cookedPatchID));
            tmpFile.append(fileSeparator);
            tmpFile.append(fileName);
            Path copyFile = WrapperFactory.getNioServiceWrapper().getPath(
                    tmpFile.toString());
            if (!Files.exists(copyFile)) {
                buff = new StringBuffer("File \"");
                buff.append(copyFile.toString());
                buff.append("\" is not present, so its a new file.\n");
                OLogger.debug(buff);
                return true;
            } else {
                buff = new StringBuffer("File \"");
                buff.append(copyFile.toString());
                buff.append("\" is present, so its not a new file.\n");
                OLogger.debug(buff);
                return false;
            }
        }

    }

    /**
     This method returns the source file name for the copy action.
     @return java.lang.String
     */
    public String getCopyName()
    {
        return copyName;
    }

    public String getPath()
    {
        return path;
    }

    public String getFilename()
    {
        return fileName;
    }

    public boolean isOpatchBinary() {
        return opatchBinary;
    }

    public void setOpatchBinary(boolean value) {
        opatchBinary = value;
    }

    public boolean isBackupZip() {
      return backupZip;
    }

    public void setBackupZip(boolean backupZip) {
      this.backupZip = backupZip;
    }
	
    public String getFileVersion()
    {
        return this.fileVersion;
    }

    public FileVersion getFileVersionObject() {
        return fileVersionObj;
    }  

    public boolean getCopyFlagBasedOnFileVersion() {
        return copyFlagBasedOnFileVersion;
    }

    public void setCopyFlagBasedOnFileVersion(boolean flag) {
        copyFlagBasedOnFileVersion = flag;
    }   

    public void setFileVersionObject(FileVersion obj) {
        fileVersionObj = obj;
    }

    public String getFileDiagStr()
    {
        return this.diagStr;
    }

    public boolean isHasFileVersion()
    {
        return this.hasFileVersion;
    }

    public void setSnowBallCopyAction(boolean b)
    {
        this.snowBallCopyAction = b;
    }

    public boolean isSnowBallCopyAction()
    {
        return this.snowBallCopyAction;
    }


  /**
   * Returns the plain backup location that backupForRollback writes to when neither zipping nor
   * the ObfFileName form is used; for example, rollback directory "/oh/rb/9" and fileName "lib/a"
   * give "/oh/rb/9/lib/a".
   */
  public String getBackupRollbackPath(String oracleHomePath, String cookedPatchID)
  {
    StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
      cookedPatchID));
    path.append(fileSeparator);
    path.append(fileName);

    return path.toString();
  }

  public static void setHashMap(HashMap m) {
    // Stores the caller's map itself, so later changes the caller makes remain visible to verify
    // and apply.
    copyActVer = m;
  }

  public static void setIHashMap(HashMap m) {
    // Like setHashMap, this keeps the caller's map instance rather than a copy.
    iCopyActVer = m;
  }
  
  public static void setHashMapEnv(HashMap m) {
    // HashMap.clone makes a shallow copy, so the puts and removes that apply makes here do not
    // reach the caller's map, although the keys and values are shared.
    envCopyActVer = (HashMap)m.clone();
  }
  
  public static HashMap getEnvCopyActVer()
  {
      return envCopyActVer;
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
     Return the source file of the copy action, given the patch location. If
     patchLocation is null, "/" will be used as the patch location.
    @param  patchLocation the location of the patch.
     @return java.lang.String
     */
    public String getSourceFile(String patchLocation) {
		// Outside unzip mode the result is patchLocation/files/fileName, with a null location
		// treated as the separator. For example, "/p" and "lib/a.so" give "/p/files/lib/a.so", and
		// in online mode "/p/files_online/lib/a.so".
		if (!isUnzip) {
			if (patchLocation == null) {
				patchLocation = fileSeparator;
			}			

            StringBuffer buff = new StringBuffer(patchLocation);
            String new_path = "";
            buff.append(fileSeparator);
            buff.append("files");
            buff.append(fileSeparator);
            if (OPatchEnv.isOnline()) {
              buff.append(fileName);
              new_path = buff.toString();
              // The replacement runs only on the part after patchLocation, so a "files" inside the
              // location itself is left alone; that part starts with the separator followed by
              // "files", which is the first match.
              new_path = patchLocation + new_path.substring(patchLocation.length()).replaceFirst("files", "files_online");
              OLogger.printlnOnLog("Online Patch sourcefile path :"+new_path);
              return new_path;

        } else {
              buff.append(fileName);
              return buff.toString();
        }
 			
		} else {
			// In unzip mode the source sits directly under parentLoc, without a files directory;
			// for example, parentLoc "/s" and fileName "x" give "/s/x".
			String parent = parentLoc;
			if (parent == null) {
				parent = fileSeparator;
			}
			
			StringBuffer buff = new StringBuffer(parent);
			buff.append(fileSeparator);
            buff.append(fileName);
			return buff.toString();			
		}
    }

    /**
    This method needs to be called after applicable is done.  Otherwise
    it will have unpredictable result.
    */
   public long getSpaceNeeded(String patchLocation) {
	   // Returns the size of the source file, or 0 when the file is missing or its size cannot be
	   // read. Before applicable has run, an unzip-mode source may not be expanded yet and so
	   // reads as 0.
	   Path f = WrapperFactory.getNioServiceWrapper().getPath(getSourceFile(patchLocation));
       if (Files.exists(f)) {
           try {
        	   return Files.size(f);
           } catch (IOException e) {
        	   OLogger.debug(e.getMessage());
           }
       }
       return 0;
   }
	
    public String getSourceFile() {
		// Unlike the one-argument form, this returns only the copy name, not a path;
		// getFilesTouched and the description methods rely on that.
		return this.copyName;
	}

    /**
     * @return A string that is the real file path of the copy action.
     */
    public String getParentFilePath(String oracleHomePath)
    {
        // Joins the parent directory with copyName; for example, home "/oh", path "lib" and
        // copyName "a.so" give "/oh/lib/a.so".
        StringBuffer buff = new StringBuffer(
                getParentDirPath(oracleHomePath));
        buff.append(fileSeparator);
        buff.append(copyName);
        return buff.toString();
    }

    /**
     * @return A string that is the real parent directory of the
     *         file path of the copy action.
     */
    public String getParentDirPath(String oracleHomePath)
    {
        // A null home is replaced by the separator, so the result is still rooted.
        if (oracleHomePath == null)
        {
            oracleHomePath = fileSeparator;
        }
        StringBuffer buff = new StringBuffer(oracleHomePath);
        if(path!="")
        {
            buff.append(fileSeparator);
            buff.append(path);
        }
        return buff.toString();
    }

    /** {@inheritDoc} */
    public ArrayList getFilesTouched(String oracleHomePath)
    {
        // Returns a single pair: element 0 is the copy name and element 1 is the full destination
        // path.
        String[] s = new String[2];
        s[0] = getSourceFile();
        s[1] = getParentFilePath(oracleHomePath);
        ArrayList a = new ArrayList();
        a.add(s);
        return a;
    }

    /**
     This method returns a string representation for the instance.
     @return java.lang.String
     */
    public String toString()
    {
        // The paths are built with the placeholders "%ORACLE_HOME%" and "%patch_path%", so the
        // text shows the layout without needing a real home. In online mode getSourceFile also
        // writes a log line.
        StringBuffer buff = new StringBuffer();
        buff.append("[CopyAction: copyName=\"");
        buff.append(copyName);
        buff.append("\", path=\"");
        buff.append(path);
        buff.append("\", fileName=\"");
        buff.append(fileName);
        buff.append("\", updateTimeStamp=\"");
        buff.append(updateTimeStamp); 
        buff.append("\", fileVersion=\"");
        buff.append(fileVersion);
        buff.append("\", fileDiagnosticStr=\"");
        buff.append(diagStr);
        buff.append("\", retainPermission=\"");
        buff.append(retainPermission);		
        buff.append("\", permission=\"");
        buff.append(permission);
        buff.append("\", lineNumber=\"");
        buff.append(String.valueOf(lineNumber));
        buff.append("\", parentPath=\"");
        buff.append(getParentFilePath("%ORACLE_HOME%"));
        buff.append("\", sourcePath=\"");
        buff.append(getSourceFile("%patch_path%"));
        buff.append("\" opatchBinary=\"");
        buff.append(opatchBinary);
        buff.append("\" rawCopyAction=\"");
        buff.append(getRawActionEntry());
        buff.append("\"]");

        return buff.toString();
    }

    // --------------  Restorable interface  --------------

  /** {@inheritDoc} */
  public boolean restorable(String oracleHomePath, String cookedPatchID)
  {
    // Checks that the home file can later be saved to backupDir/path/copyName. A missing source
    // passes; only an existing unreadable one fails. The target's parent is created here if needed
    // and must end up existing and writable.
    StringBuffer buff = new StringBuffer("CopyAction::restorable()");
    OLogger.debug(buff);
    String source = getParentFilePath(oracleHomePath);
    String backupDir = OPatchEnv.getBackupDirectoryPath(oracleHomePath,
      cookedPatchID);
    StringBuffer path = new StringBuffer(backupDir);
    path.append(fileSeparator);
    path.append(this.path);
    path.append(fileSeparator);
    path.append(copyName);
    String dst = path.toString();

    buff = new StringBuffer("  Action details: src = \"");
    buff.append(source);
    buff.append("\", dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);

	Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
	Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

    if (Files.exists(srcFile) && !Files.isReadable(srcFile)) {
        return false;
    }

    //Make sure that parent directory is writable.
	Path parentFile = dstFile.getParent();
    // Creating the directories is a side effect of this check; a failure is only logged, and the
    // exists-and-writable test below turns it into false.
    if (!Files.exists(parentFile)) {   
    	try {
			Files.createDirectories(parentFile);
		} catch (IOException e) {
			OLogger.debug(e.getMessage());
		}
    }
    if (Files.exists(parentFile) && Files.isWritable(parentFile)) {
    	return true;
    } else {
        return false;
    }
  }


    /** {@inheritDoc} */
    public void backupForRestore(String oracleHomePath, String cookedPatchID)
        throws RuntimeException
    {
        // Copies the home file to backupDir/path/copyName, the same location restorable checked.
        StringBuffer buff = new StringBuffer("CopyAction::backupForRestore()");
        OLogger.debug(buff);
        String source = getParentFilePath(oracleHomePath);
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
          cookedPatchID));
        buff.append(fileSeparator);
        buff.append(path);
        buff.append(fileSeparator);
        buff.append(copyName);
        String dst = buff.toString();

		Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(source);
        // With no readable home file there is nothing to preserve, so the method returns quietly
        // instead of failing.
        if (!Files.exists(srcFile) || !Files.isReadable(srcFile)) {
            buff = new StringBuffer("CopyAction::backupForRestore(): source file \"");
            buff.append(source);
            buff .append("\" not exist, do not back up");
            OLogger.debug(buff);
            return;
        }
        
		Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst); 
        try {
			// When PatchObjectUtil.checkCreateSimlink approves this action against the
			// auto-rollback list, a link at dst pointing to rollbackDir/fileName replaces the copy
			// and the method returns. Any Throwable here falls through to the plain copy below.
			if (PatchObjectUtil.checkCreateSimlink(this,
					OPatchEnv.getAutoRollbackList())) {
				StringBuffer temp = new StringBuffer(
						OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
				temp.append(fileSeparator);
				temp.append(this.fileName);
				String target = temp.toString();
				String simlinkLoc = dst;
				buff = new StringBuffer("CopyAction::backForRestore(): create simlink \"");
				buff .append(simlinkLoc);
				buff .append("\" to \"");
				buff .append(target);
				buff .append("\"");
				OLogger.debug(buff);
				OLogger.printlnOnLog("Creating simlink at \"" + simlinkLoc
						+ "\"" + " to " + "\"" + target + "\"");
				OUIReplacer.createSimlink(target, simlinkLoc);
				return;
			}
        } catch (Throwable t) {
        	// a failed simlink creation does not stop the normal backup copy
            OLogger.printlnOnLog("Exception occured while trying to create simlink, "
            					+ "so reverting back to previous way of copying the file");
            OLogger.printlnOnLog("Details are : " + t.getMessage());
		}
        //Continue in case of any exception for simlink creation, 
        //in case of missed scenarios we do the default process of copying the file to rollback area
        try {
            buff = new StringBuffer("CopyAction::backupForRestore(): back up \"");
            buff.append(source);
            buff.append("\" to \"");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);
            // Directories are not copied. On non-Windows systems an existing read-only backup gets
            // the stored permission first so backupFile can overwrite it, but only when a
            // permission is set.
            if (!Files.isDirectory(srcFile)) {
            	if (!OPatchEnv.isWindows() && Files.exists(dstFile) && !Files.isWritable(dstFile) && !"".equals(permission)){
            		OUIReplacer.setPermission(dst.toString(), permission);
            	}	
            	SystemCall.backupFile(srcFile, dstFile);
            }
        } catch (Throwable t) {
            // Any Throwable is rethrown as a RuntimeException with the same message and the
            // original stack trace, matching the declared throws clause.
            RuntimeException e = new RuntimeException(t.getMessage());
            e.setStackTrace(t.getStackTrace());
            throw e;
        }

    }

    /** {@inheritDoc} */
    public void restore(String oracleHomePath, String sessionID,
            boolean apply, boolean rollback, String cookedPatchID)
            throws RuntimeException {
        // The source is the backup directory for sessionID joined with fileName, and the
        // destination is the home file. For a binary action the destination is under
        // OPatchEnv.getOracleHome() instead of oracleHomePath.
        StringBuffer buff = new StringBuffer("CopyAction::restore()");
        OLogger.debug(buff);
        buff = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath,
          sessionID));
        buff.append(fileSeparator);
        buff.append(fileName);
        String src = buff.toString();
        String dst = null;
        if (this.isOpatchBinary()) {
            dst = getParentFilePath(OPatchEnv.getOracleHome());
        } else {
            dst = getParentFilePath(oracleHomePath);
        }
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

        try {
            buff = new StringBuffer("CopyAction::restore(): restore file from \"");
            buff.append(src);
            buff.append("\" to \"");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);
			// A read-only destination on non-Windows systems is given the stored permission so
			// copyFile can write to it; this is skipped when no permission is set.
			if (!OPatchEnv.isWindows() && !Files.isWritable(dstFile) && !permission.equals("")){
				OUIReplacer.setPermission(dst, permission);
			}
            SystemCall.copyFile(srcFile, dstFile);
        } catch (RuntimeException e) {
            throw e;
        }

    }

    /** {@inheritDoc} */
    public String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID)
    {
      // The description is simply the home destination path of the file being backed up.
      StringBuffer buff = new StringBuffer();
      buff.append(getParentFilePath(oracleHomePath));
      return buff.toString();
    }

    // --------------  Rollbackable interface  ---------------------

  /** {@inheritDoc} */
  public boolean rollbackable(String oracleHomePath, String cookedPatchID) {
    // Decides whether rollback can restore or remove this file, recording the reason in
    // nonRollbackableDesc on every false return.
    StringBuffer buff = new StringBuffer("CopyAction::rollbackable()");
    OLogger.debug(buff);
    // For homes marked isBuiltFrom101Home, only storage files are checked. Home "/oh", ID "9" and
    // fileName "lib/a" give "/oh/.patch_storage/9/lib/a_pre_9"; if that exists it must be readable
    // and not a directory, otherwise "/oh/.patch_storage/9/lib/a_opatch_new_9" must exist.
    if (this.isBuiltFrom101Home()) {
        StringBuffer path = new StringBuffer(oracleHomePath);
        path.append(fileSeparator);
        path.append(".patch_storage");
        path.append(fileSeparator);
        path.append(cookedPatchID);
        path.append(fileSeparator);
        path.append(fileName);

        String preFileName = path.toString() + "_pre_" + cookedPatchID;
        Path preF = WrapperFactory.getNioServiceWrapper().getPath(preFileName);
        if (Files.exists(preF)) {
            if (!Files.isReadable(preF)) {
                buff = new StringBuffer("Copy Action: Source file \"");
                buff.append(preF.toAbsolutePath().toString());
                buff.append("\" is not readable.");
                this.nonRollbackableDesc = buff.toString();
                return false;
            }
            if (Files.isDirectory(preF)) {
                buff = new StringBuffer("Copy Action: Source file \"");
                buff.append(preF.toAbsolutePath().toString());
                buff.append("\" is a directory.");
                this.nonRollbackableDesc = buff.toString();
                return false;
            }
        } else {
            String newFileName = path.toString() + "_opatch_new_" + cookedPatchID;
            Path newF = WrapperFactory.getNioServiceWrapper().getPath(newFileName);
            if (!Files.exists(newF)) {
                buff = new StringBuffer("Copy Action: Source file \"");
                buff.append(preF.toAbsolutePath().toString());
                buff.append("\" does not exists.");
                this.nonRollbackableDesc = buff.toString();
                return false;
            }
        }
        return true;
    }
	
    // Reloads sameFileMap when it was loaded for another cooked patch ID, so the membership test
    // at the end sees this patch's unchanged files.
    if (null != initilizedCID && !initilizedCID.equals(cookedPatchID)) {  //a different ci
        getSameFileCache(oracleHomePath, cookedPatchID);
    }

    StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
            cookedPatchID));
    path.append(fileSeparator);
    path.append(fileName);
    String src = path.toString();
    String dst = null;
    if (this.isOpatchBinary()) {
      dst = getParentFilePath(OPatchEnv.getOracleHome());
    } else {
      dst = getParentFilePath(oracleHomePath);
    }
    buff = new StringBuffer("CopyAction::rollbackable() : ");

    buff.append(", src = \"");
    buff.append(src);
    buff.append("\", dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // A missing backup is acceptable because the file may be new; only a backup that exists but
    // cannot be read fails.
    if (Files.exists(srcFile) && !Files.isReadable(srcFile)) {
      buff = new StringBuffer("Copy Action: Source file \"");
      buff.append(srcFile.toAbsolutePath().toString());
      buff.append("\" is not readable.");
      this.nonRollbackableDesc = buff.toString();
      return false;
    }

    // The patch storage directory for the ID must pass checkPatchStorageExist; if it does not, the
    // reason names the absolute directory path.
    String psCookedPatchIDPath = OPatchEnv.getPatchStorageDirectoryPath(
        oracleHomePath, cookedPatchID);
    boolean isPSExist = checkPatchStorageExist(psCookedPatchIDPath);
    if (!isPSExist) {
      buff = new StringBuffer("Copy Action: Directory \"");
      buff.append(WrapperFactory.getNioServiceWrapper()
          .getPath(psCookedPatchIDPath).toAbsolutePath().toString());
      buff.append("\" does not exists or is not readable. ");
      this.nonRollbackableDesc = buff.toString();
      return false;
    }

    //Make sure that parent directory is writable.
    Path parentFile = dstFile.getParent();
    //when the parent does not exist, create the directories and we can check it later.
    if (!Files.exists(parentFile)) {
      // The destination directory is missing and there is no backup, so the file was new and
      // rollback will only remove it; nothing needs creating, and the method returns true early.
      if (!Files.exists(srcFile)) {//file is a new file
        buff = new StringBuffer("Dir :");
        buff.append(parentFile.toAbsolutePath().toString());
        buff.append(
            " does not exist, and file is a new file, so returning true");
        OLogger.printlnOnLog(buff.toString());
        return true;
      }
      try {
        // Otherwise the directories are created so the restored file has a place to land; a
        // failure is logged, and the existence test below reports it.
        Files.createDirectories(parentFile);
      } catch (IOException e) {
        OLogger.debug(e.getMessage());
      }
    }
    if (!Files.exists(parentFile)) {
      buff = new StringBuffer("Copy Action: ");
      buff.append("Cannot mkdirs on \"");
      try {
        buff.append(parentFile.toAbsolutePath().normalize().toString());
      } catch (Exception e) {
      }
      buff.append("\".");
      this.nonRollbackableDesc = buff.toString();
      return false;
    }

		// Fails only when there is no backup, the name is not in sameFileMap and the directory is
		// not writable, which is the case where rollback must delete a new file from that
		// directory. A backup or an unchanged-file entry returns true without a writability check.
		if (!Files.exists(srcFile) && !sameFileMap.containsKey(this.getFilename()) && !Files.isWritable(parentFile)) {//file is a new file
			buff = new StringBuffer("Copy Action: Destination directory \"");
			buff.append(parentFile.toAbsolutePath().toString());
			buff.append("\" is not writable.");
			this.nonRollbackableDesc = buff.toString();
			return false;
		} else {
	        buff = new StringBuffer("CopyAction::rollbackable() return true");
	        OLogger.debug(buff);
			return true;		
		}
	}				

  /** {@inheritDoc} */
  public void backupForRollback(String oracleHomePath, String cookedPatchID) throws RuntimeException
  {
	// Takes the patch location from the environment and delegates to the three-argument form.
	String patchLocation = OPatchEnv.getPatchloc();
	backupForRollback(oracleHomePath, cookedPatchID, patchLocation);	
  }    

    /** {@inheritDoc} */
    public void backupForRollback(String oracleHomePath,
            String cookedPatchID, String patchLocation)
            throws RuntimeException {
        // A patch marked not rollbackable gets no backup at all.
        if (getPatchObject().isNotRollBackable()) {
            StringBuffer buff = new StringBuffer(
                    "CopyAction::backupForRollback() not done because the patch is not rollbackable");
            OLogger.debug(buff);
            return;
        }
        StringBuffer buff = new StringBuffer("CopyAction::backupForRollback()");
        OLogger.debug(buff);
        // phSrc is the patch's copy of the file, src is the current home file being saved, and dst
        // is rollbackDir/fileName; for a binary action src is under OPatchEnv.getOracleHome().
        String phSrc = getSourceFile(patchLocation);
        String src = null;
        if (this.isOpatchBinary()) {
            src = getParentFilePath(OPatchEnv.getOracleHome());
        } else {
            src = getParentFilePath(oracleHomePath);
        }
        StringBuffer path = new StringBuffer(
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                        cookedPatchID));
        path.append(fileSeparator);
        path.append(fileName);
        String dst = path.toString();
        String dstNonObf = dst;
        String dstObf = null;
        boolean isFileNameObf = false;
        if (OPatchEnv.isObfuscatePsEnable()) {
            dstObf = ObfuscationUtil.ObfFileName(dst);
            if (dstObf != dst) {
                isFileNameObf = true;
            }
        }
        // Names longer than 254 characters turn zip backup off for this action; the setting
        // persists, and rollback applies the same limit so both sides agree.
        if (this.copyName.length() > 254) {
            OLogger
                    .justlog(OLogger.INFO,
                            "File:"
                                    + this.copyName
                                    + " is too long to be backed up in zip for rollback. Backup_in_zip is turned off");
            this.setBackupZip(false);
        }
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        Path phFile = WrapperFactory.getNioServiceWrapper().getPath(phSrc);
        DeltaFileProcessor deltaFileProcessor = OUSession
                .getDeltaFileProcessor();
        Boolean sameHash = false;

        buff = new StringBuffer(
                "CopyAction::backupForRollback() : ");

        buff.append(", src = \"");
        buff.append(src);
        buff.append("\", dst = \"");
        buff.append(dst);
        buff.append("\"");
        OLogger.debug(buff);
        // With no home file there is nothing to save. A leftover rollbackDir/fileName_opatch_<id>
        // entry is deleted instead; for example, fileName "lib/a" and ID "9" give
        // ".../lib/a_opatch_9". A delete failure is only logged.
        if (!Files.exists(srcFile))// skip the backup if source file doesn't
                                   // exist.
        {
            buff = new StringBuffer(
                    "CopyAction::backupForRollback() : source ");
            buff.append(", src = \"");
            buff.append(src);
            buff.append("\" does not exist, will not back it up.");
            buff.append(dst);
            buff.append("\"");
            OLogger.debug(buff);
            buff = new StringBuffer("CopyAction::backupForRollback(): source file \"");
            buff.append(src);
            buff .append("\" not exist, so not creating ");
            buff.append(src);
            buff .append(" in the backup area. ");
            OLogger.debug(buff);

            // Delete the <fileName>_opatch_<cookedPatchID> file if the src doesn't exist
            StringBuffer dstFileName = new StringBuffer(fileName);
            dstFileName.append("_opatch_");
            dstFileName.append(cookedPatchID);

            path = new StringBuffer(
                    OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                            cookedPatchID));
            path.append(fileSeparator);
            path.append(dstFileName);
            dst = path.toString();
            path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
                    cookedPatchID));
            path.append(fileSeparator);
            path.append(fileName);

            Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);

            if (Files.exists(dstFile)) {
                try {
					Files.delete(dstFile);
				} catch (IOException e) {
					OLogger.debug(e.getMessage());
				}
            }

            return;
        } else {
            // Directories in the home are never saved to the rollback area.
            if (Files.isDirectory(srcFile)) {
                buff = new StringBuffer("CopyAction:: backupForRollback()");
                buff.append(" will not backup directory \"");
                buff.append(src);
                buff.append("\" to .patch_storage.");
                OLogger.debug(buff.toString());
                return;
            }
            if (this.backupZip) {

                try {
                    Path dstDir = WrapperFactory.getNioServiceWrapper().getPath(dst).getParent();
                    if(!Files.exists(dstDir)){
                        try{
                            Files.createDirectories(dstDir);
                        }catch(Exception e){
                            buff = new StringBuffer("DeleteAction::backupForRollback(): cannot mkdirs on ");
                            buff.append(dstDir.toAbsolutePath().toString());
                            OLogger.debug(buff);
                            throw new RuntimeException(buff.toString());
                        }
                    }
                    if (OPatchEnv.isObfuscatePsEnable() && isFileNameObf) {
                        Path dstPath = WrapperFactory.getNioServiceWrapper().getPath(dstObf);
                        ObfuscationUtil.obfuscateFileContent(srcFile,
                                dstPath, false);
                        ZipUtilities.compressZip(dstNonObf + "+", dstObf);
                        // remove the temporary obfuscated file once it is zipped
                        Files.delete(dstPath);
                    } else {
                        ZipUtilities.compressZip(dst + "+", src);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Compares the patch copy with the home file through
                // deltaFileProcessor.compareHash; equal hashes mean apply would leave the content
                // as it is, so no backup is needed. Directory sources skip the comparison.
                if (!Files.isDirectory(phFile)) {
                    sameHash = deltaFileProcessor.compareHash(phFile, srcFile,
                            this);
                }

                Path dstFile = null;
                if (isFileNameObf) {
                    dstFile = WrapperFactory.getNioServiceWrapper().getPath(
                        dstObf);
                } else {
                    dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
                }
                // Unchanged content is normally just marked isSame and not backed up. When
                // CbccEngine reports this home file as resolved, getCbccNewSource may instead
                // supply another file to back up.
                if (sameHash) // if sameHash is true it means that it has same
                              // content of ph
                {
                    boolean cbccResolved = CbccEngine.getInstance()
                            .hasCbccResolved(srcFile.toString());
                    if (!cbccResolved) {
                        // the file is unchanged; don't back it up in PS
                        this.isSame = true;
                        return;
                    } else {
                        String newSrcForCbcc = getCbccNewSource(srcFile,
                                dstFile);
                        // A null result or the in-unchanged-list marker marks the file unchanged;
                        // the not-in-list marker returns without touching isSame, leaving no
                        // backup.
                        if (newSrcForCbcc == null) {
                            this.isSame = true;
                            return;
                        } else if (newSrcForCbcc
                                .equals("NOT_BACKUP_IN_UNCHANGEDLIST")) {
                            this.isSame = true;
                            return;
                        } else if (newSrcForCbcc
                                .equals("NOT_BACKUP_NOT_IN_UNCHANGEDLIST")) {
                            return;
                        } else {
                            File newSrcForCbccFile = new File(newSrcForCbcc);
                            String deObfFile = ObfuscationUtil
                                    .DeObfFileName(newSrcForCbcc);
                            if (deObfFile != newSrcForCbcc) {// newsrc is
                                                             // obfuscated
                                if (OPatchEnv.isObfuscatePsEnable()) {// obf flag
                                                                      // enable
                                    SystemCall.backupFile(
                                            newSrcForCbccFile.toPath(),
                                            dstFile);
                                    OLogger.justlog(OLogger.INFO,
                                            "newSrc is obfuscated: "
                                                    + newSrcForCbcc
                                                    + " and obf flag is on: copy obfuscated src to dst");
                                } else {// obf flag disable
                                    ObfuscationUtil.deObfuscateFileContent(
                                            Paths.get(newSrcForCbcc),
                                            Paths.get(dst), false);
                                    OLogger.justlog(OLogger.INFO,
                                            "newSrc is obfuscated :"
                                                    + newSrcForCbcc
                                                    + " and obf flag is OFF: deobfuscate src to dst:"
                                                    + dst);
                                }
                            } else {// newsrc is NOT obfuscated
                                if (OPatchEnv.isObfuscatePsEnable()) {// obf flag
                                                                      // enable
                                    ObfuscationUtil
                                            .obfuscateFileContent(Paths.get(
                                                    newSrcForCbcc),
                                                    Paths.get(dst), false);
                                    OLogger.justlog(OLogger.INFO,
                                            "newSrc is NOT obfuscated: "
                                                    + newSrcForCbcc
                                                    + " and obf flag is on, dst file name is already obfuscated: obfuscated src to dst");
                                } else {// obf flag disable
                                    SystemCall.backupFile(
                                            newSrcForCbccFile.toPath(), dstFile);
                                    OLogger.justlog(OLogger.INFO,
                                            "newSrc is NOT obfuscated :"
                                                    + newSrcForCbcc
                                                    + " and obf flag is OFF: simply copy src to dst:"
                                                    + dst);
                                }
                            }

                        }
                    }
                } else {// new version of file, copy to backup area
                    // Content differs from the patch copy, so the current home file is saved
                    // before apply overwrites it.
                    doTheCopy(srcFile, dstFile, isFileNameObf);
                }
            }
        }
    }

	/**
	 * Copies the file to the backup area, obfuscating its content if asked.
	 * @param srcFile
	 * @param dstFile
	 * @param isFilefObf
	 */
	private void doTheCopy(Path srcFile, Path dstFile, boolean isFilefObf) {
        // Creates the backup's parent directories first. Failure raises a RuntimeException, which
        // stops the backup and so the caller's apply step.
        StringBuffer buff = new StringBuffer();
        Path parentFile = dstFile.getParent();
		if (!Files.exists(parentFile)) {
			try {
				Files.createDirectories(parentFile);
			} catch (Exception e) {
				buff = new StringBuffer("CopyAction::backupForRollback(): cannot mkdirs on ");
				buff.append(parentFile.toAbsolutePath().toString());
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
			}
		}
        try {
            buff = new StringBuffer("CopyAction::backupForRollback(): back up ");
            buff.append(srcFile.toString());
            buff.append(" to ");
			buff.append(dstFile.toString());
            OLogger.debug(buff);
            // If the destination file is not writable, set the permission
            // first so the copy can overwrite it.
            if (!OPatchEnv.isWindows() && Files.exists(dstFile) && !Files.isWritable(dstFile) && !"".equals(permission))
                OUIReplacer.setPermission(dstFile.toString(), permission);
            // The ObfFileName-form destination receives transformed content; otherwise the file is
            // copied through SystemCall.backupFile.
            if (isFilefObf) {
                ObfuscationUtil.obfuscateFileContent(srcFile, dstFile, false);
            } else {
                SystemCall.backupFile(srcFile, dstFile);
            }
        } catch (RuntimeException e) {
            // Records the failure text for getBackupForRollbackDesc, prints it, and rethrows the
            // original exception.
            backupForRollbackFailureDesc
                    = OLogger.getString("OUI-67003",
                                        new Object[]{srcFile.toString(), dstFile.toString(),
                                                     e.getMessage()});
            OLogger.println(backupForRollbackFailureDesc);
            throw e;

        }
    }

    /** {@inheritDoc} */
  public String getRollbackScriptEntry(String oracleHomePath,
                                       String cookedPatchID) throws NullPointerException
  {
    // Builds one newline-prefixed script line. With a plain backup the line is "\n\cp -f
    // <rollbackDir>/<fileName> <homeFile>", or "copy /Y" on Windows. If only the _opatch_<id>
    // entry exists, the line is a remove command on the home file (backslash-prefixed rm -f, or
    // del on Windows). Otherwise the line is just the home path.
    StringBuffer buff = new StringBuffer("CopyAction::getRollbackScriptEntry()");
    OLogger.debug(buff);
    String source = getParentFilePath(oracleHomePath);
    StringBuffer path = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath,
        cookedPatchID));
    path.append(fileSeparator);
    path.append(fileName);
    String dst = path.toString();

    boolean isWindow = OPatchEnv.isWindows();
    StringBuffer rollbackStr = new StringBuffer("\n");

    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    if (!Files.exists(dstFile)) {
      // check if simplefilecp has been done
      buff = new StringBuffer(dst);
      buff.append("_opatch_");
      buff.append(cookedPatchID);
      Path dstNewFile = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
      if (Files.exists(dstNewFile)) {
        if (isWindow) {
          rollbackStr.append("del ");
        } else {
          rollbackStr.append("\\rm -f ");
        }
        rollbackStr.append(source);
        return rollbackStr.toString();
      } else {
        // dst does not exist and dst_cookedpatchID does not exist;
        // still emit a line for this entry.
        rollbackStr.append(source);
        return rollbackStr.toString();
      }
    }
    if (isWindow) {
      rollbackStr.append("copy /Y ");
    } else {
      rollbackStr.append("\\cp -f ");
    }
    rollbackStr.append(dst);
    rollbackStr.append(" ");
    rollbackStr.append(source);
    return rollbackStr.toString();
  }

    public static Map<String, Boolean> getSrcFileInUnchangedFileList(
            String oracleHomePath, String cookedPatchID) {
        String fileLoc = OPatchEnv.getUnchangedFilePath(oracleHomePath,
                cookedPatchID);
        Map<String, Boolean> fileMap = new HashMap<String, Boolean>();
        NApplyDataSerializer serializer = new NApplyDataSerializer();
        try {
            fileMap = serializer.deserializeUnchangedFile(fileLoc);
        } catch (IOException e) {
            e.printStackTrace();
            OLogger.printlnOnLogAndVerbose("Unable to parse cached OH files.");
        }
        initilizedCID = cookedPatchID;
        return fileMap;
    }

  /** {@inheritDoc} */
  public void rollback(String oracleHomePath, String cookedPatchID) throws RuntimeException
  {
    // Restores the home file from the rollback directory, deletes a file the patch added, or skips
    // a file that was never changed or that other patches still need.
    StringBuffer buff = new StringBuffer("CopyAction::rollback()");
    OLogger.debug(buff);

    StringBuilder tmpB = new StringBuilder(buff.toString());
    tmpB.append(" rollbacks Copy line ");
    tmpB.append(getLineNumber());
    OLogger.debug(tmpB.toString());

    // Reloads sameFileMap for this ID when it belongs to a different patch, before the membership
    // test below.
    if (null != initilizedCID && !initilizedCID.equals(cookedPatchID)) {  //a different ci
        sameFileMap = getSrcFileInUnchangedFileList(oracleHomePath, cookedPatchID);
    }

    // isSame is set again from the unchanged-file list: a listed file had no backup because apply
    // left its content unchanged.
    String dst1 = getFilename();
    if (sameFileMap.containsKey(dst1)) {
        this.isSame = true;
	}else{
		this.isSame = false;
	}
		
    buff = new StringBuffer(OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
    buff.append(fileSeparator);
    buff.append(fileName);
    String src = buff.toString();
    String dst = null;
    if (this.isOpatchBinary()) {
      dst = getParentFilePath(OPatchEnv.getOracleHome());
    } else {
      dst = getParentFilePath(oracleHomePath);
    }
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    boolean obfuscation = false;
    // Applies the same 254-character limit as backupForRollback, so rollback looks for a plain
    // backup where zipping was switched off.
    if (this.copyName.length() > 254) {
      this.setBackupZip(false);
    }
    // Without a plain backup, rollback tries the ObfFileName name, then the ObfFileName_old name,
    // and marks the content for decoding. Failing that in zip mode, it expands dst plus "+" (or
    // ".zip") in place and checks both names again.
    if (!srcFile.toFile().exists()) {
        // no backup under the plain file name; look for obfuscated names
        Path hexFilePath = null;
        String obfFilenameOld = null;
        Path hexFilePathNew = null;
        Path hexFilePathOld = null;

        //backup with file name obf by newOp;
        String obfFilenameNew = ObfuscationUtil.ObfFileName(src);
        if (obfFilenameNew != src) {
            hexFilePathNew = WrapperFactory.getNioServiceWrapper().getPath(
                    obfFilenameNew);
            if (Files.exists(hexFilePathNew)) {
                hexFilePath = hexFilePathNew;
            }
        }
        //backup with file name obf by OpOld;
        if (hexFilePath == null) {
            obfFilenameOld = ObfuscationUtil.ObfFileName_old(src);
            hexFilePathOld =
                    WrapperFactory.getNioServiceWrapper().getPath(
                            obfFilenameOld);
            if (Files.exists(hexFilePathOld)) {
                hexFilePath = hexFilePathOld;
            }
        }

        if (hexFilePath != null) {
            srcFile = WrapperFactory.getNioServiceWrapper().getPath(
                    hexFilePath.toString());
            obfuscation = true;
        } else if (backupZip) {
            Path srcFileZip =
                    WrapperFactory.getNioServiceWrapper().getPath(src + "+");
            if (!srcFileZip.toFile().exists()) {
                srcFileZip =
                        WrapperFactory.getNioServiceWrapper().getPath(
                                src + ".zip");
            }
            if (srcFileZip.toFile().exists()) {
                ZipUtilities.unzip(srcFileZip.toString(), srcFileZip.getParent()
                        .toString());
                if (!Files.exists(srcFile)) {
                    if (hexFilePathNew != null && Files.exists(hexFilePathNew)) {
                        hexFilePath = hexFilePathNew;
                    } else if (Files.exists(hexFilePathOld)) {
                        hexFilePath = hexFilePathOld;
                    }
                    if (hexFilePath != null) {
                        srcFile =
                                WrapperFactory.getNioServiceWrapper().getPath(
                                        hexFilePath.toString());
                        obfuscation = true;
                    }
                }
            }
        }
    }
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // Rules.SystemWrite_continue gates every write below. When it is false, the decisions are
    // still logged and delta-recorded, but no file is changed.
    boolean cont = Rules.SystemWrite_continue();
    buff = new StringBuffer(" CopyAction: src=\"");
    buff.append(src);
    buff.append("\", dst=\"");
    buff.append(dst);
    buff.append("\"");
    OLogger.verbose(this, buff);
    try {
      buff = new StringBuffer("CopyAction::rollback(): restore file from \"");
      buff.append(src);
      buff.append("\" to \"");
      buff.append(dst);
      buff.append("\"");
      OLogger.debug(buff);

      DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();
      boolean sameHash = false;
      // With updateTimeStamp set, the file is treated as changed even if listed as unchanged. Only
      // changed non-directory files are recorded as rollback deltas.
      if (!updateTimeStamp)
        sameHash = this.isSame;
      if (!sameHash && !Files.isDirectory(srcFile))
        deltaFileProcessor.addNRollbackDeltaFiles(dst, this);

      // Reference counts are keyed by destination plus "_" plus getHashValue(). If patch IDs
      // outside the current rollback set still reference the key, the file is left in place; for
      // example, refs {A,B} and rollback set {A} leave {B}, so the rollback is skipped.
      Map<String, Set<String>> fileRefCount = OUSession
          .getFileRefCount(oracleHomePath);
      String fileWithHash = dstFile + "_" + getHashValue();
      Set<String> rollbackPatchIds = OPatchUtilHelper.getNRollbackPatchIds();

      if (fileRefCount.containsKey(fileWithHash)
          && !rollbackPatchIds.containsAll(fileRefCount.get(fileWithHash))) {
        Set<String> temp = new HashSet<String>(fileRefCount.get(fileWithHash));
        temp.removeAll(rollbackPatchIds);
        OLogger.justlog(OLogger.INFO,
            "Skipped rollback of file " + dstFile + " as it is required by "
                + "other patches " + temp);
      } else if (Files.exists(srcFile) && Files.isReadable(srcFile)) {
        buff = new StringBuffer();
        buff.append(dst);
        OLogger.onlyLogInfo("OUI-67047", new Object[]{buff.toString()});
        if (cont && !sameHash && !Files.isDirectory(srcFile)) {
          String tempPerm = "";
          if (!"".equals(permission)) {
            tempPerm = permission;
            permission = "";
          }
          if (Files.exists(dstFile) && Files.isDirectory(dstFile)) {
            SystemCall.deleteRecurse(dstFile, true);
          }
          if (obfuscation) {
            ObfuscationUtil.deObfuscateFileContent(srcFile, dstFile, false);
          } else {
            performCopyOperation(oracleHomePath, srcFile, dstFile);
          }
          if (!"".equals(tempPerm))
            permission = tempPerm;
        }
      } else if (!Files.exists(srcFile) && !this.isSame) {
        Path srcFileZip = WrapperFactory.getNioServiceWrapper().getPath(src + "+");
        if (backupZip && Files.exists(srcFileZip)) {
          if (cont) {
            ZipUtilities.unzip(srcFileZip.toString(), dstFile.getParent().toString());
            ZipUtilities.unzip(srcFileZip.toString(), srcFileZip.getParent().toString());
          }
        } else {
          OLogger.justlog(OLogger.INFO, "Deleting file \"" + dst + "\"");
          if (cont) {
            try {
              Path parentDir = dstFile.getParent();
              Files.delete(dstFile);
              OPatchUtilHelper.checkAndRemoveNewDirs(parentDir);

            } catch (Exception e) {
              buff = new StringBuffer("Unable to delete the file, so doing " +
                  "nothing.");
              OLogger.printlnOnLog(buff.toString());
            }
          }

        }

      } else if (Files.exists(srcFile) || !this.isSame) {
        throw new RuntimeException(src + "exists but it is not readable.");
      } else {
        OLogger.justlog(OLogger.INFO, "Skip rollback file \"" + dst + "\"");
      }
    } catch (RuntimeException e) {
      // Every failure is rethrown with a message built from src and dst, keeping the original
      // stack trace.
      OLogger.printStackTrace(e);
      String warnMsg = OLogger.getString("OUI-67204",
          new Object[]{src, dst, ""});
      buff = new StringBuffer("CopyAction::rollback() failed: \"");
      buff.append(e.getMessage());
      buff.append("\"");
      OLogger.debug(buff);

      RuntimeException re = new RuntimeException(warnMsg);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
    buff = new StringBuffer(" CopyAction done");
    OLogger.verbose(this, buff);

  }

    // ---------------------  Applicable interface  --------------------


    /** {@inheritDoc} */
  public boolean applicable(String oracleHomePath, String patchLocation) {
    // Source and destination follow apply exactly, including the OPatchEnv.getOracleHome()
    // destination for binary actions, so the checks match what apply will do.
    StringBuffer buff = new StringBuffer("CopyAction::applicable()");
    OLogger.debug(buff);
    String src = getSourceFile(patchLocation);
    String dst = null;
    if (this.isOpatchBinary()) {
      dst = getParentFilePath(OPatchEnv.getOracleHome());
    } else {
      dst = getParentFilePath(oracleHomePath);
    }

    buff = new StringBuffer("  Action details: src = \"");
    buff.append(src);
    buff.append("\", dst = \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.debug(buff);
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // A directory source returns true before any readability or writability checks.
    if (Files.isDirectory(srcFile)) {
      // a directory source is always applicable
      return true;
    }

	// An unzip-mode source appears only after its archive is expanded, which is why getSpaceNeeded
	// should run after this method.
	if(!Files.exists(srcFile) && isUnzip) {										
		// expand the archive so the source file becomes available
 	   ZipUtilities.depressFiles(unzipSrcLoc, unzipDstDir); 
    } 		
    
    if (!Files.exists(srcFile) || !Files.isReadable(srcFile)) {
      buff = new StringBuffer("Copy Action: Source File \"");
      buff.append(src);
      buff.append("\" does not exists or is not readable");
      nonApplicableDesc = buff.toString();
      return false;
    }

    //Make sure that parent directory is writable.
    Path parentFile = dstFile.getParent();
    // An existing destination directory must be readable; a missing one is handled by the ancestor
    // walk below.
    if (Files.exists(parentFile) && !Files.isReadable(parentFile)) {
      buff = new StringBuffer("Copy Action: Directory is not readable: \"");
      buff.append(parentFile.toAbsolutePath().toString());
      buff.append("\"");
      nonApplicableDesc = buff.toString();
      return false;
    }
    // check if destination path is writable. If it is not there, extra checking
    // already takes care of it.
    if (Files.exists(dstFile) && !OPatchSessionHelper.CanWrite(oracleHomePath, dstFile)
        && (this.retainPermission || OPatchEnv.isWindows() || "".equals(permission))) {
      // Reached when an existing destination fails CanWrite and cannot be fixed by a permission
      // change. On non-Windows systems, retainPermission false with a stored permission tolerates
      // the unwritable destination.
      buff = new StringBuffer("Copy Action: Destination File \"");
      buff.append(dst);
      buff.append("\" is not writeable.");
      nonApplicableDesc = buff.toString();
      return false;
    }

		 // On Windows any existing unwritable parent fails. Elsewhere it fails only when the
		 // destination does not exist yet, because creating a new file needs write access to its
		 // directory.
		 boolean dirCheck = false;
		 if(OPatchEnv.isWindows())
		    dirCheck = Files.exists(parentFile) && !Files.isWritable(parentFile);
		 else
		    dirCheck = !Files.exists(dstFile) && Files.exists(parentFile)
                && !Files.isWritable(parentFile);
		 if(dirCheck) {
			buff = new StringBuffer("Copy Action: Directory is not writeable: \"");
			buff.append(parentFile.toAbsolutePath().toString());
			buff.append("\"");
			nonApplicableDesc = buff.toString();
			return false;
		 }

         // walk up to ORACLE_HOME and make sure the nearest existing
         // ancestor directories are writable
         if (!OPatchEnv.isWindows() && !Files.exists(parentFile)) {
             // Climbs from the destination, skipping missing ancestors, and requires each existing
             // one up to the normalised home to be writable. If the walk passes the root without
             // meeting the home, getParent returns null, and the resulting exception is caught
             // below and reported as not applicable.
             try {
                 Path oh = WrapperFactory.getNioServiceWrapper().getPath(
                         oracleHomePath);
                 String ohPath = oh.toAbsolutePath().normalize().toString();
                 String curPath;
                 Path tempDstFile = dstFile;
                 while (true) {
                     parentFile = tempDstFile.getParent();
                     if (Files.exists(parentFile)) {
                         curPath = parentFile.toAbsolutePath().normalize()
                                 .toString();
                         if (!Files.isWritable(parentFile)) {
                             buff = new StringBuffer(
                                     "Copy Action: Directory is not writeable: \"");
                             buff.append(parentFile.toAbsolutePath().toString());
                             buff.append("\"");
                             nonApplicableDesc = buff.toString();
                             return false;
                         }
                         if (curPath.equals(ohPath)) {
                             break;
                         }
                     }
                     tempDstFile = parentFile;
                 }
             } catch (Throwable t) {
                 buff = new StringBuffer(
                         "Copy Action: OPatch failed due to serious exception: ");
                 buff.append(t.getMessage());
                 nonApplicableDesc = buff.toString();
                 return false;
             }
         }
    return true;
  }

  /** {@inheritDoc} */
  public boolean verify(String oracleHomePath, String patchLocation) throws IOException
  {
    // Returns true when verification is skipped or the home file matches the patch copy, and false
    // when it differs or either file is missing.
    StringBuffer buff = new StringBuffer("CopyAction::verify()");
    OLogger.debug(buff);

    // A versioned snowball action is skipped in two-phase mode when its version differs from the
    // envCopyActVer entry for its name. Otherwise it is skipped when isGreaterDecimal(appVersion,
    // copyActVersion) is non-negative, meaning apply may have legitimately left another version in
    // place.
    if (isSnowBallCopyAction() && this.isHasFileVersion()) {    	
      String appVersion = (String)copyActVer.get(this);
      String copyActVersion = getFileVersion();
      boolean skip = false;

      if (OPatchEnv.isFATwoPhase()) {
	    if (!getFileVersion().equals(
		  envCopyActVer.get(getFilename())))	{
	      skip = true;
        }
      }
      else {
	    if (appVersion != null && !appVersion.equals("")) {
	      int retVal = OPatchSessionHelper.isGreaterDecimal(appVersion,
		    copyActVersion);
	      if (retVal >= 0) {
		    skip = true;
	      }
		}
      }

      if (skip) {
        OLogger.printlnOnLogAndVerbose("Skipping verification for this copy action \"" + getParentFilePath(oracleHomePath) + "\"");
		OLogger.printlnOnLogAndVerbose("This is a snowball copy but not updated in OH due to less or equal file versions.");
    	return true;
      }
    }		
	
    String src = getSourceFile(patchLocation); 
    String dst = getParentFilePath(oracleHomePath);

    buff = new StringBuffer("\n(C): Comparing file \"");
    buff.append(src);
    buff.append("\" and \"");
    buff.append(dst);
    buff.append("\"");
    OLogger.log(OLogger.FINE, buff.toString());
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // A missing source or destination cannot be compared, so verification fails with a warning.
    if (!Files.exists(srcFile))
    {
        buff = new StringBuffer("Source file \"");
        buff.append(src);
        buff.append("\" does not exist.  Can't verify.");
        OLogger.log(OLogger.WARNING, buff.toString());
        return false;
    }
    if (!Files.exists(dstFile))
    {
        buff = new StringBuffer("Destination file \"");
        buff.append(dst);
        buff.append("\" does not exist.  Can't verify.");
        OLogger.log(OLogger.WARNING, buff.toString());
        return false;
    }
    // updateTimeStamp makes the pair count as identical without calling fileCompare, since the
    // copied content was rewritten; both streams are closed after the comparison. Directory
    // sources return true.
    if (!Files.isDirectory(srcFile)) {
      InputStream srcStream = Files.newInputStream(WrapperFactory
          .getNioServiceWrapper().getPath(src));
      InputStream dstStream = Files.newInputStream(WrapperFactory
          .getNioServiceWrapper().getPath(dst));

      boolean identical = (updateTimeStamp) ? true : fileCompare(srcStream,
          dstStream);
      if (updateTimeStamp)
        OLogger.printlnOnLogAndVerbose(
            "Skip verification for the copy action \"" +
                getParentFilePath(oracleHomePath) +
                "\" as timestamps are updated for this action");
      srcStream.close();
      dstStream.close();
      buff = new StringBuffer("  2 files are identical? ");
      buff.append(String.valueOf(identical).toUpperCase());
      OLogger.log(OLogger.FINE, buff.toString());
      // On a mismatch, the sizes of both files are logged for diagnosis; a failure reading them is
      // logged and does not change the result.
      if (!identical) {
        printVerificationFailure(this, src, dst);
        OLogger.printlnOnLog(OLogger.INFO,
            new String("Failed file pair information (copy)::"));
        try {
          StringBuffer srcBuffer = new StringBuffer("Source file name is : "
              + src);
          srcBuffer.append(",  size is : ");
          srcBuffer.append(new Long(Files.size(srcFile)).toString());
          OLogger.printlnOnLog(OLogger.INFO, srcBuffer.toString());

          StringBuffer destBuffer = new StringBuffer(
              "Destination file name is : " + dst);
          destBuffer.append(",  size is : ");
          destBuffer.append(new Long(Files.size(dstFile)).toString());

          OLogger.printlnOnLog(OLogger.INFO, destBuffer.toString());
        } catch (Exception e) {
          OLogger.printlnOnLog(OLogger.INFO,
              new String("Some error in recording this file size pair"));
        }
      }
      return identical;
    } else {
      return true;
    }
  }

	/**
	 * When updateTimeStamp is set and UpdateTimeStamp.isArchive accepts copyName, the archive's
	 * entries are stamped with the current time into scratchDir/copyName, that copy goes to the
	 * destination, and the scratch copy is deleted. Otherwise the source is copied directly.
	 */
	public void performCopyOperation(String oracleHomePath, Path srcFile, Path dstFile) {
		try {
			if (updateTimeStamp && UpdateTimeStamp.isArchive(copyName)) {
				long time = System.currentTimeMillis();
                String mySrc = OPatchEnv.getPatchScratchDirectoryPath(
                        oracleHomePath, OPatchEnv.getCookedPatchID())
						+ fileSeparator + copyName;
				OLogger.justlog(
						OLogger.INFO,
						"Updating TimeStamp of all entries recursively for --> \""
								+ mySrc + "\" at --> ");
				UpdateTimeStamp.updateTime(srcFile.toAbsolutePath().toString(), mySrc, time);
				OLogger.justlog(OLogger.INFO,
						"TimeStamp of all entries updated for --> \"" + mySrc
								+ "\" at --> ");
                SystemCall.copyFile(WrapperFactory.getNioServiceWrapper()
                        .getPath(mySrc), dstFile, this);
				OPatchSessionHelper.deleteRecurse(mySrc);
			} else {
                SystemCall.copyFile(srcFile, dstFile, this);
			}
		} catch (RuntimeException e) {
			throw e;
		}
	}


    // ------------------  ApplyRollbackAction interface ----------------------


  /** {@inheritDoc} */
  public void apply(String oracleHomePath, String patchLocation) throws RuntimeException
  {
    // The whole CopyAction is logged first, so a failure can be traced to its inventory entry.
    StringBuffer buff = new StringBuffer("CopyAction::apply()");
    OLogger.debug(buff);

    buff = new StringBuffer("   Process CopyAction ");
    buff.append(toString());
    OLogger.debug(buff);
    // A binary action writes under OPatchEnv.getOracleHome(); all others write under
    // oracleHomePath.
    String src = getSourceFile(patchLocation);
    String dst = null;
    if (this.isOpatchBinary()) {
      dst = getParentFilePath(OPatchEnv.getOracleHome());
    } else {
      dst = getParentFilePath(oracleHomePath);
    }
    buff = new StringBuffer(" CopyAction: src=\"");
    buff.append(src);
    buff.append("\", dst=\"");
    buff.append(dst);
    buff.append("\"");
    OLogger.verbose(this, buff);
    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    Path parentFile = dstFile.getParent();
    boolean cont = Rules.SystemWrite_continue();
    // A missing parent is recorded through saveNewDirPS before creation; a failure to create it
    // throws outside the retry handling below.
    if (cont) {
      if (!Files.exists(parentFile)) {
        try {
          OPatchUtilHelper.saveNewDirPS(oracleHomePath, parentFile);
          Files.createDirectories(parentFile);
        } catch (IOException e) {
          OLogger.debug(e.getMessage());
        }
      }

      if (!Files.exists(parentFile)) {
        buff = new StringBuffer("CopyAction::apply(): cannot mkdirs on " +
            "parent directory ");
        try {
          buff.append(parentFile.toAbsolutePath().normalize().toString());
        } catch (Exception e) {
        }
        OLogger.debug(buff);
        throw new RuntimeException(buff.toString());
      }
    }
    // A missing source is thrown directly, without the retry prompt.
    if (!Files.exists(srcFile))
    {
        buff = new StringBuffer("CopyAction::apply()");
        buff.append(": the src file is not there.  This should not happen because ");
        buff.append("caller has certified that this CopyAction is applicable. src = ");
        buff.append(src);
        OLogger.debug(buff);
        throw new RuntimeException(buff.toString());
    }
    try {
      // decide from the file versions whether the file is to be copied
      String srcVer = "";
      String destVer = "";
      boolean doCopy = true;

      boolean intra = false;
      // Decides doCopy from versions. Unversioned files are copied. Non-snowball versioned files
      // follow copyFlagBasedOnFileVersion when a getPl() value exists. Snowball files are compared
      // against the shared maps, and a refusal marks the apply as failed.
      if (!isHasFileVersion()) {
		doCopy = true;		
      }
      else {
	    if (!isSnowBallCopyAction()) {
	      if ((fileVersionObj != null) && (fileVersionObj.getPl() != null)) {		
            OLogger.debug("This copy action is not part of snowball patch, and have file version, " +
              "but copy or not depended on file version.");
            doCopy = copyFlagBasedOnFileVersion;
			
            if (!copyFlagBasedOnFileVersion) {
              srcVer = fileVersion;
              destVer = fileVersion;
	        }			
          }
          else {		
            OLogger.debug("This copy action is not part of snowball patch, and don't have file version, " +
              "then set to copy");
            doCopy = true; 		
          }		  
        }
		else {		 
          OLogger.debug("This copy has file version & is a snowball copy");
		
          // In two-phase mode, a version different from the envCopyActVer entry refuses the copy.
          // destVer comes from copyActVer by name, or from iCopyActVer when that has no entry,
          // which selects the intra message.
          if (OPatchEnv.isFATwoPhase()) {
            if (!getFileVersion().equals(envCopyActVer.get(getFilename())) ){
              srcVer = getFileVersion();
              destVer = (String)copyActVer.get(getFilename());
		
              if (destVer == null) {
                intra = true;
                destVer = (String)iCopyActVer.get(getFilename());
            }

              doCopy = false;
              // mark the apply as failed
              this.setApplyFailed();
            }
          }
          else {
            // if envCopyActVer doesn't have this file, copy; otherwise copy only
            // when the version to be applied is higher, else fail the patch
            if (envCopyActVer.containsKey(this)
                && !DeleteAction.getDoneDeleteActVer().containsKey(getFilename())) {
              // get the ver from copyactVer (ver to be applied) and envCopyact ver (oh highest ver)
				srcVer = getFileVersion();
				// The copy proceeds only when isGreaterDecimal returns 1 for the applied version
				// against the highest recorded one. Files recorded by DeleteAction as already
				// deleted bypass this comparison.
				destVer = (String)envCopyActVer.get(this);
				OLogger.printlnOnLogAndVerbose("To be Applied Version : "+srcVer);
				OLogger.printlnOnLogAndVerbose("Present Highest Version in OH : "+destVer);
			
				int retVal = OPatchSessionHelper.isGreaterDecimal(srcVer, destVer);
				if (retVal == 1) {
					//bigger go ahead
					doCopy = true;
				} else {									
					doCopy = false;
					this.setApplyFailed();
				}
            } else {
              // If envActCopy does not contain this. i.e it is not part of prev patches, then goahead
                    doCopy = true;
          }
          }
        }
      }

      DeltaFileProcessor deltaFileProcessor = OUSession.getDeltaFileProcessor();

      boolean sameHash = false;
      // The patch copy is hashed against the home file unless timestamps are updated or the source
      // is a directory; isSame records the outcome.
      if (!updateTimeStamp && !Files.isDirectory(srcFile)) {
        sameHash = deltaFileProcessor.compareHash(srcFile, dstFile, this);
        if (sameHash) {
            this.isSame = true;
          } else {
            this.isSame = false;
          }
		}else {			
			this.isSame = false;
		}

      // greatVersion keeps the version verdict from before the directory and hash overrides, so
      // the skip message below can name the right reason.
      boolean greatVersion = doCopy;
      if (Files.isDirectory(srcFile)) {
        doCopy = false;
      }

      // Equal content is not copied. A file listed as unchanged but now differing leaves the list
      // and is backed up now, so rollback has a copy to restore.
      if (sameHash) {
        doCopy = false;
      } else if (sameFileMap.containsKey(this.getFilename())) {//file was recorded as unchanged; back it up now
          sameFileMap.remove(this.getFilename());
          backupForRollback(oracleHomePath, this.getPatchObject().getCookedPatchID());
      }
      // The delta is recorded even when writes are disabled, so the bookkeeping matches what would
      // have been copied.
      if (doCopy) {
        deltaFileProcessor.addNApplyDeltaFiles(dst, this);
      }

      if (cont) {
        if (doCopy) {
          // A copied versioned snowball file becomes the recorded highest version for later
          // actions, except in two-phase mode.
          if (isHasFileVersion() && isSnowBallCopyAction()) {
            OLogger.info("OUI-67629", new Object[] {getParentFilePath(oracleHomePath), getFileVersion()});

            if (!OPatchEnv.isFATwoPhase()) {
              envCopyActVer.put(this,getFileVersion());
            }
		  }
		  else {
		    OLogger.justlog(OLogger.INFO, (OLogger
					  .getString("OUI-67047",
					    new Object[] { getParentFilePath(oracleHomePath) })));
		  }

            performCopyOperation(oracleHomePath, srcFile, dstFile);

            // In two-phase mode the entry keyed by this file name is removed after the copy.
            if (OPatchEnv.isFATwoPhase()) {
              // remove from the envCopyActVer hashmap
              Set keys = envCopyActVer.keySet();
              Iterator itr = keys.iterator();
            
              while (itr.hasNext()) {
                  String fileName
                        = (String)itr.next();

                  if (this.getFilename().equals(fileName)) {
                      itr.remove();
                  }
              }
		    }
		  } else {
			// Explains a skipped copy: a version refusal (intra or not), unchanged content, or a
			// directory that mkdirs creates.
			if (!greatVersion) {
			  if (intra) {
			    OLogger.println(OLogger.getString("OUI-67659",
							new Object[] {getParentFilePath(oracleHomePath), 
							srcVer, destVer}));
			  }
			  else {
			    OLogger.println(OLogger.getString("OUI-67630",
							new Object[] {getParentFilePath(oracleHomePath),
										 srcVer, destVer}));
			  }
		  }
			else if (sameHash) {
				OLogger.printlnOnLogAndVerbose(OLogger.getString("OUI-67661",
						new Object[] { getParentFilePath(oracleHomePath),
								src }));
			} else if (Files.isDirectory(srcFile)) {
          buff = new StringBuffer("CopyAction::apply() skips copying directory ");
          buff.append(srcFile);
          buff.append(" to ");
          buff.append(dstFile);
          buff.append(" , because it will be created by mkdirs().");
          OLogger.debug(buff);
        }
        }
      } else {
        // Writes are disabled by Rules, so the copy is only logged.
        buff = new StringBuffer("CopyAction::apply() skips copying the file from ");
        buff.append(srcFile);
        buff.append(" to ");
        buff.append(dstFile);
        OLogger.debug(buff);
      }
    } catch (RuntimeException e)
    {
      // On failure the user is asked whether to go on, with no as the default. No rethrows. Yes
      // retries once with a direct SystemCall.copyFile, bypassing the timestamp handling in
      // performCopyOperation, and a second failure is rethrown.
      OLogger.printStackTrace(e);
      String warnMsg = OLogger.getString("OUI-67204",
          new Object[]{src, dst, ""});
      String retry = OLogger.getString("OUI-67621",
          new Object[]{oracleHomePath});
      String retryMessage = "\n" + warnMsg + " " + retry;
      OLogger.println(retryMessage);
      String question = OLogger.getString("OUI-67622");
      OLogger.debug("CopyAction::apply() failed: \"" + e.getMessage() + "\"");

      if (!OPatchEnv.proceedWithOperationDefaultNo(question))  // prompts Y/N
      {
        RuntimeException re = new RuntimeException(warnMsg);
        re.setStackTrace(e.getStackTrace());
        throw re;
      } else { // Retry the copy
        try {
          retry = OLogger.getString("OUI-67623", new Object[]{dst});
          OLogger.println(retry);
          SystemCall.copyFile(srcFile, dstFile, this);
        } catch (RuntimeException ex) {
          OLogger.justlog(OLogger.INFO, warnMsg);
          RuntimeException re = new RuntimeException(warnMsg);
          re.setStackTrace(ex.getStackTrace());
          throw re;
        }
      }
    }

    buff = new StringBuffer(" CopyAction done");
    OLogger.verbose(this, buff);

  }

  /** {@inheritDoc} */
  public String getApplicableDesc(String oracleHomePath, String owningComp)
  {
    // Prefixes the stored failure reason; if applicable never failed, that reason prints as
    // "null".
    String src = getSourceFile();
    String dst = getParentFilePath(oracleHomePath);

    String desc = this.nonApplicableDesc + "\n" +
        OLogger.getString("OUI-67152", new Object[]{owningComp, src, dst});
    return desc;
  }

  /** {@inheritDoc} */
  public String getRollbackableDesc(String oracleHomePath, String owningComp)
  {
    // Works like getApplicableDesc but uses the reason stored by rollbackable.
    String src = getSourceFile();
    String dst = getParentFilePath(oracleHomePath);

    String desc = this.nonRollbackableDesc + "\n" +
        OLogger.getString("OUI-67152", new Object[]{owningComp, src, dst});
    return desc;
  }

    /** {@inheritDoc} */
  public String getBackupForRollbackDesc(String oracleHomePath)
  {
    // Null unless doTheCopy recorded a failed backup copy.
    return backupForRollbackFailureDesc;
  }

    /** {@inheritDoc} */
    public String getFilePathToPropagate(String oracleHomePath)
        throws RuntimeException {

        // Propagation uses the home destination path.
        return this.getParentFilePath(oracleHomePath);
    }

    // ----  for ConflictDetectable
    /** {@inheritDoc} */
    public String[] filesTouched(String oracleHomePath)
        throws RuntimeException
    {
        // Conflict checks see one file per action: its destination under the home.
        String[] filesList = new String[1];
        String dst = getParentFilePath(oracleHomePath);
        filesList[0] = dst;
        return filesList;
    }

    /**
     {@inheritDoc}
     @param oracleHomePath String, ORACLE_HOME
     @param oneoffs OneOffEntry[] the oneoffs that will be installed.
     */
    public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs)
        throws RuntimeException
    {
        // Conflict detection is shared logic that receives this action through its
        // ConflictDetectable view.
        return ConflictHandler.checkCommonConflict(oracleHomePath,
                                                   oneoffs,
                                                   (ConflictDetectable)this);
    }

    /** {@inheritDoc} */
    public boolean conflictDetectable(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("CopyAction::conflictDetectable()  ");
        String dst = getParentFilePath(oracleHomePath);
        // getParentFilePath starts with the home or the separator and appends the separator and
        // copyName, so the result is non-null and non-empty and this returns true.
        boolean tmpB = ((dst != null) && !dst.equals(""));
        buff.append(tmpB);
        OLogger.debug(buff);
        return tmpB;
    }

  /** {@inheritDoc} */
  public boolean equals(Object o)
  {
    // Two actions are equal when fileName, path and copyName all match; versions, flags and unzip
    // fields are ignored, which matters because actions serve as keys in the static maps.
    if (o instanceof CopyAction) {
      String myFileName = getFilename();
      String myPath = getPath();
      String myCopyName = getCopyName();
      CopyAction it = (CopyAction) o;
      String itFileName = it.getFilename();
      String itPath = it.getPath();
      String itCopyName = it.getCopyName();

      if (myFileName.equals(itFileName) && myPath.equals(itPath) &&
          myCopyName.equals(itCopyName)) {
        return true;
      }
    }
    return false;
  }

  /** {@inheritDoc} */
  public int hashCode()
  {
    // Built from the three string lengths, so equal actions hash alike. For example, fileName "a",
    // copyName "a" and path "" give 37*(37*(37*17+1)+1)+0 = 862507.
    int result = 17;
    result = 37 * result + fileName.length();
    result = 37 * result + copyName.length();
    result = 37 * result + path.length();
    return result;
  }

  /** {@inheritDoc} */
  public String getActionName()
  {
    return "CopyAction";
  }

  /** {@inheritDoc} */
  public String getActionDesc()
  {
    return "Copy a file from source to destination.";
  }

  /** {@inheritDoc} */
  public String getApplyDescription(String oracleHomePath)
  {
    return "Copy the file to ORACLE_HOME from the patch.";
  }

  /** {@inheritDoc} */
  public String getChildPath()
  {
    return "";
  }

  /** {@inheritDoc} */
  public String getRollbackDescription(String oracleHomePath)
  {
    return "Copy the file from backup to ORACLE_HOME.";
  }

    /** {@inheritDoc} */
    public int getBackupForRollbackFileNumber(String oracleHomePath,
            String cookedPatchID)
            throws RuntimeException
    {
	// Each action backs up at most one file.
	return 1;
    }

    /**
     * @param patchID
     */
    public void addCopyActToPatchID(String patchID)
    {
        // An equal action already in the map has its patch ID replaced.
        copyActionPatchIds.put(this,patchID);
    } 

    public static HashMap getCopyActionPatchIds()
    {
        return copyActionPatchIds;
    }

    public static void cleanSameFileCache(String oracleHomePath, String cookedPatchID) {
        // Outside report mode, the current unchanged-file list is written back to the file for
        // this ID before clearing. A write failure is printed, and the clearing still happens.
        if (!OPatchEnv.isReport() && null != sameFileMap) {
            try {
                NApplyDataSerializer serializer = new NApplyDataSerializer();
                serializer.serializeUnchangedFile(
                        OPatchEnv.getUnchangedFilePath(oracleHomePath,
                                cookedPatchID), sameFileMap);
            } catch (IOException e) {
                OLogger.println("Can not write unchanged_files.txt...");
            }
        }
        cleanSameFilesMap();
    }

    /**
     * Clears the cache of unchanged files.
     */
    public static void cleanSameFilesMap(){
        // Clearing also resets initilizedCID, so the next rollback or rollbackable call reloads
        // from disk.
        if(null !=sameFileMap && sameFileMap.size() > 0) {
            sameFileMap.clear();
        }
        initilizedCID ="";
    }

    public static void destroyObject() {
        // Clears the four version and patch-ID maps; sameFileMap is cleared separately by
        // cleanSameFilesMap.
        copyActVer.clear();
        iCopyActVer.clear();
        envCopyActVer.clear();
        copyActionPatchIds.clear();
    }

    /**
     * if cbcc has resolved, string named "NOT_BACKUP_IN_UNCHANGEDLIST"
     * is returned if the backup for rollback is not in peer patch's ps, but it
     * is present in that combo's unchanged file list.
     * @param srcFile
     * @param dstFile
     * @return the new backup source, one of the two markers, or null
     */
    private String getCbccNewSource(Path srcFile, Path dstFile) {
        // res[0] is the peer's storage directory and res[1] its patch object; a null result means
        // a normal backup. With both present, the method prefers dir/fileName, then that path's
        // ObfFileName form, then a marker from the peer's unchanged list. Loading that list sets
        // initilizedCID to the peer's ID.
        CbccResult cbccResult = CbccEngine.getInstance().getResult();
        Object[] res = cbccResult.getResolvedBackupForRollbackPaths(
                srcFile.toString(), this.getPatchObject().getPatchID());
        if (res == null) {// no match for the backup for rollback source in cbcc
            // result, do back up
            return null;
        }

        String newSrc = null;
        if (res[0] != null && res[0] instanceof String) {
            newSrc = (String) res[0];
        }

        PatchObject po = null;
        if (res[1] != null && res[1] instanceof PatchObject) {// po might be null
            po = (PatchObject) res[1];// to check unchanged file list
        }

        // Either part missing returns null, which the caller treats as unchanged content with no
        // backup.
        if (newSrc != null && po != null) {
            File newSrcFile = new File(newSrc + File.separator + this.fileName);
            if (newSrcFile.exists()) {// use this new source to backup
                OLogger.justlog(OLogger.INFO,
                        "CBCC resolved: use this new source: " + newSrcFile);
                return newSrc + File.separator + this.fileName;
            } else {
                String newSrc1 = newSrcFile.toString();
                String newSrcObf = ObfuscationUtil.ObfFileName(newSrc1);
                if (newSrcObf != newSrc1) {// obfusted
                    File newSrcObfFile = new File(newSrcObf);
                    if (newSrcObfFile.exists()) {// use this new source to
                                                 // backup
                        OLogger.justlog(OLogger.INFO,
                                "CBCC resolved: use this obfuscated new source: "
                                        + newSrcObfFile);
                        return newSrcObfFile.toString();
                    }
                }

                Map<String, Boolean> sameFileMap = CopyAction
                        .getSrcFileInUnchangedFileList(
                                OPatchEnv.getOracleHome(),
                                po.getCookedPatchID());
                if (sameFileMap.containsKey(this.fileName)) {
                    OLogger.justlog(OLogger.INFO,
                            "CBCC: Backup for rollback not exists in peer storage, but exists in unchanged list "
                                    + newSrcFile);
                    return "NOT_BACKUP_IN_UNCHANGEDLIST";
                } else {
                    OLogger.justlog(OLogger.INFO,
                            "CBCC: Backup for rollback not exists in both peer storage and unchanged list "
                                    + newSrcFile);
                    return "NOT_BACKUP_NOT_IN_UNCHANGEDLIST";
                }
            }
        }

        return null;
    }
}

// end of file CopyAction.java
