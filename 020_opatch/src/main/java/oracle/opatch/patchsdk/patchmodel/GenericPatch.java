package oracle.opatch.patchsdk.patchmodel;

import java.util.List;

/**
 * A patch that can be a sub patch of a bundle: it knows the targets it applies to.
 */
public abstract class GenericPatch extends PatchPackage {
    private List<String> applicableTargets;

    /**
     * Stored as given; null is accepted and nothing is copied.
     */
    public void setApplicableTargets(List<String> applicableTargets) {
        this.applicableTargets = applicableTargets;
    }
}
