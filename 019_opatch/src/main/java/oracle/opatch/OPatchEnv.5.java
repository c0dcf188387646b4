package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Path builders and setup helpers for a home's patch storage. The state is static and shared by
 * every caller in the process.
 */
public class OPatchEnv {
	/**
	 * Read once, when the class loads; later changes to the os.name property are not seen.
	 */
	private static String osName = System.getProperties().getProperty("os.name");
    private static String patchloc;
    private static boolean isOnline;

		
    protected static boolean isLinux()
    {
        // Exact match ignoring case, so a value such as "Linux x86" would not count.
        String osName = getOSName();
        return osName.equalsIgnoreCase("linux");
    }

		
    public static boolean isWindows()
    {//[w] matches both upper and lower case character w
        // matches() must cover the whole name, so it has to begin with the W; "Microsoft Windows"
        // would not match, while "Windows 10" would.
        return osName.matches("[W|w]indows*.*");
    }
    
    public static String getPatchStorageName(){
        return ".patch_storage";
    }
    
    /**
     * For example, home "/u01/oh" and phID "123" give "/u01/oh/.patch_storage/123/dbScripts", the
     * directory that setupScriptStorage creates.
     */
    public static String getPatchStorageScriptPath(String oracleHomePath, String phID){
    	StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getPatchStorageName()).append(File.separator).append(phID);
        buff.append(File.separator).append("dbScripts");
        return buff.toString();
    }
    
    public static String getPatchStorageDirectoryPath(String oracleHomePath){
    	StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getPatchStorageName());
        return buff.toString();
    }
    
        public static String getStringSubsVarPropertiesFilePath(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer();
        // var.properties is placed in the directory that getPrereqResultFileLoc returns, not under
        // .patch_storage.
        buff.append(getPrereqResultFileLoc(oracleHomePath));
        buff.append(File.separator).append("var.properties");
        return buff.toString();
    }

    
    public static String getPatchStorageVeirifyDirectoryPathForJar(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "jar";
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
    }

    
    public static String getPatchStorageVeirifyDirectoryPathForArchive(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "archive";
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
    }

    
    /**
     * The first matching instanceof wins. DeleteJarAction shares "jar" with JarAction, and any
     * other action type falls through to "generic".
     */
    public static String getPatchStorageVerifyDirectoryPath(String oracleHomePath, PatchAction pa){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "generic";
        if (pa instanceof CopyAction)
            actionType = "copy";
        else if (pa instanceof JarAction)
            actionType = "jar";
        else if (pa instanceof DeleteJarAction)
            actionType = "jar";
        else if (pa instanceof ArchiveAction)
            actionType = "archive";
        else if (pa instanceof MakeAction)
            actionType = "make";
        else if (pa instanceof PreScriptAction)
            actionType = "pre";
        else if (pa instanceof PostScriptAction)
            actionType = "post";
        
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
        
    }
    // patchstorage/<phID>
    public static String getPatchStorageDirectoryPath(String oracleHomePath, String phID){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(".patch_storage").append(File.separator).append(phID);
        return buff.toString();
        
    }

    /**
     * Returns the subdirectory name used to store rac mode info.
     */
    public static String getRacSubdirName(){
        return "rac";
    }

    public static String getNApplySessionName(){
        return "NApply";
    }

    public static String getNRollbackSessionName(){
        return "NRollback";
    }

    public static String getPatchStorageRacDirectoryPath(String oracleHomePath, String phID){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        // For example, "/u01/oh/.patch_storage/123/rac". The one-argument
        // getPatchStorageRacModeFile appends mode.txt to this.
        buff.append(File.separator).append(".patch_storage");
        buff.append(File.separator).append(phID).append(File.separator);
        buff.append(getRacSubdirName());
        return buff.toString();
        
    }

    /* mode.txt in patchstorage/<phID>/rac/ folder. */
    protected static String getPatchStorageRacModeFile(String oracleHomePath, String phID){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(".patch_storage");
        buff.append(File.separator).append(phID).append(File.separator);
        buff.append(getRacSubdirName());
        buff.append(File.separator).append("mode.txt");
        return buff.toString();
    }

    /**
     * Returns the file path of the mode.txt in patchstorage/phID/<racsubdir>/mode.txt.
     */
    public static String getPatchStorageRacModeFile(String patchStorageRacDir){
        StringBuffer buff = new StringBuffer(patchStorageRacDir);
        buff.append(File.separator);
        buff.append("mode.txt");
        return buff.toString();
    }
    
    private static boolean createRacFile;

    
    public static boolean isCreateRacFile()
    {
        return createRacFile;
    }

    
    protected static void setCreateRacFile(boolean b)
    {
        createRacFile = b;
    }

    /** 
     * returns the directory where the backed up stuff is stored.
     *  
     */
    public static String getBackupDirectoryPath(String oracleHomePath, String phID){
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("backup");
        return buff.toString();
    }

    public static String getUnchangedFilePath(String oracleHomePath, String phID){
        String cookedPhDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(cookedPhDir);
        buff.append(File.separator).append("unchanged_files.txt");
        return buff.toString();
    }

    /**
     * Returns the product.xml's backup location in storage 
     */
    public static String getBackupProductXMLPath(String oracleHomePath, String phID){
    	 String productXMLBackup = getBackupDirectoryPath(oracleHomePath, phID);
         StringBuffer buff = new StringBuffer(productXMLBackup);
         buff.append(File.separator).append("product.xml");
         return buff.toString();
    }

    /** 
     * returns the directory where the original patch is stored.
     */
    public static String getPatchBackupDirectoryPath(String oracleHomePath, String phID){
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("original_patch");
        return buff.toString();
    }

    /**
     * Creates the scratch directory as a side effect. A failure is only logged, so the returned
     * path may not exist.
     */
    public static String getPatchScratchDirectoryPath(String oracleHomePath, String phID) {
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("scratch");
        Path fileScratch = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(fileScratch)) {
			  try {
				Files.createDirectories(fileScratch);
			} catch (IOException e) {
				OLogger.debug(e.getMessage());
			} 
        }
        return buff.toString();
    }
    
    public static String getArchiveRunPath(String oracleHomePath, String phID) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        // For example, "/u01/oh/.cas/temp/123/scratch". This directory sits outside
        // .patch_storage.
        buff.append(File.separator).append(".cas").append(File.separator).append("temp").append(File.separator).append(phID).append(File.separator).append("scratch");
        Path fileScratch = Paths.get(buff.toString());
        try {
			// createDirectories succeeds when the directory already exists, so no exists check is
			// needed. Other failures are only logged.
			Files.createDirectories(fileScratch);
		} catch (Exception e) {
			OLogger.debug(e.getMessage());
		}
        return buff.toString();
    }

    
    /**
     * Returns false only when directory creation throws. Any existing entry at the path, file or
     * directory, counts as success.
     */
    protected static boolean setupPatchBackup(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getPatchBackupDirectoryPath(oracleHomePath, phID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }
        return ok;
    }

    

        public static boolean setupScriptStorage(String oracleHomePath, String phID)
        {
        //patch storage check.
        boolean ok = true;
        //patch storage is the parent dir, so it has to be there first.
        ok = setupPatchStorage(oracleHomePath,  phID);
        if(!ok){
        	return false;
        }

        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer scriptStorage = new StringBuffer(patchStorage);
        scriptStorage.append(File.separator).append("dbScripts");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(scriptStorage.toString());
        ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				}
        }
        return ok;
    }

    
    /**
     * Prepares the same backup directory that getBackupDirectoryPath names. Returns false only if
     * creating it throws.
     */
    protected static boolean setupPatchRestore(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getBackupDirectoryPath(oracleHomePath, phID);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }
        
        return ok;
    }
    
    public static String getRollbackDirectoryPath(String oracleHomePath, String phID){
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("files");
        return buff.toString();
    }

    /**
     * Returns the location of the jars and files contained in
     * the patch.
     */
    public static String getPatchFilesDirectoryPath(String patchLocation){
        StringBuffer buff = new StringBuffer(patchLocation);
        buff.append(File.separator);
        // The files_online subdirectory is chosen only while the static isOnline flag is set.
        // Otherwise "files" is used.
        if (isOnline) {
        	OLogger
			.printlnOnLog("This is online patch , hence looking the files under files_online");
        	buff.append("files_online");
        }else {
        	
        	buff.append("files");
        }
       
        return buff.toString();
    }

    /**
     * Returns the location of the var.properties file under
     * files/stringsubs of the patch.
     */
    public static String getPatchPropertiesFilePath(String patchLocation){
        // Always resolves under "files", whatever isOnline says.
        StringBuilder buff = new StringBuilder(patchLocation);
        buff.append(File.separator).append("files").append(File.separator).append("stringsubs");
        buff.append(File.separator).append("var.properties");
        return buff.toString();
    }

    protected static String getRestoreFileLPath(String oracleHomePath,
                String phID)
    {
        boolean isWindow = isWindows();
        String rbFileLoc = getPatchStorageDirectoryPath(oracleHomePath,
                    phID);
        StringBuffer rtFilePath = new StringBuffer(rbFileLoc);
        rtFilePath.append(File.separator);
        // The script extension follows the OS, giving restore.bat on Windows and restore.sh
        // elsewhere.
        if (isWindow)
            rtFilePath.append("restore.bat");
        else
            rtFilePath.append("restore.sh");
        return rtFilePath.toString();
    }

    /**
     * Returns a command line, not a file path. The separator joins the home to the "opatch" token,
     * e.g. "/u01/oh/opatch util restoreOH".
     */
    public static String getRestoreOHCommand(String oracleHomePath){
         StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append("opatch util restoreOH");
        return buff.toString();
    }
    
    /**
     * Returns the manual make.txt path.
     * @param oracleHomePath ORACLE_HOME 
     * @return /path/to/ORACLE_HOME/.patch_storage/phID/make.txt
     */
    public static String getManualMakeFile(String oracleHomePath,String phID){
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer makeFile = new StringBuffer(patchStorage);
        makeFile.append(File.separator).append("make.txt");
        return makeFile.toString();
    }

    /**
     * Returns the manual make_autorb_<rbPhID>.txt path.
     * @param oracleHomePath ORACLE_HOME 
     * @return /path/to/ORACLE_HOME/.patch_storage/phID/make_autorb_rbPhID.txt
     */
    protected static String getManualAutoRollbackMakeFile(String oracleHomePath, String rbPhID, String phID){
    	String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
    	StringBuffer makeFile = new StringBuffer(patchStorage);
    	// The file lives under phID's directory but is named after rbPhID. For example, phID "200"
    	// and rbPhID "100" give ".../.patch_storage/200/make_autorb_100.txt".
    	makeFile.append(File.separator).append("make_autorb_").append(rbPhID).append(".txt");
    	return makeFile.toString();
    }

    
    /**
     * Creates only the top-level .patch_storage directory. An entry that already exists is
     * accepted as is.
     */
    public static boolean setupPatchStorage(String oracleHomePath)
    {
        //patch storage check.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }

        return ok;
    }

    /**
     * Setup the file to store the property needed for online patch.
     * @param oracleHomePath
     * @return true if seutp is OK. false if not.
     */
    public static boolean setupOnlinePropertyFile(String oracleHomePath) {
        boolean ok = setupPatchStorage(oracleHomePath);
        if (!ok){
            return false; //Failed to setup patch_storage.
        }
        
        String onlinePropertyFilePath = getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
    

        // An existing file is left untouched, so a PATCH_ID written earlier is kept.
        if ( Files.exists(f)) {
            //file exists. no operation is needed.
            return true;
        } else {
            try {
				Files.createFile(f);
			} catch (Exception e) {
				OLogger.debug(e.getMessage());
                return false; //failed to create file.
			}
            //file has been created successfully.
        }

        Properties prop = new Properties();
        // A newly created file is seeded with PATCH_ID=unknown as a placeholder.
        prop.setProperty("PATCH_ID", "unknown");


        try
        {
            OutputStream fout = Files.newOutputStream(f);
            prop.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            return false;
        }

        return true;
    }
    /**
     * Setup the file to store the property need for user input sql statements.
     * @param oracleHomePath ohPath
     * @param phID patchID
     * @return true if seutp is OK. false if not.
     */
    public static boolean setupSqlPropertyFile(String oracleHomePath, String phID) {
        // setupPatchStorage(home, phID) also prepares the phID backup directory before the
        // sqlproperties file is handled.
        boolean ok = setupPatchStorage(oracleHomePath, phID);
        String cookedDirPath = "";
        if (ok) {
            cookedDirPath = getPatchStorageDirectoryPath(oracleHomePath, phID);
            StringBuffer sqlPropertyFilePath = new StringBuffer(cookedDirPath);
            sqlPropertyFilePath.append(File.separator).append("sqlproperties");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath.toString());
            // When sqlproperties exists, it is passed to SystemCall.backupFile with
            // backup_sqlproperties as the target and stays in place. The method then returns true
            // without writing defaults.
            if (Files.exists(f)) {
                //back up the current file.
                StringBuffer backupFile = new StringBuffer(cookedDirPath);
                backupFile.append(File.separator).append("backup_sqlproperties");
                Path bf = WrapperFactory.getNioServiceWrapper().getPath(backupFile.toString());
                try {
                    SystemCall.backupFile(f, bf);
                } catch (RuntimeException e) {
                	OLogger.printStackTrace(e);
                    return false;
                }
                return true;
            } else {
                //file doesn't exist.
                try {
                    Files.createFile(f);
                } catch (IOException e) {
                	OLogger.debug(e.getMessage());
                    return false;  //file cannot be created.
                }
            }
            Properties prop = new Properties();
            // A new file gets RUNSQL and SID set to "unknown" as placeholders.
            prop.setProperty("RUNSQL", "unknown");
            prop.setProperty("SID", "unknown");
            try
            {
                OutputStream fout = Files.newOutputStream(f);
                prop.store(fout, null);
                fout.close();
            }
            catch (Exception e)
            {
                OLogger.printStackTrace(e);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    protected static boolean setupPatchStorage(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					return false;
				} 
                // The valid flag is set only when this call created .patch_storage, not when it
                // already existed.
                setPatchStoragePresentValid(true);
            
        
        }

        String backup = getBackupDirectoryPath(oracleHomePath, phID);
        f = WrapperFactory.getNioServiceWrapper().getPath(backup);
        // A failure to create the backup directory is only logged. The result stays true.
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					OLogger.debug(e.getMessage());
				}
        }

        return ok;
    }

    /**
     * Returns String array containing ALinvLoc and patchID as below arr[0] =
     * alinvLoc arr[1] = patchID
     * If isFirstPattern is false , then the return value is same as
     * getPatchFilemapInfoLoc(oracleHomePath, patchID). If it is true and
     * that location does not exist, the first directory beside it whose
     * path starts with patchID is returned.
     * @param oracleHomePath Oracle home Path
     * @param patchID Patch Id
     * @param isFirstPattern should the pattern for finding conflict be used
     * @return String array which contains ALInvLoc and PatchID.
     */
    public static String[] getPatchFilemapInfoLoc(String oracleHomePath,
                String patchID, boolean isFirstPattern)
    {

        // The default location is "<home>/inventory/oneoffs/<patchID>". It is returned unchanged
        // when isFirstPattern is false or when it exists.
        String alInvLoc = getPatchFilemapInfoLoc(oracleHomePath, patchID);
        if (!isFirstPattern)
        {
            return new String[]{alInvLoc, patchID};
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(alInvLoc);
        if (!Files.exists(f)) {
            Path fParent = f.getParent();
            // A path with no parent has no siblings to search.
            if(fParent == null){
				return new String[]{alInvLoc, patchID};
			}
			if(Files.exists(fParent)){
				String parentPath = "";
				parentPath = fParent.toAbsolutePath().normalize().toString();
				try(DirectoryStream<Path> stream = Files.newDirectoryStream(fParent)){
					// DirectoryStream order is unspecified, so when several entries match, which
					// one is returned depends on the listing. The test compares each entry's path
					// string against patchID.
					for(Path entry: stream){
						String fullPath = entry.toString();
						Path fp = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
						if(Files.isDirectory(fp) && (entry.toString().startsWith(patchID))){
							//this is conflict patch
							patchID = entry.toString();
							// The second element is the matched entry's path, not the patchID
							// passed in.
							return new String[]{fullPath, entry.toString()};
						}
					}
				}catch(IOException e){
					OLogger.debug(e.getMessage());
				}
			}
        } 

        // if it reaches here, no folder starting with patchID is found.
        return new String[]{alInvLoc, patchID};

    }

    /**
     * Get the information path for a specific one-offs patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @param patchId id of the patch
     * @return the information path for the one-offs
     */
    public static String getPatchFilemapInfoLoc(String oracleHome, String patchId)
    {
        // A null home yields a path rooted at the separator. For example, "/u01/oh" and "123" give
        // "/u01/oh/inventory/oneoffs/123", while null gives "/inventory/oneoffs/123".
        String oh = null;
        if (oracleHome == null)
            oh = "";
        else
            oh = oracleHome;
        StringBuffer buff = new StringBuffer(oh);
        buff.append(File.separator);
        buff.append("inventory").append(File.separator);
        buff.append("oneoffs").append(File.separator).append(patchId);
        return buff.toString();

    }

    /**
     * Get the information path for a Maintenance Alias patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @return the information path for the Maintenance Alias Patches
     */
    public static String getMaintenanceAliasInfoFileLoc(String oracleHome)
    {
        // A null home falls back to getOracleHome() here, unlike the oneoffs and patches lookups,
        // which use "".
        if (oracleHome == null)
            oracleHome = getOracleHome();
        StringBuffer buff = new StringBuffer(oracleHome);
        buff.append(File.separator);

        buff.append(StringResource.MAINTENANCE_ALIAS_INFO_XML_PATH);
        return buff.toString();

    }

    /**
     * Get the information path for a Maintenance Alias patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @return the information path for the Maintenance Alias Patches
     */
    public static String getMaintenanceAliasPatchFileLoc(String oracleHome)
    {
        if (oracleHome == null)
            oracleHome = getOracleHome();
        StringBuffer buff = new StringBuffer(oracleHome);
        buff.append(File.separator).append(StringResource.MAINTENANCE_ALIAS_PATCH_XML_PATH);
        return buff.toString();

    }

    /**
     * Get the patch (product.xml like file) associated with a NG patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @param patchId id of the patch
     * @return the information path for the one-offs
     */
    public static String getNGPatchXmlLoc(String oracleHome, String patchId)
    {
        // For example, "/u01/oh" and "123" give "/u01/oh/inventory/patches/123.xml".
        String oh = null;
        if (oracleHome == null)
            oh = "";
        else
            oh = oracleHome;
        StringBuffer buff = new StringBuffer(oh);
        buff.append(File.separator);
        buff.append("inventory").append(File.separator);
        buff.append("patches").append(File.separator).append(
                patchId).append(".xml");
        return buff.toString();

    }

    /**
     * Set once an extracted zip has replaced patchloc, so the zip is extracted at most once.
     */
    private static boolean patchUnzipped;

    /**
     * return the patch location. If the patch location specified is a zip,
     * then the zip file is unzipped and the location of the unzipped
     * location is returned
     * @return the patch location
     */
    public static String getPatchloc()
    {
        // A directory location never sets patchUnzipped, so it is checked again on every call. The
        // empty string is returned unchanged.
        if (patchUnzipped || patchloc.equals(""))
            return patchloc;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
        RuntimeException re;
        if (!Files.isDirectory(f)) {
            // The ".zip" suffix test is case-sensitive. Anything that is neither a directory nor a
            // .zip aborts with a RuntimeException.
            if (!patchloc.endsWith(".zip"))
            {
                StringBuffer tBuff = new StringBuffer("The location \"");
                tBuff.append(patchloc);
                tBuff
                            .append(
                                        "\" is not a directory or a valid patch zip file. ");
                OLogger.println(tBuff.toString());
                re = new RuntimeException("Invalid patch location.");
                throw re;
            } else
            {
                String extractLoc = getPatchUnzipLocation();
                String topLevelDir = null;
                try
                {
                    // unzip returns the zip's top-level directory name, which is then resolved
                    // under extractLoc.
                    topLevelDir = ZipUtilities.unzip(patchloc, extractLoc);
                } catch (RuntimeException re1)
                {
                    StringBuffer buff = new StringBuffer(
                                "Unable to extract the zip file : ");
                    buff.append(patchloc);
                    OLogger.println(buff.toString());
                    throw re1;
                }
                StringBuilder tmpBuff = new StringBuilder(extractLoc);
                tmpBuff.append(File.separator).append(topLevelDir);
                String fullPath = tmpBuff.toString();
                f = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
                // patchloc is replaced only if the extraction produced a directory. Otherwise the
                // original zip path stays and an exception is thrown.
                if (Files.exists(f) && Files.isDirectory(f)) {
                    patchloc = tmpBuff.toString();
                } else {
                    StringBuffer tBuff = new StringBuffer("The location \"");
                    tBuff.append(patchloc);
                    tBuff
                                .append(
                                            "\" is not a valid patch zip file. Its extraction ");
                    tBuff.append("did not create a directory.");
                    OLogger.println(tBuff.toString());
                    re = new RuntimeException(tBuff.toString());
                    throw re;
                }
            }
                patchUnzipped = true;
        }

        return patchloc;
    }

    /**
     * Proceed with operation.
     * @param buff StringBuffer to display
     */
    public static boolean proceedWithOperationDefaultNo(StringBuffer buff)
    {
        // The boolean passed on is the default answer: false here, true in the DefaultYes
        // variants.
        return proceedWithOperation(buff, false);
    }

    
    public static boolean proceedWithOperationDefaultYes(StringBuffer buff)
    {
        return proceedWithOperation(buff, true);
    }

    /**
     * Proceed with the operation
     * @param question question to ask
     */
    public static boolean proceedWithOperationDefaultNo(String question)
    {
        return proceedWithOperation(question, false);
    }

    
    public static boolean proceedWithOperationDefaultYes(String question)
    {
        return proceedWithOperation(question, true);
    }

}
