package com.oracle.cie.gdr.external;

/**
 * How a federated home relates to a home: one it depends on, through any number of links.
 */
public enum FederatedRelationship
{
    /**
     * The only relationship; the federated inventory lookups take it as argument.
     */
    CHAINED_DEPENDENCY
}
