package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.opatch.ipm.IIPMRWServices;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchSessionHelper {

    /*
     * Lock the ORACLE_HOME and return an IIPMRWService using which
     * user can invoke auto char cmds
     */
    public static IIPMRWServices lockInventory(String oracleHomePath) {
        // just to be on the safer side, log that the inventory is created here.
        StringBuilder dBuff = new StringBuilder("N-Apply: lock Oracle Home to get inventory.");
        OLogger.debug(dBuff.toString());

        IIPMRWServices rwServices = null;
        // When this rule is off, no home is locked and the method returns null. Callers must
        // accept a null service in that mode.
        if (Rules.OUIRead_continue()){
            // Lock the home and get the read/write services for the inventory.
            OLogger.log(OLogger.FINE, "Lock the home to access inventory.");

            try {
                rwServices = UtilSession.getRWServices(oracleHomePath);
            }
            catch (Throwable t) {
                // Rethrow as an unchecked exception, keeping the original stack trace.
                RuntimeException e = new RuntimeException(t.getMessage(), t);
                // Replacing the wrapper's stack trace with the cause's makes the log point at the
                // failure inside getRWServices rather than at this rethrow.
                e.setStackTrace(t.getStackTrace());
                throw e;
            }

            // A loaded inventory is required in lock mode. Failing to load aborts the operation
            // instead of handing back services that cannot read the inventory.
            if (!rwServices.isInventoryLoaded()) {
                StringBuilder buff = new StringBuilder("NApply was not able to get an Inventory Session.");
                throw new RuntimeException(buff.toString());
            }

        } else {
            dBuff = new StringBuilder("N-Apply: IOC Converted or OUIRead_continue = false, ");
            dBuff.append("No home locking, Inventory not created.");
            OLogger.debug(dBuff.toString());
        }

        // This is null exactly when the OUIRead_continue branch was not taken; otherwise it is a
        // service with a loaded inventory.
        return rwServices;
    }

    /**
     * Retrieve the applicable, successfully applied MakeActions of the given patches,
     * in order and without duplicates. Duplicates are logged as skipped.
     */
    public static MakeAction[] getIncludedMakeActions(String oracleHomePath, PatchObject[] patchObjects){
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::getIncludedMakeAction()");
        OLogger.debug(buff);

        ArrayList orderedList = new ArrayList();

        // A null array is treated the same as an empty one, and both yield an empty array rather
        // than null.
        int size = (patchObjects != null) ? patchObjects.length : 0;
        MakeAction[]  includedMakeActions = new MakeAction[0];
        if(size == 0) {
            buff = new StringBuffer("PatchObject array is null or of size 0");
            OLogger.debug(buff);
            return includedMakeActions;
        }

        ArrayList skipList = new ArrayList();

        for (int i = 0; i < size; i++) {
            PatchObject patchObject = patchObjects[i];
            String patchLoc  = patchObject.getPatchLocation();
            PatchComponent[] pcs = patchObject.getIncludedPatchComponents();
            for (int j = 0; j < pcs.length; j++) {
                PatchComponent pc = pcs[j];
                PatchAction[] pas = patchObject.getPatchActionsForComponent(pc);
                for (int k = 0; k < pas.length; k++) {
                    PatchAction pa = pas[k];
                    if( pa instanceof MakeAction && pa instanceof Applicable && pa.isAppliedOK()) {
                        MakeAction ma = (MakeAction) pa;
                        // Applicability is tested before the duplicate check, so an action not
                        // applicable to this home is neither kept nor reported as skipped.
                        if(!ma.applicable(oracleHomePath, patchLoc)) {
                            continue;
                        }
                        // contains() compares with equals(), so an action counts as a duplicate if
                        // it equals one already kept. Only the first occurrence keeps its place.
                        // For example, patch A gives [m1, m2] and patch B gives [m2, m3]; the
                        // result is [m1, m2, m3] and m2 is logged once as skipped.
                        if(!orderedList.contains(ma)) {
                            orderedList.add(ma);
                        }
                        else {
                            skipList.add(ma);
                        }
                    }
                }
            }
        }

        size = orderedList.size();
        includedMakeActions = new MakeAction[size];

        for(int i=0;i<size;i++) {
            Object obj = orderedList.get(i);
            if(obj instanceof MakeAction) {
                includedMakeActions[i] = (MakeAction) obj;
            }
            else {
                buff = new StringBuffer("MergedPatchObject::getIncludedMakeActions() :");
                buff.append("failed to retrieve MakeAction.");
                throw new RuntimeException(buff.toString());
            }
        }

        // Duplicates only produce a log line here. They never change the returned array.
        if(skipList.size() > 0) {
            StringBuffer msg =  new StringBuffer("The following re-links will ");
            msg.append("eventually be skipped because they are duplicates: ");
            for(int i=0; i<skipList.size(); i++) {
                Object obj = skipList.get(i);
                if(obj instanceof MakeAction) {
                    MakeAction ma = (MakeAction)obj;
                    msg.append(ma.getMakeTarget()).append(", ");
                }
            }
            OLogger.printlnOnLog(msg.toString());
        }

        return includedMakeActions;
    }

    /*
     * Returns true if all the given actions verify successfully;
     * otherwise returns false.
     */
    public static boolean verifyPatchAction(String oracleHomePath, String patchLoc,
                                            ArrayList copyActionToVerify,
                                            ArrayList jarActionToVerify,
                                            ArrayList arActionToVerify,
                                            ArrayList pluginActionToVerify,
                                            ArrayList makeActionToVerify,
                                            ArrayList deleteJarActionToVerify,
                                            IIPMReadServices readServices)  throws IOException
    {
        ArrayList failAction = new ArrayList();

        // Verify all the copy actions.
        int size = copyActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying copy files.");
            OLogger.printlnOnLog("   verifying "+size+" copy files.");
            for (int i = 0; i < size; i++) {
                CopyAction ca = (CopyAction)copyActionToVerify.get(i);
                boolean ok = ca.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    failAction.add(ca);
                }
            }
        }

        // Verify all the jar actions.
        size = jarActionToVerify.size();

        // The helper computes a result per class name for the whole patch location, even when
        // there are no jar actions to check. A class with no entry in the map counts as verified;
        // only an explicit FALSE records a failure.
        HashMap result = JarActionHelper.verify(oracleHomePath, patchLoc);
        Boolean rs;

        if (size > 0) {
            for (int i = 0; i < jarActionToVerify.size(); i++) {
                JarAction ja = (JarAction) jarActionToVerify.get(i);
                StringBuffer buff  = new StringBuffer("Verifying Jar Action: ");
                buff.append(ja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());

                rs = (Boolean) result.get(ja.getClassName());
                if((rs != null) && (rs.booleanValue() != true)) {
                    failAction.add(ja);
                }
            }
        }

        // Verify all the delete jar actions.
        size = deleteJarActionToVerify.size();

        // Delete-jar actions are judged with the same per-class lookup. A missing entry again
        // counts as a pass.
        HashMap deleteJarResult = JarActionHelper.verify(oracleHomePath, patchLoc);
        Boolean rs3;

        if (size > 0) {
            for (int i = 0; i < deleteJarActionToVerify.size(); i++) {
                DeleteJarAction dja = (DeleteJarAction) deleteJarActionToVerify.get(i);
                StringBuffer buff  = new StringBuffer("Verifying Delete Jar Action: ");
                buff.append(dja.toString());
                OLogger.log(OLogger.FINEST, buff.toString());

                rs3 = (Boolean) deleteJarResult.get(dja.getClassName());
                if((rs3 != null) && (rs3.booleanValue() != true)) {
                    failAction.add(dja);
                }
            }
        }

        // Verify all the archive actions.
        size = arActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying archive files.");
            OLogger.printlnOnLog("   verifying "+size+" archive files.");
            // Club together the actions that target the same archive.
            HashMap  archives = new HashMap();
            // The first action seen for an archive path absorbs every later action for that path
            // through club().
            for (int i = 0; i < arActionToVerify.size(); i++) {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);
                String archive = aa.getRelativeArchivePath();
                if(archives.containsKey(archive)) {
                    ((ArchiveAction)archives.get(archive)).club(aa);
                }
                else {
                    archives.put(archive, aa);
                }
            }
            // Every action in the list is verified, including those clubbed into another. A
            // failure is therefore recorded per action, not per archive.
            for (int i = 0; i < arActionToVerify.size(); i++) {
                ArchiveAction aa = (ArchiveAction)arActionToVerify.get(i);

                boolean ok = aa.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    long arSizeDiff = aa.getSizeDiff();
                    boolean needToRecord = true;
                    // A size difference of 4 on some platforms is a known issue and is not recorded.
                    if(arSizeDiff == 4L) {
                        int currentPlatformValue = PatchObjectUtil.getARU_ID(oracleHomePath, readServices);
                        if (currentPlatformValue == 23 || currentPlatformValue == 173 || currentPlatformValue == 267)
                        {
                            String msg = "Verification of 'ar' actions failed. "
                                     + "This is a known issue for this platform. "
                                     + "Please check the note 353150.1 on "
                                     + "\"https://help-portal.example\" "
                                     + "for further information.";
                            OLogger.printlnOnLogAndVerbose(msg);
                            needToRecord = false;
                        }
                    }
                    // The size difference is cleared after every failed check so a stale value is
                    // not read on a later verification of the same action.
                    aa.setSizeDiff(0L);
                    if (needToRecord)
                      failAction.add(aa);
                }
            }
        }

        // Verify all the plugin actions.
        size = pluginActionToVerify.size();
        if (size > 0) {
            OLogger.log(OLogger.FINE, "\n   verifying plugin actions.");
            OLogger.printlnOnLog("   verifying "+size+" plugin actions.");
            for (int i = 0; i < pluginActionToVerify.size(); i++) {
                Verifiable va = (Verifiable)pluginActionToVerify.get(i);
                boolean ok = va.verify(oracleHomePath, patchLoc);
                if (!ok) {
                    failAction.add(va);
                }
            }
        }

        size       = failAction.size();
        int nCopyFail    = 0;
        int nJarFail     = 0;
        int nArchiveFail = 0;
        int nPluginFail  = 0;

        // Count the failures by kind of action.
        if (size > 0) {
            // The order of the instanceof tests decides the bucket. An action implementing several
            // of these types is counted under the first match, and Verifiable is tried last. A
            // failure matching none of the types is not counted, but it still makes the method
            // return false.
            for (int i = 0; i < size; i++) {
                Object obj = failAction.get(i);
                if (obj instanceof CopyAction) {
                    nCopyFail++;
                }
                else if (obj instanceof JarAction) {
                    nJarFail++;
                }
                else if (obj instanceof ArchiveAction) {
                    nArchiveFail++;
                }
                else if (obj instanceof Verifiable) {
                    nPluginFail++;
                }
            }
        }
        // ... Report results.
        cleanupPatchStorageVerify(oracleHomePath, nJarFail, nArchiveFail);
        if (size > 0) {
            if (nCopyFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nCopyFail);
                buff.append(" copy files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nJarFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nJarFail);
                buff.append(" jar files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nArchiveFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nArchiveFail);
                buff.append(" archive files under ORACLE_HOME that are not patched.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            if (nPluginFail > 0) {
                StringBuffer buff = new StringBuffer("There are ");
                buff.append(nPluginFail);
                buff.append(" plugin actions that are not performed properly.");
                OLogger.log(OLogger.SEVERE,buff.toString());
            }
            // Any recorded failure makes the result false, even when every counter is zero.
            return false;
        }

        return true;
    }

    /**
     * Each removal has its own try block that swallows every Throwable. A failed cleanup never
     * alters the verification result, and a failure in the jar area does not stop the archive area
     * being cleaned.
     */
    private static void cleanupPatchStorageVerify(String oracleHomePath,
                                                  int nJarFail,
                                                  int nArchiveFail)
    {
        // ...  Clean-up the verify directories in the patch storage to reclaim the disk space.
        try {
            if (nJarFail == 0) {
                String cleanDir = OPatchEnv.getPatchStorageVeirifyDirectoryPathForJar(oracleHomePath);
                String verifyDir = "verify";
                Path dirToDelete = WrapperFactory
                    .getNioServiceWrapper().getPath(cleanDir);
                StringBuffer buff = new StringBuffer("Cleaning up \"");
                buff.append(dirToDelete);
                buff.append("\" under \"");
                buff.append(oracleHomePath);
                buff.append("\", \"");
                buff.append(verifyDir);
                buff.append("\".");
                OLogger.log(OLogger.FINE,buff.toString());
                SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
        } catch (Throwable e) { }

        try {
            if (nArchiveFail == 0) {
                String cleanDir = OPatchEnv.getPatchStorageVeirifyDirectoryPathForArchive(oracleHomePath);
                String verifyDir = "verify";
                Path dirToDelete = WrapperFactory
                    .getNioServiceWrapper().getPath(cleanDir);
                StringBuffer buff = new StringBuffer("Cleaning up \"");
                buff.append(dirToDelete);
                buff.append("\" under \"");
                buff.append(oracleHomePath);
                buff.append("\", \"");
                buff.append(verifyDir);
                buff.append("\".");
                OLogger.log(OLogger.FINE,buff.toString());
                SystemCall.deleteRecurse(oracleHomePath, verifyDir, dirToDelete, true);
            }
        } catch (Throwable e) { }
    }

    /*
     * Prompt the user to decide if they want to continue with actions that
     * cannot be rolled back. Throw an exception if the user declines.
     * Otherwise simply return and continue.
     */
    static void promptUserForNonRollbackableActions(String oracleHomePath,
                                                    String patchID,
                                                    String cookedPatchID,
                                                    String caller,
                                                    Rollbackable [] nonRollbackableActions)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::promptUserForNonRollbackableActions().");
        OLogger.debug(buff);

        buff = new StringBuffer();
        for (int i = 0; i < nonRollbackableActions.length; i++){
            Object obj = nonRollbackableActions[i];
            // instanceof is false for null, so null slots in the array are skipped silently.
            if (obj instanceof Rollbackable){
                Rollbackable ra = (Rollbackable)obj;
                String owningComp = "";
                if (obj instanceof PatchAction){
                    PatchAction pa = (PatchAction)obj;
                    owningComp = pa.getOwningComponentDesc();
                }
                String desc = ra.getRollbackableDesc(oracleHomePath, owningComp);
                buff.append(desc);
                buff.append("\n");
            }
        }
        OLogger.println("\n--------------------------------------------------------------------------------");
        OLogger.warn("OUI-67088", new Object[] {caller, patchID, buff.toString()});

        String tmpS = OLogger.getString("OUI-67164", new Object[] {caller, patchID, buff.toString()});

        // The answer defaults to no. Unless the user explicitly agrees to continue, the operation
        // is aborted with the formatted message.
        boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError) {
            throw new RuntimeException(tmpS);
        }
    }

    /*
     * Prompt the user to decide if they want to continue with actions that
     * cannot be restored. Throw an exception if the user declines.
     * Otherwise simply return and continue.
     */
    static void promptUserForNonRestorableActions(String oracleHomePath,
                                                  String patchID,
                                                  String cookedPatchID,
                                                  String caller,
                                                  Restorable [] nonRestorableActions)
        throws RuntimeException
    {
        StringBuffer buff = new StringBuffer("OPatchSessionHelper::promptUserForNonRestorableActions.");
        OLogger.debug(buff);

        buff = new StringBuffer();
        for (int i = 0; i < nonRestorableActions.length; i++){
            Object obj = nonRestorableActions[i];
            // A null entry is skipped here as well. Unlike the rollback prompt, the description is
            // keyed by the cooked patch ID.
            if (obj instanceof Restorable){
                Restorable ra = (Restorable)obj;

                String desc = ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                buff.append(desc);
                buff.append("\n");
            }
        }
        OLogger.warn("OUI-67084", new Object[] {caller, patchID, buff.toString()});

        String tmpS = OLogger.getString("OUI-67163", new Object[] {caller, patchID, buff.toString()});

        boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(new StringBuffer());
        if (!ignoreBackupError) {
            throw new RuntimeException (tmpS);
        }
    }

    public static void checkArrayForNull(String arrayType, Object[] array)
        throws NullPointerException
    {
        StringBuffer buff = new StringBuffer("Array of ");
        buff .append(arrayType);
        // Only the first null element is reported. With a null at index 2 of a PatchObject array,
        // the message reads "Array of PatchObject has a null element at index 2".
        if (array == null) {
            buff.append(" is null");
            throw new NullPointerException(buff.toString());
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                buff.append(" has a null element at index ");
                buff.append(i);
                throw new NullPointerException(buff.toString());
            }
        }
    }


    /*
     * Generate the merged make commands for the given patches.
     */
    public static void createMPFinal (String oracleHomePath,
                                      String cookedPatchID,
                                      PatchObject [] patchObjects)
        throws IOException
    {
        StringBuffer buff = new StringBuffer("createMPFinal()");
        OLogger.debug(buff);

        // The array itself must be non-null because length is read here. An empty array or a blank
        // ID fails with IOException.
        if (patchObjects.length == 0
            || cookedPatchID == null
            || cookedPatchID.equals("")) {
            buff = new StringBuffer("createMPFinal: null or blank cooked patch ID.");
            OLogger.debug(buff);
            throw new IOException(buff.toString());
        }

        /*
         * All array elements need to be non-null
         */
        try {
            checkArrayForNull("PatchObject", patchObjects);
        }
        catch (NullPointerException e) {
            // The check's NullPointerException is converted so that callers only deal with
            // IOException. The original trace is kept.
            IOException ioe = new IOException(e.getMessage(), e);
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }


        /*
         * Proceed only if RAC file generation is requested.
         */
        boolean createRacFile = OPatchEnv.isCreateRacFile();
        // Without RAC file generation the method returns normally and creates nothing. The notice
        // is printed unless the home's patching model code is 2.
        if (!createRacFile) {
            int homePatchingModel = PatchingModel.returnModelCode(oracleHomePath);
            if (homePatchingModel != 2) {
                buff = new StringBuffer("Users request no RAC file generation.  Do not create MP files.");
                OLogger.println(buff.toString());
            }
            return;
        }

        try {
            buff = new StringBuffer(" generating merged make commands for ");
            buff.append(cookedPatchID);
            OLogger.debug(buff);
            RacFileCreator.mergeMakeActions(oracleHomePath, cookedPatchID, patchObjects);
        } catch (IOException e) {
            buff = new StringBuffer("createMPFinal() failed to generate final make file: ");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            throw e;
        }
    }

    public static void cleanupPatchUnzipArea() {
        try {
            String path  = OPatchEnv.getPatchUnzipLocation();
            // A missing location means there is nothing to clean. Any exception during cleanup is
            // swallowed, so cleanup never fails the caller.
            if (path == null || path.equals("")) {
                return;
            }
            StringBuffer buff = new StringBuffer("Cleaning up the directory : \"");
            buff.append(path);
            buff.append("\"...");
            OLogger.debug(buff);

            // deleteRecurse refuses paths without .patch_storage, so an unzip location outside
            // that area is left in place.
            deleteRecurse(path);
        } catch (Exception e) {}
    }

    public static void cleanupUnzipActionArea() {
        try {
            String path  = OPatchEnv.getUnzipActionLocation();
            if (path == null || path.equals("")) {
                return;
            }
            StringBuffer buff = new StringBuffer("Cleaning up the directory : \"");
            buff.append(path);
            buff.append("\"...");
            OLogger.debug(buff);

            deleteRecurse(path);
        } catch (Exception e) {}
    }

    /**
     * This recursively deletes a file or directory tree, but only under a path containing
     * .patch_storage. In report mode it walks and logs without deleting.
     */
    public static void deleteRecurse(String pathToBeDeleted) {

        // Only non-empty paths inside .patch_storage may be deleted.
        if ( pathToBeDeleted == null || pathToBeDeleted.length() == 0 ||
                pathToBeDeleted.equals("") || !pathToBeDeleted.matches("(.*).patch_storage(.*)")) {
            OLogger.printlnOnLogAndVerbose(" Cannot delete as either pathToBeDeleted is empty or it does not contain .patch_storage :" + pathToBeDeleted);

            return;
        }

        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();

        Path fpToBeDeleted = WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

        if (!Files.exists(fpToBeDeleted)) {

            return;
        }

        if (!Files.isDirectory(fpToBeDeleted)) {
            // In report mode the deletion is skipped and ok stays true.
            if (!OPatchEnv.isReport()  ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                     ok = false;
                }

            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
            } else {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
            }
        } else if (Files.isDirectory(fpToBeDeleted)){
            // Delete the contents of the directory first.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(fpToBeDeleted))
            {
                for (java.nio.file.Path lfiles : stream) {
                    // Each child path is built from the parent's string, so it still contains
                    // .patch_storage and passes the guard on recursion.
                    tmpSb = new StringBuffer(fpToBeDeleted.toString());
                    tmpSb.append(File.separator);
                    tmpSb.append(lfiles.getFileName().toString());

                    deleteRecurse(tmpSb.toString() );
                } // end for

            } catch (IOException e) {
                // A listing failure is only logged. The directory delete below is still attempted
                // and fails if entries remain, which is then logged as FAILURE.
                OLogger.debug(e.getMessage());
            }

            // delete the directory.
            if ( !OPatchEnv.isReport() ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                   ok = false;
                }
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted + "\" could not be deleted (FAILURE)");
            }
        } //end of else-if

    }

    /**
     * This empties a tree. Files are always deleted. A directory whose name appears in the filter
     * is kept with all its contents, at any depth including the root. The root directory itself is
     * never removed. The filter must be non-null once a directory is reached.
     */
    public static void emptyDirectory(String pathToBeDeleted, boolean isRoot, List filter) {
        boolean ok = true;
        StringBuffer tmpSb = new StringBuffer();

        Path fpToBeDeleted = WrapperFactory.getNioServiceWrapper().getPath(pathToBeDeleted);

        if (!Files.exists(fpToBeDeleted)) {

            return;
        }

        if (!Files.isDirectory(fpToBeDeleted)) {
            try {
                 Files.deleteIfExists(fpToBeDeleted);
            } catch (IOException e) {
                 ok = false;
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("File \"" + pathToBeDeleted + "\" could not be deleted");
            } else {
                OLogger.printlnOnLogAndVerbose("Deleted the file \"" + pathToBeDeleted + "\"");
            }
        } else if (Files.isDirectory(fpToBeDeleted)) {
            // Directories named in the filter are kept untouched.
            if(filter.contains( fpToBeDeleted.getFileName().toString() )) {

                return;
            }

            // Delete the contents of the directory recursively.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(fpToBeDeleted))
            {
                for (java.nio.file.Path entry : stream)
                {
                    tmpSb = new StringBuffer(fpToBeDeleted.toString());
                    tmpSb.append(File.separator);
                    tmpSb.append(entry.getFileName().toString());

                    // Children are always processed with isRoot false, so only the top-level call
                    // preserves its directory.
                    emptyDirectory(tmpSb.toString(), false, filter);
                } // end for

            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }

            // delete the directory, but keep the root.
            if ( !isRoot ) {
                try {
                     Files.deleteIfExists(fpToBeDeleted);
                } catch (IOException e) {
                   ok = false;
                }
            }
            if (!ok) {
                OLogger.printlnOnLogAndVerbose("Directory \"" + pathToBeDeleted + "\" could not be deleted (FAILURE)");
            }
        } //end of else-if

    }
}
