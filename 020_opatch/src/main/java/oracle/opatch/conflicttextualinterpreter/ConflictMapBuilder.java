/*
 * Builds a map of conflict, superset, subset and generic relations between patches by first
 * indexing which patches touch each bug and each file. The collection-based build methods fill
 * these inverted indexes from the incoming patches; Oracle Home patches are then added mostly to
 * entries that already exist. Archive members, object files and directory entries marked with a
 * trailing "!@!" are tied to related paths, so that overlaps inside containers are also found. Bug
 * overlaps are classified first, and the file pass that follows reads the relations already
 * recorded, using patch-level checks and CBCC to drop overlaps that are not real conflicts. The
 * builder is a lazily created singleton whose indexes persist between calls and are rebuilt only
 * when a different patch collection object is passed.
 */
package oracle.opatch.conflicttextualinterpreter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.opatch.CopyAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.conflicttextualinterpreter.NPatchRelationDefinition.RelationDefinition;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccEngine;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccException;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccPatch;
import oracle.opatch.conflicttextualinterpreter.cbcc.CbccPatchImpl;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.patchlevel.CheckPatchLevel;
import oracle.opatch.patchlevel.FileVersion;
import oracle.opatch.patchlevel.PatchLevelRelation;

public final class ConflictMapBuilder implements IConflictMapBuilder
{
    /**
     * Shared instance handed out by getInstance; destroyObject drops it, so the next getInstance
     * call starts with empty indexes and flags.
     */
    private static IConflictMapBuilder conflictMapBuilder = null;

    /**
     * Multiplied by the patch count to size the bug index up front; for example, 3 patches give an
     * initial capacity of 192.
     */
    private final int DEFAULT_BUGS_SIZE = 64;
    private final int DEFAULT_FILES_SIZE = 512;

    /**
     * Inverted bug index from bug number to every patch that lists it; a set holding more than one
     * patch marks a shared bug.
     */
    private HashMap<String, HashSet<IPatch>> checkBugsMap;
    /**
     * Inverted file index keyed by path with any trailing "!@!" removed. It is a TreeMap so that
     * subMap ranges can be taken, and its sets are shared by reference with the two action maps
     * below.
     */
    private TreeMap<String, HashSet<IPatch>> checkFilesMap;
    /**
     * Holds the file index entries whose path contains ":", sharing the same set objects as
     * checkFilesMap.
     */
    private TreeMap<String, HashSet<IPatch>> containerActionMap;
    /**
     * Holds the file index entries whose path has no ":". collectContainerFilesMap searches this
     * map for paths with a colon, and containerActionMap for paths without one.
     */
    private TreeMap<String, HashSet<IPatch>> copyActionMap;
    /**
     * Per triplet id, the union of all patches that share at least one bug with that patch; filled
     * by buildBugsConflict.
     */
    private HashMap<String, HashSet<IPatch>> bugConflictsMap;
    /**
     * Per triplet id, the union of all patches that share at least one indexed file with that
     * patch; filled by buildFilesConflict.
     */
    private HashMap<String, HashSet<IPatch>> fileConflictMap;

    /**
     * The collection indexed last, compared by reference in initConflictMapBuilder to decide
     * whether the indexes can be reused.
     */
    private Collection<IPatch>               oldPi;

    /**
     * Set once any archive, object or class path has been tied to a related container entry.
     * Nothing in this class sets it back to false, so it stays true for later builds on this
     * instance.
     */
    private boolean container = false;
    /**
     * Set once a directory entry has been tied to a file beneath it or to an ancestor path; like
     * container, it is only ever set to true here.
     */
    private boolean dirContainer = false;

    /**
     * Get ConflictMapBuilder instance. The constructor is private.
     * 
     * @return instance
     */
    public static IConflictMapBuilder getInstance()
    {
        // Created on the first request; every later call returns the same builder together with
        // its cached indexes.
        if (conflictMapBuilder == null)
        {
            conflictMapBuilder = new ConflictMapBuilder();
        }

        return conflictMapBuilder;
    }

    /**
     * Private constructor
     */
    private ConflictMapBuilder()
    {

    }

