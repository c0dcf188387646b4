package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Installs the selection of a session: completeInstall lays down the files of the selected
 * feature sets and records them in the home, whose inventory then holds the definitions of the
 * distribution and of the feature sets.
 */
public class ComponentArchiveInstaller extends CommonInstaller
{
    public ComponentArchiveInstaller(ComponentArchiveInstallationSession session, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        super(session, variableMap);
    }

    private ComponentArchiveInstallationSession getSession()
    {
        return (ComponentArchiveInstallationSession) getInstallationSession();
    }

    /**
     * A copy of the selection of the session.
     */
    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        // The copy lets callers change the returned set without touching the session's selection;
        // a LinkedHashSet keeps the session's iteration order.
        return new LinkedHashSet<FeatureSet>(getSession().getSelectedFeatures());
    }

    @Override
    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return getSession().getComponentsMap();
    }

    @Override
    public Distribution getDistribution()
    {
        return getSession().getDistribution();
    }

    @Override
    public void saveHomeMetadata(Path metadataHome) throws GdrException, DataHandlerException, IOException
    {
        Distribution distribution = getDistribution();
        // The distribution may be null, as with a patch session over a home with no matching
        // distribution; then only the feature sets are saved.
        if (distribution != null)
        {
            DistributionHelper distributionHelper = DistributionHelper.getInstance(getHome().getClassLoader());
            // The file name comes from the distribution's name and version, under the helper's
            // directory in the metadata home.
            distributionHelper.save(distribution, metadataHome.resolve(distributionHelper.getPath())
                .resolve(distributionHelper.getDistributionFileName(distribution.getName(), distribution.getVersion())));
        }
        // What is saved is the key set of the components map, not the selection.
        FeatureSetHelper.getInstance(getHome().getClassLoader())
            .saveFeatureSets(getComponentsMap().keySet(), metadataHome.resolve(FeatureSetHelper.FEATURE_SETS_DIR));
    }

    /**
     * Lays down the files of the selection first.
     */
    @Override
    public void completeInstall() throws GdrException
    {
        // Files are laid down before the inherited completion runs.
        layDown();
        super.completeInstall();
    }

    /**
     * Runs the feature, component and target steps of the installation for the selection.
     */
    protected void layDown() throws GdrException
    {
        // Subclasses override this to skip the steps when something else runs them.
        InstallationRunner.run(this);
    }
}
