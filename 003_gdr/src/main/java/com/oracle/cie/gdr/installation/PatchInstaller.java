/*
 * Lays down no files and records no feature sets of its own. Selection, components and
 * distribution are read from the session's component loader and distribution target, not from a
 * component-archive session.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records patches of the installation of a session in its home: startInstall saves their
 * definitions in &lt;home&gt;/inventory/patches, completeInstall adds them to the installed
 * components in the registry.
 */
public class PatchInstaller extends CommonInstaller
{
    private final Set<Patch> _patches;

    public PatchInstaller(InstallationSession session, Set<Patch> patches, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        super(session, variableMap);
        _patches = patches;
    }

    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        // A null selection becomes an empty set. Otherwise a copy is returned, so changes by
        // callers do not reach the session's set.
        Set<FeatureSet> selected = getInstallationSession().getSelectedFeatures();
        return selected == null ? new LinkedHashSet<FeatureSet>() : new LinkedHashSet<FeatureSet>(selected);
    }

    @Override
    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return getInstallationSession().getComponentLoader().getComponentsMap();
    }

    @Override
    public Distribution getDistribution()
    {
        return getInstallationSession().getDistributionTarget().getDistribution();
    }

    @Override
    public void saveHomeMetadata(Path metadataHome) throws GdrException, DataHandlerException, IOException
    {
        for (Patch patch : _patches)
        {
            // File names come from the patch id, so two patches with the same id write the same
            // file and the later one wins; an empty set writes nothing.
            PatchHelper.getInstance().save(patch, metadataHome.resolve("patches")
                .resolve(PatchHelper.getInstance().getPatchFileName(patch.getPatchId())));
        }
    }

    @Override
    public void completeInstall() throws GdrException
    {
        // Unlike ComponentArchiveInstaller, this neither lays down files nor calls
        // super.completeInstall; only installPatches runs.
        installPatches();
    }
}
