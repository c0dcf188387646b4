/*
 * Builds product layer definitions from delimited option strings, names their files and archives,
 * and orders a layer's dependencies. createProductLayersDefinition checks the required arguments
 * and splits the distribution, install-type, dependency and patch strings, using parseNameVersion
 * for each distribution and dependency entry; it returns one ProductLayer wrapped in a
 * ProductLayers. getProductLayerDependencies indexes a ProductLayers set by ProductLayerKey and
 * builds a directed graph from each layer to the layers it depends on, fetching unknown layers
 * through an optional ProductLayersResolver. It then walks the graph depth first from the target
 * layer and returns the keys in the order ProductLayerVisitor saw them. Callers passing no class
 * loader share one lazily created instance, while any other loader gets a new helper.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.dependency.graph.DefaultEdge;
import com.oracle.cie.dependency.graph.DefaultVertex;
import com.oracle.cie.dependency.graph.DirectedGraph;
import com.oracle.cie.dependency.graph.DirectedGraphHelper;
import com.oracle.cie.dependency.graph.VisitorAdaptor;
import com.oracle.cie.gdr.dao.pld.ProductLayer;
import com.oracle.cie.gdr.dao.pld.ProductLayerDependency;
import com.oracle.cie.gdr.dao.pld.ProductLayerDistribution;
import com.oracle.cie.gdr.dao.pld.ProductLayerPatch;
import com.oracle.cie.gdr.dao.pld.ProductLayers;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The ProductLayersDefinitionHelper facilitates parsing a product layer
 * definition file
 * 
 */
public class ProductLayersDefinitionHelper extends GdrHelper<ProductLayers> {
    /**
     * Used to record each GdrException just before it is thrown.
     */
    private static final Logger _log = Logger.getLogger(ProductLayersDefinitionHelper.class.getName());

    /**
     * Also used as the namespace of the element created for each VersionRange in parseNameVersion.
     */
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/shiphome/layers";
    /**
     * Serves as both the root element name and the path returned by getPath, so
     * getRelativeHomePath places files under a directory of this name.
     */
    public static final String PRODUCT_LAYERS = "product-layers";
    public static final String PRODUCT_LAYERS_DIR = "product-layers";

    private static ProductLayersDefinitionHelper _instance;

    /**
     * Get an instance of ProductLayersDefinitionHelper
     * 
     * @return ProductLayersDefinitionHelper
     */
    public static ProductLayersDefinitionHelper getInstance() {
        // Created on the first call with a null class loader; every later call returns the same
        // object.
        if (_instance == null) {
            _instance = new ProductLayersDefinitionHelper(null);
        }
        return _instance;
    }

    /**
     * Get an instance of ProductLayersDefinitionHelper that will use a
     * different ClassLoader for unmarshalling
     * 
     * @param classLoader
     * @return ProductLayersDefinitionHelper
     */
    public static ProductLayersDefinitionHelper getInstance(ClassLoader classLoader) {
        // A null loader falls back to the shared instance; any other loader gets a new helper on
        // every call, and it is never cached.
        if (classLoader == null) return getInstance();
        return new ProductLayersDefinitionHelper(classLoader);
    }

