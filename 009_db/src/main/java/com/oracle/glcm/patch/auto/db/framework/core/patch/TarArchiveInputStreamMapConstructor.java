/*
 * Builds the same kind-keyed metadata map from a tar patch archive, reusing newMap and addEntry so
 * entries are classified and stored exactly as for a zip.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.io.IOException;
import java.util.HashMap;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads the metadata of a patch archive (tar) into the map PatchPlanZipStreamMapConstructor
 * describes.
 */
public class TarArchiveInputStreamMapConstructor {

    public HashMap<String, Object> ConstructMap(TarArchiveInputStream tar) throws PatchPackageException {
        HashMap<String, Object> map = PatchPlanZipStreamMapConstructor.newMap();
        try {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                // Only file entries are read, so directory entries are passed over. Reading the
                // tar stream yields only the current entry's bytes.
                if (entry.isFile()) {
                    PatchPlanZipStreamMapConstructor.addEntry(map, entry.getName(), tar);
                }
            }
        } catch (IOException e) {
            throw new PatchPackageException("Cannot read the patch archive: " + e.getMessage(), e);
        }
        return map;
    }
}
