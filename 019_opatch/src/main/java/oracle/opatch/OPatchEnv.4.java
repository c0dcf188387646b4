package oracle.opatch;
import java.nio.file.Files;
import java.nio.file.Path;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 *  OPatchEnv class manages OPatch's work environment, such as oracle home
 *  location.
 *
 */
public class OPatchEnv
{
    /**
     * All state in this class is static and shared across the JVM. A value stays until a setter
     * overwrites it. The four oracle home fields start as "" rather than null.
     */
    private static String envOracleHome = "";
    private static String cmdOracleHome = "";
    private static String rspOracleHome = "";
    private static String oracleHome = "";
    /**
     * Read once when the class is initialized. getOSName returns this snapshot.
     */
    private static String osName = System.getProperties().getProperty("os.name");
    /**
     * null means the inventory pointer has not been resolved yet. After setInvPtrLoc runs it is
     * either "" or a path that existed and was readable at that moment.
     */
    private static String oraInstLoc = null;
    /**
     * No default, so this is null until setSessionType is called.
     */
    private static String sessionType;

    private  static boolean help              = false;
    private  static boolean fmwHelp = false;
    private  static String  jreLoc;
    private  static String	ignorePrereq;

    private  static boolean jreOptionSpecified = false;
    private  static boolean ignorePrereqSpecified = false;

    private  static String  jdkLoc;


    private  static boolean verbose            = false;
    private  static boolean silent              = false;
    private  static String oopStartMode = null;
    private  static boolean oopStatus = false;
    private  static int delay = 0;
    private  static int retry;
    private  static boolean force             = false;
    private  static boolean force_conflict  = false;
    private  static boolean optimize = false;
    private  static boolean nonrollbackable = false;
    private  static boolean ohInstanceUp    = false;

    private  static boolean continueOnPrereqFailure = false;

    // flag that indicates whether user passed
    // -invPtrLoc as an option.
    private static boolean invPtrLocSpecified = false;
    private  static boolean local = false;
    private  static boolean noPreScriptOpt    = false;
    private  static boolean noPostScriptOpt    = false;
    private  static String  preopt;
    private  static String  initopt;
    private  static String  postopt;


    private  static String  patchloc          = null;
    private  static String lsInvRegExpression;

    // cooked patch id
    private  static String cookedPatchID;


     private  static boolean version_all             = false;
     private  static String version_v2c;
     private  static String version_ohs[];


     private  static boolean lsinv_all              	  = false;
     private  static boolean lsinv_detail             = false;
     private  static boolean lsinv_xml     			  = false;
     private  static boolean xmlCompare               = false;
     private  static String  lsinv_xml_loc;
     private  static String  xmlCompare_loc1;
     private  static String  xmlCompare_loc2;
     private  static boolean lsinv_patch              = false;
     private  static String  lsinv_patch_order;
     private  static boolean lsinv_patch_id           = false;
     private  static String  lsinv_patch_id_order;
     private  static boolean lsinv_last_update        = false;
     private  static boolean lsinv_inactive	      = false;
     private  static String  lsinv_bug_order;
     private  static boolean lsinv_match = false;
     private static boolean report = false;

     private static boolean util_all = false;
	private static boolean isSrvmUtil =false;
     private static String  lsp_queryfile             = null;
     private static boolean lsp_Required;
     private static boolean lsp_Verified              = false;
     private static boolean lsp_bugs                  = false;
     private static boolean all_Subpatches            = false;

	private static String activeCompositeID;
	/**
	 * 0 until setPatchFormat stores another value.
	 */
	private static int    patchFormat = 0;
    private static String  compositeXMLPath;

    private static boolean noBugSuperSet = false;
    private static boolean skipSubset = false;
    private static boolean skipDuplicate = false;
    private static boolean ignoreConflict = false;
    private static boolean ignoreMissingComponent = false;
    private static boolean groupByDate = false;
    private static String[] patchIDs;

     /**
      * false until setInvExists is called.
      */
     private static boolean inventoryExists;

     // -nastaging dir.
     private static String nApplyBaseDir;

     private static String userSpecifiedInvPtrLoc; // specified by the user

     /**
      * null until setPi stores an array. The array is held by reference.
      */
     static private OneOffEntry[] pi = null;

