package oracle.opatch;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.ccr.collector.install.ConfigResponse;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixFileOps;
import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * Helpers for platform, environment and file operations that delegate to the OUI libraries.
 */
public class OUIReplacer
{

	/** 
	 * Platform helpers delegating to OiixPlatform.
	 */
	public static class Platform 
	{
		// for Unix platform
		public static final int LINUX = 46;
		/**
		 * Only LINUX and AIX get a named value here; getCurrentPlatform returns whatever id
		 * OiixPlatform reports, so callers compare against these constants.
		 */
		public static final int AIX   = 610;
		public static final int SEQUENT = 198;
        public static final int LINUX_PPC = 227;
		public static final int UNKNOWN = 0;

		/**
		 * This methods returns the name of the Platform-specific directory 
		 * that should be present in the AnyPlatform directories if the platform
		 * name starts and finishes with AnyPlatform
		 * ex. GenericUnix for UnixAnyPlatform
		 * For other platforms, it returns the value returned by  getCurrentPlatformOSName
		 **/
		public static String getCurrentPlatformDirectoryName()
		{
			return OiixPlatform.getCurrentPlatformDirectoryName();
		}


		/**
		 * This method returns the Platform ID that corresponds to the platform
		 **/
		public static int getCurrentPlatform()
		{
			  int  id = 0;
			  // With the system property OPatch.SA_HOME set to "true", no platform lookup is made
			  // and 0 (UNKNOWN) is returned.
			  if ( !Boolean.getBoolean ("OPatch.SA_HOME") )
			  {
			    id = OiixPlatform.getCurrentPlatform();
			  }
			  return id;
		}

		/**
		 * Returns a Vector of String representing the List of
		 * supported platforms for the presently running patch
		 **/
		public static Vector getCurrentPlatformVector()
		{
			return OiixPlatform.getCurrentPlatformVector();
		}

		/**
		 * Returns the OS platform name which would be the generic-platform
		 **/
		public static String getCurrentPlatformOSName()
		{
			return OiixPlatform.getCurrentPlatformOSName();
		}

	}


	/**
	 * Writes the env script from StringResource to filePath, runs it with sh or cmd, and loads its
	 * output into OPatchEnv as properties. Every failure is logged and the method returns without
	 * changing OPatchEnv.
	 */
	protected static void runEnvScript(String filePath)
	{

		StringBuffer buffer     = null;      // generic string buffer
		BufferedWriter fileWriter     = null;      // file for script
		PrintWriter  printWriter  = null;      // Print Writer for the file
		SystemCall.ExecReturn ret       = null;      // script exec return value
		String       checkStr   = null;      // output of the script

		Path file = null;
		buffer = new StringBuffer ("OUIReplacer::runEnvScript() called");
		OLogger.debug (buffer);
		try
		{
		
			file = WrapperFactory.getNioServiceWrapper().getPath(filePath);
		
			// From here on filePath is absolute, so log messages and the command line name the
			// resolved file.
			filePath = file.toFile().getAbsolutePath().toString();
			
			// An existing file is kept and then truncated by newBufferedWriter, so stale content
			// never gets run.
			if (!Files.exists(file))
				Files.createFile(file);
		} catch (IOException e) {
			buffer = new StringBuffer ("cannot create file : " + filePath);
			OLogger.printlnOnLog (OLogger.INFO, buffer.toString());
			OLogger.printStackTrace(e);
			return;
		}

		try {
			fileWriter = Files.newBufferedWriter(file,Charset.forName("UTF-8"));
			printWriter = new PrintWriter (fileWriter);
		} catch (IOException e) {
			buffer = new StringBuffer("cannot write script to file : " + filePath);
			OLogger.printlnOnLog (OLogger.INFO, buffer.toString());
			OLogger.printStackTrace(e);
			return;
		}

		// Construct the File(Script) for Env
		printWriter.println(StringResource.getEnvScriptString());
		// The file must be flushed and closed before it is executed, or the shell could read a
		// partial script.
		printWriter.flush();

		try {
			fileWriter.close();
		} catch (IOException e1) {
			buffer = new StringBuffer ("cannot close the file : " + filePath);
			OLogger.printlnOnLog (OLogger.INFO, buffer.toString() );
			OLogger.printStackTrace(e1);
		}
		// run the script
		if (!OPatchEnv.isWindows())
		{
			// The script is passed to sh, so it needs no execute bit.
			ret = SystemCall.runtimeExec("sh " + filePath );
		}
		else
		{
			// The path is quoted so that a path with spaces reaches cmd as one argument.
			ret = SystemCall.runtimeExec("cmd /C \""+ filePath + "\"");
		}

		if ( !ret.isOK() )
		{
			buffer = new StringBuffer("Failure in script execution,  Message reported :");
			buffer.append("\n");
			buffer.append(ret.getErrorMessage());
			OLogger.printlnOnLog (OLogger.INFO, buffer.toString() );
			return;
		}

		checkStr = ret.getNormalMessage();
		if ( checkStr != null )
		{
			// Properties.load treats ':' and whitespace as key/value separators and '\' as an
			// escape. Escaping them keeps values such as Windows paths intact, for example
			// "PATH=C:\x" becomes "PATH=C\:\\x", which loads back as "C:\x".
			String envStr = makeStringCompatible(checkStr);

			// setKeyValue returns null if loading fails, and that null is passed on to setEnvInfo.
			Properties props = setKeyValue(envStr);
			OPatchEnv.setEnvInfo(props);
		}
	}


