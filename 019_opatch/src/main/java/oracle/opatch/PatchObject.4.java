package oracle.opatch;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import oracle.opatch.conflicttextualinterpreter.cbcc.FileMapping;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.portalAction;
import oracle.opatch.opatchactions.sqlAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchfafmw.OPatchFmwDS;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

import org.w3c.dom.Document;

/**
 * This class represents patch object under consideration
 * Patch object contains inventory file , actions file under the patch directory and
 * File mapping metadata, in case of  CBCC patches
 * and some interim info like whether patch contains sql, online or portal actions
 */

public class PatchObject {


    /*
    * Reference to patch inventory
    */

    private PatchInventory patchInventory;


    /*
    * reference to the file mapping
    * will become null if patch is not cbcc
    */

    private FileMapping patchFileMapping = null;


    /*
    *   Metadata files of the patch
    */

    private Path actionFile;
    private Path inventoryFile;
    private Path fileMappingFilePath;
    private Path maintenanceAilasFilePath;
    private Path deployFile;
    private Path interviewFile;

    // patchLocation
    private String patchLocation;

    private JarClassLoader oextJarLoader=null;
    private boolean hasExternalJar=false;
    /**
     * Starts as an empty array so callers get a zero-length result, not null, when no checksum
     * metadata was loaded.
     */
    private ChecksumEntity [] cke=new ChecksumEntity[0];
    /**
     * Empty by default; replaced only when a deploy file or stream parses.
     */
    private OPatchFmwDS.DeployDS [] deployDsObj=new OPatchFmwDS.DeployDS[0];
    /**
     * Empty by default; replaced only when an interview file parses.
     */
    private InterviewContextVar[] interviewObj=new InterviewContextVar[0];
    /**
     * Null until loadMaintenanceAliasFile finds an alias file.
     */
    private Set<String> maintenanceAliasKeys;
    
    private boolean isComposite=false;
    private boolean isSqlRelatedActions=false;
    private boolean isOnlinePatch=false;
    private boolean isPortalPatch=false;
    private boolean isCbccPatch=false;

    LinkedList componentList=new LinkedList(); // will be a list of PatchComponent
   


    //empty list to be used when no component is given
    LinkedList emptyList=new LinkedList();

    /*
    Validation of Product family
    1. If Patch specified is for Fusion Apps
       a) Validate whether actions for each of the componnets is of type copy or delete only
       b) if patch is for tranlatable product it should not contain any other language other than EN
       c).Validate file versions for each file for each component of the patch
       d) Validate Patch Model, patch type
             */

    protected void doProductValidation() throws RuntimeException {
        StringBuffer buff = new StringBuffer("PatchObject::doProductValidation()");
        OLogger.debug(buff);

        PatchInventory pInv = this.getPatchInventory();
        StringBuffer errBuff = new StringBuffer("");
        StringBuffer patchBuff = new StringBuffer("Patch \"" + this.getOriginalPatchID() + "\":\n");

        // Only fusionapps patches are checked; every other family passes with no error.
        // productFamily must be non-null, or this throws NullPointerException.
        if (pInv.productFamily.equalsIgnoreCase("fusionapps")) {
            // For a fusionAap based Patch
            // check whether It has overlay or not
            String patchType = this.getPatchType();

            // getPatchType() must return non-null for fusionapps patches, since it is compared
            // with equals here and below.
            if (patchType.equals("snowball")) {
                //check whether there are ovelays for this patch or not
                String[] overlay = pInv.getOverLayOneOffs();
                // A null or empty overlay array both mean no overlays.
                if (overlay != null && overlay.length != 0) {
                    errBuff.append(
                            "Fusion Applications patch cannot have overlay definitions.\n");
                }

            }


            PatchAction[] pActions = this.getPatchActions();
            for (int i = 0; i < pActions.length; i++) {
                if ((!(pActions[i] instanceof CopyAction)) &&
                        (!(pActions[i] instanceof DeleteAction))) {
                    errBuff.append(
                            "Patch cannot have any other actions apart from copy and delete action(s).\n");
                    // Stops at the first offending action, so this message appears at most once.
                    break;
                }
            }

            // If product is Translatable , check for the patch language
            if (pInv.isTranslatable()) {
                // Exact, case-sensitive match. getPatchLanguage() must be non-null for
                // translatable products.
                if (!pInv.getPatchLanguage().equals("en")) {
                    errBuff.append(
                            "Base patch cannot support any other language apart from \"en\".\n");

                }

            }

            // A loop for checking file version
            // if patch type is snowball , validate that every copy action
            // has a non-empty file version

            if (patchType.equals("snowball")) {
                ListIterator cas = getAllCopyActions();
                while (cas.hasNext()) {
                    CopyAction a = (CopyAction)cas.next();
                    String ver = a.getFileVersion();
                    // Null and "" both count as missing. The message is appended once per such
                    // action, so it can repeat.
                    if (ver == null || ver.equals("")) {
                        errBuff.append(
                                "Some (or) all copy actions of this patch do not have file versions.\n");
                    }
                }

            }
            // Now check its patchmodel
            String patchModel = pInv.getPatchModel();
            // The model must be snowball even when the patch type is singleton.
            if (!patchModel.equals("snowball")) {
                errBuff.append("Patch does not have a valid patching model.\n");
            }

            // Check for the patch type
            if (!(patchType.equals("snowball") || patchType.equals("singleton"))) {
                errBuff.append("Patch does not have a valid patch type.\n");
            }
        }

        // Every check above appends to errBuff instead of throwing, so one exception reports all
        // failures at once, headed by the patch ID line.
        if (!(errBuff.toString().equals(""))) {
            String msg = (patchBuff.toString() + errBuff.toString());
            OLogger.println(msg);
            throw new RuntimeException(msg);
        }
    }