    public static String getSessionType() {
		return sessionType;
	}

	

	public static void setSessionType(String sessionType) {
		OPatchEnv.sessionType = sessionType;
	}



	/**
      * Is inventory okay.
      */
     protected static boolean isInvExists()
     {
          return inventoryExists;
     }



     /**
      * Only this setter changes the flag. isInvExists reports whatever was last stored.
      */
     public static void setInvExists(boolean value) {
		inventoryExists=value;
	}



	protected static String getJdkLoc()
     {
          return jdkLoc;
     }



     protected static boolean isJdkOptionSpecified()
     {
          // Requires jdkLoc to be non-null. It is true for any non-empty value, even one whose bin
          // holds no jar command.
          return !(jdkLoc.equals(""))?true:false;
     }



     /**
      * Returns "" when jdkLoc is null or empty, or when the built path does not exist. Otherwise
      * it returns the absolute path. The platform suffix is appended to jdkLoc directly, with no
      * separator inserted here.
      */
     protected static String getJarCommandLoc()
     {
		  if(jdkLoc== null || jdkLoc.equals(""))
	  		  return "";
          StringBuffer cmd = new StringBuffer(jdkLoc);

          if( isWindows() )
          {
               cmd.append(StringResource.JDK_BIN_JAR_CMD_WINDOWS);
          }
          else                // UNIX, LINUX
          {
               cmd.append(StringResource.JDK_BIN_JAR_CMD_UNIX);
          }

          Path f = WrapperFactory.getNioServiceWrapper().getPath(cmd.toString());

          if( Files.exists(f) )
          {
               return f.toAbsolutePath().toString();
          }
		  return "";

     }

		/**
		 * Assuming the base_dir contains a jar command in it's jdkloc/bin, this will return True
		 */
		protected static boolean isJarCommandAvailable(String baseDir)
		{
			// Checks only that the path exists, not that it can be executed.
			if(baseDir==null)
				return false;
			StringBuffer jar = new StringBuffer( baseDir);
			if( isWindows() )
			{
				jar.append(StringResource.JDK_BIN_JAR_CMD_WINDOWS);
			}
			else                // UNIX, LINUX
			{
				jar.append(StringResource.JDK_BIN_JAR_CMD_UNIX);
			}
			Path f = WrapperFactory.getNioServiceWrapper().getPath(jar.toString());

            if( Files.exists(f) )
			{
	            return true;
			}
			return false;
		}

     /**
      * False when getJarCommand throws, returns null or returns "". The jar location is looked up
      * from the oracle home, not from jdkLoc.
      */
     protected static boolean isJarCommandAvailable()
     {
		 String jar = null;
		 OPatchProperty opp = new OPatchProperty();
		 try {
			 jar = opp.getJarCommand(OPatchEnv.getOracleHome());
		 } catch (Exception e) {
			 StringBuffer buff = new StringBuffer(
			     "OPatchProperty::getJarCommand() raised exception");
			 buff.append(" so returning false");
			 OLogger.debug(buff);
			 return false;
		 }
		 
		 if ((jar == null) || jar.equals(""))
	    	return false;
        else
			return true;
     }
	 
	 /**
	  * The lookup runs twice: once inside isJarCommandAvailable and once here. The result ends in
	  * a space so an archive name can be appended directly. For example, jar "/u01/jdk/bin/jar"
	  * gives "/u01/jdk/bin/jar -xf ".
	  */
	 protected static String getJarCommand_ExtractOption()
     {
         if( isJarCommandAvailable() )
         {
		     String jar = null;
		     OPatchProperty opp = new OPatchProperty();
		     try {
				 jar = opp.getJarCommand(OPatchEnv.getOracleHome());
			 } catch (Exception e) {
				 StringBuffer buff = new StringBuffer("OPatchProperty::getJarCommand() raised exception");
				 buff.append(" so returning empty string");
				 OLogger.debug(buff);
				 return "";
			 }

			 StringBuffer jarCmd_XF = new StringBuffer(jar);
			 jarCmd_XF.append(" -xf ");

			 StringBuffer buff = new StringBuffer("getJarCommand_ExtractOption(): \"");
			 buff.append(jarCmd_XF.toString());
			 buff.append("\"");
			 OLogger.debug(buff);
	         return jarCmd_XF.toString();
		 }
		 else
		 {
			 return "";
		 }

     }

