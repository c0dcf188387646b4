package oracle.opatch.conflicttextualinterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class GraphHelper
{
    
    /**
     * Use the following algorithm to topological sorting:
     * 1. Count the "IN" degree of each node.
     * 2. Add nodes which "IN" degree equals 0 to a queue.
     * 3. Get a node from the queue, deal with it.
     *        If it has it neighbors, degrade their "IN" degree, if some of their "IN" degree becomes 0, push them in the queue.
     * 4. Repeat step 3, until the queue is empty.
     * Nodes on a cycle never reach "IN" degree 0, so they are missing from the result.
     */
    public Collection topologicalSort(HashMap patchesMap){

        // The graph has one vertex per map key, so a relative ID that matches no key adds no edge
        // and no in-degree.
        Graph graph = new Graph(patchesMap);
        VNode[] mVexs = graph.getVertex();

        int num = mVexs.length;
        int[] ins = new int[num];
        Collection<IPatch> sortedPatches = new ArrayList();
        Queue<Integer> queue = new LinkedList();

        //Count "In" degree of each node and add nodes with "In" degree 0 to the queue.
        for (int i = 0; i < num; i++)
        {
            ENode node = mVexs[i].firstEdge;
            while(node != null)
            {
                // An edge i -> j means patch i lists patch j as a relative, so j waits until every
                // patch naming it has been emitted.
                ins[node.ivex]++;
                node = node.nextEdge;
            }
        }
        for (int i = 0; i < num; i++)
        {
            if(ins[i] == 0)
            {
                queue.offer(i);
            }
        }

        //Retrieve patches one by one from the queue, degrading the "IN" degree of their children, if the "IN" degree of one child equals to 0, add it to the queue.
        while(!queue.isEmpty())
        {
            // Vertices are indexed in the Graph's sort order, so among ready nodes the longer or
            // higher patch ID comes out first, which keeps the output repeatable.
            int j = queue.poll();
            sortedPatches.add(mVexs[j].patch);
            ENode node = mVexs[j].firstEdge;
            while(node != null)
            {
                ins[node.ivex]--;
                if(ins[node.ivex] == 0)
                {
                    queue.offer(node.ivex);
                }
                node = node.nextEdge;
            }
        }
        // Fewer entries than vertices means some nodes sat on a cycle; isCycle depends on this.
        return sortedPatches;
    }

    /**
     * Edges combine prereqs and overlays, and a relative found only as a sub patch of a composite
     * in the list is redirected to that composite.
     */
    public Collection topologicalSort(Collection patches){
        //First we build the patches map for topological sorting.
        HashMap patchesMap = new HashMap();
        HashSet relatives,tempSet;
        IPatch p;
        String relative;
        Iterator iterator;
        boolean noMatch;
        for(Object o:patches){
            p = (IPatch)o;
            relatives = new HashSet();
            tempSet = new HashSet();
            relatives.addAll(p.getPrereqsID());
            relatives.addAll(p.getOverlaysID());
            // Composite patches keep only their own listed relatives and get no redirection.
            if(!p.isComposite()){
                iterator = relatives.iterator();
                while (iterator.hasNext()){
                    relative = (String)iterator.next();
                    //First check if this prereq is in the patches list, if yes, we do not need to have further check.
                    noMatch = true;
                    for(Object mo:patches){
                        IPatch mp = (IPatch)mo;
                        if(mp.getPatchId().equals(relative)) {
                            noMatch = false;
                            break;
                        }
                    }
                    // Every composite holding the relative as a sub patch is added, not just the
                    // first.
                    if(noMatch){ //Check if this prereq is a patch which is part of another patch.
                        for(Object mo:patches){
                            IPatch mp = (IPatch)mo;
                            if(mp.isComposite()){
                                Collection<IPatch> subPatches = mp.getSubPatches();
                                for(IPatch sp: subPatches){
                                    if(sp.getPatchId().equals(relative)){
                                        tempSet.add(mp.getPatchId());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            relatives.addAll(tempSet);
            patchesMap.put(p,relatives);
        }
        return topologicalSort(patchesMap);
    }

    /**
     * Prereqs and overlays are checked as separate graphs, so a loop that needs both kinds of edge
     * is not reported here.
     */
    public boolean isCycle(Collection<IPatch> patches){
        HashMap prereqMap = new HashMap();

        for(IPatch p:patches){
            prereqMap.put(p,p.getPrereqsID());
        }

        Collection sortedPrereqPatches = topologicalSort(prereqMap);


        HashMap overlayMap = new HashMap();
        for (IPatch p:patches){
            overlayMap.put(p,p.getOverlaysID());
        }
        Collection sortedOverlayPatches =topologicalSort(overlayMap);


        // Any patch missing from either sorted result was stuck on a cycle.
        if(sortedPrereqPatches.size()==patches.size()&&sortedOverlayPatches.size()==patches.size())
        {
            return false;
        }else
        {
            return true;
        }
    }

    public class ENode
    {
        int ivex;
        ENode nextEdge;
    }

    public  class VNode
    {
        IPatch patch;
        ENode firstEdge;
        
        public VNode()
        {
            firstEdge = null;
            patch = null;
        }
    }
    
    public  class Graph{
        private VNode[] mVexs;
        public Graph(HashMap patchesMap)
        {
            
            mVexs = null;
            
            Set<IPatch> patchSet = patchesMap.keySet();
            List<IPatch> patches = new ArrayList<IPatch>();
            for (IPatch patch : patchSet){
                patches.add(patch);
            }
            // Order is by ID length descending, then ID descending: "12345" precedes "9999", and
            // "200" precedes "100".
            Collections.sort(patches, new Comparator<IPatch>(){
                @Override
                public int compare(IPatch p1, IPatch p2){
                    int p1Len = p1.getPatchId().length();
                    int p2Len = p2.getPatchId().length();
                    if (p1Len < p2Len){
                        return 1;
                    }else if (p1Len > p2Len){
                        return -1;
                    }else{
                        return p2.getPatchId().compareTo(p1.getPatchId());
                    }
                }
            });

            int vlen = patches.size();
            mVexs = new VNode[vlen];
            for(int i = 0;i<vlen;i++){
                mVexs[i] = new VNode();
                mVexs[i].patch = patches.get(i);
                mVexs[i].firstEdge = null;
            }
            for(int i = 0;i<vlen;i++){
                IPatch p1 = patches.get(i);
                // Every key must map to a non-null collection or this throws NullPointerException.
                Collection<String> relatives = (Collection)patchesMap.get(p1);
                if(!relatives.isEmpty()){
                    for(int j = 0;j<vlen;j++){
                        IPatch p2 = patches.get(j);
                        // Equal patch IDs on several vertices each receive an edge; a relative is
                        // only checked against patches in the map.
                        if(relatives.contains(p2.getPatchId())){
                            ENode enode = new ENode();
                            enode.ivex = j;
                            if(mVexs[i].firstEdge == null)
                                mVexs[i].firstEdge = enode;
                            else
                                addNodeToChain(mVexs[i].firstEdge,enode);
                        }
                    }
                }
            }
        }
        
        
        public VNode[] getVertex()
        {
            return mVexs;
        }


        /**
         * Appends at the tail so edges keep the vertex index order; a null head does nothing, so
         * the caller sets firstEdge itself.
         */
        private void addNodeToChain(ENode head, ENode newNode) {
            if(head == null)
            {
                return;
            }else
            {
                ENode point = head;
                while(point.nextEdge != null)
                {
                    point = point.nextEdge;
                }
                point.nextEdge = newNode;
            }

        }
    }
    
}
