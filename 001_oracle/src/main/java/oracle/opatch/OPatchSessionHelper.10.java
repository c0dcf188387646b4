package oracle.opatch;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchutil.OUSession;

public class OPatchSessionHelper
{

    public static void runInitialApplyPrereqs(String oracleHomePath, PatchObject[] apPatchObjects)
            throws PrereqFailedException,FailedPrereqException {
        StringBuffer buff = new StringBuffer();
        // Run initial prereqs
        OLogger.printlnOnLog("\nRunning Initial prerequisite checks...");
        // The minimum-version check runs only when this rule allows it; otherwise the method
        // returns without running any check.
        if(Rules.OUIRead_continue())
        {
            // Run CheckMinimumOPatchVersion
            OLogger.log(OLogger.FINE, "\nRunning prerequisite check \"CheckMinimumOPatchVersion\" ...");
            PrereqResult checkResult = PrereqAPI.checkOPatchMinVersionRequirement(oracleHomePath, apPatchObjects);
            // The result goes into the report before it is checked, so a failed check still shows
            // up there.
            OUSession.addPrereqResultToReport(OPatchPatchPrereq.CHECK_MINIMUM_OPATCH_VERSION, checkResult);
            // Verify result.
            if (checkResult.getResult() == PrereqResult.ExecuteStatus.FAILED)
            {
                buff = new StringBuffer("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
                buff.append(checkResult.toString());
                OLogger.println(buff.toString());
                // The error code is set before throwing, so it is already in place when the
                // exception propagates.
                OPatchStateManagerFactory.getInstance().setErrorCode(31);
                throw new PrereqFailedException("Prerequisite check \"CheckMinimumOPatchVersion\" failed.");
            }
            else
            {
                OLogger.log(OLogger.FINE, "Prerequisite check \"CheckMinimumOPatchVersion\" passed.");
            }
        }

    }

    public static boolean hasMiniPatchset(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNormalOneoffs(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHotPatch(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNonHotPatch(PrereqSet patches) {
        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            // Needs both not-online and instance shutdown, so a patch that is neither online nor
            // needs shutdown is counted by neither this nor hasHotPatch.
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                return true;
            }
        }
        return false;
    }

    public static String getMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isMiniPatchSet()) {
                // Each ID is preceded by a space, so IDs 11 and 12 give " 11 12", and no match
                // gives an empty string.
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getNonMiniPatchSetIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (!oneoff.isMiniPatchSet()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            if (oneoff.isOnlinePatch()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    public static String getPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            str.append(" ");
            str.append(patches.getElement(i).getID());
        }
        return str.toString();

    }

    public static String getNonHotPatchIDs(PrereqSet patches) {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < patches.size(); i++) {
            OneOffEntry oneoff = patches.getElement(i);
            // Same condition as hasNonHotPatch, so the IDs listed here match what that method
            // counts.
            if (!oneoff.isOnlinePatch() && oneoff.isInstanceShutdown()) {
                str.append(" ");
                str.append(patches.getElement(i).getID());
            }
        }
        return str.toString();
    }

    /**
     * getCompleteDependentRollbackList will return all the oneoffs that
     * should be rolled back in a specific order.
     * In oneOffs we will be passing the all the oneoffs that has to be
     * rolled back.
     * In installedOneOffs we will be passing the inventory.
     *
     * @param oneOffs
     * @param installedOneOffs
     * @return OneOffEntry[]
     **/
    public static OneOffEntry[] getCompleteDependentRollbackList(
            OneOffEntry[] oneOffs, OneOffEntry[] installedOneOffs
    ) {

        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::getCompleteDependentRollbackList()" );

        OLogger.debug( buff );

        ArrayList finalList = new ArrayList();
        ArrayList intermediateList = new ArrayList();

        // clone the OneOffEntries that have to be rolled back
        // into a an array list.
        //
        for(int i=0;i<oneOffs.length;i++)
        {
            intermediateList.add(oneOffs[i]);
        }
        //
        // = MAIN CALL STARTS =
        //

        for(int intermediateIndex=0;
                intermediateIndex<intermediateList.size();
                intermediateIndex++)
        {
            OneOffEntry	entry = (OneOffEntry) intermediateList.get(
                    intermediateIndex );
            // Dependents come from the whole inventory: any installed patch that names this entry
            // as a prerequisite or an overlay, or that requires a bug this entry fixes. An entry
            // whose only dependent is itself counts as a leaf and stays in the intermediate list.
            OneOffEntry []dependents = getDependentOneOffs( entry, installedOneOffs );
            if( dependents.length == 1 &&
                    entry.getID().equals( dependents[0].getID() ) )
            {
                // A patch can be included in its dependency list.
                // That means, the patch depends only on it. That is,
                // this is the leaf node. So remove it from intermediate list
                // to final list.

                finalList.add( entry );
            }
            else
            {
                // Dependents already queued or already placed are skipped, so each patch enters
                // the intermediate list at most once.
                for(int depIndex=0; depIndex<dependents.length; depIndex++)
                {
                    if(
                            !intermediateList.contains(dependents[depIndex])
                            && !finalList.contains(dependents[depIndex])
                    )
                    {
                        intermediateList.add(dependents[depIndex]);
                    }
                }
                //
                // Patch depends on some other patches. So simply put itself
                // back in to its dependent's list and remove yourself from the
                // patch list, so you can be SURE that this will be the last
                // one in the final list. GREAT! yeah! that's the trick!
                //
                int size = intermediateList.size();
                // Removing the entry shifts later elements left, so the index is pulled back and
                // the loop's increment lands on the element that moved into this slot. Size here
                // was taken after the new dependents were appended.
                intermediateList.remove( intermediateIndex );
                //
                // In the first case, if there are no elements in the
                // intermediate list, when an entry is removed, the size
                // remains as 0. This case handles the size==0 case.
                //
                if( size != 1 && size - 1 == intermediateIndex )
                {
                    intermediateIndex--;
                }
                intermediateIndex--;
                //
                // put it to the final list at the end.
                //
                finalList.add( entry );
                //
                // If intermediateIndex + 1 is same as the list size, revert
                // intermediateIndex to -1 and continue the intermediate
                // for loop.
                //
                if( intermediateIndex + 1 == intermediateList.size() )
                {
                    // The patch with this index is already in the final list
                    // so don't bother about that, let the intermediateIndex
                    // start from -1 because of this.
                    intermediateIndex = -1;
                }
            }
        }
        // Every visited entry is appended to finalList in both branches, so this is reached only
        // when oneOffs is empty.
        if(finalList.size() == 0)
        {
            RuntimeException re = new RuntimeException(
                    "Unable to determine the patch dependents.");
            throw re;
        }
        OneOffEntry [] returnOneOffs = 
            new OneOffEntry[finalList.size()];
        finalList.toArray(returnOneOffs);
        return returnOneOffs;
    }
    /**
     * getCompleteDependentRollbackList will return all the oneoffs that
     * should be rolled back in a specific order.
     * In rbPatchObjects we will be passing the IDs of all the oneoffs that
     * has to be rolled back.
     *
     * @param oracleHomePath
     * @param rbPatchObjects
     * @return OneOffEntry[]
     **/
    public static OneOffEntry[] getCompleteDependentRollbackList(
            String oracleHomePath, String[] rbPatchObjects) throws RuntimeException
    {
        OneOffEntry [] installedOneOffs = null;
        try 
        {
            IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
            // Inactive patches are included, so they can appear both as requested patches and as
            // dependents.
            installedOneOffs = readServices.getInstalledPatchesIncludeInactive();
        } 
        catch( Throwable t )
        {
            // Any failure while reading the inventory, Errors included, is rethrown unchecked with
            // the original cause and stack trace.
            RuntimeException rt = 
                    new RuntimeException( t.getMessage(), t);
            rt.setStackTrace(t.getStackTrace());
            throw rt;
        }
        ArrayList arrListOfOneOffs = new ArrayList();
        // The result follows inventory order, not the order of rbPatchObjects. IDs not found in
        // the inventory are dropped without notice. The break stops an installed patch from being
        // added twice when its ID is requested twice.
        for(OneOffEntry installedOneOff : installedOneOffs)
        {
            for(String rbPatchObject : rbPatchObjects)
            {
                if(rbPatchObject.equals(installedOneOff.getID()))
                {
                    arrListOfOneOffs.add(installedOneOff);
                    break;
                }
            }
        }
        OneOffEntry [] listOfOneOffs = 
            (OneOffEntry[])(OneOffEntry[])arrListOfOneOffs.toArray(
                    new OneOffEntry[arrListOfOneOffs.size()]);
        return getCompleteDependentRollbackList(listOfOneOffs, installedOneOffs);
    }


    /**
     * This function returns the installed oneoffs that depends on the oneoff.
     * @param oneOff
     * @return dependents
     **/
    private static OneOffEntry[] getDependentOneOffs
    (OneOffEntry oneOff, OneOffEntry[] installedOneOffs)
    {
        ArrayList dependents = new ArrayList();
        for(int i=0;i<installedOneOffs.length;i++)
        {
            String[] prereqOneOffIDs = installedOneOffs[i].getPrereqPatchIDs();
            String[] overLayOneOffIDs = installedOneOffs[i].getOverLayPatchIDs();
            String installedBugs[] = installedOneOffs[i].getPrereqBugIDs();
            for(int j=0;j<prereqOneOffIDs.length;j++)
            {
                if(prereqOneOffIDs[j].equals(oneOff.getID()))
                {
                    // One installed patch can match on several relations; the contains check keeps
                    // it listed once.
                    if (!dependents.contains(installedOneOffs[i]))
                    {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }
            for(int k=0;k<overLayOneOffIDs.length;k++)
            {
                if(overLayOneOffIDs[k].equals(oneOff.getID()))
                {
                    if (!dependents.contains(installedOneOffs[i]))
                    {
                        dependents.add(installedOneOffs[i]);
                    }
                }
            }
            // An installed oneoff is also a dependent if it requires a bug
            // fixed by the oneoff.
            String rollbackBugList[] = oneOff.getBugIDsFixed();
            for (int l = 0; l < rollbackBugList.length; l++)
            {
                for( int m = 0; m < installedBugs.length; m++ )
                {
                    if(rollbackBugList[l].equals(installedBugs[m]))
                    {
                        if (!dependents.contains(installedOneOffs[i]))
                        {
                            dependents.add(installedOneOffs[i]);
                        }
                    }
                }
            }
        }
        OneOffEntry[] returnOneOffs = new OneOffEntry[dependents.size()];
        dependents.toArray(returnOneOffs);
        return returnOneOffs;
    }
    /**
     * This function compares two oneoff entry objects and returns true if
     * they are identical.
     **/
    protected static boolean isIdentical
    (OneOffEntry o1, OneOffEntry o2)
    {
        if(o1.equals(o2))
            return true;
        return false;
    }



    /**
     * This method sorts the oneoffs for rollback.
     *
     **/
    public static OneOffEntry [] sortForRollbackSnowballs(OneOffEntry [] oneoffs)
    {
        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::sortForRollbackSnowballs()" );

        OLogger.debug( buff );

        if( oneoffs == null || oneoffs.length==0 || oneoffs.length==1 )
        {
            buff.append( " oneoffs is null or 0 or 1, so no sorting." );
            OLogger.debug( buff );
            return oneoffs;
        }
        // Sorts in place by OneOffEntry's natural ordering and returns the same array.
        Arrays.sort(oneoffs);
        return oneoffs;
    }

    /**
     * This method sorts the patches so that the translatable snowball
     * patches will be applied first.
     *
     **/
    public static PatchObject [] sortForApplySnowballs(PatchObject [] pObjs) {
        StringBuffer		buff = new StringBuffer( "OPatchSessionHelper::sortForApplySnowballs()" );

        if( pObjs == null || pObjs.length==0 || pObjs.length==1 )
        {
            buff.append( " pObjs is null or 0 or 1, so no sorting." );
            OLogger.debug( buff );
            return pObjs;
        }

        ArrayList pList = new ArrayList();

        buff.append( " Given list - " );
        for ( int pIter = 0; pIter < pObjs.length; pIter++ ) {
            pList.add( pObjs[ pIter ] );

            buff.append( "  " ).append( pObjs[ pIter ].getPatchID() );
        }

        OLogger.debug( buff );

        ArrayList newList = new ArrayList();
        ArrayList transList = new ArrayList();
        ArrayList langList = new ArrayList();
        ArrayList otherList = new ArrayList();
        ArrayList singletonTransList = new ArrayList();
        ArrayList singletonOtherList = new ArrayList();
        ArrayList singletonLangList = new ArrayList();
        for( int i = 0; i < pList.size(); i++ ) {
            PatchObject po = ( PatchObject ) pList.get( i );
            // Branches are tested in order, so a patch that is both translatable and possibly a
            // translation lands in the translatable bucket.
            if(po.isSnowballPatch() && po.getPatchInventory().isTranslatable()) {
                // snowball patch that contains translatable units.
                transList.add( po );
            } else if ( po.isSnowballPatch()
                    && !po.getPatchInventory().mayBeTranslation() ) {
                // snowball patch that contains no translations.
                otherList.add( po );
            } else if ( po.isSnowballPatch()
                    && po.getPatchInventory().mayBeTranslation()) {
                // snowball patch that may contain translations.
                langList.add( po );
            } else if ( !po.isSnowballPatch()
                    && po.getPatchInventory().isTranslatable() ) {
                // single-off contains translatable units only.
                singletonTransList.add( po );
            } else if ( !po.isSnowballPatch()
                    && !po.getPatchInventory().mayBeTranslation() ) {
                // single-off contains NO translatables at all, just something
                // else only.
                singletonOtherList.add( po );
            } else {
                // single-off that have translated items and then some more
                singletonLangList.add(po);
            }
        }
        // The bucket order decides the result: snowball buckets come before single-offs, and input
        // order is kept within each bucket. A new array is returned and the input is not
        // reordered.
        newList.addAll( transList );
        newList.addAll( otherList );
        newList.addAll( langList );
        newList.addAll( singletonTransList );
        newList.addAll( singletonOtherList );
        newList.addAll( singletonLangList );
        PatchObject [] sortList = new PatchObject[ newList.size() ];

        buff = new StringBuffer( "Sorted list (after snowball order) is : " );

        for ( int i = 0; i < newList.size(); i++ ) {
            sortList[ i ] = ( PatchObject ) newList.get( i );
            buff.append( " " ).append( sortList[ i ].getPatchID() );
        }

        OLogger.debug( buff );
        return sortList;
    }

    public static void groupCompositeByNeighbor(PatchObject [] sortedPatches)
    {
       // Works in place and is quadratic in the worst case; an empty array never enters the loop.
       int i = 0;
       int j = sortedPatches.length - 1;

       // move non-composite patches from the end in front of composite ones
       while (i < j) {
           if (sortedPatches[i].getIsComposite() == true && !(sortedPatches[j].getIsComposite())) {
               PatchObject temp = sortedPatches[j];
               // Moving the element at j to i shifts i..j-1 right by one and keeps the relative
               // order of everything else. Example: [C1, N1, C2, N2] becomes [N2, C1, N1, C2],
               // then [N2, N1, C1, C2]. Non-composite patches end up in front, taken from the
               // back.
               for (int k = j; k > i; k--) {
                   sortedPatches[k] = sortedPatches[k - 1];
               }
               sortedPatches[i] = temp;
               i++;
           } else if (!sortedPatches[j].getIsComposite()) {
               i++;
           } else {
               j--;
           }
       }
    }

    public static PatchObject [] sortOnOverlay(PatchObject [] pObjs, boolean forApply)
    {
        StringBuffer            buff = new StringBuffer( "OPatchSessionHelper::sortOnOverlay()" );
        if( pObjs == null || pObjs.length==0 || pObjs.length==1 )
        {
            buff.append( " Sorting is not needed" );
            OLogger.justlog(OLogger.INFO, new String( buff ) );
            return(pObjs);
        }
        PatchObject [] ans = new PatchObject[pObjs.length];
        Map<String, PatchObject> patchMap = new HashMap<>();
        buff.append( " Given list : " );
        for(PatchObject tObj:pObjs) {
           patchMap.put(tObj.getPatchID(),tObj);
           buff.append("  ").append(tObj.getPatchID());
        }
        OLogger.justlog(OLogger.INFO, new String( buff ) );
        
        //build patch object graph     
        Map<String,List<String>> patchGraph = new HashMap<>();
        Map<String,Integer> patchIndegree = new HashMap<>();
        int rc = buildPatchObjectGraph(patchGraph, patchIndegree, patchMap);
        // With no overlay edge between the given patches, the input array is returned as given,
        // with no reversal for rollback.
        if(rc == 0) {
            ans = pObjs;
        } else {
            Map<String,Integer> compositeIndegree = new HashMap<>(); 
            Map<String,List<String>> compositeGraph = new HashMap<>();
            buildCompositeGraph(compositeGraph,compositeIndegree,patchMap);
            List<String> sortedPatchList = topologicalSort(patchGraph,patchIndegree);
             
            List<String> sortedCompositeList = topologicalSort(compositeGraph,compositeIndegree);
             
            // Either sort returns an empty list only when nodes remain unemitted, which means a
            // circular overlay. Both graphs are non-empty here because at least two patches were
            // given.
            if(sortedCompositeList.size() == 0 || sortedPatchList.size() == 0)
            {
               buff = new StringBuffer(
                   "Could not sort patches on overlay. Circular overlay between patches exist"  );
               RuntimeException re = new RuntimeException(buff.toString());
               throw re;
            }
             
            // bind each composite to its list of patches
            Map<String,List<String>> bindCompositePatches = new HashMap<>();
            // Walking in the patch-level topological order keeps each composite's list in overlay
            // order. A patch with several active constituents is listed under each of them.
            for(String pid:sortedPatchList) {
               // Here patchMap contains only patches given as input list
               // get the active constituents of pid
               List<String> constituentActives = getConstituentActives(patchMap.get(pid));
               List<String> list = null;
               if(constituentActives != null && constituentActives.size() > 0)
               {
                   for(String composite: constituentActives) {
                       list = bindCompositePatches.get(composite);
                       if(list == null)
                          list = new ArrayList();
                       list.add(pid);
                       bindCompositePatches.put(composite,list);
                   }
               }else
               {
                   list = bindCompositePatches.get(pid);
                   if(list == null)
                   {
                       list = new ArrayList();
                   }
                   list.add(pid);
                   bindCompositePatches.put(pid,list);
               }
            } 
            ans = new PatchObject[pObjs.length];
            int idx = 0;
            for(String temp:sortedCompositeList)
            {
               List<String> patchList = bindCompositePatches.get(temp);
               if(patchList != null && patchList.size() > 0) {
                  for(String pid: patchList ) { 
                      // it may have 2 reference added as composite and constituent,
                      // check for its availability        
                      if(patchMap.containsKey(pid))
                         ans[idx++] = patchMap.remove(pid);
                  }
               }
            }
            // for rollback apply should be in opposite order
            if(!forApply) {
               // Swapping from both ends reverses the array in place; with an odd length the
               // middle element stays put.
               for(int i=0;i<ans.length/2;i++) {
                 PatchObject t = ans[i];
                 ans[i] = ans[ans.length-i-1];
                 ans[ans.length-i-1] = t;
               }
            } 

            buff = new StringBuffer("Sorted list : ");
            for(PatchObject pObj:ans) {
                buff.append(" ").append(pObj.getPatchID());
            }
            OLogger.justlog(OLogger.INFO, new String( buff ) );
        }
        return(ans);
    }

    private static List<String> topologicalSort(Map<String,List<String>> graph, Map<String,Integer> indegree)
    {
       List<String> list = new ArrayList();
       Queue<String> queue = new LinkedList();
       Map<String,Boolean> visited = new HashMap();
       for(String key:graph.keySet()) {
          // The comparison unboxes, so every graph key needs an indegree entry; both builders
          // always put the two together.
          if(indegree.get(key) == 0) {
              queue.add(key);
              visited.put(key,true);
          }else {
              visited.put(key,false);
          }
       }

       int n = graph.size();
       while(!queue.isEmpty()) {
          String node = queue.poll();
          n--;
          list.add(node);
          for(String neighbor:graph.keySet()) {
             // Each node's list holds the IDs it must follow. Emitting a node lowers the count of
             // every pending node whose list has it, and a node is queued once its count reaches
             // zero.
             if(visited.get(neighbor) == false && graph.get(neighbor).contains(node)) {
                indegree.put(neighbor,indegree.get(neighbor)-1);
                if(indegree.get(neighbor) == 0) {
                    queue.offer(neighbor);
                    visited.put(neighbor,true);
                }
             }
         }
       }
       // Nodes left unemitted mean a cycle, and an empty list is returned; callers treat an empty
       // result as failure. The indegree map passed in is consumed.
       if(n == 0) return list;
       else return new ArrayList<String>();
    }



    private static int buildPatchObjectGraph(Map<String,List<String>> patchGraph, Map<String,Integer> patchIndegree,Map<String, PatchObject> patchMap)
    {
       // add number of edges to count value
       int res = 0;
       for(PatchObject pObj:patchMap.values()) {
           String pObjId = pObj.getPatchID();
           String[] temp = pObj.getOverLayOneOffs(); 
           List<String> overlays = new ArrayList();
           if(temp != null && temp.length > 0) {
               for(String overlay: temp) {
                   // add only those patches overlays are present in input list
                   if(patchMap.containsKey(overlay)) {
                       overlays.add(overlay);
                       res++;
                   }
               }
           }
           patchGraph.put(pObjId,overlays);
           // A patch's indegree is the number of input patches it overlays, all of which must come
           // before it.
           patchIndegree.put(pObjId,overlays.size());
       }
       return res;
    }

    private static void buildCompositeGraph(Map<String,List<String>> compositeGraph, Map<String,Integer> compositeIndegree,Map<String,PatchObject> patchMap)
    {
       for(PatchObject pObj:patchMap.values()) {
           List<String> overlayComposites = getOverlayComposites(pObj,patchMap);
           int overlayCompositesSize = overlayComposites.size();
           // A composite patch is keyed by each of its active constituents rather than by its own
           // ID, so patches sharing a constituent collapse into one node. When several do, the
           // last one put wins.
           if(pObj.getIsComposite()) {
               List<String> constituentActives = getConstituentActives(pObj);
               for(String composite:constituentActives) {
                   compositeGraph.put(composite,overlayComposites);
                   compositeIndegree.put(composite,overlayCompositesSize);
               }
           } else {
               compositeGraph.put(pObj.getPatchID(),overlayComposites);
               compositeIndegree.put(pObj.getPatchID(),overlayCompositesSize);
           }
       }
    }

    private static List<String> getOverlayComposites(PatchObject pObj, Map<String,PatchObject> patchMap)
    {        
       List<String> resultList = new ArrayList();
       // The set keeps each target once. The node's count is this list's size, and topologicalSort
       // decrements it at most once per emitted node, so a duplicate would leave it stuck above
       // zero.
       Set<String> resultSet = new HashSet();
       String pObjId = pObj.getPatchID();

       List<String> pObjActiveConstituentsList = getConstituentActives(pObj);

       String[] overlayPatchList = pObj.getOverLayOneOffs();
       if(overlayPatchList != null && overlayPatchList.length > 0) {
           for(String overlayPatch:overlayPatchList) { 
               PatchObject overlayPatchObj = patchMap.get(overlayPatch);
               List<String> overlayConstituentActivesList = new ArrayList();
               if(overlayPatchObj != null) {
                  if(overlayPatchObj.getIsComposite()) {
                     for(String overlay: getConstituentActives(overlayPatchObj)) {
                         // Targets shared with pObj's own constituents are dropped. They would
                         // form an edge from a node to itself, which topologicalSort reports as a
                         // cycle.
                         if(!pObjActiveConstituentsList.contains(overlay)) {
                            resultSet.add(overlay);
                         }
                     }
                  }else {
                     String overlay = overlayPatchObj.getPatchID();
                      if(!pObjActiveConstituentsList.contains(overlay)) {
                          resultSet.add(overlay);
                      }
                      
                  }    
               }
           }
           
       }
       resultList.addAll(resultSet);
       return resultList;
    }

    private static List<String> getConstituentActives(PatchObject pObj)
    {
       List<String> resultList = new ArrayList();
       String temp = pObj.getPatchInventory().constituentActiveField;
       if(temp != null && temp.length() > 0) {
           // The field is split on commas without trimming. For example, "C1,C2" gives [C1, C2],
           // while a null or empty field gives an empty list, never null.
           for(String part: temp.split(","))
           {
              resultList.add(part);
           }
       }
       return resultList;
    }

}
