package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.inv.DistributionReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.impl.LibraryGeneratorImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.RegenerationHelper;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.nio.NioHelper;
import com.oracle.cie.gdr.patch.HomeOperationsImpl;
import com.oracle.cie.gdr.patch.PatchWrapper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchFactory;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;

/**
 * Base installer that drives one installation session and keeps the home registry and the
 * reference counts in step with it. The expected order of calls is: startInstall, then for each
 * feature startFeatureInstall/completeFeatureInstall, with
 * startComponentInstall/completeComponentInstall and, for replicable components,
 * startComponentTargetInstall/completeComponentTargetInstall nested inside, then
 * processPostFeatureOperation, and finally completeInstall (or installPatches). Every start* must
 * be matched by its complete* before completeInstall runs, because completeInstall rejects any
 * counter that is still open.
 */
public abstract class CommonInstaller implements Installer
{
    private static final Logger _log = Logger.getLogger(CommonInstaller.class.getName());
    
    protected InstallationSession _installationSession;
    private	DeInstallInfo _deInstallInfo;
    /**
     * Starts at -1, which means "not recorded". Both completeInstall and installPatches take -1 as
     * "length unknown" and so leave the pre-registry file where it is.
     */
    private long _preRegistryLength; // Used to detect whether the pre-registry changed before it is removed
    private boolean _installationStarted;
    protected SessionInfo _registrySession;
    /**
     * Counters that a start* call has taken and the matching complete* call has not yet released.
     * A non-empty map at completeInstall means an install step was never finished.
     */
    private Map<FeatureSet, ReferenceCounter> _featureRefCounters;
    private Map<Component, ReferenceCounter> _componentRefCounters;
    private Map<ComponentTarget, ReferenceCounter> _componentTargetRefCounters;
    /**
     * Insertion-ordered, so post-processing sees features in the order they completed. A feature
     * lands here only the first time any release of it is installed.
     */
    private Set<FeatureSet> _installedFeatureSets;
    private Set<Component> _installedComponents;
    /**
     * Filled lazily by getLibraryTargets. It is cleared at the end of completeInstall, so a later
     * session computes it again.
     */
    private Map<FeatureSet, LibraryTargetHolder> _libraryTargets;
    
    /**
     * The variable map seeds the variable resolver before anything else runs, so later variable
     * resolution and the POM_OVERWRITE or METADATA_PATCH_DIR_OVERRIDE lookups can see these
     * values. A null session is rejected before any field that depends on it is set.
     */
    public CommonInstaller(InstallationSession installationSession, Map<String, String> variableMap) throws IOException, DataHandlerException, GdrException
    {
        _featureRefCounters = new HashMap<FeatureSet, ReferenceCounter>();
        _componentRefCounters = new HashMap<Component, ReferenceCounter>();
        _componentTargetRefCounters = new HashMap<ComponentTarget, ReferenceCounter>();
        _installedFeatureSets = new LinkedHashSet<FeatureSet>();
        _installedComponents = new LinkedHashSet<Component>();
        _preRegistryLength = -1;
        
        if (installationSession == null)
        {
            GdrException ex = new GdrException("The InstallationSession provided was null.");
            _log.throwing(CommonInstaller.class.getName(), "CommonInstaller", ex);
            throw ex;
        }
        
        _installationSession = installationSession;
        
        // Set an initial set of variable values to the VariableResolverService.
        installationSession.getServiceHolder().getVariableResolverService().set(variableMap);

    }

    public InstallationSession getInstallationSession()
    {
        return _installationSession;
    }

    /**
     * Returns the live set rather than a copy. applyMetadataPatch reads this set through
     * getPostProcessComponents.
     */
    public Set<FeatureSet> getPostProcessFeatures()
    {
        return _installedFeatureSets;
    }
    
    public Set<Component> getPostProcessComponents()
    {
        return _installedComponents;
    }
    
    public MetaDataHome getMetaDataHome()
    {
        return getInstallationSession().getMetaDataHome();
    }

    public File getMetaDataHomeDir()
    {
        return getMetaDataHome().getComponentMetaDataHome();
    }

    public Home getHome()
    {
        return getInstallationSession().getHome();
    }

    public File getHomeDir()
    {
        return getHome().getHome();
    }
    
    public ServiceHolder getServiceHolder()
    {
        return getInstallationSession().getServiceHolder();
    }

    public Registry getRegistry()
    {
        return getHome().getRegistry();
    }
    
    public File getRegistryFile()
    {
        return getHome().getRegistryFile();
    }
    
    public abstract Set<FeatureSet> getSelectedFeatures();
	
    public abstract Map<FeatureSet, Collection<Component>> getComponentsMap();

    /**
     * Persist information about what has just been installed to the home metadata area,
     * i.e. $ORACLE_HOME/inventory.
     * @throws GdrException 
     * @throws DataHandlerException 
     * @throws IOException 
     */
    public abstract void saveHomeMetadata(final Path metadataHome) throws GdrException, DataHandlerException, IOException;

    public abstract Distribution getDistribution();
    
    /**
     * Created lazily on first use. The same instance then collects updates from every component
     * install and is merged to disk in completeInstall.
     */
    public DeInstallInfo getDeInstallInfo()
    {
        if (_deInstallInfo == null)
        {
            _deInstallInfo = (DeInstallInfo) DeInstallInfoHelper.getInstance().getRootWrapper();
        }

        return _deInstallInfo;
    }
    
    /**
     * @param feature
     * @return - This CommonInstaller pulls in <b>all</b> the components for the specified feature set.
     */
    public Set<Component> getComponents(FeatureSet feature)
    {
        // Never returns null. A feature with no entry in the components map gives an empty set.
        Set<Component> components = new LinkedHashSet<Component>();
    	Map<FeatureSet, Collection<Component>> componentsMap = getComponentsMap();
        Collection<Component> allComps = componentsMap.get(feature);
        
        if (allComps != null)
        	components.addAll(allComps);
        
        return components;
    }
    
    /**
     * @return - This CommonInstaller pulls in <b>all</b> the components for the all the selected feature sets.
     */
    public Set<Component> getComponents()
    {
        Set<Component> components = new LinkedHashSet<Component>();
    	Map<FeatureSet, Collection<Component>> componentsMap = getComponentsMap();
        
    	// A null components map gives an empty set. The collections inside the map are assumed to
    	// be non-null.
    	if (componentsMap != null)
    	{
    		for (Collection<Component> allComps : componentsMap.values())
    			components.addAll(allComps);
    	}
        
        return components;
    }

    /**
     * @return - This CommonInstaller pulls in <b>all</b> the selected components for all the selected feature sets.
     */
    public Set<Component> getSelectedComponents()
    {
        // Components that are already fully installed are dropped. So are all components of a
        // non-singleton feature that is fully installed, even when some of those components are
        // not fully installed themselves.
        Set<Component> components = new LinkedHashSet<Component>();

        Set<FeatureSet> features = getSelectedFeatures();
        for (FeatureSet feature : features)
        {           
            // If a feature is fully installed and is not singleton, its components will not be processed.
            if (feature.isFullyInstalled() && !feature.isSingleton())
                continue;
            
            Set<Component> comps = getComponents(feature);
            if (comps != null && !comps.isEmpty())
            {
                for (Component comp : comps)
                {
                    if (!comp.isFullyInstalled())
                        components.add(comp);
                }
            }
        }
        
        return components;
    }

    /**
     * Resolves variable values for all components and also stores the resolved variable values in the Component
     * @throws GdrException 
     */
    public void resolveComponentVariables() throws GdrException
    {
        // Only variables that are not yet resolved are resolved here, so calling this again does
        // not recompute values already stored. The first failure stops the whole loop and is
        // rethrown with the variable and component names added.
        for (Component component : getComponents())
        {
            List<Variable> variables = component.getVariables();

            for (Variable variable : variables)
            {
                if (!variable.isValueResolved())
                {
                    try
                    {
                        variable.setResolvedValue(getServiceHolder().getVariableResolverService().resolveVariableValue(variable, this));
                    }
                    catch (GdrException e)
                    {
                        throw new GdrException("Failed to resolve component variable " + variable.getName() + " for component " + component, e);
                    }   
                }
            }
        }
    }
    
