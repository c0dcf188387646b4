package oracle.glcm.opatch.common.api;

import java.util.List;

/**
 * A patch as the common patching API sees it.
 */
public interface Patch {
    String getPatchId();

    String getPatchUpi();

    PatchSubType getPatchSubType();

    List<PatchInventory.Component> getComponents();
}
