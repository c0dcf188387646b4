/*
 * Reports the RU version recorded in a patch's inventory, either for a patch ZIP or directory
 * about to be applied or for a patch already present under an Oracle Home. Both lookups start from
 * an empty string and return it unchanged when inputs are empty or unreadable. Otherwise they read
 * the first patch object they find and return its RU version. The rollback lookup first checks the
 * home's patch storage directory for an entry named after the patch ID, then expands a composite
 * patch into its constituents before loading patch objects. Failures are logged at SEVERE and
 * rethrown to the caller.
 */
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Implementation of {@code RUHelper} interface.
 */
public class RUHelperImpl implements RUHelper
{
    @Override
    public String getRUVersionForPatchApply(final String patchDirectory)
            throws OPatchException
    {
        // The empty string is the result for every case that never reaches a patch inventory.
        String ruVersion = "";

        Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().
                getPath(patchDirectory);

        // Both conditions must hold, or the method skips straight to logging and returning the
        // empty string.
        if (!isEmpty(patchDirectory) && Files.isReadable(patchDirectoryPath))
        {
            try
            {
                // An empty array skips the loop, so the method falls through and returns the empty
                // string.
                OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);

                // The loop body always returns, so only the first patch is read: for an array of
                // three patches, element 0 alone supplies the version.
                for (OPatchPatch patch : patchArray)
                {
                    PatchObject patchObject = patch.getPo();

                    ruVersion = patchObject.getPatchInventory().getRUVersion();

                    OLogger.log(OLogger.INFO, "RU Version for Apply: " + ruVersion);

                    return ruVersion;
                }
            }
            catch (OPatchException e)
            {
                // The exception is logged and then rethrown unchanged, so callers still receive
                // the original OPatchException.
                OLogger.log(OLogger.SEVERE, e.getMessage());
                throw e;
            }
        }

        // Reached only when the input was rejected or no patch was found, so the value logged here
        // is the empty string.
        OLogger.log(OLogger.INFO, "RU Version for Apply: " + ruVersion);

        return ruVersion;
    }

    @Override
    public String getRUVersionForPatchRollback(final String oracleHome, final String patchID)
            throws Exception
    {
        String ruVersion = "";

        Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome);

        // All three checks must pass, or the empty string is returned without scanning patch
        // storage.
        if (!isEmpty(patchID) && !isEmpty(oracleHome) && Files.isReadable(oracleHomePath))
        {
            final String[] patchIDs = {patchID};

            StringBuffer patchStorage = new StringBuffer(
                    oracleHome + File.separator + OPatchEnv.getPatchStorageName());

            Path patchStoragePath = WrapperFactory.getNioServiceWrapper()
                    .getPath(patchStorage.toString());

            // For patch ID 12345 the filter accepts names such as 12345_abc, so the scan below
            // sees only this patch's storage entries.
            DirectoryStream.Filter<Path> dirFilter = getDirectoriesFilter(patchIDs);

            // If the storage directory is missing or is not a directory, newDirectoryStream throws
            // an IOException, which the catch below logs and rethrows.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter))
            {
                // The stream is opened only to test whether any entry for the patch exists, and it
                // is closed when this block exits.

                Iterator<Path> dirStreamItr = dirStream.iterator();

                // No matching entry means the patch has nothing in storage, so the empty version
                // is returned before any patch objects are loaded.
                if (null == dirStreamItr || !dirStreamItr.hasNext())
                {
                    OLogger.log(OLogger.FINE,
                            "There is no patchID " + patchID + " under patchStorageDir "
                            + patchStoragePath.toAbsolutePath().toString());

                    return ruVersion;
                }

                String compositeFilePatch = CompositePatchObject.getCompositeFilePathFromOH(
                        oracleHome, patchID);

                String[] constituentList = {compositeFilePatch};

                Path compositeFilePatchPath = WrapperFactory.getNioServiceWrapper()
                        .getPath(compositeFilePatch);

                // When the composite file exists, the version is taken from its constituent
                // patches; otherwise the patch ID alone is the only patch looked up.
                if (Files.exists(compositeFilePatchPath))
                {
                    constituentList = CompositePatchObject
                            .getConstituentList(compositeFilePatch);
                }
                else
                {
                    constituentList = new String[]{patchID};
                }

                // Loads patch objects for the constituent IDs from the Oracle Home, and only the
                // first of them is used.
                PatchObject[] patchObject = OPatchUtilHelper
                        .getPatchesToRollback(oracleHome, constituentList,
                                "RUVersionForPatchRollback");

                // The body always returns, so for constituents A and B only A's RU version is
                // returned, and an empty array falls through to the empty result.
                for (PatchObject po : patchObject)
                {
                    ruVersion = po.getPatchInventory().getRUVersion();

                    OLogger.log(OLogger.INFO, "RU Version for Rollback : " + ruVersion);

                    return ruVersion;
                }
            }
            catch (Exception e)
            {
                // Any failure, including I/O from the directory scan, is logged at SEVERE and
                // rethrown as is.
                OLogger.log(OLogger.SEVERE, e.getMessage());
                throw e;
            }
        }

        OLogger.log(OLogger.INFO, "RU Version for Rollback: " + ruVersion);

        return ruVersion;
    }

    /**
     * Checks whether a given string is null or empty
     *
     * @param string The string to check
     * @return {@code true} if the string is null or empty; {@code false} otherwise
     */
    private boolean isEmpty(final String string)
    {
        // The null test comes first, so the string methods are never called on null.
        return null == string || string.equals("") || string.isEmpty();
    }

    /**
     * Builds a filter accepting entries whose names start with one of the
     * given patch IDs followed by an underscore.
     *
     * @param patchIds the patch IDs to match
     * @return the directory filter
     */
    private DirectoryStream.Filter<Path> getDirectoriesFilter(
            final String[] patchIds)
    {
        // The anonymous filter keeps the patch ID array. With ID 123, the underscore makes it
        // accept 123_x and reject 1234_x.
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
        {
            public boolean accept(Path entry) throws IOException
            {
                for (String patchId : patchIds)
                {
                    if (entry.getFileName().toString().startsWith(patchId + "_"))
                    {
                        return true;
                    }
                }
                return false;
            }
        };

        return filter;
    }
}