    /**
     * Computed once and cached. The cache covers the selected features together with the features
     * already installed in the home.
     */
    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws DependencyException, IOException, DataHandlerException, GdrException
    {
        if (_libraryTargets == null)
        {
            Set<FeatureSet> features = getSelectedFeatures();
            // addAll changes whatever set getSelectedFeatures returned. If a subclass hands back
            // its own live set, the installed features end up inside the selection.
            features.addAll(getHome().getInstalledFeatures());

            Set<FeatureSet> externalDummyFeatures = null;
            // External dummy features are gathered only for a federated home that has at least one
            // chained home. Otherwise null is passed on.
            if (getHome().isFederatedHome() && !getHome().getChainedFederatedHomes(false).isEmpty())
            {
            	externalDummyFeatures = new HashSet<FeatureSet>();
            	externalDummyFeatures.addAll(getInstallationSession().getDistributionTarget().getDummyExternalFeatureSets());
            	externalDummyFeatures.addAll(HomeHelper.getExternalDummyFeatures(getHome().getInstalledDistributions()));
            }

            _libraryTargets = FeatureSetHelper.getInstance(getMetaDataHome().getClassLoader()).getLibraryTargets(features, externalDummyFeatures, getHome(),
                                                                                                                 getComponentsMap(), getServiceHolder(),
                                                                                                                 getInstallationSession().getDirectoryMap());
        }
        
        return _libraryTargets;
    }

    /**
     * Adds the component space to the feature-set space, both taken for the current selection.
     * getSelectedComponents is computed twice here.
     */
    public long getRequiredSpace()
    {
        return ComponentHelper.getInstance().getRequiredSpace(getHome(), getSelectedComponents()) +
        	   FeatureSetHelper.getInstance().getRequiredSpace(getHome(), getSelectedFeatures(), getSelectedComponents());
    }
    
    /**
     * @return The file where the "Partially Installed" registry will reside when the installation is started.
     */
    public File getPreRegistryFile()
    {
        return getPreRegistryFilePath().toFile();
    }
    
    /**
     * @return The file where the "Partially Installed" registry will reside when the installation is started.
     */
    public Path getPreRegistryFilePath()
    {
        // The pre-registry lives next to the registry, as inventory/registry.pre.
        return getHome().getInventoryDirectoryPath().resolve("registry.pre");
    }
    
    /**
     * Despite its name, this is a guard: it throws unless startInstall has succeeded and no
     * completeInstall or installPatches has ended the session since.
     */
    private void isInstallationStarted() throws GdrException
    {
        if (!_installationStarted)
        {
            GdrException ex = new GdrException("The installation was not started."); 
            _log.throwing(CommonInstaller.class.getName(), "isInstallationStarted", ex);
            throw ex;
        }
    }

    /**
	 * <p>Start a GDR installation.  This will:
	 * 	<li>Call the saveHomeMetadata() method for this installer.</li>
	 * 	<li>Create and populate a partially installed version of the registry (if it does not exist already).</li>
	 * </p>
     * @throws GdrException 
     */
	public void startInstall() throws GdrException
	{
		if (_installationStarted)
		{
            GdrException ex = new GdrException("The installation was already started."); 
            _log.throwing(CommonInstaller.class.getName(), "startInstall", ex);
            throw ex;
		}
		
		// Reference counts are corrected and variables resolved before the pre-registry lock is
		// taken. If either step fails, no pre-registry is created and the installation does not
		// count as started.
		fixRefCounts();
		resolveComponentVariables();
		
		// Create the initial pre-registry.
		Path preRegistryPath = getPreRegistryFilePath();
        try
        {
            // The lock is held across saveHomeMetadata and the pre-registry write. If an exception
            // is thrown between this line and the release, the lock is not released here.
            if (!NioFileLockService.getFileLock(preRegistryPath))
            {
                final GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonInstaller.class.getName(), "startInstall", ex);
                throw ex;
            }
            saveHomeMetadata(getHome().getInventoryDirectoryPath());
            FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);
            Registry preRegistry;

