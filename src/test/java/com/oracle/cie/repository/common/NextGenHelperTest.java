/*
 * Lays out a folder repository holding three versions of distribution dist in a Maven-style path,
 * then resolves them through the version resolver the helper configures. The USE_LATEST property
 * decides whether a base version such as 1.0.0.0.0 may resolve to its highest suffixed version. A
 * dependency module added to the resolver overrides the version asked for. A repository given as a
 * server URL is expected to fail.
 */
package com.oracle.cie.repository.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.repository.common.config.RepoCommonConfig;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.impl.RepositoryImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The versions the configured resolver takes from a repository in a folder. */
class NextGenHelperTest
{
    @TempDir
    Path repo;

    @BeforeEach
    void versions() throws Exception
    {
        // The two suffixed versions are written out of order, so the expected results don't depend
        // on the order the folders were created in.
        for (String v : new String[] { "1.0.0.0.0-20240102", "1.0.0.0.0-20240101", "2.0.0.0.0" })
        {
            Path dir = repo.resolve("com/oracle/cie/gdr/distribution/dist/" + v);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("dist-" + v + ".xml"), "<distribution-def/>");
        }
    }

    /**
     * Builds a configuration with one remote repository at the given URL and only the USE_LATEST
     * property set; the resolver comes from the helper for the default REST handler.
     */
    private RepositoryVersionResolver resolver(boolean useLatest, String url)
    {
        Properties p = new Properties();
        p.setProperty("USE_LATEST", Boolean.toString(useLatest));
        List<Repository> repos = List.of(new RepositoryImpl(null, RepositoryType.REMOTE, url, null, null, null));
        return NextGenHelperFactory.getNextGenHelper(RestFactory.getRestHandler())
            .getConfiguredRepositoryVersionResolver(RepoCommonConfig.createRepoCommonConfig(repos, null, p, null));
    }

    @Test
    void anExactVersionWinsElseTheLatestOfItsBase() throws Exception
    {
        RepositoryVersionResolver r = resolver(true, repo.toUri().toString());
        assertEquals("2.0.0.0.0", r.getDistributionVersion("dist", "2.0.0.0.0").getVersion());
        // No folder is named exactly 1.0.0.0.0, so with USE_LATEST the higher of its two suffixed
        // versions is chosen. A null version gives the highest overall, 2.0.0.0.0, and 3.0.0.0.0
        // matches nothing.
        assertEquals("1.0.0.0.0-20240102", r.getDistributionVersion("dist", "1.0.0.0.0").getVersion());
        assertEquals("2.0.0.0.0", r.getDistributionVersion("dist", null).getVersion());
        assertNull(r.getDistributionVersion("dist", "3.0.0.0.0"));
        // Once a dependency module pins dist, its version is returned even when 2.0.0.0.0 is asked
        // for.
        r.addDependencyModule(new Module(Map.of("dist", "1.0.0.0.0-20240101")));
        assertEquals("1.0.0.0.0-20240101", r.getDistributionVersion("dist", "2.0.0.0.0").getVersion());
    }

    @Test
    void withoutUseLatestOnlyTheExactVersionResolves() throws Exception
    {
        // Here the repository is given as a plain path rather than a file URI.
        RepositoryVersionResolver r = resolver(false, repo.toString());
        // Without USE_LATEST the base version finds nothing, while the full suffixed version still
        // resolves.
        assertNull(r.getDistributionVersion("dist", "1.0.0.0.0"));
        assertEquals("1.0.0.0.0-20240101", r.getDistributionVersion("dist", "1.0.0.0.0-20240101").getVersion());
    }

    @Test
    void aRepositoryOnAServerCannotBeRead()
    {
        // Resolving against a repository on an https server is expected to throw
        // RepositoryCommonException.
        assertThrows(RepositoryCommonException.class,
            () -> resolver(true, "https://repo.example.com/maven").getDistributionVersion("dist", "1.0.0.0.0"));
    }
}
