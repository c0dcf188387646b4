package com.oracle.cie.gdr.external;

/**
 * The order federated homes are given in: the directly linked ones before the ones reached
 * through them.
 */
public enum FederatedSorting
{
    /**
     * The only sorting; passed to the sorted federated inventory lookup.
     */
    DIRECT_FIRST
}
