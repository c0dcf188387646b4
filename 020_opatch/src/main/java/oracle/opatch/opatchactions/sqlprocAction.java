package oracle.opatch.opatchactions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.opatch.ConflictDetectable;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObjectUtil;
import oracle.opatch.Restorable;
import oracle.opatch.Rules;
import oracle.opatch.SQLUtilities;
import oracle.opatch.SystemCall;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Generated scripts are kept under
 *     $OH/.patch_storage/<patchID>/dbScripts/
 * e.g. AR_BR_<procfilename_rep>_timestamp.sql is the primary script used to
 * construct the backup for Apply Restore and Rollback Backup.
 *
 * <h2>Introduction</h2>
 *
 * This class represents sql procedure patch action. Given a text file which
 * contains names of db procedures modified, this class parses the input text
 * file and constructs an sql which on execution will return the procedure
 * definitions for all the procedures. This is used for backup of procedures
 * before the application of sql procedures.
 */

public class sqlprocAction extends OrderedPatchAction
                           implements Restorable,
                           ConflictDetectable
{
    //holds the actual name of the sql file
    private String sqlProcFileName = null;

    //represents file name which contains the list of procedures. The actual source file
    //will have the procedure text to set up the db
    private String sqlProcedureFile = null;

    private String filePath = null;

    //holds the sql file run for apply
    private String procSqlForRun = "";

    //holds the generated sql file for retrieving the procedures
    private String procSqlForRetrieve = "";

    //represents field to hold message for non-applicability to be returned in getApplicableDesc
    private String nonApplicableDesc = "";

    //represents field to hold message for non-rollbackability to be returned in getRollbackableDesc
    private String nonRollbackableDesc = "";

    //represents field to hold message for backup for rollback failure
    private String backupForRollbackFailureDesc = "";

    //represents field to hold message for backup for restore failure
    private String nonBackupForRestoreDesc = "";

    //represents if the parse of procedure text file has happened
    //this is possible if and only if we are able to locate the file.
    private boolean parseInfo = false;

    //represents the cooked patch ID for which the rollback mapping file
    //was last backed up.
    private static String currentCookedID = "";

    /*
     * represents if the rollback mapping file is backed up
     * in the $OH/.patch_storage/<patchid>/dbScripts directory
     * for the current cooked patch ID.
     * This variable takes effect only for backup for rollback.
     */
    private static boolean isFileBackedUp = false;

    //represents the path of the procedure sql file in the patch files location
    private String relativeProcedureSqlLocation = "";

    private ArrayList procInfo;

    //modes of backupSqlProcedures()
    private int RESTORE_MODE = 0;

    private int ROLLBACK_MODE = 1;

    private boolean isBackedUpForRestore = false;

    /**
     *  Constructs a sqlprocAction based on the arguments passed in.
     */
    public sqlprocAction(PatchComponent pc,
                         ArrayList argNames,
                         ArrayList argValues,
                         Integer lineNumber)
                throws RuntimeException,
                       NullPointerException,
                       Exception
    {
        super(pc, lineNumber.intValue());
        String patchFilesLocation = null;
        if(argNames == null ||
           argValues == null)
        {
            throw new RuntimeException("Argument inputs are NULL for sqlprocAction");
        }

        if(argNames.size() != argValues.size())
        {
            throw new RuntimeException("Argument names and their values don't match " +
                                       "numerically for sqlprocAction.");
        } //end if(argNames.size() != argValues.size())

        for(int i=0; i<argNames.size(); i++)
        {
            String argName = (String)argNames.get(i);
            String argValue = (String)argValues.get(i);
            if(argName.equals("name"))
            {
                sqlProcFileName = argValue;
            }
            if(argName.equals("file_path"))
            {
                filePath = argValue;
            }
            if(argName.equals("proc_touched_list"))
            {
                sqlProcedureFile = argValue;
            }
            if(argName.equals("PATCH_FILES_LOCATION_TAG"))
            {
                patchFilesLocation = argValue;
            }
        } //for(int i=0; i<argNames.size(); i++)

        if(sqlProcFileName == null ||
           filePath == null ||
           sqlProcedureFile == null)
        {
            String errMsg = "The sql proc action is null";
            if(sqlProcFileName == null)
            {
                errMsg += "The sql file name is null";
            }
            if(filePath == null)
            {
                errMsg += "The file path is null";
            }
            if(sqlProcedureFile == null)
            {
                errMsg += "The sql procedure text file is null";
            }
            NullPointerException ne = new NullPointerException(errMsg);
            throw ne;
        } //end if(sqlProcFileName == null || ...

        // Execution of this action is delayed.
        setDelayExecution(true);
        try
        {
            sqlProcedureFile = sqlProcedureFile;
            filePath = PatchObjectUtil.getPlatformDependentPath(filePath);
        }
        catch(Exception e)
        {
            throw e;
        }

        //build the paths of the procedure text file and the procedure sql file
        StringBuffer procedureFilePath = new StringBuffer(patchFilesLocation);
        procedureFilePath.append(File.separator).append(filePath);
        procedureFilePath.append(File.separator);
        // The sql path shares the "<location>/<filePath>/" prefix with the text path. The names
        // are appended separately.
        StringBuffer procedureSqlPath = new StringBuffer(procedureFilePath.toString());
        procedureSqlPath.append(sqlProcFileName);
        procedureFilePath.append(sqlProcedureFile);
        // The procedure list must parse now. An unreadable or empty text file makes construction
        // fail.
        parseInfo = parseProcedureFile(procedureFilePath.toString());
        if(parseInfo == false)
        {
            throw new RuntimeException("Unable to parse the procedure text file " +
                                       "\"" + procedureFilePath.toString() + "\"");
        } //if(parseInfo == false)
        relativeProcedureSqlLocation = procedureSqlPath.toString();
    } //public sqlprocAction


    /**
     *  Default constructor. This will not be used..
     */
    private sqlprocAction()
    {
        super();
    } //private sqlprocAction()

    /**
     *  Compares the current file name and relative path with
     *  the other file name and relative path. Returns true if both of them match.
     */
    @Override
    public boolean equals(Object o)
    {
        StringBuffer buff = new StringBuffer("sqlProcAction::equals()");
        OLogger.debug(buff);
        if(o instanceof sqlprocAction)
        {
            String procFileName = this.sqlProcFileName;
            String procFilePath = this.filePath;
            String sqlProcedureFile = this.sqlProcedureFile;

            sqlprocAction sqlproc = (sqlprocAction)o;
            String inputProcFileName = sqlproc.sqlProcFileName;
            String inputProcFilePath = sqlproc.filePath;
            String inputSqlProcedureFile = sqlproc.sqlProcedureFile;
            

            // Compares the raw file path after platform conversion and the two names. The patch
            // location plays no part.
            if(procFileName.equals(inputProcFileName) &&
               procFilePath.equals(inputProcFilePath) &&
               sqlProcedureFile.equals(inputSqlProcedureFile))
            {
                return true;
            } //end if(procFileName.equals(inputProcFileName) ...
            return false;
        }
        else
        {
            return false;
        } //if(o instanceof sqlprocAction)
    } //public boolean equals(Object o)

    /**
     * Builds hash code based on the sql proc file name, procedure text file and file path
     *
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        // Uses only the string lengths. Objects that are equal under equals() have equal strings
        // and so equal hashes.
        result = 37*result + this.sqlProcFileName.length();
        result = 37*result + this.sqlProcedureFile.length();
        result = 37*result + this.filePath.length();
        return result;
    } //public int hashCode()

    /**
     * Show a nice description of the way we do backup for
     * 'apply/rollback' using this patch-action.
     */
    @Override
    public String toString()
    {
        String patchLoc = OPatchEnv.getPatchloc();
        StringBuffer buff = new StringBuffer("   Run Sql file ");

        buff.append("\"" + getSourceFile(patchLoc) + "\" for 'apply'");
        buff.append("\n");
        buff.append("   after backing up procedures corresponding to ");
        buff.append("\"" + getProcedureTextFile(patchLoc) + "\" for 'rollback'");
        return buff.toString();
    } //public String toString()


    /**
     *  Parses the procedure text file and populates the info
     *  regarding procedure information corresponding to the file.
     *
     */
    private boolean parseProcedureFile(String procedureLocation)
    {
        String fileContents = "";
        OLogger.debug(new StringBuffer("sqlprocAction::parseProcedureFile() called"));
        Path f = WrapperFactory.getNioServiceWrapper().getPath(procedureLocation);

        if(!Files.exists(f) ||
           !Files.isReadable(f))
        {
            StringBuffer buff = new StringBuffer("File \"" + procedureLocation +
                                                 "\" does not exists or is not readable");
            OLogger.debug(buff);
            return false;
        } //end (!Files.exists(f) ||...

        try
        {
            fileContents = OPatchSessionHelper.readTextFile(procedureLocation);
        }
        catch(Exception e)
        {
            OLogger.printStackTrace(e);
            return false;
        } //try

        parseInput(fileContents);

        ArrayList procList = getProcedureList();
        // A file with no non-blank lines counts as a parse failure.
        if(procList == null ||
           procList.size() == 0)
        {
            StringBuffer buff = new StringBuffer("sqlprocAction::parseProcedurefile()--> " +
                                                 "Empty or null procedure List found for " +
                                                 "\"" + procedureLocation + "\"");
            OLogger.debug(buff);
            return false;
        } //end if(procList == null || procList.size() == 0)

        // Duplicates are dropped, keeping the first occurrence and the original order.
        ArrayList filteredProcList = new ArrayList();
        for(int i=0; i<procList.size(); i++)
        {
            String procName = (String)procList.get(i);
            if(!filteredProcList.contains(procName))
            {
                filteredProcList.add(procName);
            }
            else
            {
                StringBuffer buff = new StringBuffer("sqlprocAction::parseProcedureFile()-->");
                buff.append("Duplicate element \"" + procName + "\" ");
                buff.append("found at index \"" + i + "\" in the procedure List. Filtered...");
                OLogger.debug(buff);
            } //end if(!filteredProcList.contains(procName))
        } //end for(int i=0; i<procList.size(); i++)
        
        OLogger.debug(new StringBuffer("Procedural elements to be backed up:::"));
        OLogger.debug(new StringBuffer(filteredProcList.toString()));

        //reaching here means that the list parsed doesn't contain duplicate elements.
        if(filteredProcList.size() != 0)
            setProcedureList(filteredProcList);
        
        //if we reach here, it's all ok, set up and return
        return true;
    } //private boolean parseProcedureFile()

    /**
     * Splits the procedure text file contents into lines and
     * stores the non-empty, trimmed lines as the procedure list.
     */
    private void parseInput(String input)
    {
        input = input.trim();
        // Splits on '\n' only. A trailing '\r' is removed by the trim of each line.
        StringTokenizer strTok = new StringTokenizer(input, "\n");
        procInfo = new ArrayList();
        while(strTok.hasMoreTokens())
        {
            String temp = strTok.nextToken();
            temp = temp.trim();
            if(temp != null && !temp.equals("")) procInfo.add(temp);
        } //end while(strTok.hasMoreTokens())
    } //private void parseInput()
        

    /**
     * Construct the script for getting backup for applying (restore) and backup for rollback
     *
     * It throws a runtime error upon failure with meaningful message.
     */
    public void constructApplyRestoreRollbackBackupSQL(String oracleHomePath,
                                                       String cookedPatchID)
                throws RuntimeException
    {
        // Example name: "AR_BR_a_b_proc.sql_<timestamp>.sql". The key is built from the sql file
        // name, not from the procedure text file.
        StringBuffer fileName = new StringBuffer("AR_BR_");
        fileName.append(getKeyFilePathRep(this.filePath, this.sqlProcFileName));
        fileName.append("_");
        fileName.append(OLogger.getFormatTimeStamp());
        fileName.append(".sql");
        boolean isOk = OPatchEnv.setupScriptStorage(oracleHomePath, cookedPatchID);
        if(!isOk)
        {
            throw new RuntimeException("Not able to successfully create 'dbScripts' " +
                                       "directory under $ORACLE_HOME/.patch_storage");
        } //end if(!isOk)

        String dbScriptPath = OPatchEnv.getPatchStorageScriptPath(oracleHomePath, cookedPatchID);
        StringBuffer sqlFilePath = new StringBuffer(dbScriptPath);
        sqlFilePath.append(File.separator).append(fileName);
        String sqlFile = sqlFilePath.toString();
        Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlFile);
        try
        {
            // createFile fails if the file already exists. The timestamp in the name keeps names
            // apart.
            Files.createFile(f);
        }
        catch(Exception e)
        {
            StringBuffer buff = new StringBuffer("Not able to create file for doing " +
                                                 "Apply - Restore (or) Rollback backup : " + sqlFilePath);
            buff.append("\n");
            buff.append(e.getMessage());
            throw new RuntimeException(buff.toString(), e);
        }

        StringBuffer buff = new StringBuffer("Constructing ");
        buff.append(sqlFilePath);
        buff.append("....");
        buff.append("\n");

        OutputStream fout = null;

        try
        {
            fout = Files.newOutputStream(f);
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        
        
        PrintWriter pw = new PrintWriter(fout, true);
        //remove the heading off display.
        pw.println("SET HEADING OFF;");

        for(int i=0; i<procInfo.size(); i++)
        {
            String procedureName = (String)procInfo.get(i);

            //never write invalid values
            if(procedureName.equals(""))
                continue;
            
            StringBuffer sqlString = new StringBuffer
                                     ("SELECT TEXT FROM USER_SOURCE WHERE " +
                                      "TYPE = 'PROCEDURE' AND NAME = ");
            //quotes are doubled so the name stays inside the sql literal
            sqlString.append("'").append(procedureName.replace("'", "''"));
            sqlString.append("'").append(";");
            pw.println(sqlString.toString());
            buff.append("Constructed -> ").append(sqlString);
            buff.append("\n");

        } //for(int i=0; i<procInfo.size(); i++)

        // EXIT makes sqlplus terminate once the queries finish.
        pw.println("EXIT;");

        try
        {
            fout.close();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        OLogger.debug(buff);
        // Recorded only after the script has been written and closed.
        this.procSqlForRetrieve = sqlFile;
    } //public void constructApplyRestoreRollbackBackupSQL


    /**
     *  Not implemented.
     */
    @Override
    public String getChildPath()
    {
        return "";
    } //public String getChildPath()

    /**
     * Not implemented.
     */
    public String getParentDirPath(String t)
    {
        return "";
    } //public String getParentDirPath(String t)

    /**
     * Not implemented.
     */
    @Override
    public String getParentFilePath(String t)
    {
        return "";
    } //public String getParentFilePath(String t)

    /**
     * Get the source file name of the sql. Note that this doesn't
     * include the file path.
     */
    public String getSourceFileName()
    {
        return this.sqlProcFileName;
    } //public String getSourceFileName()

    /**
     * Get the file path in the patch location.
     */
    public String getFilePath()
    {
        return this.filePath;
    } //public String getFilePath()


    /**
     *  Get the procedure sql text file .. just the name.
     *
     */
    public String getProcedureTextFileName()
    {
        return this.sqlProcedureFile;
    } //public String getProcedureTextFileName()

    /**
     *  Get the procedure list parsed from the above file
     *
     */
    public ArrayList getProcedureList()
    {
        return this.procInfo;
    } //public ArrayList getProcedureList()

    /**
     *  Set the procedure list.
     *
     */
    protected void setProcedureList(ArrayList procInfo)
    {
        this.procInfo = procInfo;
    } //protected void setProcedureList()

    /**
     * Returns the source file path with its name concatenated with the given patch location path.
     */
    public String getSourceFile(String patchLocation)
    {
        if(patchLocation == null)
            patchLocation = File.separator;

        StringBuffer buff = new StringBuffer(patchLocation);
        buff.append(File.separator);
        buff.append("files").append(File.separator);
        buff.append(this.filePath).append(File.separator);
        buff.append(this.sqlProcFileName);
        return buff.toString();
    } //public String getSourceFile(String patchLocation)


    /**
     *  Returns patchLocation/files/filePath/procedureTextFile
     */
    public String getProcedureTextFile(String patchLocation)
    {
        if(patchLocation == null)
            patchLocation = File.separator;

        StringBuffer buff = new StringBuffer(patchLocation);
        buff.append(File.separator);
        buff.append("files").append(File.separator);
        buff.append(this.filePath).append(File.separator);
        buff.append(this.sqlProcedureFile);
        return buff.toString();
    } //public String getProcedureTextFile(String patchLocation)


    /**
     * Get the action name as a human readable string
     */
    @Override
    public String getActionName()
    {
        return "sqlProcAction";
    } //public String getActionName()

    /**
     * Get the action description simple Java string
     */
    @Override
    public String getActionDesc()
    {
        return "Run the sql procedure scripts and patch the database instance.";
    }

    /**
     * This action never creates a new file in the Oracle Home.
     */
    @Override
    public boolean isNewFile(String oracleHomePath, String cookedPatchID, boolean beforeApply)
    {
        // No need to backup this file as a new file in patchstorage.
        return false;
    }

    /**
     * Check whether the sql-file exists in patch location.<br>
     * Returns false immediately any problem is found.
     */
    @Override
    public boolean applicable(String oracleHomePath, String patchLocation)
    {
        StringBuffer buff = new StringBuffer("sqlprocAction::applicable()");
        OLogger.debug(buff);
        
        // When writing is off or sql is not run, nothing needs checking and the action counts as
        // applicable.
        if (!Rules.SystemWrite_continue())
            return true;
        if(!OPatchEnv.isRunSql())
            return true;

        String src = getSourceFile(patchLocation);
        buff = new StringBuffer("  Action details: src = \"");
        buff.append(src).append("\n");
        //the destination file is not applicable.
        buff.append("dst = not applicable");
        OLogger.debug(buff);

        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
        // check source file
        if(Files.exists(srcFile) &&
           Files.isReadable(srcFile))
        {
                //the source file is fine. Now, check if procedure
                //text file is available or not.
                if(!parseInfo)
                {
                    String procedureLocation = getProcedureTextFile(patchLocation);
                    parseInfo = parseProcedureFile(procedureLocation);
                    if(parseInfo == false)
                    {
                        buff = new StringBuffer("SqlProcedure Action : Unable to " +
                                                "parse input procedure file : " + 
                                                procedureLocation);
                        buff.append("\n");
                        this.nonApplicableDesc = buff.toString();
                        return false;
                    } //if(parseInfo == false)
                } //end if(!parseInfo)

                return true;
        } //if(Files.exists(srcFile) && ...

        buff = new StringBuffer("SqlProcedure Action: source file \"");
        buff.append(src).append("\" does not exists or is not readable");
        this.nonApplicableDesc = buff.toString();
        return false;
    } //public boolean applicable(String oracleHomePath, String patchLocation)

    /**  
     * Runs the sql file from the patch location against the databases.
     */
    @Override
    public void apply(String oracleHomePath, String patchLocation)
                throws RuntimeException
    {
        String errorMsg = getApplyFailureDescription();

        StringBuffer buff = new StringBuffer("sqlProcAction::apply()");
        OLogger.debug(buff);

        // With sql running off, apply is reported as skipped and changes nothing.
        if(!OPatchEnv.isRunSql())
        {
            OLogger.println("   [skipped]");
            return;
        }

        String src = getSourceFile(patchLocation);
        if (Rules.SystemWrite_continue()) 
        {
            //we have to write to the database and change it.
            procSqlForRun = src;
            Path f = WrapperFactory.getNioServiceWrapper().getPath(procSqlForRun);
            
            if(!Files.exists(f) ||
               !Files.isReadable(f))
            {
                buff = new StringBuffer();
                buff.append(errorMsg).append("\n");
                buff.append("The Run file to apply the procedures " +
                            "does not exist or is not readable, ");
                buff.append("Run sql file = ").append(procSqlForRun);
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            } //if(!Files.exists(f) ||

            String[] dbSids = OPatchEnv.getDBSIDs();

            try
            {
                buff = new StringBuffer("");
                SystemCall.ExecReturn[] retObj = runSQL(oracleHomePath, procSqlForRun);
                // Every local SID's result is checked, and the failures are reported together.
                for(int i=0; i<retObj.length; i++)
                {
                    if(retObj[i] != null)
                    {
                        if(!retObj[i].isOK())
                        {
                            buff.append("Failure in running the sql file to apply " +
                                        "procedures on SID " + "\"" + dbSids[i] + "\"");
                            buff.append("Message given is : " + retObj[i].getNormalMessage());
                            buff.append("\n");
                            buff.append(retObj[i].getErrorMessage());
                            buff.append("\n");
                        }
                    } //if(retObj[i]...
                } //for(int i=0; i<retObj.length; i++)
            } //try
            catch(RuntimeException e)
            {
                throw new RuntimeException(errorMsg, e);
            }
            if(!buff.toString().equals(""))
            {
                buff.append("sql used to run the procedures is : " + procSqlForRun);
                throw new RuntimeException(errorMsg + "\n" + buff.toString());
            }
        } //if(Rules.SystemWrite_continue())
    } //public void apply(String oracleHomePath, String patchLocation)


    /**
     * Get the reason why applicable() returned false.
     */
    @Override
    public String getApplicableDesc(String oracleHomePath, String owningComponent)
    {
        String desc = OLogger.getString("OUI-67520",
                                        new Object[]{nonApplicableDesc,
                                        owningComponent,
                                        relativeProcedureSqlLocation});
        return desc;
    } //public String getApplicableDesc(String oracleHomePath)


    /**
     * Get the apply description for progress messages
     * @param oracleHomePath
     * @return
     */
    @Override
    public String getApplyDescription(String oracleHomePath)
    {
        return "Running the apply sql procedure script " +
               "\"" + relativeProcedureSqlLocation + "\"";
    } //public String getApplyDescription(String oracleHomePath)


    /**
     * Gets the apply failure descrption
     */
    private String getApplyFailureDescription()
    {
        StringBuffer failureMsg = new StringBuffer("OPatch failed to execute");
        failureMsg.append(" ").append("\"").append(relativeProcedureSqlLocation).append("\"");
        return failureMsg.toString();
    } //private String getApplyFailureDescription()


    /**
     * Returns false immediately when there are problems
     * in preconditions.
     * Else, return true.
     */
    @Override
    public boolean rollbackable(String oracleHomePath, String cookedPatchID)
    {
        StringBuffer buff = new StringBuffer("Sql Proc Action::rollbackable()");
        OLogger.debug(buff);
        if(!OPatchEnv.isRunSql())
            return true;

        if (!Rules.SystemWrite_continue())
            return true;
        
        Properties sqlProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        if(sqlProp != null)
        {
            String sqlResult = sqlProp.getProperty("RUNSQL");
            if(sqlResult != null)
            {
                // RUNSQL false means the sql was never run on apply, so there is nothing to undo
                // and rollback is allowed.
                boolean isApplied = Boolean.valueOf(sqlResult).booleanValue();
                if(!isApplied)
                    return true;
            } //if(sqlResult != null
        } //end if(sqlProp != null)

        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcedureFile);

        String dbScriptPath = OPatchEnv.getPatchStorageScriptPath(oracleHomePath, cookedPatchID);
        String sessionType = OPatchEnv.getSessionType();
        StringBuffer filePath = new StringBuffer(dbScriptPath);
        filePath.append(File.separator).append("SQLPROC_Rollback");
        String rollbackFile = filePath.toString();
        Path f = WrapperFactory.getNioServiceWrapper().getPath(rollbackFile);

        if(!Files.exists(f) ||
           !Files.isReadable(f))
        {
            buff = new StringBuffer("Mapping file for rollback " +
                                    "\"" + rollbackFile + "\" does not exist or "
                                    + "is not readable");
            OLogger.debug(buff);
            this.nonRollbackableDesc = buff.toString();
            return false;
        } //end if(!Files.exists(f) ||...

        InputStream fin = null;
        try
        {
            fin = Files.newInputStream(f);
        }
        catch(Exception e)
        {
            buff = new StringBuffer("Mapping file for rollback " +
                                    "\"" + rollbackFile + "\" is not readable");
            OLogger.printStackTrace(e);
            OLogger.debug(new StringBuffer(e.getMessage()));
            OLogger.debug(buff);
            this.nonRollbackableDesc = buff.toString();
            return false;
        } //try

        Properties mapping = null;
        try
        {
            if(mapping == null) mapping = new Properties();
            mapping.load(fin);
        }
        catch(Exception e)
        {
            buff = new StringBuffer("Unable to load the mapping " +
                                    "file \"" + rollbackFile + "\"for rollback information");
            OLogger.printStackTrace(e);
            OLogger.debug(new StringBuffer(e.getMessage()));
            OLogger.debug(buff);
            this.nonRollbackableDesc = buff.toString();
            return false;
        } //try

        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();

        buff = new StringBuffer("");

        ArrayList filesToCheck = new ArrayList();
        for(int i=0; i<dbSids.length; i++)
        {
            // Only SIDs on the local node, or with no node, are checked. Their keys are built
            // exactly as in backupSqlProcedures().
            if(dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
            {
                StringBuffer keyBuff = new StringBuffer(dbSids[i]);
                keyBuff.append("_");
                keyBuff.append(getKeyFilePathRep(this.filePath, this.sqlProcedureFile));
                String key = keyBuff.toString();
                StringBuffer rbKeyBuff = keyBuff.append("_RbStatus");
                String rbKey = rbKeyBuff.toString();
                //Only a rollback status of "false" means the backed up
                //rollback sql has not been run yet.
                String rbValue = mapping.getProperty(rbKey);

                // A missing or empty status means no rollback backup was recorded for this SID.
                if(rbValue == null || rbValue.trim().equals(""))
                {
                    buff.append("The rollback status of action represented by the procedure text ");
                    buff.append("file \"" + src.toString() + "\" is ");
                    buff.append("not found in the mapping file \"" + rollbackFile + "\"");
                }
                else if(!rbValue.equals("false"))
                {
                    buff.append("The action represented by procedure text file \"" + src.toString() + "\"" + " has a ");
                    buff.append("rollback status \"" + rbValue + "\". So, it cannot be rollbacked.");
                    buff.append("\n");
                    buff.append("Possible causes are \n1)sql procedure action already rollbacked");
                    buff.append("\n2)sql procedure action skipped during apply");
                }
                else
                {
                    String value = mapping.getProperty(key);

                    if(value == null || value.trim().equals(""))
                    {
                        buff.append("The rollback sql path of the procedure text file " +
                                    "\"" + src.toString() + "\"" + " is ");
                        buff.append("not found in the mapping file \"" + rollbackFile + "\"");
                    } //end if(value == null || value.trim().equals(""))
                    else
                    {
                        filesToCheck.add(value);
                    } //end if(value == null || value.trim().equals(""))
                } //end if(rbValue == null || rbValue.trim().equals(""))
            } //if(dbNodes[i].equals(localNode)
        } //end for(int i=0; i<dbSids.length; i++)

        // Any mapping problem blocks rollback before the backed up sql files are checked.
        if(!buff.toString().equals(""))
        {
            OLogger.debug(buff);
            this.nonRollbackableDesc = buff.toString();
            return false;
        } //if(!buff.toString().equals(""))
        
        buff = new StringBuffer("");
        // Every recorded rollback sql must still exist and be readable.
        for(int i=0; i<filesToCheck.size(); i++)
        {
            String fileLoc = (String)filesToCheck.get(i);
            f = WrapperFactory.getNioServiceWrapper().getPath(fileLoc);
            if(!Files.exists(f) ||
               !Files.isReadable(f))
            {
                buff = new StringBuffer("Actual sql file for rollback " +
                                        "\"" + fileLoc + "\"" + " does not exist or " +
                                        "is not readable");
                buff.append("\n");
            } //end if(!Files.exists(f) ||
        } //end for(int i=0; i<filesToCheck.size(); i++)

        if(!buff.toString().equals(""))
        {
            OLogger.debug(buff);
            this.nonRollbackableDesc = buff.toString();
            return false;
        } //if(!buff.toString().equals(""))

        return true;
    } //public boolean rollbackable(String oracleHomePath, String cookedPatchID)


    /**
     * Runs the backed up rollback sql for every local SID and
     * records the rollback status in the mapping file.
     */
    @Override
    public void rollback(String oracleHomePath, String cookedPatchID)
                throws RuntimeException
    {
        //The keys of the mapping file are made of the sid and
        //the path and name of the procedure text file joined by '_'.
        String errorMsg = getRollbackFailureDesc();

        StringBuffer buff = new StringBuffer("Sql Proc Action::rollback()");
        OLogger.debug(buff);
        Properties mapping = null;

        if(!OPatchEnv.isRunSql())
        {
            OLogger.println("   [skipped]");
            return;
        }

        if (Rules.SystemWrite_continue())
        {
            //we have to write to the database and change it.
            Properties sqlProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
            String sessionType = OPatchEnv.getSessionType();
            // The RUNSQL check applies only in these session types. In other sessions the rollback
            // sql runs regardless of the recorded RUNSQL value.
            boolean needRunSqlCheck = (sessionType.equals("rollback") || OPatchEnv.isNRollback() ||
                                       sessionType.equals("apply") || OPatchEnv.isNApply());
            
            if(sqlProp != null && needRunSqlCheck)
            {
                String sqlResult = sqlProp.getProperty("RUNSQL");
                if(sqlResult != null)
                {
                    boolean isApplied = Boolean.valueOf(sqlResult).booleanValue();
                    if(!isApplied)
                    {
                        OLogger.println("   [skipped]");
                        return;
                    } //if(!isApplied)
                } //if(sqlResult != null)
            } //end if(sqlProp != null) ...

            String dbScriptPath = OPatchEnv.getPatchStorageScriptPath(oracleHomePath, cookedPatchID);
            StringBuffer filePath = new StringBuffer(dbScriptPath);
            filePath.append(File.separator).append("SQLPROC_Rollback");
            String rollbackFile = filePath.toString();

            buff = new StringBuffer("");
            String[] dbSids = OPatchEnv.getDBSIDs();
            String[] dbUsers = OPatchEnv.getDBUsers();
            String[] dbPasswords = OPatchEnv.getDBPasswds();
            String[] dbNodes = OPatchEnv.getDBNodes();
            String localNode = OPatchEnv.getLocalNode();
            InputStream fin = null;
            try
            {
            fin = Files.newInputStream(WrapperFactory.getNioServiceWrapper().getPath(rollbackFile));
            }
            catch(Exception e)
            {
                buff = new StringBuffer("Mapping file for rollback " +
                                        "\"" + rollbackFile + "\"" + " is not opening for " +
                                        "input stream");
                buff.append("\n");
                buff.append(e.getMessage());
                buff.append(errorMsg);
                throw new RuntimeException(buff.toString(), e);
            } //try

            if(mapping == null) mapping = new Properties();
            try
            {
                mapping.load(fin);
            }
            catch(Exception e)
            {
                buff = new StringBuffer("Unable to load the mapping " +
                                        "file \"" + rollbackFile + "\"for rollback ");
                buff.append("\n");
                buff.append(e.getMessage());
                buff.append(errorMsg);
                throw new RuntimeException(buff.toString(), e);
            } //try

            StringBuffer oraWarnMsg = new StringBuffer("");
            String rbValue = "unknown";
            String key = "";
            StringBuffer keyBuff = new StringBuffer("");
            String rollbackStatusKey = "";
            
            for(int i=0; i<dbSids.length; i++)
            {
                // Entries without a node, or with the local node, are run here.
                if(dbNodes[i] == null || dbNodes[i].equals("") ||
                   dbNodes[i].equals(localNode) || dbNodes[i].equals(""))
                {
                    rbValue = "unknown";
                    keyBuff = new StringBuffer();
                    keyBuff.append(dbSids[i]);
                    keyBuff.append("_");
                    keyBuff.append(getKeyFilePathRep(this.filePath,
                                                     this.sqlProcedureFile));
                    key = keyBuff.toString();
                    OLogger.debug(new StringBuffer("KEY IS : "));
                    OLogger.debug(keyBuff);
                    //a rollback status of "true" means the rollback sql
                    //has already been run.
                    rollbackStatusKey = keyBuff.append("_RbStatus").
                                        toString();
                    String rbStatus = mapping.getProperty(rollbackStatusKey);
                    String value = "";

                    // A status of "true" means this SID's rollback sql already ran, so it is
                    // skipped.
                    if(!rbStatus.equals("true"))
                    {
                        value = mapping.getProperty(key);
                        if(value == null || value.equals("")) continue;
                        try
                        {
                            SystemCall.ExecReturn ret = null;
                            if(SQLUtilities.startupDB(oracleHomePath, OPatchEnv.isSqlMigrate(), dbUsers[i], dbPasswords[i], dbSids[i]))
                            {
                                ret = SQLUtilities.runSqlScript(oracleHomePath, 
                                    value, 
                                    dbUsers[i], 
                                    dbPasswords[i], 
                                    dbSids[i]);
                            } //if(startupDB(...
                            else
                            {
                                throw new RuntimeException("Unable to startup the DB " +
                                                           "\"" + dbSids[i] + "\"");
                            } //else
                            
                            if(!ret.isOK())                                
                            {
                                //only logged; an error code is not treated as a failure here
                                buff = new StringBuffer();
                                buff.append("Error returned while executing the script " +
                                           "\"" + value + "\"" + " for rollback\n");
                                buff.append("Error Message is : " + ret.getErrorMessage());
                                buff.append("\n");
                                buff.append("Normal Message is : " + ret.getNormalMessage());
                                buff.append("\n");
                                OLogger.debug(buff);
                            } //if(!ret.isOK)

                            //We have to detect the oraerr code manually..
                            String oraString = SQLUtilities.detectOraError(ret.getNormalMessage());
                            if(!oraString.equals(""))
                            {

                                String resourceStr = OLogger.getString("OUI-67261",
                                                                       new Object[]{value, dbSids[i]});
                                oraWarnMsg.append(resourceStr);
                                oraWarnMsg.append("\n");
                                oraWarnMsg.append("Error Information : ");
                                oraWarnMsg.append("\n");
                                oraWarnMsg.append(oraString);  
                            }
                            // rbValue becomes "true" only when the script returned OK and printed
                            // no ORA error.
                            if(ret.isOK() && oraString.equals(""))
                                rbValue = "true"; //set to true..
                        }
                        catch(RuntimeException e)
                        {
                            throw new RuntimeException(e.getMessage() + errorMsg, e);
                        } //try
                        finally
                        {
                            // The status is written even when running the script throws, so the
                            // mapping file always records the outcome of each attempt.
                            updateMappingFile(WrapperFactory.getNioServiceWrapper().
                                                             getPath(rollbackFile),
                                              rollbackStatusKey,
                                              rbValue);
                        } //finally
                    }//end if(!rbStatus.equals("true"))
                } //if(dbNodes[i] == null ||...
            } //for(int i=0; i<dbSids.length; i++)

            // buff holds only the last logged return-code error. The ORA messages are checked
            // after it.
            if(!buff.toString().equals(""))
            {
                buff.append(errorMsg);
                OLogger.debug(buff);
                throw new RuntimeException(buff.toString());
            } //if(!buff.toString().equals(""))

            if(!oraWarnMsg.toString().equals(""))
            {   
                oraWarnMsg.append(errorMsg);
                OLogger.debug(oraWarnMsg);
                throw new RuntimeException(oraWarnMsg.toString());

            } //if(!oraWarnMsg.toString().equals(""))
        } //if(Rules.SystemWrite_continue())        
    } // rollback(String oracleHomePath, String cookedPatchID)

    /**
     * Copies the sql file and the procedure text file from the patch location
     * to the rollback directory and backs up the procedures for rollback.
     */
    @Override
    public void backupForRollback(String oracleHomePath, String cookedPatchID)
                throws RuntimeException
    {
        // No rollback copies or sql backups are made for a patch that cannot be rolled back.
        if(this.getPatchObject().isNotRollBackable())
        {
            StringBuffer buff = new StringBuffer("sqlprocAction::backupForRollback() not done" + 
                                                 " because the patch is not rollbackable");
            OLogger.debug(buff);
            return;
        } //end if(this.getPatchObject().isNotRollBackable())

        StringBuffer buff = new StringBuffer("sqlprocAction::backupForRollback()");
        OLogger.debug(buff);

        String patchLocation = OPatchEnv.getPatchloc();
        String srcFile = getSourceFile(patchLocation);
        Path f1 = WrapperFactory.getNioServiceWrapper().getPath(srcFile);

        StringBuffer dstPath = new StringBuffer
                               (OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        dstPath.append(File.separator);
        dstPath.append(this.filePath).append(File.separator);
        dstPath.append(this.sqlProcFileName);
        String dstFile = dstPath.toString();
        Path f2 = WrapperFactory.getNioServiceWrapper().getPath(dstFile);

        //copy only when the source and the destination differ
        if(!srcFile.equals(dstFile))
        {
            if(!Files.exists(f1) ||
               !Files.isReadable(f1))
            {
                buff = new StringBuffer("sqlprocAction::Source procedure sql " +
                                        "file " + "\"" + srcFile + "\"" + " does not " +
                                        "exist or is not readable");
                OLogger.debug(buff);
                backupForRollbackFailureDesc = buff.toString();
                throw new RuntimeException(buff.toString());
            }
        
            try
            {
                buff = new StringBuffer("sqlProcAction::backupForRollback(): back up ");
                buff.append(srcFile);
                buff.append(" to ");
                buff.append(dstFile);
                OLogger.debug(buff);

                SystemCall.backupFile(f1, f2);
            }
            catch(RuntimeException e)
            {
                backupForRollbackFailureDesc = e.getMessage();
                throw e;
            }
        } //end if(!srcFile.equals(dstFile))

        String procedureFile = getProcedureTextFile(patchLocation);
        f1 = WrapperFactory.getNioServiceWrapper().getPath(procedureFile);
        dstPath = new StringBuffer
                  (OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        dstPath.append(File.separator);
        dstPath.append(this.filePath).append(File.separator);
        dstPath.append(this.sqlProcedureFile);
        dstFile = dstPath.toString();
        f2 = WrapperFactory.getNioServiceWrapper().getPath(dstFile);

        //copy only when the source and the destination differ
        if(!procedureFile.equals(dstFile))
        {
            if(!Files.exists(f1) ||
               !Files.isReadable(f1))
            {
                buff = new StringBuffer("sqlprocAction::Source procedure text " +
                                        "file " + "\"" + procedureFile + "\"" + " does not " +
                                        "exist or is not readable");
                OLogger.debug(buff);
                backupForRollbackFailureDesc = buff.toString();
                throw new RuntimeException(buff.toString());
            } //end if(!Files.exists(f1) ||

            //Delete the destination file if it already exists.
            if(Files.exists(f2))
            {
                try
                {
                Files.delete(f2);
                }
                catch(IOException e)
                {
                    OLogger.debug("Errors occured while creating the directory '" + f2 + "'");
                }
            } //if(Files.exists(f2))

            try
            {
                buff = new StringBuffer("sqlProcAction::backupForRollback(): back up ");
                buff.append(procedureFile);
                buff.append(" to ");
                buff.append(dstFile);
                OLogger.debug(buff);

                SystemCall.backupFile(f1, f2);
            } //try
            catch(RuntimeException e)
            {
                backupForRollbackFailureDesc = OLogger.getString("OUI-67003",
                                                           new Object[]{procedureFile,
                                                                        dstFile,
                                                                        e.getMessage()});
                OLogger.println(backupForRollbackFailureDesc);
                throw e;
            } //try
        } //end if(!procedureFile.equals(dstFile))

        //Save the SQL's for doing rollback
        if(!OPatchEnv.isRunSql())
        {
            return;
        } //end if(!OPatchEnv.isRunSql())

        if(!Rules.SystemWrite_continue())
        {
            return;
        } //end if(!Rules.SystemWrite_continue())

        try
        {
            // Rollback mode writes SQLPROC_Rollback and sets "false" statuses. Its previous
            // content is kept in SQLPROC_BackupRollback.
            backupSqlProcedures(oracleHomePath,
                                cookedPatchID,
                                "SQLPROC_Rollback",
                                "SQLPROC_BackupRollback",
                                this.ROLLBACK_MODE);
        } //try
        catch(RuntimeException e)
        {
            backupForRollbackFailureDesc = e.getMessage();
            throw e;
        } //catch(RuntimeException e)
    } //backupForRollback(String oracleHomePath, String cookedPatchID)

    /**
     * Get the reason why rollbackable() returned false.
     */
    @Override
    public String getRollbackableDesc(String oracleHomePath, String owningComponent)
    {
        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcedureFile);

        String desc = OLogger.getString("OUI-67521",
                                        new Object[]{nonRollbackableDesc,
                                        owningComponent,
                                        src.toString()});
        return desc;
    } //public String getRollbackableDesc(String oracleHomePath)

    //rollback description
    @Override
    public String getRollbackDescription(String oracleHomePath)
    {
        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcedureFile);

        return "Running the rollback sql procedure script corresponding " +
               "to backed up procedures " +
               "\"" + src.toString() + "\"";
    } //public String getRollbackDescription(String oracleHomePath)


    /**
     * Get the backup for rollback description
     */
    @Override
    public String getBackupForRollbackDesc(String oracleHomePath)
    {
        return this.backupForRollbackFailureDesc;
    } //public String getBackupForRollbackDesc(String oracleHomePath)

    /**
     * This action has no rollback script entry.
     */
    @Override
    public String getRollbackScriptEntry(String oracleHomePath, String cookedPatchID)
    {
        return "";
    }

    /**
     * Get a nice rollback failure description for the beautification of
     * rollback() function
     */
    private String getRollbackFailureDesc()
    {
        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcFileName);
        String failMessage = "\n" + "OPatch failed to rollback sql procedure scripts " +
                             "for " + "\"" + src.toString() + "\"";
        return failMessage;
    } //private String getRollbackFailureDesc()


    //RESTORE ROUTINES

    /**
     * Prepares the sql used to retrieve the procedures for backup
     * and checks that it was created.
     */
    @Override
    public boolean restorable(String oracleHomePath, String cookedPatchID)
    {
        String procedureLocation = "";
        StringBuffer buff = new StringBuffer("sqlprocAction::restorable()");
        OLogger.debug(buff);

        if (!Rules.SystemWrite_continue())
            return true;
        
        if(!OPatchEnv.isRunSql())
            return true;

        String sessionType = OPatchEnv.getSessionType();
        boolean autoRollBack = OPatchEnv.isAutoRollbackBackup();        
        
        //for auto-rollback during apply, use the auto-rollback cooked patch ID.
        if((sessionType.equals("apply") || OPatchEnv.isNApply()) && autoRollBack &&
           !OPatchEnv.getAutoRollbackCookedPatchID().equals(""))
            cookedPatchID = OPatchEnv.getAutoRollbackCookedPatchID();

        // For rollback or auto-rollback, the procedure list is read from the copy that
        // backupForRollback() saved in the rollback directory. For apply, it is read from the
        // patch location.
        if(sessionType.equals("rollback") || OPatchEnv.isNRollback() ||
           ((sessionType.equals("apply") || OPatchEnv.isNApply()) && autoRollBack))
        {
            Properties sqlProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
            if(sqlProp != null)
            {
                String sqlResult = sqlProp.getProperty("RUNSQL");
                if(sqlResult != null)
                {
                    boolean isApplied = Boolean.valueOf(sqlResult).booleanValue();
                    if(!isApplied)
                        return true;
                } //if(sqlResult != null)
            } //end if(sqlProp != null)

            StringBuffer dstPath = new StringBuffer
                                   (OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
            dstPath.append(File.separator);
            dstPath.append(this.filePath).append(File.separator);
            dstPath.append(this.sqlProcedureFile);

            procedureLocation = dstPath.toString();
        }
        else if(sessionType.equals("apply") || OPatchEnv.isNApply())
        {
            procedureLocation = getProcedureTextFile(OPatchEnv.getPatchloc());
        }

        // The constructor already parsed the list, so this normally does nothing. A parse is only
        // attempted when no list is held.
        if(parseInfo == false)
        {
            parseInfo = parseProcedureFile(procedureLocation);
            if(parseInfo == false)
            {
                buff = new StringBuffer("\nSqlProcedure Action : Unable to parse input procedure file");
                OLogger.debug(buff);
                this.nonBackupForRestoreDesc = buff.toString();
                return false;
            } //if(parseInfo == false)
        } //end if(parseInfo == false)

        try
        {
            // The retrieve sql must exist before backupForRestore() or backupForRollback() runs
            // it.
            constructApplyRestoreRollbackBackupSQL(oracleHomePath, cookedPatchID);
        }
        catch(RuntimeException e)
        {
            OLogger.printStackTrace(e);
            buff = new StringBuffer("\nSqlProcedure Action : Unable to successfully create " +
                                    "primary sql file for Apply Session to start backup for restore " +
                                    "(or) backup for rollback");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            this.nonBackupForRestoreDesc = buff.toString();
            return false;
        }

        Path f = WrapperFactory.getNioServiceWrapper().getPath(this.procSqlForRetrieve);

        if(!Files.exists(f) ||
           !Files.isReadable(f))
        {
            buff = new StringBuffer("\nNot able to detect existence or readability of " +
                                    "\"" + this.procSqlForRetrieve + "\"");
            buff.append("\n This sql should have been constructed for backup for restore");
            OLogger.debug(buff);
            this.nonBackupForRestoreDesc = buff.toString();
            return false;
        } //if(!Files.exists(f)...
        return true;
    } //public boolean restorable(String oracleHomePath, String cookedPatchID)


    /**
     *  Saves the current database contents of the procedures before
     *  applying, in order to prepare for restore.
     *
     */
    @Override
    public void backupForRestore(String oracleHomePath, String cookedPatchID)
                throws RuntimeException
    {
        try
        {
            backupSqlProcedures(oracleHomePath,
                                cookedPatchID,
                                "SQLPROC_ApplyBackupRestore",
                                "",
                                this.RESTORE_MODE);            
        } //end try ...
        catch(RuntimeException e)
        {
            throw e;
        } //catch(RuntimeException e)
        // Set only on success. restore() does nothing without it.
        this.isBackedUpForRestore = true;
    } //public void backupForRestore


    /**
     * Generic backup of the procedures (for both restore and rollback).
     *
     * Runs the retrieve sql against every local SID, writes an sql file per SID
     * which recreates the procedures, and records those files in a mapping file.
     */
    private void backupSqlProcedures(String oracleHomePath,
                                     String cookedPatchID,
                                     String mainFile,
                                     String backupFile,
                                     int mode)
                throws RuntimeException
    {
        String modeStr = "";
        Properties mapping = null;

        StringBuffer buff = new StringBuffer("sqlprocAction::backupSqlProcedures()");
        OLogger.debug(buff);
        if(!OPatchEnv.isRunSql())
        {
            return;
        } //end if(!OPatchEnv.isRunSql())

        if(!Rules.SystemWrite_continue())
        {
            return;
        } //end if(!Rules.SystemWrite_continue())

        String sessionType = OPatchEnv.getSessionType();
        boolean autoRollBack = OPatchEnv.isAutoRollbackBackup();        
        
        // When RUNSQL was recorded as false, nothing was applied to the database, so there is
        // nothing to back up.
        if(sessionType.equals("rollback") || OPatchEnv.isNRollback() || autoRollBack)
        {
            //Check if we should continue to run the sql for back up routine.
            Properties sqlProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
            if(sqlProp != null)
            {
                String sqlResult = sqlProp.getProperty("RUNSQL");
                if(sqlResult != null)
                {
                    boolean isApplied = Boolean.valueOf(sqlResult).booleanValue();
                    if(!isApplied)
                        return;
                } //if(sqlResult != null)
            } //end if(sqlProp != null)
        } //if(sessionType.equals("rollback")

        if(mode == this.RESTORE_MODE) 
        {
            modeStr = "restore";
        } //end if(mode == RESTORE_MODE)
        else if(mode == this.ROLLBACK_MODE)
        {
            modeStr = "rollback";
        } //end if(mode == ROLLBACK_MODE)
        SystemCall.ExecReturn[] retObj = null;
        

        // During auto-rollback in an apply, backups go under the auto-rollback cooked ID instead
        // of the given one.
        if((sessionType.equals("apply") || OPatchEnv.isNApply()) && autoRollBack &&
           !OPatchEnv.getAutoRollbackCookedPatchID().equals(""))
            cookedPatchID = OPatchEnv.getAutoRollbackCookedPatchID();

        // currentCookedID and isFileBackedUp are static, so they are shared by every sqlprocAction
        // in the run. The rollback mapping file is backed up once per cooked patch ID, by the
        // first action that reaches it. That copy holds the state from before this session's
        // actions wrote to it.
        if(!currentCookedID.equals(cookedPatchID))
        {
            //a new cooked patch ID needs a fresh backup of the rollback file
            this.currentCookedID = cookedPatchID;
            this.isFileBackedUp = false;
        } //end if(!currentCookedID.equals(cookedPatchID))
        
        //get the sql output information by running sql
        //and then construct the procedure backups against same.
        try
        {
            // Runs the retrieve sql built by constructApplyRestoreRollbackBackupSQL().
            // restorable() must have built it first, or procSqlForRetrieve is empty.
            retObj = runSQL(oracleHomePath, this.procSqlForRetrieve);
        }
        catch(RuntimeException e)
        {
            this.nonBackupForRestoreDesc = e.getMessage();
            OLogger.debug(new StringBuffer(e.getMessage()));
            OLogger.printStackTrace(e);
            throw e;
        } //catch(RuntimeException e)
            
        // A backup needs at least one result to build the per-SID scripts from.
        if(retObj == null || retObj.length == 0)
        {
            buff = new StringBuffer("\nBackup for " + modeStr + " Failed. Could not " +
                                    "retrieve any of the db contents");
            this.nonBackupForRestoreDesc = buff.toString();
            throw new RuntimeException(buff.toString());
        } //if(retObj == null || retObj.length == 0)
            

        boolean isOk = OPatchEnv.setupScriptStorage(oracleHomePath, cookedPatchID);
        if(!isOk)
        {
            buff = new StringBuffer("\nNot able to successfully create 'dbScripts' " +
                                    "directory under $ORACLE_HOME/.patch_storage");
             this.nonBackupForRestoreDesc = buff.toString();
            throw new RuntimeException(buff.toString());
        } //if(!isOk)
        
        String dbScriptPath = OPatchEnv.getPatchStorageScriptPath(oracleHomePath, cookedPatchID);
        boolean autoRollback = OPatchEnv.isAutoRollbackBackup();
        StringBuffer filePath1 = new StringBuffer(dbScriptPath);
        filePath1.append(File.separator).append(mainFile); 
        StringBuffer filePath2 = new StringBuffer(dbScriptPath);
        filePath2.append(File.separator).append("SQLPROC_RollbackBackupRestore");
        StringBuffer fileBackup = null;
        //Remember that the backup of the file is taken only for
        //backup for rollback.
        if(!this.isFileBackedUp && mode == ROLLBACK_MODE)
        {
            fileBackup = new StringBuffer(dbScriptPath);
            fileBackup.append(File.separator).append(backupFile);
        } //if(!this.isFileBackedUp)
        if(mapping == null) mapping = new Properties();
        //Now, we have the retObj which will be used to create sql's actual
        //for every SID.
        Path f1 = WrapperFactory.getNioServiceWrapper().getPath(filePath1.toString());
        Path f2 = WrapperFactory.getNioServiceWrapper().getPath(filePath2.toString());
        Path fGeneral = null;
        String generalPath  = "";
        String differ = "";

        // differ is the prefix of the per-SID backup sql: "A" for apply restore, "RB" for apply
        // rollback backup, and "R" for rollback or auto-rollback. Example:
        // "RB_a_b_procs.txt_S1_<timestamp>.sql".
        if((sessionType.equals("apply") || OPatchEnv.isNApply()) && !autoRollback)
        {
            fGeneral = f1;
            generalPath = filePath1.toString();
            if(mode == this.RESTORE_MODE) differ = "A";
            else if(mode == this.ROLLBACK_MODE) differ = "RB";
        } //if apply without auto-rollback
        else if(sessionType.equals("rollback") || OPatchEnv.isNRollback() || autoRollback)
        {
            fGeneral = f2;
            generalPath = filePath2.toString();
            differ = "R";
        } //rollback or auto-rollback
        else
        {
            fGeneral = f1;
            generalPath = filePath1.toString();
            differ = "RB";
        } //other sessions

        //If the mapping file exists, load it (and back it up for rollback),
        //else create it.
        try
        {
            // A missing mapping file is created empty. An existing one is loaded first so entries
            // written by other actions survive the rewrite below.
            if(!Files.exists(fGeneral))
            {
                Path file = Files.createFile(fGeneral);

                if(file == null)
                {
                    isOk = false;
                    buff = new StringBuffer("\nUnable to create file : " + filePath1 +
                                                " for " + "'Backup for " + modeStr + "'");
                    buff.append("\n");                    
                    OLogger.debug(buff);
                    this.nonBackupForRestoreDesc = buff.toString();
                    throw new RuntimeException(buff.toString());
                } //if(file == null)
                isOk = true;
            } //if(!Files.exists(fGeneral))
            else
            {
                InputStream fin = null;
                try
                {
                fin = Files.newInputStream(fGeneral);
                }
                catch(Exception e)
                {
                    buff = new StringBuffer("Mapping file for backup for " +
                                            modeStr + " " + "\"" + generalPath + "\"" + " is not opening for " +
                                            "input stream");
                    buff.append("\n");
                    buff.append(e.getMessage());
                    throw new RuntimeException(buff.toString(), e);
                } //try

                try
                {
                    mapping.load(fin);
                }
                catch(Exception e)
                {
                    buff = new StringBuffer("Unable to load the mapping " +
                                            "file \"" + generalPath + "\"for backup for " + modeStr + " ");
                    buff.append("\n");
                    buff.append(e.getMessage());
                    throw new RuntimeException(buff.toString(), e);
                } //try

                /*
                 * Take a backup of the mapping file for rollback
                 */
                if(!this.isFileBackedUp && mode == this.ROLLBACK_MODE)
                {
                    //Delete and copy.
                     Path f3 = WrapperFactory.getNioServiceWrapper().getPath(fileBackup.toString());
                    
                    if(Files.exists(f3))
                    {
                        Files.delete(f3);
                    } //end if(Files.exists(f3))
                    
                    Path file = null;
                    file = Files.createFile(f3);

                    if(file == null)
                    {
                        isOk = false;
                        buff = new StringBuffer("\nUnable to back up the existing " +
                                                "the file : " + filePath1 + " for " +
                                                "ensuring sanity of the script " +
                                                "information for rollback");
                        buff.append("\n");
                        OLogger.debug(buff);
                        this.nonBackupForRestoreDesc = buff.toString();
                        throw new RuntimeException(buff.toString());
                    } //end if(file == null)
                    else
                    {
                        isOk = true;
                        try
                        {
                            SystemCall.backupFile(fGeneral, f3);
                            this.isFileBackedUp = true; //all on the good path..
                        }
                        catch(Exception e)
                        {
                            buff = new StringBuffer("\nUnable to back up the existing " +
                                                    "file : " + filePath1 + " for " +
                                                    "ensuring sanity of the script " +
                                                    "information for rollback");
                            buff.append("\n");
                            buff.append(e.getMessage());
                            OLogger.debug(buff);
                            this.nonBackupForRestoreDesc = buff.toString();
                            throw new RuntimeException(buff.toString());
                        } //try
                    }//end if(file == null)
                } //if(!fileBackedUp)
            } //if(!Files.exists(fGeneral))
        }
        catch(Exception e)
        {
            buff = new StringBuffer("\nUnable to create file : " + filePath1 +
                                        " for " + "'Backup for " + modeStr + "'");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            this.nonBackupForRestoreDesc = buff.toString();
            RuntimeException re = new RuntimeException(buff.toString(), e);
            throw re;
        } //catch(Exception e)

        try
        {
            OutputStream fout = null;
            OutputStream fTemp = null;
            try
            {
                // newOutputStream truncates the file. This must come after the load above, or
                // earlier entries would be lost.
                fout = Files.newOutputStream(fGeneral);
            }
            catch(IOException e)
            {
                buff = new StringBuffer("\nUnable to open output stream " +
                                        "for file : " + filePath1 + " for " +
                                        "Backup for " + modeStr + "'");
                buff.append("\n");
                buff.append(e.getMessage());
                OLogger.debug(buff);
                this.nonBackupForRestoreDesc = buff.toString();
                RuntimeException re = new RuntimeException(buff.toString(), e);
                throw re;
            } //catch(IOException e)

            // refined and retObj are indexed in parallel with the SID arrays. Null or empty
            // results, such as non-local SIDs, get no file and no key.
            String refined[] = new String[retObj.length];
            String[] dbSids = OPatchEnv.getDBSIDs();
            String key = "";
            String value = "";
            StringBuffer sidBuff = new StringBuffer("");
            //creating refined strings.
            for(int i=0; i<retObj.length; i++)
            {
                if(retObj[i] != null)
                {
                    String msg = retObj[i].getNormalMessage();
                    if(msg != null && !msg.equals(""))
                    {
                        refined[i] = constructSQLStringRepresentation(msg);
                        /*
                         * file.. for backup
                         */
                        StringBuffer tempSqlFile = new StringBuffer(dbScriptPath);
                        tempSqlFile.append(File.separator);
                        tempSqlFile.append(differ);
                        tempSqlFile.append("_").append(getKeyFilePathRep(this.filePath,
                                                              this.sqlProcedureFile));
                        tempSqlFile.append("_").append(dbSids[i]);
                        tempSqlFile.append("_").append(OLogger.getFormatTimeStamp());
                        tempSqlFile.append(".sql");

                        Path tempObj = WrapperFactory.getNioServiceWrapper().getPath(tempSqlFile.toString());

                        try
                        {
                            Files.createFile(tempObj);
                            fTemp = Files.newOutputStream(tempObj);
                        } //try 
                        catch(Exception e)
                        {
                            buff = new StringBuffer("\nUnable to create the sql file : " + tempSqlFile +
                                                    " for " + "'Backup for " + modeStr + "'");
                            buff.append("\n");
                            buff.append("This sql file was attempted to be created for SID " + "\"" + dbSids[i] +
                                        "\"\n");
                            buff.append(e.getMessage());
                            OLogger.debug(buff);
                            this.nonBackupForRestoreDesc = buff.toString();
                            //default property is unknown..
                            if(mode == ROLLBACK_MODE)
                            {
                                StringBuffer keyBuff = new StringBuffer(dbSids[i]);
                                keyBuff.append("_");
                                keyBuff.append(getKeyFilePathRep(this.filePath,
                                                     this.sqlProcedureFile));
                                keyBuff.append("_RbStatus");
                                mapping.setProperty(keyBuff.toString(), "unknown");
                            } //end if(mode == ROLLBACK_MODE)
                            RuntimeException re = new RuntimeException(buff.toString(), e);
                            throw re;
                        } //catch(Exception e)

                        PrintWriter pTemp = new PrintWriter(fTemp, true);
                        pTemp.println(refined[i]);

                        //the absolute path of the sql file is stored as the value
                        StringBuffer keyBuff = new StringBuffer(dbSids[i]);
                        keyBuff.append("_");
                        keyBuff.append(getKeyFilePathRep(this.filePath, 
                                                         this.sqlProcedureFile));
                        key = keyBuff.toString();
                        value = tempSqlFile.toString();

                        mapping.setProperty(key, value);

                        //default rollback status has to be written as false.
                        if(mode == ROLLBACK_MODE)
                        {
                            StringBuffer rbBuff = new StringBuffer(keyBuff.toString());
                            rbBuff.append("_RbStatus");
                            key = rbBuff.toString();
                            value = "false";
                            mapping.setProperty(key, value);
                        } //if(mode == ROLLBACK_MODE)
                        //collect the SIDs that got a backup sql file
                        if(!sidBuff.toString().equals(""))
                            sidBuff.append(",");
                        sidBuff.append(dbSids[i]);
                    } //if(msg != null..)
                }//if(retObj...
            }//for(int i=0; i<retObj.length; i++)
            // SID lists only the SIDs that got a backup file, comma-separated, for example
            // "S1,S2". Its value is replaced on every call.
            mapping.setProperty("SID", sidBuff.toString());
            try
            {
                mapping.store(fout, null);
                fout.close();
            }
            catch(Exception e)
            {
                buff = new StringBuffer("\nProblem with storing mapping information " +
                                        "for " + "'Backup for " + modeStr + "' \n" +
                                        "in the file " + "\"" + generalPath + "\"");
                buff.append("\n");
                buff.append(e.getMessage());
                OLogger.debug(buff);
                this.nonBackupForRestoreDesc = buff.toString();
                RuntimeException re = new RuntimeException(buff.toString(), e);
                throw re;
            } //try
        } //try
        catch(RuntimeException e)
        {
            //already everything is done. Just do a throw
            throw e;
        } //catch(RuntimeException e)
    } //private void backupSqlProcedures()


    /**
     * Concatenate the relative file path,
     * and procedures file path names in order to
     * create a unique key for the procedures.
     *
     * This is taken care to check the fact
     * that there can be more than procedure file for
     * the same patch action (even for the same SID).
     */
    private String getKeyFilePathRep(String filePath, String fileName)
    {
        // Builds the mapping key part from the path segments and the file name. Example: filePath
        // "a/b", fileName "procs.txt" gives "a_b_procs.txt". Empty segments from repeated or
        // leading separators are dropped by the tokenizer.
        StringBuffer buff = new StringBuffer();
        StringTokenizer strTok = new StringTokenizer(filePath, File.separator);
        String temp;
        while(strTok.hasMoreTokens())
        {
            temp = strTok.nextToken();
            if(temp != null && !temp.equals(""))
            {
                buff.append(temp).append("_");
            } //end if(temp != null && !temp.equals(""))
        } //end while(strTok.hasMoreTokens())
        buff.append(fileName);
        return buff.toString();
    } //private String getKeyFilePathRep ...


    /**
     * Restoring routine to restore the backed up procedures and clear the run
     * status of the patch action.
     *
     * It runs the backed up sql for every local SID. For apply it then
     * restores the sql property and rollback mapping files from their
     * backups; for rollback it resets the rollback statuses to "false".
     */
    @Override
    public void restore(String oracleHomePath,
                        String sessionID, // unused
                        boolean apply,
                        boolean rollback,
                        String cookedPatchID)
                throws RuntimeException
    {
        boolean applyMode = true;
        ArrayList keys = new ArrayList();
        StringBuffer buff = new StringBuffer("Sql Proc Action::restore()");
        OLogger.debug(buff);
        String errorMsg = getRestoreFailureDesc();
        String dbScriptPath = OPatchEnv.getPatchStorageScriptPath(oracleHomePath, cookedPatchID);
        
        buff = new StringBuffer("Calling restore() with Cooked ID " + cookedPatchID + " and ");
        buff.append("with (apply = " + apply + ", rollback = " + rollback + ")");
        OLogger.debug(buff);

        if(!OPatchEnv.isRunSql())
        {
            return;
        } //end if(!OPatchEnv.isRunSql())

        if(!Rules.SystemWrite_continue())
        {
            return;
        } //end if(!Rules.SystemWrite_continue())

        // Restore runs only after backupForRestore() has completed on this same instance.
        if(!isBackedUpForRestore)
        {
            buff = new StringBuffer("No restore due to backup boolean being false");
            OLogger.debug(buff);
            return;
        } //end if(!isBackedUpForRestore)


        // At least one of apply or rollback must be set to choose the mapping file.
        if(!apply && !rollback)
        {
            buff = new StringBuffer();
            buff.append(errorMsg).append("\n");
            buff.append("Not able to restore as restore() method was not able ");
            buff.append("to detect if it was an apply,rollback or auto-rollback");
            buff.append("\n");
            throw new RuntimeException(buff.toString());
        }

        // When both apply and rollback are true, the rollback branch is taken.
        applyMode = apply && !rollback;

        StringBuffer restoreFilePath = new StringBuffer(dbScriptPath);
        restoreFilePath.append(File.separator);
        if(applyMode)
        {
            restoreFilePath.append("SQLPROC_ApplyBackupRestore");
        } //if(applyMode)
        else
        {
            Properties sqlProp = OPatchSessionHelper.getSqlPropertyFromFile(oracleHomePath, cookedPatchID);
        
            if(sqlProp != null)
            {
                String sqlResult = sqlProp.getProperty("RUNSQL");
                if(sqlResult != null)
                {
                    boolean isApplied = Boolean.valueOf(sqlResult).booleanValue();
                    if(!isApplied)
                        return;
                } //if(sqlResult != null)
            } //end if(sqlProp != null)

            //On rollback, the name of the restore file is different from
            //restorefile of Apply
            restoreFilePath.append("SQLPROC_RollbackBackupRestore");
        } //end else part of if(applyMode)

        String restoreFile = restoreFilePath.toString();
        buff = new StringBuffer("");
        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswords = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();
        String localNode = OPatchEnv.getLocalNode();
        InputStream fin = null;
        try
        {
           fin = Files.newInputStream
                            (WrapperFactory.getNioServiceWrapper().getPath(restoreFile));
        } //try
        catch(Exception e)
        {
            buff = new StringBuffer();
            buff.append(errorMsg);
            buff.append("\n");
            buff.append("Mapping file for restore " +
                        "\"" + restoreFile + "\"" + " is not opening for " +
                        "input stream");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        } //try
    
        Properties p = new Properties();
        try
        {
            p.load(fin);
        }
        catch(Exception e)
        {
            buff = new StringBuffer();
            buff.append(errorMsg);
            buff.append("Unable to load the mapping " +
                        "file " + "\"" + restoreFile + "\"" + "for restore");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw new RuntimeException(buff.toString(), e);
        } //try

        StringBuffer oraMsg = new StringBuffer("");
        StringBuffer retMsg = new StringBuffer("");
        StringBuffer fileMsg = new StringBuffer("");
        boolean failRestore = false;
        
        for(int i=0; i<dbSids.length; i++)
        {
            if(dbNodes[i] == null || dbNodes[i].equals("") ||
               (dbNodes[i].equals(localNode)) || dbNodes[i].equals(""))
            {
                StringBuffer keyBuff = new StringBuffer(dbSids[i]);
                keyBuff.append("_");
                keyBuff.append(getKeyFilePathRep(this.filePath, this.sqlProcedureFile));
                String key = keyBuff.toString();
                // The _RbStatus keys of every local SID are collected so the rollback branch below
                // can reset them to "false".
                keys.add(keyBuff.append("_RbStatus").toString());
                OLogger.debug(new StringBuffer("Key is : "));
                OLogger.debug(new StringBuffer(key));
                //value is the path of the sql file to run
                String value = p.getProperty(key);
                
                OLogger.debug(new StringBuffer("Restore Sql to run is : "));
                OLogger.debug(new StringBuffer(value));

                // Each local SID needs its own backup sql. A missing entry is recorded as a
                // failure, and the loop goes on.
                if(value != null && !value.equals(""))
                {
                    try
                    {
                        SystemCall.ExecReturn ret = null;
                        if(SQLUtilities.startupDB(oracleHomePath, OPatchEnv.isSqlMigrate(), dbUsers[i], dbPasswords[i], dbSids[i]))
                        {
                            ret = SQLUtilities.runSqlScript(oracleHomePath,
                                                            value,
                                                            dbUsers[i],
                                                            dbPasswords[i],
                                                            dbSids[i]);
                        } //if(startupDB(...
                        else
                        {
                            throw new RuntimeException("Unable to startup the DB " +
                                                       "\"" + dbSids[i] + "\"");
                        } //else

                        if(!ret.isOK())
                        {
                            buff = new StringBuffer();
                            buff.append("Error returned while executing the script " +
                                        "\"" + value + "\"" + " for restore\n");
                            buff.append("Error Message is : " + ret.getErrorMessage());
                            buff.append("\n");
                            buff.append("Normal Message is : " + ret.getNormalMessage());
                            buff.append("\n");
                            OLogger.debug(buff);
                            retMsg.append(buff);
                            failRestore = true;
                        } //if(!ret.isOK)

                        //We have to detect the oraerr code manually..
                        String oraString = SQLUtilities.detectOraError(ret.getNormalMessage());
                        if(!oraString.equals(""))
                        {
                            String resourceStr = OLogger.getString("OUI-67261",
                                                                   new Object[]{value, dbSids[i]});

                            oraMsg.append(errorMsg);
                            oraMsg.append("\n");
                            oraMsg.append(resourceStr);
                            oraMsg.append("\n");
                            oraMsg.append("Error Information : ");
                            oraMsg.append("\n");
                            oraMsg.append(oraString);  
                            oraMsg.append("\n");
                            OLogger.debug(oraMsg);
                            failRestore = true;
                        }
                    } //try
                    catch(Exception e)
                    {
                        buff = new StringBuffer();
                        buff.append(errorMsg);
                        buff.append("\n");
                        buff.append(e.getMessage());
                        OLogger.debug(buff);
                        throw new RuntimeException(buff.toString(), e);
                    } //try
                } //if(value != null && !value.equals("")
                else
                {
                    buff = new StringBuffer();
                    buff.append("No sql file for restore is found for the SID " +
                                "\"" + dbSids[i] + "\"");
                    buff.append("\n");
                    OLogger.debug(buff);
                    fileMsg.append(buff);
                    failRestore = true;
                } //end if-part of (value != null && !value.equals("")
            } //end if(dbNodes[i] == null...
        } //end for(int i=0; i<dbSids.length; i++)

        // Failures are collected and reported after every local SID has been attempted. Missing
        // files are listed first, then return-code errors, then ORA errors.
        if(failRestore)
        {
            buff = new StringBuffer(errorMsg);
            buff.append("\n");
            buff.append(fileMsg);
            buff.append(retMsg);
            buff.append(oraMsg);
            throw new RuntimeException(buff.toString());
        } //end if(failRestore)

        // The property and mapping files are only put back after every SID restored cleanly.
        if(applyMode)
        {
             //Restore the sql property file from its backup (or delete it),
             //and restore the rollback mapping file from its backup.
             String sqlPropertyFilePath = OPatchEnv.getSqlPropertyFilePath(oracleHomePath,
                                                                           cookedPatchID);
             String backupSqlPropertyFilePath = OPatchEnv.
                                                getBackupSqlPropertyFilePath(oracleHomePath,
                                                                             cookedPatchID);
             Path fBackupSql = WrapperFactory.getNioServiceWrapper().
                                              getPath(backupSqlPropertyFilePath);
             
             // Without a backup, the sql property file was created by this apply, so deleting it
             // brings back the state from before the apply.
             if(Files.exists(fBackupSql))
             {
                 OLogger.debug(new StringBuffer("Re-copying backed up rollback file to its " +
                                                "original location..."));
                 //restore from the back up..
                 Path fSql = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
                 try
                 {
                     SystemCall.backupFile(fBackupSql, fSql);
                 }
                 catch(RuntimeException e)
                 {
                     buff = new StringBuffer(errorMsg);
                     buff.append("\n");
                     buff.append(e.getMessage());
                     OLogger.debug(buff);
                     throw new RuntimeException(buff.toString(), e);
                 } //try

             }
             else
             {
                 //No backup exists, so delete the sql property file created during apply.
                 OLogger.debug(new StringBuffer("Deleting the sqlproperties file..."));
                 Path fSql = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath);
                 //delete it if it exists.
                 if(Files.exists(fSql)){
                 try
                 {
                     Files.deleteIfExists(fSql);
                 }
                 catch(IOException e)
                 {
                     buff = new StringBuffer("Unable to delete the sqlproperties " +
                                             "file created during apply");
                     OLogger.debug(buff);
                     throw new RuntimeException(buff.toString());
                 } //try
                 } //end if(Files.exists(fSql))
             } //end if(Files.exists(fBackupSql))
             
             /*
              * the rollback mapping file has to be restored to its
              * value backed up in backupSqlProcedures().
              */
             StringBuffer backupRollbackFilePath = new StringBuffer(dbScriptPath);
             backupRollbackFilePath.append(File.separator);
             backupRollbackFilePath.append("SQLPROC_BackupRollback");
             Path fBackupRollback = WrapperFactory.getNioServiceWrapper().
                                                   getPath(backupRollbackFilePath.toString());

             if(Files.exists(fBackupRollback))
             {
                 //restore from the back up..
                 StringBuffer rollbackFilePath = new StringBuffer(dbScriptPath);
                 rollbackFilePath.append(File.separator);
                 rollbackFilePath.append("SQLPROC_Rollback");
                 Path fRollback = WrapperFactory.getNioServiceWrapper().
                                                 getPath(rollbackFilePath.toString());
                 try
                 {
                     SystemCall.backupFile(fBackupRollback, fRollback);
                 }
                 catch(RuntimeException e)
                 {
                     buff = new StringBuffer(errorMsg);
                     buff.append("\n");
                     buff.append(e.getMessage());
                     OLogger.debug(buff);
                     throw new RuntimeException(buff.toString(), e);
                 }
             } //end if(Files.exists(fBackupRollback))
        } //if(applyMode)
        else
        {
            /* 
             * set the status to false as it is restored.
             */
            StringBuffer updateRollbackFile = new StringBuffer(dbScriptPath);
            updateRollbackFile.append(File.separator).append("SQLPROC_Rollback");        
            Path f = WrapperFactory.getNioServiceWrapper().getPath(updateRollbackFile.toString());
            InputStream fRollbackIn = null;
            Properties pRollback = null;

            if(Files.exists(f))
            {   
                OLogger.debug(new StringBuffer("Trying to switch rollback file statuses..."));
                try
                {
                    fRollbackIn = Files.newInputStream(f);
                }
                catch(Exception e)
                {
                    buff = new StringBuffer(errorMsg);
                    buff.append("\n");
                    buff.append("Mapping file for rollback " +
                                "\"" + updateRollbackFile.toString() + "\"" + " is not opening for " +
                                "input stream");
                    buff.append("\n");
                    buff.append(e.getMessage());
                    OLogger.debug(buff);
                    throw new RuntimeException(buff.toString(), e);
                } //try
                
                try
                {
                    pRollback = new Properties();
                    pRollback.load(fRollbackIn);
                }
                catch(Exception e)
                {
                    buff = new StringBuffer(errorMsg);
                    buff.append("\n");
                    buff.append("Unable to load the mapping " +
                                "file (rollback) " + "\"" + updateRollbackFile.toString() + "\"");
                    buff.append("\n");
                    buff.append(e.getMessage());
                    OLogger.debug(buff);
                    throw new RuntimeException(buff.toString(), e);
                } //try

                // Resetting the status to "false" lets the restored procedures be rolled back
                // again later. Keys absent from the file are not added.
                for(int i=0; i<keys.size(); i++)
                {
                    //keys holds the rollback status keys collected above
                    String key = (String)keys.get(i);
                    String value = pRollback.getProperty(key);
                    if(value != null)
                    {
                        pRollback.setProperty(key, "false");
                    } //if(value != null)
                } //for()

                try
                {
                    // The whole file is rewritten with the updated statuses.
                    OutputStream fout = Files.newOutputStream(f);
                    pRollback.store(fout, null);
                }
                catch(Exception e)
                {
                    buff = new StringBuffer(errorMsg);
                    buff.append("\n");
                    buff.append("Unable to restore the updated " +
                                "rollback information to rollback file");
                    buff.append(" " + "\"" + updateRollbackFile.toString() + "\"");
                    buff.append("\n");
                    buff.append(e.getMessage());
                    OLogger.debug(buff);
                    throw new RuntimeException(buff.toString());
                } //try
            } //if(Files.exists(f))
        } //end if(applyMode)
    } //end restore(...)
    

    /**
     * Get a nice restore failure description for the beautification of
     * restore() function
     */
    private String getRestoreFailureDesc()
    {
        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcFileName);
        String failMessage = "\n" + "Restore failed for \"" + src.toString() + "\"";
        return failMessage;
    } //private String getRestoreFailureDesc()


    /**
     * Message for failure of backup for apply
     */
    @Override
    public String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID)
    {
        StringBuffer src = new StringBuffer();
        src.append(this.filePath).append(File.separator);
        src.append(this.sqlProcedureFile);

        StringBuffer buff = new StringBuffer("Unable to backup procedures corresponding " +
                                             "to file " + "\"" + src.toString() + "\"");
        buff.append(this.nonBackupForRestoreDesc);
        return buff.toString();
    } //public String getBackupForRestoreDesc(String oracleHomePath, String cookedPatchID)


    //END RESTORE ROUTINES

    //HELPER ROUTINES

    /**
     * Runs the sql file against every local SID and returns the results.
     * Entries for SIDs on other nodes are null. Throws on any failure.
     */
    private SystemCall.ExecReturn[] runSQL(String oracleHomePath,
                                                            String sqlFile)
                throws RuntimeException
    {
        SystemCall.ExecReturn[] retObj = null;
        StringBuffer oraWarnMsg = new StringBuffer("");

        StringBuffer buff = new StringBuffer("SQLProcAction::runSQL()");
        buff.append("\nNow, let's connect to DB and run the sql : " + sqlFile);
        OLogger.debug(buff);

        String localNode = OPatchEnv.getLocalNode();
        String[] dbSids = OPatchEnv.getDBSIDs();
        String[] dbUsers = OPatchEnv.getDBUsers();
        String[] dbPasswds = OPatchEnv.getDBPasswds();
        String[] dbNodes = OPatchEnv.getDBNodes();

        // At least one SID is required. An empty list is an error rather than a no-op.
        if(dbSids == null || dbSids.length < 1)
        {
            RuntimeException re = new RuntimeException("SqlProcAction : Database SIDs are not provided.");
            throw re;
        } //if(dbSids == null || dbSids.length < 1)

        // Results are indexed like dbSids. SIDs on other nodes stay null, and callers skip them.
        retObj = new SystemCall.ExecReturn[dbSids.length];

        for(int sidIter=0; sidIter<dbSids.length; sidIter++)
        {
            if(dbNodes[sidIter] == null || dbNodes[sidIter].equals("") ||
               dbNodes[sidIter].equals(localNode) || dbNodes[sidIter].equals(""))
            {
                SystemCall.ExecReturn ret = null;
                try
                {
                    if(SQLUtilities.startupDB(oracleHomePath,
                                              OPatchEnv.isSqlMigrate(),
                                              dbUsers[sidIter],
                                              dbPasswds[sidIter],
                                              dbSids[sidIter]))
                    {
                        ret = SQLUtilities.runSqlScript(oracleHomePath,
                                                        sqlFile,
                                                        dbUsers[sidIter],
                                                        dbPasswds[sidIter],
                                                        dbSids[sidIter]);
                    } //end if(SQLUtilities.startupDB(...)
                    else
                    {
                        // Flags the database error before throwing, so the failure is visible
                        // beyond this call.
                        OPatchEnv.setSqlDBError(true);
                        RuntimeException re = new RuntimeException("Unable to startup the DB " +
                                                                   "\"" + dbSids[sidIter] + "\"");
                        throw re;
                    } //if(SQLUtilities.startupDB(...)
                } //end try
                catch(Exception e)
                {
                    buff = new StringBuffer("sqlprocAction::runSQL()\n");
                    buff.append("    " + e.getMessage());
                    OLogger.debug(buff);
                    RuntimeException re = new RuntimeException("SQL Script failed. " + e.getMessage(), e);
                    throw re;
                } //try
                // A non-zero return code aborts at once. ORA errors are collected so that every
                // local SID runs first, then one exception reports them all.
                boolean ok = ret.isOK();
                buff = new StringBuffer(ret.toString());
                OLogger.debug(buff);

                if (!ok)
                {
                    buff = new StringBuffer("Execution of SQL Script " +
                                            "\"" + sqlFile + "\"" + " results in " +
                                            "error code returned.");
                    buff.append("\n");
                    buff.append(ret.getErrorMessage());
                    throw new RuntimeException(buff.toString());
                }

                //We have to detect the oraerr code manually..
                String oraString = SQLUtilities.detectOraError(ret.getNormalMessage());
                if(!oraString.equals(""))
                {
                    String resourceStr = OLogger.getString("OUI-67261",
                                                           new Object[]{sqlFile, dbSids[sidIter]});
                    oraWarnMsg.append(resourceStr);
                    oraWarnMsg.append("\n");
                    oraWarnMsg.append("Error Information : ");
                    oraWarnMsg.append("\n");
                    oraWarnMsg.append(oraString);  
                }
                retObj[sidIter] = ret;
            }
            else
            {
                retObj[sidIter] = null; //no procedure backup this node
            } //end if(dbNodes[sidIter] == null ||...
        } //end for(int sidIter=0; sidIter<dbSids.length; sidIter++)

        if(!oraWarnMsg.toString().equals(""))
        {
            // ORA errors found in the output also flag a database error.
            OPatchEnv.setSqlDBError(true);
            throw new RuntimeException(oraWarnMsg.toString());
        }
        return retObj;
    } //runSQL()

    /**
     * Turns the procedure text retrieved from USER_SOURCE into a script which
     * recreates the procedures, and drops the listed procedures not found in it.
     */
    private String constructSQLStringRepresentation(String input)
    {
        String inProcess = "";
        String frontPortion="", middlePortion = "", lastPortion = "";
        StringBuffer temp = new StringBuffer();

        // With no output at all, the script only exits.
        if(input == null)
            return "EXIT;";

        //strip the sqlplus row count messages
        inProcess = input.replaceAll("[\n]*[0-9]*[ ]*[r|R]ows [s|S]elected.[\n]*", "");
        inProcess = inProcess.replaceAll("[\n]*[n|N]o [r|R]ows [s|S]elected[\n]*", "");
        inProcess = inProcess.replaceAll("[\n]*[n|N]o [r|R]ows [s|S]elected.[\n]*", "");
        // USER_SOURCE returns each procedure's first line starting with "PROCEDURE name".
        // Rewriting it makes the text re-creatable. Every "PROCEDURE " in the text is rewritten,
        // including any inside a procedure body.
        inProcess = inProcess.replaceAll("PROCEDURE ", "CREATE OR REPLACE PROCEDURE ");
        inProcess = inProcess.trim();
        int firstOccurrence = inProcess.indexOf("CREATE OR REPLACE PROCEDURE ");
        int lastOccurrence = inProcess.lastIndexOf("CREATE OR REPLACE PROCEDURE ");

        // The text is only split into blocks when at least one CREATE is found. Otherwise the
        // script keeps just the DROP lines and EXIT.
        if(firstOccurrence != -1)
        {
            temp.append("\n");
            temp.append("/");
            temp.append("\n");
            int length = "CREATE OR REPLACE PROCEDURE ".length();
            // frontPortion runs up to the end of the first "CREATE OR REPLACE PROCEDURE ". No "/"
            // is inserted before it, so the script does not start with an empty block.
            frontPortion = inProcess.substring(0, firstOccurrence + length);
            // A single CREATE means one procedure. Its whole body gets one trailing "\n/\n" so
            // sqlplus executes it.
            if(firstOccurrence == lastOccurrence)
            {
                middlePortion = inProcess.substring(firstOccurrence + length);
                middlePortion = middlePortion.concat(temp.toString());
            }
            else
            {
                // middlePortion ends with the last CREATE keyword. The replaceAll below therefore
                // puts "\n/\n" before every later CREATE, and lastPortion gets the final
                // terminator. Example for A and B: "CREATE OR REPLACE PROCEDURE A ...\n/\nCREATE
                // OR REPLACE PROCEDURE B ...\n/\n".
                middlePortion = inProcess.substring(firstOccurrence + length,
                                                               lastOccurrence + length);
                lastPortion = inProcess.substring(lastOccurrence + length);
                lastPortion = lastPortion.concat(temp.toString());

                middlePortion = middlePortion.replaceAll("CREATE OR REPLACE PROCEDURE ", 
                                                         temp.toString() + "CREATE OR REPLACE PROCEDURE ");
            }
        }
        inProcess = "";
        inProcess = frontPortion + middlePortion + lastPortion;

        //procedures which did not exist before are dropped
        StringBuffer finalStr = new StringBuffer();
        // A listed procedure that is absent from the retrieved text did not exist before.
        // Restoring the old state therefore means dropping it. The DROP lines are written ahead of
        // the CREATE blocks.
        for (int i=0; i<this.procInfo.size(); i++)
        {
            String procName = (String)this.procInfo.get(i);
            String matchingPattern = "CREATE OR REPLACE PROCEDURE " + procName.trim();
            int indexValue = inProcess.indexOf(matchingPattern);
            if(indexValue == -1)
            {
                finalStr.append("DROP PROCEDURE ");
                finalStr.append(procName.trim());
                finalStr.append(";");
                finalStr.append("\n");
            } //end if(indexValue == -1)
        } //end for


        finalStr.append(inProcess).append("\n");
        finalStr.append("EXIT;");
        return finalStr.toString();
    } //private String constructSQLStringRepresentation(String input)


    /**
     * These are conflict methods.
     *
     */
    @Override
    public boolean conflictDetectable(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer("sqlprocAction::conflictDetectable()");
        OLogger.debug(buff);

        // Procedure conflicts are only relevant when sql is run.
        if(!OPatchEnv.isRunSql())
            return false;
        
        return true;
    }

    @Override
    public String[] filesTouched(String oracleHomePath)
                throws RuntimeException
    {
        ArrayList procList = this.getProcedureList();
        if(procList == null ||
           procList.size() == 0)
            throw new RuntimeException("Unable to get the procedure List for the sql proc action");

        String proceduresTouched[] = new String[procList.size()];
        for(int i=0; i<proceduresTouched.length; i++)
        {
            proceduresTouched[i] = (String)procList.get(i);
        } //end for
        return proceduresTouched;
    } //public String[] filesTouched()

    /**
     * Returns the procedures touched both by this action and by the
     * sql procedure actions of the given one-offs.
     */
    @Override
    public String checkConflict(String oracleHomePath, OneOffEntry oneoffs[])
                throws RuntimeException
    {
        //the buffer which holds the information
        StringBuffer retBuff = new StringBuffer("");
        StringBuffer conflictProc = new StringBuffer("");

        StringBuffer buff = new StringBuffer("sqlprocAction::checkConflict()");
        OLogger.debug(buff);
        if(!OPatchEnv.isRunSql())
            return "";
        
        String proceduresTouchedLocal[] = null;
        try
        {
            proceduresTouchedLocal = filesTouched(oracleHomePath);
        } //try
        catch(RuntimeException e)
        {
            throw e;
        } //catch(RuntimeException e)
        
        for(int i=0; i<oneoffs.length; i++)
        {
            PatchAction[] pas = oneoffs[i].getPatchActions();
            StringBuffer collectProcedures = new StringBuffer("");

            // Every one-off must carry at least one patch action.
            if(pas == null || pas.length == 0)
                throw new RuntimeException("The patch action array is null or empty " +
                                           "for the one off \"" + oneoffs[i].getID() + "\"");
            for(int j=0; j<pas.length; j++)
            {
                PatchAction cur = pas[j];
    
                if(!(cur instanceof sqlprocAction))
                     continue;

                sqlprocAction procAction = (sqlprocAction) cur;
                String proceduresTouchedAction[] = null;
                try
                {
                    // filesTouched() does not use its argument.
                    proceduresTouchedAction = procAction.filesTouched("");
                } //try
                catch(RuntimeException e)
                {
                    throw e;
                } //try

                String conflictProcedures = compareStringArray(proceduresTouchedLocal, proceduresTouchedAction);
                // Results from several actions of one one-off are joined with commas, and empty
                // results add no comma.
                if(!conflictProc.toString().equals("") && !conflictProcedures.equals(""))
                {
                    conflictProc.append(",");
                    collectProcedures.append(",");
                }
                collectProcedures.append(conflictProcedures);
                conflictProc.append(conflictProcedures);
            } //end for(int j=0; j<pas.length; j++)

            if(!collectProcedures.toString().equals(""))
            {
                retBuff.append("Procedure conflict with " + oneoffs[i].getID());
                retBuff.append("\n");
                retBuff.append("Conflicting procedures are \"" + collectProcedures.toString() + "\"");
                retBuff.append("\n");
                OLogger.debug(retBuff);
            } //end if(!collectProcedures.toString().equals(""))
        } //end for(iterating one off list)
        return conflictProc.toString();
    } //String checkConflict()

    /**
     * Compare the string array for their same elements and generate substring out of it.
     * This routine is local to checkConflict
     */
    private String compareStringArray(String a[], String b[])
    {
        StringBuffer retBuff = new StringBuffer("");
        if(a == null ||
           b == null ||
           a.length == 0 ||
           b.length == 0)
            return retBuff.toString();

        for(int i=0; i<a.length; i++)
        {
            String x = a[i];
            for(int j=0; j<b.length; j++)
            {
                String y = b[j];
                if(x.equals(y))
                {
                    //conflict detected.
                    if(!retBuff.toString().equals(""))
                        retBuff.append(",");
                     retBuff.append(x);
                     // Each local name is reported at most once per compared array.
                     break;
                } //end if(x.equals(y))
            } //end for(int j=0; j<b.length; j++)
        } //end for(int i=0; i<a.length; i++)
        return retBuff.toString();
    } //private String compareStringArray(String a[], String b[])


    /**
     * Sets the given key to the given value in the mapping file.
     * Returns false if the file or arguments are unusable or the update fails.
     */
    private boolean updateMappingFile(Path mappingFile, String key, String value)
    {
        StringBuffer buff = new StringBuffer("sqlprocAction::updateMappingFile()");
        OLogger.debug(buff);

        Properties p = new Properties();
        if(mappingFile == null)
            return false;

        if(!Files.exists(mappingFile) ||
           !Files.isWritable(mappingFile) ||
           !Files.isReadable(mappingFile))
        {
            return false;
        } 

        // An empty key is rejected. An empty value is allowed.
        if(key == null || key.equals(""))
            return false;

        if(value == null)
            return false;
        try
        {
            // The file is reloaded and rewritten whole, so other keys written since the caller
            // loaded it are kept.
            p.load(Files.newInputStream(mappingFile));
            p.setProperty(key, value);
            OutputStream fout = Files.newOutputStream(mappingFile);
            p.store(fout, null);
            fout.close();
        }
        catch(Exception e)
        {
            buff = new StringBuffer("Unable to update the mapping file " +
                                    "\"" + mappingFile.toAbsolutePath().toString() + "\"" +
                                    " ");
            buff.append("with key \"" + key + "\" and value \"" + value +
                        "\"");
            OLogger.debug(buff);
            OLogger.debug(new StringBuffer(e.getMessage()));
            OLogger.printStackTrace(e);
            return false;
        } //try
        return true;
    } //private boolean updateMappingFile(Path mappingFile, String key, String value)


    /* backup for Rollback file number. Checks if the files to back up exist.
     */
    @Override
    public int getBackupForRollbackFileNumber(String oracleHomePath,
                                              String cookedPatchID)
                        throws RuntimeException
    {
        int fileNumber = 0;
        String patchLocation = OPatchEnv.getPatchloc();
        String srcFile = getSourceFile(patchLocation);
        Path f1 = WrapperFactory.getNioServiceWrapper().getPath(srcFile);

        StringBuffer dstPath = new StringBuffer
                               (OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        dstPath.append(File.separator);
        dstPath.append(this.filePath).append(File.separator);
        dstPath.append(this.sqlProcFileName);
        String dstFile = dstPath.toString();
        Path f2 = WrapperFactory.getNioServiceWrapper().getPath(dstFile);

        if(!srcFile.equals(dstFile))
        {
            if(Files.exists(f1) &&
               Files.isReadable(f1))
            {
                fileNumber++;
            }
        }

        String procedureFile = getProcedureTextFile(patchLocation);
        f1 = WrapperFactory.getNioServiceWrapper().getPath(procedureFile);
        dstPath = new StringBuffer
                  (OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
        dstPath.append(File.separator);
        dstPath.append(this.filePath).append(File.separator);
        dstPath.append(this.sqlProcedureFile);
        dstFile = dstPath.toString();
        f2 = WrapperFactory.getNioServiceWrapper().getPath(dstFile);

        if(!procedureFile.equals(dstFile))
        {
            if(Files.exists(f1) &&
               Files.isReadable(f1))
            {
                fileNumber++;
            }
        } //end if(!procedureFile.equals(dstFile))

        return 0;
    } //getBackupForRollbackFileNumber(oracleHomePath, cookedPatchID)
} //class sqlprocAction
