package com.oracle.cie.gdr.selection;

/**
 * An item a user may select for installation.
 */
public interface Selectable
{
    String getName();

    String getVersion();

    /**
     * Whether the user has chosen the item for installation.
     */
    boolean isSelected();
}