    protected void doInHousePatchValidation() throws PatchValidationException {
        // The decision is made entirely by the support services. This method only turns a positive
        // answer into a PatchValidationException.
        if (OPS.INSTANCE.getSupportServices().isInHouseTestingPatchWithUPI(this)) {
            String msg = "Patch \"" + this.getOriginalPatchID() + "\" is an Oracle internal product development " +
                    "patch; it should not be installed on customer " +
                    "systems. Oracle customers should contact " +
                    "support for a replacement patch";
            throw new PatchValidationException(msg);
        }
    }

    /**
     *
     * This method will load the metadata information for the ChecksumEntity
     * from the given checksum stream.
     *
     */

    public void loadChecksumStream(InputStream checkStream) throws Exception {
        try {

            Document checksumDocument =
                PatchObjectUtil.parseXMLFile(checkStream);

            // Get checksum object
            ChecksumEntity[] ckObject =
                PatchObjectUtil.getContentChecksum(checksumDocument);

            // set the checksum object internally

            cke = ckObject;
        } catch (Exception e) {
            // cke is assigned only after parsing succeeds, so a failure leaves the previous array
            // in place.
            throw e;
        }


    }

    /**
     *
     * This method will load the metadata information for the Deploy
     * from the given deploy stream.
     *
     */

    public void loadDeployStream(InputStream deployStream) throws Exception {
        try {

            Document deployDocument = PatchObjectUtil.parseXMLFile(deployStream);

            // Get deploy object
            OPatchFmwDS.DeployDS[] dsObject = PatchObjectUtil.getContentDeploy(deployDocument);

            // set the Deploy object internally

            deployDsObj = dsObject;

        } catch (Exception e) {
            // deployDsObj is assigned only after a successful parse, so a failure keeps the prior
            // value.
            throw e;
        }


    }


    /**
     *
     * @param inventoryStream - Inventory stream
     * @param actionsStream   - actions stream
     * @param oextJarStream   - oextJarstream
     * @throws Exception
     */

