/*
 * Holds the parts of a wrapper provider that every subclass shares. Each of the three getters
 * returns this same object, so one provider instance serves as the NIO service, common API and
 * next generation API wrapper, and all three views see the same state. The other methods either
 * pass straight through to InventoryComponentInfo or rekey component check results for subclasses.
 * Subclasses supply the rest, such as file system handling and patch info.
 */
package oracle.opatch.wrappers;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.glcm.opatch.common.api.ComponentCheckResult;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.install.ComponentInfo;
import oracle.glcm.opatch.common.api.install.FileState;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.InventoryComponentInfo;

/**
 * Base of the wrapper providers: one object serves as all three wrappers. Holds what is the same
 * on every platform version.
 */
public abstract class CommonWrapperProvider
        implements WrapperProvider, NioServiceWrapper, CommonApiWrapper, NextGenApiWrapper
{
    public NioServiceWrapper getNioServiceWrapper()
    {
        return this;
    }

    public CommonApiWrapper getCommonApiWrapper()
    {
        return this;
    }

    public NextGenApiWrapper getNextGenApiWrapper()
    {
        return this;
    }

    /**
     * Builds a new wrapper on each call.
     */
    public PatchComponentInfoWrapper getPatchComponentInfoWrapper(ComponentInfo componentInfo,
            Map<Path, Path> patchFilesMap)
    {
        return new PatchComponentInfoWrapper(componentInfo, patchFilesMap);
    }

    public Map<FileState, List<Path>> getAffectedFiles(InventoryComponentInfo newInvComponentInfo)
    {
        return newInvComponentInfo.getAffectedFilePaths();
    }

    public void addAffectedFile(InventoryComponentInfo inventoryComponentInfo, FileState fs, Path homeFile)
    {
        inventoryComponentInfo.addAffectedFile(fs, homeFile);
    }

    public void addBackupFile(InventoryComponentInfo inventoryComponentInfo, Path homeFile, Path backupFile)
    {
        inventoryComponentInfo.addBackupFile(homeFile, backupFile);
    }

    /** The check results keyed by the component info of each patch component. */
    protected Map<ComponentInfo, ComponentCheckResult> convertToComponentInfo(
            Map<PatchInventory.Component, ComponentCheckResult> results)
    {
        Map<ComponentInfo, ComponentCheckResult> map = new HashMap<ComponentInfo, ComponentCheckResult>();
        for (Map.Entry<PatchInventory.Component, ComponentCheckResult> e : results.entrySet())
        {
            // Looks each component up by name and version through the HomeOperationsFactory
            // singleton. If two components map to equal ComponentInfo keys, the result iterated
            // later replaces the earlier one.
            map.put(HomeOperationsFactory.getInstance().getComponentInfo(e.getKey().getName(),
                    e.getKey().getVersion()), e.getValue());
        }
        return map;
    }

    /** The check results keyed by component name joined to version, as inventory components match them. */
    protected Map<String, ComponentCheckResult> convertToInventoryComponentInfo(
            Map<PatchInventory.Component, ComponentCheckResult> results)
    {
        Map<String, ComponentCheckResult> map = new HashMap<String, ComponentCheckResult>();
        for (Map.Entry<PatchInventory.Component, ComponentCheckResult> e : results.entrySet())
        {
            // Name and version are joined with no separator, so the name "db" with version "12.1"
            // gives the key "db12.1".
            map.put(e.getKey().getName() + e.getKey().getVersion(), e.getValue());
        }
        return map;
    }
}
