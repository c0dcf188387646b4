/*
 * Collects the relative paths that must be copied from the home directory oh into a second
 * directory soh, then copies them. Each collector fills a map whose key is a Path relative to oh
 * and whose value is the same path as a string. doTheCopy then resolves each key against both
 * roots, copies directories recursively through doCopyDirectory and copies plain files with
 * SystemCall.copyFile. addCopiedFilesForSparceCopy also hands its map of application working
 * directories to OPatchEnv. validateBlacklistFiles, separately, rejects patched files that the CAS
 * client lists as blacklisted.
 */
package oracle.opatch.twophase;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import oracle.glcm.opatch.common.api.install.FileState;
import oracle.opatch.DeleteJarAction;
import oracle.opatch.JarAction;
import oracle.opatch.MakeAction;
import oracle.opatch.NotSupportedOPatchCASOperationException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSessionHelper;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;
import oracle.opatch.PatchingModel;
import oracle.opatch.SystemCall;
import oracle.opatch.cas.OPatchCASException;
import oracle.opatch.cas.client.CASClientFactory;
import oracle.opatch.cup.CUPFileHandler;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class TwoPhasePatchingHelper {

    /**
     * Always returns the ContentsXML and oneoffs inventory subdirectories as relative keys, for
     * example "inventory/ContentsXML" with a Unix separator. When isNextGen holds, it also adds
     * inventory/patches and every entry that exists under oh/inventory. oh is read only for that
     * next-gen scan.
     */
    public static Map<Path, String> getBaseCopy(String oh) {
        Map<Path, String> copy = new HashMap<>();

        String contents = "inventory" + File.separator + "ContentsXML";
        Path pc = WrapperFactory.getNioServiceWrapper().getPath(contents);

        String oneoffs = "inventory" + File.separator + "oneoffs";
        Path po = WrapperFactory.getNioServiceWrapper().getPath(oneoffs);

        String inv = "inventory";
        WrapperFactory.getNioServiceWrapper().getPath(inv);

        copy.put(pc, contents);
        copy.put(po, oneoffs);

        if (OPatchEnv.isNextGen()) {
            String patches = "inventory" + File.separator + "patches";
            Path pp = WrapperFactory.getNioServiceWrapper().getPath(patches);
            copy.put(pp, patches);

            // The scan also meets ContentsXML, oneoffs and patches; a put with an equal key only
            // replaces the value, so the repeated entries leave one key each.
            addInvFiles(oh, inv, copy);

        }
        return copy;
    }

    /**
     * Lists oh/inv and records every child, file or directory, as a key relativized against oh.
     * For a subdirectory it recurses, passing the relative key as the new inv, so oh plus a
     * separator plus the key rebuilds the absolute path. Example: with oh=/u01/h, the child
     * /u01/h/inventory/oneoffs/123 gives the key inventory/oneoffs/123 and a recursion into that
     * directory.
     */
    private static void addInvFiles(String oh, String inv, Map<Path, String> copy) {
        Path invDir = WrapperFactory.getNioServiceWrapper().getPath(oh + File.separator + inv);

        if (Files.exists(invDir)) {
            DirectoryStream<Path> files = null;
            try {
                files = Files.newDirectoryStream(invDir);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }

            // When the directory cannot be opened, the error is only logged at debug level, and
            // this level adds nothing to the map.
            if (files != null) {
                for (Path file : files) {
                    if (Files.isDirectory(file)) {
                        Path key = WrapperFactory.getNioServiceWrapper().getPath(oh).relativize(file);
                        copy.put(key, key.toString());
                        addInvFiles(oh, key.toString(), copy);
                    } else {
                        Path key = WrapperFactory.getNioServiceWrapper().getPath(oh).relativize(file);
                        copy.put(key, key.toString());
                    }
                }
            }
        }
        else {
            OLogger.debug("TwoPhasePatchingHelper::addInvFiles : File does not exist. " + invDir.toString());
        }
    }

    /**
     * Returns an empty map when patches is null or empty, or when CUP2 support is off. Otherwise
     * it asks CUPFileHandler for each patch's components and collects every file listed under the
     * REFERENCED state. The file strings become keys unchanged, and doTheCopy resolves them
     * against oh; oh itself is not read here.
     */
    public static Map<Path, String> getReferencedFiles(String oh, PatchObject[] patches) {
        if (patches == null || patches.length == 0) {
            return new HashMap<>();
        }

        Map<Path, String> copy = new HashMap<>();

        for (int i = 0; i < patches.length; i++) {
            if(OPatchEnv.isCUP2Supported() ) {
                CUPFileHandler cupFileHandler = new CUPFileHandler();

                // Get list of per patch based CUPPatchComponents for given patchObject
                // depending upon capabilities
                List<CUPPatchComponent> comps = cupFileHandler.getCUPPatchComponentListForReferencedFiles(patches[i]);

                for ( CUPPatchComponent comp : comps ) {

                    Map<FileState, List<String>> fileStateMap = comp.getFileMap();

                    for (Map.Entry<FileState, List<String>> entry : fileStateMap.entrySet()) {
                        String fileState = entry.getKey().toString();
                        List<String> fileList = entry.getValue();

                        // The state is matched by its string form with case ignored, not by enum
                        // identity.
                        if (fileState.equalsIgnoreCase(FileState.REFERENCED.toString())) {
                            for (String file : fileList) {
                               Path filePath = WrapperFactory.getNioServiceWrapper().getPath(file);
                               copy.put(filePath, file);
                            }
                        }
                    }
                }
            }
        }

        OLogger.justlog(OLogger.INFO, "getReferencedFiles(): " + copy);
        return copy;
    }

    /**
     * Gathers the absolute paths of files each patch touches from three places: the OneOffEntry
     * table, jar actions and delete-jar actions. Only paths that exist are kept, turned into
     * oh-relative keys. Makefiles needed for relink are then added for all patches together.
     * Example: oh="/u01/h" and the touched path "/u01/h/lib/libx.so" give the key "lib/libx.so".
     */
    public static Map<Path, String> getCopiedFiles(String oh, PatchObject[] patches) {
        OLogger.justlog(OLogger.INFO, "ENTERING METHOD: PhaseOneOperator::getCopiedFiles (String oh, PatchObject[] patches)");
        if (patches == null || patches.length == 0) {
            return new HashMap<>();
        }

        Map<Path, String> copy = new HashMap<>();
        // The set outlives each patch iteration, so a file touched by several patches is stored
        // once. Files from earlier patches are checked again on later passes and give the same
        // keys again.
        Set<String> patchfiles = new HashSet<>();

        OneOffEntry[] oneoffs = new OneOffEntry[patches.length];
        for (int i = 0; i < patches.length; i++) {
            oneoffs[i] = patches[i].toOneOffEntry(oh);

            // Only column 1 of each row, the file path, is read here.
            String[][] filesTouched = oneoffs[i].getFilesTouched(oh);

            OLogger.justlog(OLogger.INFO, "Getting list of files touched by patch " + oneoffs[i].getPatchID());
            for (int x = 0; x < filesTouched.length; x++) {
                String touchfile = filesTouched[x][1];
                patchfiles.add(touchfile);
                OLogger.justlog(OLogger.FINEST, MessageFormat.format("file \"{0}\" touched by the patch, adding to copy list. \n", touchfile));
            }
            // add the files for multi-layer container archive file
            ListIterator iter = patches[i].getAllIncludedJarActions();
            while (iter.hasNext()) {
                JarAction jarAction = (JarAction) iter.next();
                String[] jarfiles = jarAction.filesTouched(oh);
                for (String jarfile : jarfiles) {
                    patchfiles.add(jarfile);
                    OLogger.justlog(OLogger.FINEST, MessageFormat.format("multi-layer container file \"{0}\" touched by patch, adding to copy list. \n", jarfile));
                }
            }

            ListIterator djIter = patches[i].getAllIncludedDeleteJarActions();
            while (djIter.hasNext()) {
                DeleteJarAction deleteJarAction = (DeleteJarAction) djIter.next();
                String[] jarfiles = deleteJarAction.filesTouched(oh);
                for (String jarfile : jarfiles) {
                    patchfiles.add(jarfile);
                    OLogger.justlog(OLogger.FINEST, MessageFormat.format("multi-layer container file \"{0}\" touched by patch, adding to copy list. \n", jarfile));
                }
            }

            for (String patchfile : patchfiles) {
                Path file = WrapperFactory.getNioServiceWrapper().getPath(patchfile);

                if (Files.exists(file)) {
                    // Precondition: the path starts with oh followed by exactly one separator
                    // character; oh.length()+1 characters are removed to make the relative form.
                    patchfile = patchfile.substring(oh.length() + 1, patchfile.length());
                    Path p1 = WrapperFactory.getNioServiceWrapper().getPath(patchfile);
                    OLogger.justlog(OLogger.FINEST, MessageFormat.format("file \"{0}\" touched by the patch and existed in OH, adding to copy list. \n", patchfile));
                    copy.put(p1, patchfile);
                }
            }
        }

        // Make actions are fetched once for the whole patch array, not per patch.
        MakeAction[] makes = OPatchSessionHelper.getIncludedMakeActions(oh, patches);
        for (MakeAction m : makes) {
            String makefile = m.getMakeFile();
            String changedir = m.getChangeDirectory();
            // The path joins the change directory and the makefile name and is not checked for
            // existence here. doTheCopy skips it if it is absent under oh.
            makefile = changedir + File.separator + makefile;
            Path p2 = WrapperFactory.getNioServiceWrapper().getPath(makefile);
            copy.put(p2, makefile);
            OLogger.justlog(OLogger.INFO, MessageFormat.format("make file \"{0}\" needed for relink, adding to copy list. \n", makefile));
        }
        OLogger.justlog(OLogger.INFO, "EXITING METHOD: PhaseOneOperator::getCopiedFiles (String oh, PatchObject[] patches)");
        return copy;
    }

    /**
     * Does nothing unless PatchingModel.returnModelCode(oh) is 1. Otherwise it adds one entry per
     * patch, named by its cooked patch ID under the patch storage name, plus a fixed set of
     * session and bookkeeping files and directories. patches must be non-null here, because the
     * loop reads it without a check.
     */
    public static void addCopiedFilesForPatchStorage(Map<Path, String> copy, String oh, PatchObject[] patches) {
        String patchStorage = OPatchEnv.getPatchStorageName();
        if (PatchingModel.returnModelCode(oh) != 1) {
            return;
        }
        for (PatchObject po: patches) {
            String patchInPS = patchStorage + File.separator + po.getCookedPatchID();

            copy.put(WrapperFactory.getNioServiceWrapper().getPath(patchInPS), patchInPS);
        }
        String interimInventory = patchStorage + File.separator + "interim_inventory.txt";
        String latestOPatchSession = patchStorage + File.separator + "LatestOPatchSession.properties";
        String recordInventory = patchStorage + File.separator + "record_inventory.txt";
        String napplyDirectory = patchStorage + File.separator + "NApply";
        String nrollbackDirectory = patchStorage + File.separator + "NRollback";
        String fileToPropogate = patchStorage + File.separator + "prereq_testing.txt";
        String verifyDirectory = patchStorage + File.separator + "verify";
        String newdirsFile = patchStorage + File.separator + "newdirs.txt";
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(interimInventory), interimInventory);
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(latestOPatchSession), latestOPatchSession);
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(recordInventory), recordInventory);
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(napplyDirectory), napplyDirectory);
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(nrollbackDirectory), nrollbackDirectory);

        copy.put(WrapperFactory.getNioServiceWrapper().getPath(fileToPropogate), fileToPropogate);

        copy.put(WrapperFactory.getNioServiceWrapper().getPath(verifyDirectory), verifyDirectory);
        copy.put(WrapperFactory.getNioServiceWrapper().getPath(newdirsFile), newdirsFile);
    }

    /**
     * Acts only when OPatchEnv.isSparseCopy holds, and only for patches that are themselves sparse
     * copies. For each application directory, the newest "latest-ptr-" file names the working
     * directory, and both are copied. The newest "prior-ptr-" file is copied as well, and so is
     * the directory it names when the patch deletes old directories.
     */
    public static void addCopiedFilesForSparceCopy(Map<Path, String> copy, String oh, PatchObject[] patches) {
        Map<String, String> workingAppDirs = new HashMap<>();
        // add the working directory for sparse copy
        if (OPatchEnv.isSparseCopy()) {
            for (PatchObject pObject : patches) {
                if (pObject.isSparseCopy()) {
                    List appDirs = pObject.getApplicationDirs();
                    for (int i = 0; i < appDirs.size(); i++) {
                        String appDir = (String) appDirs.get(i);

                        // copy the real working directory.
                        Path latestFile = OPatchEnv.getLatestFileWtihStartString(oh, appDir, "latest-ptr-");
                        if (latestFile != null) {
                            // The working directory name is the pointer's file name without its
                            // prefix. For example, latest-ptr-v3 under appDir gives appDir/v3.
                            String workingDirName = latestFile.getFileName().toString()
                                    .substring("latest-ptr-".length());
                            // associate the application directory with its working directory
                            String relativeWorkingDir = appDir + File.separator + workingDirName;
                            workingAppDirs.put(appDir, relativeWorkingDir);

                            copy.put(WrapperFactory.getNioServiceWrapper().getPath(relativeWorkingDir),
                                    relativeWorkingDir);

                            // copy the latest-ptr
                            String relativeLatestPtrPath = latestFile.toAbsolutePath().toString()
                                    .substring(oh.length() + 1);
                            copy.put(WrapperFactory.getNioServiceWrapper().getPath(relativeLatestPtrPath),
                                    relativeLatestPtrPath);

                        } else {
                            // An empty string marks an application directory that has no latest
                            // pointer; it still appears in the map handed to OPatchEnv.
                            workingAppDirs.put(appDir, "");
                        }

                        // get the prior-ptr link
                        Path priorFile = OPatchEnv.getLatestFileWtihStartString(oh, appDir, "prior-ptr-");
                        if (priorFile != null) {
                            // copy the prior-ptr
                            String relativePriorPtrPath = priorFile.toAbsolutePath().toString()
                                    .substring(oh.length() + 1);

                            copy.put(WrapperFactory.getNioServiceWrapper().getPath(relativePriorPtrPath),
                                    relativePriorPtrPath);
                            // also copy the old directory the prior-ptr names when it is to be deleted
                            if (pObject.isDeleteOldDirectory()) {
                                String oldDirName = priorFile.getFileName().toString()
                                        .substring("prior-ptr-".length());
                                String relativeOldDir = appDir + File.separator + oldDirName;
                                copy.put(WrapperFactory.getNioServiceWrapper().getPath(relativeOldDir), relativeOldDir);
                            }
                        }
                    }
                }
            }
            // Runs whenever sparse copy is on, so an empty map is handed over when no patch
            // qualifies.
            OPatchEnv.setApplicationWorkingDirectory(workingAppDirs);
            OLogger.justlog(OLogger.INFO, "casPrepare::the working application directories for each application are "
                    + workingAppDirs);
        }
    }

    /**
     * Intersects the patched files with the CAS client's blacklist on a copy, so the caller's
     * collection is not changed. Matching is exact string equality, so both lists need the same
     * path form. When any file matches, it throws NotSupportedOPatchCASOperationException with
     * message OUI-68207 listing those files; otherwise it returns normally.
     */
    public static void validateBlacklistFiles(Collection<String> patchedFiles) throws OPatchCASException {
        List<String> blFiles = CASClientFactory.getCASClient().getBlacklistFiles();

        List<String> pFiles = new ArrayList<>(patchedFiles);
        pFiles.retainAll(blFiles);

        if (!pFiles.isEmpty()) {
            NotSupportedOPatchCASOperationException re = new NotSupportedOPatchCASOperationException(
                    OLogger.getString("OUI-68207", new Object[]{pFiles}));
            throw re;
        }
    }

    /**
     * Map values are ignored, and keys are visited in HashMap order, which is unspecified. A key
     * whose source is missing under oh is skipped without logging. An IOException from a directory
     * copy is rethrown as a RuntimeException, which ends the loop with earlier entries already
     * copied.
     */
    public static void doTheCopy(Map<Path, String> copy, String oh, String soh) {
        // now start to do the copy
        Path ohPath = WrapperFactory.getNioServiceWrapper().getPath(oh);
        Path sohPath = WrapperFactory.getNioServiceWrapper().getPath(soh);

        Path src, dest;
        for (Path path : copy.keySet()) {
            src = ohPath.resolve(path);
            dest = sohPath.resolve(path);

            if (Files.exists(src)) {
                if (Files.isDirectory(src)) {
                    try {
                        doCopyDirectory(src, dest);
                    } catch (IOException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                } else {
                    SystemCall.copyFile(src, dest);
                }
            }
        }
    }

    /**
     * First makes sure destDir exists as a writable directory, then copies each child of srcDir,
     * recursing for subdirectories. An IOException is thrown if destDir exists as a non-directory
     * or cannot be written.
     */
    private static void doCopyDirectory(Path srcDir, Path destDir) throws IOException {
        if (destDir.toString().equals("") || !Files.exists(destDir)) {
            try {
                Files.createDirectories(destDir);
            } catch (IOException e) {
                // A failed createDirectories is tolerated when the directory exists by the time of
                // this check, for example if it was created in the meantime.
                if (!Files.isDirectory(destDir))
                    throw new IOException("Destination '" + destDir + "' directory cannot be created");
            }

        } else {
            if (!Files.isDirectory(destDir)) {
                throw new IOException("Destination '" + destDir + "' exists but is not a directory");
            }
        }

        if (!Files.isWritable(destDir)) {
            throw new IOException("Destination '" + destDir + "' cannot be written to");
        }

        // try-with-resources closes the directory stream even when a nested copy throws.
        try (DirectoryStream<Path> srcFiles = Files.newDirectoryStream(srcDir)) {
            for (Path srcFile : srcFiles) {
                // The destination child is built from destDir's string and the source child's file
                // name, so the names under soh match those under oh.
                Path dstFile = WrapperFactory.getNioServiceWrapper().getPath(destDir.toString(),
                        srcFile.getFileName().toString());

                if (Files.isDirectory(srcFile)) {
                    doCopyDirectory(srcFile, dstFile);
                } else {
                    SystemCall.copyFile(srcFile, dstFile);
                }
            }
        }
    }
}
