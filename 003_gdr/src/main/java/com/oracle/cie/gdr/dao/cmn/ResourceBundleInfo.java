/*
 * Keeps a fixed location, name and version for a bundle holder. The artifact is set only by the
 * Artifact constructor. The File view is derived from the Path on each call.
 */
package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.dependency.mgmt.Artifact;

import java.io.File;
import java.nio.file.Path;

/**
 * Where the resource bundles (localized texts) of a metadata item are: a jar, or the repository
 * artifact of that jar.
 */
public class ResourceBundleInfo
{
    private final Path _resourceLocation;
    private final String _name;
    private final String _version;
    /**
     * Stays null unless the Artifact constructor is used, so callers must handle a bundle known
     * only by its path.
     */
    private Artifact _resourceArtifact;

    public ResourceBundleInfo(Path resourceLocation, String name, String version)
    {
        _resourceLocation = resourceLocation;
        _name = name;
        _version = version;
    }

    public ResourceBundleInfo(File resourceLocation, String name, String version, Object helper)
    {
        // A null File gives a null location instead of failing in toPath.
        this(resourceLocation == null ? null : resourceLocation.toPath(), name, version);
    }

    public ResourceBundleInfo(Path resourceLocation, String name, String version, Artifact resourceArtifact)
    {
        this(resourceLocation, name, version);
        _resourceArtifact = resourceArtifact;
    }

    public Path getResourceLocationPath()
    {
        return _resourceLocation;
    }

    public File getResourceLocation()
    {
        // Passes a null location through as null rather than converting it.
        return _resourceLocation == null ? null : _resourceLocation.toFile();
    }

    public Artifact getResourceArtifact()
    {
        return _resourceArtifact;
    }

    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version;
    }
}
