package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.OPatchAutoOptionsException;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionManager;
import com.oracle.glcm.patch.auto.action.PatchActionManagerImpl;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * Manager and loader of {@link ProductSupport} plugins. A plugin can be used to provide one or more {@link ProductType} implementations,
 * and implementations of the patching workflow for each of the applicable product types.
 *
 * @see ProductSupport
 * @see ProductType
 */
public class ProductSupportManager {

    /**
     * The default product support plugin ID.
     */
    public static final String DEFAULT_PRODUCT_SUPPORT_TYPE = "default";

    /**
     * The set of {@link ProductSupport} plugins that are loaded by this manager.
     */
    private Set<ProductSupport> _productSupport = loadProductSupport();
    /**
     * Set as a side effect of loadProductSupport during field initialization, so it is already
     * assigned when the constructor body runs; a later assignment in an initializer would
     * overwrite it.
     */
    private ProductSupport _defaultProductSupport;
    /**
     * Static and lazily built, so every manager shares one default product type instance; the lazy
     * check is not synchronized.
     */
    private static ProductType _defaultProductType;

    /**
     * Stays null until getOptions is called; initialize, updateProductOptions and loadPatchActions
     * pass this field directly, so callers must call getOptions first or plugins receive null.
     */
    private OPatchAutoOptions _options;

    /**
     * Null until initialize or loadPatchActions runs; updatePatchActionOptions dereferences it
     * without a check.
     */
    private PatchActionManager _patchActionManager;

    /**
     * Gets a new instance of a product support manager with all the plugins loaded.
     *
     * @return the product support manager.
     * @throws OPatchAutoException if an error occurs while loading the plugins.
     */
    public static ProductSupportManager getInstance()
            throws OPatchAutoException {
        // Each call builds a new manager and reloads every plugin, so the result should be kept
        // rather than fetched repeatedly.
        return new ProductSupportManager();
    }

    /**
     * The plugin set is filled by the field initializer before this body runs, which is why
     * bundles can be registered from it here.
     */
    protected ProductSupportManager() throws OPatchAutoException {
        loadResourceBundles();
    }

    /**
     * Loads the {@link ProductSupport} plugins using the {@link ServiceLoader} mechanism.
     *
     * @return the set of loaded plugins.
     * @throws OPatchAutoException if an error occurs while loading the plugins.
     * @throws IllegalStateException if the default product support was not found and is not optional.
     */
    protected Set<ProductSupport> loadProductSupport() throws OPatchAutoException {
        // Plugins are discovered through the plugin class loader, not the context loader, so only
        // classes visible to that loader are found.
        ServiceLoader<ProductSupport> loader = ServiceLoader.load
                (ProductSupport.class, OPatchAutoHelper.getPluginClassLoader());

        // Insertion order is kept so every later loop visits plugins in discovery order;
        // first-match lookups depend on this order.
        Set<ProductSupport> productSupports = new LinkedHashSet<ProductSupport>();
        for (ProductSupport productSupport : loader) {
            productSupports.add(productSupport);
            // If several plugins report the id "default", the last one found wins; the match is
            // case-sensitive here, unlike getProductSupport(String).
            if (DEFAULT_PRODUCT_SUPPORT_TYPE.equals(productSupport.getId())) {
                _defaultProductSupport = productSupport;
            }
        }
        if (_defaultProductSupport == null) {
            // The check can be skipped by setting this system property to true, in which case
            // getDefaultProductSupport returns null.
            if (!Boolean.getBoolean("ProductSupportManager.default.product.support.optional")) {
                throw new IllegalStateException(OPatchAutoHelper.getPublishedMessage("68092"));
            }
        }

        // Classpaths are added only after discovery ends, so they never affect which plugins this
        // loader run finds.
        for (ProductSupport productSupport : productSupports) {
            OPatchAutoHelper.getInstance().updatePluginClassLoader(productSupport.getAdditionalClasspath());
        }

        return productSupports;
    }

    /**
     * Loads the resource bundles registered by the plugins.
     *
     * @throws OPatchAutoException if a resource bundle could not be loaded.
     */
    protected void loadResourceBundles() throws OPatchAutoException {
        // Runs during construction, so it must not rely on options or the patch action manager,
        // which are still null.
        for (ProductSupport productSupport : getProductSupport()) {
            Set<String> resourceBundles = productSupport.getResourceBundles();
            if (resourceBundles != null) {
                for (String resourceBundle : resourceBundles) {
                    // Every bundle goes under the shared "opatchauto" name; a null set from a
                    // plugin is skipped.
                    ResourceBundleManager.manageBundle("opatchauto",
                            resourceBundle, OPatchAutoHelper.getPluginClassLoader());
                }
            }
        }
    }

