/*
 * Reads distribution-def documents from the distributions folder of a metadata home, each in a
 * file named from its name and version plus .xml. It also builds or merges directory maps that tie
 * root directories to symbols. getDistribution turns a missing version into the highest one
 * present, and getDistributions loads every XML file of the folder. The map methods convert
 * between Mapping lists and directory-to-symbols maps, sorted by directory. updateProductVariables
 * keeps a per-distribution properties file of product variables under the inventory, replacing the
 * variables of old component states with those of the new ones.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.MappingSymbol;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads distribution definitions (distribution-def documents, folder distributions).
 */
public class DistributionHelper extends GdrHelper<Distribution>
{
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/dbd";

    public static final String DEFAULT_INSTALL_TYPE = "Complete";

    /**
     * Folder under the inventory that holds the product variable files written by
     * updateProductVariables.
     */
    public static final String VARIABLES_DIR = "variables";

    private static DistributionHelper _instance;

    private DistributionHelper(ClassLoader classLoader)
    {
        super(Distribution.class, classLoader);
    }

    public static synchronized DistributionHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new DistributionHelper(null);
        }
        return _instance;
    }

    public static DistributionHelper getInstance(ClassLoader classLoader)
    {
        // A non-null loader gets a fresh, unshared helper on each call; only the null case returns
        // the singleton.
        return classLoader == null ? getInstance() : new DistributionHelper(classLoader);
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    public String getRootElement()
    {
        return "distribution-def";
    }

    public String getPath()
    {
        return "distributions";
    }

    /**
     * A directory map of directory -> symbols.
     */
    public DirectoryMap createDirectoryMap(Map<String, Set<String>> directories)
    {
        DirectoryMap map = new DirectoryMap();
        // Copying into a TreeMap sorts the mappings by directory, so the output order does not
        // depend on the caller's map type.
        for (Map.Entry<String, Set<String>> e : new TreeMap<String, Set<String>>(directories).entrySet())
        {
            Mapping mapping = new Mapping(e.getKey());
            for (String symbol : e.getValue())
            {
                mapping.getMappingSymbols().add(new MappingSymbol(symbol));
            }
            map.getMappingList().add(mapping);
        }
        return map;
    }

    /**
     * The distribution definition name_version.xml of the metadata home; without a version, the
     * highest version of that name there.
     */
    public Distribution getDistribution(MetaDataHome metaDataHome, String name, String version)
        throws IOException, DataHandlerException, GdrException
    {
        Path dir = metaDataHome.getGdrMetaDataHomePath().resolve(getPath());
        if (version == null)
        {
            // Scans every definition in the folder and keeps the highest version of the name
            // according to VersionHelper.compare; with 1.0 and 1.2 present, 1.2 is chosen.
            for (Distribution d : getDistributions(metaDataHome))
            {
                // The null check lets the first match seed the maximum before any comparison is
                // made.
                if (d.getName().equals(name) && (version == null || VersionHelper.compare(d.getVersion(), version) > 0))
                {
                    version = d.getVersion();
                }
            }
            // Still null here means the folder holds no definition of that name.
            if (version == null)
            {
                throw new GdrException("No distribution " + name + " in " + dir);
            }
        }
        // The chosen version must then name an existing file; the scan read definitions without
        // checking their file names, so this lookup can still fail.
        Path file = dir.resolve(getFormattedNameVersion(name, version) + ".xml");
        if (!Files.isRegularFile(file))
        {
            throw new GdrException("No distribution " + name + " " + version + " in " + dir);
        }
        // Read without validation because the file was already found by its formatted name.
        return getDistribution(file.toFile(), false);
    }

    /**
     * The distribution definition in the file; with validate, its name and version must give the
     * file name.
     */
    public Distribution getDistribution(File file) throws DataHandlerException, GdrException
    {
        return getDistribution(file, true);
    }

    public Distribution getDistribution(File file, boolean validate) throws DataHandlerException, GdrException
    {
        Distribution d = (Distribution) getRootWrapper(file);
        // Validation compares the whole file name with the formatted name and version of the
        // definition read, plus .xml.
        if (validate && !file.getName().equals(getFormattedNameVersion(d.getName(), d.getVersion()) + ".xml"))
        {
            throw new GdrException("The distribution " + d + " is not in a file of its name: " + file);
        }
        return d;
    }

    /**
     * The distribution definitions of the metadata home.
     */
    public List<Distribution> getDistributions(MetaDataHome metaDataHome) throws IOException, DataHandlerException, GdrException
    {
        List<Distribution> distributions = new ArrayList<Distribution>();
        Path dir = metaDataHome.getGdrMetaDataHomePath().resolve(getPath());
        // A missing folder yields an empty list rather than an error.
        if (Files.isDirectory(dir))
        {
            // Only *.xml files are read; try-with-resources closes the directory stream even when
            // a read fails.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.xml"))
            {
                for (Path file : files)
                {
                    // One unreadable file aborts the whole listing with its exception.
                    distributions.add(getDistribution(file.toFile(), false));
                }
            }
        }
        return distributions;
    }

    /**
     * The same file name that getDistribution looks up in the distributions folder.
     */
    public String getDistributionFileName(String name, String version)
    {
        return getFormattedNameVersion(name, version) + ".xml";
    }

    /**
     * The directories the directory map gives for the symbol.
     */
    public Collection<String> getRootDirsForSymbol(DirectoryMap dirMap, String symbol)
    {
        List<String> dirs = new ArrayList<String>();
        for (Mapping mapping : getRootDirsMappingsForSymbol(dirMap, symbol))
        {
            dirs.add(mapping.getDirectory());
        }
        return dirs;
    }

    /**
     * Replaces, in the product variables of the installed distribution
     * (inventory/variables/name_version.xml, a properties file), those of each previous
     * component state by those of the new one (map key).
     */
    public void updateProductVariables(Path inventoryDir, Map<Component, Component> components, String name, String version)
        throws IOException
    {
        Path file = inventoryDir.resolve(VARIABLES_DIR).resolve(getFormattedNameVersion(name, version) + ".xml");
        Properties variables = new Properties();
        // Existing variables are loaded first so that those of components missing from the map are
        // kept.
        if (Files.isRegularFile(file))
        {
            try (InputStream in = Files.newInputStream(file))
            {
                variables.loadFromXML(in);
            }
        }
        for (Map.Entry<Component, Component> e : components.entrySet())
        {
            // The old state (the value) is cleared before the new state (the key) is applied, so a
            // variable both states define ends with the new value. A null key or value means a
            // component removed or added.
            if (e.getValue() != null)
            {
                for (Variable v : e.getValue().getProductVariables())
                {
                    variables.remove(v.getName());
                }
            }
            if (e.getKey() != null)
            {
                for (Variable v : e.getKey().getProductVariables())
                {
                    // Properties cannot hold null, so a variable without a value is stored as an
                    // empty string.
                    variables.setProperty(v.getName(), v.getValue() != null ? v.getValue() : "");
                }
            }
        }
        // Creates the variables folder for the first write of a distribution's file.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file))
        {
            variables.storeToXML(out, "Product variables of " + name + " " + version);
        }
    }

    /**
     * The references to the feature sets of all groups of the distribution.
     */
    public Set<FeatureSetReference> getFeatureSetReferences(Distribution distribution)
    {
        // The LinkedHashSet drops references repeated across groups and keeps the order in which
        // they were first seen.
        Set<FeatureSetReference> refs = new LinkedHashSet<FeatureSetReference>();
        for (FeatureSetGroup group : distribution.getFeatureSetGroups())
        {
            refs.addAll(group.getFeatures());
        }
        return refs;
    }

    /**
     * The mappings of the directory map for the symbol (each a root directory).
     */
    public Collection<Mapping> getRootDirsMappingsForSymbol(DirectoryMap dirMap, String symbol)
    {
        List<Mapping> found = new ArrayList<Mapping>();
        for (Mapping mapping : dirMap.getMappingList())
        {
            for (MappingSymbol ms : mapping.getMappingSymbols())
            {
                if (ms.matches(symbol))
                {
                    found.add(mapping);
                    // The break adds each mapping only once, even when several of its symbols
                    // match.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * One directory map holding the symbols of all the maps (a directory in several maps gets the
     * symbols of all).
     */
    public DirectoryMap mergeDirectoryMaps(List<DirectoryMap> directoryMaps)
    {
        // Keying by directory merges mappings of the same directory across maps, and the
        // LinkedHashSet drops repeated symbols; /a to {X} merged with /a to {X, Y} gives /a to {X,
        // Y}.
        Map<String, Set<String>> directories = new TreeMap<String, Set<String>>();
        for (DirectoryMap map : directoryMaps)
        {
            if (map == null)
            {
                // A null map, as a distribution without one gives, is skipped.
                continue;
            }
            for (Mapping mapping : map.getMappingList())
            {
                Set<String> symbols = directories.computeIfAbsent(mapping.getDirectory(), d -> new LinkedHashSet<String>());
                for (MappingSymbol ms : mapping.getMappingSymbols())
                {
                    symbols.add(ms.getSymbol());
                }
            }
        }
        return createDirectoryMap(directories);
    }

    public DirectoryMap mergeDirectoryMaps(Set<Distribution> distributions)
    {
        List<DirectoryMap> maps = new ArrayList<DirectoryMap>();
        for (Distribution d : distributions)
        {
            // May add null directory maps; the list overload skips them.
            maps.add(d.getDirectoryMap());
        }
        return mergeDirectoryMaps(maps);
    }

    /**
     * The install type that installs all the feature sets of a distribution.
     */
    public InstallType createDefaultInstallType()
    {
        return new InstallType(DEFAULT_INSTALL_TYPE);
    }
}
