package oracle.opatch.twophase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.NApply;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Customize phase one actions for napply
 */

public class NApplyOperator extends PhaseOneOperator {

    /**
     * Location of the napply key file in the prereq result directory of the
     * Oracle home.
     */
    @Override
    public String getPrefix() {
        String aCache = OPatchEnv.getPrereqResultFileLoc(OPatchEnv.getOracleHome()) + File.separator + "napply.key";
        return aCache;

    }

    @Override
    public String getKeyPostfix() {
        return "napply";
    }


    /**
     * Applies the patches to the shared home and collects the files that the
     * applied delete actions removed and no later copy action brought back.
     *
     * @param aSharedHome
     * @param piList
     * @return the files to delete, keyed by path, with their relative names
     */
    @Override
    public Map<Path, String> modify(String aSharedHome, PatchObject[] piList) throws Exception {
        /* 0. Set all the current local autorbk as empty */
        OneOffEntry[] oldAutoRbkList = new OneOffEntry[0];
        OPatchUtilHelper.setAutoRollbackOneOffs(oldAutoRbkList);

        NApply.legacy_process_binary(aSharedHome, piList);

        /*
         * 1. add the successfully applied delete/copy booking in the shared
         * home
         */

        Map<Path, String> remove = new HashMap<>();
        // For each patch, deletes are booked before copies. A copy therefore cancels deletes from
        // the same or an earlier patch, while a delete in a later patch books the file again.
        for (PatchObject patch : piList) {

            ListIterator das = patch.getAllIncludedDeleteActions();
            ListIterator cas = patch.getAllTruelyIncludedCopyActions();

            while (das.hasNext()) {
                DeleteAction da = (DeleteAction) das.next();

                // Snowball delete actions only count when applied
                if (da.isSnowBallDeleteAction()) {
                    // Snowball deletes count only when applied. The plain deletes below are booked
                    // whether or not they ran.
                    if (da.isAppliedOK()) {
                        String fileName = da.getRelativePath();
                        Path filePath = WrapperFactory.getNioServiceWrapper().getPath(fileName);
                        boolean isDir = Files.isDirectory(filePath);
                        // Directories are never booked; the map holds files only.
                        if (!isDir) {
                            remove.put(filePath, fileName);
                        }
                    }
                } else {
					/*
					 * this=delete actions of individual patches in this session
					 */
                    String fileName = da.getRelativePath();

                    Path filePath = WrapperFactory.getNioServiceWrapper().getPath(fileName);
                    boolean isDir = Files.isDirectory(filePath);
                    if (!isDir) {
                        remove.put(filePath, fileName);
                    }
                }
            }

            while (cas.hasNext()) {
                CopyAction ca = (CopyAction) cas.next();

                // Snowball copy actions only count when applied
                if (ca.isSnowBallCopyAction()) {
                    // As with deletes, only an applied snowball copy cancels a booking.
                    if (ca.isAppliedOK()) {
                        String fileName = ca.getFilename();

                        Path filePath = WrapperFactory.getNioServiceWrapper().getPath(fileName);
                        // If having booking the file is also a to-be-deleted
                        // file, then just remove the booking
                        if (remove.containsKey(filePath)) {
                            // If the path is a file in one home and a directory in the other, the
                            // booking is kept so the old entry still gets removed.
                            if (isDiffType(aSharedHome, OPatchEnv.getOracleHome(), fileName)) {
                                OLogger.justlog(OLogger.INFO, "Add to delete list, because there is change between file/dir at the same path: " + filePath);
                                continue;
                            }
                            remove.remove(filePath);
                        }
                    }
                } else {
					/*
					 * this=copy actions of the single patches applied in the
					 * current set of changes.
					 */
                    String fileName = ca.getFilename();

                    Path filePath = WrapperFactory.getNioServiceWrapper().getPath(fileName);
                    // If having booking the file is also a to-be-deleted file,
                    // then just remove the booking
                    if (remove.containsKey(filePath)) {
                        // Same rule as above: a file/directory mismatch between the homes keeps
                        // the booking.
                        if (isDiffType(aSharedHome, OPatchEnv.getOracleHome(), fileName)) {
                            OLogger.justlog(OLogger.INFO, "Add to delete list, because there is change between file/dir at the same path: " + filePath);
                            continue;
                        }
                        remove.remove(filePath);
                    }
                }
            }//end while
        }// end for loop
        return remove;
    }

    /**
     * Returns true only when the path exists in both homes, as a file in one and a directory in
     * the other. A path missing from either home gives false.
     */
    private boolean isDiffType(String aSharedHome, String anOracleHome, String fileName) {
        boolean isDiff = false;
        Path fileInSOH = Paths.get(aSharedHome + File.separator + fileName);
        Path fileInOH = Paths.get(anOracleHome + File.separator + fileName);
        if (Files.exists(fileInSOH) && Files.exists(fileInOH)) {
            if (Files.isDirectory(fileInSOH) && Files.isRegularFile(fileInOH)) {
                isDiff = true;
            }

            if (Files.isRegularFile(fileInSOH) && Files.isDirectory(fileInOH)) {
                isDiff = true;
            }

        }

        return isDiff;
    }

    @Override
    public PatchObject[] buildInputPatchList(PatchObject patch, PatchObject[] patchList) {
        if (patch.getIsComposite()) {
            if (patch.isActiveCompositeSubPatch()) {
                String patchLoc = patch.getPatchLocation();
                // The parent directory of an active subpatch is taken as the top composite
                // location, and all of its subpatches are returned. For example, a subpatch at
                // /stage/1/2 yields the subpatches of /stage/1.
                String topCompositeLoc = WrapperFactory.getNioServiceWrapper().getPath(patchLoc).getParent().toString();
                return CompositePatchObject.getCompositeSubPatches(topCompositeLoc);
            } else {
                // An inactive composite subpatch contributes no patches to apply.
                return new PatchObject[0];
            }
        } else {
            return new PatchObject[]{patch};
        }
    }

    @Override
    public List<PatchObject> getScriptsSavePatchList(PatchObject p, PatchObject[] piList) {
        // Only p is returned and piList is ignored. The result is a new ArrayList, so callers may
        // modify it.
        return new ArrayList<>(Arrays.asList(p));
    }
}
