package oracle.opatch.twophase;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.ProcessFileVersions;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This tool is only be used to run phasetwo operators and no one should depend on this tool.
 */
public class PhaseTwoOperatorHelper {

    public static TwoPhaseMatchType getMatchType(String oh)
    {
        ProcessFileVersions proc = new ProcessFileVersions();

        //List of patches already installed
        OneOffEntry[] pohs = new OneOffEntry[0];
        //List of patches will be applied
        OneOffEntry[] pis = new OneOffEntry[0];
        
        //CLI branch is always treated as a same match
        String branchKey = OPatchEnv.getBranchKey();
        TwoPhaseMatchType t = TwoPhaseMatchType.SAME;
        // Checked before the installed and to-apply lists are read, so CLI mode never touches the
        // home's patch data.
        if(branchKey.equals("CLI")){
            return t;
        }

        try {
            pohs = PrereqAPI.getInstalledOneOff(oh);
            pis = OPatchUtilHelper.getPatchesToApply(oh, OPatchEnv.getNApplySessionName());
            // When nothing is queued for apply, the rollback session's patches are compared
            // instead.
            if(pis.length == 0)
            {
                PatchObject[] pis_rollback = OPatchUtilHelper.getPatchesToRollback(oh, OPatchUtilHelper.getPatchesToRollback(), OPatchEnv.getNRollbackSessionName());
                pis = OPatchUtilHelper.getOneOffObjects(oh, pis_rollback);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
			// The wrapped exception is thrown, so no match is computed from empty or partial lists.
			RuntimeException re = new RuntimeException(e.getMessage()); re.setStackTrace(e.getStackTrace());
			throw re;
        }

        t = proc.checkMatchType(oh, pohs, pis); 
        OLogger.justlog(OLogger.INFO, "PhaseTwoOperatorHelper:: getMatchType is " + t);
        return t;
    }    
    
    public static void mergeInventory(String oh, String soh){
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseTwoOperatorHelper::mergeInventory(String oh, String soh)");
        IIPMRWServices rwServices = IPM.INSTANCE.getRWServices();

        try {
            PatchObject[]  mergePatches = new PatchObject[0];
            mergePatches = getPatchesToMergeInv(oh,soh);
            // A lock and inventory held before this call are reused, and the lock is still
            // released in the finally block. A failed lock or load is logged and rethrown, so the
            // add and save steps do not run.
            if (!rwServices.isLocked()) {
                try {
                    rwServices.lock(oh);
                    if (!rwServices.isInventoryLoaded()) {
                        rwServices.loadInventory(oh);
                    }
                } catch (RuntimeException e) {
                    OLogger.printlnOnLog("Load rwServices inventory error: " + e.getMessage());
                    throw e;
                }

            }
            // A null from getPatchesToMergeInv throws here, and the outer catch rethrows it as a
            // RuntimeException.
            for (PatchObject po : mergePatches) {
                rwServices.add(po);
                rwServices.savePatch(po);
            }
        }
        catch(Throwable t){
            t.printStackTrace();
			RuntimeException re = new RuntimeException(t.getMessage());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        finally {
            rwServices.release();
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseTwoOperatorHelper::mergeInventory(String oh, String soh)");
    }

    private static Set<String> getPatchSet(String dir) {
        Set<String> res = new HashSet<String>();
        Path file = WrapperFactory.getNioServiceWrapper().getPath(dir);
        DirectoryStream<Path> files = null;
        try {
            files = Files.newDirectoryStream(file);
        } catch (IOException e) {
            OLogger.debug(e.getMessage());
        }
        // An unreadable or missing directory yields an empty set rather than an error.
        if (files == null) {
            return res;
        }

        for (Path f : files) {
            if (Files.isDirectory(f)) {
                String path = f.toString();
                // Strips the directory prefix and one separator, so "/oh/oneoffs/123_x" under
                // "/oh/oneoffs" gives "123_x". This assumes dir has no trailing separator and
                // matches the form of the paths the stream returns.
                path = path.substring(dir.length() + 1);
                res.add(path);
            }
        }
        return res;
    }

    private static PatchObject[] getPatchesToMergeInv(String oh, String soh) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseTwoOperatorHelper::getPatchesToMergeInv(String oh, String soh)");
        Set<String> ohSet = getPatchSet(IPMUtil.getOneoffsLocation(oh));
        Set<String> sohSet = getPatchSet(IPMUtil.getOneoffsLocation(soh));
        // Only patches present in the source home and absent from oh are merged, so an existing
        // entry is never added twice.
        sohSet.removeAll(ohSet);

        ArrayList<PatchObject> installedList = new ArrayList<PatchObject>();
        try {
            for (String tripletID : sohSet) {
                PatchObject patchObject = null;
                try {
                    patchObject = PatchObject.getInstance(soh, tripletID);
                    installedList.add(patchObject);
                    OLogger.justlog(OLogger.INFO, MessageFormat.format("Merging patch \"{0}\" to inventory.\n", tripletID));
                } catch (Exception e) {
                    StringBuffer buff = new StringBuffer(
                            "Unable to create patchObject\n");
                    RuntimeException re = new RuntimeException(buff.toString(), e);
                    throw re;

                }
            }
        }catch(Exception e){
            OLogger.printlnOnLog("get patches to merge inventory error: " + e.getMessage());
            // Any failure while building one patch object discards the whole list and returns
            // null.
            return null;
        }
        PatchObject[] installed = new PatchObject[installedList.size()];
        installedList.toArray(installed);
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseTwoOperatorHelper::getPatchesToMergeInv(String oh, String soh)");
        return installed;
    }

    //Inventory should be ignored
    public static Map<Path, String> getIgnoreList()
    {
        Map<Path, String> ignore = new HashMap<Path, String>();
        Path inv = WrapperFactory.getNioServiceWrapper().getPath("inventory");
        // The key is the relative path "inventory", so it only matches paths expressed relative to
        // the home.
        ignore.put(inv, "inventory");
        return ignore;
    }


    /**
     * A copy of the home is needed as soon as any one of the four action kinds has work. Each kind
     * is checked in turn, and the first one with actions decides.
     */
    public static boolean shouldRunCopyOH(InitScriptPatchActions inits, PreScriptPatchActions pres,
                                      PostScriptPatchActions posts, MakePatchActions makes)
    {
        //init phasetwo operator
        if(inits.hasAnyActions())
            return true;
        if(pres.hasAnyActions())
            return true;
        //If there is any Post 2P operators, we will copy OH
        if(posts.hasAnyActions())
            return true;

        //If there are any make actions, we will copy OH
        if(makes.hasAnyActions())
            return true;

        return false;
    }
     
    //oh : original ohome
    //key : triplet
    public static String getPrefixFileName(String oh, String key)
    {
        // The key is joined directly after the separator, so for example key "123_x" becomes
        // "<prereq dir>/123_x".
        return OPatchEnv.getPrereqResultFileLoc(oh) + File.separator + key;
    }
    
    //Use CLI or from SDK to figure out postFix file name for FileVersions.
    //For SDK call in 2P feature, we assume SDK and CLI could not have both. So 
    //we will always use either SDK or CLI
    public static String getPostfixFileName()
    {
        if(OPatchEnv.isOPatchSDKMode())
            return "SDK";
        else
            return "CLI";
    } 
    
    //this function will delete the cached files for that home with specified prefix and postfix
    public static void clear(String oh, String pre, String post)
    {
        OLogger.justlog(OLogger.INFO, "Clearing cached patch information..");
        String cacheLoc = OPatchEnv.getPrereqResultFileLoc(oh);
        Path cacheLocFile = WrapperFactory.getNioServiceWrapper().getPath(cacheLoc);
        DirectoryStream<Path> listOfFiles = null;
        try {
            listOfFiles = Files.newDirectoryStream(cacheLocFile);
        } catch (IOException e1) {
            OLogger.debug(e1.getMessage());
        }
        if (listOfFiles != null) {
            for(Path fv : listOfFiles)
            {
                // A file is deleted only if its name has both the given prefix and the given
                // suffix. An empty prefix and suffix match every file.
                if(fv.getFileName().toString().startsWith(pre) && fv.getFileName().toString().endsWith(post))
                {
                    OLogger.justlog(OLogger.INFO, "Deleting file " + fv.getFileName().toString());
                    try {
                        Files.delete(fv);
                    } catch (IOException e) {}
                }
                    
            }
        }
        OLogger.justlog(OLogger.INFO, "Finished clearing cached patch information.");
    
    }
        
    // run patchgen for each patch info.
    public static void runPatchGen(String oh, Set<OPatchPatchKey> opKeySet) throws OPatchCASException {

        OLogger.justlog(OLogger.INFO, "Running patchgen for db home..");
        List<String> keysToRun = new LinkedList<String>();

        //load inventory to find out whether this is the desired home
        IIPMReadServices readServices = IPM.INSTANCE.getReadServices();

        if (!readServices.isInventoryLoaded()) {

            // A lock held before this call is left in place; only a lock taken here is released in
            // the finally block.
            boolean alreadyLocked = readServices.isLocked();

            try {           
                if (!alreadyLocked)
                    readServices.lock(oh);
                readServices.loadInventory(oh);
                OPatchEnv.setDesiredHome(readServices.isDesiredHome());
            } catch (Throwable ti) {
                // On any failure the desired-home flag is left unchanged, yet the patchgen loop
                // below still runs.
                OLogger.justlog(OLogger.INFO, "Exception while checking if DB home requires patchgen. Skipping patchgen");
            } finally {
                if (!alreadyLocked)
                    readServices.release();
            }
        } else {
        OPatchEnv.setDesiredHome(readServices.isDesiredHome());
        }

        for(OPatchPatchKey opKey : opKeySet){
            
          //query CAS server for the patch info keys

          new CASFileServices();
      	  // When the CAS server returns info keys for this patch they replace the patch key
      	  // itself, and only an empty or null reply falls back to opKey.toString(). Duplicates are
      	  // kept, so patchgen can run more than once for one key.
      	  List<String> pkeys =  CASClientFactory.getCASClient().getPatchInfo(opKey.toString());
          if(pkeys != null && pkeys.size() > 0)
          {    
              for(String pkey : pkeys)
                keysToRun.add(pkey);
          }
          else
             keysToRun.add(opKey.toString());
        }
        for(String key : keysToRun)
        {
          //split key into patch id and session name
          int first = key.indexOf("_"); String id = key.substring(0, first);
          // Only the text before the first underscore is the patch id and only the text after the
          // last one is the session, so "123_x_napply" gives id "123" and session "napply". A key
          // with no underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
          int last = key.lastIndexOf("_"); String session = key.substring(last + 1);
          
          // Any session other than exactly "napply", case included, runs patchgen in the non-apply
          // mode.
          OPatchSession.runPatchgen(oh, id, session.equals("napply"), false);
        }
        OLogger.justlog(OLogger.INFO, "Finished running patchgen for db home.");
    }

}
