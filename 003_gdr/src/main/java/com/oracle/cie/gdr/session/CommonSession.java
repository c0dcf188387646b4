/*
 * Base of install and deinstall sessions. It holds the metadata home, a ServiceHolder built from
 * the chosen platform and locale ids with the shared variable resolver, and the target home.
 * Subclasses supply the loaders, distribution data, targets, selected features and ship home. The
 * home may be absent at construction and set later through setHome.
 */
package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * What an installation or deinstallation works on: the metadata home the items come from, the
 * home they go to, and the services (platforms, locales, variables) of the operation.
 */
public abstract class CommonSession
{
    private final MetaDataHome _metaDataHome;
    private final ServiceHolder _serviceHolder;
    private Home _home;

    public CommonSession(MetaDataHome metaDataHome, File homeDir, Set<Integer> selectPlatformIds,
                         Set<Integer> selectLocaleIds)
        throws GdrException, IOException, DataHandlerException
    {
        // A null folder is passed on as null, so the session starts without a home.
        this(metaDataHome, homeDir == null ? null : homeDir.toPath(), selectPlatformIds, selectLocaleIds);
    }

    public CommonSession(MetaDataHome metaDataHome, Path homeDir, Set<Integer> selectPlatformIds,
                         Set<Integer> selectLocaleIds)
        throws GdrException, IOException, DataHandlerException
    {
        _metaDataHome = metaDataHome;
        // Null ids give all platforms and English; the null resolver selects the shared one.
        _serviceHolder = new ServiceHolder(selectPlatformIds, selectLocaleIds, null);
        // Without a folder, getHome returns null until setHome is called.
        if (homeDir != null)
        {
            setHome(Home.getHome(homeDir));
        }
    }

    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public ServiceHolder getServiceHolder()
    {
        return _serviceHolder;
    }

    public Home getHome()
    {
        return _home;
    }

    /**
     * Sets the home; the same home given again is read again from the disk.
     */
    public void setHome(Home home) throws GdrException
    {
        try
        {
            // This is an identity check: passing the current instance forces a fresh read from its
            // path, while a different instance, or null, is stored as given. An equal but distinct
            // Home object is not reloaded.
            _home = (home != null && home == _home) ? Home.getHome(home.getHomePath(), true) : home;
        }
        catch (IOException | DataHandlerException e)
        {
            // Reached only on the reload path, where home is not null.
            throw new GdrException("Unable to read the home " + home.getHomePath(), e);
        }
    }

    public abstract DistributionLoader getDistributionLoader();

    public abstract DistributionInfo getDistributionInfo();

    public abstract DistributionTarget getDistributionTarget();

    public abstract FeatureSelectionTarget getFeatureSelectionTarget();

    public abstract Set<FeatureSet> getSelectedFeatures();

    public abstract ComponentLoader getComponentLoader();

    public abstract File getShipHomeDir();
}
