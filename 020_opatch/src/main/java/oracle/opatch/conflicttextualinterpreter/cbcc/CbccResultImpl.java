/*
 * Holds the files that CbccEngine.resolve accepted, each mapped to the set of patch objects that
 * share it. Queries turn shadow paths into real paths before looking up the map, and
 * getResolvedBackupForRollbackPaths uses the stored patches to find another patch's rollback
 * backup for a file.
 */
package oracle.opatch.conflicttextualinterpreter.cbcc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;

public class CbccResultImpl implements CbccResult
{

    /**
     * Keyed by file name; each value set is created on the first add and grown by update, so a key
     * never maps to an empty set.
     */
    private Map<String, HashSet<PatchObject>> solvedFileMap;

    public CbccResultImpl() {
        solvedFileMap = new HashMap();
    }
    
    public Set<PatchObject> getCbccResolvedPatch(String filename) 
        throws CbccException
    {
        String realFilename = convertFileFromShadowToReal(filename);
        if (hasResolvedSameFile(realFilename)) {
            // Returns the stored set itself, so changes made by the caller alter this result.
            return solvedFileMap.get(realFilename);
        }
        
        return null;
    }
    
    public boolean hasResolvedSameFile(String filename) 
        throws CbccException
    {
        String realFilename = convertFileFromShadowToReal(filename);
        
        return solvedFileMap.containsKey(realFilename);
    }
    
    /**
     * Adding the same file again for an equal patch object leaves the set unchanged.
     */
    public void add(PatchObject pObj, String filename) {
        if (solvedFileMap.containsKey(filename)) {
            update(pObj, filename);
            return;
        }
        
        HashSet<PatchObject> patchObjects = new HashSet();
        patchObjects.add(pObj);
        solvedFileMap.put(filename, patchObjects);
    }
    
    /**
     * Returns {backup directory path string, owning PatchObject} for the first patch other than
     * selfPatchId whose rollback directory exists; the choice among several follows HashSet
     * iteration order. Returns null when the file is unresolved, no other patch has the directory,
     * or a lookup fails.
     */
    public Object[] getResolvedBackupForRollbackPaths(String filename, String selfPatchId) {
        OLogger.justlog(OLogger.INFO, "getResolvedBackupForRollbackPaths - file: " + filename);
        Object[] result = new Object[2];
        try {
          Set<PatchObject> pObjs = getCbccResolvedPatch(filename);
          if (pObjs == null) {
              return null;
          }
          for (PatchObject pObj : pObjs) {
              if (pObj.getPatchID().compareTo(selfPatchId) == 0)  { 
                  continue;
              }
              
              Path psBackupPath = Paths.get(pObj.getRollbackFilesDirectoryPath());
              if (Files.exists(psBackupPath) && Files.isDirectory(psBackupPath) )
              {
                OLogger.justlog(OLogger.INFO, "Found backupForRollback location: " + psBackupPath.toString()
                                  + ") from patch("+ pObj.getPatchID() + ")");
                
                result[0] = psBackupPath.toString(); // for using to rollback
                result[1] = pObj; // patch to use to rollback
                return result; // found it. 
              }
              
          } 
          return null;
        } catch (CbccException e) {
          return null;
        }
    }
    
    public String toString() {
        Set<Map.Entry<String, HashSet<PatchObject>>> entries = solvedFileMap.entrySet();
        StringBuffer buf = new StringBuffer();
        for (Map.Entry<String, HashSet<PatchObject>> entry : entries) {
            buf.append("(common_file) " + entry.getKey() + " -> [");
            HashSet<PatchObject> patches = entry.getValue();
            for (PatchObject patch : patches) {
                buf.append(patch.getPatchID() + " ");
            }
            buf.append("]\n");
        }
        return buf.toString();
    }
    
    private void update(PatchObject pObj, String filename) {
        HashSet<PatchObject> pObjs = solvedFileMap.get(filename);
        pObjs.add(pObj);
    }
    
    /**
     * replaceAll treats each pattern as a regular expression, so each dot matches any character;
     * for example a/.cas/CLI/b becomes a/b.
     */
    private String convertFileFromShadowToReal(String shadowFilename) {
      String removeCLI = shadowFilename.replaceAll(".cas/CLI/", "");
      return removeCLI.replaceAll(".cas/SDK/", "");
    }
}
