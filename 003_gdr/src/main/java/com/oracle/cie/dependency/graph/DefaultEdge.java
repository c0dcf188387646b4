/*
 * Holds one immutable from, to and label triple; DirectedGraph builds each of its edges through
 * the nested factory and casts the result to its own edge type.
 */
package com.oracle.cie.dependency.graph;

/**
 * A labelled edge from one vertex to another.
 */
public class DefaultEdge<V, L>
{
    private final V _from;
    private final V _to;
    private final L _label;

    public DefaultEdge(V from, V to, L label)
    {
        _from = from;
        _to = to;
        _label = label;
    }

    public V getFrom()
    {
        return _from;
    }

    public V getTo()
    {
        return _to;
    }

    public L getLabel()
    {
        return _label;
    }

    @Override
    public String toString()
    {
        // Example: from a, label x and to b give "a -x-> b".
        return _from + " -" + _label + "-> " + _to;
    }

    /**
     * Makes the edges of a graph.
     */
    public static class DefaultEdgeFactory
    {
        public <V, L> DefaultEdge<V, L> createEdge(V from, V to, L label)
        {
            return new DefaultEdge<V, L>(from, to, label);
        }
    }
}
