package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchverbs.ParserObject;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Holds the paths and parsed models of one patch's metadata files. It is filled by
 * createPatchObject rather than by a constructor.
 */
public class PatchObject {

    private Path deployFile;
    private Path interviewFile;
    private Path actionFile;
    private Path inventoryFile;
    private Path maintenanceAilasFilePath;
    private Path padFile = null;
    private Path checksumFile;
    private PatchInventory patchInventory;
    private Path fileMappingFilePath;

    private String patchLocation;

    /**
     * Parsed automation files in load order: apply, rollback, then generic.
     */
    private ArrayList<ParserObject> parserObjects = new ArrayList<>();

    private boolean isComposite = false;
    /**
     * Stays "" unless set for a sparse patch outside the Oracle home.
     */
    private String applicationVersion = "";
    /**
     * Maps each application directory to its current version, or "" when no latest-ptr file
     * exists.
     */
    private HashMap<String, String> currentAppVerDirs = new HashMap<>();
    /**
     * Stays "" unless the patch is composite.
     */
    private String compositeFileLocation="";

    /**
     * Creates a Patch Object which contains xml models of all patch files.
     * String patchLocation -- location of the patch
     * @param insideOH true if the patch object is to be created for the patch a
     *                 inside the Oracle home.
     */

    public void createPatchObject(String patchLocation, boolean insideOH,
                                  String oracleHomePath)
        throws IllegalAccessException, Exception {
        try {
            patchLocation = PatchObjectUtil.getPlatformDependentPath(patchLocation);
            OLogger.debug("PatchObject::createPatchObject() patch location is " +
                          patchLocation);
            try{
                // If making the path absolute fails, the error is logged and the
                // platform-dependent path is kept as is.
                patchLocation = WrapperFactory.getNioServiceWrapper()
                    .getPath(patchLocation).toAbsolutePath().normalize()
                    .toString();
            }catch(Exception e){
                OLogger.printStackTrace(e);
            }

            //pasing the actionFile
            String actionsFileName = getActionFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the actions file " +
                                 actionsFileName));

