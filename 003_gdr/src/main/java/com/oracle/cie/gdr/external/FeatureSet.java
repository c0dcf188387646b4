package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A feature set installed in a home or offered by a repository.
 */
public interface FeatureSet
{
    String getName();

    String getVersion();

    String getType();

    String getSubType();

    /**
     * FeatureSetImpl returns its component references here and never throws.
     */
    Collection<Component> getComponents() throws InventoryException;
}
