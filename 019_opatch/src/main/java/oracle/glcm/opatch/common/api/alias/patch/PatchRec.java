package oracle.glcm.opatch.common.api.alias.patch;

import java.util.Date;

/**
 * A patch applied to the home as recorded in the maintenance alias patch file: its unique patch
 * id (UPI), id, location in the inventory, creation time and application time.
 */
public interface PatchRec {
    String getPatchUpi();

    String getId();

    String getPatchLocation();

    /**
     * Times may be null; the patch file then holds an empty attribute.
     */
    Date getCreationTime();

    Date getApplicationTime();
}
