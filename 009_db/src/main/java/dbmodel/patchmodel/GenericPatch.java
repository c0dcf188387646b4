package dbmodel.patchmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A patch applied by a patching tool, and the kinds of target (home types) it applies to.
 */
public class GenericPatch extends PatchPackage {
    /**
     * Null until set; BundleXmlUtil fills it from the bundle.xml target types when null or empty.
     */
    private List<String> applicableTargets;

    public List<String> getApplicableTargets() {
        return applicableTargets;
    }

    public void setApplicableTargets(List<String> applicableTargets) {
        this.applicableTargets = applicableTargets;
    }
}