    /**
     * Loads the patch action classes registered by the plugins and creates a patch action manager for a given command line operation.
     *
     * @param command the command line operation.
     * @return the patch action manager containing the patch action classes.
     * @throws OPatchAutoException if an error occurs creating the patch action manager.
     */
    protected PatchActionManager loadPatchActions(OPatchAutoCommand command) throws OPatchAutoException {
        // A linked set drops a class returned by more than one plugin and keeps the first plugin's
        // order.
        Set<Class<? extends PatchAction>> patchActionClasses = new LinkedHashSet<Class<? extends PatchAction>>();
        for (ProductSupport productSupport : getProductSupport()) {
            Set<Class<? extends PatchAction>> productClasses = productSupport.getPatchActions(command, _options);
            if (productClasses != null) {
                patchActionClasses.addAll(productClasses);
            }
        }

        // Replaces any earlier manager, so actions from a previous command are discarded.
        _patchActionManager = new PatchActionManagerImpl(patchActionClasses);

        return _patchActionManager;
    }

    /**
     * Gets the product support plugins that are loaded by this manager
     *
     * @return the set of all plugins successfully loaded by this manager.
     */
    public Set<ProductSupport> getProductSupport() {
        // Read-only view of the live set, not a copy; callers cannot add or remove plugins.
        return Collections.unmodifiableSet(_productSupport);
    }

