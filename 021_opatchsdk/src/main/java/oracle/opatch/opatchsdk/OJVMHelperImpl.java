package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.PatchComponent;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchactions.onewaycopyAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchutil.OPatchUtilHelper;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Every public method here reports failure by returning an empty list or false and logging, never
 * by throwing an OPatchException to the caller.
 */
public class OJVMHelperImpl implements OJVMHelper {

	
    /**
     * This methods return the fully qualified path name that is part of this
     * patch.
     * 
     * @param patchDirectory,
     *            the path where the patch is extracted.
     * @param fileName,
     *            the file name that wanted to know that path which is part of
     *            this patch.
     * @return
     */

    public List<String> getFileLocationForPatchApply(String patchDirectory, String fileName) {
        List<String> listOfFilePath = new ArrayList<String>();
        Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().getPath(patchDirectory);
        // Empty names and an unreadable patch directory give an empty list, which callers cannot
        // tell apart from "file not found in the patch".
        if (isEmpty(fileName) || isEmpty(patchDirectory) || !Files.isReadable(patchDirectoryPath)) {
            OLogger.log(OLogger.WARNING, "Invalid PatchDirectory " + patchDirectory+" / FileName "+fileName);
            return listOfFilePath;
        }

        try {
            OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);
            boolean isCompositePatch = false;
            String patchBaseDirectory = patchDirectory;
            // More than one patch under the directory means a composite patch, whose constituents
            // each sit in a subdirectory named by patch ID.
            if (patchArray != null && patchArray.length > 1)
                isCompositePatch = true;
            for (OPatchPatch patch : patchArray) {
                PatchObject po = patch.getPo();
                PatchComponent[] patchComps = po.getPatchComponents();
                if (isCompositePatch)
                    patchBaseDirectory = patchDirectory + File.separator + patch.getPatchId();
                for (PatchComponent pc : patchComps) {
                    listOfFilePath.addAll(locateFileInActions(fileName, patchBaseDirectory, pc, true));
                } // for each pc
            } // for each opatchPatch
        } catch (OPatchException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        }