    /**
     * Same as the extract variant but with " -uf ", for example "/u01/jdk/bin/jar -uf ". Returns
     * "" when no jar command is found or the lookup throws.
     */
    protected static String getJarCommand_UpdateOption()
    {
        if( isJarCommandAvailable() )
        {
			String jar = null;
		    OPatchProperty opp = new OPatchProperty();
		    try {
				jar = opp.getJarCommand(OPatchEnv.getOracleHome());
			} catch (Exception e) {
				StringBuffer buff = new StringBuffer("OPatchProperty::getJarCommand() raised exception");
				buff.append(" so returning empty string");
				OLogger.debug(buff);
				return "";
			}

			StringBuffer jarCmd_UF = new StringBuffer(jar);
			jarCmd_UF.append(" -uf ");

			StringBuffer buff = new StringBuffer("getJarCommand_UpdateOption(): \"");
			buff.append(jarCmd_UF.toString());
			buff.append("\"");
			OLogger.debug(buff);
	        return jarCmd_UF.toString();
		}
		else
		{
			return "";
		}

    }



     protected static void setJdkLoc(String jdkloc )
     {
          jdkLoc = jdkloc;
     }



    /* Methods related to JRE Option */

    /**
    *  Check if -jre option is specified
    *
    *  @return  <code> Boolean </code>
    */
    public static boolean
    isJreOptionSpecified()
    {
         return jreOptionSpecified;
    }



    /**
    *  Set if -jre option is specified
    *  @param jreOption - true or false
    */
    public static void
    setJreOptionSpecified(boolean jreOption)
    {
         jreOptionSpecified = jreOption;
    }



    /**
    *  Get the user specified JRELoc
    *
    *  @return  <code> String </code>
    */
    protected static String
    getJreLoc()
    {
         return jreLoc;
    }



    /**
     *  Set the user specified JRELoc
     */
    protected static void setJreLoc(String jreLoc) {
        OPatchEnv.jreLoc = jreLoc;
    }

    public static boolean isignorePrereqSpecified() {
		return ignorePrereqSpecified;
	}



	public static void setignorePrereqSpecified(boolean ignorePrereq) {
		ignorePrereqSpecified = ignorePrereq;
	}
	public static String getignorePrereq() {
		return ignorePrereq;
	}

	public static void setignorePrereq(String ignorePrereq) {
		OPatchEnv.ignorePrereq = ignorePrereq;
	}	

     // trims the value and strips trailing separators
     protected static void setOracleHome( String oracleHome )
     {
          String tmpS = oracleHome;
          tmpS = tmpS.trim();
          while( tmpS.endsWith( java.io.File.separator) )
          {
               tmpS = tmpS.substring( 0, tmpS.length() - 1);
          }

          OPatchEnv.oracleHome = tmpS;
     }

	/*getCMDOHome  setCMDOHome   getEnvOhome   setEnvOhome   getRspOhome  setRsp Ohomes   */
	protected static String getCmdOracleHome()
	{
	  return cmdOracleHome;
	}

	/**
	 * Uses the same normalization as setOracleHome, so homes from the command line, the
	 * environment and a response file can be compared directly.
	 */
	protected static void setCmdOracleHome( String cmdOracleHome )
	{
	  String tmpS = cmdOracleHome;
	  tmpS = tmpS.trim();
	  while( tmpS.endsWith( java.io.File.separator) )
	  {
	      tmpS = tmpS.substring( 0, tmpS.length() - 1);
	  }
	  OPatchEnv.cmdOracleHome = tmpS;
	}

	protected static String getEnvOracleHome()
	{
	  return envOracleHome;
	}

	protected static void setEnvOracleHome( String envOracleHome )
	{
	    String tmpS = envOracleHome;
	    tmpS = tmpS.trim();
	    while( tmpS.endsWith( java.io.File.separator) )
	    {
	        tmpS = tmpS.substring( 0, tmpS.length() - 1);
	    }
	    OPatchEnv.envOracleHome = tmpS;
	}

	protected static String getRspOracleHome()
	{
	  return rspOracleHome;
	}

