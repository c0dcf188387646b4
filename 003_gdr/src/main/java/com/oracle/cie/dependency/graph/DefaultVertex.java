package com.oracle.cie.dependency.graph;

/**
 * A vertex of a directed graph, named by its key.
 */
public class DefaultVertex<K>
{
    private final K _key;

    public DefaultVertex(K key)
    {
        _key = key;
    }

    public K getKey()
    {
        return _key;
    }

    @Override
    public String toString()
    {
        // A null key prints as "null" rather than throwing.
        return String.valueOf(_key);
    }

    /**
     * Makes the vertices of a graph.
     */
    public static class DefaultVertexFactory
    {
        /**
         * The type parameter is per call, so one factory serves graphs of any key type.
         */
        public <K> DefaultVertex<K> createVertex(K key)
        {
            return new DefaultVertex<K>(key);
        }
    }
}
