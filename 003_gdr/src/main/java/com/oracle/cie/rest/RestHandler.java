package com.oracle.cie.rest;

import com.oracle.cie.dependency.mgmt.Artifact;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * Finds and fetches the artifacts of repositories.
 */
public interface RestHandler
{
    /**
     * The artifacts of the repository in the group (and of the name, version and classifier, each
     * when given); with baseVersionsOnly, one per base version.
     */
    GavcSearchResult gavcSearch(String groupId, String name, String version, String classifier, Repository repository,
                                boolean baseVersionsOnly) throws RestException;

    /**
     * Asks only the given repository, while retrieveArtifact tries a list in order.
     */
    boolean artifactExists(Artifact artifact, Repository repository) throws RestException;

    /**
     * The artifact, from the first repository that has it; with cache, copied into the cache
     * repository of the list (if it has one).
     */
    File retrieveArtifact(Artifact artifact, List<Repository> repositories, boolean cache) throws RestException, IOException;

    /**
     * Fetches the artifacts, up to maxConcurrent at a time.
     */
    void retrieveArtifacts(Set<Artifact> artifacts, List<Repository> repositories, boolean cache, int maxConcurrent)
        throws RestException, IOException;

    /**
     * The bytes of the entry of the artifact (a zip archive).
     */
    byte[] getArchiveEntryContents(Artifact artifact, String entryPath, List<Repository> repositories)
        throws RestException, IOException;
}