	protected static void setRspOracleHome( String rspOracleHome )
	{
	    String tmpS = rspOracleHome;
	    tmpS = tmpS.trim();
	    while( tmpS.endsWith( java.io.File.separator) )
	    {
	        tmpS = tmpS.substring( 0, tmpS.length() - 1);
	    }
	    OPatchEnv.rspOracleHome = tmpS;
	}


     /**
      *  Is -invpointer is specified?
      */
     protected static boolean isInvPtrLocSpecified()
     {
          return invPtrLocSpecified;
     }





     /**
      * One-way flag: it can be set but is never cleared in this class.
      */
     protected static void setInvPtrLocSpecified()
     {
          invPtrLocSpecified = true;
     }


     public static String getUserSpecifiedInvPtrLoc()
     {
          return userSpecifiedInvPtrLoc;
     }



     public static void setUserSpecifiedInvPtrLoc(String input)
     {
          userSpecifiedInvPtrLoc = input;
     }



     /**
      * Resolves lazily. The first call falls back to getDefault_OraInst(), which also sets the
      * installer system property as a side effect. Later calls return the cached value, even if it
      * is "".
      */
     public static String getInvPtrLoc()
     {
          // if not set before

          if( oraInstLoc == null )
               setInvPtrLoc(getDefault_OraInst());

          return oraInstLoc;
     }



     public static String getAbsoluteInvPtrLoc()
     {
		 // A null path gives "". Otherwise the path is resolved against the working directory and
		 // normalized. For example "../oraInst.loc" from /u01/oh/OPatch becomes
		 // "/u01/oh/oraInst.loc".
		 Path f = WrapperFactory.getNioServiceWrapper().getPath(getInvPtrLoc());

		 if (f == null)
			return "";

		 String absOraInstLoc = "";
		 absOraInstLoc = f.toAbsolutePath().normalize().toString();
		 return absOraInstLoc;
     }



     /**
      *  Sets the inventory pointer location; an empty, missing or unreadable
      *  location results in an empty value.
      */
     protected static void setInvPtrLoc(String invPtrLoc)
     {
          if( invPtrLoc == null || invPtrLoc.equals("") )
          {
	       oraInstLoc = "";
          }

          else
          {
               // Any non-empty input is recorded here before the existence and readability check,
               // so userSpecifiedInvPtrLoc keeps a path even when oraInstLoc ends up empty. This
               // includes the default location that getInvPtrLoc passes in.
               setUserSpecifiedInvPtrLoc(invPtrLoc);
			   Path f = WrapperFactory.getNioServiceWrapper().getPath(invPtrLoc);

	       // Both existence and readability are required. A path that exists but cannot be read is
	       // treated like a missing one.
	       if(Files.exists(f) && Files.isReadable(f))
	       {
                    oraInstLoc = invPtrLoc;
               }
	       else
               {
	    		oraInstLoc = "";
               }
          }

          // The system property is written on every call, including the empty case, so anything in
          // this JVM that reads it sees the cleared value after a rejected location.
          System.setProperty("oracle.installer.invPtrLoc", oraInstLoc);
     }



     protected static boolean isVerbose()
     {
	 return verbose;
     }


     protected static void setVerbose( boolean verbose )
     {
                 OPatchEnv.verbose = verbose;
     }

     public static String getOOPStartMode()
     {
          return oopStartMode;
     }

     public static void setOOPStartMode(String oopStartMode)
     {
          OPatchEnv.oopStartMode = oopStartMode;
     }

     public static boolean getOOPStatus()
     {
          return oopStatus;
     }

     public static void setOOPStatus(boolean oopStatus)
     {
          OPatchEnv.oopStatus = oopStatus;
     }

     public static boolean isSilent()
     {
          return silent;
     }



     protected static void setSilent(boolean silent)
     {
          OPatchEnv.silent = silent;
     }



     /**
      * isForce - to indicate force install.
      */
     public static boolean isForce()
     {
          return force;
     }



     protected static void setForce(boolean force)
     {
          OPatchEnv.force = force;
     }



     public static boolean isForceConflict()
     {
          return force_conflict;
     }



     public static void setForceConflict( boolean force_conflict )
     {
          OPatchEnv.force_conflict = force_conflict;
     }

     public static boolean isOptimize()
     { 
    	 return optimize;
	 }

