package oracle.glcm.opatch.content.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The inventory of a home kept in its content store: platform, patching model, components,
 * patches and file versions.
 */
public interface IIOCInventory {
    /**
     * Platform id and patching model are plain codes; this interface does not define their values.
     */
    int getPlatformId();

    int getPatchingModel();

    boolean isNextGenOH();

    List<IIOCOHComponent> getOHComponents();

    List<IIOCPatch> getPatches();

    Set<String> getActivePatchIds();

    Map<String, String> getFileVersionMap();
}
