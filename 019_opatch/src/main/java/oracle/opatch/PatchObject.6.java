package oracle.opatch;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import oracle.opatch.cup.CUPAdapter;
import oracle.opatch.cup.CUPPatchComponent;
import oracle.opatch.napplyhelper.NApplyDataSerializer;
import oracle.opatch.opatchactions.sqlprocAction;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * This class represents a Patch Object Model.
 *
 */
public class PatchObject {
    protected HashMap<String, Boolean> sameFileMap = new HashMap<String, Boolean>();

    private final String[] rawActionEntry = {"<oneoff_actions>",
                                             "</oneoff_actions>"};

    /**
     * Only components whose raw entry has both a begin and an end tag are written. A component
     * without them is left out together with its actions. Only actions with isAppliedOK() true are
     * written, each on its own line with six spaces of indent.
     */
    public String actionsToXML() {
        final StringBuffer buff = new StringBuffer();
        final String [] rawActionEntry = getRawActionEntry();
        final String beginOneoff = rawActionEntry[0];
        final String endOneoff   = rawActionEntry[1];
        final PatchComponent [] incComponents = getIncludedPatchComponents();
        buff.append(beginOneoff);
        buff.append("\n");
        for (int i = 0; i < incComponents.length; i++) {
            final PatchComponent incComponent = incComponents[i];
            final PatchAction [] appliedActions =
                getPatchActionsForComponent(incComponent);
            final String [] rawCmpEntry = incComponent.getRawActionEntry();
            String beginComp = "";
            String endComp   = "";
            if (rawCmpEntry != null) {
                if (rawCmpEntry[0] != null && rawCmpEntry[1] != null) {
                    beginComp = rawCmpEntry[0];
                    endComp   = rawCmpEntry[1];
                    buff.append("   ");
                    buff.append(beginComp);
                    buff.append("\n");
                    //keep track of list entries that we don't want to duplicate
                    TreeSet set = new TreeSet();
                    for (int j = 0; j < appliedActions.length; j++) {
                        final PatchAction action = appliedActions[j];
                        final boolean aOK = action.isAppliedOK();
                        if (aOK) {
                            if (action instanceof MakeAction) {
                                MakeAction ma = (MakeAction)action;
                                if (set.contains(ma)) {
                                    continue;
                                }
                                set.add(ma);
                              } 
                              // Actions other than MakeAction are not deduplicated.
                              final String rawEntry =action.getRawActionEntry();
                              buff.append("      ");
                              buff.append(rawEntry);
                              buff.append("\n");
                            
                        }
                    }
                    buff.append("   ");
                    buff.append(endComp);
                    buff.append("\n");
                }
            }
        }
        buff.append(endOneoff);
        buff.append("\n");
        return buff.toString();
    }

