/*
 * Creates patches through the BasePatchFactory singleton, from the stub patch folder and from temp
 * folders. It checks the fields that are read and the exception types thrown for missing or
 * incomplete metadata.
 */
package oracle.glcm.opatch.common.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a patch is read from its metadata. */
class BasePatchFactoryTest
{
    @TempDir
    Path tmp;

    @Test
    void readsIdUpiAndRequiredComponents() throws Exception
    {
        // The path is relative to the working directory, like the other stub paths.
        Patch patch = BasePatchFactory.instance().createPatch("stubs/patches/36000003");
        assertEquals("36000003", patch.getPatchId());
        // The UPI is read separately from the id and differs from it here.
        assertEquals("26000003", patch.getPatchUpi());
        assertEquals(PatchSubType.UPDATE, patch.getPatchSubType());
        assertEquals(1, patch.getComponents().size());
        PatchInventory.Component c = patch.getComponents().get(0);
        assertEquals("oracle.rdbms 19.0.0.0.0", c.getName() + " " + c.getVersion());
        assertTrue(c.isRequired());
    }

    @Test
    void aFolderWithoutMetadataIsNoPatch()
    {
        // An empty folder yields PatchNotFoundException, not an invalid-metadata error.
        assertThrows(PatchNotFoundException.class, () -> BasePatchFactory.instance().createPatch(tmp.toString()));
    }

    @Test
    void metadataWithoutIdIsInvalid() throws Exception
    {
        // etc/config/inventory.xml is present, so the folder is read as a patch; its metadata
        // holds only unique_patch_id, so it is refused as invalid.
        Path inv = Files.createDirectories(tmp.resolve("etc/config")).resolve("inventory.xml");
        Files.writeString(inv, "<oneoff_inventory><unique_patch_id>1</unique_patch_id></oneoff_inventory>");
        assertThrows(InvalidPatchMetadataException.class, () -> BasePatchFactory.instance().createPatch(tmp.toString()));
    }
}
