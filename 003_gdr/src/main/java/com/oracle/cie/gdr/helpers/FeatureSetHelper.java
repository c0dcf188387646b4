package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.VersionHelper;
import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.MappingSymbol;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.deinstallation.DeInstallerComponentTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.installation.InstallerComponentTarget;
import com.oracle.cie.gdr.libraries.JarLibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.nio.NioCopy;
import com.oracle.cie.gdr.nio.NioDeleteOnExitHook;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FeatureSetHelper
 *
 * A FeatureSetHelper is a helper class for the FeatureSet class which allows
 * you to save and retrieve feature sets, as well as create other FeatureSet
 * related objects.
 *
 */
public class FeatureSetHelper
    extends GdrHelper<FeatureSet>
{

    /**
     * The Logger instance used for this class
     */
    private static final Logger _log = Logger.getLogger(FeatureSetHelper.class.getName());

    /** The XML namespace of the FeatureSet definition */
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/ftr";

    /** The root element of the FeatureSet definition */
    public static final String FEATURE_SET_DEF = "feature-set-def";

    /** The relative directory location in meta-data for feature set definitions */
    public static final String FEATURE_SETS_DIR = "featuresets";

    /** The relative directory location in meta-data for feature set patch definitions and files */
    public static final String FEATURE_SETS_PATCHES_DIR = "patches";

    /** The relative directory location in meta-data for feature set upgrade patch definitions and files */
    public static final String FEATURE_SETS_PATCHES_UPGRADES_DIR = "upgrades";

    /** The relative directory location in meta-data for feature set install patch definitions and files */
    public static final String FEATURE_SETS_PATCHES_INSTALL_DIR = "install";

    /** The relative directory location in meta-data for feature set deinstall patch definitions and files */
    public static final String FEATURE_SETS_PATCHES_DEINSTALL_DIR = "deinstall";

    /** The bundle base name to use when creating resource bundles for a feature set */
    public static final String RESOURCE_BASENAME = "featureset";

    public static final String CHOICE_CONSTRAINT = "choice";

    /** The singleton instance */
    private static FeatureSetHelper _instance;

    /**
     * Retrieves the singleton instance of the FeatureSetHelper.
     *
     * @return the singleton instance of the FeatureSetHelper
     */
    public static FeatureSetHelper getInstance()
    {
        // The shared instance is created lazily and without synchronisation. Only the
        // null-class-loader instance is shared.
        if (_instance == null)
        {
            _instance = new FeatureSetHelper(null);
        }
        return _instance;
    }

    public static FeatureSetHelper getInstance(ClassLoader classLoader)
    {
        // A non-null class loader gets a new, unshared helper each call, so instances bound to
        // different loaders stay separate.
        if (classLoader == null)
        {
            return getInstance();
        }
        else
        {
            return new FeatureSetHelper(classLoader);
        }
    }

    /**
     * Creates an instance of the feature set helper
     */
    private FeatureSetHelper(ClassLoader classLoader)
    {
        super(FeatureSet.class, classLoader);
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public String getRootElement()
    {
        return FEATURE_SET_DEF;
    }

    @Override
    public String getPath()
    {
        return FEATURE_SETS_DIR;
    }

    /**
     * Retrieves the default base name to use when creating resource bundles
     * for a feature set.
     *
     * @return the default base name to use when creating resource bundles for
     *         the feature set
     */
    @Override
    public String getDefaultResourceBundleBaseName()
    {
        return RESOURCE_BASENAME;
    }

    /**
     * Retrieves the specified feature set in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the feature set
     * @param ref the feature set reference
     *
     * @return the feature set retrieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(File metaDataDir, FeatureSetReference ref)
        throws IOException, DataHandlerException, GdrException
    {
        MetaDataHome metaDataHome = new MetaDataHome(metaDataDir, false);
        metaDataHome.setClassLoader(getClassLoader());
        return getFeatureSet(metaDataHome, ref);
    }

    /**
     * Retrieves the specified feature set in the specified meta-data.
     *
     * @param metaDataHome the meta-data containing the feature set
     * @param ref the feature set reference
     *
     * @return the feature set retrieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(MetaDataHome metaDataHome, FeatureSetReference ref)
        throws IOException, DataHandlerException, GdrException
    {
        FeatureSet feature = getFeatureSet(metaDataHome, ref.getName(), ref.getVersion());
        feature.setFeatureRefAttributes(ref);
        return feature;
    }

    /**
     * Retrieves the specified feature set in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the feature set
     * @param name the name of the feature set
     * @param version the version of the feature set
     *
     * @return the feature set retrieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(File metaDataDir, String name, String version)
        throws IOException, DataHandlerException, GdrException
    {
        MetaDataHome metaDataHome = new MetaDataHome(metaDataDir, false);
        metaDataHome.setClassLoader(getClassLoader());
        return getFeatureSet(metaDataHome, name, version);
    }

    /**
     * Retrieves the specified feature set in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the feature set
     * @param name the name of the feature set
     * @param version the version of the feature set
     *
     * @return the feature set retrieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(Path metaDataDir, String name, String version)
        throws IOException, DataHandlerException, GdrException
    {
        MetaDataHome metaDataHome = new MetaDataHome(metaDataDir, false);
        metaDataHome.setClassLoader(getClassLoader());
        return getFeatureSet(metaDataHome, name, version);
    }

    /**
     * Retrieves the specified feature set in the specified meta-data.
     *
     * @param metaDataHome the meta-data containing the feature set
     * @param name the name of the feature set
     * @param version the version of the feature set
     *
     * @return the feature set retrieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(MetaDataHome metaDataHome, String name, String version)
        throws IOException, DataHandlerException, GdrException
    {
        // Argument checks come before any lookup. A name containing a space is rejected because it
        // could never match the name-version file name.
        if (metaDataHome == null)
        {
            GdrException ex = new GdrException("The specified meta-data home was null.");
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(name, true))
        {
            GdrException ex = new GdrException("The specified feature set name was null or empty.");
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(version, true))
        {
            GdrException ex = new GdrException("The specified feature set version was null or empty.");
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
        if (name.contains(" "))
        {
            GdrException ex =  new GdrException("The specified feature set name was "
                                         + "invalid.  Feature sets names may not contain "
                                         + "spaces: \"" + name + "\"");
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
        Path patchedFeatureResources = null;
        FeatureSet feature;
        // An archive home reads the definition straight from the jar and has no patch or resource
        // handling. Its resources come only from the jar-based path below.
        if (metaDataHome.isArchive())
        {
            JarHelper jarHelper = new JarHelper(metaDataHome.getGdrMetaDataHome());
            String entryPath = getPath() + "/" + getFeatureSetFileName(name, version);
            feature = getFeatureSetFromJar(jarHelper, entryPath);
            jarHelper.close();
            if (feature == null)
            {
                throw new GdrException("Unable to locate feature set "
                    + getFeatureSetFileName(name, version)
                    + " in meta-data archive " + metaDataHome.getGdrMetaDataHomePath());
            }
        }
        else
        {
            Path featurePath = null;
            Artifact featureSetArtifact = null;
            if (metaDataHome.isRepository())
            {
                try
                {
                    featureSetArtifact = metaDataHome.getRepositoryService().getRepositoryVersionResolver().getFeatureSetArtifact(name, version);
                }
                catch (Exception e)
                {
                    GdrException ex = new GdrException("Unable to resolve feature set " + name + " " + version, e);
                    _log.throwing(DistributionHelper.class.getName(), "getFeatureSet", ex);
                    throw ex;
                }
                featurePath = NioHelper.getInstance().getPath(metaDataHome.getRepositoryService().getArtifactLocation(featureSetArtifact));
            }
            else
            {
                // A patch directory overrides the definition and the resource jar independently.
                // Each is used only when its file exists under patches/<name-version>/.
                Path patchesDir = metaDataHome.getGdrMetaDataHomePath().resolve(getPath() + File.separator + FEATURE_SETS_PATCHES_DIR);
                if (Files.isDirectory(patchesDir))
                {
                    Path featureSetPatchDir = patchesDir.resolve(getFeatureSetBaseFileName(name, version));
                    featurePath = featureSetPatchDir.resolve(getFeatureSetFileName(name, version));
                    if (Files.exists(featurePath))
                    {
                        _log.fine("Using patched feature set definition found at " + featurePath);
                    }
                    else
                    {
                        featurePath = null;
                    }
                    // Set here so that the later resource step uses the patched jar instead of the
                    // normal resource lookup.
                    patchedFeatureResources = featureSetPatchDir.resolve(getResourceLocation(name, version));
                    if (Files.exists(patchedFeatureResources))
                    {
                        _log.fine("Using patched feature set resources found at " + patchedFeatureResources);
                    }
                    else
                    {
                        patchedFeatureResources = null;
                    }
                }
                if (featurePath == null)
                {
                    featurePath =  getFileLocatorService(metaDataHome.getGdrMetaDataHomePath()).getPath(getPath(), getFeatureSetFileName(name, version));
                    _log.fine("Using feature set definition found at " + featurePath);
                }
            }
            feature = (FeatureSet)getRootWrapper(featurePath);
            feature.setFeatureSetLocation(featurePath.toUri().toURL());
            feature.setFeatureSetArtifact(featureSetArtifact);
            // A dependency definition kept separately by the home's dependency manager overrides
            // the one from the XML, when present.
            FeatureSetDependency featureSetDependency = metaDataHome.getFeatureDependencyManager().getFeatureSetDependency(name, version);
            if (featureSetDependency != null)
            {
                feature.setFeatureSetDependency(featureSetDependency);
            }
        }
        // The file must declare exactly the requested name and version. A file holding another
        // feature set under the expected name is rejected.
        if (name.equals(feature.getName()) && version.equals(feature.getVersion()))
        {
            if (patchedFeatureResources != null)
            {
                setResourcesBundleInfoJarFile(feature, patchedFeatureResources);
            }
            else
            {
                if (metaDataHome.isRepository())
                {
                    Artifact resourceArtifact = null;
                    try
                    {
                        resourceArtifact = metaDataHome.getRepositoryService().getRepositoryVersionResolver().getFeatureSetResourcesArtifact(name, version);
                    }
                    catch (Exception e)
                    {
                        // A missing resource artifact in a repository only logs; the feature set
                        // is returned without resource bundle info.
                        _log.log(Level.FINEST, "Failed to locate feature set resource artifact for " + name + " " + version + " under " + metaDataHome.getRepositoryService().getLocalCacheRepositoryLocation());
                    }
                    if (resourceArtifact != null)
                    {
                        setResourcesBundleInfo(feature, metaDataHome, resourceArtifact);
                    }
                }
                else
                {
                    setResourcesBundleInfo(feature, metaDataHome);
                }
            }
            return feature;
        }
        else
        {
            GdrException ex = new GdrException("The internal feature name and version is incorrect.  Expected: " + name + " " + version + " Defined: " + feature.getName() + " " + feature.getVersion());
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
    }

    /**
     * Retrieves the feature set from the specified location within the
     * specified jar file.  The root element of the specified entry must
     * be a feature set definition or an exception will be thrown.
     *
     * @param jarHelper the jar helper pointing to the jar archive
     * @param entry the entry within the archive containing the feature set
     *
     * @return the feature set
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of a parsing error
     * @throws GdrException in the event of the entry does not exist,
     *         could not be parsed, or is not a feature set
     */
    private FeatureSet getFeatureSetFromJar(JarHelper jarHelper, String entry)
        throws IOException, DataHandlerException, GdrException
    {
        String jarFile = jarHelper.getJar().getName();
        InputStream is = jarHelper.getInputStream(entry);
        if (is == null)
        {
            GdrException ex = new GdrException("Unable to locate feature set entry "
                                        + entry + " in archive " + jarFile);
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
        FeatureSet feature = (FeatureSet)getRootWrapper(is);
        // The location is built as a jar: URL so the entry can be reopened later from the archive.
        feature.setFeatureSetLocation(new URL("jar:" + new File(jarFile).toURI().toURL() + "!/" + entry));
        return feature;
    }

    /**
     * Retrieves the feature set files in the specified meta-data.  This
     * method does not validate that each file it returns is a valid
     * feature set definition file.  It simply looks for XML files under
     * the featuresets directory.
     *
     * @param metaDataDir the meta-data from which to retrieve the
     *        feature set files
     * @return the list of feature set definition files
     */
    public List<File> getFeatureSetFiles(File metaDataDir)
    {
        List<Path> paths = getFeatureSetFiles(NioHelper.getInstance().getPath(metaDataDir));
        List<File> files = new ArrayList<File>();
        for (Path path : paths)
        {
            files.add(path.toFile());
        }
        return files;
    }

    /**
     * Retrieves the feature set files in the specified meta-data.  This
     * method does not validate that each file it returns is a valid
     * feature set definition file.  It simply looks for XML files under
     * the featuresets directory.
     *
     * @param metaDataDir the meta-data from which to retrieve the
     *        feature set files
     * @return the list of feature set definition files
     */
    public List<Path> getFeatureSetFiles(Path metaDataDir)
    {
        return getFeatureSetPaths(metaDataDir);
    }


    /**
     * Retrieves the path to the feature set files in the specified meta-data.  This
     * method does not validate that each path it returns is a valid
     * feature set definition file.  It simply looks for XML files under
     * the featuresets directory.
     *
     * @param metaDataDir the meta-data from which to retrieve the
     *        feature set paths.
     * @return the list of feature set definition paths
     */
    public List<Path> getFeatureSetPaths(Path metaDataDir)
    {
        List<Path> paths = new ArrayList<Path>();
        if (metaDataDir != null && Files.isDirectory(metaDataDir))
        {
            paths.addAll(getFileLocatorService(metaDataDir).getPathsUnderPath(getPath()));
            Iterator<Path> it = paths.iterator();
            while (it.hasNext())
            {
                Path path = it.next();
                // Directories and files not ending in .xml are removed; the remaining files are
                // not parsed here.
                if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".xml"))
                {
                    it.remove();
                }
            }
        }
        return paths;
    }

    /**
     * Creates a feature set from the specified feature set file.  The
     * contents of the file are validated to ensure it is a valid
     * feature set definition.
     *
     * @param featureSetFile the feature set definition file
     *
     * @return the feature retieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(File featureSetFile)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSet(NioHelper.getInstance().getPath(featureSetFile), true);
    }

    /**
     * Creates a feature set from the specified feature set file.  The
     * contents of the file are validated to ensure it is a valid
     * feature set definition.
     *
     * @param featureSetFile the feature set definition file
     *
     * @return the feature retieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(Path featureSetFile)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSet(featureSetFile, true);
    }

    /**
     * Creates a feature set from the specified feature set file.  The
     * contents of the file are validated to ensure it is a valid
     * feature set definition.
     *
     * @param featureSetFile the feature set definition file
     *
     * @return the feature retieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(File featureSetFile, boolean validateFileName)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSet(NioHelper.getInstance().getPath(featureSetFile), validateFileName);
    }

    /**
     * Creates a feature set from the specified feature set file.
     *
     * @param featureSetFile the feature set definition file
     * @param validateFileName determines if this method should validate
     *        the file name of the specified feature set file is valid
     *
     * @return the feature retieved
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public FeatureSet getFeatureSet(Path featureSetFile, boolean validateFileName)
        throws IOException, DataHandlerException, GdrException
    {
        if (featureSetFile != null)
        {
            FeatureSet featureSet = (FeatureSet)getRootWrapper(featureSetFile);
            featureSet.setFeatureSetLocation(featureSetFile.toUri().toURL());
            // The file name must equal "<name-version>.xml" built from the definition itself,
            // unless validation is turned off.
            if (validateFileName
                && !featureSetFile.getFileName().toString().equals(getFeatureSetFileName(featureSet)))
            {
                GdrException ex = new GdrException("The internal feature name"
                                                                + " and version is incorrect."
                                                                + "  File name should be: "
                                                                + getFeatureSetFileName(featureSet)
                                                                + " File name is: "
                                                                + featureSetFile.getFileName());
                _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
                throw ex;
            }
            if (featureSet.getName().contains(" "))
            {
                GdrException ex =  new GdrException("The feature set file "
                                             + featureSetFile + " contains "
                                             + "an invalid name.  Feature sets names may not contain "
                                             + "spaces: \"" + featureSet.getName() + "\"");
                _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
                throw ex;
            }
            // Resources are looked up two levels up from the file, so the definition is assumed to
            // sit in featuresets/ directly under the meta-data root. With a shallower path the
            // root becomes null.
            Path metaDataRoot = featureSetFile.getParent();
            if (metaDataRoot != null)
            {
                metaDataRoot = metaDataRoot.getParent();
            }
            setResourcesBundleInfo(featureSet, metaDataRoot);
            return featureSet;
        }
        else
        {
            GdrException ex = new GdrException("The specified feature set file was null.");
            _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
            throw ex;
        }
    }

    /**
     * Retrieves all the feature sets under the specified meta-data.
     *
     * @param metaDataHome the meta-data containing the feature sets
     *
     * @return the feature sets in the specified meta-data
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a retrieval or parse failure
     */
    public Set<FeatureSet> getFeatureSets(MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        Set<FeatureSet> featureSets;
        if (metaDataHome.isArchive())
        {
            featureSets = new LinkedHashSet<FeatureSet>();
            JarHelper jarHelper = new JarHelper(metaDataHome.getGdrMetaDataHome());
            Collection<String> entries = jarHelper.getEntries();
            for (String entry : entries)
            {
                // Only entries directly under featuresets/ count. Backslashes are normalised first
                // so entries written with Windows separators are also found.
                String[] split = entry.replaceAll("\\\\", "/").split("/");
                if (split.length == 2
                    && split[0].equals(getPath())
                    && split[1].endsWith(".xml"))
                {
                    FeatureSet feature = getFeatureSetFromJar(jarHelper, entry);
                    setResourcesBundleInfo(feature, metaDataHome);
                    featureSets.add(feature);
                }
            }
            jarHelper.close();
        }
        else
        {
            featureSets = getFeatureSets(metaDataHome.getGdrMetaDataHomePath(), false);
        }
        return featureSets;
    }

    /**
     * Retrieves the feature sets in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the components to
     *        be retrieved
     * @return the set of feature sets found in the specified meta-data
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error parsing the XML data
     * @throws GdrException in the event of a general error
     */
    public Set<FeatureSet> getFeatureSets(Path metaDataDir)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSets(metaDataDir, false);
    }

    /**
     * Retrieves the feature sets in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the components to
     *        be retrieved
     * @return the set of feature sets found in the specified meta-data
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error parsing the XML data
     * @throws GdrException in the event of a general error
     */
    public Set<FeatureSet> getFeatureSets(File metaDataDir)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSets(metaDataDir, false);
    }

    /**
     * Retrieves the feature sets in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the components to
     *        be retrieved
     * @param ignoreParsingFailures determines if feature set parsing
     *        errors should be ignored or if they should thrown
     *
     * @return the set of feature sets found in the specified meta-data
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error parsing the XML data
     * @throws GdrException in the event of a general error
     */
    public Set<FeatureSet> getFeatureSets(File metaDataDir, boolean ignoreParsingFailures)
        throws IOException, DataHandlerException, GdrException
    {
        return getFeatureSets(NioHelper.getInstance().getPath(metaDataDir), ignoreParsingFailures);
    }

    /**
     * Retrieves the feature sets in the specified meta-data.
     *
     * @param metaDataDir the meta-data containing the components to
     *        be retrieved
     * @param ignoreParsingFailures determines if feature set parsing
     *        errors should be ignored or if they should thrown
     *
     * @return the set of feature sets found in the specified meta-data
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error parsing the XML data
     * @throws GdrException in the event of a general error
     */
    public Set<FeatureSet> getFeatureSets(Path metaDataDir, boolean ignoreParsingFailures)
        throws IOException, DataHandlerException, GdrException
    {
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        // A missing or non-directory path yields an empty set. With ignoreParsingFailures,
        // unparsable files are logged and skipped, but other failures still propagate.
        if (metaDataDir != null
            && Files.isDirectory(metaDataDir))
        {
            for (Path f : getFeatureSetFiles(metaDataDir))
            {
                FeatureSet feature;
                try
                {
                    feature = getFeatureSet(f);
                }
                catch (DataHandlerException dhe)
                {
                    if (!ignoreParsingFailures)
                    {
                        throw dhe;
                    }
                    else
                    {
                        _log.log(Level.WARNING, "Error parsing feature set file " + f, dhe);
                        continue;
                    }
                }
                featureSets.add(feature);
            }
        }
        return featureSets;
    }

    public void saveFeatureSets(Collection<FeatureSet> features, File directory)
        throws GdrException, DataHandlerException, IOException
    {
        saveFeatureSets(features, NioHelper.getInstance().getPath(directory));
    }

    /**
     * Saves the specified features in the specified directory.
     *
     * @param features the features to save
     * @param directory the directory in which the features should be saved
     *
     * @throws GdrException in the event of a general error
     * @throws DataHandlerException in the event of an error marshalling
     *         the XML data
     * @throws IOException in the event of an i/o error
     */
    public void saveFeatureSets(Collection<FeatureSet> features, Path directory)
        throws GdrException, DataHandlerException, IOException
    {
        saveFeatureSets(features, directory, false);
    }

    /**
     * Saves the specified features in the specified directory.
     *
     * @param features the features to save
     * @param directory the directory in which the features should be saved
     *
     * @throws GdrException in the event of a general error
     * @throws DataHandlerException in the event of an error marshalling
     *         the XML data
     * @throws IOException in the event of an i/o error
     */
    public void saveFeatureSets(Collection<FeatureSet> features, File directory,
                                boolean reconstituteResources)
        throws GdrException, DataHandlerException, IOException
    {
        saveFeatureSets(features, NioHelper.getInstance().getPath(directory), reconstituteResources);
    }

    /**
     * Saves the specified features in the specified directory.
     *
     * @param features the features to save
     * @param directory the directory in which the features should be saved
     * @param reconstituteResources determines if only the feature set's own
     *        resource entries should be written to a new resource jar file
     *        instead of copying the whole source resource jar file
     *
     * @throws GdrException in the event of a general error
     * @throws DataHandlerException in the event of an error marshalling
     *         the XML data
     * @throws IOException in the event of an i/o error
     */
    public void saveFeatureSets(Collection<FeatureSet> features, Path directory,
                                boolean reconstituteResources)
        throws GdrException, DataHandlerException, IOException
    {
        if (features == null)
        {
            GdrException ex = new GdrException("The features specified were null.");
            _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        if (directory == null)
        {
            GdrException ex = new GdrException("The directory specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        // The directory is created when missing. An existing path that is not a directory is
        // rejected.
        if (!Files.exists(directory))
        {
            Files.createDirectories(directory);
            if (!Files.exists(directory))
            {
                GdrException ex = new GdrException("The directory specified did "
                                                        + "not exist and could not be created: "
                                                        + directory);
                _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
                throw ex;
            }
        }
        else if (!Files.isDirectory(directory))
        {
            GdrException ex = new GdrException("The directory specified was not "
                                                        + "a directory: " + directory);
            _log.throwing(FeatureSetHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        // This will ensure we reuse the resource jar file handle across
        // multiple feature sets (reused multiple times)
        Map<Path, JarHelper> resourceJarCache = null;
        try
        {
            for (FeatureSet feature : features)
            {
                // Each definition is written as <name-version>.xml. A separate dependency
                // definition goes under dependencies/ with the same file name.
                save(feature, directory.resolve(getFeatureSetFileName(feature)));
                if (feature.hasFeatureDependency())
                {
                    FeatureSetDependency featureSetDependency = feature.getFeatureSetDependency();
                    // saving dependency
                    save(featureSetDependency.getDataHandler(), directory.resolve("dependencies"
                                                                                  + File.separator
                                                                                  + getFeatureSetFileName(featureSetDependency.getName(), featureSetDependency.getVersion())));
                }
                ResourceBundleInfo rbi = feature.getResourceBundleInfo();
                if (rbi != null)
                {
                    Path resourceLocation = rbi.getResourceLocationPath();
                    if (resourceLocation != null
                        && Files.exists(resourceLocation)
                        && Files.isRegularFile(resourceLocation))
                    {
                        Path destLocation = directory.resolve(getResourceLocation(feature.getName(), feature.getVersion()));
                        // Reconstituting copies only the entries under resources/<name-version>/
                        // into a new jar. Feature sets that share one source resource jar then get
                        // just their own bundles. If none of its entries match, no jar is written.
                        if (reconstituteResources)
                        {
                            // Source jars are opened once and cached by path. All of them are
                            // closed in the finally block, even when a save fails partway.
                            JarHelper sourceJar = (resourceJarCache != null ? resourceJarCache.get(resourceLocation) : null);
                            if (sourceJar == null)
                            {
                                sourceJar = new JarHelper(resourceLocation.toFile());
                                if (resourceJarCache == null)
                                {
                                    resourceJarCache = new HashMap<Path, JarHelper>();
                                }
                                resourceJarCache.put(resourceLocation, sourceJar);
                            }
                            JarHelper destJar = null;
                            try
                            {
                                String resourcePath = "resources/" + getFormattedNameVersion(feature.getName(), feature.getVersion()) + "/";
                                Set<String> resourceEntries = new HashSet<String>();
                                Collection<String> sourceEntries = sourceJar.getEntries();
                                if (sourceEntries != null
                                    && !sourceEntries.isEmpty())
                                {
                                    for (String sourceEntry : sourceEntries)
                                    {
                                        if (sourceEntry.startsWith(resourcePath)
                                            && sourceEntry.length() > resourcePath.length())
                                        {
                                            resourceEntries.add(sourceEntry);
                                        }
                                    }
                                }
                                if (!resourceEntries.isEmpty())
                                {
                                    Path parent = destLocation.getParent();
                                    if (parent != null)
                                    {
                                        Files.createDirectories(parent);
                                    }
                                    destJar = new JarHelper(destLocation.toFile(),
                                        1, sourceJar.getManifest());
                                    for (String resourceEntry : resourceEntries)
                                    {
                                        InputStream is = sourceJar.getInputStream(resourceEntry);
                                        destJar.append(resourceEntry, is);
                                    }
                                }
                            }
                            finally
                            {
                                if (destJar != null)
                                {
                                    destJar.close();
                                }
                            }
                        }
                        else
                        {
                            NioCopy.copyFile(resourceLocation, destLocation);
                        }
                    }
                }
            }
        }
        finally
        {
            if (resourceJarCache != null
                && !resourceJarCache.isEmpty())
            {
                for (JarHelper jarHelper : resourceJarCache.values())
                {
                    jarHelper.close();
                }
            }
        }
    }    

    /**
     * Saves the specified features into the local cache directory of the
     * specified repository.
     *
     * @param features the features to save
     * @param repository the repository into which to save the feature sets
     *
     * @throws GdrException in the event of a general error
     * @throws DataHandlerException in the event of an error marshalling
     *         the XML data
     * @throws IOException in the event of an i/o error
     */
    public void saveFeatureSets(Collection<FeatureSet> features, Repository repository)
        throws GdrException, DataHandlerException, IOException
    {
        if (features == null)
        {
            GdrException ex = new GdrException("The features specified were null.");
            _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        if (repository == null)
        {
            GdrException ex = new GdrException("The repository specified was null.");
            _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        // Only cache repositories can be written. Remote repository types are rejected before
        // anything is copied.
        if (!repository.getType().isCache())
        {
            throw new GdrException("The repository specified is not of type \"" + RepositoryType.CACHE
                                   + "\". Cannot save feature set in repository of type \"" + repository.getType() + "\".");
        }
        File repositoryDir = repository.getCacheLocation();
        if (!repositoryDir.exists())
        {
            if (!repositoryDir.mkdirs())
            {
                GdrException ex = new GdrException("The repository directory specified did "
                                                        + "not exist and could not be created: "
                                                        + repositoryDir);
                _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
                throw ex;
            }
        }
        if (!repositoryDir.isDirectory())
        {
            GdrException ex = new GdrException("The repository directory specified was not "
                                                        + "a directory: " + repositoryDir);
            _log.throwing(DistributionHelper.class.getName(), "saveFeatureSets", ex);
            throw ex;
        }
        for (FeatureSet feature : features)
        {
            Artifact artifact = feature.getFeatureSetArtifact();
            // A feature loaded from disk has no artifact, so one is synthesised from its name and
            // version. That determines its path in the cache layout.
            if (artifact == null)
            {
                artifact = DependencyManagementFactory.getInstance()
                    .getArtifact("com.oracle.cie.gdr.featureset", feature.getName(), feature.getVersion(),
                                 "xml", new String[]{RepositoryService.getVersionQualifier()});
            }
            FileCopy.copy(feature.getFeatureSetFileLocation(), artifact.getLocalLocation(repository.getCacheLocation()));
            ResourceBundleInfo rbi = feature.getResourceBundleInfo();
            if (rbi != null)
            {
                File resourceLocation = rbi.getResourceLocation();
                Artifact resourceArtifact = rbi.getResourceArtifact();
                // The resource jar is copied only when it exists and has an artifact to name its
                // location in the cache.
                if (resourceLocation != null
                    && resourceLocation.exists()
                    && resourceLocation.isFile()
                    && resourceArtifact != null)
                {
                    File destLocation = resourceArtifact.getLocalLocation(repositoryDir);
                    FileCopy.copy(resourceLocation, destLocation);
                }
            }
        }
    }

    /**
     * Removes the specified collection of feature sets from the specified
     * metadata root directory.
     *
     * @param features the features which are to be removed
     * @param metaDataRoot the root directory containing the meta-data
     *        from which the features should be removed
     */
    public void removeFeatureSets(Collection<FeatureSet> features, File metaDataRoot)
    {
        removeFeatureSets(features, NioHelper.getInstance().getPath(metaDataRoot));
    }

    /**
     * Removes the specified collection of feature sets from the specified
     * metadata root directory.
     *
     * @param features the features which are to be removed
     * @param metaDataRoot the root directory containing the meta-data
     *        from which the features should be removed
     */
    public void removeFeatureSets(Collection<FeatureSet> features, Path metaDataRoot)
    {
        if (metaDataRoot != null)
        {
            Path featuresDir = metaDataRoot.resolve(getPath());
            if (features != null
                && !features.isEmpty())
            {
                for (FeatureSet feature : features)
                {
                    Path featureFile = featuresDir.resolve(getFeatureSetFileName(feature));
                    try
                    {
                        // Deletion failures never throw. Files that cannot be removed now are
                        // queued for deletion at exit.
                        if (Files.exists(featureFile))
                        {
                            Files.delete(featureFile);
                            if (Files.exists(featureFile))
                            {
                                _log.warning("Unable to delete feature file " + featureFile);
                                NioDeleteOnExitHook.add(featureFile);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        _log.warning("Unable to delete feature file " + featureFile);
                        NioDeleteOnExitHook.add(featureFile);
                    }
                    Path featureDepFile = featuresDir.resolve("dependencies").resolve(getFeatureSetFileName(feature));
                    try
                    {
                        if (Files.exists(featureDepFile))
                        {
                            Files.delete(featureDepFile);
                            if (Files.exists(featureDepFile))
                            {
                                NioDeleteOnExitHook.add(featureDepFile);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        NioDeleteOnExitHook.add(featureDepFile);
                    }
                    Path resourceJarLocation = featuresDir.resolve(getResourceLocation(feature.getName(), feature.getVersion()));
                    try
                    {
                        if (Files.exists(resourceJarLocation))
                        {
                            Files.delete(resourceJarLocation);
                            if (Files.exists(resourceJarLocation))
                            {
                                NioDeleteOnExitHook.add(resourceJarLocation);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        NioDeleteOnExitHook.add(resourceJarLocation);
                    }
                }
            }
            // Empty resource directories are removed innermost first, then featuresets/ itself.
            // Files.delete fails on a directory that is not empty, which is what leaves populated
            // ones in place.
            Path p = featuresDir.resolve("resources").resolve("modules");
            try
            {
                // Only delete if empty
                if (Files.exists(p) && FileUtils.isDirectoryEmpty(p))
                {
                    Files.delete(p);
                }
            }
            catch (IOException e) {} // NOPMD
            p = featuresDir.resolve("resources");
            try
            {
                // Only delete if empty
                if (Files.exists(p) && FileUtils.isDirectoryEmpty(p))
                {
                    Files.delete(p);
                }
            }
            catch (IOException e) {} // NOPMD
            try
            {
                // Only delete if empty
                Files.delete(featuresDir);
            }
            catch (IOException e) {} // NOPMD
        }
    }

    /**
     * Retrieves the file name used when writing the specified feature set.
     * This does not remove any path information from the feature set
     * attributes.  This simply constructs the file name using the name
     * and version of the feature set specified and appends ".xml" to it.
     *
     * @param feature the feature set for which the file name is desired
     * @return the file name used when writing the specified feature set
     */
    public String getFeatureSetFileName(FeatureSet feature)
    {
        return getFeatureSetFileName(feature.getName(), feature.getVersion());
    }

    /**
     * Retrieves the file name used when writing the specified feature set.
     * This does not remove any path information from the specified name and
     * version.  This simply constructs the file name using the name
     * and version of the feature set specified and appends ".xml" to it.
     *
     * @param name the feature name
     * @param version the feature version
     *
     * @return the file name used when writing the specified feature set
     */
    public String getFeatureSetFileName(String name, String version)
    {
        return getFeatureSetBaseFileName(name, version) + ".xml";
    }    

    /**
     * The base name is the formatted name-version. It is used both for the definition file name
     * and for the patch directory name.
     */
    public String getFeatureSetBaseFileName(String name, String version)
    {
        return getFormattedNameVersion(name, version);
    }

    /**
     * Retrieves all the component in the specified meta-data for the
     * specified feature sets and builds a map which maps each feature
     * set to the components which should be packaged for that feature
     * set.
     *
     * @param mode the packaging mode
     * @param featureSets the feature sets to package
     * @param labelMap the label map indicating the releases
     * @param dirMap the directory map indicating the mapping to the
     *        file-maps
     * @param distributionInfo the distribution info indicating which
     *        components should be packaged
     * @param serviceHolder the service holder representing the target
     *        platform information
     * @param metaDataHome the IMetaDataHome representing the
     *        meta-data from which to retrieve the components
     *
     * @return the map of feature sets to components
     *
     * @throws IOException in the event of an i/p error
     * @throws DataHandlerException in the event of an error parsing the data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getPackagerComponentMap(Mode mode,
                                                                          Collection<FeatureSet> featureSets,
                                                                          LabelMap labelMap,
                                                                          DirectoryMap dirMap,
                                                                          InstallerDistributionInfo distributionInfo,
                                                                          ServiceHolder serviceHolder,
                                                                          MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        return getPackagerComponentMap(mode, featureSets, labelMap, dirMap, distributionInfo,
                                       serviceHolder, metaDataHome, null);
    }

    /**
     * Retrieves all the component in the specified meta-data for the
     * specified feature sets and builds a map which maps each feature
     * set to the components which should be packaged for that feature
     * set.
     *
     * @param mode the packaging mode
     * @param featureSets the feature sets to package
     * @param labelMap the label map indicating the releases
     * @param dirMap the directory map indicating the mapping to the
     *        file-maps
     * @param distributionInfo the distribution info indicating which
     *        components should be packaged
     * @param serviceHolder the service holder representing the target
     *        platform information
     * @param metaDataHome the IMetaDataHome representing the
     *        meta-data from which to retrieve the components
     * @param componentFilter a filter which can be used to restrict the
     *        component retrieval to only those components matching the
     *        those in the filter
     *
     * @return the map of feature sets to components
     *
     * @throws IOException in the event of an i/p error
     * @throws DataHandlerException in the event of an error parsing the data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getPackagerComponentMap(Mode mode,
                                                                          Collection<FeatureSet> featureSets,
                                                                          LabelMap labelMap,
                                                                          DirectoryMap dirMap,
                                                                          InstallerDistributionInfo distributionInfo,
                                                                          ServiceHolder serviceHolder,
                                                                          MetaDataHome metaDataHome,
                                                                          Set<Reference> componentFilter)
        throws IOException, DataHandlerException, GdrException
    {
        // Maps each feature set to the components to package for it. The packaged flag on each
        // component reference is updated as a side effect. Insertion order follows the input
        // feature sets, and each feature's components keep reference order.
        Map<FeatureSet, Collection<Component>> components = new LinkedHashMap<FeatureSet, Collection<Component>>();
        if (featureSets != null
            && !featureSets.isEmpty())
        {
            if (metaDataHome == null)
            {
                GdrException ex = new GdrException("The meta-date home provided was null.");
                _log.throwing(FeatureSetHelper.class.getName(), "getPackagerComponentMap", ex);
                throw ex;
            }
            // The label map is needed only for plain meta-data. Shiphome and repository homes
            // resolve components without it.
            if (!metaDataHome.isShiphome()
                && !metaDataHome.isRepository()
                && labelMap == null)
            {
                GdrException ex = new GdrException("LabelMap provided was null.");
                _log.throwing(FeatureSetHelper.class.getName(), "getPackagerComponentMap", ex);
                throw ex;
            }
            for (FeatureSet feature : featureSets)
            {
                Collection<Component> comps = new LinkedHashSet<Component>();
                components.put(feature, comps);
                List<Components> fsComps = feature.getComponents();
                if (fsComps != null
                    && !fsComps.isEmpty())
                {
                    for (Components fsComp : fsComps)
                    {
                        boolean choiceConstraint = CHOICE_CONSTRAINT.equalsIgnoreCase(fsComp.getConstraint());
                        List<ComponentReference> refs = fsComp.getComponentReferences();
                        if (refs != null
                            && !refs.isEmpty())
                        {
                            for (int x=0; x<refs.size(); x++)
                            {
                                ComponentReference ref = refs.get(x);
                                // References outside the filter are marked not packaged, so later
                                // steps that read the packaged flag skip them.
                                if (componentFilter != null
                                    && !componentFilter.contains(ref))
                                {
                                    ref.setPackaged(false);
                                }
                                else
                                {
                                    InstallerComponentInfo cinfo = InstallerInfoHelper.getInstance(getClassLoader())
                                        .getInstallerComponentInfo(distributionInfo, feature, ref);
                                    // A generic feature is always considered. A platform-specific
                                    // feature is packaged only when the target platform is not the
                                    // generic one.
                                    if (feature.isGeneric()
                                        || !serviceHolder.getPlatformService().isGeneric())
                                    {
                                        // Outside a shiphome every reference is loaded. In a
                                        // shiphome the installer info decides, and a reference
                                        // with no info is loaded.
                                        if (!metaDataHome.isShiphome()
                                            || cinfo == null
                                            || cinfo.isPackaged())
                                        {
                                            boolean foundLoadedComponent = false;
                                            // A component already loaded for any earlier feature,
                                            // or earlier in this one, is reused rather than loaded
                                            // again. This keeps a component shared by several
                                            // feature sets as one object in the map.
                                            search:
                                            for (Collection<Component> loadedComponents : components.values())
                                            {
                                                for (Component loadedComponent : loadedComponents)
                                                {
                                                    if (loadedComponent.getName().equals(ref.getName())
                                                        && loadedComponent.getVersion().equals(ref.getVersion()))
                                                    {
                                                        comps.add(loadedComponent);
                                                        foundLoadedComponent = true;
                                                        break search;
                                                    }
                                                }
                                            }
                                            if (foundLoadedComponent)
                                            {
                                                // In a choice group the first reference that
                                                // resolves wins. Every later alternative is marked
                                                // not packaged and the group is left.
                                                if (choiceConstraint)
                                                {
                                                    for (int y=x+1; y<refs.size(); y++)
                                                    {
                                                        refs.get(y).setPackaged(false);
                                                    }
                                                    break;
                                                }
                                                else
                                                {
                                                    // A reused component already carries its targets, so
                                                    // nothing more is needed for this reference.
                                                    continue;
                                                }
                                            }
                                            Component baseComp = null;
                                            try
                                            {
                                                baseComp = ComponentHelper.getInstance(getClassLoader())
                                                    .getComponent(metaDataHome, labelMap, ref, cinfo, mode);
                                                baseComp.setUnstaged(true);
                                            }
                                            catch (FileNotFoundException fnfe)
                                            {
                                                if (ref.isOptional())
                                                {
                                                    _log.info("Skipping optional component because it was not found: " + ref);
                                                    ref.setPackaged(false);
                                                    continue;
                                                }
                                                else if (choiceConstraint
                                                    && x != refs.size() - 1)
                                                {
                                                    _log.info("Skipping choice component because it was not found: " + ref);
                                                    ref.setPackaged(false);
                                                    continue;
                                                }
                                                else
                                                {
                                                    throw fnfe;
                                                }
                                            }
                                            catch (GdrException e)
                                            {
                                                // With a repository meta-data home, a component that
                                                // cannot be resolved is skipped silently, leaving
                                                // its packaged flag unchanged. Any other home
                                                // rethrows.
                                                if (metaDataHome.isRepository())
                                                {
                                                    continue;
                                                }
                                                throw e;
                                            }
                                            if (baseComp != null)
                                            {
                                                if (comps.contains(baseComp))
                                                {
                                                    GdrException ex = new GdrException("Encountered duplicate components: " + baseComp);
                                                    _log.throwing(FeatureSetHelper.class.getName(), "getPackagerComponentMap", ex);
                                                    throw ex;
                                                }
                                                else
                                                {
                                                    // A singleton feature may not contain a replicable
                                                    // component. The check runs for every loaded
                                                    // component, before its targets are built.
                                                    if (feature.isSingleton()
                                                        && baseComp.isReplicable())
                                                    {
                                                        GdrException ex = new GdrException("Encountered singleton feature "
                                                                                    + feature + " which contained "
                                                                                    + "replicable component " + ref
                                                                                    + ". Singleton features may not contain"
                                                                                    + " replicable components.");
                                                        _log.throwing(FeatureSetHelper.class.getName(), "getPackagerComponentMap", ex);
                                                        throw ex;
                                                    }
                                                    Collection<ComponentTarget> targets = getComponentTargets(mode, baseComp, dirMap, serviceHolder);
                                                    // A component with no targets on this platform or
                                                    // locale is dropped and marked not packaged. A
                                                    // choice group still stops here, so later
                                                    // alternatives are not tried.
                                                    if (targets != null && !targets.isEmpty())
                                                    {
                                                        baseComp.setComponentTargets(targets);
                                                        comps.add(baseComp);
                                                        ref.setPackaged(true);
                                                    }
                                                    else
                                                    {
                                                        ref.setPackaged(false);
                                                    }
                                                    if (choiceConstraint)
                                                    {
                                                        for (int y=x+1; y<refs.size(); y++)
                                                        {
                                                            refs.get(y).setPackaged(false);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            ref.setPackaged(false);
                                        }
                                    }
                                    else
                                    {
                                        ref.setPackaged(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return components;
    }

    /**
     * Builds a map containing the components which should be installed
     * based upon the provided distribution information and feature
     * sets.  The map contains each feature set mapped to it's collection
     * of components.
     *
     * @param featureSets the feature sets for which to retrieve the
     *        components to be installed
     * @param labelMap the label map to use when retrieving the components
     * @param dirMap the directory map to use when retrieving the components
     * @param distributionInfo the distribution information indicating
     *        the installer specific settings
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to install
     * @param metaDataHome the meta-data home
     *
     * @return the map of installable components
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getInstallerComponentMap(Collection<FeatureSet> featureSets,
                                                                           LabelMap labelMap, DirectoryMap dirMap,
                                                                           InstallerDistributionInfo distributionInfo,
                                                                           ServiceHolder serviceHolder,
                                                                           MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        return getInstallerComponentMap(featureSets, labelMap, dirMap, distributionInfo,
                                        serviceHolder, metaDataHome, null);
    }

    /**
     * Builds a map containing the components which should be installed
     * based upon the provided distribution information and feature
     * sets.  The map contains each feature set mapped to it's collection
     * of components.
     *
     * @param featureSets the feature sets for which to retrieve the
     *        components to be installed
     * @param labelMap the label map to use when retrieving the components
     * @param dirMap the directory map to use when retrieving the components
     * @param distributionInfo the distribution information indicating
     *        the installer specific settings
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to install
     * @param metaDataHome the meta-data home
     *
     * @return the map of installable components
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getInstallerComponentMap(Collection<FeatureSet> featureSets,
                                                                           LabelMap labelMap, DirectoryMap dirMap,
                                                                           InstallerDistributionInfo distributionInfo,
                                                                           ServiceHolder serviceHolder,
                                                                           MetaDataHome metaDataHome,
                                                                           Set<Reference> componentFilter)
        throws IOException, DataHandlerException, GdrException
    {
        return getInstallerComponentMap(Mode.INSTALL, featureSets, labelMap,
                                        dirMap, distributionInfo, serviceHolder, metaDataHome, componentFilter);
    }

    public Map<FeatureSet, Collection<Component>> getInstallerComponentMap(Mode mode,
                                                                           Collection<FeatureSet> featureSets,
                                                                           LabelMap labelMap, DirectoryMap dirMap,
                                                                           InstallerDistributionInfo distributionInfo,
                                                                           ServiceHolder serviceHolder,
                                                                           MetaDataHome metaDataHome,
                                                                           Set<Reference> componentFilter)
        throws IOException, DataHandlerException, GdrException
    {
        return getInstallerComponentMap(mode, featureSets, labelMap, dirMap,
                distributionInfo, serviceHolder, metaDataHome, componentFilter, null);
    }

    /**
     * Builds a map containing the components which should be installed
     * based upon the provided distribution information and feature
     * sets.  The map contains each feature set mapped to it's collection
     * of components.
     *
     * @param featureSets the feature sets for which to retrieve the
     *        components to be installed
     * @param labelMap the label map to use when retrieving the components
     * @param dirMap the directory map to use when retrieving the components
     * @param distributionInfo the distribution information indicating
     *        the installer specific settings
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to install
     * @param metaDataHome the meta-data home
     * @param componentFilter a filter which can be used to restrict component
     *        retrieval to only those specified in the filter.
     * @param previouslyLoadedComponents a map of previously loaded components
     *
     * @return the map of installable components
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getInstallerComponentMap(Mode mode,
                                                                           Collection<FeatureSet> featureSets,
                                                                           LabelMap labelMap, DirectoryMap dirMap,
                                                                           InstallerDistributionInfo distributionInfo,
                                                                           ServiceHolder serviceHolder,
                                                                           MetaDataHome metaDataHome,
                                                                           Set<Reference> componentFilter,
                                                                           Map<Reference, Component> previouslyLoadedComponents)
        throws IOException, DataHandlerException, GdrException
    {
        // Same walk as the packager map, but without cross-feature reuse. Each reference is
        // loaded, or copied from the previously loaded components.
        Map<FeatureSet, Collection<Component>> components = new LinkedHashMap<FeatureSet, Collection<Component>>();
        if (featureSets != null
            && !featureSets.isEmpty())
        {
            if (metaDataHome == null)
            {
                GdrException ex = new GdrException("The meta-data home provided was null.");
                _log.throwing(FeatureSetHelper.class.getName(), "getInstallerComponentMap", ex);
                throw ex;
            }
            for (FeatureSet feature : featureSets)
            {
                Collection<Component> comps = new LinkedHashSet<Component>();
                components.put(feature, comps);
                List<Components> fsComps = feature.getComponents();
                if (fsComps != null
                    && !fsComps.isEmpty())
                {
                    for (Components fsComp : fsComps)
                    {
                        boolean choiceConstraint = CHOICE_CONSTRAINT.equalsIgnoreCase(fsComp.getConstraint());
                        List<ComponentReference> refs = fsComp.getComponentReferences();
                        if (refs != null
                            && !refs.isEmpty())
                        {
                            for (int x=0; x<refs.size(); x++)
                            {
                                ComponentReference ref = refs.get(x);
                                InstallerComponentInfo cinfo = InstallerInfoHelper.getInstance(getClassLoader())
                                    .getInstallerComponentInfo(distributionInfo, feature, ref);
                                // Installer info can veto a component: an explicit "not packaged"
                                // entry marks the reference and skips it. A reference with no info
                                // is installed.
                                if (cinfo != null
                                    && !cinfo.isPackaged())
                                {
                                    ref.setPackaged(false);
                                }
                                else
                                {
                                    // Unlike the packager map, references excluded by the filter
                                    // are skipped without changing their packaged flag.
                                    if (componentFilter != null
                                        && !componentFilter.contains(ref))
                                    {
                                        continue;
                                    }
                                    // A component loaded earlier for the same reference is copied
                                    // so that setting targets and the reference here leaves the
                                    // cached one unchanged.
                                    Component comp = (previouslyLoadedComponents != null ? previouslyLoadedComponents.get(ref) : null);
                                    if (comp != null)
                                    {
                                        comp = comp.copy();
                                    }
                                    else
                                    {
                                        try
                                        {
                                            comp = ComponentHelper.getInstance(getClassLoader())
                                                .getComponent(metaDataHome,
                                                              (metaDataHome.isShiphome() ?
                                                                  null : labelMap), ref, cinfo, mode);
                                        }
                                        catch (FileNotFoundException fnfe)
                                        {
                                            if (ref.isOptional())
                                            {
                                                _log.info("Skipping optional component because it was not found: " + ref);
                                                if (_log.isLoggable(Level.FINEST))
                                                {
                                                    _log.log(Level.FINEST, fnfe.getMessage(), fnfe);
                                                }
                                                ref.setPackaged(false);
                                                continue;
                                            }
                                            else if (choiceConstraint
                                                && x != refs.size() - 1)
                                            {
                                                _log.info("Skipping choice component because it was not found: " + ref);
                                                ref.setPackaged(false);
                                                continue;
                                            }
                                            else
                                            {
                                                throw fnfe;
                                            }
                                        }
                                    }
                                    if (feature.isSingleton()
                                        && comp.isReplicable())
                                    {
                                        GdrException ex = new GdrException("Encountered singleton feature "
                                                                                    + feature + " which contained "
                                                                                    + "replicable component " + ref
                                                                                    + ". Singleton features may not contain"
                                                                                    + " replicable components.");
                                        _log.throwing(FeatureSetHelper.class.getName(), "getInstallerComponentMap", ex);
                                        throw ex;
                                    }
                                    Collection<ComponentTarget> targets = getComponentTargets(mode, comp, dirMap, serviceHolder);
                                    if ((targets != null && !targets.isEmpty()))
                                    {
                                        comp.setComponentTargets(targets);
                                        comp.setComponentReference(ref);
                                        comps.add(comp);
                                    }
                                    else
                                    {
                                        ref.setPackaged(false);
                                    }
                                    // The break happens whether or not the chosen component
                                    // produced targets, so a choice group installs at most its
                                    // first resolvable reference.
                                    if (choiceConstraint)
                                    {
                                        for (int y=x+1; y<refs.size(); y++)
                                        {
                                            refs.get(y).setPackaged(false);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return components;
    }

    /**
     * Builds a map containing the components which should be de-installed
     * based upon the provided distribution information and feature
     * sets.  The map contains each feature set mapped to it's collection
     * of components.
     *
     * Note, this method does not validate that the de-install information
     * provided is valid.
     *
     * @param featureSets the feature sets for which to retrieve the
     *        components to be de-installed
     * @param dirMap the directory map to use when retrieving the components
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to de-install
     * @param deInstallInfo the de-install information describing
     *        what to de-install
     * @param metaDataHome the IMetaDataHome for which the features are defined
     *
     * @return a map of de-installable components
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getDeInstallerComponentMap(Collection<FeatureSet> featureSets,
                                                                             DirectoryMap dirMap,
                                                                             ServiceHolder serviceHolder,
                                                                             DeInstallInfo deInstallInfo,
                                                                             MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        return getDeInstallerComponentMap(featureSets, dirMap, serviceHolder,
                                          deInstallInfo, metaDataHome, null);
    }

    /**
     * Builds a map containing the components which should be de-installed
     * based upon the provided distribution information and feature
     * sets.  The map contains each feature set mapped to it's collection
     * of components.
     *
     * Note, this method does not validate that the de-install information
     * provided is valid.
     *
     * @param featureSets the feature sets for which to retrieve the
     *        components to be de-installed
     * @param dirMap the directory map to use when retrieving the components
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to de-install
     * @param deInstallInfo the de-install information describing
     *        what to de-install
     * @param metaDataHome the IMetaDataHome for which the features are defined
     * @param componentFilter a filter which can be used to restrict component
     *        retrieval to only those specified in the filter.
     *
     * @return a map of de-installable components
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Map<FeatureSet, Collection<Component>> getDeInstallerComponentMap(Collection<FeatureSet> featureSets,
                                                                             DirectoryMap dirMap,
                                                                             ServiceHolder serviceHolder,
                                                                             DeInstallInfo deInstallInfo,
                                                                             MetaDataHome metaDataHome,
                                                                             Set<Reference> componentFilter)
        throws IOException, DataHandlerException, GdrException
    {
        // Maps each feature set to the components to de-install. This walks the feature's flat
        // reference list, so choice groups get no special handling.
        Map<FeatureSet, Collection<Component>> components = new LinkedHashMap<FeatureSet, Collection<Component>>();
        if (featureSets != null
            && !featureSets.isEmpty())
        {
            if (metaDataHome == null)
            {
                GdrException ex = new GdrException("The meta-data home provided was null.");
                _log.throwing(FeatureSetHelper.class.getName(), "getDeInstallerComponentMap", ex);
                throw ex;
            }
            for (FeatureSet feature : featureSets)
            {
                Collection<Component> comps = new LinkedHashSet<Component>();
                components.put(feature, comps);
                List<ComponentReference> refs = feature.getComponentReferences();
                if (refs != null
                    && !refs.isEmpty())
                {
                    for (ComponentReference ref : refs)
                    {
                        // Only references whose status is something other than not-installed are
                        // de-installed, and filter membership is applied here.
                        if (!ref.getStatus().isNotInstalled()
                            && (componentFilter == null
                                || componentFilter.contains(ref)))
                        {
                            Component comp;
                            try
                            {
                                comp = getDeInstallerComponent
                                    (ref, dirMap, serviceHolder, deInstallInfo, metaDataHome);
                            }
                            catch (FileNotFoundException fnfe)
                            {
                                if (ref.isOptional())
                                {
                                    _log.info("Skipping optional component because it was not found: " + ref);
                                    if (_log.isLoggable(Level.FINEST))
                                    {
                                        _log.log(Level.FINEST, fnfe.getMessage(), fnfe);
                                    }
                                    ref.setPackaged(false);
                                    continue;
                                }
                                // Rethrown as a new exception carrying only the message, so the
                                // original stack trace is not kept.
                                throw new FileNotFoundException(fnfe.getMessage());
                            }
                            comps.add(comp);
                        }
                    }
                }
            }
        }
        return components;
    }

    /**
     * Builds a de-installable component with targets.
     *
     * Note, this method does not validate that the de-install information
     * provided is valid.
     *
     * @param componentReference the component reference indicating
     *        the component for which to retrieve de-install targets
     * @param dirMap the directory map to use when retrieving the component
     * @param serviceHolder the service holder containing the platform
     *        information which describes what to de-install
     * @param deInstallInfo the de-install information describing
     *        what to de-install
     * @param metaDataHome the IMetaDataHome for which the component is defined
     *
     * @return the component with de-installable targets
     *
     *
     * @throws IOException in the event of an i/o error
     * @throws DataHandlerException in the event of an error handling the XML data
     * @throws GdrException in the event of a general error
     */
    public Component getDeInstallerComponent(ComponentReference componentReference,
                                             DirectoryMap dirMap, ServiceHolder serviceHolder,
                                             DeInstallInfo deInstallInfo, MetaDataHome metaDataHome)
        throws IOException, DataHandlerException, GdrException
    {
        Component comp = ComponentHelper.getInstance(getClassLoader())
            .getComponent(metaDataHome, componentReference, Mode.DEINSTALL);
        comp.setComponentTargets(getComponentTargets(Mode.DEINSTALL, comp, dirMap,
                                                     serviceHolder, deInstallInfo));
        comp.setComponentReference(componentReference);
        return comp;
    }

    /**
     * Retrieves compoenent targets (file maps) for the specified component.
     *
     * @param mode the packaging mode
     * @param component the component for which to create the component targets
     * @param dirMap the directory map used to determine where to package
     *        the component definition
     * @param serviceHolder the service holder containing the platform
     *        information
     *
     * @return the collection of component targets
     *
     * @throws GdrException in the event of a general error
     */
    public Collection<ComponentTarget> getComponentTargets(Mode mode, Component component, DirectoryMap dirMap, ServiceHolder serviceHolder)
        throws GdrException
    {
        return getComponentTargets(mode, component, dirMap, serviceHolder, null);
    }

    /**
     * Retrieves compoenent targets (file maps) for the specified component.
     *
     * @param mode the packaging mode
     * @param component the component for which to create the component targets
     * @param dirMap the directory map used to determine where to package
     *        the component definition
     * @param serviceHolder the service holder containing the platform
     *        information
     * @param deInstallInfo the de-install information
     *
     * @return the collection of component targets
     *
     * @throws GdrException in the event of a general error
     */    
    public Collection<ComponentTarget> getComponentTargets(Mode mode,
                                                           Component component,
                                                           DirectoryMap dirMap,
                                                           ServiceHolder serviceHolder,
                                                           DeInstallInfo deInstallInfo)
        throws GdrException
    {
        // Targets for the base component come first, followed by those for each extension. All are
        // attributed to the base component.
        Collection<ComponentTarget> targets = new ArrayList<ComponentTarget>();
        targets.addAll(getComponentTargets(mode, component, component, dirMap, serviceHolder, deInstallInfo));
        if (component.hasComponentExtensions())
        {
            Collection<ComponentTarget> extTargets = new ArrayList<ComponentTarget>();
            for (Component extComponent : component.getComponentExtensions())
            {
                extTargets.addAll(getComponentTargets(mode, component, extComponent, dirMap, serviceHolder, deInstallInfo));
            }
            // Carb components keep their extension sources unchanged. For all other components,
            // the renumbering runs after the extension targets are built, so those targets were
            // created before the sources were rewritten.
            if (!component.isCarb())
            {
                adjustComponentSources(component);
            }
            targets.addAll(extTargets);
        }
        return targets;
    }

    /**
     * Builds targets for one component's file maps. baseComponent is the component the targets
     * belong to, and component is the base itself or one of its extensions whose file maps are
     * being read. Symbols must resolve in the directory map when one is given. A directory map is
     * needed only for installation and de-installation.
     */
    private Collection<ComponentTarget> getComponentTargets(Mode mode,
                                                             Component baseComponent,
                                                             Component component,
                                                             DirectoryMap dirMap,
                                                             ServiceHolder serviceHolder,
                                                             DeInstallInfo deInstallInfo)
        throws GdrException
    {
        Collection<ComponentTarget> targets = new ArrayList<ComponentTarget>();
        // Remembers how many root dirs the first symbol of a replicable component mapped to. Every
        // other symbol must map to the same count, since each root dir is one copy of the
        // component.
        int componentRootDirsSize = -1;
        List<FileMap> fileMaps = component.getFileMaps();
        for (FileMap fileMap : fileMaps)
        {
            String symbol = fileMap.getSymbol();
            if (StringUtil.isNullOrEmpty(symbol))
            {
                GdrException ex = new GdrException("File map in component "
                                                   + component + " missing symbol: " + fileMap);
                _log.throwing(ComponentHelper.class.getName(), "getComponentTargets", ex);
                throw ex;
            }
            Collection<Mapping> componentRootDirs = null;
            if (dirMap != null)
            {
                componentRootDirs = DistributionHelper.getInstance(getClassLoader())
                    .getRootDirsMappingsForSymbol(dirMap, symbol);
                if (componentRootDirs == null
                    || componentRootDirs.isEmpty())
                {
                    GdrException ex = new GdrException("Unable to locate directory "
                                                    + "mapping for component: " + component
                                                    + " symbol: " + symbol);
                    _log.throwing(ComponentHelper.class.getName(), "getComponentTargets", ex);
                    throw ex;
                }
                if (component.isReplicable())
                {
                    if (componentRootDirsSize > -1
                        && componentRootDirsSize != componentRootDirs.size())
                    {
                        GdrException ex = new GdrException("Replicable component has symbols "
                                                        + "which have not been consistently mapped: "
                                                        + component + " symbol: " + symbol);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentTargets", ex);
                        throw ex;
                    }
                    componentRootDirsSize = componentRootDirs.size();
                }
                else
                {
                    // A non-replicable component has exactly one install location per symbol.
                    if (componentRootDirs.size() > 1)
                    {
                        GdrException ex = new GdrException("Component which is not replicable has symbol mapped "
                                                        + "to multiple dirs: " + component + " symbol: " + symbol);
                        _log.throwing(ComponentHelper.class.getName(), "getComponentTargets", ex);
                        throw ex;
                    }
                }
            }
            else if (!mode.isPackagingMode()
                     && !mode.isQueryInstallMode())
            {
                GdrException ex = new GdrException("The directory map may not be null"
                                                    + " when building component targets for installation.");
                _log.throwing(ComponentHelper.class.getName(), "getComponentTargets", ex);
                throw ex;
            }
            // A file map limited to platforms is kept if at least one of them is being built.
            // Otherwise it is marked not packaged and skipped.
            Set<String> fileMapPlatforms = fileMap.getPlatforms();
            if (fileMapPlatforms != null
                && !fileMapPlatforms.isEmpty())
            {
                boolean found = false;
                for (String platform : fileMapPlatforms)
                {
                    if (serviceHolder.getPlatformService().containsName(platform))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    fileMap.setPackaged(false);
                    continue;
                }
                else if (!serviceHolder.getPlatformService().containsAllNames(fileMapPlatforms)
                    && _log.isLoggable(Level.FINE))
                {
                    _log.fine("The following file-map was defined for multiple platforms, but we are not building for all the platforms it defines: " + fileMap);
                }
            }
            // Same rule for locales: the file map needs at least one of its locales to be
            // selected.
            Set<String> fileMapLocales = fileMap.getLocales();
            if (fileMapLocales != null
                && !fileMapLocales.isEmpty())
            {
                boolean found = false;
                for (String locale : fileMapLocales)
                {
                    if (serviceHolder.getLocaleService().contains(locale))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    fileMap.setPackaged(false);
                    continue;
                }
            }
            if (mode.isPackagingMode())
            {
                // With no directory map, packaging creates one target without a root dir mapping.
                // Otherwise it creates one target per mapped root dir.
                if (componentRootDirs == null)
                {
                    targets.add(new PackagerComponentTarget(baseComponent, component, fileMap, serviceHolder, mode));
                }
                else
                {
                    for (Mapping componentRootDir : componentRootDirs)
                    {
                        targets.add(new PackagerComponentTarget(baseComponent, component, fileMap, serviceHolder,
                                                                componentRootDir, mode));
                    }
                }
            }
            else if (mode.isInstallMode())
            {
                // Query-install has no real directory map, so a single mapping named by the base
                // component's namespace stands in for the root dir.
                if (mode.isQueryInstallMode())
                {
                    if (componentRootDirs == null)
                    {
                        componentRootDirs = new ArrayList<Mapping>();
                    }
                    if (componentRootDirs.isEmpty())
                    {
                        componentRootDirs.add(new Mapping(baseComponent.getNamespace()));
                    }
                }
                for (Mapping componentRootDir : componentRootDirs)
                {
                    targets.add(new InstallerComponentTarget(baseComponent, fileMap, serviceHolder, componentRootDir));
                }
            }
            else if (mode.isDeInstallMode())
            {
                // De-install mode relies on the earlier check having ensured a directory map, so
                // componentRootDirs is non-null here.
                for (Mapping componentRootDir : componentRootDirs)
                {
                    targets.add(new DeInstallerComponentTarget(baseComponent, fileMap, serviceHolder, componentRootDir, deInstallInfo));
                }                
            }
        }
        // Every target records the archive of the component whose file maps produced it. For
        // extensions this is the extension's archive, not the base's.
        for (ComponentTarget target : targets)
        {
            target.setArchiveLocation(component.getArchiveLocationPath());
            target.getSourceFilePath();
        }
        return targets;
    }

    /**
     * Renumbers the sources of the extension components' file maps so they follow the base
     * component's highest source number. For example, if the base uses "lib1.jar" through
     * "lib3.jar" and one extension has "ext1.jar", that becomes "ext4.jar". Each extension file
     * map takes the next number in iteration order, so two extensions never end up with the same
     * number. The file maps are changed in place.
     */
    private void adjustComponentSources(Component component)
        throws GdrException
    {
        if (component != null
            && component.hasComponentExtensions())
        {
            int highestJarNumber = 0;
            List<FileMap> fileMaps = component.getFileMaps();
            if (fileMaps != null
                && !fileMaps.isEmpty())
            {
                for (FileMap fileMap : fileMaps)
                {
                    String source = fileMap.getSource();
                    if (StringUtil.isNullOrEmpty(source, true))
                    {
                        continue;
                    }
                    int jarNumber = getSourceJarNumber(source);
                    if (jarNumber > highestJarNumber)
                    {
                        highestJarNumber = jarNumber;
                    }
                }
            }
            fileMaps = new ArrayList<FileMap>();
            for (Component extComponent : component.getComponentExtensions())
            {
                List<FileMap> extFileMaps = extComponent.getFileMaps();
                if (extFileMaps != null
                    && !extFileMaps.isEmpty())
                {
                    fileMaps.addAll(extFileMaps);
                }
            }
            for (FileMap fileMap : fileMaps)
            {
                String source = fileMap.getSource();
                if (StringUtil.isNullOrEmpty(source, true))
                {
                    continue;
                }
                // Each extension source must contain exactly one run of digits with text on both
                // sides. Otherwise the split does not yield two parts and the component is
                // rejected.
                String[] split = source.split("\\d+");
                if (split.length != 2)
                {
                    GdrException ex = new GdrException("Encountered invalid file-map source attribute format for component " + component);
                    _log.throwing(ComponentHelper.class.getName(), "adjustComponentTargetSources", ex);
                    throw ex;
                }
                // Increment before assigning, so the first extension source gets highest + 1 and
                // never collides with a base source.
                highestJarNumber++;
                fileMap.setSource(split[0] + highestJarNumber + split[1]);
            }
        }
    }

    /**
     * Returns the number embedded in a file-map source such as "lib12.jar", or 0 for a null or
     * blank source. Only the first run of digits is read, so the source must have text on both
     * sides of it.
     */
    public int getSourceJarNumber(String source)
        throws GdrException
    {
        int jarNumber = 0;
        if (!StringUtil.isNullOrEmpty(source, true))
        {
            String[] split = source.split("\\d+");
            try
            {
                // The digit run is what is left after removing the text before and after it. For
                // example, "lib12.jar" splits into "lib" and ".jar", so i = 9 - (3 + 4) = 2 and
                // the parsed number is "12". A source with no digits, or with digits at the very
                // end, leaves fewer than two parts, and the resulting exception is rethrown as a
                // GdrException.
                int i = source.length() - (split[0].length() + split[1].length());
                jarNumber = Integer.parseInt(source.substring(split[0].length(), split[0].length() + i));
            }
            catch (Exception e)
            {
                GdrException ex = new GdrException("Encountered invalid file-map source attribute format " + source, e);
                _log.throwing(ComponentHelper.class.getName(), "getSourceJarNumber", ex);
                throw ex;
            }
        }
        return jarNumber;    
    }

    /**
     * Pairs each source reference with every matching destination reference. In choice groups with
     * more than one alternative, only the chosen references take part: on the source side those
     * packaged or installed, on the destination side those packaged in packaging mode or installed
     * in install mode.
     */
    public Map<ComponentReference, List<ComponentReference>>
        getMatchingComponents(FeatureSet srcFeature, FeatureSet destFeature, Mode mode)
    {
        List<ComponentReference> srcComponents = new ArrayList<ComponentReference>();
        List<ComponentReference> destComponents = new ArrayList<ComponentReference>();
        List<Components> srcFeatureComponents = srcFeature.getComponents();
        for (Components srcFeatureComponent : srcFeatureComponents)
        {
            boolean choice = CHOICE_CONSTRAINT.equals(srcFeatureComponent.getConstraint());
            List<ComponentReference> refs = srcFeatureComponent.getComponentReferences();
            if (refs != null)
            {
                if (choice
                    && refs.size() > 1)
                {
                    for (ComponentReference ref : refs)
                    {
                        if (ref.isPackaged()
                            || ref.getStatus().isInstalled())
                        {
                            srcComponents.add(ref);
                        }
                    }
                }
                else
                {
                    srcComponents.addAll(refs);
                }
            }
        }
        List<Components> destFeatureComponents = destFeature.getComponents();
        for (Components destFeatureComponent : destFeatureComponents)
        {
            boolean choice = CHOICE_CONSTRAINT.equals(destFeatureComponent.getConstraint());
            List<ComponentReference> refs = destFeatureComponent.getComponentReferences();
            if (refs != null)
            {
                if (choice
                    && refs.size() > 1)
                {
                    for (ComponentReference ref : refs)
                    {
                        if ((mode.isPackagingMode()
                                && ref.isPackaged())
                            || (mode.isInstallMode()
                                && ref.getStatus().isInstalled()))
                        {
                            destComponents.add(ref);
                        }
                    }
                }
                else
                {
                    destComponents.addAll(refs);
                }
            }
        }
        Map<ComponentReference, List<ComponentReference>> matchingComponents = new LinkedHashMap<ComponentReference, List<ComponentReference>>();
        for (ComponentReference srcRef : srcComponents)
        {
            for (ComponentReference destRef : destComponents)
            {
                if (srcRef.isMatching(destRef))
                {
                    List<ComponentReference> matching = matchingComponents.get(srcRef);
                    if (matching == null)
                    {
                        matching = new ArrayList<ComponentReference>();
                        matchingComponents.put(srcRef, matching);
                    }
                    matching.add(destRef);
                }
            }
        }
        return matchingComponents;        
    }

    /**
     * Retrieves a feature set group map containing feature set groups
     * and their associated feature sets.
     *
     * @param featureGroups the feature set groups containing feature
     *        set references that should map to the passed in collection
     *        of feature sets
     * @param features the feature sets
     *
     * @return the map of feature set groups containing feature
     *         set references mapped to the passed in feature sets (excludes
     *         external feature sets)
     */
    public Map<FeatureSetGroup, List<FeatureSet>>
        getFeatureSetGroupMap(Collection<FeatureSetGroup> featureGroups,
                              Collection<FeatureSet> features)
    {
        // Each external reference is skipped. Every other reference must resolve to one of the
        // given features, either directly or through a feature that upgrades it; otherwise an
        // IllegalStateException is thrown.
        Map<FeatureSetGroup, List<FeatureSet>> featureSetGroupMap = new LinkedHashMap<FeatureSetGroup, List<FeatureSet>>();
        for (FeatureSetGroup group : featureGroups)
        {
            List<FeatureSet> groupFeatures = featureSetGroupMap.get(group);
            if (groupFeatures == null)
            {
                groupFeatures = new ArrayList<FeatureSet>();
                featureSetGroupMap.put(group, groupFeatures);
            }
            List<FeatureSetReference> refs = group.getFeatures();
            for (FeatureSetReference ref : refs)
            {
                if (ref.isExternal())
                {
                    _log.fine("Skipping external feature set " + ref);
                    continue;
                }
                else
                {
                    FeatureSet feature = null;
                    for (FeatureSet f : features)
                    {
                        if (f.matchesReference(ref))
                        {
                            feature = f;
                            break;
                        }
                        else if (f.isUpgrades())
                        {
                            for (FeatureSet upgrade : f.getUpgrades())
                            {
                                if (upgrade.matchesReference(ref))
                                {
                                    // The upgrading feature stands in for the one it upgrades. The
                                    // inner break leaves only the upgrade loop, so the search goes
                                    // on and a later direct match overrides it.
                                    feature = f;
                                    break;
                                }
                            }
                        }
                    }
                    if (feature == null)
                    {
                        IllegalStateException ex = new IllegalStateException("Missing feature set " + ref);
                        _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSetGroupMap", ex);
                        throw ex;
                    }
                    groupFeatures.add(feature);
                }
            }
        }
        return featureSetGroupMap;
    }

    /**
     * Creates a feature set with the specified name, version and
     * component refereneces.
     *
     * @param featureName the name of the feature
     * @param featureVersion the version of the feature
     * @param compRefs the component references of the feature
     *
     * @return the feature set
     */
    public FeatureSet createFeatureSet(String featureName, String featureVersion,
                                       Set<? extends Reference> compRefs)
    {
        // References that are not already ComponentReferences are converted by name and version
        // only.
        FeatureSet feature = new FeatureSet(featureName, featureVersion);
        List<ComponentReference> refs = new ArrayList<ComponentReference>();
        for (Reference ref : compRefs)
        {
            if (ref instanceof ComponentReference)
            {
                refs.add((ComponentReference)ref);
            }
            else
            {
                refs.add(new ComponentReference(ref.getName(), ref.getVersion()));
            }
        }
        feature.setComponentReferences(refs);
        return feature;
    }

    /**
     * Converts a set of non-specific references to Feature set references.
     *
     * @param references the non-specific references to be converted
     *
     * @return the feature set references
     */
    public Set<FeatureSetReference> convertReferences(Set<Reference> references)
    {
        // Returns null, not an empty set, for null input.
        Set<FeatureSetReference> featureRefs = null;
        if (references != null)
        {
            featureRefs = new LinkedHashSet<FeatureSetReference>();
            for (Reference ref : references)
            {
                if (ref instanceof FeatureSetReference)
                {
                    featureRefs.add((FeatureSetReference)ref);
                }
                else
                {
                    featureRefs.add(new FeatureSetReference(ref.getName(), ref.getVersion()));
                }
            }
        }
        return featureRefs;
    }

    /**
     * Sorts a set of features by reverse dependency order such that the
     * dependencies the feature sets rely upon will always come first.
     *
     * @param featureSets the features to be sorted
     *
     * @return the LinkedHashSet of feature sets sorted in reverse dependency order
     */
    public Set<FeatureSet> getSortedByReverseDependencyOrder(Set<FeatureSet> featureSets)
    {
        // Delegates ordering to the feature selection target. This is the order in which
        // dependencies come before the features that rely on them.
        FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSets, null);
        List<FeatureSet> ordered = target.getOrderedItems();
        return new LinkedHashSet<FeatureSet>(ordered);
    }

    /**
     * Sorts a set of features by disk order such that features with components
     * belonging to disk 1 will come first, etc.
     *
     * @param selectedFeatures the features to be sorted
     *
     * @return the LinkedHashSet of feature sets sorted by disk number
     */
    public Set<FeatureSet> getSortedByDiskOrder(Set<FeatureSet> selectedFeatures,
                                                Map<FeatureSet, Collection<Component>> componentMap)
    {
        // Builds an integer sort key per feature from the disks of its components, then emits the
        // features in ascending key order.
        Map<Integer, List<FeatureSet>> map = new HashMap<Integer, List<FeatureSet>>();
        for (FeatureSet feature : selectedFeatures)
        {
            Collection<Component> components = ComponentHelper.getInstance(getClassLoader()).getSortedByDiskOrder(componentMap.get(feature));
            int disk = -1;
            if (components != null
                && !components.isEmpty())
            {
                for (Component component : components)
                {
                    // Disk numbers below 1 are treated as disk 1, so unassigned components sort
                    // with the first disk.
                    int d = component.getDisk();
                    if (d < 1)
                    {
                        d = 1;
                    }
                    // The first component seeds the key at disk * 100, and each later component on
                    // a higher disk adds its raw number. The components arrive sorted by disk. For
                    // example, disks 1, 2, 3 give 100, then 102, then 105; a feature only on disk
                    // 2 gives 200. So a feature sorts mainly by its lowest disk, and within that
                    // by how far it reaches onto later disks.
                    if (disk == -1)
                    {
                        disk = (d * 100);
                        continue;
                    }
                    if ((d * 100) > disk)
                    {
                        disk += d;
                    }
                }
            }
            else
            {
                // A feature with no components is keyed as if it lay only on disk 1.
                disk = 100;
            }
            List<FeatureSet> features = map.get(disk);
            if (features == null)
            {
                features = new ArrayList<FeatureSet>();
                map.put(disk, features);
            }
            features.add(feature);
        }
        Set<FeatureSet> ordered = new LinkedHashSet<FeatureSet>();
        // The TreeSet gives ascending key order. Features with the same key keep their input order
        // from the list.
        TreeSet<Integer> sortedSet = new TreeSet<Integer>(map.keySet());
        for (Integer i : sortedSet)
        {
            ordered.addAll(map.get(i));
        }
        return ordered;
    }

    /**
     * Retrieves the resolved dependencies of the specified feature set
     * within the context of the specified feature sets.  The returned
     * list will return les specific feature sets (dependencies) first
     * and more specific feature sets (dependants) last.
     *
     * @param featureSets the feature dependency set to act as the dependency
     *                    source
     * @param feature the feature for which to retrieve all dependencies
     *
     * @return the list of resolved dependencies for the specified
     *         feature set
     *
     * @throws DependencyException in the event that dependency errors are detected
     */
    public List<FeatureSet> getResolvedFeatureDependencies(Set<FeatureSet> featureSets,
                                                             FeatureSet feature)
        throws DependencyException, GdrException
    {
        return getResolvedFeatureDependencies(featureSets, null, feature);
    }

    /**
     * Retrieves the resolved dependencies of the specified feature set
     * within the context of the specified feature sets.  The returned
     * list will return les specific feature sets (dependencies) first
     * and more specific feature sets (dependants) last.
     *
     * @param featureSets the feature dependency set to act as the dependency
     *                    source
     * @param installedFeatureSets the installed feature sets
     * @param feature the feature for which to retrieve all dependencies
     *
     * @return the list of resolved dependencies for the specified
     *         feature set
     *
     * @throws DependencyException in the event that dependency errors are detected
     */
    public List<FeatureSet> getResolvedFeatureDependencies(Set<FeatureSet> featureSets,
                                                           Set<FeatureSet> installedFeatureSets,
                                                           FeatureSet feature)
        throws DependencyException, GdrException
    {
        FeatureSelectionTarget selectionTarget =
            FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSets, installedFeatureSets);
        return getResolvedFeatureDependencies(selectionTarget, feature);
    }

    /**
     * Retrieves the resolved dependencies of the specified feature set
     * within the context of the specified feature sets.  The returned
     * list will return les specific feature sets (dependencies) first
     * and more specific feature sets (dependants) last.
     *
     * @param selectionTarget the feature set selection target returned
     *        when provided a list of feature sets
     * @param feature the feature for which to retrieve all dependencies
     *
     * @return the list of resolved dependencies for the specified
     *         feature set
     *
     * @throws DependencyException in the event that dependency errors are detected
     */
    public List<FeatureSet> getResolvedFeatureDependencies(FeatureSelectionTarget selectionTarget,
                                                             FeatureSet feature)
        throws DependencyException, GdrException
    {
        if (selectionTarget == null)
        {
            GdrException ex = new GdrException("The feature selection target provided was null.");
            _log.throwing(FeatureSetHelper.class.getName(), "getResolvedFeatureDependencies", ex);
            throw ex;
        }
        if (feature == null)
        {
            GdrException ex = new GdrException("The feature provided was null.");
            _log.throwing(FeatureSetHelper.class.getName(), "getResolvedFeatureDependencies", ex);
            throw ex;
        }
        // The selection is cleared so that only this feature and its prerequisites are selected.
        // The ordered selection is reversed so dependencies come first and the feature last.
        selectionTarget.unselectAll();
        selectionTarget.selectWithPrerequisites(feature, true);
        List<FeatureSet> selectedFeatures = selectionTarget.getOrderedSelection();
        Collections.reverse(selectedFeatures);
        return selectedFeatures;
    }

    /**
     * Retrieves the resolve dependencies of the specified feature set
     * within the context of the specified upgrade set used to determine
     * dependencies.  The resolved dependencies set is then filtered
     * by removing any that are found in the filter set.
     *
     * @param featureSet the feature set for which to determine dependencies
     * @param dependencyFeatures the feature set used to determine all dependencies
     * @param installedFeatureSets the installed feature sets
     * @param filterFeatures the filter set used to remove previously installed
     *        dependencies
     *
     * @return the resolved filtered set
     *
     * @throws GdrException if a dependency error is detected
     */
    public Set<FeatureSet> getResolvedFeatureSetDependenciesFiltered(FeatureSet featureSet,
                                                                     Set<FeatureSet> dependencyFeatures,
                                                                     Set<FeatureSet> installedFeatureSets,
                                                                     Set<FeatureSet> filterFeatures)
        throws GdrException
    {
        List<FeatureSet> featureSetDeps;
        try
        {
            featureSetDeps = getResolvedFeatureDependencies(dependencyFeatures,
                                                            installedFeatureSets,
                                                            featureSet);
        }
        catch (DependencyException e)
        {
            throw new GdrException("Failed to determine dependencies of superseding feature set: " + featureSet, e);
        }

        if (filterFeatures != null)
        {            
            // Applied to the ordered list before it is copied, so the dependency order survives
            // filtering.
            featureSetDeps.removeAll(filterFeatures);
        }
        return new LinkedHashSet<FeatureSet>(featureSetDeps);
    }

    /**
     * Retrieves the library targets of the feature sets being installed
     *
     * @param featureSets the feature sets being installed
     * @param serviceHolder the service holder
     * @param dirMap the directory map
     * @param componentMap a map of components
     *
     * @return the map of feature sets to their library target holders
     *
     * @throws DependencyException in the event that dependency validation fails
     * @throws GdrException in the event that a non-dependency related error occurs
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(Set<FeatureSet> featureSets,
                                                                  Home home,
                                                                  Map<FeatureSet, Collection<Component>> componentMap,
                                                                  ServiceHolder serviceHolder,
                                                                  DirectoryMap dirMap)
        throws DependencyException, IOException, DataHandlerException, GdrException
    {
        return getLibraryTargets(featureSets, null, home, componentMap, serviceHolder, dirMap);
    }

    /**
     * Retrieves the library targets of the feature sets being installed
     *
     * @param featureSets the feature sets being installed
     * @param externalDummyFeatureSets the external dummy feature set placeholders
     *        for feature sets installed in external homes
     * @param serviceHolder the service holder
     * @param dirMap the directory map
     * @param componentMap a map of components
     *
     * @return the map of feature sets to their library target holders
     *
     * @throws DependencyException in the event that dependency validation fails
     * @throws GdrException in the event that a non-dependency related error occurs
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(Set<FeatureSet> featureSets,
                                                                  Set<FeatureSet> externalDummyFeatureSets,
                                                                  Home home,
                                                                  Map<FeatureSet, Collection<Component>> componentMap,
                                                                  ServiceHolder serviceHolder,
                                                                  DirectoryMap dirMap)
        throws DependencyException, IOException, DataHandlerException, GdrException
    {
        // Holders are built in dependency order, so a feature's dependencies already have holders
        // when the feature is reached.
        Map<FeatureSet, LibraryTargetHolder> libraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
        // Dummy placeholders whose feature is missing from every chained federated home are
        // dropped. The rest are added to featureSets, which changes the caller's set.
        if (externalDummyFeatureSets != null)
        {
            Iterator<FeatureSet> it = externalDummyFeatureSets.iterator();
            Set<Home> federatedHomes = home.getChainedFederatedHomes(false);
            while (it.hasNext())
            {
                boolean foundFeature = false;
                FeatureSet dummyFeature = it.next();
                for (Home federatedHome : federatedHomes)
                {
                    // Lazy loading is turned off so the installed-feature lookup sees the home's
                    // full inventory.
                    federatedHome.disableLazyLoad();
                    if (federatedHome.getInstalledFeature(new Reference(dummyFeature.getName(), dummyFeature.getVersion()))
                        != null)
                    {
                        foundFeature = true;
                        break;
                    }
                }
                if (!foundFeature)
                {
                    it.remove();
                }
            }
            featureSets.addAll(externalDummyFeatureSets);
        }
        FeatureSelectionTarget selectionTarget = FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSets, null);
        List<FeatureSet> features = selectionTarget.getOrderedItems();
        List<FeatureSet> installedFeatures = new ArrayList<FeatureSet>();
        if (home != null)
        {
            installedFeatures.addAll(home.getInstalledFeatures());
        }
        Map<Home, FeatureSelectionTarget> federatedHomeSelectionTargets = new HashMap<Home, FeatureSelectionTarget>();
        Map<Home, Map<FeatureSet, LibraryTargetHolder>> federatedLibraryTargets 
            = new LinkedHashMap<Home, Map<FeatureSet, LibraryTargetHolder>>();
        for (FeatureSet feature : features)
        {
            if (!feature.isDummy()
                && !libraryTargets.containsKey(feature))
            {
                LinkedHashSet<LibraryTargetHolder> depTargets = getLibraryTargetDependencies(selectionTarget, feature, home,
                                                                                             serviceHolder,
                                                                                             libraryTargets, dirMap,
                                                                                             federatedHomeSelectionTargets,
                                                                                             federatedLibraryTargets);
                int index = installedFeatures.indexOf(feature);
                Collection<Component> components;
                // The selected components are used when the feature is new, replaces another, or
                // is marked installed. Otherwise its components are reloaded from the home's
                // inventory. Components without targets get install targets here.
                if (componentMap.containsKey(feature)
                    && (feature.hasReplaces()
                        || index < 0
                        || feature.getStatus().isInstalled()))
                {
                    components = componentMap.get(feature);
                    for (Component comp : components)
                    {
                        if (comp.getComponentTargets() == null
                            || comp.getComponentTargets().isEmpty())
                        {
                            comp.setComponentTargets(getComponentTargets(Mode.INSTALL, comp, dirMap, serviceHolder));
                        }
                    }
                }
                else
                {
                    // The copy recorded in the home is preferred over the selected instance, since
                    // its installed status drives getInstalledComponents.
                    FeatureSet installedFeature = (index > -1 ? installedFeatures.get(index) : feature);
                    components = getInstalledComponents(installedFeature, home, serviceHolder);
                }
                LibraryTargetHolder target = new LibraryTargetHolder(feature, depTargets,
                                                                     (components == null ? null : new LinkedHashSet<Component>(components)),
                                                                     dirMap, home);
                libraryTargets.put(feature, target);
            }
        }
        return libraryTargets;
    }

    public Set<FeatureSet> getClonedExternalFeatures(Set<FeatureSet> externalFeatures)
        throws GdrException
    {
        Set<FeatureSet> externalCopies = new HashSet<FeatureSet>();
        if (externalFeatures != null)
        {
            for (FeatureSet externalFeature : externalFeatures)
            {
                externalCopies.add(getClonedExternalFeature(externalFeature));
            }
        }
        return externalCopies;
    }

    public FeatureSet getClonedExternalFeature(FeatureSet externalFeature)
        throws GdrException
    {
        FeatureSet featureCopy = null;
        if (externalFeature != null)
        {
            featureCopy = externalFeature.copy();
            featureCopy.setExternal(true);
        }
        return featureCopy;
    }

    private LinkedHashSet<LibraryTargetHolder>
        getLibraryTargetDependencies(FeatureSelectionTarget selectionTarget, FeatureSet nfeature,
                                     Home home,
                                     ServiceHolder serviceHolder,
                                     Map<FeatureSet, LibraryTargetHolder> libraryTargets,
                                     DirectoryMap dirMap,
                                     Map<Home, FeatureSelectionTarget> federatedHomeSelectionTargets,
                                     Map<Home, Map<FeatureSet, LibraryTargetHolder>> federatedLibraryTargets)
        throws DependencyException, GdrException, IOException, DataHandlerException
    {
        // Walks the dependency graph of nfeature iteratively and collects the library target
        // holders of its direct dependencies. Holders are created on demand and stored in
        // libraryTargets, which is shared across calls. That sharing is what stops each dependency
        // from being built more than once.
        Stack<FeatureSet> dependencyStack = new Stack<FeatureSet>();
        dependencyStack.push(nfeature);
        LinkedHashSet<LibraryTargetHolder> depTargets = new LinkedHashSet<LibraryTargetHolder>();
        while (!dependencyStack.isEmpty())
        {
            FeatureSet feature = dependencyStack.pop();
            // The selection target is stateful. It is reset and reselected for each popped feature
            // so that the direct dependencies reflect that feature alone.
            selectionTarget.unselectAll();
            selectionTarget.selectWithPrerequisites(feature, true);
            List<FeatureSet> dependencies = selectionTarget.getSelectedDirectDependencies(feature);
            if (dependencies != null)
            {
                // The reversed list is walked, and the feature itself is removed because the
                // selected dependencies can include it.
                Collections.reverse(dependencies);
                dependencies.remove(feature);
                if (!dependencies.isEmpty())
                {
                    ArrayList<FeatureSet> dep = new ArrayList<FeatureSet>();
                    for (FeatureSet dependency: dependencies)
                    {
                        LibraryTargetHolder target = libraryTargets.get(dependency);
                        if (target != null)
                        {
                            depTargets.add(target);
                        }
                        // Check for the installed dummy feature, create the target locally
                        // using the remote dir map
                        else if (dependency.isDummy())
                        {
                            // The dependency reference is looked up on nfeature, the feature this
                            // call started from, not on the feature just popped.
                            Set<DependencyRef> refs = getFeatureDependencies(nfeature);
                            DependencyRef dependencyRef = null;
                            // Locate the dependency reference to extract the version ranges (if any)
                            for (DependencyRef ref : refs)
                            {
                                if (ref.getName().equals(dependency.getName()))
                                {
                                    dependencyRef = ref;
                                    break;
                                }
                            }
                            // When the reference has version ranges, the concrete feature is
                            // resolved from the chained federated homes. The dummy then gives way
                            // to the installed match, and a missing match is an error.
                            if (dependencyRef != null
                                && !dependencyRef.getVersionRanges().isEmpty())
                            {
                                // If the reference contains version ranges we need
                                // to resolve the dependency against the
                                // installed federated homes
                                FeatureSet depFeature = getFeatureDependency(dependencyRef,
                                                        home.getFederatedInstalledFeatures(FederatedRelationship.CHAINED_DEPENDENCY, false));
                                if (depFeature == null)
                                {
                                    GdrException ex = new GdrException("Could not locate home which contained external feature set " + dependency);
                                    _log.throwing(FeatureSetHelper.class.getName(), "getLibraryTargetDependencies", ex);
                                    throw ex;
                                }
                                dependency = depFeature;
                            }
                            Home externalHome = home.getFeatureSetFederatedHome(dependency, FederatedRelationship.CHAINED_DEPENDENCY);
                            if (externalHome == null)
                            {
                                GdrException ex = new GdrException("Could not locate home which contained external feature set " + dependency);
                                _log.throwing(FeatureSetHelper.class.getName(), "getLibraryTargetDependencies", ex);
                                throw ex;
                            }
                            Map<FeatureSet, LibraryTargetHolder> externalHomeLibraryTargets = federatedLibraryTargets.get(externalHome);
                            if (externalHomeLibraryTargets == null)
                            {
                                externalHomeLibraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
                                federatedLibraryTargets.put(externalHome, externalHomeLibraryTargets);
                            }
                            LibraryTargetHolder externalLibraryTarget = externalHomeLibraryTargets.get(dependency);
                            if (externalLibraryTarget == null)
                            {
                                FeatureSet externalInstalledFeature =
                                    getClonedExternalFeature(externalHome.getInstalledFeature(
                                        new QuickReference(dependency.getName(), dependency.getVersion())));
                                if (externalInstalledFeature == null)
                                {
                                    GdrException ex = new GdrException("Could not locate feature set " + dependency + " in federated home " + externalHome.getHomePath());
                                    _log.throwing(FeatureSetHelper.class.getName(), "getLibraryTargetDependencies", ex);
                                    throw ex;
                                }
                                FeatureSelectionTarget externalHomeTarget = federatedHomeSelectionTargets.get(externalHome);
                                if (externalHomeTarget == null)
                                {
                                    // The federated home's selection target is built once, from
                                    // clones of its installed features plus dummies for that
                                    // home's own external dependencies, and then reused.
                                    Set<FeatureSet> externalHomeFeatures =  getClonedExternalFeatures(
                                        externalHome.getInstalledFeatures());
                                    externalHomeFeatures.addAll(HomeHelper.getExternalDummyFeatures(externalHome.getInstalledDistributions()));
                                    externalHomeTarget = FeatureSelectionTargetFactory.getFeatureSelectionTarget(externalHomeFeatures, null);
                                    federatedHomeSelectionTargets.put(externalHome, externalHomeTarget);
                                }
                                Collection<DistributionTarget> distributionTargets = externalHome.getDistributionTargetsForFeature(externalInstalledFeature);
                                if (distributionTargets.isEmpty())
                                {
                                    GdrException ex = new GdrException("Could not locate distribution which contained external feature set " + feature + " in home " + externalHome);
                                    _log.throwing(FeatureSetHelper.class.getName(), "getLibraryTargetDependencies", ex);
                                    throw ex;
                                }
                                // The first distribution containing the feature supplies the
                                // directory map used for its libraries.
                                DirectoryMap externalDirectoryMap = distributionTargets.iterator().next().getDirectoryMap();
                                LinkedHashSet<LibraryTargetHolder> externalTargetHolders = getLibraryTargetDependencies(externalHomeTarget, externalInstalledFeature, externalHome, serviceHolder,
                                                            externalHomeLibraryTargets, externalDirectoryMap, federatedHomeSelectionTargets, federatedLibraryTargets);
                                Set<Component> components = getInstalledComponents(externalInstalledFeature, externalHome, serviceHolder);
                                externalLibraryTarget = new LibraryTargetHolder(externalInstalledFeature, externalTargetHolders, components, externalDirectoryMap, externalHome);
                                externalHomeLibraryTargets.put(externalInstalledFeature, externalLibraryTarget);
                                // Adding all declarations
                                for (LibraryTargetHolder holder : externalTargetHolders)
                                {
                                    externalHomeLibraryTargets.put(holder.getFeature(), holder);
                                }
                            }
                            depTargets.add(externalLibraryTarget);
                            // Also cached under the dependency in the caller's map, so the next
                            // feature that needs it takes the plain lookup path.
                            libraryTargets.put(dependency, externalLibraryTarget);
                        }
                        else if (dependency.getStatus().isInstalled())
                        {
                            dep.add(dependency);
                            Set<Component> components = getInstalledComponents(dependency, home, serviceHolder);
                            LinkedHashSet<LibraryTargetHolder> transDeps = getLibraryTargetDependencies(selectionTarget, dependency,
                                                                                                        home, serviceHolder, 
                                                                                                        libraryTargets, dirMap,
                                                                                                        federatedHomeSelectionTargets,
                                                                                                        federatedLibraryTargets);
                            target = new LibraryTargetHolder(dependency, transDeps, components, dirMap, home);
                            libraryTargets.put(dependency, target);
                            depTargets.add(target);
                        }
                        else
                        {
                            _log.warning("Unable to locate feature dependency " + dependency + " for feature " + feature);
                        }
                    }
                    // The current feature is pushed back beneath its newly installed dependencies,
                    // so they are processed first and the feature is revisited afterward.
                    if (!dep.isEmpty())
                    {
                        dependencyStack.push(feature);
                        for (FeatureSet d : dep) dependencyStack.push(d);
                    }
                }
            }
        }
        return depTargets;
    }

    /**
     * Returns null for a feature that is not installed. Otherwise it returns the installed
     * references' components loaded from the home inventory, with install targets built from the
     * first distribution that contains the feature.
     */
    private Set<Component> getInstalledComponents(FeatureSet feature, Home home, ServiceHolder serviceHolder)
        throws GdrException, IOException, DataHandlerException
    {
        LinkedHashSet<Component> components = null;
        if (feature.getStatus().isInstalled())
        {
            Collection<DistributionTarget> distTargets = home.getDistributionTargetsForFeature(feature);
            if (distTargets == null
                || distTargets.isEmpty())
            {
                throw new GdrException("Unable to locate distribution for installed feature: " + feature);
            }
            Distribution distribution = distTargets.iterator().next().getDistribution();
            components = new LinkedHashSet<Component>();
            List<ComponentReference> compRefs = feature.getComponentReferences();
            if (compRefs != null
                && !compRefs.isEmpty())
            {
                for (ComponentReference ref : compRefs)
                {
                    if (ref.getStatus().isInstalled())
                    {
                        Component component = ComponentHelper.getInstance(getClassLoader())
                            .getComponentArchiveFromShipHome(home.getInventoryDirectoryPath(), ref);
                        component.setComponentTargets(getComponentTargets(Mode.INSTALL, component, distribution.getDirectoryMap(), serviceHolder));
                        components.add(component);
                    }
                }
            }
        }
        return components;
    }

    /**
     * Flattens every requires entry in the feature's dependency expression, including nested
     * and/or branches, into one ordered set. The logical structure is not kept.
     */
    public Set<DependencyRef> getFeatureDependencies(FeatureSet feature)
    {
        Set<DependencyRef> deps = new LinkedHashSet<DependencyRef>();
        if (feature != null)
        {
            Dependency dependency = feature.getDependency();
            if (dependency != null)
            {
                DependencyRef dRef = dependency.getRequires();
                if (dRef != null)
                {
                    deps.add(dRef);
                }
                getDependencies(deps, dependency.getAnd());
                getDependencies(deps, dependency.getOr());
            }
        }
        return deps;
    }

    private void getDependencies(Collection<DependencyRef> deps, ConditionalOp op)
    {
        if (deps != null
            && op != null)
        {
            List<DependencyRef> requires = op.getRequires();
            if (requires != null
                && !requires.isEmpty())
            {
                deps.addAll(requires);
            }
            List<ConditionalOp> ands = op.getAnd();
            if (ands != null
                && !ands.isEmpty())
            {
                for (ConditionalOp and : ands)
                {
                    getDependencies(deps, and);
                }
            }
            List<ConditionalOp> ors = op.getOr();
            if (ors != null
                && !ors.isEmpty())
            {
                for (ConditionalOp or : ors)
                {
                    getDependencies(deps, or);
                }
            }
        }
    }

    /**
     * Finds the feature set satisfying a dependency reference. An exact version is tried first,
     * then the version ranges. A singleton feature also satisfies a reference that matches one of
     * the versions it replaces or upgrades; in that case the newer feature is returned. The first
     * match in iteration order wins.
     */
    public FeatureSet getFeatureDependency(DependencyRef ref, Set<FeatureSet> featureSets)
        throws GdrException, IOException, DataHandlerException
    {
        FeatureSet depFeature = null;
        if (ref != null)
        {
            String name = ref.getName();
            boolean versionSet = ref.isSetVersion();
            if (versionSet)
            {
                String version = ref.getVersion();
                search:
                for (FeatureSet f : featureSets)
                {
                    if (name.equals(f.getName()))
                    {
                        if (version.equals(f.getVersion()))
                        {
                            depFeature = f;
                            break search;
                        }
                        else if ((f.hasReplaces()
                                  || f.isUpgrades())
                                  && f.isSingleton())
                        {
                            Set<FeatureSet> upgradesAndReplaces = new LinkedHashSet<FeatureSet>();
                            if (f.hasReplaces())
                            {
                                upgradesAndReplaces.addAll(f.getReplaces());
                            }
                            if (f.isUpgrades())
                            {
                                upgradesAndReplaces.addAll(f.getUpgrades());
                            }
                            for (FeatureSet oldFeature : upgradesAndReplaces)
                            {
                                if (version.equals(oldFeature.getVersion()))
                                {
                                    depFeature = f;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            if (depFeature == null)
            {
                List<VersionRange> ranges = ref.getVersionRanges();
                if (ranges != null
                    && !ranges.isEmpty())
                {
                    search:
                    for (FeatureSet f : featureSets)
                    {
                        if (name.equals(f.getName()))
                        {
                            if (VersionHelper.isVersionWithinRanges(new Version(f.getVersion()), ranges))
                            {
                                depFeature = f;
                                break search;
                            }
                            else if ((f.hasReplaces()
                                      || f.isUpgrades())
                                      && f.isSingleton())
                            {
                                Set<FeatureSet> upgradesAndReplaces = new LinkedHashSet<FeatureSet>();
                                if (f.hasReplaces())
                                {
                                    upgradesAndReplaces.addAll(f.getReplaces());
                                }
                                if (f.isUpgrades())
                                {
                                    upgradesAndReplaces.addAll(f.getUpgrades());
                                }
                                for (FeatureSet oldFeature : upgradesAndReplaces)
                                {
                                    if (VersionHelper.isVersionWithinRanges(new Version(oldFeature.getVersion()), ranges))
                                    {
                                        depFeature = f;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If the reference names an exact version and nothing matches, null is returned. If it
            // names no version and nothing matches, an exception is thrown.
            if (!versionSet && depFeature == null)
            {
                GdrException ex = new GdrException("Unable to deterministically "
                                     + "resolve feature dependency for \"" + ref + "\". "
                                     + "The version of the feature referenced may need "
                                     + "to be explicitly defined in the distribution "
                                     + "definition or feature set.");
                _log.throwing(FeatureSetHelper.class.getName(), "getFeatureDependency", ex);
                throw ex;
            }
        }
        return depFeature;
    }

    /**
     * Checks every include of every feature library against the library versions reachable from
     * the feature's components, sibling libraries and dependencies. A version matches when either
     * string is a prefix of the other. An include with no version matches any. Failures only log a
     * warning, and optional or global includes fail silently.
     */
    public void validateFeatureInclude(Set<FeatureSet> featureSets, Set<Component> components)
        throws GdrException
    {
        /* Here we will loop through each feature library and determine if
         * the includes actually exist.
         */
        for (FeatureSet feature: featureSets)
        {
            for (FeatureLibrary featLibrary : feature.getLibraries())
            {
                // A fresh cycle set per library keeps a dependency cycle from recursing forever
                // while the library's includes are gathered.
                Set<FeatureSet> cycleCheck = new HashSet<FeatureSet>();
                HashMap<String, TreeSet<String>> featureIncludes = getLibraryDependency(featLibrary, feature, featureSets, components, cycleCheck);
                List<FeatureLibraryInclude> cleanLibraryIncludes = new ArrayList<FeatureLibraryInclude>();
                for (FeatureLibraryInclude libraryInclude : featLibrary.getIncludes())
                {
                    boolean isValid = false;
                    TreeSet<String> validVersions = featureIncludes.get(libraryInclude.getName());
                    String msg = "Unable to locate feature library include named: \""
                               + libraryInclude.getName() + " "
                               + (libraryInclude.getVersion() != null ? libraryInclude.getVersion() : "")
                               + "\" in library \"" + featLibrary + "\" in featureset \"" + feature + "\". ";
                    if (validVersions != null)
                    {
                        for (String version : validVersions)
                        {
                            if (StringUtil.isNullOrEmpty(libraryInclude.getVersion()))
                            {
                                isValid = true;
                                break;
                            }
                            else if (version.startsWith(libraryInclude.getVersion())
                                || libraryInclude.getVersion().startsWith(version))
                            {
                                isValid = true;
                                break;
                            }
                        }
                        if (!isValid)
                        {
                            msg += "Invalid versions for " + libraryInclude.getName() + ", available versions are: " + validVersions + ".";
                        }
                    }
                    if (!isValid)
                    {
                        /* When an include fails but is not required
                         * to be present in application or is Global,
                         * we will not show
                         * a warning.  Otherwise lets
                         * see the warning message.
                         */
                        if (!(libraryInclude.isOptional() || libraryInclude.isGlobal()))
                        {
                            _log.warning(msg);
                        }
                    }
                    else
                    {
                        _log.finest("Correctly validated feature library include:" + libraryInclude.getName() + libraryInclude.getVersion() + " in library " + featLibrary);
                        cleanLibraryIncludes.add(libraryInclude);
                    }
                }
                if (!cleanLibraryIncludes.isEmpty())
                {
                    _log.fine("Validated feature library :" + featLibrary.getName() + featLibrary.getVersion() + " in featureset " + feature);
                }
                else
                {
                    _log.warning("Library " + featLibrary + " does not contain any valid library includes.");
                }
            }
        }
    }

    /**
     * Fails when two libraries, from components or feature sets, resolve to the same jar path
     * under their product homes. Components are processed first because feature-set homes can be
     * derived from component homes. Reflection and i/o failures from the library handlers are
     * wrapped in GdrException.
     */
    public void validateLibraryLocations(Set<FeatureSet> featureSets, Set<Component> components, DirectoryMap dirMap, Mode mode)
        throws GdrException
    {
        /* Iterate through each library of components and feature sets and
         * throw an exception if two libraries reside in the same location.
         */
        try
        {
            Map<Component, String> componentHomes = new HashMap<Component, String>();
            Map<FeatureSet, String> featureSetHomes = new HashMap<FeatureSet, String>();
            Set<String> libraryLocations = new HashSet<String>();
            for (Component component : components)
            {
                // A component without a GDR version has its libraries expanded before their
                // locations are read. It is then stamped so this is not repeated.
                if (component.getGdrVersion() == null)
                {
                    ComponentHelper.getInstance(getClassLoader()).expandLibrary(component);
                    component.setGdrVersion(com.oracle.cie.gdr.Version.getVersion());
                }
                for (Library library : component.getLibraries())
                {
                    LibraryType type = LibraryType.getLibraryType(library.getType());
                    String productHome = "";
                    LibraryTarget target = new LibraryTarget(component, library, dirMap, null);
                    productHome = target.getProductHome(mode);
                    /* If we cannot determine a ProductHome for a library
                     * which is not of type or visibility none, we
                     * throw an exception.
                     */
                    if (StringUtil.isNullOrEmpty(productHome)
                        && !type.isNone()
                        && !library.getVisibility().equals("none"))
                    {
                        GdrException ex = new GdrException("Could not calculate product home for library " + library + " in component " + component + ". Please use a valid symbol.");
                        _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
                        throw ex;
                    }
                    if (!componentHomes.containsKey(component)
                        && !StringUtil.isNullOrEmpty(productHome))
                    {
                        componentHomes.put(component, productHome);
                    }
                    if (!type.isNone() && !library.getVisibility().equals("none"))
                    {
                        JarLibraryHandler libHandler = (JarLibraryHandler)type.getHandler();
                        for (String libLocation : libHandler.getComponentJarLocations(library, component))
                        {
                            libLocation = productHome + File.separator + libLocation;
                            if (!libraryLocations.contains(libLocation))
                            {
                                libraryLocations.add(libLocation);
                            }
                            else
                            {
                                GdrException ex = new GdrException("Library " + library.getName()
                                    + " from component " + component + " conflicts with another library at location " + libLocation);
                                _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
                                throw ex;
                            }
                        }
                    }
                }
            }
            for (FeatureSet feature: featureSets)
            {
                for (FeatureLibrary library : feature.getLibraries())
                {
                    LibraryType type = LibraryType.getLibraryType(library.getType());
                    String productHome = "";
                    if (!StringUtil.isNullOrEmpty(library.getSymbol()))
                    {
                        // A library with a symbol uses the first root dir mapped for it.
                        productHome = DistributionHelper.getInstance(getClassLoader()).getRootDirsForSymbol(dirMap, library.getSymbol()).iterator().next();
                    }
                    else
                    {
                        productHome = calculateFeatureLibHome(feature, featureSets, componentHomes, featureSetHomes);
                    }
                    /* If we cannot determine a ProductHome we
                     * throw an exception.
                     */
                    if (StringUtil.isNullOrEmpty(productHome))
                    {
                        GdrException ex = new GdrException("Could not calculate product home for library " + library + " in featureset " + feature +". Please use a valid symbol.");
                        _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
                        throw ex;
                    }
                    if (productHome.startsWith("dummy-"))
                    {
                        _log.warning("Could not calculate product home for library " +
                                     library + " in featureset " + feature +
                                     " due to this feature only depending on external feature sets. " +
                                     "To avoid this warning please define an explicit symbol for this library.");
                    }
                    if (!featureSetHomes.containsKey(feature)
                        && !StringUtil.isNullOrEmpty(productHome))
                    {
                        featureSetHomes.put(feature, productHome);
                    }
                    JarLibraryHandler libHandler = (JarLibraryHandler)type.getHandler();
                    for (String libLocation : libHandler.getFeaturesetJarLocations(library, feature))
                    {
                        libLocation = productHome + File.separator + libLocation;
                        if (!libraryLocations.contains(libLocation))
                        {
                            libraryLocations.add(libLocation);
                        }
                        else
                        {
                            GdrException ex = new GdrException("Library " + library.getName()
                                + " from FeatureSet " + feature + " conflicts with another library at location " + libLocation);
                            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
                            throw ex;
                        }
                    }
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (NoSuchMethodException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (InvocationTargetException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (IllegalAccessException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (InstantiationException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (IOException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
        catch (DataHandlerException e)
        {
            GdrException ex = new GdrException(e);
            _log.throwing(FeatureSetHelper.class.getName(),  "validateLibraryLocations", ex);
            throw ex;
        }
    }

    /**
     * Derives a product home for a feature library without a symbol. Tried in order: the home
     * already computed for this feature; a "dummy-" prefixed name for dummy features; the home of
     * one of its components; then the home of a dependency, recursing and stopping at the first
     * that is neither empty nor a dummy.
     */
    private String calculateFeatureLibHome(FeatureSet feature, Set<FeatureSet> featureSets, Map<Component, String> componentHomes,
                                           Map<FeatureSet, String> featureSetHomes)
        throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException, LibraryHandlerException,
        GdrException, IOException, DataHandlerException
    {
        if (featureSetHomes.containsKey(feature))
        {
            return featureSetHomes.get(feature);
        }
        else
        {
            String productHome = null;
            /* We have to estimate the FeatureLibrary Home.  If a component
             * at the lowest level of the FeatureSet Definition, specifies
             * a location, that will server as the ProductHome.
             */
            if (feature.isDummy())
            {
                // The "dummy-" prefix marks a home that could not be derived.
                // validateLibraryLocations warns about it, and the dependency walk here looks past
                // it.
                productHome = "dummy-" + feature.getName() + "-" + feature.getVersion();
            }
            else
            {
                // The loop does not break, so when several components have homes, the last one
                // wins.
                for (ComponentReference compRef : feature.getComponentReferences())
                {
                    Component comp = ComponentHelper.getInstance(getClassLoader()).getComponent(componentHomes.keySet(), compRef);
                    if (componentHomes.containsKey(comp))
                    {
                        productHome = componentHomes.get(comp);
                    }
                }
                if (productHome == null)
                {
                    for (DependencyRef ref : getFeatureDependencies(feature))
                    {
                        FeatureSet depFeature = getFeatureDependency(ref, featureSets);
                        if (depFeature != null)
                        {
                            productHome = calculateFeatureLibHome(depFeature, featureSets, componentHomes, featureSetHomes);
                            if (!StringUtil.isNullOrEmpty(productHome) && !productHome.startsWith("dummy-"))
                            {
                                break;
                            }
                        }
                        else
                        {
                            GdrException ex = new GdrException("Could not locate feature dependency " + ref + " that the featureset " + feature + " depends on.");
                            _log.throwing(FeatureSetHelper.class.getName(),  "calculateFeatureLibHome", ex);
                            throw ex;
                        }
                    }
                }
            }
            return productHome;
        }
    }

    /**
     * Sets the total required space for each feature set library.
     * This should only be done after expanding the components.
     * Once the temporary jar is calculated, the sizes are set
     * by searching the FeatureSet Dependency tree and adding up
     * include sizes for the included libraries and setting the
     * value into Feature Libraries.
     * @param featureSets
     * @param components
     * @throws GdrException
     */
    public void setFeatureLibrariesSize(Set<FeatureSet> featureSets, Set<Component> components)
        throws GdrException
    {
        //loop through each feature and their libraries
        for (FeatureSet feature : featureSets)
        {
            for (FeatureLibrary featLibrary : feature.getLibraries())
            {
                // Manifest libraries are skipped and keep whatever size they already had.
                if (!LibraryType.getLibraryType(featLibrary.getType()).isManifest())
                {
                    Set<FeatureSet> cycleCheck = new HashSet<FeatureSet>();
                    HashMap<String, HashMap<String, Long>> libraries = new HashMap<String, HashMap<String, Long>>();
                    libraries = getLibraryDependencySize(featLibrary, feature, featureSets, components, cycleCheck, libraries);
                    long size = 0;
                    for (FeatureLibraryInclude include : featLibrary.getIncludes())
                    {
                        String libVersion;
                        // short version applied for library includes with no version
                        if (include.getVersion() == null && ComponentHelper.getShortenedVersion(feature.getVersion()) != null)
                        {
                            libVersion = ComponentHelper.getShortenedVersion(feature.getVersion());
                        }
                        else
                        {
                            libVersion = include.getVersion();
                        }
                        if (libraries.containsKey(include.getName()))
                        {
                            HashMap<String, Long> versions = libraries.get(include.getName());
                            if (versions.get(libVersion) != null)
                            {
                                size += (versions.get(libVersion));
                            }
                        }
                    }
                    // Libraries of type or visibility none get no size, even though the size was
                    // computed.
                    if (LibraryType.getLibraryType(featLibrary.getType()) != LibraryType.none 
                        && LibraryVisibility.getLibraryVisibility(featLibrary.getVisibility()) != LibraryVisibility.none)
                    {
                        featLibrary.setSize(size);
                    }
                }
            }
        }        
    }

    /**
     * Returns the size of all the Libraries
     * scanning through each feature library.
     * @param feature
     * @return library size
     */
    public long getFeatureLibrariesSize(FeatureSet feature)
    {
        long size = 0;
        for (FeatureLibrary fLib: feature.getLibraries())
        {
            // A library deployed to several locations counts once per location. For example, 5 MB
            // at 3 locations adds 15 MB. With no locations it counts once.
            Set<String> locations = fLib.getLocation();
            if (locations.isEmpty())
            {
                size+= fLib.getSize();
            }
            else
            {
                size+= (fLib.getSize()) * locations.size();
            }
        }
        return size;
    }
    
    /** The method will return a map of library names and their version.  This map
     * will be computed by searching the feature dependency of the feature passed.
     * @param featLibrary
     * @param feature
     * @param featureSets
     * @param components
     * @param cycleCheck check for dependency cycles
     * @return
     * @throws GdrException
     */
    private HashMap<String, TreeSet<String>> getLibraryDependency(FeatureLibrary featLibrary,
                                                                  FeatureSet feature,
                                                                  Set<FeatureSet> featureSets,
                                                                  Set<Component> components,
                                                                  Set<FeatureSet> cycleCheck)
        throws GdrException
    {
        // Maps each library name to the versions reachable for featLibrary. A component library
        // with no version gets the shortened component version. Only libraries of the same type,
        // or of type none, are recorded. Results from dependencies are merged with putAll, so a
        // dependency's versions replace, rather than add to, the versions already gathered under
        // the same name.
        HashMap<String, TreeSet<String>> featureIncludes = new HashMap<String, TreeSet<String>>();
        cycleCheck.add(feature);
        for (ComponentReference compRef : feature.getComponentReferences())
        {
            Component component = ComponentHelper.getInstance(getClassLoader()).getComponent(components, compRef);
            if (component != null)
            {
                for (Library compLibrary : component.getLibraries())
                {
                    TreeSet<String> versions = featureIncludes.get(compLibrary.getName());
                    if (versions == null)
                    {
                        versions = new TreeSet<String>();
                    }
                    if (compLibrary.getVersion() == null)
                    {
                        versions.add(ComponentHelper.getShortenedVersion(component.getVersion()));
                    }
                    else
                    {
                        versions.add(compLibrary.getVersion());
                    }
                    if (featLibrary.getType().equals(compLibrary.getType())
                        || LibraryType.getLibraryType(compLibrary.getType()).isNone())
                    {
                        featureIncludes.put(compLibrary.getName(), versions);
                    }
                }
            }
        }
        for (FeatureLibrary fLib : feature.getLibraries())
        {
            TreeSet<String> versions = featureIncludes.get(fLib.getName());
            if (versions == null)
            {
                versions = new TreeSet<String>();
            }
            String version;
            if (fLib.getVersion() == null)
            {
                version = ComponentHelper.getShortenedVersion(feature.getVersion());
            }
            else
            {
                version = fLib.getVersion();
            }
            if (!featLibrary.equals(fLib) && featLibrary.getType().equals(fLib.getType()))
            {
                versions.add(version);
                featureIncludes.put(fLib.getName(), versions);
            }
        }
        Set<DependencyRef> dependencyRefs = getFeatureDependencies(feature);
        if (dependencyRefs != null && !dependencyRefs.isEmpty())
        {
            for (DependencyRef depRef : dependencyRefs)
            {
                try
                {
                    FeatureSet dep = getFeatureDependency(depRef, featureSets);
                    if (dep != null && !cycleCheck.contains(dep))
                    {
                        featureIncludes.putAll(getLibraryDependency(featLibrary, dep, featureSets, components, cycleCheck));
                    }
                }
                catch (IOException e)
                {
                    throw new GdrException(e);
                }
                catch (DataHandlerException e)
                {
                    throw new GdrException(e);
                }
            }
        }
        return featureIncludes;
    }

    /**
     * Like getLibraryDependency, but it records the size per library version and keeps the largest
     * size seen for a version. The libraries map is both passed in and returned, so the recursion
     * fills the same map.
     */
    private HashMap<String, HashMap<String, Long>> getLibraryDependencySize(FeatureLibrary featLibrary,
                                                                            FeatureSet feature,
                                                                            Set<FeatureSet> featureSets,
                                                                            Set<Component> components,
                                                                            Set<FeatureSet> cycleCheck,
                                                                            HashMap<String, HashMap<String, Long>> libraries)
        throws GdrException
    {
        cycleCheck.add(feature);

        for (ComponentReference compRef : feature.getComponentReferences())
        {
            Component component = ComponentHelper.getInstance(getClassLoader()).getComponent(components, compRef);
            if (component != null)
            {
                for (Library compLibrary : component.getLibraries())
                {
                    HashMap<String, Long> versions = libraries.get(compLibrary.getName());
                    String version = null;
                    if (versions == null)
                    {
                        versions = new HashMap<String, Long>();
                    }
                    if (compLibrary.getVersion() == null)
                    {
                        version = ComponentHelper.getShortenedVersion(component.getVersion());
                    }
                    else
                    {
                        version = compLibrary.getVersion();
                    }
                    if (versions.get(version) == null)
                    {
                        versions.put(version, compLibrary.getSize());
                    }
                    else if (compLibrary.getSize() > versions.get(version))
                    {
                        versions.put(version, compLibrary.getSize());
                    }
                    if (featLibrary.getType().equals(compLibrary.getType())
                        || LibraryType.getLibraryType(compLibrary.getType()).isNone()
                        || compLibrary.getVisibility().equals("none")) {
                        libraries.put(compLibrary.getName(), versions);
                    }
                }
            }
        }
        for (FeatureLibrary fLib : feature.getLibraries())
        {
            HashMap<String, Long> versions = libraries.get(fLib.getName());
            if (versions == null)
            {
                versions = new HashMap<String, Long>();
            }
            String version;
            if (fLib.getVersion() == null)
            {
                version = ComponentHelper.getShortenedVersion(feature.getVersion());
            }
            else
            {
                version = fLib.getVersion();
            }
            if (!featLibrary.equals(fLib) && featLibrary.getType().equals(fLib.getType()))
            {
                versions.put(version, fLib.getSize());
                libraries.put(fLib.getName(), versions);
            }
        }

        Set<DependencyRef> dependencyRefs = getFeatureDependencies(feature);
        if (dependencyRefs != null && !dependencyRefs.isEmpty())
        {
            for (DependencyRef depRef : dependencyRefs)
            {
                try
                {
                    FeatureSet dep = getFeatureDependency(depRef, featureSets);
                    if (dep != null && !cycleCheck.contains(dep))
                    {
                        libraries.putAll(getLibraryDependencySize(featLibrary, dep, featureSets, components, cycleCheck, libraries));
                    }
                }
                catch (IOException | DataHandlerException e)
                {
                    throw new GdrException(e);
                }
            }
        }
        return libraries;
    }


    public Set<String> findUnusedSymbols(Set<FeatureSet> featureSets, DirectoryMap directoryMap,
                                         Map<FeatureSet, Collection<Component>> componentsMap)
    {
        // Starts from every symbol in the directory map and removes each one matched by a
        // component target. The first matching symbol for each target is removed. What is left is
        // logged and returned as unused.
        Map<MappingSymbol, String> symbolsMap = new LinkedHashMap<MappingSymbol, String>();
        for (Mapping mapping : directoryMap.getMappingList())
        {
            List<MappingSymbol> symbols = mapping.getMappingSymbols();
            for (MappingSymbol mappingSymbol : symbols)
            {
                symbolsMap.put(mappingSymbol, mappingSymbol.getSymbol());
            }
        }
        for (FeatureSet featureSet : featureSets)
        {
            Collection<Component> components = componentsMap.get(featureSet);
            if (components != null)
            {
                for (Component comp : components)
                {
                    Collection<ComponentTarget> targets = comp.getComponentTargets();
                    for (ComponentTarget target : targets)
                    {
                        for (MappingSymbol mappingSymbol : symbolsMap.keySet())
                        {
                            if (mappingSymbol.matches(target.getSymbol()))
                            {
                                symbolsMap.remove(mappingSymbol);
                                break;
                            }
                        }
                    }
                }
            }
        }
        Set<String> symbolsList = new HashSet<String>(symbolsMap.values());
        for (String symbol : symbolsList)
        {
            _log.log(Level.WARNING,
                     "Install symbol " + symbol + " in distribution is not referenced by any component.");
        }
        return symbolsList;
    }

    public Components createFeatureSetComponents(Collection<Reference> componentReferences, boolean choice)
    {
        // The choice constraint is set only when asked. An empty or null reference collection
        // leaves the references unset.
        Components components = new Components();
        if (componentReferences != null
            && !componentReferences.isEmpty())
        {
            List<ComponentReference> compRefs = new ArrayList<ComponentReference>();
            for (Reference reference : componentReferences)
            {
                ComponentReference ref;
                if (reference instanceof ComponentReference)
                {
                    ref = (ComponentReference)reference;
                }
                else
                {
                    ref = new ComponentReference(reference.getName(), reference.getVersion());
                }
                compRefs.add(ref);
            }
            components.setComponentReferences(compRefs);
        }
        if (choice)
        {
            components.setConstraint(CHOICE_CONSTRAINT);
        }
        return components;
    }

    /**
     * Replaces each superseded feature with its superseding one and then removes every feature
     * replaced by an input feature. The result is a list, so duplicates from the swap are kept.
     */
    public List<FeatureSet> swapSupersededFeatureSets(Collection<FeatureSet> featureSets)
    {
        List<FeatureSet> swapped = new ArrayList<FeatureSet>();
        if (featureSets != null
            && !featureSets.isEmpty())
        {
            for (FeatureSet featureSet : featureSets)
            {
                if (featureSet.isSuperseded())
                {
                    swapped.add(featureSet.getSuperseded());
                }
                else
                {
                    swapped.add(featureSet);
                }
            }
            for (FeatureSet featureSet : featureSets)
            {
                if (featureSet.hasReplaces())
                {
                    swapped.removeAll(featureSet.getReplaces());
                }
            }
        }
        return swapped;
    }

    /**
     * A feature that upgrades others is swapped for the features it upgrades and is not kept
     * itself.
     */
    public List<FeatureSet> swapUpgradedFeatureSets(Collection<FeatureSet> featureSets)
    {
        List<FeatureSet> swapped = new ArrayList<FeatureSet>();
        if (featureSets != null
            && !featureSets.isEmpty())
        {
            for (FeatureSet featureSet : featureSets)
            {
                if (featureSet.isUpgrades())
                {
                    swapped.addAll(featureSet.getUpgrades());
                }
                else
                {
                    swapped.add(featureSet);
                }
            }
        }
        return swapped;
    }

    /**
     * Calculate the required space required.
     * @param home
     * @param selectedFeatures
     * @param selectedComponents
     * @return
     */
    public long getRequiredSpace(Home home, Set<FeatureSet> selectedFeatures, Set<Component> selectedComponents)
    {
        long size = 0;
        try
        {
            // Sizes are recalculated first. If that fails, the sizes already stored on the
            // libraries are used.
            setFeatureLibrariesSize(selectedFeatures, selectedComponents);
        }
        catch (GdrException e)
        {
            // Ignored; the space is calculated from the library sizes already set
        }
        if ( selectedFeatures != null && !selectedFeatures.isEmpty())
        {
            Set<FeatureSet> installedFeatures = home.getInstalledFeatures();
            String name = null;
            String version = null;
            Iterator<FeatureSet> iterator =null;
            // Only features not yet installed in the home by name and version add their library
            // sizes.
            for (FeatureSet feature : selectedFeatures)
            {
                name = feature.getName();
                version = feature.getVersion();
                boolean installed = false;
                iterator = installedFeatures.iterator();
                while ( iterator.hasNext())
                {
                    FeatureSet existing = iterator.next();
                    if (existing.getName().equals(name) &&
                        existing.getVersion().equals(version))
                    {
                        installed = true;
                        break;
                    }
                }
                if ( !installed )
                {
                    Collection<FeatureLibrary> libraries = feature.getLibraries();
                    for ( FeatureLibrary library : libraries )
                    {
                        size = size + library.getSize();
                    }
                }
            }
        }
        return size;
    }


    /**
     * Retrieves the upgrade installed features which have no installed
     * feature of the same name.
     * @param features
     * @param installedFeatures
     * @return
     */
    public Collection<FeatureSet> getUpgradeInstalledFesturesToRemove(Collection<FeatureSet> features,
                                                                      Collection<FeatureSet> installedFeatures)
    {
        // An upgrade-installed feature is kept for removal only when no installed feature has the
        // same name, whatever its version.
        Set<FeatureSet> featuresToRemove = new HashSet<FeatureSet>();

        if (features != null)
        {
            for (FeatureSet featureSet : features)
            {
                if (featureSet.isUpgradeInstalled())
                {
                    boolean installed = false;
                    if (installedFeatures!= null)
                    {
                        for (FeatureSet installedFeature : installedFeatures)
                        {
                            if (featureSet.getName().equals(installedFeature.getName()))
                            {
                                installed = true;
                            }
                        }
                    }
                    if (!installed)
                    {
                        featuresToRemove.add(featureSet);
                    }
                }
            }
        }
        return featuresToRemove;
    }

    /**
     * Retrieves component reference matches for the specified component name.  If
     * only the component name needs to be matched, note that @param version can
     * be null.
     *
     * @param name the name of the component
     * @param componentReferences the set of component references to check
     *
     * @return the list of component reference matches.  This list will be empty
     *         in the event that there are no matches.
     */
    public List<ComponentReference> getMatchingComponentRefs(String name,
                                                             Set<ComponentReference> componentReferences)
    {
        return getMatchingComponentRefs(name, null, componentReferences);
    }

    /**
     * Retrieves component reference matches for the specified component name and version.
     *
     * @param name the name of the component
     * @param version the version of the component (can be null if not matching the version is desired)
     * @param componentReferences the set of component references to check
     *
     * @return the list of component reference matches.  This list will be empty
     *         in the event that there are no matches.
     */
    public List<ComponentReference> getMatchingComponentRefs(String name, String version, 
                                                             Set<ComponentReference> componentReferences)
    {
        List<ComponentReference> matches = new ArrayList<ComponentReference>();
        if (name != null
            && componentReferences != null)
        {
            for (ComponentReference comp : componentReferences)
            {
                // A null or blank version matches any version of the name.
                if (name.equals(comp.getName())
                    && (StringUtil.isNullOrEmpty(version, true)
                        || version.equals(comp.getVersion())))
                {
                    matches.add(comp);
                }
            }
        }
        return matches;
    }
}
