package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandler;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.services.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A folder of installer metadata: a ship home, the inventory folder of a home, or a component
 * archive. It holds the distribution definitions (distributions/name_version.xml), feature set
 * definitions (featuresets/name_version.xml, their separate dependency definitions in
 * featuresets/dependencies/) and component archives (Components/name/version/compDef.xml with
 * the source jars of the component's file maps). A metadata home may also be a jar of these
 * (archive) or a repository reached through a repository service.
 */
public class MetaDataHome
{
    private final Path _path;
    private final boolean _archive;
    private final boolean _shiphome;
    private final boolean _home;
    private ClassLoader _classLoader;
    private RepositoryService _repositoryService;

    public MetaDataHome(File path, boolean archive)
    {
        this(path.toPath(), archive);
    }

    public MetaDataHome(Path path, boolean archive)
    {
        this(path, archive, false);
    }

    public MetaDataHome(Path path, boolean archive, boolean shiphome)
    {
        this(path, archive, shiphome, false);
    }

    /**
     * @param home whether this is the inventory folder of an installed home
     */
    public MetaDataHome(Path path, boolean archive, boolean shiphome, boolean home)
    {
        _path = path;
        _archive = archive;
        _shiphome = shiphome;
        _home = home;
    }

    /**
     * A metadata home read from repositories through the service.
     */
    public MetaDataHome(Path localCache, RepositoryService repositoryService)
    {
        // A repository home is never an archive, ship home or inventory home. Only a non-null
        // service makes isRepository true.
        this(localCache, false);
        _repositoryService = repositoryService;
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        _classLoader = classLoader;
    }

    /**
     * Returns the same folder as getComponentMetaDataHome. Distributions, feature sets and
     * component archives all live under one path.
     */
    public File getGdrMetaDataHome()
    {
        return _path.toFile();
    }

    public Path getGdrMetaDataHomePath()
    {
        return _path;
    }

    public File getComponentMetaDataHome()
    {
        return _path.toFile();
    }

    public Path getComponentMetaDataHomePath()
    {
        return _path;
    }

    public boolean isArchive()
    {
        return _archive;
    }

    public boolean isShiphome()
    {
        return _shiphome;
    }

    public boolean isHome()
    {
        return _home;
    }

    public boolean isRepository()
    {
        return _repositoryService != null;
    }

    public RepositoryService getRepositoryService()
    {
        return _repositoryService;
    }

    /**
     * Creates a new manager on each call. It reads this home's path and flags when asked, so it
     * carries no state of its own.
     */
    public FeatureDependencyManager getFeatureDependencyManager()
    {
        return new FeatureDependencyManager();
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares absolute, normalized paths, so "x/../ship" equals "ship" resolved from the
        // working directory. Archive, ship home and repository settings are ignored, so a
        // repository home equals a plain home at the same cache path.
        return o instanceof MetaDataHome && _path.toAbsolutePath().normalize().equals(((MetaDataHome) o)._path.toAbsolutePath().normalize());
    }

    @Override
    public int hashCode()
    {
        // Must hash the same normalized path that equals compares, or equal homes would fall into
        // different hash buckets.
        return _path.toAbsolutePath().normalize().hashCode();
    }

    @Override
    public String toString()
    {
        return _path.toString();
    }

    /**
     * The dependency definitions kept apart from the feature set definitions
     * (featuresets/dependencies/name_version.xml); they replace those of the definitions.
     */
    public class FeatureDependencyManager
    {
        /**
         * The separate dependency definition of the feature set; null when there is none.
         */
        public FeatureSetDependency getFeatureSetDependency(String name, String version) throws IOException, DataHandlerException
        {
            // Archives and repositories are never searched for separate dependency files; the
            // caller gets null, just as when no file exists.
            if (_archive || isRepository())
            {
                return null;
            }
            // Resolves to <home>/<FEATURE_SETS_DIR>/dependencies/<name_version file name from the
            // helper>.
            Path file = _path.resolve(FeatureSetHelper.FEATURE_SETS_DIR).resolve("dependencies")
                .resolve(FeatureSetHelper.getInstance().getFeatureSetFileName(name, version));
            // A missing file, or a folder of that name, means there is no separate definition; it
            // is not an error.
            if (!Files.isRegularFile(file))
            {
                return null;
            }
            // The stream is closed even when parsing fails; read and parse errors go to the
            // caller.
            try (InputStream in = Files.newInputStream(file))
            {
                return DataHandler.read(FeatureSetDependency.class, in);
            }
        }
    }
}