	/**
	 * Enabling optimize also switches on force and force_conflict. Passing false clears only
	 * optimize, and the two force flags keep whatever value they had.
	 */
	public static void setOptimize(boolean optimize) {
		// If -optimize is set we force to force_conflict and force
		if (optimize==true) {
			setForceConflict(true);
			setForce(true);	
		}
		OPatchEnv.optimize = optimize;
	}

	public static boolean isNonrollbackable() { return nonrollbackable; }

	public static void setNonrollbackable(boolean nonrollable) { nonrollbackable = nonrollable; }

     public static boolean isOhInstanceUp()
     {
          return ohInstanceUp;
     }



     public static void setOhInstanceUp( boolean ohInstanceUp )
     {
          OPatchEnv.ohInstanceUp = ohInstanceUp;
     }

    /**
    *  Gets flag to check whether OPatch should process the patch even when prerequisite checks fail
    *  @return  <code> Boolean </code>
    */
    public static boolean isContinueOnPrereqFailure() {
        return continueOnPrereqFailure;
    }



    /**
    *  Sets flag to check whether OPatch should process the patch even when prerequisite checks fail
    *  @param  _continueOnPrereqFailure true or false
    */
    public static void setContinueOnPrereqFailure(boolean _continueOnPrereqFailure) {
        continueOnPrereqFailure = _continueOnPrereqFailure;
    }


     public static void setLocal(boolean local)
     {
          OPatchEnv.local = local;
     }



     public static String getPatchIdForApplySql() {
          // Returns the same value as getRollbackPatchid, including its in-place removal of a
          // trailing "_en".
          return getRollbackPatchid();
     }

     /**
      * Returns the first patch id without a trailing "_en", or an empty string.
      */
     public static String getRollbackPatchid()
     {
	  // Strips one trailing "_en" from patchIDs[0] in place, so the stored id changes and later
	  // calls see the stripped value. For example "12345_en" becomes "12345", and "1_en_en"
	  // becomes "1_en" on the first call and "1" on the second. patchIDs must already have been
	  // set through setRollbackPatchid.
	  if (patchIDs.length > 0) {
    	       String subStr = "_en";    	       
    	       if (patchIDs[0].endsWith(subStr)){
    	    	   int lastIndex = patchIDs[0].lastIndexOf(subStr);
    	    	   if (lastIndex != -1){
    	    		   patchIDs[0] = patchIDs[0].substring(0, lastIndex);
    	    	   }
    	       }
	       return patchIDs[0];
	  }
	  else
	    return "";
     }



     protected static void setRollbackPatchid( String givenID )
     {
	  // null or "" leaves an empty array, so getRollbackPatchid then returns "". Otherwise exactly
	  // one id is held.
	  if (givenID == null || givenID.equals("")) {
	    patchIDs = new String[0];
	  }
	  else {
	    patchIDs = new String[1];
	    patchIDs[0] = givenID;
	  }
     }



     protected static void setPatchloc(String patchloc)
     {
                 String[] documentLoc = new String[1];
                 documentLoc[0] = patchloc;

                 // The one-element array serves as an in/out argument: whatever handleOnlinePatch
                 // leaves in slot 0 is stored, not necessarily the location passed in.
                 OnlinePatchProcessor.handleOnlinePatch(documentLoc);
                 OPatchEnv.patchloc = documentLoc[0];
     }

     public static String getCookedPatchID()
     {
          return cookedPatchID;
     }



     protected static void initCookedPatchID(String cookedPatchID)
     {
          OPatchEnv.cookedPatchID = cookedPatchID;
     }

     protected static String getPostopt()
     {
          return postopt;
     }


     public static boolean isNoPreScript()
     {
             return noPreScriptOpt;
     }



     protected static void setNoPreScriptOpt(boolean noPreScriptOpt)
     {
             OPatchEnv.noPreScriptOpt = noPreScriptOpt;
     }



     public static boolean isNoPostScript()
     {
             return noPostScriptOpt;
     }



     protected static void setNoPostScriptOpt(boolean noPostScriptOpt)
     {
             OPatchEnv.noPostScriptOpt = noPostScriptOpt;
     }



     protected static void setPostopt(String postopt)
     {
          OPatchEnv.postopt = postopt;
     }



     public static String getPreopt()
     {
          return preopt;
     }



