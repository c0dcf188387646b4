package oracle.opatch.opatchactions;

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
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.OPatchProperty;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.OnlinePatchProcessor;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.Rac;
import oracle.opatch.RemoteShellPropagate;
import oracle.opatch.RemoteShellRunCommand;
import oracle.opatch.Restorable;
import oracle.opatch.Rules;
import oracle.opatch.SQLUtilities;
import oracle.opatch.StringResource;
import oracle.opatch.SystemCall;
import oracle.opatch.Verifiable;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictHandler;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.wrappers.WrapperFactory;

public class hotpatchAction
   extends OrderedPatchAction
   implements Restorable, RemoteShellPropagate,RemoteShellRunCommand, 
              ConflictDetectable, Verifiable
{   

  private String hotPatchName;
  private String path;
  private String mkpatchParams;
  private String fileName;
  private String[] objectNames;
  private String[] modifiedFunctions;

  // save the info about why it is not applicable
  private String nonApplicableDesc;
  // save the info about why it is not rollbackable
  private String nonRollbackableDesc;
  // save the info about why backup file failure
  private String backupForRollbackFailureDesc;

  // caches the value of oracle_home_base
  private static String oracle_home_base = null;

  public int   APPLY_MODE = 0;
  public int   ROLLBACK_MODE = 1;
  public int   VERIFY_MODE = 2;

  public hotpatchAction(PatchComponent pc, 
                       ArrayList argNames, 
                       ArrayList argValues, 
                       Integer lineNumber) 
    throws NullPointerException, Exception
    {
    super(pc, lineNumber.intValue());        
    String hotPatchName = null;
    String path = null;
    String mkpatchParams = null;
    String fileName = null;
    String[] objectNames = null;
    String[] modifiedFunctions = null;

    if (argNames.size() != argValues.size())
    {
      throw new RuntimeException("Unknown arguments passed for onewaycopyAction");
    }

    // Determine the datamembers
    for(int i=0; i<argNames.size() ; i++)
    {
      String arg = (String)argNames.get(i);
      String val = (String)argValues.get(i);

      if (arg.equals("name"))
      {
        hotPatchName = val;
      }
      if (arg.equals("path"))
      {
        path = val;
      }
      if (arg.equals("mkpatch_param"))
      {
        mkpatchParams = val;
      }
      if (arg.equals("object_name"))
      {
        // The comma lists are split as given, so an empty value gives one empty entry.
        objectNames = val.split(",");
      }
      if (arg.equals("modified_function"))
      {
        modifiedFunctions = val.split(",");
      }
      if (arg.equals("filename"))
      {
        fileName = val;
      }
    }

    // Name, path and filename are required; object_name and modified_function may be absent, in
    // which case their arrays stay null and the loops over them are skipped.
    if (hotPatchName == null ||
        path == null ||
        fileName == null)
    {
      String errMsg = "The hot patch action is null";
      if (hotPatchName == null)
      {
        errMsg += "The hot patch name is null";
      }
      if (path == null)
      {
        errMsg += "The hot patch destination dir is null";
      }
      if (fileName == null)
      {
        errMsg += "The hot patch destination dir is null";
      }
      NullPointerException ne = new NullPointerException(errMsg);
      throw ne;
    }

    try
    {
      this.hotPatchName = hotPatchName;
      String tmp = PatchObjectUtil.filterString(path);
      this.path = tmp;
      this.mkpatchParams = mkpatchParams;
      // fileName and object names are turned into platform paths here, so later separator searches
      // use File.separator.
      this.fileName = PatchObjectUtil.getPlatformDependentPath(fileName);
      this.objectNames = PatchObjectUtil.getPlatformDependentPath(objectNames);
      this.modifiedFunctions = modifiedFunctions;

    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public boolean isNewFile(String oracleHomePath, 
                           String cookedPatchID,
			   boolean beforeApply)
  {
    // the online patch file is never treated as a new file
    return false;
  }

  /**
   * Gets the name associated with this HotPatch.
   *
   * @return  name of the HotPatch
   */
  public String getHotPatchName()
  {
    return hotPatchName;
  }

  public String getPath() 
  {
    return path;
  }

  public String getMKPatchParams() 
  {
    return mkpatchParams;
  }

  public String[] getModifiedFunctions()
  {
    return modifiedFunctions;
  }

  public String[] getObjectNames() 
  {
    return objectNames;
  }

  public String getParentDirPath(String oracleHomePath)
  {
    if (oracleHomePath == null)
    {
      // A null home falls back to the root separator, so the path still starts from the root.
      oracleHomePath = File.separator;
    }

    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append(path);

    return buff.toString();
  }

  public String getParentFilePath(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    // fileName should be set as a relative path
    buff.append(fileName);

    return buff.toString();
  }

  // returns the path of the online patch file relative to the oracle home base
  public String getParentFilePathOHBase(String oracleHomePath)
  {
    // call orabasehome command to find where oracle_home_base is
    if(oracle_home_base == null || oracle_home_base.equals(""))
    {
      // set up the command to run
      String command = oracleHomePath + File.separator + "bin" + 
	                  File.separator + "orabasehome";

      OLogger.justlog(OLogger.INFO,
        "Finding oracle home base by running command: " + command);

      // temp variable to store the oracle home base
      oracle_home_base = new String("");

      			// run orabasehome command
			try 
			{
				Process process = Runtime.getRuntime().exec(command);

				// Log the error stream of the process (if any)
				BufferedReader error = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));

          	        // do no directly append the error output which could be a lot.
          	        // Use println to write to log and newline chars are already in the log lines

                                       String errorOut;
                                       // stderr is drained to EOF before stdout is read; output
                                       // large enough to fill the stdout pipe could block the
                                       // process first.
                                       while ((errorOut = error.readLine()) != null)
                          		OLogger.printlnOnLog(errorOut);

				error.close();

				// Read the output of the ProcessExec command.
				BufferedReader input = new BufferedReader(
				new InputStreamReader(process.getInputStream()));

          																String line = null;
																				// Output lines are joined with no separator, so a
																				// trailing newline from the command does not end up
																				// in the path.
																				while ( (line = input.readLine()) != null)
																					oracle_home_base+=line; // append the output

				input.close();

				// wait for command to finish
				if(process.waitFor() != 0)
				{		
          																// failed to run command
          																// oracle home base = oracle home
          																oracle_home_base = oracleHomePath;

          																OLogger.justlog(OLogger.INFO,
            																	"Failed to run command orabasehome to find the oracle home base. " + 
            																	"Set oracle home base to oracle home: " + oracleHomePath);

				}

        						OLogger.justlog(OLogger.INFO,
          																"Oracle Home Base is: " + oracle_home_base);

			} // try
  	    		catch (IOException | InterruptedException exception) 
			{
				// failed to run command
       																 // oracle home base = oracle home
          																 oracle_home_base = oracleHomePath;
          															 OLogger.justlog(OLogger.INFO,
            													"Failed to run command orabasehome to find " + 
            													"the oracle home base " + exception.getMessage() + 
            													" .Set oracle home base to oracle home: "+
													"" + oracleHomePath);
		} // catch

	} // oracle_home_base == null

    	// For base /u01/base and fileName hpatch/x.pch the result is /u01/base/hpatch/x.pch;
    	// fileName must stay relative.
    	StringBuffer buff = new StringBuffer(oracle_home_base);
    	buff.append(File.separator);
    	// fileName should be set as a relative path
    	buff.append(fileName);

    	return buff.toString();
    }

  public String getSourceFile(String patchLocation)
  {
    if (patchLocation == null)
      patchLocation = File.separator;
  
    StringBuffer buff = new StringBuffer(patchLocation);
    buff.append(File.separator);
    // Patch parts flagged as online read their files from files_online instead of files.
    if (OnlinePatchProcessor.isOnlinePart(patchLocation))
        buff.append("files_online");
    else 
        buff.append("files");
    buff.append(File.separator);
    buff.append(fileName);

    return buff.toString();
  }

  public String getSourceFileName()
  {
    String ret = fileName;

    // The file name is cut after the last separator; a name without one is returned unchanged.
    int index = ret.lastIndexOf(File.separator);

    if (index != -1)
      return ret.substring(index+1);

    return ret;
  }

  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("[hotpatchAction: Name=\"");
    buff.append(hotPatchName);
    buff.append("\", path=\"");
    buff.append(path);
    buff.append("\", fileName= \"");
    buff.append(fileName);
    buff.append("\", mkpatch params=\"");
    buff.append(mkpatchParams);
    buff.append("\", lineNumer=\"");
    buff.append(String.valueOf(lineNumber));
    buff.append("\", parentPath=\"");
    // The parent path uses the literal token %ORACLE_HOME% so the log line does not depend on a
    // real home.
    buff.append(getParentFilePath("%ORACLE_HOME%"));
    buff.append("\", filesTouched=\"");
    for (int i = 0; objectNames != null && i < objectNames.length; i++)
    {
      buff.append(objectNames[i]+"\", \"");
    }
    buff.append("\", modifiedFunctions=\"");
    for (int j = 0; modifiedFunctions != null && j < modifiedFunctions.length; j++)
    {
      buff.append(modifiedFunctions[j]+"\", \"");
    }
    buff.append("\" rawCopyAction=\" ");
    buff.append(getRawActionEntry());
    buff.append("\"]");
    OLogger.printlnOnLog(buff.toString());

    // The full details go only to the log; the returned text is the short line shown to the user.
    buff = new StringBuffer("   Patch the Database instances with Online Patch ");
    buff.append(fileName);

    return buff.toString();
  }

  // An online patch action is always restorable.
  public boolean restorable(String oracleHomePath,String cookedPatchID)
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::restorable()");
    OLogger.debug(buff);

    return true;
  }

  // When calling the backupForRestore, nothing should be done.
  // No file copying
  public void backupForRestore(String oracleHomePath,String cookedPatchID) throws RuntimeException
  {
    // Nothing should be done.
    // No file copying
    StringBuffer buff = new StringBuffer("hotpatchAction::backupForRestore()\n");
    buff.append("The files copied are new files, they won't be deleted. So nothing to do here.");
    OLogger.debug(buff);
  }

  public void restore(String oracleHomePath,String sessionID, boolean apply,
                      boolean rollback, String cookedPatchID) throws RuntimeException
  {
    // restore means create SQL file and run it aginst online patching db
    StringBuffer buff = new StringBuffer("hotpatchAction::restore()");
    OLogger.debug(buff);
    try
    {
      //  isDBDown() should not be required in this case as restore should be called immedidately
      //  after the system was restarted. If it is called in shutdown mode, it must be in shutdown
      //  abort mode
      if (apply)
      {
        updateDBInstances(oracleHomePath, ROLLBACK_MODE);
      }
      else if (rollback)
      {
        updateDBInstances(oracleHomePath, APPLY_MODE);
      }
    }
    catch (Exception e)
    {
      OLogger.printlnOnLog(e.getMessage());
    }
  }

  public String getBackupForRestoreDesc(String oracleHomePath,String cookedPatchID)
  {
    StringBuffer buff = new StringBuffer();
    buff.append("The files copied are new files, they won't be deleted. So nothing to do here.");

    return buff.toString();
  }

  /**
   * Can you roll back this action? This method has to make sure that
   * backupForRollback would not have any problem.
   * @param oracleHomePath context for calculation.
   * @return Define whether or not this is rollbackable. This always
   * returns true.
   */
  public boolean rollbackable(String oracleHomePath, String cookedPatchID)
  {    
    StringBuffer buff = new StringBuffer("hotpatchAction::rollbackable()");
    OLogger.debug(buff);

    return true;
  }

  /* after user confirmed to rollback, this method would be called to
   * backup some file into a temporary directory for later rollback.
   * The online patch files are new, so nothing is backed up.
   */
  public void backupForRollback(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::backupForRollback()\n");
    buff.append("The files are new, so nothing to back up for rollback.");

    OLogger.debug(buff);
  }

  /* Method to generate a script to do the rollback. This method returns
   * the actual command line entry into the script to do the rollback.
   * For a hot patch nothing can be done from the rollback script.
   */
  public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
    throws NullPointerException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::getRollbackScriptEntry()\n");
    buff.append("For hot patch, nothing can be done from rollback script.");
    OLogger.debug(buff);

    return "";
  }

  /**
   * Disables and removes the patch from the database instances and
   * deletes its files from ORACLE_HOME/hpatch.
   * @param oracleHomePath ORACLE_HOME
   */
  public void rollback(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {
    // Rollback of online patch means disable patch (if enabled)
    // and remove patch from database
    StringBuffer buff = new StringBuffer("hotpatchAction::rollback()");
    OLogger.debug(buff);
    buff = new StringBuffer("Connecting to DB and disable/remove the patch.");
    OLogger.debug(buff);
    OLogger.info("OUI-67124", new Object[]{"The patch will be removed from database instances."});
    if (Rules.SystemWrite_continue())
    {
      try
      {
        List<String> filesInHpatch = getFilesFromHpatch(oracleHomePath, hotPatchName, false);
        // The hpatch file list is taken before the instance check and the database update, and the
        // files are deleted only when neither step throws.
        PrereqAPI.checkDBInstanceUp(oracleHomePath,false);
        // When the instance is down no SQL runs; the .remove marker defers the rollback to the
        // instance, and the hpatch files are still deleted afterward.
        if (isDBDown())
        {
          // create the .remove file for the online patch
          // so the rollback is done when the instance is down
          createRemoveFile(oracleHomePath, hotPatchName);
        }
        else if (!updateDBInstances(oracleHomePath, ROLLBACK_MODE))
        {
          String verifySqlFile = createSQLFile(oracleHomePath, VERIFY_MODE, getSourceFileName());
          String rollbackSqlFile = createSQLFile(oracleHomePath, ROLLBACK_MODE, getSourceFileName());
          OLogger.info("OUI-67509", new Object[]{rollbackSqlFile, verifySqlFile});
          throw new RuntimeException("Rollback of Online Patch failed on some SIDs.");
        }
        // The delete result is ignored, so a file that cannot be removed stays behind without an
        // error.
        for (String f : filesInHpatch)
        {
          File fFile = new File(f);
          if (fFile.exists())
          {
            fFile.delete();
          }
        }
       }
       catch (RuntimeException re)
       {
        throw re;
       }
     }
     else
     {
       buff = new StringBuffer("Skip invocation of SQL command... ");
       OLogger.println(buff.toString());
     }

    buff = new StringBuffer("hotpatchAction done");
    OLogger.verbose(this, buff);
    return ;
  }

  private boolean isDBDown()
  {
    boolean result = false;

    String [] dbNodes = OPatchEnv.getDBNodes();
    Boolean dbStatus [] = OPatchEnv.getSIDStatus();
    String localNode = OPatchEnv.getLocalNode();

    // Any of the above can be null
    if (dbNodes == null || dbNodes.length == 0 ||
         dbStatus == null || dbStatus.length == 0)
    {
      return true;
    }

    for (int sidIter = 0; sidIter < dbNodes.length; sidIter++)
    {
      if (dbNodes[sidIter] != null && !dbNodes[sidIter].equals(""))
        if (dbNodes[sidIter].equals(localNode)) 
        {
          // this instance is running on local node
          return dbStatus[sidIter];
        }
    }

      // this instance is not running on the local node
      return result;
  }

  // format of files returned with trailing slash not needed . Just the path and file name
  public List<String> getFilesFromHpatch(String oracleHome, String patchid, boolean literalOH)
  {
    final String hpatchDir = oracleHome + File.separator + "hpatch" + File.separator;
    final String literalOHDir = StringResource.getLiteralOracleHome()+File.separator+"hpatch"+File.separator;
    File hpatchDirFile= new File(hpatchDir);
    String[] filenames = hpatchDirFile.list();
    List<String> deleteFiles = new ArrayList<String>();
    // list() returns null when the hpatch directory does not exist
    if (filenames != null)
    {
      for (String f : filenames)
      {
        // Any file whose name contains patchid not joined to further digits is picked, so files
        // whose ids merely contain this one are not.
        if (f.matches(".*(?<![0-9])" + Pattern.quote(patchid) + "(?![0-9]).*"))
        {
          deleteFiles.add(f);
        }
      }
    }
    List<String> result = new ArrayList<String>();
    for (String s : deleteFiles)
    {
      // literalOH swaps the real home for the literal oracle-home token, so the returned paths can
      // be shown without the resolved directory.
      if (literalOH == true)
        result.add(literalOHDir+s);
      else
        result.add(hpatchDir+s);
    }
    return result;
  }

  private void createRemoveFile(String oracleHome, String patchid)
  {
    // get sid value from the online patch properties file
    Properties p = OPatchSessionHelper.getOnlinePropertyFromFile(oracleHome);
    if (p == null)
    {
      throw new RuntimeException("Error: Failed to get properties from OnlinePatch.properties file in patch storage. These are required for rolling back an online patch when system is down");
    }

    // The key is patchid + "_ONLINE_SID", and only the first comma-separated SID is used; for a
    // value "db1,db2" the marker is named for db1.
    StringBuffer sidKey = new StringBuffer(patchid);
    sidKey.append("_ONLINE_SID");
    String appliedSid = p.getProperty(sidKey.toString());

    String sid = null;
    if (appliedSid != null)
    {
      StringTokenizer strTok = new StringTokenizer(appliedSid, ",");
      if (strTok.countTokens() > 0)
        sid = strTok.nextToken();
    }

    if (sid == null)
      throw new RuntimeException("Error: Failed to get sid from property with key: " + sidKey + " and value: " + appliedSid + " from OnlinePatch.properties file in patch storage");

    // construct file name of the .remove file in oracleHome/hpatch
    StringBuffer removeFileName = new StringBuffer(oracleHome);
    removeFileName.append(File.separator + "hpatch" + File.separator);
    removeFileName.append("bug");
    removeFileName.append(patchid);
    removeFileName.append(".pch");
    removeFileName.append(sid);
    removeFileName.append(".remove");

    // if the file does not exist, create it in oracleHome/hpatch
    File removeFile = new File(removeFileName.toString());
    // An existing marker is left as it is, so repeating a downtime rollback is harmless.
    if (!removeFile.exists())
    {
      try
      {
        removeFile.createNewFile();
      }
      catch (java.io.IOException e)
      {
        OLogger.justlog(OLogger.SEVERE,
                          "Failed to create the.remove file : "+removeFileName +
                          " when rollback online patch "+patchid+" in downtime " +
                          "mode with error:" + e.getMessage());
        OLogger.printStackTrace(e);
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  /**
   * 2. Can I apply this action to the Oracle Home?
   * @param oracleHomePath Absolute path to OracleHome Directory.
   * @param patchLocation Absolute path to patch.
   * @return "true" returned if this file can be overwritten.
   */  
  public boolean applicable(String oracleHomePath, String patchLocation)
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::applicable()");
    OLogger.debug(buff);

    // exists and writable for both files
    Path destinationDir = WrapperFactory.getNioServiceWrapper().getPath(path);

    if (Files.exists(destinationDir) && 
        (!Files.isReadable(destinationDir) || !Files.isWritable(destinationDir)))
    {
      nonApplicableDesc = "Destination directory is not readable or writable.";
      return false;
    }

    String srcFile = getSourceFile(patchLocation);
    Path sf = WrapperFactory.getNioServiceWrapper().getPath(srcFile);

    if (!Files.exists(sf) || !Files.isReadable(sf))
    {
      nonApplicableDesc = "The file \"" + srcFile +
                          "\" does not exist or is not readable.";
      return false;
    }

    // check if file already exists in the oracle_home_base
    // if it exists and its size is different
    // then do not allow the copy of the file
    String dst = getParentFilePathOHBase(oracleHomePath);
    Path df = WrapperFactory.getNioServiceWrapper().getPath(dst);

    // A file already in the home base with the same size is accepted and later reused without
    // copying; a different size fails because the loaded file cannot be replaced.
    if (Files.exists(df))
    {
      try
      { 
        long patchFileSize = Files.size(sf);
        long ohFileSize = Files.size(df);

        if (ohFileSize != patchFileSize)
        {
          nonApplicableDesc = "The file by name \"" + dst + "\" already exists " +
          "in the Oracle Home, but its size is different in the Patch. " +
          "OPatch cannot overwrite the file as it may be in use.";

          return false;
        }
      }
      catch (IOException e)
      {
        OLogger.debug(e.getMessage());
      }
    }
    
    // check if all the files listed in objectNames exist in the local ORACLE_HOME
    for (int j=0; objectNames != null && j<objectNames.length; j++)
    {
      // remove the extra portion of the string
      int endIndex = objectNames[j].lastIndexOf(File.separator);

      // With no separator lastIndexOf returns -1 and substring throws
      // StringIndexOutOfBoundsException.
      String libraryFile = objectNames[j].substring(0, endIndex);
      libraryFile = oracleHomePath + File.separator + libraryFile;

      Path f = WrapperFactory.getNioServiceWrapper().getPath(libraryFile);
      if (!Files.exists(f))
      {
        nonApplicableDesc = "The library file \"" + libraryFile +
        "\" does not exist.";
        return false;
      }
    }
    return true;
  }

  public boolean verify(String oracleHomePath, String patchLocation)
    throws IOException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::verify()");
    OLogger.debug(buff);

    // Following code creates the script, connects to the instances and
    // runs the command
    buff = new StringBuffer("Connecting to DB to verify the patch.");
    OLogger.debug(buff);
    if (Rules.SystemWrite_continue())
    {
      try
      {
        if (updateDBInstances(oracleHomePath, VERIFY_MODE))
        {
        }
        else
        {
          String apply_hSqlFile = createSQLFile(oracleHomePath, APPLY_MODE, getSourceFileName());
          String verify_hSqlFile = createSQLFile(oracleHomePath, VERIFY_MODE, getSourceFileName());

          OLogger.info("OUI-67505", new Object[]{apply_hSqlFile, verify_hSqlFile});
          return false;
        }
      }
      catch (RuntimeException re)
      {
        throw re;
      }
    }
    else
    {
      buff = new StringBuffer("Skipping verification... ");
      OLogger.println(buff.toString());
    }

    return true;
  }

  private String createSQLFile(String oracleHomePath, int mode, String patchFile)
                             throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::createSQLFile()");
    OLogger.debug(buff);
    
    // Each mode writes a fixed file name in the patch storage directory, so a later call in the
    // same mode overwrites the earlier script.
    if (mode == APPLY_MODE)
    {
      // construct install sql file
      buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                                                   OPatchEnv.getCookedPatchID())
                            );
      buff.append(File.separator);
      buff.append("oradebug_apply.sql");
      StringBuffer oradebugCmds = new StringBuffer();
      oradebugCmds.append("oradebug patch install ");
      oradebugCmds.append(patchFile);
      // Apply installs and then enables the patch; updateDBInstances expects one "Statement
      // processed" for each of these two statements.
      oradebugCmds.append(";\noradebug patch enable ");
      oradebugCmds.append(patchFile);
      oradebugCmds.append(";\nexit;\n");

      // write the contents of the string to fis
      try
      {
        // Checking whether file exists.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        // The file is created first and then checked for existence, so a failed creation surfaces
        // as "Cannot create" instead of a writer error.
        if (!Files.exists(f))
        {
          try
          {
            Files.createFile(f);
          }
          catch (IOException e)
          {
            OLogger.debug("Errors occured while creating the file '" + f+"'");
          }
        }
        if (!Files.exists(f))
        {
          throw new RuntimeException("Cannot create \"" + buff.toString() + "\"");
        }

        // newBufferedWriter truncates by default, so old contents never linger when the script is
        // rewritten.
        BufferedWriter fw
          = Files.newBufferedWriter(f, Charset.forName("UTF-8"));
        fw.write(oradebugCmds.toString());
        fw.close();
      }
      catch(IOException e)
      {
        RuntimeException re = new RuntimeException(e);
        throw re;
      }
    }
    else if (mode == ROLLBACK_MODE)
    {
      // construct rollback sql file
      buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                                                   OPatchEnv.getCookedPatchID())
                            );
      buff.append(File.separator);
      buff.append("oradebug_rollback.sql");
      StringBuffer oradebugCmds = new StringBuffer();
      oradebugCmds.append("oradebug patch disable ");
      oradebugCmds.append(patchFile);
      // Disable is written before remove so the code is no longer active when it is removed;
      // updateDBInstances again expects two "Statement processed" lines.
      oradebugCmds.append("\noradebug patch remove ");
      oradebugCmds.append(patchFile);
      oradebugCmds.append(";\nexit;\n");

      // write the contents of the string to fis
      try
      {
        // Checking whether file exists.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(f))
        {
          try
          {
            Files.createFile(f);
          }
          catch (IOException e)
          {
            OLogger.debug("Errors occured while creating the file '" + f+"'");
          }
        }
        if (!Files.exists(f))
        {
          throw new RuntimeException("Cannot create \"" + buff.toString() + "\"");
        }

        BufferedWriter fw
          = Files.newBufferedWriter(f, Charset.forName("UTF-8"));
        fw.write(oradebugCmds.toString());
        fw.close();
      }
      catch(IOException e)
      {
        RuntimeException re = new RuntimeException(e);
        throw re;
      }
    }
    else if (mode == VERIFY_MODE)
    {
      // construct verify sql file
      buff = new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath,
                                                                   OPatchEnv.getCookedPatchID())
                            );
      buff.append(File.separator);
      buff.append("oradebug_verify.sql");
      StringBuffer oradebugCmds = new StringBuffer();
      // Verify lists the patched functions; updateDBInstances then looks for the file name
      // followed by ENABLED.
      oradebugCmds.append("oradebug patch list functions;\n");
      oradebugCmds.append("exit;\n");

      // write the contents of the string to fis
      try
      {
        // Checking whether file exists.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(f))
        {
          try
          {
            Files.createFile(f);
          }
          catch (IOException e)
          {
            OLogger.debug("Errors occured while creating the file '" + f+"'");
          }
        }
        if (!Files.exists(f))
        {
          throw new RuntimeException("Cannot create \"" + buff.toString() + "\"");
        }
        BufferedWriter fw
          = Files.newBufferedWriter(f, Charset.forName("UTF-8"));
        fw.write(oradebugCmds.toString());
        fw.close();
      }
      catch(IOException e)
      {
        RuntimeException re = new RuntimeException(e);
        throw re;
      }
    }

    // For an unknown mode buff still holds the log header, and that is returned as if it were a
    // path.
    return buff.toString();
  }

  /**
   * 3. Apply this to the Oracle Home.
   * Copies the patch file into the oracle home base if it is not there yet,
   * runs mkpatch on it when needed and installs the patch on the
   * database instances.
   */
  public void apply(String oracleHomePath, String patchLocation)
    throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::apply()");
    OLogger.debug(buff);

    String src = getSourceFile(patchLocation);
    String dst = getParentFilePathOHBase(oracleHomePath);

    boolean cont = Rules.SystemWrite_continue();

    buff = new StringBuffer(" OnlinePatchAction: src=\"");
    buff.append(src);
    buff.append("\", dst=\"");
    buff.append(dst);
    buff.append("\"");
    OLogger.verbose(this, buff);

    Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
    Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(dst);
    // The parent of the home-base destination is created first so the copy has a directory to go
    // into; in analyze mode (cont false) nothing is created and the missing directory is only
    // logged.
    Path parentFile = dstFile.getParent();

    boolean pchFileCopied = false;
    
    if (!Files.exists(parentFile))
    {
      if (cont)
      {  
        try 
        {
          Files.createDirectories(parentFile);
        }
        catch(IOException e)
        {
          OLogger.debug("Errors occured while creating the directory '" + parentFile +"'");
        }
      }  
      else 
        OLogger.debug("Directory " + parentFile + " no exist. Ignored since we are in "+
                      "analyze mode.");
    }
    
    // When writing is allowed, a parent that still does not exist after creation stops apply
    // before any copy.
    if (!Files.exists(parentFile) && cont)
    {
      buff = new StringBuffer("hotpatchAction::apply(): cannot mkdirs on parent directory ");
      try
      {
        buff.append(parentFile.toAbsolutePath().normalize().toString());
      }
      catch (Exception e)
      {
      }
      
      OLogger.debug(buff);
      throw new RuntimeException(buff.toString());
    }

    if (!Files.exists(srcFile))
    {
      buff = new StringBuffer("hotpatchAction::apply()");
      buff.append(": the src file is not there.  This should not happen because ");
      buff.append("caller has certified that this hotpatchAction is applicable. src = ");
      buff.append(src);
      OLogger.debug(buff);
      throw new RuntimeException(buff.toString());
    }

    try
    {
      // An existing destination is never overwritten; applicable has already refused one whose
      // size differs, so an equal-size file is reused.
      if (cont && !Files.exists(dstFile))
      {
        StringBuffer ts = new StringBuffer("Start hotpatch Action at ");
        OLogger.logTime(ts);
        SystemCall.copyFile(srcFile, dstFile);
        pchFileCopied = true;
        ts = new StringBuffer("Finish hotpatch Action at ");
        OLogger.logTime(ts);
      }
      else
      {
        buff = new StringBuffer("hotpatchAction::apply() skips copying the file from ");
        buff.append(srcFile);
        buff.append(" to ");
        buff.append(dstFile);
        OLogger.debug(buff);
      }
    }
    catch (RuntimeException e)
    {
      OLogger.printStackTrace(e);
      String warnMsg = OLogger.getString("OUI-67204",new Object[]{src, dst, ""});
      buff = new StringBuffer("hotpatchAction::apply() failed: \"");
      buff.append(e.getMessage());
      buff.append("\"");
      OLogger.debug(buff);
      // The localized message replaces the cause but keeps its stack trace for the log.
      RuntimeException re = new RuntimeException(warnMsg);
      re.setStackTrace(e.getStackTrace());

      throw re;
    }

    Path ohOracleBinary = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath + 
                                                 File.separator + 
                                                 "bin" + 
                                                 File.separator + 
                                                 "oracle");
    // If either timestamp cannot be read, both stay 0 or partly set; with both 0 mkpatch runs only
    // when the file was just copied.
    long ohOracleBinTS = 0;
    long pchFileTS = 0;

    try 
    {
      ohOracleBinTS = Files.getLastModifiedTime(ohOracleBinary).toMillis();
      pchFileTS = Files.getLastModifiedTime(dstFile).toMillis();
    }
    catch (IOException e)
    {
      OLogger.debug("Errors occured while getting the last modified time");
    }

    // Run mkpatch if the file was just copied or the oracle binary is newer than it
    if ((!pchFileCopied && ohOracleBinTS > pchFileTS) || (pchFileCopied))
    {
      buff = new StringBuffer("hotpatchAction::apply()");
      buff.append("Now running the mkpatch command on it.");
      OLogger.debug(buff);

      OPatchProperty opp = new OPatchProperty();
      StringBuffer mkpatchCommand = null;

      try
      {
        mkpatchCommand = new StringBuffer(opp.getMkPatchCommand());
        String mkpatchParams = getMKPatchParams();
        if (mkpatchParams == null || mkpatchParams.equals(""))
        {
          // The default "-fixup" is used when no params were given; getRemoteCommand uses the same
          // default so every node is prepared alike.
          mkpatchParams = "-fixup";
        }
        mkpatchCommand.append(" ");
        mkpatchCommand.append(mkpatchParams);
        mkpatchCommand.append(" ");
        mkpatchCommand.append(getSourceFileName());
        mkpatchCommand.append(" ");
        mkpatchCommand.append(opp.getOracleBinary());
      }
      catch (Exception e)
      {
        // if environment (mkpatchCommand not found)
        buff = new StringBuffer("hotpatchAction::apply()\n");
        buff.append("    " + e.getMessage());
        OLogger.debug(buff);
        RuntimeException re =
          new RuntimeException("Command 'mkpatch' not found.", e);
        throw re;
      }

      String cmd = mkpatchCommand.toString();
      if (Rules.isMkPatchRequired())
      {
        buff = new StringBuffer("hotpatchAction::apply(), set mkpatch command to \"");
        buff.append(cmd);
        buff.append("\"");
        OLogger.debug(buff);
        OLogger.log(OLogger.FINE, "Executing '" + cmd + "'");
      }
      else
      {
        buff = new StringBuffer("Skipping validation and execution of mkpatch command ...");
        OLogger.debug(buff);
      }


      if (cont && Rules.isMkPatchRequired())
      {
        OLogger.info("OUI-67504", new Object[]{getSourceFileName()});
        String [] systemCommands = {cmd};
        // mkpatch runs in <home>/<path> with the bare file name, so the working directory must
        // hold the file that name refers to.
        SystemCall.ExecReturn ret =
              SystemCall.runtimeExec(systemCommands, getParentDirPath(oracleHomePath));

        boolean ok = ret.isOK();
        buff = new StringBuffer(ret.toString());
        OLogger.debug(buff);

        if (!ok)
        {
          buff = new StringBuffer("hotpatchAction::apply() failed: \"");
          String errMsg = ret.getErrorMessage();
          if (errMsg == null || errMsg.equals(""))
          {
            // Some failures print only to stdout, so stdout is reported when stderr is empty.
            errMsg = ret.getNormalMessage();
          }
          buff.append(errMsg);
          buff.append("\"");

          throw new RuntimeException(buff.toString());
        }
      }
    }
    else
    {
      buff = new StringBuffer("Skipping invoking \"");
      buff.append("mkpatch");
      buff.append("\".")
      ;
      OLogger.log(OLogger.FINE, buff.toString());
    }

    if (cont)
    {
      try
      {
        // The database update comes last, after the file is in place and prepared; a failure on
        // any local SID fails the whole apply.
        if (updateDBInstances(oracleHomePath, APPLY_MODE))
        {
        }
        else
        {
          throw new RuntimeException("Apply of Online Patch failed on some SIDs.");
        }
      }
      catch (RuntimeException e)
      {
        throw e;
      }
    }
    else
    {
      buff = new StringBuffer("Skip invocation of SQL commands...");
      OLogger.println(buff.toString());
    }

    buff = new StringBuffer("hotpatchAction done");
    OLogger.verbose(this, buff);

  }
  
  public boolean updateDBInstances(String oracleHomePath, int mode)
                 throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::updateDBInstances()");
    buff.append("\nNow, lets connect to DB and enable/install the patch.");
    OLogger.debug(buff);

    String sqlFilePath = createSQLFile(oracleHomePath, mode, getSourceFileName());
    String localNode = OPatchEnv.getLocalNode();
    boolean allSIDsPassed = true;

    if (Rules.SystemWrite_continue())
    {
      String [] dbSids = OPatchEnv.getDBSIDs();
      String [] dbUsers = OPatchEnv.getDBUsers();
      String [] dbPasswds = OPatchEnv.getDBPasswds();
      String [] dbNodes = OPatchEnv.getDBNodes();
      Boolean [] dbStatus = OPatchEnv.getSIDStatus();

      if (dbSids == null || dbSids.length <1)
      {
        if (OPatchEnv.isOnline())
        {
          RuntimeException re = new RuntimeException("Onlinepatch : Database SIDs are not provided.");
          throw re;
        }
      }
       // If dbSids is null or empty while not online, the loop still reads dbSids.length, so
       // callers outside online mode must supply a non-null SID array; an empty array simply makes
       // the loop run zero times and the method returns true.
       for (int sidIter = 0; sidIter<dbSids.length; sidIter++)
       {
         // For RAC, we need to check the instances running on this node only
         // may be this should be a rule check
         if (dbNodes[sidIter] == null || dbNodes[sidIter].equals("") ||
             dbNodes[sidIter].equals(localNode))
         {
           if (mode == APPLY_MODE)
           {
             OLogger.info("OUI-67502", new Object[]{getSourceFileName(), dbSids[sidIter]});
           }
           else if (mode == ROLLBACK_MODE)
           {
             OLogger.info("OUI-67503", new Object[]{getSourceFileName(), dbSids[sidIter]});
           }
           else if (mode == VERIFY_MODE)
           {
             OLogger.log(OLogger.FINE, 
              OLogger.getString("OUI-67510",
               new Object[]{getSourceFileName(), dbSids[sidIter]}));
           }
           SystemCall.ExecReturn ret = null;
           boolean ok = false;

           // A true entry in the status array means the instance is down, not up; the rollback
           // branch writes a marker file instead of connecting, and verify skips the SID.
           if (dbStatus[sidIter])
           { // instance on local node is down
             // In apply mode a down instance leaves ok false and ret null, so the warning below
             // reports the instance as down.
             if (mode == ROLLBACK_MODE)
             {
               // create the online rollback file for the instance that is down
               ok = OPatchEnv.createNewOnlineRollbackFile(oracleHomePath, getSourceFileName(),
                                                             dbSids[sidIter]);
               String rollbackDelFile = OPatchEnv.getOnlineRollbackDeleteFile(oracleHomePath, 
                                                 getSourceFileName(), dbSids[sidIter]);
               OLogger.printlnOnLog("DB instance \"" + dbSids[sidIter] + "\" is down." +
               " Created online rollback file \"" + rollbackDelFile + "\"");
             }
             else if (mode == VERIFY_MODE)
             {
               // In case instances are down, continue to next instance
               continue;
             }
           }
           else
           {
             ret = SQLUtilities.runSqlScript(oracleHomePath,
                                            sqlFilePath,
                                            dbUsers[sidIter],
                                            dbPasswds[sidIter],
                                            dbSids[sidIter]
                                           );

             ok = ret.isOK();
           }
           if (!ok)
           {
             if (mode == APPLY_MODE)
             {
             OLogger.warn("OUI-67506",
                          new Object[]{getSourceFileName(), dbSids[sidIter],
                                        ret == null ? "DB instance is down." : ret.getErrorMessage()});
             }
             else if (mode == ROLLBACK_MODE)
             {
               String errMsg = null;
               if (dbStatus[sidIter])
                 errMsg = "Unable to create file for instance-down online rollback : " +
                          OPatchEnv.getOnlineRollbackDeleteFile(oracleHomePath, 
                          getSourceFileName(), dbSids[sidIter]);
               else
                 errMsg = ret.getErrorMessage();
               OLogger.warn("OUI-67507",
                            new Object[]{getSourceFileName(), dbSids[sidIter],
                            errMsg});
             }
             else if (mode == VERIFY_MODE)
             {
               OLogger.warn("OUI-67508",
                            new Object[]{getSourceFileName(), dbSids[sidIter],
                                          ret.getErrorMessage()});
             }
             allSIDsPassed = false;
           }
           else
           {
           // Check the stdout output. Both statements must report "Statement processed"
             if (mode == APPLY_MODE || (mode == ROLLBACK_MODE && !dbStatus[sidIter]))
             {
               String searchStr = "Statement processed";
               String normalOutput = ret.getNormalMessage();
               int ind = normalOutput.indexOf(searchStr);
               if (ind != -1)
               {
                 // The second search starts just past the first match, so a single occurrence is
                 // never counted twice.
                 ind = normalOutput.indexOf(searchStr, ind+searchStr.length());
                 if (ind == -1)
                 {
                   if (mode == APPLY_MODE)
                   {
                    OLogger.warn("OUI-67506",
                     new Object[]{getSourceFileName(), dbSids[sidIter],
                                  normalOutput});
                   }
                   else if (mode == ROLLBACK_MODE)
                   {
                    OLogger.warn("OUI-67507",
                     new Object[]{getSourceFileName(), dbSids[sidIter],
                                  normalOutput});
                   }
                   allSIDsPassed = false;
                 }
               }
               else 
               {
                 // An apply that printed no "Statement processed" still passes when the output
                 // reports both "Patch already installed" and "Patch file already enabled", which
                 // makes reapplying idempotent.
                 boolean patchAlreadyInstalled = false;
                 if (mode == APPLY_MODE)
                 {
                   if (normalOutput.indexOf("Patch already installed") != -1 &&
                       normalOutput.indexOf("Patch file already enabled") != -1)
                     patchAlreadyInstalled = true; 
                  
                   OLogger.warn("OUI-67506",
                                new Object[]{getSourceFileName(),
                                dbSids[sidIter], normalOutput});
                 }
                 else if (mode == ROLLBACK_MODE)
                 {
                   OLogger.warn("OUI-67507",
                                new Object[]{getSourceFileName(),
                                dbSids[sidIter], normalOutput});
                 }

                 // fail only if the patch is not already installed and enabled
                 if (patchAlreadyInstalled == false)
                 {
                   allSIDsPassed = false;
                 }
               }
             }
             else if (mode == VERIFY_MODE)
             {
               String normalOutput = ret.getNormalMessage();
               // Verify passes only when the file name is followed by "ENABLED" with nothing but
               // whitespace between them; an empty gap does not match "\\s+", so the name and
               // status must be separated by at least one blank.
               int fileIndex  = normalOutput.indexOf(getSourceFileName());
               if (fileIndex != -1)
               {
               
            // This is algorithm - 
            // First, find index of the patch file name in the ouptut
            // Then find index of status. i.e. "ENABLED"
            // If no "ENABLED" then fail with waring
            // If "ENABLED" is there then take the substring beginning with 
            // index as patch filename until index of ENABLED.
            // This string should have all spaces

                 int stateIndex  = normalOutput.indexOf("ENABLED", 
                                     fileIndex+getSourceFileName().length());
                 if (stateIndex != -1)
                 {
                   // The substring starts right after the file name and ends at "ENABLED", so for
                   // "a.pch   ENABLED" the gap is three spaces and the check passes.
                   String str = normalOutput.substring(fileIndex+getSourceFileName().length(),
                                                       stateIndex);
                   String regEx = "\\s+";   // contains only blank charaters
                   if (str.matches(regEx))
                   {
                     buff = new StringBuffer("Verification of hotpatch '");
                     buff.append(getSourceFileName());
                     buff.append("' on database instance with SID = ");
                     buff.append(dbSids[sidIter]);
                     buff.append(" passed.");
                     OLogger.debug(buff); 
                     // continue skips the shared warning and failure flag below, so reaching the
                     // warning means this SID failed verification.
                     continue;
                   }
                 }
               }
               OLogger.warn("OUI-67508",
                            new Object[]{getSourceFileName(), dbSids[sidIter],
                                          normalOutput});
               allSIDsPassed = false;
             }
           }
         }

       } // SID loop end for updates
    }

    // A single failed SID makes the result false, but every local SID is still attempted and
    // warned about before the method returns.
    return allSIDsPassed;
  }

  public String getApplicableDesc(String oracleHomePath, String owningComp)
  {
    String src = fileName;
    String desc = nonApplicableDesc 
                  + "\n" 
                  + OLogger.getString("OUI-67513",new Object[]{owningComp,src});

    return desc;
  }

  public String getRollbackableDesc(String oracleHomePath, String owningComp)
  {
    String src = fileName;
    String desc = nonRollbackableDesc 
                  + "\n" 
                  + OLogger.getString("OUI-67513",new Object[]{owningComp,src});

    return desc;
  }

  public String getBackupForRollbackDesc(String oracleHomePath)
  {
    return backupForRollbackFailureDesc;
  }

  public String getFilePathToPropagate(String oracleHomePath)
  {
    return getParentFilePath(oracleHomePath);
  }

  // Builds the mkpatch command to run on the remote nodes for the copied hot patch
  public String getRemoteCommand(String oracleHomePath, boolean patchApply)
                       throws RuntimeException
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::getRemoteCommand ");
    OLogger.debug(buff);

    // The remote command is empty both when mkpatch is not required and for rollback, since
    // mkpatch only applies to a patch being installed.
    if (Rules.isMkPatchRequired())
    {
      OPatchProperty opp = new OPatchProperty();
      StringBuffer cmd = new StringBuffer();

      if (patchApply)
      {
        StringBuffer mkpatchCommand = null;

        try
        {
          mkpatchCommand = new StringBuffer(opp.getMkPatchCommand());
          String mkpatchParams = getMKPatchParams();
          if (mkpatchParams == null || mkpatchParams.equals(""))
          {
            mkpatchParams = "-fixup";
          }
          mkpatchCommand.append(" ");
          mkpatchCommand.append(mkpatchParams);
          mkpatchCommand.append(" ");
          // Remote nodes get the full home-base path of the patch file, since no working directory
          // is set for them as it is locally.
          mkpatchCommand.append(getParentFilePathOHBase(oracleHomePath));
          mkpatchCommand.append(" ");
          mkpatchCommand.append(opp.getOracleBinary());

        }
        catch (Exception e)
        {
          // if environment (mkpatchCommand not found)
          buff = new StringBuffer("hotpatchAction::getRemoteCommand()\n");
          buff.append("    " + e.getMessage());
          OLogger.debug(buff);
          RuntimeException re =
            new RuntimeException("Command 'mkpatch' not found.", e);
          throw re;
        }

        cmd.append(mkpatchCommand.toString());

        buff = new StringBuffer("hotpatchAction::getRemoteCommand() ");
        buff.append("remote mkpatch cmd is \"");
        buff.append(cmd.toString());
        buff.append("\"");
        OLogger.debug(buff);
      }
      else
      {
        buff = new StringBuffer("hotpatchAction::getRemoteCommand() ");
        buff.append("Mkpatch should be run for apply only.");
        OLogger.debug(buff);
      }

      return cmd.toString();
    }

    buff = new StringBuffer("hotPatchAction::getRemoteCommand() - is a NoOp");
    OLogger.debug(buff);
    return "";
  }

  public void runRemoteCommand(String oracleHomePath, boolean patchApply,
                              String cookedPatchID, 
                              String [] remoteNodes, 
                              String localNode)
             throws RuntimeException
  {
    Rac rac = OPatchExternalFactory.getRac(oracleHomePath);

    // Remote online patching is not done on Windows; only a warning is shown.
    if (OPatchEnv.isWindows())
    {
      if (patchApply)
        OLogger.warn("OUI-67624");
      else
        OLogger.warn("OUI-67625");
      return;
    }

    StringBuffer buff = new StringBuffer("hotpatchAction::getRemoteCommand() ");
    buff.append("Building the opatch util command ...");
    OLogger.debug(buff);

    // Build the opatch util command
    // opatch util enableOnlinePatch|disableOnlinePatch -local -id <id> | -ph <dir>
    // -oh <oracle home> -invPtrLoc <inventory pointer>
    // -connectString <sid>:<user>:<password>::
    StringBuffer opatchUtilCmd =
       new StringBuffer(oracleHomePath);
    opatchUtilCmd.append(File.separator);
    opatchUtilCmd.append("OPatch");
    opatchUtilCmd.append(File.separator);
    opatchUtilCmd.append("opatch");
    opatchUtilCmd.append(" util");
    if (patchApply)
    {
      opatchUtilCmd.append(" enableOnlinePatch");
    }
    else
    {
      opatchUtilCmd.append(" disableOnlinePatch");
    }
    opatchUtilCmd.append(" -local ");
    if (patchApply)
    {
      opatchUtilCmd.append(" -id ");
      String patchID = cookedPatchID;
      opatchUtilCmd.append(patchID);
    }
    else
    {
      // Rollback points -ph at the backup of the patch in storage, while apply passes only the
      // cooked id.
      opatchUtilCmd.append(" -ph ");
      String originalPatchLoc = 
             OPatchEnv.getPatchBackupDirectoryPath(oracleHomePath, 
                                                   cookedPatchID
                                                  );
      opatchUtilCmd.append(originalPatchLoc);
    }
    opatchUtilCmd.append(" -oh ");
    opatchUtilCmd.append(oracleHomePath);

    if (!OPatchEnv.isWindows())
    {
      opatchUtilCmd.append(" -invPtrLoc ");
      opatchUtilCmd.append(OPatchEnv.getInvPtrLoc());
    }
    
    opatchUtilCmd.append(" -connectString ");

    String [] dbNodes = OPatchEnv.getDBNodes();
    String [] dbSIDs = OPatchEnv.getDBSIDs();
    String [] dbUsers = OPatchEnv.getDBUsers();
    String [] dbPasswds = OPatchEnv.getDBPasswds();

    // The same opatch util prefix is reused for every remote node; only the connect string changes
    // per node.
    for (int i=0; i<remoteNodes.length; i++)
    {
      String nodeName = remoteNodes[i];
      StringBuffer sids = new StringBuffer();
      // The local node is skipped because updateDBInstances already handles its SIDs.
      if (!nodeName.equals(localNode) &&
          !nodeName.equals(""))
      {
        StringBuffer connStr = new StringBuffer(" ");
        boolean firstConnStr = true;

        for (int j=0; j<dbSIDs.length; j++)
        {
          // Each SID contributes sid:user:password:: with the host and port fields left empty; for
          // two SIDs on one node the string is " s1:u1:p1::,s2:u2:p2::".
          if (dbNodes[j].equals(nodeName))
          {
            if (!firstConnStr)
            {
              connStr.append(",");
              sids.append(" ,");
            }
            connStr.append(dbSIDs[j]);
            connStr.append(":");
            connStr.append(dbUsers[j]);
            connStr.append(":");
            connStr.append(dbPasswds[j]);
            connStr.append(":");
            // scan host and port goes here if required
            connStr.append(":");

            firstConnStr = false;
            sids.append(dbSIDs[j]);
          }
        }

        // A node with no SIDs on it gets no command run.
        if (!firstConnStr) // defined only if there is some sid
        {
          if (patchApply)
            OLogger.info("OUI-67511",
                         new Object[]{getSourceFileName(), sids.toString(), nodeName});
          else 
            OLogger.info("OUI-67512",
                         new Object[]{getSourceFileName(), sids.toString(), nodeName});

          String cmd = opatchUtilCmd.toString() + connStr.toString();
          try
          {
            rac.srvmRunRemoteCommand(nodeName, cmd);
          }
          catch (RuntimeException e)
          {
          throw e;
          }
        }

      } // compare nodename
    }

    return;
  }

  // In this case, the filesTouched are the object names
  public boolean conflictDetectable(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::conflictDetectable()  ");
    // Conflict detection is on only when at least one object name was given.
    boolean tmpB = objectNames != null && objectNames.length > 0 ? true : false;
    buff.append(tmpB);
    OLogger.debug(buff);

    return tmpB;
  }

  public String[] filesTouched(String oracleHomePath)
    throws RuntimeException
  {
    return objectNames;
  }

  // check for file conflict
  public String checkConflict(String oracleHomePath, OneOffEntry[] oneoffs)
  throws RuntimeException
{
   // The pair is reused for every object name and filled with {<home>/library, "/object"}; the
   // child keeps its leading separator because substring starts at endIndex.
   String[] fileTouched = new String[2];
   // this will give out file by file
   for (int i=0; objectNames != null && i<objectNames.length; i++)
   {
     // remove the extra portion of the string
     int endIndex = objectNames[i].lastIndexOf(File.separator);
     String parentFile = objectNames[i].substring(0, endIndex);
     parentFile = oracleHomePath + File.separator + parentFile;
     String childFile = objectNames[i].substring(endIndex);

     fileTouched[0] = parentFile;
     fileTouched[1] = childFile;

     try
     {
       if (isFileConflict(oracleHomePath, oneoffs, fileTouched))
       {
         StringBuffer buff = new StringBuffer();

         for (int fileIter = 0; fileIter < fileTouched.length; fileIter++)
         {
           buff.append(fileTouched[fileIter]);
           if (fileIter+1 != fileTouched.length)
           {
             buff.append(":");
           }
         }
         // Returns at the first conflicting object as "library:/object,"; an empty string means no
         // conflict was found.
         buff.append(",");
         // As soon as conflict is found, return. May not be able to handle if there are multiple
         // conflict. That can be handled by changing the interface
         return buff.toString();
       }
     }
     catch (RuntimeException e)
     {
       throw e;
     }
   }
   return "";

}

  // isFileConflict should return true if there is any sort of conflict
  private static boolean isFileConflict(String oracleHomePath,
                                        OneOffEntry[] ohOneOffs,
                                        String [] filesPath)
  {
    // This can not compute the conflicted interim patch when we do
    // the apply...
    //
    // @@ oneoff interim patch can ONLY have one entry in its
    // inventory file.  "Inventory File" is reprented by multiples
    // PatchActions and multiples PatchReferences
    //
    // In order to store each reference
    OneOffEntry [] fileConflictList = new OneOffEntry[0];
    StringBuffer tmpS = new StringBuffer();

    StringBuffer buff = null;

    if (ohOneOffs != null && ohOneOffs.length > 0)
    {
      // get patch action for each patch on disk (may need to release to runtime later)
      ArrayList conflictList = new ArrayList();

      for (int i=0; i<ohOneOffs.length; i++)
      {
        buff = new StringBuffer();
        String f_patchID = ohOneOffs[i].getID();
        PatchAction[] piActions = ohOneOffs[i].getPatchActions();

        // An inventory patch with no actions is a hard error, not a pass.
        if (piActions.length == 0)
        {
          RuntimeException e
            = new RuntimeException("No actions defined for patch: "+f_patchID);
          throw e;
        }

        boolean flag = false;
        for (int j = 0; j < piActions.length; j++)
        {
          tmpS =
            new StringBuffer("hotpatchAction:isFileConflict: Action in inventory ");
          tmpS.append(piActions[j].toString());
          OLogger.debug(tmpS);

          // object names of a hotpatch action are split into library and object before comparing
          if (piActions[j] instanceof hotpatchAction)
          {
            try
            {
              ConflictDetectable cdi = (ConflictDetectable)piActions[j];
              String[] filesList = cdi.filesTouched(oracleHomePath);
              String[][] filesjList = processObjectName(oracleHomePath, filesList);
              for (int newj=0; newj<filesjList.length; newj++)
              {
                String[] filesj = filesjList[newj];

                tmpS =
                 new StringBuffer("hotpatchAction:isFileConflict: Files to be compared ");
                tmpS.append(" Files touched by hotpatch: (");
                for (int s=0; s<filesj.length; s++)
                {
                  tmpS.append(" ");
                  tmpS.append(filesj[s]);
                }
                tmpS.append(") Files to be touched by the patch to be applied: (");
                for (int s=0; s<filesPath.length; s++)
                {
                  tmpS.append(" ");
                  tmpS.append(filesPath[s]);
                }
                tmpS.append(")");
                OLogger.debug(tmpS);

                if (ConflictHandler.compareFilesForConflict(filesj, filesPath))
                {
                  tmpS =
                    new StringBuffer("hotpatchAction:isFileConflict: There is FILE CONFLICT");
                  OLogger.debug(tmpS);

                  flag = true;
                  for (int fileIter = 0; fileIter < filesj.length; fileIter++)
                  {
                    buff.append(filesj[fileIter]);
                    if (fileIter+1 != filesj.length)
                    {
                      buff.append(":");
                    }
                  }
                  buff.append(",");
                }
              }
            }
            catch (Throwable t)
            {
              RuntimeException re = new RuntimeException(t.getMessage());
              re.setStackTrace(t.getStackTrace());

              throw re;
            }
          }
          else if (piActions[j] instanceof ConflictDetectable)
          {

            try
            {
              ConflictDetectable cdi = (ConflictDetectable)piActions[j];
              String[] filesj = cdi.filesTouched(oracleHomePath);

              tmpS =
                new StringBuffer("hotpatchAction:isFileConflict: Files to be compared ");
              tmpS.append(" Files touched in inventory: (");
              for (int s=0; s<filesj.length; s++)
              {
                tmpS.append(" ");
                tmpS.append(filesj[s]);
              }
              tmpS.append(") Files to be touched by the patch to be applied: (");
              for (int s=0; s<filesPath.length; s++)
              {
                tmpS.append(" ");
                tmpS.append(filesPath[s]);
              }
              tmpS.append(")");
              OLogger.debug(tmpS);

              if (ConflictHandler.compareFilesForConflict(filesj, filesPath))
              {
                tmpS =
                  new StringBuffer("hotpatchAction:isFileConflict: There is FILE CONFLICT");
                OLogger.debug(tmpS);

                flag = true;
                for (int fileIter = 0; fileIter < filesj.length; fileIter++)
                {
                  buff.append(filesj[fileIter]);
                  if (fileIter+1 != filesj.length)
                  {
                    buff.append(":");
                  }
                }
                buff.append(",");
              }
            }
            catch (Throwable t)
            {
              RuntimeException re = new RuntimeException(t.getMessage());
              re.setStackTrace(t.getStackTrace());

              throw re;
            }
          }

        }

        // An installed patch is counted once even when several of its actions conflict.
        if (flag == true)
        {
          // NOTE : It won't set the conflicted file enter if there is no file
          // conflict.
          conflictList.add(ohOneOffs[i]);
        }
      }

      if (conflictList.size() > 0)
      {
        // Since we send the data to others, the content of those receivers
        // may be changed later. We need new memory copy instead of using
        // ours.
        fileConflictList = new OneOffEntry[conflictList.size()];
        conflictList.toArray(fileConflictList);
      }
    }

    tmpS = new StringBuffer("hotpatchAction::isFileConflict: conflict list ");
    for (int i=0; i<fileConflictList.length; i++)
    {
      tmpS.append(" ");
      tmpS.append(fileConflictList[i].getID());
    }
    OLogger.debug(tmpS);

    return fileConflictList.length > 0;
  }

  /**
   * Splits each name at its last separator into {<home>/parent, "/child"}; a name with no
   * separator throws StringIndexOutOfBoundsException.
   */
  public static String[][] processObjectName(String oracleHomePath, String[] files)
  {
    String [][] filesReturn = new String[files.length][];
    for (int i=0; i<files.length; i++)
    {
      String[] fileTouched = new String[2];

      // this will give out file by file
      // remove the extra portion of the string
      int endIndex = files[i].lastIndexOf(File.separator);
      String parentFile = files[i].substring(0, endIndex);
      parentFile = oracleHomePath + File.separator + parentFile;
      String childFile = files[i].substring(endIndex);

      fileTouched[0] = parentFile;
      fileTouched[1] = childFile;
      filesReturn[i] = fileTouched;
    }

    return filesReturn;
  }

  public boolean equals(Object o)
  {
    if (o instanceof hotpatchAction)
    {
      String myHotName = this.getHotPatchName();
      String myPath = this.getPath();
      String myMKPatchParam = this.getMKPatchParams();

      hotpatchAction it = (hotpatchAction) o;
      String itHotName = it.getHotPatchName();
      String itPath = it.getPath();
      String itMKPatchParam = it.getMKPatchParams();

      // mkpatch params are optional and may be null
      if(myHotName.equals(itHotName) &&
         myPath.equals(itPath) &&
         (myMKPatchParam == null ? itMKPatchParam == null
                                 : myMKPatchParam.equals(itMKPatchParam)))
      {
        // high possibility they are equal
        return true;
      }
    }

    return false;
  }

  public int hashCode()
  {
      // The hash uses only lengths of the same fields equals compares, so equal actions always
      // hash alike.
      int result = 17;
      result = 37*result + hotPatchName.length();
      result = 37*result + path.length();
      if(mkpatchParams != null)
        result = 37*result + mkpatchParams.length();

      return result;
  }

  public String getActionName()
  {
    return "hotpatchAction";
  }

  public String getActionDesc()
  {
    return "Patch the bits in memory dynamically.";
  }

  public String getApplyDescription(String oracleHomePath)
  {
    return "The patch will be installed on active database instances.";
  }

  public String getChildPath()
  {
    return this.getSourceFileName();
  }

  public String getRollbackDescription(String oracleHomePath)
  {
    return "The patch will be removed from database instances.";
  }

  public int getBackupForRollbackFileNumber(String oracleHomePath, String cookedPatchID)
    throws RuntimeException
  {
    return 0;
  }

  public void checkMemory(String oracleHomePath, String patchLocation)
  {
    StringBuffer buff = new StringBuffer("hotpatchAction::checkMemory()");
    String pchFilePath = getSourceFile(patchLocation);

    Path pchFile = WrapperFactory.getNioServiceWrapper().getPath(pchFilePath);
    if (!Files.exists(pchFile))
    {
      buff = new StringBuffer("hotpatchAction::checkMemory()");
      buff.append(": the pch file is not there.  This should not happen because ");
      buff.append("caller has certified that this hotpatchAction is applicable. pchFilePath = ");
      buff.append(pchFilePath);
      OLogger.debug(buff);
      throw new RuntimeException(buff.toString());
    } 
    
    String [] dbSids = OPatchEnv.getDBSIDs();
    String [] dbUsers = OPatchEnv.getDBUsers();
    String [] dbPasswds = OPatchEnv.getDBPasswds();
    String [] dbNodes = OPatchEnv.getDBNodes();
    OPatchEnv.getSIDStatus();
    String localNode = OPatchEnv.getLocalNode();

    String dbSid = null;
    String dbUser= null;
    String dbPasswd= null;

    if (dbSids != null)
    {
      // The last local SID wins; when none is local, null credentials and SID are passed to the
      // memory query.
      for (int sidIter = 0; sidIter<dbSids.length; sidIter++)
      {
        // For RAC, we need to check the instances running on this node only
        // may be this should be a rule check
        if (dbNodes[sidIter] == null || dbNodes[sidIter].equals("") ||
            dbNodes[sidIter].equals(localNode))
        {
          dbUser = dbUsers[sidIter];
          dbPasswd = dbPasswds[sidIter];
          dbSid = dbSids[sidIter];
        }
      }
    }
    SystemCall.ExecReturn ret = null;
    boolean ok = false;

    // run SQL for memory requirement
    ret = SQLUtilities.runMemoryReqs( oracleHomePath,
                                 pchFilePath,
                                 dbUser,
                                 dbPasswd,
                                 dbSid
                                );
    ok = ret.isOK();

    if (!ok)
    {
      OLogger.warn("OUI-67508",
                   new Object[]{getSourceFileName(), dbSid, 
                                 ret.getErrorMessage()});
    }
    else
    {
      OLogger.println(ret.getNormalMessage());
    }
  }
}
