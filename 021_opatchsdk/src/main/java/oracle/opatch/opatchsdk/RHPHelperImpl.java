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

public class RHPHelperImpl implements RHPHelper
{
    /**
     * This API can be used to determine if the patch specified by the patchDirectory is for Rolling Database Patch (RHP).
     */
    @Override
    public boolean isRHPPatchForPatchApply(String patchDirectory) throws OPatchException
    {
        boolean isRhpPatch = false;
        Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().getPath(patchDirectory, new String[]{});
        // Empty or unreadable directories return false without an exception.
        if (!isEmpty(patchDirectory) && Files.isReadable(patchDirectoryPath)) {
            try {
                OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);
                for (OPatchPatch patch: patchArray) {
                    PatchObject patchObject = patch.getPo();
                    isRhpPatch = patchObject.getPatchInventory().isRhpPatch();
                    // Returns at the first RHP patch found; a directory with no patches returns
                    // false.
                    if (isRhpPatch) {
                        //The patch is Rhp Patch
                        return isRhpPatch;
                    }
                }
            } catch (OPatchException e) {
                OLogger.log(OLogger.SEVERE,e.getMessage());
                throw e;
            }
        }
        return isRhpPatch;
    }

    /**
     * This API is used to determine if the patch to be rolled back is for Rolling Database Patch (RHP).
     * @param oracleHome
     * @param patchID
     * @return true when the patch or one of its constituents is an RHP patch
     */
    @Override
    public boolean isRHPPatchForPatchRollback(String oracleHome, String patchID) throws Exception
    {
        //Patch IDs whose inventory is checked
        String constituentList[] = null;
        
        boolean isRhpPatch = false;
        Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome, new String[]{});
        // Missing inputs or an unreadable home give false, not an exception.
        if (isEmpty(patchID) || isEmpty(oracleHome) || !Files.isReadable(oracleHomePath)) {
            return isRhpPatch;
        }

        // The storage directory filter matches names that start with "<patchID>_".
        String[] patchIDs = new String[] { patchID };

        StringBuffer patchStorage = new StringBuffer(oracleHome);
        patchStorage.append(File.separator).append(OPatchEnv.getPatchStorageName());

        Path patchStoragePath = WrapperFactory.getNioServiceWrapper().getPath(patchStorage.toString(), new String[]{});
        // get all the entries for the patch id under patch storage directory.
        DirectoryStream.Filter<Path> dirFilter = getDirectoriesFilter(patchIDs);

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter)) {

            // The stream is closed when this block exits.
            Iterator<Path> dirStreamItr = dirStream.iterator(); // entries named patchID_...

            // If patch storage has no entry for this ID, the patch is taken as not installed and
            // the result is false.
            if (null == dirStreamItr || !dirStreamItr.hasNext()) {
                OLogger.log(OLogger.FINE, "There is no patchID " + patchID + " under patchStorageDir "
                        + patchStoragePath.toAbsolutePath().toString());
                return isRhpPatch;
            }
            String compositeFilePatch = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
            // This assignment is overwritten in both branches below.
            constituentList = new String[1];
            constituentList[0] = compositeFilePatch;

            Path compositeFilePatchPath = WrapperFactory.getNioServiceWrapper().getPath(compositeFilePatch, new String[]{});
            // If a composite file exists, its constituents are checked; otherwise only patchID
            // itself is checked.
            if (Files.exists(compositeFilePatchPath)) {
                // composite patch: read the list of constituent patch IDs
                constituentList = CompositePatchObject.getConstituentList(compositeFilePatch);
            } else {
                constituentList = new String[1];
                constituentList[0] = patchID;
            }
            PatchObject[] patchObject = OPatchUtilHelper.getPatchesToRollback(oracleHome,
                    constituentList, "isRHPPatchForPatchRollback" );
            // True as soon as any constituent is an RHP patch.
            for (PatchObject po: patchObject) {
                isRhpPatch = po.getPatchInventory().isRhpPatch();
                if (isRhpPatch) {
                    //The patch is Rhp Patch
                    return isRhpPatch;
                }
            }
        } catch (Exception e) {
            OLogger.log(OLogger.SEVERE,e.getMessage());
            //Rethrow exception for caller 
            throw e;
        }
        return isRhpPatch;
    }

    private boolean isEmpty(String string) {
        // The equals check and isEmpty test the same thing.
        return null == string || string.equals("") || string.isEmpty();
    }

    private DirectoryStream.Filter<Path> getDirectoriesFilter(final String patchIds[]) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {

            @Override
            public boolean accept(Path entry) throws IOException {
                for (String patchId : patchIds) {
                    // The trailing underscore stops "123" from matching "1234_...".
                    if (entry.getFileName().toString().startsWith(patchId + "_")) {
                        return true;
                    }
                }
                return false;
            }
        };
        return filter;
    }
}
