/*
 * Walks feature set references breadth-first, entirely in the constructor, and the getters only
 * return what it gathered. It resolves each reference to a repository version, fetches and parses
 * the XML definition and, when asked, queues the references found in its dependency tree.
 * References are deduplicated by name and requested version, so a dependency cycle ends. Fetched
 * artifacts, parsed feature sets and references with no resolved version are collected in
 * insertion order.
 */
package com.oracle.cie.gdr.repository;

import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads feature sets from repositories: each referenced one and, with loadDependencies, those it
 * depends on, and so on. A feature set the repositories do not have is external: it is listed,
 * not loaded. With a metadata folder, each definition is also copied into its featuresets folder;
 * with retrieveDependencyFiles, each feature set's dependencies file is fetched too when there is
 * one.
 */
public class RepositoryFeatureLoader
{
    private static final String FEATURE_SET_GROUP = "com.oracle.cie.gdr.featureset";

    /**
     * Holds both the definitions and the dependency files fetched, in fetch order.
     */
    private final Set<Artifact> _artifacts = new LinkedHashSet<Artifact>();
    private final Set<FeatureSet> _featureSets = new LinkedHashSet<FeatureSet>();
    private final Set<FeatureSetReference> _externalFeatures = new LinkedHashSet<FeatureSetReference>();

    public RepositoryFeatureLoader(File gdrMetaDataDir, Set<FeatureSetReference> featureRefs, boolean loadDependencies,
                                   RestHandler restHandler, RepositoryVersionResolver versionResolver,
                                   List<Repository> repositories, boolean gendeps, boolean copyToRepoBaseDir,
                                   boolean retrieveDependencyFiles) throws Exception
    {
        // A FIFO queue, so the starting references are loaded before the dependencies they add,
        // which go to the tail.
        Deque<FeatureSetReference> toLoad = new ArrayDeque<FeatureSetReference>(featureRefs);
        Set<String> seen = new LinkedHashSet<String>();
        while (!toLoad.isEmpty())
        {
            FeatureSetReference ref = toLoad.poll();
            // The key uses the requested version text, not the resolved one, so "a:1.0" and
            // "a:null" are distinct keys and each is resolved.
            if (!seen.add(ref.getName() + ":" + ref.getVersion()))
            {
                continue;
            }
            Version version = versionResolver.getFeatureSetVersion(ref.getName(), ref.getVersion());
            // A null version means no repository has the feature set; it is recorded as external
            // and its dependencies are not followed.
            if (version == null)
            {
                _externalFeatures.add(ref);
                continue;
            }
            Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(FEATURE_SET_GROUP, ref.getName(),
                version, "xml");
            File file = restHandler.retrieveArtifact(artifact, repositories, true);
            _artifacts.add(artifact);
            FeatureSet feature = FeatureSetHelper.getInstance().getRootWrapper(file);
            _featureSets.add(feature);
            // The copy is named from the name and version read from the file, which may differ
            // from the reference's requested version text.
            if (copyToRepoBaseDir && gdrMetaDataDir != null)
            {
                FeatureSetHelper.getInstance().save(feature, new File(new File(gdrMetaDataDir, FeatureSetHelper.FEATURE_SETS_DIR),
                    FeatureSetHelper.getInstance().getFormattedNameVersion(feature.getName(), feature.getVersion()) + ".xml").toPath());
            }
            // Setting gendeps alone also triggers the fetch of the dependencies file.
            if (retrieveDependencyFiles || gendeps)
            {
                // The lookup uses the resolved version; a null result means there is no
                // dependencies file, and it is skipped without error.
                Version depVersion = versionResolver.getFeatureSetDependencyVersion(ref.getName(), version.getVersion(),
                    false, false);
                if (depVersion != null)
                {
                    Artifact deps = DependencyManagementFactory.getInstance().getArtifact(FEATURE_SET_GROUP + ".dependencies",
                        ref.getName(), depVersion, "xml");
                    restHandler.retrieveArtifact(deps, repositories, true);
                    _artifacts.add(deps);
                }
            }
            if (loadDependencies && feature.getDependency() != null)
            {
                for (DependencyRef dep : getRefs(feature.getDependency()))
                {
                    // A dependency with no version set is queued with a null version, which leaves
                    // the choice of version to the resolver.
                    toLoad.add(new FeatureSetReference(dep.getName(), dep.isSetVersion() ? dep.getVersion() : null));
                }
            }
        }
    }

    /**
     * Flattens the direct requires plus every requires reachable through nested and/or operators.
     * Alternatives under an or are not told apart, so all of them get queued.
     */
    private static Set<DependencyRef> getRefs(Dependency dependency)
    {
        Set<DependencyRef> refs = new LinkedHashSet<DependencyRef>();
        if (dependency.getRequires() != null)
        {
            refs.add(dependency.getRequires());
        }
        addRefs(dependency.getAnd(), refs);
        addRefs(dependency.getOr(), refs);
        return refs;
    }

    /**
     * Recurses into each nested operator; a null operator ends that branch.
     */
    private static void addRefs(ConditionalOp op, Set<DependencyRef> refs)
    {
        if (op != null)
        {
            refs.addAll(op.getRequires());
            for (ConditionalOp and : op.getAnd())
            {
                addRefs(and, refs);
            }
            for (ConditionalOp or : op.getOr())
            {
                addRefs(or, refs);
            }
        }
    }

    /** the artifacts that were fetched */
    public Set<Artifact> getArtifacts()
    {
        return _artifacts;
    }

    public Set<FeatureSet> getFeatureSets()
    {
        return _featureSets;
    }

    /** the feature sets the repositories do not have */
    public Set<FeatureSetReference> getExternalFeatures()
    {
        return _externalFeatures;
    }
}