    /**
     * For a directory entry, adds the patch to every indexed path beneath the directory and to
     * every indexed path the directory lies beneath. It then indexes the directory itself with a
     * copy of a related entry's set. Example: for dir "/oh/lib", an indexed "/oh/lib/x.so" owned
     * by P1 becomes {P1, P2} for patch P2, and "/oh/lib" is indexed with a copy of that set.
     */
    private void collectContainerDir(String file, IPatch patch)
    {
        if (!file.endsWith("!@!"))
        {
            return;
        }
        // Drops the three-character marker to get the plain directory path.
        String dir = file.substring(0, file.length() - 3);
        Set<Entry<String, HashSet<IPatch>>> filesSet = checkFilesMap.entrySet();
        Iterator<Entry<String, HashSet<IPatch>>> filesIter = filesSet.iterator();

        String newFile = "";
        // The directory's own entry is gathered here and stored only after the loop, because
        // putting a new key into the TreeMap while iterating its entry set would make the
        // fail-fast iterator throw.
        HashMap<String, HashSet<IPatch>> temp = new HashMap<String, HashSet<IPatch>>();
        while (filesIter.hasNext())
        {
            Entry<String, HashSet<IPatch>> fileEntry = filesIter.next();
            String key = fileEntry.getKey();
            // The indexed path lies below the directory. Appending the separator keeps "/oh/lib2"
            // from matching "/oh/lib".
            if ( (dir.length() != key.length()) && key.startsWith(dir + File.separator))
            {
                newFile = new String(key);
                dirContainer = true;
                checkFilesMap.get(newFile).add(patch);
                // For this branch, only the first related entry's set is copied for the directory.
                if (!temp.containsKey(dir))
                {
                    HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
                    for (IPatch tmp : checkFilesMap.get(newFile))
                    {
                        tempPatchIds.add(tmp);
                    }
                    temp.put(dir, tempPatchIds);
                }
            }
            else 
            {
                // The directory lies below an indexed path, so the patch joins that ancestor's
                // set. Taking the substring to the key's length yields exactly the key.
                if ( (dir.length() != key.length()) && dir.startsWith(key + File.separator)) 
                {
                    newFile = dir.substring(0, key.length());
                    dirContainer = true;
                    checkFilesMap.get(newFile).add(patch);
                    if (!temp.containsKey(dir))
                    {
                        HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
                        for (IPatch tmp : checkFilesMap.get(newFile))
                        {
                            tempPatchIds.add(tmp);
                        }
                        temp.put(file, tempPatchIds);
                    }
                }
            }
        }
        Set<Entry<String, HashSet<IPatch>>> tempSet = temp.entrySet();
        Iterator<Entry<String, HashSet<IPatch>>> tIter = tempSet.iterator();
        // Each collected set is copied again and stored under the unmarked directory path. It is
        // then filed in copyActionMap or containerActionMap depending on whether the path contains
        // a colon.
        while (tIter.hasNext())
        {
            Entry<String, HashSet<IPatch>> tEntry = tIter.next();
            String key = tEntry.getKey();
            HashSet<IPatch> addPatchIds = new HashSet<IPatch>();
            for (IPatch t : temp.get(key))
            {
                 addPatchIds.add(t);
            }
            checkFilesMap.put(dir, addPatchIds);
            if (! dir.contains(":")) {
                  copyActionMap.put(dir, addPatchIds);
            }
            else {
                  containerActionMap.put(dir, addPatchIds);
            }
        }
    }
    /**
     * For archives, object files, classes and Java archives only, links the path with related
     * entries in the opposite action map. A match means one path is a strict string prefix of the
     * other. The patch joins every matched entry's set, and the path's own entry is replaced by a
     * copy of the first matched set. Example: P2 adds "lib/libx.a" while containerActionMap holds
     * "lib/libx.a:foo.o" for P1; that entry becomes {P1, P2}, and "lib/libx.a" is indexed with a
     * copy of it.
     */
    private void collectContainerFilesMap(String file, IPatch patch)
    {
        if (! (file.endsWith(".a") || file.endsWith(".o") 
            || file.endsWith(".class") || file.endsWith(".jar") || file.endsWith(".ear") 
            || file.endsWith(".war")))
            {
                 return; 
            }
        boolean copyActionFile = false;
        SortedMap<String, HashSet<IPatch>> subMap;
        // A colon-free path is compared against the colon-bearing entries, and a path with a colon
        // against the colon-free ones.
        if (! file.contains(":")) {
            copyActionFile = true;
            // The range runs from the smallest key up to the path followed by the highest char
            // value. It therefore holds every key that sorts at or before the path, plus every key
            // starting with it, such as "lib/libx.a:foo.o" for "lib/libx.a"; the prefix test below
            // filters this range.
            subMap = containerActionMap.subMap("", file + '\uFFFF');
        } 
        else {
            subMap = copyActionMap.subMap("", file + '\uFFFF');
        }
        
        String newFile = "";
        boolean copyOnly = false;
        String shortString = "";
        String longString = "";
        HashMap<String, HashSet<IPatch>> temp = new HashMap<String, HashSet<IPatch>>();
        for (String key : subMap.keySet())     
        {
            // copyOnly skips a key that, like the path itself, has no colon; it is reset at the
            // end of every iteration.
            if (copyActionFile && (! key.contains(":"))) {
               copyOnly = true;
            } 
            // Keys of equal length are skipped, so a path is never linked to itself. Of the pair,
            // the shorter string must be a prefix of the longer, with no separator required.
            if ((! copyOnly) && (file.length() != key.length())) {
                if (file.length() > key.length()) 
                { 
                    shortString = key;
                    longString = file;
                }
                else {
                    shortString = file;
                    longString = key;
                }
                if (longString.startsWith(shortString))
                {
                    newFile = new String(key);
                    container = true;
                    checkFilesMap.get(newFile).add(patch);
                    // Only the first match fixes the copied set; later matches still receive the
                    // patch in their own sets.
                    if (!temp.containsKey(file))
                    {
                        HashSet<IPatch> tempPatchIds = new HashSet<IPatch>();
                        for (IPatch tmp : checkFilesMap.get(newFile))
                        {
                            tempPatchIds.add(tmp);
                        }
                        temp.put(file, tempPatchIds);
                    }
               }
            } 
            copyOnly = false;
        }    
        Set<Entry<String, HashSet<IPatch>>> tempSet = temp.entrySet();
        Iterator<Entry<String, HashSet<IPatch>>> tIter = tempSet.iterator();
        // Stored after the loop so the sorted maps are not changed structurally while subMap's
        // view is being iterated. The path's earlier entry, if any, is replaced.
        while (tIter.hasNext())
        {
            Entry<String, HashSet<IPatch>> tEntry = tIter.next();
            String key = tEntry.getKey();
            HashSet<IPatch> addPatchIds = new HashSet<IPatch>();
            for (IPatch t : temp.get(key))
            {
                 addPatchIds.add(t);
            }
            checkFilesMap.put(file, addPatchIds);
            if (! file.contains(":")) {
                copyActionMap.put(file, addPatchIds);            
            }
            else {
                containerActionMap.put(file, addPatchIds);            
            }
        }
    } 
    /**
     * Fills the bug and file indexes from one patch collection. Incoming patches (fromOH false)
     * create entries as needed. Oracle Home patches (fromOH true) join only bug entries that
     * already exist, and only file entries that exist or that the container helpers create, so
     * they add little for paths that no incoming patch touches.
     */
    private void collectBugsAndFilesMap(Collection<IPatch> pis, boolean fromOH)
    {
        for (IPatch patch: pis )
        {
            Collection<String> bugs = patch.getBugs();
            Collection<String> files = patch.getFiles();           
            for (String bug : bugs)
            {
                // A home patch sharing no bug with the incoming patches adds nothing to the bug
                // index.
                if (fromOH && checkBugsMap.containsKey(bug))
                {
                    checkBugsMap.get(bug).add(patch);
                }
                else if (! fromOH)
                {
                    if (checkBugsMap.containsKey(bug))
                    {
                        checkBugsMap.get(bug).add(patch);
                    }
                    else
                    {
                        HashSet<IPatch> belongPatchIds = new HashSet<IPatch>();
                        belongPatchIds.add(patch);
                        checkBugsMap.put(bug, belongPatchIds);
                    }
                }
            }   
            // In listing sessions, only bugs are indexed; the file loop and container linking are
            // skipped for every patch, which buildOH mirrors by skipping its file pass.
            String sessionType = OPatchEnv.getSessionType();
            if (sessionType.equals("lsinventory") || 
                sessionType.equals("lspatches") || 
                sessionType.equals("lsinv")) 
                continue;     
            for (String file : files)
            {
                String fileOrDir = "";
                if (fromOH)
                {
                    // Directory entries are indexed without their marker, so a directory and a
                    // plain entry with the same path share one set.
                    if (file.endsWith("!@!")) {
                         fileOrDir = file.substring(0, file.length() - 3);
                    }
                    else {
                         fileOrDir = file;
                    }
                    if (checkFilesMap.containsKey(fileOrDir))
                    {
                        checkFilesMap.get(fileOrDir).add(patch);
                    }
                    // Runs for every path, but collectContainerFilesMap acts only on archive,
                    // object and class suffixes, and collectContainerDir only on marked
                    // directories.
                    collectContainerFilesMap(fileOrDir, patch);
                    if (file.endsWith("!@!")) {
                        collectContainerDir(file,patch);
                    } 
                }
                else if (!fromOH)
                {
                    if (file.endsWith("!@!")) {
                         fileOrDir = file.substring(0, file.length() - 3);
                    } 
                    else 
                    {
                         fileOrDir = file;
                    } 
                    if (checkFilesMap.containsKey(fileOrDir))
                    {
                        checkFilesMap.get(fileOrDir).add(patch);
                    }
                    collectContainerFilesMap(fileOrDir, patch);
                    if(file.endsWith("!@!")) {
                        collectContainerDir(file,patch);
                    }
                    // A new entry is created only if neither the direct lookup nor the container
                    // helpers produced one. The new set is shared by reference between
                    // checkFilesMap and the matching action map.
                    if (!checkFilesMap.containsKey(fileOrDir))
                    {
                        HashSet<IPatch> belongPatchIds = new HashSet<IPatch>();
                        belongPatchIds.add(patch);
                        checkFilesMap.put(fileOrDir, belongPatchIds);
                        if (! fileOrDir.contains(":")) 
                        {
                            copyActionMap.put(fileOrDir, belongPatchIds);
                         }   
                        else {
                            containerActionMap.put(fileOrDir, belongPatchIds);
                         } 
                    }
                }
            }  
        }
    }

