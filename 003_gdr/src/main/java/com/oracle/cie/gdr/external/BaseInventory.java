package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * What a metadata home or a repository offers: distributions, feature sets and components.
 */
public interface BaseInventory
{
    Collection<Distribution> getDistributions() throws InventoryException;

    /**
     * An item is named by both name and version, as the collections returned here hold them.
     */
    Distribution getDistribution(String name, String version) throws InventoryException;

    Collection<FeatureSet> getFeatureSets() throws InventoryException;

    FeatureSet getFeatureSet(String name, String version) throws InventoryException;

    Collection<Component> getComponents() throws InventoryException;

    Component getComponent(String name, String version) throws InventoryException;
}
