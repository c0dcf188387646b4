package oracle.opatch.opatchsdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.opatchsdk.patchrepresentation.InvalidPatchPackageException;
import oracle.opatch.opatchsdk.patchrepresentation.PatchType;
import oracle.opatch.opatchsdk.patchrepresentation.PatchVariant;
import oracle.opatch.patchsdk.PatchPackageException;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Tells what kind of patch a directory holds, from its layout: a bundle.xml at the top makes an
 * engineered system patch, etc/config/composite.xml a composite patch and etc/config/inventory.xml
 * a single patch. The ID of a composite or engineered system patch is its directory name; that of
 * a single patch is read from its metadata.
 */
public class OPatchPatchFactory
{
    /**
     * Not instantiable; only the static factory method is used.
     */
    private OPatchPatchFactory()
    {
    }

    /**
     * Returns the patch at the location, or null if the directory holds no patch.
     */
    public static PatchVariant getPatchInstance(String patchLocation)
        throws PatchPackageException, InvalidPatchPackageException
    {
        Path dir = WrapperFactory.getNioServiceWrapper().getPath(patchLocation);
        if (!Files.isDirectory(dir)) {
            throw new PatchPackageException("The patch location \"" + patchLocation + "\" is not a directory.");
        }
        // Normalizing first makes a trailing "." or ".." give the real directory name, e.g.
        // "/stage/12345/." gives "12345".
        String name = dir.toAbsolutePath().normalize().getFileName().toString();
        String etcConfig = "etc" + File.separator + "config" + File.separator;
        // The checks run in order, so a directory with both bundle.xml and
        // etc/config/composite.xml counts as an engineered system patch.
        if (Files.isRegularFile(dir.resolve("bundle.xml"))) {
            return new PatchVariant(PatchType.ENGSYSTEM, name, patchLocation);
        }
        if (Files.isRegularFile(dir.resolve(etcConfig + "composite.xml"))) {
            return new PatchVariant(PatchType.COMPOSITE, name, patchLocation);
        }
        if (Files.isRegularFile(dir.resolve(etcConfig + "inventory.xml"))) {
            try {
                return new PatchVariant(PatchType.SINGLETON, new OPatchPatch(patchLocation).getPatchId(), patchLocation);
            } catch (OPatchException e) {
                throw new InvalidPatchPackageException("The patch at \"" + patchLocation + "\" cannot be read: " + e.getMessage());
            }
        }
        // Reached when none of the three marker files is present.
        return null;
    }
}
