/*
 * Declares what a home's inventory answers: the distributions, feature sets, components and
 * patches installed, either looked up by name and version (patches by id) or filtered by a related
 * item, type or subtype. It also reports whether the home is federated and lists the inventories
 * of its federated homes. Further methods control caching and refresh. InventoryFactory obtains an
 * implementation by reflection, and every query may throw InventoryException when the inventory
 * cannot be read.
 */
package com.oracle.cie.gdr.external;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;

/**
 * The inventory of an Oracle home: what is installed in it, and the homes it is federated with.
 * Answers may be cached for the program (see the inventory cache methods).
 */
public interface OracleHomeInventory extends BaseInventory
{
    File getHomeDir();

    Path getHomeDirPath();

    /**
     * enableInventoryCache, disableInventoryCache and cleanInventoryCache together govern whether
     * answers are kept between calls.
     */
    void enableInventoryCache();

    void disableInventoryCache();

    void cleanInventoryCache();

    Collection<Distribution> getInstalledDistributions() throws InventoryException;

    Collection<FeatureSet> getInstalledFeatureSets() throws InventoryException;

    Collection<Component> getInstalledComponents() throws InventoryException;

    Distribution getInstalledDistribution(String name, String version) throws InventoryException;

    FeatureSet getInstalledFeatureSet(String name, String version) throws InventoryException;

    Component getInstalledComponent(String name, String version) throws InventoryException;

    boolean isDistributionInstalled(String name, String version) throws InventoryException;

    boolean isFeatureSetinstalled(String name, String version) throws InventoryException;

    boolean isComponentInstalled(String name, String version) throws InventoryException;

    /**
     * Each filtered query takes an item of another kind and returns the installed items related to
     * it.
     */
    Collection<Distribution> getInstalledDistributions(Component component) throws InventoryException;

    Collection<Distribution> getInstalledDistributions(FeatureSet featureSet) throws InventoryException;

    Collection<FeatureSet> getInstalledFeatureSets(Component component) throws InventoryException;

    Collection<FeatureSet> getInstalledFeatureSets(String type) throws InventoryException;

    Collection<FeatureSet> getInstalledFeatureSets(String type, String subtype) throws InventoryException;

    Patch getInstalledPatch(String patchId) throws InventoryException;

    Collection<Patch> getInstalledPatches() throws InventoryException;

    Collection<Patch> getInstalledPatches(Component component) throws InventoryException;

    Collection<Patch> getInstalledPatches(FeatureSet featureSet) throws InventoryException;

    Collection<Patch> getInstalledPatches(Distribution distribution) throws InventoryException;

    boolean isPatchInstalled(String patchId) throws InventoryException;

    /**
     * Declared to throw InventoryException, so re-reading the home can fail like any other query.
     */
    void refresh() throws InventoryException;

    String getGlobalUniqueID() throws InventoryException;

    boolean isFederatedHome() throws InventoryException;

    /**
     * FederatedRelationship has one constant, CHAINED_DEPENDENCY, so every call asks for homes
     * reached through chains of dependencies.
     */
    Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, boolean includeSelf)
        throws InventoryException;

    /**
     * FederatedSorting has one constant, DIRECT_FIRST, which puts directly linked homes ahead of
     * those reached through them.
     */
    Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, FederatedSorting sorting,
                                                                      boolean includeSelf) throws InventoryException;
}
