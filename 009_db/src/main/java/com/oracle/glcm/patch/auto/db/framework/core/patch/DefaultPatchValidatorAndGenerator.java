package com.oracle.glcm.patch.auto.db.framework.core.patch;

import dbmodel.patchmodel.GenericSingletonPatch;
import dbmodel.patchmodel.PatchPackage;
import dbmodel.patchmodel.PatchingTool;

import java.io.File;
import java.util.Map;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * A sub-patch applied by a tool other than OPatch: known only as the folder it is in, whose name
 * is its id.
 */
public class DefaultPatchValidatorAndGenerator implements PatchValidatorAndGenerator {

    /**
     * Any existing directory is accepted; nothing inside it is checked.
     */
    @Override
    public boolean isPatchValid(String patchLocation) {
        return new File(patchLocation).isDirectory();
    }

    /** Such a patch is never recognised in an archive. */
    @Override
    public boolean isPatchValid(Map map) {
        return false;
    }

    @Override
    public PatchPackage generate(String patchLocation) throws PatchPackageException {
        File dir = new File(patchLocation);
        GenericSingletonPatch patch = new GenericSingletonPatch();
        patch.setPatchLocation(patchLocation);
        // Both ids come from the folder name, e.g. ".../12345" gives 12345, so rolling back uses
        // the same id.
        patch.setPatchID(dir.getName());
        patch.setPatchIdOfRollbackPatch(dir.getName());
        return patch;
    }

    @Override
    public PatchPackage generate(Map map) throws PatchPackageException {
        throw new PatchPackageException("A patch of another tool than OPatch cannot be read from an archive");
    }

    @Override
    public String getPatchTool() {
        return PatchingTool.OTHER.toString();
    }
}
