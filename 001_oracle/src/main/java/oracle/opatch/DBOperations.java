/*
 * Works out what kind of installation a home directory holds and whether database services from it
 * are still running. It does this by checking for executables under the home's bin directory,
 * running commands as external processes and scanning their text output. getDBType is called first
 * by the other methods: it sets ORACLE_HOME and returns CRS if bin/crsctl exists, RAC or SIDB from
 * the output of bin/srvctl, or UNSUPPORTED. getDBName, dbInstances and dbServiceIsRunning each
 * recompute the type and then follow a path for that type. Commands run through cmdToExecute,
 * which leaves its last failure output in the static errorMsg, while the static dbName is
 * overwritten by each RAC lookup.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Scanner;

import oracle.opatch.opatchlogger.OLogger;

public class DBOperations {
    String dbType = "";
    /**
     * These are the type and result strings the methods return, and callers compare them with
     * equalsIgnoreCase. nofallback is also what tnsParser returns when tnsnames.ora is missing.
     */
    final String typecrs= "CRS";
    final String typerac= "RAC";
    final String typesidb= "SIDB";
	final String nosupport= "UNSUPPORTED";
	final String nofallback= "NOFALLBACK";
	/**
	 * Static, so a name found by one instance's getDBType is seen by every instance until the next
	 * RAC lookup replaces it.
	 */
	public static String dbName="";
	String[] supportedDBTypes = {typesidb,typerac,typecrs};  
	Path srvctlLoc;
	Path crsctlLoc;
    /**
     * Static output of the last failed cmdToExecute call, reset to empty at the start of every
     * call. getDBType reads it right after a failed srvctl call, so any command run in between
     * would replace it.
     */
    public static String errorMsg="ERROR";
    public String envVarOH = "ORACLE_HOME";
    private String[] dbInstances;
	
   /**
    * Runtime.exec splits cmd on whitespace without a shell, so pipes, quotes and redirections are
    * not interpreted. Only standard output is read, and each line is kept with a trailing newline.
    * Exit code 0 returns that text; any other exit code, an IOException or an interruption stores
    * the text read so far in errorMsg and returns the literal ERROR that callers test for.
    */
   public String cmdToExecute(String cmd) 
   {
	   StringBuilder op = new StringBuilder();
	   errorMsg="";
       try{
    	   
    	   Process pr = Runtime.getRuntime().exec(cmd);

    	   BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
    	   String line;
    	   while((line = br.readLine()) != null){
    		   op.append(line +"\n");
    	   }

    	   // waitFor comes after the read loop, which ends only once the process closes its
    	   // output.
    	   int exitCode = pr.waitFor();
    	   if (exitCode == 0)
    	   {
    		   return op.toString();
    	   }

       } catch (IOException | InterruptedException e) {
           e.printStackTrace();
       }
       errorMsg=op.toString();    // If output does not return exit code 0 then return this    	   
       return "ERROR";
   }
   
	/**
	 * Checks in a fixed order. If bin/crsctl exists the result is CRS and nothing is run.
	 * Otherwise, if bin/srvctl exists, a successful run of its config database -home means RAC and
	 * records the DB name. A failure whose output mentions the missing clusterware home means
	 * SIDB, and any other failure is UNSUPPORTED, as is a home with neither executable.
	 */
	public String getDBType(String oh)
	{
        OUIReplacer.setEnv("ORACLE_HOME", oh);

	    // Paths.get drops the redundant separators, giving oh/bin/srvctl and oh/bin/crsctl.
	    srvctlLoc = Paths.get(oh,File.separator,"bin",File.separator,"srvctl");
	    crsctlLoc = Paths.get(oh,File.separator,"bin",File.separator,"crsctl");
	    if(Files.exists(crsctlLoc))
	    	{
	    	return typecrs;
	    	}
	    if (Files.exists(srvctlLoc)) {
	    	
	    	StringBuffer cmdToRun = new StringBuffer("");
	    	cmdToRun.append(srvctlLoc);
	    	cmdToRun.append(" "+"config database -home ");
	    	OLogger.printlnOnLog("FUSER fallback -> Running :"+cmdToRun.toString());
	    	//check if unable to retrieve the oh. if we run this command on non-rac ohs. it gives errors
		    String op = cmdToExecute(cmdToRun.toString());
		    if(!op.equalsIgnoreCase("ERROR")) //check non-offline srvctl should return error or warning
		    {
	    	// Runs the srvctl command a second time. Each output line is expected to look like
	    	// "<dbname> <home>". A line with a single token is skipped.
	    	String[] op1 = cmdToExecute(cmdToRun.toString()).split("\n");
	    	String dbNameLocal="";
	    	for(int i=0;i<op1.length;i++)
	    	{
	    		String[] getDBHome=op1[i].split("\\s+");
	    		if(getDBHome.length<2)
	    			continue;
	    		String homePath=getDBHome[1].trim();
	    		OLogger.printlnOnLog("oh : "+oh);
	    		OLogger.printlnOnLog("DB Home path : "+homePath);
		    	// The comparison ignores case but needs the whole path, so a trailing separator on
		    	// only one side prevents a match, and with several matching lines the last one
		    	// wins. Example: oh /u01/db with the line "orcl /u01/db" sets dbNameLocal to orcl.
		    	if(oh.equalsIgnoreCase(homePath))
		    	{
		    		dbNameLocal=getDBHome[0].trim();
		    		OLogger.printlnOnLog("DB Name : "+dbNameLocal);
		    	}
	    	}//loop ends
	    	// Stored even when empty, replacing any earlier name. The setDBName call that follows
	    	// ignores an empty name, so it changes nothing in that case.
	    	dbName=dbNameLocal;
	    	OLogger.printlnOnLog("FUSER fallback -> DB unique name is : "+dbNameLocal);
	    	setDBName(dbName);
	    	return typerac;
		    }
		    // Reached only when srvctl failed; the text saved in errorMsg by the first call tells
		    // a standalone home apart from other failures.
		    if(op.equalsIgnoreCase("ERROR") && errorMsg.contains("Unable to retrieve Oracle Clusterware home"))
		    	return typesidb;
		    else
		    	return nosupport;
	    }
	    OLogger.printlnOnLog("FUSER fallback : Both crsctl and srvctl are not present in home and no fallback.");
	    return nosupport;
	}
	
	/**
	 * Ignores null and empty input, so the current name is kept in that case.
	 */
	public void setDBName(String name){
		if(name!=null&&!name.isEmpty()){
		dbName=name;	
		}
	}
	/**
	 * Recomputes the type, which reruns srvctl for non-CRS homes. It then returns the stored
	 * dbName for RAC, the tnsnames.ora service name for SIDB, the fixed string asm for CRS, and
	 * UNSUPPORTED otherwise. For SIDB, a NOFALLBACK from tnsParser is passed through unchanged,
	 * and dbServiceIsRunning tests for it.
	 */
	public String getDBName(String oh) throws IOException
	{
		String type = getDBType(oh);
		if(type.equalsIgnoreCase(typerac))
		{
			if(dbName==null&&dbName=="")  
			{	
				OLogger.printlnOnLog("Fuser fallback -> WARNING: Unable to get DB Name");
				return nosupport;
			}else{
				return dbName;
			}
		}
		else if(type.equalsIgnoreCase(typesidb))
		{
			String sidbID=tnsParser(oh).toString();
			if(sidbID==null||sidbID.isEmpty())
			{	
				OLogger.printlnOnLog("FUSER fallback -> WARNING : Unable to get SIDB Name");
				return nosupport;
			}else{
				
				return sidbID;
			}
		}
		else if(type.equalsIgnoreCase(typecrs))
		{
			return "asm";
		}
		else
		{
			return nosupport;
		}
	}
	
	/**
	 * Reads oh/network/admin/tnsnames.ora line by line. On every line containing SERVICE_NAME it
	 * removes everything up to the last '=', then every ')' and all whitespace. Example:
	 * "(SERVICE_NAME = orcl))" becomes "orcl". The value from the last such line is returned, an
	 * empty string if no line matches, or NOFALLBACK when the file does not exist.
	 */
	public String tnsParser(String oh) throws IOException{
		Path filePath = Paths.get(oh,File.separator,"network",File.separator,"admin",File.separator,"tnsnames.ora");
		ArrayList<String> allSIDBIDs = new ArrayList<String>();
		File file = new File(String.valueOf(filePath.toFile()));
		String strDBID="";
		OLogger.printlnOnLog("FUSER fallback -> Reading tnsnames.ora : "+file.toString());
		if(!file.exists())
			return nofallback;
		try (Scanner scanTns = new Scanner(new File(String.valueOf(file)))) {
			while (scanTns.hasNext()) 
			{
				String str = scanTns.nextLine();
				if(str.contains("SERVICE_NAME"))
				{
					strDBID = str.replaceAll(".*=","" );
					strDBID=strDBID.replaceAll("\\)","" );
					strDBID=strDBID.replaceAll("\\s","" );

					if(strDBID==null && strDBID=="")
					{
						OLogger.printlnOnLog("FUSER fallback -> Error: Unable to get SIDB from tnsnames.ora.");
					}
					else{
						allSIDBIDs.add(strDBID);
				}
				}
			}
		}
		OLogger.printlnOnLog("FUSER fallback : SIDB that is congiured in tnsnames.ora : "+strDBID);

		return strDBID;
	}
	
	/**
	 * Only RAC homes yield instances: srvctl config database -db with the name runs, and the first
	 * output line containing "Database instances" is used. Everything through the last ": " is
	 * dropped and the rest is split on commas, so "Database instances: orcl1,orcl2" gives {orcl1,
	 * orcl2}, with any space after a comma kept. Every other case returns a one-element array
	 * holding an empty string.
	 */
	public  String[] dbInstances(String oh) throws IOException{
		String type = getDBType(oh);
		OLogger.printlnOnLog("FUSER fallback -> get dbInstances() ");
    	StringBuffer cmdToRun = new StringBuffer("");
		if(type.equalsIgnoreCase(typerac)){

			String dbNameLocal=getDBName(oh);
			
		    srvctlLoc = Paths.get(oh,File.separator,"bin",File.separator,"srvctl");
	    	cmdToRun= new StringBuffer();
	    	cmdToRun.append(srvctlLoc);
	    	cmdToRun.append(" "+"config database -db ");
	    	if(dbNameLocal==null||dbNameLocal=="")
	    	{
	    		OLogger.printlnOnLog("FUSER fallback -> No DB service configured for the DBhome : "+oh);
	    		return new String[] {""};
	    	}
	    	cmdToRun.append(dbNameLocal);
	    	OLogger.printlnOnLog("FUSER fallback -> Running :"+cmdToRun.toString());
		    String op = cmdToExecute(cmdToRun.toString());
		    //unable to execute this command
		    if(op.equalsIgnoreCase("ERROR"))
		    {
		    	OLogger.printlnOnLog("FUSER fallback -> WARNING : Unable to get DB instances as the srvctl command does not return."
					+ "Please make sure that services are properly shut down");
		    	return new String[] {""};
		    }
		    OLogger.printlnOnLog("Command Output : \n"+op);
		    String[] cmdOPInstances=op.split(System.lineSeparator());
		    for(String str : cmdOPInstances)
	    	{
		    	if(str.contains("Database instances")){
		    		str=str.replaceAll(".*: ","" );
		    		OLogger.printlnOnLog("str : "+str);
		    		String[] dbInstances= new String[str.split(",").length];
		    		dbInstances=str.split(",");
		    		return dbInstances;
		    	}

	    	}
		}
		OLogger.printlnOnLog("FUSER fallback -> The current home does not have instances as type is : "+type);
		return new String[] {""};

	}
	
    /**
     * Returns true when a service from this home appears to be running, printing a warning to
     * standard output. RAC asks srvctl for instance status on this host, SIDB scans ps -ef for an
     * ora_pmon_ line named after the service, and CRS looks for "is online" in crsctl check crs.
     * True also comes from a failed RAC status call, an SIDB name that could not be found, or
     * empty getcrshome output.
     */
    public boolean dbServiceIsRunning(String oh)throws IOException{
    	StringBuffer cmdToRun = new StringBuffer("");
    	String type = getDBType(oh);
    	OLogger.printlnOnLog("FUSER fallback -> Checking db Services is running or not");
		if(type.equalsIgnoreCase(typerac)){
			String dbNameLocal = getDBName(oh);
    		OLogger.printlnOnLog("FUSER fallback -> Type of the home is : "+type);
    		
    		//To check the database instances using srvctl status instance -db
    	    srvctlLoc = Paths.get(oh,File.separator,"bin",File.separator,"srvctl");

	    	cmdToRun= new StringBuffer();
	    	cmdToRun.append(srvctlLoc);
	    	cmdToRun.append(" "+"status instance -db ");
	    	if(dbNameLocal ==null||dbNameLocal =="")
	    	{
	    		OLogger.printlnOnLog("FUSER fallback ->  getDBName() returned null and no DB service is being run from OH");
	    		return false;
	    	}
	    	cmdToRun.append(getDBName(oh));
	    	// The hostname output keeps its trailing newline, which Runtime.exec's whitespace
	    	// splitting then drops from the command.
	    	String host=cmdToExecute("hostname");
	    	cmdToRun.append(" -node ");
	    	cmdToRun.append(host);
	    	OLogger.printlnOnLog("FUSER fallback -> Running :"+cmdToRun.toString());
		    String op = cmdToExecute(cmdToRun.toString());
		    if(!op.equalsIgnoreCase("ERROR"))
		    {
		    	OLogger.printlnOnLog("FUSER fallback -> Command output : "+op);
		    	// A single "is running" anywhere in the output is enough to report the home as
		    	// busy.
		    	if(op.contains("is running")){
		    		System.out.println("WARNING : RAC Service is running.  Please shutdown the services of RAC OH");
		    		System.out.println("Service that is running : \n"+op);	

		    		return true;
		    	}else{
		    		OLogger.printlnOnLog("FUSER fallback -> no service is been running from OH");
		    		return false;
		    	}

		    }
		    else{
		    	OLogger.printlnOnLog("WARNING: Unable to check the DB Status");
		    	return true;
		    }    		
		}
		else if(type.equalsIgnoreCase(typesidb))
		{
		
			OLogger.printlnOnLog("FUSER fallback -> Type of the home is : "+type);
			cmdToRun= new StringBuffer();
	    	cmdToRun.append("ps -ef");
	    	//To check all ora_pmon_<unique domainname> for SIDB
	    	if(getDBName(oh).equalsIgnoreCase(nofallback))
	    	{
	    		OLogger.printlnOnLog("FUSER fallback -> NO fallback mechanism as there is an error while parsing tnsnames.ora");
	    		return false;
	    	}
	    	if(getDBName(oh).equalsIgnoreCase(nosupport))
    		{
    			OLogger.printlnOnLog("FUSER fallback -> WARNING : Unable to get the SIDB.Hence ps command will not run. Please make sure that"
    					+ "services are properly shutdown");
    			return true;
    		}
	    	else{
	    	OLogger.printlnOnLog("FUSER fallback -> Running :"+cmdToRun.toString());
	    	String op = cmdToExecute(cmdToRun.toString());
	    	String dbID=getDBName(oh);
	    	boolean sidbstatus=false;
	    	if(!op.equalsIgnoreCase("ERROR"))
		    {
		    	String[] cmdOPCRS=op.split(System.lineSeparator());
		    		for(int i=0;i<cmdOPCRS.length;i++)
		    		{
		    			// This is a substring match, so the service orcl also matches an
		    			// ora_pmon_orcl2 line; the first hit prints a warning and returns true.
		    			if(cmdOPCRS[i].contains("ora_pmon_"+dbID)){
				    		System.out.println("WARNING : SIDB instance \""+dbID+"\" is running.  Please shutdown the services of OH : \n"+cmdOPCRS[i]);	
				    		sidbstatus = true;
			    		return sidbstatus;
		    			}
		    		}
		    }
	    }
		//CRS  -> Cluster: srvm/admin/getcrshome
		//HA: srvctl
		}
		else if(type.equalsIgnoreCase(typecrs))
		{
			OLogger.printlnOnLog("FUSER fallback -> Type of the home is : "+type);
			cmdToRun= new StringBuffer();
			// The trimmed output of srvm/admin/getcrshome under oh is compared with oh; when they
			// differ, this home is not treated as busy.
			Path getCRSHomeCmd = Paths.get(oh,File.separator,"srvm",File.separator,"admin",File.separator,"getcrshome");
		    String crsHomeOp = "";
		    if(getCRSHomeCmd.toFile().exists())
		    {
		    crsHomeOp=cmdToExecute(getCRSHomeCmd.toString()).trim();
		    }
		    OLogger.printlnOnLog("CRS Home from "+getCRSHomeCmd.toString()+" is : "+crsHomeOp);
		    // A missing script leaves crsHomeOp empty and returns true. A failing script gives
		    // ERROR, which then differs from oh and ends in false.
		    if(crsHomeOp=="" || crsHomeOp==null)
		    {
		    	OLogger.printlnOnLog("Error : Unable to run : "+getCRSHomeCmd.toString());
	    		OLogger.printlnOnLog("OPatch cannot continue patching for the home :"+oh);
		    	return true;
		    }
		    if(!(crsHomeOp.equalsIgnoreCase(oh)))
			{
				OLogger.printlnOnLog("CRS home is not matches with Original home and hence OPatch will continue patching");
				return false;
			}
			
	    	boolean crsComplete=false;
	    	//To check Service for CRS which is been running by asm
	    	//For CRS the OH value should be the OHs home
	    	crsctlLoc = Paths.get(oh,File.separator,"bin",File.separator,"crsctl");
			cmdToRun.append(crsctlLoc);
			cmdToRun.append(" "+"check crs");
	    	OLogger.printlnOnLog("FUSER fallback -> Running :"+cmdToRun.toString());
	    	String op = cmdToExecute(cmdToRun.toString());
	    	if(!op.equalsIgnoreCase("ERROR"))
		    {
	    	OLogger.printlnOnLog("FUSER fallback -> Command output : \n"+op);
		    	String[] cmdOPCRS=op.split(System.lineSeparator());
	    		for(int i=0;i<cmdOPCRS.length;i++){
		    		// On the first "is online" line, the whole crsctl output is printed and true
		    		// is returned.
		    		if(cmdOPCRS[i].contains("is online"))
		    		{
		    		System.out.println("WARNING : CRS Service is running.  Please shutdown the services of CRS OH\n");
		    		System.out.println("CRS status :\n");
		    		for (String st : cmdOPCRS){
		    			System.out.println(st);
		    		}
		    		
		    		crsComplete = true;
		    		
		    		return crsComplete;
		    		}
	    	}
		    }
	    	
	
		}
// Reached for unsupported types, for SIDB homes with no matching pmon line or a failed ps, and for
// CRS homes whose crsctl check failed or showed nothing online.
return false;
    }
}