	/**
	 * Puts a backslash before every ':', '\', space and tab. Lines and '=' are left alone, so "K=a
	 * b" loads as key K with value "a b".
	 */
	private static String makeStringCompatible(String input)
	{
		char       chars []  = null;
		int             count  = 0;
		LinkedList list   = new LinkedList();
		Character   newChar = null;
		Character   c       = null;
		StringBuffer newString = null;

		chars = new char[input.length()];
        input.getChars(0, input.length(), chars,  0);

		for ( count = 0;( count < input.length());count++)
		{
			if ( (chars[count] == ':') ||
					(chars[count] == '\\')||
					(chars[count] == ' ')||
					(chars[count] == '\t'))
			{
				newChar = new Character ('\\');
				list.add(newChar);
			}
			c = new Character (chars[count]);
			list.add(c);
		}

		//create the string back again
		newString = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			c = (Character)list.get(i);
			newString.append(c.toString());
		}

		return newString.toString();
	}

	private static Properties setKeyValue(String input)
	{
		StringBuffer buffer = null;
		Properties    props  = new Properties();
		InputStream inStream = null;
		buffer = new StringBuffer("OUIReplacer::setKeyValue() called");
		OLogger.debug ( buffer );
		try
		{
			// This uses the platform default charset, while Properties.load reads ISO-8859-1.
			// Characters outside Latin-1 may change along the way.
			inStream = new ByteArrayInputStream(input.getBytes());
			props.load(inStream);
			return props;
		} catch (IOException e) {
			buffer = new StringBuffer("cannot load key-value pairs from the given input string");
			OLogger.debug ( buffer );
			buffer.append("\n");
			buffer.append("STRING is : ");
			buffer.append(input);
			OLogger.printlnOnLog (OLogger.INFO, buffer.toString() );
			return null;
		}
	}

	/**
	 * This method returns the environment variable specified by varName
	 * @param varName the name of the system environment variable
	 * @return the value of the environment variable
	 */
	public static String getEnv(String varName)
	{
		return OiixEnvironmentOps.getEnv(varName);
	}

	/**
	 * This method sets the environment variable specified by varName
	 * @param varName the name of the system environment variable
	 * @param varValue the value of the environment variable
	 */
	public static void setEnv(String varName, String varValue)
	{
		OiixEnvironmentOps.setEnv(varName, varValue);
	}

	/**
	 * This method sets the environment variable specified by varName
	 * @param varName the name of the system environment variable
	 * @param varValue the value of the environment variable
	 * @param append if true, varValue is appended to the existing variable and then set.
	 */
	public static void setEnv(String varName, String varValue, boolean append)
	{
		if( append == true )
		{
			// On Unix this gives "PATH=/a:/b". When there is no existing value the result still
			// starts with the separator, for example ":/b".
			final String separator = System.getProperty("path.separator");
			final String existingValue = getEnv(varName);
			StringBuffer newValue = new StringBuffer();
			if ( existingValue != null && !existingValue.trim().equals("") )
			{
				newValue.append(existingValue);
	}
			newValue.append(separator);
			newValue.append(varValue);
			varValue = newValue.toString();
		}
		setEnv(varName, varValue);
	}

	/**
	 * Returns true only if every char is one of r w x - s t S T d. An empty string passes.
	 */
	private static boolean checkStrForPermission(String input)
	{
		char       chars []  = null;
		int             count  = 0;
		Character   c       = null;

		chars = new char[input.length()];
        input.getChars(0, input.length(), chars,  0);

		for(count = 0; count < input.length(); count++)
		{

			if ( (chars[count] != 'r') &&
					(chars[count] != 'w') &&
					(chars[count] != 'x') &&
					(chars[count] != '-') &&
					(chars[count] != 's') &&
					(chars[count] != 't') &&
					(chars[count] != 'S') &&
					(chars[count] != 'T') &&
					(chars[count] != 'd') )
				return false;
		}

		return true;
	}

	/**
	 * Turns an ls-style string into an int mode. Char 0 (the type) is skipped and the rest is read
	 * in groups of three. For "-rwsr-x---" the groups give 7,5,0 and setuid adds 4 to the special
	 * digit, so the octal value is "4750", which is 2536 in decimal.
	 */
	private static int getPermValue(String input)
	{
		int    perm  = 0;
		int    specialPerm = 0;
		int    count        = 0;
		StringBuffer permDigits = new StringBuffer("");
		StringBuffer permString = new StringBuffer("");
		int charsInGroup   = 0;
		int groupIndex     = 0;
		char   []      chars  = null;
		Character      c      = null;

		chars    = new char[input.length()];
        input.getChars(0, input.length(), chars,  0);

		for(count = 0; count < input.length(); count++)
		{
            if ( count == 0 )
                continue;   // not considering the chars[0] in the group
			// groupIndex 1, 2 and 3 are owner, group and other. Their special bits weigh 4
			// (setuid), 2 (setgid) and 1 (sticky).
			if ( charsInGroup == 0 )
			{
				groupIndex++;
			}
			charsInGroup++;

			if (chars[count] == 'r')
			{
				perm +=  4;
			}
			if (chars[count] == 'w')
			{
				perm +=  2;
			}
			if (chars[count] == 'x')
			{
				perm +=  1;
			}
			// special bits (setuid, setgid, sticky) form the leading octal digit
			if ( chars[count] == 's' || chars[count] == 't' ||
				chars[count] == 'S' || chars[count] == 'T'  )
			{
				switch (groupIndex)
				{
				case 1:
					specialPerm += 4;
					break;
				case 2:
					specialPerm += 2;
					break;
				case 3:
					specialPerm += 1;
					break;
				default:
					// do nothing
					break;
				}
			}
			// A trailing group with fewer than three chars never appends a digit, so its bits are
			// dropped.
			if ( charsInGroup == 3 )
			{
				permDigits.append(new Integer(perm).toString());
				charsInGroup = 0;
				perm = 0;
			}
		}

		permString.append(new Integer(specialPerm).toString());
		permString.append(permDigits);
		try {
			// Parsing fails only if a digit is 8 or more, which happens when a group repeats
			// letters, for example "rrr" gives 12. In that case the fallback is 0755.
			perm = Integer.parseInt ( permString.toString() , 8 );
		}
		catch (NumberFormatException ne)
		{
			OLogger.printlnOnLog(OLogger.INFO,
					"Permission derived from OUIReplacer::getPermValue() is : " + permString);
			OLogger.printStackTrace(ne);
			OLogger.printlnOnLog(OLogger.INFO,
			"Returning file permission as 755");
			perm = 0755;
		}
		return perm;
	}

	
	/**
	 * @param   fileName  of the file
	 *
	 * @return  returns an int which specifies the permission
	 *
	 **/
	public static int getPermission ( String fileName )
	{
		return OiixFileOps.getPermission ( fileName );
	}

	/**
	 * Get file owner info by call "ls -l filename". 
	 * The 3rd parameter will be the file owner.
	 * 
	 * for example 
	 * 
	 * ls -l unzip
	 * rwsrwxr-x   1 oracle oinstall  153064 Jan 29 02:30 unzip
	 * For the above line, oracle is returned as the file user name
     * @param   fileName  of the file
	 *
	 * @return file user name
	 *
	 **/
	public static String getFileOwnerInfo( String fileName )
	{
		// The empty string is the answer for null input, a missing file or a failed ls. Callers
		// test for "", not null.
		String   retFileUserInfo = "";
		SystemCall.ExecReturn ret                   = null;
		String              listCmd               =  "";
		if(fileName == null)
		{
			OLogger.printlnOnLog("getFileOwnerInfo() gets fileName=null. Returning empty string to caller");
			return retFileUserInfo;
		}
		Path tp = WrapperFactory.getNioServiceWrapper().getPath(fileName);
		if (!Files.exists(tp)) {
			OLogger.printlnOnLog(MessageFormat.format(
					"getFileOwnerInfo() fileName={0} is not existed. Returning empty string to caller",
					fileName));
			return retFileUserInfo;
		}
		// For a directory, ls -d lists the directory entry itself and not its contents.
		if (Files.isDirectory(tp))
			listCmd = "ls -dl";
		else
			listCmd = "ls -l";

		// fileName is joined into the command unquoted, so a name with spaces splits into several
		// arguments.
		ret = SystemCall.runtimeExec( listCmd + " " + fileName );

		if ( !ret.isOK() )
		{
			StringBuffer buffer = new StringBuffer("Failure in script execution,  Message reported :");
			buffer.append("\n");
			buffer.append(ret.getErrorMessage());
			boolean calledFromOUI = Boolean.getBoolean("oracle.opatch.opatchprereq.calledFromOUI");
			if (!calledFromOUI) {
				OLogger.printlnOnLog (OLogger.INFO, buffer.toString() );
				OLogger.printlnOnLog (OLogger.INFO, new StringBuffer("FileName is : " + fileName).toString() );
			} else {
				OLogger.justlog (OLogger.INFO, buffer.toString() );
				OLogger.justlog (OLogger.INFO, new StringBuffer("FileName is : " + fileName).toString() );
			}
			return retFileUserInfo;
		}
		else
		{
			/**
			 * 0) drwsr-sr--     6 oracle   oinstall       4096 Feb 23 16:05               OPatch
             * 1) drwxr-xr-x     9 oracle   oinstall       4096 Mar 15  2012               oracle.oiaas.core.base_11.1
			 * 2) -rwsr-sr--     6 oracle   oinstall   60561831 Mar 14  2012               oracle_common_11_1_1_5_0-2011_09_16_21_36_30-linux-x86_64-01_63.jar
			 * 3) lrwxr-xr-x     9 oracle   oinstall          4 Mar 15  2012               seems a symbolic link, name becomes OPatch -> ./OPatch/121/patch/12.1.0.0.2/2022923
			 * 4) -r-rwsr-sr--     6 oracle   oinstall   60561831 Mar 14  2012
			 * 5) Days and Time, Mar 12 2013 . these fields can get certain format of date, can cause token is more. So I take token 2 (which start with 0)
			 **/
			StringTokenizer strTok = new StringTokenizer( ret.getNormalMessage(), " ");
			String   curStr = "";
			int i = 0;
			while( strTok.hasMoreTokens() )
			{
				curStr = strTok.nextToken();
				// when i==2, should be file owner, but not empty
				if ((i == 2) && (curStr != null)){
					retFileUserInfo = curStr;
				}
				i++;
			}

			return retFileUserInfo;
		}
	}

	/**
	 * Returns whether the current user can write fileName. It checks the owner, group or other
	 * bits of getPermission, depending on how the user relates to the owner and group. A failed
	 * user or group lookup throws a RuntimeException.
	 */
	public static boolean canWriteForHpPlatform(String fileName) {
		int         filePrem = 0755;
		String   fileGroupName = "";
		String   curGroupName = "";
		String   curUserName = "";
		SystemCall.ExecReturn ret                   = null;

		filePrem = getPermission( fileName );
		String fileUserName = getFileOwnerInfo(fileName);
		try {
			// 1. look up the groups of the file user and the current user.
			if (!fileUserName.equals("")) {
			fileGroupName = OiixEnvironmentOps.ssgetCurrentActiveUserGroupux(fileUserName);
			}
			curUserName = OiixEnvironmentOps.ssgetUidNameux();
			if( !curUserName.equals("") ){
				curGroupName = OiixEnvironmentOps.ssgetCurrentActiveUserGroupux(curUserName);
			}
		} catch (Exception e) {
			throw new RuntimeException("Error in get the current active user info.", e);
		}
		if (!fileUserName.equals("") && !curUserName.equals("")
			&& (fileUserName.equals(curUserName))) {
			// if file user is same as current user:
			int temp = filePrem / 64;
			temp = temp % 8;
			//2(write) or 3(read/write) or 6 and above(w/r/x)
			if (temp == 2 || temp == 3 || temp >= 6) {
				return true;
			}
		}else if(!fileGroupName.equals("") && !curGroupName.equals("") && fileGroupName.equals(curGroupName)) {
			//if file user is not same as current user, But the group is same:
			int  remaining = filePrem % 64;
			remaining = remaining * 8;
			int temp = remaining / 64;
			//2(write) or 3(read/write) or 6 and above(w/r/x)
			if (temp == 2 || temp == 3 || temp >= 6) {
				return true;
			}
		}
		else {
			//if file user is not same as current user, And the group is not same:
			int remaining = filePrem % 8;
			remaining = remaining * 8;
			// (x*8) / 8 gives back the 'other' digit x.
			int temp = remaining / 8;
			//2(write) or 3(read/write) or 6 and above(w/r/x)
			if (temp == 2 || temp == 3 || temp >= 6) {
				return true;
			}
		}
		//0(no-permission) or 1 (execute) or 4(read) or 5(read/execute)
		return false;
	}
	
	/**
	 * @param   fileName  the name of the file whose 
	 *                    permissions are to be changed
	 * @param   prem      an octal int specifying permission(ex. 0755 = rwx rx rx)
	 *
	 **/
	public static void changePermission(String fileName, 
			                            int    prem)
	{
		OiixFileOps.changePermission( fileName, prem );
	}
	
	
	/**
	 * <b>method to set the permission of a file on unix.</b>
	 * @param fileName the name of the file on which permissions should be set.
	 * @param sPerm    the permissions string (ex: rwx rw- rw-);
	 * @throws RuntimeException if the permissions could not be set.
	 **/
	public static void setPermission(String fileName, String sPerm)
	{
		try
		{
			OiixFileOps.setPermissions(fileName, sPerm);
		}
		catch(IOException ioException)
		{
			 // The IOException is wrapped so callers need no checked exception. Its stack trace is
			 // copied onto the wrapper.
			 RuntimeException re = new RuntimeException(ioException);
		       re.setStackTrace(ioException.getStackTrace());
			   throw re;
		}
	}

	/**
	 * @param    resFileLocation  The location of the response file
	 * @param    topLvlDir        The location of the top level directory   
	 * 
	 * @throws   Exception 
	 **/
	public static void createResponseFile(String resFileLocation, String topLvlDir) throws Exception
	{
		StringBuffer buffer = null;

		// Write the debug trace log
		buffer = new StringBuffer("OUIReplacer::createResponseFile()");
		OLogger.debug(buffer);

		// Construct the response file
		try 
		{

			ConfigResponse.createResponseFile(resFileLocation, topLvlDir);

			// Write a separate line to the console
			OLogger.println("\n");
		} catch (Exception e)
		{
			throw e;
		}
		catch (Throwable t) 
		{
			OLogger.printStackTrace(t);
			// Non-Exception throwables such as Errors are logged and rethrown as a plain Exception
			// with only their message, so the original type is lost.
			throw new Exception(t.getMessage());
		}  
	}

	/**
	 * Returns is the current shell has a root access.
	 *
	 * @params oracleHomePath: the path to the oracle home.
	 * @returns true if running as a super user, false otherwise.
	 **/
	public static boolean isRootAccess(String oracleHomePath) throws Exception
	{
		// On Windows the result is always false and no native call is made.
		if ( OPatchEnv.isWindows() )
		{ // the native uid lookup is not used on Windows
			return false;
		}
		else
		{
			int rootCheck = -1;
			try
			{
				rootCheck = OiixEnvironmentOps.ssgetUidux();
				if ( rootCheck == 0 )
				{
					return true;
				}
				return false;
			}
			catch (Exception exception)
			{
				RuntimeException rte = new RuntimeException(exception.getMessage());
				rte.setStackTrace(exception.getStackTrace());
   			    throw rte;
			}
			catch(java.lang.UnsatisfiedLinkError ule)
			{
                // UnsatisfiedLinkError means the native uid library did not load. It is printed to
                // stderr and rethrown unchecked.
                ule.printStackTrace();
				RuntimeException rte = new RuntimeException(ule.getMessage());
				rte.setStackTrace(ule.getStackTrace());
   			    throw rte;
			}
		}
	}

	/**
	 * create a symbolic link between simlink and location
	 */
	public static void createSimlink(String location, String simlink)
		throws RuntimeException
	{
		StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append("OUIReplacer::createSimlink()");
		msgBuffer.append(": create simlink ");
		msgBuffer.append(simlink);
		msgBuffer.append(" to ");
		msgBuffer.append(location);
		OLogger.debug(msgBuffer);
		try
		{
			OiixFileOps.createLink(location, simlink);
		}
		catch (Exception e)                // if the try block failed
		{
			RuntimeException re = new RuntimeException(e);
			msgBuffer = new StringBuffer();
			msgBuffer.append("OUIReplacer::createSimlink() failed, ");
			msgBuffer.append(e.getMessage());
			OLogger.debug(msgBuffer);
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
	}

}
