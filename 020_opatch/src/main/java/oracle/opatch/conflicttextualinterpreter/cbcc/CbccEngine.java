/*
 * Decides whether a file touched by two patches can be treated as resolved instead of conflicting,
 * and records each accepted file. resolve runs the checks in order: both patches CBCC-enabled,
 * equal checksums for the file, and the same file set for every bug the patches share for it.
 * Accepted files go into one CbccResult owned by the single shared engine, so results accumulate
 * across resolve calls and hasCbccResolved reads them back.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.opatch.PatchObject;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.opatchlogger.OLogger;

/**
 * 
 * This class does a number of functions including the checking - whether two patches are
 * cbcc-enabled, whether a file has the same content, and has same fileset. It then, resolving
 * the common identical files between two patches .
 * 
 */
public class CbccEngine implements Cbcc {

    /**
     * Created lazily by getInstance; the private constructor means every caller shares this engine
     * and its result.
     */
    private static CbccEngine engine = null;
    /**
     * Grows with each successful resolve; nothing in this class clears it.
     */
    private CbccResult result = new CbccResultImpl();

    public static CbccEngine getInstance() {
        if (engine == null) {
            engine = new CbccEngine(null);
        }
        return engine;
    }

    private CbccEngine(ConflictMapBuilder conflictMapBuilder) {
    }

    /**
     * A null patch counts as not enabled rather than raising an error.
     */
    public boolean checkCbccPatch(CbccPatch patch) {
        return (patch != null && patch.isCbccEnabled());
    }

    /**
     * Stops at the first failing patch; an empty list returns true.
     */
    public boolean checkCbccPatches(List<CbccPatch> patches) {
        for (CbccPatch patch : patches) {
            if (!checkCbccPatch(patch)) {
                return false;
            }
        }
        OLogger.debug("Patches are cbcc-enabled.");
        return true;
    }

    /**
     * Checks enablement before touching the file map, since CbccPatchImpl leaves the map null for
     * patches that are not enabled.
     */
    public boolean checkCbccPatch(String filename, CbccPatch patch) {
        if (patch == null || ! patch.isCbccEnabled()) {
            return false; // this is isCbccPatch check
        }
        FileMapping fileMap = patch.getFilesMap();
        return fileMap.hasFile(filename);
    }

