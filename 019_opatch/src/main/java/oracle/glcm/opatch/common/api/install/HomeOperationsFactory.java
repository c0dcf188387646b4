/*
 * Builds, for a home directory, the provider object that performs inventory operations, and makes
 * the plain data objects (component infos, version info, patch infos) exchanged with it. One
 * shared instance is reached through getInstance. getHomeOperations first checks the home's
 * registry file, then loads and constructs the provider reflectively, so every failure reaches the
 * caller as a HomeOperationsException or its provider-not-found subclass. The ComponentInfo and
 * PatchInfo objects made here keep the very references passed in, so later changes to those maps
 * and lists show through them.
 */
package oracle.glcm.opatch.common.api.install;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchSubType;
import oracle.glcm.opatch.common.impl.install.InventoryComponentInfoImpl;

/**
 * Makes the home operations of a home and the data objects they exchange. The home operations
 * come from the provider class of the installer libraries, looked up by name, so a program
 * built without them gets HomeOperationsProviderNotFoundException.
 */
public class HomeOperationsFactory {
    /**
     * Package-private so code in this package can use the name; it is resolved with Class.forName,
     * so the provider need not be present when this class is compiled.
     */
    static final String PROVIDER_CLASS = "com.oracle.cie.gdr.patch.HomeOperationsImpl";

    /**
     * Created eagerly when the class is initialized; getInstance returns this one object on every
     * call.
     */
    private static final HomeOperationsFactory INSTANCE = new HomeOperationsFactory();

    /**
     * Protected rather than private, so a subclass or code in this package can still create an
     * instance.
     */
    protected HomeOperationsFactory() {
    }

    public static HomeOperationsFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the home operations of the home. The provider serves only homes laid down by the
     * installer libraries, which keep their registry in inventory/registry.xml; any other home
     * has no provider.
     */
    public HomeOperationsExt getHomeOperations(String homeDir) throws HomeOperationsException {
        // Checked before any reflection, so a home without inventory/registry.xml fails at once
        // with a null cause even when the provider class is present; a directory at that path also
        // fails, since isRegularFile accepts only a regular file.
        if (!Files.isRegularFile(Paths.get(homeDir, "inventory", "registry.xml"))) {
            throw new HomeOperationsProviderNotFoundException("No home operations provider for " + homeDir, null);
        }
        Constructor<?> ctor;
        try {
            // The provider must declare a public constructor taking a Path; getConstructor finds
            // only public ones, so a missing or non-public one ends in NoSuchMethodException.
            ctor = Class.forName(PROVIDER_CLASS).getConstructor(Path.class);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
            // LinkageError is caught as well, so a provider class that is found but fails to link
            // or run its static initializer is reported as no provider, rather than an Error
            // escaping to the caller.
            throw new HomeOperationsProviderNotFoundException("No home operations provider: " + PROVIDER_CLASS, e);
        }
        try {
            // The Path is built from the same string the registry check used, so the provider sees
            // the directory that was just checked.
            return (HomeOperationsExt) ctor.newInstance(Paths.get(homeDir));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A HomeOperationsException or any subclass thrown by the provider's constructor is
            // rethrown as is, so callers see the provider's own type and message rather than a
            // wrapper.
            if (cause instanceof HomeOperationsException) {
                throw (HomeOperationsException) cause;
            }
            // Any other constructor failure, checked, unchecked or even an Error, is wrapped here
            // with the home in the message, since InvocationTargetException can carry any
            // Throwable.
            throw new HomeOperationsException("Failed to create home operations for " + homeDir, cause);
        } catch (ReflectiveOperationException e) {
            // Reached for InstantiationException and IllegalAccessException;
            // InvocationTargetException has to be caught first, because Java rejects a catch of a
            // subclass after its superclass.
            throw new HomeOperationsException("Failed to create home operations for " + homeDir, e);
        }
    }

    /**
     * The overloads chain down to the four-argument form: patchLevel defaults to null and refCount
     * to 0.
     */
    public ComponentInfo getComponentInfo(String name, String version) {
        return getComponentInfo(name, version, null);
    }

    public ComponentInfo getComponentInfo(String name, String version, String patchLevel) {
        return getComponentInfo(name, version, patchLevel, 0);
    }

    public ComponentInfo getComponentInfo(final String name, final String version, final String patchLevel,
                                          final int refCount) {
        // The returned object keeps Object's identity-based equals and hashCode, so two infos with
        // the same name and version are different keys in a map or set.
        return new ComponentInfo() {
            public String getName() {
                return name;
            }

            public String getVersion() {
                return version;
            }

            public String getPatchLevel() {
                return patchLevel;
            }

            public int getRefCount() {
                return refCount;
            }

            @Override
            public String toString() {
                // Example: name "core" and version "12.2.1" with a null patchLevel give "core
                // 12.2.1"; with patchLevel "p1" the result is "core 12.2.1 p1".
                return name + " " + version + (patchLevel != null ? " " + patchLevel : "");
            }
        };
    }

    public InventoryComponentInfo getInventoryComponentInfo(String name, String version, String patchLevel,
                                                            InventoryComponentInfo.Action action) {
        // refCount defaults to 0, as in the ComponentInfo overloads.
        return getInventoryComponentInfo(name, version, patchLevel, action, 0);
    }

    public InventoryComponentInfo getInventoryComponentInfo(String name, String version, String patchLevel,
                                                            InventoryComponentInfo.Action action, int refCount) {
        return new InventoryComponentInfoImpl(name, version, patchLevel, action, refCount);
    }

