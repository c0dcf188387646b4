package com.oracle.cie.dependency.graph;

import java.io.PrintStream;

/**
 * Receives the vertices of a traversal of a graph G, each with the edge it was reached by (none
 * for the start vertex); traces them when given a stream.
 */
public class VisitorAdaptor<K, V extends DefaultVertex<K>, L, E extends DefaultEdge<V, L>, G extends DirectedGraph<K, V, L, E>>
{
    /**
     * Null means no tracing.
     */
    private final PrintStream _traceOut;

    public VisitorAdaptor(PrintStream traceOut)
    {
        _traceOut = traceOut;
    }

    /**
     * Called when a vertex is first reached; false stops the traversal going below it.
     */
    public boolean preVisit(E edge, V vertex)
    {
        visit(edge, vertex);
        return true;
    }

    public void visit(E edge, V vertex)
    {
        if (_traceOut != null)
        {
            // For example, "dep: b" for vertex b reached by an edge labelled dep; just "a" for the
            // start vertex.
            _traceOut.println((edge == null ? "" : edge.getLabel() + ": ") + vertex);
        }
    }
}
