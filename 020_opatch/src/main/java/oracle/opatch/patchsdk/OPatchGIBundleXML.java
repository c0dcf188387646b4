package oracle.opatch.patchsdk;

import java.util.List;
import java.util.Map;

/**
 * The bundle.xml of a bundle patch: its type (GI_BUNDLE... or EXA_BUNDLE...), its sub patches
 * (locations relative to the bundle) in the order they are applied, and the targets each applies
 * to.
 */
public class OPatchGIBundleXML {
    private final String bundleType;
    private final List<String> patchesOrder;
    private final Map<String, List<String>> patchToTargetList;

    /**
     * Package-private, so instances are built within this package, for example by
     * OPatchGIBundleXmlHelper.
     */
    OPatchGIBundleXML(String bundleType, List<String> patchesOrder, Map<String, List<String>> patchToTargetList) {
        this.bundleType = bundleType;
        // The list and the map are stored as given, not copied, so changes by the caller show
        // through the getters.
        this.patchesOrder = patchesOrder;
        this.patchToTargetList = patchToTargetList;
    }

    public String getBundleType() {
        return bundleType;
    }

    public List<String> getPatchesOrder() {
        return patchesOrder;
    }

    public Map<String, List<String>> getPatchToTargetList() {
        return patchToTargetList;
    }
}
