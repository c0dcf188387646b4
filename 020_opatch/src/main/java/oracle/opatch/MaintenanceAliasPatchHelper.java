/*
 * Records and removes the links between an Oracle home's maintenance aliases and an applied patch,
 * which are kept in a maintenance-alias patch XML file. applyMaintenanceAlias first makes sure the
 * alias info file and the alias patch file exist, creating directories and initialising the files
 * when they are absent. It then loads the patch file, adds a patch record keyed by the patch's
 * unique ID if none exists, attaches that ID to every alias the patch names, and stores the file.
 * rollbackMaintenanceAlias loads the same file, detaches the ID from those aliases, drops any of
 * them left with no patches and deletes the patch record. Both methods do nothing when the patch
 * has no alias keys, write only when Rules.SystemWrite_continue() allows, and turn checked
 * failures into RuntimeException.
 */
package oracle.opatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import oracle.glcm.opatch.common.api.alias.MaintenanceAliasException;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchBuilderFactory;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchRec;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasRec;
import oracle.glcm.opatch.common.api.alias.patch.PatchRec;
import oracle.glcm.opatch.common.helpers.MaintenanceAliasInfoHelper;
import oracle.glcm.opatch.common.impl.alias.patch.MaintenanceAliasPatchService;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Both methods are static and share no fields; all state lives in the two XML files and in the
 * objects returned by the getInstance() calls.
 */
public class MaintenanceAliasPatchHelper {

