/*
 * Holds the repositories, the cache folder and the merged settings of a repository operation. The
 * static factories build it from settings given directly, or from a properties file, laid over
 * defaults. Settings can still change after creation, and resolvers read them on each lookup.
 */
package com.oracle.cie.repository.common.config;

import com.oracle.cie.rest.Repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * The repositories an operation reads, the local folder it caches their artifacts in, and its
 * settings (such as USE_LATEST: take the latest version of an artifact that matches).
 */
public class RepoCommonConfig
{
    private final List<Repository> _repositories;
    private final File _cacheRepository;
    /**
     * A plain merge of the defaults and the given settings rather than a Properties default chain,
     * so hasProperty also sees the defaults.
     */
    private final Properties _properties = new Properties();

    private RepoCommonConfig(List<Repository> repositories, File cacheRepository, Properties properties,
                             Properties defaults)
    {
        _repositories = repositories;
        _cacheRepository = cacheRepository;
        if (defaults != null)
        {
            // Defaults go in first so that the given settings override any key both define.
            _properties.putAll(defaults);
        }
        if (properties != null)
        {
            _properties.putAll(properties);
        }
    }

    public static RepoCommonConfig createRepoCommonConfig(List<Repository> repositories, File cacheRepository,
                                                          Properties properties, Properties defaults)
    {
        return new RepoCommonConfig(repositories, cacheRepository, properties, defaults);
    }

    /**
     * As createRepoCommonConfig with the settings of the properties file (none when it is null).
     */
    public static RepoCommonConfig createRepoCommonConfig(List<Repository> repositories, File cacheRepository,
                                                          File propertiesLocation, Properties defaults)
        throws IOException
    {
        Properties p = new Properties();
        if (propertiesLocation != null)
        {
            // A missing or unreadable file throws IOException instead of falling back to the
            // defaults.
            try (InputStream in = Files.newInputStream(propertiesLocation.toPath()))
            {
                p.load(in);
            }
        }
        return new RepoCommonConfig(repositories, cacheRepository, p, defaults);
    }

    public List<Repository> getRepositories()
    {
        // Returns the list given at creation, not a copy, so changes to that list show up in later
        // lookups.
        return _repositories;
    }

    public File getCacheRepository()
    {
        return _cacheRepository;
    }

    public boolean hasProperty(String name)
    {
        return _properties.containsKey(name);
    }

    public String getProperty(String name)
    {
        return _properties.getProperty(name);
    }

    public void setProperty(String name, String value)
    {
        // Replaces both the given and the default value for the key.
        _properties.setProperty(name, value);
    }
}