     protected static void setPreopt(String preopt)
     {
          OPatchEnv.preopt = preopt;
     }



     protected static String getInitopt()
     {
          return initopt;
     }



     protected static void setInitopt(String initopt)
     {
          OPatchEnv.initopt = initopt;
     }

     protected static void setVersionAll(boolean versionAll) {
	      version_all = versionAll;
     }

     protected static boolean isVersionAll()
     {
	         return version_all;
     }

     protected static void setVersionV2c(String v2c) {
          	version_v2c = v2c;
     }

     protected static void setVersionOhs(String [] ohs) {
	         // A null or empty array is ignored, and the previous list stays in place. A non-empty
	         // array is stored by reference, so later changes to the caller's array show through
	         // getVersionOhs.
	         if (ohs!= null && ohs.length!= 0) {
        	     	version_ohs = new String[0];
                 	version_ohs = ohs;
		 }
     }

     protected static String getVersionV2c() {
                 return version_v2c;
     }

     protected static String[] getVersionOhs() {
     	return version_ohs;
     }

	public static OneOffEntry[] getPi() { return pi; }
	public static void setPi(OneOffEntry[] val) { pi=val; }

     protected static boolean isLsinv_all()
     {
          return lsinv_all;
     }



     protected static boolean isLsinv_detail()
     {
          return lsinv_detail;
     }



     protected static boolean isLsinv_last_update_checked()
     {
          return lsinv_last_update;
     }



     protected static void setLsinv_last_update_checked( boolean lsinv_last_update )
     {
          OPatchEnv.lsinv_last_update = lsinv_last_update;
     }



     protected static boolean isLsinv_inactive()
     {
          return lsinv_inactive;
     }



     protected static void setLsinv_inactive( boolean lsinv_inactive )
     {
          OPatchEnv.lsinv_inactive = lsinv_inactive;
     }

	protected static boolean isLsinv_patch()
     {
          return lsinv_patch;
     }
	protected static boolean isLsinv_patch_id()
     {
          return lsinv_patch_id;
     }

     protected static boolean isLsinv_xml()
     {
          return lsinv_xml;
     }

     static void setLsinv_xml(boolean b) {
		lsinv_xml=b;
     }

     static String getLsinv_xml_loc() {
		return lsinv_xml_loc;
	}

	static void setLsinv_xml_loc(String s) {
		lsinv_xml_loc=s;
	}


     protected static boolean isXMLCompare()
     {
          return xmlCompare;
     }
     
     static void setXMLCompare(boolean b)
     {
          xmlCompare=b;
     }

     static String getXMLCompare_loc1() {
		return xmlCompare_loc1;
	}

	static void setXMLCompare_loc1(String s) {
		xmlCompare_loc1=s;
	}
     
     static String getXMLCompare_loc2() {
		return xmlCompare_loc2;
	}

	static void setXMLCompare_loc2(String s) {
		xmlCompare_loc2=s;
	}

     static void setNoBugSuperset(boolean b) {
          noBugSuperSet=b;
     }

     public static boolean isNoBugSuperset() {
          return noBugSuperSet;
     }

     public static void setIgnoreConflict(boolean b) {
          ignoreConflict=b;
     }

     public static boolean isIgnoreConflict() {
          return ignoreConflict;
     }

     static void setIgnoreMissingComponent(boolean b) {
          ignoreMissingComponent=b;
     }

     public static boolean isIgnoreMissingComponent() {
          return ignoreMissingComponent;
     }

     static void setGroupByDate(boolean b) {
          groupByDate=b;
     }

     public static boolean isGroupByDate() {
          return groupByDate;
     }

     public static boolean isSkipSubset() {
          return skipSubset;
     }

     public static void setSkipSubset(boolean b) {
          skipSubset=b;
     }

     public static boolean isSkipDuplicate() {
          return skipDuplicate;
     }

     public static void setSkipDuplicate(boolean b) {
          skipDuplicate=b;
     }

     /**
      * return the complete path for the Base Directory of NApplyStaging Area
      */
     public static String getNApplyBaseDir()
     {
             return nApplyBaseDir;
     }



     /**
      * @param completePath complete path to suffix Base Directory of NApplyStaging Area
      */
     protected static void setNApplyBaseDir(String completePath)
     {
             nApplyBaseDir = completePath;
     }

