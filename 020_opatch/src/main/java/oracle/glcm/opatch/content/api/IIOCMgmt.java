package oracle.glcm.opatch.content.api;

import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the inventory kept in the content store of a home.
 */
public interface IIOCMgmt {
    /**
     * Every method may throw a plain Exception, so callers must handle failures of the store.
     */
    boolean isInventoryConverted() throws Exception;

    /**
     * Stores the inventory of the home in its content store.
     */
    void convertInventory(IIOCInventory inventory) throws Exception;

    int getPlatformId() throws Exception;

    int getHomePatchingModel() throws Exception;

    boolean isNextGenOH() throws Exception;

    /**
     * The installed components by id.
     */
    Map<String, IIOCOHComponent> getOHComponentsMap() throws Exception;

    Set<String> getActivePatchIds() throws Exception;

    Set<String> getAllBugIds() throws Exception;

    Map<String, String> getFileVersionMap() throws Exception;

    String getAppliedDate(String patchId) throws Exception;

    Set<IIOCPatchComponent> getPatchComponents(String patchId) throws Exception;
}