    /**
     * The version of a provider; only whether it patches NextGen homes is asked for.
     */
    public VersionInfo getVersionInfo(String version, final boolean nextGen, boolean upgradePatching) {
        return new VersionInfo() {
            public boolean isNextGen() {
                return nextGen;
            }
        };
    }

    /**
     * Each call gives a new builder, so PatchInfos from separate calls never share fields.
     */
    public PatchInfo.Builder getPatchInfoBuilder() {
        return new PatchInfoBuilder();
    }

    public PatchInfo getPatchInfoWithPaths(String patchId, String patchUpi, PatchSubType subType,
                                           Map<ComponentInfo, ComponentCheckResult> components,
                                           Map<FileState, List<Path>> affectedPaths, boolean rollBack,
                                           List<String> bugs, String description, List<String> preReqs,
                                           List<Locale> languages, List<String> supersededPatches) {
        // Same as the full form with appliedDate left null.
        return getPatchInfoWithPaths(patchId, patchUpi, subType, components, affectedPaths, rollBack, bugs,
            description, preReqs, languages, supersededPatches, null);
    }

    public PatchInfo getPatchInfoWithPaths(String patchId, String patchUpi, PatchSubType subType,
                                           Map<ComponentInfo, ComponentCheckResult> components,
                                           Map<FileState, List<Path>> affectedPaths, boolean rollBack,
                                           List<String> bugs, String description, List<String> preReqs,
                                           List<Locale> languages, List<String> supersededPatches,
                                           Calendar appliedDate) {
        // inventoryComponents is not set on this path, so getInventoryComponents on the result
        // returns null.
        return getPatchInfoBuilder().patchId(patchId).patchUpi(patchUpi).patchSubType(subType)
            .patchComponents(components).affectedPaths(affectedPaths).rollBack(rollBack).bugList(bugs)
            .description(description).preReqs(preReqs).languages(languages).supersededPatches(supersededPatches)
            .appliedDate(appliedDate).build();
    }

    /**
     * Collects the fields of a PatchInfo; build() hands out a PatchInfo over them.
     */
    private static class PatchInfoBuilder implements PatchInfo.Builder, PatchInfo {
        private String patchId;
        private String patchUpi;
        private PatchSubType subType;
        private Map<ComponentInfo, ComponentCheckResult> components;
        private Map<FileState, List<Path>> affectedPaths;
        private boolean rollBack;
        private List<String> bugs;
        private String description;
        private List<String> preReqs;
        private List<Locale> languages;
        private List<String> supersededPatches;
        private Calendar appliedDate;
        private List<InventoryComponentInfo> inventoryComponents;

        public PatchInfo.Builder patchId(String patchId) {
            this.patchId = patchId;
            return this;
        }

        public PatchInfo.Builder patchUpi(String patchUpi) {
            this.patchUpi = patchUpi;
            return this;
        }

        public PatchInfo.Builder patchSubType(PatchSubType subType) {
            this.subType = subType;
            return this;
        }

        public PatchInfo.Builder patchComponents(Map<ComponentInfo, ComponentCheckResult> components) {
            this.components = components;
            return this;
        }

        public PatchInfo.Builder affectedPaths(Map<FileState, List<Path>> affectedPaths) {
            this.affectedPaths = affectedPaths;
            return this;
        }

        public PatchInfo.Builder rollBack(boolean rollBack) {
            this.rollBack = rollBack;
            return this;
        }

        public PatchInfo.Builder bugList(List<String> bugs) {
            this.bugs = bugs;
            return this;
        }

        public PatchInfo.Builder description(String description) {
            this.description = description;
            return this;
        }

        public PatchInfo.Builder preReqs(List<String> preReqs) {
            this.preReqs = preReqs;
            return this;
        }

        public PatchInfo.Builder languages(List<Locale> languages) {
            this.languages = languages;
            return this;
        }

        public PatchInfo.Builder supersededPatches(List<String> patchIds) {
            this.supersededPatches = patchIds;
            return this;
        }

        public PatchInfo.Builder appliedDate(Calendar appliedDate) {
            this.appliedDate = appliedDate;
            return this;
        }

        public PatchInfo.Builder inventoryComponents(List<InventoryComponentInfo> components) {
            this.inventoryComponents = components;
            return this;
        }

        /**
         * Returns this same object, not a copy: the builder doubles as the PatchInfo, so a setter
         * called after build() also changes the PatchInfo already handed out.
         */
        public PatchInfo build() {
            return this;
        }

        /**
         * Getters return the stored references unchanged, and null for any field that was never
         * set.
         */
        public String getPatchId() {
            return patchId;
        }

        public String getPatchUpi() {
            return patchUpi;
        }

        public List<Locale> getLanguages() {
            return languages;
        }

        public Calendar getAppliedDate() {
            return appliedDate;
        }

        public PatchSubType getPatchSubType() {
            return subType;
        }

        public Map<ComponentInfo, ComponentCheckResult> getPatchComponents() {
            return components;
        }

        public Map<FileState, List<Path>> getAffectedPaths() {
            return affectedPaths;
        }

        /**
         * False unless rollBack(true) was called on the builder.
         */
        public boolean isRollBack() {
            return rollBack;
        }

        public boolean isMetaDataPatch() {
            // A null map, an empty map, or one whose lists are all null or empty counts as
            // metadata-only; for example, {MODIFIED: [], ADDED: null} gives true, while {ADDED:
            // [a.jar]} gives false on the first non-empty list.
            if (affectedPaths != null) {
                for (List<Path> paths : affectedPaths.values()) {
                    if (paths != null && !paths.isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        }

        public List<String> getBugList() {
            return bugs;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getPreReqs() {
            return preReqs;
        }

        public List<InventoryComponentInfo> getInventoryComponents() {
            return inventoryComponents;
        }
    }
}
