/*
 * Moves patch directories between the home's storage folder and zip archives elsewhere, and keeps
 * a JAXB-bound mapping XML in step with the disk. archive runs
 * spaceAndFilePermissionForUtilArchive first, which fills patchDirSpaceMap. It then loads the
 * mapping into patchArchives and lets getPatchDirDetails group PatchManager entries by patch id in
 * processedPatchIdMap. It zips each directory and merges the results into patchArchives through
 * updatePatchArchivesInfo. It backs up and saves the XML, and only then verifies each zip and
 * deletes its source directory. unarchive and cleanuparchives also load patchArchives, change
 * flags or entries in memory and persist them through updatePatchArchiveMappingFile; the
 * collection fields are never cleared, so state from one call stays visible to the next on the
 * same instance.
 */
package oracle.opatch.opatchutil.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import oracle.glcm.opatch.common.api.Utility;
import oracle.opatch.HelpSession;
import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.PatchObject;
import oracle.opatch.SystemCall;
import oracle.opatch.ZipUtilities;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.archive.jaxb.FileMetaData;
import oracle.opatch.opatchutil.archive.jaxb.PatchArchive;
import oracle.opatch.opatchutil.archive.jaxb.PatchArchives;
import oracle.opatch.wrappers.WrapperFactory;
import oracle.sysman.oii.oiip.oiipg.OiipgFileSystem;

import org.apache.commons.compress.archivers.ArchiveException;

/*
 *  Archives patch directories from .patch_storage into a secondary location,
 *  restores them and records each archive in .patch_archive_mapping.xml.
 */

public class PatchArchiver {
    /**
     * Name of the storage folder under the home; joined with the home path to locate the patch
     * directories, the mapping XML and the backup folder for it.
     */
    private String PATCH_STORAGE_DIR = ".patch_storage";
    /**
     * Filled by spaceAndFilePermissionForUtilArchive, mapping each full patch directory path
     * string to its byte size as a decimal string. getPatchDirDetails looks sizes up with a path
     * built the same way, so the space check must run first or the recorded size is null.
     */
    private Map<String, String> patchDirSpaceMap = new HashMap<>();
    /**
     * Patch id to the PatchManager entries for each of its directories to be archived in this run,
     * built by getPatchDirDetails; one id can own several directories, e.g. 123_a and 123_b both
     * map under 123.
     */
    private Map<String, List<PatchManager>> processedPatchIdMap = new HashMap<>();
    /**
     * In-memory copy of the mapping XML loaded by readPatchArchiveMappingFile; every lookup, edit
     * and save in this class works on this object, and the lookup helpers treat null as having no
     * entries.
     */
    private PatchArchives patchArchives = null;
    /**
     * Set by archive only when the mapping file loaded with at least one entry; getPatchDirDetails
     * consults the stored entries only while it is true.
     */
    private boolean isMappingFilePresent = false;
    /**
     * Patch ids left out of archive or unarchive; archive turns its result into 1 when this is
     * non-empty. The same id can appear more than once.
     */
    private List<String> skippedPatches = new ArrayList<>();
    /**
     * Metadata entries that passed the checks in prepareUnarchiveListOfPatches and are to be
     * extracted by unarchive; also the input to the unzip space check.
     */
    private List<FileMetaData> processPatches_unarchive = new ArrayList<>();
    /**
     * Extraction target for unarchive, the home's storage folder; set in unarchive before
     * runSpaceRequiredforUnzipOperation reads it.
     */
    private Path patchArchiveUnzipPath;
    /**
     * Turned on by updateFileMetadataInfo whenever a metadata entry is written; archive saves the
     * mapping only when it is set.
     */
    private boolean hasUpdated = false;
    /**
     * Operation labels handed to updatePatchArchiveMappingFile, which passes them on as the prefix
     * of the backup file name.
     */
    private String archive_operation = "archive";
    private String unarchive_operation = "unarchive";
    private String cleanup_operation = "cleanuparchives";
    /**
     * Home path of the latest operation; set by archive, unarchive and cleanuparchives and read
     * later by verifyArchive and getPatchDirDetails, which take no home argument.
     */
    private String oracleHomePath = "";

    /**
     * Digest of a single readable regular file via Utility.getSha1sum. Returns an empty string
     * when the path is null, missing, unreadable or a directory, or when hashing throws, so
     * callers comparing it with a stored checksum see a mismatch rather than an exception.
     */
    public String calculateCheckSum(Path patchDir) {
        OLogger.justlog(OLogger.INFO, "PatchArchiver :: calculateCheckSum()");
        String checkSum = "";
        try {
            if (patchDir != null) {
                File file = patchDir.toFile();
                if (file.exists() && file.canRead() && !file.isDirectory()) {
                    checkSum = Utility.getSha1sum(file);
                }
            }
        } catch (Exception ex) {
            checkSum = "";
            OLogger.justlog(OLogger.SEVERE,
                    "PatchArchiver :: calculateCheckSum() :: failed.");
        }
        OLogger.justlog(OLogger.INFO,
                "PatchArchiver :: calculateCheckSum() :: Done.");
        return checkSum;
    }

