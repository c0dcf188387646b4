/*
 * Runs external commands and performs file copy, backup, delete, ownership and timestamp
 * operations, reporting command results through the nested ExecReturn holder. The runtimeExec
 * overloads narrow down to one five-argument version, which prepares the child environment and
 * starts the process through one of three exec helpers. It then drains stdout and stderr on two
 * ReaderThread instances and stores the exit code and text in ExecReturn; process builds an
 * argument list, optionally wrapped in su, and drains the streams the same way. File copies go
 * through copyFile, which creates the target, settles permissions, calls fastCopy and restores the
 * source timestamp, while copyRecurse, copyRecurseForRestore and backupRecurse walk directories
 * and call copyFile for each file. MkDirs, runArchive, runMake and runPatchGen consult
 * Rules.SystemWrite_continue() and skip the real work when it returns false; calls share the
 * cached su path and the two ReaderThread output flags.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiix.OiixFileOps;

public class SystemCall {

	/**
	 * Holds 1024 * 1024 * 1024 = 1,073,741,824 bytes; it serves only to scale
	 * FILE_COPY_BUFFER_SIZE below.
	 */
	private static final long ONE_MB=(1024L * 1024L * 1024L);
	/**
	 * Upper bound on the bytes requested from one transferFrom call in fastCopy: 30 *
	 * 1,073,741,824 = 32,212,254,720. A 70 GiB source is therefore moved in three calls of 30, 30
	 * and 10 GiB.
	 */
	private static final long FILE_COPY_BUFFER_SIZE = (ONE_MB * 30L); // room for 30GB file
	
	@SuppressWarnings("restriction")
    static Thread mainThread = Thread.currentThread();


	/**
	 * ExecReturn encapsulates return value of runtimeExec()
	 *
	 */
	public static class ExecReturn {
		/**
		 * Kept as the caller's array so getCommand and toString can render each element
		 * separately.
		 */
		String[] systemCommand;
		String errorMessage;
		String normalMessage;
		/**
		 * retCode and ok are kept in step only through setReturnCode; the constructor starts them
		 * at 0 and true.
		 */
		int retCode;
		boolean ok;

		/**
		 * Starts as a success with empty messages, so a result that never launches a process, such
		 * as a skipped or null command, reads as OK with code 0.
		 */
		public ExecReturn(String[] cmd) {
			this.systemCommand = cmd;
			errorMessage = "";
			normalMessage = "";
			retCode = 0;
			ok = true;
		}

		/**
		 * Puts a newline after each element, e.g. {"ls", "-l"} gives "ls\n-l\n"; a null array
		 * yields a fixed placeholder text instead.
		 */
		public String getCommand() {
			if (systemCommand!=null) {
				StringBuffer cmd = new StringBuffer();
				for (int i = 0; i < systemCommand.length; i++) {
					cmd.append(systemCommand[i]);
					cmd.append("\n");
				}

				return cmd.toString();
			}
			return "Command not intialized";
		}

		public String getErrorMessage() { return errorMessage; }
		public String getNormalMessage() { return normalMessage; }
		public int getReturnCode() { return retCode; }
		public boolean isOK() { return ok; }

		protected void setErrorMessage(String msg) { errorMessage = msg; }
		protected void setNormalMessage(String msg) { normalMessage = msg; }
		/**
		 * The only place ok changes after construction: any non-zero code, including the -1 used
		 * for launch failures, makes isOK() return false.
		 */
		protected void setReturnCode(int c) {
			retCode = c;
			if (retCode==0) {
				ok = true;
			} else {
				ok = false;
			}
		}

		/**
		 * Renders the non-null command elements in double quotes separated by commas, skipping
		 * null elements, followed by both messages, the code and the ok flag.
		 */
		public String toString() {
			StringBuffer buff = new StringBuffer("[SystemCall.ExecReturn: ");
			buff.append("systemCommand= (");
			if (systemCommand==null) {
				buff.append("null");
			} else {
				for (int i = 0; i < systemCommand.length; i++) {
					String cmd = systemCommand[i];
					if (cmd!=null) {
						buff.append("\"");
						buff.append(cmd);
						buff.append("\"");
						if (i!=(systemCommand.length - 1)) {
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


	/**
	 * Copies srcFile over an already existing destFile: the destination is opened with WRITE and
	 * TRUNCATE_EXISTING but without CREATE, so a missing target fails with an exception, which is
	 * why copyFile and backupFile create it first. The casts rely on the default file system,
	 * whose byte channels are FileChannels.
	 */
	private static void fastCopy(Path srcFile, Path destFile) throws IOException  {
	    FileChannel input   = null;
	    FileChannel output  = null;
	    SeekableByteChannel sInput = null;
	    SeekableByteChannel sOutput = null;
	    try {
	        sInput = Files.newByteChannel(srcFile);
	        sOutput = Files.newByteChannel(destFile, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
	        
	        input = (FileChannel) sInput;
	        output = (FileChannel) sOutput;
	        long size = input.size();                            
	        long pos = 0;
	        long count = 0;                                      
	        // transferFrom returns the bytes actually moved, which may be fewer than count, so pos
	        // advances by that amount and the loop repeats until pos reaches the size read before
	        // the loop.
	        while ( pos < size ) {                               
	            count = size-pos > FILE_COPY_BUFFER_SIZE ? FILE_COPY_BUFFER_SIZE : size-pos;
	            pos += output.transferFrom( input, pos, count ); 
	        }                                                    
	      }
	    catch (Exception e) {
	       // Logs both paths and the cause before rethrowing, so the failure is recorded even when
	       // a caller wraps the exception into another type.
	       OLogger.log("Failed to copy " +srcFile.toString() + " to destination " +destFile.toString() + "\n Reason="+ e.toString());
	       throw e; 
	      }
	    finally {                                                
	       // Closing in finally runs on success and failure alike, and before the size check below
	       // reads the file sizes.
	       if (output != null) output.close();                                      
	       if (sOutput != null) sOutput.close();
	       if (input != null) input.close();
	       if (sInput != null) sInput.close();
	    }
	    
	    OLogger.debug("The size of srcFile "+srcFile.toString()+" is: " +Files.size(srcFile));
	    OLogger.debug("The size of destFile "+destFile.toString()+" is: " +Files.size(destFile));
	    
	    // The target was truncated on open, so equal sizes mean every byte arrived; a short copy
	    // surfaces as an IOException even when no channel call failed.
	    if ( Files.size(srcFile) != Files.size(destFile))
	      {
	        throw new IOException ("Failed to copy full contents from '" +
	                srcFile + "' to '" + destFile + "'");
	      }
	    
	}

	/**
	 * Streams src to dst in 1024-byte reads; newOutputStream creates or truncates dst, so unlike
	 * fastCopy the target need not exist beforehand.
	 */
	private static void oldCopy (Path src, Path dst) throws IOException {
	    InputStream in = Files.newInputStream(src);
	    OutputStream out = Files.newOutputStream(dst);
	    try {
	    	byte[] buf = new byte[1024];
	    	int len;
	    	while ((len = in.read(buf)) > 0){
	    		out.write(buf, 0, len);
	    	}
	    }
	    finally{
	    	in.close();
	    	out.close();	
	    }
	}
	
	/**
	* for Unix, this method is similar to java.io.File.mkdirs
	* It will create parent-folders also
	* @param dirsPath full-name and path
	* @return ExecReturn
	*/
	private static ExecReturn MkDirs(String dirsPath)
	{
        /// cook up an ExecReturn
        String[] cmd = {"mkdir -p on Unix, mkdir on Windows using Java File::mkdirs()"};
        ExecReturn ret = new ExecReturn(cmd);
        // When Rules.SystemWrite_continue() is false nothing is created: a REPORT line is logged
        // only for a path that is missing, and a success result with an explanatory normal message
        // is returned.
        boolean cont = Rules.SystemWrite_continue();
        
        if (!cont) {
           Path test = WrapperFactory.getNioServiceWrapper().getPath(dirsPath);
           if (Files.exists(test) == false) {
              if (OPatchEnv.isWindows())
              {
                 StringBuffer tmp = new StringBuffer("REPORT: mkdir ");
                 tmp.append(dirsPath);
                 OLogger.log(OLogger.FINE, tmp.toString());
              } else {
                 StringBuffer tmp = new StringBuffer("REPORT: mkdir -p ");
                 tmp.append(dirsPath);
                 OLogger.log(OLogger.FINE, tmp.toString());
              }
           }
           ret.setErrorMessage("");
           ret.setNormalMessage("Ops. not executed because no system mod. is requested");
           ret.setReturnCode(0);
       
           return ret;
        }
        // A thrown exception from createDirectories only sets -1; the existence check afterwards
        // decides whether the error message is attached, so an absent directory is what gets
        // reported.
        Path dirs = WrapperFactory.getNioServiceWrapper().getPath(dirsPath);
        ret.setReturnCode(0);
         
        try {
        	Files.createDirectories(dirs);
        } catch (Exception e) {
        	ret.setReturnCode(-1);
        }
        if (!Files.exists(dirs)) {
            ret.setReturnCode(-1);
            StringBuffer tmp = new StringBuffer("mkdir fails for ");
            tmp.append(dirs.toAbsolutePath().toString());
            ret.setErrorMessage(tmp.toString());
            ret.setNormalMessage("");
        }
                
        return ret;
    }

	/**
	* to shell-out to execute a cmd. e.g. /bin/ls /path/to/bin
	* The cmd is executed in current directory without any "special" environment variables
	* 
	*/
	public static ExecReturn runtimeExec(String systemCommand) {
		// The single string becomes a one-element array; exec later hands such an array to
		// Runtime.exec(String), which splits it on whitespace, so "ls -l /tmp" runs ls with two
		// arguments.
		String[] systemCommands = new String[1];
		systemCommands[0] = systemCommand;
		String runDir = null;

		return runtimeExec(systemCommands, runDir);
	}

	/**
	* to shell-out to execute a cmd. e.g. /bin/ls /path/to/bin
	* The cmd is executed in <runDir> without any "special" environment variables
	* 
	*/
	public static ExecReturn runtimeExec(String[] systemCommand, String runDir) {
		// Adds no caller environment, so the child gets only the ORACLE_HOME and PATH handling of
		// the full overload.
		String envp[] = null;
		return runtimeExec(systemCommand, envp, runDir);
	}
    /**
    * Two environment settings are always set for every shell-out operation
    * 
    * ORACLE_HOME
    * PATH
    *  
    * This method sets envp for cmd execution, and call SystemCall.runtimeExec
    * but user specified environment overrides any of the above settings
    *  
    * @param systemCommand
    * @param envp user specified environment settings, e.g. "MY_EMV=NON_SENSE_VALUE" 
    * @param runDir is set to 'cd runDir' and then cmd is executed. If null, the execution is in current directory
    */  
	public static ExecReturn runtimeExec(String[] systemCommand, String[] envp, String runDir) {
		// Delegates with no stdin text and with the log-closing step turned off.
		return runtimeExec(systemCommand, envp, runDir, null, false);
	}


    /**
    * Two environment settings are always set for every shell-out operation
    * 
    * ORACLE_HOME
    * PATH
    *  
    * This method sets envp for cmd execution, and call SystemCall.runtimeExec
    * but user specified environment overrides any of the above settings
    *  
    * @param systemCommand
    * @param envp user specified environment settings, e.g. "MY_EMV=NON_SENSE_VALUE" 
    * @param runDir is set to 'cd runDir' and then cmd is executed. If null, the execution is in current directory
    * @param inputString is piped to inputstream of the process
    * @param coroutineLogging control of coroutine logging is executed
    */  
	public static ExecReturn runtimeExec(String[] systemCommand, String[] envp, String runDir, String inputString, boolean coroutineLogging) {

		ExecReturn ret = null;
		StringBuffer buff = new StringBuffer();

		boolean passEnvp = true;
		Properties opatchProperty = OPatchEnv.getOPatchProperties();

		String ohValue = "";
		try {
			// ORACLE_HOME falls back to an empty string when OPatchEnv.getOracleHome() throws;
			// PATH comes from the OPatch.PATH property and may be null.
			ohValue = OPatchEnv.getOracleHome();
		}
		catch (Exception e) {
			OLogger.printStackTrace(e);
			ohValue = "";
		}
		String pathValue = opatchProperty.getProperty("OPatch.PATH");
        // specialEnvp is built from these values in every case; a null PATH value is appended as
        // the text "null", giving "PATH=null". It reaches the child only in the explicit-envp path
        // below.
        String[] specialEnvp = new String[2];
        buff = new StringBuffer ("ORACLE_HOME");
        buff.append("=");
        buff.append(ohValue);
        specialEnvp[0] = buff.toString();
        buff = new StringBuffer ("PATH");
        buff.append("=");
        buff.append(pathValue);
        specialEnvp[1] = buff.toString();

        // A null command returns a success result whose command text is a placeholder, before any
        // environment variable is set.
        if (systemCommand==null) {
		   String[] tmp = new String[1];
		   tmp[0] = "Null Command given by caller";
		   ret = new ExecReturn(tmp);
		   ret.setErrorMessage("");
		   ret.setNormalMessage("");
		   ret.setReturnCode(0);

  
		   return ret;
		}

		// From here every outcome, success or failure, is reported through this ExecReturn built
		// on the caller's command.
		ret = new ExecReturn(systemCommand);

		// first, set User-defined envp 
		if (envp!=null) {
			for (int eIter = 0; eIter < envp.length; eIter++) {
				String src = envp[eIter];
				// Each entry must contain '=': the key is the text before the first '=' and the
				// value everything after, so "A=b=c" sets A to "b=c". An entry without '=' makes
				// substring throw here, outside the try, so the exception reaches the caller.
				int index = src.indexOf("=");
				int len = src.length();

				String key = src.substring(0, index);
				String value = src.substring(index + 1, len);

			   buff = new StringBuffer("Setting env with key=\"");
			   buff.append(key);
			   buff.append(", value=\"");
			   buff.append(value);
			   buff.append("\"");
			   OLogger.debug(buff);

			   OUIReplacer.setEnv(key, value);
			}
		}


	   // second, set ORACLE_HOME and PATH
	   if ((ohValue!=null) && !ohValue.equals("")) {
			// Null or empty values are skipped, so no setEnv call is made for that key and
			// whatever was set before stays in place.
			OUIReplacer.setEnv("ORACLE_HOME", ohValue);
	   }

	   if ((pathValue!=null) && !pathValue.equals("")) {
			OUIReplacer.setEnv("PATH", pathValue);
	   }

		// third, set an arbitrary environment of test and test ouienvapi
		String opatchTestOUIEnvApi = "TRUE";
		// Probes OUIReplacer by writing OPATCH_TEST_ENV_API=TRUE and reading it back. When the
		// value round-trips, passEnvp becomes false and the child starts with no envp, so by
		// Runtime.exec rules it inherits this process's environment; otherwise an explicit envp
		// array is built below.
		OUIReplacer.setEnv("OPATCH_TEST_ENV_API", opatchTestOUIEnvApi);  
		String opatchTestOUIEnvApiRead = OUIReplacer.getEnv("OPATCH_TEST_ENV_API");
		if (opatchTestOUIEnvApi.equals(opatchTestOUIEnvApiRead)) {
		   //UI-API works fine
		   passEnvp = false;
		}

		if (passEnvp)
		{
	      // fourth, set envp to current 'system' environment settings, which includes OUI API settings
		  Properties p = OPatchEnv.getEnvInfo();
		  if (p!=null) {

			  Enumeration e = p.propertyNames();
			  int arrayCount = 0;
			  int count = 0;
			  String[] newEnvp = null;

			  if (envp!=null) {
				  arrayCount = envp.length;
			  }

	          if (specialEnvp!=null) {
		          arrayCount = arrayCount + specialEnvp.length;
	          }

			  // Sized for the snapshot entries plus the caller's entries plus the two special
			  // ones, e.g. 40 + 1 + 2 = 43 slots.
			  arrayCount = arrayCount + p.size();

			  newEnvp = new String[arrayCount];
              
			  while (e.hasMoreElements()) {
				  // get value, key
				  String key = "";
				  try {
				  	key = (String) e.nextElement();
				  }
				  catch (Exception excep) {
					  continue;
				  }
				  String value = "";

				  // check to overwrite?
				  if (key.trim().equals("ORACLE_HOME") && (ohValue!=null) && (!ohValue.equals(""))) {
					  // need to overwite key whose value is ORACLE_HOME
					  value = ohValue;
				  }
				  else if (key.trim().equals("PATH") && (pathValue!=null) && (!pathValue.equals(""))) {
					  // need to overwrite key whose value is PATH
					  value = pathValue;
			      }
			      else {
				      value = p.getProperty(key);
			      }



			      // A missing value becomes an empty string so each entry keeps the KEY=value
			      // form.
			      if (value==null) {
				      StringBuffer valueBuff = new StringBuffer("");
				      value =  valueBuff.toString();
			      }

				  StringBuffer input = new StringBuffer(key);
				  input.append("=");
				  input.append(value);

				  newEnvp[count++] = input.toString();
			  }

			  // set user-defined environment variables
			  if (envp!=null) {
				  // Entries are appended in the order snapshot, caller, special; ProcessBuilder
				  // keeps the last value for a repeated key, so the ORACLE_HOME and PATH pair from
				  // specialEnvp replaces earlier entries with those keys.
				  for (int i = 0; i < envp.length; i++) {
				     newEnvp[count++] = envp[i];
				  }

			  }

	          // set special environment variables
	          if (specialEnvp!=null) {
		          for (int i = 0; i < specialEnvp.length; i++) {
			          newEnvp[count++] = specialEnvp[i];
		          }

	          }


			  // From here envp is the merged array, and it is what the exec helpers receive.
			  envp = newEnvp;

		} // p is null?
		else {
			// Without an environment snapshot the caller's envp, possibly null, is passed
			// unchanged; a null envp again means the child inherits this process's environment.
			passEnvp = true;
		}

		} // to overwrite OUI's API environment?
		

		int retValue = -1;

		try {
			// now the real call
			Process process = null;
			if (coroutineLogging) {
            	// With coroutineLogging set, OPatchACL.invokeOLogger is asked to run
            	// closeDiskLogFile on a fresh SystemCall instance before the child starts.
            	SystemCall tmp = new SystemCall();
            	OPatchACL.invokeOLogger(tmp, "closeDiskLogFile", null);

			}
			// runDir selects the helper that sets the working directory and passEnvp whether envp
			// is handed over; without runDir the child starts in this process's current directory.
			if (runDir!=null) {
				Path tmpF = Paths.get(runDir);
				
				if (passEnvp==true) {
				   process = exec(systemCommand, envp, tmpF);
				}
				else 
				{
				    process = exec(systemCommand, null, tmpF);
				}
			}
			else 
			{
			   if (passEnvp==true) {
			      process = exec(systemCommand, envp);
			   }
			   else
			   {
				  process = exec(systemCommand);
			   }
			}

			// stdout and stderr are each drained on their own thread, started before stdin is
			// written and before waitFor, since a child that fills an unread pipe blocks and
			// waitFor would then never return.
			InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
			InputStreamReader inputStream = new InputStreamReader(process.getInputStream());

			ReaderThread rerror = new ReaderThread(errorStream, "ErrorStream");
			ReaderThread rinput = new ReaderThread(inputStream, "InputStream");

		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): GOING to start thread to read Input Stream"));
			rinput.start();
		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): Started thread to read Input Stream"));

		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): GOING to start thread to read Error Stream"));
			rerror.start();
		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): Started thread to read Error Stream"));

			// pipe inputString into InputStream
			if (inputString!=null)
			{
		        OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): Piping inputString to stdin"));
				// inputString is written followed by the platform line separator and flushed so
				// the child sees the complete line.
				PrintWriter pw = new PrintWriter(process.getOutputStream());
				pw.print(inputString);
				pw.print(System.getProperty("line.separator"));
				pw.flush();
			}

		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): GOING into process.waitFor()"));

			// waitFor yields the exit code, which setReturnCode later turns into isOK().
			retValue = process.waitFor();


		    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): process.waitFor() is OVER"));

			try {
				// Joining both readers after exit makes sure their collected text is complete
				// before it is copied into the result; if a join is interrupted the messages keep
				// their empty defaults while the exit code is still stored.
				rerror.join();
			    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): Error stream thread joined successfully"));
				rinput.join();
			    OLogger.debug(new StringBuffer("SystemCall:RuntimeExec(cmds, runDir): Input stream thread joined successfully"));
				ret.setNormalMessage(rinput.outputString);
				ret.setErrorMessage(rerror.outputString);
			}
			catch (InterruptedException ie) {
			}

			ret.setReturnCode(retValue);

		}
		catch (Throwable t) {
			// Any failure to start or talk to the process, such as an IOException for a missing
			// program, yields code -1 with the exception message in both message fields; nothing
			// from this block is thrown to the caller.
			ret.setErrorMessage(t.getMessage());
			ret.setNormalMessage(t.getMessage());			
			ret.setReturnCode(-1);
		}

		return ret;
	}

    /**
     * Runs in working directory tmpF. A one-element command goes through Runtime.exec(String,
     * ...), which splits it on whitespace into program and arguments; a longer array is used as
     * the argument vector as is, so its elements may contain spaces.
     */
    private static Process exec(String[] systemCommand, String[] envp, Path tmpF) throws IOException
    {
        Runtime runTime = Runtime.getRuntime();
        if (systemCommand.length == 1)
        {
            return runTime.exec(systemCommand[0], envp, tmpF.toFile());
        }
        else 
        {
            return runTime.exec(systemCommand, envp, tmpF.toFile());
        }
    }

    /**
     * Same one-element versus array choice, in this process's current directory.
     */
    private static Process exec(String[] systemCommand, String[] envp) throws IOException
    {
        Runtime runTime = Runtime.getRuntime();
        if (systemCommand.length == 1)
        {
            return runTime.exec(systemCommand[0], envp);
        }
        else 
        {
            return runTime.exec(systemCommand, envp);
        }
    }

    /**
     * Same choice again with neither environment nor directory, so the child inherits both from
     * this process.
     */
    private static Process exec(String[] systemCommand) throws IOException
    {
        Runtime runTime = Runtime.getRuntime();
        if (systemCommand.length == 1)
        {
            return runTime.exec(systemCommand[0]);
        }
        else 
        {
            return runTime.exec(systemCommand);
        }
    }
    
    /**
     * su location shared by every later process call; once set, checkSuCommand returns at once and
     * no further lookup is made.
     */
    private static String suCommandPath = null;

    /**
     * Tries BIN_PATH/su, then USR_BIN_PATH/su, then a successful "which su", in which case the
     * bare name "su" is stored and resolved through PATH when the child starts. If none succeeds a
     * RuntimeException is thrown and the cache stays null, so the next call searches again.
     */
    public static void checkSuCommand() {
        if (suCommandPath != null) {
          return;
        }
        
        if (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(StringResource.BIN_PATH+File.separator+"su"))) {
            suCommandPath = StringResource.BIN_PATH+File.separator+"su";
        } else if (Files.exists(WrapperFactory.getNioServiceWrapper().getPath(StringResource.USR_BIN_PATH+File.separator+"su"))) {
            suCommandPath = StringResource.USR_BIN_PATH+File.separator+"su";
        } else {
            ExecReturn ret = runtimeExec("which su");
            if (!ret.isOK()) {
                RuntimeException re = new RuntimeException(
                "'su' command could not be found in system path environment, command execution will be failed.");
                throw re;
            }
            
            suCommandPath = "su";
        }
    }
    
    /**
     * Runs command as the current user, without su.
     */
    public static ExecReturn process(String command) {
    	return process(command, null);
    }
    
    /**
     * Process a generic command with option to use user privileges.
     *
     * @param command The command to be executed
     * @param username user to run the command as, or null
     */
    public static ExecReturn process(String command, String username) {
      ExecReturn ret = null;
      StringBuffer buff = new StringBuffer();

      Properties opatchProperty = OPatchEnv.getOPatchProperties();

      String ohValue = "";
      try {
          ohValue = OPatchEnv.getOracleHome();
      }
      catch (Exception e) {
          OLogger.printStackTrace(e);
          ohValue = "";
      }
      String pathValue = opatchProperty.getProperty("OPatch.PATH");
      String[] specialEnvp = new String[2];
      buff = new StringBuffer ("ORACLE_HOME");
      buff.append("=");
      buff.append(ohValue);
      specialEnvp[0] = buff.toString();
      buff = new StringBuffer ("PATH");
      buff.append("=");
      buff.append(pathValue);
      specialEnvp[1] = buff.toString();

      // set ORACLE_HOME and PATH
      if ((ohValue!=null) && !ohValue.equals("")) {
          // ORACLE_HOME and PATH go only through OUIReplacer; the ProcessBuilder below starts with
          // the default environment copied from this process.
          OUIReplacer.setEnv("ORACLE_HOME", ohValue);
      }

      if ((pathValue!=null) && !pathValue.equals("")) {
          OUIReplacer.setEnv("PATH", pathValue);
      }

      // Determine system su command path
      if (suCommandPath==null) {
        checkSuCommand();
      }

      // A null command returns a success placeholder result, as in runtimeExec.
      if (command==null) {
        String[] tmp = new String[1];
        tmp[0] = "Null Command given by caller";
        ret = new ExecReturn(tmp);
        ret.setErrorMessage("");
        ret.setNormalMessage("");
        ret.setReturnCode(0);

        return ret;
      }

      List<String> cmds = new ArrayList<String>();
      // With a username the whole command becomes a single argument after -m and -c, e.g. su
      // <user> -m -c "ls -l"; -m keeps the current environment and the shell that su starts parses
      // the command text.
      if (username != null) {
          cmds.add(suCommandPath);
          cmds.add(username);
          cmds.add("-m");
          cmds.add("-c");
          cmds.add(command);
      } else {
          // Without a username the command is split on every single whitespace character, so "ls
          // -l" with two spaces yields "ls", "" and "-l"; quotes are not honoured.
          cmds.addAll(Arrays.asList(command.split("\\s")));
      }
      // The result records the actual argument list, including any su prefix, so toString shows
      // what was started.
      ret = new ExecReturn(
          cmds.toArray(new String[cmds.size()]));

      // Unlike runtimeExec there is no working directory, environment override or stdin text; the
      // child starts in this process's current directory.
      ProcessBuilder pb = new ProcessBuilder(cmds);

      int retValue = -1;

      try {
          Process process = pb.start();

          InputStreamReader errorStream = 
              new InputStreamReader(process.getErrorStream());
          InputStreamReader inputStream =
              new InputStreamReader(process.getInputStream());

          // Both streams are drained on their own threads before waitFor so a child with much
          // output cannot block on a full pipe.
          ReaderThread rerror = new ReaderThread(errorStream, "ErrorStream");
          ReaderThread rinput = new ReaderThread(inputStream, "InputStream");

          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): GOING to start thread to read Input Stream"));
          rinput.start();
          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): Started thread to read Input Stream"));

          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): GOING to start thread to read Error Stream"));
          rerror.start();
          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): Started thread to read Error Stream"));

          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): GOING into process.waitFor()"));

          retValue = process.waitFor();

          OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): process.waitFor() is OVER"));

          // An interrupted join leaves the messages empty while the exit code is still stored.
          try {
              rerror.join();
              OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): Error stream thread joined successfully"));
              rinput.join();
              OLogger.debug(new StringBuffer("SystemCall:process(cmds, username): Input stream thread joined successfully"));
              ret.setNormalMessage(rinput.outputString);
              ret.setErrorMessage(rerror.outputString);
          }
          catch (InterruptedException ie) {
          }

          ret.setReturnCode(retValue);

      }
      catch (Throwable t) {
          // Start or wait failures, such as an unknown program, map to code -1 with the exception
          // message in both message fields.
          ret.setErrorMessage(t.getMessage());
          ret.setNormalMessage(t.getMessage());
          ret.setReturnCode(-1);
      }

      return ret;
    }

	/**
	 * Copies with no CopyAction: on non-Windows the destination takes src's permission, and src's
	 * modification time is kept.
	 */
	public static void copyFile(Path src, Path dst) throws RuntimeException
	{
        try
        {
            copyFile(src, dst, null);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
	}

	/**
	 * Copies one file, creating dst and its parents when missing, and settles permissions and
	 * timestamp from copyAction: retainPermission keeps an existing dst's mode, getPermission
	 * supplies an explicit mode when not retaining, and updateTimeStamp leaves the fresh
	 * modification time. Failures leave as RuntimeException; on AIX and HP-UX a failed first
	 * attempt is retried with plain streams after the old dst is removed.
	 */
	public static void copyFile(Path src, Path dst, CopyAction copyAction) throws RuntimeException {
	
	   StringBuffer tmp = new StringBuffer("SystemCall::copyFile()");
	   Path srcPath = src;
	   Path dstPath = dst;
           boolean updateTimeStamp = false;
           boolean retainPermission = false;
           if(copyAction != null)
           {
               updateTimeStamp = copyAction.isUpdateTimeStamp();
               retainPermission = copyAction.isRetainPermission();
           }
	   /* check dst, if not exist, create it */

	  boolean dstNotExist = false;
	  // dstNotExist records that the file was created here, which later means there is no mode to
	  // retain and nothing to remove before a retry. A dst with no parent makes createDirectories
	  // throw, and that is rethrown at once.
	  if (dst.equals("") || (!Files.exists(dst)))
	  {
		 dstNotExist = true;
		 try{

			 Files.createDirectories(dst.getParent());
			 Files.createFile(dst);
	     }
		 catch (Exception e){
			 RuntimeException re = new RuntimeException(e.getMessage());
		     re.setStackTrace(e.getStackTrace());

		     //cannot even can create the file, they have to be something wrong, let's
			// throw out the exception as early as we can
		     throw re;
	      }
	  }
		
	  OLogger.debug(tmp);
	  tmp.append(": copy file ");
	  tmp.append(srcPath);
	  tmp.append(" to ");
	  tmp.append(dstPath);
	  OLogger.debug(tmp);

	  int finalPerm = 0;

	 String patchMode = (copyAction!=null?copyAction.getPermission():"");
     boolean noRetain = false;

	 try {

		// get permission a priori, since permission might be lost during copy
		if (!OPatchEnv.isWindows())
		{
		    // An existing dst's mode is kept only with retainPermission; if reading it fails,
		    // warning OUI-67729 is logged and src's mode is used. Otherwise noRetain is set and
		    // src's mode is read, and an exception from that read goes to the outer catch. On
		    // Windows finalPerm stays 0 and noRetain false.
		    if(retainPermission && !dstNotExist)
		    {
		        try
		        {
		       finalPerm = OUIReplacer.getPermission(dst.toString());
		        }
		        catch(RuntimeException re)
		        {
		            tmp = new StringBuffer("Getting permission of destination file \"");
		            tmp.append(dst.toString());
		            tmp.append("\" failed. ");
		            OLogger.debug(tmp.toString());
		            OLogger.warn("OUI-67729",new Object[]{dst.toString()});
		            finalPerm = OUIReplacer.getPermission(src.toString());
		        }
		    }
		    else
		    {		       
		        noRetain = true;
		        finalPerm = OUIReplacer.getPermission(src.toString());
		    } 
		}
	        // When BusyFileProcessor.canDoRenameCopy(dst) allows it, dst is renamed to dst.bk, the
	        // .bk removed and an empty dst created, so the copy writes a new file instead of the
	        // existing one. If the rename fails, for example because a .bk file already exists,
	        // dst is left as is and the copy goes into it.
	        if(BusyFileProcessor.canDoRenameCopy(dst))
	        {	
		 Path renameFile = WrapperFactory.getNioServiceWrapper().getPath(dst.toAbsolutePath().toString()+".bk");
		 boolean renameResult = true;
		 try
		 { 
		   Files.move(dst, renameFile);
		 }
		 catch(Exception e)
	         {
		   renameResult = false;                              
		 }
		 if(renameResult)
                 {	 
	           try
	           { 
	             Files.deleteIfExists(renameFile);	
	            }
            catch(Exception e)
            {
                OLogger.log("Failed to delete backup file \" {0} \"" + new Object[] {renameFile.toAbsolutePath().toString()});
            }
                Files.createFile(dst);
            	 }
                OLogger.log("Rename File \"{0}\" to \"{1}\"", dst.toAbsolutePath().toString(), renameFile.toAbsolutePath().toString());
           }
           // patchMode is used only when no existing mode is kept and a non-empty permission was
           // given. On non-Windows a read-only dst gets that mode before copying, since fastCopy
           // has to open it for writing; a failure there logs OUI-67740 and the copy is still
           // attempted.
           boolean usePatchMode = noRetain && !"".equals(patchMode);
           if(!OPatchEnv.isWindows() && !Files.isWritable(dst) && usePatchMode)
           {
               try
               {
                   OUIReplacer.setPermission(dst.toString(), patchMode);
               }
               catch(RuntimeException re)
               {
                   tmp = new StringBuffer("Changing permission of file \"");
                   tmp.append(src.toString());
                   tmp.append("\" failed.");
                   OLogger.debug(tmp.toString());
                   OLogger.warn("OUI-67740",new Object[]{dst.toString()});
               }
           }
           fastCopy( src, dst);
           // After the bytes are copied, non-Windows systems apply either patchMode or finalPerm
           // to dst; a failure there is logged with the matching message id only when
           // retainPermission is set, and is otherwise silent.
           if (!OPatchEnv.isWindows()) {
               String errType = null;
               try
               {
                   if(usePatchMode)
                   {
                       errType = "OUI-67740";
                       OUIReplacer.setPermission(dst.toString(), patchMode);
                   }
                   else
                   {
                       errType = "OUI-67729";
                       OUIReplacer.changePermission(dst.toString(), finalPerm);
                   }
               }
               catch(RuntimeException re)
               {
                   if(retainPermission)
                   {
                       tmp = new StringBuffer("Changing permission of file \"");
                       tmp.append(src.toString());
                       tmp.append("\" failed.");
                       OLogger.debug(tmp.toString());
                       OLogger.warn(errType,new Object[] {dst.toString()});
                   }
               }
           }
           // Unless updateTimeStamp is set, dst takes src's modification time; with a null
           // copyAction this is what happens.
           if(!updateTimeStamp)
           {
               FileTime time = Files.getLastModifiedTime(src);
			Files.setLastModifiedTime(dst, time);
           }
	 }
	 catch (Throwable t) {
	    /* On AIX and HP-UX the destination may be a hard-linked or busy file;
	       remove it and retry the copy with plain streams.
	     */

	   tmp = new StringBuffer("SystemCall::copyFile() failed, ");
	   tmp.append(t.getMessage());
	   OLogger.debug(tmp);

	   // Only AIX and HP-UX fall through to the retry; on any other platform the first failure is
	   // rethrown as a RuntimeException carrying the original message and stack trace.
	   if ((OPatchEnv.isAIXPlatform()) || (OPatchEnv.isHPUXPlatform())) {

		  // HP with hard link problem

	   }
	   else {
	      RuntimeException re = new RuntimeException(t.getMessage());
	      re.setStackTrace(t.getStackTrace());
	
	      // the first thing that failed is not related to hard-link issue,
	      // at least on HP or AIX, lets throw out the exception instead of
	      // futher covering up the problem
		  throw re;
	   }

	   //try again, if the problem is dup. loading or HP/AIX hardlink

    if (!dstNotExist) {
       // Removal happens only for a dst that existed before this call: AIX deletes it outright,
       // HP-UX renames it to dst.bk and deletes that; failures are only logged, and the retry then
       // writes into whatever file is present.
       if (OPatchEnv.isAIXPlatform()) {
          // delete existing file dst
          try {
		  		Files.deleteIfExists(dst);
          } 
		  catch (IOException e) {
		  		OLogger.debug(e.getMessage());
	      }
      }
      else
      {
       Path renameFile = WrapperFactory.getNioServiceWrapper().getPath(dst.toAbsolutePath().toString()+".bk");
       boolean renameResult = true;
       try
       { Files.move(dst, renameFile); }
       catch(Exception e)               
       { renameResult = false;      }
       if(renameResult)
       {
          try
          { Files.deleteIfExists(renameFile); }
          catch(Exception e)
          { OLogger.log("Failed to delete backup file \" {0} \"" + new Object[] {renameFile.toAbsolutePath().toString()}); }
       }
      }
    
    }

	   // The retry copies with plain streams in 1024-byte blocks, and newOutputStream creates or
	   // truncates dst. It reapplies finalPerm rather than patchMode and restores src's
	   // modification time unless updateTimeStamp is set; any failure here is rethrown as a
	   // RuntimeException.
	   try {
	        InputStream in = Files.newInputStream(src);
	        OutputStream out = Files.newOutputStream(dst);

	         byte[] buf = new byte[1024];
	         int len;
	         while ((len = in.read(buf)) > 0){
	              out.write(buf, 0, len);
	         }

	        in.close();
	        out.close();

	       try
	       {
	           OUIReplacer.changePermission(dst.toString(), finalPerm);
	       }
	       catch(RuntimeException re)
	       {
	           if(retainPermission)
	           {
	               tmp = new StringBuffer("Changing permission of file \"");
	               tmp.append(src.toString());
	               tmp.append("\" failed.");
	               OLogger.debug(tmp.toString());
	               OLogger.warn("OUI-67729",new Object[] {dst.toString()});
	           }
	       }
	       if(!updateTimeStamp)
	       {
	           FileTime time = Files.getLastModifiedTime(src);
	           Files.setLastModifiedTime(dst, time);
	       }
	    }
	    catch (Throwable th) {
	      RuntimeException re = new RuntimeException(th.getMessage());
	      re.setStackTrace(th.getStackTrace());
	      throw re;
	    }
	 }
   }

    /**
     * Backup copy that mirrors src: dst and its parents are created if missing, and after fastCopy
     * src's permission (on non-Windows) and modification time are copied, with no CopyAction,
     * rename step or retry. Any failure is logged at debug level and rethrown as a
     * RuntimeException keeping the original stack trace.
     */
    public static void backupFile(Path src, Path dst) throws RuntimeException 
    {

        StringBuffer tmp = new StringBuffer("SystemCall::backupFile()");
        Path srcPath = src;
        Path dstPath = dst;

        /* check dst, if not exist, create it */
        if (!Files.exists(dst))
        {
            try{
                Files.createDirectories(dst.getParent());
                Files.createFile(dst);
            }
            catch (Exception e){
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());

                //cannot even can create the file, they have to be something wrong, let's
                // throw out the exception as early as we can
                throw re;
            }
        }

        OLogger.debug(tmp);
        tmp.append(": back up file ");
        tmp.append(srcPath);
        tmp.append(" to ");
        tmp.append(dstPath);
        OLogger.debug(tmp);

        try {
            fastCopy( src, dst);
            if (!OPatchEnv.isWindows()) {
                int perm = OUIReplacer.getPermission(src.toString());
                OUIReplacer.changePermission(dst.toString(),perm);
            }
            FileTime time = Files.getLastModifiedTime(src);
			Files.setLastModifiedTime(dst, time);            
        }
        catch (Throwable t) {
            tmp = new StringBuffer("SystemCall::backupFile() failed, ");
            tmp.append(t.getMessage());
            OLogger.debug(tmp);

            RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());

            throw re;
        }
    }

    /**
     * Mirrors permission and time like backupFile but does not create dst; because fastCopy opens
     * dst without CREATE, dst must already exist or the call ends in a RuntimeException.
     */
    protected static void copyInventoryFile(Path src, Path dst) throws RuntimeException {

    StringBuffer tmp = new StringBuffer("SystemCall::copyInventoryFile()");
    OLogger.debug(tmp);

    Path srcPath = src;
    Path dstPath = dst;

    tmp.append(": copy file ");
    tmp.append(srcPath);
    tmp.append(" to ");
    tmp.append(dstPath);
    OLogger.debug(tmp);

    try{
        fastCopy( src, dst);
        if (!OPatchEnv.isWindows()) {
      	int perm = OUIReplacer.getPermission(src.toString());
      	OUIReplacer.changePermission(dst.toString(), perm);
       }
       FileTime time = Files.getLastModifiedTime(src);
	   Files.setLastModifiedTime(dst, time);  
    }
    catch (Throwable t) {
     RuntimeException re = new RuntimeException(t.getMessage());
     re.setStackTrace(t.getStackTrace());

     throw re;
    }
  }

	/**
	 * Recursively changes owner and group of dir and its contents; no-op on Windows.
	 */
	public static boolean chownRecurse(String dir, String owner, String group) {
		if (OPatchEnv.isWindows()) {
			return true;
		}
		
		// On non-Windows the top path is changed first and its failure alone returns false;
		// children are then visited depth first, their results are ignored and a listing error is
		// only logged, so true means the top path itself was changed.
		Path top = WrapperFactory.getNioServiceWrapper().getPath(dir);
		try{
			OiixFileOps.chown(dir, owner, group);
		} catch(IOException e){
			return false;
		}
		// A regular file has no children, so the walk stops here; any other path is listed as a
		// directory.
		if (Files.isRegularFile(top)) {
			return true;
		}
		try {
			DirectoryStream<Path> stream = Files.newDirectoryStream(top);
			try {
				for( Path entry : stream){ 
					chownRecurse(entry.toAbsolutePath().toString(), owner, group);
				}
			}
			finally {
				if(stream != null){
					stream.close();
				}
			}
		}
		catch(IOException e) {
			OLogger.debug(e.getMessage());
		}
		return true;
	}
	
	/**
	 * Throwing variant: any copy failure inside the walk is rethrown as a RuntimeException, and
	 * the error flag is not returned.
	 */
	public static void copyRecurse(Path src, Path dst, boolean debug) throws RuntimeException
	{
	    copyRecurse(src, dst, debug, true);
	}
	
    /**
     * Restore-side copy that returns true when some copy failed and errorOut is false; with
     * errorOut true the first failure is thrown instead. Before copying it gives an existing
     * read-only target file mode 0755 on non-Windows, and a directory that cannot be listed is
     * only logged without marking an error.
     */
    protected static boolean copyRecurseForRestore(Path src, Path dst, boolean debug, boolean errorOut) throws RuntimeException 
    {
        StringBuffer tmp = new StringBuffer("SystemCall::copyRecurseForRestore()");
        StringBuffer tmpSb = null;

        String srcPath = src.toString();
        String dstPath = dst.toString();
        boolean errorHasHappened = false;
        
        if (debug) {
            tmp.append(": from ");
            tmp.append(srcPath);
            tmp.append(" to ");
            tmp.append(dstPath);
            OLogger.debug(tmp);
        }

        // if user chooses "no modification rule", only a summary report is recorded
        boolean cont = true;
        if (!cont) 
        {
            if (debug) 
            {
                tmp = new StringBuffer("REPORT: Users request no system modification, skip recursive copy from ");
                tmp.append(srcPath);
                tmp.append("  to  ");
                tmp.append(dstPath);
                OLogger.log(OLogger.FINE, tmp.toString());
            }
            return errorHasHappened;
        }

        try {    	
            // Dispatch on the two paths: file to file copies directly, file to directory copies to
            // dst/<name>, directory to non-directory returns false, and directory to directory
            // walks the entries. A path that does not exist counts as a non-directory here.
            if ((!Files.isDirectory(src)) && (!Files.isDirectory(dst))) 
            {
                // src is a file and dst is also a file that may not exist already
                // no need to create directory at all
                if(!OPatchEnv.isWindows() && Files.exists(dst) && (!Files.isWritable(dst)))
                {
                    // Mode 0755 makes the existing target writable for its owner before copyFile
                    // writes it; copyFile then applies src's mode.
                    OUIReplacer.setPermission(dst.toString(), "0755");
                }                
                copyFile(src, dst);
                return errorHasHappened;
            }
            else if ((!Files.isDirectory(src)) && (Files.isDirectory(dst))) 
            {
                // src is a file, dst exists and must be a directory, otherwise
                // you cannot 'write' to it. Copy src to dst/srcFileName.
                // the final file name under dst is the same as srcFileName
                tmpSb = new StringBuffer (dst.toString());
                tmpSb.append(File.separator);
                tmpSb.append(src.getFileName().toString());
                Path tmpFile = WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString());
                if(!OPatchEnv.isWindows() && Files.exists(tmpFile) && (!Files.isWritable(tmpFile)))
                {
                    OUIReplacer.setPermission(tmpFile.toString(), "0755");
                }
                copyFile(src, tmpFile);
                return errorHasHappened;
            }
        }
        catch (Throwable e) {
            // With errorOut false the failure is only flagged; src is not a directory on this
            // path, so neither branch below matches and true is returned.
            errorHasHappened=true;
            if (errorOut) {
                RuntimeException re = new RuntimeException(e.getMessage());
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }

        // Returns false without copying: a directory is copied only into dst that already exists
        // as a directory.
        if ((Files.isDirectory(src)) && (!Files.isDirectory(dst))) 
        {
            // src is directory, but dst is not. This is not allowed.
            return errorHasHappened;
        } 
        else if ((Files.isDirectory(src)) && (Files.isDirectory(dst))) 
        {
            // src is a directory, dst is a directory
            // for each file / directory in src, e.g. s1:
            // 1. if s1 is a file, then copy == copy s1 as s2 to dst
            // 2. if s1 is a directory, create d2 under dst and then
            //       call copyRecurse(s1, d2)
            Path tmpF=null;
            try {
            	DirectoryStream<Path> stream = Files.newDirectoryStream(src);
                try{
                	// Each subdirectory is mirrored as dst/<name> and recursed into; each file
                	// recurses with dst itself, landing in the file-to-directory case above.
                	// Recursion passes debug false, so only the top call logs its paths.
                	for( Path entry : stream){
                        if (Files.isDirectory(entry)) 
                        {
                            tmpSb = new StringBuffer (dst.toString());
                            tmpSb.append(File.separator);
                            tmpSb.append(entry.getFileName().toString());
                            tmpF = WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString());
                            boolean createDirResult = true;

                            try{
                            	Files.createDirectories(tmpF);
                            }
                            catch (Exception createFailure){
                            	createDirResult = false;
                            }
                            // Directory creation failure ends the whole walk and reports an
                            // error only when the directory is still absent afterwards.
                            if (Files.exists(tmpF) ==false && createDirResult==false) {
                                return true;
                            }
                        } 
                        else 
                        {
                            tmpF=dst;
                        }
                        boolean retVal = copyRecurseForRestore(entry, tmpF, false, errorOut);
                        // The flag is sticky: once any entry fails, later successes cannot clear
                        // it.
                        errorHasHappened = (errorHasHappened?true:retVal);                                    	
                    }
                }
                finally {
                	if(stream != null){
                		stream.close();
                	}
                }
                
            }
            catch (IOException e) {
            	// A listing failure is logged and the flag gathered so far is returned, which may
            	// be false.
            	OLogger.debug(e.getMessage());
            }
            
            return errorHasHappened;
        }

        return errorHasHappened;
    }


	/**
	 * Same dispatch as copyRecurseForRestore without the 0755 step; here a subdirectory that
	 * cannot be created, or a directory that cannot be listed, ends the walk with true and leaves
	 * later entries uncopied.
	 */
	protected static boolean copyRecurse(Path src, Path dst, boolean debug, boolean errorOut) throws RuntimeException 
	{
		StringBuffer tmp = new StringBuffer("SystemCall::copyRecurse()");
		StringBuffer tmpSb = null;

		String srcPath = src.toString();
		String dstPath = dst.toString();
		boolean errorHasHappened = false;
		if (debug) {
			tmp.append(": from ");
			tmp.append(srcPath);
			tmp.append(" to ");
			tmp.append(dstPath);
			OLogger.debug(tmp);
		}

       // if user chooses "no modification rule", only a summary report is recorded
	   boolean cont = true;
	   if (!cont) 
       {
		  if (debug) 
          {
			tmp = new StringBuffer("REPORT: Users request no system modification, skip recursive copy from ");
			tmp.append(srcPath);
			tmp.append("  to  ");
			tmp.append(dstPath);	
			OLogger.log(OLogger.FINE, tmp.toString());        				
		  }
		  return errorHasHappened;
	   }
       

	   try{    	
		  if ( (!Files.isDirectory(src)) && (!Files.isDirectory(dst)) ) 
		  {
			  // src is a file and dst is also a file that may not exist already
			  // no need to create directory at all
              copyFile(src, dst);
			  return errorHasHappened;
		  }
		  else
		  if ( (!Files.isDirectory(src) ) && (Files.isDirectory(dst)) ) 
		  {
			  // src is a file, dst exists and must be a directory, otherwise
			  // you cannot 'write' to it. Copy src to dst/srcFileName.
			  // the final file name under dst is the same as srcFileName
			  tmpSb = new StringBuffer (dst.toString());
			  tmpSb.append(File.separator);
			  tmpSb.append(src.getFileName().toString());
			  copyFile(src, WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString()));
			  return errorHasHappened;
		   }
		 }
		 catch (Throwable e) {
			 // errorOut decides between throwing and returning true; either way nothing more is
			 // copied for this src, since a non-directory src matches neither branch below.
			 errorHasHappened=true;
			 if (errorOut) {
			   RuntimeException re = new RuntimeException(e.getMessage());
			   re.setStackTrace(e.getStackTrace());
			   throw re;
			 }
		 }
		 
		 if ( (Files.isDirectory(src)) && (!Files.isDirectory(dst)) ) 
		 {
		   // src is directory, but dst is not. This is not allowed.	
		   return errorHasHappened;
		 } 
		 else
		 if ( (Files.isDirectory(src)) && (Files.isDirectory(dst)) ) 
		 {
			// src is a directory, dst is a directory
			// for each file / directory in src, e.g. s1:
			// 1. if s1 is a file, then copy == copy s1 as s2 to dst
			// 2. if s1 is a directory, create d2 under dst and then
			//       call copyRecurse(s1, d2)
		   Path tmpF=null;
			try {
			    DirectoryStream<Path> stream = Files.newDirectoryStream(src);
                try{
                	for( Path entry : stream){
                        if (Files.isDirectory(entry)) 
                        {
                            tmpSb = new StringBuffer (dst.toString());
                            tmpSb.append(File.separator);
                            tmpSb.append(entry.getFileName().toString());
                            tmpF = WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString());
                            // An existing directory is reused as is; only a missing one is
                            // created, together with any missing parents.
                            if (Files.exists(tmpF)==false) {
                             // directory does not exist at destination
                                 try{
                                 	Files.createDirectories(tmpF);
                                  }
                                  catch (IOException e) {
                                     // A failed creation stops the walk and reports an error.
                                     return true;
                                 }                            
                            }
                        } 
                        else 
                        {
                            tmpF=dst;
                        }
                    
                        boolean retVal = copyRecurse(entry, tmpF, false, errorOut);
                        errorHasHappened = (errorHasHappened?true:retVal);                                    	
                    }
                }
                finally{
                	if(stream != null){
                		stream.close();
                	}
                }                
            } 
           catch (IOException e) {
        	   OLogger.debug(e.getMessage());
        	   return true;
           }
			
		  return errorHasHappened;
		}

	   return errorHasHappened;
	}

	/**
	 * Walks like copyRecurse but returns nothing: copyFile failures at this level propagate as
	 * RuntimeException, each entry is handled by copyRecurse with errorOut true so a nested
	 * failure also throws, and a subdirectory that cannot be created ends the walk silently.
	 */
	protected static void backupRecurse(Path src, Path dst, boolean debug) throws RuntimeException 
	{
		StringBuffer tmp = new StringBuffer("SystemCall::backupRecurse()");
		StringBuffer tmpSb = null;

		String srcPath = src.toString();	
		String dstPath = dst.toString();
		if (debug) {
			tmp.append(": from ");
			tmp.append(srcPath);
			tmp.append(" to ");
			tmp.append(dstPath);
			OLogger.debug(tmp);
		}

		if ( (!Files.isDirectory(src))  && (!Files.isDirectory(dst)) ) 
		{
		   // src is a file and dst is also a file that may not exist already
		   // no need to create directory at all
		   copyFile(src, dst);
		   return;
		}
		else
		if ( (!Files.isDirectory(src) ) && (Files.isDirectory(dst)) ) 
		{
		   // src is a file, dst exists and must be a directory, otherwise
		   // you cannot 'write' to it. Copy src to dst/srcFileName.
		   // the final file name under dst is the same as srcFileName
		   tmpSb = new StringBuffer (dst.toString());
		   tmpSb.append(File.separator);
		   tmpSb.append(src.getFileName().toString());
		   copyFile(src, WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString()));
		   return;
		 }
		 else
		if ( (Files.isDirectory(src)) && (!Files.isDirectory(dst)) ) 
		{
		  // src is directory, but dst is not. This is not allowed.	
		  return;
		} 
		else
		if ( (Files.isDirectory(src)) && (Files.isDirectory(dst)) ) 
		{
		   // src is a directory, dst is a directory
		   // for each file / directory in src, e.g. s1:
		   // 1. if s1 is a file, then copy == copy s1 as s2 to dst
		   // 2. if s1 is a directory, create d2 under dst and then
		   //       call copyRecurse(s1, d2)
		    DirectoryStream<Path> stream=null;
		    Path tmpF=null;
			try {
				stream = Files.newDirectoryStream(src);
                try{
                	for( Path entry : stream){
                        if (Files.isDirectory(entry)) 
                        {
                            tmpSb = new StringBuffer (dst.toString());
                            tmpSb.append(File.separator);
                            tmpSb.append(entry.getFileName().toString());                        
                            tmpF = WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString());
                            if (Files.exists(tmpF)==false) {
                             // directory does not exist at destination
                                 try{
                                     Files.createDirectories(tmpF);
                                  }
                                  catch (IOException e) {
                                     return;
                                 }                            
                            }
                        }
                        else
                        {
                            tmpF=dst;
                        }
                    
                        copyRecurse(entry, tmpF, false);                                   	
                    }
                }
                finally{
                	if(stream != null){
                		stream.close();
                	}
                }                
            } 
           catch (IOException e) {
        	   OLogger.debug(e.getMessage());
           }
		 }

	}
    
    protected static void deleteRecurse(String oracleHomePath, String cookedPatchID, Path src, boolean debug)
    throws RuntimeException {

     StringBuffer tmp = new StringBuffer("SystemCall::deleteRecurse(): ");
     tmp.append(src.toString());
     if (debug) {
        OLogger.debug(tmp);
     }
     // Normalizing removes "." and ".." segments before the prefix test, so a path cannot climb
     // out of the storage directory through "..".
     String srcPath = src.toAbsolutePath().normalize().toString();

     String patchStorage = OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID);
     Path patchStorateFile = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
     StringBuffer strCheck = new StringBuffer(patchStorateFile.toAbsolutePath().normalize().toString());

     if (debug) {
       tmp = new StringBuffer("SystemCall::deleteRecurse() check if the dir. to be deleted is ");
       tmp.append("a sub-directory of ");
       tmp.append(strCheck.toString());
       OLogger.debug(tmp);
     }

     // The test is a plain string prefix match. With storage /oh/.patch_storage/p1, src
     // /oh/.patch_storage/p1/files/../lib normalizes to /oh/.patch_storage/p1/lib and is deleted,
     // while /oh/lib is left alone and only logged when debug is on.
     if (!srcPath.startsWith(strCheck.toString())) {
        
        // a recursive delete is called outside patch storage dir
        
        // this is coded to prevent accidental disastorous ops

        if (debug) {
            tmp = new StringBuffer("SystemCall::deleteRecurse() is called to delete ");
            tmp.append("some dir. outside OH/.patch_storage/<ID>.  Ignore delete request.");
            OLogger.debug(tmp);
        }
        return;
     }
     /* Ok, the directory to be deleted is inside the patch storage dir under OH,
        continue; */

     deleteRecurse(src, debug);
    }

	/**
	 * Deletes depth first: children go through recursive calls, then the now empty directory
	 * itself; a missing src returns at once. Every I/O failure is only logged, so a child that
	 * cannot be deleted leaves its parent non-empty, the parent's delete then fails and is logged
	 * too, and the caller sees no error.
	 */
	public static void deleteRecurse(Path src, boolean debug) {

		StringBuffer tmp = new StringBuffer("SystemCall::deleteRecurse(): ");
		tmp.append(src.toString());
		if (debug) {
			OLogger.debug(tmp);
		}
		StringBuffer tmpSb = null;

		if (Files.exists(src)==false) {
			return;
		}

		if ( !Files.isDirectory(src)) 
		{
			// just delete the file
			try {
				Files.deleteIfExists(src);
			}
			catch (IOException e) {
				OLogger.debug(e.getMessage());
			}
			return;
		}

		if ( Files.isDirectory(src)) 
		{
			// src is a directory,
			// for each file / directory in src, e.g. s1:
			// 1. if s1 is a file, then delete it
			// 2. if s1 is a directory, then deleteRecurse(src/s1)
			// then no more contents under s1, delete s1
           DirectoryStream<Path> stream = null;   
            try 
            {
                stream = Files.newDirectoryStream(src);
                Path tmpF=null;

                for(Path entry : stream)
                {
                    // The child path is rebuilt as src + separator + name, so it stays relative to
                    // src in the same form the caller passed.
                    tmpSb = new StringBuffer(src.toString());
                    tmpSb.append(File.separator);
                    tmpSb.append(entry.getFileName().toString());

                    tmpF = WrapperFactory.getNioServiceWrapper().getPath(tmpSb.toString());

                    deleteRecurse(tmpF, debug);
                }
            } 
            catch (IOException e) 
            {
                OLogger.debug(e.getMessage());
            }
            finally
            {
                try
                {
                    if(stream != null)
                        stream.close();
                }
                catch(IOException e)
                {
                    OLogger.debug(e.getMessage());
                }
            }                
			try {
				Files.deleteIfExists(src);
			}
			catch (IOException e) {
				OLogger.debug(e.getMessage());
			}
			return;
		}
	}

	/**
	 * Sets the modification time of an existing, writable regular file to the current time and
	 * logs the old and new times; any other path is skipped after the opening debug line, and a
	 * failed update is reported through OLogger.error.
	 */
	protected static void touch(String filePath) {
		StringBuffer buff = new StringBuffer("SystemCall::touch(");
		buff.append(filePath);
		buff.append(")");
		OLogger.debug(buff);

		Path file = WrapperFactory.getNioServiceWrapper().getPath(filePath);
		if (Files.exists(file) && Files.isWritable(file) && Files.isRegularFile(file)  ) {
			FileTime lastModTime = null;
			try {
				lastModTime = Files.getLastModifiedTime(file);
			}
			catch (IOException e1) {
				OLogger.debug(e1.getMessage());       
			}
			Date date = new Date(lastModTime.toMillis()); 
			buff = new StringBuffer(filePath);
			buff.append(" old time: ");
			buff.append(date.toString());
			OLogger.debug(buff);

			long newModTime = System.currentTimeMillis();
			FileTime ft = FileTime.fromMillis(newModTime);
			boolean setTimeResult=true;
			try {
				Files.setLastModifiedTime(file, ft);
			}
			catch (IOException e) {
				setTimeResult = false;
			}
			if (!setTimeResult) {
				OLogger.error("SystemCaller::touch(): Can't change modified time of file" + filePath);
			} else {
				Date newDate = new Date(ft.toMillis()); 
				buff = new StringBuffer(filePath);
				buff.append(" new time: ");
				buff.append(newDate.toString());
				OLogger.debug(buff);
			}
		}
	}

	protected static ExecReturn runArchive(String oracleHomePath, String src, String dst) {

		// Builds "<archive command> -rc <dst> <src>" from OPatchProperty and, on non-Windows when
		// Rules.SystemWrite_continue() allows, runs it through runtimeExec(String). On Windows, or
		// when writes are not permitted, nothing runs and the preset result reports success with
		// code 0.
		boolean cont = Rules.SystemWrite_continue();  
		// cook command, 
		OPatchProperty opp = new OPatchProperty();
		StringBuffer archiveCommand = null;
		try {
			archiveCommand = new StringBuffer (opp.getArchiveCommand());
		}
		catch (Exception e) {}

		archiveCommand.append(" -rc");
		archiveCommand.append(" ");
		archiveCommand.append(dst);
		archiveCommand.append(" ");
		archiveCommand.append(src);

		String cmd = archiveCommand.toString();

        StringBuffer buff = new StringBuffer("SystemCall::runArchive(), set archive command to \"");
		buff.append(cmd);
		buff.append("\"");
		OLogger.debug(buff);
	        OLogger.log(OLogger.FINE, "Executing '" + cmd + "'");  

		// The command is one string, so Runtime.exec splits it on whitespace; src and dst must not
		// contain spaces to stay single arguments.
		String[] cmds = {cmd};
		ExecReturn ret = new ExecReturn(cmds);

		if (OPatchEnv.isWindows()) {
			StringBuffer winCmd = new StringBuffer("SystemCall::runArchive() on Windows: skip invoking \"");
            winCmd.append(buff.toString());
            winCmd.append("\"");
            OLogger.debug(winCmd);
            return ret;
		}

		// now the real call if permitted

		if (cont) {
		   try {
			  buff = new StringBuffer("SystemCall::runArchive() on Unix, invoking \"");
              buff.append(cmd);
			  buff.append("\"");
			  OLogger.debug(buff);

			  ret = runtimeExec(cmd);
		   }
		   catch (RuntimeException e) {
			  throw e;
		   }
		} 
		else 
		{
            buff = new StringBuffer("REPORT: skip invoking \"");
            buff.append (cmd);
            buff.append ("\"");
            OLogger.log(OLogger.FINEST, buff.toString()); 
		} 

		return ret;
	}

	protected static ExecReturn runMake(StdoutStatus caller, String makeCmd, String runDirPath) throws RuntimeException {

		// Runs makeCmd as one whitespace-split string in runDirPath and passes the result to
		// caller.printStdout. When writes are not permitted it logs a REPORT line at FINEST and
		// returns a success result without running anything or calling printStdout.
		boolean cont = Rules.SystemWrite_continue();  

		StringBuffer buff = new StringBuffer("SystemCall::runMake(): \"");
        buff.append(makeCmd);
		buff.append("\" under \"");
		buff.append(runDirPath);
		buff.append("\"");
		OLogger.debug(buff);

		String[] cmds = new String[1];
		cmds[0] = makeCmd;
		ExecReturn ret = new ExecReturn(cmds);

		OLogger.debug(buff);

		// now the real call if permitted
		if (cont) 
		{
		   try {
			  ret = runtimeExec(cmds, runDirPath);
			  caller.printStdout(ret);
		   }
		   catch (RuntimeException e) {
			  throw e;
		   }			
		}
		else 
		{
            buff = new StringBuffer("REPORT: skip invoking \"");
            buff.append (makeCmd);
            buff.append ("\"");
            OLogger.log(OLogger.FINEST, buff.toString()); 
		} 

		return ret;
	}

	/** 
	* runs patchgen
	*/ 
	protected static ExecReturn runPatchGen(String patchgenCmd) {

		
		// Like runMake but in this process's current directory and without printing; when writes
		// are not permitted the preset success result is returned.
		boolean cont = Rules.SystemWrite_continue();
		
		StringBuffer buff = new StringBuffer("SystemCall::runPatchGen(): \"");
        buff.append(patchgenCmd);
		buff.append("\"");
		OLogger.debug(buff);

		String[] cmds = new String[1];
		cmds[0] = patchgenCmd.toString();
		ExecReturn ret = new ExecReturn(cmds);

		OLogger.debug(buff);

		// now the real call if permitted
		if (cont) {
		   try {
			  ret = runtimeExec(patchgenCmd.toString());
		   }
		   catch (RuntimeException e) {
			  throw e;
		   }			
		}
		else 
		{
            buff = new StringBuffer("REPORT: skip invoking \"");
            buff.append (patchgenCmd.toString());
            buff.append ("\"");
            OLogger.log(OLogger.FINEST, buff.toString());
		} 

		return ret;
	}

	/**
	 * Returns false, changing nothing, when the file already exists; otherwise creates missing
	 * parent directories and the file and returns true. filePath needs a parent component, since
	 * getParent() is dereferenced before any check. The directory error thrown inside is caught by
	 * the outer handler and, like any other failure, rethrown as a RuntimeException with the cause
	 * attached.
	 */
	public static boolean createNewFile(String filePath) throws RuntimeException{
		Path newFile = WrapperFactory.getNioServiceWrapper().getPath(filePath);
		String parentDirName = newFile.getParent().toString();
		Path parentFile = WrapperFactory.getNioServiceWrapper().getPath(parentDirName);
		if (!Files.exists(newFile)) {
		  try {
			if (!Files.exists(parentFile)) {
				boolean ok = true;
				try{
					Files.createDirectories(parentFile);
				}
				catch (Exception e){
					ok = false;
				}
				
				if(ok == false) {
					StringBuffer buff = new StringBuffer("SystemCall::createNewFile(String) cannot mkdirs on ");
					buff.append(parentFile);
					OLogger.debug(buff);
					throw new RuntimeException(buff.toString());
				}
			}
				Files.createFile(newFile);			  
		  }
		  catch (Exception e){
			  StringBuffer buff = new StringBuffer("SystemCall::createNewFile(String) failed to create file  ");
			  buff.append(filePath);
			  OLogger.debug(buff);
			  throw new RuntimeException(buff.toString(), e);
		  }
		  return true;
		} 
		else {
		   return false;   
		}
	  }

	public static boolean isClusterwareUp(String oracleHomePath){
		// Checks the local stack without naming a node.
		return isClusterwareUp(oracleHomePath, null);
	}

	public static boolean isClusterwareUp(String oracleHomePath, String nodeName){
		boolean isUp = false;
		// Runs <home>/CRS_STACK_CHECK_COMMAND, adding "-n <node>" when a node is named, and
		// reports up only when the exit code is 0 and stdout contains every string in
		// CRS_STACK_UP_MSGS; one missing message or a non-zero code gives false.
		String crsCmd = oracleHomePath + File.separator + StringResource.CRS_STACK_CHECK_COMMAND;
		if (nodeName != null) {
			crsCmd += " -n " + nodeName;
		}
		ExecReturn rt = runtimeExec(crsCmd);
		if (rt.isOK()){

			String msg = rt.getNormalMessage();
			boolean all = true;
			for (int i = 0; i < StringResource.CRS_STACK_UP_MSGS.length; i++){
				if (!msg.contains(StringResource.CRS_STACK_UP_MSGS[i]))
					all = false;
			}
			if(all){ // All crs stacks are up
				isUp = true;
			}
		}
		return isUp;
	}


	public static boolean isDatabaseUp(String oracleHomePath, String nodeName) {
		boolean isUp = false;
		String stfile = oracleHomePath + File.separator + StringResource.HOME_STATUS_FILE;
		Path statf = WrapperFactory.getNioServiceWrapper().getPath(stfile);
		// Removes a status file left from an earlier run before the command is told to write to
		// that path with -s; a failed delete is only logged.
		if (Files.exists(statf) ) {
			try 
		  {
				 Files.delete(statf);
			}
			catch (IOException e) {
                OLogger.debug(e.getMessage());
			}
		}
		String srvctlCmd = oracleHomePath + File.separator + StringResource.HOME_STATUS_COMMAND;
		// The node option is added only for a non-null, non-empty name.
		if (nodeName != null && !nodeName.equals(""))
		  srvctlCmd += " -o " + oracleHomePath + " -s " + stfile + " -n " + nodeName;
		else
		  srvctlCmd += " -o " + oracleHomePath + " -s " + stfile;

		String[] cmds = new String[1];
		cmds[0] = srvctlCmd;
		String[] env = new String[1];
		env[0] = "ORACLE_HOME=" + oracleHomePath;

		// The single env entry passes through runtimeExec's environment handling, which also sets
		// it through OUIReplacer before the process starts.
		ExecReturn rt = runtimeExec(cmds, env, null, null, false);
		// When databases are down, srvctl returns success, but stdout
		// is empty.
		if (rt.isOK() && !rt.getNormalMessage().equals("")) {
			isUp = true;
		}
		return isUp;		
	}

	/**
	 * Treats the instance as up when the exit code is 0 and stdout lacks the phrase "not running",
	 * so any other stdout, even empty, counts as up; a non-zero code is logged at debug level and
	 * gives false.
	 */
	public static boolean isDBInstanceUp(String oracleHome, String dbname, String nodename)
	{
	  boolean up=false;
	  ExecReturn ret;
	  StringBuffer command = new StringBuffer(oracleHome);

	  command.append(File.separator).append(StringResource.INSTANCE_STATUS_COMMAND);
	  command.append(" -db ").append(dbname);
	  command.append(" -node ").append(nodename);

	  String[] cmds = new String[1];
	  cmds[0] = command.toString();
	  String[] env = new String[1];
	  env[0] = "ORACLE_HOME=" + oracleHome;

	  ret = runtimeExec(cmds, env, null, null, false);

	  if ( ret.isOK() )
	  {
		int index = ret.getNormalMessage().indexOf("not running");

		if (index < 0)
		{
		  up=true;
		}
	  }
	  else
	  {
		OLogger.debug("ERROR: " + ret.getErrorMessage());
	  }

	   return up;
	}
	
	public static  void setOPatchLogOutput(boolean value)
	{
		// Writes a static field of ReaderThread, so the setting is shared by every later command
		// run in this JVM.
		ReaderThread.printOnLog = value;
	}

	public static  void setConsoleOutput(boolean value)
	{
		// Also a static ReaderThread field, shared the same way as the log flag above.
		ReaderThread.printConsole = value;
	}

	// break the hard link of a file by replacing it with a copy of itself
	public static void breakHardLink(Path srcFile)
	{
		//copy file to a temp file, delete orginal file, then rename temp to orginal file
		Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(srcFile.toAbsolutePath().toString() + ".hltemp");
		copyFile(srcFile, dstFile);
		try {
			Files.deleteIfExists(srcFile);
			Files.move(dstFile, srcFile);	
		}
		catch (IOException e) {
			OLogger.debug(e.getMessage());
		}
	}	
}