    public PatchObject(InputStream inventoryStream, InputStream actionsStream,
                       InputStream oextJarStream) throws Exception {
        try {
            // The stream-based patch has no on-disk location, so these paths stay null and the
            // parser receives "" as its files location.
            actionFile = null;
            inventoryFile = null;
            patchLocation = null;

            Document iDocument = PatchObjectUtil.parseXMLFile(inventoryStream);

            // Get Inventory object
            patchInventory = PatchObjectUtil.getContentInventory(iDocument);

            // get oext jar

            if (oextJarStream != null) {
                // The jar loader must exist before the actions parser is built, since the parser
                // receives it to resolve external plugin actions.
                JarClassLoader jarLoader = new JarClassLoader(oextJarStream);
                if (jarLoader != null) {
                    hasExternalJar = true;
                    oextJarLoader=jarLoader;
                }
            }

            // Parse action file
            ActionsFileParser afp =
                    new ActionsFileParser(actionsStream, oextJarLoader, "",
                                          this);
            componentList = afp.parseActionsContent();
            
            // set internal booleans
            ListIterator pluginInformation = getAllPluginActions();
            
            // The flags are derived from the parsed plugin and external plugin actions. They are
            // only ever set to true here, never cleared.
            while (pluginInformation.hasNext())
            {
                	Object ob=pluginInformation.next();
                	PatchAction pa=(PatchAction)ob;
                	if( pa instanceof sqlAction || pa instanceof sqlprocAction)
                		isSqlRelatedActions=true;
                	if( pa instanceof hotpatchAction )
                		isOnlinePatch=true;
                	if( pa instanceof portalAction )
                		isPortalPatch=true;
                	
            }
            
         
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Load inventory File for the patch
     *
     * @throws Exception
     */
    private void loadInventoryFile() throws Exception {
        try {
            Document document = PatchObjectUtil.parseXMLFile(inventoryFile);

            //Get PatchInventory Object
            patchInventory = PatchObjectUtil.getContentInventory(document);
            // The environment setting overrides whatever the inventory says about rollback.
            if (OPatchEnv.isNonrollbackable()) {
                patchInventory.setNotRollbackable(true);
            }

        } catch (Exception e) {

            OLogger.debug(new StringBuffer(
                    "PatchObject::loadInventoryFile() returns exception"));
            OLogger.error("OUI-67022", new Object[] { e.getMessage() });
            // The error is logged with its message and rethrown, so callers still see the failure.
            throw e;
        }

    }

    /**
    *
    *  @throws Exception
    */

    private void loadDeployFile() throws Exception {

        // A missing deploy file is not an error, and deployDsObj keeps its empty array. A path
        // that is a directory is an error.
        if (deployFile != null && Files.exists(deployFile)) {
            if (Files.isDirectory(deployFile)) {
                OLogger.debug(new StringBuffer(
                        "PatchObject::loadDeployFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { "Deploy file of the patch is a directory." });
                throw new Exception("Deploy file of the patch is a directory.");
            }

            try {
                Document document = PatchObjectUtil.parseXMLFile(deployFile);

                // Get deploy object
                OPatchFmwDS.DeployDS[] dsObject = PatchObjectUtil.getContentDeploy(document);

                // set the deploy object internally

                deployDsObj = dsObject;

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadDeployFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }

    /**
    *
    *  @throws Exception
    */

    private void loadInterviewFile() throws Exception {

        // A missing interview file leaves interviewObj as the empty array. A directory at that
        // path is an error.
        if (interviewFile != null && Files.exists(interviewFile)) {
            if (Files.isDirectory(interviewFile)) {
                    OLogger.debug(new StringBuffer(
                            "PatchObject::loadInterviewFile() returns exception"));
                    OLogger.error("OUI-67022", new Object[] { "Interview file of the patch is a directory." });
                    throw new Exception("Interview file of the patch is a directory.");
            }

            try {
                Document document =
                        PatchObjectUtil.parseXMLFile(interviewFile);

                // Get Interview object
                InterviewContextVar[] icv =
                        PatchObjectUtil.getContentInterview(document);

                // set the interview object internally

                interviewObj = icv;

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadInterviewFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }
    
    /**
    *
    *  @throws Exception
    */

    private void loadMaintenanceAliasFile() throws Exception {

        // With no alias file, maintenanceAliasKeys stays null rather than empty, so callers must
        // handle null.
        if (maintenanceAilasFilePath != null && Files.exists(maintenanceAilasFilePath)) {
            if (Files.isDirectory(maintenanceAilasFilePath)) {
                    OLogger.debug(new StringBuffer(
                            "PatchObject::loadMaintenanceAliasFile() returns exception"));
                    OLogger.error("OUI-67022", new Object[] { "Maintenance alias file of the patch is a directory." });
                    throw new Exception("Maintenance alias file of the patch is a directory.");
            }

            try {
                maintenanceAliasKeys = 
                        PatchObjectUtil.getContentMaintenanceAlias(maintenanceAilasFilePath);

            } catch (Exception e) {

                OLogger.debug(new StringBuffer(
                        "PatchObject::loadMaintenanceAliasFile() returns exception"));
                OLogger.error("OUI-67022", new Object[] { e.getMessage() });
                throw e;
            }
        }

    }


    /**
     * Load the actions file content into the component list
     *
     * @exception Exception
     */
    private void loadActionFile(String patchFilesLocation) throws Exception {
        try {

            // Parse action file
            ActionsFileParser afp =
                new ActionsFileParser(actionFile, oextJarLoader, patchFilesLocation, this);
            // Replaces the whole component list with the result of this parse.
            componentList = afp.parseActionsContent();
            
            // Same flag derivation as the stream constructor. Flags set by an earlier load are not
            // reset.
            ListIterator pluginInformation = getAllPluginActions();
            
            while (pluginInformation.hasNext())
            {
                	Object ob=pluginInformation.next();
                	PatchAction pa=(PatchAction)ob;
                	if( pa instanceof sqlAction || pa instanceof sqlprocAction)
                		isSqlRelatedActions=true;
                	if( pa instanceof hotpatchAction )
                		isOnlinePatch=true;
                	if( pa instanceof portalAction )
                		isPortalPatch=true;
                	
            }
           
        } catch (Exception e) {
            OLogger.debug(new StringBuffer(
                    "PatchObject::loadActionFile() returns exception"));
            throw e;
        }

    }
    
    private ChecksumEntity [] loadChecksumFile(Path checksum) throws Exception
    {
    	// Stores the result in cke as well as returning it, so later reads see this file's
    	// checksums.
    	cke = PatchObjectUtil.loadChecksumFile(checksum);
    	return cke;
    }


    /**
     * If there are any external jars ,
     * load them through classloader
     */
    private void loadExternalJars() {

        // When no jar exists at the derived location, nothing changes: hasExternalJar stays as it
        // was and oextJarLoader keeps its current value.
        String jarLocation = PatchObject.getExternalJarFilePath(patchLocation);


        // resolve the jar location to a Path
        Path jarFile = WrapperFactory.getNioServiceWrapper().getPath(jarLocation);

        // Check if the file exists in the given place
        if (Files.exists(jarFile)) {
            JarClassLoader jarLoader = new JarClassLoader(jarLocation);
            if (jarLoader != null) {
                hasExternalJar = true;
                oextJarLoader=jarLoader;
            }

        }


        return;

    }

    private void loadFileMapping() throws Exception{

        Path filemapPath = fileMappingFilePath;
        
        // A missing file-mapping file is not an error; it simply means the patch is not CBCC.
        if( filemapPath != null && Files.exists(filemapPath )){
        	
               if (Files.isDirectory(filemapPath)) {
            	       OLogger.error("OUI-67022", new Object[] {
                            "file-mapping metadata is a directory."});
                       throw new Exception("file-mapping metadata is a directory.");
               }
              
               // Relies on isComposite being set before this method runs. A composite patch that
               // also carries file-mapping metadata is rejected.
               if ( this.isComposite ) {
                       throw new Exception("Invalid patch (" + this.getPatchID() + "): composite with file-mapping metadata.");
               }
               try {

                       Document document = PatchObjectUtil.parseXMLFile(filemapPath);

                       //Get FileMapping Object
                       patchFileMapping = PatchObjectUtil.getContentFileMapping(document,this);
                       // Set only after the mapping parsed, so isCbccPatch true implies
                       // patchFileMapping was assigned.
                       isCbccPatch = true;
               }catch ( Exception e ) {
                       // A parse failure is only logged, without its message. The patch is then
                       // treated as non-CBCC: patchFileMapping stays null and isCbccPatch stays
                       // false.
                       OLogger.justlog(OLogger.WARNING, "OUI-67022");
               }
               return;
       } else 
       {
               return;
       }

    }






    /**
     *
     * @return iterator over copy actions
     */
    private ListIterator getCopyActions(PatchComponent component) throws NullPointerException {
        // A null component gets an iterator over the shared emptyList. Nothing may add to
        // emptyList, or every null lookup would return those entries.
        if (component == null)
            return emptyList.listIterator();
        return (component.getCopyList()).listIterator();
    }

    /**
     *
     * @return iterator over delete actions
     */
    private ListIterator getDeleteActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getDeleteList()).listIterator();
    }

    /**
     *
     * @return iterator over jar actions
     */
    private ListIterator getJarActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getJarList()).listIterator();
    }

    /**
     *
     * @return iterator over deletejar actions
     */
    private ListIterator getDeleteJarActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getDeleteJarList()).listIterator();
    }


    /**
     *
     * @return iterator over archive actions
     */
    private ListIterator getArchiveActions(PatchComponent component) throws NullPointerException {
        if (component == null)
            return emptyList.listIterator();
        return (component.getArchiveList()).listIterator();
    }

    /**
     *
     * @return iterator over make actions
     */
    private ListIterator getMakeActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();
        return (component.getMakeList()).listIterator();
    }

    /**
     *
     * @return iterator over stringsubs actions
     */
    private ListIterator getStringSubsActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();
        return (component.getStringSubsList()).listIterator();
    }

