package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import dbmodel.common.AbstractBaseTarget;

/**
 * Names of the system model: an automation action names the kind of target it acts on by the
 * simple class name of the model ("OracleHome", "RACDatabase" ...).
 */
public class SystemModelUtils {
    private static final String[] MODEL_PACKAGES = { "dbmodel.common.", "dbmodel.db_crs.", "dbmodel." };

    /**
     * The model class of the type name.
     *
     * @throws PatchPlanInternalException when the model has no target class of that name
     */
    public static Class<? extends AbstractBaseTarget> getClassForType(String type) {
        // Packages are tried in this order, so a name in dbmodel.common hides the same name in the
        // later packages.
        for (String pkg : MODEL_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + type);
                // A class of that name that is not a target does not end the search; the next
                // package is tried.
                if (AbstractBaseTarget.class.isAssignableFrom(c)) {
                    return c.asSubclass(AbstractBaseTarget.class);
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new PatchPlanInternalException("Unknown target type in automation: " + type);
    }
}
