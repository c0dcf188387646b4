/*
 * Runs a two-phase patch against a shadow copy of the Oracle home. prepare builds a CAS store and
 * a shadow home holding the files that the patches will touch, registers it in the inventory as
 * "soh", runs phase one on it, then unregisters it and empties its .patch_storage. commit runs
 * phase two against the OPatchCASOracleHome. Both public methods call initialize first, which
 * builds that shared coh object once per instance and sets the branch key that casPrepare uses to
 * name the shadow directory.
 */
package oracle.opatch.twophase;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.SessionMode;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.HomeOperationsException;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.opatch.CopyAction;
import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.JarAction;
import oracle.opatch.JarActionEntity;
import oracle.opatch.OPatchCASOracleHome;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.RegenerateLib;
import oracle.opatch.SystemCall;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.ipm.IIPMAuxServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.CommonAPIUtil;
import oracle.opatch.wrappers.PatchComponentInfoWrapper;
import oracle.opatch.wrappers.WrapperFactory;

public class TwoPhasePatching {

    /**
     * Guards initialize so that coh and the branch key are set only on the first call.
     */
    private boolean init = false;
    /**
     * Read once when the object is constructed, whereas getPatchFilesPath asks OPatchEnv for the
     * Oracle home again on each call.
     */
    private String oh = OPatchEnv.getOracleHome();
    /**
     * Stays null until initialize runs; casPrepare reads its storage path and commit hands it to
     * PhaseTwoExecutor.
     */
    private OPatchCASOracleHome coh;

    private void initialize()
    {
        if (init)
        {
            return;
        }

        // set oPatchCASOracleHome
        Path customLogPath = null;
        String customLogDir = OPatchEnv.getCustomLogDir();
        // A null or empty custom log dir leaves customLogPath null for OPatchCASOracleHome; a dir
        // such as "/logs" becomes "/logs/opatch-cas".
        if (customLogDir != null && ! customLogDir.equals(""))
        {
            customLogPath = WrapperFactory.getNioServiceWrapper().getPath(customLogDir).resolve("opatch-cas");
        }

        coh = new OPatchCASOracleHome(oh, ".cas", customLogPath);
        // the shadow home's branch: .cas/CLI for the command line, .cas/SDK for the SDK
        OPatchEnv.setBranchKey(OPatchEnv.isOPatchSDKMode() ? "SDK" : "CLI");

        init = true;
    }

    /**
     * Prepare patching - create the shadow oracle home and run phase one on it.
     */
    public void prepare(PatchObject rollbackPatch[], PatchObject applyPatch[])
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: TwoPhasePatching::prepare(PatchObject[] rollbackPatch, PatchObject[] applyPatch)");

        // Must run before casPrepare, which reads coh and the branch key that initialize sets.
        initialize();

        String soh  = "";
        // Receives the absolute shadow path, the Oracle home joined with the CAS storage path and
        // the branch key.
        soh = casPrepare(oh, rollbackPatch,applyPatch);
        // Registers the shadow home under the name "soh"; the finally block unregisters it with
        // the same path and name.
        attachHome(soh,"soh");
        try
        {
            OLogger.justlog(OLogger.INFO, "TwoPhasePatching::copy over comps.xml from origianl OH to Shadow OH after attachhome");
            // comps.xml is copied from the original home into the shadow only after attaching, so
            // the shadow's inventory carries the original's component data during phase one.
            Path oComps = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getCompsXMLLocation(oh));
            Path sComps = WrapperFactory.getNioServiceWrapper().getPath(IPMUtil.getCompsXMLLocation(soh));
            SystemCall.copyFile(oComps, sComps);