            //pasing the inventory file
            String inventoryFileName = getInventoryFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the inventory file " +
                                 inventoryFileName));

            String padFileName = getPADFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "patchdeploy file " + padFileName));

            String automationFileName = getAutomationFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "automation.xml file " + automationFileName));

            Path automationFile = WrapperFactory.getNioServiceWrapper().getPath(automationFileName);

            String applyAutomationFileName = "";
            String rollbackAutomationFileName = "";
            Path applyAutomationFile = null;
            Path rollbackAutomationFile = null;

            applyAutomationFileName = getApplyAutomationFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer(
                    "PatchObject::createPatchObject() looks for the " +
                    "apply_automation.xml file " + applyAutomationFileName));

            applyAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(applyAutomationFileName);

            rollbackAutomationFileName =
                    getRollbackAutomationFilePath(patchLocation);
            OLogger.debug(new StringBuffer(
                "PatchObject::createPatchObject() looks for the " +
                "rollback_automation.xml file " + rollbackAutomationFileName));

            rollbackAutomationFile = WrapperFactory.getNioServiceWrapper().getPath(rollbackAutomationFileName);

            String checksumFileName = getChecksumFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the " +
                                 "checksum.xml file " + checksumFileName));

            Path actionFile = WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
            Path inventoryFile = WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
            // Unlike the actions and inventory files, the PAD and checksum paths are never checked
            // for existence here.
            Path padFile = WrapperFactory.getNioServiceWrapper().getPath(padFileName);
            Path checksumFile = WrapperFactory.getNioServiceWrapper().getPath(checksumFileName);

            // The automation files are optional; their absence is only logged here and they are
            // parsed later only if they exist.
            if (automationFile == null ||
                (!Files.exists(automationFile) || !Files.isReadable(automationFile))) {
                OLogger.debug("PatchObject::createPatchObject() automation file " +
                              automationFileName +
                              " does not exist or is not readable");
            }

            if (applyAutomationFile == null ||
                (!Files.exists(applyAutomationFile) || !Files.isReadable(applyAutomationFile))) {
                OLogger.debug("PatchObject::createPatchObject() apply_automation file " +
                              applyAutomationFileName +
                              " does not exist or is not readable");
            }

            if (rollbackAutomationFile == null ||
                (!Files.exists(rollbackAutomationFile) || !Files.isReadable(rollbackAutomationFile))) {
                OLogger.debug("PatchObject::createPatchObject() rollback_automation file " +
                              rollbackAutomationFileName +
                              " does not exist or is not readable");
            }

            // If either file is missing, both names switch to the forms without the .xml extension
            // together. A pair mixing the two naming forms is never tried.
            if ((actionFile == null || !Files.exists(actionFile)) ||
                (inventoryFile == null || !Files.exists(inventoryFile))) {
                actionsFileName = getActionWithOutXMLFilePath(patchLocation);
                inventoryFileName =
                        getInventoryWithOutXMLFilePath(patchLocation);
                OLogger.debug(
                    new StringBuffer("PatchObject::createPatchObject() now looks for the actions file " +
                                     actionsFileName));
                OLogger.debug(
                    new StringBuffer("PatchObject::createPatchObject() now looks for the inventory file " +
                                     inventoryFileName));

                actionFile =
                        WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                inventoryFile =
                        WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
            }

            // Reached when the actions or inventory file is still missing or unreadable after the
            // fallback above. This block either returns early after loading from inventory/filemap
            // or always ends in an IllegalAccessException at the end.
            if (actionFile == null || !Files.exists(actionFile) ||
                !Files.isReadable(actionFile) ||
                inventoryFile == null || !Files.exists(inventoryFile) ||
                !Files.isReadable(inventoryFile)) {

                //patchLocation is from ORACLE_HOME/inventory/oneoffs/{PATCHID}
                StringBuffer buff = new StringBuffer(OPatchEnv.getOracleHome());
                buff.append(File.separator);
                buff.append("inventory");
                buff.append(File.separator);
                buff.append("oneoffs");
                // Only patches under ORACLE_HOME/inventory/oneoffs may fall back to the
                // inventory/filemap data.
                if (patchLocation.startsWith(buff.toString())) {
                    buff = new StringBuffer(OPatchEnv.getOracleHome());
                    buff.append(File.separator);
                    buff.append("inventory");
                    buff.append(File.separator);
                    buff.append("filemap");
                    Path fMap =
                        WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
                    OLogger.log(OLogger.FINE,
                                "Loading the information from inventory/filemap.");
                    if ( Files.exists(fMap) &&
                        Files.isDirectory(fMap)){
                        // Drop a trailing separator so the last component is the patch ID, e.g.
                        // ".../inventory/oneoffs/12345/" gives "12345".
                        if (patchLocation.endsWith(File.separator)) {
                            patchLocation =
                                    patchLocation.substring(0, patchLocation.length() -
                                                            1);
                        }
                        int index = patchLocation.lastIndexOf(File.separator);
                        String patchID = "";
                        if (index != -1) {
                            patchID = patchLocation.substring(index + 1);
                            // now we should load from filemap.
                            loadOneOffFromInv(patchID);
                            // This early return skips everything below, so none of this method's
                            // field assignments or later loads happen on this path.
                            return;
                        }
                        // An existing filemap directory with no separator in the patch location
                        // cannot be resolved to a patch ID.
                        throw new IllegalAccessException("Unable to load the " +
                                                         "patchObject from " +
                                                         "inventory/filemap");
                    }
                }
                // Check for Fusion Apps based patch
                boolean hasUw = false;
                boolean hasObj = false;
                boolean hasSubMWDir = false;
                Path patchLocFile = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
                String patchLocName =
                    patchLocFile.getFileName().toString();
                String subPatchLoc = "";
                try (
                DirectoryStream<Path> stream =
                    Files.newDirectoryStream(patchLocFile);) {
                    Iterator<Path> iterator = stream.iterator();
                    // An empty patch directory throws a RuntimeException here. The outer catch
                    // rewraps it as a plain Exception rather than an IllegalAccessException. An
                    // IOException, for example when the location is not a directory, is only
                    // logged and the checks below still run.
                    if (!iterator.hasNext()) {
                        StringBuffer errorBuff =
                            new StringBuffer("No Patch exists,Please check. ");
                        RuntimeException er =
                            new RuntimeException(errorBuff.toString());
                        throw er;
                    }
                    while (iterator.hasNext()) {
                        String entry = iterator.next().toString();
                        // These are substring tests on the full entry path. A patch looks like an
                        // FA patch only when all three markers are present: a "<name>_MW" entry,
                        // "obj<name>.xml" and "uw<name>.xml".
                        if (entry.indexOf(patchLocName + "_MW") != -1) {
                            hasSubMWDir = true;
                            subPatchLoc = entry;
                        }
                        if (entry.indexOf("obj" + patchLocName + ".xml") !=
                            -1) {
                            hasObj = true;
                        }
                        if (entry.indexOf("uw" + patchLocName + ".xml") != -1) {
                            hasUw = true;
                        }
                    }
                } catch (IOException e) {
                    OLogger.debug(e.getMessage());
                }
                // Check whether we have one level down issue
                String parentDir = new File(patchLocation).getParent();
                boolean isOneLevelDown = false;
                if (parentDir != null) {
                    actionsFileName = getActionFilePath(parentDir);
                    inventoryFileName = getInventoryFilePath(parentDir);

                    Path pactionFile =
                        WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                    Path pinventoryFile =
                        WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
                    if (Files.exists(pactionFile) &&
                        Files.exists(pinventoryFile)) {
                        isOneLevelDown = true;
                        parentDir =
                                WrapperFactory.getNioServiceWrapper().getPath(patchLocation).
                                getParent().toAbsolutePath().normalize().toString();
                    } else {
                        actionsFileName =
                                getActionWithOutXMLFilePath(parentDir);
                        inventoryFileName =
                                getInventoryWithOutXMLFilePath(parentDir);

                        pactionFile =
                                WrapperFactory.getNioServiceWrapper().getPath(actionsFileName);
                        pinventoryFile =
                                WrapperFactory.getNioServiceWrapper().getPath(inventoryFileName);
                        if (Files.exists(pactionFile) && Files.exists(pinventoryFile)) {
                            isOneLevelDown = true;
                            parentDir =
                                    WrapperFactory.getNioServiceWrapper().getPath(patchLocation).
                                    getParent().toAbsolutePath().normalize().toString();
                        }
                    }
                }

                StringBuffer errorMsg =
                    new StringBuffer("PatchObject constructor: ");
                // Message priority: unreadable files, then an FA sub-patch hint, then the
                // one-level-down hint, then plain "does not exist".
                if (actionFile != null && inventoryFile != null) {
                    if (Files.exists(actionFile) &&
                        Files.exists(inventoryFile)) {
                        if (!Files.isReadable(actionFile) ||
                            !Files.isReadable(inventoryFile)) {
                            errorMsg.append("Input file \"");
                            errorMsg.append(actionFile);
                            errorMsg.append("\" or \"");
                            errorMsg.append(inventoryFile);
                            errorMsg.append("\" is not readable.");
                        }
                    } else {
                        boolean isFAPatch = false;
                        // The FA hint is given only when the _MW sub-directory itself contains
                        // both the actions and inventory files.
                        if (hasUw && hasObj && hasSubMWDir) {
                            String faActionFileName =
                                getActionFilePath(subPatchLoc);
                            String faInventoryFileName =
                                getInventoryFilePath(subPatchLoc);
                            Path faActionFile =
                                WrapperFactory.getNioServiceWrapper().getPath(faActionFileName);
                            Path faInventoryFile =
                                WrapperFactory.getNioServiceWrapper().getPath(faInventoryFileName);
                            if (Files.exists(faActionFile) &&
                                Files.exists(faInventoryFile)) {
                                isFAPatch = true;
                            }
                        }
                        if (isFAPatch) {
                            errorMsg.append("This is FA patch. " +
                                            "Please point patch location to " +
                                            "sub-dir \"");
                            errorMsg.append(subPatchLoc);
                            errorMsg.append("\" which is an patch " +
                                            "singleton.");
                        } else if (isOneLevelDown) {
                            errorMsg.append("Current patch location is one-level down. " +
                                            "Please point patch location to " +
                                            "\"");
                            errorMsg.append(parentDir);
                            errorMsg.append("\" and retry.");
                        } else {
                            errorMsg.append("Input file \"");
                            errorMsg.append(actionFile);
                            errorMsg.append("\" or \"");
                            errorMsg.append(inventoryFile);
                            errorMsg.append("\" does not exist.");
                        }
                    }
                } else {
                    errorMsg.append("Input file is null");
                }
                // Always thrown here; the message says which condition applied.
                throw new IllegalAccessException(errorMsg.toString());
            }

            String deployFilePath = getDeployFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the deploy file " +
                                 deployFilePath));

            String interviewFilePath = getInterviewFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the interview file " +
                                 interviewFilePath));


            String maintenanceAliasFileLocation =
                getMaintenanceAliasFilePath(patchLocation);
            OLogger.debug(
                new StringBuffer("PatchObject::createPatchObject() looks for the maintenance alias file " +
                                 maintenanceAliasFileLocation));

            // The deploy, interview, maintenance alias and file-mapping files are optional: a
            // missing or unreadable one is only logged.
            Path deployFile = WrapperFactory.getNioServiceWrapper().getPath(deployFilePath);
            if (deployFile != null) {
                if (!Files.exists(deployFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  deployFilePath + " does not exist");
                }
                if (!Files.isReadable(deployFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  deployFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                              deployFilePath + " (File object null)");
            }

            Path interviewFile = WrapperFactory.getNioServiceWrapper().getPath(interviewFilePath);
            if (interviewFile != null) {
                if (!Files.exists(interviewFile)){
                    OLogger.debug("PatchObject::createPatchObject() interview file " +
                                  interviewFilePath +
                                  " does not exist or is not readable");
                }
                if (!Files.isReadable(interviewFile)){
                    OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                                  interviewFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() deploy actions file " +
                              interviewFilePath + " (File object null)");
            }

            Path maintenanceAliasFilePath =
                WrapperFactory.getNioServiceWrapper().getPath(maintenanceAliasFileLocation);
            if (maintenanceAliasFilePath != null) {
                if (!Files.exists(maintenanceAliasFilePath)){
                    OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                                  maintenanceAliasFilePath +
                                  " does not exist or is not readable");
                }

                if (!Files.isReadable(maintenanceAliasFilePath)) {
                    OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                                  maintenanceAliasFilePath + " unreadable");
                }

            } else {
                OLogger.debug("PatchObject::createPatchObject() maintenance alias file " +
                              maintenanceAliasFilePath + " (File object null)");
            }

            String fileMappingFilePathStr =
                getFileMappingPath(patchLocation);
            OLogger.debug(
                "PatchObject::createPatchObject() looks for the file-mapping file: " +
                fileMappingFilePathStr);

            Path fileMappingFilePath = WrapperFactory.getNioServiceWrapper().getPath(fileMappingFilePathStr);

            if (fileMappingFilePath != null) {
                if (!Files.exists(fileMappingFilePath))
                    OLogger.debug("PatchObject::createPatchObject() file-mapping file: " +
                                  fileMappingFilePathStr + " does not exist");
                else if (!Files.isReadable(fileMappingFilePath))
                    OLogger.debug("file-mapping.xml exists but not readable: " +
                                  fileMappingFilePathStr);
            } else {
                OLogger.debug("file-mapping Path is null: " +
                              fileMappingFilePath);
            }

            // Fields are assigned only after the required actions and inventory files have passed
            // the checks above.
            this.deployFile = deployFile;
            this.interviewFile = interviewFile;
            this.maintenanceAilasFilePath = maintenanceAliasFilePath;
            this.fileMappingFilePath = fileMappingFilePath;
            this.actionFile = actionFile;
            this.inventoryFile = inventoryFile;
            this.padFile = padFile;

            // parserObjects is filled in the order apply, rollback, then generic automation.
            // Missing files and null parse results are skipped.
            if (applyAutomationFile != null &&
                Files.exists(applyAutomationFile)) {
                ParserObject applyParserObject =
                    OPatchVersionSpecific.loadAutomationFile(applyAutomationFile);
                if (applyParserObject != null)
                    parserObjects.add(applyParserObject);
            }

            if (rollbackAutomationFile != null &&
                Files.exists(rollbackAutomationFile)) {
                ParserObject rollbackParserObject =
                    OPatchVersionSpecific.loadAutomationFile(rollbackAutomationFile);
                if (rollbackParserObject != null)
                    parserObjects.add(rollbackParserObject);
            }

            if (automationFile != null && Files.exists(automationFile)) {
                ParserObject automationParser =
                    OPatchVersionSpecific.loadAutomationFile(automationFile);
                if (automationParser != null)
                    parserObjects.add(automationParser);
            }

            // Stored before the load calls that follow. It is the normalized location, without a
            // trailing-separator change.
            this.patchLocation = patchLocation;


            // The sparse-copy check below reads patchInventory, so inventory loading must come
            // before it.
            loadExternalJars();
            loadInventoryFile();
            loadDeployFile();
            loadInterviewFile();
            loadMaintenanceAliasFile();
            // When the rule says to skip it for Oracle-home patches, the checksum field is left
            // unset.
            if (insideOH && Rules.shouldSkipLoadChecksumXmlForOHPatches()) {
                // note: checksumFile will not be used in this case
            } else {
                setChecksumFile(checksumFile);
            }
            // A patch with application directories switches on sparse copy both on this object and
            // in the shared OPatchEnv state.
            if (patchInventory.applicationDirs.size() > 0) {
                setSparseCopy(true);
                OPatchEnv.setSparseCopy(true);
                if (!insideOH) {
                    // The application version is derived only once per environment. A numeric
                    // unique patch ID is parsed and made non-negative, e.g. "-0042" becomes "42".
                    // A non-numeric ID is used verbatim.
                    if (OPatchEnv.getApplicationVersion() == null) {
                        String upi = getPatchUniqID();
                        try {
                            OPatchEnv.setApplicationVersion((Math.abs(Long.parseLong(upi)) +
                                                             ""));
                        } catch (NumberFormatException e) {
                            OPatchEnv.setApplicationVersion(upi);
                        }
                    }
                    // Set only for patches outside the Oracle home; inside it the field stays "".
                    applicationVersion = OPatchEnv.getApplicationVersion();
                }
                // Outside apply and napply sessions, each application directory is mapped to the
                // suffix of its newest "latest-ptr-" file, e.g. "latest-ptr-7" maps to "7". It
                // maps to "" when there is no such file.
                if (!OPatchEnv.isApplyOrNApplySession() &&
                    !OPatchEnv.isNApplySDKSession()) {
                    for (Object applicationDirObj : getApplicationDirs()) {
                        String applicationDir = (String)applicationDirObj;
                        Path latestPtrFile =
                            OPatchEnv.getLatestFileWtihStartString(oracleHomePath,
                                                                   applicationDir,
                                                                   "latest-ptr-");
                        // This local shadows the applicationVersion field; the field is not
                        // changed in this loop.
                        String applicationVersion = "";
                        if (latestPtrFile != null) {
                            applicationVersion =
                                    latestPtrFile.getFileName().toString().substring("latest-ptr-".length());
                        }
                        currentAppVerDirs.put(applicationDir,
                                              applicationVersion);
                    }
                }
            }

            String patchFilesLocation = null;
            // For a patch already inside the Oracle home, patch files are read from its rollback
            // directory, keyed by the cooked ID. Otherwise they come from the patch location.
            if (insideOH) {
                String cookedID = getCookedPatchID();
                patchFilesLocation =
                        OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedID);
            } else {
                patchFilesLocation =
                        OPatchEnv.getPatchFilesDirectoryPath(patchLocation);
            }

            loadActionFile(patchFilesLocation);


            loadFileMapping();

            // A patch counts as composite exactly when its inventory has a constituent-active
            // field, and only then is compositeFileLocation filled.
            if (patchInventory.constituentActiveField != null) {
                isComposite = true;
            }

            if (isComposite) {
                compositeFileLocation =
                        getCompositeFilePath(this.patchLocation);
            }

            // Every included component takes the patch language from the inventory.
            PatchComponent[] pc = getIncludedPatchComponents();


                for ( int i = 0; i < pc.length; i++ )
                {
                    PatchComponent indivPC = pc[i];
                    indivPC.setLanguage(getPatchInventory().getPatchLanguage());
                }

            String patchType = getPatchType();
            // In a snowball patch every copy and delete action is flagged as snowball.
            if (patchType.equals("snowball")) {
                ListIterator cas = getAllCopyActions();
                while (cas.hasNext()) {
                    CopyAction copyAction = (CopyAction)cas.next();
                    copyAction.setSnowBallCopyAction(true);
                }

                ListIterator das = getAllDeleteActions();
                while (das.hasNext()) {
                    DeleteAction deleteAction = (DeleteAction)das.next();
                    deleteAction.setSnowBallDeleteAction(true);
                }
            }

            // Every action gets a back-reference to this object before validation runs.
            for (PatchAction action : getAllActions()){
                action.setPatchObject(this);
            }

            // Validation runs last, after all files, actions and components are loaded.
            doProductValidation();
            doInHousePatchValidation();
        } catch (Exception e) {
            // Every failure leaves through this catch. An IllegalAccessException is rebuilt from
            // its message alone, so its cause and stack are dropped. SymbolFailureException and
            // PatchValidationException pass through unchanged. Anything with a cause is rethrown
            // as "Unexpected error" wrapping that cause; otherwise it is wrapped but keeps the
            // original stack trace.
            if (e instanceof IllegalAccessException)
                throw new IllegalAccessException(e.getMessage());
            else if (e instanceof SymbolFailureException) {
                throw e;
            }else if (e instanceof PatchValidationException) {
                throw e;
            }else if (e.getCause() != null){
                throw new Exception("Unexpected error : \n" +
                    e.getCause().toString(), e.getCause());
            }else{
                Exception exception = new Exception(e);
                exception.setStackTrace(e.getStackTrace());
                throw exception;
            }
        }
    }

}