    /**
     *
     * @return iterator over plugin and external plugin actions
     */
    private ListIterator getPluginActions(PatchComponent component) {
        if (component == null)
            return emptyList.listIterator();

        // Copies the component's plugin list before appending external plugins, so the component's
        // own list is left unchanged.
        LinkedList list = new LinkedList(component.getPluginList());
        list.addAll(component.getExternalPluginList());

        return list.listIterator();
    }


    /**
    *
    * @return array of immediate executable patch actions
    */

    private PatchAction[] getAllImmediateExecutableActions(PatchComponent patchComponent ) {

        // Only actions whose execution is not delayed are kept, in the sorted order getAllActions
        // produced.
        PatchAction[] paArray = getAllActions(patchComponent);
        PatchAction[] paImmediateExecArr = null;

        ArrayList interPatchActions = new ArrayList();

        for (int i = 0; i < paArray.length; i++) {
            PatchAction pa = paArray[i];
            if (pa.isExecutionDelayed() == false) {
                interPatchActions.add(pa);
            }
        }
        paImmediateExecArr = new PatchAction[interPatchActions.size()];
        interPatchActions.toArray(paImmediateExecArr);
        return paImmediateExecArr;
    }


    private PatchAction[] getAllActions(PatchComponent patchComponent) {

        int size = 0;

        // A null component yields a zero-length array, not null.
        if (patchComponent == null) return (PatchAction[]) (PatchAction[]) emptyList.toArray(new PatchAction[size]);

        size = patchComponent.actionsSize();

        // Sized from actionsSize(), so that count must equal the number of PatchAction entries in
        // the nine lists below. A larger count leaves null slots for the sort, and a smaller one
        // overflows the array.
        PatchAction[] arrPatchAction = new PatchAction[size];

        LinkedList copyActions = patchComponent.getCopyList();
        LinkedList jarActions = patchComponent.getJarList();
        LinkedList archiveActions = patchComponent.getArchiveList();
        LinkedList makeActions = patchComponent.getMakeList();
        LinkedList pluginActions = patchComponent.getPluginList();
        LinkedList deleteActions = patchComponent.getDeleteList();
        LinkedList deleteJarActions = patchComponent.getDeleteJarList();
        LinkedList stringSubsActions = patchComponent.getStringSubsList();
        LinkedList externalPluginActions =
            patchComponent.getExternalPluginList();


        // combine list of different actions into internal list
        LinkedList allActions = new LinkedList();
        allActions.addAll(copyActions);
        allActions.addAll(jarActions);
        allActions.addAll(archiveActions);
        allActions.addAll(makeActions);
        allActions.addAll(pluginActions);
        allActions.addAll(deleteActions);
        allActions.addAll(deleteJarActions);
        allActions.addAll(stringSubsActions);
        allActions.addAll(externalPluginActions);

        ListIterator listIterator = allActions.listIterator();
        int index = 0;
        while (listIterator.hasNext()) {
            Object obj = listIterator.next();
            if (obj instanceof PatchAction) {
                PatchAction pa = (PatchAction)obj;
                arrPatchAction[index++] = (PatchAction)obj;
            }
        }
        // Arrays.sort needs PatchAction to have a natural ordering. Object sorts are stable, so
        // actions that compare equal keep the copy, jar, archive, make, plugin, delete, deletejar,
        // stringsubs, external plugin order built above.
        Arrays.sort(arrPatchAction);
        return arrPatchAction;

    }

