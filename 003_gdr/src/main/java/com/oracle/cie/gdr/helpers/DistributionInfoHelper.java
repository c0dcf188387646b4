/*
 * Locates, reads and builds distribution-info documents, and pulls product families, patches and
 * property values out of them. A distribution's document sits in the distributioninfo folder of a
 * metadata home as name_version.xml, and getDistributionInfo parses it through GdrHelper. Each
 * query method accepts a null document and returns an empty result for it. The shared instance is
 * made lazily with no class loader.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.di.DistributionInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the distribution infos of a ship home (distributioninfo/name_version.xml).
 */
public class DistributionInfoHelper extends GdrHelper<DistributionInfo>
{
    public static final String DISTRIBUTION_INFO_DIR = "distributioninfo";

    private static DistributionInfoHelper _instance;

    private DistributionInfoHelper(ClassLoader classLoader)
    {
        super(DistributionInfo.class, classLoader);
    }

    public static synchronized DistributionInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new DistributionInfoHelper(null);
        }
        return _instance;
    }

    public static DistributionInfoHelper getInstance(ClassLoader classLoader)
    {
        // A null loader falls back to the shared instance; any other loader gets a new helper on
        // every call, and that helper is not cached.
        return classLoader == null ? getInstance() : new DistributionInfoHelper(classLoader);
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/di";
    }

    public String getRootElement()
    {
        return "distribution-info";
    }

    public String getPath()
    {
        return DISTRIBUTION_INFO_DIR;
    }

    public String getDistributionInfoFileName(String name, String version)
    {
        // For example, name core and version 2.1 give core_2.1.xml.
        return getFormattedNameVersion(name, version) + ".xml";
    }

    /**
     * The distribution info of the metadata home; null when it has none.
     */
    public DistributionInfo getDistributionInfo(MetaDataHome metaDataHome, String name, String version) throws DataHandlerException
    {
        // The path is the metadata home root, then the distributioninfo folder, then the file
        // name; a missing file, or a folder of that name, gives null instead of a read error.
        Path file = metaDataHome.getGdrMetaDataHomePath().resolve(getPath()).resolve(getDistributionInfoFileName(name, version));
        return Files.isRegularFile(file) ? (DistributionInfo) getRootWrapper(file) : null;
    }

    /**
     * A distribution info that limits an install to product families.
     */
    public DistributionInfo createDistributionInfo(String name, String version, Collection<String> productFamilies)
    {
        DistributionInfo info = new DistributionInfo(name, version);
        info.getProductFamilies().addAll(productFamilies);
        return info;
    }

    public Collection<String> getProductFamilies(DistributionInfo info)
    {
        // A null info gives a new empty list, so callers need no null check; otherwise the
        // collection comes straight from info.
        return info == null ? new ArrayList<String>() : info.getProductFamilies();
    }

    /**
     * The patches the distribution info asks for; with addPlatforms, the platforms they are for
     * are added to platforms.
     */
    public List<com.oracle.cie.gdr.dao.di.Patch> getPatchesFromDistributionInfo(DistributionInfo info,
        java.util.Set<Integer> platforms, boolean addPlatforms) throws com.oracle.cie.gdr.utils.GdrException
    {
        List<com.oracle.cie.gdr.dao.di.Patch> patches = new ArrayList<com.oracle.cie.gdr.dao.di.Patch>();
        if (info != null)
        {
            for (com.oracle.cie.gdr.dao.di.Patch patch : info.getPatches())
            {
                patches.add(patch);
                // A patch without a platform is still returned but adds nothing; platforms must be
                // non-null whenever addPlatforms is true and some patch has a platform.
                if (addPlatforms && patch.getPlatform() != null)
                {
                    platforms.add(patch.getPlatform());
                }
            }
        }
        return patches;
    }

    /**
     * The values given for the property of the group; none without a distribution info.
     */
    public String[] getPropertyValue(DistributionInfo info, String group, String name)
    {
        List<String> values = new ArrayList<String>();
        if (info != null)
        {
            for (DistributionInfo.Property p : info.getProperties())
            {
                // name must not be null, and a null group matches any group. Properties without a
                // value are skipped, and every match is kept in the order of info.getProperties(),
                // so a repeated name yields several values.
                if (name.equals(p.getName()) && (group == null || group.equals(p.getGroup())) && p.getValue() != null)
                {
                    values.add(p.getValue());
                }
            }
        }
        // No match, or no info, gives an empty array rather than null.
        return values.toArray(new String[0]);
    }
}