            // An existing non-empty pre-registry is reused, for example one left behind by an
            // earlier run. An empty or new file starts as a copy of the current registry's data.
            if (fc.size() > 0L)
            {
                preRegistry = getHome().getRegistryHelper().getRegistry(fc);
            }
            else
            {
                preRegistry = new Registry(getHome().getRegistry().getDataHandler().copy());
            }
            _registrySession = getRegistrySession(preRegistry);
            updateRegistry(preRegistry, _registrySession);
            getHome().getRegistryHelper().save(preRegistry, fc);
            // The size after writing is recorded. completeInstall and installPatches compare it
            // later to find out whether someone else changed the file meanwhile.
            _preRegistryLength = Files.size(preRegistryPath);
            NioFileLockService.releaseFileLock(preRegistryPath);
        }
        catch (final IOException e)
        {
            throw new GdrException(e);
        }
        catch (final DataHandlerException e)
        {
            throw new GdrException(e);
        }
		// This is set only after the pre-registry is saved, so a failure above leaves the
		// installer unstarted and startInstall can be called again.
		_installationStarted = true;
	}

	/**
	 * Rebuilds the feature-set and component counts on disk when more than one distribution is
	 * installed. Each count equals the number of installed distributions that contain that item.
	 * With zero or one distribution installed, both maps stay empty and nothing is touched.
	 * Example: a feature set installed by 3 distributions whose stored count is 2 is reset to 3.
	 */
	private void fixRefCounts() throws GdrException
	{
		/* If we have multiple distributions installed, then we need to make sure the reference counters
		 * are correct.
		 */
		Map<ComponentReference, Integer> componentMap = new HashMap<ComponentReference, Integer>();
		Map<FeatureSet, Integer> featureSetMap = new HashMap<FeatureSet, Integer>();

		if (getHome().getInstalledDistributions().size() > 1)
		{
			for (DistributionTarget distributionTarget : getHome().getInstalledDistributions())
			{
				for (FeatureSet featureSet : distributionTarget.getInstalledFeatureSets())
				{
					// Check the set of features to see what needs to be fixed.
					Integer featureCounter = featureSetMap.get(featureSet);
					if (featureCounter == null)
						featureCounter = 1;
					else
						featureCounter++;
					featureSetMap.put(featureSet, featureCounter);
					
					for (ComponentReference component : distributionTarget.getInstalledComponents(featureSet))
					{
						// Check the set of components to see what needs to be fixed.
						Integer compCounter = componentMap.get(component);
						if (compCounter == null)
							compCounter = 1;
						else
							compCounter++;
						componentMap.put(component, compCounter);
					}
				}
			}
		}
		
		// Now fix the reference counters.
		for (FeatureSet feature : featureSetMap.keySet())
		{
			Integer count = featureSetMap.get(feature);
			ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
				ReferenceCounter.RefType.featuresets, feature.getName(), feature.getVersion());
			// Comparing an int with an Integer unboxes the Integer, so this compares values, not
			// references.
			if (refCounter.getRefCount() != count)
				refCounter.setRefCount(count);
			ReferenceCounter.releaseReferenceCounter(refCounter);
		}
		
		for (ComponentReference component : componentMap.keySet())
		{
			Integer count = componentMap.get(component);
			ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), 
				ReferenceCounter.RefType.components, component.getName(), component.getVersion());
			if (refCounter.getRefCount() != count)
				refCounter.setRefCount(count);
			ReferenceCounter.releaseReferenceCounter(refCounter);
		}
	}
	
	protected SessionInfo getRegistrySession(Registry preRegistry) throws GdrException
	{
	    return getHome().getRegistryHelper().getRegistrySession(preRegistry, Mode.INSTALL);
	}

	/**
     * <p>Complete a GDR installation.  This will:
     *  <li>Add what has been installed to the DeInstall Info (to support de-installs).
     *  <li>Update the real registry.
     *  <li>Unlock the registry.
     *  <li>Regenerate the libraries (after the lock is released). 
     * </p>
     * @throws GdrException 
     */
    public void completeInstall() throws GdrException
    {
        isInstallationStarted();
        
        // Any counter still open means a start* call had no matching complete*. Finishing now
        // would save a registry whose reference counts are half updated.
        if (!_featureRefCounters.isEmpty() || !_componentRefCounters.isEmpty() || !_componentTargetRefCounters.isEmpty())
        {
            GdrException ex = new GdrException("The feature or component installation was never finished.");
            _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
            throw ex;
        }
        
        // Transfer the pre-registry to the registry, making sure not to overwrite it if the pre-registry has been changed and 
        // destroy the pre-registry.
        final Path preRegistryFile = getPreRegistryFilePath();
        try
        {
            if (!Files.exists(preRegistryFile))
            {
                final GdrException ex = new GdrException("The pre-registry does not exist.");
                _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
                throw ex;
            }

            // The length is read before the lock is taken, to be compared with the length recorded
            // in startInstall.
            long preRegistryLength = Files.size(preRegistryFile);
            // The real registry is locked before the pre-registry. installPatches uses the same
            // order.
            Registry registry = getLockedRegistry();

            if (!NioFileLockService.getFileLock(preRegistryFile))
            {
                final GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonInstaller.class.getName(), "completeInstall", ex);
                throw ex;
            }
            // The session id from the pre-registry is carried into the real registry, so both
            // record the same session.
            registry.setSessions(_registrySession.getId());
            updateRegistry(registry, _registrySession);
            
            // Save the de-install info to the inventory area of the home.
            final Path deInstallInfoFile = DeInstallInfoHelper.getInstance().getDeInstallInfoFilePath(getHome().getInventoryDirectoryPath());
            DeInstallInfoHelper.getInstance().saveMergedDeInstallInfo(getDeInstallInfo(), deInstallInfoFile);

            // The pre-registry is deleted only when its size still equals the size written in
            // startInstall. A different size means another installer changed it, so the file is
            // kept for that installer. The file is emptied under the lock before it is deleted.
            if (_preRegistryLength > -1 && _preRegistryLength == preRegistryLength)
            {
                FileChannel fc = NioFileLockService.getFileChannel(preRegistryFile);
                fc.truncate(0L);
                NioFileLockService.releaseFileLock(preRegistryFile);
                Files.delete(preRegistryFile);
            }
            else
            {
                NioFileLockService.releaseFileLock(preRegistryFile);
            }

            // The registry is unlocked and the session reloaded before the libraries are
            // regenerated. Regeneration and metadata patches therefore see the updated home and
            // run without holding either lock.
            unlockRegistry();
            getInstallationSession().reload();
        }
        catch (final IOException e)
        {
            throw new GdrException(e);
        }
        catch (final DataHandlerException e)
        {
            throw new GdrException(e);
        }

        // Now regenerate the libraries, outside of the lock on the pre-registry.
        regenerateLibaries();
        
        // If there are any metadata patches, apply them now.
        applyMetadataPatch();
        
        // The session state is reset only after regeneration and patching succeed. If either
        // throws, the installer stays started.
        _installationStarted = false;
        _registrySession = null;
        _libraryTargets = null;
    }
    
    /**
     * Does nothing unless RegenerationHelper reports that metadata was modified.
     */
    protected void regenerateLibaries() throws LibraryException
    {
        if (RegenerationHelper.hasModifiedMetaData())
        {
            final LibraryGeneratorImpl generator = new LibraryGeneratorImpl(getHomeDir());
            generator.regenerateLibraries();
        }        
    }

	/**
	 * <p>Start a Feature installation.  This will:
	 * 	<li>Determine if the Feature must be installed.</li>
	 * </p>
	 * @param feature
	 * @return true if this feature should be installed, else false.
     * @throws GdrException 
	 */
    public boolean startFeatureInstall(FeatureSet feature) throws GdrException
    {
        isInstallationStarted();

        if (_log.isLoggable(Level.FINER))
            _log.finer("Starting feature install for " + feature);

        // Make sure this feature is not already in the process of being installed.
        if (_featureRefCounters.get(feature) != null)
        {
            GdrException ex = new GdrException("Already installing feature: " + feature);
            _log.throwing(CommonInstaller.class.getName(), "startFeatureInstall", ex);
            throw ex;
        }

        // A superseded feature is counted under its superseded version, not its own version.
        String featureVersion = feature.isSuperseded() ? feature.getSupersededVersion() : feature.getVersion();
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                                                                           ReferenceCounter.RefType.featuresets,
                                                                           feature.getName(), featureVersion);
        _featureRefCounters.put(feature, refCounter);
        // Returns true when the feature is not yet installed or is only partly installed. The
        // counter is registered even when false is returned, so completeFeatureInstall must still
        // be called.
        return (!feature.getStatus().isInstalled() || !feature.isFullyInstalled());
    }
    
    /**
     * <p>Complete a Feature install.  This will:
     *  <li>Update the reference counts of the feature and its components.
     * </p>
     * @param feature
     * @throws GdrException
     */
    public void completeFeatureInstall(FeatureSet feature) throws GdrException
    {
        isInstallationStarted();

        if (_log.isLoggable(Level.FINER))
            _log.finer("Completing feature install for " + feature);

        // Removing the counter here lets completeInstall's open-counter check pass for this
        // feature. That happens even if a later step in this method throws.
        ReferenceCounter refCounter = _featureRefCounters.remove(feature);
        if (refCounter == null)
        {
            GdrException ex = new GdrException("Not currently installing feature: " + feature);
            _log.throwing(CommonInstaller.class.getName(), "completeFeatureInstall", ex);
            throw ex;
        }

        // The installedFeatureSets data will only be used for post-install actions only the first time
        // any release of the feature was installed.
        if (!feature.isSuperseded() && (refCounter.getRefCount() < 1 || !feature.isFullyInstalled()))
            _installedFeatureSets.add(feature);

        // If the feature was previously installed, the reference counts are left as they are.
        if (!feature.getStatus().isInstalled())
        {
            /* We need to take any initial component ref counts from the feature and apply
             * them to the components.
             */
            Set<Component> components = getComponents(feature);
            
            // Example: an initial count of 2 sets the feature count to 2, and each component of
            // the feature is incremented twice. The feature count then gets one more increment
            // below, giving 3.
            if (feature.getInitialRefCount() > 0)
            {
                refCounter.setRefCount(feature.getInitialRefCount());

                if (components != null && !components.isEmpty())
                {
                    for (Component component : components)
                    {
                        ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                            ReferenceCounter.RefType.components, component.getName(), component.getVersion());
                        for (int x = 0; x < refCounter.getRefCount(); x++)
                            componentRefCounter.increment();
                        ReferenceCounter.releaseReferenceCounter(componentRefCounter);
                    }
                }
            }
            
            // This is the increment for this installation itself.
            refCounter.increment();
            
            Collection<FeatureSet> replaces = feature.getReplaces();
            
            if (replaces != null && !replaces.isEmpty())
            {
                if (components != null && !components.isEmpty())
                {
                	/* The new component should be referenced the same as every feature it is replacing. */
                	for (Component component : components)
                	{
                		// We can only increment the ref counts of components that do not have 
                		// replaces since they have already been incremented above (by this code 
                		// we are within).  We have to be careful not to incremented them again.
                		if (!component.hasReplaces())
                		{
		                    ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                                              ReferenceCounter.RefType.components, component.getName(), component.getVersion());
	                		for (FeatureSet replacedFeature : replaces)
	                		{
	                			ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
	                					ReferenceCounter.RefType.featuresets, replacedFeature.getName(), replacedFeature.getVersion());
	                			// Each component is credited with the current count of every
	                			// replaced feature. This read happens before the loop at the end
	                			// of this block moves those counts over and brings them to zero.
	                			int count = replacedRefCounter.getRefCount();
	                            for (int x = 0; x < count; x++)
	                            	componentRefCounter.increment();
	                			ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
	                        	
	                		}
	                		ReferenceCounter.releaseReferenceCounter(componentRefCounter);
                		}
                	}
                }
                
                Collection<Component> removedComponents = feature.getRemovedComponents();
                if (removedComponents != null && !removedComponents.isEmpty())
                {
                	/* Components removed by the replace should be removed from the system.  Set the
                	 *  reference count to 0, which will indicate later on that they should be removed.
                	 */
                	for (Component component : removedComponents)
                	{
                        ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                                ReferenceCounter.RefType.components, component.getName(), component.getVersion());
                        // A count of 0 marks the removed component for deletion later on.
                        componentRefCounter.setRefCount(0);
                		ReferenceCounter.releaseReferenceCounter(componentRefCounter);
                	}
                }
                
            	// Moves the whole count from each replaced feature to this one. Example: a
            	// replaced feature with count 2 goes to 0, and this feature gains 2.
            	for (FeatureSet replacedFeature : replaces)
            	{
            		// The replaced feature's references should all be moved to the new feature.
            		ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
            				ReferenceCounter.RefType.featuresets, replacedFeature.getName(), replacedFeature.getVersion());
            		int count = replacedRefCounter.getRefCount();
                    for (int x = 0; x < count; x++)
                    {
                    	refCounter.increment();
                    	replacedRefCounter.decrement();
                    }
            		ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
            	}
            }
            
            // If the feature set was superseded, increment the ref count of those components that are not being reinstalled.
            if (feature.isSuperseded())
            {
                FeatureSet superseded = feature.getSuperseded();
                List<ComponentReference> compRefs = superseded.getComponentReferences();
                
                if (compRefs != null && !compRefs.isEmpty())
                {
                    for (ComponentReference compRef : compRefs)
                    {
                        // Only count the components that were installed in the home in the first place.
                        if (compRef.getStatus().isInstalled())
                        {
                            boolean found = false;
                            // Assumes getComponents never returns null, which holds because it
                            // always builds a new set.
                            for (Component component : components)
                            {
                                if (component.getName().equals(compRef.getName()))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            
                            if (!found)
                            {
                                ReferenceCounter componentRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                                    ReferenceCounter.RefType.components, compRef.getName(), compRef.getVersion());
                                componentRefCounter.increment();
                                ReferenceCounter.releaseReferenceCounter(componentRefCounter);
                            }
                        }
                    }
                }
                
                // The superseded feature's dependencies will reference their equivalents as the superseding feature's dependencies.
                // Increment the ref counts of the dependency features.
                Set<FeatureSet> supersedingDependencies = feature.getSupersedingDependencies();
                if (supersedingDependencies != null)
                {
                    for (FeatureSet supersedingDep : supersedingDependencies)
                    {
                        ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                            ReferenceCounter.RefType.featuresets, supersedingDep.getName(), supersedingDep.getVersion());
                        replacedRefCounter.increment();
                        ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
                    }
                }
            }
        }
        
        // The feature counter is released on every path. If an exception is thrown above, it is
        // not released.
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }
    
    /**
     * <p>Process any post-feature install actions.  This will:
     *  <li>Process the libraries of the feature and its components.
     *  <li>Generate the POM files, if enabled for the distribution.
     * </p>
     * @param feature
     * @throws GdrException
     */
    public void processPostFeatureOperation(FeatureSet feature) throws GdrException
    {
        isInstallationStarted();
        
        if (_log.isLoggable(Level.FINER))
            _log.finer("Processing post feature operation for " + feature);
        
        // Superseded features are not processed.
        if (!feature.isSuperseded())
        {
            /*
             * Process all libraries associated with the FeatureSet and the contained Components.  Use a LibraryTargetHolder
             * associated with the library targets.
             */
            try
            {
                // An empty or null target map skips library processing, and the holder stays null
                // for POM generation. If the map is not empty but has no entry for this feature,
                // that is an error.
                Map<FeatureSet, LibraryTargetHolder> libraryTargets = getLibraryTargets();
                
                LibraryTargetHolder holder = null;
                if (libraryTargets != null && !libraryTargets.isEmpty())
                {
                    holder = libraryTargets.get(feature);
                    if (holder == null)
                    {
                        throw new GdrException("Library target holder for feature set did not exist " + feature);
                    }
                    LibraryProcessor.process(holder, getHome(), this, Mode.INSTALL);
                }

                // The resolver variable comes first. The oraparam profile value is consulted only
                // when the variable is absent or not "true".
                boolean pomOverwrite = Boolean.valueOf(getServiceHolder().getVariableResolverService().get("POM_OVERWRITE"));

                if (!pomOverwrite)
                {
                 pomOverwrite = Boolean.valueOf(DefaultOraparamIni.getOraparamProfileString("POM_OVERWRITE",null));
                }
                // Generate pom.xml using pom library
                FeatureSelectionTarget currentFst = getInstallationSession().getFeatureSelectionTarget();
                // A fresh FeatureSelectionTarget is built from the session's current selection
                // instead of passing the session's own object to the POM processor.
                FeatureSelectionTarget fst = currentFst != null?
                    FeatureSelectionTargetFactory.getFeatureSelectionTarget(currentFst.getFeatures(), currentFst.getInstalledFeatures()) : null;
                boolean distPomGen = getInstallationSession().getDistributionTarget().getDistribution().hasPomGen();
                if (distPomGen) 
              	  PomProcessor.process(feature, new DefaultInstallerWrapper(this), fst, Mode.INSTALL, getInstallationSession().getDirectoryMap(), holder, pomOverwrite);
                else
                {
              	  _log.info("POM generation disabled at a distribution level for FeatureSet "+feature);
                }
                
            }
            catch (GdrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new GdrException(e);
            }
        }
    }
    
    /**
     * <p>Start a Component installation.  This will:
     *  <li>Determine if the Component must be installed.
     * </p>
     * @param component
     * @return true if this component should be installed, else false.
     * @throws GdrException
     */
    public boolean startComponentInstall(Component component) throws GdrException
    {
        isInstallationStarted();
        
        if (_log.isLoggable(Level.FINER))
            _log.finer("Starting component install for " + component);
        
        // Make sure this component is not already in the process of being installed.
        if (_componentRefCounters.get(component) != null)
        {
            GdrException ex = new GdrException("Already installing component: " + component);
            _log.throwing(CommonInstaller.class.getName(), "startComponentInstall", ex);
            throw ex;
        }
        
        // Like features, a superseded component is counted under its superseded version.
        String componentVersion = component.isSuperseded() ? component.getSupersededVersion() : component.getVersion();
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(), 
            ReferenceCounter.RefType.components, component.getName(), componentVersion);
        _componentRefCounters.put(component, refCounter);

        boolean proceed = false;

        // Omitted components will never be installed.
        if (!component.isSuperseded() && !component.isOmitted())
        {
	        if (component.isReplicable())
	        {
	            /* Get all the ComponentTargets for this ComponentReference, and for each make a reference counter and add
	             * it to the map.
	             */
	            Collection<ComponentTarget> targets = component.getComponentTargets();
	            for (ComponentTarget target : targets)
	            {
	                // Replicable components register one counter per target, each keyed by the
	                // target's reference qualifier. These counters are created with the
	                // component's own version, even when refCounter above used the superseded
	                // version. Each must be completed before completeComponentInstall.
	                refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                        ReferenceCounter.RefType.components, component.getName(), component.getVersion(),
                        target.getReferenceQualifier());
	                _componentTargetRefCounters.put(target, refCounter);
	            }
	            
	            // Replicable components always proceed. Whether each target is installed is
	            // decided per target in startComponentTargetInstall.
	            proceed = true;
	        }
	        else
	        {
	            // Install if the component is not referenced yet or if it still has languages to install.
	            boolean onlyLangInstall = ComponentHelper.getInstance().hasLanguageToInstall(component, getHome());
	            proceed = (refCounter.getRefCount() < 1) || onlyLangInstall;
	        }

	        // If this component is replacing another of the same version, the new component needs to be processed.
	        if (!proceed && !component.isFullyInstalled() && component.hasReplaces())
	        {
	            for (Component replacedComponent : component.getReplaces())
	            {
	                if (component.getVersion().equals(replacedComponent.getVersion()))
	                {
	                    proceed = true;
	                }	            	
	            }
	        }
        }
        return proceed;
    }
    
    /**
     * <p>Complete a Component install.  This will:
     *  <li>Add what has been installed to the DeInstall Info (to support de-installs).
     * </p>
     * @param component
     * @throws GdrException
     */
    public void completeComponentInstall(Component component) throws GdrException
    {
    	completeComponentInstall(component, null);
    }
    
    /**
     * <p>Complete a Component install.  This will:
     *  <li>Add what has been installed to the DeInstall Info (to support de-installs).
     *  <li>Update the reference counts of the component.
     * </p>
     * @param component
     * @throws GdrException
     */
    public void completeComponentInstall(Component component, Map<String, Integer> overwritten) throws GdrException
    {
        isInstallationStarted();
        
        if (_log.isLoggable(Level.FINER))
            _log.finer("Completing component install for " + component);
        
        // The counter is removed first, so completeInstall's open-counter check no longer blocks
        // on this component, even if the target check below throws.
        ReferenceCounter refCounter = _componentRefCounters.remove(component);
        if (refCounter == null)
        {
            GdrException ex = new GdrException("Not currently installing component: " + component);
            _log.throwing(CommonInstaller.class.getName(), "completeComponentInstall", ex);
            throw ex;
        }
        
        if (!component.isSuperseded())
        {
        	// Update based on what that was overwritten by the install.
        	DeInstallInfoHelper.getInstance().updateDeInstallRefCounts(getDeInstallInfo(), overwritten, true);
        	
            if (component.isReplicable())
            {
                // Make sure no ComponentTargets remain incomplete.
                Collection<ComponentTarget> targets = component.getComponentTargets();
                for (ComponentTarget target : targets)
                {
                	if (_componentTargetRefCounters.get(target) != null)
                    {
                        GdrException ex = new GdrException("Component target installation was never completed: " + target);
                        _log.throwing(CommonInstaller.class.getName(), "completeComponentInstall", ex);
                        throw ex;
                    }
                }
            }
            
            Collection<Component> comps = new ArrayList<Component>();
            comps.add(component);

            // Save only this component, with upgrade set to false.
            try
            {
                // Saving one component at a time means an install that fails later still leaves
                // the completed components in the inventory.
                ComponentHelper.getInstance().saveComponentsInShipHomeStructure(getHome().getInventoryDirectoryPath(), component.isUnstaged(), comps, false);
            }
            catch (final Exception e)
            {
                throw new GdrException(e);
            }
        }
            
        // Now update the ref count if the component has not been reinstalled
        if (!component.getStatus().isInstalled())
        {
        	_installedComponents.add(component);
            
            refCounter.increment();
            
        	/* If a component replaces another component, transfer the references for that old component
        	 * to this one.
        	 */
            Collection<Component> replaces = component.getReplaces();
            if (replaces != null && !replaces.isEmpty())
            {
            	for (Component replacedComponent : replaces)
            	{
                    // Only the references of replaced components with a different version are transferred.
                	if (!component.getVersion().equals(replacedComponent.getVersion()))
                	{
                        ReferenceCounter replacedRefCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
	            				ReferenceCounter.RefType.components, replacedComponent.getName(), replacedComponent.getVersion());
	            		int count = replacedRefCounter.getRefCount();
	            	        for (int x = 0; x < count; x++)
	            	        {
	            	        	refCounter.increment();
	            	        	replacedRefCounter.decrement();
	            	        }
	            		ReferenceCounter.releaseReferenceCounter(replacedRefCounter);
                	}
            	}
            }
        }

        ReferenceCounter.releaseReferenceCounter(refCounter);
    }
    
    /**
     * <p>Start a ComponentTarget install, if it is a replicable component.  This will:
     *  <li>Determine if the ComponentTarget must be installed.
     * </p>
     * @param target
     * @return true if this ComponentTarget should be installed, else false.
     * @throws GdrException
     */
    public boolean startComponentTargetInstall(ComponentTarget target) throws GdrException
    {
        isInstallationStarted();
        
        if (_log.isLoggable(Level.FINER))
            _log.finer("Starting component target install for " + target);
        
        boolean proceed = true;
        // Only replicable components check the ref count of the target.
        Component component = target.getComponent();
        
        // Non-replicable components have no target counters, so their targets are always
        // installed.
        if (component.isReplicable())
        {
            ReferenceCounter refCounter = _componentTargetRefCounters.get(target);
            if (refCounter == null)
            {
                GdrException ex = new GdrException("Not currently installing component for target: " + target);
                _log.throwing(CommonInstaller.class.getName(), "startComponentTargetInstall", ex);
                throw ex;
            }
            
            proceed = (refCounter.getRefCount() < 1);
        }
        
        return proceed;
    }
    
    /**
     * <p>Complete a ComponentTarget install, if it is replicable.  This will:
     *  <li>Update the ref count of the target, unless this is a reinstall.
     * </p>
     * @param target
     * @throws GdrException
     */
    public void completeComponentTargetInstall(ComponentTarget target) throws GdrException
    {
        isInstallationStarted();
        
        if (_log.isLoggable(Level.FINER))
            _log.finer("Completing component target install for " + target);
        
        // Only replicable components maintain target installation data in the registry.
        Component component = target.getComponent();
        if (component.isReplicable())
        {
	        // Update the ref count of the target, if needed.
	        ReferenceCounter refCounter = _componentTargetRefCounters.remove(target);
	        if (refCounter == null)
	        {
	            GdrException ex = new GdrException("Not currently installing component target: " + target);
	            _log.throwing(CommonInstaller.class.getName(), "completeComponentTargetInstall", ex);
	            throw ex;
	        }
	
	        // Only change the ref count if this is not a reinstall.
	        if (component.getComponentReference().getComponentTargetStatus(target.getReferenceQualifier()).isNotInstalled())
	        	refCounter.increment();
	        ReferenceCounter.releaseReferenceCounter(refCounter);
        }
    }
    
    protected void updateRegistry(Registry registry, SessionInfo session) throws GdrException
    {
        updateRegistry(registry, session, false);
    }
    
    protected void updateRegistry(Registry registry, SessionInfo session, boolean dynamic) throws GdrException
    {
        updateRegistry(registry, session, getDistribution(), getComponentsMap(), getSelectedFeatures(), dynamic);
    }

    /**
     * Updates either the pre-registry (from startInstall) or the locked real registry (from
     * completeInstall) with this installation. It is meant to give the same result on either one,
     * so the second run over an already updated pre-registry copy adds nothing twice for items
     * whose status is already installed.
     */
    protected void updateRegistry(Registry registry, SessionInfo session, Distribution distribution, Map<FeatureSet, Collection<Component>> compMap, Set<FeatureSet> selectedFeatures, boolean dynamic) throws GdrException
    {
        if (distribution == null)
            throw new GdrException("The distribution provided was null.");

        DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry, distribution.getName(), distribution.getVersion());
        
        if (dinfo == null)
        {
        	// If the Distribution does not already exist, it will be added and it's status will be set to installed.
            dinfo = registry.addDistribution(distribution, session, true); 
            // The dynamic flag is only applied to new entries. An existing distribution keeps its
            // flag.
            if (dynamic)
                dinfo.setDynamic(true);
        }
        else
        {
        	/* If the Distribution does exist, then add this session.  This is a reinstall or
        	 * feature add.
        	 */
        	dinfo.addSession(session);
        }
        
        // Collect the installed component and feature infos of the other distributions.
        dinfo.setStatus(Status.installed);
        List<DistributionInfo> distributionInfos = registry.getDistributions();
        // This changes the list returned by getDistributions. Whether that alters the registry
        // depends on whether the list is live. From here on, distributionInfos holds only the
        // other distributions.
        distributionInfos.remove(dinfo); // Remove this distribution from the list so we can do processing just of the other distributions.
        Collection<ComponentInfo> otherInstalledComponentInfos = getHome().getRegistryHelper().getInstalledComponentInfos(distributionInfos);
        Collection<FeatureInfo> otherInstalledFeatureInfos = getHome().getRegistryHelper().getInstalledFeatureInfos(distributionInfos);
        
        // Read once for the whole update. It only affects the feature set named nginst_core.
        boolean skipNginst = Boolean.parseBoolean(DefaultOraparamIni.getOraparamProfileString("SKIP_NGINST_UPGRADE",null));
        
        if (getInstallationSession() != null)
        {
        	Collection<String> prodFams = getInstallationSession().getProductFamilies();
        	if (prodFams != null && !prodFams.isEmpty())
        		dinfo.setProductFamiliesStrings(prodFams);
        }
        _log.fine("Registry phase. Contents of SKIP_NGINST_UPGRADE: "+skipNginst);
        // Update the feature infos of this distribution.
        List<FeatureInfo> finfos = dinfo.getFeatures();
        for (FeatureSet feature : compMap.keySet())
        {           
            // Remove the dynamic feature infos of dependencies this feature set removed from the other distributions.
            if (feature.hasRemovedDependencies())
            {
                for (DistributionInfo distributionInfo : distributionInfos)
                {
                    DistributionReference distRef = new DistributionReference(distributionInfo.getName(), distributionInfo.getVersion());
                    Collection<FeatureSet> removedDependencies = feature.getRemovedDependencies(distRef);
                    if (removedDependencies != null)
                    {
                        for (FeatureSet removedDependency : removedDependencies)
                        {
                            FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(), removedDependency.getName(), removedDependency.getVersion(), true);
                            if (finfo != null && finfo.isDynamic())
                            {
                                distributionInfo.removeFeatureInfo(finfo);
                            }
                        }
                    }
                }
            }
            
            // If SKIP_NGINST_UPGRADE is set to true, nginst_core is not updated.
            if (feature.getName().equals("nginst_core") && skipNginst)
            {
               _log.info("Skipping registry update of nginst_core featureset since SKIP_NGINST_UPGRADE is set to true");
               // The skip comes after the removed-dependency clean-up above, so that clean-up
               // still runs for nginst_core.
               continue;
            }
            
            FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());
            if (finfo == null)
            {
                // If the Feature does not already exist, it will be added.
                finfo = new FeatureInfo(getHome().getClassLoader(), feature.getName(), feature.getVersion());
                if (dynamic)
                    finfo.setDynamic(true);
                dinfo.addFeature(finfo);
            }
            
            if (feature.isSingleton())
            	finfo.setSingleton(true);
            
            boolean installedBySameDist = false; // Determine if the feature came from a dist that was just installed.
            // True when any distribution target holding this feature belongs to the distribution
            // being installed.
            for (DistributionTarget distTarget : getHome().getDistributionTargetsForFeature(feature))
            {
                if (distTarget.getDistribution().equals(distribution))
                    installedBySameDist = true;
            }
            
            boolean featureSelected = false;
            
            /* When a Feature is selected:
             * 		-Add the components to the Feature.
             * 		-Add the Targets to the Components.
             * 		-Update the status of the FeatureSet/ComponentInfos.
             */
            
            // This feature was selected for install OR we are doing a reinstall or feature add.
            if (selectedFeatures.contains(feature) || 
            	(getHome().getInstalledFeatures().contains(feature) && installedBySameDist))
            {
            	featureSelected = true;
            }
            
        	// Component infos are updated before the feature status, so the superseding and
        	// replacing logic below sees the current component list.
        	updateCompInfos(finfo, feature.getComponentReferences(), compMap.get(feature), otherInstalledComponentInfos, session, dynamic, featureSelected);
            
            if (featureSelected)
            {
                if (feature.isSuperseded())
                {
                    // For a feature superseding, its ComponentInfo list needs to be synchronized with the installed superseding
                    // feature.  This is so we do not forget any components that belong to the superseding feature that are not
                    // being re-installed.
                    if (!finfo.getStatus().isInstalled())
                    {
                        finfo.setStatus(Status.upgraded);
                        String currentVersion = feature.getSuperseded().getVersion();
                        String originalVersion = finfo.getVersion();
                        if (!finfo.isOriginalVersionSet())
                            finfo.setOriginalVersion(originalVersion);
                        finfo.setVersion(currentVersion);
                        SessionInfo upgradeSession = session.copy();
                        upgradeSession.setAction(SessionAction.upgrade);
                        upgradeSession.setVersion(currentVersion);
                        upgradeSession.setPreviousVersion(originalVersion);
                        finfo.addSession(upgradeSession);
                        
                        List<FeatureInfo> existingFeatures = getHome().getRegistryHelper().getFeatureInfos(otherInstalledFeatureInfos, feature.getName(), currentVersion, false);
                        FeatureInfo supersedingFeature = null;
                        for (FeatureInfo existingFeature : existingFeatures)
                        {
                            Status status = existingFeature.getStatus();
                            if (status.isInstalled() && !status.isUpgraded())
                            {
                                supersedingFeature = existingFeature;
                                break;
                            }
                        }
                        if (supersedingFeature == null)
                        {
                            // If no installed, non-upgraded entry exists, the first matching entry
                            // is used. If there is none at all, this is an error.
                            if (existingFeatures.isEmpty())
                                throw new GdrException("Unable to locate superseding feature set info entry in registry for " + finfo);
                            supersedingFeature = existingFeatures.iterator().next();
                        }
                        List<ComponentInfo> supersedingComponentInfos = supersedingFeature.getComponents();
                        List<ComponentInfo> currentComponentInfos = finfo.getComponents();
                        // The components that the superseding entry has but this feature lacks are
                        // copied over. As written, this removes from the list returned by the
                        // superseding info itself.
                        for (ComponentInfo currentComponentInfo : currentComponentInfos)
                        {
                            supersedingComponentInfos.remove(currentComponentInfo);
                        }
                        if (!supersedingComponentInfos.isEmpty())
                            for (ComponentInfo ci : supersedingComponentInfos)
                                finfo.addComponent(ci);
                    }
                }
                else if (!finfo.getStatus().isInstalled())
                {
                    finfo.setStatus(Status.installed);
                    finfo.addSession(session);
                }
                
            	/* For each FeatureSet that this feature replaces, we must transfer
            	 * the component information over to this feature, then gut the old
            	 * features information. Additional transfering needs to occur between
            	 * the component infos. 
            	 */ 
                Collection<FeatureSet> replaces = feature.getReplaces();
            	if (replaces != null && !replaces.isEmpty())
            	{
            		for (FeatureSet replaced : replaces)
            		{
            		    List<FeatureInfo> replacedFeatures = getHome().getRegistryHelper().getFeatureInfos(otherInstalledFeatureInfos, replaced.getName(), replaced.getVersion(), false);
            		    if (replacedFeatures != null && !replacedFeatures.isEmpty())
            		    {
            		        for (FeatureInfo replacedFeature : replacedFeatures)
            		        {
                    			replacedFeature.setStatus(Status.upgraded);
                    			replacedFeature.setSingleton(feature.isSingleton());
                    			String currentVersion = feature.getVersion();
                                String originalVersion = replacedFeature.getVersion();
                    			if (!replacedFeature.isOriginalVersionSet())
                                    replacedFeature.setOriginalVersion(originalVersion);
                                replacedFeature.setVersion(currentVersion);
                    			SessionInfo upgradeSession = session.copy();
                                upgradeSession.setAction(SessionAction.upgrade);
                                upgradeSession.setVersion(currentVersion);
                                upgradeSession.setPreviousVersion(originalVersion);
                    			replacedFeature.addSession(upgradeSession);

                    			List<ComponentInfo> replacedComponentInfos = replacedFeature.getComponents();
                    			List<ComponentInfo> currentComponentInfos = finfo.getComponents();
                    			Collection<Component> removedComponents = feature.getRemovedComponents();
                    			// Every component of the replaced feature is taken out of this
                    			// feature's list, so afterwards the replaced feature holds the
                    			// union and no component is listed twice.
                    			for (ComponentInfo replacedComponentInfo : replacedComponentInfos)
                    			{
                    				currentComponentInfos.remove(replacedComponentInfo);

                                    /* If this is a full replacement of the feature set, we need to mark all these components
                                     * as removed.
                                     */
                    				if (removedComponents != null && !removedComponents.isEmpty())
                    				{
                                        String name = replacedComponentInfo.getName();
                                        String version = replacedComponentInfo.getVersion();
                                        for (Component removedComponent : removedComponents)
                                        {
                                           	if (name.equals(removedComponent.getName()) &&
                                          		version.equals(removedComponent.getVersion()))
                           					{
                           						// Matching removed replaces component.  Also update the targets.
                           						replacedComponentInfo.setStatus(Status.notinstalled);
                           		                SessionInfo deinstallSession = session.copy();
                           		                deinstallSession.setAction(SessionAction.deinstall);
                           						replacedComponentInfo.addSession(deinstallSession);
                           						List<TargetInfo> replacedTargets = replacedComponentInfo.getTargets();
                           						for (TargetInfo replacedTarget : replacedTargets)
                           						{
                           							replacedTarget.setStatus(Status.notinstalled);
                           							replacedTarget.addSession(deinstallSession);
                           						}
                           					}
                                        }
                    				}
                    			}

                                // What is left of this feature's components is appended to the
                                // replaced feature's list.
                                if (!currentComponentInfos.isEmpty())
                                    for (ComponentInfo ci : currentComponentInfos)
                                        replacedFeature.addComponent(ci);
            		        }
                        }
            		}
            	}
            }
            else if (finfo.getStatus() != Status.notinstalled)
            {
                // The feature was not selected, so mark it as not installed.
                finfo.setStatus(Status.notinstalled);
            }
        }
        
        // Process the dependencies of any features that have been replaced, adding or marking the needed dependencies.
        for (FeatureSet feature : compMap.keySet())
        {
            // This pass runs after all feature infos exist, so the dependency infos it copies from
            // dinfo are already there.
            if (feature.hasReplaces() && feature.hasReplacesDependencies())
            {
                for (DistributionInfo distributionInfo : distributionInfos)
                {
                    List<FeatureInfo> replacedFeatures = getHome().getRegistryHelper().getFeatureInfos(distributionInfo.getFeatures(),
                                                                                                       feature.getName(), feature.getVersion(), false);
                    
                    if (replacedFeatures != null && !replacedFeatures.isEmpty())
                    {
                        for (FeatureSet replacesDependency : feature.getReplacesDependencies())
                        {
                            FeatureInfo replacesDepInfo = getHome().getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(),
                                                                                                        replacesDependency.getName(), replacesDependency.getVersion());
                            if (replacesDepInfo == null)
                            {
                                FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(dinfo.getFeatures(),
                                                                                                 replacesDependency.getName(), replacesDependency.getVersion());
                                // Copy the dependency feature info from the new distribution to the old distribution so it will retain
                                // its dynamic features and components.
                            	finfo = finfo.copy();
                                finfo.setDynamic(true);
                                for (ComponentInfo componentInfo : finfo.getComponents())
                                    componentInfo.setDynamic(true);
                                distributionInfo.addFeature(finfo);
                            }
                            else
                            {
                                if (!replacesDepInfo.getStatus().isInstalled())
                                {
                                    replacesDepInfo.setStatus(Status.installed);
                                    replacesDepInfo.addSession(session);
                                }
                            }
                        }
                    }
                }
            }
            /* Even though a superseded feature is not selected for install, it's dynamic dependencies must
             * reference the installed set of superseding feature sets.
             */
            else if (feature.isSuperseded() && feature.hasSupersedingDependencies())
            {
                for (FeatureSet superDep : feature.getSupersedingDependencies())
                {
                	FeatureInfo currentDistFtrInfo = getHome().getRegistryHelper().getFeatureInfo(dinfo.getFeatures(), superDep.getName(), superDep.getVersion());
                	// Order of lookup: this distribution first, then a copy from the first other
                	// distribution that has the dependency, and only then a new dynamic entry.
                	if (currentDistFtrInfo == null)
                	{
                        // We need to find the installed superseding feature from a previous install that we replaced.
                        // Then copy the dependency feature info from it to this registry so we don't lose it.
    	                for (DistributionInfo distributionInfo : distributionInfos)
    	                {
    	                	FeatureInfo otherDistFtrInfo = getHome().getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(), superDep.getName(), superDep.getVersion());
    		                if (otherDistFtrInfo != null)
    		                {
    		                	currentDistFtrInfo = otherDistFtrInfo.copy();
    		                    currentDistFtrInfo.setDynamic(true);
    		                    for (ComponentInfo componentInfo : currentDistFtrInfo.getComponents())
    		                        componentInfo.setDynamic(true);
    		                    dinfo.addFeature(currentDistFtrInfo);
    		                	break;
    		                }
    	                }
                	}
	                
	                if (currentDistFtrInfo == null)
	                {
                        currentDistFtrInfo = dinfo.addFeature(superDep);
                        currentDistFtrInfo.setStatus(Status.installed);
                        currentDistFtrInfo.addSession(session);
                        currentDistFtrInfo.setDynamic(true);
	                }
	                else
	                {
	                    if (!currentDistFtrInfo.getStatus().isInstalled())
	                    {
	                    	currentDistFtrInfo.setStatus(Status.installed);
	                    	currentDistFtrInfo.addSession(session);
	                    }
	                }
                }
            }
	    }

		// Try to persist the session's federated homes to the registry.
		try
		{
			// Runs after all feature and component updates. Failures are reported as a
			// GdrException.
			getHome().getRegistryHelper().persistSessionFederatedHomes(registry, getHome());
		}
		catch (IOException e)
		{
			throw new GdrException("Failed to persist this session's federated homes.", e);
		}
    }
    
    /**
     * Updates the component infos of one feature info. Lookup is by original version, so
     * components that were upgraded are still found. Selected components become installed or
     * upgraded; unselected ones are marked notinstalled.
     */
    protected void updateCompInfos(FeatureInfo finfo, List<ComponentReference> compRefs, Collection<Component> components,
                                   Collection<ComponentInfo> otherInstalledComponentInfos, SessionInfo session, boolean dynamic, boolean featureSelected)
    {
        List<ComponentInfo> cinfos = finfo.getComponents();
        for (ComponentReference compRef : compRefs)
        {
            Component component = ComponentHelper.getInstance().getComponent(components, compRef);
            
            ComponentInfo cinfo = getHome().getRegistryHelper().getComponentInfo(cinfos, compRef.getName(), compRef.getOriginalVersion(),
                                                                          true);
            
            if (cinfo == null)
            {
                // If the Component does not already exist, it will be added.
                cinfo = new ComponentInfo(getHome().getClassLoader(), compRef.getName(), compRef.getVersion(), component != null ? component.getPatchLevel() : null);
                if (dynamic)
                    cinfo.setDynamic(true);
                finfo.addComponent(cinfo);
            }

            if (component != null && component.isSingleton())
                cinfo.setSingleton(true);

            if (featureSelected && component != null)
            {
                // Determine the actual status of the component, considering things like replacing components, etc.
                if (component.isSuperseded())
                {
                    if (!cinfo.getStatus().isInstalled())
                    {
                        // A component superseding takes all the targets of it's superseding component and updates this component in process.
                        cinfo.setStatus(Status.upgraded);
                        String currentVersion = component.getSuperseded().getVersion();
                        String originalVersion = cinfo.getVersion();
                        if (!cinfo.isOriginalVersionSet())
                            cinfo.setOriginalVersion(originalVersion);
                        cinfo.setVersion(currentVersion);
                        String patchLevel = component.getSuperseded().getPatchLevel();
                        cinfo.setPatchLevel(patchLevel);
                        SessionInfo upgradeSession = session.copy();
                        upgradeSession.setAction(SessionAction.upgrade);
                        upgradeSession.setVersion(currentVersion);
                        upgradeSession.setPreviousVersion(originalVersion);
                        // The previous patch level is recorded only when the version does not
                        // change, meaning the upgrade is a patch-level change alone.
                        if (originalVersion.equals(currentVersion))
                            upgradeSession.setPreviousPatchLevel(component.getPatchLevel());
                        upgradeSession.setPatchLevel(patchLevel);
                        cinfo.addSession(upgradeSession);
                        ComponentInfo supersedingComponent = getHome().getRegistryHelper().getComponentInfo(otherInstalledComponentInfos,
                                                                                                            compRef.getName(), currentVersion, false);
                        // Assumes the superseding component info exists among the other
                        // distributions. If it is missing, this throws a NullPointerException.
                        cinfo.setTargets(supersedingComponent.getTargets());
                    }
                }
                else if (!component.isOmitted())
                {
                    // Omitted components from shiphomes should be ignored by GDR.
                    if (!cinfo.getStatus().isInstalled())
                    {
                        cinfo.setStatus(Status.installed);
                        cinfo.addSession(session);
                    }
                
                    // Add the component's targets to the ComponentInfo
                    // or update the targets to installed if they already exist.
                    Collection<ComponentTarget> targets = component.getComponentTargets();
                    if (targets != null && !targets.isEmpty())
                    {
                        List<TargetInfo> tinfos = cinfo.getTargets();
                        for (ComponentTarget target : targets)
                        {
                            TargetInfo tinfo = getHome().getRegistryHelper().getTargetInfo(tinfos, target.getReferenceQualifier());
                            if (tinfo == null)
                            {
                        		tinfo = new TargetInfo(getHome().getClassLoader(), target);
                                cinfo.addTarget(tinfo);
                            }
                            if (!tinfo.getStatus().isInstalled())
                            {
                                tinfo.setStatus(Status.installed);
                                tinfo.addSession(session);
                            }
                        }
                    }
                }
                
                // The current component replaces some components, so mark the replaced component infos
                // as upgraded to this component so the registry does not think both the old and new
                // component are installed.
                Collection<Component> replaces = component.getReplaces();
                if (replaces != null && !replaces.isEmpty())
                {
                	for (Component replaced : replaces)
                	{
                		List<ComponentInfo> replacedComponents = getHome().getRegistryHelper().getComponentInfos(otherInstalledComponentInfos,
                                                                                                                  replaced.getName(), replaced.getVersion(), false);
                        if (replacedComponents != null && !replacedComponents.isEmpty())
                        {
                            for (ComponentInfo replacedComponent : replacedComponents)
                            {
                                replacedComponent.setStatus(Status.upgraded);
                                replacedComponent.setSingleton(component.isSingleton());
                                String currentVersion = component.getVersion();
                                String originalVersion = replacedComponent.getVersion();
                                if (!replacedComponent.isOriginalVersionSet())
                                    replacedComponent.setOriginalVersion(originalVersion);
                                replacedComponent.setVersion(currentVersion);
                                replacedComponent.setPatchLevel(component.getPatchLevel());
                                SessionInfo upgradeSession = session.copy();
                                upgradeSession.setAction(SessionAction.upgrade);
                                upgradeSession.setVersion(currentVersion);
                                upgradeSession.setPreviousVersion(originalVersion);
                                if (originalVersion.equals(currentVersion))
                                    upgradeSession.setPreviousPatchLevel(replaced.getPatchLevel());
                                upgradeSession.setPatchLevel(component.getPatchLevel());
                                replacedComponent.addSession(upgradeSession);
                                // Replaced components take over the new component's target list,
                                // so both infos report the same targets.
                                replacedComponent.setTargets(cinfo.getTargets());
                            }
                        }
                	}
                }
            }
            else if (!cinfo.getStatus().isNotInstalled())
            {
                cinfo.setStatus(Status.notinstalled);
            }
        }
        
    }
    
    public void addExtraFilesToDeInstallInfo(String name, String version, Collection<Path> files, boolean isFeature) throws GdrException
    {
        isInstallationStarted();
        DeInstallInfoHelper.getInstance().addExtraFilesToDeInstallInfo(getDeInstallInfo(), name, version, files, isFeature, getHome().getHomePath());
    }

    /**
     * <p>Record the patches of the installed components in the registry.  In order to do so, we must still
     * have the pre-registry file after having completed the install.
     * @throws GdrException 
     */
    public boolean installPatches() throws GdrException
    {
        final Path registryFile = getHome().getRegistryFilePath();
        final Path preRegistryPath = getPreRegistryFilePath();
        try
        {
            if (!Files.exists(preRegistryPath))
            {
                final GdrException ex = new GdrException("The pre-registry does not exist.");
                _log.throwing(CommonInstaller.class.getName(), "installPatches", ex);
                throw ex;
            }

            long preRegistryLength = Files.size(preRegistryPath);
            // Lock order: the registry first, then the pre-registry, as in completeInstall.
            Registry registry = getLockedRegistry();
            if (!NioFileLockService.getFileLock(preRegistryPath))
            {
                final GdrException ex = new GdrException("Unable to obtain lock on pre-registry.");
                _log.throwing(CommonInstaller.class.getName(), "installPatches", ex);
                throw ex;
            }
            registry.setSessions(_registrySession.getId());
            updateRegistryForPatches(registry, _registrySession);
            unlockRegistry();

            if (_preRegistryLength > -1 && _preRegistryLength == preRegistryLength)
            {
                FileChannel fc = NioFileLockService.getFileChannel(preRegistryPath);
                fc.truncate(0L);
                NioFileLockService.releaseFileLock(preRegistryPath);
                Files.delete(preRegistryPath);
            }
            else
            {
                NioFileLockService.releaseFileLock(preRegistryPath);
            }

            // The registry file lock is released again after unlockRegistry above. The outcome
            // depends on how NioFileLockService handles a lock that is already released.
            NioFileLockService.releaseFileLock(registryFile);
        }
        catch (final IOException e)
        {
            throw new GdrException(e);
        }
        catch (final DataHandlerException e)
        {
            throw new GdrException(e);
        }
        
        _installationStarted = false;
        _registrySession = null;

        return true;
    }

    /**
     * Applies meta-data patches located within the Gdr meta-data home, or within the override directory if one is set.
     */
    protected void applyMetadataPatch()
    {
    	// A non-empty override directory replaces the default patches directory under the GDR
    	// metadata home. A missing directory means nothing is applied.
    	String overridePatchesDir = getInstallationSession().getServiceHolder().getVariableResolverService().get("METADATA_PATCH_DIR_OVERRIDE");
    	Path patchesDir;
    	if (overridePatchesDir != null && !overridePatchesDir.isEmpty())
    		patchesDir = NioHelper.getInstance().getPath(overridePatchesDir);
    	else
    		patchesDir = getMetaDataHome().getGdrMetaDataHomePath().resolve("patches");

    	if (Files.isDirectory(patchesDir))
    	{
    		try (final DirectoryStream<Path> patchDirs = Files.newDirectoryStream(patchesDir))
    		{
    			final PatchFactory factory = BasePatchFactory.instance();
    			for (final Path patchDir : patchDirs)
    			{
    				_log.info("Attempting to apply metadata patch located in: " + patchDir);
    		    	// Each patch is tried on its own. A failure is logged and the loop moves on to
    		    	// the next patch, so the installation is never failed by this step.
    		    	try
    		    	{
    		    		final String oraHome = getHome().getHomePath().toString();
    		    		Patch metadataPatch = factory.createPatch(patchDir.toString());
    		    		if (metadataPatch != null)
    		    		{
    		    			_log.info("Patch " + metadataPatch.getPatchId() + " will be applied to home: " + oraHome);
    			    		// If the patch does not contain any components, we need to add some fake one.
    			    		List<PatchInventory.Component> patchComps = metadataPatch.getComponents();
    			            if (patchComps == null || patchComps.isEmpty())
    			            {
    			            	// Uses the first post-processed component as the patch's
    			            	// component. If no component was installed, next() throws
    			            	// NoSuchElementException, which the catch below logs as a failed
    			            	// patch.
    			            	Component randomComponent = getPostProcessComponents().iterator().next();
    			            	patchComps = new ArrayList<PatchInventory.Component>();
    				            patchComps.add(new HomeOperationsImpl.ComponentWrapper(HomeOperationsFactory.getInstance().getComponentInfo(randomComponent.getName(), randomComponent.getVersion(), randomComponent.getPatchLevel())));
    				            metadataPatch = new PatchWrapper(metadataPatch, patchComps);
    			            }
    			            factory.getPatchFastInstallInstance().apply(oraHome, metadataPatch);
 		    			}
    			    	else
    			    		_log.warning("Unable to load meta-data patch from: " + patchDir);
    		    	}
    		    	catch (final Exception e)
    		    	{
    		    		_log.log(Level.WARNING, "Failed to apply meta-data patch: " + patchDir, e);
    		    		// If we are unable to install the patch, just continue installation.
    		    	}
    			}
    		}
    		catch (final IOException e)
    		{
            	_log.log(Level.WARNING, "Failed to create directory stream from directory: " + patchesDir, e);
    		}
    	} 
    }
    
    protected void unlockRegistry() throws IOException, DataHandlerException, GdrException
    {
        getHome().unlockRegistry();
    }
    
    protected Registry getLockedRegistry() throws IOException, DataHandlerException, GdrException
    {
        return getHome().lockRegistry();
    }

    protected void updateRegistryForPatches(Registry registry, SessionInfo session) throws GdrException
    {
        updateRegistryForPatches(registry, session, getDistribution(), getComponentsMap());
    }

    protected void updateRegistryForPatches(Registry registry, SessionInfo session, Distribution distribution, Map<FeatureSet, Collection<Component>> compMap) throws GdrException
    {
        if (distribution == null)
            throw new GdrException("The distribution provided was null.");

        DistributionInfo dinfo = getHome().getRegistryHelper().getDistributionInfo(registry, distribution.getName(), distribution.getVersion());
        
        if (dinfo != null)
        {
        	List<FeatureInfo> finfos = dinfo.getFeatures();
	        for (FeatureSet feature : compMap.keySet())
	        {
	            FeatureInfo finfo = getHome().getRegistryHelper().getFeatureInfo(finfos, feature.getName(), feature.getVersion());
	            if (null != finfo && finfo.getStatus().isInstalled())
	            {    
		            List<ComponentReference> compRefs = feature.getComponentReferences();
		            List<ComponentInfo> cinfos = finfo.getComponents();
		            Collection<Component> components = compMap.get(feature);
	
		            for (ComponentReference compRef : compRefs)
		            {
		                ComponentInfo cinfo = getHome().getRegistryHelper().getComponentInfo(cinfos, compRef.getName(), compRef.getVersion());
	                    Component component = ComponentHelper.getInstance().getComponent(components, compRef);
	                    // Assumes that every component reference has a component info. If one is
	                    // missing, cinfo is null and this throws a NullPointerException.
	                    if (null != component && cinfo.getStatus().isInstalled())
	                    {
	                        List<PatchInfo> pinfos = cinfo.getPatches();
	                        Set<com.oracle.cie.gdr.dao.pch.Patch> patches;

                            try
                            {
                                // All patches of the metadata home are loaded again for each
                                // matching component, and every one is recorded against that
                                // component.
                                patches = PatchHelper.getInstance().getPatches(getMetaDataHomeDir());
                            }
                            catch (final Exception e)
							{
                                GdrException ex = new GdrException("An error ocurred when retrieving patches.");
                                _log.throwing(CommonInstaller.class.getName(), "updateRegistryForPatches", ex);
                                throw ex;
							}

                            for (com.oracle.cie.gdr.dao.pch.Patch patch : patches)
	                        {
		                        PatchInfo pinfo = getHome().getRegistryHelper().getPatchInfo(pinfos, patch.getPatchId());
		                        // Patches that are already recorded are skipped, so running this
		                        // again does not add duplicates.
		                        if (null == pinfo)
		                        {
		                            pinfo = new PatchInfo(getHome().getClassLoader(), patch.getPatchId());
		                            pinfo.setStatus(Status.installed);
		                            pinfo.addSession(session);
		                            cinfo.addPatch(pinfo);
		                        }
	                        }
	                    }
		            }
	            }
	        }
    	}
    }
}