        return listOfFilePath;
    }

    /**
     * This methods return the potential fully qualified path name of
     * patchStorage. This method tries to find if this fileName is a part of
     * patch, whose patchID is given as argument.
     * 
     * @param oracleHome,
     *            oracle home whose storage will be searched for the fileName.
     * @param patchID,
     *            patch ID for which the fileName check has to look for.
     * @param fileName,
     *            file name that is being looked.
     * @return
     */
    public List<String> getFileLocationForPatchRollback(String oracleHome, String fileName, String patchID) {
        List<String> listOfFilePath = new ArrayList<String>();
        Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome);
        if (isEmpty(patchID) || isEmpty(fileName) || isEmpty(oracleHome) || !Files.isReadable(oracleHomePath)) {
            return listOfFilePath;
        }

        // The composite file path is only a probe; when it is absent, the given patch ID alone is
        // treated as the single constituent.
        String compositeFilePatch = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
        String[] constituentList = {compositeFilePatch};
        Path compositeFilePatchPath = WrapperFactory.getNioServiceWrapper().getPath(compositeFilePatch);
        if (Files.exists(compositeFilePatchPath)) {
            constituentList = CompositePatchObject.getConstituentList(compositeFilePatch);
        } else {
            constituentList= new String[]{patchID};
        }

        PatchObject[] po = null;
        try {
            // getPatchesToRollback is skipped for an empty constituent list, leaving po null and
            // the result empty.
            if (constituentList.length > 0)
                po = OPatchUtilHelper.getPatchesToRollback(oracleHome, constituentList, "getFileLocationForPatchRollback");
        } catch (FileNotFoundException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        } catch (RuntimeException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        } catch (IOException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        } catch (Exception e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        }

        // Any exception above leaves po null, so a failed inventory lookup reads as "no files"
        // instead of an error.
        if (null == po)
            return listOfFilePath;



        StringBuffer patchStorage = new StringBuffer(oracleHome + File.separator + OPatchEnv.getPatchStorageName());
        Path patchStoragePath = WrapperFactory.getNioServiceWrapper().getPath(patchStorage.toString());
        // Only storage entries named "<patchId>_..." for one of the constituents are listed, for
        // example "1234_ab" for patch 1234.
        DirectoryStream.Filter<Path> dirFilter = getDirectoriesFilter(constituentList);

        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter)) {
            // Since one patch can have multiple patch records. Corresponding map of patchID and Directory need to be created
            Map<String, List<String>> patchIdDirNameMap = mapPatchIDAndPatchDirectory(dirStream, po);

            for (PatchObject po1 : po) {
                // If a constituent has no matching storage directory, get returns null and the
                // constituent is skipped.
                List<String> patchDirnames = patchIdDirNameMap.get(po1.getPatchID());
                if (null == patchDirnames)
                    continue;
                for (String patchDir : patchDirnames) {
                    StringBuffer innerPath = new StringBuffer(patchStorage);
                    PatchComponent[] patchComps = po1.getPatchComponents();
                    innerPath.append(File.separator).append(patchDir).append(File.separator);
                    for (PatchComponent pc : patchComps) {
                        // Passing false skips one-way copy actions, since rollback does not look
                        // for them in patch storage.
                        listOfFilePath.addAll(locateFileInActions(fileName, innerPath.toString(), pc, false));
                    }
                }
            }
        } catch (IOException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        }

        return listOfFilePath;
    }


    /**
     * This methods return if this patch is an OJVM patch or not.
     * 
     * @param patchDirectory,
     *            the path where the patch is extracted.
     * @return, boolean indicate if it is ojvm patch or not. return false, if it
     *          errors out.
     */
    public boolean isOJVMPatchForPatchApply(String patchDirectory) {

        boolean isOjvmPatch = false;
        Path patchDirectoryPath = WrapperFactory.getNioServiceWrapper().getPath(patchDirectory);
        if (isEmpty(patchDirectory) || !Files.isReadable(patchDirectoryPath)) {
            return isOjvmPatch;
        }

        try {
            OPatchPatch[] patchArray = OPatchPatch.getPatches(patchDirectory);
            // For composite patch, one of the atomic should be ojvm patch, in such case treat as OJVM patch
            PatchObject patchObject;
            // A composite patch counts as OJVM as soon as any one constituent is marked OJVM in
            // its inventory.
            for (OPatchPatch patch : patchArray) {
                patchObject = patch.getPo();
                isOjvmPatch = patchObject.getPatchInventory().isOjvmPatch();
                if (isOjvmPatch)
                    break;
            }
        } catch (OPatchException e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        }

        return isOjvmPatch;
    }

    /**
     * This methods return if this patch is an OJVM patch with its ID.
     * 
     * @param oracleHome,
     *            the oracle home where this patch is installed.
     * @param patchID,
     *            the Patch ID, on which this check has to be done.
     * @return, boolean indicate if this this patch is OJVM or not. return false
     *          if it
     *          errors out.
     */
    public boolean isOJVMPatchForPatchRollback(String oracleHome, String patchID) {
        boolean isOjvmPatch = false;
        Path oracleHomePath = WrapperFactory.getNioServiceWrapper().getPath(oracleHome);
        if (isEmpty(patchID)||isEmpty(oracleHome) || !Files.isReadable(oracleHomePath)) {
            return isOjvmPatch;
        }


        String[] patchIDs = {patchID};
        StringBuffer patchStorage = new StringBuffer(oracleHome + File.separator + OPatchEnv.getPatchStorageName());
        Path patchStoragePath = WrapperFactory.getNioServiceWrapper().getPath(patchStorage.toString());
        DirectoryStream.Filter<Path> dirFilter = getDirectoriesFilter(patchIDs);
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(patchStoragePath, dirFilter)) {
            // This first scan only checks that some "<patchID>_" directory exists in patch
            // storage; the stream is closed when this block exits.
            Iterator<Path> dirStreamItr = dirStream.iterator();
            if (null == dirStreamItr || !dirStreamItr.hasNext()) {
                OLogger.log(OLogger.FINE, "There is no patchID " + patchID + " under patchStorageDir " + patchStoragePath.toAbsolutePath().toString());
                return isOjvmPatch;
            }
        } catch (IOException e1) {
            OLogger.log(OLogger.SEVERE, e1.getMessage());
            return isOjvmPatch;
        }

        try {
            String compositeFilePatch = CompositePatchObject.getCompositeFilePathFromOH(oracleHome, patchID);
            String[] constituentList = {compositeFilePatch};
            Path compositeFilePatchPath = WrapperFactory.getNioServiceWrapper().getPath(compositeFilePatch);
            if (Files.exists(compositeFilePatchPath)) {
                constituentList = CompositePatchObject.getConstituentList(compositeFilePatch);
            } else {
                constituentList= new String[]{patchID};   
            }

            // Any failure while reading the inventory is logged and leaves the result false.
            PatchObject patchObject[] = OPatchUtilHelper.getPatchesToRollback(oracleHome, constituentList, "isOJVMPatchForPatchRollback");
            for (PatchObject po : patchObject) {
                isOjvmPatch = po.getPatchInventory().isOjvmPatch();
                if (isOjvmPatch)
                    break;
            }
        } catch (Exception e) {
            OLogger.log(OLogger.SEVERE, e.getMessage());
        }
      

        return isOjvmPatch;
    }

    private boolean isEmpty(String string) {
        // The first two checks already cover every empty string, so isEmpty() here never changes
        // the outcome.
        return null == string || string.equals("") || string.isEmpty();
    }

    private boolean checkFileMatchesAndExists(String currentFileName, String fileName) {
        boolean isFileExists = false;
        if (isEmpty(currentFileName) || isEmpty(fileName))
            return isFileExists;
        Path currentFileNamePath = WrapperFactory.getNioServiceWrapper().getPath(currentFileName);
        // Only the last path element is compared, so fileName must be a bare name, and the file
        // must also be readable to count.
        if (currentFileNamePath.getFileName().toString().equals(fileName)) {
            if (Files.isReadable(currentFileNamePath))
                isFileExists = true;
            else {
                OLogger.log(OLogger.FINEST, currentFileNamePath.getFileName() + " " + "either does not exists or have no read permission.");
            }
        }
        return isFileExists;
    }

    private List<String> locateFileInActions(String fileName, String patchBaseDirectory, PatchComponent pc, boolean isPatchApply) {
        List<String> listOfFilePath = new ArrayList<String>();
        // The make list is appended straight into the list returned by getOrderedActions, so it is
        // the component's own list whenever that method hands it back uncopied.
        List actionsList = pc.getOrderedActions();
        actionsList.addAll(pc.getMakeList());
        for (Object pa : actionsList) {
            // files path in actions is relative to the "files" directory of the patch
            StringBuffer stringBuf = new StringBuffer(patchBaseDirectory + File.separator + "files" + File.separator);
            String currentFileName = null;
            // Dispatch is on the simple class name, so subclasses of these actions fall through
            // unmatched and are ignored.
            switch (pa.getClass().getSimpleName()) {
                case "CopyAction":
                    currentFileName = stringBuf.append(((CopyAction) pa).getFilename()).toString();
                    if (checkFileMatchesAndExists(currentFileName, fileName))
                        listOfFilePath.add(currentFileName);
                    break;
                case "JarAction":
                    currentFileName = stringBuf.append(((JarAction) pa).getClassName()).toString();
                    if (checkFileMatchesAndExists(currentFileName, fileName))
                        listOfFilePath.add(currentFileName);
                    break;
                case "ArchiveAction":
                    currentFileName = stringBuf.append(((ArchiveAction) pa).getObjectName()).toString();
                    if (checkFileMatchesAndExists(currentFileName, fileName))
                        listOfFilePath.add(currentFileName);
                    break;
                case "MakeAction":
                    // A make action's file is looked up at files/<childPath>/<makeFile> below the
                    // base directory.
                    currentFileName = stringBuf.append(((MakeAction) pa).getChildPath()).append(File.separator).append(((MakeAction) pa).getMakeFile()).toString();
                    if (checkFileMatchesAndExists(currentFileName, fileName))
                        listOfFilePath.add(currentFileName);
                    break;
                case "onewaycopyAction":
                    if (isPatchApply) {
                        // An extra separator is added here, which yields a doubled separator after
                        // "files"; Path parsing normally collapses it.
                        currentFileName = stringBuf.append(File.separator).append(((onewaycopyAction) pa).getFilename()).toString();
                        if (checkFileMatchesAndExists(currentFileName, fileName))
                            listOfFilePath.add(currentFileName);
                    }
                    break;
            }
        } //foreach actionsList
        return listOfFilePath;
    }

    private DirectoryStream.Filter<Path> getDirectoriesFilter(String[] patchIds) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                for (String patchId : patchIds)
                    if (entry.getFileName().toString().startsWith(patchId + "_"))
                        return true;
                return false;
            }
        };
        return filter;
    }

    private Map<String, List<String>> mapPatchIDAndPatchDirectory(DirectoryStream<Path> patchDirs, PatchObject[] pos) {
        Map<String, List<String>> patchIdDirNameMap = new HashMap<String, List<String>>();
        List<String> listOfPatchDirs = new ArrayList<String>();

        Iterator<Path> patchDirsItr = patchDirs.iterator();
        while (patchDirsItr.hasNext()) {
            Path dir = patchDirsItr.next();
            listOfPatchDirs.add(dir.getFileName().toString());
        }

        for (PatchObject po : pos) {
            for (String patchDir : listOfPatchDirs) {
                // Unlike the directory filter, this prefix test has no "_", so patch 123 also
                // claims a directory of patch 1234 when both are constituents.
                if (patchDir.startsWith(po.getPatchID())) {
                    List<String> dirNameList = patchIdDirNameMap.get(po.getPatchID());
                    if (null != dirNameList) {
                        dirNameList.add(patchDir);
                    } else {
                        List<String> newdirNameList = new ArrayList<String>();
                        newdirNameList.add(patchDir);
                        patchIdDirNameMap.put(po.getPatchID(), newdirNameList);
                    }
                }
            }
        }
        // The map is built from the stream's single pass; a DirectoryStream cannot be iterated
        // twice, so names are buffered first.
        listOfPatchDirs.clear();
        return patchIdDirNameMap;
    }

}
