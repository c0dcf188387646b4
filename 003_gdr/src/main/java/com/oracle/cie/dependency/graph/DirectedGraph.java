/*
 * Stores vertices by key and, per vertex, the list of edges leaving it, both in insertion order,
 * building each through the factories it was given. A vertex must come from insertVertex before
 * any edge leaves it, since that is where its edge list is made. DirectedGraphHelper walks the
 * graph through getOutgoingEdges.
 */
package com.oracle.cie.dependency.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A directed graph: vertices by key, and the labelled edges leaving each vertex, in the order
 * they were inserted.
 */
public class DirectedGraph<K, V extends DefaultVertex<K>, L, E extends DefaultEdge<V, L>>
{
    private final DefaultVertex.DefaultVertexFactory _vertexFactory;
    private final DefaultEdge.DefaultEdgeFactory _edgeFactory;
    private final Map<K, V> _vertices = new LinkedHashMap<K, V>();
    private final Map<V, List<E>> _edges = new LinkedHashMap<V, List<E>>();

    public DirectedGraph(DefaultVertex.DefaultVertexFactory vertexFactory, DefaultEdge.DefaultEdgeFactory edgeFactory)
    {
        _vertexFactory = vertexFactory;
        _edgeFactory = edgeFactory;
    }

    public V getVertex(K key)
    {
        return _vertices.get(key);
    }

    /**
     * The vertex of the key, made when there is none.
     */
    @SuppressWarnings("unchecked")
    public V insertVertex(K key)
    {
        V vertex = _vertices.get(key);
        if (vertex == null)
        {
            vertex = (V) _vertexFactory.createVertex(key);
            _vertices.put(key, vertex);
            // The empty list made here is what insertDirectedEdge appends to.
            _edges.put(vertex, new ArrayList<E>());
        }
        return vertex;
    }

    @SuppressWarnings("unchecked")
    public E insertDirectedEdge(V from, V to, L label)
    {
        E edge = (E) _edgeFactory.createEdge(from, to, label);
        // There is no duplicate check: inserting the same from, to and label twice gives two
        // edges.
        _edges.get(from).add(edge);
        return edge;
    }

    public List<E> getOutgoingEdges(V vertex)
    {
        List<E> edges = _edges.get(vertex);
        // An unknown vertex gets a fresh empty list that is not stored, so adding to it leaves the
        // graph unchanged.
        return edges == null ? new ArrayList<E>() : edges;
    }
}
