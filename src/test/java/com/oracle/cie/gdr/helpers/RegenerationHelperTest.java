/*
 * Backs up a patch's compDef.xml with RegenerationHelper, deletes the file, then restores the
 * rollback backups. It checks that the file comes back with its content and that the rollback
 * folder is removed.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegenerationHelperTest {

    @TempDir
    Path tmp;

    @Test
    void rolledBackMetadataIsPutBackAndTheRollbackFolderRemoved() throws Exception {
        // The file sits in the patches folder of component c, version 1.0, beside the rollback
        // folder named below.
        Path patchFile = Files.createDirectories(tmp.resolve("Components/c/1.0/patches/p1")).resolve("compDef.xml");
        Files.writeString(patchFile, "patched");
        Path rollback = tmp.resolve("Components/c/1.0/rollback");

        RegenerationHelper.getInstance().backupRollbackPath(patchFile, rollback);
        Files.delete(patchFile);
        // Takes no paths: what gets restored comes from the earlier backupRollbackPath call.
        RegenerationHelper.getInstance().restorePatchRollbackBackupPaths();

        assertEquals("patched", Files.readString(patchFile));
        assertFalse(Files.exists(rollback));
    }
}
