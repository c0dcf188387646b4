/*
 * Runs phase one of two-phase patching on a CAS-backed home. For a list of patches it opens one or
 * more CAS patch branches, runs each patch's pre custom actions, lets the subclass modify the
 * home, and runs the post actions. It then closes each branch with the files to remove and records
 * the patch keys. run drives the flow and calls casRun once per key, while subclasses supply the
 * modification, the grouping of patches per key and the key and prefix names. The resulting
 * key-to-patches map is saved, after CAS verification, by the script, readme and make action
 * savers.
 */
package oracle.opatch.twophase;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.opatch.CustomizedActionResults;
import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.ICustomizedActions;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.SparseCopyContext;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * The order of patchList matters to subclasses and callers: the last patch sets the application
 * version, and without scripts mode the first patch names the single CAS key.
 */
public abstract class PhaseOneOperator
{

    protected void run(String sohPath, PatchObject[] patchList)
    {
        OLogger.justlog(OLogger.INFO,
            "ENTERING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");
        CASFileServices cas = new CASFileServices();
        // A null or empty list returns before any environment or CAS call, so no branch is opened
        // and nothing is saved.
        if (patchList == null || patchList.length == 0)
            return;
        // Insertion order is kept so keys are saved in the order their branches were created.
        Map<OPatchPatchKey, PatchObject[]> patchMap = new LinkedHashMap<OPatchPatchKey, PatchObject[]>();

        // The application version comes from the last patch and is set before any branch is
        // opened.
        OPatchEnv.setApplicationVersion(patchList[patchList.length - 1]
            .getPatchID());
        try
        {
            // Without scripts mode, all patches share one branch keyed by the first patch, that
            // branch is always closed with the end flag set, and the key maps to the whole list.
            if (!OPatchEnv.isRunWithScriptsforCAS())
            {
                OPatchPatchKey opKey = new OPatchPatchKey(patchList[0],
                    getKeyPostfix());
                casRun(sohPath, opKey, patchList, true);
                OLogger.justlog(OLogger.INFO, MessageFormat
                    .format(
                        "Save key \"{0}\" and corresponding patch \"{1}\" to the map. \n",
                        opKey.toString(), patchList[0].getPatchID()));
                patchMap.put(opKey, patchList);
            }
            else
            {
                // In scripts mode, scriptsSavePhList gathers script-save patches since the last
                // key was made. A patch whose input list is empty opens no branch, and its
                // gathered entries carry over to the next patch that does.
                List<PatchObject> scriptsSavePhList = new ArrayList<PatchObject>();
                PatchObject[] piList;
                int realInstalledPhNum = 0;
                for (int i = 0; i < patchList.length; i++)
                {
                    PatchObject p = patchList[i];
                    piList = buildInputPatchList(p, patchList);
                    scriptsSavePhList.addAll(getScriptsSavePatchList(p, piList));
                    // Only a non-empty input list opens a branch; realInstalledPhNum adds up the
                    // script-save patches assigned to keys so far.
                    if (piList.length >= 1)
                    {
                        realInstalledPhNum += scriptsSavePhList.size();
                        OPatchPatchKey opKey = new OPatchPatchKey(p,
                            getKeyPostfix());

                        // Worked example, three patches each contributing one script-save patch:
                        // if the first has an empty input list, the second brings the count to 2,
                        // below 3, so its end flag follows its scripts flag; the third brings it
                        // to 3 and closes with the end flag true.
                        if (realInstalledPhNum == patchList.length)
                        {
                            // this is the last cas key
                            casRun(sohPath, opKey, piList, true);
                        }
                        else
                        {
                            // either realInstalledPhNum < patchList.length
                            if (p.getScriptsFlagForOPatchOverCAS())
                            {
                                // this cas key has scripts to save
                                casRun(sohPath, opKey, piList, true);
                            }
                            else
                            {
                                // this cas key does not have scripts to save
                                casRun(sohPath, opKey, piList, false);
                            }

                        }
                        // The key maps to the gathered script-save patches, not to piList, and the
                        // list is then replaced so the next key starts empty.
                        patchMap.put(opKey, scriptsSavePhList
                            .toArray(new PatchObject[scriptsSavePhList.size()]));
                        // re-init
                        scriptsSavePhList = new ArrayList<PatchObject>();
                    }
                }
            }
            // verify CAS
            CASClientFactory.getCASClient().verify(null);
            OLogger.justlog(OLogger.INFO,
                MessageFormat
                    .format("Save the map to \"{0}\" \n", getPrefix()));
            // Saving runs only after CAS verification returns, using the subclass prefix and the
            // CLI or SDK postfix.
            save(getPrefix(), getPostfix(), patchMap);
        }
        catch (Exception e)
        {
            // Any exception, checked or not, is rethrown as a RuntimeException carrying the
            // original message and stack trace, and the exit log line is then skipped.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
        OLogger
            .justlog(
                OLogger.INFO,
                "EXITING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");
    }

    /**
     * Builds one CAS branch for opKey covering every patch in patchList: begins the branch, runs
     * the pre actions, applies the subclass modify, runs the post actions, then ends the branch
     * with the merged remove map and endflag. Finally it saves the key strings as the branch's
     * patch info.
     */
    private void casRun(String sohPath, OPatchPatchKey opKey,
        PatchObject[] patchList, boolean endflag)
    {
        CASFileServices cas = new CASFileServices();
        Map<Path, String> remove = new HashMap<Path, String>();
        List<SparseCopyContext> sccs = new ArrayList<SparseCopyContext>();
        // leftAppDirs starts with every application working directory; each patch's pre action
        // sees only directories not yet claimed by an earlier patch in this branch.
        Set<String> appDirNames = OPatchEnv.getApplicationWorkingDirectory().keySet();
        Set<String> leftAppDirs = new HashSet<String>(appDirNames);

        List<String> patchInfo = new LinkedList<String>();

        for (PatchObject p : patchList)
        {
            // patchInfo holds one key string per patch in list order, built with the same postfix
            // as opKey.
            patchInfo.add(new OPatchPatchKey(p, getKeyPostfix()).toString());
        }

        Map<String, ICustomizedActionResults> map = new HashMap<String, ICustomizedActionResults>();
        try
        {

            // call api with patch key
            OLogger.justlog(OLogger.INFO, MessageFormat.format(
                "CAS beginPatchBranch with patchkey \"{0}\". \n",
                opKey.toString()));

            String branchKey = OPatchEnv.getBranchKey();
            // The branch is opened under the environment's branch key before any action runs, so
            // pre actions, modify and post actions all act within it.
            CASClientFactory.getCASClient().beginPatchBranch(branchKey,
                opKey.getKey());
            for (PatchObject p : patchList)
            {
                ICustomizedActionResults preResults = runSparseAction(sohPath,
                    p, sccs, true, leftAppDirs);

                addToRemoveList(preResults, remove);

                // Pre results are stored by unique patch ID so the post loop can pair each with
                // its post result.
                map.put(p.getPatchUniqID(), preResults);

                for (Object appDir : p.getApplicationDirs())
                {
                    // Directories are removed after this patch's pre action ran, so a claimed
                    // directory is hidden only from later patches.
                    leftAppDirs.remove((String) appDir);
                }
            }
            OLogger.justlog(OLogger.INFO, MessageFormat
                .format("Modifying system on \"{0}\"... \n", sohPath));
            // Entries from modify are merged into the remove map; since it is keyed by Path, a
            // path already listed by a pre action takes the string from modify.
            Map<Path, String> modifyResults = modify(sohPath, patchList);
            for (Map.Entry<Path, String> entry : modifyResults.entrySet())
            {
                remove.put(entry.getKey(), entry.getValue());
            }
            for (PatchObject p : patchList)
            {
                // Post actions receive no application directory set.
                ICustomizedActionResults postResults = runSparseAction(sohPath,
                    p, sccs, false, null);

                addToRemoveList(postResults, remove);

                ICustomizedActionResults preResults = map.get(p
                    .getPatchUniqID());
                List<String> addedFiles = new ArrayList<String>();
                List<String> removedFiles = new ArrayList<String>();
                // A null pre or post result leaves its list empty; the stored result keeps files
                // added by the pre action and files removed by the post action.
                if (preResults != null)
                    addedFiles = preResults.getAddedFiles();
                if (postResults != null)
                    removedFiles = postResults.getRemoveFiles();
                CustomizedActionResults actionResults = new CustomizedActionResults(
                    addedFiles, removedFiles);
                map.put(p.getPatchUniqID(), actionResults);
            }

            // call end api with a list of files to be removed
            OLogger.justlog(OLogger.INFO,
                "A list of files to be removed in original OH is: " + remove);
            OLogger.justlog(OLogger.INFO, MessageFormat.format(
                "CAS endPatchBranch with patchkey \"{0}\". \n",
                opKey.toString()));
            // endflag is handed to CAS as given by run.
            CASClientFactory.getCASClient().endPatchBranch(opKey.getKey(),
                remove, endflag);

            // calling save patch info
            OLogger.justlog(OLogger.INFO, MessageFormat.format(
                "CAS save patchinfo with memento \"{0}\". \n",
                opKey.toString()));
            CASClientFactory.getCASClient().savePatchInfo(opKey.toString(),
                patchInfo);

        }
        catch (Exception e)
        {
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }

        // Reached only if every CAS call succeeded, so per-patch results are published only for
        // completed branches.
        OPatchEnv.addMSIDCustomResults(map);
    }

    /**
     * Each file name becomes a Path key, so duplicate paths collapse into one entry holding the
     * last string written; null results add nothing.
     */
    private void addToRemoveList(ICustomizedActionResults results,
        Map<Path, String> remove)
    {
        if (results != null)
        {
            List<String> removeList = results.getRemoveFiles();
            for (String removeFile : removeList)
            {
                Path removePath = WrapperFactory.getNioServiceWrapper()
                    .getPath(removeFile);
                remove.put(removePath, removeFile);
            }
        }

    }

    /**
     * flag true selects the patch's pre action, which gets the remaining application directories;
     * false selects the post action. Callers check the returned result for null.
     */
    private ICustomizedActionResults runSparseAction(String sohPath,
        PatchObject p, List<SparseCopyContext> sccs, boolean flag,
        Set<String> leftAppDirs)
    {
        ICustomizedActions customizedAction = null;
        if (flag)
            customizedAction = p.getPreCustomizedAction(sccs, sohPath,
                leftAppDirs);
        else
            customizedAction = p.getPostCustomizedAction(sccs, sohPath);

        ICustomizedActionResults results = customizedAction.run();
        return results;
    }

    /**
     * Put modified files/directories to CAS. Return the files/directories to be
     * removed in the original home.
     */
    protected abstract Map<Path, String> modify(String sohPath,
        PatchObject[] plist) throws Exception;

    /**
     * Build the input patch parameter list to CAS api in phase indenpendent
     * mode.
     * 
     * @return the input patch list
     */
    protected abstract PatchObject[] buildInputPatchList(PatchObject ph,
        PatchObject[] phL);

    /**
     * Build the scripts save patch list to CAS api in phase indenpendent mode.
     * 
     */
    protected abstract List<PatchObject> getScriptsSavePatchList(
        PatchObject ph, PatchObject[] piList);

    /**
     * Prefix handed to every action saver, and logged as where the key map is saved.
     */
    protected abstract String getPrefix();

    /**
     * Appended to every OPatchPatchKey built here, both branch keys and patch info entries; a
     * value that changed during a run would make them disagree.
     */
    protected abstract String getKeyPostfix();

    /**
     * One of "CLI" or "SDK".
     */
    protected String getPostfix()
    {
        // SDK mode gives "SDK", anything else "CLI"; the postfix goes to every saver together with
        // the prefix.
        if (OPatchEnv.isOPatchSDKMode())
        {
            return "SDK";
        }
        return "CLI";
    }

    /**
     * Each of the seven action savers stores its part of the same key map under prefix and
     * postfix, with make actions saved last. An IOException from any saver stops the remaining
     * ones.
     */
    protected void save(String prefix, String postfix,
        Map<OPatchPatchKey, PatchObject[]> patchMap) throws IOException
    {
        OLogger.justlog(OLogger.INFO, "Saving patch keys and custom scripts..");
        InitScriptPatchActions inits = new InitScriptPatchActions();
        InitReadMePatchActions initrms = new InitReadMePatchActions();
        MakePatchActions makes = new MakePatchActions();
        PreScriptPatchActions pres = new PreScriptPatchActions();
        PreReadMePatchActions prerms = new PreReadMePatchActions();
        PostScriptPatchActions posts = new PostScriptPatchActions();
        PostReadMePatchActions postrms = new PostReadMePatchActions();
        inits.save(prefix, postfix, patchMap);
        initrms.save(prefix, postfix, patchMap);
        pres.save(prefix, postfix, patchMap);
        prerms.save(prefix, postfix, patchMap);
        posts.save(prefix, postfix, patchMap);
        postrms.save(prefix, postfix, patchMap);
        makes.save(prefix, postfix, patchMap);
        OLogger.justlog(OLogger.INFO, "Finished saving patch keys and custom scripts.");
    }
}
