package com.oracle.cie.dependency.graph;

import java.util.HashSet;
import java.util.Set;

/**
 * Traversals of directed graphs.
 */
public class DirectedGraphHelper
{
    private DirectedGraphHelper()
    {
    }

    /**
     * Visits the vertices reachable from start, depth first along the edges in their order, each
     * once; with visitStart the start vertex is visited first.
     */
    public static <K, V extends DefaultVertex<K>, L, E extends DefaultEdge<V, L>, G extends DirectedGraph<K, V, L, E>>
        void depthFirstEdgeTraversal(G graph, VisitorAdaptor<K, V, L, E, G> visitor, V start, boolean visitStart)
    {
        Set<V> visited = new HashSet<V>();
        // The start is marked before the walk, so an edge leading back to it never visits it
        // again.
        visited.add(start);
        // Without visitStart, the start is not passed to the visitor, but its edges are still
        // followed.
        if (!visitStart || visitor.preVisit(null, start))
        {
            traverse(graph, visitor, start, visited);
        }
    }

    private static <K, V extends DefaultVertex<K>, L, E extends DefaultEdge<V, L>, G extends DirectedGraph<K, V, L, E>>
        void traverse(G graph, VisitorAdaptor<K, V, L, E, G> visitor, V vertex, Set<V> visited)
    {
        for (E edge : graph.getOutgoingEdges(vertex))
        {
            V to = edge.getTo();
            // add is false for a vertex already seen, so each vertex reaches preVisit at most
            // once, even if preVisit then returned false.
            if (visited.add(to) && visitor.preVisit(edge, to))
            {
                traverse(graph, visitor, to, visited);
            }
        }
    }
}
