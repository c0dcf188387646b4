package com.oracle.cie.rest;

import com.oracle.cie.dependency.mgmt.Artifact;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a search of a repository by group, artifact, version and classifier found: each artifact
 * with its properties.
 */
public class GavcSearchResult
{
    /**
     * Insertion order is kept, so iteration follows the order artifacts were added. Adding an
     * artifact again replaces its properties but keeps its place.
     */
    private final Map<Artifact, Map> _artifacts = new LinkedHashMap<Artifact, Map>();

    public void addArtifact(Artifact artifact, Map properties)
    {
        _artifacts.put(artifact, properties);
    }

    public Map<Artifact, Map> getArtifactMap()
    {
        // The live map, not a copy: changes through it change this result.
        return _artifacts;
    }
}