    public boolean checkCbccPatches(String filename, List<CbccPatch> patches) {
        for (CbccPatch patch : patches) {
            if (! checkCbccPatch(filename, patch)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A checksum missing in either patch counts as different content, and compareTo returning 0
     * means the two strings are equal.
     */
    public boolean checkSameContent(String filename, CbccPatch p1, CbccPatch p2) 
    {
        OLogger.debug("CheckSameContent() - file: " + filename + 
                      " in Patch (" + p1.getPatchId() + ") and (" + p2.getPatchId() + ")");
        String checksumInP1 = p1.getChecksum(filename);
        String checksumInP2 = p2.getChecksum(filename);
        
        if (checksumInP1 == null || checksumInP2 == null) {
          OLogger.debug("Null checksum: " + checksumInP1 + ", " + checksumInP2);
          return false;
        }
        
        if (checksumInP1.compareTo(checksumInP2) == 0 ) {
            OLogger.debug("same content: " + checksumInP1);
            return true;
        }
        
        OLogger.debug("Different content: " + checksumInP1 + 
                          " != " + checksumInP2);
        return false;
    }
    
    /**
     * Checking - whether a bug has the same fileset.
     * <br> - each bug common to both patches must have the same fileset in both patches.
     * @throws CbccNoOpException if the patches share no bug for the file
     * @throws CbccException
     */
    public boolean checkSameFileSet(String filename, CbccPatch p1, CbccPatch p2) 
        throws CbccException 
    {
        OLogger.debug("checkSameFileSet() - file: " + filename + 
                          " in Patch (" + p1.getPatchId() + ") and (" + p2.getPatchId() + ")");
        
        // Copies the lists so retainAll does not change those the patches hand back; for example
        // p1 bugs [A, B] and p2 bugs [B, C] leave [B].
        List<String> p1Bugs = new ArrayList(p1.getBugs(filename));
        List<String> p2Bugs = new ArrayList(p2.getBugs(filename));
        
        p1Bugs.retainAll(p2Bugs);
        if (p1Bugs.isEmpty()) {
            OLogger.debug("No same bug in patches.");
            // resolve catches this type and still records the file as resolved.
            throw new CbccNoOpException("Different Bugs. No-op");
        }
        
        for (String bug : p1Bugs) {
            // Takes the bug's file set as p1 records it and asks p2 to match it; the first
            // mismatch returns false.
            Set<String> fileSet = p1.getFilesMap().getUnresolvedSymbolFiles(bug);
            try {
                if (p2.hasSameFileSet(bug, fileSet)) {
                    OLogger.debug("Bug ("+ bug + ") in patches has same fileset.");
                } else {
                    OLogger.debug("Not same fileset for bug (" + bug + ")");
                    return false;
                }
            } catch (CbccException e) {
                OLogger.debug(e.getMessage());
                OLogger.debug("No same bug in patches.");
                // Rethrown as a plain CbccException, not CbccNoOpException, so resolve propagates
                // it and records nothing.
                throw new CbccException("No-op");
            }
        }
        
        return true;
    }
    
    /**
     * A lookup error is logged and reported as not resolved.
     */
    public boolean hasCbccResolved(String filename) {
        try {
            return result.hasResolvedSameFile(filename);
        } catch (CbccException e) {
            OLogger.debug(e.getMessage());
            return false;
        }
    }
    
    public CbccResult getResult()
    {
      return result;
    }

    /**
   * resolving common file between 2 patches.
   * On success the file is recorded in the CBCC result for both patches;
   * otherwise a CbccException is thrown.
   * @throws CbccException
   */
    public void resolve(String commonFile, CbccPatch cbccP1, CbccPatch cbccP2) 
        throws CbccException
    {
        OLogger.justlog(OLogger.INFO, "Common File: " + commonFile +
                            ", in patch (" + cbccP1.getPatchId() + ") and (" + cbccP2.getPatchId() + ")");

        List<CbccPatch> patches = new ArrayList<CbccPatch>();
        patches.add(cbccP1); patches.add(cbccP2);
        
        // Runs before the checksum and file-set checks so they never reach a patch whose file map
        // is null.
        boolean allCbccPatches = checkCbccPatches(patches);
        if (! allCbccPatches) {
            OLogger.justlog(OLogger.INFO, "Not all patches are cbcc enabled");
            throw new CbccException("Not all patches are cbcc enabled");
        }
        
        boolean sameContent = checkSameContent(commonFile, cbccP1, cbccP2);
        if (! sameContent) {
            OLogger.justlog(OLogger.INFO, "Not same content file");
            throw new CbccException("Not same content file");
        }
        
        // A no-op outcome, where the patches share no bug for the file, is swallowed and the file
        // is still recorded; false or any other CbccException ends resolve before anything is
        // added.
        try {
        boolean sameFileset = checkSameFileSet(commonFile, cbccP1, cbccP2);
        if (! sameFileset) {
            OLogger.debug("Bugs have different files set");
            throw new CbccException("Bugs have different files set");
        }
        } catch (CbccNoOpException e) {} // nothing to do  
        catch (CbccException ex) {
            throw ex; // because bugs in each patch have different files
        } 
        
        // Stores the name as passed, while lookups in CbccResultImpl strip shadow segments from
        // the queried name first.
        result.add(cbccP1.getPatch().getOneOffEntry().getPatchObject(), commonFile);
        result.add(cbccP2.getPatch().getOneOffEntry().getPatchObject(), commonFile);
        
                
        OLogger.justlog(OLogger.INFO, result.toString());
    
        
        return;
    }
    
    
    /**
     * Expects the home path and the patch location; with any other argument count it prints usage
     * and exits with status 0.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Require:  <abs-path-oracle-home>  <abs-path-patch-location");
            System.exit(0);
        }
        
        String oracleHomePath = args[0];
        String patchLocation  = args[1];
        boolean inOH = false;
        
        try {
            PatchObject patchObj = PatchObject.getInstance(patchLocation);
            Patch patch = new Patch(patchObj.toOneOffEntry(oracleHomePath), inOH);
            // Wraps the patch so toString reports its CBCC state and file map.
            CbccPatch cbccPatch = new CbccPatchImpl(patch);
            System.out.println("CBCC Patch: " + cbccPatch.toString());
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
      }
    }
    
}