    public static void applyMaintenanceAlias(String oracleHome, PatchObject patchObject) {
        Set<String> maintenanceAliasKeys = patchObject.getMaintenanceAliasKeys();
        // Exit this method if there is no alias
        if (maintenanceAliasKeys != null && !maintenanceAliasKeys.isEmpty()) {
            Path maintenanceAliasInfoXMLFilePath = null;
            Path maintenanceAliasPatchXMLFilePath = null;
            try {
                // Get the 2 files' path
                maintenanceAliasInfoXMLFilePath = WrapperFactory.getNioServiceWrapper().getPath(
                        OPatchEnv.getMaintenanceAliasInfoFileLoc(oracleHome));
                maintenanceAliasPatchXMLFilePath = WrapperFactory.getNioServiceWrapper().getPath(OPatchEnv.getMaintenanceAliasPatchFileLoc(oracleHome));

                // maInfo is used only to initialise a missing info file; every alias record read
                // or written here comes from the patch file through mapService.
                MaintenanceAliasInfoHelper maInfo = MaintenanceAliasInfoHelper.getInstance();
                MaintenanceAliasPatchService mapService = MaintenanceAliasPatchService.getInstance();

                // If maintenance-alias-info.xml doesn't exist, just create it and load default value in
                if (!Files.exists(maintenanceAliasInfoXMLFilePath)) {
                    // Only the missing parent directories are created; a creation failure is
                    // rethrown as an IOException naming the directory, which the outer catch turns
                    // into a RuntimeException.
                    Path maintenanceAliasInfoXMLDirPath = maintenanceAliasInfoXMLFilePath.getParent();
                    if (!Files.exists(maintenanceAliasInfoXMLDirPath)) {
                        try {
                            Files.createDirectories(maintenanceAliasInfoXMLDirPath);
                        } catch (IOException ioException) {
                            throw new IOException("Failed to create new directory at " + maintenanceAliasInfoXMLFilePath.getParent());
                        }
                    }
                    // The file is created empty, and initMaintenanceAliasInfoFile is then given
                    // the home, not this path, to fill it with defaults.
                    Files.createFile(maintenanceAliasInfoXMLFilePath);
                    maInfo.initMaintenanceAliasInfoFile(oracleHome);
                }

                // if file maintenance-alias-patch.xml doesn't exist, just create one and init it
                if (!Files.exists(maintenanceAliasPatchXMLFilePath)) {
                    Path maintenanceAliasPatchXMLDirPath = maintenanceAliasPatchXMLFilePath.getParent();
                    if (!Files.exists(maintenanceAliasPatchXMLDirPath)) {
                        try {
                            Files.createDirectories(maintenanceAliasPatchXMLDirPath);
                        } catch (IOException e) {
                            throw new IOException("Failed to create new diretory at " + maintenanceAliasPatchXMLFilePath.getParent());
                        }
                    }
                    Files.createFile(maintenanceAliasPatchXMLFilePath);
                    // A new patch file is initialised through the service so that
                    // loadMaintenanceAliasPatch below reads an initialised file rather than an
                    // empty one.
                    mapService.initMaintenanceAliasPatch(maintenanceAliasPatchXMLFilePath);
                } else {
                    // An existing file is checked for write access up front, so an unwritable file
                    // fails before any record is built instead of only at the final store.
                    if (!Files.isWritable(maintenanceAliasPatchXMLFilePath)) {
                        throw new IOException(maintenanceAliasPatchXMLFilePath + " is not writeable.");
                    }
                }

                // Get the patch related info from patchObject
                String patchUPI = patchObject.getPatchUniqID();
                String patchID = patchObject.getPatchID();
                String patchLocation = OPatchEnv.getPatchFilemapInfoLoc(oracleHome, patchID);
                // patch creation time is the release time in String
                DateFormat dateFormat = new SimpleDateFormat("MMM_dd_yyyy_HH_mm_ss");
                // The creation string is parsed in the patch's own creation zone, with month
                // abbreviation, day, year and 24-hour time fields joined by underscores, and month
                // names read in the default locale. A string that does not match raises
                // ParseException, which is reported as a RuntimeException.
                dateFormat.setTimeZone(TimeZone.getTimeZone(patchObject.getCreationZone()));
                Date patchCreationTime = dateFormat.parse(patchObject.getFormatCreationTimeString());
                // patch application time is the current time
                Date patchAppliactionTime = new Date();

                MaintenanceAliasPatchRec mapRec = mapService.loadMaintenanceAliasPatch(maintenanceAliasPatchXMLFilePath);
                MaintenanceAliasPatchBuilderFactory builderFactory = mapService.getMaintenanceAliasPatchBuilderFactory();
                // Try to retrieve the PatchRec from MAP file and create a new PatchRec only when retrieving fails
                PatchRec patchRec = mapService.retrievePatch(mapRec, patchUPI);
                // Looking the record up first means that reapplying a patch whose unique ID is
                // already recorded keeps the existing record and its application time instead of
                // adding a second one.
                if (patchRec == null) {
                    // Create the related info in PatchRec format
                    patchRec = builderFactory.getPatchRecBuilder(patchUPI).setId(patchID).setPatchLocation(
                            patchLocation).setCreationTime(patchCreationTime).setApplicationTime(patchAppliactionTime).build();
                    mapRec.addPatchRec(patchRec);
                }

                // filterMaintenanceAlias returns the alias records that match the patch's keys.
                // The loop below builds a record with an empty patch-ID set for each key
                // maintenanceAliasKeys still holds, and adds it both to that result set and to
                // mapRec, so the next loop covers new and existing aliases alike.
                Set<MaintenanceAliasRec> maintenanceAliasRecs = mapService.filterMaintenanceAlias(mapRec, maintenanceAliasKeys);
                // Create a new MaintenanceAliasRec for each key left in maintenanceAliasKeys, and add them to the mapRec
                if (!maintenanceAliasKeys.isEmpty()) {
                    for (String maintenanceAliasKey : maintenanceAliasKeys) {
                        // Create <MaintenanceAliasRec> PatchUpis="" key=""/>
                        MaintenanceAliasRec maintenanceAliasRec = builderFactory.getMaintenanceAliasRecBuilder(
                                maintenanceAliasKey).setPatchUpis(new HashSet<>()).build();
                        maintenanceAliasRecs.add(maintenanceAliasRec);
                        mapRec.addMaintenanceAliasRec(maintenanceAliasRec);
                    }
                }

                // Add the PatchUpi in all satisfied MaintenanceAliasRec
                Iterator<MaintenanceAliasRec> iterator = maintenanceAliasRecs.iterator();
                // Each matched or newly created alias gains this patch's unique ID, so one alias
                // can list several patches.
                while (iterator.hasNext()) {
                    MaintenanceAliasRec maintenanceAliasRec = iterator.next();
                    maintenanceAliasRec.addPatchUpi(patchUPI);
                }

                // WriteFile
                if (Rules.SystemWrite_continue()) {
                    // When Rules.SystemWrite_continue() is false, every change stays in memory and
                    // is lost, although files created above remain on disk.
                    mapService.storeMaintenanceAliasPatch(mapRec, maintenanceAliasPatchXMLFilePath);
                }

            } catch (MaintenanceAliasException e) {
                throw new RuntimeException("Errors occured when applying maintenance aliases", e);
            } catch (ParseException e) {
                throw new RuntimeException("Failed to parse time string to Date", e);
            } catch (IOException e) {
                // IOException from directory or file creation, from the writability check or from
                // the service is rethrown unchecked with its own message.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return;
    }

    public static void rollbackMaintenanceAlias(String oracleHome, PatchObject patchObject) {
        Set<String> maintenanceAliasKeys = patchObject.getMaintenanceAliasKeys();
        if (maintenanceAliasKeys != null && !maintenanceAliasKeys.isEmpty()) {
            try {
                Path maintenanceAliasPatchXMLFilePath = WrapperFactory.getNioServiceWrapper().getPath(
                        OPatchEnv.getMaintenanceAliasPatchFileLoc(oracleHome));
                MaintenanceAliasPatchService mapService = MaintenanceAliasPatchService.getInstance();

                // Throw exception if the file doesn't exist
                if (!Files.exists(maintenanceAliasPatchXMLFilePath)) {
                    // Unlike apply, rollback never creates the file: a missing file is an error,
                    // wrapped into a RuntimeException below.
                    throw new MaintenanceAliasException("Failed to fetch the maintenance alias patch file at "
                            + maintenanceAliasPatchXMLFilePath.toAbsolutePath());
                }

                // Load the Map file and get related info from patchObject
                MaintenanceAliasPatchRec mapRec = mapService.loadMaintenanceAliasPatch(maintenanceAliasPatchXMLFilePath);
                String patchUPI = patchObject.getPatchUniqID();

                // remove related Patch UPI from all the MaintenanceAliasRecs
                Set<MaintenanceAliasRec> maintenanceAliasRecs = mapService.filterMaintenanceAlias(mapRec, maintenanceAliasKeys);
                // 1. Delete the PatchUPI from this alias's PatchUPI List
                // 2. If it's the last one, trash this alias
                Iterator<MaintenanceAliasRec> iterator = maintenanceAliasRecs.iterator();
                // Removing the ID before checking for emptiness means an alias survives only while
                // another patch still references it. The alias is deleted from mapRec by key,
                // while iteration continues over the separate filtered set.
                while (iterator.hasNext()) {
                    MaintenanceAliasRec maintenanceAliasRec = iterator.next();
                    maintenanceAliasRec.delPatchUpi(patchUPI);
                    if (maintenanceAliasRec.getPatchUpis().isEmpty()) {
                        mapRec.delMaintenanceAliasRec(maintenanceAliasRec.getMaintenanceAliasKey());
                    }
                }
                // delete the PatchRec related to the rolling back patch
                mapRec.delPatchRec(patchUPI);

                // WriteFile
                if (Rules.SystemWrite_continue()) {
                    // The store runs after the patch record is removed, so the written file holds
                    // neither the record nor this ID in any surviving alias.
                    mapService.storeMaintenanceAliasPatch(mapRec, maintenanceAliasPatchXMLFilePath);
                }
            } catch (MaintenanceAliasException e) {
                throw new RuntimeException("Errors occured when applying maintenance aliases", e);
            }
        }
    }
}