    /**
     * Indexes are built on first use and rebuilt only when a different collection object is
     * passed. Passing the same object again, even with changed contents, reuses the indexes and
     * the per-triplet conflict sets from the previous build.
     */
    private void initConflictMapBuilder(Collection<IPatch> pis)
    {                               
        if (oldPi == null)
        {
            // Capacities scale with the patch count; for example, 10 patches start the bug index
            // at 640 and the two conflict maps at 10.
            checkBugsMap = new HashMap<String, HashSet<IPatch>>(pis.size() * DEFAULT_BUGS_SIZE);
            checkFilesMap = new TreeMap<String, HashSet<IPatch>>();
            bugConflictsMap = new HashMap<String, HashSet<IPatch>>(pis.size());
            fileConflictMap = new HashMap<String, HashSet<IPatch>>(pis.size());
            containerActionMap = new TreeMap<String, HashSet<IPatch>> ();   
            copyActionMap = new TreeMap<String, HashSet<IPatch>> ();
            collectBugsAndFilesMap(pis, false);
        }
        else if (oldPi != pis)
        {
            // All six maps are emptied together, because the action maps share their sets with
            // checkFilesMap and the conflict maps derive from both indexes.
            checkBugsMap.clear();
            checkFilesMap.clear();
            bugConflictsMap.clear();
            fileConflictMap.clear();
            containerActionMap.clear();
            copyActionMap.clear();
            collectBugsAndFilesMap(pis, false);
        }
        oldPi = pis;
    }

    private boolean canIgnoreConflict(IPatch pi, IPatch pc)
    {
        boolean ignore = pi.getOverlaysID().contains(pc.getPatchId());
        
        if ( !ignore && pi.isComposite() )
        {
            ignore = pc.getOverlaysID().contains(pi.getPatchId());
        }
        
        if ( !ignore && pi.getPatchId().equals(pc.getPatchId()) )
        {
            ignore = true;
        }

        return ignore;
    }
    
