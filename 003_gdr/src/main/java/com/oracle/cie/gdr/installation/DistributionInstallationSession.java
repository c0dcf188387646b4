package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Installation of a distribution of a ship home into a home: the feature sets of the
 * distribution (all of them unless setSelectedFeatures names some), under its directory map.
 */
public class DistributionInstallationSession extends ComponentArchiveInstallationSession
{
    private final DistributionLoader _distributionLoader;

    public DistributionInstallationSession(File shipHomeDir, File homeDir, Reference distributionRef,
                                           Set<Integer> selectPlatformIds, Set<Integer> selectLocaleIds,
                                           InstallerInfo installerInfo)
        throws GdrException, IOException, DataHandlerException, DependencyException
    {
        // The metadata home is looked up in the ship home directory. The loader is built after
        // this call because it needs getMetaDataHome().
        super(ComponentHelper.getInstance().findMetaDataHome(shipHomeDir, true), homeDir.toPath(), null,
              selectPlatformIds, selectLocaleIds, installerInfo, null);
        _distributionLoader = new DistributionLoader(getMetaDataHome(), distributionRef);
        // Null selects all the selectable feature sets. This must come after the loader is set.
        setSelectedFeatures(null);
    }

    @Override
    public DistributionLoader getDistributionLoader()
    {
        return _distributionLoader;
    }

    @Override
    protected Set<FeatureSet> getSelectableFeatures()
    {
        // Both the selectable feature sets and the directory map come from the distribution
        // target.
        return getDistributionTarget().getFeatureSets();
    }

    @Override
    public DirectoryMap getDirectoryMap()
    {
        return getDistributionTarget().getDirectoryMap();
    }

    /**
     * Only the default install type is offered, which selects all the feature sets.
     */
    @Override
    public void setInstallType(InstallType installType) throws DependencyException, GdrException
    {
        super.setInstallType(installType);
        // Whatever the install type, the selection is reset to all the feature sets.
        setSelectedFeatures(null);
    }

    /**
     * The patches attached to the distribution; null when it has none.
     */
    public PatchAttachmentInfo getPatchAttachmentInfo()
    {
        try
        {
            // Looked up by the distribution's name and version in the metadata home.
            return PatchAttachmentInfoHelper.getInstance().getPatchAttachmentInfo(getMetaDataHome(),
                _distributionLoader.getDistributionName(), _distributionLoader.getDistributionVersion());
        }
        catch (DataHandlerException e)
        {
            // Wrapped as unchecked, so callers need not declare DataHandlerException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The homes the home of the installation is federated with.
     */
    public void setFederatedHomes(Collection<File> federatedHomes)
    {
        // Passed straight through to the home of the session.
        getHome().setFederatedHomes(federatedHomes);
    }
}