    /**
     * getAllActions collects the actions of all components of the patch
     * @return sorted array of patch actions
     */

    public PatchAction[] getAllActions() throws NullPointerException {

        // actions size is required to construct an array of patchActions of size n
        ListIterator iter=componentList.listIterator();
        int size=0;
        while (iter.hasNext())
        {
            Object obj= iter.next();
            // componentList is a raw list, so entries that are not PatchComponent are skipped,
            // both in sizing and by getAllIncludedActions.
            if ( !(obj instanceof PatchComponent))
            {
                continue;
            }
            PatchComponent pc=(PatchComponent)obj;
            size +=pc.actionsSize();
        }
        // Sized from the per-component actionsSize() totals. The loops below must fill every slot,
        // since the array is sorted afterwards.
        PatchAction[] actions = new PatchAction[size];
        ListIterator copyList = getAllCopyActions();
        ListIterator archiveList = getAllArchiveActions();
        ListIterator jarList = getAllJarActions();
        ListIterator makeList = getAllMakeActions();
        ListIterator pluginList = getAllPluginActions();
        ListIterator deleteList = getAllDeleteActions();
        ListIterator deleteJarList = getAllDeleteJarActions();
        ListIterator stringSubsList = getAllStringSubsActions();

        int index = 0;
        while (copyList.hasNext()) {

            Object obj = copyList.next();
            if (obj instanceof CopyAction) {
                CopyAction ca = (CopyAction)obj;
                actions[index++] = ca;
            }


        }

        while (jarList.hasNext()) {

            Object obj = jarList.next();
            if (obj instanceof JarAction) {
                JarAction ja = (JarAction)obj;
                actions[index++] = ja;
            }
        }

        while (archiveList.hasNext()) {
            Object obj = archiveList.next();
            if (obj instanceof ArchiveAction) {
                ArchiveAction ar = (ArchiveAction)obj;
                actions[index++] = ar;
            }
        }

        while (makeList.hasNext()) {
            Object obj = makeList.next();
            if (obj instanceof MakeAction) {
                MakeAction ma = (MakeAction)obj;
                actions[index++] = ma;
            }
        }

        while (stringSubsList.hasNext()) {
            Object obj = stringSubsList.next();
            if (obj instanceof StringSubsAction) {
                StringSubsAction ssa = (StringSubsAction)obj;
                actions[index++] = ssa;
            }

        }

        while (pluginList.hasNext()) {
                Object obj = pluginList.next();
                // Unlike the other lists, plugin entries are cast without a type check, so a
                // non-PatchAction entry throws ClassCastException here.
                actions[index++] = (PatchAction)obj;


        }

        while (deleteList.hasNext()) {
            Object obj = deleteList.next();
            if (obj instanceof DeleteAction) {
                DeleteAction da = (DeleteAction)obj;
                actions[index++] = da;
            }

        }

        while (deleteJarList.hasNext()) {
            Object obj = deleteJarList.next();
            if (obj instanceof DeleteJarAction) {
                DeleteJarAction dja = (DeleteJarAction)obj;
                actions[index++] = dja;
            }
        }
        
        // sort actions
        Arrays.sort(actions);

        return actions;
    }