    /**
     * Returns true at the first applicable MakeAction. With no MakeActions the result is false.
     */
    public boolean hasApplicableMakeActions(String oracleHomePath) {
        String patchLocation = getPatchLocation();
        MakeAction [] makeActions = getAllMakeActionsNonDup();
        for (int i = 0; i < makeActions.length; i++) {
            MakeAction ma = makeActions[i];
            if (ma.applicable(oracleHomePath, patchLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one remote command per line for each applicable MakeAction. The result is an empty
     * string when none apply.
     */
    protected  String getListOfMakeCmdsOnRemoteNodes(String oracleHomePath) {
        String patchLocation = getPatchLocation();
        MakeAction [] makeActions = getAllMakeActionsNonDup();
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < makeActions.length; i++) {
            MakeAction ma = makeActions[i];
            if (ma.applicable(oracleHomePath, patchLocation)) {
                buff.append(ma.getRemoteCommand(oracleHomePath, true));
                buff.append("\n");
            }
        }
        return buff.toString();
    }



    /**
     * Returns true when the patch includes Archive Actions
     * but none of its actions are MakeActions.
     */
    protected boolean hasArchiveButNoMakeActions() {
        int nArchiveActions = 0;
        boolean hasMake     = false;
        final PatchAction [] pas = getAllActions();
        for (int i = 0; i < pas.length; i++) {
            final PatchAction pa = pas[i];
            // The else-if means an action that is both an ArchiveAction and a MakeAction counts
            // only as an archive action.
            if (pa instanceof ArchiveAction) {
                nArchiveActions++;
            } else if (pa instanceof MakeAction) {
                hasMake = true;
            }
        }
        return (nArchiveActions > 0 && !hasMake);
    }


    protected void backupForRestore(final String oracleHomePath,
                                    final String sessionName)
        throws RuntimeException {
        // Passing this makes both cooked IDs equal, so this overload always resets the
        // auto-rollback patch ID.
        backupForRestore(oracleHomePath, sessionName, this);
    }

    public void backupForRestore(final String oracleHomePath,
                                    final String sessionName,
                                 final PatchObject patchObject)
        throws RuntimeException {

        boolean rv = false;
        StringBuffer buff =
            new StringBuffer("PatchObject::backupForRestore()");
        OLogger.debug(buff);

        // Get path for backup
        final String cookedPatchID         = patchObject.getCookedPatchID();
        // The patch ID used in messages comes from this object, while the cooked ID used for paths
        // and descriptions comes from the patchObject argument.
        final String patchID               = getPatchID();
        final PatchComponent [] includedPatchComponents =
            getIncludedPatchComponents();
        final int nComps                   = includedPatchComponents.length;
        final int nActions                 =
            getPatchActions().length;

        // The auto-rollback patch ID is set to this object's cooked ID only when the caller passes
        // a different PatchObject. Otherwise it is reset to an empty string.
        if ( ! cookedPatchID.equals(getCookedPatchID()))
            OPatchEnv.setAutoRollbackPatchID(getCookedPatchID());
        else
            OPatchEnv.setAutoRollbackPatchID("");
        // If number of actions is greater than treshold
        if (Rules.shouldWarnAboutBackupForRestoreDelay(nActions)) {
            if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                OLogger.onlyLogInfo("OUI-67117", new Object [] { patchID });
            }
        }

        // sanity check action duplication.
        final TreeSet set = new TreeSet();
        ArrayList backupList   = new ArrayList();
        ArrayList nonRestorableActions = new ArrayList();

        for (int i = 0; i < nComps; i++) {
            PatchComponent pc  = includedPatchComponents[i];
            final PatchAction [] includedPatchActions =
                getPatchActionsForComponent(pc);
            Restorable ra = null;

            for (int j = 0; j < includedPatchActions.length; j++) {
                PatchAction pa = includedPatchActions[j];
                final boolean ok   = pa.isAppliedOK();
                if (!ok) {
                    buff =
                        new StringBuffer("  Action is not applicable, will not ");
                    buff.append("try to back it up for restore: ");
                    OLogger.debug(buff);
                } else if (pa instanceof Restorable) {
                    try {
                        ra = (Restorable)pa;

                        buff = new StringBuffer("  Checking on Restorable action \"");
                        final String desc =
                            ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
                        buff.append(desc);
                        buff.append("\"");
                        OLogger.debug(buff);
                        // The description doubles as the duplicate key, so two actions with the
                        // same description are checked and backed up only once, and the first one
                        // seen wins.
                        final String key = desc;
                        if (!set.contains(key)) {
                            buff = new StringBuffer(" Checking if action is Restorable");
                            OLogger.debug(buff);
                            rv = ra.restorable(oracleHomePath, cookedPatchID);
                            if (rv) {
                                buff = new StringBuffer("  Add Restorable action ");
                                buff.append("to a list to be backed up.");
                                OLogger.debug(buff);
                                backupList.add(ra);
                            } else {
                                buff = new StringBuffer("  Add non-Restorable action ");
                                buff.append("to error list.");
                                OLogger.debug(buff);
                                nonRestorableActions.add(ra);
                            }
                            // The key is recorded whether or not the action is restorable, so a
                            // non-restorable duplicate is reported once. If an exception escapes
                            // before this line, the key stays unrecorded and a later action with
                            // the same description is tried again.
                            set.add(key);
                        } else {
                            buff = new StringBuffer("  Skip duplicate Restorable action");
                            OLogger.debug(buff);
                        }
                    } catch (RuntimeException e) {
                        OLogger.printStackTrace(e);
                        if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                            nonRestorableActions.add(ra);
                        } else {
                             // During napply/nrollback fail only if the
                             // action is of type sqlprocAction
                            if (pa instanceof sqlprocAction)
                                nonRestorableActions.add(ra);
                        }
                    }
                }
            }
        }

        // warnUserAboutBackupForRestoreFailure throws unless the user chooses to continue, so
        // declining stops the method before any real backup below is attempted.
        int nonRes = nonRestorableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRestoreFailure(oracleHomePath, sessionName, patchID,
                                                 cookedPatchID, nonRestorableActions,
                                                 "OUI-67084");
        }

        // The list is replaced so that the second warning reports only failures of the actual
        // backup step, not the earlier restorable() check.
        nonRestorableActions = new ArrayList();
        for (int i = 0; i < backupList.size(); i++) {
            Object obj = backupList.get(i);
            // Every entry in backupList came from a PatchAction, so this cast holds.
            PatchAction dummy = (PatchAction) obj;
            if (obj instanceof Restorable) {
                Restorable restoreAction = (Restorable) obj;
                try {
                    restoreAction.backupForRestore(oracleHomePath, cookedPatchID);
                } catch (RuntimeException e) {
                    OLogger.printStackTrace(e);
                    if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
                        nonRestorableActions.add(restoreAction);
                    } else {
                         // During napply/nrollback fail only if the
                         // action is of type sqlprocAction
                        if (dummy instanceof sqlprocAction)
                            nonRestorableActions.add(restoreAction);
                    }
                }
            }
        }

