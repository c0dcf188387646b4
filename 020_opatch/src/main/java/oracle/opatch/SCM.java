/*
 * Installs, upgrades or configures the OCM agent in an Oracle home or in a middleware home's utils
 * directory. The work is driven by processOCM, or by processMiddlewareOCM, which runs processOCM
 * for the middleware home and then, when needed, for the Oracle home. setOPatchOCMZipPath first
 * records in the static ocmZipLoc where the bundled ocm.zip lives. OCMUpgrade and install read
 * that path, and configure then runs setupCCR with a response file. The static fields isMwInstall,
 * oracleHome and middlewareHome carry the middleware context from processMiddlewareOCM into
 * processOCM, and they are reset in its finally block.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.InstalledComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class SCM 
{
    /**
     * Octal 0740 gives the owner read, write and execute, the group read only, and others nothing;
     * install applies it to setupCCR and emocmrsp.
     */
    private static int SET_UP_CCR_PERM = 0740;
    /**
     * Path of the bundled ocm.zip, written by setOPatchOCMZipPath and read by OCMUpgrade and
     * install; being static, it keeps its value across calls until reassigned.
     */
    private static String ocmZipLoc = "";
    /**
     * True only while processMiddlewareOCM is processing the middleware home; processOCM then uses
     * middlewareHome in messages, skips the Oracle home upgrade and never deletes the response
     * file.
     */
    private static boolean isMwInstall = false;
    /**
     * Oracle home saved by processMiddlewareOCM so that processOCM can find patch storage while it
     * works on the middleware home; cleared in the finally block.
     */
    private static String oracleHome = "";
    private static String middlewareHome = "";

  /*The platform has been skipped for now*/
  private static boolean noPlatformCheck = true;
  /*Validated platform ids*/
  private static int[] ouiPlatforms = {912,233,46,30,227,453,610,2,197,110};
  /*Validated platform ids*/
  private static int[] ocmPlatforms = {23,100,207,214,29,212,38,214,226};

  /**
   * Returns true when <home>/ccr_stage exists as a directory; processOCM then skips all OCM work
   * unless a middleware install is running.
   */
  protected static boolean isEBSHome(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append("ccr_stage");
    Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
    if(f != null && Files.exists(f) && Files.isDirectory(f))
    {
        return true;
    }
    return false;
  }

  /**
   * Builds <home>/ccr, the directory passed to createResponseFile when processOCM generates a
   * response file.
   */
  private static String getTopLevelDir(String oracleHomePath)
  {
    StringBuffer buff = new StringBuffer(oracleHomePath);
    buff.append(File.separator);
    buff.append("ccr");
    return buff.toString();
  }

    /**
     * Treats OCM as installed when <home>/ccr exists as a directory, whatever it contains.
     */
    protected static boolean isInstalled(final String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append("ccr");

        Path fDir = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

        if(fDir != null && Files.exists(fDir) && Files.isDirectory(fDir))
        {
            return true;
        }
        return false;
    }

    /**
     * Treats OCM as configured when it is installed and <home>/ccr/bin/emCCR exists as a regular
     * file, with .bat appended on Windows.
     */
    protected static boolean isConfigured(final String oracleHomePath)
    {
        if(!isInstalled(oracleHomePath)) // check if install was successful
        {
            return false;
        }

        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append("ccr");
        buff.append(File.separator);
        buff.append("bin");
        buff.append(File.separator);
        buff.append("emCCR");
        if (OPatchEnv.isWindows())
        {
            buff.append(".bat");
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

        if(f != null && Files.exists(f) && !Files.isDirectory(f))
        {
            return true;
        }
        return false;
    }

    /**
     * Looks for ocm/ocm.zip as a regular file under the working directory; when the working
     * directory is the Oracle home itself, it looks in <home>/OPatch/ocm/ocm.zip instead.
     */
    public static boolean isPlatformSpecific(String curWorkDir, final String oracleHomePath)
    {
    	StringBuffer buff = new StringBuffer(curWorkDir);
        if(curWorkDir.equals(oracleHomePath))
        {
        	buff.append(File.separator).append("OPatch");
        }

        buff.append(File.separator).append("ocm");
        buff.append(File.separator).append("ocm.zip");

    	Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if(Files.exists(f) && !Files.isDirectory(f))
        {
	    return true;
	}
        return false;
    }

    /**
     * Same lookup as isPlatformSpecific but for ocm/generic.zip; processOCM needs both results to
     * tell a generic OPatch apart from a bundled one.
     */
    private static boolean isGeneric(String curWorkDir, final String oracleHomePath)
    {
    	StringBuffer buff = new StringBuffer(curWorkDir);
        if(curWorkDir.equals(oracleHomePath))
        {
        	buff.append(File.separator).append("OPatch");
        }
    	buff.append(File.separator).append("ocm");
    	buff.append(File.separator).append("generic.zip");
	Path f  = Paths.get(buff.toString());
        if(Files.exists(f) && !Files.isDirectory(f))
        {
	         return true;
	}
        return false;
    }

    /**
     * Builds <dir>/ocm/bin/emocmrsp, with .bat on Windows; unlike the zip lookups, it never
     * inserts an OPatch segment when the directory is the Oracle home.
     */
    protected static String getRespUtilityPath(String curWorkDir)
    {
    	StringBuffer buff = new StringBuffer(curWorkDir);
    	buff.append(File.separator).append("ocm");
    	buff.append(File.separator).append("bin");
    	String utilityFile = "";
    	if(OPatchEnv.isWindows())
    	{
    		utilityFile = "emocmrsp.bat";
    	}
    	else
    	{
    		utilityFile = "emocmrsp";
    	}
    	buff.append(File.separator).append(utilityFile);

        return buff.toString();

    }

    /**
     * An OPatch counts as OCM-bundled exactly when isPlatformSpecific finds ocm.zip, so the two
     * always agree.
     */
    protected static boolean isOCMBundledOPatch(String curWorkDir, final String oracleHomePath)
    {
    	boolean isPlatformSpecific = false;
    	isPlatformSpecific = isPlatformSpecific(curWorkDir, oracleHomePath);
    	return isPlatformSpecific;
    }

  /**
   * Sets ocmZipLoc to the ocm.zip path when the zip is present; when it is absent, it either
   * returns at once or runs the platform checks below, and any OCMException it throws reaches
   * processOCM's caller.
   */
  private static void setOPatchOCMZipPath(String curWorkDir, String oracleHomePath) throws OCMException
  {
      // based on whether this is a platform-specific/ generic OPatch, the ocm.zip may be present/ not present.
      boolean isPlatformSpecific = false;
      boolean isPlatSuccess = false;
      int platformID = 0;

      // The path built next repeats the lookup inside isPlatformSpecific, so ocmZipLoc is set to
      // the same file that was just found.
      isPlatformSpecific = isPlatformSpecific(curWorkDir, oracleHomePath);

      StringBuffer buff = new StringBuffer(curWorkDir);
      if(curWorkDir.equals(oracleHomePath))
      {
          buff.append(File.separator).append("OPatch");
      }
      buff.append(File.separator).append("ocm");
      buff.append(File.separator).append("ocm.zip");

      if (!isPlatformSpecific)
      {

          // While noPlatformCheck is true, a missing ocm.zip returns here and leaves ocmZipLoc
          // with whatever value it already had.
          if (noPlatformCheck)
          {
              return;
          }

          OLogger.debug(new StringBuffer("ocm.zip is not present. Performing platform validation..."));

          // The platform id comes from the first source that yields a non-zero value: the
          // user-defined id, then the current platform, then the uname-based lookup; a non-numeric
          // user value falls back to 0.
          String aruIDStr = OPatchEnv.getUserDefinedPlatformID();
          if(aruIDStr != null && !aruIDStr.equals(""))
          {
              try
              {
                  platformID = Integer.parseInt(aruIDStr);
              }
              catch (NumberFormatException e)
              {
                  OLogger.printStackTrace(e);
                  platformID = 0;
              }
          }

          if(platformID == 0)
          {
              platformID = OUIReplacer.Platform.getCurrentPlatform();
          }

          if(platformID == 0)
          {
              platformID = PatchObjectUtil.getIdFromUname(oracleHomePath);
          }

          if(platformID == 0)
          {
              throw new OCMException("\nUnable to detect platform information for OCM configuration.");
          }
          else
          {
              // see if this platform is one of the platforms validated
              for(int i=0; i< ouiPlatforms.length;i++)
              {
                  if (platformID == ouiPlatforms[i])
                  {
                      isPlatSuccess = true;
                      break;
                  }
              }

              if (!isPlatSuccess)
              {
                  for(int i=0; i< ocmPlatforms.length;i++)
                  {
                      if (platformID == ocmPlatforms[i])
                      {
                          isPlatSuccess = true;
                          break;
                      }
                  }
              }

              // Clears the zip path before the result of the list lookup is acted on, so a later
              // install or upgrade cannot pick up a stale location.
              ocmZipLoc = "";

              if (isPlatSuccess)
              {
                  OLogger.println(OLogger.getString("OUI-67601", new Object[]{new Integer(platformID).toString()}));
                  throw new OCMException(OLogger.getString("OUI-67602"));
              }
              return;
          }
      }
      else
      {
          // platform-specific OPatch being used
          OLogger.justlog(OLogger.INFO, "platform specific OPatch with ocm.zip has been used");
          OLogger.justlog(OLogger.INFO, "The ocm location is "+buff.toString());
          // Only this branch sets a usable zip location; OCMUpgrade and install depend on it
          // having run first.
          ocmZipLoc = buff.toString();
      }

  }

  private static String getOPatchOCMZipPath()
  {
      return ocmZipLoc;
  }

    /**
     * In report mode this always returns true, so configure and processOCM go on without a real
     * response file; otherwise it requires a response file that was given and that exists as a
     * regular file.
     */
    private static boolean isOcmResponseFileOK()
    {
        // This field lets OPatch generate report even if output directory is not
        // valid which is the case when user specifies -report -ocmrf
        if(OPatchEnv.isReport())
        {
            return true;
        }
        if (OPatchEnv.isOCMResponseFile())
            {
                String responseFileLocation = OPatchEnv.getOCMResponseFileLoc();
                Path f = WrapperFactory.getNioServiceWrapper().getPath(responseFileLocation);

                if (Files.exists(f) && !Files.isDirectory(f))
                {
                    return true;
                }
                else
                    {
                        return false;
                    }
            }
        else
            {
                return false;
            }
    }

    /**
     * Deletes <home>/ccr and everything in it; a missing ccr directory counts as success, while a
     * failed walk or delete returns false and leaves what remains on disk.
     */
    private static boolean removeOCM(String oracleHomePath)
    {
        // Filled in visit order: each directory is added before anything inside it, which is what
        // makes the reverse-order delete below remove children first.
        ArrayList<Path> files = new ArrayList<>();

        final String ohCCR = oracleHomePath + File.separator + "ccr";
        Path ohCCRPath = Paths.get(ohCCR);
        // Nothing to remove, so it reports success without walking.
        if (! Files.exists(ohCCRPath))
            return true;
        try
        {
            Files.walkFileTree(ohCCRPath, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The walk starts at ccr itself, so the root directory is also the first entry
                    // in the list.
                    if (attrs.isDirectory())
                        files.add(dir);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (!attrs.isDirectory())
                        files.add(file);
                    return FileVisitResult.CONTINUE;
                }

            });
        }
        catch(IOException e)
        {
            OLogger.justlog(OLogger.INFO, "Failed to get subdirectories and subfiles under: " + ohCCR);
            return false;
        }

        try
        {
            // delete in reverse visiting order so that entries go before their parent directories
            for (int i = files.size() - 1; i >= 0; i--)
            {
                // Any exception stops the loop at once, so entries earlier in the list, including
                // their parent directories, stay in place.
                Files.deleteIfExists(files.get(i));
            }

            Files.deleteIfExists(ohCCRPath);
        }
        catch(Exception e)
        {
            OLogger.justlog(OLogger.INFO, "Failed to delete " + ohCCR + "directory");
            return false;
        }

        return true;
    }

    /**
     * Runs "emCCR update_components -distribution=<absolute ocm.zip path>" from <home>/ccr/bin; it
     * returns false when OCM is not installed and configured, when the command could not be run,
     * or when the command fails.
     */
    private static boolean OCMUpgrade(final String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("SCM::OCMUpgrade() called");
        OLogger.debug(buff);

        if(isInstalled(oracleHomePath) && isConfigured(oracleHomePath))
        {
            buff = new StringBuffer(oracleHomePath);
            buff.append(File.separator);
            buff.append("ccr");
            buff.append(File.separator);
            buff.append("bin");
            String runDir = buff.toString();
            buff.append(File.separator);
            buff.append("emCCR");

            if (OPatchEnv.isWindows())
            {
                buff.append(".bat");
            }

            // emCCR is captured before the arguments are appended, because findShLocation must
            // read the script file itself rather than the whole command line.
            String emCCR = buff.toString();
            buff.append(" ");
            buff.append("update_components -distribution=");
            try
            {
                // Reads ocmZipLoc, so setOPatchOCMZipPath must run before this; if the path cannot
                // be resolved, the stack trace is logged and the command goes out without a
                // distribution path.
                String relPath = getOPatchOCMZipPath();
                buff.append(WrapperFactory.getNioServiceWrapper().getPath(relPath).toAbsolutePath().normalize().toString());
            }
            catch (Exception e) {
            	OLogger.printStackTrace(e);
            }
            String completeCmd = buff.toString();
            SystemCall.ExecReturn ret = null;
            String[] cmd = new String[1];

            // On Unix the script is started through the interpreter named in its #! line, for
            // example "/bin/sh <cmd>"; on Windows the whole command is wrapped in cmd /C with
            // quotes.
            if(!OPatchEnv.isWindows())
            {
                String shLoc = findShLocation(emCCR);
                cmd[0] = shLoc + " " + completeCmd;
            }
            else
            {
                cmd[0] = "cmd /C \"" + completeCmd + "\"";
            }
   
            // Report mode prints the command it would run and counts as success without running
            // anything.
            if(OPatchEnv.isReport())
            {
                OLogger.println("[Report: Skip calling \""+cmd[0]+"\" under \""+runDir+"\"]");
                return true;
            }

            //print command string before calling runtime 
            OLogger.justlog(OLogger.INFO, "Invoking " + "\"" + cmd[0] + "\""+ " under "+"\""+runDir+"\"");

            try
            {
                ret = SystemCall.runtimeExec(cmd,runDir);
            }
            catch(Exception e)
            {
            	OLogger.debug(e.getMessage());
        	}

            // A null result means runtimeExec threw; the exception message was only logged at
            // debug level, so this path returns false.
            if(ret != null)
            {
                OLogger.justlog(OLogger.INFO, ret.getNormalMessage());
                OLogger.justlog(OLogger.INFO, ret.getErrorMessage());
                if(!ret.isOK())
                  return false;
                return true;
            }
            else
            {
                OLogger.justlog(OLogger.INFO, "ret Object is null");
                return false;
            }
        }
        return false;
    }
  
    /**
     * Unzips ocmZipPath into the Oracle home and, on Unix, sets SET_UP_CCR_PERM on
     * ccr/bin/setupCCR and ccr/bin/emocmrsp when each exists; only a RuntimeException from unzip
     * makes it return false.
     */
    private static boolean install(final String oracleHomePath)
    {
    	OPatchStateManagerFactory.getInstance().setCurrentState("Install OCM");

        OLogger.debug(new StringBuffer("OCM::install()"));

        StringBuffer buff = new StringBuffer();
        String ocmZipPath = getOPatchOCMZipPath();
        OLogger.justlog(OLogger.INFO, "OCM zip file to be installed is:\""+ocmZipPath+"\"");
        try
        {
        	// Report mode returns here before unzipping, so the permission steps below are never
        	// reached in report mode.
        	if (OPatchEnv.isReport())
        	{
        		OLogger.println("[Report: skip unzipping \"" + ocmZipPath +
			                    "\"]");
        		return true;
	        }
        	ZipUtilities.unzip(ocmZipPath, oracleHomePath);
        }
        catch(RuntimeException e)
        {

            OLogger.printStackTrace(e);
            OLogger.justlog(OLogger.INFO, e.getMessage());
            return false;
        }

        // Permissions are changed only on non-Windows systems, and only on the files that are
        // actually present after the unzip.
        if(!OPatchEnv.isWindows())
        {
            buff = new StringBuffer(oracleHomePath);
            buff.append(File.separator);
            buff.append("ccr");
            buff.append(File.separator);
            buff.append("bin");
            buff.append(File.separator);
            buff.append("setupCCR");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

            if(f != null && Files.exists(f) && !Files.isDirectory(f))
            {
            	if (OPatchEnv.isReport())
            	{
            		OLogger.println("[Report: skip chmod on \"" + buff.toString()+"\"]");
            	}
            	else
            	{
            		OUIReplacer.changePermission(buff.toString(), SET_UP_CCR_PERM);
            	}
            }

            buff = new StringBuffer(oracleHomePath);
            buff.append(File.separator);
            buff.append("ccr");
            buff.append(File.separator);
            buff.append("bin");
            buff.append(File.separator);
            buff.append("emocmrsp");
            f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());

            if(f != null && Files.exists(f) && !Files.isDirectory(f))
            {
            	if (OPatchEnv.isReport())
            	{
            		OLogger.println("[Report: skip chmod on \"" + buff.toString()+"\"]");
            	}
            	else
            	{
            		OUIReplacer.changePermission(buff.toString(), SET_UP_CCR_PERM);
            	}
            }

          }

        return true;
    }
  
    /**
     * Returns the interpreter named on the script's first #! line, or "sh" when there is no such
     * line or the file cannot be opened; on Windows it returns an empty string.
     */
    private static String findShLocation(String scmSetupFile)
  {
    //in windows, the scm calls will not need any #! line.
    if(OPatchEnv.isWindows())
    {
      return "";
    }
    String shLoc = "sh";
    FileReader fRead = null;
    BufferedReader bRead = null;
    String inputLine = "";
    
    try
    {
      fRead = new FileReader(scmSetupFile);
    }
    catch(FileNotFoundException e)
    {
      OLogger.printStackTrace(e);
      return shLoc;
    }
    
   

    try
    {
      bRead = new BufferedReader(fRead);
      // Lines before the #! line are skipped; the loop stops at the first trimmed line that starts
      // with #!.
      while( (inputLine=bRead.readLine()) != null)
      {
        inputLine = inputLine.trim(); // remove leading and trailing space
        if(inputLine.startsWith("#!"))
        {
          // Because the trimmed line starts with #!, parts[0] always matches. For "#!/bin/ksh -x"
          // the result is "/bin/ksh". For "#! /bin/sh" parts[0] is the bare "#!", so the result is
          // an empty string.
          String[] parts = inputLine.split("\\s+");

           for (int i=0; i<parts.length; i++)
           {
            if(parts[i].startsWith("#!"))
            {
              shLoc = parts[i].replaceFirst("#!", "");
              return shLoc;
            }
           }
           break;
        }
      }
    }
    catch(IOException e)
    {
      OLogger.printStackTrace(e);
      return shLoc;
    }
  
    return shLoc;
  }
  
  /**
   * Runs "setupCCR -R <response file> -S OPatch -V <version>" from <home>/ccr/bin. It returns 0
   * after a run or in report mode, 12 when the tool fails with exit code 12, and -1 when setupCCR
   * or the response file is unusable or the command could not be run.
   */
  private static int configure(final String oracleHomePath, final boolean delRespFile) 
    {
    	OPatchStateManagerFactory.getInstance().setCurrentState("Configure OCM");
    	
    	boolean success = false;
    	OLogger.debug(new StringBuffer("OCM::configure()"));
        StringBuffer buff = new StringBuffer();
        String inputLine = "";
        buff.append(oracleHomePath);
        buff.append(File.separator);
        buff.append("ccr");
        buff.append(File.separator);
        buff.append("bin");
        String runDir = buff.toString();
        buff.append(File.separator);
        buff.append("setupCCR");

        if (OPatchEnv.isWindows())
            {
                buff.append(".exe");
            }
        
        String setupCCR = buff.toString();
        String responseFileLoc = "";
        Path f = WrapperFactory.getNioServiceWrapper().getPath(setupCCR);
        // Report mode goes ahead even when setupCCR is missing, because it only prints the
        // command.
        if ((f != null && Files.exists(f) && !Files.isDirectory(f)) || OPatchEnv.isReport())
        {
        	// The response file is checked here rather than in the caller, so a missing file
        	// yields -1 without running setupCCR.
        	if (isOcmResponseFileOK())
        	{
        		buff.append(" -R ");
        		responseFileLoc = OPatchEnv.getOCMResponseFileLoc();
        		buff.append(responseFileLoc);
        		buff.append(" -S ");
        		buff.append("OPatch");
        		buff.append(" -V ");
        		buff.append(OPatchSession.getVersion());
        		String completeCmd = buff.toString();
	            SystemCall.ExecReturn ret = null;
	            String[] cmd = new String[1];

	            if(!OPatchEnv.isWindows())
	            {
	                String shLoc = findShLocation(setupCCR);
	                cmd[0] = shLoc + " " + completeCmd;
	            }
	            else
	            {
	                cmd[0] = "cmd /C \"" + completeCmd + "\"";
	            }
	            
	            // Returns before anything is run or deleted, so in report mode the response file
	            // is left untouched.
	            if(OPatchEnv.isReport())
	            {
	                OLogger.println("[Report: Skip calling \""+cmd[0]+"\" under \""+runDir+"\"]");
	                return 0;
	            }
		          
	            OLogger.justlog(OLogger.INFO, "\nInvoking " +"\""+ cmd[0] + "\""+" under "+"\""+runDir+"\"");
	          	          
	            try
	            {
	                ret = SystemCall.runtimeExec(cmd,runDir);
	            }
	            catch(Exception e)
	            {
	            	OLogger.debug(e.getMessage());
	           	}

	            if(ret != null)
	            {
	                OLogger.justlog(OLogger.INFO, ret.getNormalMessage());
	                OLogger.justlog(OLogger.INFO, ret.getErrorMessage());
	                // On a failed run the response file is deleted first when delRespFile is set.
	                // Exit code 12 is then passed back; any other failing code continues below and
	                // the method returns 0.
	                if(!ret.isOK())
	                {
	                    if(delRespFile)
	                    {
	                        success = deleteResponseFile(responseFileLoc);
	                        if (!success)
	                        {
	                            OLogger.justlog(OLogger.INFO,
	                            		OLogger.getString("OUI-67299", new Object[]{
	                                                    responseFileLoc}));
	                        }
	                    }
	                    int ocmCode = ret.getReturnCode();
	                    if (ocmCode == 12)
	                    		return 12;
	                }
	                // Runs for a successful run and for failures other than 12, so on such a
	                // failure deleteResponseFile is called a second time for the same path.
	                if(delRespFile)
	                {
	                    success = deleteResponseFile(responseFileLoc);
	                    if (!success)
	                    {
	                        OLogger.justlog(OLogger.INFO,
	                        		OLogger.getString("OUI-67299", new Object[]{
	                                                responseFileLoc}));
	                    }
	                }
	                return 0;
	            }
	            else
	            {
	                OLogger.justlog(OLogger.INFO, "ret Object is null");
	              
	            }
        		
        	}
        	else
        	{
        		OLogger.println("Problem with accessing response file of \""+setupCCR+"\".");
                
        	}
        }
        else
        {
        	OLogger.println("The setup file to configure OCM \""+setupCCR+"\" could not be used.");
        }
        // Reached when setupCCR is missing, the response file is not usable, or runtimeExec
        // produced no result.
        return -1;
    	
    }


  
  /**
   * Empties and deletes the response file. In debug mode the file is kept and true is returned; a
   * null path returns false, and true means the file is gone or was never a regular file.
   */
  public static boolean deleteResponseFile(String responseFileLoc)
  {
    boolean success = true;
    boolean isDebug;
    try
    {
      // The logger's isDebug is reached through OPatchACL with an SCM instance; an
      // IllegalAccessException is rethrown unchecked with the original stack trace.
      isDebug = Boolean.valueOf(OPatchACL.invokeOLogger(new SCM(), "isDebug", null).toString());
    }
    catch(IllegalAccessException e)
    {
      RuntimeException rte = new RuntimeException(e.getMessage());
      rte.setStackTrace(e.getStackTrace());
      throw rte;
    }

    if(isDebug)
    {
	    return true;
    }

    if (responseFileLoc == null)
    {
    	return false;
    }

    // Files.newBufferedWriter with default options creates the file if it is missing and truncates
    // it if it exists, so a missing path is created empty and then removed below.
    Path f = WrapperFactory.getNioServiceWrapper().getPath(responseFileLoc);
    try
    {
    	// truncate the file contents before deleting it
    	Files.newBufferedWriter(f, Charset.forName("UTF-8")).close();
    }
    catch (IOException e)
    {
    	OLogger.printStackTrace(e);
    }

    // Only a failed delete sets success to false; if the path is a directory the method returns
    // true without deleting anything.
    if(Files.exists(f) && !Files.isDirectory(f))
    {
    	try
        {
    		Files.delete(f);
    		success = true;
    	}
    	catch (IOException e)
    	{
    		success = false;
    	}
    }

    return success;
  }


    /**
     * Returns true only when middleware-home OCM is enabled and the inventory lists a component
     * whose ID is oracle.sysman.ccr; a null component array yields false.
     */
    public static boolean needToConfigureOHInMiddleware(IIPMReadServices readServices)
    {
        // The Oracle home is only configured when middleware home OCM is enabled
        // and the home has the ccr component installed
        if(!Rules.shouldDoMiddlewareHomeOCM())
        {
            return false;
        }

        InstalledComponent [] ic = readServices.getInstalledComponents();
        boolean proceedWithOH = false;
        for(int i = 0; ic != null && i < ic.length; i++)
        {
            String id = ic[i].getID();
            if (id.equals("oracle.sysman.ccr"))
            {
                proceedWithOH = true;
                break;
            }
        }
        return proceedWithOH;
    }

    /**
     * Sets the static middleware context, runs processOCM on <mwHome>/utils, clears isMwInstall,
     * and then runs processOCM on the Oracle home if needToConfigureOHInMiddleware allows it. A
     * missing utils directory or an unloaded inventory raises OCMException.
     */
    public static void processMiddlewareOCM(String mwHome, final String oracleHomePath, IIPMReadServices readServices) throws Exception, OCMException
    {
        StringBuffer buff = new StringBuffer("OCM::processMiddlewareOCM()");
        OLogger.debug(buff);
        boolean deleteResp = true;
        try
        {
            // Without a loaded inventory neither home is processed, but the finally block still
            // resets the context.
            if(readServices.isInventoryLoaded())
            {
                isMwInstall = true;
                oracleHome = oracleHomePath;
                middlewareHome = mwHome;
                // The middleware home's OCM work happens in its utils directory, so that directory
                // is what processOCM receives as its home path.
                String parentCCR = mwHome + File.separator + "utils";
                Path mwCCR = WrapperFactory.getNioServiceWrapper().getPath(parentCCR);
            
                if(Files.exists(mwCCR) && Files.isDirectory(mwCCR) )
                {
                    // A user-supplied response file must survive both processOCM runs, so it is
                    // not marked for deletion at the end.
                    if(OPatchEnv.isOCMResponseFile())
                    {
                        deleteResp = false;
                    }
                    processOCM(parentCCR);
                    // Reset isMwInstall to FALSE, so that we will do OHCCR installation if middleware installation is successful.
                    isMwInstall = false;
                    // By this point isMwInstall is false again, so the Oracle home run below
                    // behaves like a plain processOCM call with its own upgrade and response-file
                    // handling.
                    if(needToConfigureOHInMiddleware(readServices))
                    {
                        processOCM(oracleHome);
                    }
                }
                else
                {
                    throw new OCMException("\nOPatch was not able to find the Middleware Home's directory \""+parentCCR+"\" to configure OCM.");
                }
            
            }
            else
            {
                throw new OCMException("Unable to get inventory information from IIPMReadServices.");
            }
        }
        catch(OCMException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            // Resets the shared statics on every exit path so that a later plain processOCM call
            // is not treated as a middleware run.
            isMwInstall = false;
            oracleHome = "";
            middlewareHome = "";
            if(deleteResp)
            {
                OPatchEnv.setOcmResponseFileDelete(true);
            }
        }
    }

    /**
     * Decides between skip, error, upgrade and fresh install for the given home, and after a fresh
     * install it configures OCM with a supplied or generated response file. Failures in install or
     * configure are only logged; OCMException is thrown for an obsolete unbundled OPatch, a
     * missing or unreadable response file, or a failed cleanup of an old generated one.
     */
    public static void processOCM(final String oracleHomePath) throws OCMException,Exception
    {
    StringBuffer buff = new StringBuffer("OCM::processOCM()");
    OLogger.debug(buff);

    String advHomePath = "";
    // advHomePath is used only in log messages, so a middleware run reports the middleware home
    // while the file work still uses oracleHomePath.
    if(isMwInstall)
    {
        advHomePath = middlewareHome;
    }
    else
    {
        advHomePath = oracleHomePath;
    }

    if(isEBSHome(oracleHomePath) && !isMwInstall)
    {
        OLogger.justlog(OLogger.INFO, "EBS home detected, no OCM installation, configuration will be performed");
        return;
    }

    String msg = "";
    boolean success = false;
    boolean isDeleteResp = true;
    // The directory OPatch runs from decides where ocm.zip and generic.zip are looked for; an
    // unset or empty property falls back to the Oracle home.
    String curWorkDir = System.getProperty("OPatch.RUNNING_DIR");

    if(curWorkDir == null || curWorkDir.equals(""))
    {
      curWorkDir = oracleHomePath;
    }

    OLogger.justlog(OLogger.INFO, "Current working directory is : " + curWorkDir);
    try {
			// Must come before OCMUpgrade and install, which both read ocmZipLoc.
			setOPatchOCMZipPath(curWorkDir,oracleHomePath);
		} catch (OCMException e) {
			throw e;
		}

	boolean chkOcm = false;
    chkOcm =isOcmResponseFileOK();
	// Checked before the plain generic case below, because both share the same generic-zip
	// condition and only this one prints the -ocmrf warning.
	if(isGeneric(curWorkDir, oracleHomePath) && !isPlatformSpecific(curWorkDir, oracleHomePath) && chkOcm)
	{
		String ocmrfStr = "You are calling OPatch with -ocmrf option while this OPatch is generic, not being bundled with OCM." 
				+" The -ocmrf option is being deprecated. Please remove it while calling OPatch.";
		OLogger.println(ocmrfStr);			
		return;		
	}

	if(isGeneric(curWorkDir, oracleHomePath) && !isPlatformSpecific(curWorkDir, oracleHomePath))
    {
    	OLogger.justlog(OLogger.INFO, "OPatch is generic, it is not bundled with OCM.");
    	return;
    }

    boolean isEMOPatch = false;

	// The generic case has already returned, so reaching here without bundling means neither
	// generic.zip nor ocm.zip was found next to OPatch.
	if(!isOCMBundledOPatch(curWorkDir, oracleHomePath))
	{
	  // platform independent OPatch
		isEMOPatch = true;

	  /* If this is not a bundled OPatch and the agent has not been installed outside of OPatch,
	   * then we do not have a way of installing the agent.
	   * Throw an error that OPatch is outdated and upgrade using patch 6880880.
	   */
	  if (!isInstalled(oracleHomePath) &&
	      !OPatchEnv.isEmOcmSkip())

	  {
		  String genericOPatchMsg = "\n\nThis version of OPatch is obsolete. Please go to \"https://myoraclesupport.oracle.com\" " + "\n"+
                            "and download Patch 6880880, choosing your platform and the OPatch version " + "\n"+
		  "applicable to your system.\n";
		  OLogger.println(genericOPatchMsg);
		  throw new OCMException(genericOPatchMsg);
	  }
      else if (isInstalled(oracleHomePath) && !isConfigured(oracleHomePath))
      {
    	  boolean emcall = OPatchEnv.isEmOcmSkip();
    	  if (!emcall)
          {
	          OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67294"));
          }
      }
	   return;
	}

	OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67603"));

	// An existing installation is either upgraded, when configured, or removed so that it can be
	// reinstalled; a failed removal stops here.
	if(isInstalled(oracleHomePath))
	{
	  OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67295",
			  new Object[]{advHomePath}));


		// A configured home ends the method here; for a middleware home nothing else is done.
		if (isConfigured(oracleHomePath))
		{

			OLogger
					.justlog(OLogger.INFO,OLogger.getString("OUI-67600",
			       new Object[]{advHomePath}));
			// If we are currently running a middleware install, NO OH CCR configuration, or OCM update will be attempted.
			// if this will be the case, we return here.
			if(!isMwInstall)
			{
				success = OCMUpgrade(oracleHomePath);
			  if (!success)
			  {
				  OLogger.justlog(OLogger.INFO,"\nOPatch failed to upgrade OCM.  Please refer log file for details.");
			  }
	      }
		  return;
	  }
	  else
	  {
		OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67297",
				new Object[]{advHomePath}));
		// Only an installed but unconfigured ccr tree is deleted, and the fresh install below then
		// replaces it.
		success = removeOCM(oracleHomePath);
		if(!success)
		{
			OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67298"));
            return;
        }
	  }
	}

	msg = OLogger.getString("OUI-67290",
			new Object[]{advHomePath});
	OLogger.justlog(OLogger.INFO, msg);

	// install unpacks the zip found by setOPatchOCMZipPath; if it fails, the method returns
	// without configuring.
	success = install(oracleHomePath);

	if(!success)
	{
	    OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67292",
	    		new Object[]{advHomePath}));
	    return;
	  }

	OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67296",
			new Object[]{"installed ", advHomePath}));

	// OPatch running silently with or without OCM response files
	if(OPatchEnv.isSilent())
	{
		// With the OCM-skip option and no response file, silent mode only notes a missing
		// configuration and stops without running setupCCR.
		if(OPatchEnv.isEmOcmSkip() &&
				!OPatchEnv.isOCMResponseFile())
		{

			if(!isConfigured(oracleHomePath))
			{
	          OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67294"));
	        }
			return;
		}
		if(!isOcmResponseFileOK())
		{
		    throw new OCMException("\nThe response file for OCM configuration does not exist (or) is not readable. Please provide a valid response file.");
		}
		else
		{
            // provided response file will be used;
            isDeleteResp = false;
            // A user-supplied response file is marked as not to be deleted, and configure is told
            // the same through isDeleteResp.
            OPatchEnv.setOcmResponseFileDelete(false);
            buff = new StringBuffer(OLogger.getString("OUI-67291",
                                            new Object[]{advHomePath}));
            OLogger.justlog(OLogger.INFO, buff.toString());
                    }
	}
	//not in a silent mode. response files not provided.
	else if(!OPatchEnv.isOCMResponseFile())
	{
	    String patchStorage = "";

        if(!isMwInstall)
        {
            // A generated response file goes under the Oracle home's patch storage, even during a
            // middleware run, where the saved oracleHome is used instead of the utils path.
            patchStorage = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
        }
        else
        {
            patchStorage = OPatchEnv.getPatchStorageDirectoryPath(oracleHome);
        }

        buff = new StringBuffer(patchStorage);
        buff.append(File.separator);
        buff.append("ocmRespFile");
        String responseFile = buff.toString();
        Path respFile = WrapperFactory.getNioServiceWrapper().getPath(responseFile);
        // An old ocmRespFile is removed first; if that fails, an OCMException is raised before
        // anything new is written.
        if(Files.exists(respFile))
        {
            try
            {
            	Files.deleteIfExists(respFile);
            }
            catch(Exception e)
            {
            	throw new OCMException(OLogger.getString("OUI-67299",new Object[]{responseFile}));
            }
          }
        try
        {
        	// createResponseFile receives the target path and <home>/ccr as its top-level
        	// directory.
        	String topLevelDir = getTopLevelDir(oracleHomePath);
        	buff = new StringBuffer(OLogger.getString("OUI-67291",
        			new Object[]{advHomePath}));
        	OLogger.justlog(OLogger.INFO, buff.toString());
        	OUIReplacer.createResponseFile(responseFile,topLevelDir);
        }
        catch(Exception e)
        {
        	OLogger.printStackTrace(e);
        	// If generation fails, the file is still marked for deletion before the exception is
        	// rethrown, so a partial file is cleaned up later.
        	OPatchEnv.setOcmResponseFileDelete(true);
            buff = new StringBuffer(OLogger.getString("OUI-67293",
            		new Object[]{advHomePath}));
            OLogger.justlog(OLogger.INFO,buff.toString());
            throw e;
        }
        // The generated file becomes the OCM response file location, so isOcmResponseFileOK and
        // configure both use it.
        OPatchEnv.setOCMResponseFileLoc(responseFile);
        isDeleteResp = true;
        OPatchEnv.setOcmResponseFileDelete(true);
	  }
	else
	{
		if(!isOcmResponseFileOK())
		{
		    throw new OCMException("\nThe response file for OCM configuration does not exist (or) is not readable. Please provide a valid response file.");
		}
		else
		{
			// provided response file will be used;
			isDeleteResp = false;
            OPatchEnv.setOcmResponseFileDelete(false);
            buff = new StringBuffer(OLogger.getString("OUI-67291"));
            OLogger.justlog(OLogger.INFO, buff.toString());
		}
	}

    // A middleware run never deletes the response file, because the Oracle home run that may
    // follow can need it.
    if(isMwInstall)
    {
        isDeleteResp = false;
    }
    // A non-zero code means the tool exited with 12 or could not be run at all.
    int ocmCode = configure(oracleHomePath, isDeleteResp);
    if (ocmCode != 0)
    {
        OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67293",
        		new Object[]{advHomePath}));
    	OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67294"));
    }	
	else
		OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67296",
				new Object[]{"configured", advHomePath}));
	// Configuration is checked again from disk, because configure can return 0 after a failed run;
	// in report mode nothing was run, so no warning is logged.
	if(!isConfigured(oracleHomePath) && !OPatchEnv.isReport())
	{
	    OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67293",
	    		new Object[]{advHomePath}));
		OLogger.justlog(OLogger.INFO,OLogger.getString("OUI-67294"));
	}
	return;

  }

}
