package com.oracle.cie.gdr.external;

/**
 * An install type offered to the installer front end.
 */
public interface InstallType
{
    String getName();
}
