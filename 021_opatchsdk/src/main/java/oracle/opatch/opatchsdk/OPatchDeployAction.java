package oracle.opatch.opatchsdk;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.opatch.CopyAction;
import oracle.opatch.FMWClientFactory;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchComponent;
import oracle.opatch.PrereqSession;
import oracle.opatch.fmwpatchverbs.DeployActionEl;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.patchverbs.AutomationElement;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * @see oracle.opatch.opatchsdk.OPatchFAAutomationAction
 */

public class OPatchDeployAction extends OPatchFAAutomationAction implements Cloneable
{
    /**
     * @see oracle.opatch.fmwpatchverbs.DeployActionEl
     */
    protected DeployActionEl  dael = null;

    /**
     * This map is static and shared by all instances, and it holds the copy action map of a single
     * Oracle Home.
     */
    protected static Map<CopyAction, String> copyVerHash = null;
    protected Map<String, OPatchCopyAction> copyPaths = null;

    protected boolean switchOffPatchInstallCheck = false;

    protected String inputPatchLoc = "";
    /**
     * Ctor to get an automation element and store it for later use
     * 
     * @param auto_el
     * @see oracle.opatch.patchverbs.AutomationElement
     */
    protected OPatchDeployAction(AutomationElement auto_el)
    {
        super(auto_el);
        // The cast throws ClassCastException unless the automation element is a DeployActionEl.
        dael = (DeployActionEl) auto_el;
    }
    
    /**
     * We can't allow OPatch users to call this. This would result in a
     * uninitialized object
     */
    protected OPatchDeployAction()
    {

    }
    /**
     * @see oracle.opatch.opatchsdk.OPatchFAAutomationAction#constructMap()
     */
    @Override
    protected Map constructMap()
    {
        Map ret_map = super.constructMap();
        return ret_map;
    }

    protected void doPrereq(OPatchFAOperation operation, String patchLocation)  throws OPatchException
    {
        try
        {
            this.inputPatchLoc = patchLocation;
            doPrereq(operation);
        }
        catch(OPatchException e)
        {
            throw e;
        }
        finally
        {
            // inputPatchLoc is reset even when doPrereq throws, so a later call without a location
            // runs check 5 again. The field is instance state, so two overlapping calls on the
            // same object would interfere with each other.
            this.inputPatchLoc = "";
        }
    }
    /**
     * @param m
     */
    protected void setCopyPathsWithOracleHomeComp(Map<String, OPatchCopyAction> m)
    {
        this.copyPaths = m;
    }

    protected static void resetCopyVerHashMap()
    {
        //force a rebuild at the next call to setCopyVerHashMap.
        copyVerHash = null;
    }
        
    protected static void setCopyVerHashMap(String oracleHomePath) throws OPatchException
    {
        OPatchException ex = null;
        try{
            // The map is built only once and reused until resetCopyVerHashMap clears it. A later
            // call with a different home still gets the map built for the first home.
            if(copyVerHash != null)
            {
                return;
            }
            //lock the home while the map is built.
            OPatchUtils.lockHome(oracleHomePath);
            //create a copy action map for this home.
            copyVerHash = PrereqAPI.getCopyActionMap(oracleHomePath);
        }
        catch(Throwable t)
        {
            ex = new OPatchException(t.getMessage());
            ex.setStackTrace(t.getStackTrace());
        }
        finally
        {
            // unlockHome is only skipped for an empty path. It also runs when the map was already
            // cached and the method returned early without locking, and when lockHome itself
            // failed.
            if(!oracleHomePath.equals(""))
            {
                try{
                    OPatchUtils.unlockHome(oracleHomePath);
                }
                catch(Throwable t)
                {
                    // An unlock failure replaces any exception saved from building the map, so the
                    // original build error is lost in that case.
                    ex = new OPatchException(t.getMessage());
                    ex.setStackTrace(t.getStackTrace());
                    throw ex;
                }
            }
            if(ex != null)
            {
                throw ex;
            }            
        }
    }

