package com.oracle.cie.gdr.external;

/**
 * A patch installed in a home.
 */
public interface Patch
{
    String getPatchId();
}
