package oracle.opatch.patchsdk;

import java.util.Map;

import oracle.opatch.patchsdk.patchmodel.PatchPackage;

/**
 * Recognises one kind of patch, in a directory or in the map of a zip archive (see
 * ZipStringResource), and builds its model.
 */
public interface PatchValidatorAndGenerator {
    boolean isPatchValid(String patchLocation) throws PatchPackageException;

    /**
     * A raw Map, as the value type depends on the key, e.g. INVENTORY and ACTION hold maps of
     * entry names to contents.
     */
    boolean isPatchValid(Map map) throws PatchPackageException;

    PatchPackage generate(String patchLocation) throws PatchPackageException;

    PatchPackage generate(Map map) throws PatchPackageException;

    /**
     * The tool that applies this kind of patch, e.g. "OPATCH".
     */
    String getPatchTool();
}