        // CUP components are backed up after the action backups and before the second warning.
        // Exceptions from them are not caught here and end the method.
        CUPAdapter cupAdapter = new CUPAdapter(this);
        java.util.List cupComponentList = cupAdapter.getCUPPatchComponentList();
        Iterator cupIterator = cupComponentList.iterator();

        while (cupIterator.hasNext()) {
          CUPPatchComponent cupComponent = (CUPPatchComponent) cupIterator.next();
          cupComponent.backupForRestore();
        }

        nonRes = nonRestorableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRestoreFailure(oracleHomePath, sessionName, patchID,
                                                 cookedPatchID, nonRestorableActions,
                                                 "OUI-67159");
        }

        // The rollback script and the rollback 'files' area are copied only outside napply and
        // nrollback.
        if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {
            // Back up the rollback script to the backup directory.
            StringBuffer srcScriptLoc =  new StringBuffer(OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, cookedPatchID));
            if (OPatchEnv.isWindows()) {
              srcScriptLoc.append(File.separator);
              srcScriptLoc.append("rollback.bat");
            } else {
              srcScriptLoc.append(File.separator);
              srcScriptLoc.append("rollback.sh");
            }

            // The destination has the form backupDir/storageName/cookedPatchID/rollback.sh, with
            // rollback.bat used instead on Windows.
            StringBuffer dstScriptLoc = new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            dstScriptLoc.append(File.separator);
            dstScriptLoc.append(OPatchEnv.getPatchStorageName());
            dstScriptLoc.append(File.separator);
            dstScriptLoc.append(cookedPatchID);
            if (OPatchEnv.isWindows()) {
              dstScriptLoc.append(File.separator);
              dstScriptLoc.append("rollback.bat");
            } else {
              dstScriptLoc.append(File.separator);
              dstScriptLoc.append("rollback.sh");
            }

            final Path srcScriptFile = WrapperFactory.getNioServiceWrapper().getPath(srcScriptLoc.toString());
            final Path dstScriptFile = WrapperFactory.getNioServiceWrapper().getPath(dstScriptLoc.toString());
            // A missing or unreadable script is only logged, and the method goes on.
            if (Files.exists(srcScriptFile) && Files.isReadable(srcScriptFile)) {
                SystemCall.backupFile(srcScriptFile, dstScriptFile);
            } else {
                buff = new StringBuffer("PatchObject::backupForRestore() source file \"");
                buff.append(srcScriptLoc.toString());
                buff.append("\" not exist, do not back up");
                OLogger.debug(buff);
            }

            // Back up the rollback dir to the backup directory.
            final String srcRollbackLocation =
                OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID);
            final StringBuffer dstRollbackLocation_sb =
                new StringBuffer(OPatchEnv.getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append(OPatchEnv.getPatchStorageName());
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append(cookedPatchID);
            dstRollbackLocation_sb.append(File.separator);
            dstRollbackLocation_sb.append("files");
            final String dstRollbackLocation = dstRollbackLocation_sb.toString();
            final Path srcRollback =  WrapperFactory.getNioServiceWrapper().getPath(srcRollbackLocation);
            final Path dstRollback =  WrapperFactory.getNioServiceWrapper().getPath(dstRollbackLocation);

            buff = new StringBuffer("PatchObject::backupForRestore(): Backing up ");
            buff.append(srcRollbackLocation);
            buff.append(" to ");
            buff.append(dstRollbackLocation);
            OLogger.debug(buff);

            if (Files.isDirectory(srcRollback) && Files.isReadable(srcRollback)) {
                 // A regular file at the destination would block createDirectories, so it is
                 // deleted first. Failures of either the delete or the create are only logged.
                 final Path parentDstRollback = dstRollback;
                 if (Files.exists(parentDstRollback)) {
                     if (Files.isRegularFile(parentDstRollback)) {
                         try {
                              Files.delete(parentDstRollback);
                         } catch (IOException e) {
                              OLogger.debug(e.getMessage());
                         }
                     }
                 }
                 if (!Files.exists(dstRollback)) {
                     try {
                         Files.createDirectories(dstRollback);
                     } catch (IOException e) { 
                         OLogger.debug(e.getMessage()); 
                     }
                 }
                 final boolean res =
                   SystemCall.copyRecurse(srcRollback, dstRollback, true, true);
                 if (res) {
                    throw new RuntimeException
                        ("Could not backup for restore 'files' area under .patch_storage");
                 }
            }
        } // end - if (!OPatchEnv.isNApply() && !OPatchEnv.isNRollback()) {

        buff = new StringBuffer("PatchObject::backupForRestore() done");
        OLogger.debug(buff);

    }

    private void warnUserAboutBackupForRestoreFailure(final String oracleHomePath,
                                                      final String sessionName,
                                                      final String patchID,
                                                      final String cookedPatchID,
                                                      final ArrayList nonRestorableActions,
                                                      final String resourceKey)
                                                      throws RuntimeException {
        warnUserAboutBackupFailure(1, oracleHomePath, sessionName, patchID, cookedPatchID,
                                   nonRestorableActions, resourceKey);
    }

    private void warnUserAboutBackupForRollbackFailure(final String oracleHomePath,
                                                       final String sessionName,
                                                       final String patchID,
                                                       final String cookedPatchID,
                                                       final ArrayList nonRollbackableActions,
                                                       final String resourceKey)
                                                      throws RuntimeException {
        warnUserAboutBackupFailure(2, oracleHomePath, sessionName, patchID, cookedPatchID,
                                   nonRollbackableActions, resourceKey);
    }

    /**
     * Code 1 lists Restorable descriptions and code 2 lists Rollbackable ones. Entries of another
     * type are skipped, but the 1-based counter still advances, so the numbering can have gaps. A
     * null list counts as empty. The user is always prompted, with no as the default, and a
     * RuntimeException is thrown unless they continue.
     */
    private void warnUserAboutBackupFailure(final int code,
                                            final String oracleHomePath,
                                            final String sessionName,
                                            final String patchID,
                                            final String cookedPatchID,
                                            final ArrayList problemActions,
                                            final String resourceKey)
                                            throws RuntimeException {

       StringBuffer buff = new StringBuffer("PatchObject::warnUserAboutBackupFailure()");
       OLogger.debug(buff);

       final int nonRes = (problemActions != null) ? problemActions.size() : 0;
       StringBuffer outputBuff = new StringBuffer();
       for (int i = 0; i < nonRes; i++) {
           Object obj = problemActions.get(i);
           if (code == 1) {
             if (obj instanceof Restorable) {
               final Restorable ra = (Restorable)obj;
               final String desc = ra.getBackupForRestoreDesc(oracleHomePath, cookedPatchID);
               outputBuff.append(i+1); outputBuff.append(") "); outputBuff.append(desc); outputBuff.append("\n");
             }
           } else if (code == 2) {
             if (obj instanceof Rollbackable) {
               final Rollbackable rb = (Rollbackable)obj;
               final String desc = rb.getBackupForRollbackDesc(oracleHomePath);
               outputBuff.append(i+1); outputBuff.append(") "); outputBuff.append(desc); outputBuff.append("\n");
             }
           }
       }

       OLogger.printlnOnConsole("  ");

       OLogger.warn(resourceKey, new Object[] {
                        sessionName, patchID, outputBuff.toString()});

       buff = new StringBuffer();
       // When a SQL database error is flagged, its message is added to the prompt. If the user
       // continues anyway, both the error flag and run-SQL are switched off.
       if (OPatchEnv.isSqlDBError()) {
         buff = new StringBuffer(OLogger.getString("OUI-67262"));
       }
       boolean ignoreBackupError = OPatchEnv.proceedWithOperationDefaultNo(buff);
       if (!ignoreBackupError) {
           buff = new StringBuffer("User requested not to continue.");
           OLogger.debug(buff);
           throw new RuntimeException(buff.toString());
       } else {
           // User wants to continue though they were SQL Backup issues.
           // Lets set dbError to false again.
           if (OPatchEnv.isSqlDBError()) {
             OPatchEnv.setSqlDBError(false);
             OPatchEnv.setRunSql(false);
           }
       }
    }

    /**
     * Unlike backupForRestore, no restorable-style check is made: every applied Rollbackable with
     * a new description is queued. Only exceptions thrown while reading its description put it on
     * the failure list.
     */
    public void backupForRollback(final String oracleHomePath, 
                                  final String sessionName)
        throws RuntimeException {
        StringBuffer buff =
            new StringBuffer("PatchObject::backupForRollback()");
        OLogger.debug(buff);

        // Get path for backup
        final String cookedPatchID         = getCookedPatchID();
        final String patchID               = getPatchID();
        final PatchComponent [] includedPatchComponents =
            getIncludedPatchComponents();
        final int nComps                   = includedPatchComponents.length;
        final int nActions                 =
            getPatchActions().length;
        // If number of actions is greater than treshold
        if (Rules.shouldWarnAboutBackupForRollbackDelay(nActions)) {
            // This delay notice is only written to the log, and unlike the restore path it is
            // written in napply and nrollback mode too.
            OLogger.justlog(OLogger.INFO,
                            OLogger.getString("OUI-67161", new Object []{patchID}));
        }

        // sanity check action duplication.
        final TreeSet set = new TreeSet();
        ArrayList backupList   = new ArrayList();
        ArrayList nonRollbackableActions = new ArrayList();

        for (int i = 0; i < nComps; i++) {
            PatchComponent pc  = includedPatchComponents[i];
            final PatchAction [] includedPatchActions =
                getPatchActionsForComponent(pc);
            Rollbackable ra = null;

            for (int j = 0; j < includedPatchActions.length; j++) {
                final PatchAction pa = includedPatchActions[j];
                final boolean ok     = pa.isAppliedOK();
                if (!ok) {
                    buff =
                        new StringBuffer("  Action is not applicable, will not ");
                    buff.append("try to back it up for roll-back: ");
                    OLogger.debug(buff);
                } else if (pa instanceof Rollbackable) {
                    try {
                        ra = (Rollbackable)pa;

                        buff = new StringBuffer("  Checking on Rollbackable action \"");
                        String desc = ra.getRollbackableDesc(oracleHomePath, cookedPatchID);
                        buff.append(desc);
                        buff.append("\"");
                        OLogger.debug(buff);
                        final String key = desc;
                        if (!set.contains(key)) {
                            buff = new StringBuffer(" Checking if action is Rollbackable");
                            OLogger.debug(buff);
                                buff = new StringBuffer("  Add action to a list to be backed up for rollback.");
                                OLogger.debug(buff);
                                backupList.add(ra);
                            set.add(key);
                        } else {
                            buff = new StringBuffer("  Skip duplicate Rollbackable action");
                            OLogger.debug(buff);
                        }
                    } catch (RuntimeException e) {
                        // ra is assigned before anything in the try can throw, so the failed
                        // action itself is recorded.
                        nonRollbackableActions.add(ra);
                    }
                }
            }
        }

        int nonRes = nonRollbackableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRollbackFailure(oracleHomePath, sessionName, patchID, cookedPatchID,
                                                  nonRollbackableActions, "OUI-67088");
        }

        nonRollbackableActions = new ArrayList();
        for (int i = 0; i < backupList.size(); i++) {
            Object obj = backupList.get(i);
            if (obj instanceof Rollbackable) {
                final Rollbackable rollbackAction = (Rollbackable) obj;
                try {
                  // JarAction and DeleteJarAction are handled through JarActionEntity, and their
                  // per-entry failures are collected for the warning instead of ending the method.
                  if ((obj instanceof JarAction) || (obj instanceof DeleteJarAction)) {
                    final JarActionEntity jae = (JarActionEntity)obj;
                    HashMap failedObj = new HashMap();
                    // An entity that has already tried its backup is not run again and adds no
                    // failures this time.
                    if (jae.isTriedToBackUp()) {
                        failedObj = new HashMap();
                    } else {
                        failedObj = jae.backupForRollback(oracleHomePath, cookedPatchID, this);
                    }
                    // Only JarAction and DeleteJarAction values from the returned map are
                    // reported. Any other value is ignored.
                    Iterator keys = failedObj.keySet().iterator();
                    while (keys.hasNext()) {
                        final String key = (String)keys.next();
                        final JarActionEntity jarActionEntity = (JarActionEntity)failedObj.get(key);
                        if (jarActionEntity instanceof JarAction) {
                            final JarAction jarAction = (JarAction)jarActionEntity;
                            nonRollbackableActions.add(jarAction);
                        } else if (jarActionEntity instanceof DeleteJarAction) {
                            final DeleteJarAction deleteJarAction = (DeleteJarAction)jarActionEntity;
                            nonRollbackableActions.add(deleteJarAction);
                        }
                    }
                  } else if (obj instanceof CopyAction) {
                    CopyAction ca = (CopyAction)obj;
                    ca.backupForRollback(oracleHomePath, cookedPatchID);
                    // A copy whose backup found the file unchanged is recorded by file name.
                    // sameFileMap is an instance field that is never cleared here, so entries
                    // build up across calls on the same object.
                    if (ca.getIsSame()) {
                      sameFileMap.put(ca.getFilename(), true);
                    }
                  } else {
                    rollbackAction.backupForRollback(oracleHomePath, cookedPatchID);
                  }
                } catch (RuntimeException e) {
                    throw e;
                }
            }
        }

        //backup CUPAction for rollback
        CUPAdapter cupAdapter = new CUPAdapter(this);
        java.util.List cupComponentList = cupAdapter.getCUPPatchComponentList();
        Iterator cupIterator = cupComponentList.iterator();

        while (cupIterator.hasNext()) {
          CUPPatchComponent cupComponent = (CUPPatchComponent) cupIterator.next();
          cupComponent.backupForRollback();
        }

        // The unchanged-file list is written only when it has entries. An IOException during the
        // write is printed and does not stop the rollback backup.
        if (sameFileMap != null && !sameFileMap.isEmpty()) {
          NApplyDataSerializer serializer = new NApplyDataSerializer();
          String fileLoc = OPatchEnv.getUnchangedFilePath(oracleHomePath, cookedPatchID);
          try {
            serializer.serializeUnchangedFile(fileLoc, sameFileMap);
          } catch (IOException e) {
            e.printStackTrace();
          }
         }

        // This warning also throws unless the user chooses to continue.
        nonRes = nonRollbackableActions.size();
        if (nonRes > 0) {
            warnUserAboutBackupForRollbackFailure(oracleHomePath, sessionName, patchID, cookedPatchID,
                                                  nonRollbackableActions, "OUI-67160");
        }

        buff = new StringBuffer("PatchObject::backupForRollback() done");
        OLogger.debug(buff);
    }

}