    // get all applied actions of the included components
    public PatchAction[] getAllIncludedActions() {
    
    // loop across component list
        ListIterator iter=componentList.listIterator();
        ArrayList actions=new ArrayList();
        while(iter.hasNext())
        {
            Object obj=iter.next();
            if (! (obj instanceof PatchComponent)) continue;

            PatchComponent pc=(PatchComponent)obj;
            // Excluded components contribute nothing. Of the rest, only actions reporting
            // isAppliedOK are kept, in component order and unsorted.
            if (pc.isExcluded()) continue;
            
            PatchAction[] pActions=pc.getAllActions();
            for(int i=0;i<pActions.length;i++)
            {
                if(pActions[i].isAppliedOK())
                {
                    actions.add(pActions[i]);
                }
            }
        }
        PatchAction[] actionsList=new PatchAction[actions.size()];
        actions.toArray(actionsList);

        return actionsList;
    }


    /**
     * Unlike getAllIncludedActions, this applies no exclusion or applied-state filter. It returns
     * every copy action.
     */
    public ListIterator getAllIncludedCopyActions() {
        // complete copyList
        return this.getAllCopyActions();
    }


    /**
     * Like the copy variant, this returns every archive action, with no exclusion filter.
     */
    public ListIterator getAllIncludedArchiveActions() {
        // complete archiveList
        return this.getAllArchiveActions();
    }
	

}
