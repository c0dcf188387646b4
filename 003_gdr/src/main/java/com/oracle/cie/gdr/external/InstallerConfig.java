package com.oracle.cie.gdr.external;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.installation.DistributionInstallationSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Builds what an installer front end hands to an installation session.
 */
public class InstallerConfig
{
    /**
     * Static helpers only; never instantiated.
     */
    private InstallerConfig()
    {
    }

    /**
     * The session to install the distribution of the ship home (its only one) into the home.
     */
    public static InstallerSession getInstallerSession(File shipHomeDir, File homeDir)
        throws GdrException, IOException, DataHandlerException, DependencyException
    {
        MetaDataHome metaDataHome = ComponentHelper.getInstance().findMetaDataHome(shipHomeDir, true);
        List<Distribution> distributions = DistributionHelper.getInstance().getDistributions(metaDataHome);
        // Zero and several distributions both fail, because the session is built around exactly
        // one distribution reference.
        if (distributions.size() != 1)
        {
            throw new GdrException("The ship home " + shipHomeDir + " has " + distributions.size()
                + " distributions; the one to install cannot be told.");
        }
        Distribution d = distributions.get(0);
        // The session is given the distribution by name and version only, not the loaded object.
        return new DistributionInstallationSession(shipHomeDir, homeDir, createReference(d.getName(), d.getVersion()),
            null, null, null);
    }

    /**
     * The reference to the feature set, component or distribution of that name and version.
     */
    public static Reference createReference(String name, String version)
    {
        // One reference type serves feature sets, components and distributions alike: just name
        // and version.
        return new Reference(name, version);
    }
}