    /**
     * Checks that the patch at the given location is the same patch (and has
     * the same creation time) as the one this artifact belongs to.
     */
    protected void doPrereqForPatchLoc(OPatchFAOperation operation, String patchLocation) throws OPatchException
    {
        try
        {
            OPatchPatch patch = null;
            OPatchStepOperation step = null;
            try
            {
                patch = new OPatchPatch(patchLocation);
                // The null check cannot be true after a constructor call, so the only real failure
                // path is the catch below.
                if(patch == null)
                {
                    String errorMsg = "OPatch was not able to get a valid patch location input.";
                    String stepMsg = "Check patch location";
                    step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ORACLE_HOME_BIND_TO_ARTIFACT,
                            stepMsg,
                            errorMsg,
                            null);
                    setFailedPrereqStep(step);
                    OLogger.justlog(OLogger.INFO, step.toString());
                    throw new OPatchException(errorMsg);
                }
            }
            catch(Exception e)
            {
                String errorMsg = "OPatch was not able to get a valid patch location input.";
                String stepMsg = "Check patch location";
                RuntimeException r = new RuntimeException(e.getMessage());
                r.setStackTrace(e.getStackTrace());
                step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_PATCH_LOCATION,
                        stepMsg,
                        errorMsg,
                        r);
                setFailedPrereqStep(step);
                OLogger.justlog(OLogger.INFO, step.toString());
                OPatchException re = new OPatchException(errorMsg);
                re.setStackTrace(e.getStackTrace());
                throw re;
            }