    /**
     * Gets the product types that are registered by the loaded plugins.
     *
     * @param supportType the support type ({@link SupportType#home} or {@link SupportType#instance}).
     * @return the set of all product types matching the support type.
     */
    public Set<ProductType> getProductSupportTypes(SupportType supportType) {
        Set<ProductType> types = new LinkedHashSet<ProductType>();
        for (ProductSupport support : getProductSupport()) {
            // A plugin returning null from getTypes would cause a NullPointerException here.
            for (ProductType type : support.getTypes()) {
                if (supportType == type.getSupportType()) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * Gets the product support plugin that registered the given product type.
     *
     * @param type the product type.
     * @return the product support plugin that registered the product type, or {@code null} if none was found.
     */
    public ProductSupport getProductSupportForProductType(String type) {
        for (ProductSupport support : getProductSupport()) {
            for (ProductType productType : support.getTypes()) {
                // The first match in plugin order wins, ignoring case; a null type argument never
                // matches, and null is returned.
                if (productType.getType().equalsIgnoreCase(type)) {
                    return support;
                }
            }
        }
        return null;
    }

    /**
     * Gets the plugin with the given {@link ProductSupport#getId() id}.
     *
     * @param id the plugin ID.
     * @return the plugin with the matching ID, or {@code null} if none was found.
     */
    public ProductSupport getProductSupport(String id) {
        for (ProductSupport support : getProductSupport()) {
            // Ignores case, so "Default" finds the default plugin, while the loader's default
            // detection does not ignore case.
            if (support.getId().equalsIgnoreCase(id)) {
                return support;
            }
        }
        return null;
    }

    /**
     * Gets the default product support plugin. This is the plugin with ID {@link #DEFAULT_PRODUCT_SUPPORT_TYPE}.
     *
     * @return the default product support, or {@code null} if none was loaded.
     */
    public ProductSupport getDefaultProductSupport() {
        return _defaultProductSupport;
    }

    /**
     * Gets the IDs of all product support plugins.
     *
     * @return the plugin IDs.
     */
    public Set<String> getProductIds() {
        Set<String> types = new LinkedHashSet<String>();
        for (ProductSupport support : getProductSupport()) {
            // Ids that differ only by case remain separate entries here.
            types.add(support.getId());
        }
        return types;
    }

    /**
     * Gets all options exposed by the loaded {@link ProductSupport} plugins.
     *
     * @return the product options.
     * @throws OPatchAutoException if an error occurs while loading the options.
     */
    public OPatchAutoOptions getOptions() throws OPatchAutoException {
        // Created once and then reused, so later calls skip reloading product options.
        if (_options == null) {
            _options = OPatchAutoOptions.getInstance();
            _options.loadProductOptions(this);
        }
        return _options;
    }

    /**
     * Gets the patch action manager loaded and initialized for a given command.
     *
     * @return the patch action manager.
     */
    public PatchActionManager getPatchActionManager() {
        return _patchActionManager;
    }

    /**
     * Update product options for patch actions.
     *
     * @param goals the prerequisite goals for product options update.
     * @throws OPatchAutoException if an error occurs while updating the options.
     */
    public void updatePatchActionOptions(Set<Goal> goals) throws OPatchAutoException{
        if (goals == null || goals.isEmpty()) {
            return;
        }
        for (Goal goal : goals) {
            // Throws a NullPointerException if no patch action manager has been loaded yet.
            List<PatchAction> patchActions = getPatchActionManager().getPatchActions(goal);
            if (patchActions == null) {
                continue;
            }
            for (PatchAction patchAction : patchActions) {
                // Every action gets the full goal set, not only the goal it was registered under.
                patchAction.updateOptions(getOptions(), goals);
            }
        }
    }

    /**
     * Passes the field directly, so it must run after getOptions has created the options.
     */
    public void updateProductOptions() throws OPatchAutoException{
        for (ProductSupport productSupport : getProductSupport()) {
            productSupport.updateOptions(_options);
        }
    }


    /**
     * Initialize product environment once the corresponding command option is validated.
     *
     * @param command the command line operation.
     * @throws OPatchAutoException if an error occurs while initializing.
     */
    public void initialize(OPatchAutoCommand command) throws OPatchAutoException {
        for (ProductSupport productSupport : getProductSupport()) {
            // All plugins are initialized before patch actions are gathered, so getPatchActions
            // sees initialized plugins.
            productSupport.initialize(command, _options);
        }
        loadPatchActions(command);
    }

    /**
     * Gets the plugins with their corresponding version numbers. The key is the plugin ID,
     * and the value is the version number.
     *
     * @return the plugin versions.
     */
    public Map<String, String> getPluginVersions() {
        Map<String, String> versions = new LinkedHashMap<String, String>();
        for (ProductSupport productSupport : getProductSupport()) {
            Map<String, String> vers = productSupport.getPluginVersions();
            if (vers != null) {
                // When two plugins report the same key, the later plugin's version overwrites the
                // earlier one.
                versions.putAll(vers);
            }
        }
        return versions;
    }

    /**
     * Called at the end of every command line operation to clean up any state information in the {@link ProductSupport} plugins.
     *
     * @param command the command line operation.
     * @param isSuccessful {@code true} if the operation was successful, {@code false} if there was an error.
     */
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        for (ProductSupport productSupport : getProductSupport()) {
            productSupport.closeSession(command, isSuccessful);
        }
    }

    /**
     * Gets the product support plugin that supports home cloning for a given source home and target host.
     *
     * @param patchTarget the source patch target and destination host.
     * @return the product support plugin that supports cloning this target, or {@code null} if none does.
     * @throws OPatchAutoException if more than one plugin supports cloning this target.
     */
    public ProductSupport getHomeCloningProductSupport(PatchTarget patchTarget)
        throws OPatchAutoException{
        ProductSupport productSupport = null;
        for (ProductSupport ps : getProductSupport()) {
            if (ps.isHomeCloningSupported(patchTarget)) {
                // Exactly one plugin may claim a target; a second claim throws, naming both plugin
                // ids.
                if (productSupport != null) {
                    throw new OPatchAutoException("68093", patchTarget.getHome(), productSupport.getId(), ps.getId());
                } else {
                    productSupport = ps;
                }
            }
        }
        return productSupport;
    }

    /**
     * Gets whether the default topology generation is disabled or not.
     *
     * @return {@code true} if default topology generation is disabled, {@code false} otherwise.
     * @throws OPatchAutoException if an error occurs while trying to determine whether default topology generation is disabled.
     */
    public boolean isDefaultTopologyDisabled() throws OPatchAutoException {
        for (ProductSupport productSupport : getProductSupport()) {
            // One plugin returning true is enough to disable the default topology for everyone.
            if (productSupport.isDefaultTopologyDisable(getOptions())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the set of any externally supported patchtypes by all product support plugins.
     *
     * @return a set of all product types that are patched externally.
     */
    public Set<ProductType> getExternalOPatchAutoProductTypes() {
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        // Iterates the field directly; it holds the same contents as getProductSupport().
        for (ProductSupport productSupport : _productSupport) {
            Set<ProductType> types = productSupport.getExternalOPatchAutoProductTypes();
            if (types != null) {
                productTypes.addAll(types);
            }
        }
        return productTypes;
    }


    /**
     * Gets the default product type: marker files, support type and optionality.
     * Depending on the implementation of a product type, the marker file paths can either be relative to an HOME, or relative to an instance.
     *
     * @return the default product type.
     */
    public static ProductType getDefaultProductType() {
        if (_defaultProductType == null) {
            // The final true means one marker file is enough; with the two default markers, a home
            // needs either registry.xml or comps.xml.
            _defaultProductType = new ProductTypeImpl(
                DEFAULT_PRODUCT_SUPPORT_TYPE, SupportType.home, getDefaultProductTypeMarkerFilePaths(), true) {

                @Override
                public boolean isSupportedHome(Home home) throws OPatchAutoException {
                    // Never returns false: an unsupported home throws, with a remote-host message
                    // or a local one.
                    boolean supported = super.isSupportedHome(home);
                    if (!supported) {
                        if (home.getHost().isRemote()) {
                            throw new OPatchAutoException("68094", home.getHost().getHost(), home.getLocation());
                        } else {
                            throw new OPatchAutoException("68095", home.getLocation());
                        }
                    }
                    return true;
                }
            };
        }
        return _defaultProductType;
    }

    private static Set<String> getDefaultProductTypeMarkerFilePaths() {
        // Paths are relative to the home location that isSupportedHome checks against.
        Set<String> markers = new LinkedHashSet<String>();
        markers.add("inventory/registry.xml");
        markers.add("inventory/ContentsXML/comps.xml");
        return markers;
    }

    /**
     * Validates that a patch plan option is valid.
     *
     * @param patchPlan the patch plan name.
     * @throws OPatchAutoException if the patch plan is invalid.
     */
    public void validatePatchPlanName(String patchPlan) throws OPatchAutoException {
        // Null, empty or blank plan names are accepted without any check; the true flag also
        // treats whitespace-only names as empty.
        if (!StringUtil.isNullOrEmpty(patchPlan, true)) {
            for (ProductSupport productSupport : getProductSupport()) {
                Set<String> patchPlans = productSupport.getPatchPlans();
                // Matching is exact and case-sensitive; the first plugin listing the name accepts
                // it.
                if (patchPlans != null && patchPlans.contains(patchPlan)) {
                    return;
                }
            }
            // Reached only when a non-blank name is listed by no plugin.
            throw new OPatchAutoOptionsException("68096", patchPlan);
        }
    }

    /**
     * Lets every plugin perform additional initialization once the patch session has been created.
     *
     * @throws OPatchAutoException if anything is wrong
     */
    public void postPatchSessionInit(PatchSession patchSession) throws OPatchAutoException {
        // A null session is silently ignored rather than rejected.
        if (patchSession != null) {
            for (ProductSupport productSupport : getProductSupport()) {
                productSupport.postPatchSessionInit(patchSession);
            }
        }
    }

    /**
     * validates anything extra about patch session
     *
     * @throws OPatchAutoException if anything is wrong
     */
    public void validatePatchSession(PatchSession patchSession) throws OPatchAutoException {
        if (patchSession != null) {
            for (ProductSupport productSupport : getProductSupport()) {
                productSupport.validatePatchSession(patchSession);
            }
        }
    }

    /**
     * get the unsupported commands of all loaded product support plugins.
     *
     * @return A collection of {@link OPatchAutoCommand} indicating which commands are not supported by the plugins.
     */
    public Set<OPatchAutoCommand> getUnsupportedCommand () {
        // An unordered set; the order of commands in the result is not defined.
        Set<OPatchAutoCommand> unsupportedCommands = new HashSet<OPatchAutoCommand>();
        for (ProductSupport productSupport : getProductSupport()) {
            Set<? extends OPatchAutoCommand> unsupportedCommand = productSupport.getUnsupportedCommand();
            if (unsupportedCommand != null && !unsupportedCommand.isEmpty()) {
                unsupportedCommands.addAll(unsupportedCommand);
            }
        }
        return unsupportedCommands;
    }

}
