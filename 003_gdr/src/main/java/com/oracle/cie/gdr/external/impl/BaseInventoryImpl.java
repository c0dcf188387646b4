/*
 * Answers inventory queries from the metadata home held in _metaDataHome. Subclasses load it
 * through loadMetaDataHome and must set it before any query, because every method dereferences it.
 * Distributions and feature sets come from helper singletons bound to that home's class loader,
 * while components come from walking the component folders on disk. Single-item lookups scan the
 * whole collection on every call and return null when nothing matches. Checked helper and I/O
 * failures are wrapped in InventoryException.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.BaseInventory;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * What a metadata home offers: the distributions, feature sets and components it defines.
 */
public abstract class BaseInventoryImpl implements BaseInventory
{
    /**
     * Null until a subclass assigns it; every query reads it directly.
     */
    protected MetaDataHome _metaDataHome;

    /**
     * Subclasses implement both the File and the Path form; the methods of this class read only
     * the field.
     */
    protected abstract MetaDataHome loadMetaDataHome(File metaDataHome) throws InventoryException;

    protected abstract MetaDataHome loadMetaDataHome(Path metaDataHome) throws InventoryException;

    public Collection<Distribution> getDistributions() throws InventoryException
    {
        try
        {
            // The helper is obtained for the home's own class loader, and the result is copied
            // into a new ArrayList, so callers may change the returned list.
            return new ArrayList<Distribution>(DistributionHelper.getInstance(_metaDataHome.getClassLoader()).getDistributions(_metaDataHome));
        }
        catch (IOException | DataHandlerException | GdrException e)
        {
            // IOException, DataHandlerException and GdrException all become one
            // InventoryException, with the original kept as its cause.
            throw new InventoryException(e);
        }
    }

    public Distribution getDistribution(String name, String version) throws InventoryException
    {
        // Reloads every distribution on each call, so a lookup costs a full read.
        for (Distribution d : getDistributions())
        {
            // A null name or version never matches, because equals(null) is false, so such a
            // lookup returns null.
            if (d.getName().equals(name) && d.getVersion().equals(version))
            {
                return d;
            }
        }
        return null;
    }

    public Collection<FeatureSet> getFeatureSets() throws InventoryException
    {
        try
        {
            // The stored feature sets are wrapped one by one into FeatureSetImpl by
            // getFeatureSets(Collection).
            return getFeatureSets(FeatureSetHelper.getInstance(_metaDataHome.getClassLoader()).getFeatureSets(_metaDataHome));
        }
        catch (IOException | DataHandlerException | GdrException e)
        {
            throw new InventoryException(e);
        }
    }

    public FeatureSet getFeatureSet(String name, String version) throws InventoryException
    {
        for (FeatureSet f : getFeatureSets())
        {
            if (f.getName().equals(name) && f.getVersion().equals(version))
            {
                return f;
            }
        }
        return null;
    }

    /**
     * The components of the metadata home (Components/name/version).
     */
    public Collection<Component> getComponents() throws InventoryException
    {
        // Collects name and version pairs from the folders under the component metadata home, in
        // the order the directory streams return them.
        List<ComponentReference> refs = new ArrayList<ComponentReference>();
        Path dir = _metaDataHome.getComponentMetaDataHomePath().resolve(ComponentHelper.COMPONENTS_DIR);
        // A missing components folder gives an empty collection rather than an error.
        if (Files.isDirectory(dir))
        {
            // The Files::isDirectory filter skips plain files at both levels, so only name/version
            // folder pairs are visited.
            try (DirectoryStream<Path> names = Files.newDirectoryStream(dir, Files::isDirectory))
            {
                for (Path name : names)
                {
                    // The inner stream is opened and closed once for each component name.
                    try (DirectoryStream<Path> versions = Files.newDirectoryStream(name, Files::isDirectory))
                    {
                        for (Path version : versions)
                        {
                            // A version folder counts only if it holds the component definition
                            // file; for example, name/1.0 with the file is listed, while name/2.0
                            // without it is skipped.
                            if (Files.isRegularFile(version.resolve(ComponentHelper.COMPONENT_DEF_FILE)))
                            {
                                refs.add(new ComponentReference(name.getFileName().toString(), version.getFileName().toString()));
                            }
                        }
                    }
                }
            }
            catch (IOException e)
            {
                // An IOException from either the outer or the inner stream ends the whole walk.
                throw new InventoryException(e);
            }
        }
        return getComponents(refs);
    }

    public Component getComponent(String name, String version) throws InventoryException
    {
        for (Component c : getComponents())
        {
            if (c.getName().equals(name) && c.getVersion().equals(version))
            {
                return c;
            }
        }
        return null;
    }

    /**
     * The ComponentReference values are used as Component directly; the LinkedHashSet keeps their
     * discovery order and drops any that are equal.
     */
    Collection<Component> getComponents(Collection<ComponentReference> refs)
    {
        return new LinkedHashSet<Component>(refs);
    }

    Collection<FeatureSet> getFeatureSets(Collection<com.oracle.cie.gdr.dao.ftr.FeatureSet> featureSets) throws InventoryException
    {
        // FeatureSetImpl does not override equals, so this set compares wrappers by identity and
        // keeps every one of them.
        Collection<FeatureSet> wrappers = new LinkedHashSet<FeatureSet>();
        for (com.oracle.cie.gdr.dao.ftr.FeatureSet f : featureSets)
        {
            // Each wrapper is built in INSTALL mode against the same metadata home.
            wrappers.add(new FeatureSetImpl(f, _metaDataHome, Mode.INSTALL));
        }
        return wrappers;
    }
}
