package oracle.opatch.cup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.Result;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.InstalledComponent;

/**
 * Checks, for OPatch, the components a patch uninstalls: a component can be uninstalled only
 * when it is installed in the Oracle Home. The installed components are read once from the
 * inventory and kept until clear() is called.
 */
public class UninstallValidation {
    /**
     * "name:version" of every component installed in the Oracle Home.
     */
    private static Set<String> installed = null;

    private final List<PatchInventory.Component> uninstallComponents;

    private UninstallValidation(List<PatchInventory.Component> uninstallComponents) {
        // A copy, so later changes to the caller's list do not affect the checks.
        this.uninstallComponents = new ArrayList<PatchInventory.Component>(uninstallComponents);
    }

    public static UninstallValidation createInstance(List<PatchInventory.Component> uninstallComponents) {
        // The lock ensures concurrent first calls read the inventory only once.
        synchronized (UninstallValidation.class) {
            if (installed == null) {
                installed = new HashSet<String>();
                for (InstalledComponent ic : IPM.INSTANCE.getReadServices().getInstalledComponents()) {
                    // The key form must match the one built in checkUninstall.
                    installed.add(ic.getName() + ":" + ic.getVersion());
                }
            }
        }
        return new UninstallValidation(uninstallComponents);
    }

    /**
     * PROCESS_COMPONENT for a listed component that is installed; ERR_NOT_FOUND (IGNORE_NOT_FOUND
     * when optional) for one that is not; NOT_EVALUATED for a component not given to
     * createInstance.
     */
    public ComponentCheckResult checkUninstall(PatchInventory.Component component) {
        Result result;
        String details;
        // Membership uses Component.equals.
        if (!uninstallComponents.contains(component)) {
            result = Result.NOT_EVALUATED;
            details = "Component " + component.getName() + " is not to be uninstalled";
        } else if (installed.contains(component.getName() + ":" + component.getVersion())) {
            result = Result.PROCESS_COMPONENT;
            details = "Component " + component.getName() + " " + component.getVersion() + " will be uninstalled";
        } else {
            // A missing required component is an error. A missing optional one is ignored.
            result = component.isRequired() ? Result.ERR_NOT_FOUND : Result.IGNORE_NOT_FOUND;
            details = "Component " + component.getName() + " " + component.getVersion()
                      + " to be uninstalled is not installed in the Oracle Home";
        }
        return BasePatchFactory.instance().createComponentCheckResult(component, result, details);
    }

    /**
     * The next createInstance reads the inventory again. Call this after the inventory changes.
     */
    public static synchronized void clear() {
        installed = null;
    }
}
