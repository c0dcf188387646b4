package oracle.opatch.twophase;

import java.io.File;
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

import oracle.glcm.opatch.content.api.IIOCPatch;
import oracle.opatch.CustomizedActionResults;
import oracle.opatch.ICustomizedActionResults;
import oracle.opatch.ICustomizedActions;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.SparseCopyContext;
import oracle.opatch.cas.CASFileServices;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.ioc.IOC;
import oracle.opatch.ioc.IOCHelper;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Base for the first phase of a two-phase patch apply: each group of patches is applied to the
 * shadow home inside one CAS branch, and the key-to-patches map is saved for the second phase.
 */
public abstract class PhaseOneOperator {
	/**
	 * Do all the things needed in phase one, some steps are abstract methods to be overridden by sub classes
	 * 
	 * @param sohPath
	 *            The path to the Shadow Oracle Home
	 * @param patchList
	 *            The new coming in patch list
	 * 
	 */
	protected void run(String sohPath, PatchObject[] patchList) {
		OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");
		// This instance is used only for the final verify; casRun opens its own instance for each
		// branch.
		CASFileServices cas = new CASFileServices();
		// No input patches at all
		if (patchList == null || patchList.length == 0)
			return;

		// map "patch key's postfix and prefix" --> PatchObject[]
		// Within the map, one key (patch key) corresponds to one group of
		// patches.
		Map<OPatchPatchKey, PatchObject[]> patchMap = new LinkedHashMap<OPatchPatchKey, PatchObject[]>();
		// get the application version to be set
		OPatchEnv.setApplicationVersion(patchList[patchList.length - 1].getPatchID());
		try {
			// Without scripts for CAS, the whole list goes into one branch keyed by the first
			// patch and always ends with customized actions.
			if (!OPatchEnv.isRunWithScriptsforCAS()) {
				// set the patch key's postfix and use patchList[0] to construct patch key
				OPatchPatchKey opKey = new OPatchPatchKey(patchList[0], getKeyPostfix());
				// the whole patch list is handled in a single CAS branch
				casRun(sohPath, opKey, patchList, true);
				OLogger.justlog(OLogger.INFO, MessageFormat.format(
						"Save key \"{0}\" and corresponding patch \"{1}\" to the map. \n", opKey.toString(),
						patchList[0].getPatchID()));

				patchMap.put(opKey, patchList);
			} else {
				//List to store all the patches whose scripts need to be saved
				List<PatchObject> scriptsSavePhList = new ArrayList<PatchObject>();
				// This is a running total of patches whose scripts are saved, compared against the
				// list length to detect the branch for the last patch.
				int realInstalledPhNum=0;
				// With scripts for CAS, a patch whose filtered input list is empty opens no
				// branch; its script patches carry over into the next patch that does.
				for (int i=0; i < patchList.length; i++) {
						PatchObject p = patchList[i];
						//construct the input patch list relative to the current patch
						PatchObject[] piList = buildInputPatchList(p, patchList);
						//collect the patches whose scripts need to be saved for the current patch
						scriptsSavePhList.addAll(getScriptsSavePatchList(p, piList));
						//For the inventory entry we only place actual installed patches
						if (piList.length >= 1) {
							// This is added before the reset, so it counts every script patch
							// gathered since the previous branch, including carried-over ones.
							realInstalledPhNum += scriptsSavePhList.size();
							OPatchPatchKey opKey = new OPatchPatchKey(p, getKeyPostfix());
							// if we are installing the last patch, then run customize actions
							if (realInstalledPhNum == patchList.length) {
								// The endflag is true for the final branch, or for any patch that
								// requests scripts over CAS; otherwise it is false.
								casRun(sohPath, opKey, piList, true);
							} else {
								if(p.getScriptsFlagForOPatchOverCAS()) {
									casRun(sohPath, opKey, piList, true);
								}
								else {
									casRun(sohPath, opKey, piList, false);
								}
							}
							// The map value holds the script patches, not piList, so each key
							// points to the patches whose scripts phase two must run.
							patchMap.put(opKey, scriptsSavePhList.toArray(new PatchObject[scriptsSavePhList.size()]));
							//reset scriptsSavePhList array list
							scriptsSavePhList = new ArrayList<PatchObject>();
						}
				}
			}
			// Verify runs only after every branch is closed, and the map is saved only if verify
			// and all branches succeed.
			cas.verify(null);
			OLogger.justlog(OLogger.INFO, MessageFormat.format("Save the map to \"{0}\" \n", getPrefix()));
			save(getPrefix(), getPostfix(), patchMap);
		} catch (Exception e) {
			// Only the message and stack trace are copied; the original exception is not kept as
			// the cause.
			RuntimeException re = new RuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
		OLogger.justlog(OLogger.INFO,
				"EXITING METHOD: PhaseOneOperator::run(String sohPath, PatchObject[] patchList)");
	}

	/**
	 * Applies one patch group inside a single CAS branch, bracketed by begin and end on opKey.
	 */
	private void casRun(String sohPath, OPatchPatchKey opKey, PatchObject[] patchList, boolean endflag) {
		CASFileServices cas = new CASFileServices();
		//store files names and path that need to be removed after we apply all patches
		Map<Path, String> remove = new HashMap<Path, String>();
		// used for storage customized action added files and removed files
		List<SparseCopyContext> sccs = new ArrayList<SparseCopyContext>();
		// store application dirs which have not been visited yet
		Set<String> appDirNames = OPatchEnv.getApplicationWorkingDirectory().keySet();
		// This is a copy, so removing visited directories does not change the environment's
		// working-directory map.
		Set<String> leftAppDirs = new HashSet<String>(appDirNames);
		// used for storage patch infos
		List<String> patchInfo = new LinkedList<String>();
		for (PatchObject p : patchList) {
			patchInfo.add((new OPatchPatchKey(p, getKeyPostfix())).toString());
		}
		// patch unique id ---> customized action results
		Map<String, ICustomizedActionResults> map = new HashMap<String, ICustomizedActionResults>();
		try {
			OLogger.justlog(OLogger.INFO,
					MessageFormat.format("CAS beginPatchBranch with patchkey \"{0}\". \n", opKey.toString()));
			cas.begin(opKey);
			for (PatchObject p : patchList) {
				// do pre-actions firstly, then separate application dirs using
				// left application dirs
				ICustomizedActionResults preResults = runSparseAction(sohPath, p, sccs, true, leftAppDirs);
				addToRemoveList(preResults, remove);
				map.put(p.getPatchUniqID(), preResults);
				for (Object appDir : p.getApplicationDirs()) {
					leftAppDirs.remove((String) appDir);
				}
			}
			OLogger.justlog(OLogger.INFO, MessageFormat.format("Modifying system on \"{0}\"... \n", sohPath));
			// Removals from modify are merged with the pre-action removals; when two entries share
			// a path, the later one wins.
			Map<Path, String> modifyResults = modify(sohPath, patchList);
			for (Map.Entry<Path, String> entry : modifyResults.entrySet())
				remove.put(entry.getKey(), entry.getValue());
			for (PatchObject p : patchList) {
				// Post-actions run after modify and pass a null set of left directories.
				ICustomizedActionResults postResults = runSparseAction(sohPath, p, sccs, false, null);
				addToRemoveList(postResults, remove);
				ICustomizedActionResults preResults = map.get(p.getPatchUniqID());
				List<String> addedFiles = new ArrayList<String>();
				List<String> removedFiles = new ArrayList<String>();
				if (preResults != null)
					addedFiles = preResults.getAddedFiles();
				if (postResults != null)
					removedFiles = postResults.getRemoveFiles();
				// The pre result stored earlier is replaced by a combined result: files added from
				// pre-actions and files removed by post-actions.
				CustomizedActionResults actionResults = new CustomizedActionResults(addedFiles, removedFiles);
				map.put(p.getPatchUniqID(), actionResults);
			}
			// Update IOCMemento
			if (IOC.INSTANCE.isInventoryConverted()) {
				List<IIOCPatch> iocPatchList = IOCHelper.convertPatchObjectToIOCPatch(patchList);
				OneOffEntry[] pi = new OneOffEntry[patchList.length];
				for (int i = 0; i < patchList.length; i++) {
					pi[i] = patchList[i].toOneOffEntry(OPatchEnv.getOracleHome());
				}
				OPatchSessionHelper.getCopyFileVerForPi(pi);
				NApplyDataSerializer serializer = new NApplyDataSerializer();
				// The file-version map is read from fv_oh.txt in the prerequisite result location
				// for the Oracle home.
				Map<String, String> m_fv_oh = new HashMap<>(
						serializer.deserializeFileVersion(OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "fv_oh.txt"));
				cas.updateIOCMemento(opKey, iocPatchList, new HashSet<>(), m_fv_oh);
			}
			OLogger.justlog(OLogger.INFO, "A list of files to be removed in original OH is: " + remove);
			OLogger.justlog(OLogger.INFO, MessageFormat.format("CAS endPatchBranch with patchkey \"{0}\". \n", opKey.toString()));
			// The removal map and endflag are handed to CAS when the branch closes.
			cas.end(opKey, remove, endflag);
			OLogger.justlog(OLogger.INFO, MessageFormat.format("CAS save patchinfo with memento \"{0}\". \n", opKey.toString()));
			cas.savePatchInfo(opKey.toString(), patchInfo);
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.setStackTrace(e.getStackTrace());
			throw re;
		}
		// This is reached only when the branch completes without error.
		OPatchEnv.addMSIDCustomResults(map);
	}

	/**
	 * Keys are paths built from each name string; duplicate paths keep one entry.
	 */
	private void addToRemoveList(ICustomizedActionResults results, Map<Path, String> remove) {
		if (results != null) {
			List<String> removeList = results.getRemoveFiles();
			for (String removeFile : removeList) {
				//map the path of each file to be removed to its name
				Path removePath = WrapperFactory.getNioServiceWrapper().getPath(removeFile);
				remove.put(removePath, removeFile);
			}
		}
	}

	/**
	 * When flag is true, pre-actions run with the left directories; when false, post-actions run.
	 * The chosen action must be non-null.
	 */
	private ICustomizedActionResults runSparseAction(String sohPath, PatchObject p, List<SparseCopyContext> sccs,
			boolean flag, Set<String> leftAppDirs) {
		ICustomizedActions customizedAction = null;
		if (flag) {
			customizedAction = p.getPreCustomizedAction(sccs, sohPath, leftAppDirs);
		} else {
			customizedAction = p.getPostCustomizedAction(sccs, sohPath);
		}
		ICustomizedActionResults results = customizedAction.run();
		return results;
	}

	/**
	 * 
	 * @param sohPath
	 *            The path to the Shadow Oracle Home
	 * @param patchList
	 *            The patch list to be applied
	 * @return map of paths of files to be removed to their names
	 */
	protected abstract Map<Path, String> modify(String sohPath, PatchObject[] patchList) throws Exception;

	/**
	 * Filter patch list relative to current patch
	 * 
	 * @param patch
	 *            Patch for which input patch list needs to be built
	 * @param patchList
	 *            Input patch list
	 */
	protected abstract PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList);

