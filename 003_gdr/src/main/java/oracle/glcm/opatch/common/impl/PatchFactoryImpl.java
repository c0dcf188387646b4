package oracle.glcm.opatch.common.impl;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;

/**
 * The patch factory of the installer libraries.
 */
public class PatchFactoryImpl extends BasePatchFactory {
    /**
     * One shared instance, created when the class loads. instance() always returns it.
     */
    private static final PatchFactoryImpl INSTANCE = new PatchFactoryImpl();

    public static PatchFactoryImpl instance() {
        return INSTANCE;
    }

    /**
     * A check result for the component, NOT_EVALUATED until a result is set.
     */
    public ComponentCheckResult createComponentCheckResult(PatchInventory.Component component) {
        return createComponentCheckResult(component, Result.NOT_EVALUATED, null);
    }
}