            OPatchPatch appliedPatch = getWrapperPatch();
            if(appliedPatch == null)
            {
                String errorMsg = "OPatch was not able to find out the patch to which this artifact is mapped.";
                String stepMsg = "Check if there is a patch associated with the artifact.";
                step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ENCLOSED_PATCH_FOR_ARTIFACT,
                        stepMsg,
                        errorMsg,
                        null);
                setFailedPrereqStep(step);
                OLogger.justlog(OLogger.INFO, step.toString());
                throw new OPatchException(errorMsg);
            }

            // Creation times are compared as Calendar values built from the two dates. Matching
            // patch identity alone is not enough: a rebuilt patch with the same identity but a
            // different creation time is rejected.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(patch.getCreationTime());
            cal2.setTime(appliedPatch.getCreationTime());
            if(!appliedPatch.equals(patch) || !cal1.equals(cal2))
            {
                String errorMsg = "OPatch finds that input patch location and the Oracle Home artifact based patch are not the same.";
                String stepMsg = "Compare if two patches are same.";
                step = OPatchUtils.constructFailedStep(OPatchFAStep.COMPARE_TWO_SAME_PATCHES,
                        stepMsg,
                        errorMsg,
                        null);
                setFailedPrereqStep(step);
                OLogger.justlog(OLogger.INFO, step.toString());
                throw new OPatchException(errorMsg);
            }
        }
        catch(OPatchException e)
        {
            throw e;
        }
    }

    /**
     * Method to run prerequisite checks for this artifact.<br>This method will ensure:<br>
     *    1) oracle home path is valid and a patch is mapped to the artifact<br>
     *    2) lock and unlock the oracle home.<br>
     *    3) Patch identified by the artifact is applied to the oracle home.<br>
     *    4) The corresponding deploy file was copied into the oracle home.<br>
     *    5) The artifact is not touched by later patches.<br>
     * In a dry run, the copy actions of the patch are checked instead of 3) and 4).
     * For every failed check, a failed prereq step is recorded.
     * 
     * @param operation
     *            The operation for which prereq checks need to be run like
     *            deploy, rollback etc.
     * @throws OPatchException
     *             If oracle home is invalid <br> no patch is mapped <br> Patch
     *             identified by the artifact is not applied<br> The corresponding
     *             deploy file was not copied into the oracle home<br> If during
     *             any of the prereq checks we detect that the oracle home
     *             artifact cannot be deployed
     */
    protected void doPrereq(OPatchFAOperation operation )
        throws OPatchException
    {
        // 1) check oracle home validity
        String oracleHomePath = this.getOracleHome();
        OPatchException ex = null;

        OPatchStepOperation step = null;
        // A null or empty home fails right away with CHECK_ORACLE_HOME_BIND_TO_ARTIFACT, before
        // any lock is taken.
        if(((oracleHomePath != null) && !oracleHomePath.equals("")))
        {
            OPatchPatch patch = getWrapperPatch();
            if(patch == null)
            {
                String errorMsg ="OPatch was not able to find out the patch to which this artifact is mapped.";
                String stepMsg = "Check if there is a patch associated with the artifact.";
                step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ENCLOSED_PATCH_FOR_ARTIFACT,
                        stepMsg,
                        errorMsg,
                        null);
                setFailedPrereqStep(step);
                OLogger.justlog(OLogger.INFO, step.toString());
                throw new OPatchException (errorMsg);                
            }
            // Everything from the lock onward sits inside this try, so the finally block always
            // tries to unlock the home. Any Throwable is turned into an OPatchException and
            // rethrown only after the unlock attempt.
            try{

                // 2) lock the Oracle home
                try {
                    OPatchUtils.lockHome(oracleHomePath);
                } catch(OPatchException e)
                {
                    String errorMsg = "Not able to lock the Oracle Home \""+oracleHomePath+"\"";
                    String stepMsg = "Check if we are able to lock the Oracle Home.";
                    RuntimeException re = new RuntimeException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_LOCK_HOME,
                            stepMsg,
                            errorMsg,
                            re);
                    setFailedPrereqStep(step);
                    OLogger.justlog(OLogger.INFO, step.toString());
                    // The lock exception is rethrown inside the outer try, so finally still
                    // attempts an unlock of a home that was never locked.
                    throw e;
                }

                if(!isDryRun())
                {
                    // 3) the patch corresponding to the artifact needs to be applied
                    if(!switchOffPatchInstallCheck && !OPatchUtils.isApplied(patch, oracleHomePath))
                    {
                        String errorMsg = "OPatch requires that Patch \""+patch.getPatchLanguageId()+"\" be " +
                            "installed in Oracle Home \""+oracleHomePath+"\" for the FA operation \""+operation.toString()+"\"";
                        String stepMsg = "Check if FA Patch is installed.";
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_FA_PATCH_INSTALLED,
                                stepMsg,
                                errorMsg,
                                null);
                        setFailedPrereqStep(step);
                        OLogger.justlog(OLogger.INFO, step.toString());
                        throw new OPatchException(errorMsg);
                    }

                    // 4) the corresponding deploy file should be present in the
                    // oracle home
                    boolean fileCopied = true;
                    try{
                        fileCopied = OPatchUtils.isFileCopied(patch, this, oracleHomePath);
                    }
                    catch(Exception e)
                    {
                        String errorMsg = "OPatch was not able to verify if the artifact was copied during the installation of the patch \""+
                            patch.getPatchLanguageId()+"\"";
                        String stepMsg = "Check if the artifact file is copied.";
                        RuntimeException r = new RuntimeException(e.getMessage());
                        r.setStackTrace(e.getStackTrace());
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_COPY,
                                stepMsg,
                                errorMsg,
                                r);
                        setFailedPrereqStep(step);
                        OLogger.justlog(OLogger.INFO, step.toString());
                        OPatchException re = new OPatchException(errorMsg);
                        re.setStackTrace(e.getStackTrace());
                        throw re;
                    }
                    if (!fileCopied)
                    {
                        String errorMsg = "OPatch will not able to deploy this artifact as the corresponding file was not copied during installation of the patch \""+
                            patch.getPatchLanguageId()+"\"";
                        String stepMsg = "Check if the artifact file is copied.";
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_COPY,
                                stepMsg,
                                errorMsg,
                                null);
                        setFailedPrereqStep(step);                            
                        OLogger.justlog(OLogger.INFO, step.toString());
                        throw new OPatchException(errorMsg);
                    }
                }
                else
                {
                    // In a dry run the map from each copy target path to its copy action is built
                    // once and kept in copyPaths. It is reused on later calls and can be supplied
                    // in advance through setCopyPathsWithOracleHomeComp.
                    if(copyPaths == null)
                    {
                        copyPaths = new HashMap<String, OPatchCopyAction> ();
                        Vector includedPC = new Vector();
                        Vector excludedPC = new Vector();        
                        // Only components that checkComponents puts into includedPC contribute
                        // copy actions. excludedPC is never filled here.
                        PrereqAPI.checkComponents(this.getOracleHome(), patch.po, includedPC);
                        for(int i = 0; i < includedPC.size(); i++)
                        {
                            PatchComponent validPC = (PatchComponent) includedPC.get(i);
                            OPatchComponent oPC = new OPatchComponent(validPC);
                            OPatchAction[] oa = patch.getActions(oPC);
                            for(int j = 0; j < oa.length; j++)
                            {
                                if(oa[j] instanceof OPatchCopyAction)
                                {
                                    OPatchCopyAction oca = (OPatchCopyAction)oa[j];
                                    // Keys are absolute, normalized paths, so the lookup below
                                    // must normalize the deploy path the same way for an exact
                                    // string match.
                                    copyPaths.put(WrapperFactory.getNioServiceWrapper().getPath(oca.getCompleteFilePath(this.getOracleHome())).toAbsolutePath().normalize().toString(), oca);
                                }
                            }
                        }
                    }
                    // An empty map means no copy action targets this home, so nothing could be
                    // deployed and the prereq fails.
                    if(copyPaths.size() == 0)
                    {
                        String errorMsg = "OPatch will not able to deploy this artifact as there are no valid patch actions to be applied for the Oracle Home.";
                        String stepMsg = "Check if copy action can be performed.";
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_COPY,
                                stepMsg,
                                errorMsg,
                                null);
                        setFailedPrereqStep(step);
                        OLogger.justlog(OLogger.INFO, step.toString());
                        throw new OPatchException(errorMsg);
                    }
                    // Copy-action presence and file version are checked only for snowball patches.
                    // Other patch types pass the dry run once at least one copy path exists.
                    if(patch.getPatchType() == OPatchPatchType.SNOWBALL )
                    {

                        String cp = this.getCompleteDeployFilePath();
                        String cpCan = WrapperFactory.getNioServiceWrapper().getPath(cp).toAbsolutePath().normalize().toString();
                        boolean cpPresent = false; 
                        if( copyPaths.containsKey(cpCan))
                        {
                            cpPresent = true;
                        }
                        if(!cpPresent)
                        {
                            String errorMsg = "OPatch will not able to deploy this artifact as there is no equivalent copy action in the patch.";
                            String stepMsg = "Check for the presence of copy action in the patch.";
                            step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_COPY,
                                    stepMsg,
                                    errorMsg,
                                    null);
                            setFailedPrereqStep(step);                            
                            OLogger.justlog(OLogger.INFO, step.toString());
                            throw new OPatchException(errorMsg);
                        }
                        else
                        {
                            //file version comparison for a snowball patch.
                            Map<CopyAction, String> m = null;
                            // The cached map from setCopyVerHashMap is preferred. Without it, the
                            // map is rebuilt from the home on every call.
                            if(copyVerHash != null)
                            {
                                m = copyVerHash;
                            }
                            else
                            {
                                m = PrereqAPI.getCopyActionMap(oracleHomePath);
                            }
                            OPatchCopyAction copyAct = copyPaths.get(cpCan);
                            // This fails when the patch's file version is less than or equal to
                            // the one already installed, according to the error text below.
                            if(!PrereqAPI.checkFileVersion(oracleHomePath, copyAct.getCopyAction(), m))
                            {
                                String errorMsg = "OPatch will not able to deploy this artifact as the equivalent copy action has version less than or equal to the ones installed in Oracle Home.";
                                String stepMsg = "Check if copy action can be performed.";
                                step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_COPY,
                                        stepMsg,
                                        errorMsg,
                                        null);
                                setFailedPrereqStep(step);                            
                                OLogger.justlog(OLogger.INFO, step.toString());
                                throw new OPatchException(errorMsg);                            
                            }
                        }
                    }
                }

                //5) make sure that artifacts installed by later patches are not being deployed.
                if(!isDryRun() && (inputPatchLoc == null || inputPatchLoc.equals("")))
                {
                    //skipped when a patch location was passed as input.
                    boolean isTouched = false;
                    try{
                        // With switchOffPatchInstallCheck set, isTouched stays false, so both the
                        // installed check and the later-patch check are bypassed together.
                        if(!switchOffPatchInstallCheck)
                        {
                            isTouched = isTouchedByLaterAppliedPatch(new OPatchDeployAction[]{this});
                        }
                        
                    }
                    catch(Exception e)
                    {
                        String errorMsg = "OPatch could not figure out if some patches installed later touch this artifact \""+
                            this.toString()+"\"";
                        String stepMsg = "Check if any later installed patch touches this artifact";
                        RuntimeException re = new RuntimeException(e.getMessage());
                        re.setStackTrace(e.getStackTrace());
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_TOUCHED_BY_LATER_INSTALLED_PATCH,
                                stepMsg,
                                errorMsg,
                                re);
                        setFailedPrereqStep(step);                            
                        OLogger.justlog(OLogger.INFO, step.toString());
                        throw new OPatchException(errorMsg);
                    }

                    if(isTouched)
                    {
                        String errorMsg ="OPatch cannot deploy this artifact as this artifact \""+
                            this.toString()+"\"" + "is touched by a later installed patch";
                        String stepMsg = "Check if any later installed patch touches this artifact";
                        step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ARTIFACT_TOUCHED_BY_LATER_INSTALLED_PATCH,
                                stepMsg,
                                errorMsg,
                                null);
                        setFailedPrereqStep(step);     
                        OLogger.justlog(OLogger.INFO, step.toString());
                        throw new OPatchException(errorMsg);
                    }
                }

            }
            catch (Throwable t)
            {
                ex = new OPatchException(t.getMessage());
                ex.setStackTrace(t.getStackTrace());
            } finally {
                // An unlock failure is only logged and not recorded as a failed prereq step. It is
                // not rethrown, so a successful check still returns normally after a failed
                // unlock.
                OPatchStepOperation failedStep1 = null;
                try {
                    if(!oracleHomePath.equals("")) {
                        OPatchUtils.unlockHome(oracleHomePath);
                    }
                }catch (Throwable t) {
                    String errorMsg = "OPatch failed to unlock the Oracle Home \""+oracleHomePath+"\"";
                    String stepMsg = "Check if OPatch can unlock the Oracle Home.";
                    RuntimeException re = new RuntimeException(t.getMessage());
                    re.setStackTrace(t.getStackTrace());
                    failedStep1 = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_UNLOCK_HOME,
                            stepMsg,
                            errorMsg,
                            re);
                    OLogger.justlog(OLogger.INFO, failedStep1.toString());
                }
                if (ex != null) {
                    throw ex;
                }
            }
        }
        else
        {
            String errorMsg ="OPatch was not able to find out the Oracle Home for which this artifact needs to be mapped.";
            String stepMsg = "Find if artifact is mapped to OH.";
            step = OPatchUtils.constructFailedStep(OPatchFAStep.CHECK_ORACLE_HOME_BIND_TO_ARTIFACT,
                    stepMsg,
                    errorMsg,
                    null);
            setFailedPrereqStep(step);
            OLogger.justlog(OLogger.INFO, step.toString());
            throw new OPatchException (errorMsg);
            
        }
        return;
    }

    /**
     * Method to get the file name which is going to be deployed to the Oracle
     * Home<br> For example: "myEAR.EAR"
     * 
     * @return The name of the file to be deployed to the Oracle Home
     */
    public String getDeployFileName()
    {
        return dael.getDeployFileName();
    }

    /**
     * Method to get the file path which is going to be deployed to the Oracle
     * Home<br> For example: "Oracle_Home/test/release"
     * 
     * @return The file path to be deployed to the Oracle Home
     */
    public String getDeployFilePath()
    {
        return dael.getDeployPath();
    }

    /**
     * Method to get the complete file path in the Oracle Home to which this
     * artifact will be deployed.<br> For example:
     * "Oracle_Home/test/release/myEAR.EAR"
     * 
     * @return The complete path of artifact in Oracle Home
     */
    public String getCompleteDeployFilePath() throws OPatchException
    {
        String fullPath = "";
        try 
        {
            String oracleHomePath = this.getOracleHome();
            String filePath = this.getDeployFilePath();
            String fileName = this.getDeployFileName();
            // The home path, deploy path and file name are joined by sanitizePath. For example,
            // "Oracle_Home", "test/release" and "myEAR.EAR" give
            // "Oracle_Home/test/release/myEAR.EAR".
            fullPath = FMWClientFactory.sanitizePath(oracleHomePath, filePath, fileName);
            
        }
        catch(Exception e)
        {
            OPatchException re = new OPatchException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
           throw re;             
        }
        return fullPath;
    }

    /**
     * This method will check whether a patch installed after the patch of the
     * given deploy actions touches any of these actions.
     * @param actions
     * @return true if a later installed patch copies a file of any of the actions
     */
    protected static boolean isTouchedByLaterAppliedPatch(OPatchDeployAction[] actions) throws OPatchException
    {
        IIPMReadServices readServices = null;
        // An empty array is rejected because the Oracle Home and the wrapper patch are both read
        // from actions[0]. All actions are assumed to share that home and patch.
        if(actions == null || actions.length == 0)
        {
            throw new OPatchException("Input actions to isTouchedByLaterAppliedPatch() can't be null or empty");
        }
        try {
            // Only RuntimeExceptions pass through unchanged. Every other Throwable, including
            // Errors, is wrapped into an OPatchException that keeps the original stack trace.
            readServices = PrereqSession.getReadServices(actions[0].getOracleHome());
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            OLogger.justlog(OLogger.INFO, "Unable to obtain inventory instance");
            OPatchException re = new OPatchException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }

        OneOffEntry[] oneOffs = null;
        boolean actionFound = false;
        OneOffEntry[] activeOneOffs = null;
        OneOffEntry[] inactiveOneOffs = null;
        activeOneOffs = readServices.getInstalledPatches();
        inactiveOneOffs = readServices.getInactivePatches();

        if((activeOneOffs == null || activeOneOffs.length == 0) && 
           (inactiveOneOffs == null || inactiveOneOffs.length == 0))
        {
            //the inventory does not have any patch.
            return false;
        }
        
        if(inactiveOneOffs == null)
        {
            oneOffs = activeOneOffs;
        }
        else
        {
            // This path is reached when inactive patches exist but active ones are null. It is
            // treated as an error, even though an inventory with only inactive patches would
            // otherwise still be checked.
            if(activeOneOffs == null)
            {
                throw new OPatchException("The patch of the artifacts is not an active patch in Oracle Home or it was not installed.");
            }
            // Active and inactive patches are merged into one array so that a later patch counts
            // as touching the artifact whichever state it is in. For example, 3 active plus 2
            // inactive patches give an array of 5.
            oneOffs = new OneOffEntry[activeOneOffs.length + inactiveOneOffs.length];
            System.arraycopy(activeOneOffs, 0, oneOffs, 0, activeOneOffs.length);
            System.arraycopy(inactiveOneOffs, 0, oneOffs, activeOneOffs.length , inactiveOneOffs.length);
        }
        // The search below depends on this sort: the index where the artifact's own patch lands
        // splits the patches into those checked (before it) and those ignored (it and after it).
        Arrays.sort(oneOffs);

        //we find the patch the current action is attached to. We use the first one as all these actions
        //will have the same patch.

        OPatchPatch patchObj = actions[0].getWrapperPatch();
        OneOffEntry targetOneOff = null;
        if(patchObj != null)
        {
            // If the wrapper patch is null, targetOneOff stays null, no entry matches it, and the
            // method reports "not touched" instead of failing.
            targetOneOff = patchObj.patch;
        }

        int k = 0;
        boolean currPatchFound = false;
        // When the loop breaks, k holds the position of the artifact's patch. When nothing
        // matches, k equals oneOffs.length, but that case returns early below, so the touch loop
        // never runs over the whole array.
        for(k = 0; k < oneOffs.length; k++)
            if(oneOffs[k].equals(targetOneOff))
            {
                currPatchFound = true;
                break;
            }

        if(currPatchFound == false)
        {
            // the patch of the actions is not among the inventory patches.
            return false;
        }

        // Entries before index k are the ones sorted ahead of this artifact's patch in the
        // inventory ordering, and this loop treats them as installed later. That only holds if
        // OneOffEntry sorts newest first, so changing that ordering reverses the meaning of this
        // check.
        for(int i = 0; i < k; i++)
        {
            OPatchPatch laterPatch = new OPatchPatch(oneOffs[i]);
            for(int j = 0; j < actions.length; j++) {
                try {
                    if(OPatchUtils.isFileCopied(laterPatch, actions[j] , actions[j].getOracleHome())) {
                        OLogger.justlog(OLogger.INFO, "The artifact \"" + actions[j].toString()
                                + "\" is "
                                + "touched by a later installed patch \""
                                + laterPatch.getPatchId()
                                + "\". Hence, this artifact cannot be deployed.");
                        // The flag is set but the loops keep going, so every touching patch and
                        // artifact pair gets logged before the method returns true.
                        actionFound = true;
                    }
                } catch(Exception e) {
                    OPatchException re = new OPatchException(e.getMessage());
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }
        }
        return actionFound;
    }

    /**
     * Method to get the string representation of this deploy action.
     * 
     * @return the deploy element text with %ORACLE_HOME% replaced by the Oracle Home, if known
     */
    @Override
    public String toString()
    {
        String strOutput = dael.toString();
        String oh = this.getOracleHome();
        if (oh != null && !(oh.equals("")))
            strOutput = strOutput.replaceAll("%ORACLE_HOME%", oh);
        return strOutput;
    }

    /**
     * Makes a copy of this OPatchDeployAction object. Defined for use with the
     * cloning mechanism in OPatch.
     */
    @Override
    public Object clone()
    {
        OPatchDeployAction oda = (OPatchDeployAction) super.clone();
        DeployActionEl dEl = new DeployActionEl();
        // The element is cloned so the copy does not share a mutable DeployActionEl with the
        // original. The copyPaths map and other fields are handled by super.clone.
        dEl = (DeployActionEl) dael.clone();
        oda.dael = dEl;
        return oda;
    }

    /**
     * Compares this OPatchDeployAction object with the given object to determine
     * if the objects are equal.<br>Search is first done by destination file name.<br>
     * if match is found then destination file path is checked.
     * @return true if they are "equal".<br>false if they are not "equal".
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof OPatchDeployAction) {
            OPatchDeployAction faAction = (OPatchDeployAction) o;
            // Equality uses only the deploy file name and path, not the Oracle Home or the patch.
            // No matching hashCode is defined in this class.
            if(getDeployFileName().equals(faAction.getDeployFileName()) &&
               getDeployFilePath().equals(faAction.getDeployFilePath()))    {
                return true;
            }  else  {
                return false;
            }
        }  else  {
            return false;
        }
    }
    
    public static void destroyObject()
    {
        if(copyVerHash != null)
        {
            // The shared map is emptied rather than set to null, so setCopyVerHashMap sees a
            // non-null empty map and will not rebuild it until resetCopyVerHashMap is called.
            copyVerHash.clear();
        }
    } 
}
