/*
 * Reads installer-info documents from the installerinfo folder, builds new ones that restrict an
 * install to a set of components, and finds entries inside them. Lookups go from distribution to
 * feature set to component. Each level is a linear scan that returns the first entry whose name is
 * equal and whose version is either absent or equal. A null at any level carries through as a null
 * result, or as 0 for sizes.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;

import java.util.Set;

/**
 * Reads installer-info documents and makes them from a component filter.
 */
public class InstallerInfoHelper extends GdrHelper<InstallerInfo>
{
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/nfo";

    private static InstallerInfoHelper _instance;

    private InstallerInfoHelper(ClassLoader classLoader)
    {
        super(InstallerInfo.class, classLoader);
    }

    public static synchronized InstallerInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new InstallerInfoHelper(null);
        }
        return _instance;
    }

    public static InstallerInfoHelper getInstance(ClassLoader classLoader)
    {
        // A null loader gives the lazily made shared instance; a non-null loader gives a new,
        // uncached helper on each call.
        return classLoader == null ? getInstance() : new InstallerInfoHelper(classLoader);
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    public String getRootElement()
    {
        return "installer-info";
    }

    public String getPath()
    {
        return "installerinfo";
    }

    /**
     * Installer info that limits an install to the given components.
     */
    public InstallerInfo createComponentFilterInstallerInfo(Set<Reference> components)
    {
        InstallerInfo info = new InstallerInfo();
        for (Reference ref : components)
        {
            // Only the name and version are taken from each reference, and they go into the filter
            // in the set's iteration order.
            info.getComponentFilter().add(new ComponentReference(ref.getName(), ref.getVersion()));
        }
        return info;
    }

    /**
     * The entry of the distribution in the installer info; null when there is none.
     */
    public InstallerDistributionInfo getInstallerDistributionInfo(InstallerInfo info, String name, String version)
    {
        if (info != null)
        {
            for (InstallerDistributionInfo d : info.getDistributions())
            {
                // An entry without a version matches any requested version, so an unversioned
                // entry listed before a versioned one wins.
                if (d.getName().equals(name) && (d.getVersion() == null || d.getVersion().equals(version)))
                {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The size of the feature set recorded for the distribution; 0 when unknown.
     */
    public long getInstallerFeatureSize(InstallerDistributionInfo info, String name, String version)
    {
        InstallerDistributionInfo.Feature feature = getFeature(info, name, version);
        // Zero also covers a null info or an unlisted feature set, so callers cannot tell an
        // unknown size from a size of zero.
        return feature == null ? 0L : feature.getSize();
    }

    /**
     * The entry of the component of the feature set; null when the installer info has none.
     */
    public InstallerComponentInfo getInstallerComponentInfo(InstallerDistributionInfo info, FeatureSet feature, ComponentReference component)
    {
        // feature must not be null; a missing distribution or feature entry leaves f null, and the
        // method then returns null.
        InstallerDistributionInfo.Feature f = getFeature(info, feature.getName(), feature.getVersion());
        if (f != null)
        {
            for (InstallerComponentInfo c : f.getComponents())
            {
                // Only the components of the matched feature set are searched, with the same rule
                // that an absent version matches anything.
                if (c.getName().equals(component.getName()) && (c.getVersion() == null || c.getVersion().equals(component.getVersion())))
                {
                    return c;
                }
            }
        }
        return null;
    }

    private InstallerDistributionInfo.Feature getFeature(InstallerDistributionInfo info, String name, String version)
    {
        if (info != null)
        {
            for (InstallerDistributionInfo.Feature f : info.getFeatures())
            {
                // Shared by the size and component lookups; the first match in list order wins.
                if (f.getName().equals(name) && (f.getVersion() == null || f.getVersion().equals(version)))
                {
                    return f;
                }
            }
        }
        return null;
    }
}
