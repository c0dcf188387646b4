/*
 * Builds, from a Distribution definition, the ordered set of feature sets it uses, walking its
 * groups and their references. External references become separate objects flagged dummy and
 * external, kept apart from the rest. Given registry info, references the registry does not list
 * are skipped. The others are read through FeatureSetHelper and take the status, singleton flag
 * and per-component status, patch level, original version and target statuses that the registry
 * records. The installed queries then filter on the status these objects carry.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A distribution with its feature sets, read from a metadata home: one to install from a ship
 * home, or one installed in a home, whose feature sets and components then carry the state its
 * registry entry records.
 */
public class DistributionTarget
{
    private final Distribution _distribution;
    /**
     * Feature sets in group, then reference, order; every installed query filters this set.
     */
    private final Set<FeatureSet> _featureSets = new LinkedHashSet<FeatureSet>();
    /**
     * Built from the reference alone: never read from the metadata home and never given registry
     * state.
     */
    private final Set<FeatureSet> _dummyExternalFeatureSets = new LinkedHashSet<FeatureSet>();

    /**
     * The distribution as the metadata home defines it, with its (non external) feature sets.
     */
    public DistributionTarget(MetaDataHome metaDataHome, Distribution distribution)
        throws IOException, DataHandlerException, GdrException
    {
        // With no info, every non-external reference is read and none is given registry state.
        this(metaDataHome, distribution, null);
    }

    /**
     * The distribution installed in a home, with the state of its registry entry (info).
     */
    public DistributionTarget(MetaDataHome metaDataHome, Distribution distribution, DistributionInfo info)
        throws IOException, DataHandlerException, GdrException
    {
        _distribution = distribution;
        FeatureSetHelper helper = FeatureSetHelper.getInstance(metaDataHome.getClassLoader());
        for (FeatureSetGroup group : distribution.getFeatureSetGroups())
        {
            for (FeatureSetReference ref : group.getFeatures())
            {
                if (ref.isExternal())
                {
                    FeatureSet dummy = new FeatureSet(ref.getName(), ref.getVersion(), metaDataHome.getClassLoader());
                    dummy.setDummy(true);
                    dummy.setExternal(true);
                    _dummyExternalFeatureSets.add(dummy);
                    // This skips both the registry lookup and the metadata read below.
                    continue;
                }
                // Looked up among the registry's features by name and version; stays null when
                // there is no info.
                FeatureInfo featureInfo = info == null ? null
                    : RegistryHelper.getInstance().getFeatureInfo(info.getFeatures(), ref.getName(), ref.getVersion(), true);
                // In the installed view the set holds only what the registry knows; e.g. a group
                // naming f1 and f2 with only f1 in the registry yields just f1.
                if (info != null && featureInfo == null)
                {
                    continue;
                }
                // Read before any state is applied, since setState writes onto this object and its
                // component references.
                FeatureSet feature = helper.getFeatureSet(metaDataHome, ref);
                if (featureInfo != null)
                {
                    setState(feature, featureInfo);
                }
                _featureSets.add(feature);
            }
        }
    }

    private static void setState(FeatureSet feature, FeatureInfo info)
    {
        feature.setStatus(info.getStatus());
        // The singleton flag is only ever raised here, never cleared.
        if (info.isSingleton())
        {
            feature.setSingleton(true);
        }
        // Components the registry does not list keep the status they were read with.
        for (ComponentReference ref : feature.getComponentReferences())
        {
            ComponentInfo c = RegistryHelper.getInstance().getComponentInfo(info.getComponents(), ref.getName(), ref.getVersion(), true);
            if (c != null)
            {
                ref.setStatus(c.getStatus());
                ref.setPatchLevel(c.getPatchLevel());
                ref.setOriginalVersion(c.getOriginalVersion());
                for (TargetInfo t : c.getTargets())
                {
                    // One status per target, keyed by the reference qualifier string the registry
                    // stores.
                    ref.setComponentTargetStatus(t.getReferenceQualifier(), t.getStatus());
                }
            }
        }
    }

    public Distribution getDistribution()
    {
        return _distribution;
    }

    public String getDistributionName()
    {
        return _distribution.getName();
    }

    public String getDistributionVersion()
    {
        return _distribution.getVersion();
    }

    public DirectoryMap getDirectoryMap()
    {
        return _distribution.getDirectoryMap();
    }

    /**
     * The installed feature set of that name and version; null when it is not installed.
     */
    public FeatureSet getFeatureSet(String name, String version)
    {
        for (FeatureSet feature : getInstalledFeatureSets())
        {
            // Name and version must match exactly; the first match in feature set order wins.
            if (feature.getName().equals(name) && feature.getVersion().equals(version))
            {
                return feature;
            }
        }
        return null;
    }

    public Set<FeatureSet> getFeatureSets()
    {
        return _featureSets;
    }

    /**
     * Stand-ins for the feature sets the distribution takes from other homes.
     */
    public Set<FeatureSet> getDummyExternalFeatureSets()
    {
        return _dummyExternalFeatureSets;
    }

    public Set<FeatureSet> getInstalledFeatureSets()
    {
        // Rebuilt on each call from the statuses the objects carry, so a status changed later on a
        // feature set shows up here.
        Set<FeatureSet> installed = new LinkedHashSet<FeatureSet>();
        for (FeatureSet feature : _featureSets)
        {
            if (feature.getStatus().isInstalled())
            {
                installed.add(feature);
            }
        }
        return installed;
    }

    /**
     * The installed components of the feature set (none when it is not installed).
     */
    public Set<ComponentReference> getInstalledComponents(FeatureSet feature)
    {
        Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
        for (FeatureSet f : getInstalledFeatureSets())
        {
            // Only installed feature sets are checked, so an uninstalled one yields an empty set
            // even if its components carry an installed status.
            if (f.equals(feature))
            {
                for (ComponentReference ref : f.getComponentReferences())
                {
                    if (ref.getStatus().isInstalled())
                    {
                        installed.add(ref);
                    }
                }
            }
        }
        return installed;
    }

    public Set<ComponentReference> getInstalledComponents()
    {
        // A component shared by two installed feature sets is kept once, as the set's equality
        // decides.
        Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
        for (FeatureSet feature : getInstalledFeatureSets())
        {
            installed.addAll(getInstalledComponents(feature));
        }
        return installed;
    }

    @Override
    public String toString()
    {
        return _distribution.toString();
    }
}
