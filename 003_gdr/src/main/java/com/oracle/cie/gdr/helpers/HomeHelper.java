package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Queries over the distributions installed in homes.
 */
public class HomeHelper
{
    private HomeHelper()
    {
    }

    /**
     * Whether the location is a home of the classic installer (inventory/ContentsXML/comps.xml).
     */
    public static boolean isLegacyHome(Path homeDir)
    {
        // Only a regular file counts; a home without an inventory folder gives false.
        return Files.isRegularFile(homeDir.resolve(Home.INVENTORY_DIR).resolve("ContentsXML").resolve("comps.xml"));
    }

    /**
     * The stand-ins of the feature sets the distributions take from other homes.
     */
    public static Set<FeatureSet> getExternalDummyFeatures(Collection<DistributionTarget> distributions)
    {
        // A feature set shared by several distributions is listed once, in the order first met.
        Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        for (DistributionTarget target : distributions)
        {
            features.addAll(target.getDummyExternalFeatureSets());
        }
        return features;
    }

    /**
     * The installed components of each installed feature set of the distribution, read from the
     * home's metadata.
     */
    public static Map<FeatureSet, Collection<Component>> getInstalledComponents(DistributionTarget distribution,
                                                                                ServiceHolder serviceHolder,
                                                                                MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        Map<FeatureSet, Collection<Component>> components = new LinkedHashMap<FeatureSet, Collection<Component>>();
        ComponentHelper helper = ComponentHelper.getInstance(metaDataHome.getClassLoader());
        for (FeatureSet feature : distribution.getInstalledFeatureSets())
        {
            // Equal components of one feature set collapse into one, in first-seen order.
            Collection<Component> c = new LinkedHashSet<Component>();
            for (ComponentReference ref : distribution.getInstalledComponents(feature))
            {
                // Each reference is read from the home's metadata in INSTALL mode; an exception
                // from any one read ends the whole call.
                c.add(helper.getComponent(metaDataHome, ref, Mode.INSTALL));
            }
            // A feature set with no installed components still gets an empty entry.
            components.put(feature, c);
        }
        return components;
    }

    /**
     * The installed feature sets of the distribution, each as the home-wide set gives it (with
     * the upgrades of all its installs) when it is there.
     */
    public static Set<FeatureSet> getInstalledFeaturesets(DistributionTarget distribution, FeatureSetHelper helper,
                                                          Set<FeatureSet> homeFeatures)
    {
        Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        for (FeatureSet feature : distribution.getInstalledFeatureSets())
        {
            FeatureSet merged = feature;
            for (FeatureSet f : homeFeatures)
            {
                // The home-wide instance replaces the distribution's equal one, so callers see its
                // state. Without a match the distribution's own is kept.
                if (f.equals(feature))
                {
                    merged = f;
                }
            }
            features.add(merged);
        }
        return features;
    }
}