    private ProductLayersDefinitionHelper(ClassLoader classLoader) {
        // ProductLayers.class is the type this helper handles; the loader is null for the shared
        // instance.
        super(ProductLayers.class, classLoader);
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getRootElement() {
        return PRODUCT_LAYERS;
    }

    @Override
    public String getPath() {
        return PRODUCT_LAYERS;
    }

    /**
     * Get a formatted product layers xml file name, made of the formatted
     * layer name and version followed by ".xml"
     * 
     * @param productLayers
     * @return product layers xml file name
     */
    public String getProductLayersXmlFileName(ProductLayer productLayers) {
        return getProductLayersFileName(productLayers.getName(), productLayers.getVersion(), "xml");
    }

    /**
     * Get a formatted product layers json file name, made of the formatted
     * layer name and version followed by ".json"
     * 
     * @param productLayers
     * @return product layers json file name
     *
     */
    public String getProductLayersJsonFileName(ProductLayer productLayers) {
        return getProductLayersFileName(productLayers.getName(), productLayers.getVersion(), "json");
    }
    
    /**
     * Builds "inventory", the helper path and the JSON file name joined by the platform separator,
     * going through the shared instance rather than this one.
     */
    public String getRelativeHomePath(ProductLayer productLayer) {
        return "inventory" + File.separator + getInstance().getPath() + File.separator + 
               getInstance().getProductLayersJsonFileName(productLayer);
    }

    /**
     * Get a formatted product layers file name, made of the formatted layer
     * name and version followed by "." and the given extension.
     *
     * @param name
     * @param version
     * @param extension
     * @return product layers file name
     */
    public String getProductLayersFileName(String name, String version, String extension) {
        // The extension is appended after a dot as given, so "json" gives the formatted name and
        // version followed by ".json".
        return getFormattedNameVersion(name, version) + "." + extension;
    }

    /**
     * Given the inputs, compute the product layer image archive file name. This
     * is purely a convenience method to ensure the file is named properly.
     * 
     * @param layerName
     * @param layerVersion
     * @param versionQualifier
     * @param extension optional file extension
     * @return final product layer level archive file name
     */
    public String getProductLayerImageArchiveName(String layerName, String layerVersion, String versionQualifier,
        String extension) {
        // The qualifier always follows a hyphen; only the extension is optional.
        String name = getFormattedNameVersion(layerName, layerVersion) + "-" + versionQualifier;
        // When StringUtil reports the extension as null or empty, the name ends with the qualifier
        // and has no trailing dot.
        if (!StringUtil.isNullOrEmpty(extension, true)) {
            name += "." + extension;
        }
        return name;
    }

    /**
     * Get the given product layers wrapped with a ProductLayers wrapper class
     * 
     * @param productLayer
     * @return ProductLayers
     */
    public ProductLayers getWrappedProductLayer(ProductLayer... productLayer) {
        ProductLayers productLayers = new ProductLayers();
        // A null array leaves the wrapper without a layer list.
        if (productLayer != null) {
            // Copied into an ArrayList so the list can grow later, which the fixed-size
            // Arrays.asList view cannot.
            List<ProductLayer> productLayerList = new ArrayList<ProductLayer>(Arrays.asList(productLayer));
            productLayers.setProductLayers(productLayerList);
        }
        return productLayers;
    }

    /**
     * Expected formats are "name:version:install-type,..." for install types,
     * "name:version:<range>:[props],..." for distributions and dependencies, and
     * "id:aru-platform:oui-platform:release,..." for patches; uuid, installTypes, dependencies and
     * patches are optional.
     */
    public ProductLayers createProductLayersDefinition(String name, String version, String directoryName,
        String distributions, String uuid, String installTypes, String dependencies, String patches)
        throws GdrException {
        // The four required arguments are checked in this order, and the first missing one raises
        // the exception.
        if (StringUtil.isNullOrEmpty(name, true)) {
            GdrException ex = new GdrException("The product layer definition name is required.");
            _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(version, true)) {
            GdrException ex = new GdrException("The product layer definition version is required.");
            _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(directoryName, true)) {
            GdrException ex = new GdrException("The product layer definition directory name is required.");
            _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
            throw ex;
        }
        if (StringUtil.isNullOrEmpty(distributions, true)) {
            GdrException ex = new GdrException("The product layer definition distributions are required.");
            _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
            throw ex;
        }

        ProductLayer productLayer = new ProductLayer();
        productLayer.setName(name);
        productLayer.setVersion(version);
        productLayer.setDirectoryName(directoryName);
        // Without a supplied uuid each call generates a fresh random one, so two calls with the
        // same inputs give different identifiers.
        if (StringUtil.isNullOrEmpty(uuid, true)) {
            uuid = UUID.randomUUID().toString();
        }
        productLayer.setUUID(uuid);

        // Keyed by "name:version" so each distribution can look up its install type;
        // "core:12.2.1.4.0:Full" maps "core:12.2.1.4.0" to "Full", and a repeated key keeps the
        // last value.
        Map<String, String> installTypeMap = new HashMap<String, String>();
        if (!StringUtil.isNullOrEmpty(installTypes, true)) {
            String[] installTypesSplit = installTypes.split(",");
            for (String delimitedString : installTypesSplit) {
                String[] entrySplit = delimitedString.split(":");
                // Each entry must have exactly three colon-separated parts; a fourth part or a
                // missing install type rejects the whole string.
                if (entrySplit.length != 3) {
                    GdrException ex =
                        new GdrException(
                            "The install types provided were not in the expected format \"name:version:install-type,...\" : " +
                            installTypes);
                    _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
                    throw ex;
                }
                installTypeMap.put(entrySplit[0] + ":" + entrySplit[1], entrySplit[2]);
            }
        }

        List<ProductLayerDistribution> productLayerDistributions = new ArrayList<ProductLayerDistribution>();
        // The lookahead skips commas that sit inside square brackets, so
        // "a:1.2.3.4.5:[generic=false,jdk=true],b:1.2.3.4.5" yields two entries and keeps the
        // property list whole.
        String[] dists = distributions.split(",(?![^\\[]*\\])");
        for (String dist : dists) {
            NameVersionHolder nameVersion;
            try {
                // The parse failure is kept as the cause of the broader message, which quotes the
                // full distributions string.
                nameVersion = parseNameVersion(dist);
            } catch (GdrException e) {
                GdrException ex =
                    new GdrException(
                        "The distributions provided were not in the expected format \"name:version:<version-range>:[propName=propValue],...\" : " +
                        distributions, e);
                _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
                throw ex;
            }
            ProductLayerDistribution productLayerDistribution = new ProductLayerDistribution();
            productLayerDistribution.setName(nameVersion._name);
            productLayerDistribution.setVersion(nameVersion._version);
            if (nameVersion._range != null) {
                productLayerDistribution.setVersionRange(nameVersion._range);
            }
            if (nameVersion._properties != null) {
                // Only the value "false", in any case, changes generic; any other value leaves the
                // distribution's own default.
                String generic = nameVersion._properties.getProperty("generic");
                if (generic != null) {
                    if ("false".equalsIgnoreCase(generic)) {
                        productLayerDistribution.setGeneric(false);
                    }
                }
                String platforms = nameVersion._properties.getProperty("platforms");
                if (!StringUtil.isNullOrEmpty(platforms)) {
                    // Lower-cased with spaces removed, so "Linux, Windows" is stored as
                    // "linux,windows"; a list with commas must be wrapped in braces, because
                    // parseNameVersion splits properties on commas outside braces.
                    productLayerDistribution.setPlatforms(platforms.toLowerCase().replace(" ", ""));
                }
                // Boolean.parseBoolean returns true only for "true" ignoring case, and an absent
                // property gives false, so jdk is set only when explicitly enabled.
                boolean jdk = Boolean.parseBoolean(nameVersion._properties.getProperty("jdk"));
                if (jdk) {
                    productLayerDistribution.setJdk(true);
                }
                String jdkPath = nameVersion._properties.getProperty("jdk-path");
                if (!StringUtil.isNullOrEmpty(jdkPath)) {
                    productLayerDistribution.setJdkPath(jdkPath);
                }
            }
            // The lookup uses the name and version exactly as parsed, so a distribution with no
            // matching install-types entry gets no install type.
            String installType = installTypeMap.get(nameVersion._name + ":" + nameVersion._version);
            if (!StringUtil.isNullOrEmpty(installType)) {
                productLayerDistribution.setInstallType(installType);
            }
            productLayerDistributions.add(productLayerDistribution);
        }
        productLayer.setDistributions(productLayerDistributions);

        // With no dependencies string, setDependencies is never called; populateGraph copes with a
        // null dependency list.
        if (!StringUtil.isNullOrEmpty(dependencies, true)) {
            List<ProductLayerDependency> productLayerDependencies = new ArrayList<ProductLayerDependency>();
            String[] deps = dependencies.split(",(?![^\\[]*\\])");
            for (String dep : deps) {
                NameVersionHolder nameVersion;
                try {
                    // Dependencies share the distribution grammar, but only the name, version and
                    // range are copied, so any bracketed properties are parsed and then dropped.
                    nameVersion = parseNameVersion(dep);
                } catch (GdrException e) {
                    GdrException ex =
                        new GdrException("The dependencies provided were not in the expected format \"name:version,...\" : " +
                                         dependencies);
                    _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
                    throw ex;
                }
                ProductLayerDependency productLayerDependency = new ProductLayerDependency();
                productLayerDependency.setName(nameVersion._name);
                productLayerDependency.setVersion(nameVersion._version);
                if (nameVersion._range != null) {
                    productLayerDependency.setVersionRange(nameVersion._range);
                }
                productLayerDependencies.add(productLayerDependency);
            }
            productLayer.setDependencies(productLayerDependencies);
        }

        if (!StringUtil.isNullOrEmpty(patches, true)) {
            List<ProductLayerPatch> pldPatches = new ArrayList<ProductLayerPatch>();
            // Patches use a plain comma split, so no bracket or brace grouping applies here.
            String[] split = patches.split(",");
            for (String delimitedString : split) {
                String[] patchDetails = delimitedString.split(":");
                // Each patch needs exactly four colon-separated parts, in the order id, ARU
                // platform, OUI platform, release.
                if (patchDetails.length != 4) {
                    GdrException ex =
                        new GdrException(
                            "The patches provided were not in the expected format \"id:aru-platform:oui-platform:release,...\" : " +
                            patches);
                    _log.throwing(DistributionHelper.class.getName(), "createProductLayersDefinition", ex);
                    throw ex;
                }
                ProductLayerPatch pldPatch = new ProductLayerPatch();
                pldPatch.setId(patchDetails[0]);
                pldPatch.setAruPlatform(patchDetails[1]);
                // The OUI platform must be an integer; Integer.parseInt throws an unchecked
                // NumberFormatException otherwise, which is not turned into a GdrException.
                pldPatch.setOuiPlatform(Integer.parseInt(patchDetails[2]));
                pldPatch.setRelease(patchDetails[3]);
                pldPatches.add(pldPatch);
            }
            productLayer.setPatches(pldPatches);
        }

        // The single built layer is returned inside a ProductLayers wrapper, matching the shape
        // the unmarshalled definitions have.
        return getWrappedProductLayer(productLayer);
    }

    /**
     * Parse a delimited string in the format
     * "name:version:<version-range>:[propName=propValue]" into a NameVersionHolder
     * object if possible. The properties section, as well as the version range,
     * are optional.
     * 
     * @param delimitedString
     * @return NameVersionHolder
     * @throws GdrException
     */
    private NameVersionHolder parseNameVersion(String delimitedString) throws GdrException {
        NameVersionHolder result = new NameVersionHolder();
        // Every colon splits the string, so no property value can contain a colon; the parts after
        // the second are each read as a range or a bracketed property list.
        String[] nameVersion = delimitedString.split(":");
        if (nameVersion.length < 2) {
            GdrException ex =
                new GdrException("The name:version:<version-range>:[propName=propValue] string provided was not in the expected format : " +
                                 delimitedString);
            _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
            throw ex;
        }
        // A version containing a hyphen is rejected before its dot count is checked.
        if (nameVersion[1].contains("-")) {
            GdrException ex =
                new GdrException("The name:version:<version-range>:[propName=propValue] string provided was not in the expected format : " +
                                 delimitedString);
            _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
            throw ex;
        }
        result._name = nameVersion[0];
        String[] versionSplit = nameVersion[1].split("\\.");
        // Exactly five dot-separated positions are required: "12.2.1.4.0" passes, while "12.2.1"
        // gives three and fails.
        if (versionSplit.length != 5) {
            GdrException ex =
                new GdrException("The version string provided was not the expected length.  Only a 5 position versions may be provided : " +
                                 nameVersion[1]);
            _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
            throw ex;
        }
        result._version = nameVersion[1];
        // A later range segment replaces an earlier one, later property lists add to or overwrite
        // earlier properties, and a segment that is neither bracketed nor contains ">" is ignored.
        for (int x = 2; x < nameVersion.length; x++) {
            if (nameVersion[x].startsWith("[")) {
                if (!nameVersion[x].endsWith("]")) {
                    GdrException ex =
                        new GdrException("The name:version:<version-range>:[propName=propValue] string provided was not in the expected format, unmatched bracket : " +
                                         delimitedString);
                    _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
                    throw ex;
                }
                // Brackets are stripped and the rest trimmed; "[]" gives an empty string, so no
                // properties are added and _properties stays null.
                String props = nameVersion[x].substring(1, nameVersion[x].length() - 1).trim();
                if (!props.isEmpty()) {
                    // Commas inside braces are kept, so "platforms={linux,windows},jdk=true"
                    // splits into two properties.
                    String[] propsSplit = props.split(",(?![^\\{]*\\})");
                    for (String prop : propsSplit) {
                        int equalsIndex = prop.indexOf("=");
                        // An index below 1 means there is no "=" or nothing before it, so both
                        // "jdk" and "=true" are rejected; the name is not trimmed, but the value
                        // is.
                        if (equalsIndex < 1) {
                            GdrException ex =
                                new GdrException("The name:version:<version-range>:[propName=propValue] string provided was not in the expected format : " +
                                                 delimitedString);
                            _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
                            throw ex;
                        }
                        String propName = prop.substring(0, equalsIndex);
                        String propValue = prop.substring(equalsIndex + 1).trim();
                        if (propValue.startsWith("{")) {
                            if (!propValue.endsWith("}")) {
                                GdrException ex =
                                    new GdrException("The name:version:<version-range>:[propName=propValue] string provided was not in the expected format, unmatched bracket : " +
                                                     delimitedString);
                                _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
                                throw ex;
                            }
                            // Braces only group a value; "{linux,windows}" is stored as
                            // "linux,windows".
                            propValue = propValue.substring(1, propValue.length() - 1).trim();
                        }
                        if (result._properties == null) {
                            result._properties = new Properties();
                        }
                        result._properties.setProperty(propName, propValue);
                    }
                }
            } else if (nameVersion[x].contains(">")) {
                // String.split drops trailing empty strings, so "1.0.0.0.0>" yields one part and
                // is rejected, as is a segment with two ">" signs.
                String[] range = nameVersion[x].split(">");
                if (range.length != 2) {
                    GdrException ex =
                        new GdrException("The name:version:<version-range>:[] string provided was not in the expected format : " +
                                         delimitedString);
                    _log.throwing(DistributionHelper.class.getName(), "parseNameVersion", ex);
                    throw ex;
                }

                // The range wraps an element created through the shared instance in this helper's
                // namespace.
                result._range =
                        new VersionRange(getInstance().create(ProductLayersDefinitionHelper.NAMESPACE, "VersionRange"));
                // On the minimum a trailing "-" makes the bound exclusive and "+" is only
                // stripped; on the maximum "+" makes it inclusive and "-" is only stripped. For
                // "1.0.0.0.0->2.0.0.0.0+" the minimum 1.0.0.0.0 is exclusive and the maximum
                // 2.0.0.0.0 is inclusive. A bound without a suffix keeps the VersionRange default.
                if (range[0].endsWith("+") || range[0].endsWith("-")) {
                    if (range[0].endsWith("-")) {
                        result._range.setMinInclusive(false);
                    }
                    range[0] = range[0].substring(0, range[0].length() - 1);
                }
                if (range[1].endsWith("+") || range[1].endsWith("-")) {
                    if (range[1].endsWith("+")) {
                        result._range.setMaxInclusive(true);
                    }
                    range[1] = range[1].substring(0, range[1].length() - 1);
                }
                result._range.setMin(range[0]);
                result._range.setMax(range[1]);
            }
        }
        return result;
    }

    /**
     * Build and resolve a list of product layer dependencies for a product
     * layer
     *
     * @param layerName
     * @param layerVersion
     * @param highLevelProductLayers
     * @param productLayersResolver
     * @return dependencies in traversal order
     * @throws GdrException
     */
    public LinkedHashMap<ProductLayerKey, ProductLayer> getProductLayerDependencies(String layerName,
        String layerVersion, ProductLayers highLevelProductLayers,
        ProductLayersResolver productLayersResolver) throws GdrException {
        // The target must appear exactly once in highLevelProductLayers; every other layer there
        // is indexed as well, so a broken dependency on any of them fails the call.
        ProductLayerKey targetProductLayer = null;
        Map<ProductLayerKey, ProductLayer> productLayerMap = new LinkedHashMap<ProductLayerKey, ProductLayer>();
        List<ProductLayer> productLayerList = highLevelProductLayers.getProductLayers();
        for (ProductLayer productLayer : productLayerList) {
            String name = productLayer.getName();
            String version = productLayer.getVersion();
            ProductLayerKey layerKey = getProductLayerKey(name, version);
            // Name and version are compared exactly and case-sensitively.
            if (layerName.equals(name) && layerVersion.equals(version)) {
                if (targetProductLayer != null) {
                    GdrException ex =
                        new GdrException("Encountered two product layers which match the target layer: " + layerName +
                                         " " + layerVersion);
                    _log.throwing(DistributionHelper.class.getName(), "getProductLayerDependencies", ex);
                    throw ex;
                }
                targetProductLayer = layerKey;
            }
            // A repeated non-target key keeps its first position in the LinkedHashMap but takes
            // the later layer.
            productLayerMap.put(layerKey, productLayer);
        }
        if (targetProductLayer == null) {
            GdrException ex = new GdrException("Unable to locate product layer " + layerName + " " + layerVersion);
            _log.throwing(DistributionHelper.class.getName(), "getProductLayerDependencies", ex);
            throw ex;
        }

        // Resolution may add layers obtained from the resolver to productLayerMap, so the lookups
        // below also find those layers.
        LinkedHashSet<ProductLayerKey> keys =
            resolveProductLayerDependencies(targetProductLayer, productLayerMap, productLayersResolver);
        LinkedHashMap<ProductLayerKey, ProductLayer> orderedMap = new LinkedHashMap<ProductLayerKey, ProductLayer>();
        // Entries follow the visitor's first-visit order, which is the order the caller receives.
        for (ProductLayerKey key : keys) {
            orderedMap.put(key, productLayerMap.get(key));
        }
        return orderedMap;
    }

    private LinkedHashSet<ProductLayerKey> resolveProductLayerDependencies(ProductLayerKey targetProductLayer,
        Map<ProductLayerKey, ProductLayer> productLayerMap,
        ProductLayersResolver productLayersResolver) throws GdrException {
        DirectedGraph<ProductLayerKey, DefaultVertex<ProductLayerKey>, String, DefaultEdge<DefaultVertex<ProductLayerKey>, String>> layerGraph =
            new DirectedGraph<ProductLayerKey, DefaultVertex<ProductLayerKey>, String, DefaultEdge<DefaultVertex<ProductLayerKey>, String>>(new DefaultVertex.DefaultVertexFactory(),
                                                                                                                                            new DefaultEdge.DefaultEdgeFactory());

        // Iterates over a copy of the keys because populateGraph adds resolved layers to
        // productLayerMap; iterating the live key set while it changes would throw
        // ConcurrentModificationException.
        for (ProductLayerKey layerKey : new ArrayList<ProductLayerKey>(productLayerMap.keySet())) {
            populateGraph(layerKey, productLayerMap.get(layerKey), productLayerMap, productLayersResolver, layerGraph);
        }

        // The target's vertex exists, because every key initially in the map was inserted by the
        // loop above.
        DefaultVertex<ProductLayerKey> startVertex = layerGraph.getVertex(targetProductLayer);
        ProductLayerVisitor visitor = new ProductLayerVisitor(null);
        DirectedGraphHelper.depthFirstEdgeTraversal(layerGraph, visitor, startVertex, true);
        return visitor.getVisited();
    }

    private void populateGraph(ProductLayerKey key, ProductLayer productLayer,
        Map<ProductLayerKey, ProductLayer> productLayerMap, ProductLayersResolver productLayersResolver,
        DirectedGraph<ProductLayerKey, DefaultVertex<ProductLayerKey>, String, DefaultEdge<DefaultVertex<ProductLayerKey>, String>> layerGraph) throws GdrException {
        // An existing vertex is reused, so reaching a layer through several paths still gives it
        // one vertex.
        DefaultVertex<ProductLayerKey> vertex = layerGraph.getVertex(key);
        if (vertex == null) {
            vertex = layerGraph.insertVertex(key);
        }

        List<ProductLayerDependency> dependencies = productLayer.getDependencies();
        if (dependencies != null) {
            for (ProductLayerDependency dependency : dependencies) {
                String dependencyName = dependency.getName();
                String dependencyVersion = dependency.getVersion();
                ProductLayerKey dependencyKey = getProductLayerKey(dependencyName, dependencyVersion);
                // Recursion happens only when the dependency has no vertex yet; because the
                // current vertex is inserted before its dependencies are walked, a cycle such as A
                // to B to A stops once B finds A already present.
                DefaultVertex<ProductLayerKey> dependencyVertex = layerGraph.getVertex(dependencyKey);
                if (dependencyVertex == null) {
                    ProductLayer dependencyProductLayer = productLayerMap.get(dependencyKey);
                    if (dependencyProductLayer == null) {
                        // A dependency missing from the known layers can only be fetched through
                        // the resolver, so its absence is fatal here.
                        if (productLayersResolver == null) {
                            GdrException ex =
                                new GdrException("Unable to locate product layer " + dependencyKey +
                                                 " because product layers resolver was not provided.");
                            _log.throwing(DistributionHelper.class.getName(), "populateGraph", ex);
                            throw ex;
                        }
                        // Only layers not already known are taken from the resolver's result,
                        // added to both maps, and then each populated in turn.
                        ProductLayers productLayers = productLayersResolver.resolve(dependencyKey);
                        Map<ProductLayerKey, ProductLayer> depLayerMap =
                            new LinkedHashMap<ProductLayerKey, ProductLayer>();
                        for (ProductLayer layer : productLayers.getProductLayers()) {
                            ProductLayerKey layerKey = getProductLayerKey(layer.getName(), layer.getVersion());
                            if (!productLayerMap.containsKey(layerKey)) {
                                depLayerMap.put(layerKey, layer);
                                productLayerMap.put(layerKey, layer);
                            }
                        }
                        for (Map.Entry<ProductLayerKey, ProductLayer> entry : depLayerMap.entrySet()) {
                            populateGraph(entry.getKey(), entry.getValue(), productLayerMap, productLayersResolver,
                                          layerGraph);
                        }
                    } else {
                        populateGraph(dependencyKey, dependencyProductLayer, productLayerMap, productLayersResolver,
                                      layerGraph);
                    }
                }
                // Looked up again because the recursion above may have inserted it; still null
                // means the resolver did not return the layer that was asked for.
                dependencyVertex = layerGraph.getVertex(dependencyKey);
                if (dependencyVertex == null) {
                    GdrException ex = new GdrException("Failed to locate prpduct layer dependency: " + dependencyKey);
                    _log.throwing(DistributionHelper.class.getName(), "populateGraph", ex);
                    throw ex;
                }
                // Edges run from the dependent layer to its dependency and are labelled with the
                // dependency key text, such as "core_12.2.1.4.0".
                layerGraph.insertDirectedEdge(vertex, dependencyVertex, dependencyKey.toString());
            }
        }
    }

    /**
     * Keys are an inner class bound to a helper, so outside callers create them through this
     * method.
     */
    public ProductLayerKey getProductLayerKey(String name, String version) {
        return new ProductLayerKey(name, version);
    }

    /**
     * Filled by parseNameVersion; _range and _properties stay null when the entry has no range or
     * no properties.
     */
    class NameVersionHolder {
        String _name;
        String _version;
        VersionRange _range;
        Properties _properties;
    }

    /**
     * Graph vertices and map entries are keyed by this class, so two keys are the same layer
     * exactly when name and version match.
     */
    public class ProductLayerKey {
        String _name;
        String _version;

        public ProductLayerKey(String name, String version) {
            _name = name;
            _version = version;
        }

        public String getName() {
            return _name;
        }

        public String getVersion() {
            return _version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProductLayerKey that = (ProductLayerKey)o;

            // Both fields are compared case-sensitively; a key with a null name or version throws
            // NullPointerException here and in hashCode.
            return _name.equals(that._name) && _version.equals(that._version);

        }

        @Override
        public int hashCode() {
            int result = _name.hashCode();
            // Combines the two hashes so keys that are equal also hash alike, as HashMap and
            // LinkedHashMap require.
            result = 31 * result + _version.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Used as the edge label and in error messages; name "core" with version "12.2.1.4.0"
            // gives "core_12.2.1.4.0".
            return _name + "_" + _version;
        }
    }

    /**
     * Collects the vertex keys reached during the depth-first walk started in
     * resolveProductLayerDependencies.
     */
    class ProductLayerVisitor
        extends VisitorAdaptor<ProductLayerKey, DefaultVertex<ProductLayerKey>, String, DefaultEdge<DefaultVertex<ProductLayerKey>, String>, DirectedGraph<ProductLayerKey, DefaultVertex<ProductLayerKey>, String, DefaultEdge<DefaultVertex<ProductLayerKey>, String>>> {

        /**
         * The insertion-ordered set keeps the first-visit order and drops a key reached again over
         * another edge.
         */
        protected LinkedHashSet<ProductLayerKey> _visited = new LinkedHashSet<ProductLayerKey>();

        /**
         * resolveProductLayerDependencies passes null as the trace stream.
         */
        public ProductLayerVisitor(PrintStream traceOut) {
            super(traceOut);
        }

        public LinkedHashSet<ProductLayerKey> getVisited() {
            return _visited;
        }

        @Override
        public boolean preVisit(DefaultEdge<DefaultVertex<ProductLayerKey>, String> edge,
                                DefaultVertex<ProductLayerKey> vertex) {
            super.visit(edge, vertex);
            // Records the key of each vertex on every pre-visit, and getVisited returns the keys
            // in that order.
            _visited.add(vertex.getKey());
            return true;
        }
    }

    /**
     * Supplies layers that the given set lacks; the returned set must contain the requested key,
     * or populateGraph fails with a GdrException.
     */
    public interface ProductLayersResolver {
        ProductLayers resolve(ProductLayerKey layerKey) throws GdrException;
    }

}
