/*
 * Keeps, for each patch key and in insertion order, the array of non-binary actions to run, and
 * stores the whole map with Java serialization so a later step can load and run it. save first
 * fills the map through build, which asks the subclass's getAction for each patch and drops null
 * or really-empty actions, then writes it to the file named by the subclass. load merges a saved
 * map back in.
 */
package oracle.opatch.twophase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.PatchObject;
import oracle.opatch.cas.OPatchPatchKey;
import oracle.opatch.wrappers.WrapperFactory;

public abstract class PatchActions extends LinkedHashMap<OPatchPatchKey, INonBinaryPatchAction[]> implements Serializable{ 
	

	private static final long serialVersionUID = -1060340034891786050L;


	/**
	 * The key must be present, since get returns null otherwise. Actions run in array order, and
	 * the first failure stops the rest, rethrown unchecked with its message and stack trace.
	 */
	public void run(final OPatchPatchKey key) {
		INonBinaryPatchAction[] pre = get(key);
		for (INonBinaryPatchAction act : pre) {
			try {
				act.run();
			} catch (Exception e) {
				RuntimeException re = new RuntimeException(e.getMessage());
				re.setStackTrace(e.getStackTrace());
				throw re;
			}
		}
	}
	
	/**
	 * Returns true as soon as any key maps to a non-empty array; an empty map gives false.
	 */
	public boolean hasAnyActions() {
		for (OPatchPatchKey key : keySet()) {
			INonBinaryPatchAction[] pre = get(key);
			if (pre.length != 0)
				return true;
		}
		return false;
	}
	
	//serialize to folder/prefix
	public void save(String prefix, String postfix, Map<OPatchPatchKey, PatchObject[]> patchMap) throws IOException {
		build(patchMap);
		String fileName = getFileName(prefix, postfix);
	      FileOutputStream f_out =  new FileOutputStream(fileName);
	      ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
	      obj_out.writeObject ( this );

	      f_out.close();
	}
	
	//deserialize from folder/prefix
	public void load(String prefix, String postfix) throws IOException, ClassNotFoundException {
		String fileName = getFileName(prefix, postfix);
		// A missing file leaves the map unchanged, so loading is optional; putAll overwrites keys
		// already present.
		if (!isExist(fileName))
			return;
		
	      FileInputStream f_in =  new FileInputStream(fileName);
	      ObjectInputStream obj_in = new ObjectInputStream (f_in);
	      Object obj = obj_in.readObject();

	      putAll((PatchActions)obj);
	      f_in.close();
	}
	
	
	public abstract INonBinaryPatchAction getAction(final PatchObject patch);
	
	public abstract String getFileName(String prefix, String postfix);

	/**
	 * PatchActions contains PreReadMeAction and PreScriptAction:
	 * keyed by PatchObjClass+ListOfActions
	 * @param patchMap
	 */	
	protected void build(Map<OPatchPatchKey, PatchObject[]> patchMap) {
		for (OPatchPatchKey key : patchMap.keySet()) {
			PatchObject[] listOfPatches = patchMap.get(key);
			INonBinaryPatchAction[] pres = getActions(listOfPatches); 
			put(key, pres);
		}
	}

	private INonBinaryPatchAction[] getActions(PatchObject[] patches) {
		List<INonBinaryPatchAction> actions = new ArrayList<INonBinaryPatchAction>();
		for(PatchObject p : patches) {
			INonBinaryPatchAction action = getAction(p);
			if (action != null && !action.isRealEmpty()) {
				actions.add(action);
			}
		}
		
		INonBinaryPatchAction[] res = new INonBinaryPatchAction[actions.size()];
		actions.toArray(res);
		return res;
	}

	private boolean isExist(String file) {
        Path f = WrapperFactory.getNioServiceWrapper().getPath(file);
        // An empty file name counts as absent.
        return Files.exists(f) && !file.isEmpty();
    }
}
