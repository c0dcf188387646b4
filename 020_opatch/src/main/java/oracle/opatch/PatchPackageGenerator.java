package oracle.opatch;

import oracle.opatch.patchsdk.OPatchBundlePatchValidatorAndGenerator;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.patchsdk.patchmodel.PatchPackage;

/**
 * Builds the patch model of a staged bundle patch (a directory with bundle.xml) with its sub
 * patches.
 */
class PatchPackageGenerator
{
    private PatchPackageGenerator() {}

    static PatchPackage getPatchInstance(String patchLocation) throws PatchPackageException
    {
        OPatchBundlePatchValidatorAndGenerator bundle = new OPatchBundlePatchValidatorAndGenerator();
        // Checked first, so an invalid location throws before generate runs.
        if (!bundle.isPatchValid(patchLocation)) {
            throw new PatchPackageException("No bundle patch found at \"" + patchLocation + "\".");
        }
        return bundle.generate(patchLocation);
    }
}
