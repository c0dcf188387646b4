package oracle.dbsysmodel.patchsdk;

import dbmodel.patchmodel.PatchPackage;

import java.util.Map;

/**
 * Recognises one kind of patch of the database system model, in a directory or in the map of an
 * archive's entries, and builds its model.
 */
public interface PatchValidatorAndGenerator {
    boolean isPatchValid(String patchLocation) throws PatchPackageException;

    /**
     * The map holds an archive's entries, keyed and filled as the caller builds it; it is untyped.
     */
    boolean isPatchValid(Map map) throws PatchPackageException;

    /**
     * Builds the model of the patch at a directory, for the kind this generator recognises.
     */
    PatchPackage generate(String patchLocation) throws PatchPackageException;

    PatchPackage generate(Map map) throws PatchPackageException;

    /**
     * The tool that applies this kind of patch, e.g. "OPATCH".
     */
    String getPatchTool();
}