	/**
	 * Filter patch list relative to current patch
	 * 
	 * @param patch
	 *            Patch for which input patch list needs to be built
	 * @param patchList
	 *            Input patch list
	 */
	protected abstract List<PatchObject> getScriptsSavePatchList(PatchObject patch, PatchObject[] patchList);	

	protected abstract String getPrefix();

	protected abstract String getKeyPostfix();

	/**
	 * The mode suffix that distinguishes SDK runs from CLI runs in saved data.
	 */
	protected String getPostfix() {
		if (OPatchEnv.isOPatchSDKMode())
			return "SDK";
		else
			return "CLI";
	}

	protected void save(String prefix, String postfix, Map<OPatchPatchKey, PatchObject[]> patchMap) throws IOException {
		OLogger.justlog(OLogger.INFO, "Saving patch keys and custom scripts..");
		InitScriptPatchActions inits = new InitScriptPatchActions();
		InitReadMePatchActions initrms = new InitReadMePatchActions();
		MakePatchActions makes = new MakePatchActions();
		PreScriptPatchActions pres = new PreScriptPatchActions();
		PreReadMePatchActions prerms = new PreReadMePatchActions();
		PostScriptPatchActions posts = new PostScriptPatchActions();
		PostReadMePatchActions postrms =new PostReadMePatchActions();
		// Each action kind is saved separately from the same map; make actions are saved last.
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
