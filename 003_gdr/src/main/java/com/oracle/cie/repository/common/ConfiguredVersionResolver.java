/*
 * Resolves artifact versions by searching every configured repository through the REST handler,
 * using one group per artifact kind under the com.oracle.cie.gdr. prefix. Each public lookup goes
 * through resolve. resolve first applies the versions pinned by added dependency modules, then
 * takes an exact match from the first repository that lists it. Failing that, when latest is asked
 * for or USE_LATEST is set, it takes the latest candidate across all repositories. Pins stay in a
 * map shared by all later lookups, so a module must be added before the versions it pins are
 * resolved.
 */
package com.oracle.cie.repository.common;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.nextgen.common.version.VersionHelper;
import com.oracle.cie.repository.common.config.RepoCommonConfig;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Resolves versions from what the configured repositories hold: a version pinned by a
 * dependencies module wins; else the requested version when it is there; else, with USE_LATEST,
 * the latest one whose base version is the requested one (or the latest of all when none is
 * requested).
 */
class ConfiguredVersionResolver implements RepositoryVersionResolver
{
    private static final Logger _log = Logger.getLogger(ConfiguredVersionResolver.class.getName());
    private static final String GDR = "com.oracle.cie.gdr.";

    private final RestHandler _restHandler;
    private final RepoCommonConfig _config;
    /**
     * Maps an artifact name to its pinned version, keyed by name alone, so a pin applies to that
     * name in every group.
     */
    private final Map<String, String> _pinned = new HashMap<String, String>();

    ConfiguredVersionResolver(RestHandler restHandler, RepoCommonConfig config)
    {
        _restHandler = restHandler;
        _config = config;
    }

    /**
     * The feature set's definition; null when it cannot be resolved.
     */
    public Artifact getFeatureSetArtifact(String name, String version)
    {
        return artifact(GDR + "featureset", name, version, "xml");
    }

    public Artifact getFeatureSetResourcesArtifact(String name, String version)
    {
        return artifact(GDR + "featureset.resources", name, version, "jar");
    }

    private Artifact artifact(String groupId, String name, String version, String type)
    {
        try
        {
            Version v = resolve(groupId, name, version, false, false);
            // A version that cannot be resolved gives a null artifact rather than an exception.
            return v == null ? null : DependencyManagementFactory.getInstance().getArtifact(groupId, name, v, type);
        }
        catch (RepositoryCommonException e)
        {
            // Lookup failures are only logged, so callers of the artifact methods get null, just
            // as for a missing version.
            _log.warning(e.getMessage());
            return null;
        }
    }

    public Version getProductLayersDefinitionVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "shiphome.layer", name, version, false, false);
    }

    public Version getDistributionVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "distribution", name, version, false, false);
    }

    public Version getDistributionDependencyVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "distribution.dependencies", name, version, false, false);
    }

    public Version getDistributionDependencyVersion(String name, String version, boolean latest, boolean qualified) throws RepositoryCommonException
    {
        return resolve(GDR + "distribution.dependencies", name, version, latest, qualified);
    }

    public Version getDistributionInfoVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "distribution.info", name, version, false, false);
    }

    public Version getDistributionResourcesVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "distribution.resources", name, version, false, false);
    }

    public Version getFeatureSetVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "featureset", name, version, false, false);
    }

    public Version getFeatureSetDependencyVersion(String name, String version, boolean latest, boolean qualified) throws RepositoryCommonException
    {
        return resolve(GDR + "featureset.dependencies", name, version, latest, qualified);
    }

    public Version getFeatureArchiveVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "farb", name, version, false, false);
    }

    public Version getComponentInfoVersion(String name, String version) throws RepositoryCommonException
    {
        return resolve(GDR + "carb.info", name, version, false, false);
    }

    public Version getComponentArchiveVersion(String groupId, String name, String version) throws RepositoryCommonException
    {
        return resolve(groupId, name, version, false, false);
    }

    public void addDependencyModule(Module module)
    {
        // A later module overwrites an earlier pin for the same name.
        _pinned.putAll(module.getVersions());
    }

    private Version resolve(String groupId, String name, String version, boolean latest, boolean qualified)
        throws RepositoryCommonException
    {
        // A pin replaces the requested version, except when the newest version is asked for,
        // because that case ignores versions entirely.
        if (!latest && _pinned.containsKey(name))
        {
            version = _pinned.get(name);
        }
        // USE_LATEST is read on every call, so a setProperty on the config affects later lookups.
        boolean useLatest = latest || Boolean.parseBoolean(_config.getProperty("USE_LATEST"));
        String best = null;
        for (Repository repository : _config.getRepositories())
        {
            try
            {
                for (Artifact a : _restHandler.gavcSearch(groupId, name, null, null, repository, false).getArtifactMap().keySet())
                {
                    String v = a.getVersion();
                    // An exact match returns at once, from the first repository in config order
                    // that lists it, without searching further.
                    if (!latest && v.equals(version))
                    {
                        return new Version(v);
                    }
                    // With latest, any version counts unless it has a '-' qualifier and qualified
                    // is false; otherwise only versions whose base version equals the requested
                    // one count, or all versions when none was requested.
                    boolean candidate = latest ? (qualified || v.indexOf('-') < 0)
                        : (version == null || a.getBaseVersion().equals(version));
                    if (useLatest && candidate && (best == null || later(v, best)))
                    {
                        best = v;
                    }
                }
            }
            catch (RestException e)
            {
                // A failing repository aborts the whole lookup, even if another repository could
                // have answered.
                throw new RepositoryCommonException("The versions of " + groupId + ":" + name + " could not be read: "
                    + e.getMessage(), e);
            }
        }
        // Null when nothing matched exactly and either USE_LATEST was off or no candidate was
        // found.
        return best == null ? null : new Version(best);
    }

    /** v is later than w: by its numbers, then (same numbers) by its qualifier */
    private static boolean later(String v, String w)
    {
        // For example, if VersionHelper.compare ties 1.0-b and 1.0-a, plain string order makes
        // 1.0-b later; equal strings return false, so the version found first is kept.
        int c = VersionHelper.compare(v, w);
        return c > 0 || (c == 0 && v.compareTo(w) > 0);
    }
}