    /**
     * For each incoming patch, unions every patch that shares one of its bugs, then classifies
     * each candidate by how the two bug lists overlap: a partial overlap becomes a bug conflict,
     * and containment becomes a superset or subset relation. The reverse relation is added here
     * only for Oracle Home candidates; incoming candidates record their own side when the outer
     * loop reaches them.
     */
    private void buildBugsConflict(Collection<IPatch> pis, ConflictMap conflictMap, boolean inter)
    {

        Iterator<IPatch> iter = pis.iterator();
        
        while (iter.hasNext())
        {
            IPatch pi = iter.next();
            String tripletId = pi.getTripletId();
            Collection<String> bugs = pi.getBugs();

            Iterator<String> bugIter = bugs.iterator();
            
            while (bugIter.hasNext())
            {
                String bug = bugIter.next();

                // Each incoming bug was indexed by initConflictMapBuilder, so the set holds pi
                // itself, and a size above one means at least one other patch shares the bug.
                HashSet<IPatch> conflictPatches = checkBugsMap.get(bug);

                if (conflictPatches.size() > 1)
                {
                    // The union is keyed by triplet id, so every bug of pi adds to one candidate
                    // set.
                    if (bugConflictsMap.containsKey(tripletId))
                    {
                        /* pi has multiple bugs, has conflicts with
                            previous bugs */
                        bugConflictsMap.get(tripletId).addAll(conflictPatches);
                    }
                    else
                    {
                        /* First conflict for pi */                        
                        bugConflictsMap.put(tripletId, 
                                new HashSet<IPatch>(checkBugsMap.get(bug)));
                    }
                }
            }

            if (bugConflictsMap.containsKey(tripletId))
            {
                HashSet<IPatch> conflictPatches = bugConflictsMap.get(tripletId);
                
                Iterator<IPatch> conflictIter = conflictPatches.iterator();
                
                while (conflictIter.hasNext())
                {
                    IPatch conflictPatch = conflictIter.next();
                    
                    if (conflictPatch == pi)
                    {
                        /* Ignore patches having conflict with themselves. */

                        continue;
                    }

                    if (pi.isComposite() && conflictPatch.isComposite())
                    {
                        /* Ignore composite patches: file or bugs information
                                is not available. */

                        continue;
                    }
                    
                    if (conflictPatch.isInOh() && conflictPatch.getPatchId().
                            equals(pi.getPatchId()))
                    {
                        /* This means:
                                (1) 'conflictPatch' is from current oracle
                                    home
                                (2) Same patch from different source location
                                    */

                        continue;
                    }      
                
                    // When CUP is supported, superset ids declared in the one-off metadata decide
                    // the pair before any bug comparison, recording a generic SUPERSET and SUBSET
                    // pair in both directions. A declared overlay in either direction means the
                    // pair is not examined further.
                    if (OPatchEnv.isCUPSupported())
                        {                            
                            if(conflictPatch.getOneOffEntry().getSupersetPatchIDs ().contains(pi.getPatchId()))
                            {    
                                conflictMap.addGenericRelation(pi, conflictPatch,
                                    RelationDefinition.SUPERSET);
                                conflictMap.addGenericRelation(conflictPatch, pi,
                                    RelationDefinition.SUBSET);
                                    
                                continue;
                            }
                            else if(pi.getOneOffEntry().getSupersetPatchIDs ().contains(conflictPatch.getPatchId()))
                            {
                                conflictMap.addGenericRelation(conflictPatch, pi,
                                    RelationDefinition.SUPERSET);
                                conflictMap.addGenericRelation(pi, conflictPatch,
                                    RelationDefinition.SUBSET);
                            
                                continue;
                            }   
                            else if (Arrays.asList(
                                conflictPatch.getOneOffEntry().getOverLayPatchIDs()).
                                    contains(pi.getPatchId())
                                || Arrays.asList(
                                     pi.getOneOffEntry().getOverLayPatchIDs()). 
                                         contains(conflictPatch.getPatchId()))
                            {
                                continue;
                            }
                        }

                    // These are the bug numbers both patches list; pi's own collection is copied
                    // so that it is not changed by retainAll.
                    Set<String> sameBugs = new HashSet<String>(pi.getBugs());
                    
                    sameBugs.retainAll(conflictPatch.getBugs());

                    int piLen = pi.getBugs().size();
                    int pcLen = conflictPatch.getBugs().size();
                    int prLen = sameBugs.size();

                    // Equal to or more than 1 conflict bug(s)
                    if (prLen > 0)
                    {

                        // Each side has bugs the other lacks. Example: pi {1,2,3} and a candidate
                        // {2,3,4} share {2,3}, and 2 is less than both 3 and 3, so the pair
                        // conflicts.
                        if ( (prLen < piLen) && (prLen < pcLen) )
                        {
                            NPatchRelations relations = conflictMap.getRelations(pi);
                            // A generic relation already recorded for the pair, such as one from
                            // the CUP metadata, is kept unchanged.
                            if (relations.isGenericRelation(conflictPatch)) 
                            {
                                continue; // do not touch the existing relationship
                            }
                            // Only some bugs conflict. (neither pi nor pc
                            // supersets or subsets of the other).
                            ArrayList<String> sameBugsArr = 
                                new ArrayList<String>(sameBugs);
                            conflictMap.addConflictRelation(pi, conflictPatch, true, sameBugsArr);

                            if (conflictPatch.isInOh())
                            {
                                conflictMap.addConflictRelation(conflictPatch, pi, true, sameBugsArr);
                            }
                        }
                        else                         
                        {                     
                            // Bugs overlap, as no bug conflict                 

                            ArrayList<String> sameBugsArr = 
                                new ArrayList<String>(sameBugs);

                            // Here the shared set equals the shorter list. For example, pi {1,2,3}
                            // and a candidate {2,3} give prLen 2, equal to pcLen, so pi is the
                            // superset. Equal lengths mean identical bug lists, and no relation is
                            // added.
                            if (piLen > pcLen)
                            {
                                // pi is superset of conflictPatch.
                                conflictMap.addSupersetRelation(pi, conflictPatch, sameBugsArr);

                                if (conflictPatch.isInOh())
                                {
                                    conflictMap.addSubsetRelation(conflictPatch, pi, sameBugsArr);
                                }
                            }
                            else if (piLen < pcLen)
                            {
                                // pi is subset of conflictPatch.
                                conflictMap.addSubsetRelation(pi, conflictPatch, sameBugsArr);

                                if (conflictPatch.isInOh())
                                {
                                    conflictMap.addSupersetRelation(conflictPatch, pi, sameBugsArr);
                                }
                            }                            
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors buildBugsConflict for files, and must run after it because it reads the bug
     * conflicts and generic relations already in the map. Shared paths are widened for container
     * and directory links, then narrowed by the CUP patch-level check. CBCC then decides whether
     * the remaining overlap is a real file conflict.
     */
    private void buildFilesConflict(Collection<IPatch> pis, ConflictMap conflictMap, boolean inter)
    {

        Iterator<IPatch> iter = pis.iterator();
        
       while (iter.hasNext())
        {
            IPatch pi = iter.next();
            String tripletId = pi.getTripletId();
            Collection<String> files = pi.getFiles();

            Iterator<String> fileIter = files.iterator();
            
            while (fileIter.hasNext())
            {
                String file = fileIter.next();

                String trueFile = "";
                // Strips the marker in the same way as indexing, so the lookup finds the entry the
                // patch was filed under.
                if (file.endsWith("!@!")) {
                    trueFile = file.substring(0, file.length() - 3);
                }
                else {
                    trueFile = file; 
                }
                HashSet<IPatch> conflictPatches = checkFilesMap.get(trueFile);

                // The set includes pi, so a size above one means another patch touches this path
                // or a path linked to it.
                if (conflictPatches.size() > 1)
                {
                    if (fileConflictMap.containsKey(tripletId))
                    {
                        /* pi has multiple files, has conflicts with
                            previous files */
                        fileConflictMap.get(tripletId).addAll(conflictPatches);
                    }
                    else
                    {
                        /* First conflict for pi */
                        fileConflictMap.put(tripletId, 
                                new HashSet<IPatch>(checkFilesMap.get(trueFile)));
                    }
                }
            }

            if (fileConflictMap.containsKey(tripletId))
            {
                HashSet<IPatch> conflictPatches = fileConflictMap.get(tripletId);
                
                Iterator<IPatch> conflictIter = conflictPatches.iterator();
                
                while (conflictIter.hasNext())
                {
                    IPatch conflictPatch = conflictIter.next();
                    
                    if (conflictPatch == pi)
                    {
                        /* Ignore patches having conflict with themselves. */
                        continue;
                    }

                    if (pi.isComposite() && conflictPatch.isComposite())
                    {
                        /* Ignore composite patches: file or bugs information
                                is not available. */
                        continue;
                    }
                    
                    // Uses the same CUP metadata shortcut as the bug pass: declared supersets
                    // record generic relations, and declared overlays skip the pair.
                    if (OPatchEnv.isCUPSupported())
                    {
                        if(conflictPatch.getOneOffEntry().getSupersetPatchIDs ().contains(pi.getPatchId()))
                        {
                            conflictMap.addGenericRelation(pi, conflictPatch,
                                RelationDefinition.SUPERSET);
                            conflictMap.addGenericRelation(conflictPatch, pi,
                                RelationDefinition.SUBSET);
                            
                            continue;
                           
                        }
                        else if(pi.getOneOffEntry().getSupersetPatchIDs ().contains(conflictPatch.getPatchId()))
                        {
                                conflictMap.addGenericRelation(conflictPatch, pi,
                                    RelationDefinition.SUPERSET);
                                conflictMap.addGenericRelation(pi, conflictPatch,
                                    RelationDefinition.SUBSET);
                                    
                                continue;
                        }   
                        else if (Arrays.asList(
                                conflictPatch.getOneOffEntry().getOverLayPatchIDs()).
                                    contains(pi.getPatchId())
                          || Arrays.asList(
                                    pi.getOneOffEntry().getOverLayPatchIDs()). 
                                        contains(conflictPatch.getPatchId()))
                              {
                                  continue;
                              }    
                    }

                    // Plain string intersection of both patches' file entries, with markers still
                    // present.
                    Set<String> sameFiles = new HashSet<String>(pi.getFiles());
                    sameFiles.retainAll(conflictPatch.getFiles());

                    // Container or directory linking during indexing means overlaps can exist
                    // between a container and its members that plain intersection misses. Marked
                    // directories in the shared set are unmarked, and each of pi's paths whose
                    // index set holds both patches is added. Object files, classes and directories
                    // are added only when some candidate path is a strict string prefix of them.
                    if (container || dirContainer) 
                    {
                        Set<String> myFiles = pi.getFiles();
                        Iterator<String> sameIter = sameFiles.iterator();
                        Set<String> needToAdd = new HashSet<String>();
                        while (sameIter.hasNext())
                        {
                            String file = sameIter.next();
                            if (file.endsWith("!@!")) {
                                String trueFile = file.substring(0, file.length() - 3);
                                // Removing through the iterator and adding afterwards avoids
                                // changing sameFiles while it is being walked.
                                sameIter.remove();
                                needToAdd.add(trueFile);
                            }
                        } 
                        if (needToAdd.size() > 0 ) {
                           sameFiles.addAll(needToAdd); 
                        }
                        Iterator<String> myIter = myFiles.iterator();
                        while (myIter.hasNext())
                        { 
                            String myFile = myIter.next();
                            String myTrueFile = "";
                            if (myFile.endsWith("!@!")) {
                                myTrueFile = myFile.substring(0, myFile.length()-3);
                            }
                            else {
                                myTrueFile = myFile;
                            }
                            Set<IPatch> myPatches = checkFilesMap.get(myTrueFile);
                            if (myPatches.contains(pi) && myPatches.contains(conflictPatch))
                            {
                                // Example: pi's "lib/libx.a:foo.o" is added when the candidate
                                // lists "lib/libx.a", which is a shorter prefix of it.
                                if (myTrueFile.endsWith(".o") || myTrueFile.endsWith(".class") || myFile.endsWith("!@!"))
                                {
                                    Iterator<String> confIter = conflictPatch.getFiles().iterator();
                                    while (confIter.hasNext())
                                    {
                                         String conflictfile = confIter.next();
                                         if (conflictfile.endsWith("!@!")) {
                                               conflictfile = conflictfile.substring(0, conflictfile.length()-3);
                                         }
                                         if (conflictfile.length() != myTrueFile.length() && myTrueFile.startsWith(conflictfile))
                                         {
                                             sameFiles.add(myTrueFile);
                                         }      
                                    }
                                }
                                else {
                                    sameFiles.add(myTrueFile);
                                }
                            }     
                        }

                    }
                    // The check mutates sameFiles, removing files with the same patch level and an
                    // accepted subtype pairing. A false result means no remaining file conflicts,
                    // so the pair is skipped.
                    if (OPatchEnv.isCUPSupported())
                    {
                        boolean conflict = checkFileVersionConflict(sameFiles, pi, conflictPatch, inter);
                        if (! conflict) {
                                continue;
                        }                       
                    }
                    int prLen = sameFiles.size();
                    
                    if (prLen > 0)
                    {
                        NPatchRelations relations = conflictMap.getRelations(pi);
                        // A generic relation already recorded for the pair is left in place, and
                        // no file relation is added.
                        if (relations.isGenericRelation(conflictPatch)) 
                        {
                            continue; // do not touch the existing relationship
                        }
                    
                        OLogger.debug("Files conflict detected. Trigger CBCC check.");

                        // CBCC runs before the bug-conflict check because a CBCC resolution also
                        // clears a bug conflict recorded earlier for this pair.
                        boolean cbccResolved = cbccCheck(sameFiles, pi, conflictPatch);
                        
                        // A bug conflict already covers this pair, so no file conflict is added;
                        // the bug conflict is removed only when CBCC resolved every shared file.
                        if (relations.isConflictOf(conflictPatch)) {
                            if (cbccResolved) {
                                OLogger.justlog(OLogger.INFO, "Bugs/files conflict detected, CBCC resolved.");
                                clearConflictRelation(conflictMap, pi, conflictPatch);
                            }
                            continue;
                        }
                        
                        // at this point, the bugs don't conflict

                        if (cbccResolved) {
                            OLogger.justlog(OLogger.INFO, "Files conflict detected, CBCC resolved.");
                            continue;
                        }
                        
                        ArrayList<String> sameFilesArr = 
                            new ArrayList<String>(sameFiles);

                        // The boolean is false for these file-based conflicts and true for the
                        // bug-based calls in buildBugsConflict.
                        conflictMap.addConflictRelation(pi, conflictPatch, false, sameFilesArr);

                        if (conflictPatch.isInOh())
                        {
                            conflictMap.addConflictRelation(conflictPatch, pi, false, sameFilesArr);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Compares each shared file's patch level in the two patches' copy actions. A file whose
     * levels compare SAME, and whose subtypes pair as update/upgrade, upgrade/update or
     * upgrade/upgrade, is not a conflict: it is removed from sameFiles, and when building against
     * the home (inter) its copy flag in pi is set. Any other outcome, including a missing copy
     * action or level, counts as a conflict and leaves the file in the set. The result is true if
     * at least one file conflicted.
     */
    private boolean checkFileVersionConflict(Set<String> sameFiles, IPatch pi, IPatch conflictPatch, boolean inter) 
    {
             
      
        Iterator<String> iter = sameFiles.iterator();
        boolean conflict= false;
        Set<String> fileSameVersion = new HashSet<String>();
        OLogger.debug("CUP_LOG: Number of overlapped files between: " +pi.getPatchId() +" and: " + conflictPatch.getPatchId() + " before checking file version: " + sameFiles.size());
        while (iter.hasNext())
        {
            String file = iter.next();                          
            CopyAction piCA = getCopyAction(pi,file);
            FileVersion piFV = null;
            if ( piCA != null ) 
            {
                  piFV = piCA.getFileVersionObject();
            }
                     
            CopyAction conflictPatchPA = getCopyAction(conflictPatch, file);
            FileVersion conflictPatchFV = null;
            if ( conflictPatchPA != null )
            {
                conflictPatchFV   = conflictPatchPA.getFileVersionObject();
            }
                    
            // Both copy actions and both patch levels must be present; otherwise the file falls to
            // the final else and counts as a conflict.
            if (piFV != null && piFV.getPl() != null && conflictPatchFV != null && conflictPatchFV.getPl() != null) 
            {
                if ( piFV.getPl().compare (conflictPatchFV.getPl())  == PatchLevelRelation.SAME )
                {                         
                     // For update in pi with upgrade in the candidate, pi's file is copied unless
                     // pi itself comes from the home.
                     if ( piFV.getPatchSubType().equalsIgnoreCase("update")  &&  conflictPatchFV.getPatchSubType().equalsIgnoreCase("upgrade")) 
                     {
                         fileSameVersion.add(file);
                         if (inter) 
                         {
                              if (!pi.isPoh())
                              {  
                                  piCA.setCopyFlagBasedOnFileVersion(true);
                                  OLogger.printlnOnLog("CUP_LOG: Pi PLO patch:" + pi.getPatchId() 
                                      + " and CUP patch:" + conflictPatch.getPatchId() 
                                      + " have overlapped file:" + file  + " with same file version:" + piFV.getPl().toString()
                                      + " . No conlfict. Do copy");
                              }
                              else {
                                  piCA.setCopyFlagBasedOnFileVersion(false); 
                                  OLogger.printlnOnLog("CUP_LOG: Poh PLO patch:" + pi.getPatchId()
                                       + " and poh CUP patch:" + conflictPatch.getPatchId() + " have overlapped file:" + file
                                      + " with same file version:" + piFV.getPl().toString()
                                      + " . No conlfict. No copy");
                              }
                           }
                      }
                      else if ( piFV.getPatchSubType().equalsIgnoreCase("upgrade")  &&  conflictPatchFV.getPatchSubType().equalsIgnoreCase("update"))
                      {  
                           // For upgrade in pi with update in the candidate, pi's file is copied
                           // only when neither patch comes from the home; in every other
                           // combination it is not copied.
                           fileSameVersion.add(file);
                           if (inter) 
                           {
                              if (!pi.isPoh() && conflictPatch.isPoh()) {
                                  piCA.setCopyFlagBasedOnFileVersion(false); 
                                  OLogger.printlnOnLog("CUP_LOG: Pi CUP patch:" + pi.getPatchId()
                                     + " and poh PLO patch:" + conflictPatch.getPatchId() 
                                     + " have overlapped file:" + file  + " with same file version:" + piFV.getPl().toString()
                                     + " . No conlfict. No copy");
                              } 
                              else if (!pi.isPoh() && !conflictPatch.isPoh()) {
                                   piCA.setCopyFlagBasedOnFileVersion(true);
                                   OLogger.printlnOnLog("CUP_LOG: Pi CUP patch:" + pi.getPatchId() 
                                     + " and pi PLO patch:" + conflictPatch.getPatchId() + " have overlapped file:" + file
                                     + " with same file version:" + piFV.getPl().toString()
                                     + " . No conlfict. Do copy(PLO file will overwrite this one later)");
                              }
                              else {
                                   piCA.setCopyFlagBasedOnFileVersion(false);
                                   OLogger.printlnOnLog("CUP_LOG: Poh CUP patch:" + pi.getPatchId()
                                     + " and poh PLO patch:" + conflictPatch.getPatchId() + " have overlapped file:" + file
                                     + " with same file version:" + piFV.getPl().toString()
                                     + " . No conlfict. No copy");
                              }
                           }
                      }
                      else if (piFV.getPatchSubType().equalsIgnoreCase("upgrade") && conflictPatchFV.getPatchSubType().equalsIgnoreCase("upgrade") )
                      {
                           // For two same-level upgrade files, the OPatchEnv registry of copied
                           // files lets only the first patch processed copy the file.
                           fileSameVersion.add(file);
                           if (inter) 
                           {
                               if (OPatchEnv.isFileAlreadyCopied(file)) 
                               {
                                    piCA.setCopyFlagBasedOnFileVersion(false);
                                    OLogger.printlnOnLog("CUP_LOG: CUP patch:" + pi.getPatchId() 
                                        + " and other CUP patch:" + conflictPatch.getPatchId() + " have overlapped file:" + file
                                        + " with same file version:" + piFV.getPl().toString()
                                        + " . No conlfict. No copy(Already copied");        
                               }
                               else {
                                   piCA.setCopyFlagBasedOnFileVersion(true);
                                   OPatchEnv.addFileAlreadyCopied(file);
                                   OLogger.printlnOnLog("CUP_LOG: CUP patch:" + pi.getPatchId()
                                         + " and other CUP patch:" + conflictPatch.getPatchId()
                                         + " have overlapped file:" + file
                                         + " with same file version:" + piFV.getPl().toString()
                                         + " . No conlfict. Doo copy(Copy one time");
                               }   
                           }
                       }
                       else
                       {
                           // A same-level file with any other subtype pairing, such as update with
                           // update, stays a conflict.
                           conflict = true;
                           OLogger.printlnOnLog("CUP_LOG: Patch:" + pi.getPatchId() + " and other patch:" + conflictPatch.getPatchId() + " have overlapped file:"  + file 
                                + " with same file version:" + piFV.getPl().toString() + " but it's still a file conflict (like both PLO have overlapped file with same file version");
                              
                       }
                }
                else 
                {
                    // The levels differ, so the overlap is a conflict whatever the subtypes are.
                    conflict = true;
                    OLogger.printlnOnLog("CUP_LOG: Patch:" + pi.getPatchId()  + " and other patch:" + conflictPatch.getPatchId() 
                                + " have overlapped file:" + file + " with different file version:" + piFV.getPl().toString() 
                                + " and " + conflictPatchFV.getPl().toString() + " and it's a file conflict");
                } 
        
            }
            else {
                       
                conflict = true;
            }
        } 
        // Removal waits until after the loop so that the iterator over sameFiles is not disturbed.
        sameFiles.removeAll(fileSameVersion); 
        OLogger.debug("CUP_LOG: Number of overlapped files after checking file version: " + sameFiles.size());
        return conflict;
    }  

    /**
     * Finds a patch's copy action for a file by rebuilding each action's full path from the Oracle
     * home, the relative path and the copy name, joined with the separator and compared ignoring
     * case. For example, home "/u01/oh", path "lib" and name "libx.so" give "/u01/oh/lib/libx.so".
     * Returns the first match, or null when the patch is null or no component copies the file.
     */
    private CopyAction getCopyAction(IPatch patch, String file) 
    {
       CopyAction result = null;
       if (patch != null) 
       {
            PatchComponent[] compArray = patch.getOneOffEntry().getAllComponents();
            for (PatchComponent c : compArray) 
            {
                List copyList = c.getCopyList();
                for (Object o : copyList) 
                {
                    // The copy list is raw, so each element is cast to CopyAction.
                    CopyAction ca = (CopyAction) o;
                    String fillPathName = OPatchEnv.getOracleHome()
                        + File.separator + ca.getPath() + File.separator
                        + ca.getCopyName();
                    if (file.equalsIgnoreCase(fillPathName))
                    {
                        return ca;
                    }   
                }
            }
        }
        return result;
    }
    /**
     * Not implemented.
     */
    public IConflictMap build(String mapFile)
    {
        return null;
    }

    /**
     * Not implemented.
     */
    public void generate(String mapFile, IConflictMap map)
    {
    }

    /**
     * Builds the map with IPatch objects of PSU/thin patch.
     * 
     * @param pis
     *            Collection of patches
     * @return an IConflictMap instance, which maintains all patches with their
     *              relationship information.
     */
    public IConflictMap build(Collection<IPatch> pis)
    {
       // Patch levels among the incoming patches are checked before any index is built.
       if (OPatchEnv.isCUPSupported())
       {
           CheckPatchLevel checkPL = new CheckPatchLevel(pis, null);
           //Check patch level
           checkPL.checkBetweenPi();
       }

        ConflictMap conflictMap = new ConflictMap(pis);

        // Indexing must precede both passes, since they read checkBugsMap and checkFilesMap.
        initConflictMapBuilder(pis);

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();

        // An empty list is passed for the home patches because none take part in this variant.
        builderUtil.selectBetterPatchAgainstOH(pis, 
                new ArrayList<IPatch>(), conflictMap);
        builderUtil = null;
        
        // Bugs are classified first because the file pass consults the conflict and generic
        // relations recorded here; inter is false, so no copy flags are set.
        buildBugsConflict(pis, conflictMap, false);

        buildFilesConflict(pis, conflictMap, false);

        //Reduction when relationships are among psu and subpatches of psu
       conflictMap.collectRelationsToTopLevelPSU();

        // Marks the map as built without Oracle Home patches.
        conflictMap.setPohExist(false);

        return conflictMap;
    }

    /**
     * Builds the map with IPatch objects of PSU/thin patch and the patches 
     * installed in the Oracle Home.
     * 
     * @param pis
     *            Collection of patches
     * @param pohs
     *            Collection of patches in Oracle Home
     * @return an IConflictMap instance, which maintains all patches with their
     *              relationship information.
     */
    public IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs)
    {
       // Patch levels are checked between the incoming patches and the home patches before
       // indexing.
       if (OPatchEnv.isCUPSupported())
       {
           CheckPatchLevel checkPL = new CheckPatchLevel(pis, pohs);
           checkPL.checkBetweenPiAndPoh();
       }
       
        // Subset patches known to the home conflict map are wrapped in new Patch objects built
        // from their one-off entries and appended to pohs, which changes the caller's collection.
        // Each wrapper is mapped to its superset patches for buildInactiveRelations.
        OracleHomeConflictMap instance = OracleHomeConflictMap.getInstance();
        Map<IPatch, Collection<IPatch>> inactivePatchesMap = new HashMap<IPatch, Collection<IPatch>>();
        if (instance != null) {
               for(IPatch inactivePatch : instance.getSubsetIPatches()){
                      IPatch patch = new Patch(inactivePatch.getOneOffEntry(),true);
                      inactivePatchesMap.put(patch, instance.getSupersetPatches(inactivePatch));
                      pohs.add(patch);
               }
        }
                    
        // Created after the inactive wrappers were appended, so the map covers them too.
        ConflictMap conflictMap = new ConflictMap(pis, pohs);

        // Incoming patches must be indexed before the home patches, which mostly join only entries
        // that already exist.
        initConflictMapBuilder(pis);

        collectBugsAndFilesMap(pohs, true);

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();

        builderUtil.selectBetterPatchAgainstOH(pis, pohs, conflictMap);
        builderUtil = null;
        
        // Here inter is true, so the CUP version check also sets copy flags on the incoming
        // patches' copy actions.
        buildBugsConflict(pis, conflictMap, true);

        // Files conflict should be done after bug.
        buildFilesConflict(pis, conflictMap, true);

        // Runs after both passes, adding the inactive subset and superset links on top of the
        // computed relations.
        buildInactiveRelations(inactivePatchesMap, pohs, conflictMap);

        //Reduction when relationships are among psu and subpatches of psu
        conflictMap.collectRelationsToTopLevelPSU();

        conflictMap.setPohExist(true);
        
        return conflictMap;
    }

    /**
     * Builds the map with IPatch objects of PSU, patchset and patches 
     * installed in the Oracle Home.
     * 
     * @param pohs
     *            Collection of patches
     * @return an IConflictMap instance, which maintains all patches with their
     *              relationship information.
     */
    public IConflictMap buildOH(Collection<IPatch> pohs)
    {
       if (OPatchEnv.isCUPSupported())
       {
           CheckPatchLevel checkPL = new CheckPatchLevel(null, pohs);
           checkPL.checkBetweenPoh();
       }

        // Top-level PSUs found below are collected here for the final PSU-to-PSU relation step.
        ArrayList<IPatch> psus = new ArrayList<IPatch>();

        ConflictMapBuilderUtil builderUtil = new ConflictMapBuilderUtil();

        HashMap<String, IPatch> pohMap = new HashMap<String, IPatch>(
                pohs.size());
                
        // Add embedded fixes in PSU patches to IPatch List
        builderUtil.addSubPatchToPSU(pohs, pohMap);

        // Build overlay and prerequisite relationship among PSU patches
        builderUtil.buildOverlayAndPrereqRelation(pohs, pohMap);

        Collection<IPatch> subPatchList = new ArrayList<IPatch>();

        // Each top-level PSU absorbs its sub-patches' bugs and files into its own collections, so
        // the PSU alone represents them in the indexes.
        for (IPatch poh : pohs)
        {
            if (poh.isTopLevelPSU())
            {
                /* PAtches with subpatches are PSUs*/
                psus.add(poh);

                for (IPatch subPatch : poh.getSubPatches())
                {
                    poh.getBugs().addAll(subPatch.getBugs());
                    poh.getFiles().addAll(subPatch.getFiles());

                    subPatchList.add(subPatch);
                }
            }
        }

        // Sub-patches are removed after the loop, so they are not compared on their own and pohs
        // is not changed while it is iterated.
        pohs.removeAll(subPatchList);

        ConflictMap conflictMap = new ConflictMap(pohs);

        // Indexes the reduced list, in which the PSUs already carry their sub-patches' bugs and
        // files.
        initConflictMapBuilder(pohs);

        buildBugsConflict(pohs, conflictMap, false);

        // Files conflict should be done after bug.
        String sessionType = OPatchEnv.getSessionType();
                // Listing sessions never indexed files, so the file index has no entries for the
                // file pass to look up; that pass is skipped.
                if (sessionType.equals("lsinventory") || 
                        sessionType.equals("lspatches") || 
                        sessionType.equals("lsinv")) 
                {
                        ;
                }     
                else {
        buildFilesConflict(pohs, conflictMap, false);
                }

        if (psus.size() >= 2)
        {
            // A two-element array is only the minimum size; toArray allocates a larger one when
            // there are more PSUs, so every PSU is passed.
            IPatch[] psusArray = new IPatch[2];

            psusArray = psus.toArray(psusArray);

            CompositePatchCategorizer.buildPSURelation(psusArray, conflictMap);
        }
        
        return conflictMap;
    }
    
    /**
     * Links each inactive patch to every home patch whose id matches one of its superset patches,
     * adding subset and superset relations in both directions with empty shared lists. Matching is
     * by patch id, so the wrappers created in build are tied to the entries in pohs rather than to
     * the objects the home map returned.
     */
    private void buildInactiveRelations(Map<IPatch, Collection<IPatch>> inactivePatchesMap, 
                                                                          Collection<IPatch> pohs, ConflictMap conflictMap){
           for(IPatch inactivePatch : inactivePatchesMap.keySet()){
               for(IPatch supersetPatch : inactivePatchesMap.get(inactivePatch)){
               for(IPatch poh : pohs){
                  if(poh.getPatchId().equals(supersetPatch.getPatchId())){
                         conflictMap.addSubsetRelation(inactivePatch , poh, new ArrayList<String>(), true);
                         conflictMap.addSupersetRelation(poh, inactivePatch, new ArrayList<String>(), true);
                  }
               }
               }
           }
    }
    
    /**
     * Drops the shared instance; the next getInstance call creates a fresh builder whose indexes
     * are rebuilt on its first build.
     */
    public static void destroyObject()
    {
        if (conflictMapBuilder != null)
        {
            conflictMapBuilder = null;
        }
    }

    /**
     * Returns true only when CBCC resolves every shared file for the pair; the first CbccException
     * stops the loop and yields false. Both patches are cast to Patch because CbccPatchImpl is
     * built from that class, and callers pass only non-empty sets.
     */
    private boolean cbccCheck(Set<String> sameFiles, IPatch p1, IPatch p2)
    {
        CbccPatch cbccPatch1 = new CbccPatchImpl((Patch) p1);
        CbccPatch cbccPatch2 = new CbccPatchImpl((Patch) p2);
        try
        {
            CbccEngine cbccEngine = CbccEngine.getInstance();
            Iterator<String> iter = sameFiles.iterator();
            while (iter.hasNext())
            {
                String samefile = iter.next();
                cbccEngine.resolve(samefile, cbccPatch1, cbccPatch2);
            }
            return true;

        }
        catch (CbccException e)
        {
            OLogger.debug("CBCC cannot resolve: " + e.getMessage());
            return false;
        }

    }
    
    /**
     * Re-checks the relation before clearing it, so nothing happens when no conflict is recorded
     * for pi against conflictPatch.
     */
    private void clearConflictRelation(ConflictMap conflictMap, IPatch pi, IPatch conflictPatch) {
        NPatchRelations relations = conflictMap.getRelations(pi);
        if (relations.isConflictOf(conflictPatch)) {           
            OLogger.debug("Clear the conflict between (" + pi.getPatchId() + ") and (" + conflictPatch.getPatchId() + ")");
            conflictMap.clearConflictRelation(pi, conflictPatch);
        }
    }
    
}
