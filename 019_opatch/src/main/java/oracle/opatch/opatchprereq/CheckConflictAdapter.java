package oracle.opatch.opatchprereq;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CopyAction;
import oracle.opatch.DeleteJarAction;
import oracle.opatch.JarAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchingModel;
import oracle.opatch.conflicttextualinterpreter.AutoWeightConflictResolutionPlanner;
import oracle.opatch.conflicttextualinterpreter.Configuration;
import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictMap;
import oracle.opatch.conflicttextualinterpreter.IConflictMapBuilder;
import oracle.opatch.conflicttextualinterpreter.IConflictResolutionPlanner;
import oracle.opatch.conflicttextualinterpreter.INPatchPlan;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.IntraConflictException;
import oracle.opatch.conflicttextualinterpreter.InvalidPSUTrainException;
import oracle.opatch.conflicttextualinterpreter.MergePatch;
import oracle.opatch.conflicttextualinterpreter.MoreThanTwoPSUTrainException;
import oracle.opatch.conflicttextualinterpreter.MultiCompositeException;
import oracle.opatch.conflicttextualinterpreter.NPatchRelation;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.conflicttextualinterpreter.NoNeedListParser;
import oracle.opatch.conflicttextualinterpreter.Patch;
import oracle.opatch.conflicttextualinterpreter.PrereqNotExistException;
import oracle.opatch.conflicttextualinterpreter.SubsetOverlaySupersetException;
import oracle.opatch.cup.CUPFileHandler;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.dbpkgAction;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.oarAction;
import oracle.opatch.opatchactions.onewaycopyAction;
import oracle.opatch.opatchactions.sharedlibraryAction;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.ConflictType;
import oracle.opatch.opatchprereq.ConflictMatrixOutput.PatchType;
import oracle.opatch.opatchsdk.OPatchAnalysisReport;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public final class CheckConflictAdapter
{
    /**
     * Holds the user-facing text for the latest failure. `checkConflictCore` clears it with
     * `setLength(0)` before writing a planner exception, a dependency report or a merge report.
     * `getPrereqErrorMessage`, `getPrereqResult` and the detail methods read it back, and the
     * detail methods copy it into the output only for the failure codes they list.
     */
    private StringBuffer buffer = new StringBuffer(4096);
    /**
     * Starts at `PASSED` and is assigned only inside `checkConflictCore`, on a planner exception
     * or when the plan has conflicted patches. A later run that passes does not write it back to
     * `PASSED`.
     */
    private StatusCode   code = StatusCode.PASSED;
    /**
     * Replaced by `plan.getNotNeededPatches()` each time the planner succeeds. If the planner
     * throws, it keeps its previous contents, which is an empty list on a fresh adapter.
     * `checkConflictAgainstOHWithDetailCore` feeds it to `NoNeedListParser` and scans its
     * conflicts with home patches.
     */
    private Collection<IPatch> notNeeds = new ArrayList<IPatch>();
    /**
     * Receives the parent entry of the source patch of each skip-conflict relation reported by
     * `NoNeedListParser`, so for a sub-patch it is the enclosing patch that is recorded.
     */
    private HashSet<OneOffEntry> skipConflicts = new HashSet<OneOffEntry>();
    /**
     * Unlike `skipConflicts`, this receives the source entry itself rather than its parent, for
     * each relation that is skipped because it conflicts with a composite in the home.
     */
    private HashSet<OneOffEntry> skipConflictsToComposite = new HashSet<OneOffEntry>();
    /**
     * Filled from the original conflict map with the source of every duplicate relation and of
     * every worse relation. The "not needed but conflicting with the home" pass near the end of
     * the detail core uses it to leave these patches out.
     */
    private HashSet<OneOffEntry> notNeedDuplicates = new HashSet<OneOffEntry>();
    /**
     * Source entries of relations that `NoNeedListParser` reports as subsets of the home's patches
     * taken together. These get a report entry but no matrix cell.
     */
    private HashSet<OneOffEntry> subsetOfBigPoh = new HashSet<OneOffEntry>();
    /**
     * Entries from the plan's auto-rollback list whose `IPatch` reports `isSubSetOfBigPi()`.
     */
    private HashSet<OneOffEntry> subsetOfBigPi  = new HashSet<OneOffEntry>();
    
    /**
     * A set of patches that cannot be installed because an overriding
     * cumulative patch bundle is already installed in the OracleHome.
     */
    private HashSet<OneOffEntry> subsetPSUTrain = new HashSet<OneOffEntry>();
    
    /**
     * Set to true by `checkConflictCore` when any patch in the freshly built map has at least one
     * superset relation. Nothing in this class sets it back to false.
     */
    private boolean supersetFlag = false;
   /**
    * Outcome of the last check. `PASSED` is the initial value. `CONFLICT` comes from an
    * intra-conflict exception or from plain conflicts. The `*_DEPENDENTS_FAIL` and
    * `ROLLBACK_COMPOSITE_FAIL` codes come from the planner's dependent map. `MULTI_COMPOSITES`,
    * `INVALID_PSU_RELATION`, `SUBSET_OVERLAY_SUPERSET` and `PREREQ_OVERLAY_CYCLE` come from
    * planner exceptions. `NEED_MERGE_PATCH` comes from the merge-patch list.
    */
   public static enum StatusCode
    {
        PASSED, 
        CONFLICT, 
        APPLY_DEPENDENTS_FAIL, 
        ROLLBACK_DEPENDENTS_FAIL,
        ROLLBACK_COMPOSITE_FAIL,
        MULTI_COMPOSITES,
        PREREQ_OVERLAY_CYCLE,
        INVALID_PSU_RELATION,
        NEED_MERGE_PATCH,
        SUBSET_OVERLAY_SUPERSET;
    }
    
    /**
     * Each getter below returns a new list built from the backing set, so callers can change the
     * result without touching the adapter. Order follows `HashSet` iteration and is not stable.
     */
    public ArrayList<OneOffEntry> getSubsetOfBigPoh()
    {
        return new ArrayList<OneOffEntry>(subsetOfBigPoh);
    }
    
    public ArrayList<OneOffEntry> getSubsetOfBigPi()
    {
        return new ArrayList<OneOffEntry> (subsetOfBigPi);
    }
    
    /**
     * Return a list of patches that cannot be installed because an overriding
     * cumulative patch bundle is already installed in the OracleHome.
     */
    public ArrayList<OneOffEntry> getSubsetPSUTrain() 
    {
    	return new ArrayList<OneOffEntry>(subsetPSUTrain);
    }
    
    public StatusCode getStatusCode()
    {
        return code;
    }

    public boolean hasSupersetFlag()
    {
        return supersetFlag;
    }

    /**
     * True only for plain conflicts. Dependency, composite, PSU and merge failures give `false`
     * here even though the check result is `FAILED`.
     */
    public boolean isConflictStatusCode()
    {
        return code == StatusCode.CONFLICT;
    }
    
    /**
     * Besides identical patches, this list holds patches the original map marks as worse than
     * another, because both loops in the detail core add to `notNeedDuplicates`.
     */
    public ArrayList<OneOffEntry> getDuplicates()
    {
        return new ArrayList<OneOffEntry>(notNeedDuplicates);
    }
    
    public ArrayList<OneOffEntry> getSkipConflicts()
    {
       return new ArrayList<OneOffEntry>(skipConflicts);
    }

    public ArrayList<OneOffEntry> getSkipConflictToComposite()
    {
        return new ArrayList<OneOffEntry>(skipConflictsToComposite);
    }
    
    public String getPrereqErrorMessage()
    {
        return buffer.toString();
    }
    
    /**
     * Wraps the current `buffer` text as the only detail of a new result. No execute status is set
     * here.
     */
    public PrereqResult getPrereqResult()
    {
        PrereqResult result = new PrereqResult();
        result.addDetail(buffer.toString());
        return result;
    }
    
    /**
     * Check whether or not the patches in set <code>piOneOffs</code>
     * have other patches conflict in the same set, or this set has 
     * self inconsistency.
     * 
     * @param oracleHome The target to be checked
     * @param piOneOffs The patches to be checked
     * @return output The check conflict output
     */
    public ConflictOutput checkConflictAmongPatches(String oracleHome, 
                                                    OneOffEntry[] piOneOffs)
    {
        OLogger.justlog(OLogger.INFO, "Running prereq checkConflictAmongPatches" );
        // The flags `isInOH`, `isPoh` and `skipMissingComp` are all false, so every patch is
        // treated as one to be applied and its actions are read directly from the entry.
        Collection<IPatch> pis = convertOneOffEntryToIPatch(piOneOffs, 
                                                            false, false, false,
                                                            oracleHome);
        ConflictOutput output = new ConflictOutput();
        
        // The empty home list and `againstOH = false` make the core call `builder.build(pis)`, so
        // only relations among the given patches are considered.
        checkConflictCore(oracleHome, pis, new ArrayList<IPatch>(), output, false);
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAmongPatches" );    
        return output; 
    }
    
    public ConflictMatrixOutput checkConflictAmongPatchesWithDetail(
                                                   String oracleHome, 
                                                   OneOffEntry[] piOneOffs)
    { 
        OLogger.justlog(OLogger.INFO, "Running prereq checkConflictAmongPatchesWithDetail" );    
        StringBuffer buff = new StringBuffer(4096);
        buff.append("CheckConflictAdapter::checkConflictAmongPatchesWithDetail()");
        OLogger.debug(buff);
        int len = piOneOffs.length;
        // The matrix is square, `len` by `len`: row `i` and column `j` both index `piOneOffs`.
        ConflictMatrixOutput resObj = new ConflictMatrixOutput(len, len);
        Collection<IPatch> pis = convertOneOffEntryToIPatch(piOneOffs, 
                                                            false, false, false,
                                                            oracleHome);
        
        // The status the core decides is saved here and written back just before returning. The
        // matrix-filling calls in between therefore cannot change the reported result.
        IConflictResolutionPlanner planner = checkConflictCore(oracleHome, pis, 
                                                    new ArrayList<IPatch>(),
                                                    resObj, false);
        PrereqResult.ExecuteStatus es = resObj.getResult();
        IConflictMap omap = planner.getFinalConflictMap();
        // The same array is passed as both the row and the column source, so the composite matrix
        // compares the applied patches only with each other.
        createCompositeMatrixOutput(piOneOffs, piOneOffs, planner.getOrginalConflictMap(), resObj);
        
        // Maps each entry to its array index so relation endpoints can be turned into cells. Every
        // endpoint must be one of `piOneOffs`: the `intValue()` calls below unbox the lookup
        // without a null check.
        HashMap<OneOffEntry, Integer> pos = new HashMap<OneOffEntry, Integer>(len);
        for ( int i=0; i<len; i++ )
        {
            pos.put(piOneOffs[i], i);
        }
        // Fills every cell with its row and column patch ID and type before any relation is added.
        // Cells with no relation still name both patches. Composite members are typed `SUBPATCH`
        // here.
        for ( int i=0; i<len; i++ )    
            for ( int j=0; j<len; j++ )
            {
                resObj.setRowPatchID(i, j, piOneOffs[i].getID()); 
                resObj.setColumnPatchID(i, j, piOneOffs[j].getID());
                resObj.setRowPatchType(i, j, piOneOffs[i].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
                resObj.setColumnPatchType(i, j, piOneOffs[j].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
            }
        
        // Conflicts come from the final map, after planning. A relation whose definition shares
        // bugs is recorded as a bug conflict with those bug IDs. Otherwise it is a generic
        // conflict listing the shared files.
        Collection<IPatch> tpis = omap.getPi();
        for ( IPatch pi : tpis )
        {
            NPatchRelations relations = omap.getRelations(pi);
            Collection<NPatchRelation> conflicts = relations.getSingleConflicts();
            for ( NPatchRelation rel : conflicts ) 
            {
                
                int m = pos.get(rel.from().getOneOffEntry()).intValue();   
                int n = pos.get(rel.to().getOneOffEntry()).intValue();
                resObj.setColumnPatchID(m, n, rel.to().getPatchId());
                resObj.setRowPatchID(m, n, rel.from().getPatchId());
                if ( rel.getDef().getBugs().size() > 0 )
                {
                    Collection<String> sameStuff = rel.getDef().getBugs();
                    resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                             ConflictType.BUG_CONFLICT);    
                }
                else  
                {      
                  Collection<String> sameStuff = rel.getDef().getFiles();
                  resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                          ConflictType.GENERIC_CONFLICT);     
                }
            }
        }
        
        // Duplicate, superset and subset relations are read from the original map built before
        // planning, not from the final map used for conflicts.
        omap = planner.getOrginalConflictMap();
        tpis = omap.getPi();
        for ( IPatch pi : tpis )
        {
            NPatchRelations relations = omap.getRelations(pi);
            Collection<NPatchRelation> duplicates = relations.getDuplicates();
            for ( NPatchRelation rel : duplicates ) 
            {       
                int m = pos.get(rel.from().getOneOffEntry()).intValue();  
                int n = pos.get(rel.to().getOneOffEntry()).intValue();
                
                resObj.setRowPatchID(m, n, rel.from().getPatchId());
                resObj.setColumnPatchID(m, n, rel.to().getPatchId());  
              
                // Looks up the same two positions as `m` and `n` above and marks the cell as an
                // identical patch. Unlike the superset and subset cells, no item list is attached.
                resObj.setConflictType(pos.get(rel.from().getOneOffEntry()).intValue(),
                                    pos.get(rel.to().getOneOffEntry()).intValue(),
                                    ConflictType.IDENTICAL_PATCH);
             }
            
            Collection<NPatchRelation> supersets = relations.getSingleSupersets();
            for ( NPatchRelation rel : supersets ) 
            {  
                int m = pos.get(rel.from().getOneOffEntry()).intValue();
                int n = pos.get(rel.to().getOneOffEntry()).intValue();
                
                Collection<String> sameStuff = rel.getDef().getBugs();
                resObj.setRowPatchID(m, n, rel.from().getPatchId());
                resObj.setColumnPatchID(m, n, rel.to().getPatchId());
                resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUPERSET);     
            }
            
            Collection<NPatchRelation> subsets = relations.getSingleSubsets();
            for ( NPatchRelation rel : subsets ) 
            {  
                int m = pos.get(rel.from().getOneOffEntry()).intValue();
                int n = pos.get(rel.to().getOneOffEntry()).intValue();
                
                Collection<String> sameStuff = rel.getDef().getBugs();
                resObj.setRowPatchID(m, n, rel.from().getPatchId());
                resObj.setColumnPatchID(m, n, rel.to().getPatchId());
                resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUBSET);       
            }   
        }

        // Only these failure codes copy `buffer` into the detail. A plain `CONFLICT`, the rollback
        // codes and `NEED_MERGE_PATCH` leave the detail without this text in the among-patches
        // variant.
        if (code == StatusCode.APPLY_DEPENDENTS_FAIL || 
            code == StatusCode.MULTI_COMPOSITES || 
            code == StatusCode.PREREQ_OVERLAY_CYCLE ||
            code == StatusCode.INVALID_PSU_RELATION ||
            code == StatusCode.SUBSET_OVERLAY_SUPERSET)
            resObj.addDetail(buffer.toString());
        
        resObj.setResult(es);
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAmongPatchesWithDetail" );    
        return resObj;
    }
    
    /**
     * Check whether or not the patches in set <code>piOneOffs</code>  
     * to be applied has conflict with patches in OracleHome.
     * 
     * @param oracleHome The target to be checked
     * @param piOneOffs The patches to be checked
     * @param pohOneOffs The patches in OracleHome
     * @return The check conflict output
     */
    public ConflictOutput checkConflictAgainstOH(String oracleHome, 
                                                 OneOffEntry[] piOneOffs, 
                                                 OneOffEntry[] pohOneOffs)
    {
        OLogger.justlog(OLogger.INFO, "Running prereq checkConflictAgainstOH");
        ConflictMatrixOutput resObj = null;
        //Skip for snowball patching model
        if(OPatchEnv.isSnowBall())
        {
            // The matrix output also serves as a `ConflictOutput`. It is returned passing without
            // converting any patches or touching this adapter's code, buffer or sets.
            resObj = new ConflictMatrixOutput();
            resObj.setResult(PrereqResult.ExecuteStatus.PASSED);       
            String msg = "For snowball patching model, skip checkConflictAgainstOH \n.";
            resObj.addDetail(msg);
            StringBuffer buff = new StringBuffer();
            OLogger.debug(buff.append(msg));
            return resObj;
        }
        Collection<IPatch> pis = convertOneOffEntryToIPatch(piOneOffs, 
                                                            false, false, false, 
                                                            oracleHome);
        // Home patches are converted with `isInOH` and `isPoh` both true. The core then calls
        // `builder.build(pis, pohs)`, so relations can point from a patch being applied to an
        // installed one.
        Collection<IPatch> pohs = convertOneOffEntryToIPatch(pohOneOffs, 
                                                             true, true, false,  
                                                             oracleHome);
        ConflictOutput output = new ConflictOutput();
        checkConflictCore(oracleHome, pis, pohs, output, true);
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAgainstOH");
        return output;
    }
    
    public ConflictMatrixOutput checkConflictAgainstOHWithDetail(
                                                String oracleHome, 
                                                OneOffEntry[] piOneOffs, 
                                                OneOffEntry[] pohOneOffs)
    {   
        OLogger.justlog(OLogger.INFO, " Running prereq checkConflictAgainstOHWithDetail");
        StringBuffer buff = new StringBuffer(4096);
        buff.append("CheckConflictAdapter::checkConflictAgainstOHWithDetail()");
        OLogger.debug(buff);
        // Rows are the patches being applied. Columns are those same patches followed by the home
        // patches: column `j < piLen` is `piOneOffs[j]` and column `j >= piLen` is `pohOneOffs[j -
        // piLen]`.
        ConflictMatrixOutput resObj = new ConflictMatrixOutput(piOneOffs.length,
                piOneOffs.length+pohOneOffs.length);
        
        Collection<IPatch> pis = convertOneOffEntryToIPatch(piOneOffs, false, false, false,
                                                            oracleHome);
        Collection<IPatch> pohs = convertOneOffEntryToIPatch(pohOneOffs, true, true, false,   
                                                             oracleHome);
        IConflictResolutionPlanner planner = checkConflictCore(oracleHome, pis, pohs,
                                                               resObj, true); 
        // The result is saved and written back after the detail core, as in the among-patches
        // variant.
        PrereqResult.ExecuteStatus es = resObj.getResult();
        checkConflictAgainstOHWithDetailCore(piOneOffs, pohOneOffs, planner, resObj);
        
        resObj.setResult(es);
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAgainstOHWithDetail");
        return resObj;   
    }

    /**
     * Same as `checkConflictAgainstOH`, except that `skipMissingComp = true` makes conversion take
     * each patch's actions from `PrereqAPI.getPatchActionsForPresentComponents`. Actions for
     * components absent from the home then add no files. This variant does not check for the
     * snowball model.
     */
    public ConflictOutput checkConflictAgainstOHSkipMissingComps(
                                                   String oracleHome, 
                                                   OneOffEntry[] piOneOffs, 
                                                   OneOffEntry[] pohOneOffs)
    {   
        OLogger.justlog(OLogger.INFO, "Running prereq checkConflictAgainstOHSkipMissingComps");
        Collection<IPatch> pis = convertOneOffEntryToIPatch(piOneOffs, 
                                                            false, false, true,  
                                                            oracleHome); 
        Collection<IPatch> pohs = convertOneOffEntryToIPatch(pohOneOffs, 
                                                             true, true, true,
                                                             oracleHome);
        ConflictOutput output = new ConflictOutput();
        checkConflictCore(oracleHome, pis, pohs, output, true); 
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAgainstOHSkipMissingComps"); 
        return output;
    }
    
    public ConflictMatrixOutput checkConflictAgainstOHWithDetailSkipMissingComps(
                                                String oracleHome, 
                                                OneOffEntry[] piOneOffs, 
                                                OneOffEntry[] pohOneOffs)
    {
        OLogger.justlog(OLogger.INFO, "Running prereq checkConflictAgainstOHWithDetailSkipMissingComps");
        StringBuffer buff = new StringBuffer(4096);
        buff.append("CheckConflictAdapter::checkConflictAgainstOHWithDetail()");
        OLogger.debug(buff);
        ConflictMatrixOutput resObj = 
                new ConflictMatrixOutput(piOneOffs.length, piOneOffs.length+pohOneOffs.length);
        
        Collection<IPatch> pis =    
                     convertOneOffEntryToIPatch(piOneOffs, false, false, true, oracleHome);   
        Collection<IPatch> pohs = 
                     convertOneOffEntryToIPatch(pohOneOffs, true, true, true, oracleHome);
        IConflictResolutionPlanner planner = checkConflictCore(oracleHome, pis, pohs,  
                                                               resObj, true); 
        PrereqResult.ExecuteStatus es = resObj.getResult();
        checkConflictAgainstOHWithDetailCore(piOneOffs, pohOneOffs, planner,  
                                             resObj);
        
        resObj.setResult(es);
        OLogger.justlog(OLogger.INFO, "Finished checking prereq checkConflictAgainstOHWIthDetailSkipMissingComps");
        return resObj;
    }
    
    
    /**
     * Fills the against-home matrix, which the caller has created with `piLen` rows and `piLen +
     * pohLen` columns, from the planner's final and original maps. It also records not-needed
     * patches in this adapter's sets and in the session report. The `notNeeds` collection set by
     * the preceding `checkConflictCore` call drives the second half.
     */
    private void checkConflictAgainstOHWithDetailCore(OneOffEntry[] piOneOffs,
                             OneOffEntry[] pohOneOffs, IConflictResolutionPlanner planner,
                             ConflictMatrixOutput resObj)  
    {   
        IConflictMap omap = planner.getFinalConflictMap();
        createCompositeMatrixOutput(piOneOffs, pohOneOffs, planner.getOrginalConflictMap(), resObj);
        int piLen = piOneOffs.length;
        int pohLen = pohOneOffs.length;
        // `piPos` holds 0 to `piLen - 1`, and `pohPos` is shifted by `piLen` to line up with the
        // matrix columns. For example, with 3 patches to apply and 2 installed, `pohOneOffs[0]`
        // maps to 3 and `pohOneOffs[1]` to 4.
        HashMap<OneOffEntry, Integer> piPos = new HashMap<OneOffEntry, Integer>(piLen);
        HashMap<OneOffEntry, Integer> pohPos = new HashMap<OneOffEntry, Integer>(pohLen);
        for ( int i=0; i<piLen; i++ )
        {
            piPos.put(piOneOffs[i], i);
        }
        for ( int i=0; i<pohLen; i++ )
        {
            pohPos.put(pohOneOffs[i], i+piLen);      
        }
        
        // Pre-fills every row with IDs and types: first against the other patches being applied,
        // then against each home patch at the shifted column.
        for ( int i=0; i<piLen; i++ )    
        {
            for ( int j=0; j<piLen; j++ )
            {
                resObj.setRowPatchID(i, j, piOneOffs[i].getID()); 
                resObj.setColumnPatchID(i, j, piOneOffs[j].getID());
                resObj.setRowPatchType(i, j, piOneOffs[i].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
                resObj.setColumnPatchType(i, j, piOneOffs[j].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
            }
            for ( int j=piLen; j<piLen+pohLen; j++ )
            {            
                resObj.setRowPatchID(i, j, piOneOffs[i].getID());    
                resObj.setColumnPatchID(i, j, pohOneOffs[j-piLen].getID());
                resObj.setRowPatchType(i, j, piOneOffs[i].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
                resObj.setColumnPatchType(i, j, pohOneOffs[j-piLen].getIsComposite() ?  PatchType.SUBPATCH : PatchType.ONEOFF);
            }
        }
        Collection<IPatch> tpis = omap.getPi();
        for ( IPatch pi : tpis )
        {
            NPatchRelations relations = omap.getRelations(pi);
            Collection<NPatchRelation> conflicts = relations.getSingleConflicts();
            
            for ( NPatchRelation rel : conflicts ) 
            {   
                // Rows exist only for patches being applied, so the source is always looked up in
                // `piPos`. The target's map is chosen by `isInOh()`. Either lookup is null when
                // the endpoint is not one of the given entries, for example a sub-patch, and such
                // relations are skipped.
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());     
                
                if ( m!=null && n !=null )
                { 
                    if ( rel.getDef().getBugs().size() > 0 )
                    {         
                        Collection<String> sameStuff = rel.getDef().getBugs();
                        resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                               ConflictType.BUG_CONFLICT);   
                    } 
                    else 
                    {   
                        Collection<String> sameStuff = rel.getDef().getFiles();
                        resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                               ConflictType.GENERIC_CONFLICT);   
                    }
                }    
            }
        }
        omap = planner.getOrginalConflictMap();    
        tpis = omap.getPi();
        for ( IPatch pi : tpis )
        {
            NPatchRelations relations = omap.getRelations(pi);
            Collection<NPatchRelation> duplicates = relations.getDuplicates();
            for ( NPatchRelation rel : duplicates ) 
            {       
                // The source is recorded as not needed before the position check, so it lands in
                // `notNeedDuplicates` even when it has no cell in the matrix.
                this.notNeedDuplicates.add(rel.from().getOneOffEntry());  
                
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());
                if ( m==null || n==null )
                {     
                    continue; 
                } 
             
                resObj.setConflictType(m, n, ConflictType.IDENTICAL_PATCH);    
            }
           	
            // Supersets and subsets from the original map get cells with the shared bug IDs.
            // Unlike the duplicate and worse loops below, they add nothing to `notNeedDuplicates`.
            Collection<NPatchRelation> supersets = relations.getSingleSupersets();
            for ( NPatchRelation rel : supersets ) 
            {   
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());
                if ( m==null || n==null )
                {     
                    continue; 
                }    
                Collection<String> sameStuff = rel.getDef().getBugs();
                resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUPERSET);
            }
            
            Collection<NPatchRelation> subsets = relations.getSingleSubsets();
            for ( NPatchRelation rel : subsets ) 
            {   
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());
                
                if ( m==null || n==null )
                {     
                    continue; 
                } 
                
                Collection<String> sameStuff = rel.getDef().getBugs();
                resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUBSET);                                           
            }
            
            Collection<NPatchRelation> worses = relations.getWorses();
            for ( NPatchRelation rel : worses ) 
            {   
                // A patch the original map marks as worse than another is also treated as not
                // needed and goes into `notNeedDuplicates` before the position check.
                this.notNeedDuplicates.add(rel.from().getOneOffEntry());
                
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());
                
                if ( m==null || n==null )
                {     
                    continue; 
                } 
                            
                resObj.setConflictType(m, n, ConflictType.WORSER_PATCH);    

             }
            
            // Better relations only mark the cell. The patch on the other side is not recorded
            // anywhere in this loop.
            Collection<NPatchRelation> betters = relations.getBetters();
            for ( NPatchRelation rel : betters ) 
            {   
                Integer m = piPos.get(rel.from().getOneOffEntry());   
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());
                
                if ( m==null || n==null )
                {     
                    continue; 
                } 
                            
                resObj.setConflictType(m, n, ConflictType.BETTER_PATCH);    
            }
                             
        }
        omap = planner.getOrginalConflictMap();

        //add No Need List
        NoNeedListParser noNeedParser = new NoNeedListParser(notNeeds, omap);
        // Collects the parent entries on both sides of each skipped conflict. At the end they are
        // merged with the output's existing list of patches to be merged.
        HashSet<OneOffEntry> notNeedConflicts = new HashSet<OneOffEntry>();
        
        //Case 1: Conflict with a patch that is superset of current patch(P3 is superset of P2)
        Collection<NoNeedListParser.NoNeedReason> noNeedReasons = noNeedParser.getNoNeedBysubSet();
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> subsets = r.getRelations();
            for ( NPatchRelation rel : subsets ) 
            {   
                // Both endpoints may be home patches here, so each side picks `pohPos` or `piPos`
                // by its own `isInOh()` flag.
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());

                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                if ( m==null || n==null )
                {
                    continue;
                }

                Collection<String> sameStuff = rel.getDef().getBugs();
                resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUBSET);

                // The message names only the source patch, which is the one found to be a subset.
                // It is attached to that patch in the session report with a `PASSED` result and a
                // `SKIP` status, so one report entry is written per relation.
                StringBuilder message = new StringBuilder();
                message.append("OPatch found that the following patch(es) are not required.").append("\n");
                message.append("They are either subset of the patches in Oracle Home (or) subset of the patches in the given list:").append("\n");

                message.append(" [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);

                // The matrix has rows only for patches being applied. The mirrored superset cell
                // from the target's side can therefore be written only when the target is one of
                // them, not when it is in the home.
                if ( !rel.to().isInOh() )
                {
                    resObj.add(n, m, sameStuff.toArray(new String[sameStuff.size()]),
                         ConflictType.BUG_SUPERSET);    
                }

            }
        }

        //Case 2: Conflict with a patch that is worser than the current patch(P3 is worser patch than P2)
        noNeedReasons = noNeedParser.getNoNeedByWorse();
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> worses = r.getRelations();
            for ( NPatchRelation rel : worses )
            {
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());

                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                if ( m==null || n==null )
                {
                    continue;
                }

                // The source is the worse patch. A `BETTER_PATCH` cell is mirrored on the target's
                // row below, under the same rule as the superset mirror.
                resObj.setConflictType(m, n, ConflictType.WORSER_PATCH);

                StringBuilder message = new StringBuilder();
                message.append("OPatch found that the following patch(es) are not required.").append("\n");
                message.append("The following patch(es) are worser patches with patches installed in the Oracle Home:").append("\n");
                message.append(" [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);

                if ( !rel.to().isInOh() )
                {
                    resObj.setConflictType(n, m, ConflictType.BETTER_PATCH);
                }
            }
        }

        // Case 3: Duplicates of patches already installed in the Oracle Home
        noNeedReasons = noNeedParser.getNoNeedByDuplicate();
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> duplicates = r.getRelations();
            for ( NPatchRelation rel : duplicates )
            {
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());

                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                if ( m==null || n==null )
                {
                    continue;
                }

                // Duplicates get only the identical-patch mark and a report entry, with no
                // mirrored cell.
                resObj.setConflictType(m, n, ConflictType.IDENTICAL_PATCH);

                StringBuilder message = new StringBuilder();
                message.append("OPatch found that the following patch(es) are not required.").append("\n");
                message.append("The following patch(es) are duplicate patches with patches installed in the Oracle Home:").append("\n");
                message.append(" [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }

        //add conflicts to skip files and dirs
        noNeedReasons = noNeedParser.getNoNeedBySkipConflict();
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> conflicts = r.getRelations();
            for ( NPatchRelation rel : conflicts ) 
            {
                // For skipped conflicts, the report entry and the set updates happen before the
                // null check on positions. Every skipped relation is therefore reported, even when
                // it has no matrix cell.
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());

                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                notNeedConflicts.add(rel.from().getParent().getOneOffEntry());
                notNeedConflicts.add(rel.to().getParent().getOneOffEntry());
                
                // Only the source's parent goes into `skipConflicts`. Both parents are added to
                // `notNeedConflicts` above.
                this.skipConflicts.add(rel.from().getParent().getOneOffEntry());

                StringBuilder message = new StringBuilder();
                message.append("OPatch found that the following patch(es) are not required.").append("\n");
                message.append("Conflict detected and skipped:").append("\n");
                message.append(" [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);

                if ( m==null || n==null )
                {
                    continue;
                }

                if ( rel.getDef().getBugs().size() > 0 )
                {
                    Collection<String> sameStuff = rel.getDef().getBugs();
                    resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                                 ConflictType.BUG_CONFLICT);
                }
                else
                {
                    Collection<String> sameStuff = rel.getDef().getFiles();
                    resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                                  ConflictType.GENERIC_CONFLICT);
                }
            }
        }
        noNeedReasons = noNeedParser.getNoNeedBySkipConflictToCompositePatch();
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> conflicts = r.getRelations();
            for ( NPatchRelation rel : conflicts )
            {
                // Handles conflicts skipped because of a composite in the home. Both parents join
                // `notNeedConflicts`, and the source entry itself is recorded in
                // `skipConflictsToComposite`.
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());

                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                notNeedConflicts.add(rel.from().getParent().getOneOffEntry());
                notNeedConflicts.add(rel.to().getParent().getOneOffEntry());

                this.skipConflictsToComposite.add(rel.from().getOneOffEntry());

                if ( m==null || n==null )
                {
                    continue;
                }

                if ( rel.getDef().getBugs().size() > 0 )
                {
                    Collection<String> sameStuff = rel.getDef().getBugs();
                    resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                                 ConflictType.BUG_CONFLICT);
                }
                else
                {
                    Collection<String> sameStuff = rel.getDef().getFiles();
                    resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                                  ConflictType.GENERIC_CONFLICT);
                }

                // Here the message names the target patch, but the report entry is filed under the
                // source patch's ID. This report entry is written only when both positions
                // resolve, because it comes after the `continue` above.
                StringBuilder message = new StringBuilder();
                message.append("OPatch found that the following patch(es) are skipped because conflict with existing composite patch in oracle home.")
                        .append("\n");
                message.append("Conflict detected and skipped:").append("\n");
                message.append(" [ ");
                message.append(rel.to().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");
                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                        OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME,
                        pr, OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }
        

        //add subset of Big POH list
        noNeedReasons = noNeedParser.getNoNeedBySubSetOfBigPoh();
        // Patches whose bugs are all covered by the home's patches taken together are recorded and
        // reported, with no matrix cell.
        for ( NoNeedListParser.NoNeedReason r : noNeedReasons )
        {
            Collection<NPatchRelation> conflicts = r.getRelations();
            for ( NPatchRelation rel : conflicts ) 
            {
                subsetOfBigPoh.add(rel.from().getOneOffEntry());

                StringBuilder message = new StringBuilder();

                message.append("OPatch found that the following patch(es) are not required.").append("\n");
                message.append("Conflict detected and the total bug fixes of the them are subset of patches in Oracle Home:").append("\n");

                message.append(" [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("]\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
            }
        }
        
        // Patches skipped because an overriding cumulative patch bundle
        // is already installed in the oracleHome.
        noNeedReasons = noNeedParser.getNoNeedBySubsetPSU();
        // Each source patch is added to `subsetPSUTrain` and given a report entry. No matrix cell
        // is set.
        for(NoNeedListParser.NoNeedReason r : noNeedReasons) {
        	Collection<NPatchRelation> subsetPSURels = r.getRelations();
        	for(NPatchRelation rel : subsetPSURels) {
        		subsetPSUTrain.add(rel.from().getOneOffEntry());
        		
        		StringBuilder message = new StringBuilder();
                message.append("\nOPatch found that the following patches [ ");
                message.append(rel.from().getOneOffEntry().getPatchID()).append(" ");
                message.append("] cannot be installed because there is already an Overriding Cumulative Patch Bundle installed in Oracle Home.\n");

                PrereqResult pr = new PrereqResult();
                pr.addDetail(message.toString());
                pr.setResult(PrereqResult.ExecuteStatus.PASSED);
                OUSession.addPrereqResultForPatchesToReport(rel.from().getOneOffEntry().getPatchID(),
                    OPatchPatchPrereq.CHECK_CONFLICT_AMONG_PATCHES_AND_AGAINST_ORACLE_HOME, pr,
                    OPatchAnalysisReport.PrereqStatusForPatch.SKIP);
        	}
        }
        
        // For the planner's not-needed patches, the single conflicts with home patches from the
        // original map are still shown in the matrix. Relations whose target is not in the home,
        // and sources already recorded as duplicate or worse, are skipped.
        for ( IPatch pi : notNeeds )
        {
            NPatchRelations relations = omap.getRelations(pi);
            Collection<NPatchRelation> conflicts = relations.getSingleConflicts();
            for ( NPatchRelation rel : conflicts ) 
            {        
                if (!rel.to().isInOh() || 
                    this.notNeedDuplicates.contains(rel.from().getOneOffEntry()))
                    continue;
                
                Integer m = rel.from().isInOh() ? pohPos.get(rel.from().getOneOffEntry()) :
                    piPos.get(rel.from().getOneOffEntry());
                Integer n = rel.to().isInOh() ? pohPos.get(rel.to().getOneOffEntry()) :
                    piPos.get(rel.to().getOneOffEntry());

                if ( m!=null && n!=null )
                {    
                    if ( rel.getDef().getBugs().size() > 0 )
                    {
                        Collection<String> sameStuff = rel.getDef().getBugs();
                        resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                                     ConflictType.BUG_CONFLICT);
                    }    
                    else  
                    {      
                      Collection<String> sameStuff = rel.getDef().getFiles();
                      resObj.add(m, n, sameStuff.toArray(new String[sameStuff.size()]),
                              ConflictType.GENERIC_CONFLICT);    
                    }     
                }
           }
           
        }
        // Merges the output's existing list of patches to be merged into the set, which drops
        // repeated entries. The list written back follows `HashSet` order, not the original order.
        OneOffEntry[] oldConflicts = resObj.getListOfPatchesToBeMerged();
        for (OneOffEntry oldConflict: oldConflicts) {
            notNeedConflicts.add(oldConflict);
        }
        resObj.setListOfPatchesToBeMerged(notNeedConflicts.toArray(new OneOffEntry[notNeedConflicts.size()]));
        
        // This list is wider than the one in the among-patches variant: it also copies `buffer`
        // for the rollback failures and for `NEED_MERGE_PATCH`. A plain `CONFLICT` still adds no
        // text.
        if (code == StatusCode.APPLY_DEPENDENTS_FAIL 
            || code == StatusCode.MULTI_COMPOSITES
            || code == StatusCode.PREREQ_OVERLAY_CYCLE 
            || code == StatusCode.ROLLBACK_COMPOSITE_FAIL
            || code == StatusCode.ROLLBACK_DEPENDENTS_FAIL
            || code == StatusCode.INVALID_PSU_RELATION
            || code == StatusCode.NEED_MERGE_PATCH
            || code == StatusCode.SUBSET_OVERLAY_SUPERSET)
            resObj.addDetail(buffer.toString());
    }
   
    /**
     * Builds the conflict map, plans with the auto-weight planner, and fills `output` with can-go,
     * conflict, not-needed and rollback sets. It sets `code`, `buffer`, `notNeeds`, `supersetFlag`
     * and `subsetOfBigPi` as side effects. The planner is always returned, even after an
     * exception, so the detail methods can read its conflict maps.
     */
    private IConflictResolutionPlanner checkConflictCore(String oracleHome, 
                                        Collection<IPatch> pis, 
                                        Collection<IPatch> pohs, 
                                        ConflictOutput output, 
                                        boolean againstOH)
    {   
        IConflictMapBuilder builder = ConflictMapBuilder.getInstance();
        Configuration cfg = new Configuration();
        IConflictMap map = null;
        // With `againstOH` the map also relates each patch to the home patches. Without it, only
        // relations within `pis` exist.
        if ( againstOH )
        {  
            map = builder.build(pis, pohs);
        }
        else
        {
            map = builder.build(pis);   
        }    
       
        // Scans all superset relations, not just single ones, before planning. One match anywhere
        // sets `supersetFlag`.
        Collection<IPatch> tpis = map.getPi();
        for ( IPatch pi : tpis )
        {
            NPatchRelations relations = map.getRelations(pi);
            Collection<NPatchRelation> supersets = relations.getSupersets();
            if ( supersets.size() > 0 )
                supersetFlag = true;
        }
        IConflictResolutionPlanner planner = new AutoWeightConflictResolutionPlanner(map);
        
        INPatchPlan plan = null;
        PrereqSet canGoSet = new PrereqSet();
        PrereqSet conflictSet = new PrereqSet();
        PrereqSet notNeedSet = new PrereqSet();
        PrereqSet rollbackSet = new PrereqSet();
        try   
        {   
            // Any `Throwable` from planning is caught. Each known exception type sets its own
            // message and code below, and every path sets the result to `FAILED` and returns
            // early, so `plan` is never read as null.
            plan = planner.plan(cfg);
        }
        catch(Throwable t)
        {
            // Clears earlier text so the buffer holds only this failure's message.
            buffer.setLength(0);
           if ( t instanceof MultiCompositeException )
            {
                MultiCompositeException exception = (MultiCompositeException)t;
                List<IPatch> composites = exception.getCompositePatches();
                
                // Lists the composite IDs comma-separated, with the last one closing the bracket.
                // For IDs A, B and C it reads: "There are 3 composites[A,B,C] being applied."
                buffer.append("There are ").append(composites.size()).append(" composites[");
                int i;
                for ( i=0; i<composites.size()-1; i++ )
                    buffer.append(composites.get(i).getPatchId()).append(",");
                buffer.append(composites.get(i).getPatchId()).append("] being applied.\n");
                buffer.append("OPatch doesn't allow more than one composite applied at a time.");
                code = StatusCode.MULTI_COMPOSITES;
            }
            else if ( t instanceof PrereqNotExistException )
            {
                PrereqNotExistException exception = (PrereqNotExistException)t;
                IPatch pi = exception.getPatch();
                Set<String> nonPrereqs = exception.getNonExistPrereqs();
                
                // Names the patch whose prerequisites are missing from the home, plus the set of
                // missing prerequisite IDs, in `Set.toString()` form.
                buffer.append("Interim patch ").append(pi.getPatchId());
                buffer.append("  requires prerequisite patch(es) ");
                buffer.append(nonPrereqs.toString());
                buffer.append(" which are not present in the Oracle Home.\n");
                buffer.append("Apply prerequisite patch(es) ").append(nonPrereqs.toString());
                buffer.append(" before applying interim patch ").append(pi.getPatchId());
                buffer.append(".");
                code = StatusCode.APPLY_DEPENDENTS_FAIL;
            } 
            else if ( t instanceof IntraConflictException ) 
            {
                // With no plan available, the sets are rebuilt from the final map. Targets of
                // better and superset relations are not needed. Parents on both sides of whole
                // conflicts that touch no not-needed patch are conflicts. Every other map patch
                // can go. For example, if P1 is better than P2 and P3 conflicts with P4, then
                // not-needed is {P2}, conflicts are the parents of P3 and P4, and can-go is {P1}.
                HashSet<IPatch> conflicts = new HashSet<IPatch>();
                HashSet<IPatch> notneed = new HashSet<IPatch>();
                
                map = planner.getFinalConflictMap();
                Collection<IPatch> ppis = map.getPi();
                HashSet<IPatch> cango = new HashSet<IPatch>(ppis);
                
                for ( IPatch patch : ppis )
                {
                    NPatchRelations relations = map.getRelations(patch);
                    
                    Collection<NPatchRelation> relation = relations.getBetters();        
                    for ( NPatchRelation rel : relation)
                    {
                        notneed.add(rel.to());  
                    }                      
                              
                    relation = relations.getSupersets();  
                    for ( NPatchRelation rel : relation)
                    {
                        notneed.add(rel.to());
                    }    
                }
                
                for ( IPatch patch : ppis )
                {
                    NPatchRelations relations = map.getRelations(patch);
                    Collection<NPatchRelation> relation = relations.getWholeConflicts();
                    for ( NPatchRelation rel : relation)
                    {
                        // A conflict is ignored when either side is already not needed, so a
                        // superseded patch does not pull its partner into the conflict set.
                        if ( notneed.contains(rel.from()) || 
                                notneed.contains(rel.to()) )
                            continue;
                        
                        conflicts.add(rel.from().getParent());  
                        conflicts.add(rel.to().getParent());  
                    }
                }
                
                cango.removeAll(conflicts);
                cango.removeAll(notneed); 
                
                for ( IPatch patch : cango )
                    canGoSet.add(patch.getOneOffEntry());
                for ( IPatch patch : conflicts )
                    conflictSet.add(patch.getOneOffEntry());
                for ( IPatch patch : notneed )
                    notNeedSet.add(patch.getOneOffEntry()) ;

                // Uses the three-set form of `update`. No rollback set is given on this path.
                output.update(canGoSet, conflictSet,notNeedSet);
                code = StatusCode.CONFLICT;
            } else if ( t instanceof MoreThanTwoPSUTrainException ) {
            	MoreThanTwoPSUTrainException exception = (MoreThanTwoPSUTrainException)t;
                List<IPatch> composites = exception.getCompositePatches();
                // The first composite carried by the exception is the one the message asks to roll
                // back. When it is null, only the code is set and the buffer stays empty.
                IPatch ocpb = composites.get(0);
                
                if(ocpb != null) {
                	buffer.append("It's not allowed to install more than two level psu train. Please rollback the OCPB [");
                	buffer.append(ocpb.getPatchId());
                	buffer.append("] in oracle home firstly .");
                }
                code = StatusCode.INVALID_PSU_RELATION;
            }
           else if ( t instanceof InvalidPSUTrainException )   {
                InvalidPSUTrainException exception = (InvalidPSUTrainException)t;
                List<IPatch> composites = exception.getCompositePatches();
                
                // Builds the list the same way as the multi-composite message, for example "The
                // relation between 2 composites[A,B] are invalid."
                buffer.append("The relation between ").append(composites.size()).append(" composites[");
                int i;
                for ( i=0; i<composites.size()-1; i++ )
                    buffer.append(composites.get(i).getPatchId()).append(",");
                buffer.append(composites.get(i).getPatchId()).append("] are invalid.\n");
                buffer.append("Please contact SE team to regenerate the patches.");
                code = StatusCode.INVALID_PSU_RELATION;
            } else if ( t instanceof SubsetOverlaySupersetException )   {
                SubsetOverlaySupersetException exception = (SubsetOverlaySupersetException)t;
                // The exception's own message is used as the whole text.
                buffer.append(t.getMessage());
                code = StatusCode.SUBSET_OVERLAY_SUPERSET;
            }
            else
            { 
                // Every other `Throwable`, of any type, is reported as a prereq/overlay cycle.
                buffer.append("There is a prereq/overlay cycle exist in being applied patches.");
                code = StatusCode.PREREQ_OVERLAY_CYCLE;
            }
            output.setResult(PrereqResult.ExecuteStatus.FAILED);
            return planner;
        }      
        
        Collection<IPatch> canGos = plan.getCanAppliedPatches();
        Collection<IPatch> conflicts = plan.getConflictedPatches(); 
        // This is the only place `notNeeds` is assigned. The detail core reads it after this call
        // returns.
        notNeeds = plan.getNotNeededPatches();
        Collection<IPatch> rollbacks = plan.getAutoRollbackPatches();    
        plan.getIgnoredPatches();
        
        StringBuffer canGoBuff = new StringBuffer();
        canGoBuff.append("Following patches can be applied: ");
        // For a composite, each active sub-patch is listed and added to can-go, followed by the
        // composite itself. Inactive sub-patches are left out of both.
        for (IPatch canGo : canGos)
        {
            if ( canGo.isComposite() )
            {
               Collection<IPatch> subPatches = canGo.getSubPatches();
               for ( IPatch subPatch : subPatches ) 
               {
                   if ( subPatch.isActive() )
                   {
                       canGoBuff.append(" "+subPatch.getPatchId());
                       canGoSet.add(subPatch.getOneOffEntry());
                   }
               }
               canGoSet.add(canGo.getOneOffEntry());
               canGoBuff.append(" "+canGo.getPatchId());
            }
            else
            {
                canGoSet.add(canGo.getOneOffEntry());
                canGoBuff.append(" "+canGo.getPatchId());
            }
        }
            
        OLogger.log(canGoBuff.toString());
        
        canGoBuff.setLength(0);
        canGoBuff.append("Following patches are not required: ");
        for (IPatch notNeed : notNeeds)
        {
            canGoBuff.append(" ").append(  notNeed.getPatchId() );
            notNeedSet.add(notNeed.getOneOffEntry());
        }        
        OLogger.log(canGoBuff.toString());
        
        canGoBuff.setLength(0);
        canGoBuff.append("Following patches are auto rollbackable: ");
        for (IPatch rollback : rollbacks)
        {
            canGoBuff.append(" ").append(rollback.getPatchId());
            rollbackSet.add(rollback.getOneOffEntry());
            // Of the auto-rollback patches, those flagged as a subset of the patches being applied
            // taken together are also kept in `subsetOfBigPi`.
            if ( rollback.isSubSetOfBigPi() )
            {
                subsetOfBigPi.add(rollback.getOneOffEntry());
            }
        }     
        OLogger.log(canGoBuff.toString());
         
        // When there are conflicts, the reason is chosen in order: the planner's dependent map if
        // it is non-empty, else a non-empty merge-patch list, else a plain `CONFLICT`.
        if ( conflicts.size() > 0 )
        {
            HashMap dependentMap = planner.getDependentMap();
            List<MergePatch> mergePatchList = planner.getMergePatchList();
            if(dependentMap.size() > 0)
            {
                buffer.setLength(0);
                HashSet<IPatch> comps = new HashSet<IPatch>();
                
                HashMap<Object, HashSet<IPatch>> piPrereqs = new HashMap<Object, HashSet<IPatch>>();
                     
                // Each key is a patch and each value is the set of dependent IDs. A composite with
                // no dependents gives `ROLLBACK_COMPOSITE_FAIL`, reported once per parent. A home
                // patch gives `ROLLBACK_DEPENDENTS_FAIL`. A patch being applied is inverted into
                // `piPrereqs`, keyed by dependent. `code` ends as whatever the last key in
                // `HashMap` order set.
                for (Object o : dependentMap.keySet())
                {
                    IPatch patch = (IPatch)o;                
                    
                    Set dependentIDs = (Set)dependentMap.get(patch);
                    
                    if ( patch.isComposite() && dependentIDs.isEmpty() )
                    {
                        if ( !comps.contains(patch.getParent()) )
                        {
                           buffer.append("Patch ").append(patch.getParent().getPatchId());
                           buffer.append(" is a composite patch which could not be rollback.\n");
                           comps.add(patch.getParent()); 
                        }
                        code = StatusCode.ROLLBACK_COMPOSITE_FAIL;
                    }
                    else if ( patch.isInOh() )
                    {          
                        buffer.append("OPatch will not roll back patch(es) [");
                        buffer.append(patch.getPatchId());
                        buffer.append("] until you have rolled back dependent patch(es) ");
                        buffer.append(dependentIDs.toString());
                        buffer.append(".\n");
                        code = StatusCode.ROLLBACK_DEPENDENTS_FAIL;
                    }
                    else
                    {
                        for (Object dependent : dependentIDs)
                        {  
                            if ( piPrereqs.containsKey(dependent) )
                            {
                                piPrereqs.get(dependent).add(patch);    
                            }
                            else
                            {
                                HashSet<IPatch> patches = new HashSet<IPatch>();
                                patches.add(patch);
                                piPrereqs.put(dependent, patches);
                            }
                        }
                        code = StatusCode.APPLY_DEPENDENTS_FAIL;
                    }
                }
                
                // Prerequisite messages are written only when the last key left
                // `APPLY_DEPENDENTS_FAIL` in place. For example, `{P1 -> {X}, P2 -> {X}}` inverts
                // to `{X -> {P1, P2}}`, giving "Interim patch X requires prerequisite patch(es) [
                // P1 P2 ] which are skipped from apply list." The order of P1 and P2 follows
                // `HashSet` iteration.
                if ( code == StatusCode.APPLY_DEPENDENTS_FAIL
                     && piPrereqs.size() > 0 )
                {
                    StringBuffer buff = new StringBuffer();
                    for ( Object obj : piPrereqs.keySet() )
                    {
                        buff.setLength(0);
                        buff.append("[");
                        for ( IPatch patch : piPrereqs.get(obj) )
                        {
                            buff.append(" ").append(patch.getPatchId());  
                        }
                        buff.append(" ]");
                        
                        String buffStr = buff.toString();
                        buffer.append("Interim patch ").append(obj);
                        buffer.append(" requires prerequisite patch(es) ");
                        buffer.append(buffStr);
                        buffer.append(" which are skipped from apply list.\n");
                        buffer.append("Apply prerequisite patch(es) ").append(buffStr);
                        buffer.append(" before applying interim patch ").append(obj);
                        buffer.append(".\n");
                    }
                }
            }
            else if(mergePatchList != null && !mergePatchList.isEmpty()) {
                buffer.setLength(0);
                // Only merge patches that report `needMerge()` are described. For each, it lists
                // the subset patches with conflicting overlays and the overlays not themselves
                // among the subset patches, then recommends a rebuild that includes `getBugs()`.
                for(MergePatch mergePatch : mergePatchList) {
                    if(!mergePatch.needMerge()) {
                        continue;
                    }
                    buffer.append("Reason - "+ "\n");
                    buffer.append("Superset Patch "+mergePatch.getSupersetPatch().getPatchId() +" has "+ "\n");
                    for(IPatch entry : mergePatch.getToMergePatch()) {
                        if(mergePatch.isSubPatchHasConflictingOverlay(entry)) {
                            buffer.append("Subset Patch " +entry.getPatchId() + " which has overlay patches [");
                            for(IPatch overlay : mergePatch.getOverlayPatches(entry)) {
                                if(!mergePatch.hasSubsetPatch(overlay)) {
                                buffer.append(overlay.getPatchId());
                                buffer.append(",");
                                }
                            }
                            // Drops the comma after the last overlay ID before the bracket is
                            // closed.
                            buffer.deleteCharAt(buffer.length() - 1);
                            buffer.append("] and these overlay patches conflict with Superset Patch or are not included in Superest Patch"+ "\n");
                        }
                    }
                    buffer.append("\n" + "OPatch recommends any one of the following actions"+ "\n");
                    buffer.append("  - Please rebuild the superset patch");
                    buffer.append(" to make sure it supersedes all the relevent patch(es) (which are the subset patch and all of its overlay patches)");
                    buffer.append(".\nThe rebuilt patch should contain bug fix ");
                    buffer.append(mergePatch.getBugs().toString());
                    buffer.append(".\n");
                    buffer.append("  - Please rollback the relevant overlay patches of the subset patches and apply the superset patch");
                    code = StatusCode.NEED_MERGE_PATCH;
                }
            }
            else 
            {
                code = StatusCode.CONFLICT;
            } 
            // The conflict set holds each conflicted patch's parent plus the parents of the
            // targets of its whole conflicts in the final map, so the patches they clash with are
            // reported too. The `HashSet` removes repeats before they are copied into the set.
            IConflictMap finalMap = planner.getFinalConflictMap();
            HashSet<OneOffEntry> hashConflicts = new HashSet<OneOffEntry>();
            
             for ( IPatch conflict : conflicts )
             {
                 
                  hashConflicts.add(conflict.getParent().getOneOffEntry());
                  
                  NPatchRelations relations = finalMap.getRelations(conflict);
                  Collection<NPatchRelation> pohConflicts = relations.getWholeConflicts(); 
                  for (NPatchRelation rel : pohConflicts)
                  {
                    hashConflicts.add(rel.to().getParent().getOneOffEntry());   
                  }         
             }
             for ( OneOffEntry conflict : hashConflicts )
             {    
                 conflictSet.add(conflict);
             }
         }
        
         // The four-set form also passes the rollback set. Unlike the exception path, this path
         // does not clear `buffer`, so with no conflicts it keeps any earlier text.
         output.update(canGoSet, conflictSet, notNeedSet, rollbackSet);
       
         // Dependency, rollback and merge codes are assigned only inside the conflicts branch
         // above, so each of them comes with a `FAILED` result.
         if ( conflicts.size() > 0 )
            output.setResult(PrereqResult.ExecuteStatus.FAILED);
         else
             output.setResult(PrereqResult.ExecuteStatus.PASSED);
         
         return planner;
    }   

    /**
     * Builds one `Patch` per entry, in input order. Each patch carries the entry's fixed bug IDs,
     * any files reported by `CUPFileHandler` as absolute paths, and one string per touched item
     * from each recognised action. Each action type has its own string form. Actions of other
     * types add nothing. `isInOH` and `isPoh` are stored on the patch unchanged.
     */
    public Collection<IPatch> convertOneOffEntryToIPatch(OneOffEntry[] oneOffs, 
                                                         boolean isInOH, 
                                                         boolean isPoh,    
                                                         boolean skipMissingComp,
                                                         String oracleHome) 
    {
        ArrayList<IPatch> patches = new ArrayList<IPatch>(oneOffs.length);

        for (OneOffEntry oneOff : oneOffs)
        {
            Patch patch = new Patch(oneOff, isInOH);  
            patch.setPoh(isPoh);
            PatchAction[] actions = null;
            String [] bugs = oneOff.getBugIDsFixed();
            
            for (String bug : bugs)
            {
                patch.addBug(bug);  
            }    
            
            if (skipMissingComp)
            {
                
                // With `skipMissingComp`, only actions for components present in the home are
                // fetched, passing the literal "TPP". Otherwise the entry's full action list is
                // used.
                actions = 
                      PrereqAPI.getPatchActionsForPresentComponents(oracleHome,
                                                                "TPP",  
                                                                oneOff);
            }
            else
            {
                
                actions = oneOff.getPatchActions();
            }
            // The model code is looked up per entry, after the bug loop, so in model 2 a patch is
            // still compared by its bugs. The actions fetched above are not used there.
            int patchingModel = PatchingModel.returnModelCode(oracleHome);
            // Patching model 2 collects no touched files
            if (patchingModel == 2) {
                patches.add(patch); 
                continue;
            }   
            CUPFileHandler fileHandler = new CUPFileHandler();
            List<Path> afftectFileByCUP = fileHandler.getAffectFilesForConflictCheck(oneOff);
            
            for(Path file : afftectFileByCUP)
            {
                patch.addFile(file.toAbsolutePath().toString());	
            }
            
            StringBuilder buff = new StringBuilder(1024);
            
            for(PatchAction action : actions )
            {   
                // A single builder is reused across actions, so it is emptied before each one. The
                // hotpatch branch also empties it per object.
                buff.setLength(0);
                
                if (action instanceof CopyAction )
                {
                    CopyAction copy = (CopyAction) action;
                    String[] files = copy.filesTouched(oracleHome);
                    for ( String str : files)
                    {      
                        patch.addFile(str); 
                    }                
                }
                else if (action instanceof DeleteAction)
                {
                    DeleteAction delete = (DeleteAction) action;
                    String [] files = delete.filesTouched(oracleHome);
                    for ( String str : files )
                    {
                        // For a directory delete, each touched path gets the "!@!" suffix, so it
                        // does not match the plain file path of the same name.
                        if ( delete.getIsDir())
                            str = str + "!@!";
                        
                        patch.addFile(str);    
                    }       
                }
                else if ( action instanceof JarAction )
                {
                    JarAction copy = (JarAction) action;
                    String[] files = copy.filesTouched(oracleHome);
                    // All elements but the last are joined with no separator, then ":" and the
                    // last element without a leading separator. For example, `["/oh/lib/x.jar",
                    // "/a/B.class"]` gives "/oh/lib/x.jar:a/B.class". An empty array would fail at
                    // the last-element index.
                    for ( int i=0; i<files.length-1; i++ )
                    {
                        buff.append(files[i]);
                    }
                    buff.append(":");
                    
                    String lastFile = files[files.length - 1];
                    if ( lastFile.startsWith(File.separator) )     
                         lastFile = lastFile.substring(1, lastFile.length());
                    buff.append(lastFile);
                    
                    patch.addFile(buff.toString());    
                }
                else if ( action instanceof DeleteJarAction )
                {
                    DeleteJarAction copy = (DeleteJarAction) action;
                    String[] files = copy.filesTouched(oracleHome);
                    // Uses the same form as the jar branch, so adding and deleting the same jar
                    // member produce matching strings.
                    for ( int i=0; i<files.length-1; i++ )
                    {
                        buff.append(files[i]);
                    }
                    buff.append(":");
                    
                    String lastFile = files[files.length - 1];
                    if ( lastFile.startsWith(File.separator) )     
                         lastFile = lastFile.substring(1, lastFile.length());
                    buff.append(lastFile);
                    
                    patch.addFile(buff.toString());   
                }
                else if ( action instanceof ArchiveAction )
                {
                    ArchiveAction copy = (ArchiveAction) action;
                    String[] files = copy.filesTouched(oracleHome);
                    for ( int i=0; i<files.length-1; i++ )
                    {
                        buff.append(files[i]);
                    }    
                    
                    // The elements are joined as in the jar branch, but every separator in the
                    // last element becomes ":" instead of adding a ":" before it. For example, a
                    // last element of "lib/a.o" on a '/' system is appended as "lib:a.o".
                    buff.append(files[files.length - 1].replace(File.separator, ":"));    
                    patch.addFile(buff.toString());
                }
                else if ( action instanceof dbpkgAction )
                {
                    dbpkgAction dbpkg = (dbpkgAction) action;
                    // A database package is identified by "name:type", built from
                    // `getPackageName()` and `getPkgType()`.
                    buff.append(dbpkg.getPackageName());
                    buff.append(":");
                    buff.append(dbpkg.getPkgType());
                    
                    patch.addFile(buff.toString());
                }
                else if ( action instanceof hotpatchAction )
                {                     
                    hotpatchAction hotpatch = (hotpatchAction) action;      
                    String[] objectNames = hotpatch.filesTouched(oracleHome);
                    for ( String objectName : objectNames )
                    {
                        buff.setLength(0);
                        // Each hotpatch object becomes a path under the home: `oracleHome`, a
                        // separator, then the object name with '/' replaced by the platform
                        // separator.
                        buff.append(oracleHome).append(File.separator);
                        buff.append(objectName.replace("/", File.separator));         
                        patch.addFile(buff.toString());
                    }
                }
                else if ( action instanceof oarAction )
                {
                    oarAction oar = (oarAction) action;
                    String [] files = oar.filesTouched(oracleHome);
                    
                    for ( String file : files )
                        patch.addFile(file);
                }
                else if ( action instanceof onewaycopyAction )
                {
                    onewaycopyAction onewaycopy = (onewaycopyAction) action;
                    String [] files = onewaycopy.filesTouched(oracleHome);
                    for ( String str : files)
                    {
                        patch.addFile(str);   
                    }
                }
                else if ( action instanceof sharedlibraryAction )
                {
                    sharedlibraryAction sharedlibrary = (sharedlibraryAction) action;
                    String [] files = sharedlibrary.filesTouched(oracleHome);
                    for ( int i=0; i<files.length-1; i++ )
                    {
                            buff.append(files[i]);
                    }
                    // All elements but the last are concatenated, then one separator and the last
                    // element.
                    buff.append(File.separator);
                    buff.append(files[files.length-1]);
                    
                    patch.addFile(buff.toString());
                }
                else if ( action instanceof sqlprocAction && OPatchEnv.isRunSql())
                {
                    sqlprocAction sqlproc = (sqlprocAction) action;
                    String [] procList = sqlproc.filesTouched(oracleHome);
                    for ( String proc : procList )
                        patch.addFile(proc);
                }
            }
            patches.add(patch);
        }
        return patches;
    }

    /**
     * Builds a second matrix whose rows are the patches being applied and whose columns are those
     * patches plus the home patches, each list extended with its top composite entries. It is
     * filled from the whole-composite conflict, superset and subset relations of the given map.
     * The matrix is attached to `resObj` only if at least one such relation was found.
     */
    private void createCompositeMatrixOutput(OneOffEntry[] piOneOffs,
                                             OneOffEntry[] pohOneOffs,
                                             IConflictMap finalmap,
                                             ConflictMatrixOutput resObj)
    {
        boolean compositeFlag = false;

        ArrayList<OneOffEntry> piOneOffsWithTopComposite =
            new ArrayList<OneOffEntry>();
        ArrayList<OneOffEntry> piAndPohOneOffsWithTopComposite =
            new ArrayList<OneOffEntry>();


        // Combining oneoffs and top composite and PI
        for(int i = 0; i < piOneOffs.length; i++)
        {
            OneOffEntry pi = piOneOffs[i];
            // A composite entry whose constituent-active field equals its own ID is added here and
            // again just below, so it appears twice in the list. For example, input `[C, S]` with
            // C such an entry gives `[C, C, S]`.
            if(pi.getIsComposite()
                    && pi.getConstituentActiveField().equals(pi.getID()))
            {
                piOneOffsWithTopComposite.add(pi);
                piAndPohOneOffsWithTopComposite.add(pi);
            }
            piOneOffsWithTopComposite.add(pi);
            piAndPohOneOffsWithTopComposite.add(pi);
        }

        for(int i = 0; i < pohOneOffs.length; i++)
        {
            OneOffEntry poh = pohOneOffs[i];
            if(poh.getIsComposite()
                    && poh.getConstituentActiveField().equals(poh.getID()))
            {
                piAndPohOneOffsWithTopComposite.add(poh);
            }
            piAndPohOneOffsWithTopComposite.add(poh);
        }
        int piWithTopCompositeLen = piOneOffsWithTopComposite.size();
        int piAndPohWithTopCompositeLen = piAndPohOneOffsWithTopComposite
                .size();

        // Row Position of PI oneoff with top composite and patch id. In case of Non Composite patches
        // this will be some as piPos. In case of composite non subpatches it will match hashcode of composite
        // but in case of subpatches patch id will be same
        HashMap<OneOffEntry, Integer> piWithTopCompositePos =
            new HashMap<OneOffEntry, Integer>(piWithTopCompositeLen);

        // Column Position of PI + POH oneoff with top composite and patch id. In case of Non Composite patches
        // this will be some as (piPos + pohPos). In case of composite non subpatches it will match hashcode of composite
        // but in case of subpatches patch id will be same
        HashMap<OneOffEntry, Integer> pohWithTopCompositePos =
            new HashMap<OneOffEntry, Integer>(piAndPohWithTopCompositeLen);

        // Later `put` calls overwrite earlier ones, so a doubled entry maps to its second index.
        // In the example above, C maps to 1 and S to 2, and row 0 only gets IDs and types.
        for(int i = 0; i < piWithTopCompositeLen; i++)
        {
            piWithTopCompositePos.put(piOneOffsWithTopComposite.get(i),
                    i);
        }
        // The patches being applied come first in the combined list, so they get the same indices
        // here as in the row map. Home entries follow after them.
        for(int i = 0; i < piAndPohWithTopCompositeLen; i++)
        {
            pohWithTopCompositePos.put(
                    piAndPohOneOffsWithTopComposite.get(i), i);
        }

        // Sized by the extended lists: one row per entry being applied and one column per entry in
        // the combined list, doubled composites included.
        ConflictMatrixOutput wholeResObj =
            new ConflictMatrixOutput(piWithTopCompositeLen,
                piAndPohWithTopCompositeLen);

        for(int i = 0; i < piWithTopCompositeLen; i++)
        {
            for(int j = 0; j < piAndPohWithTopCompositeLen; j++)
            {
                wholeResObj.setRowPatchID(i, j,
                    piOneOffsWithTopComposite.get(i).getID());
                wholeResObj.setColumnPatchID(i, j,
                    piAndPohOneOffsWithTopComposite.get(j).getID());
                // Composite entries are typed `COMPOSITE` in this matrix, whereas the main matrix
                // types them `SUBPATCH`.
                wholeResObj.setRowPatchType(i, j,
                    piOneOffsWithTopComposite.get(i).getIsComposite() ?
                        PatchType.COMPOSITE : PatchType.ONEOFF);
                wholeResObj.setColumnPatchType(i, j,
                    piAndPohOneOffsWithTopComposite.get(j).getIsComposite() ?
                        PatchType.COMPOSITE : PatchType.ONEOFF);

            }
        }

        Collection<IPatch> tpis = finalmap.getPi();
        for(IPatch pi : tpis)
        {
            NPatchRelations relations = finalmap.getRelations(pi);
            Collection<NPatchRelation> wholeconflicts =
                relations.getWholeCompositeConflicts();
            for(NPatchRelation rel : wholeconflicts)
            {
                // Lookups unbox without a null check, so every endpoint of a whole-composite
                // relation must be in the extended lists. Columns are looked up in the combined
                // map, which covers targets both being applied and in the home.
                int m = piWithTopCompositePos.get(rel.from().getOneOffEntry())
                        .intValue();
                int n = pohWithTopCompositePos.get(rel.to().getOneOffEntry())
                        .intValue();

                // The same rule as in the main matrix: shared bugs make a bug conflict, otherwise
                // the shared files make a generic conflict.
                if(rel.getDef().getBugs().size() > 0)
                {
                    Collection<String> sameStuff = rel.getDef().getBugs();
                    wholeResObj.add(m, n,
                        sameStuff.toArray(new String[sameStuff.size()]),
                        ConflictType.BUG_CONFLICT);
                }
                else
                {
                    Collection<String> sameStuff = rel.getDef().getFiles();
                    wholeResObj.add(m, n,
                        sameStuff.toArray(new String[sameStuff.size()]),
                        ConflictType.GENERIC_CONFLICT);
                }
                compositeFlag = true;
            }

            Collection<NPatchRelation> wholeSupersets =
                relations.getWholeCompositeSupersets();
            for(NPatchRelation rel : wholeSupersets)
            {
                int m = piWithTopCompositePos.get(rel.from().getOneOffEntry())
                        .intValue();
                int n = pohWithTopCompositePos.get(rel.to().getOneOffEntry())
                        .intValue();

                // Whole supersets and subsets record the shared bug IDs and set `compositeFlag`,
                // just as conflicts do.
                Collection<String> sameStuff = rel.getDef().getBugs();
                wholeResObj.add(m, n,
                    sameStuff.toArray(new String[sameStuff.size()]),
                    ConflictType.BUG_SUPERSET);
                compositeFlag = true;

            }

            Collection<NPatchRelation> wholeSubsets =
                relations.getWholeCompositeSubsets();
            for(NPatchRelation rel : wholeSubsets)
            {
                int m = piWithTopCompositePos.get(rel.from().getOneOffEntry())
                        .intValue();
                int n = pohWithTopCompositePos.get(rel.to().getOneOffEntry())
                        .intValue();

                Collection<String> sameStuff = rel.getDef().getBugs();
                wholeResObj.add(m, n,
                    sameStuff.toArray(new String[sameStuff.size()]),
                    ConflictType.BUG_SUBSET);
                compositeFlag = true;
            }
        }
        // Without any whole-composite relation, `resObj` keeps whatever composite matrix it
        // already had, and the matrix built here is discarded.
        if(compositeFlag)
        {
            resObj.setCompositeMatrix(wholeResObj);
        }
    }
}