     protected static boolean isLsinv_match()
     {
          return lsinv_match;
     }

     static void setLsInv_match( boolean b)
     {
          lsinv_match = b;
     }

     protected static String  getLsInvRegExpression()
     {
          return lsInvRegExpression;
     }

     protected static void setLsInvRegExpression( String exp)
     {
          lsInvRegExpression = exp;
     }

     protected static void setLsinv_all(boolean lsinv_all)
     {
          OPatchEnv.lsinv_all = lsinv_all;
     }

     protected static void setUtil_all(boolean util_all)
     {
          OPatchEnv.util_all = util_all;
     }

     protected static boolean isutil_all()
     {
          return util_all;
     }

     protected static void setIsSrvmUtil(boolean in)
     {
          isSrvmUtil = in;
     }

     public static boolean isSrvmUtil()
     {
          return isSrvmUtil;
     }

     protected static void setLsinv_detail(boolean lsinv_detail)
     {
          OPatchEnv.lsinv_detail = lsinv_detail;
     }

     protected static void setLsinv_patch(boolean lsinv_patch)
     {
          OPatchEnv.lsinv_patch = lsinv_patch;
     }

     protected static void setLsinv_patch_order(String order)
     {
          lsinv_patch_order = order;
     }

     protected static String getLsinv_patch_order()
     {
          return lsinv_patch_order;
     }

     protected static void setLsinv_patch_id(boolean lsinv_patch_id)
     {
          OPatchEnv.lsinv_patch_id = lsinv_patch_id;
     }

     protected static void setLsinv_patch_id_order(String order)
     {
          lsinv_patch_id_order = order;
     }

     protected static String getLsinv_patch_id_order()
     {
          return lsinv_patch_id_order;
     }

     protected static void setLsinv_bug_order(String order)
     {
          lsinv_bug_order = order;
     }

     protected static String getLsinv_bug_order()
     {
          return lsinv_bug_order;
     }

	public static String getLsp_queryfile()
	{
		return lsp_queryfile;
	}

     protected static void setLsp_queryfile(String lspQueryfile)
     {
          lsp_queryfile = lspQueryfile;
     }

     protected static boolean isLsp_Required()
     {
          return lsp_Required;
     }

     protected static void setLsp_Required(boolean lspRequired)
     {
          lsp_Required = lspRequired;
     }

     protected static boolean isLsp_Verified()
     {
          return lsp_Verified;
     }

     protected static void setLsp_Verified(boolean lspVerified)
     {
          lsp_Verified = lspVerified;
     }

     protected static boolean isLsp_bugs()
     {
          return lsp_bugs;
     }

     protected static void setLsp_bugs(boolean lspBugs)
     {
          lsp_bugs = lspBugs;
     }


	protected static int getPatchFormat() {
		return patchFormat;
	}

	protected static void setPatchFormat(int inPatchFormat) {
		patchFormat=inPatchFormat;
	}

	protected static String getCompositeXMLPath() {
		return compositeXMLPath;
	}

	protected static void setCompositeXMLPath(String compositeXMLFilePath) {
		compositeXMLPath=compositeXMLFilePath;
	}

	public static String getCompositeActiveID() {
		return activeCompositeID;
	}

	public static void setCompositeActiveID(String compositeID) {
		activeCompositeID = compositeID;
	}

    public static boolean isAll_Subpatches() {
        return all_Subpatches;
    }

    public static void setAll_Subpatches(boolean allSubpatches) {
        all_Subpatches=allSubpatches;
    }

     protected static boolean isHelp() {
          return help;
     }



     protected static void setHelp(boolean help) {
          OPatchEnv.help = help;
     }



     protected static void setFmwHelp(boolean help) {
          OPatchEnv.fmwHelp = help;
     }



     protected static boolean isFmwHelp() {
          return OPatchEnv.fmwHelp;
     }

     public static void setRetry(int retry) {
          OPatchEnv.retry = retry;
     }



     protected static void setDelay(int delay) {
          OPatchEnv.delay = delay;
     }

     public static boolean isReport() {
          return report;
     }

     public static void setReport(boolean b)
     {
          report = b;
     }

     protected static String getOSName()
     {
          return osName;
     }
}