    /**
     * Unzips an archive into destLocation and returns true only when the extracted top-level
     * directory exists, is non-empty and its recursive byte total equals srcFileSize. Any other
     * outcome returns false, including unreadable input, an unwritable destination or an
     * IOException while listing, which is printed.
     */
    public boolean unzipAndValidateArchivedPatch(Path srcDirTobeArchived, Path destLocation, long srcFileSize) {
        OLogger.justlog(OLogger.INFO, "PatchArchiver :: unzipAndValidateArchivedPatch()");
        String topLevelDir = "";
        boolean isUnzipSuccess = false;
        System.out.println("src = " + srcDirTobeArchived + "::" + destLocation.toString() + "::" + srcFileSize);
        if (srcDirTobeArchived.toString() == null || destLocation.toString() == null) {
        } else if (!srcDirTobeArchived.toString().endsWith(".zip")) {
            OLogger.justlog(OLogger.SEVERE, "Not a valid archive file");
            System.out.println("Not a valid archive file");
        }
        // The unzip is attempted only when the zip is readable and the destination is a writable
        // directory; the earlier extension check only logs and does not stop this.
        if (!Files.isReadable(srcDirTobeArchived) || !Files.isDirectory(destLocation) || !Files.isWritable(destLocation)) {
            OLogger.justlog(OLogger.SEVERE, "Unable to unzip the archived directory."
                    + "Check the permissions." + destLocation.toString());
            System.out.println("Unable to unzip the archived directory."
                    + "Check the permissions." + destLocation.toString());
        } else {
            // ZipUtilities.unzip returns the name of the top-level entry, which is joined to the
            // destination to find the extracted directory.
            topLevelDir = ZipUtilities.unzip(srcDirTobeArchived.toString(), destLocation.toString());
            System.out.println(topLevelDir);
            Path unzippedPath = WrapperFactory.getNioServiceWrapper().getPath(destLocation.toString(), topLevelDir);
            System.out.println("unzippedPath = " + unzippedPath.toString());
            try {
                // Listing the directory confirms that at least one entry was extracted before any
                // sizes are compared.
                if (Files.isDirectory(unzippedPath) && Files.list(unzippedPath).findAny().isPresent()) {
                    OLogger.justlog(OLogger.INFO, "it has unzipped the dir");
                    System.out.println("it has unzipped the dir" + unzippedPath.toString());
                    long fileSize = 0;
                    // Uses the same recursive regular-file total that
                    // spaceAndFilePermissionForUtilArchive records, so an exact match means the
                    // byte counts agree; e.g. 4096 recorded and 4096 measured returns true, while
                    // 4095 falls through to false.
                    fileSize =  getSpaceUsedInBytes(unzippedPath.toString());
                    // Validate the unzipped dir size to check if it has all contents
                    // Check with size parameter
                    if (fileSize == srcFileSize) {
                        OLogger.justlog(OLogger.WARNING, "unzipped patch archive dir size does not match with source");
                        System.out.println("unzipped patch archive dir size matches with source");
                        return true;
                    }
                } else {
                    OLogger.justlog(OLogger.WARNING, "unzip dir does not exists");
                    System.out.println("unzip dir does not exists");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isUnzipSuccess;
    }

    /*
     * Checks write permission and free space of the archive location
     * for all the given patch dirs of the patch storage.
     */
    public boolean spaceAndFilePermissionForUtilArchive(String patchStorageDir, List<String> listOfPatchDirs, String destPath) {
        // Besides the check, this records each directory's size in patchDirSpaceMap, which
        // getPatchDirDetails reads later; the destination must be writable before any size is
        // measured.
        OLogger.justlog(OLogger.INFO, "PatchArchiver::spaceAndFilePermissionForUtilArchive()");
        boolean isSuccess = false;
        //validate the write permission of dest_path
        if (!Files.isWritable(WrapperFactory.getNioServiceWrapper().getPath(destPath))) {
            OLogger.justlog(OLogger.SEVERE, "Archive directory: " + destPath + " has does not have permission to archive the patches");
            return isSuccess;
        } else {
            OLogger.justlog(OLogger.INFO, "Archive directory: " + destPath + " has required permission to archive the patches");
        }
        long totalSpaceNeeded = 0;
        // Listed entries that are not directories add nothing; e.g. directories of 100 and 250
        // bytes plus one plain file give a need of 350 bytes.
        for (String patchDirName : listOfPatchDirs) {
            Path patchPath = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDir, patchDirName);
            if (Files.isDirectory(WrapperFactory.getNioServiceWrapper().getPath(patchStorageDir, patchDirName))) {
                long patchDirSpace = getSpaceUsedInBytes(patchPath.toString());
                totalSpaceNeeded = totalSpaceNeeded + patchDirSpace;
                OLogger.justlog(OLogger.INFO, "Space for patch :: " + patchPath + " :: " + patchDirSpace);
                // Keyed by the full path string, matching the key getPatchDirDetails builds from
                // the same storage dir and name.
                patchDirSpaceMap.put(patchPath.toString(), String.valueOf(patchDirSpace));
            }
        }
        OLogger.justlog(OLogger.INFO, "Archive directory: " + destPath + " needs " + totalSpaceNeeded + " bytes.");
        boolean hasenoughSpaceInDest = OiipgFileSystem.isSpaceAvailable(totalSpaceNeeded,
                destPath);
        // Fails when the destination lacks the space or when the map is empty, i.e. no listed
        // entry was a directory; entries left from an earlier call on this instance also make the
        // map non-empty.
        if (!hasenoughSpaceInDest || patchDirSpaceMap.size() <= 0) {
            isSuccess = false;
            OLogger.justlog(OLogger.SEVERE, " No space to archive given patches in " + destPath);
        } else {
            OLogger.justlog(OLogger.INFO, "Archive directory: " + destPath + " has required space to archive the patches.");
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Manual run: enables console logging, measures a fixed patch directory, extracts its zip into
     * a scratch directory and prints whether the byte totals agree.
     */
    public static void main(String[] args) throws Throwable {
        HelpSession session = new HelpSession();
        try {
            OPatchACL.invokeOLogger(session, "enableConsoleOutput", null);
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        PatchArchiver archiver = new PatchArchiver();
        Path path = Paths.get("/scratch/app/123/product/11.2.0/dbhome_1/.patch_storage/202041_Aug_5_2020_08_03_02.zip");
        Path path1 = Paths.get("/scratch/app/123/product/11.2.0/dbhome_1/.patch_storage/202041_Aug_5_2020_08_03_02");
        long dirSize = archiver.getSpaceUsedInBytes(path1.toFile().toString());
        System.out.println("dir : " + path.toString());
        System.out.println("dir size : " + dirSize);
       boolean isValid = archiver.unzipAndValidateArchivedPatch(path, Paths.get("/scratch/tmp123"), dirSize);
       if (isValid) {
           System.out.println("file size is same");
       }
    }

    /**
     * Deletes one archive file and returns false only when the delete throws. A directory path is
     * left alone and reports true, and a path that no longer exists also reports true because
     * deleteIfExists does not fail on it.
     */
    public boolean deleteZipFromSecondaryPatchStorage(Path deletezip) {
        boolean success = true;
        if (!Files.isDirectory(deletezip)) {
            try {
                Files.deleteIfExists(deletezip);
            } catch (IOException e) {
                success = false;
            }
            if (!success) {
                OLogger.printlnOnLogAndVerbose(("File \"" + deletezip + "\" could not be deleted"));
            } else {
                OLogger.printlnOnLogAndVerbose(("Deleted the file \"" + deletezip + "\""));
            }
        }
        return success;
    }

    public boolean cleanuparchives(String oracleHomePath) {
        /*
         * Deletes the archive zips of patches that are already unarchived
         * and removes their entries from .patch_archive_mapping.xml.
         */
        boolean finalResult = false;
        // Stored so that helpers called later on this instance use this home.
        this.oracleHomePath = oracleHomePath;
        // Collects, by patch id, the metadata whose zip was deleted; the XML entries are removed
        // only after the scan, so the lists being iterated do not change inside the loops.
        Map<String, FileMetaData> MetadataMap = new HashMap<>();
        if (isPatchArchiveMappingFilePresent(oracleHomePath)) {
            boolean updateXMLFile = false;
            try {
                patchArchives = readPatchArchiveMappingFile(oracleHomePath); //all the list of patch archives
                // An empty mapping goes straight to the nothing-to-clean outcome, which counts as
                // success.
                if (patchArchives.getPatchArchive().size() > 0) {
                    for (
                            PatchArchive patchArchive : patchArchives.getPatchArchive()) {
                        OLogger.println("Patch id :" + patchArchive.getPatchId());
                        for (FileMetaData fileMetadata : patchArchive.getFileMetadata()) {
                            // Only entries flagged as unarchived are candidates, since their
                            // directory is back in storage and the zip is a leftover copy; entries
                            // still archived keep their zip.
                            if (fileMetadata.isUnarchived()) {
                                Path zipToBeDeleted = WrapperFactory.getNioServiceWrapper().getPath(fileMetadata.getSecondaryPatchstoragePath(),
                                        fileMetadata.getName());
                                OLogger.println("Deleting :" + zipToBeDeleted);
                                // A failed delete leaves the entry in the mapping, so a later
                                // cleanup can try again.
                                if (deleteZipFromSecondaryPatchStorage(zipToBeDeleted)) {
                                    OLogger.println("Deletion is Success and updating the XML object to remove entry:" + patchArchive.getPatchId());
                                    MetadataMap.put(patchArchive.getPatchId(), fileMetadata);
                                } else {
                                    OLogger.println("Deletion is Unsuccessful:" + zipToBeDeleted);
                                }
                            }
                        }
                    }
                    Iterator<Map.Entry<String, FileMetaData>> itr = MetadataMap.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, FileMetaData> entry = itr.next();
                        // Removal works on the in-memory patchArchives; a PatchArchive left with
                        // no metadata is dropped entirely.
                        if (removeFileEntryFromMappingFile(entry.getKey(), entry.getValue())) {
                            updateXMLFile = true;
                            OLogger.println("Removed the entry of :" + entry.getKey() + " from mappingXML file");
                        } else {
                            OLogger.println("Could not remove the entry from mapping  xml:" + entry.getKey() + " ");
                        }
                    }
                }
                // The file is written only if some entry was removed.
                // updatePatchArchiveMappingFile returns 0 after a save and 1 when no entries
                // remain and it deletes the file, so both count as success; -1 means the backup or
                // the save failed.
                if (updateXMLFile) {
                    int result = updatePatchArchiveMappingFile(oracleHomePath,
                            patchArchives, cleanup_operation);
                    if (result >= 0) {
                        OLogger.println("Updated Central mapping file. Cleanuparchives operation is completed");
                        finalResult = true;
                    } else {
                        OLogger.justlog(OLogger.WARNING, "Updated Central mapping file result:" + result);
                    }
                } else {
                    OLogger.println("Nothing to cleanup");
                    finalResult = true;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } else {
            OLogger.println(".patch_archive_mapping.xml is not present . Hence cleanuparchives session is skipped");
        }
        return finalResult;
    }

    /**
     * Adds the size strings of all queued metadata entries and asks whether that many bytes are
     * free under patchArchiveUnzipPath. A size that is not a number throws NumberFormatException,
     * which is caught and yields false; with nothing queued the need is 0.
     */
    public boolean runSpaceRequiredforUnzipOperation() {
        long totalSpaceNeeded = 0;
        try {
            for (FileMetaData fileMetaData : processPatches_unarchive) {
                totalSpaceNeeded = totalSpaceNeeded + Long.parseLong(fileMetaData.getSize());
            }
            boolean hasenoughSpaceInDest = OiipgFileSystem.isSpaceAvailable(totalSpaceNeeded,
                    patchArchiveUnzipPath.toString());
            if (hasenoughSpaceInDest) {
                OLogger.println("Total Space Needed for Unarchive :" + totalSpaceNeeded);
                OLogger.printlnOnLog("Space Prereq for Unarchive  : Pass");
                return true;
            } else {
                OLogger.printlnOnLog("Space Prereq for Unarchive  : Fail");
                OLogger.println(("Total Space Needed for Unarchive :" + totalSpaceNeeded + " is not " + "available under "
                        + patchArchiveUnzipPath.toString()));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores the requested patches into the home's storage folder. Returns true when at least
     * one zip was extracted and validated, or when nothing needed extracting and the space check
     * passed. Returns false when the mapping file is absent, the space check fails, or every
     * queued extraction failed validation.
     */
    public boolean unarchive(String oracleHomePath, ArrayList<String> patchesList) {
        boolean xmlToBeUpdated = false;
        boolean result = false;
        this.oracleHomePath = oracleHomePath;
        if (isPatchArchiveMappingFilePresent(oracleHomePath)) {
            OLogger.println("Started : unarchiving the patch dirs to OH/.patch_storage");
            OLogger.println("User specified list :" + patchesList);
            // Loaded before prepareUnarchiveListOfPatches, whose lookups go through patchArchives.
            patchArchives = readPatchArchiveMappingFile(oracleHomePath); //all the
            // list of patch archives
            patchArchiveUnzipPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR);
            // Returns true when nothing was queued, so its negation below means there is work to
            // do; the space check runs either way and sums to 0 for an empty queue.
            boolean shallProcess = prepareUnarchiveListOfPatches(patchesList, oracleHomePath);
            boolean spaceCheck = runSpaceRequiredforUnzipOperation();
            if (!shallProcess && spaceCheck) {
                try {
                    //unzip each of them
                    for (FileMetaData fileMetaData : processPatches_unarchive) {
                        String abs_path_of_the_zip = WrapperFactory.getNioServiceWrapper().getPath(fileMetaData.getSecondaryPatchstoragePath(),
                                fileMetaData.getName()).toString();
                        // Expected extracted directory is the zip name with .zip removed, under
                        // the home's storage folder; e.g. 123_a.zip becomes .patch_storage/123_a.
                        // If it is already there the patch counts as restored and the zip is not
                        // extracted over it.
                        Path check = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR,
                                fileMetaData.getName().replace(".zip", ""));
                        if (!Files.exists(check)) {
                            // The zip's top-level entry is the patch directory, so extracting into
                            // the storage folder recreates the path checked above.
                            ZipUtilities.unzip(abs_path_of_the_zip, patchArchiveUnzipPath.toString());
                            OLogger.justlog(OLogger.INFO, "Details for :" + fileMetaData.getName());
                            OLogger.justlog(OLogger.INFO, "Unarchived under original" + " .patch_storage");
                            //calculate the size of the unarchived dir
                            long after_unzip_size =  getSpaceUsedInBytes(check.toString());
                            OLogger.justlog(OLogger.INFO, "size of :" + check + " is in bytes :" + after_unzip_size);
                            OLogger.justlog(OLogger.INFO, "size from XML :" + fileMetaData.getSize());
                            // calculate check sum of the extracted folder
                            boolean isPatchDirChecksumCorrect = verifyPatchDirCheckSum(fileMetaData.getPatchdirChecksum(),
                                                                                       check.toString());
                            // Three checks must all hold: the directory exists, its recursive byte
                            // total equals the size string stored at archive time (e.g. "5120"
                            // against 5120), and the directory hash matches or no hash was stored.
                            if (Files.exists(check) && fileMetaData.getSize().equals(String.valueOf(after_unzip_size))
                                && isPatchDirChecksumCorrect) {
                                OLogger.println("Unarchive successful :" + check);
                                OLogger.justlog(OLogger.INFO, "Util unarchive is successful: " + fileMetaData.getName());
                                // Only the in-memory flag changes here. It is written to disk
                                // after the loop, and cleanuparchives later relies on this flag to
                                // find zips it may delete.
                                fileMetaData.setUnarchived(true);
                                xmlToBeUpdated = true;
                                result = true;
                            } else {
                                OLogger.println("Unarchive unsuccessful for : " + fileMetaData.getName());
                                // A directory that fails validation is removed, so a partial or
                                // altered copy does not stay in storage and the existence check
                                // above finds it absent on the next run.
                                OPatchSessionHelper.deleteRecurse(check.toString());
                                OLogger.justlog(OLogger.SEVERE, "Possible causes are checksum is different or unarchive " +
                                                "dir is not present: " + fileMetaData.getName());
                            }
                        } else {
                            OLogger.println("Dir is already present in primary .patch_storage and hence no need to unarchive: " + check);
                            OLogger.justlog(OLogger.INFO,
                                    "unarchive dir is already present in primary .patch_storage: " + fileMetaData.getName());
                        }
                    }
                    //persist the updated isUnarchived flags in the mapping file
                    if (xmlToBeUpdated) {
                        // Writes the new flags after backing up the previous file; its return
                        // value does not change result.
                        updatePatchArchiveMappingFile(oracleHomePath, patchArchives, unarchive_operation);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else {
                if (!spaceCheck) {
                    OLogger.println("Space check has failed for Unarchive");
                    result = false;
                } else {
                    OLogger.println("Nothing to unarchive");
                    result = true;
                }
            }
        } else {
            OLogger.println(".patch_archive_mapping.xml is not present.Hence, unarchive operation has been skipped. ");
            result = false;
        }
        return result;
    }

    /**
     * Recomputes the directory hash and compares it with the stored one. A failed recompute (null
     * or empty) always fails. A missing stored value passes, so entries written without a
     * directory hash are accepted unverified; otherwise the two strings must be equal.
     */
    private boolean verifyPatchDirCheckSum(String patchdirChecksum, String archivedPatchPath) {
        String sha1sumValue = generatePatchDirHash(archivedPatchPath);
        boolean isPatchDirChecksumSame = false;
        if (isContentValid(sha1sumValue)) {
            if (isContentValid(patchdirChecksum)) {
                if (sha1sumValue.equals(patchdirChecksum)) {
                    OLogger.justlog(OLogger.INFO, "Patch directory checksum in XML file matches with patch directory in OH. " );
                    isPatchDirChecksumSame = true;
                } else {
                    OLogger.justlog(OLogger.SEVERE, "Patch directory checksum in XML file does not match with " +
                            "patch directory in OH :" +
                            sha1sumValue + "::" + patchdirChecksum);
                    OLogger.debug("Patch directory checksum in XML file does not match with" +
                            " patch directory in OH : " +
                            "PatchDir checksum in xml :" + patchdirChecksum + " PatchDir checksum in OH: " + sha1sumValue);
                    isPatchDirChecksumSame = false;
                }
            } else {
                OLogger.debug("Assuming the patchdir_checksum attribute is not present in xml file." +
                        " Not verifying the patchdir checksum. " + patchdirChecksum);
                isPatchDirChecksumSame = true;
            }
        } else {
            OLogger.justlog(OLogger.SEVERE, "Error while calculating Patch directory checksum : " + sha1sumValue);
        }
        return isPatchDirChecksumSame;
    }

    /**
     * Queues into processPatches_unarchive every metadata entry of the requested ids that is still
     * archived, whose zip exists and whose file digest equals the stored checksum; each other
     * entry adds its id to skippedPatches. Ids unknown to the mapping are only logged. Returns
     * true when nothing was queued.
     */
    private boolean prepareUnarchiveListOfPatches(List<String> patchesList,
                                                  String oracleHomePath) {
        for (String patchID : patchesList) {
            String process_patch = "false";
            PatchArchive patchArchiveObj = validatePatchId(patchID);
            if (patchArchiveObj == null) {
                OLogger.justlog(OLogger.INFO,
                        "Invalid Patch as opatch could not find the patch " + "details in the mapping file:" + patchID);
            } else {
                //Iterate over the FileMetadata in PatchArchive and verify the file existence and check sum for each zip patch
                for (FileMetaData fileMetaData : patchArchiveObj.getFileMetadata()) {
                    // An id with several zips is judged per zip, so one id can be both queued and
                    // skipped.
                    if (fileMetaData.isUnarchived()) {
                         OLogger.justlog(OLogger.INFO,
                            "Skipping patch unarchive process for :" + patchID + ". It is already unarchived");
                        skippedPatches.add(patchID);
                        OLogger.println("Unarchive has been skipped as it is already unarchived:" + patchID);
                        process_patch = "false";
                    } else {
                        Path patchPathobj = WrapperFactory.getNioServiceWrapper().getPath(fileMetaData.getSecondaryPatchstoragePath(),
                                                                                          fileMetaData.getName());
                        if (Files.exists(patchPathobj)) {
                            // calculateCheckSum yields an empty string on read failure, which
                            // never equals a stored non-empty checksum, so an unreadable zip is
                            // skipped.
                            String checksum = calculateCheckSum(patchPathobj);
                            if (fileMetaData.getChecksum().equals(checksum)) {
                                process_patch = "true";
                                processPatches_unarchive.add(fileMetaData);
                            } else {
                                skippedPatches.add(patchID);
                                process_patch = "false";
                                OLogger.println("Unarchive has been skipped as there is a mismatch in the checksum. " + "Patch ID : " + patchID);
                                OLogger.justlog(OLogger.INFO,
                                        "Checksum from file :" + fileMetaData.getChecksum() + " && " + "Checksum of the existing file : " +
                                        checksum);
                            }
                        } else {
                            skippedPatches.add(patchID);
                            process_patch = "false";
                            OLogger.println("Unarchive has been skipped as the zip location is not present :" + patchPathobj);
                        }
                    }
                }
            }
        }
        if (processPatches_unarchive.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recursively totals the byte sizes of regular files under path; anything that is not a
     * regular file is descended into and adds 0 if it is not a directory. A missing or
     * non-directory path gives 0. An IOException while listing is logged and returns the bytes
     * summed so far; e.g. a 10-byte file plus a subfolder holding a 5-byte file gives 15.
     */
    private long getSpaceUsedInBytes(String path) {
        Path dir = WrapperFactory.getNioServiceWrapper().getPath(path);
        long size = 0;
        if (Files.exists(dir) && Files.isDirectory(dir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path file : stream) {
                    long eachSize = 0;
                    if (Files.isRegularFile(file)) {
                        eachSize = Files.size(file);
                    } else {
                        String eachPath = file.toAbsolutePath().toString();
                        eachSize = getSpaceUsedInBytes(eachPath);
                    }
                    size += eachSize;
                }
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
        return size;
    }

    /**
     * Zips each listed storage directory into archive_dir and records it. Returns -1 when the
     * prerequisite fails, the mapping cannot be read, a zip is not produced, zipping throws,
     * metadata validation fails or no entry exists to save. Returns 0 when the mapping was saved
     * and every archive verified, or nothing changed, and otherwise the verification failure count
     * plus any resave result. Returns 1 whenever a patch was skipped, overriding all of these.
     */
    public int archive(String oracleHomePath, ArrayList<String> patchesList, String archive_dir, ArrayList<String> listOfPatchDirs)
        throws IOException {
        OLogger.justlog(OLogger.INFO, "PatchArchiver::archive()");
        this.oracleHomePath = oracleHomePath;
        int archiveResult = -1;
        String patchStorageDir = getpatchStoragePath(oracleHomePath);
        // Must run first: besides checking space and permission, it fills patchDirSpaceMap, from
        // which getPatchDirDetails takes each directory's size.
        boolean isPrereqSuccess = spaceAndFilePermissionForUtilArchive(patchStorageDir, listOfPatchDirs, archive_dir);
        List<PatchManager> toBeDeleted = new ArrayList<>();

        if (isPrereqSuccess) {
            OLogger.justlog(OLogger.INFO, "PatchArchiver::spaceAndFilePermissionForUtilArchive() :: Success");

            if (isPatchArchiveMappingFilePresent(oracleHomePath)) {
                try {
                    // Loaded before getPatchDirDetails so that it can consult existing entries;
                    // updatePatchArchivesInfo later merges new entries into this same object.
                    patchArchives = readPatchArchiveMappingFile(oracleHomePath);
                    if (patchArchives == null) {
                        OLogger.justlog(OLogger.SEVERE, "Unable to read .patch_archive_mapping.xml. Archive operation has been stopped.");
                        return archiveResult;
                    }
                    if (patchArchives.getPatchArchive().size() > 0) {
                        OLogger.justlog(OLogger.INFO, "PatchArchiver:: readPatchArchiveMappingFile()\n" + " Details of already " + "archived" + " patches:\n");
                        for (PatchArchive patchArchive : patchArchives.getPatchArchive()) {
                            OLogger.justlog(OLogger.INFO, "---------------------------------------");
                            OLogger.justlog(OLogger.INFO, "Patch id " + patchArchive.getPatchId());
                            for (FileMetaData fileMetadata : patchArchive.getFileMetadata()) {
                                OLogger.justlog(OLogger.INFO,
                                        "Patch timestamp " + fileMetadata.getArchivedTimestamp());
                                OLogger.justlog(OLogger.INFO,
                                        "checksum " + fileMetadata.getChecksum());
                                OLogger.justlog(OLogger.INFO, "Name" + fileMetadata.getName());
                                OLogger.justlog(OLogger.INFO,
                                        "Patch path " + fileMetadata.getSecondaryPatchstoragePath());
                                OLogger.justlog(OLogger.INFO, "Size " + fileMetadata.getSize());
                            }
                        }
                        // Set only for a non-empty mapping; an exception while logging the entries
                        // is printed and the run continues with whatever was loaded.
                        isMappingFilePresent = true;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            // Retrieve patch dir names in Patch_storage by iterating the -patchesList
            //check if archive zip is already available in the dest loc
            getPatchDirDetails(patchStorageDir, listOfPatchDirs, archive_dir);
            // Archive the patchDirs using the processedPatchIdMap
            // Update the PatchManager objects with archived info

            for (String patchId : processedPatchIdMap.keySet()) {
                // Each directory of a patch id is zipped on its own to archive_dir/<dir name>.zip,
                // the name and location chosen in getPatchDirDetails.
                for (PatchManager patchManagerObj : processedPatchIdMap.get(patchId)) {
                    // Archive the patchDirs
                    Path patchArchiveZipPath =
                        WrapperFactory.getNioServiceWrapper().getPath(patchManagerObj.getPatchArchivePath(),
                                               patchManagerObj.getPatchArchiveName());
                    try {
                        OLogger.justlog(OLogger.INFO,
                                "Archiving Patch - " + patchId + " ....");
                        OLogger.printlnOnConsole("\nArchiving Patch - " + patchId +
                            " ....");
                        // compressZip writes the zip from the patch directory; whether the zip
                        // exists afterwards is the success test.
                        ZipUtilities.compressZip(patchArchiveZipPath.toString(),
                                                 patchManagerObj.getPatchPath().toString());

                        if (Files.exists(patchArchiveZipPath)) {
                            OLogger.justlog(OLogger.INFO,
                                    "Sucessfully archived patch - " + patchId +
                                                      " in " +
                                                      patchArchiveZipPath.toString());
                            OLogger.printlnOnConsole("Sucessfully archived patch - " + patchId +
                                               " in " +
                                               patchArchiveZipPath.toString());
                          // Timestamp from year through milliseconds, separated by underscores. It
                          // and the zip digest are recorded on the PatchManager and copied into
                          // the metadata by updateFileMetadataInfo.
                          String archived_timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(Calendar.getInstance().getTime());
                            String checkSum = calculateCheckSum(patchArchiveZipPath);
                            // Set values in patchmanager object
                            patchManagerObj.setChecksum(checkSum);
                            // A fresh archive is marked as not restored, the flag isPatchArchived
                            // and cleanuparchives read.
                            patchManagerObj.setUnarchived(false);
                            patchManagerObj.setArchived_timestamp(archived_timestamp); 
                            OLogger.printlnOnLog(OLogger.INFO,
                                    "\nPatch -" + patchId +
                                               " is archived in  : " +
                                               patchArchiveZipPath.toString());
                            OLogger.printlnOnLog(OLogger.INFO,
                                    "with checksum " + checkSum);
                            OLogger.printlnOnLog(OLogger.INFO,
                                    "archived_timestamp " + archived_timestamp);
                            // Source directories are only queued here; they are deleted after the
                            // mapping is saved and each zip verified.
                            toBeDeleted.add(patchManagerObj);
                        } else {
                            OLogger.justlog(OLogger.SEVERE,
                                    "Following patches are not archived. Please check the permissions and proceed." +
                                                     patchManagerObj.getPatchPath());
                            // Returns before the mapping file is touched, so no entry is written
                            // for any zip of this run.
                            return archiveResult;
                        }
                    } catch (ArchiveException e) {
                        e.printStackTrace();
                        OLogger.justlog(OLogger.SEVERE,
                                "Archive operation failed.");
                        return archiveResult;
                    } catch (IOException e) {
                        e.printStackTrace();
                        OLogger.justlog(OLogger.SEVERE,
                                "Archive operation failed.");
                        return archiveResult;
                    }
                }
            }
            // When no mapping was loaded, a new empty PatchArchives receives the entries; both
            // branches merge processedPatchIdMap into patchArchives.
            if (patchArchives != null && patchArchives.getPatchArchive().size() > 0) {
                updatePatchArchivesInfo(); //Updating archive info in the patch archives
            } else {
                patchArchives = new PatchArchives();
                updatePatchArchivesInfo();
            }
            // Nothing is saved when no entries exist at all, leaving archiveResult at -1 unless
            // patches were skipped.
            if (patchArchives != null && patchArchives.getPatchArchive() != null && patchArchives.getPatchArchive().size() > 0) {
                if (hasUpdated) {
                    // Validate each property, then back up and update the mapping file
                    if (validateFileMetaDataContent(patchArchives)) {
                        archiveResult = updatePatchArchiveMappingFile(oracleHomePath, patchArchives, archive_operation);
                        // Sources are verified and deleted only after the save returned 0, so a
                        // source directory is removed only once its record is on disk.
                        if (archiveResult == 0) {
                            OLogger.justlog(OLogger.INFO, "Mapping file has been updated");
                            // Replaces 0 with the count of failed verifications plus the result of
                            // any resave; e.g. two failures and a successful resave give 2.
                            archiveResult = verifyAndDeletePatchesFromPatchStorage(oracleHomePath, toBeDeleted);
                        }
                    } else {
                        OLogger.justlog(OLogger.INFO,"File metadata content " + "validation/backup failed. Not updating the entry in mapping " + "file ");
                    }
                } else {
                    OLogger.justlog(OLogger.INFO,"No changes for mapping file.");
                    archiveResult = 0;
                }
            }

            //Print the skipped patches and change the result if skipped patches has an entry
            if (skippedPatches.size() > 0) {
                OLogger.println("Following patches are skipped from archive operation.");
                for (String pid : skippedPatches
                ) {
                    OLogger.println(pid);
                }
                // Any skipped patch makes the result 1, even when everything else succeeded or an
                // earlier step left -1.
                archiveResult = 1;
            }
        }
        return archiveResult;
    }

    /**
     * Storage path as resolved by OPatchEnv for the home; archive and verifyArchive use it instead
     * of joining the folder name directly.
     */
    private String getpatchStoragePath(String oracleHomePath) {
        return OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath);
    }

    /**
     * Copies the seven values from a PatchManager onto a metadata entry, overwriting any existing
     * ones, and sets hasUpdated so that archive knows the mapping must be saved.
     */
    private void updateFileMetadataInfo(PatchManager patchMgrObj,
                                        FileMetaData fileMetaData) {
        fileMetaData.setName(patchMgrObj.getPatchArchiveName());
        fileMetaData.setChecksum(patchMgrObj.getChecksum());
        fileMetaData.setArchivedTimestamp(patchMgrObj.getArchived_timestamp());
        fileMetaData.setSecondaryPatchstoragePath(patchMgrObj.getPatchArchivePath());
        fileMetaData.setSize(patchMgrObj.getPatchDirSize());
        fileMetaData.setUnarchived(patchMgrObj.isUnarchived());
        fileMetaData.setPatchdirChecksum(patchMgrObj.getPatchDirHashValue());
        hasUpdated = true;
    }

    /**
     * Merges processedPatchIdMap into patchArchives. For an id already in the mapping, a metadata
     * entry with the same zip name is overwritten, with a warning when its stored location
     * differs; otherwise a new entry is appended. For an id not in the mapping, one new
     * PatchArchive per id collects all its entries and is appended after the loop. Ids are matched
     * with case-sensitive equals here.
     */
    private void updatePatchArchivesInfo() {
        // If the patchId does not exist then add a new PatchArchive with its FileMetadata
        //If patchId exists then match name of the zip file with the FileMetadata if yes then update/replace else new entry
        List<PatchArchive> patchArchiveObjList = new ArrayList<>();
        Map<String, PatchArchive> patchArchiveMetadataMap = new HashMap<>();
        for (String patchId : processedPatchIdMap.keySet()) {
            boolean isPatchIdPresentInXml = false;
            for (PatchManager patchMgrObj : processedPatchIdMap.get(patchId)) {
                //Iterate over the patchArchives from Xml to check if PatchId is present
                for (PatchArchive patchArchive : patchArchives.getPatchArchive()) {
                    if (patchArchive.getPatchId().equals(patchId)) {
                        boolean hasAnEntryForMetadata = false;
                        isPatchIdPresentInXml = true;
                        //Check if archived zip name is already present
                        //If yes, then update its values
                        // If no, then add a new entry for metadata
                        for (FileMetaData fileMetaData : patchArchive.getFileMetadata()) {
                            if (fileMetaData.getName().equals(patchMgrObj.getPatchArchiveName())) {
                                hasAnEntryForMetadata = true;
                                if (!fileMetaData.getSecondaryPatchstoragePath().equals(patchMgrObj.getPatchArchivePath())) {
                                    OLogger.printlnOnLog(OLogger.WARNING,
                                            "An archive entry exists for" + " patch id - " + patchMgrObj.getPatchId() + " with archive " + "location: " 
                                                       + fileMetaData.getSecondaryPatchstoragePath() + "\n Replacing the " + "existing " + 
                                                       "entry " +
                                                       "location for patch id - " + patchMgrObj.getPatchId() + " with new " + "archive " + 
                                                       "locaton " + patchMgrObj.getPatchArchivePath() + ".\n");
                                    OLogger.printlnOnConsole("\nWARNING:"
                                            + " An archive entry exists for"
                                            + " patch id - "
                                            + patchMgrObj.getPatchId() 
                                            + " with archive location"
                                            + fileMetaData.getSecondaryPatchstoragePath()
                                            + ".\n" 
                                            + " Replacing the " 
                                            + "existing "  
                                            + "entry "  
                                            + "location for patch id - " 
                                            + patchMgrObj.getPatchId() 
                                            + " with new " 
                                            + "archive "  
                                            + "locaton: " + patchMgrObj.getPatchArchivePath()
                                            + ".\n");
                                }
                                updateFileMetadataInfo(patchMgrObj, fileMetaData);
                            }
                        }
                        if (!hasAnEntryForMetadata) {
                            // create a new entry as it does not exist in filemetadata list
                            FileMetaData fileMetaData = new FileMetaData();
                            updateFileMetadataInfo(patchMgrObj, fileMetaData);
                            patchArchive.getFileMetadata().add(fileMetaData);
                        }
                    }
                }
                // patchArchiveMetadataMap makes sure two directories of the same new id, e.g.
                // 123_a and 123_b, land in one PatchArchive rather than two.
                PatchArchive patchArchiveNew = null;
                if (!isPatchIdPresentInXml) {
                    if (!patchArchiveMetadataMap.containsKey(patchId)) {
                        patchArchiveNew = new PatchArchive();
                        patchArchiveNew.setPatchId(patchId);
                        patchArchiveMetadataMap.put(patchId, patchArchiveNew);
                        patchArchiveObjList.add(patchArchiveNew);
                    } else {
                        patchArchiveNew = patchArchiveMetadataMap.get(patchId);
                    }
                    FileMetaData fileMetaData = new FileMetaData();
                    updateFileMetadataInfo(patchMgrObj, fileMetaData);
                    patchArchiveMetadataMap.get(patchId).getFileMetadata().add(fileMetaData);
                }
            }
        }
        if (patchArchiveObjList.size() > 0) {
            // New archives are added only after iteration, so the list scanned above does not
            // change during the loop.
            patchArchives.getPatchArchive().addAll(patchArchiveObjList);
        }
    }

    private boolean isArchiveFilePresent(Path patchArchiveZipPath) {
        if (Files.exists(patchArchiveZipPath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Patch id is the text before the first underscore; e.g. 123_a gives 123. A name without an
     * underscore makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException; null gives null.
     */
    private String retrievePatchIdFromPatchDirName(String patchDirName) {
        if (patchDirName != null) {
            return patchDirName.substring(0,
                                          patchDirName.indexOf("_"));//patch id is the part before the first underscore
        }
        return null;
    }

    /**
     * Builds a PatchManager for each listed storage directory that should be archived and groups
     * them by patch id in processedPatchIdMap. A directory is skipped and its id added to
     * skippedPatches when the mapping marks it unarchived while its old zip still exists, when its
     * zip is already in archive_dir, or when its directory hash cannot be computed. Listed entries
     * that are not directories are passed over silently.
     */
    private void getPatchDirDetails(String patchStorageDir, List<String> listOfPatchDirs, String archive_dir) {
        OLogger.justDebugLog("PatchArchiver::getPatchDirDetails()");
        OLogger.justlog(OLogger.INFO,
                "-------------------------------------------------");
        OLogger.justlog(OLogger.INFO,
                "getPatchDirDetails()::" +
                                  "Retrieve the details of patches to be " + "archived");
        String patchPath = null;
        for (String patchDirName : listOfPatchDirs) {
            Path patchPathobj = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDir, patchDirName);
            patchPath = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDir, patchDirName).toString();
            if (Files.isDirectory(patchPathobj)) {
                // Destination zip is the directory name plus .zip inside archive_dir.
                Path archivedPath = WrapperFactory.getNioServiceWrapper().getPath(archive_dir, patchDirName + ".zip");
                String patchIdFromPatchDir = retrievePatchIdFromPatchDirName(patchDirName);
                String archiveZipName = patchDirName + ".zip";
                if (isMappingFilePresent) {
                    //check if the patchId knows the details of the same
                    PatchArchive patchArchiveObj = isPatchIdPresentInSecondaryStorage(patchIdFromPatchDir);
                    if (patchArchiveObj != null) {
                        for (FileMetaData fileMetaData : patchArchiveObj.getFileMetadata()) {
                            if (fileMetaData.getName().equals(archiveZipName)) {
                                Path archivedPathFromXmlFile =
                                    WrapperFactory.getNioServiceWrapper().getPath(fileMetaData.getSecondaryPatchstoragePath(),
                                                           fileMetaData.getName());
                                // A restored patch whose old zip still exists is held back; the
                                // logged action asks for cleanuparchives before archiving it
                                // again.
                                if (Files.exists(archivedPathFromXmlFile) && fileMetaData.isUnarchived()) {
                                    //the patch is already unarchived then it has to be cleanuparchive operation before archive
                                    String opatchPath = oracleHomePath + File.separator + "OPatch" + File.separator + "opatch";
                                    OLogger.justlog(OLogger.WARNING,
                                            "Skipping patch archive process for :" + patchIdFromPatchDir +
                                                             ".\nReason: It is already unarchived but archive file still exists in " +
                                                             archivedPathFromXmlFile +
                                                             "\nAction: Execute '" + opatchPath + " util cleanuparchives' command before archiving this" + " patch.\n");
                                    OLogger.println("\nWARNING : Skipping patch archive process for :" +
                                                          patchIdFromPatchDir + ".\nReason: It is already unarchived but archive " +
                                                          "file still exists in " + archivedPathFromXmlFile + 
                                                          "\nAction: Execute '" +opatchPath + " util cleanuparchives' command before archiving this " +
                                                          "patch.\n");
                                    skippedPatches.add(patchIdFromPatchDir);
                                    // Nulling the id is the skip marker; the later checks and the
                                    // final add test for null.
                                    patchIdFromPatchDir = null;
                                }

                            }
                        }
                    }
                }
                // Skip the patch directory if archive file is already present
                if (patchIdFromPatchDir != null && isArchiveFilePresent(archivedPath)) {
                    //already archived
                    OLogger.println("\nWARNING : Skipping patch archive process for :" + patchIdFromPatchDir + 
                                    ".\nReason: It is already archived in " + archivedPath + "\n");
                    skippedPatches.add(patchIdFromPatchDir);
                    patchIdFromPatchDir = null; // process the rest of list
                }
                // Skip the patchdir if  hash could not be generated
                String patchDirHashValue = generatePatchDirHash(patchPath);
                if (!isContentValid(patchDirHashValue)) {
                    OLogger.println("\nWARNING : Skipping patch archive process for :" + patchIdFromPatchDir + 
                                    ".\nReason: Error while calculating checksum for Patch directory: \n");
                    skippedPatches.add(patchIdFromPatchDir);
                    patchIdFromPatchDir = null;
                }
                if (patchIdFromPatchDir != null) {
                    PatchManager patchManager = new PatchManager();
                    patchManager.setPatchId(patchIdFromPatchDir);
                    patchManager.setPatchArchiveName(archiveZipName);
                    patchManager.setPatchArchivePath(archive_dir);
                    patchManager.setPatchPath(patchPath);
                    patchManager.setPatchDirName(patchDirName);
                    // Size comes from the map filled during the space check, keyed by the same
                    // path string.
                    patchManager.setPatchDirSize(patchDirSpaceMap.get(patchPath));
                    patchManager.setPatchDirHashValue(patchDirHashValue);
                    OLogger.printlnOnLog(OLogger.INFO,
                            "Details of patch to be archived : " + patchManager.getDetails());
                    // Several directories of one id accumulate in the same list.
                    if (processedPatchIdMap.containsKey(patchIdFromPatchDir)) {
                        processedPatchIdMap.get(patchIdFromPatchDir).add(patchManager);
                    } else {
                        List<PatchManager> patchManagerList = new ArrayList<>();
                        patchManagerList.add(patchManager);
                        processedPatchIdMap.put(patchIdFromPatchDir, patchManagerList);
                    }
                }
            }
        }
    }

    // Checks whether the mapping file is readable in the patch storage
    public boolean isPatchArchiveMappingFilePresent(String oracle_home_path) {
        Path patchArchiveMappingFilePath = getPatchArchiveMappingFilePath(oracle_home_path);
        // Reports false when the file is missing or not readable; Files.isReadable is also false
        // for a missing file.
        if (patchArchiveMappingFilePath != null && !Files.exists(patchArchiveMappingFilePath) || !Files.isReadable(patchArchiveMappingFilePath)) {
            OLogger.justDebugLog(".patch_archive_mapping.xml" + "is not present" + " in " + oracle_home_path);
            return false;
        }
        OLogger.justDebugLog(".patch_archive_mapping.xml" + "is present" + " in " + oracle_home_path);
        return true;
    }

    /**
     * The mapping file lives at <home>/.patch_storage/.patch_archive_mapping.xml;
     * readPatchArchiveMappingFile and backupMappingFile rebuild the same path inline.
     */
    public Path getPatchArchiveMappingFilePath(String oracleHomePath) {
        Path archiveMappingFilePath =
            WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR, ".patch_archive_mapping.xml");
        return archiveMappingFilePath;
    }
    
    /**
     * Case-insensitive lookup of a patch id in the loaded patchArchives; returns the first match,
     * or null when nothing is loaded or no id matches.
     */
    public PatchArchive isPatchIdPresentInSecondaryStorage(String patchId) {
        if (patchArchives != null && patchArchives.getPatchArchive().size() > 0) {
            for (PatchArchive patchArchive : patchArchives.getPatchArchive()) {
                String patchidFromXmlFile = patchArchive.getPatchId();
                if (patchidFromXmlFile.equalsIgnoreCase(patchId)) {
                    return patchArchive;
                }
            }
        }
        return null;
    }    
    
    /**
     * Same lookup as isPatchIdPresentInSecondaryStorage, used by unarchive to accept requested
     * ids; an id not in the mapping yields null.
     */
    public PatchArchive validatePatchId(String patchId) {
        if (patchArchives != null && patchArchives.getPatchArchive().size() > 0) {
            for (PatchArchive patchArchive : patchArchives.getPatchArchive()) {
                String patchidFromXmlFile = patchArchive.getPatchId();
                if (patchidFromXmlFile.equalsIgnoreCase(patchId)) {
                    return patchArchive;
                }
            }
        }
        return null;
    }

    /**
     * Loads the mapping through PatchArchiveJaxbBinder into a new object and does not touch the
     * field, so callers assign it themselves. Any failure is printed and returns null.
     */
    public PatchArchives readPatchArchiveMappingFile(String oracleHomePath) {
        PatchArchives patchArchives = null;
        try {
            patchArchives =
                    PatchArchiveJaxbBinder.getInstance().loadFromXML(WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR,
                            ".patch_archive_mapping.xml"));
        } catch (PatchArchiveXmlException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return patchArchives;
    }

    /*
     * Check if patches corresponding to patchObjects is archived
     * if isunarchived is false, then the patch is archived.
     * It returns a list of patches which are archived, or null if there are none.
     * This output(archivedPatches) will be used while preparing and validating patches for rollback
     */
    public ArrayList<String> isPatchArchived(String oracleHomePath, PatchObject[] patchObjects) {
        //check patch is archived
        ArrayList<String> archivedPatches = null;
        // Overwrites the shared patchArchives with a fresh load before the lookups below use it.
        patchArchives = readPatchArchiveMappingFile(oracleHomePath);
        if (patchArchives != null) {
            for (PatchObject patchObjectsToRollback : patchObjects) {
                String patchId = patchObjectsToRollback.getPatchID();
                PatchArchive patchArchive = isPatchIdPresentInSecondaryStorage(patchId);
                if (patchArchive != null) {
                    // The id is added once per still-archived entry, so an id with two archived
                    // zips appears twice.
                    for (FileMetaData fileMetaData : patchArchive.getFileMetadata()) {
                        if (!fileMetaData.isUnarchived()) {
                            if (archivedPatches == null) {
                                archivedPatches = new ArrayList<>();
                            }
                            archivedPatches.add(patchId);
                        }
                    }
                }
            }
        }
        return archivedPatches;
    }

    /**
     * Persists patchArchives under an operation label. With at least one entry it backs up the
     * current file and then saves, returning 0, or -1 if the backup fails. With no entries it
     * deletes the file and returns 1. Any exception is printed and returns -1.
     */
    public int updatePatchArchiveMappingFile(String oracleHomePath, PatchArchives patchArchives, String operation) {
        int result = -1;
        try {
            if (patchArchives != null && patchArchives.getPatchArchive() != null
               && patchArchives.getPatchArchive().size() > 0) {
                // The save is attempted only after a backup exists, so the previous content stays
                // recoverable under .archive_xml_bck.
                boolean isSuccess = backupMappingFile(oracleHomePath, operation);
                if (isSuccess) {
                    PatchArchiveJaxbBinder.getInstance().saveToXML(patchArchives, getPatchArchiveMappingFilePath(oracleHomePath));
                    result = 0;
                }
            } else {
                OLogger.justlog(OLogger.INFO,
                        "updatePatchArchiveMappingFile :: No more entries in the file, hence deleting the file");
                //If Patch Archives is completely empty, then should remove the file as there is no more entries inside it.
                Path mappingFilePath = getPatchArchiveMappingFilePath(oracleHomePath);
                File mappingFile = mappingFilePath.toFile();
                if (mappingFile.exists()) {
                    OLogger.justlog(OLogger.INFO,
                            "updatePatchArchiveMappingFile :: Mapping file exists. " + "Deleting " + mappingFile.getAbsolutePath());
                    mappingFile.delete();
                }
                result = 1;
            }
        } catch (PatchArchiveXmlException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the current mapping file to .patch_storage/.archive_xml_bck/<operation>_<17-digit
     * timestamp>.bck, the timestamp running from year through milliseconds. Returns true when the
     * copy exists afterwards or when there is no mapping file to back up; a RuntimeException or
     * IOException returns false.
     */
    private boolean backupMappingFile(String oracleHomePath, String operation) {
        boolean backup_result = false;
        StringBuffer buff = new StringBuffer();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
        Path backupDirName = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR, ".archive_xml_bck");

        String backupFileName = operation + "_" + timestamp + ".bck";
        Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath, PATCH_STORAGE_DIR, ".patch_archive_mapping.xml");
        Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(backupDirName.toString(), backupFileName);

        if (Files.exists(srcFile)) {
            // If file exists then do a backup
            try {
                //Create Dir path if it does not exists
                if (!Files.exists(backupDirName)) {
                    buff = new StringBuffer("Creating directory \"");
                    buff.append(dstFile.toString());
                    buff.append("\"");
                    OLogger.log(OLogger.FINEST, buff.toString());
                    Files.createDirectories(backupDirName);
                }
                //do backup
                SystemCall.backupFile(srcFile, dstFile);
                if (Files.exists(dstFile)) {
                    backup_result = true;
                    OLogger.printlnOnLog(OLogger.INFO, "backup has been taken: " + dstFile.toAbsolutePath().toString());
                }
            } catch (RuntimeException e) {
                OLogger.printlnOnLog(e.getMessage());
                backup_result = false;
            } catch (IOException e) {
                OLogger.printlnOnLog(e.getMessage());
                backup_result = false;
            }
        } else {
            backup_result = true;
        }
        return backup_result;
    }

    /**
     * Returns true only when at least one metadata entry was checked and every checked one has a
     * non-empty name, timestamp, checksum, location and size; the first bad entry returns false at
     * once. Archives with a null or empty id are passed over, and the directory hash is not
     * checked here.
     */
    private boolean validateFileMetaDataContent(PatchArchives patchArchives) {
        //Validate each property for null or length = 0
        boolean result = false;
        for (PatchArchive pa : patchArchives.getPatchArchive()) {
            if (pa.getPatchId() != null && pa.getPatchId().length() > 0) {
                for (FileMetaData fm : pa.getFileMetadata()) {
                    if (isContentValid(fm.getName()) && isContentValid(fm.getArchivedTimestamp()) && isContentValid(fm.getChecksum()) &&
                        isContentValid(fm.getSecondaryPatchstoragePath()) && isContentValid(fm.getSize())) {
                        result = true;
                    } else {
                        result = false;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Non-null and non-empty; a string of only spaces passes.
     */
    private boolean isContentValid(String content) {
        if (content != null && content.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs after the mapping was saved and checks each new zip against its metadata. A passing zip
     * leads to deleting its source directory; a failing zip is deleted and its entry removed from
     * the in-memory mapping, and the source directory stays. Returns the number of failures plus,
     * when entries were removed, the resave result; a PatchManager with no metadata is ignored.
     */
    private int verifyAndDeletePatchesFromPatchStorage(String oracleHomePath, List<PatchManager> toBeDeleted) throws IOException {
        OLogger.justlog(OLogger.INFO,
                "verifyAndDeletePatchesFromPatchStorage :: No " + "of patches to be deleted = " + toBeDeleted.size());
        int result = 0;
        boolean updateMappingxmlFile = false;
        for (PatchManager pm : toBeDeleted) {
            FileMetaData fileMetaData = getFileMetaData(pm);
            if (fileMetaData != null) {
                // Verification recomputes the source directory's hash, so it has to run before
                // deleteRecurse removes that directory.
                boolean success = verifyArchive(fileMetaData);
                if (!success) {
                    OLogger.justlog(OLogger.WARNING,
                            "verifyAndDeletePatchesFromPatchStorage :: " + "Verification failed for " +
                                      pm.getPatchPath() +
                                      ". Removing the entry from PatchArchiveMappingFile");
                    Path archivePath = Paths.get(fileMetaData.getSecondaryPatchstoragePath(),
                                                 fileMetaData.getName());
                    File archiveFile = archivePath.toFile();
                    if (archiveFile != null) {
                        if (archiveFile.exists()) {
                            archiveFile.delete();
                            OLogger.justlog(OLogger.WARNING,
                                    "Deleting the corrupted archive file -> " +
                                                      archiveFile);
                        }
                    }
                    //Entry needs to be removed from mapping file
                    boolean removed = removeFileEntryFromMappingFile(pm.getPatchId(), fileMetaData);
                    if (removed) {
                        updateMappingxmlFile = true;
                    }
                    OLogger.printlnOnConsole("Verification failed for Patch - " + 
                                       pm.getPatchId());
                    result++;
                } else {
                    OLogger.justlog(OLogger.INFO,
                            "verifyAndDeletePatchesFromPatchStorage :: " + "Verification Passed for " +
                                      pm.getPatchPath());
                    OLogger.justlog(OLogger.INFO,
                            "Succesfully verified the created archive. " +
                                                      "Deleting the original patch from  - " +
                                                      pm.getPatchPath());
                    OLogger.printlnOnConsole("Succesfully verified the created archive. " +
                                       "Deleting the original patch from  - " +
                                       pm.getPatchPath());
                    OPatchSessionHelper.deleteRecurse(pm.getPatchPath());
                    OLogger.justlog(OLogger.INFO, "Deletion Successfull");
                    result += 0;
                }
            }
        }
        if (updateMappingxmlFile) {
            OLogger.justlog(OLogger.INFO,
                    "verifyAndDeletePatchesFromPatchStorage :: " + "Updating PatchArchiveMappingFile as one " +
                                      "or more patch archive verfication failed." +
                                      "Removing entires for the failed patches");
            // The resave uses the label verifyarchive; if the removals emptied the mapping, the
            // file is deleted and 1 is added.
            result += updatePatchArchiveMappingFile(oracleHomePath, patchArchives,
                                                    "verifyarchive");
        }
        return result;
    }

    /*
     * input - patch storage loc + patchdirname
     * output - sha1sum value of the patchdir
     * A util method to calculate hash for a given directory
     */
    private String generatePatchDirHash(String patchPath) {
        String hashCode = null;
        OLogger.justDebugLog("PatchArchiver:: generatePatchDirHash()" + patchPath);
        // Returns null if the digest algorithm is unavailable; callers treat null or empty as a
        // failed hash through isContentValid.
        try {
            DirChecksumCalculator dirChecksumCal = new DirChecksumCalculator();
            hashCode = dirChecksumCal.sha1sumForDirectory(patchPath);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashCode;
    }

    /**
     * Runs every check even after one fails and returns true only when all pass. The zip must
     * exist, its digest must equal the stored checksum, it must open as a non-empty zip, and the
     * timestamp and size must be present. The stored directory hash must also be present and equal
     * the hash of the matching directory still in storage.
     */
    private boolean verifyArchive(FileMetaData fileMetaData) {
        OLogger.justlog(OLogger.INFO,
                "verifyArchive :: Verifying the validity of archive " +
                                  fileMetaData.getName());
        boolean pass = true;
        Path archivePath = Paths.get(fileMetaData.getSecondaryPatchstoragePath(),
                                     fileMetaData.getName());
        File archiveFile = archivePath.toFile();
        if (archiveFile != null && archiveFile.exists()) {
            OLogger.justlog(OLogger.INFO, "verifyArchive :: " + "Archive File " + "Exists Verification" + " - PASS");
        } else {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: The achive file does not exist " + "in path  " +
                                      archiveFile);
            pass = false;
        }
        // A missing file gives an empty digest, so this check fails as well and both failures are
        // logged.
        String checkSum = calculateCheckSum(archivePath);
        if (checkSum != null && checkSum.equals(fileMetaData.getChecksum())) {
            OLogger.justlog(OLogger.INFO, "verifyArchive :: " + "File Checksum" + " Verification" + " - PASS");
        } else {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: The checksum of file does not" +
                                      " match with metadata. File Checksum =   " +
                                      checkSum + " --- Metadata Checksum = " +
                                      fileMetaData.getChecksum());
            pass = false;
        }
        if (isValidZipFile(archiveFile)) {
            OLogger.justlog(OLogger.INFO, "verifyArchive :: " + "Zip File Content" + " Verification" + " - PASS");
        } else {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: The zip file verification " +
                                      "failed.");
            pass = false;
        }
        if (fileMetaData.getArchivedTimestamp() == null ||
            fileMetaData.getArchivedTimestamp().length() == 0) {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: The archived timestamp content " +
                                      "is not valid. Archived_Timestamp =   " +
                                      fileMetaData.getArchivedTimestamp());
            pass =false;
        }
        if (fileMetaData.getSize() == null ||
            fileMetaData.getSize().length() == 0) {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: The Patch dir size metadata is" +
                                      " not valid. Size =   " +
                                      fileMetaData.getSize());
            pass = false;
        }
        String patchDirCheckSumFromMetadata = "";
        if (isContentValid(fileMetaData.getPatchdirChecksum())) {
            patchDirCheckSumFromMetadata = fileMetaData.getPatchdirChecksum();
            // The directory name comes from splitting the zip name on .zip, e.g. 123_a.zip gives
            // 123_a. It is resolved under the storage path of the home held in oracleHomePath.
            String[] patchDirNameDerived = fileMetaData.getName().split(".zip");
            if (patchDirNameDerived !=null && patchDirNameDerived[0].length() > 0){
                String patchDirCheckSum = generatePatchDirHash(getpatchStoragePath(oracleHomePath) + File.separator + patchDirNameDerived[0]);
                // A mismatch here counts as a failure, as do a missing stored hash and an empty
                // derived name.
                if (isContentValid(patchDirCheckSum) && patchDirCheckSum.equals(patchDirCheckSumFromMetadata)) {
                    OLogger.justlog(OLogger.INFO, "verifyArchive :: " + "The patchdir checksum Verification" + " - PASS");
                } else {
                    OLogger.justlog(OLogger.WARNING, "verifyArchive :: The patchdir checksum does not match with metadata.");
                    pass = false;
                }
            }
            else {
                pass = false;
                OLogger.justlog(OLogger.WARNING, "verifyArchive :: Could not verify Patchdir checksum");
            }
        } else {
            OLogger.justlog(OLogger.WARNING, "verifyArchive :: The patchdir checksum verification " + "failed.");
            pass = false;
        }
        if (!pass) {
            OLogger.justlog(OLogger.WARNING,
                    "verifyArchive :: One or more verifications failed " +
                                      "for archive " + fileMetaData.getName());
        }
        return pass;
    }

    /**
     * Removes, in memory only, every metadata entry of the patch whose zip name matches, ignoring
     * case, and drops the PatchArchive once it has no entries left; removing through the iterators
     * keeps the loops valid. Returns true if any entry was removed, and the caller must save the
     * mapping for the change to reach disk.
     */
    private boolean removeFileEntryFromMappingFile(String patchId, FileMetaData metaData) {
        OLogger.justlog(OLogger.INFO,
                "removeEntryFromPatchArchiveMappingFile:: removing FileMetadata  " + metaData.getName());
        boolean removed = false;
        if (patchArchives != null) {
            Iterator<PatchArchive> paItr =patchArchives.getPatchArchive().iterator();
            while (paItr.hasNext()) {
                PatchArchive pa = paItr.next();
                if (pa.getPatchId().equalsIgnoreCase(patchId)) {
                    if (pa.getFileMetadata() != null) {
                        Iterator<FileMetaData> itr = pa.getFileMetadata().iterator();
                        while (itr.hasNext()) {
                            FileMetaData fmd = itr.next();
                            if (fmd.getName().equalsIgnoreCase(metaData.getName())) {
                                itr.remove();
                                OLogger.justlog(OLogger.INFO,
                                        "removeFileEntryFromMappingFile :: " + "Removed entry for " + metaData.getName());
                                removed = true;
                            }
                        }
                    }  
                   if(pa.getFileMetadata().size() == 0) {
                        paItr.remove(); 
                    }
                }
            }
        }
        return removed;
    }

    /*
     * Find the FileMetaData object by traversing PatchArchives
     */
    private FileMetaData getFileMetaData(PatchManager pm) {
        OLogger.justlog(OLogger.INFO, "getFileMetaData:: finding FileMetadata for " + pm.getPatchArchiveName());
        // Matches id and zip name ignoring case and returns the first hit. Returns null when
        // nothing is loaded or no entry matches, which verifyAndDeletePatchesFromPatchStorage
        // treats as nothing to verify.
        if (patchArchives != null) {
            for (PatchArchive pa : patchArchives.getPatchArchive()) {
                if (pa.getPatchId().equalsIgnoreCase(pm.getPatchId())) {
                    OLogger.justlog(OLogger.INFO,
                            "getFileMetaData :: " + "Found Matching PatchArchive for " + "Patch ID = " +
                                      pm.getPatchId());
                    if (pa.getFileMetadata() != null) {
                        for (FileMetaData fmd : pa.getFileMetadata()) {
                            if (pm.getPatchArchiveName().equalsIgnoreCase(fmd.getName())) {
                                OLogger.justlog(OLogger.INFO,
                                        "getFileMetaData :: Found Matching" +
                                                          " FileMetadata " +
                                                          "for Patch ID = " +
                                                          pm.getPatchArchiveName());
                                return fmd;
                            }
                        }
                    }
                }
            }
        }
        OLogger.justlog(OLogger.WARNING, "getFileMetaData :: No " + "Matching" + " FileMetadata " +
                        "exists in PatchArchives for  = " + pm.getPatchArchiveName());
        return null;
    }

    /**
     * Treats a file as a valid zip when ZipFile can open it, it has at least one entry, and every
     * entry can be read in sequence through ZipInputStream while ZipFile opens a stream for it. An
     * empty zip or any exception gives false.
     */
    private boolean isValidZipFile(File file) {
        ZipFile zipFile = null;
        ZipInputStream zis = null;
        try {
            zipFile = new ZipFile(file);
            zis = new ZipInputStream(new FileInputStream(file));
            ZipEntry ze = zis.getNextEntry();
            if (ze == null) {
                return false;
            }
            while (ze != null) {
                // The values are read only to walk every entry; any read error throws and ends in
                // false.
                zipFile.getInputStream(ze);
                ze.getCrc();
                ze.getCompressedSize();
                ze.getName();
                ze = zis.getNextEntry();
            }
            // If no exception reading contents of each Zipentry
            // Successfully read zip file.
            return true;
        } catch (Exception ex) {
            OLogger.log(OLogger.SEVERE, "isValidZipFile :: " + "An error occurred while " +
                                                                    "checking " +
                                                                    "zip file " + "contents" + ". Message : " + ex.getMessage());
            return false;
        } finally {
            // A failure while closing returns false from the finally block, replacing whatever
            // result was about to be returned.
            try {
                if (zipFile != null) {
                    zipFile.close();
                    zipFile = null;
                }
            } catch (IOException ex) {
              return false;
            }
            try {
                if (zis != null) {
                    zis.close();
                    zis = null;
                }
            } catch (IOException ex) {
               return false;
            }
        }
    }

}
