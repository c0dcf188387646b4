package com.oracle.cie.gdr.external;

/**
 * An install type offered to the installer front end.
 */
public interface InstallType
{
    /**
     * InstallTypeImpl compares install types by this name alone, so a Set keeps one per name.
     */
    String getName();

    /**
     * True for the install type that lets the feature sets be chosen one by one.
     */
    boolean isCustom();

    /** the name to show the user */
    String getLocalizedExternalName();

    /** true when the install type cannot go into the home */
    boolean isIncompatible();

    /** true when the home holds the install type already */
    boolean isInstalled();
}