            PhaseOneExecutor exe = new PhaseOneExecutor();
            // Sets the CUP flag from the shadow home for phase one; the finally block sets it
            // again from the original home.
            OPatchEnv.checkAndSetCupFlag(soh);
            // Component lists are computed in advance only for next-gen homes that have apply
            // patches and CUP2 support.
            if (OPatchEnv.isNextGen() && applyPatch != null && applyPatch.length != 0 && OPatchEnv.isCUP2Supported())
            {
                callGetApplyInventoryComponents(applyPatch);
            }
            // Takes the apply patches before the rollback patches, the reverse of this method's
            // parameter order.
            exe.execute(soh,applyPatch,rollbackPatch);
            OLogger.justlog(OLogger.INFO, "EXITING METHOD: TwoPhasePatching::prepare(PatchObject[] rollbackPatch, PatchObject[] applyPatch)");
        }catch (HomeOperationsException e)
        {
            throw new RuntimeException("TwoPhasepatching.prepare() failed to get ComponentInfo from inventory "+e.getMessage(),
                    e);
        }finally 
        {
            // Closes a home-operations session that callGetApplyInventoryComponents left open, for
            // instance when a CUP query threw before its own close.
            HomeOperationsExt homeOp = IPM.INSTANCE.getReadServices().getHomeOperations();
            if (homeOp != null && homeOp.isInitialized())
            {
              homeOp.close();
            }
            // Runs even when phase one fails, so the shadow home does not stay attached in the
            // inventory.
            detachHome(soh,"soh");
            //lets set as the original oh
            OPatchEnv.checkAndSetCupFlag(OPatchEnv.getOracleHome());
        }

        //delete the backup directory under .patch_storage from Shadow OH after phaseone
        String path = soh+File.separator+".patch_storage";
        // Reached only when phase one finished without an exception, because any exception leaves
        // the method from the finally block.
        SystemCall.deleteRecurse(WrapperFactory.getNioServiceWrapper().getPath(path), false /*don't delete the parent dir*/);
        OLogger.justlog(OLogger.INFO, "clean up shadow oh \""+soh+"\" after phase one.");
    }


    /**
     * call getApplyInventoryComponents or call getRollbackInventoryComponents
     * in advance in Phase1
     */
    private void callGetApplyInventoryComponents(PatchObject[] applyPatch)
                 throws HomeOperationsException
    {
        // For each patch this converts it to the common API form, opens a READ session, asks the
        // CUP adapter for the apply or rollback inventory components, and closes the session
        // again.
        for (PatchObject patchObj : applyPatch)
        {
            Patch patchObject = null;
            try
            {
                patchObject = CommonAPIUtil.getInstance().getCommonAPIPatch(patchObj);
            }
            catch (Exception e1)
            {
                // Any conversion failure stops the whole loop as an unchecked exception.
                throw new RuntimeException(e1);
            }

            Set<PatchComponentInfoWrapper> compsInPatch = null;
            // In N-rollback mode no component info is built and compsInPatch stays null, because
            // only the rollback query below runs.
            if (! OPatchEnv.isNRollback())
            {
                compsInPatch = getCompsInfoInPatch(patchObject, patchObj);
            }
            HomeOperationsExt homeOp= IPM.INSTANCE.getReadServices().getHomeOperations();
            // Opened for each patch and closed at the end of the iteration; if a CUP query throws,
            // that close is skipped and prepare's finally block closes the session.
            homeOp.initialize(SessionMode.READ);
            CUPAdapter cupAdapter = new CUPAdapter(IPM.INSTANCE.getReadServices().getHomeOperations(), patchObj);
            if (! OPatchEnv.isNRollback())
            {
                cupAdapter.getApplyInventoryComponents(compsInPatch);
            }
            else
            {
                Map<String, List<ComponentInfo>> compsInInventoryRollback = new HashMap<String, List<ComponentInfo>>();
                compsInInventoryRollback = cupAdapter.getRollbackInventoryComponents();
            }
            homeOp.close();
        }
    }

    /**
     * Builds one wrapper for each component in the common API patch, pairing its ComponentInfo
     * with the map of target files to patch source files; a null patch gives an empty set.
     */
    private Set<PatchComponentInfoWrapper> getCompsInfoInPatch(
                 Patch patchObjectInCommonAPI, PatchObject patchObject)
    {

        Set<PatchComponentInfoWrapper> result =
            new HashSet<PatchComponentInfoWrapper> ();

        if (null == patchObjectInCommonAPI)
            return result;

        List<PatchInventory.Component> compsInPatch = patchObjectInCommonAPI.getComponents();
        HomeOperationsFactory homeOpFactory = HomeOperationsFactory.getInstance();
        for (PatchInventory.Component c : compsInPatch)
        {
            // construct ComponentInfo objects
            ComponentInfo compInfoObj =
                homeOpFactory.getComponentInfo(c.getName(), c.getVersion());
            // get all files involved in patch (derived from the actions'
            // getFilesTouched())
            Map<Path, Path> patchFilesMap = getPatchFilesPath(patchObject, compInfoObj);
            // put all ComponentInfo objects in a set
            result.add(WrapperFactory.getCommonApiWrapper().
                    getPatchComponentInfoWrapper(compInfoObj, patchFilesMap));
        }
        return result;
    }

    /**
     * Maps each file that a matching component's actions touch in the Oracle home to the file
     * inside the patch location that provides it.
     */
    private Map<Path, Path> getPatchFilesPath(PatchObject patchObject, ComponentInfo compInfoObj)
    {
        //originaloh filepath->patch source filepath
        final Map<Path, Path> patchFilesMap = new HashMap<Path, Path>();
        final String patchlocation = patchObject.getPatchLocation();
        final String oracleHomePath = OPatchEnv.getOracleHome();
        for (PatchComponent pc : patchObject.getPatchComponents ())
        {
            // Both name and version must match, so a component of the same name at another version
            // adds no files.
            boolean matchedName = pc.getName ().equals (compInfoObj.getName ());
            boolean matchedVersion = pc.getVersion ().equals (compInfoObj.getVersion ());
            if (matchedName && matchedVersion )
            {
                // get files from all actions.
                for (PatchAction action : pc.getAllActions ())
                {
                    //the target files
                    List<String[]> targetFiles = action.getFilesTouched(oracleHomePath);
                    //the source file in the patch
                    String source="";
                    // source stays "" for actions that are neither copy nor jar actions, and that
                    // empty path is stored as their source.
                    if (action instanceof CopyAction)
                    {
                        source = ((CopyAction) action).getSourceFile(patchlocation);
                    }
                    if (action instanceof JarAction)
                    {
                        source = ((JarAction) action).getSourceFile(patchlocation);
                    }
                    Path ohFile = null;
                    // A jar entity action is keyed by its parent file, the enclosing file it
                    // changes, instead of by its touched-file list.
                    if (action instanceof JarActionEntity)
                    {
                        //use the parent file of this action as the touched file
                        String jarTouched = action.getParentFilePath(oracleHomePath);
                        ohFile = WrapperFactory.getNioServiceWrapper().getPath(jarTouched);
                    }
                    else if (targetFiles != null && !targetFiles.isEmpty())
                    {
                        // Only the first touched entry is used, and its second element is the
                        // target path; an entry that is missing, too short or empty skips the
                        // action.
                        String[] touchfile = targetFiles.get(0);
                        if (touchfile != null && touchfile.length > 1 && !touchfile[1].equals(""))
                        {
                            //if it is not copy action, do not have snip source file.
                            ohFile = WrapperFactory.getNioServiceWrapper().getPath(touchfile[1]);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    // A later action that touches the same target replaces the earlier source,
                    // since the map keeps one value per key.
                    patchFilesMap.put(ohFile, WrapperFactory.getNioServiceWrapper().getPath(source));

                }
            }
        }

        // if sparse snip. get added and deleted file list
        if (patchObject.isSparseCopy())
        {
            //get customized action results;
            @SuppressWarnings("deprecation")
            ICustomizedActionResults result =
                (ICustomizedActionResults) OPatchEnv.getMSIDCustomResults()
                    .get(patchObject.getPatchUniqID());
            // Sparse-copy results are looked up by the patch's unique id; added and removed files
            // are recorded with an empty path as their source.
            if (result != null)
            {
                for (String file : result.getAddedFiles())
                {
                    patchFilesMap.put(WrapperFactory.getNioServiceWrapper().getPath(file), WrapperFactory.getNioServiceWrapper().getPath(""));
                }
                for (String file : result.getRemoveFiles())
                {
                    patchFilesMap.put(WrapperFactory.getNioServiceWrapper().getPath(file), WrapperFactory.getNioServiceWrapper().getPath(""));
                }
            }
        }

        return patchFilesMap;
    }

    /**
     * Do commit.
     */
    public void commit() throws ExitTwoPhaseException, Exception
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: TwoPhasePatching::commit()");

        try
        {
            // Called here as well so that commit builds coh when prepare has not run on this
            // instance.
            initialize();
            PhaseTwoExecutor exec = new PhaseTwoExecutor();

            exec.execute(coh);
            IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
            //destroy readServices after phase two
            readServices.destroy();
            // Only non-next-gen homes have the original home attached again, with a null name,
            // after phase two.
            if(!OPatchEnv.isNextGen())
            {
                attachHome(oh,null);
            }
        }catch(Exception e)
        {
            // Both branches rethrow the caught exception itself, so callers receive the original
            // ExitTwoPhaseException or other failure.
            if (e instanceof ExitTwoPhaseException)
            {
                throw (ExitTwoPhaseException) e;
            }
            throw e;
        }
        // Logged only on success, since every failure has already been rethrown.
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: TwoPhasePatching::commit()");
    }

    /**
     * Build the CAS store and create the shadow oracle home with the files to copy.
     * @param oh oracle home path
     * @param rollbackPatches patches to roll back
     * @param applyPatches patches to apply
     * @return full path of the shadow oracle home.
     */
    private String casPrepare(String oh, PatchObject rollbackPatches[],PatchObject applyPatches[])
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: TwoPhasePatching::casPrepare(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");
        final CASFileServices cas    = new CASFileServices();
        //shadow oh relative path: <CAS storage path>/branchkey
        String                branchKey = "";
        String                sohPath = "";//full path,under OH path
        try
        {
            branchKey = OPatchEnv.getBranchKey();
            //enable CAS by calling BuildCasStore
            OLogger.justlog(OLogger.INFO, "casPrepare::enable CAS/buildCasStore.");
            try
            {
                // Any failure, Errors included, is rethrown as a RuntimeException that keeps the
                // message and stack trace but has no cause; the outer catch then wraps it again.
                cas.build();
            }
            catch (Throwable t)
            {
                OLogger.printlnOnLog("BuildCasStore has issue: " + t.getMessage());
                OLogger.printStackTrace(t);
                RuntimeException re = new RuntimeException(t.getMessage());
                re.setStackTrace(t.getStackTrace());
                throw re;
            }
            
            //relative path to OH
            String soh = coh.getCASStoragePath()+ File.separator + branchKey;
            // With a storage path ".cas" and branch key "CLI", soh is ".cas/CLI" relative to the
            // home, and for a home "/u01/oh" sohPath is "/u01/oh/.cas/CLI".
            sohPath = oh + File.separator + soh;
            
            OLogger.justlog(OLogger.INFO, "casPrepare::destroy previous shadow OH");
            //destroy previous shadow original home if any
            cas.destroy();            

            // The copy map grows in this order: base files, referenced files, regenerated
            // libraries, rollback copies, apply copies, then additions for patch storage and
            // sparse copy; each put replaces an earlier entry for the same key.
            Map<Path, String> copy = TwoPhasePatchingHelper.getBaseCopy(oh);
            Map<Path,String> rCopies = TwoPhasePatchingHelper.getCopiedFiles(oh,rollbackPatches);
            // Blacklist checks cover only the rollback and apply copy targets, and they run before
            // anything is copied.
            TwoPhasePatchingHelper.validateBlacklistFiles(rCopies.values());
            Map<Path,String> aCopies = TwoPhasePatchingHelper.getCopiedFiles(oh,applyPatches);
            TwoPhasePatchingHelper.validateBlacklistFiles(aCopies.values());

            //the regenerate lib files have to put in the OHHOME
            //to: Map<BackupFileNameWithLocation,ShowFileNameWithLocation>
            Map<Path, String> rLibCopies = new HashMap<Path, String>();
            // The snowball flag goes to both library regenerations, which differ only in their
            // last argument, false for rollback and true for apply.
            boolean isSnowballPatching = OPatchEnv.isSnowBall();
            if (OPatchEnv.isNextGen())
            {
                //On Disk :-referenced files
                // <BackupFileNameWithLocation,ShowFileNameWithLocation>
                Map<Path,String> refCopies = TwoPhasePatchingHelper.getReferencedFiles(oh, rollbackPatches);
                for(Map.Entry<Path,String> entry: refCopies.entrySet())
                {
                    copy.put(entry.getKey(), entry.getValue());
                }
                // A null or empty patch array skips library regeneration for that side.
                if (rollbackPatches != null && rollbackPatches.length != 0)
                {
                    RegenerateLib rrLib = new RegenerateLib(rollbackPatches, oh);
                    rLibCopies.putAll(rrLib.getuRLibFiles(isSnowballPatching, false));
                }
                if (applyPatches != null && applyPatches.length != 0)
                {
                    RegenerateLib arLib = new RegenerateLib(applyPatches, oh);
                    rLibCopies.putAll(arLib.getuRLibFiles(isSnowballPatching, true));
                }

                for (Map.Entry<Path, String> entry : rLibCopies.entrySet())
                {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }

            for(Map.Entry<Path,String> entry: rCopies.entrySet())
            {
                copy.put(entry.getKey(), entry.getValue());
            }
            for(Map.Entry<Path,String> entry: aCopies.entrySet())
            {
                copy.put(entry.getKey(), entry.getValue());
            }
            
            TwoPhasePatchingHelper.addCopiedFilesForPatchStorage(copy, oh, rollbackPatches);
            
            TwoPhasePatchingHelper.addCopiedFilesForSparceCopy(copy, oh, applyPatches);

            // Nothing is added to this map, so cas.create receives no hard links.
            Map<Path, String> hardlink = new HashMap<Path, String>();

            OLogger.justlog(OLogger.INFO, "casPrepare::copy list to shadow OH is: " + copy);
            OLogger.justlog(OLogger.INFO, "casPrepare::hardlink list to shadow OH is: " + hardlink);
            //CAS creates the store under <ORACLE_HOME>/.cas
            OLogger.justlog(OLogger.INFO, "casPrepare::create shadow OH, relative path is "+soh);
            // For a DB home, unless it uses a full DB CAS repo, the files are copied into sohPath
            // first; every home then goes through cas.create.
            final boolean isDBHome = OPatchEnv.isDBHome(oh) && !OPatchEnv.isFullDBCasRepo();
            if(isDBHome == true)//we make shadow OH here.
            {
                TwoPhasePatchingHelper.doTheCopy(copy, oh, sohPath);
            }
            cas.create(soh, copy, hardlink);               
        }
        
        catch(Throwable t)
        {
            // Every failure in the method leaves as a RuntimeException whose cause is the original
            // failure and whose stack trace is copied from it.
            RuntimeException re = new RuntimeException(t.getMessage(),t);
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: TwoPhasePatching::casPrepare(String oh, PatchObject[] rollbackPatches, PatchObject[] applyPatches)");
        // Reached only on success; the value is the absolute shadow path that prepare attaches and
        // detaches.
        return sohPath;
    }

    
    /**
     * Sets the JVM-wide scratch path to /tmp before attaching, and that setting stays for the rest
     * of the process; next-gen homes attach without -local.
     */
    private void attachHome(String ohPath,String ohName)
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: TwoPhasePatching::attachHome(String ohPath, String ohName)");
        OPatchSessionHelper.loadRACRelatedLibFile();

        Properties props = System.getProperties();
        props.setProperty("oracle.installer.scratchPath", "/tmp");
        try
        {
            IIPMAuxServices aux = IPM.INSTANCE.getAuxServices();
            if(OPatchEnv.isNextGen())
            {
                aux.attachHome(ohPath, ohName,"-force -nogenerateGUID");
            }
            else
            {
                aux.attachHome(ohPath, ohName,"-force -nogenerateGUID -local");
            }
        }catch(Exception e)
        {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // Set only after a successful attach, because any failure leaves the method earlier.
        props.setProperty("oracle.installer.attachHome", "false");
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: TwoPhasePatching::attachHome(String ohPath, String ohName)");
    }

    /**
     * Mirrors attachHome: the same scratch path setting, -force in both modes, and -local only
     * outside next-gen.
     */
    private void detachHome(String ohPath,String ohName)
    {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: TwoPhasePatching::detachHome(String ohPath, String ohName)");
        OPatchSessionHelper.loadRACRelatedLibFile();

        Properties props = System.getProperties();
        props.setProperty("oracle.installer.scratchPath", "/tmp");
        try
        {
            IIPMAuxServices aux = IPM.INSTANCE.getAuxServices();
            if(OPatchEnv.isNextGen())
            {
                aux.detachHome(ohPath, ohName,"-force");
            }
            else
            {
                aux.detachHome(ohPath, ohName,"-force -local");
            }
        }catch(Exception e)
        {
            RuntimeException re = new RuntimeException(e.getMessage(), e);
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        // Set only after a successful detach.
        props.setProperty("oracle.installer.detachHome", "false");
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: TwoPhasePatching::detachHome(String ohPath, String ohName)");
    }
}
